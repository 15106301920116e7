// Stand-in for the framework's ScanResult, which can't be had here: the fields that the scan
// result comparators read.
package android.net.wifi;

public class ScanResult {
  public String BSSID;
  public long seen;
  public int level;
  public int numIpConfigFailures;
}

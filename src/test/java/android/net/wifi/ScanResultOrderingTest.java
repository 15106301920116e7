/*
 * Pins the orderings of the two WifiConfiguration comparators by sorting hand-built scan results
 * and comparing the resulting BSSID order.
 */
package android.net.wifi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class ScanResultOrderingTest {

  private static ScanResult result(String bssid, long seen, int level, int failures) {
    ScanResult result = new ScanResult();
    result.BSSID = bssid;
    result.seen = seen;
    result.level = level;
    result.numIpConfigFailures = failures;
    return result;
  }

  @SuppressWarnings("unchecked")
  private static List<String> sortedBssids(Comparator<?> comparator, ScanResult... results) {
    List<ScanResult> list = new ArrayList<>(Arrays.asList(results));
    // Unchecked cast: a comparator for another element type would fail only inside sort, with
    // ClassCastException.
    list.sort((Comparator<ScanResult>) comparator);
    List<String> bssids = new ArrayList<>();
    for (ScanResult result : list) {
      bssids.add(result.BSSID);
    }
    return bssids;
  }

  @Test
  public void oldestSeenComesFirstThenBssid() {
    List<String> order = sortedBssids(new WifiConfiguration$1(new WifiConfiguration()),
        result("d", 200, -90, 0),
        result("c", 100, -10, 5),
        result("a", 200, -10, 0),
        result("b", 100, -90, 0));

    // Seen 100 puts b and c ahead of a and d, and BSSID breaks each tie; level and failures never
    // count, so c's five failures don't move it.
    assertEquals(Arrays.asList("b", "c", "a", "d"), order);
  }

  @Test
  public void fewestFailuresComeFirstThenNewestSeenThenStrongestLevelThenBssid() {
    List<String> order = sortedBssids(new WifiConfiguration$2(new WifiConfiguration()),
        result("f", 900, -10, 2),
        result("e", 100, -10, 0),
        result("d", 300, -50, 0),
        result("c", 300, -70, 0),
        result("b", 300, -50, 0),
        result("a", 100, -10, 1));

    // f is newest but has two failures, so it goes last, after a with one. Among the failure-free,
    // seen 300 beats e's 100. d and b tie on level -50 above c's -70, and BSSID puts b before d.
    assertEquals(Arrays.asList("b", "d", "c", "e", "a", "f"), order);
  }
}

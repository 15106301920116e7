// Stand-in for the framework's WifiConfiguration, which can't be had here: the outer instance
// that the scan result comparators WifiConfiguration$1 and $2 are made with.
package android.net.wifi;

public class WifiConfiguration {}

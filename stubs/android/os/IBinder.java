// Stand-in for the framework's IBinder, which can't be had here: a service's handle.
package android.os;

public interface IBinder {}

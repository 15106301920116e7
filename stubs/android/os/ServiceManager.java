// Stand-in for the framework's ServiceManager, which can't be had here: system services'
// binders, registered and looked up by name within this process.
package android.os;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
  private static final Map<String, IBinder> services = new ConcurrentHashMap<>();

  /** The binder registered under this name, or null when there is none. */
  public static IBinder getService(String name) {
    return services.get(name);
  }

  public static void addService(String name, IBinder service) {
    services.put(name, service);
  }
}

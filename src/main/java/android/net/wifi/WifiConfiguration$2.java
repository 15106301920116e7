/*
 * Ranks ScanResult objects by IP configuration failures, fewer first. Ties go to higher seen
 * values, then to higher level, and only a full tie falls to BSSID string order. The constructor
 * and compare reach their private $$robo$$ bodies through call sites. Robolectric's
 * InvokeDynamicSupport links each site once per class from a bootstrap handle and a special
 * handle, and the site's target is then invoked. An init call site supplies each instance's data
 * object before the constructor body runs. Seven static Linkage cells cache every site, handle or
 * linkage failure, and all instances share them.
 */
package android.net.wifi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Orders scan results by fewest IP configuration failures, then most recently seen,
 * then strongest signal level, then BSSID.
 */
public class WifiConfiguration$2 implements Comparator, ShadowedObject {
  /**
   * Filled once per instance from the init call site by $$robo$init, and read back through
   * $$robo$getData.
   */
  public Object __robo_data__;

    /**
     * The routed constructor body assigns this, the no-argument constructor leaves it null, and
     * the comparison does not use it.
     */
    WifiConfiguration wifiConfiguration;

    private void $$robo$$android_net_wifi_WifiConfiguration_2$__constructor__(WifiConfiguration configuration) {
        this.wifiConfiguration = configuration;
    }

    private final int $$robo$$android_net_wifi_WifiConfiguration_2$compare(Object first, Object second) {
        ScanResult firstResult = (ScanResult)first;
        ScanResult secondResult = (ScanResult)second;
        // Failures 0 against 2 return -1 at the first test. With equal failures, seen 300 against
        // 200 returns -1, so the larger seen sorts first. With failures and seen equal, level -50
        // against -70 returns -1, so the higher level wins. Only a full tie reaches
        // BSSID.compareTo, which throws NullPointerException for a null first BSSID. Arguments
        // that are not ScanResult fail at the casts.
        return firstResult.numIpConfigFailures > secondResult.numIpConfigFailures?1:(firstResult.numIpConfigFailures < secondResult.numIpConfigFailures?-1:(firstResult.seen > secondResult.seen?-1:(firstResult.seen < secondResult.seen?1:(firstResult.level > secondResult.level?-1:(firstResult.level < secondResult.level?1:firstResult.BSSID.compareTo(secondResult.BSSID))))));
    }

  private void __constructor__(WifiConfiguration configuration) { $$robo$$android_net_wifi_WifiConfiguration_2$__constructor__(configuration); }
  public  WifiConfiguration$2(WifiConfiguration configuration) {
    // Data setup comes before the routed body so the data object exists when that body runs.
    $$robo$init();
    invokeConstructor(this, configuration); }
  @Override
  public  int compare(Object first, Object second) { return invokeCompare(this, first, second); }
  public  WifiConfiguration$2() {
    $$robo$init();
  }
  protected void $$robo$init(){
    // Skips work if data is already present, so repeated or overridden calls keep the first
    // object.
    if (__robo_data__ == null) {
      __robo_data__ = initData(this);
    }
  }
  public Object $$robo$getData(){
    return __robo_data__;
  }


  /**
   * The first use links cell 0 from the bootstrap handle, lookup, name, site type and constructor
   * handle. If linking throws a LinkageError, that error is stored instead, and every later
   * construction rethrows it without another attempt.
   */
  private static void invokeConstructor(WifiConfiguration$2 instance, WifiConfiguration configuration) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // get throws the cached error if there is one. The exact call shape (instance, configuration)
    // returning void must match constructorSiteType, and pass rethrows whatever the target throws.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, configuration);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap for both the constructor and
   * compare sites. failure first converts reflective exceptions to linkage errors.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {WifiConfiguration$2.class, WifiConfiguration.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // findSpecial, with this class as the special caller, reaches the private body without virtual
    // dispatch. Cell 2 keeps the result.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(WifiConfiguration$2.class,
                    "$$robo$$android_net_wifi_WifiConfiguration_2$__constructor__", constructorType(),
                    WifiConfiguration$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {WifiConfiguration.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 3 holds the compare site and cell 4 holds its target handle, linked the same way as the
   * constructor.
   */
  private static int invokeCompare(WifiConfiguration$2 instance, Object first, Object second) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareSiteType(), compareHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (int) cast fixes the call's return type to int so invokeExact matches compareSiteType.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance, first, second);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType compareSiteType() {
    Class<?>[] parameters = {WifiConfiguration$2.class, Object.class, Object.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle compareHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(WifiConfiguration$2.class, "$$robo$$android_net_wifi_WifiConfiguration_2$compare",
                    compareType(), WifiConfiguration$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType compareType() {
    Class<?>[] parameters = {Object.class, Object.class};
    return MethodType.methodType(int.class, parameters);
  }


  /**
   * The init site in cell 5 comes from bootstrapInit in cell 6. It gets only lookup, name and
   * type, and its target maps the receiver to its data object.
   */
  private static Object initData(WifiConfiguration$2 receiver) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {WifiConfiguration$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Caches each linked call site, handle or linkage failure in its own cell. */
  private static final class Linkage {
    /**
     * Index map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 compare site, 4
     * compare handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first write to an empty cell succeeds. The read-back returns that winner, so
      // concurrent linkers share a single entry.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // Stored failures are thrown again on every use instead of relinking.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] carries the site type, so a non-CallSite result or a target of a different
        // type is refused.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Demands a bootstrap with a leading Lookup parameter and at least two parameters. Its
        // result is then run through an identity handle of the class given in arguments[2].
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause wins outright. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
      // IncompatibleClassChangeError is the fallback. The cause becomes the original cause, or the
      // exception itself when it has none.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Casting to the type variable T hides a checked exception from the compiler. Because this
      // line always throws, the RuntimeException result is never produced and exists only for
      // throw pass(...) call sites.
      throw (T) thrown;
    }
  }

}

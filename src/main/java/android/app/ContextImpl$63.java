/*
 * Supplies an AppWidgetManager, as a ContextImpl.ServiceFetcher, wrapping the binder that
 * ServiceManager returns for "appwidget". The constructor, createService and $$robo$init do not
 * run bodies directly: each calls a static helper that links a CallSite through
 * InvokeDynamicSupport once per class and then invokes that site's target with the instance.
 * Linked results and linkage errors are cached in Linkage.cells, so a failure is rethrown on later
 * calls rather than retried. The constructor calls $$robo$init before the linked constructor so
 * that __robo_data__ is set first.
 */
package android.app;

import android.appwidget.AppWidgetManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.appwidget.IAppWidgetService;
import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$63 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Holds the object returned by callInit; it stays null until $$robo$init runs and is what
   * $$robo$getData returns.
   */
  public Object __robo_data__;

  public ContextImpl$63() {
    // Must precede callConstructor so __robo_data__ is already filled when the linked constructor
    // target runs.
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public Object createService(ContextImpl context) {
    // The result is whatever the linked call site's target returns; the private
    // AppWidgetManager-building method is only passed to the bootstrap as a handle.
    return callCreateService(this, context);
  }

  @Override
  protected void $$robo$init() {
    // The null check means a repeated call keeps the first data object instead of asking callInit
    // again.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }


  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void $$robo$$android_app_ContextImpl_63$__constructor__() {}

  /**
   * Gets the binder registered as "appwidget", turns it into an IAppWidgetService proxy with
   * Stub.asInterface, and builds a new AppWidgetManager for the given context on each call.
   */
  private final Object $$robo$$android_app_ContextImpl_63$createService(ContextImpl context) {
    IBinder b = ServiceManager.getService("appwidget");
    return new AppWidgetManager(context, IAppWidgetService.Stub.asInterface(b));
  }

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_63$__constructor__();
  }

  /**
   * Bootstraps Invokedynamic instructions.
   *
   * <p>Pay very close attention to argument types and orderings.
   */
  private static final class Linkage {

    /** Stores references to linked call site targets, or the errors that prevented linkage. */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    /** Linked value, if linkage succeeded. */
    final Object value;

    /** Previous error, else none. */
    final LinkageError error;

    /**
     * Exactly one of value or error is expected to be meaningful; get checks error first.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores the result in the cell unless one is already there, and returns the stored one. */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // If two threads link the same slot at once, only the first stored Linkage survives and both
      // return it, so every caller sees one CallSite or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached error is thrown again on every call, so a failed slot stays failed for the life
        // of the class.
        throw error;
      }

      return value;
    }

    /**
     * Bootstraps an indy call site.
     *
     * @exception BootstrapMethodError if something goes wrong
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // Arguments are ordered lookup, name, expected MethodType, then extras; for
        // callConstructor that is lookup, "__constructor__", (ContextImpl$63)void and the
        // constructor handle.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType; a target of any other type would make the later
        // invokeExact calls fail, so it is rejected here.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Bootstraps a constant.
     *
     * @exception BootstrapMethodError if something goes wrong
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap of at least two parameters whose first is Lookup; the identity
        // handle of the class in arguments[2] then casts the bootstrap's result to that class.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching linkage error, e.g. NoSuchMethodException "m"
     * becomes NoSuchMethodError "m" with the exception as cause; other kinds become
     * IncompatibleClassChangeError, and a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        e = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(cause.getMessage());
      }
      e.initCause(cause.getCause() != null ? cause.getCause() : cause);
      return e;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  // linked once for all instances of ContextImpl$63
  private static void callConstructor(ContextImpl$63 self) {
    // Slot 0 caches the constructor call site.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {

      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
            constructorType(), constructorHandle()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
    // createService sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {

      try {
        linked = Linkage.keep(1, 
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {
      ContextImpl$63.class
    };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // Slot 2 caches the handle to the empty private constructor body.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {

      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch;
        // the receiver is prepended, giving type void(ContextImpl$63).
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ContextImpl$63.class,
                        "$$robo$$android_app_ContextImpl_63$__constructor__",
                        noArgsType(),
                        ContextImpl$63.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = {
    };
    return MethodType.methodType(void.class, parameters);
  }

  // linked once for all instances of ContextImpl$63
  private static Object callCreateService(ContextImpl$63 self, ContextImpl context) {
    // Slot 3 caches the createService call site.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {

      try {
        linked = Linkage.keep(3, 
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService",
                createServiceType(), createServiceHandle()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // Exact type Object(ContextImpl$63, ContextImpl) matches createServiceType, so the cast-free
      // invokeExact links.
      return ((CallSite) linked.get()).getTarget()
          .invokeExact(self, context);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType createServiceType() {
    Class<?>[] parameters = {
      ContextImpl$63.class,
      ContextImpl.class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    // Slot 4 caches the handle to the private AppWidgetManager-building method.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {

      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ContextImpl$63.class,
                        "$$robo$$android_app_ContextImpl_63$createService",
                        createServiceHandleType(),
                        ContextImpl$63.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  /**
   * Receiver excluded here because findSpecial adds it, yielding Object(ContextImpl$63,
   * ContextImpl).
   */
  private static MethodType createServiceHandleType() {
    Class<?>[] parameters = {
      ContextImpl.class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  // linked once for all instances of ContextImpl$63
  private static Object callInit(ContextImpl$63 self) {
    // Slot 5 caches the init call site; unlike the other sites, no target handle is passed, only
    // lookup, "initializing" and initType.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {

      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    // Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit, whose three-parameter type
    // lacks the trailing MethodHandle.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {

      try {
        linked = Linkage.keep(6, 
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {
      ContextImpl$63.class
    };
    return MethodType.methodType(Object.class, parameters);
  }
}

/*
 * Keeps a dialog's up and down scroll indicators in step with its scroll view: when run, it passes
 * the controller's mScrollView and the two indicator views to
 * AlertController.manageScrollIndicators. Neither the constructor nor run executes its body
 * directly. Each one links, once per class, a CallSite through Robolectric's InvokeDynamicSupport
 * and invokes that site's target, which is built around a private $$robo$$ method. Handles, sites
 * and linking errors are cached in the static Linkage.cells array. Both constructors call
 * $$robo$init first, so __robo_data__ is set before the constructor call site runs.
 */
package com.android.internal.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AlertController$4 implements Runnable, ShadowedObject {
    /**
     * Read on every run, never at construction, so run uses whatever mScrollView the controller
     * holds at that moment.
     */
    AlertController alertController;
    View indicatorUp;
    View indicatorDown;
    /**
     * Per-instance data returned by the "initializing" call site; $$robo$init fills it once and
     * $$robo$getData hands it out.
     */
    public Object __robo_data__;

    /**
     * Passes its three arguments unchanged to the $$robo$$ constructor body.
     */
    private void __constructor__(AlertController controller, View indicatorUp, View indicatorDown) {
        $$robo$$com_android_internal_app_AlertController_4$__constructor__(controller, indicatorUp, indicatorDown);
    }

    /**
     * The real run body, bound by runHandle through findSpecial and reached through the call site
     * linked in invokeRun.
     */
    private final void $$robo$$com_android_internal_app_AlertController_4$run() {
        AlertController.manageScrollIndicators(alertController.mScrollView, indicatorUp, indicatorDown);
    }

    /**
     * The real constructor body. The public constructor reaches it through the call site in cell
     * 0, so these fields are still null until invokeConstructor returns.
     */
    private void $$robo$$com_android_internal_app_AlertController_4$__constructor__(AlertController controller, View indicatorUp, View indicatorDown) {
        alertController = controller;
        this.indicatorUp = indicatorUp;
        this.indicatorDown = indicatorDown;
    }

    /**
     * Order matters: __robo_data__ must exist before the constructor call site is invoked, so
     * $$robo$init runs first.
     */
    public AlertController$4(AlertController controller, View indicatorUp, View indicatorDown) {
        $$robo$init();
        invokeConstructor(this, controller, indicatorUp, indicatorDown);
    }

    /**
     * The linked call site's target decides what runs, so a replaced target can skip the $$robo$$
     * body entirely.
     */
    public void run() {
        invokeRun(this);
    }

    /**
     * Sets up only __robo_data__; the three fields stay null.
     */
    public AlertController$4() {
        $$robo$init();
    }

    /**
     * The null check keeps the first data object, so a second call does not replace it.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 lazily, passing the name "__constructor__", the receiver-first type and the
     * private body handle to the bootstrap. A LinkageError is cached in the cell, so each later
     * call rethrows it without trying to link again.
     */
    private static void invokeConstructor(AlertController$4 obj, AlertController controller, View indicatorUp, View indicatorDown) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(0, null, x);
            }
        }
        // invokeExact needs the exact static argument types; Linkage.site has already checked that
        // the target type equals constructorType. Anything the target throws leaves unchanged
        // through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, controller, indicatorUp, indicatorDown);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap once and caches it in cell 1. Reflective
     * failures are turned into LinkageErrors by failure() and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(1, null, x);
            }
        }
        // Throws the cached error if the lookup failed.
        return ((MethodHandle) linked.get());
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * The call-site type puts the receiver first and then the constructor arguments, in the order
     * invokeConstructor passes them.
     */
    private static MethodType constructorType() {
        Class<?>[] args = { AlertController$4.class, AlertController.class, View.class, View.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with AlertController$4 as the special caller binds the private method with no
     * virtual dispatch. The resulting handle takes the receiver as an extra first parameter, which
     * makes it match constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AlertController$4.class, "$$robo$$com_android_internal_app_AlertController_4$__constructor__", constructorTargetType(), AlertController$4.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(2, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(2, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Declared without the receiver, because findSpecial prepends it.
     */
    private static MethodType constructorTargetType() {
        Class<?>[] args = { AlertController.class, View.class, View.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Follows the same lazy pattern as invokeConstructor, using cell 3 with runType and runHandle.
     */
    private static void invokeRun(AlertController$4 obj) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(3, null, x);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType runType() {
        Class<?>[] args = { AlertController$4.class };
        return MethodType.methodType(void.class, args);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AlertController$4.class, "$$robo$$com_android_internal_app_AlertController_4$run", runTargetType(), AlertController$4.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(4, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(4, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    private static MethodType runTargetType() {
        Class<?>[] args = { };
        return MethodType.methodType(void.class, args);
    }

    /**
     * bootstrapInit receives no target handle, so the site is built from the name "initializing"
     * and the type (AlertController$4)Object alone. It is cached in cell 5.
     */
    private static Object initializeData(AlertController$4 obj) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(5, null, x);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrapInit in cell 6; failures are handled as in
     * bootstrapHandle.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(6, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(6, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    private static MethodType initializingBootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initializingType() {
        Class<?>[] args = { AlertController$4.class };
        return MethodType.methodType(Object.class, args);
    }

    private static final class Linkage {
        /**
         * Index use: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * With compareAndSet from null the first writer wins a race. Re-reading the cell means
         * each caller gets the stored Linkage: if two threads link cell 3, the loser's CallSite is
         * dropped and it uses the winner's.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * as holds lookup, name, type and then any extra arguments, so as[2] is the requested
         * MethodType and the target must match it exactly. Errors pass through unchanged, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... as) {
            try {
                Object r = bootstrap.invokeWithArguments(as);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(as[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is Lookup and that has at least two
         * parameters. Its result is passed through an identity handle of the class in as[2], which
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... as) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) as[2]).invoke(bootstrap.invokeWithArguments(as));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns a cause that is already a LinkageError. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, with the original cause attached or the exception itself
         * if there is none.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
            LinkageError wrapper = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) wrapper = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) wrapper = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) wrapper = new NoSuchFieldError(x.getMessage());
            wrapper.initCause(x.getCause() == null ? x : x.getCause());
            return wrapper;
        }

        /**
         * The unchecked cast to T lets checked exceptions escape without being declared. It never
         * returns; the RuntimeException return type only lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

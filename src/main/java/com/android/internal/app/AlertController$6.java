/*
 * A Runnable that, when run, calls AlertController.manageScrollIndicators with its controller's
 * mListView and the two indicator views it was built with. Robolectric instrumentation routes
 * construction, run and per-instance setup through call sites built by InvokeDynamicSupport
 * bootstrap methods, which then invoke the private $$robo$$ bodies. Each call site, bootstrap
 * handle and target handle is linked lazily on first use and cached in Linkage's shared array, so
 * later calls, from any thread and any instance, reuse it. A linking failure is cached as well and
 * rethrown on every later use.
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

public class AlertController$6 implements Runnable, ShadowedObject {
    /**
     * Filled once by the "initializing" call site; $$robo$getData exposes it.
     */
    public Object __robo_data__;
    View val$indicatorUp;
    View val$indicatorDown;
    /**
     * mListView is read from this controller each time run executes, not captured at construction.
     */
    AlertController this$0;

    private void $$robo$$com_android_internal_app_AlertController_6$__constructor__(AlertController controller, View indicatorUp, View indicatorDown) {
        this.this$0 = controller;
        this.val$indicatorUp = indicatorUp;
        this.val$indicatorDown = indicatorDown;
    }

    private final void $$robo$$com_android_internal_app_AlertController_6$run() {
        // Reading mListView here means a list view assigned after construction is still the one
        // passed.
        AlertController.manageScrollIndicators(this.this$0.mListView, this.val$indicatorUp, this.val$indicatorDown);
    }

    private void __constructor__(AlertController controller, View indicatorUp, View indicatorDown) {
        $$robo$$com_android_internal_app_AlertController_6$__constructor__(controller, indicatorUp, indicatorDown);
    }

    public AlertController$6(AlertController controller, View indicatorUp, View indicatorDown) {
        // Init runs before the constructor call site, so __robo_data__ already exists when the
        // fields are assigned through it.
        this.$$robo$init();
        AlertController$6.constructorSite(this, controller, indicatorUp, indicatorDown);
    }

    @Override
    public void run() {
        AlertController$6.runSite(this);
    }

    /**
     * Only the per-instance data is set; the controller and both views stay null.
     */
    public AlertController$6() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Guards against a second init when more than one constructor path reaches this method.
        if(this.__robo_data__ != null) {
            return;
        }

        this.__robo_data__ = AlertController$6.initSite(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(AlertController$6 receiver, AlertController controller, View indicatorUp, View indicatorDown) {
        // Cell 0 holds the constructor call site, shared by all instances.
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // Bootstrap arguments go in the order lookup, name, type, target; Linkage.site
                // checks the built site's target type against the type in slot 2.
                linked = Linkage.keep(0, Linkage.site(AlertController$6.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AlertController$6.constructorType(), AlertController$6.constructorHandle()), null);
            }
            catch(LinkageError error) {
                // Caching the error means every later construction rethrows this same error
                // instead of relinking.
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the target type to match (AlertController$6, AlertController, View,
        // View)void exactly, which Linkage.site verified when linking.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, controller, indicatorUp, indicatorDown);
        }
        catch(Throwable thrown) {
            // Rethrows the target's throwable unchanged, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                // Cell 1 holds the bootstrap handle shared by the constructor and run sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AlertController$6.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError so it fits the
                // cached error slot.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{AlertController$6.class, AlertController.class, View.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // findSpecial prepends the receiver, so this handle's type becomes
                // (AlertController$6, AlertController, View, View)void, the same as
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AlertController$6.class, "$$robo$$com_android_internal_app_AlertController_6$__constructor__", AlertController$6.robolectricConstructorType(), AlertController$6.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Omits the receiver because findSpecial adds it.
     */
    private static MethodType robolectricConstructorType() {
        Class[] parameters = new Class[]{AlertController.class, View.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void runSite(AlertController$6 receiver) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                // Cell 3 holds the run call site, whose target type is (AlertController$6)void.
                linked = Linkage.keep(3, Linkage.site(AlertController$6.bootstrapHandle(), MethodHandles.lookup(), "run", AlertController$6.runType(), AlertController$6.runHandle()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class[] parameters = new Class[]{AlertController$6.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                // The zero-parameter runImplType becomes (AlertController$6)void once findSpecial
                // adds the receiver.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AlertController$6.class, "$$robo$$com_android_internal_app_AlertController_6$run", AlertController$6.runImplType(), AlertController$6.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType runImplType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(void.class, parameters);
    }

    private static Object initSite(AlertController$6 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                // The init bootstrap takes only lookup, name and type, so no target handle is
                // passed here.
                linked = Linkage.keep(5, Linkage.site(AlertController$6.initBootstrapHandle(), MethodHandles.lookup(), "initializing", AlertController$6.initType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // The returned object becomes this instance's __robo_data__.
            return ((CallSite)linked.get()).getTarget().invokeExact(receiver);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AlertController$6.initBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[]{AlertController$6.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches the outcome of linking each call site: the linked value or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor target,
         * 3 run site, 4 run target, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // When two threads link the same cell at once, only the first store wins; the loser
            // discards its own result and returns the winner's, so all callers share one Linkage.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if(this.error != null) {
                // A failed link throws the same error object on each use.
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Runs the bootstrap with the lookup, name, type and any target handle as its
                // arguments.
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(CallSite.class.isInstance(made))) {
                    throw new ClassCastException();
                }

                // arguments[2] is the MethodType requested for the site; a site of any other type
                // would break invokeExact at the call.
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                // Errors such as LinkageError pass through unwrapped; any other throwable becomes
                // a BootstrapMethodError.
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity(((Class)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is.
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }

            // Starts from IncompatibleClassChangeError and swaps in a closer type; for example a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets a checked throwable escape undeclared; the RuntimeException
            // return type lets callers write throw Linkage.pass(...) so the compiler sees the path
            // end.
            throw (T)thrown;
        }
    }

}

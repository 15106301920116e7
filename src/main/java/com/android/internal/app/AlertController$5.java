/*
 * Scroll listener for an AbsListView that refreshes a dialog's up and down indicators on every
 * scroll by passing the scrolled view itself to AlertController.manageScrollIndicators. Changes of
 * scroll state do nothing. The constructor and both listener callbacks each go through a CallSite
 * linked once per class by Robolectric's InvokeDynamicSupport; its target wraps a private $$robo$$
 * method holding the real body. Nine static Linkage cells cache those sites, their bootstrap and
 * target handles, and any linking error. Both constructors fill __robo_data__ through $$robo$init
 * before anything else runs.
 */
package com.android.internal.app;

import android.view.View;
import android.widget.AbsListView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AlertController$5 implements AbsListView.OnScrollListener, ShadowedObject {
    /**
     * Stored by the constructor body; the listener bodies below never read it.
     */
    AlertController alertController;
    View indicatorUp;
    View indicatorDown;
    /**
     * Data returned by the "initializing" call site. It stays null until $$robo$init runs, and
     * $$robo$getData returns it.
     */
    public Object __robo_data__;

    /**
     * Passes its three arguments unchanged to the $$robo$$ constructor body.
     */
    private void __constructor__(AlertController controller, View indicatorUp, View indicatorDown) {
        $$robo$$com_android_internal_app_AlertController_5$__constructor__(controller, indicatorUp, indicatorDown);
    }

    /**
     * Bound by onScrollStateChangedHandle and reached through the call site in cell 3.
     */
    private final void $$robo$$com_android_internal_app_AlertController_5$onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll state changes need no handling.
    }

    /**
     * Uses the AbsListView from the event, not a view held by the controller, so the indicators
     * follow whichever list is scrolling. The three item counts are ignored.
     */
    private final void $$robo$$com_android_internal_app_AlertController_5$onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        AlertController.manageScrollIndicators(view, indicatorUp, indicatorDown);
    }

    /**
     * Real constructor body, reached through the call site in cell 0. The fields are assigned only
     * here.
     */
    private void $$robo$$com_android_internal_app_AlertController_5$__constructor__(AlertController controller, View indicatorUp, View indicatorDown) {
        alertController = controller;
        this.indicatorUp = indicatorUp;
        this.indicatorDown = indicatorDown;
    }

    /**
     * $$robo$init has to run before invokeConstructor, so the data exists before the constructor
     * call site is invoked.
     */
    public AlertController$5(AlertController controller, View indicatorUp, View indicatorDown) {
        $$robo$init();
        invokeConstructor(this, controller, indicatorUp, indicatorDown);
    }

    /**
     * Forwards to the linked site; whatever its target does decides the outcome.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        invokeOnScrollStateChanged(this, view, scrollState);
    }

    /**
     * Forwards all five arguments to the site in cell 5, whose type was checked against
     * onScrollType.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        invokeOnScroll(this, view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Only __robo_data__ is set here; the indicator views stay null, and onScroll would pass nulls
     * to manageScrollIndicators.
     */
    public AlertController$5() {
        $$robo$init();
    }

    /**
     * The guard makes later calls no-ops, so the first data object is kept.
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
     * Lazily links cell 0 by calling the shared bootstrap with the name "__constructor__", the
     * receiver-first type and the private body handle. If linking throws a LinkageError, that
     * error is stored in the cell, so every later construction throws it again without a new
     * attempt.
     */
    private static void invokeConstructor(AlertController$5 obj, AlertController controller, View indicatorUp, View indicatorDown) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(0, null, x);
            }
        }
        // invokeExact demands the exact static types, receiver first, as declared in
        // constructorType. Any Throwable from the target is rethrown as-is through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, controller, indicatorUp, indicatorDown);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is turned
     * into a LinkageError and cached, so all three method sites fail the same way.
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
        // get rethrows the stored error rather than returning null.
        return ((MethodHandle) linked.get());
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * External site type: the receiver comes first, followed by the controller and the two
     * indicator views.
     */
    private static MethodType constructorType() {
        Class<?>[] args = { AlertController$5.class, AlertController.class, View.class, View.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with this class as special caller reaches the private body directly. The handle
     * gains the receiver as its first parameter, giving it the same type as constructorType, which
     * Linkage.site checks.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AlertController$5.class, "$$robo$$com_android_internal_app_AlertController_5$__constructor__", constructorTargetType(), AlertController$5.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(2, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(2, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Omits the receiver because findSpecial adds it.
     */
    private static MethodType constructorTargetType() {
        Class<?>[] args = { AlertController.class, View.class, View.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Same lazy link-then-invoke pattern in cell 3. Because the target body is empty, scroll-state
     * events have no effect unless the linked target does something else.
     */
    private static void invokeOnScrollStateChanged(AlertController$5 obj, AbsListView view, int scrollState) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onScrollStateChanged", onScrollStateChangedType(), onScrollStateChangedHandle()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(3, null, x);
            }
        }
        // The int is passed as a primitive; boxing it would break invokeExact's type match.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, view, scrollState);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Must equal the target type of the returned site exactly, with int rather than Integer.
     */
    private static MethodType onScrollStateChangedType() {
        Class<?>[] args = { AlertController$5.class, AbsListView.class, int.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Caches the private onScrollStateChanged handle in cell 4; failures go through
     * Linkage.failure.
     */
    private static MethodHandle onScrollStateChangedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AlertController$5.class, "$$robo$$com_android_internal_app_AlertController_5$onScrollStateChanged", onScrollStateChangedTargetType(), AlertController$5.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(4, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(4, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Declared without the receiver, because findSpecial prepends it.
     */
    private static MethodType onScrollStateChangedTargetType() {
        Class<?>[] args = { AbsListView.class, int.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Links cell 5 on the first scroll. Example: the first onScroll call fills cells 1, 6 and 5,
     * while later calls read only cell 5.
     */
    private static void invokeOnScroll(AlertController$5 obj, AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onScroll", onScrollType(), onScrollHandle()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(5, null, x);
            }
        }
        // All five values pass unboxed, which matches onScrollType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, view, firstVisibleItem, visibleItemCount, totalItemCount);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Receiver, view and three ints; the order must line up with the arguments in invokeOnScroll.
     */
    private static MethodType onScrollType() {
        Class<?>[] args = { AlertController$5.class, AbsListView.class, int.class, int.class, int.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Binds the private onScroll body into cell 6 with findSpecial.
     */
    private static MethodHandle onScrollHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AlertController$5.class, "$$robo$$com_android_internal_app_AlertController_5$onScroll", onScrollTargetType(), AlertController$5.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(6, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(6, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Declared without the receiver; the three ints are first visible, visible count and total
     * count.
     */
    private static MethodType onScrollTargetType() {
        Class<?>[] args = { AbsListView.class, int.class, int.class, int.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * bootstrapInit gets no target handle, only the name "initializing" and the type
     * (AlertController$5)Object. The resulting site is cached in cell 7.
     */
    private static Object initializeData(AlertController$5 obj) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError x) {
                linked = Linkage.keep(7, null, x);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrapInit in cell 8; failures are cached as LinkageErrors.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(8, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(8, null, x);
            }
        }
        return ((MethodHandle) linked.get());
    }

    private static MethodType initializingBootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initializingType() {
        Class<?>[] args = { AlertController$5.class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Per-class holder for linking outcomes: each Linkage carries either a value or an error,
     * never replaced once stored.
     */
    private static final class Linkage {
        /**
         * Index use: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 scroll-state
         * site and handle, 5 and 6 scroll site and handle, 7 init site, 8 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer store a result. Returning
         * cells.get(i) rather than the new object means a thread that lost the race uses the
         * winner's Linkage.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Returns the stored value, or throws the stored error so a failed link fails the same way
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * as[0] is the lookup, as[1] the name and as[2] the MethodType, which the target must
         * equal exactly. A non-CallSite result throws ClassCastException, and that is wrapped
         * along with any other non-Error Throwable.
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
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
         * converted to the class in as[2] through an identity handle.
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
         * Picks the LinkageError matching the reflective exception: an existing LinkageError cause
         * as-is; IllegalAccessException, NoSuchMethodException or NoSuchFieldException mapped to
         * their Error counterparts; anything else becomes IncompatibleClassChangeError. The cause
         * is the original cause, or the exception itself when there is none.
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
         * The generic cast lets a checked exception leave the callers undeclared. The method
         * always throws, and the RuntimeException return type only allows callers to write throw
         * pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

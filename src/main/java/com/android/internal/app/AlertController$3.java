/*
 * Listens for scroll changes on behalf of an AlertController and passes the scrolled view and two
 * indicator views to AlertController.manageScrollIndicators. The public constructor and
 * onScrollChange reach their private $$robo$$ implementations only through static site methods. On
 * first use, each site method bootstraps a CallSite with Robolectric's InvokeDynamicSupport and
 * then invokes its target. Call sites, method handles and any linkage errors are cached in one
 * static seven-slot array shared by all instances. Each constructor calls $$robo$init first so the
 * per-instance Robolectric data exists before any routed call.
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

/**
 * Scroll listener that updates the scrolling indicators.
 * Calls are routed through Robolectric's invokedynamic support.
 */
public class AlertController$3 implements View.OnScrollChangeListener, ShadowedObject {
	/**
	 * Per-instance object produced by the init call site; $$robo$init sets it once and
	 * $$robo$getData returns it.
	 */
	public Object __robo_data__;
	/**
	 * First indicator handed to manageScrollIndicators; set by the constructor implementation.
	 */
	View indicatorUp;
	/**
	 * Second indicator handed to manageScrollIndicators, after indicatorUp.
	 */
	View indicatorDown;
	/**
	 * Outer controller, stored by the constructor implementation.
	 */
	AlertController this$0;

	/**
	 * Runs the constructor body directly, without going through the call site in slot 0.
	 */
	private void __constructor__(AlertController controller, View upView, View downView)
	{
		$$robo$$com_android_internal_app_AlertController_3$__constructor__(controller, upView, downView);
	}

	@Override
	public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
	{
		// The call goes through the CallSite target linked in slot 3, so what runs depends on the
		// bootstrap result.
		scrollChangeSite(this, v, scrollX, scrollY, oldScrollX, oldScrollY);
	}

	/**
	 * Target of the constructor call site, reached through the handle in slot 2.
	 */
	private void $$robo$$com_android_internal_app_AlertController_3$__constructor__(final AlertController this$0, View indicatorUp, View indicatorDown) {
		this.this$0 = this$0;
		this.indicatorUp = indicatorUp;
		this.indicatorDown = indicatorDown;
	}

	/**
	 * Target of the scroll call site. The four scroll offsets are ignored; only the view and the
	 * two stored indicators are passed on.
	 */
	private final void $$robo$$com_android_internal_app_AlertController_3$onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		AlertController.manageScrollIndicators(v, this.indicatorUp, this.indicatorDown);
	}

	/**
	 * $$robo$init runs before constructorSite so that __robo_data__ is set when the call site
	 * target receives this instance.
	 */
	public AlertController$3(AlertController controller, View upView, View downView) {
		$$robo$init();
		constructorSite(this, controller, upView, downView);
	}

	/**
	 * Only creates the Robolectric data; both indicators and this$0 stay null.
	 */
	public AlertController$3() {
		$$robo$init();
	}

	/**
	 * Because of the null check, later calls keep the first data object.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

    /**
     * Slot 0 caches the constructor call site. A LinkageError from bootstrapping is stored
     * instead, so each later call rethrows that error without bootstrapping again. invokeExact
     * needs (AlertController$3, AlertController, View, View)void exactly.
     */
    private static void constructorSite(AlertController$3 self, AlertController controller, View upView,
            View downView) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, controller, upView, downView);
        } catch (Throwable th) {
            // pass rethrows the throwable unchanged, checked or not.
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the constructor and scroll sites. Reflective
     * failures are converted by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, expected type and implementation handle, in the order Linkage.site passes
     * them.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first to match the invokeExact call in constructorSite.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {AlertController$3.class, AlertController.class, View.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2. findSpecial with this class as caller binds the private method directly and adds the
     * receiver as a leading parameter, so the handle's type equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AlertController$3.class,
                        "$$robo$$com_android_internal_app_AlertController_3$__constructor__", constructorImplType(),
                        AlertController$3.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Leaves out the receiver, because findSpecial adds it.
     */
    private static MethodType constructorImplType() {
        Class<?>[] parameters = {AlertController.class, View.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 caches the scroll call site. A cached error is rethrown on each call, and the four
     * int arguments are passed through unchanged.
     */
    private static void scrollChangeSite(AlertController$3 self, View v, int scrollX, int scrollY, int oldScrollX,
            int oldScrollY) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onScrollChange",
                        scrollChangeType(), scrollChangeHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, v, scrollX, scrollY, oldScrollX, oldScrollY);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Must match the scrollChangeSite invokeExact arguments exactly, with four ints as primitives
     * and not boxed.
     */
    private static MethodType scrollChangeType() {
        Class<?>[] parameters = {AlertController$3.class, View.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4 holds the handle to the private scroll implementation, with the receiver added first
     * by findSpecial.
     */
    private static MethodHandle scrollChangeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AlertController$3.class,
                        "$$robo$$com_android_internal_app_AlertController_3$onScrollChange", scrollChangeImplType(),
                        AlertController$3.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Leaves out the receiver, because findSpecial adds it to the handle.
     */
    private static MethodType scrollChangeImplType() {
        Class<?>[] parameters = {View.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Creates the per-instance Robolectric data.
    private static Object initSite(AlertController$3 self) {
        // Slot 5. This bootstrap gets no implementation handle, so args holds only lookup, name
        // and type; args[2] is still the type that site checks.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
                        "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 6 holds the init bootstrap, which is a different InvokeDynamicSupport method from slot
     * 1.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(6, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Three parameters, because the init site passes no implementation handle.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {AlertController$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

	/**
	 * Pairs a resolved value with the LinkageError raised while resolving it; at most one of them
	 * is used.
	 */
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 scroll site, 4 scroll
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
		 * Only an empty slot is written. When threads race, every caller gets the Linkage stored
		 * first, so one result wins even if linking ran more than once.
		 */
		static Linkage keep(int site, Object value, LinkageError error) {
			cells.compareAndSet(site, null, new Linkage(value, error));
			return cells.get(site);
		}

		/**
		 * A stored error is thrown on every use, so a slot that failed keeps failing.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals args[2];
		 * otherwise it throws ClassCastException or WrongMethodTypeException wrapped in
		 * BootstrapMethodError. Errors propagate unchanged.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned directly. Otherwise the exception type decides the
		 * error. For example, an IllegalAccessException with no cause becomes an
		 * IllegalAccessError with its message and the exception as cause; other types become
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if ((cause.getCause() instanceof LinkageError)) {
				return (LinkageError) cause.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
			if ((cause instanceof IllegalAccessException)) {
				err = new IllegalAccessError(cause.getMessage());
			}
			if ((cause instanceof NoSuchMethodException)) {
				err = new NoSuchMethodError(cause.getMessage());
			}
			if ((cause instanceof NoSuchFieldException)) {
				err = new NoSuchFieldError(cause.getMessage());
			}
			err.initCause(cause.getCause() == null ? cause : cause.getCause());
			return err;
		}

		/**
		 * The cast to T is erased, so e is thrown unchanged and nothing is ever returned. The
		 * return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}

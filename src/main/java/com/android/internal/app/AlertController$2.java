/*
 * Handles window insets for an AlertController: when the insets are round, it pads a parent view
 * equally on all four sides by a dimension read from the controller's context resources, and it
 * always returns the insets with system window insets consumed. The public constructor and the
 * listener method do not do this work themselves. Each calls a static site method that, on first
 * use, asks Robolectric's InvokeDynamicSupport to bootstrap a CallSite aimed at the private
 * $$robo$$ implementation method, then invokes that site's target. Resolved call sites, method
 * handles and linkage errors are cached in one static seven-slot array, so all instances share
 * them.
 */
package com.android.internal.app;

import android.view.View;
import android.view.WindowInsets;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Applies a round padding to the parent view when the window insets are round.
 * Calls are routed through Robolectric's invokedynamic support.
 */
public class AlertController$2 implements View.OnApplyWindowInsetsListener, ShadowedObject {
	/**
	 * Per-instance object returned by the init call site; $$robo$init sets it once and
	 * $$robo$getData exposes it.
	 */
	public Object __robo_data__;
	/**
	 * View whose padding is changed when round insets arrive; set by the constructor
	 * implementation.
	 */
	View parent;
	/**
	 * Outer controller; its mContext supplies the resources used to look up the round offset.
	 */
	AlertController this$0;

	/**
	 * Runs the constructor body directly, without going through the call site in slot 0.
	 */
	private void __constructor__(AlertController controller, View parentView)
	{
		$$robo$$com_android_internal_app_AlertController_2$__constructor__(controller, parentView);
	}

	/**
	 * The insets returned are whatever the CallSite target returns, so the result depends on what
	 * the bootstrap linked rather than on the implementation method alone.
	 */
	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
	{
		return applyInsetsSite(this, view, insets);
	}

	/**
	 * Target of the constructor call site, reached through the handle in slot 2.
	 */
	private void $$robo$$com_android_internal_app_AlertController_2$__constructor__(final AlertController this$0, View parent) {
		this.this$0 = this$0;
		this.parent = parent;
	}

	/**
	 * Target of the insets call site, reached through the handle in slot 4. It reads mContext
	 * through this$0 and pads parent, so both fields must already be set.
	 */
	private final WindowInsets $$robo$$com_android_internal_app_AlertController_2$onApplyWindowInsets(View v, WindowInsets insets) {
		if (insets.isRound()) {
			// Adjust padding of the views
			int roundOffset = this.this$0.mContext
					.getResources()
					.getDimensionPixelOffset(17104949);
			// One offset is applied to left, top, right and bottom, giving even padding.
			this.parent.setPadding(roundOffset, roundOffset, roundOffset, roundOffset);
		}

		// Runs for both round and non-round insets; only the padding step depends on isRound.
		return insets.consumeSystemWindowInsets();
	}

	/**
	 * $$robo$init must run before constructorSite so that __robo_data__ exists when the call site
	 * target receives this instance.
	 */
	public AlertController$2(AlertController controller, View parentView) {
		$$robo$init();
		constructorSite(this, controller, parentView);
	}

	/**
	 * Only creates the Robolectric data; parent and this$0 stay null.
	 */
	public AlertController$2() {
		$$robo$init();
	}

	/**
	 * The null check makes repeated calls keep the first data object instead of creating another.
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
     * Slot 0 caches the constructor call site. A LinkageError from bootstrapping is stored in
     * place of the site, so every later call rethrows that same error from get() without
     * bootstrapping again. invokeExact needs the arguments to match constructorType exactly:
     * (AlertController$2, AlertController, View)void.
     */
    private static void constructorSite(AlertController$2 self, AlertController controller, View parentView) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(self, controller, parentView);
        } catch (Throwable th) {
            // pass rethrows the throwable unchanged, including checked ones, without wrapping it.
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the constructor and insets sites. A reflective
     * lookup failure is turned into a LinkageError by failure and cached.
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
     * Lookup, name, expected type and implementation handle, in the same order that Linkage.site
     * passes them.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because the site target is called with self as its first argument.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {AlertController$2.class, AlertController.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2. findSpecial with this class as caller binds the private method without virtual
     * dispatch and adds the receiver as a leading parameter, so the handle's type becomes
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AlertController$2.class,
                        "$$robo$$com_android_internal_app_AlertController_2$__constructor__",
                        constructorImplType(), AlertController$2.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Leaves out the receiver, because findSpecial adds it to the handle.
     */
    private static MethodType constructorImplType() {
        Class<?>[] parameters = {AlertController.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 caches the insets call site; failures are cached and rethrown on each call, the same
     * way as in constructorSite.
     */
    private static WindowInsets applyInsetsSite(AlertController$2 self, View view, WindowInsets insets) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "onApplyWindowInsets", applyInsetsType(), applyInsetsHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (WindowInsets) ((CallSite) linked.get()).getTarget().invokeExact(self, view, insets);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Must match the invokeExact call in applyInsetsSite exactly, or that call throws
     * WrongMethodTypeException.
     */
    private static MethodType applyInsetsType() {
        Class<?>[] parameters = {AlertController$2.class, View.class, WindowInsets.class};
        return MethodType.methodType(WindowInsets.class, parameters);
    }

    /**
     * Slot 4 holds the handle to the private insets implementation, with the receiver added first
     * by findSpecial.
     */
    private static MethodHandle applyInsetsHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AlertController$2.class,
                        "$$robo$$com_android_internal_app_AlertController_2$onApplyWindowInsets",
                        applyInsetsImplType(), AlertController$2.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType applyInsetsImplType() {
        Class<?>[] parameters = {View.class, WindowInsets.class};
        return MethodType.methodType(WindowInsets.class, parameters);
    }

    // Creates the per-instance Robolectric data.
    private static Object initSite(AlertController$2 self) {
        // Slot 5. This bootstrap gets no implementation handle, so args holds only lookup, name
        // and type, and args[2] is still the expected type that site checks.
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
     * Slot 6 holds the init bootstrap, a different InvokeDynamicSupport method from the one in
     * slot 1.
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
     * It takes three parameters because no implementation handle is passed to it.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {AlertController$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

	/**
	 * Holds either a resolved value or the LinkageError raised while resolving it. cells maps each
	 * slot to its Linkage.
	 */
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 insets site, 4 insets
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
		 * compareAndSet stores only into an empty slot. If two threads link at the same time, both
		 * get whichever Linkage was stored first, so each slot holds one result even when its
		 * bootstrap ran twice.
		 */
		static Linkage keep(int site, Object value, LinkageError error) {
			cells.compareAndSet(site, null, new Linkage(value, error));
			return cells.get(site);
		}

		/**
		 * A cached error is rethrown on every use, so a failed link never recovers.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. The result
		 * must be a CallSite whose target type equals args[2]. Errors propagate unchanged, and any
		 * other throwable is wrapped in BootstrapMethodError.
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
		 * A LinkageError cause is returned as it is. Otherwise the exception type picks the error.
		 * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
		 * same message and that exception as its cause; unmatched types become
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
		 * The unchecked cast to T is erased, so e is thrown as it is and the method never returns.
		 * The return type lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}

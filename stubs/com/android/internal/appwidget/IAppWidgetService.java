// Stand-in for the framework's appwidget service interface, which can't be had here.
package com.android.internal.appwidget;

import android.os.IBinder;

public interface IAppWidgetService {

  /** A binder that is itself the service. */
  public static class Stub implements IBinder, IAppWidgetService {

    /** Null for null, else the binder as the service. */
    public static IAppWidgetService asInterface(IBinder binder) {
      // AIDL's asInterface proxies other binders; this cast throws.
      return binder == null ? null : (IAppWidgetService) binder;
    }
  }
}

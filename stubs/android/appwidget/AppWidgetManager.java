// Stand-in for the framework's AppWidgetManager, which can't be had here: it keeps the context
// and the appwidget service that it was made with.
package android.appwidget;

import android.content.Context;

import com.android.internal.appwidget.IAppWidgetService;

public class AppWidgetManager {
  public final Context mContext;
  public final IAppWidgetService mService;

  public AppWidgetManager(Context context, IAppWidgetService service) {
    mContext = context;
    mService = service;
  }
}

/*
 * Checks that the ContextImpl$63 fetcher builds an AppWidgetManager that holds the very context it
 * is given and the binder registered under the appwidget name.
 */
package android.app;

import static org.junit.Assert.assertSame;

import android.appwidget.AppWidgetManager;
import android.content.res.Resources;
import android.os.ServiceManager;

import com.android.internal.appwidget.IAppWidgetService;

import java.util.Map;

import org.junit.Test;

public class AppWidgetServiceFetcherTest {

  @Test
  public void createServiceMakesAManagerWithTheContextAndTheRegisteredService() {
    IAppWidgetService.Stub binder = new IAppWidgetService.Stub();
    // ServiceManager's map is static and shared across tests, so registering here makes this
    // binder the current one for the name.
    ServiceManager.addService("appwidget", binder);
    ContextImpl context = new ContextImpl(new Resources(Map.of()));

    AppWidgetManager manager = (AppWidgetManager) new ContextImpl$63().createService(context);

    assertSame(context, manager.mContext);
    assertSame(binder, manager.mService);
  }
}

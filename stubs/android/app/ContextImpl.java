// Stand-in for the framework's ContextImpl, which can't be had here: the context that system
// service fetchers such as ContextImpl$63 are handed.
package android.app;

import android.content.Context;
import android.content.res.Resources;

public class ContextImpl extends Context {

  public ContextImpl(Resources resources) {
    super(resources);
  }

  /** Makes one system service for a context; each service's fetcher overrides createService. */
  public static class ServiceFetcher {

    /**
     * Gives null; Android's base ServiceFetcher throws here instead.
     */
    public Object createService(ContextImpl context) {
      return null;
    }

    protected void $$robo$init() {}
  }
}

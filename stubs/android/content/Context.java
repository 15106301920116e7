// Stand-in for the framework's Context, which can't be had here: it only hands on the resources
// that it was made with.
package android.content;

import android.content.res.Resources;

public class Context {
  private final Resources resources;

  public Context(Resources resources) {
    this.resources = resources;
  }

  public Resources getResources() {
    return resources;
  }
}

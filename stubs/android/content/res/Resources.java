// Stand-in for the framework's Resources, which can't be had here: it holds dimensions in pixels
// by resource id, from a map that it is made with.
package android.content.res;

import java.util.Map;

public class Resources {
  private final Map<Integer, Float> dimensions;

  public Resources(Map<Integer, Float> dimensions) {
    this.dimensions = dimensions;
  }

  /** The dimension with this id, cut to whole pixels. */
  public int getDimensionPixelOffset(int id) {
    Float dimension = dimensions.get(id);
    if (dimension == null) {
      // Android throws Resources.NotFoundException for an unknown id, not
      // IllegalArgumentException.
      throw new IllegalArgumentException("No dimension resource with id " + id);
    }
    return (int) dimension.floatValue();
  }
}

// Stand-in for the framework's WindowInsets, which can't be had here: the system window insets
// and whether the window is round.
package android.view;

public class WindowInsets {
  private final int left;
  private final int top;
  private final int right;
  private final int bottom;
  private final boolean round;

  public WindowInsets(int left, int top, int right, int bottom, boolean round) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.round = round;
  }

  public boolean isRound() {
    return round;
  }

  public boolean hasSystemWindowInsets() {
    return left != 0 || top != 0 || right != 0 || bottom != 0;
  }

  /** These insets with the system window part zero; roundness is kept. */
  public WindowInsets consumeSystemWindowInsets() {
    return new WindowInsets(0, 0, 0, 0, round);
  }
}

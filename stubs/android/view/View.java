// Stand-in for the framework's View, which can't be had here: padding, visibility, and a vertical
// scroll position within a range that says how far the content reaches past the view.
package android.view;

public class View {
  public static final int VISIBLE = 0;
  public static final int INVISIBLE = 4;

  private int paddingLeft;
  private int paddingTop;
  private int paddingRight;
  private int paddingBottom;
  private int visibility = VISIBLE;
  private int scrollY;
  private int scrollRange;

  public void setPadding(int left, int top, int right, int bottom) {
    paddingLeft = left;
    paddingTop = top;
    paddingRight = right;
    paddingBottom = bottom;
  }

  public int getPaddingLeft() {
    return paddingLeft;
  }

  public int getPaddingTop() {
    return paddingTop;
  }

  public int getPaddingRight() {
    return paddingRight;
  }

  public int getPaddingBottom() {
    return paddingBottom;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  public int getVisibility() {
    return visibility;
  }

  /** Only the vertical position is kept: nothing here scrolls sideways. */
  public void scrollTo(int x, int y) {
    scrollY = y;
  }

  public void setScrollRange(int range) {
    scrollRange = range;
  }

  /** Up (negative) while the position is above 0, down while it is below the range. */
  public boolean canScrollVertically(int direction) {
    // Android's View reports false both ways when the range is zero and allows down only below
    // range minus one; this stub compares with the range itself.
    return direction < 0 ? scrollY > 0 : scrollY < scrollRange;
  }

  public interface OnApplyWindowInsetsListener {
    WindowInsets onApplyWindowInsets(View v, WindowInsets insets);
  }

  public interface OnScrollChangeListener {
    void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
  }
}

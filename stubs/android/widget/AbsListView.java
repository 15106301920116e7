// Stand-in for the framework's AbsListView, which can't be had here: a view that scrolls a list
// and tells a listener.
package android.widget;

import android.view.View;

public class AbsListView extends View {

  public interface OnScrollListener {
    void onScrollStateChanged(AbsListView view, int scrollState);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
  }
}

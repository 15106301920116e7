// Stand-in for the framework's AlertController, which can't be had here: the dialog's context,
// scroll view and list that AlertController$2 to $6 read, set by the host, and the update of the
// scroll indicators that they call.
package com.android.internal.app;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

public class AlertController {
  public Context mContext;
  public View mScrollView;
  public AbsListView mListView;

  public AlertController(Context context) {
    mContext = context;
  }

  /** Shows each indicator that is there while v can scroll its way, and hides it otherwise. */
  static void manageScrollIndicators(View v, View upIndicator, View downIndicator) {
    if (upIndicator != null) {
      upIndicator.setVisibility(v.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
    }
    if (downIndicator != null) {
      downIndicator.setVisibility(v.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
    }
  }
}

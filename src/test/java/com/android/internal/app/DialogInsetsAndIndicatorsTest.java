/*
 * Checks the dialog's insets listener and its four scroll indicator updaters against one
 * controller whose only dimension is 6.9 pixels. Round insets must pad the parent by that
 * dimension and come back consumed, while square ones must leave the padding alone. Each updater
 * must show up while the view can scroll up and down while it can scroll down. The two runnables
 * must read the controller's view when they run, not when they are made.
 */
package com.android.internal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AbsListView;

import java.util.Map;

import org.junit.Test;

public class DialogInsetsAndIndicatorsTest {
  private final AlertController controller =
      new AlertController(new Context(new Resources(Map.of(17104949, 6.9f))));
  private final View up = new View();
  private final View down = new View();

  private static <T extends View> T scrolledTo(T view, int y) {
    // Range 100: at y 0 only down is possible and at y 100 only up, since down needs y below the
    // range.
    view.setScrollRange(100);
    view.scrollTo(0, y);
    return view;
  }

  private void assertIndicators(int upVisibility, int downVisibility) {
    assertEquals(upVisibility, up.getVisibility());
    assertEquals(downVisibility, down.getVisibility());
  }

  @Test
  public void roundInsetsPadTheParentByTheDimensionAndAreConsumed() {
    View parent = new View();

    WindowInsets returned = new AlertController$2(controller, parent)
        .onApplyWindowInsets(parent, new WindowInsets(3, 3, 3, 3, true));

    // The padding is 6, the dimension, not the insets' 3.
    assertEquals(6, parent.getPaddingLeft());
    assertEquals(6, parent.getPaddingTop());
    assertEquals(6, parent.getPaddingRight());
    assertEquals(6, parent.getPaddingBottom());
    assertFalse(returned.hasSystemWindowInsets());
    // Consuming zeroes only the system window part, so roundness survives.
    assertTrue(returned.isRound());
  }

  @Test
  public void squareInsetsLeaveThePaddingAndAreConsumed() {
    View parent = new View();
    parent.setPadding(1, 2, 3, 4);

    WindowInsets returned = new AlertController$2(controller, parent)
        .onApplyWindowInsets(parent, new WindowInsets(3, 3, 3, 3, false));

    assertEquals(1, parent.getPaddingLeft());
    assertEquals(2, parent.getPaddingTop());
    assertEquals(3, parent.getPaddingRight());
    assertEquals(4, parent.getPaddingBottom());
    assertFalse(returned.hasSystemWindowInsets());
  }

  @Test
  public void scrollChangeShowsOnlyTheDownIndicatorAtTheTop() {
    // At 0 nothing lies above, so up hides and down shows.
    new AlertController$3(controller, up, down).onScrollChange(scrolledTo(new View(), 0), 0, 0, 0, 0);

    assertIndicators(View.INVISIBLE, View.VISIBLE);
  }

  @Test
  public void scrollViewRunnableUsesTheScrollViewHeldWhenItRuns() {
    controller.mScrollView = scrolledTo(new View(), 0);
    Runnable update = new AlertController$4(controller, up, down);
    // The field is swapped after the runnable is made, so the up-only result can only come from
    // this view at 100, not the one at 0 held at construction.
    controller.mScrollView = scrolledTo(new View(), 100);

    update.run();

    assertIndicators(View.VISIBLE, View.INVISIBLE);
  }

  @Test
  public void listScrollShowsOnlyTheUpIndicatorAtTheBottom() {
    // At 100, the end of the range, only up can scroll.
    new AlertController$5(controller, up, down).onScroll(scrolledTo(new AbsListView(), 100), 0, 0, 0);

    assertIndicators(View.VISIBLE, View.INVISIBLE);
  }

  @Test
  public void listRunnableUsesTheListHeldWhenItRuns() {
    controller.mListView = scrolledTo(new AbsListView(), 100);
    Runnable update = new AlertController$6(controller, up, down);
    // Swapped to a list at 0 after construction, so a down-only result shows the runnable reads
    // mListView when it runs.
    controller.mListView = scrolledTo(new AbsListView(), 0);

    update.run();

    assertIndicators(View.INVISIBLE, View.VISIBLE);
  }
}

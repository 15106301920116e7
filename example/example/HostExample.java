/*
 * Runs the instrumented framework classes against the stub collaborators and prints what each
 * produces. It has the ContextImpl$63 fetcher build an appwidget manager and compares two
 * fetchers' per-instance data. It then sorts five scan results with both WifiConfiguration
 * comparators and feeds round and square insets to the AlertController$2 listener. Last, it
 * scrolls a view and a list to 0, 100 and 200 while four updaters set their own indicators. One
 * context and one AlertController are shared by the later parts.
 */
package example;

import android.app.ContextImpl;
import android.app.ContextImpl$63;
import android.appwidget.AppWidgetManager;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration$1;
import android.net.wifi.WifiConfiguration$2;
import android.os.ServiceManager;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AbsListView;

import com.android.internal.app.AlertController;
import com.android.internal.app.AlertController$2;
import com.android.internal.app.AlertController$3;
import com.android.internal.app.AlertController$4;
import com.android.internal.app.AlertController$5;
import com.android.internal.app.AlertController$6;
import com.android.internal.appwidget.IAppWidgetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Does the host's part: makes the instrumented classes and calls them as the framework would. */
public class HostExample {

  public static void main(String[] args) {
    // The appwidget service fetcher, and the per-instance data of two fetchers.
    IAppWidgetService.Stub binder = new IAppWidgetService.Stub();
    // Registered before createService, which is expected to hand this same binder to the manager;
    // ServiceManager is one static map, so a later addService under the same name would replace
    // it.
    ServiceManager.addService("appwidget", binder);
    // The only dimension in these resources, 12.75, is what round insets pad with below;
    // getDimensionPixelOffset cuts it to 12.
    ContextImpl context = new ContextImpl(new Resources(Map.of(17104949, 12.75f)));
    ContextImpl$63 fetcher = new ContextImpl$63();
    // The cast throws ClassCastException if the fetcher returns anything but an AppWidgetManager.
    AppWidgetManager manager = (AppWidgetManager) fetcher.createService(context);
    System.out.println("appwidget manager: context given " + (manager.mContext == context)
        + ", service is the registered binder " + (manager.mService == binder));
    // The data already exists once the fetcher is built; bootstrapInit's site makes a new Object
    // on every call, so another fetcher's data is a different object.
    Object data = fetcher.$$robo$getData();
    System.out.println("per-instance data: present " + (data != null)
        + ", another fetcher's differs " + (new ContextImpl$63().$$robo$getData() != data));

    // The scan result orderings.
    List<ScanResult> results = new ArrayList<>(Arrays.asList(
        scanResult("aa:01", 300, -60, 1),
        scanResult("aa:02", 100, -40, 0),
        scanResult("aa:03", 300, -50, 0),
        scanResult("aa:04", 100, -70, 0),
        scanResult("aa:05", 300, -50, 0)));
    // Entries print as [BSSID seen level failures]; aa:03 and aa:05 tie on everything but BSSID,
    // and aa:01 is among the newest yet has the only failure.
    System.out.println("scan results (BSSID seen level failures): " + describe(results));
    WifiConfiguration configuration = new WifiConfiguration();
    // Oldest seen first, ties by BSSID, giving aa:02 aa:04 aa:01 aa:03 aa:05; level and failures
    // play no part.
    results.sort(comparator(new WifiConfiguration$1(configuration)));
    System.out.println("by oldest seen, then BSSID: " + describe(results));
    // Failures rank first, so aa:01 goes last; the rest put seen 300 before 100, and aa:03 and
    // aa:05 tie at level -50 until BSSID decides, giving aa:03 aa:05 aa:02 aa:04 aa:01.
    results.sort(comparator(new WifiConfiguration$2(configuration)));
    System.out.println("by fewest failures, newest seen, strongest level, BSSID: " + describe(results));

    // Round and square insets on the dialog's parent view; the dimension is 12.75 pixels.
    AlertController controller = new AlertController(context);
    View parent = new View();
    AlertController$2 insetsListener = new AlertController$2(controller, parent);
    // Round insets should set all four paddings to the dimension, 12, not to the inset of 8, and
    // come back consumed, so the check prints false.
    WindowInsets returned = insetsListener.onApplyWindowInsets(parent, new WindowInsets(8, 8, 8, 8, true));
    System.out.println("round insets: parent padding " + padding(parent)
        + ", system window insets left " + returned.hasSystemWindowInsets());
    // Nonzero padding is set first so the square case shows it left untouched; these insets also
    // come back consumed.
    parent.setPadding(1, 2, 3, 4);
    returned = insetsListener.onApplyWindowInsets(parent, new WindowInsets(8, 8, 8, 8, false));
    System.out.println("square insets: parent padding " + padding(parent)
        + ", system window insets left " + returned.hasSystemWindowInsets());

    // The scroll indicators, for a scroll view and a list whose content reaches 200 pixels past
    // them; each listener has its own pair of indicators.
    View scrollView = new View();
    // With range 200 a view can scroll up while y > 0 and down while y < 200: at 0 only down
    // shows, at 100 both, at 200 only up.
    scrollView.setScrollRange(200);
    AbsListView list = new AbsListView();
    list.setScrollRange(200);
    // A separate pair per updater, so no updater's result overwrites another's before printing.
    View[][] indicators = new View[4][];
    for (int i = 0; i < indicators.length; i++) {
      indicators[i] = new View[] {new View(), new View()};
    }
    AlertController$3 scrollListener = new AlertController$3(controller, indicators[0][0], indicators[0][1]);
    // The runnables read the controller's mScrollView or mListView when they run, not when they
    // are made, so setting those fields after construction, as below, is enough.
    Runnable scrollViewUpdate = new AlertController$4(controller, indicators[1][0], indicators[1][1]);
    AlertController$5 listListener = new AlertController$5(controller, indicators[2][0], indicators[2][1]);
    Runnable listUpdate = new AlertController$6(controller, indicators[3][0], indicators[3][1]);
    controller.mScrollView = scrollView;
    controller.mListView = list;
    for (int y : new int[] {0, 100, 200}) {
      // Both views move before any updater runs, since the indicators follow each view's
      // canScrollVertically at the time of the call.
      scrollView.scrollTo(0, y);
      list.scrollTo(0, y);
      scrollListener.onScrollChange(scrollView, 0, y, 0, 0);
      scrollViewUpdate.run();
      listListener.onScroll(list, 0, 0, 0);
      listUpdate.run();
      System.out.println("scroll view and list at " + y + " of 200: scroll change ($3) "
          + show(indicators[0]) + "; runnable ($4) " + show(indicators[1])
          + "; list scroll ($5) " + show(indicators[2]) + "; runnable ($6) " + show(indicators[3]));
    }
  }

  private static ScanResult scanResult(String bssid, long seen, int level, int failures) {
    ScanResult result = new ScanResult();
    result.BSSID = bssid;
    result.seen = seen;
    result.level = level;
    result.numIpConfigFailures = failures;
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Comparator<ScanResult> comparator(Comparator<?> raw) {
    // Unchecked: by erasure a comparator of another element type passes this cast and fails with
    // ClassCastException only when sort calls compare.
    return (Comparator<ScanResult>) raw;
  }

  private static String describe(List<ScanResult> results) {
    StringBuilder text = new StringBuilder();
    for (ScanResult result : results) {
      text.append(String.format("[%s %d %d %d] ",
          result.BSSID, result.seen, result.level, result.numIpConfigFailures));
    }
    // trim drops the space after the last entry.
    return text.toString().trim();
  }

  private static String padding(View view) {
    return view.getPaddingLeft() + "," + view.getPaddingTop() + ","
        + view.getPaddingRight() + "," + view.getPaddingBottom();
  }

  private static String show(View[] upAndDown) {
    return "up " + visibility(upAndDown[0]) + ", down " + visibility(upAndDown[1]);
  }

  private static String visibility(View view) {
    // Any value but VISIBLE prints as invisible.
    return view.getVisibility() == View.VISIBLE ? "visible" : "invisible";
  }
}

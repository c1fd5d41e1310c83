/*
 * Shared helpers for the records tests, on top of the device test base. They make records on the
 * server with chosen ages, open the Records tab, wait for list rows, and drive gestures, swipe
 * menus, wheels, popups and permission dialogs. Before each test the connect guide is marked as
 * seen, and after each test the toasts are given time to expire so a repeated text shows in the
 * next test. The record-making helpers shift the server's screening clock for one call only and
 * then restore it.
 */
package com.norlevo.childhealth.records;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.device.DeviceTestBase;
import com.yanzhenjie.recyclerview.SwipeMenuLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import standin.server.Store;

/**
 * Records jobs: the records are made beforehand as the screening jobs' apps send them (uploads,
 * /screen/analysis, reports) and stored on the stand-in server; then the app is opened from its start.
 */
abstract class RecordsTestBase extends DeviceTestBase {
    /** The user has seen the first-run connect guide on the Screening tab before. */
    @Before
    public void guideSeen() {
        // commit writes synchronously, so the flag is stored before the app reads it at start.
        app().getSharedPreferences("userInfo", 0).edit().putBoolean("isMainConnectGuide", true).commit();
    }

    /** Lets the toasts' time run out (the app drops a repeated text until then), as between two uses. */
    @After
    public void letToastsExpire() {
        idle(4000);
    }

    /** A family's report (screenType 1 with the questionnaire, 2 quick) made this long ago; its screenId. */
    static int familyRecord(Store.User family, int memberId, int screenType, Map<String, Object> symptom,
                            List<Map<String, Object>> voices, Duration ago) {
        // deviceNo is the same for every record; screenType picks the questionnaire or the quick
        // screening, and symptom holds the questionnaire's answers.
        Map<String, Object> report = new HashMap<>(Map.of("customerFamilyId", memberId, "screenType", screenType,
                "symptom", symptom, "deviceNo", "XFA5E207B", "voiceList", voices));
        // The server answers with the new record's screenId, which callers use to find it in
        // lists.
        return madeAgo(ago, () -> post(family, "/v2/customer/screen/report", report).get("screenId").getAsInt());
    }

    /** A doctor's report on a patient (age "y,m,d") made this long ago; its screenId. */
    static int doctorRecord(Store.User doctor, String patient, int sexType, String age, int screenType,
                            Map<String, Object> symptom, List<Map<String, Object>> voices, Duration ago) {
        Map<String, Object> report = new HashMap<>(Map.of("patientName", patient, "patientSexType", sexType,
                "patientAge", age, "screenType", screenType, "symptom", symptom, "deviceNo", "XFA5E207B", "voiceList", voices));
        return madeAgo(ago, () -> post(doctor, "/v2/doctor/screen/report", report).get("screenId").getAsInt());
    }

    private static int madeAgo(Duration ago, IntSupplier call) {
        // Offsets the server's screening clock by the negated age, so an age of 25 hours dates the
        // record 25 hours before now; the finally restores the real clock even when the call
        // fails, so later records stay current.
        server().screening.clock = Clock.offset(Clock.systemDefaultZone(), ago.negated());
        try {
            return call.getAsInt();
        } finally {
            server().screening.clock = Clock.systemDefaultZone();
        }
    }

    /** The fragment of this class on the main screen. */
    static <T extends Fragment> T fragment(FunctionMainActivity main, Class<T> type) {
        // Returns the first fragment of the type that the main screen's manager holds; when there
        // is none the test fails with an assertion naming the class.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the Records tab and returns its list once the first answer is shown. */
    static RecyclerView openRecords(FunctionMainActivity main, Class<? extends Fragment> type, int rows) {
        // The tab bar may not exist yet right after login, hence the wait before tapping.
        waitFor("the main tabs", () -> main.findViewById(R.id.btn_record) != null);
        click(main, R.id.btn_record);
        // swipe_target is the list inside the pull-to-refresh layout; waiting for exactly rows
        // items is the sign the first answer has arrived.
        RecyclerView list = fragment(main, type).requireView().findViewById(R.id.swipe_target);
        awaitRows(list, rows);
        return list;
    }

    /** Logs the user in from the app's start and opens the list's first row, the newest record, on its own screen. */
    static <T extends Activity> T openFirstRecord(Store.User user, Class<? extends Fragment> page, Class<T> screen) {
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        click(openRecords(main, page, 1).getChildAt(0));
        return awaitScreen(main, screen);
    }

    /** Waits until the list holds this many rows (the answer fills the list on the main thread) and lets it draw them. */
    static void awaitRows(RecyclerView list, int rows) {
        // The adapter's count covers every item, not only the rows laid out on screen.
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows);
        idle(100);
    }

    /** The texts of the list's rows, as "name time result". */
    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only rows attached as child views are read, so rows scrolled out of sight are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.record_item_name)).getText().toString());
        }
        return names;
    }

    /** Swipes the row open and returns its right-hand menu (its buttons and the 1 dp dividers between them). */
    static ViewGroup openMenu(RecyclerView list, int position) {
        // The first idle lets any earlier scroll or animation settle so that the row at position
        // is laid out.
        idle(600);
        // findViewByPosition gives the row only while it is on screen; each row view is a
        // SwipeMenuLayout.
        SwipeMenuLayout swipe = (SwipeMenuLayout) list.getLayoutManager().findViewByPosition(position);
        swipe.smoothOpenRightMenu();
        idle(600);
        return swipe.findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right);
    }

    /** How many items (buttons and dividers) the row's swipe menu has; the menu is closed again. */
    static int menuSize(RecyclerView list, int position) {
        int size = openMenu(list, position).getChildCount();
        ((SwipeMenuLayout) list.getLayoutManager().findViewByPosition(position)).smoothCloseMenu();
        idle(600);
        return size;
    }

    /** A finger pulling the view down (dy > 0) or up from its middle, as far as dy pixels. */
    static void pull(View view, int dy) {
        // All events share one down time and come 16 ms apart; with dy 600 the moves go to 60, 120
        // and on to 600 pixels from the middle, and the up lands at 600.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(100);
    }

    /**
     * Depth-first search for a TextView whose text is exactly this; with shownOnly, hidden views
     * and their whole subtrees are skipped; the first match in child order wins, or null when none
     * matches.
     */
    private static TextView find(View view, String text, boolean shownOnly) {
        if (shownOnly && !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the confirm button (the one after 取消) of the confirmation popup on top of the activity. */
    static void confirmPopup(Activity activity) {
        // Relies on the cancel and confirm buttons sharing one parent, with confirm last.
        ViewGroup buttons = (ViewGroup) findText(activity, "取消").getParent();
        click(buttons.getChildAt(buttons.getChildCount() - 1));
    }

    /** Turns the wheel to the value, as a fling that ends there. */
    static void turn(NumberPicker wheel, int value) {
        // setValueInternal is NumberPicker's private setter; passing true makes it notify the
        // value-change listener as a user's turn would, which setValue does not do.
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        idle(100);
    }

    /** Answers the system's permission dialog that the activity opened last, as a user who allows all it asks. */
    static void allowPermissionDialog(Activity activity) {
        // Peeks without taking, so the check can repeat until the request appears.
        waitFor("the permission dialog", () -> {
            Intent request = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).peekNextStartedActivityForResult().intent;
            return request != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction());
        });
        // Now takes the request off the queue, so a later call sees the next one.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app()).grantPermissions(names);
        // The results array is all zeros, PackageManager.PERMISSION_GRANTED for each name
        // requested.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        idle(100);
    }

    /** The text of the drop-down row the NiceSpinner shows, tapped. */
    static void clickInPopup(String text) {
        // shownOnly is off, so rows in the popup are found even while the view reports itself as
        // not shown.
        click(find(shadowOf(app()).getLatestPopupWindow().getContentView(), text, false));
    }
}

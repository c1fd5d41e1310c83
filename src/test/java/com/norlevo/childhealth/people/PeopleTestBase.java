/*
 * Helpers shared by the people tests, built on AppTestBase's waiting, clicking and idling calls.
 * They reach the main screen's Me tab and its grid cells, open a RecyclerView row's swipe menu and
 * tap its first item, and count a list's rows. They also feed custom push messages straight to the
 * app's push handler. Because the test environment does not deliver activity results on its own,
 * they hand a finished child activity's result back to its parent.
 */
package com.norlevo.childhealth.people;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.yanzhenjie.recyclerview.SwipeMenuLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;

/** What the people tests share: the Me grid, swipe menus, and calls made as another user's app would make them. */
abstract class PeopleTestBase extends AppTestBase {

    /** Lets the toasts' time run out (the app drops a repeated text until then), as it would between two uses. */
    @After
    public void letToastsExpire() {
        // Runs after every test, so the next test starts with no toast still on screen.
        idle(4000);
    }

    /** Opens the Me tab and taps the grid item with this text. */
    static void openFromMe(FunctionMainActivity main, String item) {
        openMe(main);
        click(meItem(main, item));
    }

    /** Taps the Me tab once the main screen has built its tabs. */
    static void openMe(FunctionMainActivity main) {
        // The tab buttons are created only after the main screen has started, so clicking earlier
        // would find no view.
        waitFor("the main tabs", () -> main.findViewById(R.id.btn_user) != null);
        click(main, R.id.btn_user);
    }

    /** The Me grid item with this text. */
    static View meItem(FunctionMainActivity main, String item) {
        View view = findText(main, item);
        // Climbs from the text view to its view_item ancestor, the grid cell that takes the click.
        // The loop has no other exit, so the text must sit inside such a cell.
        while (view.getId() != R.id.view_item) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Swipes the row open and taps its first right-hand menu item (the delete). */
    static void swipeDelete(RecyclerView list, int position) {
        // The first idle lets the list lay out its rows, so findViewByPosition returns the row.
        // The second lets the menu finish opening before its item is tapped.
        idle(600);
        // Each row must be a SwipeMenuLayout, or this cast fails.
        SwipeMenuLayout swipe = (SwipeMenuLayout) list.getLayoutManager().findViewByPosition(position);
        swipe.smoothOpenRightMenu();
        idle(600);
        ViewGroup menu = swipe.findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right);
        click(menu.getChildAt(0));
    }

    /**
     * Counts the adapter's items rather than laid-out views, so rows scrolled off screen still
     * count. The container must hold a swipe_target list with an adapter set, or this throws.
     */
    static int rows(Activity activity, int containerId) {
        RecyclerView list = activity.findViewById(containerId).findViewById(R.id.swipe_target);
        return list.getAdapter().getItemCount();
    }

    /** The push service hands a custom message {positionType, dataId} to the app, as it does for the server's pushes. */
    static void push(int positionType, int dataId) throws JSONException {
        // The message id combines both values, so each distinct push gets its own id; for example,
        // push(2, 17) sends msg_id push-2-17. The payload sits under extra.custom.
        JSONObject custom = new JSONObject().put("positionType", positionType).put("dataId", dataId);
        JSONObject message = new JSONObject().put("msg_id", "push-" + positionType + "-" + dataId)
                .put("extra", new JSONObject().put("custom", custom));
        // The push agent's handler is called directly, as a received message would be. The short
        // idle lets the app react, for example by showing a tab badge.
        PushAgent.getInstance(app()).getMessageHandler().dealWithCustomMessage(app(), new UMessage(message));
        idle(100);
    }

    /** Delivers the result the finished activity set to the one that started it. */
    static void returnTo(Activity parent, Activity child) {
        // Polls until the child has called finish. It then passes the result code and data the
        // child set to the parent, together with the child's own start intent.
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(100);
    }
}

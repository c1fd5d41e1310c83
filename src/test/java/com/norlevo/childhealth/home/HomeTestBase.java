/*
 * Provides shared steps for home-screen tests on top of AppTestBase. home logs an account in from
 * the login screen, and tabs waits for the bottom navigation plus half a second more. restart
 * clears FunctionMainActivity's static session and relaunches through the launcher intent. The
 * other helpers find the visible page, tap rows by their text, start activities the way the system
 * would and carry results back. leaveSaved waits on FunctionManagerActivity's private changeData
 * before leaving.
 */
package com.norlevo.childhealth.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.FunctionManagerActivity;
import com.norlevo.childhealth.fragment.CommonUserFragment;
import com.norlevo.childhealth.fragment.DoctorCommonUserFragment;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import standin.server.Store;

/** Helpers for the tests of the home screen and what hangs off it. */
public abstract class HomeTestBase extends AppTestBase {

    /**
     * Starts the app again from its launcher as a later start would (a new process: nothing of the
     * session is left in memory) and follows the splash to the home screen.
     */
    protected static FunctionMainActivity restart() throws ClassNotFoundException {
        // Lets work still queued from the running app settle before the session is cleared.
        idle(2000);
        // These two statics hold the in-memory session; clearing both makes the relaunch start
        // like a new process.
        FunctionMainActivity.userBean = null;
        FunctionMainActivity.bLogin = false;
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher class is looked up by name from the intent, so whichever activity the
        // manifest launches is the one built.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        waitFor("the splash to move on", splash::isFinishing);
        // next picks up the activity the finishing splash started, and tabs waits for it to build.
        return tabs(next(splash, FunctionMainActivity.class));
    }

    /** Logs the account in from the app's start and waits for its tabs. */
    protected static FunctionMainActivity home(Store.User user) {
        return tabs(logIn(openLogin(), user, PASSWORD));
    }

    /** Waits until the home screen has built its tabs (after the module switches arrived). */
    protected static FunctionMainActivity tabs(FunctionMainActivity main) {
        waitFor("the tabs", () -> main.findViewById(R.id.bottomNavigation) != null);
        // The extra 500 ms gives the tab pages time to attach after the navigation exists.
        idle(500);
        return main;
    }

    /** The tab's page that is shown now. */
    protected static Fragment shownPage(FunctionMainActivity main) {
        // Skips the CommonUserFragment and DoctorCommonUserFragment hosts, which are visible
        // alongside the page, and returns null when no other fragment is visible.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && !(fragment instanceof CommonUserFragment)
                    && !(fragment instanceof DoctorCommonUserFragment)) {
                return fragment;
            }
        }
        return null;
    }

    protected static boolean visible(Activity activity, int id) {
        // Throws if id is not in the activity's layout, because findViewById then returns null.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the shown text's nearest tappable ancestor (grid items and rows take the tap, not their text). */
    protected static void tap(Activity activity, String text) {
        View view = findText(activity, text);
        // Climbs parents until one has a click listener; if none does, the loop reaches the root,
        // whose parent is not a View, and the cast throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** The activity the given one started for a result, started as the system would. */
    protected static <T extends Activity> T nextForResult(Activity from, Class<T> expected) {
        // peek leaves the start queued, so returnResult can still take it later with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            // The error names the intent that actually started, to show which screen opened
            // instead.
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    /**
     * Leaves the function manager once the app has had a save answered (it reports changeData to
     * the home screen only then), and hands its result back.
     */
    protected static void leaveSaved(FunctionMainActivity main, FunctionManagerActivity manager) throws Exception {
        // changeData is private, so it is read by reflection, and setAccessible must come before
        // getBoolean.
        Field changeData = FunctionManagerActivity.class.getDeclaredField("changeData");
        changeData.setAccessible(true);
        waitFor("the app to have the save answered", () -> {
            try {
                return changeData.getBoolean(manager);
            } catch (IllegalAccessException e) {
                // IllegalAccessException cannot leave the lambda as a checked exception, so it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        // Pressing the back icon is what finishes the manager with its result.
        click(manager, R.id.navigation_back_im);
        returnResult(main, manager);
    }

    protected static void returnResult(Activity from, Activity finished) {
        // Takes the start request that this result answers, so receiveResult can match it to the
        // caller.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Gives the caller half a second to act on the result.
        idle(500);
    }
}

/*
 * Holds the steps shared by the science tests. They cover navigating the Science tab and its pager
 * pages, reading rows by title, touch drags and view searches. They also act for other users
 * directly at the server API: following, publishing and building JPEG bytes. pickPhotos fills the
 * cache folder that GalleryProvider reads, registers that provider, runs PictureSelector on the
 * intent the app started, and passes its result back. Most helpers wait on the UI rather than
 * sleep for a fixed time.
 */
package com.norlevo.childhealth.science;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaydenxiao.guider.HighLightGuideView;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.server.Store;

/** The science tests' steps: the Science tab, other users at the server's API, photos picked in PictureSelector. */
public abstract class ScienceTestBase extends AppTestBase {

    @Before
    public void phone() throws Exception {
        // As on a phone, the app's external dirs lie under Android/data (PictureSelector keeps a
        // compressed copy only from there).
        ShadowEnvironment.setExternalStorageDirectory(
                Files.createDirectories(app().getFilesDir().toPath().resolve("sdcard/Android/data")));
    }

    /** Taps away the connect guide, then the Science tab, and waits for the category tabs. */
    protected static TabLayout openScience(FunctionMainActivity main) {
        waitFor("the main tabs", () -> main.findViewById(R.id.btn_science) != null);
        View guide = find(main.getWindow().getDecorView(), view -> view instanceof HighLightGuideView);
        if (guide != null) {
            click(guide);
        }
        click(main, R.id.btn_science);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Categories come from the server, so the tabs start empty until they load.
        waitFor("the categories", () -> tabs.getTabCount() > 0);
        return tabs;
    }

    /** Taps the tab at index and answers its page once its list has loaded. */
    protected static View page(FunctionMainActivity main, int index) {
        click(((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(index).view);
        // Builds the tag FragmentPagerAdapter gives its pages: the pager's view id and the page
        // index.
        String tag = "android:switcher:" + ((ViewPager) main.findViewById(R.id.tab_viewpager)).getId() + ":" + index;
        // A page counts as loaded once its list has rows or its no-data layout shows.
        waitFor("tab " + index + " to load", () -> {
            Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tag);
            return tab != null && tab.getView() != null
                    && (((ViewGroup) tab.getView().findViewById(R.id.swipe_target)).getChildCount() > 0
                    || tab.getView().findViewById(R.id.no_data_layout).isShown());
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Counts the adapter's items, including rows not laid out on screen.
     */
    protected static int rows(View page) {
        return ((RecyclerView) page.findViewById(R.id.swipe_target)).getAdapter().getItemCount();
    }

    /** The titles of the rows the page shows. */
    protected static List<String> titles(View page) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = page.findViewById(R.id.swipe_target);
        // Returns no titles while the list is hidden. Only rows laid out as children are read.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.article_title_tv)).getText().toString());
        }
        return titles;
    }

    /** The row of the page that shows the title. */
    protected static View row(View page, String title) {
        ViewGroup list = page.findViewById(R.id.swipe_target);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.article_title_tv)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The error names the titles that were found, to show what the page held instead.
        throw new AssertionError("no row " + title + " in " + titles(page));
    }

    /** Drags a finger over the view by dy (down > 0). */
    protected static void pull(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Positions: the start, 30 px toward dy, then the end. With a height of 800 and a dy of
        // 300, the events run DOWN at 400, MOVE at 430, MOVE at 700 and UP at 700.
        float[] at = {y, y + Math.signum(dy) * 30, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // min(i, 2) makes the UP reuse the end position. Events are spaced 50 ms apart from
            // the same down time.
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], x, at[Math.min(i, 2)], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(100);
    }

    /**
     * Searches depth-first with the view itself checked before its children, and returns the first
     * match or null.
     */
    protected static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The family adds the doctor, who accepts: the family then follows the doctor's articles. */
    protected static void follow(Store.User family, Store.User doctor) {
        // The doctor (the seed doctor has a password nobody knows) logs in with an SMS code.
        String key = post(null, "/verify/image/get", Map.of()).get("imageKey").getAsString();
        post(null, "/verify/code/send/register", Map.of("imageKey", key, "imageValue", server().store.captcha(key),
                "phone", doctor.phone, "countryCode", "86"));
        post(doctor, "/login/verifyCode", Map.of("phone", doctor.phone, "countryCode", "86",
                "verifyCode", server().store.smsCode("86", doctor.phone)));
        // The true argument is passed as it stands to link, after the doctor has logged in.
        link(family, doctor, true);
    }

    /** The doctor publishes an article of the type; answers its id. */
    protected static int publish(Store.User doctor, int type, String title, String... imageKeys) {
        // Every image goes in with id 0 and its storage key as the URL.
        List<Map<String, Object>> images = new ArrayList<>();
        for (String key : imageKeys) {
            images.add(Map.of("id", 0, "imgUrl", key));
        }
        post(doctor, "/health/science/article/publisher", Map.of("id", 0, "healthScienceType", type,
                "title", title, "content", title + "的正文。", "imgList", images));
        // Answers the id of the first row on the doctor's first page, which is the new article
        // only if that listing puts it first.
        return post(doctor, "/health/science/article/listMySelf", Map.of("pageNum", 1))
                .getAsJsonArray("dataList").get(0).getAsJsonObject().get("id").getAsInt();
    }

    /** A JPEG photo of the given size and colour. */
    protected static byte[] photo(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 JPEG, returned as bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Puts a gallery of photos (300x200) on the phone, taps the view that opens PictureSelector,
     * ticks the first count photos there, taps "done" and hands the result back.
     */
    protected static void pickPhotos(Activity from, View opener, int gallery, int count) throws IOException {
        File dcim = new File(app().getCacheDir(), "DCIM");
        dcim.mkdirs();
        for (int i = 0; i < gallery; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dcim, "IMG_" + i + ".jpg"))) {
                // Each photo is a solid grey that gets 0x14 lighter per index. For i = 0, (0x20) *
                // 0x010101 = 0x202020, and with alpha the colour is 0xFF202020.
                out.write(photo(300, 200, 0xFF000000 | (0x20 + 0x14 * i) * 0x010101));
            }
        }
        // Registering under the authority "media" makes the picker's MediaStore queries reach
        // GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(opener);
        // The opener starts PictureSelector for a result. Its intent is taken so the picker can be
        // built with the same extras.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        ActivityController<PictureSelectorSupporterActivity> controller =
                Robolectric.buildActivity(PictureSelectorSupporterActivity.class, request.intent).setup();
        Activity picker = controller.get();
        RecyclerView grid = picker.findViewById(com.luck.picture.lib.R.id.recycler);
        // The grid shows one more cell than there are photos. The photos start at index 1, so
        // ticking runs from 1 to count.
        waitFor("the gallery", () -> grid.getChildCount() > gallery);
        for (int i = 1; i <= count; i++) {
            click(grid.getChildAt(i).findViewById(com.luck.picture.lib.R.id.btnCheck));
        }
        screenshot(picker, "science-picker.png");
        click(picker.findViewById(com.luck.picture.lib.R.id.ps_complete_select));
        waitFor("the picker to return", picker::isFinishing);
        // The result is handed back by hand, since Robolectric does not return it from a
        // separately built activity.
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The system destroys a finished activity.
        controller.pause().stop().destroy();
        idle(100);
    }
}

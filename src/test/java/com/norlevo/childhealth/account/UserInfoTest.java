/*
 * Opens the profile screen from the Me tab and edits it through the app's input popup and area
 * picker. Each time it waits for the server's user to change and for the row to show the new
 * value. The family case edits nickname, area and address and checks the Me header afterwards. The
 * doctor case edits hospital and title and checks that the address row is hidden. Both check that
 * the JSON bean saved in userInfo holds the change, so a reopened picker or popup starts from it.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.server.Store;

/** Job 8: viewing and editing the profile. */
public class UserInfoTest extends AccountTestBase {

    @Test
    public void familyEditsNicknameAreaAndAddress() throws Exception {
        Store.User user = account(Store.FAMILY, "13500000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        tapItem(main, "个人信息");
        UserInfoActivity info = next(main, UserInfoActivity.class);
        // The phone row is filled only after the profile request answers, in the form (+86)
        // followed by the number.
        waitFor("the profile", () -> row(info, R.id.user_phone_layout).equals("(+86) " + user.phone));
        assertEquals(String.valueOf(user.userId), row(info, R.id.user_id_layout));
        assertEquals("用户0001", row(info, R.id.user_name_layout));

        click(info, R.id.user_name_layout);
        answerInputPopup("小明妈妈");
        waitFor("the nickname", () -> "小明妈妈".equals(user.nickname));
        assertEquals("修改成功", latestToast());
        assertEquals("小明妈妈", row(info, R.id.user_name_layout));

        // 广东省 - 深圳市 - 南山区 from the server's area list
        click(info, R.id.user_area_layout);
        // The picker appears after its area list loads, so the test waits until three wheels are
        // found in the window.
        waitFor("the area picker", () -> wheels(info.getWindow().getDecorView()).size() == 3);
        List<NumberPicker> wheels = wheels(info.getWindow().getDecorView());
        // Each wheel goes to index 1 with its listener told, in tree order, so the wheel at
        // position 1 must show 深圳市 as asserted next.
        for (NumberPicker wheel : wheels) {
            turn(wheel, 1);
        }
        assertEquals("深圳市", wheels.get(1).getDisplayedValues()[1]);
        screenshot(info, "area-picker.png");
        clickText(info, "确定");
        waitFor("the area", () -> Integer.valueOf(440305).equals(user.districtId));
        assertEquals("广东省-深圳市-南山区", row(info, R.id.user_area_layout));
        assertEquals(Integer.valueOf(440000), user.provinceId);
        assertEquals("深圳市", user.cityText);
        // Saved with the profile, and the picker opened again starts on it.
        waitFor("the saved area", () -> userInfo().getString("bean", "").contains("\"districtId\":440305"));
        click(info, R.id.user_area_layout);
        waitFor("the area picker", () -> wheels(info.getWindow().getDecorView()).size() == 3);
        for (NumberPicker wheel : wheels(info.getWindow().getDecorView())) {
            // Every wheel reopening at index 1 shows the picker starts from the saved area rather
            // than the first entry.
            assertEquals(1, wheel.getValue());
        }
        clickText(info, "取消");

        click(info, R.id.user_address_layout);
        answerInputPopup("科技园南路8号");
        waitFor("the address", () -> "科技园南路8号".equals(user.address));
        assertEquals("科技园南路8号", row(info, R.id.user_address_layout));
        screenshot(info, "user-info.png");

        click(info, R.id.navigation_back_im);
        returnResult(main, info);
        // The Me header shows the nickname, a colon and the userId, so it must carry the new
        // nickname after returning.
        assertEquals("小明妈妈:" + user.userId, ((TextView) main.findViewById(R.id.user_info_textview)).getText().toString());
    }

    @Test
    public void doctorEditsHospitalAndTitle() throws Exception {
        Store.User user = account(Store.DOCTOR, "13500000002");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        tapItem(main, "个人信息");
        UserInfoActivity info = next(main, UserInfoActivity.class);
        waitFor("the profile", () -> row(info, R.id.user_phone_layout).contains(user.phone));

        click(info, R.id.user_hospital_layout);
        answerInputPopup("市儿童医院");
        waitFor("the hospital", () -> "市儿童医院".equals(user.hospitalName));
        // The title is entered through the user_standby_phone_layout row.
        click(info, R.id.user_standby_phone_layout);
        answerInputPopup("主治医师");
        waitFor("the title", () -> "主治医师".equals(user.title));
        // Saved with the profile, and the title's popup opened again starts from it.
        waitFor("the saved title", () -> userInfo().getString("bean", "").contains("\"title\":\"主治医师\""));
        click(info, R.id.user_standby_phone_layout);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals("主治医师", ((TextView) popup.findViewById(R.id.content_et)).getText().toString());
        // Cancelling leaves the values unchanged, which the row checks below confirm.
        click(popup.findViewById(R.id.cancel_btn));
        assertEquals("市儿童医院", row(info, R.id.user_hospital_layout));
        assertEquals("主治医师", row(info, R.id.user_standby_phone_layout));
        assertEquals(View.GONE, info.findViewById(R.id.user_address_layout).getVisibility());
        screenshot(info, "user-info-doctor.png");
    }

    /**
     * Each profile row keeps its value in an info_et child, so a row is read by its id and then
     * that child.
     */
    private static String row(UserInfoActivity info, int rowId) {
        return ((TextView) info.findViewById(rowId).findViewById(R.id.info_et)).getText().toString();
    }

    /**
     * Collects every NumberPicker in the tree depth first in child order, without looking inside a
     * picker's own children.
     */
    private static List<NumberPicker> wheels(View view) {
        List<NumberPicker> found = new ArrayList<>();
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(wheels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Turns the wheel to the value as a fling would end, telling its listener. */
    private static void turn(NumberPicker wheel, int value) throws Exception {
        // setValueInternal is private, so reflection reaches it; passing true makes the picker
        // notify its value-change listener, which setValue does not.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(wheel, value, true);
    }
}

/*
 * Connects a stethoscope that reports a serial number and a production date 400 days back, then
 * opens the device manager and checks the information rows it shows. The same test then uses the
 * after-sales rows: one dials the service phone, and two open web pages with a title and a URL.
 * The connect guide opens last. Each row is reached through the info helper, and each started page
 * through assertPage, which reads the next intent the manager started.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.ConnectGuideActivity;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.WebViewActivity;
import com.norlevo.childhealth.core.Constant;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import standin.device.StandInStethoscope;
import standin.server.Store;

public class DeviceInfoTest extends DeviceTestBase {

    @Test
    public void theConnectedStethoscopeShowsItsInformationAndAfterSalesService() throws Exception {
        LocalDate made = LocalDate.now().minusDays(400);
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        stethoscope.serialNumber = "XFA2301000123";
        // BASIC_ISO_DATE gives the form yyyyMMdd, which is the form the device reports its
        // production date in.
        stethoscope.productionDate = made.format(DateTimeFormatter.BASIC_ISO_DATE);
        pairedBefore(MAC);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000304");
        waitFor("the reconnection", stethoscope::connected);
        DeviceManagerActivity manager = openDeviceManager(main);
        // The information block is only shown once the reconnected device has reported its
        // details, so the rows are read only after it appears.
        waitFor("the device information", () -> manager.findViewById(R.id.device_message).isShown());

        // The validity period is three years from production, e.g. made 400 days ago, so roughly
        // 1095 - 400 ≈ 695 days remain (one day more if a leap day falls in the span).
        LocalDate expiry = made.plusYears(3);
        assertEquals("Xinfeian", info(manager, R.id.device_name).getText().toString());
        assertEquals("XFA2301000123", info(manager, R.id.device_number).getText().toString());
        assertEquals("粤械注准20232070254", info(manager, R.id.device_registration_number).getText().toString());
        assertEquals("息飞安医疗科技有限公司", info(manager, R.id.device_manufacturer).getText().toString());
        assertEquals(expiry + "（剩余" + ChronoUnit.DAYS.between(LocalDate.now(), expiry) + "天）",
                info(manager, R.id.term_of_validity).getText().toString());
        // Pins the constant's value so that the tel: URI checked after the tap is known exactly.
        assertEquals("400-820-1234", Constant.phone);
        assertEquals(Constant.phone, info(manager, R.id.connect_phone).getText().toString());
        screenshot(manager, "device-info.png");

        click(info(manager, R.id.after_sale_service_phone));
        Intent dial = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-820-1234", dial.getDataString());
        click(info(manager, R.id.after_sale_operational_guideline));
        assertPage(manager, "售后操作指南", Constant.afterSaleOperateGuideUrl);
        click(info(manager, R.id.after_sale_service_policy));
        assertPage(manager, "售后服务政策", Constant.afterSaleServicePolicyUrl);

        click(manager, R.id.connect_guide2);
        ConnectGuideActivity guide = awaitNext(manager, ConnectGuideActivity.class);
        assertTrue(shows(guide, "蓝牙连接指南"));
        screenshot(guide, "device-connect-guide.png");
    }

    /**
     * Each row is an included layout with its own device_manager_info text, so the text is looked
     * up inside the row to pick the right one of several views sharing that id.
     */
    private static TextView info(Activity activity, int row) {
        View view = activity.findViewById(row);
        return view.findViewById(R.id.device_manager_info);
    }

    /**
     * Reads the next intent the activity started and checks it targets WebViewActivity, carrying
     * the title and URL as "title" and "url" extras. The startsWith check ties the configured URL
     * to the test server, so the page exists in the test.
     */
    private static void assertPage(Activity from, String title, String url) {
        Intent page = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(title, page.getStringExtra("title"));
        // Fails if the constant still points somewhere other than the test server.
        assertTrue(url.startsWith(server().baseUrl()));
        assertEquals(url, page.getStringExtra("url"));
    }
}

/*
 * Collects stateless static helpers; nothing is shared between calls except the compiled patterns
 * and the log tag. Version checks go through compareVersion and versionPart, and file reads go
 * through readAll. The date helpers each build their own SimpleDateFormat in Locale.ROOT, so
 * digits do not depend on the device language. Methods that open system screens or permission
 * requests only launch them, and the answers arrive later in the calling activity's callbacks.
 * Read and parse failures are logged or caught and come back as empty strings, empty arrays, 0 or
 * null rather than exceptions.
 */
package com.norlevo.childhealth.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.location.LocationManagerCompat;

import com.norlevo.childhealth.net.NetworkUtils;
import com.norlevo.childhealth.network.NetWorkState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;

/**
 * Static helpers shared by the screens: click throttling, input checks, keyboard, status bar,
 * version, time and file utilities, and the system settings the app sends the user to.
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * How long a tapped view stays disabled.
     */
    private static final long CLICK_DELAY_MILLIS = 500;

    /**
     * Mainland mobile number, 11 digits starting with 13-19.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Hong Kong number, 8 digits starting with 4-9.
     */
    private static final Pattern HK_PHONE = Pattern.compile("^[4-9]\\d{7}$");
    /**
     * Password: 6 to 20 letters and digits, with at least one of each.
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,20}$");

    /**
     * Disables the view for a short time so a double tap does not run the action twice.
     */
    public static void delayEnabled(Context context, View view) {
        // Disabling first means a second tap within the delay finds the view inactive. The
        // re-enable is posted to the main looper, so it runs on the UI thread, and it keeps a
        // reference to the view until the 500 ms pass.
        view.setEnabled(false);
        new Handler(context.getMainLooper()).postDelayed(() -> view.setEnabled(true), CLICK_DELAY_MILLIS);
    }

    public static boolean isStringEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Colors the status bar; on a light color the icons turn dark so they stay readable.
     */
    public static void setStutusBarColor(Window window, int color) {
        // setStatusBarColor only shows when the window draws its own system bar backgrounds and
        // the status bar is not translucent, so both flags are set before the color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Luminance runs from 0 for black to 1 for white. White gives 1.0 and sets the
        // light-status-bar flag, which turns the icons dark; a dark color stays at or below 0.5,
        // and clearing the flag brings back light icons. All other bits read from the decor view
        // are kept.
        if (ColorUtils.calculateLuminance(color) > 0.5) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public static void actionHiddenKeyboard(View view, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInputFromWindow(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view still carries the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isPhone(String phone) {
        // matches() must cover the whole string: a 1, then a digit from 3 to 9, then nine more
        // digits. A number whose second digit is 2, a 12-digit number, or one with spaces fails,
        // and null gives false.
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isHKPhone(String phone) {
        return phone != null && HK_PHONE.matcher(phone).matches();
    }

    public static boolean isPassowrd(String password) {
        // The two lookaheads demand a letter and a digit, so abcdef and 123456 fail while abc123
        // passes. Any other character, such as a space or a symbol, fails the whole match.
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long getVerCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // PackageInfoCompat reads the long version code on newer platforms and the int versionCode
        // on older ones; missing package info gives 0.
        return info == null ? 0 : PackageInfoCompat.getLongVersionCode(info);
    }

    /**
     * Looks up this app's own package with flags 0, which asks for no extra data. Callers treat
     * null as an unknown version.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info", e);
            return null;
        }
    }

    /**
     * Compact time down to the millisecond, e.g. 20240501123045123, for file names and object
     * keys.
     */
    public static String getTimeStr_wavName() {
        return getCurrentTime("yyyyMMddHHmmssSSS");
    }

    /**
     * Current time to the second, e.g. 20240501123045; it contains no characters a URL would need
     * to escape.
     */
    public static String getTimeStr() {
        return getCurrentTime("yyyyMMddHHmmss");
    }

    /**
     * Closes the loading popup; safe from any thread and with a null activity.
     */
    public static void actionCloseLoad(Activity activity) {
        if (activity != null) {
            // runOnUiThread runs closeLoad at once when it is already on the UI thread and posts
            // it otherwise.
            activity.runOnUiThread(UiUtil::closeLoad);
        }
    }

    /**
     * True when location services are on (GPS or network provider).
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManagerCompat uses the platform's single location switch where there is one, and
        // otherwise checks the GPS and network providers. A missing service counts as off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on a device without Bluetooth, which counts as off here.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes to onActivityResult with requestCode.
     */
    public static void requestBluetoothSetting(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    /**
     * Opens the location settings; the return comes to onActivityResult with requestCode.
     */
    public static void requestLocationSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The whole file content; empty when the file cannot be read.
     */
    public static byte[] convertToBinary(File file) {
        // try-with-resources closes the stream on every path. A missing or unreadable file gives
        // an empty array, so callers cannot tell it apart from an empty file.
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            Log.e(TAG, "read " + file, e);
            return new byte[0];
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 only at the end of the stream. Each pass copies just the len bytes read,
        // because a chunk can be shorter than the 8192-byte buffer.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * True when the server app version is newer than the local one ("V1.1.0" style).
     */
    public static boolean checkUpdateSoft(String localVersion, String serverVersion) {
        // The server version is passed first. For example, V1.2.0 against a local V1.1.9 compares
        // 2 with 1 at the second part and gives true; equal versions give false.
        return compareVersion(serverVersion, localVersion) > 0;
    }

    /**
     * True when the server firmware ("V10012.x.y" style) is newer than the device's.
     */
    public static boolean checkDeviceIsUpdate(String currentVersion, String serverVersion) {
        // Same rule as checkUpdateSoft. An empty device version with a server version present
        // compares as 1, so it counts as out of date.
        return compareVersion(serverVersion, currentVersion) > 0;
    }

    /**
     * Compares dotted versions part by part as numbers, ignoring a leading letter such as "V"; a
     * missing part counts as 0. An empty version is older than any other.
     */
    private static int compareVersion(String a, String b) {
        // Empty or null input: both empty gives 0, only a empty gives -1, and only b empty gives
        // 1.
        if (isStringEmpty(a) || isStringEmpty(b)) {
            return isStringEmpty(a) ? (isStringEmpty(b) ? 0 : -1) : 1;
        }
        // The leading non-digits are stripped, so V1.10.0 splits into 1, 10 and 0. The parts
        // compare as numbers, so 10 is newer than 9, where a text compare would say the opposite.
        String[] pa = a.replaceFirst("^[^0-9]+", "").split("\\.");
        String[] pb = b.replaceFirst("^[^0-9]+", "").split("\\.");
        // The shorter version is padded with 0. So 1.2 against 1.2.0 ends equal, while 1.2 against
        // 1.2.1 gives -1 at the third part.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? versionPart(pa[i]) : 0;
            long nb = i < pb.length ? versionPart(pb[i]) : 0;
            if (na != nb) {
                return Long.compare(na, nb);
            }
        }
        return 0;
    }

    /**
     * Leading digits of a version part, e.g. "3beta" gives 3.
     */
    private static long versionPart(String part) {
        // Keeps the run of leading digits. For rc1 that run is empty, so the part counts as 0.
        String digits = part.replaceFirst("^(\\d*).*$", "$1");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            // A run of digits too long for a long ranks as the largest possible part, so the
            // compare does not fail.
            return Long.MAX_VALUE;
        }
    }

    /**
     * File extension with its dot for a MIME type, e.g. image/png gives ".png", video/mp4 ".mp4";
     * ".jpg" when the type is unknown.
     */
    public static String getImageType(String mimeType) {
        if (mimeType == null) {
            return ".jpg";
        }
        int slash = mimeType.indexOf('/');
        // Takes the subtype after the slash, in lower case, and drops a suffix after a plus:
        // image/svg+xml gives svg.
        String subtype = slash < 0 ? "" : mimeType.substring(slash + 1).toLowerCase(Locale.ROOT);
        int plus = subtype.indexOf('+');
        if (plus >= 0) {
            subtype = subtype.substring(0, plus);
        }
        // jpeg maps to the shorter .jpg. A subtype with any other character, such as x-ms-bmp, or
        // a type with no slash also falls back to .jpg.
        if (subtype.equals("jpeg") || !subtype.matches("[a-z0-9]+")) {
            return ".jpg";
        }
        return "." + subtype;
    }

    /**
     * MD5 of the file as 32 lowercase hex digits; "" when the file cannot be read.
     */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The file goes into the digest in 8192-byte chunks, so a large file is never held in
            // memory whole.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Formatter prints a negative byte as its unsigned value, so each byte gives
                // exactly two digits: -1 gives ff and 10 gives 0a. The 16 bytes of the digest make
                // 32 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "md5 " + path, e);
            return "";
        }
    }

    /**
     * Today as yyyy-MM-dd, the pattern of R.string.format_ymd.
     */
    public static String getTimeYMD() {
        return getCurrentTime("yyyy-MM-dd");
    }

    /**
     * Date part (yyyy-MM-dd) of a server date-time; text that is no date is returned as it is.
     */
    public static String getYMDTime(String dateTime) {
        if (isStringEmpty(dateTime)) {
            return "";
        }
        try {
            // hutool's DateUtil.parse accepts several common date and date-time layouts and throws
            // DateException for anything else, which then comes back unchanged.
            return DateUtil.format(DateUtil.parse(dateTime), "yyyy-MM-dd");
        } catch (DateException e) {
            return dateTime;
        }
    }

    /**
     * A yyyyMMdd date as yyyy-MM-dd, e.g. 20260615 gives 2026-06-15; anything else is returned as
     * it is.
     */
    public static String getYMDTime2(String yyyyMMdd) {
        if (isStringEmpty(yyyyMMdd)) {
            return "";
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        // Strict parsing rejects a month 13 or a day 32 instead of rolling it into the next year
        // or month.
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(in.parse(yyyyMMdd));
        } catch (ParseException e) {
            return yyyyMMdd;
        }
    }

    /**
     * Whole days from one date to the other (negative when the second is earlier), both in the
     * given pattern; "0" when either date cannot be read.
     */
    public static String CalcDiffDays(String pattern, String fromDate, String toDate) {
        // Each call makes its own SimpleDateFormat, because one instance must not be shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        try {
            Date from = format.parse(fromDate);
            Date to = format.parse(toDate);
            // Rounds rather than truncates. A span that crosses a daylight-saving change can be an
            // hour short: 71 hours divided by 24 is 2.96, which rounds to 3 days.
            long days = Math.round((to.getTime() - from.getTime()) / (24 * 3600 * 1000.0));
            return String.valueOf(days);
        } catch (ParseException e) {
            return "0";
        }
    }

    public static String getCurrentTime(String pattern) {
        // Uses the device time zone; the pattern letters follow SimpleDateFormat.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    /**
     * Opens the system page of this app, where the user can grant denied permissions.
     */
    public static void OpenApplicationInfo(Activity activity) {
        // The package URI picks this app's page out of all installed apps.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static boolean isHttp(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Duration label, mm:ss, or h:mm:ss from one hour on.
     */
    public static String formatDurationTime(long millis) {
        // Negative input clamps to 0 and leftover milliseconds are dropped: 65000 gives 01:05,
        // 3725000 gives 1:02:05, and -5 gives 00:00.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, rest);
    }

    /**
     * Decodes a Base64 image, with or without a "data:image/...;base64," prefix; null when it is
     * no image.
     */
    public static Bitmap getBase64ToBitmap(String base64) {
        if (isStringEmpty(base64)) {
            return null;
        }
        String data = base64;
        // Only a string that starts with data: loses everything up to its first comma; a plain
        // Base64 string is decoded in full.
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma >= 0) {
            data = data.substring(comma + 1);
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray
            // returns null for bytes in no image format it knows, so both failures give null.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "base64 image", e);
            return null;
        }
    }

    /**
     * The file as UTF-8 text; "" when it cannot be read.
     */
    public static String getJsonFileData(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The bytes are read whole and then decoded, so a multi-byte UTF-8 character is never
            // split between buffers.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read " + file, e);
            return "";
        }
    }

    public static void writeJsonToFile(String json, String path) {
        // Creates the file at path or overwrites it. A write failure is only logged, so the caller
        // gets no sign of it.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "write " + path, e);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // Any state other than NONE counts as connected, whatever the transport.
        return NetworkUtils.getNetWorkState(context) != NetWorkState.NONE;
    }

    /**
     * Checks the Bluetooth search permissions and asks for them when missing; true when already
     * granted.
     */
    public static boolean isBtScan(Activity activity) {
        // When permissions are missing, the request is started and false comes back at once. The
        // answer arrives later, so the caller has to check again after the user responds.
        if (PermissionUtil.hasBluetoothSearchPermission(activity)) {
            return true;
        }
        PermissionUtil.requestBluetoothSearchPermission(activity);
        return false;
    }

    /**
     * Age from a yyyy-MM-dd birthday, e.g. "3岁2个月", or "5个月" under one year; "" when the date
     * cannot be read.
     */
    public static String showAgeMonth(String birthday) {
        if (isStringEmpty(birthday)) {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        try {
            birth.setTime(format.parse(birthday));
        } catch (ParseException e) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        // Counts calendar months, then takes one off when today's day of the month is before the
        // birth day. For example, born on the 20th, five calendar months later, with today the
        // 10th, gives 4.
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        // A birthday in the future gives 0 months rather than a negative age.
        months = Math.max(0, months);
        int years = months / 12;
        if (years == 0) {
            // Here months % 12 equals months, because years is 0.
            return (months % 12) + "个月";
        }
        return years + "岁" + (months % 12) + "个月";
    }
}

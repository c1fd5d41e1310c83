/*
 * Adds and removes a tagged TextView on the PictureSelector fragment's root view.
 * onPermissionDescription replaces any existing banner with text chosen from the requested
 * permissions, and onDismiss removes it. Both find the banner only through its tag. Both do
 * nothing when the root view is missing or is not a ViewGroup.
 */
package com.norlevo.childhealth.pictureselector;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener;
import com.norlevo.childhealth.R;

/**
 * While PictureSelector asks for a permission, a banner at the top of its page says what the
 * permission is used for; it is removed when the request ends.
 */
public class MeOnPermissionDescriptionListener implements OnPermissionDescriptionListener {

    /**
     * The banner is found again by this tag, both to replace it and to remove it in onDismiss.
     */
    private static final String TAG_EXPLAIN_VIEW = "TAG_EXPLAIN_VIEW";

    @Override
    public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
        View rootView = fragment.getView();
        // With no view yet, or a root that is not a ViewGroup, no banner is shown.
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) rootView;
        // One banner at a time.
        View oldView = viewGroup.findViewWithTag(TAG_EXPLAIN_VIEW);
        if (oldView != null) {
            viewGroup.removeView(oldView);
        }
        Context context = fragment.requireContext();
        // 10 dp in pixels, used for both padding and margins. On a 2.75 density screen that is
        // 27.5, truncated to 27.
        int padding = dp2px(context, 10);
        TextView textView = new TextView(context);
        textView.setTag(TAG_EXPLAIN_VIEW);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundResource(R.drawable.ps_demo_permission_desc_bg);
        textView.setText(getDescription(permissionArray));
        // The banner is full width and as tall as its text.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        // Added as the last child, so it draws over earlier children. Where it sits depends on the
        // root's layout type.
        viewGroup.addView(textView, layoutParams);
    }

    @Override
    public void onDismiss(Fragment fragment) {
        View rootView = fragment.getView();
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) rootView;
        View view = viewGroup.findViewWithTag(TAG_EXPLAIN_VIEW);
        if (view != null) {
            viewGroup.removeView(view);
        }
    }

    /**
     * The camera has its own text; any other request here is for reading pictures.
     */
    private static String getDescription(String[] permissionArray) {
        // A null array, or one without CAMERA, gives the storage text. A request for both camera
        // and storage shows only the camera text.
        if (permissionArray != null) {
            for (String permission : permissionArray) {
                if (Manifest.permission.CAMERA.equals(permission)) {
                    return "相机权限使用说明：用于拍摄照片，设置头像或上传图片";
                }
            }
        }
        return "存储权限使用说明：用于读取相册中的图片，设置头像或上传图片";
    }

    private static int dp2px(Context context, float dp) {
        // applyDimension returns a float, and the cast drops the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

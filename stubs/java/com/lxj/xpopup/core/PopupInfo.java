// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: the options a Builder gives a popup.
package com.lxj.xpopup.core;

import android.view.View;

public class PopupInfo {
    /** Anchor of attach popups. */
    public View atView;
    public int offsetX;
    public int offsetY;
    public boolean hasShadowBg = true;
    public boolean hasBlurBg = false;
    public boolean isTouchThrough = false;
    public boolean isDestroyOnDismiss = false;
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public boolean isCenterHorizontal = false;
}

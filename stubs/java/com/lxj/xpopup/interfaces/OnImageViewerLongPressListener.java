// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: a long press on an image of the viewer.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public interface OnImageViewerLongPressListener {
    void onLongPressed(BasePopupView popupView, int position);
}

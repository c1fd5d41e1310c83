// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: the confirm button's listener.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}

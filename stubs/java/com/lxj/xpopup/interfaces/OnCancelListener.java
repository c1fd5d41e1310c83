// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: the cancel button's listener.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}

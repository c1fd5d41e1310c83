// Stand-in for NiceSpinner (org.angmarch.views), which the registry does not serve: told which row the user picked.
package org.angmarch.views;

import android.view.View;

public interface OnSpinnerItemSelectedListener {
    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}

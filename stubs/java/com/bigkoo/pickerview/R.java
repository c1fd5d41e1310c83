// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve: the library resource the app names (its dialog theme custom_dialog2), mapped to AppCompat's alert dialog theme since stand-ins have no resources of their own.
package com.bigkoo.pickerview;

public final class R {
    private R() {
    }

    public static final class style {
        /** Theme of the app's AlertDialogs that show their own view. */
        public static final int custom_dialog2 = androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;

        private style() {
        }
    }
}

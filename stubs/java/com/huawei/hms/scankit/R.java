// Stand-in for HMS Scan Kit (com.huawei.hms.scankit), which the registry does not serve: the library resource the app names (the colour transparent), mapped to the platform's transparent colour since stand-ins have no resources of their own.
package com.huawei.hms.scankit;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int transparent = android.R.color.transparent;

        private color() {
        }
    }
}

// Stand-in for HMS Scan Kit (com.huawei.hms.ml.scan), which the registry does not serve: the scan-type constant the app passes to its scanner.
package com.huawei.hms.ml.scan;

public class HmsScan {
    /** QR codes only: the first of the format bits that the app's "all formats" value 8191 (0x1FFF) sets together. */
    public static final int QRCODE_SCAN_TYPE = 1;

    private HmsScan() {
    }
}

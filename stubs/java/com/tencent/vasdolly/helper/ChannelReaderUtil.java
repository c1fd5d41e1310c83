// Stand-in for the VasDolly helper (com.tencent.vasdolly.helper), which the registry does not serve: reads the installed APK's channel name.
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * The stand-in reads the channel from the comment of the installed APK's ZIP archive (the file
 * ApplicationInfo.sourceDir names), where the packer writes the channel name as text, e.g.
 * "huawei". An APK without a comment, or one that cannot be read, has no channel: "".
 */
public final class ChannelReaderUtil {
    private ChannelReaderUtil() {
    }

    /**
     * VasDolly also reads the APK signing block, and returns null rather than "" when no channel
     * is found.
     */
    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return "";
        }
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            return comment == null ? "" : comment.trim();
        } catch (IOException e) {
            return "";
        }
    }
}

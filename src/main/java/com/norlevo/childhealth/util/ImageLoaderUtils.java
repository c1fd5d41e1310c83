/*
 * Tells whether a request may still use a context, returning false only when the Activity behind
 * it is finishing or destroyed. A ContextWrapper is unwrapped one level through getBaseContext.
 * Any other context, such as the application context, is accepted.
 */
package com.norlevo.childhealth.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ImageLoaderUtils {

    public static boolean assertValidRequest(Context context) {
        if (context instanceof Activity) {
            return !isDestroy((Activity) context);
        } else if (context instanceof ContextWrapper) {
            if (((ContextWrapper) context).getBaseContext() instanceof Activity) {
                Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
                return !isDestroy(activity);
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private static boolean isDestroy(Activity activity) {
        if (activity == null) {
            return true;
        }
        return activity.isFinishing() || activity.isDestroyed();
    }
}

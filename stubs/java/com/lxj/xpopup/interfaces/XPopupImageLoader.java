// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: loads the images of the image viewer.
package com.lxj.xpopup.interfaces;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

public interface XPopupImageLoader {
    /** Shows the image uri (URL, path, resource id...) of page position in imageView. */
    void loadImage(int position, Object uri, ImageView imageView);

    /** The image as a local file (for saving); blocks, so it is called off the main thread. Null on failure. */
    File getImageFile(Context context, Object uri);
}

/*
 * Adds a check-click event to the view-holder click callback, so a gallery item can report two
 * separate taps.
 */
package com.norlevo.childhealth.imaging.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface IMGGalleryHolderCallback extends IMGViewHolderCallback {

    void onCheckClick(RecyclerView.ViewHolder viewHolder);
}

/*
 * Callback through which a list item reports that its view holder was clicked.
 */
package com.norlevo.childhealth.imaging.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface IMGViewHolderCallback {

    void onViewHolderClick(RecyclerView.ViewHolder viewHolder);
}

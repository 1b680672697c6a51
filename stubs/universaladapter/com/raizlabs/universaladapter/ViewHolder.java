/*
 * Stand-in for com.raizlabs.universaladapter.ViewHolder (Raizlabs UniversalAdapter), which no
 * registry serves. Written from the project's callers: a RecyclerView holder of one row's views, so
 * the same holder serves lists, recyclers, pagers and plain layouts.
 */
package com.raizlabs.universaladapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return itemView.getContext();
    }
}

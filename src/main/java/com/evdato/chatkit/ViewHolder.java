/*
 * Generic base for RecyclerView item holders; subclasses bind one DATA item together with click,
 * long-click and secondary click listeners.
 */
package com.evdato.chatkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(final View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data, View.OnClickListener itemClick, View.OnLongClickListener itemLongClick, View.OnClickListener secondaryClickListener);
}

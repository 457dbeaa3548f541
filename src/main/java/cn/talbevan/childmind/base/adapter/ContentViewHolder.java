/*
 * Base holder for RecyclerView rows: the constructor binds the subclass's annotated views on the
 * row through ButterKnife, so they are ready as soon as super returns.
 */
package cn.talbevan.childmind.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

/**
 * Holder of a content row of a section: binds the subclass's views (its _ViewBinding) on the row.
 */
public class ContentViewHolder extends RecyclerView.ViewHolder {
    public ContentViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}

/*
 * Wires the two views of an album item holder to its fields and later clears them. The constructor
 * looks up each view by id in the item's root view and stores it on the holder. unbind nulls both
 * fields and the stored holder, so a second call throws.
 */
package cn.talbevan.childmind.main.controller.animationDetail.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.view.CircleTextImageView;

public class AnimationAlbumAdapter$AnimationAlbumVC_ViewBinding<T extends AnimationAlbumAdapter.AnimationAlbumVC> implements Unbinder {
    protected T target;

    @UiThread
    public AnimationAlbumAdapter$AnimationAlbumVC_ViewBinding(T target, View source) {
        this.target = target;

        target.cover = Utils.findRequiredViewAsType(source, R.id.item_album_cover, "field 'cover'", CircleTextImageView.class);
        target.desc = Utils.findRequiredViewAsType(source, R.id.item_album_title, "field 'desc'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.cover = null;
        target.desc = null;

        this.target = null;
    }
}

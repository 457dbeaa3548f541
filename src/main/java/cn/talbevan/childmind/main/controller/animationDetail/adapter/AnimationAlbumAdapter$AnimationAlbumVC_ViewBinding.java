package cn.talbevan.childmind.main.controller.animationDetail.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.view.CircleTextImageView;

/**
 * The item_animation_album layout must hold item_album_cover as a CircleTextImageView and
 * item_album_title as a TextView.
 */
public class AnimationAlbumAdapter$AnimationAlbumVC_ViewBinding<T extends AnimationAlbumAdapter.AnimationAlbumVC> implements Unbinder {
    protected T target;

    @UiThread
    public AnimationAlbumAdapter$AnimationAlbumVC_ViewBinding(T target, View source) {
        this.target = target;

        target.cover = b_2.b(source, R.id.item_album_cover, "field 'cover'", CircleTextImageView.class);
        target.desc = b_2.b(source, R.id.item_album_title, "field 'desc'", TextView.class);
    }
}

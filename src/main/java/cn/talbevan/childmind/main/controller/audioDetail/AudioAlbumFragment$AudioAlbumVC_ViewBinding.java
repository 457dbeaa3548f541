/*
 * Binds an album row holder's cover image and title text from its item view and clears both on
 * unbind. The target is nulled at the end, so a second unbind throws.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.view.CircleTextImageView;

public class AudioAlbumFragment$AudioAlbumVC_ViewBinding<T extends AudioAlbumFragment.AudioAlbumVC> implements Unbinder {
  protected T target;

  @UiThread
  public AudioAlbumFragment$AudioAlbumVC_ViewBinding(T target, View source) {
    this.target = target;

    target.cover = Utils.findRequiredViewAsType(source, R.id.item_album_cover, "field 'cover'", CircleTextImageView.class);
    // The view with id item_album_title fills the field desc, so the row's title text lives in
    // desc.
    target.desc = Utils.findRequiredViewAsType(source, R.id.item_album_title, "field 'desc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cover = null;
    target.desc = null;

    this.target = null;
  }
}

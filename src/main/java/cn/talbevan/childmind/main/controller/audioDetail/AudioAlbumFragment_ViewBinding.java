/*
 * Binds the album list view for its fragment. The constructor lets the base binding work first,
 * then looks up the required PtrRecyclerView by id and stores it in the fragment's field; unbind()
 * clears that field after the base unbinding.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment_ViewBinding;
import cn.talbevan.utils.view.ptr.PtrRecyclerView;

/**
 * Binds the album list of activity_audio_list_select onto the fragment and nulls it again in
 * unbind().
 */
public class AudioAlbumFragment_ViewBinding<T extends AudioAlbumFragment> extends BaseFragment_ViewBinding<T> {
  @UiThread
  public AudioAlbumFragment_ViewBinding(T target, View source) {
    super(target, source);

    // findRequiredViewAsType throws, naming the field in its message, when the layout lacks this
    // id or the view has another type, so the layout must keep R.id.ptrRecyclerView as a
    // PtrRecyclerView.
    target.ptrRecyclerView = Utils.findRequiredViewAsType(source, R.id.ptrRecyclerView, "field 'ptrRecyclerView'", PtrRecyclerView.class);
  }

  @Override public void unbind() {
    // Keep this.target in a local first, so the field can still be cleared after super.unbind().
    T target = this.target;
    super.unbind();

    target.ptrRecyclerView = null;
  }
}

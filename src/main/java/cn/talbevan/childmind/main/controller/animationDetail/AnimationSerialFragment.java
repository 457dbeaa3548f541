/*
 * Shows the chapters of the serial held by the host AnimationActivity (its serialDetail and
 * chapterList) in a two-column grid. onCreateView builds the grid and the back button and then
 * calls refreshList. The activity can call refreshList again whenever chapter data or chapter
 * states change. Because the view is cast to AnimationActivity, the fragment works only inside
 * that activity. refreshList does nothing before onCreateView has run and after onDestroyView has
 * cleared recyclerView.
 */
package cn.talbevan.childmind.main.controller.animationDetail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.main.controller.animationDetail.adapter.AnimationAlbumAdapter;

/**
 * All chapters of the serial: AnimationAlbumAdapter's grid under the serial's title with its
 * favourite link; a chapter plays when tapped; "返回" goes back to the main page.
 */
public class AnimationSerialFragment extends Fragment {

    /**
     * The host activity is both the data source read by refreshList and the target of the back
     * button.
     */
    private AnimationActivity activity;
    private RecyclerView recyclerView;
    private AnimationAlbumAdapter albumAdapter;

    public AnimationSerialFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animation_serial, container, false);
        // The cast throws ClassCastException if another activity hosts this fragment.
        activity = (AnimationActivity) getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.animation_serial_list);
        // A new adapter is made for each view, but it is not attached here; refreshList attaches
        // it only once the serial's data exists.
        albumAdapter = new AnimationAlbumAdapter(activity);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        // With a span count of 2, every row type other than ROW_CONTENT returns 2. For example, a
        // header at position 0 fills its line, and chapters at positions 1 and 2 share the next
        // line.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header takes the whole line, chapters two to a line.
                return albumAdapter.getItemViewType(position) == BaseSectionRecyclerAdapter.ROW_CONTENT ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        view.findViewById(R.id.animation_serial_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showMainFragment();
            }
        });
        // The first fill happens here, so a serial loaded before the view existed shows at once.
        refreshList();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter stops the destroyed RecyclerView from keeping a reference to it.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        // With recyclerView null, later refreshList calls return early until the next
        // onCreateView.
        recyclerView = null;
    }

    /**
     * Redraws the chapters (selection, download states); shows nothing while no serial is loaded.
     */
    public void refreshList() {
        // Calls that arrive before the view exists or after it is destroyed are ignored.
        if (recyclerView == null || activity == null) {
            return;
        }
        // Until the serial, its chapter list and the list's items are all loaded, the grid is
        // emptied by detaching the adapter.
        if (activity.serialDetail == null || activity.chapterList == null || activity.chapterList.items == null) {
            recyclerView.setAdapter(null);
            return;
        }
        // The first time data is present, attaching the adapter binds every row; after that only
        // notifyDataSetChanged is needed.
        if (recyclerView.getAdapter() != albumAdapter) {
            recyclerView.setAdapter(albumAdapter);
        } else {
            albumAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Builds the rows from AudioActivity.getChapterList() when the view is made and again each time
 * the panel is shown, so a changed list appears after a hide and show. A tap goes straight to the
 * static AudioActivity.musicService by row position, so the rows must keep the same order as the
 * service's list. After each refresh the list scrolls to the service's current chapter, but only
 * when the service holds this same list object.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talbevan.childmind.R;

/**
 * The play-list panel over the player: the activity's chapter list through ChapterListAdapter.
 * A row plays its chapter; the close button and the activity's mask hide the panel.
 */
public class PlayListFragment extends Fragment {

    private AudioActivity activity;
    private ListView listView;
    private TextView countView;
    private ChapterListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_play_list, container, false);
        // The cast fails unless the host activity is an AudioActivity.
        activity = (AudioActivity) getActivity();

        countView = (TextView) root.findViewById(R.id.tvPlayListCount);
        listView = (ListView) root.findViewById(R.id.lvPlayList);
        adapter = new ChapterListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicService service = AudioActivity.musicService;
                if (service != null) {
                    // The row position is used as the chapter index. Nothing happens while no
                    // service is bound.
                    service.playChapter(position);
                }
            }
        });
        root.findViewById(R.id.ivPlayListClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hidePlayList();
            }
        });

        refreshList();
        // Runs after refreshList so that adapter.getCount() already reflects the new rows.
        scrollToCurrent();
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing keeps the view, so onCreateView does not run again; this redraws on
        // each show.
        if (!hidden) {
            refreshList();
            scrollToCurrent();
        }
    }

    /**
     * Redraws the rows for the activity's current chapter list (favourite, download and playing
     * states included).
     */
    public void refreshList() {
        if (adapter == null || activity == null) {
            return;
        }
        adapter.setChapterList(activity.getChapterList());
        // The count comes from the adapter after the new list is set. For example, 12 rows shows
        // 共12集.
        countView.setText("共" + adapter.getCount() + "集");
    }

    private void scrollToCurrent() {
        MusicService service = AudioActivity.musicService;
        // Lists are compared by reference, so a list with the same chapters in a different object
        // is not scrolled. The index check keeps setSelection inside the rows.
        if (service != null && service.getChapterList() == activity.getChapterList()
                && service.getChapterIndex() < adapter.getCount()) {
            listView.setSelection(service.getChapterIndex());
        }
    }
}

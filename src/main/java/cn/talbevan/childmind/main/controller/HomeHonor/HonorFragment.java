/*
 * Builds the honour tab as one RecyclerView whose BaseRecyclerAdapter chains two sections, the
 * header first and then the medal rows, in the order they are added. Neither section's listener
 * acts on its own. Both look up the hosting activity at click time and forward only if it
 * implements the matching interface, so a host without them leaves the buttons inert. onResume
 * reloads the medals and refreshes the whole list, keeping both the header sums and the rows in
 * step with UserMedalCenter.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseRecyclerAdapter;
import cn.talbevan.childmind.base.controller.BaseFragment;

/**
 * Home tab 2 "成就": the honour head with its game button, then one row per medal with its game
 * button. Both buttons reach the hosting activity (HomePageActivity implements
 * HeaderGameListener and MedalGameListener), which switches to the game tab.
 */
public class HonorFragment extends BaseFragment {

    public static final String TITLE = "成就";

    RecyclerView recyclerView;
    BaseRecyclerAdapter adapter;
    HomeHonorHeaderAdapter headerAdapter;
    HonorMedalAdapter medalAdapter;

    public HonorFragment() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_honor, container, false);
    }

    @Override
    protected void onCreated() {
        enableNavBar = true;
        topNavBarView.navTitleView.setText(TITLE);

        recyclerView = (RecyclerView) getView().findViewById(R.id.honor_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The combined adapter; a section added later appears below the ones added before it.
        adapter = new BaseRecyclerAdapter(recyclerView);

        headerAdapter = new HomeHonorHeaderAdapter(getContext(), new HomeHonorHeaderAdapter.HeaderGameListener() {
            @Override
            public void onGameClick() {
                // Read at click time, so a fragment no longer attached gets null here, and
                // instanceof is then false.
                Activity activity = getActivity();
                if (activity instanceof HomeHonorHeaderAdapter.HeaderGameListener) {
                    ((HomeHonorHeaderAdapter.HeaderGameListener) activity).onGameClick();
                }
            }
        });
        medalAdapter = new HonorMedalAdapter(getContext(), new HonorMedalAdapter.MedalGameListener() {
            @Override
            public void enterGame() {
                Activity activity = getActivity();
                if (activity instanceof HonorMedalAdapter.MedalGameListener) {
                    ((HonorMedalAdapter.MedalGameListener) activity).enterGame();
                }
            }
        });
        // The order matters: the header must come first to sit above the medal rows.
        adapter.addAdapter(headerAdapter);
        adapter.addAdapter(medalAdapter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Honours counted elsewhere (sign-in, games, ...) show when the tab comes back.
        if (medalAdapter != null) {
            // reload refreshes only the medal section. The outer notify also rebinds the header,
            // so its totals follow the new counts.
            medalAdapter.reload();
            adapter.notifyDataSetChanged();
        }
    }
}

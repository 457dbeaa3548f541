/*
 * GridLayoutManager that tells RecyclerView it has no predictive item animations. A layout pass
 * that throws IndexOutOfBoundsException is logged as a warning and ends there, so the exception
 * does not reach the caller.
 */
package cn.talbevan.utils.view.ptr;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * "No predictive animations" GridLayoutManager: the section lists change whole sections at once
 * (notifyDataSetChanged), which can leave predictive item animations pointing at positions that
 * no longer exist. This turns them off and survives such a layout pass.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the pre-layout pass that predictive animations
        // need, so no positions from before the change are laid out.
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is logged and not rethrown, so this pass ends early with whatever
            // children it had placed by then.
            Log.w("NpaGridLayoutManager", "inconsistent data set during layout", e);
        }
    }
}

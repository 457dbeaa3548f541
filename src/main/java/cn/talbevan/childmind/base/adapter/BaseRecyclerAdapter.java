/*
 * Joins several section adapters into one RecyclerView adapter. addAdapter() registers an observer
 * on each section so that any change in it recomputes start positions and redraws the whole list;
 * locate() maps a list position to a section and a row inside it by summing the sections' row
 * counts in order. View types pack the section id and the row kind, and onCreateViewHolder unpacks
 * them to ask the right section for a holder; binding goes through the same lookup. Binding the
 * last row posts a request to the load-more listener while it reports more.
 */
package cn.talbevan.childmind.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import cn.talbevan.utils.view.ptr.PtrRecyclerView;

/**
 * A list made of sections (BaseSectionRecyclerAdapter), one after the other. On a grid of spanCount
 * spans, a section's content rows take spanCount / columnCount spans each and its other rows the
 * whole width (getSpanSize for the layout manager's span lookup). A change in a section (its
 * notifyDataSetChanged) refreshes the whole list.
 *
 * With a load-more listener, reaching the last row asks it for more while it has more.
 */
public class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Height of the sections' divider bands, in dp (0: the sections' default). */
    public int dividerMode = 0;
    /** Spans of a grid line. */
    public int spanCount = 6;

    /**
     * Used for the context, the recycled view pool, posting load-more requests and finding the
     * PtrRecyclerView above it.
     */
    protected RecyclerView recyclerView;
    protected Context mContext;

    /**
     * The two lists run in parallel: the observer at index i belongs to the section at index i,
     * which clearAdapters() relies on.
     */
    private final List<BaseSectionRecyclerAdapter> sections = new ArrayList<BaseSectionRecyclerAdapter>();
    private final List<RecyclerView.AdapterDataObserver> sectionObservers = new ArrayList<RecyclerView.AdapterDataObserver>();

    private PtrRecyclerView.OnLoadMoreListener onLoadMoreListener;

    public BaseRecyclerAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.mContext = recyclerView.getContext();
    }

    // ------------------------------------------------------------------ sections

    public void addAdapter(BaseSectionRecyclerAdapter section) {
        // A null or already added section is ignored, so no section gets a second observer.
        if (section == null || sections.contains(section)) return;
        // Lets the section read this list's dividerMode for its footer height.
        section.parentAdapter = this;
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyContentChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyContentChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyContentChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyContentChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyContentChanged();
            }
        };
        section.registerAdapterDataObserver(observer);
        sections.add(section);
        sectionObservers.add(observer);
        // Only start positions are worked out here; the list itself is not notified by this call.
        prepareSections();
    }

    public void clearAdapters() {
        // Unregisters each observer from its own section, pairing them by index.
        for (int i = 0; i < sections.size(); i++) {
            BaseSectionRecyclerAdapter section = sections.get(i);
            section.unregisterAdapterDataObserver(sectionObservers.get(i));
            section.parentAdapter = null;
        }
        sections.clear();
        sectionObservers.clear();
        // Rows of removed sections are never reused (each section has its own view types), so the
        // pooled ones are dropped.
        recyclerView.getRecycledViewPool().clear();
    }

    /**
     * Works out where each section starts (its startPosition). Done again on every count.
     */
    public void prepareSections() {
        int position = 0;
        for (BaseSectionRecyclerAdapter section : sections) {
            // Example: a section with a top space, one header and three content rows takes rows 0
            // to 4, so its startPosition is 0 + 2 = 2; the next section starts counting at 5. A
            // section without content adds 0 rows.
            section.startPosition = position + section.getContentStartRow();
            position += section.getSectionRowCount();
        }
    }

    /**
     * The sections' content changed: positions are worked out again and the list redrawn.
     */
    public void notifyContentChanged() {
        // Start positions are set before notifying, so rows rebound by the list use the new
        // offsets.
        prepareSections();
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(PtrRecyclerView.OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    /** The content rows of all sections (without headers, gaps and footers). */
    public int getContentItemCount() {
        int count = 0;
        for (BaseSectionRecyclerAdapter section : sections) {
            count += section.getContentItemCount();
        }
        return count;
    }

    // ------------------------------------------------------------------ positions

    /** The section holding a position and the position's row within it; null past the end. */
    private Object[] locate(int position) {
        // Walks the sections in order; empty sections have 0 rows and are passed over. Example:
        // sections of 4 and 3 rows, position 5 gives the second section, row 1.
        int start = 0;
        for (BaseSectionRecyclerAdapter section : sections) {
            int rows = section.getSectionRowCount();
            if (position < start + rows) {
                return new Object[]{section, position - start};
            }
            start += rows;
        }
        return null;
    }

    public int getSpanSize(int position) {
        Object[] found = locate(position);
        // Positions past the end take the whole width.
        if (found == null) return spanCount;
        BaseSectionRecyclerAdapter section = (BaseSectionRecyclerAdapter) found[0];
        int row = (Integer) found[1];
        if (section.getRowKind(row) == BaseSectionRecyclerAdapter.ROW_CONTENT) {
            // Example with spanCount 6: columnCount 3 gives 2 spans a row, 4 gives 1 (6 / 4 rounds
            // down), 0 is taken as 1 and gives all 6, 8 gives 0 and is raised to 1.
            int columns = Math.max(1, section.columnCount);
            return Math.max(1, spanCount / columns);
        }
        return spanCount;
    }

    // ------------------------------------------------------------------ RecyclerView.Adapter

    @Override
    public int getItemCount() {
        // Start positions are recomputed on every count, since a section's content count can
        // change without its observer being told.
        prepareSections();
        int count = 0;
        for (BaseSectionRecyclerAdapter section : sections) {
            count += section.getSectionRowCount();
        }
        return count;
    }

    /**
     * A row's view type: its section's id and its kind, so holders are never shared between
     * sections.
     */
    @Override
    public int getItemViewType(int position) {
        Object[] found = locate(position);
        if (found == null) return 0;
        BaseSectionRecyclerAdapter section = (BaseSectionRecyclerAdapter) found[0];
        // Example: section id 3, a content row (kind 2), gives 32. Row kinds stay below 10, so the
        // kind is always the last digit.
        return section.sectionId * 10 + section.getRowKind((Integer) found[1]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unpacks the type: 32 gives section id 3 and kind 2.
        int sectionId = viewType / 10;
        int kind = viewType % 10;
        for (BaseSectionRecyclerAdapter section : sections) {
            if (section.sectionId == sectionId) {
                return section.createRowHolder(parent, kind);
            }
        }
        // A section removed meanwhile: an empty row.
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object[] found = locate(position);
        if (found != null) {
            BaseSectionRecyclerAdapter section = (BaseSectionRecyclerAdapter) found[0];
            // A holder is bound only when its type still matches the row's current type; a holder
            // of another kind is left as it is.
            if (holder.getItemViewType() == section.sectionId * 10 + section.getRowKind((Integer) found[1])) {
                section.bindRowHolder(holder, (Integer) found[1]);
            }
        }
        // getItemCount() recomputes the start positions again while checking for the last row.
        if (position == getItemCount() - 1) {
            askForMore();
        }
    }

    /**
     * The last row is shown: the listener loads more, after this layout pass.
     */
    private void askForMore() {
        // The listener is captured so the posted check can tell whether it was replaced before the
        // post ran.
        final PtrRecyclerView.OnLoadMoreListener listener = onLoadMoreListener;
        if (listener == null || !listener.hasMore()) return;
        // Posting moves the load out of the current bind and layout pass; it runs only if the
        // listener is unchanged and still has more.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (listener == onLoadMoreListener && listener.hasMore()) {
                    // The argument is null when no PtrRecyclerView sits above this list.
                    listener.onPullUpToLoadMore(findPtrRecyclerView());
                }
            }
        });
    }

    private PtrRecyclerView findPtrRecyclerView() {
        // Climbs the parent chain to the first PtrRecyclerView ancestor.
        ViewParent parent = recyclerView.getParent();
        while (parent != null) {
            if (parent instanceof PtrRecyclerView) {
                return (PtrRecyclerView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}

/*
 * Describes one section's rows and makes and binds their holders, for BaseRecyclerAdapter or as a
 * RecyclerView adapter of its own. The rows come from four bands in order, top space, headers, the
 * subclass's content and the footer; getRowKind() and getRowIndex() peel the bands off one by one,
 * and getContentStartRow() gives the offset BaseRecyclerAdapter adds to find startPosition.
 * createRowHolder() and bindRowHolder() send each kind to the top-space, header, footer or
 * subclass content method. Each instance takes a unique sectionId from a static counter, which the
 * parent packs into its view types.
 */
package cn.talbevan.childmind.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.ScreenUtils;

/**
 * One section of a list: from top to bottom an optional blank gap (setTopSpace), header rows
 * (setHeaderCount; a title with a "more" link on the right), the content rows the subclass makes,
 * and an optional footer (setFooterMode 1: a divider band). A section without content rows shows
 * nothing at all.
 *
 * Sections are put together by BaseRecyclerAdapter, where content rows lay out columnCount to a
 * line; a section can also serve a RecyclerView on its own. notifyDataSetChanged on a section
 * refreshes the list it is in.
 */
public abstract class BaseSectionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Row kinds. */
    public static final int ROW_TOP_SPACE = 0;
    /**
     * Kinds must stay below 10, since BaseRecyclerAdapter packs sectionId * 10 + kind into one
     * view type.
     */
    public static final int ROW_HEADER = 1;
    public static final int ROW_CONTENT = 2;
    public static final int ROW_FOOTER = 3;

    /** Footer modes: none, a divider band. */
    public static final int FOOTER_NONE = 0;
    public static final int FOOTER_DIVIDER = 1;

    /**
     * Shared by every section in the process and only ever increased, so ids are not reused.
     */
    private static int nextSectionId = 1;

    /** Tells this section apart in a list's view types. */
    final int sectionId;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;

    /** Content rows per line in a grid. */
    protected int columnCount = 1;
    /** Space around content rows drawn by bindItemBackground (px). */
    protected int itemSpacing;
    protected int headerCount = 0;
    protected int topSpace = 0;
    public int footerMode = FOOTER_NONE;

    /** Position in the whole list of this section's first content row (set by BaseRecyclerAdapter). */
    public int startPosition = 0;

    /** The list this section is in, if any. */
    BaseRecyclerAdapter parentAdapter;

    public BaseSectionRecyclerAdapter(Context context) {
        // Locking on the class keeps two sections made on different threads from getting the same
        // id.
        synchronized (BaseSectionRecyclerAdapter.class) {
            sectionId = nextSectionId++;
        }
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // The default spacing is 10 dp, converted to pixels for this device.
        itemSpacing = ScreenUtils.dipToPx(context, 10);
    }

    // ------------------------------------------------------------------ content (subclass)

    public abstract RecyclerView.ViewHolder onCreateContentView(ViewGroup parent);

    public abstract int getContentItemCount();

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    // ------------------------------------------------------------------ shape

    public void setHeaderCount(int headerCount) {
        // Negative counts become 0, giving a section without header rows.
        this.headerCount = Math.max(0, headerCount);
    }

    /** A blank gap of this height (px) above the section; 0 for none. */
    public void setTopSpace(int px) {
        this.topSpace = Math.max(0, px);
    }

    public void setFooterMode(int footerMode) {
        // Not checked: any value other than FOOTER_DIVIDER gives no footer row.
        this.footerMode = footerMode;
    }

    public void setItemSpacing(int px) {
        this.itemSpacing = Math.max(0, px);
    }

    int getTopSpaceRowCount() {
        // Any positive topSpace gives exactly one row, of topSpace px height.
        return topSpace > 0 ? 1 : 0;
    }

    int getFooterRowCount() {
        return footerMode == FOOTER_DIVIDER ? 1 : 0;
    }

    /** All rows of the section: 0 while it has no content. */
    public int getSectionRowCount() {
        int content = getContentItemCount();
        // Without content the top space, headers and footer are hidden too, so an empty section
        // takes no rows.
        if (content <= 0) return 0;
        // Example: topSpace 20, two headers, five content rows and a divider footer give 1 + 2 + 5
        // + 1 = 9 rows.
        return getTopSpaceRowCount() + headerCount + content + getFooterRowCount();
    }

    /** The row kind of a row of the section. */
    int getRowKind(int row) {
        // With that example: row 0 is the top space, rows 1 and 2 headers, rows 3 to 7 content,
        // and row 8, like any later row, the footer.
        int top = getTopSpaceRowCount();
        if (row < top) return ROW_TOP_SPACE;
        row -= top;
        if (row < headerCount) return ROW_HEADER;
        row -= headerCount;
        if (row < getContentItemCount()) return ROW_CONTENT;
        return ROW_FOOTER;
    }

    /** Index of a row among the rows of its kind. */
    int getRowIndex(int row) {
        // With that example: row 2 gives header index 1, row 4 content index 1, row 8 footer index
        // 0.
        int top = getTopSpaceRowCount();
        if (row < top) return row;
        row -= top;
        if (row < headerCount) return row;
        row -= headerCount;
        int content = getContentItemCount();
        if (row < content) return row;
        return row - content;
    }

    /** First row of the content within the section. */
    int getContentStartRow() {
        // With that example: 1 + 2 = 3, the row before which come the top space and the headers.
        return getTopSpaceRowCount() + headerCount;
    }

    // ------------------------------------------------------------------ header

    /**
     * A header row: left icon, title, and on the right a text with an arrow (rightItemView), which
     * calls onMoreClick.
     */
    public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.base_section_header, parent, false);
        BaseSectionHeaderHolder holder = new BaseSectionHeaderHolder(view);
        // The click calls onMoreClick() whichever header row was clicked; a subclass overriding
        // onCreateHeaderView loses this unless it sets its own listener.
        holder.rightItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick();
            }
        });
        return holder;
    }

    /**
     * Does nothing by default, so header rows show what the layout holds.
     */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /** The header's "more" link. */
    public void onMoreClick() {
    }

    // ------------------------------------------------------------------ top space and footer

    RecyclerView.ViewHolder onCreateTopSpaceView(ViewGroup parent) {
        // The height is fixed when the holder is made; bindRowHolder() brings it in line if
        // topSpace changed since.
        View view = new View(mContext);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topSpace));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    RecyclerView.ViewHolder onCreateFooterView(ViewGroup parent) {
        View view = new View(mContext);
        view.setBackgroundResource(R.color.base_section_divider);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getFooterHeight()));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /** The divider band: the list's dividerMode in dp, 10 dp without one. */
    private int getFooterHeight() {
        // Example: a parent with dividerMode 5 gives a 5 dp band; a parent with 0, or no parent,
        // gives 10 dp.
        int dp = parentAdapter != null && parentAdapter.dividerMode > 0 ? parentAdapter.dividerMode : 10;
        return ScreenUtils.dipToPx(mContext, dp);
    }

    // ------------------------------------------------------------------ item background

    /**
     * Spaces a content row in its grid line: itemSpacing at the outer edges, half of it between
     * neighbours and above and below.
     */
    public void bindItemBackground(int position, RecyclerView.ViewHolder holder) {
        // Example with itemSpacing 20 and three columns: content index 0 gets left 20 right 10,
        // index 1 gets 10 and 10, index 2 gets 10 and 20, and all get 10 above and below. With one
        // column both sides get 20. An odd spacing of 15 gives halves of 7. The index counts from
        // the section's first content row, and the view's own padding is replaced.
        int columns = Math.max(1, columnCount);
        int column = position % columns;
        int half = itemSpacing / 2;
        int left = column == 0 ? itemSpacing : half;
        int right = column == columns - 1 ? itemSpacing : half;
        holder.itemView.setPadding(left, half, right, half);
    }

    // ------------------------------------------------------------------ as a RecyclerView adapter

    RecyclerView.ViewHolder createRowHolder(ViewGroup parent, int kind) {
        // Unknown kinds get a content holder.
        switch (kind) {
            case ROW_TOP_SPACE:
                return onCreateTopSpaceView(parent);
            case ROW_HEADER:
                return onCreateHeaderView(parent);
            case ROW_FOOTER:
                return onCreateFooterView(parent);
            default:
                return onCreateContentView(parent);
        }
    }

    void bindRowHolder(RecyclerView.ViewHolder holder, int row) {
        int kind = getRowKind(row);
        int index = getRowIndex(row);
        // Footer rows need no binding; the band is fixed when it is made.
        if (kind == ROW_HEADER) {
            onBindHeaderViewHolder(holder, index);
        } else if (kind == ROW_CONTENT) {
            onBindContentViewHolder(holder, index);
        } else if (kind == ROW_TOP_SPACE) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            // The height is set only when it differs, so an unchanged gap does not ask for a new
            // layout.
            if (lp != null && lp.height != topSpace) {
                lp.height = topSpace;
                holder.itemView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public int getItemCount() {
        return getSectionRowCount();
    }

    @Override
    public int getItemViewType(int position) {
        // On its own the section uses the row kinds 0 to 3 as view types, with no section id.
        return getRowKind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRowHolder(holder, position);
    }

    /**
     * Holder of a header row (layout base_section_header).
     */
    public static class BaseSectionHeaderHolder extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up once by id; one missing from the layout leaves its field null.
         */
        public ImageView leftIcon;
        public TextView titleView;
        public View rightItemView;
        public TextView rightTextView;
        public ImageView rightArrow;
        public ImageView rightIcon;

        public BaseSectionHeaderHolder(View itemView) {
            super(itemView);
            leftIcon = (ImageView) itemView.findViewById(R.id.section_header_icon);
            titleView = (TextView) itemView.findViewById(R.id.section_header_title);
            rightItemView = itemView.findViewById(R.id.section_header_right);
            rightTextView = (TextView) itemView.findViewById(R.id.section_header_right_text);
            rightArrow = (ImageView) itemView.findViewById(R.id.section_header_right_arrow);
            rightIcon = (ImageView) itemView.findViewById(R.id.section_header_right_icon);
        }
    }
}

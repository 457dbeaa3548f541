/*
 * Keeps its own capped copy of the records: setRecords fills the list, and getContentItemCount and
 * onBindContentViewHolder read that same list. Each bind stores the record as the item view's tag,
 * so the single click listener made per holder in onCreateContentView always acts on the record
 * shown at tap time, even after the holder is reused. The one header row is always titled with
 * TITLE, and its right-hand item is hidden.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.childmind.model.record.Record;
import cn.talbevan.childmind.model.record.RecordList;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch tab's "最近观看" block: the latest watch records (RecordDbHelper type 1), three to a
 * line, at most MAX_ITEMS. A tap opens the cartoon screen on that serial and chapter. With no
 * records the block shows nothing.
 */
public class HomeHistoryAdapter extends HomeSectionAdapter {

    public static final String TITLE = "最近观看";
    public static final int MAX_ITEMS = 6;

    private final List<Record> records = new ArrayList<Record>();

    public HomeHistoryAdapter(Context context) {
        super(context);
        // Three items to a line; setHeaderCount(1) reserves the header row that
        // onBindHeaderViewHolder fills.
        columnCount = 3;
        setHeaderCount(1);
    }

    /**
     * Replaces the list rather than appending to it. A null list or null items leave it empty, and
     * null entries are skipped without counting toward MAX_ITEMS. Example: with eight records
     * where the second is null, the list keeps records 1, 3, 4, 5, 6 and 7.
     */
    public void setRecords(RecordList recordList) {
        records.clear();
        if (recordList != null && recordList.getItems() != null) {
            for (Record record : recordList.getItems()) {
                // The size is checked before adding, so the list stops at exactly MAX_ITEMS.
                if (records.size() >= MAX_ITEMS) break;
                if (record != null) records.add(record);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter what the section shows.
     */
    public List<Record> getRecords() {
        return records;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindHeaderViewHolder(holder, position);
        if (holder instanceof BaseSectionRecyclerAdapter.BaseSectionHeaderHolder) {
            BaseSectionHeaderHolder header = (BaseSectionHeaderHolder) holder;
            header.titleView.setText(TITLE);
            header.rightItemView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_home_cover, parent, false);
        HomeItemHolder holder = new HomeItemHolder(view);
        ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
        // Covers are forced to 70 dp high, whatever height the layout gives them.
        lp.height = ScreenUtils.dipToPx(mContext, 70);
        holder.cover.setLayoutParams(lp);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is read from the tag at tap time because this listener lives as long
                // as the holder, not one bind.
                Object tag = v.getTag(R.id.ptr_item_tag_id);
                if (tag instanceof Record) {
                    Record record = (Record) tag;
                    // Any serial type other than 2 is sent as 1, so openAnimation only ever
                    // receives 1 or 2.
                    int serialType = record.getSerialType() == 2 ? 2 : 1;
                    ActivityLauncher.openAnimation(v.getContext(), serialType, record.getSerialId(), record.getChapterId());
                }
            }
        });
        return holder;
    }

    @Override
    public int getContentItemCount() {
        return records.size();
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof HomeItemHolder)) return;
        HomeItemHolder vh = (HomeItemHolder) holder;
        Record record = records.get(position);
        vh.itemView.setTag(R.id.ptr_item_tag_id, record);
        bindItemBackground(position, vh);
        GlideHelper.display(vh.cover, record.getCover());
        String title = record.getTitle();
        // An empty record title falls back to the serial title.
        if (StringUtils.isEmpty(title)) {
            title = record.getSerialTitle();
        }
        vh.title.setText(title);
        if (vh.desc != null) {
            String serialTitle = record.getSerialTitle();
            // The description shows only when the serial title is non-empty and differs from the
            // displayed title. Example: an empty record title becomes the serial title, so show is
            // false and the same text does not appear twice.
            boolean show = !StringUtils.isEmpty(serialTitle) && !serialTitle.equals(title);
            vh.desc.setText(serialTitle);
            vh.desc.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}

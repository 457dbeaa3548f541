/*
 * Draws one row for each downloaded animation serial and keeps the edit-mode selection by serial
 * id. The caller groups download rows into SerialEntry objects and passes them to setEntries,
 * which also drops checks for serials that have gone. getView counts each serial's finished and
 * active chapters for its text line. The EditableAdapter methods countChecked and getCheckedItems
 * turn the checked serials into the download rows to delete, so deleting a serial takes every one
 * of its chapters.
 */
package cn.talbevan.childmind.main.controller.download;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;
import cn.talbevan.childmind.model.glide.GlideHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded animation serials: cover, title and "已缓存 a/b 集" (with "缓存中" while one of
 * its chapters is downloading or waiting). Selection is kept by serial id.
 */
public class DownloadSerialAdapter extends BaseAdapter implements DownloadListFragment.EditableAdapter {

    /** One serial with its download rows. */
    static class SerialEntry {
        /**
         * The serial's id, cover and title drive the row. Every method here reads its serial id,
         * so it must not be null.
         */
        DownloadSerial serial;
        /**
         * Every download row of this serial, in whatever state it is; the row text counts them.
         */
        List<DownloadItem> items = new ArrayList<>();
    }

    private final LayoutInflater inflater;
    private boolean editMode = false;
    private List<SerialEntry> entries = new ArrayList<>();
    /**
     * Keyed by serial id. An entry can hold false after a toggle, so isChecked, not containsKey,
     * decides whether a serial is checked.
     */
    private ArrayMap<String, Boolean> checkedMap = new ArrayMap<>();

    public DownloadSerialAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * The list is held as given, not copied. Checks survive only for serials still present: with A
     * and B checked and new entries A and C, only A stays checked.
     */
    void setEntries(List<SerialEntry> entries) {
        this.entries = entries;
        ArrayMap<String, Boolean> keep = new ArrayMap<>();
        for (SerialEntry entry : entries) {
            Boolean checked = checkedMap.get(entry.serial.getSerialId());
            if (checked != null) {
                keep.put(entry.serial.getSerialId(), checked);
            }
        }
        checkedMap = keep;
        notifyDataSetChanged();
    }

    void toggleChecked(String serialId) {
        // A serial with no entry is unchecked, so its first toggle stores true.
        checkedMap.put(serialId, !isChecked(serialId));
        notifyDataSetChanged();
    }

    boolean isChecked(String serialId) {
        Boolean checked = checkedMap.get(serialId);
        return checked != null && checked;
    }

    @Override
    public void setAllChecked(boolean checked) {
        // Select-all rebuilds the map from the current entries, so no stale ids from earlier lists
        // stay in it.
        checkedMap.clear();
        if (checked) {
            for (SerialEntry entry : entries) {
                checkedMap.put(entry.serial.getSerialId(), true);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int countChecked() {
        int count = 0;
        for (SerialEntry entry : entries) {
            if (isChecked(entry.serial.getSerialId())) {
                count++;
            }
        }
        return count;
    }

    /** The download rows of every checked serial. */
    @Override
    public List<DownloadItem> getCheckedItems() {
        // Every chapter of a checked serial is returned, whatever its download state.
        List<DownloadItem> result = new ArrayList<>();
        for (SerialEntry entry : entries) {
            if (isChecked(entry.serial.getSerialId())) {
                result.addAll(entry.items);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public SerialEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands in as the id, so ids do not stay with a serial across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Rows are recycled. The Holder caches the child views on the row's tag, so they are
        // looked up only when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_download_serial, parent, false);
            holder = new Holder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
            holder.coverView = (ImageView) convertView.findViewById(R.id.item_content_cover);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.descView = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        SerialEntry entry = entries.get(position);
        // Both the checkbox's visibility and its state are set on every bind, so a recycled row
        // never shows another serial's check.
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(isChecked(entry.serial.getSerialId()));

        // Without a cover the placeholder is set, which also replaces any image left on a recycled
        // row.
        if (entry.serial.getCover() != null) {
            GlideHelper.display(holder.coverView, entry.serial.getCover());
        } else {
            holder.coverView.setImageResource(R.drawable.download_cover_placeholder);
        }
        holder.titleView.setText(entry.serial.getTitle() != null ? entry.serial.getTitle() : "");

        // Finished chapters are counted, and any chapter that is downloading or waiting marks the
        // serial active. With three chapters, two done and one waiting, the row reads "已缓存 2/3 集 ·
        // 缓存中"; paused or failed chapters add to neither.
        int done = 0;
        boolean active = false;
        for (DownloadItem item : entry.items) {
            if (item.getState() == DownloadItem.STATE_DONE) {
                done++;
            } else if (item.getState() == DownloadItem.STATE_DOWNLOADING || item.getState() == DownloadItem.STATE_WAITING) {
                active = true;
            }
        }
        String desc = "已缓存 " + done + "/" + entry.items.size() + " 集";
        if (active) {
            desc += " · 缓存中";
        }
        holder.descView.setText(desc);
        return convertView;
    }

    static class Holder {
        CheckBox checkBox;
        ImageView coverView;
        TextView titleView;
        TextView descView;
    }
}

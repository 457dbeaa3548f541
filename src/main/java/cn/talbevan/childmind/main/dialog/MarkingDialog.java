/*
 * Lets a parent split six fixed behaviour labels between a "selected" grid and an "unselected"
 * grid, then saves the split. onCreate loads the two lists before it builds the views, because
 * both adapters read the dialog's lists directly. Tapping an item moves it to the other list and
 * refreshes both grids. Confirm wraps both lists in a MarkObj, stores it in UserMedalCenter, calls
 * the listener and dismisses. The dialog cannot be cancelled, so confirm is its only exit.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.model.JsonObj.Content.MarkItem;
import cn.talbevan.childmind.model.JsonObj.Content.MarkObj;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.view.CustomGridView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class MarkingDialog extends BaseDialog {

    MarkingListener listener;
    private CustomGridView selectedGrid;
    private CustomGridView unselectedGrid;
    private Button confirmButton;
    /**
     * An item's type is its index in this array. On first use, indexes 0 to 2 start selected and 3
     * to 5 start unselected.
     */
    private String[] markLabels = {"乖乖吃饭", "讲卫生", "讲礼貌", "乖乖上学", "帮做家务", "自己动手"};
    private Context context;

    /**
     * These two empty lists are replaced by whatever lists the stored mark object returns. If no
     * object is stored, they stay empty and both grids show nothing.
     */
    private List<MarkItem> selectedItems = new ArrayList<MarkItem>();
    private List<MarkItem> unselectedItems = new ArrayList<MarkItem>();

    public MarkingDialog(@NonNull Context context, MarkingListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_marking);
        loadItems();
        initViews();
    }

    /**
     * If a MarkObj is stored, takes its two lists. When both are empty, fills them with defaults:
     * the loop puts the labels with types 0, 1 and 2 in selected and types 3, 4 and 5 in
     * unselected.
     */
    public void loadItems() {
        if (UserMedalCenter.getMarkObj() != null) {
            unselectedItems = UserMedalCenter.getMarkObj().getUnselectedItems();
            selectedItems = UserMedalCenter.getMarkObj().getSelectedItems();
            // Defaults are used only when both lists are empty. If either list already holds
            // items, the stored split is kept unchanged.
            if (unselectedItems.size() == 0 && selectedItems.size() == 0) {
                for (int i = 0; i < markLabels.length; i++) {
                    if (i < 3) {
                        MarkItem item = new MarkItem();
                        item.type = i;
                        item.name = markLabels[i];
                        selectedItems.add(item);
                    } else {
                        MarkItem item = new MarkItem();
                        item.type = i;
                        item.name = markLabels[i];
                        unselectedItems.add(item);
                    }
                }
            }
        }
    }

    private void initViews() {
        // Back presses and outside taps are ignored, so the user must press confirm to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        confirmButton = findViewById(R.id.confirm);
        selectedGrid = findViewById(R.id.selected);
        unselectedGrid = findViewById(R.id.unselected);
        // A transparent selector removes the grid's default press highlight.
        selectedGrid.setSelector(new ColorDrawable(0));
        unselectedGrid.setSelector(new ColorDrawable(0));
        final UnselectedAdapter unselectedAdapter = new UnselectedAdapter();
        unselectedGrid.setAdapter(unselectedAdapter);
        final SelectedAdapter selectedAdapter = new SelectedAdapter();
        selectedGrid.setAdapter(selectedAdapter);
        selectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // If the tapped item is the last one selected, a toast asks the user to pick at
                // least one and nothing moves. This keeps the selected list from being emptied by
                // taps.
                if (selectedItems.size() == 1) {
                    ToastHelper.show("请至少选择一项");
                    NBSEventTraceEngine.onItemClickExit();
                    return;
                } else {
                    // The item is read before remove(position), because removing shifts later
                    // items down and a read afterwards would fetch the wrong one.
                    unselectedItems.add(selectedItems.get(position));
                    selectedItems.remove(position);
                    // Both adapters are notified, because both lists changed size.
                    unselectedAdapter.notifyDataSetChanged();
                    selectedAdapter.notifyDataSetChanged();
                    NBSEventTraceEngine.onItemClickExit();
                }
            }
        });
        unselectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // No minimum applies here, so the unselected list may become empty.
                selectedItems.add(unselectedItems.get(position));
                unselectedItems.remove(position);
                unselectedAdapter.notifyDataSetChanged();
                selectedAdapter.notifyDataSetChanged();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The new MarkObj takes the dialog's own list objects. It is stored before the
                // listener runs, so the listener sees the saved split.
                MarkObj obj = new MarkObj();
                obj.setSelectedItems(selectedItems);
                obj.setUnselectedItems(unselectedItems);
                UserMedalCenter.setMarkObj(obj);
                listener.onConfirm();
                dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    /**
     * Shows the unselected list, using each position as its item id and reusing recycled rows
     * through the ViewHolder kept in the view tag.
     */
    class UnselectedAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public UnselectedAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return unselectedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return unselectedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_txt, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(R.id.txt);
                viewHolder.closeIcon = (ImageView) convertView.findViewById(R.id.closed);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.label.setText(unselectedItems.get(position).name);
            // The close icon is hidden for unselected items.
            viewHolder.closeIcon.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Shows the selected list the same way as UnselectedAdapter, but it never changes the close
     * icon's visibility, so the icon keeps the layout's setting.
     */
    class SelectedAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SelectedAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return selectedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_txt, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(R.id.txt);
                viewHolder.closeIcon = (ImageView) convertView.findViewById(R.id.closed);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.label.setText(selectedItems.get(position).name);
            return convertView;
        }
    }

    /**
     * Caches the two child views so that a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView label;
        ImageView closeIcon;
    }

    /**
     * Called after the split has been saved and before the dialog is dismissed.
     */
    public interface MarkingListener {
        void onConfirm();
    }
}

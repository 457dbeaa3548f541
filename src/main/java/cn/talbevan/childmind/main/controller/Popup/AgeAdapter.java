/*
 * List adapter that shows age options in the popup list, one item_filter row per AgeObj with its
 * icon and name. Rows are recycled through a holder stored in the view tag, so views are looked up
 * only once per inflated row.
 */
package cn.talbevan.childmind.main.controller.Popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;

import java.util.ArrayList;

public class AgeAdapter extends BaseAdapter {
    Context context;
    ArrayList<AgeObj> ages;
    public AgeAdapter(Context context, ArrayList<AgeObj> ages) {
        this.context = context;
        // Keeps the given list itself rather than a copy; FilterPopup passes its static cached
        // lists, so the adapter reflects that shared data, and ages must not be null.
        this.ages = ages;
    }

    @Override
    public int getCount() {
        return ages.size();
    }

    @Override
    public Object getItem(int position) {
        return ages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, matching the index into ages that click listeners receive.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
            viewHolder = new ItemViewHolder();
            ButterKnife.bind(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder)convertView.getTag();
        }

        AgeObj age = (AgeObj)getItem(position);
        viewHolder.icon.setImageResource(age.ageImgRes);
        viewHolder.titile.setText(age.ageName);

        return convertView;
    }

    public static class ItemViewHolder {
        @BindView(R.id.item_filter_icon)
        ImageView icon;
        @BindView(R.id.item_filter_text)
        TextView titile;
    }
}

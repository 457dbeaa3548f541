/*
 * List adapter for the scene popup that reads the shared list from FilterPopup.getScenes on each
 * call, so the first count builds it. It reuses AgeAdapter's holder and the item_filter layout,
 * since a scene row has the same icon and title views.
 */
package cn.talbevan.childmind.main.controller.Popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.System.SceneObj;

public class SceneAdapter extends BaseAdapter {
    Context context;
    public SceneAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return FilterPopup.getScenes().size();
    }

    @Override
    public Object getItem(int position) {
        return FilterPopup.getScenes().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id and, through the order of getScenes, as the sceneID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AgeAdapter.ItemViewHolder viewHolder;

        // A recycled row only gets its holder back from the tag; inflating and binding happen once
        // per new row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
            viewHolder = new AgeAdapter.ItemViewHolder();
            ButterKnife.bind(viewHolder, convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (AgeAdapter.ItemViewHolder)convertView.getTag();
        }
        SceneObj scene = (SceneObj)getItem(position);
        viewHolder.icon.setImageResource(scene.sceneImgRes);
        viewHolder.titile.setText(scene.sceneName);

        return convertView;
    }
}

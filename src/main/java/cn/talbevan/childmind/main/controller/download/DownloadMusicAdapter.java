/*
 * Turns DownloadItem records into music download rows, each with a cover, title, progress text and
 * a play, pause or resume icon, plus checkboxes in edit mode. Check state lives in checkedMap,
 * keyed by content id, so it survives recycling and reloads. getView re-reads each record from the
 * database for its state and byte counts. The title and cover come from the list item itself.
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
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.childmind.model.player.PlayerResource;
import cn.talbevan.utils.StorageUtils;
import cn.talbevan.utils.json.JSONBean;
import cn.talbevan.utils.view.CircleTextImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理列表adapter
 */
public class DownloadMusicAdapter extends BaseAdapter{

	private LayoutInflater inflater;

	private boolean editMode = false;
	private Context context;
	
	/**
	 * Maps content id to its checked flag. Missing ids read as unchecked, and false entries stay
	 * until cleared or retained away.
	 */
	public ArrayMap<String, Boolean> checkedMap = new ArrayMap<String, Boolean>();
	/**
	 * Starts empty, so getCount is zero before setItems. A null passed to setItems also counts as
	 * empty.
	 */
	private List<DownloadItem> items = new ArrayList<>();

	public DownloadMusicAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 设置编辑模式
	 * @param editMode
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Redraws so checkbox visibility follows the new mode.
		notifyDataSetChanged();
	}
	
	public void setItems(List<DownloadItem> items){
		// Does not notify, so callers must call notifyDataSetChanged afterwards.
		this.items = items;
	}
	
	public List<DownloadItem> getItems() {
		return items;
	}
	
	public boolean isEditMode() {
		return this.editMode;
	}
	
	/**
	 * 记录要单个选择的ID
	 * @param key
	 * @param value
	 */
	public void putChecked(String key,Boolean value){
		if(key!=null){
			checkedMap.put(key, value);
		}
	}
	
	public boolean isChecked(String id){
		// A null id, or one with no entry, counts as unchecked.
		if(id!=null && checkedMap.get(id)!=null){
			return checkedMap.get(id);
		}else{
			return false;
		}
	}
	
	public int countChecked(){
		int result = 0;
		// Only true values count: {a:true, b:false, c:true} gives 2.
		for(Boolean value:checkedMap.values()){
			if(value){
				result++;
			}
		}
		return result;
	}
	
	public void clearChecked(){
		checkedMap.clear();
	}
	
	/**
	 * 保留最新list里面的checked信息，排除不在list里面的（已删除）
	 * @param keeplist
	 */
	public void retainChecked(List<DownloadItem> keeplist){
		// Keeps only the ids present in keeplist: checks {a:true, z:false} with keeplist [a] give
		// {a:true}. The field is reassigned, so old references go stale.
		ArrayMap<String, Boolean> keepMap = new ArrayMap<String, Boolean>();
		for(DownloadItem item:keeplist){
			if(checkedMap.get(item.getContentId())!=null){
				keepMap.put(item.getContentId(), checkedMap.get(item.getContentId()));
			}
		}
		checkedMap = keepMap;
	}

	@Override
	public int getCount() {
		if(items==null || items.size()<=0){
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadMusicHolder holder;
		// Views are inflated and looked up only for fresh rows; recycled rows reuse the holder in
		// their tag.
		if (convertView == null) {
			holder = new DownloadMusicHolder();
			convertView = inflater.inflate(R.layout.item_download_musicanimation, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
			holder.coverView = (CircleTextImageView) convertView.findViewById(R.id.item_content_cover);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			holder.progressText = (TextView) convertView.findViewById(R.id.progress);
			holder.playImage = (ImageView) convertView.findViewById(R.id.img_play);
			holder.playText = (TextView) convertView.findViewById(R.id.tv_play);
			convertView.setTag(holder);
		} else {
			holder = (DownloadMusicHolder) convertView.getTag();
		}
		DownloadItem item;
		DownloadItem listItem = items.get(position);
		// The stored record has the latest state and sizes. If the id has no record, the list item
		// is used.
		item = FinalDbHelper.getFinalDb().findById(listItem.getContentId(), DownloadItem.class);
		if(item==null){
			item = items.get(position);
		}
		holder.item = item;
		if (editMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		// Both branches set the box, because a recycled view may carry the previous row's check.
		if (isChecked(item.getContentId())) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// 进度情况（状态 4 下载中，0 等待，1 已完成，其余为暂停）
		String progress = "";
		if (item.getState() == DownloadItem.STATE_DOWNLOADING || item.getState() == DownloadItem.STATE_WAITING) {
			progress += "缓存中：";
			progress += StorageUtils.sizeToStr(item.getDownloadSize());
			progress += "/";
			progress += StorageUtils.sizeToStr(item.getFilesize());
			if(item.getState() == DownloadItem.STATE_WAITING){
				holder.playImage.setImageResource(R.drawable.i_time);
				holder.playText.setText("等待");
			} else{
				holder.playImage.setImageResource(R.drawable.i_stop);
				holder.playText.setText("暂停");
			}
		} else if (item.getState() == DownloadItem.STATE_DONE) {
			progress += "已完成：";
			progress += StorageUtils.sizeToStr(item.getFilesize());
			holder.playImage.setImageResource(R.drawable.i_play);
			holder.playText.setText("播放");
		} else {
			progress += "已暂停：";
			progress += StorageUtils.sizeToStr(item.getDownloadSize());
			progress += "/";
			progress += StorageUtils.sizeToStr(item.getFilesize());
			holder.playImage.setImageResource(R.drawable.i_downlown);
			holder.playText.setText("继续");
		}

		// A non-positive file size replaces only the text; the icon and label keep what the state
		// chose.
		if(item.getFilesize() <= 0){
			progress = "等待中";
		}
		holder.progressText.setText(progress);
		
        // The title is parsed from the list item's resource JSON, not from the refreshed record.
        PlayerResource result = JSONBean.getJSONBean(items.get(position).getResourceJSON(), PlayerResource.class);
        // Without a URL the placeholder shows, so a recycled row drops the last cover.
        GlideHelper.display(holder.coverView, items.get(position).getCoverImageUrl());
        
        holder.titleView.setText(result.getTitle());

        // Cleared on each bind so a recycled row never shows earlier text.
        holder.descView.setText("");
		return convertView;
	}

	/**
	 * Caches a row's views in its tag, along with the record it last showed.
	 */
	class DownloadMusicHolder {
		CheckBox checkBox;
		CircleTextImageView coverView;
		TextView titleView;
		TextView descView;
		TextView progressText;
		DownloadItem item;
		ImageView playImage;
		TextView playText;
	}
}

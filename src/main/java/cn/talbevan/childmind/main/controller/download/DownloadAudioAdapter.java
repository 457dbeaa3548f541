/*
 * Turns a list of DownloadItem records into audio download rows. Each row shows a title, a
 * progress line and a play, pause or resume icon, plus a checkbox column in edit mode. Check state
 * lives in checkedMap, keyed by content id rather than held by the views, so it survives row
 * recycling and list reloads. getView re-reads each record from the database by content id, so the
 * state and byte counts it shows are the latest stored ones even when the list object is stale.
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
import cn.talbevan.childmind.model.player.PlayerResource;
import cn.talbevan.utils.StorageUtils;
import cn.talbevan.utils.json.JSONBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 故事下载adapter
 */
public class DownloadAudioAdapter extends BaseAdapter{

	LayoutInflater inflater = null;
	private boolean editMode = false;
	private Context context;
	
	/**
	 * Public, and setItems swaps it by reference, so the adapter and its caller share one list
	 * object.
	 */
	public List<DownloadItem> items = new ArrayList<DownloadItem>();
	/**
	 * Maps content id to its checked flag. An id never set reads as unchecked, and an entry set to
	 * false stays until it is cleared or retained away.
	 */
	public ArrayMap<String, Boolean> checkedMap = new ArrayMap<String, Boolean>();

	public DownloadAudioAdapter(Context context) {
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
		// Unlike setEditMode this does not notify, so callers must call notifyDataSetChanged
		// afterwards.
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

	public boolean isChecked(String key) {
		// A null id, or an id with no entry, counts as unchecked.
		if(key!=null && checkedMap.get(key)!=null){
			return checkedMap.get(key);
		}
		else{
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
		// Builds a new map instead of pruning in place. With checks {a:true, b:false, x:true} and
		// keeplist [a, b], the result is {a:true, b:false}. The field is reassigned, so a
		// reference to the old map held elsewhere goes stale.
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
		// A null list counts as empty, so no rows show before setItems supplies data.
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
		DownloadAudioHolder holder;
		// Views are inflated and looked up only for fresh rows; recycled rows reuse the holder
		// kept in their tag.
		if (convertView == null) {
			holder = new DownloadAudioHolder();
			convertView = inflater.inflate(R.layout.item_download_audio, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.progressText = (TextView) convertView.findViewById(R.id.prgoress);
			holder.playImage = (ImageView) convertView.findViewById(R.id.img_play);
			holder.playText = (TextView) convertView.findViewById(R.id.tv_play);
			convertView.setTag(holder);
		} else {
			holder = (DownloadAudioHolder) convertView.getTag();
		}
		DownloadItem item = items.get(position);
		
		// The stored record carries state and byte counts written since the list was loaded. If
		// the id has no record, the list's own item is used.
		DownloadItem downloadItem = FinalDbHelper.getFinalDb().findById(item.getContentId(), DownloadItem.class);
		if(downloadItem==null){
			downloadItem = items.get(position);
		}
		// The holder keeps the bound item so a click handler can read it back from the row's tag.
		holder.item = downloadItem;

		if (editMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		// Both branches set the box, because a recycled view may still carry the previous row's
		// check.
		if (isChecked(downloadItem.getContentId())) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// 状态 4 下载中，0 等待，1 已完成，其余为暂停
		String progress = "";
		if (downloadItem.getState() == DownloadItem.STATE_DOWNLOADING || downloadItem.getState() == DownloadItem.STATE_WAITING) {
			progress += "缓存中：";
			progress += StorageUtils.sizeToStr(downloadItem.getDownloadSize());
			progress += "/";
			progress += StorageUtils.sizeToStr(downloadItem.getFilesize());
			if(downloadItem.getState() == DownloadItem.STATE_WAITING){
				holder.playImage.setImageResource(R.drawable.i_time);
				holder.playText.setText("等待");
			} else{
				holder.playImage.setImageResource(R.drawable.i_stop);
				holder.playText.setText("暂停");
			}
		} else if (downloadItem.getState() == DownloadItem.STATE_DONE) {
			progress += "已完成：";
			progress += StorageUtils.sizeToStr(downloadItem.getFilesize());
			holder.playImage.setImageResource(R.drawable.i_play);
			holder.playText.setText("播放");
		} else {
			progress += "已暂停：";
			progress += StorageUtils.sizeToStr(downloadItem.getDownloadSize());
			progress += "/";
			progress += StorageUtils.sizeToStr(downloadItem.getFilesize());
			holder.playImage.setImageResource(R.drawable.i_downlown);
			holder.playText.setText("继续");
		}

		// A non-positive file size replaces the whole progress line, but the icon and label keep
		// what the state chose above.
		if(downloadItem.getFilesize() <= 0){
			progress = "等待中";
		}
		holder.progressText.setText(progress);
		// The title is parsed from the list item's resource JSON, not from the refreshed record.
		PlayerResource result = JSONBean.getJSONBean(items.get(position).getResourceJSON(), PlayerResource.class);
		holder.titleView.setText(result.getTitle());
		return convertView;
	}

	class DownloadAudioHolder {
		CheckBox checkBox;
		TextView titleView;
		TextView progressText;
		DownloadItem item;
		ImageView playImage;
		TextView playText;
	}
}

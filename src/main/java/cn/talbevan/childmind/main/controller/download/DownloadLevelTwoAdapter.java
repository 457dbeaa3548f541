/*
 * Turns a list of DownloadItem records into episode rows. Each row shows an episode number, a
 * quality label, a progress bar with text, and a play, pause or resume icon, with checkboxes in
 * edit mode. Check state is kept in checkedMap by content id, so it survives row recycling and
 * reloads. Each row re-reads its record from the database by content id, so its state and byte
 * counts are current. Here setItems redraws and setEditMode does not, the reverse of the other
 * download adapters.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.utils.StorageUtils;

import java.util.List;

/**
 * 下载管理2级adapter
 */
public class DownloadLevelTwoAdapter extends BaseAdapter{

	/**
	 * Maps content id to its checked flag. Missing ids read as unchecked, and false entries stay
	 * until cleared or retained away.
	 */
	public ArrayMap<String, Boolean> checkedMap = new ArrayMap<>();
	private boolean editMode;
	public LayoutInflater inflater;
	private Context context;
	/**
	 * Null until setItems is called; getCount treats null as an empty list.
	 */
	private List<DownloadItem> items;
	
	public DownloadLevelTwoAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 设置编辑模式
	 * @param editMode
	 */
	public void setEditMode(boolean editMode) {
		// Does not notify, so callers must redraw before the checkbox column changes.
		this.editMode = editMode;
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public void setItems(List<DownloadItem> items){
		this.items = items;
		// Redraws at once, so the rows follow the new list without a separate call.
		notifyDataSetChanged();
	}
	
	public List<DownloadItem> getItems() {
		return items;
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
		}
		else{
			return false;
		}
	}
	
	public int countChecked(){
		int count = 0;
		// Only true values count: {a:true, b:false} gives 1.
		for(Boolean value:checkedMap.values()){
			if(value){
				count++;
			}
		}
		return count;
	}
	
	public void clearChecked(){
		checkedMap.clear();
	}
	
	/**
	 * 保留最新list里面的checked信息，排除不在list里面的（已删除）
	 * @param keeplist
	 */
	public void retainChecked(List<DownloadItem> keeplist){
		// Builds a map of only the ids in keeplist. Checks {a:true, z:true} with keeplist [a, b]
		// give {a:true}. The field is reassigned, so references to the old map go stale.
		ArrayMap<String, Boolean> keepMap = new ArrayMap<>();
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
		DownloadLevelTwoHolder holder;
		if (convertView == null) {
			holder = new DownloadLevelTwoHolder();
			convertView = inflater.inflate(R.layout.item_animation_level_two, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.rateView = (TextView) convertView.findViewById(R.id.rate);
			holder.progressText = (TextView) convertView.findViewById(R.id.progress);
			holder.progressBar =(ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.playImage = (ImageView) convertView.findViewById(R.id.img_play);
			holder.playText = (TextView) convertView.findViewById(R.id.tv_play);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.item_content_rigtht);
			convertView.setTag(holder);
		} else {
			holder = (DownloadLevelTwoHolder) convertView.getTag();
		}
		DownloadItem item = items.get(position);
		// The stored record has the latest state and byte counts. If no record exists for the id,
		// the list item is used instead.
		DownloadItem downloadItem = FinalDbHelper.getFinalDb().findById(item.getContentId(), DownloadItem.class);
		if(downloadItem==null){
			downloadItem = items.get(position);
		}
		holder.item = downloadItem;
		if (isEditMode()) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		// Both branches set the box, because a recycled view carries the previous row's check.
		if (isChecked(downloadItem.getContentId())) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// Example: chapter index 3 shows 第3集.
		holder.titleView.setText("第" + downloadItem.getChapterIndex() + "集");

		// Provision values 0, 1 and 2 choose the quality label; any other value sets no text here.
		if(downloadItem.getProvision() == 0){
			holder.rateView.setText("标清");
		} else if(downloadItem.getProvision() == 1){
			holder.rateView.setText("高清");
		} else if(downloadItem.getProvision() == 2){
			holder.rateView.setText("超清");
		}

		// 进度情况（状态 4 下载中，0 等待，1 已完成，其余为暂停）
		String progress = "";
		if (downloadItem.getState() == DownloadItem.STATE_DOWNLOADING || downloadItem.getState() == DownloadItem.STATE_WAITING) {
			progress += "缓存中：";
			progress += StorageUtils.sizeToStr(downloadItem.getDownloadSize());
			progress += "/";
			progress += StorageUtils.sizeToStr(downloadItem.getFilesize());
			// The bar's maximum is the file size and both progress values are the downloaded
			// bytes. With a size of 1000 and 250 downloaded, the bar is a quarter full.
			holder.progressBar.setMax(downloadItem.getFilesize());
			holder.progressBar.setSecondaryProgress((int)downloadItem.getDownloadSize());
			holder.progressBar.setProgress((int)downloadItem.getDownloadSize());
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
			holder.progressBar.setMax(downloadItem.getFilesize());
			// A finished item fills the bar by setting both progress values to its full size.
			holder.progressBar.setSecondaryProgress(downloadItem.getFilesize());
			holder.progressBar.setProgress(downloadItem.getFilesize());
			holder.playImage.setImageResource(R.drawable.i_play);
			holder.playText.setText("播放");
		} else {
			progress += "已暂停：";
			progress += StorageUtils.sizeToStr(downloadItem.getDownloadSize());
			progress += "/";
			progress += StorageUtils.sizeToStr(downloadItem.getFilesize());
			holder.progressBar.setMax(downloadItem.getFilesize());
			holder.progressBar.setSecondaryProgress((int)downloadItem.getDownloadSize());
			holder.progressBar.setProgress((int)downloadItem.getDownloadSize());
			holder.playImage.setImageResource(R.drawable.i_downlown);
			holder.playText.setText("继续");
		}

		// A non-positive file size replaces only the text; the bar and icon keep what the state
		// set above.
		if(downloadItem.getFilesize() <= 0){
			progress = "等待中";
		}
		holder.progressText.setText(progress);
		return convertView;
	}

	/**
	 * Caches a row's views in its tag, along with the record it last showed.
	 */
	class DownloadLevelTwoHolder {
		CheckBox checkBox;
		TextView titleView;
		TextView progressText;
		DownloadItem item;
		ProgressBar progressBar;
		ImageView playImage;
		TextView playText;
		LinearLayout contentLayout;
		TextView rateView;
	}
}

/*
 * Fills a list with the chapters of the serial shown in AudioActivity, one row per ChapterItem
 * with its 1-based index, title, favourite icon, download state and a highlight for the chapter
 * now playing. getCount reports no rows until both the static AudioActivity.musicService and a
 * chapter list exist, which keeps getView from running without them. Row taps go by position to
 * toggleFav, which flips the flag at once and then asks the server, and to downloadChapter, which
 * hands the chapter to ChapterDownloader.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.NetworkUtils;
import cn.talbevan.utils.view.GifImageView;
import cn.talbevan.utils.view.GifMovieView;
import cn.talbevan.utils.view.MarqueeTextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ChapterListAdapter extends BaseAdapter {
	
	private AudioActivity activity = null;
	private LayoutInflater inflater = null;
	private ChapterList chapters = null;

	public ChapterListAdapter(AudioActivity activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Notifies even when the same list object is passed again, so rows redraw after items were
	 * changed in place.
	 */
	public void setChapterList(ChapterList chapters) {
		if (this.chapters != chapters) {
			this.chapters = chapters;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero rows while the service is missing matters because getView reads
		// musicService.getCurrentChapterItem() for every row.
		if (AudioActivity.musicService == null || chapters == null) {
			return 0;
		} else {
			return chapters.items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChapterItem chapterItem = chapters.items.get(position);
		ItemViewHolder holder = null;
		// Rows are recycled through the holder stored as the view tag, so every branch below sets
		// both states of each view instead of relying on the inflated defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_play_list, null, false);
			holder = new ItemViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		
		// 序号
		holder.indexView.setText(String.valueOf(position + 1));

		// 标题
		String title = chapterItem.getTitle();
		if (title != null && title.length() > 0) {
			holder.titleView.setText(title);
			holder.titleMarqueeView.setText(title);
		} else {
			holder.titleView.setText("");
			holder.titleMarqueeView.setText("");
		}
		
		// 收藏
		boolean isFav = chapterItem.isFav == 1;
		if (isFav) {
			holder.favView.setImageResource(R.drawable.ic_audio_fav_sel);
		} else {
			holder.favView.setImageResource(R.drawable.ic_audio_fav);
		}
		// Listeners are replaced on each bind so that a recycled row acts on its new position.
		holder.favView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				toggleFav(position);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		
		// 下载
		DownloadItem downItem = FinalDbHelper.getFinalDb().findById(
				chapterItem.contentID, DownloadItem.class);
		if (downItem == null) {
			holder.downloadView.setImageResource(R.drawable.ic_audio_download);
		} else {
			if (downItem.getState() == DownloadItem.STATE_DONE) {
				holder.downloadView.setImageResource(R.drawable.ic_audio_download_2);
			} else {
				holder.downloadView.setMovieResource(R.drawable.ic_audio_download_1);
			}
		}
		holder.downloadView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				downloadChapter(position);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		
		// 是否为当前播放
		if (chapterItem == AudioActivity.musicService.getCurrentChapterItem()) {
			// 0x66FFFFFF is white with alpha 0x66 (102 of 255, about 40 percent); INVISIBLE keeps
			// the index's space in the layout, and the static title is swapped for the marquee
			// one.
			holder.content.setBackgroundColor(0x66FFFFFF);
			holder.indexView.setVisibility(View.INVISIBLE);
			holder.playingView.setVisibility(View.VISIBLE);
			holder.titleView.setVisibility(View.GONE);
			holder.titleMarqueeView.setVisibility(View.VISIBLE);
		} else {
			holder.content.setBackgroundColor(Color.TRANSPARENT);
			holder.indexView.setVisibility(View.VISIBLE);
			holder.playingView.setVisibility(View.INVISIBLE);
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleMarqueeView.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	private class ItemViewHolder {
		ViewGroup content = null;
		TextView indexView = null;
		TextView titleView = null;
		ImageView favView = null;
		GifImageView downloadView = null;
		GifMovieView playingView = null;
		MarqueeTextView titleMarqueeView = null;
		public ItemViewHolder(View root) {
			content = (ViewGroup) root.findViewById(R.id.content);
			indexView = (TextView) root.findViewById(R.id.tvIndex);
			titleView = (TextView) root.findViewById(R.id.tvTitle);
			favView = (ImageView) root.findViewById(R.id.ivFav);
			downloadView = (GifImageView) root.findViewById(R.id.ivDownload);
			playingView = (GifMovieView) root.findViewById(R.id.ivPlaying);
			titleMarqueeView = (MarqueeTextView) root.findViewById(R.id.tvTitleMarquee);
		}
	}
	
	private void downloadChapter(int index) {
		ChapterDownloader.download(chapters.items.get(index), activity.getSerialDetail(), chapters);
	}
	
	/**
	 * Shows a network error toast and returns before any change when no network is available, so
	 * the flag is never flipped offline.
	 */
	private void toggleFav(int index) {
		if (!NetworkUtils.isNetworkAvailable()) {
			Resources res = BaseApplication.getInstance().getResources();
			ToastHelper.show(res.getString(R.string.network_error));
			return;
		}
		
		final ChapterItem chapterItem = chapters.items.get(index);
		final SerialDetail detail = activity.getSerialDetail();
		// newFav holds the state after the tap: isFav 0 gives true, and isFav becomes 1.
		final boolean newFav = !(chapterItem.isFav == 1);
		
		chapterItem.isFav = newFav ? 1 : 0;
		// Drops the cached chapter list data so a later load does not bring back the old flag; the
		// notification and the rows then redraw with the new state before the server answers.
		activity.getChapterList().deleteCachedData();
		
		AudioActivity.musicService.updateNotification();
		notifyDataSetChanged();
		
		// Chapter favourites go by contentID with a null serial id. A non-null msg reverts isFav
		// to its value before the tap (for example 1 back to 0); a null msg keeps the new value.
		ContentHttpHelper.requestContentFavState(detail.serialType, null, chapterItem.contentID, newFav, new ContentHttpHelper.FavUpdateListener() {
			@Override
			public void onFavUpdated(String msg) {
				if (msg == null) {
					return;
				}
				
				chapterItem.isFav = newFav ? 0 : 1;
				
				// The revert itself happens even when the activity is finishing; only the redraw
				// is skipped then.
				if (!activity.isFinishing()) {
					notifyDataSetChanged();
					AudioActivity.musicService.updateNotification();
				}
			}
		});
	}

}

/*
 * Shows the stored download records of type '3' in reverse of the order the database query
 * returns. An edit mode lets the user check rows, check all and delete. Outside edit mode, a tap
 * opens a finished item, or pauses or resumes a download through ChapterDownloader after network
 * checks. Check state lives in the adapter, and refreshCheckState copies its count into the
 * select-all icon and the delete label after each change. A weakly held listener registered with
 * ChapterDownloader turns download events into redraws or reloads.
 */
package cn.talbevan.childmind.main.controller.download;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.download.services.DownloadServiceListener;
import cn.talbevan.childmind.download.services.DownloadUris;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.NetworkUtils;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class DownloadAudioFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	
	protected ListView listView;
	public ImageView checkAllImage;
	public Button deleteButton;
	public LinearLayout checkAllButton;
	
	private RelativeLayout bottomBar;
	/**
	 * Captured in onAttach; the adapter and launched items use it.
	 */
	private Context fragmentContext;

	private View rootView = null;
	private DownloadAudioAdapter adapter;
	/**
	 * After loadItems this is the same list object the adapter holds, so progress events can hand
	 * it back without another query.
	 */
	private List<DownloadItem> items = new ArrayList<>();
	/**
	 * Created on the first resume and kept, so later resumes do not register a second listener.
	 */
	private DownloadFragmentListener listener;
	
	/********** 系统方法 ************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.fragmentContext = context;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download_audio, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
	public void onResume() {
		super.onResume();
        // Reloading on each resume picks up downloads added or removed while the fragment was
        // hidden.
        loadItems();
        if (listener == null) {
            listener = new DownloadFragmentListener(this);
            ChapterDownloader.addListener(listener);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Unregisters so the downloader stops calling into a destroyed fragment.
        ChapterDownloader.removeListener(listener);
	}

    private void initViews(View rootView) {
        bottomBar = (RelativeLayout) rootView.findViewById(R.id.content_bottom_view);

        listView = (ListView) rootView.findViewById(R.id.listView);
        checkAllButton = (LinearLayout) rootView.findViewById(R.id.btn_check);
        checkAllImage = (ImageView) rootView.findViewById(R.id.img_check);
        deleteButton = (Button) rootView.findViewById(R.id.btn_del);

        checkAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreated() {
        // loadItems uses the adapter without a null check, so the adapter must exist before
        // loadItems runs.
        initAdapter();
    }

    /**** 公有方法 ****/


    public void toggleEditMode() {
        // Does nothing until the adapter exists; otherwise it flips the mode and shows the bottom
        // bar only in edit mode.
        if(adapter!=null) {
            if (!adapter.isEditMode()) {
                adapter.setEditMode(true);
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                adapter.setEditMode(false);
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    public void deleteChecked(){

        // Walks the adapter's current list, so only rows still shown and checked are deleted.
        List<DownloadItem> checkedList = new ArrayList<>();
        List<DownloadItem> itemList = adapter.getItems();
        for(int i = 0 ;i < itemList.size();i++){
            if(adapter.isChecked(itemList.get(i).getContentId())){
                checkedList.add(itemList.get(i));
            }
        }

        ChapterDownloader.deleteDownloads(checkedList);
        // Clearing before the reload leaves retainChecked nothing to keep, so the counter drops to
        // zero.
        adapter.clearChecked();
        loadItems();
    }

    public void loadItems() {
        items = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "type='3'");
        if(items==null || items.isEmpty()){
        	// On an empty result the adapter drops its rows and leaves edit mode.
        	showLoadingStateEmpty("您还没有缓存记录");
        	// Set before setEditMode(false), whose notify then redraws the emptied list.
        	adapter.setItems(new ArrayList<DownloadItem>());
        	adapter.setEditMode(false);
        	bottomBar.setVisibility(View.GONE);
        	// Cleared before refreshCheckState so the delete label reads 删除(0).
        	adapter.clearChecked();
        	refreshCheckState();
        	return;
        }
        hideLoadingStateTip();
        
        // Reverses in place, and the adapter receives this same list.
        Collections.reverse(items);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        // Drops checks for ids no longer listed, such as rows deleted elsewhere, so countChecked
        // matches the visible rows.
        adapter.retainChecked(items);
        refreshCheckState();
    }

    public void onDownloadEvent(boolean selfChange, Uri uri) throws Exception {
        // Matches by URI string prefix, and the first matching branch wins. Progress events only
        // redraw, relying on getView re-reading each record's byte counts. Delete events reload
        // the list, and status events just redraw.
        if (uri.toString().startsWith(DownloadUris.downloadProcessUri.toString())) {

            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else if (uri.toString().startsWith(DownloadUris.deleteUri.toString())) {
            loadItems();
        } else if (uri.toString().startsWith(DownloadUris.downloadStatusUri.toString())) {
            adapter.notifyDataSetChanged();
        }
    }

	/****** 监听部分 ******/
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSEventTraceEngine.onItemClickEnter(view,position,this);
		// The holder carries the record getView last bound, so the tap acts on that refreshed
		// state.
		DownloadAudioAdapter.DownloadAudioHolder holder = (DownloadAudioAdapter.DownloadAudioHolder)view.getTag();
		if(adapter.isEditMode()){
			// Toggles the view first and then stores its new value, keeping the map and the
			// checkbox in step.
			holder.checkBox.toggle();
			adapter.putChecked(holder.item.getContentId(), holder.checkBox.isChecked());
			
			refreshCheckState();
		}else{
			// 状态 1 为已完成，类型 3 为故事
			if(holder.item.getState() == DownloadItem.STATE_DONE && holder.item.getType() == 3){
				ActivityLauncher.openDownloadItem(fragmentContext, holder.item);
			}else{
				// Each early return calls onItemClickExit to close the trace opened on entry.
				if (!NetworkUtils.isNetworkAvailable()) {
					ToastHelper.show("当前无网络，请联网重试~T^T");
                    NBSEventTraceEngine.onItemClickExit();
					return;
				}

				//如果是数据网络且不允许数据网络缓存则提示
				if (NetworkUtils.isMobileNet() && !SPF.getEnableDownloadInCellular()) {
					ToastHelper.show("当前为数据网络，WIFI下将自动开始缓存。");
                    NBSEventTraceEngine.onItemClickExit();
					return;
				}
				List<DownloadItem> list = new ArrayList<DownloadItem>();
				// Downloading or waiting rows are paused. Any other row that was not opened above
				// is resumed, including a finished row whose type is not 3.
				if(holder.item.getState()==DownloadItem.STATE_DOWNLOADING || holder.item.getState()==DownloadItem.STATE_WAITING){
					list.add(holder.item);
					ChapterDownloader.pauseDownloads(list);
				}else{
					list.add(holder.item);
					ChapterDownloader.resumeDownloads(list);
				}
			}
			
		}
        NBSEventTraceEngine.onItemClickExit();
	}
	
	@Override
	public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v,this);
		switch (v.getId()) {
		case R.id.btn_check:
			// When every row is checked the button clears the checks; otherwise it checks each
			// row. An empty list gives 0 == 0 and just clears.
			if(adapter.countChecked()==adapter.getCount()){
				adapter.clearChecked();
			}else{
				List<DownloadItem> allItems = adapter.getItems();
				if(allItems!=null){
					for(int i=0;i<allItems.size();i++){
						adapter.putChecked(allItems.get(i).getContentId(), true);
					}
				}
			}
			refreshCheckState();
			// Needed because putChecked and clearChecked change only the map, not the checkboxes
			// on screen.
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_del:
			// With nothing checked the click ends here, after closing the trace.
			if(adapter.countChecked()==0){
                NBSEventTraceEngine.onClickEventExit();
				return;
			}
			deleteChecked();
			break;
		default:
			break;
		}
        NBSEventTraceEngine.onClickEventExit();
	}
	
	public void refreshCheckState(){
		if(adapter==null){
			return;
		}
		int checkedCount = adapter.countChecked();
		// Example: with 3 rows and 3 checked, this shows the all-checked icon and 删除(3); with 2
		// checked, the unchecked icon and 删除(2).
		if(checkedCount==adapter.getItems().size()){
			checkAllImage.setImageResource(R.drawable.all_check);
		}else{
			checkAllImage.setImageResource(R.drawable.all_uncheck);
		}
		
		if(checkedCount==0){
			deleteButton.setText("删除(0)");
			// Overrides the branch above for an empty list, where a count of 0 equals the size 0.
			checkAllImage.setImageResource(R.drawable.all_uncheck);
		}else{
			deleteButton.setText("删除("+checkedCount+")");
		}
	}
	
	
	/****** 业务方法 ******/
	
	private void initAdapter(){
		adapter = new DownloadAudioAdapter(fragmentContext);
		listView.setAdapter(adapter);
	}

    static class DownloadFragmentListener extends DownloadServiceListener {

        /**
         * Weak, so the downloader's listener registry does not keep a destroyed fragment alive;
         * events that arrive after collection are dropped.
         */
        private WeakReference<DownloadAudioFragment> fragmentRef;

        public DownloadFragmentListener(DownloadAudioFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDownloadEvent(boolean selfChange, Uri uri) {
            DownloadAudioFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    fragment.onDownloadEvent(selfChange, uri);
                } catch (Exception e) {
                    // Exceptions from the fragment's handler are logged and not passed back to the
                    // downloader.
                    Log.e("tag","exception==" + e.toString());
                }
            }
        }
    }
}

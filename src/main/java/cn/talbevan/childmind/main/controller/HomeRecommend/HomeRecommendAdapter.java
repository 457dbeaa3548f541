/*
 * Builds the home recommendation list by turning each HomeSection of a HomeData payload into a
 * section adapter chosen by its dataType, then stacking those adapters in this parent recycler
 * adapter. Unless the fragment is in listen mode, a watch-history row is inserted after the second
 * accepted section. That row is filled asynchronously: a record query is posted through the
 * handler, and the reply in handleMessage hands the records to the row. A footer closes the list
 * whenever any section was added, and reloadHistory repeats the query to refresh the row in place.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;

import cn.talbevan.childmind.base.adapter.BaseRecyclerAdapter;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeData;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeSection;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.record.RecordDbHelper;
import cn.talbevan.childmind.model.record.RecordList;

public class HomeRecommendAdapter extends BaseRecyclerAdapter implements BaseHandlerCallback {

    HomeRecommendFragment fragment;

    private HomeHistoryAdapter historyAdapter;

    private Handler handler;

    HomeData homeData;

    public HomeRecommendAdapter(HomeRecommendFragment homeRecommendFragment, RecyclerView recyclerView) {
        super(recyclerView);
        this.fragment = homeRecommendFragment;
        this.dividerMode = 6;

        // The handler is given this adapter as its callback, and the record list reply that
        // handleMessage expects comes back through it.
        this.handler = new BaseHandler(this);
    }

    public void loadData(HomeData data) {
        // Null data or null sections leave the current adapters and homeData untouched; only a
        // valid payload replaces them.
        if (data!=null && data.sections != null) {
            clearAdapters();
            homeData = data;

            // Counts only sections whose dataType mapped to an adapter, so unknown types neither
            // show nor shift where the history row lands. Example: types 1, 99, 3 reach count 2 at
            // the third section, and the history row follows it.
            int count = 0;
            for (HomeSection section : data.sections) {
                HomeSectionAdapter adapter = null;
                if (section.dataType == 1) {
                    adapter = new RecommendScrollerAdapter(fragment);
                } else if (section.dataType == 2) {
                    adapter = new RecommendIcon2X1Adapter(fragment);
                } else if (section.dataType == 3) {
                    adapter = new RecommendIcon1XAdapter(fragment);
                } else if (section.dataType == 4) {
                    adapter = new RecommendIcon2XAdapter(fragment);
                } else if (section.dataType == 5) {
                    adapter = new RecommendFirstSectionAdapter(fragment);
                } else if (section.dataType == 6) {
                    adapter = new HuocheSectionAdapter(fragment);
                } else if (section.dataType == 7) {
                    adapter = new AdSectionAdapter(fragment);
                } else if (section.dataType == 8) {
                    adapter = new RecommendScroller2Adapter(fragment);
                } else if (section.dataType == 9) {
                    adapter = new RecommendAudio3XAdapter(fragment);
                } else if (section.dataType == 10) {
                    adapter = new RecommendAudioListAdapter(fragment);
                }

                if (adapter!=null) {
                    adapter.setSection(section);
                    addAdapter(adapter);
                    count ++;
                }

                //历史记录，在第二个section后显示
                if (adapter != null && count == 2 && !fragment.listenMode) {
                    historyAdapter = new HomeHistoryAdapter(fragment.getContext());

                    addAdapter(historyAdapter);

                    // The query result arrives later in handleMessage; until then the history row
                    // has no records.
                    RecordDbHelper.getRecordByType(handler, RecordDbHelper.TYPE_WATCH);
                }
            }
            // With no usable section the footer is left out too, leaving the list empty.
            if (count > 0) {
                addAdapter(new HomeFooterAdapter(fragment));
            }
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        clearAdapters();
        this.homeData = null;
        notifyDataSetChanged();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case RecordDbHelper.MSG_RECORD_LIST:
                RecordList records = (RecordList) msg.obj;
                // Replies are dropped when no history row has been created to receive them.
                if (historyAdapter!=null) {
                    historyAdapter.setRecords(records);
                    historyAdapter.notifyDataSetChanged();

                    notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
    }

    public void reloadHistory() {
        RecordDbHelper.getRecordByType(handler, RecordDbHelper.TYPE_WATCH);
    }
}

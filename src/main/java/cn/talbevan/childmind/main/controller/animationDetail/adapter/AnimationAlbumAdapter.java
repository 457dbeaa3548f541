/*
 * Feeds a sectioned RecyclerView with one header and a two-column grid of chapter items, reading
 * all its data from the owning AnimationActivity. The header shows the series title and a
 * favourite control that calls back to the activity. Each chapter cell shows a cover and a title,
 * and marks the activity's current chapter with a thick border. Binding tags each cell with its
 * item, so a tap hands that chapter back to the activity.
 */
package cn.talbevan.childmind.main.controller.animationDetail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.base.adapter.ContentViewHolder;
import cn.talbevan.childmind.main.controller.animationDetail.AnimationActivity;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.utils.view.CircleTextImageView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.umeng.analytics.MobclickAgent;

/**
 * 动画详情专辑适配器
 */
public class AnimationAlbumAdapter extends BaseSectionRecyclerAdapter {

    AnimationActivity activity;


    public AnimationAlbumAdapter(AnimationActivity activity) {
        super(activity);
        this.activity = activity;
        columnCount = 2;
        setHeaderCount(1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_animation_album, parent, false);
        AnimationAlbumVC vc = new AnimationAlbumVC(view);
        // There is one listener per holder, and it reads the chapter from the view tag set in
        // onBindContentViewHolder, so it always sees the item of the latest bind rather than the
        // position at creation.
        vc.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                ChapterItem item = (ChapterItem) view.getTag(R.id.ptr_item_tag_id);
                activity.onChapterSelected(item);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        return vc;
    }

    @Override
    public int getContentItemCount() {
        // The content count comes straight from activity.chapterList.items; each bound position must index
        // into that list.
        return activity.chapterList.items.size();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseSectionHeaderHolder) {
            BaseSectionHeaderHolder vc = (BaseSectionHeaderHolder) holder;
            vc.titleView.setText(activity.serialDetail.getTitle());

            // For the user's own series the favourite control is hidden with INVISIBLE, not GONE,
            // so it still takes up its space in the header.
            if(activity.serialDetail.isMyDetial){
                vc.rightItemView.setVisibility(View.INVISIBLE);
            }else{
                vc.rightItemView.setVisibility(View.VISIBLE);
            }
            // isFav is an int flag: only 1 shows the selected icon, and any other value shows the
            // plain one.
            if (activity.serialDetail.isFav == 1) {

                vc.rightIcon.setImageResource(R.drawable.ic_fav_album_sel);
            } else {
                vc.rightIcon.setImageResource(R.drawable.ic_fav_album);
            }
        }
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AnimationAlbumVC) {
            AnimationAlbumVC vc = (AnimationAlbumVC) holder;
            ChapterItem item = activity.chapterList.items.get(position);
            vc.itemView.setTag(R.id.ptr_item_tag_id, item);
            bindItemBackground(position, vc);
            // This compares by reference, so only the very object held as currentChapter gets
            // border width 10; an equal item from a reloaded list would not.
            if (item == activity.currentChapter) {
                vc.cover.setBorderWidth(10);
            } else {
                vc.cover.setBorderWidth(0);
            }
            GlideHelper.display(vc.cover, item.getCover());
            vc.desc.setText(item.getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent) {
        // This assumes the base adapter's header holder is a BaseSectionHeaderHolder, and restyles
        // its right-side item from a text-and-arrow link into a favourite icon with a label.
        BaseSectionHeaderHolder vc = (BaseSectionHeaderHolder) super.onCreateHeaderView(parent);
        vc.rightTextView.setTextColor(mContext.getResources().getColor(R.color.child_color1));
        vc.rightTextView.setText("收藏专辑");
        vc.rightArrow.setVisibility(View.GONE);
        vc.rightIcon.setVisibility(View.VISIBLE);

        vc.rightIcon.setImageResource(R.drawable.ic_fav_album);
        vc.rightItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                //收藏、取消专辑
                activity.setFavorite(true);
                MobclickAgent.onEvent(activity, "click9");
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        return vc;
    }


    public class AnimationAlbumVC extends ContentViewHolder {

        @BindView(R.id.item_album_cover)
        public CircleTextImageView cover;
        @BindView(R.id.item_album_title)
        public TextView desc;

        public AnimationAlbumVC(View view) {
            super(view);
        }

    }

}

/*
 * Base for the home page section adapters. A section is attached through setSection, which copies
 * its contents into items and chooses between a one-row title header and plain top spacing. When
 * the header is bound, it shows the section title and an optional right-hand label. If the section
 * has a moreID, the header also gets a tappable area that opens the channel content screen.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeSection;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public abstract class HomeSectionAdapter extends BaseSectionRecyclerAdapter{
    public HomeRecommendFragment fragment;
    public HomeSection section;
    /**
     * Set to false before setSection to skip both the header row and the top spacing.
     */
    public boolean showHeader = true; //是否显示header

    public ArrayList<BaseDataItem> items = new ArrayList<>();

    /**
     * This constructor leaves fragment null, while onMoreClick and header binding read it, so
     * those paths need fragment set.
     */
    public HomeSectionAdapter(Context context) {
        super(context);
        setFooterMode(FOOTER_DIVIDER);
    }

    public HomeSectionAdapter(HomeRecommendFragment fragment) {
        super(fragment.getContext());
        this.fragment = fragment;
        if (footerMode != FOOTER_DIVIDER) {
            setFooterMode(FOOTER_DIVIDER);
        }
    }

    @Override
    public void onMoreClick() {
        // A moreID of 0 marks a section with no more target, so the tap does nothing.
        if (section!=null && section.moreID != 0) {
            ActivityLauncher.openChannelContent(fragment.getContext(), section.moreID, section.moreType, section.moreTitle);

        }
    }

    public void setSection(HomeSection section) {
        this.section = section;

        // Callers must pass a non-null section, since contents are read before any null check;
        // empty or null contents keep the previous items.
        if (this.section.contents != null && this.section.contents.size() > 0) {
            setItems(this.section.contents);
        }

        if (showHeader) {
            if (section != null && !StringUtils.isEmpty(section.dataName)) {
                setHeaderCount(1);
            } else {
                setTopSpace(ScreenUtils.dipToPx(15.0F));
            }
        }
    }

    public void setItems(ArrayList<? extends BaseDataItem> items) {
        // Copies into the adapter's own list, so later changes to the passed list are not seen
        // until setItems runs again.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        super.onBindHeaderViewHolder(holder, position);

        if (section != null && holder instanceof BaseSectionRecyclerAdapter.BaseSectionHeaderHolder) {
            final BaseSectionHeaderHolder header = (BaseSectionHeaderHolder) holder;

            if (fragment.listenMode)
                header.leftIcon.setImageResource(R.drawable.ic_header_music);

            // Header holders are reused between binds, so the right area is made visible again
            // each time before deciding whether to hide it.
            header.rightItemView.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(section.dataName)) {
                header.titleView.setText(section.dataName);
            }
            if (!StringUtils.isEmpty(section.posTitle)) {
                header.rightTextView.setText(section.posTitle);
            } else if (section.moreID == 0) {
                //无查看更多,隐藏
                header.rightItemView.setVisibility(View.GONE);
            }

            if (section.moreID != 0) {
                header.rightItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        onMoreClick();
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
            }
        }
    }

}

/*
 * A callback interface whose methods all have empty defaults, so a screen implements only the
 * calls its own lists make.
 */
package cn.talbevan.childmind.base.controller;

import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;

/**
 * Told by lists when the user picks something. Each implementer overrides the calls its lists
 * make; the others do nothing:
 * - onItemClicked: a home section item (HomeRecommendFragment), extra "tvMode" for the TV entry;
 * - onRecommendItemSelected: a shortcut entry of the audio screen's album list (AudioAlbumFragment);
 * - onChapterSelected / isChapterPlaying: a chapter of the cartoon screen (AnimationActivity).
 */
public interface ChapterSelectionListener {

    default void onItemClicked(Object item, String extra) {
    }

    default void onRecommendItemSelected(Object data, String name) {
    }

    default void onChapterSelected(ChapterItem chapter) {
    }

    /**
     * By default no chapter is reported as playing, for implementers that do not track playback.
     */
    default boolean isChapterPlaying(ChapterItem chapter) {
        return false;
    }
}

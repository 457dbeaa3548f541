/*
 * Static helpers that build one dialog each, copy the caller's arguments into it through setters,
 * and show it at once. The setters run before show(), because the first show() runs the dialog's
 * onCreate, which is where MedalDialog and PuzzleCompletedDialog read those values into their
 * views. Only showMedalDialog hands the instance back to the caller.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;

import cn.talbevan.utils.sharesdk.ShareDialog;
import cn.talbevan.utils.sharesdk.ShareTool;

/**
 * 对话框辅助创建工具，各个对话框统一在这里创建
 */

public class DialogHelper {

    /**
     * The listener goes in through the constructor rather than a setter; show() is called on the
     * new instance straight away.
     */
    public static void showParentUnlockDialog(Context context, ParentUnlockDialog.ParentUnlockListener parentUnlockListener) {
        new ParentUnlockDialog(context,parentUnlockListener).show();
    }

    public static void showPuzzleCompletedDialog(Context context, String content, PuzzleCompletedDialog.PuzzleListener listener) {
        PuzzleCompletedDialog completedDialog = new PuzzleCompletedDialog(context);
        completedDialog.setListener(listener);
        completedDialog.setDialogContent(content);
        completedDialog.show();
    }

    /**
     * Copies each argument into the new dialog with its own setter and then shows it; nothing is
     * returned, so the caller keeps no reference to it.
     */
    public static void showMarkingDialog(Context context,int cardId, int medalId, String medalTitle, int medalCount, boolean answeredRight, MedalDialogCallbacks.MedalDialogClickListener listener) {
        MedalDialogCallbacks dialog = new MedalDialogCallbacks(context);
        dialog.setListener(listener);
        dialog.setAnsweredRight(answeredRight);
        dialog.setDialogTitle(medalTitle);
        dialog.setMedalId(medalId);
        dialog.setMedalCount(medalCount);
        dialog.setCardId(cardId);
        dialog.show();
    }

    public static void showVersionUpgradeDialog(Context context) {
        new VersionUpgradeDialog(context).show();
    }

    /**
     * Builds a share dialog of type SHARE_CONTENT for the given content id, type and request flag,
     * and shows it.
     */
    public static void showContentShareDialog(Context context, String content_id, int type_new, boolean isRequest) {

        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setShareType(ShareTool.SHARE_CONTENT);
        shareDialog.setContent_id(content_id);
        shareDialog.setType_new(type_new);
        shareDialog.setIsRequest(isRequest);
        shareDialog.show();
    }

    /**
     * Same as the content share, but typed SHARE_MEDAL and also given the medal image resource and
     * the medal title.
     */
    public static void showMedalShareDialog(Context context,String medalTitle,String content_id, int type_new,int medalImage,boolean isRequest) {

        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setMedalImg(medalImage);
        shareDialog.setShareType(ShareTool.SHARE_MEDAL);
        shareDialog.setContent_id(content_id);
        shareDialog.setType_new(type_new);
        shareDialog.setIsRequest(isRequest);
        shareDialog.setMedalTitle(medalTitle);
        shareDialog.show();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it later; MedalDialog.dismiss also
     * cancels the ring animations.
     */
    public static MedalDialog showMedalDialog(Context context, String title, String content, int medalRes, int failType, int resultState, MedalDialog.MedalListener listener) {
        MedalDialog dialog = new MedalDialog(context);
        dialog.setDialogTitle(title);
        dialog.setDialogContent(content);
        dialog.setListener(listener);
        dialog.setMedalRes(medalRes);
        // failType comes first and resultState second, matching setResultState(failType, state).
        dialog.setResultState(failType, resultState);
        dialog.show();
        return dialog;
    }
}

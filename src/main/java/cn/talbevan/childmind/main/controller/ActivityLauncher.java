/*
 * Static helpers that each build an explicit Intent, fill its extras and start the target activity
 * from the given context. The extra keys are the only contract with each target screen, so
 * renaming one here breaks it unless the target reads the new key. Some helpers leave extras out
 * when values are null or empty, and openAudio and openFilterResult may start nothing at all.
 */
package cn.talbevan.childmind.main.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.talbevan.childmind.main.controller.ContentList.ChannelContentActivity;
import cn.talbevan.childmind.main.controller.ContentList.FilterResultActivity;
import cn.talbevan.childmind.main.controller.HomeAccount.AboutActivity;
import cn.talbevan.childmind.main.controller.HomeAccount.LoginActivity;
import cn.talbevan.childmind.main.controller.HomeAccount.MedalListActivity;
import cn.talbevan.childmind.main.controller.HomeHonor.HonorMarkingHistory;
import cn.talbevan.childmind.main.controller.HomeHonor.HonorMedalActivity;
import cn.talbevan.childmind.main.controller.HomeHonor.HonorRatingActivity;
import cn.talbevan.childmind.main.controller.Search.SearchActivity;
import cn.talbevan.childmind.main.controller.animationDetail.AnimationActivity;
import cn.talbevan.childmind.main.controller.audioDetail.AudioActivity;
import cn.talbevan.childmind.main.controller.download.AnimationLevelTwoActivity;
import cn.talbevan.childmind.main.controller.download.DownloadActivity;
import cn.talbevan.childmind.main.controller.download.DownloadChapterListActivity;
import cn.talbevan.childmind.main.controller.favorite.FavoriteActivity;
import cn.talbevan.childmind.main.controller.puzzleGame.PuzzleActivity;
import cn.talbevan.childmind.main.controller.record.RecordActivity;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.JsonObj.System.SceneObj;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.view.web.WebBrowseActivity;

public class ActivityLauncher {

	/**
	 * Types 1 and 2 open the animation screen with that value as serialType. Any other type goes
	 * to audio, which always starts because the serial id passed is a non-null literal.
	 */
	public static void openDownloadItem(Context context, DownloadItem item){
		if(item.getType() == 1){
			openAnimation(context, 1, item.getSerialId(), item.getContentId());
		}else if(item.getType() == 2){
			openAnimation(context, 2, item.getSerialId(), item.getContentId());
		}else{
			openAudio(context, "MyDownSerialID", item.getContentId());
		}
	}
	
	
    /**
     * 播放动画
     * 
     * @param serialType
     *            动画类型
     * @param serialId
     *            动画系列id
     * @param episodeId
     *            集数id
	 * @param tvMode 是否以电视模式打开
     */
    public static void openAnimation(Context context, int serialType,
			String serialId, String episodeId, boolean tvMode) {
    	// Keys serialType, serialID and setID are shared with openDownloadChapterList, which sends
    	// the first two.
    	Intent intent = new Intent();
    	intent.putExtra("serialType", serialType);
    	intent.putExtra("serialID", serialId);
    	intent.putExtra("setID", episodeId);
    	intent.putExtra("tvMode", tvMode);
    	intent.setClass(context, AnimationActivity.class);
    	context.startActivity(intent);
	}
    
    /**
     * Same as the five-argument form with tvMode false.
     */
    public static void openAnimation(Context context, int serialType,
            String serialId, String episodeId){
    	openAnimation(context, serialType, serialId, episodeId, false);
    	
    }
    

	/**
	 * 播放
	 * 
	 * @param serialId
	 *            系列id
	 * @param episodeId
	 *            集数id
	 */
	public static void openAudio(Context context, String serialId, String episodeId) {
		// Does nothing when serialId is null and AudioActivity has no play list. A null serialId
		// still starts the screen if a list exists.
		if(serialId != null || AudioActivity.hasPlayList()){
			Intent intent = new Intent();
			intent.setClass(context, AudioActivity.class);
			intent.putExtra("EXTRA_SERIAL_ID", serialId);
			intent.putExtra("EXTRA_SET_ID", episodeId);
			context.startActivity(intent);
		}
	}
    
    public static void openDownloadChapterList(Context context, int serialType, String serialId) {
    	Intent intent = new Intent();
    	intent.putExtra("serialType", serialType);
    	intent.putExtra("serialID", serialId);
    	intent.setClass(context, DownloadChapterListActivity.class);
    	context.startActivity(intent);
	}
    
    public static void openDownload(Context context) {
    	 Intent intent = new Intent();
         intent.setClass(context,DownloadActivity.class);
         context.startActivity(intent);
    }

    public static void openRecord(Context context) {
         Intent intent = new Intent();
         intent.setClass(context, RecordActivity.class);
         context.startActivity(intent);
	}

	/**
	 * Sends the record type in a Bundle under RecordActivity's key; the one-argument openRecord
	 * sends no type.
	 */
	public static void openRecord(Context context, int recordType) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt(RecordActivity.EXTRA_RECORD_TYPE, recordType);
		intent.putExtras(bundle);
		intent.setClass(context, RecordActivity.class);
		context.startActivity(intent);
	}
    public static void openFavorite(Context context){
        Intent intent = new Intent();
        intent.setClass(context, FavoriteActivity.class);
        context.startActivity(intent);
    }
    /**
     * videoUrl travels under the key "video".
     */
    public static void openPuzzle(Context context, int gameId, String videoUrl){
        Intent intent=new Intent();
        intent.setClass(context, PuzzleActivity.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("video", videoUrl);
        context.startActivity(intent);
    }
	public static void openLogin(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public static void openWebBrowse(Context context, String url, String title){
		Intent intent=new Intent();
		intent.setClass(context, WebBrowseActivity.class);
		Bundle bundle=new Bundle();
		// A null or empty url leaves the key out entirely, while title is always put, even when
		// null.
		if(!StringUtils.isEmpty(url))
			bundle.putString("url", url);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public static void openChannelContent(Context context, int channelId, int channelType, String title){
		Intent intent = new Intent();
		intent.setClass(context, ChannelContentActivity.class);
		intent.putExtra("channelID", channelId);
		intent.putExtra("channelType", channelType);

		// Without a title the channelName extra is absent, not null.
		if(title != null){
			intent.putExtra("channelName", title);
		}
		context.startActivity(intent);
	}
	
	//ageObj 和 sceneObj 不能都为空
	public static void openFilterResult(Context context, AgeObj ageObj, SceneObj sceneObj) {
		// Returns without starting anything when both filters are null.
		if(ageObj == null && sceneObj == null)
			return;
		
		
		Intent intent = new Intent();
		
		// When both are given, only ageObj is sent; each travels as its toString text.
		if(ageObj != null){
			intent.putExtra("ageObj", ageObj.toString());
		}else {
			intent.putExtra("sceneObj", sceneObj.toString());
		}
		
		intent.setClass(context, FilterResultActivity.class);
		context.startActivity(intent);
	}
	public static void openSearch(Context context){
		Intent intent = new Intent();
		intent.setClass(context, SearchActivity.class);
		context.startActivity(intent);
	}

    public static void openMedalList(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MedalListActivity.class);
        context.startActivity(intent);
    }


    public static void openAbout(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		context.startActivity(intent);
    }


	public static void openAnimationLevelTwo(Context context, String serial) {
	    Intent intent = new Intent();
	    Bundle bundle = new Bundle();
        // The serial string is passed as is under SerialJson, with no parsing here.
        bundle.putString("SerialJson", serial);
	    intent.setClass(context, AnimationLevelTwoActivity.class);
	    intent.putExtras(bundle);
	    context.startActivity(intent);
    }

    /**
     * 打开宝宝今日评分历史
     */
    public static void openHonorMarkingHistory(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HonorMarkingHistory.class);
        context.startActivity(intent);
    }

    /**
     * 打开宝宝荣耀勋章界面
     */
    public static void openHonorMedal(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HonorMedalActivity.class);
        context.startActivity(intent);
    }

    /**
     * 打开宝宝今日评分界面
     */
    public static void openHonorRating(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HonorRatingActivity.class);
        context.startActivity(intent);
    }

}

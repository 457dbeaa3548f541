/*
 * Shows a dialog of four share targets, two WeChat and two QQ, and passes the collected share data
 * to ShareTool when one is tapped. The setters both keep fields and fill hashMap, which is the
 * payload every share call receives. onCreate disables all targets, and only a successful server
 * request for title, text, image and link, made when isRequest was set beforehand, enables them.
 * The content ids and the chosen target are saved in SPF, so the static postShare can report the
 * share later without the dialog instance.
 */
package cn.talbevan.utils.sharesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.other.LoadingDialog;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.json.JSONBean;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.HashMap;

@NBSInstrumented
public class ShareDialog extends AlertDialog implements View.OnClickListener {

    ImageView ivClose;
    TextView wechat;
    TextView wechatmoments;
    TextView tencentqq;
    TextView qzone;
    private String imagepath;
    private String title;
    private String content;
    private String imageUrl;
    private String titleUrl;
    private int shareType;
    private String skipUrl;
    private String shareId;
    private int type_new;
    private String content_id;
    private Context context;
    /**
     * These are share target codes: onClick stores one in SPF for postShare, and doShare switches
     * on them.
     */
    public static final int TYPE_SINA_BLOG = 1;
    public static final int TYPT_TENCENT_BLOG = 2;
    public static final int TYPE_QQ_ZONE = 3;
    public static final int TYPE_WECHAT_MONENT = 4;
    public static final int TYPE_QQ = 5;
    public static final int TYPE_WECHAT = 6;
    /**
     * This is read only once in onCreate, so it must be set before the dialog is first shown.
     */
    private boolean isRequest = false;
    /**
     * This is the share payload passed to ShareTool. The setters only add or overwrite keys and
     * never remove any, so a dialog given new content keeps older keys such as medalImg.
     */
    HashMap<String, Object> hashMap = new HashMap<>();

    public ShareDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    private LayoutInflater mInflater;
    LoadingDialog loadingDialog;


    private View mView;

    /**
     * Uses the dialog style and keeps the context, which every ShareTool created in onClick and
     * doShare receives.
     */
    public ShareDialog(Context context) {
        super(context, R.style.dialog);
        this.loadingDialog = new LoadingDialog(context);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_select);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        wechat = (TextView) findViewById(R.id.wechat);
        wechatmoments = (TextView) findViewById(R.id.wechatmoments);
        tencentqq = (TextView) findViewById(R.id.tencentqq);
        qzone = (TextView) findViewById(R.id.qzone);

        ivClose.setOnClickListener(this);
        wechatmoments.setOnClickListener(this);
        wechat.setOnClickListener(this);
        tencentqq.setOnClickListener(this);
        qzone.setOnClickListener(this);

        // Targets start disabled, and only the success branch of requestShare turns them back on,
        // so without a successful request none of them can be tapped.
        wechatmoments.setEnabled(false);
        wechat.setEnabled(false);
        tencentqq.setEnabled(false);
        qzone.setEnabled(false);

        // The request runs after the views are found because its success callback enables these
        // buttons.
        if (isRequest) {
            requestShare();
        }
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;

    }

    public void setIsRequest(boolean isRequest) {
        this.isRequest = isRequest;
    }

    /**
     * This overloads rather than overrides AlertDialog.setTitle(CharSequence): a String argument
     * selects this version, which stores the text for sharing and does not set the dialog's own
     * title.
     */
    public void setTitle(String title) {
        this.title = title;
        hashMap.put("title", title);

    }

    public void setContent(String content) {
        this.content = content;
        hashMap.put("content", content);
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
        hashMap.put("imagepath", imagepath);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        hashMap.put("imageUrl", imageUrl);
    }

    public void setSkipUrl(String skipUrl) {
        this.skipUrl = skipUrl;
        hashMap.put("skipUrl", skipUrl);
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
        hashMap.put("shareId", shareId);
    }

    /**
     * The medal values go only into the payload, not into fields.
     */
    public void setMedalImg(int medalImg) {
        hashMap.put("medalImg", medalImg);
    }

    public void setMedalTitle(String medalTitle) {
        hashMap.put("medalTitle", medalTitle);
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public void setType_new(int type_new) {
        this.type_new = type_new;
    }


    /**
     * Sends type 1 with the content id and type_new. Both ids are saved to SPF first, so postShare
     * can send them later even after this dialog is gone.
     */
    public void requestShare() {
        HttpUnit unit = new HttpUnit();
        unit.put("type", 1);
        unit.put("content_id", content_id);
        unit.put("type_new", type_new);

        SPF.setPostShareId(content_id);
        SPF.setTypeNew(type_new);
        ContentHttpHelper.requestGet(URLCenter.getShare(), unit, new JsonBeanHttpResponseHandler(ShareItem.class) {

            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean result, ResultJBean rjb, String errorMsg) {
                handleResult(handler, (ShareItem) result, rjb, errorMsg);
            }

            public void handleResult(JsonBeanHttpResponseHandler handler, ShareItem result, ResultJBean rjb,
                                     String errorMsg) {

                Log.i("share", "share==" + result);
                if (errorMsg == null) {
                    // A non-zero res_code with no error message does nothing: there is no toast,
                    // and the targets stay disabled.
                    if (result.res_code == 0){
                        // Going through the setters updates both the fields and hashMap, so the
                        // server values replace any that were set earlier.
                        ShareDialog.this.setContent(result.share_content);
                        ShareDialog.this.setTitle(result.share_title);
                        ShareDialog.this.setImageUrl(result.share_img);
                        ShareDialog.this.setSkipUrl(result.share_url);
                        wechatmoments.setEnabled(true);
                        wechat.setEnabled(true);
                        tencentqq.setEnabled(true);
                        qzone.setEnabled(true);
                    }
                } else {
                    ToastHelper.show("分享数据请求失败");
                }


            }
        });

    }

    /**
     * Static, so it works without a dialog: it reports with type 2 the content id, type_new and
     * the last chosen target, all read from SPF, which requestShare and onClick fill. The response
     * is only logged.
     */
    public static void postShare() {

        HttpUnit unit = new HttpUnit();
        unit.put("type", 2);
        unit.put("content_id", SPF.getPostShareId());
        unit.put("share_type", SPF.getShareType());
        unit.put("type_new", SPF.getTypeNew());

        ContentHttpHelper.requestGet(URLCenter.getShare(), unit, new JsonBeanHttpResponseHandler(ShareItem.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean result, ResultJBean rjb, String errorMsg) {
                handleResult(handler, (ShareItem) result, rjb, errorMsg);
            }

            public void handleResult(JsonBeanHttpResponseHandler handler, ShareItem item, ResultJBean rjb,
                                     String errorMsg) {

                Log.i("postshare", "share==" + item);
            }
        });

    }


    /**
     * Maps a target code to a ShareTool call: WeChat targets get the payload through the
     * constructor, and QQ targets through setTencentqqParams. Codes without a case, such as
     * TYPE_SINA_BLOG, share nothing.
     */
    public void doShare(int type) {
        switch (type) {

            case TYPE_QQ_ZONE:
                new ShareTool(context, QZone.NAME, shareType).setTencentqqParams(hashMap);
                break;
            case TYPE_WECHAT_MONENT:

                new ShareTool(context, ShareTool.WECHAT_MOMENTS, shareType, hashMap);
                break;
            case TYPE_QQ:
                new ShareTool(context, QQ.NAME, shareType).setTencentqqParams(hashMap);

                break;
            case TYPE_WECHAT:
                new ShareTool(context, ShareTool.WECHAT_FRIEND, shareType, hashMap);

                break;
        }


    }


    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Uses the same target mapping as doShare and also records the chosen code in SPF for
        // postShare. The close button only dismisses the dialog.
        switch (v.getId()) {

            case R.id.wechat:

                new ShareTool(context, ShareTool.WECHAT_FRIEND, shareType, hashMap);
                SPF.setShareType(TYPE_WECHAT);
                break;
            case R.id.ivClose:
                this.dismiss();
                break;
            case R.id.wechatmoments:

                new ShareTool(context, ShareTool.WECHAT_MOMENTS, shareType, hashMap);
                SPF.setShareType(TYPE_WECHAT_MONENT);
                break;
            case R.id.tencentqq:
                new ShareTool(context, QQ.NAME, shareType).setTencentqqParams(hashMap);
                SPF.setShareType(TYPE_QQ);
                break;
            case R.id.qzone:
                new ShareTool(context, QZone.NAME, shareType).setTencentqqParams(hashMap);
                SPF.setShareType(TYPE_QQ_ZONE);
                break;
        }
        NBSEventTraceEngine.onClickEventExit();


    }

}

/*
 * An upgrade prompt that reads the version, description, download URL and force flag from
 * DataCenter.getSystemObj(). A forceUpdate of 0 makes the dialog cancelable. Any other value makes
 * the back button and the close button do nothing, and keeps the dialog open after the download
 * page is launched. The update button opens the URL with an ACTION_VIEW intent.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.utils.StringUtils;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class VersionUpgradeDialog extends BaseDialog implements View.OnClickListener {

    private TextView titleView;
    private TextView contentView;
    private View closeButton;
    private View updateButton;
    private Context context;
    private boolean cancelable;

    protected VersionUpgradeDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        // The flag is read once, at construction. Later changes to forceUpdate do not affect a
        // dialog that already exists.
        cancelable = DataCenter.getSystemObj().forceUpdate == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_upgrade);
        titleView = (TextView) findViewById(R.id.title);
        updateButton = findViewById(R.id.dialog_update);
        contentView = (TextView) findViewById(R.id.tvContent);
        closeButton = findViewById(R.id.closed);
        // Lets a long description scroll inside the text view.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        updateButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        setCancelable(cancelable);

        // If the version or description is empty, the layout's default text is kept.
        if (!StringUtils.isEmpty(DataCenter.getSystemObj().version)) {
            titleView.setText("新版本：v" + DataCenter.getSystemObj().version);
        }
        if (!StringUtils.isEmpty(DataCenter.getSystemObj().description)) {
            contentView.setText(DataCenter.getSystemObj().description);
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.closed:
                // With a forced update, the close button does nothing.
                if (cancelable)
                dismiss();
                break;
            case R.id.dialog_update:
                // If the URL is empty, tapping update does nothing.
                if (!StringUtils.isEmpty(DataCenter.getSystemObj().donwloadURL)) {
                    String url = DataCenter.getSystemObj().donwloadURL;
                    if(!url.contains("http")){
                        url = "http://"+url;
                    }
                    Uri uri = Uri.parse(url);
                    // ACTION_VIEW hands the URL to whichever app handles it, typically a browser,
                    // and it is started with the dialog's context.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                    // A forced update stays on screen after the download page opens.
                    if (cancelable)
                    dismiss();
                }
                break;
            default:
                break;

        }
        NBSEventTraceEngine.onClickEventExit();
    }
}

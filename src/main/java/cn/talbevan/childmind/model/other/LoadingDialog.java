package cn.talbevan.childmind.model.other;

import android.content.Context;
import android.os.Bundle;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;

/**
 * A small spinner dialog ("请稍候…") for waits the user should not tap through.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base_loading);
    }
}

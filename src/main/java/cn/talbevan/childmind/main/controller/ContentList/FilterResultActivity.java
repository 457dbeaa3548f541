/*
 * Shows a plain page titled with the name of the age or scene passed in as JSON, falling back to
 * TITLE. The age extra wins when both are set. An empty or unparsable extra, or an object without
 * a name, leaves name null, and the page then shows TITLE alone.
 */
package cn.talbevan.childmind.main.controller.ContentList;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.JsonObj.System.SceneObj;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.json.JSONBean;

/**
 * 筛选结果 (ActivityLauncher.openFilterResult with "ageObj" or "sceneObj" as JSON): a plain page
 * with its title, the age's or scene's name.
 */
public class FilterResultActivity extends BaseActivity {

    public static final String TITLE = "筛选结果";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        String name = null;
        String ageJson = getIntent().getStringExtra("ageObj");
        String sceneJson = getIntent().getStringExtra("sceneObj");
        if (!StringUtils.isEmpty(ageJson)) {
            AgeObj ageObj = JSONBean.getJSONBean(ageJson, AgeObj.class);
            name = ageObj != null ? ageObj.ageName : null;
        } else if (!StringUtils.isEmpty(sceneJson)) {
            SceneObj sceneObj = JSONBean.getJSONBean(sceneJson, SceneObj.class);
            name = sceneObj != null ? sceneObj.sceneName : null;
        }
        // Example: an age whose ageName is set gives that name as the nav title and TITLE, a
        // full-width colon and the name as the body text.
        topNavBarView.navTitleView.setText(StringUtils.isEmpty(name) ? TITLE : name);
        ((TextView) findViewById(R.id.plain_page_text)).setText(StringUtils.isEmpty(name) ? TITLE : TITLE + "：" + name);
    }
}

/*
 * Supplies the fixed age and scene options used for filtering and shows them in small drop-down
 * popups. The option lists are static and built lazily on first request, then shared by every
 * caller and adapter for the life of the process. Each popup is a ListView inside a 120dp
 * DMPopupWindow centered under its anchor. Tapping a row dismisses the popup and forwards the
 * click, with the row position, to the caller's listener.
 */
package cn.talbevan.childmind.main.controller.Popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.JsonObj.System.SceneObj;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.view.DMPopupWindow;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Date;

public class FilterPopup {

    /**
     * Once getAges has run, ages holds IDs 1 to 4 followed by ID 0, while agesWithAll holds only
     * IDs 1 to 4.
     */
    private static ArrayList<AgeObj> ages = new ArrayList<>();
    private static ArrayList<AgeObj> agesWithAll = new ArrayList<>();
    private static ArrayList<SceneObj> scenes = new ArrayList<>();

    public static ArrayList<SceneObj> getScenes(){
        // Built once, on the first call that finds the list empty; scene IDs 0 to 3 match their
        // list positions.
        if (scenes.size() == 0) {
            for (int i=0; i<4; i++) {
                SceneObj scene = new SceneObj();
                scene.sceneID = i;
                if (i == 0) {
                    scene.sceneName = "叫早";
                    scene.sceneImgRes = R.drawable.icon_scene0;
                } else if (i == 1) {
                    scene.sceneName = "哄睡";
                    scene.sceneImgRes = R.drawable.icon_scene1;
                } else if (i == 2) {
                    scene.sceneName = "习惯";
                    scene.sceneImgRes = R.drawable.icon_scene2;
                } else if (i == 3) {
                    scene.sceneName = "学习";
                    scene.sceneImgRes = R.drawable.icon_scene3;
                }
                scenes.add(scene);
            }
        }
        return scenes;
    }

    public static ArrayList<AgeObj> getAgesWithAll(){
        // Called for its side effect, since agesWithAll is only filled inside getAges.
        getAges();
        return agesWithAll;
    }

    public static AgeObj getAgeForBirthday(Date date) {

        Date now = new Date();

        //按每年365天计算年龄
        double year = (now.getTime() * 1.0 / 1000.0 - date.getTime() / 1000) / (86400 * 365);
        AgeObj age = null;
        if (year > 6) {
            // Indexes rely on the order built in getAges, where positions 0 to 3 hold IDs 1 to 4.
            // Example: a child born 2.5 years ago gives year 2.5, fails the >6 and >3 tests,
            // passes >1, and gets position 1, which is ID 2. A future date gives a negative year
            // and falls to position 0.
            age = getAges().get(3);
        } else if (year > 3) {
            age = getAges().get(2);
        } else if (year > 1) {
            age = getAges().get(1);
        } else {
            age = getAges().get(0);
        }
        return age;
    }

    public static ArrayList<AgeObj> getAges(){

        if (ages.size() == 0) {

            AgeObj ageAll = null;
            for (int i=0; i<5; i++) {
                AgeObj age = new AgeObj();
                age.ageID = i;
                if (i == 0) {
                    age.ageImgRes = R.drawable.icon_age0;
                    age.ageName = "全部";
                    ageAll = age;
                } else if (i == 1) {
                    age.ageImgRes = R.drawable.icon_age1;
                    age.ageName = "1岁以下";
                } else if (i == 2) {
                    age.ageImgRes = R.drawable.icon_age2;
                    age.ageName = "1-2岁";
                } else if (i == 3) {
                    age.ageImgRes = R.drawable.icon_age3;
                    age.ageName = "3-5岁";
                } else if (i == 4) {
                    age.ageImgRes = R.drawable.icon_age4;
                    age.ageName = "6岁以上";
                }
                ages.add(age);
            }

            // agesWithAll is copied before the reorder and then loses ID 0, while ages moves ID 0
            // from the front to the end.
            agesWithAll.addAll(ages);

            if (ageAll != null) {
                ages.remove(ageAll); //ALL放在最后
                agesWithAll.remove(ageAll);
                ages.add(ageAll);
            }

        }

        return ages;
    }

    public static void showAgePopup(Context context, boolean withAll,
                                 View anchor,
                                 final AdapterView.OnItemClickListener listener) {

        ListView listView = new ListView(context);
        final DMPopupWindow popup = new DMPopupWindow(listView, ScreenUtils.dipToPx(context, 120), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));

        // The x offset puts the popup's middle under the anchor's middle. Example: with an anchor
        // 200px wide at a density where 60dp is 120px, the offset is 100 - 120 = -20px for a 240px
        // popup.
        popup.showAsDropDown(anchor, anchor.getWidth() / 2 - ScreenUtils.dipToPx(context, 60), 0);

        listView.setDividerHeight(1);

        // withAll picks which cached list backs the rows, so the position passed to listener
        // indexes that same list.
        if (withAll)
            listView.setAdapter(new AgeAdapter(context, getAgesWithAll()));
        else
            listView.setAdapter(new AgeAdapter(context, getAges()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // The popup is dismissed before the listener runs; a null listener just closes it.
                popup.dismiss();
                if (listener!=null)
                    listener.onItemClick(parent, view, position, id);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    public static void showScenePopup(Context context, View anchor, final AdapterView.OnItemClickListener listener) {

        ListView listView = new ListView(context);
        listView.setDividerHeight(1);
        final DMPopupWindow popup = new DMPopupWindow(listView, ScreenUtils.dipToPx(context, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));

        popup.showAsDropDown(anchor, anchor.getWidth() / 2 - ScreenUtils.dipToPx(context, 60.0F), 0);

        // Rows come straight from getScenes, so a click position equals the scene's sceneID.
        listView.setAdapter(new SceneAdapter(context));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                popup.dismiss();
                if (listener!=null)
                    listener.onItemClick(parent, view, position, id);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }


}

/*
 * Lists the marking categories currently selected in UserMedalCenter as a multiple-choice list for
 * today's rating. onCreate loads the dialog's items and then builds the list through onConfirm.
 * The items button opens MarkingDialog, whose confirm calls onConfirm again and rebuilds the list
 * with nothing checked. The confirm button adds one behaviour honour for each checked row and
 * closes the screen.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.main.dialog.MarkingDialog;
import cn.talbevan.childmind.model.JsonObj.Content.MarkItem;
import cn.talbevan.childmind.model.data.UserMedalCenter;

/**
 * 宝宝今日评分 (ActivityLauncher.openHonorRating; the 21:00 reminder notification opens it): the
 * categories chosen in MarkingDialog; the parent marks those the child did well today, and confirm
 * counts one good-behaviour honour for each.
 */
public class HonorRatingActivity extends BaseActivity implements MarkingDialog.MarkingListener {

    public static final String TITLE = "宝宝今日评分";

    private ListView listView;
    private MarkingDialog markingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_honor_rating);
        topNavBarView.navTitleView.setText(TITLE);
        listView = (ListView) findViewById(R.id.rating_list);
        // This activity is both the dialog's host and its listener, so the dialog's confirm comes
        // back to onConfirm below.
        markingDialog = new MarkingDialog(this, this);
        // With nothing saved yet, the dialog fills in its default categories.
        markingDialog.loadItems();
        // Called directly to show the list once at start; listView must already be found, because
        // onConfirm uses it.
        onConfirm();
        findViewById(R.id.rating_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markingDialog.show();
            }
        });
        findViewById(R.id.rating_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: three checked rows add three TYPE_BEHAVIOR honours. With none checked,
                // nothing is added, but the screen still closes.
                for (int i = listView.getCheckedItemCount(); i > 0; i--) {
                    UserMedalCenter.addHonorTimes(UserMedalCenter.TYPE_BEHAVIOR);
                }
                finish();
            }
        });
    }

    /** MarkingDialog confirmed (or first load): lists the selected categories, none marked. */
    @Override
    public void onConfirm() {
        // The names keep the order of getSelectedItems, and that order is the row order.
        List<MarkItem> items = UserMedalCenter.getMarkObj().getSelectedItems();
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        // Drops the checks of the previous list so a new category set always starts unmarked.
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }
}

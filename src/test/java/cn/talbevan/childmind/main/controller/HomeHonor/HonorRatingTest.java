/*
 * Drives the honour rating screen end to end. It opens the screen through ActivityLauncher and
 * checks the default category list. It then uses the marking dialog to replace one selected
 * category with an unselected one, marks two rows, confirms, and checks the behaviour honour count
 * and that the screen finishes.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.data.UserMedalCenter;

@RunWith(RobolectricTestRunner.class)
public class HonorRatingTest {

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Joins each item's toString with spaces and trims the trailing space; an empty list gives
        // "".
        for (int i = 0; i < list.getCount(); i++) sb.append(list.getItemAtPosition(i)).append(' ');
        return sb.toString().trim();
    }

    // The default categories; MarkingDialog swaps one and the list follows; two marked count two good-behaviour honours.
    @Test
    public void ratesSelectedCategories() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.openHonorRating(host);
        HonorRatingActivity a = Robolectric.buildActivity(HonorRatingActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = (ListView) a.findViewById(R.id.rating_list);
        assertEquals("乖乖吃饭 讲卫生 讲礼貌", names(list));
        a.findViewById(R.id.rating_items).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        GridView selected = (GridView) d.findViewById(R.id.selected), unselected = (GridView) d.findViewById(R.id.unselected);
        // The clicks carry no view, only positions. Position 2 of selected (讲礼貌) is dropped, and
        // position 1 of unselected (帮做家务) is added at the end, as the next assert shows.
        selected.performItemClick(null, 2, 2);
        unselected.performItemClick(null, 1, 1);
        d.findViewById(R.id.confirm).performClick();
        assertEquals("乖乖吃饭 讲卫生 帮做家务", names(list));
        // Rows 0 and 2 are marked; confirming counts each marked row as one behaviour honour,
        // hence 2.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        a.findViewById(R.id.rating_confirm).performClick();
        assertEquals(2, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_BEHAVIOR));
        assertTrue(a.isFinishing());
    }
}

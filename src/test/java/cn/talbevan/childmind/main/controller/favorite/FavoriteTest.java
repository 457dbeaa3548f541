/*
 * Checks FavoriteActivity's tabs against favourites set on TestServer through the app's own
 * request helper. fav() waits for each server answer, then a new activity is built; the tab
 * fragment is found by class, its list is polled until a row with the wanted title appears, and
 * the row is clicked to read the intent it starts. idle and findText come from DownloadTest.
 */
package cn.talbevan.childmind.main.controller.favorite;

import static cn.talbevan.childmind.download.DownloadTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.utils.view.ptr.PtrListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    // Favourites added through the server show in their tabs, and each row opens its serial.
    @Test
    public void tabsListFavouritesAndRowsOpenSerials() throws Exception {
        // Favourite types 3, 2 and 1 each go to their own tab; a chapter id marks a chapter, a
        // serial id marks a whole serial.
        fav(3, null, "300101", true);
        fav(2, null, "200101", true);
        fav(1, "1001", null, true);
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertEquals("3001", click(activity, AudioFavoriteFragment.class, "睡前故事").getStringExtra("EXTRA_SERIAL_ID"));
        // The second audio row is a list row, not a serial; it opens the special favourites
        // serial.
        assertEquals("MyFavSerialID", click(activity, AudioFavoriteFragment.class, "我喜欢的").getStringExtra("EXTRA_SERIAL_ID"));
        Intent open = click(activity, NurseryRhymeFavoriteFragment.class, "快乐儿歌");
        assertEquals("2001", open.getStringExtra("serialID"));
        assertEquals(2, open.getIntExtra("serialType", 0));
        // Selects the third page so its fragment and view exist before page() looks for them.
        activity.mViewPager.setCurrentItem(2);
        open = click(activity, AnimationFragment.class, "小熊冒险记");
        assertEquals("1001", open.getStringExtra("serialID"));
        assertEquals(1, open.getIntExtra("serialType", 0));
    }

    // With no favourites the tab says so; a favourite's "ActionFavUpdate" reloads that tab on return.
    @Test
    public void emptyTabThenFavUpdateReloadsIt() throws Exception {
        // Clears every nursery-rhyme serial and chapter, so the tab starts empty whatever earlier
        // runs left behind.
        for (String serial : new String[] {"2001", "2002"}) fav(2, serial, null, false);
        for (String chapter : new String[] {"200101", "200102", "200103", "200201", "200202"}) fav(2, null, chapter, false);
        ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
        View page = page(controller.get(), NurseryRhymeFavoriteFragment.class);
        TextView empty = null;
        // Polls up to 100 times until the empty-state text exists and is shown.
        for (int i = 0; i < 100 && (empty == null || !empty.isShown()); i++, idle(100)) empty = findText(page, "您还没有收藏作品");
        assertTrue(empty.isShown());

        fav(2, null, "200202", true);
        // Pause and resume act as a return to the screen, which reloads the tab after the new
        // favourite.
        controller.pause().resume();
        waitRow(list(page), "数字歌");
        assertFalse(empty.isShown());
    }

    private static Intent click(FavoriteActivity activity, Class<?> tab, String title) throws Exception {
        ListView list = list(page(activity, tab));
        int position = waitRow(list, title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Searches every row on each pass and throws with the missing title after 100 passes.
     */
    private static int waitRow(ListView list, String title) throws Exception {
        for (int i = 0; i < 100; i++, idle(100)) {
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                TextView text = (TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.tvTitle);
                if (text != null && title.contentEquals(text.getText())) return p;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Null when no fragment of that class is attached.
     */
    private static View page(FavoriteActivity activity, Class<?> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return f.getView();
        }
        return null;
    }

    private static ListView list(View page) {
        return ((PtrListView) page.findViewById(R.id.listView)).getListView();
    }

    private static void fav(int type, String serialId, String contentId, boolean on) throws Exception {
        String[] answer = {null};
        // `"" + error` turns a null error into "null", so the callback always leaves a non-null
        // answer, and "null" alone means success.
        ContentHttpHelper.requestContentFavState(type, serialId, contentId, on, error -> answer[0] = "" + error);
        for (int i = 0; i < 100 && answer[0] == null; i++) idle(100);
        assertEquals("null", answer[0]);
    }
}

/*
 * The audio favorites list: type 3 drives its requests and opens items as audio.
 */
package cn.talbevan.childmind.main.controller.favorite;

public class AudioFavoriteFragment extends FavoriteListFragment {
    @Override
    protected int getFavoriteType() {
        return 3;
    }
}

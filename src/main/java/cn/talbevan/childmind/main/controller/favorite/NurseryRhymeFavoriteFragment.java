/*
 * The nursery-rhyme favorites list: type 2 drives its requests and opens items through
 * openAnimation.
 */
package cn.talbevan.childmind.main.controller.favorite;

public class NurseryRhymeFavoriteFragment extends FavoriteListFragment {
    @Override
    protected int getFavoriteType() {
        return 2;
    }
}

/*
 * Drives a ViewPager whose tabs come from a stored tab-config string: the constructor maps each
 * pager position to a tab id, and subclasses build the fragment for a tab id in getItem. Fragments
 * are cached in a sparse array keyed by tab id, not by position. They are created lazily when the
 * pager instantiates a page and set back to null when it is destroyed. The multicheck methods and
 * refreshAdapter fan out over every cached fragment and its adapter, and switching pages cancels
 * multicheck in all of them.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.fragments.MyFragment;
import com.mp3.music.player.invenio.musicplayer.interfaces.HasMulticheckAndListensToDownloadedTracks;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.web.debug.DebugInfoSender;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, HasMulticheckAndListensToDownloadedTracks {
    protected final String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Pager position to tab id, filled from the tab config in the constructor; positions outside
     * 0..TAB_COUNT-1 have no entry.
     */
    protected HashMap<Integer, Integer> map = new HashMap<>();
    /**
     * Cached fragments keyed by tab id; a destroyed page keeps its key with a null value, so every
     * loop over this array checks for null.
     */
    protected SparseArray<MyFragment> fragments; //N=TAB_COUNT
    protected SparseIntArray selections; // SelectedPosition for each frgm
    protected int TAB_COUNT;
    protected AbstractAudioListActivity context;

    /**
     * Returns the fragment for a pager position; in ViewPagerAdapter, createNew true builds and
     * caches a missing fragment, while false only returns what is cached, possibly null.
     */
    abstract protected MyFragment getItem(boolean createNew, int position);

    public AbstractViewPagerAdapter(AbstractAudioListActivity context) {
        this.context = context;

        // tab config: one digit per tab id, optionally followed by "A"
        String mapString = ApplicationPrefrences.getInstance().getTabConfig();
        // A trailing "A" is not a tab, so it is dropped before the tabs are counted.
        if (mapString.endsWith("A")) {
            mapString = mapString.substring(0, mapString.length() - 1);
        }
        TAB_COUNT = mapString.length();


        fragments = new SparseArray<MyFragment>();
        selections = new SparseIntArray();
        map = new HashMap<Integer, Integer>();
        for (int i = 0; i < mapString.length(); i++) {
            // Subtracting 48, the character code of '0', turns each digit into its tab id; for
            // example "102A" becomes "102", giving TAB_COUNT 3 and positions 0, 1, 2 mapped to tab
            // ids 1, 0, 2.
            map.put(i, mapString.charAt(i) - 48);
        }
    }

    //Listener for ViewPager
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Leaving a page ends selection mode in every cached fragment, not just in the page that
        // was left.
        cancelMultycheck();
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @Override
    public abstract CharSequence getPageTitle(int position);


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is the MyFragment returned by instantiateItem, so a page view matches only
        // its own fragment's view.
        return view == ((MyFragment) object).getView(this);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Creates and caches the fragment if needed; a null result (unmapped position or unknown
        // tab id) adds no view and is still returned as the page object.
        MyFragment fragment = getItem(true, position);
        if (fragment != null) {
            try {
                container.addView(fragment.getView(this));
            } catch (IllegalStateException e) {
                // addView throws IllegalStateException while the view still has a parent; the
                // state is reported under code 130, then the view is detached from its old parent
                // and added again.
                String msg = e.getMessage() + "; c:" + container + " pr:" + fragment.getView(this).getParent() + " pos:" + position + " s:" + fragments.size();
                new DebugInfoSender().sendDebugMessage(130, msg);


                if (fragment.getView(this).getParent() != null) {
                    ((ViewGroup) fragment.getView(this).getParent()).removeView(fragment.getView(this));
                }
                container.addView(fragment.getView(this));
            }
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        boolean deleted = false;
        // Looks up the cached fragment by tab id; the slot is set to null rather than removed, so
        // getItem can rebuild it later.
        if (map.get(position) != null) {
            int tabId = map.get(position);

            if (fragments.get(tabId) != null) {
                container.removeView(fragments.get(tabId).getView(this));
                fragments.get(tabId).destroyThisFragment();
                fragments.put(tabId, null);
                deleted = true;
            }
        }


        // If no cached fragment was found, the page object from instantiateItem is torn down
        // directly instead.
        if (!deleted) {
            MyFragment fragm = ((MyFragment) object);
            container.removeView(fragm.getView(this));
            fragm.destroyThisFragment();
        }
    }

    @Override
    public void selectAll() {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                MyFragment currentFrgm = fragments.valueAt(
                        i);
                if (currentFrgm != null) {
                    MyAdapter currentFrgmAdapter = currentFrgm.getAdapterCopy();
                    if (currentFrgmAdapter != null) {
                        currentFrgmAdapter.selectAll();
                    }
                }
            }
        }
    }

    @Override
    public void cancelMultycheck() {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                MyFragment currentFrgm = fragments.valueAt(
                        i);
                if (currentFrgm != null) {
                    MyAdapter currentFrgmAdapter = currentFrgm.getAdapterCopy();
                    if (currentFrgmAdapter != null) {
                        currentFrgmAdapter.cancelMultycheck();
                    }
                }
            }
        }
    }

    @Override
    public boolean inMulticheckedMode() {
        if (fragments != null) {
            boolean result = false;
            // Stops at the first adapter in multicheck mode, so the result is true if any cached
            // fragment is selecting.
            for (int i = 0; i < fragments.size(); i++) {
                MyFragment currentFrgm = fragments.valueAt(
                        i);
                if (currentFrgm != null) {
                    MyAdapter currentFrgmAdapter = currentFrgm.getAdapterCopy();
                    if (currentFrgmAdapter != null) {
                        result = currentFrgmAdapter.inMulticheckedMode();
                        if (result) {
                            break;
                        }
                    }
                }
            }
            return result;
        } else {
            return false;
        }
    }

    public abstract void notifyTrackWasDownloaded(
            int resultCode, int downloadedPlaylistPosition, Entity downloadedTrackWithoutSource);

    public MyFragment getItemByPosition(int position) {
        return getItem(true, position);
    }

    /**
     * Finds the position whose tab id equals id and returns its fragment, creating it if needed;
     * an id not in the config falls back to position 0.
     */
    public MyFragment getItemById(int id) {
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            if (entry.getValue() == id) {
                return getItem(true, entry.getKey());
            }
        }
        return getItem(true, 0);
    }

    /**
     * Reads only the cache, by tab id, and never creates; returns null when the tab is absent or
     * destroyed.
     */
    public MyFragment checkItemById(int id) {
        return fragments.get(id);
    }

    public MyFragment checkItemByPosition(int position) {
        if (map.get(position) != null) {
            return fragments.get(map.get(position));
        }
        return null;
    }

    public void refreshAdapter(Entity entity, int action, String message) {
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.valueAt(i) != null) {
                fragments.valueAt(i).refreshAdapter(entity, action, message);
            }
        }
    }

    /**
     * The argument is used as a tab id through checkItemById, and nothing is created when that tab
     * is not cached.
     */
    public void refreshCertainPosition(int position) {
        MyFragment frgm = checkItemById(position);
        if (frgm != null) {
            frgm.completelyRefreshAdapter();
        }
    }

    /**
     * Only the fragment with tab id 0 receives resume and pause.
     */
    public void onResume() {
        if (fragments.get(0) != null) {
            fragments.get(0).onResume();
        }
    }

    public void onPause() {
        if (fragments.get(0) != null) {
            fragments.get(0).onPause();
        }
    }

    public void onDestroy() {
        // Destroys every cached fragment and nulls its slot but keeps the keys, so
        // fragments.size() stays the same during the loop.
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.valueAt(i) != null) {
                fragments.valueAt(i).destroyThisFragment();
                fragments.setValueAt(i, null);
            }
        }
    }


    /**
     * True only when the position is mapped and its tab id equals id.
     */
    public boolean compare(int position, int id) {
        if (map.get(position) != null && map.get(position).intValue() == id) {
            return true;
        }
        return false;
    }
}

/*
 * Builds the main list screen on HasPlayerViewActivity. It fills the layout, id and theme fields
 * before super.onCreate, then wires the toolbar, the navigation drawer and a ViewPager whose
 * ViewPagerAdapter also serves as the multi-check and download listener. Search text is lowercased
 * and sent to every built tab fragment, while the toolbar's service item goes to the current tab
 * only. The drawer's rescan, the image picker and results of launched activities all reach the
 * tabs through refreshAdapter, and lifecycle calls are forwarded to the adapter.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.adapters.ViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.fragments.MyFragment;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

/**
 * Main screen: one tab per list of the tab config (tracks, albums, artists), a search filtering
 * the lists, the current tab's sort dialog, multi-select, and the navigation drawer.
 */
public abstract class AbstractAudioListActivity extends HasPlayerViewActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final int AUDIO_LIST_ACTIVITY_ID = 6660;
    public static final String ACTIVITY_ADVERTISING_TAG = "A";
    protected ViewPagerAdapter adapter;
    protected ViewPager viewPager;
    protected DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields, the theme and the no-title feature are set before super.onCreate. A window
        // feature must be requested before any content view is set.
        ADVERTISING_TAG = ACTIVITY_ADVERTISING_TAG;
        contentView = R.layout.audio_list_layout;
        contentViewLight = 0;
        activityId = AUDIO_LIST_ACTIVITY_ID;
        setTheme(appInstance.getThemeNoActionBar_());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // When the base class has flagged the activity to end, none of the views below are looked
        // up.
        if (terminateActivity) {
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setNavDrawerItemTitles(navigationView);

        viewPager = findViewById(R.id.view_pager);
        adapter = new ViewPagerAdapter(this);
        // The same adapter object also fills the base class's multi-check and download listener
        // field.
        hasMulticheck__AndListenDownloads = adapter;
        viewPager.setAdapter(adapter);
        // every tab is kept built, so a refresh reaches all of them
        viewPager.setOffscreenPageLimit(Math.max(1, adapter.getCount() - 1));
        viewPager.addOnPageChangeListener(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        int position = GlobalPreferences.getInstance().getViewPagerPosition();
        // Page 0 is shown by default, so only a saved index from 1 to count-1 is applied, and a
        // value out of that range is ignored.
        if (position > 0 && position < adapter.getCount()) {
            viewPager.setCurrentItem(position);
        }
    }

    protected abstract void setNavDrawerItemTitles(NavigationView navigationView);

    @Override
    protected void initOnQueryTextListener() {
        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit also clears the search field's focus, then filters the same way typing
                // does.
                if (searchView != null) {
                    searchView.clearFocus();
                }
                filterLists(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterLists(newText);
                return true;
            }
        };
    }

    private void filterLists(String text) {
        if (adapter == null) return;
        String query = text.toLowerCase();
        for (int i = 0; i < adapter.getCount(); i++) {
            MyFragment fragment = adapter.checkItemByPosition(i);
            // Each fragment gets the lowercased text, e.g. "abba" for "ABBA". A tab not built yet,
            // or one without an adapter copy, is skipped.
            if (fragment != null && fragment.getAdapterCopy() != null) {
                fragment.updateList(query);
            }
        }
    }

    private MyFragment getCurrentFragment() {
        if (adapter == null || viewPager == null) return null;
        return adapter.checkItemByPosition(viewPager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_servmenu) {
            MyFragment fragment = getCurrentFragment();
            // The service item is consumed even when the current tab has no button to show, so the
            // base class never handles it.
            if (fragment != null && fragment.showActivityMenuButton()) {
                fragment.resolveActivityMenuButton();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.nav_refresh) {
            refreshAllMusicData();
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Scans the device again behind the progress dialog, then rebuilds every tab.
     */
    protected void refreshAllMusicData() {
        // The rescan runs off the UI thread, and the tab rebuild is posted back to the UI thread
        // when it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                appInstance.getDataLoaderInstance().loadMediaData(new DataLoaderProgress(AbstractAudioListActivity.this, true), -1, null, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The rebuild is skipped if the activity is finishing by the time the scan
                        // ends.
                        if (!isFinishing()) {
                            updateAdapter(-1, 0);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void updateAdapter(int action, int parent) {
        if (adapter != null) {
            // The parent argument is not used. The adapter gets the action with no entity.
            adapter.refreshAdapter(null, action, "0.4441");
        }
    }

    @Override
    public void onBackPressed() {
        // an open drawer is closed first
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void refreshAdapterAfterImagePicker(Entity entity) {
        // Only the entity whose image was picked is refreshed, with action -4, the same code an
        // entity result from ContentListActivity passes.
        adapter.refreshAdapter(entity, -4, "0.4443");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 2:
                // back from ContentListActivity
                Entity entity = appInstance.getEntityForContentListActivity(this);
                // RESULT_OK rebuilds with no entity. For -2 and -4 the result code is passed on as
                // the action together with the entity, and nothing happens if the entity is null.
                // Any other result refreshes nothing.
                if (resultCode == RESULT_OK) {
                    adapter.refreshAdapter(null, -1, "0.4444");
                } else if (resultCode == -2 || resultCode == -4) {
                    if (entity != null) {
                        adapter.refreshAdapter(entity, resultCode, "0.4445");
                    }
                }
                break;
            case 11:
                try {
                    // Errors while applying the tag editor's result are printed and not rethrown.
                    onTagEditorResult(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 147:
                try {
                    // changeAlbumImage gets the raw result code, so it handles a cancelled pick
                    // itself. Its errors are printed too.
                    changeAlbumImage(resultCode, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 1111:
                // back from the file explorer ("file details"): files may have been deleted or renamed
                if (resultCode == RESULT_OK) {
                    // The music service's song list is refreshed from its source before the tabs
                    // are rebuilt.
                    appInstance.getMusicServiceHelper().refreshSongListByEntitySource();
                    adapter.refreshAdapter(null, -1, "0.44448");
                }
                break;
            default:
                break;
        }
    }
}

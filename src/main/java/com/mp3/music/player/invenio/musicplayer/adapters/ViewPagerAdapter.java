/*
 * Supplies the three tab kinds for the configured pager: tab id 0 is tracks, 1 is albums and 2 is
 * artists. Each fragment is created once, cached in fragments by tab id and given the shared
 * selections. Titles come from the activity's custom strings for the same ids.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.fragments.AlbumsListFragment;
import com.mp3.music.player.invenio.musicplayer.fragments.ArtistListFragment;
import com.mp3.music.player.invenio.musicplayer.fragments.MyFragment;
import com.mp3.music.player.invenio.musicplayer.fragments.TracksListFragment;
import com.mp3.music.player.invenio.musicplayer.models.Entity;

public class ViewPagerAdapter extends AbstractViewPagerAdapter {

    @Override
    protected MyFragment getItem(boolean createNew, int position) {
        // An unmapped position has no page.
        if (map.get(position) == null) {
            return null;
        }

        switch (map.get(position)) {
            case 0:
                // With createNew false, only a cached fragment is returned, and it may be null.
                if (createNew) {
                    if (fragments.get(map.get(position)) == null) {
                        fragments.put(map.get(position), new TracksListFragment(context, this, selections));
                    }
                }
                return fragments.get(map.get(position));
            case 1:
                if (createNew) {
                    if (fragments.get(map.get(position)) == null) {
                        fragments.put(map.get(position), new AlbumsListFragment(context, this, selections));
                    }
                }
                return fragments.get(map.get(position));
            case 2:
                if (createNew) {
                    if (fragments.get(map.get(position)) == null) {
                        fragments.put(map.get(position), new ArtistListFragment(context, this, selections));
                    }
                }
                return fragments.get(map.get(position));
        }

        // Tab ids other than 0 to 2 have no fragment.
        return null;
    }

    public ViewPagerAdapter(AbstractAudioListActivity context) {
        super(context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Unmapped positions get null, and unknown tab ids get an empty title.
        if (map.get(position) == null) {
            return null;
        }

        switch (map.get(position)) {
            case 0:
                return context.getCustomString(R.string.tab_title_tracks);
            case 1:
                return context.getCustomString(R.string.tab_title_albums);
            case 2:
                return context.getCustomString(R.string.tab_title_artists);
            default:
                return "";
        }
    }

    @Override
    public void notifyTrackWasDownloaded(int resultCode, int downloadedPlaylistPosition, Entity downloadedTrackWithoutSource) {

    }
}

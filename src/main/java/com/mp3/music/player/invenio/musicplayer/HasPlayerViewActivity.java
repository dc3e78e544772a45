/*
 * Concrete subclass of AbstractHasPlayerViewActivity whose query-text listener setup does nothing.
 */
package com.mp3.music.player.invenio.musicplayer;

public class HasPlayerViewActivity extends AbstractHasPlayerViewActivity {
    @Override
    protected void initOnQueryTextListener() {
    }

}

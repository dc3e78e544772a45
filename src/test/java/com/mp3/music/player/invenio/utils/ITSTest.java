package com.mp3.music.player.invenio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;

import stubs.InternetStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The cover and tag search (ITS) against the internet stand-in's iTunes-style search.
 */
@RunWith(RobolectricTestRunner.class)
public class ITSTest {

    @Before
    public void setUp() throws Exception {
        InternetStub.start();
    }

    @After
    public void tearDown() {
        InternetStub.setRouted(true);
    }

    @Test
    public void listsTheCoverAndTrackDataOfMatchingSongs() throws Exception {
        ArrayList<ITS.ITSItem> items = new ITS().getMatchImageUrlList("Neon Rain Kite Engine");
        assertEquals(1, items.size());
        ITS.ITSItem item = items.get(0);
        assertEquals("Neon Rain", item.track);
        assertEquals("Kite Engine", item.artist);
        assertEquals("City Static", item.album);
        assertEquals("Electronic", item.genre);
        // the callers download the cover from coverUrl
        Bitmap cover = BitmapFactory.decodeStream(new URL(item.coverUrl).openStream());
        assertEquals(100, cover.getWidth());
    }

    @Test
    public void noMatchAndNoConnectionGiveAnEmptyList() {
        assertTrue(new ITS().getMatchImageUrlList("Nothing Like This").isEmpty());
        InternetStub.setRouted(false);
        assertTrue(new ITS().getMatchImageUrlList("Neon Rain Kite Engine").isEmpty());
    }
}

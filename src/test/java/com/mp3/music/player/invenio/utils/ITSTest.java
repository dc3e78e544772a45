package com.mp3.music.player.invenio.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.InternetStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The cover and tag search (ITS): its search terms, and the service out of reach (the tag
 * editor's tests cover a match and no match).
 */
@RunWith(RobolectricTestRunner.class)
public class ITSTest {

    @Before
    public void setUp() throws Exception {
        InternetStub.start();
    }

    @Test
    public void searchTermsReachTheServiceWhole() {
        // two songs of this title: only the artist, after the '#', tells them apart
        ArrayList<ITS.ITSItem> found = new ITS().getMatchImageUrlList("Nocturne #2 Ada Marlowe");
        assertEquals(1, found.size());
        assertEquals("Lowlands", found.get(0).album);
    }

    @Test
    public void noConnectionGivesAnEmptyList() {
        InternetStub.setRouted(false);
        assertTrue(new ITS().getMatchImageUrlList("Neon Rain Kite Engine").isEmpty());
    }
}

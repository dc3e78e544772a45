package com.mp3.music.player.invenio.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.InternetStub;

import static org.junit.Assert.assertTrue;

/**
 * The cover and tag search (ITS) when nothing matches or the service can't be reached (the tag
 * editor's test covers a match).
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
    public void noMatchAndNoConnectionGiveAnEmptyList() {
        assertTrue(new ITS().getMatchImageUrlList("Nothing Like This").isEmpty());
        InternetStub.setRouted(false);
        assertTrue(new ITS().getMatchImageUrlList("Neon Rain Kite Engine").isEmpty());
    }
}

package com.mp3.music.player.invenio.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.InternetStub;

import static org.junit.Assert.assertTrue;

/**
 * The cover and tag search (ITS) when the service can't be reached (the tag editor's tests cover
 * a match and no match).
 */
@RunWith(RobolectricTestRunner.class)
public class ITSTest {

    @Before
    public void setUp() throws Exception {
        InternetStub.start();
    }

    @Test
    public void noConnectionGivesAnEmptyList() {
        InternetStub.setRouted(false);
        assertTrue(new ITS().getMatchImageUrlList("Neon Rain Kite Engine").isEmpty());
    }
}

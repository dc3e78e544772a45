package com.mp3.music.player.invenio.tageditor;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.tageditor.factory.TagEditorFactory;
import com.mp3.music.player.invenio.utils.Utils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The jaudiotagger editor's rules for what a save leaves of the file's own values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditorRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void emptyOptionalFieldsAndNoCoverLeaveTheFilesValues() throws Exception {
        File song = TestMusic.track(folder.getRoot(), "a.mp3", "Song", "Band", "Record");
        File png = folder.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.MAGENTA);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TagEditorActivityTest.tag(song, "Composer", "Album Band", "Rock", "la la la", png);
        TestMusic.mediaStore(folder.getRoot());
        Track track = track(song);

        // a rename writes the new title and empty composer, album artist, genre and lyrics
        int code = TagEditorFactory.getTagEditorInstance().saveTrackName(track, "Renamed");

        assertEquals(AbstractTagEditor.EDIT_SUCCESS, code);
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Renamed", tag.getFirst(FieldKey.TITLE));
        assertEquals("Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Record", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Composer", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("Album Band", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("Rock", tag.getFirst(FieldKey.GENRE));
        assertEquals("la la la", tag.getFirst(FieldKey.LYRICS));
        assertArrayEquals(Files.readAllBytes(png.toPath()), tag.getFirstArtwork().getBinaryData());
        assertEquals("Renamed", track.getName());
    }

    private Track track(File song) {
        long id = ContentUris.parseId(Utils.getUri(song.getAbsolutePath()));
        LocalTrack track = new LocalTrack(id, "Song", song.getAbsolutePath());
        track.artist = "Band";
        track.album = "Record";
        return track;
    }
}

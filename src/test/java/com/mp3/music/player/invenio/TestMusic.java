package com.mp3.music.player.invenio;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.MediaStoreStub;

/**
 * The tests' input: short tagged MP3s, and the device's media store (the stand-in) over a folder of them.
 */
public class TestMusic {

    /** Writes dir/fileName (an .mp3): a second of silence tagged (ID3v2) with the non-null values given. */
    public static File track(File dir, String fileName, String title, String artist, String album) throws Exception {
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (InputStream in = TestMusic.class.getResourceAsStream("/silence.mp3")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        if (title != null)
            tag.setField(FieldKey.TITLE, title);
        if (artist != null)
            tag.setField(FieldKey.ARTIST, artist);
        if (album != null)
            tag.setField(FieldKey.ALBUM, album);
        audio.commit();
        return file;
    }

    /** Registers the media store stand-in (authority "media") on the audio files under dir. */
    public static void mediaStore(File dir) {
        MediaStoreStub.index(dir);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }
}

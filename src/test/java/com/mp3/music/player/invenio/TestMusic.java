package com.mp3.music.player.invenio;

import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import stubs.MediaStoreStub;

/**
 * The tests' input: short tagged MP3s, the device's media store (the stand-in) over a folder of them,
 * and internet answers the stand-in's catalogue can't give.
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

    /**
     * Until close(), the internet stand-in's hosts are answered by a server that gives each
     * /HOST/PATH listed its text and any other a 404 (a page cut short, a cover that can't be fetched).
     */
    public static Closeable internet(Map<String, String> answers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String text = answers.get(exchange.getRequestURI().getPath());
            byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String port = System.getProperty("stubs.internet.port");
        System.setProperty("stubs.internet.port", String.valueOf(server.getAddress().getPort()));
        return () -> {
            System.setProperty("stubs.internet.port", port);
            server.stop(0);
        };
    }
}

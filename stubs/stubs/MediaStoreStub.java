/*
 * Stand-in for the device's media store, used by the start example and the tests (Robolectric has none).
 * A ContentProvider for authority "media" over one folder of audio files (index(File)), which plays the primary
 * volume's root. Every call rescans the folder (recursively), reading the tags with jaudiotagger, so files
 * written, renamed or deleted on disk are seen. It answers the MediaStore.Audio.Media queries, inserts, updates
 * and deletes the app makes on content://media/<volume>/audio/media[/<id>] (projection; a selection of one
 * "col = value" or "col LIKE ?" term), and opens an item as the file itself.
 * As on Android 11+: an id stays with its file while the run lasts, also across a rename; deleting a row deletes
 * the file; a missing title is the file name and a missing artist or album is MediaStore.UNKNOWN_STRING.
 * ALBUM_ID and ARTIST_ID are made from the names by the app's own Utils.getLongIdFromString.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.utils.Utils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreStub extends ContentProvider {

    public static final String VOLUME = MediaStore.VOLUME_EXTERNAL_PRIMARY;
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|LIKE)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Set<String> SUFFIXES = new HashSet<>();

    private static final Object lock = new Object();
    private static File root;
    private static long nextId = 1;
    private static final Map<String, Long> ids = new HashMap<>();
    // path -> {size, modified (ns), file key, title, artist, album, duration (ms)} as last read
    private static final Map<String, Object[]> files = new HashMap<>();

    static {
        for (SupportedFileFormat format : SupportedFileFormat.values())
            SUFFIXES.add(format.getFilesuffix());
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** Makes the store index the audio files under folder. */
    public static void index(File folder) {
        synchronized (lock) {
            root = folder.getAbsoluteFile();
            files.clear();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAudio(uri))
            return null;
        synchronized (lock) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : select(uri, selection, selectionArgs)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = column(row, projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    /** Creates the file RELATIVE_PATH/DISPLAY_NAME under the folder and returns its item uri. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (lock) {
            String relativePath = values.getAsString(Media.RELATIVE_PATH);
            File file = new File(relativePath != null ? new File(root, relativePath) : root,
                    values.getAsString(Media.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
            scan();
            return ContentUris.withAppendedId(uri, ids.get(file.getPath()));
        }
    }

    /** The app only clears IS_PENDING, which this store does not keep: a file is seen at once. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (lock) {
            return select(uri, selection, selectionArgs).size();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (lock) {
            List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
            for (Map<String, Object> row : rows) {
                String path = (String) row.get(Media.DATA);
                new File(path).delete();
                ids.remove(path);
                files.remove(path);
            }
            return rows.size();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = itemId(uri);
        if (!isAudio(uri) || id == null)
            throw new FileNotFoundException(uri.toString());
        synchronized (lock) {
            for (Map<String, Object> row : scan())
                if (id.equals(row.get(Media._ID)))
                    return ParcelFileDescriptor.open(new File((String) row.get(Media.DATA)),
                            ParcelFileDescriptor.parseMode(mode));
        }
        throw new FileNotFoundException(uri.toString());
    }

    /** The app takes MIME types from the file names. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    // content://media/<volume>/audio/media[/<id>]
    private static boolean isAudio(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return (segments.size() == 3 || segments.size() == 4)
                && segments.get(1).equals("audio") && segments.get(2).equals("media");
    }

    private static Long itemId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 ? Long.parseLong(segments.get(3)) : null;
    }

    private static List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
        Long id = itemId(uri);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : scan())
            if ((id == null || id.equals(row.get(Media._ID))) && matches(row, selection, args))
                rows.add(row);
        return rows;
    }

    /** The rows of the audio files under the folder, in the order of their ids. */
    private static List<Map<String, Object>> scan() {
        List<File> found = new ArrayList<>();
        if (root != null)
            collect(root, found);
        Map<String, Object[]> read = new HashMap<>();
        for (File file : found)
            read.put(file.getPath(), read(file));
        // A file that vanished and one that appeared with its file key (inode) is the same file renamed.
        for (Iterator<Map.Entry<String, Object[]>> it = files.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object[]> gone = it.next();
            if (read.containsKey(gone.getKey()))
                continue;
            it.remove();
            for (File file : found)
                if (!ids.containsKey(file.getPath()) && gone.getValue()[2] != null && ids.containsKey(gone.getKey())
                        && gone.getValue()[2].equals(read.get(file.getPath())[2])) {
                    ids.put(file.getPath(), ids.remove(gone.getKey()));
                    break;
                }
        }
        files.putAll(read);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (File file : found) {
            String path = file.getPath();
            if (!ids.containsKey(path))
                ids.put(path, nextId++);
            rows.add(row(file, ids.get(path), read.get(path)));
        }
        rows.sort(Comparator.comparing(row -> (Long) row.get(Media._ID)));
        return rows;
    }

    private static void collect(File dir, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory())
                collect(child, found);
            else if (SUFFIXES.contains(extension(child.getName())))
                found.add(child);
        }
    }

    private static Object[] read(File file) {
        Object[] stat;
        try {
            BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            stat = new Object[]{attributes.size(), attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS),
                    attributes.fileKey()};
        } catch (IOException e) {
            stat = new Object[]{file.length(), file.lastModified(), null};
        }
        Object[] known = files.get(file.getPath());
        if (known != null && Arrays.equals(stat, Arrays.copyOf(known, 3)))
            return known;
        String title = null, artist = null, album = null;
        Long duration = null;
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
            }
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e) {
            // not readable as audio (e.g. still empty): the row has no tags and no duration
        }
        return new Object[]{stat[0], stat[1], stat[2], title, artist, album, duration};
    }

    private static Map<String, Object> row(File file, long id, Object[] info) {
        String name = file.getName();
        String relativePath = root.toURI().relativize(file.getParentFile().toURI()).getPath();
        String lowPath = "/" + relativePath.toLowerCase();
        String title = empty(info[3]) ? name.substring(0, name.lastIndexOf('.')) : (String) info[3];
        String artist = empty(info[4]) ? MediaStore.UNKNOWN_STRING : (String) info[4];
        String album = empty(info[5]) ? MediaStore.UNKNOWN_STRING : (String) info[5];
        boolean ringtone = lowPath.contains("/ringtones/"), notification = lowPath.contains("/notifications/"),
                alarm = lowPath.contains("/alarms/");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(Media._ID, id);
        row.put(Media.DATA, file.getPath());
        row.put(Media.TITLE, title);
        row.put(Media.ARTIST, artist);
        row.put(Media.ALBUM, album);
        row.put(Media.ALBUM_ID, Utils.getLongIdFromString(album));
        row.put(Media.ARTIST_ID, Utils.getLongIdFromString(artist));
        row.put(Media.DURATION, info[6]);
        row.put(Media.SIZE, info[0]);
        row.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(Media.DISPLAY_NAME, name);
        row.put(Media.IS_MUSIC, ringtone || notification || alarm ? 0 : 1);
        row.put(Media.IS_RINGTONE, ringtone ? 1 : 0);
        row.put(Media.IS_ALARM, alarm ? 1 : 0);
        row.put(Media.IS_NOTIFICATION, notification ? 1 : 0);
        row.put(Media.VOLUME_NAME, VOLUME);
        row.put(Media.RELATIVE_PATH, relativePath.isEmpty() ? "/" : relativePath);
        return row;
    }

    private static boolean empty(Object value) {
        return value == null || ((String) value).isEmpty();
    }

    private static String extension(String name) {
        return name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
    }

    private static Object column(Map<String, Object> row, String name) {
        for (Map.Entry<String, Object> column : row.entrySet())
            if (column.getKey().equalsIgnoreCase(name))
                return column.getValue();
        throw new IllegalArgumentException("Invalid column " + name);
    }

    // One term, "col = value" or "col LIKE value"; a value of ? takes the argument.
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null)
            return true;
        Matcher m = TERM.matcher(selection);
        if (!m.matches())
            throw new IllegalArgumentException("Unsupported selection " + selection);
        Object value = column(row, m.group(1));
        String argument = m.group(3).equals("?") ? args[0] : m.group(3);
        if (m.group(2).equalsIgnoreCase("LIKE"))
            return value != null && like(argument).matcher(value.toString()).matches();
        return value != null && value.toString().equals(argument);
    }

    // SQL LIKE: % any run, _ any one character, ASCII letters without case
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}

/*
 * Stand-in for the device's media store, used by the start example and the tests (Robolectric has none).
 * A ContentProvider for authority "media" over one folder of audio files (index(File)), which plays the primary
 * volume's root. Every call rescans the folder (recursively), reading the tags with jaudiotagger, so files
 * written, renamed or deleted on disk are seen. It answers the MediaStore.Audio.Media queries, inserts, updates
 * and deletes the app makes on content://media/<volume>/audio/media[/<id>] (projection; selection with
 * "=", "LIKE", "IN", AND/OR and ? arguments; sort order "col [ASC|DESC], ..."), and opens an item as the file itself.
 * As on Android 11+: an id stays with its file while the run lasts, also across a rename; deleting a row deletes
 * the file; a missing title is the file name and a missing artist or album is MediaStore.UNKNOWN_STRING.
 * ALBUM_ID and ARTIST_ID are the names' hashes, as the app's own Utils.getLongIdFromString makes them.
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
    private static final String[] COLUMNS = {Media._ID, Media.DATA, Media.TITLE, Media.ARTIST, Media.ALBUM,
            Media.ALBUM_ID, Media.ARTIST_ID, Media.DURATION, Media.SIZE, Media.DATE_MODIFIED, Media.DISPLAY_NAME,
            Media.MIME_TYPE, Media.IS_MUSIC, Media.IS_RINGTONE, Media.IS_ALARM, Media.IS_NOTIFICATION,
            Media.VOLUME_NAME, Media.RELATIVE_PATH, Media.IS_PENDING};
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|LIKE|IN)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Set<String> SUFFIXES = new HashSet<>();

    private static final Object lock = new Object();
    private static File root;
    private static long nextId = 1;
    private static final Map<String, Long> ids = new HashMap<>();
    // path -> {size, modified (ns), file key, title, artist, album, duration (ms)} as last read
    private static final Map<String, Object[]> files = new HashMap<>();
    private static final Map<String, Integer> pending = new HashMap<>();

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
            List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
            if (sortOrder != null && !sortOrder.trim().isEmpty())
                rows.sort(comparator(sortOrder));
            String[] columns = projection != null ? projection : COLUMNS;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = column(row, columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    /** Creates the file RELATIVE_PATH/DISPLAY_NAME under the folder and returns its item uri. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isAudio(uri) || itemId(uri) != null)
            throw new UnsupportedOperationException("insert into " + uri);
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
            if (values.containsKey(Media.IS_PENDING))
                pending.put(file.getPath(), values.getAsInteger(Media.IS_PENDING));
            scan();
            return ContentUris.withAppendedId(uri, ids.get(file.getPath()));
        }
    }

    /** Only IS_PENDING is ever updated by the app. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (String key : values.keySet())
            if (!key.equals(Media.IS_PENDING))
                throw new UnsupportedOperationException("update of " + key);
        synchronized (lock) {
            List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
            for (Map<String, Object> row : rows)
                pending.put((String) row.get(Media.DATA), values.getAsInteger(Media.IS_PENDING));
            return rows.size();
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
                pending.remove(path);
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

    @Override
    public String getType(Uri uri) {
        Long id = itemId(uri);
        if (!isAudio(uri))
            return null;
        if (id == null)
            return "vnd.android.cursor.dir/audio";
        synchronized (lock) {
            for (Map<String, Object> row : scan())
                if (id.equals(row.get(Media._ID)))
                    return (String) row.get(Media.MIME_TYPE);
        }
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
        try {
            return segments.size() == 4 ? Long.parseLong(segments.get(3)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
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
        String extension = extension(name);
        Integer isPending = pending.get(file.getPath());
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(Media._ID, id);
        row.put(Media.DATA, file.getPath());
        row.put(Media.TITLE, title);
        row.put(Media.ARTIST, artist);
        row.put(Media.ALBUM, album);
        row.put(Media.ALBUM_ID, (long) album.hashCode());
        row.put(Media.ARTIST_ID, (long) artist.hashCode());
        row.put(Media.DURATION, info[6]);
        row.put(Media.SIZE, info[0]);
        row.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(Media.DISPLAY_NAME, name);
        row.put(Media.MIME_TYPE, extension.equals("mp3") ? "audio/mpeg" : "audio/" + extension);
        row.put(Media.IS_MUSIC, ringtone || notification || alarm ? 0 : 1);
        row.put(Media.IS_RINGTONE, ringtone ? 1 : 0);
        row.put(Media.IS_ALARM, alarm ? 1 : 0);
        row.put(Media.IS_NOTIFICATION, notification ? 1 : 0);
        row.put(Media.VOLUME_NAME, VOLUME);
        row.put(Media.RELATIVE_PATH, relativePath.isEmpty() ? "/" : relativePath);
        row.put(Media.IS_PENDING, isPending != null ? isPending : 0);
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

    // A selection is terms joined by AND (binding first) and OR; each ? takes the next argument.
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty())
            return true;
        int[] next = {0};
        boolean any = false;
        for (String alternative : selection.split("(?i)\\s+OR\\s+")) {
            boolean all = true;
            for (String term : alternative.split("(?i)\\s+AND\\s+"))
                all &= test(row, term, args, next);
            any |= all;
        }
        return any;
    }

    private static boolean test(Map<String, Object> row, String term, String[] args, int[] next) {
        Matcher m = TERM.matcher(term);
        if (!m.matches())
            throw new IllegalArgumentException("Unsupported selection " + term);
        Object value = column(row, m.group(1));
        String operator = m.group(2).toUpperCase();
        if (operator.equals("IN")) {
            String list = m.group(3).replaceAll("^\\(|\\)$", "");
            boolean in = false;
            for (String item : list.split(","))
                in |= equal(value, argument(item, args, next));
            return in;
        }
        String argument = argument(m.group(3), args, next);
        if (operator.equals("LIKE"))
            return value != null && like(argument).matcher(value.toString()).matches();
        return equal(value, argument);
    }

    private static String argument(String text, String[] args, int[] next) {
        text = text.trim();
        if (text.equals("?"))
            return args[next[0]++];
        if (text.startsWith("'") && text.endsWith("'"))
            return text.substring(1, text.length() - 1).replace("''", "'");
        return text;
    }

    private static boolean equal(Object value, String argument) {
        if (value == null || argument == null)
            return false;
        if (value instanceof Number) {
            try {
                return ((Number) value).longValue() == Long.parseLong(argument);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return value.toString().equals(argument);
    }

    // SQL LIKE: % any run, _ any one character, ASCII letters without case
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static Comparator<Map<String, Object>> comparator(String sortOrder) {
        Comparator<Map<String, Object>> result = null;
        for (String part : sortOrder.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Map<String, Object>> byColumn = (a, b) -> compare(column(a, words[0]), column(b, words[0]));
            if (words.length > 1 && words[1].equalsIgnoreCase("DESC"))
                byColumn = byColumn.reversed();
            result = result == null ? byColumn : result.thenComparing(byColumn);
        }
        return result;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        return a.toString().compareTo(b.toString());
    }
}

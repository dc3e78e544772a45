/*
 * Lists, sorts, searches and changes files through java.io.File, keeping the current folder as an
 * absolute path string. Each folder move updates currentDir, then refills the one reused
 * dirContent list and sorts it with the comparator, which reads sortType and showHiddenFiles from
 * the base class. Copy, delete, zip and unzip recurse through folders and stream data through pipe
 * in 8192-byte chunks. Failures come back as -1 or null rather than as exceptions.
 */
package com.mp3.music.player.invenio.fileexplorer.api16;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.fileexplorer.AbstractEventHandler;
import com.mp3.music.player.invenio.fileexplorer.AbstractFileManager;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.StorageHelper;
import com.mp3.music.player.invenio.web.SecureConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File manager on java.io.File; paths are absolute path strings.
 */
public class FileManager extends AbstractFileManager<String> {
    private static final int BUFFER = 8192;
    /**
     * One list is reused for every listing, and callers get this same object back.
     */
    protected final ArrayList<String> dirContent = new ArrayList<String>();

    /**
     * Folders come first; then the sort type decides: name, newest first, biggest first, or
     * extension. Ties go by name.
     */
    private final Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String first, String second) {
            File a = new File(first);
            File b = new File(second);
            boolean aDir = a.isDirectory();
            if (aDir != b.isDirectory()) {
                // Folders come first in every sort type.
                return aDir ? -1 : 1;
            }
            int result = 0;
            switch (sortType) {
                case SORT_DATE:
                    // The arguments are swapped to put the newest first: a file modified later
                    // returns -1 and moves up.
                    result = compareLongs(b.lastModified(), a.lastModified());
                    break;
                case SORT_SIZE:
                    if (!aDir) {
                        // Only files compare by size; two folders tie here and fall back to their
                        // names.
                        result = compareLongs(b.length(), a.length());
                    }
                    break;
                case SORT_TYPE:
                    // Extensions sort ascending, so files without one ("") come before "aac" or
                    // "mp3".
                    result = getExtension(a.getName()).compareTo(getExtension(b.getName()));
                    break;
            }
            return result != 0 ? result : a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private static int compareLongs(long x, long y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    /**
     * Lower-case extension without the dot; "" when there is none.
     */
    protected static String getExtension(String name) {
        // Example: "a.tar.gz" gives "gz", ".nomedia" gives "nomedia" and "README" gives "".
        int dot = name.lastIndexOf(".");
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String getHomeDir(String label) {
        RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
        // The label is compared with the application's strings, so it must be one of these texts;
        // any other label opens internal storage.
        if (label.equals(inst.getCustomString(R.string.external_memory_home))) {
            return StorageHelper.getInstance().getExternalStorageDirectory();
        } else if (label.equals(inst.getCustomString(R.string.music_home_folder))) {
            return ApplicationPrefrences.getInstance().getHomeFolder("music_path");
        } else if (label.equals(SecureConstants.getInstance().DOWNLOAD_FOLDER)) {
            return ApplicationPrefrences.getInstance().getHomeFolder("d_path");
        }
        return StorageHelper.getInstance().getInternalStorageDirectory();
    }

    @Override
    public ArrayList<String> getNextDir(String path, boolean isFullPath, AbstractEventHandler<String> handler) {
        if (isFullPath) {
            currentDir = path;
        } else {
            // A relative name is joined to the current folder: "/sdcard" and "Music" give
            // "/sdcard/Music".
            currentDir = new File(currentDir, path).getPath();
        }
        return populateList();
    }

    @Override
    public ArrayList<String> getPreviousDir(AbstractEventHandler<String> handler) {
        String parent = new File(currentDir).getParent();
        // At the root getParent is null, so the folder stays the same and is listed again.
        if (parent != null) {
            currentDir = parent;
        }
        return populateList();
    }

    private ArrayList<String> populateList() {
        dirContent.clear();
        // listFiles returns null for an unreadable path or a non-folder, which gives an empty
        // list.
        File[] files = new File(currentDir).listFiles();
        if (files != null) {
            for (File f : files) {
                // A name that starts with a dot counts as hidden.
                if (showHiddenFiles || !f.getName().startsWith(".")) {
                    dirContent.add(f.getPath());
                }
            }
        }
        return sortDirContent();
    }

    @Override
    public ArrayList<String> sortDirContent() {
        // Sorted in place, so changing the sort type and calling this again reorders the same
        // list.
        Collections.sort(dirContent, comparator);
        return dirContent;
    }

    @Override
    public String getMimeType(String path) {
        if (new File(path).isDirectory()) {
            return null;
        }
        String ext = getExtension(new File(path).getName());
        // MimeTypeMap expects a lower-case extension without the dot, which is what getExtension
        // returns.
        return ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * File Uris below API 24; from there on other applications refuse them, so they get the
     * application's FileProvider Uri.
     */
    @Override
    public ArrayList<String> getUrisForExternalUsage(ArrayList<String> paths) {
        RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
        ArrayList<String> uris = new ArrayList<String>(paths.size());
        for (String path : paths) {
            File file = new File(path);
            // The authority must match the FileProvider the manifest declares. getUriForFile
            // throws for a file outside the paths that provider is set up to share.
            uris.add((Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                    : FileProvider.getUriForFile(inst, inst.getPackageName() + ".fileprovider", file)).toString());
        }
        return uris;
    }

    @Override
    public ArrayList<String> searchInDirectory(String dir, String name) {
        ArrayList<String> found = new ArrayList<String>();
        // The name is lower-cased once here, and search lower-cases each file name with the same
        // default locale.
        search(new File(dir), name.toLowerCase(Locale.getDefault()), found);
        return found;
    }

    private void search(File dir, String name, ArrayList<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A hidden folder is skipped together with everything it holds, not only its own name.
            if (!showHiddenFiles && f.getName().startsWith(".")) {
                continue;
            }
            if (f.getName().toLowerCase(Locale.getDefault()).contains(name)) {
                found.add(f.getPath());
            }
            // A matching folder is added and also searched, so the results come in depth-first
            // order.
            if (f.isDirectory()) {
                search(f, name, found);
            }
        }
    }

    @Override
    public int copyToDirectory(String src, String destDir, ArrayList<String> copied) {
        File from = new File(src);
        File dir = new File(destDir);
        if (!from.exists() || !dir.isDirectory()) {
            return -1;
        }
        // A folder can't be copied into itself or below itself
        if (from.isDirectory() && (dir.getAbsolutePath() + "/").startsWith(from.getAbsolutePath() + "/")) {
            // The trailing slash keeps siblings apart: copying "/sd/Music" into "/sd/Music2"
            // passes, while copying it into "/sd/Music/Old" stops here.
            return -1;
        }
        // An existing name gets a number instead of being overwritten.
        File to = getFreeFile(dir, from.getName());
        try {
            copy(from, to);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        copied.add(0, to.getPath());
        // Both are inserted at index 0 in this order, so copied starts with the source and then
        // its copy.
        copied.add(0, from.getPath());
        return 0;
    }

    /**
     * The name itself when free, else "name (n).ext" with the first free n.
     */
    protected static File getFreeFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf(".");
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Example: with "song.mp3" and "song (1).mp3" present, the loop stops at "song (2).mp3". A
        // name whose only dot leads, like ".nomedia", gets its number at the end.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    private void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // mkdir fails if the target exists, which getFreeFile prevents for the top item. Any
            // failure aborts the rest of the copy.
            if (!to.mkdir()) {
                throw new IOException("mkdir " + to);
            }
            File[] files = from.listFiles();
            if (files != null) {
                for (File f : files) {
                    copy(f, new File(to, f.getName()));
                }
            }
        } else {
            InputStream in = new FileInputStream(from);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(to), BUFFER);
            try {
                pipe(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[BUFFER];
        int read;
        // read returns -1 at the end. On a ZipInputStream that is the end of the current entry,
        // which extractZipFiles relies on.
        while ((read = in.read(data)) != -1) {
            out.write(data, 0, read);
        }
    }

    @Override
    public int deleteTarget(String target, Context context) {
        return delete(new File(target)) ? 0 : -1;
    }

    private boolean delete(File file) {
        File[] files = file.isDirectory() ? file.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                // Children are deleted first, since File.delete fails on a folder that isn't
                // empty; only the top item's result is returned.
                delete(f);
            }
        }
        return file.delete();
    }

    @Override
    public String extractZipFiles(String zip, String destDir) {
        File dir = new File(destDir);
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are taken as paths relative to destDir.
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created because a zip may list a file with no directory
                    // entry before it.
                    out.getParentFile().mkdirs();
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(out), BUFFER);
                    try {
                        pipe(in, os);
                    } finally {
                        // Only this entry's output is closed here; in stays open for the next
                        // entry.
                        os.close();
                    }
                }
            }
            return destDir;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String createZipFile(Context context, String path) {
        File source = new File(path);
        String name = source.getName();
        if (source.isFile() && name.lastIndexOf(".") > 0) {
            // Only a file loses its extension: "song.mp3" gives "song.zip", while a folder
            // "My.Album" gives "My.Album.zip".
            name = name.substring(0, name.lastIndexOf("."));
        }
        File zip = getFreeFile(source.getParentFile(), name + ".zip");
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), BUFFER));
            // Entries are rooted at the source's own name, so extracting recreates the file or
            // folder itself.
            zip(source, source.getName(), out);
            out.close();
            // Set to null so the catch doesn't close the stream a second time.
            out = null;
            return zip.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // The partial zip is removed on failure.
            zip.delete();
            return null;
        }
    }

    private void zip(File file, String entryName, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash marks a directory entry in the zip format, so empty folders are
            // kept too.
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    zip(f, entryName + "/" + f.getName(), out);
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(entryName));
            InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
            try {
                pipe(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    @Override
    public int createDir(Context context, String parent, String name) {
        // mkdir creates only the last level, so a missing parent gives -1.
        File dir = new File(parent, name);
        if (dir.exists()) {
            return -2;
        }
        return dir.mkdir() ? 1 : -1;
    }
}

package com.mp3.music.player.invenio.utils;

import java.util.HashMap;

/**
 * Loads native libraries as needed, or checks if already loaded
 */
public class LoadLibrary {
    public static final String AUDIO_TRACK = "playyy";
    public static final String FAST_BLUR = "custom_fast_blur";
    public static final String CONVERTER = "transcode";
    public static final String SCANNER = "scanner";
    public static final String WAV_TAGGER = "wavtagslibrary";

    /**
     * Created on the first getInstance() call.
     */
    private static LoadLibrary instance;

    private HashMap<String, Boolean> loadedLibraries;

    public static LoadLibrary getInstance() {
        if (LoadLibrary.instance == null) {
            LoadLibrary.instance = new LoadLibrary();
        }
        return LoadLibrary.instance;
    }

    /**
     * IntializesHashMap
     */
    private LoadLibrary() {
        this.loadedLibraries = new HashMap<>();
    }

    /**
     * Loads specified libraries into memory
     *
     * @param paths List of library names to be loaded
     */
    public void loadLibraries(String... paths) {
        // Each name is recorded as true or false. A failure is logged and does not stop the
        // remaining names from loading.
        for (String nickName : paths) {
            try {
                System.loadLibrary(nickName);
                this.loadedLibraries.put(nickName, true);
            } catch (Exception | UnsatisfiedLinkError e) {
                Utils.printStackTraceOnlyForDebug(e);
                this.loadedLibraries.put(nickName, false);
            }
        }
    }

    /**
     * @param nickName Library to check
     * @return Boolean indicating if a library is already loaded
     */
    public synchronized boolean isLibAvailable(String nickName) {
        // Results are cached by name, so a library that failed once is never tried again. The
        // first query for an unknown name attempts the load.
        if (this.loadedLibraries.containsKey(nickName)) {
            return this.loadedLibraries.get(nickName);
        }

        try {
            System.loadLibrary(nickName);
            this.loadedLibraries.put(nickName, true);
        } catch (Exception | UnsatisfiedLinkError e) {
            Utils.printStackTraceOnlyForDebug(e);
            this.loadedLibraries.put(nickName, false);
        }

        return this.loadedLibraries.get(nickName);
    }

}

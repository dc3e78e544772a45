/*
 * Application class that keeps a static reference to itself and supplies the music service helper
 * to the base application. initInstance stores the instance and createMusicServiceHelper builds
 * the helper; getApplicationInstance returns null until initInstance has run.
 */
package com.mp3.music.player.invenio;

import com.mp3.music.player.invenio.musicplayer.player.audioeffects.AudioEffects;

public class RingtoneApplication extends AbstractApplication {

    ///  FOR HUAWEI BUILDS
    public static final boolean BUILD_FOR_HUAWEI = false;

    /**
     * Set by initInstance; activities read it through getApplicationInstance.
     */
    private static RingtoneApplication instance;
    private MusicServiceHelper musicServiceHelper;

    @Override
    protected void initInstance() {
        instance = this;
    }

    public class MusicServiceHelper extends AbstractApplication.AbstractMusicServiceHelper {

        /**
         * Always returns null in this class, so callers must handle a missing effects object.
         */
        public AudioEffects getAudioEffects() {
            return null;
        }

    }

    public static RingtoneApplication getApplicationInstance() {
        return instance;
    }

    @Override
    public MusicServiceHelper getMusicServiceHelper() {
        return musicServiceHelper;
    }

    @Override
    protected void createMusicServiceHelper() {
        // A new helper replaces any earlier one each time this is called.
        this.musicServiceHelper = new MusicServiceHelper();
    }

    @Override
    protected AbstractApplication getInstance() {
        return instance;
    }

    public void setIpCountry(String ipCountry) {
    }

    public void setupInstallDate(LaunchActivity activity) {
    }
}

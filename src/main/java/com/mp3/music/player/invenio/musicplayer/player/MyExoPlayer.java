/*
 * Plays audio through an ExoPlayer SimpleExoPlayer behind the CustomPlayer interface. initialize
 * builds the player with a single custom audio processor for per-channel volume, very large buffer
 * targets, and two listeners. setDataSource builds a progressive media source and prepare hands it
 * to the player. The pending callback is answered once, on the first READY state or on an error.
 * Later errors go to the service's onError, and the end of playback goes to onCompletion. A
 * StringBuilder keeps a trail of step markers that is sent with debug reports.
 */
package com.mp3.music.player.invenio.musicplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.mp3.music.player.invenio.AbstractMusicService;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.player.audioeffects.DefaultAudioEffects;
import com.mp3.music.player.invenio.utils.Utils;
import com.mp3.music.player.invenio.web.debug.DebugInfoSender;

import java.io.FileDescriptor;
import java.io.IOException;

public class MyExoPlayer extends CustomPlayer {
    /**
     * One-shot: answered and cleared by the first READY or error after prepare.
     */
    private Handler.Callback callback = null;
    private String threadName = "";

    public static final int ID = 2;
    private SimpleExoPlayer exoPlayer;
    private MediaSource mediaSource;
    /**
     * The only audio processor given to the renderers; setVolume writes its channel gains.
     */
    private CustomAudioProcessor audioProcessor;
    private DefaultDataSourceFactory dataSourceFactory;
    private StringBuilder debugger;
    /**
     * Counts load errors so only the first one per data source is reported; setDataSource and
     * initialize reset it.
     */
    private int loadErrorEvent = 0;

    MyExoPlayer() {
        super(ID);
        audioEffects = new DefaultAudioEffects(this);
    }

    /**
     * Lets a subclass run under another player ID.
     */
    MyExoPlayer(int id) {
        super(id);
        audioEffects = new DefaultAudioEffects(this);
        Utils.logForDebug(getClass().getSimpleName(), ">>> ID " + id);
    }

    /**
     * Rebuilds the engine from scratch: it releases any previous player, then creates the
     * selector, processor, load control, player, data source factory and listeners. It must run
     * before any other method here.
     */
    public void initialize(AbstractMusicService service) {
        super.initialize(service);
        debugger = new StringBuilder();
        loadErrorEvent = 0;

        debugger.append("1");
        if (exoPlayer != null) {
            debugger.append("2");
            exoPlayer.release();
        }

        debugger.append("3");
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(service, videoTrackSelectionFactory);

        debugger.append("4");
        audioProcessor = new CustomAudioProcessor();

        debugger.append("5");
        // true trims the allocator on reset; memory is handed out in 65536-byte segments.
        DefaultAllocator allocator = new DefaultAllocator(true, 65536);
        // Minimum buffer 9000000 ms (2.5 hours), maximum 18000000 ms (5 hours), and playback
        // starts after 2500 ms (5000 ms after a rebuffer). With time preferred over byte size and
        // no byte target, whole local tracks get buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(9000000, 18000000, 2500, 5000)
                .setPrioritizeTimeOverSizeThresholds(true).setTargetBufferBytes(C.LENGTH_UNSET)
                .createDefaultLoadControl();
        exoPlayer = new SimpleExoPlayer.Builder(service, new CustomDefaultRenderersFactory(service) {
                    @Override
                    protected AudioProcessor[] buildAudioProcessors() {
                        debugger.append("A");
                        return new AudioProcessor[]{audioProcessor};
                    }
                }.setExtensionRendererMode(getExtensionMode()))
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        dataSourceFactory = new DefaultDataSourceFactory(service, Util.getUserAgent(service, service.getPackageName()));

        debugger.append("6");
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA).build();
        // false means ExoPlayer does not manage audio focus itself.
        exoPlayer.setAudioAttributes(audioAttributes, false);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // A READY after seeks or resumes finds callback null and sends nothing.
                switch (playbackState) {
                    case Player.STATE_READY:
                        if (callback != null) {
                            Message message = new Message();
                            message.obj = new Object[]{threadName, "empty"};
                            callback.handleMessage(message);
                            callback = null;
                        }
                        break;
                    case Player.STATE_ENDED:
                        // Reports the end of the track to the service on every ENDED state.
                        serviceCallback.onCompletion();
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                debugger.append("B:").append(error.getMessage()).append("|").append(error.getClass().getName()).append("|");
                Utils.logForDebug(getClass().getSimpleName(), debugger.toString());
                // An error while prepare is pending goes to that callback as EXO_PLAYER_ERROR.
                // Later errors send a debug report and call the service's onError.
                if (callback != null) {
                    Message message = new Message();
                    message.obj = new Object[]{threadName, error.getMessage() + "-_-" + error.getClass().getSimpleName()};
                    message.arg1 = MediaPlayerWrapper.EXO_PLAYER_ERROR;
                    callback.handleMessage(message);
                    callback = null;
                } else {
                    new DebugInfoSender().sendDebugMessage(250, getId() + "___" + debugger.toString());
                    serviceCallback.onError();
                }
            }
        });
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
                debugger.append("C:").append(audioSessionId).append("|");
                try {
                    audioEffects.release();
                    audioEffects.init(audioSessionId);
                } catch (Exception e) {
                    e.printStackTrace();
                    RingtoneApplication.getApplicationInstance().getMusicServiceHelper().stopNotification();
                }
            }

            @Override
            public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                // Reports only the first load error since the last source change, even though
                // ExoPlayer may report a retried load many times.
                if (loadErrorEvent == 0) {
                    debugger.append("onloaderr: ").append(loadEventInfo.uri).append("  ").append(mediaLoadData.dataType).append("|").append(mediaLoadData.trackType).append("|").append(mediaLoadData.trackFormat).append("|e:").append(error.getClass().getSimpleName()).append("|").append(error.getMessage()).append("|").append("wc:").append(wasCanceled).append("|");
                    new DebugInfoSender().sendDebugMessage(250, getId() + "___" + debugger.toString());
                    loadErrorEvent++;
                }
            }
        });
    }

    /**
     * Clears the player and the service reference, so initialize must run again before reuse.
     */
    public void release() {
        debugger.append("release");
        if (exoPlayer != null) {
            debugger.append("7");
            exoPlayer.release();
        }
        audioEffects.release();
        debugger.append("8");
        dataSourceFactory = null;
        mediaSource = null;
        serviceCallback = null;
        exoPlayer = null;
    }

    public void stop() throws Exception {
        if (isInitialized()) {
            // stop(true) also resets the player, clearing the media and the position, so the next
            // play needs setDataSource and prepare again.
            exoPlayer.stop(true);
        }
    }

    public int getCurrentPosition() {
        if (!isInitialized()) {
            return 0;
        }
        return (int) exoPlayer.getCurrentPosition();
    }

    public boolean isPlaying() throws Exception {
        // Counts buffering as playing: it only requires playWhenReady and a state other than IDLE
        // or ENDED.
        return exoPlayer != null && exoPlayer.getPlaybackState() != Player.STATE_ENDED &&
                exoPlayer.getPlaybackState() != Player.STATE_IDLE && exoPlayer.getPlayWhenReady();
    }

    public void start() throws Exception {
        if (isInitialized()) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() throws Exception {
        if (isInitialized()) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void seekTo(int pos) {
        // Position is in milliseconds, the unit getCurrentPosition returns.
        if (isInitialized()) {
            exoPlayer.seekTo(pos);
        }
    }

    public int getDuration() {
        if (!isInitialized()) {
            return 0;
        }
        return (int) exoPlayer.getDuration();
    }

    public void reset() {
        // Failures, such as calling it after release, are logged and swallowed.
        try {
            exoPlayer.stop(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires setDataSource first; the answer comes later through the READY or error listener on
     * the stored callback.
     */
    public void prepare(String threadName, Handler.Callback callback) {
        this.callback = callback;
        this.threadName = threadName;
        exoPlayer.prepare(mediaSource);
    }

    public void additionalInit() {
    }

    public void setDataSource(String path) throws Exception {
        try {
            // Reading the current song's KIND can fail, so the fallback logs the path together
            // with the exception message.
            debugger.append("s1:").append(path).append("|--").append(RingtoneApplication.getApplicationInstance().getMusicServiceHelper().getSong().KIND).append("-|");
        } catch (Exception e) {
            debugger.append("s1:").append(path).append("|").append(e.getMessage());
        }
        loadErrorEvent = 0;
        mediaSource = createMediaSource(Uri.parse(path));
    }

    public void setDataSource(Context context, Uri uri) throws Exception {
        try {
            debugger.append("s2:").append(uri).append("|--").append(RingtoneApplication.getApplicationInstance().getMusicServiceHelper().getSong().KIND).append("-|");
        } catch (Exception e) {
            debugger.append("s2:").append(uri).append("|").append(e.getMessage());
        }
        loadErrorEvent = 0;
        mediaSource = createMediaSource(uri);
    }

    /**
     * A progressive source reads one plain media file through the factory built in initialize.
     */
    private MediaSource createMediaSource(Uri uri) {
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        return factory.createMediaSource(uri);
    }

    public void setDataSource(FileDescriptor descriptor) throws Exception {
        debugger.append("s3|");
        throw new Exception("Can't play from file descriptor");
    }

    public int getAudioSessionId() {
        return exoPlayer.getAudioSessionId();
    }

    protected int getExtensionMode() {
        // Extension renderers are off here; a subclass can override this to turn them on.
        return DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
    }

    public int getBufferPercent() {
        if (!isInitialized()) {
            return 0;
        }
        Utils.logForDebug(getClass().getSimpleName(), "BUFFER " + exoPlayer.getBufferedPercentage() + "   " + exoPlayer.getBufferedPosition());
        // ExoPlayer gives this as 0 to 100.
        return exoPlayer.getBufferedPercentage();
    }

    public boolean isInitialized() {
        // True from initialize until release.
        return exoPlayer != null;
    }

    public void setVolume(float left, float right) {
        // Left and right gains go to the custom processor rather than to the player's volume.
        audioProcessor.setChannelVolume(new float[]{left, right});
    }

    public void setAudioPlaybackSpeed(float speed) {
        if (isInitialized()) {
            // The single-argument parameters change speed with the pitch kept at 1.
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            exoPlayer.setPlaybackParameters(playbackParameters);
        }
    }

    /**
     * Aux effects are not supported by this player, so the ID is ignored.
     */
    @Override
    public void applyaux(int id) {
    }
}

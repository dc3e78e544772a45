package com.mp3.music.player.invenio.musicplayer.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.player.audioeffects.FFmpegAudioEffects;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.FileDescriptor;
import java.net.URLDecoder;

public class AudioTrackPlayer extends CustomPlayer {
    /**
     * One-shot prepare callback; playSound clears it after its first report, so only the first
     * written block answers it.
     */
    private Handler.Callback callback = null;
    /**
     * Sent back as the first element of every message object, so the receiver can match the reply
     * to its prepare call.
     */
    private String threadName = "";

    public static final int ID = 5;
    /**
     * Holds -1 when setDuration got a value above its limit; getDuration returns it unchanged.
     */
    private int duration;
    /**
     * Base rate for setAudioPlaybackSpeed; stays 0 until createAudioTrack runs.
     */
    private int sampleRate;
    private String path;
    private Thread workThread;
    /**
     * True from a successful track construction until stop or release; it guards writes, speed
     * changes and aux effects.
     */
    private boolean isInitialized = false;
    private AudioTrack track;
    /**
     * Debug trail, appended from the worker thread, the main thread and the decoder's calls, which
     * is why a synchronized StringBuffer is used.
     */
    private StringBuffer sb = new StringBuffer();

    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_STOP = "STOP";

    public AudioTrackPlayer() {
        super(ID);
        audioEffects = new FFmpegAudioEffects(this);
    }

    /**
     * Maps the channel count to an output position mask and builds a streaming 16-bit track sized
     * by getMinBufferSize. If the platform rejects the layout, it retries with fewer channels.
     * Counts 7 and above 8 match no branch and keep the current mask, which is stereo on the first
     * pass.
     */
    AudioTrack createAudioTrack(int rate, int channels) {
        // Stored before construction, so the rate is kept even when every attempt fails and null
        // is returned.
        sampleRate = rate;
        int channelPositionMask = AudioFormat.CHANNEL_OUT_STEREO;// default value
        while (true) {
            if (channels == 1) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_MONO;
            } else if (channels == 2) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_STEREO;
            } else if (channels == 3) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
            } else if (channels == 4) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            } else if (channels == 5) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            } else if (channels == 6) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            } else if (channels == 8) {
                channelPositionMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                        | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
            }

            // The minimum size is used as is for the track buffer.
            final int bufferSize = AudioTrack.getMinBufferSize(rate, channelPositionMask, AudioFormat.ENCODING_PCM_16BIT);
            try {
                track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelPositionMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                // Set only after the constructor returns, so a failed attempt leaves earlier state
                // alone.
                isInitialized = true;
                sb.append("CAT:").append(rate).append("___").append(channels).append("___").append(channelPositionMask).append("___").append(bufferSize).append(";");
                return track;
            } catch (IllegalArgumentException e) {
                // retry with stereo, then mono
                if (channels > 2) {
                    // Example: 6 channels are rejected, so the loop retries with stereo; if stereo
                    // is rejected, the next branch drops to mono.
                    channels = 2;
                } else if (channels > 1) {
                    channels = 1;
                } else {
                    // Mono was rejected too, so there is nothing left to try.
                    sb.append("WTF:").append(e.getMessage()).append(";");
                    return null;
                }
            } catch (Exception e) {
                // Any other failure gives up at once without retrying fewer channels.
                sb.append("WTF2:").append(e.getMessage()).append(";");
                return null;
            }
        }
    }

    /**
     * Starts the track if it is not already playing and writes the whole array. A write in stream
     * mode blocks until the data is queued. The outcome is posted to the main thread after every
     * block, but only the first post finds a callback.
     */
    void playSound(final byte[] b, final int len) {
        String errFinal;
        String err = "";
        try {
            if (isInitialized) {
                err += "ST:";
                // Records the play state before play(), so an error message shows what state the
                // track was in.
                err += track != null ? track.getPlayState() : "null";
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    track.play();
                }
                track.write(b, 0, b.length);
            }
            // null marks success; the posted runnable reads it to pick "empty" or the error trail.
            errFinal = null;
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
            errFinal = err + e.getMessage() + "__" + e.getClass().getSimpleName();
        }

        final String finalError = errFinal;
        // Posted to the main looper so the callback and the effects setup run on the main thread,
        // not the decoder's thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                Message message = new Message();
                message.obj = new Object[]{threadName, finalError == null ? "empty" : sb.append(finalError).toString()};
                if (finalError != null) {
                    message.arg1 = MediaPlayerWrapper.AUDIO_TRACK_ERROR;
                } else if (isInitialized) {
                    // Effects are bound to the track's session only here, on the first successful
                    // report.
                    audioEffects.init(track.getAudioSessionId());
                }
                callback.handleMessage(message);
                // Cleared so that later blocks still post but deliver nothing.
                callback = null;

                sb.append("PS:").append(audioEffects.getSettingsStringForDebug()).append(";");
            }
        });
    }

    /**
     * Values above 360000000 count as unknown; for example, 400000000 is stored as -1 and 180000
     * as 180000.
     */
    void setDuration(int duration) {
        if (duration > 360000000) {
            this.duration = -1;
        } else {
            this.duration = duration;
        }
    }

    /**
     * An OutOfMemoryError from growing the trail is swallowed, so debug logging can't stop
     * playback.
     */
    void collectDebug(String in) {
        try {
            sb.append("_").append(in).append(";");
        } catch (OutOfMemoryError e) {
            Utils.printStackTraceOnlyForDebug(e);
        }
    }

    /**
     * The flag is cleared first so writes in progress skip the track. The decoder is stopped
     * before its thread is interrupted, then the track is flushed, released and its effects freed.
     */
    protected void release() {
        isInitialized = false;
        stopDecoder();
        if (workThread != null) {
            workThread.interrupt();
            workThread = null;
        }
        if (track != null) {
            track.flush();
            track.release();
        }
        audioEffects.release();
    }

    /**
     * Unlike release, this keeps the track object, stopped and flushed, for reuse. The decoder is
     * stopped only if a worker thread exists.
     */
    protected void stop() throws Exception {
        Utils.logForDebug("AAA", "stop audio track");
        sb.append(STATUS_STOP).append(";");
        isInitialized = false;
        if (workThread != null) {
            stopDecoder();
            workThread.interrupt();
            workThread = null;
        }
        if (track != null) {
            track.stop();
            track.flush();
        }
    }

    protected int getCurrentPosition() {
        // The native position is multiplied by 1000; for example, 42 becomes 42000.
        return getPosition() * 1000;
    }

    protected boolean isPlaying() throws Exception {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Only resumes the decoder; the track itself starts in playSound when the next block arrives.
     */
    protected void start() throws Exception {
        sb.append("START").append(";");
        startDecoder();
    }

    protected void pause() throws Exception {
        Utils.logForDebug("AAA", "pause track");
        sb.append("PAUSE").append(";");
        // The decoder is paused first so no new blocks are written. Pausing and then flushing the
        // track drops any audio still queued.
        pauseDecoder();
        track.pause();
        track.flush();
    }

    protected void seekTo(int pos) {
        Utils.logForDebug(getClass().getSimpleName(), "POS TO SEEK " + pos);
        sb.append("SEEK:").append(pos).append(";");
        // Integer division drops the remainder; for example, 42999 seeks to 42, the same unit
        // getCurrentPosition multiplies by 1000.
        seek_to(pos / 1000);
    }

    protected int getDuration() {
        return duration;
    }

    /**
     * Stops the decoder thread and releases the track in either branch. A track that is already
     * stopped skips stop and flush.
     */
    protected void reset() {
        if (workThread != null) {
            stopDecoder();
            workThread.interrupt();
            workThread = null;
        }
        if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            track.stop();
            track.flush();
            track.release();
        } else if (track != null) {
            // a track already stopped is released too, before createAudioTrack replaces it
            track.release();
        }
    }

    /**
     * Stores the callback and starts a worker that blocks in loadFile until decoding ends. A null
     * or COMPLETED result calls the service's onCompletion. STOP posts nothing. Any other string
     * is sent to the callback as AUDIO_TRACK_ERROR with the trail.
     */
    protected void prepare(String threadName, Handler.Callback callback) {
        this.callback = callback;
        this.threadName = threadName;

        workThread = new Thread(() -> {
            String result = loadFile(path);
            sb.append(" PREP:").append(result).append(";");
            // the trail of this load, kept for the error post after sb starts anew below
            final StringBuffer trail = sb;
            // STOP comes from an explicit stop, so neither completion nor an error is reported.
            if (result == null || !result.equals(STATUS_STOP)) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (result != null && !result.equals(STATUS_COMPLETED)) {
                        try {
                            Message message = new Message();
                            message.obj = new Object[]{threadName, result + "__" + trail.toString()};
                            message.arg1 = MediaPlayerWrapper.AUDIO_TRACK_ERROR;
                            callback.handleMessage(message);
                        } catch (Exception | OutOfMemoryError e) {
                            Utils.printStackTraceOnlyForDebug(e);
                            Message message = new Message();
                            message.obj = new Object[]{threadName, result + "__OOM"};
                            message.arg1 = MediaPlayerWrapper.AUDIO_TRACK_ERROR;
                            callback.handleMessage(message);
                        }
                    } else {
                        if (serviceCallback != null) {
                            serviceCallback.onCompletion();
                        }
                    }
                });
            }
            // Runs on the worker after the post is queued; the runnable keeps the old buffer
            // through trail.
            sb = new StringBuffer();
        });
        workThread.start();
    }

    protected void setDataSource(String path) throws Exception {
        // Each new source starts a fresh trail.
        sb = new StringBuffer();
        sb.append("SDS:").append(path).append("___");
        Utils.logForDebug(getClass().getSimpleName(), "SET PATH " + path);
        // Only a file:// URL is escaped; a plain path may hold '+' or '%' as they are.
        if (path.startsWith("file://")) {
            path = URLDecoder.decode(path.replace("file://", ""), "UTF-8");
        }
        this.path = path;
        sb.append(this.path).append(";");
    }

    protected void setDataSource(Context context, Uri uri) throws Exception {
        sb = new StringBuffer();
        sb.append("SDSU:").append(uri).append("___");
        if (Utils.isQApi()) {
            // On the Q API the content URI is opened read-only, and detachFd hands the raw
            // descriptor to the native loader as "pipe:N". The ParcelFileDescriptor no longer owns
            // it after that.
            ParcelFileDescriptor fileDescriptor = RingtoneApplication.getApplicationInstance()
                    .getContentResolver().openFileDescriptor(uri, "r");
            int fd = fileDescriptor.detachFd();
            path = "pipe:" + fd;
        } else {
            path = DataLoader.getPath(uri);
        }
        Utils.logForDebug(getClass().getSimpleName(), "SET URI " + uri + "   " + path);
        sb.append(path).append(";");
    }

    protected void setDataSource(FileDescriptor descriptor) throws Exception {
        sb = new StringBuffer();
        // Always throws; only the descriptor's validity is logged first.
        sb.append("SDSFD:").append(descriptor.valid()).append("___");
        throw new Exception("Can't play from file descriptor.");
    }

    protected void additionalInit() {
    }

    protected int getAudioSessionId() {
        return track.getAudioSessionId();
    }

    public void setVolume(float l, float r) {
    }

    protected int getBufferPercent() {
        // Reports full buffering, since the source is read locally by the decoder.
        return 100;
    }

    protected boolean isInitialized() {
        return true;
    }

    /**
     * Changes speed by changing the output rate; for example, 44100 at speed 1.5 gives 66150 Hz,
     * which also raises the pitch.
     */
    public void setAudioPlaybackSpeed(float speed) {
        if (sampleRate == 0) {
            return;
        }
        // Without a built track the request is ignored rather than stored.
        if (isInitialized) {
            track.setPlaybackRate((int) (sampleRate * speed));
        }
    }

    @Override
    public void applyaux(int id) {
        if (isInitialized) {
            track.attachAuxEffect(id);
        }
    }

    /**
     * Synchronized on the player, so two loads on the same instance cannot run at once. It returns
     * a status string that prepare interprets.
     */
    private synchronized native String loadFile(String path);

    private native void stopDecoder();

    private native void pauseDecoder();

    private native void startDecoder();

    private native void seek_to(int pos);

    private native int getPosition();
}

/*
 * Compact player bar built in code from the application context: it inflates its layout, wires
 * previous, play, next and settings controls to itself, and mirrors the music service through
 * onPlaybackEvent. The current track is kept in ___track, which is shared by the play button, the
 * settings popup, the deletion callback and the play/pause rendering. A Handler loop polls the
 * playback position while playing and fills a progress bar scaled to 0..1000, stopping itself once
 * playback stops, so each path that resumes playback posts SHOW_PROGRESS again. The owning
 * activity registers through setHasPlayerViewActivity and is used for image loading and for
 * teardown on event 7.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.music.player.invenio.AbstractApplication;
import com.mp3.music.player.invenio.LaunchActivity;
import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.musicplayer.interfaces.MenuItemClickListener;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.services.MusicServiceCallback;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.musicplayer.view.ColoredView;
import com.mp3.music.player.invenio.musicplayer.view.CustomPopupMenu;
import com.mp3.music.player.invenio.web.SecureConstants;
import com.mp3.music.player.invenio.web.debug.DebugInfoCollector;

import java.util.Objects;

public class PlayerControllerView extends LinearLayout implements View.OnClickListener, MusicServiceCallback {

    private final String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Message code that the Handler checks before updating progress; also used to cancel pending
     * updates.
     */
    private static final int SHOW_PROGRESS = 22;
    private AbstractApplication.AbstractMusicServiceHelper musicServiceHelper;
    private ProgressBar songProgress;
    private ProgressBar loadTrackProgress;
    private View trackSettings;
    private TextView tvTitle;
    private ImageView imTitle = null;
    private TextView tvArtist;
    private ColoredView btn_play;
    private AbstractApplication mContext;
    AbstractHasPlayerViewActivity hasPlayerViewActivity;
    /**
     * Track last reported by the service or looked up on a play click; may be null, which disables
     * the settings menu.
     */
    private Track ___track;

    public PlayerControllerView(AbstractApplication context) {
        super(context);
        mContext = context;
        init();
    }
    /**
     * Only the activity is stored; widgetId is ignored.
     */
    void setHasPlayerViewActivity(AbstractHasPlayerViewActivity hasPlayerViewActivity, int widgetId) {
        this.hasPlayerViewActivity = hasPlayerViewActivity;
    }
    /**
     * Clears the reference only when the activity ids match, so cleanup from an older activity
     * does not detach one that registered later.
     */
    void clearHasPlayerViewActivity(AbstractHasPlayerViewActivity hasPlayerViewActivity) {
        if(this.hasPlayerViewActivity != null && this.hasPlayerViewActivity.getActivityId() == hasPlayerViewActivity.getActivityId())
            this.hasPlayerViewActivity = null;
    }
    /**
     * Runs from the constructor, so the view is fully wired as soon as it is created.
     */
    private void init() {
        musicServiceHelper = mContext.getMusicServiceHelper();
        // With no service helper, the current activity must be a HasPlayerViewActivity; it is sent
        // to LaunchActivity and finished, and setup below still continues.
        if (musicServiceHelper == null) {
            HasPlayerViewActivity activity = (HasPlayerViewActivity) mContext.getCurrentActivity();
            activity.startActivity(new Intent(activity, LaunchActivity.class));
            activity.clearPlayerView();
            activity.finish();
        }
        inflate(mContext, R.layout.player_controller_layout, this);
        songProgress = (ProgressBar) findViewById(R.id.songProgress);
        // Progress is stored in thousandths of the track, matching the 1000L factor in the
        // Handler.
        songProgress.setMax(1000);
        loadTrackProgress = findViewById(R.id.load_track_progress);
        // Must follow the songProgress lookup because it tints that bar's drawable.
        initProgressColor();
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imTitle = (ImageView) findViewById(R.id.imTitle);
        tvArtist = (TextView) findViewById(R.id.tvArtist);
        imTitle.setScaleType(ImageView.ScaleType.FIT_XY);
        trackSettings = findViewById(R.id.trackSettings);
        // Each control is optional in the layout, so listeners are attached only when the view
        // exists.
        if(trackSettings != null)
            trackSettings.setOnClickListener(this);
        View bt_prev = findViewById(R.id.btn_prev);
        if(bt_prev != null)
            bt_prev.setOnClickListener(this);
        btn_play = (ColoredView) findViewById(R.id.btn_play);
        if(btn_play != null)
            btn_play.setOnClickListener(this);
        View bt_next = findViewById(R.id.btn_next);
        if(bt_next != null)
            bt_next.setOnClickListener(this);

        // Starts the polling loop; if nothing is playing, the message is handled once and not
        // rescheduled.
        handler.sendEmptyMessage(SHOW_PROGRESS);
        showModeImages();

    }

    /**
     * Paints the player background and tints the progress drawable with the accent color using
     * SRC_IN, so only the drawable's own pixels take the color.
     */
    public void initProgressColor(){
        View playerBackground = findViewById(R.id.player_layout);
        playerBackground.setBackgroundColor(RingtoneApplication.getApplicationInstance().getColorScheme().getPlayerBackgroundColor());
        Drawable elProgressDrawble = songProgress.getProgressDrawable();
        elProgressDrawble.setColorFilter(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor(), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;

            case R.id.btn_prev:
                musicServiceHelper.playPrevSong();
                break;

            // With no known track, the service's current song is fetched and kept; if the service
            // has none either, its notification is stopped and nothing plays.
            case R.id.btn_play:
                if(___track == null) {
                    ___track = mContext.getMusicServiceHelper().getSong();
                    if (___track == null) {
                        mContext.getMusicServiceHelper().stopNotification();
                        return;
                    }
                }
                musicServiceHelper.playSong(___track);
                break;

            case R.id.btn_next:
                musicServiceHelper.playNextSong();
                break;

            // The popup needs both a track and a current activity, and the activity must be a
            // HasPlayerViewActivity for the listener cast below.
            case R.id.trackSettings:
                if(___track == null)
                    break;
                NeedPermissionActivity activity = mContext.getCurrentActivity();
                if(activity == null)
                    break;

                CustomPopupMenu popup = new CustomPopupMenu(activity, view);
                popup.inflate(R.menu.context_menu);
                MenuItem item = popup.getMenu().findItem(R.id.menu_title);

                String sItemTitle = mContext.getCustomString(R.string.drdown_menu_item_settings_title);
                SpannableString s = new SpannableString(sItemTitle);
                // The span covers the whole title, so the header entry is drawn entirely in the
                // accent color.
                s.setSpan(new ForegroundColorSpan(mContext.getColorScheme().getAccentColor()), 0, s.length(), 0);
                item.setTitle(s);
                item = popup.getMenu().findItem(R.id.menu_rename);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_rename));
                item = popup.getMenu().findItem(R.id.menu_delete);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_delete));
                item = popup.getMenu().findItem(R.id.menu_share);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_share));
                item = popup.getMenu().findItem(R.id.file_details);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_file_details));
                item = popup.getMenu().findItem(R.id.menu_remove_from_playlist);
                // Hidden here; its title is still set further down, but it stays invisible.
                item.setVisible(false);
                item = popup.getMenu().findItem(R.id.menu_edit); // cut ringtone or edit
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_cut_ringtone_or_edit));
                item = popup.getMenu().findItem(R.id.menu_tag_edit);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_edit_tags));
                item = popup.getMenu().findItem(R.id.menu_format_conversion);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_convert_format));
                item = popup.getMenu().findItem(R.id.menu_lyrics);
                item.setTitle(mContext.getCustomString(R.string.menu_lyrics));
                item = popup.getMenu().findItem(R.id.menu_assign_to);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_set_as_default));
                item = popup.getMenu().findItem(R.id.menu_add_to_playlist);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_add_to_playlist));
                item = popup.getMenu().findItem(R.id.menu_remove_from_playlist);
                item.setTitle(mContext.getCustomString(R.string.drdown_menu_item_remove_from_playlist));

                // The listener gets the track captured at this moment, not whatever ___track holds
                // later.
                popup.setOnMenuItemClickListener(new MenuItemClickListener((HasPlayerViewActivity) activity, ___track));
                popup.show(activity);

                break;
        }
    }

    /**
     * Handles a new-song event: stores the track, shows the settings control only for tracks that
     * are neither remote nor URI tracks, updates the button and restarts progress polling.
     */
    private void playNewSongActivated(Track track) {
        ___track = track;
        if(___track == null){
            // The numbers 1 to 4 passed to the collector tell apart which path saw a null track.
            DebugInfoCollector.getInstance().setTrackInSmassPlayerInfo(1, ___track);
        }
        if(EntityUtils.getInstance().isRemoteTrack(___track) || EntityUtils.getInstance().isUriTrack(___track))
            trackSettings.setVisibility(GONE);
        else
            trackSettings.setVisibility(VISIBLE);
        togglePlayPauseButton();
        // Needed because the Handler stops rescheduling while playback is stopped.
        handler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Same as a new song except that the settings visibility is left unchanged.
     */
    private void resumeCurrentSongActivated(Track track) {
        ___track = track;
        if(___track == null){
            DebugInfoCollector.getInstance().setTrackInSmassPlayerInfo(2, ___track);
        }

        togglePlayPauseButton();
        handler.sendEmptyMessage(SHOW_PROGRESS);
    }

    private void pauseCurrentSongActivated() {
        togglePlayPauseButton();
    }
    /**
     * Rebuilds the bar for a track: settings visibility, title, artist, button state and artwork.
     * The track must be non-null; onPlaybackEvent returns early on null before calling this.
     */
    public void initPlayerView(Track track) {
        ___track = track;
        if(___track == null){
            DebugInfoCollector.getInstance().setTrackInSmassPlayerInfo(3, ___track);
        }
        if(EntityUtils.getInstance().isRemoteTrack(___track) || EntityUtils.getInstance().isUriTrack(___track))
            trackSettings.setVisibility(GONE);
        else
            trackSettings.setVisibility(VISIBLE);

        tvTitle.setText(___track.getName());
        tvArtist.setText(___track.artist);

        togglePlayPauseButton();

        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoadData is an inner class, so it is created through the loader instance; the
        // activity, a placeholder drawable and the value 10 go with the track.
        imageLoader.loadImage(Objects.requireNonNull(imageLoader).new ImageLoadData(imTitle, hasPlayerViewActivity, ___track, R.drawable.track_preview_small, 10));
    }
    /**
     * Playing shows a pause icon tinted with the primary text color and hides the spinner. When
     * not playing, a remote track the service is still preparing shows the spinner instead of the
     * button, unless it has a direct URI not starting with the HTTP prefix. Any other non-null
     * track shows the play icon. With a null track and nothing playing, the views are left as they
     * are.
     */
    private void togglePlayPauseButton() {
        if (musicServiceHelper.isPlaying()) {
            btn_play.setBackgroundResource(R.drawable.ic_pause_black, RingtoneApplication.getApplicationInstance().getColorScheme().getPrimaryTextColor());
            btn_play.setVisibility(View.VISIBLE);
            loadTrackProgress.setVisibility(View.GONE);
        } else {
            // ___track might be null
            if(___track != null) {
                if(EntityUtils.getInstance().isRemoteTrack(___track) && musicServiceHelper.isPreparingNow()){
                    String direcUri = ___track.getDirectUri();
                    // For example, a preparing remote track with a null direct URI, or one
                    // starting with the HTTP prefix, shows the loading spinner.
                    if(direcUri != null && !direcUri.startsWith(SecureConstants.getInstance().HTTP)){
                        loadTrackProgress.setVisibility(View.GONE);
                        btn_play.setVisibility(View.VISIBLE);
                    }
                    else {
                        loadTrackProgress.setVisibility(View.VISIBLE);
                        btn_play.setVisibility(View.GONE);
                    }
                } else {
                    btn_play.setBackgroundResource(R.drawable.ic_play_arrow_black);
                    btn_play.setVisibility(View.VISIBLE);
                    loadTrackProgress.setVisibility(View.GONE);
                }
            }
        }
    }
    // Periodically updates the song progress bar while playing
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only runs while the service reports playing; otherwise no new message is queued and
            // the loop ends.
            if (msg.what == SHOW_PROGRESS) {
                if (mContext.getMusicServiceHelper().isPlaying()) {
                    int playerPlaybackPosition = musicServiceHelper.getPlayerPlaybackPosition();
                    int totalTime = 0;
                    Track foundTrack = musicServiceHelper.getSong();
                    if(foundTrack == null){
                        DebugInfoCollector.getInstance().setTrackInSmassPlayerInfo(4, foundTrack);
                    }
                    if (musicServiceHelper.serviceIsInitialized() && foundTrack != null) {
                        // Duration is taken only when the service is initialized and has a song;
                        // otherwise totalTime stays 0.
                        totalTime = (int) foundTrack.duration;
                    }
                    // A zero total skips the update, avoiding division by zero.
                    if (songProgress != null && totalTime > 0) {
                        // For example, position 30000 of duration 120000 gives 250, a quarter of
                        // the bar. The 1000L factor makes the product a long, so positions above
                        // about 2,147,483 no longer overflow int.
                        long pos = 1000L * playerPlaybackPosition / totalTime;
                        songProgress.setProgress((int) pos);
                    }
                    // Reschedules every 2000 ms on API level 28 and every 1000 ms elsewhere; an
                    // uninitialized service is retried after 100 ms.
                    if (musicServiceHelper.serviceIsInitialized())
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), Build.VERSION.SDK_INT == 28 ? 2000L : 1000L);
                    else
                        sendEmptyMessageDelayed(SHOW_PROGRESS, 100L);
                }
            }
        }
    };
    // implement MusicServiceCallback
    @Override
    public void onPlaybackEvent(Track playbackEventSong, int playbackEventState) {
        // A null song tears the bar down: polling is cancelled, this callback is unregistered and
        // the application drops its controller view.
        if(playbackEventSong == null) {
            handler.removeMessages(SHOW_PROGRESS);
            mContext.getMusicServiceHelper().removeServiceCallbackListener(this);
            mContext.clearPlayerControllerView();
            return;
        }
        // States 6 and 8 both rebuild the view, 3 and 10 only refresh the play button, and unknown
        // states are ignored.
        switch (playbackEventState){
            case 1:
                playNewSongActivated(playbackEventSong);
                break;
            case 2:
                resumeCurrentSongActivated(playbackEventSong);
                break;
            case 3:
            case 10:
                togglePlayPauseButton();
                break;
            case 4:
                pauseCurrentSongActivated();
                break;
            case 5:
                showModeImages();
                break;
            case 6:
                initPlayerView(playbackEventSong);
                break;
            // Detaches the bar from the activity and the application but, unlike the null-song
            // case, keeps this callback registered and polling untouched.
            case 7:
                if(hasPlayerViewActivity != null)
                    hasPlayerViewActivity.clearPlayerView();
                mContext.clearPlayerControllerView();
                hasPlayerViewActivity = null;
                break;
            case 8:
                initPlayerView(playbackEventSong);
                break;
            default:
                break;
        }
    }
    /**
     * Hides the settings control when the current track is among the removed local tracks, matched
     * by kind and long id. ___track itself is kept, and a later new-song or init event can show
     * the control again.
     */
    public void onEntityDeletedCallback(ListHolder<Entity> removedEntites){
        if(___track != null) {
            for (Entity entity : removedEntites) {
                if (entity.KIND == LocalTrack.ID) {
                    if (entity.getLongId() == ___track.getLongId()) {
                        trackSettings.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * Mode 0 shows repeat, 1 repeat-one, 2 shuffle, 4 shuffle plus a second repeat icon, and 3
     * hides the whole mode container; any other value leaves the icons unchanged.
     */
    private void showModeImages() {
        int pMode = musicServiceHelper.getMode();
        ImageView imModeMain = (ImageView) findViewById(R.id.playerMode);
        ImageView imModeSecond = (ImageView) findViewById(R.id.playerModeSecond);
        switch (pMode) {
            case 0:
                ((View)imModeMain.getParent()).setVisibility(View.VISIBLE);
                imModeMain.setImageResource(R.drawable.ic_repeat);
                imModeSecond.setVisibility(View.GONE);
                break;
            case 2:
                ((View)imModeMain.getParent()).setVisibility(View.VISIBLE);
                imModeMain.setImageResource(R.drawable.ic_shuffle);
                imModeSecond.setVisibility(View.GONE);
                break;
            case 1:
                ((View)imModeMain.getParent()).setVisibility(View.VISIBLE);
                imModeMain.setImageResource(R.drawable.ic_repeat_one);
                imModeSecond.setVisibility(View.GONE);
                break;
            // Only the parent is hidden, so the icons keep whatever images they had when the
            // container reappears.
            case 3:
                ((View)imModeMain.getParent()).setVisibility(View.GONE);
                break;
            case 4:
                ((View)imModeMain.getParent()).setVisibility(View.VISIBLE);
                imModeMain.setImageResource(R.drawable.ic_shuffle);
                imModeSecond.setImageResource(R.drawable.ic_repeat);
                imModeSecond.setVisibility(View.VISIBLE);
                break;
        }
    }
}

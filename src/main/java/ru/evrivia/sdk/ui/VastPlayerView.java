package ru.evrivia.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.ActivityLifecycleDispatcher;
import ru.evrivia.sdk.events.PlayerEventListener;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.NetworkUtils;
import ru.evrivia.sdk.util.TimeFormatter;
import ru.evrivia.sdk.vast.R;
import ru.evrivia.sdk.vast.tracking.MediaFile;
import ru.evrivia.sdk.vast.tracking.TrackingEvent;
import ru.evrivia.sdk.vast.tracking.VASTModel;
import ru.evrivia.sdk.vast.tracking.VideoClicks;

/**
 * Plays the media of a VAST model from the SDK's media cache and tells its PlayerEventListener how
 * the ad ends: onComplete with COMPLETE at the end of the video, CLOSE, CLICK, CALL or FORM, or
 * onError. It sends the impressions and tracking URLs of the model on the way. Playback starts
 * with the first resumePlayback; the owner's activity drives pause and resume through
 * VastLifecycleListener.
 *
 * <p>Bits of {@code flags}:
 * <ul>
 * <li>1: close button, shown after the model's skip time; a tap ends the ad with CLOSE. Full
 * screen only: native players never close.</li>
 * <li>2: links panel (link, call and lead-form buttons as the model has them), shown
 * {@link SdkConstants#SHOW_DELAY_MS} after the start. Full screen, and native players that do not
 * expand or that are paid per action.</li>
 * <li>4: a tap on the video is a click-through. Full screen, and native players that do not
 * expand (a tap on an expandable one goes full screen instead).</li>
 * <li>8: time-left label counting down.</li>
 * <li>16: ad label ({@link #hasAdLabel()}).</li>
 * <li>32: mute flag: the mute icon, a touch on it unmutes ({@link #hasMuteFlag()}). Native
 * players that start without sound.</li>
 * <li>64: volume ramp: the sound fades in between the 2nd and the 5th second.</li>
 * <li>128: play/pause button, shown while paused by the user's side and hidden soon after a
 * resume.</li>
 * </ul>
 * Full screen passes 223, all of them but 32.
 */
public class VastPlayerView extends RelativeLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "VASTPlayer";

    private static final int FLAG_CLOSE_BUTTON = 1;
    private static final int FLAG_LINKS_PANEL = 2;
    private static final int FLAG_VIDEO_CLICK = 4;
    private static final int FLAG_TIME_LEFT = 8;
    private static final int FLAG_AD_LABEL = 16;
    private static final int FLAG_MUTE = 32;
    private static final int FLAG_VOLUME_RAMP = 64;
    private static final int FLAG_CONTROLS = 128;

    /**
     * ElapsedUpdateRunnable and VolumeUpdateRunnable count 100 per tick.
     */
    private static final long TICK_MS = 100L;
    private static final long QUARTILE_PERIOD_MS = 100L;
    private static final long TIME_LEFT_PERIOD_MS = 1000L;
    /**
     * VideoHangTimerTask judges a window of 10 samples, so a hang is seen after 5 seconds.
     */
    private static final long HANG_PERIOD_MS = 500L;
    private static final long HIDE_BUTTONS_DELAY_MS = 2000L;

    final PlayerEventListener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    EvriviaMediaPlayer mediaPlayer;
    final WeakReference<Activity> activityRef;
    final Long requestId;
    final String adType;
    boolean hasError = false;
    boolean linksReady = false;
    int elapsedCounter = 0;
    int volumeTicks = 0;
    float volumeLevel = 1f;
    Timer volumeTimer;
    Timer timeLeftTimer;
    TextView timeLeftLabel;
    TextView closeButton;
    TextView loadingLabel;
    TextView adLabelView;
    TextView muteIcon;
    WebView formWebView;

    private final VASTModel model;
    private final MediaFile mediaFile;
    private final boolean autoSound;
    private final int position;
    private final int flags;
    /**
     * Playback was asked for; it starts as soon as the media is prepared.
     */
    private boolean playRequested = false;
    private boolean started = false;
    private TextView playButton;
    private LinearLayout linksPanel;
    private Timer quartileTimer;
    private Timer videoProgressTimer;
    private Timer closeButtonTimer;
    private Timer linksPanelTimer;
    private Timer elapsedTimer;
    private Timer hideButtonsTimer;
    private final VastLifecycleListener lifecycleListener;
    private final CallStateListener callStateListener;

    public VastPlayerView(Activity activity, PlayerEventListener listener, String adUnitId, boolean autoSound,
            VASTModel model, int position, int flags, String mode, Long requestId) {
        super(activity);
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.autoSound = autoSound;
        this.model = model;
        this.position = position;
        this.flags = flags;
        this.adType = mode;
        this.requestId = requestId;
        Logger.d(TAG, Logger.formatRequestId(requestId) + "Creating " + mode + " player for ad unit " + adUnitId + " with flags " + flags);

        mediaFile = model.getSelectedMediaFile();
        setBackgroundColor(Color.BLACK);
        buildViews(activity);

        lifecycleListener = new VastLifecycleListener(this, activity);
        ActivityLifecycleDispatcher.getInstance().register(lifecycleListener);
        callStateListener = new CallStateListener(this);
        listenCallState(PhoneStateListener.LISTEN_CALL_STATE);

        preparePlayer();
    }

    //<editor-fold desc="Views" defaultstate="expanded">
    private void buildViews(Context context) {
        TextureView textureView = new TextureView(context);
        // The media plays whether or not the surface comes: it is attached whenever it is there.
        textureView.setSurfaceTextureListener(this);
        textureView.setOnTouchListener(new PlayerGestureListener(this, context));
        // A clickable view gets the whole touch, so the gestures work without a click-through too.
        textureView.setOnClickListener(hasFlag(FLAG_VIDEO_CLICK) ? new OnVideoClickListener(this) : new NoOpClickListener(this));
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        loadingLabel = addLabel(context, context.getString(R.string.player_loading), VISIBLE, RelativeLayout.CENTER_IN_PARENT);
        adLabelView = addLabel(context, context.getString(R.string.player_ad_label), hasAdLabel() ? INVISIBLE : GONE,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
        timeLeftLabel = addLabel(context, "", hasFlag(FLAG_TIME_LEFT) ? VISIBLE : GONE,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL);
        closeButton = addLabel(context, context.getString(R.string.player_close), hasFlag(FLAG_CLOSE_BUTTON) ? INVISIBLE : GONE,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setOnClickListener(new OnSkipClickListener(this));
        closeButton.setOnTouchListener(new PressAlphaTouchListener(closeButton));
        muteIcon = addLabel(context, context.getString(R.string.player_unmute), hasMuteFlag() ? INVISIBLE : GONE,
                RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT);
        muteIcon.setOnTouchListener(new OnTouchUnmuteListener(this));
        playButton = addLabel(context, context.getString(R.string.player_play), GONE, RelativeLayout.CENTER_IN_PARENT);
        playButton.setOnClickListener(new OnRetryClickListener(this));

        linksPanel = new LinearLayout(context);
        linksPanel.setGravity(Gravity.CENTER);
        // Half-transparent black, so the white buttons read over any frame of the video
        linksPanel.setBackgroundColor(0x80000000);
        linksPanel.setVisibility(GONE);
        // Taps between the buttons stay on the panel instead of reaching the video.
        linksPanel.setOnClickListener(new NoOpClickListener(this));
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(linksPanel, panelParams);

        if (model.hasLeadForm()) {
            formWebView = new WebView(context);
            formWebView.setWebViewClient(new CloseFormWebViewClient(this));
            formWebView.setVisibility(GONE);
            addView(formWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private TextView addLabel(Context context, String text, int visibility, int... rules) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setVisibility(visibility);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (int rule : rules) {
            params.addRule(rule);
        }
        addView(label, params);
        return label;
    }

    private void addLinkButton(String text, View.OnClickListener clickListener) {
        BorderedTextView button = new BorderedTextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(clickListener);
        button.setOnTouchListener(new PressAlphaTouchListener(button));
        linksPanel.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Rebuilds the links panel: shown once the links are ready, where flag 2 asks for it or after
     * the end (the learn-more panel). The custom link code of the model replaces the link button.
     */
    void refreshLinksPanel() {
        linksPanel.removeAllViews();
        if (!linksReady || !(hasFlag(FLAG_LINKS_PANEL) || isCompleted())) {
            linksPanel.setVisibility(GONE);
            return;
        }
        if (model.hasCustomLinkCode()) {
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            String code = portrait ? model.getCustomLinkCodePortrait() : model.getCustomLinkCodeLandscape();
            if (code == null) {
                code = portrait ? model.getCustomLinkCodeLandscape() : model.getCustomLinkCodePortrait();
            }
            WebView linkView = new WebView(getContext());
            linkView.setBackgroundColor(Color.TRANSPARENT);
            linkView.setWebViewClient(isCompleted() ? new LandingWebViewClient(this) : new ClickWebViewClient(this));
            linkView.loadDataWithBaseURL(null, code, "text/html", "UTF-8", null);
            linksPanel.addView(linkView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            addLinkButton(model.getLinkText(), new OnAdClickListener(this));
        }
        if (model.hasPhoneNumber()) {
            addLinkButton(model.getPhoneNumberText(), new OnCallClickListener(this));
        }
        if (model.hasLeadForm()) {
            addLinkButton(model.getLeadFormText(), new OnFormClickListener(this));
        }
        linksPanel.setVisibility(VISIBLE);
    }

    /**
     * The learn-more panel: the links of the ad over the finished player.
     */
    public void showLearnMorePanel() {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "show learn more panel");
        linksReady = true;
        refreshLinksPanel();
    }

    /**
     * The play/pause button (flag 128): "pause" while playing, "play" while paused.
     */
    void setControlsVisible(boolean visible) {
        stopHideButtonsTimer();
        if (!hasFlag(FLAG_CONTROLS)) {
            return;
        }
        boolean playing = mediaPlayer != null && mediaPlayer.isPrepared() && mediaPlayer.isPlaying();
        playButton.setText(playing ? R.string.player_pause : R.string.player_play);
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sizes the player to the largest size of the video's shape that fits the given one.
     */
    public void refreshScreenUI(int width, int height) {
        Size size = calculateSurfaceSize(width, height);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = size.getWidth();
            params.height = size.getHeight();
            setLayoutParams(params);
        }
        // The custom link code depends on the orientation.
        refreshLinksPanel();
    }

    /**
     * @param width  width to fit
     * @param height height to fit, 0 when the height follows the width
     * @return size of the video's shape that fits
     */
    public Size calculateSurfaceSize(int width, int height) {
        int videoWidth = 0;
        int videoHeight = 0;
        if (mediaPlayer != null && mediaPlayer.isPrepared()) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            // Not known before the media is prepared: the VAST size of the media file then
            if (mediaFile != null && mediaFile.getWidth() != null && mediaFile.getHeight() != null) {
                videoWidth = mediaFile.getWidth().intValue();
                videoHeight = mediaFile.getHeight().intValue();
            } else {
                videoWidth = SdkConstants.DEFAULT_WIDTH;
                videoHeight = SdkConstants.DEFAULT_HEIGHT;
            }
        }
        if (height <= 0 || (long) width * videoHeight <= (long) height * videoWidth) {
            return new Size(width, (int) ((long) width * videoHeight / videoWidth));
        }
        return new Size((int) ((long) height * videoWidth / videoHeight), height);
    }

    boolean hasAdLabel() {
        return hasFlag(FLAG_AD_LABEL);
    }

    boolean hasMuteFlag() {
        return hasFlag(FLAG_MUTE);
    }

    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
    //</editor-fold>

    //<editor-fold desc="Playback" defaultstate="expanded">
    private void preparePlayer() {
        try {
            mediaPlayer = new EvriviaMediaPlayer();
            // The listener hears onComplete(COMPLETE) from the media player itself.
            mediaPlayer.addListener(listener);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(EvriviaCache.getMediaFile(mediaFile.getId()).getAbsolutePath());
            if (!autoSound) {
                mediaPlayer.setMuted(true);
                mediaPlayer.setVolume(0f, 0f);
            } else if (hasFlag(FLAG_VOLUME_RAMP)) {
                volumeLevel = 0f;
                mediaPlayer.setVolume(0f, 0f);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            processErrorEvents();
            stopOnError(ErrorType.ERROR_VIDEO_PLAYBACK, "Couldn't open media file of the ad", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "Media prepared, duration: " + mp.getDuration());
        mediaPlayer.setPrepared(true);
        mediaPlayer.setUseDuration(true);
        if (position > 0) {
            mediaPlayer.seekTo(position);
            mediaPlayer.updateRemainingSeconds(position);
        }
        listener.onBeforeStart();
        if (playRequested) {
            resumePlayback(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        processErrorEvents();
        stopOnError(ErrorType.ERROR_VIDEO_PLAYBACK, "Media player error: " + what + ", " + extra, null);
        // Handled: no onCompletion follows.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mediaPlayer != null) {
            new SurfaceAttachTask(this, new Surface(surfaceTexture)).execute(mediaPlayer);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Starts or resumes playback; before the media is prepared it starts once it is.
     *
     * @param visible true when the user sees the resume: it is tracked, and the play/pause button
     *                hides soon after
     */
    public void resumePlayback(boolean visible) {
        playRequested = true;
        if (mediaPlayer == null || !mediaPlayer.isPrepared() || mediaPlayer.isPlaying()) {
            return;
        }
        Logger.v(TAG, Logger.formatRequestId(requestId) + "resume playback");
        mediaPlayer.start();
        if (!started) {
            started = true;
            requestUrls(model.getImpressions());
        } else if (visible) {
            trackEvent(TrackingEvent.resume);
        }
        startTimers();
        if (playButton.getVisibility() == VISIBLE) {
            setControlsVisible(true);
            hideButtonsTimer = schedule(new HideButtonsTask(this), HIDE_BUTTONS_DELAY_MS, 0L);
        }
    }

    /**
     * @param visible true when the user sees the pause: it is tracked and the play button shows;
     *                false when the player is covered or closed
     */
    public void pausePlayback(boolean visible) {
        playRequested = false;
        if (mediaPlayer == null || !mediaPlayer.isPrepared() || !mediaPlayer.isPlaying()) {
            return;
        }
        Logger.v(TAG, Logger.formatRequestId(requestId) + "pause playback");
        mediaPlayer.pause();
        stopTimers();
        if (visible) {
            trackEvent(TrackingEvent.pause);
            setControlsVisible(true);
        }
    }

    void playPauseClicked() {
        if (mediaPlayer != null && mediaPlayer.isPrepared() && mediaPlayer.isPlaying()) {
            pausePlayback(true);
        } else {
            resumePlayback(true);
        }
    }

    /**
     * @return true once the player plays no more: the video ended, failed or was torn down
     */
    public boolean isCompleted() {
        return mediaPlayer == null;
    }

    public int getCurrentVideoPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.safeCurrentPosition();
    }

    /**
     * The video played to its end; the media player releases itself after its listeners.
     */
    public void onVideoCompleted() {
        Logger.i(TAG, Logger.formatRequestId(requestId) + "Video completed");
        stopTimers();
        trackEvent(TrackingEvent.complete);
        setControlsVisible(false);
        mediaPlayer = null;
    }

    void unmute() {
        if (mediaPlayer != null) {
            mediaPlayer.setMuted(false);
            mediaPlayer.setVolume(volumeLevel, volumeLevel);
        }
    }

    /**
     * @param level volume in percent
     */
    public void setVolumeLevel(long level) {
        volumeLevel = level / 100f;
        if (mediaPlayer != null && !mediaPlayer.isMuted()) {
            mediaPlayer.setVolume(volumeLevel, volumeLevel);
        }
    }

    /**
     * Lets the player go; the native formats call it when they drop it.
     */
    public void onActivityDestroyed() {
        ActivityLifecycleDispatcher.getInstance().unregister(lifecycleListener);
        cleanUpActivity();
    }

    void cleanUpActivity() {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "cleaning up player");
        stopTimers();
        stopHideButtonsTimer();
        listenCallState(PhoneStateListener.LISTEN_NONE);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Ends the ad with an error. May be called off the main thread: the player stops on its
     * handler.
     */
    void stopOnError(final ErrorType errorType, final String message, final Throwable cause) {
        Logger.e(TAG, Logger.formatRequestId(requestId) + "Stopping on error " + errorType + ": " + message, cause);
        hasError = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopTimers();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                listener.onError(errorType, message, cause);
            }
        });
    }

    private void listenCallState(int events) {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyManager.listen(callStateListener, events);
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE granted, calls are not watched.
            Logger.w(TAG, Logger.formatRequestId(requestId) + "Can't listen to call state: " + e.getMessage());
        }
    }
    //</editor-fold>

    //<editor-fold desc="Timers" defaultstate="expanded">
    private void startTimers() {
        int currentPosition = mediaPlayer.safeCurrentPosition();
        quartileTimer = schedule(new QuartileTimerTask(this, mediaPlayer.getDuration()), 0L, QUARTILE_PERIOD_MS);
        videoProgressTimer = schedule(new VideoHangTimerTask(this, new LinkedList()), HANG_PERIOD_MS, HANG_PERIOD_MS);
        if (hasFlag(FLAG_TIME_LEFT)) {
            mediaPlayer.updateRemainingSeconds(currentPosition);
            timeLeftLabel.setText(getResources().getString(R.string.player_time_left,
                    TimeFormatter.format(mediaPlayer.getRemainingSeconds())));
            timeLeftTimer = schedule(new TimeLeftTask(this), TIME_LEFT_PERIOD_MS, TIME_LEFT_PERIOD_MS);
        }
        if (hasFlag(FLAG_CLOSE_BUTTON) && closeButton.getVisibility() != VISIBLE) {
            closeButtonTimer = schedule(new ShowCloseButtonTask(this), Math.max(0L, model.getSkipTime() - currentPosition), 0L);
        }
        if (!linksReady) {
            linksPanelTimer = schedule(new ShowLinkTimerTask(this), Math.max(0L, SdkConstants.SHOW_DELAY_MS - currentPosition), 0L);
        }
        if (elapsedCounter <= 2000) {
            elapsedTimer = schedule(new ElapsedTimerTask(this), TICK_MS, TICK_MS);
        }
        if (hasFlag(FLAG_VOLUME_RAMP) && autoSound && volumeTicks < 5000 && volumeLevel < 1f) {
            volumeTimer = schedule(new VolumeTimerTask(this), TICK_MS, TICK_MS);
        }
    }

    /**
     * @param period 0 for a task that runs once
     */
    private static Timer schedule(TimerTask task, long delay, long period) {
        Timer timer = new Timer(true);
        if (period > 0) {
            timer.schedule(task, delay, period);
        } else {
            timer.schedule(task, delay);
        }
        return timer;
    }

    private static void cancel(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void stopTimers() {
        stopQuartileTimer();
        stopVideoProgressTimer();
        stopTimeLeftTimer();
        stopCloseButtonTimer();
        stopLinksPanelTimer();
        stopElapsedTimer();
        stopVolumeTimer();
    }

    void stopQuartileTimer() {
        cancel(quartileTimer);
        quartileTimer = null;
    }

    void stopVideoProgressTimer() {
        cancel(videoProgressTimer);
        videoProgressTimer = null;
    }

    void stopTimeLeftTimer() {
        cancel(timeLeftTimer);
        timeLeftTimer = null;
    }

    void stopCloseButtonTimer() {
        cancel(closeButtonTimer);
        closeButtonTimer = null;
    }

    void stopLinksPanelTimer() {
        cancel(linksPanelTimer);
        linksPanelTimer = null;
    }

    void stopElapsedTimer() {
        cancel(elapsedTimer);
        elapsedTimer = null;
    }

    void stopVolumeTimer() {
        cancel(volumeTimer);
        volumeTimer = null;
    }

    void stopHideButtonsTimer() {
        cancel(hideButtonsTimer);
        hideButtonsTimer = null;
    }
    //</editor-fold>

    //<editor-fold desc="Events and clicks" defaultstate="expanded">
    void trackEvent(TrackingEvent event) {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "tracking event: " + event);
        requestUrls((List) model.getTrackingUrls().get(event));
    }

    void processErrorEvents() {
        requestUrls(model.getErrorUrls());
    }

    private void requestUrls(List urls) {
        if (urls != null) {
            for (Object url : urls) {
                NetworkUtils.requestUrl((String) url, requestId);
            }
        }
    }

    /**
     * CLICK opens the click-through site, CALL the dialer with the model's number, and both end the
     * ad with their status; FORM opens the lead form over the paused video.
     */
    void onAdClicked(DemandStatus status) {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "ad clicked: " + status);
        try {
            if (DemandStatus.FORM == status) {
                showForm();
                return;
            }
            processClickThroughEvent();
            processUrlEvent(DemandStatus.CALL == status ? "tel:" + model.getPhoneNumber() : model.getVideoClicks().getClickThrough(), true);
            processClickActions(status);
        } catch (Exception e) {
            stopOnError(ErrorType.ERROR_UNKNOWN, "Unknown exception while clicking on ad", e);
        }
    }

    private void showForm() {
        pausePlayback(false);
        trackEvent(TrackingEvent.expand);
        listener.onExpand();
        formWebView.loadUrl(model.getLeadForm());
        formWebView.setTranslationY(0f);
        formWebView.setAlpha(1f);
        formWebView.setVisibility(INVISIBLE);
        // The form page loads while still hidden, it shows when the animation ends.
        formWebView.animate().alpha(1f).setDuration(500).setListener(new ShowAnimationListener(this));
    }

    /**
     * @param external true to open the URL in the app that handles it, false to request it here
     */
    void processUrlEvent(String url, boolean external) {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "processing URL: " + url);
        if (external) {
            activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            NetworkUtils.requestUrl(url, requestId);
        }
    }

    /**
     * Sends the click tracking URLs of the model.
     */
    void processClickThroughEvent() {
        VideoClicks videoClicks = model.getVideoClicks();
        if (videoClicks != null) {
            requestUrls(videoClicks.getClickTracking());
        }
    }

    /**
     * Sends the model's action tracking and ends the ad with the status of the action.
     */
    void processClickActions(DemandStatus status) {
        String actionTracking = model.getActionTracking();
        if (actionTracking != null) {
            NetworkUtils.requestUrl(actionTracking, requestId);
        }
        if (formWebView != null && formWebView.getVisibility() == VISIBLE) {
            formWebView.animate().alpha(0f).setDuration(500).setListener(new HideAnimationListener(this));
        }
        stopTimers();
        listener.onComplete(status);
    }

    void closeClicked() {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "close clicked");
        trackEvent(TrackingEvent.close);
        stopTimers();
        listener.onComplete(DemandStatus.CLOSE);
    }
    //</editor-fold>
}

/*
 * Runs as the soundboard's playback service, built on AudioService. onStartCommand maps each
 * intent action string to an inherited playback method, and onBind hands clients a ServiceBinder
 * wrapping this instance. Once MediaPlayer reports the source prepared, onPrepared marks the state
 * Playing, updates the notification and starts progress updates. Play requests rewind to zero
 * first when a track is already playing.
 */
package com.melrevik.strongestga3asi;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

// Audio player service used by the soundboard
public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a fresh binder around this same service instance.
        return new ServiceBinder<>(this);
    }

    // Intent action: play
    @Override
    public final String getPlayAction() {
        // onStartCommand matches incoming intents against these getters, so senders must use
        // exactly these strings.
        return "com.melrevik.strongestga3asi.soundboard.action.PLAY";
    }

    // Intent action: pause
    @Override
    public final String getPauseAction() {
        return "com.melrevik.strongestga3asi.soundboard.action.PAUSE";
    }

    // Intent action: stop
    @Override
    public final String getStopAction() {
        return "com.melrevik.strongestga3asi.soundboard.action.STOP";
    }

    // Intent action: skip
    @Override
    public final String getSkipAction() {
        return "com.melrevik.strongestga3asi.soundboard.action.SKIP";
    }

    // Intent action: rewind
    @Override
    public final String getRewindAction() {
        return "com.melrevik.strongestga3asi.soundboard.action.REWIND";
    }

    // Seeks back to the start when already playing, then starts playback
    @Override
    final void restartPlayback(Intent intent) {
        // Seeking needs all three: a Playing state, non-null controls, and SEEK_TO support.
        // Otherwise the call goes straight to the base restart without rewinding.
        if (playbackState == PlaybackState.Playing
                && mediaControls != null
                && mediaControls.supports(MediaControls.Command.SEEK_TO)) {
            mediaControls.seekTo(0);
        }
        super.restartPlayback(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all dispatch, and the method only returns the flag.
        if (intent != null) {
            String action = intent.getAction();
            // Play
            if (getPlayAction().equals(action)) {
                restartPlayback(intent);
            }
            // Pause
            else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            }
            // Skip
            else if (getSkipAction().equals(action)) {
                skipTrack();
            }
            // Stop
            else if (getStopAction().equals(action)) {
                stopPlayback();
            }
            // Rewind
            else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
            // Play a URL
            else if ("com.melrevik.strongestga3asi.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            // Pause if playing
            else if ("com.melrevik.strongestga3asi.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            // Play if not already playing
            else if ("com.melrevik.strongestga3asi.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onTrackChanged(String trackName) {

    }

    @Override
    protected final void onPlaybackRewound() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackSkipped() {

    }

    @Override
    final void checkPlaybackState() {
        // Request audio focus
        if (phase != Phase.Paused
                    && (audioFocus != null && audioFocus.request(AudioManager.STREAM_MUSIC))) {
            phase = Phase.Paused;
        }
    }

    @Override
    protected final void onTrackProgress(String track, long msec) {

    }

    @Override
    final int getNotificationId() {
        // The notification and foreground ids are kept distinct, 1 and 2.
        return 1;
    }

    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State is set before the notification text is built. For a track named Intro, the text
        // becomes "Intro (" plus the playing string resource plus ")".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Progress updates start only here, after preparation completes.
        startProgressUpdates();
    }
}

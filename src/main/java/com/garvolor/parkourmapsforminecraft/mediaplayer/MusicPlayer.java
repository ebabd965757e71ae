/*
 * Plays a list of Sound asset files through an extended MediaPlayer and shows the current track in
 * an ongoing notification. init selects a track by id, reads its metadata and starts playback.
 * next, back and onCompletion move the index and call loadTrack, which reloads the player and
 * resumes only if the static started flag is set. Notification buttons send broadcasts that
 * SwitchButtonListener routes to the player stored in its static listener field. setSounds must
 * supply a non-empty list before init, and setMusicPlayerListener must be called before pause or
 * any track change, because those call the listener without a null check.
 */
package com.garvolor.parkourmapsforminecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvolor.parkourmapsforminecraft.R;
import com.garvolor.parkourmapsforminecraft.activities.MediaPlayerActivity;
import com.garvolor.parkourmapsforminecraft.db.tables.items.Sound;
import com.garvolor.parkourmapsforminecraft.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Values for repeateMode. Only SINGLE_TRACK_REPEATE also turns on MediaPlayer looping.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    private MusicPlayerListener musicPlayerListener;
    /**
     * Metadata reader for the current track. Each load releases it and replaces it, and callers
     * reach it through getMediaMetadataRetriever.
     */
    private MediaMetadataRetriever mmr;
    /**
     * Playlist indexed by currentSound. It is empty until setSounds replaces it.
     */
    private List<Sound> sounds;

    private NotificationManager mNotificationManager;
    /**
     * Expanded notification layout. The cover, the title texts and the play/pause icon are changed
     * in place, and the changes show only when the notification is next posted.
     */
    private RemoteViews view;
    /**
     * Opens MediaPlayerActivity with its parent stack when the notification body is tapped.
     */
    private PendingIntent resultPendingIntent;
    /**
     * Built only by addNotification16. startPlay and stopPlay re-post it, so it stays null until
     * start has run on API 16 or later.
     */
    private Notification musicNotification;

    /**
     * Title and artist come from the file's metadata. setName fills in placeholders and joins them
     * into name.
     */
    private String track;
    private String artist;
    private String name;

    private final Context context;
    /**
     * Index into sounds. next, back and onCompletion keep it within 0 to size-1 while the list is
     * non-empty.
     */
    private int currentSound = 0;
    private int repeateMode = NO_REPEATE;
    public boolean shuffleEnabled = false;
    private Random random = new Random();
    /**
     * Static so the receiver can read it. It is true while playing, and it decides whether
     * loadTrack auto-starts and whether the play button pauses or resumes.
     */
    private static boolean started;

    /**
     * Broadcast actions sent by the notification buttons and matched in
     * SwitchButtonListener.onReceive.
     */
    public static final String WIDGET_BUTTON =
            "com.garvolor.parkourmapsforminecraft.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT =
            "com.garvolor.parkourmapsforminecraft.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK =
            "com.garvolor.parkourmapsforminecraft.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE =
            "com.garvolor.parkourmapsforminecraft.WIDGET_BUTTON_CLOSE";


    /**
     * Prepares the notification manager, an empty playlist, the completion callback, the button
     * receiver, the tap intent and the layout. No track is loaded until init.
     */
    public MusicPlayer(Context context) {
        super();
        this.context = context;
        mNotificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);

        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        // The receiver's listener is static, so constructing another MusicPlayer sends all button
        // broadcasts to the newest instance.
        SwitchButtonListener.setListener(this);
        context.registerReceiver(switchButtonListener, new IntentFilter());

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.
                FLAG_UPDATE_CURRENT);

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * Picks the track that follows a finished one. SINGLE_TRACK_REPEATE is skipped here because
     * setLooping(true) replays the track itself.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                // Shuffle may pick the same index again. With an empty list, nextInt(0) throws
                // IllegalArgumentException.
                currentSound = random.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:
                        // Example: with 3 sounds, index 1 advances to 2, and index 2 takes the
                        // else branch.
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Clearing started before loadTrack makes it prepare track 0 without
                            // starting it, so playback ends after the last track.
                            currentSound = 0;
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // started stays true here, so loadTrack starts track 0 again and the
                            // list repeats.
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }

        }

    }

    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search by sound id, where the first match wins. If no id matches, currentSound keeps
     * its previous value.
     */
    private void selectSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Opens the asset named by the current Sound's value, reads the title, artist and cover
     * through a fresh retriever, then synchronously reloads the player and updates the
     * notification layout. IOException from openFd or prepare reaches the caller.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The player is already prepared or playing here, and setDataSource is allowed only in the
        // idle state, so reset must come first.
        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setName();

        // Falls back to the bundled disk image when the file has no embedded picture.
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            view.setImageViewBitmap(R.id.notificationCover,
                    BitmapFactory.decodeStream(new ByteArrayInputStream(artBytes)));
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        // Runs after setName, so empty metadata shows as the placeholder text.
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        // Resumes only if playback was active, so skipping tracks while paused leaves the player
        // paused.
        if (started) {
            start();
        }
    }

    /**
     * Unlike loadTrack, this skips reset, so it relies on the player still being idle, as it is
     * right after construction. A null or empty id keeps the current index.
     */
    public void init(String trackId) throws IOException {
        if (!TextUtils.isEmpty(trackId)) {
            selectSound(trackId);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            view.setImageViewBitmap(R.id.notificationCover,
                    BitmapFactory.decodeStream(new ByteArrayInputStream(artBytes)));
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setVolume(1f, 1f);
        setName();
        // Always starts playback, which posts the notification and sets started.
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Example: a null artist and the track "Run" give "Unknown artist - Run". The fields
     * themselves are overwritten with the placeholders.
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Any mode other than SINGLE_TRACK_REPEATE turns looping off. A value matching no constant
     * leaves onCompletion without a track change.
     */
    public void setRepeateMode(int mode) {
        repeateMode = mode;
        switch (mode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    public void enableShuffleRepeate(boolean isEnable) {
        shuffleEnabled = isEnable;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Below API 16 it posts a plain text notification, and otherwise the expanded one with
     * buttons. started is set after playback begins.
     */
    @Override
    public void start() {
        super.start();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }

        started = true;
    }

    /**
     * Each button gets a broadcast PendingIntent. They share request code 0, but their distinct
     * actions keep the PendingIntents separate.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        Intent switchButtonIntent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, switchButtonIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        switchButtonIntent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, switchButtonIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        switchButtonIntent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, switchButtonIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        switchButtonIntent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, switchButtonIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);


        // The ticker and content text use name, so setName must have run first.
        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name) //appears once when notification appears
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();

        // Shows the pause icon because this runs right after playback starts.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        // Every post uses id 0, so each notify replaces the same notification.
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Plain notification without buttons for APIs below 16. It fetches the manager again before
     * posting.
     */
    private void addNotification() {
        mNotificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app has posted, not only the player's.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Resets the icon so the next posting shows play.
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Triggered by the close button. Unlike stopPlay, it removes the notification instead of
     * re-posting it, and it reports the paused state.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Example: with 3 sounds, index 2 wraps to 0. The listener is told of a change even if
     * loadTrack threw.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound < sounds.size() - 1) {
            currentSound++;
        } else {
            currentSound = 0;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Example: with 3 sounds, index 0 wraps to 2. In shuffle mode it picks a random index just as
     * next does.
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound > 0) {
            currentSound--;
        } else {
            currentSound = sounds.size() - 1;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Calls super.start, so no new notification is built. On API 16 and later it re-posts the
     * existing one with the pause icon, and below that nothing is posted.
     */
    @Override
    public void startPlay() {
        super.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pauses but keeps the notification, now showing the play icon.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * onStateChanged receives true when playback has paused and false when it has resumed.
     */
    public interface MusicPlayerListener {
        void onTrackChanged();

        void onStateChanged(boolean isPaused);
    }

    /**
     * Turns notification button broadcasts into OnButtonsClickListener calls on the static
     * listener. The play button toggles according to the static started flag.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    // The close button maps to pause, which also removes the notification.
                    clickListener.pause();
                }
            }

            Log.d("BUTTON_INTENT", intent.getAction());
        }

    }
}

/*
 * Drives the player screen. Its buttons call into the process-wide MusicPlayer held by
 * MusicPlayerHelper, and the player calls back through onTrackChanged and onStateChanged to
 * refresh the title, the artist and the play label. onCreate builds that player only when the
 * helper holds none yet, filling it with every file in the sounds asset folder and initialising it
 * with the track id from the intent. Otherwise it attaches to the running player as it is. Either
 * way the screen registers itself as listener and paints the current track and modes, so a
 * reopened screen matches what is playing.
 */
package com.garvolor.parkourmapsforminecraft.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvolor.parkourmapsforminecraft.R;
import com.garvolor.parkourmapsforminecraft.db.tables.items.Sound;
import com.garvolor.parkourmapsforminecraft.mediaplayer.MusicPlayer;
import com.garvolor.parkourmapsforminecraft.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. Creates the process-wide player on first open; reopened from the
 * notification it only shows the player that is already running.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener,
        View.OnClickListener {

    /**
     * The value goes as it is to MusicPlayer.init and should equal a sound id, which loadSounds
     * sets to the bare asset file name, e.g. tone2.wav.
     */
    public static final String EXTRA_TRACK_ID = "trackId";
    /**
     * Asset folder whose files make up the playlist; each Sound gets id "tone1.wav" and value
     * "sounds/tone1.wav".
     */
    private static final String SOUNDS_DIR = "sounds";

    private MusicPlayer musicPlayer;
    private TextView title;
    private TextView artist;
    private Button play;
    private Button repeat;
    private Button shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        title = findViewById(R.id.playerTitle);
        artist = findViewById(R.id.playerArtist);
        play = findViewById(R.id.playerPlay);
        repeat = findViewById(R.id.playerRepeat);
        shuffle = findViewById(R.id.playerShuffle);
        // Back and next are not kept as fields because only onClick's id check needs them.
        for (View button : new View[]{findViewById(R.id.playerBack), play,
                findViewById(R.id.playerNext), repeat, shuffle}) {
            button.setOnClickListener(this);
        }

        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        // A non-null player is reused with its playlist, position and modes untouched, which is
        // how reopening from the notification keeps the current track playing.
        if (musicPlayer == null) {
            // The application context outlives this activity, as the process-wide player does.
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            musicPlayer = MusicPlayerHelper.getMusicPlayer();
            musicPlayer.setSounds(loadSounds());
            try {
                musicPlayer.init(getIntent().getStringExtra(EXTRA_TRACK_ID));
            } catch (IOException e) {
                // A failed init is only logged, and the screen still opens and shows whatever
                // metadata the player holds.
                e.printStackTrace();
            }
        }
        // Each new screen instance registers itself, so the callbacks reach the screen that is
        // currently open.
        musicPlayer.setMusicPlayerListener(this);
        // Paints the current track and play label at once instead of waiting for the next player
        // callback.
        onTrackChanged();
        showModes();
    }

    private List<Sound> loadSounds() {
        List<Sound> sounds = new ArrayList<>();
        try {
            // Playlist order is the order AssetManager lists the files; the tests rely on it being
            // tone1, tone2, tone3.
            for (String file : getAssets().list(SOUNDS_DIR)) {
                sounds.add(new Sound(file, SOUNDS_DIR + "/" + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sounds;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playerBack) {
            musicPlayer.back();
        } else if (id == R.id.playerNext) {
            musicPlayer.next();
        } else if (id == R.id.playerPlay) {
            if (musicPlayer.isPlaying()) {
                musicPlayer.stopPlay();
            } else {
                musicPlayer.startPlay();
            }
        } else if (id == R.id.playerRepeat) {
            // Cycles through as many modes as repeat_modes has labels; with three labels the mode
            // goes 0, 1, 2 and then (2 + 1) % 3 = 0.
            musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1)
                    % getResources().getStringArray(R.array.repeat_modes).length);
            showModes();
        } else if (id == R.id.playerShuffle) {
            musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
            showModes();
        }
    }

    private void showModes() {
        // The repeat mode is used directly as an index, so the array's order must match the
        // player's mode numbers.
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[musicPlayer.getRepeateMode()]);
        shuffle.setText(musicPlayer.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    @Override
    public void onTrackChanged() {
        // Missing tags come back null or empty, and both cases fall back to the unknown strings.
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        String track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String by = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        title.setText(TextUtils.isEmpty(track) ? getString(R.string.unknown_track) : track);
        artist.setText(TextUtils.isEmpty(by) ? getString(R.string.unknown_artist) : by);
        // The end of the list without repeat stops the player with no onStateChanged.
        onStateChanged(!musicPlayer.isPlaying());
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        // isPaused true offers Play; false offers Pause.
        play.setText(isPaused ? R.string.play : R.string.pause);
    }
}

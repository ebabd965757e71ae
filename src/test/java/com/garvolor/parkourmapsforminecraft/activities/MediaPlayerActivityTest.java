/*
 * Exercises the player screen and the shared MusicPlayer under Robolectric's fake media player.
 * setUp makes every asset one second long, keys data sources by asset offset, and clears
 * MusicPlayerHelper's static player so that each test's first open creates a fresh one. Tests
 * drive the player through screen clicks, notification broadcasts and simulated playback time.
 * They then compare the player's data source, its playing flag, the play label and the posted
 * notification. The assertions also pin the playlist order to tone1, tone2, tone3, with back and
 * next wrapping around at the ends.
 */
package com.garvolor.parkourmapsforminecraft.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.widget.TextView;

import com.garvolor.parkourmapsforminecraft.R;
import com.garvolor.parkourmapsforminecraft.mediaplayer.MusicPlayer;
import com.garvolor.parkourmapsforminecraft.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    private Application app;
    private MediaPlayerActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host setup: every asset decodes as one second of audio, named by its place in the apk.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Assets sit at different offsets in the apk, so sources from different files compare
        // unequal while the same file compares equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Without this, the static field would carry one test's player into the next, and onCreate
        // would skip creating and initialising it.
        Field player = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        player.set(null, null);
    }

    private void open(String trackId) {
        open(new Intent(app, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.EXTRA_TRACK_ID, trackId));
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    private void assertPlaying(String file, boolean playing) throws Exception {
        // The expected source is built from the asset's fd, start offset and length, which the
        // transform reduces to its offset.
        AssetFileDescriptor afd = app.getAssets().openFd("sounds/" + file);
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), shadowOf(player).getDataSource());
        assertEquals(playing, player.isPlaying());
        // Also checks the screen label, so a stale play or pause text fails here.
        assertEquals(app.getString(playing ? R.string.pause : R.string.play), text(R.id.playerPlay));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private void press(String action) {
        // Notification buttons arrive as plain broadcasts, and idling the looper runs their
        // delivery.
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void playFor(long millis) {
        // Advances the fake clock; with one-second tracks, 1100 ms crosses exactly one completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startedWithTrackIdPlaysThatTrackAndPostsTheNotification() throws Exception {
        open("tone2.wav");
        assertPlaying("tone2.wav", true);
        assertEquals("Unknown track", text(R.id.playerTitle));
        assertEquals(1, notifications().size());
        // The notification text is artist, then track, and both fall back because the tones yield
        // no title or artist.
        assertEquals("Unknown artist - Unknown track",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationButtonsToggleStepAndClose() throws Exception {
        open("tone1.wav");
        press(MusicPlayer.WIDGET_BUTTON);
        assertPlaying("tone1.wav", false);
        assertEquals(1, notifications().size());
        press(MusicPlayer.WIDGET_BUTTON);
        assertPlaying("tone1.wav", true);
        // Back from the first track wraps to the last, and next from the last wraps to the first.
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        assertPlaying("tone3.wav", true);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertPlaying("tone1.wav", true);
        // Close pauses the player and removes the notification.
        press(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertPlaying("tone1.wav", false);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void screenButtonsStepToggleAndSetModes() throws Exception {
        open("tone3.wav");
        click(R.id.playerNext);
        assertPlaying("tone1.wav", true);
        click(R.id.playerPlay);
        assertPlaying("tone1.wav", false);
        // Back while paused switches the track but stays paused.
        click(R.id.playerBack);
        assertPlaying("tone3.wav", false);
        click(R.id.playerPlay);
        assertPlaying("tone3.wav", true);
        // Off, then two clicks to all, then one more back to off means three labels, with
        // REPEATE_ALL at mode 2: (2 + 1) % 3 = 0.
        assertEquals("Repeat: off", text(R.id.playerRepeat));
        click(R.id.playerRepeat);
        click(R.id.playerRepeat);
        assertEquals(MusicPlayer.REPEATE_ALL, MusicPlayerHelper.getMusicPlayer().getRepeateMode());
        assertEquals("Repeat: all", text(R.id.playerRepeat));
        click(R.id.playerRepeat);
        assertEquals("Repeat: off", text(R.id.playerRepeat));
        click(R.id.playerShuffle);
        assertTrue(MusicPlayerHelper.getMusicPlayer().isShuffleEnabled());
        assertEquals("Shuffle: on", text(R.id.playerShuffle));
    }

    @Test
    public void completionAdvancesPerRepeatMode() throws Exception {
        open("tone2.wav");
        // With repeat off, tone2 ends and tone3 plays; when tone3 ends at the end of the list, the
        // player rests on tone1, paused.
        playFor(1100);
        assertPlaying("tone3.wav", true);
        playFor(1000);
        assertPlaying("tone1.wav", false);

        // One repeat click gives mode 1, which replays tone1; a second click gives all, under
        // which back to tone3 and its completion wrap to tone1.
        click(R.id.playerPlay);
        click(R.id.playerRepeat);
        playFor(1100);
        assertPlaying("tone1.wav", true);
        click(R.id.playerRepeat);
        click(R.id.playerBack);
        playFor(1100);
        assertPlaying("tone1.wav", true);
    }

    @Test
    public void tappingTheNotificationReopensThePlayingPlayer() throws Exception {
        open("tone1.wav");
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        click(R.id.playerNext);
        // The content intent's saved stack ends with the player screen, and opening that intent
        // stands in for tapping the notification.
        Intent[] stack = shadowOf(notifications().get(0).contentIntent).getSavedIntents();
        assertEquals(MediaPlayerActivity.class.getName(),
                stack[stack.length - 1].getComponent().getClassName());
        open(stack[stack.length - 1]);
        // The same instance means onCreate skipped creation, so the step to tone2 made earlier
        // survives.
        assertSame(player, MusicPlayerHelper.getMusicPlayer());
        assertPlaying("tone2.wav", true);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        // The title still updates after a notification press, so the reopened screen receives the
        // callbacks.
        assertEquals("Unknown track", text(R.id.playerTitle));
        assertPlaying("tone3.wav", true);
    }
}

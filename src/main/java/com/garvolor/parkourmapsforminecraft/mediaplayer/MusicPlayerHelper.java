/*
 * Holds one app-wide MusicPlayer in a static field. initMusicPlayer replaces it, and
 * stopMusicPlayer needs it to have run first.
 */
package com.garvolor.parkourmapsforminecraft.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }

}

/*
 * Five playback commands, which MusicPlayer implements and its broadcast receiver calls.
 */
package com.garvolor.parkourmapsforminecraft.interfaces;

public interface OnButtonsClickListener {
    void startPlay();
    void stopPlay();
    void next();
    void back();
    void pause();
}

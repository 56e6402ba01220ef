// Stand-in for the phone's speaker (com.nokia.mid.sound.Sound from Nokia's UI API, which no registry serves):
// it takes the tune and the play and stop calls, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}

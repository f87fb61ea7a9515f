package com.nokia.mid.sound;

/**
 * Stand-in for the handset's tone player, which no registry serves. It plays nothing: it only
 * keeps the state it is told, so that the game's sound slots run as on the device. State 0 is
 * playing (the game tests getState() == 0), 1 is stopped.
 */
public class Sound {

    private int state = 1;
    private int gain;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public void release() {
        state = 1;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}

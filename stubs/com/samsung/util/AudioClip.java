package com.samsung.util;

/**
 * Stand-in for the Samsung handset sound API, which no registry serves. It makes no sound: it
 * keeps the clip it is given and whether it is playing, so the game's calls run as on the phone.
 */
public class AudioClip {

    public static final int TYPE_MMF = 1;

    private final byte[] data;
    private final int offset;
    private final int length;
    private boolean playing;
    private int loops;
    private int volume;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException();
        }
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public void play(int loop, int volume) {
        this.loops = loop;
        this.volume = volume;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void pause() {
        playing = false;
    }
}

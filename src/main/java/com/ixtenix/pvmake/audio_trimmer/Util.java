package com.ixtenix.pvmake.audio_trimmer;

public class Util {

    /**
     * The index of the MP3 frame that plays at the given second, rounded to the nearest frame.
     */
    public static int secondsToFrames(double seconds, int sampleRate, int samplesPerFrame) {
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }
}

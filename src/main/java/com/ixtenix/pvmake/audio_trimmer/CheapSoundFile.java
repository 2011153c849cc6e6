package com.ixtenix.pvmake.audio_trimmer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP3 file read as its MPEG audio layer III frames. Each frame header gives the frame's size
 * and the sample rate, so a range of frames can be written out as a shorter MP3 of its own.
 */
public class CheapSoundFile {

    public interface ProgressListener {
        /**
         * Called while the file is read, with the fraction read so far.
         */
        boolean reportProgress(double fractionComplete);
    }

    // Layer III bitrates in kbit/s by header index, for MPEG-1 and for MPEG-2 and 2.5.
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private final File file;
    /** Offset and length of each audio frame. */
    private final List<int[]> frames = new ArrayList<>();
    private int sampleRate;
    private int samplesPerFrame;

    private CheapSoundFile(File file) {
        this.file = file;
    }

    /**
     * Reads the frames of an MP3 file. Returns null when the file can't be read or holds no frame.
     */
    public static CheapSoundFile create(String path, ProgressListener listener) {
        CheapSoundFile soundFile = new CheapSoundFile(new File(path));
        try {
            soundFile.readFrames(listener);
        } catch (IOException e) {
            return null;
        }
        return soundFile.frames.isEmpty() ? null : soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    private void readFrames(ProgressListener listener) throws IOException {
        byte[] data = new byte[(int) file.length()];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        int pos = 0;
        // An ID3v2 tag: "ID3", version, flags, then its size in four 7-bit bytes.
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        while (pos + 4 <= data.length) {
            int length = frameLength(data, pos);
            if (length == 0) {
                // Not a frame header: look for the next one.
                pos++;
                continue;
            }
            if (pos + length > data.length) {
                break;
            }
            // A Xing or Info frame at the start describes the whole file and holds no sound.
            if (!frames.isEmpty() || !isInfoFrame(data, pos, length)) {
                frames.add(new int[]{pos, length});
            }
            pos += length;
            if (listener != null) {
                listener.reportProgress((double) pos / data.length);
            }
        }
    }

    /**
     * The length in bytes of the layer III frame whose header starts at pos, or 0 when there is
     * none there. Sets the sample rate and samples per frame from the header.
     */
    private int frameLength(byte[] data, int pos) {
        int header = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
        int version = header >> 19 & 3;  // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        int layer = header >> 17 & 3;    // 1: layer III
        int bitrateIndex = header >> 12 & 15;
        int rateIndex = header >> 10 & 3;
        if ((header & 0xFFE00000) != 0xFFE00000 || version == 1 || layer != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        sampleRate = SAMPLE_RATES_V1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        samplesPerFrame = mpeg1 ? 1152 : 576;
        int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int padding = header >> 9 & 1;
        return (mpeg1 ? 144 : 72) * bitrate / sampleRate + padding;
    }

    private static boolean isInfoFrame(byte[] data, int pos, int length) {
        String head = new String(data, pos, Math.min(length, 64), StandardCharsets.ISO_8859_1);
        return head.contains("Xing") || head.contains("Info");
    }

    /**
     * Writes frames startFrame to startFrame + numFrames - 1 as an MP3 file. A range that runs past
     * the end stops at the last frame.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int end = Math.min(startFrame + numFrames, frames.size());
        RandomAccessFile in = new RandomAccessFile(file, "r");
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            for (int i = startFrame; i < end; i++) {
                byte[] frame = new byte[frames.get(i)[1]];
                in.seek(frames.get(i)[0]);
                in.readFully(frame);
                out.write(frame);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}

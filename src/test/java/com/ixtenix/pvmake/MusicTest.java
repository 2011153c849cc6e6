/*
 * Checks the music chooser and the audio trimming behind it. Scripted steps open MusicListActivity
 * from the editor, tap songs, drag the range bar and press Done. Results are read from
 * PreviewActivity.isSong, from the trimmed temp.mp3, from the resource id of the play button's
 * icon and, by reflection, from the activity's private mediaPlayer. The last test writes MP3 files
 * made of repeated frame headers and feeds them straight to CheapSoundFile.
 */
package com.ixtenix.pvmake;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtenix.pvmake.audio_trimmer.CheapSoundFile;
import com.ixtenix.pvmake.audio_trimmer.Util;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public class MusicTest extends AppTest {

    private int icon(int viewId) {
        // Gives the resource id the drawable was created from, which tells the play icon from the
        // pause icon.
        return shadowOf(((ImageView) device.current().findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsSongsAndPlaysTheTappedOne() throws Exception {
        steps(TO_EDITOR);
        steps("click btn_music");
        // The example media holds one song, "tune", listed as 10 seconds long.
        assertTrue(screen, screen.startsWith("[MusicListActivity] | Music | tune | 00:10"));
        steps("tap music_list 0");
        ListView list = device.current().findViewById(R.id.music_list);
        assertTrue(((MusicItem) list.getItemAtPosition(0)).isSelected());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.sl_image).getVisibility());
        // Tapping a song both marks it and starts it, so the button offers pause.
        assertEquals(R.drawable.pause_icon, icon(R.id.play_pause));
        steps("click play_pause");
        assertEquals(R.drawable.play_icon, icon(R.id.play_pause));
    }

    @Test
    public void draggedRangeIsTrimmedIntoSongUrl() throws Exception {
        steps(TO_EDITOR);
        // The thumbs go to about 2.3 s and 6.6 s of the 10 s song: whole seconds 2 to 6 are kept.
        steps("click btn_music", "tap music_list 0", "drag range_seekbar 0.0 0.25", "drag range_seekbar 1.0 0.65", "click done");
        assertTrue(screen, screen.startsWith("[PreviewActivity]"));
        assertEquals(Boolean.TRUE, PreviewActivity.isSong);
        MPEGAudioDemuxer trimmed = new MPEGAudioDemuxer(NIOUtils.readableChannel(storage("PVMake/.tmpv/temp.mp3")));
        double seconds = 0;
        Packet packet;
        // The MP3's length is the sum of its frame durations. 4 s, within 0.05, means exactly
        // seconds 2 to 6 were kept.
        while ((packet = trimmed.nextFrame()) != null) {
            seconds += packet.getDurationD();
        }
        assertEquals(4.0, seconds, 0.05);
    }

    @Test
    public void doneWithNoSongReturnsNothing() throws Exception {
        steps(TO_EDITOR);
        steps("click btn_music", "click done");
        assertTrue(screen, screen.startsWith("[PreviewActivity]"));
        // With no song chosen, isSong is left null, not set to false.
        assertNull(PreviewActivity.isSong);
    }

    @Test
    public void songThatCannotBePlayedIsNotAddedOnDone() throws Exception {
        steps(TO_EDITOR);
        // Text saved as a .mp3 under Music, so it is listed but cannot be played or cut.
        Files.write(storage("Music/broken.mp3").toPath(), "not a song".getBytes());
        steps("click btn_music");
        ListView list = device.current().findViewById(R.id.music_list);
        // The list order of the two songs is not fixed, so the broken one's index is found by its
        // path.
        int broken = ((MusicItem) list.getItemAtPosition(0)).getSongPath().endsWith("broken.mp3") ? 0 : 1;
        steps("tap music_list " + broken);
        // The failed start leaves the button showing play.
        assertEquals(R.drawable.play_icon, icon(R.id.play_pause));
        steps("click done");
        assertTrue(screen, screen.startsWith("[PreviewActivity]"));
        assertTrue(screen, screen.contains("toast: Could not cut this song"));
        assertNull(PreviewActivity.isSong);
    }

    private MediaPlayer player() throws Exception {
        // mediaPlayer is private, so it is read by reflection from the current activity.
        Field field = MusicListActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(device.current());
    }

    @Test
    public void leavingReleasesEachPlayerAndStopsTheLoopCheck() throws Exception {
        steps(TO_EDITOR);
        steps("click btn_music", "tap music_list 0");
        MediaPlayer first = player();
        steps("tap music_list 0");
        MediaPlayer second = player();
        // Tapping the same song again releases the old player (state END) and makes a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        steps("back");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Runs the main looper 2 seconds ahead after leaving. A next task time of ZERO is read as
        // no repeating check still queued.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    /** Layer III frames: a header, then zeros up to the frame's length. */
    private static File frames(byte[] header, int length, int count) throws Exception {
        File file = File.createTempFile("frames", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[length];
            // Only the first four bytes carry the header. The rest of each frame stays zero.
            System.arraycopy(header, 0, frame, 0, 4);
            out.write(frame);
        }
        out.close();
        return file;
    }

    @Test
    public void mp3FramesAreSizedByTheirHeaders() throws Exception {
        // MPEG-1 at 128 kbit/s and 44.1 kHz: 417-byte frames of 1152 samples.
        CheapSoundFile mpeg1 = CheapSoundFile.create(frames(new byte[]{-1, -5, -112, -64}, 417, 3).getPath(), null);
        assertEquals(44100, mpeg1.getSampleRate());
        assertEquals(1152, mpeg1.getSamplesPerFrame());
        File out = File.createTempFile("out", ".mp3");
        // A range that runs past the end stops at the last frame.
        mpeg1.WriteFile(out, 1, 10);
        // Starting at frame 1, only frames 1 and 2 of the three exist, so 2 × 417 = 834 bytes are
        // written.
        assertEquals(2 * 417, out.length());

        // MPEG-2 at 64 kbit/s and 22.05 kHz: 208-byte frames of 576 samples.
        CheapSoundFile mpeg2 = CheapSoundFile.create(frames(new byte[]{-1, -13, -128, -64}, 208, 3).getPath(), null);
        assertEquals(22050, mpeg2.getSampleRate());
        assertEquals(576, mpeg2.getSamplesPerFrame());
        mpeg2.WriteFile(out, 0, 2);
        // Writing two frames to the same out file leaves 416 bytes, not 834 + 416, so WriteFile
        // replaces the earlier content.
        assertEquals(2 * 208, out.length());

        // Bytes that are not a frame header make create return null instead of a sound file.
        assertNull(CheapSoundFile.create(frames(new byte[]{'t', 'e', 'x', 't'}, 100, 3).getPath(), null));
        // 2 s × 32000 / 1152 = 55.6, reported as 56 frames.
        assertEquals(56, Util.secondsToFrames(2, 32000, 1152));
    }
}

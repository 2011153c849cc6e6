/*
 * Drives the editor through scripted device steps and checks both what the screens return and the
 * pixels they produce. Most UI tests start from TO_EDITOR, open a chooser, read that chooser's
 * result intent through Robolectric shadows, then sample the preview bitmap with near. The render
 * tests continue to the share screen and read the written MP4 back with JCodec, using its track
 * metadata and single frames converted to RGB by frame. They compare those frames against the JPEG
 * stills the picker wrote under PVMake/.tmpv. The transition test calls
 * PreviewActivity.drawTransition directly on small plain bitmaps.
 */
package com.ixtenix.pvmake;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTest {

    /**
     * Reads the bitmap behind the current activity's preview ImageView, and assumes its drawable
     * is a BitmapDrawable.
     */
    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) device.current().findViewById(R.id.preview)).getDrawable()).getBitmap();
    }

    /** Opens a chooser screen from the editor and checks its grid's size. */
    private Activity open(String button, int gridId, int items, int columns) throws Exception {
        // After the click, device.current() is the chooser activity whose grid is checked.
        steps("click " + button);
        RecyclerView grid = device.current().findViewById(gridId);
        assertEquals(items, grid.getAdapter().getItemCount());
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        return device.current();
    }

    @Test
    public void frameShowsOnPreviewAndChoosingItAgainClearsIt() throws Exception {
        steps(TO_EDITOR);
        Activity frames = open("btn_frame", R.id.re_frame, 10, 2);
        steps("tap re_frame 0");
        // The chosen frame's drawable id comes back in the "frameData" extra. Reading 0 would mean
        // the extra is missing.
        assertEquals(R.drawable.frame_1, shadowOf(frames).getResultIntent().getIntExtra("frameData", 0));
        // The test expects frame_1's red to show at the left edge of the preview, at x 5 and y
        // 480.
        assertTrue(near(preview(), 5, 480, 0xFFE53935));

        frames = open("btn_frame", R.id.re_frame, 10, 2);
        // Tapping the frame already in use still ends with RESULT_OK, but without a frameData
        // extra, and the red edge leaves the preview.
        steps("tap re_frame 0");
        assertEquals(Activity.RESULT_OK, shadowOf(frames).getResultCode());
        assertFalse(shadowOf(frames).getResultIntent().hasExtra("frameData"));
        assertFalse(near(preview(), 5, 480, 0xFFE53935));
    }

    @Test
    public void stickerShowsOnPreview() throws Exception {
        steps(TO_EDITOR);
        Activity stickers = open("btn_sticker", R.id.re_sticker, 26, 3);
        steps("tap re_sticker 2");
        assertEquals(R.drawable.s_3, shadowOf(stickers).getResultIntent().getIntExtra("stickerData", 0));
        // Sticker s_3 is expected to put its purple at (270, 120).
        assertTrue(near(preview(), 270, 120, 0xFF8E24AA));
        // A second sticker goes under the first one.
        steps("click btn_sticker", "tap re_sticker 0");
        // The first sticker's purple stays at (270, 120) while the second one's red shows lower,
        // at (270, 240).
        assertTrue(near(preview(), 270, 120, 0xFF8E24AA) && near(preview(), 270, 240, 0xFFE53935));
    }

    @Test
    public void textWithColourAndFontShowsOnPreview() throws Exception {
        steps(TO_EDITOR);
        steps("click btn_text", "type text Hello");
        Activity text = device.current();
        TextView preView = text.findViewById(R.id.preView);
        assertEquals("Hello", preView.getText().toString());
        // The drag point, a quarter of the way across and down the colour picker, is expected to
        // give pure red.
        steps("click text_color", "drag Selficolorpicker 0.25 0.25");
        assertEquals(Color.RED, preView.getCurrentTextColor());
        steps("click text_font");
        // Passing screen as the assertion message puts the whole screen dump into any failure.
        assertTrue(screen, screen.contains("dialog: | Select Font | DejaVuSansMono | DejaVuSerif | Qarmic sans Abridged"));
        steps("dialog DejaVuSerif", "click text_done");
        assertEquals("Hello", shadowOf(text).getResultIntent().getStringExtra("slText"));
        assertEquals(Color.RED, shadowOf(text).getResultIntent().getIntExtra("slColor", 0));
        // The dialog lists names without an extension, but the result carries the font's file
        // name.
        assertEquals("DejaVuSerif.ttf", shadowOf(text).getResultIntent().getStringExtra("slFont"));

        // Counts red pixels in a 340 × 70 box, 23,800 pixels in all. More than 100 means the text
        // was drawn there in red, without depending on its exact glyphs.
        int red = 0;
        for (int x = 100; x < 440; x++) {
            for (int y = 80; y < 150; y++) {
                red += near(preview(), x, y, Color.RED) ? 1 : 0;
            }
        }
        assertTrue(red > 100);
    }

    @Test
    public void transitionsMoveFromOnePhotoToTheNext() {
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        a.eraseColor(Color.RED);
        b.eraseColor(Color.BLUE);
        Bitmap out = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Halfway through a fade, red (255, 0, 0) and blue (0, 0, 255) blend to about (128, 0,
        // 128).
        PreviewActivity.drawTransition(new Canvas(out), a, b, PreviewActivity.TRAN_FADE, 0.5f);
        assertTrue(near(out, 5, 5, 0xFF800080));
        PreviewActivity.drawTransition(new Canvas(out), a, b, PreviewActivity.TRAN_RIGHT, 0.5f);
        // Halfway through the slide from the right, the left half still shows a and the right half
        // already shows b.
        assertTrue(near(out, 2, 2, Color.RED) && near(out, 7, 2, Color.BLUE));
        PreviewActivity.drawTransition(new Canvas(out), a, b, PreviewActivity.TRAN_BOTTOM, 0.5f);
        // The bottom slide splits the picture the same way, but into top and bottom.
        assertTrue(near(out, 2, 2, Color.RED) && near(out, 2, 7, Color.BLUE));
    }

    private static MP4Demuxer demux(File video) throws Exception {
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
    }

    /** Frame n of the video, as RGB. */
    private static Picture frame(File video, int n) throws Exception {
        // Seeks to exactly frame n and takes the decoder's own picture, which is in YUV. It is
        // then converted so pixels can be compared as RGB.
        Picture yuv = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video)).seekToFramePrecise(n).getNativeFrame();
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        return rgb;
    }

    private static boolean near(Picture rgb, int x, int y, int color) {
        // The RGB picture is one plane, packed row by row at three bytes per pixel, so pixel (x,
        // y) starts at 3 × (y × width + x).
        int i = 3 * (y * rgb.getWidth() + x);
        byte[] data = rgb.getPlaneData(0);
        // Adds 128 to each signed sample byte to bring it into 0..255 for Color.rgb.
        return near(Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128), color);
    }

    @Test
    public void renderWithoutSongShowsPhotosOverlayAndCrossfade() throws Exception {
        steps(TO_EDITOR);
        // With a frame chosen, Done on the editor renders the video and opens the share screen.
        steps("click btn_frame", "tap re_frame 0", "click done");
        assertTrue(screen, screen.startsWith("[ShareActivity]"));
        File video = storage("PVMake/" + PreviewActivity.outName + ".mp4");
        DemuxerTrackMeta meta = demux(video).getVideoTrack().getMeta();
        assertEquals(540, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(960, meta.getVideoCodecMeta().getSize().getHeight());
        // Two photos give a 4-second video at 540 × 960, and with no song there is no audio track.
        assertEquals(4.0, meta.getTotalDuration(), 0.01);
        assertTrue(demux(video).getAudioTracks().isEmpty());

        Bitmap first = BitmapFactory.decodeFile(storage("PVMake/.tmpv/0.jpeg").getPath());
        Bitmap second = BitmapFactory.decodeFile(storage("PVMake/.tmpv/1.jpeg").getPath());
        // Frame 0 shows both the frame overlay's red edge and the first photo lower down, at (270,
        // 800).
        assertTrue(near(frame(video, 0), 5, 480, 0xFFE53935));
        assertTrue(near(frame(video, 0), 270, 800, first.getPixel(270, 800)));
        // By frame 30 the second photo alone shows.
        assertTrue(near(frame(video, 30), 270, 800, second.getPixel(270, 800)));
        // Frame 17 is the middle of the crossfade from the first photo to the second.
        int a = first.getPixel(270, 800);
        int b = second.getPixel(270, 800);
        // An even mix takes each channel's mean. For example, red values 200 and 100 give 150.
        int mixed = Color.rgb((Color.red(a) + Color.red(b)) / 2, (Color.green(a) + Color.green(b)) / 2,
                (Color.blue(a) + Color.blue(b)) / 2);
        assertTrue(near(frame(video, 17), 270, 800, mixed));
    }

    @Test
    public void renderWithSongThenShareEditAgainAndGoHome() throws Exception {
        steps(TO_EDITOR);
        // Picks the second transition and the first song. Done in the music list returns to the
        // editor, and the editor's Done renders.
        steps("tap re_tran 1", "click btn_music", "tap music_list 0", "click done", "click done");
        assertTrue(screen, screen.startsWith("[ShareActivity]"));
        String name = PreviewActivity.outName;
        File video = storage("PVMake/" + name + ".mp4");
        assertEquals(4.0, demux(video).getVideoTrack().getMeta().getTotalDuration(), 0.01);
        // The audio track is cut to the video's 4 seconds, within 0.1 s.
        assertEquals(4.0, demux(video).getAudioTracks().get(0).getMeta().getTotalDuration(), 0.1);
        // Halfway through the slide from the right, the second photo covers the right half.
        Bitmap first = BitmapFactory.decodeFile(storage("PVMake/.tmpv/0.jpeg").getPath());
        Bitmap second = BitmapFactory.decodeFile(storage("PVMake/.tmpv/1.jpeg").getPath());
        assertTrue(near(frame(video, 17), 100, 800, first.getPixel(100, 800)));
        // At x 400 the frame shows the second photo's pixel from x 130. That is a shift of 270,
        // half of the 540-pixel width, so at this frame the second photo has slid halfway in.
        assertTrue(near(frame(video, 17), 400, 800, second.getPixel(130, 800)));

        View play = device.current().findViewById(R.id.img_play);
        // Each tap on the layout toggles playback: the first tap hides the play icon, the second
        // shows it again.
        steps("click main_layout");
        assertEquals(View.GONE, play.getVisibility());
        steps("click main_layout");
        assertEquals(View.VISIBLE, play.getVisibility());
        steps("click share");
        // The share intent carries a content URI from the app's provider, not a file path. Reading
        // it must give the same number of bytes as the file on storage.
        String stream = "content://com.ixtenix.pvmake.provider/videos/" + name + ".mp4";
        assertTrue(screen, screen.contains("chooser: android.intent.action.SEND type=video/* stream=" + stream));
        InputStream shared = device.current().getContentResolver().openInputStream(Uri.parse(stream));
        assertEquals(video.length(), shared.readAllBytes().length);
        shared.close();

        steps("back");
        assertTrue(screen, screen.contains("dialog: | Edit this video? | Yes | Or Go Home"));
        // Rendering again after Yes keeps the same output name. PVMake then holds one video
        // besides .tmpv, so the new render replaced the old file instead of adding one.
        steps("dialog Yes", "click done");
        assertEquals(name, PreviewActivity.outName);
        assertEquals(1, storage("PVMake").list().length - 1);

        // Going home clears the static render state and deletes the temporary stills and the
        // in.mp4 work file.
        steps("back", "dialog Or Go Home");
        assertTrue(screen, screen.startsWith("[MainActivity]"));
        assertNull(PreviewActivity.outName);
        assertNull(PreviewActivity.isSong);
        assertFalse(storage("PVMake/.tmpv").exists());
        assertFalse(new File(device.current().getFilesDir(), "in.mp4").exists());
    }
}

/*
 * Collects the user's edits by starting four sub-screens for a result, and folds each answer into
 * frameId, overlays or songPath before redrawing the preview from the first temp JPEG. Rendering
 * runs on an AsyncTask. It reads the numbered JPEGs 0.jpeg, 1.jpeg and on from the temp folder
 * until one is missing, draws each photo with the one overlay built from those edits, converts it
 * to YUV, encodes it with jcodec's H.264 encoder and writes an MP4 in internal storage. The chosen
 * MP3 is muxed in as the audio track, and the result is copied into the app folder. The video size
 * comes from ImagePickerActivity's static imgWidth and imgHeight, and outName and isSong are
 * static so they are shared with ShareActivity.
 */
package com.ixtenix.pvmake;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaopo.flying.sticker.FontProvider;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor. It previews the first frame with the chosen frame, stickers and texts over it, lets
 * the user pick a transition and a song, and on done renders the video and opens ShareActivity.
 */
public class PreviewActivity extends AppCompatActivity {

    /**
     * The output's file name, without ".mp4". Set on the first render and kept for the next
     * renders of the same project, until ShareActivity clears it.
     */
    public static String outName;
    /**
     * true once a trimmed song is chosen. ShareActivity clears it.
     */
    public static Boolean isSong;

    /** Frames a second, frames each photo is shown, and how many of those the transition takes. */
    static final int FPS = 10, PHOTO_FRAMES = 20, TRAN_FRAMES = 5;
    /**
     * These values equal the positions in the transition list, because a tap stores its position
     * straight into tranType. The drawables must therefore stay in the order fade, right, bottom,
     * and any other value is drawn as bottom.
     */
    static final int TRAN_FADE = 0, TRAN_RIGHT = 1, TRAN_BOTTOM = 2;
    /**
     * Each sub-screen has its own request code, so onActivityResult can tell which edit has come
     * back.
     */
    private static final int REQ_FRAME = 1, REQ_STICKER = 2, REQ_TEXT = 3, REQ_MUSIC = 4;

    private ImageButton backBtn, imgDone;
    private ImageView preview;
    private Animation animBounce;
    /**
     * Both buttons share one Animation and one listener, so the button tapped last decides what
     * happens when the bounce ends.
     */
    private int btn = 101;
    private ProgressDialog pd;
    private FontProvider fontProvider;

    /**
     * The default is fade until a transition is tapped.
     */
    private int tranType = TRAN_FADE;
    /** The chosen frame's drawable id, or 0 for none. */
    private int frameId;
    /** Sticker drawable ids (Integer) and texts (TextItem), drawn down the picture in this order. */
    private final List<Object> overlays = new ArrayList<>();
    /**
     * Stays null until the music screen returns a path.
     */
    private String songPath;

    /**
     * A text overlay holds the string, its colour and its typeface, all fixed when the text screen
     * returns.
     */
    private static class TextItem {
        String text;
        int color;
        Typeface face;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        getSupportActionBar().hide();

        TextView tv = findViewById(R.id.tool_txt);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf");
        tv.setTypeface(face);
        // Turns the font names sent back by the text screen into typefaces.
        fontProvider = new FontProvider(getResources());

        backBtn = findViewById(R.id.back);
        imgDone = findViewById(R.id.done);
        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn = 101;
                backBtn.startAnimation(animBounce);
            }
        });
        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn = 102;
                imgDone.startAnimation(animBounce);
            }
        });
        // 101 goes back and 102 renders, once the bounce ends.
        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (btn == 101) {
                    onBackPressed();
                } else if (btn == 102) {
                    // A new task is created for each render, since an AsyncTask instance can be
                    // executed only once.
                    new renderAsyncTask().execute();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Each button opens its screen for a result, and the answer comes back through
        // onActivityResult with the matching code.
        openForResult(R.id.btn_frame, FrameActivity.class, REQ_FRAME);
        openForResult(R.id.btn_sticker, StickerActivity.class, REQ_STICKER);
        openForResult(R.id.btn_text, TextActivity.class, REQ_TEXT);
        openForResult(R.id.btn_music, MusicListActivity.class, REQ_MUSIC);

        RecyclerView reTran = findViewById(R.id.re_tran);
        reTran.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        reTran.setAdapter(new TranAdapter(this, new Integer[]{R.drawable.tran_1, R.drawable.tran_2, R.drawable.tran_3},
                new TranAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        tranType = position;
                    }
                }));

        preview = findViewById(R.id.preview);
        // When 0.jpeg can't be decoded, the preview is left empty.
        showPreview();

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait..");
    }

    /**
     * Wires one button to start screen with requestCode.
     */
    private void openForResult(int buttonId, final Class<?> screen, final int requestCode) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PreviewActivity.this, screen), requestCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result changes no state and skips the redraw.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQ_FRAME) {
            // No "frameData" means the chosen frame was tapped again: the frame is cleared.
            frameId = data.getIntExtra("frameData", 0);
        } else if (requestCode == REQ_STICKER) {
            // Each sticker takes the next row slot, so overlays keep the order in which they
            // arrived.
            overlays.add(data.getIntExtra("stickerData", 0));
        } else if (requestCode == REQ_TEXT) {
            String text = data.getStringExtra("slText");
            // Empty text is dropped without taking a slot.
            if (text == null || text.isEmpty()) {
                return;
            }
            TextItem item = new TextItem();
            item.text = text;
            // Colour 0 means none was picked: the text is drawn in black.
            int color = data.getIntExtra("slColor", 0);
            item.color = color == 0 ? Color.BLACK : color;
            // With no font name, the app's bundled asset font is used.
            String font = data.getStringExtra("slFont");
            item.face = font == null ? Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf")
                    : fontProvider.getTypeface(font);
            overlays.add(item);
        } else if (requestCode == REQ_MUSIC) {
            songPath = data.getStringExtra("song_url");
            // The static flag follows the last music result: true when a path came back and false
            // when none did.
            isSong = songPath != null;
        }
        // The preview is redrawn after every accepted result so it shows the current edits.
        showPreview();
    }

    /**
     * Temp frames live in .tmpv under the app folder on external storage, and the finished video
     * goes into its parent folder.
     */
    private File tmpDir() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getResources().getString(R.string.app_folder) + "/.tmpv");
    }

    /**
     * Shows the first frame with the overlay drawn over it.
     */
    private void showPreview() {
        // decodeFile returns null for a missing or unreadable file.
        Bitmap first = BitmapFactory.decodeFile(new File(tmpDir(), "0.jpeg").getPath());
        if (first == null) {
            return;
        }
        // Decoded bitmaps are immutable, and Canvas needs a mutable bitmap, so the overlay is
        // drawn onto an ARGB_8888 copy.
        Bitmap shown = first.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(shown).drawBitmap(makeOverlay(shown.getWidth(), shown.getHeight()), 0, 0, null);
        preview.setImageBitmap(shown);
    }

    /**
     * The stickers and texts one under another down the picture, then the frame over the edges, on
     * a transparent width x height bitmap.
     */
    private Bitmap makeOverlay(int width, int height) {
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // The height is cut into eight row slots, and the first item starts half a slot down. With
        // a height of 800 the slot is 100, the first item spans 50 to 150 and the second 150 to
        // 250.
        float slot = height / 8f;
        float top = slot / 2;
        for (Object item : overlays) {
            if (item instanceof Integer) {
                Bitmap sticker = BitmapFactory.decodeResource(getResources(), (Integer) item);
                // A sticker is stretched into a slot-sized square centred across the width. With
                // width 600 and slot 100 the square runs from x 250 to 350.
                canvas.drawBitmap(sticker, null, new RectF(width / 2f - slot / 2, top, width / 2f + slot / 2, top + slot), null);
            } else {
                TextItem text = (TextItem) item;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(text.color);
                paint.setTypeface(text.face);
                // The text height is 0.6 of a slot, and its baseline sits 0.75 of a slot down,
                // centred on the middle of the width.
                paint.setTextSize(slot * 0.6f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text.text, width / 2f, top + slot * 0.75f, paint);
            }
            top += slot;
        }
        // The frame is drawn last so it lies over the stickers and texts, stretched to the whole
        // bitmap.
        if (frameId != 0) {
            Bitmap frame = BitmapFactory.decodeResource(getResources(), frameId);
            canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), null);
        }
        return overlay;
    }

    /**
     * Draws the picture at time t (0 to 1) of the transition from a to b.
     */
    static void drawTransition(Canvas canvas, Bitmap a, Bitmap b, int type, float t) {
        // a is drawn in full and b goes over it. Fade raises b's alpha with t, for example 127 at
        // t 0.5. Right slides b in from the right edge, so at t 0.5 with width 600 it starts at x
        // 300. Both bitmaps are expected to have the canvas size.
        canvas.drawBitmap(a, 0, 0, null);
        if (type == TRAN_FADE) {
            Paint paint = new Paint();
            paint.setAlpha((int) (255 * t));
            canvas.drawBitmap(b, 0, 0, paint);
        } else if (type == TRAN_RIGHT) {
            canvas.drawBitmap(b, a.getWidth() * (1 - t), 0, null);
        } else {
            canvas.drawBitmap(b, 0, a.getHeight() * (1 - t), null);
        }
    }

    /**
     * Renders the video into getFilesDir()/in.mp4, with the song as its audio track when one is
     * chosen, then writes it to the app folder as outName.mp4 and returns that file.
     */
    File render() throws IOException {
        // The name is kept across renders, so rendering the same project again overwrites the same
        // file.
        if (outName == null) {
            outName = "video_" + System.currentTimeMillis();
        }
        int width = ImagePickerActivity.imgWidth;
        int height = ImagePickerActivity.imgHeight;
        // The overlay is built once per render and drawn over every frame, so stickers and texts
        // stay still while the photos change.
        Bitmap overlay = makeOverlay(width, height);
        Bitmap shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shown);

        // The encoder writes to internal storage first, and the finished file is copied out
        // afterwards.
        File work = new File(getFilesDir() + "/in.mp4");
        SeekableByteChannel out = NIOUtils.writableChannel(work);
        try {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack video = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            H264Encoder encoder = H264Encoder.createH264Encoder();
            // The converter, pictures, buffer and pixel array are made once and reused for every
            // frame. The buffer holds width x height x 3 bytes as room for one encoded frame.
            Transform toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
            Picture rgb = Picture.create(width, height, ColorSpace.RGB);
            Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);
            int[] pixels = new int[width * height];
            // rgbData is the interleaved plane of rgb, three bytes per pixel, so filling it fills
            // the picture itself.
            byte[] rgbData = rgb.getPlaneData(0);

            int frameNo = 0;
            // The loop ends at the first missing JPEG. Files 0 to 2 give 3 x 20 = 60 frames, which
            // is 6 seconds at 10 frames a second.
            Bitmap current = loadFrame(0, width, height);
            for (int i = 0; current != null; i++) {
                // The next photo is loaded one step ahead so the transition can blend into it; for
                // the last photo it is null.
                Bitmap next = loadFrame(i + 1, width, height);
                for (int f = 0; f < PHOTO_FRAMES; f++) {
                    // The last TRAN_FRAMES of each photo but the last one turn into the next photo.
                    int t = f - (PHOTO_FRAMES - TRAN_FRAMES);
                    boolean still = next == null || t < 0;
                    // A still photo is composed once; its later frames encode the same picture.
                    if (!still || f == 0) {
                        if (still) {
                            canvas.drawBitmap(current, 0, 0, null);
                        } else {
                            drawTransition(canvas, current, next, tranType, (t + 1f) / (TRAN_FRAMES + 1));
                        }
                        // The overlay goes over transition frames as well.
                        canvas.drawBitmap(overlay, 0, 0, null);

                        // jcodec keeps each RGB sample as a signed byte: the value less 128.
                        shown.getPixels(pixels, 0, width, 0, 0, width, height);
                        for (int p = 0; p < pixels.length; p++) {
                            // The pixel is ARGB: bits 16 to 23 are red, 8 to 15 green and 0 to 7
                            // blue, and alpha is dropped. A red of 200 is stored as 72, and 0 as
                            // -128.
                            rgbData[3 * p] = (byte) ((pixels[p] >> 16 & 0xFF) - 128);
                            rgbData[3 * p + 1] = (byte) ((pixels[p] >> 8 & 0xFF) - 128);
                            rgbData[3 * p + 2] = (byte) ((pixels[p] & 0xFF) - 128);
                        }
                        toYuv.transform(rgb, yuv);
                    }
                    // The buffer is cleared and reused for each frame, which is why the encoded
                    // data is cloned before it goes into the packet.
                    buffer.clear();
                    VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuv, buffer);
                    // The timestamp is frameNo on a timescale of FPS with a duration of 1, so
                    // frame 25 plays at 2.5 seconds.
                    video.addFrame(Packet.createPacket(NIOUtils.clone(encoded.getData()), frameNo, FPS, 1, frameNo,
                            encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                    frameNo++;
                }
                current = next;
            }

            // isSong is static and outlives this screen, so this instance's songPath is checked as
            // well.
            if (Boolean.TRUE.equals(isSong) && songPath != null) {
                // The video's length in seconds, for example 60 frames giving 6.0, is where the
                // audio is cut.
                addSong(muxer, (double) frameNo / FPS);
            }
            // finish writes the MP4's index, and it has to run before the channel is closed in
            // finally.
            muxer.finish();
        } finally {
            out.close();
        }

        // The video goes to the app folder, the parent of .tmpv, as outName.mp4.
        File video = new File(tmpDir().getParentFile(), outName + ".mp4");
        copy(work, video);
        return video;
    }

    /**
     * The frame i.jpeg scaled to the video's size, or null when there is none.
     */
    private Bitmap loadFrame(int i, int width, int height) {
        // A missing file yields null, which ends the sequence. Scaling goes to exactly width x
        // height, so the photo's aspect ratio is not kept.
        Bitmap frame = BitmapFactory.decodeFile(new File(tmpDir(), i + ".jpeg").getPath());
        return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    /**
     * Adds the song's MP3 frames as the audio track, cut at the video's end.
     */
    private void addSong(MP4Muxer muxer, double seconds) throws IOException {
        SeekableByteChannel song = NIOUtils.readableChannel(new File(songPath));
        try {
            MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(song);
            MuxerTrack audio = muxer.addCompressedAudioTrack(Codec.MP3, demuxer.getMeta().getAudioCodecMeta().getFormat());
            Packet packet;
            // Packets are added unchanged, with no re-encoding, until the file ends or a packet
            // starts at or after the video's end.
            while ((packet = demuxer.nextFrame()) != null && packet.getPtsD() < seconds) {
                audio.addFrame(packet);
            }
        } finally {
            song.close();
        }
    }

    /**
     * Copies the file in 64 KiB chunks; read returns -1 at the end, which stops the loop.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Renders behind the progress dialog, then opens ShareActivity on the video.
     */
    private class renderAsyncTask extends AsyncTask<Void, Void, File> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the background work starts.
            pd.show();
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                // render runs off the UI thread, and an IOException turns into a null result.
                return render();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File video) {
            pd.dismiss();
            // A null result means the render failed, so only the dialog is closed and
            // ShareActivity is not opened.
            if (video != null) {
                Intent intent = new Intent(PreviewActivity.this, ShareActivity.class);
                intent.putExtra("videoPath", video.getAbsolutePath());
                startActivity(intent);
            }
        }
    }
}

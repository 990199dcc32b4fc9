package tv.ip.my.myheart;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.nio.ByteBuffer;

import tv.ip.my.controller.AppController;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.myheart.VideoBucket;

/**
 * One video tile of VideoFragment: a TextureView that shows the frames of one media id, and the
 * user's avatar while there is no video. Encoded frames (H264, H265, VP9) are decoded into the
 * texture's surface; the local camera (media id -1) draws its preview into the texture itself.
 * A tap on the tile goes to the fragment.
 */
public class MyTextureView extends FrameLayout implements VideoFragment.MediaViewInterface, TextureView.SurfaceTextureListener {

    private final VideoFragment fragment;
    private final Activity activity;
    private final Long mediaId;
    private final TextureView textureView;
    private final SimpleDraweeView avatar;

    private Surface surface;
    private MediaCodec decoder;
    private VideoBucket.Type decoderType;
    private boolean hasVideo = false;

    public MyTextureView(VideoFragment fragment, Activity activity, Long mediaId, String nick) {
        super(activity);
        this.fragment = fragment;
        this.activity = activity;
        this.mediaId = mediaId;

        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int size = (int) (96 * getResources().getDisplayMetrics().density);
        avatar = new SimpleDraweeView(activity);
        avatar.setImageURI(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(nick));
        addView(avatar, new LayoutParams(size, size, Gravity.CENTER));
        // the local camera shows its preview at once; a remote tile shows the avatar until video comes
        avatar.setVisibility(mediaId < 0 ? View.GONE : View.VISIBLE);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MyTextureView.this.fragment.onTextureViewTouch(MyTextureView.this.mediaId, event);
                }
                return true;
            }
        });
    }

    /** Registers the tile with the fragment, which then routes its media id's frames here. */
    public void init() {
        fragment.setDelegate(this, mediaId);
    }

    public void destroy() {
        fragment.removeDelegate(mediaId);
        releaseDecoder();
    }

    public Long getMediaId() {
        return mediaId;
    }

    /** The texture the camera previews into; null until the view is on screen. */
    public SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    /** A small tile over the full-screen one gets a white frame. */
    public void setInPipMode(boolean inPipMode) {
        int border = inPipMode ? (int) (2 * getResources().getDisplayMetrics().density) : 0;
        setPadding(border, border, border, border);
        setBackgroundColor(inPipMode ? Color.WHITE : Color.BLACK);
    }

    public void showAvatar() {
        avatar.setVisibility(View.VISIBLE);
    }

    public void hideAvatar() {
        avatar.setVisibility(View.GONE);
    }

    @Override
    public void onVideoData(VideoBucket videoBucket) {
        if (!hasVideo) {
            hasVideo = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAvatar();
                }
            });
        }
        if (videoBucket.getType() != VideoBucket.Type.BGRA) {
            decode(videoBucket);
        }
    }

    private synchronized void decode(VideoBucket videoBucket) {
        if (surface == null) {
            return;
        }
        try {
            if (decoder == null || decoderType != videoBucket.getType()) {
                releaseDecoder();
                String mime = videoBucket.getType() == VideoBucket.Type.H264 ? "video/avc"
                        : videoBucket.getType() == VideoBucket.Type.H265 ? "video/hevc" : "video/x-vnd.on2.vp9";
                // the stream's own headers give the real size
                MediaFormat format = MediaFormat.createVideoFormat(mime, Math.max(getWidth(), 16), Math.max(getHeight(), 16));
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(format, surface, null, 0);
                decoder.start();
                decoderType = videoBucket.getType();
            }
            int input = decoder.dequeueInputBuffer(10000);
            if (input >= 0) {
                ByteBuffer buffer = decoder.getInputBuffers()[input];
                buffer.clear();
                buffer.put(videoBucket.getBuffer(), 0, videoBucket.getSize());
                decoder.queueInputBuffer(input, 0, videoBucket.getSize(), videoBucket.getTimestamp() * 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int output = decoder.dequeueOutputBuffer(info, 0);
            while (output >= 0) {
                decoder.releaseOutputBuffer(output, true);
                output = decoder.dequeueOutputBuffer(info, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseDecoder();
        }
    }

    private synchronized void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.stop();
                decoder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            decoder = null;
        }
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // the local camera previews into the texture itself
        if (mediaId >= 0) {
            surface = new Surface(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releaseDecoder();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

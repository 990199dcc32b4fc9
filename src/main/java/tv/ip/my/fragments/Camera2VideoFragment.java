/*
 * Drives capture through the camera2 API. openCamera picks a camera, creates a YUV ImageReader
 * sized from the profile and opens the device asynchronously. onOpened then builds a capture
 * session over the reader surface, plus a preview surface when the tile has a texture, and
 * onConfigured starts a repeating preview request. Every callback is posted to a main-looper
 * handler. Each image is copied into an I420 array for onFrame, and any failure or disconnect goes
 * through closeCamera, which releases the session, then the device, then the reader.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import tv.ip.myheart.MyHeartTransmissor;

/**
 * The camera through the camera2 API: YUV_420_888 images from an ImageReader, turned into I420,
 * and the preview into the camera tile when it is on screen.
 */
public class Camera2VideoFragment extends CameraFragment {

    /**
     * Receives the image, device and session callbacks, and the repeating request's results, on
     * the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    /**
     * Surfaces of the current session, kept so that repeat() targets exactly the outputs
     * createSession configured.
     */
    private final List<Surface> targets = new ArrayList<>();
    private boolean flashOn = false;
    private boolean hasFlash = false;

    public static Camera2VideoFragment newInstance() {
        return new Camera2VideoFragment();
    }

    @Override
    protected void openCamera() {
        try {
            CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                // The first listed camera is taken as a fallback, and any camera whose facing
                // matches useFrontCamera replaces it, so the last match wins. hasFlash always
                // follows whichever camera ends up chosen.
                if (cameraId == null || front == useFrontCamera) {
                    cameraId = id;
                    Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    hasFlash = flash != null && flash;
                }
            }
            // With no camera at all this returns without setting running, so isRunning stays
            // false.
            if (cameraId == null) {
                return;
            }
            MyHeartTransmissor.Profile wanted = getProfile();
            final int width = wanted.getWidth();
            final int height = wanted.getHeight();
            // Room for two images. acquireLatestImage below drops older queued images, so a slow
            // consumer only sees the newest frame.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        onFrame(toI420(image), image.getWidth(), image.getHeight());
                        // toI420 has already copied the pixels, so closing here is safe. Closing
                        // frees the reader slot for the next acquire.
                        image.close();
                    }
                }
            }, handler);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    device = cameraDevice;
                    createSession(width, height);
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    closeCamera();
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    closeCamera();
                }
            }, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
            closeCamera();
        }
    }

    private void createSession(int width, int height) {
        try {
            targets.clear();
            // The reader surface always comes first. The preview surface is added only when the
            // tile's texture exists, so frames keep flowing without a visible preview.
            targets.add(imageReader.getSurface());
            SurfaceTexture texture = previewTexture != null ? previewTexture.getSurfaceTexture() : null;
            if (texture != null) {
                // The preview buffer gets the profile size so the preview matches the frames being
                // sent.
                texture.setDefaultBufferSize(width, height);
                targets.add(new Surface(texture));
            }
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    session = cameraCaptureSession;
                    // running turns true only once the session is configured, not when openCamera
                    // returns.
                    running = true;
                    repeat();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    closeCamera();
                }
            }, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
            closeCamera();
        }
    }

    private void repeat() {
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface target : targets) {
                request.addTarget(target);
            }
            // The flash mode is part of every rebuilt request, so a flash change takes effect by
            // replacing the repeating request.
            request.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void closeCamera() {
        running = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public boolean changeFlashState(boolean turnFlashOn) {
        // A session is needed because the flash is applied through a new repeating request.
        // Without one, this reports failure and flashOn keeps its old value.
        if (!hasFlash || session == null) {
            return false;
        }
        flashOn = turnFlashOn;
        repeat();
        return true;
    }

    /** The three planes of a YUV_420_888 image, whatever their strides, as I420. */
    private static byte[] toI420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // A full Y plane plus two quarter-size chroma planes: 640x480 gives 307200 + 2 × 76800 =
        // 460800 bytes.
        byte[] i420 = new byte[width * height * 3 / 2];
        int offset = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            // Plane 0 (Y) is read at full size. Planes 1 and 2 (U, V) are halved in both width and
            // height.
            int shift = p == 0 ? 0 : 1;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int row = 0; row < height >> shift; row++) {
                for (int col = 0; col < width >> shift; col++) {
                    // Indexing by row stride and pixel stride packs padded or interleaved planes
                    // tightly. For example, with pixelStride 2, every other byte of the buffer is
                    // read.
                    i420[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        return i420;
    }
}

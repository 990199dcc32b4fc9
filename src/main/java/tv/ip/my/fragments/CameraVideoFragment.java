/*
 * Drives capture through the legacy android.hardware.Camera API. openCamera picks a camera, sets
 * the supported preview size closest in area to the profile and the NV21 format, and attaches the
 * preview to the tile's texture or to an off-screen one. It sets running once the preview starts.
 * Each preview callback converts the NV21 buffer to I420 and passes it to onFrame, and closeCamera
 * detaches that callback before stopping and releasing the camera.
 */
package tv.ip.my.fragments;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.List;

import tv.ip.myheart.MyHeartTransmissor;

/**
 * The camera through the android.hardware.Camera API: NV21 preview frames, turned into I420.
 */
@SuppressWarnings("deprecation")
public class CameraVideoFragment extends CameraFragment {

    private Camera camera;
    /**
     * Created only when the tile has no texture. It belongs to this fragment and is released in
     * closeCamera.
     */
    private SurfaceTexture ownTexture;

    public static CameraVideoFragment newInstance() {
        return new CameraVideoFragment();
    }

    @Override
    protected void openCamera() {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The first camera serves as a fallback, and the last one whose facing matches
            // useFrontCamera wins.
            if (cameraId < 0 || front == useFrontCamera) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            MyHeartTransmissor.Profile wanted = getProfile();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), wanted.getWidth(), wanted.getHeight());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);

            // Reads back the size the camera actually holds, because closestSize returns null when
            // no size list is given. The callback converts frames with this size.
            final Camera.Size previewSize = camera.getParameters().getPreviewSize();
            SurfaceTexture texture = previewTexture != null ? previewTexture.getSurfaceTexture() : null;
            if (texture == null) {
                // the tile is not on screen yet: frames still flow through an off-screen texture
                ownTexture = new SurfaceTexture(0);
                texture = ownTexture;
            }
            camera.setPreviewTexture(texture);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    onFrame(nv21ToI420(data, previewSize.width, previewSize.height), previewSize.width, previewSize.height);
                }
            });
            camera.startPreview();
            running = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            closeCamera();
        }
    }

    @Override
    protected void closeCamera() {
        running = false;
        if (camera != null) {
            // Clearing the callback before stopping keeps frames from reaching onFrame during
            // teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (ownTexture != null) {
            ownTexture.release();
            ownTexture = null;
        }
    }

    @Override
    public boolean changeFlashState(boolean turnFlashOn) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // Only torch mode is accepted; a camera offering other flash modes but no torch reports
        // false.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(turnFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return true;
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Compares pixel area only, not aspect ratio. For a 640x480 target (307200),
                // 800x480 (difference 76800) beats 1280x720 (difference 614400). The strict <
                // keeps the earlier size on a tie.
                if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /** NV21 (Y, then interleaved V and U) to I420 (Y, then U, then V). */
    static byte[] nv21ToI420(byte[] nv21, int width, int height) {
        int frame = width * height;
        int quarter = frame / 4;
        // frame + 2 × quarter equals frame × 3/2 whenever the frame size is divisible by 4.
        byte[] i420 = new byte[frame + 2 * quarter];
        System.arraycopy(nv21, 0, i420, 0, frame);
        for (int i = 0; i < quarter; i++) {
            // NV21 stores each chroma pair as V then U. The odd byte goes to the U plane and the
            // even byte to the V plane. For 4x2 (frame 8, quarter 2): i420[8] = nv21[9] and
            // i420[10] = nv21[8].
            i420[frame + i] = nv21[frame + 2 * i + 1];
            i420[frame + quarter + i] = nv21[frame + 2 * i];
        }
        return i420;
    }
}

package tv.ip.my.fragments;

import android.support.v4.app.Fragment;

import tv.ip.my.controller.AppController;
import tv.ip.my.myheart.MyTextureView;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

/**
 * The local camera while the user transmits: it previews into VideoFragment's camera tile and
 * hands each frame to the engine (while tx runs) and to its delegate. VideoFragment adds it to
 * R.id.cameraview and starts it once the camera tile is registered.
 */
public abstract class CameraFragment extends Fragment {

    /** Receives the local camera's frames, under the camera's media id -1. */
    public interface CameraViewInterface {
        void onCameraData(VideoBucket data);
    }

    protected CameraViewInterface delegate;
    protected MyTextureView previewTexture;
    protected MyHeartTransmissor.Profile profile;
    protected boolean useFrontCamera = true;
    protected boolean running = false;
    private boolean paused = false;
    private boolean startRequested = false;

    public void setDelegate(CameraViewInterface delegate) {
        this.delegate = delegate;
    }

    public void setPreviewTexture(MyTextureView previewTexture) {
        this.previewTexture = previewTexture;
    }

    /** Opens the camera now, or as soon as the fragment is started. */
    public void startCamera() {
        startRequested = true;
        if (isAdded() && !running) {
            openCamera();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (startRequested && !running) {
            openCamera();
        }
    }

    @Override
    public void onDestroy() {
        closeCamera();
        super.onDestroy();
    }

    public boolean isRunning() {
        return running;
    }

    /** While paused no frame leaves the camera. */
    public void pauseCamera() {
        paused = true;
    }

    public void resumeCamera() {
        paused = false;
    }

    public void flipCamera() {
        useFrontCamera = !useFrontCamera;
        restart();
    }

    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        this.profile = profile;
        restart();
    }

    /** Turns the torch on or off; false when the camera has none. */
    public abstract boolean changeFlashState(boolean turnFlashOn);

    protected abstract void openCamera();

    protected abstract void closeCamera();

    private void restart() {
        if (running) {
            closeCamera();
            openCamera();
        }
    }

    /** The capture size: the profile given, else the engine's current one. */
    protected MyHeartTransmissor.Profile getProfile() {
        if (profile == null) {
            profile = AppController.getInstance().getEngine().getTransmissor().getCurrentProfile();
        }
        return profile;
    }

    /** One captured frame, in I420. */
    protected void onFrame(byte[] i420, int width, int height) {
        if (paused) {
            return;
        }
        AppController appController = AppController.getInstance();
        if (appController.isTxRunning()) {
            appController.getEngine().getTransmissor().onVideoCaptured(i420, width, height);
        }
        if (delegate != null) {
            VideoBucket bucket = new VideoBucket();
            bucket.init(i420, i420.length, -1, System.currentTimeMillis());
            delegate.onCameraData(bucket);
        }
    }
}

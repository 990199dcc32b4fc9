package tv.ip.my;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import tv.ip.my.controller.AppController;

/**
 * The app's start: initialises the image library the screens draw with and creates the
 * AppController with the application's Context.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        new AppController(this);
    }
}

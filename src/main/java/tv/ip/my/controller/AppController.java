package tv.ip.my.controller;

/**
 * The app's hub: one instance for the process, which the screens, services and receivers reach.
 */
public class AppController {

    /**
     * Turns on the debug logs; the labs screen switches it at run time.
     */
    public static boolean DEBUG = false;

    private static AppController instance;

    public static AppController getInstance() {
        return instance;
    }
}

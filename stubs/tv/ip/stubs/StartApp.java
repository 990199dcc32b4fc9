// The README's start command, not a test (its name is outside Surefire's test patterns, so
// `mvn test` leaves it out; `-Dtest=StartApp` runs it). It starts the realtime and API stand-ins on
// loopback, points the app's server settings at them, starts the manifest's launcher activity on
// the Robolectric device as Android would, follows each screen it opens until none opens another,
// and writes the screen it rests on (its class and visible texts) to target/start.txt and its
// picture to target/start.png. With -Dnick=... -Dpassword=... it first makes that account on the
// API stand-in and signs in with it on the TV login, as a person would.
package tv.ip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import tv.ip.my.R;
import tv.ip.my.activities.MasClient;
import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ServerHosts;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private MasServer mas;

    @Test
    public void start() throws Exception {
        RealtimeServer realtime = new RealtimeServer(0);
        mas = new MasServer(0);
        mas.setRealtimeServer(realtime);
        AppController.getInstance().getAppSettings()
                .setDefaultServerHosts(new ServerHosts("127.0.0.1", realtime.getPort(), mas.getUrl(), mas.getUrl()));
        String nick = System.getProperty("nick"), password = System.getProperty("password");
        boolean signIn = nick != null && password != null;
        if (signIn) makeAccount(nick, password);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = open(launch);
        StringBuilder report = new StringBuilder("Opened: " + activity.getClass().getSimpleName());
        for (Intent next; ; activity = open(next)) {
            if ((next = nextScreen(activity)) == null && signIn && activity instanceof MyRegistrationActivity) {
                signIn(activity, nick, password, realtime.getPort());
                signIn = false;
                next = nextScreen(activity);
            }
            if (next == null) break;
            report.append(" -> ").append(next.getComponent().getClassName().replaceAll(".*\\.", ""));
        }

        report.append("\nScreen: ").append(activity.getClass().getName()).append('\n');
        texts(activity.getWindow().getDecorView(), report);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            report.append("Dialog over it:\n");
            texts(dialog.getWindow().getDecorView(), report);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        report.append("Picture: target/start.png\n");
        try (PrintStream out = new PrintStream(new FileOutputStream("target/start.txt"), true, "UTF-8")) {
            out.print(report);
        }
        mas.stop();
        realtime.close();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper for up to 3 s (replies come from OkHttp's threads): the screen started, if any. */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 30 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts and hints of the views on the screen, one a line, in the tree's order. */
    private static void texts(View view, StringBuilder report) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            if (shown.isEmpty() && text.getHint() != null) shown = text.getHint().toString().trim();
            if (!shown.isEmpty())
                report.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown.replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), report);
    }

    /** Types the account into the TV login and sends it. */
    private static void signIn(Activity activity, String nick, String password, int port) {
        ((EditText) activity.findViewById(R.id.loginTvUser)).setText(nick);
        ((EditText) activity.findViewById(R.id.loginTvPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.loginTvServer)).setText("127.0.0.1:" + port);
        activity.findViewById(R.id.loginTvSubmit).performClick();
    }

    /** Registers a phone on the API stand-in, confirms it with the code its SMS gateway logged, and names the account. */
    private void makeAccount(String nick, String password) throws Exception {
        String phone = "+55 11900000000";
        JSONObject device = MasClient.account(mas, phone);
        MasClient.call(mas, "PUT", "me", new JSONObject().put("nick", nick).put("name", nick).put("password", password), device);
    }
}

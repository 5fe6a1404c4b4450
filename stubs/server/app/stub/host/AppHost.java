/*
 * Stand-in for the Android host that launches this app: it is not a test and not part of the app.
 * It starts the stand-in server, launches the launcher activity (SplashActivity) in Robolectric from
 * clean app data, lets the app's timers and threads run, follows each activity that the app starts,
 * prints each screen reached and saves a PNG of it under target/screens/.
 */
package app.stub.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.stub.server.MeetServer;

import com.calrolia.meet.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

public class AppHost {

    public static void main(String[] args) throws Exception {
        MeetServer server = MeetServer.start();
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        server.shutdown();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void run() throws Exception {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // A device would keep following screens. This host stops after five screens, or when a
            // screen starts nothing within 15 s.
            for (int screen = 0; activity != null && screen < 5; screen++) {
                show(activity, screen);
                activity = next(activity);
            }
        }

        /** Runs timers and background replies for up to 15 s until the activity starts another. */
        private Activity next(Activity activity) throws Exception {
            for (int i = 0; i < 150; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
                if (intent != null) {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    return Robolectric.buildActivity(type, intent).setup().get();
                }
            }
            return null;
        }

        private void show(Activity activity, int screen) throws Exception {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            View root = activity.getWindow().getDecorView();
            // Unlike a device, where the window takes the real screen size, every screen here is
            // laid out and drawn at a fixed 1080×1920 pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + ": " + activity.getClass().getName() + " -> " + file);
        }
    }
}

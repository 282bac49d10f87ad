/*
 * Builds the login screen with native graphics, checks that it shows the login form and follows
 * the Intent it started to the tutorial. The main looper then runs for a second before the
 * tutorial is captured. Save renders an activity's whole window into an image file under target.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Starts the app from its launcher, as the README's start command does, and saves what the screen shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ServerTest {

    @Test
    public void firstStartShowsTheTutorialOverTheLoginForm() throws IOException {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertNotNull(login.findViewById(R.id.login));
        Save(login, "target/start-login.png");

        // getNextStartedActivity returns the first Intent the login screen queued during setup; if
        // it started none, next is null and the next line throws.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityTutorial.class.getName(), next.getComponent().getClassName());
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class, next).setup().get();
        // The first page pops in within 650 ms (ViewPagerAdapterTutorial.animateIcon); before that it is blank
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Save(tutorial, "target/start.png");
    }

    static void Save(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // After setup the decor view has its laid-out size, so the bitmap matches the emulated
        // screen; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws; try-with-resources
        // closes the file even if compression fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

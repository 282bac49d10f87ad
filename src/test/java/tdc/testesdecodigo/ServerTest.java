package tdc.testesdecodigo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import tdc.server.StubServer;

/** Runs each test against an empty in-process stand-in server of its own, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;

    @Before
    public void StartServer() throws IOException {
        server = StubServer.Start(0);
        ActivityHome.URL = server.Url();
        // as a device does at start; Robolectric creates the manifest's providers only when asked
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void StopServer() {
        server.Stop();
    }

    /** Runs the main looper until the condition holds: the app's tasks post their replies back to it. */
    protected static void Await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

package tdc.testesdecodigo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import tdc.server.StubServer;

/** Runs each test class against its own in-process stand-in server, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;

    @BeforeClass
    public static void StartServer() throws IOException {
        server = StubServer.Start(0);
    }

    @AfterClass
    public static void StopServer() {
        server.Stop();
    }

    @Before
    public void PointAppAtServer() {
        ActivityHome.URL = server.Url();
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

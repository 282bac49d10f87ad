/*
 * Checks with a plain Application that Robolectric runs the app's own manifest and resources: the
 * package name must match, app_name must carry one fixed id, and the label from the package
 * manager must equal that string.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build hands Robolectric the app's manifest and the resources aapt compiled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {

    @Test
    public void resourcesComeFromTheAppsResourceApk() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("tdc.testesdecodigo", app.getPackageName());
        assertEquals(0x7f130030, R.string.app_name);
        assertEquals(app.getString(R.string.app_name), app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
    }
}

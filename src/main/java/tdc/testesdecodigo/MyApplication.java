/*
 * Reports the app's online state to the server as the whole process moves between foreground and
 * background, using the process-wide lifecycle rather than any single activity. Each transition
 * sets ActivityHome.dontSetOnline and starts a SetOnline task. That task posts the stored uid and
 * pass along with an off flag.
 */
package tdc.testesdecodigo;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.HashMap;

public class MyApplication extends Application implements LifecycleObserver {
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        ActivityHome.dontSetOnline = false;
        // prefs must be assigned before execute, because doInBackground reads it on the worker
        // thread.
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        new SetOnline("false").execute();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        ActivityHome.dontSetOnline = true;
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        new SetOnline("true").execute();
    }

    private class SetOnline extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String off;

        SetOnline(String off) {
            this.off = off;
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> data = new HashMap<>();
            // Missing credentials are sent as empty strings; the request is still made.
            data.put("uid", prefs.getString("uid", ""));
            data.put("pass", prefs.getString("pass", ""));
            data.put("off", off);

            return rh.sendPostRequest(getApplicationContext(), ActivityHome.URL + "t78f54y/v1/tdc_online.php", data);
        }

        /**
         * The server's reply is ignored.
         */
        @Override
        protected void onPostExecute(String s) {

        }
    }
}

package tdc.testesdecodigo;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * The shared Picasso that loads the server's images (avatars, chat, forum and testimonial
 * pictures). Its OkHttp client checks TLS certificates and host names as the system does.
 */
class PicassoTrustAll {

    private static Picasso instance;

    private PicassoTrustAll() {
    }

    /**
     * One instance for the whole process; context may be an activity, it is reduced to the
     * application context so no screen is kept alive.
     */
    static Picasso getInstance(Context context) {
        if (instance == null) {
            instance = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(new OkHttpClient()))
                    .build();
        }
        return instance;
    }
}

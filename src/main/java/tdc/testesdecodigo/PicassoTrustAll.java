package tdc.testesdecodigo;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The shared Picasso that loads the server's images (avatars, chat, forum and testimonial
 * pictures). Its OkHttp client accepts any TLS certificate, so a self-signed server also works.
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
                    .downloader(new OkHttp3Downloader(TrustAllClient()))
                    .build();
        }
        return instance;
    }

    private static OkHttpClient TrustAllClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
            builder.hostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            // Without the relaxed TLS set-up the default client still loads http and valid https
            e.printStackTrace();
        }
        return builder.build();
    }
}

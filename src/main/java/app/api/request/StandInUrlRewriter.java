package app.api.request;

import com.android.volley.toolbox.HurlStack;

/**
 * Points the app at a stand-in back end. When the system property {@code fma.standin} holds its address
 * (for example {@code http://127.0.0.1:8080}), {@code https://host/path} becomes
 * {@code http://127.0.0.1:8080/host/path}; without it every URL stands as the code builds it.
 */
public class StandInUrlRewriter implements HurlStack.UrlRewriter {

    public static final String PROPERTY = "fma.standin";

    @Override
    public String rewriteUrl(String originalUrl) {
        String standIn = System.getProperty(PROPERTY);
        if (standIn == null || !originalUrl.startsWith("https://")) {
            return originalUrl;
        }
        return standIn + "/" + originalUrl.substring("https://".length());
    }
}

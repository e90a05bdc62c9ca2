/*
 * Supplies SSL socket factories for network clients and decodes the JSON error bodies of failed
 * requests. Both public factory methods pass a trust-manager array to buildSocketFactory. One uses
 * the platform's default trust managers and the other a single PinningTrustManager, and checked
 * security exceptions are rethrown as RuntimeException. The two parse methods read a VolleyError's
 * raw response bytes and deserialize them with JsonUtils.
 */
package app.api;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.ssl.PinnedSocketFactory;
import com.weldaza.fma.ssl.PinningTrustManager;
import com.mindbodyonline.android.api.sales.model.MBApiErrorResponse;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.domain.apiModels.ErrorCodeResponse;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Volley helpers for building SSL socket factories and parsing error responses.
 */
public class NetworkHelper extends Volley {

    public static SSLSocketFactory defaultSocketFactory() {
        try {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);

            return buildSocketFactory(tmf.getTrustManagers());
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static SSLSocketFactory pinningSocketFactory() {
        return buildSocketFactory(new TrustManager[]{new PinningTrustManager()});
    }

    private static SSLSocketFactory buildSocketFactory(TrustManager[] trustManagers) {
        try {
            // Before Lollipop, PinnedSocketFactory is built around the same trust managers. From
            // Lollipop on, a TLS SSLContext is used with no key managers and the default random
            // source.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return new PinnedSocketFactory(trustManagers);
            } else {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
                return sslContext.getSocketFactory();
            }
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static MBApiErrorResponse parseApiError(VolleyError volleyError) {
        MBApiErrorResponse[] response = null;
        NetworkResponse networkResponse;
        // The body is parsed only when there is an error, a network response and a non-empty body.
        if (volleyError != null && (networkResponse = volleyError.networkResponse) != null && networkResponse.data.length > 0) {
            String rawError = new String(networkResponse.data);
            response = JsonUtils.fromJson(rawError, MBApiErrorResponse[].class);
        }
        // The body is read as a JSON array and only its first element is returned. A missing, null
        // or empty array yields a new empty MBApiErrorResponse, so callers never get null.
        if (response != null && response.length > 0) {
            return response[0];
        }
        return new MBApiErrorResponse();
    }

    /**
     * Makes the same checks as parseApiError but expects a single JSON object, and returns null
     * when there is no usable body.
     */
    public static ErrorCodeResponse parseErrorCode(VolleyError volleyError) {
        ErrorCodeResponse response = null;
        NetworkResponse networkResponse;
        if (volleyError != null && (networkResponse = volleyError.networkResponse) != null && networkResponse.data.length > 0) {
            String rawError = new String(networkResponse.data);
            response = JsonUtils.fromJson(rawError, ErrorCodeResponse.class);
        }
        return response;
    }
}

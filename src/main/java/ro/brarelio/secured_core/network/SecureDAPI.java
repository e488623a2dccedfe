/*
 * Builds the Retrofit client for the backend and offers a SHA-256 hex helper. getSecureDService
 * joins an OkHttp client that resolves names through SecureDNQ, a lenient Gson converter and the
 * base URL from AppScanner into a SecureDService proxy. Each call builds a fresh client, resolver
 * and Retrofit object; nothing is cached between calls.
 */
package ro.brarelio.secured_core.network;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ro.brarelio.secured_core.AppScanner;

public class SecureDAPI {
    private static final String TAG = "SecureDAPI";

    public static SecureDService getSecureDService() {

        OkHttpClient httpClient;
        SecureDNQ dnsResolve = new SecureDNQ();

        // In debug mode every request and response is logged with full headers and bodies.
        if (AppScanner.isDebugOn()) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .dns(dnsResolve)
                    .build();
        }
        else {
            httpClient = new OkHttpClient.Builder()
                    .dns(dnsResolve)
                    .build();
        }

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(AppScanner.getApiBaseUrl())
                .build();

        return retrofit.create(SecureDService.class);
    }

    public static String sha256(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // StandardCharsets exists from API 19 on; older devices look up the same UTF-8 charset
            // by name, so both branches hash identical bytes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                digest.update(data.getBytes(StandardCharsets.UTF_8));
            } else {
                digest.update(data.getBytes(Charset.forName("UTF-8")));
            }
            final byte[] hash = digest.digest();
            final BigInteger bigInt = new BigInteger(1,hash);
            // Signum 1 keeps the value non-negative, and %064x pads to 64 hex digits, so a digest
            // whose first byte is 0x00 still prints its leading zeros.
            return String.format("%064x", bigInt);
        } catch (Exception ex) {
            Log.e(TAG, "Exception occured on SHA256: " + ex.getMessage());
        }
        return "";
    }
}

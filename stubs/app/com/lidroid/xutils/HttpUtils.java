package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for xUtils' HttpUtils (not served by any registry): only the members the app calls. A
 * real GET on a background thread, the callbacks on the main thread, and answers cached per URL
 * until the configured expiry.
 */
public class HttpUtils {

    private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private long cacheExpiry = 60 * 1000;

    public HttpUtils configCurrentHttpCacheExpiry(long expiryMillis) {
        cacheExpiry = expiryMillis;
        return this;
    }

    /**
     * send returns nothing here, unlike xUtils, where it returns an HttpHandler for the request.
     * The whole body is read in one go, and onLoading is never called.
     */
    @SuppressWarnings("unchecked")
    public <T> void send(HttpRequest.HttpMethod method, final String url, final RequestCallBack<T> callBack) {
        final long expiry = cacheExpiry;
        MAIN.post(callBack::onStart);
        new Thread(() -> {
            try {
                String body = cached(url);
                if (body == null) {
                    body = get(method, url);
                    synchronized (CACHE) {
                        CACHE.put(url, new Object[]{System.currentTimeMillis() + expiry, body});
                    }
                }
                final ResponseInfo<T> info = new ResponseInfo<T>((T) body);
                MAIN.post(() -> callBack.onSuccess(info));
            } catch (HttpException e) {
                MAIN.post(() -> callBack.onFailure(e, e.getMessage()));
            }
        }).start();
    }

    private static String cached(String url) {
        synchronized (CACHE) {
            Object[] entry = CACHE.get(url);
            return entry != null && (Long) entry[0] > System.currentTimeMillis() ? (String) entry[1] : null;
        }
    }

    private static String get(HttpRequest.HttpMethod method, String url) throws HttpException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new HttpException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new HttpException(e.toString());
        }
    }
}

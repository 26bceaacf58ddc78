/*
 * Builds an HTTP GET or POST with form parameters and headers, runs it on a shared cached thread
 * pool, and posts the outcome back to the main thread as an AlResult. The builder methods fill
 * ordered maps; execute hands perform to the pool, perform encodes the query and routes the URL,
 * and connect opens the connection through the DnsService when one is set. An UnknownHostException
 * leads to one more try after HTTP-DNS is enabled for that host. The typed execute adds JSON
 * parsing into a ResponseModel on top of this.
 */
package com.mivaria.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.dns.DnsService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP request, run off the main thread; its listener hears the answer on the main thread.
 */
public class Request {

    /**
     * Shared by every request; a cached pool starts threads on demand, so concurrent requests do
     * not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String method;
    private String url;
    /**
     * Insertion order is kept, so parameters are encoded in the order they were added.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    private Request(String method) {
        this.method = method;
    }

    public static Request get() {
        return new Request("GET");
    }

    public static Request post() {
        return new Request("POST");
    }

    public Request api(String url) {
        this.url = url;
        return this;
    }

    public Request params(String key, String value) {
        // A null value becomes an empty string, so the key is still sent and the encoder never
        // sees null.
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Request header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Request body(ChainedMap<String, String> body) {
        // Entries go through params, so null values turn into empty strings and a key already
        // present takes the later value.
        for (Map.Entry<String, String> entry : body) {
            params(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public void execute(AlListener<Response> listener) {
        // Bound to the main looper before the work is queued, so the listener always runs on the
        // main thread.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            AlResult<Response> result;
            try {
                Response response = perform();
                // Only 2xx counts as success; e.g. 404 gives code 404, success false and the
                // message HTTP 404, with the response still attached.
                boolean ok = response.code() >= 200 && response.code() < 300;
                result = new AlResult<>(response.code(), ok, ok ? "" : "HTTP " + response.code(), response);
            } catch (IOException e) {
                AlLog.e(e, "request %s failed", url);
                // I/O failures carry code -1 and no data; the message is the exception's, or the
                // text null when it has none.
                result = new AlResult<>(-1, false, String.valueOf(e.getMessage()));
            }
            AlResult<Response> answer = result;
            main.post(() -> listener.onFinished(answer));
        });
    }

    /**
     * Parses the JSON body into a new T: the whole body goes to isSuccess, its "result" to parse.
     * The data is null on failure.
     */
    public <T extends ResponseModel> void execute(Class<T> clazz, AlListener<T> listener) {
        // The parsing below runs inside the outer listener, so it too happens on the main thread.
        execute(result -> {
            // No data means the request failed in transport; that result is passed on unchanged
            // apart from its data type.
            JSONObject json = result.data() == null ? null : result.data().json();
            if (json == null) {
                listener.onFinished(new AlResult<>(result, null));
                return;
            }
            // The JSON code takes precedence over the HTTP status when present; the message is an
            // empty string when absent.
            int code = json.optInt("code", result.code());
            String message = json.optString("message");
            try {
                // Needs an accessible no-argument constructor; a reflection failure is logged and
                // falls through to the failure result below.
                T model = clazz.getDeclaredConstructor().newInstance();
                // isSuccess gets the HTTP status and the whole body, while parse gets only the
                // result object, which may be null.
                if (model.isSuccess(result.code(), json)) {
                    model.parse(json.optJSONObject("result"));
                    listener.onFinished(new AlResult<>(code, true, message, model));
                    return;
                }
            } catch (ReflectiveOperationException e) {
                AlLog.e(e, "cannot make %s", clazz.getName());
            }
            // Reached when isSuccess rejects the body or the model cannot be made; the data is
            // null.
            listener.onFinished(new AlResult<>(code, false, message, null));
        });
    }

    private Response perform() throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Builds form encoding, e.g. a=1 and b="x y" give a=1&b=x+y.
            query.append(query.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // Routing happens before the query is added, so operate.server keeps the path and any
        // query already in url.
        String target = NetworkContext.route(url);
        if ("GET".equals(method) && query.length() > 0) {
            // GET carries the query in the URL, joined with & when the URL already has one; POST
            // sends it as the body in connect.
            target += (target.contains("?") ? "&" : "?") + query;
        }
        URL address = new URL(target);
        try {
            return connect(address, query);
        } catch (UnknownHostException e) {
            // The system cannot resolve the host: try once more over HTTP-DNS.
            DnsService dns = NetworkContext.dnsService;
            if (dns == null) {
                throw e;
            }
            dns.enableHttpDns(address.getHost());
            // A second failure propagates to execute, which turns it into a -1 result.
            return connect(address, query);
        }
    }

    private Response connect(URL address, CharSequence query) throws IOException {
        DnsService dns = NetworkContext.dnsService;
        // With a DnsService set, opening the connection is left to it; otherwise the URL opens it
        // the usual way.
        HttpURLConnection connection = (HttpURLConnection) (dns == null ? address.openConnection() : dns.openResolvedConnection(address));
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // POST writes the encoded query as a form body; Content-Type is set after the custom
        // headers, so it replaces a header of that name.
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For 400 and above the body comes from the error stream, which can be null, and then the
        // body stays empty.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(body);
            }
        }
        // Disconnects only after the whole body is in memory, so the Response holds its own bytes.
        connection.disconnect();
        return new Response(code, body.toByteArray());
    }
}

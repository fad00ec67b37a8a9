/*
 * Wraps OkHttp in a two-stage fluent builder: buildRequest creates a Request, its setters collect
 * URL, method, headers, body and timeouts, ready encodes the body and builds the client, and the
 * returned Response's execute passes both objects to request, which fills the Response in place.
 * Synchronous calls fill it before execute returns. Asynchronous calls are enqueued on the
 * dispatcher and filled from the callback, after which notifyRequest sets the Request's flag and
 * notifies a reader waiting in waitResponse. Every Response getter goes through waitResponse, and
 * all requests share one static builder and its dispatcher pool.
 */
package com.alvovia.utilities.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class HttpClient {
    /**
     * Shared by every Request: ready writes its three timeouts here and builds a client from it,
     * so each built client keeps the dispatcher installed below.
     */
    private static final OkHttpClient.Builder okBuilder;
    private static final Logger logger;

    static {
        // The pool keeps 10 core threads and grows to 50, with idle extras ending after 60
        // seconds. The SynchronousQueue holds no backlog, so once 50 threads are busy,
        // CallerRunsPolicy runs the next task on the submitting thread.
        ExecutorService executorService = new ThreadPoolExecutor(10, 50, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), new PaaSHttpThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
        // Asynchronous calls run on this pool instead of the dispatcher's default executor.
        Dispatcher dispatcher = new Dispatcher(executorService);
        okBuilder = new OkHttpClient.Builder();
        okBuilder.dispatcher(dispatcher);
        logger = Logger.getLogger("HTTP CLIENT UTILITIES");
    }

    public enum Method {
        GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
    }

    /**
     * Each constant holds the media-type string passed to MediaType in request; only the two JSON
     * constants change how ready encodes the body.
     */
    public enum ContentType {
        APPLICATION_JSON("application/json"), APPLICATION_JSON_UTF8("application/json;charset=utf-8"),
        APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded"),
        APPLICATION_OCTET_STREAM("application/octet-stream"),
        APPLICATION_PDF("application/pdf"), APPLICATION_XML("application/xml"),
        MULTIPART_FORM_DATA("multipart/form-data");

        private final String name;

        ContentType(String name) {
            this.name = name;
        }

    }

    public static <R> Request<R> buildRequest(Class<R> reqType) {
        return buildRequest(reqType, false);
    }

    /**
     * isAsync decides whether request enqueues the call or blocks on it; reqType decides, in
     * reqBody and ready, whether the body is taken as raw bytes.
     */
    public static <R> Request<R> buildRequest(Class<R> reqType, boolean isAsync) {
        return new Request<>(reqType, isAsync);
    }

    public static Request<Object> buildRequest() {
        return buildRequest(Object.class, false);
    }

    public static Request<Object> buildRequest(boolean isAsync) {
        return buildRequest(Object.class, isAsync);
    }

    /**
     * Fills rsp in place: status, body bytes and finish time on success, or only the exception
     * message and finish time if the call fails, in which case code stays 0. The same rsp is
     * returned; for async calls it comes back before these fields are set.
     */
    static Response request(Request req, Response rsp) {
        okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder();
        reqBuilder = reqBuilder.url(req.url);
        Map<String, String> headers = req.headers;
        // Headers are added rather than set, but the map already holds one value per key, since
        // Request.addHeader overwrites.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            reqBuilder = reqBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        RequestBody requestBody;
        // A body is built even for GET, HEAD, TRACE and OPTIONS, where the switch ignores it; with
        // no content type it is labelled form-urlencoded. ready assigns req.bytes before any
        // Response exists.
        if (null != req.contentType) {
            requestBody =
                    RequestBody.create(MediaType.parse(req.contentType.name), req.bytes);
        } else {
            requestBody =
                    RequestBody.create(MediaType.get(ContentType.APPLICATION_FORM_URLENCODED.name),
                            req.bytes);
        }

        // GET falls to the default branch; DELETE sends the body, while HEAD, TRACE and OPTIONS
        // send none.
        switch (req.method) {
            case POST:
                reqBuilder = reqBuilder.post(requestBody);
                break;
            case PUT:
                reqBuilder = reqBuilder.put(requestBody);
                break;
            case HEAD:
                reqBuilder = reqBuilder.head();
                break;
            case PATCH:
                reqBuilder = reqBuilder.patch(requestBody);
                break;
            case TRACE:
                reqBuilder = reqBuilder.method(Method.TRACE.name(), null);
                break;
            case DELETE:
                reqBuilder = reqBuilder.delete(requestBody);
                break;
            case OPTIONS:
                reqBuilder = reqBuilder.method(Method.OPTIONS.name(), null);
                break;
            default:
                reqBuilder = reqBuilder.get();
                break;
        }

        // Each Request carries the client built in its own ready call, so its own timeouts apply
        // here.
        Call call = req.okHttpClient.newCall(reqBuilder.build());
        if (req.isAsync) {
            // Runs on a dispatcher pool thread; notifyRequest comes last so a reader released from
            // waitResponse finds the fields already written.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    rsp.currentTimeMillis = System.currentTimeMillis();
                    rsp.message = e.getMessage();
                    logger.info("------ > Call Service | Failure Content: " + rsp.message +
                            " Cost\uff1a" +
                            (rsp.currentTimeMillis - req.currentTimeMillis));
                    notifyRequest(req);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    rsp.code = response.code();
                    ResponseBody responseBody = response.body();
                    if (null != responseBody) {
                        try {
                            rsp.bytes = responseBody.bytes();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                    }
                    rsp.currentTimeMillis = System.currentTimeMillis();
                    logger.info("------ > Call Service | Response Status: " + rsp.code);
                    logger.info("------ > Call Service | Response Content: " + logBytes(rsp.bytes) +
                            " Cost\uff1a" + (rsp.currentTimeMillis - req.currentTimeMillis));
                    notifyRequest(req);
                }
            });
        } else {
            try {
                // Blocks this thread until the response arrives, then reads the whole body into
                // memory.
                okhttp3.Response response = call.execute();
                rsp.code = response.code();
                ResponseBody responseBody = response.body();
                if (null != responseBody) {
                    rsp.bytes = responseBody.bytes();
                }
                rsp.currentTimeMillis = System.currentTimeMillis();
                logger.info("------ > Call Service | Response Status: " + rsp.code);
                logger.info("------ > Call Service | Response Content: " + logBytes(rsp.bytes) +
                        " Cost\uff1a" + (rsp.currentTimeMillis - req.currentTimeMillis));
                // For synchronous requests this does nothing, as no reader waits.
                notifyRequest(req);
            } catch (IOException e) {
                rsp.currentTimeMillis = System.currentTimeMillis();
                rsp.message = e.getMessage();
                logger.info("------ > Call Service | Failure Content: " + rsp.message +
                        " Cost\uff1a" +
                        (rsp.currentTimeMillis - req.currentTimeMillis));
                notifyRequest(req);
            }
        }
        return rsp;
    }

    /**
     * Renders at most the first 20480 bytes with the platform default charset, appending ... when
     * cut, so a 30000-byte body logs bytes 0 to 20479 then .... A cut can split a multi-byte
     * character. Null gives an empty string.
     */
    static String logBytes(byte[] bytes) {
        if (null == bytes) {
            return "";
        }
        final int disBytesCount = 20480;
        int length = bytes.length;
        if (length > disBytesCount) {
            byte[] bts = new byte[disBytesCount];
            System.arraycopy(bytes, 0, bts, 0, disBytesCount);
            return new String(bts).concat("...");
        }
        return new String(bytes);
    }

    /**
     * The flag is set inside the lock that waitResponse waits on, so a reader in its loop sees it
     * after waking.
     */
    static void notifyRequest(Request req) {
        if (req.isAsync) {
            synchronized (req) {
                req.isExecuted = true;
                req.notify();
            }
        }
    }

    /**
     * Setters return this for chaining; method defaults to GET and each timeout to 5000 ms.
     * currentTimeMillis, taken at construction, is the start point for the cost in log lines, and
     * isExecuted is set by notifyRequest when an async call ends.
     */
    public static class Request<R> {

        String url;
        private Method method = Method.GET;
        private ContentType contentType;
        private R reqBody;
        private final Class<R> reqType;
        private byte[] bytes;
        private long readTimeout = 5 * 1000;
        private long writeTimeout = 5 * 1000;
        private long connectTimeout = 5 * 1000;
        private final long currentTimeMillis = System.currentTimeMillis();
        private boolean isExecuted = false;

        private final Map<String, String> headers = new HashMap<>();

        private boolean isAsync;

        private OkHttpClient okHttpClient;

        Request(Class<R> reqType, boolean isAsync) {
            this.reqType = reqType;
            this.isAsync = isAsync;
        }

        public Request<R> url(String url) {
            this.url = url;
            return this;
        }

        public Request<R> contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        public Request<R> method(Method method) {
            this.method = method;
            return this;
        }

        public Request<R> readTimeout(long milliseconds) {
            this.readTimeout = milliseconds;
            return this;
        }

        public Request<R> writeTimeout(long milliseconds) {
            this.writeTimeout = milliseconds;
            return this;
        }

        public Request<R> connectTimeout(long milliseconds) {
            this.connectTimeout = milliseconds;
            return this;
        }

        /**
         * With reqType byte[], the body is stored as bytes at once and ready keeps them; other
         * types wait for ready, which knows the content type.
         */
        public Request<R> reqBody(R reqBody) {
            this.reqBody = reqBody;
            if (this.reqType == byte[].class) {
                bytes = (byte[]) this.reqBody;
            }
            return this;
        }

        public Request<R> addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        /**
         * Call after the setters; timeouts set later do not reach the client built here. A null
         * body becomes an empty array; JSON content types with a non-byte[] reqType serialize
         * reqBody with fastjson. Otherwise, bytes set earlier are kept, or reqBody is used as a
         * byte array or converted with String.valueOf to UTF-8, so reqBody 42 with form content
         * type becomes the two bytes of "42".
         */
        public <T> Response<T> ready(Class<T> rspType) {
            okBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            okBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            okBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            okHttpClient = okBuilder.build();
            if (null == this.reqBody) {
                bytes = new byte[0];
            } else {
                if ((this.contentType == ContentType.APPLICATION_JSON || this.contentType == ContentType.APPLICATION_JSON_UTF8) &&
                        this.reqType != byte[].class) {
                    this.bytes = JSON.toJSONBytes(this.reqBody);
                } else {
                    if (null == bytes) {
                        bytes = this.reqBody instanceof byte[] ? (byte[]) this.reqBody
                                : String.valueOf(this.reqBody).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            return new Response<>(this, rspType);
        }
    }

    /**
     * Filled by HttpClient.request; code 0 with message set means the call failed. t caches the
     * parsed body, so the first successful parse decides what both getBody variants return.
     */
    public static class Response<T> {

        int code;
        String message;
        T t;
        byte[] bytes;
        final Request request;
        Class<T> rspType;
        private long currentTimeMillis = System.currentTimeMillis();
        private boolean isExecuted = false;

        Response(Request request, Class<T> rspType) {
            this.request = request;
            this.rspType = rspType;
        }

        /**
         * Marks this Response executed before sending, so waitResponse knows an async call is
         * pending; a getter called before execute returns at once with empty fields.
         */
        public Response<T> execute() {
            String reqContent = logBytes(request.bytes);
            logger.info("------ > Call Service | Request Url: " + request.url);
            logger.info("------ > Call Service | Request Method: " + request.method.name());
            logger.info("------ > Call Service | Request Content: " + reqContent);
            isExecuted = true;
            HttpClient.request(request, this);
            return this;
        }

        public int getStatus() {
            waitResponse();
            return this.code;
        }

        /**
         * Parses only when the bytes start and end with matching braces or brackets, with no
         * trimming. A body with surrounding whitespace, or plain text such as ok, returns null.
         */
        @SuppressWarnings("unchecked")
        public T getBody() {
            waitResponse();
            if (null != this.t || null == this.bytes) {
                return this.t;
            }
            int length = this.bytes.length;
            if (length >= 2 &&
                    (this.bytes[0] == '{' && this.bytes[length - 1] == '}' ||
                            this.bytes[0] == '[' && this.bytes[length - 1] == ']')) {
                this.t = JSON.parseObject(this.bytes, this.rspType);
            }
            return this.t;
        }

        @SuppressWarnings("unchecked")
        public <TR> T getBody(TypeReference<TR> typeReference) {
            waitResponse();
            if (null == this.t && null != this.bytes) {
                int length = this.bytes.length;
                if (length >= 2 &&
                        (this.bytes[0] == '{' && this.bytes[length - 1] == '}' ||
                                this.bytes[0] == '[' && this.bytes[length - 1] == ']')) {
                    this.t = (T) JSON.parseObject(new String(this.bytes), typeReference);
                }
            }
            return this.t;
        }

        public byte[] getBodyBytes() {
            waitResponse();
            return this.bytes;
        }

        /**
         * Returns at once for sync requests, before execute, or when the callback has finished;
         * otherwise waits on the Request's monitor until notifyRequest sets the flag. An interrupt
         * is logged and the loop keeps waiting.
         */
        void waitResponse() {
            if (!request.isAsync) {
                return;
            }
            if (!isExecuted) {
                return;
            }
            if (request.isExecuted) {
                return;
            }
            synchronized (request) {
                while (!request.isExecuted) {
                    try {
                        request.wait();
                    } catch (InterruptedException e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            }
        }
    }
}

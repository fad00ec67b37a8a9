/*
 * Exercises HttpClient's builder against a local echo server started once for the class, which
 * returns each request's method, path, headers and body as JSON that is decoded into Echo. The
 * tests cover synchronous and asynchronous execution, the PUT, PATCH, DELETE, HEAD, TRACE, OPTIONS
 * and POST methods, and JSON, byte and XML bodies. They also cover failures: a port with nothing
 * listening, and a response cut short mid-body.
 */
package com.alvovia.utilities.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.alibaba.fastjson.TypeReference;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.StubServer;

class HttpClientTest {

    /**
     * Target type for decoding the echo reply; its public fields match the keys method, path,
     * headers and body.
     */
    public static class Echo {
        public String method;
        public String path;
        public String body;
        public Map<String, String> headers;
    }

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the server bind any free port, so base is built from the port it actually
        // got.
        server = StubServer.startHttp(0);
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void syncJsonPost() {
        // The Request is kept so it can be executed a second time below with a different response
        // type.
        HttpClient.Request<Object> req = HttpClient.buildRequest().url(base + "/items")
                .method(HttpClient.Method.POST).contentType(HttpClient.ContentType.APPLICATION_JSON)
                .addHeader("X-Trace", "t1").reqBody(Map.of("name", "alvovia"));
        HttpClient.Response<Echo> rsp = req.ready(Echo.class).execute();
        assertEquals(200, rsp.getStatus());
        Echo echo = rsp.getBody();
        assertEquals("POST", echo.method);
        assertEquals("/items", echo.path);
        assertEquals("{\"name\":\"alvovia\"}", echo.body);
        // Header names come back as the JDK HttpServer normalizes them, with the first letter
        // upper case and the rest lower, hence Content-type and X-trace.
        assertEquals("application/json", echo.headers.get("Content-type"));
        assertEquals("t1", echo.headers.get("X-trace"));

        // Re-executes the same request, then asks for the body as a Map<String, Object> through a
        // fastjson TypeReference instead of the class given to ready.
        Map<?, ?> map = req.ready(Map.class).execute().getBody(new TypeReference<Map<String, Object>>() {});
        assertEquals("{\"name\":\"alvovia\"}", map.get("body"));
    }

    @Test
    void methods() {
        for (HttpClient.Method method : new HttpClient.Method[] {
                HttpClient.Method.PUT, HttpClient.Method.PATCH, HttpClient.Method.DELETE}) {
            // buildRequest(byte[].class) types the request body as raw bytes sent as an octet
            // stream; the echo decodes them as UTF-8, giving back the text raw.
            Echo echo = HttpClient.buildRequest(byte[].class).url(base + "/raw").method(method)
                    .contentType(HttpClient.ContentType.APPLICATION_OCTET_STREAM).reqBody("raw".getBytes())
                    .ready(Echo.class).execute().getBody();
            assertEquals(method.name(), echo.method);
            assertEquals("raw", echo.body);
        }

        // The echo server answers HEAD with no body, so the decoded body is expected to be null
        // while the raw bytes are an empty array, not null.
        HttpClient.Response<Echo> head = HttpClient.buildRequest().url(base).method(HttpClient.Method.HEAD)
                .ready(Echo.class).execute();
        assertEquals(200, head.getStatus());
        assertNull(head.getBody());
        assertArrayEquals(new byte[0], head.getBodyBytes());

        // These methods send no body; only the method name echoed back is checked.
        for (HttpClient.Method method : new HttpClient.Method[] {HttpClient.Method.TRACE, HttpClient.Method.OPTIONS}) {
            Echo echo = HttpClient.buildRequest().url(base).method(method).ready(Echo.class).execute().getBody();
            assertEquals(method.name(), echo.method);
        }

        // A String body with an XML content type is expected back unchanged, not JSON-encoded.
        Echo xml = HttpClient.buildRequest(String.class).url(base).method(HttpClient.Method.POST)
                .contentType(HttpClient.ContentType.APPLICATION_XML).reqBody("<a>1</a>").ready(Echo.class).execute().getBody();
        assertEquals("<a>1</a>", xml.body);
    }

    @Test
    void async() {
        // buildRequest(true) runs the call asynchronously, yet status and body are read through
        // the same getters as in the synchronous case.
        HttpClient.Response<Echo> rsp = HttpClient.buildRequest(true).url(base + "/later")
                .ready(Echo.class).execute();
        assertEquals(200, rsp.getStatus());
        assertEquals("/later", rsp.getBody().path);
    }

    @Test
    void failure() throws IOException {
        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // connections to it are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/";
        HttpClient.Response<Echo> sync = HttpClient.buildRequest().url(url).ready(Echo.class).execute();
        // A refused connection is expected to show up as status 0 and a null body rather than as
        // an exception.
        assertEquals(0, sync.getStatus());
        assertNull(sync.getBody());
        // The asynchronous path with a Map request body must report the same failure.
        HttpClient.Response<Echo> async = HttpClient.buildRequest(Map.class, true).url(url)
                .method(HttpClient.Method.POST).contentType(HttpClient.ContentType.APPLICATION_JSON)
                .reqBody(Map.of("a", 1)).ready(Echo.class).execute();
        assertEquals(0, async.getStatus());
        assertNull(async.getBody());

        // A hand-written server reads the request headers up to the blank line, declares 10 body
        // bytes, sends only 3 and closes the socket, so the body is cut short.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!reader.readLine().isEmpty()) {
                        continue;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            HttpClient.Response<Echo> cut = HttpClient.buildRequest(true)
                    .url("http://localhost:" + socket.getLocalPort()).ready(Echo.class).execute();
            // Reading the bytes of the truncated async response must return null within 5 seconds
            // instead of waiting for the 7 bytes that never arrive.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(cut.getBodyBytes()));
            // The message field then holds the text of the read error.
            assertEquals("unexpected end of stream", cut.message);
        }
    }
}

/*
 * Runs a demo against the two services: a synchronous JSON POST, an asynchronous GET whose body is
 * read both as a Map and as raw bytes, and a SOAP call to an add operation.
 */
package com.alvovia.utilities;

import com.alvovia.utilities.http.HttpClient;
import com.alvovia.utilities.json.JsonUtil;
import com.alvovia.utilities.webservices.SoapClient;

import java.util.Arrays;
import java.util.Map;

public class Example {

    public static void main(String[] args) {
        // With no arguments these match the ports StubServer.main listens on by default.
        String http = args.length > 0 ? args[0] : "http://localhost:8090";
        String soap = args.length > 1 ? args[1] : "http://localhost:8091";

        HttpClient.Response<Map> post = HttpClient.buildRequest().url(http + "/orders")
                .method(HttpClient.Method.POST).contentType(HttpClient.ContentType.APPLICATION_JSON)
                .reqBody(Map.of("item", "book", "count", 2)).ready(Map.class).execute();
        // The echo server puts the request body under the key body, so this prints the posted
        // JSON.
        System.out.println("POST status " + post.getStatus() + ", body " + post.getBody().get("body"));

        HttpClient.Response<Map> get = HttpClient.buildRequest(true).url(http + "/orders/1")
                .ready(Map.class).execute();
        System.out.println("async GET status " + get.getStatus() + ", path " + get.getBody().get("path"));
        // formatJson re-indents the raw body bytes of the same response.
        System.out.println(JsonUtil.formatJson(new String(get.getBodyBytes())));

        Object[] sum = SoapClient.doRequest(soap + "/calculator?wsdl", "add", 2, 3);
        System.out.println("SOAP add(2, 3) = " + Arrays.toString(sum));
    }
}

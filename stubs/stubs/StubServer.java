// Stand-in for the outside services the library calls, for tests and the README's example:
// an HTTP server that answers any path and method with a JSON echo of the request,
// and a SOAP service, Calculator, published with CXF on its Jetty transport.
package stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import jakarta.xml.ws.Endpoint;

public class StubServer {

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int soapPort = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        startHttp(httpPort);
        System.out.println("HTTP echo on http://localhost:" + httpPort + "/");
        startSoap(soapPort);
        System.out.println("SOAP WSDL at http://localhost:" + soapPort + "/calculator?wsdl");
    }

    public static Endpoint startSoap(int port) {
        return Endpoint.publish("http://localhost:" + port + "/calculator", new Calculator());
    }

    public static HttpServer startHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StubServer::echo);
        server.start();
        return server;
    }

    static void echo(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", exchange.getRequestURI().getPath());
        echo.put("headers", headers);
        echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] bytes = JSON.toJSONBytes(echo);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        if (!head) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}

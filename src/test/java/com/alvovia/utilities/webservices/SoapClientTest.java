/*
 * Publishes the stub calculator on a free port, calls its add operation through SoapClient by WSDL
 * URL and checks the first result. After the endpoint is stopped, a call to a fresh unused port
 * must return null rather than throw.
 */
package com.alvovia.utilities.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.ServerSocket;

import jakarta.xml.ws.Endpoint;
import org.junit.jupiter.api.Test;
import stubs.StubServer;

class SoapClientTest {

    /**
     * Binding port 0 and closing the socket gives a port that is free at that moment.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void doRequest() throws IOException {
        int port = freePort();
        Endpoint endpoint = StubServer.startSoap(port);
        try {
            Object[] result = SoapClient.doRequest("http://localhost:" + port + "/calculator?wsdl", "add", 2, 3);
            assertEquals(5, result[0]);
        } finally {
            endpoint.stop();
        }
        assertNull(SoapClient.doRequest("http://localhost:" + freePort() + "/calculator?wsdl", "add", 2, 3));
    }
}

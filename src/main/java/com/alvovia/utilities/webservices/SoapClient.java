/*
 * Invokes a named SOAP operation on the service described at a WSDL address, building a dynamic
 * CXF client per call, and returns the operation's results or null on failure.
 */
package com.alvovia.utilities.webservices;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

public class SoapClient {

    private static final Logger logger = Logger.getLogger("SOAP CLIENT UTILITIES");
    /**
     * Built once in the static block and shared by every call.
     */
    private static final JaxWsDynamicClientFactory wsDynamicClientFactory;

    static {
        wsDynamicClientFactory = JaxWsDynamicClientFactory.newInstance();
    }

    public static Object[] doRequest(String wsdlAddress, String serviceName, Object... args) {
        // The client is closed when the try block ends.
        try (Client client = wsDynamicClientFactory.createClient(wsdlAddress)) {
            return client.invoke(serviceName, args);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        // Reached only after an exception, so null means failure.
        return null;
    }
}

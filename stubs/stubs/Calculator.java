// Stand-in for the SOAP services callers point SoapClient at: one operation of two arguments.
package stubs;

import jakarta.jws.WebService;

@WebService
public class Calculator {

    public int add(int a, int b) {
        return a + b;
    }
}

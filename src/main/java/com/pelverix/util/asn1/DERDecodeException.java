/*
 * Checked exception raised when DER bytes cannot be parsed.
 */
package com.pelverix.util.asn1;

public class DERDecodeException extends Exception {


    public DERDecodeException() {
        super();
    }


    public DERDecodeException(String message) {
        super(message);
    }
}

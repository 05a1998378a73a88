/*
 * Checked exception raised when an ASN.1 object cannot be DER-encoded.
 */
package com.pelverix.util.asn1;

public class DEREncodeException extends Exception {


    public DEREncodeException() {
        super();
    }


    public DEREncodeException(String message) {
        super(message);
    }
}

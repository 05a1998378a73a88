/*
 * Checked exception carrying either a given message or the TecError text for a code.
 */
package com.pelverix.exception;

public class TecTokenException extends Exception{

    public TecTokenException(String s) {
        super(s);
    }
    public TecTokenException(int n) {
    	super(TecError.getErrorMessage(n));
    }
}

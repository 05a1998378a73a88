/*
 * Carries either a plain message or a numeric code whose message comes from TecError; getErrorNo
 * returns 0 when no code was given.
 */
package com.pelverix;

import com.pelverix.exception.TecError;

public class TecClientException extends Exception{
    private int errno;
	
	public TecClientException(){
		
	} 
    public TecClientException(String s) {
        super(s);
    }
    public TecClientException(int n) {
    	super(TecError.getErrorMessage(n));
    	errno= n;
    }
    
    public int getErrorNo(){
    	return errno;
    } 
}

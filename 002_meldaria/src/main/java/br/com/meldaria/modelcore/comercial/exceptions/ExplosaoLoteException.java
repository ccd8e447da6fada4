/*
 * Checked exception that can carry, besides message and cause, an optional BigDecimal value that
 * callers read back through getInfoAdicional.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

import java.math.BigDecimal;

public class ExplosaoLoteException extends Exception {

	/**
	 * Stays null when the exception is built by any constructor without a BigDecimal argument.
	 */
	private BigDecimal infoAdicional;
	
	public ExplosaoLoteException() {
		super();
	}
 
    public ExplosaoLoteException(String message) {
        super(message);
    }
 
    public ExplosaoLoteException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExplosaoLoteException(String message, Throwable cause, BigDecimal infoAdicional) {
        super(message, cause);
        this.infoAdicional = infoAdicional;
    }

    public ExplosaoLoteException(String message, BigDecimal infoAdicional) {
        super(message);
        this.infoAdicional = infoAdicional;
    }

    /**
     * Returns the stored reference, which may be null.
     */
    public BigDecimal getInfoAdicional() {
    	return this.infoAdicional;
    }
    
}

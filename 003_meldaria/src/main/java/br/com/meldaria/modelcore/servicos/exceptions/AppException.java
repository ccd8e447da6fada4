package br.com.meldaria.modelcore.servicos.exceptions;

public class AppException extends Exception {

	public AppException() {
		super();
	}
	
	public AppException(String msg) {
		super(msg);
	}

	
	public AppException(Throwable e) {
		// An IOException with message "disk full" gives "Erro de aplicação (IOException): disk
		// full"; the original stays attached as cause.
		super("Erro de aplicação (" + getClassNameOnly(e) + "): " + e.getMessage());
		this.initCause(e);
	}

	
	private static String getClassNameOnly(Object o) {
		String fullName = o.getClass().getName();
		return fullName.substring(fullName.lastIndexOf('.') + 1);
	}
	
	
	/**
	 * Never returns normally; an AppException is rethrown as is, not wrapped twice.
	 */
	public static void throwMe(Throwable e) throws AppException {
		
		/* Se já for uma exceção deste tipo, só repassar para cima */
		if (e instanceof AppException) {
			throw (AppException)e;
			
		/* Senão, criar a própria exceção e encapsular a anterior (mais genérica) */
		} else {
			throw new AppException(e);
		}

	}

	
}

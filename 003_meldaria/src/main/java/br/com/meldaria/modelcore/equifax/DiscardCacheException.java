package br.com.meldaria.modelcore.equifax;

import java.sql.Timestamp;

/**
 * Classe que representa uma exceção que deve ser lançada quando o sistema
 * desja descartar o resultado armazenado em cache e tentar obter uma nova
 * resposta da Equifax.
 * 
 * <br/><br/>
 * 
 * Contém dados de uma resposta anterior que devem ser exibidos ao usuário 
 * no momento da exibição desta exceção.
 * 
 */
public class DiscardCacheException extends Exception {

	public static final int VALIDITY_NOT_RESPECTED = 1;
	
	public static final int USER_NOT_ALLOWED = 2;

	/**
	 * Código desta exceção
	 */
	private int errorCode;
	
	/**
	 * Data de validade da resposta anterior
	 */
	private Timestamp cacheValidity;

	/**
	 * errorCode is expected to be VALIDITY_NOT_RESPECTED or USER_NOT_ALLOWED; the cache validity
	 * is not taken here.
	 */
	public DiscardCacheException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Null unless setCacheValidity was called after construction.
	 */
	public Timestamp getCacheValidity() {
		return cacheValidity;
	}

	public void setCacheValidity(Timestamp cacheValidity) {
		this.cacheValidity = cacheValidity;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

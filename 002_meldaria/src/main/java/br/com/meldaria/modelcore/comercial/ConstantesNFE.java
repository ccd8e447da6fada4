package br.com.meldaria.modelcore.comercial;

import java.io.Serializable;

/**
 * Classe serializable com constantes de NF-e.
 *
 */
public interface ConstantesNFE extends Serializable {
	
	/**
	 *  Constante que armazena o valor do diretorio temporario de arquivos da JVM.
	 */
	static final String DIR_TMP   = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator");
	/**
	 *  Constante que armazena o valor da UF DPEC
	 */
	static final String UF_DPEC = "DPEC";
	/**
	 *  Constante que armazena o valor da UF SCAN
	 */
	static final String  UF_SCAN = "SCAN"; // UF da CONTINGENCIA -> SCAN
	/**
	 *  Constante que armazena o valor do codigo de contingencia DPEC
	 */
	static final int CONTINGENCIA_DPEC = 4;
	/**
	 *  Constante que armazena o valor do codigo de contigencia Off-line NFC-e
	 */
	static final int CONTINGENCIA_OFF_NFCE = 9;
	
	/**
	 * Like every field of this interface it is implicitly public, static and final, and as a
	 * compile-time constant its value is copied into classes that use it, so changing it needs
	 * them rebuilt.
	 */
	static final int DANFE_SEGURANCA = 2;
	/**
	 *  Constante que armazena o tamanho maximo de buffer.
	 */
	static final int MAX_BUFFER = 500000; 
	/**
	 *  Constante que armazena o valor limite de notas para autorizacao
	 */
	static final int MAX_NOTAS = 50;
	/**
	 *  Constante que armazena o valor do codigo do servico SCAN
	 */
	static final int SERVICO_SCAN = 3;  
	/**
	 *  Constante que armazena o valor do codigo do servico SEFAZ
	 */
	static final int SERVICO_SEFAZ = 1; 
	
	/**
	 *  Constante que armazena o tempo entre as tentativas de conexao
	 */
	static final int TIME_TICK = 1000; 
}

package br.com.meldaria.modelcore.comercial;

/**
 * 
 * Tipos de tabelas de precos possiveis.
 *
 */
public interface TipoTabelaPreco {
	
	/**
	 * Tipo tabela preço por região
	 */
	public static final int REGIAO = 1000;
	
	/**
	 * Tipo tabela preço por perfil
	 */
	public static final int PERFIL = 1001;
	
	/**
	 * Sem preço única para sistema inteiro
	 */
	public static final int UNICA = 0;
	/**
	 * Preço por local
	 */
	public static final int LOCAL = 6;
	
	/**
	 * Preço por parceiro
	 */
	public static final int PARCEIRO = 4;
		
	/**
	 * Preço por parceiro e empresa 
	 */
	public static final int PARCEIRO_EMPRESA = 9;
	
	/**
	 * Preco por parceiro, tipo de negociacao e vendedor 
	 */
	public static final int PARCEIRO_TIPO_NEGOCIACAO_VENDENDOR = 8;
	
	/**
	 * Preço por perfil e parceiro
	 */
	public static final int PERFIL_PARCEIRO = 3;
	
	/**
	 * Preço pela TOP 
	 */
	public static final int PRECIFICACAO_PELA_TOP = 10;
	
	/**
	 * Preço por região e parceiro
	 */
	public static final int REGIAO_PARCEIRO = 2;
	
	/**
	 * Preço por região e vendedor
	 */
	public static final int REGIAO_VENDEDOR = 1;
	
	/**
	 * Preço por tipo de negociacao 
	 */
	public static final int TIPO_NEGOCIACAO = 5;
	
	/**
	 * Preco por tipo de negociacao e vendedor 
	 */
	public static final int TIPO_NEGOCIACAO_VENDEDOR = 7;
	
}

/*
 * Two groups of int codes: date contexts 0 to 4, and Inexistente procedures 0 to 3 for missing
 * quotes.
 */
package br.com.meldaria.modelcore.comercial;

public interface ProcedimentoMoeda {
	/* CONTEXTO DE AVALIAÇÃO DA DATA */
	public static final int DATA_NEGOCIACAO = 0;
	public static final int DATA_VENCIMENTO = 1;
	public static final int DATA_SERVIDOR = 2;
	public static final int ULTIMO_DIA_MES_SERVIDOR = 3;
	public static final int PRIMEIRO_DIA_MES_SERVIDOR = 4;

	/** PROCEDIMENTO PARA COTAÇÔES INEXISTENTES */
	public interface Inexistente {
		/**
		 * These values overlap the date codes, so the group must come from context.
		 */
		public static final int VALOR_ANTERIOR = 0;
		public static final int PROXIMO_VALOR = 1;
		public static final int MEDIA_ANTERIOR_COM_PROXIMO = 2;
		public static final int VALOR_1 = 3;
	}

}

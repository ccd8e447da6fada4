package br.com.meldaria.modelcore.comercial.impostos;

/**
 * Tipos de c&aacute;lculos dispon&iacute;veis para o c&aacute;lculo do ICMS-ST.
 */
public interface TipoCalculoSTEspecifico {

    /**
     * C&aacute;lculo padr&atilde;o.
     */
	public static final int NAO_ESPECIFICO_REGRA_GERAL = 0;

	/**
	 * C&aacute;lculo do ICMS-ST sobre medicamentos (apenas S&atilde;o Paulo).
	 */
	public static final int CALCULAR_ST_MEDICAMENTOS_CAT_SP = 1;
	
	/**
	 * C&aacute;lculo do ICMS-ST sobre opera&#231;&otilde;es interestaduais por dentro, sem redu&#231;&#227;o do ICMS.
	 */
	public static final int CALCULAR_ST_DIF_ALIQ_POR_DENTRO_SEM_REDUCAO_ICMS = 2;
	
	/**
	 * C&aacute;lculo do ICMS-ST com incentivo SUFRAMA e redu&#231;&#227;o da base de c&aacute;lculo.
	 */
  public static final int CALCULAR_ST_INCENTIVO_SUFRAMA_REDUCAO_BC = 3;
	
	/**
  	 * C&aacute;lculo do ICMS-ST sobre opera&#231;&otilde;es interestaduais por dentro, com redu&#231;&#227;o do ICMS.
     */
	public static final int CALCULAR_ST_DIF_ALIQ_POR_DENTRO_COM_REDUCAO_ICMS = 4;
	
	/**
	 * C&aacute;lculo do ICMS-ST simplificado, baseado em uma carga de imposto m&eacute;dia.
	 */
	public static final int CALCULAR_ST_SIMPLIFICADO_CARGA_MEDIA = 5;
	
	/**
	 * C&aacute;lculo do ICMS-ST sem deduzir o ICMS pr&oacute;prio do valor do imposto calculado.
	 */
	public static final int CALCULAR_ST_SEM_DEDUCAO_DO_ICMS_PROPRIO = 6;
	
	/**
	 * C&aacute;lculo do ICMS-ST por diferen&#231;a de al&iacute;quota conforme o conv&ecirc;nio ICMS 142/2018.
	 */
	public static final int CALCULAR_ST_DIF_ALIQ_CONV142_2018_CFC = 7;
	
	/**
	 * C&aacute;lculo do ICMS-ST considerando o FCP e/ou redu&#231;&#227;o da BC do ICMS.
	 */
	public static final int CALCULAR_ST_DIF_ALIQ_CONSID_FCP_E_REDUCAO_BASE_ST = 8;
	
}

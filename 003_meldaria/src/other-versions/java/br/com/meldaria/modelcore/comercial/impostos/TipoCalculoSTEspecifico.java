package br.com.meldaria.modelcore.comercial.impostos;

/**
 * Codes that choose a substitution-tax calculation variant. 0 keeps the general rule; the others
 * each name a specific rule.
 */
public interface TipoCalculoSTEspecifico {

	/** Não é um cálculo específico, então aplica a regra geral */
	int NAO_ESPECIFICO_REGRA_GERAL = 0;
	
	/** Regra específica para calcular a Cat SP com medicamentos */
	int CALCULAR_ST_MEDICAMENTOS_CAT_SP = 1;
	
	/** Regra específica para calcular a Substt Trib com diferencial de alíquota por dentro sem redução de base do ICMS na operação inter. */
	int CALCULAR_ST_DIF_ALIQ_POR_DENTRO_SEM_REDUCAO_ICMS = 2;
	
	/** Regra específica para calcular a Substt Trib aplicando a redução de base do imposto operações em incentivo sufarma. */
	int CALCULAR_ST_INCENTIVO_SUFRAMA_REDUCAO_BC = 3;	
	
	/** Regras específicas para calcular a Substt Trib com diferencial de alíquota por dentro na operação interna origem do produto. */
	int CALCULAR_ST_DIF_ALIQ_POR_DENTRO_COM_REDUCAO_ICMS = 4;
	
}

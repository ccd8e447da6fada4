/*
 * Reads the core parameters that steer price-table lookup, each by a fixed key through
 * MGECoreParameter.
 */
package br.com.meldaria.modelcore.comercial.tabelapreco;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class TabelaPrecoUtil {
	
	public static boolean getParamUsaTabelaPrecoPorEmpresa() throws Exception{
		return MGECoreParameter.getParameterAsBoolean("com.usar.tabela.preco.empresa");
	}
	
	public static int getParamTipoTabelaPreco() throws Exception{
		return MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
	}
	
	/**
	 * The raw value is cast to BigDecimal before BigDecimalUtil.getValueOrZero, so a parameter of
	 * another type fails with ClassCastException.
	 */
	public static BigDecimal getParamContaPadraoFinanceiro() throws Exception{
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro"));
	}
	
	public static boolean getParamPrecoPorControle() throws Exception{
		return MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
	}
	
	public static boolean getParamPrecoPorLocal() throws Exception{
		return MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
	}

}

/*
 * Thin entry points for the contribution-margin gadget. Each method builds a GerenteOnLineConfig
 * from the user code, creates a MargemContribuicaoHelper on the caller's JdbcWrapper and delegates
 * with the same dates. Nothing is kept between calls, and the caller owns the JDBC session.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class MargemContribuicaoGadgetHelper {

	public static Map<String,Double> getMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);
		return margemContribuicao.getMargemContribuicao(config, dtInicio, dtFim);
	}
	
	public static Collection<Object[]> getDistribuicaoGastoFixo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);
		return margemContribuicao.getDistribuicaoGastoFixo(config, dtInicio, dtFim);
	}
	
	/**
	 * tipo is passed through unchanged to select which fixed-cost detail the helper returns.
	 */
	public static Collection<Object[]> getDetalhamentoGastoFixo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, String tipo) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);
		return margemContribuicao.getDetalhamentoGastoFixo(config, dtInicio, dtFim, tipo);
	}
}

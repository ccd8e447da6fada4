/*
 * Builds an AvaliadorFormula that knows one SQL type, keyed "AJUSTEAPURACAO". The text for that
 * type comes from the TGFITE.sql resource, loaded through a NativeSql that is bound to the JDBC
 * wrapper of the DWF entity facade.
 */
package br.com.meldaria.modelcore.mgeliv.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class AvaliadorConfiguracaoAjusteApuracaoHelper {

	public static AvaliadorFormula inicializaContexto() throws Exception {
		AvaliadorFormula avaliador = new AvaliadorFormula();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

		// Only the SQL text is taken from the NativeSql. The text is registered as a plain string,
		// so the evaluator keeps no reference to the JDBC wrapper.
		StringBuffer sqlTGFITE = loadTGFITE(jdbcWrapper).getSqlBuf();

		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "AJUSTEAPURACAO", sqlTGFITE.toString());

		return avaliador;
	}

	public static NativeSql loadTGFITE(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nsql = new NativeSql(jdbcWrapper);
		// loadSql resolves TGFITE.sql relative to this class, so the file must stay in this
		// class's package if either one is moved.
		nsql.loadSql(AvaliadorConfiguracaoAjusteApuracaoHelper.class, "TGFITE.sql");
		return nsql;
	}

}

/*
 * Blocks inserting or updating a product tax-change record unless the same product appears in the
 * count table for the same company on the record's date. The check runs as a native query on the
 * event's own JDBC wrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;

public class ProdutoMudancaTributacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public ProdutoMudancaTributacaoListener() {
		super();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		buscaProdutoNaContagem(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		buscaProdutoNaContagem(event);
	}

	private void buscaProdutoNaContagem(PersistenceEvent event)
			throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		NativeSql sqlTemProdContagem = new NativeSql(event.getJdbcWrapper());
		// The query only needs to know whether a row exists, so it selects a constant. The
		// record's DTMTP is matched against the count date DTCONTAGEM.
		sqlTemProdContagem.appendSql("SELECT 1 FROM TGFCTE "
				+ "WHERE CODPROD = :CODPROD AND DTCONTAGEM = :DTCONTAGEM AND CODEMP = :CODEMP");
		ResultSet rsTemProdContagem = null;

		try {
			sqlTemProdContagem.setNamedParameter("CODPROD",
					vo.asBigDecimal("CODPROD"));
			sqlTemProdContagem.setNamedParameter("DTCONTAGEM",
					vo.asTimestamp("DTMTP"));
			sqlTemProdContagem.setNamedParameter("CODEMP",
					vo.asBigDecimal("CODEMP"));

			rsTemProdContagem = sqlTemProdContagem.executeQuery();

			// No matching row means the product was not counted that day. The registered exception
			// then aborts the write, with a message that names the product and the formatted date.
			if (!rsTemProdContagem.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04281",
						new Exception("Produto "
								+ vo.asBigDecimal("CODPROD")
								+ " não existe na contagem do dia "
								+ TimeUtils.formataDDMMYYYY(vo
										.asTimestamp("DTMTP"))
								+ "!\nNão pode ser cadastrado!"));
			}
		} finally {
			// The result set and the statement are released even when the check throws.
			JdbcUtils.closeResultSet(rsTemProdContagem);
			NativeSql.releaseResources(sqlTemProdContagem);
		}
	}

}

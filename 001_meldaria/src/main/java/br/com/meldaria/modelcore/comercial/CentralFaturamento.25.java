package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Collection;

public class CentralFaturamento {

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private boolean faturarPelaConferencia;

	/**
	 * Copies onto the note the summed gross weight and volume of its origin notes. Example: two
	 * origins of 10 and 5 give PESOBRUTO 15.
	 */
	private void atualizarPesoM3(BigDecimal nuNota) throws Exception {
		ResultSet rsPedidoOrigem = null;
		try {
			NativeSql quePedidoOrigem = new NativeSql(jdbcWrapper);
			quePedidoOrigem.setReuseStatements(true);
			quePedidoOrigem.appendSql(" SELECT SUM(PESOBRUTO) AS PESOBRUTO ");
			quePedidoOrigem.appendSql(" \t , SUM(M3) AS M3 ");
			quePedidoOrigem.appendSql(" FROM TGFCAB CAB ");
			// DISTINCT counts each origin note once, even when several TGFVAR rows link the same
			// pair.
			quePedidoOrigem.appendSql(" WHERE CAB.NUNOTA IN (SELECT DISTINCT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA) ");
			quePedidoOrigem.setNamedParameter("NUNOTA", nuNota);
			rsPedidoOrigem = quePedidoOrigem.executeQuery();
			// An aggregate without GROUP BY returns one row. With no origins, SUM yields NULL, so
			// both fields are set to null.
			if (rsPedidoOrigem.next()) {
				@SuppressWarnings("rawtypes")
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("PESOBRUTO", rsPedidoOrigem.getBigDecimal("PESOBRUTO"));
				cabVO.setProperty("M3", rsPedidoOrigem.getBigDecimal("M3"));
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsPedidoOrigem);
		}
	}

	private void configurarFaturamentoPelaConferencia(Collection notasSelecao) throws Exception {
		// The flag must be computed before the procedure call, which receives it as its argument.
		faturarPelaConferencia = isFaturarPelaConferencia(notasSelecao);
		atualizarPkgEstoqueConferido();
	}

	/**
	 * Returns true only when every selected note has a current conference under a CCO with
	 * CONSIDERAESTCONF = 'S'. Example: 3 selected and 2 counted gives false. An empty selection
	 * gives false.
	 */
	private boolean isFaturarPelaConferencia(Collection notasSelecao) throws Exception {
		boolean todosPossuemConferencia = false;
		NativeSql queFatEstConf = null;
		ResultSet rsFatEstConf = null;
		try {
			queFatEstConf = new NativeSql(jdbcWrapper);
			queFatEstConf.appendSql("SELECT COUNT(*) AS QTDCONFERIDO ");
			queFatEstConf.appendSql("FROM TGFCAB CAB ");
			queFatEstConf.appendSql("INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = CAB.NUCONFATUAL) ");
			queFatEstConf.appendSql(
					"INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
			queFatEstConf.appendSql("INNER JOIN TGFCCO CCO ON(TPO.NUCCO = CCO.NUCCO) ");
			queFatEstConf.appendSql("WHERE CCO.CONSIDERAESTCONF = 'S' ");
			queFatEstConf.appendSql("AND ${inClause}");
			String inNuMet = SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao, 1000, false);
			// The ${inClause} placeholder is replaced in the SQL buffer before the query runs.
			StringUtils.replaceString("${inClause}", String.format(" %s ", inNuMet), queFatEstConf.getSqlBuf(), false);
			rsFatEstConf = queFatEstConf.executeQuery();
			if (rsFatEstConf.next()) {
				int qtdConferido = rsFatEstConf.getInt("QTDCONFERIDO");
				int qtdNotas = notasSelecao.size();
				todosPossuemConferencia = qtdConferido > 0 && qtdConferido == qtdNotas;
			}
		} finally {
			JdbcUtils.closeResultSet(rsFatEstConf);
			NativeSql.releaseResources(queFatEstConf);
		}
		return todosPossuemConferencia;
	}

	private void atualizarPkgEstoqueConferido() throws Exception {
		CallableStatement cstm = null;
		try {
			cstm = this.jdbcWrapper.getConnection().prepareCall("{call Stp_FaturarEstoqueConferido(?)}");
			// The procedure takes "S" or "N", not a boolean.
			cstm.setString(1, faturarPelaConferencia ? "S" : "N");
			cstm.execute();
			JdbcUtils.closeStatement(cstm);
		} catch (Throwable e) {
			throw e;
		}
	}

	private void tratarVencimentoPrefixadoNoPedido(DynamicVO cabOrigemVO, BigDecimal nuNotaDestino) throws Exception {
		DynamicVO cabDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNotaDestino });

		// Prefixed due dates apply only to sales orders becoming sales (P to V) and purchase
		// orders becoming purchases (O to C).
		boolean faturamentoPedidoNotaVenda = "P".equals(cabOrigemVO.asString("TIPMOV"))
				&& "V".equals(cabDestinoVO.asString("TIPMOV"));
		boolean faturamentoPedidoNotaCompra = "O".equals(cabOrigemVO.asString("TIPMOV"))
				&& "C".equals(cabDestinoVO.asString("TIPMOV"));
		if (faturamentoPedidoNotaVenda || faturamentoPedidoNotaCompra) {
			DynamicVO tpvVO = cabDestinoVO.asDymamicVO("TipoNegociacao");
			if (tpvVO.asBoolean("VENCPREFIXPED")) {
				// the CentralFinanceiro instance is reused through the session
				String cacheKey = this.getClass().getName() + ":" + "tratarVencimentoPrefixadoNoPedido_cache@"
						+ CentralFinanceiro.class.getSimpleName();
				// The key joins this class name and CentralFinanceiro's name, so one instance is
				// kept per session.
				CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
				if (centralFinanceiro == null) {
					centralFinanceiro = new CentralFinanceiro();
					JapeSession.putProperty(cacheKey, centralFinanceiro);
				}
				centralFinanceiro.inicializaNota(cabDestinoVO, cabOrigemVO);
				centralFinanceiro.fixarVencimentoConformePedido();
			}
		}
	}
}

package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoFreteProporcional;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import java.math.BigDecimal;
import java.util.HashMap;

public class FinanceiroListener extends PersistenceEventAdapter {

	private CalculoFreteProporcional calculoFreteProporcional = null;

	/**
	 * Verifica se existe uma linha na TGFFNF para a NUFIN informada, ai exclui
	 * o antigo registro e reprocessa
	 * 
	 * @param dwfEntityFacade
	 * @param vo
	 * @param jdbc
	 * @throws Exception
	 */
	private void criarFreteNotaFinanceiro(final EntityFacade dwfEntityFacade, final DynamicVO vo, final JdbcWrapper jdbc) throws Exception {
		// TIPFRETE is always written as "N" here.
		String cifIncluso = "N";
		final BigDecimal nufin = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("NUFIN"));
		final BigDecimal nunota = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("NUNOTA"));
		NativeSql incFreteNotaFin = null;
		// A null or zero NUFIN or NUNOTA counts as absent, so nothing is deleted, inserted or
		// recalculated.
		if (nufin.compareTo(BigDecimal.ZERO) > 0 && nunota.compareTo(BigDecimal.ZERO) > 0) {

			// The old (NUFIN, NUNOTA) row is removed first so the insert below leaves exactly one
			// row for the pair.
			if (existeFreteNotaFinanceiro(nufin, nunota)) {
				excluirFreteNotaFinanceiro(nufin, nunota, dwfEntityFacade);
			}
			try {
				incFreteNotaFin = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				incFreteNotaFin.setReuseStatements(true);
				incFreteNotaFin.setBatchUpdateSize(1000);
				// INSERT ... SELECT adds no row, and raises no error, when the title is missing or
				// its TOP fails the filter below.
				incFreteNotaFin.appendSql("INSERT INTO TGFFNF(NUNOTA, NUFIN, VLRFRETE, TIPFRETE) ");
				incFreteNotaFin.appendSql("SELECT :NUNOTA, NUFIN, :VLRFRETE, :TIPFRETE ");
				incFreteNotaFin.appendSql("FROM TGFFIN FIN ");
				incFreteNotaFin.appendSql("WHERE FIN.NUFIN = :NUFIN");
				// Só inclui quando a TOP do financeiro é de movimento financeiro
				// com modelo de documento de conhecimento de transporte.
				incFreteNotaFin.appendSql(" AND EXISTS (SELECT 1 FROM TGFTOP TPO ");
				incFreteNotaFin.appendSql(" \t\t\t \tWHERE TPO.TIPMOV = '" + ComercialUtils.TipoMovimentoEnum.Financeiro.getValue() + "'");
				incFreteNotaFin.appendSql(" \t\t\t \t\t  AND TPO.CODMODDOC IN ( ");
				incFreteNotaFin.appendSql(" \t\t\t \t\t  " + ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rod_de_Cargas.getValue());
				incFreteNotaFin.appendSql(" , \t\t\t \t\t  " + ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Eletronico_Outros_Servicos.getValue());
				incFreteNotaFin.appendSql(" , \t\t\t \t\t  " + ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue());
				incFreteNotaFin.appendSql(" \t\t\t\t\t  ) ");
				incFreteNotaFin.appendSql(" \t\t\t\tAND FIN.CODTIPOPER = TPO.CODTIPOPER ");
				// The TOP must match both its code and the version date the title points to.
				incFreteNotaFin.appendSql("\t\t\t\tAND FIN.DHTIPOPER = TPO.DHALTER");
				incFreteNotaFin.appendSql("\t\t\t)");
				incFreteNotaFin.setNamedParameter("NUFIN", nufin);
				incFreteNotaFin.setNamedParameter("NUNOTA", nunota);
				incFreteNotaFin.setNamedParameter("VLRFRETE", vo.asBigDecimal("VLRDESDOB"));
				incFreteNotaFin.setNamedParameter("TIPFRETE", cifIncluso);
				incFreteNotaFin.addBatch();
				// Only one row is batched, so this flush is what actually sends the insert.
				incFreteNotaFin.flushBatchTail();
			} finally {
				NativeSql.releaseResources(incFreteNotaFin);
			}

			// # Processa o cálculo proporcional #
			calculoFreteProporcional = new CalculoFreteProporcional(dwfEntityFacade, vo.asBigDecimal("NUFIN"), jdbc);

			calculoFreteProporcional.verificaAliquotaCST();

			calculoFreteProporcional.calcularProporcao();

		}
	}

	public static boolean existeFreteNotaFinanceiro(final BigDecimal nufin, final BigDecimal nunota) throws Exception {
		final BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(" COUNT(1) ", "TGFFNF", " NUFIN = ? AND NUNOTA = ?", new Object[] { nufin, nunota }));
		// Any nonzero count, not only 1, means the row exists.
		return count.compareTo(BigDecimal.ZERO) != 0;
	}

	private void excluirFreteNotaFinanceiro(final BigDecimal nufin, final BigDecimal nunota, final EntityFacade dwfEntityFacade) throws Exception {
		final FinderWrapper finder = new FinderWrapper("FreteNotaFinanceiro", " NUFIN = ? AND NUNOTA = ?", new Object[] { nufin, nunota });
		dwfEntityFacade.removeByCriteria(finder);
	}

	/**
	 * Broadcast failures are swallowed so a messaging error never aborts the persistence flow.
	 */
	private void sendMessageToBroadcaster(final HashMap<String, Object> dataMessage) {
		try {
			MessageBroadcaster.getSingleton().sendMessage(new Message("baixa", "financeiro.baixado", dataMessage, null));
		} catch (final Exception e) {
			// NOSONAR - Não faz nada
		}
	}

	private void limparTGFRAF(final PersistenceEvent event) throws Exception {
		final boolean limparRAFAbatimento = JapeSession.getPropertyAsBoolean("limpar.tgfraf.abatimento", false);
		final boolean limparRAFAbatimentoCan = JapeSession.getPropertyAsBoolean("limpar.tgfraf.abatimento.cancelado", false);

		if (limparRAFAbatimento || limparRAFAbatimentoCan) {
			// The IN list is built only from fixed literals; with both flags set it holds both
			// values.
			final String campo = limparRAFAbatimento && limparRAFAbatimentoCan ? "'ABATIMENTO','ABATIMENTOCAN'"
					: limparRAFAbatimento ? "'ABATIMENTO'" : "'ABATIMENTOCAN'";

			// Rows already tied to a remittance (NUREMESSA set) are kept.
			EntityFacadeFactory.getDWFFacade().removeByCriteria(
					new FinderWrapper("RegistroAlteracaoFinanceiro", String.format("this.NUFIN=? AND this.CAMPO IN (%s) AND NUREMESSA IS NULL", campo),
							new Object[] { ((DynamicVO) event.getVo()).asBigDecimal("NUFIN") }));
		}

		// Both flags are reset on every call, so a clear request applies to one call only.
		JapeSession.putProperty("limpar.tgfraf.abatimento", false);
		JapeSession.putProperty("limpar.tgfraf.abatimento.cancelado", false);
	}

	public void deletaLinhaTFPIRB(BigDecimal nuFin, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPIRB WHERE NUFIN=:NUFIN");
			sql.setNamedParameter("NUFIN", nuFin);
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

}

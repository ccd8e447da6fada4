/*
 * Guards the life cycle of monthly assessment rows in TGFARM, keyed by CODEMP and DTREF, by
 * throwing before a write when a rule fails. Inserts must fall on day one of a month. They only go
 * through when the session property PERMISSAO_INSERCAO_APURACAO_RECEITA_MENSAL is true; otherwise
 * a company's first insert becomes a client event plus a cancellation. Updates and deletes are
 * refused on closed rows, and deletes are cancelled with a client event unless the matching
 * validation property is false. An allowed delete of an automatic row clears its dependent rows
 * and reopens the previous reference; a manual one removes the company's other assessments and
 * TGFNARM rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;

import org.jdom.Element;

public class ApuracaoReceitaMensalListener extends PersistenceEventAdapter {

	/**
	 * Session property names and client event names. PERMISSAO and the two VALIDA names are read
	 * through JapeSession to switch checks on or off, while PRIMEIRA and the two DELETAR names are
	 * sent to the client as events.
	 */
	public static final String PERMISSAO_INSERCAO_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.permissao.insercao.apuracao.receita.mensal";
	public static final String PRIMEIRA_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.primeira.apuracao.receita.mensal";
	public static final String VALIDA_DELECAO_INSERCAO_MANUAL_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.valida.delecao.insercao.manual.apuracao.receita.mensal";
	public static final String VALIDA_DELECAO_INSERCAO_AUTOM_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.valida.delecao.insercao.autom.apuracao.receita.mensal";
	public static final String DELETAR_MULTIPLAS_APURACOES = "br.com.meldaria.comercial.deletar.multiplas.apuracoes";
	public static final String DELETAR_DADOS_APURACAO_AUTOMATICA = "br.com.meldaria.comercial.deletar.dados.apuracao.automatica";

	/**
	 * Values of the STATUS column: A is what a reopened previous reference gets, F blocks every
	 * update and delete below.
	 */
	public static final String STATUS_ABERTO = "A";
	public static final String STATUS_FECHADO = "F";

	/**
	 * TIPOINSERCAO value that sends a delete to the per-assessment cleanup instead of the
	 * company-wide one.
	 */
	public static final String TIPO_INSERCAO_AUTOMATICA = "A";

	/**
	 * The day-one check runs first, so a bad DTREF fails before any query. Without the permission
	 * property every insert ends in an exception: a company's first one after the current-month
	 * check and a client event, any later one with a fixed message. Only when the property is true
	 * does the insert proceed.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) event.getVo();
		this.validarDiaPrimeiro(apuracaoReceitaMensalVO);

		boolean temPermissao = JapeSession.getPropertyAsBoolean(PERMISSAO_INSERCAO_APURACAO_RECEITA_MENSAL,
				Boolean.FALSE);

		// isPrimeiraApuracao counts TGFARM rows for CODEMP before this row exists, so a zero count
		// means the company has none yet.
		if (this.isPrimeiraApuracao(apuracaoReceitaMensalVO) && !temPermissao) {
			this.validarReferencia(apuracaoReceitaMensalVO);
			// The event carries the company, the reference formatted dd/MM/yyyy and FATORR as
			// attributes of a dadosApuracao element; the cancellation that follows stops this
			// insert.
			Element dadosApuracao = new Element("dadosApuracao");
			XMLUtils.addAttributeElement(dadosApuracao, "empresa", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
			XMLUtils.addAttributeElement(dadosApuracao, "referencia",
					StringUtils.formatTimestamp(apuracaoReceitaMensalVO.asTimestamp("DTREF"), "dd/MM/yyyy"));
			XMLUtils.addAttributeElement(dadosApuracao, "fatorR", apuracaoReceitaMensalVO.asBigDecimal("FATORR"));
			ServiceContext.getCurrent().addClientEvent(PRIMEIRA_APURACAO_RECEITA_MENSAL, dadosApuracao);

			throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05975",
					new ServiceCanceledException());
		}

		// Without permission this is reached only when the company already has rows, so any manual
		// insert after the first is refused.
		if (!temPermissao) {
			StringBuilder sb = new StringBuilder();
			sb.append("A inserção manual poderá ser executada uma única vez: quando não houver nenhuma referência criada para a empresa selecionada.\n");
			sb.append("Nesse caso, apenas o processo de finalização da apuração poderá fazer a inserção da próxima referência. Esse processo é executado na virada da referência pelo JOB da apuração.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05974", new Exception(sb.toString()));
		}
	}

	/**
	 * A closed row may still be updated when the same update modifies STATUS, which is what lets
	 * it be reopened. A change to CODEMP or DTREF is refused whatever the status.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields modFields = event.getModifingFields();
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) event.getVo();

		if (STATUS_FECHADO.equals(apuracaoReceitaMensalVO.asString("STATUS")) && !modFields.isModifing("STATUS")) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06961", new IllegalStateException(
					"A apuração está fechada, não é possível realizar nenhum tipo de alteração."));
		}

		if (modFields.isModifingAny("CODEMP,DTREF")) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06962", new IllegalStateException(
					"Não é possível alterar a Empresa ou a Referência da Apuração."));
		}

	}

	/**
	 * Both branches default their validation property to true, so by default a delete only sends a
	 * client event and is cancelled. The cleanup runs only when the session property is false, on
	 * the event's JdbcWrapper, before the row itself is removed.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		JdbcWrapper jdbc = event.getJdbcWrapper();
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) event.getVo();

		if (STATUS_FECHADO.equals(apuracaoReceitaMensalVO.asString("STATUS"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06963", new IllegalStateException(
					"A apuração está fechada, não é possível realizar nenhum tipo de alteração."));
		}

		if (TIPO_INSERCAO_AUTOMATICA.equals(apuracaoReceitaMensalVO.asString("TIPOINSERCAO"))) {
			boolean validaDelecao = JapeSession.getPropertyAsBoolean(
					VALIDA_DELECAO_INSERCAO_AUTOM_APURACAO_RECEITA_MENSAL, Boolean.TRUE);

			if (validaDelecao) {
				ServiceContext.getCurrent().addClientEvent(DELETAR_DADOS_APURACAO_AUTOMATICA, null);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05979",
						new ServiceCanceledException());
			}

			// Dependent rows are removed first; then the company's latest earlier reference is set
			// back to open.
			this.removerDadosInseridosParaEstaApuracao(jdbc, apuracaoReceitaMensalVO);
			this.reabrirReferenciaAnterior(jdbc, apuracaoReceitaMensalVO);
		} else {
			boolean validaDelecao = JapeSession.getPropertyAsBoolean(
					VALIDA_DELECAO_INSERCAO_MANUAL_APURACAO_RECEITA_MENSAL, Boolean.TRUE);

			if (validaDelecao) {
				ServiceContext.getCurrent().addClientEvent(DELETAR_MULTIPLAS_APURACOES, null);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05979",
						new ServiceCanceledException());
			}

			// For a manual row, all of the company's TGFNARM rows and every other TGFARM row of
			// the company go, leaving only the row whose delete is in progress.
			this.removerNotasDasApuracoesDaEmpresa(jdbc, apuracaoReceitaMensalVO);
			this.removerDemaisApuracoesDaEmpresa(jdbc, apuracaoReceitaMensalVO);
		}
	}

	/**
	 * DAY_OF_MONTH is read in the JVM default time zone, so a DTREF on the 1st passes and one on,
	 * say, the 15th throws CORE_E06964.
	 */
	private void validarDiaPrimeiro(DynamicVO apuracaoReceitaMensalVO) throws Exception {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(apuracaoReceitaMensalVO.asTimestamp("DTREF"));

		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06964",
					new Exception("Dia para \"Referência\" deve ser 01."));
		}
	}

	/**
	 * Passes only when DTREF has the same date as the start of the month of TimeUtils.getNow; a
	 * reference for any other month, earlier or later, throws CORE_E06965.
	 */
	private void validarReferencia(DynamicVO apuracaoReceitaMensalVO) throws Exception {
		if (TimeUtils.compareOnlyDates(
				TimeUtils.getInicioPeriodo(TimeUtils.getNow(), TimeUtils.TipoPeriodo.MES),
				apuracaoReceitaMensalVO.asTimestamp("DTREF")) != 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06965", new Exception(
					"A inserção manual poderá ser executada somente para a referência atual."));
		}
	}

	private boolean isPrimeiraApuracao(DynamicVO apuracaoReceitaMensalVO) throws Exception {
		return NativeSql
				.getBigDecimal("COUNT(1)", "TGFARM", "CODEMP = ?", new Object[] { apuracaoReceitaMensalVO.asBigDecimal("CODEMP") })
				.compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * The count skips the DELETE when the company has no TGFNARM rows. Rows of every assessment of
	 * the company are cleared, not only those of the row being deleted.
	 */
	private void removerNotasDasApuracoesDaEmpresa(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {
		if (NativeSql.getBigDecimal("COUNT(1)", "TGFNARM", "CODEMP = ?",
				new Object[] { apuracaoReceitaMensalVO.asBigDecimal("CODEMP") }).compareTo(BigDecimal.ZERO) > 0) {
			NativeSql queRemoveNotasDasApuracoes = null;

			try {
				queRemoveNotasDasApuracoes = new NativeSql(jdbc);
				queRemoveNotasDasApuracoes.appendSql("DELETE FROM TGFNARM WHERE CODEMP = :CODEMP");
				queRemoveNotasDasApuracoes.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
				queRemoveNotasDasApuracoes.executeUpdate();
			} finally {
				NativeSql.releaseResources(queRemoveNotasDasApuracoes);
			}
		}
	}

	/**
	 * Deletes every TGFARM row of the company except the one with this NUAPURACAO, and only after
	 * a count shows at least one exists.
	 */
	private void removerDemaisApuracoesDaEmpresa(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {
		if (NativeSql.getBigDecimal("COUNT(1)", "TGFARM", "NUAPURACAO <> ? AND CODEMP = ?", new Object[] {
				apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP") })
				.compareTo(BigDecimal.ZERO) > 0) {
			NativeSql queRemoveDemaisApuracoes = null;

			try {
				queRemoveDemaisApuracoes = new NativeSql(jdbc);
				queRemoveDemaisApuracoes
						.appendSql("DELETE FROM TGFARM WHERE NUAPURACAO <> :NUAPURACAO AND CODEMP = :CODEMP");
				queRemoveDemaisApuracoes.setNamedParameter("NUAPURACAO", apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));
				queRemoveDemaisApuracoes.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
				queRemoveDemaisApuracoes.executeUpdate();
			} finally {
				NativeSql.releaseResources(queRemoveDemaisApuracoes);
			}
		}
	}

	/**
	 * TGFNARM rows of this assessment go first, then the NUPARTILHA rows found by company and
	 * reference and by NUAPURACAO.
	 */
	private void removerDadosInseridosParaEstaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {
		this.removerNotasPelaApuracao(jdbc, apuracaoReceitaMensalVO);
		this.removerAnexosPelaApuracao(jdbc, apuracaoReceitaMensalVO);
	}

	/**
	 * Same count-then-delete pattern, limited to this row's NUAPURACAO and CODEMP.
	 */
	private void removerNotasPelaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {
		if (NativeSql.getBigDecimal("COUNT(1)", "TGFNARM", "NUAPURACAO = ? AND CODEMP = ?", new Object[] {
				apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP") })
				.compareTo(BigDecimal.ZERO) > 0) {
			NativeSql queRemoveNotasPelaApuracao = null;

			try {
				queRemoveNotasPelaApuracao = new NativeSql(jdbc);
				queRemoveNotasPelaApuracao
						.appendSql("DELETE FROM TGFNARM WHERE NUAPURACAO = :NUAPURACAO AND CODEMP = :CODEMP");
				queRemoveNotasPelaApuracao.setNamedParameter("NUAPURACAO", apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));
				queRemoveNotasPelaApuracao.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
				queRemoveNotasPelaApuracao.executeUpdate();
			} finally {
				NativeSql.releaseResources(queRemoveNotasPelaApuracao);
			}
		}
	}

	/**
	 * Each NUPARTILHA found in TGFEMPSN for this CODEMP and DTREF is deleted from both TGFEMPSN
	 * and TGFPSN. After that, removerOutrosAnexosPelaApuracao does the same for values linked by
	 * NUAPURACAO. That call sits inside the try, so this result set stays open while the second
	 * query runs, and both are released in the finally even if a delete throws.
	 */
	private void removerAnexosPelaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {

		NativeSql quePartilhasPorEmpresa = null;
		ResultSet rsetPartilhasPorEmpresa = null;

		try {
			quePartilhasPorEmpresa = new NativeSql(jdbc);
			quePartilhasPorEmpresa.appendSql("SELECT NUPARTILHA ");
			quePartilhasPorEmpresa.appendSql("FROM TGFEMPSN ");
			quePartilhasPorEmpresa.appendSql("WHERE CODEMP = :CODEMP ");
			quePartilhasPorEmpresa.appendSql("\t   AND DTREF = :DTREF ");
			quePartilhasPorEmpresa.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
			quePartilhasPorEmpresa.setNamedParameter("DTREF", apuracaoReceitaMensalVO.asTimestamp("DTREF"));
			rsetPartilhasPorEmpresa = quePartilhasPorEmpresa.executeQuery();

			// A NUPARTILHA with no row in one of the two tables just makes that DELETE affect zero
			// rows.
			while (rsetPartilhasPorEmpresa.next()) {
				this.removerPartilha(jdbc, rsetPartilhasPorEmpresa.getBigDecimal("NUPARTILHA"), true);
				this.removerPartilha(jdbc, rsetPartilhasPorEmpresa.getBigDecimal("NUPARTILHA"), false);
			}

			this.removerOutrosAnexosPelaApuracao(jdbc, apuracaoReceitaMensalVO);
		} finally {
			NativeSql.releaseResources(quePartilhasPorEmpresa);
			JdbcUtils.closeResultSet(rsetPartilhasPorEmpresa);
		}

	}

	/**
	 * Reaches TGFPSN rows linked by NUAPURACAO that the company-and-reference lookup missed. A
	 * NUPARTILHA already removed in the first pass makes both deletes affect zero rows.
	 */
	private void removerOutrosAnexosPelaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {

		NativeSql quePartilhasPorEmpresa = null;
		ResultSet rsetPartilhasPorEmpresa = null;

		try {
			quePartilhasPorEmpresa = new NativeSql(jdbc);
			quePartilhasPorEmpresa.appendSql("SELECT NUPARTILHA ");
			quePartilhasPorEmpresa.appendSql("FROM TGFPSN ");
			quePartilhasPorEmpresa.appendSql("WHERE NUAPURACAO = :NUAPURACAO ");
			quePartilhasPorEmpresa.setNamedParameter("NUAPURACAO", apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));
			rsetPartilhasPorEmpresa = quePartilhasPorEmpresa.executeQuery();

			while (rsetPartilhasPorEmpresa.next()) {
				this.removerPartilha(jdbc, rsetPartilhasPorEmpresa.getBigDecimal("NUPARTILHA"), true);
				this.removerPartilha(jdbc, rsetPartilhasPorEmpresa.getBigDecimal("NUPARTILHA"), false);
			}

		} finally {
			NativeSql.releaseResources(quePartilhasPorEmpresa);
			JdbcUtils.closeResultSet(rsetPartilhasPorEmpresa);
		}

	}

	/**
	 * The flag only picks the table: true deletes from TGFEMPSN, false from TGFPSN, both by
	 * NUPARTILHA. Callers run it both ways for each value.
	 */
	private void removerPartilha(JdbcWrapper jdbc, BigDecimal nuPartilha, boolean isPartilhaPorEmpresa)
			throws Exception {

		NativeSql queRemovePartilha = null;

		try {
			queRemovePartilha = new NativeSql(jdbc);

			if (isPartilhaPorEmpresa) {
				queRemovePartilha.appendSql("DELETE FROM TGFEMPSN WHERE NUPARTILHA = :NUPARTILHA");
			} else {
				queRemovePartilha.appendSql("DELETE FROM TGFPSN WHERE NUPARTILHA = :NUPARTILHA");
			}

			queRemovePartilha.setNamedParameter("NUPARTILHA", nuPartilha);
			queRemovePartilha.executeUpdate();
		} finally {
			NativeSql.releaseResources(queRemovePartilha);
		}

	}

	/**
	 * Sets STATUS to A on the company's rows with the greatest DTREF below this row's DTREF.
	 * Example: with references for three consecutive months, deleting the last one reopens the
	 * middle one. When there is no earlier reference, MAX yields NULL, the equality matches
	 * nothing and no row changes.
	 */
	private void reabrirReferenciaAnterior(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO)
			throws Exception {
		NativeSql queUpdateReferenciaAnterior = null;

		try {
			queUpdateReferenciaAnterior = new NativeSql(jdbc);
			queUpdateReferenciaAnterior.appendSql("UPDATE TGFARM ");
			queUpdateReferenciaAnterior.appendSql("SET STATUS = :STATUS ");
			queUpdateReferenciaAnterior.appendSql("WHERE CODEMP = :CODEMP ");
			queUpdateReferenciaAnterior.appendSql("\t   AND DTREF = (SELECT MAX(DTREF) ");
			queUpdateReferenciaAnterior.appendSql("\t\t\t\t\tFROM TGFARM ");
			queUpdateReferenciaAnterior.appendSql("\t\t\t\t\tWHERE CODEMP = :CODEMP ");
			queUpdateReferenciaAnterior.appendSql("\t\t\t\t\t\tAND DTREF < :DTREF ");
			queUpdateReferenciaAnterior.appendSql("\t\t\t\t\t) ");
			queUpdateReferenciaAnterior.setNamedParameter("STATUS", STATUS_ABERTO);
			queUpdateReferenciaAnterior.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
			queUpdateReferenciaAnterior.setNamedParameter("DTREF", apuracaoReceitaMensalVO.asTimestamp("DTREF"));
			queUpdateReferenciaAnterior.executeUpdate();
		} finally {
			NativeSql.releaseResources(queUpdateReferenciaAnterior);
		}
	}

}

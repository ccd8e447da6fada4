/*
 * Guards inserts, updates and deletes of TGFARM rows using session properties and client events.
 * On insert, DTREF must fall on day 1. Without the permission property, only the company's first
 * reference, for the current month, gets through, and even then it sends a confirmation event and
 * cancels the call. On delete, each insertion type first sends a client event and cancels, unless
 * its session flag is explicitly false. Once the flag is false, automatic rows clear their notes
 * and partilhas and reopen the previous reference, while manual rows wipe the company's notes and
 * all its other apurações. Every helper works on the event's JdbcWrapper and releases its
 * NativeSql in finally.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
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

/**
 * Listener para as rotinas da Apuração Receita Mensal.
 * Uma apuração fechada (status F) não pode ser alterada nem excluída.
 * Quando a apuração for a primeira para uma empresa, um evento é enviado ao cliente com os dados da apuração
 * (empresa, referência e fator R) para que o usuário confirme a inserção.
 */

public class ApuracaoReceitaMensalListener extends PersistenceEventAdapter {

	/**
	 * Session property read in beforeInsert with default false; when true, the insert passes both
	 * branches and proceeds unchanged.
	 */
	public static final String PERMISSAO_INSERCAO_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.permissao.insercao.apuracao.receita.mensal";
	/**
	 * Client event name sent with the dadosApuracao element when a first apuração is attempted
	 * without permission.
	 */
	public static final String PRIMEIRA_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.primeira.apuracao.receita.mensal";
	/**
	 * Session flags read in beforeDelete with default true; true means send the confirmation event
	 * and cancel, false means run the cleanup.
	 */
	public static final String VALIDA_DELECAO_INSERCAO_MANUAL_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.valida.delecao.insercao.manual.apuracao.receita.mensal";
	public static final String VALIDA_DELECAO_INSERCAO_AUTOM_APURACAO_RECEITA_MENSAL = "br.com.meldaria.comercial.valida.delecao.insercao.autom.apuracao.receita.mensal";
	/**
	 * Client event names sent before cancelling a delete, one per insertion type.
	 */
	public static final String DELETAR_MULTIPLAS_APURACOES = "br.com.meldaria.comercial.deletar.multiplas.apuracoes";
	public static final String DELETAR_DADOS_APURACAO_AUTOMATICA = "br.com.meldaria.comercial.deletar.dados.apuracao.automatica";

	/**
	 * STATUS values: F blocks updates and deletes, A is written when the previous reference is
	 * reopened.
	 */
	public static final String STATUS_ABERTO = "A";
	public static final String STATUS_FECHADO = "F";

	/**
	 * TIPOINSERCAO value that selects the automatic delete path; any other value, null included,
	 * takes the manual path.
	 */
	public static final String TIPO_INSERCAO_AUTOMATICA = "A";
	
	/**
	 * The day-1 check runs for every insert, permission or not. Without permission this method
	 * always throws: ServiceCanceledException after the event for a first apuração, or a plain
	 * Exception otherwise.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) event.getVo();

		validarDiaPrimeiro(apuracaoReceitaMensalVO);

		boolean temPermissao = JapeSession.getPropertyAsBoolean(PERMISSAO_INSERCAO_APURACAO_RECEITA_MENSAL, Boolean.FALSE);

		// isPrimeiraApuracao is evaluated before the permission test, so the COUNT query runs even
		// when permission is set.
		if (this.isPrimeiraApuracao(apuracaoReceitaMensalVO) && !temPermissao) {
			this.validarReferencia(apuracaoReceitaMensalVO);

			Element dadosApuracao = new Element("dadosApuracao");
			XMLUtils.addAttributeElement(dadosApuracao, "empresa", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
			XMLUtils.addAttributeElement(dadosApuracao, "referencia", StringUtils.formatTimestamp(apuracaoReceitaMensalVO.asTimestamp("DTREF"), "dd/MM/yyyy"));
			XMLUtils.addAttributeElement(dadosApuracao, "fatorR", apuracaoReceitaMensalVO.asBigDecimal("FATORR"));
			ServiceContext.getCurrent().addClientEvent(PRIMEIRA_APURACAO_RECEITA_MENSAL, dadosApuracao);

			// Cancelling keeps this insert from being persisted in the current call, after the
			// client has received the event.
			throw new ServiceCanceledException();
		} else if (!temPermissao) {
			StringBuilder sb = new StringBuilder();
			sb.append("A inserção manual poderá ser executada uma única vez: quando não houver nenhuma referência criada para a empresa selecionada.\n");
			sb.append("Nesse caso, apenas o processo de finalização da apuração poderá fazer a inserção da próxima referência. Esse processo é executado na virada da referência pelo JOB da apuração.");
			throw new Exception(sb.toString());
		}
	}
	
	/**
	 * A closed row accepts changes only when STATUS itself is among the modified fields. In every
	 * case, a change to CODEMP or DTREF is rejected by the else-if, even alongside a STATUS
	 * change.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) event.getVo();
		
		if( STATUS_FECHADO.equals(apuracaoReceitaMensalVO.asString("STATUS")) && !modFields.isModifing("STATUS") ) {
			throw new IllegalStateException("A apuração está fechada, não é possível realizar nenhum tipo de alteração.");
		} else if( modFields.isModifingAny("CODEMP,DTREF") ) {
			throw new IllegalStateException("Não é possível alterar a Empresa ou a Referência da Apuração.");
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) event.getVo();
		
		// Checked first, so a closed row is refused before any event or cleanup, whatever its
		// insertion type.
		if( STATUS_FECHADO.equals(apuracaoReceitaMensalVO.asString("STATUS")) ) {
			throw new IllegalStateException("A apuração está fechada, não é possível realizar nenhum tipo de alteração.");
		}
		
		if( TIPO_INSERCAO_AUTOMATICA.equals(apuracaoReceitaMensalVO.asString("TIPOINSERCAO")) ) {
			// With the default true, the first delete attempt only notifies the client and
			// cancels; cleanup runs only on a call where this property is false.
			boolean validaDelecao = JapeSession.getPropertyAsBoolean(VALIDA_DELECAO_INSERCAO_AUTOM_APURACAO_RECEITA_MENSAL, Boolean.TRUE);
			if( validaDelecao ) {
				ServiceContext.getCurrent().addClientEvent(DELETAR_DADOS_APURACAO_AUTOMATICA, null);
				throw new ServiceCanceledException();
			}
			
			// Order: this reference's notes and partilhas are removed first, then the latest
			// earlier reference of the company is set back to open.
			this.removerDadosInseridosParaEstaApuracao(jdbc, apuracaoReceitaMensalVO);
			this.reabrirReferenciaAnterior(jdbc, apuracaoReceitaMensalVO);
		} else {
			boolean validaDelecao = JapeSession.getPropertyAsBoolean(VALIDA_DELECAO_INSERCAO_MANUAL_APURACAO_RECEITA_MENSAL, Boolean.TRUE);
			if( validaDelecao ) {
				ServiceContext.getCurrent().addClientEvent(DELETAR_MULTIPLAS_APURACOES, null);
				throw new ServiceCanceledException();
			}
			
			// Company-wide notes are removed before the other apurações, and the row being deleted
			// is spared by the NUAPURACAO filter.
			this.removerNotasDasApuracoesDaEmpresa(jdbc, apuracaoReceitaMensalVO);
			this.removerDemaisApuracoesDaEmpresa(jdbc, apuracaoReceitaMensalVO);
		}
	}

	/**
	 * Uses the default Calendar time zone; a DTREF on day 1 passes, while one on the 15th of any
	 * month throws.
	 */
	private void validarDiaPrimeiro(DynamicVO apuracaoReceitaMensalVO) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(apuracaoReceitaMensalVO.asTimestamp("DTREF"));

		if( calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
			throw new Exception("Dia para \"Referência\" deve ser 01.");
		}
	}
	
	/**
	 * Compares only the date part of the current period start from TimeUtils.getInicioPeriodo with
	 * MES against DTREF; any non-zero result means another month and is rejected.
	 */
	private void validarReferencia(DynamicVO apuracaoReceitaMensalVO) throws Exception {
		if( TimeUtils.compareOnlyDates(TimeUtils.getInicioPeriodo(TimeUtils.getNow(), TimeUtils.TipoPeriodo.MES), apuracaoReceitaMensalVO.asTimestamp("DTREF")) != 0 ) {
			throw new Exception("A inserção manual poderá ser executada somente para a referência atual.");
		}
	}

	/**
	 * True only when the company has zero TGFARM rows, in which case the insert counts as its
	 * first apuração.
	 */
	private boolean isPrimeiraApuracao(DynamicVO apuracaoReceitaMensalVO) throws Exception {
		return NativeSql.getBigDecimal("COUNT(1)", "TGFARM", "CODEMP = ?", new Object[] { apuracaoReceitaMensalVO.asBigDecimal("CODEMP") }).compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * The COUNT guard skips the DELETE when the company has no notes in TGFNARM.
	 */
	private void removerNotasDasApuracoesDaEmpresa(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		if( NativeSql.getBigDecimal("COUNT(1)", "TGFNARM", "CODEMP = ?" , new Object[] { apuracaoReceitaMensalVO.asBigDecimal("CODEMP") }).compareTo(BigDecimal.ZERO) > 0 ) {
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
	 * Deletes every TGFARM row of the company except the one whose NUAPURACAO is on the VO, and
	 * only when at least one such row exists.
	 */
	private void removerDemaisApuracoesDaEmpresa(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		if( NativeSql.getBigDecimal("COUNT(1)", "TGFARM", "NUAPURACAO <> ? AND CODEMP = ?", new Object[] { apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP") }).compareTo(BigDecimal.ZERO) > 0 ) {
			NativeSql queRemoveDemaisApuracoes = null;

			try {
				queRemoveDemaisApuracoes = new NativeSql(jdbc);

				queRemoveDemaisApuracoes.appendSql("DELETE FROM TGFARM WHERE NUAPURACAO <> :NUAPURACAO AND CODEMP = :CODEMP");
				queRemoveDemaisApuracoes.setNamedParameter("NUAPURACAO", apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));
				queRemoveDemaisApuracoes.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
				queRemoveDemaisApuracoes.executeUpdate();
			} finally {
				NativeSql.releaseResources(queRemoveDemaisApuracoes);
			}
		}
	}

	/**
	 * Notes are deleted by apuração and company, then the partilha rows are deleted by company and
	 * reference date.
	 */
	private void removerDadosInseridosParaEstaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		this.removerNotasPelaApuracao(jdbc, apuracaoReceitaMensalVO);
		this.removerAnexosPelaApuracao(jdbc, apuracaoReceitaMensalVO);
	}

	private void removerNotasPelaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		if( NativeSql.getBigDecimal("COUNT(1)", "TGFNARM", "NUAPURACAO = ? AND CODEMP = ?", new Object[] { apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP") }).compareTo(BigDecimal.ZERO) > 0 ) {
			NativeSql queRemoveNotasPelaApuracao = null;

			try {
				queRemoveNotasPelaApuracao = new NativeSql(jdbc);

				queRemoveNotasPelaApuracao.appendSql("DELETE FROM TGFNARM WHERE NUAPURACAO = :NUAPURACAO AND CODEMP = :CODEMP");
				queRemoveNotasPelaApuracao.setNamedParameter("NUAPURACAO", apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));
				queRemoveNotasPelaApuracao.setNamedParameter("CODEMP", apuracaoReceitaMensalVO.asBigDecimal("CODEMP"));
				queRemoveNotasPelaApuracao.executeUpdate();
			} finally {
				NativeSql.releaseResources(queRemoveNotasPelaApuracao);
			}
		}
	}

	/**
	 * The deletes for each NUPARTILHA run on the same JdbcWrapper while the selecting result set
	 * is still open.
	 */
	private void removerAnexosPelaApuracao(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		// Para cada partilha por empresa da referência, remove a partilha por empresa e a partilha correspondente.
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

			while( rsetPartilhasPorEmpresa.next() ) {
				// The TGFEMPSN row is deleted before the TGFPSN row with the same NUPARTILHA.
				this.removerPartilha(jdbc, rsetPartilhasPorEmpresa.getBigDecimal("NUPARTILHA"), true);
				this.removerPartilha(jdbc, rsetPartilhasPorEmpresa.getBigDecimal("NUPARTILHA"), false);
			}
		} finally {
			NativeSql.releaseResources(quePartilhasPorEmpresa);
			JdbcUtils.closeResultSet(rsetPartilhasPorEmpresa);
		}
	}
	
	/**
	 * The flag only chooses the table, TGFEMPSN when true and TGFPSN when false; the key column is
	 * NUPARTILHA in both.
	 */
	private void removerPartilha(JdbcWrapper jdbc, BigDecimal nuPartilha, boolean isPartilhaPorEmpresa) throws Exception {
		NativeSql queRemovePartilha = null;

		try {
			queRemovePartilha = new NativeSql(jdbc);

			if( isPartilhaPorEmpresa ) {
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
	 * Sets STATUS to A on the company's rows at the latest DTREF before this one. Example: with
	 * references for January, February and March, deleting March reopens February. When no earlier
	 * reference exists, the subquery yields NULL, so no row matches.
	 */
	private void reabrirReferenciaAnterior(JdbcWrapper jdbc, DynamicVO apuracaoReceitaMensalVO) throws Exception {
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

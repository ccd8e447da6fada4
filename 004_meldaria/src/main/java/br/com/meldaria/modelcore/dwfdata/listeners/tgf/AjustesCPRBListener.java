/*
 * Guards CPRB adjustment records keyed by CODEMP, DTREF, CODCPRB and CODOBRA. Before an insert it
 * checks, in order, three things: that the reference date falls on the first of the month, that
 * TGFACPRB has no row with the same four keys, and that the date lies inside the start and end
 * dates of the TabelaCPRB entry for CODCPRB. Before a delete it uses a two-pass confirmation. On
 * the first attempt, if TGFDACPRB or TGFNCPRB hold rows with the same keys, it sends a client
 * event and cancels. A retry with the session confirmation property set deletes those child rows
 * first.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;

public class AjustesCPRBListener extends PersistenceEventAdapter {

	/**
	 * Event name sent to the client when a delete finds child rows; the session property below is
	 * what a later delete reads to skip that check and remove the children instead.
	 */
	private static final String EVENT_CONFIRMA_DELECAO = "br.com.meldaria.mgeliv.cad.ajustecprb.confirma.delete";
	private static final String PROPERTY_CONFIRMA_DELECAO = "property.ajustecprb.confirma.delete";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
				
		DynamicVO ajustesVO = (DynamicVO) event.getVo();
		
		// Each validation throws on failure, so a bad period stops the insert before either
		// database lookup runs.
		validarPeriodo(ajustesVO);
		// Uses the event's own JDBC wrapper, so the query runs in the insert's session and this
		// listener does not close that wrapper.
		validarAtividadeCadastrada(event.getJdbcWrapper(), ajustesVO);
		validarReferenciaCadastroAtividade(ajustesVO);
		
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		
		DynamicVO ajustesVO = (DynamicVO) event.getVo();
		
		// Defaults to false when the property is absent, so a first delete attempt always goes
		// through the child-row check.
		boolean usuarioConfirmou = JapeSession.getPropertyAsBoolean(PROPERTY_CONFIRMA_DELECAO, Boolean.FALSE);
		
		if (! usuarioConfirmou) {
			
			// The OR short-circuits, so TGFNCPRB is counted only when TGFDACPRB has no matching
			// rows; a delete with no child rows in either table proceeds with no confirmation.
			if (existeRegistroFilho(ajustesVO, "TGFDACPRB") || existeRegistroFilho(ajustesVO, "TGFNCPRB")) {
					ServiceContext.getCurrent().addClientEvent( EVENT_CONFIRMA_DELECAO, null );
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05837", new ServiceCanceledException());
			}
		}else {
			// With confirmation set, both DELETEs run without a recount; when no children exist
			// they simply affect zero rows, and TGFNCPRB is cleared before TGFDACPRB.
			deletarRegistrosFilhos(event.getJdbcWrapper(), ajustesVO, "TGFNCPRB");
			deletarRegistrosFilhos(event.getJdbcWrapper(), ajustesVO, "TGFDACPRB");
		}
		
	}
	
	
	/**
	 * Only the day of month is checked, using a Calendar in the JVM's default time zone; a DTREF
	 * on the 1st passes and one on the 15th raises CORE_E04500.
	 */
	private void validarPeriodo(DynamicVO ajustesVO) throws Exception {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ajustesVO.asTimestamp("DTREF"));
		
		if ( calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
					
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04500",
						new Exception("É necessário que o Período possua o primeiro dia do mês."));
		}	
	}
	
	/**
	 * Rejects a second record with the same company, period, activity code and work code already
	 * stored in TGFACPRB; any matching row is enough.
	 */
	private void validarAtividadeCadastrada(JdbcWrapper jdbc, DynamicVO ajustesVO) throws Exception {
		
		NativeSql sqlAjustes = null;
		ResultSet rsetAjustes = null;
		try {
			sqlAjustes = new NativeSql(jdbc);
			sqlAjustes.appendSql(" SELECT 1 ");
			sqlAjustes.appendSql(" FROM TGFACPRB ");
			sqlAjustes.appendSql(" WHERE CODEMP = :CODEMP ");
			sqlAjustes.appendSql("    AND DTREF = :DTREF ");
			sqlAjustes.appendSql("    AND CODCPRB = :CODCPRB ");
			sqlAjustes.appendSql("    AND CODOBRA = :CODOBRA ");
			
			sqlAjustes.setNamedParameter("CODEMP", ajustesVO.asBigDecimal("CODEMP"));
			sqlAjustes.setNamedParameter("DTREF", ajustesVO.asTimestamp("DTREF"));
			sqlAjustes.setNamedParameter("CODCPRB", ajustesVO.asString("CODCPRB"));
			sqlAjustes.setNamedParameter("CODOBRA", ajustesVO.asString("CODOBRA"));
			
			rsetAjustes = sqlAjustes.executeQuery();
			
			if(rsetAjustes.next()){
			
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04501",
						new Exception("Já existe um cadastro realizado para esta Empresa neste Período considerando este Código de atividade e este Código de obra."));
			
			}
		}finally {
			// Releases the statement and result set only; the wrapper belongs to the event and
			// stays open.
			NativeSql.releaseResources(sqlAjustes);
			JdbcUtils.closeResultSet(rsetAjustes);
		}
		
		
		
	}
	
	
	/**
	 * When TabelaCPRB has no entry for CODCPRB, neither check runs and the insert is allowed.
	 */
	private void validarReferenciaCadastroAtividade(DynamicVO ajustesVO) throws Exception {
		
		
		DynamicVO atividadeEconomicaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TabelaCPRB", ajustesVO.asString("CODCPRB") );
		
		
		if(atividadeEconomicaVO != null) {
			// A missing start date is rejected first, because the range test below compares
			// against it.
			if(atividadeEconomicaVO.asTimestamp("DTINICIAL")==null) {
				throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E04502",
					new Exception("O cadastro da atividade não possui a data inicial informada. Não é possível fazer "
							+ "seu ajuste. Verifique o cadastro da atividade: "+atividadeEconomicaVO.asString("CODCPRB")+"."));
			}
				
			// Fails when DTINICIAL is after DTREF, or when DTFINAL is set and is before DTREF; a
			// null DTFINAL leaves the range open at the end.
			if( TimeUtils.compareOnlyDates(atividadeEconomicaVO.asTimestamp("DTINICIAL"), ajustesVO.asTimestamp("DTREF")) > 0  
				|| (atividadeEconomicaVO.asTimestamp("DTFINAL")!=null && TimeUtils.compareOnlyDates(atividadeEconomicaVO.asTimestamp("DTFINAL"), ajustesVO.asTimestamp("DTREF")) < 0) ){
				
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04503",
						new Exception("O período de referência do ajuste deve estar compreendido entre a data inicial e data final do cadastro da atividade. Verifique o cadastro da atividade: "+atividadeEconomicaVO.asString("CODCPRB")+"."));
				}
			}
		
	}
	
	/**
	 * Counts rows sharing all four keys in the named table and returns true for any count above
	 * zero.
	 */
	private boolean existeRegistroFilho(DynamicVO ajustesVO, String tableName) throws Exception {
		return NativeSql.getBigDecimal("COUNT(1)", tableName, "CODEMP =  ? AND DTREF = ? AND CODCPRB = ? AND CODOBRA = ?", new Object[] { ajustesVO.asBigDecimal("CODEMP"), ajustesVO.asTimestamp("DTREF"), ajustesVO.asString("CODCPRB"), ajustesVO.asString("CODOBRA")}).compareTo(BigDecimal.ZERO) > 0;
	}

	/**
	 * The table name is concatenated into the statement, and beforeDelete calls this only with the
	 * two fixed names TGFNCPRB and TGFDACPRB.
	 */
	private void deletarRegistrosFilhos(JdbcWrapper jdbc, DynamicVO ajustesVO, String tableName) throws Exception {
		NativeSql sqlRemove = null;
		try {
			sqlRemove = new NativeSql(jdbc);
			sqlRemove.appendSql("DELETE " + tableName + " WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND CODCPRB = :CODCPRB AND CODOBRA = :CODOBRA");
			sqlRemove.setNamedParameter("CODEMP", ajustesVO.asBigDecimal("CODEMP"));
			sqlRemove.setNamedParameter("DTREF", ajustesVO.asTimestamp("DTREF"));
			sqlRemove.setNamedParameter("CODCPRB", ajustesVO.asString("CODCPRB"));
			sqlRemove.setNamedParameter("CODOBRA", ajustesVO.asString("CODOBRA"));
			sqlRemove.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlRemove);
		}
	}
	
}

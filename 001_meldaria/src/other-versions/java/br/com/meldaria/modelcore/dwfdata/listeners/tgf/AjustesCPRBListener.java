package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.util.Calendar;

/**
 * All three checks run only on insert.
 */
public class AjustesCPRBListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO ajustesVO = (DynamicVO) event.getVo();
		// Checks run in this order: first-day period, then duplicate, then the activity's date
		// range. The first failure stops the rest.
		this.validarPeriodo(ajustesVO);
		this.validarAtividadeCadastrada(event.getJdbcWrapper(), ajustesVO);
		this.validarReferenciaCadastroAtividade(ajustesVO);
	}

	/**
	 * Verifica se o período está com a data correta informada.
	 * @param ajustesVO: VO com os dados a serem inseridos.
	 * @throws Exception: Gerada no caso em que a data não está com o primeiro dia informado.
	 */
	private void validarPeriodo(DynamicVO ajustesVO) throws Exception {
		Calendar calendar = Calendar.getInstance();
		// The period must fall on day 1 of the month: day 1 passes, day 15 fails. The day is read
		// in the default Calendar time zone.
		calendar.setTime(ajustesVO.asTimestamp("DTREF"));
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04500", 
					new Exception("É necessário que o Período possua o primeiro dia do mês."));
		}
	}
	
	/**
	 * Verifica se já existe cadastro para a mesma atividade e mesmo período considerando este Código de Obra.
	 * @param jdbc: Conexão.
	 * @param ajustesVO: VO com os dados a serem inseridos.
	 * @throws Exception: Exceção gerada no caso de encontrar cadastro para os mesmos dados informados.
	 */
	private void validarAtividadeCadastrada(JdbcWrapper jdbc, DynamicVO ajustesVO) throws Exception {
		NativeSql sqlAjustes = null;
		ResultSet rsetAjustes = null;
		try {
			sqlAjustes = new NativeSql(jdbc);
			// Any matching row for the same company, period, activity code and work code rejects
			// the insert. Under SQL equality a null CODOBRA or CODCPRB matches no row.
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
			if (rsetAjustes.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04501", new Exception("Já existe um cadastro realizado para esta Empresa"
						+ " neste Período considerando este Código de atividade e este Código de obra."));
			}
		}
		finally {
			// Both the statement and the result set are released here even when the duplicate
			// error is thrown.
			NativeSql.releaseResources(sqlAjustes);
			JdbcUtils.closeResultSet(rsetAjustes);
		}
	}
	
	/**
	 * Verifica se o período de ajuste informado se encontra no período do cadastro atual da atividade informada.
	 * @param ajustesVO: VO com os dados a serem inseridos.
	 * @throws Exception: Exceção gerada caso a validação falhe
	 */
	private void validarReferenciaCadastroAtividade(DynamicVO ajustesVO) throws Exception {
		// If the activity is not found, nothing is checked. Otherwise DTINICIAL is required, and
		// DTREF must lie between DTINICIAL and DTFINAL, inclusive and by date only. A null DTFINAL
		// leaves the end open.
		DynamicVO atividadeEconomicaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("TabelaCPRB", ajustesVO.asString("CODCPRB"));
		if (atividadeEconomicaVO != null) {
			if (atividadeEconomicaVO.asTimestamp("DTINICIAL") == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04502", new Exception("O cadastro da atividade não possui a data inicial informada. Não é possível fazer seu ajuste."
						+ " Verifique o cadastro da atividade: " + atividadeEconomicaVO.asString("CODCPRB") + "."));
			}
			else if ((TimeUtils.compareOnlyDates(atividadeEconomicaVO.asTimestamp("DTINICIAL"), ajustesVO.asTimestamp("DTREF")) > 0 ||
					(atividadeEconomicaVO.asTimestamp("DTFINAL") != null && TimeUtils.compareOnlyDates(atividadeEconomicaVO.asTimestamp("DTFINAL"), ajustesVO.asTimestamp("DTREF")) < 0))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04503", new Exception("O período de referência do ajuste deve estar compreendido entre a data inicial e data"
						+ " final do cadastro da atividade. Verifique o cadastro da atividade: "+atividadeEconomicaVO.asString("CODCPRB") + "."));
			}
		}						
	}
}

/*
 * Checks records before they are saved. On insert, DTREF must fall on day 1 of its month, and any
 * filter text in FILPERSONALIZADO must give a non-zero first value from a bundled query. On
 * update, only the filter is rechecked, and only when FILPERSONALIZADO itself changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;

public class ApurRessarcimComplemSTListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO apurRessarCompSTVO = (DynamicVO) event.getVo();
		validarReferencia(apurRessarCompSTVO);
		validarFiltroPersonalizado(event.getJdbcWrapper(), apurRessarCompSTVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO apurRessarCompSTVO = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();
	
		if (fields.isModifing("FILPERSONALIZADO")) {
			validarFiltroPersonalizado(event.getJdbcWrapper(), apurRessarCompSTVO);
		}
	}

	private void validarReferencia(DynamicVO apurRessarCompSTVO) throws Exception {
		Calendar calendar = Calendar.getInstance();
		// Calendar.getInstance uses the JVM's default time zone, and 01 is the int 1, so a DTREF
		// on the 15th throws CORE_E05589.
		calendar.setTime(apurRessarCompSTVO.asTimestamp("DTREF"));
		
		if(calendar.get(Calendar.DAY_OF_MONTH) != 01) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05589", new Exception("Dia para \"Dt. Referência\" deve ser 01."));
		}
	}
	
	private void validarFiltroPersonalizado(JdbcWrapper jdbc, DynamicVO apurRessarCompSTVO) throws Exception {
		if(StringUtils.isNotEmpty(apurRessarCompSTVO.asString("FILPERSONALIZADO"))) {
			NativeSql sql = null;
			ResultSet rset = null;
			
			try {
				sql = new NativeSql(jdbc);
				sql.loadSql(this.getClass(), "queNotasApuracaoRessarcimentoComplementacaoST.sql");
				sql.setNamedParameter("CODEMP", apurRessarCompSTVO.asBigDecimal("CODEMP"));
				sql.setNamedParameter("DTREF", apurRessarCompSTVO.asTimestamp("DTREF"));
				StringUtils.replaceString("/*FILTRO_PERSONALIZADO*/", apurRessarCompSTVO.asString("FILPERSONALIZADO"), sql.getSqlBuf(), true);
				
				rset = sql.executeQuery();
				
				// A zero in the first column of the first row rejects the save, while a query that
				// returns no row lets the save proceed.
				if(rset.next() && rset.getBigDecimal(1).compareTo(BigDecimal.ZERO) == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05591", new QuerySemDadosException("O filtro executado é válido porém não trouxe nenhum resultado. Para salvar a apuração é necessário alterar o filtro."));
				}
			} catch (QuerySemDadosException qe) {
				// Rethrown as is, so the no-results error is not caught again below and reported
				// as a query failure.
				throw qe;
			} catch (Exception e) {
				e.printStackTrace();
				// Any other failure, such as invalid SQL produced by the filter text, is reported
				// with the underlying message appended.
				throw SKError.registry(TSLevel.ERROR, "CORE_E05590", new Exception("Erro ao executar a query com o Filtro Personalizado utilizado.\nErro encontrado: " + e.getMessage() + "."));
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	class QuerySemDadosException extends Exception {
		public QuerySemDadosException(String msg) {
			super(msg);
		}
	}
}

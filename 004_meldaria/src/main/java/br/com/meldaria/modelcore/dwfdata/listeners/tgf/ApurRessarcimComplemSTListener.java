/*
 * Validates records keyed by CODEMP and DTREF before they are saved or removed. On insert it
 * checks that DTREF is the first of the month and that FILPERSONALIZADO, when filled, is a custom
 * SQL filter that runs and yields a nonzero first column. On update it repeats only the filter
 * check, and only when that field changes. Delete follows a confirm-then-retry pattern. Child rows
 * in TGFIRCST raise a client event and cancel the delete unless the session confirmation property
 * is set. When it is set, TGFIRCST and COMPRARECENTE rows with the same keys are deleted.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;

public class ApurRessarcimComplemSTListener extends PersistenceEventAdapter {

	private static final String EVENT_CONFIRMA_DELECAO = "br.com.meldaria.mgeliv.cad.apurressarcimcomplemst.confirma.delete";
	private static final String PROPERTY_CONFIRMA_DELECAO = "property.apurressarcimcomplemst.confirma.delete";

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {

		final DynamicVO apurRessarCompSTVO = (DynamicVO) event.getVo();

		// The day check runs first, so a wrong DTREF is reported before the filter query is tried.
		this.validarReferencia(apurRessarCompSTVO);
		this.validarFiltroPersonalizado(event.getJdbcWrapper(), apurRessarCompSTVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		final DynamicVO apurRessarCompSTVO = (DynamicVO) event.getVo();
		final ModifingFields fields = event.getModifingFields();

		// Only a changed filter is run again; DTREF and CODEMP are not rechecked on update,
		// although the filter query binds them.
		if (fields.isModifing("FILPERSONALIZADO")) {
			this.validarFiltroPersonalizado(event.getJdbcWrapper(), apurRessarCompSTVO);
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		final DynamicVO apurRessarCompSTVO = (DynamicVO) event.getVo();

		// Defaults to false when the property is absent, so an unconfirmed delete always checks
		// for child rows.
		final boolean usuarioConfirmou = JapeSession.getPropertyAsBoolean(PROPERTY_CONFIRMA_DELECAO, Boolean.FALSE);

		if (!usuarioConfirmou) {

			// Only TGFIRCST is counted here, yet a confirmed delete also clears COMPRARECENTE.
			if (existeRegistroFilho(apurRessarCompSTVO)) {
				ServiceContext.getCurrent().addClientEvent(EVENT_CONFIRMA_DELECAO, null);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05958",
						new ServiceCanceledException());
			}
		} else {
			deletarRegistrosFilhos(event.getJdbcWrapper(), apurRessarCompSTVO, "TGFIRCST");
			deletarRegistrosFilhos(event.getJdbcWrapper(), apurRessarCompSTVO, "COMPRARECENTE");
		}
	}

	/**
	 * Only the day of month matters, read in the JVM's default time zone; a DTREF on the 1st
	 * passes and any other day raises CORE_E05589.
	 */
	private void validarReferencia(DynamicVO apurRessarCompSTVO) throws Exception {

		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(apurRessarCompSTVO.asTimestamp("DTREF"));

		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05589",
					new Exception("Dia para \"Dt. Referência\" deve ser 01."));
		}
	}

	private void validarFiltroPersonalizado(final JdbcWrapper jdbc, final DynamicVO apurRessarCompSTVO)
			throws Exception {

		// A null or empty filter skips the query entirely.
		if (StringUtils.isNotEmpty(apurRessarCompSTVO.asString("FILPERSONALIZADO"))) {

			NativeSql sql = null;
			ResultSet rset = null;

			try {
				sql = new NativeSql(jdbc);
				// The query text is loaded from a resource beside this class, and the code relies
				// only on its first column being numeric.
				sql.loadSql(this.getClass(), "queNotasApuracaoRessarcimentoComplementacaoST.sql");
				sql.setNamedParameter("CODEMP", apurRessarCompSTVO.asBigDecimal("CODEMP"));
				sql.setNamedParameter("DTREF", apurRessarCompSTVO.asTimestamp("DTREF"));
				StringUtils.replaceString("/*FILTRO_PERSONALIZADO*/", apurRessarCompSTVO.asString("FILPERSONALIZADO"),
						sql.getSqlBuf(), true);
				rset = sql.executeQuery();

				if (rset.next()) {
					// A zero in the first column of the first row rejects the filter; if the query
					// returns no row at all, the filter is accepted.
					if (rset.getBigDecimal(1).compareTo(BigDecimal.ZERO) == 0) {
						throw (QuerySemDadosException) SKError.registry(TSLevel.ERROR, "CORE_E05591",
								new QuerySemDadosException(
										"O filtro executado é válido porém não trouxe nenhum resultado. Para salvar a apuração é necessário alterar o filtro."));
					}
				}
			} catch (final QuerySemDadosException qe) {

				// Rethrown unchanged so the general catch below does not rewrap the empty-result
				// error as an execution error.
				throw qe;

			} catch (final Exception e) {

				e.printStackTrace();

				// Any other failure, including SQL errors caused by the filter text, becomes
				// CORE_E05590 with the original message appended.
				final Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05590",
						new Exception("Erro ao executar a query com o Filtro Personalizado utilizado.\n"
								+ "Erro encontrado: " + e.getMessage() + "."));

				throw ex;

			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		}
	}
	
	/**
	 * Separate type that lets the empty-result error pass through the generic catch unchanged.
	 */
	class QuerySemDadosException extends Exception{

		public QuerySemDadosException(String msg) {
			super(msg);
		}
		
	}

	/**
	 * True when at least one TGFIRCST row shares CODEMP and DTREF.
	 */
	private boolean existeRegistroFilho(final DynamicVO apurRessarCompSTVO) throws Exception {
		return NativeSql.getBigDecimal("COUNT(1)", "TGFIRCST", "CODEMP = ? AND DTREF = ?",
				new Object[] { apurRessarCompSTVO.asBigDecimal("CODEMP"), apurRessarCompSTVO.asTimestamp("DTREF") })
				.compareTo(BigDecimal.ZERO) > 0;
	}

	/**
	 * Deletes every row of the given table for the record's CODEMP and DTREF; the table name is
	 * concatenated, and beforeDelete passes only fixed names.
	 */
	private void deletarRegistrosFilhos(final JdbcWrapper jdbc, final DynamicVO apurRessarCompSTVO, final String tableName)
			throws Exception {
		NativeSql sqlRemove = null;

		try {
			sqlRemove = new NativeSql(jdbc);
			sqlRemove.appendSql("DELETE " + tableName + " WHERE CODEMP = :CODEMP AND DTREF = :DTREF");

			sqlRemove.setNamedParameter("CODEMP", apurRessarCompSTVO.asBigDecimal("CODEMP"));
			sqlRemove.setNamedParameter("DTREF", apurRessarCompSTVO.asTimestamp("DTREF"));

			sqlRemove.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlRemove);
		}
	}

}

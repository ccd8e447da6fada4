/*
 * Validates previous-document records (TGFDANT) that belong to a note. Before insert and update it
 * checks that the note header's CT-e status allows changes, that the document fields are filled
 * consistently, and that a note and partner do not mix an access key with typed documents. It also
 * checks that at most one CT-e reference exists per note. Delete only checks the status, and skips
 * even that while the session marks the note as being canceled.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class DocumentoAnteriorListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Order matters: status first, then the field rules, which may set CTEREF to "N". The
		// referenced-CT-e count runs last, so it reads the possibly updated CTEREF.
		validarAlteracao(event);
		validaPreenchimentoDocumentoAnterior((DynamicVO) event.getVo());
		existeCteReferenciado(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		validaPreenchimentoDocumentoAnterior((DynamicVO) event.getVo());
		existeCteReferenciado(event);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The session property defaults to "N", so the check is skipped only when it is explicitly
		// "S".
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}

	public void validaPreenchimentoDocumentoAnterior(DynamicVO docAnteriorVO) throws Exception {

		// Nenhum dos campos de documento anterior foi preenchido
		if (StringUtils.isEmpty(docAnteriorVO.asString("TPDOCTA"))
				&& StringUtils.isEmpty(docAnteriorVO.asString("SERIE"))
				&& StringUtils.isEmpty(docAnteriorVO.asString("NDOC")) && docAnteriorVO.asTimestamp("DEMI") == null
				&& StringUtils.isEmpty(docAnteriorVO.asString("CHAVEDANT"))) {

			// All five fields empty throws CORE_E07948. If all five are filled, the else branch
			// throws CORE_E07950, because a key may not come with the other fields.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07948",
					new Exception("Por favor, preencha os dados do documento anterior."));

		} else if (StringUtils.isNotEmpty(docAnteriorVO.asString("TPDOCTA"))
				&& StringUtils.isNotEmpty(docAnteriorVO.asString("SERIE"))
				&& StringUtils.isNotEmpty(docAnteriorVO.asString("NDOC")) && docAnteriorVO.asTimestamp("DEMI") != null
				&& StringUtils.isNotEmpty(docAnteriorVO.asString("CHAVEDANT"))) {
			// A chave de acesso nao pode ser permitida junto com os demais campos de documento
			// anterior
			validacaoDocAntPorPaceiro();
		}
		// Once any of TPDOCTA, SERIE, NDOC or DEMI is filled, the other three become mandatory.
		// CHAVEDANT takes no part in this, so a key alone passes. Example: TPDOCTA and SERIE
		// filled with NDOC empty throws CORE_E07949.
		if (StringUtils.isNotEmpty(docAnteriorVO.asString("TPDOCTA"))
				&& (StringUtils.isEmpty(docAnteriorVO.asString("SERIE"))
						|| StringUtils.isEmpty(docAnteriorVO.asString("NDOC"))
						|| docAnteriorVO.asTimestamp("DEMI") == null)
				|| StringUtils.isNotEmpty(docAnteriorVO.asString("SERIE"))
						&& (StringUtils.isEmpty(docAnteriorVO.asString("TPDOCTA"))
								|| StringUtils.isEmpty(docAnteriorVO.asString("NDOC"))
								|| docAnteriorVO.asTimestamp("DEMI") == null)
				|| StringUtils.isNotEmpty(docAnteriorVO.asString("NDOC"))
						&& (StringUtils.isEmpty(docAnteriorVO.asString("SERIE"))
								|| StringUtils.isEmpty(docAnteriorVO.asString("TPDOCTA"))
								|| docAnteriorVO.asTimestamp("DEMI") == null)
				|| docAnteriorVO.asTimestamp("DEMI") != null
						&& (StringUtils.isEmpty(docAnteriorVO.asString("SERIE"))
								|| StringUtils.isEmpty(docAnteriorVO.asString("TPDOCTA"))
								|| StringUtils.isEmpty(docAnteriorVO.asString("NDOC")))) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07949",
					new Exception(
							"Os campos 'Tipo do Documento de Transporte Anterior', 'Série da nota', 'Número do Documento Fiscal', 'Data de Emissão' são obrigatórios."));
		}

		// A mesma nota e parceiro nao podem misturar chave de acesso com os demais campos de documento anterior

		NativeSql queBuscaDocAnt = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		// This query uses the facade's JDBC wrapper, not the event's.
		ResultSet rsBuscaDocAnt = null;

		try {

			// With a key, any row of the same note and partner that has TPDOCTA is a conflict.
			// Without a key, any row that has CHAVEDANT is a conflict. Both cases throw
			// CORE_E07950.
			if (StringUtils.isNotEmpty(docAnteriorVO.asString("CHAVEDANT"))) {

				queBuscaDocAnt.appendSql(
						"SELECT 1 FROM TGFDANT WHERE NUNOTA = :NUNOTA AND CODPARC = :CODPARC AND TPDOCTA IS NOT NULL");
				queBuscaDocAnt.setNamedParameter("NUNOTA", docAnteriorVO.asBigDecimal("NUNOTA"));
				queBuscaDocAnt.setNamedParameter("CODPARC", docAnteriorVO.asBigDecimal("CODPARC"));

				rsBuscaDocAnt = queBuscaDocAnt.executeQuery();

				if (rsBuscaDocAnt.next()) {
					validacaoDocAntPorPaceiro();
				}
			} else {

				queBuscaDocAnt.appendSql(
						"SELECT 1 FROM TGFDANT WHERE NUNOTA = :NUNOTA AND CODPARC = :CODPARC AND CHAVEDANT IS NOT NULL");
				queBuscaDocAnt.setNamedParameter("NUNOTA", docAnteriorVO.asBigDecimal("NUNOTA"));
				queBuscaDocAnt.setNamedParameter("CODPARC", docAnteriorVO.asBigDecimal("CODPARC"));

				rsBuscaDocAnt = queBuscaDocAnt.executeQuery();

				if (rsBuscaDocAnt.next()) {
					validacaoDocAntPorPaceiro();
				}
			}

		} finally {

			// Both resources are released even when the conflict error is thrown.
			JdbcUtils.closeResultSet(rsBuscaDocAnt);
			NativeSql.releaseResources(queBuscaDocAnt);
		}

		// Com tipo de documento informado, o registro nao e um CT-e referenciado
		if (StringUtils.isNotEmpty(docAnteriorVO.asString("TPDOCTA"))) {
			// This runs after every check, so existeCteReferenciado then sees "N" and skips its
			// count.
			docAnteriorVO.setProperty("CTEREF", "N");
		}
	}

	/**
	 * Always throws; it is the shared exit for every partner-mixing conflict.
	 */
	private void validacaoDocAntPorPaceiro() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07950",
				new Exception("Só pode ser informado um único tipo de documento anterior por parceiro."));
	}

	/**
	 * Loads CabecalhoNota by NUNOTA and lets ComercialUtils decide whether the CT-e status allows
	 * the change.
	 */
	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO docAnteriorVO = (DynamicVO) event.getVo();

		// Validando status do CT-e
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { docAnteriorVO.asBigDecimal("NUNOTA") });
		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}

	/**
	 * Runs only for rows flagged CTEREF "S". It counts the rows of the same note already flagged.
	 * With no rows, SUM yields SQL NULL, which getDouble reads as 0, so the first reference
	 * passes. Any existing reference throws CORE_E00822.
	 */
	public static void existeCteReferenciado(PersistenceEvent event) throws Exception {

		DynamicVO docAnteriorVO = (DynamicVO) event.getVo();

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql nativeSql = null;
		if ("S".equals(docAnteriorVO.asString("CTEREF"))) {
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// Opens a session on the facade wrapper; the finally block closes it together with
				// the result set and the query.
				jdbc.openSession();
				nativeSql = new NativeSql(jdbc);

				nativeSql.appendSql(" SELECT SUM(1) AS QTD FROM TGFDANT DANT ");
				nativeSql.appendSql(" WHERE DANT.NUNOTA = :NUNOTA");
				nativeSql.appendSql(" \tAND DANT.CTEREF = 'S'");
				nativeSql.setNamedParameter("NUNOTA", docAnteriorVO.asBigDecimal("NUNOTA"));
				rs = nativeSql.executeQuery();

				if (rs.next()) {
					if (rs.getDouble("QTD") >= 1) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00822",
								new Exception("Só é permitido um CT-e referenciado."));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(nativeSql);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
}

/*
 * Enriches a diagnosis flow diagram before a service-order record is loaded. The XML in the FLUXO
 * clob of the related FluxoDiagnostico record is parsed. Each baseNode whose nodeId matches a
 * questionnaire linked to the order gets its name, question and answer counts, applicability flag
 * and an optional observation. The figures for each questionnaire come from two native queries
 * that are cached in fields and rebuilt only when absent or when their connection is gone. The
 * edited XML is serialized back into FLUXO on the same related record.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

@SuppressWarnings("rawtypes")
public class FluxoDiagnosticoOSCRUDListener extends CRUDServiceListenerAdapter {
	/**
	 * Cached statistics query loaded from informacoesQuestionario.sql, kept across calls on this
	 * listener instance and rebuilt by getQueryEstatistica when stale.
	 */
	NativeSql queryEstatistica;
	NativeSql queryPesquisa;

	@SuppressWarnings("unchecked")
	private Element getFluxoElement(DynamicVO vo) throws Exception {
		// A null clob means the record has no diagram; the method then returns null, so callers
		// skip all enrichment.
		char[] source = vo.asClob("FLUXO");

		Element fluxoElem = null;
		if (source != null) {
			String fluxoString = new String(source);
			// Blank text is treated like a missing diagram instead of being handed to the parser.
			if (StringUtils.getEmptyAsNull(fluxoString) != null) {
				SAXBuilder sax = new SAXBuilder();
				// external entities are never resolved
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The text is encoded to ISO-8859-1 bytes and the parser is told the same
				// encoding, matching the charset updateFluxoElement writes with, so reading and
				// writing agree.
				InputSource input = new InputSource(new ByteArrayInputStream(fluxoString.getBytes("ISO-8859-1")));
				input.setEncoding("ISO-8859-1");
				// detach() removes the root from its parsed Document so it can be edited and
				// serialized on its own.
				fluxoElem = (Element) sax.build(input).getRootElement().detach();
			}
		}
		return fluxoElem;
	}

	private void updateFluxoElement(DynamicVO vo, Element fluxoElem) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLUtils.writeToStream(fluxoElem, out);
		vo.setProperty("FLUXO", out.toString("ISO-8859-1").toCharArray());
	}

	private NativeSql getQueryPesquisa(JdbcWrapper jdbc) throws Exception {
		// Rebuilt when never created or when its wrapper no longer holds a JDBC connection.
		if (queryPesquisa == null || queryPesquisa.getConn().getConnection() == null) {
			queryPesquisa = new NativeSql(jdbc);
			queryPesquisa.appendSql(" SELECT ");
			queryPesquisa.appendSql("    POS.APLICAVEL, ");
			queryPesquisa.appendSql("    PES.OBSERVACAO ");
			queryPesquisa.appendSql(" FROM ");
			queryPesquisa.appendSql("    TCSPOS POS, ");
			queryPesquisa.appendSql("    TPQPES PES ");
			queryPesquisa.appendSql(" WHERE ");
			queryPesquisa.appendSql("    PES.NUPESQ = POS.NUPESQ AND ");
			queryPesquisa.appendSql("    PES.CODQUEST = :CODQUEST AND ");
			queryPesquisa.appendSql("    POS.NUMOS = :NUMOS AND ");
			queryPesquisa.appendSql("    POS.NUMITEM = 0 AND ");
			queryPesquisa.appendSql("    POS.CODFLD = :CODFLD ");
			// Reusing statements lets loadInfo run this query once per questionnaire with only the
			// parameters changed.
			queryPesquisa.setReuseStatements(true);
		}
		return queryPesquisa;
	}

	private NativeSql getQueryEstatistica(JdbcWrapper jdbc) throws Exception {
		if (queryEstatistica == null || queryEstatistica.getConn().getConnection() == null) {
			queryEstatistica = new NativeSql(jdbc);
			queryEstatistica.loadSql(getClass(), "informacoesQuestionario.sql");
			queryEstatistica.setReuseStatements(true);
		}
		return queryEstatistica;
	}

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// The diagram lives on the related FluxoDiagnostico record, not on the order itself, and
		// is read from and written back to fluxoVO.
		DynamicVO fluxoVO = (DynamicVO) vo.asDymamicVO("FluxoDiagnostico");
		Element fluxoElem = getFluxoElement(fluxoVO);
		if (fluxoElem != null) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

				NativeSql queryEst = getQueryEstatistica(jdbc);
				NativeSql queryPes = getQueryPesquisa(jdbc);
				// NUMOS is the same for every questionnaire of this order, so it is bound once
				// here; loadInfo binds the per-questionnaire keys before each execution.
				queryEst.setNamedParameter("NUMOS", vo.asBigDecimal("NUMOS"));
				queryPes.setNamedParameter("NUMOS", vo.asBigDecimal("NUMOS"));

				// Keyed by the node id built in loadInfo; a later questionnaire with the same id
				// replaces an earlier one.
				Map<String, InformacoesQuestionario> infomacoesPorNodeID = new HashMap<String, InformacoesQuestionario>();

				for (DynamicVO questFluxoVO : vo.asCollection("QuestionarioFluxo")) {
					InformacoesQuestionario info = InformacoesQuestionario.loadInfo(queryEst, queryPes, questFluxoVO);
					infomacoesPorNodeID.put(info.nodeId, info);
				}

				// Only direct baseNode children of the root are visited; nodes without a nodeId or
				// without a matching questionnaire stay unchanged.
				for (Element nodeElem : (List<Element>) fluxoElem.getChildren("baseNode")) {
					String nodeId = XMLUtils.getAttributeAsString(nodeElem, "nodeId");
					if (nodeId != null) {
						InformacoesQuestionario info = infomacoesPorNodeID.get(nodeId);
						if (info != null) {
							nodeElem.setAttribute("name", info.descricao);
							nodeElem.setAttribute("qtdPerg", info.qtdPerg.toString());
							nodeElem.setAttribute("qtdResp", info.qtdResp.toString());
							nodeElem.setAttribute("qtdPergObrig", info.qtdPergObrig.toString());
							nodeElem.setAttribute("qtdRespObrig", info.qtdRespObrig.toString());
							// A missing flag, including when the search query returned no row, is
							// shown as S.
							nodeElem.setAttribute("aplicavel", info.aplicavel == null ? "S" : info.aplicavel);
							if (info.observacao != null) {
								XMLUtils.addContentElement(nodeElem, "OBSERVACAO", info.observacao);
							}
						}
					}
				}
				// Serialized even when no node matched, so FLUXO is rewritten on every load that
				// found a diagram.
				updateFluxoElement(fluxoVO, fluxoElem);
			} finally {
				// Runs in finally so the session closes even if a query or an XML step throws.
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	private static class InformacoesQuestionario {
		private String descricao;
		private String nodeId;
		private String observacao;
		private String aplicavel;
		/**
		 * Counts stay 0 when the statistics query returns no row.
		 */
		private Integer qtdPerg = 0;
		private Integer qtdPergObrig = 0;
		private Integer qtdResp = 0;
		private Integer qtdRespObrig = 0;

		/**
		 * Relies on NUMOS having been bound by the caller and reads only the first row of each
		 * query's result.
		 */
		private static InformacoesQuestionario loadInfo(NativeSql queryEst, NativeSql queryPes, DynamicVO questFluxoVO) throws Exception {
			InformacoesQuestionario inst = new InformacoesQuestionario();

			DynamicVO questionarioVO = questFluxoVO.asDymamicVO("Questionario");
			BigDecimal codFld = questFluxoVO.asBigDecimal("CODFLD");
			BigDecimal codQuest = questionarioVO.asBigDecimal("CODQUEST");

			inst.descricao = questionarioVO.asString("DESCRQUEST");
			// Builds the id the diagram uses for this node, e.g. CODFLD 3 and CODQUEST 12 give
			// questionario_3_12.
			inst.nodeId = new StringBuilder("questionario_").append(codFld.toString()).append("_").append(codQuest.toString()).toString();

			queryEst.setNamedParameter("CODQUEST", codQuest);
			queryEst.setNamedParameter("CODFLD", codFld);

			ResultSet rs = queryEst.executeQuery();
			if (rs.next()) {
				// Null columns pass through getValueOrZero, and intValue() drops any fraction,
				// e.g. 7.9 becomes 7.
				inst.qtdPerg = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("TOTAL")).intValue();
				inst.qtdResp = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESP_TOTAL")).intValue();
				inst.qtdPergObrig = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("OBRIG")).intValue();
				inst.qtdRespObrig = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESP_OBRIG")).intValue();
			}
			queryPes.setNamedParameter("CODQUEST", codQuest);
			queryPes.setNamedParameter("CODFLD", codFld);

			rs = queryPes.executeQuery();
			// With no matching row, aplicavel and observacao stay null; beforeLoadRecord turns
			// that into S and adds no OBSERVACAO element.
			if (rs.next()) {
				inst.aplicavel = rs.getString("APLICAVEL");
				inst.observacao = rs.getString("OBSERVACAO");
			}

			return inst;
		}
	}
}

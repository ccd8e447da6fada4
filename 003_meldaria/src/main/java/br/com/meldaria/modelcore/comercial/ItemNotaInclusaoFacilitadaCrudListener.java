/*
 * Replaces each loaded note item's quantity and values with per-product totals over all
 * positive-sequence rows of the same note. It also adds one CONTROLE_ column per control listed in
 * a parameter. The constructor parses that list and prepares two reusable queries on one opened
 * JDBC session. interceptMetadataFields declares the extra columns and sets useMetadata, which
 * makes interceptEntitiesElement name the values by position instead of by field name.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class ItemNotaInclusaoFacilitadaCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * Stays null when the parameter is empty. Entries are stored untrimmed, so they are bound to
	 * the query as written and trimmed only when column names are built.
	 */
	private Collection<String> columns;
	private static final String PREFIXO_CONTROLE = "CONTROLE_";
	private NativeSql sqlQtdNeg;
	private NativeSql sqlQtdNegControle;
	private boolean useMetadata;

	public ItemNotaInclusaoFacilitadaCrudListener() throws Exception {
		String listaControles = (String) MGECoreParameter.getParameter("mge.com.lista.controle.grade.inclusao.facilitada");
		if (StringUtils.getEmptyAsNull(listaControles) != null) {
			// Empty and repeated entries are skipped, so "P,M,,P" gives [P, M].
			String[] colunas = listaControles.split(",");
			if (colunas != null && colunas.length > 0) {
				columns = new ArrayList<String>();
				for (String controle : colunas) {
					if (StringUtils.getEmptyAsNull(controle) != null && !columns.contains(controle)) {
						columns.add(controle);
					}
				}
			}
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		// The session opened here is shared by both queries.
		jdbc.openSession();

		sqlQtdNeg = new NativeSql(jdbc);
		sqlQtdNeg.appendSql(" SELECT SUM(QTDNEG) AS QTDNEG");
		sqlQtdNeg.appendSql(" \t     ,SUM(VLRTOT) AS VLRTOT");
		sqlQtdNeg.appendSql(" \t     ,SUM(VLRDESC) AS VLRDESC");
		sqlQtdNeg.appendSql(" \t     ,SUM(BASEICMS) AS BASEICMS");
		sqlQtdNeg.appendSql(" \t     ,SUM(VLRICMS) AS VLRICMS");
		sqlQtdNeg.appendSql(" FROM TGFITE");
		sqlQtdNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
		sqlQtdNeg.appendSql("   AND CODPROD = :CODPROD ");
		sqlQtdNeg.appendSql("   AND SEQUENCIA > 0 ");
		sqlQtdNeg.setReuseStatements(true);

		sqlQtdNegControle = new NativeSql(jdbc);
		// The control query copies the base SQL and adds one filter, so column 1 of its result is
		// the QTDNEG sum.
		sqlQtdNegControle.appendSql(sqlQtdNeg.getSqlBuf().toString());
		sqlQtdNegControle.appendSql("   AND CONTROLE = :CONTROLE ");
		sqlQtdNegControle.setReuseStatements(true);

	}

	@Override
	public void beforeLoadRecord(DynamicVO itemVO) throws Exception {
		// Transient properties must be accepted for the CONTROLE_ fields set below.
		itemVO.setAceptTransientProperties(true);

		sqlQtdNeg.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
		sqlQtdNeg.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		ResultSet rs = sqlQtdNeg.executeQuery();
		// These sums overwrite the item's own QTDNEG and values with the totals for its product
		// across the note.
		if (rs.next()) {
			itemVO.setProperty("QTDNEG", rs.getBigDecimal("QTDNEG"));
			itemVO.setProperty("VLRTOT", rs.getBigDecimal("VLRTOT"));
			itemVO.setProperty("VLRDESC", rs.getBigDecimal("VLRDESC"));
			itemVO.setProperty("BASEICMS", rs.getBigDecimal("BASEICMS"));
			itemVO.setProperty("VLRICMS", rs.getBigDecimal("VLRICMS"));
		}
		rs.close();
		if (columns != null && columns.size() > 0) {

			for (String controle : columns) {
				sqlQtdNegControle.setNamedParameter("CONTROLE", controle);
				sqlQtdNegControle.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				sqlQtdNegControle.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				ResultSet rsControle = sqlQtdNegControle.executeQuery();
				if (rsControle.next()) {
					// Column names are trimmed, upper-cased and use underscores, so "pp g" becomes
					// CONTROLE_PP_G.
					itemVO.setProperty(PREFIXO_CONTROLE + controle.trim().toUpperCase().replaceAll(" ", "_"),
							rsControle.getBigDecimal(1));
				}
				rsControle.close();
			}

		}

	}

	@Override
	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {

		if (columns != null && columns.size() > 0) {
			for (String fieldName : columns) {
				fieldName = PREFIXO_CONTROLE + fieldName.trim().toUpperCase().replaceAll(" ", "_");
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldName);
				fieldsMetadataElem.addContent(fieldMetadataElem);
			}
		}

		// After this call, entity elements use positional names that match the declared field
		// order.
		useMetadata = true;

	}

	@Override
	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
		if (columns != null && columns.size() > 0) {
			// An _rmd child is not a data field, so it is left out of the position count.
			int toSubtract = (entityElem.getChild("_rmd") != null) ? 1 : 0;
			for (String fieldName : columns) {
				fieldName = PREFIXO_CONTROLE + fieldName.trim().toUpperCase().replaceAll(" ", "_");
				EscapedCharsElement campoElem = null;

				if (useMetadata) {
					// The name is "f" plus the current child count. Each appended element raises
					// that count, so with 5 data children the extras become f5, f6 and so on.
					campoElem = new EscapedCharsElement("f" + ((entityElem.getChildren().size() - toSubtract)));
				} else {
					campoElem = new EscapedCharsElement(fieldName);
				}

				// A control with no stored total is written as 0.
				campoElem.addContent(vo.asBigDecimalOrZero(fieldName).toString());
				entityElem.addContent(campoElem);
			}

		}

	}
}

/*
 * Holds one report definition from table TSIIMP and moves it between three forms: a database row
 * read by loadFromQuery, an XML RELATORIO element written by buildXML and read by loadFromElement,
 * and a DynamicVO filled by fillVO. The static builders create the queries that callers bind and
 * pass back in. After reading a row, loadFromQuery gathers the field names the report uses, from
 * ESCOLHIDOS and FILTROS, and hands them to CampoRelatorio. atualizaCamposRelatorio rewrites those
 * field references in place through a rename map keyed by report type.
 */
package br.com.meldaria.modelcore.exportadorrelatorio;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RelatorioFormatado {
	private BigDecimal codRel;
	private BigDecimal tamFonte;
	private boolean fastService;
	private boolean personalizado;
	/**
	 * Raw blob contents; each stays null when its column is null in the row read by loadFromQuery.
	 */
	private byte[] layout;
	private byte[] layoutSw;
	private byte[] grafico;

	private String paraMsgen, tipo, nome, lista1, lista2, lista3, lista4;
	private String orientacao, tipoFonte, resumo, escolhidos, ordem, filtros;

	public RelatorioFormatado(BigDecimal codRel) {
		this.codRel = codRel;
	}

	public String getNome() {
		return nome;
	}

	public BigDecimal getCodRel() {
		return codRel;
	}

	/**
	 * Lists the reports of one TIPO inside one group; the caller must bind both TIPO and
	 * CODGRUPOREL before executing.
	 */
	public static NativeSql buildQueryRelatorios(JdbcWrapper jdbc) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("    TIPO, NOME, CODREL ");
		query.appendSql(" FROM ");
		query.appendSql("    TSIIMP ");
		query.appendSql(" WHERE ");
		query.appendSql("\tTIPO = :TIPO");
		query.appendSql("    AND CODGRUPOREL = :CODGRUPOREL");
		query.setReuseStatements(true);

		return query;
	}

	/**
	 * Returns the direct child groups of the group bound to CODGRUPO.
	 */
	public static NativeSql buildQueryGrupoRelatorio(JdbcWrapper jdbc) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT GRE.CODGRUPOREL, GRE.DESCRGRUPOREL ");
		query.appendSql("\tFROM TSIGRE GRE");
		query.appendSql("\tWHERE");
		query.appendSql("\t\tCODGRUPORELPAI = :CODGRUPO");
		query.setReuseStatements(true);

		return query;
	}

	/**
	 * Proposes the next report code as the current maximum plus one: if the highest CODREL is 57,
	 * the result is 58. On an empty table MAX yields SQL NULL, so CODREL comes back null.
	 */
	public static NativeSql buildQueryCodRel(JdbcWrapper jdbc) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT MAX(CODREL) + 1 AS CODREL  FROM TSIIMP");
		query.setReuseStatements(true);
		
		return query;
	}

	/**
	 * Selects every column because loadFromQuery reads the row by column name, including the three
	 * blob columns.
	 */
	public static NativeSql buildQueryRelatorio(JdbcWrapper jdbc) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT * FROM TSIIMP WHERE CODREL = :CODREL");
		query.setReuseStatements(true);
		
		return query;
	}

	/**
	 * Scalar settings become attributes and free text becomes CDATA children. The two flags are
	 * always written as S or N, and the blobs are Base64-encoded, which loadFromElement decodes.
	 */
	public Element buildXML() throws Exception {
		Element element = new Element("RELATORIO");

		XMLUtils.setAttibuteValueIfNotEmpty(element, "TIPO", tipo);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "TIPOFONTE", tipoFonte);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "TAMFONTE", tamFonte);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "FASTSERVICE", fastService ? "S" : "N");
		XMLUtils.setAttibuteValueIfNotEmpty(element, "PERSONALIZADO", personalizado ? "S" : "N");
		XMLUtils.setAttibuteValueIfNotEmpty(element, "ORIENTACAO", orientacao);

		XMLUtils.addCDATAContentElementIfNotEmpty(element, "NOME", nome);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LISTA1", lista1);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LISTA2", lista2);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LISTA3", lista3);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LISTA4", lista4);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "RESUMO", resumo);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "PARAMSGEN", paraMsgen);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "ESCOLHIDOS", escolhidos);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "ORDEM", ordem);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "FILTROS", filtros);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "GRAFIC", Base64Impl.encode(grafico));
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LAYOUT", Base64Impl.encode(layout));
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LAYOUTSW", Base64Impl.encode(layoutSw));

		return element;
	}

	public void loadFromQuery(NativeSql queryRelatorio, NativeSql queryCampo,
			Map<BigDecimal, CampoRelatorio> camposRelatorios, NativeSql queryCamposPai) throws Exception {
		// If no row matches codRel, the fields keep their earlier values, and tipo may still be
		// null when it is bound below.
		queryRelatorio.setNamedParameter("CODREL", codRel);
		ResultSet rs = queryRelatorio.executeQuery();

		if (rs.next()) {
			tamFonte = rs.getBigDecimal("TAMFONTE");
			fastService = "S".equals(rs.getString("FASTSERVICE"));
			personalizado = "S".equals(rs.getString("PERSONALIZADO"));
			paraMsgen = rs.getString("PARAMSGEN");
			tipo = rs.getString("TIPO");
			nome = rs.getString("NOME");
			lista1 = rs.getString("LISTA1");
			lista2 = rs.getString("LISTA2");
			lista3 = rs.getString("LISTA3");
			lista4 = rs.getString("LISTA4");
			orientacao = rs.getString("ORIENTACAO");
			tipoFonte = rs.getString("TIPOFONTE");
			resumo = rs.getString("RESUMO");
			escolhidos = rs.getString("ESCOLHIDOS");
			ordem = rs.getString("ORDEM");
			filtros = rs.getString("FILTROS");

			layout = getBlobAsByte(rs.getBlob("LAYOUT"));
			layoutSw = getBlobAsByte(rs.getBlob("LAYOUTSW"));
			grafico = getBlobAsByte(rs.getBlob("GRAFIC"));
		}
		// Closed before the field queries run, because those reuse the same wrapper.
		rs.close();

		// Must follow the row read: tipo, escolhidos and filtros all come from that row, and
		// getListCamposRelatorio also rewrites filtros.
		queryCamposPai.setNamedParameter("PROGRAMA", tipo);
		CampoRelatorio.loadFromQueryCampo(queryCampo, queryCamposPai, getListCamposRelatorio(), camposRelatorios, tipo);
	}

	public void fillVO(DynamicVO vo) throws Exception {
		// The company code is always set to 1, whatever the source of the data.
		vo.setProperty("CODEMP", BigDecimal.ONE);

		vo.setProperty("TIPO", tipo);
		vo.setProperty("TIPOFONTE", tipoFonte);
		vo.setProperty("TAMFONTE", tamFonte);
		vo.setProperty("FASTSERVICE", fastService ? "S" : "N");
		vo.setProperty("PERSONALIZADO", personalizado ? "S" : "N");
		vo.setProperty("ORIENTACAO", orientacao);

		vo.setProperty("NOME", nome);
		vo.setProperty("LISTA1", lista1);
		vo.setProperty("LISTA2", lista2);
		vo.setProperty("LISTA3", lista3);
		vo.setProperty("LISTA4", lista4);
		vo.setProperty("RESUMO", resumo);
		vo.setProperty("PARAMSGEN", paraMsgen);
		vo.setProperty("ESCOLHIDOS", escolhidos);
		vo.setProperty("ORDEM", ordem);
		vo.setProperty("FILTROS", filtros);

		vo.setProperty("GRAFIC", grafico);
		vo.setProperty("LAYOUT", layout);
		vo.setProperty("LAYOUTSW", layoutSw);
	}

	/**
	 * TIPO, TIPOFONTE, TAMFONTE, FASTSERVICE, PERSONALIZADO, ORIENTACAO and NOME are fetched with
	 * the getRequired helpers; the lists, texts and blobs are read with the plain content getter.
	 */
	public void loadFromElement(Element relatorioElem) throws Exception {
		tipo = XMLUtils.getRequiredAttributeAsString(relatorioElem, "TIPO");
		tipoFonte = XMLUtils.getRequiredAttributeAsString(relatorioElem, "TIPOFONTE");
		tamFonte = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElem, "TAMFONTE");
		fastService = "S".equals(XMLUtils.getRequiredAttributeAsString(relatorioElem, "FASTSERVICE"));
		personalizado = "S".equals(XMLUtils.getRequiredAttributeAsString(relatorioElem, "PERSONALIZADO"));
		orientacao = XMLUtils.getRequiredAttributeAsString(relatorioElem, "ORIENTACAO");

		nome = XMLUtils.getRequiredContentChildAsString(relatorioElem, "NOME");
		lista1 = XMLUtils.getContentChildAsString(relatorioElem, "LISTA1");
		lista2 = XMLUtils.getContentChildAsString(relatorioElem, "LISTA2");
		lista3 = XMLUtils.getContentChildAsString(relatorioElem, "LISTA3");
		lista4 = XMLUtils.getContentChildAsString(relatorioElem, "LISTA4");
		resumo = XMLUtils.getContentChildAsString(relatorioElem, "RESUMO");
		paraMsgen = XMLUtils.getContentChildAsString(relatorioElem, "PARAMSGEN");
		escolhidos = XMLUtils.getContentChildAsString(relatorioElem, "ESCOLHIDOS");
		ordem = XMLUtils.getContentChildAsString(relatorioElem, "ORDEM");
		filtros = XMLUtils.getContentChildAsString(relatorioElem, "FILTROS");

		grafico = Base64Impl.decode(XMLUtils.getContentChildAsString(relatorioElem, "GRAFIC"));
		layout = Base64Impl.decode(XMLUtils.getContentChildAsString(relatorioElem, "LAYOUT"));
		layoutSw = Base64Impl.decode(XMLUtils.getContentChildAsString(relatorioElem, "LAYOUTSW"));
	}

	private byte[] getBlobAsByte(Blob blob) throws SQLException {
		if (blob != null) {
			// JDBC blob positions are 1-based, so reading from 1 for the full length returns the
			// whole content.
			return blob.getBytes(1, (int) blob.length());
		}
		return null;
	}

	/**
	 * ESCOLHIDOS holds one field per line. StringTokenizer treats CR and LF as delimiters, so
	 * empty lines vanish, and the set merges duplicate names.
	 */
	public HashSet<String> getListCamposRelatorio() {
		HashSet<String> camposRelatorio = new HashSet<String>();

		if (escolhidos != null) {
			StringTokenizer tokOrder = new StringTokenizer(escolhidos, "\r\n");
			while (tokOrder.hasMoreTokens()) {
				camposRelatorio.add(tokOrder.nextToken());
			}
		}

		if (filtros != null) {
			// This permanently changes filtros. A case-insensitive :DAT followed by digits becomes
			// __DAT plus the digits plus __, so ":dat12" turns into "__DAT12__". The changed text
			// is what fillVO and buildXML emit afterwards.
			filtros = filtros.replaceAll("(?i)\\:DAT([0-9]+)", "__DAT$1__");

			StringBuffer bufFil = new StringBuffer(filtros == null ? "" : filtros);
			// Each value in the returned map is a field description taken from the filter text.
			// Its colons are deleted before it is added as a field name.
			Map descCamposFiltros = StringUtils.removeTokens(bufFil, "::", "T");
			Iterator ite = descCamposFiltros.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();

				camposRelatorio.add(new StringUtils((String) entry.getValue()).deleteChars(':').toString());
			}
		}

		return camposRelatorio;
	}

	/**
	 * Does nothing when the map has no entry for this report's tipo. ordem is rewritten only when
	 * escolhidos is non-null, and the four lists are rewritten only when ordem is non-null as
	 * well.
	 */
	public void atualizaCamposRelatorio(Map<String, Map<String, String>> mapCamposPorTipo) {
		Map<String, String> map = mapCamposPorTipo.get(tipo);
		if (map != null) {
			if (filtros != null) {
				for (String decricao : map.keySet()) {
					// The colon-wrapped reference is replaced by the bare mapped text. With the
					// entry VLR to VALOR, ":VLR:" becomes "VALOR", with no colons.
					filtros = filtros.replace(':' + decricao + ':', map.get(decricao));
				}
			}

			if (escolhidos != null) {
				escolhidos = atualizaCampo(map, escolhidos);

				if (ordem != null) {
					ordem = atualizaCampo(map, ordem);

					if (lista1 != null) {
						lista1 = atualizaCampo(map, lista1);
					}

					if (lista2 != null) {
						lista2 = atualizaCampo(map, lista2);
					}
					
					if (lista3 != null) {
						lista3 = atualizaCampo(map, lista3);
					}
					
					if (lista4 != null) {
						lista4 = atualizaCampo(map, lista4);
					}
				}
			}
		}
	}

	/**
	 * Each line is replaced only on an exact key match and kept as is otherwise. Lines are
	 * rejoined with CRLF, so empty lines are dropped: "A\r\nB" with A mapped to X gives "X\r\nB".
	 */
	private String atualizaCampo(Map<String, String> mapFields, String fields) {
		StringTokenizer tokOrder = new StringTokenizer(fields, "\r\n");
		List<String> listFields = new ArrayList<String>();
		while (tokOrder.hasMoreTokens()) {
			String campo = tokOrder.nextToken();

			if (mapFields.containsKey(campo)) {
				listFields.add(mapFields.get(campo));
			} else {
				listFields.add(campo);
			}
		}

		return StringUtils.joinArray(listFields.toArray(), "\r\n");
	}
}

/*
 * Fetches product settings for one row from the TGFPRO record whose CODPROD equals the row's
 * column named by the "fieldName" argument: quantity and value decimals plus stock-control type,
 * label and list. The result is returned as a produtoMetadata XML element with a nested controle
 * element, or as Gson JSON of the same objects. initialize must come first, because the lazily
 * built NativeSql needs its JdbcWrapper. The query is then reused for every row until
 * releaseResources drops it.
 */
package br.com.meldaria.modelcore.rowmetadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class ProdutoRowMetadataProvider implements RowMetadataProvider {

	public static final String ID = "PRODUTORMP"; // TGFPRO

	private RowMetadataProviderArguments arguments;
	private NativeSql query;
	private JdbcWrapper jdbc;

	@Override
	public Element asXML(DynamicVO row) {
		Element pmElem = null;
		ProdutoMetadata prodMetadata = null;

		prodMetadata = getProdutoMetadata(row);
		if (prodMetadata != null) {
			pmElem = prodMetadata.asXML();
		}

		return pmElem;
	}

	@Override
	public String asJson(DynamicVO row) {
		ProdutoMetadata prodMetadata = getProdutoMetadata(row);
		if (prodMetadata != null) {
			Gson gson = new Gson();
			gson.toJson(prodMetadata);
			return gson.toJson(prodMetadata);
		}

		return null;
	}

	/**
	 * Returns null in three cases: fieldName is null or empty, no product matches, or the lookup
	 * throws before a row is read; exceptions are only printed.
	 */
	private ProdutoMetadata getProdutoMetadata(DynamicVO row) {

		String fieldName = null;
		if (this.arguments != null) {
			fieldName = StringUtils.getEmptyAsNull(this.arguments.asString("fieldName"));
		}

		ProdutoMetadata pm = null;
		if (fieldName != null) {
			try {
				BigDecimal codProd = row.asBigDecimal(fieldName);
				if (this.query == null) {
					this.query = new NativeSql(this.jdbc);
					this.query.appendSql(
							"SELECT DECQTD, DECVLR, TIPCONTEST, TITCONTEST, LISCONTEST FROM TGFPRO WHERE CODPROD = :CODPROD");
					this.query.setReuseStatements(true);
				}
				this.query.setNamedParameter("CODPROD", codProd);
				ResultSet rs = this.query.executeQuery();
				if (rs.next()) {
					pm = new ProdutoMetadata();
					pm.decQtd = rs.getInt("DECQTD");
					pm.decVlr = rs.getInt("DECVLR");
					pm.controle = new ControleMetadata();
					pm.controle.tipoContEst = rs.getString("TIPCONTEST");
					// Splits on runs of CR/LF, so "A\r\n\r\nB" gives ["A", "B"]; a null or empty
					// LISCONTEST becomes a single empty item, later written as one empty
					// itemContEst.
					pm.controle.listaContEst = StringUtils.getNullAsEmpty(rs.getString("LISCONTEST")).split("[\r\n]+");

					if ("P".equals(pm.controle.tipoContEst)) {
						pm.controle.labelContEst = "Parceiro";
					} else if ("L".equals(pm.controle.tipoContEst)) {
						pm.controle.labelContEst = "Lote";
					} else if ("V".equals(pm.controle.tipoContEst)) {
						pm.controle.labelContEst = "Data de Validade";
					} else if ("I-S".indexOf(pm.controle.tipoContEst) > -1) {
						pm.controle.labelContEst = rs.getString("TITCONTEST");
					}
				}
				rs.close();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
		return pm;
	}

	@Override
	public void initialize(RowMetadataProviderArguments arguments, JdbcWrapper jdbc) {
		this.arguments = arguments;
		this.jdbc = jdbc;
	}

	@Override
	public void releaseResources() {
		NativeSql.releaseResources(this.query);
		this.query = null;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public RowMetadataProviderArguments getArguments() {
		return this.arguments;
	}

	static class ProdutoMetadata {
		Integer decVlr = null;
		Integer decQtd = null;
		ControleMetadata controle = null;

		Element asXML() {

			Element produtoMetadata = new Element("produtoMetadata");

			if (decVlr != null) {
				XMLUtils.setAttibuteValue(produtoMetadata, "DECVLR", decVlr);
			}

			if (decQtd != null) {
				XMLUtils.setAttibuteValue(produtoMetadata, "DECQTD", decQtd);
			}

			if (controle != null) {
				produtoMetadata.addContent(controle.asXML());
			}

			return produtoMetadata;
		}
	}

	static class ControleMetadata {

		String tipoContEst = null;
		String labelContEst = null;
		String[] listaContEst = null;

		/**
		 * Writes the type as an attribute and the label and each list item as CDATA child
		 * elements, skipping null parts; a type outside P, L, V and "I-S" leaves the label null,
		 * so TITCONTEST is omitted.
		 */
		Element asXML() {
			Element controleElem = new Element("controle");

			if (tipoContEst != null) {
				XMLUtils.setAttibuteValue(controleElem, "TIPCONTEST", tipoContEst);
			}

			if (labelContEst != null) {
				XMLUtils.addCDATAContentElement(controleElem, "TITCONTEST", labelContEst);
			}

			if (this.listaContEst != null) {
				for (String item : this.listaContEst) {
					XMLUtils.addCDATAContentElement(controleElem, "itemContEst", item);
				}
			}

			return controleElem;
		}

	}

}

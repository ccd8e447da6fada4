/*
 * Looks up, for one row, the DECQTD value of the TGACLC record whose CODCLC equals the row's
 * column named by the "fieldName" argument, and renders it as an XML element or as a Gson JSON
 * string. initialize must run first, since it supplies both the arguments and the JdbcWrapper that
 * the lazily built query needs. asXML and asJson both go through getProdutoMetadata, which builds
 * the NativeSql once and reuses it for later rows until releaseResources drops it.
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

public class CaracteristicaClassificacaoRowMetadataProvider implements RowMetadataProvider {

	public static final String ID = "CLCRMP"; // TGACLC

	private RowMetadataProviderArguments arguments;
	/**
	 * Created on the first lookup and kept across rows; only the CODCLC parameter changes per
	 * call.
	 */
	private NativeSql query;
	private JdbcWrapper jdbc;

	@Override
	public Element asXML(DynamicVO row) {
		Element pmElem = null;
		CaracteristicasAnalisaveisMetadata prodMetadata = null;

		prodMetadata = getProdutoMetadata(row);
		if (prodMetadata != null) {
			pmElem = prodMetadata.asXML();
		}

		return pmElem;
	}

	@Override
	public String asJson(DynamicVO row) {
		CaracteristicasAnalisaveisMetadata prodMetadata = getProdutoMetadata(row);
		if (prodMetadata != null) {
			Gson gson = new Gson();
			gson.toJson(prodMetadata);
			return gson.toJson(prodMetadata);
		}

		return null;
	}

	/**
	 * Returns null in three cases: the fieldName argument is null or empty, no TGACLC row matches,
	 * or the lookup throws, since the exception is only printed.
	 */
	private CaracteristicasAnalisaveisMetadata getProdutoMetadata(DynamicVO row) {

		String fieldName = null;
		if (this.arguments != null) {
			fieldName = StringUtils.getEmptyAsNull(this.arguments.asString("fieldName")); 
		}

		CaracteristicasAnalisaveisMetadata pm = null;
		if (fieldName != null) {
			try {
				BigDecimal codClc = row.asBigDecimal(fieldName);
				if (this.query == null) {
					this.query = new NativeSql(this.jdbc);
					this.query.appendSql("SELECT DECQTD FROM TGACLC WHERE CODCLC= :CODCLC");
					this.query.setReuseStatements(true);
				}
				this.query.setNamedParameter("CODCLC", codClc);
				ResultSet rs = this.query.executeQuery();
				if (rs.next()) {
					pm = new CaracteristicasAnalisaveisMetadata();
					// getInt gives 0 for a SQL NULL, so a matched row always yields a non-null
					// decQtd.
					pm.decQtd = rs.getInt("DECQTD");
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

	static class CaracteristicasAnalisaveisMetadata {

		Integer decQtd = null;

		Element asXML() {

			Element caracteristicasAnalisaveisMetadata = new Element("caracteristicasAnalisaveisMetadata");

			if (decQtd != null) {
				XMLUtils.setAttibuteValue(caracteristicasAnalisaveisMetadata, "DECQTD", decQtd);
			}

			return caracteristicasAnalisaveisMetadata;
		}

	}
}

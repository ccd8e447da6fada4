/*
 * Looks up, for a row that points at an origin document item, the item's product decimal places
 * for quantity and value, its stock-control type and label, and its list of allowed entries, then
 * renders them as a JDOM element or as JSON. initialize must run first to supply the arguments and
 * the JDBC wrapper. Each asXML or asJson call does one lookup through a statement that is built
 * lazily, held in a field, and dropped by releaseResources. The two nested holders carry the
 * values and turn themselves into XML.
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

public class LigacaoPedidoNotaRowMetadataProvider implements RowMetadataProvider{
	public static final String ID = "TGFVARPRODUTORMP";
	
	private RowMetadataProviderArguments arguments;
	/**
	 * Built on the first lookup and reused for later rows; releaseResources clears it, so the next
	 * lookup prepares it again.
	 */
	private NativeSql query;
	private JdbcWrapper jdbc;
	
	@Override
	public Element asXML(DynamicVO row) {
		Element pmElem = null;
		ProdutoMetadata prodMetadata = null;
		prodMetadata = getProdutoMetadata(row);
		if(prodMetadata != null) {
			pmElem = prodMetadata.asXML();
		}
		return pmElem;
	}
	
	@Override
	public String asJson(DynamicVO row) {
		ProdutoMetadata prodMetadata = getProdutoMetadata(row);
		if(prodMetadata != null) {
			Gson gson = new Gson();
			gson.toJson(prodMetadata);
			return gson.toJson(prodMetadata);
		}
		return null;
	}
	
	private ProdutoMetadata getProdutoMetadata(DynamicVO row){
		String fieldName = null;
		// The fieldName argument only acts as a switch here: if it is absent or empty, nothing is
		// queried and null is returned, but its value never picks a column.
		if(arguments != null) {
			fieldName = StringUtils.getEmptyAsNull(arguments.asString("fieldName"));
		}
		ProdutoMetadata pm = null;
		
		if(fieldName != null) {
			try {
				// The item is found by the row's NUNOTAORIG and SEQUENCIAORIG columns and joined
				// through TGFITE to its product in TGFPRO.
				BigDecimal nuNota = row.asBigDecimal("NUNOTAORIG");
				BigDecimal sequencia = row.asBigDecimal("SEQUENCIAORIG");

				if (query == null) {
					query = new NativeSql(jdbc);
					query.appendSql("SELECT DECQTD, DECVLR, TIPCONTEST, TITCONTEST, LISCONTEST FROM TGFPRO P, TGFITE I WHERE P.CODPROD = I.CODPROD AND I.NUNOTA = :NUNOTA AND I.SEQUENCIA = :SEQUENCIA");
					query.setReuseStatements(true);
				}
				query.setNamedParameter("NUNOTA", nuNota);
				query.setNamedParameter("SEQUENCIA", sequencia);
				
				ResultSet rs = query.executeQuery();
				if (rs.next()) {
					pm = new ProdutoMetadata();
					// getInt yields 0 for a SQL NULL, so both decimal counts are set whenever an
					// item is found.
					pm.decQtd = rs.getInt("DECQTD");
					pm.decVlr = rs.getInt("DECVLR");
					pm.controle = new ControleMetadata();
					pm.controle.tipoContEst = rs.getString("TIPCONTEST");
					// Any run of CR or LF characters separates entries, so "A\n\nB" gives just "A"
					// and "B".
					pm.controle.listaContEst =  StringUtils.getNullAsEmpty(rs.getString("LISCONTEST")).split("[\r\n]+");
					if("P".equals(pm.controle.tipoContEst)) {
						pm.controle.labelContEst = "Parceiro";
					} else if("L".equals(pm.controle.tipoContEst)) {
						pm.controle.labelContEst = "Lote";
					} else if("V".equals(pm.controle.tipoContEst)) {
						pm.controle.labelContEst = "Data de Validade";
					}else if("I-S".indexOf(pm.controle.tipoContEst) > -1) {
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
		NativeSql.releaseResources(query);
		query = null;
	}

	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public RowMetadataProviderArguments getArguments() {
		return arguments;
	}	
	
	static class ControleMetadata{
		String tipoContEst = null;
		String labelContEst = null;
		String[] listaContEst = null;
		
		
		/**
		 * Null fields are left out, and each list entry is passed to XMLUtils as its own
		 * itemContEst child.
		 */
		Element asXML() {
			Element controleElem = new Element("controle");
			if(tipoContEst != null) {
				XMLUtils.setAttibuteValue(controleElem, "TIPCONTEST", tipoContEst);
			}
			if(labelContEst != null) {
				XMLUtils.addCDATAContentElement(controleElem, "TITCONTEST", labelContEst);
			}
			if(listaContEst != null) {
				for(String item : listaContEst) {
					XMLUtils.addCDATAContentElement(controleElem, "itemContEst", item);
				}
			}
			return controleElem;
		}
	}
	
	static class ProdutoMetadata{
		Integer decVlr = null;
		Integer decQtd = null;
		ControleMetadata controle = null;
		
		Element asXML() {
			Element produtoMetadata = new Element("produtoMetadata");
			if(decVlr != null) {
				XMLUtils.setAttibuteValue(produtoMetadata, "DECVLR", decVlr);
			}
			
			if(decQtd != null) {
				XMLUtils.setAttibuteValue(produtoMetadata, "DECQTD", decQtd);
			}
			
			if(controle != null) {
				produtoMetadata.addContent(controle.asXML());
			}
			return produtoMetadata;
		}
	}
}

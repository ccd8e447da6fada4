/*
 * Holds one column of an EDI remessa layout (sequence, field, size, type and decimal count) and
 * moves it between three forms: an XML COLUNA element, a ResultSet row and a DynamicVO. buildXML
 * and loadFromElement mirror each other. The attribute names SEQUENCIA, TAMANHO, TIPO and QTDDEC
 * and the CAMPO child must therefore match in both, and must also match the column names read by
 * loadFromResultSet.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class ColunaRemessaEDI {

	private BigDecimal sequencia;
	private String campo;
	private BigDecimal tamanho;
	private String tipo;
	private BigDecimal quantidadeDecimais;

	public Element buildXML() throws Exception {
		Element coluna = new Element("COLUNA");

		XMLUtils.setAttibuteValueIfNotEmpty(coluna, "SEQUENCIA", this.sequencia);
		XMLUtils.setAttibuteValueIfNotEmpty(coluna, "TAMANHO", this.tamanho);
		XMLUtils.setAttibuteValueIfNotEmpty(coluna, "TIPO", this.tipo);
		XMLUtils.setAttibuteValueIfNotEmpty(coluna, "QTDDEC", this.quantidadeDecimais);
		// CAMPO is written as CDATA child content rather than as an attribute, which is why
		// loadFromElement reads it back with getContentChildAsString.
		XMLUtils.addCDATAContentElementIfNotEmpty(coluna, "CAMPO", this.campo);

		return coluna;
	}

	public void loadFromElement(Element colunaElement) throws Exception {
		this.campo = XMLUtils.getContentChildAsString(colunaElement, "CAMPO");
		this.tipo = XMLUtils.getAttributeAsString(colunaElement, "TIPO");
		// Only SEQUENCIA goes through the required reader; the other attributes use the optional
		// readers.
		this.sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "SEQUENCIA");
		this.tamanho = XMLUtils.getAttributeAsBigDecimal(colunaElement, "TAMANHO");
		this.quantidadeDecimais = XMLUtils.getAttributeAsBigDecimal(colunaElement, "QTDDEC");
	}

	public void loadFromResultSet(ResultSet rs) throws Exception {
		this.campo = rs.getString("CAMPO");
		this.sequencia = rs.getBigDecimal("SEQUENCIA");
		this.tamanho = rs.getBigDecimal("TAMANHO");		
		this.tipo = rs.getString("TIPO");
		this.quantidadeDecimais = rs.getBigDecimal("QTDDEC");		
	}

	/**
	 * modulo and codigo are not fields of this class, so the caller supplies the module and code
	 * of the layout that owns the column.
	 */
	public void fillVO(DynamicVO colVO, String modulo, BigDecimal codigo) throws Exception {
		colVO.setProperty("CODIGO", codigo);
		colVO.setProperty("CAMPO", this.campo);
		colVO.setProperty("MODULO", modulo);
		colVO.setProperty("SEQUENCIA", this.sequencia);
		colVO.setProperty("TAMANHO", this.tamanho);	
		colVO.setProperty("TIPO", this.tipo);
		colVO.setProperty("QTDDEC", this.quantidadeDecimais);
	}

}

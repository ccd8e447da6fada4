/*
 * Turns a grid's XML description into the column and row lists that GridXLSUtils uses to build a
 * spreadsheet. getColunas reads each column element into a Coluna, filling a missing presentation
 * type from the data dictionary when an entity name is given. getLinhas must run afterwards with
 * those columns: it matches each row's fields to columns by position, turns numeric text into
 * Double or Long, widens each float column's precision as it reads, appends a totals row, and only
 * then sets number masks, so the column list is shared state it mutates.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GridXLSStructureFromGridImp implements GridXLSUtils.GridXLSStructure {

    @Override
    public List<GridXLSUtils.Coluna> getColunas(Element colunasElement) throws Exception {
	// Passing no entity name turns off the data-dictionary lookup for presentation types.
	return getColunas(colunasElement, null);
    }

    public List<GridXLSUtils.Coluna> getColunas(Element colunasElement, String entityName) throws Exception {

	List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();
	List<?> colunasElements = colunasElement.getChildren();

	Iterator<?> ite = colunasElements.iterator();
	while (ite.hasNext()) {
	    Element colunaElement = (Element) ite.next();
	    String label = XMLUtils.getAttributeAsString(colunaElement, "label");
	    String dataField = XMLUtils.getAttributeAsString(colunaElement, "id");
	    int index = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "index").intValue();
	    int width = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "width").intValue();
	    String align = XMLUtils.getRequiredAttributeAsString(colunaElement, "align").toString();
	    String presentationType = XMLUtils.getAttributeAsString(colunaElement, "presentationType");
	    String aggregationFunction = XMLUtils.getAttributeAsString(colunaElement, "aggregationFunction");
	    String personalized = XMLUtils.getAttributeAsString(colunaElement, "personalized");
	    boolean useFooter = "S".equalsIgnoreCase(XMLUtils.getAttributeAsString(colunaElement, "useFooter"));
	    String type;
	    // A column labelled "Código" is treated as integer without reading its type attribute, so
	    // that attribute may be absent there; every other column requires it.
	    if ("Código".equals(label)) {
		type = "I";
	    } else {
		type = XMLUtils.getRequiredAttributeAsString(colunaElement, "type").toString();
	    }
	    boolean formatTime = XMLUtils.getAttributeAsBoolean(colunaElement, "fmt_time");

	    // sem "presentationType" no XML, busca no dicionário de dados
	    if (presentationType == null && entityName != null && "C".equals(type)) {
		// Only "C" columns reach this lookup; with no dictionary entry presentationType stays
		// null.
		FieldMetadata fieldMetadata = DataDictionaryUtils.getFieldMetadata(entityName, dataField);
		if (fieldMetadata != null){
		    presentationType = fieldMetadata.getPresentationType();
		}
	    }

	    // The spreadsheet column name comes from the XML index attribute, not from the element's
	    // position in the list.
	    String columnName = GridXLSUtils.getColumnName(index);
	    colunas.add(new GridXLSUtils.Coluna(label, dataField, width, index, align, type, columnName,
		    Boolean.valueOf(formatTime), presentationType, aggregationFunction, personalized, useFooter));

	}

	return colunas;

    }

    @Override
    public List<GridXLSUtils.Linha> getLinhas(Element linhasElement, List<GridXLSUtils.Coluna> colunas,
                                              boolean useBase64) throws Exception {
	return getLinhas(linhasElement, colunas, useBase64, null);
    }

    public List<GridXLSUtils.Linha> getLinhas(Element linhasElement, List<GridXLSUtils.Coluna> colunas,
					      boolean useBase64, String customRegex) throws Exception {

	List<GridXLSUtils.Linha> linhas = new ArrayList<GridXLSUtils.Linha>();

	// Keyed by field element name: every field gets a null entry, and numeric columns overwrite it
	// with 0D or 0; this map becomes the totals row, whose values are not summed here.
	Map<String, Object> totalColunas = new HashMap<String, Object>();

	List<?> linhasElements = linhasElement.getChildren();
	boolean milharntdecimal = MGECoreParameter.getParameterAsBoolean("mge.tem.milhar.naotem.decimal");
	Iterator<?> ite = linhasElements.iterator();
	while (ite.hasNext()) {
	    Element linhaElement = (Element) ite.next();
	    List<?> fields = linhaElement.getChildren();
	    Map<String, Object> linha = new HashMap<String, Object>();

	    int countColumn = 0;

	    Iterator<?> ite2 = fields.iterator();
	    while (ite2.hasNext()) {

		Element fieldElement = (Element) ite2.next();
		// Fields map to columns by position, so a row with more fields than colunas makes get
		// throw IndexOutOfBoundsException.
		GridXLSUtils.Coluna col = colunas.get(countColumn);
		String valueAsString;
		if (useBase64) {
		    valueAsString = new String(Base64Impl.decode(fieldElement.getValue()));
		} else {
		    valueAsString = fieldElement.getValue();
		}
		valueAsString = StringUtils.getEmptyAsNull(valueAsString);
		// Empty text and the literal "undefined" both end up null; the literal "null" is handled
		// by the check below.
		Object value = "undefined".equals(valueAsString) ? null : valueAsString;

		Object totalColumnValue = totalColunas.get(fieldElement.getName());

		// Only registers the key; a 0D or 0 stored by an earlier row is kept.
		if (totalColumnValue == null) {
		    totalColunas.put(fieldElement.getName(), null);
		}

		if (valueAsString != null && !"null".equals(valueAsString)) {

		    if ("F".equals(col.getType()) || "CUR".equals(col.getType())) {
			boolean temMilhar = valueAsString.indexOf('.') > -1;
			boolean temDecimal = valueAsString.indexOf(',') > -1;
			int decPosition;
			// With the parameter on, "1.234" has a dot and no comma, so decPosition is -1, decDiv
			// stays 1 and the value becomes 1234.0.
			if ((milharntdecimal && temMilhar && !temDecimal)) {
			    decPosition = -1;
			} else {
			    if (customRegex != null) {
				decPosition =
					GridXLSUtils.getDecimalSepPosition(valueAsString, customRegex);
			    } else {
				decPosition = GridXLSUtils.getDecimalSepPosition(valueAsString);
			    }
			}
			// Keeps the widest decimal count seen in the column; it sizes the mask once all rows
			// are read.
			if (decPosition > col.getMaxPrecision())
			    col.setMaxPrecision(decPosition);
			BigDecimal decDiv = BigDecimal.ONE;
			if (decPosition > 0)
			    decDiv = BigDecimal.TEN.pow(decPosition);
			// Stripping all but digits and minus leaves an unscaled integer; for "1.234,56" with
			// decPosition 2 this gives 123456 / 100 = 1234.56.
			String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
			try {
			    // Text that still fails to parse keeps its string value and leaves the total entry
			    // unchanged.
			    value = new BigDecimal(onlyNbrs).divide(decDiv, BigDecimalUtil.MATH_CTX).doubleValue();
			    totalColunas.put(fieldElement.getName(), 0D);
			} catch (Exception e) {
			}
		    } else if ("I".equals(col.getType()) && !(col.getFormatTime())) {
			String regex = col.getAggregationFunction() != null ? "[^0-9-.,]" : "[^0-9-\\.\\,]";
			String onlyNbrs = valueAsString.replaceAll(regex, "");
			try {
			    value = new Long(onlyNbrs);
			} catch (Exception e) {
			}
			// Integer columns get a total entry only when they use a footer.
			if (col.getUseFooter()) {
			    totalColunas.put(fieldElement.getName(), 0);
			}
		    }

		} else {
		    value = null;
		}
		linha.put(fieldElement.getName(), value);
		countColumn++;
	    }

	    linhas.add(new GridXLSUtils.Linha(linha));

	}

	if (totalColunas.size() > 0) {
	    // Any row input adds one extra Linha flagged true holding the totals map.
	    linhas.add(new GridXLSUtils.Linha(totalColunas, true));
	}

	for (Iterator ite1 = colunas.iterator(); ite1.hasNext();) {
	    GridXLSUtils.Coluna col = (GridXLSUtils.Coluna) ite1.next();
	    // Only "F" columns get a mask; "CUR" columns are parsed above but keep whatever mask they
	    // had.
	    if (col.getType().equals("F")) {
		// Precision defaults to 2 when no value had decimals and is capped at 5; precision 3
		// yields "#,##0.000".
		if (col.getMaxPrecision() == 0)
		    col.setMaxPrecision(2);
		if (col.getMaxPrecision() > 5) {
		    col.setMaxPrecision(5);
		}

		StringBuffer mask = new StringBuffer();
		mask.append("#,##0.");
		mask.append(StringUtils.replicate("0", col.getMaxPrecision()));
		col.setMask(mask.toString());
	    }
	}

	return linhas;
    }

}

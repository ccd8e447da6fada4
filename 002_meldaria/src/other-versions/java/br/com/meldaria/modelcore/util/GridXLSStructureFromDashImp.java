/*
 * Builds spreadsheet columns and rows for a dashboard, from either a column XML element or gadget
 * tuple metadata, for use by GridXLSUtils. Column indexes are assigned in order from 1 rather than
 * read from the input. getLinhas takes the columns built first, matches fields to them by
 * position, converts "F" text to Double and "I" text to Long, appends a totals row and finally
 * sets masks on "F" columns, mutating the shared column list.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.GadgetResolver;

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

public class GridXLSStructureFromDashImp implements GridXLSUtils.GridXLSStructure {

    @Override
    public List<GridXLSUtils.Coluna> getColunas(Element colunasElement) throws Exception {

	List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();
	List<?> colunasElements = colunasElement.getChildren();
	// Passed to the constructor before being incremented inside getColumnName(index++), so the
	// first column gets index 1 and that same value names its column.
	int index = 1;

	Iterator<?> ite = colunasElements.iterator();
	while (ite.hasNext()) {
	    Element colunaElement = (Element) ite.next();
	    String label = XMLUtils.getAttributeAsString(colunaElement, "label");
	    String dataField = XMLUtils.getAttributeAsString(colunaElement, "id");
	    int width = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "width").intValue();
	    String align = XMLUtils.getRequiredAttributeAsString(colunaElement, "align").toString();
	    String type = XMLUtils.getRequiredAttributeAsString(colunaElement, "type").toString();

	    colunas.add(
		    new GridXLSUtils.Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index++)));

	}

	return colunas;

    }
    
    public List<GridXLSUtils.Coluna> getColunasMD(GadgetResolver.TupleMetadata md) throws Exception {
	List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();
	int index = 1;
	 Iterator ite = md.columns.iterator();
	while (ite.hasNext()) {
	    GadgetResolver.TupleColumnMetadata col =(GadgetResolver.TupleColumnMetadata) ite.next();
	    String label = col.label;
	    String dataField = col.normalizedName;
	    // Tuple metadata gives no width or alignment, so every column gets 150 and right
	    // alignment.
	    int width = 150;
	    String align = "right";
	    String type = col.uiType;

	    GridXLSUtils.Coluna column = new GridXLSUtils.Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index++));
	    // A non-empty metadata mask is kept here, but getLinhas overwrites the mask of every "F"
	    // column.
	    if (!StringUtils.isEmpty(col.mask))
		column.setMask(col.mask);
	    colunas.add(column);

	}

	return colunas;		
	}


    @Override
    public List<GridXLSUtils.Linha> getLinhas(Element linhasElement, List<GridXLSUtils.Coluna> colunas,
                                              boolean useBase64) throws Exception {

	List<GridXLSUtils.Linha> linhas = new ArrayList<GridXLSUtils.Linha>();

	Map<String, Object> totalColunas = new HashMap<String, Object>();

	List<?> linhasElements = linhasElement.getChildren();
	Iterator<?> ite = linhasElements.iterator();
	while (ite.hasNext()) {
	    Element linhaElement = (Element) ite.next();
	    List<?> fields = linhaElement.getChildren();
	    Map<String, Object> linha = new HashMap<String, Object>();

	    int countColumn = 0;

	    Iterator<?> ite2 = fields.iterator();
	    while (ite2.hasNext()) {

		Element fieldElement = (Element) ite2.next();
		// Position-based match: a row with more fields than columns throws
		// IndexOutOfBoundsException.
		GridXLSUtils.Coluna col = colunas.get(countColumn);
		String valueAsString;
		if (useBase64) {
		    valueAsString = new String(Base64Impl.decode(fieldElement.getValue()));
		} else {
		    valueAsString = fieldElement.getValue();
		}
		valueAsString = StringUtils.getEmptyAsNull(valueAsString);
		Object value = valueAsString;

		Object totalColumnValue = totalColunas.get(fieldElement.getName());

		// Registers the field name with null; a 0D stored by an earlier row is kept.
		if (totalColumnValue == null) {
		    totalColunas.put(fieldElement.getName(), null);
		}

		if (valueAsString != null && !"null".equals(valueAsString)) {

		    if ("F".equals(col.getType())) {
			// The separators are stripped below and 10^decPosition divided out; if this returns 2
			// for "1.234,56", the value is 123456 / 100 = 1234.56.
			int decPosition = GridXLSUtils.getDecimalSepPosition(valueAsString);
			if (decPosition > col.getMaxPrecision())
			    col.setMaxPrecision(decPosition);
			BigDecimal decDiv = BigDecimal.ONE;
			if (decPosition > 0)
			    decDiv = BigDecimal.TEN.pow(decPosition);
			String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
			try {
			    // On a parse failure the text stays as the value and no total entry is set.
			    value = new BigDecimal(onlyNbrs).divide(decDiv, BigDecimalUtil.MATH_CTX).doubleValue();
			    totalColunas.put(fieldElement.getName(), 0D);
			} catch (Exception e) {
			}
		    } else if ("I".equals(col.getType())) {
			// Separators are dropped too, so "1.234" becomes 1234.
			String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
			try {
			    value = new Long(onlyNbrs);
			} catch (Exception e) {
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
	    // The totals row holds 0D for float fields that parsed and null for the rest; no sums are
	    // computed here.
	    linhas.add(new GridXLSUtils.Linha(totalColunas));
	}

	for (Iterator ite1 = colunas.iterator(); ite1.hasNext();) {
	    GridXLSUtils.Coluna col = (GridXLSUtils.Coluna) ite1.next();
	    if (col.getType().equals("F")) {
		// Precision 0 falls back to 2, giving "#,##0.00"; larger precisions are not capped.
		if (col.getMaxPrecision() == 0)
		    col.setMaxPrecision(2);
		StringBuffer mask = new StringBuffer();
		mask.append("#,##0.");
		mask.append(StringUtils.replicate("0", col.getMaxPrecision()));
		col.setMask(mask.toString());
	    }
	}

	return linhas;
    }

}

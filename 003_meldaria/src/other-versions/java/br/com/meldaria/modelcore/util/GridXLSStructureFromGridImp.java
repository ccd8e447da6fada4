/*
 * Builds the GridXLSUtils column and row models from an XML grid export whose columns carry their
 * own index attribute. getColunas has to run first, because getLinhas updates the precision and
 * mask of those same column objects while parsing rows. It then appends a totals row flagged with
 * true.
 */
package br.com.meldaria.modelcore.util;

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

	/**
	 * The spreadsheet position comes from the required "index" attribute, not from document order,
	 * and it also picks the name through GridXLSUtils.getColumnName.
	 */
	public List<br.com.meldaria.modelcore.util.GridXLSUtils.Coluna> getColunas(Element colunasElement) throws Exception {

		List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();

		List<?> colunasElements = colunasElement.getChildren();

		for (Iterator<?> ite = colunasElements.iterator(); ite.hasNext();) {
			Element colunaElement = (Element) ite.next();

			String label = XMLUtils.getAttributeAsString(colunaElement, "label");
			String dataField = XMLUtils.getAttributeAsString(colunaElement, "id");
			int index = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "index").intValue();
			int width = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "width").intValue();
			String align = XMLUtils.getRequiredAttributeAsString(colunaElement, "align").toString();
			String type = XMLUtils.getRequiredAttributeAsString(colunaElement, "type").toString();

			colunas.add(new GridXLSUtils.Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index)));
		}

		return colunas;

	}

	/**
	 * Each row's fields are paired with columns by position, so field order must follow the column
	 * list. A row longer than that list throws IndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	public List<GridXLSUtils.Linha> getLinhas(Element linhasElement, List<GridXLSUtils.Coluna> colunas, boolean base64)
			throws Exception {

		List<GridXLSUtils.Linha> linhas = new ArrayList<GridXLSUtils.Linha>();

		Map<String, Object> totalColunas = new HashMap<String, Object>();

		List<?> linhasElements = linhasElement.getChildren();
		for (Iterator<?> ite = linhasElements.iterator(); ite.hasNext();) {

			Element linhaElement = (Element) ite.next();

			List<?> fields = linhaElement.getChildren();

			Map<String, Object> linha = new HashMap<String, Object>();

			int countColumn = 0;
			for (Iterator<?> fieldIte = fields.iterator(); fieldIte.hasNext();) {

				Element fieldElement = (Element) fieldIte.next();

				GridXLSUtils.Coluna col = colunas.get(countColumn);

				String valueAsString;

				if (base64)
					valueAsString = new String(Base64Impl.decode(fieldElement.getValue()));
				else
					valueAsString = fieldElement.getValue();

				valueAsString = StringUtils.getEmptyAsNull(valueAsString);

				Object value = valueAsString;
				
				Object totalColumnValue = totalColunas.get(fieldElement.getName());
				if (totalColumnValue == null) {
					totalColunas.put(fieldElement.getName(), null);
				}
				
				// Both a null value and the literal "null" become null cells.
				if (valueAsString != null && !"null".equals(valueAsString)) {

					if ("F".equals(col.getType())) {

						// The decimal position both widens the column's precision and scales the
						// stripped digits. At position 3, "12,345" becomes 12345 / 1000 = 12.345.
						int decPosition = GridXLSUtils.getDecimalSepPosition(valueAsString);
						if (decPosition > col.getMaxPrecision()) {
							col.setMaxPrecision(decPosition);
						}
						
						BigDecimal decDiv;
						
						if(decPosition > 0)
							decDiv =  BigDecimal.TEN.pow(decPosition);
						else
							decDiv =  BigDecimal.ONE;
						
						String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
						try {
							value = new BigDecimal(onlyNbrs).divide(decDiv, BigDecimalUtil.MATH_CTX).doubleValue();
							// Marks the field as numeric in the totals row. Fields where nothing
							// parsed as a float keep null there.
							totalColunas.put(fieldElement.getName(), 0.0);
						} catch (Exception ex) {
						}
					} else if ("I".equals(col.getType())) {
						String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
						try {
							value = new Long(onlyNbrs);
						} catch (Exception ex) {
						}
					}

				}
				else {
					value = null;
				}

				linha.put(fieldElement.getName(), value);

				countColumn++;
			}

			linhas.add(new GridXLSUtils.Linha(linha));
		}

		if (totalColunas.size() > 0) {
			// The totals row is always last and is built with the extra true flag.
			linhas.add(new GridXLSUtils.Linha(totalColunas, true));
		}

		for (Iterator<?> colunaIte = colunas.iterator(); colunaIte.hasNext();) {

			GridXLSUtils.Coluna col = (GridXLSUtils.Coluna) colunaIte.next();

			if (col.getType().equals("F")) {
				// A precision of 0 means no decimals were seen, so the mask falls back to
				// "#,##0.00".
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

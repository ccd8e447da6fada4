/*
 * Converts grid export XML into column and row objects for GridXLSUtils in two steps: getColunas
 * builds the columns, then getLinhas reads the rows against that same list. While reading,
 * getLinhas converts values by column type and updates each float column's precision and mask.
 * Column indexes come from the XML rather than from document order. A column labelled "Código" is
 * always treated as integer, and columns flagged fmt_time keep their text unconverted. Float masks
 * end up with between 1 and 5 decimals.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.util.GridXLSUtils.Coluna;
import br.com.meldaria.modelcore.util.GridXLSUtils.GridXLSStructure;
import br.com.meldaria.modelcore.util.GridXLSUtils.Linha;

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

/**
 * A integração entre a estrutura de XML recebida e a classe que irá
 * exportar, utiliza uma implementação desta interface para tratar o XML, sendo
 * esta a implementação relativa ao XML do grid.
 * 
 * @see GridXLSUtils
 */
public class GridXLSStructureFromGridImp implements GridXLSStructure {
	/**
	 * Retorna a lista de objetos do tipo Coluna obtida através do XML passado.
	 */
	@SuppressWarnings("unchecked")
	public List<Coluna> getColunas(Element colunasElement) throws Exception{
		List<Coluna> colunas = new ArrayList<Coluna>();
		List<?> colunasElements = colunasElement.getChildren();
		for(Iterator<?> ite = colunasElements.iterator(); ite.hasNext();) {
			Element colunaElement = (Element)ite.next();
			String label = XMLUtils.getAttributeAsString(colunaElement, "label");
			String dataField = XMLUtils.getAttributeAsString(colunaElement, "id");
			
			// The index is a required attribute and also drives the column name, so gaps or
			// repeats in the XML carry straight into the result unchecked.
			int index = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "index").intValue();
			int width = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "width").intValue();
			String align = XMLUtils.getRequiredAttributeAsString(colunaElement, "align").toString();
			String type;
			// This label overrides the type attribute, which is then not read at all, so getLinhas
			// parses the column as Long.
			if ("C\u00f3digo".equals(label)) {
			  type = "I";
			} else {
			  type = XMLUtils.getRequiredAttributeAsString(colunaElement, "type").toString();
			}
			
			// When fmt_time is true, the flag goes to Coluna, and getLinhas then skips Long
			// parsing for that column.
			Boolean formatTime = XMLUtils.getAttributeAsBoolean(colunaElement, "fmt_time");
			if (formatTime) {
			  colunas.add(new Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index), formatTime));
			} else {
			  colunas.add(new Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index)));
			}
		}
		return colunas;
	}
		
	/**
	 * Retorna a lista de objetos do tipo Linha obtidos através do XML passado.
	 */
	@SuppressWarnings("unchecked")
	public List<Linha> getLinhas(Element linhasElement, List<Coluna> colunas, boolean useBase64) throws Exception{
		List<Linha> linhas = new ArrayList<Linha>();
		Map<String,Object> totalColunas = new HashMap<String,Object>();
		
		List<?> linhasElements = linhasElement.getChildren();
		
		for(Iterator<?> ite = linhasElements.iterator(); ite.hasNext();) {
			Element linhaElement = (Element)ite.next();
			
			List<?> fields = linhaElement.getChildren();
			Map<String,Object> linha = new HashMap<String,Object>();
			int countColumn = 0;
			for(Iterator<?> ite2 = fields.iterator(); ite2.hasNext();) {
				Element fieldElement = (Element) ite2.next();
				// Fields map to columns by list position, not by the index attribute, so the
				// column list order must match each row's field order.
				Coluna col = colunas.get(countColumn);
				String valueAsString;
				if(useBase64)
					valueAsString = new String(Base64Impl.decode(fieldElement.getValue()));
				else
					valueAsString = fieldElement.getValue();
				
				valueAsString = StringUtils.getEmptyAsNull(valueAsString);
				Object value = !"undefined".equals(valueAsString) ? valueAsString : null;

				Object totalColumnValue = totalColunas.get(fieldElement.getName());
				if (totalColumnValue == null) {
					totalColunas.put(fieldElement.getName(), null);
				}
				
				if (valueAsString!=null && !"null".equals(valueAsString)) {
					if ("F".equals(col.getType())) {
						int decPosition = GridXLSUtils.getDecimalSepPosition(valueAsString); 
						if (decPosition>col.getMaxPrecision()) col.setMaxPrecision(decPosition);
						BigDecimal decDiv = BigDecimal.ONE;
						if (decPosition>0) decDiv = BigDecimal.TEN.pow(decPosition);
						
						String onlyNbrs = valueAsString.replaceAll("[^0-9-]","");
						try {
							value = new BigDecimal(onlyNbrs).divide(decDiv, BigDecimalUtil.MATH_CTX).doubleValue();
							totalColunas.put(fieldElement.getName(), 0.0);
						} catch(Exception e){}
					} else if ("I".equals(col.getType()) && !col.getFormatTime()) {
						// Dots and commas survive this filter, so "1234" parses but "1.234" does
						// not and stays as the original text.
						String onlyNbrs = valueAsString.replaceAll("[^0-9-\\.\\,]", "");
						try {
							value = new Long(onlyNbrs);
						} catch(Exception e){}
					}
				} else {
					value=null;
				}
				
				linha.put(fieldElement.getName(), value);
				countColumn++;
			}
			linhas.add(new Linha(linha));
		}
		
		if (totalColunas.size()>0) linhas.add(new Linha(totalColunas,true));

		for (Iterator ite = colunas.iterator(); ite.hasNext();) {
			Coluna col = (Coluna) ite.next();
			if (col.getType().equals("F")) {
				// Precision 0 becomes 2 and anything above 5 becomes 5; for example, 7 observed
				// decimals give "#,##0.00000", while 3 give "#,##0.000".
				if (col.getMaxPrecision()==0) col.setMaxPrecision(2);
				if (col.getMaxPrecision()>5) col.setMaxPrecision(5);
				
				StringBuffer mask = new StringBuffer();
				mask.append("#,##0.");
				mask.append(StringUtils.replicate("0", col.getMaxPrecision()));
				col.setMask(mask.toString());
			}
			
		}
		
		return linhas;
	}
}

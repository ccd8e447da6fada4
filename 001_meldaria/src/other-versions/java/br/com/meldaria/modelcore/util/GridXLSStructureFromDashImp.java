/*
 * Turns dashboard export XML, or tuple metadata, into the column and row objects that GridXLSUtils
 * uses to write a spreadsheet. Columns come first, from getColunas or getColunasMD. That same list
 * must then be passed to getLinhas, which matches each row field to a column by position and
 * converts text to Double or Long when the column type is "F" or "I". getLinhas also mutates those
 * columns: it raises each float column's maximum precision while reading values, and at the end it
 * sets a number mask from that precision. A totals row holding placeholder values is appended
 * after the data rows.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.GadgetResolver.TupleColumnMetadata;
import br.com.meldaria.modelcore.facades.GadgetResolver.TupleMetadata;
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
 * esta a implementação relativa ao XML do dashboard.
 *
 * @see GridXLSUtils
 */
public class GridXLSStructureFromDashImp implements GridXLSStructure {
    /**
     * Retorna a lista de objetos do tipo Coluna obtida através do XML passado.
     */
    @SuppressWarnings("unchecked")
    public List<Coluna> getColunas(Element colunasElement) throws Exception {
        List<Coluna> colunas = new ArrayList<Coluna>();
        List<?> colunasElements = colunasElement.getChildren();
        // Indexes follow document order from 1; the post-increment inside the constructor call
        // passes the same value to Coluna and getColumnName before advancing.
        int index = 1;
        for (Iterator<?> ite = colunasElements.iterator(); ite.hasNext(); ) {
            Element colunaElement = (Element) ite.next();
            String label = XMLUtils.getAttributeAsString(colunaElement, "label");
            String dataField = XMLUtils.getAttributeAsString(colunaElement, "id");

            int width = XMLUtils.getRequiredAttributeAsBigDecimal(colunaElement, "width").intValue();
            String align = XMLUtils.getRequiredAttributeAsString(colunaElement, "align").toString();
            String type = XMLUtils.getRequiredAttributeAsString(colunaElement, "type").toString();
            colunas.add(new Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index++)));
        }
        return colunas;
    }

    /**
     * Every metadata column gets width 150 and right alignment; a mask set here for a type "F"
     * column is later replaced when getLinhas runs on it.
     */
    public List<Coluna> getColunasMD(TupleMetadata md) throws Exception {
        List<Coluna> colunas = new ArrayList<Coluna>();
        int index = 1;
        for (Iterator ite = md.columns.iterator(); ite.hasNext(); ) {
            TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
            String label = col.label;
            String dataField = col.normalizedName;
            int width = 150;
            String align = "right";
            String type = col.uiType;
            Coluna column = new Coluna(label, dataField, width, index, align, type, GridXLSUtils.getColumnName(index++));
            if(!StringUtils.isEmpty(col.mask)){
                column.setMask(col.mask);
            }
            colunas.add(column);
        }
        return colunas;
    }

    /**
     * Retorna a lista de objetos do tipo Linha obtidos através do XML passado.
     */
    @SuppressWarnings("unchecked")
    public List<Linha> getLinhas(Element linhasElement, List<Coluna> colunas, boolean useBase64) throws Exception {
        List<Linha> linhas = new ArrayList<Linha>();
        Map<String, Object> totalColunas = new HashMap<String, Object>();

        List<?> linhasElements = linhasElement.getChildren();

        for (Iterator<?> ite = linhasElements.iterator(); ite.hasNext(); ) {
            Element linhaElement = (Element) ite.next();

            List<?> fields = linhaElement.getChildren();
            Map<String, Object> linha = new HashMap<String, Object>();
            int countColumn = 0;
            for (Iterator<?> ite2 = fields.iterator(); ite2.hasNext(); ) {
                Element fieldElement = (Element) ite2.next();
                // Field n of a row pairs with column n, so a row with more fields than columns
                // throws IndexOutOfBoundsException; field names, not column ids, become the row
                // map keys.
                Coluna col = colunas.get(countColumn);
                String valueAsString;
                if (useBase64) {
                    // The decoded bytes become a String in the platform default charset.
                    valueAsString = new String(Base64Impl.decode(fieldElement.getValue()));
                } else {
                    valueAsString = fieldElement.getValue();
                }

                valueAsString = StringUtils.getEmptyAsNull(valueAsString);
                Object value = valueAsString;

                // Putting null only ensures that each field name seen becomes a totals key; it
                // never overwrites a 0.0 already stored below.
                Object totalColumnValue = totalColunas.get(fieldElement.getName());
                if (totalColumnValue == null) {
                    totalColunas.put(fieldElement.getName(), null);
                }

                // The literal text "null" counts as no value, as does anything getEmptyAsNull
                // turned into null.
                if ((valueAsString != null) && (!"null".equals(valueAsString))) {
                    if ("F".equals(col.getType())) {
                        int decPosition = GridXLSUtils.getDecimalSepPosition(valueAsString);
                        if (decPosition > col.getMaxPrecision()) {
                            col.setMaxPrecision(decPosition);
                        }
                        BigDecimal decDiv = BigDecimal.ONE;
                        if (decPosition > 0) {
                            decDiv = BigDecimal.TEN.pow(decPosition);
                        }

                        // Example: if getDecimalSepPosition returns 2 for "1.234,56", the digits
                        // "123456" divided by 100 give 1234.56.
                        String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
                        try {
                            value = new BigDecimal(onlyNbrs).divide(decDiv, BigDecimalUtil.MATH_CTX).doubleValue();
                            // 0.0 marks a float column with at least one parsed value; on a parse
                            // failure the exception is ignored and the value stays the original
                            // text.
                            totalColunas.put(fieldElement.getName(), 0.0);
                        } catch (Exception ignored) {
                        }
                    } else if ("I".equals(col.getType())) {
                        // "1.234" becomes 1234L, while text that still won't parse, such as "" or
                        // "1-2", stays a String.
                        String onlyNbrs = valueAsString.replaceAll("[^0-9-]", "");
                        try {
                            value = new Long(onlyNbrs);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    value = null;
                }

                linha.put(fieldElement.getName(), value);
                countColumn++;
            }
            linhas.add(new Linha(linha));
        }

        // The totals row is appended whenever any row had a field.
        if (totalColunas.size() > 0) {
            linhas.add(new Linha(totalColunas));
        }

        for (Iterator ite = colunas.iterator(); ite.hasNext(); ) {
            Coluna col = (Coluna) ite.next();
            if (col.getType().equals("F")) {
                // Precision only grows, so reused Coluna objects keep an earlier maximum; a
                // precision of 0 becomes 2, and a precision of 3 yields the mask "#,##0.000".
                if (col.getMaxPrecision() == 0) {
                    col.setMaxPrecision(2);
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

package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.util.GridXLSStructureFromDashImp;
import br.com.meldaria.modelcore.util.GridXLSUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdom.Element;

public class GadgetResolver {
	
	
	/*******************************************************/
	/**Classes e variaveis de contexto estatico da classe**/
	/*******************************************************/
	public static class TupleMetadata {
		public Collection columns = new ArrayList();
		public Collection calculatedColumns = new ArrayList();
		/**
		 * This map is looked up by the accumulatedFrom value of accumulated columns to find the
		 * source column's index.
		 */
		private Map columnsByNormalizedName = new HashMap();
		
		TupleMetadata() {}
		
		/**
		 * Verifica se a tupla atual utiliza algum formatador condicional.
		 * @return TRUE, caso a tupla possua uma coluna que utilize formatador condicional. FALSE, caso contrário.
		 */		
		public boolean useCustomFormatter() {
			// Caso não tenha definido as colunas ainda.
			if (this.columns == null || this.columns.size() == 0)
				return false;
			// Caso exista algum formatador condicional, retorna true.
			for (Iterator ite = this.columns.iterator(); ite.hasNext(); ) {
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter == true)
					return true;
			}
			for (Iterator ite = this.calculatedColumns.iterator(); ite.hasNext(); ) {
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter == true)
					return true;
			}
			return false;
		}
		
	}	
	
	
	private String gadgetTitle;	
	/**
	 * SimpleDateFormat keeps mutable state, including the pattern applied per value, so this
	 * instance is tied to one thread at a time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat();
	private String gridToExportXLS;
	private ServiceContext ctxxls;
	
	
	/**
	 * Group 1 is copied as-is into the attribute. It is either "#" with six hex digits, or three
	 * hex digits without "#".
	 */
	private static Pattern REGEX_HEX_PATTERN_BACKGROUND = Pattern.compile( "background-color:(#[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})" );	
	/**
	 * The leading quote, pipe, whitespace or semicolon keeps "background-color:" from also
	 * matching as "color:". A "color:" at the very start of the string is therefore not captured.
	 */
	private static Pattern REGEX_HEX_PATTERN_COLOR = Pattern.compile( "[\\'|\\\"|\\s|;]+color:(#[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})" );	
	/**
	 * Only word characters are captured, so the value stops at the first dot, dash or slash.
	 */
	private static Pattern REGEX_IMG_SRC = Pattern.compile( "src:(\\w*)" );	
	
	
	private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";

	
	public static class TupleColumnMetadata {
		public String normalizedName;
		public String label;
		public String mask;
		
		private Class classType;
		public String uiType;
		private int columnIndex;
		private String accumulatedFrom;
		private BigDecimal accumulatedValue;
		private ConditionalFormatter conditionalFormatter;
		private ConditionalFormatter calcFieldsProcessor;
		private ConditionalAggregator conditionalAggregator;		
		private boolean useCustomFormatter = false;		
		public Element calculatedField;
		private ColorScale colorScale;
	}
	
	private void fillDataProviderTable(ResultSet rset, Element dataProviderElem, TupleMetadata md, int maxRows) throws Exception {		
		int size = 0;
		BigDecimal value;
		boolean hasColorScale = false;
		
		Element	rowFormatter = null;
		GridXLSStructureFromDashImp structure = null;
		List<GridXLSUtils.Coluna> colunas = null;
		Map<Short, CellStyle> cellStyles = null;
		Map<Integer, Integer> colorsIndex = null;
		Workbook book = null;
		DataFormat dataFormat = null;
		CellStyle style = null;
		if (gridToExportXLS != null) {
			structure = new GridXLSStructureFromDashImp();
			colunas = structure.getColunasMD(md);
			cellStyles = new HashMap<Short, CellStyle>();
			colorsIndex = new HashMap<Integer, Integer>();
			book = GridXLSUtils.buildLargeXLS( colunas, gadgetTitle );
			dataFormat = book.createDataFormat();
			style = book.createCellStyle();
		}
		int idxLinha = 0;
		
		while (rset.next()) {
			
			// The row that makes size equal maxRows is counted but not written, so at most
			// maxRows-1 rows are emitted. With maxRows = 101, 100 rows are written and "limited"
			// is set to "100" only when a 101st row exists. A maxRows of zero or less means no
			// limit.
			if (maxRows > 0 && maxRows == ++size) {
				dataProviderElem.setAttribute("limited", String.valueOf(maxRows-1));
				break;
			}
			Element row = new Element("row");
			if (md.useCustomFormatter())
				rowFormatter = new Element("rowFormatter");
			
			
			// Percorre todas as colunas processadas
			
			for (Iterator ite = md.columns.iterator(); ite.hasNext(); ) {
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				
				EscapedCharsElement colElem = new EscapedCharsElement(col.normalizedName);
				
				// Se for um campo acumulado
				
				if (col.accumulatedFrom != null) {			
					// The running total lives on the column metadata, so it carries from row to
					// row. Values 10, null, 5 emit "10", an empty element, then "15". Reusing this
					// TupleMetadata for another fill continues from the previous total.
					TupleColumnMetadata accFrom = (TupleColumnMetadata) md.columnsByNormalizedName.get(col.accumulatedFrom);
					try {
						BigDecimal v = rset.getBigDecimal(accFrom.columnIndex);
						if (v != null) {
							if (col.accumulatedValue == null)
								col.accumulatedValue = BigDecimal.ZERO;
							col.accumulatedValue = col.accumulatedValue.add(v);
							colElem.addContent(col.accumulatedValue.toString());
						}
					} catch (Exception e) {
						// Any failure here becomes CORE_E05301, including a non-numeric source
						// column or an accumulatedFrom name with no entry in
						// columnsByNormalizedName.
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05301", new Exception("N\u00e3o foi poss\u00edvel acumular valores do campo '" + col.label + "'.\n Verifique se os valores s\u00e3o n\u00famericos (inteiro, decimal ou moeda)."));
					}
					
				// Se for um campo simples.
					
				} else {
					
					if (col.classType == null)
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05300", new IllegalStateException("N\u00e3o foi poss\u00edvel encontrar a coluna '" + col.label + "', definida em 'level->[componente]->metadata->field@name(" + col.normalizedName + ")', na express\u00e3o 'level->[componente]->expression'."));
					
					// Se a coluna possuir um campo calculado, o valor exibido é obtido pelo formatador condicional
					if (!StringUtils.isEmpty(col.calculatedField)) {
						Object o = col.conditionalFormatter.evalCalculatedColumn(rset.getObject(col.columnIndex), rset);						
						if (o != null)							
							colElem.addContent(o.toString());
					}
					
					// Converte campos de data
					else if (Date.class.isAssignableFrom(col.classType)) {
						Timestamp t = rset.getTimestamp(col.columnIndex);						
						if (t != null) {
							// Dates always use dd/MM/yyyy HH:mm:ss, and col.mask is not applied.
							dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyyHHmmss);	
							colElem.setText(dateFormat.format(t));							
						}
						
						// Converte o Timestamp em Decimal, para ser adicionado nas escalas de cores
						if (col.colorScale != null) {
							try {								
								// The scale receives epoch milliseconds, so date columns are
								// compared on the same numeric axis as the second pass.
								value = new BigDecimal(t.getTime());
								col.colorScale.addValue(value);
								hasColorScale = true;
							} catch(NumberFormatException e) {}
						}
						
					}
					
					// Converte campos de Clob
					else if (Clob.class.isAssignableFrom(col.classType)) {
						Clob c = (Clob) rset.getObject(col.columnIndex);
						if (c != null) {
							// Lines are joined with "\n" and no trailing newline. readLine also
							// drops "\r", so CRLF text comes out as LF.
							BufferedReader reader = new BufferedReader(c.getCharacterStream());
							StringBuffer buf = new StringBuffer();
							String linha = reader.readLine();
							while (linha != null) {							
								buf.append(linha);
								linha = reader.readLine();
								if (linha != null)
									buf.append("\n");
							}
							colElem.addContent(buf.toString());
						}
					}
					
					// Converte demais campos
					else {
						Object o = rset.getObject(col.columnIndex);
						if (o != null) {
						 // For uiType "H" the value is rewritten as hours followed by two-digit
						 // minutes.
						 if ("H".equalsIgnoreCase(col.uiType)) {
							 o = normalizeHourField(o.toString());
						 }
						 colElem.addContent(o.toString());	
						}
						
						// Capta o campo e adiciona na escala de cores.
						if (col.colorScale != null) {
							try {
								value = new BigDecimal(o.toString());							
								col.colorScale.addValue(value);
								hasColorScale = true;
							} catch(NumberFormatException e) {}
						}
					}	
					
				}
				
				row.addContent(colElem);
				
				
				// Processa os formatadores condicionais (cores e somente ícone).
				
				if (col.useCustomFormatter) {
					String format = col.conditionalFormatter.eval(rset.getObject(col.columnIndex), rset);	
					if (format != null) {
						Element formatterCol = new Element(col.normalizedName);
						Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(format);				
						if (matcher.find())				
							formatterCol.setAttribute("background", matcher.group(1));
						matcher = REGEX_HEX_PATTERN_COLOR.matcher(format);	
						
						if (matcher.find())	{
							formatterCol.setAttribute("color", matcher.group(1));
						}
						
						matcher = REGEX_IMG_SRC.matcher(format);
						
						if (matcher.find())	{
							formatterCol.setAttribute("src", matcher.group(1));
						}
						// Bold and italic are detected by their closing tags only.
						boolean isBold = format.contains("</b>");
					    if(isBold) {
					    	formatterCol.setAttribute("fontWeight", "bold");
					    }
					    
					    boolean isItalic = format.contains("</i>");
					    if(isItalic) {
					    	formatterCol.setAttribute("fontStyle", "italic");
					    }
					    
					    boolean somenteIcone = format.contains("somente-icone:S");
					    if(somenteIcone) {
					    	formatterCol.setAttribute("somenteIcone", "S");
					    }
							
						// The full format string is kept as text, and the attributes above are
						// extracted from it.
						formatterCol.addContent(format);
						// rowFormatter is set here, because md.useCustomFormatter() returns true
						// whenever a regular column has useCustomFormatter set.
						rowFormatter.addContent(formatterCol);
						
					}
				}
				
			}
			// Fim for.
			
			
			// Percorre todos os campos calculados.
			
			for (Iterator ite = md.calculatedColumns.iterator(); ite.hasNext(); ) {
				
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				
				EscapedCharsElement colElem = new EscapedCharsElement(col.normalizedName);
				// Non-numeric results are replaced by zero before accumulation, display and color
				// scale. They therefore add 0 to a running total.
				Object o = col.calcFieldsProcessor.evalCalculatedColumn(null, rset);
				// Valores não numéricos são tratados como zero
				try {
					@SuppressWarnings("unused")
					BigDecimal mock = new BigDecimal(o.toString());
				} catch (NumberFormatException e) {
					o = BigDecimal.ZERO;
				}
				// Se for um campo acumulado
				
				if (col.accumulatedFrom != null) {
					if (o != null) {
						if (col.accumulatedValue == null)
							col.accumulatedValue = BigDecimal.ZERO;
						col.accumulatedValue = col.accumulatedValue.add(new BigDecimal(o.toString()));
						colElem.addContent(col.accumulatedValue.toString());
					}
				} else {					
					if (o != null) {
						colElem.addContent(o.toString());
					}
				}
				
				if (col.colorScale != null) {
					try {
						value = new BigDecimal(o.toString());
						col.colorScale.addValue(value);
						hasColorScale = true;
					} catch(NumberFormatException e) {}
				}
				
				row.addContent(colElem);
				
				if (col.useCustomFormatter) {
					try {
						// Calculated columns pass the numeric value to the formatter, not the raw
						// column object.
						value = new BigDecimal(o.toString());
						String format = col.conditionalFormatter.eval(value, rset);
						if (format != null) {
							Element formatterCol = new Element(col.normalizedName);
							Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(format);				
							if (matcher.find())				
								formatterCol.setAttribute("background", matcher.group(1));
							matcher = REGEX_HEX_PATTERN_COLOR.matcher(format);	
							if (matcher.find())	{
								formatterCol.setAttribute("color", matcher.group(1));
							}
							matcher = REGEX_IMG_SRC.matcher(format);	
							if (matcher.find())	{
								formatterCol.setAttribute("src", matcher.group(1));
							}
							boolean isBold = format.contains("</b>");
						    if(isBold) {
						    	formatterCol.setAttribute("fontWeight", "bold");
						    }
						    
						    boolean isItalic = format.contains("</i>");
						    if(isItalic) {
						    	formatterCol.setAttribute("fontStyle", "italic");
						    }
						    
						    boolean somenteIcone = format.contains("somente-icone:S");
						    if(somenteIcone) {
						    	formatterCol.setAttribute("somenteIcone", "S");
						    }
							
							formatterCol.addContent(format);
							rowFormatter.addContent(formatterCol);
						}
					} catch(NumberFormatException e) {}
				}			
				
			}
			
			// When exporting, rows go only to the workbook. dataProviderElem gets no rows and the
			// color-scale pass is skipped.
			if (gridToExportXLS != null) {
				GridXLSUtils.Linha linha = extractLinha(md, structure, colunas, row);
				GridXLSUtils.addLinhaToLargeXLS( style, colunas, linha, book, cellStyles, dataFormat, colorsIndex, idxLinha  );
				idxLinha++;
			} else {
				dataProviderElem.addContent(row);
				if (rowFormatter != null) {
					dataProviderElem.addContent(rowFormatter);
				}
			}
		}
		if (gridToExportXLS != null) {
			// The ResultSet is closed here only on the export path.
			rset.close();
			
			// For the file name, accents are replaced, spaces become underscores, special
			// characters are removed and apostrophes are stripped.
			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(gadgetTitle));
			StringUtils.replaceString( " " , "_",  bufTitulo, true );
			String fileNameXls = bufTitulo.toString() + ".xlsx";
			fileNameXls = StringUtils.removerCaracteresEspeciais(fileNameXls).replace("'", "");
			GridXLSUtils.downloadLargeXls( ctxxls, fileNameXls, book );
		} else 
			// Se deu match com algum campo com escala de cores, refaz a iteração do dataProviderElem, para avaliar os valores e aplicar a cor de fundo.
			if (hasColorScale) {		
				// A second pass is needed because avaliateValues is only called after every row's
				// value has been added to the scale. Each rowFormatter that sits right after its
				// row is taken out, updated and reinserted at the same index.
				for (int i = 0; i< dataProviderElem.getContentSize(); i++) {
					// Verifica se é uma linha
					Element fieldElem = (Element) dataProviderElem.getContent(i);			
					if ("row".equals(fieldElem.getName())) {
						// Verifica se deve atualizar a linha
						if ("rowFormatter".equals(((Element) dataProviderElem.getContent(i+1)).getName())) {
							rowFormatter = (Element) dataProviderElem.getContent(i+1);
							i++;
							dataProviderElem.removeContent(i);
						} else {					
							rowFormatter = new Element("rowFormatter");
						}
						
						for (Iterator<?> item = md.columns.iterator(); item.hasNext();) {
							
							TupleColumnMetadata col = (TupleColumnMetadata) item.next();
							String colValue;
							if (col.colorScale != null) {
								// Avalia o Timestamp como data, caso positivo converte em decimal.
								if (Date.class.isAssignableFrom(col.classType)) {
									// Values are read back from the row's text. Dates are parsed
									// from the dd/MM/yyyy HH:mm:ss text, and accumulated columns
									// give their running total, not the raw value.
									colValue = col.colorScale.avaliateValues(new BigDecimal((TimeUtils.buildTimestamp(fieldElem.getChildText(col.normalizedName)).getTime())));
								} else
									colValue = col.colorScale.avaliateValues(new BigDecimal(fieldElem.getChildText(col.normalizedName)));
								
								// Atualiza ou adiciona a cor de fundo nos dados do rowFormatter
								if (rowFormatter.getChild(col.normalizedName) != null) {
									rowFormatter.getChild(col.normalizedName).setText(colValue);
								} else {
									Element formatterCol = new Element(col.normalizedName);
									if (colValue != null) {
										Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(colValue);				
										if (matcher.find())				
											formatterCol.setAttribute("background", matcher.group(1));
										formatterCol.addContent(colValue);
										rowFormatter.addContent(formatterCol);
									}
								}
							}
						}
						
						for (Iterator<?> item = md.calculatedColumns.iterator(); item.hasNext();) {
							TupleColumnMetadata col = (TupleColumnMetadata) item.next();
							String colValue;
							if (col.colorScale != null) {
								colValue = col.colorScale.avaliateValues(new BigDecimal(fieldElem.getChildText(col.normalizedName)));
								
								// Atualiza ou adiciona a cor de fundo nos dados do rowFormatter
								if (rowFormatter.getChild(col.normalizedName) != null) {
									rowFormatter.getChild(col.normalizedName).setText(colValue);
								} else {
									Element formatterCol = new Element(col.normalizedName);
									if (colValue != null) {
										Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(colValue);				
										if (matcher.find())				
											formatterCol.setAttribute("background", matcher.group(1));
										formatterCol.addContent(colValue);
										rowFormatter.addContent(formatterCol);
									}
								}
							}						
						}
						dataProviderElem.addContent(i, rowFormatter);
					}				
				}
			}
		
		
	}
	
	
	private GridXLSUtils.Linha extractLinha(TupleMetadata md,
			GridXLSStructureFromDashImp structure, List<GridXLSUtils.Coluna> colunas,
			Element row) throws Exception {
		Element rowsElements = new Element("rows");
		Element rowsElem = new Element("row");
		// Cells are named c1, c2 and so on, in md.columns order. Calculated columns are not
		// exported.
		int columnIndex = 1;
		for (Iterator<?> item = md.columns.iterator(); item.hasNext();) {
			TupleColumnMetadata col = (TupleColumnMetadata) item.next();
			rowsElem.addContent(buildDataRow(col, columnIndex, row));
			columnIndex++;
		}
		rowsElements.addContent(rowsElem);
		// A single row is wrapped, so exactly the first Linha is taken.
		GridXLSUtils.Linha linha = (GridXLSUtils.Linha)structure.getLinhas(rowsElements, colunas, false).get(0);
		return linha;

	}
	
	private Object normalizeHourField(String vlr) {
		
		if (StringUtils.hasSpecialCharacter(vlr))
			return normalizeHourWithDotOrComma(vlr);
		else
			return normalizeHourWithoutDotOrComma(vlr);
		
		
	}

	/**
	 * The fraction is taken as part of an hour, with minutes floored. "1.5" gives "130" and ".5"
	 * gives "030". Zero or negative input gives "0".
	 */
	private String normalizeHourWithDotOrComma(String vlr) {
		int indexVirgula = vlr.contains(".") ? vlr.indexOf(".") : vlr.contains(",") ? vlr.indexOf(",") : 0;
		if (Double.valueOf(vlr) > 0) {
			Double decimalPart = Double.parseDouble("0" + vlr.substring(indexVirgula, vlr.length()));
			int minutes = (int) Math.floor(decimalPart * 60);
			
			int qtdHrs = 0;
			if (vlr.length() > 2) {
				qtdHrs = Integer.parseInt(vlr.substring(0, indexVirgula));
			}
			return String.valueOf(qtdHrs) + (minutes < 10 ? "0": "") + String.valueOf(minutes);
		}
		return "0";
		
	}
	
	/**
	 * The last two digits are minutes, and one overflow hour is carried. "130" gives "130", "75"
	 * gives "115", "199" gives "239", and "5" gives "005". Zero or negative input gives "0".
	 */
	private String normalizeHourWithoutDotOrComma(String vlr) {
		if (Double.valueOf(vlr) > 0) {
			int qtdHrs = 0;
			int qtdMin = 0;
			if (vlr.length() > 2) {
				qtdHrs = Integer.parseInt(vlr.substring(0, vlr.length() - 2));
				qtdMin = Integer.parseInt(vlr.substring(vlr.length() - 2));
			} else {
				qtdMin =  Integer.parseInt(vlr);
			}
			
			if (qtdMin > 59) {
				qtdHrs++;
				qtdMin-=60;
			}
			
			return String.valueOf(qtdHrs) + (qtdMin < 10 ? "0": "") + String.valueOf(qtdMin);
		}
		return "0";		
	}

	private Element buildDataRow(TupleColumnMetadata col, int columnIndex, Element linha) {
		String value = linha.getChildText(col.normalizedName);
		// Backslashes are written as "{*}" inside the CDATA value.
		if (value != null && value.indexOf("\\") > -1)
			value = value.replace("\\", "{*}");
		Element returnElem = new Element("c"+columnIndex);
		returnElem.addContent(XMLUtils.buildCDATAElement(col.normalizedName, value));
		return returnElem;
	}	
	
	/**
	 * This builds array-literal text, not JSON. Rows are comma-separated, and dates become "new
	 * Date(millis)", e.g. [new Date(0),12.5,"abc"]. Nulls become "", and there is no row limit.
	 */
	private void fillDataProviderPivotTable(ResultSet rset, Element dataProviderElem, TupleMetadata md) throws Exception {
		Element element = new Element("cdata");
		StringBuilder rows = new StringBuilder();
		boolean firstCommaFlag = false;
		while (rset.next()) {
			if (firstCommaFlag)
				rows.append(",");
			else
				firstCommaFlag = true;
			
			rows.append("[");
			
			for (Iterator ite = md.columns.iterator(); ite.hasNext(); ) {
				
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				
				if (Date.class.isAssignableFrom(col.classType)) {
					Date date = rset.getDate(col.columnIndex);
					if (date != null)
						rows.append("new Date(").append(date.getTime()).append(")");
					else
						rows.append("\"\"");
				} else if (Number.class.isAssignableFrom(col.classType)) {
					BigDecimal v = rset.getBigDecimal(col.columnIndex);
					if (v != null)
						rows.append(v.toString());
					else
						rows.append("\"\"");
				} else if (Clob.class.isAssignableFrom(col.classType)) {
					Clob c = (Clob) rset.getObject(col.columnIndex);
					if (c != null) {
						BufferedReader reader = new BufferedReader(c.getCharacterStream());
						StringBuffer buf = new StringBuffer();
						String linha = reader.readLine();
						// Unlike the grid path, CLOB lines are joined here with no separator.
						while (linha != null) {							
							buf.append(linha);
							linha = reader.readLine();
						}
						rows.append("\"").append(buf.toString().replace("\"", "\\\"")).append("\"");
					} else
						rows.append("\"\"");
				} else {
					Object o = rset.getObject(col.columnIndex);
					if (o != null)
						rows.append("\"").append(o.toString().replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")).append("\"");
					else
						rows.append("\"\"");
				}
				
				if (ite.hasNext())
					rows.append(",");
				
			}
			
			// Percorre todas as colunas calculadas processadas
			for (Iterator it = md.calculatedColumns.iterator(); it.hasNext(); ) {
				
				TupleColumnMetadata col = (TupleColumnMetadata) it.next();
				
				Object o = col.calcFieldsProcessor.evalCalculatedColumn(null, rset);
				
				// Each calculated value is prefixed with a comma so it follows the last regular
				// column.
				rows.append(",");
				if (o != null)
					rows.append("\"").append(o.toString().replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")).append("\"");
				else
					rows.append("\"\"");
			}
			
			rows.append("]");
		}
		
		element.addContent(rows.toString());
		
		dataProviderElem.addContent(element);
		
	}	
	
	private Element processChart(Element uiElem) throws Exception {
		
		// Only analise-rentabilidade is compared case-insensitively. The other tests use indexOf
		// on a fixed string, so a type is accepted if it occurs anywhere inside that string.
		String chartType = XMLUtils.getRequiredAttributeAsString(uiElem, "type");
		
		if ("analise-rentabilidade".equalsIgnoreCase(chartType))
			return processChartAnaliseRentabilidade(uiElem);
		else if ("gauge".indexOf(chartType) > -1)
			return processChartGauge(uiElem);
		else if ("bar;column;line;pizza;donut;funnel;area;bubble;scatter;radar;area-range".indexOf(chartType) > -1)
			return processCharts(uiElem);
		else
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05302", new Exception("Tipo de Chart desconhecido: " + chartType));
		
	}
	
}

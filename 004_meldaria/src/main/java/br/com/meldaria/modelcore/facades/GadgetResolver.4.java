package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import bsh.Interpreter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.jdom.Element;

public class GadgetResolver {
    
    /**
     * Walks an element tree depth-first. A subtree is skipped entirely when canTraverse rejects
     * its root. onLeaf is called only for elements with no child elements.
     */
    private static class LeafNavigator {
        
        private static interface Navigator {
            boolean canTraverse(Element elem);
            
            void onLeaf(Element elem) throws Exception;
        }

        LeafNavigator.Navigator nav;
        
        LeafNavigator(LeafNavigator.Navigator nav) {
            this.nav = nav;
        }
        
        @SuppressWarnings("unchecked")
        void traverse(Element elem) throws Exception {
            if (!nav.canTraverse(elem)) {
                return;
            }
            
            List children = elem.getChildren();
            if (children.isEmpty()) {
                nav.onLeaf(elem);
                
            } else {
                Iterator ite = children.iterator();
                while (ite.hasNext()) {
                    Element itemElem = (Element) ite.next();
                    
                    traverse(itemElem);
                }
            }
        }
    }
    
    private String gadgetTitle;

    /**
     * Holds per-instance formatting state. Its pattern is reapplied before each use.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat();

    private static String ACCUMULATED_SUFIX = "_ACC";
    
    private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";
    
    private static interface ParameterReplacer {
        String onParameter(String paramName, String ignoreMark) throws Exception;
    }


    private Element processCharts(Element uiElem) throws Exception {
        // Works on a deep copy, so the caller's element keeps its expression and unreplaced
        // parameters.
        uiElem = (Element) uiElem.clone();
        
        //Habilita ou desabilita o sobreposicionamento das barras de acordo com o parâmetro
        final String chartType = XMLUtils.getAttributeAsString(uiElem, "type");
        if ("bar".equals(chartType)) {
            // The flag is written only for bar charts and always as the literal "true" or "false".
            uiElem.setAttribute("allowOverlap", MGECoreParameter.getParameterAsBoolean("mge.core.sobrep.placavlr.grafico") ? "true" : "false");
        }
        
        Element expression = uiElem.getChild("expression");
        Element metadataElem = uiElem.getChild("metadata");

        // Verifica se a expressão está definida
        if (expression == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05304", new Exception("Expressão (SQL/Java BeanShell) não definida")); //$NON-NLS-1$
        }

        // Verifica se a metadada está definida
        if ("sql".equals(expression.getAttributeValue("type")) && (metadataElem == null)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05303", new Exception("Erro interno: Verifique as configurações da Expressão (SQL)")); //$NON-NLS-1$
        }
        
        // Verifica se a Série está definida
        final Collection<Element> serieList = XMLUtils.SimpleXPath.selectNodes(uiElem, "//series//serie"); //$NON-NLS-1$
        if (serieList.isEmpty()) {
            // Pie charts report the missing serie as a missing value field.
            if ("pizza".equals(chartType)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05306", new MGEModelException("Campo valor não definido")); //$NON-NLS-1$

            } else {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05305", new MGEModelException("Série não definida")); //$NON-NLS-1$
            }
        }
        
        // Verifica se os valores do redimensionamento são válidos
        final Element verticalAxis = uiElem.getChild("vertical-axis");
        if (verticalAxis != null && verticalAxis.getChild("linear") != null) {
            final Element linear = verticalAxis.getChild("linear");
            
            if (linear.getAttribute("vMinResizing") != null && linear.getAttribute("vMaxResizing") != null) {
                // Both attributes must be numeric text. Otherwise Double.valueOf throws
                // NumberFormatException.
                final Double minResizing = Double.valueOf(linear.getAttributeValue("vMinResizing"));
                final Double maxResizing = Double.valueOf(linear.getAttributeValue("vMaxResizing"));
                
                // Equal values are rejected too. The minimum must be strictly below the maximum.
                if (minResizing.compareTo(maxResizing) > -1) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05307", new Exception("O valor mínimo do redimensionamento vertical deve ser menor do que o máximo."));
                }
            }
        }
            
        // The expression is detached only after all checks pass. Its place in the output is taken
        // by the data-provider element appended below.
        final Element expElem = (Element) uiElem.getChild("expression").detach();
        final String expType = expElem.getAttributeValue("type"); //$NON-NLS-1$
        final Element dataProviderElem = new Element("data-provider"); //$NON-NLS-1$
        uiElem.addContent(dataProviderElem);

        final ParameterReplacer replacer = new DefaultParameterReplacer();

        if ("SQL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            final String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
            if (query != null) {

                // copia as colunas acumuladas dos metadados...
                processAccumulatedFields(metadataElem, serieList);

                final TupleMetadata md = buildTupleMetadata(metadataElem);
                buildDataProviderFromSQL(query, dataProviderElem, md, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source"))); //$NON-NLS-1$

            }

        } else if ("MANUAL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            buildManualDataProvider(expElem, dataProviderElem, replacer);

        } else if ("BSH".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            final Element  metaDataBsh = buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);
            // BSH gadgets may omit metadata. The metadata returned from the BSH step is used in
            // that case.
            if (metadataElem == null) {
                metadataElem = new Element("metadata").setContent((Element) metaDataBsh.detach()); //$NON-NLS-1$
            }

        } else {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05308", new Exception("Erro interno: 'chart->expression[type]' desconhecido para o gadget '" + this.gadgetTitle + "': " + expType)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Runs after the data provider is filled, because it reads the rows and appends a computed
        // value to each one.
        calculateRegressionAnalysis(uiElem, dataProviderElem);

        Element titleElem = uiElem.getChild("title"); //$NON-NLS-1$
        if (titleElem != null) {
            String labelText = StringUtils.getEmptyAsNull(titleElem.getTextTrim());
            if (labelText != null) {
                labelText = replaceOcurrencesOnText(labelText, replacer, true);
                uiElem.getChild("title").setText(labelText); //$NON-NLS-1$
            }
        }

        // Each element is detached and its generated replacement appended, so it ends up as the
        // last child of its serie.
        final Iterator ite = serieList.iterator();
        while (ite.hasNext()) {
            Element serieElem = (Element) ite.next();
            Element refreshDetailsElem = serieElem.getChild("refresh-details"); //$NON-NLS-1$
            if (refreshDetailsElem != null) {
                refreshDetailsElem = (Element) refreshDetailsElem.detach();
                serieElem.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
            }

            Element onClickElem = serieElem.getChild("on-click"); //$NON-NLS-1$
            if (onClickElem != null) {
                onClickElem = (Element) onClickElem.detach();
                serieElem.addContent(generateOnClickElement(onClickElem, replacer));
            }

            Element onClickLauncherElem = serieElem.getChild("on-click-launcher"); //$NON-NLS-1$
            if (onClickLauncherElem != null) {
                onClickLauncherElem = (Element) onClickLauncherElem.detach();
                serieElem.addContent(generateOnClickLauncherElement(onClickLauncherElem, replacer));
            }
        }

        LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
            public boolean canTraverse(Element elem) {
                // The test is a substring search on the whole list string, not an exact name
                // match. Any element whose name occurs anywhere in it is skipped along with its
                // subtree, for example "data", "click" or "meta". Text under skipped elements
                // keeps its parameter marks.
                return ("metadata;on-click;data-provider".indexOf(elem.getName()) < 0); //$NON-NLS-1$
            }

            public void onLeaf(Element elem) throws Exception {
                replaceOcurrencesOnElementText(elem, replacer);
            }
        });
        // Runs last, so text in the generated refresh-details and launcher elements also gets
        // parameter replacement. on-click and data-provider subtrees are left as generated.
        nav.traverse(uiElem);

        return uiElem;
    }

	private void calculateRegressionAnalysis(Element uiElem, Element dataProviderElem) throws Exception {
		if (uiElem == null || uiElem.getChild("series") == null)
			return;

		// Only the first set under series with type "stacked" and regressionAnalysis "linear" is
		// used.
		Element stackedRegressionAnalysis = (Element) XMLUtils.SimpleXPath.selectSingleNode(uiElem.getChild("series"), "/set", new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element elem) {
				String type = XMLUtils.getAttributeAsString(elem, "type");
				String regressionMethod = XMLUtils.getAttributeAsString(elem, "regressionAnalysis");
				return "stacked".equals(type) && "linear".equals(regressionMethod);
			}
		});

		if (stackedRegressionAnalysis == null || stackedRegressionAnalysis.getChildren() == null)
			return;

		List<String> yFieldNames = new ArrayList();
		for (Object stackedSerie : (List) stackedRegressionAnalysis.getChildren()) {
			String yFieldName = ((Element) stackedSerie).getChildText("yField");
			// Serie yFields carry a "$" prefix, but data-provider row children use the bare column
			// name.
			yFieldNames.add(yFieldName.replace("$", ""));
		}

		List<Element> rows = dataProviderElem.getChildren();

		SimpleRegression regression = new SimpleRegression();
		int i = 0;
		int qtdPeriodosRegressaoL = 4;
		LinkedHashMap<Integer, Double> values = new LinkedHashMap();

		for (Element row : rows) {
			// This is read again on every row, so the last row's QTDPERLINEAR wins. The default 4
			// survives only when there are no rows. Every row must carry the column.
			qtdPeriodosRegressaoL = XMLUtils.getContentChildAsBigDecimal(row, "QTDPERLINEAR").intValue();

			// Only the first stacked yField with a non-empty value counts for a row. Rows where
			// all of them are empty add no point, so the regression x is the position among rows
			// that have a value, not the row position.
			for (String yField : yFieldNames) {
				// Every row must have a child for each yField reached before the first non-empty
				// one. A missing child stops here with an exception.
				String valueStr = row.getChild(yField).getValue();
				if (!StringUtils.isEmpty(valueStr)) {
					values.put(i++, Double.valueOf(valueStr));
					break;
				}
			}
		}

		// Only the most recent points are fitted. For example, 10 values and QTDPERLINEAR 4 fit x
		// = 6, 7, 8 and 9. With 3 values and 4 periods, x = 0 to 2 are fitted.
		qtdPeriodosRegressaoL = Math.min(qtdPeriodosRegressaoL, values.size());

		for (int j = i - qtdPeriodosRegressaoL; j < i; j++) {
			regression.addData(j, ((Double) values.get(Integer.valueOf(j))).doubleValue());
		}

		// With fewer than two collected values no series, metadata field or row values are added.
		if (i < 2)
			return;

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<serie type=\"line\" circle-intersection=\"true\" dashed-line=\"true\">  ");
		strBuilder.append("<xField>$PERIODOAPRE</xField>   ");
		strBuilder.append("<yField>$REGRESSION_ANALYSIS_VALUE</yField>   ");
		strBuilder.append("<display>Linear (Realizado)</display>   ");
		strBuilder.append("<color>0x30</color>   ");
		strBuilder.append("<dataLabels label=\"Linear (Realizado)\" selected=\"false\" bind-serie-visibility=\"true\"/>  ");
		strBuilder.append("</serie> ");
		uiElem.getChild("series").addContent(XMLUtils.stringToElement(strBuilder.toString()));

		strBuilder = new StringBuilder();
		strBuilder.append(
				"<field name=\"REGRESSION_ANALYSIS_VALUE\" label=\"Linear (Realizado)\" type=\"F\" visible=\"true\" useFooter=\"false\" />");
		uiElem.getChild("metadata").addContent(XMLUtils.stringToElement(strBuilder.toString()));

		// A prediction is written for every row, including rows outside the fitted window, which
		// therefore get extrapolated values.
		for (i = 0; i < rows.size(); i++) {
			Element row = (Element) rows.get(i);
			row.addContent(new EscapedCharsElement("REGRESSION_ANALYSIS_VALUE")
					.addContent(String.valueOf(regression.predict(i))));
		}
	}

    /**
     * Same flow as charts, but it requires categories instead of series and runs no accumulation
     * or regression step.
     */
    private Element processTreeMap(Element uiElem) throws Exception {
        uiElem = (Element) uiElem.clone();
        
        Element expression = uiElem.getChild("expression");
        Element metadataElem = uiElem.getChild("metadata");

        // Verifica se a expressão está definida
        if (expression == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05310", new Exception("Expressão (SQL/Java BeanShell) não definida")); //$NON-NLS-1$
        }

        // Verifica se a metadada está definida
        if ("sql".equals(expression.getAttributeValue("type")) && metadataElem == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05309", new Exception("Erro interno: Verifique as configurações da Expressão (SQL/Java BeanShell)")); //$NON-NLS-1$
        }
        
        // Verifica se a categoria está definida
        String xPathNodes = "//categories//category";//$NON-NLS-1$
        final Collection<Element> listNodes = XMLUtils.SimpleXPath.selectNodes(uiElem, xPathNodes);
        if (listNodes.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05311", new MGEModelException("Categoria não definida")); //$NON-NLS-1$
        }

        // Built before the expression type is known, so it runs even for MANUAL and BSH gadgets.
        final TupleMetadata md = buildTupleMetadata(metadataElem);
            
        final Element expElem = (Element) uiElem.getChild("expression").detach();
        final String expType = expElem.getAttributeValue("type"); //$NON-NLS-1$
        final Element dataProviderElem = new Element("data-provider"); //$NON-NLS-1$
        uiElem.addContent(dataProviderElem);

        final ParameterReplacer replacer = new DefaultParameterReplacer();

        if ("SQL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            final String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
            if (query != null) {
                buildDataProviderFromSQL(query, dataProviderElem, md, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source"))); //$NON-NLS-1$
            }

        } else if ("MANUAL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            buildManualDataProvider(expElem, dataProviderElem, replacer);

        } else if ("BSH".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);

        } else {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05312", new Exception("Erro interno: 'chart->expression[type]' desconhecido para o gadget '" + this.gadgetTitle + "': " + expType)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        
        // Verifica se a ação está definida
        final Element action = uiElem.getChild("action");//$NON-NLS-1$
        // The action element is optional. Its handlers are regenerated the same way as a chart
        // serie's.
        if (action != null) {
            Element refreshDetailsElem = action.getChild("refresh-details"); //$NON-NLS-1$
            if (refreshDetailsElem != null) {
                refreshDetailsElem = (Element) refreshDetailsElem.detach();
                action.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
            }

            Element onClickElem = action.getChild("on-click"); //$NON-NLS-1$
            if (onClickElem != null) {
                onClickElem = (Element) onClickElem.detach();
                action.addContent(generateOnClickElement(onClickElem, replacer));
            }

            Element onClickLauncherElem = action.getChild("on-click-launcher"); //$NON-NLS-1$
            if (onClickLauncherElem != null) {
                onClickLauncherElem = (Element) onClickLauncherElem.detach();
                action.addContent(generateOnClickLauncherElement(onClickLauncherElem, replacer));
            }
        }

        LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
            public boolean canTraverse(Element elem) {
                return ("metadata;on-click;data-provider".indexOf(elem.getName()) < 0); //$NON-NLS-1$
            }

            public void onLeaf(Element elem) throws Exception {
                replaceOcurrencesOnElementText(elem, replacer);
            }
        });
        nav.traverse(uiElem);

        return uiElem;
    }
    @SuppressWarnings("unchecked")
    private void processAccumulatedFields(Element metadataElem, Collection<Element> serieList) throws Exception {
        Set accumulatedFields = new HashSet();
        Iterator ite = serieList.iterator();
        while (ite.hasNext()) {
            Element serieElem = (Element) ite.next();
            List fields = serieElem.getChildren();
        
            Iterator ite2 = fields.iterator();
            while (ite2.hasNext()) {
                Element fieldElem = (Element) ite2.next();
                
                boolean accumulated = XMLUtils.getAttributeAsBoolean(fieldElem, "accumulated"); //$NON-NLS-1$
                if (accumulated) {
                    // For serie text "$VALUE", "VALUE" is collected and the text becomes
                    // "$VALUE_ACC". The serie is renamed even when no metadata field named VALUE
                    // exists to be copied.
                    accumulatedFields.add(fieldElem.getText().replaceAll("\\$", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    fieldElem.setText(fieldElem.getText() + ACCUMULATED_SUFIX);
                }
            }
        }

        // copia as colunas acumuladas do XML para o metadados...
        ite = accumulatedFields.iterator();
        while (ite.hasNext()) {
            final String accumulatedField = (String) ite.next();
            // Only the first metadata field with a matching name is copied. If there is no match,
            // nothing is added for that column.
            final Element fieldMetada = (Element) XMLUtils.SimpleXPath.selectSingleNode(metadataElem, "//field", new XMLUtils.SimpleXPath.Filter() { //$NON-NLS-1$
                public boolean accept(Element elem) {
                    final String fieldName = XMLUtils.getAttributeAsString(elem, "name"); //$NON-NLS-1$
                    return (fieldName != null) && (fieldName.equals(accumulatedField));
                }
            });
            
            if (fieldMetada != null) {
                Element accFieldMetada = (Element) fieldMetada.clone();

                String type = accFieldMetada.getAttributeValue("type"); //$NON-NLS-1$
                // Only integer (I), decimal (F) and currency (C) columns can be accumulated.
                if (!"I".equals(type) && !"F".equals(type) && !"C".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05313", new Exception("Não é possivel acumular valor de série definida com coluna de tipo diferente de numérico (inteiro, decimal e moeda): " + accumulatedField)); //$NON-NLS-1$
                }

                // The copy is renamed to match the "_ACC" serie text. accumulatedFrom keeps the
                // source column name.
                accFieldMetada.setAttribute("name", accumulatedField + ACCUMULATED_SUFIX); //$NON-NLS-1$
                // cria referência do campo que possui valores acumulados
                accFieldMetada.setAttribute("accumulatedFrom", accumulatedField); //$NON-NLS-1$
                metadataElem.addContent(accFieldMetada);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Element buildDataProviderFromBSH(Element expElem, Element dataProviderElem, Element uiElem) throws Exception {
        Interpreter bsh = null;
        try {
            bsh = initializeInterpreter();
            final BSHEnv env = (BSHEnv) bsh.get("__env"); //$NON-NLS-1$
            env.uiElement = uiElem; // necessário para acessar campos definidos no gadget
            
            final Object bshResult = evalBshExpression(expElem, bsh);
            
            // monta as colunas
            final TupleMetadata md = buildTupleMetadata(uiElem.getChild("metadata")); //$NON-NLS-1$
            
            if (bshResult instanceof NativeSql) {
                buildDataProviderFromSQL(null, dataProviderElem, md, null, (NativeSql) bshResult);
                
            } else if (bshResult instanceof Collection) {
                final Iterator ite = ((Collection) bshResult).iterator();
                while (ite.hasNext()) {
                    final Object rowItem = (Object) ite.next();
                    if (!(rowItem instanceof Object[])) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05316", new Exception("Expressão BSH para DataProvider deveria retornar Collection<Object[]>, no entanto um (ou mais) elementos é do tipo '" + ((rowItem == null) ? ("null") : (rowItem.getClass().getName())) + "'.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }

                    // Rows may have more values than metadata columns; the extra trailing values
                    // are ignored. Values map to columns by position.
                    if (((Object[]) rowItem).length < md.columns.size()) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05317", new Exception("Expressão BSH para DataProvider resultou em uma ou mais linhas com menos colunas do que o previsto no elemento Metadata.")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    
                    final Element rowElem = new Element("row"); //$NON-NLS-1$
                    int colIndex = 0;
                    final Iterator ite2 = md.columns.iterator();
                    while (ite2.hasNext()) {
                        final TupleColumnMetadata col = (TupleColumnMetadata) ite2.next();
                        final EscapedCharsElement colElem = new EscapedCharsElement(col.normalizedName);
                        final Object colValue = ((Object[]) rowItem)[colIndex++];
                        if (colValue instanceof Date) {
                            // Dates always use the fixed dd/MM/yyyy HH:mm:ss pattern, whatever
                            // mask the column declares. A null value leaves the column element
                            // empty.
                            dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyyHHmmss);
                            colElem.setText(dateFormat.format((Date)colValue));
                        } else {
                            if (colValue != null) {
                                colElem.addContent(colValue.toString());
                            }
                        }
                        
                        rowElem.addContent(colElem);
                    }
                    dataProviderElem.addContent(rowElem);
                }
                
            } else {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05315", new Exception("Expressão BSH para DataProvider deveria retornar Collection<Object[]> ou NativeSql, mas retornou " + ((bshResult == null) ? ("null") : (bshResult.getClass().getName())))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            
            // This is the gadget's own metadata element, which may be null when the gadget defines
            // none.
            return uiElem.getChild("metadata");
            
        } catch (Exception e) {
            e.printStackTrace();
            throw SKError.registry(TSLevel.ERROR, "CORE_E05314", new Exception("Erro ao avaliar expressão BSH para o gadget '" + this.gadgetTitle + "': " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } finally {
            // The "sql" object of the interpreter is reset on success and on failure alike.
            if (bsh != null) {
                final EasySQL esql = (EasySQL) bsh.get("sql"); //$NON-NLS-1$
                esql.reset();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void buildManualDataProvider(final Element expElem, final Element dataProviderElem, final ParameterReplacer replacer) throws Exception {
        // Rows are copies, so the detached expression keeps its original text. Every top-level
        // content item is cast to a row element.
        List rows = (List) expElem.cloneContent();
        Iterator ite = rows.iterator();
        while (ite.hasNext()) {
            Element row = (Element) ite.next();
            Iterator ite2 = row.getChildren().iterator();
            while (ite2.hasNext()) {
                Element colElem = (Element) ite2.next();
                String text = StringUtils.getEmptyAsNull(colElem.getTextTrim());
                if (text != null) {
                    // Parameter marks in each non-empty cell are replaced before the row joins the
                    // data provider.
                    text = replaceOcurrencesOnText(text, replacer);
                    colElem.setText(text);
                }
            }
            dataProviderElem.addContent(row);
        }
    }

    /**
     * Column descriptions for building data-provider rows. Calculated columns are kept apart from
     * query columns.
     */
    public static class TupleMetadata {
        public Collection columns = new ArrayList();
        public Collection calculatedColumns = new ArrayList();
        private Map columnsByNormalizedName = new HashMap();
        
        TupleMetadata() {
        }

        public boolean useCustomFormatter() {

            // With no regular columns this returns false without looking at calculated columns.
            if (columns == null || columns.size() == 0) {
                return false;
            }
            for (Iterator ite = columns.iterator(); ite.hasNext();) {
                TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
                if (col.useCustomFormatter) {
                    return true;
                }
            }
            for (Iterator ite = calculatedColumns.iterator(); ite.hasNext();) {
                TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
                if (col.useCustomFormatter) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class TupleColumnMetadata {
        public String normalizedName;
        public String label;
        public String mask;
        private Class classType;
        public String uiType;
        private int columnIndex;
        private String accumulatedFrom;
        private BigDecimal accumulatedValue;
        private GadgetResolver.ConditionalFormatter conditionalFormatter;
        private GadgetResolver.ConditionalFormatter calcFieldsProcessor;
        private GadgetResolver.ConditionalAggregator conditionalAggregator;
        private boolean useCustomFormatter = false;
        public Element calculatedField;
        private ColorScale colorScale;
    }
}

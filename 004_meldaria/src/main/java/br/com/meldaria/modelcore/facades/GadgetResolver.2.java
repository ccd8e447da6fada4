package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.CentralCertificacaoRelatorios;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class GadgetResolver {

	private JdbcWrapper jdbc;
	private String gadgetTitle;
	private String specificDatasource;

	private String gridToExportXLS;
	
	private boolean isEmbeddedGadGet;

    private static String translatedDefaultDatasourceName;
    static {
        translatedDefaultDatasourceName = StringUtils.getEmptyAsNull(System.getProperty("skw.datasource.gadget"));
    }

	public static class TupleMetadata {
        public Collection columns = new ArrayList();
        public Collection calculatedColumns = new ArrayList();
        private Map columnsByNormalizedName = new HashMap();

        TupleMetadata() {           
        }
        
        /**
         * True if any regular or calculated column asks for a custom formatter.
         */
        public boolean useCustomFormatter() {
    		if(columns == null || columns.size() == 0) return false;
    		Iterator ite = columns.iterator();
    		while(ite.hasNext()) {
    			TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
    			if(col.useCustomFormatter)
    				return true;
    		}
    		ite = calculatedColumns.iterator();
    		while(ite.hasNext()) {
    			TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
    			if(col.useCustomFormatter)
    				return true;
    		}
    		return false;
        }
    } //TupleMetadata

    private static class DataAcess {
	    private JdbcWrapper jdbc;
	    private String command;
	    private boolean canClose;

	    /**
	     * Closes only connections this class opened itself (canClose). The shared jdbc field is
	     * left open for its owner.
	     */
	    private static void close(DataAcess da) {
	        if (da != null && da.canClose)
                JdbcWrapper.closeSession(da.jdbc);
        }
    }

	private interface ParameterReplacer {
	    public String onParameter(String parameterName, String defaultValue) throws Exception;
	}

	private Element processGrid(Element uiElem, String elementName) throws Exception {
		Element expElem = uiElem.getChild("expression");
		String expType = expElem.getAttributeValue("type");
		Element result = new Element(elementName);

		result.setAttribute("id",uiElem.getAttributeValue("id"));
		
		if(uiElem.getAttributeValue("nroColuna") != null) {
			result.setAttribute("nroColuna",uiElem.getAttributeValue("nroColuna"));
		}
		
		if(uiElem.getAttributeValue("tamTexto") != null) {
			result.setAttribute("tamTexto",uiElem.getAttributeValue("tamTexto"));
		}

		if(uiElem.getAttributeValue("entityName") != null) {
			result.setAttribute("entityName",uiElem.getAttributeValue("entityName"));
		}
		
		if(uiElem.getAttributeValue("multiplaSelecao") != null) {
			result.setAttribute("multiplaSelecao",uiElem.getAttributeValue("multiplaSelecao"));
		}
		
		Element metadataElem = uiElem.getChild("metadata");
		
		// Only ag-grid rejects field names containing '.', and every offending name is listed in a
		// single error.
		if(elementName.equals("ag-grid") && metadataElem != null) {
			ArrayList<String> fieldNamesInvalidados = new ArrayList();
			Iterator ite = metadataElem.getChildren().iterator();
			while(ite.hasNext()) {
				Element child = (Element) ite.next();
				String nameField = child.getAttributeValue("name");
				boolean containsDot = StringUtils.isNotEmpty(nameField) && nameField.contains(".");
				if(containsDot) {
					fieldNamesInvalidados.add(nameField);
				}
			}
			
			if(!fieldNamesInvalidados.isEmpty() && fieldNamesInvalidados.size() > 0) {
				String msgErr = "O(s) campo(s) "+StringUtils.joinArray(fieldNamesInvalidados.toArray(), ", ")+" possuem o "
						+ "caractere . no nome na qual não é permitido.";
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E06000",new Exception(msgErr));
			}
		}
		
		// Missing metadata is tolerated only for BSH expressions, which build their own. A null or
		// other type fails here.
		if(metadataElem == null) {
			if(!"BSH".equalsIgnoreCase(expType))
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E05298",new Exception("Erro interno: O gadget não foi configurado, por favor, " +
						"configure e solicite a visualização novamente." +
						" (Elemento 'grid->metadata')"));
			metadataElem = new Element("metadata");
		}	//metaData
		else
			metadataElem = (Element) metadataElem.clone();
		Element dataProviderElem = new Element("data-provider");
		// Added before it is filled. Later changes to metadataElem and dataProviderElem still
		// appear in result because they are the same objects.
		result.addContent(metadataElem);
		result.addContent(dataProviderElem);

        Element onClickElem = uiElem.getChild("on-click");
        ParameterReplacer replacer = new DefaultParameterReplacer();

        if(onClickElem != null) {
            result.addContent(generateOnClickElement(onClickElem, replacer));
        }

        Element onClickLauncherElem = uiElem.getChild("on-click-launcher");

        if(onClickLauncherElem != null) {
            result.addContent(generateOnClickLauncherElement(onClickLauncherElem, replacer));
        }

        Element refreshDetailsElem = uiElem.getChild("refresh-details");

        if(refreshDetailsElem != null) {
            result.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
        }

		//expression
        if("SQL".equalsIgnoreCase(expType)) {
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if(query != null) {

				TupleMetadata md = buildTupleMetadata(metadataElem);
                // Pivot tables and XLS exports are never truncated; every other grid gets the
                // dashboard row limit.
                int maxRows = ("pivot-table".equals(elementName) || gridToExportXLS != null)?0:
	                    MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard");

				buildDataProviderFromSQL(query, dataProviderElem, md,
						StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source")), elementName,
                        maxRows);
			}
		}
        else if("BSH".equalsIgnoreCase(expType)) {
            Element metaDataBsh = buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);

            // Detached first, because JDOM refuses content that still has a parent.
            metadataElem.setContent(metaDataBsh.detach());
        }
        else throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E05299",new Exception("Erro interno: 'grid->expression[type]' desconhecido para o gadget '"+
				gadgetTitle+"': "+expType));

        Element title = generateTitleElement(uiElem, replacer);
        if(title != null)
            result.addContent(title);

		return result;
	}

    private Element buildDataColumn(Element col, int columnIndex){
        Element columnElem = new Element("column");
        columnElem.setAttribute("index",String.valueOf(columnIndex));
        columnElem.setAttribute("label",col.getAttributeValue("label"));
        columnElem.setAttribute("width",String.valueOf(150)); //TODO:Colocar informação do tamanho do campo aqui.
        columnElem.setAttribute("align","right"); //TODO alterar o tamanho baseado no conteúdo, do tipo,...
        columnElem.setAttribute("id", col.getAttributeValue("name"));
        // Type "C" in any case is reported as "F"; every other type passes through unchanged.
        columnElem.setAttribute("type","C".equalsIgnoreCase(col.getAttributeValue("type"))?"F":col.getAttributeValue("type"));

        //TODO: COlocar outros props aqui.

        return columnElem;
    }

	private void buildPromptParamFromSQL(String query, Element paramElem, String dsName) throws Exception {
        NativeSql sql = null;
        JapeSession.SessionHandle hnd = null;
        DataAcess da = null;

        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);


            da = getDataAcess(dsName, query);
            sql = new NativeSql(da.jdbc);
            sql.appendSql(da.command);
            removeCommentByBank(sql);
            ResultSet rset = sql.executeQuery();

            // Each row must expose VALUE and LABEL columns; null values become empty strings.
            while(rset.next()){
                Element item = new Element("item");
                Object value = rset.getObject("VALUE");
                Object label = rset.getObject("LABEL");
                String valueAsString = value != null ? value.toString() : "";
                String labelAsString = label != null ? label.toString() : "";
                item.setAttribute("value", valueAsString);
                item.setAttribute("label", labelAsString);
                paramElem.addContent(item);
            }

        }finally {
            NativeSql.releaseResources(sql);
            JapeSession.close(hnd);
            DataAcess.close(da);
        }
    }

	private void buildDataProviderFromSQL(String query, Element dataProviderElem,
		TupleMetadata md, String dsName) throws Exception {
        // Both nulls resolve to the NativeSql/elementName overload, since null cannot bind to int,
        // so maxRows ends up 0 (no limit).
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, null, null);
	}

    private void buildDataProviderFromSQL(String query, Element dataProviderElem,
                TupleMetadata md, String dsName, String elementName, int maxRows) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, null, elementName, maxRows);
    }

	private void buildDataProviderFromSQL(String query, Element dataProviderElem,
		TupleMetadata md, String dsName, NativeSql sql) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, sql, null);
	}

    private void buildDataProviderFromSQL(String query, Element dataProviderElem,
            TupleMetadata md, String dsName, NativeSql sql, String elementName) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, sql, elementName, 0);
    }

	private void buildDataProviderFromSQL(String query, Element dataProviderElem,
		TupleMetadata md, String dsName, NativeSql sql, String elementName, int maxRows) throws Exception {
		JapeSession.SessionHandle hnd = null;
        DataAcess da = null;
			
		try {

            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);

			// When a prepared NativeSql is passed in, query and dsName are ignored and da stays
			// null, so nothing extra is closed.
			if (sql == null) {
                da = getDataAcess(dsName, query);
                sql = new NativeSql(da.jdbc);
                sql.appendSql(da.command);
            }

            // Named parameters that are never given a value are bound as null instead of failing.
            sql.setFillNamedParametersWithNull(true);
			// A maxRows of 0 or less means no limit. Otherwise one extra row is requested: a limit
			// of 500 asks for 501 rows. The incremented value is what fillDataProviderTable
			// receives.
			if(maxRows > 0) {
                maxRows++;
			    sql.setMaxRows(maxRows);
			}


			injectEnvParametersOnSQL(sql);

			removeCommentByBank(sql);

			ResultSet rset = sql.executeQuery();

			// Must run before filling, because the fill methods read the completed column
			// metadata.
			completeTupleMetadata(rset.getMetaData(), md);

			if("pivot-table".equals(elementName))
				fillDataProviderPivotTable(rset, dataProviderElem, md);
			else
			    fillDataProviderTable(rset, dataProviderElem, md, maxRows);
		}
		finally {
		    NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
            DataAcess.close(da);
		}
	}

    /**
     * Picks the connection and SQL text for a query. A non-null specificDatasource always
     * overrides dsName. The default datasource is redirected to the "skw.datasource.gadget"
     * connection unless the gadget is embedded. Only the default path rewrites the command through
     * CentralCertificacaoRelatorios.
     */
    private DataAcess getDataAcess(String dsName, String command) throws Exception {
        DataAcess da = new DataAcess();

        if (specificDatasource != null)
            dsName = specificDatasource;

        if (DataSourceDescriptor.isDefaultDs(dsName)) {
            if (translatedDefaultDatasourceName != null && !isEmbeddedGadGet) {
                da.jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(translatedDefaultDatasourceName);
                da.canClose = true;
            } else
                da.jdbc = jdbc;
            da.command = CentralCertificacaoRelatorios.replaceQuery(CentralCertificacaoRelatorios.addSQLPlaceHolder(command.toString()),
                    true);
        } else {
            da.jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
            da.command = command;
            da.canClose = true;
        }
        return da;
    }

}

package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.ConditionalFormatterRule;
import br.com.meldaria.modelcore.dashboard.CustomRule;
import br.com.meldaria.modelcore.dashboard.EmptyRule;
import br.com.meldaria.modelcore.dashboard.RangeRule;
import br.com.meldaria.modelcore.dashboard.RelationalOperator;
import br.com.meldaria.modelcore.dashboard.RelationalRule;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class GadgetResolver {
	private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
	private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";

	private SimpleDateFormat dateFormat = new SimpleDateFormat();

	private DatawareHouse datawareHouse;
	
	/**
	 * Codes compared with a field's "type" attribute. UNKNOWN marks columns found only in the
	 * result set.
	 */
	private interface UITypes{
		String INTEGER = "I";
		String STRING = "S";
		String DECIMAL = "F";
		String DATE = "D";
		String DATE_TIME = "T";
		String TIME = "H";
		String CURRENCY = "C";
		String UNKNOWN = "X";
	}

	public static class TupleMetadata {
		public Collection columns = new ArrayList();
		public Collection calculatedColumns = new ArrayList();
		private Map columnsByNormalizedName = new HashMap();
		
		TupleMetadata(){
		}
		
		public boolean useCustomFormatter() {
			// With no regular columns this returns false without looking at calculated columns.
			if(columns == null || columns.size()==0) return false;
			Iterator ite = columns.iterator(); 
			while(ite.hasNext()){
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				if(col.useCustomFormatter) return true;
			}
			ite = calculatedColumns.iterator(); 
			while(ite.hasNext()){
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				if(col.useCustomFormatter) return true;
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
		private ConditionalFormatter conditionalFormatter;
		private ConditionalFormatter calcFieldsProcessor;
		private ConditionalAggregator conditionalAggregator;
		private boolean useCustomFormatter = false;
		public Element calculatedField;
		private ColorScale colorScale;
	}

	private TupleMetadata buildTupleMetadata(Element metadata) throws Exception{
		TupleMetadata tpMd = new TupleMetadata();
		Iterator ite = metadata.getChildren("field").iterator();

		while(ite.hasNext()){
			Element fieldElem = (Element) ite.next();

			TupleColumnMetadata col = new TupleColumnMetadata();
			col.normalizedName = fieldElem.getAttributeValue("name");
			col.label = fieldElem.getAttributeValue("label");
			col.uiType = fieldElem.getAttributeValue("type");
			col.accumulatedFrom = fieldElem.getAttributeValue("accumulatedFrom");
			col.mask = fieldElem.getAttributeValue("mask");
			col.calculatedField = fieldElem.getChild("calculated");
			
			List<Element>  formatters = fieldElem.getChildren("formatter");
			if(formatters.size()>0)
			{
				col.conditionalFormatter = new ConditionalFormatter(col.uiType);
				col.useCustomFormatter = true;
			}

			// A colorScale formatter adds no rule, and a later colorScale replaces an earlier one.
			// useCustomFormatter stays true even when every formatter is a colorScale.
			for(Element formatter: formatters) {
				if(formatter.getAttribute("colorScale") != null){
					col.colorScale = new ColorScale(formatter, col.normalizedName, col.uiType);
				}else{
					col.conditionalFormatter.addRule(formatter);
				}
			}
			
			List<Element>  aggregates = fieldElem.getChildren("aggregates");
			if(aggregates.size()>0)
			{
				col.conditionalAggregator = new ConditionalAggregator(col.uiType);
			}

			for(Element aggregator: aggregates) {
				col.conditionalAggregator.addAggregates(aggregator);
				
			}
			if(!StringUtils.isEmpty(col.calculatedField))
			{
				col.calcFieldsProcessor = new ConditionalFormatter(col.uiType);
				col.calcFieldsProcessor.rules.add(new CustomRule(col.calculatedField));
			}

			// Calculated fields are kept out of columnsByNormalizedName. A result set column with
			// the same name therefore becomes a separate UNKNOWN column.
			if(fieldElem.getChild("calculated")!=null)
			{
				tpMd.calculatedColumns.add(col);
			}
			else
			{
				tpMd.columns.add(col);
				tpMd.columnsByNormalizedName.put(col.normalizedName, col);
			}
		}

		return tpMd;
	}

	private void completeTupleMetadata(ResultSetMetaData rsmd, TupleMetadata tpMd) throws Exception{
		for(int i=1; i<= rsmd.getColumnCount(); i++){
			String normalizedName = rsmd.getColumnLabel(i);
			
			// normaliza o nome: remove acentos e troca espacos por "_"
			StringBuffer lblBuf = new StringBuffer();
			lblBuf.append(normalizedName);
    		StringUtils.replaceAccentuatedChars(lblBuf);
		    StringUtils.replaceString(" ", "_", lblBuf, true);
		    normalizedName = lblBuf.toString();
			
			// Result set columns not declared in the metadata are appended with type UNKNOWN and
			// the raw label. columnIndex is JDBC's 1-based position.
			TupleColumnMetadata colMd = (TupleColumnMetadata) tpMd.columnsByNormalizedName.get(normalizedName);
			if(colMd == null){
				colMd = new TupleColumnMetadata();
				colMd.normalizedName = normalizedName;
				colMd.label = rsmd.getColumnLabel(i);
				colMd.uiType = UITypes.UNKNOWN;
				tpMd.columns.add(colMd);
				tpMd.columnsByNormalizedName.put(colMd.normalizedName, colMd);
			}
			// Throws if the driver reports a class name that cannot be loaded.
			colMd.classType = Class.forName(rsmd.getColumnClassName(i));
			colMd.columnIndex = i;
		}
		
	}
	
	
	
	private static class ConditionalFormatter{
		String uiType;
        List<ConditionalFormatterRule> rules = new ArrayList<ConditionalFormatterRule>();

        public ConditionalFormatter(String uiType){
        		this.uiType = uiType;
        }

        public void addRule(Element formatter) throws Exception{

        	// Only the first attribute found, in this order, creates a rule. An element with none
        	// of them adds nothing.
        	if(formatter.getAttribute("greaterThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.GREATER, uiType));
        	} else if(formatter.getAttribute("lessThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.LESS, uiType));
        	} else if(formatter.getAttribute("greaterEqualThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.GREATER_EQUAL, uiType));
        	} else if(formatter.getAttribute("lessEqualThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.LESS_EQUAL, uiType));
        	} else if(formatter.getAttribute("equalThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.EQUAL, uiType));
        	} else if(formatter.getAttribute("notEqualThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.NOT_EQUAL, uiType));
        	} else if(formatter.getAttribute("between") != null){
        		rules.add(new RangeRule(formatter, true, uiType));
        	} else if(formatter.getAttribute("notBetween") != null){
        		rules.add(new RangeRule(formatter, false, uiType));
        	} else if(formatter.getAttribute("isEmpty") != null){
        		// Only the exact text "true" builds a positive EmptyRule; any other value builds
        		// the negated one.
        		if(formatter.getAttributeValue("isEmpty").equals("true") )
        			rules.add(new EmptyRule(formatter, true));
        		else{
        			rules.add(new EmptyRule(formatter, false));
        		}
        	} else if(formatter.getAttribute("formula") != null){
            		rules.add(new CustomRule(formatter));
        	}
        }

        public String eval(Object value, ResultSet rs) throws Exception{
                if(rules == null) return null;

                // Rules run in insertion order and the first match wins. CustomRule gets the row
                // first so its formula can read other columns.
                for(ConditionalFormatterRule rule : rules){
                		if(rule instanceof CustomRule){ // se eh custom, recebe os campos do resultset...
                			((CustomRule)rule).setResultSet(rs);
                		}
                        // Newlines are dropped and repeated runs of the same whitespace character
                        // are collapsed. For example, "a   b" becomes "a b", but a tab followed by
                        // a space is kept.
                        if(rule.matches(value)) return rule.getStyle().replaceAll("\n", "").replaceAll("(\\s)\\1+", "$1"); // remover quebras de linha e espacoes redundantes
                }


                return null;
        }
        
    	public Object evalCalculatedColumn(Object object, ResultSet rset) throws Exception {
			// Only the first CustomRule is evaluated. Without one, the result is null.
			for(ConditionalFormatterRule rule : rules){
        		if(rule instanceof CustomRule){ // se eh custom, recebe os campos do resultset...
        			((CustomRule)rule).setResultSet(rset);
        			return rule.eval(object);
        		}
    		}
			return null;
		}
    }	
    
    private static class ConditionalAggregator{
		private List<String> aggregates = new ArrayList<String>();
		private String uiType;
		private String aggregatorText;
		private String aggregatorPersonalized;

        public ConditionalAggregator(String uiType){
        		this.uiType = uiType;
        }

        public void addAggregates(Element aggregator) throws Exception{

        	// Only the value of the first attribute present is stored, not which aggregate it was.
        	if(aggregator.getAttribute("sum") != null){
        		aggregates.add(aggregator.getAttribute("sum").getValue());
        	} else if(aggregator.getAttribute("avg") != null){
        		aggregates.add(aggregator.getAttribute("avg").getValue());
        	} else if(aggregator.getAttribute("min") != null){
        		aggregates.add(aggregator.getAttribute("min").getValue());
        	} else if(aggregator.getAttribute("max") != null){
        		aggregates.add(aggregator.getAttribute("max").getValue());
        	} else if(aggregator.getAttribute("per") != null){
        		aggregates.add(aggregator.getAttribute("per").getValue());
        		// The text and personalized values are kept only when a personalized child exists.
        		// A later "per" element overwrites earlier ones.
        		if(aggregator.getChildText("personalized") != null){
        			aggregatorText = aggregator.getChildText("text");
        			aggregatorPersonalized = aggregator.getChildText("personalized");
        		}
        	}
        }
    }	

	private class DefaultParameterReplacer implements ParameterReplacer {
		String acceptPrefixes;

		@Override
		public String onParameter(String pName, String prefix) throws Exception {
			Object pValue=null;
			String pType="";
			if(prefix.equals(":")){
				if(resolvedDetailParams!=null && resolvedDetailParams.containsKey(pName)){
					pValue = resolvedDetailParams.get(pName);
					// Every map that holds pName must also hold pName+"_TYPE", or toString fails.
					// Only the detail map may be null; the onClick and prompt maps must be
					// non-null once detail misses.
					pType = resolvedDetailParams.get(pName+"_TYPE").toString().toLowerCase() ;
				} else if(resolvedOnClickParams.containsKey(pName)){
					pValue = resolvedOnClickParams.get(pName);
					pType = resolvedOnClickParams.get(pName+"_TYPE").toString().toLowerCase();
				}else if(resolvedPromptParams.containsKey(pName)){
					pValue = resolvedPromptParams.get(pName);
					pType = resolvedPromptParams.get(pName+"_TYPE").toString().toLowerCase();
				}
				
			} else if(prefix.equals("$")){
				// A name that itself starts with "$" goes to the data warehouse. Otherwise UI
				// local vars win over local vars, and an unresolved name yields null.
				if(pName.startsWith("$")){ // variavel realmente global
					pValue = datawareHouse.getVariable(pName);
				} else if(resolvedUILocalVars.containsKey(pName)){
					pValue = resolvedUILocalVars.get(pName);
				} else if(resolvedLocalVars.containsKey(pName)){
					pValue = resolvedLocalVars.get(pName);
				}
			}
			if(pValue instanceof Date){
				// The formatter is shared by both replacers, so the pattern is re-applied on every
				// call. Only the type "datetime" keeps the time part.
				dateFormat.applyPattern("datetime".equals(pType)?DEFAULT_MASK_ddMMyyyyHHmmss:DEFAULT_MASK_ddMMyyyy);
				pValue = dateFormat.format(pValue);
			}
			return pValue!=null?pValue.toString():null;
		}
	}
	
	private class AnaliseRentabilidadeParameterReplacer implements ParameterReplacer {
		String acceptPrefixes;

		@Override
		public String onParameter(String pName, String prefix) throws Exception {
			Object pValue=null;
			String pType="";
			if(prefix.equals(":")){
				if(resolvedDetailParams!=null && resolvedDetailParams.containsKey(pName)){
					pValue = resolvedDetailParams.get(pName);
					pType = resolvedDetailParams.get(pName+"_TYPE").toString().toLowerCase() ;
				} else if(resolvedOnClickParams.containsKey(pName)){
					pValue = resolvedOnClickParams.get(pName);
					pType = resolvedOnClickParams.get(pName+"_TYPE").toString().toLowerCase();
				}else if(resolvedPromptParams.containsKey(pName)){
					pValue = resolvedPromptParams.get(pName);
					pType = resolvedPromptParams.get(pName+"_TYPE").toString().toLowerCase();
				}
				
			} else if(prefix.equals("$")){
				if(pName.startsWith("$")){ // variavel realmente global
					pValue = datawareHouse.getVariable(pName);
				} else if(anaRelResolvedUILocalVars.containsKey(pName)){
					pValue = anaRelResolvedUILocalVars.get(pName);
				} else if(resolvedUILocalVars.containsKey(pName)){
					pValue = resolvedUILocalVars.get(pName);
				}else if(resolvedLocalVars.containsKey(pName)){
					pValue = resolvedLocalVars.get(pName);
				}
			}
			if(pValue instanceof Date){
				dateFormat.applyPattern("datetime".equals(pType)?DEFAULT_MASK_ddMMyyyyHHmmss:DEFAULT_MASK_ddMMyyyy);
				pValue = dateFormat.format(pValue);
			}
			return pValue!=null?pValue.toString():null;
		}
		
	}
	
	public interface GridExporterCallBack {
		String getGridId();
		void doCallBack(Element uiElement) throws Exception;
	}
	
	/**
	 * Only the grid id is stored; no callback object is kept.
	 */
	public void setGridExporterCallBack(String gridToExportXLS){
		this.gridToExportXLS = gridToExportXLS;
	}
	
	private static class LeafNavigator {
		LeafNavigator.Navigator nav;

		LeafNavigator(Navigator nav){
			this.nav = nav;
		}

		void traverse(Element elem) throws Exception{
			// A false canTraverse prunes the whole subtree. onLeaf fires only for childless
			// elements, depth-first in document order.
			if(!nav.canTraverse(elem)) return;

			List children = elem.getChildren();
			if(children.isEmpty()){
				nav.onLeaf(elem);
			} else {
				Iterator ite = children.iterator();
				while(ite.hasNext()){
					traverse((Element)ite.next());
				}
			}
		}

		private interface Navigator {
			boolean canTraverse(Element elem);
			void onLeaf(Element elem) throws Exception;
		}
	}
	
	private interface ParameterReplacer {
		String onParameter(String pName, String prefix) throws Exception;
	}

	
	private static class DataAcess {
		private JdbcWrapper jdbc;
		private String command;
		private boolean canClose;

		private static void close(DataAcess da){
			// Sessions with canClose false are left open; a null argument is ignored.
			if(da != null && da.canClose)
				JdbcWrapper.closeSession(da.jdbc);
		}
	}

	private class DatawareHouse{
		NativeSql sql;
		Map alreadyResolved = new HashMap();

		/**
		 * This uses the outer jdbc at construction time, so jdbc must be assigned before a
		 * DatawareHouse is created. The subquery picks the value with the latest DTALTER.
		 */
		DatawareHouse() {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT VAR.NOMEVAR,VAR.TIPOSAIDA,VRE.VALOR");
			sql.appendSql(" FROM TMDVAR VAR");
			sql.appendSql(" LEFT JOIN TMDVRE VRE ON (VAR.CODVAR = VRE.CODVAR)");
			sql.appendSql(" WHERE");
			sql.appendSql(" VAR.NOMEVAR = :NOMEVAR AND");
			sql.appendSql(" (VRE.CODVAR IS NULL OR VRE.DTALTER = (");
			sql.appendSql("    SELECT MAX(VRE2.DTALTER) FROM TMDVRE VRE2 WHERE VRE2.CODVAR = VRE.CODVAR");
			sql.appendSql(" ))");
			sql.setReuseStatements(true);
		}

		/**
		 * Resolve variavel global com base no DW.
		 *
		 * @param name - Nome da variavel.
		 * @return o valor com tipo respeitado. No caso de data retorna um Timestamp.
		 */
		private Object getVariable(String name) throws Exception{
			ResultSet rset = null;
			try{
				if(alreadyResolved.containsKey(name)){
					return alreadyResolved.get(name);
				}

				// The query uses the upper-cased name, but the cache is keyed by the name as
				// given, so "$a" and "$A" are cached separately even though they hit the same
				// variable.
				sql.setNamedParameter("NOMEVAR", name.toUpperCase());
				rset = sql.executeQuery();

				Object result=null;
				if(rset.next()){
					// The LEFT JOIN returns a row even for a variable with no value. An empty
					// VALOR turns into a null result rather than an error.
					String valor = StringUtils.getEmptyAsNull(rset.getString("VALOR"));
					if(valor != null){
						String tipo = rset.getString("TIPOSAIDA"); // D,R = data; F,I,H = numerico; S = texto
						if("D-R".indexOf(tipo) > -1){
							// For D and R the stored value is read as epoch milliseconds. For
							// example, "86400000" becomes a Timestamp one day after the epoch.
							result =  new Timestamp(Long.valueOf(valor).longValue());
						} else {
							if("F-I".indexOf(tipo) > -1){
								result =  new BigDecimal(valor);
							} else {
								if("H".equals(tipo)){
									result = new BigDecimal(valor);
								} else { // tipo S e outros nao previstos
									if("S".equals(tipo)){
										result = valor;
									} else {
										throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05347", new Exception("Variável de BI com tipo não suportado: " + tipo));
									}
								}
							}
						}
					}
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05346", new Exception("Variável de BI não encontrada: "+name));
				}

				// Null results are cached too, since the lookup uses containsKey. Errors thrown
				// above are never cached, so an unknown variable is queried again on every call.
				alreadyResolved.put(name, result);
				return result;
			} finally {
				if(rset != null) rset.close();
			}
		}
	}

	private static String COMMMENT_ORACLE = "BI_ORACLE";
	private static String COMMMENT_SQLSERVER = "BI_SQLSERVER";
	
	private JdbcWrapper jdbc;
	private Map resolvedPromptParams;
	private Map resolvedOnClickParams;
	private Map resolvedDetailParams;
	private Map resolvedLocalVars;
	private Map resolvedUILocalVars;
	private Map anaRelResolvedUILocalVars;
	private String gridToExportXLS;

	/**
	 * Abstrai o acesso ao elemento de UI que
	 * corresponde ao pacote de script.
	 */
	public class BSHEnv {
		public Element uiElement;

		public Object getParam(String name){
			if(resolvedDetailParams!=null && resolvedDetailParams.containsKey(name)){
				return resolvedDetailParams.get(name);
			} else	if(resolvedOnClickParams.containsKey(name)){
				return resolvedOnClickParams.get(name);
			} else if(resolvedPromptParams.containsKey(name)){
				return resolvedPromptParams.get(name);
			}
			return null;
		}

		/**
		 * Unlike AnaliseRentabilidadeParameterReplacer, this lookup never consults the anaRel UI
		 * vars.
		 */
		public Object getVar(String name) throws Exception{
			if(name.startsWith("$")){
				return datawareHouse.getVariable(name);
			} else if(resolvedUILocalVars.containsKey(name)){
				return resolvedUILocalVars.get(name);
			} else if(resolvedLocalVars.containsKey(name)){
				return resolvedLocalVars.get(name);
			}
			return null;
		}

		/**
		 * A value set here is shadowed in getVar by a UI local var with the same name.
		 */
		public void setVar(String name, Object value) throws Exception{
			resolvedLocalVars.put(name, value);
		}
	}
	
	private void removeCommentByBank(NativeSql sql) throws Exception{
		// Dialect 0 takes the BI_ORACLE tag. Every other dialect takes BI_SQLSERVER.
		if(jdbc.getDialect() == 0){
			sql.removeSQLComment(COMMMENT_ORACLE);
		} else {
			sql.removeSQLComment(COMMMENT_SQLSERVER);
		}
	}	
	
}

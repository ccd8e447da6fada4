/*
 * Builds the SQL text of a hierarchical report from a FormatadorRelatorioVO, using a
 * ReportMetaDataProvider to resolve field descriptions into expressions, tables and join
 * conditions. buildSQL first calls buildQuery for the chosen fields, then adds the tables and
 * joins needed by fields named in the filter. It writes SELECT, FROM and WHERE, an optional
 * seller-restriction block, the compiled filter, GROUP BY and ORDER BY. compileFilters turns the
 * free filter text into SQL whose prompts become numbered $P{Pn} parameters, which are handed to
 * the provider in text order. Each buildSQL call replaces metadadosCampos, camposOrdem and
 * bufFiltros, so their getters reflect the latest build, and setDateGroupingType only has effect
 * when called before buildSQL.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.FormatadorRelatorioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.report.MGECriteriaParameter;
import br.com.meldaria.modelcore.report.RelatoriosEstaticos;
import br.com.meldaria.modelcore.report.RelatoriosEstaticos.RelatorioEstaticoInfo;
import br.com.meldaria.modelcore.report.quickreport.util.AdjustsMaskUtil;
import br.com.meldaria.modelcore.util.MGEReportBuilder.MGECampoRelatorioWrapper;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.RegexUtils;
import com.meldaria.util.regex.RegexUtils.GroupIterator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MGEQueryBuilder {
	
	/**
	 * Public markers written into the generated SQL. The start and end markers bracket the
	 * seller-restriction block, and the list marker stands where the seller codes go inside each
	 * CODVEND IN clause.
	 */
	public static final String MARCA_INICIO_FILTRO_VENDEDORES = "${inicio.filtro.vendedores}";
	public static final String MARCA_FIM_FILTRO_VENDEDORES = "${fim.filtro.vendedores}";
	public static final String MARCA_LISTA_VENDEDORES = "${lista.vendedores}";
	
	/**
	 * Matches an expression that calls SUM, AVG, MIN, COUNT or MAX. Group 1 is greedy, so it
	 * captures all text before the last such name. isAggregate uses that group to reject calls
	 * nested after a SELECT, as in a subquery.
	 */
	private static final Pattern FUNCOES_AGREGACAO_PATTERN = Pattern.compile("^(.*\\b)(?:SUM|AVG|MIN|COUNT|MAX)\\b\\s*\\(.+$",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Matches any text that contains SELECT as a whole word. buildSQL uses it to keep subquery
	 * columns out of GROUP BY.
	 */
	private static final Pattern SUB_CONSULTA_PATTERN = Pattern.compile(".*\\bSELECT\\b.*",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Matches a literal date written between '#' signs, with optional single quotes around it.
	 * Group 1 is the date text without the '#' signs.
	 */
	private static final Pattern LITERAL_DATE_PATTERN = Pattern.compile("'?#([^#]+)#'?");
	
	/**
	 * Matches :DATn in any case. The filter scanners rewrite it as __DATn__ around the "::" token
	 * removal so that its colon is not paired as a field-name delimiter, and replaceNames turns it
	 * back afterwards.
	 */
	private static final String DAT_REGEX = "(?i)\\:DAT([0-9]+)";

	static {
        // Registers report programs whose fields come from bundled XML definitions.
        // loadCampoRelatorio checks this registry before querying the RelatorioHierarquico entity.
        RelatoriosEstaticos.load("ESTRCTB2", "ESTRCTB2.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        RelatoriosEstaticos.load("BASRUSU", "BASRUSU.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        RelatoriosEstaticos.load("BASRBAI", "BASRBAI.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        RelatoriosEstaticos.load("BASRCID", "BASRCID.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        RelatoriosEstaticos.load("BASRENDE", "BASRENDE.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        RelatoriosEstaticos.load("BASRCOT", "BASRCOT.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        RelatoriosEstaticos.load("FINRTOP", "FINRTOP.xml");
        RelatoriosEstaticos.load("FINRNATR", "FINRNATR.xml");
        RelatoriosEstaticos.load("BASRCUS", "BASRCUS.xml");
        RelatoriosEstaticos.load("FINRTTIT", "FINRTTIT.xml");
    }
    
	/**
	 * Supplies everything that depends on the caller: the lookup of a field by description, SQL
	 * alias naming, the filter text, the sink for compiled parameters, the literal-date mode and
	 * the current user.
	 */
	public static interface ReportMetaDataProvider{
		MGECampoRelatorioWrapper getCampoRelatorioByDescricao(String programa, String descricao) throws Exception;
		String normalizeFieldName(String name,boolean isCustomReport);
		String getFilterExpression(FormatadorRelatorioVO relatorioVO);
		void putAllCriteriaParams(@SuppressWarnings("rawtypes") Collection params);
		boolean useLiteralDateAsParameter();
		AuthenticationInfo getAuthInfo();
	}
	
	private ReportMetaDataProvider metadataProvider;
	/**
	 * Wrappers of the selected fields from the last buildSQL, in SELECT order.
	 * buildSQLWithExtraParams reads this list.
	 */
	private ArrayList<MGECampoRelatorioWrapper> metadadosCampos;
	/**
	 * RelatorioHierarquicoVOs of the resolved ORDER BY fields from the last buildSQL, in the order
	 * they appear in ORDEM.
	 */
	private List camposOrdem;
	/**
	 * Compiled filter of the last buildSQL, wrapped in parentheses when it is not empty.
	 */
	private StringBuffer bufFiltros;
	/**
	 * Date grouping code, one of D, W, M, Q or Y. Null disables date grouping, and other values
	 * leave date expressions unchanged.
	 */
	private String dateGroupingType;
	/**
	 * Each parameter found by extractCommonParameters. The list is cleared at the start of every
	 * call, so it holds only the last filter's parameters.
	 */
	private List<MGECriteriaParameter> filtersMetadata;
	
	public MGEQueryBuilder(ReportMetaDataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
		this.filtersMetadata = new ArrayList<MGECriteriaParameter>();
	}
	
	
	
	
	/**
	 * Runs buildSQL and returns a map with the SQL StringBuffer under "sql". It also holds a
	 * "fieldMetaData" list with one map per selected field, in SELECT order, giving sqlName,
	 * description and type. The list depends on buildSQL having just refreshed metadadosCampos.
	 */
	public Map<String, Object> buildSQLWithExtraParams(FormatadorRelatorioVO relatorioVO, boolean replaceAccents) throws Exception{
		Map<String, Object> info = new HashMap<String, Object>();
		List<Map<String, String>> fieldDataMetadataList = new ArrayList<Map<String, String>>();
		
		StringBuffer sql = buildSQL(relatorioVO, replaceAccents);
		info.put("sql", sql);
		
		for (MGECampoRelatorioWrapper campoWrapper : metadadosCampos) {
			Map<String, String> fieldMetadata = new HashMap<String, String>();
			RelatorioHierarquicoVO vo = campoWrapper.getCampoRelatorioVO();
			
			String sqlName = campoWrapper.getSQLName();
			String description = vo.getDESCRICAO();
			String type = vo.getTIPO();
			
			fieldMetadata.put("sqlName", sqlName);
			fieldMetadata.put("description", description);
			fieldMetadata.put("type", type);
			
			fieldDataMetadataList.add(fieldMetadata);
		}
			
		info.put("fieldMetaData", fieldDataMetadataList);
		return info;		
	}
	
	/**
	 * Assembles the full query in this order: SELECT, FROM, WHERE joins, seller block, filter,
	 * GROUP BY and ORDER BY. Later parts rely on connector strings ("SELECT ", " WHERE ", " GROUP
	 * BY ") that switch to ", " or " AND " after their first use.
	 */
	public StringBuffer buildSQL(FormatadorRelatorioVO relatorioVO, boolean replaceAccents) throws Exception {
		String programa = relatorioVO.getTIPO();
		String escolhidos = relatorioVO.getESCOLHIDOS();
		@SuppressWarnings("deprecation")
        boolean isOracle = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;
		StringBuffer sql = new StringBuffer();
		// replaceAccents reaches normalizeFieldName as its isCustomReport flag and controls how
		// the quoted column aliases are named.
		Map report = this.buildQuery(programa, escolhidos, isOracle,replaceAccents);
		ArrayList campos = (ArrayList) report.get("campos");		
		Map tabelas = (Map) report.get("tabelas");
		Map ligacoes = (Map) report.get("ligacoes");
		boolean usaAgregacao = false;
		Collection groupByFields = new ArrayList();
		String resumo = relatorioVO.getRESUMO();
		String camposSelect = null;
		String strFiltro = metadataProvider.getFilterExpression(relatorioVO);
		Map<String, String> camposDatas = new HashMap<String, String>();
		
		Map aliasesTGFCOM = new HashMap();
		// The eleventh-position character of RESUMO (index 9) selects DISTINCT. For example, a
		// RESUMO of length 10 ending in "I" produces "SELECT DISTINCT ". Shorter or missing values
		// give a plain SELECT.
		if ((resumo != null) && (resumo.length() > 9)) {
			camposSelect = resumo.substring(9, 10).trim().equals("I") ? "SELECT DISTINCT " : "SELECT ";
		} else {
			camposSelect = "SELECT ";
		}
		
		// The list is rebuilt on every call, so getMetadadosCampos never mixes fields from two
		// builds.
		metadadosCampos = new ArrayList<MGEReportBuilder.MGECampoRelatorioWrapper>();
		
		for(Iterator ite = campos.iterator(); ite.hasNext();) {
			MGECampoRelatorioWrapper campoWrapper = (MGECampoRelatorioWrapper) ite.next();
			metadadosCampos.add(campoWrapper);
			
			RelatorioHierarquicoVO vo = campoWrapper.getCampoRelatorioVO();
			String strExp = vo.getEXPRESSAO();
			if (strExp != null) {
				strExp = strExp.trim();
			}
			
			StringBuffer expressao = new StringBuffer(strExp);
			// On non-Oracle databases, string fields of type S are wrapped in
			// RTRIM(CONVERT(VARCHAR(8000), ...)) in the SELECT list only. The GROUP BY list below
			// uses the unwrapped strExp.
			if (!isOracle && "S".equals(vo.getTIPO())) { //$NON-NLS-1$
				expressao.insert(0, " RTRIM(CONVERT(VARCHAR(8000), ").append(")) "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			sql.append(camposSelect);
			// A date field of type D or T, when a grouping is set, is selected truncated to the
			// period. Its expression is stored in camposDatas so GROUP BY can emit the same
			// truncated form.
			if ("D-T".indexOf(vo.getTIPO()) > -1 && dateGroupingType != null) {
				String strExpressao = expressao.toString();
				camposDatas.put(strExpressao, null);
				
				sql.append(buildFieldFromGroupingType(isOracle, strExpressao));
			}
			else {
				sql.append(expressao.toString());
			}
			
			// Each column is aliased with the provider's normalized SQL name in double quotes.
			// ORDER BY refers back to these aliases.
			sql.append(" As \"").append(campoWrapper.getSQLName()).append("\"");
			camposSelect = ", ";
			
			// A single aggregate column switches on GROUP BY. Non-aggregate columns go into the
			// GROUP BY list unless they contain a SELECT, because a subquery cannot be grouped as
			// written.
			if (isAggregate(strExp)) {
				usaAgregacao = true;
			}
			else {
				Matcher m = SUB_CONSULTA_PATTERN.matcher(strExp);
				
				if (!m.find()) {
					groupByFields.add(strExp);
				}
			}
		}	
					
		String camposFrom = " FROM ";
		// Adds to the table map the tables needed by fields written as ::name:: inside the filter,
		// even when those fields are not selected.
		this.buildTabelasFiltros(tabelas, strFiltro, programa);		
		
		boolean filtrarVendedores = usaFiltroVendedores(metadataProvider.getAuthInfo());
		for(Iterator ite = tabelas.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry)ite.next();
			String tabela = ((String)entry.getValue()).toUpperCase();
			// Each table entry is split on whitespace. The first word is the table name, the
			// second is the alias, and any further words are appended unchanged after them. For
			// example, "TGFCAB CAB" goes through getPlaceHolder("TGFCAB", "CAB") with no extra
			// text.
			String parts[] = tabela.split("\\s+");
			StringBuffer extraTable = new StringBuffer();
			if (parts.length > 2) {
				for (int i = 2; i < parts.length; i++) {
					if (extraTable.length() > 0) {
						extraTable.append(" ");
					}
					extraTable.append(parts[i]);
				}
			}
			sql.append(camposFrom + CentralCertificacaoRelatorios.getPlaceHolder(parts[0], (parts.length > 1 ? parts[1] : "")));
			sql.append(" ").append(extraTable.toString());
			camposFrom = ", ";
			// When seller filtering applies, the word after TGFCOM is recorded as an alias. For
			// example, "TGFCOM COM" later yields "COM.CODVEND IN (${lista.vendedores})". The map
			// keys keep each alias only once.
			int inicioTGFCOM = tabela.indexOf("TGFCOM");
			if (filtrarVendedores && inicioTGFCOM > -1) {
				String[] tokens = tabela.substring(inicioTGFCOM).split("\\s+");
				if (tokens.length > 1) {
					aliasesTGFCOM.put(tokens[1], null);
				}
			}
			
		}		
		
		String camposWhere = " WHERE ";
		// Joins of fields referenced in the filter are added to the same map. They use the same
		// space-free key, so a join already present from a selected field is not repeated.
		this.buildLigacaofiltros(ligacoes, strFiltro, programa);
		for(Iterator ite = ligacoes.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry)ite.next();
			// The join map is a HashMap, so the joins are written in hash order rather than field
			// order. This is harmless because they are all joined by AND.
			sql.append(camposWhere + ((String)entry.getValue()).toUpperCase());
			camposWhere = " AND ";
		}
		
		if (!aliasesTGFCOM.isEmpty()) {
			// The seller conditions are enclosed by the start and end markers. Each one is
			// prefixed by the current connector, and each uses the list marker in place of actual
			// codes.
			sql.append(MARCA_INICIO_FILTRO_VENDEDORES);
			for(Iterator ite = aliasesTGFCOM.entrySet().iterator(); ite.hasNext();) {
				Map.Entry entry = (Map.Entry)ite.next();
				
				String fieldName = entry.getKey() + ".CODVEND IN (";
				sql.append(camposWhere).append(fieldName);
				sql.append(MARCA_LISTA_VENDEDORES).append(") ");
			}
			sql.append(MARCA_FIM_FILTRO_VENDEDORES);
		}
						
		// The compiled filter is parenthesized before it is appended. Any OR inside it therefore
		// stays grouped and does not escape the AND that links it to the joins.
		bufFiltros = compileFilters(strFiltro, programa);
		
		if (bufFiltros.length() > 0) {
			bufFiltros.insert(0, "(");
			bufFiltros.insert(bufFiltros.length(), ")");
		 	sql.append(camposWhere);
		 	sql.append(bufFiltros);
		}
		
		if (usaAgregacao || dateGroupingType != null) {
			String camposGrupos = " GROUP BY ";
			
			if (usaAgregacao) {
				for (Iterator ite = groupByFields.iterator(); ite.hasNext();) {
					String fieldExp = (String) ite.next();
					// A date expression is left out of the plain grouping list because the loop
					// below appends it in its truncated form. Grouping by the raw date would
					// defeat the period grouping.
					if (dateGroupingType != null && camposDatas.containsKey(fieldExp)) {
						continue;
					}
					sql.append(camposGrupos + fieldExp);
					camposGrupos = ", ";
				}
				// From here on the connector is a comma, so the date expressions are appended
				// after any plain grouping columns.
				camposGrupos = ", ";
			}
			
			// With date grouping but no aggregate, GROUP BY contains only the truncated date
			// expressions.
			if (dateGroupingType != null) {
				for (Iterator<Entry<String, String>> ite = camposDatas.entrySet().iterator(); ite.hasNext();) {
					Entry<String, String> entry = ite.next();
					
					String fieldExp = entry.getKey();
					fieldExp = buildFieldFromGroupingType(isOracle, fieldExp);
					
					sql.append(camposGrupos + fieldExp);
					camposGrupos = ", ";
				}
			}
		}
		// ORDEM holds one field description per line. Each line is resolved through the provider,
		// and descriptions that do not resolve are skipped. The rest are ordered by their quoted
		// alias and recorded in camposOrdem.
		String orderBy = " ORDER BY ";
		String strCamposOrder = relatorioVO.getORDEM();
		if (StringUtils.getEmptyAsNull(strCamposOrder)==null) {
			strCamposOrder=null;
		}
		this.camposOrdem = new ArrayList();
		if (strCamposOrder != null) {
			StringTokenizer tokOrder = new StringTokenizer(strCamposOrder, "\r\n"); //$NON-NLS-1$
			while (tokOrder.hasMoreTokens()) {
				String campoOrdem = tokOrder.nextToken();
				MGECampoRelatorioWrapper campoWrapper = this.metadataProvider.getCampoRelatorioByDescricao(programa,
						campoOrdem);
				if (campoWrapper != null) {
					this.camposOrdem.add(campoWrapper.campoRelatorioVO);
					sql.append(orderBy + "\"" + campoWrapper.getSQLName() + "\"");
					orderBy = ", ";					
				}
			}
		}
		
		return sql;
		
	}



	/**
	 * Wraps a date expression so that all values in the same day, week, month, quarter or year
	 * compare equal. Oracle uses TRUNC with a format. Other dialects rebuild a day/month/year
	 * string and cast it to DATETIME, or use DATEADD/DATEDIFF for weeks. An unrecognized code
	 * returns the field unchanged.
	 */
	private String buildFieldFromGroupingType(boolean isOracle, String field) {
		if (isOracle) {
			if ("D".equals(dateGroupingType)) {
				field = "TRUNC(" + field + ", 'DDD')";
			}
			else if ("W".equals(dateGroupingType)) {
				field = "TRUNC(" + field + ", 'W')";
			}
			else if ("M".equals(dateGroupingType)) {
				field = "TRUNC(" + field + ", 'MONTH')";
			}
			else if ("Q".equals(dateGroupingType)) {
				field = "TRUNC(" + field + ", 'Q')";
			}
			else if ("Y".equals(dateGroupingType)) {
				field = "TRUNC(" + field + ", 'Y')";
			}
		}
		else {
			if ("D".equals(dateGroupingType)) {
				field = "CAST(" + "CONVERT(VARCHAR(2), DAY(" + field + "))" + " + '/' + " +
									"CONVERT(VARCHAR(2), MONTH(" + field + "))" + " + '/' + " +
									"CONVERT(VARCHAR(4), YEAR(" + field + "))" +
								" AS DATETIME)";
			}
			else if ("W".equals(dateGroupingType)) {
				field = "DATEADD(wk, DATEDIFF(wk, 6, " + field + "), 6)";
			}
			else if ("M".equals(dateGroupingType)) {
				field = "CAST('01/' + CONVERT(VARCHAR(2), MONTH(" + field + ")) + '/' + CONVERT(VARCHAR(4), YEAR(" + field + ")) AS DATETIME)";
			}
			else if ("Q".equals(dateGroupingType)) {
				// The quarter's first month is DATEPART(Q) * 3 - 2. For example, quarter 3 gives 3
				// * 3 - 2 = 7, so the row groups under day 01 of month 7 of its year.
				field = "CAST('01/' + CONVERT(VARCHAR(2), DATEPART(Q, " + field + ") * 3 - 2) + '/' + convert(varchar(4), YEAR(" + field + ")) AS DATETIME)";
			}
			else if ("Y".equals(dateGroupingType)) {
				field = "CAST('01/01/' + CONVERT(VARCHAR(4), YEAR(" + field + ")) AS DATETIME)";
			}
		}
		
		return field;
	}

	/**
	 * A user counts as a sales manager when their user ID is in the numeric list read from
	 * parameter lista.usuarios.gerente.vendedor.
	 */
	public static boolean ehGerenteVendedores(AuthenticationInfo authInfo)
			throws Exception {
		List list = ListBuilder.buildNumericListFromParameter((String)MGECoreParameter.getParameter("lista.usuarios.gerente.vendedor")); //$NON-NLS-1$
		return list.contains(authInfo.getUserID());
	}

	/**
	 * Builds a resource key from the program and report code. For example, programa "VEN" with
	 * codRel 12 gives br.com.meldaria.mge.cubo.VEN.12.expressaofiltro.
	 */
	public static String getResourceIdExpressaoFiltroCubo(BigDecimal codRel, String programa) {
		return String.format("br.com.meldaria.mge.cubo.%s.%s.expressaofiltro", programa, codRel.toString());
	}
	
	/**
	 * Resolves a field description for a program. A program registered as a static XML report is
	 * answered from that definition. Otherwise it takes the first RelatorioHierarquico row whose
	 * program and description match case-insensitively and whose EXPRESSAO is not null, with its
	 * MASCARA passed through AdjustsMaskUtil. It returns null when nothing matches, and any
	 * exception goes to MGEModelException.throwMe.
	 */
	public static MGECampoRelatorioWrapper loadCampoRelatorio(String programa, String descricao)
    throws MGEModelException {
		MGECampoRelatorioWrapper campoWrapper = null;
        try {
        	RelatorioEstaticoInfo relatorioEstatico = RelatoriosEstaticos.getRelatorioInfo(programa
        		.toUpperCase());
        	if (relatorioEstatico != null) {
        		campoWrapper = new MGECampoRelatorioWrapper(relatorioEstatico
        				.getCampo(descricao));
        	} else {
        		FinderWrapper finder = new FinderWrapper("RelatorioHierarquico", 
        				"UPPER(this.PROGRAMA) = ? AND UPPER(this.DESCRICAO) = ? AND this.EXPRESSAO IS NOT NULL", 
        				new Object[] {programa.toUpperCase(), descricao.toUpperCase()});
        		Collection campo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        		if (!campo.isEmpty()) {
        			DynamicVO vo = (DynamicVO)campo.iterator().next();
        			vo.setProperty("MASCARA", AdjustsMaskUtil.maskProcess(vo.asString("MASCARA")));
        			RelatorioHierarquicoVO campoRelatorioVO = (RelatorioHierarquicoVO) vo.wrapInterface(RelatorioHierarquicoVO.class);
        			if (campoRelatorioVO != null) {
        				campoWrapper = new MGECampoRelatorioWrapper(campoRelatorioVO);	
        			}
        		}
        	}
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        }
        
        return campoWrapper;
    }
	
	/**
	 * User ID 0 is never seller-filtered. Other users are filtered only when parameter
	 * usa.controle.vendedor.relatorio is true and they are not in the manager list.
	 */
	public static boolean usaFiltroVendedores(AuthenticationInfo authInfo) throws Exception {
		if (authInfo.getUserID().intValue() == 0){
			return false;	
		}		
		return (Boolean) MGECoreParameter.getParameter("usa.controle.vendedor.relatorio") && !ehGerenteVendedores(authInfo);		
	}
	
	
	/**
	 * Holds the parenthesized filter of the last buildSQL. It is null before the first build.
	 */
	public StringBuffer getBufFiltros() {
		return bufFiltros;
	}
	
	/**
	 * Holds the ORDER BY field VOs of the last buildSQL. It is null before the first build.
	 */
	public List getCamposOrdem() {
		return camposOrdem;
	}
	
	public ArrayList<MGECampoRelatorioWrapper> getMetadadosCampos() {
		return metadadosCampos;
	}
	
	/**
	 * Collects the join lines of each field written as ::name:: in the filter, extracted with
	 * token type F. Unlike buildQuery, these lines are stored as written, without concatSubQueries
	 * or the dialect conversion of processaJoins.
	 */
	private void buildLigacaofiltros(Map ligacoes, String filtros, String programa) throws Exception {
		if ( filtros != null ){
        	filtros = filtros.replaceAll(DAT_REGEX,"__DAT$1__");
        }
		StringBuffer bufFil = new StringBuffer(filtros == null ? "" : filtros); //$NON-NLS-1$
		Map descCamposFiltros = StringUtils.removeTokens(bufFil, "::", "F");
		for (Iterator ite = descCamposFiltros.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			
			String campo = new StringUtils((String) entry.getValue())
					.deleteChars(':').toString();
			MGECampoRelatorioWrapper campoWrapper = metadataProvider
					.getCampoRelatorioByDescricao(programa, campo);
			if (campoWrapper != null) {
				StringTokenizer ligTok = new StringTokenizer(
						(campoWrapper.campoRelatorioVO.getLIGACAO() == null ? "" //$NON-NLS-1$
								: campoWrapper.campoRelatorioVO.getLIGACAO()),
						"\r\n"); // dividindo as ligações //$NON-NLS-1$
				while (ligTok.hasMoreTokens()) {
					String ligacao = ligTok.nextToken();
					String chave = ligacao.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
					ligacoes.put(chave, ligacao);
				}
			}
		}
	}
	
	/**
	 * Reads the newline-separated field descriptions in escolhidos and skips any the provider
	 * cannot resolve. It returns "campos" (wrappers with their SQL names set), "tabelas" and
	 * "ligacoes". Tables go into a LinkedHashMap keyed by their text with spaces removed, so a
	 * table shared by several fields appears once, in first-seen order.
	 */
	private Map buildQuery(String programa, String escolhidos, boolean isOracle, boolean isCustomReport) throws Exception {
		ArrayList campos = new ArrayList();
		Map tabelas = new LinkedHashMap();
		Map ligacoes = new HashMap();
		Map report = new HashMap();
		StringTokenizer tok = new StringTokenizer(escolhidos, "\r\n");
		while (tok.hasMoreTokens()) {
			String descricaoCampo = tok.nextToken();
			MGECampoRelatorioWrapper campoRelatorioWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, descricaoCampo);
			if (campoRelatorioWrapper == null) {
				continue;
			}
			campoRelatorioWrapper.setSQLName(metadataProvider.normalizeFieldName(descricaoCampo, isCustomReport));
			campos.add(campoRelatorioWrapper);
			String strTabelas = StringUtils.getEmptyAsNull(campoRelatorioWrapper.getCampoRelatorioVO().getTABELAS());
			if (strTabelas != null) {
				StringTokenizer tabelasTok = new StringTokenizer(strTabelas, "\r\n");
				
				while (tabelasTok.hasMoreTokens()) {
					String tabela = tabelasTok.nextToken().toUpperCase();
					StringUtils stringTable = new StringUtils(tabela);
					tabelas.put(stringTable.deleteChars(' ').toString(), tabela);
				}
			}						
			String criteriosLigacao = campoRelatorioWrapper.campoRelatorioVO.getLIGACAO();														
			if (criteriosLigacao != null) {			
				// Newlines inside the first parenthesized part become AND before the text is split
				// into lines. A multi-line subquery condition then stays one join instead of
				// breaking into fragments.
				criteriosLigacao = concatSubQueries(criteriosLigacao);				
				StringTokenizer ligTok = new StringTokenizer(criteriosLigacao, "\r\n"); 
				while (ligTok.hasMoreTokens()) {
					// Each join line is converted to the current dialect's outer-join syntax
					// before it is keyed. The key is the converted text with spaces removed.
					String ligacao = processaJoins(ligTok.nextToken(), isOracle);									
                    String chave = ligacao.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
					ligacoes.put(chave, ligacao);
				}
								
			}
        }
		report.put("campos", campos);
		report.put("tabelas", tabelas);
		report.put("ligacoes", ligacoes);
		return report;
	}

	/**
	 * Adds the tables of fields written as ::name:: in the filter, extracted with token type T,
	 * using the same uppercase, space-free keys as buildQuery so duplicates merge.
	 */
	private void buildTabelasFiltros(Map tabelas, String filtros, String programa) throws Exception {
		if ( filtros != null ){
        	filtros = filtros.replaceAll(DAT_REGEX,"__DAT$1__");
        }
		StringBuffer bufFil = new StringBuffer(filtros == null ? "" : filtros); //$NON-NLS-1$
		Map descCamposFiltros = StringUtils.removeTokens(bufFil, "::", "T");
		for (Iterator ite = descCamposFiltros.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			
			String campo = new StringUtils((String) entry.getValue())
					.deleteChars(':').toString();
			MGECampoRelatorioWrapper campoWrapper = metadataProvider
					.getCampoRelatorioByDescricao(programa, campo);
			if (campoWrapper != null) {
				StringTokenizer tabelasTok = new StringTokenizer(
						(campoWrapper.campoRelatorioVO.getTABELAS() == null ? "" //$NON-NLS-1$
								: campoWrapper.campoRelatorioVO.getTABELAS()),
						"\r\n");
				while (tabelasTok.hasMoreTokens()) {
					String tabela = tabelasTok.nextToken().toUpperCase();

					StringUtils stringTable = new StringUtils(tabela);
					tabelas.put(stringTable.deleteChars(' ').toString(),
							tabela);
				}

			}
		}
	}
	
	/**
	 * Compiles the filter into SQL. It normalizes the connectors, handles literal dates, masks
	 * string literals, and turns each ? prompt, [NAME] prompt, prompting literal and date
	 * parameter into a MGECriteriaParameter. It then hands them to the provider in text order and
	 * finally writes $P{P0}, $P{P1} and so on in their place. Field names written as ::name:: are
	 * replaced by their expressions near the end.
	 */
	private StringBuffer compileFilters(String strFilter, String programa) throws Exception {		
		strFilter = StringUtils.getNullAsEmpty(strFilter);
		
		if (strFilter != null) {
	    	// Literal 'NAO' and 'SIM' become 'N' and 'S', the single-letter values stored in flag
	    	// columns.
	    	strFilter = strFilter.replaceAll("'NAO'", "'N'");
	    	strFilter = strFilter.replaceAll("'SIM'", "'S'");
		}
		
		int placeHolderStart = 0;
		             
		Map paramsByIndex = new TreeMap();
		StringBuffer buf = new StringBuffer();		
		buf.append(HashTagReplacer.replace(strFilter));		
		// Writes .E./.e. as AND and .OU./.ou. as OR, and turns line breaks into spaces.
		StringUtils.replaceString(".E.", " AND ", buf, true); //$NON-NLS-1$ //$NON-NLS-2$
		StringUtils.replaceString(".e.", " AND ", buf, true); //$NON-NLS-1$ //$NON-NLS-2$
		StringUtils.replaceString(".OU.", " OR ", buf, true); //$NON-NLS-1$ //$NON-NLS-2$
		StringUtils.replaceString(".ou.", " OR ", buf, true); //$NON-NLS-1$ //$NON-NLS-2$
		StringUtils.replaceString("\r", " ", buf, true); //$NON-NLS-1$
        StringUtils.replaceString("\n", " ", buf, true); //$NON-NLS-1$

        // Drops one dangling leading AND or OR and one trailing AND or OR. For example, "AND A.X =
        // 1 AND" becomes "A.X = 1".
        String trimed = buf.toString().trim();
        if (trimed.startsWith("AND ")) { //$NON-NLS-1$
            trimed = trimed.substring("AND ".length()).trim(); //$NON-NLS-1$
        }
        if (trimed.startsWith("OR ")) { //$NON-NLS-1$
            trimed = trimed.substring("OR ".length()).trim(); //$NON-NLS-1$
        }
        if (trimed.endsWith(" AND")) { //$NON-NLS-1$
            trimed = trimed.substring(0, trimed.length() - " AND".length()).trim(); //$NON-NLS-1$
        }
        if (trimed.endsWith(" OR")) { //$NON-NLS-1$
            trimed = trimed.substring(0, trimed.length() - " OR".length()).trim(); //$NON-NLS-1$
        }
        buf.setLength(0);
        buf.append(trimed);

        
		Map dateParameters=null;
		// In inline mode, each #day/month/year# date is checked with dd/MM/yyyy and rewritten as a
		// quoted string. A date that fails to parse aborts compilation with
		// IllegalArgumentException. In parameter mode, the dates are removed as D tokens and bound
		// later.
		if(! this.metadataProvider.useLiteralDateAsParameter()){
	        Matcher matcher = LITERAL_DATE_PATTERN.matcher(buf.toString());
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$
	        buf.setLength(0);
	        while(matcher.find()){
	        	String strDate = matcher.group(1);
	        	try {
					simpleDateFormat.parse(strDate);
				} catch (ParseException e) {
					IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Data inválida no filtro: " + strDate);
					illegalArgumentException.initCause(e);
					throw illegalArgumentException;
				}
	        	matcher.appendReplacement(buf, "'$1'");
	        }
	        matcher.appendTail(buf);
		}else{
		    dateParameters = StringUtils.removeTokens(buf, "##", "D");
		}    
		// String literals are removed as S tokens. Text inside quotes is then never read as a ?
		// prompt or a field name, and the literals are put back before replaceNames.
		Map stringLiterais = StringUtils.removeTokens(buf, "''\"\"", "S");
	    List comParams = this.extractCommonParameters(buf, programa);
	    
        Collection literalParams= new ArrayList();        
        for (Iterator ite = stringLiterais.entrySet().iterator(); ite.hasNext();) {
            Map.Entry entry = (Map.Entry) ite.next();                      
            String literalValue = (String) entry.getValue();            
            
			// A quoted literal containing '?' becomes a type 0 prompt. Its default value is the
			// literal without its quotes, and its expression is the text since the last WHERE, AND
			// or OR. The literal's token becomes {l} so its position can be found again.
			if (literalValue.indexOf('?') > -1) {				
				placeHolderStart = buf.indexOf((String)entry.getKey());
				int expStart = this.getParameterExpressionStartIndex(buf.substring(0, placeHolderStart));
				String paramExpression = buf.substring(expStart, placeHolderStart).trim();
				
				MGECriteriaParameter p = new MGECriteriaParameter(parseExpression(paramExpression));
				p.setLiteral(literalValue.substring(1,
						literalValue.length() - 1));
				p.setType(0);
				p.setPronpt(true);
				String key = (String)entry.getKey();
				int start = buf.indexOf(key);
				buf.replace(start, start + key.length(), "{l}");
				literalParams.add(p);
			} 
		}	       
        
		// Each date token becomes a type 1 parameter, with the date text (without delimiters) as
		// its literal, and is replaced in the text by {d}.
		Collection dateParams = new ArrayList();
		if(dateParameters!=null){
        	for(Iterator ite = dateParameters.entrySet().iterator(); ite.hasNext();) {
        		Map.Entry entry = (Map.Entry) ite.next();                      
        		String literalValue = (String) entry.getValue();           
        		placeHolderStart = buf.indexOf((String)entry.getKey());
        		int expStart = this.getParameterExpressionStartIndex(buf.substring(0, placeHolderStart));
        		String paramExpression = buf.substring(expStart, placeHolderStart).trim();
        		MGECriteriaParameter p = new MGECriteriaParameter(parseExpression(paramExpression));
        		p.setLiteral(literalValue.substring(1, literalValue.length() - 1));
        		p.setType(1);
        		String key = (String)entry.getKey();
				int start = buf.indexOf(key);
				buf.replace(start, start + key.length(), "{d}");
				dateParams.add(p);
        	}
		}
	    
		// paramsByIndex is a TreeMap keyed by character offset, so its values follow the order of
		// appearance in the text. This matches the P0, P1 numbering applied later. The prompts
		// from extractCommonParameters are matched to the ? marks in sequence.
		if (!comParams.isEmpty()) {
			Iterator ite = comParams.iterator();
			for( placeHolderStart = 0; (placeHolderStart = buf.indexOf("?", placeHolderStart)) > -1; placeHolderStart++) {
				paramsByIndex.put(new Integer(placeHolderStart), ite.next());
			}
		}
		
		if (!literalParams.isEmpty()) {
			final Iterator ite = literalParams.iterator();
			RegexUtils.groupIterate("\\{l\\}", buf, new GroupIterator() {
				public void next(String group, int start, int end) {					
					paramsByIndex.put(new Integer(start), ite.next());
				}		
			});
		}
		
		if (!dateParams.isEmpty()) {
			final Iterator ite = dateParams.iterator();
			RegexUtils.groupIterate("\\{d\\}", buf, new GroupIterator() {
				public void next(String group, int start, int end) {					
					paramsByIndex.put(new Integer(start), ite.next());
				}		
			});
		}
				
		// The offsets are still those of the {l} and {d} forms here. Renumbering the optional
		// marks must therefore happen before the collapse to ? below changes positions.
		defineIndexToNonRequiredParams(buf, paramsByIndex);
		this.metadataProvider.putAllCriteriaParams(paramsByIndex.values());
		String s = Pattern.compile("\\{d\\}|\\{l\\}",Pattern.DOTALL).matcher(buf).replaceAll("?");
		buf.delete(0, buf.length());
		buf.append(s);
		// Literals are restored only after the prompts have been located, so a ? inside a quoted
		// string was never taken as a prompt.
		StringUtils.rollbackTokens(buf, stringLiterais, "S");
		replaceNames(buf, programa, comParams);
		this.replaceParamTypes(buf);
		return buf;
	}

	// Numbers the optional-parameter marks according to the parameter's position in the query
	private void defineIndexToNonRequiredParams(StringBuffer buf,
			Map paramsByIndex) {
		MGECriteriaParameter p;
		Map.Entry entry;
		int paramIndex = 0;
		String optMark = "/*s_opt_param_000/*";
		for (Iterator ite = paramsByIndex.entrySet().iterator(); ite.hasNext();) {
			entry = (Map.Entry)ite.next();
			p = (MGECriteriaParameter)entry.getValue();
			if (p.hasExtraParams() && "n".equalsIgnoreCase((String)p.getExtraParams().get("req"))) {
				int placeHolderPosition = ((Integer) entry.getKey()).intValue();
				// The nearest mark before the placeholder is the one extractCommonParameters
				// inserted at the start of that parameter's expression.
				int markPosition = buf.lastIndexOf(optMark, placeHolderPosition);
				String newValue = "/*s_opt_param_" +
						StringUtils.stringZero(Integer.valueOf(paramIndex), 3) +
						"*/";
				
				buf.replace(markPosition, markPosition + optMark.length(), newValue);
			}
			paramIndex++;
		}
	}

    /**
     * Only the first '(' and its matching ')' are examined. Inside them, each CR LF becomes " AND
     * ". Text without parentheses is returned unchanged.
     */
    private String concatSubQueries(String query) {
        StringBuffer buf = new StringBuffer(query);
        int subQueryOpenPositon = buf.indexOf("(");
        
        if (subQueryOpenPositon > -1) {
            int subQueryClosePosition = StringUtils.getDelimiterClosingPosition(query, '(', ')', subQueryOpenPositon);
            buf.replace(subQueryOpenPositon, subQueryClosePosition, buf.substring(subQueryOpenPositon, subQueryClosePosition).replaceAll("\r\n", " AND ")); //$NON-NLS-1$ //$NON-NLS-2$            
        }
        
        return buf.toString();
    }
    
    private List extractCommonParameters(StringBuffer buf, String programa) throws Exception {
        int fromIndex;
        List result = new ArrayList();
        ArrayList params = new ArrayList();

        int placeHolderStart = 0;
        fromIndex = 0;
        this.filtersMetadata.clear();
        // params keeps the original text of each prompt, such as "?" or "[DATINI]", at the same
        // position as its ? in the rewritten buffer. paramsIndex walks the two lists together.
        Matcher m = Pattern.compile("\\[[^\\]]+\\]|\\?",Pattern.DOTALL).matcher(buf.toString());
        buf.setLength(0);
        while(m.find()){
        	params.add(m.group());
        	m.appendReplacement(buf, "\\?");
        }
        m.appendTail(buf);
        int paramsIndex = 0;
        boolean hasParameterMetadata = false;
        while ((placeHolderStart = buf.indexOf("?", fromIndex)) > -1) {
            int expStart = fromIndex + this.getParameterExpressionStartIndex(buf.substring(fromIndex, placeHolderStart));
            int optionalParamsMarkLen = 0;
            String paramExpression = buf.substring(expStart, placeHolderStart).trim();
            String extraParams = null;
            Map<String, String> extraParamsMap = null;
            if (placeHolderStart + 3 < buf.length() && buf.substring(placeHolderStart + 1,
            		placeHolderStart + 4).equals("/*{")) {
            	hasParameterMetadata = true;
            	String paramString = buf.substring(expStart);
            	boolean hasExtraParams = paramString.indexOf("/*{") != -1 && 
            			paramString.indexOf("}*/") != -1;
            	if (hasExtraParams) {
            		// Cuts from the "{" to the "}" inclusive, which is the form getParamsAsMap
            		// expects.
            		extraParams = paramString.substring(paramString.indexOf("/*{") + 2, paramString.indexOf("}*/")+1);
            		if (StringUtils.getEmptyAsNull(extraParams) != null) {
                        extraParamsMap = getParamsAsMap(extraParams);
                    }
            	}
            }
            paramExpression = this.parseExpression(paramExpression);
            MGECriteriaParameter p = buildCriteriaParameter(paramExpression, extraParamsMap);
            

            String originalParamName = (String) params.get(paramsIndex);
            
            // A plain ? gets type 5 when an entity is given. Otherwise it takes the type of the
            // field named by its expression, and defaults to 0.
            if(originalParamName.equals("?")){
            	MGECampoRelatorioWrapper campoWrapper = this.metadataProvider.getCampoRelatorioByDescricao(programa, this.getNomeExpression(paramExpression));
    			RelatorioHierarquicoVO campoVO = null;
    			if (campoWrapper != null) {
    				campoVO = campoWrapper.getCampoRelatorioVO();
    			}
    			if (p.hasExtraParams() && p.getExtraParams().containsKey("entity")) 
    				p.setType(5);
    			else 
    				if (campoVO != null){
    					p.setType(MGECriteriaParameter.resolvType(campoVO.getTIPO()));
    				}else{
    					p.setType(0);
    				}	
            }else{
            	String originalParamNamePrefix = "";
            	String label = originalParamName.substring(1, originalParamName.length()-1);
            	p.setRelatedExpression(label);
            	// A named prompt is typed by its first three letters, and only when the label is
            	// longer than three characters. For example, [DATINI] gives DAT and type 1, while
            	// [DAT] alone gives type 0.
            	if (label.length() > 3){
            		originalParamNamePrefix = label.substring(0, 3).toUpperCase();
            	}
            	if(originalParamNamePrefix.equals("DAT")){
            		p.setType(1);
            	}else if(originalParamNamePrefix.equals("DTH")){
            		p.setType(3);
            	}else if(originalParamNamePrefix.equals("INT")){
            		p.setType(2);
            	}else if(originalParamNamePrefix.equals("NUM")){
            		p.setType(4);
            	}else{
            		p.setType(0);
            	}
            	
            }
            
            if (p.hasExtraParams() && "n".equalsIgnoreCase(p.getExtraParams().get("req"))){
        		String toInsertOnExpStart = "/*s_opt_param_000/*";
        		String toInsertOnExpEnd = "/*e_opt_param*/";
        		optionalParamsMarkLen = toInsertOnExpStart.length() + toInsertOnExpEnd.length();
        		buf.insert(expStart, toInsertOnExpStart);
        		// After the start mark is inserted, the ? sits that many characters further right.
        		// The end mark goes right after it, and the next search resumes past both marks.
        		buf.insert(placeHolderStart + 1 + toInsertOnExpStart.length(), toInsertOnExpEnd);
        	} 
            
            p.setPronpt(true);
            result.add(p);
            
            filtersMetadata.add(p);
            fromIndex = placeHolderStart + 1 + optionalParamsMarkLen;
            paramsIndex ++;
        }
        if (hasParameterMetadata) {
            removeParamMetadata(buf);
        }
        return result;
    }

    private void removeParamMetadata(StringBuffer queryString) {
    	int start = 0;
    	while ((start = queryString.indexOf("/*{")) != -1) {
    		int end = queryString.indexOf("}*/", start);
    		if (end < 0) {
    		    throw new IllegalStateException("Formato de metadados de parametros inválido: \n"+queryString);
    		}
			queryString.replace(start, end+3, "");
    	}
    }

	/**
	 * required is set only when req is present, and it is true only for "s" in any case. The
	 * literal is always "?", marking a value the user is prompted for.
	 */
	private MGECriteriaParameter buildCriteriaParameter(String paramExpression, Map<String, String> extraParamsMap) throws Exception {
		MGECriteriaParameter p = new MGECriteriaParameter();
		if (extraParamsMap != null) {
			if (extraParamsMap.containsKey("req")) {
				p.setRequired("s".equalsIgnoreCase(extraParamsMap.get("req")));
			}
			fillAdditionalParamMetadata(extraParamsMap);
			p.setExtraParams(extraParamsMap);
		}
		p.setRelatedExpression(paramExpression);
		p.setLiteral("?");
		return p;
	}
	    
    /**
     * When an entity is named, the DESCRINSTANCIA of the first Instancia with that NOMEINSTANCIA
     * is added as entity.description. No match leaves the map as it is.
     */
    private void fillAdditionalParamMetadata(Map<String, String> extraParamInfoMap) throws Exception {
    	final String entityName = extraParamInfoMap.get("entity");
    	if (entityName != null) {
    		EntityFacade coreEntityFacade = EntityFacadeFactory.getDWFFacade();
    		Collection lstInstancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] {entityName}));
            if (!lstInstancia.isEmpty()) {
                final DynamicVO vo = (DynamicVO) lstInstancia.iterator().next();
                extraParamInfoMap.put("entity.description", vo.asString("DESCRINSTANCIA"));
            }
    	}
    }
    
    /**
     * Parses "{req=n;entity=X}" into req=n and entity=X, with the keys lowercased and trimmed. A
     * key without "=" maps to an empty string, and a pair with more than one "=" is dropped. Any
     * type key is removed, because the type is derived elsewhere.
     */
    private Map<String, String> getParamsAsMap(String params) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        String[] paramsArray = params.replace("{", "").replace("}", "").split(";");
        for (int i = 0; i < paramsArray.length; i++) {
            String[] param = paramsArray[i].split("=");
            String key = param[0].toLowerCase().trim();
            if (param.length == 2) {
                paramsMap.put(key, param[1].trim());
            } else if (param.length == 1) {
                paramsMap.put(key, "");
            }
        }
        if (paramsMap.containsKey("type")) {
            paramsMap.remove("type");
        }
        return paramsMap;
    }
    
    /**
     * Copies the characters after the first one up to the next ':' while skipping the last
     * character. For example, ":Cliente:" gives "Cliente". Unused slots of the buffer stay as zero
     * chars, which trim removes.
     */
    private String getNomeExpression(String s){
    	int i;
    	char result[] = new char[1024];
    	char strAux[] = s.toCharArray();
    	for(i = 1; i < strAux.length - 1; i++){
    		if(strAux[i] != ':'){
    			result[i] = strAux[i];
    		}else{
    			break;
    		}
    	}
    	return new String(result).trim();
    }

    /**
     * Returns the offset just after the rightmost whole-word WHERE, AND or OR, ignoring case. A
     * keyword counts only when no letter or digit touches it. For example, "a.x = 1 and b.y >= "
     * returns the position after "and". It returns 0 when none is found.
     */
    private int getParameterExpressionStartIndex(String exp) {
        String[] expStarters = {"where", "and", "or"};
        exp = exp.toLowerCase();
        int expStart = 0;
        for (int i = 0; i < expStarters.length; i++) {
            int fromIndex = exp.length();
            int lastIndex = 0;
            int starterLen = expStarters[i].length();
            while ((lastIndex = exp.lastIndexOf(expStarters[i], fromIndex)) > -1) {
                char previousChar = lastIndex > 0 ? exp.charAt(lastIndex -1) : 0;
                char nextChar = lastIndex + starterLen < exp.length() ? exp.charAt(lastIndex + starterLen) : 0;
                if (!Character.isLetterOrDigit(previousChar) && !Character.isLetterOrDigit(nextChar)) {
                    break;
                }
                fromIndex = lastIndex - 1;
            }
            
            if (lastIndex > expStart) {
                expStart = lastIndex + starterLen;
            }
        }
        
        return expStart;
    }

    /**
     * A match only counts as an aggregate when no SELECT comes before the function name. For
     * example, "SUM(V.VLR)" is an aggregate, but "(SELECT MAX(X) FROM T)" is not.
     */
    private boolean isAggregate(String expressao) {
        boolean result = false;
        Matcher matcher = FUNCOES_AGREGACAO_PATTERN.matcher(expressao);
        if (matcher.matches()) {
            result = matcher.group(1).toUpperCase().indexOf("SELECT") == -1;
        }
        
        return result;
    }

    /**
     * Removes every '(' and trims. For example, "(A.VLR" becomes "A.VLR", so an expression that
     * opens a parenthesis before its prompt still names the field.
     */
    private String parseExpression(String s) {
		StringUtils stringUtils = new StringUtils(s);
		stringUtils.deleteChars('(');
		return stringUtils.toString().trim();
	}

	/**
	 * Converts outer-join notation. On Oracle, "A.X *= B.X" becomes "A.X = B.X (+)". Elsewhere,
	 * "(+) =" becomes "*=", and any remaining "(+)" turns each "=" into "*=" and is removed, so
	 * "A.X = B.X(+)" becomes "A.X *= B.X".
	 */
	private String processaJoins(String sql, boolean isOracle) {				
		if (isOracle) {
			if (sql.indexOf("*=") > -1) {
				sql = sql.replaceAll("\\*=", "=") + " (+)"; 
			}						
		} else {
			sql = sql.replaceAll("\\(\\+\\) =", "*=");
			if(sql.indexOf("(+)") > -1) {
				sql=sql.replace("=", "*=");
				sql=sql.replaceAll("\\(\\+\\)", "");
			}
		}			
		return sql;
	}	

	/**
	 * Replaces each ::name:: token with the trimmed expression of that field. :DATn is escaped
	 * around the token scan so its colon is not taken as a delimiter. Where the provider does not
	 * resolve a name, no replacement is made.
	 */
	private void replaceNames(StringBuffer buf, String programa, List params) throws Exception {
		if (!(buf.length() == 0)) {
        	String escaped = buf.toString().replaceAll(DAT_REGEX,"__DAT$1__");
        	buf.setLength(0);
    		buf.append(escaped);
    	}
		Map stringCampos = StringUtils.removeTokens(buf, "::", "N"); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (!(buf.length() == 0)) {
        	String escaped = buf.toString().replaceAll("__DAT([0-9]+)__","\\:DAT$1");
        	buf.setLength(0);
    		buf.append(escaped);
    	}
		int index = 0;
		for (Iterator ite = stringCampos.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			MGECriteriaParameter parameter = null;
			MGECampoRelatorioWrapper campoRelatorioWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, new StringUtils((String) entry.getValue()).deleteChars(':').toString());
			if (campoRelatorioWrapper != null) {
				String expressao = campoRelatorioWrapper.getCampoRelatorioVO().getEXPRESSAO();
				if (expressao != null) {
					expressao = expressao.trim();
				}
				StringUtils.replaceString((String) entry.getKey(), expressao, buf, true);
			}
			index++;
		}
	}
	
	/**
	 * Numbers the remaining ? marks from zero as $P{P0}, $P{P1} and so on. The matcher is reset
	 * after each replacement because the buffer it scans has changed length.
	 */
	private void replaceParamTypes(StringBuffer buf) {
		Matcher m = Pattern.compile("\\?",Pattern.DOTALL
				| Pattern.MULTILINE).matcher(buf);
		int cont = 0;
		while (m.find()) {
			buf.replace(m.start(),m.end(),"$P{P" + cont++ + "}");
			m.reset();
		}		
	}
	
	/**
	 * Takes effect only for a later buildSQL call. Null turns date grouping off.
	 */
	public void setDateGroupingType(String type) {
		this.dateGroupingType = type;
	}
}

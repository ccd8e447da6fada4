package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GestaoVerbaHelper {
    
	/**
	 * Computed columns that are not CabecalhoNota fields; they are copied from the raw query row
	 * onto the element rebuilt from the entity.
	 */
	private static final List<String> COLUNAS_ADICIONAIS_BONIF_NOTAS = Arrays.asList("VLRVINCULADO", "VLRPENDENTE", "VLRVINCULAR", "NUVINCULO", "VLRBONIFICADO");
	/**
	 * Same role as the list above, for the financial destination query.
	 */
	private static final List<String> COLUNAS_ADICIONAIS_DEST_FINANCEIROS = Arrays.asList("NUDESTINACAO", "VLRUTIL");
	
	/**
	 * Name and java.sql.Types code of one result column, read once per row so that buildElement
	 * can pick a getter for each column.
	 */
	private static class ColumnMetadata {
    	private int type;
    	private String name;
    }
    
    /**
     * Does nothing if any argument is null.
     */
    private static void fillVoFields(Element elem, DynamicVO vo, EntityDAO dao) throws Exception{
        if(elem != null && vo != null && dao != null) {
            ValueObjectManager.getSingleton().updateValueObject(vo, elem, dao, true, true);
        }
    }
    
    /**
     * Builds a default entity value object, fills it from the query row, and populates it so
     * relations can be read. It then adds one "fk.field" element for each foreign key with a
     * non-null description field.
     */
    private static Element atualizarRelacoes(Element row, GestaoVerbaParams params) throws Exception {
    	String entityName = params.getEntityName();
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
    	DynamicVO vo = (DynamicVO) dao.getDefaultValueObjectInstance();
    	vo.setAceptTransientProperties(true);
        
    	fillVoFields(row, vo, dao);
    	dao.populateDeattachedValueObject(vo, null, true, false, false, false);
        
        String elemName = params.getElemName();
        Element elem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, elemName, null);
        String fieldName = "";
        Map<String, String> fks = params.getFks();
		for (Map.Entry<String, String> fk : fks.entrySet()) {
			if (fk.getValue() != null) {
				fieldName = fk.getKey() + "." + fk.getValue();
				elem.addContent(new Element(fieldName).addContent(vo.asString(fieldName)));
			}
		}
		
        return elem;
    }
    
    public static void filtrarNotas(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        NativeSql queNotas = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        
        Element notas = new Element("notas");
        
        // Any failure is only printed. The "notas" element, empty or partial, is still added to
        // the response body.
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queNotas = buildSqlVincNotas(jdbc, params);
            Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "CabecalhoNota");            
            GestaoVerbaParams paramsGV = new GestaoVerbaParams();
            paramsGV.setEntityName("CabecalhoNota");
            paramsGV.setElemName("nota");
            paramsGV.setFks(descrFKs);
            
            
            for (rs = queNotas.executeQuery(); rs.next(); ) {
                Element row = buildElement(rs, "row");
                
                Element fin = atualizarRelacoes(row, paramsGV);
                
                fillColunasAdicionais(row, fin, COLUNAS_ADICIONAIS_BONIF_NOTAS);
                notas.addContent(fin);
            }
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
        }
        finally
        {
            NativeSql.releaseResources(queNotas);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        ctx.getBodyElement().addContent(notas);
    }
    
	private static NativeSql buildSqlVincNotas(JdbcWrapper jdbc, Element params) throws Exception
    {
        NativeSql queNotas = buildNativeSql(jdbc, "CabecalhoNota");
        queNotas.removeSQLComment("OTHER_COLUMNS");
        // VLRPENDENTE is the bonified amount minus the linked amount, e.g. 100 bonified and 30
        // linked gives 70. A note with no item discount falls back to VLRNOTA, and one with no
        // link counts as 0 linked. VLRVINCULAR always starts at 0.
        StringUtils.replaceString("${OTHER_COLUMNS}", ", nullValue(VIN.NUVINCULO, 0) as NUVINCULO, nullValue(VIN.VALOR, 0) AS VLRVINCULADO, (nullValue(ITE.VLRBONIFICADO, CAB.VLRNOTA) - nullValue(VIN.VALOR, 0)) AS VLRPENDENTE, 0 AS VLRVINCULAR, nullValue(ITE.VLRBONIFICADO, CAB.VLRNOTA) AS VLRBONIFICADO ", queNotas.getSqlBuf(), true);
        queNotas.removeSQLComment("JOIN_TABLES");
        // The item subquery leaves out notes whose operation type, in its latest active version,
        // is flagged BONIFICACAO = 'S'. Because TGFVBV is a LEFT JOIN, a note with several link
        // rows is returned once per link.
        StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFVBV VIN ON VIN.NUNOTA = CAB.NUNOTA"
                + " LEFT JOIN (SELECT SUM(ITE.VLRDESCBONIF) AS VLRBONIFICADO, ITE.NUNOTA, AVG(ITE.PERCDESCBONIF) AS PERCDESCBONIF FROM TGFITE ITE INNER JOIN TGFCAB CAB ON ITE.NUNOTA = CAB.NUNOTA WHERE CAB.CODTIPOPER NOT IN(SELECT TP.CODTIPOPER FROM TGFTOP TP WHERE TP.BONIFICACAO = 'S' AND TP.DHALTER = (SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = TP.CODTIPOPER AND TOP2.ATIVO = 'S')) GROUP BY ITE.NUNOTA) ITE ON ITE.NUNOTA = CAB.NUNOTA", queNotas.getSqlBuf(), true);
        Element filtros = XMLUtils.getChild(params, "filtros");
        if (filtros != null) {
            buildFiltrosSqlNotas(queNotas, filtros);
        }
        return queNotas;
    }
    
    private static void buildFiltrosSqlNotas(NativeSql queNotas, Element filtros) throws Exception
    {
        // Each placeholder is replaced only after removeSQLComment on the same marker, so a filter
        // that is not set stays out of the query.
        if (queNotas == null || filtros == null) {
            return;
        }
        BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVINCULO");
        BigDecimal numNota = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUMNOTA");
        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUNOTA");
        // Only one key filter applies, in this order: NUVINCULO, then NUMNOTA, then NUNOTA. A
        // missing or zero value counts as not set. The date, operation, link, partner and company
        // filters apply only when none of the three is set.
        if (nuVinculo.compareTo(BigDecimal.ZERO) > 0) {
            queNotas.removeSQLComment("FILTRO_NUVINCULO");
            StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queNotas.getSqlBuf(), true);
            queNotas.setNamedParameter("NUVINCULO", nuVinculo);
        }
        else if (numNota.compareTo(BigDecimal.ZERO) > 0) {
            queNotas.removeSQLComment("FILTRO_NUMNOTA");
            StringUtils.replaceString("${FILTRO_NUMNOTA}", " AND CAB.NUMNOTA = :NUMNOTA ", queNotas.getSqlBuf(), true);
            queNotas.setNamedParameter("NUMNOTA", numNota);
        }
        else if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
            queNotas.removeSQLComment("FILTRO_NUNOTA");
            StringUtils.replaceString("${FILTRO_NUNOTA}", " AND CAB.NUNOTA = :NUNOTA ", queNotas.getSqlBuf(), true);
            queNotas.setNamedParameter("NUNOTA", nuNota);
        }
        else {
            Timestamp dtNegIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGINI");
            Timestamp dtNegFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGFIM");
            // The date range is applied only when both ends are given; a single date is ignored.
            if (dtNegIni != null && dtNegFim != null) {
                queNotas.removeSQLComment("FILTRO_DTNEG");
                StringUtils.replaceString("${FILTRO_DTNEG}", " AND onlyDate(CAB.DTNEG) BETWEEN :DTNEGINI AND :DTNEGFIM ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("DTNEGINI", dtNegIni);
                queNotas.setNamedParameter("DTNEGFIM", dtNegFim);
            }
            String operac = XMLUtils.getAttributeAsString(filtros, "OPERAC");
            if (StringUtils.isNotEmpty(operac)) {
                queNotas.removeSQLComment("FILTRO_OPERAC");
                StringUtils.replaceString("${FILTRO_OPERAC}", " AND CAB.TIPMOV = :TIPMOV ", queNotas.getSqlBuf(), true);
                // OPERAC "0" selects TIPMOV C; any other non-empty value selects V.
                queNotas.setNamedParameter("TIPMOV", "0".equals(operac) ? "C" : "V");
            }
            String notasVinc = XMLUtils.getAttributeAsString(filtros, "NOTASVINC");
            // NOTASVINC "V" keeps linked notes and "NV" keeps unlinked ones; any other value
            // applies no link filter.
            if ("V".equals(notasVinc)) {
                queNotas.removeSQLComment("FILTRO_NOTA_VINCULADAS");
                StringUtils.replaceString("${FILTRO_NOTA_VINCULADAS}", " AND VIN.NUVINCULO IS NOT NULL ", queNotas.getSqlBuf(), true);
            }
            else if ("NV".equals(notasVinc)) {
                queNotas.removeSQLComment("FILTRO_NOTA_VINCULADAS");
                StringUtils.replaceString("${FILTRO_NOTA_VINCULADAS}", " AND VIN.NUVINCULO IS NULL ", queNotas.getSqlBuf(), true);
            }
            BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
            if (codParc.compareTo(BigDecimal.ZERO) > 0) {
                queNotas.removeSQLComment("FILTRO_CODPARC");
                // The partner filter also matches partners whose CODPARCMATRIZ is the given code.
                // The company filter below follows the same rule.
                StringUtils.replaceString("${FILTRO_CODPARC}", " AND CAB.CODPARC IN (SELECT CODPARC FROM TGFPAR PAR WHERE PAR.CODPARC = :CODPARC OR PAR.CODPARCMATRIZ = :CODPARC) ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("CODPARC", codParc);
            }
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
            if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
                queNotas.removeSQLComment("FILTRO_CODEMP");
                StringUtils.replaceString("${FILTRO_CODEMP}", " AND CAB.CODEMP IN (SELECT CODEMP FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP) ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("CODEMP", codEmp);
            }
        }
    }
    
    public static void filtrarVinculo(ServiceContext ctx) throws Exception
    {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        Element filtros = XMLUtils.getChild(params, "filtros");
        if (filtros != null) {
            BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVINCULO");
            // Runs only when NUVINCULO is greater than zero. The budgets are filtered first, then
            // the notes, and both append to the same response body.
            if (nuVinculo.compareTo(BigDecimal.ZERO) > 0) {
                filtrarVerbas(ctx);
                filtrarNotas(ctx);
            }
        }
    }
    
    public static Element getVinculosVerbas(BigDecimal nuVinculo) throws Exception
    {
        Element verbas = new Element("verbas");
        NativeSql queVerbasVinculadas = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queVerbasVinculadas = buildNativeSql(jdbc, "Verbas");
            queVerbasVinculadas.removeSQLComment("OTHER_COLUMNS");
            // Here VIN.VALOR is not wrapped in nullValue. A budget with no link row therefore gets
            // null for both VLRVINCULADO and VLRPENDENTE.
            StringUtils.replaceString("${OTHER_COLUMNS}", ", VIN.VALOR AS VLRVINCULADO, (GEV.VLRVERBA - VIN.VALOR) AS VLRPENDENTE ", queVerbasVinculadas.getSqlBuf(), true);
            queVerbasVinculadas.removeSQLComment("JOIN_TABLES");
            StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFVVV VIN ON VIN.NUVERBA = GEV.NUVERBA ", queVerbasVinculadas.getSqlBuf(), true);
            // A null or zero nuVinculo adds no link filter, so every budget is returned.
            if (BigDecimalUtil.getValueOrZero(nuVinculo).compareTo(BigDecimal.ZERO) > 0) {
                queVerbasVinculadas.removeSQLComment("FILTRO_NUVINCULO");
                StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queVerbasVinculadas.getSqlBuf(), true);
                queVerbasVinculadas.setNamedParameter("NUVINCULO", nuVinculo);
            }
			rs = queVerbasVinculadas.executeQuery();
            while (rs.next()) {
                verbas.addContent(buildElement(rs, "verba"));
            }
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
            return verbas;
        }
        finally
        {
            NativeSql.releaseResources(queVerbasVinculadas);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return verbas;
    }
    
    public static NativeSql buildNativeSql(JdbcWrapper jdbc, String entityName) throws Exception
    {
    	// Dialect code 1 is handled as SQL Server; every other dialect takes the Oracle branch.
    	Boolean isMSSQL = jdbc.getDialect() == 1 ? true : false;
    	NativeSql queVerbasVinculadas = new NativeSql(jdbc);		
		// Statement reuse is switched on before any SQL text is loaded.
		queVerbasVinculadas.setReuseStatements(true);
		if ("Verbas".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarVerba.sql");		
		}
		else if ("Financeiro".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarFinanceiroDestinacao.sql");		
		}
		else if ("Desconto".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarDescontoPromocional.sql");		
		}
		else if ("GerenciaVerbas".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarGerenciaVerbas.sql");		
		}
		else if ("RebaixaDeCusto".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultaProdutosDestinacao.sql");
			// Uncomments the block written for the current database dialect
			StringUtils.replaceString(isMSSQL ? "/*SQLSERVER" : "/*ORACLE","", queVerbasVinculadas.getSqlBuf());
			StringUtils.replaceString(isMSSQL ? "SQLSERVER*/" : "ORACLE*/","", queVerbasVinculadas.getSqlBuf());
		}
		else {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class,"queConsultarNotaVinculacao.sql");	
		}
		return queVerbasVinculadas;
    }

    public static Element getVinculosNotas(BigDecimal nuVinculo) throws Exception
    {
        Element notas = new Element("notas");
        NativeSql queNotasVinculadas = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queNotasVinculadas = buildNativeSql(jdbc, "CabecalhoNota");
            // A null or zero nuVinculo adds no link filter. The OTHER_COLUMNS and JOIN_TABLES
            // placeholders are left as they are here.
            if (BigDecimalUtil.getValueOrZero(nuVinculo).compareTo(BigDecimal.ZERO) > 0) {
                queNotasVinculadas.removeSQLComment("FILTRO_NUVINCULO");
                StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queNotasVinculadas.getSqlBuf(), true);
                queNotasVinculadas.setNamedParameter("NUVINCULO", nuVinculo);
            }
			rs = queNotasVinculadas.executeQuery();
            while (rs.next()) {
                notas.addContent(buildElement(rs, "nota"));
            }
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
            return notas;
        }
        finally
        {
            NativeSql.releaseResources(queNotasVinculadas);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return notas;
    }
    
    private static Element buildElement(ResultSet rs, String elemName) throws SQLException
    {
        Element elem = new Element(elemName);
        java.util.Collection<ColumnMetadata> columns = getColumnsMetadata(rs);
        Iterator<ColumnMetadata> columnIter = columns.iterator();
        while (columnIter.hasNext()) {
            ColumnMetadata column = columnIter.next();
            // The cases are java.sql.Types codes: NCHAR, NVARCHAR, CHAR and VARCHAR go out as
            // text; NUMERIC, DECIMAL, INTEGER, SMALLINT, FLOAT, REAL and DOUBLE go out as
            // BigDecimal.
            switch (column.type) {
                case -15:
                case -9:
                case 1:
                case 12:
                    XMLUtils.addContentElement(elem, column.name, rs.getString(column.name));
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    XMLUtils.addContentElement(elem, column.name, rs.getBigDecimal(column.name));
                    break;
                // DATE and TIMESTAMP are written as day/month/year only, so any time of day is
                // dropped; a null date gives a null value.
                case 91:
                case 93:
                    Timestamp dtValue = rs.getTimestamp(column.name);
                    XMLUtils.addContentElement(elem, column.name, (dtValue != null) ? TimeUtils.formataDDMMYYYY(dtValue) : null);
                    break;
                // Any other column type still yields an element, with an empty value, so every
                // column appears in the output.
                default:
                    XMLUtils.addContentElement(elem, column.name, "");
                    break;
            }
            
        }
        return elem;
    }
    
    private static java.util.Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws SQLException
    {
        java.util.Collection<ColumnMetadata> columnsMetadata = new ArrayList<>();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        // JDBC column indexes are 1-based, so the loop runs from 1 up to and including the count.
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            ColumnMetadata cm = new ColumnMetadata();
            cm.name = rsMetaData.getColumnName(i);
            cm.type = rsMetaData.getColumnType(i);
            columnsMetadata.add(cm);
        }
        return columnsMetadata;
    }
    
    public static Element buildElement(DynamicVO vo, String nameElement) throws Exception
    {
        Element elem = new Element(nameElement);
        Iterator<VOProperty> iter = vo.iterator();
        while (iter.hasNext()) {
            VOProperty property = iter.next();
            String columnName = property.getName();
            Object propValue = vo.getProperty(columnName);
            // Timestamps keep the time of day here, unlike the result-set overload.
            if (propValue instanceof Timestamp) {
                propValue = TimeUtils.formataDDMMYYYYHHMMSS(propValue);
            }
            else if (propValue instanceof DynamicVO) {
                String presentationField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), columnName);
                if (StringUtils.isNotEmpty(presentationField)) {
                    columnName = columnName + "." + presentationField;
                    propValue = ((DynamicVO)propValue).getProperty(presentationField);
                }
            }
            XMLUtils.addContentElement(elem, columnName, propValue);
        }
        return elem;
    }
    
    public static void filtrarFinanceiros(ServiceContext ctx) throws Exception
    {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        NativeSql queFin = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        Element financeiros = new Element("financeiros");
        // As in filtrarNotas, errors are only printed, and the "financeiros" element is always
        // added to the body.
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queFin = buildSqlDestFinanceiros(jdbc, params);
            Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "Financeiro");            
            GestaoVerbaParams paramsGV = new GestaoVerbaParams();
            paramsGV.setEntityName("Financeiro");
            paramsGV.setElemName("fin");
            paramsGV.setFks(descrFKs);
            
            for (rs = queFin.executeQuery(); rs.next();) {
            	Element row = buildElement(rs, "row");
            	Element fin = atualizarRelacoes(row, paramsGV);
            	fillColunasAdicionais(row, fin, COLUNAS_ADICIONAIS_DEST_FINANCEIROS);
            	financeiros.addContent(fin);
            }
        }
        catch (Exception ignored) {
        	ignored.printStackTrace();
        }
        finally
        {
            NativeSql.releaseResources(queFin);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        ctx.getBodyElement().addContent(financeiros);
    }
    
}

package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class ImpostosRetidosHelper {
 /**
  * Private constructor, so the class is used only through its static methods.
  */
 private ImpostosRetidosHelper() {
 }

 /**
  * Returns rows of CODEMP, CODIMP, NOMEIMP, BASE and VALOR in that order; codEmp and impostos are
  * comma-separated code lists, and tipoData is bound as TIPODATA without a null check.
  */
 public static Collection<Object[]> gerarDashTipoImposto(JdbcWrapper jdbc, String codEmp, Timestamp dtIni, Timestamp dtFim, String tipoData, String impostos) throws Exception {
  // These checks must run before validaIntervaloData, which reads both timestamps and would
  // otherwise fail with a NullPointerException instead of the registered CORE_E07273 error.
  if ((codEmp == null) || (dtIni == null) || (dtFim == null) || (impostos == null)) {
   throw SKError.registry(TSLevel.ERROR, "CORE_E07273", new Exception("Favor preencher todos os campos obrigatórios: Empresa, Data inicial, Data final, Tipo de data e Tipo de imposto"));
  }
  validaIntervaloData(dtIni, dtFim);
  Collection<Object[]> retorno = new ArrayList();
  NativeSql sql = null;
  ResultSet sqlResult = null;
  try {
   sql = new NativeSql(jdbc);
   sql.setReuseStatements(true);
   
   sql.loadSql(ImpostosRetidosHelper.class, "queImpostosRetidosTipImp.sql");
   
   // An empty impostos string gives an empty list, so the placeholder stays an SQL comment and the
   // query runs with no tax-type filter; "1,2" instead becomes an IN clause on IMC.TIPOIMPOSTO
   // over 1 and 2.
   Collection<BigDecimal> filtroImpostos = converterStringEmCollectionBigDecimal(impostos);
   if (CollectionUtils.isNotEmpty(filtroImpostos)) {
    StringUtils.replaceString("/*${FILTRO_TIPOIMPOSTO}*/", " AND " + SQLUtils.buildINClauseByValues("IMC.TIPOIMPOSTO", filtroImpostos), sql.getSqlBuf(), true);
   }
   Collection<BigDecimal> filtroEmpresas = converterStringEmCollectionBigDecimal(codEmp);
   if (CollectionUtils.isNotEmpty(filtroEmpresas)) {
    // The same company list filters both the CAB and the FIN alias, so each of the two
    // placeholders gets its own clause.
    StringUtils.replaceString("/*${TGFCAB_COD_EMP}*/", " AND " + SQLUtils.buildINClauseByValues("CAB.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
    StringUtils.replaceString("/*${TGFFIN_COD_EMP}*/", " AND " + SQLUtils.buildINClauseByValues("FIN.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
   }
   // The dates are bound as parameters, not spliced into the text, and the range has already been
   // limited to three months.
   sql.setNamedParameter("DTINI", dtIni);
   sql.setNamedParameter("DTFIM", dtFim);
   sql.setNamedParameter("TIPODATA", tipoData);
   
   sqlResult = sql.executeQuery();
   
   // Columns are read by label, so the .sql file must alias them with exactly these names.
   while (sqlResult.next()) {
    retorno.add(new Object[] { sqlResult.getBigDecimal("CODEMP"), sqlResult.getBigDecimal("CODIMP"), sqlResult.getString("NOMEIMP"), sqlResult.getBigDecimal("BASE"), sqlResult.getBigDecimal("VALOR") });
   }
  } finally {
   JdbcUtils.closeResultSet(sqlResult);
   NativeSql.releaseResources(sql);
  }
  return retorno;
 }
 
 /**
  * Same flow as gerarDashTipoImposto with another SQL file and the extra CODIMP parameter taken
  * from codImposto; each row gains CODRECEITA, read as a string, as its fourth element, between
  * NOMEIMP and BASE.
  */
 public static Collection<Object[]> gerarDashCodigoReceita(JdbcWrapper jdbc, String codEmp, Timestamp dtIni, Timestamp dtFim, String tipoData, String impostos, Object codImposto) throws Exception {
  if ((codEmp == null) || (dtIni == null) || (dtFim == null) || (impostos == null)) {
   throw SKError.registry(TSLevel.ERROR, "CORE_E07274", new Exception("Favor preencher todos os campos obrigatórios: Empresa, Data inicial, Data final, Tipo de data e Tipo de imposto"));
  }
  validaIntervaloData(dtIni, dtFim);
  Collection<Object[]> retorno = new ArrayList();
  NativeSql sql = null;
  ResultSet sqlResult = null;
  try {
   sql = new NativeSql(jdbc);
   sql.setReuseStatements(true);
   
   sql.loadSql(ImpostosRetidosHelper.class, "queImpostosRetidosCodReceita.sql");
   
   Collection<BigDecimal> filtroImpostos = converterStringEmCollectionBigDecimal(impostos);
   if (CollectionUtils.isNotEmpty(filtroImpostos)) {
    StringUtils.replaceString("/*${FILTRO_TIPOIMPOSTO}*/", " AND " + SQLUtils.buildINClauseByValues("IMC.TIPOIMPOSTO", filtroImpostos), sql.getSqlBuf(), true);
   }
   Collection<BigDecimal> filtroEmpresas = converterStringEmCollectionBigDecimal(codEmp);
   if (CollectionUtils.isNotEmpty(filtroEmpresas)) {
    StringUtils.replaceString("/*${TGFCAB_COD_EMP}*/", " AND " + SQLUtils.buildINClauseByValues("CAB.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
    StringUtils.replaceString("/*${TGFFIN_COD_EMP}*/", " AND " + SQLUtils.buildINClauseByValues("FIN.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
   }
   sql.setNamedParameter("DTINI", dtIni);
   sql.setNamedParameter("DTFIM", dtFim);
   sql.setNamedParameter("TIPODATA", tipoData);
   // codImposto is bound as received; it is not part of the null check above.
   sql.setNamedParameter("CODIMP", codImposto);
   
   sqlResult = sql.executeQuery();
   
   while (sqlResult.next()) {
    retorno
      .add(new Object[] { sqlResult.getBigDecimal("CODEMP")
      ,sqlResult.getBigDecimal("CODIMP")
      ,sqlResult.getString("NOMEIMP")
      ,sqlResult.getString("CODRECEITA")
      ,sqlResult.getBigDecimal("BASE")
      ,sqlResult.getBigDecimal("VALOR") });
   }
   
  } finally {
   JdbcUtils.closeResultSet(sqlResult);
   NativeSql.releaseResources(sql);
  }
  return retorno;
 }
 
 /**
  * Unlike the two summary methods, this one does no null or date-range validation; its 14-element
  * rows add ALIQUOTA, TIPIMP, DTDOC, NUNOTA, NUMNOTA, VLRNOTA, TIPODOC, CGC_CPF and NOMEPARC after
  * VALOR.
  */
 public static Collection<Object[]> gerarDashDetalheNotas(JdbcWrapper jdbc, String codEmp, Timestamp dtIni, Timestamp dtFim, String tipoData, String impostos, Object codImposto, Object codReceita) throws Exception {
  Collection<Object[]> retorno = new ArrayList();
  // For tipoData "B" an empty collection is returned before any database access.
  if ("B".equals(tipoData)) {
   return retorno;
  }
  NativeSql sql = null;
  ResultSet sqlResult = null;
  try {
   sql = new NativeSql(jdbc);
   sql.setReuseStatements(true);
   
   sql.loadSql(ImpostosRetidosHelper.class, "queImpostosRetidosDetalheNotas.sql");
   
   Collection<BigDecimal> filtroImpostos = converterStringEmCollectionBigDecimal(impostos);
   if (CollectionUtils.isNotEmpty(filtroImpostos)) {
    StringUtils.replaceString("/*${FILTRO_TIPOIMPOSTO}*/", " AND " + SQLUtils.buildINClauseByValues("IMC.TIPOIMPOSTO", filtroImpostos), sql.getSqlBuf(), true);
   }
   // A non-null codReceita is inlined as a quoted literal with every single quote doubled, so A'1
   // becomes 'A''1'; a null value selects rows where IMN.CODRECEITA IS NULL, because an equality
   // test against NULL matches no row in SQL.
   if (codReceita != null) {
    StringUtils.replaceString("/*${FILTRO_CODRECEITA}*/", " AND IMN.CODRECEITA = '" + String.valueOf(codReceita).replace("'", "''") + "'", sql.getSqlBuf(), true);
   } else {
    StringUtils.replaceString("/*${FILTRO_CODRECEITA}*/", " AND IMN.CODRECEITA IS NULL", sql.getSqlBuf(), true);
   }
   // Only the TGFFIN_COD_EMP placeholder is replaced for this query.
   Collection<BigDecimal> filtroEmpresas = converterStringEmCollectionBigDecimal(codEmp);
   if (CollectionUtils.isNotEmpty(filtroEmpresas)) {
    StringUtils.replaceString("/*${TGFFIN_COD_EMP}*/", " AND " + SQLUtils.buildINClauseByValues("FIN.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
   }
   sql.setNamedParameter("DTINI", dtIni);
   sql.setNamedParameter("DTFIM", dtFim);
   sql.setNamedParameter("TIPODATA", tipoData);
   sql.setNamedParameter("CODIMP", codImposto);
   // CODRECEITA is also bound as a named parameter and may be null here.
   sql.setNamedParameter("CODRECEITA", codReceita);
   
   sqlResult = sql.executeQuery();
   
   while (sqlResult.next()) {
    retorno.add(new Object[] { sqlResult.getBigDecimal("CODEMP"), sqlResult.getBigDecimal("CODIMP"), sqlResult.getString("NOMEIMP"), sqlResult.getBigDecimal("BASE"), sqlResult.getBigDecimal("VALOR"), sqlResult.getBigDecimal("ALIQUOTA"), sqlResult.getString("TIPIMP"), sqlResult.getDate("DTDOC"), sqlResult.getBigDecimal("NUNOTA"), sqlResult.getBigDecimal("NUMNOTA"), sqlResult.getBigDecimal("VLRNOTA"), sqlResult.getString("TIPODOC"), sqlResult.getString("CGC_CPF"), sqlResult.getString("NOMEPARC") });
   }
  } finally {
   JdbcUtils.closeResultSet(sqlResult);
   NativeSql.releaseResources(sql);
  }
  return retorno;
 }
 
 /**
  * Same steps as gerarDashDetalheNotas without the tipoData shortcut, filtering CODRECEITA on the
  * IMF alias; rows carry NUFIN and VLRDESDOB in the positions where the note rows have NUNOTA and
  * VLRNOTA.
  */
 public static Collection<Object[]> gerarDashDetalheFinanceiro(JdbcWrapper jdbc, String codEmp, Timestamp dtIni, Timestamp dtFim, String tipoData, String impostos, Object codImposto, Object codReceita) throws Exception {
  Collection<Object[]> retorno = new ArrayList();
  NativeSql sql = null;
  ResultSet sqlResult = null;
  try {
   sql = new NativeSql(jdbc);
   sql.setReuseStatements(true);
   
   sql.loadSql(ImpostosRetidosHelper.class, "queImpostosRetidosDetalheFinanceiro.sql");
   
   Collection<BigDecimal> filtroImpostos = converterStringEmCollectionBigDecimal(impostos);
   if (CollectionUtils.isNotEmpty(filtroImpostos)) {
    StringUtils.replaceString("/*${FILTRO_TIPOIMPOSTO}*/", " AND " + SQLUtils.buildINClauseByValues("IMC.TIPOIMPOSTO", filtroImpostos), sql.getSqlBuf(), true);
   }
   if (codReceita != null) {
    StringUtils.replaceString("/*${FILTRO_CODRECEITA}*/", " AND IMF.CODRECEITA = '" + String.valueOf(codReceita).replace("'", "''") + "'", sql.getSqlBuf(), true);
   } else {
    StringUtils.replaceString("/*${FILTRO_CODRECEITA}*/", " AND IMF.CODRECEITA IS NULL", sql.getSqlBuf(), true);
   }
   Collection<BigDecimal> filtroEmpresas = converterStringEmCollectionBigDecimal(codEmp);
   if (CollectionUtils.isNotEmpty(filtroEmpresas)) {
    StringUtils.replaceString("/*${TGFFIN_COD_EMP}*/", " AND " + SQLUtils.buildINClauseByValues("FIN.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
   }
   sql.setNamedParameter("DTINI", dtIni);
   sql.setNamedParameter("DTFIM", dtFim);
   sql.setNamedParameter("TIPODATA", tipoData);
   sql.setNamedParameter("CODIMP", codImposto);
   sql.setNamedParameter("CODRECEITA", codReceita);
   
   sqlResult = sql.executeQuery();
   
   while (sqlResult.next()) {
    retorno.add(new Object[] { sqlResult.getBigDecimal("CODEMP"), sqlResult.getBigDecimal("CODIMP"), sqlResult.getString("NOMEIMP"), sqlResult.getBigDecimal("BASE"), sqlResult.getBigDecimal("VALOR"), sqlResult.getBigDecimal("ALIQUOTA"), sqlResult.getString("TIPIMP"), sqlResult.getDate("DTDOC"), sqlResult.getBigDecimal("NUFIN"), sqlResult.getBigDecimal("NUMNOTA"), sqlResult.getBigDecimal("VLRDESDOB"), sqlResult.getString("TIPODOC"), sqlResult.getString("CGC_CPF"), sqlResult.getString("NOMEPARC") });
   }
  } finally {
   JdbcUtils.closeResultSet(sqlResult);
   NativeSql.releaseResources(sql);
  }
  return retorno;
 }
 
 /**
  * Splits a comma-separated list into BigDecimals after removing single quotes, so "'10','20'"
  * gives 10 and 20. Null or empty input gives an empty list; a token that is empty once its quotes
  * are removed becomes null, and new BigDecimal(null) then throws.
  */
 private static Collection<BigDecimal> converterStringEmCollectionBigDecimal(String fitroParametros) throws Exception {
  if (StringUtils.isEmpty(fitroParametros)) {
   return new ArrayList();
  }
  return StringUtils.buildTokens(fitroParametros, ",", new StringUtils.TokenBuilder() {
   public Object buildToken(String token) {
    return new BigDecimal(StringUtils.getEmptyAsNull(token.replace("'", "")));
   }
  });
 }
 
 /**
  * Field 2 is Calendar.MONTH, so the start is moved three months forward and compared with the
  * end; a result of zero or less raises CORE_E07275. Calendar clamps the day, so a 31 Jan start
  * shifts to 30 Apr. Because this check runs first, a reversed range reaches the CORE_E07276 check
  * only if it passes the shifted comparison.
  */
 private static void validaIntervaloData(Timestamp dtIni, Timestamp dtFim) throws Exception {
  Calendar calDataFinal = Calendar.getInstance();
  calDataFinal.setTimeInMillis(dtFim.getTime());
  Calendar calDataInicial = Calendar.getInstance();
  calDataInicial.setTimeInMillis(dtIni.getTime());
  calDataInicial.add(2, 3);
  if (TimeUtils.compareDates(calDataInicial, calDataFinal) <= 0) {
   throw SKError.registry(TSLevel.ERROR, "CORE_E07275", new Exception("A diferença entre a Data inicial e Data final não pode ser superior a três meses"));
  }
  if (dtIni.after(dtFim)) {
   throw SKError.registry(TSLevel.ERROR, "CORE_E07276", new Exception("A Data inicial não pode ser maior que a Data final"));
  }
 }
}

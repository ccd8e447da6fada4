/*
 * Runs native SQL queries through a JdbcWrapper and copies selected columns of each result row
 * into an Object[], with one static method per report and no state shared between calls. Every
 * method follows the same path. It checks its arguments, either throwing a registered error or
 * returning an empty list. It then loads SQL text from resources beside this class, binds named
 * parameters and reads the rows into a new ArrayList. Finally it closes the ResultSet and releases
 * the NativeSql in a finally block. The SQL file is chosen at run time by the GERAK200CTE
 * parameter, by the database dialect, or by a comma-separated status list that gerarK230 and
 * gerarK250 join with UNION ALL. The keys that the detail methods take (CODPROD, IDIPROC, NUNOTA,
 * SEQUENCIA) are columns returned by the summary methods.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BlocoKHelper {
	
	/**
	 * Company and inventory date are both required. The jdbc argument is not checked here. Callers
	 * read the returned arrays by position: index 0 CODPROD, 1 DESCRPROD, 2 CODVOL, 3 QTDEST.
	 */
	public static Collection<Object[]> gerarK200Agrupado(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtInventario) throws Exception {
		if(dtInventario == null || codEmp == null) {
			// SKError.registry returns an object that is cast to Exception and thrown, so the
			// caller receives the message under the code CORE_E07075.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07075", new Exception("Campos obrigatórios não informados. Favor informar os campos: Empresa e Data inventário."));
		}
		
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			
			// The constant "S" is on the left of equalsIgnoreCase, so a null parameter value gives
			// false and selects the non-CTE query. Values "s" and "S" both select the CTE variant.
			boolean gerK200CTE = "S".equalsIgnoreCase(MGECoreParameter.getParameterAsString("GERAK200CTE"));

			if(gerK200CTE) {
				sql.loadSql(BlocoKHelper.class, "queK200CTEAgrupado.sql");
			} else {
				sql.loadSql(BlocoKHelper.class, "queK200Agrupado.sql");
			}
			
			// The same two names are bound whichever resource was loaded, so both SQL files must
			// declare CODEMP and DTBASE placeholders.
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTBASE", dtInventario);
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				retorno.add(new Object[]{sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"), sqlResult.getString("CODVOL"), sqlResult.getBigDecimal("QTDEST")});
			}
		} finally {
			// Runs on success and on any exception from loadSql or executeQuery. The ResultSet is
			// closed before the NativeSql that produced it is released.
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}
	
	/**
	 * Only codProd is checked. When it is null, an empty list is returned without touching the
	 * database, while a null codEmp or dtInventario is still bound as is. Rows keep the four
	 * columns of gerarK200Agrupado at indexes 0 to 3, followed by TIPO, CODPARC and RAZAOSOCIAL.
	 */
	public static Collection<Object[]> gerarK200Detalhado(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtInventario, Object codProd) throws Exception {
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		
		if(codProd == null) {
			return retorno;
		}
		
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			
			// The parameter is read again on every call and not cached, so a changed value applies
			// from the next call.
			boolean gerK200CTE = "S".equalsIgnoreCase(MGECoreParameter.getParameterAsString("GERAK200CTE"));
			
			// Must stay in step with the choice made in gerarK200Agrupado, so that grouped and
			// detailed rows come from the same variant.
			if(gerK200CTE) {
				sql.loadSql(BlocoKHelper.class, "queK200CTEDetalhado.sql");
			} else {
				sql.loadSql(BlocoKHelper.class, "queK200Detalhado.sql");
			}
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTBASE", dtInventario);
			sql.setNamedParameter("CODPROD", codProd);
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				retorno.add(new Object[]{sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"), sqlResult.getString("CODVOL"), sqlResult.getBigDecimal("QTDEST"), sqlResult.getString("TIPO"), sqlResult.getBigDecimal("CODPARC"), sqlResult.getString("RAZAOSOCIAL")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}

	public static Collection<Object[]> gerarK210(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// All three are required. The period bounds dtIni and dtFim are passed to the query
		// unchanged, with no check that dtIni precedes dtFim.
		if(codEmp == null || dtIni == null || dtFim == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07076", new Exception("Campos obrigatórios não informados. Favor informar os campos: Empresa e Período."));
		}
		
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(BlocoKHelper.class, "queK210.sql");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);

			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				// Array order is DESCRABREV, DESCRPROD, DHINC, DHTERMINO, IDIPROC, CODPROD,
				// QTDNEG, CODVOL, so IDIPROC sits at index 4 and CODPROD at index 5.
				retorno.add(new Object[]{sqlResult.getString("DESCRABREV"), sqlResult.getString("DESCRPROD"), sqlResult.getTimestamp("DHINC"), sqlResult.getTimestamp("DHTERMINO"), sqlResult.getBigDecimal("IDIPROC"), sqlResult.getBigDecimal("CODPROD"), sqlResult.getBigDecimal("QTDNEG"), sqlResult.getString("CODVOL")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}

		return retorno;
	}
	
	public static Collection<Object[]> gerarK215(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim, Object idiProc) throws Exception {
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		
		// Only idiProc gates the query. Company and period are bound without validation.
		if(idiProc == null) {
			return retorno;
		}
		
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(BlocoKHelper.class, "queK215.sql");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("IDIPROC", idiProc);
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				retorno.add(new Object[]{sqlResult.getString("DESCRPROD"), sqlResult.getTimestamp("DTMOV"), sqlResult.getBigDecimal("CODPROD"), sqlResult.getBigDecimal("QTDNEG"), sqlResult.getString("CODVOL")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}

		return retorno;
	}
	
	public static Collection<Object[]> gerarK230(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim, String status) throws Exception {
		// Status must be present and non-empty, in addition to company and period.
		if(codEmp == null || dtIni == null || dtFim == null || status == null || StringUtils.isEmpty(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07077", new Exception("Campos obrigatórios não informados. Favor informar os campos: Empresa, Período e Status."));
		}
		
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			// Each token from buildTokens has all whitespace and single quotes removed. For
			// example, the token " '3' " becomes "3" before it is compared with the codes below.
			Collection<String> statusColleciton = StringUtils.buildTokens(status, ",", new StringUtils.TokenBuilder(){
				@Override
				public Object buildToken(String token) {
					return token.replaceAll("\\s", "").replaceAll("'", "");
				}
			});
			
			// The fragments are wrapped in the derived table PRO, so every status fragment must
			// yield these nine columns with union-compatible types.
			sql.appendSql(" SELECT PRO.CODPROD, PRO.DESCRPROD, PRO.QTDNEG, PRO.CODVOL, PRO.IDIPROC, PRO.DHINST, PRO.DHTERMINO, PRO.NUNOTA, PRO.SEQUENCIA FROM ( ");
			Iterator<String> it = statusColleciton.iterator();
			while(it.hasNext()) {
				String value = it.next();
				
				// Codes "1" to "4" each select one fragment file. For status "1,3", the text
				// becomes the outer SELECT, then fragment 1, UNION ALL, fragment 3, then the
				// closing ORDER BY.
				if("1".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_1.sql"));
				} else if("2".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_2.sql"));
				} else if("3".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_3.sql"));
				} else if("4".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_4.sql"));
				}
				
				// The separator is added only while more tokens remain, so none trails the last
				// fragment.
				if(it.hasNext()) {
					sql.appendSql(" UNION ALL ");
				}
			}
			sql.appendSql(" ) PRO ORDER BY PRO.CODPROD");
			
			// Parameters are bound after the whole text is assembled. Every chosen fragment shares
			// these four names.
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);
			// The INDTERC flag "N" is the only input that differs from gerarK250, which builds the
			// same text but binds "S".
			sql.setNamedParameter("INDTERC", "N");
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				retorno.add(new Object[]{sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"), sqlResult.getBigDecimal("QTDNEG"), sqlResult.getString("CODVOL"), sqlResult.getBigDecimal("IDIPROC"), sqlResult.getTimestamp("DHINST"), sqlResult.getTimestamp("DHTERMINO"), sqlResult.getBigDecimal("NUNOTA"), sqlResult.getBigDecimal("SEQUENCIA")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}
	
	/**
	 * All three keys are required, and a missing one yields an empty list rather than an error.
	 * The resource is the same one gerarK255 uses, so both methods return identical rows for the
	 * same keys.
	 */
	public static Collection<Object[]> gerarK235(JdbcWrapper jdbc, Object nuNota, Object sequencia, Object idiProc) throws Exception {
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		
		if(nuNota == null || sequencia == null || idiProc == null) {
			return retorno;
		}

		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(BlocoKHelper.class, "queK235_255.sql");
			
			sql.setNamedParameter("NUNOTA", nuNota);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("IDIPROC", idiProc);
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				// Rows hold CODPROD, DESCRPROD, QTDNEG and CODVOL, in that order.
				retorno.add(new Object[]{sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"), sqlResult.getBigDecimal("QTDNEG"), sqlResult.getString("CODVOL")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}
	
	public static Collection<Object[]> gerarK250(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim, String status) throws Exception {
		// Same validation as gerarK230, but registered under the error code CORE_E07078.
		if(codEmp == null || dtIni == null || dtFim == null || status == null || StringUtils.isEmpty(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07078", new Exception("Campos obrigatórios não informados. Favor informar os campos: Empresa, Período e Status."));
		}
		
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			Collection<String> statusColleciton = StringUtils.buildTokens(status, ",", new StringUtils.TokenBuilder(){
				@Override
				public Object buildToken(String token) {
					return token.replaceAll("\\s", "").replaceAll("'", "");
				}
			});
			
			sql.appendSql(" SELECT PRO.CODPROD, PRO.DESCRPROD, PRO.QTDNEG, PRO.CODVOL, PRO.IDIPROC, PRO.DHINST, PRO.DHTERMINO, PRO.NUNOTA, PRO.SEQUENCIA FROM ( ");
			Iterator<String> it = statusColleciton.iterator();
			while(it.hasNext()) {
				String value = it.next();
				
				if("1".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_1.sql"));
				} else if("2".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_2.sql"));
				} else if("3".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_3.sql"));
				} else if("4".equals(value)) {
					sql.appendSql(StringUtils.loadStringFromResource(BlocoKHelper.class, "queK230_250_4.sql"));
				}
				
				if(it.hasNext()) {
					sql.appendSql(" UNION ALL ");
				}
			}
			sql.appendSql(" ) PRO ORDER BY PRO.CODPROD");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);
			// The INDTERC value "S" distinguishes this report from gerarK230. Its status handling
			// and column order are identical to that method.
			sql.setNamedParameter("INDTERC", "S");

			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				retorno.add(new Object[]{sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"), sqlResult.getBigDecimal("QTDNEG"), sqlResult.getString("CODVOL"), sqlResult.getBigDecimal("IDIPROC"), sqlResult.getTimestamp("DHINST"), sqlResult.getTimestamp("DHTERMINO"), sqlResult.getBigDecimal("NUNOTA"), sqlResult.getBigDecimal("SEQUENCIA")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}
	
	/**
	 * Same keys, resource and columns as gerarK235. A null key returns an empty list.
	 */
	public static Collection<Object[]> gerarK255(JdbcWrapper jdbc, Object nuNota, Object sequencia, Object idiProc) throws Exception {
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		
		if(nuNota == null || sequencia == null || idiProc == null) {
			return retorno;
		}

		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(BlocoKHelper.class, "queK235_255.sql");
			
			sql.setNamedParameter("NUNOTA", nuNota);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("IDIPROC", idiProc);
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				retorno.add(new Object[]{sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"), sqlResult.getBigDecimal("QTDNEG"), sqlResult.getString("CODVOL")});
			}
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}

	public static Collection<Object[]> gerarK280(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// The facade is fetched before the arguments are validated, and it is used only to read
		// the dialect below.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if(codEmp == null || dtIni == null || dtFim == null) {
			// Company and both period bounds are required, under the error code CORE_E07079.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07079", new Exception("Campos obrigatórios não informados. Favor informar os campos: Empresa e Período."));
		}
		
		Collection<Object[]> retorno = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			
			// dialect 0 is Oracle
			boolean isOracle = (dwfEntityFacade.getJdbcWrapper().getDialect() == 0);

			// The dialect comes from the DWF facade's own wrapper, not from the jdbc argument. Any
			// dialect other than 0 loads the SQL Server file.
			if(isOracle) {
				sql.loadSql(BlocoKHelper.class, "queK280_Oracle.sql");
			} else {
				sql.loadSql(BlocoKHelper.class, "queK280_SQLServer.sql");
			}

			// Both dialect files must declare CODEMP, DTINI and DTFIM.
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);
			
			
			sqlResult = sql.executeQuery();

			while(sqlResult.next()) {
				// Array order is NUNOTA, CODPROD, DESCRPROD, QTD, CODVOL, DTESTOQUECORRIGIDO,
				// IND_EST, COD_PARC. IND_EST and COD_PARC are read as strings.
				retorno.add(new Object[]{sqlResult.getBigDecimal("NUNOTA"), sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"),
										sqlResult.getBigDecimal("QTD"), sqlResult.getString("CODVOL"), sqlResult.getTimestamp("DTESTOQUECORRIGIDO"), 
										sqlResult.getString("IND_EST"), sqlResult.getString("COD_PARC")});
			}
		} finally {
			// As in the other methods, the ResultSet is closed first and the statement resources
			// are released afterwards, even when the query fails.
			JdbcUtils.closeResultSet(sqlResult);
		    NativeSql.releaseResources(sql);
		}
		
		return retorno;
	}
}

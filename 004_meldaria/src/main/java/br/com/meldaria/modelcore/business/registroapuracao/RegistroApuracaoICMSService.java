/*
 * Reads ICMS apuração totals, balances and adjustment sums for a company, reference date and UF by
 * running SQL resources loaded through LoaderRegistroApuracaoSql. The constructor prepares a
 * single query from queTotalTGFAJN.sql and picks one of its two marked variants from a system
 * parameter, and demonstrativos reuses that instance on every call. Each other query method builds
 * a fresh NativeSql, binds the company, date, tax type, apuração type and UF, reads the first row
 * or all rows, and releases the statement and result set in finally. buscaDemonstrativosTGFAJD
 * sums VLRICMS over adjustment rows whose code, prefixed with the company's UF, is classified by
 * decompoeCodAj to match the requested tax type and apuração type.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.business.registroapuracao.sql.LoaderRegistroApuracaoSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResultSetDecorator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class RegistroApuracaoICMSService {
	private static final String QUE_TOTAL_TGFAJN_SQL = "queTotalTGFAJN.sql";
	private EntityFacade entityFacade;
	private JdbcWrapper jdbc;
	private NativeSqlDecorator queTotalTGFAJNSql;
	/**
	 * The default is overwritten in the constructor by the system parameter.
	 */
	private boolean paramDesconsideraSupApuracaoNaApuracaoIcms = true;

	public RegistroApuracaoICMSService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
		this.entityFacade = entityFacade;
		this.jdbc = jdbc;
		this.queTotalTGFAJNSql = new NativeSqlDecorator(
				PersistenceHelper.createNativeSQL(jdbc, LoaderRegistroApuracaoSql.class, QUE_TOTAL_TGFAJN_SQL));
		
		// Read once per service instance, so the chosen SQL variant holds for every call on this
		// object: true keeps the DESCONSIDERAR_SUB_APURACAO part through removeSQLComment, false
		// drops it through removeSQLBlock.
		this.paramDesconsideraSupApuracaoNaApuracaoIcms = MGECoreParameter.getParameterAsBoolean("mgeliv.desconsidera.subapuracao.apuracao.icms");
		if (paramDesconsideraSupApuracaoNaApuracaoIcms) {
			this.queTotalTGFAJNSql.removeSQLComment("DESCONSIDERAR_SUB_APURACAO");
		} else {
			this.queTotalTGFAJNSql.removeSQLBlock("DESCONSIDERAR_SUB_APURACAO");			
		}
	}

	public HashMap<Integer, BigDecimal> demonstrativos(BigDecimal codEmp, String data, String tipo, BigDecimal codUF)
			throws Exception {
		// Returns null rather than an empty map when the company or date is missing, so callers
		// must check for null.
		if ((codEmp == null) || (!StringUtils.isNotEmpty(data))) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(StringUtils.toDate(data));
		// Calendar field 5 is DAY_OF_MONTH; with the default lenient calendar, setting day + 1
		// rolls over, so a data of 31/01 gives a DATA2 of 01/02.
		cal.set(5, cal.get(5) + 1);

		// The query object is shared across calls, so all five parameters are rebound each time to
		// replace the values from the previous call.
		this.queTotalTGFAJNSql.setNamedParameter("CODEMP", codEmp);
		this.queTotalTGFAJNSql.setNamedParameter("DATA1", data);
		this.queTotalTGFAJNSql.setNamedParameter("DATA2", TimeUtils.formataDDMMYYYY(cal.getTime()));
		this.queTotalTGFAJNSql.setNamedParameter("TIPO", tipo);
		this.queTotalTGFAJNSql.setNamedParameter("CODUF", codUF);

		ResultSet queTotais = new ResultSetDecorator(this.queTotalTGFAJNSql.executeQuery());
		try {
			HashMap<Integer, BigDecimal> totais = new HashMap<Integer, BigDecimal>();

			while (queTotais.next()) {
				BigDecimal tipoApuracao = queTotais.getBigDecimal("TIPAPURACAO");
				BigDecimal total = queTotais.getBigDecimal("TOTAL");

				// A later row with the same TIPAPURACAO replaces the total stored by an earlier
				// one; the key is the integer part of TIPAPURACAO.
				totais.put(Integer.valueOf(tipoApuracao.intValue()), total);
			}
			return totais;
		} finally {
			PersistenceHelper.closeResultSet(queTotais);
			// Releases the resources of the shared statement after every call; the decorator
			// itself stays in the field for the next call.
			PersistenceHelper.releaseResources(this.queTotalTGFAJNSql);
		}
	}
	
	/**
	 * Returns the first column of the first row of queValorTGFAJAPerAnterior.sql, or zero when
	 * there is no row or the value is null.
	 */
	public BigDecimal buscaValorTGFAJAPerAnterior(BigDecimal codEmp, String data, String tipoImposto, int tipoApuracao, BigDecimal codUF) throws Exception
	{
		NativeSql sqlAjuste = null;
		ResultSet rsetAjuste = null;
		try
		{
			sqlAjuste = new NativeSql(this.jdbc);
			sqlAjuste.loadSql(LoaderRegistroApuracaoSql.class, "queValorTGFAJAPerAnterior.sql");
			sqlAjuste.setNamedParameter("CODEMP", codEmp);
			sqlAjuste.setNamedParameter("DTREF", data);
			sqlAjuste.setNamedParameter("TIPIMPOSTO", tipoImposto);
			sqlAjuste.setNamedParameter("TIPAPURACAO", tipoApuracao);
			sqlAjuste.setNamedParameter("CODUF", codUF);

			rsetAjuste = sqlAjuste.executeQuery();
			if (rsetAjuste.next()) {
				return BigDecimalUtil.getValueOrZero(rsetAjuste.getBigDecimal(1));
			}
		}
		finally
		{
			NativeSql.releaseResources(sqlAjuste);
			JdbcUtils.closeResultSet(rsetAjuste);
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * Same pattern as buscaValorTGFAJAPerAnterior, but over queValorTGFAJA.sql; zero covers both a
	 * missing row and a null value.
	 */
	public BigDecimal buscarSaldo(BigDecimal codEmp, String data, String tipoImposto, int tipoApuracao, BigDecimal codUF) throws Exception
	{
		NativeSql sqlSaldo = null;
		ResultSet rsetSaldo = null;
		try
		{
			sqlSaldo = new NativeSql(this.jdbc);
			sqlSaldo.loadSql(LoaderRegistroApuracaoSql.class, "queValorTGFAJA.sql");
			sqlSaldo.setNamedParameter("CODEMP", codEmp);
			sqlSaldo.setNamedParameter("DTREF", data);
			sqlSaldo.setNamedParameter("TIPIMPOSTO", tipoImposto);
			sqlSaldo.setNamedParameter("TIPAPURACAO", tipoApuracao);
			sqlSaldo.setNamedParameter("CODUF", codUF);

			rsetSaldo = sqlSaldo.executeQuery();
			if (rsetSaldo.next()) {
				return BigDecimalUtil.getValueOrZero(rsetSaldo.getBigDecimal(1));
			}
		}
		finally
		{
			NativeSql.releaseResources(sqlSaldo);
			JdbcUtils.closeResultSet(rsetSaldo);
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * True when queValorTGFAJA.sql returns at least one row, even if its value is null; use it
	 * where buscarSaldo's zero cannot tell an absent row from a stored zero.
	 */
	public boolean hasRegistro(BigDecimal codEmp, String data, String tipoImposto, int tipoApuracao, BigDecimal codUF) throws Exception {
		NativeSql sqlAjuste = null;
		ResultSet rsetAjuste = null;
		try {
			sqlAjuste = new NativeSql(this.jdbc);
			sqlAjuste.loadSql(LoaderRegistroApuracaoSql.class, "queValorTGFAJA.sql");
			sqlAjuste.setNamedParameter("CODEMP", codEmp);
			sqlAjuste.setNamedParameter("DTREF", data);
			sqlAjuste.setNamedParameter("TIPIMPOSTO", tipoImposto);
			sqlAjuste.setNamedParameter("TIPAPURACAO", tipoApuracao);
			sqlAjuste.setNamedParameter("CODUF", codUF);

			rsetAjuste = sqlAjuste.executeQuery();
			return rsetAjuste.next();
		}
		finally
		{
			NativeSql.releaseResources(sqlAjuste);
			JdbcUtils.closeResultSet(rsetAjuste);
		}
	}	
	
	public String buscaDemonstrativosTGFAJD(BigDecimal codEmp, String dataIni, String dataFim, int tipApuracao, String tipImposto, boolean imprimeApenasImob) throws Exception {
		// Delegates with a CODUF of -1.
		return buscaDemonstrativosTGFAJD(codEmp, dataIni, dataFim, tipApuracao, tipImposto, imprimeApenasImob, BigDecimal.valueOf(-1));
	}
	
	public String buscaDemonstrativosTGFAJD(BigDecimal codEmp, String dataIni, String dataFim, int tipApuracao, String tipImposto, boolean imprimeApenasImob, BigDecimal codUf) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;
		// Only tax types "S" and "C" are summed; any other type, a null company or an empty date
		// returns "0" without querying.
		if ((Arrays.asList(new String[] { "S", "C" }).contains(tipImposto)) && 
				(codEmp != null) && 
				(StringUtils.isNotEmpty(dataIni)) && 
				(StringUtils.isNotEmpty(dataFim))) {
			NativeSql sqlDemonstrativos = null;
			ResultSet rsetDemonstrativos = null;
		      try
		      {
		        sqlDemonstrativos = new NativeSql(this.jdbc);
		        sqlDemonstrativos.loadSql(LoaderRegistroApuracaoSql.class, "queTGFAJD_Demonstrativos.sql");
		        
		        // The IMOBILIZADO marker is removed only when imprimeApenasImob is set; otherwise
		        // the SQL is used as loaded.
		        if (imprimeApenasImob) {
		          sqlDemonstrativos.removeSQLComment("IMOBILIZADO");
		        }
		        sqlDemonstrativos.setNamedParameter("CODEMP", codEmp);
		        sqlDemonstrativos.setNamedParameter("DTMOVINI", dataIni);
		        sqlDemonstrativos.setNamedParameter("DTMOVFIM", dataFim);
		        sqlDemonstrativos.setNamedParameter("CODUF", codUf);

		        DynamicVO empresaVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
		        // A missing UF becomes an empty prefix, which shifts the positions that
		        // decompoeCodAj reads by two characters.
		        String ufEmp = StringUtils.getNullAsEmpty(empresaVO.asString("Cidade.UnidadeFederativa.UF"));
		        
		        rsetDemonstrativos = sqlDemonstrativos.executeQuery();
		        while (rsetDemonstrativos.next())
		        {
		          boolean totalizar = false;
		          // With the UF prefix, indexes 2 and 3 read by decompoeCodAj are the first two
		          // characters of CODAJUSTE: for ufEmp "SP" and a code starting "31", pos3 is '3'
		          // and pos4 is '1', which gives ST and DEB.
		          String codAjuste = ufEmp + rsetDemonstrativos.getString("CODAJUSTE");
		          CodigoAjuste ajuste = decompoeCodAj(codAjuste);
		          // Tax type "S" needs an ST code and "C" a non-ST one; then DEB counts only for
		          // apuração type 2, DED only for 12 and CRED only for 6. ESP and unclassified
		          // codes are never summed.
		          if ((!StringUtils.isEmpty(tipImposto)) && ((((ajuste.temST) && ("S".equals(tipImposto))) || ((!ajuste.temST) && ("C".equals(tipImposto)))) && ((("DEB".equals(ajuste.tipo))) && (tipApuracao == 2) || ((("DED".equals(ajuste.tipo))) && (tipApuracao == 12)) || ((("CRED".equals(ajuste.tipo) && (tipApuracao == 6))))))) {
		            totalizar = true;
		          }
		          if (totalizar) {
		            result = result.add(BigDecimalUtil.getValueOrZero(rsetDemonstrativos.getBigDecimal("VLRICMS")));
		          }
		        }
		      }
		      finally
		      {
		        NativeSql.releaseResources(sqlDemonstrativos);
		        JdbcUtils.closeResultSet(rsetDemonstrativos);
		      }
		    }
		    // The sum is returned as text through BigDecimal.toString, for example "0" when
		    // nothing matched.
		    return String.valueOf(result);
		  }
	
	  /**
	   * Classifies an adjustment code by its third and fourth characters. Codes shorter than four
	   * characters keep both as spaces, match no rule, and come back with tipo null and temST
	   * false.
	   */
	  private CodigoAjuste decompoeCodAj(String codAjuste) throws Exception {
	    CodigoAjuste ajuste = new CodigoAjuste();
	    
	    char pos3 = ' ';
	    char pos4 = ' ';
	    if (codAjuste.length() >= 4) {
	      pos3 = codAjuste.charAt(2);
	      pos4 = codAjuste.charAt(3);
	    }
	    // A '1' in the fourth position marks ST and the type comes from the third position alone;
	    // a third character outside 0 to 7 leaves tipo null but temST true.
	    if (pos4 == '1')
	    {
	      ajuste.temST = true;
	      if (Arrays.asList(new Character[] { Character.valueOf('3'), Character.valueOf('4'), Character.valueOf('5') }).contains(Character.valueOf(pos3))) {
	        ajuste.tipo = "DEB";
	      } else if (Arrays.asList(new Character[] { Character.valueOf('0'), Character.valueOf('1'), Character.valueOf('2') }).contains(Character.valueOf(pos3))) {
	        ajuste.tipo = "CRED";
	      } else if (pos3 == '6') {
	        ajuste.tipo = "DED";
	      } else if (pos3 == '7') {
	        ajuste.tipo = "ESP";
	      }
	    }
	    else if ((Arrays.asList(new Character[] { Character.valueOf('3'), Character.valueOf('4'), Character.valueOf('5') }).contains(Character.valueOf(pos3)))
	      && (Arrays.asList(new Character[] { Character.valueOf('0'), Character.valueOf('3'), Character.valueOf('4'), Character.valueOf('5'), Character.valueOf('6'), Character.valueOf('7'), Character.valueOf('8') }).contains(Character.valueOf(pos4))))
	    {
	      ajuste.tipo = "DEB";
	    }
	    else if ((Arrays.asList(new Character[] { Character.valueOf('0'), Character.valueOf('1'), Character.valueOf('2') }).contains(Character.valueOf(pos3)))
	      && (Arrays.asList(new Character[] { Character.valueOf('0'), Character.valueOf('3'), Character.valueOf('4'), Character.valueOf('5'), Character.valueOf('6'), Character.valueOf('7'), Character.valueOf('8') }).contains(Character.valueOf(pos4))))
	    {
	      ajuste.tipo = "CRED";
	    }
	    else if ((pos3 == '6') && (pos4 == '0'))
	    {
	      ajuste.tipo = "DED";
	    }
	    else if ((pos3 == '7') && (Arrays.asList(new Character[] { Character.valueOf('0'), Character.valueOf('2') }).contains(Character.valueOf(pos4))))
	    {
	      ajuste.tipo = "ESP";
	    }
	    return ajuste;
	  }
	
	
	/**
	 * Result of decompoeCodAj; tipo stays null when no rule matches.
	 */
	private class CodigoAjuste {
		private String tipo;
		private boolean temST;
	}
}

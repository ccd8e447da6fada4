/*
 * Runs fiscal-book divergence queries whose SQL is loaded from resource files named next to this
 * class through NativeSql, binds named parameters, and copies each result row into an Object[] in
 * a fixed column order, collecting the rows in an ArrayList. Four of the methods take a company
 * and date period and check the date range before touching the database. The other two take a
 * document key and return that document's calculation comparison or operation-type settings. Each
 * method creates and releases its own NativeSql and ResultSet inside try/finally, so calls share
 * no state and may be made in any order.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class ConferenciaDivergLivroFiscalHelper
{

	/**
	 * Lists the written-up documents the error query returns for the period, company and document
	 * filters, one 17-slot array per row. Callers read the slots by position, so the order built
	 * below is part of the contract.
	 */
	public static Collection<Object[]> gerarEscrituradosComErro(JdbcWrapper jdbc, String codEmpMatriz, Timestamp dtIni,
			Timestamp dtFim, BigDecimal codEmp, String nuNota) throws Exception
	{
		// Validation runs before the try block, so an inverted range throws before any SQL object
		// exists and there is nothing to release.
		validaIntervaloData(dtIni, dtFim);
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try
		{
			sql = new NativeSql(jdbc);
			// The resource name is resolved relative to this class, so the SQL file must sit in
			// the same package path on the classpath.
			sql.loadSql(ConferenciaDivergLivroFiscalHelper.class, "queItensEscrituradosErro.sql");
			sql.setNamedParameter("P_CODEMPMATRIZ", codEmpMatriz);
			// The dotted names P_DTNEG.INI and P_DTNEG.FIN must match the placeholders written in
			// the loaded SQL file exactly; a mismatch leaves the period unbound.
			sql.setNamedParameter("P_DTNEG.INI", dtIni);
			sql.setNamedParameter("P_DTNEG.FIN", dtFim);
			sql.setNamedParameter("P_CODEMP", codEmp);
			sql.setNamedParameter("P_NUNOTA", nuNota);
			sqlResult = sql.executeQuery();
			while (sqlResult.next())
			{
				// Slot 0 is TIPDOC and slot 16 is DHTIPOPER; inserting or reordering a column here
				// shifts every later index that consumers read.
				retorno.add(new Object[] { sqlResult.getString("TIPDOC"), sqlResult.getString("TIPMOV"),
						sqlResult.getString("ATUALLIVFIS"), sqlResult.getBigDecimal("CODEMP"),
						sqlResult.getString("NOMEEMP"), sqlResult.getBigDecimal("NUNOTA"),
						sqlResult.getBigDecimal("NUMNOTA"), sqlResult.getBigDecimal("VLRNOTA"),
						sqlResult.getTimestamp("DTNEG"), sqlResult.getTimestamp("DHMOV"),
						sqlResult.getTimestamp("DTENTSAI"), sqlResult.getString("STATUS"),
						sqlResult.getString("STATUSNFE"), sqlResult.getString("MODELODOC"),
						sqlResult.getBigDecimal("A_NUNOTA"), sqlResult.getBigDecimal("CODTIPOPER"),
						sqlResult.getTimestamp("DHTIPOPER") });
			}
		}
		finally
		{
			// The finally block also runs when construction, loading or executeQuery throws, so
			// sqlResult or sql may still be null at this point; the result set is closed before
			// the NativeSql that produced it is released.
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Takes only the document key, typed as Object and bound as A_NUNOTA, with no date check. Each
	 * row has 7 slots: the TABELA label, then ICMS base and value, substitution base and value,
	 * and IPI base and value.
	 */
	public static Collection<Object[]> gerarComparativoCalculosDocumento(JdbcWrapper jdbc, Object nuNota)
			throws Exception
	{
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.loadSql(ConferenciaDivergLivroFiscalHelper.class, "queComparativoCalculosDocumento.sql");

			// This query uses the A_ prefix for its parameter, unlike the P_ names in the
			// period-based queries, and the name must match the SQL file.
			sql.setNamedParameter("A_NUNOTA", nuNota);
			sqlResult = sql.executeQuery();
			while (sqlResult.next())
			{
				retorno.add(new Object[] { sqlResult.getString("TABELA"), sqlResult.getBigDecimal("BASEICMS"),
						sqlResult.getBigDecimal("VLRICMS"), sqlResult.getBigDecimal("BASESUBSTIT"),
						sqlResult.getBigDecimal("VLRSUBST"), sqlResult.getBigDecimal("BASEIPI"),
						sqlResult.getBigDecimal("VLRIPI") });
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Binds both the document type and the document key. Each returned row has 28 slots, running
	 * from CODTIPOPER at index 0 to TIPMOVBEMSPED at index 27, mixing BigDecimal codes, a DHALTER
	 * timestamp and String flag columns.
	 */
	public static Collection<Object[]> gerarDetalhesTop(JdbcWrapper jdbc, String tipDoc, Object nuNota)
			throws Exception
	{
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.loadSql(ConferenciaDivergLivroFiscalHelper.class, "queDetalhesTop.sql");
			sql.setNamedParameter("A_TIPDOC", tipDoc);
			sql.setNamedParameter("A_NUNOTA", nuNota);
			sqlResult = sql.executeQuery();
			while (sqlResult.next())
			{
				// Three slots are numeric (CODTIPOPER at 0, CODCFPS at 19, CODCTACTBEFD at 25) and
				// DHALTER at 2 is a timestamp. Every other slot is read with getString, so callers
				// must cast each index to the matching type.
				retorno.add(new Object[] { sqlResult.getBigDecimal("CODTIPOPER"), sqlResult.getString("DESCROPER"),
						sqlResult.getTimestamp("DHALTER"), sqlResult.getString("GRUPO"),
						sqlResult.getString("CLASSIFICMS"), sqlResult.getString("TEMICMS"),
						sqlResult.getString("SOMASUBST"), sqlResult.getString("CALCDIFICMS"),
						sqlResult.getString("CALCFCPINT"), sqlResult.getString("ATUALFIN"),
						sqlResult.getString("ATUALEST"), sqlResult.getString("ATUALLIVFIS"),
						sqlResult.getString("ATUALLIVISS"), sqlResult.getString("TIPIPI"), sqlResult.getString("TEMIPI"),
						sqlResult.getString("SOMARIPI"), sqlResult.getString("IPIEMBUT"),
						sqlResult.getString("TIPICMS"), sqlResult.getString("IPIINCICMS"),
						sqlResult.getBigDecimal("CODCFPS"), sqlResult.getString("GERAR1400SPED"),
						sqlResult.getString("VALTOTNOTAGERLIV"), sqlResult.getString("CAT1799SPCCO"),
						sqlResult.getString("SEMCREDIPIST"), sqlResult.getString("DESCONSLCDPR"),
						sqlResult.getBigDecimal("CODCTACTBEFD"), sqlResult.getString("NATOPERSPED"),
						sqlResult.getString("TIPMOVBEMSPED") });
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Has the same filters as the written-up query plus mostraExcLiv, bound as P_MOSTRAEXCLIV.
	 * Rows carry SEQUENCIA, so one document can give several rows. Each row has 32 slots, ending
	 * with DTEXCLIV at index 31.
	 */
	public static Collection<Object[]> gerarItensNaoEscriturados(JdbcWrapper jdbc, String codEmpMatriz, Timestamp dtIni,
			Timestamp dtFim, BigDecimal codEmp, String nuNota, String mostraExcLiv) throws Exception
	{
		validaIntervaloData(dtIni, dtFim);
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;

		try
		{
			sql = new NativeSql(jdbc);
			sql.loadSql(ConferenciaDivergLivroFiscalHelper.class, "queItensNaoEscriturados.sql");
			sql.setNamedParameter("P_CODEMPMATRIZ", codEmpMatriz);
			sql.setNamedParameter("P_DTNEG.INI", dtIni);
			sql.setNamedParameter("P_DTNEG.FIN", dtFim);
			sql.setNamedParameter("P_CODEMP", codEmp);
			sql.setNamedParameter("P_NUNOTA", nuNota);
			// Passed through unchanged; how the flag affects the result is decided entirely by the
			// SQL file.
			sql.setNamedParameter("P_MOSTRAEXCLIV", mostraExcLiv);
			sqlResult = sql.executeQuery();
			while (sqlResult.next())
			{
				// TIPMOV sits at index 9 here but at index 1 in the incorrect-configuration query,
				// even though both arrays hold the same 32 columns, so the two result shapes
				// cannot share positional readers.
				retorno.add(new Object[] { sqlResult.getString("TIPDOC"), sqlResult.getBigDecimal("NUNOTA"),
						sqlResult.getBigDecimal("SEQUENCIA"), sqlResult.getBigDecimal("NUMNOTA"),
						sqlResult.getTimestamp("DTNEG"), sqlResult.getTimestamp("DTENTSAI"),
						sqlResult.getBigDecimal("VLRTOT"), sqlResult.getBigDecimal("CODPROD"),
						sqlResult.getString("DESCRPROD"), sqlResult.getString("TIPMOV"),
						sqlResult.getBigDecimal("CODCFO"), sqlResult.getString("ATUALLIVFIS"),
						sqlResult.getBigDecimal("CODTIPOPER"), sqlResult.getString("DESCROPER"),
						sqlResult.getBigDecimal("CODEMP"), sqlResult.getString("RAZAOSOCIAL"),
						sqlResult.getBigDecimal("CODPARC"), sqlResult.getString("CODTRIB"),
						sqlResult.getBigDecimal("BASEICMS"), sqlResult.getBigDecimal("ALIQICMS"),
						sqlResult.getBigDecimal("VLRICMS"), sqlResult.getBigDecimal("BASEIPI"),
						sqlResult.getString("CSTIPI"), sqlResult.getBigDecimal("VLRIPI"),
						sqlResult.getBigDecimal("ALIQIPI"), sqlResult.getString("STATUSNFE"),
						sqlResult.getString("STATUSNFSE"), sqlResult.getString("STATUSCTE"),
						sqlResult.getString("TPONFE"), sqlResult.getString("TPOCTE"), sqlResult.getString("TPONFSE"),
						sqlResult.getTimestamp("DTEXCLIV") });
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Reads financial entries for the period with the same filter set as the unwritten-items
	 * query. Each row is keyed by NUFIN and SEQUENCIA instead of NUNOTA and has 24 slots, ending
	 * with DTEXCLIV at index 23.
	 */
	public static Collection<Object[]> gerarFinanceirosNaoEscriturados(JdbcWrapper jdbc, String codEmpMatriz,
			Timestamp dtIni, Timestamp dtFim, BigDecimal codEmp, String nuNota, String mostraExcLiv) throws Exception
	{
		validaIntervaloData(dtIni, dtFim);
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.loadSql(ConferenciaDivergLivroFiscalHelper.class, "queFinanceirosNaoEscriturados.sql");
			sql.setNamedParameter("P_CODEMPMATRIZ", codEmpMatriz);
			sql.setNamedParameter("P_DTNEG.INI", dtIni);
			sql.setNamedParameter("P_DTNEG.FIN", dtFim);
			sql.setNamedParameter("P_CODEMP", codEmp);
			sql.setNamedParameter("P_NUNOTA", nuNota);
			sql.setNamedParameter("P_MOSTRAEXCLIV", mostraExcLiv);
			sqlResult = sql.executeQuery();
			while (sqlResult.next())
			{
				// Baixa columns DHBAIXA and VLRBAIXA sit at indices 19 and 20, after the ICMS base
				// and rate at 16 and 17.
				retorno.add(new Object[] { sqlResult.getString("TIPDOC"), sqlResult.getString("RECDESP"),
						sqlResult.getBigDecimal("NUFIN"), sqlResult.getBigDecimal("SEQUENCIA"),
						sqlResult.getBigDecimal("NUMNOTA"), sqlResult.getString("SERIENOTA"),
						sqlResult.getBigDecimal("CODCFO"), sqlResult.getBigDecimal("VLRDESDOB"),
						sqlResult.getTimestamp("DTNEG"), sqlResult.getTimestamp("DTENTSAI"),
						sqlResult.getBigDecimal("CODEMP"), sqlResult.getString("RAZAOSOCIAL"),
						sqlResult.getBigDecimal("CODPARC"), sqlResult.getString("NOMEPARC"),
						sqlResult.getString("ATUALLIVFIS"), sqlResult.getString("TIPICMS"),
						sqlResult.getBigDecimal("BASEICMS"), sqlResult.getBigDecimal("ALIQICMS"),
						sqlResult.getTimestamp("DTNEG"), sqlResult.getTimestamp("DHBAIXA"),
						sqlResult.getBigDecimal("VLRBAIXA"), sqlResult.getBigDecimal("CODTIPOPER"),
						sqlResult.getString("DESCROPER"), sqlResult.getTimestamp("DTEXCLIV") });
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Uses the same parameters as the other exclusion-aware queries. It returns 32-slot rows
	 * holding the same columns as the unwritten-items query, but with TIPMOV moved up to index 1,
	 * so NUNOTA is at 2 and SEQUENCIA at 3.
	 */
	public static Collection<Object[]> gerarItensConfiguracaoIncorreta(JdbcWrapper jdbc, String codEmpMatriz,
			Timestamp dtIni, Timestamp dtFim, BigDecimal codEmp, String nuNota, String mostraExcLiv) throws Exception
	{
		validaIntervaloData(dtIni, dtFim);
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.loadSql(ConferenciaDivergLivroFiscalHelper.class, "queItensConfiguracaoIncorreta.sql");
			sql.setNamedParameter("P_CODEMPMATRIZ", codEmpMatriz);
			sql.setNamedParameter("P_DTNEG.INI", dtIni);
			sql.setNamedParameter("P_DTNEG.FIN", dtFim);
			sql.setNamedParameter("P_CODEMP", codEmp);
			sql.setNamedParameter("P_NUNOTA", nuNota);
			sql.setNamedParameter("P_MOSTRAEXCLIV", mostraExcLiv);
			sqlResult = sql.executeQuery();
			while (sqlResult.next())
			{
				retorno.add(new Object[] { sqlResult.getString("TIPDOC"), sqlResult.getString("TIPMOV"),
						sqlResult.getBigDecimal("NUNOTA"), sqlResult.getBigDecimal("SEQUENCIA"),
						sqlResult.getBigDecimal("NUMNOTA"), sqlResult.getTimestamp("DTNEG"),
						sqlResult.getTimestamp("DTENTSAI"), sqlResult.getBigDecimal("VLRTOT"),
						sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("DESCRPROD"),
						sqlResult.getBigDecimal("CODCFO"), sqlResult.getString("ATUALLIVFIS"),
						sqlResult.getBigDecimal("CODTIPOPER"), sqlResult.getString("DESCROPER"),
						sqlResult.getBigDecimal("CODEMP"), sqlResult.getString("RAZAOSOCIAL"),
						sqlResult.getBigDecimal("CODPARC"), sqlResult.getString("CODTRIB"),
						sqlResult.getBigDecimal("BASEICMS"), sqlResult.getBigDecimal("ALIQICMS"),
						sqlResult.getBigDecimal("VLRICMS"), sqlResult.getBigDecimal("BASEIPI"),
						sqlResult.getString("CSTIPI"), sqlResult.getBigDecimal("VLRIPI"),
						sqlResult.getBigDecimal("ALIQIPI"), sqlResult.getString("STATUSNFE"),
						sqlResult.getString("STATUSNFSE"), sqlResult.getString("STATUSCTE"),
						sqlResult.getString("TPONFE"), sqlResult.getString("TPOCTE"), sqlResult.getString("TPONFSE"),
						sqlResult.getTimestamp("DTEXCLIV") });
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Rejects a period whose start is later than its end. A null dtIni or dtFim fails with a
	 * NullPointerException at getTime before any comparison. Timestamp.after is strict, so equal
	 * start and end pass; for example start 10 March and end 9 March throws, while 10 March to 10
	 * March is accepted.
	 */
	private static void validaIntervaloData(Timestamp dtIni, Timestamp dtFim) throws Exception
	{
		Calendar calDataInicial = Calendar.getInstance();
		calDataInicial.setTimeInMillis(dtIni.getTime());
		Calendar calDataFinal = Calendar.getInstance();
		calDataFinal.setTimeInMillis(dtFim.getTime());
		if (dtIni.after(dtFim))
		{
			// The error is registered under code CORE_E07276 through SKError.registry, and the
			// returned value is cast to Exception and thrown. Callers therefore receive a checked
			// Exception carrying the Portuguese message about the negotiation date field.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07276",
					new Exception("No campo Dt. Negociação, a data inicial não pode ser maior que a data final."));
		}
	}

}

/*
 * Stamps changes to TGFCAB and TGFFIN rows when the current ServiceContext's stamp stack is
 * enabled. salvarControle runs one Oracle MERGE that upserts a row in TC_<table> keyed by NUCHAVE.
 * The row holds the current time, the app key from the top of the stack, status 0 and an MD5 hash.
 * The hash covers the licensed partner code, the key and the app key. Any failure is printed and
 * swallowed, so callers never see an exception. The statement and the JDBC session are always
 * released in the finally block.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;

public class CarimbadorHelper implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static void salvarControle(String nomeTab, BigDecimal nuchave)
	{
		if(!temCarimbador())
			return;
		
		// The comparison ignores case, so the target table is TC_ followed by the name as passed,
		// e.g. TC_tgfcab for "tgfcab".
		if(!nomeTab.equalsIgnoreCase("TGFCAB") && !nomeTab.equalsIgnoreCase("TGFFIN"))
			return;
		
		String appKey = ServiceContext.getCurrent().getPilhaCarimbador().getTopoPilha();
		
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		try
		{
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			// MERGE over DUAL does the update-or-insert in one statement; only DHALTER is taken
			// from the database clock.
			String strMerege = ""
				+ "MERGE INTO TC_" + nomeTab + " TC USING DUAL\r\n" 
				+ "\t\tON (TC.NUCHAVE = :NUCHAVE)\r\n" 
				+ "\t\tWHEN MATCHED THEN \r\n"
				+ "\t\tUPDATE SET TC.DHALTER = SYSDATE, TC.APPKEY = :APPKEY, TC.HASHLINHA = :HASHLINHA, TC.STATUS = :STATUS\r\n" 
				+ "\t\tWHEN NOT MATCHED THEN \r\n"
				+ "\t\tINSERT (TC.NUCHAVE, TC.DHALTER, TC.APPKEY, TC.HASHLINHA, TC.STATUS) VALUES (:NUCHAVE, SYSDATE, :APPKEY, :HASHLINHA, :STATUS)";  

			nativeSql.resetSqlBuf();
			nativeSql.appendSql(strMerege);
			nativeSql.setNamedParameter("NUCHAVE", nuchave);
			nativeSql.setNamedParameter("APPKEY", appKey);
			// The hash input is the key followed by the app key, e.g. key 123 and app key "K" give
			// "123K"; with no SAS present, the partner code "0" is prefixed, giving MD5 of
			// "0123K".
			nativeSql.setNamedParameter("HASHLINHA", getHashMd5(nuchave + appKey));
			nativeSql.setNamedParameter("STATUS", 0);
			nativeSql.executeUpdate();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// The statement resources are released before the JDBC session is closed.
			if (nativeSql != null)
			{
				NativeSql.releaseResources(nativeSql);
			}

			if (jdbc != null)
			{
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	private static Boolean temCarimbador() {
		// Each of the context and its stamp stack is null-checked before usaCarimbador is asked,
		// so a missing context simply disables stamping.
		if(ServiceContext.getCurrent() != null && ServiceContext.getCurrent().getPilhaCarimbador() != null 
				&& ServiceContext.getCurrent().getPilhaCarimbador().usaCarimbador())
			return true;
		else
			return false;
	}
	
	private static String getCodigoParceiro() {
		// Falls back to "0" when SAS is absent or neither pattern nor license info is available.
		String codparc = "0";
		if(MGEUtils.isSasPresent()) {
			if(SASComm.getPatternInfo() != null) {
				codparc = SASComm.getPatternInfo().getClientId();
			}else if(SASComm.getServerInfo() != null && SASComm.getServerInfo().getLicenses() != null) {
				codparc = SASComm.getServerInfo().getLicenses().getClientID();
			}
		}
		return codparc;
	}

	private static String getHashMd5(String strInput) throws Exception
	{
		//recupera o codigo do parceiro do carimbador
		String value = getCodigoParceiro();
		// A null client id from SAS becomes empty, so the hash input is just the key plus the app
		// key.
		if(value == null)
			value = "";
		
		value += strInput;
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Signum 1 keeps the number non-negative, and toString(16) drops leading zeros, so the hex
		// string can be shorter than 32 characters; getBytes uses the platform default charset.
		BigInteger hash = new BigInteger(1, md.digest(value.getBytes()));
		return hash.toString(16);
	}

}

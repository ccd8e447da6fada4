/*
 * Builds and caches a hashed identifier that is meant to become part of an index name, and maps
 * the base's registration kind to a three-letter code. The identifier joins the license client ID
 * with the database user and URL, then cuts the result so the full index name stays within 256
 * characters, and hashes it. Both lookups need a live server and database session.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.StringUtils;

import console.ServerInfo;

import java.sql.DatabaseMetaData;

import license.LicenseResumeInfo;

import org.apache.log4j.Logger;

public class PesquisaInteligenteUtils {
	
	private static final Logger LOGGER = Logger.getLogger(PesquisaInteligenteUtils.class);
	/**
	 * Lazily filled by getUIDPesquisaInteligente and then reused for the life of the class loader.
	 */
	private static String UID_PesquisaInteligente;
	private static final int LIMITE_MAX_CARACTERES = 256;
	
	
	/**
	 * Because the method is synchronized, only one thread builds the value. If generation throws,
	 * the error is logged and the empty text is cached, so later calls never retry.
	 */
	static synchronized String getUIDPesquisaInteligente() {
		if (UID_PesquisaInteligente == null) {
			StringBuilder indexName = new StringBuilder();
			
			try {
				indexName.append(generateUIDPesquisaInteligente());
			} catch (Exception e) {
				LOGGER.error("Erro ao gerar prefixo do index name da pesquisa inteligente", e);
			}
			
			UID_PesquisaInteligente = indexName.toString();
		}
		return UID_PesquisaInteligente;
	}
	
	private static String generateUIDPesquisaInteligente() throws Exception {
		String clientId = getClientId();
		String infosDB = getInfosDB();
		
		
		StringBuilder buildUid = new StringBuilder();
		buildUid.append(clientId);
		buildUid.append("_");
		buildUid.append(infosDB);
		
		final String uid = buildUid.toString();

		// The fixed parts add up to 20 + 4 + 1 + 14 = 39 characters. A 300-character uid gives
		// 339, which is over 256, so it is cut to its first 217 characters.
		Integer countCharactersIndexNameWithoutUid = "pesquisa_inteligente".length() + "mis_".length() + "_".length() + "00000000000000".length();
		Integer countCharactersIndexNameWithUid = countCharactersIndexNameWithoutUid + uid.length();
		
		String newUid;
		if(countCharactersIndexNameWithUid > LIMITE_MAX_CARACTERES) {
			newUid = uid.substring( 0, LIMITE_MAX_CARACTERES - countCharactersIndexNameWithoutUid);
		} else {
			newUid = uid;
		}
		
		// The hash is taken after the cut, and its text is lower-cased.
		return StringUtils.toMD5(newUid).toLowerCase();
	}
	
	
	
	private static String getClientId() {
		ServerInfo serverInfo = SASComm.getServerInfo();
		if(serverInfo != null) {
			LicenseResumeInfo licenseResume = serverInfo.getLicenses();
			// When no server info is found, null is returned, and StringBuilder.append then writes
			// the literal text "null" into the uid.
			return licenseResume.getClientID();			
		}
		return null;
		
	}
	
	
	private static String getInfosDB() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		StringBuilder infosDB = new StringBuilder();
		try {
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// A metadata failure is only logged, so the caller may get an empty or partial string
			// instead of an exception.
			try {
				jdbc.openSession();
				DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
				String dbUser = dbMetadata.getUserName();
				String url = dbMetadata.getURL();
				infosDB.append(dbUser);
				infosDB.append("_");
				infosDB.append(url);
			} catch (Exception e) {
				LOGGER.error("Erro ao gerar as informações do DB", e);
			}
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order in
			// which they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}	
		return  infosDB.toString(); 
	}
	
	public static String getBaseRegisterInfo() {
		// Checks run in a fixed order and the first match wins, and "nre" covers a base that
		// matches none of them.
		if(RegistroBaseHelper.isProducao()) {
			return "prd";
		} else if(RegistroBaseHelper.isTeste()) {
			return "tst";
		} else if(RegistroBaseHelper.isTreinamento()) {
			return "trn";
		} else {
			return "nre";
		}
	}
	
}

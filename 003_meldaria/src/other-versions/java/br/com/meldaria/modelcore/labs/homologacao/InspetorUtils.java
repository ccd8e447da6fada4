/*
 * Helper routines that fingerprint database objects and other stored artifacts, and keep per-base
 * snapshot files on disk. Database metadata calls (dialect, user, URL, schema, system parameters)
 * feed a normalization pipeline: block comments are stripped first, then line comments, then code
 * outside quotes is collapsed and rewritten per dialect while quoted literals are reduced, and the
 * result is hashed twice with a fixed seed. Snapshots are pretty-printed JSON files, one per model
 * class, kept in a folder named after the base UUID, and every byte is bit-inverted on disk, so
 * reads and writes must both pass through toByteWise. Every file path is built through
 * getRelativeBaseDir, so all file operations fail for a Base that is not registered.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.model.CampoAdicionalCalculado;
import br.com.meldaria.modelcore.labs.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.Gadget;
import br.com.meldaria.modelcore.labs.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.labs.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.io.IOUtils;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class InspetorUtils {

	/**
	 * Header names sent by getBaseHeader, paired with the base UUID and the client id.
	 */
	private static final String HEADER_BASE_ID = "BASE-UUID";

	private static final String HEADER_CLIENT_ID = "CLIENT-ID";
	
	/**
	 * Appended to the first digest before the second hash in every buildHashcode variant; changing
	 * it changes every produced hashcode, so previously stored values would no longer match.
	 */
	private static final String SEED_HASHCODE = "9ni2PQzP5Khft&xy_*uyX%leG";
	
	/**
	 * The (?i) flag applies from its position onward, so the pattern matches any character that is
	 * not a digit, ASCII letter or space, plus any of a, e, i, o, u, c in either case. After
	 * spaces are removed in removeSpecialChr, "Não" becomes "N__" because both the accented letter
	 * and the "o" match.
	 */
	private static final Pattern WORD_ACCENTED_PATT = Pattern.compile("[^\\dA-Za-z ]|(?i)(a|e|i|o|u|c)");
	
	public static final String DROP_HASHCODE = "5224b43782c4179ca451257b0aa26107";
	
	public static final ImmutableList<String> CODPARC_MELDARIA_DEMO = ImmutableList.of("647","2271","5010","9262","17248","5467");
	
	/**
	 * Pattern used for Date fields by getGson; it carries no time zone.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	/**
	 * Each call builds a new Gson; pretty printing means the JSON carries indentation and line
	 * breaks before the bytes are inverted.
	 */
	public static Gson getGson() {
		return new GsonBuilder().setDateFormat(DATE_FORMAT).disableHtmlEscaping().setPrettyPrinting().create();
	}

	/**
	 * Constroi um array de headers contendo as propriedades da base
	 */
	public static Header[] getBaseHeader(Base base) {
		// A null base UUID is sent as an empty header value, while the client id is passed as
		// returned.
		return new Header[] { new Header(HEADER_BASE_ID, StringUtils.getNullAsEmpty(base.getUUId())),
				new Header(HEADER_CLIENT_ID, base.getIdCliente()) };
	}

	/**
	 * Retorna o Nome Fantasia da empresa de menor codigo (diferente de 0)
	 * @return Nome Fantasia
	 * @throws MGEModelException
	 */
	public static String getRazaoSocial() throws MGEModelException {

		String nomeFantasia = "";

		try {

			JapeWrapper empresaDAO = JapeFactory.dao("Empresa");

			// Picks the company with the lowest non-zero CODEMP and reads its NOMEFANTASIA column,
			// not a corporate-name column.
			DynamicVO empresa = empresaDAO
					.findOne("CODEMP = (SELECT MIN(CODEMP) FROM TGFEMP WHERE CODEMP <> 0)");

			nomeFantasia = empresa.asString("NOMEFANTASIA");

		} catch (Exception e) {
			// Every failure, including a query error, is routed through MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		}

		return nomeFantasia;

	}
	
	public static boolean isOracleDb() throws MGEModelException {

		boolean isOracleDb = false;

		try {
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			int dialectDB = dwfFacade.getDSDescriptor().getDialect();
			// Dialect code 0 is the only value treated as Oracle here; every other value takes the
			// SQL Server style branches elsewhere (SCHEMA_NAME, GETDATE, bracketed names).
			isOracleDb = dialectDB == 0;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return isOracleDb;

	}
	
	public static String getUserDbCliente() throws MGEModelException {

		String userDbClient = "";

		try {
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			// The user name from the data source descriptor is what the hash normalizers strip as
			// a schema prefix.
			userDbClient =  dwfFacade.getDSDescriptor().getDatabaseUserName();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return userDbClient;

	}
	
	protected static String getUrlConexao() {

		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		StringBuilder userDbUrlID = new StringBuilder();

		try {
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// Current schema query chosen per dialect; it runs in the session opened just above.
			String sql = InspetorUtils.isOracleDb() ? "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL"
					: "SELECT SCHEMA_NAME()";
			nSql = new NativeSql(jdbc);
			userDbUrlID.append(jdbc.getConnection().getMetaData().getURL()).append(":USERNAME")
			           .append(jdbc.getConnection().getMetaData().getUserName());
			rs = nSql.executeQuery(sql);
			if (rs.next()) {
				userDbUrlID.append(":SCHEMA:").append(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			// Errors are only printed, so the method can return a partial or empty identity
			// string, which getMd5UrlBase then hashes as is.
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return userDbUrlID.toString().toUpperCase();
	}

	protected static String getNomeNoDatasync() {

		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		String nomeNoTsdPar = null;
		String nomeNoTsdNum = null;
		// "#" is the fallback returned whenever the datasync name cannot be confirmed;
		// checkNoExistsDatasync treats "#" as matching any base.
		String nomeNoDatasync = "#";

		try {
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			String sql = "SELECT TEXTO AS NOMENO FROM TSDPAR WHERE CHAVE = 'DATASYNCNOMENO'";
			nSql = new NativeSql(jdbc);
			rs = nSql.executeQuery(sql);
			if (rs.next()) {
				nomeNoTsdPar = rs.getString("NOMENO");
			}
			rs.close();
			
			// The name from TSDPAR is accepted only if TSDNUM also has a row for it with NOMETAB
			// 'TGFCAB'; otherwise the result stays "#".
			if (nomeNoTsdPar != null) {
				sql = "SELECT * FROM TSDNUM WHERE NOMENO = :NOMENO AND NOMETAB = 'TGFCAB'";
				nSql.setNamedParameter("NOMENO", nomeNoTsdPar);
				rs = nSql.executeQuery(sql);
				if (rs.next()) {
					nomeNoTsdNum = rs.getString("NOMENO");
				}
				rs.close();
			}

			if ((nomeNoTsdPar != null) && (nomeNoTsdNum != null)) {
				nomeNoDatasync = nomeNoTsdNum;
			}

		} catch (Exception e) {
			// Returning from the catch block still runs the finally block, so the session is
			// closed on failure too.
			return nomeNoDatasync;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return nomeNoDatasync;
	}

	protected static BigDecimal getVersaoDB() throws MGEModelException {

		BigDecimal userDbVersao = BigDecimal.ZERO;

		try {

			JapeWrapper parametroSistemaDAO = JapeFactory.dao("ParametroSistema");

			DynamicVO parametroSistema = parametroSistemaDAO.findOne("CHAVE = 'VERSAOATUALDB'");

			// Reads the INTEIRO column of the VERSAOATUALDB system parameter; the ZERO default is
			// returned only if no exception reaches this point.
			userDbVersao = parametroSistema.asBigDecimal("INTEIRO");

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return userDbVersao;

	}

	public static String getMd5UrlBase() throws MGEModelException {
		// MD5 of the upper-cased connection identity, as 32 lower-case hex characters.
		return DigestUtils.md5Hex(getUrlConexao());
	}
	
	public static String getSqlDate() throws MGEModelException {
		// Returns an SQL fragment for the current date, meant to be embedded in dialect-specific
		// queries.
		return isOracleDb() ? "TO_DATE (SYSDATE)" : "GETDATE()";
	}
	
	protected static byte[] readBytesFile(Class<?> clazz,String resourcePath) throws Exception {
		
		// The path resolves relative to clazz's package unless it starts with "/"; a missing
		// resource raises IllegalArgumentException before any read.
		InputStream inStream = clazz.getResourceAsStream(resourcePath);

		byte[] bytes = null;

		if (inStream == null) {
			throw new IllegalArgumentException(
					"Arquivo n\u00e2\u20ac\u017eo encontrado: " + clazz.getName() + " -> " + resourcePath);
		}
		
		try {
			bytes = IOUtils.toByteArray(inStream);
		} catch (IOException e) {
			MGEModelException.throwMe(e);
		}
		
		inStream.close();

		return bytes;

	}
	
	// Inverte todos os bits de cada byte (usado na leitura e na escrita dos arquivos locais)
	protected static byte[] toByteWise(byte[] b) {
		// The array is modified in place and the same instance is returned; applying it twice
		// restores the original bytes, which lets one routine both encode and decode the snapshot
		// files.
		for (int i = 0; i < b.length; i++) {
			b[i] ^= 0xFFFFFFFF;
		}
		return b;
	}

	protected static String removeComments(StringBuilder script, String iniC, String endC) {
		int curIndex = 0;
		int iniIndex = 0;
		String corpo = null;
		String region = null;
		String replacerTo = "";
		StringBuilder hashTO = new StringBuilder();
		Pattern pStrIniC = Pattern.compile(iniC, Pattern.CASE_INSENSITIVE);
		Pattern pStrEndC = Pattern.compile(endC, Pattern.CASE_INSENSITIVE);

		while (true) {
			corpo = script.substring(curIndex);
			region = getRegion(corpo, pStrIniC, pStrEndC);
			if (region == null) {
				break;
			}
			curIndex = script.indexOf(region, curIndex);
			hashTO.append(script.substring(iniIndex, curIndex));
			iniIndex = curIndex;
			// Deleting the region and leaving curIndex at its start makes the next search resume
			// at the text that followed the comment.
			script = script.replace(iniIndex, curIndex + region.length(), replacerTo);
			curIndex += replacerTo.length();
		}

		hashTO.append(script.substring(iniIndex));

		return hashTO.toString();
	}

	/**
	 * Processes each line separately, so the end pattern's "$" matches the line end because
	 * readLine strips terminators. A marker preceded by an odd number of single quotes sits inside
	 * a literal and the line is kept whole: "SELECT 1 -- x" becomes "SELECT 1 ", but "SELECT
	 * '--x'" is unchanged.
	 */
	protected static String removeCommentsLine(String script, String iniC, String endC) {
		String region = null;
		StringBuilder hashTO = new StringBuilder();
		Pattern pStrIniC = Pattern.compile(iniC, Pattern.CASE_INSENSITIVE);
		Pattern pStrEndC = Pattern.compile(endC, Pattern.CASE_INSENSITIVE);
		BufferedReader bufReader = new BufferedReader(new StringReader(script));
		String line = null;
		int quotes = 0;

		try {

			while ((line = bufReader.readLine()) != null) {
				region = getRegion(line, pStrIniC, pStrEndC);
				if (region != null) {
					quotes = 0;
					int regionInd = line.indexOf(region);
					for (char c : line.substring(0, regionInd).toCharArray()) {
						if (c == '\'') {
							quotes++;
						}
					}
					if (quotes % 2 == 0) {
						// Every occurrence of the matched text on the line is removed. The
						// platform line separator is appended after each line, including the last.
						hashTO.append(line.replace(region, "")).append(System.getProperty("line.separator"));
					} else {
						hashTO.append(line).append(System.getProperty("line.separator"));
					}
				} else {
					hashTO.append(line).append(System.getProperty("line.separator"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashTO.toString();
	}

	/**
	 * Returns the text from the first start match through the first end match found at or after
	 * the start's end, or null if either is missing. With "'" as both patterns, "a 'b' c" yields
	 * "'b'", and "''" yields an empty literal.
	 */
	private static String getRegion(String corpo, Pattern pInicio, Pattern pFinal) {
		Matcher mInicio = pInicio.matcher(corpo);
		if (mInicio.find()) {
			Matcher mFinal = pFinal.matcher(corpo);
			if (mFinal.find(mInicio.end())) {
				return corpo.substring(mInicio.start(), mFinal.end());
			}
		}
		return null;
	}

	protected static String generateObjetoBancoMapKey(ObjetoBanco obj) {
		return generateObjetoBancoMapKey(obj.getNome(), obj.getTipo());
	}

	protected static String generateObjetoBancoMapKey(String nome, String tipo) {
		// Key format is "nome,tipo"; String.valueOf and StringBuilder both turn a null into the
		// text "null", so nulls still yield a key.
		return new StringBuilder(String.valueOf(nome)).append(",").append(tipo).toString();
	}

	protected static String buildHashcode(ObjetoBanco objetoBanco) throws MGEModelException {
		// Each call queries the dialect again through the entity facade.
		if (isOracleDb()) {
			return buildHashcodeOracle(objetoBanco.getNome(), objetoBanco.getScript());
		} else {
			return buildHashcodeMSSql(objetoBanco.getNome(), objetoBanco.getTabela(), objetoBanco.getScript());
		}
	}

	private static String buildHashcodeOracle(String nome, String script) throws MGEModelException {

		String scriptDb = removeComments(new StringBuilder(script), "/\\*", "\\*/");

		// Line comments are removed after block comments; the end pattern accepts any line
		// terminator or the end of the line.
		scriptDb = removeCommentsLine(scriptDb.toString(), "--", "\\n\\r|\\n|\\r|$");

		return tratadorLiteralStringORACLE(nome, new StringBuilder(scriptDb));

	}

	/**
	 * Walks the script alternating code and quoted literals: code has all whitespace removed, gets
	 * several rewrites and is upper-cased, while each literal keeps its quotes but has its content
	 * reduced by removeSpecialChr. Only the final double MD5 is returned.
	 */
	private static String tratadorLiteralStringORACLE(String objectName, StringBuilder script)
			throws MGEModelException {

		String userDbCliente = getUserDbCliente();

		Pattern pStrI = Pattern.compile("'");

		int curIndex = 0;
		int iniIndex = 0;
		String corpo = null;
		String region = null;
		String replacerTo = "";
		StringBuilder hashTO = new StringBuilder();

		while (true) {
			corpo = script.substring(curIndex);
			region = getRegion(corpo, pStrI, pStrI);
			if (region == null) {
				break;
			}
			curIndex = script.indexOf(region, curIndex);

			// These rewrites drop the quoted user schema prefix, EDITIONABLE, double quotes,
			// slashes and the ALTER TRIGGER ENABLE/DISABLE statements for this object, so those
			// differences do not change the hash.
			hashTO.append(script.substring(iniIndex, curIndex)
					.replaceAll("[\\p{Z}\\s]", "")
					.replace(new StringBuilder("\"").append(userDbCliente).append("\".").toString(),"")
					.replace("EDITIONABLE","")
					.replace("\"","")
					.replace("/","")
					.replace(new StringBuilder("ALTERTRIGGER").append(objectName).append("ENABLE").toString(), "")
					.replace(new StringBuilder("ALTERTRIGGER").append(objectName).append("DISABLE").toString(), "")										
					.toUpperCase());

			hashTO.append(new StringBuilder("'").append(removeSpecialChr(region.substring(1, region.length()-1))).append("'").toString());

			iniIndex = curIndex;
			// Removing the literal from script keeps curIndex and iniIndex on the same position,
			// so the next code segment starts right after the literal.
			script = script.replace(curIndex, curIndex + region.length(), replacerTo);
			curIndex += replacerTo.length();

		}

		// The text after the last literal gets the same code normalization.
		hashTO.append(script.substring(iniIndex)
                .replaceAll("[\\p{Z}\\s]", "")
				.replace(new StringBuilder("\"").append(userDbCliente).append("\".").toString(),"")
				.replace("EDITIONABLE","")
				.replace("\"","")
				.replace("/","")
				.replace(new StringBuilder("ALTERTRIGGER").append(objectName).append("ENABLE").toString(), "")
				.replace(new StringBuilder("ALTERTRIGGER").append(objectName).append("DISABLE").toString(), "")										
				.toUpperCase());

		// Maps "CREATETRIGGERX" to "CREATEORREPLACETRIGGERX" so that scripts written with or
		// without OR REPLACE hash identically; only the first occurrence is rewritten, and
		// objectName is treated as a regex.
		hashTO = new StringBuilder(hashTO.toString().replaceFirst(
				new StringBuilder("CREATETRIGGER").append(objectName).toString(),
				new StringBuilder("CREATEORREPLACETRIGGER").append(objectName).toString()));
		
		hashTO = new StringBuilder(hashTO.toString().replaceFirst(
                new StringBuilder("CREATEPROCEDURE").append(objectName).toString(),
                new StringBuilder("CREATEORREPLACEPROCEDURE").append(objectName).toString()));
		
		hashTO = new StringBuilder(hashTO.toString().replaceFirst(
                new StringBuilder("CREATEFUNCTION").append(objectName).toString(),
                new StringBuilder("CREATEORREPLACEFUNCTION").append(objectName).toString()));

		// The hex digest of the normalized text is concatenated with SEED_HASHCODE and hashed
		// again, giving a 32-character hex result.
		String hash1 = DigestUtils.md5Hex(hashTO.toString());

		return DigestUtils.md5Hex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());

	}
	
	private static String removeSpecialChr (String string) {
		
		string = string.replaceAll("[\\p{Z}\\s]", "");
		
		string = WORD_ACCENTED_PATT.matcher(string).replaceAll("_");
		
		return string;
		
	}

	/**
	 * Same comment stripping as the Oracle path, followed by SQL Server specific normalization
	 * that also takes the table name.
	 */
	private static String buildHashcodeMSSql(String nome, String tabela, String script) throws MGEModelException {

		String scriptDb = removeComments(new StringBuilder(script), "/\\*", "\\*/");

		scriptDb = removeCommentsLine(scriptDb.toString(), "--", "\\n\\r|\\n|\\r|$");
		
		return tratadorLiteralStringSQL(new StringBuilder(scriptDb), nome, tabela);


	}

	private static String tratadorLiteralStringSQL(StringBuilder script, String objectName, String tabName)
			throws MGEModelException {

		String userDbCliente = getUserDbCliente();

		int curIndex = 0;
		int iniIndex = 0;
		String corpo = null;
		String region = null;
		String replacerTo = "";
		StringBuilder hashTO = new StringBuilder();

		Pattern pStr = Pattern.compile("'");

		while (true) {
			corpo = script.substring(curIndex);
			region = getRegion(corpo, pStr, pStr);
			if (region == null) {
				break;
			}
			
			curIndex = script.indexOf(region, curIndex);			

			// Code is upper-cased before the rewrites, so they match regardless of source case.
			// ALTER becomes CREATE for triggers, functions and procedures, GO after END is
			// dropped, and schema-qualified or bracketed object and table names collapse to bare
			// names.
			hashTO.append(script.substring(iniIndex, curIndex)
					.toUpperCase()
					.replaceAll("[\\p{Z}\\s]", "")
					.replace("ALTERTRIGGER","CREATETRIGGER")
					.replace("ALTERFUNCTION","CREATEFUNCTION")
					.replace("ALTERPROCEDURE","CREATEPROCEDURE")
					.replace("ENDGO", "END")
					.replace("END;GO", "END;")
					.replace(new StringBuilder("[").append(userDbCliente).append("].[").append(objectName).append("]").toString(),objectName)
					.replace(new StringBuilder("[MELDARIA].[").append(objectName).append("]").toString(),objectName)
					.replace(new StringBuilder("JIVA.[").append(objectName).append("]").toString(),objectName)
					.replace(new StringBuilder(String.valueOf(userDbCliente)).append(".").toString(),"")
					.replace(new StringBuilder("[").append(userDbCliente).append("].[").append(tabName).append("]").toString(), tabName)
					.replaceAll("MELDARIA\\.","")
					.replaceAll("JIVA\\.",""));
			
			// Literal contents are reduced exactly as in the Oracle path, so both dialects treat
			// strings the same way.
			hashTO.append(new StringBuilder("'").append(removeSpecialChr(region.substring(1, region.length()-1))).append("'").toString());

			iniIndex = curIndex;
			script = script.replace(curIndex, curIndex + region.length(), replacerTo);
			curIndex += replacerTo.length();

		}

		// The text after the last literal gets the same code normalization.
		hashTO.append(script.substring(iniIndex)
				.toUpperCase()
				.replaceAll("[\\p{Z}\\s]", "")
				.replace("ALTERTRIGGER","CREATETRIGGER")
				.replace("ALTERFUNCTION","CREATEFUNCTION")
				.replace("ALTERPROCEDURE","CREATEPROCEDURE")
				.replace("ENDGO", "END")
				.replace("END;GO", "END;")
				.replace(new StringBuilder("[").append(userDbCliente).append("].[").append(objectName).append("]").toString(),objectName)
				.replace(new StringBuilder("[MELDARIA].[").append(objectName).append("]").toString(),objectName)
				.replace(new StringBuilder("JIVA.[").append(objectName).append("]").toString(),objectName)
				.replace(new StringBuilder(String.valueOf(userDbCliente)).append(".").toString(),"")
				.replace(new StringBuilder("[").append(userDbCliente).append("].[").append(tabName).append("]").toString(), tabName)
				.replaceAll("MELDARIA\\.","")
				.replaceAll("JIVA\\.",""));

		hashTO = new StringBuilder(hashTO.toString().replaceFirst(
				new StringBuilder("CREATETRIGGER").append(objectName).toString(),
				new StringBuilder("CREATEORREPLACETRIGGER").append(objectName).toString()));
		
		hashTO = new StringBuilder(hashTO.toString().replaceFirst(
                new StringBuilder("CREATEPROCEDURE").append(objectName).toString(),
                new StringBuilder("CREATEORREPLACEPROCEDURE").append(objectName).toString()));
		
		hashTO = new StringBuilder(hashTO.toString().replaceFirst(
				new StringBuilder("CREATEFUNCTION").append(objectName).toString(),
				new StringBuilder("CREATEORREPLACEFUNCTION").append(objectName).toString()));

		// Drops a GO batch separator that ends up glued to the object name after whitespace
		// removal, so "...NAMEGO" becomes "...NAME".
		hashTO = new StringBuilder(hashTO.toString().replace(
				new StringBuilder(String.valueOf(objectName)).append("GO").toString(),
				objectName));
		String hash1 = DigestUtils.md5Hex(hashTO.toString());

		return DigestUtils.md5Hex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());

	}

	protected static String buildHashcodeCampoAdicional(CampoAdicionalCalculado campo) {
		
		// Only the expression of the calculated field is hashed, with MD5 followed by the seeded
		// MD5.
		String hash1 = DigestUtils.md5Hex(campo.getExpressao());
		
		return DigestUtils.md5Hex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());
	}
	
	protected static String buildHashcodeDashboard(BigDecimal nuDsb, String layout) {
		
		// Uses SHA-1 hex (40 characters) over the string concatenation of the number and layout;
		// for 12 and "abc" the input is "12abc", and a null layout contributes "null".
		String hash1 = DigestUtils.shaHex(nuDsb+layout);
		
		return DigestUtils.shaHex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());
	}
	
	protected static String buildHashcodeGadget(BigDecimal nuGdg, String config) {
		
		// Same SHA-1 scheme as the dashboard hash, over the number followed by the config text.
		String hash1 = DigestUtils.shaHex(nuGdg+config);
		
		return DigestUtils.shaHex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());
	}
	
	protected static String buildHashcodeRelatorio(BigDecimal nuRfe, String descricao, String config) {
		
		// The number, description and config are concatenated without separators before hashing.
		String hash1 = DigestUtils.shaHex(nuRfe+descricao+config);
		
		return DigestUtils.shaHex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());
	}
	
	protected static String buildHashcodeFormatadorRemessa(String metadadosEdi) {
		
		// SHA-1 of the metadata, then SHA-1 of that hex plus the seed.
		String hash1 = DigestUtils.shaHex(metadadosEdi);
		
		return DigestUtils.shaHex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());
	}
	
	protected static String buildHashcodeTabelaAdicional(String metadata) {
		
		// A null metadata value hashes the same as an empty string.
		String hash1 = DigestUtils.md5Hex(StringUtils.getNullAsEmpty(metadata));
		
		return DigestUtils.md5Hex(new StringBuilder(hash1).append(InspetorUtils.SEED_HASHCODE).toString());		
		
	}

	private static <T> String getFileNameFromClass(Base base, Class<T> classOfT) throws MGEModelException {
		File baseRep = SWRepositoryUtils.getBaseFolder();
		String dir = getRelativeBaseDir(base);
		String className = StringUtils.getNullAsEmpty(classOfT.getSimpleName()).toLowerCase();
		// Result is <base folder>/<base dir>/<lower-case simple class name>.json; for example the
		// Gadget class maps to gadget.json.
		return new StringBuilder(baseRep.getAbsolutePath()).append(File.separator).append(dir).append(File.separator)
				.append(className).append(".json").toString();
	}

	public static String getRelativeBaseDir(Base base) throws MGEModelException {
		// Every path helper depends on this check, so an unregistered base makes all file reads
		// and writes throw.
		if (!base.isRegistered()) {
			throw new MGEModelException("[INSPETOR_DB] Arquivo de registro de base não encontrado.");
		}

		String OS = System.getProperty("os.name").toLowerCase();

		if (OS.indexOf("win") >= 0) {
			return base.getUUId();
		} else {
			// On non-Windows systems the leading dot makes the folder hidden; on Windows,
			// createBaseDir hides it with attrib instead.
			return new StringBuilder(".").append(base.getUUId()).toString();
		}

	}

	public static String getAbsoluteBaseDir(Base base) throws MGEModelException {
		File baseRep = SWRepositoryUtils.getBaseFolder();
		String dir = getRelativeBaseDir(base);
		return new StringBuilder(baseRep.getAbsolutePath()).append(File.separator).append(dir).toString();
	}

	protected static void createBaseDir(Base base) throws MGEModelException {

		File baseRep = SWRepositoryUtils.getBaseFolder();

		String OS = System.getProperty("os.name").toLowerCase();

		if (OS.indexOf("win") >= 0) {

			// mkdir creates only the last level and its result is ignored, as are any errors from
			// the attrib call below.
			new File(baseRep, getRelativeBaseDir(base)).mkdir();

			try {
				Process p = Runtime.getRuntime().exec(
						new StringBuilder("attrib +H ").append(baseRep.getAbsolutePath()).append(File.separator)
								.append(getRelativeBaseDir(base)).toString());
				// Waits for attrib to finish so the folder is hidden before the method returns.
				p.waitFor();
			} catch (Exception e) {

			}

		} else {
			new File(baseRep, getRelativeBaseDir(base)).mkdir();
		}

	}

	public static <T> HashMap<Object, Object> readFromJsonFile(Base base, Class<T> classOfT, InspetorFileReader builder)
			throws IOException, MGEModelException {
		HashMap<Object, Object> hashcodeMap = new HashMap<Object, Object>();
		List<T> storedItems = readJsonFileToList(base, classOfT);
		for (T storedItem : storedItems) {
			// The builder receives the map and returns it, so each item can add entries or replace
			// the map passed to the next item.
			hashcodeMap = builder.readAndBuildMap(hashcodeMap, storedItem);
		}
		return hashcodeMap;
	}

	public static <T> List<T> readJsonFileToList(Base base, Class<T> classOfT) throws IOException, MGEModelException {
		String filename = getFileNameFromClass(base, classOfT);
		List<T> storedItems = new ArrayList<T>();
		File storedFile = new File(filename);
		InputStream inStream = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		byte[] bytesJson = null;

		// A missing file yields an empty list; a file whose JSON parses to null also yields an
		// empty list.
		if (storedFile.exists()) {

			inStream = openStream(filename, fis, bis);

			bytesJson = IOUtils.toByteArray(inStream);

			closeStream(fis, bis, inStream);

			// Inverts the bytes back to JSON text, which is then decoded with the platform default
			// charset.
			byte[] objJsonFile = InspetorUtils.toByteWise(bytesJson);

			storedItems = getNullListAsEmpty(
					(List<T>) getGson().fromJson(new String(objJsonFile), getListTypeOf(classOfT)));
		}

		return storedItems;
	}
	
	public static <T> T readJsonFileToObject(Base base, Class<T> classOfT) throws MGEModelException {

		try {

			String filename = getFileNameFromClass(base, classOfT);

			T storedItem;

			// Placeholder value that is either replaced by the parsed object or bypassed by a null
			// return.
			storedItem = (T) new Object();

			File storedFile = new File(filename);

			InputStream inStream = null;

			FileInputStream fis = null;

			BufferedInputStream bis = null;

			byte[] bytesJson = null;

			if (storedFile.exists()) {  
				try {
					inStream = openStream(filename, fis, bis);
					bytesJson = IOUtils.toByteArray(inStream);
					closeStream(fis, bis, inStream);
					byte[] objJsonFile = InspetorUtils.toByteWise(bytesJson);
					storedItem = getGson().fromJson(new String(objJsonFile), classOfT);
				}catch(Exception e) {
					e.printStackTrace();
					// A read or parse failure is printed and reported as null, the same as a
					// missing file.
					return null;
				}
			}else {
				return null;
			}

			return storedItem;
		} catch (Exception e) {

		}

		return null;
	}

	public static <T> void writeObjectToJsonFile(Base base, T obj, Class<T> classOfT)
			throws IOException, MGEModelException {

		String filename = getFileNameFromClass(base, classOfT);
		
		File localFile = new File(filename);

		// The existing snapshot is deleted, and the new one fully replaces it.
		if (localFile.exists()) {
			localFile.delete();
		}
		
		FileOutputStream fOut = new FileOutputStream(localFile);
		OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		
		// JSON is encoded with the default charset, inverted, and written through a writer using
		// the default charset.
		byte[] bitwiseRelFile = toByteWise(getGson().toJson(obj).getBytes());
		
		myOutWriter.append(new String(bitwiseRelFile));
		myOutWriter.flush();
		myOutWriter.close();
		fOut.flush();
		fOut.close();

	}

	public static <T> void writeListToJsonFile(Base base, List<T> listOfT, Class<T> classOfT,InspetorFileWriter fileWriter)
			throws IOException, MGEModelException {
		
		String filename = getFileNameFromClass(base, classOfT);
		File localFile = new File(filename);
		InputStream inStream = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		byte[] bytesJson = null;
		List<T> itemsBuild;

		if (localFile.exists()) {
			try {
				inStream = openStream(filename, fis, bis);
				bytesJson = IOUtils.toByteArray(inStream);
				inStream.close();
				byte[] objJsonFile = InspetorUtils.toByteWise(bytesJson);
				// Stored items are parsed as a list of Object, so Gson returns generic maps and
				// primitives rather than instances of T.
				ArrayList<T> storedLocalItem = (ArrayList<T>) getGson().fromJson(new String(objJsonFile),getListTypeOf(Object.class));
				if (storedLocalItem == null ) {
					storedLocalItem = new ArrayList<T>();
				}
				if (!storedLocalItem.isEmpty()) {
					// The writer's result is appended to the caller's listOfT, which is modified
					// in place; the merged list is what gets written below. An empty stored list
					// skips the merge, and the file is simply overwritten with listOfT.
					itemsBuild = fileWriter.compareAndSaveLocally(storedLocalItem, listOfT);			
					listOfT.addAll(itemsBuild);
					localFile.delete();
				}
			}catch(IOException e) {
				// A read failure is only printed, and the method still writes listOfT over the
				// file.
				e.printStackTrace();
			}finally {
				try {
					closeStream(fis, bis, inStream);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}
		
		FileOutputStream fOut = new FileOutputStream(localFile);
		OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		
		byte[] bitwiseRelFile = toByteWise(getGson().toJson(listOfT).getBytes());
		
		myOutWriter.append(new String(bitwiseRelFile));
		myOutWriter.flush();
		myOutWriter.close();
		fOut.flush();
		fOut.close();
		
	}

	/**
	 * Closes the given streams in order, skipping nulls, and rethrows any failure with a prefixed
	 * message.
	 */
	private static void closeStream(FileInputStream fis, BufferedInputStream bis, InputStream inStream)
			throws IOException {
		try {
			if (fis != null) {
				fis.close();
			}
			if (bis != null) {
				bis.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		} catch (IOException e) {
			throw new IOException(
					new StringBuilder("Erro ao fechar stream para o arquivo: ").append(e.getMessage()).toString());
		}
	}

	private static BufferedInputStream openStream(String filename, FileInputStream fis, BufferedInputStream bis)
			throws IOException {
		try {
			// Assignments to fis and bis stay local to this method; only the returned buffered
			// stream reaches the caller, which closes it through inStream.
			fis = new FileInputStream(filename);
			bis = new BufferedInputStream(fis);
			return bis;
		} catch (IOException e) {
			throw new IOException(new StringBuilder("Erro ao abrir stream para o arquivo: ").append(filename)
					.append("\n\n").append(e.getMessage()).toString());
		}

	}

	protected static <T> void deleteJsonFile(Base base, Class<T> classOfT) throws MGEModelException {
		String filename = getFileNameFromClass(base, classOfT);
		deleteJsonFile(filename);
	}

	/**
	 * A missing file is ignored, and the result of delete is not checked.
	 */
	protected static void deleteJsonFile(String filename) {
		File localFile = new File(filename);
		if (localFile.exists()) {
			localFile.delete();
		}
	}

	/**
	 * Removes the snapshot files of the nine model classes that keep per-base JSON files.
	 */
	protected static void deleteAllObjectFiles(Base base) throws MGEModelException {
		deleteJsonFile(base, Gadget.class);
		deleteJsonFile(base, Dashboard.class);
		deleteJsonFile(base, ArquivoRelatorio.class);
		deleteJsonFile(base, Relatorio.class);
		deleteJsonFile(base, ItemRemessa.class);
		deleteJsonFile(base, FormatadorRemessa.class);
		deleteJsonFile(base, CampoAdicionalCalculado.class);
		deleteJsonFile(base, TelaAdicional.class);
		deleteJsonFile(base, ObjetoBanco.class);
	}

	/**
	 * Returns the first base whose datasync name is "#" or equals thisBase's name, or null when
	 * none matches.
	 */
	public static Base checkNoExistsDatasync(List<Base> bases, Base thisBase) {

		for (Base base : bases) {
			if ("#".equals(base.getNomeNoDatasync()) || base.getNomeNoDatasync().equals(thisBase.getNomeNoDatasync())) {
				return base;
			}
		}
		return null;
	}
	
	
	/**
	 * Callback used by readFromJsonFile to fold each stored item into a hashcode map.
	 */
	public interface InspetorFileReader {
		
		HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> hashcodeMap, Object storedItem);
		
	}
	
	/**
	 * Callback used by writeListToJsonFile to merge stored and new items; what it returns is
	 * appended to the new list.
	 */
	public interface InspetorFileWriter {
		
		<T> List<T> compareAndSaveLocally(List<T> storedItems, List<T> newItems);
		
	}
	
	/**
	 * Builds a List<T> type for Gson from the single type argument of ListParameterizedType, using
	 * List as the raw type.
	 */
	public static <T> Type getListTypeOf(Class<T> classOfT) {
		ListParameterizedType type = new ListParameterizedType(classOfT);
		return ParameterizedTypeImpl.make(List.class, type.getActualTypeArguments(), null);
		
	}
	
	public static <T> List<T> getNullListAsEmpty(List<T> listOfT) {
		if (listOfT == null) {
			listOfT = new ArrayList<>();
		}
		return listOfT;
	}
	
	/**
	 * Minimal ParameterizedType carrying one type argument; getListTypeOf reads only its
	 * arguments, not its ArrayList raw type.
	 */
	public static class ListParameterizedType implements ParameterizedType {

		private Type type;

		public ListParameterizedType(Type type) {
			this.type = type;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { type };
		}

		@Override
		public Type getRawType() {
			return ArrayList.class;
		}

		@Override
		public Type getOwnerType() {
			return null;
		}

	}
	
	public static InputStream encodeToStream(String bodyStr) throws UnsupportedEncodingException {
		
		String encoding = "ISO-8859-1";
		
        // Chooses ISO-8859-1 when every character fits it, otherwise UTF-8: "ação" is encoded one
        // byte per character, while text containing "€" falls back to UTF-8. The caller is not
        // told which encoding was used.
        if(Charset.forName("ISO-8859-1").newEncoder().canEncode(bodyStr)){
        	encoding = "ISO-8859-1";
        }else{
        	encoding = "UTF-8";
        }
		
        return new ByteArrayInputStream(bodyStr.getBytes(encoding));
        
	}
	
	
}

/*
 * Fingerprints and stores local database customizations and sends their logs. Object definitions
 * are reduced to a hash: buildHashcode or buildScriptHashcode picks the dialect path, strips block
 * and then line comments, and normalizes the text outside the delimited segments before hashing it
 * twice with a suffix. Item lists are kept as one JSON file per class under a per-base directory
 * from createBaseDir. Every byte of those files is inverted by toByteWise on write and on read.
 * SendFileLog reads log files from the same directory tree, posts their lines and deletes each
 * file only after the post returns.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.homologacao.VMInstanceID;
import br.com.meldaria.modelcore.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.homologacao.model.CampoAdicional;
import br.com.meldaria.modelcore.homologacao.model.CampoAdicionalCalculado;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.homologacao.model.DashboardLog;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessaLog;
import br.com.meldaria.modelcore.homologacao.model.Gadget;
import br.com.meldaria.modelcore.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.model.RelatorioLog;
import br.com.meldaria.modelcore.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.oem.model.OEMResult;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.io.IOUtils;

@SuppressWarnings("unchecked")
public class InspetorUtils {

	private static final String agentText = AgentToReceive.decodeString("");
	private static final String oemText = OEMResult.decryptString("");
	private static final String agentExtraText = AgentToReceive.decodeString("");

	public static final String DROP_HASHCODE = OEMResult.decryptString(""),
			DATE_FORMAT = AgentToReceive.decodeString(""),
			MELDARIA_URL_PRODUCAO = OEMResult.decryptString("");

	/**
	 * Compiled once at class initialisation and reused by normalizeSqlText for every delimited
	 * segment, so the hashing loops do not recompile it per segment.
	 */
	private static final Pattern regexPattern = Pattern
			.compile(AgentToReceive.decodeString(""));

	/**
	 * Seven entries wrapped in a new ArrayList, so the list is mutable and shared by every caller
	 * of this public field.
	 */
	public static final ArrayList<String> CODPARC_MELDARIA_DEMO = new ArrayList<String>(Arrays.asList(OEMResult.decryptString(""),
			AgentToReceive.decodeString(""), OEMResult.decryptString(""), AgentToReceive.decodeString(""), OEMResult.decryptString(""),
			AgentToReceive.decodeString(""), OEMResult.decryptString("")));

	/**
	 * For each file in the directory for the base's connection URL whose name starts with the
	 * class's lowercase simple name, parses each line into log objects, posts them and deletes the
	 * file. Only the post receives baseName; the directory comes from base.getUrlConexao(). Any
	 * exception for a file is swallowed, which leaves that file in place for a later call.
	 */
	public static <T> void SendFileLog(final String baseName, final Base base, final Class<T> clazz) throws IOException, MGEModelException {
		List<T> list = new ArrayList<T>();
		String nameObj = StringUtils.getNullAsEmpty(clazz.getSimpleName()).toLowerCase();

		File[] listFiles = createBaseDir(base.getUrlConexao())
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The match is a case-sensitive prefix test against the lowercased simple
						// name, so a class named RelatorioLog selects files starting with
						// "relatoriolog".
						return name.startsWith(nameObj);
					}
				});

		for (File file : listFiles) {
			// A file whose name contains the current time, rendered with this format, is skipped
			// and kept.
			if (!file.getName().contains(TimeUtils.getNow(AgentToReceive.decodeString("")))) {
				try {
					FileReader fileReader = new FileReader(file);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						// Field 0 must hold the date. The later fields are read by position, and
						// their count depends on the log type chosen below.
						String[] align = line.split(OEMResult.decryptString(""));

						SimpleDateFormat df = new SimpleDateFormat(AgentToReceive.decodeString(""));
						Date date;
						try {
							// A line whose first field does not parse is skipped through continue,
							// so a malformed line does not stop the rest of the file.
							date = df.parse(align[0].trim());
						} catch (ParseException e) {
							continue;
						}
						Timestamp data = new Timestamp(date.getTime());
						// The lowercase class name picks the log type. A line read for a name that
						// matches no branch is parsed and then dropped. The cast to T is
						// unchecked, so the caller's Class must agree with the branch taken.
						if (OEMResult.decryptString("").equals(nameObj)) {
							list.add((T) new RelatorioLog(new BigDecimal(align[1].trim()), new BigDecimal(align[2].trim()), data));
						} else if (AgentToReceive.decodeString("").equals(nameObj)) {
							list.add((T) new DashboardLog(new BigDecimal(align[1].trim()), new BigDecimal(align[2].trim()), data));
						} else if (OEMResult.decryptString("").equals(nameObj)) {
							// This type takes four fields in the order number, text, number, date.
							// The other two types take three.
							list.add((T) new FormatadorRemessaLog(new BigDecimal(align[1].trim()), align[2].trim(), new BigDecimal(align[3].trim()), data));
						}
					}
					// The post runs once per file, even when no line produced an object. The list
					// is cleared afterwards so entries do not carry over to the next file. The
					// file is deleted only if doPost returns without throwing.
					InspetorConnectionStream.doPost(baseName, base, (List) list);
					list.clear();
					bufferedReader.close();
					fileReader.close();
					file.delete();
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Returns an empty list when the file is missing or when the JSON yields null. clazz is used
	 * only to name the file. The element type comes from tipoClass through getListTypeOf, so the
	 * two must describe the same class.
	 */
	public static <T> List<T> readJsonFileToList(final String baseName, final Class<T> clazz, final int tipoClass)
			throws IOException, MGEModelException {
		String fileName = buildJsonFilePath(baseName, clazz);
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		InputStream is = null;
		List<T> result = new ArrayList<T>();

		File file = new File(fileName);
		if (file.exists()) {
			fis = new FileInputStream(fileName);
			is = bis = new BufferedInputStream(fis);

			byte[] content = IOUtils.toByteArray(is);
			// The streams are closed before decoding, because the whole content is already in
			// memory.
			closeStreams(fis, bis, is);
			// Re-applies the byte inversion done by the write methods. The result is turned into a
			// String with the platform default charset.
			content = InspetorUtils.toByteWise(content);
			result = InspetorUtils.getNullListAsEmpty((List<T>) getGson().fromJson(new String(content), getListTypeOf(clazz, tipoClass)));
		}

		return result;
	}

	/**
	 * Builds the Oracle fingerprint. The text outside each delimited segment has the patterns
	 * below removed and is uppercased. The inner text of each segment goes through
	 * normalizeSqlText and is not uppercased. The caller's StringBuilder is modified in place. The
	 * result is MD5 of the normalized text, then MD5 of that hex plus a suffix.
	 */
	private static String hashOracleStatement(String nomeObj, StringBuilder scriptWithComments) throws MGEModelException {
		String useNameCurrent = getUserDbCliente();
		Pattern regexBetweenAspas = Pattern.compile(OEMResult.decryptString(""));
		int offsetOld = 0;

		String stmtParsedScript = "";
		StringBuilder scriptWithoutComments = new StringBuilder();
		String stmtWithoutSpaces = null;
		String textBetween = null;

		int offsetNew = 0;
		int searchFrom = 0;
		// each quoted text is normalized separately and then cut out of the buffer, so the search goes on after it
		while ((textBetween = findBetween(scriptWithComments.substring(searchFrom), regexBetweenAspas, regexBetweenAspas)) != null) {
			offsetNew = scriptWithComments.indexOf(textBetween, searchFrom);
			// Replacement targets are built from the database user and nomeObj before uppercasing,
			// so they match in their original case.
			stmtWithoutSpaces = (scriptWithComments.substring(offsetOld, offsetNew)).replaceAll(AgentToReceive.decodeString(""),
					"")
					.replace(new StringBuilder().insert(0, OEMResult.decryptString("")).append(useNameCurrent).append(AgentToReceive.decodeString("")).toString(),
							"")
					.replace(OEMResult.decryptString(""), "").replace(AgentToReceive.decodeString(""), "").replace(OEMResult.decryptString(""), "")
					.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).append(OEMResult.decryptString("")).toString(), "")
					.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).append(OEMResult.decryptString("")).toString(), "").toUpperCase();

			scriptWithoutComments.append(stmtWithoutSpaces)
					.append(AgentToReceive.decodeString("") + normalizeSqlText(textBetween.substring(1, textBetween.length() - 1)) + OEMResult.decryptString(""));
			offsetOld = offsetNew;
			scriptWithComments.replace(offsetNew, offsetNew + textBetween.length(), stmtParsedScript);
			searchFrom = offsetNew + stmtParsedScript.length();
		}

		// The text after the last segment gets the same clean-up as the text inside the loop.
		stmtWithoutSpaces = scriptWithComments.substring(offsetOld)
				.replaceAll(AgentToReceive.decodeString(""), "")
				.replace(new StringBuilder().insert(0, OEMResult.decryptString("")).append(useNameCurrent).append(AgentToReceive.decodeString("")).toString(), "")
				.replace(OEMResult.decryptString(""), "").replace(AgentToReceive.decodeString(""), "").replace(OEMResult.decryptString(""), "")
				.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).append(OEMResult.decryptString("")).toString(), "")
				.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).append(OEMResult.decryptString("")).toString(), "").toUpperCase();
		scriptWithoutComments.append(stmtWithoutSpaces);

		// replaceFirst reads its first argument as a regular expression, so characters in nomeObj
		// that have a regex meaning change what is matched.
		StringBuilder scriptWithoutCommentAndTrimText = new StringBuilder(scriptWithoutComments.toString()
				.replaceFirst(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).toString(),
						new StringBuilder().insert(0, OEMResult.decryptString("")).append(nomeObj).toString()));

		scriptWithoutCommentAndTrimText = new StringBuilder(scriptWithoutCommentAndTrimText.toString()
				.replaceFirst(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).toString(),
						new StringBuilder().insert(0, OEMResult.decryptString("")).append(nomeObj).toString()));

		scriptWithoutCommentAndTrimText = new StringBuilder(scriptWithoutCommentAndTrimText.toString()
				.replaceFirst(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).toString(),
						new StringBuilder().insert(0, OEMResult.decryptString("")).append(nomeObj).toString()));

		String hashMd5EntrePar = DigestUtils.md5Hex(scriptWithoutCommentAndTrimText.toString());
		return DigestUtils.md5Hex(new StringBuilder().insert(0, hashMd5EntrePar).append(AgentToReceive.decodeString("")).toString());
	}

	/**
	 * Finds the first start match, then the first end match that begins at or after where that
	 * start match ended. It returns the span from the start of the first to the end of the second,
	 * or null if either is missing. When both patterns are the same, as in the hashing loops,
	 * consecutive occurrences are paired: delimiters at positions 1 and 3 yield the substring
	 * covering 1 through 3.
	 */
	private static String findBetween(String string, Pattern regexInicio, Pattern regexFim) {
		Matcher inicioMatch = regexInicio.matcher(string);
		if (inicioMatch.find()) {
			Matcher fimMatch = regexFim.matcher(string);
			if (fimMatch.find(inicioMatch.end())) {
				return string.substring(inicioMatch.start(), fimMatch.end());
			}
		}
		return null;
	}

	/**
	 * Returns capture group 4 of the first match, or an empty string when nothing matches. The
	 * pattern is compiled again on each call.
	 */
	public static String getObjName(String script) {
		Pattern pattern = Pattern.compile(AgentToReceive.decodeString(""));

		Matcher matcher = pattern.matcher(script);
		if (matcher.find()) {
			return matcher.group(4);
		}
		return "";
	}

	/**
	 * Same approach as getObjName, but returns capture group 6.
	 */
	public static String getTabName(String script) {
		Pattern pattern = Pattern.compile(AgentToReceive.decodeString(""));

		Matcher matcher = pattern.matcher(script);
		if (matcher.find()) {
			return matcher.group(6);
		}
		return "";
	}

	/**
	 * SHA-1 hex of the JSON, then SHA-1 hex of that hash plus a fixed suffix. Identical JSON text
	 * gives an identical code, so any difference in formatting changes it.
	 */
	public static String buildHashcodeDashboard(String json) {
		String shaHashJson = DigestUtils.shaHex(json);
		return DigestUtils.shaHex(new StringBuilder().insert(0, shaHashJson).append(OEMResult.decryptString("")).toString());
	}

	/**
	 * Same two-step SHA-1 as buildHashcodeDashboard, with its own suffix.
	 */
	public static String buildHashcodeFormatadorRemessa(String json) {
		String shaHashJson = DigestUtils.shaHex(json);
		return DigestUtils.shaHex(new StringBuilder().insert(0, shaHashJson).append(OEMResult.decryptString("")).toString());
	}

	/**
	 * Concatenates the four values and then each file's stored hashcode in list order before the
	 * two-step SHA-1. Reordering the files changes the result. A null value is appended as the
	 * text "null", and a null list throws.
	 */
	public static String buildHashcodeRelatorio(String value1, String value2, String value3, String value4, List<ArquivoRelatorio> arquivoRelatorios) {
		StringBuilder builder = new StringBuilder();
		builder.append(value1);
		builder.append(value2);
		builder.append(value3);
		builder.append(value4);
		for (ArquivoRelatorio rptFile : arquivoRelatorios) {
			builder.append(rptFile.getHashcode());
		}
		String md5EntrePar = DigestUtils.shaHex(builder.toString());
		return DigestUtils.shaHex(new StringBuilder().insert(0, md5EntrePar).append(AgentToReceive.decodeString("")).toString());
	}

	public static String buildHashcodeArqRelatorio(ArquivoRelatorio arqRelatorio) {
		// A missing binary counts as empty. Present bytes are decoded with the platform default
		// charset before hashing.
		String arquivoBin = arqRelatorio.getArquivoBin() == null ? "" : new String(arqRelatorio.getArquivoBin());

		String shaHashArqNome = DigestUtils.shaHex(new StringBuilder().insert(0, arqRelatorio.getArquivo()).append(arquivoBin).toString());
		return DigestUtils.shaHex(new StringBuilder().insert(0, shaHashArqNome).append(AgentToReceive.decodeString("")).toString());
	}

	/**
	 * A null name is hashed as an empty string. The result is MD5 of MD5 plus a suffix.
	 */
	public static String buildHashcodeTabelaAdicional(String nome) {
		String hash = DigestUtils.md5Hex(StringUtils.getNullAsEmpty(nome));
		return DigestUtils.md5Hex(new StringBuilder().insert(0, hash).append(AgentToReceive.decodeString("")).toString());
	}

	/**
	 * Same two-step MD5 as buildHashcodeTabelaAdicional, but applied to the name directly with no
	 * null substitution.
	 */
	public static String buildHashcodeCampoAdicional(String nome) {
		String hash = DigestUtils.md5Hex(nome);
		return DigestUtils.md5Hex(new StringBuilder().insert(0, hash).append(AgentToReceive.decodeString("")).toString());
	}

	/**
	 * Hashes the calculated field's expression rather than its name.
	 */
	public static String buildHashcodeCampoAdicional(CampoAdicionalCalculado campoAdic) {
		String hash = DigestUtils.md5Hex(campoAdic.getExpressao());
		return DigestUtils.md5Hex(new StringBuilder().insert(0, hash).append(AgentToReceive.decodeString("")).toString());
	}

	public static String buildHashcodeGadget(String json) {
		String shaHashJson = "";
		// If hashing throws, the inner hash stays empty and the outer SHA-1 is taken over the
		// suffix alone.
		try {
			shaHashJson = DigestUtils.shaHex(json);
		} catch (Exception ex) {
		}
		return DigestUtils.shaHex(new StringBuilder().insert(0, shaHashJson).append(OEMResult.decryptString("")).toString());
	}

	/**
	 * removeCommentsLine works one line at a time, so spans that cross lines must first be cut by
	 * removeComments.
	 */
	public static String buildHashcodeOracle(String nomeObj, String definicao) throws MGEModelException {
		StringBuilder builderScript = new StringBuilder(definicao);
		String scriptWithoutBlockComment = removeComments(builderScript, OEMResult.decryptString(""),
				AgentToReceive.decodeString(""));
		String scriptWithoutComment = removeCommentsLine(
				scriptWithoutBlockComment, OEMResult.decryptString(""),
				AgentToReceive.decodeString(""));
		StringBuilder builderScriptNoCommentAndLineComment = new StringBuilder(scriptWithoutComment);

		return hashOracleStatement(nomeObj, builderScriptNoCommentAndLineComment);
	}

	/**
	 * tabela is used only on the non-Oracle path. Both paths read the database user through
	 * getUserDbCliente, so the fingerprint depends on the connected user.
	 */
	public static String buildHashcode(String nomeObj, String tabela, String definicao) throws MGEModelException {
		if (isOracleDb()) {
			return buildHashcodeOracle(nomeObj, definicao);
		} else {
			return hashSqlScriptText(nomeObj, tabela, definicao);
		}

	}

	/**
	 * Unlike buildHashcode, the caller chooses the dialect, and the object and table names are
	 * taken from the comment-free script through getObjName and getTabName. A null oracle flag
	 * throws when unboxed.
	 */
	public static String buildScriptHashcode(String definicao, Boolean oracle) throws MGEModelException {
		StringBuilder builderScript = new StringBuilder(definicao);

		String scriptWithoutBlockComment = removeComments(builderScript, AgentToReceive.decodeString(""),
				OEMResult.decryptString(""));

		String scriptWithoutFullComment = removeCommentsLine(
				scriptWithoutBlockComment,
				AgentToReceive.decodeString(""),
				OEMResult.decryptString(""));

		if (oracle) {
			return hashOracleStatement(getObjName(scriptWithoutFullComment), new StringBuilder(scriptWithoutFullComment));
		} else {
			return hashSqlBody(new StringBuilder(scriptWithoutFullComment), getObjName(scriptWithoutFullComment), getTabName(scriptWithoutFullComment));
		}

	}

	/**
	 * Integer.valueOf throws NumberFormatException for non-numeric input. A value other than 1, 2
	 * or 3 leaves the base type unchanged. Both timestamps get the same instant and the error
	 * codes are cleared before sending. If the send returns null, the method returns false before
	 * the UUID is copied or the base is registered.
	 */
	public static boolean setThisBaseTipo(Base base, String paramToEscolheTipo) throws Exception {
		switch (Integer.valueOf(paramToEscolheTipo)) {
		case 1:
			base.setTipoBase(Base.TIPO_BASE.PRODUCAO);
			break;
		case 2:
			base.setTipoBase(Base.TIPO_BASE.TESTE);
			break;
		case 3:
			base.setTipoBase(Base.TIPO_BASE.TREINAMENTO);
			break;
		}

		Timestamp now = TimeUtils.getNow();

		base.setVMId(VMInstanceID.getID());
		base.setLastSuccess(now);
		base.setLastTry(now);
		base.setErroCodes("");

		Base baseEnviada = InspetorHelper.sendBase(base);
		if (baseEnviada == null) {
			return false;
		}

		base.setUUID(baseEnviada.getUUId());

		RegistroBaseHelper.set(base);
		return true;
	}

	/**
	 * Reads the user name from the JDBC connection metadata. Any failure is printed and an empty
	 * string is returned. The session is closed in finally.
	 */
	protected static String getJdbcUsername() {
		JdbcWrapper wrapper = null;
		String userName = "";
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			wrapper = dwfFacade.getJdbcWrapper();
			wrapper.openSession();
			userName = wrapper.getConnection().getMetaData().getUserName();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(wrapper);
		}
		return userName;
	}

	/**
	 * For each line, only the first span matched by the two patterns is considered. Counting the
	 * single quotes before it tells whether that span sits inside a literal. With two quotes the
	 * count is even and the span is removed; with one it is odd and the line is kept whole. Each
	 * output line ends with the value of a system property, because readLine drops the original
	 * terminator. line.replace removes every copy of the span's text in that line, not only the
	 * first.
	 */
	protected static String removeCommentsLine(String code, String regexInicioLineComentario, String regexFimComentario) {
		StringBuilder builder = new StringBuilder();

		Pattern regexInicioLineComentario2 = Pattern.compile(regexInicioLineComentario, Pattern.CASE_INSENSITIVE);
		Pattern regexFimComentario2 = Pattern.compile(regexFimComentario, Pattern.CASE_INSENSITIVE);
		BufferedReader reader = new BufferedReader(new StringReader(code));

		String comment = null;

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				comment = findBetween(line, regexInicioLineComentario2, regexFimComentario2);
				if (comment != null) {
					char[] chars = line.substring(0, line.indexOf(comment)).toCharArray();
					int aspas = 0;
					for (char c : chars) {
						if (c == '\'')
							aspas++;
					}

					// an odd number of quotes means the comment marker is inside a string literal
					if (aspas % 2 == 0) {
						builder.append(line.replace(comment, ""))
								.append(System.getProperty(OEMResult.decryptString("")));
					} else {
						builder.append(line).append(System.getProperty(AgentToReceive.decodeString("")));
					}

					continue;
				}
				builder.append(line).append(System.getProperty(OEMResult.decryptString("")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * Resolves the same per-class path used by the read and write methods, so deletion targets
	 * exactly the file those methods use.
	 */
	protected static <T> void deleteJsonFile(String baseName, Class<T> classType) throws MGEModelException {
		deleteJsonFile(buildJsonFilePath(baseName, classType));
	}

	protected static void deleteJsonFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Serializes with getGson, encodes with the platform default charset, inverts every byte, and
	 * writes through a writer that uses the default charset. readJsonFileToObject applies the same
	 * inversion when reading. Any existing file is deleted first.
	 */
	public static <T> void writeObjectToJsonFile(final String baseName, final T toWrite, final Class<T> clazz)
			throws IOException, MGEModelException {
		String fileName = buildJsonFilePath(baseName, clazz);
		File arquivoJson = new File(fileName);
		if (arquivoJson.exists()) {
			arquivoJson.delete();
		}
		FileOutputStream fos = new FileOutputStream(arquivoJson);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		byte[] content = InspetorUtils.toByteWise(getGson().toJson(toWrite).getBytes());

		writer.append(new String(content));

		writer.flush();
		writer.close();
		fos.flush();
		fos.close();
	}

	/**
	 * clazz only picks the file name, so the whole collection is stored in the file of that class
	 * whatever the elements are.
	 */
	public static <T> void writeListToJsonFile(final String baseName, final Collection<Object> listToWrite, final Class<T> clazz)
			throws IOException, MGEModelException {
		String fileName = buildJsonFilePath(baseName, clazz);

		File arquivoJson = new File(fileName);
		if (arquivoJson.exists()) {
			arquivoJson.delete();
		}
		FileOutputStream fos = new FileOutputStream(arquivoJson);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		byte[] content = InspetorUtils.toByteWise(getGson().toJson(listToWrite).getBytes());

		writer.append(new String(content));

		writer.flush();
		writer.close();
		fos.flush();
		fos.close();
	}

	/**
	 * Path is the absolute per-base directory, a separator, the lowercase simple class name and a
	 * suffix, so each class has one file per base. Calling it creates the directories as a side
	 * effect through createBaseDir.
	 */
	private static <T> String buildJsonFilePath(String baseName, Class<T> clazz) throws MGEModelException {
		File dirBase = createBaseDir(baseName);

		final String nameObj = StringUtils.getNullAsEmpty(clazz.getSimpleName()).toLowerCase();
		String fileName = new StringBuilder().insert(0, dirBase.getAbsolutePath()).append(File.separator).append(nameObj)
				.append(AgentToReceive.decodeString("")).toString();
		return fileName;
	}

	/**
	 * Creates the file when it is missing and opens it with the mode given here. Seeking to the
	 * current length makes every write append. The caller owns the returned file and must close
	 * it.
	 */
	public static RandomAccessFile prepareLogFileToWrite(final String baseName, final String fileName)
			throws Exception {
		File dirBase = createBaseDir(baseName);
		File logFile = new File(dirBase, fileName);
		if (!logFile.exists()) {
			logFile.createNewFile();
		}
		RandomAccessFile writer = new RandomAccessFile(logFile, AgentToReceive.decodeString(""));
		writer.seek(writer.length());
		return writer;
	}

	/**
	 * Creates the directory tree if needed before returning its path.
	 */
	public static String getAbsoluteBaseDir(final String baseName) throws MGEModelException {
		File temp = createBaseDir(baseName);

		return temp.getAbsolutePath();
	}

	/**
	 * The name is a prefix plus baseName.hashCode() in decimal. For example, "a" gives the prefix
	 * followed by 97. Different names with equal hash codes share a directory, a negative hash
	 * code keeps its minus sign, and a null baseName throws.
	 */
	public static String getRelativeBaseDir(final String baseName) throws MGEModelException {
		return new StringBuilder().insert(0, OEMResult.decryptString("")).append(String.valueOf(baseName.hashCode())).toString();
	}

	protected static String removerAcentos(String str) {
		// NFD splits accented characters into a base letter and combining marks, and then whatever
		// the pattern matches is deleted from the decomposed text.
		return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll(OEMResult.decryptString(""), "");
	}

	/**
	 * Loads a classpath resource relative to clazz. A missing resource is registered through
	 * SKError and thrown as IllegalArgumentException carrying the class and file names. A read
	 * IOException is passed to throwMe.
	 */
	protected static byte[] readBytesFile(Class<?> clazz, String filename) throws Exception {

		InputStream in = clazz.getResourceAsStream(filename);
		byte[] data = null;
		if (in == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, OEMResult.decryptString(""),
					new IllegalArgumentException(
							new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(clazz.getName())
									.append(OEMResult.decryptString("")).append(filename).toString()));
		}
		try {
			data = IOUtils.toByteArray(in);
		} catch (IOException ex) {
			MGEModelException.throwMe(ex);
		}
		in.close();
		return data;
	}

	public static boolean isOracleDb() throws MGEModelException {
		boolean oracle = false;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Dialect code 0 is the case treated as Oracle. Every other code takes the non-Oracle
			// paths in this class.
			oracle = (0 == dwfFacade.getDSDescriptor().getDialect());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return oracle;
	}

	/**
	 * getUrlConexao returns partial or empty text on failure instead of throwing, and this method
	 * hashes whatever text it got.
	 */
	public static String getMd5UrlBase() throws MGEModelException {
		String url = getUrlConexao();
		String md5 = DigestUtils.md5Hex(url);
		return md5;
	}

	/**
	 * Builds an identifier for the connection: the JDBC URL, a separator, the user name, and then
	 * the first column of a dialect-specific query when it returns a row. The whole text is
	 * uppercased. Failures are printed and the text built so far is returned.
	 */
	public static String getUrlConexao() {
		StringBuilder urlJDBCBuilder = new StringBuilder();
		ResultSet resultSetURL = null;
		JdbcWrapper wrapper = null;
		NativeSql sql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			wrapper = dwfFacade.getJdbcWrapper();
			wrapper.openSession();

			String query = isOracleDb() ? AgentToReceive.decodeString("")
					: OEMResult.decryptString("");

			sql = new NativeSql(wrapper);

			String urlJDBC = (wrapper.getConnection().getMetaData().getURL());
			// A URL longer than 700 characters is cut to its first 699. A 701-character URL keeps
			// 699 characters, while one of exactly 700 is kept whole.
			urlJDBCBuilder.append(urlJDBC.length() > 700 ? urlJDBC.substring(0, 699) : urlJDBC)
					.append(AgentToReceive.decodeString(""))
					.append(wrapper.getConnection().getMetaData().getUserName());

			resultSetURL = sql.executeQuery(query);
			if (resultSetURL.next()) {
				urlJDBCBuilder.append(OEMResult.decryptString("")).append(resultSetURL.getString(1));
			}
			resultSetURL.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(resultSetURL);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(wrapper);
		}

		return urlJDBCBuilder.toString().toUpperCase();
	}

	/**
	 * Returns the default name unless both lookups return non-empty values. The second query is
	 * built by inserting the alias from the first into the SQL text. Any exception is swallowed
	 * and the default is returned.
	 */
	public static String getNomeNoDatasync() {
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		JdbcWrapper wrapper = null;
		NativeSql sql = null;
		String tblDatabaseAlias = null;
		String tblDatabaseServerInstanceName = null;
		String nomeNoDatasync = AgentToReceive.decodeString("");

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			wrapper = dwfFacade.getJdbcWrapper();
			wrapper.openSession();
			String query = OEMResult.decryptString("");

			sql = new NativeSql(wrapper);
			rs1 = sql.executeQuery(query);
			if (rs1.next()) {
				tblDatabaseAlias = rs1.getString(AgentToReceive.decodeString(""));
			}
			rs1.close();

			if (tblDatabaseAlias != null) {
				query = new StringBuilder().insert(0, OEMResult.decryptString("")).append(tblDatabaseAlias)
						.append(AgentToReceive.decodeString("")).toString();

				rs2 = sql.executeQuery(query);
				if (rs2.next()) {
					tblDatabaseServerInstanceName = rs2.getString(OEMResult.decryptString(""));
				}
				rs2.close();
			}

			if (!StringUtils.getNullAsEmpty(tblDatabaseAlias).isEmpty()
					&& !StringUtils.getNullAsEmpty(tblDatabaseServerInstanceName).isEmpty()) {
				nomeNoDatasync = tblDatabaseServerInstanceName;
			}
		} catch (Exception ex) {
		} finally {
			JdbcUtils.closeResultSet(rs1);
			JdbcUtils.closeResultSet(rs2);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(wrapper);
		}

		return nomeNoDatasync;
	}

	/**
	 * Describes ArrayList<elementType> as a reflective Type, the form Gson accepts for a list
	 * whose element class is known only at runtime. The owner type is null because ArrayList is
	 * not a nested class.
	 */
	public static class ListParameterizedType<T> implements ParameterizedType {

		private Type elementType;

		public ListParameterizedType(Type elementType) {
			this.elementType = elementType;
		}

		@Override
		public Type getRawType() {
			return ArrayList.class;
		}

		@Override
		public Type getOwnerType() {
			return null;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { this.elementType };
		}

	}

	/**
	 * Callers pass the same buffered stream as both bis2 and is2. BufferedInputStream.close
	 * tolerates a second call, so the double close is harmless. The first IOException stops the
	 * remaining closes and is rethrown with a message prefix after being registered through
	 * SKError.
	 */
	private static void closeStreams(FileInputStream fileInputStream2, BufferedInputStream bis2, InputStream is2)
			throws IOException {
		try {
			if (fileInputStream2 != null) {
				fileInputStream2.close();
			}
			if (bis2 != null) {
				bis2.close();
			}
			if (is2 != null) {
				is2.close();
			}
		} catch (IOException ex) {
			throw (IOException) SKError.registry(TSLevel.ERROR, OEMResult.decryptString(""),
					new IOException(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(ex.getMessage()).toString()));
		}
	}

	/**
	 * Returns null when the file is missing or when reading or parsing fails. Failures are
	 * printed, not thrown, despite the declared MGEModelException.
	 */
	public static <T> T readJsonFileToObject(final String baseName, final Class<T> clazz) throws MGEModelException {
		T result = null;
		try {
			String fileName = buildJsonFilePath(baseName, clazz);

			FileInputStream fis = null;
			BufferedInputStream bis = null;
			InputStream is = null;

			File file = new File(fileName);
			if (file.exists()) {
				try {
					fis = new FileInputStream(fileName);
					is = bis = new BufferedInputStream(fis);

					byte[] content = IOUtils.toByteArray(is);
					closeStreams(fis, bis, is);
					content = InspetorUtils.toByteWise(content);
					result = getGson().fromJson(new String(content), clazz);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads one field of a single-record lookup. Any failure is passed to
	 * MGEModelException.throwMe.
	 */
	public static String getNomeFantasia() throws MGEModelException {
		String nomeFantasia = "";
		try {
			JapeWrapper empresaDAO = JapeFactory.dao(OEMResult.decryptString(""));

			nomeFantasia = empresaDAO.findOne(AgentToReceive.decodeString("")).asString(OEMResult.decryptString(""));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return nomeFantasia;
	}

	/**
	 * Same lookup as getNomeFantasia, but reads another field.
	 */
	public static String getRazaoSocial() throws MGEModelException {
		String razaoSocial = "";
		try {
			JapeWrapper empresaDAO = JapeFactory.dao(OEMResult.decryptString(""));

			razaoSocial = empresaDAO.findOne(AgentToReceive.decodeString("")).asString(OEMResult.decryptString(""));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return razaoSocial;
	}

	/**
	 * Creates a root directory under a path taken from a system property, and then the per-base
	 * subdirectory named by getRelativeBaseDir. Each time one of them is newly created and another
	 * system property contains a given text, an external command is started on that directory.
	 * Runtime.exec does not wait for the command, and its failures are ignored. mkdirs results are
	 * not checked.
	 */
	public static File createBaseDir(final String baseName) throws MGEModelException {
		File baseDir = new File(System.getProperty(AgentToReceive.decodeString("")),
				OEMResult.decryptString(""));
		if (!baseDir.exists()) {
			baseDir.mkdirs();

			if (System.getProperty(AgentToReceive.decodeString("")).toLowerCase().indexOf(OEMResult.decryptString("")) >= 0) {
				try {
					Runtime.getRuntime().exec(new StringBuilder().insert(0, AgentToReceive.decodeString(""))
							.append(System.getProperty(OEMResult.decryptString("")))
							.append(File.separator).append(AgentToReceive.decodeString("")).toString());

				} catch (Exception ex) {
				}

			}
		}

		File dirBase = new File(baseDir.getAbsoluteFile(), getRelativeBaseDir(baseName));
		if (!dirBase.exists()) {
			dirBase.mkdirs();

			if (System.getProperty(OEMResult.decryptString("")).toLowerCase().indexOf(AgentToReceive.decodeString("")) >= 0) {
				try {
					Runtime.getRuntime().exec(new StringBuilder().insert(0, OEMResult.decryptString(""))
							.append(baseDir.getAbsoluteFile())
							.append(File.separator).append(getRelativeBaseDir(baseName)).toString());

				} catch (Exception ex) {
				}
			}

		}
		return dirBase;
	}

	/**
	 * Key is the name, a separator and the type. Objects with the same name and type share a key,
	 * and null parts appear as "null".
	 */
	protected static String generateObjetoBancoMapKey(String nome, String tipo) {
		return new StringBuilder().insert(0, nome).append(AgentToReceive.decodeString("")).append(tipo).toString();
	}

	public static String generateObjetoBancoMapKey(ObjetoBanco objBancoRemoto) {
		return generateObjetoBancoMapKey(objBancoRemoto.getNome(), objBancoRemoto.getTipo());
	}

	/**
	 * Copies the text around each span that the two patterns match and cuts each span out of the
	 * caller's buffer, so the buffer is changed in place. Example: in "ab<c>de" the span "<c>" at
	 * offset 2 is cut, "ab" is copied, and the loop resumes at 2 over "abde", returning "abde".
	 * Input with no span is returned whole.
	 */
	protected static String removeComments(StringBuilder scriptWithComments, String paramRegexInicioComentario,
			String paramRegexFimComentario) {
		StringBuilder scriptWithoutComments = new StringBuilder();
		int offsetOld = 0;
		int offsetNew = 0;
		int searchFrom = 0;
		String stmtParsedScript = "";
		String textBetween = null;

		Pattern regexInicioComentario = Pattern.compile(paramRegexInicioComentario, Pattern.CASE_INSENSITIVE);
		Pattern regexFimComentario = Pattern.compile(paramRegexFimComentario, Pattern.CASE_INSENSITIVE);

		while ((textBetween = findBetween(scriptWithComments.substring(searchFrom), regexInicioComentario, regexFimComentario)) != null) {
			offsetNew = scriptWithComments.indexOf(textBetween, searchFrom);
			scriptWithoutComments.append(scriptWithComments.substring(offsetOld, offsetNew));
			offsetOld = offsetNew;
			scriptWithComments.replace(offsetNew, offsetNew + textBetween.length(), stmtParsedScript);
			searchFrom = offsetNew + stmtParsedScript.length();
		}
		scriptWithoutComments.append(scriptWithComments.substring(offsetOld));

		return scriptWithoutComments.toString();
	}

	/**
	 * Two regex passes that are applied only to the inner text of the delimited segments in the
	 * hashing loops.
	 */
	private static String normalizeSqlText(String script) {
		String s = script.replaceAll(OEMResult.decryptString(""), "");
		s = regexPattern.matcher(s).replaceAll(AgentToReceive.decodeString(""));

		return s;
	}

	/**
	 * Non-Oracle counterpart of buildHashcodeOracle. It does the same two comment passes and then
	 * hands off to hashSqlBody with the table name.
	 */
	private static String hashSqlScriptText(String nomeObj, String tabela, String scriptWithComments) throws MGEModelException {
		StringBuilder builderScript = new StringBuilder(scriptWithComments);
		String scriptWithoutBlockComment = removeComments(builderScript, OEMResult.decryptString(""),
				AgentToReceive.decodeString(""));
		String scriptWithoutComment = removeCommentsLine(
				scriptWithoutBlockComment, OEMResult.decryptString(""),
				AgentToReceive.decodeString(""));
		StringBuilder builderScriptNoCommentAndLineComment = new StringBuilder(scriptWithoutComment);

		return hashSqlBody(builderScriptNoCommentAndLineComment, nomeObj, tabela);
	}

	/**
	 * Non-Oracle fingerprint. Each segment of text outside the delimited spans is uppercased
	 * first, and then qualified forms of the object and table names are reduced to the bare names.
	 * Because uppercasing comes first, targets built from nomeObj, nomeTab and the user name match
	 * only when those values are already uppercase. The result is MD5 of the text, then MD5 of
	 * that hex plus a suffix.
	 */
	private static String hashSqlBody(StringBuilder sbScript, String nomeObj, String nomeTab) throws MGEModelException {
		String useNameCurrent = getUserDbCliente();
		int offsetOld = 0;
		int offsetNew = 0;
		int searchFrom = 0;
		String stmtParsedScript = "";
		StringBuilder sbScriptHashed = new StringBuilder();
		Pattern stmtTerminator = Pattern.compile(OEMResult.decryptString(""));

		String stmtWithoutSpaces = null;
		String textBetween = null;

		// each quoted text is normalized separately and then cut out of the buffer, so the search goes on after it
		while ((textBetween = findBetween(sbScript.substring(searchFrom), stmtTerminator, stmtTerminator)) != null) {
			offsetNew = sbScript.indexOf(textBetween, searchFrom);
			stmtWithoutSpaces = (sbScript.substring(offsetOld, offsetNew).toUpperCase())
					.replaceAll(AgentToReceive.decodeString(""), "")
					.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
					.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
					.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
					.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
					.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
					.replace(new StringBuilder().insert(0, OEMResult.decryptString("")).append(useNameCurrent)
							.append(AgentToReceive.decodeString("")).append(nomeObj)
							.append(OEMResult.decryptString("")).toString(), nomeObj)
					.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj)
							.append(OEMResult.decryptString("")).toString(), nomeObj)
					.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj)
							.append(OEMResult.decryptString("")).toString(), nomeObj)
					.replace(new StringBuilder().insert(0, useNameCurrent).append(AgentToReceive.decodeString("")).toString(), "")
					.replace(new StringBuilder().insert(0, OEMResult.decryptString("")).append(useNameCurrent)
							.append(AgentToReceive.decodeString("")).append(nomeTab)
							.append(OEMResult.decryptString("")).toString(), nomeTab)
					.replaceAll(AgentToReceive.decodeString(""), "")
					.replaceAll(OEMResult.decryptString(""), "");

			// The delimited text is appended normalized but not uppercased, as in the Oracle path.
			sbScriptHashed.append(stmtWithoutSpaces)
					.append(AgentToReceive.decodeString("") + normalizeSqlText(textBetween.substring(1, textBetween.length() - 1)) + OEMResult.decryptString(""));
			offsetOld = offsetNew;
			sbScript.replace(offsetNew, offsetNew + textBetween.length(), stmtParsedScript);
			searchFrom = offsetNew + stmtParsedScript.length();
		}

		stmtWithoutSpaces = (sbScript.substring(offsetOld).toUpperCase())
				.replaceAll(AgentToReceive.decodeString(""), "")
				.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
				.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
				.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
				.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
				.replace(OEMResult.decryptString(""), AgentToReceive.decodeString(""))
				.replace(new StringBuilder().insert(0, OEMResult.decryptString("")).append(useNameCurrent)
						.append(AgentToReceive.decodeString("")).append(nomeObj)
						.append(OEMResult.decryptString("")).toString(), nomeObj)
				.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj)
						.append(OEMResult.decryptString("")).toString(), nomeObj)
				.replace(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj)
						.append(OEMResult.decryptString("")).toString(), nomeObj)
				.replace(new StringBuilder().insert(0, useNameCurrent).append(AgentToReceive.decodeString("")).toString(), "")
				.replace(new StringBuilder().insert(0, OEMResult.decryptString("")).append(useNameCurrent)
						.append(AgentToReceive.decodeString("")).append(nomeTab)
						.append(OEMResult.decryptString("")).toString(), nomeTab)
				.replaceAll(AgentToReceive.decodeString(""), "").replaceAll(OEMResult.decryptString(""), "");
		sbScriptHashed.append(stmtWithoutSpaces);

		StringBuilder sbScriptHashedAndTrimText = new StringBuilder(sbScriptHashed.toString()
				.replaceFirst(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).toString(),
						new StringBuilder().insert(0, OEMResult.decryptString("")).append(nomeObj).toString()));

		sbScriptHashedAndTrimText = new StringBuilder(sbScriptHashedAndTrimText.toString()
				.replaceFirst(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).toString(),
						new StringBuilder().insert(0, OEMResult.decryptString("")).append(nomeObj).toString()));

		sbScriptHashedAndTrimText = new StringBuilder(sbScriptHashedAndTrimText.toString()
				.replaceFirst(new StringBuilder().insert(0, AgentToReceive.decodeString("")).append(nomeObj).toString(),
						new StringBuilder().insert(0, OEMResult.decryptString("")).append(nomeObj).toString()));

		// Removes a suffix that follows the bare object name anywhere in the text, after the three
		// replaceFirst passes.
		StringBuilder sb = new StringBuilder(sbScriptHashedAndTrimText.toString().replace(
				new StringBuilder().insert(0, nomeObj).append(AgentToReceive.decodeString("")).toString(),
				nomeObj));

		// nomeObj is reused here to hold the first MD5 hex.
		nomeObj = DigestUtils.md5Hex(sb.toString());
		return DigestUtils.md5Hex(new StringBuilder().insert(0, nomeObj).append(OEMResult.decryptString("")).toString());
	}

	/**
	 * Inverts each byte in place and returns the same array, so applying it twice restores the
	 * input. For example, 0x41 becomes 0xBE and then 0x41 again. A null array raises an exception
	 * inside the try, which is wrapped in MGEModelException.
	 */
	public static byte[] toByteWise(final byte[] array) throws MGEModelException {
		try {
			for (int i = 0; i < array.length; i++) {
				array[i] = (byte) ~(array[i]);
			}
			return array;
		} catch (Exception ex) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""),
					new MGEModelException(ex));
		}
	}

	/**
	 * A new Gson instance on each call, with a fixed date format, no HTML escaping and pretty
	 * printing. Files written by this class are read back with the same settings.
	 */
	public static Gson getGson() {
		Gson gson = new GsonBuilder().setDateFormat(AgentToReceive.decodeString("")).disableHtmlEscaping().setPrettyPrinting().create();
		return gson;
	}
	
	/**
	 * Differs from getGson only in its date format.
	 */
	public static Gson getGsonPortal() {
		Gson gson = new GsonBuilder().setDateFormat(OEMResult.decryptString("")).disableHtmlEscaping().setPrettyPrinting().create();
		return gson;
	}

	/**
	 * Maps tipoClass 1 to 8 to the list type Gson needs. For example, 3 gives ArrayList<Gadget>.
	 * Any other value returns null, and clazz is not consulted.
	 */
	public static <T> Type getListTypeOf(final Class<T> clazz, final int tipoClass) {
		Type type = null;
		switch (tipoClass) {
		case 1:
			type = new TypeToken<ArrayList<ObjetoBanco>>() {
			}.getType();
			break;
		case 2:
			type = new TypeToken<ArrayList<CampoAdicionalCalculado>>() {
			}.getType();
			break;
		case 3:
			type = new TypeToken<ArrayList<Gadget>>() {
			}.getType();
			break;
		case 4:
			type = new TypeToken<ArrayList<Dashboard>>() {
			}.getType();
			break;
		case 5:
			type = new TypeToken<ArrayList<Relatorio>>() {
			}.getType();
			break;
		case 6:
			type = new TypeToken<ArrayList<FormatadorRemessa>>() {
			}.getType();
			break;
		case 7:
			type = new TypeToken<ArrayList<TelaAdicional>>() {
			}.getType();
			break;
		case 8:
			type = new TypeToken<ArrayList<CampoAdicional>>() {
			}.getType();
			break;
		}
		return type;
	}

	/**
	 * Returns the same list when it is non-null, or a new empty ArrayList otherwise.
	 */
	public static <T> java.util.List<T> getNullListAsEmpty(List<T> list) {
		if (list == null) {
			list = new ArrayList<T>();
		}
		return list;
	}

	/**
	 * Receives the map built so far and one stored element, and returns the map to pass with the
	 * next element.
	 */
	public static interface InspetorFileReader {
		HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object localData);
	}

	/**
	 * Callback contract comparing stored and fetched lists and returning a list of the same
	 * element type.
	 */
	public static interface InspetorFileWriter {
		<T> List<T> compareAndSaveLocally(List<T> localData, List<T> remoteData);
	}

	/**
	 * Folds every element of the stored list into the map through reader. A missing or empty file
	 * gives an empty map.
	 */
	public static <T> HashMap<Object, Object> readFromJsonFile(final String baseName, final Class<T> clazz, final int tipoClass,
			final InspetorFileReader reader) throws IOException, MGEModelException {
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		List<T> list = readJsonFileToList(baseName, clazz, tipoClass);
		for (T localData : list) {
			map = reader.readAndBuildMap(map, localData);
		}
		return map;
	}

	/**
	 * Deletes the per-class JSON files of nine classes for this base. Files that do not exist are
	 * skipped silently.
	 */
	public static void deleteAllObjectFiles(final String baseName) throws MGEModelException {
		Class CLASS_ObjetoBanco = ObjetoBanco.class;
		Class CLASS_TelaAdicional = TelaAdicional.class;
		Class CLASS_CampoAdicionalCalculado = CampoAdicionalCalculado.class;
		Class CLASS_FormatadorRemessa = FormatadorRemessa.class;
		Class CLASS_ItemRemessa = ItemRemessa.class;
		Class CLASS_Relatorio = Relatorio.class;
		Class CLASS_ArquivoRelatorio = ArquivoRelatorio.class;
		Class CLASS_Dashboard = Dashboard.class;

		deleteJsonFile(baseName, Gadget.class);
		deleteJsonFile(baseName, CLASS_Dashboard);
		deleteJsonFile(baseName, CLASS_ArquivoRelatorio);
		deleteJsonFile(baseName, CLASS_Relatorio);
		deleteJsonFile(baseName, CLASS_ItemRemessa);
		deleteJsonFile(baseName, CLASS_FormatadorRemessa);
		deleteJsonFile(baseName, CLASS_CampoAdicionalCalculado);
		deleteJsonFile(baseName, CLASS_TelaAdicional);
		deleteJsonFile(baseName, CLASS_ObjetoBanco);
	}

	/**
	 * Returns the first base whose name equals the fixed value, or equals the current base's name,
	 * or null if none does. A listed base with a null name makes the second comparison throw.
	 */
	public static Base checkNoExistsDatasync(List<Base> listBases, Base baseCurrent) {
		for (Base base : listBases) {
			if (OEMResult.decryptString("").equals(base.getNomeNoDatasync())) {
				return base;
			} else if (base.getNomeNoDatasync().equals(baseCurrent.getNomeNoDatasync())) {
				return base;
			}
		}
		return null;
	}

	/**
	 * A null UUID is sent as an empty header value. The client id is passed unchanged.
	 */
	public static Header[] getBaseHeader(Base base) {
		return new Header[] {
				new Header(OEMResult.decryptString(""), StringUtils.getNullAsEmpty(base.getUUId())),
				new Header(AgentToReceive.decodeString(""), base.getIdCliente()) };
	}

	/**
	 * Pattern.quote makes the two outer texts literal, and the middle regex supplies capture group
	 * 1. When nothing matches, an empty string is returned.
	 */
	public static String getUserFromUrl(String urlConexao) {
		String userName = "";

		Pattern pattern = Pattern.compile(new StringBuilder().insert(0, Pattern.quote(AgentToReceive.decodeString("")))
				.append(OEMResult.decryptString(""))
				.append(Pattern.quote(AgentToReceive.decodeString(""))).toString());

		Matcher matcher = pattern.matcher(urlConexao);
		if (matcher.find()) {
			userName = matcher.group(1);
		}

		return userName;
	}

	/**
	 * Integer division truncates before the absolute value is taken, so argument order does not
	 * matter. For example, 129600000 ms (1.5 days) gives 1, and -129600000 also gives 1. A null
	 * argument gives 0.
	 */
	public static long getTimestampDiffInDays(Timestamp timeDay1, Timestamp timeDay2) {
		if ((timeDay1 != null) && (timeDay2 != null)) {
			try {
				long days = 0;
				long diff = timeDay1.getTime() - timeDay2.getTime();

				days = Math.abs(diff / 86400000L);
				return days;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0L;
	}

	/**
	 * Takes the user name from the datasource descriptor, not from JDBC metadata as
	 * getJdbcUsername does. Both hashing routines call it.
	 */
	public static String getUserDbCliente() throws MGEModelException {
		String usuario = "";
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			usuario = dwfFacade.getDSDescriptor().getDatabaseUserName();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return usuario;
	}

	public static boolean isSasHubConnOk() {
		// Evaluation short-circuits, so SASComm is queried only when SAS is present.
		if (MGEUtils.isSasPresent() && SASComm.isConnectionOK() && SASComm.isHubConnection()) {
			return true;
		}
		return false;
	}

	public static Boolean jsonElementIsEmptyOrNull(JsonElement jsonElement) {
		// String.valueOf renders the element as JSON. An empty JSON string primitive prints as two
		// quote characters, so it does not count as empty here.
		return ((jsonElement == null) || jsonElement.isJsonNull() || "".equals(String.valueOf(jsonElement)));
	}

	/**
	 * Returns one of two fixed SQL texts chosen by isOracleDb.
	 */
	public static String getSqlDate() throws MGEModelException {
		if (isOracleDb()) {
			return AgentToReceive.decodeString("");
		} else {
			return OEMResult.decryptString("");
		}
	}

	/**
	 * The session is opened around the lookup and closed in finally, whether or not the lookup
	 * fails.
	 */
	public static BigDecimal getVersaoDB() throws MGEModelException {
		BigDecimal nuVersao = BigDecimal.ZERO;
		JdbcWrapper wrapper = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			wrapper = dwfFacade.getJdbcWrapper();
			wrapper.openSession();
			nuVersao = JapeFactory.dao(AgentToReceive.decodeString("")).findOne(OEMResult.decryptString(""))
					.asBigDecimal(AgentToReceive.decodeString(""));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(wrapper);
		}

		return nuVersao;
	}

	/**
	 * A new encoder is created on each call because CharsetEncoder is not thread-safe. If it can
	 * encode the whole string, the first encoding is used, otherwise the second. An unknown
	 * charset name throws an unchecked exception.
	 */
	public static InputStream encodeToStream(String str) throws UnsupportedEncodingException {
		CharsetEncoder encoder = Charset.forName(OEMResult.decryptString("")).newEncoder();
		String encoding;
		if (encoder.canEncode(str)) {
			encoding = AgentToReceive.decodeString("");
		} else {
			encoding = OEMResult.decryptString("");
		}
		return new ByteArrayInputStream(str.getBytes(encoding));
	}

	/**
	 * A non-null encodePreFefinidoFile overrides the choice. The encodability check still runs,
	 * but its result is used only when that argument is null.
	 */
	public static InputStream encodeToStream(String str, String encodePreFefinidoFile)
			throws UnsupportedEncodingException {
		CharsetEncoder encoder = Charset.forName(OEMResult.decryptString("")).newEncoder();
		String encoding = AgentToReceive.decodeString("");
		if (!encoder.canEncode(str)) {
			encoding = OEMResult.decryptString("");
		}

		return new ByteArrayInputStream(str.getBytes(encodePreFefinidoFile != null ? encodePreFefinidoFile : encoding));
	}
}

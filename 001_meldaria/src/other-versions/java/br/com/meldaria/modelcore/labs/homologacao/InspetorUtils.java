/*
 * Static helpers that keep per-server state for an inventory of database objects, reports,
 * dashboards and similar items, and fingerprint those items so they can be compared. Lists and
 * objects are stored as JSON made by getGson, in files named after the lowercased class name under
 * the directory from createBaseDir, and every byte passes through toByteWise on both write and
 * read, so readers and writers must use the same path. SQL hashing strips block comments with
 * removeComments and line comments with removeCommentsLine, then hashSqlForUser (Oracle dialect)
 * or hashScriptBody normalizes the text outside quoted literals before a double MD5. Other methods
 * read connection data through the DWF facade's JDBC session, each opening and closing its own, or
 * upload queued log files.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.model.CampoAdicionalCalculado;
import br.com.meldaria.modelcore.labs.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.DashboardLog;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessaLog;
import br.com.meldaria.modelcore.labs.homologacao.model.Gadget;
import br.com.meldaria.modelcore.labs.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.labs.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.RelatorioLog;
import br.com.meldaria.modelcore.labs.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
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
import java.sql.DatabaseMetaData;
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

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class InspetorUtils {
	
	private static final String agentSettingKey = AgentContext.decryptString("");
	private static final String arquivoSettingKey = ArquivoUpload.decrypt("");
	private static final String unusedBaseKey = ArquivoUpload.decrypt("");
	public static final String DROP_HASHCODE = AgentContext.decryptString("");
	public static final String DATE_FORMAT = ArquivoUpload.decrypt("");
	public static final String MELDARIA_URL_PRODUCAO = AgentContext.decryptString("");
	
	/**
	 * Compiled once when the class loads and reused by normalizeSql for every literal, so no call
	 * pays for compiling it again.
	 */
	private static final Pattern stripPattern = Pattern.compile(ArquivoUpload.decrypt(""));
	
	/**
	 * A public, mutable ArrayList of seven entries built when the class loads; any caller that
	 * adds or removes entries changes it for every other caller.
	 */
	public static final ArrayList<String> CODPARC_MELDARIA_DEMO = new ArrayList<String>(Arrays.asList(
			AgentContext.decryptString(""), ArquivoUpload.decrypt(""),
			AgentContext.decryptString(""), ArquivoUpload.decrypt(""),
			AgentContext.decryptString(""), ArquivoUpload.decrypt(""),
			AgentContext.decryptString("")));
	
	/**
	 * Deletes the stored JSON file of each of nine model classes for this server. Each call
	 * resolves its path through getJsonFilePath, which runs createBaseDir, so the directories may
	 * be created even though only files are removed; a file that is not there is skipped.
	 */
	protected static void deleteAllObjectFiles(String serverName) throws MGEModelException {
		Class<TelaAdicional> clazzTelaAdicional = TelaAdicional.class;
		Class<ObjetoBanco> clazzObjetoBanco = ObjetoBanco.class;
		Class<FormatadorRemessa> clazzFormatadorRemessa = FormatadorRemessa.class;
		Class<ItemRemessa> clazzItemRemessa = ItemRemessa.class;
		Class<Relatorio> clazzRelatorio = Relatorio.class;
		Class<ArquivoRelatorio> clazzArquivoRelatorio = ArquivoRelatorio.class;
		Class<Dashboard> clazzDashboard = Dashboard.class;
		deleteJsonFile(serverName, Gadget.class);
		deleteJsonFile(serverName, clazzDashboard);
		deleteJsonFile(serverName, clazzArquivoRelatorio);
		deleteJsonFile(serverName, clazzRelatorio);
		deleteJsonFile(serverName, clazzItemRemessa);
		deleteJsonFile(serverName, clazzFormatadorRemessa);
		deleteJsonFile(serverName, CampoAdicionalCalculado.class);
		deleteJsonFile(serverName, clazzTelaAdicional);
		deleteJsonFile(serverName, clazzObjetoBanco);
	}
	
	/**
	 * Cuts every begin…end segment out of the text and returns what is left. Each pass finds the
	 * first segment at or after startIndex, copies the text before it into code, deletes the
	 * segment from content and searches again from the deletion point. The caller's StringBuilder
	 * is changed in place. Example with begin B and end E: "aBxEbByEc" gives "a" and content
	 * "abByEc" (startIndex 1); the next pass adds "b" and content becomes "abc" with lastIndex 2;
	 * the final append adds "c", so the result is "abc".
	 */
	protected static String removeComments(StringBuilder content, String begin, String end) {
		Pattern pattBegin = Pattern.compile(begin, Pattern.CASE_INSENSITIVE);
		Pattern pattEnd = Pattern.compile(end, Pattern.CASE_INSENSITIVE);
		
		StringBuilder tempCode = content;
		StringBuilder code = new StringBuilder();
		
		int curIndex = 0;
		int lastIndex = 0;
		int startIndex = 0;
		
		String comment = null;
		String replaceWith = "";
		
		while ((comment = findSegment(tempCode.substring(startIndex), pattBegin, pattEnd)) != null) {
			// findSegment searched only the tail, so this maps the segment text back to its
			// absolute position in content.
			curIndex = content.indexOf(comment, startIndex);
			code.append(content.substring(lastIndex, curIndex));
			
			lastIndex = curIndex;
			curIndex += comment.length();
			
			// With an empty replacement, the next search starts exactly where the removed segment
			// began.
			content = content.replace(lastIndex, curIndex, replaceWith);
			startIndex = lastIndex + replaceWith.length();
			tempCode = content;
		}
		
		code.append(content.substring(lastIndex));
		
		return code.toString();
	}
	
	/**
	 * Returns whole days between the two instants, ignoring which one is later. The division
	 * truncates toward zero before Math.abs: a 36-hour gap is 129,600,000 ms / 86,400,000 = 1, and
	 * minus 36 hours gives -1, which becomes 1. A null argument gives 0.
	 */
	public static long getTimestampDiffInDays(Timestamp ts1, Timestamp ts2) {
		try {
			if (ts1 != null && ts2 != null) {
				long ms = ts1.getTime() - ts2.getTime();
				
				return Math.abs(ms / (1000 * 60 * 60 * 24));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Reads the user name from the metadata of the DWF connection. Any failure is printed and
	 * gives an empty string; the session opened here is closed in finally whether or not the read
	 * worked.
	 */
	protected static String getJdbcUsername() {
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		
		String username = "";
		
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			jdbc.openSession();
			
			DatabaseMetaData databaseMetaData = jdbc.getConnection().getMetaData();
			username = databaseMetaData.getUserName();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return username;
	}
	
	/**
	 * Builds the two HTTP headers that identify a base: the UUID, with null sent as an empty
	 * value, and the client id as given.
	 */
	public static Header[] getBaseHeader(Base base) {
		return new Header[] { new Header(AgentContext.decryptString(""), StringUtils.getNullAsEmpty(base.getUUId())), new Header(ArquivoUpload.decrypt(""), base.getIdCliente()) };
	}
	
	/**
	 * A dialect code of 0 is treated as Oracle. Each call asks the facade again, so callers in
	 * loops query it each time. Any failure is rethrown through MGEModelException.throwMe.
	 */
	public static boolean isOracleDb() throws MGEModelException {
		boolean isOracle = false;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			isOracle = 0 == dwfFacade.getDSDescriptor().getDialect();
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		}
		return isOracle;
	}
	
	/**
	 * Uploads the finished log files of one model class. It lists the files in the server
	 * directory whose names start with the lowercased simple class name and skips the one still in
	 * use. For every other file it parses each line into a log record, posts all records of that
	 * file in one request, then deletes the file. Any exception inside a file abandons that file
	 * without deleting it, so the file is read again on a later call.
	 */
	public static <T> void SendFileLog(final String serverName, final Base base, final Class<T> clazz) throws IOException, MGEModelException {
		final String className = StringUtils.getNullAsEmpty(clazz.getSimpleName()).toLowerCase();
		
		List logsToSend = new ArrayList();
		
		File baseDir = createBaseDir(serverName);
		
		File[] listFiles = baseDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(className);
			}
		});
		
		for (File f : listFiles) {
			FileReader fr = null;
			BufferedReader reader = null;
			
			// A file whose name contains the current time, formatted with a fixed pattern, is the
			// log still being written and is left alone.
			boolean currentLog = f.getName().contains(TimeUtils.getNow(AgentContext.decryptString("")));
			
			if (!currentLog) {
				try {
					String readLine = "";
					
					fr = new FileReader(f);
					reader = new BufferedReader(fr);
					
					while ((readLine = reader.readLine()) != null) {
						// Field 0 is a timestamp and the next two or three fields are values. A
						// line with too few fields, or a value that is not numeric, throws and
						// ends the whole file through the outer catch.
						String[] split = readLine.split(ArquivoUpload.decrypt(""));
						Timestamp tsDSRun = null;
						Date parse = null;
						SimpleDateFormat sdf = new SimpleDateFormat(AgentContext.decryptString(""));
						try {
							parse = sdf.parse(split[0].trim());
						} catch (ParseException pe) {
							// A line whose first field does not parse as a date is skipped, and
							// the rest of the file is still read.
							continue;
						}
						tsDSRun = new Timestamp(parse.getTime());
						
						// The lowercased class name picks which of the three log types the line
						// becomes; for other classes the line is parsed but nothing is added.
						if (ArquivoUpload.decrypt("").equals(className)) {
							logsToSend.add(new RelatorioLog(new BigDecimal(split[1].trim()), new BigDecimal(split[2].trim()), tsDSRun));
						} else if (AgentContext.decryptString("").equals(className)) {
							logsToSend.add(new DashboardLog(new BigDecimal(split[1].trim()), new BigDecimal(split[2].trim()), tsDSRun));
						} else if (ArquivoUpload.decrypt("").equals(className)) {
							logsToSend.add(new FormatadorRemessaLog(new BigDecimal(split[1].trim()), split[2].trim(), new BigDecimal(split[3].trim()), tsDSRun));
						}
					}
					
					// All records of one file go in a single post. The list is cleared afterwards
					// so the next file starts empty.
					InspetorConnectionStream.doPost(serverName, base, logsToSend);
					logsToSend.clear();
					
					if (reader != null) {
						reader.close();
					}
					if (fr != null) {
						fr.close();
					}
					
					// The file is deleted only when the post and the closing of the readers
					// finished without an exception.
					f.delete();
					
				} catch (Exception ex) {
				}
			}
		}
	}
	
	public static String getAbsoluteBaseDir(String serverName) throws MGEModelException {
		return createBaseDir(serverName).getAbsolutePath();
	}
	
	/**
	 * Returns capture group 4 of the first match of a fixed pattern in the script, or an empty
	 * string when nothing matches.
	 */
	public static String getObjName(String script) {
		String result = "";
		
		Pattern pattern = Pattern.compile(AgentContext.decryptString(""));
		
		Matcher matcher = pattern.matcher(script);
		
		if (matcher.find()) {
			result = matcher.group(4);
		}
		
		return result;
	}
	
	/**
	 * Loads the stored list for a class. A missing file gives an empty list. Otherwise the bytes
	 * are read, the streams closed, each byte inverted back and the text decoded with the platform
	 * charset, which matches how the write methods encode it. Gson is given List<T> through
	 * getListTypeOf, and a JSON null becomes an empty list.
	 */
	public static <T> List<T> readJsonFileToList(String serverName, Class<T> clazz) throws IOException, MGEModelException {
		List<T> result = new ArrayList<T>();
		
		String jsonFilePath = getJsonFilePath(serverName, clazz);
		
		File jsonFile = new File(jsonFilePath);
		
		FileInputStream fis = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		
		if (jsonFile.exists()) {
			fis = new FileInputStream(jsonFilePath);
			bis = new BufferedInputStream(fis);
			
			is = bis;
			
			byte[] bytes = IOUtils.toByteArray(bis);
			
			closeStreams(fis, bis, is);
			
			bytes = toByteWise(bytes);
			
			result = getNullListAsEmpty(getGson().<List<T>> fromJson(new String(bytes), getListTypeOf(clazz)));
		}
		
		return result;
	}
	
	/**
	 * Returns one of two fixed SQL texts, chosen by isOracleDb.
	 */
	public static String getSqlDate() throws MGEModelException {
		String sql = "";
		
		if (isOracleDb()) {
			sql = ArquivoUpload.decrypt("");
		} else {
			sql = AgentContext.decryptString("");
		}
		
		return sql;
	}
	
	/**
	 * Looks up a name with two queries. The first reads a table name, and only when it is present
	 * is that name concatenated into the second query. The value found is returned only when both
	 * results are non-empty; any other outcome, including an exception, returns the fixed default
	 * held in nomeDatasyncCSV.
	 */
	public static String getNomeNoDatasync() {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		String tabelaDestino = null;
		String nomeDatasync = null;
		String sqlSCHEMEDS = AgentContext.decryptString("");
		String nomeDatasyncCSV = ArquivoUpload.decrypt("");
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sql = new NativeSql(jdbc);
			rs = sql.executeQuery(sqlSCHEMEDS);
			
			if (rs.next()) {
				tabelaDestino = rs.getString(ArquivoUpload.decrypt(""));
			}
			
			rs.close();
			
			if (tabelaDestino != null) {
				String sqlSourceName = AgentContext.decryptString("") + tabelaDestino + ArquivoUpload.decrypt("");
				rs = sql.executeQuery(sqlSourceName);
				
				if (rs.next()) {
					nomeDatasync = rs.getString(AgentContext.decryptString(""));
				}
				
				rs.close();
			}
			
			if (!StringUtils.getNullAsEmpty(tabelaDestino).isEmpty() && !StringUtils.getNullAsEmpty(nomeDatasync).isEmpty()) {
				nomeDatasyncCSV = nomeDatasync;
			}
			
		} catch (Exception ex) {
			// Resources are still closed by finally even though the return is inside the catch.
			return nomeDatasyncCSV;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return nomeDatasyncCSV;
	}
	
	/**
	 * Closes the three streams in order. Callers pass the buffered stream as both bis and is, so
	 * it is closed twice; closing an already closed stream has no effect under the Closeable
	 * contract. The first IOException stops the remaining closes and is registered, then rethrown
	 * with a prefix added to its message.
	 */
	private static void closeStreams(FileInputStream fis, BufferedInputStream bis, InputStream is) throws IOException {
		try {
			if (fis != null) {
				fis.close();
			}
			if (bis != null) {
				bis.close();
			}
			if (is != null) {
				is.close();
			}
		} catch (IOException ex) {
			throw (IOException) SKError.registry(TSLevel.ERROR, ArquivoUpload.decrypt(""), new IOException(AgentContext.decryptString("") + ex.getMessage()));
		}
	}
	
	/**
	 * Returns the per-server directory, creating it if needed. The root is a fixed child of a
	 * directory taken from a system property, and under it is the per-server name from
	 * getRelativeBaseDir. When a directory is newly created and another system property,
	 * lowercased, contains a fixed token, an external command is run on it. Failures of that
	 * command are ignored, and the result of mkdirs is not checked.
	 */
	protected static File createBaseDir(String serverName) throws MGEModelException {
		File baseDir = new File(System.getProperty(ArquivoUpload.decrypt("")), AgentContext.decryptString(""));
		if (!baseDir.exists()) {
			baseDir.mkdirs();
			
			if (System.getProperty(ArquivoUpload.decrypt("")).toLowerCase().indexOf(AgentContext.decryptString("")) >= 0) {
				try {
					Runtime.getRuntime().exec(ArquivoUpload.decrypt("") + System.getProperty(AgentContext.decryptString("")) + File.separator + ArquivoUpload.decrypt(""));
				} catch (Exception ex) {
				}
			}
		}
		
		// baseDir is reassigned here, so from this point it refers to the per-server subdirectory.
		if (!(baseDir = new File(baseDir.getAbsoluteFile(), getRelativeBaseDir(serverName))).exists()) {
			baseDir.mkdirs();
			
			if (System.getProperty(AgentContext.decryptString("")).toLowerCase().indexOf(ArquivoUpload.decrypt("")) >= 0) {
				try {
					Runtime.getRuntime().exec(AgentContext.decryptString("") + baseDir.getAbsoluteFile());
				} catch (Exception ex) {
				}
			}
		}
		
		return baseDir;
	}
	
	/**
	 * MD5 hex of the identifier (null read as empty) is joined with a fixed suffix and hashed
	 * again with MD5, so the result is always a 32-character hex string.
	 */
	protected static String buildHashcodeTabelaAdicional(String identificador) {
		return DigestUtils.md5Hex(DigestUtils.md5Hex(StringUtils.getNullAsEmpty(identificador)) + ArquivoUpload.decrypt(""));
	}
	
	/**
	 * Removes comments that fit on one line while keeping text inside single-quoted literals. For
	 * each line only the first begin…end segment is checked. If an even number of single quotes
	 * comes before it, the segment is outside a literal and is removed; otherwise the line is kept
	 * as it is. Example: in x 'a' BcE two quotes come first, so BcE is removed; in x 'a BcE' one
	 * quote comes first, so the line is kept. Every output line, including the last, ends with a
	 * separator read from a system property.
	 */
	protected static String removeCommentsLine(String content, String begin, String end) {
		BufferedReader br = null;
		StringBuilder result = new StringBuilder();
		
		Pattern pattBegin = Pattern.compile(begin, Pattern.CASE_INSENSITIVE);
		Pattern pattEnd = Pattern.compile(end, Pattern.CASE_INSENSITIVE);
		
		br = new BufferedReader(new StringReader(content));
		
		try {
			String line = null;
			String match = null;
			
			while ((line = br.readLine()) != null) {
				if ((match = findSegment(line, pattBegin, pattEnd)) != null) {
					String preMatchWithoutBegin = line.substring(0, line.indexOf(match));
					
					int count = 0;
					for (char ch : preMatchWithoutBegin.toCharArray()) {
						if (ch == '\'') {
							count++;
						}
					}
					
					// an even number of quotes before the match means it is not inside a string literal
					boolean enquadra = (count % 2) == 0;
					
					if (enquadra) {
						// String.replace removes every occurrence of the matched text on this
						// line, not only the one that was checked.
						line = line.replace(match, "");
						result.append(line).append(System.getProperty(AgentContext.decryptString("")));
					} else {
						result.append(line).append(System.getProperty(ArquivoUpload.decrypt("")));
					}
					
				} else {
					result.append(line).append(System.getProperty(AgentContext.decryptString("")));
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result.toString();
	}
	
	/**
	 * The path is the server directory, then the lowercased simple class name, then a fixed
	 * suffix. Resolving it creates the directories as a side effect.
	 */
	private static <T> String getJsonFilePath(String serverName, Class<T> clazz) throws MGEModelException {
		File baseDir = createBaseDir(serverName);
		String simpleName = StringUtils.getNullAsEmpty(clazz.getSimpleName()).toLowerCase();
		
		return baseDir.getAbsolutePath() + File.separator + simpleName + ArquivoUpload.decrypt("");
	}
	
	/**
	 * Returns the first base whose name equals a fixed value or equals b's name, or null if there
	 * is none. Each element's name must be non-null unless the first comparison already matched.
	 */
	public static Base checkNoExistsDatasync(List<Base> baseList, Base b) {
		for (Base base : baseList) {
			if (AgentContext.decryptString("").equals(base.getNomeNoDatasync()) || base.getNomeNoDatasync().equals(b.getNomeNoDatasync())) {
				return base;
			}
		}
		return null;
	}
	
	/**
	 * The Oracle path hashes with objName only. The other path passes objNameReal as the table
	 * name for hashScriptBody.
	 */
	public static String buildHashcode(String objName, String objNameReal, String sql) throws MGEModelException {
		return isOracleDb() ? buildHashcodeOracle(objName, sql) : hashScriptText(objName, objNameReal, sql);
	}
	
	/**
	 * MD5 of the expression's MD5 hex joined with a fixed suffix; same scheme as the String
	 * overload below.
	 */
	protected static String buildHashcodeCampoAdicional(CampoAdicionalCalculado cac) {
		return DigestUtils.md5Hex(DigestUtils.md5Hex(cac.getExpressao()) + ArquivoUpload.decrypt(""));
	}
	
	protected static <T> void deleteJsonFile(String serverName, Class<T> clazz) throws MGEModelException {
		deleteJsonFile(getJsonFilePath(serverName, clazz));
	}
	
	/**
	 * Unlike buildHashcode, the dialect comes from the caller and is not queried, and it must be
	 * non-null because it is unboxed. Block comments and then line comments are stripped before
	 * the object name is taken, so a name inside a comment is never picked up.
	 */
	public static String buildScriptHashcode(String scriptCode, Boolean isOracle) throws MGEModelException {
		scriptCode = removeComments(new StringBuilder(scriptCode), AgentContext.decryptString(""), ArquivoUpload.decrypt("")).toString();
		scriptCode = removeCommentsLine(scriptCode, AgentContext.decryptString(""), ArquivoUpload.decrypt(""));
		
		String objName = getObjName(scriptCode);
		
		if (isOracle) {
			return hashSqlForUser(objName, new StringBuilder(scriptCode));
		} else {
			String nomeTabela = getTabName(scriptCode);
			return hashScriptBody(new StringBuilder(scriptCode), objName, nomeTabela);
		}
	}
	
	/**
	 * The key is the name and the type joined by a fixed separator.
	 */
	public static String generateObjetoBancoMapKey(ObjetoBanco object) {
		return generateObjetoBancoMapKey(object.getNome(), object.getTipo());
	}
	
	/**
	 * Strips block and then line comments before hashing, because comment text would otherwise
	 * change the hash.
	 */
	public static String buildHashcodeOracle(String objName, String sql) throws MGEModelException {
		sql = removeComments(new StringBuilder(sql), AgentContext.decryptString(""), ArquivoUpload.decrypt("")).toString();
		sql = removeCommentsLine(sql, AgentContext.decryptString(""), ArquivoUpload.decrypt(""));
		
		String hashcode = hashSqlForUser(objName, new StringBuilder(sql));
		
		return hashcode;
	}
	
	/**
	 * If no encoding is given, picks one of two fixed encodings depending on whether a fixed
	 * charset can encode the whole string; an explicit encoding is used as given. An unknown
	 * encoding name throws UnsupportedEncodingException.
	 */
	public static InputStream encodeToStream(String output, String encoding) throws UnsupportedEncodingException {
		if (encoding == null) {
			if (Charset.forName(AgentContext.decryptString("")).newEncoder().canEncode(output)) {
				encoding = ArquivoUpload.decrypt("");
			} else {
				encoding = AgentContext.decryptString("");
			}
		}
		
		return new ByteArrayInputStream(output.getBytes(encoding));
	}
	
	/**
	 * Replaces the stored file with one object. The Gson JSON is encoded with the platform
	 * charset, each byte inverted, and the result written back as text, so only
	 * readJsonFileToObject, which reverses these steps, can read it.
	 */
	public static <T> void writeObjectToJsonFile(String serverName, T object, Class<T> clazz) throws IOException, MGEModelException {
		String jsonFilePath = getJsonFilePath(serverName, clazz);
		File jsonFile = new File(jsonFilePath);
		
		if (jsonFile.exists()) {
			jsonFile.delete();
		}
		
		FileOutputStream fos = new FileOutputStream(jsonFile);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		byte[] bytes = toByteWise(getGson().toJson(object).getBytes());
		writer.append(new String(bytes));
		
		writer.flush();
		writer.close();
		fos.flush();
		fos.close();
	}
	
	/**
	 * Overwrites the stored list for clazz with no merge; the merging variant takes an
	 * InspetorFileWriter.
	 */
	public static <T> void writeListToJsonFile(String serverName, Collection<Object> objectList, Class<T> clazz) throws IOException, MGEModelException {
		String jsonFilePath = getJsonFilePath(serverName, clazz);
		File jsonFile = new File(jsonFilePath);
		
		if (jsonFile.exists()) {
			jsonFile.delete();
		}
		
		FileOutputStream fos = new FileOutputStream(jsonFile);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		byte[] bytes = toByteWise(getGson().toJson(objectList).getBytes());
		writer.append(new String(bytes));
		
		writer.flush();
		writer.close();
		fos.flush();
		fos.close();
	}
	
	/**
	 * MD5 of getUrlConexao. That method prints errors and returns whatever it built, so a failed
	 * lookup still gives a hash, possibly of an empty string.
	 */
	public static String getMd5UrlBase() throws MGEModelException {
		return DigestUtils.md5Hex(getUrlConexao());
	}
	
	/**
	 * Maps tipo 1, 2 and 3 to production, test and training; any other number leaves the type
	 * unchanged, and text that is not a number throws NumberFormatException. The timestamps, VM id
	 * and cleared error codes are set before sending. A null reply returns false and leaves the
	 * base changed but unregistered. Otherwise the returned UUID is copied in and the base is
	 * stored.
	 */
	public static boolean setThisBaseTipo(Base base, String tipo) throws Exception {
		switch (Integer.valueOf(tipo).intValue()) {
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
		Base returnBase = null;
		if ((returnBase = InspetorHelper.sendBase(base)) == null) {
			return false;
		}
		
		base.setUUID(returnBase.getUUId());
		RegistroBaseHelper.set(base);
		return true;
	}
	
	/**
	 * If hashing the JSON fails, init stays empty, so the result is the SHA-1 of the suffix alone.
	 */
	protected static String buildHashcodeGadget(String jsonCode) {
		String init = "";
		try {
			init = DigestUtils.shaHex(jsonCode);
		} catch (Exception ex) {
		}
		return DigestUtils.shaHex(init + ArquivoUpload.decrypt(""));
	}
	
	protected static String buildHashcodeCampoAdicional(String expressao) {
		return DigestUtils.md5Hex(DigestUtils.md5Hex(expressao) + AgentContext.decryptString(""));
	}
	
	protected static void deleteJsonFile(String jsonFilePath) {
		File file = new File(jsonFilePath);
		
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * A fixed prefix plus String.hashCode of the server name; for "abc" that is 97·961 + 98·31 +
	 * 99 = 96354. A negative hash keeps its minus sign, different names can give the same
	 * directory, and a null name throws.
	 */
	public static String getRelativeBaseDir(String serverName) throws MGEModelException {
		return ArquivoUpload.decrypt("") + String.valueOf(serverName.hashCode());
	}
	
	/**
	 * Returns null when the file is missing or when reading or decoding fails; errors are printed,
	 * not thrown. The file must have been written by writeObjectToJsonFile, since the bytes are
	 * inverted back before Gson reads them.
	 */
	public static <T> T readJsonFileToObject(String serverName, Class<T> clazz) throws MGEModelException {
		try {
			FileInputStream fis = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			Object result = new Object();
			
			String jsonFilePath = getJsonFilePath(serverName, clazz);
			File jsonFile = new File(jsonFilePath);
			
			if (!jsonFile.exists()) {
				return null;
			}
			
			try {
				fis = new FileInputStream(jsonFilePath);
				bis = new BufferedInputStream(fis);
				
				is = bis;
				
				byte[] bytes = IOUtils.toByteArray(bis);
				
				closeStreams(fis, bis, is);
				
				bytes = toByteWise(bytes);
				
				return getGson().<T> fromJson(new String(bytes), clazz);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same settings as getGson but with its own date format; a new instance is built on each call.
	 */
	public static Gson getGsonPortal() {
		return new GsonBuilder().setDateFormat(AgentContext.decryptString("")).disableHtmlEscaping().setPrettyPrinting().create();
	}
	
	/**
	 * Always picks one of two fixed encodings, depending on whether a fixed charset can encode the
	 * whole string.
	 */
	public static InputStream encodeToStream(String output) throws UnsupportedEncodingException {
		String encoding = "";
		
		if (Charset.forName(ArquivoUpload.decrypt("")).newEncoder().canEncode(output)) {
			encoding = AgentContext.decryptString("");
		} else {
			encoding = ArquivoUpload.decrypt("");
		}
		
		return new ByteArrayInputStream(output.getBytes(encoding));
	}
	
	/**
	 * Creates the log file if needed and opens it in a fixed mode positioned at its end, so writes
	 * append. The caller owns the returned file and must close it.
	 */
	public static RandomAccessFile prepareLogFileToWrite(String serverName, String logFile) throws Exception {
		File file = new File(createBaseDir(serverName), logFile);
		
		if (!file.exists()) {
			file.createNewFile();
		}
		
		RandomAccessFile raf = new RandomAccessFile(file, AgentContext.decryptString(""));
		
		raf.seek(raf.length());
		
		return raf;
	}
	
	/**
	 * Callback for the merging writeListToJsonFile: it gets the stored list and the current list
	 * and returns the items to append to the current list before it is saved.
	 */
	public interface InspetorFileWriter {
		<T> List<T> compareAndSaveLocally(List<T> baseList, List<T> currentBase);
	}
	
	/**
	 * Fold step for readFromJsonFile: called once for each stored element with the map built so
	 * far; the map it returns is passed to the next call.
	 */
	public interface InspetorFileReader {
		HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> baseMap, Object objBase);
	}
	
	/**
	 * A missing or empty file gives an empty map. Otherwise the result is whatever the reader
	 * builds, one stored element at a time, in file order.
	 */
	public static <T> HashMap<Object, Object> readFromJsonFile(String serverName, Class<T> clazz, InspetorFileReader fileReader) throws IOException, MGEModelException {
		HashMap<Object, Object> result = new HashMap<Object, Object>();
		
		List<T> readJsonFile = readJsonFileToList(serverName, clazz);
		for (T o : readJsonFile) {
			result = fileReader.readAndBuildMap(result, o);
		}
		
		return result;
	}
	
	/**
	 * Every local JSON file goes through this configuration, so changing the date format affects
	 * reading files already on disk. A new instance is built on each call.
	 */
	public static Gson getGson() {
		return new GsonBuilder().setDateFormat(ArquivoUpload.decrypt("")).disableHtmlEscaping().setPrettyPrinting().create();
	}
	
	/**
	 * Both parts are joined by a fixed separator; a null part is written as the text "null".
	 */
	protected static String generateObjetoBancoMapKey(String objectName, String objectType) {
		return objectName + AgentContext.decryptString("") + objectType;
	}
	
	/**
	 * NFD turns a precomposed character such as é into a base letter followed by a combining mark.
	 * A fixed regex is then applied to the decomposed text and every match is deleted.
	 */
	protected static String removerAcentos(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll(ArquivoUpload.decrypt(""), "");
	}
	
	/**
	 * SHA-1 hex of the content, joined with a fixed suffix, hashed again with SHA-1.
	 */
	protected static String buildHashcodeDashboard(String content) {
		return DigestUtils.shaHex(DigestUtils.shaHex(content) + AgentContext.decryptString(""));
	}
	
	protected static String buildHashcodeFormatadorRemessa(String content) {
		return DigestUtils.shaHex(DigestUtils.shaHex(content) + ArquivoUpload.decrypt(""));
	}
	
	/**
	 * Opens a DWF session, reads one record through a JAPE DAO and returns one of its fields as a
	 * number. Errors are rethrown and the session is always closed.
	 */
	protected static BigDecimal getVersaoDB() throws MGEModelException {
		BigDecimal result = BigDecimal.ZERO;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			result = JapeFactory.dao(AgentContext.decryptString("")).findOne(ArquivoUpload.decrypt("")).asBigDecimal(AgentContext.decryptString(""));
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return result;
	}
	
	/**
	 * Builds the connection identity: the JDBC URL, the metadata user name and, when the query
	 * returns a row, its first column, joined by fixed separators and uppercased. A URL longer
	 * than 700 characters is cut to 699, so 700 stays 700 but 701 becomes 699. Errors are printed
	 * and the text built so far is returned.
	 */
	public static String getUrlConexao() {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		String sql = "";
		NativeSql nativeSql = null;
		StringBuilder result = new StringBuilder();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			String url = jdbc.getConnection().getMetaData().getURL();
			if (url.length() > 700) {
				url = url.substring(0, 699);
			}
			sql = isOracleDb()?ArquivoUpload.decrypt(""):AgentContext.decryptString(""); 
			nativeSql = new NativeSql(jdbc);
			result.append(url).append(ArquivoUpload.decrypt("")).append(jdbc.getConnection().getMetaData().getUserName());
			
			rs = nativeSql.executeQuery(sql);
			if (rs.next()) {
				result.append(AgentContext.decryptString("")).append(rs.getString(1));
			}
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		 
		return result.toString().toUpperCase();
	}
	
	/**
	 * Concatenates the fields and then each file's hashcode in list order, so reordering the files
	 * changes the hash. A null field is added as "null". The list must be non-null, but it may be
	 * empty.
	 */
	protected static String buildHashcodeRelatorio(String nomeTipoObjeto, String nomeObjeto, String descrTipoObjeto, String sqlScript, List<ArquivoRelatorio> arquivoRelatorios) {
		StringBuilder sb = new StringBuilder();
		sb.append(nomeTipoObjeto);
		sb.append(nomeObjeto);
		sb.append(descrTipoObjeto);
		sb.append(sqlScript);
		for (ArquivoRelatorio arquivoRelatorio : arquivoRelatorios) {
			sb.append(arquivoRelatorio.getHashcode());
		}
		String init = DigestUtils.shaHex(sb.toString());
		return DigestUtils.shaHex(init + ArquivoUpload.decrypt(""));
	}
	
	/**
	 * Reads the database user name from the data source descriptor; errors are rethrown.
	 */
	public static String getUserDbCliente() throws MGEModelException {
		String userDbCliente = "";
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			userDbCliente = dwfFacade.getDSDescriptor().getDatabaseUserName();
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		}
		
		return userDbCliente;
	}
	
	/**
	 * Describes ArrayList<type> with no owner type.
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
		public Type getOwnerType() {
			return null;
		}
		
		@Override
		public Type getRawType() {
			return ArrayList.class;
		}
		
	}
	
	/**
	 * Builds the List<clazz> type Gson needs to decode elements as clazz instead of generic maps.
	 * ListParameterizedType is used here only to wrap clazz in a one-element array.
	 */
	public static <T> Type getListTypeOf(Class<T> clazz) {
		@SuppressWarnings("rawtypes")
		ListParameterizedType arrayListType = new ListParameterizedType(clazz);
		Type listType = ParameterizedTypeImpl.make(List.class, arrayListType.getActualTypeArguments(), null);
		return listType;
	}
	
	// inverts every byte in place; applying it twice restores the original content
	protected static byte[] toByteWise(byte[] bytes) throws MGEModelException {
		try {
			for (int i = 0; i < bytes.length; i++) {
				// Example: 0x41 becomes 0xBE. The array is changed in place and the same array is
				// returned; an empty array passes through unchanged.
				bytes[i] = (byte) ~bytes[i];
			}
		} catch (Exception ex) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""), new MGEModelException(ex));
		}
		
		return bytes;
	}
	
	/**
	 * True when the element is null or its string form is empty text.
	 */
	public static Boolean jsonElementIsEmptyOrNull(JsonElement e) {
		return e == null || "".equals((String.valueOf(e)));
	}
	
	/**
	 * The three checks are short-circuited in order, so the connection is checked only when SAS is
	 * present.
	 */
	public static boolean isSasHubConnOk() {
		if (MGEUtils.isSasPresent() && SASComm.isConnectionOK() && SASComm.isHubConnection()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the same list when it is non-null, so callers may receive and change the original.
	 */
	public static <T> List<T> getNullListAsEmpty(List<T> list) {
		List<T> listToReturn = list;
		if (listToReturn == null) {
			listToReturn = new ArrayList<T>();
		}
		return listToReturn;
	}
	
	/**
	 * Normalizes a non-Oracle script and hashes it. Literals found with one pattern used as both
	 * start and end are kept in their case, trimmed by normalizeSql and wrapped in fixed
	 * delimiters. The text between them is uppercased and then passed through fixed removals and
	 * swaps, including replacing forms built from userDB with objName or tabName by the bare name.
	 * The replacements run after toUpperCase, so they compare against upper-case text.
	 */
	private static String hashScriptBody(StringBuilder content, String objName, String tabName) throws MGEModelException {
		String userDB = getUserDbCliente();
		
		Pattern pattern = Pattern.compile(ArquivoUpload.decrypt(""));
		
		StringBuilder tempCode = content;
		StringBuilder code = new StringBuilder();
		
		int curIndex = 0;
		int lastIndex = 0;
		int startIndex = 0;
		
		String literal = null;
		String replaceWith = "";
		
		while ((literal = findSegment(tempCode.substring(startIndex), pattern, pattern)) != null) {
			curIndex = content.indexOf(literal, startIndex);
			code.append(content.substring(lastIndex, curIndex).toUpperCase().replaceAll(AgentContext.decryptString(""), "").replace(ArquivoUpload.decrypt(""), AgentContext.decryptString(""))
					.replace(ArquivoUpload.decrypt(""), AgentContext.decryptString("")).replace(ArquivoUpload.decrypt(""), AgentContext.decryptString("")).replace(ArquivoUpload.decrypt(""), AgentContext.decryptString("")).replace(ArquivoUpload.decrypt(""), AgentContext.decryptString(""))
					.replace(ArquivoUpload.decrypt("") + userDB + AgentContext.decryptString("") + objName + ArquivoUpload.decrypt(""), objName)
					.replace(AgentContext.decryptString("") + objName + ArquivoUpload.decrypt(""), objName).replace(AgentContext.decryptString("") + objName + ArquivoUpload.decrypt(""), objName).replace(userDB + AgentContext.decryptString(""), "")
					.replace(ArquivoUpload.decrypt("") + userDB + AgentContext.decryptString("") + tabName + ArquivoUpload.decrypt(""), tabName).replaceAll(AgentContext.decryptString(""), "").replaceAll(ArquivoUpload.decrypt(""), ""));
			
			lastIndex = curIndex;
			curIndex += literal.length();
			// substring(1, length − 1) drops the first and last character of the segment, which
			// are the matched delimiters.
			code.append(AgentContext.decryptString("") + normalizeSql(literal.substring(1, literal.length() - 1)) + ArquivoUpload.decrypt(""));
			
			content = content.replace(lastIndex, curIndex, replaceWith);
			startIndex = lastIndex + replaceWith.length();
			tempCode = content;
		}
		
		// The text after the last literal gets the same treatment as the text between literals, so
		// a script with no literals is handled here alone.
		code.append(content.substring(lastIndex).toUpperCase()
				.replaceAll(AgentContext.decryptString(""), "").replace(ArquivoUpload.decrypt(""), AgentContext.decryptString(""))
				.replace(ArquivoUpload.decrypt(""), AgentContext.decryptString("")).replace(ArquivoUpload.decrypt(""), AgentContext.decryptString("")).replace(ArquivoUpload.decrypt(""), AgentContext.decryptString("")).replace(ArquivoUpload.decrypt(""), AgentContext.decryptString(""))
				.replace(ArquivoUpload.decrypt("") + userDB + AgentContext.decryptString("") + objName + ArquivoUpload.decrypt(""), objName)
				.replace(AgentContext.decryptString("") + objName + ArquivoUpload.decrypt(""), objName).replace(AgentContext.decryptString("") + objName + ArquivoUpload.decrypt(""), objName).replace(userDB + AgentContext.decryptString(""), "")
				.replace(ArquivoUpload.decrypt("") + userDB + AgentContext.decryptString("") + tabName + ArquivoUpload.decrypt(""), tabName).replaceAll(AgentContext.decryptString(""), "").replaceAll(ArquivoUpload.decrypt(""), ""));
		
		// objName is part of a regular expression in replaceFirst, so characters such as . or $ in
		// it act as regex syntax. Each of the three calls changes only the first remaining match.
		String temp = new StringBuilder(code.toString().replaceFirst(AgentContext.decryptString("") + objName, ArquivoUpload.decrypt("") + objName)).toString();
		temp = new StringBuilder(temp.replaceFirst(AgentContext.decryptString("") + objName, ArquivoUpload.decrypt("") + objName)).toString();
		temp = new StringBuilder(temp.replaceFirst(AgentContext.decryptString("") + objName, ArquivoUpload.decrypt("") + objName)).toString();
		temp = new StringBuilder(temp.replace(objName + AgentContext.decryptString(""), objName)).toString();
		// The MD5 hex is joined with a fixed suffix and hashed again, so the result is always 32
		// hex characters.
		String hashcode = DigestUtils.md5Hex(temp);
		
		return DigestUtils.md5Hex(hashcode + ArquivoUpload.decrypt(""));
	}
	
	/**
	 * Merges and saves a list. If the file exists it is read, inverted back and decoded as a list
	 * of Object, so the stored elements are Gson's generic values (maps, lists, strings, numbers),
	 * not T, despite the cast. When that list is non-empty the callback's result is appended to
	 * objectList, which must therefore be mutable. An IOException while reading is printed and the
	 * current list is still written; the output stream truncates the file in every case.
	 */
	public static <T> void writeListToJsonFile(String serverName, List<T> objectList, Class<T> clazz, InspetorFileWriter fileWriter) throws IOException, MGEModelException {
		List<T> comparedBases = null;
		File jsonFile = null;
		String jsonFilePath = getJsonFilePath(serverName, clazz);
		jsonFile = new File(jsonFilePath);
		
		FileInputStream fis = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		if (jsonFile.exists()) {
			try {
				fis = new FileInputStream(jsonFilePath);
				bis = new BufferedInputStream(fis);
				
				is = bis;
				
				byte[] bytes = IOUtils.toByteArray(bis);
				
				// Closed here and again in finally; the second close has no effect.
				bis.close();
				
				bytes = toByteWise(bytes);
				
				comparedBases = (ArrayList<T>) getGson().fromJson(new String(bytes), getListTypeOf(Object.class));
				if (comparedBases == null) {
					comparedBases = new ArrayList<T>();
				}
				
				if (!comparedBases.isEmpty()) {
					objectList.addAll(fileWriter.compareAndSaveLocally(comparedBases, objectList));
					
					jsonFile.delete();
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			} finally {
				try {
					closeStreams(fis, bis, is);
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		
		FileOutputStream fos = new FileOutputStream(jsonFile);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		byte[] bytes = toByteWise(getGson().toJson(objectList).getBytes());
		writer.append(new String(bytes));
		
		writer.flush();
		writer.close();
		fos.flush();
		fos.close();
	}
	
	/**
	 * Loads a classpath resource relative to clazz. A missing resource is registered and thrown as
	 * IllegalArgumentException, and read errors are rethrown through throwMe.
	 */
	protected static byte[] readBytesFile(Class<?> clazz, String fileName) throws Exception {
		InputStream is = clazz.getResourceAsStream(fileName);
		if (is == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""), new IllegalArgumentException(ArquivoUpload.decrypt("") + clazz.getName() + AgentContext.decryptString("") + fileName));
		}
		byte[] bytes = null;
		try {
			bytes = IOUtils.toByteArray(is);
		} catch (IOException ioException) {
			MGEModelException.throwMe(ioException);
		}
		is.close();
		return bytes;
	}
	
	/**
	 * Reads one string field from a single JAPE record; errors are rethrown.
	 */
	public static String getNomeFantasia() throws MGEModelException {
		String sql = "";
		try {
			JapeWrapper jpWrapper = JapeFactory.dao(ArquivoUpload.decrypt(""));
			sql = jpWrapper.findOne(AgentContext.decryptString("")).asString(ArquivoUpload.decrypt(""));
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		}
		return sql;
	}
	
	/**
	 * Returns capture group 6 of the first match of a fixed pattern, or an empty string when
	 * nothing matches.
	 */
	public static String getTabName(String script) {
		String result = "";
		
		Pattern pattern = Pattern.compile(AgentContext.decryptString(""));
		
		Matcher matcher = pattern.matcher(script);
		
		if (matcher.find()) {
			result = matcher.group(6);
		}
		
		return result;
	}
	
	/**
	 * Deletes every match of one fixed regex, then replaces each match of stripPattern with a
	 * fixed value; literal contents are otherwise kept as they are.
	 */
	private static String normalizeSql(String str) {
		str = str.replaceAll(ArquivoUpload.decrypt(""), "");
		str = stripPattern.matcher(str).replaceAll(AgentContext.decryptString(""));
		return str;
	}
	
	/**
	 * Strips comments with its own pair of fixed markers, then hashes with objNameReal as the
	 * table name, so two scripts that differ only in comments hash the same.
	 */
	private static String hashScriptText(String objName, String objNameReal, String sql) throws MGEModelException {
		sql = removeComments(new StringBuilder(sql), ArquivoUpload.decrypt(""), AgentContext.decryptString("")).toString();
		sql = removeCommentsLine(sql, ArquivoUpload.decrypt(""), AgentContext.decryptString(""));
		
		return hashScriptBody(new StringBuilder(sql), objName, objNameReal);
	}
	
	// returns the text from the first match of the start pattern up to the following match of the end pattern
	private static String findSegment(String text, Pattern startCompiledPatt, Pattern endCompiledPatt) {
		String result = null;
		
		Matcher matcherBegin = startCompiledPatt.matcher(text);
		Matcher matcherEnd = endCompiledPatt.matcher(text);
		
		// The end is searched from where the begin match finished, which lets one pattern serve as
		// both delimiters. With a pattern matching Q, xQabQy gives QabQ. A begin with no end after
		// it returns null, which ends the caller's loop.
		if (matcherBegin.find() && matcherEnd.find(matcherBegin.end())) {
			result = text.substring(matcherBegin.start(), matcherEnd.end());
		}
		
		return result;
	}
	
	/**
	 * Oracle variant of hashScriptBody. Literals are handled the same way, but the text between
	 * them has fixed pieces and forms built from userDB and objName removed first, and is
	 * uppercased only afterwards. The result is then hashed twice with MD5 like the other path.
	 */
	private static String hashSqlForUser(String objName, StringBuilder content) throws MGEModelException {
		String userDB = getUserDbCliente();
		
		Pattern pattern = Pattern.compile(AgentContext.decryptString(""));
		
		StringBuilder tempCode = content;
		StringBuilder code = new StringBuilder();
		
		int curIndex = 0;
		int lastIndex = 0;
		int startIndex = 0;
		
		String literal = null;
		String replaceWith = "";
		
		while ((literal = findSegment(tempCode.substring(startIndex), pattern, pattern)) != null) {
			curIndex = content.indexOf(literal, startIndex);
			code.append(content.substring(lastIndex, curIndex).replaceAll(ArquivoUpload.decrypt(""), "").replace(AgentContext.decryptString("") + userDB + ArquivoUpload.decrypt(""), "").replace(AgentContext.decryptString(""), "")
					.replace(ArquivoUpload.decrypt(""), "").replace(AgentContext.decryptString(""), "").replace(ArquivoUpload.decrypt("") + objName + AgentContext.decryptString(""), "").replace(ArquivoUpload.decrypt("") + objName + AgentContext.decryptString(""), "").toUpperCase());
			
			lastIndex = curIndex;
			curIndex += literal.length();
			code.append(ArquivoUpload.decrypt("") + normalizeSql(literal.substring(1, literal.length() - 1)) + AgentContext.decryptString(""));
			
			content = content.replace(lastIndex, curIndex, replaceWith);
			startIndex = lastIndex + replaceWith.length();
			tempCode = content;
		}
		
		code.append(content.substring(lastIndex)
				.replaceAll(ArquivoUpload.decrypt(""), "").replace(AgentContext.decryptString("") + userDB + ArquivoUpload.decrypt(""), "").replace(AgentContext.decryptString(""), "")
				.replace(ArquivoUpload.decrypt(""), "").replace(AgentContext.decryptString(""), "").replace(ArquivoUpload.decrypt("") + objName + AgentContext.decryptString(""), "").replace(ArquivoUpload.decrypt("") + objName + AgentContext.decryptString(""), "")
				.toUpperCase());
		
		// objName is part of a regular expression in replaceFirst, so characters such as . or $ in
		// it act as regex syntax. Each call changes only the first remaining match.
		String temp = new StringBuilder(code.toString().replaceFirst(ArquivoUpload.decrypt("") + objName, AgentContext.decryptString("") + objName)).toString();
		temp = new StringBuilder(temp.replaceFirst(ArquivoUpload.decrypt("") + objName, AgentContext.decryptString("") + objName)).toString();
		temp = new StringBuilder(temp.replaceFirst(ArquivoUpload.decrypt("") + objName, AgentContext.decryptString("") + objName)).toString();
		String hashcode = DigestUtils.md5Hex(temp);
		
		return DigestUtils.md5Hex(hashcode + ArquivoUpload.decrypt(""));
	}
	
	/**
	 * Joins the file name with the binary content, decoded with the platform charset, and hashes
	 * twice with SHA-1. A null name is added as "null", and null content counts as empty.
	 */
	public static String buildHashcodeArqRelatorio(ArquivoRelatorio arquivoRelatorio) {
		String arquivobin = arquivoRelatorio.getArquivoBin() == null ? "" : new String(arquivoRelatorio.getArquivoBin());
		String hashcode = DigestUtils.shaHex(arquivoRelatorio.getArquivo() + arquivobin);
		return DigestUtils.shaHex(hashcode + AgentContext.decryptString(""));
	}
	
	public static String getUserFromUrl(String urlConexao) {
		
		String user = "";
		
		// The two fixed delimiters are quoted, so they match literally; only the middle part is
		// regex syntax.
		Matcher matcher = Pattern.compile(Pattern.quote(ArquivoUpload.decrypt(""))+AgentContext.decryptString("")+Pattern.quote(ArquivoUpload.decrypt(""))).matcher(urlConexao);
		
		if(matcher.find()){
			// Returns group 1 of the first match, or an empty string when the URL has no match.
			user = matcher.group(1);
		}

		return user;
	}
	
	/**
	 * Same lookup shape as getNomeFantasia: one string field from a single JAPE record, with
	 * errors rethrown.
	 */
	public static String getRazaoSocial() throws MGEModelException {
		String sql = "";
		try {
			JapeWrapper jpWrapper = JapeFactory.dao(ArquivoUpload.decrypt(""));
			sql = jpWrapper.findOne(AgentContext.decryptString("")).asString(ArquivoUpload.decrypt(""));
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		}
		return sql;
	}
	
}

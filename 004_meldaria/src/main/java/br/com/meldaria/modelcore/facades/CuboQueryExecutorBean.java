/*
 * Runs a caller-supplied SQL query for the cube results screen and returns column metadata plus
 * rows, splitting large results into pages. executeQuery first checks for "resultKey" and, if
 * present, serves one stored page through sendPage. Otherwise it may save a user configuration
 * XML, splice a personal filter into the ${pFrom}/${pWhere} placeholders, wrap the query in an
 * aggregating SELECT built by getMetadataInfo and wrapQuery, blank out optional-parameter regions
 * for null parameters, bind the rest and read the rows. The first page is returned in memory;
 * every later page is serialized, gzip-compressed into a temp file named from a generated key, and
 * read back as raw compressed bytes by a later paging call.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.TempFileManager;
import br.com.meldaria.util.cube.DateGrouping;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Classe responsável por realizar a execução da query em condições de
 * paginação, para tela de Resultados do Cubo.
 * </p>
 */
public class CuboQueryExecutorBean implements SessionBean {

	/**
	 * Container-supplied session context, assigned in setSessionContext.
	 */
	private SessionContext context;
	private final Logger logger = Logger.getLogger(CuboQueryExecutorBean.class);

	/**
	 * Container lifecycle callbacks required by SessionBean; none of them does any work in this
	 * bean.
	 */
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbCreate() throws CreateException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Loads the compressed file for a page written by writeDataToTempFile and returns its bytes
	 * undecoded under "compressedColValues", so the client must gunzip and deserialize a
	 * Collection<Object[]> itself. Page numbers follow the file numbering: page 1 is the second
	 * slice of rows, because slice zero came back in memory. On a missing file or read error the
	 * exception goes under "error" and "compressedColValues" is null, since compressedFileData
	 * keeps its initial value.
	 */
	private Map<String, Object> sendPage(BigDecimal codUsu, String resultSetKey, Integer page) {

		String absoluteFileName = buildTempFileName(resultSetKey, page, Boolean.TRUE);
		FileInputStream fis;
		Map<String, Object> result = new HashMap<String, Object>();
		Collection<Object[]> colValues = null;
		byte[] compressedFileData = null;

		try {
			fis = new FileInputStream(absoluteFileName);
			compressedFileData = IOUtils.toByteArray(fis);

			// Expirar o arquivo imediatamente
			TempFileManager.getInstance().expireNow(absoluteFileName);

		} catch (FileNotFoundException e) {
			logger.error("Failed to retrieve temporary query data from file. File not found. Filename: "
					+ absoluteFileName);
			result.put("error", e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("Failed to retrieve temporary query data from file. IOException. Filename: " + absoluteFileName
					+ ". Exception details: " + e.getMessage());
			result.put("error", e);
			e.printStackTrace();
		}
		// Put on both success and failure, so the key is always present and the client must check
		// "error" to tell them apart.
		result.put("compressedColValues", compressedFileData);
		result.put("pageIndex", page);

		return result;
	}

	/**
	 * Executa a query passada (em formato SQL), sem realizar parse ou conversão de
	 * DDL para SQL. Se "resultKey" for informado, devolve a página "pageIndex" de
	 * um resultado já paginado.
	 * 
	 * @param params
	 *            Parâmetros da execução: "query", "queryParam",
	 *            "personalFilter", "paramsConfig", "configKey", "timeZone" e
	 *            "fieldMetaData". Os metadados de campo são compostos por
	 *            "cubeType", "sqlName" e "groupingType"; o "cubeType" define se
	 *            é uma dimensão (senão, assume-se ser uma medida).
	 * @param codUsu
	 * @return
	 * @throws MGEModelException
	 */
	public Map<String, Object> executeQuery(Map<Object, Object> params, BigDecimal codUsu) throws MGEModelException {

		// Paging mode: the key returned by an earlier call selects a stored page, and every other
		// entry in params is ignored.
		if (params.containsKey("resultKey")) {
			String resultSetKey = (String) params.get("resultKey");
			Integer page        = (Integer) params.get("pageIndex");

			return sendPage(codUsu, resultSetKey, page);
		}

		boolean hasWrapperQuery   = false;
		// Null when "fieldMetaData" is absent, in which case the query runs exactly as given with
		// no aggregating wrapper.
		Map<String, Object> metadataInfo = getMetadataInfo(params);
		
		if (metadataInfo != null) {
			hasWrapperQuery = (boolean) metadataInfo.get("hasWrapperQuery");
		}

		JapeSession.SessionHandle hnd   = null;
		JdbcWrapper jdbc    = null;

		try {
			// The Jape session and the JDBC session of the DWF facade are opened here and released
			// in the finally block whether the query succeeds or fails.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuffer query         = new StringBuffer((String) params.get("query"));
			Collection<Object> queryParams = (Collection<Object>) params.get("queryParam");
			Map<String, Object> personalFilter = (Map<String, Object>) params.get("personalFilter");
			String paramsConfig = (String) params.get("paramsConfig");

			// The configuration is stored for the user before the query runs; a parse or save
			// failure reaches the outer catch and aborts the whole execution.
			if (paramsConfig != null && codUsu != null) {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Não resolve entidades externas no XML recebido
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setExpandEntityReferences(false);
				Document document = builderFactory.newDocumentBuilder()
						.parse(IOUtils.toInputStream(paramsConfig, "UTF-8"));
				Element configElement = document.getDocumentElement();

				saveConfig(dwfEntityFacade, configElement, codUsu);
			}

			// The compiled FROM text replaces ${pFrom}, and the WHERE text is inserted at
			// ${pWhere} prefixed with " AND ", so the query must already have a WHERE clause
			// before that placeholder. The filter parameters are appended after the query's own,
			// so their placeholders must come after all of the query's own placeholders.
			if (personalFilter != null) {
				String rootEntity = (String) personalFilter.get("rootEntity");
				String expression = (String) personalFilter.get("expression");
				Collection<Object> persParams = (Collection<Object>) personalFilter.get("params");
				Map<String, String> alias = (Map<String, String>) personalFilter.get("alias");
				EntityDAO dao = dwfEntityFacade.getDAOInstance(rootEntity);
				EntityDAO.CompiledCriteria compiledCriteria = dao.buildCompiledCriteria(expression, alias,
						persParams != null ? persParams.toArray() : null);

				if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
					StringUtils.replaceString("${pFrom}", compiledCriteria.getFrom(), query, false);
				}

				if (!StringUtils.isEmpty(compiledCriteria.getWhere())) {
					StringUtils.replaceString("${pWhere}", " AND " + compiledCriteria.getWhere(), query, false);
				}

				if (persParams != null) {
					queryParams.addAll(persParams);
				}
			}

			// Clears placeholders left unused (no filter, or empty compiled criteria) so the SQL
			// reaching the driver holds none of them.
			StringUtils.replaceString("${pFrom}", "", query, false);
			StringUtils.replaceString("${pWhere}", "", query, false);
			String queryString = null;

			// Wrapping comes before removeOptionalParams; the optional-parameter markers then sit
			// inside the FROM( ... ) subquery and are still found by text search.
			if (hasWrapperQuery) {
				queryString = wrapQuery(query.toString(), metadataInfo);
			} else {
				queryString = query.toString();
			}
			
			// Works on parameter positions after the personal filter parameters were appended, so
			// each marker number refers to the combined list.
			queryString = removeOptionalParams(queryParams, queryString);
			
			//No dialeto 1, troca o alias TOP da TGFTOP por TPO1 nas queries das análises do cubo
			if(jdbc.getDialect() == 1 && StringUtils.getNullAsEmpty(params.get("configKey")).startsWith("br.com.meldaria.cubo")){
				if(queryString.contains("TGFTOP TOP")){
					queryString = StringUtils.replaceString(queryString, "TGFTOP TOP", "TGFTOP TPO1");
					queryString = StringUtils.replaceString(queryString, "TOP.", "TPO1.");
				}				
			}

			// Forward-only, read-only cursor: the rows are read exactly once, in order, by the
			// paging loop below.
			PreparedStatement pstm = jdbc.getPreparedStatement(queryString, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			int i = 1;

			TimeZone userTZ = null;
			// userTZ stays null when the client sent no zone or the same zone as the server; null
			// disables conversion both for bound parameters and for returned timestamps.
			if (params.containsKey("timeZone") && !(TimeZone.getDefault().getID().equals(params.get("timeZone")))) {
				userTZ = TimeZone.getTimeZone(((String) params.get("timeZone")));
			}

			// Null parameters are skipped without advancing i, because removeOptionalParams
			// already replaced their marked region with 1=1. Example: params [a, null, b] bind a
			// to position 1 and b to position 2.
			if (queryParams != null && !queryParams.isEmpty()) {
				Iterator iterator = queryParams.iterator();
				while (iterator.hasNext()) {
					Object p = iterator.next();

					if (p != null) {

						if (p instanceof TimeUtils.OnlyDate) {
							p = ((TimeUtils.OnlyDate) p).asSqlDate();
						} else if (p instanceof Timestamp) {
							// The timestamp's wall-clock time is moved from the user's zone into
							// the server's zone, then bound as a Timestamp on dialect 1 and as a
							// java.sql.Date on any other dialect.
							long millis = ((Timestamp) p).getTime();

							if (userTZ != null) {
								millis = convertTimeZones(userTZ, TimeZone.getDefault(), millis);
							}

							if (jdbc.getDialect() == 1) {
								p = new Timestamp(millis);
							} else {
								p = new java.sql.Date(millis);
							}
						}

						pstm.setObject(i++, p);
					}
				}
			}

			// Preparando fatiamento da informação em partes menores
			int maxPageRegisters = ((BigDecimal) MGECoreParameter.getParameter("com.cube.datapage.size")).intValue();

			// Executando query
			ResultSet rs = pstm.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();

			Map<String, Object> result = new HashMap<String, Object>();

			String[] colLabelRet = null;
			int[] colSizeRet     = null;
			String[] colTypesRet = null;
			List<Object> pageList = new ArrayList<Object>();
			// separando valores em várias páginas
			Collection<Object[]> colValuesRet = new ArrayList<Object[]>();
			Collection<Object[]> firstColValuesRet = null;

			Object[] values = null;
			// stringCacheByHash maps a hash code to the first string seen with it; cacheByColIndex
			// only uses its keys, marking which string columns take part in the cache.
			Map<Integer, String> stringCacheByHash = new HashMap<Integer, String>();
			Map<Integer, Object> cacheByColIndex = new HashMap<Integer, Object>();

			int colCount = metaData.getColumnCount();
			colLabelRet = new String[colCount];
			colTypesRet = new String[colCount];
			colSizeRet  = new int[colCount];

			// Initial metadata pass; string and numeric entries of colTypesRet and colSizeRet are
			// overwritten while the first row is read.
			for (int j = 0; j < colCount; j++) {
				colLabelRet[j] = metaData.getColumnLabel(j + 1);
				colTypesRet[j] = metaData.getColumnClassName(j + 1);
				colSizeRet[j]  = metaData.getColumnDisplaySize(j + 1);
			}

			// Na primeira linha define o tipo de cada coluna; dataIsDouble marca
			// as colunas que possuem valores com casas decimais
			boolean ehPrimeiraInteracao = false;
			Object valueSet = null;
			String columnType = null;

			ehPrimeiraInteracao = true;
			// dataIsDouble[j] becomes true once any value in a double-typed column has a
			// fractional part.
			boolean[] dataIsDouble = new boolean[colCount];

			// Static comparation
			Class type = null;
			String doubleClassName = Double.class.getName();
			String longClassName = Long.class.getName();
			String intClassName = Integer.class.getName();
			String timeStampClassName = Timestamp.class.getName();
			String dateClassName = java.util.Date.class.getName();
			String stringClassName = String.class.getName();

			for (int j = 0; j < colCount; j++) {
				colLabelRet[j] = metaData.getColumnLabel(j + 1);
			}

			// rowNumber counts rows placed in the current page and pageNumber counts pages started
			// so far.
			int rowNumber = 0;
			Integer pageNumber = 1;
			String resultSetKey = null;

			pageNumber = 1;

			// Iterando sobre a query executada
			while (rs.next()) {
				/* Verificar se o numero de linhas da pagina atual foi atingido */
				if (rowNumber++ == maxPageRegisters) {
					// Example with a page size of 3 and 7 rows: on row 4 the first 3 rows become
					// firstColValuesRet and pageNumber goes to 2; on row 7 rows 4 to 6 go to file
					// p1 and pageNumber goes to 3; after the loop row 7 goes to file p2. The key
					// is generated only once, at the first split, and includes the user code.
					if (resultSetKey == null) {
						resultSetKey = "cubo_" + codUsu + "_" + UIDGenerator.getNextID();
					}

					/* Escrever página atual em arquivo temporário */
					if (pageNumber > 1) {
						writeDataToTempFile(colValuesRet, resultSetKey, pageNumber - 1);
					} else {
						firstColValuesRet = colValuesRet;
					}

					/*
					 * Iniciar processo de montagem da próxima página, reinicializando as variáveis de
					 * controle
					 */
					colValuesRet = new ArrayList();
					// Set to 1 rather than 0 because the row being read now is the first row of
					// the new page.
					rowNumber = 1;
					pageNumber++;
				}

				values = new Object[colCount];

				for (int j = 0; j < colCount; j++) {
					valueSet = null;

					// Whether a column holds strings is read from the metadata on every row, not
					// from colTypesRet.
					if (stringClassName.equals(metaData.getColumnClassName(j + 1))) {
						if (ehPrimeiraInteracao) {
							// Para Strings realiza um cache, caso o tamanho da coluna seja de ao menos 5
							colTypesRet[j] = metaData.getColumnClassName(j + 1);
							colSizeRet[j] = metaData.getColumnDisplaySize(j + 1);

							// Columns with a display size below 5 are never cached and always
							// carry raw strings.
							if (metaData.getColumnDisplaySize(j + 1) >= 5) {
								cacheByColIndex.put(j, null);
							}
						}

						String sVal = rs.getString(j + 1);

						// In a cached column a value becomes its Integer hash when the cache holds
						// an equal string under that hash; on a collision with a different string
						// the raw string is kept. So a value in such a column may be an Integer or
						// a String, and the client resolves Integers through "cache".
						if (sVal != null && cacheByColIndex.containsKey(j)) {
							int hash = sVal.hashCode();

							if (!stringCacheByHash.containsKey(hash)) {
								stringCacheByHash.put(hash, sVal);
							}

							if (sVal.equals(stringCacheByHash.get(hash))) {
								valueSet = hash;
							} else {
								valueSet = sVal;
							}
						} else {
							valueSet = sVal;
						}
					}
					// Na primeira interacao define o tipo de numero do campo no cubo
					else {
						if (ehPrimeiraInteracao) {
							// An unknown driver class name throws ClassNotFoundException, which
							// the outer catch turns into MGEModelException.
							type = Class.forName(metaData.getColumnClassName(j + 1));
							columnType = null;

							if (Number.class.isAssignableFrom(type)) {

								// INTEGER, TINYINT and SMALLINT map to int. NUMERIC with scale at
								// most 0 and not currency maps to long; any other NUMERIC falls
								// through to the default case. Example: NUMERIC(10,0) becomes
								// long, NUMERIC(10,2) becomes double, and so does any other
								// numeric SQL type.
								switch (metaData.getColumnType(j + 1)) {
								case Types.INTEGER:
								case Types.TINYINT:
								case Types.SMALLINT:
									columnType = intClassName;
									valueSet = rs.getInt(j + 1);
									break;
								case Types.NUMERIC:
									if (metaData.getScale(j + 1) <= 0 && !metaData.isCurrency(j + 1)) {
										columnType = longClassName;
										valueSet = rs.getLong(j + 1);
										break;
									}
								default:
									columnType = doubleClassName;
									valueSet = rs.getDouble(j + 1);
									break;
								}

							} else if (Timestamp.class.isAssignableFrom(type)) {
								columnType = timeStampClassName;
								valueSet = rs.getTimestamp(j + 1);

								// Returned timestamps are moved from server time to user time, the
								// reverse of the conversion applied to bound parameters.
								if (userTZ != null && valueSet != null) {
									valueSet = new Timestamp(convertTimeZones(TimeZone.getDefault(), userTZ,
											((Timestamp) valueSet).getTime()));
								}
							} else if (java.util.Date.class.isAssignableFrom(type)) {
								columnType = dateClassName;
								// Plain dates are returned without any zone conversion.
								valueSet = rs.getDate(j + 1);
							}

							colTypesRet[j] = columnType;
							colSizeRet[j] = metaData.getColumnDisplaySize(j + 1);
						}
						// Demais linhas: usa o tipo definido na primeira
						else {
							// Later rows reuse the type chosen on the first row. getDouble,
							// getLong and getInt return 0 for SQL NULL, so null numeric values
							// reach the client as 0.
							if (colTypesRet[j].equals(doubleClassName)) {
								valueSet = rs.getDouble(j + 1);
							} else if (colTypesRet[j].equals(longClassName)) {
								valueSet = rs.getLong(j + 1);
							} else if (colTypesRet[j].equals(intClassName)) {
								valueSet = rs.getInt(j + 1);
							} else if (colTypesRet[j].equals(timeStampClassName)) {
								valueSet = rs.getTimestamp(j + 1);

								if (userTZ != null && valueSet != null) {
									valueSet = new Timestamp(convertTimeZones(TimeZone.getDefault(), userTZ,
											((Timestamp) valueSet).getTime()));
								}
							} else if (colTypesRet[j].equals(dateClassName)) {
								valueSet = rs.getDate(j + 1);
							}
						}

						// Define se a coluna tem numeros decimais
						if (valueSet != null && (!dataIsDouble[j]) && colTypesRet[j].equals(doubleClassName)) {
							// Example: 2.5 gives intValue 2, which differs from 2.5, so the column
							// is marked; 3.0 leaves it unmarked. Values outside the int range,
							// such as 3e10, also mark the column. Once a column is marked, the
							// test is skipped for it.
							int asInt = ((Number) valueSet).intValue();
							double asDouble = ((Number) valueSet).doubleValue();

							if (asDouble != asInt) {
								dataIsDouble[j] = true;
							}
						}
					}

					values[j] = valueSet;
				}

				colValuesRet.add(values);

				// Only the first row fixes the column types; with no rows at all, colTypesRet
				// keeps the class names from the metadata pass.
				ehPrimeiraInteracao = false;
			}

			// Without any split all rows stay in memory. Otherwise the rows still held form the
			// last page and are written to disk too.
			if (firstColValuesRet == null) {
				firstColValuesRet = colValuesRet;
			} else {
				if (resultSetKey == null) {
					resultSetKey = "cubo_" + codUsu + "_" + UIDGenerator.getNextID();
				}

				/* Escrever último segmento em arquivo temporário */
				if (pageNumber > 1) {
					writeDataToTempFile(colValuesRet, resultSetKey, pageNumber - 1);
					colValuesRet = null;
				}
			}

			// The client needs "cache" and "refIndexCache" to turn hash codes back into strings,
			// and "columnIsDouble" to know which double columns hold fractions.
			result.put("colLabels", colLabelRet);
			result.put("colTypes",  colTypesRet);
			result.put("colSize",   colSizeRet);
			result.put("cache",     stringCacheByHash);
			result.put("refIndexCache", cacheByColIndex);
			result.put("columnIsDouble", dataIsDouble);
			result.put("colValues", firstColValuesRet);

			// pageIndex 0 is the in-memory first page; stored pages are numbered 1 to pageNumber -
			// 1, so totalPageCount counts both.
			if (pageNumber > 1) {

				/* Informar ao cliente que a query foi paginada */
				result.put("totalPageCount", pageNumber);
				result.put("pageIndex",      0);
				result.put("resultKey",      resultSetKey);
				/* Gerenciar arquivos temporários para cada página */
				String absolutePath = null;
				for (int k = 1; k < pageNumber; k++) {
					// Registra o arquivo da página no TempFileManager, para exclusão quando não
					// utilizado
					absolutePath = buildTempFileName(resultSetKey, k, Boolean.TRUE);
					// Each page file is registered by full path with a 300000 ms timeout, apart
					// from the 21600000 ms cleanup entry made when the file was written.
					TempFileManager.getInstance().watchFile(absolutePath, 300000L);
				}
			}

			return result;
		} catch (Exception e) {
			// Any failure, including SQL errors and IOExceptions from writing pages, is rethrown
			// as MGEModelException registered under CORE_E02973, with the original exception as
			// its cause.
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02973",
					new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			// The JDBC session is closed before the Jape session that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Keeps the wall-clock reading and swaps the zone: formats in fromTZ to minute precision, then
	 * parses that text in toTZ. Example: 10:30:45 in a UTC-3 zone becomes 10:30 read as UTC, a
	 * shift of three hours with the seconds and milliseconds dropped.
	 */
	private long convertTimeZones(TimeZone fromTZ, TimeZone toTZ, long millis) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		sdf.setTimeZone(fromTZ);
		String fromDate = sdf.format(new java.util.Date(millis));
		sdf.setTimeZone(toTZ);
		return sdf.parse(fromDate).getTime();
	}

	/**
	 * Returns null when "fieldMetaData" is absent. For a non-empty set it splits the fields into
	 * measures and dimensions by "cubeType": entries without one are skipped, "dimension" means a
	 * dimension, and any other value means a measure. dateGroupingType stays parallel to
	 * dimensionFields by index, with "n" meaning no date grouping.
	 */
	private Map<String, Object> getMetadataInfo(Map<Object, Object> params) {
		Map<String, Object> metadataInfo = new HashMap<String, Object>();

		if (params.containsKey("fieldMetaData")) {
			Set<Map<String, String>> fieldsMetadata = (Set<Map<String, String>>) params.get("fieldMetaData");
			List<String> valueFields     = null;
			List<String> dimensionFields = null;
			List<String> dateGroupingType = null;

			if (!fieldsMetadata.isEmpty()) {
				metadataInfo.put("hasWrapperQuery", true);
				valueFields = new ArrayList<String>();
				dimensionFields = new ArrayList<String>();
				dateGroupingType = new ArrayList<String>();

				for (Map<String, String> map : fieldsMetadata) {
					if (map.get("cubeType") == null) {
						// Campo sem cubeType é ignorado
					} else if ("dimension".equals(map.get("cubeType"))) {
						dimensionFields.add(map.get("sqlName"));
						if (map.containsKey("groupingType")) {
							dateGroupingType.add(map.get("groupingType"));
						} else {
							// Parâmetro não definido, iremos informar um label não conhecido pela enum
							// (nesse caso, n)
							dateGroupingType.add("n");
						}
					} else {
						valueFields.add(map.get("sqlName"));
					}
				}

				metadataInfo.put("valueFields", valueFields);
				metadataInfo.put("dimensionFields", dimensionFields);
				metadataInfo.put("dateGroupingType", dateGroupingType);
			}
		} else {
			metadataInfo = null;
		}

		return metadataInfo;

	}

	/**
	 * Remove os marcadores de parâmetros opcionais passados na query, caso o valor
	 * seja nulo (o parâmetro).
	 * 
	 * @param queryParams
	 * @param queryString
	 * @return
	 */
	private String removeOptionalParams(Collection<Object> queryParams, String queryString) {

		// For a null parameter at 0-based position index, finds the first marker built from
		// stringZero(index, 3). It replaces the text from that marker through the next end marker
		// with " 1=1 ", making the optional condition always true. Markers for non-null parameters
		// are left in place as SQL comments. A start marker without an end marker raises
		// IllegalStateException registered under CORE_E02974. A missing start marker changes
		// nothing.
		if (queryParams != null && !queryParams.isEmpty()) {
			Iterator<Object> ite = queryParams.iterator();
			int index = 0;

			String endOptionalParam = "/*e_opt_param*/";

			while (ite.hasNext()) {
				Object object = ite.next();

				if (object == null) {
					String indexString = StringUtils.stringZero(index, 3);
					String startOptionalParam = "/*s_opt_param_" + indexString + "*/";
					int startIndex = queryString.indexOf(startOptionalParam);

					if (startIndex != -1) {
						int endIndex = queryString.indexOf(endOptionalParam, startIndex);

						if (endIndex < 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02974",
									new IllegalStateException(
											"Formato inválido dos marcadores de parametro opcional:\n" + queryString));
						}

						StringBuffer buf = new StringBuffer(queryString);
						buf.replace(startIndex, endIndex + endOptionalParam.length(), " 1=1 ");
						queryString = buf.toString();
					}
				}

				index++;
			}
		}

		return queryString;
	}

	/**
	 * Removes, in place, fields whose name appears nowhere in the query text. The test is a plain
	 * substring search, so a name that appears inside a longer identifier still counts as present.
	 */
	private void checkWrapperFields(String query, List<String> valueFields, List<String> dimensionFields) {

		for (Iterator<String> iterator = valueFields.iterator(); iterator.hasNext();) {
			String field = iterator.next();

			if (query.indexOf(field) == -1) {
				iterator.remove();
			}

		}

		for (Iterator<String> iterator = dimensionFields.iterator(); iterator.hasNext();) {
			String field = iterator.next();

			if (query.indexOf(field) == -1) {
				iterator.remove();
			}
		}

	}

	/**
	 * Builds an outer SELECT over the original query aliased X: SUM for each measure, and the raw
	 * or date-grouped column for each dimension, grouped by the dimensions. Example: measure VLR
	 * and dimension CODPARC with "n" give SELECT SUM(X."VLR") AS "VLR", X."CODPARC" FROM( query )
	 * X GROUP BY X."CODPARC". Field names are placed inside double quotes as given.
	 */
	private String wrapQuery(String query, Map<String, Object> fieldMetadata) {
		// Extrai os metadados do campo

		List<String> valuesToAdd = (List<String>) fieldMetadata.get("valueFields");
		List<String> dimensionsToAdd = (List<String>) fieldMetadata.get("dimensionFields");
		List<String> dateGroupingType = (List<String>) fieldMetadata.get("dateGroupingType");
		// Mantém apenas os campos que existem de fato na query original
		checkWrapperFields(query.toString(), valuesToAdd, dimensionsToAdd);

		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT  ");

		int fieldsCount = 0;

		// Verificação em busca de valores numéricos para calcular
		if (!valuesToAdd.isEmpty()) {
			Iterator<String> ite = valuesToAdd.iterator();

			while (ite.hasNext()) {
				String field = ite.next();

				builder.append(" SUM(X.\"" + field + "\") AS \"" + field + "\"");

				if (ite.hasNext()) {
					builder.append(",");
				}

				fieldsCount++;
			}
		}

		StringBuffer groupByBuf = null;

		// Verificação dos campos de agrupamento a serem adicionados à query
		if (!dimensionsToAdd.isEmpty()) {

			// Como os campos de dimensão estão presentes, inicializar o buffer do GROUP BY
			// agora
			groupByBuf = new StringBuffer();

			// Se houver campos de valores, adicionar a vírgula
			if (fieldsCount > 0) {
				builder.append(",");
			}

			ListIterator<String> ite = dimensionsToAdd.listIterator();

			while (ite.hasNext()) {
				int index = ite.nextIndex();
				String field = ite.next();
				// The grouping label is read by the dimension's position in the list, relying on
				// dateGroupingType being parallel to dimensionsToAdd.
				String groupingType = dateGroupingType.get(index);

				String exp = null;
				String groupByExp = null;

				groupByExp = exp = " X.\"" + field + "\" ";

				// Verificar se é um campo de agrupamento por período (data)
				if (!"n".equals(groupingType)) {
					// The same function call goes into both the select list and GROUP BY, and the
					// alias keeps the original column name for the result.
					DateGrouping grouping = DateGrouping.getDateGroupingByType(groupingType);
					groupByExp = grouping.getGroupingFunction() + "(" + exp + ")";
					exp = groupByExp + " AS \"" + field + "\"";
				}

				builder.append(exp);

				groupByBuf.append(groupByExp);

				// Commas go only between entries, in both the select list and the GROUP BY list,
				// so neither ends with a trailing comma.
				if (ite.hasNext()) {
					// Não adicionar vírgula se for o último da lista
					builder.append(",");

					// Agrupamento de campos
					groupByBuf.append(",");
				}

				fieldsCount++;

			}

		}

		// Geração do FROM da query, pegando a query na íntegra
		builder.append(" FROM( ");
		builder.append(query);
		builder.append(" ) X ");

		// Concatenação da cláusula GROUP BY para os campos selecionados (onde forem
		// dimensões)
		if (groupByBuf != null) {
			// Without dimensions no GROUP BY is added, and the query returns a single row of
			// totals.
			builder.append(" GROUP BY ").append(groupByBuf.toString());
		}

		return builder.toString();

	}

	/**
	 * Name is the key plus "_p" plus the page, e.g. cubo_7_X with page 2 gives cubo_7_X_p2,
	 * prefixed with the temp directory when fullPath is true.
	 */
	private String buildTempFileName(String resultSetKey, Integer page, Boolean fullPath) {
		String filename = resultSetKey + "_p" + page;

		if (fullPath) {
			filename = TempFileManager.tempDir + File.separator + filename;
		}

		return filename;
	}

	/**
	 * The relative form is also the name under which the file is registered with the temp-file
	 * cleanup.
	 */
	private String buildTempFileName(String resultSetKey, Integer page) {
		return buildTempFileName(resultSetKey, page, Boolean.FALSE);
	}

	/**
	 * Stream chain is file, then GZIP, then object serialization, so the file holds a
	 * gzip-compressed serialized Collection<Object[]>, the bytes sendPage returns. Closing the
	 * object stream also finishes the gzip trailer, so the file is complete only after the finally
	 * block.
	 */
	private void writeDataToTempFile(Collection<Object[]> colValues, String resultSetKey, int page) throws IOException {
		FileOutputStream     fos    = null;
		ObjectOutputStream objectOut = null;
		String nomeArquivo = buildTempFileName(resultSetKey, page);
		GZIPOutputStream gzipOut = null;

		try {

			File tempFile = new File(TempFileManager.tempDir + File.separator + nomeArquivo);
			fos = new FileOutputStream(tempFile);
			gzipOut = new GZIPOutputStream(fos);
			objectOut = new ObjectOutputStream(gzipOut);
			objectOut.writeObject(colValues);

			// Registers the file for removal after 21600000 ms under its relative name.
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(nomeArquivo, tempFile, 21600000L);

		} finally {
			if (objectOut != null) {
				objectOut.flush();
				objectOut.close();
			}
		}
	}

	/**
	 * Upserts the user's configuration row keyed by resourceID, type "T" and user code: a
	 * FinderException from the lookup leads to creating the row from default values. The XML
	 * element is then serialized to text and stored in CONFIG as a char array.
	 */
	private void saveConfig(EntityFacade entityFacade, Element config, BigDecimal codUsu) throws Exception {
		if (config != null) {
			String resourceID = config.getAttribute("resourceID");

			DynamicVO vo = null;
			PersistentLocalEntity entity = null;

			try {
				entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso",
						new Object[] { resourceID, "T", codUsu });
			} catch (FinderException fe) {
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				vo.setProperty("CHAVE", resourceID);
				vo.setProperty("TIPO", "T");
				vo.setProperty("CODUSU", codUsu);
				entity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) vo);
			}

			vo = (DynamicVO) entity.getValueObject();

			DOMSource source = new DOMSource(config);

			ByteArrayOutputStream outputStream = null;
			Transformer transForm = TransformerFactory.newInstance().newTransformer();

			String strConfig = "";

			try {
				outputStream = new ByteArrayOutputStream();
				StreamResult myOutput = new StreamResult(outputStream);

				// Identity transform writes the element and its subtree as XML bytes, which are
				// then decoded as UTF-8 into a string.
				transForm.transform(source, myOutput);

				strConfig = new String(outputStream.toByteArray(), "UTF-8");
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}

			vo.setProperty("CONFIG", strConfig.toCharArray());

			// Writes the updated value object back so the new CONFIG value is persisted on the
			// entity.
			entity.setValueObject((EntityVO) vo);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Returns the count between two fixed marker characters, e.g. count 12 gives c1 + "12" + c2.
	 */
	private String buildKeyRef(int refKeyCount) {
		char c1 = (char) 165;
		char c2 = (char) 167;

		return (c1 + "" + refKeyCount + c2);
	}

}

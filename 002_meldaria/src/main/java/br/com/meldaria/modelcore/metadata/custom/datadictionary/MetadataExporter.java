/*
 * Builds and reads zipped metadata packages for custom dictionary instances, menus and processes,
 * and imports them into the connected database. On export, loadInstance or loadAdditionalFields
 * fills entitiesMap by walking relationships through a shared set of reusable queries;
 * buildInstancesElem and buildPackage or buildFile then write metadata.xml plus any module jars
 * into a zip. On import, unpackMetadata or extractMetadata parse metadata.xml, importMetadata
 * checks menu placement, and createEntities runs two transactions: first DDL (procedures, tables,
 * columns, triggers), then dictionary rows, actions, events, relationships and an optional caller
 * action. Conflict solutions, kept triggers, extra procedures and jars are registered on the
 * instance before those calls.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.helper.TelasAdicionaisHelper;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.menu.PathMenuLoader;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FieldType;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Holds per-operation state (loaded instances, jars, conflict answers, collected messages), so one
 * object serves one export or one import run; getInstance returns a fresh object for that reason.
 */
public class MetadataExporter {
	/**
	 * Set by loadInstance or loadAdditionalFields and reused by getInstance for every instance it
	 * loads; each query is rebound with new named parameters per call and released together by
	 * closeSql.
	 */
	private NativeSql instanceQuery;
	private NativeSql fieldsQuery;
	private NativeSql relationQuery;
	private NativeSql referencesQuery;
	private NativeSql propertiesQuery;
	private NativeSql nuInstanceQuery;
	private NativeSql actionsQuery;
	private NativeSql eventsQuery;

	/**
	 * Instances collected for export, keyed by instance name; containsKey on this map is what
	 * stops addRelatedInstances from loading the same target twice or looping on cyclic
	 * relationships.
	 */
	private Map<String, CustomInstanceMetadata> entitiesMap;
	/**
	 * Jar files keyed by module hash; the same key becomes the folder name inside the zip, so
	 * unpackMetadata and buildPackage read and write the same layout.
	 */
	private Map<String, Collection<SessionFile>> jarsByModule;

	/**
	 * Answers for modules that already exist, keyed by resource id, or by "ALL" to accept every
	 * conflict at once.
	 */
	private Map<String, String> conflictingModulesSoluction;
	/**
	 * Same scheme as the module answers, keyed by procedure name or "ALL".
	 */
	private Map<String, String> conflictingProceduresSoluction;

	/**
	 * Client messages gathered by createEntities from ClientInfo after each of its two
	 * transactions; null until createEntities has run.
	 */
	private Collection<ClientInfo> messages;

	/**
	 * Trigger names that createEntities leaves untouched: a trigger listed here is neither dropped
	 * nor recreated.
	 */
	private HashSet<String> triggersToKeep;
	
	/**
	 * Extra procedures by name and body, created at the start of the first createEntities
	 * transaction before any instance is processed.
	 */
	private HashMap<String, String> procs = null;
	
	/**
	 * When false, detected module or procedure conflicts do not cancel the service call and the
	 * import goes on.
	 */
	private Boolean conflictExpetion = true;

        public static MetadataExporter getInstance() {
            return new MetadataExporter();
        }
	
	public void setConflictExpetion(Boolean valor) {
		conflictExpetion = valor;
	}
	
	/**
	 * Creates the set on first use; repeated names collapse because it is a HashSet.
	 */
	public void addTriggersToKeeep(String trigger) {
		if(triggersToKeep == null) {
			triggersToKeep = new HashSet<String>();
			triggersToKeep.add(trigger);
		} else {
			triggersToKeep.add(trigger);
		}
	}

	public MetadataExporter() {
		this.conflictingModulesSoluction = new HashMap<String, String>();
		this.conflictingProceduresSoluction = new HashMap<String, String>();
		this.entitiesMap = new HashMap<String, CustomInstanceMetadata>();
	}

	/**
	 * Starts from an empty map so only the given instance and the instances reachable from it end
	 * up in the element.
	 */
	private Element buildCustomEntitiesElem(JdbcWrapper jdbc, BigDecimal nuInstancia) throws Exception {
		this.entitiesMap = new HashMap<String, CustomInstanceMetadata>();
		loadInstance(jdbc, nuInstancia);
		return buildInstancesElem();
	}

	/**
	 * Builds one CustomInstanceMetadata per direct "instance" child, in document order, passing
	 * the table suffix to each; other child elements are ignored and an element with no such
	 * children yields an empty list.
	 */
	public Collection<CustomInstanceMetadata> loadEntitiesFromElement(Element source, String tableSufix)
			throws Exception {
		Collection<CustomInstanceMetadata> entities = new ArrayList<CustomInstanceMetadata>();

		for (Element instanceElem : (List<Element>) source.getChildren("instance")) {
			CustomInstanceMetadata instance = new CustomInstanceMetadata(tableSufix);
			instance.load(instanceElem);
			entities.add(instance);
		}

		return entities;
	}

	
	/**
	 * A per-target answer wins over the "ALL" answer; null means neither was registered. Example:
	 * with only "ALL" set to some value, any target returns that value.
	 */
	public String getModuleConflictSolution(String target) {
		String solution = (String) this.conflictingModulesSoluction.get(target);

		if (solution == null) {
			solution = (String) this.conflictingModulesSoluction.get("ALL");
		}
		return solution;
	}

	public void addModuleConflictSolution(String target, String solution) {
		this.conflictingModulesSoluction.put(target, solution);
	}

	public String getProceduresConflictSolution(String target) {
		String solution = (String) this.conflictingProceduresSoluction.get(target);
		if (solution == null) {
			solution = (String) this.conflictingProceduresSoluction.get("ALL");
		}
		return solution;
	}

	public void addProceduresConflictSolution(String target, String solution) {
		this.conflictingProceduresSoluction.put(target, solution);
	}

	/**
	 * Reads exportInfo/dbMetadata/urlConnection written by buildMetadataElement and checks for the
	 * substring "oracle"; the match is case-sensitive and a missing element fails inside XMLUtils.
	 */
	public static boolean importedFromOracle(Element rootElement) throws Exception {
		Element exportInfo = XMLUtils.getRequiredChild(rootElement, "exportInfo");
		return XMLUtils.getRequiredContentChildAsString(XMLUtils.getRequiredChild(exportInfo, "dbMetadata"),
				"urlConnection").contains("oracle");
	}

	public Collection<String> importEntities(Element source, String sufix, boolean importedFromOracle)
			throws Exception {
		return importEntities(source, sufix, importedFromOracle, null);
	}

	/**
	 * actionTX is run inside the second transaction of createEntities, after entities and
	 * relationships are registered, so its work commits or rolls back with them.
	 */
	public Collection<String> importEntities(Element source, String sufix, boolean importedFromOracle, Runnable actionTX)
			throws Exception {
		Collection<CustomInstanceMetadata> entities = loadEntitiesFromElement(source, sufix);
		return createEntities(entities, importedFromOracle, actionTX);
	}

	// Parser que não resolve entidades externas do XML recebido
	private static SAXBuilder createSaxBuilder() {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return sax;
	}

	/**
	 * Unlike unpackMetadata, this ignores every other zip entry and does not touch jarsByModule;
	 * it returns null when the archive holds no metadata.xml.
	 */
	public Element extractMetadata(FileItem file) throws Exception {
		Element source = null;
		try {
			// The whole upload is read into memory through file.get().
			ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(file.get()));
			try {
				ZipEntry entry;
				// Each entry is drained fully before its name is checked, which moves the stream
				// to the next entry even when the bytes are not used.
				while ((entry = pkg.getNextEntry()) != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int count;
					while ((count = pkg.read(buffer)) > 0) {
						baos.write(buffer, 0, count);
					}
					// The detached root can be added to another document without carrying its
					// parser document along.
					if (!entry.isDirectory()) {
						if ("metadata.xml".equals(entry.getName())) {
							SAXBuilder sax = createSaxBuilder();
							source = (Element) sax.build(new ByteArrayInputStream(baos.toByteArray())).getRootElement()
									.detach();
							continue;
						}
					}
				}
			} finally {
				pkg.close();
			}
			return source;
		} catch (Exception e) {
			// Any failure, including a malformed zip or unparseable XML, surfaces as the same
			// registered CORE_E04095 error.
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04095",
					new IllegalStateException(i18n("formatoIncorreto")));
		}
	}

	/**
	 * An upload typed "text/xml" is parsed directly and leaves jarsByModule as it was; anything
	 * else is treated as a zip and resets jarsByModule before reading.
	 */
	public Element unpackMetadata(FileItem file) throws Exception {
		Element source = null;
		try {
			if ("text/xml".equals(file.getContentType())) {
				SAXBuilder sax = createSaxBuilder();
				Document doc = null;

				doc = sax.build(file.getInputStream());
				source = doc.getRootElement();
			} else {
				ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(file.get()));
				try {
					// A fresh map per zip upload, so jars from an earlier package do not leak into
					// this one.
					this.jarsByModule = new HashMap<String, Collection<SessionFile>>();
					ZipEntry entry;
					while ((entry = pkg.getNextEntry()) != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int count;
						while ((count = pkg.read(buffer)) > 0) {
							baos.write(buffer, 0, count);
						}
						if (!entry.isDirectory()) {
							if ("metadata.xml".equals(entry.getName())) {
								SAXBuilder sax = createSaxBuilder();
								source = (Element) sax.build(new ByteArrayInputStream(baos.toByteArray()))
										.getRootElement().detach();
								continue;
							}
							// Non-metadata entries must be named "folder/jar"; the folder is used
							// as the module key as it stands, without hashing. Example:
							// "abc/lib.jar" stores lib.jar under "abc". A name without a slash
							// throws, which the outer catch turns into CORE_E04095.
							String[] parts = entry.getName().split("/");
							String moduleId = parts[0];
							String jarName = parts[1];
							addJarToModule(moduleId, SessionFile.createSessionFile(jarName, "application/java-archive",
									baos.toByteArray()));
						}
					}
					// Only checked for zip uploads; the throw is inside the outer try, so callers
					// receive it rewrapped as CORE_E04095 with the "metadata not found" message.
					if (source == null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04096",
								new IllegalStateException(i18n("erroXmlNaoEncontrado")));
					}
				} finally {
					pkg.close();
				}

			}

			return source;
		} catch (Exception e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04095",
					new IllegalStateException(i18n("erroMetadataNaoEcontrado")));
		}
	}

	/**
	 * Hashes the module id with getMD5Identifier to get the map key, matching the folder names
	 * written by buildPackage.
	 */
	public void addJarToModule(String moduleId, String fileName, byte[] jarFile) throws Exception {
		String moduleHash = getMD5Identifier(moduleId);
		Collection<SessionFile> moduleFiles = (Collection<SessionFile>) this.jarsByModule.get(moduleHash);
		if (moduleFiles == null) {
			moduleFiles = new ArrayList<SessionFile>();
			this.jarsByModule.put(moduleHash, moduleFiles);
		}
		moduleFiles.add(SessionFile.createSessionFile(fileName, "application/java-archive", jarFile));
	}

	/**
	 * Takes an already computed hash as key and creates the map on demand; jars for the same key
	 * accumulate in insertion order.
	 */
	public void addJarToModule(String moduleHash, SessionFile jar) {
		if (this.jarsByModule == null) {
			this.jarsByModule = new HashMap<String, Collection<SessionFile>>();
		}
		Collection<SessionFile> jars = (Collection<SessionFile>) this.jarsByModule.get(moduleHash);
		if (jars == null) {
			jars = new ArrayList<SessionFile>();
			this.jarsByModule.put(moduleHash, jars);
		}
		jars.add(jar);
	}

	/**
	 * Returns null both when no jars were ever added and when the hash has none.
	 */
	public Collection<SessionFile> getJarsByModule(String moduleHash) {
		return this.jarsByModule == null ? null : (Collection<SessionFile>) this.jarsByModule.get(moduleHash);
	}

	/**
	 * Runs in two steps: first, under its own session, every menu in the source is checked for an
	 * earlier import to another folder; then the instances are imported and, inside the second
	 * createEntities transaction, the menus are created under rootMenu.
	 */
	public void importMetadata(final Element source, final BigDecimal rootMenu, final String sufix) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		final Collection<CustomMenuMetadata> menus = new ArrayList<CustomMenuMetadata>();
		try {
			// The check session is closed in the finally block before importEntities opens its own
			// sessions.
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Verifica se o módulo já foi importado
			List<Element> menuElement = source.getChildren("menu");
			// Every menu is collected even when its check passes, because the whole list is
			// imported later in one importMenu call.
			for (Element m : menuElement) {
				CustomMenuMetadata menu = CustomMenuMetadata.build(m);
				menus.add(menu);			
				PersistentLocalEntity controleEntity = ConfiguracaoMenuUtil
						.getControleByMenu(EntityFacadeFactory.getCoreFacade(), menu);
				
				// A null control means the menu was never imported and needs no placement check.
				if (controleEntity != null) {
					ControleTelaVO controleVO = (ControleTelaVO) controleEntity.getValueObject();
					BigDecimal nuControle = controleVO.getNumero();
					// verifica o nível do controle
					NativeSql query = new NativeSql(jdbc);
					query.appendSql("SELECT NUCONTROLE FROM TRDFCO WHERE NUCONTROLEFILHO = :NUCONTROLE");
					query.setNamedParameter("NUCONTROLE", nuControle);
					ResultSet rs = query.executeQuery();
					BigDecimal currentParent;

					if (rs.next()) {
						currentParent = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUCONTROLE"));
					} else {
						currentParent = BigDecimal.ZERO;
					}

					// Both sides fall back to 0 and compare as ints. Example: rootMenu null with
					// no parent row gives 0 = 0 and passes; rootMenu 10 with parent 7 throws,
					// naming the folder path of 7, or "raiz" when that path is empty.
					if (BigDecimalUtil.getValueOrZero(rootMenu).intValue() != currentParent.intValue()) {
						StringBuffer path = new StringBuffer();
						path.append(PathMenuLoader.loadUp(jdbc, currentParent));
						if (path.length() > 0) {
							path.insert(0, "\"").append("\"");
						} else {
							path.append("raiz");
						}
                                                
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04097", new IllegalStateException(String.format(
								"Este módulo já foi importado na pasta %s. Para atualiza-lo selecione o mesmo local ou remova os menus anteriores.",
								new Object[] { path.toString() })));
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		// importedFromOracle reads the exportInfo of the full source, while the instances come
		// from its required "instances" child.
		importEntities(XMLUtils.getRequiredChild(source, "instances"), sufix, importedFromOracle(source),
				new Runnable() {
					public void run() {
						JdbcWrapper jdbc = null;
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							MetadataExporter.this.importMenu(jdbc, rootMenu, menus, sufix);
						} catch (Exception e) {
							IllegalStateException unchecked = (IllegalStateException) SKError.registry(TSLevel.ERROR,
									"CORE_E04098",
									new IllegalStateException("Erro durante a importação do menu."));
							unchecked.initCause(e);
							throw unchecked;
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
	}

	/**
	 * Builds one ALTER TABLE for all given fields. Example: A (NOT NULL) and B give "ALTER TABLE T
	 * ADD A <type> NOT NULL, B <type>"; when getDialect() is 0 the list is wrapped as "ADD (A ...,
	 * B ...)". An empty collection executes nothing.
	 */
	private void addFieldsAtTable(JdbcWrapper jdbc, Statement stm, String tableName,
			Collection<CustomFieldMetadata> fields) throws Exception {
		StringBuffer bufFields = new StringBuffer();
		for (CustomFieldMetadata field : fields) {
			if (bufFields.length() > 0) {
				bufFields.append(", ");
			}
			// The column type comes from DataDictionaryUtils.getSGDBColulmnType using both data
			// type and presentation type.
			bufFields.append(field.getFieldName()).append(" ").append(DataDictionaryUtils
					.getSGDBColulmnType(field.getDataType(), field.getPresentationType()));

			if (!field.isAllowNull()) {
				bufFields.append(" NOT NULL");
			}
		}

		if (bufFields.length() > 0) {
			if (jdbc.getDialect() == 0) {
				bufFields.insert(0, "(").append(")");
			}
			stm.executeUpdate(String.format("ALTER TABLE %s ADD %s", new Object[] { tableName, bufFields.toString() }));
		}
	}

	/**
	 * Reads the current key of the table from JDBC metadata under the connection user's schema and
	 * checks that every existing key column is a key member of the import. Example: current PK (A,
	 * B) with import PK (A) fails on B and throws CORE_E04099 listing both keys. A table with no
	 * key passes.
	 */
	public void verifyCompatibilityPrimaryKey(JdbcWrapper jdbc, CustomInstanceMetadata instance) throws Exception {
		DatabaseMetaData md = jdbc.getConnection().getMetaData();
		ResultSet rs = md.getPrimaryKeys(null, md.getUserName(), instance.getTableName());
		boolean isCompatible = true;
		StringBuffer pk = new StringBuffer();
		while (rs.next()) {
			String columName = rs.getString("COLUMN_NAME");
			if (!instance.hasPKMember(columName)) {
				isCompatible = false;
			}
			if (pk.length() > 0) {
				pk.append(", ");
			}
			pk.append(columName);
		}
		if (!isCompatible) {
			String pkImp = StringUtils.joinArray(instance.getTablePk().toArray(), ", ");
	
	
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04099",
					new IllegalStateException(String.format(
							"A tabela \"%s\" já existe no Banco de Dados e sua PK é incompatível com a importação.\nPK atual: [%s]\nPK importação:[%s]",
							new Object[] { instance.getTableName(), pk.toString(), pkImp })));
		}
	}

	/**
	 * Returns the table's columns keyed by name exactly as the driver reports them; the value maps
	 * are always empty, so callers only use the key set.
	 */
	private Map<String, Map<String, Object>> getFieldsFromTable(JdbcWrapper jdbc, String tableName) throws Exception {
		Map<String, Map<String, Object>> fields = new HashMap<String, Map<String, Object>>();
		DatabaseMetaData md = jdbc.getConnection().getMetaData();
		ResultSet rs = md.getColumns(null, md.getUserName(), tableName, null);
		while (rs.next()) {
			String columName = rs.getString("COLUMN_NAME");
			Map<String, Object> props = new HashMap<String, Object>();
			fields.put(columName, props);
		}
		return fields;
	}

	/**
	 * For each reference, adds to the referenced table the non-system fields whose names it lacks;
	 * columns already there are left as they are.
	 */
	private void createReferencedFields(JdbcWrapper jdbc, Statement stm, CustomInstanceMetadata instance)
			throws Exception {
		Collection<CustomReferenceMetadata> references = instance.getReferences();
		if (references != null && !references.isEmpty()) {
			for (CustomReferenceMetadata ref : references) {
				String tableName = ref.getTableName();
				Map<String, Map<String, Object>> fieldsFromTable = getFieldsFromTable(jdbc, tableName);

				Map<String, CustomFieldMetadata> fields = ref.getFields();
				Collection<CustomFieldMetadata> fieldsToAdd = new ArrayList<CustomFieldMetadata>();
				for (String localField : fields.keySet()) {
					CustomFieldMetadata field = (CustomFieldMetadata) fields.get(localField);
					if ((!field.isSystemField()) && (!fieldsFromTable.containsKey(field.getFieldName()))) {
						fieldsToAdd.add(field);
					}
				}
				addFieldsAtTable(jdbc, stm, tableName, fieldsToAdd);
			}
		}
	}

	/**
	 * Only adds columns missing from an existing table; existing columns are never dropped or
	 * altered, so type mismatches must be caught earlier by verifyInstanceConflicts.
	 */
	private void mergeTableStructure(JdbcWrapper jdbc, Statement stm, CustomInstanceMetadata instance)
			throws Exception {
		String tableName = instance.getTableName();
		Map<String, Map<String, Object>> fieldsFromTable = getFieldsFromTable(jdbc, tableName);
		// Keys the import fields by field name so each name is looked up once against the table's
		// columns.
		Map<String, CustomFieldMetadata> newFields = (Map<String, CustomFieldMetadata>) ReflectUtils
				.buildMapFromCollection(instance.getFields(), new ReflectUtils.KeyBuilder() {
					public Object build(Object item) {
						return ((CustomFieldMetadata) item).getFieldName();
					}
				});
		Collection<CustomFieldMetadata> fieldsToCreate = new ArrayList<CustomFieldMetadata>();
		for (CustomFieldMetadata f : newFields.values()) {
			if (!fieldsFromTable.containsKey(f.getFieldName())) {
				fieldsToCreate.add(f);
			}
		}
		addFieldsAtTable(jdbc, stm, tableName, fieldsToCreate);
	}

	/**
	 * Order matters for the user: module conflicts are reported first, then procedure conflicts,
	 * then column type mismatches; each check can stop the import before any DDL runs.
	 */
	private void executePreValidation(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities) throws Exception {
		verifyModuleConflict(jdbc, entities);
		verifyProcedureConflict(jdbc, entities);
		verifyInstanceConflicts(jdbc, entities);
	}

	/**
	 * Maps every public constant of java.sql.Types to its field name; used only to print readable
	 * type names in mismatch messages.
	 */
	public Map<Integer, String> getAllJdbcTypes() throws Exception {
		Map<Integer, String> result = new HashMap<Integer, String>();
		for (Field field : Types.class.getFields()) {
			result.put((Integer) field.get(null), field.getName());
		}
		return result;
	}

	/**
	 * Only update-type instances are checked, since their tables already exist. A field whose
	 * column is missing is not an error here; it is added later by mergeTableStructure.
	 */
	private void verifyInstanceConflicts(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities)
			throws Exception {
		Map<String, List<String>> fieldsProblems = new HashMap<String, List<String>>();
		Connection c = jdbc.getConnection();
		DatabaseMetaData dbmd = c.getMetaData();
		int fieldType = 0;
		Map<Integer, String> columnsTypes = getAllJdbcTypes();
		boolean hasProblems = false;
		for (CustomInstanceMetadata instance : entities) {
			boolean isUpdateForm = instance.isUpdate();
			if (isUpdateForm) {
				String tableName = instance.getTableName();
				List<String> columnsProblems = new ArrayList<String>();
				for (CustomFieldMetadata field : instance.getFields()) {
					String fieldName = field.getFieldName();
					// fieldType is the SQL type code of the field's declared data type; columnType
					// below is the DATA_TYPE reported by the driver, so both are java.sql.Types
					// codes.
					fieldType = FieldType.getType(field.getDataType()).getSqlType();
					ResultSet rs = dbmd.getColumns(null, dbmd.getUserName(), tableName, fieldName);
					if (rs.next()) {
						int columnType = rs.getInt("DATA_TYPE");
						boolean testaTiposFlow = false;

						// A few pairs count as compatible even though their codes differ. Example:
						// column 1 with field 12 passes, column 2 with field 4 passes, but column
						// 2 with field 12 is reported with both type names.
						testaTiposFlow = (columnType == 1) && (fieldType == 12) ? true
								: (columnType == 2) && (fieldType == 4) ? true
										: (columnType == -1) && (fieldType == 12) ? true
												: (columnType == -1) && (fieldType == 2005) ? true
														: (columnType == 8) && (fieldType == 6);
						if ((columnType != fieldType) && (!testaTiposFlow)) {
							hasProblems = true;
							columnsProblems.add(
									fieldName + "\r\nEsperado: " + (String) columnsTypes.get(Integer.valueOf(fieldType))
											+ "\r\nObtido: " + (String) columnsTypes.get(Integer.valueOf(columnType)));
						}
					}
				}

				if (!columnsProblems.isEmpty()) {
					fieldsProblems.put(tableName, columnsProblems);
				}
			}
		}
		// Every mismatch of every table is gathered before failing, so one BusinessException
		// (CORE_E06686) lists them all.
		if (hasProblems) {
			StringBuilder messageError = new StringBuilder();

			messageError.append("O processo não será importado.\r\n");
			messageError.append("A base utilizada para importar o processo, na(s) instância(s) ");
			messageError.append(StringUtils.joinArray(fieldsProblems.keySet().toArray(), ", "));
			messageError.append(
					" existe(m) campo(s) que possuem mesmo nome e são de tipos diferentes. ");
			messageError.append(
					"Caso deseje importar o processo, acesse a tela Dicionário de Dados e verifique na instância informada a configuração dos respectivos campos.\r\n");
			for (Map.Entry<String, List<String>> problem : fieldsProblems.entrySet()) {
				messageError.append("\r\n");
				String key = (String) problem.getKey();
				List<String> values = (List<String>) problem.getValue();

				messageError.append("Tabela " + key + "\r\n");
				messageError.append("Campos: ");
				for (Object value : values.toArray()) {
					messageError.append("\r\n- " + value.toString() + "\r\n");
				}

			}

			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E06686",
					new BusinessException(messageError.toString()));

		}
	}

	/**
	 * Skipped entirely when "ALL" has an answer; otherwise procedures that already have a per-name
	 * answer are left out of the check.
	 */
	private void verifyProcedureConflict(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities)
			throws Exception {
		if (this.conflictingProceduresSoluction.containsKey("ALL")) {
			return;
		}
		Collection<String> importedProcedures = new ArrayList<String>();
		for (CustomInstanceMetadata instance : entities) {
			for (ActionMetadata act : instance.getActions()) {
				// Actions and events without a procedure name are ignored; duplicates may be
				// listed and are simply checked again.
				if ((act.getProcedureName() == null)
						|| (this.conflictingProceduresSoluction.containsKey(act.getProcedureName())))
					continue;
				importedProcedures.add(act.getProcedureName());
			}

			for (ProgrammingEventMetadata evt : instance.getEvents()) {
				if ((evt.getProcedureName() == null)
						|| (this.conflictingProceduresSoluction.containsKey(evt.getProcedureName())))
					continue;
				importedProcedures.add(evt.getProcedureName());
			}

		}

		if (importedProcedures.isEmpty()) {
			return;
		}
		Element existingProceduresElem = new Element("existingProcedures");
		boolean hasConflicting = false;
		for (String procName : importedProcedures) {
			// Existence is tested one procedure at a time through DBObjectImporter.
			if (DBObjectImporter.procedureExists(procName, jdbc)) {
				Element procedureElem = new Element("procedure");
				XMLUtils.addAttributeElement(procedureElem, "procName", procName);
				existingProceduresElem.addContent(procedureElem);
				hasConflicting = true;
			}
		}
		// The client event lists the clashing procedures so the caller can register answers and
		// retry; the ServiceCanceledException stops this import.
		if ((hasConflicting) && (this.conflictExpetion)) {
			ServiceContext.getCurrent().addClientEvent("recurso.existente.na.importacao", existingProceduresElem);
			throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04100",
					new ServiceCanceledException());
		}
	}

	/**
	 * Same flow as the procedure check, but existing modules are found in TSIMOD by RESOURCEID
	 * with one IN query.
	 */
	private void verifyModuleConflict(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities) throws Exception {
		if (this.conflictingModulesSoluction.containsKey("ALL")) {
			return;
		}
		Collection<String> importedModules = new ArrayList<String>();
		for (CustomInstanceMetadata instance : entities) {
			for (ActionMetadata act : instance.getActions()) {
				String moduleResourceID = act.getModuleResourceID();
				if ((moduleResourceID == null) || (this.conflictingModulesSoluction.containsKey(moduleResourceID)))
					continue;
				importedModules.add(moduleResourceID);
			}

			for (ProgrammingEventMetadata evt : instance.getEvents()) {
				String moduleResourceID = evt.getModuleResourceID();
				if ((moduleResourceID == null) || (this.conflictingModulesSoluction.containsKey(moduleResourceID)))
					continue;
				importedModules.add(moduleResourceID);
			}

		}

		if (importedModules.isEmpty()) {
			return;
		}
		NativeSql queryModules = new NativeSql(jdbc);
		queryModules.appendSql("SELECT * FROM TSIMOD WHERE ");
		// The IN clause gets one placeholder per collected id, and the whole collection is bound
		// as its parameters.
		queryModules.appendSql(SQLUtils.buildINClause("RESOURCEID", importedModules.size()));
		queryModules.addParameter(importedModules);
		ResultSet rs = queryModules.executeQuery();
		Element existingModulesElem = new Element("existingModules");
		boolean hasConflictingModules = false;
		while (rs.next()) {
			Element moduleElem = new Element("module");
			XMLUtils.addAttributeElement(moduleElem, "resourceId", rs.getString("RESOURCEID"));
			XMLUtils.addAttributeElement(moduleElem, "codModulo", rs.getBigDecimal("CODMODULO"));
			XMLUtils.addAttributeElement(moduleElem, "descrModulo", rs.getString("DESCRMODULO"));
			existingModulesElem.addContent(moduleElem);
			hasConflictingModules = true;
		}
		// Returns normally when no module matched or when conflictExpetion is false.
		if ((hasConflictingModules) && (this.conflictExpetion)) {
			ServiceContext.getCurrent().addClientEvent("recurso.existente.na.importacao", existingModulesElem);
			throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04101",
					new ServiceCanceledException());
		}
	}

	/**
	 * Returns the instance names in the order processed. The first transaction must commit before
	 * the second starts, because the second loads entity metadata for tables the first created.
	 * Messages from both are merged into the messages field even when either fails.
	 */
	public Collection<String> createEntities(final Collection<CustomInstanceMetadata> entities,
			final boolean importedFromOracle, final Runnable actionTX) throws Exception {
		JapeSession.SessionHandle hnd = null;
		final MetadataExporter mttExporter = this;
		try {
			hnd = JapeSession.open();
			// execEnsuringTX runs the block in a transaction, so a thrown validation error or DDL
			// failure ends the whole first phase.
			hnd.execEnsuringTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();
						MetadataExporter.this.executePreValidation(jdbc, entities);
						// Extra procedures are created before any instance so that stored
						// procedures and triggers of the instances can rely on them.
						if(MetadataExporter.this.procs != null) {
							for(String procName:MetadataExporter.this.procs.keySet()) {
								DBObjectImporter.createProcedure(
										procName, MetadataExporter.this.procs.get(procName), jdbc, true);	
							}
							
						}
						
						
						// Per instance: referenced columns, then stored procedures, then the table
						// itself, then triggers; the table step either recreates or merges.
						for (CustomInstanceMetadata instance : entities) {
							Statement stm = jdbc.getConnection().createStatement();
							MetadataExporter.this.createReferencedFields(jdbc, stm, instance);
							instance.createStoredProcedures(jdbc, importedFromOracle, mttExporter);
							// A missing table is created; an existing one is dropped and recreated
							// only when the instance asks for recreation, otherwise its key is
							// checked and missing columns added.
							boolean existeAtDataBase = instance.existsAtDatabase(jdbc);
							if ((!existeAtDataBase) || (instance.isRecreate())) {
								if (existeAtDataBase) {
									MetadataExporter.this.removeDadosAntigos(stm, instance);
								}
								// A script carried by the instance wins; the generated CREATE
								// TABLE is the fallback when it is empty.
								String script = instance.getScript();
								if (StringUtils.isEmpty(script)) {
									script = instance.getCreateTableScript();
								}
								ClientInfo i = new ClientInfo();
								i.put("mensagem", instance.getTableName());
								i.put("tipo", "Tabela");
								i.put("detalhes", "Descrição: " + instance.getInstanceDescription());
								ClientInfo.addClientInfo(i);
								stm.executeUpdate(script);
							} else {
								MetadataExporter.this.verifyCompatibilityPrimaryKey(jdbc, instance);
								MetadataExporter.this.mergeTableStructure(jdbc, stm, instance);
							}

							// Triggers are applied only when the export's source dialect equals
							// this connection's dialect: 0 for an export whose URL contained
							// "oracle", 1 otherwise. Other triggers are reported as not imported.
							Collection<DBObjectImporter.TriggerScript> triggers = instance.getTriggers();
							if ((triggers != null) && (!triggers.isEmpty())) {
								int sourceDialect = importedFromOracle ? 0 : 1;
								int systemDialect = jdbc.getDialect();
								for (DBObjectImporter.TriggerScript t : triggers) {
									String triggerName = t.getName(instance.getTableName());
									// Kept triggers are skipped silently, with no client message.
									if((MetadataExporter.this.triggersToKeep != null) && (MetadataExporter.this.triggersToKeep.contains(triggerName))) {
										continue;
									}
									if (sourceDialect == systemDialect) {
										ClientInfo inf = new ClientInfo();
										inf.put("mensagem", t.getName(instance.getTableName()));
										inf.put("tipo", "Trigger");
										String s = t.getScript(instance.getTableName());
										try {
											 // A failed DROP is ignored so creation is still
											 // attempted when no trigger of that name exists yet.
											 try {
												stm.execute("DROP TRIGGER "+triggerName);
											}catch(Exception e) {
												
											}
											
											stm.executeUpdate(s);
										} catch (Exception e) {
											inf.put("detalhes", String.format("Não importada. Mensagem: %s",
													new Object[] { e.getMessage() }));
											inf.put("nivel", "erro");
											System.out.println("Trigger inválida na importação: " + s);
											e.printStackTrace();
										}
										ClientInfo.addClientInfo(inf);
										continue;
									}
									// Reached only on a dialect mismatch; the trigger is recorded
									// as an error message without running its script.
									ClientInfo inf = new ClientInfo();
									inf.put("mensagem", t.getName(instance.getTableName()));
									inf.put("tipo", "Trigger");
									inf.put("detalhes", String.format("Não importada."));
									inf.put("nivel", "erro");
									ClientInfo.addClientInfo(inf);
								}
							}
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} finally {
			// Read in finally so messages from a failed first phase still reach the caller.
			this.messages = ClientInfo.getClientInfo();
			JapeSession.close(hnd);
		}
		JapeSession.SessionHandle hnd2 = null;
		final Collection<String> entityNames = new ArrayList<String>();
		try {
			hnd2 = JapeSession.open();
			
			// The session property is set before the dictionary rows are written, while this
			// second session is open.
			JapeSession.putProperty("__IMPORTANDO_ENTIDADE__", Boolean.TRUE);
			final MetadataExporter exporter = this;
			hnd2.execEnsuringTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
					JdbcWrapper jdbc2 = null;
					try {
						jdbc2 = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc2.openSession();
						// Both existence queries reuse their statements across the loop; an action
						// or event whose instance name and description already exist is not saved
						// again.
						NativeSql queryExistsAction = new NativeSql(jdbc2);
						queryExistsAction.appendSql(
								"SELECT 1 FROM TSIBTA WHERE NOMEINSTANCIA = :NOMEINSTANCIA AND DESCRICAO = :DESCRICAO");
						queryExistsAction.setReuseStatements(true);
						NativeSql queryExistsEvent = new NativeSql(jdbc2);
						queryExistsEvent.appendSql(
								"SELECT 1 FROM TSIEVP WHERE NOMEINSTANCIA = :NOMEINSTANCIA AND DESCRICAO = :DESCRICAO");
						queryExistsEvent.setReuseStatements(true);
						// Update instances only get their field rows refreshed; others get a new
						// dictionary instance created.
						for (CustomInstanceMetadata instance : entities) {
							boolean isUpdateForm = instance.isUpdate();
							if (isUpdateForm) {
								CustomDataDictionaryManager.updateFieldsDDInstance(coreEntityFacade, instance, jdbc2);
							} else {
								CustomDataDictionaryManager.createDDInstance(coreEntityFacade, instance);
							}
							entityNames.add(instance.getInstanceName());
							EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
							for (ActionMetadata act : instance.getActions()) {
								queryExistsAction.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
								queryExistsAction.setNamedParameter("DESCRICAO", act.getDescription());
								if (queryExistsAction.executeQuery().next())
									continue;
								act.saveAtDatabase(dwfFacade, instance.getInstanceName(), exporter);
							}

							for (ProgrammingEventMetadata evt : instance.getEvents()) {
								queryExistsEvent.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
								queryExistsEvent.setNamedParameter("DESCRICAO", evt.getDescription());
								if (queryExistsEvent.executeQuery().next())
									continue;
								evt.saveAtDatabase(dwfFacade, instance.getInstanceName(), exporter);
							}

						}

						// Released only on the success path; the entity metadata loaded next
						// covers the names collected above.
						NativeSql.releaseResources(queryExistsAction);
						NativeSql.releaseResources(queryExistsEvent);
						// The new instances are loaded from the mge-dwf provider and registered in
						// the DWF facade so relationships and the caller action can use them in
						// this transaction.
						Collection<EntityMetaData> metadata = EntityLoadingUtils
								.loadAdditionalEntities(MetaDataProviderFactory.getInstance()
										.getMetaDataProvider("mge-dwf"), entityNames, false);
						for (EntityMetaData md : metadata) {
							EntityFacadeFactory.getDWFFacade().registryEntity(md);
						}
						// Relationships run after all instances are registered, because a
						// relationship may point at any instance of this import.
						for (CustomInstanceMetadata instance : entities) {
							CustomDataDictionaryManager.createDDRelationShip(jdbc2, coreEntityFacade, instance);
						}
						// In importMetadata this creates the menus, so a menu failure rolls back
						// the dictionary work of this phase.
						if (actionTX != null) {
							actionTX.run();
						}
					} finally {
						JdbcWrapper.closeSession(jdbc2);
					}
				}
			});
		} finally {
			// Appends the second phase's messages to those kept from the first phase.
			Collection<ClientInfo> m = ClientInfo.getClientInfo();
			if (m != null) {
				if (this.messages == null) {
					this.messages = m;
				} else {
					this.messages.addAll(m);
				}
			}

			JapeSession.close(hnd2);
		}

		return entityNames;
	}

	/**
	 * Removes the dictionary registration of the table, when TDDINS has a row for its name, then
	 * drops the view or table; quotes in the name are doubled inside the literal.
	 */
	public void removeDadosAntigos(final Statement stm, final CustomInstanceMetadata instance) throws Exception {

	

		final BigDecimal nuInstance = (BigDecimal) NativeSql.getBigDecimal("NUINSTANCIA", "TDDINS",
				" NOMETAB = '" + instance.getTableName().replace("'", "''") + "'");

		if (nuInstance != null) {
			TelasAdicionaisHelper.getInstance().removeUserTable(nuInstance, instance.getTableName(), true);
		}

		// A failed DROP is ignored, for example when the object is already gone, so recreation can
		// continue.
		try {
			StringBuffer queryDrop = new StringBuffer();
			queryDrop.append(" DROP ");
			queryDrop.append(instance.isView() ? " VIEW " : " TABLE ");
			queryDrop.append(instance.getTableName());
			stm.executeUpdate(queryDrop.toString());
		} catch (SQLException e) {
		}

	}

	/**
	 * Each menu is created under rootMenu and then logged without a path, so menu messages carry
	 * no "Caminho" details here.
	 */
	private void importMenu(JdbcWrapper jdbc, BigDecimal rootMenu, Collection<CustomMenuMetadata> allMenus,
			String entitySufix) throws Exception {
		for (CustomMenuMetadata menu : allMenus) {
			menu.create(jdbc, rootMenu, entitySufix);
			buildLogMenu(menu, new ArrayList<String>(), null);
		}
	}

	/**
	 * Element order follows HashMap iteration, so instance order in the file is not fixed.
	 */
	private Element buildInstancesElem() throws Exception {
		List<CustomInstanceMetadata> instances = new ArrayList<CustomInstanceMetadata>();
		instances.addAll(this.entitiesMap.values());
		Element instancesElem = new Element("instances");
		for (CustomInstanceMetadata ins : instances) {
			instancesElem.addContent(ins.buildElement());
		}
		return instancesElem;
	}

	/**
	 * Rebuilds all eight shared queries for this connection before loading; the root must exist or
	 * CORE_E07885 names its table, and related instances are then added recursively.
	 */
	private void loadInstance(JdbcWrapper jdbc, BigDecimal nuInstancia) throws Exception {
		this.instanceQuery = CustomInstanceMetadata.buildQuery(jdbc);
		this.instanceQuery.setReuseStatements(true);
		this.fieldsQuery = CustomFieldMetadata.buildQuery(jdbc);
		this.fieldsQuery.setReuseStatements(true);
		this.relationQuery = CustomRelationShipMetadata.buildQuery(jdbc);
		this.relationQuery.setReuseStatements(true);
		this.referencesQuery = CustomReferenceMetadata.buildQuery(jdbc);
		this.referencesQuery.setReuseStatements(true);
		this.propertiesQuery = CustomFieldMetadata.buildPropertiesQuery(jdbc);
		this.propertiesQuery.setReuseStatements(true);
		this.nuInstanceQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
		this.nuInstanceQuery.setReuseStatements(true);
		this.actionsQuery = ActionMetadata.buildQuery(jdbc);
		this.actionsQuery.setReuseStatements(true);
		this.eventsQuery = ProgrammingEventMetadata.buildQuery(jdbc);
		this.eventsQuery.setReuseStatements(true);
		// The one-argument overload loads triggers and does not filter not-nullable fields.
		CustomInstanceMetadata rootInstance = getInstance(nuInstancia);
		if (rootInstance == null) {
			String nomeTab = (String) NativeSql.getString("NOMETAB", "TDDINS", "NUINSTANCIA = " + nuInstancia);

			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07885",
					new IllegalStateException(i18n("tddtabNaoCriada", nomeTab, nuInstancia)));
		}
		// The root is stored before the recursion so a relationship pointing back to it does not
		// reload it.
		this.entitiesMap.put(rootInstance.getInstanceName(), rootInstance);
		addRelatedInstances(rootInstance);
	}

	private void loadAdditionalFields(JdbcWrapper jdbc, BigDecimal nuInstancia) throws Exception {
		loadAdditionalFields(jdbc, nuInstancia, null);
	}

	/**
	 * Loads only the additional fields of an instance, optionally filtered by domain, and marks it
	 * as an update of type "FN" so import merges columns instead of creating the table. An
	 * instance with nothing found is skipped without error.
	 */
	private void loadAdditionalFields(JdbcWrapper jdbc, BigDecimal nuInstancia, String domain) throws Exception {
		this.instanceQuery = CustomInstanceMetadata.buildQuery(jdbc, true, domain);
		this.instanceQuery.setReuseStatements(true);

		this.fieldsQuery = CustomFieldMetadata.buildQuery(jdbc, true);
		this.fieldsQuery.setReuseStatements(true);

		this.relationQuery = CustomRelationShipMetadata.buildQuery(jdbc, true, domain);
		this.relationQuery.setReuseStatements(true);

		this.referencesQuery = CustomReferenceMetadata.buildQuery(jdbc, true, domain);
		this.referencesQuery.setReuseStatements(true);

		this.propertiesQuery = CustomFieldMetadata.buildPropertiesQuery(jdbc);
		this.propertiesQuery.setReuseStatements(true);

		this.nuInstanceQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
		this.nuInstanceQuery.setReuseStatements(true);

		this.actionsQuery = ActionMetadata.buildQuery(jdbc);
		this.actionsQuery.setReuseStatements(true);

		this.eventsQuery = ProgrammingEventMetadata.buildQuery(jdbc);
		this.eventsQuery.setReuseStatements(true);

		// Filtering is on here: any additional field that does not accept nulls aborts the export
		// with CORE_E06687.
		CustomInstanceMetadata rootInstance = getInstance(nuInstancia, false, true, domain);
		if (rootInstance == null) {
			return;
		}
		rootInstance.setTipoForm("FN");
		rootInstance.setIsUpdate(true);
		this.entitiesMap.put(rootInstance.getInstanceName(), rootInstance);
		addRelatedInstances(rootInstance);
	}

	/**
	 * Depth-first walk over relationships that need a database unit; a target already in
	 * entitiesMap is neither reloaded nor walked again.
	 */
	private void addRelatedInstances(CustomInstanceMetadata node) throws Exception {
		Collection<CustomRelationShipMetadata> relationShip = node.getRelationShip();
		if (relationShip != null) {
			for (CustomRelationShipMetadata rel : relationShip) {
				String target = rel.getEntityName();
				if ((rel.needDBUnit()) && (!this.entitiesMap.containsKey(target))) {
					CustomInstanceMetadata child = getInstance(
							CustomDataDictionaryManager.getNuInstancia(this.nuInstanceQuery, target));

					this.entitiesMap.put(target, child);
					addRelatedInstances(child);
				}
			}
		}
	}

	private CustomInstanceMetadata getInstance(BigDecimal nuInstancia) throws Exception {
		return getInstance(nuInstancia, true);
	}

	private CustomInstanceMetadata getInstance(BigDecimal nuInstancia, boolean loadTrigger) throws Exception {
		return getInstance(nuInstancia, true, false);
	}

	private CustomInstanceMetadata getInstance(BigDecimal nuInstancia, boolean loadTrigger,
			boolean filterNotNullableFields) throws Exception {
		return getInstance(nuInstancia, loadTrigger, filterNotNullableFields, null);
	}

	/**
	 * Fills one instance from the shared queries in a fixed order: base row, key members, fields
	 * and properties, relationships, references, related field sizes, actions, events. The queries
	 * must have been built by loadInstance or loadAdditionalFields first.
	 */
	private CustomInstanceMetadata getInstance(BigDecimal nuInstancia, boolean loadTrigger,
			boolean filterNotNullableFields, String domain) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		CustomInstanceMetadata instance = new CustomInstanceMetadata(null);
		this.instanceQuery.setNamedParameter("NUINSTANCIA", nuInstancia);
		if (domain != null) {
			this.instanceQuery.setNamedParameter("domain", domain);
		}
		// When the query finds no row the instance keeps a null name, which is how "not found" is
		// reported as null below.
		instance.load(this.instanceQuery.executeQuery(), dwfEntityFacade.getJdbcWrapper(), loadTrigger);
		if (instance.getInstanceName() == null) {
			return null;
		}

		// Key members come from the DAO of the parent entity name derived from the instance name.
		EntityDAO dao = dwfEntityFacade.getDAOInstance(
				DataDictionaryUtils.getNomeEntidadePai(instance.getInstanceName()));
		EntityKey pk = dao.getEntity().getEntityKey();
		for (EntityKeyMember m : pk.getMembers()) {
			instance.addPKMember(m.getFieldName());
		}
		this.fieldsQuery.setNamedParameter("NOMETAB", instance.getTableName());
		this.propertiesQuery.setNamedParameter("NOMETAB", instance.getTableName());
		this.propertiesQuery.setReuseStatements(true);

		// Filled by CustomFieldMetadata.build with fields that refuse nulls; only read when
		// filtering is on.
		List<String> notNullableFields = new ArrayList<String>();
		CustomFieldMetadata.build(instance, this.fieldsQuery.executeQuery(), this.propertiesQuery,
				dao.getSQLProvider().getAllFieldsByName(), notNullableFields);

		if ((filterNotNullableFields) && (!notNullableFields.isEmpty())) {

			StringBuilder messageErrorNotNullable = new StringBuilder();
			messageErrorNotNullable.append("O(s) campo(s) ");
			messageErrorNotNullable.append(StringUtils.joinArray(notNullableFields.toArray(), ", "));
			messageErrorNotNullable.append(" da tabela " + instance.getTableName());
			messageErrorNotNullable.append(" não podem ser exportados pois não aceitam valores nulos.");

			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E06687",
					new BusinessException(messageErrorNotNullable.toString()));
		}

		// The domain parameter is only bound when given; the queries built without a domain are
		// used with it unset.
		this.relationQuery.setNamedParameter("NUINSTANCIA", nuInstancia);
		if (domain != null) {
			this.relationQuery.setNamedParameter("domain", domain);
		}
		CustomRelationShipMetadata.build(instance, this.relationQuery.executeQuery());
		this.referencesQuery.setNamedParameter("NUINSTANCIA", nuInstancia);
		if (domain != null) {
			this.referencesQuery.setNamedParameter("domain", domain);
		}
		CustomReferenceMetadata.build(instance, this.referencesQuery.executeQuery(), this.propertiesQuery);
		// For each local field of a relationship, the size is copied from the target column so the
		// exported column matches the column it points to.
		if (instance.getRelationShip() != null) {
			for (CustomRelationShipMetadata rel : instance.getRelationShip()) {
				EntityDAO targetDao = DataDictionaryUtils.getDao(rel.getEntityName(), dwfEntityFacade);
				Map<String, EntityPropertyDescriptor> targetFields = targetDao.getSQLProvider()
						.getAllFieldsByName();

				for (String localField : rel.getFields().keySet()) {
					CustomFieldMetadata fieldMD = instance.getFieldByName(localField);
					if (fieldMD != null) {
						String targetField = (String) rel.getFields().get(localField);

						EntityPropertyDescriptor targetEpd = (EntityPropertyDescriptor) targetFields
								.get(targetField);
						// getIntegerSize returns null for type codes it does not list, which then
						// clears the size.
						fieldMD.setSize(getIntegerSize(targetEpd.getColumnMetadata()));
					}
				}
			}
		}
		// Actions and events are loaded by instance name, not by number, and get this exporter for
		// their own lookups.
		this.actionsQuery.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
		ActionMetadata.build(instance, this.actionsQuery.executeQuery(), dwfEntityFacade.getJdbcWrapper(), this);
		this.eventsQuery.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
		ProgrammingEventMetadata.build(instance, this.eventsQuery.executeQuery(), dwfEntityFacade.getJdbcWrapper(),
				this);
		return instance;
	}

	/**
	 * The exportInfo block records time, system version, default charset and connection details;
	 * its urlConnection is what importedFromOracle reads at import time.
	 */
	private Element buildMetadataElement(JdbcWrapper jdbc) throws Exception {
		Element metadata = new Element("metadata");
		Element exportInfoElement = new Element("exportInfo");
		XMLUtils.addContentElement(exportInfoElement, "exportTime",
				TimeUtils.buildPrintableTimestamp(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss").toString());
		XMLUtils.addContentElement(exportInfoElement, "systemVersion", SystemProperties.asString("versao"));
		XMLUtils.addContentElement(exportInfoElement, "systemCharSet", Charset.defaultCharset().displayName());
		
		Element dbMetadataElem = new Element("dbMetadata");
		// Opens a session on the given wrapper, which the caller's wrapper keeps after this method
		// returns.
		jdbc.openSession();
		DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
		XMLUtils.addContentElement(dbMetadataElem, "dbUser", dbMetadata.getUserName());
		XMLUtils.addCDATAContentElement(dbMetadataElem, "urlConnection", dbMetadata.getURL());
		XMLUtils.addCDATAContentElement(dbMetadataElem, "jdbcDriver",
				dbMetadata.getDriverName() + " " + dbMetadata.getDriverVersion());
		XMLUtils.addCDATAContentElement(dbMetadataElem, "DBMS",
				dbMetadata.getDatabaseProductName() + " - " + dbMetadata.getDatabaseProductVersion());
		exportInfoElement.addContent(dbMetadataElem);
		metadata.addContent(exportInfoElement);
		return metadata;
	}

	/**
	 * Null until createEntities has run; afterwards holds the messages of both of its phases.
	 */
	public Collection<ClientInfo> getClientInfo() {
		return this.messages;
	}

	/**
	 * Exports one instance with all instances reachable through its relationships, packaged as a
	 * zip SessionFile named fileName.
	 */
	public SessionFile exportCustomEntity(JdbcWrapper jdbc, BigDecimal nuInstancia, String fileName) throws Exception {
		Element metadata = buildMetadataElement(jdbc);
		metadata.addContent(buildCustomEntitiesElem(jdbc, nuInstancia));
		return buildPackage(metadata, fileName);
	}
	
	/**
	 * Adds to entitiesMap without clearing it, so several calls can accumulate instances before
	 * exportCustomFromEntity writes them; the queries are released at the end of each call.
	 */
	public void exportCustomFromFieldEntity(JdbcWrapper jdbc, BigDecimal nuInstancia, String domain) throws Exception {
		loadAdditionalFields(jdbc, nuInstancia, domain);
		closeSql();
	}
	
	/**
	 * Each query is released only if it was built.
	 */
	public void closeSql() {
		closeSql(this.instanceQuery);
		closeSql(this.fieldsQuery);
		closeSql(this.relationQuery);
		closeSql(this.referencesQuery);
		closeSql(this.propertiesQuery);
		closeSql(this.nuInstanceQuery);
		closeSql(this.actionsQuery);
		closeSql(this.eventsQuery);
		
	}
	
	private void closeSql(NativeSql sql) {
		if(sql != null) {
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * Writes whatever entitiesMap holds at this point, normally filled by earlier
	 * exportCustomFromFieldEntity calls.
	 */
	public byte[] exportCustomFromEntity(JdbcWrapper jdbc) throws Exception {
		Element metadata = buildMetadataElement(jdbc);
		metadata.addContent(buildInstancesElem());
		
		String fileName = UIDGenerator.getNextID();
		return buildFile(metadata, fileName);
	}
	
	/**
	 * Same zip layout as buildPackage, but returns raw bytes; the fileName argument does not
	 * affect the output.
	 */
	private byte[] buildFile(Element metadata, String fileName) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bout);

		out.putNextEntry(new ZipEntry("metadata.xml"));
		Document doc = new Document(metadata);
		Format format = Format.getPrettyFormat();
		// ISO-8859-1 is both declared in the XML header and used to encode the written bytes.
		format.setEncoding("ISO-8859-1");
		XMLOutputter outter = new XMLOutputter(format);
		outter.output(doc, out);
		out.closeEntry();
		// Each jar goes under a folder named by its module hash, the layout that unpackMetadata
		// splits on "/".
		if (this.jarsByModule != null) {
			for (String moduleHash : this.jarsByModule.keySet()) {
				Collection<SessionFile> module = (Collection<SessionFile>) this.jarsByModule.get(moduleHash);
				for (SessionFile f : module) {
					out.putNextEntry(new ZipEntry(moduleHash + "/" + f.getName()));
					out.write(f.get());
					out.closeEntry();
				}
			}
		}
		
		out.close();		
		return bout.toByteArray();
	}

	/**
	 * Launcher menus produce one "Pasta" message per ancestor folder, top-down and once per
	 * description via mappedFolders, then one "Menu" message; other menus recurse into their
	 * children, extending the path.
	 */
	private void buildLogMenu(CustomMenuMetadata menuBase, Collection<String> mappedFolders, String path) {
		if (menuBase.isTALaucher()) {
			CustomMenuMetadata folder = menuBase;

			// The stack reverses the parent chain so the outermost folder is logged first.
			Stack<CustomMenuMetadata> folders = new Stack<CustomMenuMetadata>();
			while ((folder = folder.getParent()) != null) {
				folders.push(folder);
			}
			while (!folders.isEmpty()) {
				folder = (CustomMenuMetadata) folders.pop();
				String folderDescr = folder.getDescription();
				if (!mappedFolders.contains(folderDescr)) {
					mappedFolders.add(folderDescr);
					ClientInfo ci = new ClientInfo();
					ci.put("tipo", "Pasta");
					ci.put("mensagem", folderDescr);
					ClientInfo.addClientInfo(ci);
				}
			}
			ClientInfo ci = new ClientInfo();
			ci.put("tipo", "Menu");
			// A null path means no "Caminho" detail; an empty path means the launcher is the root
			// and is shown as "Raiz".
			if (path != null) {
				ci.put("detalhes", "Caminho: " + (path.length() == 0 ? "Raiz" : path));
			}
			ci.put("mensagem", menuBase.getDescription());
			ClientInfo.addClientInfo(ci);
		} else {
			// A non-launcher without children logs nothing.
			Collection<CustomMenuMetadata> children = menuBase.getChildren();
			if ((children != null) && (!children.isEmpty())) {
				// Example: packModule starts with "", root "A" makes the path "A", child folder
				// "B" makes "A » B", and a launcher under B is logged with "Caminho: A » B".
				if (path != null) {
					if (path.length() > 0) {
						path = path + " \u00bb ";
					}
					path = path + menuBase.getDescription();
				}

				for (CustomMenuMetadata m : children) {
					buildLogMenu(m, mappedFolders, path);
				}
			}
		}
	}

	/**
	 * The process element is added first and its menus are appended under it; then every entity
	 * and additional-field instance of the process is loaded into a fresh entitiesMap before the
	 * instances element is written.
	 */
	public SessionFile packProcess(JdbcWrapper jdbc, BigDecimal nuPrn, BigDecimal versao, String fileName)
			throws Exception {
		Element metadata = buildMetadataElement(jdbc);
		ProcessMetadata prn = ProcessMetadata.load(jdbc, nuPrn, versao, this);
		metadata.addContent(prn.buildElement());

		for (CustomMenuMetadata m : prn.getMenus()) {
			((Element) metadata.getChild("process")).addContent(m.buildElement());
		}
		NativeSql instanceNameQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
		instanceNameQuery.setReuseStatements(true);
		this.entitiesMap = new HashMap<String, CustomInstanceMetadata>();
		for (BigDecimal nuInstancia : prn.getAllEntities()) {
			// Each entity is loaded with its relationships; an instance reached earlier is loaded
			// again and replaces the earlier entry.
			loadInstance(jdbc, nuInstancia);
		}
		for (BigDecimal nuInstancia : prn.getAdditionalFields()) {
			loadAdditionalFields(jdbc, nuInstancia);
		}
		metadata.addContent(buildInstancesElem());
		return buildPackage(metadata, fileName);
	}

	/**
	 * Returns null when the menu tree has no content; otherwise logs menus, tables and triggers as
	 * client messages and packages the menu plus every entity it uses.
	 */
	public SessionFile packModule(JdbcWrapper jdbc, BigDecimal rootMenu, String fileName) throws Exception {
		Element metadata = null;
		CustomMenuMetadata menu = CustomMenuMetadata.build(jdbc, rootMenu);
		if (menu.hasContent()) {
			buildLogMenu(menu, new ArrayList<String>(), "");
			metadata = buildMetadataElement(jdbc);
			metadata.addContent(menu.buildElement());
		}
		if (metadata != null) {
			NativeSql instanceNameQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
			instanceNameQuery.setReuseStatements(true);
			this.entitiesMap = new HashMap<String, CustomInstanceMetadata>();
			// Entities already loaded, directly or through another entity's relationships, are
			// skipped.
			for (String entitiName : menu.getAllEntities()) {
				if (!this.entitiesMap.containsKey(entitiName)) {
					BigDecimal nuInstancia = CustomDataDictionaryManager.getNuInstancia(instanceNameQuery, entitiName);
					loadInstance(jdbc, nuInstancia);
				}
			}
			for (CustomInstanceMetadata i : this.entitiesMap.values()) {
				ClientInfo ci = new ClientInfo();
				ci.put("tipo", "Tabela");
				ci.put("mensagem", i.getTableName());
				ClientInfo.addClientInfo(ci);
				Collection<DBObjectImporter.TriggerScript> triggers = i.getTriggers();
				if ((triggers != null) && (!triggers.isEmpty())) {
					for (DBObjectImporter.TriggerScript t : triggers) {
						ClientInfo inf = new ClientInfo();
						inf.put("mensagem", t.getName(i.getTableName()));
						inf.put("tipo", "Trigger");
						ClientInfo.addClientInfo(inf);
					}
				}
			}
			metadata.addContent(buildInstancesElem());
			return buildPackage(metadata, fileName);
		}
		return null;
	}

	/**
	 * Writes metadata.xml first, then the jars, and wraps the zip bytes in a SessionFile named
	 * fileName with type application/zip.
	 */
	private SessionFile buildPackage(Element metadata, String fileName) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bout);

		out.putNextEntry(new ZipEntry("metadata.xml"));
		Document doc = new Document(metadata);
		Format format = Format.getPrettyFormat();
		format.setEncoding("ISO-8859-1");
		XMLOutputter outter = new XMLOutputter(format);
		outter.output(doc, out);
		out.closeEntry();
		if (this.jarsByModule != null) {
			for (String moduleHash : this.jarsByModule.keySet()) {
				Collection<SessionFile> module = (Collection<SessionFile>) this.jarsByModule.get(moduleHash);
				for (SessionFile f : module) {
					out.putNextEntry(new ZipEntry(moduleHash + "/" + f.getName()));
					out.write(f.get());
					out.closeEntry();
				}
			}
		}
		out.close();
		return SessionFile.createSessionFile(fileName, "application/zip", bout.toByteArray());
	}

	/**
	 * Digests the string's bytes in the platform default charset and returns them through
	 * StringUtils.toHexString; the same input always yields the same module key.
	 */
	public String getMD5Identifier(String source) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return StringUtils.toHexString(md5.digest(source.getBytes()));
	}

	/**
	 * Codes 2, 3 and 4 use the column size from the metadata, code 5 always gives 5, and any other
	 * code returns null.
	 */
	private BigDecimal getIntegerSize(DBColumnMetadata metadata) {
		switch (metadata.getSqlDataType()) {
		case 2:
		case 3:
			return new BigDecimal(metadata.getColumnSize());
		case 4:
			return new BigDecimal(metadata.getColumnSize());
		case 5:
			return new BigDecimal(5);
		}
		return null;
	}

	public static String i18n(String key) {
		return i18n(key, (Object[]) null);
	}

	/**
	 * Looks the key up in the bundle bound to this class, passing params for substitution.
	 */
	public static String i18n(String key, Object... params) {
		return I18nServerSideBundle.getString(key, MetadataExporter.class, params);
	}
	
	/**
	 * A second body for the same name replaces the first.
	 */
	public void addProc(String procName, String body) {
		if(procs == null) {
			this.procs = new HashMap<String,String>();
		}
		
		this.procs.put(procName, body);
	}
}

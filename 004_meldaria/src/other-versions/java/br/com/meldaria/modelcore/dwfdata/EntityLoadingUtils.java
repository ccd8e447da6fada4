/*
 * Builds JAPE entity metadata from the data-dictionary tables (TDDINS, TDDTAB, TDDCAM, TDDPCO,
 * TDDLIG and related) read over JDBC. configureEntity drives the main path: it reads the instance
 * row, checks that the table exists, builds a DynamicField per dictionary column, picks a
 * presentation field, defines the key and its generator, attaches references and records a load
 * time. loadAdditionalEntities finds extension or additional instances and delegates their
 * construction to DataDictionaryUtils. All state sits in static maps filled by the static block or
 * lazily on first use. Each private helper works on a connection opened and closed by its caller.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.KeyGeneratorRuntimeConfig;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.metadata.MetaDataLoadCanceledException;
import br.com.meldaria.jape.metadata.MetaDataLoadException;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.modelcore.dwfdata.keygen.OrdemServicoKeyGen;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.listeners.DataTransformerAdapter;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.dwfdata.listeners.TabelasAdicionaisDefaultListener;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FieldType;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.concurrent.LazyReference;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import bsh.Interpreter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Static helpers only. Entity-load times, primary-key lists, key-generator class names and the
 * JAPE_DATA_DS existence flag are shared across every caller for the life of the class.
 */
public class EntityLoadingUtils {

	/**
	 * TDDPCO property name read for the numbering field; a value of "S" makes the TgfNumKeyGen
	 * created in defineEntityKey automatic-only.
	 */
	private final static String AUTOMATIC_ONLY_KEY_GEN = "AutomaticOnlyKeyGen";
	private static InitialContext jndiCtx;
	/**
	 * Maps a table name to the class name of its key generator. Only TCSOSE is registered, and it
	 * is consulted only for numbering types other than "A" that have no key script.
	 */
	private static Map keygenNamesByTable;
	/**
	 * Upper-cased table name mapped to the System.currentTimeMillis() of its last successful
	 * configureEntity. Reads and writes synchronize on the map itself.
	 */
	private static Map entityLoadTimeByTable;
	/**
	 * Null until the first discoverDatasourceForData call. It then holds whether JAPE_DATA_DS
	 * exists, so the catalog lookup runs once per class load.
	 */
	private static Boolean japeDatasourceTableExists;
	private static Pattern formFilterPattern = Pattern.compile("@form-filter\\[([^]]*)\\]");
	/**
	 * Filled only when the system property jape.enable.pre.load.pk is true. Maps each table name
	 * to a TreeMap of key position to column name.
	 */
	private static Map<String,Map> pkMembersByTable;

	static {
		// Any failure here, such as the InitialContext constructor throwing, is registered as
		// CORE_E02856 and rethrown with its cause, so the class fails to initialize.
		try {
			entityLoadTimeByTable = new HashMap();
			keygenNamesByTable = new HashMap();
			keygenNamesByTable.put("TCSOSE", OrdemServicoKeyGen.class.getName());
			
			pkMembersByTable = new HashMap<>();
			jndiCtx = new InitialContext();
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02856", new IllegalStateException(e.getMessage()));
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Looks up the TSIPAR row whose key matches "APRES." plus the table name, ignoring case, for
	 * user 0. For table TGFPRO the key is "APRES.TGFPRO". An empty TEXTO is returned as null,
	 * which makes configureEntity fall back to the dictionary.
	 */
	public static String getPresentatioFieldFromParam(Connection c, String tableName) throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;


		try {
			pstm = c.prepareStatement(
					"SELECT TEXTO FROM TSIPAR WHERE UPPER(CHAVE) = UPPER(?) AND CODUSU = 0");
			pstm.setString(1, "APRES." + tableName);
			rset = pstm.executeQuery();

			String campoApresentacao = null;
			if (rset.next()) {
				campoApresentacao = StringUtils.getEmptyAsNull(rset.getString(1));
			}

			return campoApresentacao;
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeStatement(pstm);
		}
	}
	
	/**
	 * Step order matters. Instance info must exist before fields are read. The
	 * data-source-for-data is set before defineEntityKey, because the "A" numbering branch checks
	 * getDatasourceForData(). Fields are attached before references are added.
	 */
	public static void configureEntity(EntityMetaData entity) throws MetaDataLoadException {
		Connection c = null;
		try {
			// This method owns the connection and closes it in the finally block; every helper
			// called below reuses it.
			c = JapeSession.openJDBCConnection(entity.getDataSource(), getDataSource(entity));
			InstanceInfo instanceInfo = buildInstanceInfo(entity.getName(), c);
			if (instanceInfo == null) {
				throw (MetaDataLoadCanceledException)SKError.registry(TSLevel.ERROR, "CORE_E02858", new MetaDataLoadCanceledException("Não existe instância configurada no banco de dados: " + entity.getFullName()));
			}
			entity.setView(DataDictionaryUtils.tabelaEhView(instanceInfo.tableName));
			// A missing table cancels loading instead of failing it, so callers can tell it apart
			// from other errors through the separate catch below.
			if (!tableExistsAtDatabase(c, instanceInfo.tableName)) {
				throw (MetaDataLoadCanceledException)SKError.registry(TSLevel.ERROR, "CORE_E02859", new MetaDataLoadCanceledException("A tabela '" + instanceInfo.tableName + "' não existe no banco de dados."));
			}
			if (entity.getDescription() == null) {
				entity.setDescription(instanceInfo.descricao);
			}
			// Keyed by NUCAMPO. Additional, non-calculated columns absent from the database have
			// already been left out.
			Map fields = getFieldsForTable(instanceInfo, c);
			if (fields.isEmpty()) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02860", new IllegalStateException("Não foram encontradas definições de campos para a entidade '" + entity.getName() + "' tabela '" + instanceInfo.tableName + "'."));
			}
			String campoApresentacao = getPresentatioFieldFromParam(c, instanceInfo.tableName);
			// Fallback: the field with the highest NUCAMPO among those marked APRESENTACAO = 'S'
			// whose ADICIONAL flag equals the table's, with null treated as 'N'. A non-additional
			// table therefore only picks non-additional fields. The result stays null if none
			// match.
			if (campoApresentacao == null) {
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT ");
				buf.append("     RTRIM(NOMECAMPO) ");
				buf.append(" FROM ");
				buf.append("     TDDCAM CAM ");
				buf.append("     INNER JOIN TDDTAB TAB ON TAB.NOMETAB = CAM.NOMETAB ");
				buf.append(" WHERE ");
				buf.append("     CAM.NOMETAB = ? AND ");
				buf.append("     CAM.NUCAMPO = ");
				buf.append("         (SELECT ");
				buf.append("               MAX(NUCAMPO) ");
				buf.append("          FROM ");
				buf.append("               TDDCAM CAM2 ");
				buf.append("          WHERE ");
				buf.append("               nullValue(CAM2.ADICIONAL, 'N') = nullValue(TAB.ADICIONAL, 'N') AND ");
				buf.append("               CAM2.NOMETAB = CAM.NOMETAB AND ");
				buf.append("               CAM2.APRESENTACAO = 'S' ");
				buf.append("          )");

				// Rewrites the nullValue macro into the current dialect's syntax before the
				// statement is prepared.
				MacroTranslator.translate(EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect(), buf);


				PreparedStatement pstm = c.prepareStatement(buf.toString());
				pstm.setString(1, instanceInfo.tableName);
				ResultSet rset = pstm.executeQuery();
				if (rset.next()) {
					campoApresentacao = rset.getString(1);
				}
				rset.close();
				pstm.close();
			}
			
			// Copies the orderBy and limit instance properties onto the entity when they are
			// non-empty.
			getPropNameAndValue(entity, c, instanceInfo);
			
			// Every table except TSIPAR gets the DataTransformerAdapter.
			if (!"TSIPAR".equals(instanceInfo.tableName.toUpperCase())) {
				entity.setDataTransformerName(DataTransformerAdapter.class.getName());
			}
			entity.setPresentationFieldName(campoApresentacao);
			// Sets the data source only when JAPE_DATA_DS names one for this entity; otherwise the
			// entity keeps its default.
			String dsForData = discoverDatasourceForData(entity.getName(), c);
			if (dsForData != null) {
				entity.setDatasourceForData(dsForData);
			}
			// One DynamicObject per entity, placed under the main object name. Every field is
			// parented to it before being added.
			DynamicObject object = new DynamicObject(entity.getMainObject(), instanceInfo.tableName);
			object.setParentObject(entity);
			entity.addEntityObject(object);
			Iterator iterator = fields.entrySet().iterator();
			while (iterator.hasNext()) {
				DynamicField field = (DynamicField)((Map.Entry)iterator.next()).getValue();
				field.setParentObject(object);
				object.addField(field);
			}
			// Runs after the fields exist, because a key on the numbering column resolves its name
			// through the fields map.
			defineEntityKey(entity, instanceInfo, fields, c);
			Collection references = getReferencesForInstance(entity.getName(), c);
			Iterator refIterator = references.iterator();
			while (refIterator.hasNext()) {
				entity.addEntityReference((EntityReference)refIterator.next());
			}
			// Newlines and tabs are stripped before the expression becomes the entity criteria;
			// blank or null expressions set no criteria.
			if (StringUtils.getEmptyAsNull(instanceInfo.expression) != null) {
				StringUtils su = new StringUtils(instanceInfo.expression);
				su.deleteChars('\n');
				su.deleteChars('\t');
				DynamicEntityCriteria criteria = new DynamicEntityCriteria(su.toString());
				entity.setEntityCriteria(criteria);
			}
			// Recorded only after every earlier step succeeded, and under the upper-cased name, so
			// getEntityLoadTimeByTable matches regardless of case.
			synchronized (entityLoadTimeByTable) {
				entityLoadTimeByTable.put(instanceInfo.tableName.toUpperCase(), new Long(System.currentTimeMillis()));
			}
		} catch (MetaDataLoadCanceledException e) {
			throw e;
		} catch (Exception e) {
			MetaDataLoadException error = (MetaDataLoadException)SKError.registry(TSLevel.ERROR, "CORE_E02857", new MetaDataLoadException(e.getMessage()));
			error.initCause(e);
			throw error;
		} finally {
			// Close errors are swallowed so they cannot replace an exception already thrown from
			// the try block.
			if (c != null) {
				try {
					c.close();
				} catch (Exception exception) {}
			}
		}
	}

	/**
	 * Reads every TDDPIN property row for the instances on this table.
	 * DataDictionaryUtils.configureParams turns the rows into a name-to-value map using empty
	 * prefixes.
	 */
	private static void getPropNameAndValue(EntityMetaData entity, Connection c, InstanceInfo instanceInfo)
			throws Exception, SQLException {
		PreparedStatement pstm = null;
		ResultSet rset = null;

		try {
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT ");
			buf.append("   PROP.* ");
			buf.append(" FROM TDDINS INS ");
			buf.append("     INNER JOIN TDDPIN PROP ON (INS.NUINSTANCIA = PROP.NUINSTANCIA) ");
			buf.append(" WHERE INS.NOMETAB = ? ");

			pstm = c.prepareStatement(buf.toString());
			pstm.setString(1, instanceInfo.tableName);
			rset = pstm.executeQuery();

			Map<String,String> objectValues = new HashMap<String,String>();
			objectValues = DataDictionaryUtils.configureParams(rset, objectValues, "", "");
			setProperty(entity, objectValues, "orderBy");
			setProperty(entity, objectValues, "limit");

		} finally {
			rset.close();
			pstm.close();
		}
	}

	/**
	 * Adds the property only when its value is not the empty string.
	 */
	private static void setProperty(EntityMetaData entity, Map<String, String> objectValues, String fieldName) {
		if (!objectValues.get(fieldName).equals("")) {
			entity.addProperty(fieldName, objectValues.get(fieldName));
		}
	}

	/**
	 * Returns null when JAPE_DATA_DS is absent or has no row for the entity. Otherwise it returns
	 * DSNAME with "java:/" prepended when missing: "MyDS" becomes "java:/MyDS", while "java:/MyDS"
	 * is kept as is.
	 */
	private static String discoverDatasourceForData(String name, Connection c) throws Exception {
		if (japeDatasourceTableExists == null) {
			DatabaseMetaData md = c.getMetaData();
			// The table is searched in the schema of the connection's user only.
			ResultSet rset = md.getTables(null, md.getUserName(), "JAPE_DATA_DS", null);
			japeDatasourceTableExists = Boolean.valueOf(rset.next());
			rset.close();
		}
		String result = null;
		if (japeDatasourceTableExists.booleanValue()) {
			PreparedStatement stm = c.prepareStatement("SELECT DSNAME FROM JAPE_DATA_DS WHERE ENTITY = ?");
			stm.setString(1, name);
			ResultSet rset = stm.executeQuery();
			if (rset.next()) {
				result = rset.getString(1);
				if (!result.startsWith("java:/")) {
					result = "java:/" + result;
				}
			}
			stm.close();
		}
		return result;
	}

	/**
	 * Returns 0 for a table never loaded through configureEntity; the lookup upper-cases the name
	 * to match the stored key.
	 */
	public static long getEntityLoadTimeByTable(String table) {
		long loadTime;
		synchronized (entityLoadTimeByTable) {
			Long cachedTime = (Long)entityLoadTimeByTable.get(table.toUpperCase());
			loadTime = (cachedTime == null) ? 0L : cachedTime.longValue();
		}
		return loadTime;
	}

	/**
	 * Same as the three-argument form with no destination filter, so references to every
	 * destination are returned.
	 */
	public static Collection getReferencesForInstance(String instanceName, Connection c) throws Exception {
		return getReferencesForInstance(instanceName, c, null);
	}

	/**
	 * Each result row is one field pair of a link, and rows are grouped by destination id (column
	 * 1) into one DynamicReference. Columns used: 2 destination instance, 3 destination table, 4/5
	 * origin/destination field, 6 join type, 7-9 cascade flags, 10 TDDLIG criterion, 11 parent
	 * instance, 12 required flag, 13 condition, 14/15 additional flags, 16 origin-required flag,
	 * 17 origin table, 18 TSILIG expression, 19/20 origin/destination domain.
	 */
	public static Collection getReferencesForInstance(String instanceName, Connection c, String targetInstanceName)
			throws Exception {
		PreparedStatement pstm = null;
		try {
			StringBuffer buf = new StringBuffer();
			Map referencesByDest = new HashMap();
			Collection params = new ArrayList();
			buf.append("SELECT ");
			buf.append("LIG.NUINSTDEST, ");
			buf.append("RTRIM(INSDES.NOMEINSTANCIA), ");
			buf.append("RTRIM(INSDES.NOMETAB), ");
			buf.append("RTRIM(CAMORI.NOMECAMPO) AS CAMPO_ORIG, ");
			buf.append("RTRIM(CAMDES.NOMECAMPO) AS CAMPO_DES, ");
			buf.append("RTRIM(LIG.TIPLIGACAO), ");
			buf.append("RTRIM(LIG.INSERIR), ");
			buf.append("RTRIM(LIG.ALTERAR), ");
			buf.append("RTRIM(LIG.EXCLUIR), ");
			buf.append("LIG.EXPRESSAO, ");
			buf.append("RTRIM(INSDESPAI.NOMEINSTANCIA) AS NOME_INST_PAI, ");
			buf.append("RTRIM(LIG.OBRIGATORIA), ");
			buf.append("LIG.CONDICAO, ");
			buf.append("CAMORI.ADICIONAL AS ADICIONAL_ORIG, ");
			buf.append("CAMDES.ADICIONAL AS ADICIONAL_DEST, ");
			buf.append("RTRIM(LGC.ORIG_OBRIGATORIA), ");
			buf.append("RTRIM(INS.NOMETAB) AS TAB_ORIG, ");
			buf.append("TSILIG.EXPRESSAO, ");
			buf.append("INS.DOMAIN AS DOMAIN_ORIG, ");
			buf.append("INSDES.DOMAIN AS DOMAIN_DEST ");
			buf.append("FROM ");
			buf.append("TDDINS INS ");
			buf.append("INNER JOIN TDDLIG LIG ON (INS.NUINSTANCIA = LIG.NUINSTORIG) ");
			buf.append("INNER JOIN TDDINS INSDES ON (LIG.NUINSTDEST = INSDES.NUINSTANCIA) ");
			buf.append("LEFT  JOIN TDDINS INSDESPAI ON (INSDES.NUINSTANCIAPAI = INSDESPAI.NUINSTANCIA) ");
			buf.append(
					"INNER JOIN TDDLGC LGC ON (LIG.NUINSTORIG = LGC.NUINSTORIG AND LIG.NUINSTDEST = LGC.NUINSTDEST) ");
			buf.append("INNER JOIN TDDCAM CAMORI ON (LGC.NUCAMPOORIG = CAMORI.NUCAMPO) ");
			buf.append("INNER JOIN TDDCAM CAMDES ON (LGC.NUCAMPODEST = CAMDES.NUCAMPO) ");
			buf.append(
					"LEFT JOIN TSILIG TSILIG ON (TSILIG.NOMEINSTORIG = INS.NOMEINSTANCIA AND TSILIG.NOMEINSTDEST = INSDES.NOMEINSTANCIA) ");
			buf.append("WHERE INS.NOMEINSTANCIA = ? ");
			// Parameters are collected in placeholder order and bound positionally below; the
			// optional target filter adds the second one.
			params.add(instanceName);
			if (targetInstanceName != null) {
				buf.append(" AND INSDES.NOMEINSTANCIA = ? ");
				params.add(targetInstanceName);
			}
			buf.append("ORDER BY LIG.NUINSTDEST ");
			pstm = c.prepareStatement(buf.toString());
			int parIndex = 1;
			for (Iterator paramIterator = params.iterator(); paramIterator.hasNext();) {
				pstm.setString(parIndex++, (String)paramIterator.next());
			}
			ResultSet rset = pstm.executeQuery();
			// Destination ids with an additional column missing from the database. The whole
			// reference is dropped, including links added from earlier rows, and later rows for
			// that id are skipped.
			Map blackList = new HashMap();
			DatabaseMetaData dbmd = c.getMetaData();
			Map tabelasPorNomeInst = new HashMap();

			while (rset.next()) {
				BigDecimal destId = rset.getBigDecimal(1);
				if (blackList.containsKey(destId)) {
					continue;
				}
				DynamicReference reference = (DynamicReference)referencesByDest.get(destId);
				// The origin additional column is checked against the origin table (columns 17 and
				// 4). The destination column is checked against the destination table (columns 3
				// and 5).
				if ("S".equals(rset.getString(14))) {
					ResultSet rsetCol = dbmd.getColumns(null, dbmd.getUserName(), rset.getString(17),
							rset.getString(4));
					boolean exists = rsetCol.next();
					rsetCol.close();
					if (!exists) {
						blackList.put(destId, null);
						referencesByDest.remove(destId);
						continue;
					}
				}
				if ("S".equals(rset.getString(15))) {
					ResultSet rsetCol = dbmd.getColumns(null, dbmd.getUserName(), rset.getString(3),
							rset.getString(5));
					boolean exists = rsetCol.next();
					rsetCol.close();
					if (!exists) {
						blackList.put(destId, null);
						referencesByDest.remove(destId);
						continue;
					}
				}
				// Only the first row of a destination builds the reference; later rows for it just
				// add links below.
				if (reference == null) {
					String joinType = rset.getString(6);
					String nomeInstDes = rset.getString(2);
					String nomeInstDesPai = rset.getString(11);
					String obrigatoria = rset.getString(12);
					String condicao = rset.getString(13);
					String nomeTabDest = rset.getString(3);
					tabelasPorNomeInst.put(nomeInstDes, nomeTabDest);
					// The reference is grouped under the parent instance name when the destination
					// has a parent, and under its own name otherwise.
					reference = new DynamicReference(nomeInstDes, (nomeInstDesPai == null) ? nomeInstDes : nomeInstDesPai,
							rset.getString(3));

					// Nullable when the link is not required ('N') or the join type is 'L'.
					reference.setNullable(("N".equals(obrigatoria) || "L".equals(joinType)));
					reference.setCondition(condicao);
					// For INSERIR 'S', ALTERAR 'N' and EXCLUIR 'S' the cascade string is
					// "insert,delete".
					String cascade = buildCascadeExpression(rset.getString(7), rset.getString(8), rset.getString(9));
					reference.buildCascade(cascade);
					String criterio = rset.getString(10);
					String expressao = rset.getString(18);
					// The TDDLIG criterion wins. The TSILIG expression becomes the criterion only
					// when TDDLIG has none. When both exist, the expression contributes only its
					// @form-filter/@ref-param parameters, and its remaining text is discarded.
					if (criterio == null) {
						criterio = expressao;
					} else if (expressao != null) {
						processJapeReferenceParameters(reference, expressao, c);
					}
					String domain = rset.getString(19);
					reference.putParameter("DOMAIN", domain);
					
					String domainTargetEntity = rset.getString(20);
					reference.putParameter("DOMAIN_TARGET_ENTITY", domainTargetEntity);

					if (criterio != null) {
						criterio = processJapeReferenceParameters(reference, criterio, c);
						// Rewrites destination-qualified names to the parent's prefix: with
						// destination "ItemNota" and parent "Nota", "ItemNota.X = 1" becomes
						// "Nota.X = 1".
						if (criterio != null && nomeInstDesPai != null) {
							StringBuffer bufCrit = new StringBuffer(criterio);
							StringUtils.replaceString(new StringBuilder().append(nomeInstDes).append(".").toString(),
									new StringBuilder().append(nomeInstDesPai).append(".").toString(), bufCrit, true);
							criterio = bufCrit.toString();
						}
					}
					reference.setCriteria(criterio);
					referencesByDest.put(destId, reference);
				}
				// Every surviving row adds one origin-to-destination field link, carrying the
				// origin-required flag from column 16.
				reference.addMember(new DynamicReferenceLink(rset.getString(4), rset.getString(5),
						"S".equals(rset.getString(16))));
			}
			// Second pass, once every link is known: it sets the relation type and lazy loading,
			// and orders the links.
			for (Iterator referenceIterator = referencesByDest.entrySet().iterator(); referenceIterator.hasNext();) {
				DynamicReference reference = (DynamicReference)((Map.Entry)referenceIterator.next()).getValue();
				int relationType = discoverRelationType(reference, c);
				reference.setRelationType(relationType);
				reference.setLazyLoad(true);
				// Type 1 means the links do not cover the destination's whole primary key; such
				// references keep their links in the order they were read.
				if (relationType == 1) {
					reference.setElementName(reference.getName());
					continue;
				}
				// For type 0 the links are rebuilt in destination primary-key order, and links to
				// non-key columns are left out. With key (A, B) and links to B, A, C the result is
				// A, B. The table is looked up by the reference's name in the instance-to-table
				// map filled above.
				Collection sortedDestKeyMembers = getKeyMembersForTable(
						(String)tabelasPorNomeInst.get(reference.getName()), c);
				if (!sortedDestKeyMembers.isEmpty()) {
					Collection sortedRefLinks = new ArrayList();
					for (Iterator keyIterator = sortedDestKeyMembers.iterator(); keyIterator.hasNext();) {
						String colName = (String)keyIterator.next();
						for (Iterator linkIterator = reference.getMembers().iterator(); linkIterator.hasNext();) {
							ReferenceLink refLnk = (ReferenceLink)linkIterator.next();
							if (colName.equalsIgnoreCase(refLnk.getTargetField())) {
								sortedRefLinks.add(refLnk);
							}
						}
					}
					reference.getMembers().clear();
					reference.getMembers().addAll(sortedRefLinks);
				}
			}
			// Returns the map's values view; its iteration order follows the HashMap, not the
			// ORDER BY.
			return referencesByDest.values();
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}

	/**
	 * Loads every extension or additional instance and registers each in the provider.
	 */
	public static Collection<EntityMetaData> loadAdditionalEntities(MetaDataProvider provider)
			throws MetaDataLoadException {
		return loadAdditionalEntities(provider, null, true);
	}

	/**
	 * Selects instances with NUINSTANCIAEXT set or ADICIONAL = 'S', optionally limited to the
	 * given names. Each is built through DataDictionaryUtils.buildEntityMetadata on one connection
	 * opened and closed here.
	 */
	public static Collection<EntityMetaData> loadAdditionalEntities(MetaDataProvider provider,
			Collection<String> entityNames, boolean registryInProvider) throws MetaDataLoadException {
		Connection c = null;
		PreparedStatement stm = null;
		ResultSet rset = null;
		Collection<EntityMetaData> entityMetadata = new ArrayList<EntityMetaData>();

		try {
			// Listener descriptors that only supply a class name. Their include/exclude maps and
			// listener instance are null, and setListenerInstance ignores its argument.
			EventListener tabAdicionaisEventListener = new EventListener() {
				public String getClassName() {
					return TabelasAdicionaisDefaultListener.class.getName();
				}

				public Map getExcludeMethods() {
					return null;
				}

				public Map getIncludeMethods() {
					return null;
				}

				public PersistenceEventListener getListenerInstance() {
					return null;
				}

				public void setListenerInstance(PersistenceEventListener listener) {
				}
			};
			
			EventListener hierarquiaEventListener = new EventListener() {
				public String getClassName() {
					return HierarquiaListener.class.getName();
				}

				public Map getExcludeMethods() {
					return null;
				}

				public Map getIncludeMethods() {
					return null;
				}

				public PersistenceEventListener getListenerInstance() {
					return null;
				}

				public void setListenerInstance(PersistenceEventListener listener) {
				}
			};
			
			c = JapeSession.openJDBCConnection(provider.getDataSourceName(), getDataSource(provider));
			StringBuffer queryBuf = new StringBuffer();
			queryBuf.append(" SELECT ");
			queryBuf.append("    RTRIM(INS.NOMEINSTANCIA), ");
			queryBuf.append("    INS.NUINSTANCIAEXT  ");
			queryBuf.append(" FROM ");
			queryBuf.append("    TDDINS INS ");
			queryBuf.append(" WHERE ");
			queryBuf.append("    (INS.NUINSTANCIAEXT IS NOT NULL OR (INS.ADICIONAL IS NOT NULL AND INS.ADICIONAL = 'S')) ");
			// Adds one placeholder per name; three names give "IN ( ?, ?, ?    )". The binding
			// loop below walks the same collection in the same order, so positions line up.
			if (entityNames != null && !entityNames.isEmpty()) {
				queryBuf.append("    AND INS.NOMEINSTANCIA IN ( ");
				boolean first = true;
				for (String entityName : entityNames) {
					if (!first) {
						queryBuf.append(", ");
					}
					queryBuf.append("?");
					first = false;
				}
				queryBuf.append("    )");
			}
			stm = c.prepareStatement(queryBuf.toString());
			if (entityNames != null && !entityNames.isEmpty()) {
				int paramIndex = 1;
				for (String entityName : entityNames) {
					stm.setString(paramIndex++, entityName);
				}
			}
			rset = stm.executeQuery();

			while (rset.next()) {
				String nomeEntidade = rset.getString(1);
				BigDecimal nuInstExt = rset.getBigDecimal(2);
				
				EventListener eventListener = null;
				
				// Extension instances get the additional-tables listener, otherwise hierarchy
				// entities get the hierarchy listener, otherwise no listener is attached.
				if (nuInstExt != null) {
					eventListener = tabAdicionaisEventListener;
				} else if (DataDictionaryUtils.isHierarchyEntity(nomeEntidade, c)) {
					eventListener = hierarquiaEventListener;
				}
				
				EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(nomeEntidade, eventListener, c);
				entityMetadata.add(entity);
				// With registryInProvider false the metadata is only returned, leaving the
				// provider untouched.
				if (registryInProvider) {
					provider.addEntity(entity);
				}
			}
			return entityMetadata;
		} catch (Exception e) {
			MetaDataLoadException error = (MetaDataLoadException)SKError.registry(TSLevel.ERROR, "CORE_E02861", new MetaDataLoadException(e.getMessage()));
			error.initCause(e);
			throw error;
		} finally {
			JdbcUtils.closeStatement(stm);
			if (c != null) {
				try {
					c.close();
				} catch (Exception exception) {}
			}
		}
	}

	/**
	 * Joins the names of the flags equal to "S" in insert, update, delete order; the result is ""
	 * when none are set.
	 */
	private static String buildCascadeExpression(String inserir, String alterar, String excluir) {
		String[] status = { inserir, alterar, excluir };
		String[] desc = { "insert", "update", "delete" };
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < status.length; i++) {
			if ("S".equals(status[i])) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(desc[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns null when no TDDINS row matches the name, which configureEntity turns into a
	 * cancellation. The description is resolved through I18nManager for the current locale, with
	 * DESCRINSTANCIA passed as the fallback.
	 */
	private static InstanceInfo buildInstanceInfo(String instanceName, Connection c) throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			pstm = c.prepareStatement(
					"SELECT RTRIM(INS.NOMETAB),INS.EXPRESSAO ,RTRIM(TAB.TIPONUMERACAO) ,TAB.NUCAMPONUMERACAO, INS.NUINSTANCIA , RTRIM(INS.NOMESCRIPTCHAVE) , RTRIM(INS.NOMEINSTANCIA) , RTRIM(INS.DESCRINSTANCIA), INS.NUINSTANCIA FROM TDDINS INS INNER JOIN TDDTAB TAB ON (INS.NOMETAB = TAB.NOMETAB) WHERE INS.NOMEINSTANCIA = ?");
			pstm.setString(1, instanceName);
			rset = pstm.executeQuery();
			InstanceInfo info = null;
			if (rset.next()) {
				String locale = I18nManager.getInstance().getLocaleAtual();
				info = new InstanceInfo(rset.getString(1), rset.getString(2), rset.getString(3), rset.getBigDecimal(4),
						rset.getBigDecimal(5));
				info.nomeScriptChave = rset.getString(6);
				info.nomeInstancia = rset.getString(7);
				
				info.descricao = I18nManager.getInstance().getDescricaoInstancia(c, rset.getBigDecimal(9), info.nomeInstancia, locale, rset.getString(8));
			}
			return info;
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeStatement(pstm);
		}
	}

	/**
	 * Fetches the TRDSCP script named by NOMESCRIPTCHAVE and requires type "BS". Its CONTEUDO is
	 * wrapped in a KeyGeneratorProxy, so the script is not evaluated until the first key is
	 * generated.
	 */
	private static DynamicKeyGeneratorElement buildKeyGeneratorFromScript(DynamicField targetField,
			InstanceInfo instanceInfo, Connection c) throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			pstm = c.prepareStatement("SELECT * FROM TRDSCP WHERE NOME = ? AND TIPO = ?");
			pstm.setString(1, instanceInfo.nomeScriptChave);
			pstm.setString(2, "BS");
			rset = pstm.executeQuery();
			if (!rset.next()) {
				throw (MetaDataLoadCanceledException)SKError.registry(TSLevel.ERROR, "CORE_E02862", new MetaDataLoadCanceledException("Script de geração de chave não existe ou não é do tipo 'BS' para instância " + instanceInfo.nuInstancia + " (" + instanceInfo.tableName + ")."));
			}
			KeyGenerator keygen = new KeyGeneratorProxy(rset.getString("CONTEUDO"));
			DynamicKeyGeneratorElement result = new DynamicKeyGeneratorElement(null, targetField.getName());
			result.setGeneratorInstance(keygen);
			return result;
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeStatement(pstm);
		}
	}

	/**
	 * Builds a key only when the entity has none or its key has no members; an existing key is set
	 * back unchanged. Members come from database or PKOrder metadata, and failing those the
	 * numbering field alone becomes the key.
	 */
	private static void defineEntityKey(EntityMetaData entity, InstanceInfo instanceInfo, Map fields, Connection c)
			throws Exception {
		EntityKey key = entity.getEntityKey();
		if (key == null || key.getMembers().isEmpty()) {
			Collection keyMembers = getKeyMembersForTable(instanceInfo.tableName, c);
			if (keyMembers.isEmpty()) {
				if (instanceInfo.nuCampoNumeracao == null) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02863", new IllegalStateException("Impossivel resolver Primary-key para '" + entity.getName() + "'."));
				}
				DynamicField targetField = (DynamicField)fields.get(instanceInfo.nuCampoNumeracao);
				keyMembers.add(targetField.getName());
			}
			key = new DynamicKey();
			for (Iterator memberIterator = keyMembers.iterator(); memberIterator.hasNext();) {
				((DynamicKey)key).addMember(new DynamicKeyMember((String)memberIterator.next()));
			}
			// indexOf on "A-T" is true for "A" and "T" (and any other substring of that text),
			// which selects automatic numbering.
			if ("A-T".indexOf(instanceInfo.tipoNumeracao) > -1) {
				if (instanceInfo.nuCampoNumeracao == null) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02864", new IllegalStateException("Numeração automática exige campo sequencial: " + entity.getName()));
				}
				DynamicField targetField = (DynamicField)fields.get(instanceInfo.nuCampoNumeracao);
				if (targetField == null) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02865", new IllegalStateException("Campo " + instanceInfo.nuCampoNumeracao + " usado como chave sintética não existe na entidade " + entity
									.getName()));
				}
				DynamicKeyGeneratorElement keygen = null;
				// Type "A": a key script wins. Otherwise a single-column key with no separate data
				// source gets TgfNumKeyGen, and anything else gets the "jape:sequence" generator.
				// Other types: script first, then TgfNumKeyGen unless the table has a registered
				// class, such as TCSOSE with OrdemServicoKeyGen.
				if ("A".equals(instanceInfo.tipoNumeracao)) {
					if (instanceInfo.nomeScriptChave != null) {
						keygen = buildKeyGeneratorFromScript(targetField, instanceInfo, c);
					} else if (keyMembers.size() == 1 && entity.getDatasourceForData() == null) {
						keygen = new DynamicKeyGeneratorElement(null, targetField.getName());
						String automaticOnlyProperty = findFieldProperty(instanceInfo.nuCampoNumeracao, AUTOMATIC_ONLY_KEY_GEN, c);
						boolean automaticOnly = "S".equals(automaticOnlyProperty);
						keygen.setGeneratorInstance(new TgfNumKeyGen(instanceInfo.nomeInstancia, instanceInfo.tableName, targetField.getName(), automaticOnly));
					} else {
						keygen = new DynamicKeyGeneratorElement("jape:sequence",
								targetField.getName());
					}
				} else if (instanceInfo.nomeScriptChave != null) {
					keygen = buildKeyGeneratorFromScript(targetField, instanceInfo, c);
				} else if (!keygenNamesByTable.containsKey(instanceInfo.tableName)) {
					keygen = new DynamicKeyGeneratorElement(null, targetField.getName());
					keygen.setGeneratorInstance(new TgfNumKeyGen(instanceInfo.nomeInstancia, instanceInfo.tableName, targetField.getName()));
				} else {
					keygen = new DynamicKeyGeneratorElement((String)keygenNamesByTable.get(instanceInfo.tableName),
							targetField.getName());
				}
				((DynamicKey)key).setKeyGenerator(keygen);
			}
		}
		entity.setEntityKey(key);
	}

	/**
	 * Returns VALOR of the first TDDPCO row for this field and property name, or null when there
	 * is none.
	 */
	private static String findFieldProperty(BigDecimal nucampo, String propertyName, Connection c) throws SQLException {
		PreparedStatement pstm = null;
		try {
			pstm = c.prepareStatement("SELECT VALOR FROM TDDPCO WHERE NUCAMPO = ? AND NOME = ?");
			pstm.setBigDecimal(1, nucampo);
			pstm.setString(2, propertyName);

			ResultSet rset = pstm.executeQuery();

			if (!rset.next()) {
				return null;
			}

			return rset.getString(1);
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}

	/**
	 * Returns 0 when the targets of the reference's links include every primary-key column of the
	 * destination table, else 1. Key (CODEMP, NUNOTA) with a link to NUNOTA only gives 1. An empty
	 * key list gives 0, since containsAll of an empty collection is true.
	 */
	private static int discoverRelationType(DynamicReference reference, Connection c) throws Exception {
		Collection tablePkMembers = getKeyMembersForTable(reference.getTableName(), c);
		Collection referenceMembers = new ArrayList();
		for (Iterator memberIterator = reference.getMembers().iterator(); memberIterator.hasNext();) {
			referenceMembers.add(((ReferenceLink)memberIterator.next()).getTargetField());
		}
		return referenceMembers.containsAll(tablePkMembers) ? 0 : 1;
	}

	/**
	 * Wraps the entity's data-source name; any failure becomes a PersistenceError naming the
	 * entity and data source, with the cause attached.
	 */
	private static DataSource getDataSource(EntityMetaData entity) {
		try {
			return new DataSourceWrapper(entity.getDataSource());
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao inicializar datasource para a entidade " + entity.getName() + ": " + entity.getDataSource());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Same wrapping for a provider; the error names the provider instead.
	 */
	private static DataSource getDataSource(MetaDataProvider provider) {
		try {
			return new DataSourceWrapper(provider.getDataSourceName());
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao inicializar datasource para o provider '" + provider
					.getName() + "'");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * One DynamicField per TDDCAM row, keyed by NUCAMPO. All TDDPCO properties of the table are
	 * loaded in one query before the loop, so each field attribute is a map lookup. An unsupported
	 * TIPCAMPO aborts the whole load.
	 */
	private static Map getFieldsForTable(InstanceInfo instanceInfo, Connection c) throws Exception {
		Map fields = new HashMap();
		PreparedStatement pstm = null;
		ResultSet rset = null; try {
			I18nManager i18n = I18nManager.getInstance();
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT ");
			buf.append("     RTRIM(NOMECAMPO) AS NOMECAMPO, ");
			buf.append("     RTRIM(TIPCAMPO) AS TIPCAMPO, ");
			buf.append("     EXPRESSAO, ");
			buf.append("     NUCAMPO, ");
			buf.append("     RTRIM(DESCRCAMPO) AS DESCRCAMPO, ");
			buf.append("     RTRIM(CALCULADO) AS CALCULADO, ");
			buf.append("     ORDEM, ");
			buf.append("     UPPER(ADICIONAL) AS ADICIONAL, ");
			buf.append("     RTRIM(TIPOAPRESENTACAO) AS TIPOAPRESENTACAO, ");
			buf.append("     TAMANHO ");
			buf.append(" FROM ");
			buf.append("     TDDCAM ");
			buf.append(" WHERE ");
			buf.append("     NOMETAB = ?");
			pstm = c.prepareStatement(buf.toString());
			pstm.setString(1, instanceInfo.tableName);
			
			Map<BigDecimal,Map<String,String>> mPCO = getTDDPCO(instanceInfo.tableName, c);
			
			rset = pstm.executeQuery();
			while (rset.next()) {
				String columnName = rset.getString("NOMECAMPO");
				String fieldType = rset.getString("TIPCAMPO");
				String expressao = rset.getString("EXPRESSAO");
				BigDecimal nuCampo = rset.getBigDecimal("NUCAMPO");
				String descricao = rset.getString("DESCRCAMPO");
				String calculado = rset.getString("CALCULADO");
				int ordem = rset.getInt("ORDEM");
				String adicional = rset.getString("ADICIONAL");
				int tamanho = rset.getInt("TAMANHO");
				String tipoApresentacao = rset.getString("TIPOAPRESENTACAO");
				FieldType type = FieldType.getType(fieldType);
				if (type == null) {
					throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02866", new IllegalArgumentException("Tipo de campo não suportado na tabela '" + instanceInfo.tableName + "': " + fieldType));
				}
				boolean ignoreField = false;
				// Additional columns that are not calculated must exist physically; if the catalog
				// reports no such column, the field is skipped.
				if (!"S".equals(calculado) && "S".equals(adicional)) {
					ResultSet rsetCol = c.getMetaData().getColumns(null, c.getMetaData().getUserName(), instanceInfo.tableName, columnName);
					if (!rsetCol.next()) {
						ignoreField = true;
					}
					rsetCol.close();
				}
				if (!ignoreField) {
					descricao = i18n.getDescricaoCampo(c, nuCampo, instanceInfo.tableName, columnName, descricao);
					Map fieldInfo = new HashMap();
					fieldInfo.put("tipo", fieldType);
					fieldInfo.put("tipoApresentacao", tipoApresentacao);
					fieldInfo.put("descricao", descricao);
					fieldInfo.put("nuCampo", nuCampo);
					fieldInfo.put("adicional", adicional);
					// Extra per-field attributes travel in the user-object map; only "rmp" keeps
					// its raw string, and the rest are Booleans with the defaults shown.
					fieldInfo.put("encodedTransport", Boolean.valueOf(getBooleanFieldAttribute(nuCampo, "encodedtransport", mPCO, false)));
					fieldInfo.put("keyOwner", Boolean.valueOf(getBooleanFieldAttribute(nuCampo, "keyowner", mPCO, false)));
					fieldInfo.put("rowMetadataProvider", getFieldAttribute(nuCampo, "rmp", mPCO));
					fieldInfo.put("trimlongfield", Boolean.valueOf(getBooleanFieldAttribute(nuCampo, "trimlongfield", mPCO, true)));
					DynamicField field = new DynamicField(columnName, columnName, type.getRawType());
					field.setUserObject(fieldInfo);
					field.setExpression(expressao);
					field.setDescription((descricao != null) ? descricao : columnName);
					field.setTransient("S".equals(calculado));
					field.setSqlType(type.getSqlType());
					int sqlType = type.getRawType();
					// Raw types 3 and 4 are loaded lazily; every other raw type is loaded eagerly.
					field.setLazyLoad((sqlType == 3 || sqlType == 4));
					
					// TAMANHO of 0, which getInt also returns for SQL NULL, falls back to 4000 for
					// calculated text-presentation fields and to the FieldType size otherwise.
					if ("S".equals(calculado) && "T".equals(tipoApresentacao)) {
						field.setSize((tamanho > 0) ? tamanho : 4000);
					} else {
						field.setSize((tamanho > 0) ? tamanho : type.getSize());
					}
					// Date-only when the field is additional with type "D", or when its "dateonly"
					// attribute is true.
					boolean isDateOnly = (("S".equals(adicional) && "D".equals(fieldType)) || getBooleanFieldAttribute(nuCampo, "dateonly", mPCO, false));
					field.setUserType(fieldType);
					field.setOrder(ordem);
					field.setShowInStructure(getBooleanFieldAttribute(nuCampo, "mostrarnaestruturaentidade", mPCO, true));
					field.setExternalKeyGen(getBooleanFieldAttribute(nuCampo, "extkeygen", mPCO, false));
					field.setCanTrim(getBooleanFieldAttribute(nuCampo, "cantrim", mPCO, true));
					field.setUnixTimestamp(getBooleanFieldAttribute(nuCampo, "isunixtimestamp", mPCO, false));
					field.setDateOnly(isDateOnly);
					field.setZeroRestricted(getBooleanFieldAttribute(nuCampo, "restringirzero", mPCO, false));
					field.setNullWhenZero(getBooleanFieldAttribute(nuCampo, "nullwhenzero", mPCO, false));
					
					fields.put(nuCampo, field);
				}
			} 
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeStatement(pstm);
		}
		return fields;
	}

	/**
	 * Returns NUCAMPO mapped to property name and value for every field of the table. Names are
	 * trimmed and lower-cased so lookups like "keyowner" match regardless of stored case; a
	 * repeated name keeps the last row read.
	 */
	private static Map<BigDecimal,Map<String,String>> getTDDPCO(String table, Connection c) throws Exception {
		PreparedStatement pstm = null;
		Map<BigDecimal,Map<String,String>> m = new HashMap<>();
		
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT NUCAMPO,VALOR,TRIM(LOWER(NOME)) AS NOME FROM TDDPCO WHERE NUCAMPO IN(SELECT C.NUCAMPO FROM TDDCAM C WHERE C.NOMETAB = ?)");
			

			MacroTranslator.translate(EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect(), buf);
			pstm = c.prepareStatement(buf.toString());
			
			pstm.setString(1, table);
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				BigDecimal nucampo = rset.getBigDecimal("NUCAMPO");
				Map<String,String> mc = m.get(nucampo);
				if (mc == null) {
					m.put(nucampo, (mc = new HashMap<String,String>()));
				}
				mc.put(rset.getString("NOME"), rset.getString("VALOR"));
			}
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
		return m;
	}
	
	/**
	 * TGMMET always gets this fixed 21-column key without querying the database.
	 */
	private static Collection getKeyMembersForTable(String tableName, Connection c) throws Exception {
		if ("TGMMET".equals(tableName)) {
			Collection<String> pkMembers = new ArrayList<>();
			pkMembers.add("CODMETA");
			pkMembers.add("DTREF");
			pkMembers.add("CODEMP");
			pkMembers.add("CODPROD");
			pkMembers.add("CODGRUPOPROD");
			pkMembers.add("CODLOCAL");
			pkMembers.add("CODPROJ");
			pkMembers.add("CODCENCUS");
			pkMembers.add("CODNAT");
			pkMembers.add("CODREG");
			pkMembers.add("CODGER");
			pkMembers.add("CODVEND");
			pkMembers.add("CODPARC");
			pkMembers.add("CODUF");
			pkMembers.add("CODCID");
			pkMembers.add("CODPAIS");
			pkMembers.add("CODTIPPARC");
			pkMembers.add("CONTROLE");
			pkMembers.add("MARCA");
			pkMembers.add("DIA");
			pkMembers.add("CODGRUPONAT");
			return pkMembers;
		}
		// The property is read on every call. When it is true, the first call loads every primary
		// key in the schema, and tables missing from that catalog are looked up once and then
		// cached as well.
		boolean pkPreLoad = Boolean.getBoolean("jape.enable.pre.load.pk");
		if (pkPreLoad && pkMembersByTable.isEmpty()) {
			initializePrimaryKeysFromDatabase(c);
		}
		
		Map members = pkPreLoad ? (Map)pkMembersByTable.get(tableName) : null;
		if (members == null) {
			members = new TreeMap(); // ordered from PK

			DatabaseMetaData md = c.getMetaData();
			ResultSet rset = null;
			// JDBC getPrimaryKeys gives COLUMN_NAME in column 4 and KEY_SEQ in column 5. The
			// TreeMap orders by KEY_SEQ, so rows (2, "B") and (1, "A") yield [A, B].
			rset = md.getPrimaryKeys(null, md.getUserName(), tableName);
			while (rset.next()) {
				members.put(new Integer(rset.getInt(5)), rset.getString(4));
			}
			rset.close();

			// Tables with no declared key fall back to the PKOrder property in TDDPCO.
			if (members.isEmpty()) {
				members = getPrimaryKeysForTDDCAM(tableName, c);
			}

			if (pkPreLoad) {
				pkMembersByTable.put(tableName, members);
			}

		}

		// A fresh list is returned each time, so callers that add to it, as defineEntityKey does,
		// leave the cached map unchanged.
		return new ArrayList(members.values());
	}

	/**
	 * Collects the columns carrying a TDDPCO "PKOrder" property, sorted by its numeric value, and
	 * renumbers them from 1. Values 10 and 20 become positions 1 and 2. Dialect 1 converts with
	 * CONVERT; every other dialect uses TO_NUMBER.
	 */
	private static Map<Integer,String> getPrimaryKeysForTDDCAM(String tableName, Connection c) throws Exception {
		Map<Integer,String> members = new TreeMap(); // ordered from PK

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");		
		sql.append("\tCAM.NOMECAMPO");
		sql.append(" FROM ");
		sql.append("\tTDDCAM CAM");
		sql.append("\tINNER JOIN TDDTAB TAB ON TAB.NOMETAB = CAM.NOMETAB ");
		sql.append("\tINNER JOIN TDDPCO PCO ON PCO.NUCAMPO = CAM.NUCAMPO ");
		sql.append(" WHERE ");
		sql.append(" \tPCO.NOME = 'PKOrder' AND");
		sql.append(" \tTAB.NOMETAB = ? ");
		sql.append(" ORDER BY ");
		if(1 == EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect()) {
			sql.append(" CONVERT(NUMERIC,CONVERT(VARCHAR, PCO.VALOR)) ");
		}else{
			sql.append(" TO_NUMBER(PCO.VALOR) ");
		}

		PreparedStatement st = c.prepareStatement(sql.toString());
		st.setString(1, tableName);

		ResultSet rs = st.executeQuery();
		int index = 0;
		while(rs.next()) {
			index++;
			members.put(index, rs.getString("NOMECAMPO"));
		}
		rs.close();
		st.close();
		return members;
	}

	/**
	 * Reads every primary key of the schema, ordered by table then key position. A new TreeMap
	 * starts whenever the table name changes, positions are renumbered from 1, and entries are
	 * stored under the table name exactly as the catalog returns it.
	 */
	private static void initializePrimaryKeysFromDatabase(Connection c) throws Exception {
		StringBuilder sql = new StringBuilder();

		if(1 == EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect()) {
			sql.append(" select t.name as TABLE_NAME, c.name as COLUMN_NAME, cast(ic.key_ordinal as int) as KEY_SEQ ");
			sql.append(" from sys.indexes as i ");
			sql.append(" inner join sys.index_columns as ic on ic.index_id = i.index_id and ic.object_id=i.object_id ");
			sql.append(" inner join sys.columns as c on c.column_id = ic.column_id and c.object_id = ic.object_id ");
			sql.append(" inner join sys.tables as t on t.object_id = c.object_id  ");
			sql.append(" where i.index_id <> 0  ");
			sql.append(" and i.is_primary_key=1 ");
			sql.append(" order by t.name, key_ordinal ");
		} else {
			sql.append(" SELECT P.TABLE_NAME, C.COLUMN_NAME, C.POSITION AS KEY_SEQ ");
			sql.append(" FROM user_constraints P ");
			sql.append("      INNER JOIN USER_CONS_COLUMNS C ON C.CONSTRAINT_NAME = P.CONSTRAINT_NAME ");
			sql.append(" WHERE CONSTRAINT_TYPE = 'P' ");
			sql.append(" ORDER BY P.TABLE_NAME, C.POSITION ");
		}
		

		Statement st = c.createStatement();

		ResultSet rs = st.executeQuery(sql.toString());

		int index = 0;
		String currentTable = "";
		Map<Integer, String> members = null;

		while(rs.next()) {
			String table = rs.getString("TABLE_NAME");

			if(!currentTable.equals(table)) {
				index = 0;
				currentTable = table;
				members = new TreeMap(); // ordered from PK

				pkMembersByTable.put(table, members);
			}

			index++;
			members.put(index, rs.getString("COLUMN_NAME"));
		}
		rs.close();
		st.close();
	}

	/**
	 * Returns null when the field has no TDDPCO rows or the value is empty.
	 */
	private static String getFieldAttribute(BigDecimal nuCampo, String attName, Map<BigDecimal,Map<String,String>> tddpco) throws Exception {
		Map<String,String> mc = tddpco.get(nuCampo);
		String value = null;
		if (mc != null) {
			value = StringUtils.getEmptyAsNull(mc.get(attName));
		}
		return value;
	}

	/**
	 * Boolean.valueOf treats only "true", in any case, as true, so "S" or "1" read as false; a
	 * missing value gives defValue.
	 */
	private static boolean getBooleanFieldAttribute(BigDecimal nuCampo, String attName, Map<BigDecimal,Map<String,String>> tddpco, boolean defValue) throws Exception {
		String strValue = getFieldAttribute(nuCampo, attName, tddpco);
		return strValue == null ? defValue : Boolean.valueOf(strValue).booleanValue();
	}

	private static String processJapeReferenceParameters(DynamicReference reference, String criterio, Connection c) throws Exception {
		Matcher m = formFilterPattern.matcher(criterio);
		StringBuffer bufCriterio = new StringBuffer();
		if (m.find()) {
			reference.putParameter("FORM_FILTER", m.group(1));
			m.appendReplacement(bufCriterio, "");
		}
		m.appendTail(bufCriterio);
		criterio = bufCriterio.toString();

		int cfgStartIndex = criterio.indexOf("@ref-param[");
		if (cfgStartIndex > -1) {
			int cfgEndIndex;
			String cfg = criterio.substring(cfgStartIndex,
					(cfgEndIndex = criterio.indexOf(']')) + 1);
			cfg = cfg.substring(cfg.indexOf('[') + 1, cfg.indexOf(']')).trim();
			StringBuffer buf = new StringBuffer(criterio);
			buf.delete(cfgStartIndex, cfgEndIndex + 1);
			criterio = buf.toString();
			StringTokenizer tokenizer = new StringTokenizer(cfg, ";");
			while (tokenizer.hasMoreTokens()) {
				String cmd = tokenizer.nextToken();
				int attribIndex = cmd.indexOf('=');
				String paramName = cmd.substring(0, attribIndex).trim().toLowerCase();
				String paramValue = cmd.substring(attribIndex + 1).trim();
				if (paramName.equals("force-one-to-one")) {
					reference.setForceOneToOneCardinality(Boolean.valueOf(paramValue));
				} else if (paramName.equals("sorted-by")) {
					reference.setSortedBy(paramValue);
				} else if (paramName.equals("description")) {
					reference.setDescription(paramValue);
				} else if (paramName.equals("show-on-ui") && paramValue.startsWith("TSIPAR.")) {
					String[] info = paramValue.split("\\.");
					if (info.length > 1) {
						String sql = "SELECT LOGICO FROM TSIPAR WHERE UPPER(CHAVE) = ?";
						PreparedStatement pstm = c.prepareStatement(sql);
						
						pstm.setString(1, info[1].toUpperCase());
						
						ResultSet rSet = pstm.executeQuery();
						
						if (rSet.next()) {
							paramValue = "S".equalsIgnoreCase(rSet.getString(1)) ? "true" : "false";
						} else {
							paramValue = "false";
						}
					}
				}
				// Every pair is stored under its lower-cased name, including those also applied
				// through setters; show-on-ui is stored in its resolved form.
				reference.putParameter(paramName, paramValue);
			}
		}
		// Whatever text remains is passed through getEmptyAsNull, so an empty remainder makes the
		// caller store no criterion.
		return StringUtils.getEmptyAsNull(criterio);
	}

	/**
	 * A table counts as existing when the catalog reports at least one column for it in the user's
	 * schema.
	 */
	private static boolean tableExistsAtDatabase(Connection c, String tableName) throws Exception {
		ResultSet rset = null;
		try { DatabaseMetaData md = c.getMetaData();
			rset = md.getColumns(null, md.getUserName(), tableName, null);
			return rset.next(); } 
		finally { JdbcUtils.closeResultSet(rset); }

	}

	/**
	 * Key generator backed by a BeanShell script. The LazyReference evaluates the script on first
	 * get and reuses the resulting KeyGenerator afterwards. Both public methods force that
	 * evaluation first, so script errors surface with the entity name attached.
	 */
	private static class KeyGeneratorProxy implements KeyGenerator, KeyGeneratorRuntimeConfig {
		private LazyReference<KeyGenerator> keygen;
		
		public KeyGeneratorProxy(final String scriptBody) {
			keygen = new LazyReference<KeyGenerator>(KeyGenerator.class) {
				protected KeyGenerator create() throws Exception {
					Interpreter interpreter = new Interpreter();
					return (KeyGenerator) interpreter.eval(scriptBody);
				}
			};
		}

		/**
		 * Evaluation failures are registered as CORE_E02867 and rethrown as PersistenceException;
		 * generation itself is delegated to the script's generator.
		 */
		public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
			try {
				initDelegate(event.getEntityDAO());
			} catch (Exception e) {
				PersistenceException error = (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E02867", new PersistenceException("Erro ao avaliar script de geração de chave para '" + event.getEntityDAO().getEntity().getName() + "'."));
				
				error.initCause(e);
				throw error;
			} 
			return ((KeyGenerator)keygen.get()).generateKey(event);
		}

		private void initDelegate(EntityDAO dao) {
			try {
				keygen.get();
			} catch (Exception e) {
				PersistenceError error = new PersistenceError("Erro ao avaliar script de geração de chave para '" + dao.getEntity().getName() + "'.");
				error.initCause(e);
				throw error;
			} 
		}

		/**
		 * Returns null when the scripted generator does not implement KeyGeneratorRuntimeConfig.
		 */
		public Map<String,Object> getRuntimeConfig(EntityDAO dao) {
			initDelegate(dao);
			KeyGenerator kg = ((KeyGenerator)keygen.get());
			return (kg instanceof KeyGeneratorRuntimeConfig) ? ((KeyGeneratorRuntimeConfig)kg).getRuntimeConfig(dao) : null;
		}
	}

	/**
	 * Row holder built by buildInstanceInfo; descricao, nomeInstancia and nomeScriptChave are
	 * filled after construction.
	 */
	private static class InstanceInfo implements Serializable {
		
		/**
		 * NUCAMPO of the numbering column, also used as the key into the fields map; null means
		 * the table declares none.
		 */
		BigDecimal nuCampoNumeracao;
		BigDecimal nuInstancia;
		String descricao;
		String expression;
		String nomeInstancia;
		String nomeScriptChave;
		String tableName;
		String tipoNumeracao;

		private InstanceInfo(String tableName, String expression,
				String tipoNumeracao, BigDecimal nuCampoNumeracao, BigDecimal nuInstancia) {
			this.tableName = tableName;
			this.expression = expression;
			this.tipoNumeracao = tipoNumeracao;
			this.nuCampoNumeracao = nuCampoNumeracao;
			this.nuInstancia = nuInstancia;
		}
	}
}

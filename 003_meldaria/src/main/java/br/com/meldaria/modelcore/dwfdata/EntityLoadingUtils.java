/*
 * Reads entity metadata from the dictionary tables (TDDINS, TDDTAB, TDDCAM, TDDLIG, TDDLGC,
 * TDDPCO, TRDSCP, TSIPAR) and from JDBC DatabaseMetaData, and turns it into dynamic entity
 * definitions. configureEntity is the main path: it opens a connection, reads the instance row,
 * checks that the table exists, then builds fields, the presentation field, an optional
 * data-source override, the primary key with its generator, the references and the criteria. Last,
 * it records a load timestamp per table. loadAdditionalEntities lists extension or additional
 * instances and builds each one through DataDictionaryUtils. Static state is shared by all
 * callers: a table-to-generator-class map, a synchronized load-time map and a lazily cached flag
 * telling whether JAPE_DATA_DS exists. Script-based key generators are wrapped in a proxy that
 * evaluates their BeanShell source only on first use.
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

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
 * Utilitário para carregar dinamicamente (a partir do banco) os metadados das entidades.
 * 
 * Atenção: Esta classe utiliza internamente o bsh (Bean Shell).
 */
public class EntityLoadingUtils {
	
	/**
	 * Property name looked up in TDDPCO for the numbering field; a value of "S" makes the
	 * TgfNumKeyGen automatic-only. It applies only to synthetic single-member keys with numbering
	 * type "A".
	 */
	private static final String AUTOMATIC_ONLY_KEY_GEN = "AutomaticOnlyKeyGen";

	private static InitialContext jndiCtx;
	/**
	 * Maps an exact table name to the class name of its key generator. defineEntityKey consults it
	 * for numbering types other than "A" when no key script is set. It is seeded in the static
	 * block with TCSOSE mapped to OrdemServicoKeyGen.
	 */
	private static Map keygenNamesByTable;
	/**
	 * Maps an upper-cased table name to the System.currentTimeMillis() of its last successful
	 * configureEntity. Every access synchronizes on the map itself.
	 */
	private static Map entityLoadTimeByTable;
	/**
	 * Stays null until the first discoverDatasourceForData call, which stores whether JAPE_DATA_DS
	 * is visible in the user's schema. Later calls reuse that answer without checking again.
	 */
	private static Boolean japeDatasourceTableExists;

	private static Pattern formFilterPattern = Pattern.compile("@form-filter\\[([^]]*)\\]");

	static {
		// Any failure here, such as InitialContext throwing, is rethrown as an
		// IllegalStateException carrying the cause, so the class fails to initialize and cannot be
		// used at all.
		try {
			entityLoadTimeByTable = new HashMap();
			keygenNamesByTable = new HashMap();
			keygenNamesByTable.put("TCSOSE", OrdemServicoKeyGen.class.getName());
			jndiCtx = new InitialContext();
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Reads the global TSIPAR row (CODUSU = 0) whose key, compared case-insensitively, is "APRES."
	 * followed by the table name; table TGFPRO gives key "APRES.TGFPRO". Returns TEXTO with empty
	 * text turned into null, or null when no row exists. The statement and result set are closed
	 * here; the connection stays open for the caller.
	 */
	public static String getPresentatioFieldFromParam(Connection c, String tableName) throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			pstm = c
					.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE UPPER(CHAVE) = UPPER(?) AND CODUSU = 0");
			pstm.setString(1, new StringBuilder("APRES.").append(tableName).toString());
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
	 * Configure a entidade evinculando tabelas, campos, relacionamentos, etc. Esta entidade assume-se como já estando
	 * nomeada, instalada e tendo seu provider (se houver) configurado conforme os procedimentos normais.
	 * 
	 * @param entity
	 *            a entidade a ser configurada
	 * @throws MetaDataLoadException.
	 */
	public static void configureEntity(EntityMetaData entity) throws MetaDataLoadException {
		// The connection is opened from the entity's data source name plus a DataSourceWrapper.
		// The finally block closes it on every path and ignores errors raised while closing.
		Connection c = null;
		try {
			c = JapeSession.openJDBCConnection(entity.getDataSource(), getDataSource(entity));

			// A null result means no TDDINS row joined to TDDTAB exists for this name. The
			// resulting canceled exception passes through the catch below unchanged instead of
			// being wrapped.
			InstanceInfo instanceInfo = buildInstanceInfo(entity.getName(), c);
			if (instanceInfo == null) {
				throw new MetaDataLoadCanceledException("Não existe instância configurada no banco de dados: "
						+ entity.getFullName());
			}
			// The view flag is set before the existence check, so it is already set even when
			// loading is canceled just after.
			entity.setView(DataDictionaryUtils.tabelaEhView(instanceInfo.tableName));
			// Confirma que a tabela existe antes de continuar a configuração.
			if (!tableExistsAtDatabase(c, instanceInfo.tableName)) {
				throw new MetaDataLoadCanceledException("A tabela '" + instanceInfo.tableName
						+ "' não existe no banco de dados.");
			}
			// A description that was already set on the entity wins; the localized instance
			// description only fills a gap.
			if (entity.getDescription() == null) {
				entity.setDescription(instanceInfo.descricao);
			}
			// Fields are keyed by NUCAMPO. The map is empty when TDDCAM has no rows for the table,
			// or when every row is an additional, non-calculated field missing from the database.
			Map fields = getFieldsForTable(instanceInfo, c);
			if (fields.isEmpty()) {
				throw new IllegalStateException("Não foram encontradas definições de campos para a entidade '"
						+ entity.getName() + "' tabela '" + instanceInfo.tableName + "'.");
			}

			// Obtem o campo de apresentação
			String campoApresentacao = getPresentatioFieldFromParam(c, instanceInfo.tableName);
			// Nao achou pelo Param pega o campo de apresentação de maior NUCAMPO do dicionário
			if (campoApresentacao == null) {
				// Fallback query: it picks the APRESENTACAO = 'S' field with the highest NUCAMPO
				// whose ADICIONAL matches the table's ADICIONAL, with null on either side counted
				// as 'N'. If no row comes back, the presentation field stays null.
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT ").append("     RTRIM(NOMECAMPO) ");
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
				// nullValue is a macro; MacroTranslator rewrites the buffer for the active
				// dialect, so it must run before the statement is prepared.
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
			// Every table except TSIPAR gets DataTransformerAdapter. The name is upper-cased
			// first, so "tsipar" is excluded as well.
			if (!"TSIPAR".equals(instanceInfo.tableName.toUpperCase())) {
				entity.setDataTransformerName(DataTransformerAdapter.class.getName());
			}
			// Define o campo de apresentação
			entity.setPresentationFieldName(campoApresentacao);
			// Verifica se o data source está customizado na JAPE_DATA_DS.
			String dsForData = discoverDatasourceForData(entity.getName(), c);
			if (dsForData != null) {
				entity.setDatasourceForData(dsForData);
			}

			// A single DynamicObject holds every field. Fields are attached in HashMap iteration
			// order, which is not NUCAMPO order; the order value comes from each field's own
			// ORDEM.
			DynamicObject object = new DynamicObject(entity.getMainObject(), instanceInfo.tableName);
			object.setParentObject(entity);
			entity.addEntityObject(object);
			Iterator ite = fields.entrySet().iterator();
			while (ite.hasNext()) {
				DynamicField field = (DynamicField) ((Map.Entry) ite.next()).getValue();
				field.setParentObject(object);
				object.addField(field);
			}

			// This must follow field construction, because the numbering field is looked up in the
			// fields map by NUCAMPO.
			defineEntityKey(entity, instanceInfo, fields, c);

			// No target filter is given, so every reference whose origin is this instance is
			// loaded.
			Collection references = getReferencesForInstance(entity.getName(), c);
			Iterator ite1 = references.iterator();
			while (ite1.hasNext()) {
				entity.addEntityReference((EntityReference) ite1.next());
			}

			// Processa a expressão (expression) se necessário.
			if (StringUtils.getEmptyAsNull(instanceInfo.expression) != null) {
				// Newline and tab characters are stripped from the TDDINS expression before it
				// becomes the entity criteria.
				StringUtils su = new StringUtils(instanceInfo.expression);
				su.deleteChars('\n');
				su.deleteChars('\t');
				DynamicEntityCriteria criteria = new DynamicEntityCriteria(su.toString());
				entity.setEntityCriteria(criteria);
			}
			// The timestamp is stored only after every step above succeeded. Its key is
			// upper-cased so that getEntityLoadTimeByTable matches regardless of case.
			synchronized (entityLoadTimeByTable) {
				entityLoadTimeByTable.put(instanceInfo.tableName.toUpperCase(), new Long(System.currentTimeMillis()));
			}
		} catch (MetaDataLoadCanceledException e) {
			throw e;
		} catch (Exception e) {
			MetaDataLoadException error = new MetaDataLoadException(e.getMessage());
			error.initCause(e);
			throw error;
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e1) {
					// nada a fazer
				}
			}
		}
	}

	/**
	 * Checks once, through getTables in the user's schema, whether JAPE_DATA_DS exists. It then
	 * looks up DSNAME by entity name and adds the "java:/" prefix when missing, so "MyDS" becomes
	 * "java:/MyDS". Returns null when the table or the row is absent.
	 */
	private static String discoverDatasourceForData(String name, Connection c) throws Exception {
		if (japeDatasourceTableExists == null) {
			DatabaseMetaData md = c.getMetaData();
			ResultSet rset = md.getTables(null, md.getUserName(), "JAPE_DATA_DS", null);
			japeDatasourceTableExists = rset.next();
			rset.close();
		}
		String result = null;
		if (japeDatasourceTableExists) {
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
	 * Returns 0 for a table never configured; the name is upper-cased to match how configureEntity
	 * stores it.
	 */
	public static long getEntityLoadTimeByTable(String table) {
		long l;
		synchronized (entityLoadTimeByTable) {
			Long l1 = (Long) entityLoadTimeByTable.get(table.toUpperCase());
			l = l1 == null ? 0 : l1.longValue();
		}
		return l;
	}

	/**
	 * Recupera a coleção de relacionamentos (referências) da instância. Se não forem encontradas referências o
	 * método retornará uma coleção vazia.
	 * 
	 * @param instanceName
	 *            nome da instância de origem.
	 * @param c
	 *            a conexão JDBC.
	 * @return a coleção de referências.
	 * @throws Exception
	 */

	public static Collection getReferencesForInstance(String instanceName, Connection c) throws Exception {
		// Same query with no target restriction.
		return getReferencesForInstance(instanceName, c, null);
	}

	/**
	 * Recupera a coleção de relacionamentos (referências). Caso seja informado um nome de instância destino (target),
	 * somente as referências para este target serão carregadas.
	 * 
	 * @param instanceName
	 *            nome da instância de origem.
	 * @param c
	 *            a conexão JDBC.
	 * @param targetInstanceName
	 *            nome do target (nome da instância de destino).
	 * @return a coleção de referências.
	 * @throws Exception
	 */
	public static Collection getReferencesForInstance(String instanceName, Connection c, String targetInstanceName)
			throws Exception {
		PreparedStatement pstm = null;
		try {
			StringBuffer buf = new StringBuffer();
			Map referencesByDest = new HashMap();
			// Bind values are collected in the same order as the '?' markers appended to the SQL,
			// and the loop below binds them in that order.
			Collection params = new ArrayList();

			// One row per origin-to-destination field pair. Column indexes used below: 1
			// destination id, 2 destination instance, 3 destination table, 4 origin field, 5
			// destination field, 6 link type, 7 to 9 insert/update/delete flags, 10 expression, 11
			// parent instance, 12 OBRIGATORIA, 13 CONDICAO, 14 and 15 origin/destination
			// ADICIONAL, 16 ORIG_OBRIGATORIA, 17 origin table.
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
			buf.append("RTRIM(INS.NOMETAB) AS TAB_ORIG ");
			buf.append("FROM ");
			buf.append("TDDINS INS ");
			buf.append("INNER JOIN TDDLIG LIG ON (INS.NUINSTANCIA = LIG.NUINSTORIG) ");
			buf.append("INNER JOIN TDDINS INSDES ON (LIG.NUINSTDEST = INSDES.NUINSTANCIA) ");
			buf.append("LEFT  JOIN TDDINS INSDESPAI ON (INSDES.NUINSTANCIAPAI = INSDESPAI.NUINSTANCIA) ");
			buf.append("INNER JOIN TDDLGC LGC ON (LIG.NUINSTORIG = LGC.NUINSTORIG AND LIG.NUINSTDEST = LGC.NUINSTDEST) ");
			buf.append("INNER JOIN TDDCAM CAMORI ON (LGC.NUCAMPOORIG = CAMORI.NUCAMPO) ");
			buf.append("INNER JOIN TDDCAM CAMDES ON (LGC.NUCAMPODEST = CAMDES.NUCAMPO) ");
			buf.append("WHERE INS.NOMEINSTANCIA = ? ");
			params.add(instanceName);

			if (targetInstanceName != null) {
				buf.append(" AND INSDES.NOMEINSTANCIA = ? ");
				params.add(targetInstanceName);
			}

			buf.append("ORDER BY LIG.NUINSTDEST ");

			pstm = c.prepareStatement(buf.toString());
			int parIndex = 1;
			Iterator ite = params.iterator();
			while (ite.hasNext()) {
				pstm.setString(parIndex++, (String) ite.next());
			}
			ResultSet rset = pstm.executeQuery();
			// Holds destination ids with a missing additional column; only the keys matter. Once
			// an id is listed, every later row for it is skipped and any reference already built
			// for it is removed, so a destination is dropped as a whole.
			Map blackList = new HashMap();
			DatabaseMetaData dbmd = c.getMetaData();
			/**
			 * Map que relaciona o nome da instancia à tabela de destino.
			 */
			Map tabelasPorNomeInst = new HashMap();
			while (rset.next()) {
				BigDecimal destId = rset.getBigDecimal(1);
				// Se está na blacklist pula a configuração desta ligação
				if (blackList.containsKey(destId)) {
					continue;
				}
				DynamicReference reference = (DynamicReference) referencesByDest.get(destId);
				// Origin-side additional field: checks that column 4 exists on the origin table
				// (column 17) in the user's schema.
				if ("S".equals(rset.getString(14))) {
					// Verifica se a tabela realmente possuí o campo relacional sendo que em muitos casos estes campos
					// são criados na instância mas não chegam a ser criados no banco local.
					ResultSet rsetCol = dbmd.getColumns(null, dbmd.getUserName(), rset.getString(17), rset.getString(4));
					boolean exists = rsetCol.next();
					rsetCol.close();
					if (!exists) {
						// Coloca a instância de destino na blacklist para que estas referências sejam ignoradas
						// sumariamente
						blackList.put(destId, null);
						referencesByDest.remove(destId);
						continue;
					}
				}
				// Destination-side additional field: checks that column 5 exists on the
				// destination table (column 3).
				if ("S".equals(rset.getString(15))) {
					// Verifica se a tabela realmente possuí o campo relacional sendo que em muitos casos estes campos
					// são criados na instância mas não chegam a ser criados no banco local.
					ResultSet rsetCol = dbmd.getColumns(null, dbmd.getUserName(), rset.getString(3), rset.getString(5));
					boolean exists = rsetCol.next();
					rsetCol.close();
					if (!exists) {
						// Coloca a instância de destino na blacklist para que estas referências sejam ignoradas
						// sumariamente
						blackList.put(destId, null);
						referencesByDest.remove(destId);
						continue;
					}
				}
				// The first surviving row for a destination builds the reference; later rows for
				// the same destination only add links to it.
				if (reference == null) {
					String joinType = rset.getString(6);
					String nomeInstDes = rset.getString(2);
					String nomeInstDesPai = rset.getString(11);
					String obrigatoria = rset.getString(12);
					String condicao = rset.getString(13);
					String nomeTabDest = rset.getString(3);
					tabelasPorNomeInst.put(nomeInstDes, nomeTabDest);

					// The element name is the parent instance name when the destination has a
					// parent, otherwise the destination's own name.
					reference = new DynamicReference(//
							nomeInstDes, // nome
							nomeInstDesPai == null ? nomeInstDes : nomeInstDesPai, // elementName
							rset.getString(3)); // table

					// Nullable when OBRIGATORIA is "N" or the link type is "L"; OBRIGATORIA "S"
					// with any other link type gives a non-nullable reference.
					reference.setNullable("N".equals(obrigatoria) || "L".equals(joinType));
					reference.setCondition(condicao);

					// The three flags give a comma list, so flags S, N, S produce "insert,delete".
					String cascade = buildCascadeExpression(rset.getString(7), rset.getString(8), rset.getString(9));
					reference.buildCascade(cascade);
					String criterio = rset.getString(10);
					if (criterio != null) {
						// Removes the @form-filter and @ref-param directives, storing them on the
						// reference, and may return null when nothing else remains.
						criterio = processJapeReferenceParameters(reference, criterio, c);
						if (criterio != null && nomeInstDesPai != null) {
							/*
							 * A expressão pode referenciar o nome da instância de destino; ela é "convertida" para o
							 * nome da instância pai.
							 */
							StringBuffer bufCrit = new StringBuffer(criterio); // buffer auxiliar
							StringUtils.replaceString(nomeInstDes + ".", nomeInstDesPai + ".", bufCrit, true);
							criterio = bufCrit.toString();
						}
					}
					reference.setCriteria(criterio);
					referencesByDest.put(destId, reference);
				}
				// One link per row: origin field, destination field, and whether ORIG_OBRIGATORIA
				// is "S".
				reference.addMember(new DynamicReferenceLink(rset.getString(4), rset.getString(5), "S"
						.equals(rset.getString(16))));
			}
			// Define o tipo de relacionamento de cada referência (1x1 ou 1xN).
			Iterator ite1 = referencesByDest.entrySet().iterator();
			// Second pass over the finished references: every reference gets lazy loading plus a
			// relation type worked out from the destination table's primary key.
			while (ite1.hasNext()) {
				DynamicReference reference = (DynamicReference) ((Map.Entry) ite1.next()).getValue();
				int relationType = discoverRelationType(reference, c);
				reference.setRelationType(relationType);
				reference.setLazyLoad(true);
				// For type 1, the element name becomes the reference name and the links keep the
				// order in which they were read.
				if (relationType == 1) {
					reference.setElementName(reference.getName());
					continue; // Colocando o próprio nome da referência como elementName, nao eh necessario fazer nada no
								// relacionamento 1xN.
				}
				/**
				 * Ordena os membros da referência de acordo com a ordem da PK da tabela de destino.
				 */
				Collection sortedDestKeyMembers = getKeyMembersForTable((String) tabelasPorNomeInst.get(reference
						.getName()), c);
				if (!sortedDestKeyMembers.isEmpty()) {
					Collection sortedRefLinks = new ArrayList();
					Iterator ite2 = sortedDestKeyMembers.iterator();
					while (ite2.hasNext()) {
						String colName = (String) ite2.next();
						Iterator ite3 = reference.getMembers().iterator();
						while (ite3.hasNext()) {
							ReferenceLink refLnk = (ReferenceLink) ite3.next();
							if (colName.equalsIgnoreCase(refLnk.getTargetField())) {
								sortedRefLinks.add(refLnk);
							}
						}
					}
					reference.getMembers().clear();
					reference.getMembers().addAll(sortedRefLinks);
				}
			}
			// This is the HashMap's values view, so the order of the references is not defined.
			return referencesByDest.values();
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}

	/**
	 * Loads additional entities (non-naturals) from the database and registers them into the provider.
	 * 
	 * @param provider
	 *            the provider.
	 * @return the entities loaded.
	 * @throws MetaDataLoadException
	 *             in case of error.
	 */

	public static Collection<EntityMetaData> loadAdditionalEntities(MetaDataProvider provider)
			throws MetaDataLoadException {
		// Loads every extension or additional instance and registers each one in the provider.
		return loadAdditionalEntities(provider, null, true);
	}

	/**
	 * Loads additional entities (non-naturals) from the database.
	 * 
	 * @param provider
	 *            the parent provider.
	 * @param entityNames
	 *            the names of entities to be resolved.
	 * @param registryInProvider
	 *            determines if entities should be registered on provider
	 * @return the entities loaded.
	 * @throws MetaDataLoadException
	 *             in case of error.
	 */

	public static Collection<EntityMetaData> loadAdditionalEntities(MetaDataProvider provider,
			Collection<String> entityNames, boolean registryInProvider) throws MetaDataLoadException {
		Connection c = null;
		PreparedStatement stm = null;
		ResultSet rset = null;
		Collection<EntityMetaData> entityMetadata = new ArrayList<EntityMetaData>();
		try {
			// Listener descriptor that names TabelasAdicionaisDefaultListener, with no include or
			// exclude maps and no instance; the setter discards what it is given.
			final EventListener tabAdicionaisEventListener = new EventListener() {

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

				public void setListenerInstance(PersistenceEventListener l) {
				}
			};
			// Same kind of descriptor, naming HierarquiaListener.
			final EventListener hierarquiaEventListener = new EventListener() {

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

				public void setListenerInstance(PersistenceEventListener l) {
				}
			};
			EventListener eventListener;
			c = JapeSession.openJDBCConnection(provider.getDataSourceName(), getDataSource(provider));
			StringBuffer queryBuf = new StringBuffer();
			// Selects instances that either extend another one (NUINSTANCIAEXT set) or are flagged
			// ADICIONAL = 'S'. A null or empty name list adds no IN filter, so all such instances
			// are loaded.
			queryBuf.append(" SELECT ");
			queryBuf.append("    RTRIM(INS.NOMEINSTANCIA), ");
			queryBuf.append("    INS.NUINSTANCIAEXT  "); // Tabela adicional
			queryBuf.append(" FROM ");
			queryBuf.append("    TDDINS INS ");
			queryBuf.append(" WHERE ");
			queryBuf.append("    (INS.NUINSTANCIAEXT IS NOT NULL OR (INS.ADICIONAL IS NOT NULL AND INS.ADICIONAL = 'S')) ");
			if (entityNames != null && (!entityNames.isEmpty())) {
				// One placeholder per name; three names give "IN ( ?, ?, ? )".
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
			// Binds the names in the same iteration order used to write the placeholders.
			if (entityNames != null && (!entityNames.isEmpty())) {
				int parIndex = 1;
				for (String entityName : entityNames) {
					stm.setString(parIndex++, entityName);
				}
			}
			rset = stm.executeQuery();
			while (rset.next()) {
				String nomeEntidade = rset.getString(1);
				BigDecimal nuInstExt = rset.getBigDecimal(2);
				eventListener = null;
				// An extension instance always uses the additional-tables listener, even if it is
				// also a hierarchy entity. With neither case, the listener is null.
				if (nuInstExt != null) {
					eventListener = tabAdicionaisEventListener;
				} else if (DataDictionaryUtils.isHierarchyEntity(nomeEntidade, c)) {
					eventListener = hierarquiaEventListener;
				}
				EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(nomeEntidade, eventListener, c);
				entityMetadata.add(entity);
				// With false, the entities are only returned and the provider is left unchanged.
				if (registryInProvider) {
					provider.addEntity(entity);
				}
			}
			return entityMetadata;
		} catch (Exception e1) {
			// Every failure, including one raised in buildEntityMetadata, is wrapped with its
			// cause; entities already added to the provider stay registered.
			MetaDataLoadException error = new MetaDataLoadException(e1.getMessage());
			error.initCause(e1);
			throw error;
		} finally {
			JdbcUtils.closeStatement(stm);
			if (c != null) {
				try {
					c.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Builds a comma list of the operations flagged "S": ("S", null, "S") gives "insert,delete",
	 * and no flags give an empty string.
	 */
	private static String buildCascadeExpression(String inserir, String alterar, String excluir) {
		String[] status = new String[] { inserir, alterar, excluir };
		String[] desc = new String[] { "insert", "update", "delete" };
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
	 * The inner join with TDDTAB means an instance without a TDDTAB row yields null. The
	 * description is resolved through I18nManager for the current locale, using the instance
	 * number and the raw DESCRINSTANCIA.
	 */
	private static InstanceInfo buildInstanceInfo(String instanceName, Connection c) throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			pstm = c
					.prepareStatement("SELECT RTRIM(INS.NOMETAB),INS.EXPRESSAO ,RTRIM(TAB.TIPONUMERACAO) ,TAB.NUCAMPONUMERACAO, INS.NUINSTANCIA , RTRIM(INS.NOMESCRIPTCHAVE) , RTRIM(INS.NOMEINSTANCIA) , RTRIM(INS.DESCRINSTANCIA), INS.NUINSTANCIA FROM TDDINS INS INNER JOIN TDDTAB TAB ON (INS.NOMETAB = TAB.NOMETAB) WHERE INS.NOMEINSTANCIA = ?");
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
	 * Finds the TRDSCP row named by the instance's key script with TIPO 'BS'; a missing row
	 * cancels the load. The script source is only stored in a KeyGeneratorProxy and not evaluated
	 * yet. The element has no generator class name and points at the numbering field.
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
				throw new MetaDataLoadCanceledException(
						"Script de geração de chave não existe ou não é do tipo 'BS' para instância "
								+ instanceInfo.nuInstancia + " (" + instanceInfo.tableName + ").");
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
	 * Builds a key only when the entity has none or has one without members; otherwise the
	 * existing key is set back unchanged.
	 */
	private static void defineEntityKey(EntityMetaData entity, InstanceInfo instanceInfo, Map fields, Connection c)
			throws Exception {
		EntityKey key = entity.getEntityKey();

		if (key == null || key.getMembers().isEmpty()) {
			Collection keyMembers = getKeyMembersForTable(instanceInfo.tableName, c);
			// With no key columns from JDBC or from PKOrder, the numbering field becomes the only
			// key member.
			if (keyMembers.isEmpty()) {
				// Não foram encontrados membros PK através de constraints.
				// Utiliza-se neste caso o campo de numeração como PK. Isto é conveniente para alguns
				// cenários onde a PK não esta declarada na tabela mas a configuração (de campo-numeração) indica
				// uma primary-key sintética.
				if (instanceInfo.nuCampoNumeracao == null) {
					throw new IllegalStateException("Impossivel resolver Primary-key para '" + entity.getName() + "'.");
				}
				DynamicField targetField = (DynamicField) fields.get(instanceInfo.nuCampoNumeracao);
				keyMembers.add(targetField.getName());
			}
			// Key members follow the order returned by getKeyMembersForTable.
			key = new DynamicKey();
			Iterator ite = keyMembers.iterator();
			while (ite.hasNext()) {
				key.getMembers().add(new DynamicKeyMember((String) ite.next()));
			}
			// Generator setup runs only when the numbering type is a substring of "A-T", such as
			// "A" or "T". Any other type builds a key without a generator.
			if ("A-T".indexOf(instanceInfo.tipoNumeracao) > -1) {
				if (instanceInfo.nuCampoNumeracao == null) {
					throw new IllegalStateException("Numeração automática exige campo sequencial: " + entity.getName());
				}
				DynamicField targetField = (DynamicField) fields.get(instanceInfo.nuCampoNumeracao);
				if (targetField == null) {
					throw new IllegalStateException("Campo " + instanceInfo.nuCampoNumeracao
							+ " usado como chave sintética não existe na entidade " + entity.getName());
				}
				DynamicKeyGeneratorElement keygen = null;
				// Type "A": a key script wins. Otherwise a single-member key with no custom data
				// source gets a TgfNumKeyGen, honoring the AutomaticOnlyKeyGen property, and every
				// other case uses the named generator "jape:sequence".
				if ("A".equals(instanceInfo.tipoNumeracao)) {
					if (instanceInfo.nomeScriptChave != null) {
						keygen = buildKeyGeneratorFromScript(targetField, instanceInfo, c);
					} else {
						if (keyMembers.size() == 1 && entity.getDatasourceForData() == null) {
							keygen = new DynamicKeyGeneratorElement(null, targetField.getName());

							/*
							 * Verifica se o campo possui a propriedade AutomaticOnlyKeyGen ativa, somente para chaves
							 * sintéticas.
							 */
							String automaticOnlyProperty = findFieldProperty(instanceInfo.nuCampoNumeracao,
									AUTOMATIC_ONLY_KEY_GEN, c);
							boolean automaticOnly = "S".equals(automaticOnlyProperty);
							keygen.setGeneratorInstance(new TgfNumKeyGen(instanceInfo.nomeInstancia,
									instanceInfo.tableName, targetField.getName(), automaticOnly));
						} else {
							keygen = new DynamicKeyGeneratorElement("jape:sequence", targetField.getName());
						}
					}
				} else {
					// Demais tipos de numeração
					if (instanceInfo.nomeScriptChave != null) {
						keygen = buildKeyGeneratorFromScript(targetField, instanceInfo, c);
					} else {
						/*
						 * Tabelas com gerador de chave específico são resolvidas por keygenNamesByTable.
						 */
						if (!keygenNamesByTable.containsKey(instanceInfo.tableName)) {
							keygen = new DynamicKeyGeneratorElement(null, targetField.getName());
							keygen.setGeneratorInstance(new TgfNumKeyGen(instanceInfo.nomeInstancia,
									instanceInfo.tableName, targetField.getName()));
						} else {
							keygen = new DynamicKeyGeneratorElement((String) keygenNamesByTable
									.get(instanceInfo.tableName), targetField.getName());
						}
					}
				}
				((DynamicKey) key).setKeyGenerator(keygen);
			}
		}
		entity.setEntityKey(key);
	}

	/**
	 * Returns VALOR for the field and property name, or null when there is no row; only the
	 * statement is closed explicitly.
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
	 * Returns 0 when the link target fields include every primary-key column of the destination
	 * table, otherwise 1. With key [CODPROD], a link to CODPROD gives 0 and a link only to
	 * CODGRUPO gives 1. This test is case-sensitive (List.containsAll), and an empty key list
	 * gives 0.
	 */
	private static int discoverRelationType(DynamicReference reference, Connection c) throws Exception {
		// Verifica (tentando identificar) se existe relacionamento de muitos para um ou um para muitos.
		Collection tablePkMembers = getKeyMembersForTable(reference.getTableName(), c);
		Collection referenceMembers = new ArrayList();
		Iterator ite = reference.getMembers().iterator();
		while (ite.hasNext()) {
			referenceMembers.add(((ReferenceLink) ite.next()).getTargetField());
		}
		return referenceMembers.containsAll(tablePkMembers) ? 0 : 1;
	}

	/**
	 * Wraps the entity's data source name; any failure becomes a PersistenceError naming the
	 * entity and the data source.
	 */
	private static DataSource getDataSource(EntityMetaData entity) {
		try {
			return new DataSourceWrapper(entity.getDataSource());
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao inicializar datasource para a entidade "
					+ entity.getName() + ": " + entity.getDataSource());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Same wrapping for the provider's data source name, with the provider named in the error.
	 */
	private static DataSource getDataSource(MetaDataProvider provider) {
		try {
			return new DataSourceWrapper(provider.getDataSourceName());
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao inicializar datasource para o provider '"
					+ provider.getName() + "'");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Builds one DynamicField per TDDCAM row of the table, keyed by NUCAMPO. A second statement is
	 * prepared once and reused for every TDDPCO attribute lookup. Because it compares LOWER(NOME),
	 * attribute names must be passed in lower case.
	 */
	private static Map getFieldsForTable(InstanceInfo instanceInfo, Connection c) throws Exception {
		Map fields = new HashMap();
		PreparedStatement pstm = null;
		PreparedStatement pstmTDDPCO = null; // reutilizado na leitura dos atributos de cada campo
		ResultSet rset = null;
		try {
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
			pstmTDDPCO = c.prepareStatement("SELECT VALOR FROM TDDPCO WHERE NUCAMPO = ? AND LOWER(NOME) = ?");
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
				// An unknown TIPCAMPO aborts the whole load, not just this field.
				FieldType type = FieldType.getType(fieldType);
				if (type == null) {
					throw new IllegalArgumentException("Tipo de campo não suportado na tabela '"
							+ instanceInfo.tableName + "': " + fieldType);
				}
				// Verifica se o campo adicional existe de fato na tabela do banco; definições de campos que não
				// foram refletidas no banco são ignoradas.
				boolean ignoreField = false;
				// Only additional fields that are not calculated are checked against the live
				// table; calculated fields have no column to check.
				if (!"S".equals(calculado) && "S".equals(adicional)) {
					ResultSet rsetCol = c.getMetaData().getColumns(null, c.getMetaData().getUserName(),
							instanceInfo.tableName, columnName);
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
					// Attribute defaults when absent or empty: encodedtransport false, keyowner
					// false, trimlongfield true; rmp is kept as raw text. Boolean.valueOf is true
					// only for "true" in any case, so a value of "S" reads as false.
					fieldInfo.put("encodedTransport", getBooleanFieldAttribute(nuCampo, "encodedtransport", pstmTDDPCO,
							false));
					fieldInfo.put("keyOwner", getBooleanFieldAttribute(nuCampo, "keyowner", pstmTDDPCO, false));
					fieldInfo.put("rowMetadataProvider", getFieldAttribute(nuCampo, "rmp", pstmTDDPCO));
					fieldInfo.put("trimlongfield", getBooleanFieldAttribute(nuCampo, "trimlongfield", pstmTDDPCO, true));

					DynamicField field = new DynamicField(columnName, columnName, type.getRawType());
					field.setUserObject(fieldInfo);
					field.setExpression(expressao);
					field.setDescription(descricao != null ? descricao : columnName);
					field.setTransient("S".equals(calculado));
					field.setSqlType(type.getSqlType());
					int sqlType = type.getRawType();
					// Raw types 3 and 4 are loaded lazily.
					field.setLazyLoad(sqlType == 3 || sqlType == 4);
					// Calculated fields with presentation "T" default to size 4000, and all others
					// to the type's size; TAMANHO is used only when it is above 0.
					if ("S".equals(calculado) && "T".equals(tipoApresentacao)) {
						field.setSize(tamanho > 0 ? tamanho : 4000);
					} else {
						field.setSize(tamanho > 0 ? tamanho : type.getSize());
					}
					// && binds tighter than ||: the field is date-only when it is additional with
					// type "D", or when the dateonly attribute is true.
					boolean isDateOnly = ("S").equals(adicional) && "D".equals(fieldType)
							|| getBooleanFieldAttribute(nuCampo, "dateonly", pstmTDDPCO, false);
					field.setUserType(fieldType);
					field.setOrder(ordem);
					field.setShowInStructure(getBooleanFieldAttribute(nuCampo, "mostrarnaestruturaentidade",
							pstmTDDPCO, true));
					field.setExternalKeyGen(getBooleanFieldAttribute(nuCampo, "extkeygen", pstmTDDPCO, false));
					field.setCanTrim(getBooleanFieldAttribute(nuCampo, "cantrim", pstmTDDPCO, true));
					field.setUnixTimestamp(getBooleanFieldAttribute(nuCampo, "isunixtimestamp", pstmTDDPCO, false));
					field.setDateOnly(isDateOnly);
					field.setZeroRestricted(getBooleanFieldAttribute(nuCampo, "restringirzero", pstmTDDPCO, false));
					field.setNullWhenZero(getBooleanFieldAttribute(nuCampo, "nullwhenzero", pstmTDDPCO, false));
					fields.put(nuCampo, field);
				}
			}
			return fields;
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeStatement(pstm);
			JdbcUtils.closeStatement(pstmTDDPCO);
		}
	}

	/**
	 * TGMMET gets a fixed list of 21 key columns. Any other table asks JDBC for primary keys in
	 * the user's schema, falling back to PKOrder properties in the dictionary. A new ArrayList is
	 * returned, so callers can add to it.
	 */
	private static Collection getKeyMembersForTable(String tableName, Connection c) throws Exception {
		if ("TGMMET".equals(tableName)) {
			Collection<String> pkMembers = new ArrayList();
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
		ResultSet rset = null;
		Map members = new TreeMap();

		DatabaseMetaData md = c.getMetaData();
		rset = md.getPrimaryKeys(null, md.getUserName(), tableName);
		while (rset.next()) {
			// Column 5 is KEY_SEQ and column 4 is COLUMN_NAME; the TreeMap orders by sequence, so
			// rows (2, B) and (1, A) give [A, B].
			members.put(new Integer(rset.getInt(5)), rset.getString(4));
		}
		rset.close();
		
		if (members.isEmpty()) {
			members = getPrimaryKeysForTDDCAM(tableName, c);
		}
		return new ArrayList(members.values());
	}

	/**
	 * Reads the fields of the table that carry a PKOrder property, sorted by the numeric VALOR.
	 * Positions 1, 2, 3 and so on are assigned in result order, so the TreeMap keeps that sort.
	 */
	private static Map<Integer, String> getPrimaryKeysForTDDCAM(String tableName, Connection c)
			throws Exception {
		Map<Integer, String> members = new TreeMap<Integer, String>();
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

		// Conversão de VALOR para numérico conforme o dialeto do banco
		if (1 == EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect()) {
			sql.append(" CONVERT(NUMERIC,CONVERT(VARCHAR, PCO.VALOR)) ");
		} else {
			sql.append(" TO_NUMBER(PCO.VALOR) ");
		}

		PreparedStatement st = c.prepareStatement(sql.toString());
		st.setString(1, tableName);
		ResultSet rs = st.executeQuery();
		int index = 0;
		while (rs.next()) {
			index++;
			members.put(index, rs.getString("NOMECAMPO"));
		}

		rs.close();
		st.close();

		return members;
	}

	/**
	 * Rebinds the shared statement for each call and closes only the result set. An empty value is
	 * returned as null.
	 */
	private static String getFieldAttribute(BigDecimal nuCampo, String attName, PreparedStatement pstmTDDPCO)
			throws Exception {
		ResultSet rs = null;
		try {
			String result = null;
			pstmTDDPCO.setBigDecimal(1, nuCampo);
			pstmTDDPCO.setString(2, attName);
			rs = pstmTDDPCO.executeQuery();
			if (rs.next()) {
				result = StringUtils.getEmptyAsNull(rs.getString(1));
			}
			return result;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// nada a
					// fazer.
				}
			}
		}
	}

	/**
	 * A missing or empty attribute gives defValue; any other text is parsed with Boolean.valueOf.
	 */
	private static boolean getBooleanFieldAttribute(BigDecimal nuCampo, String attName, PreparedStatement pstmTDDPCO,
			boolean defValue) throws Exception {
		String strValue = getFieldAttribute(nuCampo, attName, pstmTDDPCO);
		return strValue == null ? defValue : Boolean.valueOf(strValue).booleanValue();
	}

	/**
	 * Realiza um processamento diferenciado da expression para possibilitar adaptação com os
	 * parametros do JAPE que as vezes não temos no dicionário de dados apenas no código nativo.
	 * 
	 * @param reference
	 *            Referencia em questão.
	 * @param criterio
	 *            Expressão da referencia (expressão de JOIN no JAPE)
	 * @param c
	 *            conexão com o banco para processamentos necessários.
	 * @return a nova expressão
	 * @throws Exception
	 *             em caso de erro.
	 */
	private static String processJapeReferenceParameters(DynamicReference reference, String criterio, Connection c)
			throws Exception {
		// Only the first @form-filter is handled. Its content is stored as FORM_FILTER and the
		// directive is removed, so "A.X = B.X @form-filter[F1]" leaves "A.X = B.X ".
		Matcher m = formFilterPattern.matcher(criterio);
		StringBuffer bufCriterio = new StringBuffer();
		if (m.find()) {
			reference.putParameter("FORM_FILTER", m.group(1));
			m.appendReplacement(bufCriterio, ""); // remove trecho processado
		}
		m.appendTail(bufCriterio);
		criterio = bufCriterio.toString();

		// A @ref-param block holds ';'-separated name=value pairs, with names trimmed and
		// lower-cased, and it is deleted from the criterion. "@ref-param[sorted-by=CODPROD;
		// description=Itens]" sets the sort field and the description.
		int cfgStartIndex = criterio.indexOf("@ref-param[");
		if (cfgStartIndex > -1) {
			int cfgEndIndex = criterio.indexOf(']');
			String cfg = criterio.substring(cfgStartIndex, cfgEndIndex + 1);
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
					String info[] = paramValue.split("\\.");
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
				// Every pair is stored as a parameter, including those already applied above,
				// using the converted value for show-on-ui.
				reference.putParameter(paramName, paramValue);
			}
		}
		// A criterion made only of directives ends empty and becomes null, so the reference gets
		// no criteria.
		return StringUtils.getEmptyAsNull(criterio);
	}

	/**
	 * The table counts as present when getColumns returns at least one column row for it in the
	 * user's schema.
	 */
	private static boolean tableExistsAtDatabase(Connection c, String tableName) throws Exception {
		ResultSet rset = null;
		try {
			DatabaseMetaData md = c.getMetaData();
			// Confirma que a tabela existe antes de continuar a configuração.
			rset = md.getColumns(null, md.getUserName(), tableName, null);
			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Holds one TDDINS row joined to TDDTAB. The constructor sets five fields; buildInstanceInfo
	 * assigns the key-script name, instance name and description afterwards.
	 */
	private static class InstanceInfo implements Serializable {

		BigDecimal nuCampoNumeracao;
		BigDecimal nuInstancia;
		String descricao;
		String expression;
		String nomeInstancia;
		String nomeScriptChave;
		String tableName;
		String tipoNumeracao;

		private InstanceInfo(String tableName, String expression, String tipoNumeracao, BigDecimal nuCampoNumeracao,
				BigDecimal nuInstancia) {
			this.tableName = tableName;
			this.expression = expression;
			this.tipoNumeracao = tipoNumeracao;
			this.nuCampoNumeracao = nuCampoNumeracao;
			this.nuInstancia = nuInstancia;
		}
	}

	/**
	 * Defers the BeanShell evaluation of a key script until the first generateKey or
	 * getRuntimeConfig call. The script's result must be a KeyGenerator, and every call after that
	 * is passed to it.
	 */
	private static class KeyGeneratorProxy implements KeyGenerator, KeyGeneratorRuntimeConfig {

		private KeyGenerator keygen;

		private String scriptBody;

		public KeyGeneratorProxy(String scriptBody) {
			this.scriptBody = scriptBody;
		}

		/**
		 * Initialization failures are wrapped in a PersistenceException naming the entity before
		 * any key is generated.
		 */
		public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
			try {
				initDelegate(event.getEntityDAO());
			} catch (Exception e) {
				PersistenceException error = new PersistenceException(
						"Erro ao avaliar script de geração de chave para '" + event.getEntityDAO().getEntity().getName()
								+ "'.");
				error.initCause(e);
				throw error;
			}
			return keygen.generateKey(event);
		}

		private void initDelegate(EntityDAO dao) {
			try {
				// The script is evaluated only while no delegate exists. After success the source
				// is released, so later calls reuse the delegate. A failed evaluation leaves
				// keygen null, and the next call tries again.
				if (keygen == null) {
					Interpreter interpreter = new Interpreter();
					keygen = (KeyGenerator) interpreter.eval(scriptBody);
					scriptBody = null; // No need anymore...
				}
			} catch (TargetError e) {
				PersistenceError error = new PersistenceError();
				error.initCause(e.getTarget());
				throw error;
			} catch (EvalError e) {
				PersistenceError error = new PersistenceError("Erro ao avaliar script de geração de chave para '"
						+ dao.getEntity().getName() + "'.");
				error.initCause(e);
				throw error;
			}
		}

		/**
		 * Forces initialization, then returns the delegate's runtime config, or null when the
		 * delegate does not implement KeyGeneratorRuntimeConfig.
		 */
		public Map<String, Object> getRuntimeConfig(EntityDAO dao) {
			initDelegate(dao);
			return keygen instanceof KeyGeneratorRuntimeConfig ? ((KeyGeneratorRuntimeConfig) keygen)
					.getRuntimeConfig(dao) : null;
		}
	}

}

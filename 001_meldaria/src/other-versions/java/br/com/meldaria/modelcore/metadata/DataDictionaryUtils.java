/*
 * Static helpers over a data dictionary kept in database tables (TDDINS instances, TDDCAM fields,
 * TDDLIG links, TDDPCO field properties) and the entity DAOs built from it. Field metadata is
 * resolved by asking registered MetadataBroker objects first, then DataDictionaryCache, then a SQL
 * load, and each returned FieldMetadata is wrapped in a proxy that keeps the caller's writes out
 * of the cached object. Creating or removing an additional relationship writes dd.Ligacao and
 * dd.LigacaoCampo rows at once but defers FK DDL and entity restarts to listeners that run only
 * after the current transaction succeeds. Other helpers map dictionary type codes to column types,
 * probe JDBC metadata for tables, columns and procedures, and build description structures for an
 * entity and its relations. The static brokers list is shared by every lookup and is consulted in
 * registration order.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.RelationshipManager;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityRuntimeImpl;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class DataDictionaryUtils {

	/**
	 * Property name looked up in TDDPCO rows and field properties; isHierarchyEntity only checks
	 * that such a row exists, while the getMaskParameterBy* methods return its value.
	 */
	public static final String MASK_ATTRIBUTE = "mascaraHierarquia";
	/**
	 * Property name whose value 'true' or 'S' marks the field that holds the hierarchy path, as
	 * read by getPathFieldByEntity and initializeFieldMetadata.
	 */
	public static final String PATH_ATTRIBUTE = "pathHierarquia";
    /**
     * Relationship parameter; when its value parses as true, getInstanceMetadata appends the
     * relation's target entity to the caller's mergeOnRootEntities list.
     */
    private static final String PROPERTY_MERGE_ON_ROOT = "merge-on-root";
        
    /**
     * Shared by all static lookups; each consults the brokers in insertion order and uses the
     * first non-null answer before falling back to cache or database.
     */
    private static Collection<MetadataBroker> brokers = new ArrayList<MetadataBroker>();

    /**
     * No duplicate check: a broker added twice is asked twice, and validateRemoveInstance calls
     * its validateRemove twice.
     */
    public static void addBroker(MetadataBroker broker) {
        brokers.add(broker);
    }

    /**
     * Builds an ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY statement and registers it to run
     * only after the surrounding transaction succeeds. With criarNoDestino true the constraint is
     * placed on the destination table and references the origin columns; with false it is the
     * other way round. Both camposOrigem and camposDestino must already be comma-separated column
     * lists in matching order.
     */
    public static void criarConstraintFK(String nomeConstraint, String nomeTabelaOrigem, String nomeTabelaDestino, String camposOrigem, String camposDestino, boolean criarNoDestino)
	    throws Exception {
	// Final so the anonymous listener below can read the finished statement when it runs later.
	final StringBuffer updateBuf = new StringBuffer();
	if (criarNoDestino) {
	    updateBuf.append("ALTER TABLE ${tabela.destino}");
	    updateBuf.append("     ADD CONSTRAINT ${constraint.nome}");
	    updateBuf.append("          FOREIGN KEY (${campos.destino})");
	    updateBuf.append("          REFERENCES ${tabela.origem} (${campos.origem})");
	}
	else {
	    updateBuf.append("ALTER TABLE ${tabela.origem}");
	    updateBuf.append("     ADD CONSTRAINT ${constraint.nome}");
	    updateBuf.append("          FOREIGN KEY (${campos.origem})");
	    updateBuf.append("          REFERENCES ${tabela.destino} (${campos.destino})");
	}
	// Names are pasted verbatim into the SQL text, e.g. origin TGFPAR with fields "CODPARC" yields
	// "REFERENCES TGFPAR (CODPARC)" in the destination-side form.
	StringUtils.replaceString("${tabela.origem}", nomeTabelaOrigem, updateBuf, true);
	StringUtils.replaceString("${tabela.destino}", nomeTabelaDestino, updateBuf, true);
	StringUtils.replaceString("${campos.origem}", camposOrigem, updateBuf, true);
	StringUtils.replaceString("${campos.destino}", camposDestino, updateBuf, true);
	StringUtils.replaceString("${constraint.nome}", nomeConstraint, updateBuf, true);
	// The DDL runs after commit in a session of its own from the DWF facade; any failure is
	// rethrown through PersistenceError.throwMe inside the listener, after the dictionary rows are
	// already committed.
	TXManagerUtil.addOnSucessListener(new Runnable() {
	    @Override
	    public void run() {
		JdbcWrapper jdbcWrapper = null;
		try {
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		    jdbcWrapper.openSession();
		    Statement stm = jdbcWrapper.getConnection().createStatement();
		    stm.executeUpdate(updateBuf.toString());
		}
		catch (Exception e) {
		    PersistenceError.throwMe(e);
		}
		finally {
		    if (jdbcWrapper != null) {
			jdbcWrapper.closeSession();
		    }
		}
	    }
	});
    }

    
    /**
     * Returns when metadata for the entity was last loaded. A broker's non-null answer wins;
     * otherwise the cache time for the root entity's main table is used, and when absent the field
     * metadata is loaded and the current time recorded. The result is never earlier than the DAO's
     * creation time, and any exception yields the current time.
     */
    public static long getLastLoad(String entityName) {
        Long time = null;
        try {
            if (!brokers.isEmpty()) {
                for( MetadataBroker broker : brokers ) {
                    time = broker.getLastLoad( entityName );
                    if( time != null ) {
                        return time;
                    }
                }
            }
            // getDao resolves the root entity, so an additional instance reads the table, and so
            // the timestamp, of its parent.
            EntityDAO dao = getDao( entityName, EntityFacadeFactory.getDWFFacade() );
            String tableName = dao.getEntity().getEntityObject( dao.getEntity().getMainObject() ).getTable();
            time = DataDictionaryCache.getSingleton().getLastLoad( entityName, tableName );
            if (time == null) {
                // Called only to fill the caches; the returned list is discarded.
                getFieldsMetadata(entityName);
                time = System.currentTimeMillis();
                DataDictionaryCache.getSingleton().addLoadTimeForTable(entityName, tableName, time);
            }
            // Example: cache holds 1000 and the DAO was created at 1500, so 1500 is returned and a
            // rebuilt DAO advances the reported time.
            if (time < dao.getDaoInstanceCreationTime()) {
                time = dao.getDaoInstanceCreationTime();
            }
        } catch (Exception ignored) {
            time = System.currentTimeMillis();
        }
        return time == null ? 0 : time;
    }

    /**
     * Creates a fresh LigacaoVO proxy and delegates; campos maps origin NUCAMPO to destination
     * NUCAMPO and its iteration order fixes the column order of the FK.
     */
    public static void criarRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest, LinkedHashMap<BigDecimal, BigDecimal> campos, boolean criarConstraint,
            boolean fkNoDestino) throws Exception {
        LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
        criarRelacionamentoAdicional(nuInstanciaOrig, nuInstanciaDest, campos, criarConstraint, fkNoDestino, ligacaoVO);
    }

    /**
     * Name is "AD_FK_", the first five characters of an upper-cased generated ID, the current
     * milliseconds in upper-case hex, then ID characters 6 to 10 (character 5 is skipped). The ID
     * must be at least 11 characters long or substring throws.
     */
    public static String buildIdentificadorFKAdicional() {
	String uuid = UIDGenerator.getNextID().toUpperCase();
	return "AD_FK_" + uuid.substring(0, 5) + Long.toHexString(System.currentTimeMillis()).toUpperCase() + uuid.substring(6, 11);
    }

    /**
     * Upserts the system parameter keyed by (maskName, 0). A FinderException switches to a default
     * value object and leaves entity null, and that null is what later selects createEntity
     * instead of updating the found row.
     */
    public static void createMaskParameter(EntityFacade dwfFacade, String maskName, String maskValue, String description) throws Exception {
	PersistentLocalEntity entity = null;
	DynamicVO paramVO = null;
	try {
	    entity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { maskName, BigDecimal.ZERO });
	    paramVO = (DynamicVO) entity.getValueObject();
	}
	catch (FinderException exception) {
	    paramVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ParametroSistema");
	}
	paramVO.setProperty("CHAVE", maskName);
	paramVO.setProperty("DESCRICAO", description);
	paramVO.setProperty("TIPO", "T");
	paramVO.setProperty("CLASSE", "Diversas");
	paramVO.setProperty("ABA", "Máscaras");
	paramVO.setProperty("TEXTO", maskValue);
	if (entity == null) {
	    dwfFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
	}
	else {
	    entity.setValueObject((EntityVO) paramVO);
	}
    }

    /**
     * Picks the additional child instance of the destination that will receive a new link: the
     * first, by name, of the children flagged adicional 'S' that have no TDDLIG row from
     * nuInstOrig yet. When none qualifies, a new one is created whose number comes from the count
     * of existing additional children.
     */
    private static InstanciaVO createInstanceToAditionalRelationship(EntityFacade coreEntityFacade, JdbcWrapper jdbc, InstanciaVO instanciaDestVO, BigDecimal nuInstOrig, BigDecimal nuInstDest)
	    throws Exception {
	FinderWrapper finderInstancia = new FinderWrapper("dd.Instancia",
		"this.adicional = 'S' AND this.numeroPai = ? AND NOT EXISTS(SELECT 1 FROM TDDLIG WHERE NUINSTORIG = ? AND NUINSTDEST = this.numero)", new Object[] { nuInstDest, nuInstOrig });
	finderInstancia.setOrderBy("this.nome");
	Collection instancias = coreEntityFacade.findByDynamicFinderAsVO(finderInstancia);
	if (instancias.isEmpty()) {
	    jdbc.openSession();
	    // Counts existing additional children of the destination; with 2 of them,
	    // createInstanciaAD gets seq 2 and numbers the new instance from seq + 1 = 3.
	    PreparedStatement pstm = jdbc.getPreparedStatement("SELECT COUNT(1) FROM TDDINS WHERE NUINSTANCIAPAI = ? AND ADICIONAL = 'S'");
	    pstm.setBigDecimal(1, instanciaDestVO.getNumero());
	    ResultSet rs = pstm.executeQuery();
	    int seq = 0;
	    if (rs.next()) {
		seq = rs.getInt(1);
	    }
	    rs.close();
	    pstm.close();

            instanciaDestVO = createInstanciaAD(coreEntityFacade, instanciaDestVO, seq, "_AD");
        } else {
            instanciaDestVO = (InstanciaVO) instancias.iterator().next();
        }
        return instanciaDestVO;
    }

    /**
     * Creates a dd.Instancia child of instanciaDestVO with the same table and description,
     * adicional 'S', and a name made of the parent's name plus sufix and seq + 1 formatted by
     * stringZero with width 3.
     */
    public static InstanciaVO createInstanciaAD(EntityFacade coreEntityFacade, InstanciaVO instanciaDestVO, int seq, String sufix) throws PersistenceException, Exception {
        InstanciaVO newInstanciaVO = (InstanciaVO) ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);
        newInstanciaVO.setNomeTabela(instanciaDestVO.getNomeTabela());
        newInstanciaVO.setNumeroPai(instanciaDestVO.getNumero());
        newInstanciaVO.setDescricao(instanciaDestVO.getDescricao());
        newInstanciaVO.setAdicional("S");

        String sufixNewInstance = sufix + StringUtils.stringZero(new Integer(seq + 1), 3);
        String newInstanceName = instanciaDestVO.getNome();

	// Fallback width used when the column size of dd.Instancia.nome cannot be read from the DAO
	// metadata.
	int lengthFieldInstanceName = 30;
	try {
	    lengthFieldInstanceName = ((EntityPropertyDescriptor) coreEntityFacade.getDAOInstance("dd.Instancia").getSQLProvider().getAllFields(new String[] { "nome" }).get(
		    "nome")).getColumnMetadata().getColumnSize();
	}
	catch (Exception ignored) {
	}

	// Caso a quantidade de caracteres de entidade e do seu sufixo seja maior que a capacidade do campo nome, corto a extremidade da direita do nome da entidade
	if ((newInstanceName + sufixNewInstance).length() > lengthFieldInstanceName) {
	    // Trims the parent's name from the right so name plus suffix fits the column, e.g. a
	    // 28-character name with a 6-character suffix against 30 gives diff 4 and keeps 24
	    // characters.
	    int diff = (newInstanceName + sufixNewInstance).length() - lengthFieldInstanceName;
	    newInstanceName = newInstanceName.substring(0, newInstanceName.length() - diff);
	}

	newInstanciaVO.setNome(newInstanceName + sufixNewInstance);
	// The returned value object comes from createEntity, so it carries the number the persistence
	// layer assigned to the new instance.
	newInstanciaVO = (InstanciaVO) coreEntityFacade.createEntity("dd.Instancia", newInstanciaVO).getValueObject();
	return newInstanciaVO;
    }

    /**
     * Chooses the instance a new additional link should target. If origin and destination differ
     * and a dd.Ligacao between them already exists, an additional instance is reused or created so
     * the new link gets its own key; if none exists, ObjectNotFoundException returns the
     * destination itself. When the numbers are equal the lookup is skipped and the
     * additional-instance path is always taken.
     */
    public static InstanciaVO getInstanceToAditionalRelationship(EntityFacade coreEntityFacade, JdbcWrapper jdbc, BigDecimal nuInstOrig, BigDecimal nuInstDest) throws Exception {
	InstanciaVO instanciaDestVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", nuInstDest);
	try {
	    // Compares intValue of both numbers, so only their int parts decide whether the
	    // existing-link lookup runs.
	    if (nuInstOrig.intValue() != nuInstDest.intValue()) {
		coreEntityFacade.findEntityByPrimaryKey("dd.Ligacao", new Object[] { nuInstOrig, nuInstDest });
	    }
	    return createInstanceToAditionalRelationship(coreEntityFacade, jdbc, instanciaDestVO, nuInstOrig, nuInstDest);
        } catch (ObjectNotFoundException ignored) {
            return instanciaDestVO;
        }
    }

    /**
     * Cria uma ligação adicional entre as instâncias usando os campos informados e, opcionalmente, a constraint FK.
     */
    @SuppressWarnings("unchecked")
    public static void criarRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest, LinkedHashMap<BigDecimal, BigDecimal> campos, boolean criarConstraint,
	    boolean fkNoDestino, LigacaoVO ligacaoVO) throws Exception {
	// The same generated name is stored as the link's NOME and used as the FK constraint name,
	// which removerRelacionamentoAdicional later drops by that name.
	String nomeConstraint = DataDictionaryUtils.buildIdentificadorFKAdicional();
	EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	ligacaoVO.setNumInstanciaOrigem(nuInstanciaOrig);
	ligacaoVO.setNumInstanciaDestino(nuInstanciaDest);
	ligacaoVO.setAdicional("S");
	ligacaoVO.setNome(nomeConstraint);
	// The link row is created first; the VO it returns is used at the end to read the origin and
	// destination table names.
	ligacaoVO = (LigacaoVO) coreEntityFacade.createEntity("dd.Ligacao", ligacaoVO).getValueObject();
	StringBuffer camposOrigBuf = new StringBuffer();
	StringBuffer camposDestBuf = new StringBuffer();
	JdbcWrapper jdbc = null;
	try {
	    jdbc = coreEntityFacade.getJdbcWrapper();
	    jdbc.openSession();
	    // One statement is prepared here and reused by getNomeCampo for every field number in the
	    // loop.
	    PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE NUCAMPO = ?");
	    // For each origin→destination pair a dd.LigacaoCampo row is created and both column names
	    // are appended in map order, so the two lists stay aligned; e.g. {10→20, 11→21} gives "A,
	    // B" and "X, Y" for the FK clause.
	    Iterator ite = campos.entrySet().iterator();
	    while (ite.hasNext()) {
	    	Map.Entry campoEntry = (Map.Entry) ite.next();
	    	BigDecimal campoOrig = (BigDecimal) campoEntry.getKey();
	    	BigDecimal campoDest = (BigDecimal) campoEntry.getValue();
	    	LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoCampoVO.class);
	    	ligacaoCampoVO.setNumCampoOrigem(campoOrig);
	    	ligacaoCampoVO.setNumCampoDestino(campoDest);
	    	ligacaoCampoVO.setNumInstanciaOrigem(nuInstanciaOrig);
	    	ligacaoCampoVO.setNumInstanciaDestino(nuInstanciaDest);
	    	coreEntityFacade.createEntity("dd.LigacaoCampo", ligacaoCampoVO);
	    	if (camposOrigBuf.length() > 0) {
	    		camposOrigBuf.append(", ");
	    	}
	    	if (camposDestBuf.length() > 0) {
	    		camposDestBuf.append(", ");
	    	}
	    	camposOrigBuf.append(getNomeCampo(pstm, campoOrig));
	    	camposDestBuf.append(getNomeCampo(pstm, campoDest));
	    }
	    // Schedules a restart of the origin's root entity after commit, so its DAO is rebuilt with
	    // the new link.
	    DataDictionaryUtils.restartEntity(ligacaoVO.getNumInstanciaOrigem());
	}
	finally {
	    if (jdbc != null) {
		jdbc.closeSession();
	    }
	}
	// The constraint is also deferred to after commit by criarConstraintFK, using the table names
	// of the instances linked above.
	if (criarConstraint) {
	    criarConstraintFK(nomeConstraint, ligacaoVO.getInstanciaOrigem().getNomeTabela(), ligacaoVO.getInstanciaDestino().getNomeTabela(), camposOrigBuf.toString(), camposDestBuf.toString(), fkNoDestino);
	}
    }

    /**
     * Returns every option of the field by delegating with a null value.
     */
    public static Collection<FieldOption> getFieldOptions(String table, String field) throws Exception {
	return getFieldOptions(table, field, null);
    }

    /**
     * Options are OpcaoCampo rows whose NUCAMPO belongs to the TDDCAM row for table and field; a
     * PADRAO of 'S' in any case marks the default option. No rows give an empty list.
     */
    public static Collection<FieldOption> getFieldOptions(String table, String field, String valor) throws Exception {
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	FinderWrapper finder = new FinderWrapper("OpcaoCampo", "this.NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?)", new Object[] { table, field });
    	Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
    	Collection<FieldOption> options = new ArrayList<FieldOption>();
    	for (DynamicVO opcaoCampoVO : result) {
    	    options.add(new FieldOption(opcaoCampoVO.asString("VALOR"), opcaoCampoVO.asString("OPCAO"), "S".equalsIgnoreCase(opcaoCampoVO.asString("PADRAO"))));
    	}
    	return options;
    }
    
    /**
     * Opens and always closes its own session; returns the first matching option or null when none
     * matches, and rethrows any failure through MGEModelException.throwMe.
     */
    public static FieldOption getFieldOptionPorValor(String table, String field, String valor) throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	FieldOption fo = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("OpcaoCampo", "this.NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ? AND VALOR = ?)", new Object[] { table, field, valor });
            Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            if( !result.isEmpty() ) {
                DynamicVO opcaoCampoVO = (DynamicVO) result.iterator().next();
                fo = new FieldOption(opcaoCampoVO.asString("VALOR"), opcaoCampoVO.asString("OPCAO"), "S".equalsIgnoreCase(opcaoCampoVO.asString("PADRAO")));
            }
        } catch( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
        }
        return fo;
    }

    /**
     * Resolves the root entity name: from cache if present; otherwise the first dd.Instancia with
     * that name gives its parent's name or its own, and an unknown name maps to itself. Every
     * outcome, the fallback included, is cached, e.g. an additional instance whose parent is
     * "Parceiro" resolves to "Parceiro".
     */
    public static String getNomeEntidadePai(String nomeEntidade) throws Exception {
        String entidadePai = null;
        if (DataDictionaryCache.getSingleton().existsRootEntityOnCache(nomeEntidade)) {
            entidadePai = DataDictionaryCache.getSingleton().getRootEntity(nomeEntidade);
        } else {
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            Collection instancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeEntidade }));
            if (instancia.isEmpty()) {
                entidadePai = nomeEntidade;
            } else {
                entidadePai = getNomeEntidade((InstanciaVO) instancia.iterator().next());
            }
            DataDictionaryCache.getSingleton().addRootEntity(nomeEntidade, entidadePai);
        }
        return entidadePai;
    }

    public static List<FieldMetadata> getFieldsMetadata(String entity) throws Exception {
    	return getFieldsMetadata(entity, null, false);
    }

    /**
     * Asks for a single field by name and returns the first match, or null when the entity has no
     * field of that name.
     */
    public static FieldMetadata getFieldMetadata(String entity, String fieldName) throws Exception {
    	Collection<FieldMetadata> fields = getFieldsMetadata(entity, Arrays.asList(new String[] { fieldName }), false);
    	if (!fields.isEmpty()) {
    	    return fields.iterator().next();
    	}
    	return null;
    }

    /**
     * Keyed by field name; if two entries share a name, the one iterated last replaces the other.
     */
    public static Map<String, FieldMetadata> getFieldsMetadataByName(String entity) throws Exception {
    	Collection<FieldMetadata> fieldsMetadata = getFieldsMetadata(entity);
    	Map<String, FieldMetadata> fieldsMetadataByName = new HashMap<String, FieldMetadata>();
    	for (FieldMetadata fieldMetadata : fieldsMetadata) {
    	    fieldsMetadataByName.put(fieldMetadata.getName(), fieldMetadata);
    	}
    	return fieldsMetadataByName;
    }

    private static String getNomeEntidade(InstanciaVO vo) {
        // A parentless instance is its own root; otherwise the parent's name is used.
        return vo.getNumeroPai() == null ? vo.getNome() : vo.getInstanciaPai().getNome();
    }

    /**
     * The table name comes from the first broker that knows the entity, else from the main object
     * of the root entity's DAO. The original entity name, not the root, is passed on, so cache
     * entries stay per entity.
     */
    public static List<FieldMetadata> getFieldsMetadata(String entity, Collection<String> fields, boolean onlyUserFields) throws Exception {
        String tableName = null;
        if (!brokers.isEmpty()) {
        	for (MetadataBroker broker : brokers) {
                tableName = broker.getTableName( entity );
                if( tableName != null ) {
                    break;
                }
            }
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if( tableName == null ) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance( getNomeEntidadePai( entity ) );
            EntityMetaData entityMetadata = dao.getEntity();
            tableName = entityMetadata.getEntityObject( entityMetadata.getMainObject() ).getTable();
        }
        return getFieldsInfo( tableName, dwfEntityFacade.getJdbcWrapper(), fields, onlyUserFields, entity );
    }
    
    /**
     * Retorna valor do sinônimo para máscara de uma dada tabela.
     * Retorna apenas resultado da máscara para o primeiro campo da tabela; ver {@link #getMaskParameterByEntity(String)}.
     * 
     * @param tableName nome da tabela
     * @return valor da máscara
     * @throws Exception
     */
    public static String getMaskParameterByTable(String tableName) throws Exception {
    	JdbcWrapper jdbc = null;
    	NativeSql sql = null;
    	try {
    	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	    jdbc = dwfEntityFacade.getJdbcWrapper();
    	    sql = new NativeSql(jdbc);
    	    sql.appendSql("SELECT PCO.VALOR");
    	    sql.appendSql(" FROM TDDPCO PCO");
    	    sql.appendSql(" INNER JOIN TDDCAM CAM ON (CAM.NUCAMPO = PCO.NUCAMPO)");
    	    sql.appendSql(" INNER JOIN TDDTAB TAB ON (TAB.NOMETAB = CAM.NOMETAB)");
    	    sql.appendSql(" WHERE");
    	    sql.appendSql(" TAB.NOMETAB = ?");
    	    sql.appendSql(" AND PCO.NOME = ?");
    	    sql.addParameter(tableName);
    	    sql.addParameter(MASK_ATTRIBUTE);
    	    // Only the first row is read and the query has no ORDER BY, so with several mask
    	    // properties on one table the returned value depends on the database.
    	    ResultSet rs = sql.executeQuery();
    	    if (!rs.next()) {
        		return null;
    	    }
    	    return rs.getString(1);
    	}
    	finally {
    	    NativeSql.releaseResources(sql);
    	    if (jdbc != null) {
    		jdbc.closeSession();
    	    }
    	}
    }

    /**
     * Retorna valor do sinônimo para máscara de uma dada instancia.
     * 
     * @param entityName nome da entidade
     * @return valor da máscara
     * @throws Exception
     */
    public static String getMaskParameterByEntity(String entityName) throws Exception {
		// Scans the entity's fields in list order and returns the first non-null mascaraHierarquia
		// property, or null when no field has one.
		for (FieldMetadata f: DataDictionaryUtils.getFieldsMetadata(entityName)) {
			String mask = f.getProperty(MASK_ATTRIBUTE);
			if (mask != null) {
				return mask;
			}
		}
		
		return null;
    }
    
    /**
     * True when any TDDPCO row named mascaraHierarquia belongs to a field of a table used by an
     * instance with this name; the value is not checked. The caller owns conn; the statement and
     * result set are closed here.
     */
    public static boolean isHierarchyEntity(String entityName, Connection conn) throws Exception {
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT 1");
    	sql.append(" FROM TDDPCO PCO");
    	sql.append(" INNER JOIN TDDCAM CAM ON (CAM.NUCAMPO = PCO.NUCAMPO)");
    	sql.append(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB)");
    	sql.append(" WHERE");
    	sql.append(" INS.NOMEINSTANCIA = ?");
    	sql.append(" AND PCO.NOME = ?");
    	PreparedStatement ps = conn.prepareStatement(sql.toString());
    	ps.setString(1, entityName);
    	ps.setString(2, MASK_ATTRIBUTE);
    	ResultSet rs = ps.executeQuery();
    	boolean result = rs.next();
    	JdbcUtils.closeResultSet(rs);
    	JdbcUtils.closeStatement(ps);
    	return result;
    }
    /**
     * Retorna o field de hierarquia de uma dada instancia.
     * 
     * @param entityName nome da entidade
     * @return nome do campo que representa o path da hierarquia
     * @throws Exception
     */
    public static String getPathFieldByEntity(String entityName) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfEntityFacade.getJdbcWrapper();
		    sql = new NativeSql(jdbc);
		    sql.appendSql("SELECT CAM.NOMECAMPO");
		    sql.appendSql(" FROM TDDPCO PCO");
		    sql.appendSql(" INNER JOIN TDDCAM CAM ON (CAM.NUCAMPO = PCO.NUCAMPO)");
		    sql.appendSql(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB)");
		    sql.appendSql(" WHERE");
		    sql.appendSql(" INS.NOMEINSTANCIA = ?");
		    sql.appendSql(" AND PCO.NOME = ?");
		    // Dialect 1 compares with LIKE and the others with =; both forms match only the
		    // literals 'true' and 'S'.
		    if (jdbc.getDialect() == 1) {
			sql.appendSql(" AND (PCO.VALOR LIKE 'true' OR PCO.VALOR LIKE 'S')");
		    }
		    else {
			sql.appendSql(" AND (PCO.VALOR = 'true' OR PCO.VALOR = 'S')");
		    }
		    sql.addParameter(entityName);
		    sql.addParameter(PATH_ATTRIBUTE);
		    ResultSet rs = sql.executeQuery();
		    if (!rs.next()) {
			return null;
		    }
		    return rs.getString(1);
		}
		finally {
		    NativeSql.releaseResources(sql);
		    if (jdbc != null) {
			jdbc.closeSession();
		    }
		}
    }
    
	/**
	 * Uses 10 as the integer size.
	 */
	public static String getSGDBColulmnType(String type, String presentationType) throws Exception {
		return getSGDBColulmnType(type, presentationType, 10);
	}

    /**
     * Maps a dictionary type code and presentation type to column DDL; dialect 0 gets the
     * VARCHAR2, NUMBER, DATE, BLOB and CLOB forms, others the TEXT, INT, DATETIME and IMAGE forms.
     * Example: type "I" with size 5 gives "NUMBER(5)" on dialect 0 and "SMALLINT" elsewhere.
     */
    public static String getSGDBColulmnType(String type, String presentationType, int integerSize) throws Exception {
	boolean isOrcl = (EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect() == 0);
	if ("S".equals(type)) {
	    if ("O".equals(presentationType)) {
		return "VARCHAR(10)";
	    }
	    else if (presentationType != null && "T-H".indexOf(presentationType) > -1) {
		return isOrcl ? "VARCHAR2(4000)" : "TEXT";
	    }
            else if( "F".equals( presentationType ) ) {
                return isOrcl ? "VARCHAR2(1)" : "VARCHAR(1)";
            }
	    else {
		return "VARCHAR(100)";
	    }
	}
	else if ("I".equals(type)) {
	    if (isOrcl) {
		return String.format("NUMBER(%s)", integerSize);
	    }
	    else {
		return integerSize == 5 ? "SMALLINT" : "INT";
	    }
	}
	else if ("F".equals(type)) {
	    return "FLOAT";
	}
	else if ("D-H".indexOf(type) > -1) {
	    return isOrcl ? "DATE" : "DATETIME";
	}
	else if ("T".indexOf(type) > -1) {
	    return isOrcl ? "NUMBER(5)" : "SMALLINT";
        } else if ("B".equals(type)) {
            return isOrcl ? "BLOB" : "IMAGE";
        } else if( "C".equals( type ) ) {
            return isOrcl ? "CLOB" : "TEXT";
        }
        else {
            // Unmapped codes are registered with SKError under CORE_E04287 and thrown as
            // IllegalArgumentException.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04287", new IllegalArgumentException("Erro interno: Tipo de coluna não pode ser convertido para um tipo SGDB válido: " + type + ", " + presentationType));
	}
    }

    public static EntityDAO getDao(String entityName, EntityFacade dwfEntityFacade) throws Exception {
        // Always returns the DAO of the root entity, so additional instances share their parent's
        // DAO.
        return dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entityName));
    }

    public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, EntityFacade dwfEntityFacade) throws Exception {
    	// Applies the default rule that a single-field primary key is never treated as a search
    	// field.
    	return getSearchRelationship(localEntityName, epd, dwfEntityFacade, false);
    }

    /**
     * True only when the key has exactly one member and it is fieldName; composite keys always
     * give false.
     */
    private static boolean isSinglePkField(EntityDAO dao, String fieldName) {
    	EntityKey entityKey = dao.getEntity().getEntityKey();
    	Collection keyMembers = entityKey.getMembers();
    	if (keyMembers.size() == 1) {
    	    String pkFieldName = ((EntityKeyMember) keyMembers.iterator().next()).getFieldName();
    	    if (fieldName.equals(pkFieldName)) {
    	    	return true;
    	    }
    	}
    	return false;
    }
    
    /**
     * Finds the reference that makes a field a lookup (search) field. Date, time and hour user
     * types, key-owner fields and, unless considerLocalPK, the sole primary key field return null.
     * Candidates are one-to-one or forced one-to-one references, tried from fewest members up; the
     * first link on this field whose target is a primary key and not a foreign key wins.
     */
    public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, EntityFacade dwfEntityFacade, boolean considerLocalPK) throws Exception {
    	EntityField field = epd.getField();
    	if (field != null && "D-T-H".indexOf(field.getUserType()) < 0) {
    	    String localFieldName = field.getName();
    	    List<EntityReference> references = new ArrayList<EntityReference>();
    	    references.addAll(epd.getReferences());
    	    // Sorting by member count tries simpler links first, e.g. a one-member reference
    	    // before a two-member one that also uses this field.
    	    Collections.sort(references, new Comparator<EntityReference>() {
    	    	public int compare(EntityReference ref0, EntityReference ref1) {
    	    		return Integer.valueOf(ref0.getMembers().size()).compareTo(Integer.valueOf(ref1.getMembers().size()));
    	    	};
    	    });
    	    // Checked only after sorting, but returns null before any DAO is read.
    	    if( fieldIsKeyOwner( epd ) ) {
    	        return null;
    	    }
    	    if (references.size() > 0) {
	    		EntityDAO localEntityDAO = getDao(localEntityName, dwfEntityFacade);
				if (localEntityDAO != null && !considerLocalPK && isSinglePkField(localEntityDAO, localFieldName)) {
				    return null;
				}
	    		for (EntityReference ref : references) {
	    			if (ref.getRelationType() != 0 && !ref.isForceOneToOneCardinality()) {
	    				continue;
	    			}
	    			EntityDAO targetEntityDAO = getDao(ref.getTargetEntity(), dwfEntityFacade);
	    			// With the RelationshipManager flag set, a reference whose target DAO is
	    			// missing is skipped instead of processed.
	    			if (targetEntityDAO == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
	    				continue;
	    			}
	    			Map<String, EntityPropertyDescriptor> fieldsByName = targetEntityDAO.getSQLProvider().getAllFieldsByName();
	    			Collection<ReferenceLink> members = ref.getMembers();
	    			for (ReferenceLink link : members) {
	    			    if (link.getLocalField().equals(localFieldName)) {
	    			    	EntityPropertyDescriptor targetField = fieldsByName.get(link.getTargetField());
	    			    	if (targetField == null) {
	    			    		// A link naming a target field absent from the target DAO is
	    			    		// reported as an inconsistent dictionary (CORE_E04288) instead of
	    			    		// being skipped.
	    			    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04288", new Exception("Ligação Inconsistente: " + localEntityName + "." + localFieldName + " -> " + ref.getTargetEntity() + "." + link.getTargetField() + "\nIsso pode ter acontecido devido a algum problema no momento de atualizar a versão do sistema, ou quando voltamos a versão do sistema pra uma mais antiga do que a última que havia sido colocada.\nFavor verificar no Dicionário de Dados/Construtor de Telas se esses campos e entidades existem e suas ligações estão corretamente configuradas."));
	    			    	}
	    			    	if (targetField.isPrimaryKey() && !targetField.isForeingKey()) {
							    return ref;
	    			    	}
	    			    }
	    			}
	    		}
	    	}
	}
	return null;
    }
    
    public static boolean fieldIsKeyOwner( EntityPropertyDescriptor fieldEpd ) {
        // Requires the field's user object to be a Map holding a Boolean under "keyOwner"; the
        // cast unboxes that value directly.
        return (Boolean) ((Map)fieldEpd.getField().getUserObject()).get( "keyOwner" );
    }

    /**
     * Looks at the first dd.Instancia with that name; true only when it exists and its adicional
     * property is exactly "S".
     */
    public static boolean isUserEntity(String entityName) throws Exception {
    	FinderWrapper finder = new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { entityName });
    	EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
    	Collection<DynamicVO> result = coreFacade.findByDynamicFinderAsVO(finder);
    	if (result.isEmpty()) {
    	    return false;
    	}
    	DynamicVO vo = result.iterator().next();
    	if (vo.containsProperty("adicional")) {
    	    return "S".equals(vo.asString("adicional"));
    	}
    	return false;
    }

    /**
     * Drop counterpart of criarConstraintFK, also deferred to after commit. An SQLException from
     * the drop is ignored, so a constraint that no longer exists does not fail the listener; other
     * exceptions are rethrown.
     */
    public static void removerConstraintFK(String nomeConstraint, String nomeTabelaOrigem) throws Exception {
	final StringBuffer updateBuf = new StringBuffer();
	updateBuf.append("ALTER TABLE ${tabela.origem}");
	updateBuf.append("     DROP CONSTRAINT ${constraint.nome}");
	StringUtils.replaceString("${tabela.origem}", nomeTabelaOrigem, updateBuf, true);
	StringUtils.replaceString("${constraint.nome}", nomeConstraint, updateBuf, true);
	TXManagerUtil.addOnSucessListener(new Runnable() {
	    public void run() {
		JdbcWrapper jdbcWrapper = null;
		try {
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		    jdbcWrapper.openSession();
		    Statement stm = jdbcWrapper.getConnection().createStatement();
		    stm.executeUpdate(updateBuf.toString());
		}
		catch (SQLException ignored) {
		}
		catch (Exception e) {
		    PersistenceError.throwMe(e);
		}
		finally {
		    if (jdbcWrapper != null) {
			jdbcWrapper.closeSession();
		    }
		}
	    }
	});
    }

    /**
     * Loads the link by its (origin, destination) key, schedules the FK drop using the link's name
     * and the origin instance's name as table, then removes the row at once; the drop itself waits
     * for the commit.
     */
    public static void removerRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest) throws Exception {
	PersistentLocalEntity relacionamento = EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Ligacao", new Object[] { nuInstanciaOrig, nuInstanciaDest });
	LigacaoVO ligacaoVO = (LigacaoVO) relacionamento.getValueObject();
	removerConstraintFK(ligacaoVO.getNome(), ligacaoVO.getInstanciaOrigem().getNome());
	relacionamento.remove();
    }

    /**
     * After commit, opens a fresh session, loads the origin instance and restarts its parent's
     * entity when it has one, or its own otherwise.
     */
    public static void restartEntity(final BigDecimal nuInstOrig) throws Exception {
	TXManagerUtil.addOnSucessListener(new Runnable() {
	    public void run() {
		JapeSession.SessionHandle hnd = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		    InstanciaVO instOrig = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", new Object[] { nuInstOrig });
		    InstanciaVO instPai = instOrig.getInstanciaPai();
		    String nomeInstancia = instPai != null ? instPai.getNome() : instOrig.getNome();
		    dwfEntityFacade.restartEntity(nomeInstancia);
		}
		catch (Exception e) {
		    PersistenceError.throwMe(e);
		}
		finally {
		    JapeSession.close(hnd);
		}
	    }
	});
    }

    /**
     * Builds runtime entity metadata named after the entity. A HierarquiaListener gets a row limit
     * of 0, as the inline note says, and any other listener or none gets the MAXLINTELADIC limit
     * read through c; the given listener is attached when not null.
     */
    public static EntityMetadataImpl buildEntityMetadata(String entityName, EventListener eventListener, Connection c) {
    	int maxResults;
    	if (eventListener instanceof HierarquiaListener) {
    	    maxResults = 0; // Valor "0" indica que todas as instâncias de hierarquia de uma entidade serão consideradas.
    	} else {
    	    maxResults = getMaxLinhasEntidadesAdicionais(c);
    	}
    	
    	EntityMetadataImpl entity = new EntityMetadataImpl(entityName);
    	entity.setMainObject(entityName);
    	entity.setUseEntityBean(false);
    	entity.setCommitType(1);
    	entity.setRuntime(new EntityRuntimeImpl(true, maxResults, 40));
    	
    	if (eventListener != null) {
    	    entity.getEventListeners().add(eventListener);
    	}
    	
    	return entity;
    }
    
    /**
     * Reads INTEIRO of system parameter MAXLINTELADIC for CODUSU 0; 500 is returned when no row
     * exists or any error occurs. The caller owns the connection; only the statement is closed
     * here.
     */
    private static int getMaxLinhasEntidadesAdicionais(Connection connection) {
		Statement stm = null;
		int result = 500;
		try {
		    stm = connection.createStatement(1003, 1007);
		    ResultSet rset = stm.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'MAXLINTELADIC' AND CODUSU = 0");
		    if (rset.next()) {
		    	result = rset.getInt(1);
		    }
		}
		catch (Exception e) {
            e.printStackTrace();
            return result;
		}
		finally {
            JdbcUtils.closeStatement(stm);
		}
		return result;
    }

    /**
     * Field source order is the cache for (entity, table), then brokers, then the database, and
     * only a database load is written to the cache, so broker results are requested again on each
     * call. Filters keep names in fields (null or empty means all) and, if asked, only user
     * fields.
     */
    private static List getFieldsInfo(String tableName, JdbcWrapper jdbc, Collection fields, boolean onlyUserFields, String entityName) throws Exception {
        Map<BigDecimal, FieldMetadata> fieldsById = null;
        I18nManager i18n = I18nManager.getInstance();
        if (DataDictionaryCache.getSingleton().existsFieldsInfoOnCache(entityName, tableName)) {
            fieldsById = DataDictionaryCache.getSingleton().getFieldsInfoForTable(entityName, tableName);
        }
        else if (!brokers.isEmpty()) {
            for( MetadataBroker broker : brokers ) {
                fieldsById = broker.getFieldsInfo( tableName, entityName, i18n.getLocaleAtual() );
                if( fieldsById != null )
                    break;
            }
        }
        if( fieldsById == null ) {
            fieldsById = loadFromDatabase( jdbc, tableName, entityName, i18n );
            DataDictionaryCache.getSingleton().addFieldsInfoForTable( entityName, tableName, fieldsById );
        }
        List<FieldMetadata> fieldsMetadata = new ArrayList<FieldMetadata>();
        boolean hasFieldFilter = fields != null && fields.size() > 0;
        // Order follows the map's iteration order; for maps built by loadFromDatabase that is a
        // HashMap, so the list is not sorted by ORDEM.
        for (BigDecimal chave : fieldsById.keySet()) {
            FieldMetadata fieldMetadata = fieldsById.get(chave);
            boolean addThis = true;
            if (hasFieldFilter && !fields.contains(fieldMetadata.getName())) {
                addThis = false;
            }
            if (onlyUserFields && !fieldMetadata.isUserField()) {
                addThis = false;
            }
            if (addThis) {
                // Each caller gets its own proxy, so setters and putProperty calls on the result
                // never reach the cached FieldMetadata shared by other callers.
                fieldMetadata = (FieldMetadata) wrapFieldMetadataReadOnlyProxy( fieldMetadata );
                fieldsMetadata.add(fieldMetadata );
            }
        }
        return fieldsMetadata;
    }

    /**
     * The query yields one row per field and attribute. The first row of a NUCAMPO builds the
     * FieldMetadataImpl from the field columns; every row then merges a label, an option (TIPO
     * 'O') or a property (TIPO 'P'). The jdbc wrapper passed in is closed at the end.
     */
    private static Map<BigDecimal, FieldMetadata> loadFromDatabase( JdbcWrapper jdbc, String tableName, String entityName, I18nManager i18n ) throws Exception {
        NativeSql sql = null;
		Map<BigDecimal, FieldMetadata> fieldsById = new HashMap<BigDecimal, FieldMetadata>();
		try {
		    sql = new NativeSql( jdbc );
		    sql.loadSql( DataDictionaryUtils.class, "queCamposAtributosOpcoes.sql" );
		    // The ${aditional.where} placeholder is replaced by a blank, so only the NOMETAB
		    // parameter filters the loaded query; the dialect then chooses which dialect-marked
		    // comments are stripped.
		    StringUtils.replaceString( "${aditional.where}", " ", sql.getSqlBuf(), true );
		    sql.removeSQLComment( jdbc.getDialect() == 0 ? "ORACLE" : "SQLSERVER" );
		    sql.setNamedParameter( "NOMETAB", tableName );
		    ResultSet rset = sql.executeQuery();
		    FieldMetadata fieldMetadata = null;
		    while( rset.next() ) {
		    	BigDecimal fieldId = rset.getBigDecimal( "NUCAMPO" );
		    	if( fieldsById != null && fieldsById.containsKey( fieldId ) ) {
		    	    fieldMetadata = fieldsById.get( fieldId );
		    	}
		    	else {
		    	    String nomeCampo = rset.getString( "NOMECAMPO" );
		    	    fieldMetadata = new FieldMetadataImpl( fieldId, nomeCampo, tableName );
		    	    fieldMetadata.setDescription( i18n.getDescricaoCampo( jdbc, fieldId, tableName, nomeCampo, rset.getString( "DESCRCAMPO" ) ) );
		    	    fieldMetadata.setUserField( "S".equals( rset.getString( "ADICIONAL" ) ) );
		    	    fieldMetadata.setOrder( rset.getInt( "ORDEM" ) );
		    	    fieldMetadata.setCalculado( "S".equals( rset.getString( "CALCULADO" ) ) );
		    	    fieldMetadata.setPermitePadrao( "S".equals( rset.getString( "PERMITEPADRAO" ) ) );
		    	    fieldMetadata.setPresentation( "S".equals( rset.getString( "APRESENTACAO" ) ) );
		    	    fieldMetadata.setCanSearch( "S".equals( rset.getString( "PERMITEPESQUISA" ) ) );
		    	    fieldMetadata.setVisibleSearchGrid( "S".equals( rset.getString( "VISIVELGRIDPESQUISA" ) ) );
		    	    fieldsById.put( fieldId, fieldMetadata );
		    	}
			String typeAttrib = StringUtils.getEmptyAsNull(rset.getString("TIPO"));
			String attribKey = StringUtils.getEmptyAsNull(rset.getString("CHAVE"));
			String attribValue = StringUtils.getEmptyAsNull(rset.getString("VALOR"));
		    	String label = StringUtils.getEmptyAsNull( rset.getString( "LABEL" ) );
		    	// A non-empty LABEL from any row replaces the translated description, so the last
		    	// such row wins.
		    	if( label != null ) {
		    	    fieldMetadata.setDescription( label );
		    	}
		    	if( typeAttrib != null && attribKey != null ) {
		    	    if( "O".equals( typeAttrib ) ) {
		    	    	FieldOption option = fieldMetadata.getOption( attribKey );
		    	    	String i18nDescription = i18n.getDescricaoOpcao( jdbc, fieldId, attribKey, attribValue );
		    	    	// An option is added when its key is new or when the translated
		    	    	// description differs from the one already stored.
		    	    	if( option == null || !option.getDescription().equals( i18nDescription ) ) {
		    	    	    fieldMetadata.addOption( attribKey, i18nDescription, attribValue );
		    	    	}
		    	    }
		    	    else if( "P".equals( typeAttrib ) ) {
		    	        if( attribValue != null ) {
		    	            // Value prefixes are handled in sequence on the running result:
		    	            // propGetter: runs a PropertyGetter class, then @res: translates, then
		    	            // @param: reads MGECoreParameter. A getter can therefore return
		    	            // "@res:key" and still be translated; "propGetter:" with no class name
		    	            // gives "".
		    	            if( attribValue.startsWith( "propGetter:" ) ) {
		    	        	// Encontrou uma classe para pegar propriedade
		    	        	String className = StringUtils.getEmptyAsNull( attribValue.substring( 11 ) );
		    	        	if( className == null ) {
		    	        	    attribValue = "";
		    	        	}
		    	        	else {
		    	        	    PropertyGetter getter = (PropertyGetter) ClasspathUtils.getClassFromContextClassLoader( className ).newInstance();
		    	        	    attribValue = StringUtils.getNullAsEmpty( getter.getProperty( attribKey, fieldMetadata.getName(), fieldMetadata.getTableName() ) );
		    	        	}
		    	            }
		    	            if( attribValue.startsWith( "@res:" ) ) {
		    	        	// Tem descrição de propriedade a ser pegada diretamente do i18n
		    	        	attribValue = attribValue.substring( 5 );
		    	        	attribValue = i18n.getDescricao( jdbc, attribValue, attribValue );
		    	            }
		    	            if( attribValue.startsWith( "@param:" ) ) {
		    	        	// Tem descrição de propriedade a ser pegada da MGECoreParameter
		    	        	Object parameter = MGECoreParameter.getParameter( attribValue.substring( 7 ) );
		    	        	// An undefined parameter leaves the value as "@param:NAME".
		    	        	if( parameter != null ) {
		    	        	    attribValue = parameter.toString();
		    	        	}
		    	            }
		    	        }
    	                    fieldMetadata.putProperty( attribKey, attribValue );
		    	    }
                }
                // Runs for every result row, so a field with several attribute rows is intercepted
                // and initialized once per row, the last pass seeing all properties merged so far.
                String attMetadataInterceptor = fieldMetadata.getProperty("metadataInterceptor");
                if(!StringUtils.isEmpty(attMetadataInterceptor)){
                    FieldMetadataInterceptor metadataInterceptor = (FieldMetadataInterceptor) ClasspathUtils.getClassFromContextClassLoader(attMetadataInterceptor).newInstance();
                    metadataInterceptor.interceptMetadata(fieldMetadata);
                }
		    	initializeFieldMetadata( i18n, jdbc, fieldMetadata, entityName );
		    }
		}
		finally {
		    NativeSql.releaseResources( sql );
		    JdbcWrapper.closeSession( jdbc );
		}
		return fieldsById;
    }

    /**
     * Fills database-derived attributes from the root entity DAO's descriptor for this field; a
     * missing descriptor or missing column metadata both raise CORE_E04289. It then sets required,
     * visibility, hierarchy path, types and, when a search relationship exists, the search
     * metadata.
     */
    private static void initializeFieldMetadata( I18nManager i18n, JdbcWrapper jdbc, FieldMetadata fieldMetadata, String entity ) throws Exception {
	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	EntityDAO dao = dwfEntityFacade.getDAOInstance( getNomeEntidadePai( entity ) );
	Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
	EntityPropertyDescriptor epd = fieldsByName.get( fieldMetadata.getName() );
        if( epd == null ) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04289", new IllegalStateException( "Erro interno: Metadados do campo '" + fieldMetadata.getTableName() + "->" + fieldMetadata.getName() + "' não inicializados." ));
        }
        DBColumnMetadata columnMetadata = epd.getColumnMetadata();
        if( columnMetadata == null ) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04289", new IllegalStateException( "Erro interno: Metadados do campo '" + fieldMetadata.getTableName() + "->" + fieldMetadata.getName() + "' não inicializados." ));
        }
        String propertyReadOnly = (String) fieldMetadata.getProperty("readOnly");
	// readOnly changes only when the property is present; otherwise the current value stays.
	if( propertyReadOnly != null ) {
	    fieldMetadata.setReadOnly( "S".equals( propertyReadOnly ) );
        }
        fieldMetadata.setPrimaryKey(epd.isPrimaryKey());
	fieldMetadata.setSize(columnMetadata.getColumnSize());
	fieldMetadata.setAutoNumField(epd.isAutoNumber());
	fieldMetadata.setDefaultValue(columnMetadata.getDefaultValue());
	boolean required = false;
	String propertyRequired = fieldMetadata.getProperty("requerido");
        // An explicit "requerido" property wins; otherwise required means NOT NULL with no default
        // and not auto-numbered, e.g. a NOT NULL column with default 0 is not required.
        if( propertyRequired != null ) {
	    required = "S".equals( propertyRequired );
        }
        else {
	    required = !columnMetadata.isNullable();
	    required = required && fieldMetadata.getDefaultValue() == null;
	    required = required && !fieldMetadata.isAutoNumField();
	}
	fieldMetadata.setRequired(required);
	String visibleAttribute = fieldMetadata.getProperty("visivel");
	// Visible unless the property is exactly "N"; the application profile can then hide it but
	// never re-show it.
	fieldMetadata.setVisible(! "N".equals(visibleAttribute));
	if( !ApplicationProfileManager.getInstance().isFieldVisible( fieldMetadata.getId(), fieldMetadata ) ) {
        	fieldMetadata.setVisible( false );
        }
	String pathHierarquia = (String)fieldMetadata.getProperty("pathHierarquia");
	fieldMetadata.setPathHierarquia(("S".equals(pathHierarquia) || "true".equals(pathHierarquia)));
	int entityType = epd.getField().getType();
	fieldMetadata.setEntityType( entityType );
	int sqlType = epd.getField().getSqlType();
	fieldMetadata.setSqlType( sqlType );
	String type = (String) epd.getField().getUserType();
	fieldMetadata.setUserType( type );
	String presentationType = (String) ((Map)epd.getField().getUserObject()).get( "tipoApresentacao" );
	fieldMetadata.setPresentationType( presentationType );
	EntityReference relationship = getSearchRelationship( entity, epd, dwfEntityFacade );
	if (relationship != null) {
	        SearchMetadata sm = buildSearchMetadata(i18n, jdbc, fieldMetadata, dwfEntityFacade, epd, relationship);
	        if (sm != null) {
	            // The search flag stays false for a single-field primary key even though the
	            // search metadata is still attached.
	            fieldMetadata.setSearch(!DataDictionaryUtils.isSinglePkField(dao, fieldMetadata.getName()));
                    fieldMetadata.setSearchMetadata(sm);
                }
	}
    }

    public static SearchMetadata buildSearchMetadata(I18nManager i18n, JdbcWrapper jdbc, FieldMetadata fieldMetadata, EntityFacade dwfEntityFacade, EntityPropertyDescriptor epd, EntityReference relationship) throws Exception {
		String targetEntity = relationship.getTargetEntity();
		EntityDAO targetEntityDao = getDao(targetEntity, dwfEntityFacade);
		SearchMetadata searchMetadata = new SearchMetadata();
		searchMetadata.setTargetEntity(targetEntity);
		try {
		    Collection<InstanciaVO> instanciaVO = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { targetEntity }));
		    searchMetadata.setResourceIDCadastro(instanciaVO.iterator().next().getResourceID());
		}
		catch (FinderException ignored) {
		}
		searchMetadata.setRelationshipName(relationship.getName());
		searchMetadata.setCriteria(relationship.getCriteria());
		String presentationField = StringUtils.getEmptyAsNull( fieldMetadata.getProperty( "apresentacao" ) );
		if( presentationField == null ) {
	        presentationField = targetEntityDao.getEntity().getPresentationFieldName();
	    }
		searchMetadata.setDescriptionField(presentationField);
		String relationshipDescription = relationship.getDescription();
		if( StringUtils.isNotEmpty( relationshipDescription ) && relationshipDescription.startsWith( "@res:" ) ) {
        	relationshipDescription = relationshipDescription.substring( 5 );
        	relationshipDescription = i18n.getDescricao( jdbc, relationshipDescription, relationshipDescription );
        }
		searchMetadata.setRelationshipDescription( relationshipDescription );
		String formFilter = (String) relationship.getParameter("FORM_FILTER");
		if (formFilter != null) {
		    searchMetadata.setFormCriteria(formFilter);
		}
		Collection<ReferenceLink> members = relationship.getMembers();
		ReferenceLink mainMember = null;
		if (members.size() == 1) {
		    mainMember = (ReferenceLink) members.iterator().next();
		}
		else {
		    // Encapsula membros extras da ligação para definir filtros mais precisos na origem.
		    Collection<String> extraFields = new ArrayList<String>();
		    Collection<String> extraFieldsLink = new ArrayList<String>();
		    Iterator<ReferenceLink> ite = members.iterator();
		    while (ite.hasNext()) {
			ReferenceLink link = ite.next();
			if (link.getLocalField().equals(epd.getField().getName())) {
			    mainMember = link;
			}
			else {
                            // Extra members are recorded twice, as the local name and as
                            // "local=>target", e.g. members CODEMP→CODEMP and CODPARC→CODPARC on
                            // field CODPARC give extras "CODEMP" and "CODEMP=>CODEMP".
                            extraFields.add( link.getLocalField() );
                            extraFieldsLink.add( link.getLocalField() + "=>" + link.getTargetField() );
			}
		    }
		    if (!extraFields.isEmpty()) {
		        searchMetadata.setExtraFields( extraFields );
                        searchMetadata.setExtraFieldsLink( extraFieldsLink );
		    }
		}
		if (mainMember != null) {
		    String targetField = mainMember.getTargetField();
		    // targetField is set from the main member only when the two String references differ.
		    if (targetField != null && fieldMetadata.getName() != targetField) {
			searchMetadata.setTargetField(targetField);
		    }
		}
		return searchMetadata;
	    }

    /**
     * Reads the instance by name and translates its description through i18n using the instance
     * number and locale; an unknown name raises CORE_E04290. The caller's jdbc session is not
     * closed here.
     */
    public static String getEntityDescription( JdbcWrapper jdbc, I18nManager i18n, String entityName, String locale ) throws Exception {
    	String description = null;
    	NativeSql sql = new NativeSql( jdbc );
    	sql.appendSql( " SELECT " );
    	sql.appendSql( " \t   DESCRINSTANCIA AS DESCR, " );
    	sql.appendSql( " \t   NUINSTANCIA AS NUINST " );
    	sql.appendSql( " FROM TDDINS INS1 " );
    	sql.appendSql( " WHERE NOMEINSTANCIA = ? " );
    	sql.addParameter( entityName );
    	ResultSet rs = sql.executeQuery();
    	if (rs.next()) {
	        description = i18n.getDescricaoInstancia( jdbc, rs.getBigDecimal( "NUINST" ), entityName, locale, rs.getString( "DESCR" ) );
    	}
    	else {
	        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04290", new IllegalStateException( "Não foi possível resolver o nome e descrição da entidade: " + entityName )
    	    );
    	}
    	return description;
    }

    /**
     * Wraps a FieldMetadata so each caller has a private overlay. putProperty and getProperty use
     * a local map checked first (a stored null still overrides), one-argument set* calls are
     * stored under the lower-cased name after "set", and no-argument get/is getters return the
     * local value when one exists; everything else reaches the delegate.
     */
    private static FieldMetadata wrapFieldMetadataReadOnlyProxy( FieldMetadata md ) throws Exception {
        InvocationHandler handler = new InvocationHandler() {

    	    private FieldMetadata delegate = md;

    	    private Map<String, Object> localValues;

    	    private Map<String, String> localProperties;

    	    public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
    	        String mName = method.getName();
    	        Object result = null;
    	        boolean callDelegate = true;
    	        if( mName.equals( "putProperty" ) ) {
    	            if( localProperties == null ) {
    	        	localProperties = new HashMap<String, String>();
    	            }
    	            String propName = (String) (args != null ? args[0] : null);
    	            String propValue = (String) (args != null ? args[1] : null);
    	            localProperties.put( propName, propValue );
    	            callDelegate = false;
    	        }
    	        else if( mName.equals( "getProperty" ) ) {
    	            String propName = (String) (args != null ? args[0] : null);
    	            if( localProperties != null && localProperties.containsKey( propName ) ) {
    	        	result = localProperties.get( propName );
    	        	callDelegate = false;
    	            }
    	        }
    	        else {
    	            boolean isSetter = mName.startsWith( "set" ) && args != null && args.length == 1;
    	            boolean isGetter = (mName.startsWith( "get" ) || (mName.startsWith( "is" )) || (mName.startsWith( "can" ))) && (args == null || args.length == 0);
    	            if( isSetter ) {
    	                if( localValues == null ) {
    	        		localValues = new HashMap<String, Object>();
    	                }
    	                String propName = mName.substring( 3 ).toLowerCase();
    	                Object propValue = args != null ? args[0] : null;
    	                // Also records "search" as whether the metadata is non-null, so after
    	                // setSearchMetadata(sm) isSearch() returns true without touching the
    	                // delegate.
    	                if( mName.equals( "setSearchMetadata" ) ) {
    	                    localValues.put( "search", propValue != null );
    	                }
    	                localValues.put( propName, propValue );
    	                callDelegate = false;
    	            }
    	            else if( isGetter && localValues != null ) {
    	                // Example: setVisible(false) stored "visible", and isVisible() strips "is"
    	                // to the same key and returns false.
    	                String propName = (mName.startsWith( "is" ) ? mName.substring( 2 ) : mName.substring( 3 )).toLowerCase();
    	                if( localValues.containsKey( propName ) ) {
    	        		result = localValues.get( propName );
    	        		callDelegate = false;
    	                }
    	            }
    	        }
    	        if( callDelegate ) {
    	            result = method.invoke( delegate, args );
    	        }
    	        return result;
    	    }

    	    };
    	    // The proxy implements only FieldMetadata and is created with the thread's context
    	    // class loader.
    	    return (FieldMetadata) Proxy.newProxyInstance( Thread.currentThread().getContextClassLoader(), new Class[] { FieldMetadata.class }, handler );
    	}

    /**
     * Plain data holder filled by getInstanceMetadata or a broker; pk and relations start empty
     * and are appended to directly.
     */
    public static class InstanceInformationMetadata {

            public String description;
            public String name;
            public String tableName;
            public boolean isView;
            public String autoNumField;
            public String presentationField;
            public ArrayList<String> pk;
            public ArrayList<Relation> relations;

            public InstanceInformationMetadata(String name, String tableName, boolean isView) throws Exception {
                this.name = name;
                this.tableName = tableName;
                this.pk = new ArrayList<String>();
                this.relations = new ArrayList<Relation>();
                this.isView = isView;
            }
        }

    /**
     * Relation type is "1-1" or "1-N"; fields pair local and target columns, and properties copy
     * the reference parameters.
     */
    public static class Relation {

            public String description;
            public String type;
            public String toEntity;
            public ArrayList<FieldRelation> fields;
            public ArrayList<Property> properties;

        }

    public static class FieldRelation {

            public String fromField;
            public String toField;

        }

    public static class Property {

            public String name;
            public String value;
            public Property(String name, String value) {
        	this.name = name;
        	this.value = value;
            }
        }

    /**
     * Presentation field of the root entity's DAO.
     */
    public static String getPresentationField( EntityFacade dwfEntityFacade, String entidadeDestino ) throws Exception {
        EntityDAO localEntityDAO = getDao( entidadeDestino, dwfEntityFacade );
        return localEntityDAO.getEntity().getPresentationFieldName();
    }
    
    /**
     * Every registered broker validates the removal and may veto it by throwing; with no brokers
     * nothing is checked.
     */
    public static void validateRemoveInstance( String instanceName, BigDecimal nuInstance ) throws Exception {
        if( !brokers.isEmpty() ) {
            for (MetadataBroker broker : brokers) {
                broker.validateRemove(instanceName, nuInstance);
            }
        }
    }
    
    /**
     * Returns the presentation field's value of the record with this key, or "" when the record is
     * not found.
     */
    public static String getDescription(EntityFacade dwfEntityFacade, String entityName, Object[] pk) throws Exception {
	try {
	    DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, pk);
	    String fieldName = DataDictionaryUtils.getPresentationField(dwfEntityFacade, entityName);
	    return vo.asString(fieldName);
	}
	catch (FinderException ignored) {
	}
	return "";
    }

    /**
     * Reuses the caller's statement after clearing its parameters; returns null when the field
     * number has no row and closes only the result set.
     */
    private static String getNomeCampo(PreparedStatement pstm, BigDecimal nuCampo) throws Exception {
    	String nomeCampo = null;
    	pstm.clearParameters();
    	pstm.setBigDecimal(1, nuCampo);
    	ResultSet rs = pstm.executeQuery();
    	if (rs.next()) {
    	    nomeCampo = rs.getString(1);
    	}
    	JdbcUtils.closeResultSet(rs);
    	return nomeCampo;
    }

    /**
     * Obtém a lista de campos adicionais de uma tabela, para inclusão em todas as consultas.<br>
     * 
     * @param tabelas Map Estrutura do Map: Chave = nome da sequencia / View
     * que está sendo buscada e Valor= Alias que será utilizado na query.<br>
     * Ex.: para a tabela "Veículo" na query, a seqüencia precisa ser substituída pelo seu "alias", em uma query com o "from veiculos vei", a seqüência seria veiculos e o alias seria vei, então
     * <P>
     * <CODE><br>
     * 		aliasesTabelas.put("veiculos", "vei");<br>
     * 		</CODE>
     * </P>
     * esse metodo ira retornar uma string com o sql referente aos nomes dessas colunas.
     */
    public static String adicionaCamposAdicionais(Map tabelas) throws Exception {
	// Same result without table prefixes in the column aliases.
	return adicionaCamposAdicionais(tabelas, false);
    }

    /**
     * Obtém a lista de campos que possam ter sido adicionados a uma instância física, para inclusão em todas as consultas.<br>
     * 
     * @param tabelas
     *            Map Estrutura do Map: Chave = nome da sequencia / View que está sendo buscada e Valor= Alias que será utilizado na query.<br>
     *            Ex.: para a tabela "Veículo" na query, a sequencia precisa ser substituída pelo seu "alias", em uma query com o "from veiculos vei", a seqüência seria veiculos e o alias
     *            seria vei, então
     *            <P>
     *            <CODE><br>
     * 		aliasesTabelas.put("veiculos", "vei");<br>
     * 		</CODE>
     *            </P>
     *            esse metodo ira retornar uma string com o sql referente aos nomes dessas colunas.
     * @param prefixAliasOnFieldName se verdadeiro, cada coluna é retornada como TABELA.COLUNA AS ALIASCOLUNA
     */
    public static String adicionaCamposAdicionais(Map tabelas, boolean prefixAliasOnFieldName) throws Exception {
	NativeSql camposAdicionaisSql = null;
	JdbcWrapper jdbc = null;
	try {
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbc.openSession();
	    camposAdicionaisSql = new NativeSql(jdbc);
	    camposAdicionaisSql.setReuseStatements(true);
	    camposAdicionaisSql.appendSql("SELECT  C.NOMECAMPO AS COLUNA, ");
	    camposAdicionaisSql.appendSql("C.TIPCAMPO AS TIPO ");
	    camposAdicionaisSql.appendSql("FROM TDDCAM C ");
	    camposAdicionaisSql.appendSql("WHERE C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
	    // The table name column is upper-cased but the parameter is not, so callers must pass
	    // upper-case names to get matches.
	    camposAdicionaisSql.appendSql("UPPER(C.NOMETAB) = :CODTAB ");
	    camposAdicionaisSql.appendSql("UNION  ");
	    camposAdicionaisSql.appendSql("SELECT COL.CODCOLUNA AS COLUNA, COL.TIPO ");
	    camposAdicionaisSql.appendSql("FROM TSICOL COL  ");
	    camposAdicionaisSql.appendSql("INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS) ");
	    camposAdicionaisSql.appendSql("WHERE UPPER(TAB.CODTABELA) = :CODTAB  ");
	    camposAdicionaisSql.appendSql("AND NOT EXISTS   ");
	    camposAdicionaisSql.appendSql("(SELECT 1  ");
	    camposAdicionaisSql.appendSql("FROM TDDCAM C ");
	    camposAdicionaisSql.appendSql("WHERE  ");
	    camposAdicionaisSql.appendSql("C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
	    camposAdicionaisSql.appendSql("UPPER(TAB.CODTABELA) = C.NOMETAB AND ");
	    camposAdicionaisSql.appendSql("C.NOMECAMPO = COL.CODCOLUNA) ");
	    StringBuffer sbuf = new StringBuffer();
	    Iterator ite = tabelas.entrySet().iterator();
	    while (ite.hasNext()) {
		Map.Entry entry = (Map.Entry) ite.next();
		String nomeTab = (String) entry.getKey();
		String aliasTab = (String) entry.getValue();
		camposAdicionaisSql.setNamedParameter("CODTAB", nomeTab);
		ResultSet rset = camposAdicionaisSql.executeQuery();
		while (rset.next()) {
		    String columnName = rset.getString("COLUNA");
		    if( prefixAliasOnFieldName ) {
		    	// The alias is glued directly onto the column name to form the output alias, e.g.
		    	// "vei" and "AD_X" give "veiAD_X".
		    	sbuf.append( "," ).append( nomeTab ).append( "." ).append( columnName ).append( " AS " ).append( aliasTab ).append( columnName );
		    } else {
	    		sbuf.append(",");
	    		// An empty alias emits the bare column name.
	    		if (StringUtils.isEmpty(aliasTab)) {
	    	        sbuf.append(columnName);
	    	    } else {
	    	        sbuf.append(aliasTab).append(".").append(columnName);
	    	    }
		    }
		}
	    }
	    return sbuf.toString();
	}
	finally {
	    NativeSql.releaseResources(camposAdicionaisSql);
	    JdbcWrapper.closeSession(jdbc);
	}
    }

    /**
     * Retorna uma lista com os nomes dos campos adicionais de uma determinada tabela.
     */
    public static List<String> buscaCamposAdicionais(String nomeTabela) throws Exception {
	NativeSql camposAdicionaisSql = null;
	JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	try {
	    camposAdicionaisSql = new NativeSql(jdbc);
	    camposAdicionaisSql.setReuseStatements(true);
	    camposAdicionaisSql.appendSql("SELECT  C.NOMECAMPO AS COLUNA, ");
	    camposAdicionaisSql.appendSql("C.TIPCAMPO AS TIPO ");
	    camposAdicionaisSql.appendSql("FROM TDDCAM C ");
	    camposAdicionaisSql.appendSql("WHERE C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
	    camposAdicionaisSql.appendSql("UPPER(C.NOMETAB) = :CODTAB ");
	    camposAdicionaisSql.appendSql("UNION  ");
	    camposAdicionaisSql.appendSql("SELECT COL.CODCOLUNA AS COLUNA, COL.TIPO ");
	    camposAdicionaisSql.appendSql("FROM TSICOL COL  ");
	    camposAdicionaisSql.appendSql("INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS) ");
	    camposAdicionaisSql.appendSql("WHERE UPPER(TAB.CODTABELA) = :CODTAB  ");
	    camposAdicionaisSql.appendSql("AND NOT EXISTS   ");
	    camposAdicionaisSql.appendSql("(SELECT 1  ");
	    camposAdicionaisSql.appendSql("FROM TDDCAM C ");
	    camposAdicionaisSql.appendSql("WHERE  ");
	    camposAdicionaisSql.appendSql("C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
	    camposAdicionaisSql.appendSql("UPPER(TAB.CODTABELA) = C.NOMETAB AND ");
	    camposAdicionaisSql.appendSql("C.NOMECAMPO = COL.CODCOLUNA) ");

	    camposAdicionaisSql.setNamedParameter("CODTAB", nomeTabela);
	    ResultSet rset = camposAdicionaisSql.executeQuery();
	    List<String> campos = new ArrayList<String>();
	    while (rset.next()) {
		campos.add(rset.getString("COLUNA"));
	    }
	    return campos;
	}
	finally {
	    NativeSql.releaseResources(camposAdicionaisSql);
	    JdbcWrapper.closeSession(jdbc);
	}
    }

    /**
     * Collects entities reached through one-to-many references, recursively if asked, sorted by
     * depth and then by declaration order within their parent, and returns their names.
     */
    public static Collection<String> getOneToManyRelationship(EntityFacade dwfEntityFacade, String entityName, boolean recursive) throws Exception {
	List<RelatedEntity> entities = new ArrayList<RelatedEntity>();
	DataDictionaryUtils.getOneToManyRelationship(dwfEntityFacade, entityName, recursive, 1, entities);
	Collections.sort(entities);
	Collection<String> entityNames = new ArrayList<String>();
	for (RelatedEntity e : entities) {
	    entityNames.add(e.entityName);
	}
	return entityNames;
    }

    /**
     * Skips self references, names already collected and one-to-one references; since a name is
     * added before recursing into it, cycles stop. The order counter advances for skipped
     * references too.
     */
    private static void getOneToManyRelationship(EntityFacade dwfEntityFacade, String entityName, boolean recursive, int level, Collection<RelatedEntity> entities) throws Exception {
	EntityDAO localDAO = getDao(entityName, dwfEntityFacade);
	int i = 0;
	for (EntityReference ref : localDAO.getEntity().getEntityReferences().values()) {
	    RelatedEntity relation = new RelatedEntity(level, i++, ref.getName());
	    if (relation.entityName.equals(entityName) || entities.contains(relation)) {
		continue;
	    }
	    if (ref.getRelationType() == 0 || ref.isForceOneToOneCardinality()) {
		continue;
	    }
	    entities.add(relation);
	    if (recursive) {
		getOneToManyRelationship(dwfEntityFacade, relation.entityName, recursive, level + 1, entities);
	    }
	}
    }

    /**
     * Equality uses only entityName, which is what lets contains() detect repeats; ordering uses
     * level then order.
     */
    private static class RelatedEntity implements Comparable<RelatedEntity> {

	private int level;
	private int order;
	private String entityName;

	private RelatedEntity(int level, int order, String entityName) {
	    super();
	    this.level = level;
	    this.order = order;
	    this.entityName = entityName;
	}

	@Override
	public boolean equals(Object arg0) {
	    if (arg0 instanceof RelatedEntity) {
		return this.entityName.equals(((RelatedEntity) arg0).entityName);
	    }
	    return super.equals(arg0);
	}

	@Override
	public int compareTo(RelatedEntity another) {
	    int result = Integer.valueOf(this.level).compareTo(Integer.valueOf(another.level));
	    if (result == 0) {
		result = Integer.valueOf(this.order).compareTo(Integer.valueOf(another.order));
	    }
	    return result;
	}
    }

    /**
     * Empty or null names return false without opening a session. Otherwise asks JDBC metadata
     * with the connection's catalog and the user name as schema, and returns true only when the
     * first match has TABLE_TYPE "VIEW"; the name is matched as given, so case rules of the
     * database apply.
     */
    public static boolean tabelaEhView( String nomeTab ) throws Exception {
	JdbcWrapper jdbc = null;
	boolean ehView = false;
	ResultSet rs = null;
	if( StringUtils.getEmptyAsNull( nomeTab ) == null ) {
	    return false;
	}
	try {
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();
	    Connection conn = jdbc.getConnection();
	    DatabaseMetaData md = conn.getMetaData();
	    String catalog = conn.getCatalog();
	    String schema = md.getUserName();
	    rs = md.getTables( catalog, schema, nomeTab, null );
	    if( rs.next() ) {
		ehView = "VIEW".equals( rs.getString( "TABLE_TYPE" ) );
	    }
	}
	catch( Exception e ) {
	    MGEModelException.throwMe( e );
	}
	finally {
	    JdbcWrapper.closeSession( jdbc );
	    JdbcUtils.closeResultSet( rs );
	}
	return ehView;
    }

    /**
     * Same probe with a null catalog; any table type, views included, counts as existing.
     */
    public static boolean tabelaExiste(String nomeTab) throws Exception {
	JdbcWrapper jdbc = null;
	boolean tabelaExiste = false;
	ResultSet rset = null;
	if (StringUtils.getEmptyAsNull(nomeTab) == null) {
	    return false;
	}
	try {
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();
	    Connection conn = jdbc.getConnection();
	    DatabaseMetaData md = conn.getMetaData();
	    rset = md.getTables(null, md.getUserName(), nomeTab, null);
	    if (rset.next()) {
		tabelaExiste = true;
	    }
	}
	catch (Exception e) {
	    MGEModelException.throwMe(e);
	}
	finally {
	    JdbcWrapper.closeSession(jdbc);
	    JdbcUtils.closeResultSet(rset);
        }
        return tabelaExiste;
    }

    /**
     * Both names must be non-empty; true when JDBC column metadata under the user's schema lists
     * the column for that table.
     */
    public static boolean campoExisteEmTabela(String nomeCampo, String nomeTabela) throws Exception {
	JdbcWrapper jdbc = null;
	boolean campoExisteEmTabela = false;
	ResultSet rset = null;
	if (StringUtils.getEmptyAsNull(nomeCampo) == null) {
	    return false;
	}
	if (StringUtils.getEmptyAsNull(nomeTabela) == null) {
	    return false;
	}
	try {
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();
	    Connection conn = jdbc.getConnection();
	    DatabaseMetaData md = conn.getMetaData();
	    rset = md.getColumns(null, md.getUserName(), nomeTabela, nomeCampo);
	    if (rset.next()) {
		campoExisteEmTabela = true;
	    }
	}
	catch (Exception e) {
	    MGEModelException.throwMe(e);
	}
	finally {
	    JdbcWrapper.closeSession(jdbc);
	    JdbcUtils.closeResultSet(rset);
	}
	return campoExisteEmTabela;
    }

    /**
     * True when JDBC metadata lists the procedure under the connection's catalog and user schema;
     * failures go through MGEModelException.throwMe.
     */
    public static boolean procedureExiste(String nomeProc) throws Exception {
	JdbcWrapper jdbc = null;
	ResultSet rs = null;
	try {
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();
	    Connection conn = jdbc.getConnection();
	    DatabaseMetaData md = conn.getMetaData();
	    rs = md.getProcedures(conn.getCatalog(), md.getUserName(), nomeProc);
	    if (!rs.next()) {
		return false;
	    }
	    return true;
	}
	catch (Exception e) {
	   MGEModelException.throwMe(e);
	}
	finally {
	    JdbcWrapper.closeSession(jdbc);
	    JdbcUtils.closeResultSet(rs);
	}
	return false;
    }

    /**
     * Creates an empty table with the columns of query by wrapping it in WHERE 1 <> 1, then
     * indexes DTREF as tableName_I01, so the query must return a DTREF column. Example: table "T"
     * on dialect 0 gives "CREATE TABLE T AS (SELECT * FROM (q) x WHERE 1 <> 1)".
     */
    public static void createTableBySelect(JdbcWrapper jdbc, String tableName, String query) throws Exception {
	boolean isOracle = (jdbc.getDialect() == 0);
	String createTable = isOracle ? 
		"CREATE TABLE ${TABLE} AS (${QUERY})" : 
		"SELECT * INTO ${TABLE} FROM (${QUERY}) AS X";
	String createIndex = "CREATE INDEX ${INDEX} ON ${TABLE} (DTREF)";
	String indexName = tableName + "_I01";
	query = "SELECT * FROM (" + query + ") x WHERE 1 <> 1"; // Para não popular a tabela
	createTable = createTable
		.replace("${TABLE}", tableName)
		.replace("${QUERY}", query);
	createIndex = createIndex
		.replace("${INDEX}", indexName)
		.replace("${TABLE}", tableName);
	PreparedStatement stmTable = null;
	PreparedStatement stmIndex = null;
	try {
		stmTable = jdbc.getConnection().prepareStatement(createTable);
		stmIndex = jdbc.getConnection().prepareStatement(createIndex);
		stmTable.executeUpdate();
		stmIndex.executeUpdate();
	}
	finally {
		if (stmTable != null) {
			stmTable.close();
		}
		if (stmIndex != null) {
			stmIndex.close();
		}
	}
    }
    
    /**
     * Existence is checked in a session of its own from the DWF facade, while the drop runs on the
     * caller's wrapper; the name is formatted directly into the SQL.
     */
    public static void deleteProcedure(JdbcWrapper jdbc, String nomeProc) throws Exception {
    	if (procedureExiste(nomeProc)) {
            NativeSql dropProc = null;
    	    try {
        		dropProc = new NativeSql(jdbc);
        		dropProc.appendSql( String.format("DROP PROCEDURE %s", nomeProc));
        		dropProc.executeUpdate();
    	    }
    	    finally {
                NativeSql.releaseResources(dropProc);
    	    }
    	}
    }
    
    /**
     * Same pattern as deleteProcedure, using tabelaExiste before the DROP TABLE.
     */
    public static void deleteTable(JdbcWrapper jdbc, String nomeTab) throws Exception {
    	if (tabelaExiste(nomeTab)) {
            NativeSql dropTable = null;
    	    try {
        		dropTable = new NativeSql(jdbc);
        		dropTable.appendSql( String.format("DROP TABLE %s", nomeTab));
        		dropTable.executeUpdate();
    	    }
    	    finally {
                NativeSql.releaseResources(dropTable);
    	    }
    	}
    }
    
    /**
     * Rejects a new link when any of its fields is already linked from the local instance to the
     * target, to any child of the target, or to the target's parent. Fields are XML elements with
     * localField and targetField attributes. Any failure becomes CORE_E04291 unless
     * ignoreException, which returns false instead.
     */
    public static boolean validarNovaLigacao(EntityFacade coreFacade, BigDecimal localInstanceNum, BigDecimal targetInstanceNum, List fields, boolean ignoreException) throws Exception{
    	try{
    		Collection instaciaDestino = coreFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "NUINSTANCIA = ?", new Object[]{targetInstanceNum}));
    		doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instaciaDestino);
    		
    		Collection instanciasFilhas = coreFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "NUINSTANCIAPAI = ?", new Object[]{targetInstanceNum}));
    		doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instanciasFilhas);
    		
    		if(!instaciaDestino.isEmpty()){
        		DynamicVO instanciaVO = (DynamicVO)instaciaDestino.iterator().next();
        		BigDecimal nuInstanciaPai = instanciaVO.asBigDecimal("numeroPai");
        		if(nuInstanciaPai != null){
        			Collection instanciaPai = coreFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "NUINSTANCIA = ?", new Object[]{nuInstanciaPai}));
        			doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instanciaPai);
        		}
    		}
        }catch(Exception e){
        	if(!ignoreException)
        		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04291", new Exception(e.getMessage()));
        	return false;
        }
    	return true;
    }
    
	/**
	 * Empty input returns at once. Each field element must carry both attributes or CORE_E04292 is
	 * thrown; one existing matching dd.LigacaoCampo is enough to raise CORE_E04293 after the
	 * loops.
	 */
	private static void doValidarNovaLigacao(EntityFacade coreFacade, BigDecimal localInstanceNum, List fields, Collection instancesToCheck) throws Exception {
		if(instancesToCheck.isEmpty())
			return;
		boolean ligacaoIdentica = false;
		Iterator ite = instancesToCheck.iterator();
		while(ite.hasNext()){
			DynamicVO instanciaDest = (DynamicVO)ite.next();
			BigDecimal nuInstanciaDest = instanciaDest.asBigDecimal("numero");
			Iterator iteFields = fields.iterator();
			while(iteFields.hasNext()){
				Element fieldElem = (Element)iteFields.next();
				BigDecimal targetFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "targetField");
				BigDecimal localFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "localField");
				if(targetFieldNum == null || localFieldNum == null)
					throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04292", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'."));
				FinderWrapper finderLigacao = new FinderWrapper("dd.LigacaoCampo", "NUINSTORIG = ? AND NUCAMPOORIG = ? AND NUINSTDEST = ? AND NUCAMPODEST = ?", new Object[]{localInstanceNum, localFieldNum, nuInstanciaDest, targetFieldNum});
				Collection ligacoes = coreFacade.findByDynamicFinderAsVO(finderLigacao);
				if(!ligacoes.isEmpty()){
					ligacaoIdentica = true;
					break;
				}
			}
		}
		if(ligacaoIdentica)
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04293", new IllegalStateException("Não foi possível criar esta ligação. Os campos que a compõem já estão sendo utilizados em outra ligação."));
	}

    /**
     * Restarts every root instance (no parent) mapped to the table. A failing restart is printed
     * and remembered while the others still run; the last failure is rethrown after the result
     * set, statement and session are closed.
     */
    public static void restartEntity(String nomeTab) throws Exception {
	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
	Exception erro = null;
	ResultSet rset = null;
	PreparedStatement pstm = null;
	try {
	    jdbc.openSession();
	    pstm = jdbc.getPreparedStatementForSearch("SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = ? AND NUINSTANCIAPAI IS NULL");
	    pstm.setString(1, nomeTab);
	    rset = pstm.executeQuery();
	    while (rset.next()) {
		String entity = rset.getString(1);
		try {
		    dwfEntityFacade.restartEntity(entity);
		}
		catch (Exception e) {
		    e.printStackTrace();
		    erro = e;
		}
	    }
	}
	catch (Exception e) {
	    MGEModelException.throwMe(e);
	}
	finally {
	    if (rset != null) {
		rset.close();
	    }
	    JdbcUtils.closeStatement(pstm);
	    JdbcWrapper.closeSession(jdbc);
	    if (erro != null) {
		throw erro;
	    }
	}
    }

    /**
     * Returns the target entity of the field's existing search metadata, or of a relationship
     * found with considerLocalPK true, so a sole primary key may still resolve. Uses the DAO of
     * entityName itself; errors are printed and give null.
     */
    public static String getTargetEntityName(FieldMetadata metadata, String entityName) {
        String targetEntityName = null;
    	SearchMetadata smd = null;
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    	JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
    	EntityDAO entityDAO = null;
    	try {
    	    entityDAO = dwfFacade.getDAOInstance(entityName);
    	    Map fields = entityDAO.getSQLProvider().getAllFieldsByName();
    	    EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fields.get(metadata.getName());
    	    if (metadata.isSearch()) {
    	    	smd = metadata.getSearchMetadata();
    	    }
    	    else if (epd.getReferences().size() > 0) {
    	    	EntityReference relationship = getSearchRelationship(entityName, epd, dwfFacade, true);
    	    	if (relationship != null) {
                        smd = buildSearchMetadata(I18nManager.getInstance(), jdbc, metadata, dwfFacade, epd, relationship);
    	    	}
    	    }
    	}
    	catch (Exception e) {
    	    e.printStackTrace();
    	}
    	if (smd != null) {
            targetEntityName = smd.getTargetEntity();
    	}
    	return targetEntityName;
    }
    
    /**
     * A broker's answer wins. Otherwise the description comes from TDDINS (an unknown name raises
     * CORE_E04294) and the table, view flag, auto-number field, key and relations come from the
     * root DAO. A null mergeOnRootEntities is replaced by a local list the caller never sees, so
     * pass a list to receive the names.
     */
    public static InstanceInformationMetadata getInstanceMetadata(String entityName, String locale, Collection<String> mergeOnRootEntities, BigDecimal codUsu) throws Exception {
    	InstanceInformationMetadata entity = null;
    	if (!brokers.isEmpty()) {
            for (MetadataBroker broker : brokers) {
                entity = broker.getInstanceMetadata(entityName, locale);
				if (entity != null) {
					return entity;
				}
			}
		}
		String descricao = null;
    	JdbcWrapper jdbc = null;
    	I18nManager i18n = I18nManager.getInstance();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \t   DESCRINSTANCIA AS DESCR, ");
			sql.appendSql(" \t   NUINSTANCIA AS NUINST ");
			sql.appendSql(" FROM TDDINS INS1 ");
			sql.appendSql(" WHERE NOMEINSTANCIA = ? ");
			sql.addParameter(entityName);
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				descricao = i18n.getDescricaoInstancia(jdbc, rs.getBigDecimal("NUINST"), entityName, locale, rs.getString("DESCR"));
			}
			else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04294", new IllegalStateException("Não foi possível resolver a descrição da entidade: " + entityName));
			}
    	}
    	finally {
            JdbcWrapper.closeSession(jdbc);
    	}
		EntityDAO dao = getDao(entityName, EntityFacadeFactory.getDWFFacade());
       	EntityMetaData entityMD = dao.getEntity();
    	EntityKey entityKey = entityMD.getEntityKey();
		String tableName = entityMD.getEntityObject(entityMD.getMainObject()).getTable();
    	entity = new InstanceInformationMetadata(entityName, tableName, DataDictionaryUtils.tabelaEhView(tableName));
    	entity.description = descricao;
		EntityPropertyDescriptor autoNumberFieldDescriptor = dao.getAutoGeneratedProperty();
		if( autoNumberFieldDescriptor != null ) {
			entity.autoNumField = autoNumberFieldDescriptor.getField().getName();
    	}
    	entity.presentationField = entityMD.getPresentationFieldName();
    	for (EntityKeyMember keyMember : entityKey.getMembers()) {
			entity.pk.add(keyMember.getFieldName());
    	}
    	for (EntityReference ref : dao.getEntity().getEntityReferences().values()) {
			Relation rel = new Relation();
			rel.toEntity = StringUtils.getEmptyAsNull(ref.getName());
			// The reference name, which may still be null here, is passed only for the
			// conditional-resource error message.
			rel.description = getTranslatableDescription(i18n, jdbc, ref.getDescription(), rel.toEntity, codUsu);
			if (rel.toEntity == null) {
			    rel.toEntity = ref.getTargetEntity();
			}
			// Any relation type other than 0 is one-to-many unless forced to one-to-one
			// cardinality.
			if (0 != ref.getRelationType() && !ref.isForceOneToOneCardinality()) {
			    rel.type = "1-N";
			}
			else {
				rel.type = "1-1";
			}
			rel.fields = new ArrayList<FieldRelation>();
			Collection<DynamicReferenceLink> relMembers = ref.getMembers();
			for (DynamicReferenceLink relMember : relMembers) {
			    FieldRelation fRelation = new FieldRelation();
			    fRelation.fromField = relMember.getLocalField();
			    fRelation.toField = relMember.getTargetField();
			    rel.fields.add(fRelation);
			}
			rel.properties = new ArrayList<DataDictionaryUtils.Property>();
			Map<String, String> params = ref.getParameters();
			for (String parameterName : params.keySet()) {
				Property p = new Property(parameterName, params.get(parameterName));
			    rel.properties.add(p);
	            if (PROPERTY_MERGE_ON_ROOT.equals(parameterName) && Boolean.valueOf(p.value)) {
					if (mergeOnRootEntities == null) {
						mergeOnRootEntities = new ArrayList<String>();
					}
					mergeOnRootEntities.add(rel.toEntity);
				}
			}
			entity.relations.add(rel);
		}
		return entity;
    }
    
    private static String resolveResourceConditional(String chave, String entityName, BigDecimal codUsuario) throws Exception {
        String result = chave;
        try {
        	String[] values = chave.split("\\?");
        	Element rootElement = ConfigUtils.getConfigAsXML(codUsuario, values[0]);
        	if (rootElement != null) {
        		boolean isAtributoVerdadeiro = XMLUtils.getAttributeAsBoolean(rootElement, values[1]);
        		if (isAtributoVerdadeiro) {
        			result = values[2];
        		} else {
        			result = getValueFromArrayIfFalse(values);
        		}
        	} else {
        		result = getValueFromArrayIfFalse(values);
        	}
        	return result;
        }catch(Exception ex){
        	throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04295", new IllegalStateException("Não foi possível resolver o \"resource condicional\" da entidade " + entityName + ". Verifique a propriedade \"@resCond\" na tabela de ligação \"TDDLIG\"."));
        }
    }

	/**
	 * Missing fourth part yields null instead of an exception.
	 */
	private static String getValueFromArrayIfFalse(String[] values) throws Exception {
		String result = null;
		try {
			result = values[3];
		} catch (ArrayIndexOutOfBoundsException ignored) {
		}
		
		return result;
	}
    
    /**
     * When only the table is given, the first TDDINS instance for it supplies the entity name.
     * Returns a copy of that DAO's additional field descriptors, or an empty map when no name
     * resolves or the DAO has none.
     */
    public static Map<String, EntityPropertyDescriptor> getCamposAdicionais(String nomeEntidade, String nomeTab, EntityFacade entityFacade) throws Exception {
    	Map<String, EntityPropertyDescriptor> fields = new HashMap<String, EntityPropertyDescriptor>();
    	if (StringUtils.getEmptyAsNull(nomeEntidade) == null && StringUtils.getEmptyAsNull(nomeTab) != null) {
    	    JdbcWrapper jdbc = null;
    	    NativeSql sql = null;
    	    try {
        		jdbc = entityFacade.getJdbcWrapper();
        		jdbc.openSession();
        		sql = new NativeSql(jdbc);
        		sql.appendSql("SELECT INS.NOMEINSTANCIA FROM TDDINS INS WHERE INS.NOMETAB = :TAB");
        		sql.setNamedParameter("TAB", nomeTab);
        		ResultSet rset = sql.executeQuery();
        		if (rset.next()) {
				nomeEntidade = rset.getString("NOMEINSTANCIA");
        		}
    	    }
    	    finally {
                NativeSql.releaseResources(sql);
        		JdbcWrapper.closeSession(jdbc);
    	    }
    	}
    	if (StringUtils.getEmptyAsNull(nomeEntidade) != null) {
    	    EntityDAO dao = entityFacade.getDAOInstance(nomeEntidade);
    	    if (dao.getSQLProvider().getAllFieldsAdditional() != null) {
                fields.putAll(dao.getSQLProvider().getAllFieldsAdditional());
    	    }
    	}
    	return fields;
    }
    
    private static String getTranslatableDescription(I18nManager i18n, JdbcWrapper jdbc, String description, String entityName, BigDecimal codUsuario) throws Exception {
    	if (StringUtils.isEmpty(description)) {
    	    return description;
    	}
    	final String resPrefix = "@res:";
    	final String resCondPrefix = "@resCond:";
    	if (description.startsWith(resPrefix)) {
	    description = description.substring(resPrefix.length());
	    description = i18n.getDescricao(jdbc, description, description);
    	} else if(description.startsWith(resCondPrefix)) {
    		description = description.substring(resCondPrefix.length());
    		description = resolveResourceConditional(description, entityName, codUsuario);
    		if(description != null && description.startsWith(resPrefix)){
    			description = description.substring(resPrefix.length());
			description = i18n.getDescricao(jdbc, description, description);
    		}
    	}
    	return description;
    }
    
}

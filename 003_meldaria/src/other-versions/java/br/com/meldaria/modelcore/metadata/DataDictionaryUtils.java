/*
 * Helper functions over the data dictionary tables (TDDINS, TDDCAM, TDDPCO, TDDLIG and related)
 * and the entity metadata built from them. They read field metadata, options, mask and hierarchy
 * settings, create and remove additional links between instances, map dictionary types to column
 * types, and query JDBC database metadata. Field metadata flows through getFieldsMetadata,
 * getNomeEntidadePai and getFieldsInfo, which fills FieldMetadata rows, enriches them in
 * initializeFieldMetadata and caches them in the DataDictionaryCache singleton. Each result is
 * then handed out as a proxy that keeps setter calls off the cached objects. DDL statements and
 * entity restarts are registered with TXManagerUtil.addOnSucessListener and run later, when that
 * listener fires.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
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
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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

/**
 * Holds only static helpers and two constants. Cached data (root entity names, field maps, load
 * times) lives in DataDictionaryCache, not here.
 */
public class DataDictionaryUtils
{

  /**
   * Entry collected by getOneToManyRelationship. Equality looks only at entityName, so contains()
   * filters out names already seen. Ordering is by level and then by order, so a sort puts nearer
   * relations first and keeps the declaration order within a level.
   */
  private static class RelatedEntity implements java.lang.Comparable<RelatedEntity> {

    /**
     * Recursion depth at which the reference was found; direct references of the starting entity
     * get 1.
     */
    private int level;

    /**
     * Position of the reference in its owner's reference collection while iterating; it breaks
     * ties between entries of the same level.
     */
    private int order;

    /**
     * Filled from EntityReference.getName(), and used again as the entity name when recursing and
     * when returning the result list.
     */
    private String entityName;



    private RelatedEntity(int level, int order, String entityName)
    {
      this.level = level;
      this.order = order;
      this.entityName = entityName;
    }

    @Override
    public boolean equals(Object arg0)
    {
      // Two entries found at different levels or positions are equal when their names match. Any
      // other object falls back to Object identity.
      if (arg0 instanceof RelatedEntity) {
        return this.entityName.equals(((RelatedEntity) arg0).entityName);
      }
      return super.equals(arg0);
    }

    @Override
    public int compareTo(RelatedEntity another)
    {
      // Example: (level 1, order 3) sorts before (level 2, order 0); with equal levels, (1, 0)
      // sorts before (1, 2).
      int result = Integer.valueOf(level).compareTo(Integer.valueOf(another.level));
      if (result == 0) {
        result = Integer.valueOf(order).compareTo(Integer.valueOf(another.order));
      }
      return result;
    }
  }



  /**
   * Name of the TDDPCO attribute whose presence marks a field with a hierarchy mask; read by both
   * mask lookups and by isHierarchyEntity.
   */
  public static final String MASK_ATTRIBUTE = "mascaraHierarquia";

  /**
   * Name of the TDDPCO attribute that flags the hierarchy path field; getPathFieldByEntity and
   * initializeFieldMetadata accept the values 'S' or 'true'.
   */
  public static final String PATH_ATTRIBUTE = "pathHierarquia";



  /**
   * Cria constraint de FK entre as instâncias (tabelas) de origem e destino,
   * usando o(s) campo(s) especificados como <i>origem</i> e <i>destino</i>.
   * <p>
   * Para casos onde os campos pertencem à chave primária, ex.: tabelas de
   * modelos, isso não será possível. Sendo assim, o parâmetro
   * <code>criarNoDestino</code> deverá ser <code>true</code>:
   * </p>
   * <ul>
   * <li>Se falso: A constraint será criada NA TABELA DE ORIGEM, apontando para a
   * tabela de destino.</li>
   * <li>Se verdadeiro: A constraint será criada na tabela de destino, apontando
   * para a tabela de origem.
   * </ul>
   * 
   * @param nomeConstraint
   *          Nome da constraint que será criada.
   * @param nomeTabelaOrigem
   *          Nome da tabela de origem.
   * @param nomeTabelaDestino
   *          Nome da tabela de destino.
   * @param camposOrigem
   *          Campo(s) da tabela de origem
   * @param camposDestino
   *          Campo(s) da tabela de destino
   * @param criarNoDestino
   *          Se <code>true</code>, a constraint será criada na tabela de
   *          destino, apontando para a de origem; se <code>false</code>, será
   *          criada na de origem, apontando para a de destino.
   * @throws Exception
   *           Se ocorrer algum erro ao criar a constraint.
   */
  public static void criarConstraintFK(String nomeConstraint, String nomeTabelaOrigem, String nomeTabelaDestino, String camposOrigem, String camposDestino,
      boolean criarNoDestino) throws Exception
  {
    // Declared final so the anonymous Runnable can still read the finished SQL after this method
    // has returned.
    final StringBuffer updateBuf = new StringBuffer();

    // Example: with origem A(X), destino B(Y) and criarNoDestino true, the text becomes ALTER
    // TABLE B ADD CONSTRAINT n FOREIGN KEY (Y) REFERENCES A (X). Each fragment starts with spaces,
    // so the appended pieces stay separated.
    if (criarNoDestino) {

      updateBuf.append("ALTER TABLE ${tabela.destino}");
      updateBuf.append("     ADD CONSTRAINT ${constraint.nome}");
      updateBuf.append("          FOREIGN KEY (${campos.destino})");
      updateBuf.append("          REFERENCES ${tabela.origem} (${campos.origem})");

    } else {

      updateBuf.append("ALTER TABLE ${tabela.origem}");
      updateBuf.append("     ADD CONSTRAINT ${constraint.nome}");
      updateBuf.append("          FOREIGN KEY (${campos.origem})");
      updateBuf.append("          REFERENCES ${tabela.destino} (${campos.destino})");

    }

    // Placeholders are replaced only after the template is picked, so the same five replacements
    // serve both branches; the field arguments may be comma-separated lists, such as those built
    // by criarRelacionamentoAdicional.
    StringUtils.replaceString("${tabela.origem}", nomeTabelaOrigem, updateBuf, true);
    StringUtils.replaceString("${tabela.destino}", nomeTabelaDestino, updateBuf, true);
    StringUtils.replaceString("${campos.origem}", camposOrigem, updateBuf, true);
    StringUtils.replaceString("${campos.destino}", camposDestino, updateBuf, true);
    StringUtils.replaceString("${constraint.nome}", nomeConstraint, updateBuf, true);

    // executa o SQL de criação da constraint ao final da transação
    TXManagerUtil.addOnSucessListener(new Runnable() {
      // Runs when the listener fires, on a session opened here on the DWF facade's wrapper. Any
      // failure is rethrown through PersistenceError.throwMe, and the session is closed in finally
      // whether or not the statement succeeded.
      public void run()
      {
        JdbcWrapper jdbcWrapper = null;
        try {
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
          jdbcWrapper.openSession();
          Statement stm = jdbcWrapper.getConnection().createStatement();
          stm.executeUpdate(updateBuf.toString());
        } catch (Exception e) {
          PersistenceError.throwMe(e);
        } finally {
          if (jdbcWrapper != null) {
            jdbcWrapper.closeSession();
          }
        }
      }
    });
  }

  /**
   * Returns the cached load time for the entity and its main table. If the time is missing and
   * forceLoadIfNotExists is set, it calls getFieldsMetadata, which fills DataDictionaryCache for
   * the same entity and table, and reads the time again. A time that is still absent yields 0.
   */
  public static long getLastLoad(String entityName, boolean forceLoadIfNotExists) throws Exception
  {
    EntityDAO dao = getDao(entityName, EntityFacadeFactory.getDWFFacade());

    // Takes the table of the root entity's main object. getFieldsInfo caches under this same pair
    // of entity name and table.
    String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
    Long time = DataDictionaryCache.getSingleton().getLastLoad(entityName, tableName);
    if (time == null && forceLoadIfNotExists) {
      getFieldsMetadata(entityName);
      time = DataDictionaryCache.getSingleton().getLastLoad(entityName, tableName);
    }
    return time == null ? 0 : time.longValue();
  }

  /**
   * Convenience overload that starts from an empty LigacaoVO proxy.
   */
  public static void criarRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest,
      LinkedHashMap<BigDecimal, BigDecimal> campos, boolean criarConstraint, boolean fkNoDestino) throws Exception
  {
    LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
    criarRelacionamentoAdicional(nuInstanciaOrig, nuInstanciaDest, campos, criarConstraint, fkNoDestino, ligacaoVO);
  }

  /**
   * Example: for a UID whose upper-case form starts "ABCDE-FGHIJK" and a clock of
   * 1,000,000,000,000 ms, the result is AD_FK_ABCDE + E8D4A51000 + FGHIJ. The character at index 5
   * is skipped, and the UID must have at least 11 characters.
   */
  public static String buildIdentificadorFKAdicional()
  {
    // monta o nome a partir de trechos de um UID e do instante atual em hexadecimal
    String uuid = UIDGenerator.getNextID().toUpperCase();
    return new StringBuilder("AD_FK_").append(uuid.substring(0, 5)).append(Long.toHexString(System.currentTimeMillis()).toUpperCase()).append(uuid.substring(6, 11)).toString();
  }

  /**
   * Creates or updates the ParametroSistema row keyed by (maskName, 0). A FinderException means
   * the row is absent, so a default value object is filled instead. All six properties are
   * overwritten either way, and the final branch picks create or update depending on whether a row
   * was found.
   */
  public static void createMaskParameter(EntityFacade dwfFacade, String maskName, String maskValue, String description) throws Exception
  {
    PersistentLocalEntity entity = null;
    DynamicVO paramVO = null;
    try {
      entity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { maskName, BigDecimal.ZERO });
      paramVO = (DynamicVO) entity.getValueObject();
    } catch (FinderException exception) {
      paramVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ParametroSistema");
    }
    paramVO.setProperty("CHAVE", maskName);
    paramVO.setProperty("DESCRICAO", description);
    paramVO.setProperty("TIPO", "T");
    paramVO.setProperty("CLASSE", "Diversas");
    paramVO.setProperty("ABA", "Máscaras");
    paramVO.setProperty("TEXTO", maskValue);

    if (entity == null)
      dwfFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
    else
      entity.setValueObject((EntityVO) paramVO);
  }

  /**
   * Picks a destination instance for an extra link. It first looks for an additional child of
   * nuInstDest that nuInstOrig is not yet linked to, taking the first by name. If there is none,
   * it creates a new child named after the destination plus "_AD" and a counter built from the
   * number of existing additional children plus one.
   */
  private static InstanciaVO createInstanceToAditionalRelationship(EntityFacade coreEntityFacade, JdbcWrapper jdbc, InstanciaVO instanciaDestVO,
      BigDecimal nuInstOrig, BigDecimal nuInstDest) throws Exception
  {
    FinderWrapper finderInstancia = new FinderWrapper("dd.Instancia",
        "this.adicional = 'S' AND this.numeroPai = ? AND NOT EXISTS(SELECT 1 FROM TDDLIG WHERE NUINSTORIG = ? AND NUINSTDEST = this.numero)", new Object[] {
                                                                                                                                                           nuInstDest,
                                                                                                                                                           nuInstOrig });
    finderInstancia.setOrderBy("this.nome");
    Collection instancias = coreEntityFacade.findByDynamicFinderAsVO(finderInstancia);
    if (instancias.isEmpty()) {

      jdbc.openSession();
      PreparedStatement pstm = jdbc.getPreparedStatement("SELECT COUNT(1) FROM TDDINS WHERE NUINSTANCIAPAI = ? AND ADICIONAL = 'S'");
      pstm.setBigDecimal(1, instanciaDestVO.getNumero());
      ResultSet rs = pstm.executeQuery();
      // When the count query returns no row, seq stays 0, so the first child gets counter 1.
      int seq = 0;
      if (rs.next()) {
        seq = rs.getInt(1);
      }
      rs.close();
      pstm.close();

      InstanciaVO newInstanciaVO = (InstanciaVO) ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);
      newInstanciaVO.setNomeTabela(instanciaDestVO.getNomeTabela());
      newInstanciaVO.setNumeroPai(instanciaDestVO.getNumero());
      newInstanciaVO.setDescricao(instanciaDestVO.getDescricao());
      newInstanciaVO.setAdicional("S");
      newInstanciaVO.setNome(new StringBuilder(String.valueOf(instanciaDestVO.getNome())).append("_AD").append(StringUtils.stringZero(new Integer(seq + 1), 3)).toString());
      // The persisted entity's value object replaces the local proxy, so the caller receives what
      // createEntity stored rather than the object built above.
      newInstanciaVO = (InstanciaVO) coreEntityFacade.createEntity("dd.Instancia", newInstanciaVO).getValueObject();
      instanciaDestVO = newInstanciaVO;
    } else {
      instanciaDestVO = (InstanciaVO) instancias.iterator().next();
    }
    return instanciaDestVO;
  }

  /**
   * Decides where a new additional link should point. If a Ligacao row (orig, dest) already
   * exists, the pair is taken, so a sibling additional instance is reused or created. If the
   * lookup throws ObjectNotFoundException, the destination instance itself is returned.
   */
  public static InstanciaVO getInstanceToAditionalRelationship(EntityFacade coreEntityFacade, JdbcWrapper jdbc, BigDecimal nuInstOrig, BigDecimal nuInstDest)
      throws Exception
  {
    // Verifica se a instância já tem o relacionamento criado; se já tiver, cria
    // uma nova instância
    InstanciaVO instanciaDestVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", nuInstDest);
    try {
      // When both numbers have the same intValue, the lookup is skipped and a child instance is
      // always chosen, so links from an instance to itself go through a child.
      if (nuInstOrig.intValue() != nuInstDest.intValue()) {
        coreEntityFacade.findEntityByPrimaryKey("dd.Ligacao", new Object[] { nuInstOrig, nuInstDest });
      }

      // Reached only after the Ligacao lookup succeeded or was skipped, because a missing link
      // throws and jumps to the catch below.
      return createInstanceToAditionalRelationship(coreEntityFacade, jdbc, instanciaDestVO, nuInstOrig, nuInstDest);

    } catch (ObjectNotFoundException e) {
      // ligação ainda não existe: usa a própria instância de destino
    }

    return instanciaDestVO;
  }

  /**
   * Inserts the Ligacao row with a generated name, which is also the constraint name. It then
   * inserts one LigacaoCampo per map entry, where the key is the origin field number and the value
   * the destination one. Restarting the origin entity and, optionally, creating the FK are both
   * queued as transaction listeners. Insertion order of the LinkedHashMap keeps the i-th origin
   * column paired with the i-th destination column.
   */
  public static void criarRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest, LinkedHashMap<BigDecimal, BigDecimal> campos,
      boolean criarConstraint, boolean fkNoDestino, LigacaoVO ligacaoVO) throws Exception
  {
    String nomeConstraint = buildIdentificadorFKAdicional();
    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

    ligacaoVO.setNumInstanciaOrigem(nuInstanciaOrig);
    ligacaoVO.setNumInstanciaDestino(nuInstanciaDest);
    ligacaoVO.setAdicional("S");
    ligacaoVO.setNome(nomeConstraint);

    // Reassigned to the persisted object so that getInstanciaOrigem/getInstanciaDestino can later
    // supply the table names.
    ligacaoVO = (LigacaoVO) coreEntityFacade.createEntity("dd.Ligacao", ligacaoVO).getValueObject();

    // monta os nomes dos campos
    StringBuffer camposOrigBuf = new StringBuffer();
    StringBuffer camposDestBuf = new StringBuffer();
    JdbcWrapper jdbc = null;
    try {
      jdbc = coreEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      // One prepared statement serves every name lookup; getNomeCampo clears its parameters before
      // each use.
      PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE NUCAMPO = ?");

      for (Iterator ite = campos.entrySet().iterator(); ite.hasNext();) {
        Map.Entry campoEntry = (Map.Entry) ite.next();

        BigDecimal campoOrig = (BigDecimal) campoEntry.getKey();
        BigDecimal campoDest = (BigDecimal) campoEntry.getValue();

        LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoCampoVO.class);
        ligacaoCampoVO.setNumCampoOrigem(campoOrig);
        ligacaoCampoVO.setNumCampoDestino(campoDest);
        ligacaoCampoVO.setNumInstanciaOrigem(nuInstanciaOrig);
        ligacaoCampoVO.setNumInstanciaDestino(nuInstanciaDest);
        coreEntityFacade.createEntity("dd.LigacaoCampo", ligacaoCampoVO);

        // Example: entries {10→20, 11→21} whose names are A, B and C, D produce "A, B" for origin
        // and "C, D" for destination.
        if (camposOrigBuf.length() > 0) {
          camposOrigBuf.append(", ");
        }
        if (camposDestBuf.length() > 0) {
          camposDestBuf.append(", ");
        }

        camposOrigBuf.append(getNomeCampo(pstm, campoOrig));
        camposDestBuf.append(getNomeCampo(pstm, campoDest));
      }

      // Only registers the restart; the entity is actually reloaded when the listener runs.
      restartEntity(ligacaoVO.getNumInstanciaOrigem());

    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }

    // The FK uses the table names of the instances on the persisted link and the column lists
    // built above; nothing is queued when criarConstraint is false.
    if (criarConstraint) {
      criarConstraintFK(nomeConstraint, ligacaoVO.getInstanciaOrigem().getNomeTabela(), ligacaoVO.getInstanciaDestino().getNomeTabela(), camposOrigBuf.toString(),
          camposDestBuf.toString(), fkNoDestino);
    }
  }

  /**
   * Retorna as opções definidas para o campo no dicionário de dados indicado
   * pelo nome e tabela.
   * 
   * @param table
   *          Nome da tabela.
   * @param field
   *          Nome do campo.
   * @return Uma lista de opções de campo (valor + descrição padrão) se o campo
   *         possuir opção; uma lista vazia caso contrário.
   * @throws Exception
   *           Se ocorrer algum erro.
   */
  public static Collection<FieldOption> getFieldOptions(String table, String field) throws Exception
  {
    // Passes null for valor, which the query ignores.
    return getFieldOptions(table, field, null);
  }

  /**
   * Retorna as opções definidas para o campo no dicionário de dados indicado
   * pelo nome e tabela.
   * 
   * @param table
   *          Nome da tabela.
   * @param field
   *          Nome do campo.
   * @param valor
   *          Não utilizado na consulta.
   * @return Uma lista de opções de campo (valor + descrição padrão) se o campo
   *         possuir opção; uma lista vazia caso contrário.
   * @throws Exception
   *           Se ocorrer algum erro.
   */
  @SuppressWarnings("unchecked")
  public static Collection<FieldOption> getFieldOptions(String table, String field, String valor) throws Exception
  {
    // Each OpcaoCampo row whose NUCAMPO belongs to the TDDCAM entry for (table, field) becomes a
    // FieldOption(VALOR, OPCAO, default flag). The default flag is true when PADRAO is 'S' in any
    // case. Order is whatever the finder returns.
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    FinderWrapper finder = new FinderWrapper("OpcaoCampo",
        "this.NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?)", new Object[] {
                                                                                                            table,
                                                                                                            field });
    Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);

    Collection<FieldOption> options = new ArrayList<FieldOption>();
    for (DynamicVO opcaoCampoVO : result) {
      options.add(new FieldOption(opcaoCampoVO.asString("VALOR"), opcaoCampoVO.asString("OPCAO"), "S".equalsIgnoreCase(opcaoCampoVO.asString("PADRAO"))));
    }
    return options;
  }

  /**
   * Retorna a opção definida para o campo no dicionário de dados indicado pelo
   * nome e tabela.
   * 
   * @param table
   *          Nome da tabela.
   * @param field
   *          Nome do campo.
   * @param valor
   *          Valor da opção.
   * @return Um valor (valor + descrição padrão) se o campo possuir opção;
   *         <code>null</code> se não existe opção.
   * @throws Exception
   *           Se ocorrer algum erro.
   */
  @SuppressWarnings("unchecked")
  public static FieldOption getFieldOptionPorValor(String table, String field, String valor) throws Exception
  {
    // Uses its own JapeSession, closed in finally. Any exception is rewrapped by
    // MGEModelException.throwMe. When several rows match, only the first becomes the result; with
    // none, null is returned.
    JapeSession.SessionHandle hnd = null;
    FieldOption fo = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      FinderWrapper finder = new FinderWrapper("OpcaoCampo",
          "this.NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ? AND VALOR = ?)", new Object[] {
                                                                                                                           table,
                                                                                                                           field,
                                                                                                                           valor });
      Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);

      if (!result.isEmpty()) {
        DynamicVO opcaoCampoVO = result.iterator().next();
        fo = new FieldOption(opcaoCampoVO.asString("VALOR"), opcaoCampoVO.asString("OPCAO"), "S".equalsIgnoreCase(opcaoCampoVO.asString("PADRAO")));
      }
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
    return fo;
  }

  /**
   * Retorna o nome da entidade raiz; se a entidade não for encontrada no
   * dicionário, retorna o próprio nome informado.
   * 
   * @param nomeEntidade
   *          Nome da entidade
   * @return Nome da entidade raiz.
   */
  public static String getNomeEntidadePai(String nomeEntidade) throws Exception
  {
    // Results are cached per name, including names not found in TDDINS, which map to themselves,
    // so the dictionary is queried once per name while the cache keeps it. For an instance with a
    // parent, the parent's name is returned; for example, a child "X_AD001" of "X" resolves to
    // "X".
    String entidadePai = null;
    if (DataDictionaryCache.getSingleton().existsRootEntityOnCache(nomeEntidade)) {
      entidadePai = DataDictionaryCache.getSingleton().getRootEntity(nomeEntidade);
    } else {

      EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
      @SuppressWarnings("unchecked") Collection instancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeEntidade }));
      if (instancia.isEmpty()) {
        entidadePai = nomeEntidade;
      } else {
        InstanciaVO instanciaVO = (InstanciaVO) instancia.iterator().next();
        entidadePai = getNomeEntidade(instanciaVO);
      }
      DataDictionaryCache.getSingleton().addRootEntity(nomeEntidade, entidadePai);
    }
    return entidadePai;
  }

  public static List<FieldMetadata> getFieldsMetadata(String entity) throws Exception
  {
    // The cast selects the three-argument overload; a null filter means every field, and false
    // keeps system fields too.
    return getFieldsMetadata(entity, (Collection<String>) null, false);
  }

  public static FieldMetadata getFieldMetadata(String entity, String fieldName) throws Exception
  {
    // Wraps the single name in a one-element filter and returns the first match, or null when the
    // entity has no field of that name.
    Collection<FieldMetadata> fields = getFieldsMetadata(entity, Arrays.asList(fieldName), false);
    if (!fields.isEmpty()) {
      return fields.iterator().next();
    }
    return null;
  }

  public static Map<String, FieldMetadata> getFieldsMetadataByName(String entity) throws Exception
  {
    Collection<FieldMetadata> fieldsMetadata = getFieldsMetadata(entity);
    // Keyed by field name; if two entries share a name, the later one in iteration order wins.
    Map<String, FieldMetadata> fieldsMetadataByName = new HashMap<String, FieldMetadata>();
    for (FieldMetadata fieldMetadata : fieldsMetadata) {
      fieldsMetadataByName.put(fieldMetadata.getName(), fieldMetadata);
    }
    return fieldsMetadataByName;
  }

  private static String getNomeEntidade(InstanciaVO vo)
  {
    // A top-level instance names itself; otherwise the parent instance's name is used.
    return vo.getNumeroPai() == null ? vo.getNome() : vo.getInstanciaPai().getNome();
  }

  /**
   * Resolves the root entity's DAO to find the physical table, then delegates to getFieldsInfo.
   * The cache key uses the entity name as given plus that table. fields filters by field name, and
   * onlyUserFields keeps only fields flagged ADICIONAL = 'S'.
   */
  public static List<FieldMetadata> getFieldsMetadata(String entity, Collection<String> fields, boolean onlyUserFields) throws Exception
  {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    EntityDAO dao = dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entity));

    EntityMetaData entityMetadata = dao.getEntity();

    String tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();

    List<FieldMetadata> metadata = getFieldsInfo(tableName, dwfEntityFacade.getJdbcWrapper(), fields, onlyUserFields, entity);


    return metadata;
  }

  /**
   * Returns the mask value of the first row found for any field of the table, or null when none
   * has the mask attribute. With no ORDER BY, the row picked when several fields carry one depends
   * on the database. The SQL and the session are released in finally.
   */
  public static String getMaskParameterByTable(String tableName) throws Exception
  {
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
      ResultSet rs = sql.executeQuery();
      if (!rs.next())
        return null;

      return rs.getString(1);
    } finally {
      NativeSql.releaseResources(sql);
      if (jdbc != null)
        jdbc.closeSession();
    }
  }

  /**
   * Same lookup as getMaskParameterByTable, but the table is reached through the TDDINS instance
   * name.
   */
  public static String getMaskParameterByEntity(String entityName) throws Exception
  {
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT PCO.VALOR");
      sql.appendSql(" FROM TDDPCO PCO");
      sql.appendSql(" INNER JOIN TDDCAM CAM ON (CAM.NUCAMPO = PCO.NUCAMPO)");
      sql.appendSql(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB)");
      sql.appendSql(" WHERE");
      sql.appendSql(" INS.NOMEINSTANCIA = ?");
      sql.appendSql(" AND PCO.NOME = ?");
      sql.addParameter(entityName);
      sql.addParameter(MASK_ATTRIBUTE);
      ResultSet rs = sql.executeQuery();
      if (!rs.next())
        return null;
      return rs.getString(1);
    } finally {
      NativeSql.releaseResources(sql);
      if (jdbc != null)
        jdbc.closeSession();
    }
  }

  /**
   * Runs on the caller's connection and closes only its own statement and result set. Returns true
   * when any field of the entity's table has the mask attribute, whatever its value.
   */
  public static boolean isHierarchyEntity(String entityName, Connection conn) throws Exception
  {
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
   * Returns the name of the first field whose path attribute is 'true' or 'S', or null when there
   * is none.
   */
  public static String getPathFieldByEntity(String entityName) throws Exception
  {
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
      // Dialect 1 compares with LIKE and every other dialect with =. The literals contain no
      // wildcards, so both forms accept the same two values.
      if (jdbc.getDialect() == 1) {
        sql.appendSql(" AND (PCO.VALOR LIKE 'true' OR PCO.VALOR LIKE 'S')");
      } else {
        sql.appendSql(" AND (PCO.VALOR = 'true' OR PCO.VALOR = 'S')");
      }
      sql.addParameter(entityName);
      sql.addParameter(PATH_ATTRIBUTE);
      ResultSet rs = sql.executeQuery();
      if (!rs.next())
        return null;
      return rs.getString(1);
    } finally {
      NativeSql.releaseResources(sql);
      if (jdbc != null)
        jdbc.closeSession();
    }
  }

  public static String getSGDBColulmnType(String type, String presentationType) throws Exception
  {
    // Uses 10 as the integer size, which gives NUMBER(10) or INT.
    return getSGDBColulmnType(type, presentationType, 10);
  }

  /**
   * Maps a dictionary type and presentation type to a column type. Examples: ("S","O") →
   * VARCHAR(10); ("S","F") → VARCHAR2(1) or VARCHAR(1); ("I", _, 5) → NUMBER(5) or SMALLINT; ("T",
   * _) → NUMBER(5) or SMALLINT. Any type not covered raises IllegalArgumentException.
   */
  public static String getSGDBColulmnType(String type, String presentationType, int integerSize) throws Exception
  {
    // Dialect 0 selects the VARCHAR2/NUMBER/CLOB/BLOB/DATE family; every other dialect gets
    // TEXT/INT/DATETIME/IMAGE.
    boolean isOrcl = EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect() == 0;
    if ("S".equals(type)) {
      if ("O".equals(presentationType)) {
        return "VARCHAR(10)";
      } else if (presentationType != null && "T-H".indexOf(presentationType) > -1) {
        return isOrcl ? "VARCHAR2(4000)" : "TEXT";
      } else if ("F".equals(presentationType)) {
        return isOrcl ? "VARCHAR2(1)" : "VARCHAR(1)";
      }
      return "VARCHAR(100)";
    } else if ("I".equals(type)) {
      if (isOrcl) {
        return String.format("NUMBER(%s)", integerSize);
      }
      return integerSize == 5 ? "SMALLINT" : "INT";
    } else if ("F".equals(type)) {
      return "FLOAT";
    } else if ("D-H".indexOf(type) > -1) {
      return isOrcl ? "DATE" : "DATETIME";
    } else if ("T".indexOf(type) > -1) {
      return isOrcl ? "NUMBER(5)" : "SMALLINT";
    } else if ("B".equals(type)) {
      return isOrcl ? "BLOB" : "IMAGE";
    } else if ("C".equals(type)) {
      return isOrcl ? "CLOB" : "TEXT";
    } else {
      throw new IllegalArgumentException("Erro interno: Tipo de coluna não pode ser convertido para um tipo SGDB válido: " + type + ", " + presentationType);
    }
  }

  public static EntityDAO getDao(String entityName, EntityFacade dwfEntityFacade) throws Exception
  {
    // Resolves the root entity first, so an additional instance shares its parent's DAO.
    return dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entityName));
  }

  public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, final EntityFacade dwfEntityFacade) throws Exception
  {
    // Defaults considerLocalPK to false, so a field that is the local single-column key yields no
    // search.
    return getSearchRelationship(localEntityName, epd, dwfEntityFacade, false);
  }

  /**
   * Chooses the reference that should drive a lookup search for the field. It skips user types D,
   * T and H, key-owner fields, and the local single-column key unless considerLocalPK is set. It
   * then returns the first one-to-one reference, by ascending member count, in which this field
   * maps to a target field that is a primary key and not a foreign key. Null means no search.
   */
  @SuppressWarnings("unchecked")
  public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, final EntityFacade dwfEntityFacade, boolean considerLocalPK)
      throws Exception
  {

    EntityField field = epd.getField();
    // Any user type found in "D-T-H" (D, T or H) never gets a search relationship.
    if (field != null && "D-T-H".indexOf(field.getUserType()) < 0) {
      String localFieldName = field.getName();
      List<EntityReference> references = new ArrayList<EntityReference>();
      references.addAll(epd.getReferences());

      // ordena as referências pela quantidade de campos
      Collections.sort(references, new Comparator<EntityReference>() {
        public int compare(EntityReference ref0, EntityReference ref1) {
          return Integer.valueOf(ref0.getMembers().size()).compareTo(Integer.valueOf(ref1.getMembers().size()));
        }
      });

      // Reads the keyOwner flag from the field's user object; a key-owner field never gets a
      // search.
      if (fieldIsKeyOwner(epd)) {
        return null;
      }

      if (references.size() > 0) {
        // Verifica se é primary key
        EntityDAO localEntityDAO = getDao(localEntityName, dwfEntityFacade);
        if (localEntityDAO != null) {
          EntityKey entityKey = localEntityDAO.getEntity().getEntityKey();
          Collection keyMembers = entityKey.getMembers();

          // Only a key made of one column is compared with the field; composite keys go on to the
          // reference scan.
          if (keyMembers.size() == 1) {
            String pkFieldName = ((EntityKeyMember) keyMembers.iterator().next()).getFieldName();
            // Se o nome do campo da chave primária for igual ao campo
            // atual é porque esta referência é "business primary key",
            // sendo portanto ignorada
            if (localFieldName.equals(pkFieldName) && !considerLocalPK) {
              return null;
            }
          }
        }

        // Neste ponto procuramos a referência que possuir uma relação de
        // 1:1 com a PK da entidade destino e cuja parte local seja este
        // campo. Esta referência será utilizada como base para a pesquisa.
        for (EntityReference ref : references) {
          // Relation type 0, or a reference with forced one-to-one cardinality, is the only kind
          // accepted as a lookup target.
          if (ref.getRelationType() == 0 || ref.isForceOneToOneCardinality()) {
            EntityDAO targetEntityDAO = getDao(ref.getTargetEntity(), dwfEntityFacade);

            // A target without a DAO is skipped only when the global RelationshipManager flag
            // allows ignoring inconsistent links.
            if (targetEntityDAO == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
              continue; // Próxima referência
            }

            // Precisamos pegar definitivamente o SQLProvider
            Map<String, EntityPropertyDescriptor> fieldsByName = targetEntityDAO.getSQLProvider().getAllFieldsByName();

            Collection<ReferenceLink> members = ref.getMembers();
            for (ReferenceLink link : members) {
              if (link.getLocalField().equals(localFieldName)) {
                EntityPropertyDescriptor targetField = fieldsByName.get(link.getTargetField());
                // Example: for the members (COD→CODPROD) and (EMP→CODEMP), the field COD returns
                // this reference only if CODPROD is part of the target's key and is not itself a
                // foreign key.
                if (targetField.isPrimaryKey() && targetField.isForeingKey() == false) {
                  return ref;
                }
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Requires a Map user object holding a Boolean under "keyOwner"; a missing entry ends in a
   * NullPointerException during unboxing.
   */
  public static boolean fieldIsKeyOwner(EntityPropertyDescriptor fieldEpd)
  {
    return ((Boolean) (((Map) fieldEpd.getField().getUserObject()).get("keyOwner"))).booleanValue();
  }

  /**
   * True only when the first instance with that name has the property adicional equal to "S"; a
   * missing instance or property gives false.
   */
  public static boolean isUserEntity(String entityName) throws Exception
  {
    FinderWrapper finder = new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { entityName });
    EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
    Collection<DynamicVO> result = coreFacade.findByDynamicFinderAsVO(finder);
    if (result.isEmpty())
      return false;
    DynamicVO vo = result.iterator().next();
    if (vo.containsProperty("adicional"))
      return "S".equals(vo.asString("adicional"));
    return false;
  }

  /**
   * Builds an ALTER TABLE … DROP CONSTRAINT statement and queues it as an on-success listener.
   * When it runs, an SQLException from the DROP is swallowed, while other exceptions are rethrown
   * through PersistenceError.throwMe.
   */
  public static void removerConstraintFK(String nomeConstraint, String nomeTabelaOrigem) throws Exception
  {
    StringBuffer updateBuf = new StringBuffer();

    updateBuf.append("ALTER TABLE ${tabela.origem}");
    updateBuf.append("     DROP CONSTRAINT ${constraint.nome}");

    StringUtils.replaceString("${tabela.origem}", nomeTabelaOrigem, updateBuf, true);
    StringUtils.replaceString("${constraint.nome}", nomeConstraint, updateBuf, true);

    // Final alias that the anonymous Runnable captures.
    final StringBuffer constraintUpdateBuf = updateBuf;
    // executa o SQL de remoção da constraint ao final da transação
    TXManagerUtil.addOnSucessListener(new Runnable() {
      public void run()
      {
        JdbcWrapper jdbcWrapper = null;
        try {
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
          jdbcWrapper.openSession();
          Statement stm = jdbcWrapper.getConnection().createStatement();
          stm.executeUpdate(constraintUpdateBuf.toString());
        } catch ( SQLException ignore ) {
          // falha ao remover a constraint no banco é ignorada
        } catch (Exception e) {
          PersistenceError.throwMe(e);
        } finally {
          if (jdbcWrapper != null) {
            jdbcWrapper.closeSession();
          }
        }
      }
    });
  }

  /**
   * Finds the Ligacao by its (origin, destination) key and queues the drop of the constraint named
   * after the link. It then removes the link row right away; the DDL runs only later, when the
   * listener fires.
   */
  public static void removerRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest) throws Exception
  {
    PersistentLocalEntity relacionamento = EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Ligacao", new Object[] {
                                                                                                                                  nuInstanciaOrig,
                                                                                                                                  nuInstanciaDest });

    LigacaoVO ligacaoVO = (LigacaoVO) relacionamento.getValueObject();
    removerConstraintFK(ligacaoVO.getNome(), ligacaoVO.getInstanciaOrigem().getNome());
    relacionamento.remove();
  }

  /**
   * Queues a reload for when the listener fires. At that point it reads the instance again in a
   * fresh JapeSession and restarts the parent instance's entity if there is one, otherwise the
   * instance's own entity. Errors go through PersistenceError.throwMe.
   */
  public static void restartEntity(final BigDecimal nuInstOrig) throws Exception
  {
    // Reinicia a entidade apenas ao final da TX.
    TXManagerUtil.addOnSucessListener(new Runnable() {
      public void run()
      {
        JapeSession.SessionHandle hnd = null;
        try {
          hnd = JapeSession.open();
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
          InstanciaVO instOrig = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", new Object[] { nuInstOrig });
          InstanciaVO instPai = instOrig.getInstanciaPai();
          String nomeInstancia = instPai != null ? instPai.getNome() : instOrig.getNome();
          dwfEntityFacade.restartEntity(nomeInstancia);
        } catch (Exception e) {
          PersistenceError.throwMe(e);
        } finally {
          JapeSession.close(hnd);
        }
      }
    });
  }

  /**
   * Builds in-memory metadata whose main object is the entity itself. A HierarquiaListener gets a
   * row limit of 0, and any other listener, or none, gets the limit read from TSIPAR. The listener
   * is registered only when not null.
   */
  public static EntityMetadataImpl buildEntityMetadata(String entityName, EventListener eventListener, Connection c)
  {
    int maxResults;
    if (eventListener instanceof HierarquiaListener) {

      maxResults = 0;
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

  private static int getMaxLinhasEntidadesAdicionais(Connection c)
  {
    Statement stm = null;
    // Default of 500 rows, kept when the parameter row is missing or the query fails; a failure is
    // printed, not thrown.
    int result = 500;
    try {
      stm = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      // Reads the MAXLINTELADIC integer from the row with CODUSU = 0; the result set is released
      // when the statement is closed in finally.
      ResultSet rset = stm.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'MAXLINTELADIC' AND CODUSU = 0");
      if (rset.next()) {
        result = rset.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      JdbcUtils.closeStatement(stm);
    }

    return result;
  }

  /**
   * Returns the field metadata of a table for an entity, either from the cache or by loading a
   * joined query. That query returns one row per field and attribute/option. Rows with the same
   * NUCAMPO fill one FieldMetadataImpl. The complete map is cached unfiltered before the name and
   * user-field filters are applied. Each returned entry is a proxy, so callers' setters never
   * reach the cached objects.
   */
  private static List getFieldsInfo(final String tableName, final JdbcWrapper jdbc, final Collection fields, final boolean onlyUserFields, final String entityName)
      throws Exception
  {

    NativeSql sql = null;
    Map<BigDecimal, FieldMetadata> fieldsById;

    if (DataDictionaryCache.getSingleton().existsFieldsInfoOnCache(entityName, tableName)) {
      fieldsById = DataDictionaryCache.getSingleton().getFieldsInfoForTable(entityName, tableName);
    } else {

      fieldsById = new HashMap<BigDecimal, FieldMetadata>();
      try {
        sql = new NativeSql(jdbc);
        sql.loadSql(DataDictionaryUtils.class, "queCamposAtributosOpcoes.sql");
        // The query has an ${aditional.where} hook, which this path fills with a single space.
        StringUtils.replaceString("${aditional.where}", " ", sql.getSqlBuf(), true);
        // Passes ORACLE for dialect 0 and SQLSERVER for every other dialect to removeSQLComment on
        // the loaded text.
        sql.removeSQLComment(jdbc.getDialect() == 0 ? "ORACLE" : "SQLSERVER");

        sql.setNamedParameter("NOMETAB", tableName);
        ResultSet rset = sql.executeQuery();

        I18nManager i18n = I18nManager.getInstance();

        while (rset.next()) {

          // The first row of a field creates its metadata from the base columns; later rows for
          // the same NUCAMPO only add attributes or options to it.
          BigDecimal fieldId = rset.getBigDecimal("NUCAMPO");
          FieldMetadata fieldMetadata = null;
          if (fieldsById != null && fieldsById.containsKey(fieldId)) {
            fieldMetadata = fieldsById.get(fieldId);
          } else {

            String nomeCampo = rset.getString("NOMECAMPO");
            fieldMetadata = new FieldMetadataImpl(fieldId, nomeCampo, tableName);
            // The i18n description falls back to DESCRCAMPO, and a non-empty LABEL on any later
            // row overwrites it.
            fieldMetadata.setDescription(i18n.getDescricaoCampo(jdbc, fieldId, tableName, nomeCampo, rset.getString("DESCRCAMPO")));
            fieldMetadata.setUserField("S".equals(rset.getString("ADICIONAL")));
            fieldMetadata.setOrder(rset.getInt("ORDEM"));
            fieldMetadata.setCalculado("S".equals(rset.getString("CALCULADO")));
            fieldMetadata.setPermitePadrao("S".equals(rset.getString("PERMITEPADRAO")));

            fieldMetadata.setPresentation("S".equals(rset.getString("APRESENTACAO")));
            fieldMetadata.setCanSearch("S".equals(rset.getString("PERMITEPESQUISA")));
            fieldMetadata.setVisibleSearchGrid("S".equals(rset.getString("VISIVELGRIDPESQUISA")));

            fieldsById.put(fieldId, fieldMetadata);
          }

          // Empty strings are turned into null, so blank attribute columns count as absent and
          // skip the attribute handling below.
          String typeAttrib = StringUtils.getEmptyAsNull(rset.getString("TIPO"));
          String attribKey = StringUtils.getEmptyAsNull(rset.getString("CHAVE"));
          String attribValue = StringUtils.getEmptyAsNull(rset.getString("VALOR"));
          String label = StringUtils.getEmptyAsNull(rset.getString("LABEL"));

          if (label != null) {
            fieldMetadata.setDescription(label);
          }

          if (typeAttrib != null && attribKey != null) {
            // Type O rows are options. One is added when the key is new, or when the i18n
            // description differs from the one stored. Example: key "A" already stored with the
            // same description is left as is.
            if ("O".equals(typeAttrib)) {
              FieldOption option = fieldMetadata.getOption(attribKey);
              String i18nDescription = i18n.getDescricaoOpcao(jdbc, fieldId, attribKey, attribValue);
              if (option == null || !option.getDescription().equals(i18nDescription)) {
                fieldMetadata.addOption(attribKey, i18nDescription, attribValue);
              }
            } else if ("P".equals(typeAttrib)) {

              // @res: = resources
              // @param: = parameters
              if (attribValue != null) {
                // A value "@res:key" becomes the resource text for key, with key itself as the
                // fallback.
                if (attribValue.startsWith("@res:")) {
                  attribValue = attribValue.substring(5);
                  attribValue = i18n.getDescricao(jdbc, attribValue, attribValue);
                }

                // Runs after the resource step, so a value that is, or resolves to, "@param:name"
                // is replaced by that parameter's text when the parameter is not null.
                if (attribValue.startsWith("@param:")) {
                  Object parameter = MGECoreParameter.getParameter(attribValue.substring(7));
                  if (parameter != null)
                    attribValue = parameter.toString();
                }
              }

              // The property is stored even when its value is null.
              fieldMetadata.putProperty(attribKey, attribValue);
            }
          }
          // When the metadataInterceptor property names a class, it is loaded from the context
          // class loader, built with its no-argument constructor and applied to the metadata. This
          // happens on every row of the field.
          String attMetadataInterceptor = (String) fieldMetadata.getProperty("metadataInterceptor");
          if (!StringUtils.isEmpty(attMetadataInterceptor)) {

            FieldMetadataInterceptor metadataInterceptor = (FieldMetadataInterceptor) ClasspathUtils.getClassFromContextClassLoader(attMetadataInterceptor).newInstance();
            metadataInterceptor.interceptMetadata(fieldMetadata);

          }
          // Called once per result row, not once per field, so a field with three attribute rows
          // is initialized three times, each time with the properties gathered so far.
          initializeFieldMetadata(i18n, jdbc, fieldMetadata, entityName);
        }
      } finally {
        NativeSql.releaseResources(sql);
        // Closes the session of the wrapper passed in by the caller.
        JdbcWrapper.closeSession(jdbc);
      }

      // The unfiltered map is cached, so later calls with other filters reuse it without querying
      // again.
      DataDictionaryCache.getSingleton().addFieldsInfoForTable(entityName, tableName, fieldsById);
    }

    List<FieldMetadata> fieldsMetadata = new ArrayList<FieldMetadata>();
    // A null or empty filter keeps every field.
    boolean hasFieldFilter = fields != null && fields.size() > 0;

    // Output follows the map's iteration order, not the ORDEM column.
    for (BigDecimal chave : fieldsById.keySet()) {
      FieldMetadata fieldMetadata = fieldsById.get(chave);

      boolean addThis = true;
      if (hasFieldFilter) {
        if (fields.contains(fieldMetadata.getName()) == false) {
          addThis = false;
        }
      }

      if (onlyUserFields) {
        if (fieldMetadata.isUserField() == false) {
          addThis = false;
        }
      }

      if (addThis) {

        // Each returned item is a fresh proxy over the cached object.
        fieldMetadata = wrapFieldMetadataReadOnlyProxy(fieldMetadata);
        fieldsMetadata.add(fieldMetadata);
      }
    }
    return fieldsMetadata;
  }

  /**
   * Completes one field from the root entity's property descriptor. If the DAO's SQL provider
   * lacks the field or its column metadata, IllegalStateException is thrown. It sets required,
   * key, size, visibility, hierarchy path, types and presentation type, and adds SearchMetadata
   * when getSearchRelationship finds a lookup reference.
   */
  private static void initializeFieldMetadata(I18nManager i18n, JdbcWrapper jdbc, FieldMetadata fieldMetadata, String entity) throws Exception
  {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    EntityDAO dao = dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entity));
    Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
    EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(fieldMetadata.getName());
    if (epd != null == false) {
      throw new IllegalStateException("Erro interno: Metadados do campo '" + fieldMetadata.getTableName() + "->" + fieldMetadata.getName() + "' não inicializados.");
    }

    DBColumnMetadata columnMetadata = epd.getColumnMetadata();
    if (columnMetadata != null == false) {
      throw new IllegalStateException("Erro interno: Metadados do campo '" + fieldMetadata.getTableName() + "->" + fieldMetadata.getName() + "' não inicializados.");
    }

    // readOnly is changed only when the property exists; otherwise the current value stays.
    String propertyReadOnly = (String) fieldMetadata.getProperty("readOnly");
    if (propertyReadOnly != null) {
      fieldMetadata.setReadOnly("S".equals(propertyReadOnly));
    }

    boolean required = false;
    String propertyRequired = (String) fieldMetadata.getProperty("requerido");
    // An explicit requerido property wins. Otherwise the field is required only when it is not
    // nullable, has no default and is not auto-numbered; for example, a NOT NULL column with
    // default 0 is not required.
    if (propertyRequired != null) {
      required = "S".equals(propertyRequired);
    } else {
      required = !columnMetadata.isNullable();
      required = required && columnMetadata.getDefaultValue() == null;
      required = required && !epd.isAutoNumber();
    }
    fieldMetadata.setRequired(required);

    fieldMetadata.setPrimaryKey(epd.isPrimaryKey());
    fieldMetadata.setSize(columnMetadata.getColumnSize());
    String visibleRequired = (String) fieldMetadata.getProperty("visivel");
    // Visible unless the visivel property is exactly "N".
    fieldMetadata.setVisible((!"N".equals(visibleRequired)));
    // The application profile can only hide a field here, never show one.
    if (false == ApplicationProfileManager.getInstance().isFieldVisible(fieldMetadata.getId(), fieldMetadata)) {
      fieldMetadata.setVisible(false);
    }

    String pathHierarquia = (String) fieldMetadata.getProperty(PATH_ATTRIBUTE);
    fieldMetadata.setPathHierarquia("S".equals(pathHierarquia) || "true".equals(pathHierarquia));

    int entityType = epd.getField().getType();
    fieldMetadata.setEntityType(entityType);

    int sqlType = epd.getField().getSqlType();
    fieldMetadata.setSqlType(sqlType);

    String type = epd.getField().getUserType();
    fieldMetadata.setUserType(type);

    // Presentation type comes from the tipoApresentacao entry of the field's user-object map.
    String presentationType = (String) (((Map) epd.getField().getUserObject()).get("tipoApresentacao"));
    fieldMetadata.setPresentationType(presentationType);

    EntityReference relationship = getSearchRelationship(entity, epd, dwfEntityFacade);
    if (relationship != null) {
      SearchMetadata sm = buildSearchMetadata(i18n, jdbc, fieldMetadata, dwfEntityFacade, epd, relationship);
      fieldMetadata.setSearchMetadata(sm);
    }
  }

  @SuppressWarnings("unchecked")
  public static SearchMetadata buildSearchMetadata(I18nManager i18n, JdbcWrapper jdbc, FieldMetadata fieldMetadata, EntityFacade dwfEntityFacade,
      EntityPropertyDescriptor epd, EntityReference relationship) throws Exception
  {
    String targetEntity = relationship.getTargetEntity();
    EntityDAO targetEntityDao = getDao(targetEntity, dwfEntityFacade);

    SearchMetadata searchMetadata = new SearchMetadata();
    searchMetadata.setTargetEntity(targetEntity);
    searchMetadata.setRelationshipName(relationship.getName());
    searchMetadata.setCriteria(relationship.getCriteria());
    String presentationField = StringUtils.getEmptyAsNull(((String) fieldMetadata.getProperty("apresentacao")));
    if (presentationField == null) {
      presentationField = targetEntityDao.getEntity().getPresentationFieldName();
    }
    searchMetadata.setDescriptionField(presentationField);

    String relationshipDescription = relationship.getDescription();

    if (StringUtils.isNotEmpty(relationshipDescription) && relationshipDescription.startsWith("@res:")) {
      relationshipDescription = relationshipDescription.substring(5);
      relationshipDescription = i18n.getDescricao(jdbc, relationshipDescription, relationshipDescription);
    }

    searchMetadata.setRelationshipDescription(relationshipDescription);

    // Processa form-filter
    String formFilter = (String) relationship.getParameter("FORM_FILTER");
    if (formFilter != null) {
      searchMetadata.setFormCriteria(formFilter);
    }

    // Preenche campos "extras" e detecta "targetField".
    Collection<ReferenceLink> members = relationship.getMembers();
    ReferenceLink mainMember = null;
    // Example: members (COD→CODPROD, EMP→CODEMP) for field COD give main member COD→CODPROD,
    // extraFields [EMP] and extraFieldsLink ["EMP=>CODEMP"].
    if (members.size() != 1) {
      Collection<String> extraFields = new ArrayList<String>();
      Collection<String> extraFieldsLink = new ArrayList<String>();
      for (Iterator<ReferenceLink> ite = members.iterator(); ite.hasNext();) {
        ReferenceLink link = ite.next();
        if (link.getLocalField().equals(epd.getField().getName())) {
          mainMember = link;
        } else {
          extraFields.add(link.getLocalField());
          extraFieldsLink.add(new StringBuilder(String.valueOf(link.getLocalField())).append("=>").append(link.getTargetField())
              .toString());
        }
      }
      if (extraFields.isEmpty() == false) {
        searchMetadata.setExtraFields(extraFields);
        searchMetadata.setExtraFieldsLink(extraFieldsLink);
      }
    } else {
      // With a single member, that member is the main one even when its local field has another
      // name.
      mainMember = (ReferenceLink) members.iterator().next();
    }

    // Preenche nome do campo de destino.
    if (mainMember != null) {
      String targetField = mainMember.getTargetField();
      if (targetField != null && fieldMetadata.getName() != targetField) {
        searchMetadata.setTargetField(targetField);
      }
    }
    return searchMetadata;
  }

  public static String getEntityDescription(JdbcWrapper jdbc, I18nManager i18n, String entityName, String locale) throws Exception
  {

    // Returns the i18n description of the first instance with that name, falling back to
    // DESCRINSTANCIA. IllegalStateException is thrown when no instance matches.
    String description = null;
    NativeSql sql = new NativeSql(jdbc);
    sql.appendSql(" SELECT ");
    sql.appendSql(" \t   DESCRINSTANCIA AS DESCR, ");
    sql.appendSql(" \t   NUINSTANCIA AS NUINST ");
    sql.appendSql(" FROM TDDINS INS1 ");
    sql.appendSql(" WHERE NOMEINSTANCIA = ? ");
    sql.addParameter(entityName);
    ResultSet rs = sql.executeQuery();
    if (rs.next()) {
      description = i18n.getDescricaoInstancia(jdbc, rs.getBigDecimal("NUINST"), entityName, locale, rs.getString("DESCR"));
      return description;
    } else {
      throw new IllegalStateException("Não foi possível resolver o nome e descrição da entidade: " + entityName);
    }
  }

  /**
   * Returns a proxy that layers local state over a shared FieldMetadata. putProperty/getProperty
   * use a private property map, one-argument setX calls store under the lower-cased x, and a
   * no-argument getter reads that key. Anything not stored locally falls through to the delegate.
   * Example: setDescription("a") makes getDescription() return "a" while the cached object keeps
   * its value.
   */
  private static FieldMetadata wrapFieldMetadataReadOnlyProxy(FieldMetadata md) throws Exception
  {
    InvocationHandler ih = new InvocationHandler() {

      private FieldMetadata delegate = md;

      // Created by the first setter; until then, every getter other than getProperty reaches the
      // delegate.
      private Map<String, Object> localValues;

      // Created by the first putProperty; a key stored here hides the delegate's property of the
      // same name.
      private Map<String, String> localProperties;

      public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable
      {
        String mName = method.getName();
        Object result = null;
        boolean callDelegate = true;
        if (mName.equals("putProperty")) {

          if (localProperties == null) {
            localProperties = new HashMap<String, String>();
          }

          String propName = (String) (args != null ? args[0] : null);
          String propValue = (String) (args != null ? args[1] : null);
          localProperties.put(propName, propValue);

          callDelegate = false;

        } else if (mName.equals("getProperty")) {

          String propName = (String) (args != null ? args[0] : null);
          if (localProperties != null && localProperties.containsKey(propName)) {
            result = localProperties.get(propName);
            callDelegate = false;
          }

        } else {

          // Setter means "set" plus one argument; getter means "get", "is" or "can" with no
          // arguments.
          boolean isSetter = mName.startsWith("set") && args != null && args.length == 1;
          boolean isGetter = (mName.startsWith("get") || mName.startsWith("is") || mName.startsWith("can")) && (args == null || args.length == 0);

          if (isSetter) {

            if (localValues == null) {
              localValues = new HashMap<String, Object>();
            }
            // Example: setReadOnly(true) stores under "readonly", which isReadOnly() reads back
            // because "is" is cut before lower-casing.
            String propName = mName.substring(3).toLowerCase();
            Object propValue = args != null ? args[0] : null;

            // Also records whether search metadata was given, under "search", so isSearch() on the
            // proxy follows the local setter.
            if (mName.equals("setSearchMetadata")) {
              localValues.put("search", (propValue != null));
            }

            // A null argument is stored too, so afterwards the getter returns null instead of the
            // delegate's value.
            localValues.put(propName, propValue);
            callDelegate = false;

          } else if (isGetter && localValues != null) {

            String propName = (mName.startsWith("is") ? mName.substring(2) : mName.substring(3)).toLowerCase();
            if (localValues.containsKey(propName)) {
              result = localValues.get(propName);
              callDelegate = false;
            }
          }
        }

        if (callDelegate) {
          result = method.invoke(delegate, args);
        }

        return result;
      }
    };

    // The proxy implements only the FieldMetadata interface, so callers cannot cast it back to
    // FieldMetadataImpl.
    return (FieldMetadata) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { FieldMetadata.class }, ih);
  }


  public static String getPresentationField(EntityFacade dwfEntityFacade, String entidadeDestino) throws Exception
  {
    // Goes through getDao, so an additional instance reports its root entity's presentation field.
    EntityDAO localEntityDAO = getDao(entidadeDestino, dwfEntityFacade);
    return localEntityDAO.getEntity().getPresentationFieldName();
  }

  /**
   * Reads the presentation field of the record with the given key; a FinderException (record not
   * found) gives "".
   */
  public static String getDescription(EntityFacade dwfEntityFacade, String entityName, Object[] pk) throws Exception
  {
    try {
      DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, pk);
      String fieldName = getPresentationField(dwfEntityFacade, entityName);
      return vo.asString(fieldName);
    } catch (FinderException e) {
      // registro não encontrado: retorna descrição vazia
    }
    return "";
  }

  /**
   * Clears the previous parameters so the shared statement from criarRelacionamentoAdicional can
   * be reused. Returns null when the field number has no TDDCAM row.
   */
  private static String getNomeCampo(PreparedStatement pstm, BigDecimal nuCampo) throws Exception
  {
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

  public static String adicionaCamposAdicionais(Map tabelas) throws Exception
  {
    // Defaults to plain alias.column items, without the AS aliases.
    return adicionaCamposAdicionais(tabelas, false);
  }

  /**
   * For each table→alias entry, appends the table's additional non-calculated dictionary columns
   * plus its TSICOL columns that the first branch did not already list. Every item starts with a
   * comma, so the result can be added after an existing select list. Example with prefix:
   * {T1→"P_"} and column X give ",T1.X AS P_X". Without prefix, alias "P" gives ",P.X", and an
   * empty alias gives ",X". An empty map gives "".
   */
  public static String adicionaCamposAdicionais(Map tabelas, boolean prefixAliasOnFieldName) throws Exception
  {

    NativeSql camposAdicionaisSql = null;
    JdbcWrapper jdbc = null;

    try {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      camposAdicionaisSql = new NativeSql(jdbc);
      // The same statement is reused for each table in the loop.
      camposAdicionaisSql.setReuseStatements(true);
      camposAdicionaisSql.appendSql("SELECT  C.NOMECAMPO AS COLUNA, ");
      camposAdicionaisSql.appendSql("C.TIPCAMPO AS TIPO ");
      camposAdicionaisSql.appendSql("FROM TDDCAM C ");
      camposAdicionaisSql.appendSql("WHERE C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
      // The column is upper-cased but the parameter is not, so table names must be passed in upper
      // case to match.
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
      // NOT EXISTS keeps TSICOL columns already returned by the first branch from appearing twice,
      // and UNION also drops identical rows.
      camposAdicionaisSql.appendSql("UPPER(TAB.CODTABELA) = C.NOMETAB AND ");
      camposAdicionaisSql.appendSql("C.NOMECAMPO = COL.CODCOLUNA) ");

      StringBuffer sbuf = new StringBuffer();

      for (Iterator iterator = tabelas.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();

        String nomeTab = (String) entry.getKey();
        String aliasTab = (String) entry.getValue();

        camposAdicionaisSql.setNamedParameter("CODTAB", nomeTab);
        ResultSet rset = camposAdicionaisSql.executeQuery();

        while (rset.next()) {

          String columnName = rset.getString("COLUNA");

          if (prefixAliasOnFieldName) {

            sbuf.append(",");
            sbuf.append(nomeTab).append(".").append(columnName);
            sbuf.append(" AS ").append(aliasTab).append(columnName);

          } else {

            sbuf.append(",");
            if (StringUtils.isEmpty(aliasTab)) {
              sbuf.append(columnName);
            } else {
              sbuf.append(aliasTab).append(".").append(columnName);
            }
          }
        }
      }

      return sbuf.toString();

    } finally {
      NativeSql.releaseResources(camposAdicionaisSql);

      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Runs the same two-branch query as adicionaCamposAdicionais for one table and returns just the
   * column names; the table name must be upper case to match.
   */
  public static List<String> buscaCamposAdicionais(String nomeTabela) throws Exception
  {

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

    } finally {
      NativeSql.releaseResources(camposAdicionaisSql);

      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Collects the names of non-one-to-one references of the entity, following them recursively when
   * asked. The result is sorted by depth and then by position. Example: A refs B(1:N), C(1:1),
   * D(1:N), and B refs E(1:N); the recursive call collects B, E, D, and sorting returns B, D, E.
   */
  public static Collection<String> getOneToManyRelationship(EntityFacade dwfEntityFacade, String entityName, boolean recursive) throws Exception
  {
    List<RelatedEntity> entities = new ArrayList<RelatedEntity>();

    getOneToManyRelationship(dwfEntityFacade, entityName, recursive, 1, entities);
    java.util.Collections.sort(entities);

    Collection<String> entityNames = new ArrayList<String>();
    for (RelatedEntity e : entities) {
      entityNames.add(e.entityName);
    }

    return entityNames;
  }

  @SuppressWarnings("unchecked")
  private static void getOneToManyRelationship(EntityFacade dwfEntityFacade, String entityName, boolean recursive, int level,
      Collection<RelatedEntity> entities) throws Exception // NOSONAR recursivo
  {
    EntityDAO localDAO = getDao(entityName, dwfEntityFacade);

    int i = 0;
    for (EntityReference ref : localDAO.getEntity().getEntityReferences().values()) {
      RelatedEntity relation = new RelatedEntity(level, i++, ref.getName());
      // A reference to the entity itself is skipped, and so is a name already collected. Because
      // the search is depth-first, a name keeps the level of its first discovery. Each name is
      // added before its own recursion, so each name is recursed into at most once.
      if (relation.entityName.equals(entityName) || entities.contains(relation)) {
        continue;
      }

      int cardinality = ref.getRelationType();
      // Relation type 0, or forced one-to-one cardinality, counts as a single-row relation and is
      // neither collected nor followed.
      boolean is1 = cardinality == 0 || ref.isForceOneToOneCardinality();
      if (is1 == false) {
        entities.add(relation);

        if (recursive) {
          getOneToManyRelationship(dwfEntityFacade, relation.entityName, recursive, level + 1, entities);
        }
      }
    }
  }

  /**
   * Returns false for a blank name. Otherwise it looks the name up in JDBC table metadata, using
   * the connection's catalog and the user name as schema, and reports whether the first match has
   * type VIEW. Failures are rewrapped by MGEModelException.throwMe.
   */
  public static boolean tabelaEhView(String nomeTab) throws Exception
  {
    JdbcWrapper jdbc = null;
    boolean ehView = false;
    ResultSet rs = null;

    if (StringUtils.getEmptyAsNull(nomeTab) == null) {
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
      rs = md.getTables(catalog, schema, nomeTab, null);
      if (rs.next()) {
        ehView = "VIEW".equals(rs.getString("TABLE_TYPE"));
      }
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JdbcUtils.closeResultSet(rs);
    }

    return ehView;
  }

  /**
   * Returns false for a blank name; otherwise true when JDBC metadata lists any table for that
   * name under the user's schema. The name is a JDBC pattern, so '_' and '%' act as wildcards.
   */
  public static boolean tabelaExiste(String nomeTab) throws Exception
  {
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
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JdbcUtils.closeResultSet(rset);
    }

    return tabelaExiste;
  }
  
  /**
   * Returns false when either name is blank; otherwise true when JDBC metadata lists a matching
   * column in that table under the user's schema. Both names are JDBC patterns.
   */
  public static boolean campoExisteEmTabela(String nomeCampo, String nomeTabela) throws Exception
  {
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
      campoExisteEmTabela = rset.next();
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JdbcUtils.closeResultSet(rset);
    }

    return campoExisteEmTabela;
  }

  /**
   * Checks the target instance, its children and its parent, in that order; each check throws if
   * one of the given field pairs is already linked from the local instance. Returns true when none
   * matches. With ignoreException, any failure yields false; otherwise it is rethrown as a plain
   * Exception carrying only the message.
   */
  @SuppressWarnings("unchecked")
  public static boolean validarNovaLigacao(EntityFacade coreFacade, BigDecimal localInstanceNum, BigDecimal targetInstanceNum, List fields,
      boolean ignoreException) throws Exception
  {
    try {

      FinderWrapper instanciaDestinoFinder = new FinderWrapper("dd.Instancia", "NUINSTANCIA = ?", new Object[] { targetInstanceNum });
      Collection instaciaDestino = coreFacade.findByDynamicFinderAsVO(instanciaDestinoFinder);

      doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instaciaDestino);

      FinderWrapper instanciasFilhasFinder = new FinderWrapper("dd.Instancia", "NUINSTANCIAPAI = ?", new Object[] { targetInstanceNum });
      Collection instanciasFilhas = coreFacade.findByDynamicFinderAsVO(instanciasFilhasFinder);

      doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instanciasFilhas);

      // Valida também a instância pai da instância de destino, se houver
      if (!instaciaDestino.isEmpty()) {
        // Only the first instance found is used to find the parent.
        DynamicVO instanciaVO = (DynamicVO) instaciaDestino.iterator().next();
        BigDecimal nuInstanciaPai = instanciaVO.asBigDecimal("numeroPai");
        if (nuInstanciaPai != null) {
          FinderWrapper instanciaPaiFinder = new FinderWrapper("dd.Instancia", "NUINSTANCIA = ?", new Object[] { nuInstanciaPai });
          Collection instanciaPai = coreFacade.findByDynamicFinderAsVO(instanciaPaiFinder);
          doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instanciaPai);
        }
      }

      return true;
    } catch (Exception e) {
      if (!ignoreException) {
        throw new Exception(e.getMessage());
      } else {
        return false;
      }
    }
  }

  /**
   * Each element of fields must carry numeric localField and targetField attributes, or
   * IllegalArgumentException is raised. The method throws IllegalStateException as soon as any
   * instance already has a LigacaoCampo with the same local and destination instances and fields.
   * An empty instance collection passes.
   */
  @SuppressWarnings("unchecked")
  private static void doValidarNovaLigacao(EntityFacade coreFacade, BigDecimal localInstanceNum, List fields, Collection instancesToCheck) throws Exception
  {

    if (instancesToCheck.isEmpty()) {
      return;
    }

    // Este indicador é posicionada como verdadeiro caso encontremos uma
    // ligação ultiliza os mesmos campos em uma ligação já existente
    boolean ligacaoIdentica = false;
    for (Iterator ite = instancesToCheck.iterator(); ite.hasNext();) {
      DynamicVO instanciaDest = (DynamicVO) ite.next();
      BigDecimal nuInstanciaDest = instanciaDest.asBigDecimal("numero");
      
      for (Iterator iteFields = fields.iterator(); iteFields.hasNext();) {

        Element fieldElem = (Element) iteFields.next();
        BigDecimal targetFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "targetField");
        BigDecimal localFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "localField");

        if (targetFieldNum == null || localFieldNum == null) {
          throw new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'.");
        }

        // Finder que procura uma ligação cadastrada para a origem e para esta
        // mesma instancia de destino, utilizando o mesmo campo de origem da
        // ligação
        FinderWrapper finderLigacao = new FinderWrapper("dd.LigacaoCampo",
            "NUINSTORIG = ? AND NUCAMPOORIG = ? AND NUINSTDEST = ? AND NUCAMPODEST = ?", new Object[] {
                                                                                                               localInstanceNum,
                                                                                                               localFieldNum,
                                                                                                               nuInstanciaDest,
                                                                                                               targetFieldNum });
        Collection ligacoes = coreFacade.findByDynamicFinderAsVO(finderLigacao);
        if (!ligacoes.isEmpty()) {
          ligacaoIdentica = true;
          // Leaves only the field loop; the flag is already set, so the outer loop's remaining
          // work does not change the outcome.
          break;
        }
      }
    }

    if (ligacaoIdentica) {
      throw new IllegalStateException(
          "Não foi possível criar esta ligação. Os campos que a compõem já estão sendo utilizados em outra ligação.");
    }
  }

  /**
   * Restarts the entity of every top-level instance (no parent) mapped to the table. A failed
   * restart is printed and remembered while the loop continues. After cleanup, the last remembered
   * failure is rethrown.
   */
  public static void restartEntity(String nomeTab) throws Exception
  {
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
        } catch (Exception e) {
          e.printStackTrace();
          erro = e;
        }
      }

    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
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
   * Returns the target entity of the field's lookup. It uses the metadata's own search data when
   * isSearch() is true; otherwise it builds one from the references with considerLocalPK enabled,
   * so a key field may still resolve. Any exception is printed and gives null, as does a field
   * with no lookup reference.
   */
  public static String getTargetEntityName(FieldMetadata metadata, String entityName)
  {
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

      } else if (epd.getReferences().size() > 0) {

        EntityReference relationship = getSearchRelationship(entityName, epd, dwfFacade, true);
        if (relationship != null) {
          smd = buildSearchMetadata(I18nManager.getInstance(), jdbc, metadata, dwfFacade, epd, relationship);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (smd != null) {
      targetEntityName = smd.getTargetEntity();
    }

    return targetEntityName;
  }

}

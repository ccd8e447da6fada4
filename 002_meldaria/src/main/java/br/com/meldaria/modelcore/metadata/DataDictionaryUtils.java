/*
 * Static helpers over the data dictionary tables. They resolve an entity name to its root instance
 * and table, load per-field metadata from the dictionary and cache it, derive lookup (search)
 * metadata from entity references, create and remove additional relationships with their foreign
 * keys, and query the database catalog for tables, columns, views and procedures. Registered
 * MetadataBroker instances are asked first by getLastLoad, getFieldsMetadata, getFieldsInfo and
 * getInstanceMetadata; the first non-null answer wins, and the database path runs only when none
 * answers. DataDictionaryCache holds root-entity names, load times and field maps keyed by entity
 * and table, so getFieldsMetadata fills entries that getLastLoad later reads. DDL and entity
 * restarts are queued with TXManagerUtil.addOnSucessListener, so they run only after the
 * surrounding transaction succeeds.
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
    * Dictionary property name (PCO.NOME) that marks a hierarchy mask. It is used by
    * getMaskParameterByTable, getMaskParameterByEntity, getMaskFieldByEntity and
    * isHierarchyEntity.
    */
   public static final String MASK_ATTRIBUTE = "mascaraHierarquia";
   /**
    * Dictionary property name that marks a hierarchy path field. getPathFieldByEntity accepts it
    * only when its value is 'true' or 'S'.
    */
   public static final String PATH_ATTRIBUTE = "pathHierarquia";
   /**
    * Relation parameter name. When its value parses as true, getInstanceMetadata adds the
    * relation's target entity to the caller's mergeOnRootEntities collection.
    */
   private static final String PROPERTY_MERGE_ON_ROOT = "merge-on-root";
   /**
    * Shared by every caller of this class. Brokers are consulted in the order they were
    * registered, and the first non-null answer ends the search.
    */
   private static Collection<MetadataBroker> brokers = new ArrayList<MetadataBroker>();

   /**
    * Appends without checking for duplicates. A broker added twice is asked twice, and
    * validateRemoveInstance also calls it twice.
    */
   public static void addBroker(MetadataBroker b) {
      brokers.add(b);
   }
   /**
    * Builds an ALTER TABLE ... ADD CONSTRAINT statement and queues it to run after commit.
    * criarNoDestino decides which table holds the foreign key. For example, with it false, origin
    * A(X) and destination B(Y), the text becomes 'ALTER TABLE A ADD CONSTRAINT n FOREIGN KEY (X)
    * REFERENCES B (Y)'. Names and column lists are pasted in as text, not bound, so camposOrigem
    * and camposDestino must already be comma-separated column names in matching order.
    */
   public static void criarConstraintFK(String nomeConstraint, String nomeTabelaOrigem, String nomeTabelaDestino, String camposOrigem, String camposDestino, boolean criarNoDestino) throws Exception {
      final StringBuffer updateBuf = new StringBuffer();
      if(criarNoDestino) {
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
      // Substitution runs after the branch picks a template, so one set of replacements serves
      // both directions.
      StringUtils.replaceString("${tabela.origem}", nomeTabelaOrigem, updateBuf, true);
      StringUtils.replaceString("${tabela.destino}", nomeTabelaDestino, updateBuf, true);
      StringUtils.replaceString("${campos.origem}", camposOrigem, updateBuf, true);
      StringUtils.replaceString("${campos.destino}", camposDestino, updateBuf, true);
      StringUtils.replaceString("${constraint.nome}", nomeConstraint, updateBuf, true);

      // The DDL is deferred until the current transaction has succeeded. If that transaction rolls
      // back, the constraint is never created. The listener opens its own session on the DWF
      // facade rather than reusing the caller's.
      TXManagerUtil.addOnSucessListener(new Runnable() {
         public void run() {
            JdbcWrapper jdbcWrapper = null;

            try {
               EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
               jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
               jdbcWrapper.openSession();
               Statement stm = jdbcWrapper.getConnection().createStatement();
               stm.executeUpdate(updateBuf.toString());
            } catch (Exception e) {
               // Any failure, including an SQL error from the ALTER, is rethrown through
               // PersistenceError inside the success listener.
               PersistenceError.throwMe(e);
            } finally {
               // The session opened inside the listener is always closed here, whether or not the
               // update succeeded.
               if(jdbcWrapper != null) {
                  jdbcWrapper.closeSession();
               }
            }
         }
      });
   }

   /**
    * Returns the time in milliseconds when the entity's metadata was last loaded. Brokers are
    * asked first; a non-null answer jumps past the whole block, so that value is not compared with
    * the DAO creation time. Otherwise the cache is read by entity and table. On a miss,
    * getFieldsMetadata is called only for its side effect of filling the field cache, and now is
    * recorded as the load time. Any exception makes the method report the current time.
    */
   public static long getLastLoad(String entityName) {
      Long time = null;

      try {
         // The labeled block lets a broker hit skip both the cache lookup and the DAO clamp with
         // one break.
         brokerSearch:
         {
            if(!brokers.isEmpty()) {
               for(MetadataBroker b : brokers) {
                  time = b.getLastLoad(entityName);
                  if(time != null) {
                     break brokerSearch;
                  }
               }
            }

            EntityDAO dao = getDao(entityName, EntityFacadeFactory.getDWFFacade());
            String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
            time = DataDictionaryCache.getSingleton().getLastLoad(entityName, tableName);
            if(time == null) {
               getFieldsMetadata(entityName);
               time = System.currentTimeMillis();
               DataDictionaryCache.getSingleton().addLoadTimeForTable(entityName, tableName, time);
            }

            // A DAO rebuilt after the recorded load makes the later time win. For example, a
            // cached load at 1000 and a DAO created at 1500 return 1500.
            if(time < dao.getDaoInstanceCreationTime()) {
               time = dao.getDaoInstanceCreationTime();
            }
         }
      } catch (Exception e) {
         time = System.currentTimeMillis();
      }

      // Unboxing guard: the Long is turned into a primitive, with null mapped to 0.
      return time == null ? 0 : time.longValue();
   }


   /**
    * Convenience overload. It supplies a fresh LigacaoVO proxy for the main overload to fill and
    * persist.
    */
   public static void criarRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest, LinkedHashMap<BigDecimal, BigDecimal> campos, boolean criarConstraint, boolean fkNoDestino) throws Exception {
      LigacaoVO ligacaoVO = (LigacaoVO)ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
      criarRelacionamentoAdicional(nuInstanciaOrig, nuInstanciaDest, campos, criarConstraint, fkNoDestino, ligacaoVO);
   }

   /**
    * Builds a constraint name from 'AD_FK_', the first five characters of a new upper-cased UID,
    * the current time in upper-case hex, and UID characters 6 to 10. The character at index 5 is
    * skipped. The UID must be at least 11 characters long, or substring throws.
    */
   public static String buildIdentificadorFKAdicional() {
      String uuid = UIDGenerator.getNextID().toUpperCase();
      return "AD_FK_" + uuid.substring(0, 5) + Long.toHexString(System.currentTimeMillis()).toUpperCase() + uuid.substring(6,11);
   }

   /**
    * Inserts or updates the ParametroSistema row keyed by (maskName, 0). When the finder throws
    * FinderException, a default value object is used and the row is created. Otherwise the loaded
    * row is overwritten with the same text-type settings and maskValue as its text.
    */
   public static void createMaskParameter(EntityFacade dwfFacade, String maskName, String maskValue, String description) throws Exception {
      PersistentLocalEntity entity = null;
      DynamicVO paramVO = null;
      try {
         entity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {maskName, BigDecimal.ZERO});
         paramVO = (DynamicVO)entity.getValueObject();
      } catch (FinderException exception) {
         paramVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ParametroSistema");
      }
      paramVO.setProperty("CHAVE", maskName);
      paramVO.setProperty("DESCRICAO", description);
      paramVO.setProperty("TIPO", "T");
      paramVO.setProperty("CLASSE", "Diversas");
      paramVO.setProperty("ABA", "M\u00e1scaras");
      paramVO.setProperty("TEXTO", maskValue);
      // entity is still null only when the finder failed, which is how this method tells a create
      // from an update.
      if (entity == null) {
         dwfFacade.createEntity("ParametroSistema", (EntityVO)paramVO);
      } else {
         entity.setValueObject((EntityVO)paramVO);
      }
   }

   /**
    * Picks the destination instance for an extra link from nuInstOrig to nuInstDest. It reuses the
    * first additional child of the destination, ordered by name, that has no TDDLIG row from the
    * origin yet. When none is free, it finds the highest numeric suffix among existing additional
    * children and creates the next one.
    */
   private static InstanciaVO createInstanceToAditionalRelationship(EntityFacade coreEntityFacade, JdbcWrapper jdbc, InstanciaVO instanciaDestVO, BigDecimal nuInstOrig, BigDecimal nuInstDest) throws Exception {
      FinderWrapper finderInstancia = new FinderWrapper(
                  "dd.Instancia", "this.adicional = 'S' AND this.numeroPai = ? AND NOT EXISTS(SELECT 1 FROM TDDLIG WHERE NUINSTORIG = ? AND NUINSTDEST = this.numero)",
                  new Object[] {nuInstDest, nuInstOrig});
      finderInstancia.setOrderBy("this.nome");
      Collection instancias = coreEntityFacade.findByDynamicFinderAsVO(finderInstancia);

      // Only when no free additional child exists does it fall back to creating a new instance
      // with the next sequence number.
      if (instancias.isEmpty()) {

         // The session is opened on the caller's wrapper and is not closed here; closing it is
         // left to the wrapper's owner.
         jdbc.openSession();
         // The last three characters of each additional child's name are read as a number, highest
         // first, so the first row holds the current maximum. For example, children ending in 001
         // and 002 give seq 2, and the new suffix becomes _AD003.
         PreparedStatement pstm = jdbc.getPreparedStatement("SELECT converttonumber(substring(NOMEINSTANCIA, length(NOMEINSTANCIA) - 2, length(NOMEINSTANCIA))) FROM TDDINS WHERE NUINSTANCIAPAI = ? AND ADICIONAL = 'S' ORDER BY converttonumber(substring(NOMEINSTANCIA, length(NOMEINSTANCIA) - 2, length(NOMEINSTANCIA))) DESC");
         pstm.setBigDecimal(1, instanciaDestVO.getNumero());
         ResultSet rs = pstm.executeQuery();
         // With no existing additional child, seq stays 0 and the first suffix produced is _AD001.
         int seq = 0;
         if (rs.next()) {
            seq = rs.getInt(1);
         }
         rs.close();
         pstm.close();
         String sufix = "_AD";

         instanciaDestVO = createInstanciaAD(coreEntityFacade, instanciaDestVO, seq, sufix);
      } else {
         instanciaDestVO = (InstanciaVO) instancias.iterator().next();
      }
      return instanciaDestVO;
   }

   /**
    * Creates an additional child instance of instanciaDestVO. It copies the table and description,
    * sets the parent to the source instance, and flags it adicional 'S'. The name is the source
    * name plus sufix and seq+1 zero-padded to three digits. The base name is shortened when needed
    * so the whole name fits the column.
    */
   public static InstanciaVO createInstanciaAD (EntityFacade coreEntityFacade, InstanciaVO instanciaDestVO, int seq, String sufix) throws PersistenceException, Exception {
      InstanciaVO newInstanciaVO = (InstanciaVO)ValueObjectManager.getSingleton().getValueObjectProxy(br.com.meldaria.modelcore.data.vo.InstanciaVO.class);
      newInstanciaVO.setNomeTabela(instanciaDestVO.getNomeTabela());
      newInstanciaVO.setNumeroPai(instanciaDestVO.getNumero());
      newInstanciaVO.setDescricao(instanciaDestVO.getDescricao());
      newInstanciaVO.setAdicional("S");
      String sufixNewInstance = sufix + StringUtils.stringZero(new Integer(seq + 1), 3);
      String newInstanceName = instanciaDestVO.getNome();

      // The default of 30 applies when the column size cannot be read from the dd.Instancia DAO.
      // Any exception during that lookup is ignored.
      int lengthFieldInstanceName = 30;
      try {
         lengthFieldInstanceName = ((EntityPropertyDescriptor)coreEntityFacade.getDAOInstance("dd.Instancia").getSQLProvider().getAllFields(new String[] { "nome" }).get("nome")).
                     getColumnMetadata().getColumnSize();
      } catch (Exception ignore) {
      }
      // Trims only the base name, so the suffix survives intact. For example, a 28-character name
      // plus '_AD001' gives 34 characters, so diff is 4 and the base is cut to 24 characters.
      if ((newInstanceName + sufixNewInstance).length() > lengthFieldInstanceName) {
         int diff = (newInstanceName + sufixNewInstance).length() - lengthFieldInstanceName;
         newInstanceName = newInstanceName.substring(0, newInstanceName.length() - diff);
      }

      newInstanciaVO.setNome(newInstanceName + sufixNewInstance);

      // The value object returned by createEntity is the one kept, so the generated instance
      // number reaches the caller.
      newInstanciaVO = (InstanciaVO)coreEntityFacade.createEntity("dd.Instancia", newInstanciaVO).getValueObject();
      return newInstanciaVO;
   }

   /**
    * Decides which instance an additional relationship should point to. When the origin and
    * destination differ and a dd.Ligacao already joins them, or when both numbers are equal (a
    * self-link), it fetches or creates an additional child instance. When the lookup throws
    * ObjectNotFoundException, no link exists yet and the destination itself is returned.
    */
   public static InstanciaVO getInstanceToAditionalRelationship(EntityFacade coreEntityFacade, JdbcWrapper jdbc, BigDecimal nuInstOrig, BigDecimal nuInstDest) throws Exception {
      InstanciaVO instanciaDestVO = (InstanciaVO)coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", nuInstDest);

      try {
         // The numbers are compared through intValue, so only their integer parts matter.
         if (nuInstOrig.intValue() != nuInstDest.intValue()) {
            coreEntityFacade.findEntityByPrimaryKey("dd.Ligacao", new Object [] {nuInstOrig, nuInstDest});
         }
         return createInstanceToAditionalRelationship(coreEntityFacade, jdbc, instanciaDestVO, nuInstOrig, nuInstDest);

      } catch (ObjectNotFoundException ignore) {
      }
      return instanciaDestVO;
   }

   /**
    * Persists a dd.Ligacao between two instances with a generated name. It then writes one
    * dd.LigacaoCampo per field pair and collects the column names for the foreign key. Finally it
    * queues a restart of the origin's root entity and, optionally, the FK DDL. Both the restart
    * and the DDL run only after commit.
    */
   public static void criarRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest, LinkedHashMap<BigDecimal, BigDecimal> campos, boolean criarConstraint, boolean fkNoDestino, LigacaoVO ligacaoVO)
                                                                                                                                                                                                        throws Exception {
   	  String nomeConstraint = DataDictionaryUtils.buildIdentificadorFKAdicional();
      EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

      ligacaoVO.setNumInstanciaOrigem(nuInstanciaOrig);
      ligacaoVO.setNumInstanciaDestino(nuInstanciaDest);
      ligacaoVO.setAdicional("S");
      ligacaoVO.setNome(nomeConstraint);
      
      boolean ligacaoExiste = false;
      try {
         // Any failure to create the link is read as "it already exists". The field rows are still
         // written, but the constraint is skipped. In that case ligacaoVO stays the caller's
         // unsaved object.
         ligacaoVO = (LigacaoVO)coreEntityFacade.createEntity("dd.Ligacao", ligacaoVO).getValueObject();
      } catch (Exception ignore) {
      	ligacaoExiste = true;
      }
      
      StringBuffer camposOrigBuf = new StringBuffer();
      StringBuffer camposDestBuf = new StringBuffer();
      JdbcWrapper jdbc = null;

      try {
         jdbc = coreEntityFacade.getJdbcWrapper();
         jdbc.openSession();

         // One prepared statement is reused for every field-name lookup. getNomeCampo clears its
         // parameters before each execution.
         PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE NUCAMPO = ?");

         // Map order gives the column order on both sides of the FK, which is why a LinkedHashMap
         // is required. Entries map origin field numbers to destination field numbers.
         Iterator ite = campos.entrySet().iterator();
         while (ite.hasNext()) {
            Map.Entry campoEntry = (Map.Entry)ite.next();
            BigDecimal campoOrig = (BigDecimal)campoEntry.getKey();
            BigDecimal campoDest = (BigDecimal)campoEntry.getValue();

            LigacaoCampoVO ligacaoCampoVO =
            (LigacaoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(br.com.meldaria.modelcore.data.vo.LigacaoCampoVO.class);

            ligacaoCampoVO.setNumCampoOrigem(campoOrig);
            ligacaoCampoVO.setNumCampoDestino(campoDest);
            ligacaoCampoVO.setNumInstanciaOrigem(nuInstanciaOrig);
            ligacaoCampoVO.setNumInstanciaDestino(nuInstanciaDest);
            coreEntityFacade.createEntity("dd.LigacaoCampo", (EntityVO)ligacaoCampoVO);

            // Joins names with ', '. For example, entries {1→5, 2→6} with names A, B and C, D give
            // 'A, B' for the origin and 'C, D' for the destination.
            if (camposOrigBuf.length() > 0) {
               camposOrigBuf.append(", ");
            }
            if (camposDestBuf.length() > 0){
              camposDestBuf.append(", ");
            }
            camposOrigBuf.append(getNomeCampo(pstm, campoOrig));
            camposDestBuf.append(getNomeCampo(pstm, campoDest));
         }
         // Queued rather than run now, so the entity picks up the new link only after the
         // transaction commits.
         restartEntity(ligacaoVO.getNumInstanciaOrigem());
      } finally {
         if (jdbc != null) {
            jdbc.closeSession();
         }
      }

      // The constraint is built only for a newly created link. The instance table names come from
      // the persisted link.
      if (criarConstraint && !ligacaoExiste) {
         DataDictionaryUtils.criarConstraintFK(nomeConstraint, ligacaoVO.getInstanciaOrigem().getNomeTabela(), ligacaoVO.getInstanciaDestino().getNomeTabela(), camposOrigBuf.toString(), camposDestBuf.toString(), fkNoDestino);
      }
   }

   /**
    * Delegates with a null valor, returning every option registered for the field.
    */
   public static Collection<FieldOption> getFieldOptions(String table, String field) throws Exception {
      return getFieldOptions(table, field, null);
   }

   /**
    * Loads the OpcaoCampo rows for the field found by table and field name in TDDCAM. Each row
    * becomes a FieldOption of value, label and default flag. PADRAO counts as default when it
    * equals 'S', ignoring case. No match gives an empty collection.
    */
   public static Collection<FieldOption> getFieldOptions(String table, String field, String valor) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      FinderWrapper finder = new FinderWrapper("OpcaoCampo", "this.NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?)", new Object[] {table, field});
      Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
      Collection<FieldOption> options = new ArrayList<FieldOption>();
      for (DynamicVO opcaoCampoVO : result) {
         options.add(new FieldOption(opcaoCampoVO.asString("VALOR"), opcaoCampoVO.asString("OPCAO"), "S".equalsIgnoreCase(opcaoCampoVO.asString("PADRAO"))));
      }
      return options;
   }

   /**
    * Like getFieldOptions, but adds VALOR = ? inside the subquery and returns only the first
    * option, or null when there is none. It opens its own JapeSession and always closes it.
    * Failures are rethrown through MGEModelException.
    */
   public static FieldOption getFieldOptionPorValor(String table, String field, String valor) throws Exception {
      JapeSession.SessionHandle hnd = null;
      FieldOption fo = null;
      try {
         hnd = JapeSession.open();
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         FinderWrapper finder = new FinderWrapper("OpcaoCampo", "this.NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ? AND VALOR = ?)", new Object[] {table, field, valor});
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
    * Resolves the root entity name. A dd.Instancia with a parent yields the parent's name, one
    * with no parent yields its own name, and an unknown name maps to itself. Every result,
    * including an identity mapping, is stored in the cache so later calls skip the finder.
    */
   public static String getNomeEntidadePai(String nomeEntidade) throws Exception {
      String entidadePai = null;
      if (DataDictionaryCache.getSingleton().existsRootEntityOnCache(nomeEntidade)) {
         entidadePai = DataDictionaryCache.getSingleton().getRootEntity(nomeEntidade);
      } else {
         EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
         Collection instancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] {nomeEntidade}));
         if (instancia.isEmpty()) {
            entidadePai = nomeEntidade;
         } else {
            // Only one level is walked. A grandchild resolves to its direct parent, not to the top
            // of the chain.
            entidadePai = getNomeEntidade((InstanciaVO)instancia.iterator().next());
         }
         DataDictionaryCache.getSingleton().addRootEntity(nomeEntidade, entidadePai);
      }
      return entidadePai;

   }
   /**
    * All fields of the entity, without name or user-field filtering.
    */
   public static List<FieldMetadata> getFieldsMetadata(String entity) throws Exception {
      return getFieldsMetadata(entity, null, false);
   }

   /**
    * Filters on one name. A missing field gives null rather than an exception.
    */
   public static FieldMetadata getFieldMetadata(String entity, String fieldName) throws Exception {
      Collection<FieldMetadata> fields = getFieldsMetadata(entity, Arrays.asList(fieldName), false);
      if (!fields.isEmpty()) {
         return fields.iterator().next();
      }
      return null;
   }

   /**
    * Keys the metadata by field name. When two entries share a name, the later one in iteration
    * order replaces the earlier.
    */
   public static Map<String, FieldMetadata> getFieldsMetadataByName(String entity) throws Exception {
	   Collection<FieldMetadata> fieldsMetadata = getFieldsMetadata(entity);
	   Map<String, FieldMetadata> fieldsMetadataByName = new HashMap<String, FieldMetadata>();
	   for (FieldMetadata fieldMetadata : fieldsMetadata) {
		fieldsMetadataByName.put(fieldMetadata.getName(), fieldMetadata);
	}
	   return fieldsMetadataByName;
   }

   /**
    * Parent name when numeroPai is set, otherwise the instance's own name.
    */
   private static String getNomeEntidade(InstanciaVO vo) {
      return vo.getNumeroPai() == null ? vo.getNome() : ((InstanciaVO)vo.getInstanciaPai()).getNome();
   }

   /**
    * Finds the entity's table, then reads its field metadata. Brokers may supply the table name.
    * Otherwise the DAO of the root entity gives the main object's table. The cache key inside
    * getFieldsInfo uses the requested entity name, not the root, so child instances get their own
    * cache entries for the same table.
    */
   public static List<FieldMetadata> getFieldsMetadata(String entity, Collection<String> fields, boolean onlyUserFields) throws Exception {
      String tableName = null;
      if(!brokers.isEmpty()) {
         for(MetadataBroker b: brokers) {
            tableName = b.getTableName(entity);
            if(tableName != null) {
               break;
            }
         }
      } 
 
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      if (tableName == null) {
         EntityDAO dao = null;
         try {
            dao = dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entity));
         }
         catch (PersistenceException e) {
            String domainInstDest = getDomainFromInstance(entity);
            if (domainInstDest == null) {
               throw e;
            }

            if ("mge".equals(domainInstDest)) {
               throw e;
            }

            return new ArrayList<>();
         }

         // A null DAO without an exception is reported as a registered IllegalStateException
         // pointing to the dictionary mapping.
         if (dao == null) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07306", new IllegalStateException("N\u00e3o foi poss\u00edvel obter EntityDAO da instancia " + entity + ". Verifique se esta mapeado corretamente no dicion\u00e1rio de dados."));
         }

         EntityMetaData entityMetadata = dao.getEntity();
         tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();

      }

      return getFieldsInfo(tableName, dwfEntityFacade.getJdbcWrapper(), fields, onlyUserFields, entity);
   }
   /**
    * Returns the mask value stored for any field of the table, or null when none exists. Only the
    * first row is read. The finally block frees the statement and session on the early return too.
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
         ResultSet rs = sql.executeQuery();
         if (!rs.next()) {
            return null;
         }

         return rs.getString(1);
      } finally {
         NativeSql.releaseResources(sql);
         if (jdbc != null) {
            jdbc.closeSession();
         }
      }
   }
   /**
    * Goes through the cached field metadata instead of SQL. The first field carrying the mask
    * property wins; when several carry it, which one wins depends on the field map's iteration
    * order.
    */
   public static String getMaskParameterByEntity(String entityName) throws Exception {
      Collection<FieldMetadata> fields = getFieldsMetadata(entityName);
      Iterator<FieldMetadata> ite = fields.iterator();
      while (ite.hasNext()) {
         FieldMetadata f = ite.next();
         String mask = f.getProperty(MASK_ATTRIBUTE);
         if (mask != null) {
            return mask;
         }
      }
      return null;
   }
   /**
    * Reports whether any field of the entity's table carries the mask property. It uses the
    * caller's connection and leaves it open. Only the statement and result set it created are
    * closed.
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
    * Returns the name of the field whose path property is 'true' or 'S', or null when none exists.
    * For dialect 1 the value is compared with LIKE on literals without wildcards, which matches
    * the same text as =.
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

            if (jdbc.getDialect() == 1) {
                sql.appendSql(" AND (PCO.VALOR LIKE 'true' OR PCO.VALOR LIKE 'S')");
            } else {
               sql.appendSql(" AND (PCO.VALOR = 'true' OR PCO.VALOR = 'S')");
            }

         sql.addParameter(entityName);
         sql.addParameter(PATH_ATTRIBUTE);
         ResultSet rs = sql.executeQuery();
         if (!rs.next()) {
            return null;
         }

         return rs.getString(1);
      } finally {
         NativeSql.releaseResources(sql);
         if (jdbc != null) {
            jdbc.closeSession();
         }
      }
   }

   /**
    * Like getPathFieldByEntity but for the mask property, and any value counts. It returns the
    * field name, not the mask value.
    */
   public static String getMaskFieldByEntity(String entityName) throws Exception {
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
         sql.addParameter(entityName);
         sql.addParameter(MASK_ATTRIBUTE);
         ResultSet rs = sql.executeQuery();
         if (!rs.next()) {
            return null;
         }

         return rs.getString(1);
      } finally {
         NativeSql.releaseResources(sql);
         if (jdbc != null) {
            jdbc.closeSession();
         }
      }
   }

   /**
    * Integer columns default to a size of 10.
    */
   public static String getSGDBColulmnType(String type, String presentationType) throws Exception {
      return getSGDBColulmnType(type, presentationType, 10);
   }

   /**
    * Maps a dictionary type, and for strings a presentation type, to column DDL text. The dialect
    * of the core facade's data source decides between the Oracle forms (dialect 0) and the others.
    * For example, ('I', null, 5) gives NUMBER(5) on Oracle and SMALLINT elsewhere, and size 10
    * gives INT elsewhere. Combinations that are not mapped raise a registered
    * IllegalArgumentException.
    */
   public static String getSGDBColulmnType(String type, String presentationType, int integerSize) throws Exception {
      boolean isOrcl =
         (EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect() == 0);

      if ("S".equals(type)) {
         if ("O".equals(presentationType)) {
            return "VARCHAR(10)";
         }
         // indexOf on 'T-H' makes presentation types T and H both select a long text column.
         if ((presentationType != null) && ("T-H".indexOf(presentationType) > -1)) {
            return isOrcl ? "VARCHAR2(4000)" : "TEXT";
         }
         if ("F".equals(presentationType)) {
            return isOrcl ? "VARCHAR2(1)" : "VARCHAR(1)";
         } else {
            return "VARCHAR(100)";
         }
      }

      if ("I".equals(type)) {
         if (isOrcl) {
            return String.format("NUMBER(%s)", integerSize);
         }
         return integerSize == 5 ? "SMALLINT" : "INT";
      }
      if ("F".equals(type)) {
         return "FLOAT";
      }
      // Types D and H both map to a date-time column.
      if ("D-H".indexOf(type) > -1) {
         return isOrcl ? "DATE" : "DATETIME";
      }
      if ("T".indexOf(type) > -1) {
         return isOrcl ? "NUMBER(5)" : "SMALLINT";
      }
      if ("B".equals(type)) {
         return isOrcl ? "BLOB" : "IMAGE";
      }
      // Type C maps to a character large object: CLOB on Oracle, TEXT elsewhere.
      if ("C".equals(type)) {
         return isOrcl ? "CLOB" : "TEXT";
      }

      throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04287", new IllegalArgumentException("Erro interno: Tipo de coluna n\u00e3o pode ser convertido para um tipo SGDB v\u00e1lido: " + type + ", " + presentationType));
   }
   /**
    * Always goes through the root entity name, so child instances share the parent's DAO.
    */
   public static EntityDAO getDao(String entityName, EntityFacade dwfEntityFacade) throws Exception {
      return dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entityName));
   }
   /**
    * Tries the exact name first and silently drops any error. Only then does it fall back to the
    * root name, whose errors do propagate.
    */
   public static EntityDAO getDaoTryTheOriginal(String entityName, EntityFacade dwfEntityFacade) throws Exception {
      EntityDAO dao = null;
      try {
         dao = dwfEntityFacade.getDAOInstance(entityName);
      } catch (Exception ignore) {}
      if (dao == null) dao = dwfEntityFacade.getDAOInstance(getNomeEntidadePai(entityName));
      return dao;
   }

   public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, EntityFacade dwfEntityFacade) throws Exception {
   	return getSearchRelationship(localEntityName, epd, dwfEntityFacade, false);
   }

   /**
    * True only when the key has exactly one member and that member is fieldName. Composite keys
    * always give false.
    */
   private static boolean isSinglePkField(EntityDAO dao, String fieldName) {
      EntityKey entityKey         = dao.getEntity().getEntityKey();
      Collection keyMembers   = entityKey.getMembers();
      if (keyMembers.size() == 1) {
         String pkFieldName = ((EntityKeyMember)keyMembers.iterator().next()).getFieldName();
         if (fieldName.equals(pkFieldName)) {
            return true;
         }
      }
      return false;
   }
   public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, EntityFacade dwfEntityFacade, boolean considerLocalPK) throws Exception {
   	return getSearchRelationship(localEntityName, epd, dwfEntityFacade, considerLocalPK, false);
   	
   }
   /**
    * Picks the reference a field should use for lookup. Date/time user types D, T and H are
    * skipped unless forceDateTime is set, and key-owner fields return null. A single-column PK
    * field returns null unless considerLocalPK is set. The first reference, fewest members first,
    * whose link on this field targets a primary key that is not also a foreign key is returned.
    */
   public static EntityReference getSearchRelationship(String localEntityName, EntityPropertyDescriptor epd, EntityFacade dwfEntityFacade, boolean considerLocalPK, boolean forceDateTime) throws Exception {
      EntityField field = epd.getField();
      if ((field != null) && (("D-T-H".indexOf(field.getUserType()) < 0) || forceDateTime)) {

         String localFieldName   = field.getName();
         List<EntityReference> references = new ArrayList<EntityReference>();
         references.addAll(epd.getReferences());
         // Ascending by member count, so single-column references are tried first. The sort is
         // stable, so ties keep the descriptor's order.
         Collections.sort(references, new Comparator<EntityReference>(){
            public int compare(EntityReference ref0, EntityReference ref1) {
               return ((Integer)ref0.getMembers().size()).compareTo(((Integer)ref1.getMembers().size()));
            }
         });
         
         if (fieldIsKeyOwner(epd)) {
            return null;
         }
         
         if (references.size() > 0) {
            EntityDAO localEntityDAO = getDao(localEntityName, dwfEntityFacade);
            if (localEntityDAO != null && !considerLocalPK && isSinglePkField(localEntityDAO, localFieldName)) {
               return null;
            }   

            for (EntityReference ref : references) {
               // Only relation type 0, or references forced to one-to-one, count as lookup
               // candidates; others are skipped.
               if (ref.getRelationType() != 0 && !ref.isForceOneToOneCardinality()) {
                  continue;
               }
               
               EntityDAO targetEntityDAO = null;
               try {
                  targetEntityDAO = getDao(ref.getTargetEntity(), dwfEntityFacade);
               } catch (PersistenceException e) {
                  if (!ref.isSameDomain()) {
                     continue;
                  }
               }
               if (targetEntityDAO == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
                  continue;
               }
               
               Map<String, EntityPropertyDescriptor> fieldsByName = targetEntityDAO.getSQLProvider().getAllFieldsByName();

               Collection<ReferenceLink> members = ref.getMembers();
               for (ReferenceLink link : members) {
                  if (link.getLocalField().equals(localFieldName)) {
                     EntityPropertyDescriptor targetField = fieldsByName.get(link.getTargetField());
                     // A link whose target field is absent from the target DAO raises a registered
                     // error describing the inconsistent link, instead of skipping it.
                     if (targetField == null) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04288", new Exception("Liga\u00e7\u00e3o Inconsistente: " + localEntityName + "." + localFieldName + " -> " + ref.getTargetEntity() + "." + link.getTargetField()+ "\nIsso pode ter acontecido devido a algum problema no momento de atualizar a vers\u00e3o do sistema, ou quando voltamos a vers\u00e3o do sistema pra uma mais antiga do que a \u00faltima que havia sido colocada.\nFavor verificar no Dicion\u00e1rio de Dados/Construtor de Telas se esses campos e entidades existem e suas liga\u00e7\u00f5es est\u00e3o corretamente configuradas."));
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

   /**
    * Reads the 'keyOwner' flag from the field's user-object map. The map must hold a Boolean under
    * that key, because unboxing a missing value throws NullPointerException.
    */
   public static boolean fieldIsKeyOwner(EntityPropertyDescriptor fieldEpd) {
      return (Boolean) ((Map<String, ?>) fieldEpd.getField().getUserObject()).get("keyOwner");
   }
   
   
   /**
    * True only when an instance with this name exists, has an 'adicional' property, and that
    * property equals 'S'. Otherwise false.
    */
   public static boolean isUserEntity(String entityName) throws Exception {
      FinderWrapper finder = new FinderWrapper("dd.Instancia", "this.nome = ?", new Object [] {entityName});
      EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
      Collection<DynamicVO> result = coreFacade.findByDynamicFinderAsVO(finder);
      if (result.isEmpty()) {
         return false;
      }
      DynamicVO vo = result.iterator().next();
      if (vo.containsProperty("adicional")) {
         return "S".equals(vo.asString("adicional"));
      } else {
         return false;
      }
   }
   /**
    * Queues an ALTER TABLE ... DROP CONSTRAINT for after commit. Inside the listener an
    * SQLException from the drop is swallowed, so an absent constraint does not fail the commit.
    * Any other exception is rethrown through PersistenceError.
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
            } catch (SQLException e) {
            } catch (Exception e) {
               PersistenceError.throwMe(e);
            } finally {
               if(jdbcWrapper != null) {
                  jdbcWrapper.closeSession();
               }
            }
         }
      });
   }
   
   /**
    * Loads the link by (origin, destination) and queues the constraint drop using its stored name.
    * It then removes the link row. The value object is read before remove, while the row still
    * exists.
    */
   public static void removerRelacionamentoAdicional(BigDecimal nuInstanciaOrig, BigDecimal nuInstanciaDest) throws Exception {
      EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

      PersistentLocalEntity relacionamento = coreEntityFacade.findEntityByPrimaryKey("dd.Ligacao", new Object [] {nuInstanciaOrig, nuInstanciaDest});
      LigacaoVO ligacaoVO = (LigacaoVO)relacionamento.getValueObject();

      removerConstraintFK(ligacaoVO.getNome(), ligacaoVO.getInstanciaOrigem().getNome());

      relacionamento.remove();

   }

   /**
    * Queues a restart of the instance's root entity for after commit. The listener opens its own
    * JapeSession, reloads the instance, and restarts the parent's name when there is a parent or
    * its own name otherwise.
    */
   public static void restartEntity(final BigDecimal nuInstOrig) throws Exception {
      TXManagerUtil.addOnSucessListener(new Runnable() {
         public void run() {
            JapeSession.SessionHandle hnd = null;
            try {
               hnd = JapeSession.open();
               EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
               EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

               InstanciaVO instOrig = (InstanciaVO)coreEntityFacade.findEntityByPrimaryKeyAsVO(
                           "dd.Instancia", new Object[] {nuInstOrig});
               InstanciaVO instPai = (InstanciaVO)instOrig.getInstanciaPai();
               String nomeInstancia = instPai != null?instPai.getNome():instOrig.getNome();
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
    * Builds in-memory metadata for an entity whose main object is itself. A HierarquiaListener
    * gets a row limit of 0; any other listener, or none, gets the MAXLINTELADIC parameter. The
    * listener, when given, is registered on the new metadata.
    */
   public static EntityMetadataImpl buildEntityMetadata(String entityName, EventListener eventListener, Connection c) {
      int maxResults;
      if(eventListener instanceof HierarquiaListener) {
         maxResults = 0;
      } else {
     	maxResults = getMaxLinhasEntidadesAdicionais(c);
      }
      EntityMetadataImpl entity = new EntityMetadataImpl(entityName);
      entity.setMainObject(entityName);
      entity.setUseEntityBean(false);
      entity.setCommitType(1);
      entity.setRuntime(new EntityRuntimeImpl(true, maxResults, 40));
      if(eventListener != null) {
         entity.getEventListeners().add(eventListener);
      }

      return entity;
   }
   
   /**
    * Reads INTEIRO for key MAXLINTELADIC and CODUSU 0 through the caller's connection. When the
    * row is missing or the query fails, it keeps 500 and prints the error. Closing the statement
    * also closes its result set under JDBC rules.
    */
   private static int getMaxLinhasEntidadesAdicionais(Connection c) {
      Statement stm = null;
      int result = 500;
      try {
         stm = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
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
    * Gets the field map for (entity, table) from the cache, then from brokers using the current
    * locale, then from the database. Only a database load is written back to the cache; broker
    * maps are asked again on each call. The result keeps entries that pass the optional name
    * filter and user-field filter, each wrapped in a new proxy.
    */
   @SuppressWarnings("unchecked")
   private static List getFieldsInfo(String tableName, JdbcWrapper jdbc, Collection fields, boolean onlyUserFields, String entityName) throws Exception {
      Map<BigDecimal, FieldMetadata> fieldsById = null;
      I18nManager i18n = I18nManager.getInstance();



      if (DataDictionaryCache.getSingleton().existsFieldsInfoOnCache(entityName, tableName)) {
         fieldsById = DataDictionaryCache.getSingleton().getFieldsInfoForTable(entityName, tableName);
      } else if(!brokers.isEmpty()) {
         for(MetadataBroker b: brokers) {
            fieldsById = b.getFieldsInfo(tableName, entityName, i18n.getLocaleAtual());
            if(fieldsById != null) {
               break;
            }
         }
      }



      if (fieldsById == null) {

         fieldsById = loadFromDatabase(jdbc, tableName, entityName, i18n);

         DataDictionaryCache.getSingleton().addFieldsInfoForTable(entityName, tableName, fieldsById);
      }
      List<FieldMetadata> fieldsMetadata = new ArrayList<FieldMetadata>();
      // A null or empty name collection means no name filtering.
      boolean hasFieldFilter = fields != null && fields.size() > 0;
      for (BigDecimal chave: fieldsById.keySet()) {
         FieldMetadata fieldMetadata = fieldsById.get(chave);
         boolean addThis = true;
         if (hasFieldFilter && !fields.contains(fieldMetadata.getName())) {
            addThis = false;
         }
         if (onlyUserFields && !fieldMetadata.isUserField()) {
            addThis = false;
         }
         if (addThis) {
   	        // Each call wraps the cached object in a new proxy. Setter writes made through one
   	        // returned instance stay in that proxy and do not reach the cached metadata or other
   	        // callers.
   	        fieldMetadata = wrapFieldMetadataReadOnlyProxy(fieldMetadata);
   	        fieldsMetadata.add(fieldMetadata);
         }
      }

      return fieldsMetadata;
   }

   /**
    * Runs the bundled query queCamposAtributosOpcoes.sql for the table. It returns one row per
    * field attribute, so several rows can share a NUCAMPO. The first row for an id builds the
    * field from its base columns. Every row then adds its option or property, runs the
    * interceptor, and re-initialises the field. The JDBC session is closed in finally.
    */
   private static Map<BigDecimal, FieldMetadata> loadFromDatabase(JdbcWrapper jdbc, String tableName, String entityName, I18nManager i18n) throws Exception {
      NativeSql sql = null;
      FieldMetadata fieldMetadata;
      Map<BigDecimal, FieldMetadata> fieldsById = new HashMap<BigDecimal, FieldMetadata>();

      try {
         sql = new NativeSql(jdbc);
         sql.loadSql(DataDictionaryUtils.class, "queCamposAtributosOpcoes.sql");
         // The extra-where placeholder is blanked, so the query is not narrowed. The comment
         // blocks for the other dialect are then stripped.
         StringUtils.replaceString("${aditional.where}", " ", sql.getSqlBuf(), true);
         sql.removeSQLComment(jdbc.getDialect() == 0 ? "ORACLE" : "SQLSERVER");
         sql.setNamedParameter("NOMETAB", tableName);
         ResultSet rset = sql.executeQuery();
         while (rset.next()) {

            BigDecimal fieldId = rset.getBigDecimal("NUCAMPO");
            if ((fieldsById == null)  || (!fieldsById.containsKey(fieldId))) {

               String nomeCampo = rset.getString("NOMECAMPO");
               fieldMetadata = new FieldMetadataImpl(fieldId, nomeCampo, tableName);
               fieldMetadata.setDescription(i18n.getDescricaoCampo(jdbc, fieldId, tableName, nomeCampo, rset.getString("DESCRCAMPO")));
               fieldMetadata.setUserField("S".equals(rset.getString("ADICIONAL")));
               fieldMetadata.setOrder(rset.getInt("ORDEM"));
               fieldMetadata.setCalculado("S".equals(rset.getString("CALCULADO")));
               fieldMetadata.setPermitePadrao("S".equals(rset.getString("PERMITEPADRAO")));
               fieldMetadata.setPresentation("S".equals(rset.getString("APRESENTACAO")));
               fieldMetadata.setCanSearch("S".equals(rset.getString("PERMITEPESQUISA")));
                // For Parceiro, when the tipparcgridvis parameter is true, a field is always shown
                // in the search grid if one of the listed type names contains its name. For
                // example, field CLIENTE matches, and so would a shorter name such as CLI.
                if("Parceiro".equals(entityName)) {
                   if(MGECoreParameter.getParameterAsBoolean("br.com.meldaria.workflow.tipparcgridvis")) {
                      List<String> tipos = Arrays.asList("CLIENTE","FORNECEDOR","VENDEDOR","USUARIO","TRANSPORTADORA","AGENCIA","CTAADIANT","MOTORISTA","MEDICO","AGRONOMO");
                      boolean ehCampoTipo = tipos.stream().anyMatch(s -> s.contains(nomeCampo));
                      if(ehCampoTipo) {
                         fieldMetadata.setVisibleSearchGrid(true);
                      } else {
                         fieldMetadata.setVisibleSearchGrid("S".equals(rset.getString("VISIVELGRIDPESQUISA")));
                      }
                   } else {
                      fieldMetadata.setVisibleSearchGrid("S".equals(rset.getString("VISIVELGRIDPESQUISA")));
                   }
                } else {
                   fieldMetadata.setVisibleSearchGrid("S".equals(rset.getString("VISIVELGRIDPESQUISA")));
                }
               fieldsById.put(fieldId, fieldMetadata);
            } else {
               // Later rows for the same field id reuse the object built by the first row.
               fieldMetadata = (FieldMetadata)fieldsById.get(fieldId);
            }

            String typeAttrib = StringUtils.getEmptyAsNull(rset.getString("TIPO"));
            String attribKey = StringUtils.getEmptyAsNull(rset.getString("CHAVE"));
            String attribValue = StringUtils.getEmptyAsNull(rset.getString("VALOR"));
            String label = StringUtils.getEmptyAsNull(rset.getString("LABEL"));
            // A non-blank LABEL on any row overrides the localized description. Later rows win.
            if (label != null) {
            	fieldMetadata.setDescription(label);
            }

            // Rows lacking either the attribute type or the key carry no option or property, but
            // they still run the interceptor and initialisation below.
            if ((typeAttrib != null) && (attribKey != null)) {
               if ("O".equals(typeAttrib)) {
                  // Type 'O' rows are options. An option is added when it is new or when its
                  // stored description differs from the translated one. addOption receives key,
                  // description and value in that order.
                  FieldOption option = fieldMetadata.getOption(attribKey);
                  String i18nDescription = i18n.getDescricaoOpcao(jdbc, fieldId, attribKey, attribValue);

                  if ((option == null) || (!option.getDescription().equals(i18nDescription))) {
                     fieldMetadata.addOption(attribKey, i18nDescription, attribValue);
                  }

               } else if ("P".equals(typeAttrib)) {

                  if (attribValue != null) {
                     // Transforms are applied in sequence, each on the previous result. First the
                     // propGetter class (the text after its 11-character prefix) is created with
                     // its no-arg constructor and replaces the value, with null becoming ''. Then
                     // '@res:' is translated, using the key as fallback. Then '@param:' is
                     // replaced by the parameter's text when the parameter is set.
                     if (attribValue.startsWith("propGetter:")) {
                        String className = StringUtils.getEmptyAsNull(attribValue.substring(11));
                        if (className == null) {
                           attribValue = "";
                        } else {
                           PropertyGetter getter = (PropertyGetter)ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
                           attribValue = StringUtils.getNullAsEmpty(getter.getProperty(attribKey, fieldMetadata.getName(), fieldMetadata.getTableName()));
                        }
                     }
                     if (attribValue.startsWith("@res:")) {
                        attribValue = attribValue.substring(5);
                        attribValue = i18n.getDescricao(jdbc, attribValue, attribValue);
                     }
                     if (attribValue.startsWith("@param:")) {
                        Object parameter = MGECoreParameter.getParameter(attribValue.substring(7));
                        // An unset parameter leaves the literal '@param:...' text as the property
                        // value.
                        if (parameter != null) {
                           attribValue = parameter.toString();
                        }
                     }
                  }
                  // Stored even when the value is null, so the key is recorded on the field either
                  // way.
                  fieldMetadata.putProperty(attribKey, attribValue);
               }
            }

            // The interceptor class named by the 'metadataInterceptor' property is created and
            // called for every result row of the field. It can therefore run more than once per
            // field.
            String attMetadataInterceptor = fieldMetadata.getProperty("metadataInterceptor");
            if (!StringUtils.isEmpty(attMetadataInterceptor)) {
               FieldMetadataInterceptor metadataInterceptor = (FieldMetadataInterceptor) ClasspathUtils.getClassFromContextClassLoader(attMetadataInterceptor).newInstance();
               metadataInterceptor.interceptMetadata(fieldMetadata);
            }
            // Re-run on every row, so the derived flags reflect the properties collected so far,
            // and the last row's run is what remains.
            initializeFieldMetadata(i18n, jdbc, fieldMetadata, entityName);
         }

      } finally {
         NativeSql.releaseResources(sql);
         JdbcWrapper.closeSession(jdbc);
      }
      return fieldsById;
   }
   /**
    * Fills the structural and derived flags from the entity DAO's property descriptor. A missing
    * descriptor or column metadata raises a registered internal error. Explicit dictionary
    * properties win over schema facts where both exist.
    */
   private static void initializeFieldMetadata(I18nManager i18n, JdbcWrapper jdbc, FieldMetadata fieldMetadata, String entity) throws Exception {

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      EntityDAO dao = getDaoTryTheOriginal(entity, dwfEntityFacade);
      Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
      EntityPropertyDescriptor epd = fieldsByName.get(fieldMetadata.getName());
      if (epd == null) {
         throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04289", new IllegalStateException("Erro interno: Metadados do campo '" + fieldMetadata.getTableName() + "->" + fieldMetadata.getName() + "' n\u00e3o inicializados."));
      }
      DBColumnMetadata columnMetadata = epd.getColumnMetadata();
      if (columnMetadata == null) {
         throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04289", new IllegalStateException("Erro interno: Metadados do campo '" + fieldMetadata.getTableName() + "->" + fieldMetadata.getName() + "' n\u00e3o inicializados."));
      }

      String propertyReadOnly = fieldMetadata.getProperty("readOnly");
      // readOnly changes only when the property is present; otherwise the current value is kept.
      if (propertyReadOnly != null) {
         fieldMetadata.setReadOnly("S".equals(propertyReadOnly));
      }

      fieldMetadata.setPrimaryKey(epd.isPrimaryKey());
      fieldMetadata.setSize(columnMetadata.getColumnSize());
      fieldMetadata.setAutoNumField(epd.isAutoNumber());
      fieldMetadata.setDefaultValue(columnMetadata.getDefaultValue());

      boolean required = false;
      // An explicit 'requerido' property decides the flag. Otherwise a field is required when its
      // column is NOT NULL, has no default and is not auto-numbered. For example, a NOT NULL
      // column with default 0 is not required.
      String propertyRequired = fieldMetadata.getProperty("requerido");
      if (propertyRequired != null) {
         required = "S".equals(propertyRequired);
      } else {
         required = !columnMetadata.isNullable();
         required = required && (fieldMetadata.getDefaultValue() == null);
         required = required && (!fieldMetadata.isAutoNumField());
      }
      fieldMetadata.setRequired(required);

      String visibleAttribute = fieldMetadata.getProperty("visivel");
      // Visible unless the property is exactly 'N'. The application profile can still hide it
      // below, but never un-hide it.
      fieldMetadata.setVisible(!"N".equals(visibleAttribute));

      if (!ApplicationProfileManager.getInstance().isFieldVisible(fieldMetadata.getId(), fieldMetadata)) {
         fieldMetadata.setVisible(false);
      }

      String pathHierarquia = (String)fieldMetadata.getProperty("pathHierarquia");
      fieldMetadata.setPathHierarquia("S".equals(pathHierarquia) || "true".equals(pathHierarquia) ? true : false);

      int entityType = epd.getField().getType();
      fieldMetadata.setEntityType(entityType);

      int sqlType = epd.getField().getSqlType();
      fieldMetadata.setSqlType(sqlType);

      String type = epd.getField().getUserType();
      fieldMetadata.setUserType(type);

      String presentationType = (String)((Map<String, Object>)epd.getField().getUserObject()).get("tipoApresentacao");
      fieldMetadata.setPresentationType(presentationType);

      // Lookup metadata is built only when getSearchRelationship finds a reference to a target
      // primary key.
      EntityReference relationship = getSearchRelationship(entity, epd, dwfEntityFacade);
      if (relationship != null) {
         SearchMetadata sm = buildSearchMetadata(i18n, jdbc, fieldMetadata, dwfEntityFacade, epd, relationship);
         if (sm != null) {
             // The field still gets search metadata when it is the sole PK, but its search flag is
             // false.
             fieldMetadata.setSearch(!isSinglePkField(dao, fieldMetadata.getName()));
             fieldMetadata.setSearchMetadata(sm);
         }
      }
   }

   public static SearchMetadata buildSearchMetadata(I18nManager i18n, JdbcWrapper jdbc, FieldMetadata fieldMetadata,
			EntityFacade dwfEntityFacade, EntityPropertyDescriptor epd,
			EntityReference relationship) throws Exception {
		String targetEntity = relationship.getTargetEntity();
		EntityDAO targetEntityDao = getDao(targetEntity, dwfEntityFacade);
		SearchMetadata searchMetadata = new SearchMetadata();
		searchMetadata.setTargetEntity(targetEntity);
		
		try {
			Collection<InstanciaVO> instanciaVO = EntityFacadeFactory
					.getCoreFacade().findByDynamicFinderAsVO(
							new FinderWrapper("dd.Instancia", "this.nome = ?",
									new Object[] { targetEntity }));
			searchMetadata.setResourceIDCadastro(instanciaVO.iterator().next().getResourceID());
		} catch (FinderException e) {
		}
		searchMetadata.setRelationshipName(relationship.getName());
		searchMetadata.setCriteria(relationship.getCriteria());

		String presentationField = StringUtils.getEmptyAsNull((String) fieldMetadata.getProperty("apresentacao"));
		
		if (presentationField == null) {
			presentationField = targetEntityDao.getEntity()
					.getPresentationFieldName();
		}
		searchMetadata.setDescriptionField(presentationField);
		String relationshipDescription = relationship.getDescription();
		if(StringUtils.isNotEmpty(relationshipDescription) && relationshipDescription.startsWith("@res:")) {
			relationshipDescription = relationshipDescription.substring(5);
			relationshipDescription = i18n.getDescricao(jdbc, relationshipDescription, relationshipDescription);
		}
		searchMetadata.setRelationshipDescription(relationshipDescription);

		String formFilter = (String) relationship.getParameter("FORM_FILTER");
		if (formFilter != null) {
			searchMetadata.setFormCriteria(formFilter);
		}

		Collection<ReferenceLink> members = relationship.getMembers();
		ReferenceLink mainMember = null;
		// For multi-column references, the link whose local field is this field becomes the main
		// one. The others become extra fields plus 'local=>target' pairs. For example, links A→X
		// and B→Y on field A give extraFields [B] and extraFieldsLink ['B=>Y'].
		if (members.size() == 1) {
			mainMember = members.iterator().next();
		} else {
			Collection<String> extraFields = new ArrayList<String>();
			Collection<String> extraFieldsLink = new ArrayList<String>();
			for (Iterator<ReferenceLink> ite = members.iterator(); ite.hasNext();) {
				ReferenceLink link = ite.next();
				if (link.getLocalField().equals(
						epd.getField().getName())) {
					mainMember = link;
				} else {
					extraFields.add(link.getLocalField());
					extraFieldsLink.add(link.getLocalField() + "=>" + link.getTargetField());
				}
			}
			if(!extraFields.isEmpty()) {
				searchMetadata.setExtraFields(extraFields);
				searchMetadata.setExtraFieldsLink(extraFieldsLink);
			}
		}
		if (mainMember != null) {
			String targetField = mainMember.getTargetField();
			if (targetField != null && fieldMetadata.getName() != targetField) {
				searchMetadata.setTargetField(targetField);
			}
		}
		return searchMetadata;
	}

   /**
    * Uses the current locale and a DWF JDBC wrapper, whose session is closed afterwards.
    */
   public static String getEntityDescription(String entityName) throws Exception {
      return getEntityDescription(entityName, I18nManager.getInstance().getLocaleAtual());
   }
   public static String getEntityDescription(String entityName, String locale) throws Exception {
      JdbcWrapper jdbc = null;
      try {
         jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         return getEntityDescription(jdbc, I18nManager.getInstance(), entityName, locale);
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }
   }

   /**
    * Reads the instance's stored description and number from TDDINS and returns the
    * locale-specific description, with the stored text as fallback. An unknown entity raises a
    * registered IllegalStateException instead of returning null.
    */
   public static String getEntityDescription(JdbcWrapper jdbc, I18nManager i18n, String entityName, String locale) throws Exception {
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
      }
      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04290", new IllegalStateException("N\u00e3o foi poss\u00edvel resolver o nome e descri\u00e7\u00e3o da entidade: " + entityName));
   }

   /**
    * Wraps metadata in a dynamic proxy that records writes locally. putProperty goes to a local
    * map, and getProperty reads that map before the delegate. One-argument set* calls are stored
    * under the lowercased name after 'set', and get*, is* and can* calls without arguments return
    * a stored value when one exists. For example, setPrimaryKey(true) stores 'primarykey', which
    * isPrimaryKey then returns. Every other call reaches the shared delegate.
    */
   private static FieldMetadata wrapFieldMetadataReadOnlyProxy(final FieldMetadata md) throws Exception {
      InvocationHandler ih = new InvocationHandler() {
         private FieldMetadata delegate = md;
         private Map<String, Object> localValues;
         private Map<String, String> localProperties;

         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String mName = method.getName();
            Object result = null;

            boolean callDelegate = true;
            // A putProperty call is kept local and never reaches the delegate.
            if (mName.equals("putProperty")) {
               if (localProperties == null) {
                  localProperties = new HashMap<String, String>();
               }
               String propName = (String)(args != null ? args[0] : null);
               String propValue = (String)(args != null ? args[1] : null);
               localProperties.put(propName, propValue);
               callDelegate = false;

            } else if (mName.equals("getProperty")) {
               String propName = (String)(args != null ? args[0] : null);
               // Local properties shadow the delegate's only for keys set through this proxy;
               // other keys fall through.
               if ((localProperties != null) && localProperties.containsKey(propName)) {
                  result = localProperties.get(propName);
                  callDelegate = false;

               }

            } else {

               boolean isSetter = mName.startsWith("set") && (args != null) && (args.length == 1);
               boolean isGetter = (mName.startsWith("get") || mName.startsWith("is") || mName.startsWith("can")) && ((args == null) || (args.length == 0));
               if (isSetter) {

                  if (localValues == null) {
                     localValues = new HashMap<String, Object>();
                  }

                  String propName = mName.substring(3).toLowerCase();
                  Object propValue = (args != null ? args[0] : null);
                  // setSearchMetadata also records 'search' as whether the value is non-null, so
                  // isSearch through this proxy follows the metadata set through it.
                  if(mName.equals("setSearchMetadata")) {
                	  localValues.put("search", (propValue != null));
                  }
                  localValues.put(propName, propValue);
                  callDelegate = false;

               } else if (isGetter && (localValues != null)) {

                  // 'is' getters drop two characters and all others drop three. Both setter and
                  // getter names are lowercased before the lookup.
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

      // Uses the thread's context class loader and implements FieldMetadata only, so callers must
      // not cast the result to the implementation class.
      return (FieldMetadata)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {
                  FieldMetadata.class}, ih);
   }

   /**
    * Uses the DAO of the root entity, so a child instance returns its parent's presentation field.
    */
   public static String getPresentationField(EntityFacade dwfEntityFacade, String entidadeDestino) throws Exception {
      EntityDAO localEntityDAO = getDao(entidadeDestino, dwfEntityFacade);
      return localEntityDAO.getEntity().getPresentationFieldName();
   }
   
   /**
    * Every broker gets to check the removal, in registration order. Any of them can veto it by
    * throwing, which stops the remaining checks.
    */
   public static void validateRemoveInstance(String instanceName, BigDecimal nuInstance) throws Exception {
	  if(!brokers.isEmpty()) {
         for(MetadataBroker b: brokers) {
        	 b.validateRemove(instanceName, nuInstance);
         }
      }
   }
   	/**
   	 * Looks up the row by primary key and returns the text of its presentation field. A missing
   	 * row gives '' rather than null.
   	 */
   	public static String getDescription(EntityFacade dwfEntityFacade, String entityName, Object[] pk) throws Exception {
   		try {
			DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, pk);
			String fieldName = getPresentationField(dwfEntityFacade, entityName);
			return vo.asString(fieldName);
		} catch (FinderException e) {
			return "";
		}
   	}

   /**
    * Reuses the caller's statement, so parameters are cleared first. Only the result set is
    * closed. An unknown field number gives null.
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
    * Leaves column names unprefixed and uses 'alias.column' when an alias is set.
    */
   public static String adicionaCamposAdicionais(Map tabelas) throws Exception {
      return adicionaCamposAdicionais(tabelas, false);
   }

   /**
    * Builds a select-list fragment of the additional columns of each table in tabelas (table name
    * → alias). A column counts when it is a non-calculated TDDCAM additional field, or a TSICOL
    * column not already listed there. The fragment starts with a comma. For example, {T1: a} with
    * column AD_X gives ',a.AD_X', or ',T1.AD_X AS aAD_X' with prefixAliasOnFieldName. An empty
    * alias gives ',AD_X'.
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
         // The parameter is compared against upper-cased table names, so table names passed in
         // must already be upper case to match.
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
         for (Iterator ite = tabelas.entrySet().iterator(); ite.hasNext();) {
             Map.Entry entry = (Map.Entry)ite.next();
             String nomeTab = (String)entry.getKey();
             String aliasTab = (String)entry.getValue();
            // The same statement is re-executed for each table with a new parameter, since reuse
            // is enabled above.
            camposAdicionaisSql.setNamedParameter("CODTAB", nomeTab);
            ResultSet rset = camposAdicionaisSql.executeQuery();
            while (rset.next()) {
                String columnName = rset.getString("COLUNA"); 
                if (prefixAliasOnFieldName) {
                    sbuf.append(",").append(nomeTab).append(".").append(columnName).append(" AS ").append(aliasTab).append(columnName);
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
    * Same union query for a single table, returning the column names. UNION drops duplicate
    * name/type rows between the two sources.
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
      } finally {
         NativeSql.releaseResources(camposAdicionaisSql);
         JdbcWrapper.closeSession(jdbc);
      }
      
   }
   
   
   /**
    * Collects the names of the entity's one-to-many references, and with recursive set those of
    * their targets too. Names are deduplicated, then sorted by depth and by position within their
    * parent.
    */
   public static Collection<String> getOneToManyRelationship(EntityFacade dwfEntityFacade, String entityName, boolean recursive) throws Exception {
      List<RelatedEntity> entities = new ArrayList<RelatedEntity>();
      getOneToManyRelationship(dwfEntityFacade, entityName, recursive, 1, entities);
      Collections.sort(entities);
      Collection<String> entityNames = new ArrayList<String>();
      for (RelatedEntity e : entities) {
         entityNames.add(e.entityName);
      }
      return entityNames;
   }
   @SuppressWarnings("unchecked")
   private static void getOneToManyRelationship(EntityFacade dwfEntityFacade, String entityName, boolean recursive,int level,Collection<RelatedEntity> entities) throws Exception {

      EntityDAO localDAO = getDao(entityName, dwfEntityFacade);
      int i = 0;
      for(EntityReference ref : ((Collection<EntityReference>)localDAO.getEntity().getEntityReferences().values())) {
         RelatedEntity relation = new RelatedEntity(level, i++, ref.getName());
         // A reference is taken when it is not a self-reference, its name has not been collected
         // yet, and it is not relation type 0 or forced one-to-one. The name check also ends
         // cycles in recursive mode.
         if (!relation.entityName.equals(entityName) && !entities.contains(relation) && (ref.getRelationType() != 0) && !ref.isForceOneToOneCardinality()) {
            entities.add(relation);
            if (recursive) {
               getOneToManyRelationship(dwfEntityFacade, relation.entityName, recursive, level+1,entities);
            }
         }
      }
   }

   /**
    * Equality uses only the entity name, so a name seen at any depth blocks later duplicates.
    * Ordering uses level then order, which means compareTo and equals disagree for different names
    * at the same position.
    */
   private static class RelatedEntity implements Comparable<RelatedEntity>{
      private int level;
      private int order;
      private String entityName;

      private RelatedEntity(int level, int order, String entityName) {
         this.level = level;
         this.order = order;
         this.entityName = entityName;
      }

      @Override
      public boolean equals(Object arg0) {
         if (arg0 instanceof RelatedEntity) {
            return this.entityName.equals(((RelatedEntity)arg0).entityName);
         }
         return super.equals(arg0);
      }

      public int compareTo(RelatedEntity another) {
         int result = ((Integer)this.level).compareTo(another.level);
         if (result == 0) {
            result = ((Integer)this.order).compareTo(another.order);
         }
         return result;
         
      }

   }

   /**
    * A blank name gives false without touching the database. Dialect 1 queries
    * INFORMATION_SCHEMA.VIEWS. Other dialects read JDBC table metadata for the connection's
    * catalog and the user's schema, and check whether the first match has TABLE_TYPE 'VIEW'.
    * Errors are rethrown through MGEModelException.
    */
   public static boolean tabelaEhView(String nomeTab) throws Exception{
      JdbcWrapper jdbc = null;
      boolean ehView = false;
      ResultSet rs = null;
      if(StringUtils.getEmptyAsNull(nomeTab) == null) {
         return false;
      }
      try {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         jdbc.openSession();
         if(jdbc.getDialect() == 1) {
            NativeSql sql = null;
            try {
               sql = new NativeSql(jdbc);
               sql.appendSql("SELECT 1 FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = :VN");
               sql.setNamedParameter("VN", nomeTab);
               ResultSet r = sql.executeQuery();
               ehView = r.next();
            } finally {
               NativeSql.releaseResources(sql);
            }
         } else {
            Connection conn = jdbc.getConnection();
            DatabaseMetaData md = conn.getMetaData();
            String catalog = conn.getCatalog();
            String schema = md.getUserName();
            rs = md.getTables(catalog, schema, nomeTab, null);
            if(rs.next()) {
               ehView = "VIEW".equals(rs.getString("TABLE_TYPE"));
            }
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
    * Any object type counts, so a view with this name also gives true. The name is a JDBC metadata
    * pattern, where '_' and '%' act as wildcards, and the schema is the connected user name.
    */
   public static boolean tabelaExiste(String nomeTab) throws Exception{
      JdbcWrapper jdbc = null;
      boolean tabelaExiste = false;
      ResultSet rset = null;
      if(StringUtils.getEmptyAsNull(nomeTab) == null) {
         return false;
      }
      try {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         jdbc.openSession();

         Connection conn = jdbc.getConnection();
         DatabaseMetaData md = conn.getMetaData();
         rset = md.getTables(null, md.getUserName(), nomeTab, null);
         if(rset.next()) {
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
    * Both names are JDBC metadata patterns matched within the connected user's schema, and blank
    * input gives false without a query.
    */
   public static boolean campoExisteEmTabela(String nomeCampo, String nomeTabela) throws Exception{
      JdbcWrapper jdbc = null;
      boolean campoExisteEmTabela = false;
      ResultSet rset = null;
      if(StringUtils.getEmptyAsNull(nomeCampo) == null) {
         return false;
      }
      if(StringUtils.getEmptyAsNull(nomeTabela) == null) {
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
    * Checks the connected user's schema in the current catalog. Unlike the table checks it does
    * not short-circuit blank names.
    */
   public static boolean procedureExiste(String nomeProc) throws Exception{
      JdbcWrapper jdbc = null;
      ResultSet rs = null;
      try {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         jdbc.openSession();

         Connection conn = jdbc.getConnection();
         DatabaseMetaData md = conn.getMetaData();
         rs = md.getProcedures(conn.getCatalog(), md.getUserName(), nomeProc);
         if(rs.next()) {
            return true;
         }
      } catch (Exception e) {
         MGEModelException.throwMe(e);
      } finally {
         JdbcWrapper.closeSession(jdbc);
         JdbcUtils.closeResultSet(rs);
      }
      return false;
   }

   /**
    * Creates an empty table with the query's columns. Wrapping the query in WHERE 1 <> 1 copies no
    * rows. Oracle uses CREATE TABLE AS; other dialects use SELECT INTO. An index named
    * tableName_I01 is then built on DTREF, so the query must produce a DTREF column.
    */
   public static void createTableBySelect(JdbcWrapper jdbc,
                                          String tableName,
                                          String query) throws Exception{
      boolean isOracle = jdbc.getDialect() == 0;

      String createTable = isOracle ?
                           "CREATE TABLE ${TABLE} AS (${QUERY})" :
                           "SELECT * INTO ${TABLE} FROM (${QUERY}) AS X";

      String createIndex = "CREATE INDEX ${INDEX} ON ${TABLE} (DTREF)";

      String indexName = tableName + "_I01";

      query = "SELECT * FROM (" + query + ") x WHERE 1 <> 1";

      createTable = createTable.replace("${TABLE}", tableName).replace("${QUERY}", query);
      createIndex = createIndex.replace("${INDEX}", indexName).replace("${TABLE}", tableName);

      PreparedStatement stmTable = null;
      PreparedStatement stmIndex = null;
      try{
         stmTable = jdbc.getConnection().prepareStatement(createTable);
         stmIndex = jdbc.getConnection().prepareStatement(createIndex);

         stmTable.executeUpdate();
         stmIndex.executeUpdate();
      }finally{
         if (stmTable != null) {
            stmTable.close();
         }
         if (stmIndex != null) {
            stmIndex.close();
         }
      }

   }

   /**
    * The existence check runs on its own DWF session. The DROP runs on the caller's wrapper, so
    * that wrapper must already have an open session.
    */
   public static void deleteProcedure(JdbcWrapper jdbc, String nomeProc) throws Exception {
      if(procedureExiste(nomeProc)) {
         NativeSql dropProc = null;
         try {
            dropProc = new NativeSql(jdbc);
            dropProc.appendSql(String.format("DROP PROCEDURE %s", nomeProc));
            dropProc.executeUpdate();
         } finally {
            NativeSql.releaseResources(dropProc);
         }
      }
   }

   /**
    * Same pattern as deleteProcedure: the check runs on its own session and the DROP on the
    * caller's wrapper. The name is pasted into the statement text.
    */
   public static void deleteTable(JdbcWrapper jdbc, String nomeTab) throws Exception {
      if(tabelaExiste(nomeTab)) {
         NativeSql dropTable = null;
         try {
            dropTable = new NativeSql(jdbc);
            dropTable.appendSql(String.format("DROP TABLE %s", nomeTab));
            dropTable.executeUpdate();
         } finally {
            NativeSql.releaseResources(dropTable);
         }
      }
   }
   
   /**
    * Rejects a new link whose field pairs all already link the local instance to the target, to
    * any child of the target, or to the target's parent. A duplicate raises a registered error
    * carrying only the original message. With ignoreException the method returns false instead.
    */
   public static boolean validarNovaLigacao(EntityFacade coreFacade, BigDecimal localInstanceNum, BigDecimal targetInstanceNum, List fields, boolean ignoreException) throws Exception {
      try {
	      FinderWrapper instanciaDestinoFinder = new FinderWrapper("dd.Instancia", "NUINSTANCIA = ?", new Object[] {targetInstanceNum});
	      Collection instaciaDestino = coreFacade.findByDynamicFinderAsVO(instanciaDestinoFinder);
	      doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instaciaDestino);
	
	      FinderWrapper instanciasFilhasFinder = new FinderWrapper("dd.Instancia", "NUINSTANCIAPAI = ?", new Object[] {targetInstanceNum});
	      Collection instanciasFilhas = coreFacade.findByDynamicFinderAsVO(instanciasFilhasFinder);
	      doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instanciasFilhas);

	      if (!instaciaDestino.isEmpty()) {
	         DynamicVO instanciaVO = (DynamicVO)instaciaDestino.iterator().next();
	         BigDecimal nuInstanciaPai = instanciaVO.asBigDecimal("numeroPai");
	         if (nuInstanciaPai != null) {
	            FinderWrapper instanciaPaiFinder = new FinderWrapper("dd.Instancia", "NUINSTANCIA = ?", new Object[] {nuInstanciaPai});
	            Collection instanciaPai = coreFacade.findByDynamicFinderAsVO(instanciaPaiFinder);
	            doValidarNovaLigacao(coreFacade, localInstanceNum, fields, instanciaPai);
	         }
	      }
      } catch (Exception e) {
    	  if(!ignoreException) {
    		  throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04291", new Exception (e.getMessage()));
    	  }
    	  return false;
      }
      return true;
   }

   @SuppressWarnings("unchecked")
   private static void doValidarNovaLigacao(EntityFacade coreFacade, BigDecimal localInstanceNum, List fields, Collection instancesToCheck) throws Exception {
     if (instancesToCheck.isEmpty()) {
        return;
     }
     Iterator ite = instancesToCheck.iterator();
     while (ite.hasNext()) {
        DynamicVO instanciaDest = (DynamicVO)ite.next();

        BigDecimal nuInstanciaDest = instanciaDest.asBigDecimal("numero");

        int ligacaosIdenticas = 0;

        Iterator iteFields = fields.iterator();
        while (iteFields.hasNext()) {
           Element fieldElem = (Element)iteFields.next();

           BigDecimal targetFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "targetField");
           BigDecimal localFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "localField");

           // Each field element must carry numeric localField and targetField attributes; a
           // missing one raises a registered IllegalArgumentException.
           if ((targetFieldNum == null) || (localFieldNum == null)) {
              throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04292", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'."));
           }

           FinderWrapper finderLigacao = new FinderWrapper("dd.LigacaoCampo", "NUINSTORIG = ? AND NUCAMPOORIG = ? AND NUINSTDEST = ? AND NUCAMPODEST = ?",
                                                         new Object[] {localInstanceNum, localFieldNum, nuInstanciaDest, targetFieldNum});
           Collection ligacoes = coreFacade.findByDynamicFinderAsVO(finderLigacao);
           if (ligacoes.isEmpty()) {
              break;
           }
           ligacaosIdenticas++;
        }
        if (ligacaosIdenticas == fields.size()) {
           throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04293", new IllegalStateException("N\u00e3o foi poss\u00edvel criar esta liga\u00e7\u00e3o. Os campos que a comp\u00f5em j\u00e1 est\u00e3o sendo utilizados em outra liga\u00e7\u00e3o."));
        }
     }
   }


   /**
    * Restarts every root instance mapped to the table. A failure on one instance is printed and
    * remembered, and the loop goes on. After the resources are released, the last such failure is
    * rethrown. Errors outside the loop go through MGEModelException.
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
    * Returns the target entity of the field's lookup. It uses the field's existing search metadata
    * when isSearch is set. Otherwise it builds metadata from the field's references, with the
    * local PK allowed. Any error is printed and yields null.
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
	      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fields.get(metadata.getName());
		   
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

   /**
    * Brokers may answer first. Otherwise it reads the localized description from TDDINS, raising a
    * registered error when the instance is unknown. From the entity's DAO it then assembles the
    * table, view flag, auto-number field, presentation field, key columns, relations and metadata
    * properties.
    */
   public static InstanceInformationMetadata getInstanceMetadata(String entityName, String locale, Collection<String> mergeOnRootEntities, BigDecimal codUsu) throws Exception {
      InstanceInformationMetadata entity = null;
      if(!brokers.isEmpty()) {
         for(MetadataBroker b: brokers) {
            entity = b.getInstanceMetadata(entityName, locale);
            if(entity != null) {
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
         } else {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04294", new IllegalStateException("N\u00e3o foi poss\u00edvel resolver a descri\u00e7\u00e3o da entidade: " + entityName));
         }
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }
      EntityDAO dao = getDaoTryTheOriginal(entityName, EntityFacadeFactory.getDWFFacade());
      EntityMetaData entityMD = dao.getEntity();
      EntityKey entityKey = entityMD.getEntityKey(); 
      String tableName = entityMD.getEntityObject(entityMD.getMainObject()).getTable();
      entity = new InstanceInformationMetadata(entityName, tableName, tabelaEhView(tableName));
      entity.description = descricao;
      EntityPropertyDescriptor autoNumberFieldDescriptor = dao.getAutoGeneratedProperty();
      if (autoNumberFieldDescriptor != null) {
         entity.autoNumField = autoNumberFieldDescriptor.getField().getName();
      }
      entity.presentationField = entityMD.getPresentationFieldName();

      for(EntityKeyMember keyMember: entityKey.getMembers()) {
         entity.pk.add(keyMember.getFieldName());
      }
      for (EntityReference ref : dao.getEntity().getEntityReferences().values()) {
         Relation rel = new Relation();
         rel.toEntity = StringUtils.getEmptyAsNull(ref.getName());
         // The description is resolved with the reference name before toEntity falls back to the
         // target entity, so a blank name passes null as the entity used in conditional-resource
         // error messages.
         rel.description = getTranslatableDescription(i18n, jdbc, ref.getDescription(), rel.toEntity, codUsu);
         if (rel.toEntity == null) {
            rel.toEntity = ref.getTargetEntity();
         }
         // References of type 0, or forced one-to-one, are reported as '1-1'; all others as '1-N'.
         if ((0 != ref.getRelationType()) && !ref.isForceOneToOneCardinality()) {
            rel.type = "1-N";
         } else {
            rel.type = "1-1";
         }
         rel.fields = new ArrayList<FieldRelation>();
         Collection<DynamicReferenceLink> relMembers = (Collection) ref.getMembers();
         for(DynamicReferenceLink relMember: relMembers) {
            FieldRelation fRelation = new FieldRelation();
            fRelation.fromField = relMember.getLocalField();
            fRelation.toField = relMember.getTargetField();
            rel.fields.add(fRelation);
         }
         rel.properties = new ArrayList<Property>();
         Map<String, String> params = ref.getParameters();
         for(String parameterName : params.keySet()) {
            Property p = new Property(parameterName, params.get(parameterName));
            rel.properties.add(p);
            // Boolean.valueOf accepts 'true' in any case. Additions reach the caller only when it
            // passed a non-null collection, since a locally created list is not returned.
            if(DataDictionaryUtils.PROPERTY_MERGE_ON_ROOT.equals(parameterName) && Boolean.valueOf(p.value)) {
               if(mergeOnRootEntities == null) {
                  mergeOnRootEntities = new ArrayList<String>();
               }
               mergeOnRootEntities.add(rel.toEntity);
            }
         }
         entity.relations.add(rel);
      }
      propertiesFromMetadataToEntity(entityName, entity, entityMD);
      return entity;
   }

   /**
    * Copies every entity-level property into the result; an empty map adds nothing.
    */
   private static void propertiesFromMetadataToEntity(String entityName, InstanceInformationMetadata entity, EntityMetaData entityMD) {
      Map<String, String> map = entityMD.getAllProperties();
      if(map.size() > 0) {
         for(Map.Entry<String, String> entry : map.entrySet()) {
            entity.properties.put(entry.getKey(), entry.getValue());
         }
      }
   }
   
   
   private static String resolveResourceConditional(String chave, String entityName, BigDecimal codUsuario) throws Exception {
	    String result = chave;
		try {
			String values[] = chave.split("\\?");
			Element rootElement = ConfigUtils.getConfigAsXML(codUsuario,
					values[0]);
			if (rootElement != null) {
				boolean isAtributoVerdadeiro = XMLUtils.getAttributeAsBoolean(
						rootElement, values[1]);
				if ((isAtributoVerdadeiro))
					result = values[2];
				else {
					result = getValueFromArrayIfFalse(values);
				}
			} else {
				result = getValueFromArrayIfFalse(values);
			}
			return result;
		} catch (Exception ex) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04295",
							new IllegalStateException(
									"N\u00e3o foi poss\u00edvel resolver o \"resource condicional\" da entidade " +
											entityName +
											". Verifique a propriedade \"@resCond\" na " +
											"tabela de liga\u00e7\u00e3o \"TDDLIG\"."));
		}
   }
   
   /**
    * Returns the fourth part, or null when the text had fewer than four parts.
    */
   private static String getValueFromArrayIfFalse(String[] values) throws Exception{
	   String result = null;
	   try{
		   result = values[3]; 
	   }catch(ArrayIndexOutOfBoundsException e){
	   }
	   return result;
   }
   
   /**
    * Returns the DAO's additional-field descriptors by name. When only a table is given, the first
    * instance found for it supplies the entity name, with no ordering applied. With neither a
    * table nor an entity, the result is an empty map.
    */
   public static Map<String, EntityPropertyDescriptor>  getCamposAdicionais(String nomeEntidade, String nomeTab, EntityFacade entityFacade) throws Exception {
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
             if(rset.next()) {
                nomeEntidade = rset.getString("NOMEINSTANCIA");
             }
           } finally {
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
   
   private static String getTranslatableDescription(I18nManager i18n, JdbcWrapper jdbc, String str, String entityName, BigDecimal codUsuario) throws Exception {
      if (StringUtils.isEmpty(str)) {
         return str;
      }
      
	  String resPrefix = "@res:";
	  String resCondPrefix = "@resCond:";
	  
      if (str.startsWith(resPrefix)) {
         str = str.substring(resPrefix.length());
         str = i18n.getDescricao(jdbc, str, str);
         
      } else if(str.startsWith(resCondPrefix)){
    	  str = str.substring(resCondPrefix.length());
		  str = resolveResourceConditional(str, entityName, codUsuario);
		  
		  if (str != null && str.startsWith(resPrefix)) {
		         str = str.substring(resPrefix.length());
		         str = i18n.getDescricao(jdbc, str, str);
		  }
      }
      return str;
   }

   /**
    * Returns null when no instance has this name. A blank DOMAIN column is reported as 'mge',
    * which getFieldsMetadata treats as the default domain.
    */
   public static String getDomainFromInstance(String instanceName) throws Exception {
      JdbcWrapper jdbc = null;
      NativeSql sql = null;
      try {
           EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
           jdbc = dwfEntityFacade.getJdbcWrapper();
           sql = new NativeSql(jdbc);
           sql.appendSql("SELECT DOMAIN");
           sql.appendSql(" FROM TDDINS");
           sql.appendSql(" WHERE");
           sql.appendSql(" NOMEINSTANCIA = ?");
           sql.addParameter(instanceName);
           ResultSet rs = sql.executeQuery();
           if (!rs.next()) {
              return null;
           }

           String domain = rs.getString(1);
           if(StringUtils.isEmpty(domain)) {
        	  domain = "mge";
           }

           return domain;
        } finally  {
        NativeSql.releaseResources(sql);
        if (jdbc != null) {
           jdbc.closeSession();
        }
     }
   }

   /**
    * Plain public data holder filled by getInstanceMetadata. The lists and the property map start
    * empty so they can be appended to directly; pk follows the entity key's member order.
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
      public Map<String, String> properties;
      

      public InstanceInformationMetadata(String name, String tableName, boolean isView) throws Exception {
         this.name = name;
         this.tableName = tableName;
         this.pk = new ArrayList<String>();
         this.relations = new ArrayList<Relation>();
         this.isView = isView;
         this.properties = new HashMap<String, String>();
      }
   }
   
   /**
    * One reference of an instance. type is '1-N' or '1-1', and toEntity is the reference name or,
    * when that is blank, the target entity.
    */
   public static class Relation {
      public String description;
      public String type;
      public String toEntity;
      public ArrayList<FieldRelation> fields;
      public ArrayList<Property> properties;
   }
   
   /**
    * Pairs a local field with the target field of one reference link.
    */
   public static class FieldRelation {
      public String fromField;
      public String toField;
   }
   
   /**
    * One name/value parameter of a relation, copied as text.
    */
   public static class Property {
      public String name;
      public String value;
      
      public Property(String name, String value) {
         this.name = name;
         this.value = value;
      }
   }
   
	/**
	 * Scans the rows, where column 2 is a setting name and column 3 its value. A non-null value
	 * fills orderBy or limit only while that value is still ''. The two results are stored in
	 * objectValues, and that same map is returned. orderBy and limit must be non-null whenever
	 * rset has rows.
	 */
	public static Map<String, String> configureParams(ResultSet rset, Map<String, String> objectValues, String orderBy,
			String limit) throws SQLException {

		if (rset != null) {
			while (rset.next()) {
				orderBy = setOrderOrLimit(rset, "orderBy", orderBy);
				limit = setOrderOrLimit(rset, "limit", limit);
			}
		}

		objectValues.put("orderBy", orderBy);
		objectValues.put("limit", limit);

		return objectValues;
	}

	/**
	 * Returns column 3 when column 2 equals fieldName, column 3 is non-null and fieldValue is
	 * still ''. Otherwise fieldValue is returned unchanged. For example, fieldValue '' and row (_,
	 * 'limit', '50') give '50', and later 'limit' rows are then ignored.
	 */
	public static String setOrderOrLimit(ResultSet rset, String fieldName, String fieldValue) throws SQLException {
		if (rset.getString(2).equals(fieldName) && rset.getString(3) != null && fieldValue.equals("")) {
			fieldValue = rset.getString(3);
		}

		return fieldValue;
	}

}

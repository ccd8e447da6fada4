/*
 * Keeps version counters for records of mapped entities and offers metadata and query helpers for
 * mobile sync. The afterInsert, afterUpdate and afterDelete handlers skip the
 * SincronizadorVersoesMobile entity and any entity rejected by canPerformSynchonizer. For the
 * rest, they build an id from the record's primary key with getPkFields and getId, then queue
 * persist, which increments VERSAO in the matching sync row. getVersion reads that counter back by
 * the same id. getNomeTab maps an instance name to its table through TDDINS; count and getFields
 * use it to count rows and to list column metadata from TDDCAM.
 */
package br.com.meldaria.modelcore.labs.mobile;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import meldaria.crypt.Base64;

public class MobileSyncHelper
{

  /**
   * Names of the entities whose changes are versioned. While this is null, canPerformSynchonizer
   * rejects every entity.
   */
  public static ArrayList<String> mappedEntities = null;

  /**
   * Retorna os campos de PK de uma instancia
   *
   * @param nomeInstancia
   * @return
   * @throws MGEModelException
   */
  public static ArrayList<String> getPkFields(String nomeInstancia) throws MGEModelException
  {
    try
    {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // A missing DAO is thrown inside the try. The catch below therefore rewraps it, like any
      // other failure, as an MGEModelException registered under CORE_E04072.
      EntityDAO parentDAO = DataDictionaryUtils.getDao(nomeInstancia, dwfEntityFacade);

      if (parentDAO == null)
      {
        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04073", new IllegalStateException("Erro interno: Não foi localizada DAO para a instância '" + nomeInstancia));
      }

      ArrayList<String> pkFields = new ArrayList<String>();

      // Field names are kept in key-member order, and getId writes them in that order.
      Collection<EntityKeyMember> keyMembers = parentDAO.getEntity().getEntityKey().getMembers();
      for (EntityKeyMember key : keyMembers)
      {
        pkFields.add(key.getFieldName());
      }

      return pkFields;
    }
    catch (Exception ex)
    {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04072", new MGEModelException(ex));
    }
  }

  /**
   * Gera um Id a partir dos campos PK de uma tabela
   *
   * @param entity
   * @param pkFields
   * @param vo
   * @return
   * @throws MGEModelException
   */
  public static String getId(String entity, ArrayList<String> pkFields, DynamicVO vo) throws MGEModelException
  {
    // For example, entity "Produto" with key CODPROD=10 gives the JSON
    // {"entity":"Produto","CODPROD":10}, which is then Base64-encoded.
    JsonObject id = new JsonObject();
    id.addProperty("entity", entity);

    for (String pkField : pkFields)
    {
      Object property = vo.getProperty(pkField);

      if (property == null)
      {
        // A null key value is written as JSON null, so the id is still produced.
        id.add(pkField, null);
      }
      else
      {
        // The class check is exact. Key values must be BigDecimal, Timestamp or String; any other
        // type fails the String cast and throws.
        if (property.getClass() == BigDecimal.class)
        {
          id.addProperty(pkField, (BigDecimal) property);
        }
        else if (property.getClass() == Timestamp.class)
        {
          // The format drops milliseconds, so two timestamps within the same second give the same
          // id.
          id.addProperty(pkField, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
        }
        else
        {
          id.addProperty(pkField, (String) property);
        }
      }
    }

    // The Base64 text is used as the primary key of the SincronizadorVersoesMobile row.
    return Base64.encodeString(id.toString());
  }

  /**
   * Recupera a versão de um registro a partir de um ID
   *
   * @param id Base 64 do id
   * @return Versão
   */
  public static BigDecimal getVersion(String id)
  {
    try
    {
      JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");
      // A missing row (null VO) or any database error makes this method return null instead of
      // throwing.
      DynamicVO syncRegister = mobileSyncDAO.findByPK(id);

      return syncRegister.asBigDecimal("VERSAO");
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Procura por um objeto Stringify com o id informado em texto plano
   *
   * @param array
   * @param id
   * @return
   */
  public static JsonObject getForId(ArrayList<JsonObject> array, String id)
  {
    // Each object's "index" member is compared with the id. An object without "index" throws, is
    // printed and skipped. The method returns null when nothing matches.
    for (JsonObject obj : array)
    {
      try
      {
        if (id.equals(obj.get("index").getAsString()))
        {
          return obj;
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Trata o evento de deleção da entidade
   *
   * @param event
   */
  public static void afterDelete(PersistenceEvent event) throws Exception
  {
    try
    {
      String entity = event.getEntity().getName();

      // persist itself updates this entity, so it is skipped here.
      if ("SincronizadorVersoesMobile".equals(entity))
      {
        return;
      }

      if (!canPerformSynchonizer(entity))
      {
        return;
      }

      ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);

      // Key values come from the VO carried by the delete event.
      DynamicVO vo = (DynamicVO) event.getVo();

      // persist only bumps an existing sync row; it never creates one.
      persist(MobileSyncHelper.getId(entity, pkFields, vo), "MobileSyncAfterDelete");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Trata o evento de inserção da entidade
   *
   * @param event
   */
  public static void afterInsert(PersistenceEvent event) throws Exception
  {
    try
    {
      String entity = event.getEntity().getName();

      // Same self-skip as in afterDelete.
      if ("SincronizadorVersoesMobile".equals(entity))
      {
        return;
      }

      if (!canPerformSynchonizer(entity))
      {
        return;
      }

      ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);

      DynamicVO vo = (DynamicVO) event.getVo();

      // Same id and queueing path as the other handlers; only the task description differs.
      persist(MobileSyncHelper.getId(entity, pkFields, vo), "MobileSyncAfterInsert");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Trata o evento de atualização da entidade
   *
   * @param event
   */
  public static void afterUpdate(PersistenceEvent event) throws Exception
  {
    try
    {
      String entity = event.getEntity().getName();

      // Without this check, each version update that persist makes to the sync table could itself
      // queue another bump.
      if ("SincronizadorVersoesMobile".equals(entity))
      {
        return;
      }

      if (!canPerformSynchonizer(entity))
      {
        return;
      }

      ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);
      DynamicVO vo = (DynamicVO) event.getVo();

      // A record must already have a sync row for this update to change its version.
      persist(MobileSyncHelper.getId(entity, pkFields, vo), "MobileSyncAfterUpdate");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }


  /**
   * Recupera da pagina do json
   *
   * @param requestBody
   * @return
   */
  public static BigDecimal getPage(JsonObject requestBody)
  {
    try
    {
      // A missing or non-numeric "page" falls through to 0, and negative pages are clamped to 0.
      // For example, -3 becomes 0 and 2 stays 2.
      BigDecimal page = requestBody.get("page").getAsBigDecimal();

      if (page.intValue() < 0)
      {
        page = BigDecimal.valueOf(0);
      }

      return page;
    }
    catch (Exception ex)
    {
    }

    return BigDecimal.valueOf(0);
  }

  /**
   * Retorna a quantidade de resultsets da query.
   *
   * @param entity
   * @param expression
   * @return
   * @throws MGEModelException
   */

  public static BigDecimal count(String entity, String expression) throws MGEModelException
  {
    JdbcWrapper jdbc = null;
    BigDecimal total = BigDecimal.valueOf(0);

    try
    {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();

      // getNomeTab opens and closes its own JDBC session before this query is built.
      String nomeTab = getNomeTab(entity);

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT\n");
      sql.appendSql("COUNT(*) AS TOTAL\n");
      sql.appendSql("FROM " + nomeTab);

      if (expression != null && !expression.equals(""))
      {
        // "this." prefixes are replaced with the table name, e.g. "this.ATIVO = 'S'" on table
        // TGFPRO becomes "TGFPRO.ATIVO = 'S'". A null or empty expression counts all rows.
        sql.appendSql(" WHERE " + expression.replace("this.", nomeTab + "."));
      }

      ResultSet resultSet = sql.executeQuery();

      if (resultSet.next())
      {
        // If no row comes back, the total stays 0.
        total = resultSet.getBigDecimal("TOTAL");
      }

    }
    catch (Exception e)
    {
      // Failures are rethrown as MGEModelException, and the finally closes the session in either
      // case.
      MGEModelException.throwMe(e);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }

    return total;
  }

  /**
   * Retorna o nome da tabela de uma determinada instancia
   *
   * @param entity
   * @return
   * @throws MGEModelException
   */
  private static String getNomeTab(String entity) throws MGEModelException
  {
    JdbcWrapper jdbc = null;
    String nomeTab = null;

    try
    {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT\n");
      sql.appendSql("NOMETAB\n");
      sql.appendSql("FROM TDDINS\n");
      sql.appendSql("WHERE NOMEINSTANCIA = :NOMEINSTANCIA");
      sql.setNamedParameter("NOMEINSTANCIA", entity);
      ResultSet resultSet = sql.executeQuery();

      if (resultSet.next())
      {
        // Only the first matching row is read. The result is null when no instance has this name.
        nomeTab = resultSet.getString("NOMETAB");
      }
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }

    return nomeTab;

  }

  /**
   * Retorna a lista de campos de uma determinada instancia
   *
   * @param entity
   * @return
   * @throws MGEModelException
   */
  public static ArrayList<Field> getFields(String entity) throws MGEModelException
  {

    JdbcWrapper jdbc = null;
    ArrayList<Field> fields = new ArrayList<Field>();

    try
    {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT\n");
      sql.appendSql("NOMECAMPO, DESCRCAMPO, TIPCAMPO\n");
      sql.appendSql("FROM TDDCAM\n");
      sql.appendSql("WHERE NOMETAB = :NOMETAB");
      // The table name is resolved through getNomeTab before this query runs.
      sql.setNamedParameter("NOMETAB", getNomeTab(entity));
      ResultSet resultSet = sql.executeQuery();
      while (resultSet.next())
      {
        // One Field per TDDCAM row, holding the stored name, description and type codes as they
        // are.
        Field field = new Field();
        field.setName(resultSet.getString("NOMECAMPO"));
        field.setDescription(resultSet.getString("DESCRCAMPO"));
        field.setType(resultSet.getString("TIPCAMPO"));
        fields.add(field);
      }
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }

    return fields;

  }

  /**
   * Classe Auxiliar para retorno da lista de campos de uma instancia
   */
  public static class Field
  {

    private String name;

    private String description;

    private String type;

    public String getName()
    {
      return name;
    }

    /**
     * The setters are private, so only MobileSyncHelper, the enclosing class, can fill a Field;
     * callers can only read it.
     */
    private void setName(String name)
    {
      this.name = name;
    }

    public String getDescription()
    {
      return description;
    }

    private void setDescription(String description)
    {
      this.description = description;
    }

    public String getType()
    {
      return type;
    }

    private void setType(String type)
    {
      this.type = type;
    }

  }

  /**
   * Incrementa, no serviço assincrono, a versão do registro de sincronização
   *
   * @param id
   * @param description
   */

  private static void persist(final String id, final String description)
  {
    try
    {
      // The caller's description names the task. Queued under "MobileSync", the increment runs
      // when the task is executed, not inside this call.
      AsyncAction.AsyncTask task = new AsyncAction.AsyncTask(description, true, true);
      task.setTaskBody(new Runnable()
      {

        @Override
        public void run()
        {
          try
          {
            JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");
            DynamicVO syncRegister = mobileSyncDAO.findByPK(id);

            // If there is no sync row for the id, nothing changes. Otherwise VERSAO goes up by
            // one, e.g. 4 becomes 5.
            if (syncRegister != null)
            {
              BigDecimal versao = syncRegister.asBigDecimal("VERSAO");
              versao = versao.add(BigDecimal.ONE);
              mobileSyncDAO.prepareToUpdateByPK(id).set("VERSAO", versao).update();
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      });

      AsyncAction.addTask("MobileSync", task);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Verifica se a entidade foi mapeada e se o sincronizador está habilitado
   *
   * @param entityName
   */
  public static boolean canPerformSynchonizer(String entityName)
  {
    try
    {
      // Both conditions must hold: the entity is listed, and the sync parameter is true. Any error
      // while reading the parameter gives false.
      if (mappedEntities == null || !mappedEntities.contains(entityName))
      {
        return false;
      }

      return MGECoreParameter.getParameterAsBoolean("br.com.meldaria.labs.mobile.sincronizador");
    }
    catch (Exception e)
    {
      return false;
    }
  }

}

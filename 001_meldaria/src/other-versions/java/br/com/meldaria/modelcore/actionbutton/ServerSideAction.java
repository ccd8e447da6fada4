/*
 * Runs a scripted action on the server over the rows a client sends, then writes back whatever the
 * script changed. execute splits the incoming parameter rows into a master record, plain
 * parameters, confirmation answers and detail records, reloads each record from the database by
 * primary key, and builds an ExecutionContext. Inside one JDBC session it calls the
 * prepareAndExecute hook, where a subclass runs its script against that context, and then persists
 * every created or dirty record. ExecutionRecord holds one row's values and tracks its changed
 * fields. QueryExecutorImpl lets the script run SQL on the same session.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Esta classe permite a edi&ccedil;&atilde;o de javascripts com sintaxe simplificada.<br/>
 * Exemplo: <br/>
 * <br/>
 * vai = getLinhaPai().getCampo("CODPARC"); <br/>
 * var novo = ""; <br/>
 * var aux = ""; <br/> 
 * if (confirmarSimNao("Preencher automaticamente?","Deseja que o sistema busque o&uacute;ltimo c&oacute;digo cadastrado de forma a preencher esse campo automaticamente?",1)){ <br/>
 * 	SQL = getQuery(); <br/>
 * 	SQL.nativeSelect("SELECT MAX(CODPROD) AS ULTIMO FROM TGFPRO WHERE CODPROD < 70000"); <br/>
 * 	if (SQL.next()){ <br/>
 * 		aux = SQL.getInt("ULTIMO"); <br/>
 * 		novo = aux + 1; <br/>
 * 	} <br/>
 * 	else <br/>
 * 		novo = "1"; <br/>
 * 	<br/>
 * 	SQL.close(); <br/>
 * }<br/>
 * <br/>
 * if (novo != "") <br/>
 * 	eMail("Seu novo c&oacute;digo", "Inclu&iacute; um novo produto para seu parceiro. Seu novo c&oacute;digo &eacute;: "+novo+".", destinatarios); <br/>
 * else <br/>
 * 	mostraErro("N&atilde;o foi poss&iacute;vel localizar seu novo c&oacute;digo!"); <br/>
 */
public class ServerSideAction extends AbstractAction
  implements ActitonExecutor
{
  /**
   * Entity name of the parent (master) row; may be null, in which case no master key members are
   * loaded.
   */
  protected String masterEntity;
  protected EntityFacade entityFacade;
  /**
   * Maps each entity name to its primary-key field names, in the order the entity key lists them;
   * getPkFromRecord builds key arrays in this order.
   */
  protected Map<String, Collection<String>> keyMembers;

  public ServerSideAction(String entity, EntityFacade entityFacade)
    throws Exception
  {
    this.entityFacade = entityFacade;
    this.keyMembers = new HashMap();
    this.masterEntity = entity;
  }

  /**
   * Hook run after all records are loaded and the session is open, and before updateRecords; it
   * does nothing here, so a bare instance only reloads and saves the incoming rows.
   */
  protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception
  {
  }

  /**
   * Returns the message the script set through setMensagemRetorno, or null if it set none. Row 0
   * carries the action parameters plus master fields prefixed "MASTER_"; every other row becomes
   * one detail record of rootEntity.
   */
  public String execute() throws Exception
  {
    ExecutionContext executionCtx = 
      new ExecutionContext(this.entityFacade, this, 
      ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID());

    executionCtx.entityFacade = this.entityFacade;
    executionCtx.baseEntity = this.rootEntity;
    executionCtx.masterEntity = this.masterEntity;

    // Key members must be known before any loadRecord call, because getPkFromRecord reads them.
    populateKeyMembers(this.rootEntity);

    if (this.masterEntity != null) {
      populateKeyMembers(this.masterEntity);
    }
    ExecutionRecord masterRecord = null;

    // The group captures the field name after the prefix, so "MASTER_CODPARC" is stored on the
    // master record as "CODPARC".
    Pattern padraoMasterRecord = Pattern.compile("MASTER_(.*)");

    for (Integer i : this.params.keySet()) {
      Map<String, Object> row = (Map)this.params.get(i);
      ExecutionRecord record = null;

      for (String name : row.keySet()) {
        Object value = row.get(name);
        // This is a substring test on the literal, so names such as "__CONFIRMACAO__" or
        // "ESCOLHA_SIMNAO" qualify; the answer is stored under the key buildConfirmKey makes for
        // this row's index.
        if ("__CONFIRMACAO__ESCOLHA_SIMNAO__".indexOf(name) > -1) {
          // Only the exact name "__CONFIRMACAO__" selects the plain-confirmation key; any other
          // matching name selects the yes/no key.
          executionCtx.paramsConfirm.put(
            buildConfirmKey(i.intValue(), "__CONFIRMACAO__".equals(name)), value);
        }
        else if (i.intValue() == 0) {
          Matcher m = padraoMasterRecord.matcher(name);

          if (m.matches()) {
            if (masterRecord == null) {
              masterRecord = new ExecutionRecord(executionCtx);
              masterRecord.entity = this.masterEntity;
              executionCtx.masterRecord = masterRecord;
            }

            masterRecord.values.put(m.group(1), value);
          } else {
            // Row-0 names without the prefix become script parameters read through getParam.
            executionCtx.params.put(name, value);
          }
        }
        else {
          if (record == null) {
            record = new ExecutionRecord(executionCtx);
            record.entity = this.rootEntity;
          }
          record.values.put(name, value);
        }
      }

      if (record != null) {
        // loadRecord replaces the sent values with the stored row; if no row has that key, the
        // record keeps the sent values and is marked standAlone.
        loadRecord(record);
        executionCtx.records.add(record);
        record = null;
      }
    }

    // The master record is loaded only after every row is read, since its fields may come from
    // several entries of row 0.
    if (masterRecord != null) {
      loadRecord(masterRecord);
    }

    try {
      // The session opens only after loading, so prepareAndExecute and updateRecords share it, and
      // the finally block closes it even when the script throws.
      executionCtx.jdbc.openSession();
      prepareAndExecute(executionCtx);
      updateRecords(executionCtx);
      return executionCtx.message;
    }
    finally {
      JdbcWrapper.closeSession(executionCtx.jdbc);
    }
  }

  public void reset() {
    super.reset();

    // Clearing the cache makes the next execute load key members again.
    if (this.keyMembers != null)
      this.keyMembers.clear();
  }

  /**
   * Each call replaces the entity's key list instead of appending to it, so loading the same
   * entity twice does not duplicate fields.
   */
  private void populateKeyMembers(String entity) throws Exception
  {
    EntityDAO dao = this.entityFacade.getDAOInstance(entity);
    Collection members = new ArrayList();
    this.keyMembers.put(entity, members);

    for (EntityKeyMember m : 
      dao.getEntity().getEntityKey().getMembers())
      members.add(m.getFieldName());
  }

  /**
   * Normalizes a value before it reaches the entity layer. For example, Integer 5 becomes
   * BigDecimal("5"); intValue 5 equals doubleValue 5.0, so the result is new BigDecimal(5). Double
   * 2.5 stays BigDecimal("2.5") because 2 differs from 2.5. Dates become Timestamps, and null
   * stays null.
   */
  protected Object convertFieldValue(String entityName, String fieldName, Object value) throws Exception
  {
    if (value != null) {
      if (Number.class.isAssignableFrom(value.getClass())) {
        if (!(value instanceof BigDecimal)) {
          BigDecimal bd = new BigDecimal(value.toString());

          if (bd.intValue() == bd.doubleValue())
            value = new BigDecimal(bd.intValue());
          else
            value = bd;
        }
      }
      else if (Date.class.isAssignableFrom(value.getClass())) {
        if (!(value instanceof Timestamp))
          value = new Timestamp(((Date)value).getTime());
      }
      else {
        // Any other object, such as a Boolean or a script string, is turned into text here so the
        // DAO below can parse it for the field's type.
        value = value.toString();
      }

    }

    // Only strings reach the DAO conversion; BigDecimal and Timestamp values are returned as they
    // are.
    if ((value instanceof String)) {
      EntityDAO dao = this.entityFacade.getDAOInstance(entityName);
      value = dao.getFieldTypedValue((String)value, fieldName);
    }

    return value;
  }

  /**
   * A key field that is absent from the record adds a null entry rather than shortening the array.
   */
  public Object[] getPkFromRecord(ExecutionRecord record) throws Exception
  {
    Collection pk = new ArrayList();
    Collection<String> pkMembers = this.keyMembers.get(record.entity);
    for (String field : pkMembers) {
      pk.add(convertFieldValue(record.entity, field, record.values.get(field)));
    }
    return pk.toArray();
  }

  /**
   * A FinderException means no stored row has this key; any other exception propagates out of
   * execute.
   */
  public void loadRecord(ExecutionRecord record) throws Exception
  {
    try {
      loadRecord(record, 
        (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO(
        record.entity, getPkFromRecord(record)));
    } catch (FinderException fe) {
      record.standAlone = true;
    }
  }

  /**
   * initialize runs first, so toCreate and dirtyFields are reset and every value is replaced by
   * the value object's properties; after a save the record is clean and will not be created a
   * second time.
   */
  public void loadRecord(ExecutionRecord record, DynamicVO vo) throws Exception
  {
    record.initialize();
    Iterator ite = vo.iterator();
    while (ite.hasNext()) {
      VOProperty prop = (VOProperty)ite.next();
      String propName = prop.getName();
      record.values.put(propName, vo.getProperty(propName));
    }
  }

  public void removeRecord(ExecutionRecord record) throws Exception
  {
    PersistentLocalEntity entity = 
      this.entityFacade.findEntityByPrimaryKey(record.entity, getPkFromRecord(record));

    entity.remove();
  }

  /**
   * New records are built from the entity's default value object plus their dirty fields. Existing
   * records are written only when some field is dirty and no primary-key field is among them.
   */
  public void updateRecord(ExecutionRecord record)
    throws Exception
  {
    if (record.toCreate) {
      DynamicVO vo = 
        (DynamicVO)this.entityFacade.getDefaultValueObjectInstance(record.entity);

      for (String prop : record.dirtyFields.keySet()) {
        vo.setProperty(prop, 
          convertFieldValue(record.entity, prop, record.values.get(prop)));
      }
      PersistentLocalEntity entity = this.entityFacade.createEntity(record.entity, (EntityVO)vo);

      // Reloading picks up values the database filled in, such as defaults, and clears the create
      // flag.
      loadRecord(record, (DynamicVO)entity.getValueObject());
    } else if (record.dirtyFields.keySet().size() > 0)
    {
      // Changing a key field would point the lookup below at a different row, so such a change is
      // rejected with CORE_E01120 before any write.
      for (String pkMember : (Collection<String>)this.keyMembers.get(record.entity)) {
        if (record.dirtyFields.containsKey(pkMember)) {
          throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01120", new Exception(
            String.format("A propriedade \"%s\" não pode ser alterada, pois faz parte da pk.", 
            new Object[] { pkMember }))));
        }
      }

      PersistentLocalEntity entity = 
        this.entityFacade.findEntityByPrimaryKey(record.entity, getPkFromRecord(record));

      DynamicVO vo = (DynamicVO)entity.getValueObject();

      for (String prop : record.dirtyFields.keySet()) {
        vo.setProperty(prop, 
          convertFieldValue(record.entity, prop, record.values.get(prop)));
      }
      entity.setValueObject((EntityVO)vo);

      loadRecord(record, (DynamicVO)entity.getValueObject());
    }
  }

  /**
   * The master record is saved before the detail records, so any changes to the master are written
   * first.
   */
  public void updateRecords(ExecutionContext context) throws Exception {
    if (context.masterRecord != null)
      updateRecord(context.masterRecord);

    for (ExecutionRecord rec : context.records)
      updateRecord(rec);
  }

  /**
   * Builds the key under which a confirmation answer is stored: (2, true) gives
   * "__CONFIRMACAO_2__" and (2, false) gives "__ESCOLHA_SIMNAO_2__".
   */
  public static String buildConfirmKey(int seq, boolean onlyConfirm)
  {
    return String.format(onlyConfirm ? "__CONFIRMACAO_%s__" : 
      "__ESCOLHA_SIMNAO_%s__", new Object[] { Integer.valueOf(seq) });
  }

  /**
   * Script-facing view of one execution: it holds the loaded records, the parameters, the
   * confirmation answers and the shared JDBC wrapper, and it sends saves and deletes back to the
   * owning action.
   */
  public static class ExecutionContext implements ContextoAcao {
    private Collection<ServerSideAction.ExecutionRecord> records;
    private ServerSideAction.ExecutionRecord masterRecord;
    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;
    private Map<String, Object> params;
    /**
     * Confirmation answers keyed by buildConfirmKey, filled by execute before the script runs.
     */
    private Map<String, Object> paramsConfirm;
    private String masterEntity;
    private String baseEntity;
    private BigDecimal codUsu;
    private String message;
    private ServerSideAction action;

    private ExecutionContext(EntityFacade entityFacade, ServerSideAction action, BigDecimal codUsu)
    {
      this.entityFacade = entityFacade;
      this.jdbc = entityFacade.getJdbcWrapper();
      this.records = new ArrayList();
      this.params = new HashMap();
      this.paramsConfirm = new HashMap();
      this.message = null;
      this.action = action;
      this.codUsu = codUsu;
    }

    public void saveRecord(ServerSideAction.ExecutionRecord record) throws Exception
    {
      this.action.updateRecord(record);
    }

    /**
     * A record that was never stored is only dropped from the list; a stored one is also deleted.
     * Either way updateRecords will no longer save it.
     */
    public void removeRecord(ServerSideAction.ExecutionRecord record) throws Exception
    {
      if (!record.toCreate) {
        this.action.removeRecord(record);
      }

      this.records.remove(record);
    }

    /**
     * Each call gives a new query object on the action's JDBC wrapper, so script queries see
     * changes made in the same session.
     */
    public QueryExecutor getQuery()
    {
      EasySQL query = new EasySQL(this.jdbc);
      query.setMaxRows(0);
      return new QueryExecutorImpl(query);
    }

    public ServerSideAction.ExecutionRecord getLinhaPai()
    {
      return this.masterRecord;
    }

    public Registro[] getLinhas()
    {
      return (Registro[])this.records.toArray(new Registro[this.records.size()]);
    }

    public BigDecimal getUsuarioLogado()
    {
      return this.codUsu;
    }

    public Registro novaLinha()
      throws Exception
    {
      return novaLinha(this.baseEntity);
    }

    /**
     * The base and master entities are accepted directly. Any other name must match a TDDINS
     * instance name, or a table name whose instance has no parent, and the stored instance name is
     * used; with no match it throws CORE_E01124.
     */
    public Registro novaLinha(String entity) throws Exception {
      ServerSideAction.ExecutionRecord r = new ServerSideAction.ExecutionRecord(this);

      if ((entity.equals(this.baseEntity)) || (entity.equals(this.masterEntity))) {
        r.entity = entity;
      } else {
        NativeSql q = new NativeSql(this.jdbc);
        q
          .appendSql("SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :ENTIDADE OR (NOMETAB = :ENTIDADE AND NUINSTANCIAPAI IS NULL)");

        q.setNamedParameter("ENTIDADE", entity);
        ResultSet rs = q.executeQuery();

        if (!rs.next()) {
          throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01124", new IllegalArgumentException(
            "Impossível incluir uma nova linha para \"" + entity 
            + "\", pois essa não é uma unidade de dados válida para o MeldariaW.")));
        }

        r.entity = rs.getString("NOMEINSTANCIA");
      }

      r.toCreate = true;

      // A new detail line inherits its link fields from the master record through the master
      // entity's reference to the base entity, and setCampo marks them dirty so they are written
      // on create.
      if ((this.masterRecord != null) && (this.masterEntity != null) && 
        (this.baseEntity.equals(r.entity))) {
        EntityDAO masterDao = this.entityFacade.getDAOInstance(this.masterEntity);

        EntityReference ref = 
          (EntityReference)masterDao.getEntity().getEntityReferences()
          .get(this.baseEntity);

        for (ReferenceLink link : ref.getMembers()) {
          r.setCampo(link.getTargetField(), this.masterRecord.getCampo(link.getLocalField()));
        }
      }

      // Adding the record to the list means updateRecords creates it even if the script never
      // calls save.
      this.records.add(r);
      return r;
    }

    public Object getParam(String nome)
    {
      return this.params.get(nome);
    }

    /**
     * Any failure while reading the system parameter is rethrown unchecked as CORE_E01125,
     * wrapping the original cause.
     */
    public Object getParametroSistema(String nome)
    {
      Object value = null;
      try
      {
        value = MGECoreParameter.getParameter(nome);
      } catch (Exception e) {
        throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01125", new IllegalStateException(e)));
      }

      return value;
    }

    /**
     * Returns true only when the stored answer is "S". Without an answer the call throws, and the
     * message carries the title, text and sequence in a tagged format. An answer is found only
     * when execute stored it from a row whose index equals indice.
     */
    public boolean confirmarSimNao(String titulo, String texto, int indice)
    {
      String confirmKey = ServerSideAction.buildConfirmKey(indice, false);

      if (!this.paramsConfirm.containsKey(confirmKey)) {
        throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01126", new IllegalStateException(
          String.format(
          "__TITULO__%s__TEXTO__%s__SEQUENCIA__%s__OPCAON__S__", new Object[] { titulo, texto, Integer.valueOf(indice) }))));
      }

      return "S".equals(this.paramsConfirm.get(confirmKey));
    }

    /**
     * Returns normally only when a plain confirmation is stored for this sequence; the stored
     * value itself is not checked.
     */
    public void confirmar(String titulo, String texto, int indice)
    {
      if (!this.paramsConfirm.containsKey(ServerSideAction.buildConfirmKey(indice, true)))
        throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01127", new IllegalStateException(
          String.format(
          "__TITULO__%s__TEXTO__%s__SEQUENCIA__%s__OPCAON__N__", new Object[] { titulo, texto, Integer.valueOf(indice) }))));
    }

    /**
     * Queues one MSDFilaMensagem entity per recipient, with status "Pendente", send type "E" and
     * at most 3 send attempts. Two recipients separated by a comma or a semicolon give two
     * entities, and a null list queues nothing.
     */
    public void eMail(String titulo, String mensagem, String destinatarios)
      throws Exception
    {
      if (destinatarios != null)
        for (String dest : destinatarios.split("[;,]")) {
          DynamicVO filaVO = 
            (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");

          filaVO.setProperty("EMAIL", dest.trim());
          filaVO.setProperty("CODCON", BigDecimal.ZERO);
          filaVO.setProperty("CODMSG", null);
          filaVO.setProperty("STATUS", "Pendente");
          filaVO.setProperty("TIPOENVIO", "E");
          filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
          filaVO.setProperty("ASSUNTO", titulo);
          filaVO.setProperty("MENSAGEM", mensagem.toCharArray());

          this.entityFacade.createEntity("MSDFilaMensagem", 
            (EntityVO)filaVO);
        }
    }

    public Class javaClass(String name)
      throws Exception
    {
      return Class.forName(name);
    }

    /**
     * Resolves the class and every parameter type through the context class loader. With no
     * argTypes the lookup uses a null type array, which getMethod treats as a no-argument method.
     * Invoking on a null target means the method must be static.
     */
    public Object javaStaticMethod(String className, String methodName, String[] argTypes, Object[] args) throws Exception
    {
      Class clazz = 
        ClasspathUtils.getClassFromContextClassLoader(className);

      Method m = null;

      Class[] typeClasses = null;

      if ((argTypes != null) && (argTypes.length > 0)) {
        typeClasses = new Class[argTypes.length];
        int i = 0;
        for (String typeName : argTypes) {
          typeClasses[(i++)] = ClasspathUtils.getClassFromContextClassLoader(typeName);
        }
      }

      m = clazz.getMethod(methodName, typeClasses);
      return m.invoke(null, args);
    }

    public Object newJava(String name)
      throws Exception
    {
      return Class.forName(name).newInstance();
    }

    public void setMensagemRetorno(String message)
    {
      this.message = message;
    }

    public void mostraErro(String message)
      throws Exception
    {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01128", new Exception(message)));
    }
  }

  /**
   * One row seen by the script. values holds the current field values, and dirtyFields is used as
   * a set of the names changed through setCampo, its values always null.
   */
  public static class ExecutionRecord
    implements Registro
  {
    /**
     * True for a row made by novaLinha and not yet stored; updateRecord then creates it rather
     * than updating it.
     */
    private boolean toCreate;
    private String entity;
    private Map<String, Object> values;
    private Map<String, Object> dirtyFields;
    private boolean readOnly;
    private ServerSideAction.ExecutionContext context;
    /**
     * Set when execute found no stored row for the record's key; save and remove then return
     * without doing anything.
     */
    private boolean standAlone;

    public ExecutionRecord(ServerSideAction.ExecutionContext ctx)
    {
      this.context = ctx;
      initialize();
    }

    public void initialize() {
      this.toCreate = false;
      this.dirtyFields = new HashMap();
      this.values = new HashMap();
    }

    /**
     * Any failure is rethrown as an unchecked CORE_E01121 naming the entity, with the cause's
     * message appended when present and the cause attached.
     */
    public void save() {
      if (this.standAlone) {
        return;
      }
      try
      {
        this.context.saveRecord(this);
      } catch (Exception e) {
        StringBuffer msg = new StringBuffer();
        msg.append("Falha ao salvar \"").append(this.entity).append("\".");

        if (e.getMessage() != null) {
          msg.append("\n\n").append(e.getMessage());
        }
        IllegalStateException illegalException = 
          (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01121", new IllegalStateException(msg.toString()));

        illegalException.initCause(e);
        throw illegalException;
      }
    }

    public void remove()
    {
      if (this.standAlone) {
        return;
      }
      try
      {
        this.context.removeRecord(this);
      } catch (Exception e) {
        throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01122", new IllegalStateException(e)));
      }
    }

    /**
     * Throws CORE_E01123 when the record is read-only. Otherwise it marks the field dirty even if
     * the new value equals the old one, so the field is written on the next save.
     */
    public void setCampo(String nome, Object valor)
      throws Exception
    {
      if (this.readOnly) {
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01123", new Exception(
          "O script está tentando alterar um registro bloqueado para alteração.")));
      }

      this.dirtyFields.put(nome, null);
      this.values.put(nome, valor);
    }

    public Object getCampo(String nome)
    {
      return this.values.get(nome);
    }
  }

  /**
   * Thin adapter that hands every QueryExecutor call to the wrapped EasySQL.
   */
  public static class QueryExecutorImpl
    implements QueryExecutor
  {
    private EasySQL sql;

    public QueryExecutorImpl(EasySQL sql)
    {
      this.sql = sql;
    }

    public boolean next()
      throws Exception
    {
      return this.sql.next();
    }

    public void reset()
    {
      this.sql.reset();
    }

    public void nativeSelect(String query)
      throws Exception
    {
      this.sql.nativeSelect(query);
    }

    public void update(String query)
      throws Exception
    {
      this.sql.update(query);
    }

    public Map<String, Object> executeProcedure(String name, Collection<Object> inputParam, Collection<String> outputParamNames)
      throws Exception
    {
      return this.sql.executeProcedure(name, inputParam, outputParamNames);
    }

    public void setParam(String name, Object value)
    {
      this.sql.setParam(name, value);
    }

    /**
     * Closing resets the wrapped query rather than releasing it, so the same object can run
     * another statement.
     */
    public void close()
    {
      this.sql.reset();
    }

    public BigDecimal getBigDecimal(int col)
      throws Exception
    {
      return this.sql.getBigDecimal(col);
    }

    public BigDecimal getBigDecimal(String colName)
      throws Exception
    {
      return this.sql.getBigDecimal(colName);
    }

    public double getDouble(int col)
      throws Exception
    {
      return this.sql.getDouble(col);
    }

    public double getDouble(String colName)
      throws Exception
    {
      return this.sql.getDouble(colName);
    }

    public int getInt(int col)
      throws Exception
    {
      return this.sql.getInt(col);
    }

    public int getInt(String colName)
      throws Exception
    {
      return this.sql.getInt(colName);
    }

    public String getString(int col)
      throws Exception
    {
      return this.sql.getString(col);
    }

    public String getString(String colName)
      throws Exception
    {
      return this.sql.getString(colName);
    }

    public Timestamp getTimestamp(int col)
      throws Exception
    {
      return this.sql.getTimestamp(col);
    }

    public Timestamp getTimestamp(String colName)
      throws Exception
    {
      return this.sql.getTimestamp(colName);
    }

    public Date getDate(int col)
      throws Exception
    {
      return this.sql.getDate(col);
    }

    public Date getDate(String colName)
      throws Exception
    {
      return this.sql.getDate(colName);
    }
  }
}

/*
 * Runs a server-side action over records submitted as numbered rows of parameters, and lets the
 * action code read, create, change, delete and query entities through a script-facing context.
 * execute splits the rows into free parameters, confirmation answers, an optional master record
 * and base-entity records. It reloads each of these records from the database by primary key, then
 * calls the prepareAndExecute hook inside a JDBC session. Finally it writes back every created or
 * changed record through updateRecords. ExecutionRecord tracks changed fields, ExecutionContext
 * holds the per-run state, and QueryExecutorImpl passes every query call straight to an EasySQL
 * instance.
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

public class ServerSideAction extends AbstractAction implements ActitonExecutor
{


	/**
	 * Holds the state of a single execute call: the session wrapper, master and detail records,
	 * row-0 parameters, confirmation answers, and the message that execute returns.
	 */
	public static class ExecutionContext implements ContextoAcao
	{
		private JdbcWrapper jdbc;
		private ExecutionRecord masterRecord;
		/**
		 * Detail records: rows loaded from the request plus any made by novaLinha; updateRecords
		 * persists every record still in this list.
		 */
		private Collection<ExecutionRecord> records;
		private Map<String, Object> params;
		/**
		 * Confirmation answers keyed by buildConfirmKey(row index, flag), filled by execute from
		 * the incoming rows.
		 */
		private Map<String, Object> paramsConfirm;
		private EntityFacade entityFacade;
		private String masterEntity;
		private String baseEntity;
		private String message;
		private ServerSideAction action;
		private BigDecimal codUsu;


		/**
		 * The constructor is private, so only the enclosing class can build a context; execute
		 * sets baseEntity and masterEntity right after construction.
		 */
		private ExecutionContext(EntityFacade entityFacade, ServerSideAction action, BigDecimal codUsu)
		{
			this.entityFacade = entityFacade;
			this.jdbc = entityFacade.getJdbcWrapper();
			this.records = new ArrayList<ExecutionRecord>();
			this.params = new HashMap<String, Object>();
			this.paramsConfirm = new HashMap<String, Object>();
			this.message = null;
			this.action = action;
			this.codUsu = codUsu;
		}


		public void saveRecord(ExecutionRecord record) throws Exception
		{
			// Persists at once instead of waiting for updateRecords; the reload inside
			// updateRecord clears toCreate and the dirty fields, so the later pass issues no
			// second insert or update.
			action.updateRecord(record);
		}

		public void removeRecord(ExecutionRecord record) throws Exception
		{
			// A record made by novaLinha and not yet saved has no database row, so it is only
			// dropped from the list; dropping it also keeps updateRecords from creating it.
			if (!record.toCreate)
				action.removeRecord(record);

			records.remove(record);
		}


		public QueryExecutor getQuery()
		{
			EasySQL query = new EasySQL(jdbc);
			query.setMaxRows(0);
			return new QueryExecutorImpl(query);
		}


		public ExecutionRecord getLinhaPai()
		{
			return masterRecord;
		}


		public Registro[] getLinhas()
		{
			// Copies the list into a new array, so replacing elements of the returned array does
			// not change the record list.
			return records.toArray(new Registro[records.size()]);
		}


		public BigDecimal getUsuarioLogado()
		{
			return codUsu;
		}


		public Registro novaLinha() throws Exception
		{
			return novaLinha(baseEntity);
		}


		public Registro novaLinha(String entity) throws Exception
		{
			ExecutionRecord r = new ExecutionRecord(this);

			// Entity names other than the base and master entities are resolved through TDDINS. A
			// match is either an instance with that name or a table of that name with no parent
			// instance, and the stored value becomes the instance name.
			if (!entity.equals(baseEntity) && !entity.equals(masterEntity))
			{
				NativeSql q = new NativeSql(jdbc);
				q.appendSql("SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :ENTIDADE OR (NOMETAB = :ENTIDADE AND NUINSTANCIAPAI IS NULL)");
				q.setNamedParameter("ENTIDADE", entity);
				ResultSet rs = q.executeQuery();
				if (!rs.next())
					throw new IllegalArgumentException("Impossível incluir uma nova linha para \"" + entity + "\", pois essa não é uma unidade de dados válida para o MeldariaW.");
				entity = rs.getString("NOMEINSTANCIA");
			}

			r.entity = entity;
			r.toCreate = true;

			// Only a new line of the base entity under a loaded master record inherits the
			// master's key values, so the child row links to its parent.
			if (masterRecord != null && masterEntity != null && baseEntity.equals(entity))
			{
				// Copia os campos-chaves da linha-pai
				EntityDAO masterDao = entityFacade.getDAOInstance(masterEntity);
				// The reference from the master entity to the base entity supplies each master
				// field and the child field that receives its value.
				EntityReference ref = (EntityReference) masterDao.getEntity().getEntityReferences().get(baseEntity);
				for (ReferenceLink link : ref.getMembers())
					r.setCampo(link.getTargetField(), masterRecord.getCampo(link.getLocalField()));
			}

			records.add(r);
			return r;
		}


		public Object getParam(String nome)
		{
			return params.get(nome);
		}


		public Object getParametroSistema(String nome)
		{
			Object value = null;

			try
			{
				// The checked exception is wrapped in IllegalStateException because this method
				// declares none.
				value = MGECoreParameter.getParameter(nome);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			return value;
		}


		public boolean confirmarSimNao(String titulo, String texto, int indice)
		{
			// With no stored answer for this index, the method throws a message that encodes the
			// title, text, sequence and option flag S. The answer is then looked up here under the
			// key "__ESCOLHA_SIMNAO_<indice>__", and only "S" counts as yes.
			String confirmKey = buildConfirmKey(indice, false);
			if (!paramsConfirm.containsKey(confirmKey))
			{
				throw new IllegalStateException(String.format("__TITULO__%s__TEXTO__%s__SEQUENCIA__%s__OPCAON__S__", titulo, texto, indice));
			}

			return ("S".equals(paramsConfirm.get(confirmKey)));

		}


		public void confirmar(String titulo, String texto, int indice)
		{
			// Works like confirmarSimNao with option flag N and key "__CONFIRMACAO_<indice>__";
			// any stored value lets the method return normally.
			String confirmKey = buildConfirmKey(indice, true);
			if (!paramsConfirm.containsKey(confirmKey))
			{
				throw new IllegalStateException(String.format("__TITULO__%s__TEXTO__%s__SEQUENCIA__%s__OPCAON__N__", titulo, texto, indice));
			}
		}


		public void eMail(String titulo, String mensagem, String destinatarios) throws Exception
		{

			// A null recipient list queues nothing.
			if (destinatarios == null)
				return;

			// One queue entity is created per address split on ';' or ','; "a@x;b@y" gives two
			// entries, each with status "Pendente", send type "E" and at most 3 send attempts.
			for (String dest : destinatarios.split("[;,]"))
			{
				DynamicVO filaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", dest.trim());
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", titulo);
				filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
				entityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			}

		}


		@SuppressWarnings("rawtypes")
		public Class javaClass(String name) throws Exception
		{
			return Class.forName(name);
		}


		public Object javaStaticMethod(String className, String methodName, String[] argTypes, Object[] args) throws Exception
		{
			// Classes are loaded from the context class loader. When argTypes is null or empty,
			// typeClasses stays null, and getMethod treats that as a method with no parameters.
			Class clazz = ClasspathUtils.getClassFromContextClassLoader(className);

			@SuppressWarnings("rawtypes")
			Method method = null;
			@SuppressWarnings("rawtypes")
			Class[] typeClasses = null;
			if (argTypes != null && argTypes.length > 0)
			{
				typeClasses = new Class[argTypes.length];
				int idx = 0;

				for (String typeName : argTypes)
					typeClasses[idx++] = ClasspathUtils.getClassFromContextClassLoader(typeName);
			}

			method = clazz.getMethod(methodName, typeClasses);
			// A null target makes invoke call the method as static.
			return method.invoke(null, args);
		}


		public Object newJava(String name) throws Exception
		{
			return Class.forName(name).newInstance();
		}


		public void setMensagemRetorno(String message)
		{
			this.message = message;
		}


		public void mostraErro(String message) throws Exception
		{
			// Always throws, so script execution stops with this message.
			throw new Exception(message);
		}


	}

	protected String masterEntity;
	protected EntityFacade entityFacade;
	/**
	 * Maps each entity name to its primary-key field names in key order. populateKeyMembers fills
	 * it, and getPkFromRecord and updateRecord read it.
	 */
	protected Map<String, Collection<String>> keyMembers;


	public ServerSideAction(String masterEntity, EntityFacade entityFacade) throws Exception
	{
		this.entityFacade = entityFacade;
		this.keyMembers = new HashMap<String, Collection<String>>();
		this.masterEntity = masterEntity;
	}


	/**
	 * Empty hook that execute calls inside the open session, between loading the records and
	 * writing them back; subclasses put the action's work here.
	 */
	protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception
	{

	}


	public String execute() throws Exception
	{
		// The logged user comes from the current service context's authentication info.
		ExecutionContext executionCtx = new ExecutionContext(entityFacade, this, ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
		executionCtx.entityFacade = entityFacade;
		executionCtx.baseEntity = this.rootEntity;
		executionCtx.masterEntity = this.masterEntity;

		// Key members must be known before any loadRecord call below, because loading looks rows
		// up by primary key.
		populateKeyMembers(rootEntity);
		if (masterEntity != null)
			populateKeyMembers(masterEntity);

		ExecutionRecord masterRecord = null;
		ExecutionRecord record = null;
		Pattern padraoMasterRecord = Pattern.compile("MASTER_(.*)");
		// Row 0 carries the free parameters and the master record's fields prefixed with MASTER_;
		// for example, "MASTER_CODPARC" is stored as field CODPARC of the master. Every other row
		// becomes one record of rootEntity.
		for (Integer i : params.keySet())
		{
			Map<String, Object> row = params.get(i);

			record = null;

			for (String name : row.keySet())
			{
				Object value = row.get(name);

				// A name counts as a confirmation answer when it occurs inside this literal, which
				// contains both "__CONFIRMACAO__" and "__ESCOLHA_SIMNAO__". The row index becomes
				// the sequence number in the key.
				if ("__CONFIRMACAO__ESCOLHA_SIMNAO__".indexOf(name) > -1)
				{
					executionCtx.paramsConfirm.put(buildConfirmKey(i, "__CONFIRMACAO__".equals(name)), value);
				}
				else if (i == 0)
				{
					Matcher m = padraoMasterRecord.matcher(name);
					if (m.matches())
					{
						if (masterRecord == null)
						{
							masterRecord = new ExecutionRecord(executionCtx);
							masterRecord.entity = masterEntity;
							executionCtx.masterRecord = masterRecord;

						}

						masterRecord.values.put(m.group(1), value);
					}
					else
						executionCtx.params.put(name, value);
				}
				else
				{
					if (record == null)
					{
						record = new ExecutionRecord(executionCtx);
						record.entity = rootEntity;
					}

					record.values.put(name, value);
				}

			}

			if (record != null)
			{
				// The row values act only as the key: loadRecord calls initialize, which replaces
				// them with the row read from the database.
				loadRecord(record); // Carrega valores iniciais do registro.
				executionCtx.records.add(record);
				record = null;
			}


		}

		// The master is loaded after the loop, once all its MASTER_ fields have been gathered from
		// row 0.
		if (masterRecord != null)
			loadRecord(masterRecord); // Carrega valores iniciais do registro master.

		try
		{
			// The hook and the write-back run inside one session, and the finally block closes it
			// even when the action throws.
			executionCtx.jdbc.openSession();
			prepareAndExecute(executionCtx);
			updateRecords(executionCtx);
			return executionCtx.message;
		}
		finally
		{
			JdbcWrapper.closeSession(executionCtx.jdbc);
		}

	}


	public void reset()
	{
		super.reset();
		// Clears the cached key members along with the parent's state; execute rebuilds them on
		// each run.
		if (keyMembers != null)
			keyMembers.clear();
	}


	/* Utils */

	private void populateKeyMembers(String entity) throws Exception
	{
		// Replaces any earlier list for this entity, collecting the field names in the order of
		// the entity key's members.
		EntityDAO dao = this.entityFacade.getDAOInstance(entity);
		Collection<String> members = new ArrayList<String>();
		this.keyMembers.put(entity, members);

		for (EntityKeyMember m : dao.getEntity().getEntityKey().getMembers())
			members.add(m.getFieldName());

	}


	protected Object convertFieldValue(String entityName, String fieldName, Object value) throws Exception
	{
		if (value != null)
		{
			// Non-BigDecimal numbers become BigDecimal. A value whose int and double forms are
			// equal is stored as an integer: for example, 5.0 gives 5, while 2.5 stays 2.5.
			if (Number.class.isAssignableFrom(value.getClass()))
			{
				if (!(value instanceof BigDecimal))
				{
					BigDecimal bd = new BigDecimal(value.toString());
					if (bd.intValue() == bd.doubleValue())
						value = new BigDecimal(bd.intValue());
					else
						value = bd;
				}
			}
			else if (Date.class.isAssignableFrom(value.getClass()))
			{
				if (!(value instanceof Timestamp))
				{
					// Dates other than Timestamp are converted to a Timestamp with the same
					// millisecond time.
					value = new Timestamp(((Date) value).getTime());
				}
			}
			else
				value = value.toString();
		}

		// Strings, including other objects already turned into strings above, are parsed into the
		// field's type by the entity DAO; null passes through unchanged.
		if (value instanceof String)
		{
			EntityDAO dao = this.entityFacade.getDAOInstance(entityName);

			value = dao.getFieldTypedValue((String) value, fieldName);

		}

		return value;
	}


	public Object[] getPkFromRecord(ExecutionRecord record) throws Exception
	{
		Collection<Object> pk = new ArrayList<Object>();
		// Fails if keyMembers has no entry for the entity. A key field missing from the values
		// contributes null.
		Collection<String> pkMembers = keyMembers.get(record.entity);

		for (String field : pkMembers)
			pk.add(convertFieldValue(record.entity, field, record.values.get(field)));


		return pk.toArray();
	}


	public void loadRecord(ExecutionRecord record) throws Exception
	{
		// Reads the entity by the key taken from the record's current values, then copies every
		// property of the result into the record.
		loadRecord(record, (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO(record.entity, getPkFromRecord(record)));
	}


	public void loadRecord(ExecutionRecord record, DynamicVO vo) throws Exception
	{
		// Resets toCreate, the dirty fields and the values before copying, so the record then
		// mirrors the stored row.
		record.initialize();

		Iterator<VOProperty> ite = vo.iterator();
		while (ite.hasNext())
		{
			VOProperty prop = ite.next();
			String propName = prop.getName();

			record.values.put(propName, vo.getProperty(propName));

		}

	}


	public void removeRecord(ExecutionRecord record) throws Exception
	{
		// Deletes the database row found by the record's current key values.
		PersistentLocalEntity entity = this.entityFacade.findEntityByPrimaryKey(record.entity, getPkFromRecord(record));
		entity.remove();
	}


	public void updateRecord(ExecutionRecord record) throws Exception
	{
		if (record.toCreate)
		{
			// A new entity starts from the default value object. Only fields set through setCampo
			// are applied, converted for their type, and after the insert the record is reloaded
			// from the created entity.
			DynamicVO vo = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance(record.entity);

			// Atualiza as propriedades.
			for (String prop : record.dirtyFields.keySet())
				vo.setProperty(prop, convertFieldValue(record.entity, prop, record.values.get(prop)));

			// Cria a entidade.
			PersistentLocalEntity entity = this.entityFacade.createEntity(record.entity, (EntityVO) vo);

			// Recarrega o registro.
			loadRecord(record, (DynamicVO) entity.getValueObject());
		}
		else
		{

			// Existing records without changed fields cause no database access. Changing a key
			// field is rejected, because the row is looked up by those same values.
			if (record.dirtyFields.keySet().size() > 0)
			{
				// Re-escreve a entidade.
				for (String pkMember : this.keyMembers.get(record.entity))
					if (record.dirtyFields.containsKey(pkMember))
						throw new Exception(String.format("A propriedade \"%s\" não pode ser alterada, pois faz parte da pk.", pkMember));

				// Only the dirty fields are written onto the stored value object; the record is
				// then reloaded, which also clears its dirty fields.
				PersistentLocalEntity entity = this.entityFacade.findEntityByPrimaryKey(record.entity, getPkFromRecord(record));
				DynamicVO vo = (DynamicVO) entity.getValueObject();

				// Atualiza as propriedades.
				for (String prop : record.dirtyFields.keySet())
					vo.setProperty(prop, convertFieldValue(record.entity, prop, record.values.get(prop)));

				entity.setValueObject((EntityVO) vo);

				// Recarrega o registro.
				loadRecord(record, (DynamicVO) entity.getValueObject());
			}



		}
	}


	public void updateRecords(ExecutionContext context) throws Exception
	{
		// The master is written before the detail records.
		if (context.masterRecord != null)
			updateRecord(context.masterRecord);

		for (ExecutionRecord rec : context.records)
			updateRecord(rec);
	}


	public static String buildConfirmKey(int seq, boolean onlyConfirm)
	{
		// Builds the key under which a confirmation answer is stored; for example, seq 2 with
		// onlyConfirm false gives "__ESCOLHA_SIMNAO_2__".
		return String.format((onlyConfirm ? "__CONFIRMACAO_%s__" : "__ESCOLHA_SIMNAO_%s__"), seq);
	}


	/**
	 * Passes every call straight to the wrapped EasySQL instance.
	 */
	public static class QueryExecutorImpl implements QueryExecutor
	{
		private EasySQL sql;


		public QueryExecutorImpl(EasySQL sql)
		{
			this.sql = sql;
		}


		public boolean next() throws Exception
		{
			return sql.next();
		}


		public void reset()
		{
			sql.reset();
		}


		public void nativeSelect(String query) throws Exception
		{
			sql.nativeSelect(query);

		}


		public void update(String query) throws Exception
		{
			sql.update(query);
		}


		public Map<String, Object> executeProcedure(String name, Collection<Object> inputParam, Collection<String> outputParamNames) throws Exception
		{
			return sql.executeProcedure(name, inputParam, outputParamNames);
		}


		public void setParam(String name, Object value)
		{
			sql.setParam(name, value);
		}


		/**
		 * Closing is carried out by resetting the wrapped query.
		 */
		public void close()
		{
			sql.reset();
		}


		public BigDecimal getBigDecimal(int col) throws Exception
		{
			return sql.getBigDecimal(col);
		}


		public BigDecimal getBigDecimal(String colName) throws Exception
		{
			return sql.getBigDecimal(colName);
		}


		public double getDouble(int col) throws Exception
		{
			return sql.getDouble(col);
		}


		public double getDouble(String colName) throws Exception
		{
			return sql.getDouble(colName);
		}


		public int getInt(int col) throws Exception
		{
			return sql.getInt(col);
		}


		public int getInt(String colName) throws Exception
		{
			return sql.getInt(colName);
		}


		public String getString(int col) throws Exception
		{
			return sql.getString(col);
		}


		public String getString(String colName) throws Exception
		{
			return sql.getString(colName);
		}


		public Timestamp getTimestamp(int col) throws Exception
		{
			return sql.getTimestamp(col);
		}


		public Timestamp getTimestamp(String colName) throws Exception
		{
			return sql.getTimestamp(colName);
		}


		public Date getDate(int col) throws Exception
		{
			return sql.getDate(col);
		}


		public Date getDate(String colName) throws Exception
		{
			return sql.getDate(colName);
		}

	}


	/**
	 * Holds one row as a field map, together with the entity name and whether the row still has to
	 * be created.
	 */
	public static class ExecutionRecord implements Registro
	{

		private String entity;
		private boolean readOnly;
		private ExecutionContext context;
		private boolean toCreate;
		/**
		 * Only the keys matter here: each names a field set through setCampo, and those fields are
		 * the ones written on save.
		 */
		private Map<String, Object> dirtyFields;
		private Map<String, Object> values;


		public ExecutionRecord(ExecutionContext ctx)
		{
			this.context = ctx;
			initialize();
		}


		public void initialize()
		{
			this.toCreate = false;
			this.dirtyFields = new HashMap<String, Object>();
			this.values = new HashMap<String, Object>();
		}


		public void save()
		{
			try
			{
				this.context.saveRecord(this);
			}
			catch (Exception e)
			{
				// The failure is rethrown unchecked, with the entity name and, when present, the
				// cause's message after a blank line.
				StringBuffer msg = new StringBuffer();
				msg.append("Falha ao salvar \"").append(this.entity).append("\".");
				if (e.getMessage() != null)
				{
					msg.append("\n\n").append(e.getMessage());
				}

				IllegalStateException illegalException = new IllegalStateException(msg.toString());
				illegalException.initCause(e);
				throw illegalException;
			}
		}


		public void remove()
		{
			try
			{
				this.context.removeRecord(this);
			}
			catch (Exception e)
			{
				// Wraps the checked exception because remove declares none.
				throw new IllegalStateException(e);
			}
		}


		public void setCampo(String nome, Object valor) throws Exception
		{
			// A record flagged read-only rejects every change.
			if (readOnly)
				throw new Exception("O script está tentando alterar um registro bloqueado para alteração.");

			dirtyFields.put(nome, null);
			values.put(nome, valor);

		}


		public Object getCampo(String nome)
		{
			return values.get(nome);
		}

	}


}

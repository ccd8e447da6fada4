/*
 * Runs a server-side action over the rows passed in params. Row 0 carries the global parameters
 * and the MASTER_-prefixed fields of the master record, each later row becomes a record of the
 * root entity, and confirmation answers from any row are collected apart. Every record is first
 * reloaded from the database by primary key, or marked standalone when no row matches. Then,
 * inside an open JDBC session, the prepareAndExecute hook works on an ExecutionContext, and every
 * changed or new record is written back, master first. ExecutionRecord and ExecutionContext expose
 * records and parameters through Registro and ContextoAcao, and QueryExecutorImpl forwards query
 * calls to an EasySQL.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.extensionsdefaults.CommonScriptContext;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.FieldProxy;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReferenceProxy;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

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

public class ServerSideAction extends AbstractAction implements ActitonExecutor {
    protected String masterEntity;
	protected EntityFacade entityFacade;
	/**
	 * Maps an entity name to its primary-key field names in key order. populateKeyMembers fills it
	 * during execute and reset clears it; getPkFromRecord looks up the record's entity here, so
	 * the entry must exist before any load, update or remove.
	 */
	protected Map<String, Collection<String>> keyMembers;

	public ServerSideAction(String masterEntity, EntityFacade entityFacade) throws Exception {
		this.entityFacade = entityFacade;
		this.keyMembers = new HashMap<>();
		this.masterEntity = masterEntity;
	}

    /**
     * Called with the session open, after all records are loaded and before updateRecords. The
     * base does nothing, and reloaded records carry no dirty fields, so nothing is written unless
     * an override changes, adds or removes records.
     */
    protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception {
	}
	
	@Override
	public String execute() throws Exception {
	    // The user id comes from the authentication of the current service context and is exposed
	    // to scripts through getUsuarioLogado.
	    ExecutionContext executionCtx = new ExecutionContext(entityFacade, this,
                ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
        executionCtx.entityFacade = entityFacade;
		executionCtx.baseEntity = rootEntity;
		executionCtx.masterEntity = masterEntity;

        // Key members must be known before loadRecord below, because loading builds each primary
        // key from them; the master entity is optional.
        populateKeyMembers(rootEntity);
		if(this.masterEntity != null) {
            populateKeyMembers(this.masterEntity);
        }

        ExecutionRecord masterRecord = null;
		ExecutionRecord record = null;
		// For example a row-0 name MASTER_CODPARC matches, and group 1 gives CODPARC as the master
		// field name.
		Pattern padraoMasterRecord = Pattern.compile("MASTER_(.*)"); 
		Matcher m;
		Object value;

		for (Integer i : params.keySet()) {
		    Map<String, Object> row = params.get(i);
			record = null;
			for (String name : row.keySet()) {
				value = row.get(name);
				// Answers are keyed by their row index, so __CONFIRMACAO__ in row 2 is stored as
				// __CONFIRMACAO_2__. confirmar and confirmarSimNao later look them up with the
				// index they are given.
				if("__CONFIRMACAO__".equals(name) || "__ESCOLHA_SIMNAO__".equals(name)) {
	                executionCtx.paramsConfirm.put(buildConfirmKey(i, "__CONFIRMACAO__".equals(name)), value);
				} else if (i == 0) {
					m = padraoMasterRecord.matcher(name);
					if (m.matches()) {
						if (masterRecord == null) {
							masterRecord = new ExecutionRecord(executionCtx);
							masterRecord.entity = this.masterEntity;
							executionCtx.masterRecord = masterRecord;
						}
						masterRecord.values.put(m.group(1), value);
					} else {
						executionCtx.params.put(name, value);
					}
				} else {
					// The record is created lazily, so a row that holds only confirmation keys
					// yields no record.
					if(record == null) {
						record = new ExecutionRecord(executionCtx);
						record.entity = rootEntity;
					}
					record.values.put(name, value);
				}
			}
			if(record != null) {
				// loadRecord builds the key from the values just sent, then replaces all values
				// with the stored row; if no row matches, the values sent are kept and the record
				// becomes standalone.
				loadRecord(record);
				executionCtx.records.add(record);
				record = null;
			}
		}
		// The master record is loaded only after every row is scanned, so it has all its MASTER_
		// fields before its key is built.
		if (masterRecord != null) {
			loadRecord(masterRecord);
		}

		// The session is open only around the hook and the write-back, and it is closed in finally
		// even when either throws.
		try {
			executionCtx.jdbc.openSession();
			prepareAndExecute(executionCtx);
			updateRecords(executionCtx);
			return executionCtx.message;
		} finally {
			JdbcWrapper.closeSession(executionCtx.jdbc);
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		if(keyMembers != null) {
			keyMembers.clear();
		}
	}
	
	/**
	 * Calling this again for the same entity replaces its earlier list rather than appending to
	 * it.
	 */
	private void populateKeyMembers(String entity) throws Exception {
		EntityDAO dao = entityFacade.getDAOInstance(entity);
        Collection<String> members = new ArrayList<>();
		keyMembers.put(entity, members);
		for(EntityKeyMember m : dao.getEntity().getEntityKey().getMembers()) {
			members.add(m.getFieldName());
		}
	}

	/**
	 * Non-BigDecimal numbers pass through their text form, and whole values shrink to an integer
	 * BigDecimal: Double 3.0 gives 3, while 2.5 stays 2.5. Dates become Timestamps, and any other
	 * non-null object becomes a string that the entity's DAO parses into the field's type. Null
	 * passes through unchanged.
	 */
	protected Object convertFieldValue(String entityName, String fieldName, Object value) throws Exception {
		if (value != null) {
			if (Number.class.isAssignableFrom(value.getClass())) {
				if (!(value instanceof BigDecimal)) {
					BigDecimal bd = new BigDecimal(value.toString());
					if (bd.intValue() == bd.doubleValue()) {
						value = new BigDecimal(bd.intValue());
					} else {
						value = bd;
					}
				}
			} else if (Date.class.isAssignableFrom(value.getClass())) {
				if (!(value instanceof Timestamp)) {
					value = new Timestamp(((Date) value).getTime());
				}
			} else {
				value = value.toString();
			}
		}
		if(value instanceof String) {
			EntityDAO dao = entityFacade.getDAOInstance(entityName);
			value = dao.getFieldTypedValue((String) value, fieldName);
		}
		return value;
	}
	
	/**
	 * Values follow the order of the entity key members, each converted to the field's type, so
	 * the array matches what the facade's primary-key lookups expect.
	 */
	public Object[] getPkFromRecord(ExecutionRecord record) throws Exception {
        Collection<Object> pk = new ArrayList<>();
        Collection<String> pkMembers = keyMembers.get(record.entity);
		for(String field : pkMembers) {
			pk.add(convertFieldValue(record.entity, field, record.getCampo(field)));
		}
		return pk.toArray();
	}
	
	public void loadRecord(ExecutionRecord record) throws Exception {
		try {
			// If the entity's row does not exist, the record is marked standalone and save and
			// remove on it do nothing.
			loadRecord(record, (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(record.entity, getPkFromRecord(record)));
		} catch(FinderException fe) {
			record.standAlone = true;
		}
	}
	
	public void loadRecord(ExecutionRecord record, DynamicVO vo) throws Exception {
	    // initialize clears earlier values, dirty marks and the create flag, so after a load or a
	    // write-back the record looks unchanged and a second save neither creates nor updates
	    // again.
	    record.initialize();
	    Iterator<VOProperty> ite = vo.iterator();
	    while(ite.hasNext()) {
	        VOProperty property = ite.next();
	        String name = property.getName();
	        Object value = property.getValue();
	        // Proxies are stored unresolved; getCampo resolves each one on first read and caches
	        // the result.
	        if((value instanceof ReferenceProxy) || (value instanceof FieldProxy)) {
	            record.values.put(name, value);
	        } else {
	            record.values.put(name, vo.getProperty(name));
	        }
	    }
	}

	public void removeRecord(ExecutionRecord record) throws Exception {
		PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey(record.entity, getPkFromRecord(record));
		entity.remove();
	}

	/**
	 * New records start from the entity's default value object with only their dirty fields set.
	 * Existing records are written only when some field is dirty. Both are then reloaded so values
	 * set by the database become visible.
	 */
	public void updateRecord(ExecutionRecord record) throws Exception {
		if (record.toCreate) {
			DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance(record.entity);
			for(String prop : record.dirtyFields.keySet()) {
				vo.setProperty(prop, convertFieldValue(record.entity, prop, record.getCampo(prop)));
			}
			PersistentLocalEntity entity = entityFacade.createEntity(record.entity, (EntityVO) vo);
			loadRecord(record, (DynamicVO) entity.getValueObject());
		} else if(record.dirtyFields.keySet().size() > 0) {
			// The entity is found by the record's current key values, so a changed key field would
			// target another row; any such change is rejected first.
			for(String pkMember : keyMembers.get(record.entity)) {
				if(record.dirtyFields.containsKey(pkMember)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01120", new Exception(String.format("A propriedade \"%s\" não pode ser alterada, pois faz parte da pk.", pkMember)));
				}
			}
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey(record.entity, getPkFromRecord(record));
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			for(String prop : record.dirtyFields.keySet()) {
				vo.setProperty(prop, convertFieldValue(record.entity, prop, record.getCampo(prop)));
			}
			entity.setValueObject((EntityVO) vo);
            loadRecord(record, (DynamicVO) entity.getValueObject());
		}
	}

	public void updateRecords(ExecutionContext context) throws Exception {
		// masterRecord is saved first
		if (context.masterRecord != null) {
			updateRecord(context.masterRecord);
		}
		for (ExecutionRecord rec : context.records) {
			updateRecord(rec);
		}		
	}
	
	/**
	 * For example seq 3 gives __CONFIRMACAO_3__ when onlyConfirm is true and __ESCOLHA_SIMNAO_3__
	 * when it is false.
	 */
	public static String buildConfirmKey(int seq, boolean onlyConfirm) {
	    return String.format(onlyConfirm ? "__CONFIRMACAO_%s__" : "__ESCOLHA_SIMNAO_%s__", seq);
	}
	
	/**
	 * A thin adapter over one EasySQL; close only resets it.
	 */
	public static class QueryExecutorImpl implements QueryExecutor {
		private EasySQL sql;

		public QueryExecutorImpl(EasySQL sql) {
			this.sql = sql;
		}

		@Override
		public boolean next() throws Exception {
			return sql.next();
		}

		@Override
		public void reset() {
			sql.reset();
		}

		@Override
		public void nativeSelect(String query) throws Exception {
			sql.nativeSelect(query);
		}

		@Override
		public void update(String query) throws Exception {
			sql.update(query);
		}

		@Override
		public Map<String, Object> executeProcedure(String name, Collection<Object> IN, Collection<String> OUT) throws Exception {
			return sql.executeProcedure(name, IN, OUT);
		}

		@Override
		public void setParam(String name, Object value) {
			sql.setParam(name, value);
		}

		@Override
		public void close() {
			sql.reset();
		}
		
		@Override
		public BigDecimal getBigDecimal(int col) throws Exception {
			return sql.getBigDecimal(col);
		}
		
		@Override
		public BigDecimal getBigDecimal(String colName) throws Exception {
			return sql.getBigDecimal(colName);
		}
		
		@Override
		public double getDouble(int col) throws Exception {
			return sql.getDouble(col);
		}
		
		@Override
		public double getDouble(String colName) throws Exception {
			return sql.getDouble(colName);
		}
		
		@Override
		public int getInt(int col) throws Exception {
			return sql.getInt(col);
		}
		
		@Override
		public int getInt(String colName) throws Exception {
			return sql.getInt(colName);
		}
		
		@Override
		public String getString(int col) throws Exception {
			return sql.getString(col);
		}
		
		@Override
		public String getString(String colName) throws Exception {
			return sql.getString(colName);
		}
		
		@Override
		public Timestamp getTimestamp(int col) throws Exception {
			return sql.getTimestamp(col);
		}
		
		@Override
		public Timestamp getTimestamp(String colName) throws Exception {
			return sql.getTimestamp(colName);
		}

		@Override
		public Date getDate(int col) throws Exception {
			return sql.getDate(col);
		}

		@Override
		public Date getDate(String colName) throws Exception {
			return sql.getDate(colName);
		}
	}


	public static class ExecutionRecord implements Registro {
		private String entity;
		private boolean readOnly;
		private ExecutionContext context;
		private boolean toCreate;
		/**
		 * Only the keys matter: setCampo marks a field as changed, and updateRecord copies these
		 * fields from values.
		 */
		private Map<String, Object> dirtyFields;
		private Map<String, Object> values;
		/**
		 * Set when no stored row matched the key; such a record is kept in memory only.
		 */
		private boolean standAlone;

		public ExecutionRecord(ExecutionContext ctx) {
			this.context = ctx;
			this.initialize();
		}
		
		public void initialize() {
		    this.toCreate = false;
            this.dirtyFields = new HashMap<>();
            this.values = new HashMap<>();
		}

		@Override
		public void save() {
			if(this.standAlone) {
				return;
			}
			try {
				context.saveRecord(this);
			} catch(Exception e) {
				// The failure is wrapped with the entity name and the cause's message, and the
				// original exception is kept as the cause.
				StringBuffer msg = new StringBuffer();
				msg.append("Falha ao salvar \"").append(this.entity).append("\".");
				if(e.getMessage() != null) {
					msg.append("\n\n").append(e.getMessage());
				}
				IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01121", new IllegalStateException(msg.toString()));
				illegalException.initCause(e);
				throw illegalException;
			}
		}

		@Override
		public void remove() {
			if(this.standAlone) {
				return;
			}
			try {
				context.removeRecord(this);
			} catch(Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01122", new IllegalStateException(e));
			}		
		}

		@Override
		public void setCampo(String nome, Object valor) throws Exception {
			// Only values and dirty marks change here; nothing reaches the database until save or
			// the final updateRecords.
			if(this.readOnly) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01123", new Exception("O script está tentando alterar um registro bloqueado para alteração."));
			}
			dirtyFields.put(nome, null);
			values.put(nome, valor);
		}

		@Override
		public Object getCampo(String nome) {
			// Proxy values are resolved once and replaced in the map, so later reads return the
			// plain value.
			Object valor = values.get(nome);
			if (valor instanceof ReferenceProxy) {
				valor = ((ReferenceProxy) valor).getReference(false);
				values.put(nome, valor);
			} else if (valor instanceof FieldProxy) {
				valor = ((FieldProxy) valor).getValue();
				values.put(nome, valor);
			}
			return valor;
		}
	}

	public static class ExecutionContext extends CommonScriptContext implements ContextoAcao {
		private JdbcWrapper jdbc;
		private ExecutionRecord masterRecord;
		private Collection<ExecutionRecord> records;
		private Map<String, Object> params;
        private Map<String, Object> paramsConfirm;
		private EntityFacade entityFacade;
		private String masterEntity;
		private String baseEntity;
		private String message;
		private ServerSideAction action;
		private BigDecimal codUsu;

		/**
		 * The JDBC wrapper is taken from the facade, so queries and record writes share the
		 * session that execute opens.
		 */
		private ExecutionContext(EntityFacade entityFacade, ServerSideAction action, BigDecimal codUsu) {
			this.entityFacade = entityFacade;
			this.jdbc = entityFacade.getJdbcWrapper();
			this.records = new ArrayList<ExecutionRecord>();
			this.params = new HashMap<>();
			this.paramsConfirm = new HashMap<>();
			this.message = null;
			this.action = action;
			this.codUsu = codUsu;
		}

		public void saveRecord(ExecutionRecord record) throws Exception {
			action.updateRecord(record);
		}

		public void removeRecord(ExecutionRecord record) throws Exception {
			// A record not yet created exists only in memory, so it is just dropped from the list.
			if (!record.toCreate) {
				action.removeRecord(record);
			}
			records.remove(record);
		}
		
		@Override
		public QueryExecutor getQuery() {
			EasySQL query = new EasySQL(jdbc);
			query.setMaxRows(0);
			QueryExecutorImpl impl = new QueryExecutorImpl(query);
			return impl;
		}
		
		@Override
		public ExecutionRecord getLinhaPai() {
			return masterRecord;
		}

		@Override
		public Registro[] getLinhas() {
			// Returns a snapshot, so records added or removed later do not change an array the
			// script already holds.
			return records.toArray(new Registro[records.size()]);
		}

		@Override
		public BigDecimal getUsuarioLogado() {
			return codUsu;			
		}

		@Override
		public Registro novaLinha() throws Exception {
			return novaLinha(baseEntity);
		}

		@Override
		public Registro novaLinha(String entity) throws Exception {
		    ExecutionRecord r = new ExecutionRecord(this);
			// An entity other than the base or master must match an instance name, or the table of
			// a top-level instance, in TDDINS. The entity name is then replaced by the instance
			// name found.
			if (!entity.equals(baseEntity) && !entity.equals(masterEntity)) {
				NativeSql q = new NativeSql(jdbc);
				q.appendSql("SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :ENTIDADE OR (NOMETAB = :ENTIDADE AND NUINSTANCIAPAI IS NULL)");
				q.setNamedParameter("ENTIDADE", entity);
				ResultSet rs = q.executeQuery();
				if (!rs.next()) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01124", new IllegalArgumentException("Impossível incluir uma nova linha para \""+entity+"\", pois essa não é uma unidade de dados válida para o MeldariaW."));
				}
				entity = rs.getString("NOMEINSTANCIA");
			}
			r.entity = entity;
			r.toCreate = true;

			// A new base-entity row under a master gets its link fields copied from the master
			// through the master entity's reference to the base entity. Each copied field is
			// marked dirty, so it is written on create.
			if(masterRecord != null && (masterEntity != null && baseEntity.equals(entity))) {
				EntityDAO masterDao = entityFacade.getDAOInstance(masterEntity);
				EntityReference ref = (EntityReference) masterDao.getEntity().getEntityReferences().get(baseEntity);
				for(ReferenceLink link : ref.getMembers()) {
					r.setCampo(link.getTargetField(), masterRecord.getCampo(link.getLocalField()));
				}
			}
			records.add(r);
			return r;
		}

		@Override
		public Object getParam(String nome) {
			return params.get(nome);
		}

		@Override
		public boolean confirmarSimNao(String titulo, String texto, int indice) {
		    // Without a stored answer for this index, this throws, carrying the title, text and
		    // index in a formatted message. With an answer, it returns true only when the answer
		    // equals "S".
		    String confirmKey = buildConfirmKey(indice, false);
		    if(!paramsConfirm.containsKey(confirmKey)) {
	            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01126", new IllegalStateException(String.format("__TITULO__%s__TEXTO__%s__SEQUENCIA__%s__OPCAON__S__", titulo, texto, indice)));
		    }
			return "S".equals(paramsConfirm.get(confirmKey));
		}
		
		@Override
		public void confirmar(String titulo, String texto, int indice) {
            // Only the presence of an answer under the index is checked; its value is ignored.
            if(!paramsConfirm.containsKey(buildConfirmKey(indice, true))) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01127", new IllegalStateException(String.format("__TITULO__%s__TEXTO__%s__SEQUENCIA__%s__OPCAON__N__", titulo, texto, indice)));
            }
		}
		
		@Override
		public void setMensagemRetorno(String message) {
			// This message becomes the return value of execute; it stays null if never set.
			this.message = message;
		}
	}
	
}

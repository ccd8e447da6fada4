/*
 * Manages extra user tables and their fields in the data dictionary. It reads and writes per-field
 * attribute rows, switches a column between NULL and NOT NULL with dialect-specific ALTER TABLE
 * statements, fills null cells with a default value, and removes a whole added table. Most
 * database steps get a JDBC wrapper from the DWF facade and close its session in a finally block,
 * and many rethrow failures through MGEModelException. Table removal runs in two phases.
 * Dictionary rows and relationships are removed inside the transaction, while unregistering the
 * entity, dropping the physical table and queuing shadow-table cleanup happen only after the
 * transaction succeeds.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class TelasAdicionaisHelper {

	/**
	 * Attribute name under which a field's position in the primary key is stored. getOrdemPK
	 * matches the same literal 'PKOrder' in its SQL, so the two must stay equal.
	 */
	private static String KEY_PK = "PKOrder";

	/**
	 * For this attribute, an empty value deletes the attribute row instead of storing an empty
	 * one; see createOrUpdateAtributoCampo.
	 */
	private static final String GRIDFOOTER_ATTR = "gridFooterOper";

	/**
	 * Facade that supplies the JDBC wrappers and entity DAOs used by the instance methods; it is
	 * set once per helper in the constructor.
	 */
	EntityFacade dwfFacade = null;

	public TelasAdicionaisHelper() {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Each call builds a new helper with its own facade reference; no instance is shared.
	 */
	public static TelasAdicionaisHelper getInstance() {
		return new TelasAdicionaisHelper();
	}

	/**
	 * Reads the listed display and validation attributes of one field from TDDPCO into a map keyed
	 * by the trimmed attribute name. Matching is case-insensitive, but the keys keep the stored
	 * case, so a row stored as 'visivel' comes back under that key and not under 'VISIVEL'. A
	 * field with none of these attributes yields an empty map.
	 */
	public Map<String, String> getAtributosCampo(BigDecimal nuCampo) throws Exception {

		Map<String, String> atributos = new HashMap<String, String>();

		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try {

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT RTRIM(NOME), VALOR");
			sql.appendSql(" FROM TDDPCO");
			sql.appendSql(" WHERE NUCAMPO = :NUCAMPO");
			sql.appendSql(" AND UPPER(RTRIM(NOME)) IN ");
			sql.appendSql(
					"('NUCASASDECIMAIS', 'VISIVEL', 'REQUERIDO', 'READONLY','UITABNAME','UIGROUPNAME','COMBOBOX', 'NULLABLE')");

			sql.setNamedParameter("NUCAMPO", nuCampo);
			rset = sql.executeQuery();

			while (rset.next())
				atributos.put(rset.getString(1), rset.getString(2));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (rset != null) {
				rset.close();
			}

			JdbcWrapper.closeSession(jdbc);
		}

		return atributos;

	}

	/**
	 * Makes a field's column NOT NULL, but only when the table has no null values in it. Returns
	 * true when no nulls exist, even if the column was already NOT NULL and no ALTER ran. Returns
	 * false and changes nothing when nulls exist; saveDefaultValues can fill those nulls.
	 */
	public boolean makeFieldNotNull(String nomeInstancia, DynamicVO campoVO) throws Exception {

		// Checked first, so a calculated field never reaches the null count or the ALTER.
		if (campoVO.asBoolean("CALCULADO")) {

			throw SKError.registry(TSLevel.ERROR, "CORE_E04534",
					new Exception("Não é possível configurar um campo calculado para não permitir valor nulo."));

		}

		boolean isNotNull = false;

		CampoData fieldData = new CampoData(campoVO);

		if (!hasNullValues(fieldData.tableName, fieldData.fieldName)) {

			// The ALTER runs only while the metadata still reports the column as nullable, which
			// avoids a redundant statement.
			if (isNullable(nomeInstancia, fieldData.fieldName)) {

				JdbcWrapper jdbc = null;

				jdbc = dwfFacade.getJdbcWrapper();

				try {
					jdbc.openSession();

					String alterTableSQL = "";

					// Dialect 1 requires the full column type in ALTER COLUMN, so the type is read
					// from JDBC metadata first. For a VARCHAR(40) column C in table T the
					// statement becomes ALTER TABLE T ALTER COLUMN C VARCHAR(40) NOT NULL.
					switch (jdbc.getDialect()) {

					case 1:

						String tipoColuna = getTipoColuna(jdbc, fieldData.tableName, fieldData.fieldName);

						alterTableSQL = String.format(" ALTER TABLE %s ALTER COLUMN %s %s NOT NULL ", fieldData.tableName,
								fieldData.fieldName, tipoColuna);
						break;

					default:
						// Other dialects use MODIFY. The COLUMN keyword is added only when the
						// vendor name contains 'mysql', giving MODIFY COLUMN C NOT NULL.
						boolean mysql = jdbc.getDatabaseVendor().contains("mysql");
						alterTableSQL = String.format(" ALTER TABLE %s MODIFY %s%s NOT NULL ", fieldData.tableName,
								mysql ? "COLUMN " : "", fieldData.fieldName);
						break;

					}

					PreparedStatement ps = jdbc.getPreparedStatement(alterTableSQL);
					ps.executeUpdate();

					// The entity is restarted only after the ALTER succeeds; if the statement
					// throws, the catch skips the restart.
					DataDictionaryUtils.restartEntity(fieldData.tableName);

				} catch (Exception e) {
					MGEModelException.throwMe(e);
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}

			}

			// Reached both after a successful ALTER and when the column was already NOT NULL.
			isNotNull = true;

		} else {

			isNotNull = false;

		}

		return isNotNull;
	}

	/**
	 * Atualiza o valor de todas as linhas, de uma determinada tabela, que esteja
	 * null, com o valor informado.
	 * 
	 * @param campoVO: DynamicVO com as informaçoes de um campo.
	 * @param valueToSave: String contendo o valor a ser inserido ou atualizado.
	 * @throws Exception
	 */
	public void saveDefaultValues(DynamicVO campoVO, String valueToSave) throws Exception {

		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		CampoData fieldData = new CampoData(campoVO);

		try {
			jdbc.openSession();
			// The value is bound as a String parameter, and the driver converts it to the column
			// type. Rows that already hold a value are left untouched.
			String alterTableSQL = String.format(" UPDATE %s SET %s=? WHERE %s IS NULL ", fieldData.tableName,
					fieldData.fieldName, fieldData.fieldName);

			PreparedStatement ps = jdbc.getPreparedStatement(alterTableSQL);
			ps.setObject(1, valueToSave);
			ps.executeUpdate();

			DataDictionaryUtils.restartEntity(fieldData.tableName);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Counts the rows whose column is null and returns true if there is at least one. COUNT always
	 * returns one row, so an empty table gives 0 and therefore false.
	 */
	public boolean hasNullValues(String nomeTab, String nomeCampo) throws Exception {

		boolean hasNull = false;

		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		String selectNullSQL = String.format(" SELECT COUNT(*) FROM  %s WHERE %s IS NULL ", nomeTab, nomeCampo);
		jdbc = dwfFacade.getJdbcWrapper();

		try {

			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(selectNullSQL);

			rset = sql.executeQuery();
			rset.next();

			hasNull = (rset.getInt(1) > 0);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (rset != null) {
				rset.close();
			}
			JdbcWrapper.closeSession(jdbc);
		}

		return hasNull;

	}

	/**
	 * Counterpart of makeFieldNotNull that removes the NOT NULL constraint. It acts only when the
	 * metadata says the column is not nullable. On a column that is already nullable, it runs no
	 * SQL and opens no session.
	 */
	public void setCampoAsNullable(String nomeInstancia, DynamicVO campoVO) throws Exception {

		JdbcWrapper jdbc = null;

		CampoData fieldData = new CampoData(campoVO);

		try {

			if (!isNullable(nomeInstancia, fieldData.fieldName)) {

				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				String alterTableSQL = "";

				// Uses the same dialect split as makeFieldNotNull, but the statements end in NULL
				// instead of NOT NULL.
				switch (jdbc.getDialect()) {

				case 1:

					String tipoColuna = getTipoColuna(jdbc, fieldData.tableName, fieldData.fieldName);

					alterTableSQL = String.format(" ALTER TABLE %s ALTER COLUMN %s %s NULL ", fieldData.tableName,
							fieldData.fieldName, tipoColuna);
					break;

				default:

					boolean mysql = jdbc.getDatabaseVendor().contains("mysql");
					alterTableSQL = String.format(" ALTER TABLE %s MODIFY %s%s NULL ", fieldData.tableName,
							mysql ? "COLUMN " : "", fieldData.fieldName);
					break;

				}

				PreparedStatement ps = jdbc.getPreparedStatement(alterTableSQL);

				ps.executeUpdate();

				DataDictionaryUtils.restartEntity(fieldData.tableName);

			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Looks the column up by name in the DAO's field map and returns the nullability from its
	 * column metadata. The name must exist in that instance; an unknown name leaves epd null, and
	 * the call fails with a NullPointerException.
	 */
	public boolean isNullable(String nomeInstancia, String nomeCampo) throws Exception {

		EntityDAO entityDAO = dwfFacade.getDAOInstance(nomeInstancia);

		Map fields = entityDAO.getSQLProvider().getAllFieldsByName();

		EntityPropertyDescriptor epd = (br.com.meldaria.jape.dao.EntityPropertyDescriptor) fields.get(nomeCampo);
		return epd.getColumnMetadata().isNullable();
	}

	/**
	 * Creates or updates one attribute row keyed by field number and attribute name. An existing
	 * row has its value replaced, and an ObjectNotFoundException from the lookup switches to
	 * creating a new row. For the grid footer attribute, a value that StringUtils.getEmptyAsNull
	 * maps to null means removal: an existing row is deleted, and a missing row is not created.
	 */
	public void createOrUpdateAtributoCampo(BigDecimal nuCampo, String nome, String valor) throws Exception {

		AtributoCampoVO atributoVO = null;
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

		try {
			atributoVO = (AtributoCampoVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.AtributoCampo",
					new Object[] { nuCampo, nome }, AtributoCampoVO.class);

			// The value is set on the VO before the branches because both update paths push this
			// VO back onto the entity.
			atributoVO.setValor(valor);

			// Aciona a remoção de atributos do campo
			if (GRIDFOOTER_ATTR.equals(nome)) {
				if (StringUtils.getEmptyAsNull(valor) == null) {
					coreFacade.removeEntity("dd.AtributoCampo", new Object[] { nuCampo, nome });
				} else {
					PersistentLocalEntity atributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo",
							new Object[] { nuCampo, nome });
					atributoEntity.setValueObject(atributoVO);
				}
			} else {
				PersistentLocalEntity atributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo",
						new Object[] { nuCampo, nome });
				atributoEntity.setValueObject(atributoVO);
			}

		} catch (ObjectNotFoundException edc) {

			// criando
			if (GRIDFOOTER_ATTR.equals(nome) && StringUtils.getEmptyAsNull(valor) == null) {
				// não faz nada
			} else {
				atributoVO = (AtributoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.AtributoCampo",
						AtributoCampoVO.class);
				atributoVO.setNumeroCampo(nuCampo);
				atributoVO.setNome(nome);
				atributoVO.setValor(valor);
				coreFacade.createEntity("dd.AtributoCampo", atributoVO);
			}
		}
	}

	/**
	 * Builds, from JDBC metadata, the column type text that dialect 1 needs in ALTER COLUMN. Types
	 * containing CHAR, DECIMAL or varchar get their size, and DECIMAL also gets its scale. A
	 * DECIMAL with COLUMN_SIZE 10 and DECIMAL_DIGITS 2 yields DECIMAL(10,2). Only the first
	 * metadata row is used, and null is returned when no row matches.
	 */
	private String getTipoColuna(JdbcWrapper jdbc, String tabela, String coluna) throws SQLException {

		String tipo = null;

		ResultSet rs = jdbc.getConnection().getMetaData().getColumns(null, null, tabela, coluna);

		if (rs.next()) {
			tipo = rs.getString("TYPE_NAME");

			// Para coluna com tipos VARCHAR e DECIMAL é necessario recuperar o tamanho
			// total deste atributo com o parâmetro "COLUMN_SIZE",
			// do contrário, o script não funciona.
			if (tipo.contains("CHAR") || tipo.contains("DECIMAL") || tipo.contains("varchar")) {

				tipo = tipo + "(" + rs.getString("COLUMN_SIZE");

				/* Nas colunas de valores decimais devemos avaliar a quantidade de casas
				planejadas. */
				if (tipo.contains("DECIMAL")) {

					tipo = tipo + "," + rs.getString("DECIMAL_DIGITS");

				}

				tipo = tipo + ")";
			}
		}
		return tipo;
	}

	/**
	 * Removes the table with the row-count check enabled.
	 */
	public void removeUserTable(BigDecimal nuInstance, String tableName) throws Exception {
		removeUserTable(nuInstance, tableName, false);
	}

	/**
	 * Deletes an added table along with its instance and relationships, in this order. It
	 * validates the inputs and requires the table to be flagged additional ('S'). It refuses a
	 * table with rows unless ignoreTemRegistros or the system parameter allows it. It then removes
	 * every link where the instance is origin or destination, with their foreign keys, and removes
	 * the mask parameter. Finally it validates and removes the child instances, the instance and
	 * the table row.
	 */
	public void removeUserTable(BigDecimal nuInstance, String tableName, boolean ignoreTemRegistros)
			throws Exception {

		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

		if ((nuInstance == null) || (tableName == null)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03107",
					new IllegalAccessException("Erro interno: Os atributos do elemento 'table' não foram informados."));
		}
		// The upper-cased name is used both for the dictionary lookup and for the later DROP
		// TABLE.
		tableName = tableName.toUpperCase();

		PersistentLocalEntity tableEntity = coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", tableName);

		TabelaVO tableVO = (TabelaVO) tableEntity.getValueObject();

		if (!"S".equals(tableVO.getAdicional())) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03109",
					new MGEModelException("Não é possível remover uma tabela do sistema."));
		}

		// The row count comes last in the condition, so it is skipped when either override
		// applies.
		if (!ignoreTemRegistros && !MGECoreParameter.getParameterAsBoolean("mge.core.remover.tabela.add.com.registros")
				&& getRegistrosTabela(tableName) > 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03108",
					new MGEModelException("Não é possível remover uma tabela adicional que contenha registros."));
		}

		FinderWrapper relationShipFinder = new FinderWrapper("dd.Ligacao",
				"this.numInstanciaDestino = ? OR this.numInstanciaOrigem = ?", new Object[] {
						nuInstance,
						nuInstance });

		// Used as a set of names: it holds the other instances that are origins of links into this
		// one. Several links from the same parent give one entry, and each parent drops its
		// reference after commit.
		Map relationShipMap = new HashMap();

		Collection col = coreEntityFacade.findByDynamicFinder(relationShipFinder);

		Iterator ite = col.iterator();

		while (ite.hasNext()) {

			PersistentLocalEntity relationShip = (PersistentLocalEntity) ite.next();

			LigacaoVO ligacaoVO = (LigacaoVO) relationShip.getValueObject();

			InstanciaVO instanciaOrigem = ligacaoVO.getInstanciaOrigem();

			// A link whose origin is this instance itself is not recorded, because there is no
			// other parent to update.
			if (instanciaOrigem.getNumero().longValue() != nuInstance.longValue()) {
				relationShipMap.put(ligacaoVO.getInstanciaOrigem().getNome(), null);
			}

			/**
			 * Ao excluir uma tabela pai/filha deve remover o relacionamento.
			 */
			DataDictionaryUtils.removerConstraintFK(ligacaoVO.getNome(), instanciaOrigem.getNomeTabela());

			DataDictionaryUtils.removerConstraintFK(ligacaoVO.getNome(),
					ligacaoVO.getInstanciaDestino().getNomeTabela());

			relationShip.remove();

			// The restart runs once per link, so an origin shared by several links is restarted
			// several times.
			DataDictionaryUtils.restartEntity(ligacaoVO.getNumInstanciaOrigem());
		}

		// When the table has a mask parameter, its ParametroSistema row for CODUSU zero is
		// removed.
		String param = DataDictionaryUtils.getMaskParameterByTable(tableName);
		if (param != null) {
			FinderWrapper paramFinder = new FinderWrapper("ParametroSistema", "this.CHAVE = ? and this.CODUSU = ?",
					new Object[] { param, BigDecimal.ZERO });
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			dwfEntityFacade.removeByCriteria(paramFinder);
		}

		PersistentLocalEntity instanceEntity = coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", nuInstance);

		// valida se a instancia pode ser excluida.
		final String instanceName = (String) ((DynamicVO) instanceEntity.getValueObject()).getProperty("nome");
		DataDictionaryUtils.validateRemoveInstance(instanceName, nuInstance);

		// Incluir para apagar as tabelas dependentes
		final String finalTableName = tableName;
		// Child instances, whose numeroPai equals this instance, are removed before the instance
		// itself.
		coreEntityFacade.removeByCriteria(new FinderWrapper("dd.Instancia",
				"this.numeroPai is not null and this.numeroPai = ? ", new Object[] { nuInstance }));

		instanceEntity.remove();

		// A failure to remove the table row is printed and ignored, so the listener that drops the
		// table is still registered.
		try {
			tableEntity.remove();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		// Runs only after the transaction commits. Each recorded parent drops its reference to
		// this instance and refreshes its relations. Then the entity is unregistered, the table is
		// dropped on a fresh session, and shadow-table removal is queued. An SQLException ends the
		// block silently, so if the DROP fails, the shadow-table removal is not queued.
		TXManagerUtil.addOnSucessListener(new Runnable() {

			@Override
			public void run() {

				JdbcWrapper jdbc = null;

				try {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					Iterator ite = relationShipMap.entrySet().iterator();

					while (ite.hasNext()) {

						String parentInstanceName = (String) ((Map.Entry) ite.next()).getKey();

						EntityDAO parentDAO = dwfEntityFacade.getDAOInstance(parentInstanceName);

						parentDAO.getEntity().removeEntityReference(instanceName);

						parentDAO.refreshRelations();
					}

					/**
					 * Desregistra a instancia.
					 */
					dwfEntityFacade.unregistryEntity(instanceName);

					jdbc = dwfEntityFacade.getJdbcWrapper();

					jdbc.openSession();

					Statement stm = jdbc.getConnection().createStatement();

					stm.executeUpdate("DROP TABLE " + finalTableName);
					
					TelasAdicionaisHelper.this.removeShadowTable(finalTableName);

				} catch (SQLException ignored) {
				}

				catch (Exception e) {
					PersistenceError.throwMe(e);
					e.printStackTrace();
				} finally {
					if (jdbc != null) {
						jdbc.closeSession();
					}
				}
			}

		});
	}

	/**
	 * Returns the table's row count read through the COUNT alias. COUNT(1) yields exactly one row,
	 * and the loop keeps its value. The table name is appended directly, so it must be a valid
	 * identifier.
	 */
	public int getRegistrosTabela(String nomeTab) throws MGEModelException {

		JdbcWrapper jdbcWrapper = null;
		int registros = 0;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.appendSql(" SELECT COUNT(1) COUNT FROM ");
			sql.appendSql(nomeTab);

			ResultSet rs = sql.executeQuery();

			while (rs.next()) {

				registros = rs.getInt("COUNT");

			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return registros;
	}
	
	/**
	 * Queues shadow-table removal as an asynchronous task rather than running it on the calling
	 * thread. A failure inside the task is rethrown as a registered IllegalArgumentException that
	 * names the table and carries the original exception as its cause.
	 */
	private void removeShadowTable(final String tableName) throws Exception {
		
		AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("ShadowTable remove [Telas adicionais]", true, false);
		task.setTaskBody(new Runnable() {
			public void run() {
				
				JdbcWrapper jdbc = null;
				
				try {
					
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					ShadowTableUtil.removeShadowTable(jdbc, tableName);
					
				} catch (Exception e) {
					
					IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07083",
							new IllegalArgumentException("Erro ao excluir Tabela auxiliar: " + tableName));
					error.initCause(e);
					throw error;
					
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
		
		AsyncAction.addTask(task);
	}
	
	/**
	 * Stores the field's primary-key position as its PKOrder attribute, using the next position
	 * after the highest one in the table. An existing PKOrder is overwritten rather than kept: a
	 * field at position 2, in a table whose highest position is 3, becomes 4.
	 */
	public void definirAtributoComoPK(String nomeTab, BigDecimal nuCampo) throws Exception {
		
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		
		PersistentLocalEntity atributoEntity = null;
		AtributoCampoVO atributoVO = null;

		try {
			atributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo", new Object[] { nuCampo, KEY_PK });
			atributoVO = (AtributoCampoVO) atributoEntity.getValueObject();
		} catch (FinderException ignored) {
			atributoVO = (AtributoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.AtributoCampo", AtributoCampoVO.class);
			atributoVO.setNumeroCampo(nuCampo);
			atributoVO.setNome(KEY_PK);
		}

		atributoVO.setValor(String.valueOf(getOrdemPK(nomeTab)));

		if (atributoEntity != null) {
			atributoEntity.setValueObject(atributoVO);
		} else {
			coreFacade.createEntity("dd.AtributoCampo", atributoVO);
		}
	}
	
	/**
	 * Computes the next PKOrder position for a table as the highest stored value plus one; stored
	 * orders 1 and 2 give 3. Dialect 1 wraps the maximum in ISNULL(...,0), so a table with no
	 * PKOrder gives 1. In the other branch, MAX over no rows is NULL, and rs.getInt reads it as 0.
	 */
	public int getOrdemPK(String nomeTab) throws Exception {

		JdbcWrapper jdbcWrapper = null;
		int proximaPK = 0;

		// QUERY PARA BUSCAR O PRÓXIMO VALOR DA ORDEM DO ÚLTIMO CAMPO
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbcWrapper);

		// VALOR is converted through VARCHAR(MAX) to NUMERIC before MAX, so values compare as
		// numbers and 10 ranks above 9.
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) { //SQLServer
			sql.appendSql(" SELECT ISNULL(MAX(CONVERT(NUMERIC, CONVERT(VARCHAR(MAX), P.VALOR))),0)+1 AS PROXIMO ");
		} else { //OUTROS
			sql.appendSql(" SELECT MAX(convertToNumber(P.VALOR))+1 AS PROXIMO ");
		}

		sql.appendSql(" FROM TDDPCO P ");
		sql.appendSql(" INNER JOIN TDDCAM C ON(C.NUCAMPO = P.NUCAMPO) ");
		sql.appendSql(" WHERE C.NOMETAB = :NOMETAB ");
		// The attribute name is written here as a literal instead of being taken from KEY_PK.
		sql.appendSql(" AND P.NOME = 'PKOrder' ");

		sql.setNamedParameter("NOMETAB", nomeTab);

		ResultSet rs = sql.executeQuery();

		while (rs.next()) {
			proximaPK = rs.getInt("PROXIMO");
		}
		return proximaPK;
	}

	/**
	 * Holds the dictionary columns of one field VO (table, column, type and presentation), read
	 * once in the constructor.
	 */
	static class CampoData {

		String tableName;
		String fieldName;
		String fieldType;
		String fieldPresentation;

		CampoData(DynamicVO campoData) {

			this.tableName = (String) campoData.getProperty("NOMETAB");
			this.fieldName = (String) campoData.getProperty("NOMECAMPO");
			this.fieldType = (String) campoData.getProperty("TIPCAMPO");
			this.fieldPresentation = (String) campoData.getProperty("TIPOAPRESENTACAO");
		}

		/**
		 * Builds a column definition fragment: the field name, a space, then the database type
		 * that DataDictionaryUtils maps from the field type and presentation.
		 */
		String getFieldScript() throws Exception {

			StringBuffer fieldScript = new StringBuffer();

			String SGDBType = DataDictionaryUtils.getSGDBColulmnType(this.fieldType, this.fieldPresentation);

			fieldScript.append(this.fieldName).append(" ").append(SGDBType);

			return fieldScript.toString();

		}

	}

}

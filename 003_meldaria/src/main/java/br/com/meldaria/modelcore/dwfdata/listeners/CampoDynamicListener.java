/*
 * Validates, creates, replicates and removes field-definition records (rows keyed by NOMETAB and
 * NOMECAMPO in TDDCAM) and keeps the physical table columns and the loaded entity metadata in step
 * with them. The before-hooks reject invalid names, protected or view-bound fields and forbidden
 * edits, and normalise the record (AD_ prefix, ORDEM, ADICIONAL, checkbox flag). The after-hooks
 * broadcast a MODIFIED event and register Runnables with TXManagerUtil.addOnSucessListener that
 * run ALTER TABLE ADD or DROP COLUMN and then restartEntity for every root instance of the table.
 * State passes between hooks through the VO's ISCHECK property (set in beforeInsert, read in
 * afterInsert) and through JapeSession properties ("working.on.replicate" and
 * IGNORE_ENTITY_RESTART).
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultScriptEvaluer;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.dwfdata.DynamicField;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CampoDynamicListener extends PersistenceEventAdapter {

	/**
	 * Maps a table name to a second table that receives a copy of each field inserted into the
	 * first; replicateField looks it up by the new field's NOMETAB.
	 */
	private static final Map<String, String> ENTITIES_TO_REPLICATE_FIELD;
	/**
	 * Property set on the VO by processIsCheckBoxField during beforeInsert and read back in
	 * afterInsert to decide whether the S/N options are created.
	 */
	private static final String ISCHECK = "ISCHECK";

	static {
		ENTITIES_TO_REPLICATE_FIELD = new HashMap<String, String>();
		ENTITIES_TO_REPLICATE_FIELD.put("TCSPRN", "TCSPRNSEQ");
		ENTITIES_TO_REPLICATE_FIELD.put("TCSRPN", "TCSRPNSEQ");
		ENTITIES_TO_REPLICATE_FIELD.put("TCSSPN", "TCSSPNSEQ");
		ENTITIES_TO_REPLICATE_FIELD.put("TPQRPE", "TPQRPESEQ");
		ENTITIES_TO_REPLICATE_FIELD.put("TPQRPE", "TPQRPESEQ");
		ENTITIES_TO_REPLICATE_FIELD.put("TPQPES", "TPQPESSEQ");
	}

	/**
	 * Names rejected by beforeInsert, compared case-insensitively, but only when the target table
	 * record has ADICIONAL = S.
	 */
	private static final String[] reservedWordsInAlterTable = {
			"ADD",
			"ALL",
			"ALTER",
			"AND",
			"ANY",
			"AS",
			"ASC",
			"BETWEEN",
			"BY",
			"CHAR",
			"CHECK",
			"COLUMN",
			"CONNECT",
			"CREATE",
			"CURRENT",
			"DATE",
			"DECIMAL",
			"DEFAULT",
			"DELETE",
			"DESC",
			"DISTINCT",
			"DROP",
			"ELSE",
			"EXISTS",
			"FLOAT",
			"FOR",
			"FROM",
			"GRANT",
			"GROUP",
			"HAVING",
			"IMMEDIATE",
			"IN",
			"INSERT",
			"INTEGER",
			"INTERSECT",
			"INTO",
			"IS",
			"LEVEL",
			"LIKE",
			"NOT",
			"NULL",
			"OF",
			"ON",
			"OPTION",
			"OR",
			"ORDER",
			"PRIOR",
			"PRIVILEGES",
			"PUBLIC",
			"REVOKE",
			"ROWS",
			"SELECT",
			"SESSION",
			"SET",
			"SIZE",
			"SMALLINT",
			"TABLE",
			"THEN",
			"TO",
			"UNION",
			"UNIQUE",
			"UPDATE",
			"USER",
			"VALUES",
			"VARCHAR",
			"VIEW",
			"WHENEVER",
			"WHERE",
			"WITH" };

	/**
	 * JapeSession property key; when true at the moment afterInsert runs, the scheduled ADD COLUMN
	 * task skips restartEntity.
	 */
	public static final String IGNORE_ENTITY_RESTART = "br.com.meldaria.campodynamiclistener.ignore.entity.restart";

	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		boolean closeSession = false;
		if (jdbc.getConnection() == null) {
			jdbc.openSession();
			closeSession = true;
		}
		vo.setProperty("DESCRCAMPO", I18nManager.getInstance().getDescricaoCampo(jdbc, vo.asBigDecimal("NUCAMPO"),
				vo.asString("NOMETAB"), vo.asString("NOMECAMPO"), vo.asString("DESCRCAMPO")));

		if (closeSession) {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Called first or early by afterInsert, afterUpdate and afterDelete, so listeners are notified
	 * on every change, including changes whose scheduled DDL later fails.
	 */
	private void fireBroadcastEvent(PersistenceEvent event) {
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO fieldVO = (DynamicVO) event.getVo();

		final String tableName = (String) fieldVO.getProperty("NOMETAB");
		final String fieldName = (String) fieldVO.getProperty("NOMECAMPO");

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean campoMGE = ehCampoAdicionalMGE(fieldVO, event.getJdbcWrapper());
		fireBroadcastEvent(event);

		// Example: NOMETAB = TABX and NOMECAMPO = AD_COR build "ALTER TABLE TABX DROP COLUMN
		// AD_COR"; the names are concatenated into the statement as they stand.
		if (!campoMGE && event.getTargetDAO().columnExistsAtDatabase(tableName, fieldName)) {
			TXManagerUtil.addOnSucessListener(new Runnable() {
				@Override
				public void run() {
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						PreparedStatement ps = jdbcWrapper
								.getPreparedStatement("ALTER TABLE " + tableName + " DROP COLUMN " + fieldName);
						ps.executeUpdate();
						// Runs on the same wrapper after the drop, so the reloaded metadata no
						// longer lists the column.
						restartEntity(tableName, jdbcWrapper);
					} catch (Exception e) {
						// run() cannot declare checked exceptions, so failures go through
						// PersistenceError.throwMe.
						PersistenceError.throwMe(e);
					} finally {
						if (jdbcWrapper != null)
							jdbcWrapper.closeSession();
					}
				}
			});
		} else {
			// Catalog fields and fields without a column keep their physical column; only the
			// entity metadata is reloaded.
			TXManagerUtil.addOnSucessListener(new Runnable() {
				@Override
				public void run() {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						restartEntity(tableName, jdbc);
					} catch (Exception e) {
						PersistenceError.throwMe(e);
					} finally {
						if (jdbc != null)
							jdbc.closeSession();
					}

				}
			});
		}
	}

	/**
	 * The session flag stays true while the copy is created, so a call to replicateField reached
	 * again inside createEntity in the same session does nothing. Example: a field inserted with
	 * NOMETAB = TCSPRN is cloned into TCSPRNSEQ, but only if DataDictionaryUtils.tabelaExiste
	 * confirms that table. The primary key and NUCAMPO are cleared so the clone is stored as a new
	 * record.
	 */
	private void replicateField(DynamicVO fieldVO) throws Exception {
		if (!JapeSession.getPropertyAsBoolean("working.on.replicate", false)) {
			JapeSession.putProperty("working.on.replicate", true);
			String toEntity = ENTITIES_TO_REPLICATE_FIELD.get(fieldVO.asString("NOMETAB"));
			if (toEntity != null) {
				if (DataDictionaryUtils.tabelaExiste(toEntity)) {
					DynamicVO clonedField = fieldVO.buildClone();
					clonedField.setPrimaryKey(null);
					clonedField.setProperty("NUCAMPO", null);
					clonedField.setProperty("NOMETAB", toEntity);
					EntityFacadeFactory.getDWFFacade().createEntity("Campo", (EntityVO) clonedField);
				}
			}
			JapeSession.putProperty("working.on.replicate", false);
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		JapeSession.SessionHandle hnd = null;
		fireBroadcastEvent(event);
		try {
			hnd = JapeSession.open();
			DynamicVO fieldVO = (DynamicVO) event.getVo();
			final String tableName = (String) fieldVO.getProperty("NOMETAB");
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuCampo = fieldVO.asBigDecimal("NUCAMPO");

			// ISCHECK = S is set only by processIsCheckBoxField, when the field was submitted with
			// TIPOAPRESENTACAO = C.
			if ("S".equals(fieldVO.asString(ISCHECK))) {
				insertCheckboxOptions(nuCampo);
			}

			// A calculated field has no physical column, so only non-calculated fields get an ADD
			// COLUMN.
			if (!"S".equals(fieldVO.getProperty("CALCULADO"))) {
				String fieldName = (String) fieldVO.getProperty("NOMECAMPO");
				String fieldType = (String) fieldVO.getProperty("TIPCAMPO");
				String fieldPresentation = (String) fieldVO.getProperty("TIPOAPRESENTACAO");

				StringBuffer fieldScript = new StringBuffer();
				// The column type comes from both TIPCAMPO and TIPOAPRESENTACAO. Example: field
				// AD_COR on TABX gives "ALTER TABLE TABX ADD AD_COR <type>" once both placeholders
				// are substituted.
				String SGDBType = DataDictionaryUtils.getSGDBColulmnType(fieldType, fieldPresentation);
				fieldScript.append(fieldName).append(" ").append(SGDBType);

				final StringBuffer alterTableSQL = new StringBuffer("ALTER TABLE ${table.name} ADD ${campo}");
				StringUtils.replaceString("${table.name}", tableName, alterTableSQL, true);
				StringUtils.replaceString("${campo}", fieldScript.toString(), alterTableSQL, true);
				// Read now so the later task uses the value in force at insert time.
				final boolean ignoreEntityRestart = JapeSession.getPropertyAsBoolean(IGNORE_ENTITY_RESTART, false);

				TXManagerUtil.addOnSucessListener(new Runnable() {
					@Override
					public void run() {
						JdbcWrapper jdbc = null;
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							PreparedStatement ps = jdbc.getPreparedStatement(alterTableSQL.toString());
							ps.executeUpdate();
							ps.close();
						} catch (Exception e) {
							PersistenceError.throwMe(e);
						} finally {
							// The restart is attempted even when the ALTER failed, and a failure
							// inside it is discarded, so the exception raised from the catch block
							// is the one that propagates.
							try {
								if (!ignoreEntityRestart)
									restartEntity(tableName, jdbc);
							} catch (Exception e) {

							}
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			} else {
				// Calculated fields skip DDL; the entity is only reloaded so the new transient
				// field becomes visible.
				TXManagerUtil.addOnSucessListener(new Runnable() {
					@Override
					public void run() {
						JdbcWrapper jdbc = null;
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							restartEntity(tableName, jdbc);
						} catch (Exception e) {
							PersistenceError.throwMe(e);
						} finally {
							if (jdbc != null)
								jdbc.closeSession();
						}

					}
				});
			}
			// Runs while the session opened above is still open, so the replication flag lives in
			// that session.
			replicateField(fieldVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates two OpcaoCampo rows for the field: VALOR S with OPCAO Sim, and VALOR N with OPCAO
	 * Não. A null number does nothing. Errors are printed and not rethrown, so afterInsert
	 * continues without the options.
	 */
	private void insertCheckboxOptions(BigDecimal nuCampo) throws Exception {
		if (nuCampo != null) {
			JapeSession.SessionHandle hnd = null;

			try {
				hnd = JapeSession.open();

				JapeWrapper opcaoDAO = JapeFactory.dao("OpcaoCampo");
				((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) opcaoDAO.create().set("NUCAMPO", nuCampo))
						.set("VALOR", "S")).set("OPCAO", "Sim")).save();

				((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) opcaoDAO.create().set("NUCAMPO", nuCampo))
						.set("VALOR", "N")).set("OPCAO", "Não")).save();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Called by beforeUpdate only when TIPOAPRESENTACAO changes. This limits C to new fields,
	 * where beforeInsert stores it as O plus ISCHECK.
	 */
	private void validateCheckBoxUptate(DynamicVO fieldVO) throws Exception {
		if ("C".equals(fieldVO.asString("TIPOAPRESENTACAO"))) {
			throw new IllegalStateException(
					" Não é possível escolher o tipo checkbox para edição, apenas para novos campos ");
		}
	}

	/**
	 * Checks an expression by compiling it with buildScriptedMethod; any compile error propagates
	 * to the caller.
	 */
	private class ValidateScriptUtil extends DefaultScriptEvaluer {
		private static final long serialVersionUID = 4326158157921934097L;

		private void validate(String expressaoString) throws Exception {
			buildScriptedMethod(expressaoString);
		}
	}

	/**
	 * An empty or blank EXPRESSAO is skipped. A #type.sql# expression is accepted only on a
	 * calculated field. The expression is then evaluated by the DAO of the table's root instance
	 * (the TDDINS row with NUINSTANCIAPAI null), against a DynamicField that mirrors the record.
	 * Any failure is rethrown as a plain Exception that keeps only the message.
	 */
	private void validateExpressionField(DynamicVO fieldVO, String tableName, EntityFacade dwfEntityFacade)
			throws Exception {
		String expressao = StringUtils.getEmptyAsNull(StringUtils.trim(fieldVO.asString("EXPRESSAO")));
		if (expressao != null) {

			if (expressao.startsWith("#type.sql#") && !fieldVO.asBoolean("CALCULADO"))
				throw new IllegalStateException("Só é possível criar campo calculado com expressão SQL (#type.sql#)");

			String instancia = "";

			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = :NOMETAB AND NUINSTANCIAPAI IS NULL ");
				sql.setNamedParameter("NOMETAB", tableName);
				ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					instancia = rs.getString("NOMEINSTANCIA");
				}
				NativeSql.releaseResources(sql);
				EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(instancia);

				DynamicField field = new DynamicField(fieldVO.asString("NOMECAMPO"), fieldVO.asString("NOMECAMPO"), 1);

				field.setExpression(expressao);
				// The field is marked transient exactly when it is calculated, matching how
				// afterInsert creates no column for such fields.
				field.setTransient(fieldVO.asBoolean("CALCULADO"));

				entityDAO.evaluateFieldScript(field, jdbcWrapper, expressao, tableName);

			} catch (Exception e) {
				throw new Exception(e.getMessage());
			} finally {
				// Closing in finally releases the session whether the evaluation succeeds or
				// fails.
				jdbcWrapper.closeSession();
			}

		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
		final String nomeTab = (String) ((DynamicVO) event.getVo()).getProperty("NOMETAB");
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				JdbcWrapper jdbc = null;
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					restartEntity(nomeTab, jdbc);
				} catch (Exception e) {
					PersistenceError.throwMe(e);
				} finally {
					if (jdbc != null)
						jdbc.closeSession();
					JapeSession.close(hnd);
				}

			}
		});
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO campoVO = (DynamicVO) event.getVo();
		if (DataDictionaryUtils.tabelaEhView(campoVO.asString("NOMETAB"))
				&& DataDictionaryUtils.campoExisteEmTabela(campoVO.asString("NOMECAMPO"), campoVO.asString("NOMETAB"))) {
			throw new Exception(
					"Para excluir o campo é necessário, antes, excluir o campo da view no banco de dados");
		}
		if (!"S".equals(campoVO.getProperty("ADICIONAL"))) {
			throw new PersistenceException("Somente os campos adicionais podem ser removidos.");
		}

		BigDecimal nuCampo = (BigDecimal) campoVO.getProperty("NUCAMPO");

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection instanceCollection = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Instancia", "this.NOMETAB = ? AND NUINSTANCIAPAI IS NULL",
						new Object[] { campoVO.getProperty("NOMETAB") }));

		EntityDAO entityDAO = null;

		// With no root instance for the table, the primary-key check is skipped.
		if (!instanceCollection.isEmpty()) {
			DynamicVO instanceVO = (DynamicVO) instanceCollection.iterator().next();
			entityDAO = dwfEntityFacade.getDAOInstance((String) instanceVO.getProperty("NOMEINSTANCIA"));
			if (entityDAO.isPrimaryMember((String) campoVO.getProperty("NOMECAMPO"))) {
				throw new PersistenceException("Não é possível remover um campo que pertence à chave primária da tabela.");
			}
		}

		String nomeTab = campoVO.asString("NOMETAB");
		if (nomeTab != null) {
			// A non-null mask parameter marks the table as hierarchical. There, presentation
			// fields, ANALITICO, GRAU and the parent-key column are protected. The parent-key test
			// runs only when the earlier conditions are all false.
			if (DataDictionaryUtils.getMaskParameterByTable(nomeTab) != null) {
				String nomeCampo = campoVO.asString("NOMECAMPO");
				String apresentacao = campoVO.asString("APRESENTACAO");
				if ("S".equals(apresentacao) || ("ANALITICO".equals(nomeCampo))
						|| ("GRAU".equals(nomeCampo))
						|| (isParentKeyProperty(nomeCampo, entityDAO.getSQLProvider()))) {
					throw new PersistenceException(
							new StringBuilder().append("Não é possível remover o campo '").append(nomeCampo)
									.append("' pois ele é necessário para a Hierarquia.").toString());
				}
			}
		}

		// The links that reference this field are collected before their CampoLigacao rows are
		// removed, so they can still be found afterwards.
		FinderWrapper finderLigacoes = new FinderWrapper("Ligacao",
				"EXISTS(SELECT 1 FROM TDDLGC LGC WHERE LGC.NUINSTORIG = this.NUINSTORIG AND LGC.NUINSTDEST = this.NUINSTDEST AND (LGC.NUCAMPOORIG = ? OR LGC.NUCAMPODEST = ?))",
				new Object[] { nuCampo, nuCampo });
		Collection ligacoes = dwfEntityFacade.findByDynamicFinder(finderLigacoes);

		FinderWrapper finderCamposLigacao = new FinderWrapper("CampoLigacao",
				"this.NUCAMPOORIG = ? OR this.NUCAMPODEST = ?", new Object[] { nuCampo, nuCampo });
		dwfEntityFacade.removeByCriteria(finderCamposLigacao);

		Iterator ite = ligacoes.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity ligacao = (PersistentLocalEntity) ite.next();
			DynamicVO ligacaoVO = (DynamicVO) ligacao.getValueObject();
			// A link is deleted only when it has no field pairs left, so links that still hold
			// other pairs survive.
			if (((Collection) ligacaoVO.getProperty("CampoLigacao")).isEmpty())
				ligacao.remove();
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO campoVO = (DynamicVO) event.getVo();
		String nomeCampo = StringUtils.getEmptyAsNull((String) campoVO.getProperty("NOMECAMPO"));
		Boolean ehCampoCalculado = campoVO.asBoolean("CALCULADO");

		// On a view, a non-calculated field must already exist as a view column, because no DDL is
		// run against views here.
		if (DataDictionaryUtils.tabelaEhView(campoVO.asString("NOMETAB")) && nomeCampo != null && !ehCampoCalculado
				&& !DataDictionaryUtils.campoExisteEmTabela(nomeCampo, campoVO.asString("NOMETAB"))) {
			throw new Exception(
					"Para incluir o campo é necessário, antes, criar o campo na view com um tipo que seja compatível");
		}

		EntityFacade dwfEntityFacade = null;

		if (nomeCampo != null) {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO tabelaVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Tabela", campoVO.asString("NOMETAB"))
					.getValueObject();
			if ("S".equals(tabelaVo.asString("ADICIONAL"))) {
				for (int i = 0; i < reservedWordsInAlterTable.length; i++) {
					if (nomeCampo.toUpperCase().equals(reservedWordsInAlterTable[i].toUpperCase())) {
						throw new IllegalStateException(
								"Não é possível criar um campo com o nome informado. Por favor, informe outro nome.");
					}
				}
			}
			// An empty NOMECAMPO was turned into null above, so charAt(0) only ever sees a
			// non-empty name.
			if (Character.isDigit(nomeCampo.charAt(0))) {
				throw new IllegalStateException(
						"Não são permitidos nomes começando com números. Por favor, informe outro nome.");
			}
			if (!isNomeCampoValido(nomeCampo)) {
				throw new IllegalStateException(
						"Não são permitidos caracteres especiais no nome do campo. Por favor, informe outro nome.");
			}
			// The name is upper-cased and kept as given when it already starts with AD_ or the
			// table is additional; otherwise it gets an AD_ prefix. Examples: "cor" on a regular
			// table becomes AD_COR, "ad_cor" becomes AD_COR, and "cor" on an additional table
			// becomes COR.
			if (!(!nomeCampo.toUpperCase().startsWith("AD_") && !"S".equals(tabelaVo.asString("ADICIONAL"))))
				campoVO.setProperty("NOMECAMPO", nomeCampo.toUpperCase());
			else {
				campoVO.setProperty("NOMECAMPO", "AD_" + nomeCampo.toUpperCase());
			}
		}
		// The facade is null here when NOMECAMPO was empty.
		validateExpressionField(campoVO, campoVO.asString("NOMETAB"), dwfEntityFacade);

		// Every record inserted through this path is marked as additional, so the check further
		// down depends only on PERMITEPESQUISA and the table.
		campoVO.setProperty("ADICIONAL", "S");

		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		NativeSql queCampoExiste = null;
		try {
			queCampoExiste = new NativeSql(jdbc);
			queCampoExiste.appendSql("SELECT 1 FROM TDDCAM WHERE NOMETAB = :NOMETAB AND NOMECAMPO = :NOMECAMPO");
			queCampoExiste.setNamedParameter("NOMETAB", campoVO.asString("NOMETAB"));
			queCampoExiste.setNamedParameter("NOMECAMPO", nomeCampo);
			ResultSet rsQueCampoExiste = queCampoExiste.executeQuery();

			if (rsQueCampoExiste.next()) {
				throw new IllegalStateException(new StringBuilder().append("O campo <b>").append(nomeCampo)
						.append("</b> já existe na tabela <b>").append(campoVO.asString("NOMETAB")).append("</b>.")
						.toString());
			}
		} finally {
			NativeSql.releaseResources(queCampoExiste);
		}

		// When no ORDEM is supplied, it becomes the current maximum plus one. Example: a highest
		// ORDEM of 7 gives 8; a table with no fields makes MAX return null, so -1 + 1 gives 0.
		if (campoVO.getProperty("ORDEM") == null) {
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.addParameter(campoVO.getProperty("NOMETAB"));
			ResultSet rset = nativeSql
					.executeQuery(new StringBuilder().append("SELECT MAX(ORDEM) FROM TDDCAM WHERE NOMETAB = ?").toString());
			int ultimo = -1;
			if (rset.next()) {
				BigDecimal ultimaOrdem = rset.getBigDecimal(1);
				if (ultimaOrdem != null) {
					ultimo = ultimaOrdem.intValue();
				}
			}
			ultimo++;
			campoVO.setProperty("ORDEM", BigDecimalUtil.valueOf(ultimo));
			NativeSql.releaseResources(nativeSql);
		}
		// On a table that is not itself additional (ADICIONAL null or N), search can only be
		// enabled for a column that already exists in the database.
		if (("S".equals(campoVO.asString("ADICIONAL"))) && ("S".equals(campoVO.asString("PERMITEPESQUISA")))) {
			NativeSql nativeSql = null;
			try {
				nativeSql = new NativeSql(jdbc);
				nativeSql.addParameter(campoVO.getProperty("NOMETAB"));
				ResultSet rset = nativeSql
						.executeQuery("SELECT 1 FROM TDDTAB WHERE NOMETAB = ? AND (ADICIONAL IS NULL OR ADICIONAL = 'N')");
				if ((rset.next()) && (!event.getTargetDAO()
						.columnExistsAtDatabase(campoVO.asString("NOMETAB"), campoVO.asString("NOMECAMPO")))) {
					throw new IllegalStateException("Não é possível 'Permitir pesquisa' em um campo adicional.");
				}
			} finally {
				NativeSql.releaseResources(nativeSql);
			}
		}

		// Runs last, so the ISCHECK value set here is the one afterInsert reads.
		processIsCheckBoxField(campoVO);

	}

	/**
	 * Atualiza os campos relacionados a opção de checkbox
	 */
	private void processIsCheckBoxField(DynamicVO campoVO) {

		// Enabled before ISCHECK is set, so the VO takes a property that is not among the record's
		// persisted fields.
		campoVO.setAceptTransientProperties(true);
		campoVO.setProperty(ISCHECK, "N");

		// The checkbox type C is stored as O with ISCHECK = S; afterInsert then adds the S/N
		// options.
		if ("C".equals(campoVO.asString("TIPOAPRESENTACAO"))) {
			campoVO.setProperty("TIPOAPRESENTACAO", "O");
			campoVO.setProperty(ISCHECK, "S");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		String nomeCampo = StringUtils.getEmptyAsNull((String) vo.getProperty("NOMECAMPO"));

		if (event.getModifingFields().isModifingAny("TIPOAPRESENTACAO")) {
			validateCheckBoxUptate(vo);
		}

		if (!"S".equals(vo.getProperty("ADICIONAL"))) {
			throw new PersistenceException("Somente os campos personalizados podem ser alterados.");
		}
		if (Character.isDigit(nomeCampo.charAt(0))) {
			throw new IllegalStateException(
					"Não são permitidos nomes começando com números. Por favor, informe outro nome.");
		}

		if (DataDictionaryUtils.tabelaEhView(vo.asString("NOMETAB"))) {
			Map fields = event.getTargetDAO().getSQLProvider().getPersistentFieldsByName();

			Boolean ehCampoCalculado = vo.asBoolean("CALCULADO");

			for (Iterator ite = fields.values().iterator(); ite.hasNext();) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite.next();
				EntityField f = epd.getField();
				// For a calculated field on a view every property is skipped, so no edit is
				// blocked by this loop.
				if (ehCampoCalculado) {
					continue;
				}
				// On a view, only DESCRCAMPO, PERMITEPESQUISA and VISIVELGRIDPESQUISA of a
				// non-calculated field may change.
				if ((!f.getName().equals("DESCRCAMPO")) && ((!f.getName().equals("PERMITEPESQUISA"))
						&& (!f.getName().equals("VISIVELGRIDPESQUISA")))
						&& (event.getModifingFields().isModifing(f.getName())))
					throw new Exception(new StringBuilder().append("Para VIEW, o campo '").append(f.getDescription())
							.append("' não pode ser modificado").toString());
			}
		}

		if (event.getModifingFields().isModifing("EXPRESSAO")) {
			validateExpressionField(vo, vo.asString("NOMETAB"), EntityFacadeFactory.getDWFFacade());
		}

		if (event.getModifingFields().isModifing("TIPOAPRESENTACAO")) {
			NativeSql nativeSql = null;
			try {
				nativeSql = new NativeSql(event.getJdbcWrapper());
				// Counts the rows of the physical table named by NOMETAB; a count of one or more
				// blocks the presentation change.
				ResultSet rsResult = nativeSql.executeQuery(new StringBuilder()
						.append("SELECT COUNT(1) FROM ").append(((DynamicVO) event.getVo()).getProperty("NOMETAB")).toString());
				if ((rsResult.next()) && (rsResult.getInt(1) > 0))
					throw new IllegalStateException(
							"Só é possível alterar o tipo de apresentação de campos em uma tabela vazia.");
			} catch (Exception e) {
				throw e;
			} finally {
				NativeSql.releaseResources(nativeSql);
			}
		}
		if (event.getModifingFields().isModifing("CALCULADO")) {
			throw new PersistenceException(
					"Não é possível alterar o atributo 'calculado' de um campo.\nCaso necessite, você deve remover este campo e criar um novo.");
		}

		// Any change to one of these listed properties fails, even one that got past the checks
		// above.
		if (event.getModifingFields().isModifingAny(
				"NUCAMPO,NOMETAB,NOMECAMPO,TIPCAMPO,MASCARA,PERMITEPADRAO,APRESENTACAO,TAMANHO,ADICIONAL")) {
			throw new PersistenceException(
					"Erro interno: Somente são editáveis os campos :\n\n ORDEM,\nPERMITEPESQUISA,\nVISIVELGRIDPESQUISA,\nTIPOAPRESENTACAO,\nDESCRCAMPO,\nEXPRESSAO");
		}
		if ("S".equals(vo.asString("ADICIONAL")) && "S".equals(vo.asString("PERMITEPESQUISA"))
				&& !event.getTargetDAO().columnExistsAtDatabase(vo.asString("NOMETAB"), vo.asString("NOMECAMPO"))) {
			throw new IllegalStateException("Não é possível 'Permitir pesquisa' em um campo adicional.");
		}

	}

	/**
	 * Returns true when the table/column pair appears in the TSICOL catalog joined to TSITAB by
	 * NUTABSIS. afterDelete then keeps the physical column.
	 */
	private boolean ehCampoAdicionalMGE(DynamicVO campoVO, JdbcWrapper jdbc) throws Exception {
		NativeSql campoImportadoSql = null;

		try {
			campoImportadoSql = new NativeSql(jdbc);
			campoImportadoSql.appendSql("SELECT 1 ");
			campoImportadoSql.appendSql("FROM TSICOL COL INNER JOIN TSITAB TAB ON COL.NUTABSIS = TAB.NUTABSIS ");
			campoImportadoSql.appendSql("WHERE TAB.CODTABELA = ? AND COL.CODCOLUNA = ?");
			campoImportadoSql.addParameter(campoVO.asString("NOMETAB"));
			campoImportadoSql.addParameter(campoVO.asString("NOMECAMPO"));
			return campoImportadoSql.executeQuery().next();
		} finally {
			NativeSql.releaseResources(campoImportadoSql);
		}
	}

	/**
	 * Opens the session on the given wrapper and restarts every root instance of the table through
	 * the DWF facade. A failing instance is printed and remembered, the remaining instances are
	 * still restarted, and the last failure is rethrown at the end.
	 */
	private void restartEntity(String tableName, JdbcWrapper jdbc) throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc.openSession();
			pstm = jdbc.getPreparedStatementForSearch(
					"SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = ? AND NUINSTANCIAPAI IS NULL");

			pstm.setString(1, tableName);
			rset = pstm.executeQuery();
			Exception erro = null;
			while (rset.next()) {
				String entity = rset.getString(1);
				try {
					dwfEntityFacade.restartEntity(entity);
				} catch (Exception e) {
					e.printStackTrace();
					erro = e;
				}
			}
			if (erro != null) {
				throw erro;
			}
			return;
		} finally {
			JdbcUtils.closeStatement(pstm);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Tests whether the name equals the first primary-key field's name plus "PAI". Example: with
	 * primary key CODGRUPO, only CODGRUPOPAI matches.
	 */
	private boolean isParentKeyProperty(String fieldName, SQLProvider sqlProvider) throws Exception {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		return new StringBuilder().append(pkFields[0].getField().getName()).append("PAI").toString().equals(fieldName);
	}

	/**
	 * Resolves the DAO of the table's root instance and compares nomeCampo with each persistent
	 * field's name, also testing isTypeDefualt on the field type when validarTipo is set.
	 */
	private boolean campoExisteNaTabela(String nomeTab, String nomeCampo, boolean validarTipo) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		boolean fieldIsValid = false;
		String instancia = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = :NOMETAB AND NUINSTANCIAPAI IS NULL ");
			sql.setNamedParameter("NOMETAB", nomeTab);
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				instancia = rs.getString("NOMEINSTANCIA");
			}
			EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(instancia);

			Map fields = entityDAO.getSQLProvider().getPersistentFieldsByName();

			for (Iterator ite = fields.values().iterator(); ite.hasNext();) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite.next();
				EntityField f = epd.getField();
				if (validarTipo)
					fieldIsValid = (f.getName().equals(nomeCampo) && isTypeDefualt(f.getType()));
				else {
					fieldIsValid = f.getName().equals(nomeCampo);
				}
			}

			return fieldIsValid;
		} catch (Exception e) {
			throw e;
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Accepts letters, digits, '_', '$' and '#'. Character.isLetterOrDigit is Unicode-aware, so
	 * accented letters pass. Example: "AD_COR#1" is valid and "AD-COR" is not.
	 */
	private static boolean isNomeCampoValido(String nome) {
		for (int i = 0; i < nome.length(); i++) {
			char c = nome.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true for the nine listed type codes and false for any other value.
	 */
	private boolean isTypeDefualt(int type) {
		boolean typeDefault = false;
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 12:
		case 91:
		case 93:
		case 2004:
			typeDefault = true;
		}

		return typeDefault;
	}
}

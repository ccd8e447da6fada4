/*
 * Helpers for syncing users' agenda events with an external calendar. Two cleanup routines run
 * inside a transaction on a caller-supplied session: one deletes cancelled events that have no
 * sync IDs, and the other cancels duplicate events of a user, keeping one per group.
 * sincronizacaoEmDia opens its own session and reports whether an account synced within the last
 * 12 hours. sincronizarAgenda sends accounts with SINCAGENDA "M" to OfficeCalendarAcess and all
 * others to GoogleCalendarSync. Log output depends on a debug flag read from a system property.
 */
package br.com.meldaria.modelcore.sincagenda;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.oauth.CalendarAcountData;
import br.com.meldaria.modelcore.oauth.OAuthProvider;
import br.com.meldaria.modelcore.oauth.OAuthProviderOffice;
import br.com.meldaria.modelcore.oauth.OfficeCalendarAcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gdata.util.ServiceException;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class SincronizadorAgendaUtil {

	/**
	 * Read once when the class loads from sincagenda.debug.mode, so the property must be set
	 * before first use; being public and static, it can also be changed at runtime.
	 */
	public static boolean debugMode = Boolean.valueOf(System.getProperty("sincagenda.debug.mode", "false")).booleanValue();

	public static void showLog(String msg) {
		if (debugMode)
			System.out.println("[Sync Agenda] " + msg);
	}

	public static void limparEventosCancelados(JapeSession.SessionHandle hnd) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock() {

			public void doWithTx() throws Exception {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Deletes only events that have no NUEVENTOPAI, neither IDSINC nor IDOFFICE, and
				// CANCELADO = 'S'; all other cancelled events are kept.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI IS NULL AND this.IDSINC IS NULL AND this.IDOFFICE IS NULL AND this.CANCELADO = 'S'", new Object[0]));
			}
		});
	}

	/**
	 * Cancela os eventos duplicados de cada usuário. Para cada grupo de eventos com as mesmas informações, um evento é mantido e os
	 * demais ficam com CANCELADO = 'S' e SINCRONIZAR = 'S'.
	 * 
	 * São comparados os campos DHINICIO, DHFINAL, DESCRABREV, ICALEXP, DESCRLONGA, DIATODO e LOCALEVENTO.
	 * 
	 * @param hnd
	 * @throws Exception
	 */
	public static void cancelarEventosDuplicados(JapeSession.SessionHandle hnd) throws Exception {
		showLog("Verificando se existem eventos duplicados a serem cancelados");
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

					// Loads the SQL from a resource next to this class. Each row it returns gives
					// one user's group key: CODUSU plus the compared fields.
					NativeSql queRepeticaoEventos = new NativeSql(jdbc, SincronizadorAgendaUtil.class, "SincronizadorAgendaUtil_queRepeticaoEventos.sql");

					queRepeticaoEventos.setMaxRows(-1);
					if (jdbc.getDialect() == 1) {
						StringUtils.replaceString("TRIM(DESCRABREV) /*SUBST_SQL*/", "LTRIM(RTRIM(SUBSTRING(DESCRABREV, 1, 4000)))", queRepeticaoEventos.getSqlBuf());
						StringUtils.replaceString("ICALEXP /*SUBST_SQL*/", "SUBSTRING(ICALEXP, 1, 4000)", queRepeticaoEventos.getSqlBuf());
						StringUtils.replaceString("TRIM(DESCRLONGA) /*SUBST_SQL*/", "LTRIM(RTRIM(SUBSTRING(DESCRLONGA, 1, 4000)))", queRepeticaoEventos.getSqlBuf());
						StringUtils.replaceString("LOCALEVENTO /*SUBST_SQL*/", "SUBSTRING(LOCALEVENTO, 1, 4000)", queRepeticaoEventos.getSqlBuf());
					}

					ResultSet rsQueRepeticaoEventos = queRepeticaoEventos.executeQuery();

					// All groups are read and the result set closed before any per-group query
					// runs on the same jdbc.
					Collection<Map<String, Object>> dadosEventosDuplicados = new ArrayList<Map<String, Object>>();

					while (rsQueRepeticaoEventos.next()) {
						Map<String, Object> dadosEvento = new HashMap<String, Object>();;
						dadosEvento.put("CODUSU", rsQueRepeticaoEventos.getBigDecimal("CODUSU"));
						// Null columns are left out of the map. Because the map keys later build
						// the WHERE clauses, a null field adds no condition instead of an "= NULL"
						// test, which never matches in SQL.
						if (rsQueRepeticaoEventos.getTimestamp("DHINICIO") != null) {
							dadosEvento.put("DHINICIO", rsQueRepeticaoEventos.getTimestamp("DHINICIO"));
						}
						if (rsQueRepeticaoEventos.getTimestamp("DHFINAL") != null) {
							dadosEvento.put("DHFINAL", rsQueRepeticaoEventos.getTimestamp("DHFINAL"));
						}
						if (rsQueRepeticaoEventos.getString("DESCRABREV") != null) {
							dadosEvento.put("DESCRABREV", rsQueRepeticaoEventos.getString("DESCRABREV"));
						}
						if (rsQueRepeticaoEventos.getString("ICALEXP") != null) {
							dadosEvento.put("ICALEXP", rsQueRepeticaoEventos.getString("ICALEXP"));
						}
						if (rsQueRepeticaoEventos.getString("DESCRLONGA") != null) {
							dadosEvento.put("DESCRLONGA", rsQueRepeticaoEventos.getString("DESCRLONGA"));
						}
						if (rsQueRepeticaoEventos.getString("DIATODO") != null) {
							dadosEvento.put("DIATODO", rsQueRepeticaoEventos.getString("DIATODO"));
						}
						if (rsQueRepeticaoEventos.getString("LOCALEVENTO") != null) {
							dadosEvento.put("LOCALEVENTO", rsQueRepeticaoEventos.getString("LOCALEVENTO"));
						}
						dadosEventosDuplicados.add(dadosEvento);
					}
					rsQueRepeticaoEventos.close();

					if (dadosEventosDuplicados.isEmpty()) {
						showLog("Não foram econtrados eventos duplicados.");
					} else {
						showLog("Foram encontrados " + dadosEventosDuplicados.size() + " eventos duplicados, iniciando cancelamento...");
					}

					// For each group, look up one surviving NUEVENTO, then cancel the user's other
					// events that match the same field values.
					for (Map<String, Object> dadosEvento : dadosEventosDuplicados) {
						NativeSql queEventoSobrevivente = new NativeSql(jdbc);
						// Only the first match is read. No ORDER BY is appended, so which event
						// survives depends on the database's row order.
						queEventoSobrevivente.setMaxRows(1);
						queEventoSobrevivente.appendSql(" SELECT NUEVENTO ");
						queEventoSobrevivente.appendSql(" FROM TCSEAG ");
						queEventoSobrevivente.appendSql(" WHERE ");
						queEventoSobrevivente.appendSql(" 	CODUSU = :CODUSU ");
						queEventoSobrevivente.setNamedParameter("CODUSU", dadosEvento.get("CODUSU"));

						for (Map.Entry<String, Object> entry : dadosEvento.entrySet()) {
							String fieldName = entry.getKey();
							if (!"CODUSU".equals(fieldName)) {
								if (jdbc.getDialect() == 1) {
									// indexOf on the comma list works as a membership test. For
									// example, DESCRABREV adds " AND SUBSTRING(DESCRABREV, 1,
									// 4000) = :DESCRABREV", while DHINICIO is not found (-1) and
									// gets a plain equality.
									if ("DESCRABREV,ICALEXP,DESCRLONGA,LOCALEVENTO".indexOf(fieldName) > -1) {
										queEventoSobrevivente.appendSql(" AND SUBSTRING(").appendSql(fieldName).appendSql(", 1, 4000) = :").appendSql(fieldName);
									} else {
										queEventoSobrevivente.appendSql(" AND ").appendSql(fieldName).appendSql(" = :").appendSql(fieldName);
									}
								} else {
									queEventoSobrevivente.appendSql(" AND ").appendSql(fieldName).appendSql(" = :").appendSql(fieldName);
								}
								queEventoSobrevivente.setNamedParameter(fieldName, entry.getValue());
							}
						}

						ResultSet rsQueEventoSobrevivente = queEventoSobrevivente.executeQuery();
						BigDecimal nuEventoSobrevivente = null;
						if (rsQueEventoSobrevivente.next()) {
							nuEventoSobrevivente = rsQueEventoSobrevivente.getBigDecimal(1);
						}
						rsQueEventoSobrevivente.close();

						// If no row matches the group values, nothing is cancelled for this group.
						if (nuEventoSobrevivente != null) {
							NativeSql updCancelarEventos = new NativeSql(jdbc);
							updCancelarEventos.appendSql(" UPDATE TCSEAG SET CANCELADO = 'S', SINCRONIZAR = 'S' WHERE ");
							// This uses the survivor query's filter with the survivor itself
							// excluded, so every other matching event of the user is cancelled and
							// flagged for sync.
							updCancelarEventos.appendSql(" 	NUEVENTO <> :NUEVENTOSOBREVIVENTE ");
							updCancelarEventos.setNamedParameter("NUEVENTOSOBREVIVENTE", nuEventoSobrevivente);
							updCancelarEventos.appendSql(" 	AND CODUSU = :CODUSU ");
							updCancelarEventos.setNamedParameter("CODUSU", dadosEvento.get("CODUSU"));

							for (Map.Entry<String, Object> entry : dadosEvento.entrySet()) {
								String fieldName = entry.getKey();
								if (!"CODUSU".equals(fieldName)) {
									if (jdbc.getDialect() == 1) {
										if ("DESCRABREV,ICALEXP,DESCRLONGA,LOCALEVENTO".indexOf(fieldName) > -1) {
											updCancelarEventos.appendSql(" AND SUBSTRING(").appendSql(fieldName).appendSql(", 1, 4000) = :").appendSql(fieldName);
										} else {
											updCancelarEventos.appendSql(" AND ").appendSql(fieldName).appendSql(" = :").appendSql(fieldName);
										}
									} else {
										updCancelarEventos.appendSql(" AND ").appendSql(fieldName).appendSql(" = :").appendSql(fieldName);
									}
									updCancelarEventos.setNamedParameter(fieldName, entry.getValue());
								}
							}

							updCancelarEventos.executeUpdate();
							NativeSql.releaseResources(updCancelarEventos);
						}
						// Released whether or not a survivor was found; the update statement is
						// released separately above.
						NativeSql.releaseResources(queEventoSobrevivente);
					}

					if (!dadosEventosDuplicados.isEmpty()) {
						showLog("Todos os eventos duplicados foram cancelados com sucesso!");
					}

				} finally {
					// Closes the JDBC session even when a query fails; commit or rollback is left
					// to execWithTX.
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});

	}

	/**
	 * Returns true when DHULTSINCAGENDA is at most 720 minutes old or when the user has no
	 * ContaSincAgenda. It returns false when the account never synced or synced longer ago. For
	 * example, 719 minutes gives true and 721 gives false.
	 */
	public static boolean sincronizacaoEmDia(BigDecimal codUsu) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// Unlike the other methods, this one opens and closes its own session instead of
			// taking a handle.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				PersistentLocalEntity contaSincAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", codUsu);
				DynamicVO contaSincAgendaVO = (DynamicVO) contaSincAgendaEntity.getValueObject();

				Timestamp lastDtSinc = contaSincAgendaVO.asTimestamp("DHULTSINCAGENDA");
				if (lastDtSinc == null) {
					return false;
				}
				Timestamp now = new Timestamp(System.currentTimeMillis());

				long tempoDaUltimaSincronizacao = TimeUtils.getDifferenceInMinutes(now, lastDtSinc);

				if (tempoDaUltimaSincronizacao <= 720L) { // ultima sincronização até 12h atrás
					return true;
				} else {
					return false;
				}
			} catch (FinderException e) {
				// se não há conta de agenda para o usuário assume que está em dia, para nem tentar sincronizar
				return true;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	public static void sincronizarAgenda(PersistentLocalEntity contaAgendaEntity, boolean requisitarAgenda, JapeSession.SessionHandle hnd) throws Exception {
		// The default calendar name comes from the parameter mge.os.nome.padrao.agenda.sinc.
		String nomePadraoAgenda = (String) MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");
		sincronizarAgenda(contaAgendaEntity, requisitarAgenda, nomePadraoAgenda, hnd);
	}

	public static void sincronizarAgenda(final PersistentLocalEntity contaAgendaEntity, boolean requisitarAgenda, String nomePadraoAgenda, final JapeSession.SessionHandle hnd) throws Exception {
		DynamicVO contaAgendaVO = (DynamicVO) contaAgendaEntity.getValueObject();

		// Accounts marked "M" take the OfficeCalendarAcess path. Exceptions there reach the caller
		// directly, unlike the handling on the Google path below.
		if ("M".equals(contaAgendaVO.getProperty("SINCAGENDA"))) {
			OAuthProvider provider = OAuthProviderOffice.getInstance();
			CalendarAcountData contaAgenda = new CalendarAcountData(contaAgendaVO);
			OfficeCalendarAcess office = new OfficeCalendarAcess(provider.getAppId(), provider.getAppSecret(), provider.getTokenLocatorUrl());
			office.synchronizeCalendar(contaAgenda);
		} else {
			try {
				BigDecimal codUsuSnk = contaAgendaVO.asBigDecimal("CODUSU");
				String idAgenda = contaAgendaVO.asString("IDSINCAGENDA");
				String emailEnviado = contaAgendaVO.asString("EMAILENVIADO");
				String token = contaAgendaVO.asString("TOKEN");
				String refreshToken = contaAgendaVO.asString("REFRESHTOKEN");

				GoogleCalendarSync googleCalendar = new GoogleCalendarSync(codUsuSnk, token, refreshToken);

				// The onCreated handler writes the new calendar ID and resets the account's events
				// inside a transaction on the caller's session.
				googleCalendar.createOrLoadCalendar(idAgenda, nomePadraoAgenda, emailEnviado, new GoogleCalendarSync.CalendarHandler() {
					public void onCreated(final String calendarID) throws Exception {
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								// A null DHULTSINCAGENDA makes sincronizacaoEmDia return false for
								// this account.
								contaAgendaVO.setProperty("DHULTSINCAGENDA", null);
								contaAgendaVO.setProperty("IDSINCAGENDA", calendarID);
								contaAgendaEntity.setValueObject((EntityVO) contaAgendaVO);

								// remove as referências da coluna IDSINC para forçar a inserção, pois iniciou uma nova agenda.
								JdbcWrapper jdbc = null;
								try {
									EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
									jdbc = dwfEntityFacade.getJdbcWrapper();
									NativeSql updateTCSEAG = new NativeSql(jdbc);
									updateTCSEAG.appendSql(" UPDATE TCSEAG SET");
									updateTCSEAG.appendSql(" 	IDSINC = NULL,");
									updateTCSEAG.appendSql("	DHALTERSINC = NULL,");
									updateTCSEAG.appendSql("	SINCRONIZAR = 'S'");
									updateTCSEAG.appendSql(" WHERE CODUSU = :CODUSU");
									// Resets every event of the user, cancelled ones included,
									// marking each with SINCRONIZAR = 'S'.
									updateTCSEAG.setNamedParameter("CODUSU", contaAgendaVO.asBigDecimal("CODUSU"));
									updateTCSEAG.executeUpdate();
								} finally {
									JdbcWrapper.closeSession(jdbc);
								}

								showLog("A agenda Meldaria-W acaba de ser criada no Google!");
							}
						});
					}
				});

				// Local events are sent first. When requisitarAgenda is true, remote events are
				// then retrieved and a second send follows in the same call.
				googleCalendar.sendEvents();

				if (requisitarAgenda) {
					googleCalendar.retrieveEvents();
					googleCalendar.sendEvents();
				}
			} catch (ServiceException e) {
				// A ServiceException is swallowed and printed only in debug mode, so the caller
				// sees a normal return.
				if (debugMode) {
					e.printStackTrace();
				}
			} catch (SocketException e) {
				// Only socket failures reach the caller, as a registered IllegalStateException
				// with code CORE_E00885 that wraps the cause.
				IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00885", new IllegalStateException("Não foi possível conectar com o Google Calendar. Tente novamente mais tarde.", e));
				throw error;
			} catch (Exception e) {
				// Any other exception is reduced to a printed message, and the method returns
				// normally.
				System.out.println("[Erro ao sincronizar agenda] " + e.getMessage());
				if (debugMode) {
					e.printStackTrace();
				}
			}
		}
	}

}

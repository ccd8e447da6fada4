/*
 * Keeps users' scheduled events in step with an external calendar and tidies the local event
 * table. Two maintenance routines each run in a transaction on the caller's session: one deletes
 * cancelled events that never left the system, the other cancels all but one copy of each
 * duplicated event. sincronizacaoEmDia reads the account's last sync time to tell whether a sync
 * is due. sincronizarAgenda takes an Office path or a Google path by the account's SINCAGENDA
 * flag. On the Google path, a newly created remote calendar resets the account and re-marks all of
 * the user's events so they are sent again. The static debugMode flag gates logging and stack
 * traces throughout.
 */
package br.com.meldaria.modelcore.sincagenda;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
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
import java.util.Map.Entry;

import javax.ejb.FinderException;

public class SincronizadorAgendaUtil {

	/**
	 * Read once when the class loads from the sincagenda.debug.mode system property; any value
	 * other than "true" (ignoring case) leaves it false.
	 */
	public static boolean debugMode = Boolean.valueOf(System.getProperty("sincagenda.debug.mode", "false"));

	/**
	 * Prints with a fixed prefix only while debugMode is on, so normal runs stay silent.
	 */
	public static void showLog(String msg) {
		if (debugMode)
			System.out.println("[Sync Agenda] " + msg);
	}

	/**
	 * Deletes cancelled EventoAgendado rows that have no parent event, no IDSINC and no IDOFFICE.
	 * The delete runs inside a transaction on the given session.
	 */
	public static void limparEventosCancelados(SessionHandle hnd) throws Exception {
		hnd.execWithTX(new TXBlock() {

			public void doWithTx() throws Exception {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("EventoAgendado",
								"this.NUEVENTOPAI IS NULL AND this.IDSINC IS NULL AND this.IDOFFICE IS NULL AND this.CANCELADO = 'S'",
								new Object[0]));

			}

		});
	}

	/**
	 * Cancela eventos que foram duplicados no banco de dados, fazendo com que
	 * seja mantido apenas um.
	 * 
	 * 
	 * @throws Exception Alguma excecao ocorreu
	 */
	public static void cancelarEventosDuplicados(SessionHandle hnd) throws Exception {

		// Finds groups of identical events per user with the query in
		// SincronizadorAgendaUtil_queRepeticaoEventos.sql. In each group it keeps one event and
		// marks the rest cancelled and due for sync.
		showLog("Verificando se existem eventos duplicados a serem cancelados");

		hnd.execWithTX(new TXBlock() {

			@Override
			public void doWithTx() throws Exception {

				JdbcWrapper jdbc = null;

				try {

					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

					// Verifica se existe eventos duplicados
					NativeSql queRepeticaoEventos = new NativeSql(jdbc, SincronizadorAgendaUtil.class,
							"SincronizadorAgendaUtil_queRepeticaoEventos.sql");
					// -1 lifts the row limit so every duplicated group is read, not just a first
					// page.
					queRepeticaoEventos.setMaxRows(-1);

					if (jdbc.getDialect() == 1) {
						StringUtils.replaceString("TRIM(DESCRABREV) /*SUBST_SQL*/",
								"LTRIM(RTRIM(SUBSTRING(DESCRABREV, 1, 4000)))", queRepeticaoEventos.getSqlBuf());
						StringUtils.replaceString("ICALEXP /*SUBST_SQL*/", "SUBSTRING(ICALEXP, 1, 4000)",
								queRepeticaoEventos.getSqlBuf());
						StringUtils.replaceString("TRIM(DESCRLONGA) /*SUBST_SQL*/",
								"LTRIM(RTRIM(SUBSTRING(DESCRLONGA, 1, 4000)))", queRepeticaoEventos.getSqlBuf());
						StringUtils.replaceString("LOCALEVENTO /*SUBST_SQL*/", "SUBSTRING(LOCALEVENTO, 1, 4000)",
								queRepeticaoEventos.getSqlBuf());
					}

					ResultSet rsQueRepeticaoEventos = queRepeticaoEventos.executeQuery();

					Collection<Map<String, Object>> dadosEventosDuplicados = new ArrayList<Map<String, Object>>();

					while (rsQueRepeticaoEventos.next()) {

						// Null columns are left out of the map, so the later queries do not filter
						// on them. A group with CODUSU 10, DHINICIO t and DESCRABREV "Reunião"
						// builds WHERE CODUSU = 10 AND DHINICIO = t AND DESCRABREV = 'Reunião'.
						// Its other columns are not compared at all.
						Map<String, Object> dadosEvento = new HashMap<String, Object>();
						dadosEvento.put("CODUSU", rsQueRepeticaoEventos.getBigDecimal("CODUSU"));
						if (rsQueRepeticaoEventos.getTimestamp("DHINICIO") != null)
							dadosEvento.put("DHINICIO", rsQueRepeticaoEventos.getTimestamp("DHINICIO"));
						if (rsQueRepeticaoEventos.getTimestamp("DHFINAL") != null)
							dadosEvento.put("DHFINAL", rsQueRepeticaoEventos.getTimestamp("DHFINAL"));
						if (rsQueRepeticaoEventos.getString("DESCRABREV") != null)
							dadosEvento.put("DESCRABREV", rsQueRepeticaoEventos.getString("DESCRABREV"));
						if (rsQueRepeticaoEventos.getString("ICALEXP") != null)
							dadosEvento.put("ICALEXP", rsQueRepeticaoEventos.getString("ICALEXP"));
						if (rsQueRepeticaoEventos.getString("DESCRLONGA") != null)
							dadosEvento.put("DESCRLONGA", rsQueRepeticaoEventos.getString("DESCRLONGA"));
						if (rsQueRepeticaoEventos.getString("DIATODO") != null)
							dadosEvento.put("DIATODO", rsQueRepeticaoEventos.getString("DIATODO"));
						if (rsQueRepeticaoEventos.getString("LOCALEVENTO") != null)
							dadosEvento.put("LOCALEVENTO", rsQueRepeticaoEventos.getString("LOCALEVENTO"));

						dadosEventosDuplicados.add(dadosEvento);
					}
					// The result set is closed here because the loop below runs new queries on the
					// same JdbcWrapper.
					rsQueRepeticaoEventos.close();

					if (dadosEventosDuplicados.isEmpty()) {
						showLog("Não foram econtrados eventos duplicados.");
					} else {
						showLog("Foram encontrados " + dadosEventosDuplicados.size()
								+ " eventos duplicados, iniciando cancelamento...");
					}

					BigDecimal nuEventoSobrevivente;
					NativeSql queEventoSobrevivente, updCancelarEventos;
					for (Map<String, Object> dadosEvento : dadosEventosDuplicados) {

						// Query que busca pelo evento sobrevivente
						queEventoSobrevivente = new NativeSql(jdbc);
						// The event returned first among the matches becomes the survivor, so only
						// one row is fetched.
						queEventoSobrevivente.setMaxRows(1);
						queEventoSobrevivente.appendSql(" SELECT NUEVENTO ");
						queEventoSobrevivente.appendSql(" FROM TCSEAG ");
						queEventoSobrevivente.appendSql(" WHERE ");
						queEventoSobrevivente.appendSql(" \tCODUSU = :CODUSU ");
						queEventoSobrevivente.setNamedParameter("CODUSU", dadosEvento.get("CODUSU"));
						// Adds one equality filter per non-null column of the group, bound as a
						// named parameter of the same name. CODUSU is skipped because it was
						// already added above.
						for (Entry<String, Object> entry : dadosEvento.entrySet()) {
							String fieldName = entry.getKey();
							if (!"CODUSU".equals(fieldName)) {
								if (jdbc.getDialect() == 1) {
									// This is a substring test on the comma list, so the four long
									// text columns take the SUBSTRING form on dialect 1. DHINICIO,
									// DHFINAL and DIATODO are compared whole.
									if ("DESCRABREV,ICALEXP,DESCRLONGA,LOCALEVENTO".indexOf(fieldName) > -1) {
										queEventoSobrevivente.appendSql(" AND SUBSTRING(").appendSql(fieldName)
												.appendSql(", 1, 4000) = :").appendSql(fieldName);
									} else {
										queEventoSobrevivente.appendSql(" AND ").appendSql(fieldName)
												.appendSql(" = :").appendSql(fieldName);
									}
								} else {
									queEventoSobrevivente.appendSql(" AND ").appendSql(fieldName).appendSql(" = :")
											.appendSql(fieldName);
								}
								queEventoSobrevivente.setNamedParameter(fieldName, entry.getValue());
							}
						}
						ResultSet rsQueEventoSobrevivente = queEventoSobrevivente.executeQuery();

						// Reset for each group so a survivor found for an earlier group is never
						// reused when this group finds none.
						nuEventoSobrevivente = null;
						if (rsQueEventoSobrevivente.next()) {
							nuEventoSobrevivente = rsQueEventoSobrevivente.getBigDecimal(1);
						}

						rsQueEventoSobrevivente.close();

						// Se encontrado, realiza o cancelamento dos eventos duplicados
						if (nuEventoSobrevivente != null) {
							// Atualiza duplicidades, mantendo apenas o evento sobrevivente
							updCancelarEventos = new NativeSql(jdbc);
							updCancelarEventos.appendSql(
									" UPDATE TCSEAG SET CANCELADO = 'S', SINCRONIZAR = 'S' WHERE ");
							// Updates every row of the group except the survivor, using the same
							// filters the survivor was found with. Setting SINCRONIZAR to 'S'
							// flags the cancelled copies for synchronization as well.
							updCancelarEventos.appendSql(" \tNUEVENTO <> :NUEVENTOSOBREVIVENTE ");
							updCancelarEventos.setNamedParameter("NUEVENTOSOBREVIVENTE", nuEventoSobrevivente);
							updCancelarEventos.appendSql(" \tAND CODUSU = :CODUSU ");
							updCancelarEventos.setNamedParameter("CODUSU", dadosEvento.get("CODUSU"));

							for (Entry<String, Object> entry : dadosEvento.entrySet()) {
								String fieldName = entry.getKey();
								if (!"CODUSU".equals(fieldName)) {
									if (jdbc.getDialect() == 1) {
										if ("DESCRABREV,ICALEXP,DESCRLONGA,LOCALEVENTO".indexOf(fieldName) > -1) {
											updCancelarEventos.appendSql(" AND SUBSTRING(").appendSql(fieldName)
													.appendSql(", 1, 4000) = :").appendSql(fieldName);
										} else {
											updCancelarEventos.appendSql(" AND ").appendSql(fieldName).appendSql(" = :")
													.appendSql(fieldName);
										}
									} else {
										updCancelarEventos.appendSql(" AND ").appendSql(fieldName).appendSql(" = :")
												.appendSql(fieldName);
									}
									updCancelarEventos.setNamedParameter(fieldName, entry.getValue());
								}
							}

							updCancelarEventos.executeUpdate();

							NativeSql.releaseResources(updCancelarEventos);
						}

						// The survivor query is released for every group, whether or not an update
						// ran.
						NativeSql.releaseResources(queEventoSobrevivente);
					}
					if (!dadosEventosDuplicados.isEmpty())
						showLog("Todos os eventos duplicados foram cancelados com sucesso!");

				} finally {
					// Closes the JDBC session even when a query or update throws, so the
					// transaction's work does not leave it open.
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	}

	/**
	 * True when the user's ContaSincAgenda was synced at most 720 minutes (12 hours) ago, or when
	 * the user has no such record. False when it was never synced or the sync is older. A sync at
	 * 08:00 checked at 19:30 is 690 minutes old and gives true; checked at 20:01 it is 721 minutes
	 * and gives false.
	 */
	public static boolean sincronizacaoEmDia(BigDecimal codUsu) throws Exception {

		SessionHandle hnd = null;
		try {

			// This method opens its own session and closes it in the finally block, so it needs
			// none from the caller.
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				PersistentLocalEntity contaSincAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda",
						codUsu);
				DynamicVO contaSincAgendaVO = (DynamicVO) contaSincAgendaEntity.getValueObject();
				Timestamp lastDtSinc = contaSincAgendaVO.asTimestamp("DHULTSINCAGENDA");

				// Se a conta preferencial do usário nunca foi sincronizada retorna false
				if (lastDtSinc == null) {
					return false;
				}

				Timestamp now = new Timestamp(System.currentTimeMillis());
				long tempoDaUltimaSincronizacao = TimeUtils.getDifferenceInMinutes(now, lastDtSinc);

				if (tempoDaUltimaSincronizacao <= 720) {
					return true;
				}

			} catch (FinderException e) {
				// ContaSincAgenda não encontrada. Se não existe registro relacionado ao usuário
				// é pq ele não tem conta relacionada (preferencial) a ele.

				return true;
			}
			return false;

		} finally {
			JapeSession.close(hnd);
		}

	}

	public static void sincronizarAgenda(final PersistentLocalEntity contaAgendaEntity, boolean requisitarAgenda,
			SessionHandle hnd) throws Exception {

		// Uses the mge.os.nome.padrao.agenda.sinc parameter as the default calendar name and
		// delegates to the four-argument form.
		String nomePadraoAgenda = (String) MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");

		sincronizarAgenda(contaAgendaEntity, requisitarAgenda, nomePadraoAgenda, hnd);
	}

	public static void sincronizarAgenda(final PersistentLocalEntity contaAgendaEntity, boolean requisitarAgenda,
			final String nomePadraoAgenda, final SessionHandle hnd) throws Exception {

		final DynamicVO contaAgendaVO = (DynamicVO) contaAgendaEntity.getValueObject();

		// 'M' sends the account to the Office client. Any other value takes the Google path. The
		// Office call sits outside the try below, so its exceptions reach the caller unchanged.
		if ("M".equals(contaAgendaVO.getProperty("SINCAGENDA"))) {
			OAuthProvider provider = OAuthProviderOffice.getInstance();

			CalendarAcountData contaAgenda = new CalendarAcountData(contaAgendaVO);

			OfficeCalendarAcess office = new OfficeCalendarAcess(provider.getAppId(), provider.getAppSecret(),
					provider.getTokenLocatorUrl());

			office.synchronizeCalendar(contaAgenda);

		} else {
			try {

				final BigDecimal codUsuSnk = contaAgendaVO.asBigDecimal("CODUSU");
				String idAgenda = contaAgendaVO.asString("IDSINCAGENDA");
				String emailEnviado = contaAgendaVO.asString("EMAILENVIADO");
				String token = contaAgendaVO.asString("TOKEN");
				String refreshToken = contaAgendaVO.asString("REFRESHTOKEN");

				// Inicializações
				GoogleCalendarSync googleCalendar = new GoogleCalendarSync(codUsuSnk, token, refreshToken);

				// The handler runs only when the Google client creates a new calendar rather than
				// loading the one in IDSINCAGENDA.
				googleCalendar.createOrLoadCalendar(idAgenda, nomePadraoAgenda, emailEnviado,
						new GoogleCalendarSync.CalendarHandler() {

							@Override
							public void onCreated(final String calendarID) throws Exception {
								hnd.execWithTX(new TXBlock() {

									@Override
									public void doWithTx() throws Exception {

										// Clears the last-sync time and stores the new calendar
										// id. A null DHULTSINCAGENDA is what sincronizacaoEmDia
										// reads as never synchronized.
										contaAgendaVO.setProperty("DHULTSINCAGENDA", null);
										contaAgendaVO.setProperty("IDSINCAGENDA", calendarID);
										contaAgendaEntity.setValueObject((EntityVO) contaAgendaVO);

										JdbcWrapper jdbc = null;
										try {
											EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
											jdbc = dwfEntityFacade.getJdbcWrapper();
											NativeSql updateTCSEAG = new NativeSql(jdbc);
											// Drops every event's link to the old remote calendar
											// and flags all of the user's events for
											// synchronization, so the following sendEvents pushes
											// them to the new calendar.
											updateTCSEAG.appendSql(" UPDATE TCSEAG SET");
											updateTCSEAG.appendSql(" \tIDSINC = NULL,");
											updateTCSEAG.appendSql("\tDHALTERSINC = NULL,");
											updateTCSEAG.appendSql("\tSINCRONIZAR = 'S'");
											updateTCSEAG.appendSql(" WHERE CODUSU = :CODUSU");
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

				// Local events are sent first. When requisitarAgenda is set, remote events are
				// retrieved afterwards and a second send follows.
				googleCalendar.sendEvents();
				if (requisitarAgenda) {
					googleCalendar.retrieveEvents();
					googleCalendar.sendEvents();
				}

			} catch (ServiceException e) {

				// A ServiceException is swallowed; its stack trace is printed only in debug mode.
				if (debugMode) {
					e.printStackTrace();
				}

			} catch (SocketException e) {

				// A SocketException is the only failure on this path that reaches the caller,
				// wrapped in an IllegalStateException with a user-facing message.
				IllegalStateException error = new IllegalStateException(
						"Não foi possível conectar com o Google Calendar. Tente novamente mais tarde.", e);
				throw error;

			} catch (Exception e) {
				// Any other failure is logged to standard output and swallowed, so the caller sees
				// the sync as finished.
				System.out.println("[Erro ao sincronizar agenda] " + e.getMessage());
				if (debugMode) {
					e.printStackTrace();
				}

			}
		}

	}
}

/*
 * Scheduled job that sends boletos through bank APIs, but only when a count query finds at least
 * one qualifying account. When it does, onTime runs four steps in order: install a synthetic "SUP"
 * authentication, re-verify the registro base when needed, call ApiBancosHelper.setup, and send
 * boletos through ApiBancosHelper. Each of the last three steps opens its own low-priority
 * JapeSession with timeout disabled. Exceptions inside those three steps are caught and printed,
 * so a failure in one does not stop the later ones. The fields executa and registroBaseVerificado
 * persist between ticks on the same instance.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class RemessaAPIScheduledAction implements ScheduledAction {
	/**
	 * Starts true so the first tick verifies the registro base unconditionally; the finally blocks
	 * of all three session steps set it to false, even on failure.
	 */
	private Boolean executa = true;
	/**
	 * Read once when the instance is built and not refreshed afterwards here.
	 */
	private String registroBaseAtual = RegistroBaseHelper.getRegistroBase().toString();
	/**
	 * Holds the value returned by the last ApiBancosHelper.verificarRegistroBase call, used to
	 * detect a change on later ticks.
	 */
	private String registroBaseVerificado = registroBaseAtual;

	@Override
	public void onTime(ScheduledActionContext ctx) {
		// If canStart throws its IllegalArgumentException, nothing else runs and the exception
		// leaves onTime.
		if (canStart()) {
			registrarAuthenticationInfo();
			verificaRegistroBase();
			setupApiBancos();
			enviaBoletosApiBanco();
		}
	}

	/**
	 * Builds an id string of the form millis:0:hashCode, hashes that string into an Integer, and
	 * makes a "SUP" AuthenticationInfo with zero codes current, also storing it and its user id in
	 * JapeSessionContext for the helpers called afterwards.
	 */
	private void registrarAuthenticationInfo() {
		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(this.hashCode());
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}

	private void verificaRegistroBase() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								// Verifies on the first run, or when the current registro base
								// differs from the last verified one; for example, verified "A"
								// and current "B" triggers verification and stores its result.
								if (executa || !RegistroBaseHelper.getRegistroBase().toString().equals(registroBaseVerificado)) {
									registroBaseVerificado = ApiBancosHelper.verificarRegistroBase(jdbc);
								}
							} catch (Exception ex) {
								// DataNotFoundFilter is not printed but is still rethrown below,
								// like any other failure.
								if (!(ex instanceof GeracaoRemessaHelper.DataNotFoundFilter)) {
									ex.printStackTrace();
								}
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07212", new JapeSession.CanceledTransactionException());
							} finally {
								// Runs even when verification failed, so a failed first check is
								// retried only once the registro base changes.
								executa = false;
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * ApiBancosHelper.setup runs inside an open session but not inside a transaction block, unlike
	 * the other two steps.
	 */
	private void setupApiBancos() {
		JapeSession.SessionHandle handle = null;
		try {
			handle = JapeSession.open();
			handle.setPriorityLevel(JapeSession.LOW_PRIORITY);
			handle.setCanTimeout(false);
			try {
				ApiBancosHelper.setup();
			} catch (Exception ex) {
				if (!(ex instanceof GeracaoRemessaHelper.DataNotFoundFilter)) {
					ex.printStackTrace();
				}
				throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07212", new JapeSession.CanceledTransactionException());
			} finally {
				this.executa = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (handle != null) {
				JapeSession.close(handle);
			}
		}
	}

	private void enviaBoletosApiBanco() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								// Failures from sending are only printed, so the transaction is
								// not canceled by them; only failures getting the facade or
								// opening the JDBC session reach the outer catch.
								try {
									ApiBancosHelper.enviaBoletosApiBanco(dwfFacade, jdbc);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} catch (Exception ex) {
								if (!(ex instanceof GeracaoRemessaHelper.DataNotFoundFilter)) {
									ex.printStackTrace();
								}
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07212", new JapeSession.CanceledTransactionException());
							} finally {
								executa = false;
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Counts TSICTA rows with an API bank id, STATUSAPI 'S', TIPOBOLETO 'R' or 'B' and
	 * TIPOAPIBOLETO 'B'. For example, QTD 3 gives true and 0 gives false. A failing query is
	 * printed and yields false, while a failure opening the session is wrapped, with its cause, in
	 * an IllegalArgumentException.
	 */
	private boolean canStart() {
		JdbcWrapper jdbc = null;
		NativeSql queStart = null;
		try {
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				queStart = new NativeSql(jdbc);
				queStart.appendSql("SELECT COUNT(1) QTD FROM TSICTA WHERE IDAPIBANCO IS NOT NULL AND STATUSAPI = 'S' AND (TIPOBOLETO = 'R' OR TIPOBOLETO = 'B') AND TIPOAPIBOLETO = 'B'");
				ResultSet rs = null;
				int contador = 0;
				try {
					rs = queStart.executeQuery();
					if (rs.next()) {
						contador = rs.getInt("QTD");
					} else {
						return false;
					}
					return (contador > 0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
				// Reached only when executing or reading the query threw.
				return false;
			} catch (Exception e) {
				IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: Gerador do arquivo de remessa bancário"));
				error.initCause(e);
				e.printStackTrace();
				throw error;
			}
		} finally {
			// Runs on every path, including the early returns, releasing the query before the JDBC
			// session.
			NativeSql.releaseResources(queStart);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}

/*
 * Holds one process-wide version-status record, fetched by load() and read back through isLoaded()
 * and getStatusVersao(). load() opens a JDBC session from the DWF facade, reads the installed
 * binary info over that connection and looks up the status for its version. All three methods
 * share the MONITOR lock, so a reader never sees a load half-done. getStatusVersao() returns null
 * until a load() has succeeded.
 */
package br.com.meldaria.modelcore.util.internal;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.ConsultaStatusVersao;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

public class StatusVersaoManager {

	private static StatusVersaoManager instance;

	/**
	 * Stays null until load() succeeds; a failed load leaves the earlier value in place.
	 */
	private ConsultaStatusVersao.StatusVersao statusVersao;

	private final Object MONITOR = new Object();

	private StatusVersaoManager() {
	}

	public static StatusVersaoManager getInstance() {
		if (instance == null) {
			instance = new StatusVersaoManager();
		}
		return instance;
	}

	public boolean isLoaded() {
		synchronized (MONITOR) {
			return statusVersao != null;
		}
	}

	public ConsultaStatusVersao.StatusVersao getStatusVersao() {
		synchronized (MONITOR) {
			return statusVersao;
		}
	}

	public void load() throws Exception {
		synchronized (MONITOR) {
			JdbcWrapper jdbc = null;
			SystemBinaryInfo binInfo = null;
			try {
				EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
				jdbc = dwf.getJdbcWrapper();
				jdbc.openSession();

				binInfo = EnvironmentUtil.getSystemBinaryInfo(jdbc.getConnection());

				statusVersao = ConsultaStatusVersao.loadStatusVersao(binInfo.getSkwVersion());
			} catch (Exception e) {
				// The message depends on how far the try got: binInfo is still null if the session
				// or binary-info lookup failed, so the version can only be named once it was read.
				String msg = null;
				if (binInfo != null) {
					msg = new StringBuilder("Erro ao buscar status da versão ").append(binInfo.getSkwVersion()).toString();
				} else {
					msg = "Informações da versão instalada não foram encontradas!";
				}
				throw new Exception(msg, e);
			} finally {
				// Runs on success and on failure, so the session opened above is closed even when
				// the lookup throws; jdbc is still null if the failure came before getJdbcWrapper
				// returned.
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
}

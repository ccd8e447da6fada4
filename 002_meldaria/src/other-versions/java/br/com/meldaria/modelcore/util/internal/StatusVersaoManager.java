/*
 * Keeps one lazily created manager that caches the version status for the installed system
 * version. load opens a JDBC session from the DWF facade, reads the system binary info and stores
 * the status returned for that version. isLoaded and getStatusVersao read the cache, and all three
 * methods share the MONITOR lock, so readers never see a load that is still running.
 */
package br.com.meldaria.modelcore.util.internal;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.ConsultaStatusVersao;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class StatusVersaoManager {
	private static StatusVersaoManager instance;
	private ConsultaStatusVersao.StatusVersao statusVersao;
	private final Object MONITOR = new Object();

	private StatusVersaoManager() {}

	public static StatusVersaoManager getInstance() {
		if (instance == null)
			instance = new StatusVersaoManager();

		return instance;
	}

	public boolean isLoaded() {
		synchronized(MONITOR) {
			return statusVersao != null;
		}
	}

	public ConsultaStatusVersao.StatusVersao getStatusVersao() {
		synchronized(MONITOR) {
			return statusVersao;
		}
	}

	public void load() throws Exception {
		synchronized(MONITOR) {
			JdbcWrapper jdbc = null;
			SystemBinaryInfo binInfo = null;
			try {
				EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
				jdbc = dwf.getJdbcWrapper();
				jdbc.openSession();
				binInfo = EnvironmentUtil.getSystemBinaryInfo(jdbc.getConnection());
				// The assignment is the last step, so a failed load keeps any earlier status.
				statusVersao = ConsultaStatusVersao.loadStatusVersao(binInfo.getSkwVersion());
			} catch (Exception e) {
				String msg = null;
				// binInfo shows which step failed: null means the binary info could not be read,
				// otherwise the status lookup for that version failed.
				if (binInfo != null) {
					msg = "Erro ao buscar status da versão " + binInfo.getSkwVersion();
				} else {
					msg = "Informações da versão instalada não foram encontradas!";
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00754", new Exception(msg, e));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
}

/*
 * Records a top-importance system notice while the SAS connection check fails, provided SAS is
 * present and more than a minute has passed since the last completed pass. ultimaExecucao is
 * static, so the throttle is shared by every instance. It is stamped only after a pass finishes
 * without an exception. The shown code only creates this notice and has no path that removes it.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SystemMessages;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Classe emissora de avisos da conexão com o SAS
 *
 */
public class SASConnectionAviso implements IAvisoSistema {
	/**
	 * Identificador do aviso
	 */
	private final String ID_AVISO = "SYS_SAS_MESSAGE";
	
	/**
	 * Intervalo mínimo em minutos antes do próximo aviso
	 */
	private static final long INTERVALO_MINUTOS = 1;

	/**
	 * Timestamp da última execução
	 */
	private static Timestamp ultimaExecucao;

	@Override
	public void executar() throws Exception {
		// Both guards return before any session opens, so skipped calls leave ultimaExecucao
		// untouched.
		if (!MGEUtils.isSasPresent()) return;
		if (!canRun()) return;

		JapeSession.SessionHandle hndl = null;

		try {
			hndl = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[]{ID_AVISO});

			if (!SASComm.isConnectionOK()) {
				// Only the size of the result is used: a notice is created just when no row
				// carries this identifier, which avoids duplicates on repeated failures.
				Collection avisos = dwfEntityFacade.findByDynamicFinder(finderAviso);

				if (avisos.size() == 0) {
					DynamicVO avisoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "SAS");
					avisoVO.setProperty("DESCRICAO", SystemMessages.getSasDisconected());
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.ALTISSIMA.getValue());
					dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			// The stamp sits at the end of the try block, so a pass that throws is not recorded
			// and the next call retries at once.
			updateUltimaExecucao();
		} finally {
			JapeSession.close(hndl);
		}
	}

	/**
	 * Atualiza o timestamp da última execução
	 */
	private synchronized void updateUltimaExecucao() {
		ultimaExecucao = new Timestamp(System.currentTimeMillis());
		// notifyAll wakes any threads waiting on this instance's monitor.
		notifyAll();
	}

	/**
	 * Verifica a necessidade de execução com base no intervalo definido
	 * @return true se puder executar novamente
	 */
	private boolean canRun() {
		if (ultimaExecucao == null) return true;
		// The difference must exceed one minute as reported by TimeUtils; a difference of exactly
		// 1 skips.
		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) {
			return true;
		} else {
			return false;
		}
	}
}

package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

/**
 * Listener que executa na visão de notas, para aplicar as regras da central de certificados de notas se houver
 * 
 */
public class CabecalhoNotaFinderListener implements FinderListener {

	/**
	 * Certification rules filter the TGFCAB query only when a user is logged in and the session
	 * does not set IGNORAR_REGRAS. Without a user, the finder runs unfiltered.
	 */
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null && !JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, false)) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", finder, codUsuarioLogado);
		}
	}

}

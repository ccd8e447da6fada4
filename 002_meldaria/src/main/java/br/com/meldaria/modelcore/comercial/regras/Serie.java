/*
 * Runs ControleSerieHelper's serial checks on the new header VO before an update. The
 * series-quantity check runs unless the session property isNotValidarSerie is true. The
 * stock-of-series check runs afterwards unless validarEstoqueSerieDesmonte is false.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class Serie extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

        // Verifica se pode validar a serie
        boolean isNotValidarSerie = ((Boolean) JapeSession.getProperty("br.com.mgeprod.isNotValidarSerie", Boolean.valueOf(false))).booleanValue();
        if (!isNotValidarSerie) {
        	ControleSerieHelper.validarQtdSeries(cabVO, dwfEntityFacade);
        }
        // Defaults to true, unlike the flag above, so callers must set it to false to skip this
        // check.
        boolean isValidarSerie = JapeSession.getPropertyAsBoolean("br.com.mgeprod.validarEstoqueSerieDesmonte", true);
        if (isValidarSerie) {
        	ControleSerieHelper.validarEstoqueSerie(cabVO, dwfEntityFacade);
        }
	}
}

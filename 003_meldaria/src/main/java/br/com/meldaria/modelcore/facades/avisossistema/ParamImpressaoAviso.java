/*
 * Keeps one stored system notice in step with two server-printing parameters and a parameter that
 * turns the notice on or off. executar is throttled by shouldBeRun through the instance field
 * ultimaExecucao, which the finally block stamps whenever the try block is entered. When neither
 * printing flag is on, or notices are turned off, every stored notice with this identifier is
 * removed. Otherwise an HTML description naming the active parameters is built, and a notice is
 * created only if none with the identifier exists yet.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Classe emissora de aviso da impressão no servidor
 *
 */
public class ParamImpressaoAviso implements IAvisoSistema {
	/**
	 * Identificador do aviso
	 */
	private final String ID_AVISO = "SYS_PARAM_IMP_SERV";
	
	/**
	 * Intervalo mínimo em minutos antes do próximo aviso
	 */
	private static final long INTERVALO_MINUTOS = 60;

	/**
	 * Timestamp da última execução
	 */
	private Timestamp ultimaExecucao;

	@Override
	public void executar() throws Exception {
		// hndl stays null until the session opens, so a call that returns or fails earlier passes
		// null to JapeSession.close in finally.
		JapeSession.SessionHandle hndl = null;

		try {
			boolean avisa = (Boolean) MGECoreParameter.getParameter("mge.avisa.impressao.servidor");
			if (!shouldBeRun()) return;

			hndl = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// The same finder matches each AvisoSistema row whose IDENTIFICADOR equals ID_AVISO
			// and serves both for removal and for lookup.
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[]{ID_AVISO});

			boolean impNotaServ = (Boolean) MGECoreParameter.getParameter("com.imprimir.nota.servidor");
			boolean impBoletoServ = (Boolean) MGECoreParameter.getParameter("fin.imprimir.boleta.servidor");

			// Removal is taken when both printing flags are off or when avisa is false; for
			// example, nota on, boleto off and avisa off still removes the notice.
			if ((!impBoletoServ && !impNotaServ) || !avisa) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				StringBuilder descricaoHtml = new StringBuilder();
				descricaoHtml.append("O sistema permite que notas e boletos sejam impressos de maneira automática na " +
						"impressora padrão do servidor.");
				descricaoHtml.append("<br/>Existem respectivamente dois parâmetros para habilitar esta funcionalidade, " +
						"e ligá-los desnecessariamente pode comprometer a performance do sistema e dar a percepção  " +
						"de que as rotinas de impressões não estão funcionando.");
				descricaoHtml.append("<br/><br/>");
				// solucao starts with the plural wording for two parameters and is replaced by the
				// singular text when only one flag is on.
				String solucao = "Verifique se é realmente necessário que estes parâmetros estejam ligados, e caso " +
						"não sejam é altamente recomendável desligá-los, pois eles podem causar lentidão em algumas " +
						"rotinas do sistema.<br/>Caso a impressão no servidor seja realmente utilizada você pode evitar que " +
						"essa notificação apareça configurando o parâmetro 'AVISAIMPRESSERV'";

				if (impBoletoServ && impNotaServ) {
					descricaoHtml.append("<br/><br/>Ambos os parâmetros estão ligados:<br/>");
				} else {
					descricaoHtml.append("<br/><br/>Apenas o seguinte parâmetro está ligado:<br/><br/>");
					solucao = "Verifique se é realmente necessário que este parâmetro esteja ligado, e caso não seja é " +
							"altamente recomendável desligá-lo, pois ele pode causar lentidão em algumas rotinas do " +
							"sistema.<br/>Caso a impressão no servidor seja realmente utilizada você pode evitar que " +
							"essa notificação apareça configurando o parâmetro 'AVISAIMPRESSERV'";
				}
				// Each active flag adds its own list item, so one or two items follow the heading
				// chosen above.
				if (impNotaServ) {
					descricaoHtml.append("<li>Impressão de nota no servidor (chave: IMPRNOTASERV)</li>");
				}
				if (impBoletoServ) {
					descricaoHtml.append("<li>Impressão de boleto no servidor (chave: IMPBOLSERV)</li>");
				}

				DynamicVO avisoVO = null;
				// A failing lookup is swallowed and leaves avisoVO null, which makes the code
				// below create a new notice.
				try {
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						avisoVO = avisos.iterator().next();
					}
				} catch (Exception ignored) {}
				// An existing notice is kept as it is, so its description is not rebuilt when the
				// set of active flags changes.
				if (avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "Parametro para impressão no servidor está ligado.");
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", solucao);
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
		} finally {
			// Stamping in finally means a pass that throws still waits the full interval before
			// the next check.
			ultimaExecucao = new Timestamp(System.currentTimeMillis());
			JapeSession.close(hndl);
		}
	}

	/**
	 * Verifica a necessidade de execução com base no intervalo definido
	 * @return true se puder executar novamente
	 */
	private boolean shouldBeRun() {
		// The first call on an instance always runs; after that the strict comparison needs more
		// than 60 minutes, so exactly 60 still skips.
		if (ultimaExecucao == null) return true;
		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) {
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Lists the licensed products whose expiration, taken from SASComm.getExpireDates, falls within
 * the configured number of days. It keeps one AvisoSistema record keyed SYS_LICENSASAS in step
 * with that list. The record is removed when no product qualifies, and created when some qualify
 * and none exists yet. Runs are throttled by ultimaExecucao through shouldBeRun. A null expiration
 * map returns early without updating that timestamp, so the next call tries again. The Jape
 * session is closed in finally.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class LicencaSASAviso implements IAvisoSistema {
	
	private final String ID_AVISO = "SYS_LICENSASAS";
	private static final long INTERVALO_MINUTOS = 1440;
	/**
	 * Upper bound for the stored description; longer text is cut to 1997 characters plus "...".
	 */
	private static final int DESCRICAO_MAXLENGTH = 2000;
	/**
	 * Null until the first complete pass and set only at its end. Each instance keeps its own
	 * value, so each instance throttles on its own.
	 */
	private Timestamp ultimaExecucao;

	@Override
	public void executar() throws Exception {
		
		JapeSession.SessionHandle hndl = null;
		if (!shouldBeRun())
			return;
		
		try {
			hndl = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });

			// The parameter is read as a BigDecimal and intValue drops any fraction, so 30.9
			// behaves as 30.
			BigDecimal numDias = (BigDecimal) MGECoreParameter.getParameter("global.dias.msg.licenca.sas");
			int numDiasMostraTela = numDias.intValue();

			long now = System.currentTimeMillis();
			SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
			Map<String, Date> expireProduct = SASComm.getExpireDates();
			if (expireProduct == null) {
				System.out.println("Erro ao executar rotina de verificação (aviso de sistema) de licenças de módulos (SAS), não foi possível obter lista de licenças.");
				return;
			}

			StringBuilder descricaoHtml = new StringBuilder();
			int qtdExpirando = 0;
			for (String descrProd : expireProduct.keySet()) {
				Date expire = expireProduct.get(descrProd);
				// A product is listed when dif is below numDiasMostraTela. With the parameter at
				// 30, a dif of 10 qualifies and a dif of 30 does not.
				int dif = TimeUtils.getDifference(new Timestamp(expire.getTime()), new Timestamp(now), false);
				
				if (dif < numDiasMostraTela) {
					descricaoHtml.append("<br/><br/><b>Produto: </b>");
					descricaoHtml.append(descrProd);
					descricaoHtml.append("<br/><b>Data: </b>");
					descricaoHtml.append(formater.format(expire));
					descricaoHtml.append("<br/><b>Dias: </b>");
					descricaoHtml.append(dif);
					
					qtdExpirando++;
				}
			}
			
			// No qualifying product means the notice is deleted rather than left with stale
			// entries.
			if (qtdExpirando == 0) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				String titulo = null;
				// The title and intro switch between singular and plural. The intro is inserted at
				// index 0 so it comes before the per-product entries built in the loop.
				if (qtdExpirando == 1) {
					titulo = "Um módulo do sistema está com a licença prestes a expirar ou já expirada.";
					descricaoHtml.insert(0, "Isto pode fazer com que alguns itens de menu e telas do sistemas fiquem indisponíveis. Informações sobre a licença:");
				} else {
					titulo = "Alguns módulos do sistema estão com a licença prestes a expirar ou já expiradas.";
					descricaoHtml.insert(0, "Isto pode fazer com que alguns itens de menu e telas do sistemas fiquem indisponíveis. Detalhes das licenças:");
				}
				
				DynamicVO avisoVO = null;
				try {
					@SuppressWarnings("unchecked")
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						avisoVO = (DynamicVO) avisos.iterator().next();
					}
				} catch (Exception e) {}
				// Lookup errors are swallowed, so a failure here leads to creating a record. An
				// existing record keeps its old title and description.
				if (avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", titulo);
					
					// A 2050-character text becomes replace(1997, 2050, "..."), giving exactly
					// 2000 characters. This cap is applied only when a record is being created.
					if (descricaoHtml.length() > DESCRICAO_MAXLENGTH)
						descricaoHtml.replace((DESCRICAO_MAXLENGTH-3), descricaoHtml.length(), "...");
					
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", "O administrador do sistema deve entrar em contato com fornecedor do sistema com o consultor responsável e solicitar uma nova licença.");
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.ALTA.getValue());
					
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			ultimaExecucao = new Timestamp(System.currentTimeMillis());

		} finally {
			JapeSession.close(hndl);
		}
	}
	
	private boolean shouldBeRun() {
		if (ultimaExecucao == null) {
			return true;
		}
		
		// The difference must be strictly greater than 1440 minutes, so a call exactly one day
		// after the last run still skips.
		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > LicencaSASAviso.INTERVALO_MINUTOS) {
			return true;
		}
		return false;
	}

}

/*
 * Compares the JVM default locale with pt_BR and keeps a SYS_LOCALE notice in step with the
 * result. A match deletes the notice; any other locale creates the record if none exists. executou
 * is static, so once any instance completes a pass, every instance of the class skips later calls.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;
import java.util.Locale;

public class LocaleAviso implements IAvisoSistema {

	private final String ID_AVISO = "SYS_LOCALE";
	private final String DEFAULT_LOCALE = "pt_BR";
	private static boolean executou = false;

	@Override
	public void executar() throws Exception {
		if (executou) return;
		
		JapeSession.SessionHandle hndl = null;
		
		try {
			hndl = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });
			
			// Locale.toString gives forms such as "pt_BR". A bare "pt" or a locale with a variant
			// does not equal DEFAULT_LOCALE and raises the notice.
			String locale = Locale.getDefault().toString();
			if (DEFAULT_LOCALE.equals(locale)) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				DynamicVO avisoVO = null;
				try {
					@SuppressWarnings("unchecked")
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						avisoVO = avisos.iterator().next();
					}
				} catch (Exception e) {}
				
				if (avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "As configurações regionais do sistema operacional está incorreta");
					avisoVO.setProperty("DESCRICAO", "A localização padrão deve ser 'pt_BR' (Português do Brasil), quando o sistema não está com esta configuração algumas telas podem apresentar problemas de acentuação e caracteres estranhos, além de erros em relatórios.");
					avisoVO.setProperty("SOLUCAO", "Verifique a configuração regional do sistema operacional do servidor que está rodando o sistema.");
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					// This notice is stored with MEDIA importance, while the other notices shown
					// here use ALTA.
					avisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
					
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			
			executou = true;
		} finally {
			JapeSession.close(hndl);
		}
		
	}

}

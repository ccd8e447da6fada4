/*
 * Stamps each barcode row with the current user and time on insert and update, after checking that
 * any unit given in CODVOL is allowed for the product.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Collection;

@SuppressWarnings("serial")
public class CodigoBarrasListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cbVO = (DynamicVO) event.getVo();
		atualizaDadosAltaracao(cbVO);		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cbVO = (DynamicVO) event.getVo();
		atualizaDadosAltaracao(cbVO);		
	}
	
	/**
	 * A blank CODVOL skips the unit check. A unit equal to the product's own CODVOL passes, and
	 * any other unit must exist as a VolumeAlternativo row for the same CODPROD. Example: product
	 * unit UN and barcode unit CX with no CX row raises the exception. CODUSU and DHALTER are set
	 * only after the check passes and overwrite whatever the caller sent.
	 */
	private void atualizaDadosAltaracao(DynamicVO cbVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String codVol = cbVO.asString("CODVOL");
		if (StringUtils.getEmptyAsNull(codVol) != null) {
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", cbVO.getProperty("CODPROD"));
			if (!codVol.equals(produtoVO.asString("CODVOL"))) {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Collection<?> unidadesAlternativas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?", new Object[]{cbVO.getProperty("CODPROD"), codVol}));
				if (unidadesAlternativas.isEmpty()) {
					throw new Exception("A unidade alternativa '" + codVol + "' não está cadastrada para este produto. Cadastre-a primeiro na aba Unidades Alternativas.");
				}
			}
		}
		
		cbVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		cbVO.setProperty("DHALTER", TimeUtils.getNow());
	}

}

/*
 * Before a route-state row of an electronic manifest is saved, this checks it against the
 * manifest. On insert it first sets ORDEM from ManifestoEletronicoUtils, using the trip (NUVIAG)
 * and manifest sequence (SEQMDFE), and then validates. On update it validates only when CODUF
 * changes. The validation loads the state and the manifest by primary key through the DWF facade
 * and rejects a state equal to the manifest's unloading UF.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.mdfe.ManifestoEletronicoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class UFsPercursoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// ORDEM is assigned before validation, so it is already set even though a failed
		// validation still aborts the insert.
		vo.setProperty("ORDEM", ManifestoEletronicoUtils.getOrdemPercurso(vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE")));
		validarUf(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		// Updates that leave CODUF untouched skip the three entity lookups entirely.
		if(modFields.isModifing("CODUF")) {
			DynamicVO vo = (DynamicVO) event.getVo();
			validarUf(vo);
		}
	}

	private void validarUf(DynamicVO ufsPercursoVO) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { ufsPercursoVO.asBigDecimal("NUVIAG") });
		DynamicVO unidadeFederativaPercursoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa",
				new Object[] { ufsPercursoVO.asBigDecimal("CODUF") });

		DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto",
				new Object[] { ufsPercursoVO.asBigDecimal("NUVIAG"), ufsPercursoVO.asBigDecimal("SEQMDFE") });
		
		// The state row's UF text is compared with the UF reached through the manifest's
		// UnidadeFederativa reference. A match aborts the save with a plain Exception carrying the
		// message below.
		if (unidadeFederativaPercursoVO.asString("UF").equals(manifestoVO.asString("UnidadeFederativa.UF"))) {
			throw new Exception("A UF não pode ser igual a UF de descarregamento.");
		}
	}
}

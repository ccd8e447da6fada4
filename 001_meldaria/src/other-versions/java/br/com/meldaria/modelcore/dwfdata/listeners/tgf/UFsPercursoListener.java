/*
 * Assigns each route-state row of an electronic manifest its order, and rejects a route state
 * equal to the manifest's unloading state. Insert fills ORDEM from ManifestoEletronicoUtils using
 * NUVIAG and SEQMDFE, then validates. Update re-validates only when CODUF changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.mdfe.ManifestoEletronicoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class UFsPercursoListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// ORDEM is always overwritten on insert, so any value the caller sends is discarded.
		vo.setProperty("ORDEM", ManifestoEletronicoUtils.getOrdemPercurso(vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE")));

		validarUf(vo);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		// Changes to other columns skip the UF check, because only CODUF affects its outcome.
		if ((modFields.isModifing("CODUF"))) {
			DynamicVO vo = (DynamicVO) event.getVo();

			validarUf(vo);
		}
	}

	private void validarUf(DynamicVO ufsPercursoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { ufsPercursoVO.asBigDecimal("NUVIAG") });
		DynamicVO unidadeFederativaPercursoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { ufsPercursoVO.asBigDecimal("CODUF") });
		DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { ufsPercursoVO.asBigDecimal("NUVIAG"), ufsPercursoVO.asBigDecimal("SEQMDFE") });

		// Compares the route state's UF code with the UF reached through the manifest's
		// UnidadeFederativa reference; equal values are refused.
		if (unidadeFederativaPercursoVO.asString("UF").equals(manifestoVO.asString("UnidadeFederativa.UF")))
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05350", new Exception("A UF não pode ser igual a UF de descarregamento."));
	}
}

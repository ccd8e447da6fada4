/*
 * Validates ISS rate records on insert and update and keeps an audit trail of them. Both inserts
 * and updates check the municipal tax code pairing, the city and the no-calculation flag. CODLST
 * is checked on insert, and on update only if it changed. Each insert, update and delete then
 * writes a "HistoricoAliquotaIss" row stamped with the current time and the current user's name.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ServicoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Iterator;

public class AliquotaISSListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliqISSVO = (DynamicVO) event.getVo();
		
		// Each validation throws on failure, so the history row is created only once all of them
		// pass.
		validarCodTribMunicipio(aliqISSVO);
		validarCidade(aliqISSVO);
		validaNaoCalcula(aliqISSVO);

		ServicoUtils.validarTipoServicoAnalitico(aliqISSVO.asBigDecimal("CODLST"));
		
		gerarHistoricoAliquotaISS(aliqISSVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO aliqISSVO = (DynamicVO) event.getVo();
		validarCodTribMunicipio(aliqISSVO);
		validarCidade(aliqISSVO);
		validaNaoCalcula(aliqISSVO);
		// The CODLST check runs only when the field is being changed, so an existing value is not
		// checked again on unrelated edits.
		if (event.getModifingFields().isModifing("CODLST")) {
			ServicoUtils.validarTipoServicoAnalitico(aliqISSVO.asBigDecimal("CODLST"));
		}
		// History on update takes the old VO, recording the values that this change replaces.
		gerarHistoricoAliquotaISS((DynamicVO) event.getOldVO());
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliqISSVO = (DynamicVO) event.getVo();

		// Delete runs no validation and records the row being removed.
		gerarHistoricoAliquotaISS(aliqISSVO);
	}

	private void validaNaoCalcula(DynamicVO vo) throws Exception {
		// CODTRIBISS 0 or 1 cannot be combined with NAOCALCULA set to true. For example,
		// CODTRIBISS 1 with NAOCALCULA true raises CORE_E06880, while CODTRIBISS 2 with the same
		// flag passes.
		if ((vo.asInt("CODTRIBISS") == 0 || vo.asInt("CODTRIBISS") == 1) && vo.asBoolean("NAOCALCULA")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06880", new Exception(
					"Cód. Tributação ISS não pode ser do tipo tributado enquanto o campo 'Não Calcula' é igual a 'Sim'."));
		}
	}

	private void validarCidade(DynamicVO aliqISSVO) throws Exception {
		if (aliqISSVO.asInt("CODCID") == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04541", new Exception("Cidade não pode ser zero."));
		}
	}
	
	private void validarCodTribMunicipio(DynamicVO vo) {
		// An empty CODTRIBMUNISS counts as absent. Only when it is filled are CODEMP and CODPROD
		// required, and a missing value reads as zero and so fails.
		String codTribMun = StringUtils.getEmptyAsNull(vo.asString("CODTRIBMUNISS"));

		if (codTribMun != null) {
			BigDecimal codEmp = vo.asBigDecimalOrZero("CODEMP");

			if (codEmp.intValue() == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04542", new IllegalStateException(
						"Código da Empresa é obrigatório quando informando o campo Cód. de Tributação do Município."));
			}

			BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");

			if (codProd.longValue() == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04543", new IllegalStateException(
						"Código do Produto é obrigatório quando informando o campo Cód. de Tributação do Município."));
			}
		}

	}

	private void gerarHistoricoAliquotaISS(DynamicVO originalVO) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { AuthenticationInfo.getCurrent().getUserID() });
		DynamicVO histVO = converterParaHistoricoAliquota(originalVO);
		// USUARIO stores the login's name as text, found by looking up the current user ID in
		// "Usuario".
		histVO.setProperty("ID", null);
		histVO.setProperty("DHALTER", TimeUtils.getNow());
		histVO.setProperty("USUARIO", usuVO.asString("NOMEUSU"));
		entityFacade.createEntity("HistoricoAliquotaIss", (EntityVO) histVO);
	}

	private DynamicVO converterParaHistoricoAliquota(DynamicVO originalVO) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		// Only the fields that the history entity declares are copied from the source record.
		DynamicVO cloneVO = (DynamicVO) dwf.getDefaultValueObjectInstance("HistoricoAliquotaIss");

		Iterator<?> ite = originalVO.iterator();

		while (ite.hasNext()) {
			VOProperty voProperty = (VOProperty) ite.next();

			String fieldName = voProperty.getName();
			if (cloneVO.containsProperty(fieldName)) {
				cloneVO.setProperty(fieldName, voProperty.getValue());
			}
		}

		return cloneVO;
	}
}

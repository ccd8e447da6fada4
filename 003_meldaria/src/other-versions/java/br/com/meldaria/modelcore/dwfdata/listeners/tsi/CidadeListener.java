/*
 * Guards city records. On update it forbids changes to city 0, checks the fiscal municipality code
 * CODMUNFIS, and clears the coordinates when the name or UF changes. On insert it rejects a
 * repeated name within the same UF and checks CODMUNFIS. On delete it blocks removal while ISS
 * rates refer to the city, or, when a parameter is on, while partner complements use it as the
 * delivery city. The CODMUNFIS check follows the parameter mgecore.validar.codmunfis.tab.ibge:
 * either validaComTabelaIBGE, which requires a code valid for the table and unique, or a
 * check-digit test.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ValidadorMunicipioDomicilioFiscal;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

public class CidadeListener extends PersistenceEventAdapter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.meldaria.jape.event.EntityHandler#beforeUpdate(br.com.meldaria.jape.core.PersistenceEvent)
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Uses the old CODCID, so a record whose stored key was 0 or null can't be changed,
		// whatever the new values are.
		if (BigDecimalUtil.getValueOrZero((BigDecimal) event.getModifingFields().getOldValue("CODCID")).intValue() == 0) {
			throw new OperationNotSupportedException("Não é permitido fazer alterações na Cidade 0.");
		}
		
		if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")) {
			// With the table rule on, an update is checked only when CODMUNFIS changed; with it
			// off, the check digit is tested on every update.
			if (event.getModifingFields().isModifing("CODMUNFIS")) {
				validaComTabelaIBGE(vo,true);
			}
		} else {
			// asBigDecimalOrZero means a missing code is tested as 0.
			if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimalOrZero("CODMUNFIS"))) {
				throw new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido.");
			}

		}
		
		// Mudou algum campo obrigatorio para o geocode, remover os dados de LATITUDE/LONGITUDE
		ModifingFields modifingField = event.getModifingFields();
		if (modifingField.isModifingAny("NOMECID,UF")) {
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);
			// setReavaliate makes the cleared LATITUDE and LONGITUDE part of the save.
			modifingField.setReavaliate(true);
		}
		
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Primeiro deve verificar se o nome da cidade não está repetido
		Collection cidade = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Cidade", "this.NOMECID = ? AND this.UF = ?", new Object[] { vo.asString("NOMECID"), vo.asBigDecimal("UF") }));
		// The finder matches the exact NOMECID and UF, so any existing match, even with different
		// case elsewhere in the record, blocks the insert.
		if (!cidade.isEmpty()) {
			throw new PersistenceException("Já existe a cidade " + vo.asString("NOMECID") + " para esta UF ");
		}
		// The session property lets an import skip the table rule on insert, falling back to the
		// check-digit test.
		if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge") && !JapeSession.getPropertyAsBoolean("mgecore.import.receita.nao.validar.codmunfis.tab.ibge", false)){
			validaComTabelaIBGE(vo, false);
		} else {
			if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimalOrZero("CODMUNFIS"))) {
				throw new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido.");
			}
	
		}
	}
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Any AliquotaISS row with this CODCID blocks deletion.
		Collection iss = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("AliquotaISS", "this.CODCID = ?", new Object[] { vo.asBigDecimal("CODCID") }));
		
		if (!iss.isEmpty()) {
			throw new PersistenceException("Cidade não pode ser excluída porque existe dependência com a tabela de ISS");
		}
		
		boolean paramValidaExclusaoCidadeEntrega = MGECoreParameter.getParameterAsBoolean("mgecom.valida.exclusao.cidade.entrega.parceiro");
		
		if (paramValidaExclusaoCidadeEntrega) {
			Collection complementoParceiroList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComplementoParc", "this.CODCIDENTREGA = ?", new Object[] { vo.asBigDecimal("CODCID") }));
			if (!complementoParceiroList.isEmpty()) {
				// Only the first dependent complement's CODPARC is shown in the message.
				DynamicVO complementoVO = (DynamicVO) complementoParceiroList.iterator().next();
				throw new PersistenceException("Cidade não pode ser excluída porque existe dependência com a tabela TGFCPL (Cód. Parc = " + complementoVO.asBigDecimal("CODPARC") + ")");
			}
		}
	}
	
	/**
	 * isEdicao excludes the city's own CODCID from the uniqueness search, so an update that keeps
	 * its code doesn't clash with itself; on insert any city with the code counts.
	 */
	private void validaComTabelaIBGE(DynamicVO vo, Boolean isEdicao) throws PersistenceException, Exception{

		// The null check comes first because the calls below would test a missing code as 0.
		if (vo.asBigDecimal("CODMUNFIS") == null) {
			throw new PersistenceException("Código Mun. Domicílio Fiscal obrigatório, ver tabela do IBGE.");
		}
	
		if (!ValidadorMunicipioDomicilioFiscal.isValidForTable(vo.asBigDecimalOrZero("CODMUNFIS"))) {
			throw new PersistenceException("Código Mun. Domicílio Fiscal obrigatório incorreto. Ver tabela do IBGE.");
		}
		
		JapeWrapper cidadeDAO = JapeFactory.dao("Cidade");
		DynamicVO cidadeModel=null;
		
		if(isEdicao){
			cidadeModel = cidadeDAO.findOne("CODMUNFIS = ? AND CODCID != ?", new Object[]{vo.asBigDecimalOrZero("CODMUNFIS"),vo.asBigDecimalOrZero("CODCID")});
		}else{
			cidadeModel = cidadeDAO.findOne("CODMUNFIS = ?", new Object[]{vo.asBigDecimalOrZero("CODMUNFIS")});
		}
		
		if(cidadeModel!=null){
			throw new PersistenceException("Código Mun. Domicílio Fiscal já existente para cidade " + cidadeModel.asString("NOMECID") + ".");
		}
		
		
		
	}

}

/*
 * Validates city rows before insert, update and delete. CODMUNFIS is checked in one of two ways,
 * chosen by the parameter mgecore.validar.codmunfis.tab.ibge. With the parameter on,
 * validaComTabelaIBGE requires the code, checks it with the table validator and forbids its reuse
 * by another city. With it off, only the check digit is tested. Inserts also require UF and a
 * NOMECID unique within its UF. Updates refuse changes to city 0 and clear the coordinates when
 * name or UF change. Deletes are blocked by AliquotaISS rows and, under a second parameter, by
 * partner complements that use the city as CODCIDENTREGA.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ValidadorMunicipioDomicilioFiscal;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

public class CidadeListener extends PersistenceEventAdapter {

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        // The old CODCID is used, and a null key counts as 0. For example, an old value of null
        // becomes 0 through getValueOrZero, so the update fails with CORE_E04847.
        BigDecimal codCid = (BigDecimal) event.getModifingFields().getOldValue("CODCID");
        if (BigDecimalUtil.getValueOrZero(codCid).intValue() == 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04847", new OperationNotSupportedException(
                    "Não é permitido fazer alterações na Cidade 0."));
        }
        if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")) {
        	// With table validation on, an update that leaves CODMUNFIS untouched is not
        	// revalidated. With it off, the check digit is tested on every update.
        	if(event.getModifingFields().isModifing("CODMUNFIS")) {
        		validaComTabelaIBGE(vo, true);
        	}
        } else {
	        // asBigDecimalOrZero passes 0 when CODMUNFIS is null, so an empty code gets whatever
	        // isValid returns for 0.
	        if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimalOrZero("CODMUNFIS"))) {
	        	throw SKError.registry(TSLevel.ERROR, "CORE_E04848", new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido."));
	        }
        }
        ModifingFields modifingField = event.getModifingFields();
        // Changing NOMECID or UF drops LATITUDE and LONGITUDE, and setReavaliate asks the
        // framework to pick up the changed VO.
        if (modifingField.isModifingAny("NOMECID,UF")) {
        	vo.setProperty("LATITUDE", null);
        	vo.setProperty("LONGITUDE", null);
        	modifingField.setReavaliate(true);
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO vo = (DynamicVO) event.getVo();
        
        // UF is read as a number, and a missing UF stops the insert before the duplicate lookup
        // uses it.
        if (vo.asBigDecimal("UF")==null) {
        	 throw SKError.registry(TSLevel.ERROR, "CORE_E04849", new Exception("Não foi informada \"UF\" da cidade. Verifique!"));
        }

        // Matches NOMECID and UF exactly; any hit blocks the insert with CORE_E04850.
        Collection cidade = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Cidade",
            "this.NOMECID = ? AND this.UF = ?",
            new Object[]{vo.asString("NOMECID"), vo.asBigDecimal("UF")}));

        if (!cidade.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04850", new PersistenceException("Já existe a cidade " + vo.asString("NOMECID") + " para esta UF "));
        }
        // The JapeSession property lets a caller skip table validation even when the parameter is
        // on. The check-digit test then runs instead.
        if(MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge") && !JapeSession.getPropertyAsBoolean("mgecore.import.receita.nao.validar.codmunfis.tab.ibge", false)) {
        	validaComTabelaIBGE(vo, false);
        }else {
	        if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimalOrZero("CODMUNFIS"))) {
	        	throw SKError.registry(TSLevel.ERROR, "CORE_E04851", new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido."));
	        }
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO vo = (DynamicVO) event.getVo();

        // Any AliquotaISS row for this CODCID blocks the delete.
        Collection iss = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
            "AliquotaISS", "this.CODCID = ?", new Object[]{vo.asBigDecimal("CODCID")}));

        if (!iss.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04852", new PersistenceException("Cidade não pode ser excluída porque existe dependência com a tabela de ISS"));
        }
             
        // Only when this parameter is on are ComplementoParc rows checked. The message names only
        // the CODPARC of the first row found.
        boolean paramValidaExclusaoCidadeEntrega = MGECoreParameter.getParameterAsBoolean("mgecom.valida.exclusao.cidade.entrega.parceiro");

        if(paramValidaExclusaoCidadeEntrega) {

            Collection complementoParceiroList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                    "ComplementoParc", "this.CODCIDENTREGA = ?",  new Object[] {vo.asBigDecimal("CODCID")}));

            if (!complementoParceiroList.isEmpty()) {
                DynamicVO complementoVO = (DynamicVO) complementoParceiroList.iterator().next();

                throw SKError.registry(TSLevel.ERROR, "CORE_E04853", new PersistenceException("Cidade não pode ser excluída porque existe dependência com a tabela TGFCPL (Cód. Parc = " + complementoVO.asBigDecimal("CODPARC") + ")"));
            }

        }
        
    }
    
    /**
     * Checks run in order: the code must be present, then the table validator must accept it, then
     * it must be unique. On edit the city's own CODCID is excluded from the duplicate search, so
     * saving a city with its current code passes. On insert any city with the same CODMUNFIS
     * blocks it.
     */
    private void validaComTabelaIBGE(DynamicVO vo, Boolean isEdicao) throws PersistenceException, Exception {
    	if (vo.asBigDecimal("CODMUNFIS") == null) {
    		throw SKError.registry(TSLevel.ERROR, "CORE_E04854", new PersistenceException("Código Mun. Domicílio Fiscal obrigatório, ver tabela do IBGE."));
        } else if (!ValidadorMunicipioDomicilioFiscal.isValidForTable(vo.asBigDecimalOrZero("CODMUNFIS"))) {
        	throw SKError.registry(TSLevel.ERROR, "CORE_E04855", new PersistenceException("Código Mun. Domicílio Fiscal obrigatório incorreto. Ver tabela do IBGE."));
        }
    	
    	JapeWrapper cidadeDAO = JapeFactory.dao("Cidade");
    	
    	DynamicVO cidadeModel = null;
    	if(isEdicao){
    		cidadeModel = cidadeDAO.findOne("CODMUNFIS = ? AND CODCID != ?", new Object[]{vo.asBigDecimalOrZero("CODMUNFIS"), vo.asBigDecimalOrZero("CODCID")});
    	}else {
    		cidadeModel = cidadeDAO.findOne("CODMUNFIS = ?", new Object[]{vo.asBigDecimalOrZero("CODMUNFIS")});
    	}
    	
    	
    	if(cidadeModel != null) {
    		throw SKError.registry(TSLevel.ERROR, "CORE_E04856",new PersistenceException("Código Mun. Domicílio Fiscal já existente para cidade " + cidadeModel.asString("NOMECID") + "."));
    	}
    }
}

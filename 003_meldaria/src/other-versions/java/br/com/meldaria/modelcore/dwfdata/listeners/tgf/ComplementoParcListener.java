/*
 * Validates partner complement data. On insert the SUFRAMA code is always checked, and on update
 * only when CODSUFRAMA changes. An update that touches any delivery address field also clears the
 * stored delivery coordinates.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorSUFRAMA;

public class ComplementoParcListener extends PersistenceEventAdapter {
	@Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        
        // A change to any of the five listed delivery fields makes LATITUDEENTREGA and
        // LONGITUDEENTREGA stale, so both are set to null. setReavaliate flags that the handler
        // itself altered fields.
        if (modFields.isModifingAny("NUMENTREGA,CODBAIENTREGA,CODCIDENTREGA,CEPENTREGA,CODENDENTREGA") == true) {
        	vo.setProperty("LATITUDEENTREGA", null);
        	vo.setProperty("LONGITUDEENTREGA", null);
        	modFields.setReavaliate(true);
        }
        
        if(modFields.isModifing("CODSUFRAMA")) {
        	validateSUFRAMA(vo.asString("CODSUFRAMA"));
        }
    }
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validateSUFRAMA(vo.asString("CODSUFRAMA"));
	}
	
	/**
	 * Null or blank passes. Otherwise three checks run in order: exactly 9 characters, parseable
	 * by Integer.parseInt, then the check digit. Nine digits can never overflow an int, whose
	 * maximum is 2147483647. Example: "12345678X" passes the length test and fails as non-numeric,
	 * while "1234" fails on length.
	 */
	private static void validateSUFRAMA(String inscSuframa) throws PersistenceException {
		if(StringUtils.getEmptyAsNull(inscSuframa) == null) {
			return;
		}

        if(inscSuframa.length() != 9) {
        	throw new PersistenceException("Código Suframa deve ter 9 caracteres numéricos:" + inscSuframa);
		}
		
		try{
		    Integer.parseInt(inscSuframa);
		}catch(NumberFormatException e) {
			throw new PersistenceException("Código Suframa não pode ter caracteres não numéricos:" + inscSuframa);
		}
		
		if (!ValidadorSUFRAMA.isValid(inscSuframa)) {
			throw new PersistenceException("Dígito verificador do Código Suframa está inválido:" + inscSuframa);
		}
	}
	
}

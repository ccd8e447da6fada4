/*
 * Validates and normalizes unit-of-volume records before they are inserted, updated or deleted.
 * Inserts and updates refuse to turn on UTILIREGVOLWMS unless some company row or a core parameter
 * enables WMS volume registration. They also upper-case CODVOL and keep DECQTD within 0 to 9. When
 * CheckoutUtil reports checkout installed, inserts and updates set ATUNUVERSAO to "S" if the code
 * or description differs, and deletes register the removed key through CheckoutUtil.addTFXADE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class VolumeListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO)event.getVo();
		
		// Only an explicit "S" triggers the company check; null or "N" passes straight through.
		if("S".equals(vo.asString("UTILIREGVOLWMS"))) {
			if(!utlizaRegistroVolume(event.getJdbcWrapper())) {
		    	throw SKError.registry(TSLevel.ERROR, "CORE_E01980", new Exception("O campo 'Utiliza no Registro de Volumes WMS' não pode ser alterado sem a devida configuração da empresa."));
			}
		}
		
		setUpperCaseUnidade((DynamicVO)event.getVo());
		JdbcWrapper jdbc = event.getJdbcWrapper();
		if(CheckoutUtil.temCheckoutInstalado(jdbc)) {
			// No previous record exists on insert, so null is passed as the old state for the
			// change check.
			validaAlteracao(vo, null);	
		}
		
		validaDecimaisQuantidade(vo);
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifing = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO old_vo = (DynamicVO) event.getOldVO();
		// The configuration is queried only when this update sets the flag to "S"; saving a row
		// that already has it, or turning it off, skips the query.
		boolean utiliRegVolWms = modifing.isModifing("UTILIREGVOLWMS") && "S".equals(modifing.getNewValue("UTILIREGVOLWMS"));
		if(utiliRegVolWms) {
			if(!utlizaRegistroVolume(event.getJdbcWrapper())) {
		    	throw SKError.registry(TSLevel.ERROR, "CORE_E01981", new Exception("O campo 'Utiliza no Registro de Volumes WMS' não pode ser alterado sem a devida configuração da empresa."));
			}
		}
		if(modifing.isModifing("CODVOL")) {
			setUpperCaseUnidade((DynamicVO)event.getVo());
			// CODVOL is rewritten in place after the change was detected, so the modified fields
			// are marked for reevaluation.
			modifing.setReavaliate(true);
		}
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		if(CheckoutUtil.temCheckoutInstalado(jdbc)) {			
			validaAlteracao(vo, old_vo);
		}
		
		// On update the range check runs only when DECQTD itself changes; edits to other fields do
		// not re-check the stored value.
		if(modifing.isModifing("DECQTD")) {
			validaDecimaisQuantidade(vo);			
		}

	}
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		if(CheckoutUtil.temCheckoutInstalado(jdbc)) {						
			DynamicVO vo = (DynamicVO)(event.getVo());
			String codVol = vo.asString("CODVOL");
			// Null or blank codes register nothing, and a null NUVERSAO becomes zero in the
			// condition.
			if(codVol != null && !codVol.trim().isEmpty()) {
				// aspas simples duplicadas para nao quebrar o literal SQL
				CheckoutUtil.addTFXADE(jdbc, "TVOLUME", "CODVOL = '" + codVol.trim().replace("'", "''") + "' AND NUVERSAO = " + vo.asBigDecimalOrZero("NUVERSAO"));
			}		
		}
	}
	private void setUpperCaseUnidade(DynamicVO vo) {
		vo.setProperty("CODVOL", StringUtils.getNullAsEmpty(vo.asString("CODVOL")).toUpperCase());
	}
	
	/**
	 * Returns true if any TGFEMP row has WMSUSAREGVOLFAT = 'S'; the
	 * wms.utiliza.registro.volumes.faturamento parameter is consulted only when no such row
	 * exists.
	 */
	private boolean utlizaRegistroVolume(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT WMSUSAREGVOLFAT ");
		sql.appendSql(" FROM TGFEMP ");
		sql.appendSql(" WHERE WMSUSAREGVOLFAT = 'S' ");
		ResultSet rs = sql.executeQuery();
		if(rs.next()) {
			return true;
		}
		if (MGECoreParameter.getParameterAsBoolean("wms.utiliza.registro.volumes.faturamento")) {
			return true;
		}	
		
		
		return false;
		
	}
	
	private void validaAlteracao(DynamicVO vo, DynamicVO old_vo) throws Exception {		
		// Only a difference in CODVOL or DESCRVOL flags ATUNUVERSAO; changes to other fields never
		// do.
		if(CheckoutUtil.hasChanged(vo, old_vo, "CODVOL") || CheckoutUtil.hasChanged(vo, old_vo, "DESCRVOL")  ) {
			vo.setProperty("ATUNUVERSAO", "S");			
		}
	}
	
	private void validaDecimaisQuantidade(DynamicVO vo) throws Exception {
		// Accepts 0 through 9 inclusive, so 0 and 9 pass while -1 and 10 throw CORE_E07918.
		if((vo.asInt("DECQTD") < 0 || vo.asInt("DECQTD") > 9)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07918", new Exception("O valor " + vo.asInt("DECQTD") + " não é permitido para o campo 'Decimais para quantidade', favor informar um valor entre 1 e 9.")); 						
		}	
	}
	
	
	
}

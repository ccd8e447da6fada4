/*
 * Guards partner-installation rows through persistence callbacks. Each insert, update and delete
 * first passes the row's contract number to ContratoHelper.validaStatusLiberacaoContrato. A delete
 * is refused when QTDPEDVDA is above zero. An insert is refused when a row with the same
 * NUMCONTRATO and GRUPO already exists, so a contract group can hold only one partner.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.ContratoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class ParceiroInstalacaoListener extends PersistenceEventAdapter{

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO parceiroInstalacaoVO = (DynamicVO)event.getVo();
		
		// asBigDecimalOrZero hands zero to the contract check when NUMCONTRATO is unset.
		ContratoHelper.validaStatusLiberacaoContrato(parceiroInstalacaoVO.asBigDecimalOrZero("NUMCONTRATO"));		
		
		if(parceiroInstalacaoVO != null){
			// A positive quantity such as 3 blocks the delete with CORE_E00306; zero or a negative
			// value lets it through.
			if(((BigDecimal)parceiroInstalacaoVO.getProperty("QTDPEDVDA")).compareTo(BigDecimalUtil.ZERO_VALUE) > 0){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00306", new Exception(I18nServerSideBundle.getString("msgEsteGrupoExistePedEntrega", ParceiroInstalacaoListener.class)));
			}
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade;
		DynamicVO parceiroInstalacaoVO = (DynamicVO)event.getVo();		
		
		ContratoHelper.validaStatusLiberacaoContrato(parceiroInstalacaoVO.asBigDecimalOrZero("NUMCONTRATO"));		
		
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The lookup uses the contract and group of the incoming row, so any match means that pair
		// is already taken and the insert fails with CORE_E00307.
		Collection<PersistentLocalEntity> parceiroInstalacao = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ParceiroInstalacao", 
						"this.NUMCONTRATO = ? and this.GRUPO = ?",
						new Object[]{parceiroInstalacaoVO.asBigDecimal("NUMCONTRATO"),parceiroInstalacaoVO.asBigDecimal("GRUPO")} ));
		
		if(!parceiroInstalacao.isEmpty()){  	
		   throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00307", new Exception(I18nServerSideBundle.getString("msgPermiteApenasUmParcGrupo", ParceiroInstalacaoListener.class)));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cabVO = (DynamicVO)event.getVo();
		
		// An update only reruns the contract check; a changed GRUPO is not checked for duplicates
		// here.
		ContratoHelper.validaStatusLiberacaoContrato(cabVO.asBigDecimalOrZero("NUMCONTRATO"));		
	}

}

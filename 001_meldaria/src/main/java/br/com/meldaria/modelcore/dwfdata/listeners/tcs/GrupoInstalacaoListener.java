/*
 * Guards changes to a contract's installation group records. Each of the three before-persistence
 * hooks first calls ContratoHelper to validate the contract's release status, which throws when
 * the contract is not released. It then runs a finder on the DWF entity facade keyed by the
 * record's NUMCONTRATO and GRUPO. A delete is refused when any ComercialProduto row of that
 * contract and group has a positive QTDPED. An insert or update is refused when any
 * GrupoInstalacao row with the same pair already exists, and each refusal is registered through
 * SKError with a localized message and thrown.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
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

import java.util.Collection;

public class GrupoInstalacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO grupoInstalacaoVO = (DynamicVO) event.getVo();
		
		// Se o contrato não estiver desbloqueado dispara exception
		ContratoHelper.validaStatusLiberacaoContrato(grupoInstalacaoVO.asBigDecimal("NUMCONTRATO"));
		
		// Only the commercial products of this contract and group decide whether the delete is
		// allowed; the group row itself is not queried here.
		Collection<DynamicVO> comercialProdutos = dwfEntityFacade.findByDynamicFinderAsVO(
		new FinderWrapper("ComercialProduto", "this.NUMCONTRATO = ? and this.GRUPO = ?", 
				new Object[] {grupoInstalacaoVO.asBigDecimal("NUMCONTRATO"), grupoInstalacaoVO.asBigDecimal("GRUPO")}));
		
		for (DynamicVO comercialProdutoVO : comercialProdutos) {
			// A null QTDPED counts as no order, so 0 or null passes and 1 blocks. The first
			// positive row throws, and the remaining rows are not checked.
			if(comercialProdutoVO.asBigDecimal("QTDPED") != null && comercialProdutoVO.asBigDecimal("QTDPED").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01871",
	            new Exception(I18nServerSideBundle.getString("msgEsteGrupoExistePedCompras", 
	            		GrupoInstalacaoListener.class) ) );
			}
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO grupoInstalacaoVO = (DynamicVO) event.getVo();
		
		// Se o contrato não estiver desbloqueado dispara exception
		ContratoHelper.validaStatusLiberacaoContrato(grupoInstalacaoVO.asBigDecimal("NUMCONTRATO"));
		
		// Although the variable is named for commercial products, this finder searches
		// GrupoInstalacao itself for the contract and group pair being inserted.
		Collection<DynamicVO> comercialProdutos = dwfEntityFacade.findByDynamicFinderAsVO(
		new FinderWrapper("GrupoInstalacao", "this.NUMCONTRATO = ? and this.GRUPO = ?", 
				new Object[] {grupoInstalacaoVO.asBigDecimal("NUMCONTRATO"), grupoInstalacaoVO.asBigDecimal("GRUPO")}));
	 	
		// Even a single match rejects the insert, so a contract and group pair can appear only
		// once.
		if(!comercialProdutos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01872",
            new Exception(I18nServerSideBundle.getString("msgJaExisteGrupoCadastrado", 
            		GrupoInstalacaoListener.class) ) );
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	    DynamicVO grupoInstalacaoVO = (DynamicVO) event.getVo();
	    
	   	// Se o contrato não estiver desbloqueado dispara exception
	  	ContratoHelper.validaStatusLiberacaoContrato(grupoInstalacaoVO.asBigDecimal("NUMCONTRATO"));
	  	
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// This is the same lookup and rule as on insert, keyed by the record's current NUMCONTRATO
		// and GRUPO, but it reports its own error code.
		Collection<DynamicVO> comercialProdutos = dwfEntityFacade.findByDynamicFinderAsVO(
		new FinderWrapper("GrupoInstalacao", "this.NUMCONTRATO = ? and this.GRUPO = ?", 
				new Object[] {grupoInstalacaoVO.asBigDecimal("NUMCONTRATO"), grupoInstalacaoVO.asBigDecimal("GRUPO")}));
	 	
		if(!comercialProdutos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01873",
            new Exception(I18nServerSideBundle.getString("msgJaExisteGrupoCadastrado", 
            		GrupoInstalacaoListener.class) ) );
		}
	}

}

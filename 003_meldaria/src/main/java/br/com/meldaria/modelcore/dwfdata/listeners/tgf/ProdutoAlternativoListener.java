/*
 * Validates product alternative rows before they are saved. A product cannot be its own
 * alternative, and each priority must be non-negative and not already used for the same product.
 * Inserts run both checks; updates run each check only when its field, CODPRODALT or PRIORIDADE,
 * changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ProdutoAlternativoListener extends PersistenceEventAdapter{
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO produtoAlternativoVO = (DynamicVO) event.getVo();
		validarProdutoAlternativo(produtoAlternativoVO);
		validaPrioridade(produtoAlternativoVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modfingFields = event.getModifingFields();
		DynamicVO produtoAlternativoVO = (DynamicVO) event.getVo();
		
		if(modfingFields.isModifing("CODPRODALT"))
			validarProdutoAlternativo(produtoAlternativoVO);
		
		if (modfingFields.isModifing("PRIORIDADE"))
			validaPrioridade(produtoAlternativoVO);		
	}
	
	private void validarProdutoAlternativo(DynamicVO vo) throws Exception{
		// The product is loaded by CODPROD, read as zero when missing, and its own CODPROD is
		// compared with CODPRODALT; equal codes throw.
		PersistentLocalEntity prodEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Produto", new Object[]{vo.asBigDecimalOrZero("CODPROD")});
		DynamicVO prodVO = (DynamicVO) prodEntity.getValueObject();
		
        if (vo.asLong("CODPRODALT") == prodVO.asLong("CODPROD")) {
        	throw new Exception("Produto não pode ser alternativo para ele mesmo");
        }
	}
	
	private void validaPrioridade(DynamicVO vo) throws Exception{
		
		int prioridade = vo.asInt("PRIORIDADE");
		
		// Zero is accepted; only values below zero are rejected.
		if(prioridade < 0){
			throw new PersistenceException("Não é permitido 'Prioridade' negativa!");
		}
		
		// Looks for any alternative of the same product that already holds this priority. For
		// example, if product 100 has an alternative with priority 1, another one with priority 1
		// is rejected while priority 2 passes.
		FinderWrapper finder = new FinderWrapper("ProdutoAlternativo", "this.PRIORIDADE=? AND this.CODPROD = ?", new Object[]{prioridade, vo.asBigDecimal("CODPROD")});
		Collection<DynamicVO> prodAltVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if(!prodAltVO.isEmpty()){
			DynamicVO prodVO = prodAltVO.iterator().next();
			if(prodVO.asInt("PRIORIDADE") == prioridade)
				throw new Exception("Prioridade já foi informada para outro produto.");
		}
	}
}

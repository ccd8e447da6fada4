/*
 * Validates alternative-product rows. The alternative may not be the product itself, and the
 * priority must be non-negative and not already used by another alternative of the same product.
 * Insert runs both checks; update reruns each one only when its own field changes.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class ProdutoAlternativoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO produtoAlternativoVO = (DynamicVO) event.getVo();
		validarProdutoAlternativo(produtoAlternativoVO);
		validaPrioridade(produtoAlternativoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Each check is tied to one field, so editing PRIORIDADE never rechecks CODPRODALT and the
		// reverse.
		ModifingFields modfingFields = event.getModifingFields();
		
		DynamicVO produtoAlternativoVO = (DynamicVO) event.getVo();
		if (modfingFields.isModifing("CODPRODALT")) {
			validarProdutoAlternativo(produtoAlternativoVO);
		}
		
		if (modfingFields.isModifing("PRIORIDADE")) {
			validaPrioridade(produtoAlternativoVO);
		}
	}

	private void validarProdutoAlternativo(DynamicVO vo) throws Exception {
		// The base product is loaded by CODPROD, with zero used when the field is null.
		PersistentLocalEntity prodEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Produto",
				new Object[] { vo.asBigDecimalOrZero("CODPROD") });
		DynamicVO prodVO = (DynamicVO) prodEntity.getValueObject();

		// Refuses an alternative whose CODPRODALT, read with asLong, compares equal to the loaded
		// product's code, raising CORE_E02811.
		if (vo.asLong("CODPRODALT") == prodVO.asLong("CODPROD")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02811",
					new Exception("Produto não pode ser alternativo para ele mesmo"));
		}
	}

	private void validaPrioridade(DynamicVO vo) throws Exception {
		// A negative priority fails with CORE_E02812 before any lookup runs.
		int prioridade = vo.asInt("PRIORIDADE");

		if (prioridade < 0) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02812",
					new PersistenceException("Não é permitido 'Prioridade' negativa!"));
		}
		// Looks for rows of the same product with the same priority. For example, if product 10
		// has alternatives at priorities 1 and 2, a new one at 2 fails with CORE_E02813 and one at
		// 3 passes. On update the stored row still holds its old priority, so it does not match
		// itself.
		FinderWrapper finder = new FinderWrapper("ProdutoAlternativo", "this.PRIORIDADE=? AND this.CODPROD = ?",
				new Object[] { prioridade, vo.asBigDecimal("CODPROD") });
		Collection<DynamicVO> prodAltVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (!prodAltVO.isEmpty()) {
			// Only the first match is inspected; its priority equals the searched one by the
			// finder's own condition.
			DynamicVO prodVO = (DynamicVO) prodAltVO.iterator().next();
			if (prodVO.asInt("PRIORIDADE") == prioridade) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02813",
						new Exception("Prioridade já foi informada para outro produto."));
			}
		}
	}
}

/*
 * Finds or creates the stock row for one lot, keyed by company, product, location, control,
 * partner and stock type, then writes a validity or manufacturing date onto it through the entity
 * facade. Both public setters go through findEstoque, so a missing row is created with zero stock
 * before the date is stored. Each call repeats the lookup.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class ControleLoteHelper {
	/**
	 * Supplies every key field and the lot status. It is read on each lookup and never changed
	 * here.
	 */
	private LoteInfoUtil.EstoqueLoteInfo info;

	public ControleLoteHelper(LoteInfoUtil.EstoqueLoteInfo info) {
		this.info = info;
	}

	public void salvarValidadeEstoque(Timestamp DataValidade, EntityFacade entityFacade) throws Exception {
		PersistentLocalEntity estoqueEntity = findEstoque(entityFacade);

		DynamicVO vo = (DynamicVO) estoqueEntity.getValueObject();
		vo.setProperty("DTVAL", DataValidade);
		// The VO is changed in place and handed back with setValueObject, which is what applies
		// the new date to the entity.
		estoqueEntity.setValueObject((EntityVO) vo);
	}

	public void salvarFabricacaoEstoque(Timestamp DataFabricacao, EntityFacade entityFacade) throws Exception {
		PersistentLocalEntity estoqueEntity = findEstoque(entityFacade);

		DynamicVO vo = (DynamicVO) estoqueEntity.getValueObject();
		vo.setProperty("DTFABRICACAO", DataFabricacao);
		estoqueEntity.setValueObject((EntityVO) vo);
	}

	private PersistentLocalEntity findEstoque(EntityFacade entityFacade) throws Exception {
		// The order must match the six placeholders of the finder expression below.
		Object[] pk = { this.info.getCodEmp(), this.info.getCodProd(), this.info.getCodLocal(), this.info.getControle(),
				this.info.getCodParc(), this.info.getTipoEstoque() };
		PersistentLocalEntity estoqueEntity = null;
		Collection<PersistentLocalEntity> estoquesEntity = entityFacade
				.findByDynamicFinder(new FinderWrapper("Estoque",
						"this.CODEMP = ? AND this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODPARC = ? AND this.TIPO = ?",

						pk));

		if (!(estoquesEntity.isEmpty())) {
			// If several rows match, the first one the iterator yields is used.
			estoqueEntity = estoquesEntity.iterator().next();
		} else {
			DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Estoque");
			vo.setProperty("CODEMP", this.info.getCodEmp());
			vo.setProperty("CODPROD", this.info.getCodProd());
			vo.setProperty("CODLOCAL", this.info.getCodLocal());
			vo.setProperty("CONTROLE", this.info.getControle());
			vo.setProperty("CODPARC", this.info.getCodParc());
			vo.setProperty("TIPO", this.info.getTipoEstoque());
			vo.setProperty("ESTOQUE", BigDecimal.ZERO);
			vo.setProperty("STATUSLOTE", this.info.getStatusLote());
			// A new row starts with ESTOQUE zero and the lot's status, so the caller only adds its
			// date.
			estoqueEntity = entityFacade.createEntity("Estoque", (EntityVO) vo);
		}
		return estoqueEntity;
	}
}

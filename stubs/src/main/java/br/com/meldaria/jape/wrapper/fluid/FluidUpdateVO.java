/*
 * Replacement for the persistence layer class br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO.
 */
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

public class FluidUpdateVO extends FluidVO<FluidUpdateVO> {
	public FluidUpdateVO(String entityName, DynamicVO vo) {
		super(entityName, vo);
	}

	/** Writes the changed fields (with the update events). */
	public void update() throws Exception {
		EntityFacade.getDefault().findEntityByPrimaryKey(entityName, vo.getPrimaryKey()).setValueObject(vo);
	}
}

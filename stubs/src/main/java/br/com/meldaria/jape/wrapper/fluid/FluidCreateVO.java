/*
 * Replacement for the persistence layer class br.com.meldaria.jape.wrapper.fluid.FluidCreateVO.
 */
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

public class FluidCreateVO extends FluidVO<FluidCreateVO> {
	public FluidCreateVO(String entityName, DynamicVO vo) {
		super(entityName, vo);
	}

	/** Creates the instance (with its events) and returns its value object. */
	public DynamicVO save() throws Exception {
		return EntityFacade.getDefault().createEntity(entityName, vo).getValueObject();
	}
}

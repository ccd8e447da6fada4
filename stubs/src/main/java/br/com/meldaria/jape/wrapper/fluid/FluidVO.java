/*
 * Replacement for the persistence layer class br.com.meldaria.jape.wrapper.fluid.FluidVO.
 * A value object being filled with set(name, value) before it is saved or updated.
 */
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.vo.DynamicVO;

public abstract class FluidVO<T extends FluidVO<T>> {
	protected final String entityName;
	protected final DynamicVO vo;

	protected FluidVO(String entityName, DynamicVO vo) {
		this.entityName = entityName;
		this.vo = vo;
	}

	@SuppressWarnings("unchecked")
	public T set(String name, Object value) {
		vo.setProperty(name, value);
		return (T) this;
	}

	public DynamicVO getVO() {
		return vo;
	}
}

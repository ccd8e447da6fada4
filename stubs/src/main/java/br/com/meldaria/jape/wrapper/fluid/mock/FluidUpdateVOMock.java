/*
 * Replacement for the persistence layer class br.com.meldaria.jape.wrapper.fluid.mock.FluidUpdateVOMock.
 * For tests: set() changes the value object, update() writes nothing.
 */
package br.com.meldaria.jape.wrapper.fluid.mock;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

public class FluidUpdateVOMock extends FluidUpdateVO {
	private int updates;

	public FluidUpdateVOMock(DynamicVO vo) {
		super(null, vo);
	}

	public void update() {
		updates++;
	}

	public int getUpdateCount() {
		return updates;
	}
}

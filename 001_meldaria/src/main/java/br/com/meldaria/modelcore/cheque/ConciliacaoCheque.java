/*
 * Cheque reconciliation event, type C, that also carries a bank movement record. That record stays
 * null until setMovimentoBancarioVO is called.
 */
package br.com.meldaria.modelcore.cheque;

import br.com.meldaria.jape.vo.DynamicVO;

public class ConciliacaoCheque extends EventoCheque {

	private DynamicVO movimentoBancarioVO;

	public DynamicVO getMovimentoBancarioVO() {
		return movimentoBancarioVO;
	}

	public void setMovimentoBancarioVO(DynamicVO movimentoBancarioVO) {
		this.movimentoBancarioVO = movimentoBancarioVO;
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.CONCILIACAO.getValue();
	}
}

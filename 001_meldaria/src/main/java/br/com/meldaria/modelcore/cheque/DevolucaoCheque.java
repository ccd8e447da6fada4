/*
 * Cheque return event, type D, holding the return record in devVO; getDevolucaoVO returns null
 * until it is set.
 */
package br.com.meldaria.modelcore.cheque;

import br.com.meldaria.jape.vo.DynamicVO;

public class DevolucaoCheque extends EventoCheque {

	private DynamicVO devVO;

	public DynamicVO getDevolucaoVO() {
		return devVO;
	}

	public void setDevolucaoVO(DynamicVO devVO) {
		this.devVO = devVO;
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.DEVOLUCAO.getValue();
	}
}

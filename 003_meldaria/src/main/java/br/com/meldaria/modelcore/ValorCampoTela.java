/*
 * Pairs a CampoTelaVO with an arbitrary value in a serializable holder that is set at construction
 * and only read afterward.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;

import java.io.Serializable;

public class ValorCampoTela implements Serializable{
	private CampoTelaVO vo;
	private Object value;
	public ValorCampoTela(CampoTelaVO vo, Object value) {
		this.vo = vo;
		this.value = value;
	}
	public Object getValue() {
		return value;
	}
	public CampoTelaVO getVo() {
		return vo;
	}
}

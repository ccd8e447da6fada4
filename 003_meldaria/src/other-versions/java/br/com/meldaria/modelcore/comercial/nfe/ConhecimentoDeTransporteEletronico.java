/*
 * CT-e variant of DocumentoEletronico that fills status and key from the STATUSCTE and CHAVECTE
 * columns.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

class ConhecimentoDeTransporteEletronico extends DocumentoEletronico {
	public ConhecimentoDeTransporteEletronico(DynamicVO notaVO) {
		super(notaVO);
		this.status = notaVO.asString("STATUSCTE");
		// Without a stored key, chave stays null.
		if (notaVO.asString("CHAVECTE") != null)
			this.chave = ChaveNFe.parseChave(notaVO.asString("CHAVECTE"));
	}
}

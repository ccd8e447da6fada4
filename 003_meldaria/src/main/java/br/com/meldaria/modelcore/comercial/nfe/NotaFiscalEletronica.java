/*
 * Builds an electronic invoice from a value object, taking its STATUSNFE status and parsing
 * CHAVENFE into a key only when it is non-null.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

class NotaFiscalEletronica extends DocumentoEletronico {

	public NotaFiscalEletronica(DynamicVO notaVO) {
		super(notaVO);
		this.status = notaVO.asString("STATUSNFE"); // $NON-NLS-1$
		if (notaVO.asString("CHAVENFE") != null) { //$NON-NLS-1$
			this.chave = ChaveNFe.parseChave(notaVO.asString("CHAVENFE")); //$NON-NLS-1$
		}
	}

}

/*
 * Takes the status from STATUSNFE and parses CHAVENFE only when it has exactly 44 characters;
 * otherwise chave is left as the superclass set it.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

class NotaFiscalEletronica extends DocumentoEletronico {

	public NotaFiscalEletronica(DynamicVO notaVO) {
		super(notaVO);

		status = notaVO.asString("STATUSNFE");
		if (notaVO.asString("CHAVENFE") != null && notaVO.asString("CHAVENFE").length() == 44) {
			chave = ChaveNFe.parseChave(notaVO.asString("CHAVENFE"));
		}
	}
}

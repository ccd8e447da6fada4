/*
 * Builds an electronic document from a note record and reads its NFCom status. The key is parsed
 * only when exactly 44 characters long. The lot number is taken from the NFCom or the NFe column,
 * depending on the note's type.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

class NotaFiscalComunicacao extends DocumentoEletronico {

			
	public NotaFiscalComunicacao(DynamicVO notaVO) {
		super(notaVO);
		this.status = notaVO.asString("STATUSNFCOM");		
		if (notaVO.asString("CHAVENFCOM") != null && notaVO.asString("CHAVENFCOM").length() == 44)
			this.chave = ChaveNFCom.parseChave(notaVO.asString("CHAVENFCOM"));
		if (ComercialUtils.ehNFCom(notaVO)) {
			this.numeroLote = notaVO.asBigDecimal("NULOTENFCOM");
		} else {
			this.numeroLote = notaVO.asBigDecimal("NULOTENFE");
		}
	}
}

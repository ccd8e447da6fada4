/*
 * Wraps a transport-document note record: it reuses the base fields, then takes the status, CTe
 * type and access key from the CTe columns.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

class ConhecimentoDeTransporteEletronico extends DocumentoEletronico {
	String tipoCte;
	
	public ConhecimentoDeTransporteEletronico(DynamicVO notaVO) {
		super(notaVO);
		
		status = notaVO.asString("STATUSCTE");
		tipoCte = notaVO.asString("TIPOCTE");
		
		// When CHAVECTE is null, chave stays null.
		if (notaVO.asString("CHAVECTE") != null){
			chave = ChaveNFe.parseChave(notaVO.asString("CHAVECTE"));
		}
	}
}

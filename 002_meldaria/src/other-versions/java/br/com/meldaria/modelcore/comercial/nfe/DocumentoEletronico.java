/*
 * Base for electronic fiscal documents. The constructor copies the note's unique number, model
 * code, CTe-OS flag and emission flags from the note record, and picks the lot number column by
 * document kind. Subclasses such as the transport document then set the status and key; enviar
 * starts true.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Element;

public abstract class DocumentoEletronico {
	final BigDecimal numeroUnico;
	ChaveNFe chave;
	Element xml;
	Element xmlDpec;
	boolean xmlAssinado;
	String status;
	boolean emiteNota;
	boolean emiteBoleto;
	BigDecimal numeroLote;
	boolean enviar = true;
	int codModDoc;
	String urlQRCode;
	Timestamp dhEmissEpec;
	String fusoEmissEpec;
	boolean ehCTeOS;
	
	DocumentoEletronico(DynamicVO notaVO) {
		numeroUnico = notaVO.asBigDecimal("NUNOTA");
		emiteNota = "S".equals(notaVO.asString("TipoOperacao.EMITENOTA"));
		// A boleto is emitted only when both the operation type and the negotiation type say "S"
		// and ATUALFIN is not zero.
		emiteBoleto = "S".equals(notaVO.asString("TipoOperacao.EMITEBOLETA"))
						&& "S".equals(notaVO.asString("TipoNegociacao.EMITEBOLETA"))
						&& notaVO.asInt("TipoOperacao.ATUALFIN") != 0;
		codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		ehCTeOS = ComercialUtils.ehCTeOS(notaVO);
		
		// CTe notes take their lot from NULOTECTE, and all other notes from NULOTENFE.
		if (ComercialUtils.ehCTE(notaVO)){
			numeroLote = notaVO.asBigDecimal("NULOTECTE");
		} else {
			numeroLote = notaVO.asBigDecimal("NULOTENFE");
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DocumentoEletronico
				&& ((DocumentoEletronico) obj).numeroUnico.intValue() == numeroUnico.intValue();
	}

	@Override
	public String toString() {
		return "[" + numeroUnico + ", " + chave + "]";
	}
}

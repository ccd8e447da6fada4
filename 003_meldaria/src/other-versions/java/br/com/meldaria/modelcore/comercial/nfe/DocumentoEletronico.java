/*
 * Base for electronic fiscal documents built from a note record. The constructor copies
 * identifiers and operation flags, and subclasses fill status and chave. Equality compares only
 * the note's unique number.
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
	
	DocumentoEletronico(DynamicVO notaVO) {
		numeroUnico = notaVO.asBigDecimal("NUNOTA");
		emiteNota = "S".equals(notaVO.asString("TipoOperacao.EMITENOTA"));
		// A bill is issued only when the operation and the negotiation type both say "S" and the
		// operation's ATUALFIN is nonzero.
		emiteBoleto = "S".equals(notaVO.asString("TipoOperacao.EMITEBOLETA")) && "S".equals(notaVO.asString("TipoNegociacao.EMITEBOLETA")) && notaVO.asInt("TipoOperacao.ATUALFIN") != 0;
		codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		// CT-e notes keep their lot number in NULOTECTE and the rest in NULOTENFE.
		if (ComercialUtils.ehCTE(notaVO))
			numeroLote = notaVO.asBigDecimal("NULOTECTE");
		else
			numeroLote = notaVO.asBigDecimal("NULOTENFE");
	}

	public boolean equals(Object obj) {
		// Compares numeroUnico through intValue, so numbers differing only in their fractional
		// part count as equal.
		if (obj instanceof DocumentoEletronico && ((DocumentoEletronico)obj).numeroUnico.intValue() == numeroUnico.intValue())
			return true;
		else
			return false;
	}
	
	public String toString() {
		return new StringBuilder().append("[").append(numeroUnico).append(", ").append(chave).append("]").toString();
	}
}

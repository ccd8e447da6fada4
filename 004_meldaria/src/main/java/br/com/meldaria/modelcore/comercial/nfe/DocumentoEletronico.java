/*
 * Abstract per-document state for one NF-e or CT-e. It is filled from a note VO at construction
 * and then read and updated by the package's processing code through its package-private fields.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Element;

/**
 * Informações necessárias para o processamento de cada uma de nota ou CT-e.
 */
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
	/**
	 * Indica se o documento deve ser enviado para processamento pela sefaz.
	 */
	boolean enviar = true;
	/**
	 * Model code as configured on the operation type; Empresa.addNota groups documents by it.
	 */
	int codModDoc;
	String urlQRCode;
	Timestamp dhEmissEpec;
	String fusoEmissEpec;
	boolean ehCTeOS;
	int tpEmissNfcom;

	/**
	 * A boleto is emitted only when the operation and negotiation flags are both S and the
	 * operation's ATUALFIN is nonzero. The lot number comes from NULOTECTE for CT-e and from
	 * NULOTENFE otherwise.
	 */
	DocumentoEletronico(final DynamicVO notaVO) {
		this.numeroUnico = notaVO.asBigDecimal("NUNOTA");
		this.emiteNota = "S".equals(notaVO.asString("TipoOperacao.EMITENOTA"));
		this.emiteBoleto = "S".equals(notaVO.asString("TipoOperacao.EMITEBOLETA")) &&
		 "S".equals(notaVO.asString("TipoNegociacao.EMITEBOLETA")) &&
		 notaVO.asInt("TipoOperacao.ATUALFIN") != 0;
		this.codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		this.ehCTeOS = ComercialUtils.ehCTeOS(notaVO);
		this.tpEmissNfcom = notaVO.asInt("TPEMISNFCOM");
		if (ComercialUtils.ehCTE(notaVO)){
			this.numeroLote = notaVO.asBigDecimal("NULOTECTE");
		}else{
			this.numeroLote = notaVO.asBigDecimal("NULOTENFE");
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares NUNOTA by intValue, so any fractional part is ignored.
		return (obj instanceof DocumentoEletronico && ((DocumentoEletronico) obj).numeroUnico.intValue() == this.numeroUnico.intValue());
	}
	
	@Override
	public String toString() {
		return "[" + numeroUnico + ", " + chave + "]";
	}
}

/*
 * Package-private batch of DocumentoEletronico notes, plus the batch number, receipt number and
 * send settings that other classes in the package read and set. addNota appends one note and adds
 * its size to a running total.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class LoteNFe
{
	final List<DocumentoEletronico> notas = new ArrayList<>();
	BigDecimal numeroLote;
	int        tamanhoLote;
	String     numeroRecebimento;
	String     tempoMedio;
	int        opcaoEnvio;
	int        codModDoc; //codigo do modelo do documento.

	public LoteNFe()
	{
		super();
	}

	public LoteNFe(final DynamicVO loteVO)
	{
		this();

		this.numeroLote   = loteVO.asBigDecimal("NULOTE");
		this.numeroRecebimento = loteVO.asString("NUMRECEB");
		// Fixed at "1" for every batch loaded from a DynamicVO; the no-argument constructor leaves
		// it null.
		this.tempoMedio    = "1";
	}

	public LoteNFe(final DynamicVO loteVO, final int codModDoc)
	{
		this(loteVO);
		this.codModDoc = codModDoc;
	}

	public void addNota(final DocumentoEletronico nfe, final int tamanhoLote)
	{
		this.notas.add(nfe);
		this.tamanhoLote += tamanhoLote;
	}

	@Override
	public String toString() {
		// For batch 12 holding notes 101 and 102 this yields "[12: 101,102,]", trailing comma
		// included.
		final StringBuilder loteStr = new StringBuilder();
		loteStr.append("[").append(this.numeroLote).append(": ");
		for (DocumentoEletronico nfe: this.notas) {
			loteStr.append(nfe.numeroUnico);
			loteStr.append(",");
		}
		loteStr.append("]");

		return loteStr.toString();
	}
}

/*
 * Holds one linked order item, keyed by a note number (nuNota) and an item sequence, together with
 * its quantities, unit value, dates and accounting codes. Callers build it with a key or empty and
 * then set the package-visible fields directly. The copy constructor duplicates an existing entry,
 * and equals matches two entries by their key alone.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

class PedidoLigado
{
	/**
	 * Public, unlike the other fields, which only code in this package can reach.
	 */
	public boolean isXPed;
	BigDecimal nuNota;
	BigDecimal numNota;
	BigDecimal sequencia;
	BigDecimal qtd;
	BigDecimal qtdUnPad;
	BigDecimal qtdDisponivel;
	BigDecimal codTipVenda;
	BigDecimal vlrUnit;
	BigDecimal qtdLigada;
	Timestamp dtMov;
	String descrTipVenda;
	BigDecimal codVend;
	BigDecimal codNat;
	BigDecimal codProj;
	BigDecimal codCencus;
	BigDecimal localOrigem;
	BigDecimal sequenciaXml;
	Timestamp dtPrevEntr;
	String codVol;
	BigDecimal qtdNegXml;

	public PedidoLigado(BigDecimal nuNota, BigDecimal sequencia)
	{
		this.nuNota = nuNota;
		this.sequencia = sequencia;
	}

	/**
	 * Copies field by field, so the new entry shares the same BigDecimal, String and Timestamp
	 * objects as the source.
	 */
	public PedidoLigado(PedidoLigado pedido) {
		this.isXPed = pedido.isXPed;
		this.nuNota = pedido.nuNota;
		this.numNota = pedido.numNota;
		this.sequencia = pedido.sequencia;
		this.qtd = pedido.qtd;
		this.qtdUnPad = pedido.qtdUnPad;
		this.qtdDisponivel = pedido.qtdDisponivel;
		this.codTipVenda = pedido.codTipVenda;
		this.vlrUnit = pedido.vlrUnit;
		this.qtdLigada = pedido.qtdLigada;
		this.dtMov = pedido.dtMov;
		this.descrTipVenda = pedido.descrTipVenda;
		this.codVend = pedido.codVend;
		this.codNat = pedido.codNat;
		this.codProj = pedido.codProj;
		this.codCencus = pedido.codCencus;
		this.localOrigem = pedido.localOrigem;
		this.sequenciaXml = pedido.sequenciaXml;
		this.dtPrevEntr = pedido.dtPrevEntr;
		this.codVol = pedido.codVol;
		this.qtdNegXml = pedido.qtdNegXml;
	}

	/**
	 * Starts the four quantity and value fields at zero so sums over them work before they are
	 * set. Every other field stays null.
	 */
	public PedidoLigado()
	{
		this.qtd = BigDecimal.ZERO;
		this.qtdDisponivel = BigDecimal.ZERO;
		this.vlrUnit = BigDecimal.ZERO;
		this.qtdLigada = BigDecimal.ZERO;
	}

	/**
	 * This method takes a PedidoLigado rather than Object, so it is an overload. Calls made
	 * through Object, such as collection lookups, use identity instead. Both entries must have
	 * nuNota and sequencia set, and each pair is compared after conversion with intValue.
	 */
	public boolean equals(PedidoLigado ped)
	{
		if ((ped.nuNota.intValue() == this.nuNota.intValue()) && (ped.sequencia.intValue() == this.sequencia.intValue()))
		{
			return true;
		}
		return false;
	}
}

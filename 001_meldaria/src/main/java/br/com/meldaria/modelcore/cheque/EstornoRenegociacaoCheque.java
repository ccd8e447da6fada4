/*
 * Event that reverses a cheque renegotiation, type Z, carrying the renegotiation number plus the
 * origin and destination records.
 */
package br.com.meldaria.modelcore.cheque;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class EstornoRenegociacaoCheque extends EventoCheque {

	private BigDecimal nuReneg;
	/**
	 * Both lists start empty and only grow. The addAll methods append without removing duplicates,
	 * and the getters return the live lists, so changes made through them show here.
	 */
	private Collection<DynamicVO> origens = new ArrayList<>();
	private Collection<DynamicVO> destinos = new ArrayList<>();

	public BigDecimal getNuReneg() {
		return nuReneg;
	}

	public void setNuReneg(BigDecimal nuReneg) {
		this.nuReneg = nuReneg;
	}

	public Collection<DynamicVO> getOrigens() {
		return origens;
	}

	public void addAllOrigens(Collection<DynamicVO> origens) {
		this.origens.addAll(origens);
	}

	public Collection<DynamicVO> getDestinos() {
		return destinos;
	}

	public void addAllDestinos(Collection<DynamicVO> destinos) {
		this.destinos.addAll(destinos);
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.ESTORNO_RENEGOCIACAO.getValue();
	}

}

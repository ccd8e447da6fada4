package br.com.meldaria.modelcore.homologacao.model;

import java.math.BigDecimal;

/**
 * Item (campo) do leiaute de um formatador de remessa: sequência, campo, tamanho, tipo, casas
 * decimais e módulo.
 */
public class ItemRemessa {
	private BigDecimal sequencia;
	private String campo;
	private BigDecimal tamanho;
	private String tipo;
	private BigDecimal qtdDec;
	private String modulo;

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public void setCampo(String campo) {
		this.campo = campo;
	}

	public void setTamanho(BigDecimal tamanho) {
		this.tamanho = tamanho;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public void setQtdDec(BigDecimal qtdDec) {
		this.qtdDec = qtdDec;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
}

package br.com.meldaria.modelcore.comercial.nfse.enuns;

/**
 * N&uacute;meros fixos usados na montagem das NFS-e (tamanhos, sequ&ecirc;ncias), com o valor inteiro e a
 * forma em texto.
 */
public enum Numeros {

	UM(1),
	QUARTOZE(14);

	private final int value;

	Numeros(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * O valor em texto, por exemplo "1".
	 */
	public String toStringValue() {
		return String.valueOf(value);
	}
}

/*
 * Package-private enum that pairs each CTe service type with a numeric code from 1 to 4.
 */
package br.com.meldaria.modelcore.comercial;

enum TipoServicoCTe {
	
	SUBCONTRATACAO(1),
	REDESPACHO(2),
	REDESPACHOINTERMEDIARIO(3),
	MULTIMODAL(4);
	
	private int codigo;
	
	private TipoServicoCTe(int codigo) {
		this.codigo = codigo;
	}
	
	public int getCodigo() {
		return codigo;
	}

}

package br.com.meldaria.modelcore.util;

/**
 * O add-on já está instalado no modo antigo (listado no extension.xml do ear do sistema), o
 * que impede a instalação pelo instalador atual.
 */
public class AddonLegadoException extends Exception {

	private static final long serialVersionUID = 1L;

	public AddonLegadoException(String message) {
		super(message);
	}
}

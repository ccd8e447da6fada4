/*
 * Mutable company record with tax identifiers, login and regime fields; only @Data applies, so the
 * sole constructor takes no arguments.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa;

import lombok.Data;

@Data
public class Empresa {

	private Integer id;

	private String cpfcnpj;

	private String inscEstadual;

	private String inscMunicipal;

	private String razaoSocial;

	private String usuario;

	private String senha;

	private String tpAmbiente;
	
	private Integer regimeTributario;
	
	private Integer tpRegime;
	
	private String nfseNacional;

}

/*
 * Holds credential and NFS-e access strings for one environment, with Lombok-generated accessors.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor follows field declaration order, so reordering fields changes its
 * parameter order for callers.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Ambiente {

	private String usuario;

	private String senha;

	private String ambiente;

	private String fraseSeg;

	private String tokenNfse;

	private String codUsuNfse;

	private String codContr;
	
	private String chaveAcessoNfse;

	private String cadContribuinteMob;

}

/*
 * Address value holding city and country codes next to their text names; Lombok generates
 * accessors, equality, and empty and all-fields constructors.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Endereco {

	private String uf;

	private String cidade;

	/**
	 * Boxed Integer, so it stays null until set.
	 */
	private Integer codigoCidade;

	private String logradouro;

	private String tipoLogradouro;

	private String numero;

	private String complemento;

	private String bairro;

	private String cep;
	
	private Integer codigoPais;
	
	private String descricaoPais;

}

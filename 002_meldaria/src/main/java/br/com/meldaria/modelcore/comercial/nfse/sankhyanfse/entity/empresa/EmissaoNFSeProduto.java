/*
 * Wraps one Ambiente; Lombok supplies accessors, equality, and empty and single-argument
 * constructors.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EmissaoNFSeProduto {

	private Ambiente ambiente;

}

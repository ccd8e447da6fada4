package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entity named in a log search request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityDTO {

    private String nome;
}

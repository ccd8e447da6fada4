package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A primary-key column of a logged table and its type, as the trigger body needs them.
 */
@Data
@AllArgsConstructor
public class PrimaryKeyDTO {

    private String nomeColuna;
    private String tipo;
}

package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.Data;

/**
 * One entity of the persistence-log whitelist received from the console.
 */
@Data
public class WhitelistLogsDTO {

    private String entity;
}

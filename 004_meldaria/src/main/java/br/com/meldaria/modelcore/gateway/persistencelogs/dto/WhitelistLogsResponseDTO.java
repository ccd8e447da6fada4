package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.Data;

import java.util.List;

/**
 * The persistence-log whitelist as the console returns it.
 */
@Data
public class WhitelistLogsResponseDTO {

    private List<WhitelistLogsDTO> entities;
}

package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * One page of persistence logs, as sent to the gateway: the entries and the total number of pages
 * (-1 when unknown).
 */
@Data
@Builder
public class PersistenceLogDTO {

    private List<LogEntryDTO> registros;
    private int totalPaginas;
}

/*
 * Lombok data holder for log search parameters: change date, entities, page size and page number.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import br.com.meldaria.modelcore.gateway.persistencelogs.repository.PersistenceLogsRepository;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogFinderDTO {

    private Date dhAlter;
    private List<EntityDTO> entidades;
    private Integer size = PersistenceLogsRepository.MAX_ROWS;
    private Integer page = 0;
    
}

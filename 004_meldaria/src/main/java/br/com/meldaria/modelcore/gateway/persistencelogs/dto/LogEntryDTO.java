/*
 * Lombok-generated accessors, equality and builder for one persistence log record: entity name,
 * change timestamp, event type and primary-key column values.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import br.com.meldaria.modelcore.gateway.entity.enuns.PersistenceEventTypeEnum;

import lombok.Builder;
import lombok.Data;

import java.sql.Timestamp;
import java.util.List;

@Data
@Builder
public class LogEntryDTO {

    private String entidade;
    private Timestamp dtAlter;
    private PersistenceEventTypeEnum evento;
    private List<LogEntryPkDTO> pk;
}

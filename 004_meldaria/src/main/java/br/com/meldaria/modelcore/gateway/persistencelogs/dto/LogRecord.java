package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import br.com.meldaria.modelcore.gateway.entity.enuns.PersistenceEventTypeEnum;

import lombok.Builder;
import lombok.Data;

import java.sql.Timestamp;

/**
 * One change read from the temporary log table (TEMP_TGLATS): table, primary key text, event type,
 * time of the change and, on SQL Server, the transaction id (null elsewhere).
 */
@Data
@Builder
public class LogRecord {

    private String tableName;
    private String primaryKey;
    private PersistenceEventTypeEnum event;
    private Timestamp date;
    private Long transactionId;
}

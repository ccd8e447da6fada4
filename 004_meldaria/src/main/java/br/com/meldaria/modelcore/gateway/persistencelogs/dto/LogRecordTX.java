package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The log records of one transaction, kept until the commit and then saved by the flusher. A save
 * that fails is put back in the queue while retries remain.
 */
@Data
@Builder
public class LogRecordTX {

    @Builder.Default
    private List<LogRecord> logRecords = new ArrayList<>();

    /**
     * How many more times a failed save is tried again.
     */
    @Builder.Default
    private int retries = 3;
}

package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

/**
 * Key of a pending transaction: its id, and the time the key was made, used to drop transactions
 * that never ended. Two keys are equal when the ids are equal, whatever their times.
 */
public class LogRecordTXKey {

    private final String transactionId;
    private final long time;

    public LogRecordTXKey(String transactionId) {
        this.transactionId = transactionId;
        this.time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }

    @Override
    public int hashCode() {
        return transactionId == null ? 0 : transactionId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LogRecordTXKey)) {
            return false;
        }
        String other = ((LogRecordTXKey) obj).transactionId;
        return transactionId == null ? other == null : transactionId.equals(other);
    }
}

package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database trigger found by name and the table it is bound to. Log triggers are named
 * "TRG_&lt;table&gt;_LOGTABOPER"; when that name is taken by another table a sequence digit is
 * put before the suffix: "TRG_&lt;table&gt;_1_LOGTABOPER", "TRG_&lt;table&gt;_2_LOGTABOPER", ...
 */
@Data
public class TriggerDTO {

    private static final String SUFFIX = "_LOGTABOPER";
    private static final Pattern SEQUENCE = Pattern.compile("_(\\d)" + SUFFIX + "$");

    /**
     * Names hold at most 30 characters.
     */
    private static final int MAX_NAME_LENGTH = 30;

    private String boundTable;
    private String triggerName;

    /**
     * The sequence digit of the name, or 0 for a name without one.
     */
    public Integer getSequenceNumber() {
        if (triggerName == null) {
            return 0;
        }
        Matcher matcher = SEQUENCE.matcher(triggerName);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : 0;
    }

    /**
     * The name for the table with the next sequence digit, the table name cut so that the whole
     * name fits in 30 characters.
     */
    public String getUpgradeTriggerName(String tableName) {
        String sequence = "_" + (getSequenceNumber() + 1);
        int maxTable = MAX_NAME_LENGTH - "TRG_".length() - sequence.length() - SUFFIX.length();
        String table = tableName.length() > maxTable ? tableName.substring(0, maxTable) : tableName;
        return "TRG_" + table + sequence + SUFFIX;
    }
}

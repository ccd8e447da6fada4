package br.com.meldaria.modelcore.telemetry;

import java.util.Map;

/**
 * A sample (dump) of a long operation, as listed in map_samples.json: the file path and name, the
 * thread, the kind of operation, when it started (formatted), how long it ran (ms), whether it was
 * still running, its final status, the database times and the operation properties.
 */
public class SampleInfo {

    private String path;
    private String fileName;
    private String threadName;
    private String type;
    private String start;
    private long elapsedTime;
    private boolean active;
    private String finalStatus;
    private DataBase dataBase;
    private Map<String, Object> properties;

    public SampleInfo(String path, String fileName, String threadName, String type, String start, long elapsedTime, boolean active,
            String finalStatus, DataBase dataBase, Map<String, Object> properties) {
        this.path = path;
        this.fileName = fileName;
        this.threadName = threadName;
        this.type = type;
        this.start = start;
        this.elapsedTime = elapsedTime;
        this.active = active;
        this.finalStatus = finalStatus;
        this.dataBase = dataBase;
        this.properties = properties;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStart() {
        return start;
    }
}

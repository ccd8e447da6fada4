/*
 * Holds a snapshot of one thread as plain strings: id, name, stack trace and insertion time.
 */
package br.com.meldaria.modelcore.telemetry;

public class SystemThreadInformation {

    private String id;
    private String name;
    private String stackTrace;
    private String dhInsert;
    private String error;

    /**
     * Fills every field except error, which stays null.
     */
    public SystemThreadInformation(String id, String name, String stackTrace, String dhInsert) {
        this.id = id;
        this.name = name;
        this.stackTrace = stackTrace;
        this.dhInsert = dhInsert;
    }

    /**
     * Carries only an error text; id, name, stack trace and insertion time stay null, so callers
     * can tell the two kinds apart by checking error.
     */
    public SystemThreadInformation(String error) {
        this.error = error;
    }

    public String getThreadId() {
        return id;
    }

    /**
     * Sets the value that getThreadId returns.
     */
    public void setSystemThreadId(String id) {
        this.id = id;
    }

    public String getThreadName() {
        return name;
    }

    public void setThreadName(String name) {
        this.name = name;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getDhInsert() {
        return dhInsert;
    }

    public void setDhInsert(String dhInsert) {
        this.dhInsert = dhInsert;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}

// Stand-in for br.com.meldaria.library.featurelock.FeatureLockBuilder (see FeatureLockService).
package br.com.meldaria.library.featurelock;

public class FeatureLockBuilder {

    private boolean defaultOnError = true;
    private int cacheHours = 1;

    public static FeatureLockBuilder newFeatureLock() {
        return new FeatureLockBuilder();
    }

    /** The answer of featureIsActive when the service cannot be asked (true unless set). */
    public FeatureLockBuilder defaultOnError(boolean value) {
        this.defaultOnError = value;
        return this;
    }

    /** How long answers of the service are kept. */
    public FeatureLockBuilder cacheHours(int hours) {
        this.cacheHours = hours;
        return this;
    }

    public FeatureLockService build() {
        return new FeatureLockService(defaultOnError, cacheHours);
    }
}

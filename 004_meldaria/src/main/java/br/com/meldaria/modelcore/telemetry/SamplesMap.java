/*
 * Pairs two lookup maps over telemetry samples: lists of strings keyed by BigDecimal, and
 * SampleInfo entries keyed by name. Both maps are stored as references and are not copied.
 */
package br.com.meldaria.modelcore.telemetry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class SamplesMap {

    private Map<BigDecimal, ArrayList<String>> samplesById;
    private Map<String, SampleInfo> samples;

    public SamplesMap(Map<BigDecimal, ArrayList<String>> samplesById, Map<String, SampleInfo> samples) {
        this.samplesById = samplesById;
        this.samples = samples;
    }

    public SamplesMap() {
    }


    public Map<BigDecimal, ArrayList<String>> getSamplesById() {
        return samplesById;
    }

    public void setSamplesById(Map<BigDecimal, ArrayList<String>> samplesById) {
        this.samplesById = samplesById;
    }

    public Map<String, SampleInfo> getSamples() {
        return samples;
    }

    public void setSamples(Map<String, SampleInfo> samples) {
        this.samples = samples;
    }

    /**
     * Looks the name up in samples. After the no-argument constructor this throws
     * NullPointerException until setSamples has been called.
     */
    public SampleInfo getSamplesByName(String fileSample) {
        return samples.get(fileSample);
    }
}

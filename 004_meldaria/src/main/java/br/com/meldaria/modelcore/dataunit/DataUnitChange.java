package br.com.meldaria.modelcore.dataunit;

import br.com.meldaria.modelcore.util.resource.ResourceURI;

/**
 * Uma mudança de um lote (batchOperation): o recurso, a operação e o registro alterado.
 */
public class DataUnitChange {
    private ResourceURI uri;
    private DataUnitOperation operation;
    private DataUnitRecord record;

    public ResourceURI getUri() {
        return uri;
    }

    public DataUnitOperation getOperation() {
        return operation;
    }

    public DataUnitRecord getRecord() {
        return record;
    }
}

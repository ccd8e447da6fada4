package br.com.meldaria.modelcore.oem.task;

import br.com.meldaria.modelcore.oem.model.OEMResult;

public interface OEMTask {

    OEMTaskType type();

    String taskId();

    OEMResult execute() throws Exception;
}

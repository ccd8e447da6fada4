package br.com.meldaria.modelcore.oem.task;

/**
 * Kind of an OEM task (OEMTask.type()).
 */
public enum OEMTaskType {

    INSTALL

}

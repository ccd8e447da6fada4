/*
 * Carries one object record as plain values. The name, type, table and creation date are read-only
 * after construction, while the script, status, hashcode and both risk levels can be replaced
 * through setters.
 */
package br.com.meldaria.modelcore.homologa;

import java.sql.Date;

public class ObjectDbInspector {

    private String objectName;
    private String objTipo;
    private String objTable;
    /**
     * Typed as java.sql.Date, which is mutable; getCreated returns this stored reference, not a
     * copy, so a caller that changes it also changes this record.
     */
    private Date created;
    private String script;
    private String status;
    private String hashcode;
    private String riskLvl;
    private String riskLvlRel;

    /**
     * Sets all nine fields in parameter order with no checks; unlike ObjectCamInspector, the
     * second risk level is supplied here as well.
     */
    public ObjectDbInspector(String objectName, String objTipo, String objTable, Date created,String script,String status, String hashcode, String riskLvl, String riskLvlRel) {
        this.objectName = objectName;
        this.objTipo = objTipo;
        this.objTable = objTable;
        this.created = created;
        this.script = script;
        this.status = status;
        this.hashcode = hashcode;
        this.riskLvl = riskLvl;
        this.riskLvlRel = riskLvlRel;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjTipo() {
        return objTipo;
    }

    public String getObjTable() {
        return objTable;
    }

    public Date getCreated() {
        return created;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHashcode() {
        return hashcode;
    }

    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }

    public String getRiskLvl() {
        return riskLvl;
    }

    public void setRiskLvl(String riskLvl) {
        this.riskLvl = riskLvl;
    }

    public String getRiskLvlRel() {
        return riskLvlRel;
    }

    public void setRiskLvlRel(String riskLvlRel) {
        this.riskLvlRel = riskLvlRel;
    }
}

/*
 * Holds one inspection record as plain strings. The identifying values and the expression are
 * fixed at construction, while the two risk levels and the hashcode can be replaced afterwards
 * through setters.
 */
package br.com.meldaria.modelcore.homologa;

public class ObjectCamInspector {

    /**
     * This field and the next three have getters only, so they keep their constructed values.
     */
    private String nomeCampo;
    private String nomeTab;

    private String nuCampo;
    private String expressao;
    private String riskLevel;
    /**
     * The constructor leaves this null, and only setRiskLevelRel assigns it.
     */
    private String riskLevelRel;
    private String hashcode;

    /**
     * Takes every field except riskLevelRel and checks no argument, so nulls are stored as given.
     */
    public ObjectCamInspector(String nomeCampo, String nomeTab, String nuCampo, String expressao, String riskLevel, String hashcode) {
        this.nomeCampo = nomeCampo;
        this.nomeTab = nomeTab;
        this.nuCampo = nuCampo;
        this.expressao = expressao;
        this.riskLevel = riskLevel;
        this.hashcode = hashcode;
    }


    public String getNomeCampo() {
        return nomeCampo;
    }

    public String getNomeTab() {
        return nomeTab;
    }

    public String getNuCampo() {
        return nuCampo;
    }

    public String getExpressao() {
        return expressao;
    }

    public String getRiskLevel() {
        return riskLevel;
    }
    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }
    public String getRiskLevelRel() {
        return riskLevelRel;
    }
    public void setRiskLevelRel(String riskLevelRel) {
        this.riskLevelRel = riskLevelRel;
    }
    public String getHashcode() {
        return hashcode;
    }
    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }
}

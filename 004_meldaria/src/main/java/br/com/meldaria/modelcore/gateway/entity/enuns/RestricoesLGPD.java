/*
 * Table of restricted (entity, field) pairs. Each of the three lookups scans every constant, so
 * the result does not depend on which constant it is called on.
 */
package br.com.meldaria.modelcore.gateway.entity.enuns;

public enum RestricoesLGPD {
    
    RESTRICTIONS_LGPD("Entity", "Field"),
    
    USER_INTERNO("Usuario", "INTERNO");
    
    private final String entity;
    private final String field;

    RestricoesLGPD(String entity, String field) {
        this.entity = entity;
        this.field = field;
    }

    /**
     * The entity match is a case-sensitive equals and the field match uses contentEquals. So
     * hasEntityField("Usuario", "INTERNO") is true but hasEntityField("usuario", "INTERNO") is
     * false.
     */
    public Boolean hasEntityField(String entity, String field) {

        for (RestricoesLGPD restricoes : values()) {
            if (restricoes.entity.equals(entity) && restricoes.field.contentEquals(field))
                return true;
        }

        return false;
    }

    public Boolean hasEntity(String entity) {

        for (RestricoesLGPD restricoes : values()) {
            if (restricoes.entity.equals(entity))
                return true;
        }

        return false;
    }

    /**
     * A null field makes contentEquals throw NullPointerException instead of returning false.
     */
    public Boolean hasField(String field) {

        for (RestricoesLGPD restricoes : values()) {
            if(restricoes.field.contentEquals(field))
                return true;
        }
        return false;
    }

    public String getEntity(){
        return entity;
    }

    public String getField() {
        return field;
    }
}

/*
 * Immutable pairing of a field name with the class of its values; getValueClassName throws
 * NullPointerException when the field was built with a null class.
 */
package br.com.meldaria.modelcore.kardex;

public class KardexField {
    private final String name;
    private final Class<?> clz;

    public KardexField(String name, Class<?> claz){
        this.name = name;
        this.clz = claz;
    }
    public String getName() {
        return name;
    }
    public Class<?> getValueClass() {
        return clz;
    }
    public String getValueClassName() {
        return clz.getName();
    }

}

/*
 * Names the top-level folders of an EAR archive; getValue returns each folder's literal name.
 */
package br.com.meldaria.modelcore.helper.plugandplay.enumerate;

public enum EARStructureEnum {
    WEB("web"),
    META_INF("META-INF"),
    LIB("lib"),
    EJB("ejb");

    private final String value;

    EARStructureEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

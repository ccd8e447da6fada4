package br.com.meldaria.modelcore.metadata;

/**
 * 
 * Interface para recuperar valores auxiliares em tabelas.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: Interface para recuperar valores auxiliares em tabelas.
 * </ul>
 */
public interface PropertyGetter
{
    /**
     * 
     * Retorna o valor da propriedade dado o nome da propriedade, o nome da
     * entidade e o nome do campo.
     */
    String getProperty(String propertyName, String entityName, String fieldName);
}

package br.com.meldaria.modelcore.metadata;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 
 * Interface padrão para clientes de metadados.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: Interface padrão para clientes de metadados.
 * </ul>
 */
public interface MetadataBroker {
	/**
	 * 
	 * Retorna o nome da tabela da entidade informada.
	 */
	String getTableName(String entityName) throws Exception;
	
	/**
	 * 
	 * Retorna os campos do dicionário de dados, indexados pelo id do campo,
	 * para a entidade, tabela e locale informados.
	 */
	Map<BigDecimal,FieldMetadata> getFieldsInfo(String entityName, String tableName, String locale) throws Exception;

	/**
	 * 
	 * Retorna o tempo da última carga da tabela consultada.
	 */
	Long getLastLoad(String entityName) throws Exception;

	/**
	 * 
	 * Retorna os metadados de uma instância concreta (entidade), para um determinado Locale.
	 */
	DataDictionaryUtils.InstanceInformationMetadata getInstanceMetadata(String entityName, String locale) throws Exception;

	/**
	 * 
	 * Valida uma remoção solicitada através de uma entidade. Lança exceção em caso de problema.
	 */
	void validateRemove(String entityName, BigDecimal key) throws Exception;
}

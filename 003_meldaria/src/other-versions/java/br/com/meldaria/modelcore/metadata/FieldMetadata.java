package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Metadata of one field of an entity. DataDictionaryCache stores collections of these per entity
 * without copying them. A setter called on an instance taken from that cache changes it for every
 * later reader until the cache is cleared.
 */
public interface FieldMetadata {
	public boolean isCalculado();

	public String getDescription();

	public int getEntityType();
	
	public BigDecimal getId();

	public String getName();

	public FieldOption getOption(String value);

	public Collection<FieldOption> getOptions();

	public int getOrder();

	public String getPresentationType();

	public Map<String, String> getProperties();

	public String getProperty(String key);

	public SearchMetadata getSearchMetadata();

	public int getSize();

	public String getTableName();

	public String getUserType();

	public boolean isCheckBox();

	public boolean isPathHierarquia();

	public boolean isPrimaryKey();

	public boolean isRequired();

	/**
	 * Separate from canSearch. Only canSearch has a setter here, setCanSearch.
	 */
	public boolean isSearch();

	public boolean isTextArea();

	public boolean isUserField();

	public boolean isVisible();

	public void addOption(String value, String label);

	public void addOption(String value, String label, String extraInfo);

	public void putProperty(String key, String value);

	public void setDescription(String description);
	
	public boolean isReadOnly();
	
	public boolean isPermitePadrao();
	
	/**
	 * Indica se o campo eh um campo de apresentacao do registro, ou seja, se o campo sera usado na exibicao "resumida" do registro.
	 */
	public boolean isPresentation();
	
	/**
	 * Define se o campo eh ou nao um campo que serve para exibir resumidamente o registro
	 */
	public void setPresentation(boolean presentation);
	
	/**
	 * Retorna o VO da instancia que armazena as informacoes da mesma
	 */
	public InstanciaVO getInstanciaVO();

	/**
	 *	Define o VO da instancia 
	 */
	public void setInstanciaVO(InstanciaVO instanciaVO);
	
	/**
	 *	Indica se o campo permite pesquisa
	 */
	public boolean canSearch();

	/**
	 * Retorna se o campo sera mesclado na lista de descricao encontrada
	 */
	public boolean isMergeToFind();

	/**
	 * Define se o campo sera mesclado na lista de descricao encontrada
	 */
	public void setMergeToFind(boolean mergeToFind);

	/**
	 * Retorna se o campo sera mesclado na pesquisa
	 */
	public boolean isMergeToSearch();

	/**
	 * Define se o campo sera mesclado na pesquisa
	 */
	public void setMergeToSearch(boolean mergeToSearch);

	public int getSqlType();

	public void setSqlType(int sqlType);

	/**
	 * Retorna se o campo aparecera como coluna visivel na grade de pesquisa
	 */
	public boolean isVisibleSearchGrid();

	/**
	 * Define se o campo aparecera como coluna visivel na grade de pesquisa
	 */
	public void setVisibleSearchGrid(boolean visibleSearchGrid);

	public void setUserField(boolean userField);

	public void setOrder(int order);

	public void setCalculado(boolean calculado);

	public void setPermitePadrao(boolean permitePadrao);

	public void setCanSearch(boolean canSearch);

	public void setReadOnly(boolean readOnly);

	public void setRequired(boolean required);

	public void setPrimaryKey(boolean primaryKey);
	
	public void setSize(int size);
	
	public void setVisible(boolean visible);
	
	public  void setPathHierarquia(boolean pathHierarquia);
	
	public void setEntityType(int entityType);
	
	public void setUserType(String userType);
	
	public void setPresentationType(String valor);
	
	public void setSearchMetadata(SearchMetadata sm);
		
	public void setTableName(String tableName);
	
	public void setId(BigDecimal id);
	
	public void setName(String name);

}

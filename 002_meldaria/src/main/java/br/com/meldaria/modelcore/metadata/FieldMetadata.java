package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 
 * Informação sobre um único campo de uma tabela do dicionário de dados.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: Informação sobre um único campo de uma tabela do dicionário de dados.
 * </ul>
 */
public interface FieldMetadata {
	/**
	 * 
	 * Retorna true se o campo for calculado
	 */
	boolean isCalculado();
	
	/**
	 * 
	 * Retorna a descrição do campo, seja um FIELD, um RELATIONSHIP ou um OPTION
	 */
	String getDescription();
	
	/**
	 * 
	 * Retorna o tipo da entidade do campo.
	 */
	int getEntityType();
	
	/**
	 * 
	 * Id unico do campo, seja PROPRIEDADE, RELACIONAMENTO OU OPCAO DE PROPRIEDADE
	 */
	BigDecimal getId();
	
	/**
	 * 
	 * Nome do campo
	 */
	String getName();
	
	/**
	 * 
	 * Retornar a opção a partir do nome
	 */
	FieldOption getOption(String key);
	
	/**
	 * 
	 * Retorna a collection de FieldOptions os campos com opção de escolha
	 */
	Collection<FieldOption> getOptions();
	
	/**
	 * 
	 * Retorna a ordem do campo
	 */
	int getOrder();
	
	/**
	 * 
	 * Retorna o tipo de apresentação do campo
	 */
	String getPresentationType();
	
	/**
	 * 
	 * Coleção de propriedades especializadas do campo.
	 */
	Map<String, String> getProperties();
	
	/**
	 * 
	 * Retorna o valor de uma propriedade especializada.
	 */
	String getProperty(String name);
	
	/**
	 * 
	 * Retorna o objeto SearchMetadata, caso seja um relacionamento
	 */
	SearchMetadata getSearchMetadata();
	
	/**
	 * 
	 * Retorna o tamnaho do campo
	 */
	int getSize();
	
	/**
	 * 
	 * O valor padrão do campo.
	 */
	Object getDefaultValue();
	
	/**
	 * 
	 * Retorna o nome da tabela
	 */
	String getTableName();
	
	/**
	 * 
	 * Retorna o tipo de valor aceito pelo campo
	 */
	String getUserType();
	
	/**
	 * 
	 * Retorna true se o campo deve ser apresentado como checkbox (opções Sim/Não)
	 */
	boolean isCheckBox();
	
	/**
	 * 
	 * Retorna true se o path de hierarquia existir
	 */
	boolean isPathHierarquia();

	/**
	 * Returns the flag last stored by setAutoNumField. Implementations hold no other logic for it.
	 */
	boolean isAutoNumField();
	
	/**
	 * 
	 * Retorna true se o campo for chave primária
	 */
	boolean isPrimaryKey();
	
	/**
	 * 
	 * Retorna true se o campo for obrigatório
	 */
	boolean isRequired();
	
	/**
	 * 
	 * Retorna true se o campo estiver habilitado para pesquisas
	 */
	boolean isSearch();
	
	/**
	 * 
	 * Retorna o tipo textarea
	 */
	boolean isTextArea();
	
	/**
	 * 
	 * Retorna o se é campo de usuário ou não
	 */
	boolean isUserField();
	
	/**
	 * 
	 * Retorna true se o campo está visível.
	 */
	boolean isVisible();
	
	/**
	 * 
	 * Guarda um par chave/valor para as opções de escolha.
	 */
	void addOption(String key, String description);
	
	/**
	 * 
	 * Guarda um par chave/valor para as opções de escolha.
	 */
	void addOption(String key, String description, String defaultDescription);
	
	/**
	 * 
	 * Infere uma propriedade associando um nome e um valor
	 */
	void putProperty(String name, String value);
	
	/**
	 * 
	 * Define a descrição do campo
	 */
	void setDescription(String description);
	
	/**
	 * 
	 * Retorna true se o atributo for somente leitura.
	 */
	boolean isReadOnly();
	
	/**
	 * 
	 * Retorna true se o campo permite valor padrão
	 */
	boolean isPermitePadrao();
	
	/**
	 * 
	 * Retorna true se o campo for de apresentação.
	 */
	boolean isPresentation();
	
	/**
	 * 
	 * Define se o campo será de apresentação ou não.
	 */
	void setPresentation(boolean presentation);
	
	/**
	 * 
	 * Recuperar instancia VO
	 */
	InstanciaVO getInstanciaVO();
	
	/** 
	 * 
	 * Setar o instancia VO
	 */
	void setInstanciaVO(InstanciaVO instanciaVO);
	
	/**
	 * 
	 * Retorna se o campo atual pode ter pesquisa;
	 */
	boolean canSearch();
	
	/**
	 * 
	 * Retorna se o campo atual está configurado para aparecer na tela de latest entities;
	 */
	boolean isMergeToFind();
	
	/**
	 * 
	 * Configurar o campo atual para estar ou não na lateste entities;
	 */
	void setMergeToFind(boolean mergeToFind);
	
	/**
	 * 
	 * Retorna se o campo atual está configurado para aparecer na tela de latest entities;
	 */
	boolean isMergeToSearch();
	
	/**
	 * 
	 * Configurar o campo atual para estar ou não na lateste entities;
	 */
	void setMergeToSearch(boolean mergeToSearch);

	
	/**
	 * 
	 * Setar se um campo pode ter pesquisa.
	 */
	void setCanSearch(boolean canSearch);
	
	/**
	 * 
	 * Retornar o tipo de um campo;
	 */
	int getSqlType();
	
	/**
	 * 
	 * Setar o tipo de um campo;
	 */
	void setSqlType(int sqlType);
	
	/**
	 * 
	 * Retornar a visibilidade da coluna nas grades de pesquisas
	 */
	boolean isVisibleSearchGrid();
	
	/**
	 * 
	 * Configurar a visibilidade da coluna nas grades de pesquisas
	 */
	void setVisibleSearchGrid(boolean visibleSearchGrid);

	/**
	 * 
	 * Define na entidade que o campo é um campo de usuário ou não.
	 */
	void setUserField(boolean userField);
	
	/**
	 * 
	 * Define a ordem do campo
	 */
	void setOrder(int order);
	
	/**
	 * Define se o campo é calculado ou não.
	 */
	void setCalculado(boolean calculado);
	
	/**
	 * 
	 * Define se o campo permite valor padrão
	 */
	void setPermitePadrao(boolean permitePadrao);
	
	/**
	 * 
	 * Configurar se o campo possui em seu atributo o caminho da hierarquia
	 */
	void setPathHierarquia(boolean pathHierarquia);

	/**
	 * Stores the value that isAutoNumField returns.
	 */
	void setAutoNumField(boolean autoNumField);	
	
	/**
	 * 
	 * Define a readOnly
	 */
	void setReadOnly(boolean readOnly);
	
	/**
	 * 
	 * Define se o campo está obrigatório ou não
	 */
	void setRequired(boolean required);
	
	/**
	 * 
	 * Define se pode pesquisar pelo campo ou não
	 */
	void setSearch(boolean search);
	
	/**
	 * 
	 * Define se o campo é primária ou não
	 */
	void setPrimaryKey(boolean primaryKey);
	
	/**
	 * 
	 * Define o tamanho do campo
	 */
	void setSize(int size);
	
	/**
	 * 
	 * Define o valor default do campo
	 */
	void setDefaultValue(Object defaultValue);
	
	/**
	 * 
	 * Define se o campo está visível ou não
	 */
	void setVisible(boolean visible);
	
	/**
	 * 
	 * Define o metadata de busca
	 */
	void setSearchMetadata(SearchMetadata searchMetadata);
	
	/**
	 * 
	 * Define o tipo de apresentação do campo
	 */
	void setPresentationType(String presentationType);
	
	/**
	 * 
	 * Define o nome da tabela do campo
	 */
	void setTableName(String tableName);
	
	/**
	 * 
	 * Define o tipo de valor aceito pelo campo
	 */
	void setUserType(String type);
	
	/**
	 * 
	 * Define o tipo da entidade
	 */
	void setEntityType(int entityType);
	
	/**
	 * 
	 * Defini o id unico do campo
	 */
	void setId(BigDecimal id);
	
	/**
	 * 
	 * Defini o nome do campo
	 */
	void setName(String name);
}

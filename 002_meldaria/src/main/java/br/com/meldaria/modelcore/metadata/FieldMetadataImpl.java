/*
 * Holds the mutable metadata of one data-dictionary field. The constructor fixes the id, name and
 * table name, and every other attribute stays at its Java default until a setter runs. Options are
 * kept in insertion order and properties in a hash map, and both are exposed as live views. Only
 * isCheckBox and isTextArea compute a result, combining options, the "combobox" property,
 * userType, entityType and size. Every other member simply reads or writes its own field.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Implementação da interface FieldMetadata.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: Implementação da interface FieldMetadata.
 * </ul>
 */
public class FieldMetadataImpl implements FieldMetadata {

	private InstanciaVO instanciaVO;

	private BigDecimal id;

	/**
	 * Options keyed by option value. LinkedHashMap keeps the order of addOption calls, and
	 * re-adding an existing key replaces the option but keeps its original position.
	 */
	private Map<String, FieldOption> options;

	private Map<String, String> properties;

	private SearchMetadata searchMetadata;

	private String description;
	private String name;
	private String tableName;
	private String presentationType;
	private String userType;

	private boolean calculado;
	private boolean permitePadrao;
	private boolean primaryKey;
	private boolean required;
	private boolean search;
	private boolean userField;
	private boolean visible;
	private boolean readOnly;
	private boolean presentation;
	private boolean canSearch;
	private boolean mergeToFind;
	private boolean mergeToSearch;
	private boolean visibleSearchGrid;
	private boolean pathHierarquia;
	private boolean autoNumField;

	private int sqlType;
	private int entityType;
	private int order;
	private int size;

	private Object defaultValue;

	/**
	 * Size threshold for "S" fields in isTextArea; the comparison is strict, so a size of exactly
	 * 100 does not make a text area.
	 */
	private static final int TEXTAREA_MIN_LENGTH = 100;

	/**
	 * The maps are created here so getOption, getProperty and isCheckBox work on a new instance;
	 * until setters are called, flags are false, ints are 0 and the remaining references are null.
	 */
	public FieldMetadataImpl(BigDecimal id, String name, String tableName) {
		this.id = id;
		this.name = name;
		this.tableName = tableName;
		this.options = new LinkedHashMap<String, FieldOption>();
		this.properties = new HashMap<String, String>();
	}

	@Override
	public boolean isCalculado() {
		return calculado;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getEntityType() {
		return entityType;
	}

	@Override
	public BigDecimal getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public FieldOption getOption(String key) {
		return options.get(key);
	}

	@Override
	public Collection<FieldOption> getOptions() {
		// The returned collection is a view backed by the options map, in insertion order, so
		// later addOption calls show up in it.
		return options.values();
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public String getPresentationType() {
		return presentationType;
	}

	@Override
	public Map<String, String> getProperties() {
		// Returns the internal map itself, so writes through it change this field's properties
		// directly.
		return properties;
	}

	@Override
	public String getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public SearchMetadata getSearchMetadata() {
		return searchMetadata;
	}

	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public Object getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public String getUserType() {
		return userType;
	}

	@Override
	public boolean isCheckBox() {
		boolean checkBox = false;
		// A "combobox" property equal to "S" forces false before the options are examined, even
		// when they form a Sim/Não pair.
		if ("S".equals(properties.get("combobox"))) {
			checkBox = false;
		} else if (options.size() == 2) {
			// Only exactly two options can qualify. Each one is matched on its value
			// (case-insensitive) plus its uppercased default description. For example, {S:"Sim",
			// N:"Não"} gives "SIM" and "NÃO", so both flags are set.
			boolean opcaoSim = false;
			boolean opcaoNao = false;
			for (FieldOption fieldOption : getOptions()) {
				String descricao = StringUtils
						.getNullAsEmpty(fieldOption.getDefaultDescription())
						.toUpperCase();
				if ("S".equalsIgnoreCase(fieldOption.getValue())
						&& "SIM".equalsIgnoreCase(descricao)) {
					opcaoSim = true;
				} else if ("N".equalsIgnoreCase(fieldOption.getValue())
						&& ("NAO".equals(descricao) || "NÃO".equals(descricao))) {
					opcaoNao = true;
				}
			}
			// Both kinds must be present. Two options that both match S/SIM, or a third option in
			// the map, give false.
			checkBox = (opcaoSim && opcaoNao);
		}
		return checkBox;
	}

	@Override
	public boolean isPathHierarquia() {
		return this.pathHierarquia;
	}

	@Override
	public boolean isAutoNumField() {
		return this.autoNumField;
	}

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public boolean isSearch() {
		return search;
	}

	@Override
	public boolean isTextArea() {
		// A null or unlisted userType falls through to false. For "S", entityType 4 or size 101
		// gives true, while size 100 with entityType 0 gives false.
		if ("S".equals(userType)) {
			// Campos com tipo de entidade 4 ou maiores que
			// TEXTAREA_MIN_LENGTH são tratados como textarea.
			if (4 == this.entityType || this.size > TEXTAREA_MIN_LENGTH) {
				return true;
			}
		} else if ("C".equals(userType)) {
			// "C" fields are always text areas, regardless of size or entity type.
			return true;
		}
		return false;
	}

	@Override
	public boolean isUserField() {
		return userField;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void addOption(String key, String description) {
		// Uses the display text as the default description too, so isCheckBox compares this text
		// when deciding on a Sim/Não pair.
		addOption(key, description, description);
	}

	@Override
	public void addOption(String key, String description,
			String defaultDescription) {
		FieldOption fo = new FieldOption(key, description);

		fo.setDefaultDescription(defaultDescription);
		// An existing option with the same key is replaced, so the last call for a key wins.
		options.put(key, fo);
	}

	@Override
	public void putProperty(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public void setCalculado(boolean calculado) {
		this.calculado = calculado;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	@Override
	public void setId(BigDecimal id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public void setPathHierarquia(boolean pathHierarquia) {
		this.pathHierarquia = pathHierarquia;
	}

	@Override
	public void setAutoNumField(boolean autoNumField) {
		this.autoNumField = autoNumField;
	}

	@Override
	public void setPresentationType(String presentationType) {
		this.presentationType = presentationType;
	}

	@Override
	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public void setRequired(boolean required) {
		this.required = required;
	}

	@Override
	public void setSearch(boolean search) {
		this.search = search;
	}

	@Override
	public void setSearchMetadata(SearchMetadata searchMetadata) {
		this.searchMetadata = searchMetadata;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void setUserType(String type) {
		this.userType = type;
	}

	@Override
	public void setUserField(boolean userField) {
		this.userField = userField;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean isPermitePadrao() {
		return permitePadrao;
	}

	@Override
	public void setPermitePadrao(boolean permitePadrao) {
		this.permitePadrao = permitePadrao;
	}

	@Override
	public boolean isPresentation() {
		return presentation;
	}

	@Override
	public void setPresentation(boolean presentation) {
		this.presentation = presentation;
	}

	@Override
	public InstanciaVO getInstanciaVO() {
		return instanciaVO;
	}

	@Override
	public void setInstanciaVO(InstanciaVO instanciaVO) {
		this.instanciaVO = instanciaVO;
	}

	@Override
	public boolean canSearch() {
		return canSearch;
	}

	@Override
	public void setCanSearch(boolean canSearch) {
		this.canSearch = canSearch;
	}

	@Override
	public boolean isMergeToFind() {
		return mergeToFind;
	}

	@Override
	public void setMergeToFind(boolean mergeToFind) {
		this.mergeToFind = mergeToFind;
	}

	@Override
	public boolean isMergeToSearch() {
		return mergeToSearch;
	}

	@Override
	public void setMergeToSearch(boolean mergeToSearch) {
		this.mergeToSearch = mergeToSearch;
	}

	@Override
	public int getSqlType() {
		return sqlType;
	}

	@Override
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	@Override
	public boolean isVisibleSearchGrid() {
		return visibleSearchGrid;
	}

	@Override
	public void setVisibleSearchGrid(boolean visibleSearchGrid) {
		this.visibleSearchGrid = visibleSearchGrid;
	}

}

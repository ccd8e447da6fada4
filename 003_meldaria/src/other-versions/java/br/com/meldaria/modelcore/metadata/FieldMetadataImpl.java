/*
 * Holds the metadata of one table field: its identity (id, name, table), display and search flags,
 * size and type codes, an ordered set of fixed options and free-form string properties. Most
 * members only store and return values. Three answers are derived: isCheckBox from the options and
 * the "combobox" property, isSearch from whether search metadata is attached, and isTextArea from
 * userType, entityType and size. The constructor creates both maps, so option and property lookups
 * start on empty maps rather than null.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldMetadataImpl implements FieldMetadata {

	/** quantidade mínima de caracteres para distinguir entre um <input type="text' /> e um <textarea />*/
	private static final int TEXTAREA_MIN_LENGTH = 100;
	
	private boolean calculado;
	private String description;
	private int entityType;
	private BigDecimal id;
	private String name;
	/**
	 * Keyed by option value and kept in insertion order. Re-adding a key replaces the option but
	 * keeps its original position.
	 */
	private Map<String, FieldOption> options;
	private int order;
	private boolean pathHierarquia;
	private boolean permitePadrao;
	private String presentationType;
	private boolean presentation;
	private boolean primaryKey;
	/**
	 * Free-form settings by name; isCheckBox reads the "combobox" entry from here.
	 */
	private Map<String, String> properties;
	private boolean required;
	private SearchMetadata searchMetadata;
	private int size;
	private String tableName;
	private String userType;
	private boolean userField;
	private boolean visible;
	private InstanciaVO instanciaVO;
	private boolean readOnly;
	private boolean canSearch;
	private boolean mergeToFind;
	private boolean mergeToSearch;
	private int sqlType;
	private boolean visibleSearchGrid; //indica se este campo é visivel como campo de busca na grid na modalidade SearchForm

	/**
	 * Only id, name and tableName are set; every flag starts false, numbers 0 and other references
	 * null until their setters run.
	 */
	public FieldMetadataImpl(BigDecimal id, String name, String tableName) {
		super();
		this.id = id;
		this.name = name;
		this.tableName = tableName;
		options = new LinkedHashMap<String, FieldOption>();
		properties = new HashMap<String, String>();
	}

	public boolean isCalculado() {
		return calculado;
	}

	public String getDescription() {
		return description;
	}

	public int getEntityType() {
		return entityType;
	}

	public BigDecimal getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public FieldOption getOption(String key) {
		return options.get(key);
	}

	/**
	 * Returns the map's live values view in insertion order, so options added later appear in it.
	 */
	public Collection<FieldOption> getOptions() {
		return options.values();
	}

	public int getOrder() {
		return order;
	}

	public String getPresentationType() {
		return presentationType;
	}

	/**
	 * Hands out the internal map itself, so changes made by the caller land in this field's
	 * properties.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public SearchMetadata getSearchMetadata() {
		return searchMetadata;
	}

	public int getSize() {
		return size;
	}

	public String getTableName() {
		return tableName;
	}

	public String getUserType() {
		return userType;
	}

	@Override
	public boolean isCheckBox() {
		// A field counts as a checkbox only when the "combobox" property is not "S" and there are
		// exactly two options: value S with description SIM, and value N with description NAO or
		// NÃO. Example: {"S"→"Sim", "N"→"Não"} gives true; adding a third option, or setting
		// combobox to "S", gives false.
		boolean checkBox = false;
		if ("S".equals(properties.get("combobox"))) {
			checkBox = false;
		} else if (options.size() == 2) {
			boolean opcaoSim = false;
			boolean opcaoNao = false;
			for (FieldOption fieldOption : getOptions()) {
				// Matching uses the default description, not the display one, null-guarded and
				// upper-cased so "sim" and "Sim" both match.
				String descricao = StringUtils.getNullAsEmpty(fieldOption.getDefaultDescription()).toUpperCase();
				if ("S".equalsIgnoreCase(fieldOption.getValue()) && "SIM".equalsIgnoreCase(descricao)) {
					opcaoSim = true;
				} else if ("N".equalsIgnoreCase(fieldOption.getValue()) && ("NAO|NÃO".indexOf(descricao) > -1)) {
					opcaoNao = true;
				}
			}
			checkBox = opcaoSim && opcaoNao;
		}
		return checkBox;
	}

	public boolean isPathHierarquia() {
		return pathHierarquia;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isSearch() {
        // True exactly when setSearchMetadata was given a non-null object; the separate canSearch
        // flag plays no part.
        if (searchMetadata != null) {
            return true;
        }

        return false;
	}

	public boolean isTextArea() {
		// For userType "S" it needs entityType 4 or a size strictly above 100, so size 150 gives
		// true and size 100 gives false. "C" is always a text area, and any other userType,
		// including null, never is.
		if ("S".equals(userType)) {
			//Pode ser textarea ou campo de texto muito grande
			if (4 == entityType || size > TEXTAREA_MIN_LENGTH) {
				return true;
			}
		} else if ("C".equals(userType)) {
			return true;
		}

		return false;
	}

	public boolean isUserField() {
		return userField;
	}

	public boolean isVisible() {
		return visible;
	}

	
	/**
	 * Uses the description as the default description too, which is the text isCheckBox compares.
	 */
	public void addOption(String key, String description) {
		addOption(key, description, description);
	}
	
	public void addOption(String key, String description, String defaultDescription) {
		FieldOption fo = new FieldOption(key, description);
		fo.setDefaultDescription(defaultDescription);
		options.put(key, fo);
	}

	public void putProperty(String name, String value) {
		properties.put(name, value);
	}

	public void setCalculado(boolean calculado) {
		this.calculado = calculado;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(int order) {
		this.order = order;
	}


	public void setPathHierarquia(boolean pathHierarquia) {
		this.pathHierarquia = pathHierarquia;
	}

	public void setPresentationType(String presentationType) {
		this.presentationType = presentationType;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setSearchMetadata(SearchMetadata searchMetadata) {
		this.searchMetadata = searchMetadata;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setUserType(String type) {
		this.userType = type;
	}

	public void setUserField(boolean userField) {
		this.userField = userField;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;	}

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

	public boolean isPresentation() {
		return presentation;
	}

	public void setPresentation(boolean presentation) {
		this.presentation = presentation;
	}

	public InstanciaVO getInstanciaVO() {
		return instanciaVO;
	}

	public void setInstanciaVO(InstanciaVO instanciaVO) {
		this.instanciaVO = instanciaVO;
	}

	/**
	 * A stored flag, set only through setCanSearch and independent of isSearch.
	 */
	public boolean canSearch() {
		return canSearch;
	}

	public void setCanSearch(boolean canSearch) {
		this.canSearch = canSearch;
	}

	public boolean isMergeToFind() {
		return mergeToFind;
	}

	public void setMergeToFind(boolean mergeToFind) {
		this.mergeToFind = mergeToFind;
	}

	public boolean isMergeToSearch() {
		return mergeToSearch;
	}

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
	public boolean isVisibleSearchGrid() {
		return visibleSearchGrid;
	}

	public void setVisibleSearchGrid(boolean visibleSearchGrid) {
		this.visibleSearchGrid = visibleSearchGrid;
	}
}

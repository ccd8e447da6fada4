/*
 * Describes one field of an entity assembled at runtime. The column, name and type are fixed at
 * construction. The rest is mutable metadata: SQL type, size, expression, grouping function,
 * order, description, user type and flags for transience, lazy loading, trimming, timestamps,
 * dates and zero handling. Apart from those three constructor values and the constant isCacheable
 * and isUpdateable, every property is a plain field with a getter and a setter. The owning
 * EntityObject is attached afterwards through setParentObject.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityObject;

public class DynamicField implements EntityField {
  /**
   * Stays null until setParentObject is called, since the constructor does not set it.
   */
  private EntityObject parentObject;
  private Object userObject;
  private String description;
  private String fieldName;
  private String columnName;
  private String expression;
  private String userType;
  private int size;
  /**
   * Separate from the constructor's type; it stays 0 until setSqlType is called.
   */
  private int sqlType;
  private int type;
  private boolean isTransient;
  private boolean lazyLoad;
  private boolean showInStructure;
  /**
   * Like order below, it is 0 when never set.
   */
  private int groupingFunction;
  private int order;
  private boolean isExternalKeyGen;
  /**
   * All boolean flags start false. A new field is therefore not transient, not lazy-loaded, not
   * shown in the structure and not zero-restricted until a setter says otherwise.
   */
  private boolean canTrim;
  private boolean unixTimestamp;
  private boolean dateOnly;
  private boolean isZeroRestricted;
  private boolean nullWhenZero;

  public DynamicField(String column, String name, int type) {
    this.columnName = column;
    this.fieldName = name;
    this.type = type;
  }

  
  /**
   * Constant: every dynamic field reports itself cacheable, whatever its other settings are.
   */
  public boolean isCacheable() {
    return true;
  }

  public String getColumn() {
    return columnName;
  }
  public void setDescription(String description) {
    this.description = description;
  }
	public String getDescription() {
		return description;
	}
	
  public void setExpression(String expression) {
    this.expression = expression;
  }
  
  public String getExpression() {
    return expression;
  }
  
  public void setGroupingFunction(int groupingFunction) {
    this.groupingFunction = groupingFunction;
  }
  public int getGroupingFunction() {
    return groupingFunction;
  }
  public void setLazyLoad(boolean lazyLoad) {
    this.lazyLoad = lazyLoad;
  }
  
  public boolean isLazyLoad() {
    return lazyLoad;
  }

  public String getName() {
    return fieldName;
  }

  public void setParentObject(EntityObject parentObject) {
    this.parentObject = parentObject;
  }
  
  public EntityObject getParentObject() {
    return parentObject;
  }
  public void setSize(int size) {
    this.size = size;
  }
	public int getSize() {
		return size;
	}
  public void setSqlType(int sqlType) {
    this.sqlType = sqlType;
  }
  
  public int getSqlType() {
    return sqlType;
  }
  
  /**
   * The parameter is spelled _transient because transient is a Java keyword.
   */
  public void setTransient(boolean _transient) {
    this.isTransient = _transient;
  }
  
  public int getType() {
    return type;
  }
  public boolean isTransient() {
    return isTransient;
  }

	/**
	 * Constant, with no setter, so this class cannot mark a field read-only.
	 */
	public boolean isUpdateable() {
		return true;
	}
	
  public Object getUserObject() {
		return userObject;
	}
	
  public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

  public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserType() {
		return userType;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isShowInStructure() {
		return showInStructure;
	}
	
	public void setShowInStructure(boolean showInStructure) {
		this.showInStructure = showInStructure;
	}
	
	public boolean isExternalKeyGen() {
		return isExternalKeyGen;
	}
	
	public void setExternalKeyGen(boolean isExternalKeyGen) {
		this.isExternalKeyGen = isExternalKeyGen;
	}

	/**
	 * Named canTrim rather than isCanTrim, unlike the other boolean getters here.
	 */
	public boolean canTrim() {
		return canTrim;
	}
	
	public void setCanTrim(boolean canTrim) {
		this.canTrim = canTrim;
	}

  public boolean isUnixTimestamp() {
    return unixTimestamp;
  }

	public void setUnixTimestamp(boolean unixTimestamp) {
    this.unixTimestamp = unixTimestamp;
  }

	public boolean isDateOnly() {
		return dateOnly;
	}
  
	public void setDateOnly(boolean dateOnly) {
		this.dateOnly = dateOnly;
	}
	
  public void setZeroRestricted(boolean zeroRestricted) {
    this.isZeroRestricted = zeroRestricted;
  }

  public boolean isZeroRestricted() {
    return isZeroRestricted;
  }

	public boolean isNullWhenZero() {
		return nullWhenZero;
	}
	
	public void setNullWhenZero(boolean nullWhenZero) {
		this.nullWhenZero = nullWhenZero;
	}
}

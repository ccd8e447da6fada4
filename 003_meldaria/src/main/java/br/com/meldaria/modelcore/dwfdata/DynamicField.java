/*
 * Mutable metadata record for one entity field, implementing EntityField. The column name, field
 * name and type are fixed by the constructor; everything else is set afterwards through setters
 * and stays at Java defaults (null, false, 0) until then. Caching and updating are reported as
 * allowed whatever the setters say. Instances are stored in a DynamicObject keyed by getName, and
 * the parent link must be set separately because DynamicObject.addField does not set it.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityObject;

public class DynamicField implements EntityField {
    /**
     * Back-reference to the owning object; null until setParentObject is called.
     */
    private EntityObject parentObject;
    /**
     * Opaque value carried for callers; never read inside this class.
     */
    private Object userObject;
    private String columnName;
    private String description;
    private String expression;
    private String fieldName;
    private String userType;
    private boolean isTransient;
    private boolean lazyLoad;
    private boolean showInStructure;
    private int groupingFunction;
    private int size;
    private int sqlType;
    /**
     * Kept apart from sqlType: the constructor sets type, while sqlType stays 0 until setSqlType
     * is called.
     */
    private int type;
    /**
     * Position of the field; 0 for every field not given an order, so unordered fields tie.
     */
    private int order;
    private boolean isExternalKeyGen;
    private boolean canTrim;
    private boolean unixTimestamp;
    private boolean dateOnly;
    private boolean isZeroRestricted;
    private boolean nullWhenZero;

    /**
     * Name and column are independent, so a field may expose a name different from its database
     * column; getName returns fieldName and getColumn returns columnName.
     */
    public DynamicField(String columnName, String fieldName, int type) {
        this.columnName = columnName;
        this.fieldName = fieldName;
        this.type = type;
    }

    /**
     * Hard-wired true; there is no setter, so every dynamic field is treated as cacheable.
     */
    public boolean isCacheable() {
        return true;
    }

    public String getColumn() {
        return this.columnName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return this.expression;
    }

    public void setGroupingFunction(int groupingFunction) {
        this.groupingFunction = groupingFunction;
    }

    public int getGroupingFunction() {
        return this.groupingFunction;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    /**
     * Defaults to false, so a field is not lazy unless setLazyLoad(true) is called.
     */
    public boolean isLazyLoad() {
        return this.lazyLoad;
    }

    public String getName() {
        return this.fieldName;
    }

    public void setParentObject(EntityObject parentObject) {
        this.parentObject = parentObject;
    }

    public EntityObject getParentObject() {
        return this.parentObject;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return this.size;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return this.sqlType;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    public boolean isTransient() {
        return this.isTransient;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Hard-wired true, like isCacheable; no setting makes a dynamic field read-only.
     */
    public boolean isUpdateable() {
        return true;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return this.userObject;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return this.userType;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isShowInStructure() {
        return this.showInStructure;
    }

    public void setShowInStructure(boolean showInStructure) {
        this.showInStructure = showInStructure;
    }

    public boolean isExternalKeyGen() {
        return this.isExternalKeyGen;
    }

    public void setExternalKeyGen(boolean externalKeyGen) {
        this.isExternalKeyGen = externalKeyGen;
    }

    public boolean canTrim() {
        return this.canTrim;
    }

    public void setCanTrim(boolean canTrim) {
        this.canTrim = canTrim;
    }

    public boolean isUnixTimestamp() {
        return this.unixTimestamp;
    }

    public void setUnixTimestamp(boolean unixTimestamp) {
        this.unixTimestamp = unixTimestamp;
    }

    public boolean isDateOnly() {
        return this.dateOnly;
    }

    public void setDateOnly(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }

    public void setZeroRestricted(boolean zeroRestricted) {
        this.isZeroRestricted = zeroRestricted;
    }

    public boolean isZeroRestricted() {
        return this.isZeroRestricted;
    }

    public boolean isNullWhenZero() {
        return this.nullWhenZero;
    }

    public void setNullWhenZero(boolean nullWhenZero) {
        this.nullWhenZero = nullWhenZero;
    }
}

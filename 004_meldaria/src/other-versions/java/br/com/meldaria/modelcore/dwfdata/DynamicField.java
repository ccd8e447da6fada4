/*
 * Holds the metadata of one entity field as plain values. The column name, field name and type are
 * fixed at construction. The rest are mutable through setters: description, expression, SQL type,
 * size, grouping function, order, parent object and a set of boolean flags. It answers EntityField
 * queries directly from these fields, with isCacheable and isUpdateable fixed at true.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityObject;

public class DynamicField implements EntityField {

    /**
     * Set only through setParentObject, and null until then.
     */
    private EntityObject parentObject;
    /**
     * Arbitrary value attached by callers and returned unchanged; this class never reads it.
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
    /**
     * Numeric settings default to 0 until their setters run, including sqlType, which is held
     * separately from type.
     */
    private int groupingFunction;
    private int size;
    private int sqlType;
    private int type;
    private int order;
    /**
     * These flags default to false and are only stored and returned here; nothing in this class
     * behaves differently because of them.
     */
    private boolean isExternalKeyGen;
    private boolean canTrim;
    private boolean unixTimestamp;
    private boolean dateOnly;
    private boolean isZeroRestricted;
    private boolean nullWhenZero;

    /**
     * Column, name and type have no setters, so a field with a different column or type needs a
     * new instance.
     */
    public DynamicField(String fieldColumnName, String fieldName, int fieldType) {
        this.columnName = fieldColumnName;
        this.fieldName = fieldName;
        this.type = fieldType;
    }

    /**
     * Always reports the field as cacheable, whatever lazyLoad or isTransient hold.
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

    public void setGroupingFunction(int grpFunction) {
        this.groupingFunction = grpFunction;
    }

    public int getGroupingFunction() {
        return this.groupingFunction;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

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
     * Always reports the field as updateable, regardless of isTransient or isExternalKeyGen.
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

    public void setUserType(String typeName) {
        this.userType = typeName;
    }

    public String getUserType() {
        return this.userType;
    }

    /**
     * Order defaults to 0, so fields never given an order all tie at 0.
     */
    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isShowInStructure() {
        return showInStructure;
    }

    public void setShowInStructure(boolean show) {
        this.showInStructure = show;
    }

    public boolean isExternalKeyGen() {
        return isExternalKeyGen;
    }

    public void setExternalKeyGen(boolean externalKeyGen) {
        this.isExternalKeyGen = externalKeyGen;
    }

    /**
     * The getter is canTrim() rather than isCanTrim(), matching the flag's name.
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

    public void setZeroRestricted(boolean isZeroRestricted) {
        this.isZeroRestricted = isZeroRestricted;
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

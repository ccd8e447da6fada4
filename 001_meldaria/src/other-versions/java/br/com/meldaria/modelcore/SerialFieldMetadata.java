/*
 * Turns a FieldMetadata into a serializable description of one input field. The field name serves
 * as both label and parameter name, the target entity comes from DataDictionaryUtils, and any
 * options are copied into label/data pairs. A view-type code comes last, because getViewType reads
 * the options and entity already set. required starts as true and only setRequired changes it.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerialFieldMetadata implements Serializable{

    private static final long serialVersionUID = -5735119095244093703L;

    private String label = null;
    private String paramName = null;
    private String type = null;
    private String entityName = null;
    private List<Option> options = null;
    private boolean required = true;

    @SuppressWarnings("unused")
    private transient boolean isCheckbox = false;


    public SerialFieldMetadata(FieldMetadata metadata, String entityName){
        this.label = metadata.getName();
        this.paramName = metadata.getName();
        this.isCheckbox = metadata.isCheckBox();
        this.entityName = DataDictionaryUtils.getTargetEntityName(metadata, entityName);

        Collection<FieldOption> options = metadata.getOptions();
        // A null or empty option collection leaves options null, which getViewType treats as "no
        // options".
        if(options != null && !options.isEmpty()){
            this.options = new ArrayList<Option>();
            Option o;
            for(FieldOption fieldOption : options){
                o = new Option();
                o.label = fieldOption.getDescription();
                o.data = fieldOption.getValue();
                this.options.add(o);
            }
        }

        this.type = this.getViewType(metadata);
    }

    /**
     * Options win first (B for a checkbox, SO otherwise), then a target entity, then the user
     * type. F, I, D, T and H map to D, I, DT, TI and DH; anything else is X. For example, a plain
     * "D" field with no options or entity gives DT.
     */
    private String getViewType(FieldMetadata metadata){
        String viewType = "";
        if(options != null && !options.isEmpty()){
            if(isCheckbox){
                viewType = "B";
            }else{
                viewType = "SO";
            }
        }else if(this.entityName != null){
            viewType = "ENTITY";
        }else if(TextTFieldTypes.FLOAT_FIELD.getType().equals(metadata.getUserType())){
            viewType = "D";
        }else if(TextTFieldTypes.INT_FIELD.getType().equals(metadata.getUserType())){
            viewType = "I";
        }else if(TextTFieldTypes.DATE_FIELD.getType().equals(metadata.getUserType())){
            viewType = "DT";
        }else if(TextTFieldTypes.TIME_FIELD.getType().equals(metadata.getUserType())){
            viewType = "TI";
        }else if(TextTFieldTypes.DATE_TIME_FIELD.getType().equals(metadata.getUserType())){
            viewType = "DH";                            
        }else{
            viewType = "X";
        }

        return viewType;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * label holds the option description and data its stored value.
     */
    private class Option {
        String label;
        String data;
    }

    /**
     * Pairs each view case with the one-letter user type that getViewType compares to
     * metadata.getUserType().
     */
    private enum TextTFieldTypes {
        FLOAT_FIELD("F"), INT_FIELD("I"), DATE_FIELD("D"), TIME_FIELD("T"), DATE_TIME_FIELD("H");

        String type;

        TextTFieldTypes(String type) {
            this.type = type;
        }

        String getType() {
            return type;
        }
    }

}

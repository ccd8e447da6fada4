/*
 * Serializable holder for one instance's value object, entity metadata and presentation field,
 * plus a map from field name to data type code.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InstanciaInfo implements Serializable {

    CampoVO campoApresentacao;
    EntityMetaData entityMetaData;
    InstanciaVO instanciaVO;

    Map<String, Integer> fieldDataTypes;

    public InstanciaInfo() {
        this.fieldDataTypes = new HashMap<String, Integer>();
    }

    public void addFieldDataType(String fieldName, int dataType) {
        // A second add for the same name replaces the earlier type.
        this.fieldDataTypes.put(fieldName, dataType);
    }

    public int getFieldDataType(String fieldName) {
        // A name that was never added makes the unboxing throw NullPointerException.
        return this.fieldDataTypes.get(fieldName).intValue();
    }

    public void setCampoApresentacao(CampoVO campoApresentacao) {
        this.campoApresentacao = campoApresentacao;
    }

    public CampoVO getCampoApresentacao() {
        return campoApresentacao;
    }

    public void setEntityMetaData(EntityMetaData entityMetaData) {
        this.entityMetaData = entityMetaData;
    }

    public EntityMetaData getEntityMetaData() {
        return entityMetaData;
    }

    public void setInstanciaVO(InstanciaVO instanciaVO) {
        this.instanciaVO = instanciaVO;
    }

    public InstanciaVO getInstanciaVO() {
        return instanciaVO;
    }

}

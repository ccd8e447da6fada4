/*
 * Indexes FieldConfig objects two ways and shares the same instances between both maps. Every
 * config is indexed by control number, but only configs that have a CampoVO are also indexed by
 * field number.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FieldConfigSet implements Serializable
{
  private Map byControlId = new HashMap();
  private Map byFieldId = new HashMap();

  /**
   * A config whose control or field number is already present replaces the earlier entry in that
   * map only.
   */
  public void addFieldConfig(FieldConfig fcfg) {
    this.byControlId.put(fcfg.getNumeroControle(), fcfg);
    if (fcfg.getCampoVO() != null)
      this.byFieldId.put(fcfg.getCampoVO().getNumero(), fcfg);
  }

  public FieldConfig getByControlId(BigDecimal controlId)
  {
    return (FieldConfig)this.byControlId.get(controlId);
  }

  public FieldConfig getByFieldId(BigDecimal fieldId) {
    return (FieldConfig)this.byFieldId.get(fieldId);
  }

  /**
   * A live view of the control index, so it includes configs without a field and reflects later
   * additions.
   */
  public Collection asCollection() {
    return this.byControlId.values();
  }
}

/*
 * Wraps one screen control record as a per-form field configuration. The constructor captures the
 * control and, for controls of type "CP", its screen field. The remaining state (default value,
 * last value, relationship metadata, flags and form index) is filled in afterwards by setters. The
 * field-dependent getters chain from the screen field to its CampoVO and fall back to a fixed
 * result when there is none.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.io.Serializable;
import java.math.BigDecimal;

public class FieldConfig implements Serializable
{
  private CampoTelaVO camTelVO;
  private ControleTelaVO controleVO;
  private DefaultFieldValue defaultValue;
  private Object lastValue;
  private RelationshipMetadata relationshipMetadata;
  private String description;
  private boolean canDefault;
  private boolean canPersonalize;
  private boolean fixed;
  private boolean required;
  private boolean visible;
  private int formIndex;

  /**
   * conVO must be non-null, since its description is read first. For any tipo other than "CP",
   * camTelVO stays null, and then getCampoVO, getIdCampo and getType all take their fallback
   * branches.
   */
  public FieldConfig(ControleTelaVO conVO)
  {
    this.description = conVO.getDescricao();
    this.controleVO = conVO;
    // The sub-control is cast to CampoTelaVO only for "CP". Any other sub-control class reaching
    // this line fails with ClassCastException.
    if ("CP".equals(conVO.getTipo()))
      this.camTelVO = ((CampoTelaVO)conVO.getSubControle());
  }

  public CampoTelaVO getCampoTelaVO() {
    return this.camTelVO;
  }

  public ControleTelaVO getControle() {
    return this.controleVO;
  }

  /**
   * Null for non-field controls, and also whenever the screen field's own getCampo returns null.
   */
  public CampoVO getCampoVO() {
    return (this.camTelVO != null) ? this.camTelVO.getCampo() : null;
  }

  public void setCanDefault(boolean canDefault)
  {
    this.canDefault = canDefault;
  }

  public void setCanPersonalize(boolean canPersonalize) {
    this.canPersonalize = canPersonalize;
  }

  public void setDefaultValue(DefaultFieldValue defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public DefaultFieldValue getDefaultValue()
  {
    return this.defaultValue;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }

  public boolean isFixed()
  {
    return this.fixed;
  }

  public void setFormIndex(int formIndex)
  {
    this.formIndex = formIndex;
  }

  public int getFormIndex()
  {
    return this.formIndex;
  }

  /**
   * Returns null whenever getCampoVO does, so callers must accept a missing field number.
   */
  public BigDecimal getIdCampo()
  {
    CampoVO camVO = getCampoVO();
    return (camVO != null) ? camVO.getNumero() : null;
  }

  public void setLastValue(Object lastValue)
  {
    this.lastValue = lastValue;
  }

  public Object getLastValue()
  {
    return this.lastValue;
  }

  /**
   * Unlike the field getters, this has no fallback: it reads the control captured in the
   * constructor. FieldConfigSet uses it as the key of its primary index.
   */
  public BigDecimal getNumeroControle()
  {
    return this.controleVO.getNumero();
  }

  public void setRelationshipMetadata(RelationshipMetadata relationshipMetadata)
  {
    this.relationshipMetadata = relationshipMetadata;
  }

  public RelationshipMetadata getRelationshipMetadata()
  {
    return this.relationshipMetadata;
  }

  public void setRequired(boolean required)
  {
    this.required = required;
  }

  public boolean isRequired()
  {
    return this.required;
  }

  /**
   * Controls without a field report "S". "S" is one of the codes registered in FieldType's
   * mapping, so a FieldType lookup on this result still resolves for them.
   */
  public String getType()
  {
    CampoVO camVO = getCampoVO();
    return (camVO != null) ? camVO.getTipo() : "S";
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  public boolean canDefault() {
    return this.canDefault;
  }

  public boolean canPersonalize() {
    return this.canPersonalize;
  }

  /**
   * Pairs a default value with how it is to be read: strategy 0 (LITERAL_STRATEGY) or 1
   * (EXPRESSION_STRATEGY). The constructor stores any int without checking it against these
   * constants, and afterwards only the value can change.
   */
  public static class DefaultFieldValue implements Serializable
  {
    public static final int LITERAL_STRATEGY = 0;
    public static final int EXPRESSION_STRATEGY = 1;
    private Object value;
    private int strategy;

    public DefaultFieldValue(int strategy, Object value)
    {
      this.strategy = strategy;
      this.value = value;
    }

    /**
     * These static getters return literal numbers matching the constants. Changing a constant
     * therefore also requires changing its getter.
     */
    public static int getEXPRESSION_STRATEGY()
    {
      return 1;
    }

    public static int getLITERAL_STRATEGY() {
      return 0;
    }

    public int getStrategy() {
      return this.strategy;
    }

    public void setValue(Object value) {
      this.value = value;
    }

    public Object getValue() {
      return this.value;
    }
  }
}

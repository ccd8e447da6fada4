package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * O comando SQL montado pelo SQLBuilder a partir do desenho de um relat&oacute;rio: o texto do
 * comando, os par&acirc;metros que ele pede e os campos (field bags) que ele devolve.
 */
public class SQLStatement implements Serializable {

  private static final long serialVersionUID = 1L;

  private String sqlCommand;
  private List parameters;
  private Collection fieldBags;

  public String getSqlCommand() {
    return sqlCommand;
  }

  public void setSqlCommand(String sqlCommand) {
    this.sqlCommand = sqlCommand;
  }

  public List getParameters() {
    return parameters;
  }

  public void setParameters(List parameters) {
    this.parameters = parameters;
  }

  public Collection getFieldBags() {
    return fieldBags;
  }

  public void setFieldBags(Collection fieldBags) {
    this.fieldBags = fieldBags;
  }

  /**
   * Um par&acirc;metro do comando: o r&oacute;tulo (o trecho do crit&eacute;rio que o usa), o tipo do
   * campo comparado e o nome do par&acirc;metro.
   */
  public static class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String label;
    private final String type;
    private final String name;

    public Parameter(String label, String type, String name) {
      this.label = label;
      this.type = type;
      this.name = name;
    }

    public String getLabel() {
      return label;
    }

    public String getType() {
      return type;
    }

    public String getName() {
      return name;
    }
  }
}

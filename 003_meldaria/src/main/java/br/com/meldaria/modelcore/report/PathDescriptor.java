/*
 * Immutable pair of a display label and the list that makes up the path it names.
 */
package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.util.List;

public class PathDescriptor implements Serializable
{
  private List path;
  private String pathLabel;

  public PathDescriptor(String pathLabel, List path)
  {
    this.pathLabel = pathLabel;
    this.path = path;
  }

  public List getPath()
  {
    return this.path;
  }

  public String getPathLabel()
  {
    return this.pathLabel;
  }
}

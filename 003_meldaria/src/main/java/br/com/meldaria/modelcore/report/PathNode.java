/*
 * Node of a chain that links back toward its ancestors. Each node carries an instance id and the
 * path id it was created with.
 */
package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.math.BigDecimal;

public class PathNode
  implements Serializable
{
  private BigDecimal instanceId;
  /**
   * Null for the first node of a chain; it is set after construction, so a node is created first
   * and linked afterwards.
   */
  private PathNode ancestorNode;
  private String originalPathId;

  public PathNode(BigDecimal instanceId, String pathId)
  {
    this.instanceId = instanceId;
    this.originalPathId = pathId;
  }

  public void setAncestorNode(PathNode ancestorNode)
  {
    this.ancestorNode = ancestorNode;
  }

  public PathNode getAncestorNode()
  {
    return this.ancestorNode;
  }

  public BigDecimal getInstanceId()
  {
    return this.instanceId;
  }

  public String getOriginalPathId()
  {
    return this.originalPathId;
  }
}

package br.com.meldaria.modelcore.dataunit;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString for every field. targetHierachycal
 * defaults to false.
 */
@Data
public class DataUnitFieldRelationship {
  
  /** DataUnit unique relationship name */
  private String name;
  
  /** DataUnit field relationship description */
  private String description;
  
  /** DataUnit relationship target data unit entity */
  private String targetEntity;
  
  /** DataUnit relationship target data unit field */
  private String targetField;
  
  /** DataUnit relationship target not DataUnit resourceId */
  private String targetResourceId;
  
  /** DataUnit relationship target related to a hierarchical dataunit? */
  private boolean targetHierachycal;
  
  /** DataUnit relationship conditional criteria */
  private String criteria;
  
}

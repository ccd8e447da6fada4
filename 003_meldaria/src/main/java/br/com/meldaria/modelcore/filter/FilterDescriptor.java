/*
 * Holds a filter's name, BigDecimal index and built-in flag, all fixed at construction, plus an
 * entity name. The entity name is assigned separately and stays null until setEntityName is
 * called.
 */
package br.com.meldaria.modelcore.filter;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Representa um filtro cadastrado ou built-in.
 */
public class FilterDescriptor implements Serializable {
        private BigDecimal index;
        private String name;
        private boolean buildIn;
        
        /**
         * The only field that can change after construction; the constructor never sets it.
         */
        private String entityName;
        
        public FilterDescriptor(String name, BigDecimal index, boolean buildIn) {
            this.name = name;
            this.index = index;
            this.buildIn = buildIn;
        }
        
        public boolean isBuildIn() {
        	return buildIn;
        }
                        
        public void setEntityName(String entityName) {
        	this.entityName=entityName;
        }
        public String getEntityName() {
        	return entityName;
        }
        
        public BigDecimal getIndex() {
            return index;
        }
        
        public String getName() {
            return name;
        }
    }

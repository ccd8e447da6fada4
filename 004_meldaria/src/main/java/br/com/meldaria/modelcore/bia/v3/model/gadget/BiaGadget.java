/*
 * Root of a gadget definition: an id and a title plus three ordered lists of parameters, local
 * variables and levels. Each list starts empty and is filled by its add method. Levels own
 * components, and the lookup below walks that two-step tree to reach one component.
 */
package br.com.meldaria.modelcore.bia.v3.model.gadget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BiaGadget {
    private final BigDecimal id;
    private final String title;
    private final List<BiaParameter> parameters;
    private final List<BiaLocalVar> localVars;
    private final List<BiaLevel> levels;

    public BiaGadget(BigDecimal id, String title) {
        this.id = id;
        this.title = title;
        this.parameters = new ArrayList<>();
        this.localVars = new ArrayList<>();
        this.levels = new ArrayList<>();
    }

    public BigDecimal getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<BiaParameter> getParameters() {
        return parameters;
    }

    public void addParameter(BiaParameter parameter) {
        this.parameters.add(parameter);
    }

    public List<BiaLocalVar> getLocalVars() {
        return localVars;
    }

    public void addLocalVar(BiaLocalVar localVar) {
        this.localVars.add(localVar);
    }

    public List<BiaLevel> getLevels() {
        return levels;
    }

    public void addLevel(BiaLevel level) {
        this.levels.add(level);
    }

    /**
     * Scans the levels in order. In each level whose id equals levelId, it scans the components
     * for componentId and returns the first hit, or null if there is none. Example: level "1"
     * holding components "a" and "b", called with ("1","b"), returns b. If several levels share
     * the id, each is searched in turn. Every level must have a non-null id, and every component
     * searched a non-null id, or the scan throws.
     */
    public BiaComponent getComponentByLevelIdAndComponentId(String levelId, String componentId) {
        for (BiaLevel level: this.levels) {
            if (level.getId().equals(levelId)) {
                for (BiaComponent component: level.getComponents()) {
                    if (component.getId().equals(componentId)) {
                        return component;
                    }
                }
            }
        }

        return null;
    }
}

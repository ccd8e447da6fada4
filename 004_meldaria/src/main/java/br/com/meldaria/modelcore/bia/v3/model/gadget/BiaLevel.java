package br.com.meldaria.modelcore.bia.v3.model.gadget;

import java.util.ArrayList;
import java.util.List;

public class BiaLevel {
    private final String id;
    private final String description;
    private final List<BiaComponent> components;

    /**
     * Components are added afterwards through addComponent.
     */
    public BiaLevel(String id, String description) {
        this.id = id;
        this.description = description;
        this.components = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<BiaComponent> getComponents() {
        return components;
    }

    public void addComponent(BiaComponent component) {
        this.components.add(component);
    }
}

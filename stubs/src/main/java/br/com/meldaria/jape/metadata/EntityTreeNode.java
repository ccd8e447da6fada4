/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.EntityTreeNode.
 * A node of an entity's structure: the entity and, below it, its fields.
 */
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityTreeNode {
	private final String path;
	private final String description;
	private final Object userObject;
	private final List<EntityTreeNode> children = new ArrayList<EntityTreeNode>();

	public EntityTreeNode(String path, String description, Object userObject) {
		this.path = path;
		this.description = description;
		this.userObject = userObject;
	}

	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	public Object getUserObject() {
		return userObject;
	}

	public Collection<EntityTreeNode> getChildren() {
		return children;
	}

	public void addChild(EntityTreeNode child) {
		children.add(child);
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}
}

/*
 * Walks a DefaultTreeNode tree depth-first in pre-order and calls a NodeVisitor for each node,
 * passing the chain of nodes from the starting node down to the current one and the node's depth.
 * The path, the id lookup used by isOnPath, the depth and currentParent are instance state that is
 * pushed on entry to each node and restored on exit, so one navigator can serve only one walk at a
 * time.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeNavigator {
	private DefaultTreeNode currentParent;
	private List path;
	private Map pathAsMap;
	private NodeVisitor nodeVisitor;
	private int nivel;

	public static interface NodeVisitor extends Serializable {
		public void visitNode(DefaultTreeNode node, List path, int level);
	}

	public TreeNavigator() {
		this(null);
	}

	public TreeNavigator(NodeVisitor nodeVisitor) {
		this.nodeVisitor = nodeVisitor;
		this.path = new ArrayList();
		this.pathAsMap = new HashMap();
		this.nivel = 0;
	}

	public DefaultTreeNode getCurrentParent() {
		return currentParent;
	}

	/**
	 * True for the node being visited and for each of its ancestors back to the node the walk
	 * started from.
	 */
	public boolean isOnPath(BigDecimal nodeId) {
		return pathAsMap.containsKey(nodeId);
	}

	/**
	 * A visitor must have been set before this is called. The list it receives is live and changes
	 * once visitNode returns, so a visitor must copy it to keep it. The starting node gets level 0
	 * and its children get level 1. While a node is visited, currentParent is still that node's
	 * parent.
	 */
	public void navigate(DefaultTreeNode node) {
		path.add(node);
		pathAsMap.put(node.getNodeId(), node);

		nodeVisitor.visitNode(node, path, nivel);
		
		nivel++;
		DefaultTreeNode oldParent = currentParent;
		currentParent = node;
		Iterator ite = node.getChildren().iterator();
		while (ite.hasNext()) {
			navigate((DefaultTreeNode)ite.next());
		}
		nivel--;
		currentParent = oldParent;
		path.remove(path.size() - 1);
		pathAsMap.remove(node.getNodeId());
	}

	public void setNodeVisitor(NodeVisitor nodeVisitor) {
		this.nodeVisitor = nodeVisitor;
	}
}

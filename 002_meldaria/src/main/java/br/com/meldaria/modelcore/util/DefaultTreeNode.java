/*
 * Node of an in-memory tree keyed by BigDecimal ids. Each node holds its tree id, its own id, its
 * parent id, an optional DynamicVO and extra info, and a map from child id to child node. addChild
 * links parent and child in both directions and removeChildNode unlinks them. asXml turns a
 * subtree into a JDOM element tree, using a NodeFiller for element names and content.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class DefaultTreeNode implements Serializable
{
	private BigDecimal nodeId;
	private BigDecimal parentNodeId;
	private BigDecimal treeId;
	private Map children;
	private DynamicVO nodeVO;
	private Object nodeInfo;
	private String path;
	private DefaultTreeNode nodeParent;
	private boolean childrenSortedById;

	public DefaultTreeNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId)
	{
		this(treeId, nodeId, parentNodeId, false);
	}

	public DefaultTreeNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId, boolean childrenSortedById)
	{
		this.nodeId = nodeId;
		this.parentNodeId = parentNodeId;
		this.treeId = treeId;
		// Every node starts with the shared immutable empty map; addChild swaps in a real map on
		// first use.
		this.children = Collections.EMPTY_MAP;
		this.childrenSortedById = childrenSortedById;
	}

	public Collection getChildren()
	{
		return (this.children == null) ? null : this.children.values();
	}

	public BigDecimal getNodeId()
	{
		return this.nodeId;
	}

	public void setNodeInfo(Object nodeInfo)
	{
		this.nodeInfo = nodeInfo;
	}

	public Object getNodeInfo()
	{
		return this.nodeInfo;
	}

	public void setNodeVO(DynamicVO nodeVO)
	{
		this.nodeVO = nodeVO;
	}

	public DynamicVO getNodeVO()
	{
		return this.nodeVO;
	}

	public BigDecimal getParentNodeId()
	{
		return this.parentNodeId;
	}

	public BigDecimal getTreeId()
	{
		return this.treeId;
	}

	public void addChild(DefaultTreeNode childNode)
	{
		// Identity check against the shared empty map. A TreeMap orders children by numeric id and
		// a LinkedHashMap by insertion. With sorting, ids 1.0 and 1.00 compare equal and share one
		// entry.
		if(this.children == Collections.EMPTY_MAP)
			if(this.childrenSortedById)
			{
				this.children = new TreeMap();
			}
			else
				this.children = new LinkedHashMap();
		// A child whose id is already present replaces the earlier one. Only the child's
		// nodeParent link is set here; its parentNodeId is left unchanged.
		this.children.put(childNode.getNodeId(), childNode);
		childNode.nodeParent = this;
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if((obj instanceof DefaultTreeNode))
			result = this.nodeId.equals(((DefaultTreeNode) obj).nodeId);
		return result;
	}

	public int hashCode()
	{
		return this.nodeId.hashCode();
	}

	public DefaultTreeNode getChildNodeById(BigDecimal id)
	{
		return (DefaultTreeNode) this.children.get(id);
	}

	public String getPath()
	{
		return this.path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public DefaultTreeNode getNodeParent()
	{
		return this.nodeParent;
	}

	public Element asXml(NodeFiller filler) throws Exception
	{
		return traverseNode(this, filler);
	}

	public void removeChildNode(DefaultTreeNode nodeToRemove)
	{
		this.children.remove(nodeToRemove.nodeId);
		nodeToRemove.nodeParent = null;
		nodeToRemove.parentNodeId = null;
	}

	/**
	 * Recursive pre-order walk: the filler fills this node's element before the children, which
	 * are appended in the order the children map iterates.
	 */
	private Element traverseNode(DefaultTreeNode node, NodeFiller filler) throws Exception
	{
		Element nodeElem = new Element(filler.getNodeElementName());
		filler.fillElement(nodeElem, node);
		for(Iterator ite = node.children.entrySet().iterator(); ite.hasNext();)
		{
			DefaultTreeNode childNode = (DefaultTreeNode) ((Map.Entry) ite.next()).getValue();
			nodeElem.addContent(traverseNode(childNode, filler));
		}
		return nodeElem;
	}

	public static abstract interface NodeFiller
	{
		public abstract void fillElement(Element paramElement, DefaultTreeNode paramDefaultTreeNode);

		public abstract String getNodeElementName();
	}
}

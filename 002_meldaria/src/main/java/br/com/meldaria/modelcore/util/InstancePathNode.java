/*
 * Node of an instance tree. Each node wraps an InstanciaVO, links to its parent and its children,
 * and keeps the path from the tree root both as a node list and as a dot-joined name string.
 * addChild maintains the parent link, and setPathList derives the string form from the list.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstancePathNode implements Serializable {

    InstancePathNode parent;
    InstanciaVO instanciaVO;
    List childs;
    List pathList;
    /**
     * Replaced whenever setPathList runs.
     */
    String path;
    boolean isOneToOne;

    public InstancePathNode(InstanciaVO instanciaVO) {
        this.instanciaVO = instanciaVO;
        childs = new ArrayList();
    }

    public List getChilds() {
        return childs;
    }

    public InstanciaVO getInstanciaVO() {
        return instanciaVO;
    }

    public void setOneToOne(boolean isOneToOne) {
        this.isOneToOne = isOneToOne;
    }

    public boolean isOneToOne() {
        return isOneToOne;
    }

    public InstancePathNode getParent() {
        return parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Nodes named A, B, C give "A.B.C"; an empty list gives "". The list is stored as given, not
     * copied.
     */
    public void setPathList(List pathList) {
        this.pathList = pathList;
        StringBuffer buf = new StringBuffer();
        Iterator ite = pathList.iterator();
        while (ite.hasNext()) {
            InstancePathNode n = (InstancePathNode) ite.next();
            if (buf.length() > 0) {
                buf.append('.');
            }
            buf.append(n.instanciaVO.getNome());
        }
        path = buf.toString();
    }

    public List getPathList() {
        return pathList;
    }

    public void addChild(InstancePathNode node) {
        // The node is not removed from any earlier parent's child list.
        node.parent = this;
        childs.add(node);
    }

}

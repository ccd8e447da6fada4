/*
 * Arranges a map of instances, keyed by instance number, into a tree of InstancePathNode objects
 * under a given root instance. It asks a caller-supplied FinderDelegate whether a dd.Ligacao link
 * exists between a candidate parent and a child. Building runs in passes: each pass attaches every
 * unresolved instance whose parent can already be found. It stops when every instance is placed or
 * when a pass places none. Afterwards each node gets the path from just below the root down to
 * itself, and each non-root node is marked one-to-one or not using the root's DAO.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.FinderException;

public class InstancePathNodeBuilder {
    
    public static interface FinderDelegate {
        
        /**
         * Must return normally when the entity with the given key exists and throw FinderException
         * when it does not; any other exception aborts buildPathNodes.
         */
        void entityExists(String entity, EntityPrimaryKey pk) throws Exception;
        
    }
    
    private InstanciaVO rootInstVO;
    /**
     * Maps a BigDecimal instance number to its InstanciaVO. buildPathNodes copies it into a
     * working map and never changes it.
     */
    private Map instancias;
    /**
     * False by default, so unplaced instances make buildPathNodes throw unless
     * setIgnoreUnresolved(true) was called first.
     */
    private boolean ignoreUnresolved;
    
    public InstancePathNodeBuilder(Map instancias, InstanciaVO instRootVO) {
        this.instancias = instancias;
        this.rootInstVO = instRootVO;
    }

    public Map buildPathNodes(FinderDelegate finderDelegate) throws Exception {
        // Maps instance number to node; entries only ever move into it from unresolveds.
        Map resolveds = new HashMap();
        Map unresolveds = new HashMap(instancias);
        // Compared through intValue, so a key of 5 or 5.0 both match a root numbered 5.
        int numInstanciaRoot = this.rootInstVO.getNumero().intValue();
        while (!unresolveds.isEmpty()) {
            boolean atLeastOneResolved = false;
            Iterator unresolvedIte = unresolveds.entrySet().iterator();
            while (unresolvedIte.hasNext()) {
                Entry unresolvedEntry = (Entry) unresolvedIte.next();
                BigDecimal numInstancia = (BigDecimal) unresolvedEntry.getKey();
                // The root becomes a node with no parent, and no link is checked for it.
                if (numInstancia.intValue() == numInstanciaRoot) {
                    InstancePathNode node = new InstancePathNode((InstanciaVO) unresolvedEntry.getValue());
                    resolveds.put(numInstancia, node);
                    unresolvedIte.remove();
                    atLeastOneResolved = true;
                    continue;
                }
                // Nothing else can be attached until the root is placed, because every candidate
                // parent comes from resolveds.
                if (!resolveds.isEmpty()) {
                    BigDecimal parentId = null;
                    // A link to the root is tried first; otherwise any already resolved instance may be the parent
                    try {
                        // The link key pairs the root's parent number, or the root's own number
                        // when it has no parent, with the candidate's number.
                        finderDelegate.entityExists("dd.Ligacao", new EntityPrimaryKey(new Object[] { this.rootInstVO.getNumeroPai() == null ? this.rootInstVO.getNumero()
                            : this.rootInstVO.getNumeroPai(), numInstancia }));
                        parentId = this.rootInstVO.getNumero();
                    } catch (FinderException ignored) {
                        // The first resolved instance found with a link becomes the parent;
                        // HashMap iteration order decides which one that is when several qualify.
                        Iterator resolvedIte = resolveds.entrySet().iterator();
                        while (resolvedIte.hasNext()) {
                            Entry resolvedEntry = (Entry) resolvedIte.next();
                            InstanciaVO resolvedInstVO = ((InstancePathNode) resolvedEntry.getValue()).getInstanciaVO();
                            try {
                                finderDelegate.entityExists("dd.Ligacao", new EntityPrimaryKey(new Object[] { resolvedInstVO.getNumeroPai() == null ? resolvedInstVO.getNumero()
                                    : resolvedInstVO.getNumeroPai(), numInstancia }));
                                parentId = (BigDecimal) resolvedEntry.getKey();
                                break;
                            } catch (FinderException ignored2) {
                            }
                        }
                    }
                    // An instance with no parent found stays in unresolveds, and nodes placed
                    // later in this pass or in the next one may serve as its parent.
                    if (parentId != null) {
                        InstancePathNode node = new InstancePathNode((InstanciaVO) unresolvedEntry.getValue());
                        InstancePathNode parent = (InstancePathNode) resolveds.get(parentId);
                        parent.addChild(node);
                        resolveds.put(numInstancia, node);
                        unresolvedIte.remove();
                        atLeastOneResolved = true;
                    }
                }
            }
            // Example: root 10, with 20 linked from 10 and 30 linked from 20. If 30 is visited
            // before 20 in a pass, it waits and is attached under 20 in a later pass.
            if (atLeastOneResolved) {
                continue;
            }
            if (!this.ignoreUnresolved) {
                StringBuffer buf = new StringBuffer("As seguintes inst\u00e2ncias n\u00e3o possuem liga\u00e7\u00f5es v\u00e1lidas:\n");
                Iterator ite = unresolveds.values().iterator();
                // unresolveds cannot be empty here, so next() has an element. Names are joined
                // with commas, and reaching the last one triggers the throw.
                do {
                    InstanciaVO vo = (InstanciaVO) ite.next();
                    buf.append(vo.getNome());
                    if (!ite.hasNext())
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05247", new IllegalStateException(buf.toString()));
                    buf.append(',');
                } while (true);
            }
            // With ignoreUnresolved set, the remaining instances are simply left out of the
            // result.
            break;
        }
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // Uses the DAO of the root's parent instance when the root has one, otherwise the root's
        // own.
        EntityDAO rootDAO = dwfFacade.getDAOInstance(this.rootInstVO.getNumeroPai() == null ? this.rootInstVO.getNome() : this.rootInstVO.getInstanciaPai().getNome());
        Iterator ite = resolveds.entrySet().iterator();
        while (ite.hasNext()) {
            Entry entry = (Entry) ite.next();
            InstancePathNode node = (InstancePathNode) entry.getValue();
            List pathList = new ArrayList();
            // Walks up to but not including the parentless root, inserting at the front each time.
            // In the example above, 30 gets [20, 30] and the root gets an empty list.
            for (InstancePathNode navNode = node; navNode.getParent() != null; navNode = navNode.getParent())
                pathList.add(0, navNode);

            node.setPathList(pathList);
            // The root has no path, so it keeps its default one-to-one value.
            if (!pathList.isEmpty())
                node.setOneToOne(rootDAO.isOneToOneRelationType(node.getPath()));
        }
        return resolveds;
    }
    
    /**
     * Takes effect only if called before buildPathNodes.
     */
    public void setIgnoreUnresolved(boolean ignoreUnresolved) {
        this.ignoreUnresolved = ignoreUnresolved;
    }
}

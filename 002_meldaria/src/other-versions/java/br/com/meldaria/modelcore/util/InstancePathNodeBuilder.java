/*
 * Builds a tree of path nodes from a map of instance number to instance, rooted at a given
 * instance, then sets each node's path and one-to-one flag. Unresolved entries are swept
 * repeatedly. The root resolves first, and any other instance joins once the finder delegate
 * confirms a "dd.Ligacao" link from the root or from an instance already resolved. A sweep that
 * resolves nothing either stops, when ignoreUnresolved is set, or throws, listing the unresolved
 * names. Paths come from walking parent links, and the root's DAO judges each path one-to-one.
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

import javax.ejb.FinderException;

public class InstancePathNodeBuilder {

    private InstanciaVO rootInstVO;
    private Map instancias;
    /**
     * Defaults to false, so unlinkable instances throw unless the caller opts in.
     */
    private boolean ignoreUnresolved;

    public InstancePathNodeBuilder(Map instancias, InstanciaVO instRootVO) {
        this.instancias = instancias;
        this.rootInstVO = instRootVO;
    }

    @SuppressWarnings("unchecked")
    public Map buildPathNodes(FinderDelegate finderDelegate) throws Exception {
        Map resolveds = new HashMap();
        // Copied so removals during the sweeps leave the caller's map untouched.
        Map unresolveds = new HashMap(instancias);

        int numInstanciaRoot = rootInstVO.getNumero().intValue();

        while (!unresolveds.isEmpty()) {
            boolean atLeastOneResolved = false;
            Iterator<Map.Entry<BigDecimal, InstanciaVO>> unresolvedIte = unresolveds.entrySet().iterator();
            while (unresolvedIte.hasNext()) {
                Map.Entry<BigDecimal, InstanciaVO> unresolvedEntry = unresolvedIte.next();
                BigDecimal numInstancia = unresolvedEntry.getKey();
                // Compared by int value, so the number's scale does not matter.
                if (numInstancia.intValue() == numInstanciaRoot) {
                    InstancePathNode node = new InstancePathNode(unresolvedEntry.getValue());
                    resolveds.put(numInstancia, node);
                    unresolvedIte.remove();
                    atLeastOneResolved = true;
                } else if (resolveds.isEmpty()) {
                    // unica possibilidade de conexao é a propria instancia raiz
                } else {
                    BigDecimal parentId = null;
                    try {
                        // A normal return means the link exists; absence is signalled by
                        // FinderException. Any other exception escapes buildPathNodes. The root's
                        // parent number is used when it has one, otherwise its own number.
                        finderDelegate.entityExists("dd.Ligacao",
                                new EntityPrimaryKey(new Object[] { rootInstVO.getNumeroPai() == null ? rootInstVO
                                        .getNumero() : rootInstVO.getNumeroPai(), numInstancia }));
                        parentId = rootInstVO.getNumero();
                    } catch (FinderException ignored) {
                        // Resolved instances are tried in map iteration order, and the first one
                        // with a link becomes the parent.
                        Iterator resolvedIte = resolveds.entrySet().iterator();
                        while (resolvedIte.hasNext()) {
                            Map.Entry resolvedEntry = (Map.Entry) resolvedIte.next();
                            InstanciaVO resolvedInstVO = ((InstancePathNode) resolvedEntry.getValue()).getInstanciaVO();
                            try {
                                finderDelegate.entityExists("dd.Ligacao", new EntityPrimaryKey(
                                        new Object[] { resolvedInstVO.getNumeroPai() == null ? resolvedInstVO
                                                .getNumero() : resolvedInstVO.getNumeroPai(), numInstancia }));
                                parentId = (BigDecimal) resolvedEntry.getKey();
                                break;
                            } catch (FinderException ignored2) {
                                continue;
                            }
                        }
                    }
                    if (parentId != null) {
                        InstancePathNode node = new InstancePathNode(unresolvedEntry.getValue());
                        InstancePathNode parent = (InstancePathNode) resolveds.get(parentId);
                        // addChild sets the back link that the path walk below depends on.
                        parent.addChild(node);
                        resolveds.put(numInstancia, node);
                        unresolvedIte.remove();
                        atLeastOneResolved = true;
                    }
                }
            }
            // If the root is missing from the map, the first sweep resolves nothing and this
            // branch is reached.
            if (atLeastOneResolved) {
                // tudo bem, continuar a iteração
            } else {
                if (ignoreUnresolved) {
                    // Leaves the unresolved instances out of the returned map.
                    break;
                }
                StringBuffer buf = new StringBuffer("As seguintes instâncias não possuem ligações válidas:\n");
                // The set is non-empty here, so the first next() cannot fail; names are joined as
                // "A,B".
                for (Iterator ite = unresolveds.values().iterator();;) {
                    InstanciaVO vo = (InstanciaVO) ite.next();
                    buf.append(vo.getNome());
                    if (!ite.hasNext()) {
                        break;
                    }
                    buf.append(',');
                }
                throw SKError.registry(TSLevel.ERROR, "CORE_E05247", new IllegalStateException(buf.toString()));
            }

        }

        // atualizar o caminho
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // Uses the root's own entity name, or its parent's name when the root has a parent.
        EntityDAO rootDAO = dwfFacade.getDAOInstance(rootInstVO.getNumeroPai() == null ? rootInstVO.getNome() : rootInstVO
                .getInstanciaPai().getNome());

        Iterator ite = resolveds.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            InstancePathNode node = (InstancePathNode) entry.getValue();
            List pathList = new ArrayList();
            InstancePathNode navNode = node;
            // Stops at the tree root, so for root R, child A and grandchild B, B's list is [A, B]
            // and its path is "A.B".
            while (navNode.getParent() != null) {
                pathList.add(0, navNode);
                navNode = navNode.getParent();
            }
            node.setPathList(pathList);
            // The root's list is empty, so its path is "" and its one-to-one flag stays false.
            if (!pathList.isEmpty()) {
                node.setOneToOne(rootDAO.isOneToOneRelationType(node.getPath()));
            }
        }

        // Keyed by instance number; each value is that instance's node with its path already set.
        return resolveds;

    }

    public void setIgnoreUnresolved(boolean ignoreUnresolved) {
        this.ignoreUnresolved = ignoreUnresolved;
    }

    /**
     * Confirms a row exists for an entity and key, throwing FinderException when it does not.
     */
    public interface FinderDelegate {

        void entityExists(String entityName, EntityPrimaryKey primaryKey) throws Exception;

    }

}

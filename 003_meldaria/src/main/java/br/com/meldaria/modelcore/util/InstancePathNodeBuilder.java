/*
 * Builds a tree of InstancePathNode objects from a map of instances keyed by BigDecimal number,
 * starting at the instance whose number matches the root InstanciaVO. buildPathNodes sweeps the
 * unresolved entries again and again. The root becomes a node first. Every other instance is hung
 * under a resolved node once the FinderDelegate confirms a "dd.Ligacao" record keyed by that
 * node's parent-or-own number and the instance number. When a sweep links nothing, the leftovers
 * are either dropped or reported in an exception, depending on setIgnoreUnresolved. Each linked
 * node then gets its path and a one-to-one flag from the root entity's DAO.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class InstancePathNodeBuilder {
   private InstanciaVO rootInstVO;
   /**
    * Map from BigDecimal instance number to InstanciaVO. buildPathNodes works on a copy, so
    * removals there leave this map as it was.
    */
   private Map instancias;
   /**
    * Stays false unless setIgnoreUnresolved is called; while false, any instance left unlinked
    * makes buildPathNodes throw.
    */
   private boolean ignoreUnresolved;

   public InstancePathNodeBuilder(Map instancias, InstanciaVO instRootVO) {
      this.instancias = instancias;
      this.rootInstVO = instRootVO;
   }

   /**
    * Returns a map from instance number to InstancePathNode, holding only the instances that could
    * be linked. If no key matches the root number, nothing can be linked, so the first pass ends
    * in the exception or, with ignoreUnresolved, an empty map. Exceptions from the delegate other
    * than FinderException propagate.
    */
   public Map buildPathNodes(InstancePathNodeBuilder.FinderDelegate finderDelegate) throws Exception {
      Map resolveds = new HashMap();
      Map unresolveds = new HashMap(this.instancias);
      // The root is matched by intValue, so keys such as 12 and 12.0 both count as root number 12.
      int numInstanciaRoot = this.rootInstVO.getNumero().intValue();

      // Repeats passes over the unresolved instances until all are linked or a pass links none
      label70:
      while(true) {
         while(true) {
            if (unresolveds.isEmpty()) {
               break label70;
            }

            // Set when this pass links an instance; a pass that links none means no further
            // progress is possible.
            boolean atLeastOneResolved = false;
            Iterator unresolvedIte = unresolveds.entrySet().iterator();

            while(true) {
               while(true) {
                  if (!unresolvedIte.hasNext()) {
                     // HashMap order is arbitrary, so an instance seen before its parent was
                     // linked can only succeed in a later pass.
                     if (atLeastOneResolved) {
                        continue label70;
                     }

                     if (this.ignoreUnresolved) {
                        break label70;
                     }

                     // The message lists the names of the unlinked instances, separated by commas.
                     StringBuffer buf = new StringBuffer("As seguintes instâncias não possuem ligações válidas:\n");
                     Iterator ite = unresolveds.values().iterator();

                     while(true) {
                        // unresolveds is non-empty here, so the first next() always finds an
                        // element.
                        InstanciaVO vo = (InstanciaVO)ite.next();
                        buf.append(vo.getNome());
                        if (!ite.hasNext()) {
                           throw new IllegalStateException(buf.toString());
                        }

                        buf.append(',');
                     }
                  }

                  Map.Entry unresolvedEntry = (Map.Entry)unresolvedIte.next();
                  BigDecimal numInstancia = (BigDecimal)unresolvedEntry.getKey();
                  if (numInstancia.intValue() == numInstanciaRoot) {
                     InstancePathNode node = new InstancePathNode((InstanciaVO)unresolvedEntry.getValue());
                     resolveds.put(numInstancia, node);
                     unresolvedIte.remove();
                     atLeastOneResolved = true;
                  } else if (!resolveds.isEmpty()) {
                     BigDecimal parentId = null;

                     try {
                        // The root is tried first. The link key uses the root's parent number when
                        // it has one, else its own number. A FinderException means there is no
                        // such link.
                        finderDelegate.entityExists("dd.Ligacao", new EntityPrimaryKey(new Object[]{this.rootInstVO.getNumeroPai() == null ? this.rootInstVO.getNumero() : this.rootInstVO.getNumeroPai(), numInstancia}));
                        parentId = this.rootInstVO.getNumero();
                     } catch (FinderException rootNotLinked) {
                        // Otherwise each resolved node is tried in map order; the first one with a
                        // link becomes the parent.
                        Iterator resolvedIte = resolveds.entrySet().iterator();

                        while(resolvedIte.hasNext()) {
                           Map.Entry resolvedEntry = (Map.Entry)resolvedIte.next();
                           InstanciaVO resolvedInstVO = ((InstancePathNode)resolvedEntry.getValue()).getInstanciaVO();

                           try {
                              finderDelegate.entityExists("dd.Ligacao", new EntityPrimaryKey(new Object[]{resolvedInstVO.getNumeroPai() == null ? resolvedInstVO.getNumero() : resolvedInstVO.getNumeroPai(), numInstancia}));
                              parentId = (BigDecimal)resolvedEntry.getKey();
                              break;
                           } catch (FinderException notLinked) {
                           }
                        }
                     }

                     // With no parent found, the entry stays unresolved for the next pass.
                     if (parentId != null) {
                        InstancePathNode node = new InstancePathNode((InstanciaVO)unresolvedEntry.getValue());
                        InstancePathNode parent = (InstancePathNode)resolveds.get(parentId);
                        parent.addChild(node);
                        resolveds.put(numInstancia, node);
                        unresolvedIte.remove();
                        atLeastOneResolved = true;
                     }
                  }
               }
            }
         }
      }

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      // DAO for the root's entity, or for its parent instance's entity when the root has a parent.
      EntityDAO rootDAO = dwfFacade.getDAOInstance(this.rootInstVO.getNumeroPai() == null ? this.rootInstVO.getNome() : this.rootInstVO.getInstanciaPai().getNome());
      Iterator ite = resolveds.entrySet().iterator();

      while(ite.hasNext()) {
         Map.Entry entry = (Map.Entry)ite.next();
         InstancePathNode node = (InstancePathNode)entry.getValue();
         List pathList = new ArrayList();

         // Walks up to, but not including, the parentless node, inserting at the front so the list
         // runs top-down. Example: root R, child A, grandchild B gives B the list [A, B] and R an
         // empty list.
         for(InstancePathNode navNode = node; navNode.getParent() != null; navNode = navNode.getParent()) {
            pathList.add(0, navNode);
         }

         node.setPathList(pathList);
         // Parentless nodes have an empty path and get no one-to-one flag.
         if (!pathList.isEmpty()) {
            node.setOneToOne(rootDAO.isOneToOneRelationType(node.getPath()));
         }
      }

      return resolveds;
   }

   public void setIgnoreUnresolved(boolean ignoreUnresolved) {
      this.ignoreUnresolved = ignoreUnresolved;
   }

   /**
    * Callback for link lookups. It returns normally when the record exists and must signal absence
    * by throwing FinderException.
    */
   public interface FinderDelegate {
      void entityExists(String entityName, EntityPrimaryKey primaryKey) throws Exception;
   }
}

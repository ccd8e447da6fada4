/*
 * Sets the name attribute of each processo element in a process-flow XML, stored in the FLUXO
 * clob, to the label of the matching menu resource. afterUpdate handles one record. afterResult
 * gathers the processo ids of every record in a result and does one lookup through
 * SystemMenuBuilder for all of them before relabeling each diagram. In both paths the XML is
 * parsed, relabeled by updateLabels and serialized back into FLUXO. A lookup happens only when at
 * least one processo id was found.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemMenuBuilder;
import br.com.meldaria.modelcore.util.SystemMenuInfo;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class FluxoProcessosCRUDListener extends CRUDServiceListenerAdapter {

    @SuppressWarnings("unchecked")
    @Override
    public void afterUpdate(DynamicVO vo) throws Exception {
        Element fluxoElem = getFluxoElement(vo);

        if (fluxoElem != null) {
            // Used as a set of resource ids: values start as null, and the whole map is replaced
            // by the lookup result.
            Map<String, SystemMenuInfo.Controle> controleByResourceID = new HashMap<String, SystemMenuInfo.Controle>();
            for (Element processoElem : (List<Element>) fluxoElem.getChildren("processo")) {
                controleByResourceID.put(XMLUtils.getRequiredAttributeAsString(processoElem, "id"), null);
            }

            // With no processo elements there is nothing to relabel, so the lookup and the rewrite
            // of FLUXO are skipped.
            if (!controleByResourceID.isEmpty()) {
                BigDecimal userID = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

                // The lookup receives the ids and the current user's ID and returns a new map from
                // resource id to control.
                controleByResourceID = SystemMenuBuilder.getControleByResourceID(controleByResourceID.keySet(), userID, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
                updateLabels(fluxoElem, controleByResourceID);
                updateFluxoElement(vo, fluxoElem);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Element getFluxoElement(DynamicVO vo) throws Exception {
        char[] data = (char[]) vo.asClob("FLUXO");

        Element fluxoElem = null;
        if (data != null) {
            String fluxoString = new String(data);

            SAXBuilder sax = new SAXBuilder();
            // external entities are never resolved
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource input = new InputSource(new ByteArrayInputStream(fluxoString.getBytes("ISO-8859-1")));
            input.setEncoding("ISO-8859-1");
            // Bytes are produced and declared as ISO-8859-1, the charset updateFluxoElement writes
            // with, and the root is detached so it stands alone.
            fluxoElem = (Element) sax.build(input).getRootElement().detach();
        }
        return fluxoElem;
    }

    @SuppressWarnings("unchecked")
    private void updateLabels(Element fluxoElem, Map<String, SystemMenuInfo.Controle> controleByResourceID) throws Exception {
        for (Element processoElem : (List<Element>) fluxoElem.getChildren("processo")) {
            SystemMenuInfo.Controle controle = controleByResourceID.get(XMLUtils.getRequiredAttributeAsString(processoElem, "id"));

            if (controle != null) {
                // A non-blank apelido setting wins; otherwise the control's description is used,
                // e.g. an empty apelido and the description Compras give the name Compras.
                String label = controle.getConfiguracao("apelido");

                if (StringUtils.getEmptyAsNull(label) == null) {
                    label = controle.getDescricao();
                }

                processoElem.setAttribute("name", label);
            } else {
                // Ids absent from the lookup result get a fixed placeholder label instead of
                // keeping their old name.
                processoElem.setAttribute("name", "(Processo n\u00e3o localizado)");
            }
        }
    }

    private void updateFluxoElement(DynamicVO vo, Element fluxoElem) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLUtils.writeToStream(fluxoElem, out);
        vo.setProperty("FLUXO", out.toString("ISO-8859-1").toCharArray());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterResult(Collection result) throws Exception {
        // Holds each record's parsed diagram so the XML is parsed only once per record across both
        // passes.
        Map<DynamicVO, Element> elementByVo = new HashMap<DynamicVO, Element>();
        // Gathers ids across all records, so a process used by several diagrams is looked up once.
        Map<String, SystemMenuInfo.Controle> controleByResourceID = new HashMap<String, SystemMenuInfo.Controle>();

        for (DynamicVO vo : (Collection<DynamicVO>) result) {
            Element fluxoElem = getFluxoElement(vo);

            if (fluxoElem != null) {
                elementByVo.put(vo, fluxoElem);

                for (Element processoElem : (List<Element>) fluxoElem.getChildren("processo")) {
                    controleByResourceID.put(XMLUtils.getRequiredAttributeAsString(processoElem, "id"), null);
                }
            }
        }
        if (!controleByResourceID.isEmpty()) {
            BigDecimal userID = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

            controleByResourceID = SystemMenuBuilder.getControleByResourceID(controleByResourceID.keySet(), userID, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());

            // Records without a diagram are skipped; the others are relabeled against the shared
            // lookup result.
            for (DynamicVO vo : (Collection<DynamicVO>) result) {
                if (elementByVo.containsKey(vo)) {
                    Element fluxoElem = elementByVo.get(vo);

                    updateLabels(fluxoElem, controleByResourceID);
                    updateFluxoElement(vo, fluxoElem);
                }
            }
        }
    }
}

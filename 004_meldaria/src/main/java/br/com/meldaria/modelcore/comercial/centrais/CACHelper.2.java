package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class CACHelper {

    private void validaDevolucaoViaDocProprio(final DynamicVO topVO, final BarramentoRegra dadosBarramento) throws Exception {
        // With the parameter on, a return or entry TOP on model 55 with NFE "N" and no NF-e
        // reference only adds a warning and does not stop the save.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.nf.dev.sem.documento.referenciado")) {
            final StringBuilder msg = new StringBuilder();
            if ("D-E".contains(topVO.asString("TIPMOV"))
                    && "N".equals(topVO.asString("NFE"))
                    && 55 == topVO.asInt("CODMODDOC")
                    && !"S".equals(topVO.asString("REFNFE"))) {
                msg.append("Atenção! A TOP está com a opção \"Buscar NF de origem p/ referenciar na NFe\": DESMARCADA. ");
                msg.append("Verifique, pois a SEFAZ exige esta informação para validação.");
                dadosBarramento.addMensagem(msg.toString());
            }
        }
    }

    private void validarFinalidadeOperacao(PrePersistEntityState cabState, EntityFacade dwfEntityFacade) throws Exception {
        // The purpose is filled only when NUFOP is absent, so a given value is kept.
        if (cabState.getNewVO().asBigDecimal("NUFOP") == null) {
            DynamicVO topVO = cabState.getNewVO().asDymamicVO("TipoOperacao");
            if (topVO == null) {
                // Look up the TOP by code and version first, then by code alone
                DynamicVO cabVO = cabState.getNewVO();
                BigDecimal codTop = cabVO.asBigDecimal("CODTIPOPER");
                Timestamp dhTipoper = cabVO.asTimestamp("DHTIPOPER");
                if (codTop != null && dhTipoper != null) {
                    // First try the exact TOP version: DHALTER must equal the header's DHTIPOPER.
                    FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = ?", new Object[]{codTop, dhTipoper});
                    Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);
                    if (!top.isEmpty()) {
                        topVO = (DynamicVO) top.iterator().next();
                    }
                }
                // Fallback by code alone takes the first match, which may be any version of the
                // TOP.
                if (topVO == null && codTop != null) {
                    FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTop});
                    Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);
                    if (!top.isEmpty()) {
                        topVO = (DynamicVO) top.iterator().next();
                    }
                }
            }
            // topVO may still be null here when no TOP was found.
            cabState.getNewVO().setProperty("NUFOP", getFinalidadeOperacao(cabState.getNewVO().asBigDecimal("CODPARC"), topVO));
        }
    }

    public static void montaResultado(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao, ServiceContext serviceCtx) throws Exception {

        Element responseElem = serviceCtx.getBodyElement();
        Element pkElem = new Element("pk");
        Element avisosElem = new Element("avisos");

        EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
        Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
        // Only the first involved key is reported, so the collection must hold at least one.
        EntityPrimaryKey key = (EntityPrimaryKey) pksEnvolvidas.iterator().next();

        for (int i = 0; i < fds.length; i++) {
            Element pkField = new Element(fds[i].getField().getName());
            // Key values are read by the same index as the field descriptors, so both must follow
            // the same field order.
            pkField.addContent(key.getValues()[i].toString());
            pkElem.addContent(pkField);
        }

        // The flag is read from the current context, not from serviceCtx; when it is "true" the pk
        // element is left out.
        if (!"true".equals(ServiceContext.getCurrent().getAttribute("NAO_SOBRESCREVER_RESULTADO"))) {
            responseElem.addContent(pkElem);
        }

        Iterator ite = dadosBarramento.getMensagens().iterator();
        while (ite.hasNext()) {
            Element msgElem = new Element("aviso");
            msgElem.addContent((String) ite.next());
            avisosElem.addContent(msgElem);
        }

        if (!dadosBarramento.getMensagens().isEmpty()) {
            responseElem.addContent(avisosElem);
        }

        if (!dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
            responseElem.addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(dadosBarramento.getLiberacoesSolicitadas()));
        }

        if (!dadosBarramento.getImpressoesSolicitadas().isEmpty()) {
            Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(dadosBarramento.getImpressoesSolicitadas());
            // Print requests are merged into an existing element of the same name, so the response
            // keeps a single such element.
            if (responseElem.getChild(impressoes.getName()) == null) {
                responseElem.addContent(impressoes);
            } else {
                Element impressoesResponse = responseElem.getChild(impressoes.getName());
                Iterator<Element> ite1 = impressoes.getChildren().iterator();
                while (ite1.hasNext()) {
                    // A child that still has a parent cannot be added to another element, so each
                    // print entry is cloned. Copying also leaves the iterated list unchanged.
                    Element elem = (Element) ite1.next().clone();
                    impressoesResponse.addContent(elem.detach());
                }
            }
        }

        if (!dadosBarramento.getClientEvents().isEmpty()) {
            responseElem.addContent(ClientEvent.buildXMLClientEvents(dadosBarramento.getClientEvents()));
        }

    }

    public static PrePersistEntityState buildPrePersistState(Element xmlElem, String entityName) throws Exception {
        return buildPrePersistState(xmlElem, entityName, null);
    }

    public static PrePersistEntityState buildPrePersistState(final Element xmlElem, final String entityName, final DynamicVO modifiedVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);
        DynamicVO newVO = null;
        DynamicVO oldVO = null;
        PersistentLocalEntity entity = null;

        try {
            EntityPrimaryKey key = modifiedVO == null ? dao.getPrimaryKeyFromXMLElement(xmlElem) : (EntityPrimaryKey) modifiedVO.getPrimaryKey();
            entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), key);
            oldVO = (DynamicVO) entity.getValueObject();
            // The clone keeps oldVO at the persisted values, so the state can compare them with
            // the XML changes.
            newVO = modifiedVO == null ? oldVO.buildClone() : modifiedVO;
        } catch (PKNullElementError ignored) {
            newVO = modifiedVO == null ? (DynamicVO) dao.getDefaultValueObjectInstance() : modifiedVO;
        }

        // XML values are applied only when no modified VO was given; a supplied VO is used as is.
        if (modifiedVO == null) {
            ValueObjectManager.getSingleton().updateValueObject(newVO, xmlElem, dao);
        }

        PrePersistEntityState pse = PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO, entity);
        pse.addProperty("source", xmlElem);

        return pse;
    }

}

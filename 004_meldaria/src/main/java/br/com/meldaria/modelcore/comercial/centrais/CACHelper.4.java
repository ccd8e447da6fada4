package br.com.meldaria.modelcore.comercial.centrais;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class CACHelper {

    /**
     * This flag is only ever set to true; nothing here resets it.
     */
    private boolean inicializacaoProdutoOnlyNew;

    /**
     * Creates one MultiplosComponentesServicoI row per component registered for the item's
     * product, bound to the item's NUNOTA and SEQUENCIA. A null item does nothing.
     */
    public static void incluirMultiplosComponentesServico(final DynamicVO itemVO) throws Exception {
        if (itemVO != null) {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            try {
                hnd = JapeSession.open();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();

                DynamicVO vo = null;

                // Defaults to zero so the finder never gets a null parameter; an item without a
                // product is looked up as product 0.
                BigDecimal codProd = itemVO.asBigDecimalOrZero("CODPROD");
                BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
                BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
                BigDecimal idAliq = itemVO.asBigDecimal("IDALIQICMS");
                BigDecimal vlrTot = itemVO.asBigDecimal("VLRTOT");

                BigDecimal codComp = null;
                String descrComp = null;
                BigDecimal tipComp = null;
                BigDecimal vlrComp = null;

                Collection<DynamicVO> multiplosComponentesVOs = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("MultiplosComponentesServico", "this.CODPROD = ?",
                                new Object[] { codProd }));

                Iterator<DynamicVO> iteComponentesVO = multiplosComponentesVOs.iterator();

                while (iteComponentesVO.hasNext()) {

                    DynamicVO componenteVO = iteComponentesVO.next();
                    codComp = componenteVO.asBigDecimal("CODCOMP");
                    // An empty description is stored as null.
                    descrComp = StringUtils.getEmptyAsNull(
                            componenteVO.asDymamicVO("ComponenteServico").asString("DESCRCOMP"));
                    tipComp = componenteVO.asBigDecimal("TIPCOMP");
                    vlrComp = componenteVO.asBigDecimalOrZero("VLRPADRAO");

                    // A failure while building, saving or signalling one component is swallowed,
                    // so the remaining components are still processed and the caller never sees
                    // it.
                    try {
                        vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MultiplosComponentesServicoI");
                        vo.setProperty("NUNOTA", nuNota);
                        vo.setProperty("SEQUENCIA", sequencia);
                        vo.setProperty("CODCOMP", codComp);
                        vo.setProperty("DESCRCOMP", descrComp);
                        vo.setProperty("TIPCOMP", tipComp);

                        // The computed value wins only when it is above zero; otherwise VLRPADRAO
                        // is used if above zero; otherwise VLRCOMP keeps the default instance
                        // value. Example: VLRTOT 100 and VLRICMS 18 give 82; VLRICMS 120 gives
                        // -20, so VLRPADRAO is used instead.
                        BigDecimal newVComp = getNewVComp(jdbc, nuNota, sequencia, idAliq, vlrTot);
                        if (newVComp.compareTo(BigDecimal.ZERO) > 0) {
                            vo.setProperty("VLRCOMP", newVComp);
                        } else if (vlrComp.doubleValue() > 0) {
                            vo.setProperty("VLRCOMP", vlrComp);
                        }

                        dwfEntityFacade.createEntity("MultiplosComponentesServicoI", (EntityVO) vo);

                        // A client event is added for every component created, not once per item.
                        Element popupMultiComplementos = new Element("POPUPMULTCOMPLEMENTOS");
                        popupMultiComplementos.setAttribute("MOSTRAR", "S");
                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.item.multiplos.componentes.servico", popupMultiComplementos);
                    } catch (Exception e) {
                        //ignora
                    }
                }
            } finally {
                // Runs even when the finder throws; the JDBC session is closed before the Jape
                // session.
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * Returns VLRTOT minus VLRICMS from the first row of queCalcConvICMS.sql, only when that row
     * has CALCREDPREICMCON = "S". With no row or any other flag it returns zero, which tells the
     * caller to fall back to the standard value.
     */
    private static BigDecimal getNewVComp(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal sequencia, BigDecimal idAliq, BigDecimal vlrTot) throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal vComp = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);

            sql.loadSql(CACHelper.class, "queCalcConvICMS.sql");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            rs = sql.executeQuery();

            if (rs.next()) {
                if ("S".equals(rs.getString("CALCREDPREICMCON"))) {
                    vComp = vlrTot.subtract(rs.getBigDecimal("VLRICMS"));
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return vComp;
    }

    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext serviceCtx, Element itensElem, boolean inicializaProdutos) throws Exception {
        return this.incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos, null);
    }

    /**
     * Items come either from the "item" children of itensElem or, when modifiedVOs is given, from
     * those VOs wrapped as-is. The XML-driven adjustments below are skipped for those VOs. Both
     * paths end in the collection overload.
     */
    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext serviceCtx, Element itensElem, boolean inicializaProdutos, Collection<DynamicVO> modifiedVOs) throws Exception {
        ArrayList itens = new ArrayList();
        if (modifiedVOs == null) {
            boolean recalcularValoresMoeda = XMLUtils.getAttributeAsBoolean(itensElem, "recalcularValoresMoeda");
            Collection<String> campos = this.getCamposParaAjustarCasasDecimais(itensElem);
            CentralItemNota centralItemNota = null;
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

            // Checkout keys are copied into the items only when the current session holds a
            // checkout summary.
            ResumoCheckoutProduto resumo = (JapeSession.hasCurrentSession() ? (ResumoCheckoutProduto)JapeSession.getProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto") : null);

            Iterator itensIterator = itensElem.getChildren("item").iterator();

            while(itensIterator.hasNext()) {
                Element itemElem = (Element)itensIterator.next();
                PrePersistEntityState itemNotaState = buildPrePersistState(itemElem, "ItemNota");
                DynamicVO itemVO = itemNotaState.getNewVO();
                // A single CentralItemNota is created on first use and re-initialised for each
                // item's note and product before decimals are adjusted.
                if (campos != null) {
                    if (centralItemNota == null) {
                        centralItemNota = new CentralItemNota();
                    }

                    centralItemNota.inicializaNota(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD"));
                    centralItemNota.ajustarCasasDecimais(itemVO, campos);
                }

                if ("S".equals(itemVO.asString("TIPOSEPARACAO"))) {
                    itemVO.setProperty("USOPROD", "F");
                }

                // Must come before the setProperty calls below, which store keys that are not
                // entity columns.
                itemVO.setAceptTransientProperties(true);
                itemVO.setProperty("CODPRODPAIMP", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP"));
                // SEQPRODPAI and INFORMARPRECO are read from the parent element, so every item in
                // the batch gets the same values.
                itemVO.setProperty("SEQPRODPAI", XMLUtils.getAttributeAsBigDecimal(itensElem, "SEQPRODPAI"));
                itemVO.setProperty("INFORMARPRECO", XMLUtils.getAttributeAsBoolean(itensElem, "INFORMARPRECO"));
                itemVO.setProperty("CALCULARDESCONTO", XMLUtils.getContentChildAsString(itemElem, "CALCULARDESCONTO"));
                itemVO.setProperty("IGNOREDESCPROMOQTD", XMLUtils.getContentChildAsString(itemElem, "IGNOREDESCPROMOQTD"));
                itemVO.setProperty("MANTERVLRUNITINFORMADO", XMLUtils.getContentChildAsString(itemElem, "MANTERVLRUNITINFORMADO"));
                itemVO.setProperty("PRODUTOALTERNATIVO", XMLUtils.getContentChildAsString(itemElem, "PRODUTOALTERNATIVO"));
                itemVO.setProperty("INCLUIDOPELACONSULTAPRODUTO", XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPELACONSULTAPRODUTO"));
                itemVO.setProperty("INCLUIDOPELAVENDACASADA", XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPELAVENDACASADA"));
                itemVO.setProperty("XTEMPID", XMLUtils.getAttributeAsBigDecimal(itemElem, "XTEMPID"));

                boolean incluidoPorCodBarras = "S".equals(XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPORCODBARRA"));
                // The "S" from the XML is applied only when the VO does not already carry the
                // property, so an existing value is kept.
                if (incluidoPorCodBarras && !itemVO.containsProperty("INCLUIDOPORCODBARRA")) {
                    itemVO.setProperty("INCLUIDOPORCODBARRA", "S");
                }

                // Each "> 0" check uses intValue(), which truncates, so a fractional value such as
                // 0.9 counts as zero and is not copied. The same applies to every FCP field below.
                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "ITEMCOT_NUMCOTACAO") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "ITEMCOT_NUMCOTACAO").intValue() > 0) {
                    itemVO.setProperty("IGNORARRECALCDESC", "S");
                }

                boolean paramIgnoraDesc = MGECoreParameter.getParameterAsBoolean("mgecom.ignora.desc.carrinho");
                if (XMLUtils.getContentChildAsString(itemElem, "ISPAINELPERSONALIZADO") != null && "S".equals(XMLUtils.getContentChildAsString(itemElem, "ISPAINELPERSONALIZADO")) && paramIgnoraDesc) {
                    itemVO.setProperty("IGNORARRECALCDESC", "S");
                    itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "CODVEND") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "CODVEND").intValue() > 0) {
                    itemVO.setProperty("CODVEND", XMLUtils.getContentChildAsBigDecimal(itemElem, "CODVEND"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "NUTAB") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "NUTAB").intValue() > 0) {
                    itemVO.setProperty("NUTABCARRINHO", XMLUtils.getContentChildAsBigDecimal(itemElem, "NUTAB"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCP") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCP").intValue() > 0) {
                    itemVO.setProperty("BASEFCP_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCP"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCP") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCP").intValue() > 0) {
                    itemVO.setProperty("PERCFCP_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCP"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCP") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCP").intValue() > 0) {
                    itemVO.setProperty("VLRFCP_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCP"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCPST") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCPST").intValue() > 0) {
                    itemVO.setProperty("BASEFCPST_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCPST"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCPST") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCPST").intValue() > 0) {
                    itemVO.setProperty("PERCFCPST_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCPST"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCPST") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCPST").intValue() > 0) {
                    itemVO.setProperty("VLRFCPST_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCPST"));
                }

                if (resumo != null) {
                    itemVO.setProperty("CKC_NUCKC", XMLUtils.getContentChildAsBigDecimal(itemElem, "CKC_NUCKC"));
                    itemVO.setProperty("CKC_SEQCKI", XMLUtils.getContentChildAsString(itemElem, "CKC_SEQCKI"));
                }

                boolean usaPrecoTop = MGECoreParameter.getParameterAsBoolean("usar.preco.top.carrinho.compras");
                // This applies only to items added through product lookup, on operations whose
                // USARPRECOCUSTO is not "P". TIPMOV must be T, J, K or Q, or the cart-price
                // parameter must be on.
                if (itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO") && !"P".equals(cabVO.asString("TipoOperacao.USARPRECOCUSTO")) && ("T-J-K-Q".indexOf(cabVO.asString("TIPMOV")) > -1 || usaPrecoTop)) {
                    if (MGECoreParameter.getParameterAsBoolean("ignorar.preco.carrinho.movimentacao.interna") || usaPrecoTop) {
                        itemVO.setProperty("VLRUNIT", null);
                    }

                    // On these movement types, an origin location of zero is treated as none and
                    // cleared.
                    if (itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0 && "T-J-K-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
                        itemVO.setProperty("CODLOCALORIG", null);
                    }
                }

                if (MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume")) {
                    // This is one session-wide property that is overwritten per item, so after the
                    // loop it holds the last item's flag.
                    JapeSession.putProperty("desc.por.volume.incluido.consulta.produto", itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO"));
                }

                // Currency values are recalculated only when the request asks for it and the
                // operation uses currency. VLRMOEDA defaults to zero.
                if (recalcularValoresMoeda && "S".equals(cabVO.asString("TipoOperacao.OPERCOMMOEDA"))) {
                    CACHelper.DecimaisGerais dec = CACHelper.DecimaisGerais.build(cabVO, itemVO);
                    recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", cabVO.asBigDecimalOrZero("VLRMOEDA"), dec);
                }

                // When this tag is present, the item with that sequence on this note is deleted
                // and the element is not added to the list, so it is never included or changed.
                BigDecimal excluirProdSubstituido = XMLUtils.getRequiredContentChildAsBigDecimal(itemElem, "excluirProdSubstituido");
                if (excluirProdSubstituido != null) {
                    PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, excluirProdSubstituido});
                    DynamicVO itemNotaVO = (DynamicVO) persistentItemNota.getValueObject();
                    EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                    this.excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
                } else {
                    itens.add(itemNotaState);
                }
            }
        } else {
            // The loop variable is replaced by the state's new VO, so the transient flag is set on
            // the VO that will be persisted.
            for(DynamicVO itemVO : modifiedVOs){
                PrePersistEntityState itemNotaState = buildPrePersistState(null, "ItemNota", itemVO);
                itemVO = itemNotaState.getNewVO();
                itemVO.setAceptTransientProperties(true);
                itens.add(itemNotaState);
            }
        }

        return this.incluirAlterarItem(nuNota, serviceCtx, itens, inicializaProdutos);
    }

    public void setInicializacaoProdutoOnlyNew() {
        this.inicializacaoProdutoOnlyNew = true;
    }

    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext serviceCtx, Collection itens, boolean inicializaProdutos) throws Exception {
        AuthenticationInfo autentication = (AuthenticationInfo) serviceCtx.getAutentication();
        return this.incluirAlterarItem(nuNota, autentication, itens, inicializaProdutos);
    }

    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, AuthenticationInfo autentication, Collection itens, boolean inicializaProdutos) throws Exception {
        return this.incluirAlterarItem(nuNota, null, autentication, itens, inicializaProdutos);
    }

}

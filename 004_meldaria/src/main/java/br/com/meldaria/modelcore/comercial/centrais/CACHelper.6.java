package br.com.meldaria.modelcore.comercial.centrais;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class CACHelper {

    private Runnable financeiroTardioTask;

    private void validaEstoqueNaEst(EntityFacade dwfEntityFacade, DynamicVO itemVO, BigDecimal estoqueTerceiro) throws Exception {
        // Throws when the absolute QTDNEG, rounded to 12 decimal places, exceeds the third-party
        // stock. For example, stock 5 with QTDNEG -6 gives 5 - 6 < 0 and throws. Equal amounts
        // pass, so the sign of the quantity never matters.
        if (estoqueTerceiro.doubleValue() - Math.abs(BigDecimalUtil.getRoundedDouble(itemVO.asBigDecimal("QTDNEG").doubleValue(), 12)) < 0.0D) {
            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
            String msgException = "Não foi possível confirmar o pedido pois o item " + produtoVO.asString("DESCRPROD") + " possui estoque com/de terceiros e a quantidade informada para devolução é superior à quantidade disponível na origem.";
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07534", new Exception(msgException));
        }
    }


    /**
     * Same as the four-argument form with no kit item, so a component's parent is looked up only
     * when independent kits are enabled.
     */
    public static void preencheBeneficioItem(EntityFacade dwfEntityFacade, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
        preencheBeneficioItem(dwfEntityFacade, itemVO, cabVO, null);
    }

    /**
     * Recomputes CODBENEFNAUF for every stored item of the note and writes each one back through
     * its entity. The eligibility test here repeats the per-item one, so ineligible notes skip the
     * item lookup entirely.
     */
    public static void preencheBeneficioItem(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

        String tipMov = cabVO.asString("TIPMOV");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (empVO != null && empVO.asBoolean("CONSIDBENEF") && (
                ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO))) {
            Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
            if (CollectionUtils.isNotEmpty(itens)) {
                Iterator<?> iterator = itens.iterator();

                while (iterator.hasNext()) {
                    PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                    DynamicVO itemNotaVO = (DynamicVO)itemEntity.getValueObject();
                    preencheBeneficioItem(dwfEntityFacade, itemNotaVO, cabVO);
                    itemEntity.setValueObject((EntityVO) itemNotaVO);
                }
            }

        }
    }

    public static void preencheBeneficioItem(EntityFacade dwfEntityFacade, DynamicVO itemVO, DynamicVO cabVO, DynamicVO itemKitVO) throws Exception {
        // Cleared first so an item that no longer qualifies, or finds no code, never keeps a
        // previous value.
        itemVO.setProperty("CODBENEFNAUF", null);

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

        String tipMov = cabVO.asString("TIPMOV");
        Boolean podeCalcularBeneficio = empVO != null && empVO.asBoolean("CONSIDBENEF") && (
                ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO));
        if (!podeCalcularBeneficio) {
            return;
        }

        BigDecimal nuFop = null;
        // The item's NUFOP wins only when it is positive. Otherwise the header's is used, which
        // may itself be null.
        if (itemVO.asBigDecimalOrZero("NUFOP").compareTo(BigDecimal.ZERO) > 0) {
            nuFop = itemVO.asBigDecimalOrZero("NUFOP");
        } else {
            nuFop = cabVO.asBigDecimal("NUFOP");
        }

        DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
        // The product's code is the default. A matching benefit row below can replace it or blank
        // it.
        if (StringUtils.getEmptyAsNull(produtoVO.asString("CODBENEFNAUF")) != null) {
            itemVO.setProperty("CODBENEFNAUF", StringUtils.trim(produtoVO.asString("CODBENEFNAUF")));
        }

        Collection<DynamicVO> empresaProdutoImpostosColl = produtoVO.asCollection("EmpresaProdutoImpostos");
        BigDecimal grupoICMS = BigDecimal.ZERO;
        BigDecimal grupoICMS2 = BigDecimal.ZERO;
        boolean temEmpresaProdutoImposto = false;

        if (empresaProdutoImpostosColl.size() > 0) {
            Iterator iterator = empresaProdutoImpostosColl.iterator();

            while(iterator.hasNext()) {
                DynamicVO empresaProdVO = (DynamicVO)iterator.next();
                // Only the first company row whose CODEMP equals the header's is used. With no
                // match, both ICMS groups come from the product itself.
                if (empresaProdVO.asInt("CODEMP") == cabVO.asInt("CODEMP")) {
                    grupoICMS = empresaProdVO.asBigDecimal("GRUPOICMS");
                    grupoICMS2 = empresaProdVO.asBigDecimal("GRUPOICMS2");
                    temEmpresaProdutoImposto = true;
                    break;
                }
            }
        }

        if (!temEmpresaProdutoImposto) {
            grupoICMS = produtoVO.asBigDecimal("GRUPOICMS");
            grupoICMS2 = produtoVO.asBigDecimal("GRUPOICMS2");
        }

        JdbcWrapper jdbc = null;
        NativeSql sqlBeneficio = null;
        ResultSet rsBeneficio = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            sqlBeneficio = new NativeSql(jdbc);
            BigDecimal codUFOrigem = cabVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF");
            BigDecimal codUFDestino = retornaCodUFBeneficio(dwfEntityFacade, cabVO);
            String parceiroEhSinples = cabVO.asString("Parceiro.SIMPLES");
            sqlBeneficio.loadSql(CACHelper.class, "queBeneficio.sql");
            sqlBeneficio.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
            sqlBeneficio.setNamedParameter("GRUPOICMS", grupoICMS);
            sqlBeneficio.setNamedParameter("GRUPOICMS2", grupoICMS2);
            sqlBeneficio.setNamedParameter("NUFOP", nuFop);
            sqlBeneficio.setNamedParameter("CLASSIFICMS", NFeUtils.getClassificacaoICMS(cabVO));
            // Anything other than exactly "S", including null, is sent as "N".
            sqlBeneficio.setNamedParameter("INDSN", "S".equals(parceiroEhSinples) ? "S" : "N");
            // "N" only when origin and destination UF match. A missing destination comes back as
            // zero, so it counts as interstate unless the origin is also zero.
            sqlBeneficio.setNamedParameter("INDOPINTEST", codUFOrigem.doubleValue() == codUFDestino.doubleValue() ? "N" : "S");
            sqlBeneficio.setNamedParameter("CODUFDEST", codUFDestino);
            BigDecimal codTrib = itemVO.asBigDecimal("CODTRIB");
            // CODTRIB falls back to the kit parent only when the item has none. The parent is
            // searched for only when no kit item was given, independent kits are on, and the item
            // is a component.
            if (codTrib == null) {
                if (itemKitVO == null && KitIndependenteHelper.isKitIndependente()) {
                    KitIndependenteHelper kit = new KitIndependenteHelper(itemVO);
                    if (kit.isComponente()) {
                        itemKitVO = KitIndependenteHelper.buscaProdutoPai(itemVO);
                    }
                }

                if (itemKitVO != null) {
                    codTrib = itemKitVO.asBigDecimal("CODTRIB");
                }
            }

            sqlBeneficio.setNamedParameter("CODTRIB", codTrib);
            rsBeneficio = sqlBeneficio.executeQuery();
            boolean temBeneficio = false;

            // Rows are taken in query order, and the first qualifying row wins. The break below
            // leaves the cursor on that row, which the CBENEFVAZIO check relies on.
            while(rsBeneficio.next()) {
                String filtro = JdbcUtils.getClobFieldAsString(rsBeneficio, "FILPERSONALIZADO");
                // A row without a custom filter qualifies at once.
                if (StringUtils.isEmpty(filtro)) {
                    temBeneficio = true;
                } else {
                    // Joins the active expressions of the custom filter and checks them against the item
                    JsonObject jfilter = JsonUtils.convertStringToJsonObject(filtro);
                    List<JsonObject> listJFilters = JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(jfilter, "filter"));
                    StringBuffer personalizedFilter = new StringBuffer();

                    for (JsonObject expressions : listJFilters) {
                        // Inactive entries and blank expressions are ignored. With active
                        // expressions "A" and "B", the filter becomes "A AND B".
                        if (!JsonUtils.getBoolean(expressions, "active")) {
                            continue;
                        }

                        JsonObject expressionElement = expressions.getAsJsonObject("expression");
                        if (expressionElement != null) {
                            String expression = JsonUtils.getString(expressionElement, "$");
                            if (StringUtils.isNotEmpty(expression)) {
                                if (personalizedFilter.length() > 0) {
                                    personalizedFilter.append(" AND ");
                                }

                                personalizedFilter.append(expression);
                            }
                        }
                    }

                    // A filter whose expressions are all inactive or blank behaves like no filter
                    // and qualifies.
                    if (personalizedFilter.length() == 0) {
                        temBeneficio = true;
                    } else {
                        // The criteria are compiled against ItemNota and counted only over the
                        // stored row with this item's NUNOTA and SEQUENCIA. An item not yet saved
                        // therefore never matches a filtered row.
                        EntityDAO.CompiledCriteria compiledCriteria = dwfEntityFacade.getDAOInstance("ItemNota").buildCompiledCriteria(personalizedFilter.toString());
                        StringBuffer from = new StringBuffer();
                        from.append("TGFITE");
                        if (StringUtils.isNotEmpty(compiledCriteria.getFrom())) {
                            from.append(compiledCriteria.getFrom());
                        }

                        StringBuffer where = new StringBuffer();
                        where.append("TGFITE.NUNOTA = ? AND TGFITE.SEQUENCIA = ?");
                        if (StringUtils.isNotEmpty(compiledCriteria.getWhere())) {
                            where.append(" AND (");
                            where.append(compiledCriteria.getWhere());
                            where.append(")");
                        }

                        BigDecimal itensNota = NativeSql.getBigDecimal("COUNT(1)", from.toString(), where.toString(), new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
                        if (itensNota.compareTo(BigDecimal.ZERO) > 0) {
                            temBeneficio = true;
                        }
                    }
                }

                if (temBeneficio) {
                    break;
                }
            }

            if (temBeneficio) {
                // CBENEFVAZIO "S" means the winning row forces an empty code, overriding the
                // product's. If no row qualified, the product's code, or null, stays.
                if (!"S".equals(rsBeneficio.getString("CBENEFVAZIO"))) {
                    String codBenefNaUF = rsBeneficio.getString("CODBENEFNAUF");
                    itemVO.setProperty("CODBENEFNAUF", codBenefNaUF);
                    return;
                }

                itemVO.setProperty("CODBENEFNAUF", null);
            }

        } finally {
            // Released even on failure, including the early return after a code is set.
            NativeSql.releaseResources(sqlBeneficio);
            JdbcUtils.closeResultSet(rsBeneficio);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static BigDecimal retornaCodUFBeneficio(EntityFacade dwfEntityFacade, DynamicVO cabVO) throws Exception {
        // The contact's UF is used only when both the partner flag and the system parameter are
        // on. A missing UF yields zero rather than null.
        boolean usaEnderecoEntrega = cabVO.asBoolean("Parceiro.ENTREGAENDCONTATO") && MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato");
        String codUfPath = usaEnderecoEntrega ? "Contato.Cidade.UnidadeFederativa.CODUF" : "Parceiro.Cidade.UnidadeFederativa.CODUF";
        return cabVO.asBigDecimalOrZero(codUfPath);
    }

    /**
     * Sends a client event with product suggestions for the given item sequences of a note.
     * Nothing is sent when no suggestion row results.
     */
    private void vendaCasadaClientEvent(BigDecimal nuNota, ArrayList<BigDecimal> sequencias) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        String VENDA_CASADA_EVENT_ID = "br.com.meldaria.mgecom.central.itens.VendaCasada";
        String MOSTRAR_SUGESTAO_VENDA_PROPERTY = "br.com.meldaria.mgefin.mostrar.sugestao.venda";

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Skipped when there are no sequences, when the session property is off (it defaults
            // to true), or when TGFVCS has no rows.
            if (!sequencias.isEmpty() && JapeSession.getPropertyAsBoolean(MOSTRAR_SUGESTAO_VENDA_PROPERTY, Boolean.TRUE) && ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFVCS", null, jdbc)).compareTo(BigDecimal.ZERO) > 0) {
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT X.CODPRODSUG, MAX(X.CODVEND) AS CODVEND, MAX(X.CODEXEC) AS CODEXEC, SUM(X.QTDSUGERIDA) AS QTDSUGERIDA FROM ( ");
                sql.appendSql(" SELECT VCS.CODORIG ");
                sql.appendSql("      , VCS.CODPRODSUG ");
                // With MULTQTD = 'S', the suggested quantity scales with the origin's total
                // QTDNEG. For example, QTDSUGERIDA 2 over item quantities 3 and 4 gives 14;
                // otherwise it stays 2.
                sql.appendSql("      , nullValue(VCS.QTDSUGERIDA, 0) * (CASE WHEN VCS.MULTQTD = 'S' THEN SUM(ITE.QTDNEG) ELSE 1 END) AS QTDSUGERIDA ");
                sql.appendSql("      , VCS.MULTQTD ");
                sql.appendSql("      , MAX(ITE.CODVEND) AS CODVEND ");
                sql.appendSql("      , MAX(ITE.CODEXEC) AS CODEXEC ");
                sql.appendSql(" FROM TGFVCS VCS ");
                sql.appendSql(" INNER JOIN TGFPRO PROD ON ");
                // TIPORIG 'P' matches the product code and 'G' matches the product group. The same
                // test is repeated on the item join.
                sql.appendSql("                 ((VCS.TIPORIG = 'P' AND PROD.CODPROD = VCS.CODORIG) ");
                sql.appendSql("                  OR (VCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = VCS.CODORIG)) ");
                sql.appendSql(" INNER JOIN TGFITE ITE ON PROD.CODPROD = ITE.CODPROD ");
                sql.appendSql("                AND ((VCS.TIPORIG = 'P' AND PROD.CODPROD = VCS.CODORIG) ");
                sql.appendSql("                  OR (VCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = VCS.CODORIG)) ");
                sql.appendSql(" WHERE ITE.NUNOTA = ? ");
                sql.appendSql(" AND ");
                sql.appendSql(SQLUtils.buildINClause("ITE.SEQUENCIA", sequencias.size()));
                // A product already anywhere on the note is never suggested, even if it lies
                // outside the given sequences.
                sql.appendSql(" AND NOT EXISTS ");
                sql.appendSql(" \t(SELECT 1 ");
                sql.appendSql("      FROM TGFITE ITE2 ");
                sql.appendSql("      WHERE ITE2.NUNOTA = ? AND ");
                sql.appendSql(" \t       ITE2.CODPROD = VCS.CODPRODSUG) ");
                sql.appendSql(" GROUP BY VCS.CODORIG, VCS.CODPRODSUG, VCS.QTDSUGERIDA, VCS.MULTQTD");
                // Suggestions for the same product from several origins are added together. For
                // example, a product rule of 2 plus a group rule of 1 gives 3. CODVEND and CODEXEC
                // are the maxima.
                sql.appendSql(" ) X GROUP BY (X.CODPRODSUG) ");
                // Parameter order must follow the placeholders: note, the IN list of sequences,
                // note again.
                sql.addParameter(nuNota);
                sql.addParameter(sequencias);
                sql.addParameter(nuNota);
                Element itensSugeridos = new Element("itens");
                itensSugeridos.setAttribute("NUNOTA", nuNota.toString());
                Collection<DynamicVO> registros = new ArrayList<>();
                ArrayList<String> fields = new ArrayList<>();
                fields.add("CODPRODSUG");
                fields.add("QTDSUGERIDA");
                ResultSet rs = sql.executeQuery();

                while(rs.next()) {
                    DynamicVO vendaCasadaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("VendaCasada");
                    vendaCasadaVO.setAceptTransientProperties(true);
                    vendaCasadaVO.setProperty("CODPRODSUG", rs.getBigDecimal("CODPRODSUG"));
                    vendaCasadaVO.setProperty("QTDSUGERIDA", rs.getBigDecimal("QTDSUGERIDA"));
                    EntityDAO dao = DataDictionaryUtils.getDao("VendaCasada", dwfEntityFacade);
                    dao.populateDeattachedValueObject(vendaCasadaVO, null, true, false, false, false);
                    registros.add(vendaCasadaVO);
                    Element itemInfo = new Element("itemInfo");
                    itemInfo.setAttribute("CODPRODSUG", rs.getBigDecimal("CODPRODSUG").toString());
                    itemInfo.setAttribute("CODVEND", rs.getString("CODVEND"));
                    itemInfo.setAttribute("CODEXEC", rs.getString("CODEXEC"));
                    itensSugeridos.addContent(itemInfo);
                }

                // The event carries both the itemInfo elements and a VendaCasada data set limited
                // to CODPRODSUG and QTDSUGERIDA.
                if (!registros.isEmpty()) {
                    Element dsElem = new Element("dataSet");
                    XMLUtils.addAttributeElement(dsElem, "rootEntity", "VendaCasada");
                    XMLUtils.addAttributeElement(dsElem, "includePresentationFields", "S");
                    Element entityElem = new Element("entity");
                    XMLUtils.addAttributeElement(entityElem, "path", "");
                    dsElem.addContent(entityElem);
                    Element fieldSetElem = new Element("fieldset");
                    XMLUtils.addAttributeElement(fieldSetElem, "list", StringUtils.joinArray(fields.toArray(), ","));
                    entityElem.addContent(fieldSetElem);
                    itensSugeridos.addContent(CRUDUtils.buildDataSetResult(registros, dsElem));
                    ServiceContext.getCurrent().addClientEvent(VENDA_CASADA_EVENT_ID, itensSugeridos);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Checks the financial side of the note. A positive nuNotaDuplicada makes that stored note the
     * comparison base; null, zero or negative falls back to oldCabVO.
     */
    private void geraFinanceiroNota(BigDecimal nuNotaDuplicada, DynamicVO newCabVO, DynamicVO oldCabVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
        CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (BigDecimalUtil.getValueOrZero(nuNotaDuplicada).intValue() > 0) {
            DynamicVO notaDuplicadaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaDuplicada);
            centralFinanceiro.inicializaNota(newCabVO, notaDuplicadaVO);
        } else {
            centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
        }

        try {
            // The property exists only while checarFinanceiro runs and is removed even when it
            // throws.
            JapeSessionContext.putProperty("calcular.outros.impostos", "false");
            centralFinanceiro.checarFinanceiro();
        } finally {
            JapeSessionContext.removeProperty("calcular.outros.impostos");
        }

        // Release requests and messages are collected only after a successful check.
        dadosBarramento.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
        dadosBarramento.addMensagem(centralFinanceiro.getMensagens());
    }

    public void gerarFinanceiroTardio() throws Exception {
        // Runs the pending task at most once per assignment. If run throws, the task stays set and
        // a later call runs it again.
        if (financeiroTardioTask != null) {
            financeiroTardioTask.run();
            financeiroTardioTask = null;
        }

    }
}

package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.exceptions.DestinacaoVerbasException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class GestaoVerbaHelper {

    /**
     * The three cost-control parameters are read once and copied onto every product. Validation
     * runs per element, so the first invalid product aborts the whole list.
     */
    private static List<DestinacaoVerbasParams> getListDestRebaixaCusto(EntityFacade dwfFacade, List<Element> listaElementos) throws Exception {

        boolean paramUsaControleCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
        boolean paramControlaCustoPorLocal = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
        boolean paramControlaCustoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");

        List<DestinacaoVerbasParams> listaDestRebaixaCusto = new ArrayList<DestinacaoVerbasParams>();

        for(Element prodElemento : listaElementos) {

            DestinacaoVerbasParams destinacaoVerbasParams = buildParamsParaEstoque(prodElemento);
            destinacaoVerbasParams.setControlaCustoControle(paramUsaControleCusto);
            destinacaoVerbasParams.setControlaCustoLocal(paramControlaCustoPorLocal);
            destinacaoVerbasParams.setControlaCustoEmpresa(paramControlaCustoPorEmpresa);
            validarSaldoECusto(destinacaoVerbasParams);
            listaDestRebaixaCusto.add(destinacaoVerbasParams);

        }
        return listaDestRebaixaCusto;

    }

    /**
     * Rejects any product whose stock balance is zero, null or negative (CORE_E07569). A positive
     * balance must also give a new average cost above zero, or it fails with CORE_E07570.
     */
    private static void validarSaldoECusto(DestinacaoVerbasParams destinacaoVerbasParams) throws Exception, DestinacaoVerbasException {

        BigDecimal saldoEstoque = getSaldoEstoquePorReferencia(destinacaoVerbasParams);
        // Together the two tests pass only a strictly positive balance.
        if(!BigDecimalUtil.isNullOrZero(saldoEstoque) && saldoEstoque.signum() >= 0) {
            BigDecimal novoCustoMedio = getNovoCustoMedio(destinacaoVerbasParams, saldoEstoque);
            if(novoCustoMedio.signum() <= 0) {
                BigDecimal codProd = destinacaoVerbasParams.getCodProd();
                throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07570", new DestinacaoVerbasException(
                        I18nServerSideBundle.getString("msgErrCustoZeradoOuNegativo", GestaoVerbaHelper.class, null, new Object[]{codProd})
                ));
            } else {
                destinacaoVerbasParams.setCusMedGenAp(novoCustoMedio);
                // QtdEstap is the new average cost times the balance. For example, a cost of 2.50
                // on a balance of 40 gives 100.00.
                destinacaoVerbasParams.setQtdEstap(novoCustoMedio.multiply(saldoEstoque));
            }
        } else {
            BigDecimal codProd = destinacaoVerbasParams.getCodProd();
            throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07569", new DestinacaoVerbasException(
                    I18nServerSideBundle.getString("msgErrSaldoZeradoOuNegativo", GestaoVerbaHelper.class, null, new Object[]{codProd})
            ));
        }

    }

    private static void criarNotaPorDestinacao(EntityFacade dwfFacade, BigDecimal nuDestinacao, List<DestinacaoVerbasParams> listaDestinacoes) throws Exception {
        try {
            // One note is created per date group.
            Map<Timestamp, List<DestinacaoVerbasParams>> destinacaoPorData = agruparDestinacaoPorData(listaDestinacoes);

            CACHelper cacHelper = new CACHelper();

            for(Map.Entry<Timestamp, List<DestinacaoVerbasParams>> destinacao : destinacaoPorData.entrySet()) {
                Timestamp data = destinacao.getKey();
                List<DestinacaoVerbasParams> listaProdutos = destinacao.getValue();
                criarNota(cacHelper, dwfFacade, nuDestinacao, data, listaProdutos);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            atualizaStatusDestinacao(dwfFacade.getJdbcWrapper(), nuDestinacao, StatusDestinacaoEnum.LIBERADO.getSigla());

            throw ex;
        }
    }

    private static void criarNota(CACHelper cacHelper, EntityFacade dwfFacade, BigDecimal nuDestinacao, Timestamp dataRef, List<DestinacaoVerbasParams> listaProdutos) throws Exception {

        // If the model lookup returns null, no note is created for this group.
        DynamicVO cabModVO = criarCabPorModelo(dwfFacade);
        // The company comes from the first product of the group, so the list must not be empty.
        BigDecimal codEmp = listaProdutos.get(0).getCodEmp();
        BigDecimal nuNota = BigDecimal.ZERO;

        if(cabModVO != null) {
            fillCabNotaFields(dwfFacade, dataRef, cabModVO, codEmp);

            for(DestinacaoVerbasParams destinacaoVerbasParams : listaProdutos) {
                DynamicVO itemVO = criarItemVO(destinacaoVerbasParams, dwfFacade);
                fillItemNotaFields(cacHelper, dwfFacade, cabModVO, itemVO);
                // Links every TGFDRC row of this destination and product to the note just created.
                updateNuNotaTGFDRC(nuDestinacao, itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD"));
            }
            confirmarNotaGerencial(cabModVO);
        }
    }

    private static void updateNuNotaTGFDRC(BigDecimal nuDestinacao, BigDecimal nuNota, BigDecimal codProd) throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            query = new NativeSql(jdbc);

            query.appendSql("UPDATE TGFDRC SET NUNOTA = :NUNOTA WHERE NUDESTINACAO = :NUDESTINACAO AND CODPROD = :CODPROD");

            query.setNamedParameter("NUNOTA", nuNota);
            query.setNamedParameter("NUDESTINACAO", nuDestinacao);
            query.setNamedParameter("CODPROD", codProd);
            query.executeUpdate();

        } finally {
            NativeSql.releaseResources(query);
        }

    }

    private static void confirmarNotaGerencial(DynamicVO cabModVO) throws Exception {
        // NAOINCCONF is read from the most recent DHALTER version of the operation type used by
        // the note.
        String atuaEst = NativeSql.getString(
            "TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", cabModVO.asBigDecimal("CODTIPOPER")
        );

        // The note is confirmed only when the flag is "N"; otherwise it stays unconfirmed.
        if ("N".equals(atuaEst)) {
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

            try {
                // This session flag is set only for the confirmation and reset in finally, so
                // later work in the same session does not skip the approval check.
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);

                ConfirmacaoNotaHelper.confirmarNota(cabModVO.asBigDecimal("NUNOTA"), barramento, true);
            } catch(Exception e) {
                (new CACHelper()).excluirNota(cabModVO.asBigDecimal("NUNOTA"));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07571", new Exception("NÃO FOI POSSÍVEL CONFIRMAR A NOTA: " + e.getMessage()));
            } finally {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.FALSE);
            }
        }
    }

    private static DynamicVO criarItemVO(DestinacaoVerbasParams destinacaoVerbasParams, EntityFacade dwfFacade) throws Exception {
        EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
        DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
        itemVO.setAceptTransientProperties(true);
        itemVO.setProperty("CODPROD", destinacaoVerbasParams.getCodProd());
        itemVO.setProperty("CONTROLE", destinacaoVerbasParams.getControle());
        itemVO.setProperty("CODLOCALORIG", destinacaoVerbasParams.getCodLocal());
        // Unit price and cost both carry the value to allocate to the product.
        itemVO.setProperty("VLRUNIT", destinacaoVerbasParams.getVlrDestinar());
        itemVO.setProperty("VLRCUS", destinacaoVerbasParams.getVlrDestinar());
        // Only fields the VO actually has and that are still null are zeroed.
        setPropertyZeroIfNull(itemVO, "VLRICMS,VLRIPI,BASESUBSTIT,VLRSUBST,VLRDESC,PERCDESC,VLRACRESCDESC");
        return itemVO;
    }

    private static void fillItemNotaFields(CACHelper cacHelper, EntityFacade dwfFacade, DynamicVO cabVO, DynamicVO itemVO) throws Exception {
        DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});

        // The item is filled and included only when the product row is found.
        if(prodVO != null) {
            itemVO.setProperty("CODVOL", prodVO.getProperty("CODVOL"));
            itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
            itemVO.setProperty("AGRUP_MIN", prodVO.asBigDecimal("AGRUPMIN"));
            // Quantity is fixed at one, so the total equals the unit value after rounding.
            itemVO.setProperty("QTDNEG", BigDecimal.ONE);

            // Must run after CODVOL and QTDNEG are set, because the total and its decimal places
            // are derived from them.
            calcularValorTotal(cabVO, itemVO, prodVO);

            itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
            itemVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
            itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
            itemVO.setProperty("STATUSNOTA", "L");

            // Runs after all item fields are set, since it reads both the item and the header.
            ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);

            ValueObjectManager manager = ValueObjectManager.getSingleton();
            Element itemElem = manager.buildElementFromValueObject(itemVO, true, "row", null);

            PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");
            cacHelper.incluirAlterarItem(itemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(new PrePersistEntityState[]{itemNotaState}), false);
        }
    }

    private static void calcularValorTotal(DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));

        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        // An alternative volume counts only when the item's unit differs from the product's and an
        // alternative row exists. With CODVOL copied from the product just before, the product's
        // DECVLR applies.
        boolean volumeAlternativo = !volumeIgual && volAltVO != null;
        int decVlr = getCasasDecimais(volumeAlternativo, prodVO);

        // For example, VLRUNIT 12.3456 with QTDNEG 1 and DECVLR 2 gives a total with two decimal
        // places.
        itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), decVlr));
    }

    private static int getCasasDecimais(boolean volumeAlternativo, DynamicVO prodVO) throws Exception {
        if (volumeAlternativo) {
            return UnidadeProdutoUtils.getDecimaisVOA();
        } else if (prodVO != null) {
            return prodVO.asInt("DECVLR");
        } else {
            // Two decimal places are used when there is no product to read DECVLR from.
            return 2;
        }
    }

    private static void fillCabNotaFields(EntityFacade dwfFacade, Timestamp dataRef, DynamicVO cabVO, BigDecimal codEmp) throws Exception {

        CACHelper cacHelper = new CACHelper();
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

        // Clearing the key and NUNOTA makes the model header be inserted as a new note instead of
        // changing the model.
        cabVO.setPrimaryKey(null);

        cabVO.setProperty("CODEMP", codEmp);
        // The partner must be set before the check below, because it may fill CODTIPVENDA.
        setParceiroCabNota(cabVO, codEmp);

        cabVO.setProperty("DTNEG", dataRef);
        cabVO.setProperty("DTFATUR", dataRef);
        cabVO.setProperty("DTENTSAI", dataRef);
        cabVO.setProperty("DTMOV", dataRef);
        // The time is stored as a number, e.g. 14:05:09 becomes 140509.
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));

        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);

        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("SERIENOTA", "0");
        cabVO.setProperty("NUNOTA", null);

        setPropertyZeroIfNull(cabVO, "BASEICMS,VLRICMS,BASEIPI,VLRIPI,BASEISS,VLRISS,BASESUBSTIT,VLRSUBST,NUMNOTA");

        // Operation type and sale type are refreshed only when both are present.
        if(cabVO.getProperty("CODTIPOPER") != null && cabVO.getProperty("CODTIPVENDA") != null) {
            updateRelacoes(cabVO);
        }

        cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO));
    }

    /**
     * The note's partner is the company's own partner. Fields already set on the model are kept;
     * only empty ones are filled from the partner.
     */
    private static void setParceiroCabNota(DynamicVO cabVO, BigDecimal codEmp) throws Exception {

        DynamicVO parcVO = getParceiroVO(codEmp);
        if(parcVO != null) {
            cabVO.setProperty("CODPARC", parcVO.asBigDecimal("CODPARC"));

            // A seller whose TIPVEND is "C" is not copied onto the note.
            if(cabVO.getProperty("CODVEND") == null && !"C".equals(parcVO.asDymamicVO("Vendedor").asString("TIPVEND"))) {
                cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
            }

            if(cabVO.getProperty("ISSRETIDO") == null) {
                cabVO.setProperty("ISSRETIDO", parcVO.getProperty("RETEMISS"));
            }

            DynamicVO cplParcVO = getCplParceiroVO(parcVO);
            if(cplParcVO != null) {
                BigDecimal codParcTransp = cplParcVO.asBigDecimal("CODPARCTRANSP");
                if(cabVO.getProperty("CODPARCTRANSP") == null && !BigDecimalUtil.isEmpty(codParcTransp)) {
                    cabVO.setProperty("CODPARCTRANSP", codParcTransp);
                }

                BigDecimal codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
                if(cabVO.getProperty("CODTIPVENDA") == null && !BigDecimalUtil.isEmpty(codTipVenda)) {
                    DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);

                    if(tpvVO != null) {
                        cabVO.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
                        cabVO.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
                    }
                }
            }
        }
    }

    private static DynamicVO getCplParceiroVO(DynamicVO parcVO) throws Exception {
        DynamicVO cplParcVO = null;
        if(parcVO != null && !BigDecimalUtil.isEmpty(parcVO.asBigDecimal("CODPARC"))) {

            // A missing complement row is treated as no complement (null).
            try {
                cplParcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{parcVO.asBigDecimal("CODPARC")});
            } catch(FinderException e) {
            }
        }

        return cplParcVO;
    }

    private static void updateRelacoes(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = getTipoOperVO(cabVO);
        DynamicVO tpvVO = getTipVendaVO(cabVO);

        if(topVO != null) {
            cabVO.setProperty("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
            cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
            cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
        }

        if(tpvVO != null) {
            cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
            cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
        }
    }

    private static void setPropertyZeroIfNull(DynamicVO vo, String fieldNameList) throws Exception {
        if(vo != null && fieldNameList != null) {
            // Empty tokens become null and are skipped, so "A,,B" zeroes only A and B.
            Collection<String> fields = StringUtils.buildTokens(fieldNameList, ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    return StringUtils.getEmptyAsNull(token);
                }
            });
            if(CollectionUtils.isNotEmpty(fields)) {
                for(String fieldName : fields) {
                    if(fieldName != null && vo.containsProperty(fieldName) && vo.getProperty(fieldName) == null) {
                        vo.setProperty(fieldName, BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    private static DynamicVO getTipoOperVO(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = null;
        // A null code is read as zero, and zero is treated as absent.
        if(cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPOPER"))) {
            BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");

            topVO = ComercialUtils.getTipoOperacao(codTipOper);
        }

        return topVO;
    }

    private static DynamicVO getTipVendaVO(DynamicVO cabVO) throws Exception {
        DynamicVO tpvVO = null;
        if(cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPVENDA"))) {
            BigDecimal codTipVenda = cabVO.asBigDecimalOrZero("CODTIPVENDA");

            tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
        }

        return tpvVO;
    }

    private static DynamicVO getParceiroVO(BigDecimal codEmp) throws Exception {
        DynamicVO parcVO = null;
        // A null or zero company, or a company with no CODPARC, yields no partner. A missing row
        // also yields null instead of an error.
        if (!BigDecimalUtil.isNullOrZero(codEmp)) {
            DynamicVO empVO = null;

            try {
                empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
                if (empVO != null && !BigDecimalUtil.isNullOrZero(empVO.asBigDecimal("CODPARC"))) {
                    parcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{empVO.asBigDecimal("CODPARC")});
                }
            } catch (FinderException e) {
            }
        }

        return parcVO;
    }

    private static DynamicVO criarCabPorModelo(EntityFacade dwfFacade) throws Exception {

        // The parameter holds the key of the note used as a model.
        BigDecimal codModelo = (BigDecimal)MGECoreParameter.getParameter("mgecom.modelo.nota.rebaixa.custo");

        // A missing parameter and a failed lookup both raise COM_E00875 with the same message.
        if(BigDecimalUtil.isNullOrZero(codModelo)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new DestinacaoVerbasException(
                    I18nServerSideBundle.getString("msgErrParamModeloRebaixa", GestaoVerbaHelper.class)
            ));
        }

        DynamicVO cabModVO = null;
        try {
            cabModVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{codModelo});
        } catch(Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new DestinacaoVerbasException(
                    I18nServerSideBundle.getString("msgErrParamModeloRebaixa", GestaoVerbaHelper.class)
            ));
        }

        // The permission check runs against the model before any note is built from it.
        verificarPermissaoRebaixaCusto(cabModVO);

        return cabModVO;

    }

}

package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

/**
 * Saves the items of one note (CabecalhoNota) through business rules, then totals and saves the
 * note and generates or defers its financial entries. Listeners and the item callback are per
 * instance.
 */
public class CACHelper {
    private List<CACHelper.IncluirAlterarItemListener> incluirAlterarListeners = new ArrayList();
    private CACHelper.ItemNotaCallBack itemNotaCallBack;
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Created at most once per instance, and only when gerarFinanceiroItemAItem is false. Later
     * deferred calls leave the first task in place.
     */
    private Runnable financeiroTardioTask;
    private boolean gerarFinanceiroItemAItem = true;

    public static interface IncluirAlterarItemListener {
        public void setCentralItemNota(CentralItemNota centralItemNota);

        public void beforeIncluirAlterar(DynamicVO cabVO, Collection<PrePersistEntityState> itens) throws Exception;
    }

    public static interface ItemNotaCallBackExt extends ItemNotaCallBack {
        void beforePrepare(PrePersistEntityState itemNotaState) throws Exception;
        void beforeSave(PrePersistEntityState itemNotaState) throws Exception;
    }

    /**
     * nuNotaDuplicada above zero marks a duplication. Items are saved one at a time in iteration
     * order. An empty collection goes straight to totalization. Returns the messages, releases and
     * keys gathered from every item and from the note.
     */
    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, BigDecimal nuNotaDuplicada, AuthenticationInfo autentication, Collection itens, boolean inicializaProdutos) throws Exception {
        String sessaoNotas = null;

        try {
            // Registered before anything can throw, so the finally block always ends this session.
            sessaoNotas = CentralNotasUtil.registrarSessaoNotas(Arrays.asList(nuNota));
            // The lock key holds the note number, so calls for the same note are serialized and
            // calls for different notes are not.
            TXLock.getSingleton().lockResource((new StringBuilder("CACHelper:incluirAlterarItem:")).append(nuNota).toString(), true);
            BarramentoRegra bRegrasItens = BarramentoRegra.build(this.getClass(), "regrasCAC.xml", autentication);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Snapshot of the header before any item changes. It is later handed to financial
            // generation together with the header re-read after saving.
            DynamicVO oldCabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
            if ("S".equals(oldCabVO.asString("TipoOperacao.COMPLEMENTO"))) {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
            }

            // Runs before any item is touched, so a rejected status aborts with nothing saved
            // here.
            ComercialUtils.validarStatusAlteracaoNFeNFSe(oldCabVO);
            DynamicVO cabecalhoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            DynamicVO tipoOperacaoVO = cabecalhoVO.asDymamicVO("TipoOperacao");
            Iterator iterator;
            PrePersistEntityState itemNotaState;
            DynamicVO itemVO;
            // Currency operations keep the pre-recalculation values in transient _OLD properties,
            // with null stored as zero.
            if (tipoOperacaoVO.asBoolean("OPERCOMMOEDA")) {
                iterator = itens.iterator();

                while(iterator.hasNext()) {
                    itemNotaState = (PrePersistEntityState)iterator.next();
                    itemVO = itemNotaState.getNewVO();
                    itemVO.setAceptTransientProperties(true);
                    itemVO.setProperty("VLRUNIT_OLD", itemVO.asBigDecimalOrZero("VLRUNIT"));
                    itemVO.setProperty("VLRDESC_OLD", itemVO.asBigDecimalOrZero("VLRDESC"));
                    itemVO.setProperty("VLRTOT_OLD", itemVO.asBigDecimalOrZero("VLRTOT"));
                    itemVO.setProperty("VLRUNITMOE_OLD", itemVO.asBigDecimalOrZero("VLRUNITMOE"));
                    itemVO.setProperty("VLRDESCMOE_OLD", itemVO.asBigDecimalOrZero("VLRDESCMOE"));
                    itemVO.setProperty("VLRTOTMOE_OLD", itemVO.asBigDecimalOrZero("VLRTOTMOE"));
                }
            }

            // Null, zero or negative all mean "not a duplication".
            boolean ehDuplicacaoNota = BigDecimalUtil.getValueOrZero(nuNotaDuplicada).compareTo(BigDecimal.ZERO) > 0;
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setDuplicandoNota(ehDuplicacaoNota);
            // Listeners run once, before any item, all sharing the same CentralItemNota, and may
            // still change the items.
            iterator = this.incluirAlterarListeners.iterator();

            while(iterator.hasNext()) {
                CACHelper.IncluirAlterarItemListener listener = (CACHelper.IncluirAlterarItemListener)iterator.next();
                listener.setCentralItemNota(centralItemNota);
                listener.beforeIncluirAlterar(oldCabVO, itens);
            }

            BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
            iterator = itens.iterator();

            // Items are handled first. After the last one, the note is totalled, saved and
            // returned.
            while(true) {
                if (!iterator.hasNext()) {
                    // Totalled only after every item is persisted, so totals include all of them.
                    ImpostosHelpper impHelper = new ImpostosHelpper();
                    impHelper.totalizarNota(oldCabVO.asBigDecimal("NUNOTA"));
                    CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                    ccn.inicializaNota(impHelper.getNotaVO());
                    if (!"S".equals(impHelper.getNotaVO().asString("TipoOperacao.COMPLEMENTO"))) {
                        // The cast unboxes, so a null parameter value throws NullPointerException.
                        boolean paramValidarNotaConfirmada = (Boolean)MGECoreParameter.getParameter("com.validar.nota.confirmada");
                        if ("L".equals(impHelper.getNotaVO().asString("STATUSNOTA")) && paramValidarNotaConfirmada) {
                            ccn.validarDesconto(false, false);
                        }
                    }

                    // Only a null value runs the apportionment; zero skips it even though zero is
                    // not a duplication above.
                    if (nuNotaDuplicada == null) {
                        ccn.processaRateio();
                    }

                    dadosBarramento.addMensagem(ccn.getMensagens());
                    dadosBarramento.addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());
                    impHelper.salvarNota();
                    // Re-read after saving so the financial step sees the new totals.
                    DynamicVO newCabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                    this.validarVinculoFinanceiro(newCabVO);
                    dadosBarramento.addMensagem(impHelper.getMensagens().getWarnings());
                    // A CODTIPVENDA of zero generates no financial entries.
                    if (newCabVO.asInt("CODTIPVENDA") != 0) {
                        if (this.gerarFinanceiroItemAItem) {
                            this.geraFinanceiroNota(nuNotaDuplicada, newCabVO, oldCabVO, dadosBarramento);
                        } else if (this.financeiroTardioTask == null) {
                            // financial generation is deferred to a task run later
                            final FinalWrapper<BigDecimal> fnuNotaDuplicada = new FinalWrapper(nuNotaDuplicada);
                            // The task captures this call's headers and dadosBarramento. Checked
                            // exceptions are rethrown unchecked because Runnable.run cannot throw
                            // them.
                            this.financeiroTardioTask = new Runnable() {
                                public void run() {
                                    try {
                                        CACHelper.this.geraFinanceiroNota((BigDecimal)fnuNotaDuplicada.getWrapperReference(), newCabVO, oldCabVO, dadosBarramento);
                                    } catch (Exception e) {
                                        throw new IllegalStateException(e);
                                    }
                                }
                            };
                        }
                    }

                    return dadosBarramento;
                }

                itemNotaState = (PrePersistEntityState)iterator.next();
                itemVO = itemNotaState.getNewVO();
                BigDecimal codProdutoPai = null;
                if (itemVO.containsProperty("CODPRODPAIMP")) {
                    codProdutoPai = itemVO.asBigDecimal("CODPRODPAIMP");
                }

                // Set for every item, null included, so a previous item's parent values never
                // carry over.
                JapeSession.putProperty("ItemNota.codigo.produto.pai.mp", codProdutoPai);
                BigDecimal seqProdPai = null;
                if (itemVO.containsProperty("SEQPRODPAI")) {
                    seqProdPai = itemVO.asBigDecimal("SEQPRODPAI");
                }

                JapeSession.putProperty("ItemNota.sequencia.produto.pai.mp", seqProdPai);
                // Executive and seller are defaulted from the header only when the item has none.
                if (itemVO.getProperty("CODEXEC") == null) {
                    itemVO.setProperty("CODEXEC", oldCabVO.asBigDecimal("Parceiro.CODASSESSOR"));
                }

                if (itemVO.getProperty("CODVEND") == null) {
                    itemVO.setProperty("CODVEND", oldCabVO.asBigDecimal("CODVEND"));
                }

                // Forces every item onto the target note, including items copied from another
                // note.
                itemVO.setProperty("NUNOTA", nuNota);
                // Calculations below expect the standard unit. QTDCONFERIDA is converted on its
                // own, and only when non-zero.
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
                if (itemVO.asDouble("QTDCONFERIDA") != 0.0D) {
                    ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
                    conversor.configurarPeloItemVO(itemVO);
                    conversor.converteCamposVo(itemVO, new String[]{"QTDCONFERIDA"}, null, true);
                }

                DynamicVO topVO = oldCabVO.asDymamicVO("TipoOperacao");
                centralItemNota.setAplicarDescontoUnidadesAlternativas(this.isAplicarDescontoUnidadesAlternativas());
                CentralItemNota.ParamsInicializacaoProduto paramsInicializacaoProduto = new CentralItemNota.ParamsInicializacaoProduto();
                paramsInicializacaoProduto.codProd = itemVO.asBigDecimal("CODPROD");
                paramsInicializacaoProduto.codVol = itemVO.asString("CODVOL");
                paramsInicializacaoProduto.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
                paramsInicializacaoProduto.controle = itemVO.asString("CONTROLE");
                paramsInicializacaoProduto.nuNota = nuNota;
                paramsInicializacaoProduto.seqNota = itemVO.asBigDecimal("SEQUENCIA");
                paramsInicializacaoProduto.ignorarValidacaoPrecoZero = itemVO.containsProperty("IGNORARPRECOZERO");
                paramsInicializacaoProduto.chamadoPelaTela = itemVO.containsProperty("INCLUIDOPELACONSULTAPRODUTO") && itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO");
                // Product initialization and the currency price-table check run for every item,
                // even when inicializaProdutos is false.
                ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(paramsInicializacaoProduto);
                this.validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
                if (inicializaProdutos) {
                    if ("F".equals(oldCabVO.asString("TIPMOV"))) {
                        // Substring match, so besides single letters a hyphen or a value such as
                        // "R-E" also matches. A null value throws.
                        if ("R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
                            // Cost is read for company 1 unless cost is controlled per company.
                            BigDecimal codEmp = BigDecimal.ONE;
                            if ((Boolean)MGECoreParameter.getParameter("controla.custo.empresa")) {
                                codEmp = itemVO.asBigDecimal("CODEMP");
                            }

                            itemVO.setProperty("VLRUNIT", ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), codEmp, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
                        } else {
                            JdbcWrapper jdbc = null;
                            NativeSql sqlMP;
                            ResultSet rs;
                            try {
                                jdbc = dwfEntityFacade.getJdbcWrapper();
                                sqlMP = new NativeSql(jdbc);
                                sqlMP.loadSql(this.getClass(), "CACHelper_queMateriaPrima.sql");
                                sqlMP.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));
                                sqlMP.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
                                if ((Boolean)MGECoreParameter.getParameter("com.preco.por.local")) {
                                    sqlMP.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                                } else {
                                    // The filters must be stripped before executeQuery, and the
                                    // text must match the SQL file exactly. Otherwise the clause
                                    // stays and its parameter is left unbound.
                                    StringUtils.replaceString("AND EXC.CODLOCAL = :CODLOCAL", "", sqlMP.getSqlBuf(), true);
                                    StringUtils.replaceString("AND ME.CODLOCAL = EXC.CODLOCAL", "", sqlMP.getSqlBuf(), true);
                                }

                                if ((Boolean)MGECoreParameter.getParameter("com.preco.por.controle")) {
                                    sqlMP.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
                                } else {
                                    StringUtils.replaceString("AND EXC.CONTROLE = :CONTROLE", "", sqlMP.getSqlBuf(), true);
                                    StringUtils.replaceString("AND ME.CONTROLE = EXC.CONTROLE", "", sqlMP.getSqlBuf(), true);
                                }

                                rs = sqlMP.executeQuery();
                                if (rs.next()) {
                                    itemVO.setProperty("VLRUNIT", rs.getBigDecimal("VLRVENDA"));
                                } else {
                                    // No matching row prices the item at zero.
                                    itemVO.setProperty("VLRUNIT", BigDecimal.ZERO);
                                }
                            } finally {
                                JdbcWrapper.closeSession(jdbc);
                            }
                        }

                        // Unrounded product with nulls as zero, e.g. 2.50 × 4 = 10.00.
                        itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")));
                    } else {
                        this.validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
                        if (ehDuplicacaoNota) {
                            // When initialization found no discount, the item keeps its own
                            // discount minus the PERCDESCTGFDES share. For example, 10 − 4 = 6. A
                            // negative result, or the zeroing parameter, gives 0.
                            boolean temPercDescPui = BigDecimalUtil.getValueOrZero(pui.getPercDesc()).compareTo(BigDecimal.ZERO) != 0;
                            if (temPercDescPui) {
                                itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());
                                itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
                                itemVO.setProperty("NUPROMOCAO", pui.getNuPromocao());
                            } else {
                                pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC").subtract(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")));
                                if (pui.getPercDesc().doubleValue() < 0.0D || MGECoreParameter.getParameterAsBoolean("core.zerar.descontos.itens.duplicacao.nota")) {
                                    pui.setPercDesc(BigDecimal.ZERO);
                                }

                                itemVO.setProperty("PERCDESCBASE", BigDecimal.ZERO);
                                itemVO.setProperty("PERCDESCTGFDES", null);
                                itemVO.setProperty("NUPROMOCAO", null);
                            }
                        }

                        itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
                        // Only for items added from the screen on a "T" movement is the
                        // destination local set to the origin local.
                        if (paramsInicializacaoProduto.chamadoPelaTela && "T".equals(cabecalhoVO.asString("TIPMOV"))) {
                            itemVO.setProperty("CODLOCALDEST", pui.getCodLocalOrig());
                        }

                        itemVO.setProperty("CONTROLE", pui.getControle());
                        itemVO.setProperty("CODVOL", pui.getCodVol());
                        // Precedence: session kit value, then FORCEUSOPROD, then the initialized
                        // value.
                        String usoProdSubstituicaoKit = (String)JapeSession.getProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao");
                        if (usoProdSubstituicaoKit != null) {
                            itemVO.setProperty("USOPROD", usoProdSubstituicaoKit);
                        } else if (itemVO.containsProperty("FORCEUSOPROD") && itemVO.getProperty("FORCEUSOPROD") != null) {
                            itemVO.setProperty("USOPROD", itemVO.getProperty("FORCEUSOPROD"));
                        } else {
                            itemVO.setProperty("USOPROD", pui.getUsoProd());
                        }

                        itemVO.setProperty("CUSTO", pui.getCusto());
                        itemVO.setProperty("NUTAB", pui.getNuTab());
                        itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                        itemVO.setProperty("VLRCUS", pui.getVlrCus());
                        // Taken before VLRUNIT can be overwritten. It decides the unit conversions
                        // around the recalculation.
                        boolean vlrUnitFoiInformado = itemVO.asBigDecimalOrZero("VLRUNIT").compareTo(BigDecimal.ZERO) != 0;
                        boolean informarPreco = false;

                        // A missing, non-Boolean or null property leaves informarPreco false.
                        try {
                            informarPreco = (Boolean)itemVO.getProperty("INFORMARPRECO");
                        } catch (Exception e1) {
                        }

                        DynamicVO prodVO;
                        if (!informarPreco) {
                            prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
                            String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
                            if (tipLancNotaProd == null) {
                                // A blank replaces empty or null, because indexOf("") returns 0
                                // and would accept any product.
                                tipLancNotaProd = " ";
                            }

                            boolean podeInformarPrecoUnit = "A-U".indexOf(tipLancNotaProd) > -1;
                            // if set, keeps if previously set in carrinho
                            boolean manterVrlUnitInformadoPeloCarrinho = itemVO.containsProperty("MANTERVLRUNITINFORMADO") && itemVO.asBoolean("MANTERVLRUNITINFORMADO");
                            // && binds first. The price is replaced when it is null, or when the
                            // product forbids typing it and the cart did not ask to keep it.
                            if (itemVO.getProperty("VLRUNIT") == null || !podeInformarPrecoUnit && !manterVrlUnitInformadoPeloCarrinho) {
                                itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
                            }

                            itemVO.setProperty("PERCDESC", pui.getPercDesc());
                        }

                        // The typed VLRUNIT is read as a net price: VLRUNIT becomes
                        // pui.getVlrCus() and PERCDESC is derived. For example, 100 and 90 give
                        // 10.000000.
                        if (itemVO.containsProperty("CALCULARDESCONTO") && itemVO.asBoolean("CALCULARDESCONTO") && itemVO.getProperty("VLRUNIT") != null) {
                            if (pui.isCalculaDesconto()) {
                                BigDecimal vlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
                                DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
                                DynamicVO tipoOperVO = cabVO.asDymamicVO("TipoOperacao");
                                prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
                                boolean temIpiEmbutido = false;
                                if (ImpostosHelpper.temIpiEmbutido(tipoOperVO, cabVO, prodVO)) {
                                    try {
                                        DynamicVO aliquotaIPIVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{prodVO.asBigDecimal("CODIPI")});
                                        // Embedded IPI is first removed: 110 at 10% gives 100,
                                        // rounded to DECVLR. A missing rate row leaves the price
                                        // unadjusted.
                                        vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
                                        temIpiEmbutido = true;
                                    } catch (FinderException e1) {
                                    }
                                }

                                itemVO.setProperty("VLRUNIT", pui.getVlrCus());
                                BigDecimal vlrPercDesc = BigDecimal.ZERO;
                                // A zero or null pui.getVlrCus() yields a zero discount and avoids
                                // dividing by zero.
                                if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0.0D) {
                                    if (temIpiEmbutido) {
                                        vlrPercDesc = pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX);
                                        // The fraction is rounded to 2 places before × 100, so
                                        // 0.1234 becomes 12.00.
                                        vlrPercDesc = BigDecimalUtil.getRounded(vlrPercDesc, 2);
                                        vlrPercDesc = vlrPercDesc.multiply(BigDecimalUtil.CEM_VALUE);
                                    } else {
                                        vlrPercDesc = BigDecimalUtil.getRounded(pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 6);
                                    }
                                }

                                itemVO.setProperty("PERCDESC", vlrPercDesc);
                            } else {
                                BigDecimal vlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
                                itemVO.setProperty("VLRUNIT", vlrUnit);
                            }
                        }

                        // When no price was typed, recalculation runs in the alternative unit and
                        // is converted back afterwards.
                        if (!vlrUnitFoiInformado) {
                            UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
                        }

                        if (this.itemNotaCallBack instanceof CACHelper.ItemNotaCallBackExt) {
                            ((ItemNotaCallBackExt)this.itemNotaCallBack).beforePrepare(itemNotaState);
                        }

                        // Recalculates as if QTDNEG had just been edited.
                        centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, nuNota);
                        if (!vlrUnitFoiInformado) {
                            UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
                        }
                    }
                }

                // Order matters: before-rules, callback, persist, keys, after-rules, dynamic
                // rules, then reset. The item's rule data is merged before reset clears it for the
                // next item.
                bRegrasItens.executeBefore(itemNotaState);
                if (this.itemNotaCallBack instanceof CACHelper.ItemNotaCallBackExt) {
                    ((ItemNotaCallBackExt)this.itemNotaCallBack).beforeSave(itemNotaState);
                }

                if (itemNotaState.isNew()) {
                    PersistentLocalEntity entity = dwfEntityFacade.createEntity(itemNotaState.getDao().getEntityName(), (EntityVO)itemNotaState.getNewVO());
                    itemNotaState.setEntity(entity);
                } else {
                    itemNotaState.getEntity().setValueObject((EntityVO)itemNotaState.getNewVO());
                }

                EntityPrimaryKey newVoPk = (EntityPrimaryKey)itemNotaState.getEntity().getPrimaryKey();
                bRegrasItens.getDadosBarramento().addPKEnvolvida(newVoPk);
                // Origin-to-destination keys are recorded only during duplication and only when
                // both origin values are positive.
                if (BigDecimalUtil.getValueOrZero(nuNotaDuplicada).longValue() > 0L && itemVO.containsProperty("NUNOTAORIGDUP") && itemVO.containsProperty("SEQUENCIAORIGDUP") && itemVO.asLong("NUNOTAORIGDUP") > 0L && itemVO.asInt("SEQUENCIAORIGDUP") > 0) {
                    EntityPrimaryKey pkOrig = new EntityPrimaryKey(new Object[]{itemVO.asBigDecimal("NUNOTAORIGDUP"), itemVO.asBigDecimal("SEQUENCIAORIGDUP")});
                    bRegrasItens.getDadosBarramento().setPkOrigemPkDestino(pkOrig, newVoPk);
                }

                bRegrasItens.executeAfter(itemNotaState);
                RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_ITEM);
                regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
                regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
                // A null VLRTOT is evaluated as zero.
                regrasDinamicas.executarRegrasDaTop(oldCabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
                bRegrasItens.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());
                dadosBarramento.addDadosBarramento(bRegrasItens.getDadosBarramento());
                bRegrasItens.reset();
                if (this.itemNotaCallBack != null) {
                    this.itemNotaCallBack.afterSave(itemNotaState);
                }
            }
        } finally {
            // Runs on success and failure alike.
            CentralNotasUtil.finalizaSessao(sessaoNotas);
        }
    }

}

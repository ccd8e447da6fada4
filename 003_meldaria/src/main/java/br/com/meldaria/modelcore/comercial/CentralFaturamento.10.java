package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFaturamento {

    /**
     * Sixty-four digits with HALF_UP keep the proportional divisions from throwing on
     * non-terminating quotients. The result is rounded to 2 places only at the end.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private BigDecimal codTpv;
    private Collection<String> mensagens;
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private boolean paramContratoSoftware;
	private boolean paramSomaPesoMetroCubico;
    private boolean paramTaxaNaNota;
    private boolean paramRecalcCodTribTopCalcDigita;
    private boolean recalculaFin;
    private boolean recalculaDtVenc;
    private boolean temItensAProcessar;
    private boolean paramCalcularImpostosViaProcedure;
    private int paramCodTipoTituloCompCpa;
    private int paramCodTipoTituloCompVda;
    private int paramQtdeItensNotaCompra;
    private int paramTopBrinde;
    private int paramTopBrindeNF;
    private boolean paramUsaDescontoEspecialParceiro;
    private BigDecimal vlrOutrosDescontosEspeciais;
    private boolean paramSeparacaoPorAreaConferencia;

    /**
     * Builds the items, taxes and financial of one billed note. Returns its NUNOTA, or zero when
     * the note was removed.
     */
    private BigDecimal inclui(DynamicVO cabVO, ResultSet queSomaItens, NativeSql queSomaItensGrupo, boolean copia, boolean isECF, Collection<BigDecimal> notasSelecao) throws Exception {
        this.temItensAProcessar = false;
        boolean umaNotaPorPedido = this.cfg.isUmaNotaPorPedido();
        boolean forcarRecalculoFinanceiro = false;
        Timestamp dtAux = cabVO.asTimestamp("DTNEG");
        // Due dates are generated from this date, so copies always keep the header's negotiation
        // date.
        if (!copia && this.cfg.dtFaturamento != null) {
            dtAux = this.cfg.dtFaturamento;
        }
        NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
        NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
        paramNota.setBase(topFaturaVO.asString("BASENUMERACAO"));
        paramNota.setTipoNumeracao(topFaturaVO.asString("TIPONUMERACAO"));
        paramNota.setCodTop(cabVO.asBigDecimal("CODTIPOPER"));
        paramNota.setSerie(cabVO.asString("SERIENOTA"));
        paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
        paramNota.setCodModNF(topFaturaVO.asBigDecimal("CODMODNF"));
        paramNota.setCodModDoc(topFaturaVO.asBigDecimal("CODMODDOC"));
        DynamicVO numeracaoVO = nnh.buscaTGFNUM(paramNota, cabVO.asBigDecimal("CODUSU"), this.jdbcWrapper, false);
        int totalItensNota;
        // For non-copy purchases a nonzero parameter replaces the per-note item limit from the
        // numbering record.
        if (!copia && this.paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
            totalItensNota = this.paramQtdeItensNotaCompra;
        } else {
            totalItensNota = numeracaoVO.asInt("TOTITENSNOTA");
        }
        this.alterarDtVenc();
        int totalServicosNota = numeracaoVO.asInt("TOTSERVNOTA");
        validarRestricaoExcecao(cabVO);
        PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{cabVO.getProperty("NUNOTA")});
        cabEntity.setValueObject((EntityVO) cabVO);
        // Captured before the items are included, because the removal test after inclusion
        // compares against the total the header had on entry.
        BigDecimal vlrNotaAnt = cabVO.asBigDecimalOrZero("VLRNOTA");
        cabVO.asBigDecimalOrZero("VLRIRF");
        if (copia) {
            copiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
        } else {
            // The flag is forced on for TIPMOV "E" only while the items are included. The finally
            // restores it and turns WMS stock billing off again, even when inclusion throws, so
            // the next note starts from the configured state.
            boolean faturaEmEstoque = this.cfg.isFaturaEmEstoque();
            if ("E".equals(cabVO.asString("TIPMOV"))) {
                this.cfg.setFaturaEmEstoque(true);
            }
            try {
                ligaFaturarEstWms();
                this.incluiItens(cabVO, queSomaItens, queSomaItensGrupo, totalServicosNota, totalItensNota, notasSelecao);
            } finally {
                this.cfg.setFaturaEmEstoque(faturaEmEstoque);
                desligaFaturarEstWms();
            }
        }
        DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
        // The note is discarded only when its total is not positive, it had a nonzero integer part
        // before the items were added, its TOP is neither a gift nor a consignment TOP, and the
        // origin TOP has no separation TOP. Since intValue truncates, a prior total of 0.99 counts
        // as zero and the note is kept.
        if (!(cabVO.asDouble("VLRNOTA") > 0.0D) && vlrNotaAnt.intValue() != 0 && cabVO.asInt("CODTIPOPER") != this.paramTopBrinde && cabVO.asInt("CODTIPOPER") != this.paramTopBrindeNF && cabVO.asInt("CODTIPOPER") != getTopConsignacao() && topOrigemVO.asInt("CODTIPOPERSEPARACAO") == 0) {
            cabEntity.remove();
            // The header is removed before these checks. The exceptions are raised only when stock
            // is not validated beforehand in either phase and the run does not bill from stock;
            // otherwise the method returns zero silently.
            if (!this.cfg.isValidarEstoqueAntes() && !this.cfg.isValidarAntesSegundaFase() && !this.cfg.isFaturaEmEstoque()) {
                if (cabVO.asDouble("VLRNOTA") == 0.0D) {
                    throw new Exception("Nota com valor igual a zero. Cancelando operação.");
                }
                if (cabVO.asDouble("VLRNOTA") < 0.0D) {
                    throw new Exception("Nota com valor menor que zero. Cancelando operação.");
                }
            }
            if (!this.cfg.isDeixarItemPendente() && cabVO.asDouble("VLRNOTA") > 0.0D) {
                Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
                Iterator<?> ite = itensPendentes.iterator();

                while(ite.hasNext()) {
                    PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity)ite.next();
                    DynamicVO itemUpdVO = (DynamicVO)itemUpdEntity.getValueObject();
                    itemUpdVO.setProperty("PENDENTE", "N");
                    itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
                }
            }
            if (this.cfg.isDeixarItemPendente()) {
                this.mensagens.add("Há pedido(s) não faturado(s), verifique estoque do(s) produto(s).");
            }
            // Zero tells the caller that no note was produced.
            return BigDecimal.ZERO;
        } else {
            if (BigDecimalUtil.getValueOrZero(vlrOutrosDescontosEspeciais).doubleValue() != 0.0D) {
                cabVO.setProperty("VLROUTROS", BigDecimalUtil.getRounded(vlrOutrosDescontosEspeciais, 2));
            }
            cabEntity.setValueObject((EntityVO) cabVO);
            if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS"))) {
                if (!"N".equals(this.topFaturaVO.asString("ATUALLIVFIS"))) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    impostosHelpper.carregarNota(cabVO);
                    impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
                }
            } else if (this.precisaCopiarImpostos()) {
                if (copiarProporcionalizarImpostosDevolucao(cabVO)) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    // The Java path saves the header after the proportional calculation. The
                    // procedure path saves it first, because the procedure reads the persisted
                    // header.
                    if (!this.paramCalcularImpostosViaProcedure) {
                        impostosHelpper.referenciarNota(cabVO, cabEntity);
                        impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true);
                        impostosHelpper.calcularImpostosProporcional();
                        cabEntity.setValueObject((EntityVO) cabVO);
                    } else {
                        cabEntity.setValueObject((EntityVO) cabVO);
                        impostosHelpper.referenciarNota(cabVO, cabEntity);
                        impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
                    }
                } else {
                    // A return made by selecting items needs its ICMS recalculated over the
                    // selected quantities.
                    boolean devolveuSelecionandoItens = this.cfg.getQtdItensFaturamento() != null && this.cfg.getQtdItensFaturamento().size() > 0;
                    if (this.paramCalcularImpostosViaProcedure || devolveuSelecionandoItens) {
                        cabEntity.setValueObject((EntityVO) cabVO);
                        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                        impostosHelpper.referenciarNota(cabVO, cabEntity);
                        if (devolveuSelecionandoItens) {
                            impostosHelpper.calculaICMS(true);
                        }
                        if (this.paramCalcularImpostosViaProcedure) {
                            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
                        } else {
                            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true));
                        }
                    }
                }
            } else {
                // Totals from "D" or "B" TOPs are kept by default. A "D" TOP still recalculates
                // every tax when the parameter or session property is set, and otherwise
                // recalculates only the taxes the billing TOP has and the origin TOP lacked.
                boolean recalcularImpostos = !"D".equals(this.topFaturaVO.asString("CALCICMS")) && !"B".equals(this.topFaturaVO.asString("CALCICMS"));
                double tempVlrNota = cabVO.asDouble("VLRNOTA");
                boolean recalcularIPI = false;
                boolean recalcularISS = false;
                boolean recalcularICMS = false;
                if ("D".equals(this.topFaturaVO.asString("CALCICMS")) && !topOrigemVO.asBoolean("TEMIPI") && this.topFaturaVO.asBoolean("TEMIPI")) {
                    recalcularIPI = true;
                }
                if ("D".equals(this.topFaturaVO.asString("CALCICMS")) && !topOrigemVO.asBoolean("TEMISS") && this.topFaturaVO.asBoolean("TEMISS")) {
                    recalcularISS = true;
                }
                if ("D".equals(this.topFaturaVO.asString("CALCICMS")) && !topOrigemVO.asBoolean("TEMICMS") && this.topFaturaVO.asBoolean("TEMICMS")) {
                    recalcularICMS = true;
                }
                if ((this.paramRecalcCodTribTopCalcDigita || JapeSession.getPropertyAsBoolean("mge.recalc.imposto.para.vlr.moeda.alterado", false)) && "D".equals(this.topFaturaVO.asString("CALCICMS"))) {
                    recalcularImpostos = true;
                }

                this.calcularICMS(cabVO, recalcularImpostos, recalcularICMS, recalcularIPI, recalcularISS);
                cabEntity.setValueObject((EntityVO) cabVO);
                // A changed total invalidates the titles, so the financial must be regenerated
                // even when the totals would otherwise match.
                if (tempVlrNota != cabVO.asDouble("VLRNOTA")) {
                    this.recalculaFin = true;
                    forcarRecalculoFinanceiro = true;
                }
            }

            ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
            ccFlexHelp.setCabecalhoNota(cabVO);
            DynamicVO topOrigem = this.cabOrigemVO.asDymamicVO("TipoOperacao");
            boolean temFlexOrigem = ccFlexHelp.temFlex(topOrigem, null);
            boolean temFlexDestino = ccFlexHelp.temFlex(null, null);
            // Flex values are computed only when the note enters flex with this TOP. Each flex
            // product's base price is recalculated, and a promotional discount replaces the item's
            // discount and defines PRECOBASE.
            if (!temFlexOrigem && temFlexDestino) {
                FinderWrapper finder = new FinderWrapper("ItemNota", " this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", cabVO.asBigDecimal("NUNOTA"));
                Collection<PersistentLocalEntity> itensNota = this.dwfEntityFacade.findByDynamicFinder(finder);
                ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
                for ( PersistentLocalEntity item : itensNota) {
                    DynamicVO itemVO = (DynamicVO)item.getValueObject();
                    ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
                    ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
                    pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                    boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0.0D && itemVO.asBigDecimal("NUTAB") != null;
                    if (temDescontoPromocional) {
                        pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
                        pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
                    }
                    ccFlexHelp.setPrecoUnitarioInfo(pui);
                    ccFlexHelp.calculaPrecoBaseFlex();
                    if (temDescontoPromocional) {
                        itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                    }

                    ccFlexHelp.calculaVlrAcresDesconto(itemVO, 0.0D);
                    item.setValueObject((EntityVO) itemVO);
                }
            }

            // A purchase whose total is covered by third-party items is treated as an
            // industrialization return and generates no financial.
            boolean retornoIndustrializacao = "C".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0.0D;
            if (this.topFaturaVO.asInt("ATUALFIN") != 0 && cabVO.asDouble("VLRNOTA") != 0.0D && !retornoIndustrializacao) {
                if ("C".equals(cabVO.asString("APROVADO"))) {
                    this.recalculaFin = true;
                    forcarRecalculoFinanceiro = true;
                }
                // These are the titles of the origin note, ordered by due date so that reuse
                // follows the installment sequence.
                FinderWrapper pesqFinFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K','T'))", new Object[]{this.cabOrigemVO.asBigDecimal("NUNOTA")});
                pesqFinFinder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
                Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(pesqFinFinder);
                if (this.paramContratoSoftware && umaNotaPorPedido && !financeiros.isEmpty()) {
                    Collection<?> parcelas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.DIGVENDA IN (1, 2, 3, 4, 5)", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")}));
                    if (!parcelas.isEmpty()) {
                        this.recalculaFin = false;
                    }
                }
                // This runs after the software-contract check, so a payment type that differs from
                // codTpv turns recalculation back on even when installments were found. Equal
                // origin and new totals turn it off unless a recalculation was forced above.
                if (cabVO.asInt("CODTIPVENDA") != 0 && cabVO.asInt("CODTIPVENDA") != BigDecimalUtil.getValueOrZero(this.codTpv).intValue()) {
                    this.recalculaFin = true;
                } else if (!forcarRecalculoFinanceiro && (this.cabOrigemVO.asBigDecimalOrZero("VLRNOTA")).compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) == 0) {
                    this.recalculaFin = false;
                }
                // Copies that use a compensation title type for their movement side always
                // regenerate the financial. The existing titles of the origin are reused only with
                // one note per order, no recalculation of values or due dates, and at least one
                // title found.
                if (copia && (this.paramCodTipoTituloCompCpa != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) || this.paramCodTipoTituloCompVda != 0 && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))) {
                    this.geraFinanceiro(cabVO, dtAux, this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
                } else if (umaNotaPorPedido && !this.recalculaFin && !this.recalculaDtVenc && !financeiros.isEmpty()) {
                    incluiFinanceiro(this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO, financeiros);
                } else {
                    this.geraFinanceiro(cabVO, dtAux, this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
                }
            }

            if (!copia && this.cfg.isConfirmarNota() && this.paramTaxaNaNota && "V".equals(cabVO.asString("TIPMOV"))) {
                DynamicVO complParcVO = null;

                try {
                	complParcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.asBigDecimal("CODPARC")});
                } catch (FinderException e) {}

				double taxaBoleta;
				if (complParcVO != null && "S".equals(complParcVO.asString("ISENTOTAXAMINBOLETA"))) {
					taxaBoleta = 0;
				} else {
					taxaBoleta = this.getTaxaBoleta(cabVO.asBigDecimal("NUNOTA"));
				}

                // A changed fee alters the note total, so the total is recomputed and the titles
                // are regenerated.
                if (taxaBoleta != cabVO.asDouble("VLRJURO")) {
                    cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxaBoleta));
                    this.calcTotalNota(cabVO);
                    cabEntity.setValueObject((EntityVO) cabVO);
                    Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T'))", new Object[]{this.cabOrigemVO.asBigDecimal("NUNOTA")}));
                    this.geraFinanceiro(cabVO, dtAux, this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
                }
            }

            Iterator ite;
            // The titles are repointed to the new note's numbers.
            if (this.cfg.isFaturarDestinatario()) {
            	Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            	ite = financeiros.iterator();

            	while(ite.hasNext()) {
            		PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
            		DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
            		finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
            		finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            		finEntity.setValueObject((EntityVO) finVO);
            	}
            }

            DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
            if ("S".equals(empresaVO.asString("UTILIZAWMS"))) {
            	if(this.paramSeparacaoPorAreaConferencia && empresaVO.asBoolean("WMSUSAREGVOLFAT")) {
            		this.atualizarQtdVolume(cabVO.asBigDecimal("NUNOTA"));
            	}

            	if(this.paramSomaPesoMetroCubico) {
            		this.atualizarPesoM3(cabVO.asBigDecimal("NUNOTA"));
            	}
            }

            DynamicVO newFinVO;
            DynamicVO finVO;
            // For each title of a sale with special partner discount, a companion title of type
            // "T" is created in the company numbered CODEMP + 500.
            if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0 && this.paramUsaDescontoEspecialParceiro) {
            	Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            	PersistentLocalEntity persistentFinanceiro;
            	ite = financeiros.iterator();

            	while(ite.hasNext()) {
            		persistentFinanceiro = (PersistentLocalEntity)ite.next();
            		finVO = (DynamicVO)persistentFinanceiro.getValueObject();
            		newFinVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
            		ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);
            		// Clearing the key makes createEntity insert a new row instead of touching the
            		// copied title.
            		newFinVO.setPrimaryKey(null);
            		newFinVO.setProperty("NUFIN", null);
            		BigDecimal newCodEmp = finVO.asBigDecimal("CODEMP").add(BigDecimal.valueOf(500L));

            		// A missing target company aborts the whole billing with a message naming it.
            		try {
            			this.dwfEntityFacade.findEntityByPrimaryKey("Empresa", newCodEmp);
            		} catch (FinderException e) {
            			throw new Exception(String.format("Empresa %s usada no desconto especial do parceiro não encontrada.", newCodEmp));
            		}

            		newFinVO.setProperty("CODEMP", newCodEmp);
            		// The new title gets VLROUTROS in proportion to this title's share of the
            		// note, e.g. VLROUTROS 30, VLRNOTA 300, VLRDESDOB 100 gives 300/100 = 3, then
            		// 30/3 = 10.00. A zero VLRDESDOB or zero VLRNOTA makes divide throw
            		// ArithmeticException.
            		newFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((cabVO.asBigDecimal("VLROUTROS")).divide(cabVO.asBigDecimalOrZero("VLRNOTA").divide(finVO.asBigDecimalOrZero("VLRDESDOB"), mathCtx), mathCtx), 2));
            		newFinVO.setProperty("DESDOBDUPL", "T");
            		this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
            	}
            }

            Collection itensNotaFaturada = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            // A non-copy note left without items had no stock for any of them. It is removed and
            // reported, and zero is returned.
            if (!copia && itensNotaFaturada.isEmpty()) {
                cabEntity.remove();
                this.mensagens.add((new StringBuilder()).append("Nota de Nro Único ").append(this.cabOrigemVO.asBigDecimal("NUNOTA")).append(" não foi faturada por não possuír itens com estoque suficiente").toString());
                return BigDecimal.ZERO;
            } else {
                // Order items reached through TGFVAR links stay pending unless their own TOP asks
                // to mark them as not pending.
                if (!this.cfg.isDeixarItemPendente() && !"S".equals(this.topFaturaVO.asString("TRAVAFIMIMP")) && !this.cfg.isFaturaEmEstoque()) {
                	Collection<PersistentLocalEntity> itemPedidos = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.PENDENTE = 'S' AND this.NUNOTA IN (SELECT VAR.NUNOTAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ?) ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

                	for ( PersistentLocalEntity itemPedido : itemPedidos) {
                		DynamicVO itemVO = (DynamicVO)itemPedido.getValueObject();
                		DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");
                		if ("S".equals(topVO.asString("MARCARNAOPENDENTE"))) {
                			itemVO.setProperty("PENDENTE", "N");
                			itemPedido.setValueObject((EntityVO) itemVO);
                		}
                	}
                }

                return cabVO.asBigDecimal("NUNOTA");
            }
        }
    }

}

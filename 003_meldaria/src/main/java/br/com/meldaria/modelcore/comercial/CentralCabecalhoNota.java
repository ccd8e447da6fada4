package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import javax.naming.OperationNotSupportedException;

import org.jdom.Element;

public class CentralCabecalhoNota {

    // Lançada para desfazer a transação de simulação do cancelamento.
    private class CancelamentoOKException extends Exception {}

    private Collection liberacoesSolicitadas;
    private Collection mensagens;

    private DynamicVO cabVO;
    private PersistentLocalEntity cabEntity;
    private DynamicVO parcVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelpper;

    private boolean ehVenda;
    private boolean paramAceitaDescontoEmProduto;
    private boolean paramAceitarDescontoNotaTroca;
    private boolean paramArredondaDesconto2CasasDecimais;
    private boolean paramDistDescNFE;
    private boolean paramDistribuiDescontoConfNota;
    private boolean paramDistribuiJuros;
    private boolean paramDistribuiPercDescontoMax;
    private boolean paramDistribuiPercDescontoMaxPromo;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramUsaDescontoBonificacao;
    private boolean paramUsaLiberacaoLimites;
    private boolean usaDescontoBonificacao;

    private int paramAliqDesc;
    private int paramNatDespISSRetido;
    private int paramNatRecISSRetido;
    private int paramNatDevolucao;
    private int paramRecalculaPrecoAlteraTipNeg;
    private int paramValidaDescMaximo;
    private int paramCodTopPreVenda;
    private boolean paramValidaDescontoMaximoTipoNegociacao;

    private boolean ignorarKit;

    private boolean paramAceitarRateioUnico;
    private boolean paramRateioPorVeiculo;

    private final static int RATEADO = 1;

    /**
     * Read once at class load. A non-numeric property value makes class initialization fail.
     */
    private static Integer maxAutoRetry = Integer.parseInt(System.getProperty("skw.cancel.nota.auto.retry.max", "3"));
    private static Long autoRetryWait = Long.parseLong(System.getProperty("skw.cancel.nota.auto.retry.wait", "1000"));
    private static Pattern autoRetryWhenPattern = null;

    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    private final static int SEMPRE = 1;

    static {
        // DOTALL and MULTILINE let the expression match messages that span several lines, and
        // matching ignores case. An invalid expression fails class initialization.
        String autoRetryRegex = System.getProperty("skw.cancelar.nota.auto.retry.error.regex", ".*deadlock.*");
        autoRetryWhenPattern = Pattern.compile(autoRetryRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    public CentralCabecalhoNota() throws Exception {

        this.mensagens = new ArrayList();
        this.liberacoesSolicitadas = new ArrayList();
        inicializaParametros();
    }

    public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo) throws Exception {
        alteraTipoNegociacao(newCabVO, oldCabVO, inserindo, false);
    }

    public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo, boolean isSimulacao) throws Exception {
        BigDecimal newCodTipVenda = newCabVO.asBigDecimal("CODTIPVENDA");
        BigDecimal oldCodTipVenda = oldCabVO == null ? null : oldCabVO.asBigDecimal("CODTIPVENDA");
        // Without CODTIPVENDA nothing is done: no session property is set and the payment term is
        // not validated.
        if (newCodTipVenda == null) return;

        DynamicVO newTipNegVO = newCabVO.asDymamicVO("TipoNegociacao");
        DynamicVO oldTipNegVO = oldCabVO == null ? null : oldCabVO.asDymamicVO("TipoNegociacao");
        // Stored even when it is null, so later readers see the old negotiation type of this
        // change.
        JapeSession.putProperty("CabecalhoNota.old.tipneg", oldTipNegVO);

        // Situações onde a configuração não deve ser avaliada e deve SEMPRE recalcular o valor unitário:
        // parâmetro configurado, simulação ou tipo de negociação com taxa.
        boolean recalcular = (paramRecalculaPrecoAlteraTipNeg == SEMPRE) || (isSimulacao) || ComercialUtils.temTaxa(newCodTipVenda) || ComercialUtils.temTaxa(oldCodTipVenda);

        if ("L".equals(newCabVO.asString("STATUSNOTA"))) {
            boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", Boolean.FALSE);
            ComercialUtils.validarPrazo(newCabVO, ehNotaComplemento, this.liberacoesSolicitadas, this.mensagens, AuthenticationInfo.getCurrent().getUserID());
        }

        // Quando a tela gerenciadora de taxas define varios tipos de negociacao, seta a taxa adicionada para o PERCDESC.
        BigDecimal taxaJuro = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
        // Payment term validation above still runs when the note has no negotiation type.
        if (newTipNegVO == null) return;
        // A non-zero rate from the session takes precedence. Otherwise the TAXAJURO of the new
        // type is used, with null read as zero.
        taxaJuro = BigDecimalUtil.getValueOrZero(taxaJuro).doubleValue() != 0 ? taxaJuro : newTipNegVO.asBigDecimalOrZero("TAXAJURO");
        if ("O".equals(newTipNegVO.asString("TIPJURO")) && taxaJuro.doubleValue() != 0 && "E".equals(newTipNegVO.asString("TIPTAXA")) && !this.paramAceitaDescontoEmProduto)
            newCabVO.setProperty("PERCDESC", taxaJuro);

        if (!inserindo) {
            int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
            boolean ehTipTaxaDesconto;
            boolean ehTipTaxaJuroTaxaUnica;
            boolean ehTipJuroIncluirPrecoProduto;
            boolean ehTipJuroDestacarNotaFiscal;
            // Price table types 5 and 7 always reinitialize the unit value, whatever recalcular
            // says.
            boolean reinicializarPeloTipTabPreco = tipTabPreco == 5 || tipTabPreco == 7;
            if (reinicializarPeloTipTabPreco) {
                ComercialUtils.renicializaVlrUnit(newCabVO);
            } else {
                ehTipTaxaDesconto = "E".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || oldTipNegVO != null && "E".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA")));
                ehTipTaxaJuroTaxaUnica = "U".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || oldTipNegVO != null && "U".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA")));
                ehTipJuroIncluirPrecoProduto = "I".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) || oldTipNegVO != null && "I".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO")));

                // Reinicializa o valor unitário quando a taxa do tipo de negociação influencia o preço.
                if ((ehTipTaxaDesconto || ehTipTaxaJuroTaxaUnica && ehTipJuroIncluirPrecoProduto) && (recalcular || taxaJuro.doubleValue() != 0 || ComercialUtils.temTaxa(newCodTipVenda) || ComercialUtils.temTaxa(oldCodTipVenda))) {
                    ComercialUtils.renicializaVlrUnit(newCabVO);
                }
            }

            ehTipJuroDestacarNotaFiscal = "O".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) || oldTipNegVO != null && "O".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO")));
            ehTipTaxaJuroTaxaUnica = "U".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || oldTipNegVO != null && "U".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA")));

            // Se a nova configuração de juros for exibir na nota e não modificar a base de cálculo dos impostos, precisamos forçar o cálculo dos totais da nota.
            boolean calcularTotalNota = ehTipJuroDestacarNotaFiscal && ehTipTaxaJuroTaxaUnica && taxaJuro.doubleValue() != 0;
            if (calcularTotalNota) {
                ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(newCabVO.asBigDecimal("NUNOTA"));
                paramTotalizarNota.setRefazerBaseJuro(true);
                ImpostosHelpper ih = new ImpostosHelpper();
                // The note is loaded from this.cabVO, not from newCabVO.
                ih.carregarNota(this.cabVO);
                ih.totalizarNota(paramTotalizarNota);
            }
        }
    }

    /**
     * Calcula o acréscimo/desconto flex dos itens flex da nota.
     */
    public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO) throws Exception {
        calculaDescontoAcrescimoFlex(newCabVO, false);
    }

    public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO, boolean isNotex) throws Exception {
        // A sale here means TIPMOV P, V or D. Other movement types get no flex calculation.
        boolean ehVenda = "P-V-D".indexOf(newCabVO.asString("TIPMOV")) > -1;
        if (!ehVenda) return;

        FinderWrapper finder = new FinderWrapper("ItemNota", " this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", newCabVO.asBigDecimal("NUNOTA"));
        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(finder);
        ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
        ccFlexHelp.setCabecalhoNota(newCabVO);
        final boolean isNotaConfirmada = "L".equals(newCabVO.asString("STATUSNOTA"));

        for (PersistentLocalEntity item : itensNota) {
            DynamicVO itemVO = (DynamicVO) item.getValueObject();

            ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
            pui.setVlrCus(itemVO.asBigDecimal("VLRCUS"));
            pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
            pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
            pui.setPercDesc(BigDecimal.ZERO);

            // The promotional percentage is used only with a promotion, a price table and a
            // non-zero percentage. Otherwise the percentage stays zero.
            boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0 && itemVO.asBigDecimal("NUTAB") != null;
            if (temDescontoPromocional)
                pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));

            ccFlexHelp.setPrecoUnitarioInfo(pui);
            ccFlexHelp.calculaPrecoBaseFlex();
            // For Notex, or when no base price was produced, PRECOBASE keeps its current value.
            if (pui.getPrecoBase() != null && !isNotex) {
                itemVO.setProperty("PRECOBASE", (Object)pui.getPrecoBase());
            }
            // O valor anterior só é considerado se a nota estiver confirmada ou se for desconto (valor negativo).
            double vlrAcresDescAnt = 0.0;
            if (isNotaConfirmada || itemVO.asDouble("VLRACRESCDESC") < 0) {
                vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
            }

            ccFlexHelp.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);

            // Writes the item back so the computed flex values are persisted.
            item.setValueObject((EntityVO)itemVO);
        }
    }

	private int cancelarNota(CancelamentoNotaCtx cancelCtx, Element acompanhamentos) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			
			if (cabVO == null) {
				throw new IllegalStateException("Erro interno: É necessário inicializar a CentralCabecalhoNota.");
			}
	
			/*
			* Começamos com a lista de notas a cancelar com um único cabVO.
			* Quando for remessa de pacote, usamos a lista de notas de remessa do pacote.
			*/
			Collection<DynamicVO> notasCancelar = new ArrayList<DynamicVO>();
	
			if (ehPacoteRemessa(cabVO)) {
				notasCancelar.addAll(getNotasRemessaVO(cabVO.asBigDecimal("NUNOTA")));
			} else {
				notasCancelar.add(cabVO);
			}

			// Every note is validated before anything is simulated or sent. inicializaNota
			// replaces this.cabVO, so cancelCtx is kept pointing at the same note.
			for (DynamicVO vo : notasCancelar) {

				inicializaNota(vo);
				cancelCtx.cabVO = this.cabVO;

				boolean ehCupomFiscal = ComercialUtils.ehCupomFiscal(this.cabVO.asBigDecimal("NUNOTA"));
				boolean ehCFSATConfirmado = ComercialUtils.validarNotaCFSATConfirmada(this.cabVO);
				if (ehCupomFiscal || ehCFSATConfirmado) throw new OperationNotSupportedException("Cupom Fiscal só pode ser cancelado pelo FastService.");

				validacoesBasicasCancelamento(cancelCtx);

				// && binds tighter than ||, so the ATUALEST check applies only to a denied NFS-e.
				// A denied NF-e qualifies by STATUSNFE alone.
				boolean denegada =
					"D".equals(this.cabVO.asString("STATUSNFE")) ||
					"D".equals(this.cabVO.asString("STATUSNFSE")) && "E-B".indexOf(this.topVO.asString("ATUALEST")) > -1;

				// Nota denegada com série global: a nota não é cancelada, apenas as séries são removidas e a TOP é trocada.
				if (denegada && NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(this.cabVO)) {
					
					final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", this.cabVO.asBigDecimal("NUNOTA"));
					final DynamicVO cabPersistentVO = (DynamicVO) cabEntity.getValueObject();
			
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada", "S");
							// cabVO here is the outer field, which at this point refers to the
							// denied note being handled.
							NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
							
							ServicosNFeHelper2.trocaTopDenegada(cabPersistentVO, dwfEntityFacade, cabEntity);
						}
					});
					
					//Notas encadeadas desse pacote não serão continuadas
					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			
					String msgAcompanhamento = String.format("Nota não cancelada pois trata-se de ser NF-e denegada. A top foi alterada para %s.", cabPersistentVO.asBigDecimal("CODTIPOPER"));
					adicionaAcompanhamento(nuNota, msgAcompanhamento);
					// acompanhamentos is optional; the follow-up message is recorded either way.
					if (acompanhamentos != null) {
						Element nota = new Element("nunota");
						nota.setText(nuNota.toString());
						acompanhamentos.addContent(nota);
					}
					
					// 0 signals that nothing was cancelled, and the remaining notes in the list
					// are not examined.
					return 0;
				}
			}

			// Simula a conclusão do cancelamento das notas eletrônicas; a exceção ao final desfaz a transação.
			try {
				// limparNuRem also runs inside this block, so its changes are undone together with
				// the simulated conclusion.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						Map<BigDecimal, BigDecimal> nuRemByNuNota = limparNuRem(notasCancelar);
						for (DynamicVO vo : notasCancelar) {
							if (nuRemByNuNota.size() > 0) {
								// After NuRem is cleared, the VO held in the list is stale, so the
								// note is read again inside the same transaction.
								vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
							}
							inicializaNota(vo);
							cancelCtx.cabVO = cabVO;
							// Only NF-e, CT-e, and NFS-e whose cancellation is not manual are
							// simulated. Other notes are skipped.
							if (!ComercialUtils.ehNFE(cabVO)
									&& (!ComercialUtils.ehNFSE(cabVO) || ComercialUtils.ehCancelamentoNFSeManual(cabVO))
									&& !ComercialUtils.ehCTE(cabVO)) {
								continue;
							}
							concluirCancelamento(cabVO, cancelCtx);
						}
						atualizarNuRemCanceladas(nuRemByNuNota);
						throw new CancelamentoOKException();
					}
				});
			} catch (CancelamentoOKException e) {}

			// In NFS-e substitution validation only the simulation above runs, and its changes are
			// rolled back.
			Boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE);
			if (validandoSubstituicaoNfse) {
				return notasCancelar.size();
			}

			// When the client carries this event, no cancellation is sent and the method returns 0
			// at the end.
			if (!ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
				final Map<BigDecimal, BigDecimal> nuRemByNuNota = new HashMap<BigDecimal, BigDecimal>();
				// This time the NuRem clearing is committed. The returned map is kept so each
				// note's value can be passed on after its own conclusion.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						nuRemByNuNota.putAll(limparNuRem(notasCancelar));
					}
				});

				for (DynamicVO vo : notasCancelar) {
					vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
					inicializaNota(vo);
					cancelCtx.cabVO = cabVO;

					if (ComercialUtils.ehNFE(cabVO)) {
						Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
						notas.add(cabVO.asBigDecimal("NUNOTA"));
						int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notas);
						// Notes resolved to an NF-e version below 2 are rejected before any
						// request is sent.
						if (versaoNfe < 2) {
							throw new Exception(NFeUtils.getMsgErroVersaoNfe());
						}
						ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
						helper2.setCancelamentoContext(cancelCtx);
						helper2.cancelarNFe();
					} else if (ComercialUtils.ehNFSE(cabVO)) {
						// With TIPTRANSMNFSE "M", or manual cancellation, nothing is transmitted
						// and the flow goes straight to the conclusion.
						if (!"M".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE")) && !ComercialUtils.ehCancelamentoNFSeManual(cabVO)) {
							NFSeHelpper helpper = new NFSeHelpper();
							Collection<BigDecimal> notasParaCancelar = Arrays.asList(cabVO.asBigDecimal("NUNOTA"));
							helpper.cancelarNotas(notasParaCancelar, cancelCtx.motivoCancelamento());
							// If no NFS-e was cancelled, the method returns 0 and later notes are
							// not processed. Notes concluded earlier in the loop are not undone.
							if (helpper.getQtdNFSeCanceladas() < 1) {
								return 0;
							}
						}
					} else if (ComercialUtils.ehCTE(cabVO)) {
						ServicosCTeHelper helper = new ServicosCTeHelper();
						helper.setCancelamentoContext(cancelCtx);
						helper.cancelarCTe();
					}

					// Repete a conclusão do cancelamento, até maxAutoRetry vezes, quando o erro permitir nova tentativa.
					int i = 0;
					// Each retry runs the conclusion in a new transaction, so the total is
					// maxAutoRetry + 1 attempts. With the defaults that is 4 attempts and up to 3
					// × 1000 ms of sleep. The remote cancellation above is not repeated; only the
					// local conclusion is.
					while (true) {
						try {
							hnd.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									concluirCancelamento(cabVO, cancelCtx);
									atualizarNuRemNotaCancelada(cabVO.asBigDecimal("NUNOTA"), nuRemByNuNota.get(cabVO.asBigDecimal("NUNOTA")));
								}
							});
							break;
						} catch (Exception ex) {
							if (i < maxAutoRetry && mustExecuteAgain(ex)) {
								Thread.sleep(autoRetryWait);
								i++;
								continue;
							}
							// An error that may not be retried, or the last failed attempt,
							// propagates. Notes already concluded in earlier iterations stay
							// committed.
							throw ex;
						}
					}
				}

				return notasCancelar.size();
			}

			return 0;
		} finally {
			// Runs on every exit, including the early returns and the state check above.
			JapeSession.close(hnd);
		}
	}

}

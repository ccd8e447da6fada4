package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {

	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;
	private static final Map<String, String> tipMov;

	private Collection<String> mensagens;
    private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;

	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private int paramTopBrinde;
	private int paramTopBrindeNF;
	private int paramTopFaturaTabaco;

	private boolean separacaoPorCriterioItens;
	/**
	 * This does nothing when cabVO is null. A null topVO falls back to the header's TOP. The
	 * benefit is refilled when the item has no CODBENEFNAUF, or when the company's ATUALCBENEFFAT
	 * is set to anything other than "1".
	 */
	private void preencherBeneficioItem(DynamicVO cabVO, DynamicVO topVO, PersistentLocalEntity itemEntity) throws Exception {
		DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();

		if (cabVO != null) {
			DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
			if (topVO == null) {
				topVO = cabVO.asDymamicVO("TipoOperacao");
			}

			String tipMov = cabVO.asString("TIPMOV");
			if (empVO != null && empVO.asBoolean("CONSIDBENEF") && (ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO))) {
				String atualizaBeneficio = empVO.asString("ATUALCBENEFFAT");
				boolean isEmpresaMandaAtualizar = (StringUtils.isNotEmpty(atualizaBeneficio) && !atualizaBeneficio.contentEquals("1")) ? true : false;
				if (StringUtils.isEmpty(itemVO.asString("CODBENEFNAUF")) || isEmpresaMandaAtualizar) {
					CACHelper.preencheBeneficioItem(this.dwfEntityFacade, itemVO, cabVO);
					itemEntity.setValueObject((EntityVO)itemVO);
				}
			}
		}

	}
	
	/**
	 * Only an order that is both pending and approved is switched to not approved. Any other state
	 * is left untouched.
	 */
	private void desaprovarPedido(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO cabVO = ((DynamicVO)cabEntity.getValueObject());
		if ("S".equals(cabVO.asString("PENDENTE")) && "S".equals(cabVO.asString("APROVADO"))) {
			cabVO.setProperty("APROVADO", "N");
			cabEntity.setValueObject((EntityVO)cabVO);
		}
	}
	
	/**
	 * A blank name is ignored. USOPROD "S" counts as a service; any other value counts as a
	 * product.
	 */
	private void descontarContado(String nomeContagem, String usoProd) {
		if (StringUtils.getEmptyAsNull(nomeContagem) == null)
			return;
		
		if ("S".equals(usoProd))
			servicosContagem.remove(nomeContagem);
		else
			produtosContagem.remove(nomeContagem);
	}

	
	/**
	 * Each row of the origin note is recreated under the destination note. The origin rows are not
	 * changed.
	 */
	private void duplicarColetaEntrega(BigDecimal nuNotaOrigem, BigDecimal nuNotaDest) throws Exception {
		Collection<?> coletasEntrega = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ColetaEntregaPorNota","this.NUNOTA = ?",new Object[] { nuNotaOrigem}));
		Iterator<?> ite = coletasEntrega.iterator();
		while (ite.hasNext()) {
			DynamicVO coletaEntregaVO = (DynamicVO) ite.next();
			coletaEntregaVO.setProperty("NUNOTA", nuNotaDest);
			this.dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO)coletaEntregaVO);
		}
	}

	private void duplicarLancComissao(BigDecimal nuNotaOrig,BigDecimal nuNotaDest) throws Exception {
		Collection<?> lancamentosComissao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla","this.NUNOTA = ?",new Object[] { nuNotaOrig}));
		Iterator<?> ite = lancamentosComissao.iterator();
		while (ite.hasNext()) {
			DynamicVO lancamentoComissaoVO = (DynamicVO) ite.next();
			lancamentoComissaoVO.setProperty("NUNOTA", nuNotaDest);
			this.dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO)lancamentoComissaoVO);
		}
	}

	/**
	 * A note counts as a cupom fiscal by series CF alone, even without a billing TOP.
	 */
	private boolean ehCupomFiscal(DynamicVO cabVO) {
		return "CF".equals(cabVO.asString("SERIENOTA")) || ((this.topFaturaVO != null) && ("S".equals(this.topFaturaVO.asString("CUPOMFISCAL"))));
	}

	private boolean ehTopBaixa(DynamicVO itemVO) {
		boolean ehTopBaixa = false;
		// USOPROD D or M uses the raw-material stock flag (ATUALESTMP -1). Other uses require
		// ATUALEST "B".
		boolean ehMateriaPrima = (itemVO != null) && (("D-M".indexOf(itemVO.asString("USOPROD")) > -1));

		if (ehMateriaPrima) {
			ehTopBaixa = (this.topFaturaVO != null) && (this.topFaturaVO.asInt("ATUALESTMP") == -1);
		} else {
			ehTopBaixa = ((this.topFaturaVO != null) && ("B".equals(this.topFaturaVO.asString("ATUALEST"))));
		}
		return ehTopBaixa;
	}

	/**
	 * True when the billing TOP is TIPMOV E, or when the origin's TIPMOV maps to E as destination.
	 */
	private boolean ehDevolucaoDeCompra(DynamicVO notaVO) {
		return ((this.topFaturaVO != null) && ("E".equals(this.topFaturaVO.asString("TIPMOV")))) || ((notaVO != null) && ("E".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")))));
	}

	/**
	 * True when the billing TOP is TIPMOV D, or when the origin's TIPMOV maps to D as destination.
	 */
	private boolean ehDevolucaoDeVenda(DynamicVO notaVO) {
		return ((this.topFaturaVO != null) && ("D".equals(this.topFaturaVO.asString("TIPMOV")))) || ((notaVO != null) && ("D".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")))));
	}

	/**
	 * Returns the free stock (ESTOQUE - RESERVADO) capped at QTDNEG and floored at zero. For
	 * example, 10 - 4 = 6 gives 6 for QTDNEG 8, 5 for QTDNEG 5, and 0 when RESERVADO is 12. Only
	 * the first active stock row found is used.
	 */
	private BigDecimal estoqueEmpresaOuQtdNeg(DynamicVO itemVO) throws Exception {
		String controle = null;
		// A blank CONTROLE is searched as a single space.
		if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
			controle = " ";
		} else {
			controle = itemVO.asString("CONTROLE");
		}

		Collection<?> estoques = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Estoque","this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.ATIVO = 'S'", 
						new Object[] { this.cabOrigemVO.asBigDecimal("CODEMP"),
										itemVO.asBigDecimal("CODPROD"),
										controle,
										itemVO.asBigDecimal("CODLOCALORIG") }));
		
		if (estoques.isEmpty()) {
			return BigDecimal.ZERO;
		}
		
		DynamicVO estoqueVO = (DynamicVO) estoques.iterator().next();
		
		BigDecimal valor = estoqueVO.asBigDecimalOrZero("ESTOQUE").subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
		if (valor.doubleValue() <= 0.0D) {
			return BigDecimal.ZERO;
		}

		if (valor.doubleValue() < itemVO.asDouble("QTDNEG")) {
			return valor;
		}
		return itemVO.asBigDecimalOrZero("QTDNEG");
	}

	private Set<BigDecimal> faturaNormal(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem) throws Exception {
		Set<BigDecimal> setNotasGeradas = new LinkedHashSet<BigDecimal>();
		// These two settings are changed by the passes below and put back in the finally block,
		// even when a pass throws. FaturarDestinatario, FaturarTransbordo and ValidarEstoqueAntes
		// are not saved here; they are always reset to false when this method ends.
		boolean antUsaTOPDest = this.cfg.usaTopDestino;
		BigDecimal antCodTOP = this.cfg.getCodTipOper();

		String usoProd = "";

		// The origin header is opened only if none is loaded yet. The second argument is false
		// only when one note per order is configured.
		if ((nuNotaOrigem != null) && (this.cabOrigemVO == null)) {
			abreCabecalhoNotaOrigem(nuNotaOrigem, !this.cfg.isUmaNotaPorPedido());
		}

		alterarDtVenc();
		BigDecimal nuNotaNova = null;
		try {
			DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

			// Series CF is accepted only when the origin TOP has BASENUMERACAO "A".
			if (("CF".equals(this.cfg.getSerie())) && (!"A".equals(topOrigemVO.asString("BASENUMERACAO")))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04650",new Exception("Faturamento de série 'CF' deve ser feito com TOP 'DAV'."));
			}

			ComercialUtils.validaConfTopNotaOrigParaTopDest(this.cabOrigemVO, this.topFaturaVO);
			
			DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
			boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);

			// Conference is skipped while a remessa note is being generated (session property).
			// Otherwise it is required only when the origin TOP sets MOMENTOCONFERENCIA "F" and
			// some item takes part. A null status means conference never happened; any status
			// other than "F" blocks billing.
			if (!ehNotaDeRemessa && configConferenciaVO != null && "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
					&& ConferenciaHelper.itensParticipamConferencia(cabOrigemVO.asBigDecimal("NUNOTA"))) {
				ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO);
				String status = confHelper.getStatusConferenciaAtual();				
				if (status == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04652",new Exception(String.format("Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)", topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimal("NUNOTA"))));
				}
				if (!"F".equals(status)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04651", new Exception(String.format("O status atual da conferência ainda não permite o faturamento (Nro único = %s)", this.cabOrigemVO.asBigDecimal("NUNOTA"))));
				}
				if (confHelper.existeProdutosSujeitosAConferencia(jdbcWrapper, this.cabOrigemVO.asBigDecimal("NUNOTA"))) {
					String statusConf = confHelper.verificarConferenciaFinalizada();
					if (!"F".equals(statusConf)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04653", new Exception(String.format("Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.", cabOrigemVO.asBigDecimal("NUNOTA"))));
					}
				}
			}
			
			if (("D".equals(this.cfg.getTipMovDest())) || ("E".equals(this.cfg.getTipMovDest()))) {
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {	
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO))
						usoProd = usoProd + " USOPROD <> '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'";
					else {
						separacaoPorCriterioItens = true;
						usoProd = usoProd + ComercialUtils.getWhereSeparacaoCriterioPorItens(topOrigemVO, this.cabOrigemVO);	
					}
				}
			
				nuNotaNova = processaFaturamento(notasSelecao, usoProd);
				// getValueOrZero maps a null result to zero, so null and 0 both mean no note was
				// generated.
				if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0){
					setNotasGeradas.add(nuNotaNova);
				}
				
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
						// This overwrites the object's topFaturaVO and it is never restored.
						// Anything that later reads it, such as ehCupomFiscal or ehTopBaixa, sees
						// the separation TOP.
						topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, this.cabOrigemVO);
						processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, "USOPROD = '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'");
					}
					else {
						Map<String, DynamicVO> separacoes = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), this.cabOrigemVO.asBigDecimalOrZero("CODEMP"));
						Iterator<Map.Entry<String, DynamicVO>> it = separacoes.entrySet().iterator();
						while(it.hasNext()){
					        Map.Entry<String, DynamicVO> entry = (Map.Entry<String, DynamicVO>)it.next();
					        DynamicVO vo = entry.getValue();
					        // Each separation criterion replaces topFaturaVO before its own pass.
					        // After the loop the field holds the TOP of the last entry.
					        topFaturaVO = vo.asDymamicVO("TopSeparacao");
					        processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, vo.asString("CRITERIOSEP"));
					    }
					}
				}
							
			} else {
				
				int topConsignacao = getTopConsignacao();
				
				//Separa produtos de brinde se nota posterior
				if ((paramTopBrindeNF != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					// Assigned rather than appended because it is the first possible clause. Later
					// clauses add " AND " only when something is already present.
					usoProd = "USOPROD <> 'F'";
				}
				
				//Separa produtos de brinde pedido
				if ((paramTopBrinde != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					usoProd = usoProd + "USOPROD <> 'B'";
				}
				
				if (topConsignacao != 0) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					usoProd = usoProd + "CODCFO <> 9999";
				}
				
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO))
						usoProd = usoProd + "USOPROD <> '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'";
					else {
						separacaoPorCriterioItens = true;
						usoProd = usoProd + ComercialUtils.getWhereSeparacaoCriterioPorItens(topOrigemVO, this.cabOrigemVO);	
					}
				}
				
				//Separa os produtos de tabaco (GRUPOICMS = 1)
				if ((paramTopFaturaTabaco != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					// Products with a null GRUPOICMS stay in the main note.
					usoProd = usoProd + " EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND (PRO.GRUPOICMS <> 1 OR PRO.GRUPOICMS IS NULL))";
				}
								
				//Se a TOP destino nao deve ser gerado NFSE por natureza e não permite emissão de NFSE por CNAE o faturamento é realizado agrupando por CNAE
				if ("N".equals(topFaturaVO.asString("NFSE")) && !topFaturaVO.asBoolean("NFSEPORNAT") && !topFaturaVO.asBoolean("PERMITECNAEDIFNOTA")) {
					processaFaturamentoAgrupandoCNAE(notasSelecao, setNotasGeradas, usoProd);
				}else{
					//Está dando nota de deposito a partir de nota de deposito - validar qtd disponível x saldo.
					BigDecimal qtdDisp = BigDecimalUtil.ZERO_VALUE;
					if (("3".equals(topFaturaVO.asString("TIPMOV"))) && ("1".equals(topOrigemVO.asString("TIPMOV")))) {
						String acessos = NativeSql.getString("CONTACESSO", "TSIUSU", "CODUSU = :CODUSU", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
						// A user whose CONTACESSO contains "6" is refused.
						if ((acessos != null) && (acessos.indexOf("6") > -1)) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E06693",new Exception("Usuário não tem permissão para gerar saídas a partir de NF de Depósito. Verifique no cadastro de usuários!"));
						}
					}

					// qtdDisp stays zero unless the destination TIPMOV is 3 or 2.
					if (("3".equals(topFaturaVO.asString("TIPMOV"))) || ("2".equals(topFaturaVO.asString("TIPMOV")))) {
						qtdDisp = ArmazensGeraisHelper.validarDiferencaBalancaPortal(this.dwfEntityFacade, notasSelecao, qtdDisp, this.cabOrigemVO.asBigDecimal("NUMCONTRATO"));
					}

					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					// This applies only to destination TIPMOV 3 or 2 from origin TIPMOV 1. Here
					// the pending quantity of the new note (QTDNEG - QTDENTREGUE summed) must not
					// exceed qtdDisp. For example, qtdDisp 100 with a pending total of 120 throws
					// CORE_E06694.
					if (((("3".equals(topFaturaVO.asString("TIPMOV"))) && ("1".equals(topOrigemVO.asString("TIPMOV"))))) || ((("2".equals(topFaturaVO.asString("TIPMOV"))) && ("1".equals(topOrigemVO.asString("TIPMOV")))))) {
						BigDecimal qtdEstoque = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDNEG - QTDENTREGUE)", "TGFITE", "NUNOTA = ?", new Object[] { nuNotaNova }));

						// When no note was generated, the first collected message is raised
						// instead of the generic stock error.
						if (nuNotaNova.compareTo(BigDecimal.ZERO) == 0) {
							if (this.mensagens.size() > 0)
								throw SKError.registry(TSLevel.ERROR, "CORE_E07767",new Exception((String) this.mensagens.iterator().next()));
						}

						if (qtdDisp.compareTo(qtdEstoque) < 0) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E06694",new Exception("Não existe produto suficiente para essa operação."));
						}
					}

					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
						if ("1".equals(topFaturaVO.asString("TIPMOV"))) {
							ArmazensGeraisHelper.atualizarPesagemNotaDeposito(nuNotaNova);
							if ((notasSelecao != null) && (notasSelecao.size() > 0)) {
								ArmazensGeraisHelper.atualizarPesagem(notasSelecao);
							}
						}
					}
				}
				// Every pass after the main one (brinde, consignação, separação, tabaco) runs with
				// usaTopDestino off. The finally block restores the caller's value.
				this.cfg.usaTopDestino = false;
				// Both brinde parameters must be nonzero here, while each exclusion above needs
				// only its own parameter.
				if ((paramTopBrindeNF != 0) && (paramTopBrinde != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if (topConsignacao != 0) {
					nuNotaNova = processaFaturamento(notasSelecao, "CODCFO = 9999");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
						// This overwrites topFaturaVO for the rest of this object's life, as in
						// the devolução branch.
						topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, cabOrigemVO);
						processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, "USOPROD = '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'");
					}
					else {
						Map<String, DynamicVO> separacoes = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), this.cabOrigemVO.asBigDecimalOrZero("CODEMP"));
						Iterator<Map.Entry<String, DynamicVO>> it = separacoes.entrySet().iterator();
						while(it.hasNext()){
					        Map.Entry<String, DynamicVO> entry = (Map.Entry<String, DynamicVO>)it.next();
					        DynamicVO vo = entry.getValue();
					        topFaturaVO = vo.asDymamicVO("TopSeparacao");
					        processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, vo.asString("CRITERIOSEP"));
					    }
					}
				}
				
				if ((paramTopFaturaTabaco != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					nuNotaNova = processaFaturamento(notasSelecao, "exists (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.GRUPOICMS = 1)");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				
				// The post-billing service receives every note generated in this call, but only
				// outside the devolução branch.
				if (CallServiceExecutor.isCallServices()) {
					int i = 0;
					CallServiceExecutor executor = new CallServiceExecutor();
					executor.addParam("S", i++, "LISNUNOTAS", setNotasGeradas);
					executor.call("POS_FATURAMENTO");
				}
			}			
		} finally{
			this.cfg.usaTopDestino = antUsaTOPDest;
			this.cfg.setCodTipOper(antCodTOP);
			this.cfg.setFaturarDestinatario(false);
			this.cfg.setFaturarTransbordo(false);
			this.cfg.setValidarEstoqueAntes(false);
		}

		// History is written only when no exception escaped the finally block. It follows
		// generation order because the set is a LinkedHashSet. A note number returned twice is
		// recorded once.
		for (BigDecimal nuNota : setNotasGeradas) {
			HistoricoPedidoHelper.registraHistoricoConfirmacao(nuNota);
		}
		return setNotasGeradas;
	}

}

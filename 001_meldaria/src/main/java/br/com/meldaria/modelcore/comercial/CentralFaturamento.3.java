package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings( { "unchecked", "deprecation", "rawtypes", "unused" } )
public class CentralFaturamento {
	
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<java.lang.String> mensagens;
	private Collection<java.math.BigDecimal> notasFaturadas;
	private Collection<java.math.BigDecimal> notasImpressaoOpcional;

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;

	private JdbcWrapper jdbcWrapper;

	private List<BigDecimal> paramTopsPedidoParcMatriz;
	private boolean paramAgruparSempre;
	private boolean validouDtFaturamento;
	private int qtdItensIgnoradosFaltaEstoque;
	private int qtdItensParciaisFaltaEstoque;
	private boolean paramCortarItensNaoSeleconados;

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() {
		return cfg;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}

	public Collection<BigDecimal> getNotasFaturadas() {
		return notasFaturadas;
	}

	public Collection<BigDecimal> getNotasImpressaoOpcional() {
		return notasImpressaoOpcional;
	}
	
    public boolean hasMensagens() {
        return !mensagens.isEmpty();
    }
    
    public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
    	return paramTopsPedidoParcMatriz.contains(codTipOper);
    }

	// Swapping the configuration runs the parameter check again.
	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;
		validaParamFatEstPendConf();
	}

	// Bills the selected notes and returns the numbers of the notes created. All selection-wide
	// validations run before any note is billed.
	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, final Map<BigDecimal, BigDecimal> vlrMoedaPorNota, final BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		String idSessaoFaturamento = null;

		try {

			// The session is registered before the empty check. The finally block closes it
			// whenever registration returned an id, including on failure.
			idSessaoFaturamento = registrarSessaoFaturamento(notasSelecao);

			notasImpressaoOpcional.clear();

			this.jdbcWrapper = jdbcWrapper;
			if (notasSelecao.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04619", new Exception("Nenhuma nota selecionada para faturamento!"));
			}

			// The stock-shortage counters start at zero on every call and only produce messages
			// when positive.
			qtdItensIgnoradosFaltaEstoque = 0;
			qtdItensParciaisFaltaEstoque = 0;

			boolean selecaoMultipla = notasSelecao.size() > 1;
			
			Collection<BigDecimal> notasFaturadas = new LinkedHashSet<BigDecimal>();

			// Only the first note in iteration order supplies TIPMOV when the configuration has
			// none. The parameter check is then run again with that value.
			DynamicVO cabSelecionadaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notasSelecao.iterator().next() });
			if (cfg.getTipMov() == null) {
				cfg.setTipMov( cabSelecionadaVO.asString("TIPMOV") );
				
				validaParamFatEstPendConf();
			}

			validaExigenciaConf(notasSelecao);
			validouDtFaturamento = false;
			if (cfg.isValidarData()) {
				validaDtFaturamento();
			}

			// Compares dates only, so today is accepted and any earlier day is rejected.
			if (cfg.getDtEntSai() != null && TimeUtils.clearTime(cfg.getDtEntSai().getTime()) < TimeUtils.getToday()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04620", new Exception("Data deve ser maior ou igual a " + sdf.format(new Timestamp(TimeUtils.getToday())) + " ou vazia."));
			}

			if (notasSelecao.size() == 1) {
				cfg.setUmaNotaPorPedido(false);
			}
			
			// TIPMOV 8 allows one origin only, and that origin must still be pending.
			if ("8".equals(cfg.getTipMov())) {
				
				if (selecaoMultipla) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04621", new Exception("Não é permitido gerar nota com origem de mais de um RD-8."));
				}
				
				if (!"S".equals(cabSelecionadaVO.asString("PENDENTE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04622", new Exception("RD-8 origem já está fechado."));	
				}
				
			}
			
			Collection<DynamicVO> notasSelecaoVOs = new ArrayList<DynamicVO>();
			
			boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", false);
			
			boolean explodirLoteConferencia = false;
			for (BigDecimal nuNota : notasSelecao) {
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

				try {
					// The flag latches. Once any note's TOP asks for lot detail from the
					// conference, later notes are not read again.
					if (!explodirLoteConferencia) {
						explodirLoteConferencia = notaVO.asBoolean("TipoOperacao.ConfiguracaoConferencia.EXPLODIRLOTE");
					}
				} catch (Exception e) {
					// TOP sem configuração de conferência: mantém o valor atual
				}
				
				// TIPMOV is a single letter and is looked up in the hyphen-separated list. NF-e
				// and NFS-e must be approved unless this is delivery planning.
				if ("P-V-C".indexOf(notaVO.asString("TIPMOV")) > -1) {
					if ("V-C".indexOf(notaVO.asString("TIPMOV")) > -1) {
						if (!((Boolean)JapeSession.getProperty("permite.faturar.plano.producao", false)) && notaVO.asDymamicVO("TipoOperacao").asBoolean("GERAPLANPROD")) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04623", new Exception("Notas/Pedidos cuja TOP gera plano de produção não podem ser faturadas aqui. Use a tela \"Montagem de romaneio\" para faturar corretamente."));
						}
					}
					if (cfg.isPlanejamentoEntrega() == false) {
						if (!"A".equals(notaVO.asString("STATUSNFE")) && ComercialUtils.ehNFE(notaVO)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04624", new Exception("Número Único: " + nuNota + ". Nota NF-e tem que estar \"APROVADA\" para dar origem a outra nota."));
						}
						if (!"A".equals(notaVO.asString("STATUSNFSE")) && ComercialUtils.ehNFSE(notaVO)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04625", new Exception("Número Único: " + nuNota + ". Nota NFS-e tem que estar \"APROVADA\" para dar origem a outra nota."));
						}
					}
				}
				
				// A product that does not allow purchase blocks TIPMOV O and C notes. Purchase
				// returns are exempt, and so is the case where the session property turns the
				// check off.
				if ("O-C".indexOf(notaVO.asString("TIPMOV")) > -1 && !ignorarValidacaoPermiteCompra && !ehDevolucaoDeCompra(notaVO)) {
					Collection<DynamicVO> itens = notaVO.asCollection("ItemNota");
					for (DynamicVO ite : itens) {
						DynamicVO prodVO = ite.asDymamicVO("Produto");
						if (!prodVO.asBoolean("PERMCOMPPROD")) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04626", new Exception("Produto " + prodVO.asBigDecimal("CODPROD") + " não permite compra."));
						}
					}
				}
				
				if (cfg.isDeixarItemPendente() && "S".equals(notaVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04627", new Exception("Pedido número único: " + nuNota + ". Top marcada para \"Deixar pedido como NÃO pendente quando faturar com corte\". Com esta configuração não é permitido faturar pela opção: \"Faturar pelo Estoque deixando pendente...\"."));
				}
				
				notasSelecaoVOs.add(notaVO);
			}
			
			// Lot detail from the conference cannot be combined with "always group". With several
			// notes it also needs one invoice per order.
			if (explodirLoteConferencia) {
				if (paramAgruparSempre) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04628", new Exception("O parâmetro AGRUPFATSEMP está ligado e ele não é compatível com faturamento de pedidos que usam conferência marcada com 'Detalhar lote pela conferencia'."));
				}
				
				if (notasSelecao.size() > 1 && !cfg.isUmaNotaPorPedido()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04629", new Exception("Para faturar vários pedidos em que algum dos pedidos usa conferência marcada com 'Detalhar lote pela conferencia' é obrigatório marcar a opção 'Uma nota para cada'."));
				}
				
			}
			
			Map<String, BigDecimal> qtdItensOriginal = new HashMap();
			if (cfg.getQtdItensFaturamento() != null) {
				for (DynamicVO notaVO : notasSelecaoVOs) {
					Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
					for (PersistentLocalEntity itemEntity : itensEntity) {
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						BigDecimal qtdFaturar = BigDecimal.ZERO;
						String key = "";
						if (cfg.isPlanejamentoEntrega()) {
							// Under delivery planning the key also carries the destination
							// partner. The restore loop builds the key the same way, and the two
							// must stay identical or the saved values are never found.
							key = itemVO.asBigDecimal("NUNOTA") + "-" + cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
						} else {
							key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
						}
						if (cfg.getQtdItensFaturamento().containsKey(key)) {
							qtdFaturar = (BigDecimal) cfg.getQtdItensFaturamento().get(key);
						} else {
							if (!paramCortarItensNaoSeleconados) {
								// The original QTDCONFERIDA is kept only for items left out of the
								// quantity map, and only when unselected items are not to be cut.
								// The loop near the end writes it back after billing.
								qtdItensOriginal.put(key, itemVO.asBigDecimal("QTDCONFERIDA"));
							}
						}
						// Worked example: QTDPENDENTE 10, QTDCONFERIDA 2 and 6 to bill give
						// qtdCortar 2, so QTDCONFERIDA becomes 4, which is 10 minus 6. An item
						// with no entry bills 0, so its QTDCONFERIDA becomes the whole pending
						// quantity.
						BigDecimal qtdCortar = itemVO.asBigDecimal("QTDPENDENTE").subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(qtdFaturar);
						itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDCONFERIDA").add(qtdCortar));
						
						if ("S".equals(itemVO.asDymamicVO("CabecalhoNota.TipoOperacao").asString("VALIDAAGRUPMIN"))) {
							ComercialUtils.validaAlteracaoCorte(itemVO, itemVO.asDymamicVO("Produto"));
						}
						
						itemEntity.setValueObject((EntityVO) itemVO);
					}
				}
			}
			
			if ("8-N-1-2-3-4".indexOf(cfg.getTipMov()) > -1) {
				validarContrato(notasSelecaoVOs);
			}

			if ("O-E".indexOf(cfg.getTipMov()) > -1) {				
				validarTop(notasSelecaoVOs);
			}

			// Reads as size == 1 OR (size > 1 AND umaNotaPorPedido). Either way each note is
			// billed on its own by fatura1.
			if (notasSelecaoVOs.size() == 1 || notasSelecaoVOs.size() > 1 && cfg.umaNotaPorPedido) {

				cfg.setUmaNotaPorPedido(true);
				cfg.setUmaNota(true);

				for (DynamicVO notaSelecaoVO : notasSelecaoVOs) {
					
					setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
					
					// A given nuNotaOrigem replaces every selected note as the origin passed to
					// fatura1.
					Set<BigDecimal> setNunota = fatura1(nuNotaOrigem == null ? notaSelecaoVO.asBigDecimal("NUNOTA") : nuNotaOrigem, jdbcWrapper);
					if (setNunota != null && setNunota.size() > 0) {
						Iterator<BigDecimal> ite = setNunota.iterator();
						while (ite.hasNext()) {
							BigDecimal nuNota = ite.next();
							desaprovarPedido(nuNota);
							tratarVencimentoPrefixadoNoPedido(notaSelecaoVO, nuNota);
							notasFaturadas.add(nuNota);
						}
					}
				}
			} else {
				Iterator<?> notasSelecaoIterator = notasSelecaoVOs.iterator();
				DynamicVO notaVO = (DynamicVO) notasSelecaoIterator.next();
				int codTop = notaVO.asInt("TipoOperacao.CODTIPOPERDESTINO");
				int codEmp = notaVO.asInt("CODEMP");
				String antAtualEst = StringUtils.getNullAsEmpty(notaVO.asString("TipoOperacao.ATUALEST"));
				// Provision is "S" only when ATUALFIN is nonzero and TIPATUALFIN is "P". Any other
				// pair gives "N".
				String antProvisaoFin = notaVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaVO.asString("TipoOperacao.TIPATUALFIN")) ? "S" : "N";

				cabOrigemVO = null;

				for (Iterator<?> ite = notasSelecaoVOs.iterator(); ite.hasNext();) {
					DynamicVO notaSelecaoVO = (DynamicVO) ite.next();
					
					setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
					
					// The first note is the reference. Every note, including the first, must match
					// its destination TOP, stock update, financial provision and, when stock is
					// validated first, its company.
					if (codTop != notaSelecaoVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04630", new Exception("Programa não está preparado para juntar TOP Destino diferentes."));
					}
					
					if (cfg.isValidarEstoqueAntes() && codEmp != notaSelecaoVO.asInt("CODEMP")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04631", new Exception("Programa não está preparado para juntar Empresas diferentes."));
					}
					
					if (!antAtualEst.equals(notaSelecaoVO.asString("TipoOperacao.ATUALEST"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04632", new Exception("Programa não está preparado para juntar Atualizações de Estoque diferentes."));
					}
					
					String provisaoFin = notaSelecaoVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaSelecaoVO.asString("TipoOperacao.TIPATUALFIN")) ? "S" : "N";
					if (!antProvisaoFin.equals(provisaoFin)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04633", new Exception("Programa não está preparado para juntar com Provisão Financeira diferentes."));
					}

					// With an explicit origin the header is opened once. Without one it is
					// reopened for every note, so cabOrigemVO ends up holding the last note of the
					// selection.
					if (cabOrigemVO == null && nuNotaOrigem != null) {
						abreCabecalhoNotaOrigem(nuNotaOrigem, false);
					} else if (nuNotaOrigem == null) {
						abreCabecalhoNotaOrigem(notaSelecaoVO.asBigDecimal("NUNOTA"), false);
					}

					if (notaSelecaoVO != null) {
						DynamicVO topOrigemVO = notaSelecaoVO.asDymamicVO("TipoOperacao");

						// When topFaturaVO is null the restriction check is skipped.
						if ((topOrigemVO != null) && (topFaturaVO != null)) {
							RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"), topFaturaVO.asBigDecimal("CODTIPOPER"));
						}
					}
				}

				notasFaturadas.addAll(fatura2(notasSelecao, nuNotaOrigem, jdbcWrapper));
			}

			// The message wording is singular for 1 and plural above 1.
			if (qtdItensIgnoradosFaltaEstoque > 0) {
				String mensagem = " item não foi faturado por falta de estoque.";
				if (qtdItensIgnoradosFaltaEstoque > 1) {
					mensagem = " itens não foram faturados por falta de estoque.";
				}
				mensagens.add(qtdItensIgnoradosFaltaEstoque + mensagem);
			}
			
			if (qtdItensParciaisFaltaEstoque > 0) {
				String mensagem = " item foi faturado parcialmente por falta de estoque.";
				if (qtdItensParciaisFaltaEstoque > 1) {
					mensagem = " itens foram faturados parcialmente por falta de estoque.";
				}
				mensagens.add(qtdItensParciaisFaltaEstoque + mensagem);
			}
			
			// Puts back the saved QTDCONFERIDA of items that were left out of the selection. It
			// runs only on the normal path; an exception thrown earlier leaves the adjusted values
			// in place.
			if (!paramCortarItensNaoSeleconados && !qtdItensOriginal.isEmpty()) {
				for (DynamicVO notaVO : notasSelecaoVOs) {
					Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
					
					for (PersistentLocalEntity itemEntity : itensEntity) {
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						String key = "";
						if (cfg.isPlanejamentoEntrega()) {
							key = itemVO.asBigDecimal("NUNOTA") + "-" + cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
						} else {
							key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
						}
						if (qtdItensOriginal.containsKey(key)) {
							itemVO.setProperty("QTDCONFERIDA", qtdItensOriginal.get(key));
							itemEntity.setValueObject((EntityVO) itemVO);
						}
					}
				}
			}
			
			// Returns the local set, which keeps billing order and drops duplicate note numbers.
			return notasFaturadas;
		} finally {
			if (idSessaoFaturamento != null) {
				finalizaSessaoFaturamento(idSessaoFaturamento);
			}
		}
	}

	// Rejects billing when the destination TOP validates the purchase table by CR but the origin
	// TOP has it set to "N".
	private void validarTop(Collection<DynamicVO> notasSelecao) throws Exception {
		if (notasSelecao.size() > 1 ) {
		
			for (DynamicVO notaVO : notasSelecao) {
				DynamicVO topDestinoVO;
				DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
				BigDecimal codTop;			
				
				// With several notes, each note's destination TOP comes from its origin TOP when
				// usaTopDestino is set and the code is nonzero. Otherwise it falls back to the
				// configured TOP and fails if neither exists.
				if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO"); 
				} else if (cfg.getCodTipOper() != null) {
					codTop = cfg.getCodTipOper();					
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04635", new Exception("Erro interno: o Tipo de Operação não foi informado."));									
				}
				
				topDestinoVO = getTipoOperacao(codTop);
				
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")) && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634", new Exception("Conflito de configurações:\n Para faturamento da nota " + notaVO.asBigDecimal("NUNOTA") + " com a TOP " + topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO.asString("DESCROPER") + ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));
				}								
			}
			
		} else {
			// For a single note only the configured TOP is used. If no record is found, the check
			// is skipped.
			Collection<DynamicVO> topsDestinoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{cfg.getCodTipOper()}));			
			
			if (!topsDestinoVO.isEmpty()) {
				DynamicVO topDestinoVO = topsDestinoVO.iterator().next();
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR"))) {
					for(DynamicVO notaVO : notasSelecao) {
						DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
						if (topOrigemVO != null && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634", new Exception("Conflito de configurações:\n Para faturamento da nota " + notaVO.asBigDecimal("NUNOTA") + " com a TOP " + topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO.asString("DESCROPER") + ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));							
						}						
					}
				}							
			}
			
		}
		
	}
}

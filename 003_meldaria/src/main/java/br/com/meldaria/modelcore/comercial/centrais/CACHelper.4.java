package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Element;

@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class CACHelper {
	// Deferred financial generation task; null means nothing is pending.
	private Runnable financeiroTardioTask;

	/**
	 * Geracao do financeiro da nota.
	 */
	private void geraFinanceiroNota(BigDecimal nuNotaDuplicada, DynamicVO newCabVO, DynamicVO oldCabVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// A null, zero or negative duplicate number falls back to the old header. Fractions
		// truncate, so 0.5 counts as no duplicate.
		if (BigDecimalUtil.getValueOrZero(nuNotaDuplicada).intValue() > 0) {
			DynamicVO notaDuplicadaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaDuplicada);
			centralFinanceiro.inicializaNota(newCabVO, notaDuplicadaVO);
		} else {
			centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
		}
		try {
			// The flag is visible only while checarFinanceiro runs; the finally removes it even on
			// failure, so later work in the same session does not inherit it.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");
			centralFinanceiro.checarFinanceiro();
		} finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
		}
		dadosBarramento.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
		dadosBarramento.addMensagem(centralFinanceiro.getMensagens());
	}

	// Runs the pending task at most once. If run() throws, the field is not cleared, and a later
	// call runs it again.
	public void gerarFinanceiroTardio() throws Exception {
		if (financeiroTardioTask != null) {
			financeiroTardioTask.run();

			// Evitar executar mais de uma vez
			financeiroTardioTask = null;
		}
	}

	/**
	 * Valida a tabela de preço que foi associada à TOP. Lança uma exceção caso
	 * seja detectada alguma inconsistência entre a configuração da TOP, a
	 * configuração da tabela de preço e a moeda do cabeçalho da nota
	 * 
	 * @param nuNota
	 *            NUNOTA do cabeçalho. Quando nulo, nada é validado.
	 * @param nutab
	 *            NUTAB da tabela de preço. Pode ser null para nutab inexistente.
	 */
	public void validarTabelaDePrecoEmMoeda(EntityFacade dwfEntityFacade, BigDecimal nuNota, DynamicVO topVO, BigDecimal codProd, BigDecimal nutab) throws Exception {
		// Se a TOP não estiver configurada para considerar o preço de venda,
		// então nem tentamos validar:
		if ("P".equals(topVO.asString("USARPRECOCUSTO")) && nuNota != null) {

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			if (nutab != null) {
				DynamicVO tabelaPrecoVO;
				try {
					// An unknown price table skips the whole validation instead of failing.
					tabelaPrecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", new Object[] { nutab });
				} catch (FinderException e) {
					return;
				}
				DynamicVO nomeTabelasPrecoVO = tabelaPrecoVO.asDymamicVO("NomeTabelasPreco");
				DynamicVO moeCabVO = cabVO.asDymamicVO("Moeda");
				DynamicVO moeNtaVO = nomeTabelasPrecoVO.asDymamicVO("Moeda");
				String mensagem = "";
				
				// Checked first because every message below reads NOMEMOEDA from this VO. A table
				// with CODMOEDA 0 still needs a matching currency row.
				if(moeNtaVO == null) {
					mensagem = new StringBuilder("Configuração incoerente: Moeda não encontrada.\n"
							+"Verifique se a moeda ")
						.append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA"))
						.append(" está configurada na tela Valores de Moeda.")
						.toString();
					throw new Exception(mensagem);
				}

				// Currency operation: the table currency must be non-zero and equal to the
				// header's. For example, header 2 with table 2 passes, and table 3 fails.
				// Otherwise the table currency must be 0.
				if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
					if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) == 0) {
						mensagem = new StringBuilder("Configurações incoerentes:\nA TOP ")
							.append(topVO.asBigDecimal("CODTIPOPER"))
							.append(" possui a marcação 'Operação em Moeda'")
							.append(" mas fora encontrada a moeda ")
							.append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA"))
							.append(" - ")
							.append(moeNtaVO.asString("NOMEMOEDA"))
							.append(" na tabela de preço ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODTAB"))
							.append(" - ")
							.append(nomeTabelasPrecoVO.asString("NOMETAB"))
							.append(". É necessário informar uma moeda diferente da moeda 0 na tabela de preço mencionada ou a TOP não deve ser ")
							.append(" uma operação em moeda.").toString();
						// These messages are HTML-escaped; the missing-currency message above is
						// not.
						throw new Exception(StringUtils.htmlScape(mensagem));
					} else if (cabVO.asBigDecimalOrZero("CODMOEDA").compareTo(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
						mensagem = new StringBuilder("Configurações incoerentes:\nEncontrado um valor unitário para o item especificado na moeda ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODMOEDA"))
							.append(" - ")
							.append(moeNtaVO.asString("NOMEMOEDA"))
							.append(" através da tabela de preço ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODTAB"))
							.append(" - ")
							.append(nomeTabelasPrecoVO.asString("NOMETAB"))
							.append(", mas a moeda ")
							.append(cabVO.asBigDecimal("CODMOEDA"))
							.append(" - ")
							.append(moeCabVO.asString("NOMEMOEDA"))
							.append("foi encontrada neste cabeçalho. ")
							.append("As moedas devem ser as mesmas.").toString();
						throw new Exception(StringUtils.htmlScape(mensagem));
					}
				} else {
					if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
						mensagem = new StringBuilder("Configurações incoerentes:\nA TOP ")
							.append(topVO.asBigDecimal("CODTIPOPER"))
							.append(" não possui a marcação 'Operação em Moeda'")
							.append(" mas fora encontrada a moeda ")
							.append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA"))
							.append(" - ")
							.append(moeNtaVO.asString("NOMEMOEDA"))
							.append(" na tabela de preço ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODTAB"))
							.append(" - ")
							.append(nomeTabelasPrecoVO.asString("NOMETAB"))
							.append(".")
							.append("\nNeste caso, a moeda informada na tabela de preço deve ser a moeda 0 ou a TOP deve possuir a marcação ")
							.append(" 'Operação em Moeda'. Alternativamente, a opção 'Preço de Venda' não deve estar selecionada no campo 'Usar como Preço' na TOP.")
							.toString();
						throw new Exception(StringUtils.htmlScape(mensagem));
					}
				}
			}
		}
	}

	private void validarVinculoFinanceiro(DynamicVO newCabVO) throws Exception {
		boolean habVincPedFin = (Boolean) MGECoreParameter.getParameter("utiliza.vinculos.pedido.no.financeiro");
		// The parameter is read and unboxed on every call, even when TIPMOV does not match. TIPMOV
		// "P" or "O" passes, as does any other substring of "P-O".
		if ("P-O".indexOf(newCabVO.asString("TipoOperacao.TIPMOV")) >= 0 && habVincPedFin) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				// The header is reloaded so the comparison uses the persisted VLRNOTA, not the
				// value in newCabVO.
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { newCabVO.asBigDecimal("NUNOTA") });
				BigDecimal vlrNota = cabVO.asBigDecimal("VLRNOTA");

				NativeSql sqlValorVinculos = new NativeSql(jdbc);
				sqlValorVinculos.loadSql(ItemFaturadoHelper.class, "ItemFaturadoHelper_queValorVinculados.sql");
				sqlValorVinculos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				BigDecimal vlrVinculo = BigDecimalUtil.ZERO_VALUE;
				ResultSet rsValorVinculo = sqlValorVinculos.executeQuery();
				if (rsValorVinculo.next()) {
					vlrVinculo = BigDecimalUtil.getValueOrZero(rsValorVinculo.getBigDecimal("VLRVINC"));
				}
				rsValorVinculo.close();

				// An equal value passes; the order total may only be greater than or equal to the
				// linked amount.
				if (vlrNota.doubleValue() < vlrVinculo.doubleValue()) {
					throw new Exception("Valor do pedido não pode ser menor que o valor vinculado!");
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	public void inicializaProdutoItemNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "NUNOTA");
			String codVol = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(notaElem, "CODVOL"));
			BigDecimal codProduto = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODPROD");
			BigDecimal codProdutoPaiMP = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODPRODPAIMP");
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(notaElem, "CODLOCALORIG"));
			String controle = XMLUtils.getAttributeAsString(notaElem, "CONTROLE", true);
			BigDecimal codTpa = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTPA");
			BigDecimal vlrUnit = XMLUtils.getAttributeAsBigDecimal(notaElem, "VLRUNIT");
			boolean fMP = XMLUtils.getAttributeAsBoolean(notaElem, "EHMATERIAPRIMA");
			String nrSerieReserva = XMLUtils.getAttributeAsString(notaElem, "NRSERIERESERVA");
			BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODVEND");
			XMLUtils.getAttributeAsBigDecimal(notaElem, "NUTAB");

			CentralItemNota centralItemNota = new CentralItemNota();
			centralItemNota.setCodProdutoPaiMP(codProdutoPaiMP);

			BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTAB");
			// A service type overrides the CODTAB sent in the request, even when its own CODTAB is
			// null.
			if (codTpa != null) {
				// Buscando a tabela de preço através do tipo de atendimento
				DynamicVO tipoAtendimentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoAtendimento",
						codTpa);
				codTab = tipoAtendimentoVO.asBigDecimal("CODTAB");
			}

			CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
			params.codProd = codProduto;
			params.codVol = codVol;
			params.codLocal = codLocal;
			params.controle = controle;
			params.nuNota = nuNota;
			params.codTab = codTab;
			params.chamadoPelaTela = true;
			params.fMP = fMP;
			params.nrSerieReserva = nrSerieReserva;
			params.codVend = codVend;
			params.ignorarValidacaoPrecoZero = !KitIndependenteHelper.isKitIndependente()
					&& SuporteKitHelper.isIgnorarValidacaoPrecoZeroMateriaPrima(nuNota);

			ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);
			// Only a positive requested price is applied; a null or zero price keeps the one from
			// inicializaProduto.
			if (vlrUnit != null && vlrUnit.doubleValue() > 0) {
				if (pui.isCalculaDesconto()) {
					// Caso calcule desconto, manda o preço do produto, com o
					// valor de desconto recalculado
					pui.setVlrUnit(pui.getVlrCus());
					BigDecimal vlrPercDesc = BigDecimal.ZERO;
					if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0) {
						// With cost 100 and requested price 90, the discount is (100 - 90) / 100 *
						// 100 = 10%, rounded to 6 places. A requested price above cost gives a
						// negative percentage. The zero check avoids dividing by zero and leaves
						// the discount at 0.
						vlrPercDesc = BigDecimalUtil.getRounded(pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX)
								.multiply(BigDecimalUtil.CEM_VALUE), 6);
					}
					pui.setPercDesc(vlrPercDesc);
                    // Gravação também do desconto no TGFDES
                    pui.setPercDescTGFDES(vlrPercDesc);
				} else {
					pui.setVlrUnit(vlrUnit);
				}
			}
			// Anything other than "S", including a missing attribute, becomes "N".
			pui.setProdutoAlternativo("S".equals(XMLUtils.getAttributeAsString(notaElem, "PRODUTOALTERNATIVO")) ? "S" : "N");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			cabVO.asDymamicVO("TipoOperacao");

			Map<String, String> nameExceptions = new HashMap<String, String>();
			// These fields are written to the NOTA element under the product-prefixed names.
			nameExceptions.put("decQtd", "Produto_DECQTD");
			nameExceptions.put("decVlr", "Produto_DECVLR");
			serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(pui, "NOTA", nameExceptions));
			if (centralItemNota.utilizaControle()) {
				serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(centralItemNota.getProdInfo(), "PRODUTO"));
			}

			if (centralItemNota.utilizaProdutoPorReferencia()) {
				Map infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(codProduto);
				Element refElem = new Element("REFERENCIA");
				XMLUtils.addAttributeElement(refElem, "referencia", infoProduto.get("REFERENCIA"));
				XMLUtils.addAttributeElement(refElem, "refforn", infoProduto.get("REFFORN"));
				XMLUtils.addAttributeElement(refElem, "descricao", infoProduto.get("DESCRICAO"));
				serviceCtx.getBodyElement().addContent(refElem);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirmar a nota.
	 */
	public FinalWrapper confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras) throws Exception {
		return confirmarNota(nuNota, bRegras, true);
	}

	public FinalWrapper confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras, boolean execAndCommit) throws Exception {
		JapeSession.SessionHandle hnd = null;

		FinalWrapper cabState = new FinalWrapper();
		try {
			hnd = JapeSession.open();

			// Set before confirming so the confirmation logic can read it in this session.
			JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web", isPedidoWeb());

			ServiceContext serviceCtx = ServiceContext.getCurrent();
			setupContext(serviceCtx);

			// When true, the confirmation runs in its own transaction with lock and redo; when
			// false, it runs in whatever transaction is already active, without locking here.
			if (execAndCommit) {
				cabState.setWrapperReference(confirmarNota(hnd, nuNota, bRegras));
			} else {
				cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
			}

			// Auxiliary documents are handled after the main confirmation in either mode; the
			// returned state still refers only to the main note.
			confirmarDocumentosAuxiliares(nuNota, bRegras, execAndCommit, hnd);
		} finally {
			JapeSession.close(hnd);
		}

		return cabState;
	}

	private PrePersistEntityState confirmarNota(final JapeSession.SessionHandle hnd, final BigDecimal nuNota, final BarramentoRegra bRegras)
			throws Exception {
		final FinalWrapper<PrePersistEntityState> cabState = new FinalWrapper();
		// The before-redo hook resets the rule bus, so a retried transaction does not pile its
		// messages and release requests on top of those left by the failed attempt.
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
			public void doWithTx() throws Exception {
				hnd.setTxBeforeRedoAction(new Runnable() {
					@Override
					public void run() {
						bRegras.reset();
					}
				});
				// The lock is taken inside the transaction, before confirming, so it is held for
				// the whole confirmation and taken again on each redo.
				LockTableUtils.lockNotaBD(nuNota);
				cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
			}
		});
		return (PrePersistEntityState) cabState.getWrapperReference();
	}

	/**
	 * Confirma, se configurado em sua Top de conferência, pedidos de complementação que seja gerado através da nota atual
	 * ou Nota de Devolução.
	 */
	private void confirmarDocumentosAuxiliares(BigDecimal nuNotaOrigem, BarramentoRegra bRegras, boolean execAndCommit, JapeSession.SessionHandle hnd)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaOrigem });
		// The origin is read back after confirmation; follow-up documents are confirmed only if it
		// actually reached STATUSNOTA "L".
		if ("L".equals(cabOrigemVO.asString("STATUSNOTA"))) {
			DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");
			DynamicVO configuracaoConfVO = topVO.asDymamicVO("ConfiguracaoConferencia");
			if (configuracaoConfVO == null) {
				return;
			}
			
			DynamicVO conferenciaVO = cabOrigemVO.asDymamicVO("CabecalhoConferencia");
			if (conferenciaVO == null) {
				return;
			}
			try {
				// A NUPEDCOMP that is null or zero means there is no complementary order.
				if (conferenciaVO.asBigDecimalOrZero("NUPEDCOMP").compareTo(BigDecimal.ZERO) != 0) {
					DynamicVO pedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") });
					if (!"L".equals(pedidoComplementarVO.asString("STATUSNOTA"))
							&& "S".equals(configuracaoConfVO.asString("PEDCOMPLCONFIRMADO"))) {
						// Set before each follow-up confirmation; the finally at the end of the
						// second block puts it back to "false".
						ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");
						processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
					}
				}
			} catch (Exception e) {
				// The cause is rethrown with the document number, keeping only its message.
				throw new Exception("Erro ao confirmar o pedido complementar " + conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") + ".\n" + e.getMessage());
			}

			try {
				if (conferenciaVO.asBigDecimalOrZero("NUNOTADEV").compareTo(BigDecimal.ZERO) != 0) {
					DynamicVO notaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { conferenciaVO.asBigDecimalOrZero("NUNOTADEV") });
					if (!"L".equals(notaDevolucaoVO.asString("STATUSNOTA"))
							&& "S".equals(configuracaoConfVO.asString("NOTADEVCONFIRMADA"))) {
						ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");

						processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
					}
				}
			} catch (Exception e) {
				throw new Exception("Erro ao confirmar a nota de devolução " + conferenciaVO.asBigDecimalOrZero("NUNOTADEV") + ".\n" + e.getMessage());
			} finally {
				ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "false");
			}
		}
	}

}

/*
 * Confirms a saved note header (CabecalhoNota) and runs the side effects of confirmation.
 * confirmarNota loads the header into a PrePersistEntityState through buildPrePersistState and
 * publishes flags in JapeSession. It then runs the BarramentoRegra before-rules, apportionment,
 * dynamic TOP rules and approval checks. Next it either folds certain tax rows into the note
 * totals when confirmation is blocked, or calls confirmaNota. confirmaNota numbers the note, fills
 * volumes and weights, updates stock and cash, calls STP_CONFIRMANOTA2, and then handles printing,
 * e-mail, EDI and history. Messages, approval requests and print requests all collect in the
 * shared bRegras bus, which the caller reads afterwards.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Stateless helper; every member is static and all work passes through the bus object and
 * JapeSession properties that the caller supplies.
 */
public class ConfirmacaoNotaHelper {
	/**
	 * Confirma uma nota. Se houver avisos e confirmarMesmoComAvisos for falso, a confirmacao e abortada.
	 * 
	 * @param nuNota
	 *            numero unico da nota a ser confirmada
	 * @param bRegras
	 *            BarramentoRegras
	 * @return PrePersistEntityState
	 * @throws Exception
	 */
	public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras, boolean confirmarMesmoComAvisos) throws Exception {
		// Delegates with simulacao false, so a real confirmation is attempted.
		return confirmarNota(nuNota, bRegras, confirmarMesmoComAvisos, false);
	}


	/**
	 * With simulacao true, neither branch under the check at 112 runs, so no tax folding and no
	 * confirmaNota happen. Before-rules, apportionment, dynamic rules and approval registration
	 * still run.
	 */
	public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras, boolean confirmarMesmoComAvisos, boolean simulacao) throws Exception {
		// These session flags are set before any rule runs and are not removed in this method, so
		// they stay set after it returns.
		JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.TRUE);
		JapeSession.putProperty("Wms.simula.confirmacao.nota", simulacao);
		// Throws IllegalArgumentException if the note has not been saved yet, before any rule has
		// run.
		PrePersistEntityState cabState = buildPrePersistState(nuNota);
		DynamicVO newCabVO = (DynamicVO) cabState.getNewVO();
		DynamicVO oldCabVO = (DynamicVO) cabState.getOldVO();
		
		//Guarda o VO antigo em uma propriedade da sessão
		JapeSession.putProperty("CabecalhoNota.confirmacao.vo.ant", oldCabVO);

		DynamicVO topVO = (DynamicVO) newCabVO.asDymamicVO("TipoOperacao");

		// Stored as a boolean, so a null COMPLEMENTO counts as false.
		JapeSession.putProperty("CabecalhoNota.nota.complemento", "S".equals(topVO.asString("COMPLEMENTO")));

		// At this point the new VO is still an unmodified clone of the old one, so before-rules
		// can compare both states.
		bRegras.executeBefore(cabState);

		// The property defaults to false, so apportionment runs unless a caller has marked this as
		// a billing note.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE)) {

			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			ccn.inicializaNota(newCabVO);

			ccn.processaRateio();

			bRegras.addMensagem(ccn.getMensagens());
		}

		// Writes the VO changed by before-rules and apportionment back to the entity, then rereads
		// it so every later step works on the persisted values.
		cabState.getEntity().setValueObject((EntityVO) cabState.getNewVO());

		newCabVO = (DynamicVO) cabState.getEntity().getValueObject();
		
		CACHelper helper = new CACHelper();
		helper.validaParceiroSefazSuframa(newCabVO);

		// Dynamic rules are keyed by table TGFCAB and evaluated with the TOP code and note value,
		// where a null VLRNOTA counts as zero; their approval requests join the bus list.
		RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.CONFIRMACAO);
		regrasDinamicas.setPk1(newCabVO.asBigDecimal("NUNOTA"));
		regrasDinamicas.executarRegrasDaTop(newCabVO.asBigDecimal("CODTIPOPER"), newCabVO.asBigDecimalOrZero("VLRNOTA"));

		bRegras.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());

		ValidaLocalNaTransferencia.validaItensNota(newCabVO);

		// A direct confirmation clears pending approvals for header and items and empties the bus
		// list. It also short-circuits the blocking test at 113, so unless this is a simulation,
		// it always goes on to confirmation.
		boolean ehConfirmacaoDireta = JapeSession.getPropertyAsBoolean("confirmacao.direta.nota", Boolean.FALSE);
		if (ehConfirmacaoDireta) {
			//Remove todas as SLs Pendentes, pois na confirmação direta, estas liberações serão ignoradas (ainda funciona se não houver SL).
			LiberacaoAlcadaHelper.removeSolicitacoesPendentes(newCabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			LiberacaoAlcadaHelper.removeSolicitacoesPendentes(newCabVO.asBigDecimal("NUNOTA"), "TGFITE");
			bRegras.getLiberacoesSolicitadas().clear();
		}

		// Rejected approvals are checked before the bus requests are registered as pending ones.
		LiberacaoAlcadaHelper.verificaLiberacoesReprovadas(newCabVO.asBigDecimal("NUNOTA"));

		LiberacaoAlcadaHelper.adicionaLiberacoesPendentes(newCabVO.asBigDecimal("NUNOTA"), bRegras.getLiberacoesSolicitadas());

		if (!simulacao) {
			// Confirmation is blocked by any requested approval, by pending budget approvals, or
			// by any message when warnings are not accepted. Example: one message with
			// confirmarMesmoComAvisos false blocks; the same message with true, and no approvals,
			// confirms.
			if (!ehConfirmacaoDireta && (!bRegras.getLiberacoesSolicitadas().isEmpty() || Metas.existeLibOrcamentoPendentes(newCabVO.asBigDecimal("NUNOTA")) || (!confirmarMesmoComAvisos && !bRegras.getMensagens().isEmpty()))) {

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// When blocked, untyped tax rows (DIGITADO 'N') at sequence 0 whose tax uses a
				// monthly base are folded into the note before being deleted.
				FinderWrapper finderImn = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'N' and Imposto->CALCBASEMENSAL = 'S' and this.SEQUENCIA = 0", new Object[] { newCabVO.asBigDecimal("NUNOTA") });
				Collection<?> outrosImpostos = dwfEntityFacade.findByDynamicFinder(finderImn);

				for (Iterator<?> ite = outrosImpostos.iterator(); ite.hasNext();) {
					PersistentLocalEntity outroImp = (PersistentLocalEntity) ite.next();
					DynamicVO outroImpVO = (DynamicVO) outroImp.getValueObject();

					// Header and financial rows are fetched again for each tax row found.
					Collection<PersistentLocalEntity> impostoCabVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[] { newCabVO.asBigDecimal("NUNOTA") }));
					Collection<PersistentLocalEntity> impostoFinVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { newCabVO.asBigDecimal("NUNOTA") }));

					for (PersistentLocalEntity impostoCabEntity : impostoCabVO) {
						DynamicVO impCabVO = (DynamicVO) impostoCabEntity.getValueObject();
						// The new value is the VLRNOTA held in newCabVO plus the tax value; for
						// example, 1000 plus a VALOR of 50 stores 1050.
						impCabVO.setProperty("VLRNOTA", newCabVO.asBigDecimal("VLRNOTA").add(outroImpVO.asBigDecimal("VALOR")));
						impostoCabEntity.setValueObject((EntityVO) impCabVO);
					}
					
					for (PersistentLocalEntity impostoFinEntity : impostoFinVO) {
						DynamicVO impFinVO = (DynamicVO) impostoFinEntity.getValueObject();
						// Each financial installment grows by the full tax value, so with two
						// installments and a VALOR of 50 each gains 50.
						impFinVO.setProperty("VLRDESDOB", impFinVO.asBigDecimal("VLRDESDOB").add(outroImpVO.asBigDecimal("VALOR")));
						impostoFinEntity.setValueObject((EntityVO) impFinVO);
					}
					
					outroImp.remove();
				}
			}else {
				// B2B mode is taken to be any session whose authenticated user carries a contact
				// code.
				boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;
				ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "confirmação helper before");
				// Captured before confirmaNota, so imprimirBoleto later sees the header as it
				// stood before confirmation.
				DynamicVO cabVO = (DynamicVO) cabState.getEntity().getValueObject();
				confirmaNota(cabState, bRegras, b2bMode);

				// confirmaNota and its stored procedure change rows in the database, so the new VO
				// is reloaded before the after-rules see it.
				cabState.refreshNewVO(EntityFacadeFactory.getDWFFacade());
				ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "confirmação helper after: " + cabState.getNewVO().asString("STATUSNOTA"));
				bRegras.executeAfter(cabState);

				// Boleto failures become bus messages instead of exceptions, so a printing error
				// does not undo the confirmation.
				if (!b2bMode && imprimirBoleto(cabVO)) {
					BoletoHelper boletoHelper = new BoletoHelper();
					try {
						// Defaults to false when the web-order flag was never set in the session.
						Boolean ehPedidoWeb = (Boolean) JapeSession.getProperty("CabecalhoNota.confirmacao.ehPedido.Web",false);
						boletoHelper.gerarBoletoPorNota(nuNota, ehPedidoWeb);
						bRegras.addImpressaoSolicitada(boletoHelper.getImpressoesSolicitadas());
					} catch (Exception e) {
						e.printStackTrace();
						bRegras.addMensagem("Erro ao imprimir: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
					}
				}
			}
		}
		// The note key is registered on the bus on every path, including simulation and blocked
		// confirmation.
		bRegras.getDadosBarramento().addPKEnvolvida((EntityPrimaryKey) cabState.getEntity().getPrimaryKey());
		return cabState;
	}
	
	/**
	 * Passes true, so warnings alone never block confirmation through this overload.
	 */
	public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras) throws Exception {
		return confirmarNota(nuNota, bRegras, true);
	}

	/**
	 * Obtem um <code>PrePersistEntityState</code> para uma nota
	 */
	public static PrePersistEntityState buildPrePersistState(BigDecimal nuNota) throws Exception {
		// The new VO is a clone, so later edits leave oldVO as the snapshot of the stored header.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		DynamicVO newVO = null;
		DynamicVO oldVO = null;
		PersistentLocalEntity entity = null;
		try {
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			oldVO = (DynamicVO) entity.getValueObject();
			newVO = (DynamicVO) oldVO.buildClone();
		} catch (FinderException e) {
			// A missing note surfaces as IllegalArgumentException rather than FinderException.
			throw new IllegalArgumentException("A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes da confirmação.");
		}
		return PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO, entity);
	}

	/**
	 * Confirmar nota. Irá somente atualizar o estoque, financeiro, imprimir a
	 * nota, gerar solicitações de liberação. Nao validará este estado em um
	 * after O status da nota pode ficar pendente.
	 */
	private static void confirmaNota(PrePersistEntityState cabState, BarramentoRegra bRegras, boolean b2bMode) throws Exception {
		DynamicVO cabVO = (DynamicVO) cabState.getEntity().getValueObject();
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

		boolean ehNFE = ComercialUtils.ehNFE(cabVO);
		boolean ehNFSe = ComercialUtils.ehNFSE(cabVO);
		boolean ehCTe = ComercialUtils.ehCTE(cabVO);

		// An NF-e that is not in DANFE-security confirmation only has its series validated here.
		// Every other case is numbered, except fiscal coupons, which get NUMNOTA zero.
		boolean ehDanfeSegurancaConfirmando = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgecom.centralnotas.danfe.seguranca.confirmando", Boolean.FALSE);
		if (ehNFE && !ehDanfeSegurancaConfirmando) {
			NFeUtils.validaSerie(cabVO.asString("SERIENOTA"));
		} else {
			if (!topVO.asBoolean("CUPOMFISCAL")) {
				// numerando a nota fiscal
				NumeracaoNotaHelper numHelpper = new NumeracaoNotaHelper();
				numHelpper.numerarNota(cabVO);
				bRegras.addMensagem(numHelpper.getMensagens());
			} else {
				cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			}
		}

		// Proceeds for non-electronic notes, or for NF-e/NFS-e whose TOP has VALIDADATA off. An
		// NF-e with VALIDADATA on reaches the throw at 365, after numbering has already run.
		if (!(ehNFE || ehNFSe) || (!topVO.asBoolean("VALIDADATA"))) {
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		    // Both helpers only change cabVO here; the assignment at 222 persists volumes and
		    // weights together.
		    atualizaQtdVol(cabVO, dwfEntityFacade);
		    atualizaPeso(cabVO, topVO, dwfEntityFacade);
		    cabState.getEntity().setValueObject((EntityVO) cabVO);

		    // A TIPATUALFIN of 'P' sends "S" to the procedure so all financial rows are generated
		    // as provisions.
		    String provisao = "N";
		    BigDecimal nuNota = (BigDecimal) cabVO.asBigDecimal("NUNOTA");
		    // financeiro
		    if ("P".equals(topVO.asString("TIPATUALFIN"))) {
			// gerando todos os financeiros como provisão
			provisao = "S";
		    }

		    // TIPMOV values C, O and E count as purchases.
		    boolean ehCompra = Arrays.asList(new String[] { "C", "O", "E" }).contains(cabVO.asString("TIPMOV"));
		    // Conditions are evaluated left to right, so the item query runs only when the
		    // parameter is on and the note is not a purchase; it therefore always uses the
		    // non-purchase TIPSUBST list.
		    if (MGECoreParameter.getParameterAsBoolean("com.usa.st.embutido.no.preco") && !ehCompra && temSustituicaoTributaria(nuNota, ehCompra) && !"D".equals(cabVO.asString("TIPMOV")) && !Arrays.asList(new String[] { "A", "B" }).contains(topVO.asString("CALCICMS"))) {
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.recalculaPrecosSubst(nuNota);
		    }
		    // atualizando estoque
		    EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
		    // Stock is updated first; any pending approval it returns ends confirmation early with
		    // a message, skipping cash, the procedure, printing, e-mail and history.
		    Collection<LiberacaoSolicitada> liberacoes = estoqueHelpper.atualizarEstoque(nuNota);

		    if (!liberacoes.isEmpty()) {
				boolean adicionarMensagem = false;
				for (Iterator<LiberacaoSolicitada> ite = liberacoes.iterator(); ite.hasNext();) {
				    LiberacaoSolicitada liberacao = (LiberacaoSolicitada) ite.next();
				    if (liberacao.isPendente()) {
					adicionarMensagem = true;
					bRegras.addLiberacaoSolicitada(liberacao);
				    }
				}
				if (adicionarMensagem) {
				    bRegras.addMensagem("Estoque insuficiente. Aguardando liberação.");
				    return;
				}
		    }

		    String tipoMovimento = cabVO.asString("TIPMOV");

		    // Substring test on the single-letter TIPMOV, matching C or O; expiry dates are
		    // validated only when the TOP's ATUALEST is 'E' for those types.
		    if ("C-O".indexOf(tipoMovimento) > -1 && "E".equals(topVO.asString("ATUALEST"))) {
			// verifica data válida do produto ao dar entrada.
			estoqueHelpper.validarDtVal(nuNota);
		    }
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();;
		    // Types P, V and E record the note value with multiplier one, while O, C and D record
		    // it with minus one; any other type records no cash movement.
		    if ("P-V-E".indexOf(tipoMovimento) > -1) {
			CaixaHelper.gravarMovimentoCaixa(nuNota, BigDecimal.ONE, null, "E", cabVO.asBigDecimal("VLRNOTA"), codUsuLogado);
		    } else if ("O-C-D".indexOf(tipoMovimento) > -1) {
			CaixaHelper.gravarMovimentoCaixa(nuNota, BigDecimal.ONE.negate(), null, "E", cabVO.asBigDecimal("VLRNOTA"), codUsuLogado);
		    }

		    JdbcWrapper jdbcWrapper = null;
		    try {
				// The session is opened here so the finders and the procedure share it, and it is
				// closed in finally even when the call fails.
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				
				// Parceiro com desconto especial: financeiros de desdobramento 'T' deixam de ser provisão
				boolean paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
				if (paramUsaDescontoEspecialParceiro) {
					DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
					BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
					// Any nonzero discount percentage, positive or negative, switches the 'T'
					// installments to non-provision.
					if (percDescEspecial.doubleValue() != 0) {
						Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL = 'T'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
						for (Iterator ite = financeiros.iterator(); ite.hasNext();) {
							PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
							DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
							finVO.setProperty("PROVISAO", "N");
							persistentFinanceiro.setValueObject((EntityVO) finVO);
						}
					}
				}
				// ICMS zeroing for Simples Nacional applies only to non-electronic notes, without
				// emission-type checks.
				if (!ehNFE && !ehNFSe && !ehCTe) {
					zerarIcmsDaNotaSimplesNacional(cabVO, false, dwfEntityFacade);
				}
				// so executa a proc se a nota nao esta liberada
				if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
					Connection conn = jdbcWrapper.getConnection();
					CallableStatement cstmt = conn.prepareCall("{call STP_CONFIRMANOTA2(?,?,?)}");
					cstmt.setBigDecimal(1, nuNota);
					cstmt.setString(2, provisao);
					cstmt.setBigDecimal(3, (BigDecimal) topVO.asBigDecimal("ATUALFIN"));
					cstmt.execute();
	
					// Both caches are cleared after the procedure, so later reads, such as
					// refreshNewVO in the caller, load the rows from the database.
					dwfEntityFacade.clearSessionCache("CabecalhoNota");
					dwfEntityFacade.clearSessionCache("Financeiro");
				}
		    } finally {
				if (jdbcWrapper != null) {
				    jdbcWrapper.closeSession();
				}
			}

		    // In B2B mode a TOP that prints, always or optionally, is rejected. This check comes
		    // after the procedure has already run, so the exception propagates out of
		    // confirmaNota.
		    if (b2bMode && ("S".equals(topVO.asString("EMITENOTA")) || "O".equals(topVO.asString("EMITENOTA")))) {
				throw new IllegalArgumentException("Não é possível a utilização de uma TOP configurada para impressão em modo B2B.");
		    } else if (!b2bMode && !ehNFE && !ehNFSe && "S".equals(topVO.asString("EMITENOTA"))) {
				ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
				impressaoNotaHelpper.inicializaNota(nuNota);
				try {
					impressaoNotaHelpper.imprimirNota();
					bRegras.addMensagem(impressaoNotaHelpper.getMensagens());
					bRegras.addImpressaoSolicitada(impressaoNotaHelpper.getImpressoesSolicitadas());
				} catch (Exception e) {
					e.printStackTrace();
					bRegras.addMensagem("Erro ao imprimir: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
				}
		    } else if (!b2bMode && !ehNFE && "O".equals(topVO.asString("EMITENOTA"))) {
				// Impressão opcional: sinaliza por um atributo do barramento
				bRegras.setAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional", Boolean.TRUE);
		    }
	
			// The additional note prints only when a numbering-control model exists and its
			// AUTOMATICO is 'S'; a null AUTOMATICO counts as empty and skips printing.
			if (!b2bMode && !ehNFE && !ehNFSe && "S".equals(topVO.asString("IMPNOTAADICIONAL"))) {
				DynamicVO controleNumeracaoVO = ImpressaoNotaHelpper.getModeloNotaAdicional(cabVO);
				if (controleNumeracaoVO != null && "S".equals(StringUtils.getNullAsEmpty(controleNumeracaoVO.asString("AUTOMATICO")))) {
					ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
					impressaoNotaHelpper.inicializaNota(nuNota);
					try {
						impressaoNotaHelpper.imprimirNotaAdicional();
						bRegras.addMensagem(impressaoNotaHelpper.getMensagens());
						bRegras.addImpressaoSolicitada(impressaoNotaHelpper.getImpressoesSolicitadas());
					} catch (Exception e) {
						e.printStackTrace();
						bRegras.addMensagem("Erro ao imprimir: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
					}
				}
			}
			
		    // E-mail goes out when the partner's setting is empty or 'A'. The EDI file is
		    // generated for every non-electronic note regardless of that setting.
		    if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO)) {
				String envioPedNotaParceiro = (String) cabVO.asDymamicVO("Parceiro").asString("ENVIPEDEMAILTOP");
				if (StringUtils.isEmpty(envioPedNotaParceiro) || "A".equals(envioPedNotaParceiro)) {
				
				    // CAC - Gerando email se necessario
				    EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
				    envioEmail.inicializaNota(nuNota);
				    envioEmail.enviarEmails();
				    bRegras.addMensagem(envioEmail.getMensagens());
				}
				// CAC - Gerando arquivo EDI se necessario
				CACHelper cacHelper = new CACHelper();
				ServiceContext ctx = ServiceContext.getCurrent();
				cacHelper.gerarArquivoEDI(Arrays.asList(new BigDecimal[] { nuNota }), ctx);
		    }

		    // CAC - gerando historico
			HistoricoPedidoHelper.registraHistoricoConfirmacao(cabVO.asBigDecimal("NUNOTA"));
		} else {
		    Boolean zerarNumTop = (Boolean) MGECoreParameter.getParameter("com.zerar.num.top");
		    // The label only changes the error text, picked by the global parameter.
		    String labelValidaData = zerarNumTop ? "(Reiniciar numeração)" : "(Reiniciar numeração por data)";
		    throw new IllegalArgumentException("TOPs de NF-e/NFS-e não podem ser configuradas para reiniciar a numeração " + labelValidaData);
		}
	}

	/**
	 * Zeroes ICMS on items only for non-coupon notes that use Simples Nacional and have no CSOSN
	 * 900. When validarTpEmis is true, each document type excludes its listed emission-type codes,
	 * and other types always update. Only items with BASEICMS above zero are changed, and five
	 * ICMS fields are set to zero on each.
	 */
	public static void zerarIcmsDaNotaSimplesNacional(DynamicVO notaVO, boolean validarTpEmis, EntityFacade dwfEntityFacade) throws Exception {
		boolean atualizar = false;
		
		if (!NFeUtils.ehCupomFiscal(notaVO) && temCalculoSimplesNacional(notaVO) && !ImpostosHelpper.temCSOSN900(notaVO, dwfEntityFacade)) {
			if (!validarTpEmis) {
				atualizar = true;
			}else {
				if (ComercialUtils.ehNFE(notaVO)) {
					int tpEmis = notaVO.asInt("TPEMISNFE");
					atualizar = (tpEmis != 2) && (tpEmis != 9);
				} else if (ComercialUtils.ehCTE(notaVO)) {
					atualizar = notaVO.asInt("TPEMISCTE") != 5;
				} else if (ComercialUtils.ehNFSE(notaVO)) {
					atualizar = notaVO.asInt("TPEMISNFSE") != NFSeHelpper.TIPO_EMISSAO_RPS;
				} else {
					atualizar = true;
				}
			}
			
			if (atualizar) {
				Collection<PersistentLocalEntity> itensEntityVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.BASEICMS > 0", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
				for (PersistentLocalEntity itemNotaEntity : itensEntityVO) {
					DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
					itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
					itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
					itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
					itemVO.setProperty("VLRREPRED", BigDecimal.ZERO);
					itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
					itemNotaEntity.setValueObject((EntityVO) itemVO);
				}
			}
		}
	}

	/**
	 * Runs only when the TOP asks for weights at confirmation and neither weight is manual. It
	 * fills PESO and PESOBRUTO from the first row of quePesoBruto.sql, loaded from
	 * ImpostosHelpper's resources.
	 */
	private static void atualizaPeso(DynamicVO notaVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
		if (topVO.asBoolean("CALCPESOCONFIRM")) {
			if (!"S".equals(notaVO.asString("PESOLIQUIMANUAL")) && !"S".equals(notaVO.asString("PESOBRUTOMANUAL"))) {
				JdbcWrapper jdbcWrapper = null;
				try {
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

					// The kit filter replaces the SQL placeholder; a null filter becomes empty, so
					// the placeholder is simply removed.
					String filtroKitComponente = StringUtils.getNullAsEmpty(ComercialUtils.getFiltroTipoImpressaoKit(notaVO, topVO, "ITE"));
					NativeSql quePeso = new NativeSql(jdbcWrapper);
					quePeso.loadSql(ImpostosHelpper.class, "quePesoBruto.sql");
					quePeso.setNamedParameter("NUNOTA", notaVO.asInt("NUNOTA"));
					StringUtils.replaceString("/* ${TIPO_IMPRESSAO_KIT} */", filtroKitComponente, quePeso.getSqlBuf(), false);

					ResultSet rset = quePeso.executeQuery();
					if (rset.next()) {
						if (!"S".equals(notaVO.asString("PESOLIQUIMANUAL"))) {
							notaVO.setProperty("PESO", rset.getBigDecimal("PESOLIQ"));
						}
						if(!"S".equals(notaVO.asString("PESOBRUTOMANUAL"))) {
							notaVO.setProperty("PESOBRUTO", rset.getBigDecimal("PESOBRUTO"));
						}
					}
				} finally {
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}
	}
	
	/**
	 * Only a zero QTDVOL is recomputed; a null or zero result becomes one. Example: a computed 0
	 * stores 1, while 2.7 has intValue 2, so 2.7 is stored as is.
	 */
	private static void atualizaQtdVol(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		if (cabVO.asInt("QTDVOL") == 0) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				BigDecimal qtdVol = ComercialUtils.getQtdVol(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade, jdbc);
				if (BigDecimalUtil.getValueOrZero(qtdVol).intValue() == 0) {
					qtdVol = BigDecimal.ONE;
				}
				cabVO.setProperty("QTDVOL", qtdVol);
				
				EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				// The header entity is looked up again by the VO's key, and the new volume count
				// is saved immediately.
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), dao.getPrimaryKeyFromValueObject(cabVO));
				cabEntity.setValueObject((EntityVO) cabVO);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * Verifica se a nota tem o cálculo do simples nacional
	 */
	private static boolean temCalculoSimplesNacional(DynamicVO cabVO) {
		// Requires the company to be a Simples Nacional optant. For C and O movements the partner
		// must also have SIMPLES 'S'; for example, a purchase from a non-Simples partner returns
		// false.
		DynamicVO empresaVO = (DynamicVO) cabVO.asDymamicVO("Empresa");
		DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
		boolean ehSimplesNacional = NFeUtils.ehEmpresaOptantePeloSimples(empresaVO);
		boolean parceiroEhSimples = "S".equals(parceiroVO.asString("SIMPLES"));

		if (ehSimplesNacional) {
			if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1 && !parceiroEhSimples) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A boleto is printed only when the note is neither NF-e nor NFS-e, both the TOP and the
	 * negotiation type have EMITEBOLETA 'S', and the TOP's TIPMOV is not 'F'.
	 */
	private static boolean imprimirBoleto(DynamicVO cabVO) {
		if (ComercialUtils.ehNFE(cabVO)) {
			return false;
		}
		
		if (ComercialUtils.ehNFSE(cabVO)) {
			return false;
		}
		
		if (!"S".equals(cabVO.asString("TipoOperacao.EMITEBOLETA"))) {
			return false;
		}
		
		if (!"S".equals(cabVO.asString("TipoNegociacao.EMITEBOLETA"))) {
			return false;
		}
		
		if ("F".equals(cabVO.asString("TipoOperacao.TIPMOV"))) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Returns true as soon as one item's product has a qualifying TIPSUBST; purchases also accept
	 * 'C'. The connection is closed in finally whether or not the query succeeds.
	 */
	private static boolean temSustituicaoTributaria(BigDecimal nuNota, boolean ehCompra) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		boolean result = false;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql sqlProd = new NativeSql(jdbcWrapper);
			sqlProd.appendSql("SELECT PRO.CODPROD ");
			sqlProd.appendSql("	FROM TGFPRO PRO ");
			sqlProd.appendSql("		INNER JOIN TGFITE ITE ON ITE.CODPROD = PRO.CODPROD ");
			sqlProd.appendSql("	WHERE ITE.NUNOTA = :NUNOTA ");
			if (ehCompra) {
				sqlProd.appendSql("	 AND PRO.TIPSUBST IN ('P','A','C') ");
			} else {
				sqlProd.appendSql("	 AND PRO.TIPSUBST IN ('P','A') ");
			}
			
			sqlProd.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = sqlProd.executeQuery();
			if (rset.next()) {
				result = true;
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return result;
	}
}

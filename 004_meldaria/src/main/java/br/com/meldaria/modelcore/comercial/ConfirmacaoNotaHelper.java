/*
 * Confirms a sales or purchase note identified by NUNOTA. It loads the header into a before/after
 * state, runs rule-bus hooks, apportionment, partner checks, dynamic rules and approval checks. It
 * then either blocks the confirmation or calls the private confirmaNota routine. That routine
 * numbers the note, updates volumes, weight, taxes, stock, cash flow and financials through the
 * STP_CONFIRMANOTA2 procedure, and triggers printing, e-mail, EDI and history. Much of the
 * coordination happens through JapeSession properties, and messages, approval requests and print
 * requests are collected in the BarramentoRegra passed in.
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
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LogByTransaction;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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
 * Stateless helper; every method is static and works on the note through the DWF entity facade and
 * native SQL.
 */
public class ConfirmacaoNotaHelper {
	
    /**
     * Confirma uma nota de Venda/Compra, provocando a execução da regra de negócios, atualização do estoque, geração
     * do financeiro, incremento da atualização financeira, etc.
     * 
     * @param confirmarMesmoComAvisos confirma a nota mesmo que existam mensagens de aviso
     * @throws Exception
     */
    public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras, boolean confirmarMesmoComAvisos) throws Exception {
      // Delegates with simulacao set to false, so the full confirmation runs, not only the
      // validation steps.
      return confirmarNota(nuNota, bRegras, confirmarMesmoComAvisos, false);
    }
    

    /**
     * When simulacao is true, every validation and approval step up to the approval check still
     * runs. The numbering, stock, financial and printing steps in the else branch are skipped, and
     * the primary key is still registered on the bus. A missing note fails in buildPrePersistState
     * with an IllegalArgumentException.
     */
    public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras, boolean confirmarMesmoComAvisos, boolean simulacao) throws Exception {
    	// These session flags are set before anything else so that entity listeners and helpers
    	// invoked further down can tell a confirmation, or a WMS simulation, is in progress.
    	JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.TRUE);
    	JapeSession.putProperty("Wms.simula.confirmacao.nota", simulacao);
    	
    	// oldVO is the stored header and newVO a clone of it, so later steps can change newVO
    	// while the original values stay available for comparison.
    	PrePersistEntityState cabState = buildPrePersistState(nuNota);
    	DynamicVO newCabVO = cabState.getNewVO();
    	DynamicVO oldCabVO = cabState.getOldVO();
    	
    	// Disponibiliza o VO antigo do cabeçalho na sessão
    	JapeSession.putProperty("CabecalhoNota.confirmacao.vo.ant",oldCabVO);
    	
    	// Verificando se é nota de complemento
    	DynamicVO topVO = newCabVO.asDymamicVO("TipoOperacao");
    	// The complement flag is true only when the operation type's COMPLEMENTO is exactly "S"; a
    	// null value counts as false.
    	JapeSession.putProperty("CabecalhoNota.nota.complemento", "S".equals(topVO.asString("COMPLEMENTO")));
    	
    	// Início/Preparação da confirmação de nota
    	bRegras.executeBefore(cabState);
    	
		// Rateio da nota pela central de notas
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE)) {
			// Apportionment runs unless the session marks this call as a billing note from the
			// notes centre; its messages are added to the bus and can later block confirmation.
			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			ccn.inicializaNota(newCabVO);
			ccn.processaRateio();
			bRegras.addMensagem(ccn.getMensagens());
		}
		
		
    	// Recalculates PIS/COFINS relief on the new VO before that VO is pushed into the entity.
    	CACHelper helper = new CACHelper();
    	helper.refazCalcPisCofinsDeson(cabState.getNewVO());
		
    	// Writes the recalculated VO into the entity and reads it back, so the following partner
    	// checks and rules see the entity's current value object.
    	cabState.getEntity().setValueObject((EntityVO) cabState.getNewVO());
    	newCabVO = (DynamicVO) cabState.getEntity().getValueObject();
    	
    	// Validação do parceiro junto à SEFAZ/SUFRAMA
	    helper.validaParceiroSefazSuframa(newCabVO);
	    
	    // Verificação cadastral do parceiro pessoa jurídica na ReceitaWS
	    DynamicVO parcVO = newCabVO.asDymamicVO("Parceiro");
	    // Only partners with TIPPESSOA "J" are checked against ReceitaWS. A result whose status is
	    // "ERROR" only adds a message; with confirmarMesmoComAvisos false, that message alone
	    // later prevents confirmation.
	    if ("J".equals(parcVO.asString("TIPPESSOA"))) {
		    CACHelper.ReceitaWsResult dados = helper.validaParceiroReceitaFederal(newCabVO);
		    if (dados != null && "ERROR".equals(dados.status)) {
		    	bRegras.addMensagem("Não foi possível realizar a verificação cadastral deste parceiro, " +
		    						"o serviço ReceitaWS está indisponível neste momento. " + (dados.message != null ? dados.message : ""));
		    }
	    }
    	
    	
    	// Runs the dynamic rules configured for TGFCAB confirmation, keyed by this note and its
    	// operation type and value. A null VLRNOTA is passed as zero. Any approval requests they
    	// create are added to the bus.
    	RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.CONFIRMACAO);
		regrasDinamicas.setPk1(newCabVO.asBigDecimal("NUNOTA"));
		regrasDinamicas.executarRegrasDaTop(newCabVO.asBigDecimal("CODTIPOPER"), newCabVO.asBigDecimalOrZero("VLRNOTA") );
		bRegras.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());
		
		ValidaLocalNaTransferencia.validaItensNota(newCabVO);
		
		// Runs before the approval gate, so FCI records are created even when the note ends up not
		// confirmed.
		atualizaFciProduto(newCabVO);
		
		// Se for uma confirmação direta por fora da regra, devem ser desconsideradas as liberacoes.
		boolean ehConfirmacaoDireta = JapeSession.getPropertyAsBoolean("confirmacao.direta.nota", Boolean.FALSE);
		// A direct confirmation discards pending approval requests for both header (TGFCAB) and
		// items (TGFITE) and empties the bus list, so the gate below cannot block on them.
		if (ehConfirmacaoDireta) {
			LiberacaoAlcadaHelper.removeSolicitacoesPendentes(newCabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			LiberacaoAlcadaHelper.removeSolicitacoesPendentes(newCabVO.asBigDecimal("NUNOTA"), "TGFITE");
			bRegras.getLiberacoesSolicitadas().clear();
		}
		
		// Rejected approvals are checked first; the requests still pending on the bus are then
		// recorded for this note.
		LiberacaoAlcadaHelper.verificaLiberacoesReprovadas(newCabVO.asBigDecimal("NUNOTA"));
		LiberacaoAlcadaHelper.adicionaLiberacoesPendentes(newCabVO.asBigDecimal("NUNOTA"), bRegras.getLiberacoesSolicitadas());
		
		if (!simulacao) {
			// Continuação da confirmação da nota
			boolean evitaConfirmacao = JapeSession.getPropertyAsBoolean("evita.confirmacao", Boolean.FALSE);
			
			// Se não for confirmação direta (fora da regra de negócio) e houver uma condição que evite a confirmação, a nota não é confirmada
			// (possibilidades: solicitações de liberação ou mensagens que não podem ser ignoradas)
			if (!ehConfirmacaoDireta && (evitaConfirmacao || !bRegras.getLiberacoesSolicitadas().isEmpty() || Metas.existeLibOrcamentoPendentes(newCabVO.asBigDecimal("NUNOTA")) || (!confirmarMesmoComAvisos && !bRegras.getMensagens().isEmpty()))) {
				
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				// Selects undigitised tax rows at header level (SEQUENCIA 0) whose tax has
				// CALCBASEMENSAL "S".
				FinderWrapper finderImn = new FinderWrapper("ImpostoNota",
						"this.NUNOTA = ? and this.DIGITADO = 'N' and Imposto->CALCBASEMENSAL = 'S' and this.SEQUENCIA = 0",
						new Object[]{newCabVO.asBigDecimal("NUNOTA")});
				// For each such tax, its VALOR is added to the header VLRNOTA (taken from
				// newCabVO) and to every financial installment's VLRDESDOB, and the tax row is
				// then removed. If no row matches, nothing changes.
				Collection<?> outrosImpostos = dwfEntityFacade.findByDynamicFinder(finderImn);
				Iterator<?> ite = outrosImpostos.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity outroImp = (PersistentLocalEntity) ite.next();
					DynamicVO outroImpVO = (DynamicVO) outroImp.getValueObject();
					
					Collection<PersistentLocalEntity> impostoCabVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
							"this.NUNOTA = ?", new Object[]{newCabVO.asBigDecimal("NUNOTA")}));
					
					Collection<PersistentLocalEntity> impostoFinVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
							"this.NUNOTA = ?", new Object[]{newCabVO.asBigDecimal("NUNOTA")}));
					
					for (PersistentLocalEntity impostoCabEntity : impostoCabVO) {
						DynamicVO impCabVO = (DynamicVO) impostoCabEntity.getValueObject();
						// The sum uses newCabVO's VLRNOTA as read at the start, not the value
						// written into the entity by a previous iteration.
						impCabVO.setProperty("VLRNOTA", newCabVO.asBigDecimal("VLRNOTA").add( outroImpVO.asBigDecimal("VALOR")  ));
						impostoCabEntity.setValueObject((EntityVO) impCabVO);
					}
					
					for (PersistentLocalEntity impostoFinEntity : impostoFinVO) {
						DynamicVO impFinVO = (DynamicVO) impostoFinEntity.getValueObject();
						
						LogByTransaction.addLog(
								String.valueOf( newCabVO.asBigDecimal("NUNOTA") ), 
								String.format("impostoFinEntity: NUFIN %s, PROVISAO %s, NUMNOTA %s ", 
										String.valueOf(impFinVO.asBigDecimal("NUFIN")), 
										impFinVO.asString("PROVISAO"), 
										String.valueOf(impFinVO.asBigDecimal("NUMNOTA"))));
						
						impFinVO.setProperty("VLRDESDOB", impFinVO.asBigDecimal("VLRDESDOB").add( outroImpVO.asBigDecimal("VALOR")  ));
						impostoFinEntity.setValueObject((EntityVO) impFinVO);
					}
					// Removing the tax row after folding its value in keeps it from being selected
					// again by the same finder on a later confirmation attempt.
					outroImp.remove();
				}
				
			} else {
				// B2B mode is detected by the authenticated session having a contact code; it
				// suppresses boleto and note printing, and confirmaNota rejects TOPs that emit
				// notes.
				boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;
				
				ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "confirmação helper before");
				LogByTransaction.addLog(
						String.valueOf( newCabVO.asBigDecimal("NUNOTA") ), 
						String.format("confirmação helper before: STATUSNOTA %s, NUMNOTA %s ", 
								newCabVO.asString("STATUSNOTA"), 
								String.valueOf(newCabVO.asBigDecimal("NUMNOTA"))) 
						);
				
				// The VO is captured before confirmaNota so imprimirBoleto later evaluates the
				// operation and negotiation settings already loaded on it.
				DynamicVO cabVO = (DynamicVO) cabState.getEntity().getValueObject();
				confirmaNota(cabState, bRegras, b2bMode);
				// Reloads the new VO, because confirmaNota and the stored procedure change
				// STATUSNOTA, NUMNOTA and other columns in the database.
				cabState.refreshNewVO(EntityFacadeFactory.getDWFFacade());
				
				ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "confirmação helper after: " + cabState.getNewVO().asString("STATUSNOTA"));
				LogByTransaction.addLog(
						String.valueOf( cabState.getNewVO().asBigDecimal("NUNOTA") ), 
						String.format("confirmação helper after: STATUSNOTA %s, NUMNOTA %s ", 
								cabState.getNewVO().asString("STATUSNOTA"), 
								String.valueOf(cabState.getNewVO().asBigDecimal("NUMNOTA"))) 
						);
				
				// Fim da confirmação
				bRegras.executeAfter(cabState);
				
				// Impressão do boleto
				if (!b2bMode && imprimirBoleto(cabVO)) {
					// A failure while generating the boleto is logged and turned into a bus
					// message, so the confirmation itself is not rolled back by a printing
					// problem.
					BoletoHelper boletoHelper = new BoletoHelper();
					try {
						// Defaults to false when no caller has marked the note as coming from a
						// web order.
						Boolean ehPedidoWeb = (Boolean) JapeSession.getProperty("CabecalhoNota.confirmacao.ehPedido.Web", Boolean.valueOf(false));
						boletoHelper.gerarBoletoPorNota(nuNota, ehPedidoWeb.booleanValue());
						bRegras.addImpressaoSolicitada(boletoHelper.getImpressoesSolicitadas());
					} catch (Exception e) {
						e.printStackTrace();
						bRegras.addMensagem("Erro ao imprimir: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
					}
				}
			}
		}
		// Registered on every path, including simulation and blocked confirmations, so the bus
		// always knows which header was involved.
		bRegras.getDadosBarramento().addPKEnvolvida((EntityPrimaryKey) cabState.getEntity().getPrimaryKey());
		
		return cabState;
    }


	/**
	 * Only purchase notes (TIPMOV "C") are handled. Each item with SEQUENCIA above zero whose
	 * product uses FCI control and that carries a CODFCI gets an active ControleFCI row, unless
	 * TGFMFCI already has one for that product, company, origin location and CONTROLE. Any
	 * exception is printed and swallowed, so FCI problems never stop the confirmation.
	 */
	public static void atualizaFciProduto(DynamicVO cabVO) {
		try {
			if ("C".equals(cabVO.asString("TIPMOV"))) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
				
				for (Iterator iterator = itens.iterator(); iterator.hasNext();) {
					DynamicVO iteVO = (DynamicVO) iterator.next();
					
					String tipContest = NativeSql.getString("TIPCONTEST", "TGFPRO", "CODPROD = :CODIGO", new Object[]{iteVO.asBigDecimal("CODPROD")});
				
					if (ComercialUtils.usaControleFCI(tipContest) && !StringUtils.isEmpty(iteVO.asString("CODFCI"))){
						
						Object[] params = new Object[] {iteVO.asBigDecimal("CODPROD"),iteVO.asBigDecimal("CODEMP"),iteVO.asInt("CODLOCALORIG"),iteVO.asString("CONTROLE")};
						
						// Counts the existing rows; a null count is treated as zero, so a new
						// ControleFCI row is created.
						Boolean existeTGFMFCI = (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFMFCI", "CODPROD = :CODIGO AND CODEMP = :EMPRESA AND CODLOCAL = :CODLOCAL AND CONTROLE = :CONTROLE", params)).intValue() > 0);
						
						
						if (!existeTGFMFCI) {
							DynamicVO fciVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleFCI");
							fciVO.setProperty("CODPROD", iteVO.asBigDecimal("CODPROD"));
							fciVO.setProperty("CODEMP", iteVO.asBigDecimal("CODEMP"));
							fciVO.setProperty("CODLOCAL", iteVO.asBigDecimal("CODLOCALORIG"));
							fciVO.setProperty("CONTROLE", iteVO.asString("CONTROLE"));
							fciVO.setProperty("CODFCI", iteVO.asString("CODFCI"));
							fciVO.setProperty("ATIVO","S");
							
							final EntityDAO dao = dwfEntityFacade.getDAOInstance("ControleFCI");
							dwfEntityFacade.createEntity(dao.getEntityName(), (EntityVO) fciVO);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shortest overload: confirms even when warning messages exist and never simulates.
	 */
	public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras) throws Exception {
		return confirmarNota(nuNota, bRegras, true);
	}


    /**
     * Loads the header by primary key and pairs the stored VO with a clone of it. A
     * FinderException becomes a registered IllegalArgumentException stating the note must be saved
     * before confirmation.
     */
    public static PrePersistEntityState buildPrePersistState(BigDecimal nuNota) throws Exception {
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
	
	    DynamicVO newVO = null;
	    DynamicVO oldVO = null;
		PersistentLocalEntity entity = null;
		
		try {
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			oldVO = (DynamicVO) entity.getValueObject();
			newVO = oldVO.buildClone();
		} catch (FinderException e) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01520", new IllegalArgumentException(
					"A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes da confirmação."));
		}
	
	    return PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO, entity);
    }


    /**
     * Runs the real confirmation and must only be called after the approval gate in confirmarNota.
     * The order matters: numbering and volume/weight first, then entity update, taxes, stock,
     * cash, the financial procedure, printing, notifications and history. An early return after
     * insufficient stock skips everything from cash flow onwards.
     */
    private static void confirmaNota(PrePersistEntityState cabState, BarramentoRegra bRegras, boolean b2bMode) throws Exception {
		// Numerando a nota
		DynamicVO cabVO = (DynamicVO) cabState.getEntity().getValueObject();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		cabVO.asDymamicVO("TipoNegociacao");
	
		boolean ehNFE = ComercialUtils.ehNFE(cabVO);
		boolean ehNFSe = ComercialUtils.ehNFSE(cabVO);
		boolean ehCTe = ComercialUtils.ehCTE(cabVO);
		boolean ehNFCom = ComercialUtils.ehNFCom(cabVO);
		
		// Session flag read from JapeSessionContext with false as default; when true, the series
		// validation branch is skipped and the numbering branch may apply instead.
		boolean ehDanfeSegurancaConfirmando = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgecom.centralnotas.danfe.seguranca.confirmando", Boolean.FALSE); 
		
		// Series validation replaces numbering only when both document checks are true and no
		// security DANFE confirmation is running. Otherwise, non-coupon TOPs are numbered by
		// NumeracaoNotaHelper, and coupon-fiscal TOPs get NUMNOTA zero.
		if (ehNFE && ehNFCom && !ehDanfeSegurancaConfirmando) {
			DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
			NFeUtils.validaSerie(cabVO.asString("SERIENOTA"), empresaVO.asString("CGC"), topVO.asInt("CODMODDOC"));
		} else if (!topVO.asBoolean("CUPOMFISCAL")) {
			NumeracaoNotaHelper numHelpper = new NumeracaoNotaHelper();
			numHelpper.numerarNota(cabVO);
			bRegras.addMensagem(numHelpper.getMensagens());
		} else {
			// Em TOP de cupom fiscal o NUMNOTA é sempre 0
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}
		
		// Electronic documents (NF-e, NFCom, NFS-e) may not use a TOP with VALIDADATA. The error
		// text picks its label from the com.zerar.num.top parameter. This check runs after
		// numbering has already changed the VO.
		if ( (ehNFE || ehNFCom || ehNFSe) && topVO.asBoolean("VALIDADATA")) {
			Boolean zerarNumTop = (Boolean) MGECoreParameter.getParameter("com.zerar.num.top");
			String labelValidaData = zerarNumTop ? "(Reiniciar numeração)" : "(Reiniciar numeração por data)";

			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01521",
					new IllegalArgumentException(
							"TOPs de NF-e/NFS-e não podem ser configuradas para reiniciar a numeração " + labelValidaData));
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Atualiza quantidade de volumes e peso
		atualizaQtdVol(cabVO, dwfEntityFacade);
		atualizaPeso(cabVO, topVO, dwfEntityFacade);
		
		// Atualiza a entidade com o conteúdo do VO utilizado
		cabState.getEntity().setValueObject((EntityVO) cabVO);
		
		String provisao = "N";
	
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		
		// The provision flag sent to the procedure is "S" only when the TOP's TIPATUALFIN is "P";
		// every other value yields "N".
		if ("P".equals(topVO.asString("TIPATUALFIN"))) {
			provisao = "S";
		}
	
		// TIPMOV "C", "O" and "E" are treated as purchases here. Those notes skip the embedded-ST
		// price recalculation and receive the INSS calculation instead.
		boolean ehCompra = Arrays.asList("C", "O", "E").contains(cabVO.asString("TIPMOV"));
		
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		
		// Recalcula os preços com substituição tributária embutida (fora de compras e devoluções)
		if (!ehCompra && !Arrays.asList("A","B").contains(topVO.asString("CALCICMS")) && !"D".equals(cabVO.asString("TIPMOV")) && MGECoreParameter.getParameterAsBoolean("com.usa.st.embutido.no.preco") && temSustituicaoTributaria(nuNota, ehCompra)) {
			impostosHelpper.recalculaPrecosSubst(nuNota);
		}

		// Cálculo de INSS
		if (ehCompra) {
			impostosHelpper.calcularINSS(nuNota);
			// Atualiza o INSS retido no financeiro
			atualizarInssRetidoFinanceiro(nuNota);
		}
			
		// Atualiza estoque
		EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
		// Stock update returns approval requests. Only the pending ones are moved to the bus, and
		// a single pending one stops the confirmation right after logging and the
		// insufficient-stock message.
		Collection<LiberacaoSolicitada> liberacoes = estoqueHelpper.atualizarEstoque(nuNota);
		
		if (!liberacoes.isEmpty()) {
			boolean adicionarMensagem = false;
			for ( Iterator<LiberacaoSolicitada> ite = liberacoes.iterator(); ite.hasNext();) {
				LiberacaoSolicitada liberacao = ite.next();
				if (liberacao.isPendente()) {
					adicionarMensagem = true;
					bRegras.addLiberacaoSolicitada(liberacao);
				}
			}
			
			if (adicionarMensagem) {
	    		LogByTransaction.addLog(
	    				String.valueOf( nuNota ), 
	    				"Estoque insuficiente. Aguardando liberação." );
				bRegras.addMensagem("Estoque insuficiente. Aguardando liberação.");
				return;
			}
		}
		
		String tipoMovimento = cabVO.asString("TIPMOV");
		// Expiry dates are validated only for TIPMOV "C", "O" or "Q" when the TOP's ATUALEST is
		// "E".
		if ("C-O-Q".indexOf(tipoMovimento) > -1 && "E".equals(topVO.asString("ATUALEST"))) {
			estoqueHelpper.validarDtVal(nuNota);
		}
		
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		
		// Inclui movimentação no fluxo de caixa
		if ("P-V-E".indexOf(tipoMovimento) > -1) {
			CaixaHelper.gravarMovimentoCaixa(nuNota, BigDecimal.ONE, null, "E", cabVO.asBigDecimal("VLRNOTA"), codUsuLogado);
		} else if ("O-C-D".indexOf(tipoMovimento) > -1) {
			CaixaHelper.gravarMovimentoCaixa(nuNota, BigDecimal.ONE.negate(), null, "E", cabVO.asBigDecimal("VLRNOTA"), codUsuLogado);
		}
		
		// Links administrative/judicial processes only for NF-e or NFCom documents, before the
		// financial procedure runs.
		if (ehNFE || ehNFCom) {
			vincularProcessoAdministrativoJudicial(cabVO, dwfEntityFacade);
		}
			
		// Chama a stored procedure de atualização financeira
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// This session stays open for the special-discount update, the ICMS zeroing, the
			// procedure call and the post-confirmation service. It is closed in the finally block
			// even when one of them throws.
			jdbcWrapper.openSession();
			
			boolean paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
			if(paramUsaDescontoEspecialParceiro){
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
				
				// With the special partner discount parameter on and a non-zero PERCDESCESPECIAL,
				// financial rows with DESDOBDUPL "T" are marked as non-provisional before the
				// procedure runs.
				if(percDescEspecial.doubleValue() != 0d){
					
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
							"this.NUNOTA = ? AND this.DESDOBDUPL = 'T'",
							new Object[]{cabVO.asBigDecimal("NUNOTA")}));
					
					for ( Iterator ite = financeiros.iterator(); ite.hasNext(); ) {
						PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
						DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
						finVO.setProperty("PROVISAO", "N");
						persistentFinanceiro.setValueObject((EntityVO) finVO);
					}
				}
			}
	
			LogByTransaction.addLog(
					String.valueOf( nuNota ), 
					String.format("ehNFE %s, ehNFSe %s, ehCTe %s, Tipmov %s, AtualEst %s, Provisao %s",
							String.valueOf( ehNFE ),
							String.valueOf( ehNFSe ),
							String.valueOf( ehCTe ),
							cabVO.asString("TIPMOV"),
							topVO.asString("ATUALEST"),
							provisao ));
			// ICMS is zeroed for Simples Nacional only on non-electronic documents, and
			// validarTpEmis false skips the emission-type checks.
			if (!ehNFE && !ehNFCom && !ehNFSe && !ehCTe) {
				zerarIcmsDaNotaSimplesNacional(cabVO, false, dwfEntityFacade);
			}
			ProcessaIntegracaoVendaMais.antesConfirmacaoNota(cabVO);
			
			
			// A note whose STATUSNOTA is "L" is not passed to the procedure again; the cache
			// clearing and the forced provision update are skipped with it.
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				
				LogByTransaction.addLog(
						String.valueOf(nuNota ), 
						String.format( "Chamado STP_CONFIRMANOTA2(%s, %s, %s) ", 
								String.valueOf( nuNota ), 
								provisao, 
								String.valueOf( topVO.asBigDecimal("ATUALFIN") )));
				
				
				Connection conn = jdbcWrapper.getConnection();
				// Procedure arguments in order: note number, provision flag "S" or "N", and the
				// TOP's ATUALFIN value.
				CallableStatement cstmt = conn.prepareCall("{call STP_CONFIRMANOTA2(?,?,?)}");
				cstmt.setBigDecimal(1, nuNota);
				cstmt.setString(2, provisao);
				cstmt.setBigDecimal(3, topVO.asBigDecimal("ATUALFIN"));
				cstmt.execute();
				
				System.out.println("[ConfirmacaoNotaHelper: Chamado STP_CONFIRMANOTA2 - NUNOTA: " + nuNota + " - ATUALFIN: " + topVO.asBigDecimal("ATUALFIN") + " - PROVISAO: " + provisao + "]");
								
				// When this parameter is on, the provision flag is forced on financial rows whose
				// DESDOBDUPL is null or anything other than "K", "F" or "T".
				if (MGECoreParameter.getParameterAsBoolean("fin.forca.atualizacao.provisao.confirmacao.nota")) {
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
							"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR (this.DESDOBDUPL <> 'K' AND this.DESDOBDUPL <> 'F' AND this.DESDOBDUPL <> 'T'))",
							new Object[]{nuNota}));
					
					for ( Iterator ite = financeiros.iterator(); ite.hasNext(); ) {
						PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
						DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
						finVO.setProperty("PROVISAO", provisao);
						persistentFinanceiro.setValueObject((EntityVO) finVO);
					}
				}
				
				// The procedure changed header and financial rows outside the entity layer, so
				// their session caches are cleared before later reads such as refreshNewVO.
				dwfEntityFacade.clearSessionCache("CabecalhoNota");
				dwfEntityFacade.clearSessionCache("Financeiro");
			}
			
			// When call services are enabled, POS_CONFIRMACAO receives NUNOTA as its only
			// parameter, at index 0.
			if (CallServiceExecutor.isCallServices()) {
				int i = 0;
				CallServiceExecutor executor = new CallServiceExecutor();
				executor.addParam("S", i++, "NUNOTA", nuNota);
				executor.call("POS_CONFIRMACAO");
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	
		// B2B confirmation is refused for TOPs with EMITENOTA "S" or "O". The refusal happens
		// after the procedure has already been called in this same flow.
		if (b2bMode && ("S".equals(topVO.asString("EMITENOTA")) || "O".equals(topVO.asString("EMITENOTA")))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01522",
					new IllegalArgumentException(
							"Não é possível a utilização de uma TOP configurada para impressão em modo B2B."));
		}
		
	  	// Impressão da nota
		if (!b2bMode && !ehNFE && !ehNFSe && !ehNFCom && "S".equals(topVO.asString("EMITENOTA")) && !ComercialUtils.ehModeloDocumentoFiscalCF_SAT(cabVO)) {
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.inicializaNota(nuNota);
			try {
				impressaoNotaHelpper.imprimirNota();
				bRegras.addMensagem(impressaoNotaHelpper.getMensagens() );
				bRegras.addImpressaoSolicitada(impressaoNotaHelpper.getImpressoesSolicitadas());
			} catch (Exception e) {
				e.printStackTrace();
				bRegras.addMensagem("Erro ao imprimir: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
			}
		} else if (!b2bMode && (ehNFE || ehNFCom) && "O".equals(topVO.asString("EMITENOTA"))) {
			// For NF-e/NFCom with EMITENOTA "O", nothing is printed here; a bus attribute marks
			// printing as optional for the caller.
			bRegras.setAttribute(ImpressaoNotaHelpper.class.getName() + ".Impressao.Opcional", Boolean.TRUE);
		}
		
	  	// Impressão da nota adicional
		if (!b2bMode && !ehNFE && !ehNFSe && "S".equals(topVO.asString("IMPNOTAADICIONAL"))) {
			// The additional note is printed only if a numbering-control model exists for it and
			// its AUTOMATICO is "S"; a null model or flag skips printing.
			DynamicVO controleNumeracaoVO = ImpressaoNotaHelpper.getModeloNotaAdicional(cabVO);
			if ((controleNumeracaoVO != null) && ("S".equals(StringUtils.getNullAsEmpty(controleNumeracaoVO.asString("AUTOMATICO"))))) {
				ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
				impressaoNotaHelpper.inicializaNota(nuNota);
				try {
					impressaoNotaHelpper.imprimirNotaAdicional();
					bRegras.addMensagem(impressaoNotaHelpper.getMensagens() );
					bRegras.addImpressaoSolicitada(impressaoNotaHelpper.getImpressoesSolicitadas());
				} catch (Exception e) {
					e.printStackTrace();
					bRegras.addMensagem("Erro ao imprimir: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
				}
			}
		}
		
		// Envio de e-mails e EDI (não executa para NF-e, NFS-e, CT-e e NFCom)
		if (!ehNFE && !ehNFSe && !ehCTe && !ehNFCom) {
			String envioPedNotaParceiro = cabVO.asDymamicVO("Parceiro").asString("ENVIPEDEMAILTOP");
			// E-mails go out when the partner's ENVIPEDEMAILTOP is empty or "A". EDI generation
			// runs for every non-electronic note regardless of that flag.
			if (StringUtils.isEmpty(envioPedNotaParceiro) || "A".equals(envioPedNotaParceiro)) {
				EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
				envioEmail.inicializaNota(nuNota);
				envioEmail.enviarEmails();
				bRegras.addMensagem(envioEmail.getMensagens() );
			}
			// ENVIO EDI
			CACHelper cacHelper = new CACHelper();
			ServiceContext ctx = ServiceContext.getCurrent();
			cacHelper.gerarArquivoEDI(java.util.Arrays.asList(nuNota), ctx );
		}
			
		//Insere historico do pedido na confirmação
		HistoricoPedidoHelper.registraHistoricoConfirmacao(cabVO.asBigDecimal("NUNOTA"));		
		
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		// Read through the partner's city; when that flag is set for an NFS-e, every item must
		// share one unit price.
		boolean infQtdVlrUniJson = parceiroVO.asBoolean("Cidade.INFQTDVLRUNIJSON");
		if ( infQtdVlrUniJson && ehNFSe  ) {
			JdbcWrapper jdbc = null;
	        NativeSql nSql = null;
	        ResultSet rSet = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	       	 	nSql = new NativeSql(jdbc);
	       	 	// Groups items by VLRUNIT and answers "S" when there is more than one group. For
	       	 	// example, prices 10, 10 and 12 form two groups, giving "S" and the exception
	       	 	// below.
	       	 	nSql.appendSql("SELECT CASE WHEN COUNT(VLRUNI) > 1 THEN 'S' ELSE 'N' END AS CONT ");
	       	 	nSql.appendSql("FROM (SELECT VLRUNIT AS VLRUNI, COUNT(VLRUNIT) AS CONTDO FROM TGFITE WHERE NUNOTA = :NUNOTA GROUP BY VLRUNIT) FRM ");

	       	 	nSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
	       	 	rSet = nSql.executeQuery();
	       	 	
	       	 	if (rSet.next() && "S".equals(rSet.getString("CONT"))) {
	       	 		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01520",
	  	 					new IllegalArgumentException(
	  	 							"Quando na tela Cidades - aba NFSe - a opção \"Enviar quantidade e valor unitário no Json\" estiver ativa, não é possível confirmar NFSe com valores unitários diferentes."));
	       	 	}
			} finally {
				JdbcUtils.closeResultSet(rSet);
		        NativeSql.releaseResources(nSql);
		        JdbcWrapper.closeSession(jdbc);
			}
		}
	}

    /**
     * Recomputes INSS for every financial row of the note using a calculator built from the stored
     * header. Each value is rounded to scale 4 with null treated as zero, and only rows whose
     * result is positive are written back.
     */
    private static void atualizarInssRetidoFinanceiro(BigDecimal nuNota) throws Exception {
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	final CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota }));
    	
    	BigDecimal vlrInss = BigDecimal.ZERO;
    	
    	// Calcula o INSS nos desdobramentos
    	Collection<PersistentLocalEntity> impostoFinVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
                "this.NUNOTA = ?", new Object[]{nuNota}));
        
        for ( Iterator<PersistentLocalEntity> ite = impostoFinVO.iterator(); ite.hasNext(); ) {
            PersistentLocalEntity impostoFinEntity = (PersistentLocalEntity) ite.next();
            DynamicVO impFinVO = (DynamicVO) impostoFinEntity.getValueObject(); 
            impFinVO.setAceptTransientProperties(true);
    
            vlrInss = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(calculoInssIrpf.calculaINSS(impFinVO)), 4);   
            impFinVO.setProperty("VLRINSS", vlrInss);
            
            if (impFinVO.asBigDecimalOrZero("VLRINSS").compareTo(BigDecimal.ZERO) > 0) {
                impostoFinEntity.setValueObject((EntityVO) impFinVO);
            }
            
        }
    	
	}

	/**
	 * Zeroes ICMS base, value, rates and reduced-base values on items with BASEICMS above zero.
	 * The conditions are: not a fiscal coupon, Simples Nacional applies, no CSOSN 900, and for a
	 * purchase the company must not have GERLIVICMSEMPSN set.
	 */
	public static void zerarIcmsDaNotaSimplesNacional(DynamicVO notaVO, boolean validarTpEmis, EntityFacade dwfEntityFacade) throws Exception {
		boolean atualizar = false;
		// TIPMOV "C", "O" or "E" makes this a purchase for the company book-keeping exception.
		boolean ehCompra = "C-O-E".indexOf(notaVO.asString("TIPMOV")) != -1;
		
		// Não zera em cupom fiscal, nem quando o CSOSN for 900
		if (!NFeUtils.ehCupomFiscal(notaVO) && temCalculoSimplesNacional(notaVO) && (!ehCompra || !notaVO.asBoolean("Empresa.EmpresaFinanceiro.GERLIVICMSEMPSN"))
			&& !ImpostosHelpper.temCSOSN900(notaVO, dwfEntityFacade)) {
			// Without emission-type validation every matching note is zeroed. With it, an NF-e
			// with TPEMISNFE 2 or 9, a CT-e with TPEMISCTE 5 or an NFS-e issued as RPS keeps its
			// ICMS; for example, an NF-e with TPEMISNFE 1 is zeroed.
			if (!validarTpEmis) {
				atualizar = true;
			} else if(ComercialUtils.ehNFE(notaVO)){
				int tpEmis = notaVO.asInt("TPEMISNFE");
				atualizar = !(tpEmis == 2 || tpEmis == 9);
			} else if(ComercialUtils.ehCTE(notaVO)){
				atualizar = !(notaVO.asInt("TPEMISCTE") == 5);
			} else if(ComercialUtils.ehNFSE(notaVO)) {
				atualizar = notaVO.asInt("TPEMISNFSE") != NFSeHelpper.TIPO_EMISSAO_RPS.intValue();
			} else {
				atualizar = true; //Se nao for NFE, CTE ou NFSE entao pode colocar os valores como zero
			}
			if (atualizar) {
				
				Collection<PersistentLocalEntity> itensEntityVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.BASEICMS > 0", new Object[]{notaVO.asBigDecimal("NUNOTA")}));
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
	 * Weight is recalculated only when the TOP's CALCPESOCONFIRM is set and neither net nor gross
	 * weight was entered manually; the result is written to cabVO, which the caller then pushes to
	 * the entity.
	 */
	private static void atualizaPeso(DynamicVO notaVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
		if (topVO.asBoolean("CALCPESOCONFIRM") && !"S".equals(notaVO.asString("PESOLIQUIMANUAL")) && !"S".equals(notaVO.asString("PESOBRUTOMANUAL"))) {
			JdbcWrapper jdbcWrapper = null;
			try  {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				String filtroKitComponente = StringUtils.getNullAsEmpty(ComercialUtils.getFiltroTipoImpressaoKit(notaVO, topVO, "ITE"));
				NativeSql quePeso = new NativeSql(jdbcWrapper);
				quePeso.loadSql(ImpostosHelpper.class, "quePesoBruto.sql");
				quePeso.setNamedParameter("NUNOTA", notaVO.asInt("NUNOTA"));
				// The kit-printing filter is spliced into the loaded SQL at its placeholder
				// comment; an empty filter leaves the query unchanged.
				StringUtils.replaceString("/* ${TIPO_IMPRESSAO_KIT} */", filtroKitComponente, quePeso.getSqlBuf(), false);
				
				ResultSet rset = quePeso.executeQuery();
				// With no result row, PESO and PESOBRUTO keep their previous values.
				if (rset.next()) {
					if (!"S".equals(notaVO.asString("PESOLIQUIMANUAL"))) {
						notaVO.setProperty("PESO", rset.getBigDecimal("PESOLIQ"));
					}
					
					if (!"S".equals(notaVO.asString("PESOBRUTOMANUAL"))) {
						notaVO.setProperty("PESOBRUTO", rset.getBigDecimal("PESOBRUTO") );
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

	}

	// Atualiza a quantidade de volumes quando não informada na nota
	private static void atualizaQtdVol(final DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		// Runs only when QTDVOL is zero. A computed volume of null or zero becomes 1, so a
		// confirmed note never carries zero volumes from this path, and the value is saved
		// straight to the header entity.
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
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), dao.getPrimaryKeyFromValueObject(cabVO));
				cabEntity.setValueObject((EntityVO) cabVO);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

	}


	/**
	 * Loads the note into a fresh ImpostosHelpper and asks it whether the Simples Nacional
	 * calculation applies.
	 */
	private static boolean temCalculoSimplesNacional(DynamicVO cabVO) throws Exception {
		ImpostosHelpper helper = new ImpostosHelpper();
		helper.carregarNota(cabVO);
		return helper.temCalculoSimplesNacional();
	}

	/**
	 * A boleto is issued only when the note is neither NF-e nor NFS-e, both the operation type and
	 * the negotiation type have EMITEBOLETA "S", and the TOP's TIPMOV is not "F".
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
     * Returns true as soon as one item's product has a matching TIPSUBST. Purchases also accept
     * "C". The only call here is guarded by !ehCompra, so it always uses "P" and "A".
     */
    private static boolean temSustituicaoTributaria(BigDecimal nuNota, boolean ehCompra) throws Exception {
    	JdbcWrapper jdbcWrapper = null;
        boolean result = false;
        try {
        	jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        	NativeSql sqlProd = new NativeSql(jdbcWrapper);
        	sqlProd.appendSql("SELECT PRO.CODPROD ");
        	sqlProd.appendSql("\tFROM TGFPRO PRO ");
        	sqlProd.appendSql("\t\tINNER JOIN TGFITE ITE ON ITE.CODPROD = PRO.CODPROD ");
        	sqlProd.appendSql("\tWHERE ITE.NUNOTA = :NUNOTA ");
        	if (ehCompra) {
        		sqlProd.appendSql("\t AND PRO.TIPSUBST IN ('P','A','C') ");
        	} else {
        		sqlProd.appendSql("\t AND PRO.TIPSUBST IN ('P','A') ");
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
    
    /**
     * Verifica se existe alguma conferência na nota para liberar a confirmação
     */
    public static boolean verificaConfComercial(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        boolean temConfComercial = false;
        
        try {
        	jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sqlProd = new NativeSql(jdbcWrapper);
            
            sqlProd.appendSql(" " +
            		"SELECT 1 FROM TGFCAB CAB  " +
            		"INNER JOIN TGFTOP FTOP ON (FTOP.CODTIPOPER = CAB.CODTIPOPER AND FTOP.DHALTER = CAB.DHTIPOPER)  " +
            		"INNER JOIN TGFCCO CCO ON (CCO.NUCCO = FTOP.NUCCO)  " +
            		"WHERE CAB.NUNOTA = :NUNOTA ");
            sqlProd.appendSql( " AND (CCO.APRESFILASEMPRE = 'S' " );
            sqlProd.appendSql("\t\tOR EXISTS( SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = CAB.NUNOTA  ");
            sqlProd.appendSql("\t\t\t\t\t\tAND (ITE.PENDENTE = 'S' OR CCO.MOMENTOCONFERENCIA = 'C') ");
            sqlProd.appendSql("\t\t\t\t\t\tAND (EXISTS( SELECT 1 FROM TGFPRO PROD WHERE (PROD.EXCLUIRCONF IS NULL OR PROD.EXCLUIRCONF = 'N')  ");
            sqlProd.appendSql("\t\t\t\t\t\t\t\t\t\tAND PROD.CODPROD = ITE.CODPROD  ");
            sqlProd.appendSql("\t\t\t\t\t\t\t\t\t) ");
            sqlProd.appendSql("\t\t\t\t\t\t\t) ");
            sqlProd.appendSql("\t\t\t\t) ");
            sqlProd.appendSql("\t)  ");
            sqlProd.appendSql(" AND ( ");
            sqlProd.appendSql("\t\t(CCO.MOMENTOCONFERENCIA = 'F' AND CAB.STATUSNOTA = 'L')  ");
            sqlProd.appendSql("\t\tOR (CCO.MOMENTOCONFERENCIA = 'C' AND CAB.LIBCONF = 'S') ");
            sqlProd.appendSql("\t)  ");
            
            sqlProd.appendSql(" AND ( ");
            sqlProd.appendSql("\t\tCAB.NUCONFATUAL IS NULL  ");
            sqlProd.appendSql("\t\tOR (CCO.MOMENTOCONFERENCIA = 'F' AND CCO.MULTENTREGAS = 'S' AND CAB.LIBCONF = 'S') ");
            sqlProd.appendSql("\t\tOR NOT EXISTS(SELECT 1 FROM TGFCON2 CON2 WHERE ");
            sqlProd.appendSql("\t\t\t\t\t\tCON2.NUCONF = CAB.NUCONFATUAL ");
            sqlProd.appendSql("\t\t\t\t\t\tAND CON2.STATUS IN('F','D') ");
            sqlProd.appendSql("\t\t\t\t\t) ");
            sqlProd.appendSql("\t) ");
            
            sqlProd.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = sqlProd.executeQuery();
            if (rset.next()) {
            	temConfComercial = true;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return temConfComercial;
    }
    
    /**
     * Runs an update loaded from an SQL resource next to this class, keyed by note, operation
     * type, movement date, company and partner; the date is bound to the DATMOV parameter from the
     * DTMOV field.
     */
    private static void vincularProcessoAdministrativoJudicial(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            
            NativeSql queVincularProcAdmJud = new NativeSql(jdbcWrapper);
            queVincularProcAdmJud.loadSql(ConfirmacaoNotaHelper.class, "queVincularProcessoAdministrativoJudicial.sql");
            
            queVincularProcAdmJud.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            queVincularProcAdmJud.setNamedParameter("CODTIPOPER", cabVO.asBigDecimal("CODTIPOPER"));
            queVincularProcAdmJud.setNamedParameter("DATMOV", cabVO.asTimestamp("DTMOV"));
            queVincularProcAdmJud.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
            queVincularProcAdmJud.setNamedParameter("CODPARC", cabVO.asBigDecimal("CODPARC"));

            queVincularProcAdmJud.executeUpdate();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

}

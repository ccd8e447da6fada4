/*
 * Stock rule for note items that runs before insert and update and after insert. Before saving,
 * validaEstoque loads the note header, its operation type, the product and its group, and calls
 * ComercialUtils.atualizarAtualEstoque. It then runs either the full stock validation through
 * EstoqueHelpper or a shortage check for a substituted product. Next it may reject a stock control
 * whose validity has expired, and finally it clears pending release requests unless the validation
 * handler asked to keep them. After insert, transfers copy the lot status from the origin stock
 * row to the destination row.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.jdom.Element;

public class EstoqueItem extends RegraAdapter {

	/**
	 * Shared between validaEstoque and its anonymous handler: it is reset to true at the start of
	 * each validation, may be set by the handler during EstoqueHelpper.validarEstoque, and is read
	 * at the end to decide whether event 10 release requests for the item are deleted.
	 */
	private boolean apagarSolicitacaoEvento = true;

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Insert passes editando false, so no previous quantity is added back and a transfer
		// between locations can be flagged.
		validaEstoque(ctx, false);
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Update passes editando true, so the handler adds the previous QTDNEG back to the stock
		// found.
		validaEstoque(ctx, true);
	}

	/**
	 * Realiza as validações de estoque do item, incluindo produto substituído e validade vencida do controle.
	 * 
	 * @param editando Indica se o item está sendo alterado (true) ou incluído (false).
	 * @throws Exception 
	 */
	private void validaEstoque(ContextoRegra ctx, boolean editando) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// Reset on every call so that a value left by an earlier validation does not suppress
			// the final cleanup.
			this.apagarSolicitacaoEvento = true;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {iteVO.getProperty("NUNOTA")});
			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", iteVO.asBigDecimal("CODPROD"));
			DynamicVO grupoProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] {prodVO.asBigDecimal("CODGRUPOPROD")});

			// - Atualização do controle de estoque
			if (!"F".equals(tipoOperacaoVO.asString("TIPMOV"))) {
				ComercialUtils.atualizarAtualEstoque(iteVO, cabVO);
			}

			boolean ehProdutoSubstituido = iteVO.asDymamicVO("Produto").asInt("CODPRODSUBST") > 0;
			// Stock is validated unless automatic lot is on for this item and no CONTROLE was
			// given; an empty CONTROLE counts as missing.
			boolean validarEstoque = !LoteAutomaticoHelper.temLoteAutomaticoLigado(cabVO, iteVO) || StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) != null;
			boolean atualizaEstoqueServico = MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");
			// - Validações de estoque, caso o item baixe ou reserve estoque e não seja de serviço
			// ou, paramêtro "atualiza estoque de serviço" esteja ligado.
			if (validarEstoque && (!"S".equals(iteVO.asString("USOPROD")) || atualizaEstoqueServico)
					&& (iteVO.asInt("ATUALESTOQUE") * iteVO.asDouble("QTDNEG") < 0
							|| "S".equals(iteVO.asString("RESERVA")) && !"N".equals(tipoOperacaoVO.asString("VALEST")))) {

				EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
				boolean paramAceitaComSenha = MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha");
				EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper.new ParamValidaEstoque(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("CODEMP"),
						iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), iteVO.asBigDecimal("QTDNEG"), paramAceitaComSenha,
						iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"), iteVO.asString("STATUSLOTE"), tipoOperacaoVO, cabVO.asString("STATUSNOTA"));

				// Flagged only on insert of a TIPMOV T item whose origin and destination locations
				// differ, with nulls read as zero: origin 1 and destination 2 gives true, while
				// origin null and destination 0 gives false.
				params.setTransferenciaDeLocais(!editando
						&& "T".equals(tipoOperacaoVO.asString("TIPMOV"))
						&& iteVO.asBigDecimalOrZero("CODLOCALORIG").longValue() != iteVO.asBigDecimalOrZero("CODLOCALDEST").longValue());

				// PRODUTOALTERNATIVO may be absent from the VO, so the flag is set only when the
				// property exists.
				if (iteVO.containsProperty("PRODUTOALTERNATIVO")) {
					params.setValidarProdutoAlternativo("S".equals(iteVO.asString("PRODUTOALTERNATIVO")));
				}

				estoqueHelpper.validarEstoque(params, ctx.getBarramentoRegra().getLiberacoesSolicitadas(), ctx.getBarramentoRegra().getMensagens(),
						new EstoqueHelpper.ValidacoesEstoqueHandler() {
							@Override
							public BigDecimal getQuantidadeEstoque(BigDecimal qtdEstoque, String valEst) {
								BigDecimal oldQtdNeg;
								if (editando) {
									oldQtdNeg = (BigDecimal) ctx.getPrePersistEntityState().getModifingFields().getOldValue("QTDNEG");
									if (zerarEstoqAnterior(valEst, ctx.getPrePersistEntityState().getModifingFields())) {
										oldQtdNeg = BigDecimal.ZERO;
									}
									qtdEstoque = qtdEstoque.add(oldQtdNeg);
								}
								return qtdEstoque;
							}
							@Override
							public void apagarSolicitacoesEvento(boolean apagarSolicitacoes) {
								EstoqueItem.this.apagarSolicitacaoEvento = apagarSolicitacoes;
							}
							@Override
							public boolean utilizaEventListenerEstoqueInsuf() {
								return true;
							}
				});
				// - Validação de estoque para produto substituido, caso produto não tenha estoque a ação
				// estará associada a um evento de cliente que será responsável por fazer a substituição.
			} else if (ehProdutoSubstituido && !"S".equals(iteVO.asString("USOPROD"))
					&& "P-V".indexOf(tipoOperacaoVO.asString("TIPMOV")) > -1
					&& !"N".equals(grupoProdVO.asString("VALEST"))) {

				ComercialUtils.ResultadoValidaEstoque valEst = ComercialUtils.validaEstoque(cabVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asBigDecimal("CODPROD"),
						iteVO.asString("CONTROLE"), null, true);

				// A shortage means the stock returned for company, origin location, product and
				// CONTROLE is below QTDNEG, e.g. 4 against 5.
				boolean produtoSemEstoque = valEst.getQtdEst().doubleValue() < iteVO.asDouble("QTDNEG");
				if (produtoSemEstoque) {
					Element eventElement = new Element("event");
					String codProd = iteVO.asBigDecimal("CODPROD").toString();
					String referencia = iteVO.asDymamicVO("Produto").asString("REFERENCIA");
					eventElement.setAttribute("codProd", codProd);
					eventElement.setAttribute("codEmp", cabVO.asBigDecimal("CODEMP").toString());
					eventElement.setAttribute("descrProd", prodVO.asString("DESCRPROD"));
					eventElement.setAttribute("referencia", StringUtils.getNullAsEmpty(referencia));
					
					// When the session property for note duplication is set, the duplication fails
					// with CORE_E01933 and no client event is sent.
					if (JapeSession.getPropertyAsString("Cabecalho.nunota.duplicando") != null){
						String identificaProduto = !StringUtils.isEmpty(referencia) ? "<b>[Produto: " + codProd + " / Referência: " + referencia + "]</b>" : "<b>[Produto: " + codProd + "]</b>";
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01933", new Exception("Não foi possível duplicar o documento pois o item\n" + identificaProduto + "\nnão tem estoque e deve ser substituído."));
					}
					
					// Otherwise the client receives the event with product and company data, and
					// the save is cancelled with a message showing the stock and the negotiated
					// quantity.
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.event.troca.item.por.produto.substituto", eventElement);
					StringBuffer msg = new StringBuffer();
					msg.append("O produto ").append(codProd).append(" foi substituído e não tem estoque suficiente para atender à demanda. ")
							.append("[Estoque: ").append(valEst.getQtdEst()).append(", Negociado: ").append(iteVO.asDouble("QTDNEG")).append("]");
					throw new ServiceCanceledException(msg.toString());
				}				
			}
			
			// The expiry check runs whichever stock branch ran above, but only when the operation
			// type has BLOQESTVENC set.
			if (tipoOperacaoVO.asBoolean("BLOQESTVENC")) {
				CentralFaturamento.ParamsEstControle params = new CentralFaturamento.ParamsEstControle();
				params.paramCodLocalFatFIFO = (BigDecimal) MGECoreParameter.getParameter("com.local.faturamento.com.fifo");
				params.paramEstoqueMenosReserva = (Boolean) MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque");
				params.paramQtdDiasValidadeLaudoPai = (BigDecimal) MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai");
				params.codProd = iteVO.asBigDecimal("CODPROD");
				params.codLocal = iteVO.asBigDecimalOrZero("CODLOCALORIG");
				params.codEmp = iteVO.asBigDecimal("CODEMP");
				params.validaVencimentoLaudoEst = tipoOperacaoVO.asBoolean("VALVCTLAUDOEST");
				params.statusLote = EstoqueHelpper.getStatusLote(iteVO.asString("STATUSLOTE"));
				params.controle = iteVO.asString("CONTROLE");
				
				// A null result means no stock control row was found, and the item passes this
				// check.
				Map<String, Object> result = CentralFaturamento.getEstControle(jdbc, params);
				
				if (result != null) {
					Timestamp dtVal = (Timestamp) result.get("DTVAL");
					Timestamp today = new Timestamp(TimeUtils.getToday());
					
					// A missing validity date counts as expired, as does any date before today.
					if (dtVal == null || dtVal.compareTo(today) < 0) {			
						// The label starts as the product's own TITCONTEST and is replaced for
						// control types P, L and V; any other type keeps it.
						String labelControleEstoque = prodVO.asString("TITCONTEST"); 
						String tipControleEstoque = ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, cabVO), iteVO.asBigDecimal("CODPROD"));			
						if ("P".equals(tipControleEstoque)) {
							labelControleEstoque = "Parceiro";
						} else if ("L".equals(tipControleEstoque)) {
							labelControleEstoque = "Lote";
						} else if ("V".equals(tipControleEstoque)) {
							labelControleEstoque = "Data de Validade";
						}
							
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01935", new Exception(String.format("Produto %s com data de validade vencida para o %s [%s].", params.codProd, labelControleEstoque, result.get("CONTROLE"))));
					}
								
				}
			}
			
			// Reached only if no exception was raised, and skipped when the handler switched the
			// flag off.
			if (this.apagarSolicitacaoEvento) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(10, cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 
						iteVO.asBigDecimal("SEQUENCIA"));
			}
		} finally {
			// The JDBC session opened at the start is closed on every exit, including thrown
			// validation errors.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Tells whether the previous quantity must be ignored when it is added back to stock. A change
	 * of product or CONTROLE always gives true. For VALEST A, L or E a change of company or origin
	 * location also does, and for S only a change of origin location. Example: VALEST S with only
	 * CODEMP changed gives false.
	 */
	private boolean zerarEstoqAnterior(String valEst, ModifingFields modifingFields) {
		if (modifingFields.isModifing("CODPROD") || modifingFields.isModifing("CONTROLE")) {
			return true;
		}
		
		if ("A-L-E".indexOf(valEst) > -1 && (modifingFields.isModifing("CODEMP") || modifingFields.isModifing("CODLOCALORIG"))) {
				return true;
		} else if ("S".equals(valEst) && modifingFields.isModifing("CODLOCALORIG") ) {
				return true;
		} 

		return false;
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();			
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {itemVO.getProperty("NUNOTA")});
			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
				
			// Runs only for notes with TIPMOV T whose operation type has STATUSBAIXAEST N, and
			// then only for lot-controlled products that use lot status.
			if ("T".equals(cabVO.asString("TIPMOV")) && "N".equals(tipoOperacaoVO.asString("STATUSBAIXAEST"))) {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));
				
				if ("L".equals(ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(itemVO, cabVO), itemVO.asBigDecimal("CODPROD")))
						&& "S".equals(produtoVO.asString("USASTATUSLOTE"))) {
					
					NativeSql queStatusLoteOrig = new NativeSql(jdbc);
					queStatusLoteOrig.appendSql("SELECT STATUSLOTE ");					
					queStatusLoteOrig.appendSql("FROM TGFEST ");
					queStatusLoteOrig.appendSql("WHERE CODPROD = :CODPROD ");
					queStatusLoteOrig.appendSql("AND CODEMP = :CODEMP ");
					queStatusLoteOrig.appendSql("AND CODLOCAL = :CODLOCAL ");
					queStatusLoteOrig.appendSql("AND CONTROLE = :CONTROLE ");
					
					queStatusLoteOrig.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
					queStatusLoteOrig.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
					queStatusLoteOrig.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
					queStatusLoteOrig.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
					
					// Only the first origin row is read; with no origin row, the destination row
					// keeps its status.
					ResultSet rsetStatusLoteOrig = queStatusLoteOrig.executeQuery();
					
					if (rsetStatusLoteOrig.next()) {						
						NativeSql updStatusLoteDest = new NativeSql(jdbc);
						updStatusLoteDest.appendSql("UPDATE TGFEST ");
						updStatusLoteDest.appendSql("   SET STATUSLOTE = :STATUSLOTE ");
						updStatusLoteDest.appendSql("WHERE CODPROD = :CODPROD ");
						updStatusLoteDest.appendSql("AND CODEMP = :CODEMP ");
						updStatusLoteDest.appendSql("AND CODLOCAL = :CODLOCAL ");
						updStatusLoteDest.appendSql("AND CONTROLE = :CONTROLE ");
						
						// The destination row is matched by the header's CODEMPNEGOC and the
						// item's CODLOCALDEST, while the origin row used the item's CODEMP and
						// CODLOCALORIG; both use the trimmed CONTROLE.
						updStatusLoteDest.setNamedParameter("STATUSLOTE", rsetStatusLoteOrig.getString("STATUSLOTE"));
						updStatusLoteDest.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
						updStatusLoteDest.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMPNEGOC"));
						updStatusLoteDest.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALDEST"));
						updStatusLoteDest.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
						
						updStatusLoteDest.executeUpdate();
						
						NativeSql.releaseResources(updStatusLoteDest);
					}
					
					rsetStatusLoteOrig.close();					
					NativeSql.releaseResources(queStatusLoteOrig);					
				}				
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}	
	}

	 
}

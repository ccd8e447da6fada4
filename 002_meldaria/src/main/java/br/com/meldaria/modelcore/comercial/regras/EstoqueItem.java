/*
 * Validates stock for note items before they are inserted or updated, and copies lot status
 * between stock rows after an insert. Both before-hooks call validaEstoque. It checks available
 * stock either through EstoqueHelpper or, for substituted products, directly through
 * ComercialUtils. It can also reject items whose stock control entry has expired. validaEstoque
 * shares the apagarSolicitacaoEvento flag with the anonymous handler it hands to the helper, and
 * that flag decides whether the item's pending liberation requests are deleted at the end. Each
 * hook opens its own JDBC session and closes it in finally.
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
	 * Whether validaEstoque ends by deleting the item's pending liberation requests. The stock
	 * helper may clear it through the handler's apagarSolicitacoesEvento callback.
	 */
	private boolean apagarSolicitacaoEvento = true;

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// editando is false here, so the handler compares stock without adding back any previous
		// quantity.
		validaEstoque(ctx, false);
	}

	@Override
	public void beforeUpdate(final ContextoRegra ctx) throws Exception {
		// editando is true here, so the handler adds the old QTDNEG back to available stock before
		// comparing.
		validaEstoque(ctx, true);
	}

	/**
	 * Runs three independent checks in order: the stock or substitute-product check, then the
	 * expiry check, then request cleanup. The first two report failure by throwing, which skips
	 * the cleanup.
	 */
	private void validaEstoque(final ContextoRegra ctx, final boolean editando) throws Exception {

		JdbcWrapper jdbc = null;
		try {
			// Reset on every call because the field lives on the rule instance; otherwise a false
			// left by a previous item would keep this item's requests.
			apagarSolicitacaoEvento = true;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This session is the one getEstControle uses below; the finally block closes it even
			// when a check throws.
			jdbc.openSession();

			DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();

			// Busca os dados da nota pai
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.getProperty("NUNOTA")});
			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", iteVO.asBigDecimal("CODPROD"));
			DynamicVO grupoProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { prodVO.asBigDecimal("CODGRUPOPROD") });

			if (!"F".equals(tipoOperacaoVO.asString("TIPMOV"))) {
				// Atualiza o item com o estoque atual.
				ComercialUtils.atualizarAtualEstoque(iteVO, cabVO);
			}

			boolean ehProdutoSubstituido = iteVO.asDymamicVO("Produto").asInt("CODPRODSUBST") > 0;
			boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
			boolean validaProdutoSubstituido = ehProdutoSubstituido && !isFromPDVWeb;
			// Validation stays on unless automatic lot is active for the item. A non-blank
			// CONTROLE turns it back on even then.
			boolean validarEstoque = !LoteAutomaticoHelper.temLoteAutomaticoLigado(cabVO, iteVO) || StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) != null;
			boolean atualizaEstoqueServico = MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");

			// A per-note session switch keyed by NUNOTA (for note 1234 the key ends in ":1234")
			// overrides the lot rule and skips the helper check.
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.com.estoque.evitar_validacao:" + iteVO.asBigDecimal("NUNOTA"), Boolean.FALSE)) {
				validarEstoque = false;
			}

			// An item is validated when it is not USOPROD S (or service stock is enabled) and
			// either moves stock out or is reserved. For example, ATUALESTOQUE -1 with QTDNEG 5
			// gives -5, which counts as an out movement; ATUALESTOQUE 1 qualifies only through the
			// reserve test.
			if (validarEstoque && //
					(!"S".equals(iteVO.asString("USOPROD")) || atualizaEstoqueServico) && //
					((iteVO.asInt("ATUALESTOQUE") * iteVO.asDouble("QTDNEG")) < 0 /* Saida: ATUALESTOQUE < 0 */
							|| "S".equals(iteVO.asString("RESERVA")) && !"N".equals(tipoOperacaoVO.asString("VALEST")) /* ou item deve ser reservado */
					)) {
				EstoqueHelpper estoqueHelpper = new EstoqueHelpper();

				final boolean paramAceitaComSenha = MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha");

				EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper.new ParamValidaEstoque( //
						/*Nunota        */iteVO.asBigDecimal("NUNOTA"),
						/*Sequencia     */iteVO.asBigDecimal("SEQUENCIA"),
						/*codemp        */iteVO.asBigDecimal("CODEMP"),
						/*codprod       */iteVO.asBigDecimal("CODPROD"),
						/*codlocal      */iteVO.asBigDecimal("CODLOCALORIG"),
						/*controle      */iteVO.asString("CONTROLE"),
						/*quantidade    */iteVO.asBigDecimal("QTDNEG"),
						/*aceitaComSenha*/paramAceitaComSenha,
						/*codCencus     */iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"),
						/*statusLote    */iteVO.asString("STATUSLOTE"),
						/*tipoOper      */tipoOperacaoVO,
						/*statusNota    */cabVO.asString("STATUSNOTA"));

				// Treated as a transfer only on insert, for TIPMOV T, when origin and destination
				// locals differ. Null locals read as zero, so two nulls are equal and give false.
				params.setTransferenciaDeLocais(!editando && "T".equals(tipoOperacaoVO.asString("TIPMOV")) && iteVO.asBigDecimalOrZero("CODLOCALORIG").longValue() != iteVO.asBigDecimalOrZero("CODLOCALDEST").longValue());
				// Set only when the item carries the property, so the helper's own default applies
				// otherwise.
				if (iteVO.containsProperty("PRODUTOALTERNATIVO")){
					params.setValidarProdutoAlternativo("S".equals(iteVO.asString("PRODUTOALTERNATIVO")));
				}
				// The helper writes the liberations it requests and its messages into the rule bus
				// of this context.
				estoqueHelpper.validarEstoque(params, //
						ctx.getBarramentoRegra().getLiberacoesSolicitadas(), //
						ctx.getBarramentoRegra().getMensagens(), //
						new EstoqueHelpper.ValidacoesEstoqueHandler() {

							@Override
							public BigDecimal getQuantidadeEstoque(BigDecimal qtdEstoque, String valEst) {
								// On edit, the old quantity is still counted against stock, so it
								// is added back. With 10 in stock and an old QTDNEG of 3 the
								// helper sees 13. It sees 10 when zerarEstoqAnterior says the old
								// quantity belongs to a different stock position.
								if (editando) {
									BigDecimal oldQtdNeg = (BigDecimal) ctx.getPrePersistEntityState().getModifingFields().getOldValue("QTDNEG");
									if (zerarEstoqAnterior(valEst, ctx)) {
										oldQtdNeg = BigDecimal.ZERO;
									}
									return qtdEstoque.add(oldQtdNeg);
								} else {
									return qtdEstoque;
								}
							}

							@Override
							public void apagarSolicitacoesEvento(boolean apagarSolicitacoes) {
								// Lets the helper decide whether the final cleanup deletes this
								// item's requests.
								apagarSolicitacaoEvento = apagarSolicitacoes;
							}

							@Override
							public boolean utilizaEventListenerEstoqueInsuf() {
								return true;
							}

						});

			} else if (validaProdutoSubstituido && !"S".equals(iteVO.asString("USOPROD")) && "P-V".indexOf(tipoOperacaoVO.asString("TIPMOV")) > -1 && !"N".equals(grupoProdVO.asString("VALEST"))) {
				// Calcula o quanto tem de estoque atual. Este estoque ja considerado com itens reservados.
				ComercialUtils.ResultadoValidaEstoque valEst = ComercialUtils.validaEstoque(cabVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asBigDecimal("CODPROD"), iteVO.asString("CONTROLE"), null, true);

				// This branch runs only when the helper check was skipped. It compares as doubles:
				// with 4 in stock and QTDNEG 5 the product is short.
				boolean produtoSemEstoque = valEst.getQtdEst().doubleValue() < iteVO.asDouble("QTDNEG");

				if (produtoSemEstoque) {
					Element eventElement = new Element("event");
					String codProd = iteVO.asBigDecimal("CODPROD").toString();
					String referencia = iteVO.asDymamicVO("Produto").asString("REFERENCIA");
					eventElement.setAttribute("codProd", codProd);
					eventElement.setAttribute("codEmp", cabVO.asBigDecimal("CODEMP").toString());
					eventElement.setAttribute("descrProd", prodVO.asString("DESCRPROD"));
					eventElement.setAttribute("referencia", StringUtils.getNullAsEmpty(referencia));
					// Duplication and inclusion through product lookup fail at once with
					// CORE_E01933. Otherwise the client is sent an event carrying product data to
					// offer a swap.
					if (JapeSession.getPropertyAsString("Cabecalho.nunota.duplicando") != null) {
						String identificaProduto = (!StringUtils.isEmpty(referencia) ? "<b>[Produto: " + codProd + " / Referência: " + referencia + "]</b>" : "<b>[Produto: " + codProd + "]</b>");
						throw SKError.registry(TSLevel.ERROR, "CORE_E01933", new Exception("Não foi possível duplicar o documento pois o item\n" + identificaProduto + "\nnão tem estoque e deve ser substituído."));
					} else if (JapeSession.getPropertyAsBoolean("inclusao.via.consulta.produtos", false)) {
						String identificaProduto = (!StringUtils.isEmpty(referencia) ? "<b>[Produto: " + codProd + " / Referência: " + referencia + "]</b>" : "<b>[Produto: " + codProd + "]</b>");
						throw SKError.registry(TSLevel.ERROR, "CORE_E01933", new Exception("Não foi possível concluir a inclusão pois o item\n" + identificaProduto + "\nnão tem estoque e deve ser substituído."));
					} else {
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.event.troca.item.por.produto.substituto", eventElement);
					}

					// This is reached only in the event case, and the save is still cancelled with
					// CORE_E01934 after the event is queued.
					StringBuffer msg = new StringBuffer();
					msg.append("O produto ").append(codProd).append(" foi substituído e não tem estoque suficiente para atender à demanda. ").append("[Estoque: ").append(valEst.getQtdEst()).append(", Negociado: ").append(iteVO.asDouble("QTDNEG")).append("]");
					throw SKError.registry(TSLevel.ERROR, "CORE_E01934", new ServiceCanceledException(msg.toString()));
				}
			}

			// Expiry check, driven by the operation type's BLOQESTVENC flag and filled from core
			// parameters plus the item's product, local, company, lot status and CONTROLE.
			if (tipoOperacaoVO.asBoolean("BLOQESTVENC")) {
				CentralFaturamento.ParamsEstControle params = new CentralFaturamento.ParamsEstControle();
				params.paramCodLocalFatFIFO = (java.math.BigDecimal) MGECoreParameter.getParameter("com.local.faturamento.com.fifo");
				params.paramEstoqueMenosReserva = (Boolean) MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque");
				params.paramQtdDiasValidadeLaudoPai = (java.math.BigDecimal) MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai");
				params.codProd = iteVO.asBigDecimal("CODPROD");
				params.codLocal = iteVO.asBigDecimalOrZero("CODLOCALORIG");
				params.codEmp = iteVO.asBigDecimal("CODEMP");
				params.validaVencimentoLaudoEst = tipoOperacaoVO.asBoolean("VALVCTLAUDOEST");
				params.statusLote = EstoqueHelpper.getStatusLote(iteVO.asString("STATUSLOTE"));

				params.controle = iteVO.asString("CONTROLE");
				String tipControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"));
				boolean usaloteDtValDtFabProd = ((Boolean) MGECoreParameter.getParameter("com.utiliza.validade.fabricacao.lote.produto")).booleanValue();

				// Skipped when the product's control type is S, and when the validity-by-lot
				// parameter is on but the product does not use lot validity.
				if ((!"S".equals(tipControleEstoque)) && ((!usaloteDtValDtFabProd) || ("S".equals(prodVO.asString("USALOTEDTVAL"))))) {
					Map<String, Object> result = CentralFaturamento.getEstControle(jdbc, params);
					if (result != null) {
						Timestamp dtVal = (Timestamp) result.get("DTVAL");
						Timestamp today = new Timestamp(TimeUtils.getToday());
						// A missing DTVAL counts as expired, like a date before today.
						if ((dtVal == null) || (dtVal.compareTo(today) < 0)) {
							// The message uses the product's own control title unless the control
							// type is P, L or V, which have fixed labels.
							String labelControleEstoque = prodVO.asString("TITCONTEST");
							if ("P".equals(tipControleEstoque)) {
								labelControleEstoque = "Parceiro";
							} else if ("L".equals(tipControleEstoque)) {
								labelControleEstoque = "Lote";
							} else if ("V".equals(tipControleEstoque)) {
								labelControleEstoque = "Data de Validade";
							}
							throw SKError.registry(TSLevel.ERROR, "CORE_E01935", new Exception(String.format("Produto %s com data de validade vencida para o %s [%s].", new Object[] { params.codProd, labelControleEstoque, result.get("CONTROLE") })));
						}
					}
				}
			}

			// Event code 10 requests for this note and item sequence are deleted unless the helper
			// cleared the flag.
			if (apagarSolicitacaoEvento) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(10, cabVO.asBigDecimal("NUNOTA"), "TGFCAB", iteVO.asBigDecimal("SEQUENCIA"));
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Tells whether the old QTDNEG must be ignored when re-adding stock on edit, because the old
	 * quantity was booked against a different stock position. Changing CODPROD or CONTROLE always
	 * does so, whatever valEst is.
	 */
	private boolean zerarEstoqAnterior(String valEst, ContextoRegra ctx) {
		ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();

		if (modifingFields.isModifing("CODPROD") || modifingFields.isModifing("CONTROLE")) {
			return true;
		}

		// Substring test on "A-L-E", so valEst A, L or E enters this branch.
		if ("A-L-E".indexOf(valEst) > -1) {
			if (modifingFields.isModifing("CODEMP") || modifingFields.isModifing("CODLOCALORIG")) {
				return true;
			}

			// Besides company or local changes, editing a note whose old row was not pending with
			// STATUSNOTA L, under an operation with ATUALEST R, also drops the old quantity.
			DynamicVO newVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO oldVO = ctx.getPrePersistEntityState().getOldVO();

			// edicao de nota de retorno.
			if ("N".equals(oldVO.asString("PENDENTE")) && "L".equals(oldVO.asString("STATUSNOTA")) && "R".equals(newVO.asString("CabecalhoNota.TipoOperacao.ATUALEST"))) {
				return true;
			}
		} else if ("S".equals(valEst) && modifingFields.isModifing("CODLOCALORIG")) {
			// For valEst S only a change of origin local matters.
			return true;
		}

		return false;
	}

	/**
	 * After inserting an item on a TIPMOV T note whose operation has STATUSBAIXAEST N, copies
	 * STATUSLOTE from the origin stock row to the destination row. This applies only to
	 * lot-controlled products that use lot status.
	 */
	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.getProperty("NUNOTA") });

			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
			if (("T".equals(cabVO.asString("TIPMOV"))) && ("N".equals(tipoOperacaoVO.asString("STATUSBAIXAEST")))) {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));
				if (("L".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD")))) && ("S".equals(produtoVO.asString("USASTATUSLOTE")))) {
					NativeSql queStatusLoteOrig = new NativeSql(jdbc);
					queStatusLoteOrig.appendSql("SELECT STATUSLOTE ");
					queStatusLoteOrig.appendSql("FROM TGFEST ");
					queStatusLoteOrig.appendSql("WHERE CODPROD = :CODPROD ");
					queStatusLoteOrig.appendSql("AND CODEMP = :CODEMP ");
					queStatusLoteOrig.appendSql("AND CODLOCAL = :CODLOCAL ");
					queStatusLoteOrig.appendSql("AND CONTROLE = :CONTROLE ");
					// Without third-party stock updates, both the read and the write are limited
					// to rows with CODPARC 0.
					if ("N".equals(itemVO.asString("ATUALESTTERC"))) {
						queStatusLoteOrig.appendSql("AND CODPARC = 0");
					}
					queStatusLoteOrig.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
					queStatusLoteOrig.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
					queStatusLoteOrig.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
					queStatusLoteOrig.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
					ResultSet rsetStatusLoteOrig = queStatusLoteOrig.executeQuery();
					// Only the first matching origin row is used; if none exists the destination
					// is left unchanged.
					if (rsetStatusLoteOrig.next()) {
						NativeSql updStatusLoteDest = new NativeSql(jdbc);
						updStatusLoteDest.appendSql("UPDATE TGFEST ");
						updStatusLoteDest.appendSql("   SET STATUSLOTE = :STATUSLOTE ");
						updStatusLoteDest.appendSql("WHERE CODPROD = :CODPROD ");
						updStatusLoteDest.appendSql("AND CODEMP = :CODEMP ");
						updStatusLoteDest.appendSql("AND CODLOCAL = :CODLOCAL ");
						updStatusLoteDest.appendSql("AND CONTROLE = :CONTROLE ");
						if ("N".equals(itemVO.asString("ATUALESTTERC"))) {
							updStatusLoteDest.appendSql("AND CODPARC = 0");
						}
						updStatusLoteDest.setNamedParameter("STATUSLOTE", rsetStatusLoteOrig.getString("STATUSLOTE"));
						updStatusLoteDest.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
						// The destination row is keyed by the note's CODEMPNEGOC and the item's
						// CODLOCALDEST, not by the origin company and local.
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

package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;
import br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

	public void beforeDelete(final PersistenceEvent event) throws Exception {
		final DynamicVO cabVO = (DynamicVO) event.getVo();

		// --> Verifica se a nota/pedido possui vínculo de destinação
		GestaoVerbaHelper.validarVinculoDestinacao(cabVO.asBigDecimal("NUNOTA"), "msgErrExcluirDestinacaoProduto");

		// Evaluated before the financial and related records below are removed, and used in the
		// card receipt check near the end.
		Boolean ehpos = temPos(cabVO.asBigDecimal("NUNOTA"));

		tratarExclusaoCteSubstit(cabVO);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Verifica se está sendo solicitado remover uma nota importada pelo Portal de Importação de XML.
		Boolean ehDelecaoNotaImportadaPortalImpXml = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", false);
		if (ehDelecaoNotaImportadaPortalImpXml) {
			ConferenciaHelper confHelper = new ConferenciaHelper(cabVO);
			confHelper.validaConferenciaIniciada();
		}
		// When this is "S" the delete is part of a cancelation, and the NFe/NFSe, EPEC, boleto and
		// confirmed-note rules are skipped.
		boolean notaCancelando = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
		// --> Se for NFe e não foi cancelada, não deixa excluir
		if ((!notaCancelando) && (ehNFe(cabVO) || ehNFSe(cabVO))) {
			// Defaults to FALSE, so without the session flag an uncanceled NFe/NFSe is never
			// deleted.
			boolean podeExcluirNotaEletronica = ((Boolean) JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica",
					Boolean.FALSE)).booleanValue();

			if (!(podeExcluirNotaEletronica)) {
				throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00890",
						new javax.resource.spi.IllegalStateException("A nota é NFe/NFSe e não pode ser excluida, deve ser cancelada."));
			}
		}

		// --> TOP da nota, utilizada nas validações abaixo
		DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");

		// --> Calcula o acumulativo de INSS
		calculaAcumulativoINSS(cabVO);

		// --> Quem pode excluir nota que está com o status confirmada?
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLogado});
		// CONTACESSO must be non-empty and contain the letter 'A'.
		boolean podeAlterarNotaConfirmada = (StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO")) != null)
				&& (usuVO.asString("CONTACESSO").indexOf("A") != -1);

		boolean permiteExclusaoPedidosConfirmados = MGECoreParameter.getParameterAsBoolean("com.permite.exclusao.pedidos.confirmados");
		boolean permiteExclusaoNotasConfirmadas = MGECoreParameter.getParameterAsBoolean("com.permite.exclusao.notas.confirmadas");

		// Deleting a confirmed note ('L') is blocked unless one of these holds: the "sem itens
		// faturados" session flag is set, a cancelation is in progress, the TOP has ALTNFCONF, the
		// user's CONTACESSO contains 'A', or the matching parameter is on (EXCLUIRPEDCONF for
		// pedidos, EXCLUIRNOTACONF for notas and devoluções).
		if ((!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecore.delecao.nota.sem.itens.faturados", false))
				&& (!notaCancelando)
				&& ("L".equals(cabVO.getProperty("STATUSNOTA")))
				&& (!ehNFe(cabVO) || !ehNFSe(cabVO))
				&& (!topVO.asBoolean("ALTNFCONF"))
				&& (!podeAlterarNotaConfirmada)
				&& ((!permiteExclusaoPedidosConfirmados || !ehPedido(cabVO))
				&& (!permiteExclusaoNotasConfirmadas || (!ehNota(cabVO) && !ehDevolucao(cabVO))))) {
			// The message names EXCLUIRPEDCONF for a pedido, EXCLUIRNOTACONF for any other nota,
			// and no parameter at all when the document is neither.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00891",
					new Exception("Exclusão proibida. O Tipo de Operação (TOP) não permite ou usuário está com o campo \"Altera Nota Fiscal Confirmada\" desmarcado"
							+ (
							(!ehPedido(cabVO) && !ehNota(cabVO)) ? "." : (" ou o parâmetro " + (ehPedido(cabVO) ? "EXCLUIRPEDCONF (Permite exclusão de pedidos confirmados?)"
									: "EXCLUIRNOTACONF (Permite exclusão de notas confirmadas?)")) + " está desligado."
					)
					));
		} // --> Excluir pedido DAV
		else if (!notaCancelando && (topVO != null) && "A".equals(topVO.asString("BASENUMERACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00892", new Exception("Proibida exclusão de pedido 'DAV'"));
		} else if (ehPreVenda(topVO) && "PV".equals(cabVO.asString("SERIENOTA")) && (!notaCancelando)) {
			throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00893",
					new javax.resource.spi.IllegalStateException("Por determinação da SEFAZ é vedado a exclusão da nota " + cabVO.asBigDecimal("NUNOTA")
							+ ", pois ela é uma Pré-Venda."));
		}

		// Any NotasMDF row for this NUNOTA blocks the delete.
		FinderWrapper finderMdfe = new FinderWrapper("NotasMDF", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});

		if (dwfEntityFacade.findByDynamicFinder(finderMdfe).size() > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06760",
					new Exception("Nota utilizada em MDF-e. Não é possível excluir!"));
		}

		if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
			validaSerieGlobal(cabVO, topVO);
		}

		if (!notaCancelando) {
			// --> Não permite excluir a nota enviada via EPEC que esteja com STATUSNFE 'R' ou 'V'
			boolean notaEnviadaEpec = (cabVO.asTimestamp("DHREGDPEC") != null) && (StringUtils.isNotEmpty(cabVO.asString("NUMREGDPEC")));
			// The delete is blocked only when both EPEC fields are filled and STATUSNFE is 'R' or
			// 'V'.
			boolean notaEmCorrecao = "R".equals(cabVO.asString("STATUSNFE")) || "V".equals(cabVO.asString("STATUSNFE"));

			if (notaEnviadaEpec && notaEmCorrecao) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00894",
						new Exception("Não é possível excluir a nota, pois já foi enviada via EPEC."));
			} // < -- Rotina para verificar se a nota não foi enviada via EPEC
		}

		if (!notaCancelando) {
			// --> Atualiza os boletos dos financeiros da nota que possuem IDUNICO
			Collection<DynamicVO> financeiros = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
			for (DynamicVO financeiroVO : financeiros) {
				// Only entries with an IDUNICO have a boleto to update.
				if (financeiroVO.asBigDecimal("IDUNICO") != null) {
					BoletoRapidoHelper.atualizaBoletoExcluidoNota(event.getJdbcWrapper(), financeiroVO, cabVO.asBigDecimal("NUNOTA"));
				}
			}

		}

		/*-----------------------------------------------------
		 --> Verifica se a nota é referente a um contrato.
		 ------------------------------------------------------*/
		String modalidade = "";
		// modalidade stays empty when there is no contract; "C".equals also tolerates a null
		// result from the query.
		if (!StringUtils.isEmpty((Object) cabVO.getProperty("NUMCONTRATO"))) {
			modalidade = NativeSql.getString("MODALIDADE", "TCSCON", "NUMCONTRATO = ? ", new Object[]{cabVO.asBigDecimal("NUMCONTRATO")});
		}

		// These are substring tests: a TIPMOV of N, 1, 2 or 3 passes, as does a contract of
		// modalidade 'C' with TIPMOV C or V and ARMTIPAPU 1 or V.
		if ( ("N-1-2-3".indexOf(cabVO.asString("TIPMOV")) > -1)
				|| (("C".equals(modalidade)) && ("C-V".indexOf(cabVO.asString("TIPMOV")) > -1)
				&& (topVO.asString("ARMTIPAPU") != null) && ("1-V".indexOf(topVO.asString("ARMTIPAPU")) > -1)) ) {
			JdbcWrapper jdbc = null;

			// The session opened here is closed in finally even if atualizarPesagem throws.
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();

				jdbc.openSession();

				ArmazensGeraisHelper.atualizarPesagem(cabVO.asBigDecimal("NUNOTA"), cabVO.asString("TIPMOV"), dwfEntityFacade, jdbc);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}
		/*-----------------------------------------------------
         --> FIM - Verifica se a nota é referente a um contrato.
         ------------------------------------------------------*/

		// Verifica se há nota de acerto, para o pedido de fixação, possuir os títulos compensados. Contudo, o pedido não pode ser cancelado/excluído.
		if (ArmazensGeraisHelper.ehNotaFixacao(cabVO, event.getJdbcWrapper())) {
			BigDecimal notaAcerto = ArmazensGeraisHelper.possuiCompensacao(cabVO, event.getJdbcWrapper());
			// A non-zero value is the number of the acerto note that compensated the titles.
			if (notaAcerto.compareTo(BigDecimal.ZERO) != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07699",
						new Exception(
								"A nota de Nº Único " + cabVO.asBigDecimal("NUNOTA").toString() + " pertence a um processo de fixação, que possui títulos compensados através do acerto Nº "
										+ notaAcerto.toString() + ". " + "Para efetivar o cancelamento e/ou exclusão da nota, será necessário desfazê-lo através da tela Compensação Financeira."));
			}
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// Atualizando a CVR e IVR
			NativeSql queUpdateCvr = new NativeSql(jdbcWrapper);
			// The TGFCVR rows go back to status 'A' with no note numbers, so nothing still points
			// at the deleted note.
			queUpdateCvr.appendSql("UPDATE TGFCVR SET NUNOTA = NULL, NUMNOTA = NULL, STATUS = 'A' WHERE NUNOTA = :NUNOTA");
			queUpdateCvr.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queUpdateCvr.executeUpdate();

			NativeSql queUpdateIvr = new NativeSql(jdbcWrapper);
			queUpdateIvr.appendSql("UPDATE TGFIVR SET NUNOTA = NULL WHERE NUNOTA = :NUNOTA");
			queUpdateIvr.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queUpdateIvr.executeUpdate();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		// Tratamento conforme o dialeto do banco de dados
		if (event.getJdbcWrapper().getDialect() == 1) {
			FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
			finder.setOrderBy("this.PENDENTE");
			dwfEntityFacade.removeByCriteria(finder);
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
		} else if (event.getJdbcWrapper().getDialect() == 0) {
			Collection<DynamicVO> financeirosVO = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

			for (DynamicVO financeiroVO : financeirosVO) {
				PixComVencimentoHelper.enfileirarRevisaoCancelamentoPix(event.getJdbcWrapper(), financeiroVO, "C");
			}
		}

		//Remoção do vinculo nos lançamentos com remessa
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
		// Each CODCTABCOINT is looked up in TGFCRAF only once per delete, and the answer is cached
		// in one of these two lists.
		ArrayList<BigDecimal> contasComOcorrenciaExclusao = new ArrayList<BigDecimal>();
		ArrayList<BigDecimal> contasSemOcorrenciaExclusao = new ArrayList<BigDecimal>();
		for (PersistentLocalEntity fin : financeiros) {
			DynamicVO financeiroVO = (DynamicVO) fin.getValueObject();
			boolean removerRCI = false;
			// Accounts already known to have no OCORRENCIA_EXCLUSAO are skipped, so their remessa
			// rows stay.
			if (contasSemOcorrenciaExclusao.contains(financeiroVO.asBigDecimal("CODCTABCOINT"))) {
				continue;
			} else {
				if (contasComOcorrenciaExclusao.contains(financeiroVO.asBigDecimal("CODCTABCOINT"))) {
					removerRCI = true;
				} else {
					// A non-null OCORRENCIA_EXCLUSAO on the account means the remessa rows of this
					// financial entry must be removed.
					removerRCI = NativeSql.getColumnValue("OCORRENCIA_EXCLUSAO", "TGFCRAF", "CODCTABCOINT=?", new Object[]{financeiroVO.asBigDecimal("CODCTABCOINT")},
							event.getJdbcWrapper()) != null;
				}

				if (removerRCI) {
					//Deleta o registro de remessa
					FinderWrapper delRCI = new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
					delRCI.setMaxResults(-1);
					EntityFacadeFactory.getDWFFacade().removeByCriteria(delRCI);

					contasComOcorrenciaExclusao.add(financeiroVO.asBigDecimal("CODCTABCOINT"));
				} else {
					contasSemOcorrenciaExclusao.add(financeiroVO.asBigDecimal("CODCTABCOINT"));
				}
			}
		}

		dwfEntityFacade.removeByCriteria(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

		// The rows are removed and counted in one call, so any FreteNotaFinanceiro row for this
		// note makes the delete fail after the removal was issued.
		if (dwfEntityFacade.removeByCriteria(new FinderWrapper("FreteNotaFinanceiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")})) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895",
					new Exception("Esta nota participa de um frete para múltiplas notas, portanto o financeiro referente a esse frete deve ser excluído antes de excluirmos a nota."));
		}

		// Same pattern: any removed AcertoFrete row aborts the delete.
		if (dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")})) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07490",
					new Exception("Esta nota possui acerto/pagamento de frete realizado, portanto o mesmo deve ser desfeito antes de excluirmos a nota."));
		}

        // --> Desvincula a nota do romaneio de carga e reabre a ordem de carga
        Collection<PersistentLocalEntity> romaneios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RomaneioCarga", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

        // Each romaneio loses its NUNOTA, and its OrdemCarga (CODEMPOC, ORDEMCARGA) is set back to
        // SITUACAO 'A'.
        for (PersistentLocalEntity rom : romaneios) {
            DynamicVO romVO = (DynamicVO) rom.getValueObject();

            romVO.setProperty("NUNOTA", null);
            rom.setValueObject((EntityVO) romVO);

            PersistentLocalEntity oc = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{romVO.asBigDecimal("CODEMPOC"), romVO.asBigDecimal("ORDEMCARGA")});
            DynamicVO ocVO = (DynamicVO) oc.getValueObject();
            ocVO.setProperty("SITUACAO", "A");
            oc.setValueObject((EntityVO) ocVO);
        }

		/*-----------------------------------------------------
		 --> Verifica se a nota é referente a um contrato de armazenagem.
		 ------------------------------------------------------*/
		if (!StringUtils.isEmpty((Object) cabVO.getProperty("NUMCONTRATO"))) {
			// Only storage contracts with TIPOARM 'A' are handled; other contracts skip this
			// block.
			if ("A".equals(cabVO.asString("Contrato.TIPOARM"))) {
				if ("C".equals(cabVO.asString("TIPMOV"))) {
					// Nota de compra processada em uma pesagem sendo excluída.
					Collection<PersistentLocalEntity> itensPesagemCompras = dwfEntityFacade
							.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND NUNOTAORIG IS NOT NULL AND STATUSNOTA IN ('A','L')",
									new Object[]{cabVO.asBigDecimal("NUNOTA")}));
					// Without var links in status A or L, or when TIPMOV is not 'C',
					// atualizaStatus handles the contract instead.
					if (itensPesagemCompras.size() > 0) {
						for (PersistentLocalEntity varEntity : itensPesagemCompras) {
							DynamicVO varVO = (DynamicVO) varEntity.getValueObject();
							/* CASO 1 - Nota origem existe e não tem TIPMOV 'O' */
							String tipMovOrig = NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", new Object[]{varVO.asBigDecimal("NUNOTAORIG")});
							// An origin that exists and is not TIPMOV 'O' sets its pesagens to
							// STATUS 'G'. A missing origin or one of type 'O' reopens the pesagens
							// linked to this note ('A') and clears NUNOTA on their items.
							if ((tipMovOrig != null) && (!"O".equals(tipMovOrig))) {
								// verifica se nota foi faturada dentro de uma pesagem
								Collection<PersistentLocalEntity> itensPesagem = dwfEntityFacade
										.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUMCONTRATO = ? AND NUNOTA = ?",
												new Object[]{cabVO.asBigDecimal("NUMCONTRATO"), varVO.asBigDecimal("NUNOTAORIG")}));
								for (PersistentLocalEntity itemPesagemEntity : itensPesagem) {
									DynamicVO itemPesagemVO = (DynamicVO) itemPesagemEntity.getValueObject();
									PersistentLocalEntity pesagemEntity = dwfEntityFacade.findEntityByPrimaryKey("PesagemMultipla",
											new Object[]{itemPesagemVO.asBigDecimal("NUMPESAGEM")});
									DynamicVO pesagemVO = (DynamicVO) pesagemEntity.getValueObject();
									pesagemVO.setProperty("STATUS", "G");
									pesagemEntity.setValueObject((EntityVO) pesagemVO);
								}
							}
							/* CASO 2 - Demais notas origem */
							else {
								// verifica se nota foi faturada dentro de uma pesagem
								Collection<PersistentLocalEntity> itensPesagem = dwfEntityFacade
										.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUMCONTRATO = ? AND NUNOTA = ?",
												new Object[]{cabVO.asBigDecimal("NUMCONTRATO"), varVO.asBigDecimal("NUNOTA")}));

								for (PersistentLocalEntity itemPesagemEntity : itensPesagem) {
									DynamicVO itemPesagemVO = (DynamicVO) itemPesagemEntity.getValueObject();
									PersistentLocalEntity pesagemEntity = dwfEntityFacade.findEntityByPrimaryKey("PesagemMultipla",
											new Object[]{itemPesagemVO.asBigDecimal("NUMPESAGEM")});
									DynamicVO pesagemVO = (DynamicVO) pesagemEntity.getValueObject();
									pesagemVO.setProperty("STATUS", "A");
									itemPesagemVO.setProperty("NUNOTA", null);
									itemPesagemEntity.setValueObject((EntityVO) itemPesagemVO);
									pesagemEntity.setValueObject((EntityVO) pesagemVO);
								}
							}
						}
					}
					// Sem itens vinculados a notas de origem
					else {
						atualizaStatus(cabVO);
					}
				}
				// Se não é nota de compra
				else {
					atualizaStatus(cabVO);
				}
			}

		}
		/*-----------------------------------------------------
		    Fim - Verifica se a nota é referente a um contrato de armazenagem.
		 ------------------------------------------------------*/

		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("ParcelaAdicionalPorNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

		// With SAS present, the service schedule is unlinked only when product key "20455" is
		// licensed; without SAS it is always unlinked.
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();
			if ((licences != null) && (licences.containsKey("20455"))) {
				desvincularAgendamentoServico(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade);
			}
		} else {
			desvincularAgendamentoServico(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade);
		}

		// --> Documentos relacionados à conferência da nota impedem a exclusão
		Collection<DynamicVO> vos = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

		ArrayList<BigDecimal> documentosRelacionados = new ArrayList<BigDecimal>();
		for (Iterator<DynamicVO> ite = vos.iterator(); ite.hasNext(); ) {
			DynamicVO conferenciaVO = ite.next();
			// Zero and null both count as "no related document", because asBigDecimalOrZero maps
			// null to zero.
			if (conferenciaVO.asBigDecimalOrZero("NUNOTADEV").compareTo(BigDecimal.ZERO) != 0) {
				// A FinderException means the referenced note no longer exists, so it is left out
				// of the list and does not block the delete.
				try {
					DynamicVO documentoRelacionadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[]{conferenciaVO.asBigDecimalOrZero("NUNOTADEV")});
					documentosRelacionados.add(conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
				} catch (FinderException e) {
				}
			}

			if (conferenciaVO.asBigDecimalOrZero("NUPEDCOMP").compareTo(BigDecimal.ZERO) != 0) {
				try {
					DynamicVO documentoRelacionadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[]{conferenciaVO.asBigDecimalOrZero("NUPEDCOMP")});
					documentosRelacionados.add(conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
				} catch (FinderException e) {
				}
			}
		}

		if (documentosRelacionados.size() > 0) {
			String mensagem = "Erro ao excluir nota/pedido.\nOs Pedidos Complementares/Notas de Devolução abaixo foram encontrados:\n";

			// One NUNOTA per line; a number referenced by several conferences is listed once for
			// each reference.
			for (int i = 0; i < documentosRelacionados.size(); ++i) {
				mensagem = mensagem + documentosRelacionados.get(i) + "\n";
			}

			mensagem = mensagem + "Para excluir este documento, os documentos acima mencionados devem ser excluídos.";
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00896", new Exception(mensagem));
		}

		validarPedidoFreteOrdemDespacho(event.getJdbcWrapper(), cabVO);

		boolean laudoSaida = "P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"));

		if (laudoSaida) {
			// The parameter holds the NUNOTA of a model note, and only its CODTIPOPER is used.
			// Zero or less skips the step.
			int modeloNotaReqAmostras = MGECoreParameter.getParameterAsInt("mge.com.producao.modelo.requisicao.amostras");
			if (modeloNotaReqAmostras > 0) {
				try {
					DynamicVO modeloNotaReqAmostrasVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[]{Integer.valueOf(modeloNotaReqAmostras)});

					StringBuilder sb = new StringBuilder();
					sb.append("this.NUNOTA IN ( ");
					sb.append("\t\tSELECT VAR.NUNOTA ");
					sb.append("\t\tFROM TGFVAR VAR ");
					sb.append("\t\tINNER JOIN TGFCAB CAB ON (VAR.NUNOTA = CAB.NUNOTA) ");
					// Links of a note to itself are excluded, so only derived sample requests are
					// removed.
					sb.append("\t\tWHERE VAR.NUNOTAORIG = ? AND VAR.NUNOTA <> NUNOTAORIG ");
					sb.append("\t\tAND CAB.CODTIPOPER = ?) ");
					FinderWrapper finderForRemoveVar = new FinderWrapper("CompraVendavariosPedido", sb.toString(),
							new Object[]{cabVO.asBigDecimal("NUNOTA"), modeloNotaReqAmostrasVO.asBigDecimal("CODTIPOPER")});
					dwfEntityFacade.removeByCriteria(finderForRemoveVar);
				} catch (FinderException nrex) {
				}
			}
		}

		resolveNotaVinculadaMDFe(event.getJdbcWrapper(), cabVO);

		RecebimentoComCartaoHelper.validarExclusaoPedidoNota(cabVO.asBigDecimal("NUNOTA"), ehpos);

		// A note from the XML import portal with PERMALTERCENTRAL 'N' can be deleted only through
		// the portal's own deletion flag.
		if ("N".equals(cabVO.asString("PERMALTERCENTRAL"))
				&& !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", false)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00897", new Exception("A nota " + cabVO.asBigDecimal("NUNOTA")
					+ " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível excluí-la."));
		}

		if ("A".equals(cabVO.getProperty("STATUSNOTA")) && MGECoreParameter.getParameterAsBoolean("controla.fat.loc.bem")) {
			ImobilizadoHelper.removerBensLocacao(cabVO);
		}

		if (!StringUtils.isEmpty((Object) cabVO.getProperty("NUMCONTRATO"))) {
			try {
				FinderWrapper finder = new FinderWrapper("RastreabilidadeContratoAgrupa", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
				dwfEntityFacade.removeByCriteria(finder);
			} catch (FinderException e) {
			}
		}

		// CODCTABCOINT aside, CODMODDOC is compared as plain text inside "-8-57-67-"; for example
		// 57 is found at index 3. A zero value gives "0", which is not found.
		if ("C".equalsIgnoreCase(cabVO.asString("TIPMOV"))
				&& ("-8-57-67-".indexOf(topVO.asBigDecimalOrZero("CODMODDOC").toPlainString())) > 0) {
			CTeXMLUtils.removeDadosImportacaoXmlCTeTerceiros(cabVO.asBigDecimal("NUNOTA"));
		}

		desvincularCabecalhoNotaApuracaoDivergenciaICMSST(cabVO);
		desvincularPedidoDeFreteCTe(cabVO);

		if (("4").indexOf(cabVO.asString("TIPMOV")) > -1) {
			ArmazensGeraisHelper.removerReferenciaArmazenagemExpedicao(cabVO);
		}

		if ("3-1".indexOf(cabVO.asString("TIPMOV")) > -1) {
			ArmazensGeraisHelper.deletarHistoricoTrans(cabVO.asBigDecimal("NUNOTA"));
		}

		if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.qtdentregue.tgfvar")) {
			validaQtdEntregueIteVar(cabVO, event.getJdbcWrapper());
		}

		verificarRetornoGerencial(cabVO, event.getJdbcWrapper());

		// An approved CFe ('A') blocks the delete unless TIPMOV is 'D'.
		if ("A".equals(cabVO.asString("STATUSCFE")) && !"D".equals(cabVO.asString("TIPMOV"))) {
			throw (Exception) (SKError.registry(TSLevel.ERROR, null, new Exception("Não é possível excluir um CFe que já foi aprovado!")));
		}

		validaRecebimentoPix(cabVO.asBigDecimal("NUNOTA"));

		// Applies to TIPMOV C or E with ARMTIPAPU F or C. The session is closed in finally, as in
		// the weighing update above.
		if (("C-E").indexOf(cabVO.asString("TIPMOV")) > -1 && topVO.asString("ARMTIPAPU") != null && ("F-C").indexOf(topVO.asString("ARMTIPAPU")) > -1) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				ArmazensGeraisHelper.atualizarFixacao(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade, jdbc);

			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		final Collection<?> cabsVREntity = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("CabecalhoVendaRapida", " this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
		// Only the first CabecalhoVendaRapida found for this note is passed on.
		if (!cabsVREntity.isEmpty()) {
			final DynamicVO cvrVO = (DynamicVO) cabsVREntity.iterator().next();
			execDeleteTGFCVRQTD(dwfEntityFacade.getJdbcWrapper(), cvrVO);
		}

	}

}

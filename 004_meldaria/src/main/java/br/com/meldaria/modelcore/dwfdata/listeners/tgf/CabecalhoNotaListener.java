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
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper;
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
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.DocReferencialPortalImpXml;
import br.com.meldaria.modelcore.comercial.nfcom.SituacaoNFCom;
import br.com.meldaria.modelcore.helper.QuebraApuracaoContratoHelper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.jape.dao.StatementContext;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import java.sql.Timestamp;
import java.util.Arrays;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.helper.VendaAssistidaHelper;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.modelcore.comercial.Metas;
import java.security.MessageDigest;
import java.util.HashSet;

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


	private void execDeleteTGFCVRQTD(JdbcWrapper jdbc, DynamicVO cabVRVO) {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// Runs on the caller's connection and opens no session. Rows are matched on the VO's
			// NUCVR, and any failure is rethrown as CORE_E07943.
			sql.appendSql("DELETE FROM TGFCVRQTD WHERE NUNOTACVR = :NUNOTACVR");
			sql.setNamedParameter("NUNOTACVR", cabVRVO.asBigDecimal("NUCVR"));
			sql.executeUpdate();
		} catch (Exception e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07943", new RuntimeException(e));
		} finally {
			NativeSql.releaseResources(sql);
		}

	}

	private void atualizaStatus(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Frees every weighing item tied to this note and contract so that it can be linked again.
		Collection<PersistentLocalEntity> itensPesagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUNOTA = ? AND NUMCONTRATO = ?", new Object[] {cabVO.asBigDecimal("NUNOTA"), cabVO.getProperty("NUMCONTRATO")} ));
		
		for (PersistentLocalEntity itemPesagemEntity : itensPesagem) {
			
			DynamicVO itemPesagemVO = (DynamicVO) itemPesagemEntity.getValueObject();
			
			Collection<PersistentLocalEntity> checkItensPesagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ? AND this.NUNOTA is not null", new Object[] {itemPesagemVO.asBigDecimal("NUMPESAGEM")} ));
			
			// The count is taken before this item's NUNOTA is cleared below, so a size of 1 means
			// no other item of the weighing is still tied to a note, and only then does the
			// weighing return to status "A".
			if (checkItensPesagem.size() == 1) {
				PersistentLocalEntity pesagemEntity = dwfEntityFacade.findEntityByPrimaryKey("PesagemMultipla", new Object[] { itemPesagemVO.asBigDecimal("NUMPESAGEM")});
				DynamicVO pesagemVO = (DynamicVO) pesagemEntity.getValueObject();
				
				pesagemVO.setProperty("STATUS", "A");
				pesagemEntity.setValueObject((EntityVO) pesagemVO);
			}
			itemPesagemVO.setProperty("NUNOTA", null);
			itemPesagemEntity.setValueObject((EntityVO) itemPesagemVO);
		}
	}

	private static Boolean temPos(BigDecimal nuNota)
	  throws Exception
	{
	  JdbcWrapper jdbc = null;
	  NativeSql query = null;
	  ResultSet rs = null;

	  try
	  {
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbc.openSession();
	    query = new NativeSql(jdbc);
	    // True if any title type used by the note's financial entries has UTILIZAPOS = 'S'. It
	    // opens and closes its own session.
	    query.appendSql("SELECT 1 FROM TGFTIT  WHERE UTILIZAPOS = 'S' AND CODTIPTIT IN (SELECT F.CODTIPTIT FROM TGFFIN F WHERE F.NUNOTA = :NUNOTA)");
	    query.setNamedParameter("NUNOTA", nuNota);
	    try
	    {
	      rs = query.executeQuery();
	      if (rs.next()) {
	        return Boolean.valueOf(true);
	      }  
	    } finally
	    {
	      JdbcUtils.closeResultSet(rs);
	    }

	  }
	  finally
	  {
	    NativeSql.releaseResources(query);
	    JdbcWrapper.closeSession(jdbc);
	  }

	  return Boolean.valueOf(false);
	}

	private void validaRecebimentoPix(BigDecimal nuNota) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sqlContaFinanceiroComPixCancelado = new NativeSql(jdbc);
			// Counts PIX records of types T, A or P that are not in status X for the note's
			// financial entries; any count above zero blocks the delete.
			sqlContaFinanceiroComPixCancelado.appendSql("SELECT COUNT(1) AS QTD FROM TGFPIX P, TGFFIN F");
			sqlContaFinanceiroComPixCancelado.appendSql(" WHERE F.NUFIN = P.NUFIN");
			sqlContaFinanceiroComPixCancelado.appendSql(" AND F.NUNOTA = ?");
			sqlContaFinanceiroComPixCancelado.appendSql(" AND TIPOPIX IN ( 'T', 'A', 'P' ) "
													   + " AND STATUS <> 'X' ");
			sqlContaFinanceiroComPixCancelado.addParameter(nuNota);
			rs = sqlContaFinanceiroComPixCancelado.executeQuery();
			
			if (rs.next()) {
				result = rs.getBigDecimal(1);
				
				if (result.compareTo(BigDecimal.ZERO) > 0) {
					// This exception is thrown inside the try, so the catch below wraps it as a
					// RuntimeException under CORE_E07491.
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Não é possível a exclusão de TEF por essa rotina. \nProceda com a devolução da venda."));
				}
			}
			
		} catch (SQLException e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07491", new RuntimeException(e));
		} catch (Exception e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07491", new RuntimeException(e));
		}  finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		
		
		DynamicVO notaVO = (DynamicVO) event.getVo();
		
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		
		try {
			
			int serieInt = 0;
			String serieNota = StringUtils.getNullAsEmpty((String) notaVO.asString("SERIENOTA"));
			
			if (StringUtils.isNotEmpty(serieNota)) {
				try {
					serieInt = Integer.parseInt(serieNota);
					// Keeps the series only if it is a plain integer that prints back the same.
					// "1" stays, but "01" parses to 1, "1" differs from "01", and the series is
					// cleared, which blocks the invalidation task.
					if (serieNota.compareTo(String.valueOf(serieInt)) != 0) {
						serieNota = "";
					}
				} catch (Exception e) {
					serieNota = "";
				}
			}
			String envInutNotaExc = ((String) notaVO.asString("Empresa.EmpresaFinanceiro.ENVINUTNOTAEXC"));
			String justificativa = ((String)notaVO.asString("Empresa.EmpresaFinanceiro.JUSINUTNOTAEXC"));
			// These checks apply to every model: the company sends invalidation on delete, a
			// justification is set, the series is numeric, STATUSNOTA is "L", and NUMNOTA is above
			// zero.
			boolean camposComunsAptos = "S".equals(envInutNotaExc) &&
					StringUtils.isNotEmpty(justificativa) && StringUtils.isNotEmpty(serieNota) &&
					"L".equals(notaVO.asString("STATUSNOTA")) && notaVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) > 0;
			if (camposComunsAptos) {
				boolean inserirInutilizacaoNfeNfce = false;
				boolean inserirInutilizacaoCte = false;
				int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
				if (codModDoc == 55 || codModDoc == 65) {
					// The note qualifies only if ATUALLIVFIS is one of E, S or A, STATUSNFE is R
					// or V, and the emission type is 0, 1, 6 or 7. A null STATUSNFE counts as "R".
					inserirInutilizacaoNfeNfce = (("E-S-A").indexOf(notaVO.asString("TipoOperacao.ATUALLIVFIS").toString()) > -1 &&
							("R-V").indexOf(notaVO.asString("STATUSNFE") == null ? "R" : notaVO.asString("STATUSNFE").toString()) > -1 &&
							(notaVO.asInt("TPEMISNFE") == 0 || notaVO.asInt("TPEMISNFE") == 1
							|| notaVO.asInt("TPEMISNFE") == 6 || notaVO.asInt("TPEMISNFE") == 7) && ComercialUtils.ehNFE(notaVO));
				} else if (codModDoc == 57) {
					// For CT-e, ATUALLIVFIS must be E or S, a null STATUSCTE counts as "R", and
					// the emission type must be 0, 1, 7 or 8.
					inserirInutilizacaoCte = (("E-S").indexOf(notaVO.asString("TipoOperacao.ATUALLIVFIS").toString()) > -1 &&
							("R-V").indexOf(notaVO.asString("STATUSCTE") == null ? "R" : notaVO.asString("STATUSCTE").toString()) > -1 &&
							(notaVO.asInt("TPEMISCTE") == 0 || notaVO.asInt("TPEMISCTE") == 1
							|| notaVO.asInt("TPEMISCTE") == 7 || notaVO.asInt("TPEMISCTE") == 8) && ComercialUtils.ehCTE(notaVO));
				}

				if (inserirInutilizacaoNfeNfce || inserirInutilizacaoCte) {
					//inclui tarefa de inutilização da nota.
					DynamicVO inuVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TarefaInutilizacaoDocumento");
					inuVO.setProperty("NUNOTA", notaVO.getProperty("NUNOTA"));
					inuVO.setProperty("NUMNOTA", notaVO.getProperty("NUMNOTA"));
					inuVO.setProperty("DTNEG", notaVO.getProperty("DTNEG"));
					inuVO.setProperty("SERIENOTA", notaVO.getProperty("SERIENOTA"));
					
					
					inuVO.setProperty("CODMODDOC", notaVO.getProperty("TipoOperacao.CODMODDOC"));
					inuVO.setProperty("CODEMP", notaVO.getProperty("CODEMP"));
					// ENTSAI is always "S", whatever the direction of the deleted note.
					inuVO.setProperty("ENTSAI", "S");
					inuVO.setProperty("JUSTIFICATIVA", null);
					inuVO.setProperty("STATUSPROC", "A");
					inuVO.setProperty("OCORRENCIA", null);
					inuVO.setProperty("CODUSU", codUsuLogado);

					dwf.createEntity("TarefaInutilizacaoDocumento", (EntityVO) inuVO);
				}
			}
		} catch (Exception e) {
			// Any failure while building the invalidation task is only printed, so the delete
			// still goes on.
			e.printStackTrace();
		}

		DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");

		// Only for TIPMOV N, 1 or 3 with ATUALEST B or E are the contract breaks reprocessed, with
		// zeros passed for the other two values.
		if (("N-1-3").indexOf(topVO.asString("TIPMOV")) != -1 && ("B".equals(topVO.asString("ATUALEST")) || "E".equals(topVO.asString("ATUALEST")))) {
			QuebraApuracaoContratoHelper.processaQuebrasByContrato(notaVO.asBigDecimalOrZero("NUMCONTRATO"), BigDecimal.ZERO, BigDecimal.ZERO);
		}
		
		try {
			// Deleting a substituting NFCom puts the replaced note back from EM_SUBSTITUICAO to
			// NORMAL. Any error here is ignored.
			if((ComercialUtils.ehNFCom(notaVO)) && ("S".equals(topVO.asString("TIPOEMISSAONFCOM")))) { 		
				PersistentLocalEntity notaSubstituida = dwf.findEntityByPrimaryKey("CabecalhoNota", new Object[] { notaVO.asBigDecimal("NUNOTASUB") });
				if(notaSubstituida != null) {
					DynamicVO notaSubstituidaVO = (DynamicVO) notaSubstituida.getValueObject();
					if (SituacaoNFCom.EM_SUBSTITUICAO.getCodigo().equals(notaSubstituidaVO.asString("SITUACAONFCOM"))) {
						notaSubstituidaVO.setProperty("SITUACAONFCOM", SituacaoNFCom.NORMAL.getCodigo());
						notaSubstituida.setValueObject((EntityVO) notaSubstituidaVO);			
					}
				}
			}
		} catch (Exception e) {}
		
		// The CT-e key is used when present; otherwise the NF-e key is used.
		String chaveAcesso = notaVO.asString("CHAVECTE") != null ? notaVO.asString("CHAVECTE") : notaVO.asString("CHAVENFE");
		
		new DocReferencialPortalImpXml(chaveAcesso, notaVO.asBigDecimal("NUNOTA")).desvincularDocReferencial();
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
        
        // Loyalty points are cancelled only when a checkout is installed and the note carries a
        // non-zero IDPONTUACAOPARCERIA.
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
        	DynamicVO vo = (DynamicVO)event.getVo();
          	
            if(!BigDecimalUtil.isNullOrZero(vo.asBigDecimal("IDPONTUACAOPARCERIA"))) {
            		
                BigDecimal nunota = vo.asBigDecimal("NUNOTA");
                BigDecimal codEmp = vo.asBigDecimal("CODEMP");
                
                BigDecimal codpdv = getCodPdv(jdbc, nunota);                
                                
                requestCancelPonts(codpdv, codEmp, vo.asBigDecimal("IDPONTUACAOPARCERIA"));
            }
		}
	}

	/**
	 *
	 * Executa a requisição para o checkout realizar o cancelamento dos pontos.
	 *
	 */
	public static void requestCancelPonts(BigDecimal codPdv, BigDecimal codEmp, BigDecimal idPontuacaoParceria) throws Exception {
        JsonObject js = new com.google.gson.JsonObject();
        JsonObject dados = new com.google.gson.JsonObject();
        
        dados.addProperty("ID", idPontuacaoParceria);
        dados.addProperty("CODEMPRESA", codEmp);
	
        js.addProperty("NOME", "CANCELALITY");
        js.add("DADOS", dados);
        // longValue drops any fraction. codPdv must be non-null, and incluir reads this key
        // because no "PDV" key is set.
        js.addProperty("CODPDV", Long.valueOf(codPdv.longValue()));
        
        incluir(js);		
	}

	public static void incluir(JsonObject objeto) throws Exception {
		JapeWrapper integracaoDAO = JapeFactory.dao("IntegracaoPdv");
		FluidCreateVO integracaoFco = integracaoDAO.create();
		String tabela = objeto.get("NOME").getAsString();
		
		integracaoFco.set("TABELA", tabela);
		// DADOS stores the whole JSON, including NOME and CODPDV, as a char array.
		integracaoFco.set("DADOS", objeto.toString().toCharArray());
		
		// "PDV" takes priority over "CODPDV". If neither is present, CHK_E00015 is raised and
		// nothing is saved.
		if(!CheckoutUtil.isNull(objeto.get("PDV"))) {			
			integracaoFco.set("PDV", objeto.get("PDV").getAsBigDecimal());
		} else {
			if (!CheckoutUtil.isNull(objeto.get("CODPDV"))) {				
				integracaoFco.set("PDV", objeto.get("CODPDV").getAsBigDecimal());
			} else {
				throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CHK_E00015", new javax.resource.spi.IllegalStateException("O código do PDV não foi informado. Deve ser passado como parâmetro no formato 'PDV' ou 'CODPDV'."));
			}
		}
		
		integracaoFco.set("STATUS", "Não Processado");
		integracaoFco.set("CODSTATUS", BigDecimal.ZERO);
		integracaoFco.set("DTINCLUSAO", TimeUtils.getNow());
		integracaoFco.set("DTALTER", TimeUtils.getNow());
		// The processing order is looked up from the NOME value, so NOME must match a known
		// ProcessOrder.
		integracaoFco.set("PROCESSORDER", getIntegracaoProcessOrder(tabela));
		
		integracaoFco.save();
	}

	private static BigDecimal getIntegracaoProcessOrder(String tabela) {
		ProcessOrder po = ProcessOrder.toEnum(tabela);
		
		return new BigDecimal(po.getOrdem().intValue());
	}

    /**
     * Each constant pairs a table name with a processing rank; SANGRIA and SUPRIMENTO share rank
     * 3.
     */
    private enum ProcessOrder {
        TVENDA("TVENDA", 0), CANCELAMENTO_VENDA("CANCELAMENTO_VENDA", 1), TINUTILIZACAO("TINUTILIZACAO", 2),
        SANGRIA("SANGRIA", 3), SUPRIMENTO("SUPRIMENTO", 3), FECHAMENTO_CAIXA("FECHAMENTO_CAIXA", 4),
        RECARGACEL("RECARGACEL", 80), CANCELAMENTO_PIX("CANCELAMENTO_PIX", 81), TROCA("TROCA", 90), LITY("LITY", 91), CANCELALITY("CANCELALITY", 92),
        PADRAO("", 99);

        private final String tabela;
        private final Integer ordem;

        ProcessOrder(String tabela, Integer ordem) {
            this.tabela = tabela;
            this.ordem = ordem;
        }

        public String getTabela() {
            return tabela;
        }

        public Integer getOrdem() {
            return ordem;
        }

        /**
         * Resolves by table name for a String or by rank for an Integer; null, other types and
         * unmatched values all give PADRAO.
         */
        public static ProcessOrder toEnum(Object o) {
            if (o == null) {
                return PADRAO;
            }
            // Returns the first constant in declaration order that matches, so rank 3 resolves to
            // SANGRIA, never SUPRIMENTO.
            for (ProcessOrder po : ProcessOrder.values()) {
                if (o.getClass().equals(String.class)) {
                    if (po.getTabela().equals(o)) {
                        return po;
                    }
                } else if (o.getClass().equals(Integer.class) || o.getClass().equals(int.class)) {
                    if (po.getOrdem() == o) {
                        return po;
                    }
                }
            }
            return PADRAO;
        }
    }

    /**
     * Reads only the first TFXLCK row for the note. With no row this gives ZERO, but a row whose
     * CODPDV is SQL NULL gives null.
     */
    public static BigDecimal getCodPdv(JdbcWrapper jdbc, BigDecimal nunota) throws Exception {
        NativeSql queTFXLCK = null;
        ResultSet rset = null;
        try {
            queTFXLCK = new NativeSql(jdbc);
            queTFXLCK.appendSql("SELECT CODPDV FROM TFXLCK WHERE NUNOTA = :NUNOTA");
            queTFXLCK.setNamedParameter("NUNOTA", nunota);
            rset = queTFXLCK.executeQuery();
            if (rset.next()) {
                return rset.getBigDecimal(1);
            }
            return BigDecimal.ZERO;
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTFXLCK);
        }
    }

    private void gravarAlteracoesNotaEmLog(PersistenceEvent event, DynamicVO cabVO, String type) throws Exception {
        int codModDoc = cabVO.asInt("TipoOperacao.CODMODDOC");

        // Logs only when the parameter is on and the operation's document model is 55 or 65.
        if (   MGECoreParameter.getParameterAsBoolean("mge.logar.alteracoes.em.xml.nota.chave.nfe")
            && (codModDoc == 55 || codModDoc == 65)
        ) {
            ModifingFields modFields = event.getModifingFields();
            // Skips the log unless the number, status, emission type or key of the note is
            // changing.
            if (modFields.isModifingAny("NUMNOTA,STATUSNFE,TPEMISNFE,CHAVENFE")) {
                // Log key is NUNOTA:NUMNOTA:CHAVENFE:type, e.g. 100:2500:null:BEFORE when the key
                // is still empty.
                String chave = cabVO.asBigDecimal("NUNOTA")+":"+(cabVO.asBigDecimal("NUMNOTA")+":"+cabVO.asString("CHAVENFE")+":")+(type);

                // The full call stack is stored so the log shows which path triggered the change.
                StackTraceElement ste[] = Thread.currentThread().getStackTrace();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < ste.length; i++) {
                    String s = ste[i].toString();
                    buf.append(s).append("\n");
                }

                String oldvalues = "";
                // Old values exist only on the before-event; other types log the XML and stack
                // alone.
                if ("BEFORE".equals(type)) {
                    DynamicVO oldNotaVO = (DynamicVO) event.getOldVO();
                    oldvalues =" [OLD.NUMNOTA] : " + oldNotaVO.asBigDecimalOrZero("NUMNOTA") +" [NEW.NUMNOTA] : "+  cabVO.asBigDecimalOrZero("NUMNOTA")+"\n"
                        +" [OLD.STATUSNFE] : " + StringUtils.getEmptyAsNull(oldNotaVO.asString("STATUSNFE")) +" [NEW.STATUSNFE] : "+  StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"))+"\n"
                        +" [OLD.TPEMISNFE] : " + oldNotaVO.asInt("TPEMISNFE") +" [NEW.TPEMISNFE] : "+  cabVO.asInt("TPEMISNFE")+"\n"
                        +" [OLD.CHAVENFE] : " + StringUtils.getEmptyAsNull(oldNotaVO.asString("CHAVENFE")) +" [NEW.CHAVENFE] : "+  StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE"))+"\n";
                }

                String log = oldvalues
                    + " [XML] : " + NativeSql.getString("XML", "TGFNFE", "NUNOTA = " + cabVO.asBigDecimal("NUNOTA")) + "\n"
                    + " [Stack] : " + buf.toString();

                LogIdUtils.addLog(chave, log);
            }
        }
    }

    private void desvincularCabecalhoNotaApuracaoDivergenciaICMSST(DynamicVO cabVO) throws Exception{
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        // A missing record means nothing is linked, so FinderException is ignored.
        try {
            dwf.removeEntity("ApuracaoDivergenciaICMSST", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        } catch (FinderException e) {
            //Nada a se fazer
        }
    }

    private void desvincularPedidoDeFreteCTe(DynamicVO cabVO) throws Exception{
        // Placeholder order is NUNOTA, CODTIPOPER, DHTIPOPER, document model; the count and the
        // removal bind the same arguments in this order.
        String whereSqlCondition = " this.NUNOTA = ? AND this.SEQUENCIA = 0 AND this.SEQUENCIAORIG = 0 AND EXISTS ( SELECT 1 FROM TGFTOP TPO WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER = ? " +
                "AND TPO.CODMODDOC = ? ) ";

        // Counts first and removes only when at least one matching row exists.
        if (NativeSql.getBigDecimal("COUNT(1)", "TGFVAR this",
                whereSqlCondition,
                new Object[]{
                        cabVO.asBigDecimal("NUNOTA"),
                        cabVO.asBigDecimal("CODTIPOPER"),
                        cabVO.asTimestamp("DHTIPOPER"),
                        BigDecimal.valueOf(ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue())
                }).compareTo(BigDecimal.ZERO) > 0){
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            try {
                FinderWrapper finderForRemove = new FinderWrapper("CompraVendavariosPedido", whereSqlCondition);
                finderForRemove.setFinderArguments(new Object[]{
                        cabVO.asBigDecimal("NUNOTA"),
                        cabVO.asBigDecimal("CODTIPOPER"),
                        cabVO.asTimestamp("DHTIPOPER"),
                        BigDecimal.valueOf(ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue())
                });
                dwf.removeByCriteria(finderForRemove);
            } catch (FinderException e) {
            }
        }
    }

    private void desvincularAgendamentoServico(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        // Each appointment billed by this note is reset to status 4, not billed, and unlinked. An
        // empty result changes nothing.
        Collection<PersistentLocalEntity> persistentAgendamentos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoAgenda",
                "this.NUNOTAFATURA = ? ", new Object[]{nuNota}));

        for (PersistentLocalEntity persistentAgendamento : persistentAgendamentos){
            DynamicVO agendaVO = (DynamicVO) persistentAgendamento.getValueObject();

            agendaVO.setProperty("NUNOTAFATURA", null);
            agendaVO.setProperty("STATUS", "4");
            agendaVO.setProperty("FATURADO", "N");
            persistentAgendamento.setValueObject((EntityVO) agendaVO);

        }
    }

    private boolean ehNFSe(DynamicVO cabVO){
        // Substring test: an empty status or "-" also counts as a match, while null is excluded
        // explicitly.
        return cabVO.asString("STATUSNFSE") != null && "E-I-A".indexOf(cabVO.asString("STATUSNFSE")) > -1;
    }

    private boolean ehPedido(DynamicVO cabVO){
        // TIPMOV must be non-null; indexOf(null) throws NullPointerException.
        return "P-O".indexOf(cabVO.asString("TIPMOV")) > -1;
    }

    private boolean ehNota(DynamicVO cabVO){
        return "C-V".indexOf(cabVO.asString("TIPMOV")) > -1;
    }

    private boolean ehDevolucao(DynamicVO cabVO){
        return "D-E".indexOf(cabVO.asString("TIPMOV")) > -1;
    }

    private boolean ehNFe(DynamicVO cabVO){
        return cabVO.asString("STATUSNFE") != null && "E-I-A-S".indexOf(cabVO.asString("STATUSNFE")) > -1;
    }

    public static void main(String[] args) {
        // Prints 0, showing that an empty string matches every substring test above.
        System.out.println("E-I-A-S".indexOf(""));
    }

    private void calculaAcumulativoINSS(DynamicVO cabVO) throws Exception{
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Reloads the header by primary key instead of using the event's VO, then undoes
        // accumulated INSS on each financial record of the note.
        CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        FinderWrapper finderNunota = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderNunota);
        for (Iterator iterator = financeiros.iterator(); iterator.hasNext(); ) {
            PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) iterator.next();
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
            calculoInssIrpf.desacumulaINSS(financeiroVO);
        }
    }

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		ComplianceRegistrosHelper.isAmbBloq();
		DynamicVO notaVO = (DynamicVO) event.getVo();
		RegistroBaseHelper.validaRegistroCarencia();

		/*Valida se existe licença*/
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMPNEGOC"), event.getJdbcWrapper());

		validarDAV(notaVO);
		TipoOperacaoVO topVO = getTopVO(notaVO);
		// These values are stored in the statement context so later steps of the same statement
		// can read them without reloading the TOP.
		StatementContext.getCurrent().put("top.INTEGRAEVENTO", topVO.asString("INTEGRAEVENTO"));
		// && binds tighter than ||, so this flag is true for TIPMOV "J" on any note, or when the
		// note is pending ("S") and the TOP has TIPATUALFIN "P" with ATUALFIN -1.
		StatementContext.getCurrent().put("atu.metas", "J".equals(topVO.asString("TIPMOV")) || "S".equals(notaVO.asString("PENDENTE")) && "P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1);
		// TIPMOV is overwritten from the TOP here, so every later check that reads the note's
		// TIPMOV (contract partner, contract quantity) sees the TOP's value, not what the caller
		// sent.
		notaVO.setProperty("TIPMOV", topVO.getTIPMOV());

		if(("T".equals(topVO.asString("CTE")))&&("C".equals(topVO.asString("TIPMOV")))&&(notaVO.asString("STATUSCTE")==null)){
			notaVO.setProperty("STATUSCTE","T");
		}
		if (ehPreVenda(topVO)) {
			validarPreVenda(topVO, notaVO);
		}

		// precision() counts all unscaled digits, decimals included. 1234567890 has precision 10
		// and is rejected; a null value reads as zero and passes.
		if (notaVO.asBigDecimalOrZero("NUMGUIA").precision() > 9) {
			throw new Exception("O Campo Número da Guia deve ter no máximo 9 dígitos");
		}

		// A single-character TIPMOV matches if it occurs anywhere in the list. For example, "N" is
		// found at index 10, while "V" is not found.
		if (notaVO.asBigDecimal("CODPARC") != null && notaVO.asBigDecimal("NUMCONTRATO") != null && ("1-2-3-4-8-N".indexOf(notaVO.asString("TIPMOV")) > -1)
				&& (BigDecimal.ZERO.compareTo(notaVO.asBigDecimal("NUMCONTRATO")) != 0)) {

			BigDecimal codParc = NativeSql.getBigDecimal("CODPARC", "TCSCON", "TCSCON.TIPOARM = 'A' AND TCSCON.NUMCONTRATO = ?",
					new Object[] { notaVO.asBigDecimal("NUMCONTRATO") });

			if (codParc != null && codParc.compareTo(notaVO.asBigDecimal("CODPARC")) != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07336", new Exception(
						"O parceiro informado deve ser o mesmo do contrato vinculado à nota. (Parceiro: " + codParc + ")"));
			}
		}

		if (!StringUtils.isEmpty(notaVO.getProperty("NUMCONTRATO"))) {
			DynamicVO contratoCheckComercializacaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato",
					new Object[] { notaVO.asBigDecimal("NUMCONTRATO") });
			if ("C".equals(contratoCheckComercializacaoVO.asString("MODALIDADE")) && "B".equals(contratoCheckComercializacaoVO.asString("TIPCON"))
					&& "C".equals(topVO.asString("TIPMOV"))
					&& !"F".equals(topVO.asString("ARMTIPAPU"))
					&& topVO.asInt("ATUALFIN") != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07689", new Exception("O lançamento de notas de compra com atualização financeira em contratos do Tipo = Compra a Fixar só será permitido caso o campo Movimento Armazém da TOP esteja configurado como Fixação."));
			}
		}

		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		Boolean ehFaturamentoContratosServicos = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
		// An absent session flag counts as false.
		ehFaturamentoContratosServicos = (ehFaturamentoContratosServicos == null) ? Boolean.FALSE : ehFaturamentoContratosServicos;
		notaVO.setProperty("CODUSU", codUsuLogado);
		notaVO.setProperty("CODUSUINC", codUsuLogado);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		// A missing DTENTSAI gets today's date, except during contract service billing. There it
		// stays empty until the fallback to DTNEG further down.
		if (notaVO.asTimestamp("DTENTSAI") == null && !ehFaturamentoContratosServicos) {
			notaVO.setProperty("DTENTSAI", hoje);
		} else if (notaVO.asTimestamp("DTENTSAI") != null) {
			// The time part is dropped from DTENTSAI. HRENTSAI then defaults to that midnight
			// value, or is combined with it through ajudaHrEntSai.
			notaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(notaVO.asTimestamp("DTENTSAI").getTime())));
			if (notaVO.getProperty("HRENTSAI") == null) {
				notaVO.setProperty("HRENTSAI", notaVO.asTimestamp("DTENTSAI"));
			} else {
				notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
			}
		}
		if (notaVO.asTimestamp("DTNEG") == null) {
			notaVO.setProperty("DTNEG", hoje);
		}
		if (notaVO.asTimestamp("DTMOV") == null) {
			notaVO.setProperty("DTMOV", hoje);
		}
		if (notaVO.asBigDecimal("HRMOV") == null) {
			notaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		}
		ajustaStatusNFe(notaVO);
		ajustaStatusCTe(notaVO);
		// Tax field validation is skipped when the session marks this insert as billing
		// (NotaFaturamento).
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE)) {
			validaCamposImpostos(notaVO, topVO);
		}
		validaCentroResultado(notaVO);
		
		validaNatureza(notaVO);
		validaContato(notaVO);
		validaIndPresenca(notaVO, topVO);
		validarUtilizacaoContrato(notaVO);
		
		// Automatic numbering applies only when the TOP numbers by "A" and NUMNOTA is null or
		// zero. A caller-supplied number is kept.
		if ("A".equals(topVO.asString("BASENUMERACAO")) && notaVO.asBigDecimalOrZero("NUMNOTA").equals(BigDecimal.ZERO)) {
			NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();
			numeracaoHelper.numerarNota(notaVO, topVO);
		}
		
		// Every new header starts without NUCONFATUAL, whatever the caller sent.
		notaVO.setProperty("NUCONFATUAL", (BigDecimal) null);

		String justificativa_estorno_nfe = JapeSession.getPropertyAsString("justificativa_estorno_nfe");
		if (justificativa_estorno_nfe != null) {
			notaVO.setProperty("OBSERVACAO", justificativa_estorno_nfe);
		}
		
		// A null CODPROJ counts as zero, so TOPs with INTEGRAEVENTO "S" reject it.
		if("S".equals(topVO.asString("INTEGRAEVENTO")) && notaVO.asBigDecimalOrZero("CODPROJ").intValue() == 0) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00898", new Exception("Top de integração com evento exige o preenchimento do projeto. Informe o campo Projeto!"));
		}
		
		if(ComercialUtils.ehNFE(notaVO)) {
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
			boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
			if (topVO.asBoolean("DIGINFIMPORTA") && ehVersaoNFe3) {
				DeclaracaoImportacaoListener.validarRegrasNotaImportacao(notaVO);
			}
		}

		DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
		// The city check is a substring test on the parameter text. A null SERIENOTA becomes "".
		// Series shorter than 3 characters go through preencheSerieComZeroAEsquerda before being
		// joined to the prefix.
		if(empresaVO.asString("EmpresaFinanceiro.REGAPURTRIBSN") != null && empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL") != null
				&& MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(String.valueOf(empresaVO.asBigDecimal("Cidade.CODMUNFIS")))) {
			String prefixoSerieNfseNacional = empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL");
			String serieNota = notaVO.asString("SERIENOTA") != null ? (String)notaVO.asString("SERIENOTA"):"";
			String serieNfseNacional = (String)(serieNota.length() < 3 ? this.preencheSerieComZeroAEsquerda(serieNota) : serieNota);
			notaVO.setProperty("SERIENFSE", prefixoSerieNfseNacional.concat(serieNfseNacional));
		}
		
		ajustaPeso(notaVO);

		// The note's value wins; otherwise the TOP's value is used; otherwise "0".
		if (StringUtils.isEmpty(notaVO.getProperty("INDPRESNFCE"))) {
			if (StringUtils.isEmpty(topVO.asString("INDPRESNFCE"))) {
				notaVO.setProperty("INDPRESNFCE", "0");
			} else {
				notaVO.setProperty("INDPRESNFCE", topVO.asString("INDPRESNFCE"));
			}
		}
		
		// INDPRESNFCE must already be defaulted above, because INTERMED is copied from the TOP
		// only for values 2, 3, 4 or 9.
		String indPresNfce = notaVO.asString("INDPRESNFCE");
		if (StringUtils.isEmpty(notaVO.getProperty("INTERMED")) && StringUtils.isNotEmpty(topVO.getProperty("INTERMED"))
				&& StringUtils.isNotEmpty(indPresNfce) && Arrays.asList("2", "3", "4", "9").contains(indPresNfce)) {
			notaVO.setProperty("INTERMED", topVO.asString("INTERMED"));
		}

		// This runs after INTERMED is resolved, because CODINTERM is taken from the TOP only when
		// INTERMED ends up as "1".
		if (StringUtils.isEmpty(notaVO.getProperty("CODINTERM")) && StringUtils.isNotEmpty(topVO.getProperty("CODINTERM"))
					&& "1".equals(notaVO.asString("INTERMED"))) {
			notaVO.setProperty("CODINTERM", topVO.asBigDecimal("CODINTERM"));
		}

		// Same precedence as INDPRESNFCE: note, then TOP, then "N".
		if (StringUtils.isEmpty(notaVO.asString("PRODUETLOC"))) {
			if (StringUtils.isEmpty(topVO.asString("PRODUETLOC"))) {
				notaVO.setProperty("PRODUETLOC", "N");
			} else {
				notaVO.setProperty("PRODUETLOC", topVO.asString("PRODUETLOC"));
			}
		}

		// This is the last fallback for DTENTSAI. DTNEG has already been defaulted to today above,
		// so this is never null for a note that reaches here.
		if (notaVO.asTimestamp("DTENTSAI") == null) {
			notaVO.setProperty("DTENTSAI", notaVO.asTimestamp("DTNEG"));
		}

		// CODUSUINC was set equal to CODUSU above. This keeps them aligned if anything between
		// changed CODUSU.
		if (notaVO.asInt("CODUSUINC") != notaVO.asInt("CODUSU")) {
			notaVO.setProperty("CODUSUINC", notaVO.asBigDecimalOrZero("CODUSU"));
		}

		if(MGECoreParameter.getParameterAsBoolean("com.retem.inss")) {
			notaVO.setProperty("IRFRETIDO","S");
		}
		
		// When the parameter is on, an inactive seller ("N") is replaced by zero instead of
		// blocking the insert.
		if((MGECoreParameter.getParameterAsBoolean("mge.core.ignorar.vendedor.duplicar.faturar.doc.portais")) && BigDecimal.ZERO.compareTo(notaVO.asBigDecimalOrZero("CODVEND")) != 0 ){
			DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { notaVO.asBigDecimalOrZero("CODVEND") });
			if("N".equals(vendedorVO.asString("ATIVO")) ) {
				notaVO.setProperty("CODVEND", BigDecimal.ZERO);
			}
		}

		// TIPOARM is read through the note's Contrato reference. The contract itself is then
		// loaded by NUMCONTRATO for MODALIDADE, TIPCON, QTDNEG and PERCTOLEXCED.
		if (!StringUtils.isEmpty(notaVO.getProperty("NUMCONTRATO")) && "A".equals(notaVO.asString("Contrato.TIPOARM"))) {
			BigDecimal numContrato = notaVO.asBigDecimal("NUMCONTRATO");
			DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
			Collection itensPesagem = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
			BigDecimal qtdAcumulada = BigDecimal.ZERO;
			JdbcWrapper jdbc = null;
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			// The tolerance check runs only when this NUNOTA has no ItensPesagem rows.
			if (itensPesagem.isEmpty()) {
				if ("C".equals(contratoVO.asString("MODALIDADE")) && "V".equals(contratoVO.asString("TIPCON"))
						&& "B".equals(topVO.asString("ATUALEST")) && "V".equals(notaVO.asString("TIPMOV"))) {
					BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
					BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED")
							: BigDecimal.ZERO;

					jdbc.openSession();
					NativeSql sqlQtdAcumulada = new NativeSql(jdbc);

					// Sales ("V") add their item quantity and returns ("D") subtract it. Only TOPs
					// that update stock ("E" or "B") and match on DHALTER are counted.
					sqlQtdAcumulada.appendSql(
							"SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'V' THEN 1 ELSE 0  END)  + ");
					sqlQtdAcumulada.appendSql(
							"(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'D' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
					sqlQtdAcumulada.appendSql(
							"FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
					sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('V','D') ");
					sqlQtdAcumulada.appendSql(
							"AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
					sqlQtdAcumulada
							.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");

					sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);

					ResultSet result = sqlQtdAcumulada.executeQuery();

					// Only the first grouped row is read. When the contract has no matching
					// movement, qtdAcumulada stays zero and the check cannot fail.
					if (result.next()) {
						qtdAcumulada = result.getBigDecimal("QUANTIDADE");
					}

					result.close();

					// The limit is the negotiated quantity plus the tolerance percentage. For
					// example, QTDNEG 1000 and PERCTOLEXCED 10 give a limit of 1000 × 1.10 = 1100.
					// An accumulated 1150 leaves 50 over, and the insert is rejected.
					BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply((BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100))))));
					if (excedente.compareTo(BigDecimal.ZERO) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895",
								new Exception(
										("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n"
												+ "\r\n" + "Quantidade excedente: #EXCEDENTE# KG").replace("#CONTRATO#",
														contratoVO.asBigDecimal("NUMCONTRATO").toString())
														.replace("#EXCEDENTE#", excedente.toString())));

					}
				} else if ("C".equals(contratoVO.asString("MODALIDADE")) && "C".equals(contratoVO.asString("TIPCON"))
						&& "E".equals(topVO.asString("ATUALEST")) && "C".equals(notaVO.asString("TIPMOV"))) {
					BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
					BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED")
							: BigDecimal.ZERO;

					jdbc.openSession();
					NativeSql sqlQtdAcumulada = new NativeSql(jdbc);

					// Same accumulation for purchases: "C" adds and "E" subtracts.
					sqlQtdAcumulada.appendSql(
							"SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'C' THEN 1 ELSE 0  END)  + ");
					sqlQtdAcumulada.appendSql(
							"(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'E' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
					sqlQtdAcumulada.appendSql(
							"FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
					sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('C','E') ");
					sqlQtdAcumulada.appendSql(
							"AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
					sqlQtdAcumulada
							.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");

					sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);

					ResultSet result = sqlQtdAcumulada.executeQuery();

					if (result.next()) {
						qtdAcumulada = result.getBigDecimal("QUANTIDADE");
					}

					result.close();

					BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply((BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100))))));
					if (excedente.compareTo(BigDecimal.ZERO) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895",
								new Exception(
										("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n"
												+ "\r\n" + "Quantidade excedente: #EXCEDENTE# KG").replace("#CONTRATO#",
														contratoVO.asBigDecimal("NUMCONTRATO").toString())
														.replace("#EXCEDENTE#", excedente.toString())));

					}
				}
			}
		} 
		validaIndicadoNegociavelMultimodal(notaVO);

		preencherDadosComunicTelecom(false, event, null, topVO);
		ajustaStatusCFE(notaVO);
	}

	/**
	 * Valida o indicador de negociável em multimodal. Se for nulo, deixa como "0".
	 */
	private void validaIndicadoNegociavelMultimodal(DynamicVO notaVO) {
		if (notaVO.asString("INDNEGMODAL") == null) {
			notaVO.setProperty("INDNEGMODAL", "0");
		}
	}

	/**
	 * Preenche a série com zeros à esquerda.
	 */
	private String preencheSerieComZeroAEsquerda(String serieNfse) {
		String serieNfseTratada = "";
		if (serieNfse != null) {
			// Null gives ""; length 1 or 2 is left-padded to three digits, e.g. "7" -> "007", "12"
			// -> "012"; any other length, including three, gives "000".
			serieNfseTratada = serieNfse.length() == 1 ? "00".concat(serieNfse)
					: serieNfse.length() == 2 ? "0".concat(serieNfse) : "000";
		}
		return serieNfseTratada;
	}

	/**
	 * Verifica se a Top Tipo de Operação da Nota possui configuração associada à um tipo de operação de Pré-venda
	 * parametrizada na chave mge.cod.top.pre.venda.
	 * 
	 * @throws Exception
	 */
	private boolean ehPreVenda(DynamicVO topVO) throws Exception {
		int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		// A parameter of zero or less never matches, so pre-sale detection stays off until a
		// positive code is set.
		return codTopPreVenda > 0 && codTopPreVenda == topVO.asInt("CODTIPOPER");
	}

	/**
	 * Se o parâmetro 'EXIGNATCFR' estiver ligado e a nota for diferente dos tipos financeiros sem
	 * validação de natureza e centro de resultado, a Natureza deve ser informada.
	 * 
	 * @throws Exception
	 */
	private void validaNatureza(DynamicVO notaVO) throws Exception {
		String tipMovsSemValidacao = (String) MGECoreParameter
				.getParameter("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");
		// The exemption list is checked as a substring, so a TIPMOV is exempt if its text appears
		// anywhere in the parameter value. An empty list exempts nothing.
		if (StringUtils.isEmpty(tipMovsSemValidacao)
				|| tipMovsSemValidacao.indexOf(notaVO.asString("TIPMOV")) == -1) {
			boolean exigeNatureza = (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
			if (exigeNatureza && notaVO.asInt("CODNAT") == 0
					&& !JapeSession.getPropertyAsBoolean("pedido.transferencia.filiais.libera.cr.nat", Boolean.FALSE)) {
				String msg = "Erro na nota. A Natureza deve ser informada.\nO parâmetro 'EXIGNATCFR' está ligado.";
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00899",
						new IllegalArgumentException(msg));
			}
		}
	}

	/**
	 * Se o contato informado não estiver cadastrado para o parceiro joga uma exceção.
	 * 
	 * @throws Exception
	 */
	private void validaContato(DynamicVO notaVO) throws Exception {
		if (notaVO.asBigDecimal("CODCONTATO") != null) {
			// Any failure of the lookup, not only a missing row, is reported as an unregistered
			// contact. A null CODPARC is looked up as zero.
			try {
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato",
						new Object[] { notaVO.asBigDecimalOrZero("CODPARC"), notaVO.asBigDecimalOrZero("CODCONTATO") });
			} catch (Exception e) {
				throw (IllegalArgumentException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00900",
						new IllegalArgumentException("O contato " + notaVO.asBigDecimalOrZero("CODCONTATO")
								+ " não foi cadastrado para o parceiro " + notaVO.asBigDecimalOrZero("CODPARC")));
			}
		}
	}

	/**
	 * Se o parâmetro 'EXIGCRCFR' estiver ligado e a nota for diferente dos tipos financeiros sem
	 * validação de natureza e centro de resultado, o Centro de Resultado deve ser informado.
	 * 
	 * @throws Exception
	 */
	private void validaCentroResultado(DynamicVO notaVO) throws Exception {
		String tipMovsSemValidacao = (String) MGECoreParameter
				.getParameter("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");
		if (StringUtils.isEmpty(tipMovsSemValidacao)
				|| tipMovsSemValidacao.indexOf(notaVO.asString("TIPMOV")) == -1) {
			boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
			// The same session flag waives the result-center rule as well.
			if (exigeCentroResultado && notaVO.asLong("CODCENCUS") == 0
					&& !JapeSession.getPropertyAsBoolean("pedido.transferencia.filiais.libera.cr.nat", Boolean.FALSE)) {
				String msg = "Erro na nota. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00901",
						new IllegalArgumentException(msg));
			}
		}
	}

	/**
	 * Método que zera o STATUSNFE quando o status é 'M' ou 'T'.
	 */
	private void ajustaStatusNFe(DynamicVO notaVO) {
		String statusNFe = StringUtils.getEmptyAsNull(notaVO.asString("STATUSNFE"));
		// This is a substring test, so "M", "T" and any other substring of "M-T" clear the status.
		if (statusNFe != null && "M-T".indexOf(statusNFe) > -1) {
			notaVO.setProperty("STATUSNFE", null);
		}
	}

	/**
	 * Método que zera o STATUSCTE quando o status é 'M'.
	 */
	private void ajustaStatusCTe(DynamicVO notaVO) {
		String statusCTe = StringUtils.getEmptyAsNull(notaVO.asString("STATUSCTE"));
		if (statusCTe != null && "M".equals(statusCTe)) {
			notaVO.setProperty("STATUSCTE", null);
		}
	}

	/**
	 * Método que zera o NUSESSAO, RETORNOEQUIPFISCAL e coloca o STATUSCFE = 'N'.
	 */
	private void ajustaStatusCFE(DynamicVO notaVO) {
		// All three fields are always reset, whatever their current values.
		notaVO.setProperty("STATUSCFE", "N");
		notaVO.setProperty("NUSESSAO", null);
		notaVO.setProperty("RETORNOEQUIPFISCAL", null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	    ComplianceRegistrosHelper.isAmbBloq();
        DynamicVO notaVO = (DynamicVO) event.getVo();
        
        VendaAssistidaHelper.validaSeNotaProvenienteVendaRapida(notaVO.asBigDecimal("NUNOTA"));
        GestaoVerbaHelper.validarVinculoDestinacao(notaVO.asBigDecimal("NUNOTA"), "msgErrAlterarDestinacaoProduto");

        // Defaults to false when the session has no central flag. It is used only for the
        // discount/surcharge recalculation.
        boolean ehCentral = (boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);

        RegistroBaseHelper.validaRegistroCarencia();
        // The license is checked for both the issuing company and the negotiating company.
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMP"),event.getJdbcWrapper());
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMPNEGOC"),event.getJdbcWrapper());

        DynamicVO oldNotaVO = (DynamicVO) event.getOldVO();

        this.validarDAV(notaVO);

        DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
        DynamicVO oldTopVO = null;

        // Puts the goals-update flag on the current statement. It is true for TIPMOV J, or for a
        // pending note whose TOP has TIPATUALFIN P and ATUALFIN -1.
        StatementContext.getCurrent().put("atu.metas", "J".equals(topVO.asString("TIPMOV"))
            || ("S".equals(notaVO.asString("PENDENTE")) && "P".equals(topVO.asString("TIPATUALFIN")) && (topVO.asInt("ATUALFIN") == -1)));

        String oldAtualEst = null;
        String oldAdiaAtualEst = null;
        BigDecimal oldAtualEstMP = null;

        if (oldNotaVO != null) {
            oldTopVO = (DynamicVO) oldNotaVO.getProperty("TipoOperacao");
            
            oldAtualEst = oldTopVO.asString("ATUALEST");
            oldAdiaAtualEst = oldTopVO.asString("ADIARATUALEST");
            oldAtualEstMP = oldTopVO.asBigDecimal("ATUALESTMP");
        }

        // With no old VO, all three old values are null, so any non-null stock setting on the TOP
        // raises the stock-update session flag.
        if (isDifferent(topVO.asString("ATUALEST"), oldAtualEst) || isDifferent(topVO.asBigDecimal("ATUALESTMP"), oldAtualEstMP)
                || isDifferent(topVO.asString("ADIARATUALEST"), oldAdiaAtualEst)) {
            JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.AtualizarAtualEstoque", "S");
        }

        // Callers can set this session property to keep CODUSU and DTALTER untouched. Otherwise
        // the logged user is required, and a missing user aborts the update.
        if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.FALSE)) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

            notaVO.setProperty("CODUSU", codUsuLogado);
            notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        }

        ModifingFields modFields = event.getModifingFields();
        modFields.setReavaliate(true);

        // Substring membership test: a one-letter TIPMOV of 1, 3 or N matches. The same pattern is
        // used for every "x-y" list below.
        if ((modFields.isModifing("CODPARC") || modFields.isModifing("NUMCONTRATO")) && "1-3-N".indexOf(notaVO.asString("TIPMOV")) > -1) {
            BigDecimal pesagem = (BigDecimal) NativeSql.getBigDecimal("NUMPESAGEM", "TGAPESI", "TGAPESI.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")});

            // A zero weighing number counts as no weighing.
            if ((pesagem != null) && (pesagem.compareTo(BigDecimal.ZERO) != 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07337", new Exception(
                    "Alteração não permitida, pois a nota está vinculada à pesagem " + pesagem + ". Caso necessário, exclua o documento e revise a pesagem."));
            }
        }

        // precision() counts significant digits, so 1234567890 (10 digits) is rejected and
        // 123456789 passes. A null guide number reads as zero and passes.
        if (notaVO.asBigDecimalOrZero("NUMGUIA").precision() > 9) {
            throw new Exception("O Campo Número da Guia deve ter no máximo 9 dígitos");
        }

        // The partner must match the contract's partner only for storage contracts (TIPOARM 'A').
        // A null or zero NUMCONTRATO skips the check, and so does a contract with no partner
        // found.
        if (((modFields.isModifing("CODPARC") || modFields.isModifing("NUMCONTRATO")) && "1-2-3-4-8-N".indexOf(notaVO.asString("TIPMOV")) > -1) && ((notaVO.asBigDecimal("NUMCONTRATO") != null) && (BigDecimal.ZERO.compareTo(notaVO.asBigDecimal("NUMCONTRATO")) != 0))) {
            BigDecimal codParc = (BigDecimal) NativeSql.getBigDecimal("CODPARC", "TCSCON", "TCSCON.TIPOARM = 'A' AND TCSCON.NUMCONTRATO = ?", new Object[] {notaVO.asBigDecimal("NUMCONTRATO")});

            if ((codParc != null) && (codParc.compareTo(notaVO.asBigDecimal("CODPARC")) != 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07338", new Exception("O parceiro informado deve ser o mesmo do contrato vinculado à nota. (Parceiro: " + codParc + ")"));
            }
        }

        if (modFields.isModifing("NUMNFSE") || modFields.isModifing("CODVEICULO")) {
            // Copies NUMNFSE and CODVEICULO from the header to every financial record of this
            // note.
            FinderWrapper finderWrapper = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")});

            Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderWrapper);

            for (PersistentLocalEntity finEntity : financeiros) {
                DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

                if (modFields.isModifing("NUMNFSE")) {
                    finVO.setProperty("NUMNFSE", notaVO.asString("NUMNFSE"));
                    JapeSession.putProperty("centralNotas.atualiza.numNFSe.fin", Boolean.TRUE);
                }

                // The vehicle is copied only to records whose vehicle still equals the old header
                // vehicle, with null read as zero on both sides. A record given a different
                // vehicle on its own keeps it. This relies on oldNotaVO being present.
                if (modFields.isModifing("CODVEICULO") && (oldNotaVO.asBigDecimalOrZero("CODVEICULO").intValue() == finVO.asBigDecimalOrZero("CODVEICULO").intValue())) {
                    finVO.setProperty("CODVEICULO", notaVO.asBigDecimal("CODVEICULO"));
                }

                finEntity.setValueObject((EntityVO) finVO);
            }
        }

        // Note number changes are blocked outside confirmation. DAV-numbered TOPs (BASENUMERACAO
        // A) can never be changed.
        if (modFields.isModifing("NUMNOTA") && !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE)) {
            if ("A".equals(topVO.asString("BASENUMERACAO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00903", new Exception("Não é permitido alterar o número do pedido 'DAV'"));
            }

            // An automatically numbered, confirmed note (STATUSNOTA L) keeps its number once a
            // nonzero number exists. TOPs with BASENUMERACAO S are exempt.
            if ((topVO.asBoolean("NUMSOMAUT") && "L".equals(notaVO.asString("STATUSNOTA"))) && (!"S".equals(topVO.asString("BASENUMERACAO")) && (oldNotaVO != null)
                    && (oldNotaVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) != 0))) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00902",
                    new IllegalArgumentException("Número da nota não pode ser alterado pois a numeração foi feita automaticamente."));
            }
        }

        // Order matters. This block runs before the HRENTSAI block, so DTENTSAI is already
        // truncated to the date when HRENTSAI is recomputed. If both fields change, HRENTSAI is
        // left here and handled by the next block.
        if (modFields.isModifing("DTENTSAI") && (notaVO.asTimestamp("DTENTSAI") != null)) {
            notaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(notaVO.asTimestamp("DTENTSAI").getTime())));

            // With no hour set, HRENTSAI takes the date itself, which is midnight after clearTime.
            if (notaVO.getProperty("HRENTSAI") == null) {
                notaVO.setProperty("HRENTSAI", notaVO.asTimestamp("DTENTSAI"));
            } else if (!modFields.isModifing("HRENTSAI")) {
                notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
            }
        }

        // Recomputes HRENTSAI from DTENTSAI only when a date exists. Without a date, the hour is
        // kept as sent.
        if (modFields.isModifing("HRENTSAI") && (notaVO.asTimestamp("DTENTSAI") != null)) {
            notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
        }

        if (modFields.isModifing("CODTIPOPER")) {
            // Pre-sale is judged on the old TOP together with the old series PV. Leaving such a
            // note's TOP is refused, while moving into a pre-sale TOP is validated.
            if (ehPreVenda(oldTopVO) && "PV".equals(oldNotaVO.asString("SERIENOTA"))) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00904",
                    new javax.resource.spi.IllegalStateException("Não é possível alterar a TOP, pois a mesma é utilizada como pré-venda."));
            } else if (ehPreVenda(topVO)) {
                validarPreVenda(topVO, notaVO);
            }

            // Reads oldTopVO, so a TOP change here expects the old VO to be present.
            if (ehCentral && ("S".equals(oldTopVO.asString("ATUALACDC")) && "N".equals(topVO.asString("ATUALACDC")))) {
                calculaDescontoAcrescimoFlex(notaVO);
            }
        }

        ajustaStatusNFe(notaVO);
        ajustaStatusCTe(notaVO);

        if ((modFields.isModifing("TPLIGACAO") || modFields.isModifing("CODGRUPOTENSAO") || modFields.isModifing("TPASSINANTE") || modFields.isModifing("CODEMP")
                || modFields.isModifing("CODTIPOPER"))) {
            validaCamposImpostos(notaVO, (DynamicVO) notaVO.asDymamicVO("TipoOperacao"));
        }

        if (JapeSession.getPropertyAsBoolean("valida.alteracao.nota.confirmada", Boolean.FALSE) && "L".equals(notaVO.asString("STATUSNOTA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00905", new Exception("Não é possível alterar nota confirmada."));
        }

        validaCentroResultado(notaVO);
        validaNatureza(notaVO);
        validaContato(notaVO);
        validaIndPresenca(notaVO, topVO);

        // Contract usage is not revalidated while a note is being duplicated.
        if (JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando") == null) {
            validarUtilizacaoContrato(notaVO);
        }

        if (ComercialUtils.ehNFE(notaVO)) {
            DynamicVO empresaVO = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP")));
            boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
            if (topVO.asBoolean("DIGINFIMPORTA") && ehVersaoNFe3) {
                if (modFields.isModifingAny("TIPPROCIMP,CNPJADQUIRENTE,UFADQUIRENTE")) {
                    DeclaracaoImportacaoListener.validarRegrasNotaImportacao(notaVO);
                }
            }
        }

        // Fetched again because the earlier lookup only exists inside the NF-e block.
        DynamicVO empresaVO = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP")));

        // The city match is a substring test of the municipal code against the parameter text.
        if (modFields.isModifing("SERIENOTA") && StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.REGAPURTRIBSN"))
            && StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL"))
            && MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(String.valueOf(empresaVO.asBigDecimal("Cidade.CODMUNFIS")))) {

            String prefixoSerieNfseNacional = StringUtils.getNullAsEmpty(empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL"));
            String serieNota = notaVO.asString("SERIENOTA") != null ? notaVO.asString("SERIENOTA") : "";
            // Series shorter than three characters go through preencheSerieComZeroAEsquerda.
            // Longer series are used as they are, then prefixed with the company's national
            // prefix.
            String serieNfseNacional = serieNota.length() < 3 ? preencheSerieComZeroAEsquerda(serieNota) : serieNota;

            notaVO.setProperty("SERIENFSE", prefixoSerieNfseNacional.concat(serieNfseNacional));
        }

        ajustaPeso(notaVO);

        boolean isRecalculaDifal = modFields.isModifing("DTNEG") && "S".equals(topVO.asString("CALCDIFALPART"));

        if (isRecalculaDifal) {
            if (ComercialUtils.ehNFE(notaVO)) {
                validaPartilhaDifal(oldNotaVO, notaVO, topVO, false);
            } else if (ComercialUtils.ehCTE(notaVO) && topVO.asInt("TIPSERVCTE") == 0) {
                validaPartilhaDifal(oldNotaVO, notaVO, topVO, true);
            }
        }

        // Reads TIPMOV from oldNotaVO unconditionally. On grain contract fixation notes, TOP,
        // contract, partner and company are locked.
        if (("C-E".indexOf(oldNotaVO.asString("TIPMOV")) > -1) && (topVO.asString("ARMTIPAPU") != null) && ("F-C".indexOf(topVO.asString("ARMTIPAPU")) > -1)
                && ArmazensGeraisHelper.ehNotaFixacao(notaVO, event.getJdbcWrapper())) {
            if (modFields.isModifing("CODTIPOPER")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07693", new javax.resource.spi.IllegalStateException(
                    "O campo 'Tipo Operação' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }

            if (modFields.isModifing("NUMCONTRATO")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07692", new javax.resource.spi.IllegalStateException(
                    "O campo 'Contrato' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }

            if (modFields.isModifing("CODPARC")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07691", new javax.resource.spi.IllegalStateException(
                    "O campo 'Parceiro' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }

            if (modFields.isModifing("CODEMP")) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07690", new javax.resource.spi.IllegalStateException(
                    "O campo 'Empresa' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
            }
        }

        if (modFields.isModifing("CODPARC")) {
            atualizarOrdemServico(notaVO, oldNotaVO);
        }

        // Only one of the NF-e, NFS-e and CT-e branches runs per update, with NF-e checked first.
        // Statuses A, D and S count as finalized.
        if (modFields.isModifing("STATUSNFE")) {
            boolean ehNFeFinalizada = "A".equals(notaVO.asString("STATUSNFE")) || "D".equals(notaVO.asString("STATUSNFE")) || "S".equals(notaVO.asString("STATUSNFE"));
            boolean ehNFCeNaoAprovadaPorErros = "V".equals(notaVO.asString("STATUSNFE")) || "R".equals(notaVO.asString("STATUSNFE"));

            if (ehNFeFinalizada) {
                ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
                processaEstornoDevolucao(notaVO, topVO);
            }

            // For model 65 with pre-emission write-off enabled, statuses V and R reverse the
            // financial records already written off.
            if (notaVO.asBoolean("Empresa.EmpresaFinanceiro.BAIXAFINPREEMISSNFCE") && (notaVO.asInt("TipoOperacao.CODMODDOC") == 65 && ehNFCeNaoAprovadaPorErros)) {
                ServicosNFComHelper.estornaFinanceiroBaixadoDaNota(notaVO);
            }
        } else if (modFields.isModifing("STATUSNFSE") && ("A".equals(notaVO.asString("STATUSNFSE")))) {
            ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
        } else if (modFields.isModifing("STATUSCTE")) {
            boolean ehCTeFinalizado = "A".equals(notaVO.asString("STATUSCTE")) || "D".equals(notaVO.asString("STATUSCTE")) || "S".equals(notaVO.asString("STATUSCTE"));

            if (ehCTeFinalizado) {
                ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
            }
        }

        // On NF-e status A, the access key is copied to the financial records identified as GNRE
        // titles. A missing title-type parameter reads as zero.
        if (modFields.isModifing("STATUSNFE") && "A".equals(notaVO.asString("STATUSNFE"))) {
            int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
            int tipTitGnreFcpSt = notaVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

            FinderWrapper finderNunota = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")});
            Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderNunota);

            for (PersistentLocalEntity financeiroEntity : financeiros) {
                DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

                if (ehFinanceiroGNRE(tipTitGNREST, tipTitGnreFcpSt, financeiroVO, notaVO)) {
                    financeiroVO.setProperty("CHAVENFEGNRE", notaVO.asString("CHAVENFE"));
                    financeiroEntity.setValueObject((EntityVO) financeiroVO);
                }
            }
        }

        String listFieldName = null;

        // The fields whose change re-resolves the linked MDF-e depend on the document model. Other
        // models never trigger it.
        if (ComercialUtils.ehModeloDocumentoFiscalNFE(notaVO)) {
            listFieldName = "CODEMP,CODPARC,CHAVENFE,VLRNOTA,PESOBRUTO";
        } else if ((topVO.asInt("CODMODDOC") == 1) || (topVO.asInt("CODMODDOC") == 4)) {
            listFieldName = "CODEMP,CODPARC,NUMNOTA,SERIENOTA,DTMOV,VLRNOTA,PESOBRUTO";
        }

        if ((listFieldName != null) && modFields.isModifingAny(listFieldName)) {
            resolveNotaVinculadaMDFe(event.getJdbcWrapper(), notaVO);
        }

        // A carrier chosen by automatic freight simulation cannot be changed. This is lifted when
        // WMS automatic freight is on or the note is being confirmed.
        if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE) && (modFields.isModifing("CODPARCTRANSP") && (notaVO.getProperty("NUCFR") != null))) {
            if (topVO.asBoolean("SIMULACAUTOFRETE") && !MGECoreParameter.getParameterAsBoolean("wms.calculo.automatico.frete")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00906",
                    new Exception("A transportadora foi escolhida automaticamente pelo sistema, não é possível alterá-la."));
            }
        }

        // Reuses listFieldName for the list of fields locked on notes imported with
        // PERMALTERCENTRAL N.
        listFieldName = "CODEMP,CODPARC,CODTIPOPER,CODTIPVENDA,SERIENOTA,NUMNOTA,CHAVENFE,OBSERVACAO";
        if(("N".equals(notaVO.asString("PERMALTERCENTRAL"))) && (modFields.isModifingAny(listFieldName))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00907", new Exception(
                "A nota " + notaVO.asBigDecimal("NUNOTA") + " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. " +
                "Não é possível alterar os seguintes campos: Empresa, Parceiro, Tipo de Operação, Tipo de Negociação, Série da Nota, Nro. da Nota, Chave NF-e ou Observação da Nota."
            ));
        }

        preencherDadosComunicTelecom(true, event, oldNotaVO, topVO);

        // A company change makes each item re-evaluate its EFD document 08 handling against the
        // updated header.
        if (modFields.isModifing("CODEMP")) {
          Collection<DynamicVO> itensNota = (Collection<DynamicVO>) notaVO.asCollection("ItemNota");

          if (!itensNota.isEmpty()) {
            ItemNotaListener itemNotaListener = new ItemNotaListener();

            for (DynamicVO itemVO : itensNota) {
              itemNotaListener.consideraDoc08EFD(itemVO, notaVO, event.getJdbcWrapper());
            }
          }
        }

        // containsKey rather than isModifing: CODEMPNEGOC follows CODEMP unless the caller already
        // supplied CODEMPNEGOC in this update.
        if (MGECoreParameter.getParameterAsBoolean("com.alterar.emp.negociada.durante.alteracao.empresa") && (!modFields.containsKey("CODEMPNEGOC")) && (modFields.containsKey("CODEMP"))) {
            notaVO.setProperty("CODEMPNEGOC", notaVO.asBigDecimal("CODEMP"));
        }

        // Contract tolerance check for storage contracts (TIPOARM 'A'). It runs when DTFATUR
        // changes or the note is being confirmed, and only if the note has no weighing items.
        if (!StringUtils.isEmpty(notaVO.getProperty("NUMCONTRATO")) && "A".equals(notaVO.asString("Contrato.TIPOARM")) && (modFields.isModifing("DTFATUR") || JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE))) {
            BigDecimal numContrato = notaVO.asBigDecimal("NUMCONTRATO");
            DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", new Object[] {numContrato});
            Collection itensPesagem = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")}));
            BigDecimal qtdAcumulada = BigDecimal.ZERO;
            JdbcWrapper jdbc = null;
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            ResultSet result;
            if (itensPesagem.isEmpty() && "C".equals(contratoVO.asString("MODALIDADE")) && "V".equals(contratoVO.asString("TIPCON")) && "B".equals(topVO.asString("ATUALEST")) && "V".equals(notaVO.asString("TIPMOV"))) {
                BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
                BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED") : BigDecimal.ZERO;
                jdbc.openSession();
                NativeSql sqlQtdAcumulada = new NativeSql(jdbc);
                // Accumulated quantity is sales (V) minus returns (D) on the same contract. Only
                // notes whose TOP version updates stock (E or B) are counted.
                sqlQtdAcumulada.appendSql("SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'V' THEN 1 ELSE 0  END)  + ");
                sqlQtdAcumulada.appendSql("(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'D' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
                sqlQtdAcumulada.appendSql("FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
                sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('V','D') ");
                sqlQtdAcumulada.appendSql("AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
                sqlQtdAcumulada.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");
                sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);
                result = sqlQtdAcumulada.executeQuery();
                // Only the first grouped row is read. With no rows, qtdAcumulada stays zero.
                if (result.next()) {
                    qtdAcumulada = result.getBigDecimal("QUANTIDADE");
                }
                result.close();
                // Limit is QTDNEG * (1 + PERCTOLEXCED/100). Example: QTDNEG 1000, tolerance 5,
                // accumulated 1080 gives a limit of 1050 and an excess of 30, so the update is
                // rejected. Dividing by 100 always terminates, so no MathContext is needed. A null
                // tolerance counts as zero.
                BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply(BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100L)))));
                if (excedente.compareTo(BigDecimal.ZERO) > 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895", new Exception("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n\r\nQuantidade excedente: #EXCEDENTE# KG".replace("#CONTRATO#", contratoVO.asBigDecimal("NUMCONTRATO").toString()).replace("#EXCEDENTE#", excedente.toString())));
                }
            } else if (itensPesagem.isEmpty() && "C".equals(contratoVO.asString("MODALIDADE")) && "C".equals(contratoVO.asString("TIPCON")) && "E".equals(topVO.asString("ATUALEST")) && "C".equals(notaVO.asString("TIPMOV"))) {
                BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
                BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED") : BigDecimal.ZERO;
                jdbc.openSession();
                NativeSql sqlQtdAcumulada = new NativeSql(jdbc);
                // Mirror of the sales case for purchases: C adds and E subtracts.
                sqlQtdAcumulada.appendSql("SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'C' THEN 1 ELSE 0  END)  + ");
                sqlQtdAcumulada.appendSql("(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'E' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
                sqlQtdAcumulada.appendSql("FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
                sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('C','E') ");
                sqlQtdAcumulada.appendSql("AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
                sqlQtdAcumulada.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");
                sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);
                result = sqlQtdAcumulada.executeQuery();
                if (result.next()) {
                    qtdAcumulada = result.getBigDecimal("QUANTIDADE");
                }
                result.close();
                BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply(BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100L)))));
                if (excedente.compareTo(BigDecimal.ZERO) > 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895", new Exception("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n\r\nQuantidade excedente: #EXCEDENTE# KG".replace("#CONTRATO#", contratoVO.asBigDecimal("NUMCONTRATO").toString()).replace("#EXCEDENTE#", excedente.toString())));
                }
            }
        }

        verificarRetornoGerencial(notaVO, event.getJdbcWrapper());
		// Logged last, so the log holds every adjustment made above to notaVO.
		gravarAlteracoesNotaEmLog(event, notaVO, "BEFORE");
    }

    private boolean ehFinanceiroGNRE(int tipTitGNREST, int tipTitGnreFcpSt, DynamicVO financeiroVO, DynamicVO notaVO) throws Exception 
    {
        // A title of either GNRE type counts without any lookup.
        if (financeiroVO.asInt("CODTIPTIT") == tipTitGNREST
                || financeiroVO.asInt("CODTIPTIT") == tipTitGnreFcpSt) {
            return true;
        }
        
        // Otherwise the title counts when an independent-installment formula exists for the
        // partner's state and this title type.
        FinderWrapper finderParcInd = new FinderWrapper("FormulaParcelasIndependentes", "this.CODUF = ? AND this.CODTIPTIT = ?", new Object[] { notaVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF"), financeiroVO.asInt("CODTIPTIT") });
        Collection<DynamicVO> formulaParcelasIndependentesCollection = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderParcInd);
                
        // A null or empty result means no formula, so the title does not count.
        return (formulaParcelasIndependentesCollection != null && !formulaParcelasIndependentesCollection.isEmpty()); 
    }

    private void processaEstornoDevolucao(DynamicVO notaVO, DynamicVO topVO) throws Exception
    {
        // Se for nota de estorno
        if (NFeUtils.ehNFeDeEstorno(notaVO, topVO))
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<?> itensNotaEstorno = notaVO.asCollection("ItemNota"); 
            Iterator<?> iteItensNota = itensNotaEstorno.iterator();
            
            // Para cada item
            while (iteItensNota.hasNext())
            {
                DynamicVO itemEstornoVO = (DynamicVO) iteItensNota.next(); 
                
                // Decrementa QTDATENDIDA das variações 
                Collection<?> varsEstorno = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{itemEstornoVO.asBigDecimal("NUNOTA"), itemEstornoVO.asBigDecimal("SEQUENCIA")}));
                Iterator<?> ite = varsEstorno.iterator();
                while (ite.hasNext())
                {
                    PersistentLocalEntity varEstornoEntity = (PersistentLocalEntity) ite.next();
                    DynamicVO varEstornoVO = (DynamicVO) varEstornoEntity.getValueObject();
                    
                    // Each estorno variation points to its origin item through NUNOTAORIG and
                    // SEQUENCIAORIG. The origin header is then loaded by that item's NUNOTA.
                    DynamicVO itemDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{varEstornoVO.asBigDecimal("NUNOTAORIG"), varEstornoVO.asBigDecimal("SEQUENCIAORIG")});
                    DynamicVO cabDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemDevolucaoVO.asBigDecimal("NUNOTA")});
                    // Only origins whose header TIPMOV is D or E have their variations
                    // decremented. Other origins are left as they are.
                    if ("D-E".indexOf(cabDevolucaoVO.asString("TIPMOV")) > -1)
                    {
                        Collection<?> varsDevolucao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{itemDevolucaoVO.asBigDecimal("NUNOTA"), itemDevolucaoVO.asBigDecimal("SEQUENCIA")}));
                        Iterator<?> ite2 = varsDevolucao.iterator();
                        while (ite2.hasNext())
                        {
                            PersistentLocalEntity varEntity = (PersistentLocalEntity) ite2.next();
                            DynamicVO varDevolucaoVO = (DynamicVO) varEntity.getValueObject();
                            // Subtracts the estorno quantity from each devolução variation and
                            // clamps the result at zero. For example, 3 minus 5 gives 0, not -2. A
                            // null QTDATENDIDA on either side counts as zero.
                            varDevolucaoVO.setProperty("QTDATENDIDA", varDevolucaoVO.asBigDecimalOrZero("QTDATENDIDA").subtract(varEstornoVO.asBigDecimalOrZero("QTDATENDIDA")).max(BigDecimal.ZERO));
                            // The change is persisted by setting the VO back on the entity.
                            varEntity.setValueObject((EntityVO) varDevolucaoVO);
                        }
                    }
                }
            }
        }
    }

    private void calculaDescontoAcrescimoFlex(DynamicVO notaVO) throws Exception 
    {
        Collection<DynamicVO> itensNota = notaVO.asCollection("ItemNota");
        
        // A note without items skips the flex calculation entirely.
        if (!itensNota.isEmpty()) 
        {
            CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
            centralCabecalhoNota.inicializaNota(notaVO);
            centralCabecalhoNota.calculaDescontoAcrescimoFlex(notaVO);
        }
    }

    private void ajustaPeso(DynamicVO cabVO) throws Exception
    {
        double peso = cabVO.asDouble("PESO");
        // Rounds to 9 decimals. PESO is rewritten only when rounding changes the value, so an
        // already rounded weight is left untouched.
        double pesoArredondado = BigDecimalUtil.getRoundedDouble(peso, 9);
        if (peso != pesoArredondado)
        {
            cabVO.setProperty("PESO", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("PESO"), 9));
        }
    }

    private void validarPreVenda(DynamicVO topVO, DynamicVO notaVO) throws javax.resource.spi.IllegalStateException 
    {
        // A TOP with TIPMOV P is rejected. Any other TOP gets SERIENOTA forced to PV.
        if ("P".equals(topVO.asString("TIPMOV")))
        {
            throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00908",
                    new javax.resource.spi.IllegalStateException("Não é possível utilizar uma top de pré-venda em um pedido de venda.\nVerifique o parâmetro CODTOPPREVENDA"));
        }

        notaVO.setProperty("SERIENOTA", "PV");
    }

    private void validaIndPresenca (DynamicVO notaVO, DynamicVO topVO) throws Exception 
    {
        // Only sales TOPs (TIPMOV V) with document model 55 or 65 are checked. Model 65 accepts
        // presence indicators 1 and 4 only, and model 55 rejects 4.
        if ("V".equals(topVO.asString("TIPMOV")) && (topVO.asInt("CODMODDOC") == 55 || topVO.asInt("CODMODDOC") == 65)) {
            // Se top de nota for NFC-e o tipo IndPresenca tem que ser de Operacao presencial ou NFC-e com entrega em domicilio. 
            if (topVO.asInt("CODMODDOC") == 65 && !"1".equals(notaVO.asString("INDPRESNFCE")) && !"4".equals(notaVO.asString("INDPRESNFCE")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00909", new Exception("Para o Modelo do Documento '65-Nota Fiscal Eletrônica de Venda a Consumidor', o Indicador de Presença para NFC-e aceita somente as opções:\n1-Operação presencial\n4-NFC-e com entrega em domicílio."));
            if (topVO.asInt("CODMODDOC") == 55 && "4".equals(notaVO.asString("INDPRESNFCE"))) 
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00910", new Exception("Para o Modelo do Documento '55-Nota Fiscal Eletrônica', o Indicador de Presença para NFC-e não aceita a opção:\n4-NFC-e com entrega em domicílio.")); 
        }
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        
        try {
            // The session covers every step below and is closed in finally, even when a step
            // throws.
            hnd = JapeSession.open();

            DynamicVO notaVO = (DynamicVO) event.getVo();
            
            boolean ehCentral = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", false);
            ImpostosHelpper helpper = new ImpostosHelpper();
            
            // Stock is updated only when this session property is exactly "S".
            if ("S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.AtualizarAtualEstoque")))
            {
                DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
                EstoqueHelpper.atualizarAtualEst(notaVO.asBigDecimal("NUNOTA"), topVO);
            }
            
            boolean recalcularImpostosDifal = JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", false);

            ModifingFields modFields = event.getModifingFields();

            if (recalcularImpostosDifal)
            {
                // The flag is cleared before recalculating, so it triggers the DIFAL recalculation
                // for a single update only.
                JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", false);
                helpper.carregarNota(notaVO);
                helpper.calculaICMS(true);
            }
            else if (modFields.isModifing("VLRFRETE") && "S".equals(notaVO.asString("TIPFRETE")))
            {
                // Freight recalculation runs only if VLRFRETE changed, TIPFRETE is S and the DIFAL
                // flag was off. The note must also have items and at least one other tax that
                // includes freight.
                Collection itens = notaVO.asCollection("ItemNota");
                if (itens != null && itens.size() > 0 && this.hasProporcionalizacaoFreteIncluso(notaVO.asBigDecimal("NUNOTA")))
                {
                    OutrosImpostosNotaHelpper outrosImpostos = new OutrosImpostosNotaHelpper();
                    // calcular takes a CabecalhoNotaVO, so any other DynamicVO is wrapped to that
                    // interface first.
                    if (notaVO instanceof CabecalhoNotaVO) {
                        outrosImpostos.calcular((CabecalhoNotaVO)notaVO);
                    } else {
                        outrosImpostos.calcular((CabecalhoNotaVO)notaVO.wrapInterface(CabecalhoNotaVO.class));
                    }
                }
            }
            
            if (modFields.isModifing("CODTIPOPER")) 
            {
                DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
                // Flex discount and surcharge are recalculated only when the TOP changed inside
                // the central context and the new TOP has ATUALACDC = S.
                if (ehCentral && "S".equals(topVO.asString("ATUALACDC"))) 
                {
                    calculaDescontoAcrescimoFlex(notaVO);
                }
            }
            
            // The financial rebuild needs both the session flag and the system parameter to be
            // true.
            boolean forcRecalcFin = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.impostomensal.recalcular.financeiro",false) && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.impmensal.recalcular.financeiro");

            if (forcRecalcFin)
            {
                CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                centralFinanceiro.inicializaNota(notaVO.asBigDecimal("NUNOTA"));
                centralFinanceiro.refazerFinanceiro();
            }

            // Runs on every update, whatever fields changed.
            helpper.refazCalcPisCofinsDeson(notaVO);
            
            if (modFields.isModifing("NUMNOTA"))
            {
                boolean ehNFE = ComercialUtils.ehNFE(notaVO);
                String statusNota = notaVO.asString("STATUSNOTA");
                
                // The number is copied to financial titles only for released (L) NF-e notes with a
                // nonzero NUMNOTA.
                if (ehNFE && "L".equals(statusNota) && notaVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) != 0)
                {
                    atualizaNumeracaoFinanceiro(notaVO);
                }
            }
            
            gravarAlteracoesNotaEmLog(event, notaVO, "AFTER");
            
            // Runs only when STATUSNOTA changed in this update and the new status is L.
            if (modFields.isModifing("STATUSNOTA") && notaVO.asString("STATUSNOTA").equals("L"))
            {                
                // PAF NFC-e SC
                AjustePafNFCeSC.ajustePafNFCeSC(notaVO.asBigDecimal("CODEMP"));              
            }
        } finally {
            // Encerra a sessão aberta
            JapeSession.close(hnd);
        }
    }

    private void atualizaNumeracaoFinanceiro(DynamicVO notaVO)
    {
    	try 
    	{
	        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") });
			Collection<PersistentLocalEntity> financeirosNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
	        for(PersistentLocalEntity entity : financeirosNota)
	        {
	            DynamicVO finVO = (DynamicVO) entity.getValueObject();
	            // Only titles whose NUMNOTA is zero or null are filled in. Titles that already
	            // have a number keep it.
	            if (finVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) == 0)
	            {
	                finVO.setProperty("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
	                entity.setValueObject((EntityVO) finVO);
	            }
	        }
    	} catch (Exception e) {
    		// Errors here are printed and not rethrown, so the rest of afterUpdate still runs.
    		e.printStackTrace();
    	}
    }

    private boolean hasProporcionalizacaoFreteIncluso(BigDecimal nuNota) throws Exception
    {
        // Counts this note's other-tax rows whose tax has IMPFRETE = S. A null count is treated as
        // zero.
        BigDecimal qtdFreteInclusoOutrosImpostos = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)", "TGFIMN", "TGFIMN.NUNOTA = ? AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = TGFIMN.CODIMP AND IMC.IMPFRETE = 'S')", new Object[] {nuNota}));
        return qtdFreteInclusoOutrosImpostos.intValue() > 0;
    }

    /**
     * Builds a timestamp with the day, month and year of dtEntSai and the time of day of hrEntSai.
     * If either argument is null, hrEntSai is returned unchanged.
     */
    private Timestamp ajudaHrEntSai(Timestamp dtEntSai, Timestamp hrEntSai)
    {
        if (dtEntSai != null && hrEntSai != null) 
        {
            Calendar calDate = new GregorianCalendar();
            calDate.setTimeInMillis(dtEntSai.getTime());                
            Calendar calTime = new GregorianCalendar();
            calTime.setTimeInMillis(hrEntSai.getTime());                
            calTime.set(GregorianCalendar.DAY_OF_MONTH, calDate.get(GregorianCalendar.DAY_OF_MONTH));
            calTime.set(GregorianCalendar.MONTH, calDate.get(GregorianCalendar.MONTH));
            calTime.set(GregorianCalendar.YEAR, calDate.get(GregorianCalendar.YEAR));

            return new Timestamp(calTime.getTimeInMillis());
        }
         
        return hrEntSai;
    }

    /**
     * Null-aware inequality. Two nulls are equal, a single null differs, and otherwise equals()
     * decides.
     */
    private boolean isDifferent(Object o1, Object o2) 
    {
        if (o1 == null) 
        {
            if (o2 == null) 
            {
                return false;
            }
        } 
        else if (o2 != null) 
        {
            return !o1.equals(o2);
        }
        
        return true;
    }

    private void validarDAV(DynamicVO notaVO) throws Exception 
    {
        DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");
        // Series CF on a TIPMOV P TOP is allowed only when BASENUMERACAO is A. A note with no TOP
        // skips the check.
        if (topVO != null && "CF".equals(notaVO.asString("SERIENOTA")) && "P".equals(topVO.asString("TIPMOV")) && !"A".equals(topVO.asString("BASENUMERACAO"))) 
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00911", new Exception("Série 'CF' só é permitida para TOP com base de numeração 'DAV'"));
        }
    }

    private void validaCamposImpostos(DynamicVO cabNotaVO, DynamicVO topVO) throws Exception {
    	DynamicVO empFinVo = null;
    	
    	try {
    		empFinVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabNotaVO.asBigDecimalOrZero("CODEMP"));
    	} catch (Exception e) {
    		// Any lookup failure is reported as company not found.
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00912", new Exception("Empresa não encontrada"));
    	}
    	
    	if (topVO.asBigDecimal("CODMODDOC").intValue() == 6) {
    		BigDecimal tpLigacao = cabNotaVO.asBigDecimalOrZero("TPLIGACAO");
    		
    		// When the company requires the values on the note, they are validated. Otherwise the
    		// note's values are replaced by the company's.
    		if (empFinVo.asBoolean("TPLIGACAOINF")) {
    			if (tpLigacao.intValue() < 1 || tpLigacao.intValue() > 3) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00914", new PersistenceException("Valor do campo \"Cód.Tipo de Ligação\" deve estar entre 1 e 3."));
    			}
    			
    			int codGrupoTensao = 0;
    			
    			try {
    				// A null or non-numeric code fails with the same error as an out-of-range one.
    				// "01" parses to 1 and passes.
    				codGrupoTensao = Integer.parseInt(cabNotaVO.asString("CODGRUPOTENSAO"));
    			} catch (Exception e) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00915", new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14."));
    			}
    			
    			if (codGrupoTensao < 1 || codGrupoTensao > 14) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00915", new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14."));
    			}
    		} else {
    			// Sem informacao na nota, assume os valores da empresa
    			cabNotaVO.setProperty("TPLIGACAO", empFinVo.asBigDecimalOrZero("TPLIGACAO"));
    			cabNotaVO.setProperty("CODGRUPOTENSAO", empFinVo.asString("CODGRUPOTENSAO"));
    			cabNotaVO.setProperty("CLASCONS", empFinVo.asString("CLASCONS_ENERG"));
    		}
    	} else if (topVO.asBigDecimal("CODMODDOC").intValue() == 21 || topVO.asBigDecimal("CODMODDOC").intValue() == 22) {
    		BigDecimal tpAssinante = cabNotaVO.asBigDecimalOrZero("TPASSINANTE");
    		
    		if (empFinVo.asBoolean("TPASSINANTEINF")) {
    			if (tpAssinante.intValue() < 1 || tpAssinante.intValue() > 6) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00913", new PersistenceException("Valor do campo \"Cód.Tipo de Assinante\" deve estar entre 1 e 6."));
    			}
    		} else {
    			cabNotaVO.setProperty("TPASSINANTE", empFinVo.asBigDecimalOrZero("TPASSINANTE"));
    		}
    	}
    }

    private void validaSerieGlobal(DynamicVO cabVO, DynamicVO topVO) throws Exception {
    	String tipMov = cabVO.asString("TIPMOV");
    	
    	// Series are removed only for notes classified as entry or exit.
    	if (NumeroSerieGlobalHelper.ehNotaEntrada(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaSaida(tipMov, topVO)) {
    		NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
    	}
    }

    private void inserePedidoPorEvento(BigDecimal nuNota) throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	
    	try {
    		hnd = JapeSession.open();
    		
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		DynamicVO pedidoPorEventoVO = null;
    		
    		FinderWrapper finder = new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { nuNota });
    		Collection<PersistentLocalEntity> notasEvento = dwfEntityFacade.findByDynamicFinder(finder);
    		
    		// Creates the row only when none exists for this NUNOTA. This keeps one event order
    		// per note when the hook runs again.
    		if (notasEvento == null || notasEvento.isEmpty()) {
    			pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PedidoPorEvento");
    			pedidoPorEventoVO.setProperty("NUNOTA", nuNota);
    			
    			dwfEntityFacade.createEntity("PedidoPorEvento", (EntityVO) pedidoPorEventoVO);
    		}
    	} finally {
    		// The session is closed even when the lookup or insert fails.
    		JapeSession.close(hnd);
    	}
    }

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
        boolean isIntegrarPedidosEvento = "S".equals(StatementContext.getCurrent().get("top.INTEGRAEVENTO"));
        
        // Either context flag lets processing in. The TOP's own INTEGRAEVENTO still decides
        // whether an event order is created.
        if (isIntegrarPedidosEvento || (Boolean) StatementContext.getCurrent().get("atu.metas")) {
			DynamicVO notaVO = (DynamicVO) event.getVo();
			DynamicVO topVO = this.getTopVO(notaVO);
			
			if ("S".equals(topVO.asString("INTEGRAEVENTO"))) {
				BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
				this.inserePedidoPorEvento(nuNota);
			}
        }
	}

    private TipoOperacaoVO getTopVO(DynamicVO notaVO) throws Exception {
    	TipoOperacaoVO topVO = null;
    	
    	// With no TOP version date on the note, the version with the latest DHALTER is used. Its
    	// date is written back to the note, so later lookups use the exact key. No version at all
    	// aborts with CORE_E00916.
    	if (notaVO.asTimestamp("DHTIPOPER") == null) {
            // Achar a TOP com max(dhalter), nao eh o ideal mas nesse caso se nao achar retornando a TOP com maior DHALTER ja eh o suficiente
            FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[]{notaVO.asBigDecimal("CODTIPOPER")});

            Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);

            if (tops.isEmpty()) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00916", new javax.resource.spi.IllegalStateException("TOP não encontrada."));
            }

            topVO = (TipoOperacaoVO) tops.iterator().next();
            notaVO.setProperty("DHTIPOPER", topVO.getDHALTER());
    	} else {
    		topVO = (TipoOperacaoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{notaVO.asBigDecimal("CODTIPOPER"), notaVO.asTimestamp("DHTIPOPER")}, TipoOperacaoVO.class);
    	}
    	
    	return topVO;
    }

    private void validaPartilhaDifal(DynamicVO oldNotaVO, DynamicVO notaVO, DynamicVO topVO, boolean isDifalCTE) throws Exception {
    	ImpostosHelpper helpper = new ImpostosHelpper();
        DynamicVO parcVO = null;
        
        if (isDifalCTE) {
        	// For a CT-e DIFAL the destination partner decides consumer-final status, not the
        	// note's partner.
        	parcVO = (DynamicVO) notaVO.getProperty("ParceiroDestino");
        } else {
        	parcVO = (DynamicVO) notaVO.getProperty("Parceiro");
        }
        
        // Without a partner, the note is never treated as consumer final.
        boolean ehConsumidorFinal =  (parcVO != null && "C".equals(ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), topVO, parcVO)));
        
        BigDecimal oldPercDifal = helpper.getPercPartilhaDifal(oldNotaVO, ehConsumidorFinal);
        BigDecimal newPercDifal = helpper.getPercPartilhaDifal(notaVO, ehConsumidorFinal);
        
        // A change from zero to a positive percentage only raises a session flag. A change between
        // two different positive values recalculates the rows here. A drop to zero, or no change,
        // does nothing.
        if (oldPercDifal.doubleValue() == 0 && newPercDifal.doubleValue() > 0) { 
        	JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", true);
        } else if (oldPercDifal.doubleValue() > 0 && newPercDifal.doubleValue() > 0 && oldPercDifal.doubleValue() != newPercDifal.doubleValue()) {
	    	this.recalculaValoresDifal(notaVO, newPercDifal);
        }
	}

    private void recalculaValoresDifal(DynamicVO notaVO, BigDecimal newPercDifal) throws Exception {
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	
    	BigDecimal totalPercDifal = BigDecimal.ZERO;
    	BigDecimal newVlrIcmsDifDest = BigDecimal.ZERO;
    	BigDecimal newVlrIcmsDifRem = BigDecimal.ZERO;
    	
    	BigDecimal totalDifalDest = BigDecimal.ZERO;
    	BigDecimal totalDifalRem = BigDecimal.ZERO;
    	
    	boolean ehNFE = ComercialUtils.ehNFE(notaVO);
    	
    	// Only rows with CODIMP 1 and a positive sharing percentage are redistributed. Rows at
    	// zero keep their values.
    	FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.PERCPARTDIFAL > 0", new Object[] { notaVO.asBigDecimal("NUNOTA"), 1 });
    	Collection<PersistentLocalEntity> impostos = dwfEntityFacade.findByDynamicFinder(finder);
    	
    	for (PersistentLocalEntity impostoEntity : impostos) {
    		DynamicVO impostoVO = (DynamicVO) impostoEntity.getValueObject();
    		
    		// This is reassigned, not accumulated, for each tax row. It holds that item's combined
    		// destination and sender DIFAL value, which is split again at the new percentage.
    		totalPercDifal = impostoVO.asBigDecimalOrZero("VLRDIFALDEST").add(impostoVO.asBigDecimalOrZero("VLRDIFALREM"));
    		
    		// The destination share is rounded to 2 places and the sender gets the remainder, so
    		// the pair always adds back to the old total. For example, a total of 10.01 at 33.33%
    		// gives destination 3.34 and sender 6.67.
    		newVlrIcmsDifDest = BigDecimalUtil.getRounded(totalPercDifal.multiply(newPercDifal.divide(BigDecimalUtil.CEM_VALUE)), 2);
    		newVlrIcmsDifRem = totalPercDifal.subtract(newVlrIcmsDifDest);
    		
    		impostoVO.setProperty("PERCPARTDIFAL", newPercDifal);
    		impostoVO.setProperty("VLRDIFALDEST", newVlrIcmsDifDest);
    		impostoVO.setProperty("VLRDIFALREM", newVlrIcmsDifRem);
    		impostoEntity.setValueObject((EntityVO) impostoVO);
    		
    		if (ehNFE) {
	    		totalDifalDest = totalDifalDest.add(newVlrIcmsDifDest);
	    		totalDifalRem = totalDifalRem.add(newVlrIcmsDifRem);
    		}
    	}
    	
    	// Header totals are rewritten only for NF-e. Other notes get only their item rows updated.
    	if (ehNFE) {
	    	notaVO.setProperty("VLRICMSDIFALDEST", totalDifalDest);
	    	notaVO.setProperty("VLRICMSDIFALREM", totalDifalRem);
    	}
    }

	private void atualizarOrdemServico(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		final boolean atualizarParceiroOS = MGECoreParameter.getParameterAsBoolean("mge.com.atualizar.parceiro.ordem.servico");
		
		if (atualizarParceiroOS) {
			try {
				
				// This allows partner changes on closed service orders. It is always set back to
				// false afterwards, even on failure, whatever its earlier value.
				JapeSession.putProperty("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", true);
				
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				// Service orders still tied to the old partner are moved to the note's new
				// partner.
				final Collection<PersistentLocalEntity> ordensServicoEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("OrdemServico", "this.NUNOTA = ? AND this.CODPARC = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), oldCabVO.asBigDecimal("CODPARC") }));
	
				for (PersistentLocalEntity ordemServicoEntity : ordensServicoEntity) {
					final DynamicVO ordermServicoVO = (DynamicVO) ordemServicoEntity.getValueObject();
					
					ordermServicoVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
					
					ordemServicoEntity.setValueObject((EntityVO) ordermServicoVO);
				}
				
			} finally {
				JapeSession.putProperty("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", false);
			}
		}
	}

	/** Verifica se tem um pedido de frete originado de uma despacho de carga*/  
	private void validarPedidoFreteOrdemDespacho(JdbcWrapper jdbc, DynamicVO cabVO) throws Exception{
		// Deletion started by the dispatch order itself bypasses this check.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.OrdemDespachoHelper_EXCLUIR_PEDIDOS", false)) {
			// Deixa excluir se a exclusao vier da própria OrdemDespacho
			return;
		}
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try{			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.NUPEDFRETE = :NUPEDFRETE");
			sql.setNamedParameter("NUPEDFRETE", cabVO.asBigDecimal("NUNOTA"));
			
			rs = sql.executeQuery();
			
			// Any note that references this one through NUPEDFRETE blocks the deletion.
			if (rs.next()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00917", new Exception("Não é possivel excluir um pedido de frete originado da Ordem de Despacho."));
			}
			
		}finally{
			JdbcUtils.closeResultSet(rs);
	        NativeSql.releaseResources(sql);
		}
		
	}

	private void validarUtilizacaoContrato(DynamicVO notaVO) throws Exception {
		// Validation runs when the session property is absent.
		final boolean validar = JapeSession.getPropertyAsBoolean("br.com.meldaria.contratos.microcity.gerarPedidoCompras", true);
		if (validar && MGECoreParameter.getParameterAsBoolean("com.apresentar.apenas.contratos.parceiro") && notaVO.asBigDecimal("NUMCONTRATO") != null) {
			final FinderWrapper findContrato = new FinderWrapper("Contrato",  "(this.CODPARC = ? OR this.CODPARC IN (SELECT CODPARC FROM TSIEMP WHERE CODEMP = ?) ) AND this.CODEMP = ? AND this.NUMCONTRATO = ?", new Object[] { notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("NUMCONTRATO") });
			final Collection contratos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(findContrato);
	
			// The contract number is cleared only when the lookup returns an empty collection. A
			// null result leaves it as is.
			if (contratos != null && contratos.isEmpty()) {
				notaVO.setProperty("NUMCONTRATO", null);
			}
		}
	}

	private void resolveNotaVinculadaMDFe(JdbcWrapper jdbc, DynamicVO cabVO) throws Exception {
		NativeSql sqlNotaMDFe;
		ResultSet rsetNotaMDFe = null;
		
		try {
			// Third-party NF-e skip the MDF-e link check.
			if (!NFeUtils.ehNFeDeTerceiro(cabVO)) {
				sqlNotaMDFe = new NativeSql(jdbc);
				sqlNotaMDFe.loadSql(this.getClass(), "queExisteVinculoAoMDFe.sql");
				
				sqlNotaMDFe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				
				rsetNotaMDFe = sqlNotaMDFe.executeQuery();
				
				if (rsetNotaMDFe.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00918", new Exception(
						"Nota vinculada à um MDF-e, para realizar qualquer alteração ou exclusão da nota é preciso desvincular a mesma do\n" +
						"MDF-e."
					));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNotaMDFe);
		}
	}

	@Override
	/*
	 * Atualiza os compromissos das metas das notas incluídas ou alteradas na transação,
	 * quando existe nível de aprovação e não há alteração de rateio em andamento.
	 */
	public void beforeCommit(TransactionContext t) throws Exception {

		// The flag is a global transaction property. When it is absent, no rateio change is
		// assumed.
		Boolean temRateio = (Boolean) t.getGlobalTxProperty(RateioRecDespListener.ALTERANDO_RATEIO_SESSION_KEY);

		if (temRateio == null)
			temRateio = Boolean.FALSE;

		if (!temRateio) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();

				Boolean proprietario = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

				// Durante a confirmação da nota as metas não são atualizadas aqui.
				if (proprietario) {
					return;
				}

				// Sem nível de aprovação cadastrado, não há o que atualizar aqui.
				if (!Metas.temNivAprov()) {
					return;
				}

				HashSet<EntityPrimaryKey> pksAlteradas = new HashSet<EntityPrimaryKey>();
				pksAlteradas.addAll(t.getUpdated());
				pksAlteradas.addAll(t.getInserted());
				// A HashSet keeps a note that is both inserted and updated from being processed
				// twice. Removing deleted keys skips notes deleted in this same transaction before
				// any lookup.
				pksAlteradas.removeAll(t.getDeleted());

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

				for (EntityPrimaryKey pk : pksAlteradas) {
					DynamicVO notaVO = null;
					try {
						notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", pk);
					} catch (FinderException e) {
						// Nota excluída, não devemos processá-la
						continue;
					}

					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					// Only notes whose TOP has TIPMOV "J" go on, or pending notes (PENDENTE "S")
					// whose TOP has TIPATUALFIN "P" and ATUALFIN -1. Every other note is skipped.
					if (!"J".equals(topVO.asString("TIPMOV")) && !(("S".equals(notaVO.asString("PENDENTE")) && "P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1))) {
						continue;
					}

					new Metas().atualizarCompromisso(notaVO);
				}
			} finally {
				// Closes the session on every path, including the early returns for confirmation
				// and for a missing approval level.
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Sets SITUACAOCTE from "S" to "N" on each origin note linked through CompraVendavariosPedido.
	 * Origin notes in any other situation are left unchanged.
	 */
	private void tratarExclusaoCteSubstit(DynamicVO cabVO) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// This is a substring test on "A-I". Status "A" gives index 0 and is skipped, while status
		// "C" gives -1 and goes on. Empty or null status never reaches it.
		if (StringUtils.isNotEmpty(cabVO.asString("STATUSCTE")) &&
				"A-I".indexOf(cabVO.asString("STATUSCTE")) == -1 && "S".equals(cabVO.asString("TipoOperacao.TIPOCTE"))) {
			Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
			Iterator<DynamicVO> ite = vos.iterator();
			while (ite.hasNext()) {
				DynamicVO varVO = ite.next();
				PersistentLocalEntity cteOrigem = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", varVO.asBigDecimal("NUNOTAORIG"));
				DynamicVO cteOrigemVO = (DynamicVO) cteOrigem.getValueObject();
				if ("S".equals(cteOrigemVO.asString("SITUACAOCTE"))) {
					cteOrigemVO.setProperty("SITUACAOCTE", "N");
					cteOrigem.setValueObject((EntityVO) cteOrigemVO);
				}
			}
		}
	}

	/**
	 * Returns before any change unless the TOP is a communication or telecom output model. On
	 * insert, listFieldName stays null, so the MD5 is triggered only by confirmation or STATUSNOTA
	 * "L".
	 */
	private void preencherDadosComunicTelecom(Boolean update, PersistenceEvent event, DynamicVO oldNotaVO, DynamicVO topVO) throws Exception {
		DynamicVO notaVO = (DynamicVO) event.getVo();

		boolean UTILTERMTELAUTO = MGECoreParameter.getParameterAsBoolean("utiliza.terminal.telefonico.automatizado");

		String listFieldName = null;
		ModifingFields modFields = null;
		if (update) {
			modFields = event.getModifingFields();
			listFieldName = "CODPARC, NUMNOTA, VLRNOTA, BASEICMS, VLRICMS, DTNEG, CODEMP";
		}

		//Verifica se modelo de documento fiscal é Compra/Venda de Comunicação/Telecomunicação
		if (!ComercialUtils.ehModeloDocumentoFiscalComunicacaoTelecomunicacaoSaida(topVO))
			return;

		// QTDUSU and NUMCSTC are filled only when null. They become zero when the contract has no
		// rows.
		if (notaVO.asBigDecimalOrZero("NUMCONTRATO").compareTo(BigDecimal.ZERO) > 0) {
			//Somar QTDUSU para este número de contrato em TCSPSC e atualizar QTDUSU no TGFCAB
			if (notaVO.asBigDecimal("QTDUSU") == null)
				notaVO.setProperty("QTDUSU", BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDUSU)", "TCSPSC", "NUMCONTRATO = ? ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")})));

			if (notaVO.asBigDecimal("NUMCSTC") == null)
				notaVO.setProperty("NUMCSTC", BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("NUMCSTC", "TCSCON", "NUMCONTRATO = ? ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")})));

			// With the automatic terminal parameter on, the partner phone with spaces removed is
			// used when the contract has no principal terminal. With it off, only the contract
			// terminal is used. DDD 11 and number 987654321 give "11987654321".
			if (StringUtils.isEmpty(notaVO.asString("NUMTERMTEL"))) {
				if (UTILTERMTELAUTO) {
					BigDecimal ddd = NativeSql.getBigDecimal("CODAREADDD", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					BigDecimal telefone = NativeSql.getBigDecimal("NUMTERMTEL", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					if (telefone == null) {
						NativeSql.getString("TELEFONE", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}).replace(" ", "");
						notaVO.setProperty("NUMTERMTEL", NativeSql.getString("TELEFONE", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}).replace(" ", ""));
					} else {
						String numTermTel = ddd.toString();
						numTermTel += telefone.toString();
						notaVO.setProperty("NUMTERMTEL", numTermTel.replace(" ", ""));
					}
				} else {
					BigDecimal ddd = NativeSql.getBigDecimal("CODAREADDD", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					BigDecimal telefone = NativeSql.getBigDecimal("NUMTERMTEL", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					if (telefone != null) {
						String numTermTel = ddd.toString();
						numTermTel += telefone.toString();
						notaVO.setProperty("NUMTERMTEL", numTermTel.replace(" ", ""));
					}
				}
			}
		} else if (StringUtils.isEmpty(notaVO.asString("NUMTERMTEL")) && UTILTERMTELAUTO) {
			notaVO.setProperty("NUMTERMTEL", NativeSql.getString("TELEFONE", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}).replace(" ", ""));
		}

		if (notaVO.asBigDecimalOrZero("CODEMP").compareTo(BigDecimal.ZERO) > 0) {
			// FISTEL is copied from the company only while it is still null.
			if (notaVO.asString("FISTEL") == null)
				notaVO.setProperty("FISTEL", NativeSql.getColumnValue("FISTEL", "TGFEMP", "CODEMP = ?", new Object[]{notaVO.asBigDecimal("CODEMP")}));
		}

		// TIPCLIENTESERVCOM is copied from the partner. A zero or missing value there aborts the
		// save with CORE_E06761.
		if (notaVO.asBigDecimalOrZero("CODPARC").compareTo(BigDecimal.ZERO) > 0 && notaVO.asBigDecimal("TIPCLIENTESERVCOM") == null) {
			BigDecimal tipclienteservcom = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("TIPCLIENTESERVCOM", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}));
			if (BigDecimalUtil.isNullOrZero(tipclienteservcom)) {
				String msg = "O campo Tipo Cliente de Serviços de Comunicação, no cadastro do parceiro, está vazio.";
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06761", new IllegalArgumentException(msg));
			} else
				notaVO.setProperty("TIPCLIENTESERVCOM", tipclienteservcom);
		}

		//Gera MD5MODCOMTEL
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE) ||
				"L".equals(notaVO.getProperty("STATUSNOTA")) ||
				(update && listFieldName != null && modFields.isModifingAny(listFieldName))) {

			// Short-circuit matters here: oldNotaVO is read only when MD5MODCOMTEL is already
			// filled, and then it must be non-null.
			if (StringUtils.isEmpty(notaVO.asString("MD5MODCOMTEL")) ||
					notaVO.asBigDecimal("VLRNOTA").compareTo(oldNotaVO.asBigDecimal("VLRNOTA")) != 0 ||
					notaVO.asBigDecimal("BASEICMS").compareTo(oldNotaVO.asBigDecimal("BASEICMS")) != 0 ||
					notaVO.asBigDecimal("VLRICMS").compareTo(oldNotaVO.asBigDecimal("VLRICMS")) != 0) {

				// Fixed-width layout of 81 characters: CGC/CPF 14, NUMNOTA 9, three values of 12
				// in cents, date 8, company CGC 14. VLRNOTA 1234.5 becomes "1234.50", then
				// "000000123450".
				StringBuffer bufMD5 = new StringBuffer();
				bufMD5.append(StringUtils.padl(notaVO.asString("Parceiro.CGC_CPF"), 14, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asInt("NUMNOTA")), 9, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asBigDecimal("VLRNOTA").setScale(2)).replace(".", ""), 12, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asBigDecimal("BASEICMS").setScale(2)).replace(".", ""), 12, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asBigDecimal("VLRICMS").setScale(2)).replace(".", ""), 12, '0'));
				bufMD5.append(StringUtils.padl(TimeUtils.formataYYYYMMDD(notaVO.asTimestamp("DTNEG")), 8, '0'));
				bufMD5.append(StringUtils.padl(notaVO.asString("Empresa.CGC"), 14, '0'));

				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset. The hash is stored as uppercase hex.
				String bufMD5Calculado = StringUtils.toHexString(md5.digest(bufMD5.toString().getBytes())).toUpperCase().trim();

				notaVO.setProperty("MD5MODCOMTEL", bufMD5Calculado);
			}
		}
	}

	/**
	 * For each origin item this note links in TGFVAR, QTDENTREGUE is compared with the QTDATENDIDA
	 * summed from other notes. On a mismatch the item takes the sum: stored 10 against a sum of 7
	 * becomes 7. Missing values count as zero.
	 */
	private void validaQtdEntregueIteVar(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		ResultSet rset = null;
		BigDecimal nunota = cabVO.asBigDecimal("NUNOTA");
						
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUNOTAORIG, SEQUENCIAORIG ");
		sql.appendSql("FROM TGFVAR ");
		sql.appendSql("WHERE NUNOTA=:NUNOTA ");
		sql.setNamedParameter("NUNOTA", nunota);
		
		try {
			rset = sql.executeQuery();
			
			while (rset.next()) {
				BigDecimal qtdEntregue = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("QTDENTREGUE", "TGFITE", 
							"NUNOTA = ? AND SEQUENCIA = ?", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")}));
				
				BigDecimal totalQtdEntregueVar = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDATENDIDA)", "TGFVAR", 
						"NUNOTA <> NUNOTAORIG AND NUNOTAORIG = ? AND SEQUENCIAORIG = ?", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")}));
					
				if (qtdEntregue.compareTo(totalQtdEntregueVar) != 0) {
					String log = "[LOG VALQTDENTVAR CabecalhoNotaListener: QTDENTREGUE_ITE: " + qtdEntregue.toString() + " | QTDENTREGUE_VAR: " + totalQtdEntregueVar.toString() + 
							" | NUNOTAORIG: " + rset.getBigDecimal("NUNOTAORIG").toString() + " | SEQUENCIAORIG: " + rset.getBigDecimal("SEQUENCIAORIG").toString() + "]";
					ComercialUtils.printStackTraceLog(log);
					
		 	    	PersistentLocalEntity itemNotaEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});
		 	    	DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
	    		    itemNotaVO.setProperty("QTDENTREGUE", totalQtdEntregueVar);
	    		    itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				}
			}			
		} finally {
			// Releases the statement and result set even when the query or an update fails.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Applies only to notes with a TGWREC row and STATUSNOTA "L". It rejects them with CORE_E07492
	 * when their TOP equals the TOP of the company's model note. If no model is configured,
	 * nothing happens.
	 */
	private void verificarRetornoGerencial(DynamicVO cabecalhoNota, JdbcWrapper jdbc) throws Exception {
		BigDecimal topNotaOriginal = cabecalhoNota.asBigDecimal("CODTIPOPER");
		// Selecting the constant 1 only tests whether a row exists.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWREC", "NUNOTA = ?", cabecalhoNota.asBigDecimal("NUNOTA"));
		
		if (BigDecimalUtil.isNullOrZero(qtd) || !"L".equals(cabecalhoNota.asString("STATUSNOTA")))
			return;
			
		DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabecalhoNota.asBigDecimal("CODEMP"));	
		BigDecimal nuNotaModelo = empresaVO.asBigDecimal("CODMODRETESTWMS");
		
		if ( !BigDecimalUtil.isNullOrZero(nuNotaModelo)) {	
			DynamicVO cabNotaModeloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaModelo);
			BigDecimal topNotaModelo = cabNotaModeloVO.asBigDecimal("CODTIPOPER");	
			if (topNotaOriginal.compareTo(topNotaModelo) == 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07492", new Exception("Nota gerada automtica para Retorno Gerencial no WMS, no pode ter os dados alterados."));
		}
	}
}

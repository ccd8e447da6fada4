package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.exceptions.CancelamentoNfceBaixaCxFechadoException;
import br.com.meldaria.modelcore.comercial.exceptions.DevolucaoCompraWMSException;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class CentralCabecalhoNota {

	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private int paramValidaDescMaximo;
	private boolean ignorarKit;

	private void validarFormulaDescMaxTipoNegociacao(BigDecimal totalProdutos, BigDecimal totalServicos, BigDecimal descTotal) throws Exception {
		boolean apagarSolicitacao = true;
		// Only checked when the negotiation type has a maximum-discount formula.
		if (tpvVO.asInt("CODFORMDESCMAX") != 0) {
			BigDecimal descMax = avaliaFormulaDescontoMaximo();
			if (descTotal.compareTo(descMax) > 0) {
				// With parameter value 1 the excess only produces a message. Any other value opens
				// an approval request for event 21.
				if (paramValidaDescMaximo == 1) {
					mensagens.add("Desconto do item acima do permitido na f\u00f3rmula do Tipo de Negocia\u00e7\u00e3o!!");
				} else {
					apagarSolicitacao = false;

					LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 21, BigDecimal.ZERO);
					BigDecimal totalNota = totalProdutos.add(totalServicos);
					if (totalNota.compareTo(BigDecimal.ZERO) == 0) {
						// Sem total de itens, usa o valor da nota
						totalNota = cabVO.asBigDecimal("VLRNOTA");
					}

					ls.setVlrLimite(descMax);
					ls.setVlrAtual(descTotal);
					ls.setVlrTotal(totalNota);
					ls.setDescricao("");
					ls.setLiberador(BigDecimal.ZERO);
					ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
					ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
					LiberacaoAlcadaHelper.processarLiberacao(ls);
					// Only requests still pending after processing are kept for the caller.
					if (ls.isPendente())
						liberacoesSolicitadas.add(ls);
				}
			}
		}

		// On every path except a pending request, any unreleased event-21 request left for this
		// note is removed. A discount back within the limit therefore leaves no stale request
		// behind.
		if (apagarSolicitacao) {
			LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 21);
		}

	}

	public static class ProtocoloCancelamentoNfeAcimaTolerancia {
		String numeroProtocolo;
		Timestamp dataHoraProtocolo;

		public String getNumeroProtocolo() {
			return numeroProtocolo;
		}

		public void setNumeroProtocolo(String numeroProtocolo) {
			this.numeroProtocolo = numeroProtocolo;
		}

		public Timestamp getDataHoraProtocolo() {
			return dataHoraProtocolo;
		}

		public void setDataHoraProtocolo(Timestamp dataHoraProtocolo) {
			this.dataHoraProtocolo = dataHoraProtocolo;
		}
	}

	/**
	 * Carries the options and results of one cancellation run. Several notes of a batch share the
	 * same context.
	 */
	public static class CancelamentoNotaCtx {

		public CancelamentoNotaCtx(BigDecimal codUsuLogado, String motivoCancelamento) {
			this.codUsuLogado = codUsuLogado;
			this.motivoCancelamento = motivoCancelamento;
			this.protocoloCancelamento = new HashMap<>();
		}

		public CancelamentoNotaCtx(BigDecimal codUsuLogado, String motivoCancelamento, DynamicVO cabVO) {
			this.codUsuLogado = codUsuLogado;
			this.motivoCancelamento = motivoCancelamento;
			this.cabVO = cabVO;
			this.protocoloCancelamento = new HashMap<>();
		}

		public DynamicVO cabVO() {
			return cabVO;
		}

		public BigDecimal getCodUsuLogado() {
			return codUsuLogado;
		}

		public ServicosNFeHelper.ResultadoCancelamentoNFe getResultadoCancelamentoNFe() {
			return resultadoCancelNFe;
		}

		public String motivoCancelamento() {
			return motivoCancelamento;
		}

		public void setResultadoCancelamentoNFe(ServicosNFeHelper.ResultadoCancelamentoNFe cancelamentoNFe) {
			resultadoCancelNFe = cancelamentoNFe;
		}

		/**
		 * Protocols are keyed by note number, so a second put for the same note replaces the
		 * first.
		 */
		public void addProtocoloCancelamento(BigDecimal nuNota, ProtocoloCancelamentoNfeAcimaTolerancia protocoloCancelamento) {
			this.protocoloCancelamento.put(nuNota, protocoloCancelamento);
		}

		/**
		 * Needs cabVO to be set. The two-argument constructor leaves it null.
		 */
		public ProtocoloCancelamentoNfeAcimaTolerancia getProtocoloCancelamento() {
			return getProtocoloCancelamento(cabVO.asBigDecimal("NUNOTA"));
		}

		public ProtocoloCancelamentoNfeAcimaTolerancia getProtocoloCancelamento(BigDecimal nuNota) {
			return this.protocoloCancelamento.get(nuNota);
		}

		public void setDocaRecebimentoWMS(BigDecimal docaRecebimentoWMS) {
			this.docaRecebimentoWMS = docaRecebimentoWMS;
		}

		public void setDtRecebimentoWMS(Timestamp dtRecebimentoWMS) {
			this.dtRecebimentoWMS = dtRecebimentoWMS;
		}

		public void setGeraRecebimentoWMS(boolean geraRecebimentoWMS) {
			this.geraRecebimentoWMS = geraRecebimentoWMS;
		}

		BigDecimal codUsuLogado;
		DynamicVO cabVO;
		ServicosNFeHelper.ResultadoCancelamentoNFe resultadoCancelNFe;
		String motivoCancelamento;
		boolean geraRecebimentoWMS;
		BigDecimal docaRecebimentoWMS;
		Timestamp dtRecebimentoWMS;
		String vinculoWMS;
		boolean gerouRecebimentoComSucesso;
		private Map<BigDecimal, ProtocoloCancelamentoNfeAcimaTolerancia> protocoloCancelamento;

		public TipoCancelamentoNFSe getTipoCancelamentoNFSe() {
			return tipoCancelamentoNFSe;
		}

		public void setTipoCancelamentoNFSe(TipoCancelamentoNFSe tipoCancelamentoNFSe) {
			this.tipoCancelamentoNFSe = tipoCancelamentoNFSe;
		}

		public Timestamp getDtCancelamentoPrefeitura() {
			return dtCancelamentoPrefeitura;
		}

		public void setDtCancelamentoPrefeitura(Timestamp dtCancelamentoPrefeitura) {
			this.dtCancelamentoPrefeitura = dtCancelamentoPrefeitura;
		}

		public String getProtocoloPrefeitura() {
			return protocoloPrefeitura;
		}

		public void setProtocoloPrefeitura(String protocoloPrefeitura) {
			this.protocoloPrefeitura = protocoloPrefeitura;
		}

		TipoCancelamentoNFSe tipoCancelamentoNFSe;
		Timestamp dtCancelamentoPrefeitura;
		String protocoloPrefeitura;
		DadosNfceBaixaCaixaFechado dadosNfceBaixaCaixaFechado;

		public DadosNfceBaixaCaixaFechado getDadosNfceBaixaCaixaFechado() {
			return this.dadosNfceBaixaCaixaFechado;
		}

		public void setDadosNfceBaixaCaixaFechado(DadosNfceBaixaCaixaFechado dados) {
			this.dadosNfceBaixaCaixaFechado = dados;
		}

		public void setVinculoWMS(String vinculo){
			vinculoWMS = vinculo;
		}

		public String getVinculoWMS(){
			return vinculoWMS;
		}

		public boolean getGerouRecebimentoComSucesso(){
			return gerouRecebimentoComSucesso;
		}

		/**
		 * Returns the value it stores, so the call can be used directly in a condition.
		 */
		public boolean setGerouRecebimentoComSucesso(boolean sucesso) {
			gerouRecebimentoComSucesso = sucesso;
			return sucesso;
		}
	}

	/**
	 * Every field starts at zero, so sums can be added without null checks.
	 */
	public static class SomaDescontoInfo {
		public BigDecimal desc = BigDecimal.ZERO;
		public BigDecimal descDif = BigDecimal.ZERO;
		public BigDecimal descDistribuido = BigDecimal.ZERO;
		public BigDecimal descMax = BigDecimal.ZERO;
		public BigDecimal descTotalItens = BigDecimal.ZERO;
	}

	private class CancelamentoOKException extends Exception {
	};

	public Element cancelarNotasBatch(Collection<BigDecimal> numerosNotas, final CancelamentoNotaCtx ctx) {
		Element resultadoCancelamento;

		resultadoCancelamento = new Element("resultadoCancelamento");

		int totalNotasCanceladas = 0;
		Element acompanhamentos = new Element("acompanhamentos");

		// Each note is handled on its own, so a failure on one note never stops the rest of the
		// batch.
		for (BigDecimal nunota : numerosNotas) {
			try {
		        inicializaNota(nunota);
				totalNotasCanceladas += cancelarNota(ctx, acompanhamentos);
			} catch (DevolucaoCompraWMSException | CancelamentoNfceBaixaCxFechadoException e) {
				// Ignoradas sem registrar acompanhamento
			} catch (Exception e) {
				e.printStackTrace();

				// removendo a nota do evento de cancelamento pendente
				Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
				if (cancelamento != null) {
					List notas = cancelamento.getChildren("nota");
					for (int i = 0; i < notas.size(); i++) {
						Element nota = (Element) notas.get(i);
						BigDecimal nunotaEvent = new BigDecimal(nota.getAttributeValue("nuNota"));
						if (nunotaEvent.equals(nunota))
							notas.remove(i--);
					}
					// The client event is dropped once no note remains in it.
					if (notas.size() == 0) {
						ServiceContext.getCurrent().removeClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
					}
				}

				// The follow-up record is written in its own transaction block. If that write
				// fails, it is only printed, so the batch still goes on to the next note.
				try {
					adicionaAcompanhamento(nunota, e.getMessage());
					Element nota = new Element("nunota");
					nota.setText(nunota.toString());
					acompanhamentos.addContent(nota);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		XMLUtils.setAttibuteValue(resultadoCancelamento, "totalNotasCanceladas", totalNotasCanceladas);
		XMLUtils.setAttibuteValue(resultadoCancelamento, "gerouRecebimento", ctx.gerouRecebimentoComSucesso);

		// The acompanhamentos element is attached only when at least one note failed.
		if(acompanhamentos.getChildren("nunota").size() > 0)
			resultadoCancelamento.addContent(acompanhamentos);

		return resultadoCancelamento;
	}


	private void adicionaAcompanhamento(final BigDecimal numeroUnicoNota, final String ocorrencia) throws Exception, PersistenceException {
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();

		// Runs in a transaction opened on the top-most session handle.
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				long now = System.currentTimeMillis();
				DynamicVO acompNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
				// DHOCOR keeps only the date part. HRACT carries the time of day, so the two
				// together with NUNOTA and SEQUENCIA 0 form the key looked up below.
				Timestamp dhOcor = new Timestamp(TimeUtils.clearTime(now));
				BigDecimal hrAct = TimeUtils.timestamp2BigDecimal(new Timestamp(now));

				acompNotaVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
				acompNotaVO.setProperty("NUNOTA", numeroUnicoNota);
				acompNotaVO.setProperty("DHOCOR", dhOcor);
				acompNotaVO.setProperty("HRACT", hrAct);
				acompNotaVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
				acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);
				try {
					dwfEntityFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO); 
				} catch (Exception e) {
					try {
						PersistentLocalEntity actVOEntity = dwfEntityFacade.findEntityByPrimaryKey("AcompanhamentoNota",
								new Object[] {numeroUnicoNota, BigDecimal.ZERO, dhOcor, hrAct });
						DynamicVO actVO = (DynamicVO) actVOEntity.getValueObject();
						actVO.setProperty("OCORRENCIAS", StringUtils.getNullAsEmpty(actVO.asString("OCORRENCIAS")).concat(ocorrencia));
						actVOEntity.setValueObject((EntityVO) actVO);
					} catch (FinderException fe) {
						throw e;
					}
				}
			}
		});
	}

	private void ignorarKit() {
		ignorarKit = true;
	}

	private void ratearKit(DynamicVO itemVO) throws Exception {
		SuporteKitHelper suporteKitHelper = new SuporteKitHelper(itemVO);
		suporteKitHelper.ratearKit();
	}

	private FinderWrapper getFinderItemNota(boolean incluirServico) {
		StringBuffer sb = new StringBuffer();

		// Sequence 0 and promotion items are always left out.
		sb.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND (this.CODPROMO IS NULL OR this.CODPROMO = 0) ");

		if (!incluirServico) {
			sb.append(" AND this.USOPROD <> 'S' ");
		}

		// With ignorarKit, items linked through TGFVAR to another item of the same note are
		// excluded. Otherwise items with USOPROD 'D' are excluded instead.
		if (ignorarKit) {
			// Exclui os itens vinculados a outro item da mesma nota (componentes de kit)
			sb.append(" AND NOT EXISTS (SELECT V.NUNOTA FROM TGFVAR V WHERE V.NUNOTA = this.NUNOTA AND V.NUNOTAORIG = this.NUNOTA AND V.SEQUENCIAORIG = this.SEQUENCIA) ");
		} else {
			sb.append(" AND this.USOPROD <> 'D' ");
		}

		return new FinderWrapper("ItemNota", sb.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
	}

	private void atualizarDescontoKit() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ResultSet queSomaDescKitRset = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queSomaDescKit = new NativeSql(jdbcWrapper);

			queSomaDescKit.loadSql(this.getClass(), "CentralCabecalhoNota_queSomaDescKit.sql");
			queSomaDescKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			queSomaDescKitRset = queSomaDescKit.executeQuery();

			// Each row writes its VLRDESC and PERCDESC onto the matching item. Null sums are
			// stored as zero.
			while (queSomaDescKitRset.next()) {
				PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { queSomaDescKitRset.getBigDecimal("NUNOTA"), queSomaDescKitRset.getBigDecimal("SEQUENCIA") });
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRDESC", BigDecimalUtil.getValueOrZero(queSomaDescKitRset.getBigDecimal("VLRDESC")));
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getValueOrZero(queSomaDescKitRset.getBigDecimal("PERCDESC")));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} finally {
			JdbcUtils.closeResultSet(queSomaDescKitRset);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private BigDecimal buildCodMaq() throws Exception {
		BigDecimal result;
		result = (BigDecimal) cabVO.asBigDecimal("CODMAQ");

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);

			// Counts the TGFCAN rows with the same company, series, number and negotiation date as
			// this header.
			sql.appendSql("SELECT COUNT(1), MIN(CODMAQ) ");
			sql.appendSql("FROM TGFCAN ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND ");
			sql.appendSql("SERIENOTA = :SERIENOTA AND ");
			sql.appendSql("NUMNOTA = :NUMNOTA AND ");
			sql.appendSql("DTNEG = :DTNEG");
			sql.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
			// An empty or null series is bound as a single space, because an equality test against
			// NULL would match no row.
			sql.setNamedParameter("SERIENOTA", (StringUtils.isEmpty(cabVO.asString("SERIENOTA")) ? " " : cabVO.asString("SERIENOTA")));
			sql.setNamedParameter("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));

			ResultSet rset = sql.executeQuery();
			// MIN(CODMAQ) turned into one less than itself: negate, add one, negate again. A
			// lowest stored value of 3 gives 2, and -1 gives -2. With no matching row, or a null
			// MIN, the header's own CODMAQ is kept.
			if (rset.next() && rset.getInt(1) > 0) {

				BigDecimal maxCodMaq = rset.getBigDecimal(2);
				if (maxCodMaq != null) {
					maxCodMaq = maxCodMaq.negate();
					result = maxCodMaq.add(BigDecimal.ONE).negate();
				}
			}
			rset.close();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	public boolean validacaoMultiplasNotasDevolucaoWMS(Collection<BigDecimal> nuNotas) throws Exception {
		JdbcWrapper jdbc = null;

		int qtdNotaDevolucaoWMS = 0;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			for (BigDecimal nuNota : nuNotas) {
				// This local variable hides the cabVO field, so the check leaves the instance's
				// current note untouched.
				DynamicVO cabVO = null;
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					// A note number that does not exist aborts the whole check with an
					// IllegalStateException.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02364", new IllegalStateException("Nota " + nuNota + " n\u00e3o encontrada."));
				}
				if ("E".equals(cabVO.asString("TIPMOV"))) {
					if (WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc)) {
						qtdNotaDevolucaoWMS = qtdNotaDevolucaoWMS + 1;
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		// True only when more than one entry note (TIPMOV 'E') has a WMS stock occurrence. A
		// single such note yields false.
		if (qtdNotaDevolucaoWMS > 1) {
			return true;
		} else {
			return false;
		}
	}

	public void cancelamentoCTePeloXML(BigDecimal nunota, final CancelamentoNotaCtx cancelCtx) throws Exception {
		inicializaNota(nunota);
		// The context must hold this header before validation, because getProtocoloCancelamento()
		// with no argument reads NUNOTA from it.
		cancelCtx.cabVO = cabVO;

	    validacoesBasicasCancelamento(cancelCtx);

	    concluirCancelamento(cabVO, cancelCtx);
	}

}

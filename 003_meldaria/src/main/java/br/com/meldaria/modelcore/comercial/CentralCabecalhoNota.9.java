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
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.exceptions.DevolucaoCompraWMSException;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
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

	private DynamicVO cabVO;
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private boolean ignorarKit;
	
	
	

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

	public static class CancelamentoNotaCtx {
		BigDecimal codUsuLogado;
		DynamicVO cabVO;
		ServicosNFeHelper.ResultadoCancelamentoNFe resultadoCancelNFe;
		String motivoCancelamento;

		boolean geraRecebimentoWMS;
		BigDecimal docaRecebimentoWMS;
		Timestamp dtRecebimentoWMS;

		/**
		 * Protocols are keyed by NUNOTA, so one context can serve several notes; a repeated number
		 * replaces the earlier protocol.
		 */
		private Map<BigDecimal, ProtocoloCancelamentoNfeAcimaTolerancia> protocoloCancelamento;

		TipoCancelamentoNFSe tipoCancelamentoNFSe;

		Timestamp dtCancelamentoPrefeitura;
		String protocoloPrefeitura;

		public CancelamentoNotaCtx(BigDecimal codUsuLogado, String motivoCancelamento) {
			this.codUsuLogado = codUsuLogado;
			this.motivoCancelamento = motivoCancelamento;

			protocoloCancelamento = new HashMap<BigDecimal, CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia>();
		}

		public DynamicVO cabVO() {
			return cabVO;
		}

		public BigDecimal getCodUsuLogado() {
			return codUsuLogado;
		}

		public ServicosNFeHelper.ResultadoCancelamentoNFe getResultadoCancelamentoNFe() {
			return this.resultadoCancelNFe;
		}

		public String motivoCancelamento() {
			return this.motivoCancelamento;
		}

		public void setResultadoCancelamentoNFe(ServicosNFeHelper.ResultadoCancelamentoNFe cancelamentoNFe) {
			this.resultadoCancelNFe = cancelamentoNFe;
		}

		public void addProtocoloCancelamento(BigDecimal nuNota, ProtocoloCancelamentoNfeAcimaTolerancia protocoloCancelamento) {
			this.protocoloCancelamento.put(nuNota, protocoloCancelamento);
		}

		/**
		 * cabVO must be set on the context first, otherwise this dereferences null.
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
	}

	/**
	 * Every field starts at zero, so totals can be accumulated without null checks.
	 */
	public static class SomaDescontoInfo {
		public BigDecimal desc = BigDecimal.ZERO;
		public BigDecimal descDif = BigDecimal.ZERO;
		public BigDecimal descDistribuido = BigDecimal.ZERO;
		public BigDecimal descMax = BigDecimal.ZERO;
		public BigDecimal descTotalItens = BigDecimal.ZERO;
	}

	private class CancelamentoOKException extends Exception {
	}


@SuppressWarnings("unchecked")
	public Element cancelarNotasBatch(Collection<BigDecimal> numerosNotas, CancelamentoNotaCtx ctx) {
		Element resultadoCancelamento = new Element("resultadoCancelamento");
		int totalNotasCanceladas = 0;
		
		Element acompanhamentos = new Element("acompanhamentos");
		for (BigDecimal nunota : numerosNotas) {
			try {
				inicializaNota(nunota);
				totalNotasCanceladas += cancelarNota(ctx, acompanhamentos);
			} catch (DevolucaoCompraWMSException e) {
				// exceção ignorada
			} catch (Exception e) {
				e.printStackTrace();

				// remove a nota do evento de cliente de cancelamento acima da tolerância

				Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
				if (cancelamento!=null) {
					List notas = cancelamento.getChildren("nota");
					for (int i = 0; i < notas.size(); i++) {
						Element nota = (Element) notas.get(i);
						BigDecimal nunotaEvent = new BigDecimal(nota.getAttributeValue("nuNota"));
						// BigDecimal.equals also compares scale, so an attribute of "10.0" does
						// not match a note number of 10.
						if (nunotaEvent.equals(nunota)) {
							// The index is stepped back after each removal so the element that
							// shifts into slot i is still checked. Removing from this child list
							// also takes the note out of the event element.
							notas.remove(i--);
						}
					}

					// Once no note is left in the event, the whole client event is dropped rather
					// than sent with no notes.
					if (notas.size() == 0) {
						ServiceContext.getCurrent().removeClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
					}
				}

				// This block has its own try so that a failure while recording the occurrence does
				// not stop the batch.
				try {
					adicionaAcompanhamento(nunota, e.getMessage());
					Element nota = new Element("nunota");
					nota.setText(nunota.toString());
					acompanhamentos.addContent(nota);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		XMLUtils.setAttibuteValue(resultadoCancelamento, "totalNotasCanceladas", totalNotasCanceladas);
		// The acompanhamentos element is only attached when at least one note failed.
		if (acompanhamentos.getChildren("nunota").size() > 0) {
			resultadoCancelamento.addContent(acompanhamentos);
		}
		
		return resultadoCancelamento;
	}
	private void adicionaAcompanhamento(final BigDecimal numeroUnicoNota, final String ocorrencia) throws Exception, PersistenceException {
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();

		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				long now = System.currentTimeMillis();

				DynamicVO acompNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcompanhamentoNota");

				acompNotaVO.setProperty("SEQUENCIA", BigDecimal.ZERO);

				acompNotaVO.setProperty("NUNOTA", numeroUnicoNota);

				// DHOCOR holds only the date and HRACT the time. Both come from the same instant,
				// so they agree.
				acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));

				acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

				acompNotaVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));

				acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);

				dwfEntityFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
			}
		});
	}

	
	private void ignorarKit() {
		this.ignorarKit = true;
	}


	private void ratearKit(DynamicVO itemVO) throws Exception {
		SuporteKitHelper suporteKitHelper = new SuporteKitHelper(itemVO);
		suporteKitHelper.ratearKit();
	}

	/**
	 * This selects the note's items, leaving out USOPROD 'S' and items with a promotion code. With
	 * ignorarKit it also leaves out items that TGFVAR marks as derived from another item of the
	 * same note; otherwise it leaves out USOPROD 'D'.
	 */
	private FinderWrapper getFinderItemNota() {
		StringBuffer sb = new StringBuffer();
		sb.append("this.NUNOTA = ? AND this.USOPROD <> 'S' AND (this.CODPROMO IS NULL OR this.CODPROMO = 0)");

		if (ignorarKit) {
			sb.append(" AND NOT EXISTS (SELECT V.NUNOTA FROM TGFVAR V WHERE V.NUNOTA = this.NUNOTA AND V.NUNOTAORIG = this.NUNOTA AND V.SEQUENCIAORIG = this.SEQUENCIA) ");
		} else {
			sb.append(" AND this.USOPROD <> 'D' ");
		}

		return new FinderWrapper("ItemNota", sb.toString(), new Object[] { this.cabVO.asBigDecimal("NUNOTA") });
	}

	private void atualizarDescontoKit() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ResultSet queSomaDescKitRset = null;
		
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSomaDescKit = new NativeSql(jdbcWrapper);
			queSomaDescKit.loadSql(getClass(), "CentralCabecalhoNota_queSomaDescKit.sql");
			queSomaDescKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			
			queSomaDescKitRset = queSomaDescKit.executeQuery();
			
			// Each row's discount is written onto the matching item, and a null value is stored as
			// zero.
			while (queSomaDescKitRset.next()) {
				PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { queSomaDescKitRset.getBigDecimal("NUNOTA"), queSomaDescKitRset.getBigDecimal("SEQUENCIA") });
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRDESC", BigDecimalUtil.getValueOrZero(queSomaDescKitRset.getBigDecimal("VLRDESC")));
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getValueOrZero(queSomaDescKitRset.getBigDecimal("PERCDESC")));
				
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} finally {
			// The result set and the session are closed even when a lookup or an update fails.
			JdbcUtils.closeResultSet(queSomaDescKitRset);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private BigDecimal buildCodMaq() throws Exception {
		BigDecimal result = this.cabVO.asBigDecimal("CODMAQ");
		
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1), MIN(CODMAQ) ");
			sql.appendSql("FROM TGFCAN ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND ");
			sql.appendSql("SERIENOTA = :SERIENOTA AND ");
			sql.appendSql("NUMNOTA = :NUMNOTA AND ");
			sql.appendSql("DTNEG = :DTNEG");

			sql.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
			// An empty series is bound as a single space, so the parameter is never empty and the
			// query matches rows whose series is one blank.
			sql.setNamedParameter("SERIENOTA", StringUtils.isEmpty(cabVO.asString("SERIENOTA")) ? " " : cabVO.asString("SERIENOTA"));
			sql.setNamedParameter("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));

			ResultSet rset = sql.executeQuery();
			// When no row matches, or the MIN is null, the header's own CODMAQ is returned
			// unchanged.
			if (rset.next() && rset.getInt(1) > 0) {
				BigDecimal maxCodMaq = rset.getBigDecimal(2);
				
				if (maxCodMaq != null) {
					maxCodMaq = maxCodMaq.negate();
					// The new value is one below the lowest CODMAQ already cancelled for this
					// number: -(-MIN + 1) = MIN - 1. For example, a MIN of -3 gives -4, and a MIN
					// of 0 gives -1.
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

	/**
	 * Indica se há mais de uma nota de entrada com ocorrência de estoque vinda do WMS.
	 * 
	 * @param nuNotas
	 * @return true/false
	 * @throws Exception
	 */
	public boolean validacaoMultiplasNotasDevolucaoWMS(Collection<BigDecimal> nuNotas) throws Exception {
		JdbcWrapper jdbc = null;
		int qtdNotaDevolucaoWMS = 0;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			for (BigDecimal nuNota : nuNotas) {
				DynamicVO cabVO = null;

				try {
					cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

				} catch (javax.ejb.FinderException e) {
					throw new IllegalStateException(new StringBuilder("Nota ").append(nuNota).append(" não encontrada.").toString());
				}

				if ("E".equals(cabVO.asString("TIPMOV")) && WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc)) {
					qtdNotaDevolucaoWMS++;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		// A single WMS return note is allowed; only two or more make this true.
		if (qtdNotaDevolucaoWMS > 1) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Cancela a nota informada, validando-a e concluindo o cancelamento com o contexto recebido.
	 * 
	 * @param nunota
	 * @param cancelCtx
	 * @throws Exception
	 */
	public void cancelamentoCTePeloXML(BigDecimal nunota, CancelamentoNotaCtx cancelCtx) throws Exception {
		inicializaNota(nunota);
		
		// The context must carry the header before validation, since the no-argument protocol
		// lookup reads NUNOTA from it.
		cancelCtx.cabVO = this.cabVO;

		validacoesBasicasCancelamento(cancelCtx);
		
		concluirCancelamento(this.cabVO, cancelCtx);
	}
}

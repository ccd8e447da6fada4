package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.exceptions.CancelamentoNfceBaixaCxFechadoException;
import br.com.meldaria.modelcore.comercial.exceptions.DevolucaoCompraWMSException;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;
import javax.naming.OperationNotSupportedException;

import org.jdom.Element;

public class CentralCabecalhoNota {

	private DynamicVO cabVO;
	private PersistentLocalEntity cabEntity;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramDistribuirDescontoMaxProdSemMax;
	private boolean paramNaoValidarDescMaxDistJd;

	private class CancelamentoOKException extends Exception {
	}

	/**
	 * Notes that are not NFC-e always give false, with no query.
	 */
	private boolean ehNFCeBaixaEmCaixaFechado(DynamicVO cabVO) throws Exception {
		if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO)) {
			return temFinanceiroBaixadoCaixaFechado(cabVO.asBigDecimal("NUNOTA"));
		} else {
			return false;
		}
	}

	/**
	 * True when a settled financial record of the note has a bank movement in a cash register that
	 * is already closed.
	 */
	public static boolean temFinanceiroBaixadoCaixaFechado(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queValidaCxFechado = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queValidaCxFechado = new NativeSql(jdbc);
			queValidaCxFechado.appendSql(" SELECT COUNT (1) AS REGISTRO ");
			queValidaCxFechado.appendSql(" FROM TGFFIN FIN, TGFMCX MCX, TGFCAI CAI ");
			queValidaCxFechado.appendSql(" WHERE FIN.NUNOTA = :NUNOTA ");
			queValidaCxFechado.appendSql(" 	AND MCX.NROUNICO = FIN.NUFIN ");
			queValidaCxFechado.appendSql(" 	AND CAI.NUCAIXA = MCX.NUCAIXA ");
			queValidaCxFechado.appendSql(" 	AND CAI.DTFECHAMENTO IS NOT NULL ");
			queValidaCxFechado.appendSql(" 	AND MCX.NUBCO IS NOT NULL ");
			queValidaCxFechado.appendSql(" 	AND FIN.VLRBAIXA <> 0 ");
			queValidaCxFechado.appendSql(" 	AND FIN.DHBAIXA IS NOT NULL ");
			queValidaCxFechado.setNamedParameter("NUNOTA", nuNota);
			rset = queValidaCxFechado.executeQuery();
			// COUNT returns one row even with no matches, so zero matches give false through the
			// comparison below.
			if (!rset.next())
				return false;
			else
				return rset.getInt("REGISTRO") > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queValidaCxFechado);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns true as soon as a second matching NFC-e is found, so one match or an empty
	 * collection gives false. A number with no note throws IllegalStateException.
	 */
	public boolean validacaoMultiplasNfcesComBaixaCaixaFechado(Collection<BigDecimal> nuNotas) throws Exception {
		int qtd = 0;

		for (BigDecimal nuNota : nuNotas) {
			try {
				DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				boolean temFinanceiroBaixadoCaixaFechado = ehNFCeBaixaEmCaixaFechado(cabVO);
				if (temFinanceiroBaixadoCaixaFechado) {
					qtd++;
				}

				if (qtd > 1) {
					return true;
				}
			} catch (FinderException e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02365", new IllegalStateException("Nota " + nuNota + " n\u00e3o encontrada."));
			}
		}
		return false;
	}

	/**
	 * A plain holder. The getters are package-private, so these values can be read only within
	 * this package.
	 */
	public static class DadosNfceBaixaCaixaFechado {

		BigDecimal nunota;
		BigDecimal vlrFin;
		BigDecimal codigoEmpresa;
		BigDecimal natureza;
		BigDecimal centroResultado;
		BigDecimal projeto;
		BigDecimal parceiro;
		BigDecimal tipoTitulo;
		String observacao;
		BigDecimal topDespesa;
		BigDecimal codLanc;

		boolean gerarFinanceiroPendente;

		BigDecimal getNunota() {
			return nunota;
		}

		public void setNunota(BigDecimal nunota) {
			this.nunota = nunota;
		}

		BigDecimal getVlrFin() {
			return vlrFin;
		}

		public void setVlrFin(BigDecimal vlrFin) {
			this.vlrFin = vlrFin;
		}

		BigDecimal getCodigoEmpresa() {
			return codigoEmpresa;
		}

		public void setCodigoEmpresa(BigDecimal codigoEmpresa) {
			this.codigoEmpresa = codigoEmpresa;
		}

		BigDecimal getNatureza() {
			return natureza;
		}

		public void setNatureza(BigDecimal natureza) {
			this.natureza = natureza;
		}

		BigDecimal getCentroResultado() {
			return centroResultado;
		}

		public void setCentroResultado(BigDecimal centroResultado) {
			this.centroResultado = centroResultado;
		}

		BigDecimal getProjeto() {
			return projeto;
		}

		public void setProjeto(BigDecimal projeto) {
			this.projeto = projeto;
		}

		BigDecimal getParceiro() {
			return parceiro;
		}

		public void setParceiro(BigDecimal parceiro) {
			this.parceiro = parceiro;
		}

		BigDecimal getTipoTitulo() {
			return tipoTitulo;
		}

		public void setTipoTitulo(BigDecimal tipoTitulo) {
			this.tipoTitulo = tipoTitulo;
		}

		String getObservacao() {
			return observacao;
		}

		public void setObservacao(String observacao) {
			this.observacao = observacao;
		}

		BigDecimal getTopDespesa() {
			return topDespesa;
		}

		public void setTopDespesa(BigDecimal topDespesa) {
			this.topDespesa = topDespesa;
		}

		BigDecimal getCodLanc() {
			return codLanc;
		}

		public void setCodLanc(BigDecimal codLanc) {
			this.codLanc = codLanc;
		}

		boolean isGerarFinanceiroPendente() {
			return gerarFinanceiroPendente;
		}

		public void setGerarFinanceiroPendente(boolean gerarFinanceiroPendente) {
			this.gerarFinanceiroPendente = gerarFinanceiroPendente;
		}

	}

	private DynamicVO incluirMovimentoBancario(BigDecimal codConta, BigDecimal codUsuario, BigDecimal codTipOper, Timestamp dhTipOper, BigDecimal vlrLanc,
			BigDecimal codLanc) throws Exception {
		// DTLANC and DTALTER get the same timestamp.
		Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
		DynamicVO movBancarioVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movBancarioVO.setProperty("DTLANC", dtHoje);
		movBancarioVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
		movBancarioVO.setProperty("CODLANC", codLanc);
		movBancarioVO.setProperty("CODTIPOPER", codTipOper);
		movBancarioVO.setProperty("DHTIPOPER", dhTipOper);
		movBancarioVO.setProperty("VLRLANC", vlrLanc);
		movBancarioVO.setProperty("CODCTABCOINT", codConta);
		movBancarioVO.setProperty("DTALTER", dtHoje);
		movBancarioVO.setProperty("CODUSU", codUsuario);
		movBancarioVO.setProperty("ORIGMOV", "F");
		this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancarioVO);
		return movBancarioVO;
	}

	private void incluirAcertoFrete(BigDecimal nuFinOrig, BigDecimal nuFin, BigDecimal codUsuario) throws Exception {
		Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
		// Each call takes a new settlement number, so every call creates a separate settlement
		// with sequence 1.
		BigDecimal nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(this.dwfEntityFacade);
		DynamicVO acertoFreteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		acertoFreteVO.setProperty("NUACERTO", nuAcerto);
		acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		acertoFreteVO.setProperty("CODUSU", codUsuario);
		acertoFreteVO.setProperty("DHALTER", dtHoje);
		acertoFreteVO.setProperty("NUFIN", nuFin);
		acertoFreteVO.setProperty("NUFINORIG", nuFinOrig);
		acertoFreteVO.setProperty("TIPACERTO", "E");
		this.dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
	}

	public Element cancelarNotasNoSistemaSubstitutivas(BigDecimal nuNota, final CancelamentoNotaCtx ctx) {

		Element resultadoCancelamento = new Element("resultadoCancelamento");

		int totalNotasCanceladas = 0;
		Element acompanhamentos = new Element("acompanhamentos");

		try {
			inicializaNota(nuNota);
			// The counter only grows when cancelarNotaSistema returns; on any exception it stays
			// at 0.
			totalNotasCanceladas += cancelarNotaSistema(ctx, acompanhamentos);
		} catch (DevolucaoCompraWMSException | CancelamentoNfceBaixaCxFechadoException e) {
		} catch (Exception e) {
			e.printStackTrace();

			try {
				// Any other failure is recorded as a follow-up message, and the note number is
				// listed under acompanhamentos.
				adicionaAcompanhamento(nuNota, e.getMessage());
				Element nota = new Element("nunota");
				nota.setText(nuNota.toString());
				acompanhamentos.addContent(nota);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		XMLUtils.setAttibuteValue(resultadoCancelamento, "totalNotasCanceladas", totalNotasCanceladas);

		// The acompanhamentos element is attached only when at least one note failed.
		if (acompanhamentos.getChildren("nunota").size() > 0) {
			resultadoCancelamento.addContent(acompanhamentos);
		}

		return resultadoCancelamento;
	}

	public boolean validaCancelamentoNota(final CancelamentoNotaCtx cancelCtx, final Element acompanhamentos, DynamicVO notaVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		this.cabVO = notaVO;
		this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
		try {
			hnd = JapeSession.open();
			final Collection<DynamicVO> notasCancela = new ArrayList<>();
			notasCancela.add(notaVO);
			for (DynamicVO vo : notasCancela) {
				CancelamentoNotaCtx remessaCtx = cancelCtx;
				inicializaNota(vo);
				// remessaCtx is the same object as cancelCtx, so this changes the caller's
				// context.
				remessaCtx.cabVO = notaVO;
				boolean ehCupomFiscal = ComercialUtils.ehCupomFiscal(notaVO.asBigDecimal("NUNOTA"));
				if (ehCupomFiscal) {
					throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E02366",
							new OperationNotSupportedException("Cupom Fiscal s\u00f3 pode ser cancelado pelo FastService."));
				}
				BigDecimal notaCan = this.cabVO.asBigDecimal("NUNOTASUB");
				DynamicVO notacancelar = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaCan });
				final DynamicVO cabPersistentVO;
				final PersistentLocalEntity cabEntity;
				// The basic checks run on the note named in NUNOTASUB, not on the note passed in.
				validacoesBasicasCancelamento(cancelCtx, notacancelar);
				// Nota denegada com produtos de série global: troca a TOP em vez de cancelar
				if (("D".equals(notaVO.asString("STATUSNFE")) || ("D".equals(notaVO.asString("STATUSNFSE"))
						&& "E-B".indexOf(this.topVO.asString("ATUALEST")) > -1)) && NumeroSerieGlobalHelper.usaSerieGlobal()
						&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {

					cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
					cabPersistentVO = (DynamicVO) cabEntity.getValueObject();

					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada", "S");
							NumeroSerieGlobalHelper.removerSeriesNota(CentralCabecalhoNota.this.cabVO);
							ServicosNFeHelper2.trocaTopDenegada(cabPersistentVO, CentralCabecalhoNota.this.dwfEntityFacade, cabEntity);
						}

					});

					BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
					adicionaAcompanhamento(nuNota,
							String.format("Nota n\u00e3o cancelada pois trata-se de ser NF-e denegada. A top foi alterada para %s.",
									cabPersistentVO.asBigDecimal("CODTIPOPER")));
					if (acompanhamentos != null) {
						Element nota = new Element("nunota");
						nota.setText(nuNota.toString());

						acompanhamentos.addContent(nota);
					}
					// A denied note is not cancelled: the TOP is changed, the note is logged as a
					// follow-up, and false tells the caller nothing was cancelled.
					return false;

				}
			}

			BigDecimal nuNota = this.cabVO.asBigDecimal("NUNOTA");
			// This runs outside the transaction below, so it is not part of that block.
			WmsHelper.retornarOrrenciasEstoque(nuNota, this.dwfEntityFacade);

			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						Map<BigDecimal, BigDecimal> nuRemByNuNota = limparNuRem(notasCancela);

						for (DynamicVO vo : notasCancela) {
							// A non-empty map means limparNuRem changed rows, so each note is
							// reread before it is cancelled.
							if (nuRemByNuNota.size() > 0) {
								vo = (DynamicVO) CentralCabecalhoNota.this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
										new Object[] { vo.asBigDecimal("NUNOTA") });
							}
							CentralCabecalhoNota.this.inicializaNota(vo);
							cancelCtx.cabVO = CentralCabecalhoNota.this.cabVO;
							if (ComercialUtils.ehNFE(CentralCabecalhoNota.this.cabVO) || (ComercialUtils.ehNFSE(CentralCabecalhoNota.this.cabVO)
									&& !ComercialUtils.ehCancelamentoNFSeManual(CentralCabecalhoNota.this.cabVO)) || ComercialUtils.ehCTE(CentralCabecalhoNota.this.cabVO)) {

								String motivoCancelamento = cancelCtx.motivoCancelamento();
								// The justification must be 15 to 255 characters long, except for
								// NFS-e, where any length is accepted.
								if ((motivoCancelamento.length() >= 15 && motivoCancelamento.length() <= 255) || ComercialUtils.ehNFSE(CentralCabecalhoNota.this.cabVO)) {
									concluirCancelamento(CentralCabecalhoNota.this.cabVO, cancelCtx);
								} else {
									throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04903",
											new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no mximo 255 caracteres."));
								}
							}
						}
						atualizarNuRemCanceladas(nuRemByNuNota);
						// The transaction block always ends by throwing this exception, and it is
						// swallowed just below, so only other exceptions reach the caller and a
						// normal finish returns true.
						throw (CancelamentoOKException) SKError.registry(TSLevel.ERROR, "CORE_E02331", new CancelamentoOKException());
					}

				});
			} catch (CancelamentoOKException cancelamentoOKException) {
			}

			return true;
		} finally {
			// This runs on every exit, including the early return for denied notes.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Example: product DESCMAX 0 and price table DESCMAX 10 give 10 when
	 * paramDistribuirDescontoMaxProdSemMax is set. paramNaoValidarDescMaxDistJd overrides any
	 * result with CEM_VALUE.
	 */
	private BigDecimal getDescMaxProd(DynamicVO prodVO) {
		BigDecimal descMax = prodVO.asBigDecimalOrZero("DESCMAX");
		if (descMax.doubleValue() == 0.0D && this.paramDistribuirDescontoMaxProdSemMax) {
			descMax = this.tpvVO.asBigDecimalOrZero("DESCMAX");
		}

		if (this.paramNaoValidarDescMaxDistJd) {
			descMax = BigDecimalUtil.CEM_VALUE;
		}

		return descMax;
	}
}

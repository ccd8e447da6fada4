package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RecebimentoComCartaoSPBean implements SessionBean {
	
	//Preferências de Recebimento com Cartão
	private static int VENCIMENTO_MAIS_PROXIMO = 0;
	/**
	 * Codes compared with RecebimentoCartaoConfig.vencTitRemanescente in
	 * calcularDtVencTitRemanescente. With the 0 declared just above, they choose the remainder
	 * title's due date: 0 takes the first original due date not before now, 1 takes the last such
	 * date, and 2 (HOJE) keeps the current time without looking at the titles.
	 */
	private static int VENCIMENTO_MAIS_DISTANTE = 1;
	private static int HOJE = 2;

	// Tipo de Baixa PDV
	private static final String TIPTIT_DINHEIRO = "01";
	/**
	 * Two-digit payment-kind codes. removerItemRecebimento compares TPAGNFCE with the literals
	 * "03" and "04", which equal TIPTIT_CREDITO and TIPTIT_DEBITO here, to pick the branch that
	 * also removes the freight settlement built for a card receipt.
	 */
	private static final String TIPTIT_CHEQUE = "02";
	private static final String TIPTIT_CREDITO = "03";
	private static final String TIPTIT_DEBITO = "04";
	
	/**
	 * Context handed in by the container. The service methods take a parameter with the same name
	 * ctx, which shadows this field, so the field is read only inside throwExceptionRollingBack.
	 */
	private SessionContext ctx;

	/**
	 * Lifecycle callbacks required by SessionBean. The bean keeps no state apart from the session
	 * context, so creation, activation, passivation and removal have nothing to set up or release.
	 */
	public void ejbCreate() throws CreateException {}
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}
	@Override
	public void ejbRemove() throws EJBException, RemoteException {}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	/**
	 * Marks the container transaction rollback-only before rethrowing through
	 * MGEModelException.throwMe, so database changes a failed service already made are discarded
	 * instead of committed. The services that write rely on this: generation, cancellation,
	 * certification, pending-transaction maintenance and reprinting. prepararRecebimento,
	 * prepararCancelamento, getTransacoesPendentes, carregarTipoTitulo and removerItemRecebimento
	 * call throwMe directly and do not mark the transaction.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	/**
	 * Gerar Número Identificação TEF
	 */
	public void gerarNumeroIdentificacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			BigDecimal identificacao = ComercialUtils.pegaCodigoTGFNUM("IDENTIFICACAOTEF", "TEF", "TGFTEF", "IDENTIFICACAOTEF", BigDecimal.ONE);
			Element identElem = new Element("IDENTIFICACAOTEF");
			identElem.addContent(String.valueOf(identificacao));
			
			Element infoElem = new Element("info");
			infoElem.addContent(identElem);
			// The response body gets a single info element. If the counter call fails, the
			// exception is rethrown after the transaction is marked for rollback, so the counter
			// is not left advanced.
			ctx.getBodyElement().addContent(infoElem);
		} catch(Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Preparar Recebimento
	 * Carrega o valor do recebimento, os dados do tipo de título e as transações pendentes
	 */
	public void prepararRecebimento(ServiceContext ctx) throws MGEModelException {
		// Builds the data the client needs before it runs a card transaction. That data is the
		// amount to charge, the title type and its card limits, the company tax id, confirmed but
		// unfinished transactions for the same set of titles, and the newest pending transaction
		// on the caller's host. Nothing is persisted here: the config is built in "preparing"
		// mode, so receber only validates and groups.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session opened here is closed in the finally block before the Jape session,
			// whichever way the method exits.
			jdbc.openSession();
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			// Valores Default dos Parâmetros
			boolean wizardBaixa = "S".equals(XMLUtils.getAttributeAsString(parameters, "wizardBaixa"));
			// Each flag is true only for the literal "S"; a missing attribute reads as false. An
			// empty hostName is turned into null, and a null hostName skips the whole title-type,
			// pending and undo section below.
			boolean oferecerTransConfNaoConcluidas = "S".equals(XMLUtils.getAttributeAsString(parameters, "oferecerTransConfNaoConcluidas"));
			boolean desfazerTransPendentes = "S".equals(XMLUtils.getAttributeAsString(parameters, "desfazerTransPendentes"));
			String hostName = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parameters, "hostName"));
			
			// Retorno do Serviço
			Element infoElem = new Element("info");
			
			// Valor do Recebimento
			if (!wizardBaixa) {
				// apenasAgruparTitulos = true sets preparandoRecebimento and skips reading the
				// "recebimentos" element. As a result receber returns the grouped title without
				// creating TEFs, titles or settlements, and vlrRecebimentoTotal stays zero.
				final RecebimentoCartaoConfig config = buildRecebimentoCartaoConfig(dwfEntityFacade, auth, parameters, true);
				
				BigDecimal valorRecebimento = null;
				// getValorRecebimento always runs inside a transaction: it reuses the current one
				// when present, and otherwise execWithTX opens one around the block.
				if (JapeSession.getCurrentSession().hasTransaction()) {
					valorRecebimento = getValorRecebimento(dwfEntityFacade, auth, jdbc, config);
				} else {
					// The anonymous TXBlock cannot assign the local variable, so the value travels
					// through a JapeSession property. Seeding it with ZERO means the read after
					// execWithTX finds a BigDecimal even if the block stores nothing.
					JapeSession.putProperty("prepararRecebimento.valorRecebimento", BigDecimal.ZERO);
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							// Inside the new transaction, a fresh JdbcWrapper is taken from the
							// facade and opened, rather than the outer one being reused, so the
							// grouping queries run on the connection bound to that transaction.
							JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							JapeSession.putProperty("prepararRecebimento.valorRecebimento", getValorRecebimento(dwfEntityFacade, auth, jdbc, config));
						}
					});
					valorRecebimento = (BigDecimal) JapeSession.getProperty("prepararRecebimento.valorRecebimento");
				}
				Element vlrRecebimentoElem = new Element("VLRRECEBIMENTO");
				// Amount shown to the operator, from calcularValorRecebimento on the grouped
				// title. For example, VLRDESDOB 100, VLRDESC 5 and TIPJURO "1" with VLRJURO 2 give
				// 100 - 5 + 2 = 97.
				vlrRecebimentoElem.addContent(valorRecebimento.toString());
				infoElem.addContent(vlrRecebimentoElem);
			}
			
			if (hostName != null) {
				// NUFINs listed under <financeiros><financeiro>. The list is empty, not null, when
				// the element is absent, and then the title-type and confirmed-transaction blocks
				// are skipped.
				Collection<BigDecimal> financeiros = buildFinanceiros(parameters);
				if (CollectionUtils.isNotEmpty(financeiros)) {
					// Tipo de Tít do Recebimento
					Collection<DynamicVO> financeirosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] {financeiros}));
					if (CollectionUtils.isNotEmpty(financeirosVO)) {
						DynamicVO finVO = financeirosVO.iterator().next();
						DynamicVO empVO = (DynamicVO) finVO.asDymamicVO("Empresa");
						
						// Yields the CODTIPTIT shared by all titles when that type passes
						// validaTipTipCartao, and 0 otherwise. For example, types 10 and 12 give
						// 0, and the response then carries only CODTIPTIT=0 without the type
						// details.
						BigDecimal codTiptit = getCodTipTitRecebimento(financeirosVO, dwfEntityFacade);
						
						Element codTipTitElement = new Element("CODTIPTIT");
						codTipTitElement.addContent(codTiptit.toString());
						infoElem.addContent(codTipTitElement);
						if (codTiptit.compareTo(BigDecimal.ZERO) != 0) {
							// Card settings of the chosen title type are echoed one element each:
							// installment count, sub type, CTF operation, maximum installments,
							// minimum installment value and the PDV-web flag. Numeric fields fall
							// back to 0 when null.
							DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { codTiptit });
							
							BigDecimal qtdParcelas = tipoTituloVO.asBigDecimalOrZero("QTDPARCELCTF");
							Element qtdParcelasElement = new Element("QTDPARCELAS");
							qtdParcelasElement.addContent(qtdParcelas.toString());
							infoElem.addContent(qtdParcelasElement);
							
							String subTipoVenda = tipoTituloVO.asString("SUBTIPOVENDA");
							Element subTipoVendaElement = new Element("SUBTIPOVENDA");
							subTipoVendaElement.addContent(subTipoVenda);
							infoElem.addContent(subTipoVendaElement);
							
							String operacaoCtf = tipoTituloVO.asString("OPERACAOCTF");
							Element operacaoCtfElement = new Element("OPERACAOCTF");
							operacaoCtfElement.addContent(operacaoCtf);
							infoElem.addContent(operacaoCtfElement);
							
							BigDecimal nroParcelasMax = tipoTituloVO.asBigDecimalOrZero("NROPARCELASMAX");
							Element nroParcelasMaxElement = new Element("NROPARCELASMAX");
							nroParcelasMaxElement.addContent(nroParcelasMax.toString());
							infoElem.addContent(nroParcelasMaxElement);
							
							BigDecimal vlrParcMinCart = tipoTituloVO.asBigDecimalOrZero("VLRPARCMINCART");
							Element vlrParcMinCartElement = new Element("VLRPARCMINCART");
							vlrParcMinCartElement.addContent(vlrParcMinCart.toString());
							infoElem.addContent(vlrParcMinCartElement);
							
							String utilizaPdvWeb = tipoTituloVO.asString("ULTILIZAPDVWEB");
							Element utilizaPdvWebElement = new Element("ULTILIZAPDVWEB");
							utilizaPdvWebElement.addContent(utilizaPdvWeb);
							infoElem.addContent(utilizaPdvWebElement);
						}
						
						// The company's CGC is sent only when the Empresa reference resolves and
						// the field is not null; otherwise the element is omitted.
						if (empVO != null && empVO.getProperty("CGC") != null) {
							Element cnpjCpfElem = new Element("CNPJCPFEMPRESA");
							cnpjCpfElem.addContent(empVO.asString("CGC"));
							infoElem.addContent(cnpjCpfElem);
						}
					}
					
					// Transações de Confirmação Não Concluídas
					if (oferecerTransConfNaoConcluidas) {
						// Key shared by every TEF attempt for this exact set of titles, built by
						// buildChaveTEFPendente. It is null only when the list is empty, which
						// cannot happen inside this block.
						String chave = buildChaveTEFPendente(financeiros);
						if (chave != null) {
							BigDecimal vlrLiquidoTotal = BigDecimal.ZERO;
							BigDecimal vlrTransacaoTotal = BigDecimal.ZERO;
							
							// Confirmed (STATUS 'C') rows of the logged user for this key. A null
							// STATUS counts as 'P', so rows never marked are not offered here.
							Collection<DynamicVO> transacoesConfirmadas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TEFPendente", "this.CODUSU = ? AND CHAVE = ? AND nullValue(STATUS,'P')='C'", new Object[] { auth.getUserID(), chave }));
							if (!transacoesConfirmadas.isEmpty()) {
								for (DynamicVO finVO : financeirosVO) {
									vlrLiquidoTotal = vlrLiquidoTotal.add(finVO.asBigDecimalOrZero("VLRLIQUIDO"), MathContext.DECIMAL64);
								}
								
								for (DynamicVO transVO : transacoesConfirmadas) {
									vlrTransacaoTotal = vlrTransacaoTotal.add(transVO.asBigDecimalOrZero("VLRTRANSACAO"), MathContext.DECIMAL64);
								}
								
								// Confirmed transactions are offered for reuse only when the
								// titles' net value covers them. For example, net values 100 + 50
								// = 150 against transactions 100 + 50 = 150 are offered, while
								// transactions 100 + 60 = 160 are not.
								if (!transacoesConfirmadas.isEmpty() && vlrLiquidoTotal.compareTo(vlrTransacaoTotal) >= 0) {
									infoElem.addContent(buildTransacoesElem(transacoesConfirmadas, "transacoesConfirmadas"));
								}
							}
						}
					}
				}
				
				// Desfazimentos
				if (desfazerTransPendentes) {
					// Pending rows of this host, newest first. Only the first one, the most
					// recent, is returned as ultTransacaoPendente so the client can undo it. This
					// block runs even when no titles were given.
					FinderWrapper finder = new FinderWrapper("TEFPendente", "this.HOSTNAME = ? AND nullValue(STATUS,'P')='P'", new Object[] { hostName });
					finder.setOrderBy("this.DHTRANSACAO DESC");
					Collection<DynamicVO> transacoesPendentes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
					if (!transacoesPendentes.isEmpty()) {
						DynamicVO vo = transacoesPendentes.iterator().next();
						infoElem.addContent(buildTransacaoElem(vo, "ultTransacaoPendente"));
					}
				}
			}
			
			Element dtTransacaoElem = new Element("DTTRANSACAO");
			// Server clock as dd/MM/yyyy HH:mm:ss, added in every case so the client stamps its
			// transaction with server time.
			dtTransacaoElem.addContent(TimeUtils.getNow("dd/MM/yyyy HH:mm:ss"));
			infoElem.addContent(dtTransacaoElem);
			
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gerar Recebimento
	 */
	public void gerarRecebimento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			// Generates the receipt after the client has finished the card transactions. It
			// optionally confirms them through the conversation channel, validates pending rows,
			// runs receber in full mode, and returns NURENEG or NUACERTO plus client events for
			// the sales note.
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			// Flags the session as inside the card-receipt routine for the whole generation. The
			// finally block puts it back to false on success and on failure.
			JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", true);
			
			//Recebimento Via PDV Web, não valida TEF Pendente.
			boolean pdvWeb = parameters.getChild("prefsPgtoCartao").getAttribute("chave").getValue().equals("br.com.meldaria.mgecom.mov.PdvWeb.prefs_recebimento_cartao");
			
			// pdvWeb is decided by the chave of prefsPgtoCartao matching the PdvWeb preferences
			// key; when true, the pending-TEF validation below is skipped. Without a conversation
			// handler, the confirmation handshake is skipped and the receipt is generated straight
			// away.
			ConversationHandler chnd = ctx.getConversationHandler();
			if (chnd != null) {
				// Wait time read from the parameter and sent as a long; a missing parameter
				// becomes 0.
				BigDecimal paramTimeoutConfirmacaoTEF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.timeout.confirmacao.transacao.cartao.ctfclient"));
				
				ConversationSignal signalConfirmarTef = new ConversationSignal("recebimento.cartao.executa.confirmacao.tef");
				chnd.sendClientSignal(signalConfirmarTef);
				
				// Blocks until the client answers with one of the two listed signal names or the
				// timeout expires.
				ConversationSignal signal = chnd.aceptSignalFromClient("recebimento.cartao.confirmacao.tef.ok, recebimento.cartao.confirmacao.tef.cancelar", paramTimeoutConfirmacaoTEF.longValue());
				if (signal == null) {
					// A null signal means no answer arrived. The context is reset and a
					// ServiceCanceledException is raised, so the transaction is rolled back by
					// throwExceptionRollingBack.
					ctx.reset();
					throw SKError.registry(TSLevel.ERROR, "CORE_E03293", new ServiceCanceledException());
				}
				// Any answer other than ok aborts with a message. The client's "erro" text is
				// appended only for the explicit cancel signal.
				if (!"recebimento.cartao.confirmacao.tef.ok".equals(signal.getName())) {
					StringBuilder msgErro = new StringBuilder();
					msgErro.append("Não foi possível efetuar a confirmação da transação com cartão.");
					if ("recebimento.cartao.confirmacao.tef.cancelar".equals(signal.getName()) && signal.getData("erro") != null) {
						msgErro.append(" ").append((String) signal.getData("erro"));
					}
					ctx.reset();
					throw SKError.registry(TSLevel.ERROR, "CORE_E03294", new IllegalStateException(msgErro.toString()));
				}
				
				@SuppressWarnings("unchecked")
				List<Element> tefsElem = (List<Element>) signal.getData("tefs");
				if (tefsElem != null) {
					// The confirmed transactions travel as a list of XML elements in the signal's
					// "tefs" data and are recorded before any title is created. A null list skips
					// this step.
					RecebimentoComCartaoHelper.confirmarRecebimento(dwfEntityFacade, tefsElem);
				}
			}
			
			// Full mode: the preferences, the titles ordered by due date and every <recebimentos>
			// child are loaded, and vlrRecebimentoTotal becomes the sum of the transaction values.
			RecebimentoCartaoConfig config = buildRecebimentoCartaoConfig(dwfEntityFacade, authInfo, parameters, false);
			logDetalhadoRecebimento("[gerarRecebimento]", config);
			
			if ((!pdvWeb) && MGECoreParameter.getParameterAsBoolean("mgefin.valida.tef.pendente")) {
				// Runs only outside the PdvWeb flow and when the parameter is on; it stops the
				// receipt when no pending row exists for the titles' key.
				validaRecebimentoPendente(dwfEntityFacade, parameters, config);
			}
			
			// Performs the whole receipt: it creates titles and TEF rows, renegotiates or settles,
			// then settles automatically and prints. The returned collection holds only titles
			// linked to a TEF.
			Collection<DynamicVO> financeirosVO = receber(dwfEntityFacade, authInfo, jdbcWrapper, config);
			Logger.getLogger(RecebimentoComCartaoSPBean.class.getSimpleName()).log(Level.SEVERE, "gerarRecebimento", "");
			
			Element infoElem = new Element("info");
			// The first generated title supplies the numbers returned. An empty collection would
			// make next() throw NoSuchElementException, which reaches the rollback handler.
			DynamicVO finVO = financeirosVO.iterator().next();
			
			// Renegotiation returns the title's NURENEG. Otherwise RECEB_NUACERTO, a transient
			// property that gerarAcerto sets only when a settlement number was generated, is
			// returned as NUACERTO.
			if (config.usarRenegociacao) {
				Element nuRenegElement = new Element("NURENEG");
				nuRenegElement.addContent(finVO.asBigDecimalOrZero("NURENEG").toString());
				infoElem.addContent(nuRenegElement);
			} else if (finVO.containsProperty("RECEB_NUACERTO")) {
				Element nuAcertoElem = new Element("NUACERTO");
				nuAcertoElem.addContent(finVO.asBigDecimalOrZero("RECEB_NUACERTO").toString());
				infoElem.addContent(nuAcertoElem);
			}
			
			// Only for the Central de Notas flow with a title linked to a note (NUNOTA > 0), the
			// note header is loaded to attach client events.
			if (config.centralDeNotas && finVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { finVO.asBigDecimal("NUNOTA") });
				boolean receberAntesAprovarNota = RecebimentoComCartaoHelper.addReceberAntesAprovarClientEvent(cabVO);
				// The after-receipt event is added only when addReceberAntesAprovarClientEvent
				// returns false, so at most one of the two events is attached.
				if (!receberAntesAprovarNota) {
					RecebimentoComCartaoHelper.addAprovarNotaAposRecebimentoClientEvent(cabVO);
				}
			}
			
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Fails the receipt when no pending TGFTSP row exists for the key of the requested titles; a
	 * null STATUS counts as pending. The count runs once per entry in config.recebimentos with
	 * that same key, so an empty map performs no check.
	 */
	private void validaRecebimentoPendente(EntityFacade dwfEntityFacade, Element parameters, RecebimentoCartaoConfig config) throws Exception {
		Collection<BigDecimal> financeiros = buildFinanceiros(parameters);
		String chave = buildChaveTEFPendente(financeiros);
		
		Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
			
			BigDecimal transacoesPendentesCount = NativeSql.getBigDecimal("COUNT(1)", "TGFTSP", "CHAVE = ? AND nullValue(STATUS,'P')='P' ", chave);
			// Zero rows raises CORE_E07311, which gerarRecebimento turns into a rollback before
			// any title is written.
			if (transacoesPendentesCount.compareTo(BigDecimal.ZERO) == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07311", new Exception("Não encontramos registro de recebimento pendente de confirmação.\n\nVerifique junto a operadora de cartão se o recebimento foi desfeito."));
			}
		}
	}
	
	/**
	 * Preparar Cancelamento do Recebimento
	 */
	public void prepararCancelamento(ServiceContext ctx) throws MGEModelException {
		// Returns, for one TEF title, the transactions that can be cancelled, grouped per NSU,
		// plus the newest pending transaction of the host for an undo.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			// nuFin is optional in the XML. Without it the primary-key lookup below fails and the
			// error is rethrown without rollback marking.
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(parameters, "nuFin");
			String hostName = XMLUtils.getAttributeAsString(parameters, "hostName");

			// Dados Financeiro
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
			// Rejects titles whose type is not a card sub type or that have no TEF row, before any
			// cancellation data is read.
			validarFinanceiroCancelamento(dwfEntityFacade, finVO);
			
			// One Cancelamento per NSUCTF. Several installment rows of the same transaction are
			// merged, with their values and installment counts summed and their NUFINs joined in
			// NUFINPARCELAS.
			Map<String, Cancelamento> cancelamentos = getDadosParaCancelamento(jdbc, finVO);
			
			Element infoElem = new Element("info");
			Element cancelamentosElem = buildDadosParaCancelamentoElement(cancelamentos.values());
			infoElem.addContent(cancelamentosElem);
			
			// Desfazimentos
			if (hostName != null) {
				// Unlike prepararRecebimento, an empty hostName is not turned into null here, so
				// the pending search still runs with an empty host.
				FinderWrapper finder = new FinderWrapper("TEFPendente", "this.HOSTNAME = ? AND nullValue(STATUS,'P')='P'", new Object[] { hostName });
				finder.setOrderBy("this.DHTRANSACAO DESC");
				Collection<DynamicVO> transacoesPendentes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!transacoesPendentes.isEmpty()) {
					DynamicVO vo = transacoesPendentes.iterator().next();
					infoElem.addContent(buildTransacaoElem(vo, "ultTransacaoPendente"));
				}
			}
			
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gerar Cancelamento do Recebimento (renegociado ou acertado)
	 */
	public void gerarCancelamento(ServiceContext ctx) throws MGEModelException {
		// Cancels a card receipt: it deletes the TEF rows, reverses settled titles, clears the
		// card mark, undoes the renegotiation and removes the freight settlement. Then, through
		// the conversation channel or directly, it has the card transaction cancelled and prints
		// the receipt. The database work comes first, so a failed or refused client cancellation
		// rolls it all back.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// Marks the session as inside the card routine until the finally block resets it.
			JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", true);
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String hostName = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parameters, "hostName"));
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			
			// Takes the cancellation list, keyed by NSU, and the original titles found by
			// renegotiation number, settlement number or TEF NSU.
			RecebimentoCartaoConfig config = buildCancelamentoCartaoConfig(dwfFacade, parameters);
			logDetalhadoRecebimento("[gerarCancelamento]", config);
			
			// Company of the first original title, used as the company code when printing. It
			// stays 0 when no title was found.
			BigDecimal codEmp = BigDecimal.ZERO;
			if (!config.titulosOriginais.isEmpty()) {
				Iterator<PersistentLocalEntity> itOrig = config.titulosOriginais.iterator();
				if (itOrig.hasNext()) {
					PersistentLocalEntity finEntity = itOrig.next();
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
					codEmp = finVO.asBigDecimalOrZero("CODEMP");
				}
			}
			
			Collection<BigDecimal> nuFinCollection = new ArrayList<BigDecimal>();
			// Fills nuFinCollection with the NUFIN of every TEF row it deletes. When nothing is
			// deleted, the title reversal steps are skipped entirely, but the client cancellation
			// and printing below still run.
			excluirTEFs(dwfFacade, jdbc, config, nuFinCollection);
			
			if (!nuFinCollection.isEmpty()) {
				// Order matters: settled titles are reversed first, and then RECEBCARTAO is
				// cleared. desfazerRenegociacao undoes only when no generated title is still
				// card-marked or settled, so both steps must come before it.
				estornarTitulos(dwfFacade, jdbc, authInfo, nuFinCollection);
				desmarcarRecebimentoComCartao(dwfFacade, nuFinCollection);
				
				if (config.usarRenegociacao) {
					// NURENEG is taken from the first map entry. buildCancelamentoCartaoConfig
					// sets usarRenegociacao from the last cancellation element, and a null NURENEG
					// skips the undo.
					Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = config.recebimentos.entrySet().iterator().next();
					RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
					BigDecimal nuReneg = recebimento.getNuReneg();
					if (nuReneg != null) {
						desfazerRenegociacao(dwfFacade, jdbc, authInfo, nuReneg);
					}
				}
				
				// Excluir Acerto de Frete
				excluirAcertoFrete(dwfFacade, nuFinCollection);
			}
			
			ConversationHandler chnd = ctx.getConversationHandler();
			// Without a conversation handler, the cancellation is only logged and printed, and an
			// administrative cancellation does neither.
			if (chnd == null) {
				if (!config.cancelamentoAdministrativo) {
					Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
						RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
						RecebimentoComCartaoHelper.logCancelamento(recebimento);
					}
					
					// Imprimir Comprovante
					imprimirComprovante(authInfo, config, codEmp);
				}
			} else {
				// With a handler, the same wait-for-ok handshake as in generation is used, but
				// with the cancellation signal names and error codes.
				BigDecimal paramTimeoutConfirmacaoTEF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.timeout.confirmacao.transacao.cartao.ctfclient"));
				
				ConversationSignal signalConfirmarTef = new ConversationSignal("recebimento.cartao.executa.cancelamento.tef");
				chnd.sendClientSignal(signalConfirmarTef);

				ConversationSignal signal = chnd.aceptSignalFromClient("recebimento.cartao.cancelamento.tef.ok, recebimento.cartao.cancelamento.tef.cancelar", paramTimeoutConfirmacaoTEF.longValue());
				if (signal == null){
					ctx.reset();
					throw SKError.registry(TSLevel.ERROR, "CORE_E03295", new ServiceCanceledException());
				}

				if (!"recebimento.cartao.cancelamento.tef.ok".equals(signal.getName())){
					StringBuffer msgErro = new StringBuffer();
					msgErro.append("Não foi possível efetuar o cancelamento da transação com cartão.");
					if (("recebimento.cartao.cancelamento.tef.cancelar".equals(signal.getName())) && (signal.getData("erro") != null)){
						msgErro.append(" ").append((String)signal.getData("erro"));
					}
                    ctx.reset();
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03296", new IllegalStateException(msgErro.toString()));
				}
				
				Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
					RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
					// The false flag passed here differs from the single-argument call used
					// without a handler; both forms are helper calls whose behaviour lies in
					// RecebimentoComCartaoHelper.
					RecebimentoComCartaoHelper.logCancelamento(recebimento, false);
				}
				
				@SuppressWarnings("unchecked")
				List<Element> tefsElem = (List<Element>) signal.getData("tefs");
				if (tefsElem != null) {
					RecebimentoComCartaoHelper.confirmarCancelamento(dwfFacade, tefsElem);
				}
				
				// Imprimir Comprovante
				imprimirComprovante(authInfo, config, codEmp);
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Removes, in its own nested session handle, every AcertoFrete row whose NUFIN is in the
	 * collection. Failures are rethrown as MGEModelException and reach the caller's rollback.
	 */
	private void excluirAcertoFrete(EntityFacade dwfFacade, Collection<BigDecimal> nuFinCollection) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			dwfFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "$IN{this.NUFIN}IN$ inCollection[0]", nuFinCollection));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Preparar o Processo de Certificação do TEF
	 */
	public void prepararCertificacao(ServiceContext ctx) throws MGEModelException {
		// Supports the card certification test. Depending on the parameters, it returns the stored
		// test number, finds the title of the latest transaction with the same value for a
		// cancellation test, or creates a copy of a base title with the requested value and
		// returns the matching title type.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String hostName = XMLUtils.getAttributeAsString(parameters, "hostName");
			boolean buscaNroTesteCert = XMLUtils.getAttributeAsBoolean(parameters, "buscaNroTesteCert");
			BigDecimal valorTransacao = XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "valorTransacao");
			BigDecimal operacao = XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "operacao");
			BigDecimal numeroParcelas = XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "numeroParcelas");
			
			int gateway = RecebimentoComCartaoHelper.getGateway();
			// Key of the stored certification settings, made from the host name and gateway
			// number; for example host "CX01" and gateway 3 give "...hostName:CX01.gateway:3".
			String idConfigCertificacao = String.format("br.com.sankhay.tef.certificacao.configuracao.hostName:%s.gateway:%s", hostName, gateway);
			
			// The parameter must hold a JSON object. Missing keys are read as 0 and then fail the
			// existence checks below with the offending code in the message.
			String paramDadosCertificacao = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgefin.tef.dados.certificacao"));
			if (paramDadosCertificacao == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03297", new Exception("Informe os dados para certificação no parâmetro TEFCERTDADOS."));
			}
			
			JsonObject dadosCertificacao = JsonUtils.convertStringToJsonObject(paramDadosCertificacao);
			
			BigDecimal nuFinBase = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "NUFINBASE");
			BigDecimal codTipTitAdm = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITADM");
			BigDecimal codTipTitCred = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITCRED");
			BigDecimal codTipTitCredParceladoLoja = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITCREDPARCLOJ");
			BigDecimal codTipTitCredParceladoAdm = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITCREDPARCADM");
			BigDecimal codTipTitDeb = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITDEB");
			BigDecimal codTipTitDebParcelado = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITDEBPARC");
			BigDecimal codTipTitDebPredatado = JsonUtils.getBigDecimalOrZero(dadosCertificacao, "CODTIPTITDEBPRE");
			
			DynamicVO finVOBase = null;
			try {
				// The base title must exist; a FinderException becomes CORE_E03298 naming the
				// NUFIN from the parameter.
				finVOBase = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFinBase });
			} catch (FinderException e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03298", new Exception("O financeiro " + nuFinBase + " informado no parâmetro TEFCERTDADOS não existe."));
			}
			
			// Each of the seven configured title types must exist, including the
			// administrative-parcelled one, which none of the branches below returns; the first
			// missing one aborts.
			for (BigDecimal codTipTit : new BigDecimal[] { codTipTitAdm, codTipTitCred, codTipTitCredParceladoLoja, codTipTitCredParceladoAdm, codTipTitDeb, codTipTitDebParcelado, codTipTitDebPredatado }) {
				try {
					dwfFacade.findEntityByPrimaryKey("TipoTitulo", new Object[] { codTipTit });
				} catch (FinderException e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03299", new Exception("O Tipo de Título " + codTipTit + " informado no parâmetro TEFCERTDADOS não existe."));
				}
			}
			
			Element infoElem = new Element("info");
			if (buscaNroTesteCert) {
				// Buscar na PREFS o número do Teste de Certificação
				Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, idConfigCertificacao);
				if (config != null) {
					XMLUtils.addAttributeElement(infoElem, "nroTesteCertificacao", XMLUtils.getAttributeAsBigDecimalOrZero(config, "nroTesteCertificacao"));
				}
			} else if (RecebimentoComCartaoHelper.isCancelamento(operacao.intValue())) {
				// Cancelamento de um Teste de Certificação: busca o último financeiro TEF com o mesmo valor
				XMLUtils.addAttributeElement(infoElem, "cancelamento", "S");
				
				NativeSql queFin = null;
				try {
					queFin = new NativeSql(jdbc);
					
					queFin.appendSql("SELECT");
					// Only one row is wanted: depending on the connection dialect, the row limit
					// is written either as TOP 1 after SELECT or as ROWNUM < 2 in the WHERE
					// clause, and any other dialect gets neither.
					queFin.appendSql(jdbc.getDialect() == 1 ? " TOP 1" : "");
					queFin.appendSql("   NUFIN");
					queFin.appendSql(" FROM TGFTEF");
					queFin.appendSql(" WHERE VLRTRANSACAO = :VLRTRANSACAO");
					queFin.appendSql(jdbc.getDialect() == 0 ? " AND ROWNUM < 2" : "");
					queFin.appendSql(" ORDER BY DTTRANSACAO DESC");
					
					queFin.setNamedParameter("VLRTRANSACAO", valorTransacao);
					
					ResultSet rs = null;
					try {
						rs = queFin.executeQuery();
						if (!rs.next()) {
							// No transaction with that exact value raises CORE_E03300. The
							// ResultSet and the statement are released by the nested finally
							// blocks in either case.
							throw SKError.registry(TSLevel.ERROR, "CORE_E03300", new Exception("Não encontramos o título para cancelamento."));
						}
						
						XMLUtils.addAttributeElement(infoElem, "nuFin", rs.getBigDecimal("NUFIN"));
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				} finally {
					NativeSql.releaseResources(queFin);
				}
			} else {
				// Duplicar Financeiro Base
				DynamicVO newFinVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
				ValueObjectManager.getSingleton().copyValueObject(finVOBase, newFinVO);
				
				String[] clearValues = new String[] {"DHBAIXA", "VLRBAIXA", "CODUSUBAIXA", "CODTIPOPERBAIXA", "DHTIPOPERBAIXA", "CODEMPBAIXA", "NUBCO", "NUNOTA", "NURENEG", "NUCOMPENS", "NUDEV", "RECEBCARTAO", "ABATIMENTO", "ABATIMENTOCAN", "DTBAIXAPREV", "VLRCHEQUE", "TPAGNFCE", "NUMDUPL", "NOSSONUM"};
				String[] zeroValues = new String[] {"VLRVARCAMBIAL", "VLRJUROEMBUT", "VLRMULTAEMBUT", "VLRMULTANEGOC", "VLRJURONEGOC", "VLRMULTALIB", "VLRJUROLIB"};
				
				for (String field: clearValues) {
					newFinVO.setProperty(field, null);
				}
				for (String field: zeroValues) {
					newFinVO.setProperty(field, BigDecimal.ZERO);
				}
				
				Timestamp now = TimeUtils.getNow();

				// Clearing the primary key, the references and NUFIN makes createEntity insert a
				// new row with a generated NUFIN instead of updating the base title, which is then
				// read back below.
				newFinVO.setPrimaryKey(null);
				newFinVO.clearReferences();
				newFinVO.setProperty("NUFIN", null);
				newFinVO.setProperty("AUTORIZADO", "N");
				newFinVO.setProperty("ORIGEM", "F");
				newFinVO.setProperty("RATEADO", "N");
				newFinVO.setProperty("VLRDESDOB", valorTransacao);
				newFinVO.setProperty("DHMOV", now);
				newFinVO.setProperty("DTVENC", now);
				newFinVO.setProperty("DTNEG", now);
				dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
				
				// Retornar Dados do Financeiro (PK), Parcelas e Tipo de Título conforme a operação
				XMLUtils.addAttributeElement(infoElem, "nuFin", newFinVO.asBigDecimal("NUFIN"));
				XMLUtils.addAttributeElement(infoElem, "numeroParcelas", numeroParcelas);
				
				// The operation is tested in this order and the first true predicate chooses the
				// type. When none matches, no codTipTit is returned and the client gets only nuFin
				// and numeroParcelas.
				if (RecebimentoComCartaoHelper.isOperacaoAdminstrativa(operacao.intValue())) {
					XMLUtils.addAttributeElement(infoElem, "codTipTit", codTipTitAdm);
				} else if (RecebimentoComCartaoHelper.isCreditoParcelado(operacao.intValue())) {
					XMLUtils.addAttributeElement(infoElem, "codTipTit", codTipTitCredParceladoLoja);
				} else if (RecebimentoComCartaoHelper.isCredito(operacao.intValue())) {
					XMLUtils.addAttributeElement(infoElem, "codTipTit", codTipTitCred);
				} else if (RecebimentoComCartaoHelper.isDebitoParcelado(operacao.intValue())) {
					XMLUtils.addAttributeElement(infoElem, "codTipTit", codTipTitDebParcelado);
				} else if (RecebimentoComCartaoHelper.isDebitoPredatado(operacao.intValue())) {
					XMLUtils.addAttributeElement(infoElem, "codTipTit", codTipTitDebPredatado);
				} else if (RecebimentoComCartaoHelper.isDebito(operacao.intValue())) {
					XMLUtils.addAttributeElement(infoElem, "codTipTit", codTipTitDeb);
				}
			}
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Retorna as Transações Confirmadas e não concluídas do Usuário Logado (usuário 0: de todos os usuários)
	 */
	public void getTransacoesPendentes(ServiceContext ctx) throws MGEModelException {
		// Lists confirmed ('C') transactions of the logged user. User code 0 satisfies "? = 0" and
		// so sees every user's rows. The newest pending row of the host is added when a host is
		// given.
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String hostName = XMLUtils.getAttributeAsString(parameters, "hostName");
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			Collection<DynamicVO> transacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEFPendente", "nullValue(this.STATUS, 'P') = 'C' AND (this.CODUSU = ? OR ? = 0)", new Object[] { codUsu, codUsu }));
			if (transacoes.isEmpty()) {
				// With nothing to list, the user's name is looked up only to build the error
				// message.
				String nome = NativeSql.getString("NOMEUSU", "TSIUSU", "CODUSU = ?", new Object[] { codUsu });
				throw SKError.registry(TSLevel.ERROR, "CORE_E03301", new Exception("Não existem transações pendentes para o usuário " + codUsu + " - " + nome));
			}
			
			Element infoElem = new Element("info");
			infoElem.addContent(buildTransacoesElem(transacoes, "transacoesConfirmadas"));

			// Desfazimentos
			if (hostName != null) {
				FinderWrapper finder = new FinderWrapper("TEFPendente", "this.HOSTNAME = ? AND nullValue(STATUS,'P')='P'", new Object[] { hostName });
				finder.setOrderBy("this.DHTRANSACAO DESC");
				Collection<DynamicVO> transacoesPendentes = dwfFacade.findByDynamicFinderAsVO(finder);
				if (!transacoesPendentes.isEmpty()) {
					DynamicVO vo = transacoesPendentes.iterator().next();
					infoElem.addContent(buildTransacaoElem(vo, "ultTransacaoPendente"));
				}
			}
			
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Marca os Financeiros como Recebimento com Cartão Administrativo
	 */
	public void marcarFinRecebimentoAdministrativo(ServiceContext ctx) throws Exception {
		// Sets RECEBCARTAO = 'A' on each given title with one native UPDATE per NUFIN. Exceptions
		// propagate as they are, without rollback marking, and an empty list updates nothing.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql updateFin = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Collection<BigDecimal> financeiros = buildFinanceiros(params);

			for (BigDecimal nufin: financeiros) {
				updateFin = new NativeSql(jdbc);
				updateFin.appendSql("UPDATE TGFFIN SET RECEBCARTAO='A' WHERE NUFIN = :NUFIN");
				updateFin.setNamedParameter("NUFIN", nufin);
				updateFin.executeUpdate();
			}
		} finally {
			NativeSql.releaseResources(updateFin);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Grava ou atualiza a Transação no controle de TEFs pendentes, com Status Confirmado ou Pendente
	 */
	public void gerarAtualizarTransacaoPendente(ServiceContext ctx) throws MGEModelException {
		// Creates or updates the TEFPendente row for the transaction described in params. STATUS
		// becomes 'C' when confirmando is "S" and 'P' otherwise, and the request/response JSON and
		// the gateway are stored with it.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean confirmando = "S".equals(XMLUtils.getAttributeAsString(params, "confirmando"));
			
			int gateway = RecebimentoComCartaoHelper.getGateway();
			Collection<BigDecimal> financeiros = buildFinanceiros(params);
			// Same key as prepararRecebimento computes for these titles, so a later prepare for
			// the same titles finds this row.
			String chave = buildChaveTEFPendente(financeiros);
			
			RecebimentoComCartaoHelper.DadosRecebimento tef = RecebimentoComCartaoHelper.buildDadosRecebimento(params, authInfo.getUserID());
			char[] retorno = null;
			// RETORNO is stored as a char array, which buildTransacaoElem reads back with a char[]
			// cast. buildRetorno always returns at least "{}", so the array is filled even when no
			// request or response data came.
			String str = buildRetorno(tef);
			if (StringUtils.getEmptyAsNull(str) != null) {
			   	retorno = new char[str.length()];
			   	str.getChars(0, str.length(), retorno, 0);
			}
			
			try {
				// Já existe TEF Pendente, só atualizar o Status e o Retorno
				PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("TEFPendente", new Object[] { tef.getCodUsu(), tef.getNumNsuLeftPadZero(), tef.getDtTransacao() });

				DynamicVO vo = (DynamicVO) entity.getValueObject();
				vo.setProperty("STATUS", confirmando ? "C" : "P");
				vo.setProperty("RETORNO", retorno);
				vo.setProperty("GATEWAY", String.valueOf(gateway));
				entity.setValueObject((EntityVO) vo);
			} catch (FinderException e) {
				// A FinderException means no row yet, so a complete row is created with all
				// transaction data, the key of the titles and the host.
				DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TEFPendente");
				vo.setProperty("CODUSU", tef.getCodUsu());
				vo.setProperty("NUMNSU", tef.getNumNsu());
				vo.setProperty("DHTRANSACAO", tef.getDtTransacao());
				vo.setProperty("CHAVE", chave);
				vo.setProperty("NOMEREDE", tef.getRede());
				vo.setProperty("AUTORIZACAO", tef.getAutorizacao());
				vo.setProperty("VLRTRANSACAO", tef.getVlrTransacao());
				vo.setProperty("BANDEIRA", tef.getBandeira());
				vo.setProperty("CARTAO", tef.getCartao());
				vo.setProperty("CODCONTROLE", tef.getCodControle());
				vo.setProperty("QTDPARCELAS", tef.getQtdParcelas());
				vo.setProperty("CODTIPTIT", tef.getCodTipTit());
				vo.setProperty("STATUS", confirmando ? "C" : "P");
				vo.setProperty("OPERACAO", tef.getOperacao());
				vo.setProperty("RETORNO", retorno);
				vo.setProperty("HOSTNAME", tef.getHostName());
				vo.setProperty("GATEWAY", String.valueOf(gateway));
 				dwfFacade.createEntity("TEFPendente", (EntityVO) vo);
			}
		} catch(Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Desfazer Transação Recebida (Confirmada ou Pendente)
	 * Associar o(s) recebimento(s) pelo NSU.
	 */
	public void cancelarTransacaoPendente(ServiceContext ctx) throws MGEModelException {
		// Deletes the TEFPendente rows for the transactions to cancel and then, as in
		// gerarCancelamento, cancels them on the client or only logs them, and prints. The company
		// code passed for printing is always 0.
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codUsu = auth.getUserID();
			RecebimentoCartaoConfig config = buildCancelamentoTransacaoPendenteConfig(dwfFacade, params);
			
			Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
				RecebimentoComCartaoHelper.DadosRecebimento tef = entry.getValue();
				
				// Each transaction is matched by the logged user, the zero-padded NSU and the
				// date; the authorization code, also padded, is added only when informed.
				StringBuilder where = new StringBuilder();
				where.append("this.CODUSU = ? AND this.NUMNSU = ? AND this.DHTRANSACAO = ?");
				Collection parameters = new ArrayList();
				parameters.add(codUsu);
				parameters.add(tef.getNumNsuLeftPadZero());
				parameters.add(tef.getDtTransacao());
				
				if (tef.getAutorizacao() != null) {
					where.append(" AND this.AUTORIZACAO = ?");
					parameters.add(tef.getAutorizacaoLeftPadZero());
				}
				// removeByCriteria deletes every row matching the criteria; with no match, nothing
				// happens and the loop continues.
				dwfFacade.removeByCriteria(new FinderWrapper("TEFPendente", where.toString(), parameters.toArray()));
			}
			
			ConversationHandler chnd = ctx.getConversationHandler();
			if (chnd == null) {
				if (!config.cancelamentoAdministrativo) {
					Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it2 = config.recebimentos.entrySet().iterator();
					while(it2.hasNext()) {
						Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it2.next();
						RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
						RecebimentoComCartaoHelper.logCancelamento(recebimento);
					}
					
					// Imprimir Comprovante
					imprimirComprovante(auth, config, BigDecimal.ZERO);
				}
			} else {
				BigDecimal paramTimeoutConfirmacaoTEF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.timeout.confirmacao.transacao.cartao.ctfclient"));
				
				ConversationSignal signalConfirmarTef = new ConversationSignal("recebimento.cartao.executa.cancelamento.tef");
				chnd.sendClientSignal(signalConfirmarTef);

				ConversationSignal signal = chnd.aceptSignalFromClient("recebimento.cartao.cancelamento.tef.ok, recebimento.cartao.cancelamento.tef.cancelar", paramTimeoutConfirmacaoTEF.longValue());
				if (signal == null) {
					ctx.reset();
					throw SKError.registry(TSLevel.ERROR, "CORE_E03302", new ServiceCanceledException());
				}

				if (!"recebimento.cartao.cancelamento.tef.ok".equals(signal.getName())) {
					StringBuffer msgErro = new StringBuffer();
					msgErro.append("Não foi possível efetuar o cancelamento da transação com cartão.");
					if (("recebimento.cartao.cancelamento.tef.cancelar".equals(signal.getName())) 
							&& (signal.getData("erro") != null)) {
						msgErro.append(" ").append((String)signal.getData("erro"));
					}
                    ctx.reset();
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03303", new IllegalStateException(msgErro.toString()));
				}
				
				Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it3 = config.recebimentos.entrySet().iterator();
				while(it3.hasNext()) {
					Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it3.next();
					RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
					RecebimentoComCartaoHelper.logCancelamento(recebimento, false);
				}
				
				@SuppressWarnings("unchecked")
				List<Element> tefsElem = (List<Element>) signal.getData("tefs");
				if (tefsElem != null) {
					RecebimentoComCartaoHelper.confirmarCancelamento(dwfFacade, tefsElem);
				}
				
				// Imprimir Comprovante
				imprimirComprovante(auth, config, BigDecimal.ZERO);
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Excluir Todos TEFs pendentes do host
	 */
	public void excluirTransacoesPendentes(ServiceContext ctx) throws MGEModelException {
		// hostName is required and reading it fails when absent. Every row of that host whose
		// STATUS is 'P' or null is removed, while confirmed rows stay.
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String hostName = XMLUtils.getRequiredAttributeAsString(parameters, "hostName");
			dwfFacade.removeByCriteria(new FinderWrapper("TEFPendente", "this.HOSTNAME = ? AND nullValue(this.STATUS, 'P') = 'P'", new Object[] { hostName }));
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reemissão do Comprovante a partir do Financeiro
	 */
	public void reimprimirComprovante(ServiceContext ctx) throws MGEModelException {
		// nuFin is required. The receipt text stored for that title is printed again for the
		// logged user.
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(parameters, "nuFin");
			
			Collection<String> collComprovantes = new ArrayList<String>();
			buildComprovanteReimprimir(collComprovantes, nuFin);
			RecebimentoComCartaoHelper.imprimirComprovante(authInfo, collComprovantes, nuFin);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads COMPROVANTE from TGFTEF for the NUFIN inlined into the condition. Any failure, such as
	 * no row, becomes CORE_E03304 saying the title is not a TEF.
	 */
	private static void buildComprovanteReimprimir(Collection<String> collComprovantes, BigDecimal nuFin) throws Exception {
		try {
			collComprovantes.add(NativeSql.getString("COMPROVANTE", "TGFTEF", "NUFIN = " + nuFin));
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03304", new Exception("O financeiro selecionado não é um TEF."));
		}
	}
	
	/**
	 * Reemissão do Comprovante a partir do Retorno do Request
	 */
	public void reimprimirComprovantePorGateway(ServiceContext ctx) throws MGEModelException {
		// Builds printable receipts from the JSON request body with the template whose path comes
		// from the parameter, and prints them with company code 0.
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			JsonObject strComprovante = ctx.getJsonRequestBody();
			
			String pathModelo = (String) MGECoreParameter.getParameter("mgefin.modelo.para.impressao.comprovante.tef");
			String comprovantes = RecebimentoComCartaoHelper.buildComprovantesParaImpressao(pathModelo, strComprovante.toString());
			RecebimentoComCartaoHelper.imprimirComprovante(authInfo, comprovantes, BigDecimal.ZERO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Carrega o Tipo de Título do Recebimento
	 */
	public void carregarTipoTitulo(ServiceContext ctx) throws MGEModelException {
		// Returns the card fields of one title type. When the call is not from the settlement
		// wizard and the type settles automatically (FASTBAIXA "S"), the user's preferences are
		// checked first, so the missing settlement data is reported now rather than in
		// baixarTitulos during the receipt.
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			boolean wizardBaixa = "S".equals(XMLUtils.getAttributeAsString(parameters, "wizardBaixa"));
			
			BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimal(parameters, "codTipTit");
			DynamicVO tipTitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { codTipTit });
			
			if (!wizardBaixa && "S".equals(tipTitVO.asString("FASTBAIXA"))) {
				Element prefsPgtoCartaoElem = XMLUtils.getRequiredChild(parameters, "prefsPgtoCartao");
				String chave = XMLUtils.getAttributeAsString(prefsPgtoCartaoElem, "chave");
				
				RecebimentoCartaoConfig config = new RecebimentoCartaoConfig();
				carregarPreferencias(config, chave, authInfo.getUserID());
				validarDadosDeBaixa(config, tipTitVO);
			}
			
			Element tipoTituloElem = new Element("tipoTitulo");
			XMLUtils.addContentElement(tipoTituloElem, "CODTIPTIT", tipTitVO.asBigDecimal("CODTIPTIT"));
			XMLUtils.addContentElement(tipoTituloElem, "DESCRTIPTIT", tipTitVO.asString("DESCRTIPTIT"));
			XMLUtils.addContentElement(tipoTituloElem, "SUBTIPOVENDA", tipTitVO.asString("SUBTIPOVENDA"));
			XMLUtils.addContentElement(tipoTituloElem, "OPERACAOCTF", tipTitVO.asString("OPERACAOCTF"));
			XMLUtils.addContentElement(tipoTituloElem, "QTDPARCELCTF", tipTitVO.asBigDecimalOrZero("QTDPARCELCTF"));
			XMLUtils.addContentElement(tipoTituloElem, "ULTILIZAPDVWEB", tipTitVO.asString("ULTILIZAPDVWEB"));
			XMLUtils.addContentElement(tipoTituloElem, "NROPARCELASMAX", tipTitVO.asBigDecimalOrZero("NROPARCELASMAX"));
			XMLUtils.addContentElement(tipoTituloElem, "VLRPARCMINCART", tipTitVO.asBigDecimalOrZero("VLRPARCMINCART"));
			ctx.getBodyElement().addContent(tipoTituloElem);
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Remove os Financeiros dos Itens de Recebimento informados
	 */
	public void removerItemRecebimento(ServiceContext ctx) throws MGEModelException {
			// Removes titles created for receipt items listed under <records>. A missing <records>
			// raises COM_E00739.
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				CACHelper.setupContext(ctx);
				
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				
				Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
				Element recordsElem = XMLUtils.getChild(params, "records");
				if (recordsElem == null) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00739", new Exception("Parâmetros para remoção do recebimento não encontrados"));
				}
				
				List<BigDecimal> financeirosRemovidos = new ArrayList<BigDecimal>();
				for (Element itemElem: (List<Element>) recordsElem.getChildren()) {
					if (itemElem != null) {
						
						// A missing NUFIN becomes 0. The title and its type are still looked up by
						// that value before the NUFIN > 0 test below, so the test does not prevent
						// those lookups.
						BigDecimal nufin = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "NUFIN"));
						JapeWrapper financeiroDAO = (JapeWrapper)JapeFactory.dao("Financeiro");
				        DynamicVO financeiroDAOByPK = (DynamicVO)financeiroDAO.findByPK(new Object[] { nufin });
				        JapeWrapper tipoTituloDAO = (JapeWrapper)JapeFactory.dao("TipoTitulo");
				        DynamicVO tipTituloVO = (DynamicVO)tipoTituloDAO.findByPK(new Object[] { financeiroDAOByPK.asBigDecimalOrZero("CODTIPTIT") });
				        boolean pdvAlteraTitulo = ((tipTituloVO.asString("FASTUSA").equals("S")));
						String tPagNfce = XMLUtils.getContentChildAsString(itemElem, "TPAGNFCE");
						
						// A title is removed only when positive, not already removed in this call,
						// and its type has FASTUSA "S". financeirosRemovidos keeps titles already
						// removed through a shared settlement from being removed twice.
						if (nufin.compareTo(BigDecimal.ZERO) > 0 && !financeirosRemovidos.contains(nufin) && pdvAlteraTitulo) {
							
							if ("03".equals(tPagNfce) || "04".equals(tPagNfce)) {
								// For credit "03" or debit "04" items, the card-routine flag is
								// set before removing. It is reset to false in the finally block.
								JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", true);
								// Selects every settlement row sharing a NUACERTO with this title.
								// All those rows are deleted first, then each title they pointed
								// to. For example, a settlement linking titles 10 and 11 removes
								// both when item 10 is processed.
								FinderWrapper finder = new FinderWrapper("AcertoFrete", "this.NUACERTO IN (SELECT NUACERTO FROM TGFFRE WHERE NUFIN = ?)", new Object[] { nufin});
								Collection<DynamicVO> acertos = dwfFacade.findByDynamicFinderAsVO(finder);
								
								// Removendo o Acerto de Frete e todos os seus Títulos
								if (!acertos.isEmpty()) {
									dwfFacade.removeByCriteria(finder);
									for (DynamicVO acerto: acertos) {
										dwfFacade.removeEntity("Financeiro", new Object[] { acerto.asBigDecimal("NUFIN") });
										
										financeirosRemovidos.add(acerto.asBigDecimal("NUFIN"));
									}
								} else {
									// Removendo o Financeiro
									finder = new FinderWrapper("Financeiro", "this.NUFIN IN (SELECT NUFIN FROM TGFFIN WHERE NUFIN = ?)", new Object[] { nufin });
									Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
									for (DynamicVO financeiro: financeiros) {
										dwfFacade.removeEntity("Financeiro", new Object[] { financeiro.asBigDecimal("NUFIN") });
										
										financeirosRemovidos.add(financeiro.asBigDecimal("NUFIN"));
									}
								}
							} else {
								// Non-card items remove just the given title.
								dwfFacade.removeEntity("Financeiro", new Object[] { nufin });
								
								financeirosRemovidos.add(nufin);
							}
						}
					}
				}
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
	}
	
	/**
	 * Runs receber in the mode set by config and computes the amount from the first returned
	 * title. In preparing mode that title is the grouped title, which is never persisted.
	 */
	private BigDecimal getValorRecebimento(EntityFacade dwfEntityFacade, AuthenticationInfo authInfo, JdbcWrapper jdbc, RecebimentoCartaoConfig config) throws Exception {
		BigDecimal vlrRecebimento;
		Collection<DynamicVO> financeirosGeradosVO = receber(dwfEntityFacade, authInfo, jdbc, config);
		
		DynamicVO finVO = financeirosGeradosVO.iterator().next();
		vlrRecebimento = calcularValorRecebimento(dwfEntityFacade, finVO);
		return vlrRecebimento;
	}
	
	/**
	 * Starts from the first title's type and drops to 0 at the first title with a different type.
	 * Types 10, 10, 10 give 10; types 10, 12 give 0 without reading further. The result is then
	 * checked by validaTipTipCartao.
	 */
	private BigDecimal getCodTipTitRecebimento(Collection<DynamicVO> financeirosVO, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codTipTit = financeirosVO.iterator().next().asBigDecimalOrZero("CODTIPTIT");
		Iterator<DynamicVO> it = financeirosVO.iterator();
		while (it.hasNext()) {
			DynamicVO finVO = it.next();
			if (codTipTit.compareTo(finVO.asBigDecimalOrZero("CODTIPTIT")) != 0) {
				codTipTit = BigDecimal.ZERO;
				break;
			}
		}
		codTipTit =  validaTipTipCartao(codTipTit, dwfEntityFacade);
		return codTipTit;
	}
	
	/**
	 * A non-zero type survives only if it is a card type by sub type, CTF operation and a
	 * UTILIZAPOS of 'N' or null; otherwise 0 is returned. A 0 input is returned unchanged without
	 * a query.
	 */
	private BigDecimal validaTipTipCartao(BigDecimal codTipTit, EntityFacade dwfEntityFacade) throws Exception{
		if (codTipTit.compareTo(BigDecimal.ZERO) != 0) {
			FinderWrapper finder = new FinderWrapper("TipoTitulo", "this.CODTIPTIT = ? AND this.SUBTIPOVENDA IN('7','8','9') AND this.OPERACAOCTF IN('101','103','104','105','106','112','113','114') AND nullValue(this.UTILIZAPOS,'N') = 'N'", new Object[] { codTipTit });
			Collection<DynamicVO> tipTitVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			if (CollectionUtils.isEmpty(tipTitVO)) {
				return BigDecimal.ZERO;
			}
		}
		return codTipTit;
	}
	
	/**
	 * Receipt core, shared by prepare and generate. It validates the titles, reduces them to one
	 * grouped title, and stops there in preparing mode. Otherwise it creates TEF data and the card
	 * titles, links them by renegotiation or settlement, settles and prints, and returns the
	 * titles that have TEF rows.
	 */
	private Collection<DynamicVO> receber(EntityFacade dwfEntityFacade, AuthenticationInfo authInfo, JdbcWrapper jdbc, RecebimentoCartaoConfig config) throws Exception {
		Collection<DynamicVO> financeirosGeradosVO = new ArrayList<DynamicVO>();
		Collection<PersistentLocalEntity> titulosOriginais = config.titulosOriginais;
		
		// Rejects the whole batch at the first invalid title, before anything is written.
		validarFinanceiros(authInfo, titulosOriginais);
		
		DynamicVO tituloAgrupadoVO = null;
		// Several titles are grouped into one parcel by agruparTitulos. A single title is used as
		// loaded. buildRecebimentoCartaoConfig has already rejected an empty list.
		if (config.titulosOriginais.size() > 1) {
			tituloAgrupadoVO = agruparTitulos(jdbc, config);
		} else {
			PersistentLocalEntity finEntity = config.titulosOriginais.iterator().next();
			tituloAgrupadoVO = (DynamicVO) finEntity.getValueObject();
		}
		
		if (config.preparandoRecebimento) {
			financeirosGeradosVO.add(tituloAgrupadoVO);
		} else {
			// Returns the transactions keyed by NSU, which gerarRecebimentoVO turns into one title
			// each and gerarAcerto later looks up by the NUMNSU_TEF property.
			Map<String, RecebimentoComCartaoHelper.DadosRecebimento> tefs = RecebimentoComCartaoHelper.gerarTEFPorDadosRecebimento(dwfEntityFacade, config.recebimentos, tituloAgrupadoVO);
			Collection<DynamicVO> recebimentosVO = gerarRecebimentoVO(dwfEntityFacade, config, tefs, tituloAgrupadoVO);
			if (config.usarRenegociacao) {
				// Renegotiation replaces the originals with the new titles and records the TEF
				// rows itself (setGravarTGFTEF). The settlement path reuses the first original and
				// writes the TEF rows in gerarAcerto.
				financeirosGeradosVO = renegociar(dwfEntityFacade, authInfo, config.titulosOriginais, tefs, recebimentosVO);
			} else {
				financeirosGeradosVO = gerarAcerto(dwfEntityFacade, authInfo, config, config.titulosOriginais, tefs, recebimentosVO);
			}
			
			// Baixar Títulos (baixa automática conforme o tipo de título)
			baixarTitulos(dwfEntityFacade, config, financeirosGeradosVO);
			
			// Each transaction is logged once as a request; a second log with true is written only
			// when a confirmation return is present.
			Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
				RecebimentoComCartaoHelper.logRecebimento(recebimento, false);
				if (StringUtils.getEmptyAsNull(recebimento.getRetornoConfirmacao()) != null) {
					RecebimentoComCartaoHelper.logRecebimento(recebimento, true);
				}
			}
				
			// Imprimir Comprovante
			imprimirComprovante(dwfEntityFacade, authInfo, financeirosGeradosVO);
		}
		
		return financeirosGeradosVO;
	}
	
	private Map<String, Cancelamento> getDadosParaCancelamento(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Reads the cancellable transactions of one title through the query in
		// RecebimentoComCartaoHelper_queDadosCancelamento.sql, bound to the title's NUFIN, NURENEG
		// and NUNOTA. Rows are merged per NSUCTF: two rows with NSU 123, NUFIN 10 and 11, value 50
		// and 1 installment each become one entry with VLRTRANSACAO 100, QTDPARCELAS 2 and
		// NUFINPARCELAS "10,11".
		Map<String, Cancelamento> cancelamentos = new HashMap<String, Cancelamento>();
		
		NativeSql queDadosCancelamento = null;
		try {
			queDadosCancelamento = new NativeSql(jdbc);
			queDadosCancelamento.loadSql(RecebimentoComCartaoSPBean.class, "RecebimentoComCartaoHelper_queDadosCancelamento.sql");
			queDadosCancelamento.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
			queDadosCancelamento.setNamedParameter("NURENEG", finVO.asBigDecimal("NURENEG"));
			queDadosCancelamento.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
			ResultSet rs = null;
			try {
				rs = queDadosCancelamento.executeQuery();
				// Column names and JDBC types are read once, and each row is then copied column by
				// column according to its type.
				Collection<ColumnMetadata> columnsMetadata = getColumnsMetadata(rs);
				while (rs.next()) {
					Cancelamento cancelamento = new Cancelamento();
					for (ColumnMetadata columnMetadata: columnsMetadata) {
						switch (columnMetadata.type) {
							// LONG STRING
							case Types.LONGNVARCHAR:
							case Types.LONGVARCHAR: {
								// Only the COMPROVANTE column is reformatted for display; other
								// long text is copied as is.
								if ("COMPROVANTE".equals(columnMetadata.name)) {
									String comprovante = RecebimentoComCartaoHelper.buildComprovanteParaVisualizacao(rs.getString(columnMetadata.name));
									cancelamento.set(columnMetadata.name, comprovante);
								} else {
									cancelamento.set(columnMetadata.name, rs.getString(columnMetadata.name));
								}
								break;
							}
							// STRING
							case Types.NCHAR:
							case Types.NVARCHAR:
							case Types.CHAR: 
							case Types.VARCHAR: {
								cancelamento.set(columnMetadata.name, rs.getString(columnMetadata.name));
								break;
							}
							// NUMBER
							case Types.NUMERIC:
							case Types.DECIMAL:
							case Types.INTEGER:
							case Types.SMALLINT:
							case Types.FLOAT:
							case Types.REAL:
							case Types.DOUBLE: {
								cancelamento.set(columnMetadata.name, rs.getBigDecimal(columnMetadata.name));
								break;
							}
							// DATE
							case Types.DATE:
							case Types.TIMESTAMP: {
								cancelamento.set(columnMetadata.name, rs.getTimestamp(columnMetadata.name));
								break;
							}
							// CLOB
							case Types.CLOB: {
								if ("COMPROVANTE".equals(columnMetadata.name)) {
									// A CLOB COMPROVANTE is read fully and formatted. A null CLOB
									// stores null, and any other CLOB column is stored as null.
									Clob clob = rs.getClob(columnMetadata.name);
									
									String comprovante = null;
									if (clob != null) {
										char[] bytes = getClobToChar(clob);
										if (bytes != null) {
											comprovante = RecebimentoComCartaoHelper.buildComprovanteParaVisualizacao(new String(bytes));
										}
									}
									cancelamento.set(columnMetadata.name, comprovante);
								} else {
									cancelamento.set(columnMetadata.name, null);
								}
								
								break;
							}
							default: {
								// Any other column type, binary for example, stops the read with
								// CORE_E05655; adding such a column to the query needs a new case
								// here.
								throw SKError.registry(TSLevel.ERROR, "CORE_E05655", new Exception("RecebimentoComCartaoSPBean: Tipo de dado não suportado."));
							}
						}
					}
					
					// NSUCTF has already lost its leading zeros in Cancelamento.set, so the
					// grouping key is the stripped NSU.
					String nsuctf = cancelamento.asString("NSUCTF");
					BigDecimal nuFin = cancelamento.asBigDecimal("NUFIN");
					
					if (cancelamentos.containsKey(nsuctf)) {
						Cancelamento cAgrupado = cancelamentos.get(nsuctf);
						// The first row of an NSU is kept and receives the sums. Its other fields,
						// such as the receipt, stay those of the first row.
						BigDecimal vlrTransacao = cAgrupado.asBigDecimalOrZero("VLRTRANSACAO").add(cancelamento.asBigDecimalOrZero("VLRTRANSACAO"), BigDecimalUtil.MATH_CTX);
						BigDecimal qtdParcelas = cAgrupado.asBigDecimalOrZero("QTDPARCELAS").add(cancelamento.asBigDecimalOrZero("QTDPARCELAS"), BigDecimalUtil.MATH_CTX);
						StringBuffer nuFinParcelas = new StringBuffer(StringUtils.getNullAsEmpty(cAgrupado.asString("NUFINPARCELAS")));
						if (nuFinParcelas.length() > 0)
							nuFinParcelas.append(",");
						nuFinParcelas.append(nuFin);
						
						cAgrupado.set("VLRTRANSACAO", vlrTransacao);
						cAgrupado.set("QTDPARCELAS", qtdParcelas);
						cAgrupado.set("NUFINPARCELAS", nuFinParcelas.toString());
					} else {
						cancelamento.set("NUFINPARCELAS", nuFin.toString());
						cancelamentos.put(nsuctf, cancelamento);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queDadosCancelamento);
		}
		
		return cancelamentos;
	}
	
	private Element buildDadosParaCancelamentoElement(Collection<Cancelamento> cancelamentos) throws Exception {
		// One <cancelamento> per grouped transaction with one child per column. Timestamps are
		// written as dd/MM/yyyy HH:mm:ss and nulls as empty elements. The order of children
		// follows HashMap iteration, not the query's column order.
		Element cancelamentosElem = new Element("cancelamentos");
		for (Cancelamento cancelamento: cancelamentos) {
			Element cancelamentoElem = new Element("cancelamento");
			
			Iterator<Map.Entry<String, Object>> it = cancelamento.fields.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				String columnName = entry.getKey();
				Object columnValue = entry.getValue();
				
				Element colunaElem = new Element(columnName);
				if (columnValue != null) {
					if (columnValue instanceof Timestamp) {
						colunaElem.addContent(TimeUtils.formataDDMMYYYYHHMMSS(columnValue));
					} else {
						colunaElem.addContent(columnValue.toString());
					}
				}
				
				cancelamentoElem.addContent(colunaElem);
			}
			
			cancelamentosElem.addContent(cancelamentoElem);
		}
		
		return cancelamentosElem;
	}
	
	private Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception {
		Collection<ColumnMetadata> columnsMetadata = new ArrayList<ColumnMetadata>();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		// JDBC metadata indexes start at 1, hence the inclusive loop from 1 to getColumnCount.
		for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
			ColumnMetadata cm = new ColumnMetadata();
			cm.name = rsMetaData.getColumnName(i);
			cm.type = rsMetaData.getColumnType(i);
			
			columnsMetadata.add(cm);
		}
		return columnsMetadata;
	}
	
	/**
	 * Copies a CLOB into an array sized to its length with a single read. A read that returns some
	 * characters but fewer than the length raises CORE_E03305. A zero-length CLOB gives an empty
	 * array.
	 */
	private char[] getClobToChar(Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();

			char[] charArray = new char[(int) clob.length()];
			int charsReaden = reader.read(charArray);
			if (charsReaden > 0 && charsReaden != (int) clob.length()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03305", new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
			}
			
			result = charArray;
		}
		return result;
	}
	
	/**
	 * Merges several open titles into one parcel with the shared parceling helper. The settings
	 * are fixed: one installment, no interest or fine rate, and apportionment copied. Only zeroing
	 * and calculating interest come from the preferences. Commission, revenue/expense and
	 * other-tax rules are checked before parceling.
	 */
	private DynamicVO agruparTitulos(JdbcWrapper jdbc, RecebimentoCartaoConfig config) throws Exception {
		if (config.centralDeNotas) {
			// Grouping is refused in the Central de Notas flow, so there a receipt always deals
			// with a single title.
			throw SKError.registry(TSLevel.ERROR, "CORE_E03306", new Exception("Não é permitido efetuar o recebimento com cartão para múltiplos títulos na Central de Notas."));
		}
		
		DadosParcelamento dadosParcelamento = new DadosParcelamento();
		dadosParcelamento.setTaxaJuros(0.0D);
		dadosParcelamento.setTaxaMulta(0.0D);
		dadosParcelamento.setTipoCalcDescMulta(1);
		dadosParcelamento.setTipoParcelamento(0);
		dadosParcelamento.setTipoBaseNegociacao(2);
		dadosParcelamento.setTipoBaseVencimento(2);
		dadosParcelamento.setJurosEmbutido(false);
		dadosParcelamento.setMultaEmbutido(false);
		dadosParcelamento.setJurosNegoc(false);
		dadosParcelamento.setMultaNegoc(false);
		dadosParcelamento.setTipoFrequencia(5);
		dadosParcelamento.setCopiarRateioParcelas(true);
		dadosParcelamento.setQtdParcelas(1);
		dadosParcelamento.setZerarJuroMulta(config.zerarJuroMulta);
		dadosParcelamento.setCalcularJuros(config.calcularJuroAteDataAtual);
		dadosParcelamento.setManterNunota(false);
		Collection<DynamicVO> titulosOriginaisVO = new ArrayList<DynamicVO>();
		Iterator<PersistentLocalEntity> it = config.titulosOriginais.iterator();
		while (it.hasNext()) {
			PersistentLocalEntity finEntity = it.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			
			titulosOriginaisVO.add(finVO);
			dadosParcelamento.addTitulo(finVO.asBigDecimal("NUFIN"));
		}
		ParcelamentoRenegociacaoHelper.validaComissao(jdbc, titulosOriginaisVO);
		FinanceiroUtils.validaReceitaDespesasOrig(titulosOriginaisVO);
		ParcelamentoRenegociacaoHelper.validaTitulosOutrosImpostos(jdbc, titulosOriginaisVO);
		
		Collection<DynamicVO> parcelasVO = ParcelamentoRenegociacaoHelper.parcelar(dadosParcelamento, titulosOriginaisVO);
		
		// Only the first parcel is used, which with a quantity of 1 is the whole amount. ORIGEM
		// becomes "F", and the boleto number, typeable line and barcode are cleared so the new
		// titles do not carry the originals' slip.
		DynamicVO parcelaVO = parcelasVO.iterator().next();
		parcelaVO.setProperty("ORIGEM", "F");
		parcelaVO.setProperty("NOSSONUM", null);
		parcelaVO.setProperty("LINHADIGITAVEL", null);
		parcelaVO.setProperty("CODIGOBARRA", null);
		
		if (config.usarRenegociacao) {
			// For renegotiation, the preferred TOP is set and DHTIPOPER is cleared.
			parcelaVO.setProperty("CODTIPOPER", config.codTipOperReneg);
			parcelaVO.setProperty("DHTIPOPER",  null);
		}
		
		return parcelaVO;
	}
	
	/**
	 * Splits the grouped title into one new title per transaction and adds a remainder title for
	 * the part not paid by card. Example: calculated 300, transactions A 120 and B 80 (total 200),
	 * interest 10, discount 30. A gets interest 10 x 120/200 = 6 and discount 30 x 120/300 = 12,
	 * so its VLRDESDOB becomes 132. B gets interest 4 and discount 8. The remainder is 100 with
	 * discount 10 and no interest.
	 */
	private Collection<DynamicVO> gerarRecebimentoVO(EntityFacade dwfFacade, RecebimentoCartaoConfig config, Map<String, RecebimentoComCartaoHelper.DadosRecebimento> tefs, DynamicVO tituloAgrupadoVO) throws Exception {
		Collection<DynamicVO> financeirosGerados = new ArrayList<DynamicVO>();
		BigDecimal vlrRecebimentoCalculado = calcularValorRecebimento(dwfFacade, tituloAgrupadoVO);
		BigDecimal vlrRecebimentoReal = config.vlrRecebimentoTotal;
		
		// Parcelar Títulos conforme TEFs
		Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = tefs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
			RecebimentoComCartaoHelper.DadosRecebimento tef = entry.getValue();
			
			DynamicVO finVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
			ValueObjectManager.getSingleton().copyValueObject(tituloAgrupadoVO, finVO);
			
			Timestamp dtVenc = tef.getDtVencimento();
			// A past due date from the transaction is replaced by today, without time, unless the
			// parameter accepts overdue receipts; a due date of today is kept.
			if (!MGECoreParameter.getParameterAsBoolean("mgecom.aceita.recebimento.tef.vencido") && TimeUtils.compareOnlyDates(tef.getDtVencimento(), TimeUtils.getNow()) < 0) {
				// não aceitar vencimento passado: usar a data atual
				dtVenc = TimeUtils.clearTime(TimeUtils.getNow());
			}
			
			// Allows the transient NUMNSU_TEF, which gerarAcerto uses to tell card titles from the
			// remainder and to find each title's transaction.
			finVO.setAceptTransientProperties(true);
			finVO.setProperty("NUFIN", null);
			finVO.setPrimaryKey(null);
			finVO.clearReferences();
			finVO.setProperty("RECEBCARTAO", "S");
			finVO.setProperty("VLRDESDOB", tef.getVlrTransacao());
			finVO.setProperty("DTVENC", dtVenc);
			finVO.setProperty("CODTIPTIT", tef.getCodTipTit());
			finVO.setProperty("CARTAODESC", tef.getVlrTaxa());
			finVO.setProperty("NUMNSU_TEF", entry.getKey());
			// An informed installment number is stored as DESDOBRAMENTO and the title is marked
			// RECEBIDO "S"; without one, both keep the copied values.
			if (tef.getDesdobramento() != null) {
				finVO.setProperty("DESDOBRAMENTO", tef.getDesdobramento().toString());
				finVO.setProperty("RECEBIDO", "S");
			}
			
			// Ratear Juro, Multa e demais valores proporcionalmente à transação
			ratearJuroMulta(finVO, tef.getVlrTransacao().divide(vlrRecebimentoReal, BigDecimalUtil.MATH_CTX).doubleValue());
			ratearOutrosValores(finVO, tef.getVlrTransacao().divide(vlrRecebimentoCalculado, BigDecimalUtil.MATH_CTX).doubleValue());
			// The discount is added back to the gross value so that gross minus discount equals
			// the transaction: 132 - 12 = 120 in the example above.
			if (finVO.asDouble("VLRDESC") != 0.0D) {
				finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESC"), BigDecimalUtil.MATH_CTX));
			}
			
			// Transformar Juro e Multa em "Juro Embutido"/"Multa Embutida"
			if (finVO.asDouble("VLRJURO") > 0) {
				BigDecimal vlrJuro = finVO.asBigDecimalOrZero("VLRJURO");
				finVO.setProperty("VLRJUROEMBUT", finVO.asBigDecimalOrZero("VLRJUROEMBUT").add(vlrJuro, BigDecimalUtil.MATH_CTX));
				finVO.setProperty("VLRJURO", BigDecimal.ZERO);
			}
			if (finVO.asDouble("VLRMULTA") > 0) {
				BigDecimal vlrMulta = finVO.asBigDecimalOrZero("VLRMULTA");
				finVO.setProperty("VLRMULTAEMBUT", finVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(vlrMulta, BigDecimalUtil.MATH_CTX));
				finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			}
			
			financeirosGerados.add(finVO);
		}
		
		// Gerar Título Remanescente
		if (vlrRecebimentoCalculado.compareTo(vlrRecebimentoReal) > 0) {
			BigDecimal vlrDif = BigDecimalUtil.getRounded(vlrRecebimentoCalculado.subtract(vlrRecebimentoReal, BigDecimalUtil.MATH_CTX), 2);
			DynamicVO finVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
			ValueObjectManager.getSingleton().copyValueObject(tituloAgrupadoVO, finVO);
			
			finVO.setProperty("NUFIN", null);
			finVO.setPrimaryKey(null);
			finVO.clearReferences();
			finVO.setProperty("VLRDESDOB", vlrDif);
			finVO.setProperty("VLRJURO", BigDecimal.ZERO);
			finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			finVO.setProperty("DTVENC", calcularDtVencTitRemanescente(config));
			ratearOutrosValores(finVO, vlrDif.divide(vlrRecebimentoCalculado, BigDecimalUtil.MATH_CTX).doubleValue());
			if (finVO.asDouble("VLRDESC") != 0.0D) {
				finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESC"), BigDecimalUtil.MATH_CTX));
			}
			
			financeirosGerados.add(finVO);
		} else if (vlrRecebimentoReal.subtract(vlrRecebimentoCalculado).compareTo(BigDecimal.ONE) > 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03307", new Exception(String.format("Valor recebido MAIOR que o valor dos títulos.\n\nValor Recebido: %s\n Valor dos Títulos: %s\n\nA rotina não está preparada para efetuar recebimento com Crédito a Compensar.", vlrRecebimentoReal.toString(), vlrRecebimentoCalculado.toString())));
		}
		
		return financeirosGerados;
	}
	
	private Collection<DynamicVO> renegociar(EntityFacade dwfFacade, AuthenticationInfo authInfo, Collection<PersistentLocalEntity> titulosOriginais, Map<String, RecebimentoComCartaoHelper.DadosRecebimento> recebimentos, Collection<DynamicVO> titulosParceladosVO) throws Exception {
		// The new titles are ordered by due date before renegotiation. The cast relies on the
		// ArrayList built in gerarRecebimentoVO.
		Collections.sort((List<DynamicVO>) titulosParceladosVO, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				DynamicVO dyn1 = (DynamicVO) o1;
				DynamicVO dyn2 = (DynamicVO) o2;

				return dyn1.asTimestamp("DTVENC").compareTo(dyn2.asTimestamp("DTVENC"));
			}
		});
		
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		// NURENEG starts at 0; after renegociar the number is read back from the same
		// DadosRenegociacao to find the generated titles.
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setCopiarRateio(true);
		dadosRenegociacao.setTitsParcelados(titulosParceladosVO);
		dadosRenegociacao.setValidarLiberacaoParcelas(false);
		dadosRenegociacao.setGravarTGFTEF(true);
		dadosRenegociacao.setDadosRecebimento(recebimentos);

		for (PersistentLocalEntity finEntity: titulosOriginais) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("VLRJURO"), finVO.asBigDecimal("VLRMULTA")));
		}
		
		RenegociacaoHelper helper = new RenegociacaoHelper();
		helper.setCodigoUsuario(authInfo.getUserID());
		helper.setDadosRenegociacao(dadosRenegociacao);
		helper.renegociar(titulosOriginais, true);
		
		// Returns only renegotiated titles that have a TGFTEF row, so the remainder title is left
		// out of the result.
		FinderWrapper finder = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND RECDESP <> 0 AND EXISTS(SELECT 1 FROM TGFTEF TEF WHERE TEF.NUFIN = this.NUFIN)", new Object[] { dadosRenegociacao.getNureneg() });
		return dwfFacade.findByDynamicFinderAsVO(finder);
	}
	
	private Collection<DynamicVO> gerarAcerto(EntityFacade dwfFacade, AuthenticationInfo authInfo, RecebimentoCartaoConfig config, Collection<PersistentLocalEntity> titulosOriginais, Map<String, RecebimentoComCartaoHelper.DadosRecebimento> tefs, Collection<DynamicVO> recebimentosVO) throws Exception {
		// Processes the new titles by ascending due date. The first one carrying NUMNSU_TEF reuses
		// the first original title: its values are copied over the original, which is updated
		// instead of a new row being created. Every other title, the remainder included, is
		// created.
		Collections.sort((List<DynamicVO>) recebimentosVO, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				DynamicVO dyn1 = (DynamicVO) o1;
				DynamicVO dyn2 = (DynamicVO) o2;

				return dyn1.asTimestamp("DTVENC").compareTo(dyn2.asTimestamp("DTVENC"));
			}
		});

		Collection<DynamicVO> financeirosGeradosVO = new ArrayList<DynamicVO>();		
		BigDecimal nuAcerto = null;
		// A settlement number is generated only outside the Central de Notas; with null, no
		// AcertoFrete rows or RECEB_NUACERTO are written.
		if (!config.centralDeNotas) {
			nuAcerto = getProximoNumeroAcertoFrete(dwfFacade);
		}
		
		PersistentLocalEntity finOrigEntity = titulosOriginais.iterator().next();
		DynamicVO finOrigVO = null;
		for (DynamicVO finVO: recebimentosVO) {
			String numNsu = finVO.containsProperty("NUMNSU_TEF") ? finVO.asString("NUMNSU_TEF") : null;
			
			if (finOrigVO == null && (numNsu != null)) {
				finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
				
				String fieldsList = "DTNEG,DTVENC,VLRDESDOB,VLRDESC,VLRJURO,VLRMULTA,VLRVENDOR,VLRIRF,VLRISS,VLRINSS,VLRPROV,BASEICMS,DESPCART,CARTAODESC,VLRMULTANEGOC,VLRJURONEGOC,VLRVARCAMBIAL,VLRMULTAEMBUT,VLRJUROEMBUT,CODTIPTIT,RECEBCARTAO,NUMNSU_TEF,DESDOBRAMENTO";
				// Only the listed value, type and card fields are copied; the original keeps its
				// NUFIN and its links.
				ValueObjectManager.getSingleton().copyValueObject(finVO, finOrigVO, fieldsList);
				
				finOrigEntity.setValueObject((EntityVO) finOrigVO);
				finVO = (DynamicVO) finOrigEntity.getValueObject();
			} else {
				dwfFacade.createEntity("Financeiro", (EntityVO) finVO);
			}
			
			if (nuAcerto != null) {
				// Every title, the remainder included, gets a settlement row with type "P" under
				// the same number, so cancellation and removal find them all through NUACERTO.
				registrarAcertoFrete(dwfFacade, authInfo, finVO, nuAcerto, "P");
				finVO.setAceptTransientProperties(true);
				finVO.setProperty("RECEB_NUACERTO", nuAcerto);
			}
			
			// Titles linked to a transaction get their TGFTEF row and are returned; the remainder
			// is neither.
			if (numNsu != null) {
				RecebimentoComCartaoHelper.gravarTGFTEF(dwfFacade, finVO.asBigDecimal("NUFIN"), tefs.get(numNsu));
				financeirosGeradosVO.add(finVO);
			}
		}
		
		return financeirosGeradosVO;
	}
	
	/**
	 * Settles automatically the titles whose type has FASTBAIXA "S", using the settlement company,
	 * account, launch and TOP from the preferences. The other titles only get a cash movement
	 * recorded by the helper.
	 */
	private void baixarTitulos(EntityFacade dwfEntityFacade, RecebimentoCartaoConfig config, Collection<DynamicVO> financeirosVO) throws Exception {
		BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		
		Iterator<DynamicVO> it = financeirosVO.iterator();
		while(it.hasNext()) {
			DynamicVO finVO = it.next();
			DynamicVO tipTitVO = finVO.asDymamicVO("TipoTitulo");
			
			if ("S".equals(tipTitVO.asString("FASTBAIXA"))) {
				validarDadosDeBaixa(config, tipTitVO);
				
				BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), codUsuarioLogado);
				baixaHelper.setImprimirComprovanteCartao(false);

				Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());
				// The DadosBaixa built here is replaced in both branches. With an open cash
				// register the settlement date is today; without one it is the title's due date.
				DadosBaixa dadosBaixa = new DadosBaixa(dtBaixa);
				
				DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuarioLogado);
				if (caixaVO != null) {
					dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
				} else {
					dadosBaixa = baixaHelper.montaDadosBaixa(finVO.asTimestamp("DTVENC"), false);
				}
				
				dadosBaixa.getDadosAdicionais().setCodEmpresa(config.codEmpBaixa);
				dadosBaixa.getDadosBancarios().setCodConta(config.codCtaBcoIntBaixa);
				dadosBaixa.getDadosBancarios().setCodLancamento(config.codLancamento);
				dadosBaixa.getDadosAdicionais().setCodTipoOperacao(config.codTipOperBaixa);
				dadosBaixa.getDadosBancarios().setNumDocumento(finVO.asBigDecimal("NUMNOTA"));
				dadosBaixa.getValoresBaixa().setVlrDesconto(finVO.asDouble("VLRDESC"));
				dadosBaixa.getValoresBaixa().setTaxaAdm(finVO.asDouble("CARTAODESC"));
				dadosBaixa.getValoresBaixa().setVlrMulta(finVO.asDouble("VLRMULTA"));
				dadosBaixa.getValoresBaixa().setVlrJuros(finVO.asDouble("VLRJURO"));
				// The total is computed by BaixaHelper from the gross value, the other taxes
				// already in dadosBaixa and the currency, after discount, fee, fine and interest
				// have been set.
				dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, finVO.asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), finVO.asInt("CODMOEDA")));
				
				baixaHelper.baixar(dadosBaixa);
			} else {
				RecebimentoComCartaoHelper.gravarMovimentoCaixaRecebimentoCartao(finVO);
			}
		}
	}
	
	/**
	 * Deletes the TEF rows of every transaction to cancel and collects their NUFIN. Before that,
	 * the database is told through the stored procedure whether this is an administrative ("A") or
	 * ordinary ("O") cancellation; the finally block resets it to null whether or not the deletion
	 * succeeds.
	 */
	private void excluirTEFs(EntityFacade dwfFacade, JdbcWrapper jdbc, RecebimentoCartaoConfig config, Collection<BigDecimal> nuFinCollection) throws Exception {
		try {
			configurarPKGTipCancelamentoTEF(jdbc, config.cancelamentoAdministrativo ? "A" : "O");
			
			Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
				
				StringBuffer where = new StringBuffer("this.NUMNSU = ?");
				// When the cancellation lists installment titles, only those NUFINs are matched;
				// otherwise every TEF row with the NSU is.
				if (CollectionUtils.isNotEmpty(recebimento.getNuFinParcelas())) {
					where.append(" AND ").append(SQLUtils.buildINClauseByValues("this.NUFIN", recebimento.getNuFinParcelas()));
				}
				
				Collection<PersistentLocalEntity> tefsEntities = dwfFacade.findByDynamicFinder(new FinderWrapper("TEF", where.toString(), new Object[] { recebimento.getNumNsuLeftPadZero(), recebimento.getDtTransacao() }));
				for (PersistentLocalEntity tefEntity: tefsEntities) {
					DynamicVO tefVO = (DynamicVO) tefEntity.getValueObject();
					DynamicVO movCaixaVO = RecebimentoComCartaoHelper.getMovimentoCaixaRecebimentoCartao(tefVO.asBigDecimal("NUFIN"), tefVO.asString("NUMNSU"));
					if (movCaixaVO != null) {
						BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
						
						DynamicVO caixaMovimentoVO = movCaixaVO.asDymamicVO("ControleCaixa");
						DynamicVO caixaAbertoVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
						
						// A transaction received in a cash register must be cancelled from an open
						// register on the same account. With no open register or a different
						// account, the message names the title, register and account.
						boolean contaCaixaDiferente = (caixaAbertoVO == null || caixaAbertoVO.asBigDecimal("CODCTABCOINT").compareTo(caixaMovimentoVO.asBigDecimal("CODCTABCOINT")) != 0);
						if (caixaAbertoVO == null || contaCaixaDiferente) {
							StringBuffer msg = new StringBuffer();
							msg.append("O título de número único ").append(movCaixaVO.asBigDecimal("NROUNICO"));
							msg.append(" foi recebido no caixa ").append(movCaixaVO.asBigDecimal("NUCAIXA"));
							msg.append(", na conta ").append(caixaMovimentoVO.asBigDecimal("CODCTABCOINT")).append(".");
							msg.append(" Somente o Caixa que tem a Conta pode efetuar o cancelamento.");
							
							throw SKError.registry(TSLevel.ERROR, "CORE_E03308", new Exception(msg.toString()));
						}
						
						// The reversing cash movement is written before the TEF row is removed.
						RecebimentoComCartaoHelper.gravarMovimentoCaixaEstornoCartao(movCaixaVO);
					}
					
					nuFinCollection.add(tefVO.asBigDecimal("NUFIN"));
					tefEntity.remove();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			StringBuffer msg = new StringBuffer();
			msg.append("Não foi possível efetuar a exclusão do(s) TEF(s). ");
			msg.append(ex.getMessage() != null ? ex.getMessage() : "");
			
			// Any failure, including the register check above, is re-registered as CORE_E03308
			// with the original message appended.
			throw SKError.registry(TSLevel.ERROR, "CORE_E03308", new Exception(msg.toString()));
		} finally {
			configurarPKGTipCancelamentoTEF(jdbc, null);
		}
	}
	
	/**
	 * Clears RECEBCARTAO on the collected titles still marked 'S', one entity update each. A
	 * failure names the title in CORE_E03309.
	 */
	private void desmarcarRecebimentoComCartao(final EntityFacade dwfFacade, final Collection<BigDecimal> nuFinCollection) throws Exception {
		Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0] AND this.RECEBCARTAO = 'S'", nuFinCollection));
		for (PersistentLocalEntity finEntity: financeiros) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			try {
				finVO.setProperty("RECEBCARTAO", null);
				finEntity.setValueObject((EntityVO) finVO);
			} catch(Exception ex) {
				ex.printStackTrace();
				throw SKError.registry(TSLevel.ERROR, "CORE_E03309", new Exception("Não foi possível desfazer o recebimento do financeiro " + finVO.asBigDecimal("NUFIN") + ". " + ex.getMessage()));
			}
		}
	}
	
	/**
	 * Only titles with DHBAIXA set are reversed, each through its own EstornoHelper. Any failure
	 * aborts with CORE_E03310 and the helper's message.
	 */
	private void estornarTitulos(EntityFacade dwfFacade, JdbcWrapper jdbc, AuthenticationInfo authInfo, Collection<BigDecimal> nuFinCollection) throws Exception {
		try {
			Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0] AND this.DHBAIXA IS NOT NULL", nuFinCollection));
			for (DynamicVO finVO: financeiros) {
				EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
				params.setNuFin(finVO.asBigDecimal("NUFIN"));
				
				EstornoHelper helper = new EstornoHelper(dwfFacade);
				helper.estornarTitulo(authInfo, dwfFacade, jdbc, params);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "CORE_E03310", new Exception("Não foi possível efetuar o estorno do(s) título(s). " + ex.getMessage()));
		}
	}
	
	/**
	 * Undoes a renegotiation only when none of its generated titles is card-marked, settled or has
	 * RECDESP zero; otherwise it returns without changes. With no generated titles, the undo runs.
	 * The session property "mov.financeiro.renegociacao" is true only during this step.
	 */
	private void desfazerRenegociacao(EntityFacade dwfFacade, JdbcWrapper jdbc, AuthenticationInfo authInfo, BigDecimal nuReneg) throws Exception {
		try {
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
			Collection<DynamicVO> titulosGerados = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[] { nuReneg }));

			boolean podeDesfazer = true;
			for (DynamicVO vo: titulosGerados) {
				podeDesfazer = !vo.asBoolean("RECEBCARTAO") && vo.asTimestamp("DHBAIXA") == null && vo.asInt("RECDESP") != 0;
				if (!podeDesfazer) {
					break;
				}
			}
			
			if (podeDesfazer) {
				RenegociacaoHelper helper = new RenegociacaoHelper();
				helper.setCodigoUsuario(authInfo.getUserID());
				helper.desfazer(nuReneg, dwfFacade, jdbc);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "CORE_E03311", new Exception("Não foi possível desfazer a renegociação. " + ex.getMessage()));
		} finally {
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		}
	}
	
	/**
	 * Writes one settlement row linking the title to the settlement number, stamped with the user
	 * and current time; tipAcerto is "P" in every call in this class.
	 */
	private void registrarAcertoFrete(EntityFacade dwfFacade, AuthenticationInfo authInfo, DynamicVO finVO, BigDecimal nuAcerto, String tipAcerto) throws Exception {
		AcertoFreteVO acertoFreteVO = (AcertoFreteVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
		acertoFreteVO.setNUACERTO(nuAcerto);
		acertoFreteVO.setNUFIN(finVO.asBigDecimal("NUFIN"));
		acertoFreteVO.setCODUSU(authInfo.getUserID());
		acertoFreteVO.setDHALTER(TimeUtils.getNow());
		acertoFreteVO.setTIPACERTO(tipAcerto);
		dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
	}
	
	/**
	 * Reserves the next NUACERTO from the counter for TGFFRE with a transaction lock, so
	 * concurrent receipts do not get the same number. It uses its own JDBC wrapper, closed in
	 * finally.
	 */
	private BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");

			jdbc = finDAO.buildJdbcWrapper();
			TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}
	
	/**
	 * Builds the receipt config. The preferences are loaded first and may already turn on
	 * renegotiation. Next come the requested titles by ascending due date. More than one title
	 * forces renegotiation unless the flow is Central de Notas or PdvWeb. In full mode the
	 * transactions are added.
	 */
	private RecebimentoCartaoConfig buildRecebimentoCartaoConfig(EntityFacade dwfEntityFacade, AuthenticationInfo authInfo, Element parameters, boolean apenasAgruparTitulos) throws Exception {
		RecebimentoCartaoConfig config = new RecebimentoCartaoConfig();
		
		config.preparandoRecebimento = apenasAgruparTitulos;
		BigDecimal userID = authInfo.getUserID();
		
		config.centralDeNotas = "S".equals(XMLUtils.getAttributeAsString(parameters, "centralDeNotas"));
		config.pdvWeb = "br.com.meldaria.mgecom.mov.PdvWeb".equals(XMLUtils.getAttributeAsString(parameters, "resourceID")); 
		
		Element prefsPgtoCartaoElem = XMLUtils.getRequiredChild(parameters, "prefsPgtoCartao");
		String chave = XMLUtils.getAttributeAsString(prefsPgtoCartaoElem, "chave");
		carregarPreferencias(config, chave, userID);

		Element financeirosElem = XMLUtils.getRequiredChild(parameters, "financeiros");
		if (financeirosElem != null) {
			Collection<BigDecimal> financeiros = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro");
			FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] { financeiros });
			finder.setOrderBy("this.DTVENC");
			finder.setMaxResults(-1);
			config.titulosOriginais = dwfEntityFacade.findByDynamicFinder(finder);
			
			// For example, two titles from the ordinary screen with renegotiation off in the
			// preferences still switch to renegotiation, which then requires codTipOperReneg
			// below.
			if (!config.centralDeNotas && !config.pdvWeb && !config.usarRenegociacao && config.titulosOriginais.size() > 1) {
				config.usarRenegociacao = true;
			}
		}
		// At least one title must exist. This check is what keeps receber and validarFinanceiros
		// from calling next() on an empty list.
		if (config.titulosOriginais.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03312", new Exception("Nenhum financeiro foi defindo para o processo de recebimento com cartão."));
		}
		if (config.usarRenegociacao && config.codTipOperReneg == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03313", new Exception("Defina a TOP para renegociação nas preferências de recebimento com cartão."));
		}
		
		if (!apenasAgruparTitulos) {
			Element recebimentosElem = XMLUtils.getRequiredChild(parameters, "recebimentos");
			for (Element recebimentoElem: (List<Element>) recebimentosElem.getChildren()) {
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = RecebimentoComCartaoHelper.buildDadosRecebimento(recebimentoElem, userID);
				// Transactions are keyed by NSU, and the total is the sum of their values; receber
				// divides by this total when splitting interest and fine.
				config.recebimentos.put(recebimento.getNumNsu(), recebimento);
				config.vlrRecebimentoTotal = config.vlrRecebimentoTotal.add(recebimento.getVlrTransacao(), BigDecimalUtil.MATH_CTX);
			}
		}
		
		return config;
	}
	
	/**
	 * Builds a config holding only transactions with their authorizer NSU, CTF NSU and
	 * confirmation request and return, keyed by NSU.
	 */
	private RecebimentoCartaoConfig buildConfirmacaoRecebimentoCartaoConfig(Element parameters) throws Exception {
		RecebimentoCartaoConfig config = new RecebimentoCartaoConfig();
		
		Element recebimentosElem = XMLUtils.getRequiredChild(parameters, "recebimentos");
		if (recebimentosElem != null) {
			for (Element recebimentoElem: (List<Element>) recebimentosElem.getChildren()) {
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = new RecebimentoComCartaoHelper.DadosRecebimento();
				recebimento.setNumCv(XMLUtils.getContentChildAsString(recebimentoElem, "NSUAUTORIZADORA"));
				recebimento.setNumNsu(XMLUtils.getContentChildAsString(recebimentoElem, "NSUCTF"));
				recebimento.setRequisicaoConfirmacao(XMLUtils.getContentChildAsString(recebimentoElem, "REQUISICAOCONFIRMACAO"));
				recebimento.setRetornoConfirmacao(XMLUtils.getContentChildAsString(recebimentoElem, "RETORNOCONFIRMACAO"));
				
				config.recebimentos.put(recebimento.getNumNsu(), recebimento);
			}
		}
		
		return config;
	}
	
	/**
	 * Builds the cancellation config from the <cancelamentos> elements. It then finds the original
	 * titles from the first map entry: by renegotiation number, by settlement number, or, in the
	 * Central de Notas or when neither number is known, by the TEF NSU.
	 */
	private RecebimentoCartaoConfig buildCancelamentoCartaoConfig(EntityFacade dwfEntityFacade, Element parameters) throws Exception {
		RecebimentoCartaoConfig config = new RecebimentoCartaoConfig();
		config.centralDeNotas = "S".equals(XMLUtils.getAttributeAsString(parameters, "centralDeNotas"));
		config.cancelamentoAdministrativo = "S".equals(XMLUtils.getAttributeAsString(parameters, "cancelarAdmin"));
		
		Element cancelamentosElem = XMLUtils.getRequiredChild(parameters, "cancelamentos");
		if (cancelamentosElem != null) {
			for (Element cancelamentoElem : (List<Element>) cancelamentosElem.getChildren()) {
				String nuReneg = XMLUtils.getContentChildAsString(cancelamentoElem, "NURENEG");
				String nuAcerto = XMLUtils.getContentChildAsString(cancelamentoElem, "NUACERTO");
				String retorno = XMLUtils.getContentChildAsString(cancelamentoElem, "RETORNO");
				
				// nuReneg informado -> recebimento efetuado por renegociação
				config.usarRenegociacao = (nuReneg != null);

				String desfazimento = XMLUtils.getContentChildAsString(cancelamentoElem, "DESFAZIMENTO");
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = new RecebimentoComCartaoHelper.DadosRecebimento();
				recebimento.setNuReneg((nuReneg != null) ? BigDecimalUtil.valueOf(nuReneg) : null);
				recebimento.setNuAcerto((nuAcerto != null) ? BigDecimalUtil.valueOf(nuAcerto) : null);
				recebimento.setNumNsu(XMLUtils.getContentChildAsString(cancelamentoElem, "NSUCTF"));
				recebimento.setRequisicaoSolicitacao(XMLUtils.getContentChildAsString(cancelamentoElem, "REQUISICAO"));
				recebimento.setRetornoSolicitacao(retorno);
				recebimento.setRequisicaoConfirmacao(XMLUtils.getContentChildAsString(cancelamentoElem, "REQUISICAOCONFIRMACAO"));
				recebimento.setRetornoConfirmacao(XMLUtils.getContentChildAsString(cancelamentoElem, "RETORNOCONFIRMACAO"));
				recebimento.setComprovantes(RecebimentoComCartaoHelper.buildComprovantes(retorno));
				recebimento.setDesfazimento("S".equals(desfazimento));
				
				String nuFinParcelas = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(cancelamentoElem, "NUFINPARCELAS"));
				if (nuFinParcelas != null) {
					// NUFINPARCELAS "10,11" becomes the tokens "10" and "11", with empty tokens
					// turned into null; excluirTEFs uses them to restrict the TEF rows.
					Collection parcelas = StringUtils.buildTokens(nuFinParcelas, ",", new StringUtils.TokenBuilder() {
						@Override
						public Object buildToken(String token) {
							return StringUtils.getEmptyAsNull(token);
						}
					});
					recebimento.setNuFinParcelas(parcelas);
				}
				config.recebimentos.put(recebimento.getNumNsu(), recebimento);
			}
			
			Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
			Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.hasNext() ? it.next() : null;
			
			if (entry != null) {
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = entry.getValue();
				
				String where = null;
				Collection params = new ArrayList();
				// Renegotiated receipts find all generated titles by ABS(NURENEG). Settled ones
				// take every title in the settlement. Otherwise, titles with a TEF row for the
				// zero-padded NSU are used.
				if (!config.centralDeNotas && (recebimento.getNuAcerto() != null || recebimento.getNuReneg() != null)) {
					if (config.usarRenegociacao) {
						where = "ABS(this.NURENEG) = ? AND this.RECDESP <> 0";
						params.add(recebimento.getNuReneg());
					} else {
						where = "this.NUFIN IN (SELECT FRE.NUFIN FROM TGFFRE FRE WHERE FRE.NUACERTO = ?)";
						params.add(recebimento.getNuAcerto());
					}
				} else {
					where = "EXISTS (SELECT 1 FROM TGFTEF TEF WHERE TEF.NUFIN = this.NUFIN AND TEF.NUMNSU = ?)";
					params.add(recebimento.getNumNsuLeftPadZero());
				}
				
				FinderWrapper finder = new FinderWrapper("Financeiro", where, params.toArray());
				finder.setMaxResults(-1);
				config.titulosOriginais = dwfEntityFacade.findByDynamicFinder(finder);
			}
		}
		
		return config;
	}
	
	/**
	 * Builds a config with one entry per pending transaction to cancel, holding NSU, transaction
	 * date and approval code, keyed by NSU; no titles are loaded.
	 */
	private RecebimentoCartaoConfig buildCancelamentoTransacaoPendenteConfig(EntityFacade dwfEntityFacade, Element parameters) throws Exception {
		RecebimentoCartaoConfig config = new RecebimentoCartaoConfig();
		config.centralDeNotas = "S".equals(XMLUtils.getAttributeAsString(parameters, "centralDeNotas"));
		config.cancelamentoAdministrativo = "S".equals(XMLUtils.getAttributeAsString(parameters, "cancelarAdmin"));
		
		Element cancelamentosElem = XMLUtils.getRequiredChild(parameters, "cancelamentos");
		if (cancelamentosElem != null) {
			for (Element cancelamentoElem : (List<Element>) cancelamentosElem.getChildren()) {
				RecebimentoComCartaoHelper.DadosRecebimento recebimento = new RecebimentoComCartaoHelper.DadosRecebimento();
				recebimento.setNumNsu(XMLUtils.getContentChildAsString(cancelamentoElem, "NSUCTF"));
				recebimento.setDtTransacao(XMLUtils.getContentChildAsTimeStamp(cancelamentoElem, "DTTRANSACAO"));
				recebimento.setAutorizacao(XMLUtils.getContentChildAsString(cancelamentoElem, "CODAPROVACAO"));
				
				config.recebimentos.put(recebimento.getNumNsu(), recebimento);
			}
		}
		
		return config;
	}
	
	/**
	 * Reads the user's saved screen preferences under the given key. Without saved preferences,
	 * every field keeps its default: false, null, or 0 for the remainder due date, which selects
	 * VENCIMENTO_MAIS_PROXIMO.
	 */
	private void carregarPreferencias(RecebimentoCartaoConfig config, String chave, BigDecimal codUsu) throws Exception {
		Element rootElement = ConfigUtils.getConfigAsXML(codUsu, chave);
		if (rootElement != null) {
			Element configTela = rootElement.getChild("configTela");
			
			config.zerarJuroMulta = "S".equals(XMLUtils.getAttributeAsString(configTela, "zerarJuroMulta"));
			config.calcularJuroAteDataAtual = "S".equals(XMLUtils.getAttributeAsString(configTela, "calcularJuroAteDataAtual"));
			config.usarRenegociacao = "S".equals(XMLUtils.getAttributeAsString(configTela, "usarRenegociacao"));
			config.vencTitRemanescente = (XMLUtils.getAttributeAsBigDecimalOrZero(configTela, "vencTitRemanescente")).intValue();
			config.codTipOperReneg = XMLUtils.getAttributeAsBigDecimal(configTela, "codTipOperReneg");
			config.codEmpBaixa = XMLUtils.getAttributeAsBigDecimal(configTela, "codEmpBaixa");
			config.codCtaBcoIntBaixa = XMLUtils.getAttributeAsBigDecimal(configTela, "codCtaBcoIntBaixa");
			config.codTipOperBaixa = XMLUtils.getAttributeAsBigDecimal(configTela, "codTipOperBaixa");
			config.codLancamento = XMLUtils.getAttributeAsBigDecimal(configTela, "codLancamento");
		}
	}
	
	/**
	 * Due date of the remainder title. Titles are already in due-date order. For example, with now
	 * on day 10 and due dates 5, 12 and 20, the nearest option gives 12, the farthest gives 20,
	 * and HOJE or no date from now onward gives now. Unknown option values also give now.
	 */
	private Timestamp calcularDtVencTitRemanescente(RecebimentoCartaoConfig config) throws Exception {
		Timestamp dtVenc = TimeUtils.getNow();
		
		if (config.vencTitRemanescente != HOJE) {
			Iterator<PersistentLocalEntity> it = config.titulosOriginais.iterator();
			while(it.hasNext()) {
				PersistentLocalEntity entity = it.next();
				DynamicVO vo = (DynamicVO) entity.getValueObject();
				
				if (config.vencTitRemanescente == VENCIMENTO_MAIS_PROXIMO) { // Na Data Atual ou Futuro
					if ((vo.asTimestamp("DTVENC") != null) && (vo.asTimestamp("DTVENC").compareTo(dtVenc) == 0 || vo.asTimestamp("DTVENC").after(dtVenc))) {
						dtVenc = vo.asTimestamp("DTVENC");
						break;
					}
				} else if ((config.vencTitRemanescente == VENCIMENTO_MAIS_DISTANTE) && (vo.asTimestamp("DTVENC") != null && (vo.asTimestamp("DTVENC").compareTo(dtVenc) == 0 || vo.asTimestamp("DTVENC").after(dtVenc)))) {
					dtVenc = vo.asTimestamp("DTVENC");
				}
			}
		}
		
		return dtVenc;
	}
	
	/**
	 * Amount to receive: gross value minus discount, plus interest and fine only when their type
	 * field is "1". For example, 200 - 10 + 5 (TIPJURO "1") + 3 (TIPMULTA "2", not added) = 195.
	 */
	private BigDecimal calcularValorRecebimento(EntityFacade dwfFacade, DynamicVO finVO) throws Exception {
		BigDecimal valorCalculado = finVO.asBigDecimalOrZero("VLRDESDOB");
		valorCalculado = valorCalculado.subtract(finVO.asBigDecimalOrZero("VLRDESC"), BigDecimalUtil.MATH_CTX);
		
		if (finVO.asString("TIPJURO").equals("1")) {
			valorCalculado = valorCalculado.add(finVO.asBigDecimalOrZero("VLRJURO"), BigDecimalUtil.MATH_CTX);
		}
		
		if (finVO.asString("TIPMULTA").equals("1")) {
			valorCalculado = valorCalculado.add(finVO.asBigDecimalOrZero("VLRMULTA"), BigDecimalUtil.MATH_CTX);
		}

		return valorCalculado;
	}
	
	/**
	 * Scales interest and fine by the transaction's share of the amount paid.
	 */
	private void ratearJuroMulta(DynamicVO finVO, double indice) {
		ratearValores("VLRJURO", finVO, indice);
		ratearValores("VLRMULTA", finVO, indice);
	}
	
	/**
	 * Scales discount and the negotiated and embedded surcharges by a share of the calculated
	 * amount.
	 */
	private void ratearOutrosValores(DynamicVO finVO, double indice) {
		ratearValores("VLRDESC", finVO, indice);
		ratearValores("VLRMULTANEGOC", finVO, indice);
		ratearValores("VLRJURONEGOC", finVO, indice);
		ratearValores("VLRMULTAEMBUT", finVO, indice);
		ratearValores("VLRJUROEMBUT", finVO, indice);
	}
	
	/**
	 * Multiplies the field as a double and rounds to 2 places; a null field reads as 0. For
	 * example, 30 x 0.4 = 12.00.
	 */
	private void ratearValores(String field, DynamicVO vo, double value) {
		vo.setProperty(field, BigDecimalUtil.getRounded((vo.asDouble(field) * value), 2));
	}
	
	/**
	 * Checks every title before the receipt. The first title is the reference for partner and
	 * company, and each title must: have no TEF row, be revenue (RECDESP 1), share partner and
	 * company, be unsettled and not a provision, carry none of the other taxes, vendor, retained
	 * IRF/ISS/INSS, notary costs or exchange variation, and need no pending discount release.
	 */
	private void validarFinanceiros(AuthenticationInfo authInfo, Collection<PersistentLocalEntity> financeirosEntity) throws Exception {
		PersistentLocalEntity finEntity = financeirosEntity.iterator().next();
		DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
		Iterator<PersistentLocalEntity> it = financeirosEntity.iterator();
		while (it.hasNext()) {
			PersistentLocalEntity finEntityCurrent = it.next();
			DynamicVO finVOCurrent = (DynamicVO) finEntityCurrent.getValueObject();

			BigDecimal countTef = NativeSql.getBigDecimal("COUNT(1)", "TGFTEF", "NUFIN = ?", finVOCurrent.asBigDecimal("NUFIN"));
			if (countTef.compareTo(BigDecimal.ZERO) > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03314", new Exception("Não é possível realizar essa operação para títulos TEF (Nro. único: " + finVOCurrent.asBigDecimal("NUFIN") + ")."));
			}
			if (finVOCurrent.asBigDecimalOrZero("RECDESP").compareTo(BigDecimal.ONE) != 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03315", new Exception("Apenas títulos de receita são permitidos nessa rotina."));
			}
			if (finVO.asBigDecimalOrZero("CODPARC").compareTo(finVOCurrent.asBigDecimalOrZero("CODPARC")) != 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03316", new Exception("A rotina não está preparada para títulos de parceiros diferentes."));
			}
			if (finVO.asBigDecimalOrZero("CODEMP").compareTo(finVOCurrent.asBigDecimalOrZero("CODEMP")) != 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03317", new Exception("A rotina não está preparada para títulos de empresas diferentes."));
			}
			if (finVOCurrent.asTimestamp("DHBAIXA") != null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03318", new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN") + "' está baixado e não pode ser utilizado nessa rotina."));
			}
			if (finVOCurrent.asBoolean("PROVISAO")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03319", new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN") + "' é uma provisão e não pode ser utilizado nessa rotina."));
			}
			
			String msgBase = "A rotina não está preparada para efetuar o recebimento de títulos que possuem ";
			// Counts tax rows of the title while any monthly-base tax setup exists; one or more
			// rejects the title.
			BigDecimal countImposFinan = NativeSql.getBigDecimal("COUNT(1)", "TGFIMF", "NUFIN = ? AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S')", finVOCurrent.asBigDecimal("NUFIN"));
			if (countImposFinan.compareTo(BigDecimal.ZERO) > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03320", new Exception(msgBase + "outros impostos."));
			}
			if (finVOCurrent.asDouble("VLRVENDOR") > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03321", new Exception(msgBase + "'Vlr Vendor'."));
			}
			if (finVOCurrent.asBoolean("IRFRETIDO") && finVOCurrent.asDouble("VLRIRF") > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03322", new Exception(msgBase + "'Vlr IRF'."));
			}
			if (finVOCurrent.asBoolean("ISSRETIDO") && finVOCurrent.asDouble("VLRISS") > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03323", new Exception(msgBase + "'Vlr ISS'."));
			}
			if (finVOCurrent.asBoolean("INSSRETIDO") && finVOCurrent.asDouble("VLRINSS") > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03324", new Exception(msgBase + "'Vlr INSS'."));
			}
			if (finVOCurrent.asDouble("DESPCART") > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03325", new Exception(msgBase + "'Despesas c/ Cartório'."));
			}
			if (finVOCurrent.asDouble("VLRVARCAMBIAL") > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03326", new Exception(msgBase + "'Variação Cambial'."));
			}
			
			validarDesconto(finVOCurrent, authInfo.getUserID());
		}
	}
	
	/**
	 * A title can be cancelled only if its type's SUBTIPOVENDA occurs in the text "7-8-9" and a
	 * TEF row exists under its NUFIN; both failures raise CORE_E03327.
	 */
	private void validarFinanceiroCancelamento(EntityFacade dwfFacade, DynamicVO finVO) throws Exception {
		DynamicVO tipoTitutoVO = finVO.asDymamicVO("TipoTitulo");
		
		if ("7-8-9".indexOf(tipoTitutoVO.asString("SUBTIPOVENDA")) == -1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03327", new Exception("O título de Nro. único '" + finVO.asBigDecimal("NUFIN") + "' não é TEF."));
		}
		
		try {
			dwfFacade.findEntityByPrimaryKeyAsVO("TEF", new Object[] { finVO.asBigDecimal("NUFIN") });
		} catch (FinderException ex) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03327", new Exception("O título de Nro. único '" + finVO.asBigDecimal("NUFIN") + "' não é TEF."));
		}
	}
	
	private void validarDadosDeBaixa(RecebimentoCartaoConfig config, DynamicVO tipTitVO) throws Exception {
		// All four settlement preferences (company, account, launch, TOP) are needed when the type
		// settles automatically; any null raises CORE_E03328 naming the type.
		if (config.codEmpBaixa == null || config.codCtaBcoIntBaixa == null || config.codLancamento == null || config.codTipOperBaixa == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03328", new Exception("O Tipo de Título " + tipTitVO.asBigDecimal("CODTIPTIT") + " está configurado para baixa automática. Configure os dados de baixa nas preferências de recebimento com cartão (Empresa, Conta, TOP, Lançamento)."));
		}
	}
	
	private static void validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		// Release limits are checked only when the parameter is on; otherwise every discount
		// passes.
		if (!MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite")) {
			return;
		}
		
		String msg = "Título de número único %s não pode ser utilizado nessa rotina, pois depende de liberação de limites.";
		FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
		if (descontoLib != null) {
			LiberacaoSolicitada liberacaoSolicitada = descontoLib.getLiberacaoSolicitada();
			// Only a release request that exists and is still pending blocks the title.
			if (liberacaoSolicitada != null && liberacaoSolicitada.isPendente()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03329", new Exception(String.format(msg, finVO.asBigDecimal("NUFIN"))));
			}
		}
	}
	
	/**
	 * Calls the stored procedure with the cancellation type on the current connection, so later
	 * deletes on that connection see it. The statement is closed even on failure.
	 */
	private void configurarPKGTipCancelamentoTEF(JdbcWrapper jdbc, String tipo) throws Exception {
		CallableStatement cstm = null;
		try {
			cstm = jdbc.getConnection().prepareCall("{call Stp_SetTipCancelamentoTEF(?)}");
			cstm.setString(1, tipo);
			cstm.execute();
		} finally {
			JdbcUtils.closeStatement(cstm);
		}
	}
	
	/**
	 * Prints the receipt stored for the first title of the collection. A failed read is rethrown
	 * through throwMe, and the title number passed to the printer stays null.
	 */
	private void imprimirComprovante(EntityFacade dwfFacade, AuthenticationInfo authInfo, Collection<DynamicVO> financeiros) throws Exception {
		Collection<String> collComprovantes = new ArrayList<String>();
		BigDecimal nuFin = null;
		try {
			collComprovantes.add(NativeSql.getString("COMPROVANTE", "TGFTEF", "NUFIN = " + financeiros.iterator().next().asBigDecimal("NUFIN")));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		
		if (!collComprovantes.isEmpty()) {
			RecebimentoComCartaoHelper.imprimirComprovante(authInfo, collComprovantes, nuFin);
		}
	}
	
	/**
	 * Builds the receipt text from the transactions in the config and prints it under the given
	 * company code.
	 */
	private void imprimirComprovante(AuthenticationInfo authInfo, RecebimentoCartaoConfig config, BigDecimal codEmp) throws Exception {
		String comprovantes = RecebimentoComCartaoHelper.buildComprovantesParaImpressaoPorRecebimento(config.recebimentos);
		RecebimentoComCartaoHelper.imprimirComprovante(authInfo, comprovantes, codEmp);
	}
	
	/**
	 * Wraps one child element per transaction, named "transacao", under the given root.
	 */
	private Element buildTransacoesElem(Collection<DynamicVO> transacoesPendentes, String rootElem) throws Exception {
		Element transacoesElem = new Element(rootElem);
		for (DynamicVO vo: transacoesPendentes) {
			transacoesElem.addContent(buildTransacaoElem(vo, "transacao"));
		}
		return transacoesElem;
	}
	
	private Element buildTransacaoElem(DynamicVO vo, String rootElem) throws Exception {
		// replaceFirst("0*", "") strips only leading zeros: "000123" becomes "123", and "0000"
		// becomes an empty string.
		String nsuCtf = vo.asString("NUMNSU") != null ? vo.asString("NUMNSU").replaceFirst("0*", "") : null; // retirar leftPadWithZeros
		String autorizacao = vo.asString("AUTORIZACAO") != null ? vo.asString("AUTORIZACAO").replaceFirst("0*", "") : null; // retirar leftPadWithZeros
		
		Element transacaoElem = new Element(rootElem);
		XMLUtils.addContentElement(transacaoElem, "NSUCTF", nsuCtf);
		XMLUtils.addContentElement(transacaoElem, "DTTRANSACAO", TimeUtils.formataDDMMYYYYHHMMSS(vo.asTimestamp("DHTRANSACAO")));
		XMLUtils.addContentElement(transacaoElem, "REDEADQUIRENTE", vo.asString("NOMEREDE"));
		XMLUtils.addContentElement(transacaoElem, "CODAPROVACAO", autorizacao);
		XMLUtils.addContentElement(transacaoElem, "VLRTRANSACAO", vo.asBigDecimal("VLRTRANSACAO"));
		XMLUtils.addContentElement(transacaoElem, "BANDEIRA", vo.asString("BANDEIRA"));
		XMLUtils.addContentElement(transacaoElem, "CARTAO", vo.asString("CARTAO"));
		XMLUtils.addContentElement(transacaoElem, "QTDPARCELAS", vo.asBigDecimal("QTDPARCELAS"));
		XMLUtils.addContentElement(transacaoElem, "OPERACAO", vo.asString("OPERACAO"));
		XMLUtils.addContentElement(transacaoElem, "STATUS", vo.asString("STATUS"));
		XMLUtils.addContentElement(transacaoElem, "CODCONTROLE", vo.asString("CODCONTROLE"));
		XMLUtils.addContentElement(transacaoElem, "HOSTNAME", vo.asString("HOSTNAME"));
		// The type code and description are sent only when the row has a title type; the
		// description comes from one lookup per row.
		if (vo.asBigDecimal("CODTIPTIT") != null) {
			String descrTipTit = NativeSql.getString("DESCRTIPTIT", "TGFTIT", "CODTIPTIT = ?", new Object[] { vo.asBigDecimal("CODTIPTIT") });
			XMLUtils.addContentElement(transacaoElem, "CODTIPTIT", vo.asBigDecimal("CODTIPTIT"));
			XMLUtils.addContentElement(transacaoElem, "DESCRTIPTIT", descrTipTit);
		}
		
		Map<String, String> comprovantes;
		// RETORNO is stored as a char array by gerarAtualizarTransacaoPendente. It is parsed back
		// into the receipt, coupons, request and response texts, and absent keys give null
		// content.
		final char[] sourceConfigInChar = (char[]) vo.getProperty("RETORNO");
		if (sourceConfigInChar != null) {
			comprovantes = buildRetorno(new String(sourceConfigInChar));
				XMLUtils.addCDATAContentElement(transacaoElem, "COMPROVANTE", comprovantes.get("COMPROVANTE"));
				XMLUtils.addCDATAContentElement(transacaoElem, "CUPOMESTABELECIMENTO", comprovantes.get("cupomEstabelecimento"));
				XMLUtils.addCDATAContentElement(transacaoElem, "CUPOMCLIENTE", comprovantes.get("cupomCliente"));
				XMLUtils.addCDATAContentElement(transacaoElem, "CUPOMREDUZIDO", comprovantes.get("cupomReduzido"));
				XMLUtils.addCDATAContentElement(transacaoElem, "REQUISICAO", comprovantes.get("REQUISICAO"));
				XMLUtils.addCDATAContentElement(transacaoElem, "RETORNO", comprovantes.get("RETORNO"));
				XMLUtils.addCDATAContentElement(transacaoElem, "REQUISICAOCONFIRMACAO", comprovantes.get("REQUISICAOCONFIRMACAO"));
				XMLUtils.addCDATAContentElement(transacaoElem, "RETORNOCONFIRMACAO", comprovantes.get("RETORNOCONFIRMACAO"));
			}
		
		return transacaoElem;
	}
	
	/**
	 * Identifies a set of titles regardless of order. It sorts the given list in place, joins it
	 * with ':' and returns String.hashCode as decimal text. For example, [12, 5] becomes "5:12"
	 * and then that string's hash. It returns null for a null or empty list.
	 */
	private String buildChaveTEFPendente(Collection<BigDecimal> financeiros) throws Exception {
		if (CollectionUtils.isNotEmpty(financeiros)) {
			// The cast needs a List. The callers pass the ArrayList from buildFinanceiros, and
			// they see it sorted afterwards.
			Collections.sort((List<BigDecimal>) financeiros);
				
			StringBuilder chave = new StringBuilder();
			Iterator<BigDecimal> it = financeiros.iterator();
			while(it.hasNext()) {
				chave.append(it.next());
				if (it.hasNext()) {
					chave.append(":");
				}
			}
			
			return String.valueOf(chave.toString().hashCode());
		}
		
		return null;
	}
	
	/**
	 * Always returns a new, mutable ArrayList, empty when <financeiros> is absent, so callers may
	 * sort it.
	 */
	private Collection<BigDecimal> buildFinanceiros(Element params) throws Exception {
		Element financeirosElem = XMLUtils.getChild(params, "financeiros");
		Collection<BigDecimal> financeiros = new ArrayList<BigDecimal>();
		if (financeirosElem != null) {
			financeiros.addAll(XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro"));
		}
		return financeiros;
	}
	
	/**
	 * Parses the JSON written by buildRetorno(DadosRecebimento). The Solicitacao part fills the
	 * coupon texts, COMPROVANTE, REQUISICAO and RETORNO only when both its request and response
	 * are present. The Confirmacao part adds the confirmation request and response under the same
	 * condition.
	 */
	private Map<String, String> buildRetorno(String retorno) throws Exception {
		Map<String, String> comprovantes = new HashMap<String, String>();
		
		JsonObject json = JsonUtils.convertStringToJsonObject(retorno);
		JsonObject solicitacao = json.getAsJsonObject("Solicitacao");
		
		if (solicitacao != null) {
			JsonObject respSol = solicitacao.getAsJsonObject("Resposta");
			JsonObject reqSol = solicitacao.getAsJsonObject("Requisicao");
			if (reqSol != null && respSol != null) {
				// The map is replaced by the helper's result here, so the confirmation keys must
				// be added after this step.
				comprovantes = RecebimentoComCartaoHelper.buildComprovantesPorTipo(respSol.toString());
				comprovantes.put("COMPROVANTE", RecebimentoComCartaoHelper.buildComprovanteParaVisualizacao(respSol.toString()));
				comprovantes.put("REQUISICAO", reqSol.toString());
				comprovantes.put("RETORNO", respSol.toString());
			}
		}
		
		JsonObject confirmacao = json.getAsJsonObject("Confirmacao");
		if (confirmacao != null) {
			JsonObject reqConf = confirmacao.getAsJsonObject("Requisicao");
			JsonObject respConf = confirmacao.getAsJsonObject("Resposta");
			
			if (reqConf != null && respConf != null) {
				comprovantes.put("REQUISICAOCONFIRMACAO", reqConf.toString());
				comprovantes.put("RETORNOCONFIRMACAO", respConf.toString());
			}
		}
		
		return comprovantes;
	}
	
	/**
	 * Serialises the transaction as
	 * {"Solicitacao":{"Requisicao":...,"Resposta":...},"Confirmacao":{...}}. A section is present
	 * when either of its parts is non-empty; with no data the result is "{}".
	 */
	private String buildRetorno(RecebimentoComCartaoHelper.DadosRecebimento tef) throws Exception {
		JsonObject json = new JsonObject();
		if (StringUtils.getEmptyAsNull(tef.getRequisicaoSolicitacao()) != null || StringUtils.getEmptyAsNull(tef.getRetornoSolicitacao()) != null) {
			json.add("Solicitacao", buildJsonReqResp(tef.getRequisicaoSolicitacao(), tef.getRetornoSolicitacao()));
		}
		if (StringUtils.getEmptyAsNull(tef.getRequisicaoConfirmacao()) != null || StringUtils.getEmptyAsNull(tef.getRetornoConfirmacao()) != null) {
			json.add("Confirmacao", buildJsonReqResp(tef.getRequisicaoConfirmacao(), tef.getRetornoConfirmacao()));
		}
		return json.toString();
	}
	
	/**
	 * Each non-empty part is parsed as a JSON object and nested as it is, not as a quoted string,
	 * so a part that is not valid JSON makes the call fail.
	 */
	private JsonObject buildJsonReqResp(String request, String response) throws Exception {
		JsonObject content = new JsonObject();
		if (StringUtils.getEmptyAsNull(request) != null) {
			content.add("Requisicao", JsonUtils.convertStringToJsonObject(request));
		}
		if (StringUtils.getEmptyAsNull(response) != null) {
			content.add("Resposta", JsonUtils.convertStringToJsonObject(response));
		}
		return content;
	}
	
	public static void logDetalhadoRecebimento(String metodo, RecebimentoCartaoConfig config) throws Exception {
		// Prints one block per transaction to standard output only when detailed TEF logging is
		// on. Null values print as empty, and CONFIRMADO is "S" when a confirmation return exists.
		if (MGECoreParameter.getParameterAsBoolean("mgefin.log.detalhado.tef")) {
			Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = config.recebimentos.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();
				RecebimentoComCartaoHelper.DadosRecebimento tef = entry.getValue();
				
				StringBuilder sb = new StringBuilder();
				sb.append("[RecebimentoComCartaoSPBean]").append("\n");
				sb.append(metodo).append("\n");
				sb.append("NUFIN: ").append(StringUtils.getNullAsEmpty(tef.getNuFin())).append("\n");
				sb.append("AUTORIZACAO: ").append(StringUtils.getNullAsEmpty(tef.getAutorizacao())).append("\n");
				sb.append("VLRTRANSACAO: ").append(StringUtils.getNullAsEmpty(tef.getVlrTransacao())).append("\n");
				sb.append("VLRTAXA: ").append(StringUtils.getNullAsEmpty(tef.getVlrTaxa())).append("\n");
				sb.append("DTTRANSACAO: ").append(StringUtils.getNullAsEmpty(tef.getDtTransacao())).append("\n");
				sb.append("NUMNSU: ").append(StringUtils.getNullAsEmpty(tef.getNumNsu())).append("\n");
				sb.append("BANDEIRA: ").append(StringUtils.getNullAsEmpty(tef.getBandeira())).append("\n");
				sb.append("DESDOBRAMENTO: ").append(StringUtils.getNullAsEmpty(tef.getDesdobramento())).append("\n");
				sb.append("CODUSU: ").append(StringUtils.getNullAsEmpty(tef.getCodUsu())).append("\n");
				sb.append("CONFIRMADO: ").append(StringUtils.getEmptyAsNull(tef.getRetornoConfirmacao()) != null ? "S" : "N").append("\n");
				sb.append("NOMEREDE: ").append(StringUtils.getNullAsEmpty(tef.getRede())).append("\n");
				sb.append("OPERACAOTEF: ").append(StringUtils.getNullAsEmpty(tef.getOperacao())).append("\n");
				sb.append("IDENTIFICACAOTEF: ").append(StringUtils.getNullAsEmpty(tef.getIdentificacao())).append("\n");
				
				System.out.println(sb.toString());
			}
		}
	}
	
	/**
	 * Options and data shared by one receipt or cancellation. The preference fields are filled by
	 * carregarPreferencias, the flow flags and titles by the build methods, and the transactions
	 * are keyed by NSU.
	 */
	private static class RecebimentoCartaoConfig {
		private boolean zerarJuroMulta;
		private boolean calcularJuroAteDataAtual;
		private boolean usarRenegociacao;
		/**
		 * 0, 1 or 2 as defined by VENCIMENTO_MAIS_PROXIMO, VENCIMENTO_MAIS_DISTANTE and HOJE.
		 */
		private int vencTitRemanescente;
		private BigDecimal codTipOperReneg;
		
		/**
		 * Settlement data for types that settle automatically; validarDadosDeBaixa requires all
		 * four.
		 */
		private BigDecimal codEmpBaixa;
		private BigDecimal codCtaBcoIntBaixa;
		private BigDecimal codTipOperBaixa;
		private BigDecimal codLancamento;
		
		/**
		 * True when only the grouped title and its amount are needed; receber then writes nothing.
		 */
		private boolean preparandoRecebimento;
		private boolean cancelamentoAdministrativo;
		private boolean centralDeNotas;
		private boolean pdvWeb;
		/**
		 * Sum of the transaction values; it starts at zero and stays zero while preparing.
		 */
		private BigDecimal vlrRecebimentoTotal;
		
		/**
		 * Original titles, in due-date order on the receipt path, never null thanks to the
		 * constructor.
		 */
		private Collection<PersistentLocalEntity> titulosOriginais;
		private Map<String, RecebimentoComCartaoHelper.DadosRecebimento> recebimentos = new HashMap<String, RecebimentoComCartaoHelper.DadosRecebimento>();
		
		public RecebimentoCartaoConfig() {
			this.titulosOriginais = new ArrayList<PersistentLocalEntity>();
			this.vlrRecebimentoTotal = BigDecimal.ZERO;
		}
	}
	
	/**
	 * One grouped cancellable transaction as a map from column name to value. NSUCTF and
	 * CODAPROVACAO strings lose their leading zeros when set.
	 */
	private static class Cancelamento {
		private Map<String, Object> fields;
		private String fieldsToLeftPadZero = "CODAPROVACAO-NSUCTF";
		
		public Cancelamento() {
			this.fields = new HashMap<String, Object>();
		}
		
		public void set(String name, Object value) {
			// The name is matched as a substring of "CODAPROVACAO-NSUCTF", so "NSUCTF" with
			// "000987" is stored as "987"; non-string values are stored unchanged.
			if (value != null && value instanceof String && fieldsToLeftPadZero.indexOf(name) > -1) {
				value = ((String)value).replaceFirst("0*", "");
			}
			fields.put(name, value);
		}
		
		public BigDecimal asBigDecimal(String name) {
			return (BigDecimal) fields.get(name);
		}
		
		public BigDecimal asBigDecimalOrZero(String name) {
			return BigDecimalUtil.getValueOrZero((BigDecimal) fields.get(name));
		}
		
		public String asString(String name) {
			return (String) fields.get(name);
		}
	}
	
	/**
	 * Name and java.sql.Types code of one result column, read once per query by
	 * getColumnsMetadata.
	 */
	private static class ColumnMetadata {
		private int type;
		private String name;
	}
	
}

/*
 * Turns commercial-note XML requests into header and item entity states, runs each state through
 * the rule bus from regrasCAC.xml before and after saving, then retotals taxes, checks the
 * financial entries and writes the primary key, warnings, releases and client events into the
 * response. Confirmation, deletion of notes and items, freight-bill linking, kit substitution,
 * serial-number import from a spreadsheet, silent installment write-off and foreign-currency item
 * recalculation use the same state, rule-bus and totalisation steps. Most service entry points
 * open a JapeSession and call setupContext first, because the lower helpers read the logged-in
 * user and dates from session properties.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;
import org.jdom.Element;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import java.util.HashMap;
import java.util.Map;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import java.sql.ResultSet;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import java.io.File;
import java.util.Set;
import org.apache.commons.io.FileUtils;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import java.util.Collections;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import java.util.TreeSet;
import br.com.meldaria.modelcore.comercial.NotexUtils;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import java.io.InputStream;
import java.util.HashSet;
import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import com.meldaria.util.JdbcUtils;
import java.util.Calendar;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;

/**
 * Instances keep per-request state (listeners, item callback, unit-discount and web-order flags, a
 * deferred financial task), so whatever is set on one instance applies to every later call made on
 * it; the static methods use none of it.
 */
public class CACHelper {
	/**
	 * Hook run in incluirAlterarItem before any item is processed: each listener first receives
	 * the shared CentralItemNota, then the header VO as it was before the change together with
	 * every pending item state, which it may alter.
	 */
	public interface IncluirAlterarItemListener {
		public void setCentralItemNota(CentralItemNota centralItemNota);

		public void beforeIncluirAlterar(DynamicVO newVO, Collection<PrePersistEntityState> states) throws Exception;
	}

	/**
	 * Called once per item after the item is saved and both its rule-bus after-rules and dynamic
	 * rules have run.
	 */
	public interface ItemNotaCallBack {
		public void afterSave(PrePersistEntityState itemState) throws Exception;
	}

	/**
	 * Same event name that buildEventBaixaPeloPortalFrom sends as a literal.
	 */
	private static final String BAIXA_PELO_PORTAL_EVENT = "br.com.meldaria.mgecomercial.event.baixaPortal";
	/**
	 * Same event name that executarAposConfirmacao sends when the preparation popup is to be
	 * shown.
	 */
	private static final String FATURAMENTO_CONFIRMACAO_EVENT = "br.com.meldaria.mgecomercial.event.faturamento.confirmacao";

	/**
	 * Context attribute under which processarConfirmacao stores the confirmation rule bus.
	 */
	public static final String BARRAMENTO_REGRAS_CONFIRMACAO = "barramento.regras.confirmacao";

	/**
	 * Parses the dhCons query time in verificaSituacaoCadastroSefaz; SimpleDateFormat is not
	 * thread-safe, so this per-instance formatter must not be used from several threads at once.
	 */
	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Listeners stay registered for the life of the instance; realizarAtualizacaoItens adds
	 * another one each time it runs.
	 */
	private List<IncluirAlterarItemListener> incluirAlterarListeners = new ArrayList<IncluirAlterarItemListener>();

    /* Indica se este pedido é de origem WEB */
	private boolean pedidoWeb;

	/**
	 * Handed to CentralItemNota before each item is initialised; the purchase-price update path
	 * sets it to true.
	 */
	private boolean aplicarDescontoUnidadesAlternativas;

	/**
	 * When it also implements ItemNotaCallBackExt, its beforePrepare and beforeSave hooks are
	 * called as well.
	 */
	private ItemNotaCallBack itemNotaCallBack;

	/**
	 * Compared with the stored or queried SEFAZ situation; a partner without a stored code is
	 * treated as HABILITADO_SEFAZ.
	 */
	private static BigDecimal NAO_HABILITADO_SEFAZ = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_SEFAZ = BigDecimal.ONE;

	/**
	 * SUFRAMA situation codes, compared as strings in validaParceiroSefazSuframa.
	 */
	private static int NAO_HABILITADO_SUFRAMA = 1;
	private static int HABILITADO_SUFRAMA = 2;
	private static int NAO_ENCONTRADO_SUFRAMA = 3;

	/**
	 * 64-digit precision with half-up rounding, used for currency ratios, per-unit values and
	 * discount divisions.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private static final String TRANSMISSAO_NFSE_AUTOMATICA = "A";
	private static final String REVENDA_POR_FORMULA = "D";

    /**
     * Created by incluirAlterarItem when item-by-item financial generation is off; run and cleared
     * by gerarFinanceiroTardio.
     */
    private Runnable financeiroTardioTask;

    /**
     * True by default, so each incluirAlterarItem call checks the financial entries at its end;
     * when false, only the first call's data is captured into financeiroTardioTask.
     */
    private boolean gerarFinanceiroItemAItem = true;

	public void addIncluirAlterarListener(IncluirAlterarItemListener listener) {
		incluirAlterarListeners.add(listener);
	}

	public void setItemNotaCallBack(ItemNotaCallBack itemNotaCallBack) {
		this.itemNotaCallBack = itemNotaCallBack;
	}

	/**
	 * Service entry for saving a header: the body must hold nota/cabecalho; after the save the
	 * first involved PK, warnings and releases are written to the response.
	 */
	public void incluirAlterarCabecalhoNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

            setupContext(serviceCtx);
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			Element cabecalhoElem = XMLUtils.getRequiredChild(notaElem, "cabecalho");

			BarramentoRegra bregras = incluirAlterarCabecalho(serviceCtx, cabecalhoElem);
			montaResultado(bregras.getDadosBarramento(), bregras.getState().getDao(), serviceCtx);
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Loads the logged-in user's record by primary key and publishes user id, company, the current
     * timestamp, today's date, the user VO and the auth info as session-context properties that
     * the commercial helpers read.
     */
    public static void setupContext(ServiceContext ctx) throws Exception {
        AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
        UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);
        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
        JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
        JapeSessionContext.putProperty("usuarioVO", usuVO);
        JapeSessionContext.putProperty("authInfo", authInfo);
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
        // Marks item inserts and updates in this session as coming from the central.
        JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);

		// Em requisições HTTP transforma as propriedades passadas no XML em properties da thread
		if (ctx.getHttpRequest() != null)
			setupTxProperties(ctx);
	}

	/**
	 * Permite passar propriedades para a transação através do XML, através de
	 * tags txProperties como abaixo
	 * <nota lasttranssession=”null” lastreg=”a8f4d678” cfmsession=”01034055”>
	 * <cabecalho nunota=”71319” codparc=”1”/> <itens> <item sequencia=”1”
	 * qtdneg=”1” codprod=”159” />
	 * <txProperties> <prop name=”ItemNota.ignorarAtualizarImpostoPorItem”
	 * value=”S” /> </txProperties> </item> </itens> <txProperties>
	 * <prop name=”ItemNota.ignorarAtualizarImpostoPorItem” value=”S” />
	 *  </txProperties> </nota>
	 * 
	 * @param ctx
	 * @throws Exception
	 */
    public static void setupTxProperties(ServiceContext ctx) throws Exception {
        // Tries nota, then notas, then notasCanceladas; the first txProperties element found is
        // the only one read.
        Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "nota//txProperties");
        if (txPropertiesElem == null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "notas//txProperties");
        if (txPropertiesElem == null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "notasCanceladas//txProperties");
        setupTxProperties(txPropertiesElem);
    }

	/**
	 * Copies each prop child into JapeSession as a name/value string pair; a null element does
	 * nothing, a prop missing name or value fails the request, and a repeated name keeps the last
	 * value.
	 */
	public static void setupTxProperties(Element txPropertiesElem) throws Exception {
		if (txPropertiesElem != null) {
			List prop = txPropertiesElem.getChildren("prop");
			if (prop != null) {
				Iterator ite = prop.iterator();
				while (ite.hasNext()) {
					Element propElem = (Element) ite.next();
					JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"),
							XMLUtils.getRequiredAttributeAsString(propElem, "value"));
				}
			}
		}
	}

	/**
	 * A cabecalho without a primary key gives a new state built from entity defaults; otherwise
	 * the stored header is cloned and the XML attributes applied on top.
	 */
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext serviceCtx, Element cabecalhoElem) throws Exception {

		PrePersistEntityState cabState = buildPrePersistState(cabecalhoElem, "CabecalhoNota");

		return incluirAlterarCabecalho(serviceCtx, cabState);
	}

	public BarramentoRegra incluirAlterarCabecalho(ServiceContext serviceCtx, PrePersistEntityState cabState)
			throws Exception {
		return incluirAlterarCabecalho((AuthenticationInfo) serviceCtx.getAutentication(), cabState);
	}

	/**
	 * Saves one header. An existing header is retotalled before the rule bus runs; a new header
	 * receives partner and payment-type defaults before creation. After the save, rateio, terms of
	 * agreement, the financial check and the operation type's dynamic rules run, and the returned
	 * bus carries the header PK, messages and releases.
	 */
	public BarramentoRegra incluirAlterarCabecalho(AuthenticationInfo autenticationInfo, PrePersistEntityState cabState)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<BigDecimal> lisNotas = new ArrayList<BigDecimal>();
		DynamicVO oldCabVO = null;
		// For an existing NUNOTA the stored header is loaded and registered as the unplugged old
		// VO so later code compares against pre-change values; if it is not found, oldCabVO stays
		// null and the financial check further down is skipped.
		if (cabState.getNewVO().asBigDecimal("NUNOTA") != null) {
			try {
				lisNotas.add(cabState.getNewVO().asBigDecimal("NUNOTA"));
				oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { cabState.getNewVO().asBigDecimal("NUNOTA") });
				JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
			} catch (FinderException e) {
			}
		}
		String sessaoNotas = null;
		try {
			// The note is registered in a notes session for the whole save; finalizaSessao in the
			// finally block ends it even when the save fails.
			sessaoNotas = CentralNotasUtil.registrarSessaoNotas(lisNotas);
			// Only edits go through this block: the status check on the old VO runs first and can
			// stop the edit, then detached values are repopulated before totals are computed.
			if (!cabState.isNew()) {
				ComercialUtils.validarStatusAlteracaoNFeNFSe(cabState.getOldVO());
				cabState.getDao().populateDeattachedValueObject(cabState.getNewVO(), null, false, false, false);
				
				// A null NUMNOTA is stored as zero.
				if (cabState.getNewVO().getProperty("NUMNOTA") == null) {
					cabState.getNewVO().setProperty("NUMNOTA", BigDecimal.ZERO);
				}

				// For operation types flagged DIGINFIMPORTA, totals are recomputed only when some
				// changed field is neither a custom AD_ field nor in the list below; e.g. changing
				// only OBSERVACAO and AD_X skips retotalling, while changing CODPARC forces it.
				boolean isTotalizarNota = true;
				if (cabState.getNewVO().asBoolean("TipoOperacao.DIGINFIMPORTA")) {
					List<String> camposSemRecalculo = Arrays.asList("NUMNOTA,SERIENOTA,OBSERVACAO,DTENTSAI,DTFATUR,DTNEG,CODCENCUS,CODNAT,CODPROJ,CODVEND,CODPARCTRANSP,QTDVOL,VOLUME,STATUSCTE,STATUSNFE"
							.split(","));
					isTotalizarNota = false;
					for (Object field : cabState.getModifingFields().keySet()) {
						String modField = (String) field;
						if (!modField.startsWith("AD_") && !camposSemRecalculo.contains(modField)) {
							isTotalizarNota = true;
							break;
						}
					}
				}
				if (isTotalizarNota) {
					ImpostosHelpper ih = new ImpostosHelpper();
					ih.carregarNota(cabState.getNewVO());
					// A change to VLRDESCSERV forces the ISS base to be recalculated.
					if (cabState.getModifingFields().containsKey("VLRDESCSERV"))
						ih.forcaRecalculoBaseISS(true);
					ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(
							cabState.getNewVO().asBigDecimal("NUNOTA"));
					// When the payment type changes and the old one had TIPJURO 'O', TIPTAXA 'U'
					// and a positive rate, that old rate is handed to totalisation through
					// setTaxaJurosAnterior.
					if (!cabState.isNew() && cabState.getModifingFields().isModifing("CODTIPVENDA")) {
						DynamicVO oldTpvVO = cabState.getOldVO().asDymamicVO("TipoNegociacao");
						if ("O".equals(oldTpvVO.asString("TIPJURO")) && oldTpvVO.asDouble("TAXAJURO") > 0
								&& "U".equals(oldTpvVO.asString("TIPTAXA"))) {
							paramTotalizarNota.setTaxaJurosAnterior(oldTpvVO.asDouble("TAXAJURO"));
						}
					}
					ih.totalizarNota(paramTotalizarNota);
					ih.salvarNota();
					// Reloads the new VO so the rule bus below sees the totals just saved.
					cabState.refreshNewVO(dwfEntityFacade);
				}
			}
			// Before-rules run on the state before it is persisted; after-rules run once the
			// entity exists.
			BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", autenticationInfo);
			bRegras.setState(cabState);
			bRegras.executeBefore(cabState);
			if (cabState.isNew()) {
				AuthenticationInfo authInfo = autenticationInfo;
				DynamicVO vo = cabState.getNewVO();
				// When the logged-in user is tied to a partner, the header is forced to that
				// partner, its contact and the partner's salesperson, whatever the XML said.
				if (authInfo.getCodParc() != null) {
					vo.setProperty("CODPARC", authInfo.getCodParc());
					vo.setProperty("CODCONTATO", authInfo.getCodContato());
					DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"Parceiro", new Object[] { vo.asBigDecimal("CODPARC") });
					vo.setProperty("CODVEND", parcVO.asBigDecimal("CODVEND"));
				}

				// A payment type of 0 is filled from the partner's suggested type, the sale
				// suggestion when ehVenda reports a sale and the entry one otherwise, skipping
				// movements T and Q; a suggestion of 0 or an unknown type leaves it at 0.
				if (vo.asInt("CODTIPVENDA") == 0) {
					DynamicVO topVO = ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER"));

					if ("T-Q".indexOf(topVO.asString("TIPMOV")) < 0) {
						DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
								"Parceiro", new Object[] { vo.asBigDecimal("CODPARC") });
						int codTipNegSugerido = parcVO.asInt(ComercialUtils.ehVenda(topVO.asString("TIPMOV"))
								? "ComplementoParc.SUGTIPNEGSAID"
								: "ComplementoParc.SUGTIPNEGENTR");
						DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(codTipNegSugerido));
						if (codTipNegSugerido > 0 && tpvVO != null) {
							vo.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
							vo.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
						}
					}
				}
				// New headers are created here and the entity is kept on the state, so the PK list
				// and later steps use it.
				PersistentLocalEntity entity = dwfEntityFacade.createEntity(cabState.getDao().getEntityName(),
						(EntityVO) vo);
				cabState.setEntity(entity);
			} else {
				cabState.getEntity().setValueObject((EntityVO) cabState.getNewVO());
			}
			bRegras.executeAfter(cabState);
			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			// Rateio and terms of agreement may change the VO, so it is written to the entity
			// again and reread before the financial step.
			ccn.inicializaNota(cabState.getNewVO());
			ccn.processaRateio();
			inicializaTermoAcordoNota(cabState.getNewVO());
			cabState.getEntity().setValueObject((EntityVO) cabState.getNewVO());
			DynamicVO newCabVO = (DynamicVO) cabState.getEntity().getValueObject();

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			// The financial check runs only for headers that existed before;
			// calcular.outros.impostos is forced off during it and removed in finally even on
			// error.
			centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
			if (oldCabVO != null) {
				try {
					JapeSessionContext.putProperty("calcular.outros.impostos", "false");
					centralFinanceiro.checarFinanceiro();
					centralFinanceiro.atualizaDadosFromNota(newCabVO);
				} finally {
					JapeSessionContext.removeProperty("calcular.outros.impostos");
				}
			}
			bRegras.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
			bRegras.addMensagem(centralFinanceiro.getMensagens());
			bRegras.getDadosBarramento().addPKEnvolvida((EntityPrimaryKey) cabState.getEntity().getPrimaryKey());

			// Dynamic rules configured for the header table on the portal header-save event run
			// with the operation type and note value; their release requests are merged into the
			// bus.
			RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB",
					RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_CABECALHO);

			regrasDinamicas.setPk1(newCabVO.asBigDecimal("NUNOTA"));
			regrasDinamicas.executarRegrasDaTop(newCabVO.asBigDecimal("CODTIPOPER"),
					newCabVO.asBigDecimalOrZero("VLRNOTA"));

			bRegras.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());

			return bRegras;
		} finally {
			CentralNotasUtil.finalizaSessao(sessaoNotas);
		}
	}

	/**
	 * Monta a resposta a parte de PK da nota, avisos e liberações
	 */
	public static void montaResultado(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao, ServiceContext serviceCtx)
			throws Exception {
		// Only the first involved PK is written, so an empty PK list fails at iterator().next();
		// warnings, releases, print requests and client events are appended only when non-empty.
		Element responseElem = serviceCtx.getBodyElement();

		Element pkElem = new Element("pk");
		Element avisosElem = new Element("avisos");

		// PK field descriptors give the element names and values are matched by position; e.g. an
		// item PK yields pk with NUNOTA and SEQUENCIA children.
		EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();

		Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();

		// Apenas a primeira PK envolvida é respondida
		EntityPrimaryKey key = pksEnvolvidas.iterator().next();

		for (int i = 0; i < fds.length; i++) {
			Element pkField = new Element(fds[i].getField().getName());
			pkField.addContent(key.getValues()[i].toString());
			pkElem.addContent(pkField);
		}

		// Não responde a PK da nota quando NAO_SOBRESCREVER_RESULTADO estiver ativo.
		if (!"true".equals(ServiceContext.getCurrent().getAttribute("NAO_SOBRESCREVER_RESULTADO"))) {

			// Skipped while confirmarDocumentosAuxiliares confirms linked documents, so their PK
			// does not replace the original note's PK in the response.
			responseElem.addContent(pkElem);
		}

		Iterator ite = dadosBarramento.getMensagens().iterator();
		while (ite.hasNext()) {
			Element msgElem = new Element("aviso");

			msgElem.addContent((String) ite.next());
			avisosElem.addContent(msgElem);
		}

		if (!dadosBarramento.getMensagens().isEmpty()) {
			responseElem.addContent(avisosElem);
		}

		if (!dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
			responseElem.addContent(LiberacaoAlcadaHelper
					.buildXMLLiberacoesPendentes(dadosBarramento.getLiberacoesSolicitadas()));
		}

		if (!dadosBarramento.getImpressoesSolicitadas().isEmpty()) {
			Element impressoes = ImpressaoSolicitada
					.buildImpressoesElementFromCollection(dadosBarramento.getImpressoesSolicitadas());
			// When the response already holds an element with the same name, the new print
			// requests are cloned into it instead of adding a second element.
			if (responseElem.getChild(impressoes.getName()) != null) {
				Element impressoesResponse = responseElem.getChild(impressoes.getName());
				Iterator<Element> ite1 = impressoes.getChildren().iterator();
				while (ite1.hasNext()) {
					Element elem = (Element) ite1.next().clone();
					impressoesResponse.addContent(elem.detach());
				}
			} else {
				responseElem.addContent(impressoes);
			}

		}
		// Client Events
		if (!dadosBarramento.getClientEvents().isEmpty()) {
			responseElem.addContent(ClientEvent.buildXMLClientEvents(dadosBarramento.getClientEvents()));
		}
	}

	public static PrePersistEntityState buildPrePersistState(Element xmlElem, String entityName) throws Exception {
		return buildPrePersistState(xmlElem, entityName, null);
	}

	/**
	 * With XML, the key is read from the element, the stored entity cloned into the new VO and the
	 * XML values applied; a missing key (PKNullElementError) means a new record from entity
	 * defaults, with oldVO and entity null. With modifiedVO, its own key and values are used and
	 * the XML is ignored. The source element is kept as property "source".
	 */
	public static PrePersistEntityState buildPrePersistState(Element xmlElem, String entityName, DynamicVO modifiedVO)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);

		DynamicVO newVO = null;
		DynamicVO oldVO = null;
		PersistentLocalEntity entity = null;

		try {
			EntityPrimaryKey key = (modifiedVO == null) ? dao.getPrimaryKeyFromXMLElement(xmlElem)
					: (EntityPrimaryKey) modifiedVO.getPrimaryKey();
			entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), key);

			oldVO = (DynamicVO) entity.getValueObject();
			newVO = modifiedVO == null ? oldVO.buildClone() : modifiedVO;

		} catch (PKNullElementError ignorado) {
			newVO = modifiedVO == null ? (DynamicVO) dao.getDefaultValueObjectInstance() : modifiedVO;
		}

		if (modifiedVO == null) {
			ValueObjectManager.getSingleton().updateValueObject(newVO, xmlElem, dao);
		}

		PrePersistEntityState pse = PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO,
				entity);

		pse.addProperty("source", xmlElem);

		return pse;
	}

	/**
	 * Service entry for saving items of note NUNOTA: expands an optional controles list into one
	 * item per control, applies partial-billing handling, publishes alternative kit components and
	 * raw-material quantities in the session, saves the items, rewrites progressive discounts,
	 * builds the response and records the order history.
	 */
	public void incluirAlterarItemNota(ServiceContext serviceCtx) throws Exception {
			
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();	
				
				setupContext(serviceCtx);
				
				Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				Element itensElem = XMLUtils.getRequiredChild(notaElem, "itens");
				
				//*****************TRATAMENTO DE LISTA************************
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				// With controles, only the first item is used as a template and one copy is made
				// per control with that control's qtd; the product must have TIPCONTEST 'S' or the
				// request fails.
				Element controles = notaElem.getChild("controles");
				if (controles != null) {
					Element item = itensElem.getChild("item");
					
					BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");
										
					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					
					DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
					if (!"S".equals(produtoVO.asString("TIPCONTEST"))) {
						throw new Exception(String.format("Produto %s - %s não tem controle de estoque por lista e não pode ser incluido atráves do facilitador.",
								new Object[] { codProd, produtoVO.asString("DESCRPROD") }));
					}
					
					// Grand total over all controls at the template's unit price, used later to
					// turn a value discount into a percentage; e.g. qtds 2 and 3 at 10.00 give
					// 50.00.
					BigDecimal vlrTotGeral = BigDecimal.ZERO;
					for (Object controle : controles.getChildren()) {
						Element newItem = (Element)item.clone();
						BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero((Element)controle, "qtd");
						vlrTotGeral = vlrTotGeral.add(qtdNeg.multiply(XMLUtils.getContentChildAsBigDecimal(newItem, "VLRUNIT")));
					}
					
					// Template items are removed so only the generated copies are saved.
					itensElem.removeChildren("item");
					
					boolean temAlgumItemParaIncluir = false;
					
					boolean ehTransferencia = "T".equals(cabVO.asString("TIPMOV"));										
					boolean isInsertion = XMLUtils.getAttributeAsBoolean(notaElem, "isInsertion");
					
					boolean paramTruncaVlrTotal = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
					boolean ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || cabVO.asBoolean("TipoOperacao.CUPOMFISCAL") || "A".equals(cabVO.asString("TipoOperacao.BASENUMERACAO"));
					
					for (Object controle : controles.getChildren()) {
						
						Element newItem = (Element)item.clone();
						
						BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero((Element)controle, "qtd");
						
						String strControle = XMLUtils.getAttributeAsString((Element)controle, "nome");
						
						codProd = XMLUtils.getContentChildAsBigDecimal(newItem, "CODPROD");					
						
						// Quantidade zero: remove o item existente com este controle
						if (qtdNeg.doubleValue() == 0.0D) {	
							// On edits, an existing item with this product and control is deleted;
							// when isInsertion is true a zero quantity is simply skipped.
							if (!isInsertion) {
								
								Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[] { nuNota, codProd, strControle }));
								
								
								if (!itensNota.isEmpty()) {
									
									PersistentLocalEntity persistentItemNota = (PersistentLocalEntity)itensNota.iterator().next();
									
									DynamicVO itemNotaVO = (DynamicVO)persistentItemNota.getValueObject();
									
									EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
									
									excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
									
								} 
							} 
						} else {
							temAlgumItemParaIncluir = true;
							BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(newItem, "SEQUENCIA");
							// When the template carries a sequence, an existing item with the same
							// product and control is reused: its taxes are reset through
							// limpaImpostos, the VO's tax values are copied into the XML and its
							// sequence replaces the template's; without a match the sequence is
							// blanked so a new item is created.
							if (sequencia != null) {

								Collection itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[] { nuNota, codProd, strControle }));
								
								if (!itensNota.isEmpty()) {
									
									DynamicVO itemVO = (DynamicVO)itensNota.iterator().next();
									CentralItemNota centralItemNota = new CentralItemNota();
									centralItemNota.inicializaNota(itemVO.asDymamicVO("CabecalhoNota"));
									centralItemNota.limpaImpostos(itemVO);
									
									///Limpar e recuperar os impostos do item 
									
									XMLUtils.setText(newItem.getChild("BASEIPI"), itemVO.asBigDecimal("BASEIPI"));
									XMLUtils.setText(newItem.getChild("ALIQIPI"), itemVO.asBigDecimal("ALIQIPI"));
									XMLUtils.setText(newItem.getChild("VLRIPI"), itemVO.asBigDecimal("VLRIPI"));
									XMLUtils.setText(newItem.getChild("BASEICMS"), itemVO.asBigDecimal("BASEICMS"));
									XMLUtils.setText(newItem.getChild("ALIQICMS"), itemVO.asBigDecimal("ALIQICMS"));
									XMLUtils.setText(newItem.getChild("VLRICMS"), itemVO.asBigDecimal("VLRICMS"));
									XMLUtils.setText(newItem.getChild("BASESUBSTIT"), itemVO.asBigDecimal("BASESUBSTIT"));
									XMLUtils.setText(newItem.getChild("VLRSUBST"), itemVO.asBigDecimal("VLRSUBST"));
									XMLUtils.setText(newItem.getChild("BASESTUFDEST"), itemVO.asBigDecimal("BASESTUFDEST"));
									XMLUtils.setText(newItem.getChild("VLRICMSUFDEST"), itemVO.asBigDecimal("VLRICMSUFDEST"));
									
									
									XMLUtils.setText(newItem.getChild("BASESTANT"), itemVO.asBigDecimal("BASESTANT"));
									XMLUtils.setText(newItem.getChild("CSOSN"), itemVO.asBigDecimal("CSOSN"));
									

									newItem.getChild("SEQUENCIA").setText(itemVO.asBigDecimal("SEQUENCIA").toString());
								} else {
									newItem.getChild("SEQUENCIA").setText("");
								} 
							} 

							newItem.getChild("QTDNEG").setText(qtdNeg.toString());
							newItem.getChild("CONTROLE").setText(strControle);
							
							if (ehTransferencia) {
								newItem.getChild("CONTROLEDEST").setText(strControle);
							}
							newItem.getChild("CONTROLEDEST").setText(strControle);
							
							// Total is quantity times unit price to 2 places, truncated for cupom
							// fiscal notes when com.impfiscal.trunca.vlrtot is on and rounded
							// otherwise; e.g. 3 × 1.005 = 3.015 becomes 3.01 when truncated.
							BigDecimal vlrTot = aplicarCasasDecimaisVlrTotal(qtdNeg.multiply(XMLUtils.getContentChildAsBigDecimal(newItem, "VLRUNIT")), ehCupomFiscal, paramTruncaVlrTotal);					
							newItem.getChild("VLRTOT").setText(vlrTot.toString());
							
							BigDecimal percDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "PERCDESC");
							
							// A percent discount wins: VLRDESC = total × PERCDESC / 100 to 2
							// places. Otherwise a value discount is spread by share: PERCDESC =
							// VLRDESC / grand total × 100, then VLRDESC is recomputed for this
							// line; e.g. VLRDESC 5 on grand total 50 gives 10%, so a 20.00 line
							// gets 2.00.
							if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0.0D) {
								newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());
							} else {
								BigDecimal vlrDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "VLRDESC");
								if (vlrDesc != null && vlrDesc.doubleValue() != 0.0D) {
									percDesc = BigDecimalUtil.getRounded(vlrDesc.divide(vlrTotGeral, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2);
									newItem.getChild("PERCDESC").setText(percDesc.toString());
									newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());
								} 
							} 
							itensElem.addContent(newItem);
						} 
					} 
					
					// Fails when every control had zero quantity, since nothing would be saved.
					if (!temAlgumItemParaIncluir) {
						throw new Exception("É necessário informar a quantidade de pelo menos um item.");
					}
				} 

				boolean novosItensAdicionados = false;
				// For notes that qualify for partial-billing changes, ItemFaturadoHelper processes
				// the items and reports whether it added new ones; if so a refresh client event is
				// sent after the response is built.
				if (ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
					
					ItemFaturadoHelper itemFaturadoAlterado = new ItemFaturadoHelper();
					
					novosItensAdicionados = itemFaturadoAlterado.processaItensFaturados(itensElem);
				} 

				boolean inicializaProdutos = XMLUtils.getAttributeAsBoolean(itensElem, "iniProdutos");
				
				// Session flags read by the item-saving code: forced raw-material insertion from
				// the itens attribute and use of alternative kit components.
				JapeSession.putProperty("ItemNota.forcar.insercao.mp", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(itensElem, "forcarInsercaoMp")));
				JapeSession.putProperty("br.com.meldaria.com.kit.usa.componentes.alternativos", Boolean.TRUE);

				// Alternative components are grouped by CODPROD into a map stored in the session
				// for kit processing; several components may share a product.
				Element componentesAlternativos = notaElem.getChild("COMPONENTESALTERNATIVOS");
				if (componentesAlternativos != null) {
					Map<BigDecimal, Collection<SuporteKitHelper.ComponenteAlternativo>> mapComponentes = new HashMap<BigDecimal, Collection<SuporteKitHelper.ComponenteAlternativo>>();
					
					for (Element componente : componentesAlternativos.getChildren("COMPONENTE")) {
						SuporteKitHelper.ComponenteAlternativo compAlt = new SuporteKitHelper.ComponenteAlternativo();
						compAlt.codProd = XMLUtils.getContentChildAsBigDecimal(componente, "CODPROD");
						compAlt.controle = XMLUtils.getContentChildAsString(componente, "CONTROLE");
						compAlt.codLocal = XMLUtils.getContentChildAsBigDecimal(componente, "CODLOCAL");
						compAlt.quantidade = XMLUtils.getContentChildAsBigDecimal(componente, "QTDUTILIZADA");

						Collection<SuporteKitHelper.ComponenteAlternativo> colComponentes = mapComponentes.get(compAlt.codProd);
						if (colComponentes != null) {
							colComponentes.add(compAlt);
							mapComponentes.put(compAlt.codProd, colComponentes);
						} else {
							colComponentes = new ArrayList<SuporteKitHelper.ComponenteAlternativo>();
							colComponentes.add(compAlt);
							mapComponentes.put(compAlt.codProd, colComponentes);
						} 
					} 
					
					JapeSession.putProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos", mapComponentes);
				} 

				// Raw-material quantities by product; a repeated CODPROD keeps the last QTDNEG.
				Element mpsElem = notaElem.getChild("mps");
				if (mpsElem != null) {
					
					Map<BigDecimal, BigDecimal> mps = new HashMap<BigDecimal, BigDecimal>();
					
					for (Element mpElem : mpsElem.getChildren("mp")) {
						
						BigDecimal codigoProduto = XMLUtils.getAttributeAsBigDecimal(mpElem, "CODPROD");						
						BigDecimal quantidadeNegociada = XMLUtils.getAttributeAsBigDecimal(mpElem, "QTDNEG");
						
						mps.put(codigoProduto, quantidadeNegociada);
					} 
					
					JapeSession.putProperty("ItemNota.inserir.mps", mps);
				} 				

				BarramentoRegra.DadosBarramento dadosBarramento = incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos);
				
				// Progressive discounts for one item sequence are replaced: existing rows are
				// deleted, then each child becomes a type 'D' row with ORDEM 1, 2, 3 in document
				// order.
				Element descProg = notaElem.getChild("descontoProgressivo");
				
				if (descProg != null) {
					BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(descProg, "SEQUENCIA");
					dwfEntityFacade.removeByCriteria(new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));

					int i = 1;

					for (Element descontoElem : descProg.getChildren()) {
						DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("DescontoProgressivo");
						vo.setProperty("NUNOTA", nuNota);
						vo.setProperty("SEQUENCIA", sequencia);
						vo.setProperty("ORDEM", new BigDecimal(i++));
						vo.setProperty("PERCENTUAL", XMLUtils.getRequiredContentAsBigDecimal(descontoElem));
						vo.setProperty("TIPO", "D");
						dwfEntityFacade.createEntity("DescontoProgressivo", (EntityVO)vo);
					} 
				} 

				// The response PK comes from the first item saved.
				EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				montaResultado(dadosBarramento, itemDAO, serviceCtx);
				
				if (novosItensAdicionados) {
					Element event = new Element("event");
					event.setAttribute("NUNOTA", nuNota.toString());
					serviceCtx.addClientEvent("br.com.meldaria.mgecom.central.itens.refresh.itens", event);
				} 

				HistoricoPedidoHelper.buildHistorico(nuNota, null);
			} finally {
				JapeSession.close(hnd);
			} 
		}

	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final ServiceContext serviceCtx, final Element itensElem, final boolean inicializaProdutos) throws Exception {
		return this.incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos, null);
	}

	/**
	 * Turns the XML items, or the given modified VOs, into entity states. For XML, decimal
	 * adjustment is applied to the fields named in ajustarCasasDecimais, request flags are copied
	 * onto each VO as transient properties, and an item carrying excluirProdSubstituido deletes
	 * that sequence instead of being saved.
	 */
	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final ServiceContext serviceCtx, final Element itensElem, final boolean inicializaProdutos, final Collection<DynamicVO> modifiedVOs) throws Exception {
		
		ArrayList itens = new ArrayList();
		
		if (modifiedVOs == null) {
	
			// Null when the itens element has no ajustarCasasDecimais attribute, which skips the
			// adjustment.
			Collection<String> campos = getCamposParaAjustarCasasDecimais(itensElem);
			CentralItemNota centralItemNota = null;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			
			for (Element itemElem : itensElem.getChildren("item")) {
				
				PrePersistEntityState itemNotaState = buildPrePersistState(itemElem, "ItemNota");
				
				DynamicVO itemVO = itemNotaState.getNewVO();
				if (campos != null) {
					if (centralItemNota == null) {
						centralItemNota = new CentralItemNota();
					}
					
					centralItemNota.inicializaNota(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD"));
					centralItemNota.ajustarCasasDecimais(itemVO, campos);
				} 
				// Lets the non-persistent control fields below be stored on the VO and read by
				// later steps.
				itemVO.setAceptTransientProperties(true);

				itemVO.setProperty("CODPRODPAIMP", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP"));
				// SEQPRODPAI and INFORMARPRECO are read from the itens element, so they apply to
				// every item of the request.
				itemVO.setProperty("SEQPRODPAI", XMLUtils.getAttributeAsBigDecimal(itensElem, "SEQPRODPAI"));
				itemVO.setProperty("INFORMARPRECO", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(itensElem, "INFORMARPRECO")));
				itemVO.setProperty("CALCULARDESCONTO", XMLUtils.getContentChildAsString(itemElem, "CALCULARDESCONTO"));
				itemVO.setProperty("MANTERVLRUNITINFORMADO", XMLUtils.getContentChildAsString(itemElem, "MANTERVLRUNITINFORMADO"));
				itemVO.setProperty("PRODUTOALTERNATIVO", XMLUtils.getContentChildAsString(itemElem, "PRODUTOALTERNATIVO"));
				itemVO.setProperty("INCLUIDOPELACONSULTAPRODUTO", XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPELACONSULTAPRODUTO"));

				itemVO.setProperty("XTEMPID", XMLUtils.getAttributeAsBigDecimal(itemElem, "XTEMPID"));

				// Items added from the product lookup on transfer notes may lose their unit price
				// (by parameter) and a zero origin location, leaving both to be derived later.
				if (itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO") && "T".equals(cabVO.asString("TIPMOV"))) {
					if (MGECoreParameter.getParameterAsBoolean("ignorar.preco.carrinho.movimentacao.interna")) {
						itemVO.setProperty("VLRUNIT", null);
					}
					
					if (itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0) {
						itemVO.setProperty("CODLOCALORIG", null);
					}
				}

				// Names the sequence of the item being replaced: that stored item is deleted and
				// this element is not added to the batch.
				BigDecimal excluirProdSubstituido = XMLUtils.getRequiredContentChildAsBigDecimal(itemElem, "excluirProdSubstituido");
				if (excluirProdSubstituido != null) {
					
					PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, excluirProdSubstituido });
				
					DynamicVO itemNotaVO = (DynamicVO)persistentItemNota.getValueObject();
					EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
					
					excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
					
					continue;
				} 
				itens.add(itemNotaState);
			} 
		} else {
			
			// Modified VOs keep their own keys and values; the XML-only flags above are not set on
			// them.
			for (DynamicVO itemVO : modifiedVOs) {
				PrePersistEntityState itemNotaState = buildPrePersistState(null, "ItemNota", itemVO);
				itemVO = itemNotaState.getNewVO();
				itemVO.setAceptTransientProperties(true);
				itens.add(itemNotaState);
			} 
		} 
		return incluirAlterarItem(nuNota, serviceCtx, itens, inicializaProdutos);
	}

	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final ServiceContext serviceCtx, final Collection itens, final boolean inicializaProdutos) throws Exception {
		AuthenticationInfo autentication = (AuthenticationInfo)serviceCtx.getAutentication();

		return incluirAlterarItem(nuNota, autentication, itens, inicializaProdutos);
	}

	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final AuthenticationInfo autentication, final Collection itens, final boolean inicializaProdutos) throws Exception {
		return incluirAlterarItem(nuNota, null, autentication, itens, inicializaProdutos);
	}

    /**
     * beforePrepare is called only when product initialisation runs for movements other than F,
     * after prices are set and before values are recalculated from QTDNEG; beforeSave is called
     * for every item after the before-rules, just before create or update.
     */
    public static interface ItemNotaCallBackExt extends ItemNotaCallBack {
        void beforePrepare(PrePersistEntityState itemNotaState) throws Exception;
        void beforeSave(PrePersistEntityState itemNotaState) throws Exception;
    }

    /**
     * Saves a batch of item states for one note. Each item gets header defaults, unit conversion,
     * product and price initialisation, the rule bus before and after, and the item dynamic rules;
     * after the loop the note is retotalled, discounts and rateio handled, the linked-financial
     * limit checked and the financial entries generated now or deferred. Returns the merged bus
     * data; a positive nuNotaDuplicada marks a note duplication.
     */
    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, BigDecimal nuNotaDuplicada, AuthenticationInfo autentication, Collection itens, boolean inicializaProdutos) throws Exception {
        String sessaoNotas = null;

        try {
            sessaoNotas = CentralNotasUtil.registrarSessaoNotas(Arrays.asList(nuNota));
            // Serialises concurrent item saves on the same note; the lock key is
            // CACHelper:incluirAlterarItem: followed by NUNOTA.
            TXLock.getSingleton().lockResource((new StringBuilder("CACHelper:incluirAlterarItem:")).append(nuNota).toString(), true);
            BarramentoRegra bRegrasItens = BarramentoRegra.build(this.getClass(), "regrasCAC.xml", autentication);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO oldCabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            // The header as it was before these items is registered as the old VO and kept in
            // oldCabVO for defaults and the final financial comparison.
            JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
            // Complement operations skip authority-release checks for the rest of the session.
            if ("S".equals(oldCabVO.asString("TipoOperacao.COMPLEMENTO"))) {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
            }

            ComercialUtils.validarStatusAlteracaoNFeNFSe(oldCabVO);
            // Read separately from oldCabVO; only its TipoOperacao and TIPMOV are used below.
            DynamicVO cabecalhoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            DynamicVO tipoOperacaoVO = cabecalhoVO.asDymamicVO("TipoOperacao");
            Iterator iterator;
            PrePersistEntityState itemNotaState;
            DynamicVO itemVO;
            // For currency operations the incoming unit, discount and total values in both
            // currencies are stored as *_OLD transient properties, zero when absent, before any
            // recalculation changes them.
            if (tipoOperacaoVO.asBoolean("OPERCOMMOEDA")) {
                iterator = itens.iterator();

                while(iterator.hasNext()) {
                    itemNotaState = (PrePersistEntityState)iterator.next();
                    itemVO = itemNotaState.getNewVO();
                    itemVO.setAceptTransientProperties(true);
                    itemVO.setProperty("VLRUNIT_OLD", itemVO.asBigDecimalOrZero("VLRUNIT"));
                    itemVO.setProperty("VLRDESC_OLD", itemVO.asBigDecimalOrZero("VLRDESC"));
                    itemVO.setProperty("VLRTOT_OLD", itemVO.asBigDecimalOrZero("VLRTOT"));
                    itemVO.setProperty("VLRUNITMOE_OLD", itemVO.asBigDecimalOrZero("VLRUNITMOE"));
                    itemVO.setProperty("VLRDESCMOE_OLD", itemVO.asBigDecimalOrZero("VLRDESCMOE"));
                    itemVO.setProperty("VLRTOTMOE_OLD", itemVO.asBigDecimalOrZero("VLRTOTMOE"));
                }
            }

            // Duplication mode when nuNotaDuplicada is positive; null or 0 means a normal save.
            boolean ehDuplicacaoNota = BigDecimalUtil.getValueOrZero(nuNotaDuplicada).compareTo(BigDecimal.ZERO) > 0;
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setDuplicandoNota(ehDuplicacaoNota);
            iterator = this.incluirAlterarListeners.iterator();

            while(iterator.hasNext()) {
                CACHelper.IncluirAlterarItemListener listener = (CACHelper.IncluirAlterarItemListener)iterator.next();
                listener.setCentralItemNota(centralItemNota);
                listener.beforeIncluirAlterar(oldCabVO, itens);
            }

            BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
            iterator = itens.iterator();

            // The loop body handles one item per pass; once the iterator is empty the note-level
            // finishing steps run and the method returns.
            while(true) {
                if (!iterator.hasNext()) {
                    // The whole note is totalised once after all items; discounts are validated
                    // only for non-complement notes already confirmed (STATUSNOTA 'L') when
                    // com.validar.nota.confirmada is on.
                    ImpostosHelpper impHelper = new ImpostosHelpper();
                    impHelper.totalizarNota(oldCabVO.asBigDecimal("NUNOTA"));
                    CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                    ccn.inicializaNota(impHelper.getNotaVO());
                    if (!"S".equals(impHelper.getNotaVO().asString("TipoOperacao.COMPLEMENTO"))) {
                        boolean paramValidarNotaConfirmada = (Boolean)MGECoreParameter.getParameter("com.validar.nota.confirmada");
                        if ("L".equals(impHelper.getNotaVO().asString("STATUSNOTA")) && paramValidarNotaConfirmada) {
                            ccn.validarDesconto(false, false);
                        }
                    }

                    // Rateio is skipped when a duplicated-note number is passed.
                    if (nuNotaDuplicada == null) {
                        ccn.processaRateio();
                    }

                    dadosBarramento.addMensagem(ccn.getMensagens());
                    dadosBarramento.addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());
                    impHelper.salvarNota();
                    DynamicVO newCabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                    // Throws when a P or O movement's total fell below the value already linked in
                    // the financial entries.
                    this.validarVinculoFinanceiro(newCabVO);
                    dadosBarramento.addMensagem(impHelper.getMensagens().getWarnings());
                    // Financial entries are handled only for notes with a payment type. With
                    // item-by-item generation off, only the first call creates the deferred task;
                    // later calls while it is pending change nothing, so the task uses the first
                    // call's header VOs and bus data.
                    if (newCabVO.asInt("CODTIPVENDA") != 0) {
                        if (this.gerarFinanceiroItemAItem) {
                            this.geraFinanceiroNota(nuNotaDuplicada, newCabVO, oldCabVO, dadosBarramento);
                        } else if (this.financeiroTardioTask == null) {
                            // financial generation is deferred to a task run later
                            final FinalWrapper<BigDecimal> fnuNotaDuplicada = new FinalWrapper(nuNotaDuplicada);
                            this.financeiroTardioTask = new Runnable() {
                                public void run() {
                                    try {
                                        CACHelper.this.geraFinanceiroNota((BigDecimal)fnuNotaDuplicada.getWrapperReference(), newCabVO, oldCabVO, dadosBarramento);
                                    } catch (Exception e) {
                                        throw new IllegalStateException(e);
                                    }
                                }
                            };
                        }
                    }

                    return dadosBarramento;
                }

                itemNotaState = (PrePersistEntityState)iterator.next();
                itemVO = itemNotaState.getNewVO();
                BigDecimal codProdutoPai = null;
                // Parent product and parent sequence for raw-material items are published per item
                // in the session; an item without the property resets them to null.
                if (itemVO.containsProperty("CODPRODPAIMP")) {
                    codProdutoPai = itemVO.asBigDecimal("CODPRODPAIMP");
                }

                JapeSession.putProperty("ItemNota.codigo.produto.pai.mp", codProdutoPai);
                BigDecimal seqProdPai = null;
                if (itemVO.containsProperty("SEQPRODPAI")) {
                    seqProdPai = itemVO.asBigDecimal("SEQPRODPAI");
                }

                JapeSession.putProperty("ItemNota.sequencia.produto.pai.mp", seqProdPai);
                // Executive defaults to the partner's assessor and salesperson to the header's
                // salesperson.
                if (itemVO.getProperty("CODEXEC") == null) {
                    itemVO.setProperty("CODEXEC", oldCabVO.asBigDecimal("Parceiro.CODASSESSOR"));
                }

                if (itemVO.getProperty("CODVEND") == null) {
                    itemVO.setProperty("CODVEND", oldCabVO.asBigDecimal("CODVEND"));
                }

                itemVO.setProperty("NUNOTA", nuNota);
                // Values arrive in the chosen unit and are converted to the standard unit before
                // any calculation; a nonzero QTDCONFERIDA is converted with the item's unit setup.
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
                if (itemVO.asDouble("QTDCONFERIDA") != 0.0D) {
                    ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
                    conversor.configurarPeloItemVO(itemVO);
                    conversor.converteCamposVo(itemVO, new String[]{"QTDCONFERIDA"}, null, true);
                }

                DynamicVO topVO = oldCabVO.asDymamicVO("TipoOperacao");
                centralItemNota.setAplicarDescontoUnidadesAlternativas(this.isAplicarDescontoUnidadesAlternativas());
                // Product initialisation returns the price info (unit price, discounts, cost,
                // table, location, lot, unit, usage) for this product, unit, location, lot and
                // sequence.
                CentralItemNota.ParamsInicializacaoProduto paramsInicializacaoProduto = new CentralItemNota.ParamsInicializacaoProduto();
                paramsInicializacaoProduto.codProd = itemVO.asBigDecimal("CODPROD");
                paramsInicializacaoProduto.codVol = itemVO.asString("CODVOL");
                paramsInicializacaoProduto.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
                paramsInicializacaoProduto.controle = itemVO.asString("CONTROLE");
                paramsInicializacaoProduto.nuNota = nuNota;
                paramsInicializacaoProduto.seqNota = itemVO.asBigDecimal("SEQUENCIA");
                paramsInicializacaoProduto.ignorarValidacaoPrecoZero = itemVO.containsProperty("IGNORARPRECOZERO");
                paramsInicializacaoProduto.chamadoPelaTela = itemVO.containsProperty("INCLUIDOPELACONSULTAPRODUTO") && itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO");
                ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(paramsInicializacaoProduto);
                // Checks the price table's currency against the operation type and header; the
                // same check runs again below for movements other than F.
                this.validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
                // Only with inicializaProdutos: movement F takes its price from cost
                // (USARPRECOCUSTO in R, E, G, M, V, L, Z, S) or from the raw-material query and
                // sets VLRTOT = VLRUNIT × QTDNEG; other movements take price, discount and
                // defaults from the initialisation result.
                if (inicializaProdutos) {
                    if ("F".equals(oldCabVO.asString("TIPMOV"))) {
                        if ("R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
                            // Cost is read for company 1 unless controla.custo.empresa makes it
                            // per company.
                            BigDecimal codEmp = BigDecimal.ONE;
                            if ((Boolean)MGECoreParameter.getParameter("controla.custo.empresa")) {
                                codEmp = itemVO.asBigDecimal("CODEMP");
                            }

                            itemVO.setProperty("VLRUNIT", ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), codEmp, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
                        } else {
                            JdbcWrapper jdbc = null;
                            NativeSql sqlMP;
                            ResultSet rs;
                            try {
                                jdbc = dwfEntityFacade.getJdbcWrapper();
                                sqlMP = new NativeSql(jdbc);
                                sqlMP.loadSql(this.getClass(), "CACHelper_queMateriaPrima.sql");
                                sqlMP.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));
                                sqlMP.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
                                // When prices are not per location, or not per lot, the matching
                                // filter and join are removed from the loaded SQL text before it
                                // runs; no row found gives a price of 0.
                                if ((Boolean)MGECoreParameter.getParameter("com.preco.por.local")) {
                                    sqlMP.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                                } else {
                                    StringUtils.replaceString("AND EXC.CODLOCAL = :CODLOCAL", "", sqlMP.getSqlBuf(), true);
                                    StringUtils.replaceString("AND ME.CODLOCAL = EXC.CODLOCAL", "", sqlMP.getSqlBuf(), true);
                                }

                                if ((Boolean)MGECoreParameter.getParameter("com.preco.por.controle")) {
                                    sqlMP.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
                                } else {
                                    StringUtils.replaceString("AND EXC.CONTROLE = :CONTROLE", "", sqlMP.getSqlBuf(), true);
                                    StringUtils.replaceString("AND ME.CONTROLE = EXC.CONTROLE", "", sqlMP.getSqlBuf(), true);
                                }

                                rs = sqlMP.executeQuery();
                                if (rs.next()) {
                                    itemVO.setProperty("VLRUNIT", rs.getBigDecimal("VLRVENDA"));
                                } else {
                                    itemVO.setProperty("VLRUNIT", BigDecimal.ZERO);
                                }
                            } finally {
                                JdbcWrapper.closeSession(jdbc);
                            }
                        }

                        itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")));
                    } else {
                        this.validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
                        // On duplication, a promotional discount from initialisation keeps its
                        // base, table and promotion fields; otherwise the copied discount minus
                        // its table part is kept, set to zero when negative or when the zeroing
                        // parameter is on, and the promotion fields are cleared. E.g. PERCDESC 12
                        // with PERCDESCTGFDES 5 keeps 7.
                        if (ehDuplicacaoNota) {
                            boolean temPercDescPui = BigDecimalUtil.getValueOrZero(pui.getPercDesc()).compareTo(BigDecimal.ZERO) != 0;
                            if (temPercDescPui) {
                                itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());
                                itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
                                itemVO.setProperty("NUPROMOCAO", pui.getNuPromocao());
                            } else {
                                pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC").subtract(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")));
                                if (pui.getPercDesc().doubleValue() < 0.0D || MGECoreParameter.getParameterAsBoolean("core.zerar.descontos.itens.duplicacao.nota")) {
                                    pui.setPercDesc(BigDecimal.ZERO);
                                }

                                itemVO.setProperty("PERCDESCBASE", BigDecimal.ZERO);
                                itemVO.setProperty("PERCDESCTGFDES", null);
                                itemVO.setProperty("NUPROMOCAO", null);
                            }
                        }

                        // Location, lot, unit, usage, cost, table, base price and list price come
                        // from initialisation, replacing the request's values; transfer items
                        // added from the lookup also get the location as destination.
                        itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
                        if (paramsInicializacaoProduto.chamadoPelaTela && "T".equals(cabecalhoVO.asString("TIPMOV"))) {
                            itemVO.setProperty("CODLOCALDEST", pui.getCodLocalOrig());
                        }

                        itemVO.setProperty("CONTROLE", pui.getControle());
                        itemVO.setProperty("CODVOL", pui.getCodVol());
                        // Usage precedence: the kit-substitution session value, then FORCEUSOPROD,
                        // then the initialisation result.
                        String usoProdSubstituicaoKit = (String)JapeSession.getProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao");
                        if (usoProdSubstituicaoKit != null) {
                            itemVO.setProperty("USOPROD", usoProdSubstituicaoKit);
                        } else if (itemVO.containsProperty("FORCEUSOPROD") && itemVO.getProperty("FORCEUSOPROD") != null) {
                            itemVO.setProperty("USOPROD", itemVO.getProperty("FORCEUSOPROD"));
                        } else {
                            itemVO.setProperty("USOPROD", pui.getUsoProd());
                        }

                        itemVO.setProperty("CUSTO", pui.getCusto());
                        itemVO.setProperty("NUTAB", pui.getNuTab());
                        itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                        itemVO.setProperty("VLRCUS", pui.getVlrCus());
                        // Captured before any default price is applied; it decides whether units
                        // are converted around the recalculation below.
                        boolean vlrUnitFoiInformado = itemVO.asBigDecimalOrZero("VLRUNIT").compareTo(BigDecimal.ZERO) != 0;
                        boolean informarPreco = false;

                        // INFORMARPRECO is read as a Boolean; an absent or unreadable value leaves
                        // it false.
                        try {
                            informarPreco = (Boolean)itemVO.getProperty("INFORMARPRECO");
                        } catch (Exception e1) {
                        }

                        DynamicVO prodVO;
                        if (!informarPreco) {
                            prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
                            String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
                            if (tipLancNotaProd == null) {
                                tipLancNotaProd = " ";
                            }

                            // Unless INFORMARPRECO, the default price replaces the request's when
                            // there is none, or when the product's TIPLANCNOTA is neither A nor U
                            // and the cart did not ask to keep it; e.g. blank TIPLANCNOTA with a
                            // typed 9.90 still gets the default price.
                            boolean podeInformarPrecoUnit = "A-U".indexOf(tipLancNotaProd) > -1;
                            // if set, keeps if previously set in carrinho
                            boolean manterVrlUnitInformadoPeloCarrinho = itemVO.containsProperty("MANTERVLRUNITINFORMADO") && itemVO.asBoolean("MANTERVLRUNITINFORMADO");
                            if (itemVO.getProperty("VLRUNIT") == null || !podeInformarPrecoUnit && !manterVrlUnitInformadoPeloCarrinho) {
                                itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
                            }

                            itemVO.setProperty("PERCDESC", pui.getPercDesc());
                        }

                        // With CALCULARDESCONTO, the typed price becomes a discount over the list
                        // price VLRCUS. With embedded IPI, the typed price is first divided by 1 +
                        // IPI rate and the ratio rounded to 2 places before ×100; otherwise
                        // rounded to 6 after ×100. E.g. VLRCUS 100, typed 90 gives 10; with 10%
                        // IPI and 2 price decimals, 90 / 1.1 = 81.82 gives 0.18, so 18.
                        if (itemVO.containsProperty("CALCULARDESCONTO") && itemVO.asBoolean("CALCULARDESCONTO") && itemVO.getProperty("VLRUNIT") != null) {
                            if (pui.isCalculaDesconto()) {
                                BigDecimal vlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
                                DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
                                DynamicVO tipoOperVO = cabVO.asDymamicVO("TipoOperacao");
                                prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
                                boolean temIpiEmbutido = false;
                                if (ImpostosHelpper.temIpiEmbutido(tipoOperVO, cabVO, prodVO)) {
                                    try {
                                        DynamicVO aliquotaIPIVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{prodVO.asBigDecimal("CODIPI")});
                                        vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
                                        temIpiEmbutido = true;
                                    } catch (FinderException e1) {
                                    }
                                }

                                // The unit price becomes the list price and the discount carries
                                // the difference; a zero list price gives a zero discount.
                                itemVO.setProperty("VLRUNIT", pui.getVlrCus());
                                BigDecimal vlrPercDesc = BigDecimal.ZERO;
                                if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0.0D) {
                                    if (temIpiEmbutido) {
                                        vlrPercDesc = pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX);
                                        vlrPercDesc = BigDecimalUtil.getRounded(vlrPercDesc, 2);
                                        vlrPercDesc = vlrPercDesc.multiply(BigDecimalUtil.CEM_VALUE);
                                    } else {
                                        vlrPercDesc = BigDecimalUtil.getRounded(pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 6);
                                    }
                                }

                                itemVO.setProperty("PERCDESC", vlrPercDesc);
                            } else {
                                BigDecimal vlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
                                itemVO.setProperty("VLRUNIT", vlrUnit);
                            }
                        }

                        // When no price was typed, the VO is switched to the alternative unit for
                        // the recalculation and back afterwards; a typed price is recalculated in
                        // the standard unit.
                        if (!vlrUnitFoiInformado) {
                            UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
                        }

                        if (this.itemNotaCallBack instanceof CACHelper.ItemNotaCallBackExt) {
                            ((ItemNotaCallBackExt)this.itemNotaCallBack).beforePrepare(itemNotaState);
                        }

                        // Recalculates dependent values as if QTDNEG had just been edited to its
                        // current value.
                        centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, nuNota);
                        if (!vlrUnitFoiInformado) {
                            UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
                        }
                    }
                }

                bRegrasItens.executeBefore(itemNotaState);
                if (this.itemNotaCallBack instanceof CACHelper.ItemNotaCallBackExt) {
                    ((ItemNotaCallBackExt)this.itemNotaCallBack).beforeSave(itemNotaState);
                }

                // New items are created, existing ones updated from the new VO; the resulting PK
                // goes into the bus for the response.
                if (itemNotaState.isNew()) {
                    PersistentLocalEntity entity = dwfEntityFacade.createEntity(itemNotaState.getDao().getEntityName(), (EntityVO)itemNotaState.getNewVO());
                    itemNotaState.setEntity(entity);
                } else {
                    itemNotaState.getEntity().setValueObject((EntityVO)itemNotaState.getNewVO());
                }

                EntityPrimaryKey newVoPk = (EntityPrimaryKey)itemNotaState.getEntity().getPrimaryKey();
                bRegrasItens.getDadosBarramento().addPKEnvolvida(newVoPk);
                // In duplication, the source item's PK (NUNOTAORIGDUP, SEQUENCIAORIGDUP) is mapped
                // to the new PK when both are positive.
                if (BigDecimalUtil.getValueOrZero(nuNotaDuplicada).longValue() > 0L && itemVO.containsProperty("NUNOTAORIGDUP") && itemVO.containsProperty("SEQUENCIAORIGDUP") && itemVO.asLong("NUNOTAORIGDUP") > 0L && itemVO.asInt("SEQUENCIAORIGDUP") > 0) {
                    EntityPrimaryKey pkOrig = new EntityPrimaryKey(new Object[]{itemVO.asBigDecimal("NUNOTAORIGDUP"), itemVO.asBigDecimal("SEQUENCIAORIGDUP")});
                    bRegrasItens.getDadosBarramento().setPkOrigemPkDestino(pkOrig, newVoPk);
                }

                bRegrasItens.executeAfter(itemNotaState);
                // Item dynamic rules run with the header's operation type and the item total; each
                // item's bus data is merged into the result and the bus reset so the next item
                // starts empty.
                RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_ITEM);
                regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
                regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
                regrasDinamicas.executarRegrasDaTop(oldCabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
                bRegrasItens.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());
                dadosBarramento.addDadosBarramento(bRegrasItens.getDadosBarramento());
                bRegrasItens.reset();
                if (this.itemNotaCallBack != null) {
                    this.itemNotaCallBack.afterSave(itemNotaState);
                }
            }
        } finally {
            CentralNotasUtil.finalizaSessao(sessaoNotas);
        }
    }

	/**
	 * Geracao do financeiro da nota.
	 */
	private void geraFinanceiroNota(BigDecimal nuNotaDuplicada, DynamicVO newCabVO, DynamicVO oldCabVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
		// When duplicating, the financial comparison uses the duplicated note's header instead of
		// this note's old header; other taxes are disabled during the check and the property
		// removed afterwards.
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (BigDecimalUtil.getValueOrZero(nuNotaDuplicada).intValue() > 0) {
			DynamicVO notaDuplicadaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaDuplicada);
			centralFinanceiro.inicializaNota(newCabVO, notaDuplicadaVO);
		} else {
			centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
		}
		try {
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");
			centralFinanceiro.checarFinanceiro();
		} finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
		}
		dadosBarramento.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
		dadosBarramento.addMensagem(centralFinanceiro.getMensagens());
	}

	/**
	 * Runs the deferred financial generation at most once per successful run; the task wraps
	 * errors in IllegalStateException, and because the field is cleared only after run returns, a
	 * failed run leaves the task in place. No pending task means nothing happens.
	 */
	public void gerarFinanceiroTardio() throws Exception {
		if (financeiroTardioTask != null) {
			financeiroTardioTask.run();

			// Evitar executar mais de uma vez
			financeiroTardioTask = null;
		}
	}

	/**
	 * Valida a tabela de preço que foi associada à TOP. Lança uma exceção caso
	 * seja detectada alguma inconsistência entre a configuração da TOP, a
	 * configuração da tabela de preço e a moeda do cabeçalho da nota
	 * 
	 * @param nuNota
	 *            NUNOTA do cabeçalho. Quando nulo, nada é validado.
	 * @param nutab
	 *            NUTAB da tabela de preço. Pode ser null para nutab inexistente.
	 */
	public void validarTabelaDePrecoEmMoeda(EntityFacade dwfEntityFacade, BigDecimal nuNota, DynamicVO topVO, BigDecimal codProd, BigDecimal nutab) throws Exception {
		// Se a TOP não estiver configurada para considerar o preço de venda,
		// então nem tentamos validar:
		if ("P".equals(topVO.asString("USARPRECOCUSTO")) && nuNota != null) {

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			// Only for USARPRECOCUSTO 'P' with a note: a null nutab or a table that cannot be
			// found ends the check without error.
			if (nutab != null) {
				DynamicVO tabelaPrecoVO;
				try {
					tabelaPrecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", new Object[] { nutab });
				} catch (FinderException e) {
					return;
				}
				DynamicVO nomeTabelasPrecoVO = tabelaPrecoVO.asDymamicVO("NomeTabelasPreco");
				DynamicVO moeCabVO = cabVO.asDymamicVO("Moeda");
				DynamicVO moeNtaVO = nomeTabelasPrecoVO.asDymamicVO("Moeda");
				String mensagem = "";
				
				// Fails when the table's currency code has no Moeda record.
				if(moeNtaVO == null) {
					mensagem = new StringBuilder("Configuração incoerente: Moeda não encontrada.\n"
							+"Verifique se a moeda ")
						.append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA"))
						.append(" está configurada na tela Valores de Moeda.")
						.toString();
					throw new Exception(mensagem);
				}

				// Currency operation: the table currency must be nonzero and equal to the header's
				// currency. Otherwise the table currency must be 0; e.g. an operation type without
				// OPERCOMMOEDA and a table in currency 2 fails.
				if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
					if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) == 0) {
						mensagem = new StringBuilder("Configurações incoerentes:\nA TOP ")
							.append(topVO.asBigDecimal("CODTIPOPER"))
							.append(" possui a marcação 'Operação em Moeda'")
							.append(" mas fora encontrada a moeda ")
							.append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA"))
							.append(" - ")
							.append(moeNtaVO.asString("NOMEMOEDA"))
							.append(" na tabela de preço ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODTAB"))
							.append(" - ")
							.append(nomeTabelasPrecoVO.asString("NOMETAB"))
							.append(". É necessário informar uma moeda diferente da moeda 0 na tabela de preço mencionada ou a TOP não deve ser ")
							.append(" uma operação em moeda.").toString();
						// Messages that embed table and currency names are passed through
						// htmlScape before being thrown.
						throw new Exception(StringUtils.htmlScape(mensagem));
					} else if (cabVO.asBigDecimalOrZero("CODMOEDA").compareTo(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
						mensagem = new StringBuilder("Configurações incoerentes:\nEncontrado um valor unitário para o item especificado na moeda ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODMOEDA"))
							.append(" - ")
							.append(moeNtaVO.asString("NOMEMOEDA"))
							.append(" através da tabela de preço ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODTAB"))
							.append(" - ")
							.append(nomeTabelasPrecoVO.asString("NOMETAB"))
							.append(", mas a moeda ")
							.append(cabVO.asBigDecimal("CODMOEDA"))
							.append(" - ")
							.append(moeCabVO.asString("NOMEMOEDA"))
							.append("foi encontrada neste cabeçalho. ")
							.append("As moedas devem ser as mesmas.").toString();
						throw new Exception(StringUtils.htmlScape(mensagem));
					}
				} else {
					if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
						mensagem = new StringBuilder("Configurações incoerentes:\nA TOP ")
							.append(topVO.asBigDecimal("CODTIPOPER"))
							.append(" não possui a marcação 'Operação em Moeda'")
							.append(" mas fora encontrada a moeda ")
							.append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA"))
							.append(" - ")
							.append(moeNtaVO.asString("NOMEMOEDA"))
							.append(" na tabela de preço ")
							.append(nomeTabelasPrecoVO.asBigDecimal("CODTAB"))
							.append(" - ")
							.append(nomeTabelasPrecoVO.asString("NOMETAB"))
							.append(".")
							.append("\nNeste caso, a moeda informada na tabela de preço deve ser a moeda 0 ou a TOP deve possuir a marcação ")
							.append(" 'Operação em Moeda'. Alternativamente, a opção 'Preço de Venda' não deve estar selecionada no campo 'Usar como Preço' na TOP.")
							.toString();
						throw new Exception(StringUtils.htmlScape(mensagem));
					}
				}
			}
		}
	}

	/**
	 * Only for P or O movements with linked-order financials enabled: rereads the header and
	 * compares VLRNOTA with the VLRVINC from the linked-values query; e.g. a total of 80 against
	 * 100 already linked throws. No row counts as zero.
	 */
	private void validarVinculoFinanceiro(DynamicVO newCabVO) throws Exception {
		boolean habVincPedFin = (Boolean) MGECoreParameter.getParameter("utiliza.vinculos.pedido.no.financeiro");
		if ("P-O".indexOf(newCabVO.asString("TipoOperacao.TIPMOV")) >= 0 && habVincPedFin) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { newCabVO.asBigDecimal("NUNOTA") });
				BigDecimal vlrNota = cabVO.asBigDecimal("VLRNOTA");

				NativeSql sqlValorVinculos = new NativeSql(jdbc);
				sqlValorVinculos.loadSql(ItemFaturadoHelper.class, "ItemFaturadoHelper_queValorVinculados.sql");
				sqlValorVinculos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				BigDecimal vlrVinculo = BigDecimalUtil.ZERO_VALUE;
				ResultSet rsValorVinculo = sqlValorVinculos.executeQuery();
				if (rsValorVinculo.next()) {
					vlrVinculo = BigDecimalUtil.getValueOrZero(rsValorVinculo.getBigDecimal("VLRVINC"));
				}
				rsValorVinculo.close();

				if (vlrNota.doubleValue() < vlrVinculo.doubleValue()) {
					throw new Exception("Valor do pedido não pode ser menor que o valor vinculado!");
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Service returning the default item data for a product as typed on screen: reads the NOTA
	 * attributes, resolves the price table from the service type when given, runs product
	 * initialisation and writes the price info as NOTA, plus PRODUTO and REFERENCIA elements when
	 * the product uses control or reference.
	 */
	public void inicializaProdutoItemNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "NUNOTA");
			String codVol = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(notaElem, "CODVOL"));
			BigDecimal codProduto = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODPROD");
			BigDecimal codProdutoPaiMP = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODPRODPAIMP");
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(notaElem, "CODLOCALORIG"));
			String controle = XMLUtils.getAttributeAsString(notaElem, "CONTROLE", true);
			BigDecimal codTpa = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTPA");
			BigDecimal vlrUnit = XMLUtils.getAttributeAsBigDecimal(notaElem, "VLRUNIT");
			boolean fMP = XMLUtils.getAttributeAsBoolean(notaElem, "EHMATERIAPRIMA");
			String nrSerieReserva = XMLUtils.getAttributeAsString(notaElem, "NRSERIERESERVA");
			BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODVEND");
			XMLUtils.getAttributeAsBigDecimal(notaElem, "NUTAB");

			CentralItemNota centralItemNota = new CentralItemNota();
			centralItemNota.setCodProdutoPaiMP(codProdutoPaiMP);

			BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTAB");
			// A service type (CODTPA) overrides any CODTAB sent in the request.
			if (codTpa != null) {
				// Buscando a tabela de preço através do tipo de atendimento
				DynamicVO tipoAtendimentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoAtendimento",
						codTpa);
				codTab = tipoAtendimentoVO.asBigDecimal("CODTAB");
			}

			CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
			params.codProd = codProduto;
			params.codVol = codVol;
			params.codLocal = codLocal;
			params.controle = controle;
			params.nuNota = nuNota;
			params.codTab = codTab;
			params.chamadoPelaTela = true;
			params.fMP = fMP;
			params.nrSerieReserva = nrSerieReserva;
			params.codVend = codVend;
			// Zero prices are tolerated only when kits are not independent and the kit support
			// reports so for this note.
			params.ignorarValidacaoPrecoZero = !KitIndependenteHelper.isKitIndependente()
					&& SuporteKitHelper.isIgnorarValidacaoPrecoZeroMateriaPrima(nuNota);

			ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);
			// A positive typed price either becomes the unit price or, when the product computes
			// discount, the list price is returned with the percentage that reaches the typed
			// price, also stored as the table-discount part; e.g. list 50, typed 45 gives 10.
			if (vlrUnit != null && vlrUnit.doubleValue() > 0) {
				if (pui.isCalculaDesconto()) {
					// Caso calcule desconto, manda o preço do produto, com o
					// valor de desconto recalculado
					pui.setVlrUnit(pui.getVlrCus());
					BigDecimal vlrPercDesc = BigDecimal.ZERO;
					if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0) {
						vlrPercDesc = BigDecimalUtil.getRounded(pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX)
								.multiply(BigDecimalUtil.CEM_VALUE), 6);
					}
					pui.setPercDesc(vlrPercDesc);
                    // Gravação também do desconto no TGFDES
                    pui.setPercDescTGFDES(vlrPercDesc);
				} else {
					pui.setVlrUnit(vlrUnit);
				}
			}
			pui.setProdutoAlternativo("S".equals(XMLUtils.getAttributeAsString(notaElem, "PRODUTOALTERNATIVO")) ? "S" : "N");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			cabVO.asDymamicVO("TipoOperacao");

			// Renames two fields of the price info in the XML output.
			Map<String, String> nameExceptions = new HashMap<String, String>();
			nameExceptions.put("decQtd", "Produto_DECQTD");
			nameExceptions.put("decVlr", "Produto_DECVLR");
			serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(pui, "NOTA", nameExceptions));
			if (centralItemNota.utilizaControle()) {
				serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(centralItemNota.getProdInfo(), "PRODUTO"));
			}

			if (centralItemNota.utilizaProdutoPorReferencia()) {
				Map infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(codProduto);
				Element refElem = new Element("REFERENCIA");
				XMLUtils.addAttributeElement(refElem, "referencia", infoProduto.get("REFERENCIA"));
				XMLUtils.addAttributeElement(refElem, "refforn", infoProduto.get("REFFORN"));
				XMLUtils.addAttributeElement(refElem, "descricao", infoProduto.get("DESCRICAO"));
				serviceCtx.getBodyElement().addContent(refElem);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirmar a nota.
	 */
	public FinalWrapper confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras) throws Exception {
		return confirmarNota(nuNota, bRegras, true);
	}

	/**
	 * Opens a session with the web-order flag and user context, confirms the note (inside a
	 * redoable transaction with a row lock when execAndCommit is true, directly otherwise) and
	 * then confirms linked complement and return documents. Returns a wrapper holding the header
	 * state.
	 */
	public FinalWrapper confirmarNota(BigDecimal nuNota, BarramentoRegra bRegras, boolean execAndCommit) throws Exception {
		JapeSession.SessionHandle hnd = null;

		FinalWrapper cabState = new FinalWrapper();
		try {
			hnd = JapeSession.open();

			JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web", isPedidoWeb());

			ServiceContext serviceCtx = ServiceContext.getCurrent();
			setupContext(serviceCtx);

			if (execAndCommit) {
				cabState.setWrapperReference(confirmarNota(hnd, nuNota, bRegras));
			} else {
				cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
			}

			confirmarDocumentosAuxiliares(nuNota, bRegras, execAndCommit, hnd);
		} finally {
			JapeSession.close(hnd);
		}

		return cabState;
	}

	/**
	 * Before each redo the rule bus is reset, so messages and releases from the failed attempt do
	 * not accumulate; the note row is locked before confirming.
	 */
	private PrePersistEntityState confirmarNota(final JapeSession.SessionHandle hnd, final BigDecimal nuNota, final BarramentoRegra bRegras)
			throws Exception {
		final FinalWrapper<PrePersistEntityState> cabState = new FinalWrapper();
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
			public void doWithTx() throws Exception {
				hnd.setTxBeforeRedoAction(new Runnable() {
					@Override
					public void run() {
						bRegras.reset();
					}
				});
				LockTableUtils.lockNotaBD(nuNota);
				cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
			}
		});
		return (PrePersistEntityState) cabState.getWrapperReference();
	}

	/**
	 * Confirma, se configurado em sua Top de conferência, pedidos de complementação que seja gerado através da nota atual
	 * ou Nota de Devolução.
	 */
	private void confirmarDocumentosAuxiliares(BigDecimal nuNotaOrigem, BarramentoRegra bRegras, boolean execAndCommit, JapeSession.SessionHandle hnd)
			throws Exception {
		// Acts only when the origin note is confirmed (STATUSNOTA 'L') and its operation type has
		// a conference setup and the note a conference header. The complementary order and the
		// return note are each confirmed through processarConfirmacao when not yet confirmed and
		// the setup asks for it; the response PK is suppressed meanwhile and the flag set to
		// "false" at the end, and errors are rethrown with the document number.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaOrigem });
		if ("L".equals(cabOrigemVO.asString("STATUSNOTA"))) {
			DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");
			DynamicVO configuracaoConfVO = topVO.asDymamicVO("ConfiguracaoConferencia");
			if (configuracaoConfVO == null) {
				return;
			}
			
			DynamicVO conferenciaVO = cabOrigemVO.asDymamicVO("CabecalhoConferencia");
			if (conferenciaVO == null) {
				return;
			}
			try {
				if (conferenciaVO.asBigDecimalOrZero("NUPEDCOMP").compareTo(BigDecimal.ZERO) != 0) {
					DynamicVO pedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") });
					if (!"L".equals(pedidoComplementarVO.asString("STATUSNOTA"))
							&& "S".equals(configuracaoConfVO.asString("PEDCOMPLCONFIRMADO"))) {
						ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");
						processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
					}
				}
			} catch (Exception e) {
				throw new Exception("Erro ao confirmar o pedido complementar " + conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") + ".\n" + e.getMessage());
			}

			try {
				if (conferenciaVO.asBigDecimalOrZero("NUNOTADEV").compareTo(BigDecimal.ZERO) != 0) {
					DynamicVO notaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { conferenciaVO.asBigDecimalOrZero("NUNOTADEV") });
					if (!"L".equals(notaDevolucaoVO.asString("STATUSNOTA"))
							&& "S".equals(configuracaoConfVO.asString("NOTADEVCONFIRMADA"))) {
						ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");

						processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
					}
				}
			} catch (Exception e) {
				throw new Exception("Erro ao confirmar a nota de devolução " + conferenciaVO.asBigDecimalOrZero("NUNOTADEV") + ".\n" + e.getMessage());
			} finally {
				ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "false");
			}
		}
	}

	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino, String serie, String tipMov, 
		String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai)
		throws Exception
	{
		return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest, dtEntSai, hrEntSai, false, false);
	}

	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino, String serie, String tipMov, 
		String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai, 
		boolean faturandoNaConfirmacao)
		throws Exception
	{
		return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest, dtEntSai, hrEntSai, 
			faturandoNaConfirmacao, false);
	}

	/**
	 * Bills one order into a single note with the destination operation type, series and dates;
	 * when billing during confirmation the in-stock and leave-pending options are set. Returns the
	 * first NUNOTA generated, or the input NUNOTA when none was generated.
	 */
	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino, String serie, String tipMov, 
		String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai, 
		boolean faturandoNaConfirmacao, boolean ehWizardFaturamento)
		throws Exception
	{
		CentralFaturamento centralFat = new CentralFaturamento();

		CentralFaturamento.ConfiguracaoFaturamento cfgFat = centralFat.getConfiguracaoFaturamento();
		cfgFat.setCodTipOper(codTipOperDestino);
		cfgFat.setSerie(serie);
		cfgFat.setTipMov(tipMov);
		cfgFat.setTipMovDest(tipMovDest);     
		cfgFat.setUsaTopDestino(usaTopDest);      
		cfgFat.setDtEntSai(dtEntSai);
		cfgFat.setUmaNotaPorPedido(true);
		
		cfgFat.setUmaNota(true);
		cfgFat.setEhWizardFaturamento(ehWizardFaturamento);

		if (faturandoNaConfirmacao)
		{
			cfgFat.setFaturaEmEstoque(true);
			cfgFat.setDeixarItemPendente(true);
		}
		
		if (hrEntSai != null)
			cfgFat.setHrEntSai(hrEntSai);
				
		centralFat.setConfiguracaoFaturamento(cfgFat);

		Set<BigDecimal> setNunota = centralFat.fatura1(nuNota, jdbc);

		// Para retornar a NUNOTA do documento gerado no faturamento
		if (setNunota != null && setNunota.size() > 0)
		{
			nuNota = setNunota.iterator().next();
		}

		return nuNota;

	}

	/**
	 * Post-confirmation steps: transmits the electronic document, reloads the header, runs billing
	 * and purchase-request actions, generates shipping notes for non-electronic notes, flags
	 * optional printing, offers portal write-off when no release is pending, writes EDI files for
	 * approved documents and builds the response from the header state's DAO.
	 */
	public void processarNotaConfirmada(BigDecimal nuNota, BarramentoRegra bRegras, 
		final FinalWrapper cabState)
		throws Exception
	{
		EntityFacade dwfEntityFacade;
			
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",  new Object[] { nuNota });
			
			// Transmission can change the note's status fields, hence the reload right after.
			transmiteDocumento(cabVO, bRegras.getDadosBarramento());			
			
			// Recarrega a nota após a transmissão
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nuNota });
			
			ServiceContext serviceCtx = ServiceContext.getCurrent();
			try
			{
				Collection<String> mensagens = executarAposConfirmacao(hnd, bRegras.getDadosBarramento(), cabVO, serviceCtx, false);
				Iterator<String> ite = mensagens.iterator();
				while(ite.hasNext())
				{
					bRegras.addMensagem(ite.next());
				}
				
				if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO))
				{
					// Nota de Remessa
					new NotaRemessaHelper().gerarNotasRemessa(Arrays.asList(nuNota));
				}
			}
			catch (SolicitacaoCompraException e)
			{
				// A purchase-request failure becomes a warning instead of failing the
				// confirmation.
				bRegras.addMensagem(e.getMessage());
			}
			
			if (bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null 
					&& ((Boolean) bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")))
			{
				serviceCtx.getBodyElement().addContent(new Element("impressaoOpcional").setAttribute("valor", "true"));
			}
			
			BarramentoRegra.DadosBarramento dadosBarramento = bRegras.getDadosBarramento();
			if (dadosBarramento.getLiberacoesSolicitadas().isEmpty())
			{
				buildEventBaixaPeloPortalFrom(cabVO, serviceCtx);
			}
			
			boolean ehNFeOuNFSeAprovada = ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSEAprovada(cabVO);
			if (ehNFeOuNFSeAprovada)
			{
				Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<BigDecimal>();
				lisNotasSelecionadas.add(nuNota);
				gerarArquivoEDI(lisNotasSelecionadas, serviceCtx);
			}
			
			montaResultado(dadosBarramento, ((PrePersistEntityState) cabState.getWrapperReference()).getDao(), serviceCtx);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx) throws Exception
	{
		this.gerarArquivoEDI(lisNotasSelecionadas, ctx, Boolean.FALSE);
	}

	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx, Boolean validarConfiguracao) throws Exception
	{
		GeracaoEDIHelper helper = null;
		Element avisos = ctx.getBodyElement().getChild("avisos");
		if (avisos == null)
		{
			avisos = new Element("avisos");
		}
		else
		{
			avisos.detach();
		}
		
		for (BigDecimal nuNota : lisNotasSelecionadas)
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",  new Object[] { nuNota });
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			String path = topVO.asString("CAMGEREDICONF");
			BigDecimal layout = topVO.asBigDecimal("CODREMEDI");
			boolean ehNotaNormal = !ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO);
			boolean ehNFeOuNFSeAprovada = ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSEAprovada(cabVO);
			File destino = null;
			if (!BigDecimalUtil.isEmpty(layout) && !StringUtils.isEmpty(path) && (ehNotaNormal || ehNFeOuNFSeAprovada))
			{
				try
				{
					if (path.toUpperCase().startsWith("REPO://"))
					{
						destino = SWRepositoryUtils.getFile(path.substring(5));
					}
					else
					{
						destino = new File(path);
					}
					
					if (!destino.isDirectory())
					{
						throw new Exception("Diretório inválido ou não existe: " + path);
					}
					
					if (helper == null)
					{
						helper = new GeracaoEDIHelper();
					}
					
					File arquivoGerado = helper.gerarArquivo(nuNota, layout);
					
					FileUtils.copyFileToDirectory(arquivoGerado, destino);
					arquivoGerado.delete();

					String msg = String.format("Arquivo EDI gerado com sucesso para o Nro Único %s em: %s\\%s", nuNota, destino, arquivoGerado.getName());
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
				catch (Exception e)
				{
					String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: %s", nuNota, e.getMessage()); 
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
			}
			
			// With validarConfiguracao, a warning is added only when both layout and path are
			// missing; one of the two missing gives none.
			if (validarConfiguracao && (BigDecimalUtil.isEmpty(layout) && StringUtils.isEmpty(path)))
			{
				String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: TOP não está configurada para gerar arquivo EDI.", nuNota); 
				avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
			}
		}
		
		if (!avisos.getChildren().isEmpty())
		{
			ctx.getBodyElement().addContent(avisos);
		}
	}

	/**
	 * Runs in a transaction: when no release is pending and the operation type bills in-stock
	 * items on confirmation, either sends a client event for the preparation popup or bills
	 * directly to the destination type; then creates a purchase request when SOLCOMPRA is 'S'.
	 * Returns the messages for the caller to add.
	 */
	public static Collection<String> executarAposConfirmacao(JapeSession.SessionHandle hnd, final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, 
		final ServiceContext serviceCtx, final boolean tentaFaturar) throws Exception
	{
		final Collection<String> mensagens = new ArrayList<String>();
		hnd.execWithTX(new JapeSession.TXBlock()
		{
			@Override
			public void doWithTx() throws Exception
			{
				JdbcWrapper jdbc = null;
				try
				{
					DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
					BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

					if (dadosBarramento.getLiberacoesSolicitadas().isEmpty())
					{
						if ("S".equals(topVO.asString("FATESTCONF")))
						{
							String restricaoTop = null;
							BigDecimal codTipOperDest = topVO.asBigDecimalOrZero("CODTIPOPERDESTINO");
							BigDecimal codTipOperOrig = cabVO.asBigDecimalOrZero("CODTIPOPER");

							Collection topDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", " this.CODTIPOPER = ? ", new Object[]
							{ codTipOperDest }));
							// First destination operation type found; a transfer (T) destination
							// stops with an error.
							DynamicVO topDestinoVO = (DynamicVO) topDestino.iterator().next();

							String tipMovDest = topDestinoVO.asString("TIPMOV");

							if ("T".equals(tipMovDest))
							{
								throw new Exception("Não preparado para gerar Transf. na opção \"Faturar Produtos com Estoque na Confirmação?\" da TOP.");
							}
							else
							{
								// Restriction of type 'D' for the origin operation type, first row
								// only, sent to the popup.
								Collection restricoesVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop", "this.TIPREST = 'D' AND this.CODTIPOPER = ? ",
									new Object[]
									{ codTipOperOrig }));

								if (!restricoesVO.isEmpty())
								{
									DynamicVO restricaoVO = (DynamicVO) restricoesVO.iterator().next();
									restricaoTop = restricaoVO.asString("RESTRICAO");
								}

								// Exibe a tela de preparação da nota ou fatura direto os produtos com estoque
								if (!tentaFaturar && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota"))
								{
									// The popup is shown only when tentaFaturar is false and the
									// popup parameter is on; a destination type of 0 is sent as
									// "0" instead of its movement.
									Element event = new Element("event");
									event.setAttribute("tipMov", cabVO.asString("TIPMOV"));
									event.setAttribute("restricao", StringUtils.getNullAsEmpty(restricaoTop));
									event.setAttribute("tipMovDest", codTipOperDest.intValue() == 0 ? "0" : tipMovDest);
									event.setAttribute("codTipOperDest", codTipOperDest.toString());
									event.setAttribute("codTipOperOrig", codTipOperOrig.toString());
									event.setAttribute("tipAltDtVenc", topDestinoVO.asString("TIPALTDTVENC"));
									event.setAttribute("atualFin", String.valueOf(topDestinoVO.asInt("ATUALFIN")));
									event.setAttribute("imprimeHoraDanfe", Boolean.toString(((Boolean) MGECoreParameter.getParameter("com.danfe.imprime.hora.entrada.saida")).booleanValue()));
									event.setAttribute("seriePadraoVenda", (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda"));
									serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.faturamento.confirmacao", event);
								}
								else if (BigDecimalUtil.getValueOrZero(codTipOperDest).intValue() != 0)
								{
									// Direct billing needs a nonzero destination type; the default
									// sale series is used only when the popup parameter is off,
									// otherwise an empty series. The generated NUNOTA goes into
									// the messages and a response attribute.
									String seriePadraoVenda = "";
									if (!MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota"))
									{
										seriePadraoVenda = (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda");
									}
									BigDecimal nuNotaFaturada = faturarPedido(jdbc, nuNota, codTipOperDest, seriePadraoVenda, cabVO.asString("TIPMOV"), tipMovDest, true, null, null, true);
									mensagens.add("Produtos com estoque foram faturados conforme a marcação da TOP. Número Único gerado: " + nuNotaFaturada);
									serviceCtx.getBodyElement().setAttribute("nuNotaFaturada", nuNotaFaturada.toString());
								}
							}
						}
					}

					if ("S".equals(topVO.asString("SOLCOMPRA")))
					{
						BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, true, true);
						if (numCotacao != null)
						{
							mensagens.add("Foi gerada a Solicitação de Compra número: " + numCotacao);
						}
					}
				}
				finally
				{
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	   
		return mensagens;
	}

	/**
	 * Transmits only when no release is pending. NFe version 2 or later uses the newer helper,
	 * marking a security DANFE for emission types 2 and 4 and generating lots otherwise; older
	 * versions use the legacy helper. NFSe is sent and printed only when the company's
	 * transmission type is 'A'. CTe emission types 4 and 5 mark FSDA, others generate lots. Print
	 * requests are added to the bus.
	 */
	private void transmiteDocumento(DynamicVO cabVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception 
	{
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		if (dadosBarramento.getLiberacoesSolicitadas().isEmpty())
		{
			if (ComercialUtils.ehNFE(cabVO))
			{
				Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
                notasConfirmadas.add(nuNota);
                int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notasConfirmadas);
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
                if (versaoNfe >= 2)
                {
                	ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
                	if (cabVO.asInt("TPEMISNFE") == 4 || cabVO.asInt("TPEMISNFE") == 2)
                		helper2.marcarDanfeSeguranca(notasConfirmadas);
                	else
                		helper2.gerarLotes(notasConfirmadas);
                	
                	relatorioServicos = helper2.getRelatorioServicos();
                }
                else
                {
                	ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
                	if (cabVO.asInt("TPEMISNFE") == 4 || cabVO.asInt("TPEMISNFE") == 2)
                	{
                		servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
                		servicosNfeHelper.selecaoImprimeDanfe();
                		servicosNfeHelper.imprimeDanfe();                		
                	}
                	else
                	{
                		servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
                		servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
                		servicosNfeHelper.selecaoNotasLote(true);
                		servicosNfeHelper.gerarLote();
                	}
                	
                	relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
                }
                
                if (relatorioServicos != null)
                {
                	dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
                }
			}
			else if (ComercialUtils.ehNFSE(cabVO))
			{
				if ("A".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE"))) 
				{
					NFSeHelpper helpper = new NFSeHelpper();	
					helpper.enviarLoteNFSe(Arrays.asList(nuNota));
					
					ImpressaoNotaHelpper impressaoHelpper = helpper.imprimeNFSe(Arrays.asList(nuNota));
					if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty())
					{
						dadosBarramento.addImpressaoSolicitada(impressaoHelpper.getImpressoesSolicitadas());
					}
				}
			}
			else if (ComercialUtils.ehCTE(cabVO))
			{
				ServicosCTeHelper cteHelper = new ServicosCTeHelper();
				if (cabVO.asInt("TPEMISCTE") == 4 || cabVO.asInt("TPEMISCTE") == 5)
					cteHelper.marcarFSDA(Arrays.asList(nuNota));
				else
					cteHelper.gerarLotes(Arrays.asList(nuNota));
				
				ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = cteHelper.getRelatorioServicos();
                if (relatorioServicos != null)
                {
                	dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
                }
			}
		}
	}

	public BarramentoRegra processarConfirmacao(BigDecimal nuNota) throws Exception
	{
		return processarConfirmacao(nuNota, false);
	}

	/**
	 * Sent to the client when confirmation changes prices: note totals before and after, their
	 * difference and the changed items.
	 */
	private static class NotaDivergente {

		BigDecimal nuNota;
		BigDecimal vlrNotaAnterior;
		BigDecimal vlrNotaAtual;
		BigDecimal vlrDiferenca;
		List<ItemDivergente> itensDivergentes;
	}

	/**
	 * One item whose unit price changed, with both prices in the item's chosen unit.
	 */
	private static class ItemDivergente {

		BigDecimal sequencia;
		BigDecimal vlrUnitAnterior;
		BigDecimal vlrUnitAtual;
		BigDecimal codProduto;
		String descricaoProduto;
	}

	/**
	 * Confirmation flow: with delivery planning on, blocks when a linked origin note is not
	 * confirmed and approved; blocks when a conference's origin purchase note is not confirmed;
	 * optionally refreshes purchase-order prices, which cancels the service when prices changed;
	 * then builds the confirmation rule bus, stores it in the context, confirms and runs the
	 * post-confirmation steps.
	 */
	public BarramentoRegra processarConfirmacao(BigDecimal nuNota, boolean atualizaPrecoItemPedCompra) throws Exception {
		String sessaoNotas = null;
		try {
			boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");

			if (utilizaPlanejamento) {
				verificarNotaDeOrigemConfirmada(nuNota);
			}

			verificarNotaDeCompraConfirmada(nuNota);

			if (atualizaPrecoItemPedCompra) {	
				atualizarPrecoItemPedCompra(nuNota);
			}	
			
			sessaoNotas = CentralNotasUtil.registrarSessaoNotas(Arrays.asList(nuNota));
			BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
			ServiceContext.getCurrent().setAttribute("barramento.regras.confirmacao", bRegras);

			FinalWrapper cabState = confirmarNota(nuNota, bRegras);

			processarNotaConfirmada(nuNota, bRegras, cabState);

			return bRegras;
		}
		finally {
			CentralNotasUtil.finalizaSessao(sessaoNotas);
		}
	}

	/**
	 * Only for operation types listed in com.tops.atual.preco.ped.compra as a comma list such as
	 * "10,20"; a token that is not a number stops with IllegalArgumentException and an empty list
	 * ends the update. Changed items are resaved and the client is shown the variation.
	 */
	private void atualizarPrecoItemPedCompra(BigDecimal nuNota) throws Exception {		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Collection<BigDecimal> tiposOperacaoAtualizar = StringUtils.buildTokens((String)MGECoreParameter.getParameter("com.tops.atual.preco.ped.compra"), ",", new StringUtils.TokenBuilder() {

				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw new IllegalArgumentException("Parâmetro 'TOPATLPCOPEDCPA' com formato inválido");						
					}
				}
				
			});
			
			if (tiposOperacaoAtualizar == null || tiposOperacaoAtualizar.isEmpty()) {
				return;
			}
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO oldCabVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			
			if (oldCabVO != null) {
				BigDecimal codTipOper = oldCabVO.asBigDecimal("CODTIPOPER");				
				
				if (tiposOperacaoAtualizar.contains(codTipOper)) {
					Collection<DynamicVO> oldItensVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
					
					if (oldItensVO != null && !oldItensVO.isEmpty()) {
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.setAplicarDescontoUnidadesAlternativas(true);
						Element itens = new Element("itens");
						XMLUtils.addAttributeElement(itens, "iniProdutos", true);
						
						List<ItemDivergente> itensDivergentes = new ArrayList<ItemDivergente>();
						
						// VLRUNIT is read in the item's chosen unit, converted to standard for
						// initialisation, then back to the chosen unit for comparison; e.g. 12.00
						// before and 12.50 after marks the item divergent.
						for (DynamicVO itemVO : oldItensVO) {
							normalizarUnidades(itemVO, true);
							BigDecimal vlrUnitAnterior = itemVO.asBigDecimalOrZero("VLRUNIT");
							
							normalizarUnidades(itemVO, false);							
							atualizarValores(itemVO, centralItemNota);
							
							normalizarUnidades(itemVO, true);
							BigDecimal vlrUnitAtual = itemVO.asBigDecimalOrZero("VLRUNIT");
							
							if (vlrUnitAtual.compareTo(vlrUnitAnterior) != 0) {
								ItemDivergente itemDivergente = new ItemDivergente();
								itemDivergente.sequencia = itemVO.asBigDecimal("SEQUENCIA");
								itemDivergente.vlrUnitAnterior = vlrUnitAnterior;
								itemDivergente.vlrUnitAtual = vlrUnitAtual;
								itemDivergente.codProduto = itemVO.asBigDecimal("CODPROD");
								itemDivergente.descricaoProduto = itemVO.asString(String.format("%s.%s", "Produto", "DESCRPROD"));			
								itensDivergentes.add(itemDivergente);
								itens.addContent(montarXMLItem(itemVO));
							}						
						}
						
						if (!itensDivergentes.isEmpty()) {
							realizarAtualizacaoItens(nuNota, itens, hnd);
							enviarClientEventAtualValor(entityFacade, nuNota, oldCabVO.asBigDecimal("VLRNOTA"), itensDivergentes);
						}
					}
				} 
			}			
		}
		finally {
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Reuses the item service by adding NUNOTA and the rebuilt items to the current request's nota
	 * element, adding an automatic-lot listener and running incluirAlterarItemNota in a
	 * transaction; the request body must already contain a nota child.
	 */
	private void realizarAtualizacaoItens(BigDecimal nuNota, Element itens, JapeSession.SessionHandle hnd) throws Exception {
		ServiceContext sContext = ServiceContext.getCurrent();
		
		Element requestBody = sContext.getRequestBody();
		XMLUtils.addAttributeElement(requestBody.getChild("nota"), "NUNOTA", nuNota);
		requestBody.getChild("nota").addContent(itens);
		addIncluirAlterarListener(new LoteAutomaticoHelper());
		
		JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);				
		setAplicarDescontoUnidadesAlternativas(true);
		
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				incluirAlterarItemNota(sContext);
			}
		});
	}

	/**
	 * A null unit is set to the standard unit; a unit differing from the standard, ignoring case,
	 * is converted in the requested direction; equal units are left alone.
	 */
	private void normalizarUnidades(DynamicVO itemVO, boolean padraoParaAlternativa) throws Exception {
		if (itemVO.asString("CODVOL") == null) {
			itemVO.setProperty("CODVOL", itemVO.asString("CODVOLPAD"));
		} else if (!itemVO.asString("CODVOL").equalsIgnoreCase(itemVO.asString("CODVOLPAD"))) {
			if (padraoParaAlternativa) {
				UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
			} else {
				UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
			}
		}
	}

	// Envia ao cliente a variação de valores da nota e cancela o serviço em andamento
	private void enviarClientEventAtualValor(EntityFacade entityFacade,	BigDecimal nuNota, BigDecimal vlrNotaAnterior, List<ItemDivergente> itensDivergentes) throws Exception {
		// Always ends by throwing ServiceCanceledException after queuing the event, which stops
		// the caller's flow; the ITENSDIVERGENTES child made by the generic serializer is replaced
		// by an entities list with one entity per item.
		DynamicVO newCabVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		
		NotaDivergente notaDivergente = new NotaDivergente();
		notaDivergente.vlrNotaAnterior = vlrNotaAnterior;
		notaDivergente.nuNota = nuNota;
		notaDivergente.itensDivergentes = itensDivergentes;
		notaDivergente.vlrNotaAtual = newCabVO.asBigDecimal("VLRNOTA");		
		notaDivergente.vlrDiferenca = BigDecimalUtil.getValueOrZero(notaDivergente.vlrNotaAtual).subtract(BigDecimalUtil.getValueOrZero(notaDivergente.vlrNotaAnterior));
		
		Element notaDivergenteElem = XMLUtils.buildXMLElementFromObject(notaDivergente, "NOTADIVERGENTE");
		
		Element itensDivergentesElem = new Element("entities");
		for (ItemDivergente itemDivergente : itensDivergentes) {
			itensDivergentesElem.addContent(XMLUtils.buildXMLElementFromObject(itemDivergente, "entity"));
		}
		
		notaDivergenteElem.removeChild("ITENSDIVERGENTES");
		notaDivergenteElem.addContent(itensDivergentesElem);
		
		ServiceContext.getCurrent().addClientEvent("br.com.meldaria.exibir.variacao.valor.item", notaDivergenteElem);
		throw new ServiceCanceledException();
	}

	/**
	 * Only key, quantity and price fields are sent; fields absent from the XML keep their stored
	 * values when buildPrePersistState clones the entity.
	 */
	private Element montarXMLItem(DynamicVO itemVO) throws Exception {
		Element item = new Element("item");
		XMLUtils.addContentElement(item, "NUNOTA", itemVO.asBigDecimal("NUNOTA"));
		XMLUtils.addContentElement(item, "SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));		
		XMLUtils.addContentElement(item, "QTDNEG", itemVO.asBigDecimal("QTDNEG"));		
		XMLUtils.addContentElement(item, "VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));		
		XMLUtils.addContentElement(item, "VLRCUS", itemVO.asBigDecimal("VLRCUS"));
		XMLUtils.addContentElement(item, "PRECOBASE", itemVO.asBigDecimal("PRECOBASE"));
		return item;
	}

	private void atualizarValores(DynamicVO itemVO, CentralItemNota centralItemNota) throws Exception {		

		ComercialUtils.PrecoUnitarioInfo pcoUnitInfo = centralItemNota.inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),
																		  itemVO.asBigDecimal("CODLOCALORIG"),
																		  itemVO.asString("CONTROLE"),
																		  itemVO.asBigDecimal("NUNOTA"),
																		  itemVO.asBigDecimal("SEQUENCIA"));
		
		itemVO.setProperty("VLRUNIT", pcoUnitInfo.getVlrUnit());
		itemVO.setProperty("VLRCUS", pcoUnitInfo.getVlrCus());		
		itemVO.setProperty("PRECOBASE", pcoUnitInfo.getPrecoBase());
				
	}

	/**
	 * For each conference that produced this document as its return note or complementary order,
	 * the conference's origin note must already be confirmed ('L').
	 */
	private void verificarNotaDeCompraConfirmada(BigDecimal nuNotAuxiliar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoConferencia", "this.NUNOTADEV = ? or this.NUPEDCOMP = ?",
				new Object[] { nuNotAuxiliar, nuNotAuxiliar }));

		for (Iterator<DynamicVO> ite = vos.iterator(); ite.hasNext();) {
			DynamicVO conferenciaVO = ite.next();
			DynamicVO notaCompraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { conferenciaVO.asBigDecimalOrZero("NUNOTAORIG") });

			if (!"L".equals(notaCompraVO.asString("STATUSNOTA"))) {
				throw new Exception("Erro ao confirmar documento.\n" + "O documento " + conferenciaVO.asBigDecimalOrZero("NUNOTAORIG") + " deve ser confirmado primeiro.");
			}
		}
	}

	/**
	 * Looks for an origin note linked through TGFVAR whose electronic status is not A, whose
	 * delivery mode is M or P and whose movement is not P; the first one found blocks
	 * confirmation.
	 */
	private void verificarNotaDeOrigemConfirmada(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = null;
		NativeSql sqlNotaConfirmada = null;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sqlNotaConfirmada = new NativeSql(jdbc);

			sqlNotaConfirmada.appendSql(" SELECT CAB.NUNOTA ");
			sqlNotaConfirmada.appendSql("  FROM TGFCAB CAB ");
			sqlNotaConfirmada.appendSql("  WHERE NUNOTA IN (SELECT VAR.NUNOTAORIG ");
			sqlNotaConfirmada.appendSql(" \t\t\t\t\tFROM TGFVAR VAR ");
			sqlNotaConfirmada.appendSql(" \t\t\t\t\tWHERE VAR.NUNOTA = :NUNOTA ");
			sqlNotaConfirmada.appendSql(" \t\t\t\t\t AND VAR.NUNOTAORIG <> VAR.NUNOTA )");
			sqlNotaConfirmada.appendSql("   AND (NULLVALUE(CAB.STATUSNFE, ' ') <> 'A') ");
			sqlNotaConfirmada.appendSql("   AND (NULLVALUE(CAB.MODENTREGA, ' ') IN ('M', 'P')) ");
			sqlNotaConfirmada.appendSql("   AND CAB.TIPMOV <> 'P' ");
			sqlNotaConfirmada.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsetNotaConfirmada = sqlNotaConfirmada.executeQuery();
			if (rsetNotaConfirmada.next()) {
				throw new Exception("Erro ao confirmar documento.\n" + "O documento " + rsetNotaConfirmada.getBigDecimal("NUNOTA") + " deve ser confirmado e aprovado primeiro.");
			}
			rsetNotaConfirmada.close();
		} finally {
			NativeSql.releaseResources(sqlNotaConfirmada);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Finds the note's open, non-provisional installments whose payment-plan row, matched by the
	 * absolute sequence, is marked for write-off. If any exist, a client event lists their NUFIN,
	 * flags missing receive permission when ATUALFIN is 1 or missing pay permission when it is -1,
	 * and carries the mandatory-interest parameter.
	 */
	public void buildEventBaixaPeloPortalFrom(DynamicVO cabVO, ServiceContext serviceCtx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer financeirosBaixaWhere = new StringBuffer(256);
		financeirosBaixaWhere.append(" EXISTS (SELECT 1");
		financeirosBaixaWhere.append("\t\tFROM TGFPPG PPG");
		financeirosBaixaWhere.append("\t\tWHERE PPG.CODTIPVENDA = ? AND");
		financeirosBaixaWhere.append("\t\tABS(this.SEQUENCIA) = PPG.SEQUENCIA AND");
		financeirosBaixaWhere.append("\t\tPPG.BAIXA = 'S') AND");
		financeirosBaixaWhere.append(" this.PROVISAO = 'N' AND");
		financeirosBaixaWhere.append(" this.NUNOTA = ? AND");
		financeirosBaixaWhere.append(" this.DHBAIXA IS NULL");

		FinderWrapper financeirosBaixaFinder = new FinderWrapper("Financeiro", financeirosBaixaWhere.toString());
		financeirosBaixaFinder.setFinderArguments(new Object[] { cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA") });
		Collection<DynamicVO> financeirosBaixaColl = Collections.checkedCollection(dwfFacade.findByDynamicFinderAsVO(financeirosBaixaFinder), DynamicVO.class);

		if (financeirosBaixaColl.isEmpty()) {
			return;
		}

		Element baixaXml = new Element("baixa");
		int atualFin = cabVO.asInt("TipoOperacao.ATUALFIN");

		MGEAuthorizationManager authManager = new MGEAuthorizationManager();
		boolean temAcessoAmbos = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Baixa", AuthenticationInfo.getCurrent().getUserID());
		boolean temAcessoRec = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaRec", AuthenticationInfo.getCurrent().getUserID());
		boolean temAcessoDesp = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaDesp", AuthenticationInfo.getCurrent().getUserID());

		if ((atualFin == 1) && ((!temAcessoRec) && (!temAcessoAmbos)))
			XMLUtils.addAttributeElement(baixaXml, "semAcessoRec", "true");
		else if ((atualFin == -1) && ((!temAcessoDesp) && (!temAcessoAmbos)))
			XMLUtils.addAttributeElement(baixaXml, "semAcessoDesp", "true");

		for (DynamicVO financeiroVO : financeirosBaixaColl) {
			XMLUtils.addContentElement(baixaXml, "parcela", financeiroVO.asBigDecimal("NUFIN"));
		}

		Element juroObrigatorioXml = new Element("juroObrigatorio");
		juroObrigatorioXml.setText(MGEFinParameter.getParameter("calculo.juro.obrigatorio").toString());

		Element event = new Element("event");
		event.addContent(baixaXml);
		event.addContent(juroObrigatorioXml);

		serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.baixaPortal", event);
	}

	/**
	 * Deletes the item keyed by the XML; when the session flag exclusao.facilitada is "true",
	 * every item of the same product on the note is deleted instead.
	 */
	public void excluirItemNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			Element itemElem = XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(notaElem, "itens"), "item");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO itemDAO =  EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
			EntityPrimaryKey key = itemDAO.getPrimaryKeyFromXMLElement(itemElem);
			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), key);
			DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
			// The flag is compared as the string "true"; any other value, or none, deletes a
			// single item.
			boolean ehExclusaoFacilitada = "true".equals((String)JapeSession.getProperty("br.com.meldaria.mgefin.exclusao.facilitada"));						
						
			if (ehExclusaoFacilitada) {
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? ", new Object[] {oldItemVO.asBigDecimal("NUNOTA"), oldItemVO.asBigDecimal("CODPROD")}));
				
				for (PersistentLocalEntity persistentNotas : itensNota) {
					oldItemVO = (DynamicVO) persistentNotas.getValueObject();
					
					excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, persistentNotas, serviceCtx);
				}
				return;	//Todo o esquema a baixo já está sendo executado no metodo acima
			}
			
			excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);
		} 
		finally {
			// Removes the property the private delete sets before checking the financial entries.
			JapeSessionContext.removeProperty("calcular.outros.impostos");
			JapeSession.close(hnd);
    	}
	}

	/**
	 * Deletes one item with the rule bus around the removal, then retotals and saves the note and
	 * rechecks the financial entries against the header as it was before. The parent product of
	 * the deleted item is published in the session first, taken from the independent-kit or the
	 * kit-support helper according to com.configuracao.kit.independente.
	 */
	private void excluirItemNota(DynamicVO oldItemVO, EntityFacade dwfEntityFacade, EntityDAO itemDAO, PersistentLocalEntity itemEntity, ServiceContext serviceCtx) throws Exception {
   
		//Armazena informação para gerenciar estoque de kit na rotina CAF.
		//Essa informação deve ter valor apenas quando um item kit principal está sendo excluído.
		
		boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido", paramConfKitInd? KitIndependenteHelper.buscaProdutoPai(oldItemVO) : SuporteKitHelper.buscaProdutoPai(oldItemVO));

		DynamicVO newItemVO = oldItemVO.buildClone();
		DynamicVO oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });
		JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

		PrePersistEntityState itemNotaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, itemDAO.getEntityName(), newItemVO, oldItemVO, itemEntity);
		itemNotaPrePersistEntityState.setDeleting(true);
		BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
		bRegras.executeBefore(itemNotaPrePersistEntityState);

		itemNotaPrePersistEntityState.getEntity().remove();

		bRegras.executeAfter(itemNotaPrePersistEntityState);
		ImpostosHelpper impHelper = new ImpostosHelpper();

		impHelper.totalizarNota(oldItemVO.asBigDecimal("NUNOTA"));
		impHelper.salvarNota();

		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });
		bRegras.addMensagem(impHelper.getMensagens().getWarnings());

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
		JapeSessionContext.putProperty("calcular.outros.impostos", "false");
		centralFinanceiro.checarFinanceiro();
		bRegras.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
		bRegras.addMensagem(centralFinanceiro.getMensagens());
	}

	/**
	 * Deletes the notes listed in notas. Notes in a shipping package may go only when they and all
	 * their shipping notes are third-party entries; those shipping notes are queued for deletion
	 * when pode.cancelar.notas.remessa is on, otherwise reported to the client, which stops the
	 * service. Price-fixation notes also pull in their counterpart, and each deletion runs the
	 * rule bus and removes dependent records first.
	 */
	public void excluirNotas(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida", "S");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			//Inicia o cache do WMS para as notas deste serviço
			br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			// The WMS cache and the per-thread product map live for this call only and are cleared
			// in finally.
			br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			
			br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap());

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

			List<PersistentLocalEntity> cabecalhoEntities = new ArrayList<>();
			List<PersistentLocalEntity> cabecalhoRemessasEntities = new ArrayList<>();
			PersistentLocalEntity entity = null;
			BigDecimal codUsu = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
			int topFix = ((BigDecimal) MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
			int topFixCompl = ((BigDecimal) MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
			int topNFDevAgr = ((BigDecimal) MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();
			CentralCabecalhoNota centralCabNota = new CentralCabecalhoNota();
			boolean podeExcluirRemessas = JapeSession.getPropertyAsBoolean("pode.cancelar.notas.remessa", false);
			Collection<BigDecimal> notasRemessaExcluir = new TreeSet<>();
			for (Iterator iterator = notasElem.getChildren("nota").iterator(); iterator.hasNext();) {
				Element notaElem = (Element) iterator.next();

				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				entity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO)entity.getValueObject();
				int top = cabVO.asBigDecimal("CODTIPOPER").intValue();
				if (CentralCabecalhoNota.ehPacoteRemessa(cabVO)) {
					if (!ehEntradaDeTerceiros(cabVO)) {
						throw new IllegalStateException("Nota que participa de pacote de remessa tem que ser cancelada, não pode ser excluída.");
					}
					
					Collection<BigDecimal> nuNotasRemessaGeradas = centralCabNota.getNotasRemessa(nuNota);
					for (BigDecimal nuNotaRem : nuNotasRemessaGeradas) {
						PersistentLocalEntity cabRemEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRem);
						if (!ehEntradaDeTerceiros(((DynamicVO)cabRemEntity.getValueObject()))) {
							throw new Exception("A nota com número único "+nuNotaRem+" faz parte do pacote de remessa da nota com número único "+nuNota+" mas não é uma entrada de terceiros. Portanto, o pacote não pode ser excluído, apenas cancelado.");
						}
						
						if (podeExcluirRemessas) {
							cabecalhoRemessasEntities.add(cabRemEntity);	
						} else {
							notasRemessaExcluir.add(nuNotaRem);
						}
					}
				} else {
					cabecalhoEntities.add(entity);
				}
				
				/*
				 * Caso seja fixação/incremento de preço, deve ser achado o pai para negar a
				 * geração do financeiro, zerando a variação.
				 */
				String critCabecalhoPrecoFix = null;

				// A fixation note pulls in the notes linked through TGFVAR with this note as
				// origin; a fixation complement pulls in its origin note; only links with FIXACAO
				// 'N' count.
				if (top == topFix) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
				} else if (top == topFixCompl) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
				}

				if (critCabecalhoPrecoFix != null) {
					cabecalhoEntities.addAll(dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[] { nuNota })));
				}
			}
			
			// Without permission, the listed shipping notes are sent as a client event and nothing
			// is deleted.
			if (!podeExcluirRemessas && !notasRemessaExcluir.isEmpty()) {
				Element notasRemessa = new Element("remessa");
				for (BigDecimal nuNota : notasRemessaExcluir) {
					Element nota = new Element("nuNota");
					nota.addContent(nuNota.toString());
					notasRemessa.addContent(nota);
				}
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.notas.remessa", notasRemessa);
				//Apesar do evento que aguarda confirmação existir, por hora será impossível seguir com a exclusão de notas de remessas.
				return;
			}
			
			if (!cabecalhoRemessasEntities.isEmpty()) {
				preparaNotaRemessaParaExclusao(cabecalhoRemessasEntities, dwfEntityFacade);
				cabecalhoEntities.addAll(cabecalhoRemessasEntities);
			}

			for (PersistentLocalEntity entity1 : cabecalhoEntities) {
   				DynamicVO oldVO = (DynamicVO) entity1.getValueObject();
				BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
				BigDecimal nuNota = oldVO.asBigDecimal("NUNOTA");

				// Transfer packages and armazenagem-return orders are refused.
				if ((nuTranf != null) && (nuTranf.intValue() != 0)) {
					throw new IllegalStateException("Exclusão em pacotes não implementada.");
				}
				
				if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr) {
					throw new IllegalStateException("Exclusão de pedidos de devolução de armazenagem não implementada.");
				}

				DynamicVO newVO = oldVO.buildClone();
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, cabDAO.getEntityName(), newVO, oldVO, entity1);

				notaPrePersistEntityState.setDeleting(true);
				
				BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
				bRegras.executeBefore(notaPrePersistEntityState);
				// Cupom fiscal notes have their financial entries reversed; other notes are
				// refused when any financial entry is already written off.
				if (ComercialUtils.ehCupomFiscal(nuNota)) {
					ComercialUtils.estornaFinanceiro(nuNota, codUsu, dwfEntityFacade);
				}
				else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota, jdbc)) {
					throw new MGEModelException("Impossível excluir a nota '" + nuNota.toString() + "'. Notas com financeiro baixado, não podem ser excluídas.");
				}

				if (("L".equals(oldVO.getProperty("STATUSNOTA"))) && (oldVO.getProperty("NUNOTAPEDFRET") != null)) {
					ComercialUtils.excluirFaturamentoFrete(oldVO, dwfEntityFacade);
				}

				// Attachments of type N and payment simulations for the note are removed, along
				// with CTe links and WMS occurrences, before the header.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO='N'", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
				ComercialUtils.removeRelacionamentosCTe(oldVO, dwfEntityFacade);
 
				WmsHelper.retornarOrrenciasEstoque(nuNota, dwfEntityFacade);

				notaPrePersistEntityState.getEntity().remove();

				bRegras.executeAfter(notaPrePersistEntityState);

			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter.unregistry();
			br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
		}
	}

	/**
	 * Elimina os historicos de remessa das notas passadas.
	 * @param notasRemessa, Notas que serão eliminadas o histórico.
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	private void preparaNotaRemessaParaExclusao(Collection<PersistentLocalEntity> notasRemessa, EntityFacade dwfEntityFacade) throws Exception{
		// Clears NUREM on each shipping note with a positive value and deletes its
		// CompraVendavariosPedido rows, reusing one finder with new arguments per note.
		FinderWrapper remessaFinder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?");
		DynamicVO cabRemessaVO;
		for (PersistentLocalEntity notaRemessaEntity : notasRemessa) {
			cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
			//Desmarca a flag de nota em remessa, para permitir salvar a nota sem erro.
			if (cabRemessaVO.asInt("NUREM") > 0) {
				cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
				cabRemessaVO.setProperty("NUREM", null);
				notaRemessaEntity.setValueObject((EntityVO) cabRemessaVO);
				
				remessaFinder.setFinderArguments(new Object[]{cabRemessaVO.asBigDecimal("NUNOTA")});
				dwfEntityFacade.removeByCriteria(remessaFinder);
			}
		}
	}

	/**
	 * True for entry notes, judged by the book-update flag and movement, that are also third-party
	 * electronic notes.
	 */
	private boolean ehEntradaDeTerceiros(DynamicVO cabVO) {
		if (ComercialUtils.ehEntrada(cabVO.asString("TipoOperacao.ATUALLIVFIS"), cabVO.asString("TIPMOV"))
				&& NFeUtils.ehNFeDeTerceiro(cabVO)) {
			return true;
		}
		return false;
	}

	/**
	 * Single-note variant of the deletion, without package or shipping-note handling, attachments
	 * or WMS steps; price-fixation counterparts are still included.
	 */
	public void excluirNota(BigDecimal nuNota) throws Exception
	  {
	    JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    EntityFacade dwfFacade = null;
	    try
	    {
	      hnd = JapeSession.open();
	      dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbc = dwfFacade.getJdbcWrapper();
	      jdbc.openSession();
	      
	      int topFix = ((BigDecimal)MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
	      int topFixCompl = ((BigDecimal)MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
	      int topNFDevAgr = ((BigDecimal)MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();
	      List<PersistentLocalEntity> cabecalhoEntities = new ArrayList<>();
	      PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
	      cabecalhoEntities.add(notaEntity);
	      
	      DynamicVO cabVO = (DynamicVO)notaEntity.getValueObject();
	      int top = cabVO.asBigDecimal("CODTIPOPER").intValue();
	      String critCabecalhoPrecoFix = null;
	      if (top == topFix) {
	        critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
	      } else if (top == topFixCompl) {
	        critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
	      }
	      if (critCabecalhoPrecoFix != null) {
	        cabecalhoEntities.addAll(dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[] { nuNota })));
	      }
	      for (PersistentLocalEntity entity : cabecalhoEntities)
	      {
	        DynamicVO oldVO = (DynamicVO)entity.getValueObject();
	        BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
	        nuNota = oldVO.asBigDecimal("NUNOTA");
	        if ((nuTranf != null) && (nuTranf.intValue() != 0)) {
	          throw new IllegalStateException("Exclusão em pacotes não implementada.");
	        }
	        if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr) {
	          throw new IllegalStateException("Exclusão de pedidos de devolução de armazenagem não implementada.");
	        }
	        DynamicVO newVO = oldVO.buildClone();
	        
	        EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
	        
	        PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfFacade, cabDAO
	          .getEntityName(), newVO, oldVO, entity);
	        notaPrePersistEntityState.setDeleting(true);
	        
	        ServiceContext serviceCtx = ServiceContext.getCurrent();
	        AuthenticationInfo authInfo = (AuthenticationInfo)serviceCtx.getAutentication();
	        BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", authInfo);
	        bRegras.executeBefore(notaPrePersistEntityState);
	        if (ComercialUtils.ehCupomFiscal(nuNota)) {
	          ComercialUtils.estornaFinanceiro(nuNota, authInfo.getUserID(), dwfFacade);
	        } else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota)) {
	          throw new MGEModelException("Impossível excluir a nota '" + nuNota.toString() + "'. Notas com financeiro baixado, não podem ser excluídas.");
	        }
	        if (("L".equals(oldVO.getProperty("STATUSNOTA"))) && (oldVO.getProperty("NUNOTAPEDFRET") != null)) {
	          ComercialUtils.excluirFaturamentoFrete(oldVO, dwfFacade);
	        }
	        dwfFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
	        try
	        {
	          // The removal runs between ligaProvisaoFinBatch and processaProvisaoFinBatch; the
	          // second is in finally, so it runs even when the removal throws.
	          ComercialUtils.ligaProvisaoFinBatch(jdbc);
	          
	          notaPrePersistEntityState.getEntity().remove();
	        }
	        finally
	        {
	          ComercialUtils.processaProvisaoFinBatch(jdbc);
	        }
	        bRegras.executeAfter(notaPrePersistEntityState);
	      }
	      return;
	    }
	    finally
	    {
	      JapeSession.close(hnd);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }

	/**
	 * NUNOTA and freight value of one note linked to a freight bill; rateio defaults to by value.
	 */
	public static class NotasConhecimentoFrete {
    	public BigDecimal nunota;
    	public BigDecimal vlrfrete;
    	public Boolean rateioPorPeso = false;
    	public Boolean rateioPorValor = true;
    }

    /**
     * Returns which item fields are read-only for a product and, with a sequence, for the stored
     * item: promotional discounts on P or V notes unlock the typed discount and lock the computed
     * one; a reserved serial locks lot and location; drawing details lock the product; progressive
     * discounts lock both discount fields; notex rules may lock more.
     */
    public void getInfoCamposItemNota(ServiceContext serviceCtx) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD");
            BigDecimal codProdPaiMP = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setCodProdutoPaiMP( codProdPaiMP );
            centralItemNota.inicializaNota(nuNota, codProd);

            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(codProd);
            centralItemNota.inicializaCamposSomenteLeitura( pui );

            if( sequencia != null )
            {
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, sequencia});

                // Item com desconto de promoção em nota de TIPMOV P ou V:
                // libera o desconto digitado e bloqueia o desconto calculado
                if (itemVO.asBigDecimal("PERCDESCTGFDES") != null && ComercialUtils.incluirDescontoItemPromocao() && "P-V".indexOf(StringUtils.getNullAsEmpty(cabVO.asString("TIPMOV"))) > -1) {
                	// Applies only when the item has a table-discount part and
                	// incluirDescontoItemPromocao is on.
                	pui.setPercDescDigitadoReadOnly(false);
                	pui.setVlrDescDigitadoReadOnly(false);
                	pui.setPercDescReadOnly(true);
                	pui.setVlrDescReadOnly(true);
                }

            	if(StringUtils.getEmptyAsNull(itemVO.asString("NRSERIERESERVA")) != null)
            	{
            		pui.setControleReadOnly(true);
            		pui.setCodLocalOrigReadOnly(true);
            	}

            	if ("P".equals(cabVO.asString("TIPMOV"))) {
                    // Item com detalhe de desenho de chapas não permite
                    // a alteração do produto
                    if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
                        Collection detalhesDesenho = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalheDesenhoChapas", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));

                        if (!detalhesDesenho.isEmpty()) {
                            pui.setCodProdReadOnly(true);
                        }
                    }
                }

                // Com desconto progressivo, percentual e valor de desconto ficam bloqueados
                if (existeDescontoProgressivo(nuNota, sequencia))
                {
                    pui.setVlrDescReadOnly(true);
                    pui.setPercDescReadOnly(true);
                }

                if (NotexUtils.temNotex(cabVO)) {
                    NotexUtils.camposReadOnly(itemVO, pui);
                }
            }

            Element itemRespElem = XMLUtils.buildXMLElementFromObject( pui, "ITEM" );
            serviceCtx.getBodyElement().addContent(itemRespElem);

            if( centralItemNota.utilizaControle() )
                //Produto com controle: envia também as informações do produto
                serviceCtx.getBodyElement().addContent( XMLUtils.buildXMLElementFromObject( centralItemNota.getProdInfo(), "PRODUTO" ) );

        } finally {
            JapeSession.close(hnd);
        }
    }

    private Boolean existeDescontoProgressivo (BigDecimal nuNota, BigDecimal sequencia) throws Exception {

        Boolean temDescontos = false;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> percDescontos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));

        if (percDescontos.size() > 0) {
            temDescontos = true;
        }

        return temDescontos;
    }

    /**
     * Imports serial numbers from the first sheet: B1 must hold the note number, and rows from the
     * third onward carry the product code in column B and the serial in column C. Each
     * serial-controlled item (TIPCONTEST 'E') receives exactly QTDNEG serials and every such
     * product's serials must be used up; repeated serials of one product collapse in the set.
     * Returns the sheet and imported counts.
     */
    public static Element processaImportacaoNumeroSerie(FileItem arquivo, BigDecimal nuNota, BigDecimal numNota, String chaveSessao) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

        if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            throw new Exception(
                    "A importação de número de série da planilha não pode ser realizada, pois a nota já está confirmada.");
        }

        InputStream inputStreamArquivoXls = arquivo.getInputStream();
        Workbook workbook = null;
        try {
			workbook = WorkbookFactory.create(inputStreamArquivoXls);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(
                    "Não foi possivel carregar o arquivo. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido.");
		}

        Sheet planilha = workbook.getSheetAt(0);
        // Cell B1 must be numeric; its integer part is compared with NUMNOTA.
        if (planilha.getRow(0).getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
            throw new Exception(
                    "A planilha informada não corresponde a estrutura adequada. Por favor verifique a planilha e tente novamente.");
        }

        int numNotaPlanilha = (int) planilha.getRow(0).getCell(1).getNumericCellValue();
        if (numNota.intValue() != numNotaPlanilha) {
            throw new Exception("O número da nota existente na planilha é diferente desta nota.");
        }

        Row currentRow = null;
        int i;

        String serie = null;

        BigDecimal codProd = null;
        int qtdNumSeriePlanilha = 0;
        int qtdNumSerieImportado = 0;
        Map<BigDecimal, Set> seriesPorProduto = new HashMap<>();
        for (i = 2; i <= planilha.getLastRowNum(); i++) {
            currentRow = planilha.getRow(i);

            if (currentRow != null && currentRow.getCell(2) != null) {

                // força numerico em string
                if (currentRow.getCell(2).getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // Numeric serial cells are switched to text so they can be read as strings;
                    // blank cells give a null serial and are skipped.
                    currentRow.getCell(2).setCellType(Cell.CELL_TYPE_STRING);
                }

                if (currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_STRING && currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_BLANK) {
                    throw new Exception(
                            "A planilha informada não corresponde a estrutura adequada. Por favor verifique a planilha e tente novamente.");
                }

                serie = StringUtils.getEmptyAsNull(currentRow.getCell(2).getStringCellValue());

                if (serie != null) {
                    if (currentRow.getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
                        throw new Exception(
                                "A planilha informada não corresponde a estrutura adequada. Por favor verifique a planilha e tente novamente.");
                    }

                    // The product code is truncated to an integer.
                    codProd = BigDecimal.valueOf((int) currentRow.getCell(1).getNumericCellValue());
                    Set<String> series = seriesPorProduto.get(codProd);
                    if (series == null) {
                        series = new HashSet<>();
                    }
                    series.add(serie);
                    seriesPorProduto.put(codProd, series);

                    qtdNumSeriePlanilha++;
                }
            }
        }

        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemNota",
                        "this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'E')",
                        new Object[]{nuNota}));
        Set<BigDecimal> produtosNota = new HashSet<>();
        for (PersistentLocalEntity itemNota : itensNota) {
            DynamicVO itemVO = (DynamicVO) itemNota.getValueObject();
            codProd = itemVO.asBigDecimal("CODPROD");
            produtosNota.add(codProd);

            Set<String> series = seriesPorProduto.get(codProd);
            if (series == null) {
                throw new Exception("O produto " + codProd + " não está na planilha.");
            }

            int qtdNegociadaParaImportar = itemVO.asInt("QTDNEG");
            if (qtdNegociadaParaImportar > series.size()) {
                throw new Exception("O produto " + codProd + " está com a"
                        + " quantidade negociada maior do que a quantidade de séries disponíveis.");
            }

            Iterator iteratorSeries = series.iterator();
            // Each assigned serial first removes any row with the same note, product and serial,
            // then is removed from the set; e.g. QTDNEG 2 with 3 serials leaves one, which fails
            // the final check.
            while (iteratorSeries.hasNext() && qtdNegociadaParaImportar > 0) {
                String seriePosicionada = (String)iteratorSeries.next();
                dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.CODPROD = ? AND SERIE = ?",
                        new Object[]{nuNota, codProd, seriePosicionada}));

                DynamicVO serieProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto");
                serieProdutoVO.setProperty("NUNOTA", nuNota);
                serieProdutoVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                serieProdutoVO.setProperty("SERIE", seriePosicionada);
                serieProdutoVO.setProperty("CODPROD", codProd);
                serieProdutoVO.setProperty("ATUALESTOQUE", itemVO.asBigDecimal("ATUALESTOQUE"));
                dwfEntityFacade.createEntity("SerieProduto", (EntityVO) serieProdutoVO);

                qtdNumSerieImportado++;
                qtdNegociadaParaImportar--;
                iteratorSeries.remove();
            }
        }

        // Only products on the note are checked, so serials for products absent from the note are
        // ignored.
        for (BigDecimal codProdNota: produtosNota) {
            Set<String> seriePorProduto = seriesPorProduto.get(codProdNota);
            if (!seriePorProduto.isEmpty()) {
                throw new Exception("A quantidade de séries presente na planilha está maior do que a quantidade na nota.");
            }
        }

        Element importacao = new Element("importacao");
        XMLUtils.addAttributeElement(importacao, "qtdNumSeriePlanilha", qtdNumSeriePlanilha);
        XMLUtils.addAttributeElement(importacao, "qtdNumSerieImportado", qtdNumSerieImportado);

        return importacao;
    }

    public boolean isAplicarDescontoUnidadesAlternativas() {
		return aplicarDescontoUnidadesAlternativas;
	}

	public void setAplicarDescontoUnidadesAlternativas(boolean aplicarDescontoUnidadesAlternativas) {
		this.aplicarDescontoUnidadesAlternativas = aplicarDescontoUnidadesAlternativas;
	}

	public boolean isPedidoWeb() {
		return pedidoWeb;
	}

	public void setPedidoWeb(boolean pedidoWeb) {
		this.pedidoWeb = pedidoWeb;
	}

	public void setGerarFinanceiroItemAItem(boolean gerarFinanceiroItemAItem) {
		this.gerarFinanceiroItemAItem = gerarFinanceiroItemAItem;
	}

    public void incluirAlterarConhecimentoFrete(
            Collection<NotasConhecimentoFrete> notas,
            BigDecimal nufinFrete,
            BigDecimal vlrFrete) throws Exception{
        incluirAlterarConhecimentoFrete(notas,nufinFrete,vlrFrete,null);
    }

    /**
     * Links a freight financial entry to notes: refuses a note already linked to another freight
     * entry, inserts or updates the note-freight row with the value rounded half-up to 2 places,
     * and, unless the freight-included exception applies, sets the header's freight value and due
     * date from the entry. Optionally stores the bill number, then recalculates costs when the
     * parameter asks.
     */
    public void incluirAlterarConhecimentoFrete(
    		Collection<NotasConhecimentoFrete> notas,
    		BigDecimal nufinFrete, 
    		BigDecimal vlrFrete,
            BigDecimal nroConhecFrete)throws Exception {

    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	try {
	    	hnd = JapeSession.open();
	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    	jdbc = dwfEntityFacade.getJdbcWrapper();
	        jdbc.openSession();
	
	        NativeSql sqlNotasFrete = new NativeSql(jdbc);
	        sqlNotasFrete.setReuseStatements(true);
	        sqlNotasFrete.appendSql(" SELECT COUNT(NUFIN) AS QTDFIN ");
	        sqlNotasFrete.appendSql(" FROM TGFFNF ");
	        sqlNotasFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
	        sqlNotasFrete.appendSql("   AND NUFIN <> :NUFIN  ");
	        
	        
	        
	        boolean recalcularCusto = MGECoreParameter.getParameterAsBoolean("com.recalcular.custos.final.calc.frete");
	        PrecoCustoHelper precoCusto = null;
	
	 	
	        Timestamp dtIniCM = new Timestamp (TimeUtils.getZeroDate());
	 	
	        for (NotasConhecimentoFrete nota : notas) {
	            sqlNotasFrete.cleanParameters();
	            sqlNotasFrete.setNamedParameter("NUNOTA", nota.nunota);
	            sqlNotasFrete.setNamedParameter("NUFIN", nufinFrete);
	            ResultSet rsNotasFrete = sqlNotasFrete.executeQuery();
	
	            // A count above zero of other freight entries for the note stops the whole call.
	            if (rsNotasFrete.next()) {
	                if (rsNotasFrete.getInt("QTDFIN") > 0) {
	                    throw new Exception("Programa não preparado para Múltiplas Notas X Múltiplos Fretes.");
	                }
	            }
	            rsNotasFrete.close();
	            PersistentLocalEntity freteNotaFinanceiroEntity = null;
	            DynamicVO freteNotaFinanceiroVO = null;
	            try {
	            	freteNotaFinanceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("FreteNotaFinanceiro", new Object[]{nufinFrete, nota.nunota});
	            	freteNotaFinanceiroVO = (DynamicVO)freteNotaFinanceiroEntity.getValueObject();
	            } catch (FinderException e) {
					freteNotaFinanceiroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("FreteNotaFinanceiro");
					freteNotaFinanceiroVO.setProperty("NUFIN", nufinFrete);
					freteNotaFinanceiroVO.setProperty("NUNOTA", nota.nunota);
				}
	         
	            freteNotaFinanceiroVO.setProperty("VLRFRETE", nota.vlrfrete.setScale(2, BigDecimal.ROUND_HALF_UP));
	            if (freteNotaFinanceiroEntity == null) {
	            	dwfEntityFacade.createEntity("FreteNotaFinanceiro", (EntityVO)freteNotaFinanceiroVO);
	            } else {
	            	freteNotaFinanceiroEntity.setValueObject((EntityVO)freteNotaFinanceiroVO);
	            }
	            
	            
	            PersistentLocalEntity cabecalhoNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nota.nunota});
	            DynamicVO cabecalhoNotaVO = (DynamicVO)cabecalhoNotaEntity.getValueObject();

	            boolean permiteRateioExtraNotaFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
	            // With the parameter on, notes whose TIPFRETE is 'S' keep their own freight value
	            // and due date.
	            if (!permiteRateioExtraNotaFreteIncluso || !isFreteIncluso(cabecalhoNotaVO)) {
	                cabecalhoNotaVO.setProperty("VLRFRETE", nota.vlrfrete.setScale(2, BigDecimal.ROUND_HALF_UP));
	                cabecalhoNotaVO.setProperty("VENCFRETE", NativeSql.getColumnValue("DTVENC", "TGFFIN", "NUFIN=?", new Object[]{nufinFrete}, jdbc));
	            }
	            if (nroConhecFrete != null) {
	                cabecalhoNotaVO.setProperty("NUMCF", nroConhecFrete);
	            }
	            cabecalhoNotaEntity.setValueObject((EntityVO)cabecalhoNotaVO);
	        }
	       
	        boolean primeiraNota = true;
	        // The start date begins at the first note's cost date and is replaced by another
	        // note's date whenever getDifference from the current start is positive; the company
	        // is the common CODEMP, or 0 once two notes differ; e.g. companies 1 and 2 give 0.
	        if ( recalcularCusto) {			
				if (precoCusto == null) {
					precoCusto = new PrecoCustoHelper();
				}	
				BigDecimal codEmp = BigDecimal.ZERO;
				Iterator ite   = notas.iterator();
				while (ite.hasNext() ) {
					NotasConhecimentoFrete notaCusto = (NotasConhecimentoFrete)ite.next();
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notaCusto.nunota});	
					if ( primeiraNota) {
						dtIniCM = cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()); 
						codEmp = cabVO.asBigDecimal("CODEMP");
						primeiraNota = false;	
					}
					if (TimeUtils.getDifference(dtIniCM, cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()),false) > 0  )
						dtIniCM = cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()); 
					if ( (codEmp.intValue() != cabVO.asBigDecimal("CODEMP").intValue() ) )
						codEmp = BigDecimal.ZERO;
					//notas de empresas diferentes: codEmp fica zero
					precoCusto.calcularCustoEntradaNota( notaCusto.nunota , jdbc);
				}
				PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(); 			
				dadosCusto.setDtIni(dtIniCM);
			
				dadosCusto.setDtFim(new Timestamp( TimeUtils.getToday()));
				dadosCusto.setCodEmp(codEmp);
					
				precoCusto.calcularCustoMedio(dadosCusto,jdbc);

			}
	    
    	} finally {
    		// Removes the CentralCompraVenda context flag before closing the session.
    		JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    protected boolean isFreteIncluso(DynamicVO cabecalhoNotaVO) {
        return "S".equals(cabecalhoNotaVO.asString("TIPFRETE"));
    }

	/**
	 * Queries the partner's or prospect's registration situation. With an infCad answer, the
	 * situation code and query time are stored on the record and returned as situacao; otherwise
	 * the answer's reason and status and any stored situation are returned. States without the
	 * query return only a motivo, and SUFRAMA is checked for partners when temSuframa is true.
	 */
	public Element verificaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect, boolean temSuframa) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			PersistentLocalEntity persistentParceiro = null;
			ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
			Element dados = new Element("dadosCadastro");
			String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
			persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(parceiroEntityName, new Object[] { codParc });
			DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();
			try {
				Element xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc, codEmp, ehProspect);
				Element infCons = (Element) XMLUtils.SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
				Element infCad = ComercialNFEUtils.getInfCadPesquisaSefaz(infCons);
				String cSit = null;

				cSit = infCad != null ? XMLUtils.SimpleXPath.getNodeText(infCad, ".//cSit") : null;

				if (infCad != null) {
					if(ehProspect) {
						parceiroVO.setProperty("SITCADSEFAZ", cSit);
					} else {
						// Partners store the code as a number, prospects as text.
						parceiroVO.setProperty("SITCADSEFAZ", new BigDecimal(cSit));
					}
					parceiroVO.setProperty("DHCADSEFAZ", new Timestamp(yyyymmddThhmmss.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons")).getTime()));
					persistentParceiro.setValueObject((EntityVO) parceiroVO);
					dados.setAttribute("situacao", cSit);
				} else {
					String sitCadSefaz = parceiroVO.getProperty("SITCADSEFAZ") != null ? String.valueOf(parceiroVO.getProperty("SITCADSEFAZ")) : null;
					dados.setAttribute("motivo", XMLUtils.SimpleXPath.getNodeText(infCons, ".//xMotivo"));
					dados.setAttribute("status", XMLUtils.SimpleXPath.getNodeText(infCons, ".//cStat"));
					XMLUtils.setAttibuteIfNotEmpty(dados, "situacao", sitCadSefaz);
				}
			} catch (ServicosNFeHelper2.EstadoSemConsultaSituacaoCadastralException e) {
				dados.setAttribute("motivo", e.getMessage());
			}
			if (temSuframa && !ehProspect) {
				String sitCadSuframa = verificaSituacaoCadastroSuframa(codParc, codEmp);
				if (sitCadSuframa != null) {
					dados.setAttribute("sitSuframa", sitCadSuframa);
				}
			}
			return dados;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Valida TOPs de Cupom Fiscal.<p/>
	 * TOPs de Cupom Fiscal DEVEM atualizar financeiro (ATUALFIN), baixar estoque (ATUALEST) e
	 * ter o CFOP de Saída para a venda dentro do Estado.<p/>
	 * TOPs de Cupom Fiscal NÃO PODEM provisionar financeiro (TIPATUALFIN), reservar estoque (ATUALEST).<p/>
	 */
	public static void validarTopCupomFiscal(DynamicVO topVO) {

		// Non-cupom types pass; otherwise checks run in order and the first broken rule throws
		// IllegalStateException with its own message.
		if ("S".equals(topVO.asString("CUPOMFISCAL"))) {
			int atualFin = topVO.asInt("ATUALFIN");
			int codCFOSaida = topVO.asInt("CODCFO_SAIDA");
			String tipAtualFin = topVO.asString("TIPATUALFIN");
			String atualEst = topVO.asString("ATUALEST");
			String adiarAtualEst = topVO.asString("ADIARATUALEST");
			String nfe = topVO.asString("NFE");
			String nfse = topVO.asString("NFSE");

			if (atualFin != 1) {
				throw new IllegalStateException("TOP de Cupom Fiscal deve atualizar financeiro como receita.");
			}

			if ("P".equals(tipAtualFin)) {
				throw new IllegalStateException("TOP de Cupom Fiscal NÃO pode provisionar financeiro.");
			}

			if (!"B".equals(atualEst)) {
				throw new IllegalStateException("TOP de Cupom Fiscal deve baixar estoque.");
			}

			if ("R".equals(atualEst)) {
				throw new IllegalStateException("TOP de Cupom Fiscal NÃO pode reservar estoque.");
			}

			if ("S".equals(adiarAtualEst)) {
				throw new IllegalStateException("TOP de Cupom Fiscal NÃO pode atualizar estoque a partir da confirmação.");
			}

			if (codCFOSaida == 0) {
				throw new IllegalStateException("TOP de Cupom Fiscal deve ter informado o CFOP de saída dentro do estado.");
			}

			if (StringUtils.isNotEmpty(nfe) && (!nfe.equals("M"))) {
				throw new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFe.");
			}

			if (StringUtils.isNotEmpty(nfse) && (!nfse.equals("M"))) {
				throw new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFSe.");
			}
		}
	}

	/**
	 * Only for partners with a SUFRAMA code: queries with the partner's document, the SUFRAMA code
	 * and the company document, stores the result as text with the current time on the complement
	 * and returns it; otherwise returns null.
	 */
	private String verificaSituacaoCadastroSuframa(BigDecimal codParc, BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentParceiro = null;
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		String situacao = null;
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");
		if (cplParcVO != null && cplParcVO.asString("CODSUFRAMA") != null && !cplParcVO.asString("CODSUFRAMA").isEmpty()) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			situacao = String.valueOf(helper.consultaSituacaoCadastroSuframa(parcVO.asString("CGC_CPF"), cplParcVO.asString("CODSUFRAMA"), empresaVO.asString("CGC")));
			persistentParceiro = dwfEntityFacade.findEntityByPrimaryKey("ComplementoParc", new Object[] { codParc });
			DynamicVO complParcVO = (DynamicVO) persistentParceiro.getValueObject();
			complParcVO.setProperty("SITCADSUFRAMA", String.valueOf(situacao));
			complParcVO.setProperty("DHCADSUFRAMA", TimeUtils.getNow());
			persistentParceiro.setValueObject((EntityVO) complParcVO);
		}
		return situacao;
	}

	// Valida a situação do cadastro do parceiro na Sefaz e na Suframa.
	// Caso o parceiro não esteja habilitado uma exception será lançada.
	public void validaParceiroSefazSuframa(DynamicVO cabVO) throws Exception {

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// Se a Top valida situacao Sefaz?
		if ("P-V".indexOf(cabVO.asString("TIPMOV")) > -1 && "S".equals(topVO.asString("VALSITCADSEFAZ"))) {
			// Applies to P or V notes whose operation type has VALSITCADSEFAZ 'S'; a stored result
			// is reused while its age in days up to DTNEG stays within the configured limit.
			DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");

			// Obtém parâmetro de quantidade de dias que a consulta SEFAZ é válida.
			int paramQtdDias = MGECoreParameter.getParameterAsInt("qtd.dias.realizar.nova.consulta.sefaz");
			Element dados = null;
			// Verifica a diferença em dias da data original de consulta do parceiro e da
			// data de negociação.
			int diferenca = 0;
			if (parcVO.asTimestamp("DHCADSEFAZ") != null) {
				diferenca = TimeUtils.getDifference(parcVO.asTimestamp("DHCADSEFAZ"), cabVO.asTimestamp("DTNEG"));
			}

			// Realiza consulta online ou utiliza valor armazenado no banco.
			if (diferenca > paramQtdDias || parcVO.asTimestamp("DHCADSEFAZ") == null) {
				// A failed live query falls back to the stored code, and a missing stored code
				// counts as HABILITADO_SEFAZ.
				BigDecimal sitDb = parcVO.asBigDecimal("SITCADSEFAZ");
				BigDecimal cSit = sitDb == null ? HABILITADO_SEFAZ : sitDb;
				try {
					// Tenta realizar uma consulta online
					dados = verificaSituacaoCadastroSefaz(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"), false, false);
					// A live answer without situacao leaves cSit null, which does not block.
					cSit = XMLUtils.getAttributeAsBigDecimal(dados, "situacao");
				} catch (Exception e) {
				} // Se não disponível, utiliza o valor armazenado

				if (NAO_HABILITADO_SEFAZ.equals(cSit)) {
					throw new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - " + parcVO.asString("NOMEPARC") + " não está habilitado na SEFAZ.");
				}
			}

			DynamicVO complParcVO = parcVO.asDymamicVO("ComplementoParc");
			// Valida cadastro na Suframa caso o parceiro tenha código SUFRAMA
			if (complParcVO != null && complParcVO.asString("CODSUFRAMA") != null) {
				// Certifica que o registro na SUFRAMA é válido
				int difDHSuframa = 0;
				if (complParcVO.asTimestamp("DHCADSUFRAMA") != null) {
					difDHSuframa = TimeUtils.getDifference(complParcVO.asTimestamp("DHCADSUFRAMA"), cabVO.asTimestamp("DTNEG"));
				}
				if (difDHSuframa > paramQtdDias || complParcVO.asTimestamp("DHCADSUFRAMA") == null) {
					String sitParc = complParcVO.asString("SITCADSUFRAMA");
					String sitSuframa = null;
					try {
						sitSuframa = verificaSituacaoCadastroSuframa(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"));
					} catch (Exception e) {
					}
					// Utiliza o valor armazenado
					if (sitSuframa == null) {
						// A failed live SUFRAMA query falls back to the stored situation, and a
						// missing one counts as HABILITADO_SUFRAMA; NAO_ENCONTRADO_SUFRAMA and
						// NAO_HABILITADO_SUFRAMA block.
						sitSuframa = sitParc == null ? String.valueOf(CACHelper.HABILITADO_SUFRAMA) : sitParc;
					}
					// Verifica o resultado da pesquisa
					if (String.valueOf(CACHelper.NAO_ENCONTRADO_SUFRAMA).equals(sitSuframa)) {
						throw new Exception("Resultado da consulta na SUFRAMA: Parceiro não foi encontrado nos arquivos da SUFRAMA.");
					}
					if (String.valueOf(CACHelper.NAO_HABILITADO_SUFRAMA).equals(sitSuframa)) {
						throw new Exception("Resultado da consulta na SUFRAMA: Parceiro não habilitado na SUFRAMA.");
					}
				}
			}
		}

	}

	/**
	 * Swaps part of a kit item for its substitute kit product: lowers the kit item's quantity,
	 * deleting it when it reaches zero, adds a new item for CODPRODSUBKIT with the same price,
	 * discount, location and lot, and copies the kit's components scaled to the new quantity as
	 * children of the new item; the new item's key is returned as chave.
	 */
	public void incluirAlterarKitComponentes(ServiceContext serviceCtx) throws Exception {
		JapeSession.open();		
		setupContext(serviceCtx);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
		BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
		BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "sequenciaItem");
		// Quantity is rounded to 0 decimals before use.
		BigDecimal qtdASubstituir = BigDecimalUtil.getRounded(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "qtdASubstituir"), 0);

		DynamicVO itemKitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem });
		
		Element itens = new Element("itens");
		Element itemElem = new Element("item");
		EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");
		// E.g. QTDNEG 5 with 2 substituted leaves 3; VLRTOT becomes 3 × VLRUNIT to 2 places and
		// the discount is recomputed from PERCDESC.
		BigDecimal qtdKitAtualizada = itemKitVO.asBigDecimal("QTDNEG").subtract(qtdASubstituir);		
		if(qtdKitAtualizada.compareTo(BigDecimal.ZERO) != 0) {
			itemKitVO.setProperty("QTDNEG", qtdKitAtualizada);
			itemKitVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdKitAtualizada.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2));
			
			DynamicVO CabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemKitVO.asBigDecimal("NUNOTA"));
			recalculaValorDesconto(CabVO, itemKitVO, itemKitVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);
			
			// The full persistent field set with a blank DTALTER is sent, so buildPrePersistState
			// applies every value to the existing item.
			itemKitVO.setProperty("DTALTER", "");			
			itemElem = passarVOParaElement(itemKitVO, itemElem, dao);
			itens.addContent(itemElem);
		}

		Element newItemElem = new Element("item");
		XMLUtils.addContentElement(newItemElem, "NUNOTA", itemKitVO.asBigDecimal("NUNOTA"));
		XMLUtils.addContentElement(newItemElem, "CODEMP", itemKitVO.asBigDecimal("CODEMP"));
		XMLUtils.addContentElement(newItemElem, "SEQUENCIA", "");
		XMLUtils.addContentElement(newItemElem, "CODPROD", itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT"));
		XMLUtils.addContentElement(newItemElem, "CODVOL",  getProdVolPadrao(itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT")));
		XMLUtils.addContentElement(newItemElem, "QTDNEG", qtdASubstituir);
		XMLUtils.addContentElement(newItemElem, "VLRUNIT", itemKitVO.asBigDecimal("VLRUNIT"));
		
		BigDecimal vlrTot = BigDecimalUtil.getRounded(qtdASubstituir.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2);
		XMLUtils.addContentElement(newItemElem, "VLRTOT", vlrTot);		

		XMLUtils.addContentElement(newItemElem, "PERCDESC", itemKitVO.asBigDecimal("PERCDESC"));
		XMLUtils.addContentElement(newItemElem, "CODLOCALORIG", itemKitVO.asBigDecimal("CODLOCALORIG"));
		XMLUtils.addContentElement(newItemElem, "CONTROLE", itemKitVO.asString("CONTROLE"));
		XMLUtils.addContentElement(newItemElem, "CODVEND", itemKitVO.asBigDecimal("CODVEND"));
		
		// E.g. 2 × 10.00 = 20.00 with PERCDESC 5 gives VLRDESC 1.00.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(vlrTot.multiply(itemKitVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE,CACHelper.MATH_CTX), 2);
		
		XMLUtils.addContentElement(newItemElem, "VLRDESC", vlrDesc);
		
		XMLUtils.addContentElement(newItemElem, "USOPROD", itemKitVO.asString("USOPROD"));
		XMLUtils.addContentElement(newItemElem, "CUSTO", itemKitVO.asBigDecimal("CUSTO"));

		itens.addContent(newItemElem);

		BarramentoRegra.DadosBarramento barramento = incluirAlterarItem(nuNota, serviceCtx, itens, false);	
		Element  pksDosKits = retornaPksBarramento(barramento, dao);
		// Obtém a maior sequência entre as chaves incluídas		
		int seqKitPersonalizado = 0;
		for(Element fieldSeqPk : pksDosKits.getChildren("SEQUENCIA")) {
			int fieldSeq = Integer.valueOf(fieldSeqPk.getText().toString());
			if(fieldSeq > seqKitPersonalizado) {
				seqKitPersonalizado = fieldSeq;
			}
		}
		Element itensComponentes = new Element("itens");
		XMLUtils.addAttributeElement(itensComponentes, "SEQPRODPAI", seqKitPersonalizado);
		// Components are the items whose links point to the kit item; each gets QTDFORMULA ×
		// substituted quantity, e.g. 4 per kit × 2 = 8, and a blank sequence so it is created as
		// new.
		FinderWrapper finderVAR = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ?", new Object[] { itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA") });
		Collection<DynamicVO> listRelacaoVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVAR);
		Iterator<DynamicVO> iterator = listRelacaoVar.iterator();

		while (iterator.hasNext()) {
			DynamicVO relacaoVar = iterator.next();
			DynamicVO itemComponenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { relacaoVar.asBigDecimal("NUNOTA"), relacaoVar.asBigDecimal("SEQUENCIA") });
			itemComponenteVO.setProperty("QTDNEG", itemComponenteVO.asBigDecimal("QTDFORMULA").multiply(qtdASubstituir));
			itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("QTDNEG").multiply(itemComponenteVO.asBigDecimal("VLRUNIT")), 2));
			Element newElemComponente = new Element("item");


			newElemComponente = passarVOParaElement(itemComponenteVO, newElemComponente, dao);
			XMLUtils.setText(newElemComponente.getChild("SEQUENCIA"), "");
			XMLUtils.setText(newElemComponente.getChild("DTALTER"), "");
			itensComponentes.addContent(newElemComponente);

			
		}

		// Components take usage 'D' through the usage precedence in incluirAlterarItem.
		JapeSession.putProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao", "D");
		// faz o barramento dos componentes
		incluirAlterarItem(nuNota, serviceCtx, itensComponentes, true);
		if(qtdKitAtualizada.compareTo(BigDecimal.ZERO) == 0) {			
			excluirKitIndependente(dwfEntityFacade, itemKitVO, serviceCtx);	
		}
		// setContent replaces the whole response body with the key.
		if(seqKitPersonalizado > 0) {
			Element result = new Element("chave");
			result.setAttribute("NUNOTA", nuNota.toString());
			result.setAttribute("SEQUENCIA", String.valueOf(seqKitPersonalizado));
			serviceCtx.getBodyElement().setContent(result);
		}
		
	}

	private void excluirKitIndependente(EntityFacade dwfEntityFacade , DynamicVO itemKitVO, ServiceContext serviceCtx) throws Exception {
		EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
		PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), new Object[] { itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA") });
		DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
		// Exclui o item do kit e recalcula valores
		excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);

	}

	/**
	 * Returns the product's CODVOL, or "0" when the product is not found.
	 */
	private String getProdVolPadrao(BigDecimal codProd) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rsCodVolPadrao = null; 
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queCodVolPadrao = new NativeSql(jdbc);
			queCodVolPadrao.appendSql("SELECT CODVOL FROM TGFPRO WHERE CODPROD = ?");
			queCodVolPadrao.addParameter(codProd);
			rsCodVolPadrao = queCodVolPadrao.executeQuery();
			String codVol = "0";
			if(rsCodVolPadrao.next()) {
				codVol = rsCodVolPadrao.getString("CODVOL");
			}
			
			return codVol;
		} finally {
			JdbcUtils.closeResultSet(rsCodVolPadrao);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Unlike montaResultado, writes the fields of every involved PK into one flat pk element in
	 * order, e.g. NUNOTA, SEQUENCIA, NUNOTA, SEQUENCIA.
	 */
	public static Element retornaPksBarramento(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao) {
		
		Element pkElem = new Element("pk");
		
		EntityPropertyDescriptor fds[] = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
        Collection pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
		int qtdCamposPk = pksEnvolvidas.size() * fds.length;
		
        Iterator ite = pksEnvolvidas.iterator();
        while(ite.hasNext()){
        	EntityPrimaryKey key = (EntityPrimaryKey)ite.next();
        	for (int i=0; i<fds.length; i++) {
        		Element pkField = new Element(fds[i].getField().getName());
        		pkField.addContent(key.getValues()[i].toString());
        		pkElem.addContent(pkField);
        	}
        }
		
		return pkElem;
	}

	/**
	 * Adds one child per persistent field with the VO's value, in the map's key order.
	 */
	public static Element passarVOParaElement(DynamicVO entidadeVO, Element element, EntityDAO dao) throws Exception{
		Map campos = dao.getSQLProvider().getPersistentFieldsByName();
		for (Object campo : campos.keySet()) {
			XMLUtils.addContentElement(element, campo.toString(), entidadeVO.getProperty(campo.toString()));
		}
		
		return element;
	}

	/**
	 * Sums currency total minus currency discount of the note's items: services (USOPROD 'S') go
	 * to servicoMoeda; products exclude S and D, exclude M items that are the origin of a link
	 * within the same note, and exclude negative sequences. Each attribute is added only when a
	 * row returns.
	 */
	public static void cancularProdutoServicoMoeda(JdbcWrapper jdbc, Element totaisElem, BigDecimal nuNota) throws Exception {
		StringBuffer queTotais = new StringBuffer();
		queTotais.append(" SELECT");
		queTotais.append("\tSUM(nullValue(ITE.VLRTOTMOE, 0) - nullValue(ITE.VLRDESCMOE, 0))");
		queTotais.append(" FROM ");
		queTotais.append("\tTGFITE ITE");
		queTotais.append(" WHERE");
		queTotais.append("\tITE.NUNOTA = :NUNOTA");

		NativeSql queTotalServicoMoeda = new NativeSql(jdbc);
		queTotalServicoMoeda.appendSql(queTotais.toString());
		queTotalServicoMoeda.appendSql(" AND ITE.USOPROD = 'S' ");
		queTotalServicoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotServ = queTotalServicoMoeda.executeQuery();
		
		if(rsQueTotServ.next()) {
			XMLUtils.addAttributeElement(totaisElem, "servicoMoeda", rsQueTotServ.getBigDecimal(1));
		}

		NativeSql queTotalProdutoMoeda = new NativeSql(jdbc);
		queTotalProdutoMoeda.appendSql(queTotais.toString());
		queTotalProdutoMoeda.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
		queTotalProdutoMoeda.appendSql(" AND (ITE.USOPROD <> 'M' ");
		queTotalProdutoMoeda.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
		queTotalProdutoMoeda.appendSql(" TGFVAR VAR ");
		queTotalProdutoMoeda.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
		queTotalProdutoMoeda.appendSql(" AND ITE.SEQUENCIA >= 0 ");
		queTotalProdutoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotOutroProd = queTotalProdutoMoeda.executeQuery();
		
		if(rsQueTotOutroProd.next()) {
			XMLUtils.addAttributeElement(totaisElem, "produtoMoeda", rsQueTotOutroProd.getBigDecimal(1));
		}
	}

	/**
	 * Scales the currency value by the ratio of new to old local value when they differ, treating
	 * an old value of zero as 1; e.g. old 100, new 110 and currency 20 give 22.
	 */
	public static void calculaNovoValorMoeda(DynamicVO itemVO, String nomeCampo, BigDecimal valorNovoEmReais, 
			BigDecimal valorAntigoEmReais, BigDecimal valorEmMoeda) {
		if (valorNovoEmReais.compareTo(valorAntigoEmReais) != 0) {
			valorAntigoEmReais = (valorAntigoEmReais.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : valorAntigoEmReais);
			itemVO.setProperty(nomeCampo, valorNovoEmReais.divide(valorAntigoEmReais, MATH_CTX).multiply(valorEmMoeda));
		}
	}

	/**
	 * Recomputes an item's local and currency fields after one field changes, only for a positive
	 * exchange rate. VLRUNITMOE sets the local unit price; VLRDESCMOE sets the local discount;
	 * QTDNEG or VLRTOTMOE derive the unit price from total / quantity; PERCDESC recomputes
	 * discounts in both currencies. Totals, net totals and net unit prices are then derived.
	 */
	public static void recalcularValoresMoeda(DynamicVO cabVO, DynamicVO itemVO, String campoAlterado,
			BigDecimal vlrCotacaoMoeda, DecimaisGerais decimaisGerais) throws Exception {
		if(vlrCotacaoMoeda.doubleValue() > 0D) {
			itemVO.setAceptTransientProperties(true);
			boolean paramTruncaVlrTotal = (boolean)MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
			boolean ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || 
					cabVO.asBoolean("TipoOperacao.CUPOMFISCAL") || 
					"A".equals(cabVO.asString("TipoOperacao.BASENUMERACAO"));
			
			BigDecimal qtdNegociada = itemVO.asBigDecimalOrZero("QTDNEG");
			BigDecimal vlrTotalMoeda = itemVO.asBigDecimalOrZero("VLRTOTMOE");
			
			// Quantity is rounded to the product's quantity decimals before any use.
			qtdNegociada = BigDecimalUtil.getRounded(qtdNegociada, decimaisGerais.decimaisQtdNegociada);
			
			if(campoAlterado.equals("VLRUNITMOE")) {
				aplicaVlrMoedaCampo(itemVO, campoAlterado, "VLRUNIT", vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);
				// E.g. QTDNEG 3 at 2.50 gives VLRTOTMOE 7.50; the net values set here are replaced
				// by the ones computed at the end of the method.
				vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				
				BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
				if(qtdNegociada.doubleValue() > 0D) {
					vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCMOE").
							divide(qtdNegociada, MATH_CTX), decimaisGerais.decimaisVlrDesconto);
				}
				
				itemVO.setProperty("VLRTOTMOE", vlrTotalMoeda);
				itemVO.setProperty("VLRTOTLIQMOE", vlrTotalMoeda.subtract(vlrDescontoMoeda));
				
				aplicaVlrMoedaCampo(itemVO, "VLRTOTLIQMOE", "VLRTOTLIQ", vlrCotacaoMoeda);
			} else if (campoAlterado.equals("VLRDESCMOE")) {
				aplicaVlrMoedaCampo(itemVO, campoAlterado, "VLRDESC", vlrCotacaoMoeda, decimaisGerais.decimaisVlrDesconto);
			} else if ("QTDNEG".equals(campoAlterado) || "VLRTOTMOE".equals(campoAlterado)) {
				if("QTDNEG".equals(campoAlterado)) {
					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				}
				
				// A zero quantity sets the unit price to the rounded quantity, which is 0.
				if(qtdNegociada.doubleValue() > 0D) {
					itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(vlrTotalMoeda.
							divide(qtdNegociada, MATH_CTX), decimaisGerais.decimaisVlrUnitario));
				} else {
					itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(qtdNegociada, decimaisGerais.decimaisVlrUnitario));
				}
				
				aplicaVlrMoedaCampo(itemVO, "VLRUNITMOE", "VLRUNIT", vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);
				
				vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				
				BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
				if(qtdNegociada.doubleValue() > 0D) {
					vlrDescontoMoeda = itemVO.asBigDecimalOrZero("VLRDESCMOE").divide(qtdNegociada, MATH_CTX);
				}
				
				itemVO.setProperty("VLRTOTMOE", vlrTotalMoeda);
				itemVO.setProperty("VLRTOTLIQMOE", vlrTotalMoeda.subtract(vlrDescontoMoeda));
				
				aplicaVlrMoedaCampo(itemVO, "VLRTOTLIQMOE", "VLRTOTLIQ", vlrCotacaoMoeda);
			} else if ("PERCDESC".equals(campoAlterado)) {
				vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				recalculaValorDesconto(cabVO, itemVO, vlrTotalMoeda, "VLRDESCMOE", decimaisGerais.decimaisVlrUnitario);
				BigDecimal vlrTotalEmReais = getVlrTotalItem(qtdNegociada, BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRUNIT"), decimaisGerais.decimaisVlrUnitario), 
						ehCupomFiscal, paramTruncaVlrTotal);
				recalculaValorDesconto(cabVO, itemVO, vlrTotalEmReais, "VLRDESC", decimaisGerais.decimaisVlrUnitario);
			}
			
			BigDecimal vlrTotalEmReais = getVlrTotalItem(qtdNegociada, 
					BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decimaisGerais.decimaisVlrUnitario), 
					ehCupomFiscal, paramTruncaVlrTotal);
			
			// The local total is rewritten only when a driver of the total changed; net totals and
			// net unit prices are always refreshed, and a zero quantity zeroes the net unit
			// prices.
			if("VLRUNITMOE".equals(campoAlterado) || "VLRTOTMOE".equals(campoAlterado) || "QTDNEG".equals(campoAlterado)) {
				itemVO.setProperty("VLRTOT", vlrTotalEmReais);
			}
			
			itemVO.setProperty("VLRTOTLIQ", vlrTotalEmReais.subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
			itemVO.setProperty("VLRTOTLIQMOE", vlrTotalMoeda.subtract(itemVO.asBigDecimalOrZero("VLRDESCMOE")));
			
			if(qtdNegociada.doubleValue() == 0D) {
				itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
				itemVO.setProperty("VLRUNITLIQMOE", BigDecimal.ZERO);
			} else {
				itemVO.setProperty("VLRUNITLIQMOE", itemVO.asBigDecimalOrZero("VLRTOTLIQMOE").divide(qtdNegociada, MATH_CTX));
				itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(qtdNegociada, MATH_CTX));
			}
		}
	}

	private static BigDecimal getVlrTotalItem(BigDecimal qtd, BigDecimal vlrUnit, boolean ehCupomFiscal,
			boolean paramTruncaVlrTotal) {
		BigDecimal result = qtd.multiply(vlrUnit, MATH_CTX);
		return aplicarCasasDecimaisVlrTotal(result, ehCupomFiscal, paramTruncaVlrTotal);
	}

	private static BigDecimal getVlrTotalItemMoeda(BigDecimal qtd, BigDecimal vlrUnit, int decimaisValorUnitario) {
		return BigDecimalUtil.getRounded(qtd.multiply(vlrUnit), decimaisValorUnitario);
	}

	private static BigDecimal aplicarCasasDecimaisVlrTotal(BigDecimal valor, boolean ehCupomFiscal, 
			boolean paramTruncaVlrTotal) {
		// Se for cupom fiscal e o parametro de trunca valor estiver habilitado deve truncar o valor
		if(ehCupomFiscal && paramTruncaVlrTotal) {
			valor = BigDecimalUtil.truncate(valor, 2);
		} else {
			valor = BigDecimalUtil.getRounded(valor, 2);
		}
		
		return valor;
	}

	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda) {
		aplicaVlrMoedaCampo(itemVO, nomeCampoMoeda, nomeCampo, valorMoeda, null);
	}

	/**
	 * Local value = currency field × rate, rounded only when a decimal count is given; e.g. 2.345
	 * × 5 = 11.725.
	 */
	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda, 
			Integer numeroCasasDecimais) {
		BigDecimal valor = itemVO.asBigDecimalOrZero(nomeCampoMoeda).multiply(valorMoeda, MATH_CTX);
		if (numeroCasasDecimais != null) {
			valor = BigDecimalUtil.getRounded(valor, numeroCasasDecimais);
		}
		itemVO.setProperty(nomeCampo, valor);
	}

	/**
	 * Sets the discount field from PERCDESC and the given total; zero PERCDESC sets zero.
	 * Purchases round to the global price decimals. Sales prefer a stored max-precision
	 * percentage, round to 2, and with the rounding parameter round the per-unit discount to the
	 * given decimals and multiply back; e.g. total 10.00, 3 units, 10%: 1.00, then 0.33 per unit,
	 * then 0.99.
	 */
	private static void recalculaValorDesconto(DynamicVO cabVO, DynamicVO itemVO, BigDecimal valorTotal, String nomeCampoDesconto, int decimais) throws Exception {
		BigDecimal valorDesconto = BigDecimal.ZERO;

		boolean ehCompra = ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));

		boolean paramArredondaVlrDesconto = (boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");

		if (itemVO.asDouble("PERCDESC") != 0) {
			if (ehCompra) {
				// Compras : arredonda com as casas decimais do preco global
				valorDesconto = BigDecimalUtil.getRounded( valorTotal.
					multiply(itemVO.asBigDecimal("PERCDESC")).
					divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), ComercialUtils.getDecimaisPrecoGlobal() );
			} else {
				// Vendas : arredonda com 2 casas decimais
				BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
				if ("VLRDESCMOE".equals(nomeCampoDesconto) && itemVO.containsProperty("__PERCDESCMOE_MAX_PRECISAO")) {
					percDesc = itemVO.asBigDecimal("__PERCDESCMOE_MAX_PRECISAO");
				} else if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				}
				valorDesconto = BigDecimalUtil.getRounded(valorTotal.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);

				if(paramArredondaVlrDesconto){
					valorDesconto = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(valorDesconto.divide(itemVO.asBigDecimal("QTDNEG"), MATH_CTX), decimais).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
			}			
		}

		itemVO.setProperty(nomeCampoDesconto, valorDesconto);
	}

	public static Timestamp getDataPrimeiroVencto(DynamicVO tpvVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		return getDataPrimeiroVencto(tpvVO, cabVO.asDymamicVO("Parceiro"), cabVO.asTimestamp("DTENTSAI"),
				cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"), dwfEntityFacade);
	}

	/**
	 * First due date is the base date from entry, billing or negotiation by movement, moved by the
	 * partner rules unless SUBTIPOVENDA is "1", plus the smallest installment term; a first term
	 * of 0 is replaced by the next one. E.g. terms 0, 30, 60 give base + 30; no installments give
	 * the base date.
	 */
	public static Timestamp getDataPrimeiroVencto(DynamicVO tpvVO, DynamicVO parcVO, Timestamp dtEntSai,
			Timestamp dtFatur, Timestamp dtNeg, String tipMov, EntityFacade dwfEntityFacade) throws Exception {
		Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(dtEntSai, dtFatur, dtNeg, tipMov);
		if(!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, parcVO, dtBaseVct);
		}
		
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", 
				new Object[] { tpvVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dtBaseVct.getTime());
		int prazo = 0;
		if (!parcelasPagamentos.isEmpty()) {
			Iterator<DynamicVO> ite = parcelasPagamentos.iterator();
			DynamicVO ppgVO = ite.next();
			prazo = ppgVO.asInt("PRAZO");
			if(prazo == 0 && ite.hasNext()) {
				ppgVO = ite.next();
				prazo = ppgVO.asInt("PRAZO");
			}
		}
		
		cal.add(Calendar.DATE, prazo);
		
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Writes off each listed NUFIN at the current time after checking receive or pay permission by
	 * RECDESP; an entry without NOSSONUM takes the last 9 characters of the bank document number.
	 * Each installment appends a resultado element with its releases and, when authentication is
	 * on, a client event whose copy count is 2 when the parameter is "0".
	 */
	public void baixarParcelasSilenciosamente(final ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		setupContext(serviceCtx);

		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			final AuthenticationInfo authInfo = (AuthenticationInfo) serviceCtx.getAutentication();
			final MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.fin.cad.movimentacaoFinanceira", authInfo.getUserID());
			final boolean temAcessoAmbos = auth.hasAuthorization("Baixa");
			final boolean temAcessoRec = auth.hasAuthorization("BaixaRec");
			final boolean temAcessoDesp = auth.hasAuthorization("BaixaDesp");
			JapeSession.putProperty("skip_usuario_logado", true);
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
			final Timestamp dtBaixa = new Timestamp(System.currentTimeMillis());

			final Element paramElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			final Element parcelasElem = XMLUtils.getRequiredChild(paramElem, "parcelas");

			final List<Element> parcelasList = parcelasElem.getChildren("parcela");

			for (final Element parcela : parcelasList) {
				final BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(parcela);

				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

				if ((financeiroVO.asInt("RECDESP") == 1) && (!temAcessoRec) && (!temAcessoAmbos)) {
					throw new IllegalStateException("Usuário sem permissão para baixar títulos de receita!");
				}
				if ((financeiroVO.asInt("RECDESP") == -1) && (!temAcessoDesp) && (!temAcessoAmbos)) {
					throw new IllegalStateException("Usuário sem permissão para baixar títulos de despesa!");
				}

				final BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID());
				final DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
				DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
				// Without an own NOSSONUM, take the last 9 characters of the bank document number
				if ((StringUtils.getEmptyAsNull(financeiroVO.asString("NOSSONUM")) == null) && (dadosBancarios.getNumDocumento() != null)) {
					dadosBaixa.setNossoNum(StringUtils.right(dadosBancarios.getNumDocumento(), 9));
				} else {
					dadosBaixa.setNossoNum(financeiroVO.asString("NOSSONUM"));
				}
				baixaHelper.setDadosBaixa(dadosBaixa);
				baixaHelper.baixar(dadosBaixa);
				final Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();
				final Collection mensagens = baixaHelper.getMensagens();
				Element resultadoElem = new Element("resultado");
				final Element avisosElem = new Element("avisos");
				if (!mensagens.isEmpty()) {
					final Iterator mensagensIte = mensagens.iterator();
					while (mensagensIte.hasNext()) {
						final String msg = (String) mensagensIte.next();
						final Element msgElem = new Element("aviso");
						msgElem.addContent(msg);
						avisosElem.addContent(msgElem);
					}
				}

				if (!liberacoes.isEmpty()) {
					final Element liberacoesBaixa = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacoes);
					resultadoElem.addContent(liberacoesBaixa);
				}
				// The entry is reread after the write-off so CODEMPBAIXA reflects it.
				if (((Boolean) MGECoreParameter.getParameter("br.com.meldaria.financeiro.autentica")).booleanValue()) {
					final Element eventContent = new Element("Autentica");
					financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
					final String quantvias = MGECoreParameter.getParameter("br.com.meldaria.financeiro.quantviasnaofisc").toString();
					eventContent.setAttribute("quantidade", "0".equals(quantvias) ? "2" : quantvias);
					eventContent.setAttribute("CODEMPBAIXA", financeiroVO.asBigDecimal("CODEMPBAIXA").toString());
					eventContent.setAttribute("dtBaixa", dtBaixa.toString());
					eventContent.setAttribute("vlrBaixa", Double.toString(dadosBaixa.getValoresBaixa().getVlrTotal()));
					eventContent.setAttribute("NUFIN", nuFin.toString());
					serviceCtx.addClientEvent("br.com.meldaria.mgefin.financeiro.Autentica", eventContent);
				}
				serviceCtx.getBodyElement().addContent(resultadoElem);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void lockResource(final BigDecimal nuNota, final String path) throws Exception {
		// A null note or path skips locking.
		if ((nuNota == null) || (path == null)) {
			return;
		}

		// Lock key has the form "path=nuNota"
		TXLock.getSingleton().lockResource(new StringBuilder(String.valueOf(path)).append("=").append(nuNota).toString());
	}

	/**
	 * Splits the comma list and trims each name; e.g. "VLRUNIT, QTDNEG" gives VLRUNIT and QTDNEG;
	 * a missing attribute gives null.
	 */
	private Collection<String> getCamposParaAjustarCasasDecimais(final Element itensElem) {
		Collection<String> camposParaAjuste = null;

		final String campos = XMLUtils.getAttributeAsString(itensElem, "ajustarCasasDecimais");
		if (campos != null) {
			camposParaAjuste = new ArrayList<String>();
			final String[] listaCampos = campos.split(",");

			for (int i = 0; i < listaCampos.length; i++) {
				camposParaAjuste.add(listaCampos[i].trim());
			}

			return camposParaAjuste;
		}

		return camposParaAjuste;
	}

	/**
	 * Decimal counts for one item: purchases use the global price decimals for unit price and
	 * discount; sales use the alternative-unit decimals when the item's unit differs from the
	 * product's and has an alternative volume, else the product's DECVLR, and 2 for discounts.
	 */
	public static class DecimaisGerais {
		public int decimaisQtdNegociada;
		public int decimaisVlrUnitario;
		public int decimaisVlrDesconto;

		/**
		 * build reuses and overwrites one shared static instance, so a result stays valid only
		 * until the next build call.
		 */
		private static DecimaisGerais instance;

		public static DecimaisGerais build(final DynamicVO cabVO, final DynamicVO itemVO) throws Exception {
			if (instance == null) {
				instance = new DecimaisGerais();
			}

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			final DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

			final int decimaisVlrProduto = prodVO.asInt("DECVLR");

			final DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));

			final boolean ehCompra = br.com.meldaria.modelcore.comercial.ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));

			final boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			final boolean volumeAlternativo = (!volumeIgual) && (volAltVO != null);

			final int decimaisPrecoGlobal = br.com.meldaria.modelcore.comercial.ComercialUtils.getDecimaisPrecoGlobal();

			instance.decimaisQtdNegociada = prodVO.asInt("DECQTD");
			instance.decimaisVlrUnitario = (ehCompra ? decimaisPrecoGlobal : getCasasDecimais(volumeAlternativo, decimaisVlrProduto));
			instance.decimaisVlrDesconto = (ehCompra ? decimaisPrecoGlobal : 2);

			return instance;
		}

		private static int getCasasDecimais(final boolean volumeAlternativo, final int decVlrProduto) throws Exception {
			final int decimaisVOA = UnidadeProdutoUtils.getDecimaisVOA();

			return (volumeAlternativo ? decimaisVOA : decVlrProduto);
		}
	}

	/**
	 * Only CTe notes copy the partner's terms of agreement into the header.
	 */
	public void inicializaTermoAcordoNota(final DynamicVO cabVO) throws Exception {
		if (br.com.meldaria.modelcore.comercial.ComercialUtils.ehCTE(cabVO))
			cabVO.setProperty("TERMACORDNOTA", cabVO.asString("Parceiro.TERMACORD"));
	}
}

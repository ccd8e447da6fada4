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

public class CACHelper {
	public interface IncluirAlterarItemListener {
		public void setCentralItemNota(CentralItemNota centralItemNota);

		public void beforeIncluirAlterar(DynamicVO newVO, Collection<PrePersistEntityState> states) throws Exception;
	}

	public interface ItemNotaCallBack {
		public void afterSave(PrePersistEntityState itemState) throws Exception;
	}

	private static final String BAIXA_PELO_PORTAL_EVENT = "br.com.meldaria.mgecomercial.event.baixaPortal";
	private static final String FATURAMENTO_CONFIRMACAO_EVENT = "br.com.meldaria.mgecomercial.event.faturamento.confirmacao";

	public static final String BARRAMENTO_REGRAS_CONFIRMACAO = "barramento.regras.confirmacao";

	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private List<IncluirAlterarItemListener> incluirAlterarListeners = new ArrayList<IncluirAlterarItemListener>();

	private boolean pedidoWeb;

	private boolean aplicarDescontoUnidadesAlternativas;

	private ItemNotaCallBack itemNotaCallBack;

	private static BigDecimal NAO_HABILITADO_SEFAZ = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_SEFAZ = BigDecimal.ONE;

	private static int NAO_HABILITADO_SUFRAMA = 1;
	private static int HABILITADO_SUFRAMA = 2;
	private static int NAO_ENCONTRADO_SUFRAMA = 3;

	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private static final String TRANSMISSAO_NFSE_AUTOMATICA = "A";
	private static final String REVENDA_POR_FORMULA = "D";

	private Runnable financeiroTardioTask;

	private boolean gerarFinanceiroItemAItem = true;

	public void addIncluirAlterarListener(IncluirAlterarItemListener listener) {
		incluirAlterarListeners.add(listener);
	}

	public void setItemNotaCallBack(ItemNotaCallBack itemNotaCallBack) {
		this.itemNotaCallBack = itemNotaCallBack;
	}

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
        Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "nota//txProperties");
        if (txPropertiesElem == null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "notas//txProperties");
        if (txPropertiesElem == null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "notasCanceladas//txProperties");
        setupTxProperties(txPropertiesElem);
    }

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

	public BarramentoRegra incluirAlterarCabecalho(ServiceContext serviceCtx, Element cabecalhoElem) throws Exception {

		PrePersistEntityState cabState = buildPrePersistState(cabecalhoElem, "CabecalhoNota");

		return incluirAlterarCabecalho(serviceCtx, cabState);
	}

	public BarramentoRegra incluirAlterarCabecalho(ServiceContext serviceCtx, PrePersistEntityState cabState)
			throws Exception {
		return incluirAlterarCabecalho((AuthenticationInfo) serviceCtx.getAutentication(), cabState);
	}

	public BarramentoRegra incluirAlterarCabecalho(AuthenticationInfo autenticationInfo, PrePersistEntityState cabState)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<BigDecimal> lisNotas = new ArrayList<BigDecimal>();
		DynamicVO oldCabVO = null;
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
			sessaoNotas = CentralNotasUtil.registrarSessaoNotas(lisNotas);
			if (!cabState.isNew()) {
				ComercialUtils.validarStatusAlteracaoNFeNFSe(cabState.getOldVO());
				cabState.getDao().populateDeattachedValueObject(cabState.getNewVO(), null, false, false, false);
				
				if (cabState.getNewVO().getProperty("NUMNOTA") == null) {
					cabState.getNewVO().setProperty("NUMNOTA", BigDecimal.ZERO);
				}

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
					if (cabState.getModifingFields().containsKey("VLRDESCSERV"))
						ih.forcaRecalculoBaseISS(true);
					ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(
							cabState.getNewVO().asBigDecimal("NUNOTA"));
					if (!cabState.isNew() && cabState.getModifingFields().isModifing("CODTIPVENDA")) {
						DynamicVO oldTpvVO = cabState.getOldVO().asDymamicVO("TipoNegociacao");
						if ("O".equals(oldTpvVO.asString("TIPJURO")) && oldTpvVO.asDouble("TAXAJURO") > 0
								&& "U".equals(oldTpvVO.asString("TIPTAXA"))) {
							paramTotalizarNota.setTaxaJurosAnterior(oldTpvVO.asDouble("TAXAJURO"));
						}
					}
					ih.totalizarNota(paramTotalizarNota);
					ih.salvarNota();
					cabState.refreshNewVO(dwfEntityFacade);
				}
			}
			BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", autenticationInfo);
			bRegras.setState(cabState);
			bRegras.executeBefore(cabState);
			if (cabState.isNew()) {
				AuthenticationInfo authInfo = autenticationInfo;
				DynamicVO vo = cabState.getNewVO();
				if (authInfo.getCodParc() != null) {
					vo.setProperty("CODPARC", authInfo.getCodParc());
					vo.setProperty("CODCONTATO", authInfo.getCodContato());
					DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"Parceiro", new Object[] { vo.asBigDecimal("CODPARC") });
					vo.setProperty("CODVEND", parcVO.asBigDecimal("CODVEND"));
				}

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
				PersistentLocalEntity entity = dwfEntityFacade.createEntity(cabState.getDao().getEntityName(),
						(EntityVO) vo);
				cabState.setEntity(entity);
			} else {
				cabState.getEntity().setValueObject((EntityVO) cabState.getNewVO());
			}
			bRegras.executeAfter(cabState);
			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			ccn.inicializaNota(cabState.getNewVO());
			ccn.processaRateio();
			inicializaTermoAcordoNota(cabState.getNewVO());
			cabState.getEntity().setValueObject((EntityVO) cabState.getNewVO());
			DynamicVO newCabVO = (DynamicVO) cabState.getEntity().getValueObject();

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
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
		Element responseElem = serviceCtx.getBodyElement();

		Element pkElem = new Element("pk");
		Element avisosElem = new Element("avisos");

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
}

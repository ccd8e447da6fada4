package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CabecalhoVendaMais;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.custommodule.CustomCallBackUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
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
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import java.util.HashMap;
import java.util.Map;
import br.com.meldaria.jape.dao.JdbcWrapper;
import com.meldaria.util.JdbcUtils;
import java.sql.ResultSet;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import com.meldaria.util.FinalWrapper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import java.io.File;
import java.util.HashSet;
import org.apache.commons.io.FileUtils;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import java.util.Set;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import java.util.Collections;
import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import java.util.TreeSet;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroListener;
import java.io.InputStream;
import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.AsyncAction;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import br.com.meldaria.modelcore.comercial.EstoqueException;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import java.util.Calendar;

public class CACHelper{
	
	public static final String BARRAMENTO_REGRAS_CONFIRMACAO = "barramento.regras.confirmacao";
	public static final String RESUMO_CHECKOUT_PRODUTO = "br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto";
	public static final String URL_RECEITA = "https://www.receitaws.com.br/v1/cnpj/[cnpj]";
	public static final String APROVAR_NOTA_APOS_BAIXA = "br.com.meldaria.aprovar.nota.apos.baixa";
	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	private List<IncluirAlterarItemListener> incluirAlterarListeners = new ArrayList<IncluirAlterarItemListener>();
	private boolean pedidoWeb;
	private boolean aplicarDescontoUnidadesAlternativas;
	
	private CACHelper.ItemNotaCallBack itemNotaCallBack;
	
	private static BigDecimal NAO_HABILITADO_SEFAZ = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_SEFAZ = BigDecimal.ONE;
	private static BigDecimal NAO_HABILITADO_RECEITA = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_RECEITA = BigDecimal.ONE;
	/**
	 * SUFRAMA codes are compared as strings because SITCADSUFRAMA and the lookup result are
	 * strings.
	 */
	private static int NAO_HABILITADO_SUFRAMA = 1;
	private static int HABILITADO_SUFRAMA = 2;
	private static int NAO_ENCONTRADO_SUFRAMA = 3;
	
	/**
	 * Sixty-four digits with HALF_UP keeps divisions like x / 100 or new / old from throwing on
	 * non-terminating results.
	 */
	private final static MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	private final static String TRANSMISSAO_NFSE_AUTOMATICA = "A";
	private static final String REVENDA_POR_FORMULA = "D";
	private static final String TPAGNFCE_CREDITO = "03";
	private static final String TPAGNFCE_DEBITO = "04";	
	
	private Runnable financeiroTardioTask;
	/**
	 * Defaults to true and has only a setter in this class.
	 */
	private boolean gerarFinanceiroItemAItem = true;
    /**
     * This flag is only ever set to true; nothing here resets it.
     */
    private boolean inicializacaoProdutoOnlyNew;
	/**
	 * Instance state filled by transmiteDocumento and read by isAbrasABRASF204.
	 */
	private String paramNfseAbrasf204;

	
	public void incluirAlterarCabecalhoNota(ServiceContext serviceCtx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			Element cabecalhoElem = XMLUtils.getRequiredChild(notaElem, "cabecalho");
			
			if(XMLUtils.getAttributeAsString(notaElem, "showClientEventAlteracaoValorVendaMais", true) != null) { 
	            JapeSession.putProperty("showClientEventAlteracaoValorVendaMais", new Boolean(XMLUtils.getRequiredAttributeAsString(notaElem, "showClientEventAlteracaoValorVendaMais")));
	            JapeSession.putProperty("isItem", Boolean.FALSE);
	        }
			
			BarramentoRegra bregras = incluirAlterarCabecalho(serviceCtx, cabecalhoElem);
			montaResultado(bregras.getDadosBarramento(), bregras.getState().getDao(), serviceCtx);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public static void setupContext(ServiceContext ctx) throws Exception
	{
		AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
		UsuarioVO usuVO = (UsuarioVO)((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
		if (ctx.getHttpRequest() != null)
		{
			setupTxProperties(ctx);
		}
	}
	
	public static void setupTxProperties(ServiceContext ctx)
    throws Exception
    {
        Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "nota//txProperties");
        if(txPropertiesElem==null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "notas//txProperties");
        if(txPropertiesElem==null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "notasCanceladas//txProperties");
        setupTxProperties(txPropertiesElem);
    }

    public static void setupTxPropertiesPdv(ServiceContext ctx)
        throws Exception
    {
        Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
        if(txPropertiesElem==null)
            txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
        setupTxProperties(txPropertiesElem);
    }

    public static void setupTxProperties(Element txPropertiesElem)
        throws Exception
    {
    	if(txPropertiesElem != null)
    	{
    		List prop = txPropertiesElem.getChildren("prop");
    		if(prop != null)
    		{
    			Iterator ite = prop.iterator();
    			while(ite.hasNext()) 
    			{
    				Element propElem = (Element)ite.next();
    				JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"), XMLUtils.getRequiredAttributeAsString(propElem, "value"));
    			}
    		}
    	}
    }
	
    
    
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext serviceCtx, Element cabecalhoElem)
	throws Exception
	{
		PrePersistEntityState cabState = buildPrePersistState(cabecalhoElem, "CabecalhoNota");
		return incluirAlterarCabecalho(serviceCtx, cabState);
	}
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext serviceCtx, PrePersistEntityState cabState) throws Exception
	{
		return incluirAlterarCabecalho((AuthenticationInfo)serviceCtx.getAutentication(), cabState);
	}
	
	public BarramentoRegra incluirAlterarCabecalho(AuthenticationInfo autenticationInfo, final PrePersistEntityState cabState) throws Exception
	{
		CustomCallBackUtils.fire("central.cabecalho.before", new Object[] { "cabState", cabState });
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<BigDecimal> lisNotas = new ArrayList<BigDecimal>();
		DynamicVO oldCabVO = null;
		if(cabState.getNewVO().asBigDecimal("NUNOTA") != null)
		{
			try
			{
				lisNotas.add(cabState.getNewVO().asBigDecimal("NUNOTA"));						
				oldCabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabState.getNewVO().asBigDecimal("NUNOTA")});
				JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
			}
			catch(FinderException e)
			{
				
			}
		}

        String sessaoNotas = null;
        try
        {
            BigDecimal valorNotaOld = BigDecimal.ZERO;
            sessaoNotas = CentralNotasUtil.registrarSessaoNotas(lisNotas);
    		if(!cabState.isNew())
    		{
    			valorNotaOld = CabecalhoVendaMais.calculaValorNotaVendaMais(cabState.getOldVO());
    			ComercialUtils.validarStatusAlteracaoNFeNFSe(cabState.getOldVO(), cabState.getModifingFields());
				cabState.getDao().populateDeattachedValueObject(cabState.getNewVO(), null, false, false, false);
				// preenchendo ativamente 
				if (cabState.getNewVO().asInt("CODTIPVENDA") != cabState.getOldVO().asInt("CODTIPVENDA")){
					DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(cabState.getNewVO().asInt("CODTIPVENDA")));
					if (cabState.getNewVO().asInt("CODTIPVENDA") > 0 && tpvVO != null) {
						cabState.getNewVO().setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
						cabState.getNewVO().setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
					}
				}
				// preenchendo o campo NUMNOTA 
				if (cabState.getNewVO().getProperty("NUMNOTA") == null)
					cabState.getNewVO().setProperty("NUMNOTA", BigDecimal.ZERO);
				boolean isTotalizarNota = true;
				if (cabState.getNewVO().asBoolean("TipoOperacao.DIGINFIMPORTA")){
					/*
					 * Não executa (re)totalização de nota se a alteração não refletir valores de impostos
					 */
					List<String> camposSemRecalculo = Arrays.asList(("NUMNOTA,SERIENOTA,OBSERVACAO,DTENTSAI,DTFATUR,DTNEG," +
							"CODCENCUS,CODNAT,CODPROJ,CODVEND,CODPARCTRANSP,QTDVOL,VOLUME,STATUSCTE,STATUSNFE").split(","));

					isTotalizarNota = false;
					for(String modField : cabState.getModifingFields().keySet()){
						if (modField.startsWith("AD_"))
							continue;
						if (camposSemRecalculo.contains(modField))
							continue;
						
						isTotalizarNota = true;
						break;
					}
				}
				
				boolean ehNotaComplemento = "S".equals(cabState.getNewVO().asString("TipoOperacao.COMPLEMENTO")) ||
						                    "A".equals(cabState.getNewVO().asString("TipoOperacao.COMPLEMENTO"));
				/*
				 * Nota de complemento só é totalizada quando já possui itens com valor
				 */
				if (ehNotaComplemento) { 
					BigDecimal vlrTot = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRTOT", "TGFITE", "NUNOTA = ?", new Object[] { cabState.getNewVO().asBigDecimal("NUNOTA") }));
					if (vlrTot.doubleValue() <= 0)
						isTotalizarNota = false;
				}
				
				
				if (isTotalizarNota){
	    			ImpostosHelpper ih = new ImpostosHelpper();
	    		    
	    		    ih.carregarNota(cabState.getNewVO());

	    		    if(cabState.getModifingFields().containsKey("VLRDESCSERV")) {
	    		        ih.forcaRecalculoBaseISS(true);
	    		    }
	    		    
	    		    ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(cabState.getNewVO().asBigDecimal("NUNOTA"));
	    		    
	    			if ((!cabState.isNew()) && (cabState.getModifingFields().isModifing("CODTIPVENDA"))){
	    				DynamicVO oldTpvVO = cabState.getOldVO().asDymamicVO("TipoNegociacao");
	    				if ("O".equals(oldTpvVO.asString("TIPJURO")) && oldTpvVO.asDouble("TAXAJURO") > 0 && "U".equals(oldTpvVO.asString("TIPTAXA"))){
	    					paramTotalizarNota.setTaxaJurosAnterior(oldTpvVO.asDouble("TAXAJURO"));
	    				}
	    			}
					
	    			ih.calcularPisCofinsDeson(cabState.getNewVO(), false, true);
	    			
	    		    paramTotalizarNota.setRecalcularRepasse(cabState.getNewVO().asDouble("VLRDESCTOT") != 0 && cabState.getNewVO().asDouble("VLRREPREDTOT") != 0);
	    		    ih.totalizarNota(paramTotalizarNota);
	    		    
	    		    ih.salvarNota();
	    		    cabState.refreshNewVO(dwfEntityFacade);
				}
    		}
    		validarFinalidadeOperacao(cabState, dwfEntityFacade);
    		BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", autenticationInfo);
    		bRegras.setState(cabState);
    		
    		
    		
    		bRegras.executeBefore(cabState);
    		if(cabState.isNew())
    		{
    			AuthenticationInfo authInfo = autenticationInfo;
				DynamicVO vo = cabState.getNewVO();
    			if(authInfo.getCodParc() != null)
    			{
    				vo.setProperty("CODPARC", authInfo.getCodParc());
    				vo.setProperty("CODCONTATO", authInfo.getCodContato());
    				DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { vo.asBigDecimal("CODPARC") });
    				vo.setProperty("CODVEND", parcVO.asBigDecimal("CODVEND"));
    			}
				DynamicVO topVO = ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER"));				
				validaDevolucaoViaDocProprio(topVO, bRegras);
			    if ((vo.asInt("CODTIPVENDA") == 0) && ("T-Q".indexOf(topVO.asString("TIPMOV"))<0)){
			        DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { vo.asBigDecimal("CODPARC") });
			        int codTipNegSugerido = parcVO.asInt(ComercialUtils.ehVenda(topVO.asString("TIPMOV"))?"ComplementoParc.SUGTIPNEGSAID":"ComplementoParc.SUGTIPNEGENTR");
			        DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(codTipNegSugerido));
			        if (codTipNegSugerido > 0 && tpvVO != null) {
                        vo.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
                        vo.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
                    }
                }
                PersistentLocalEntity entity = dwfEntityFacade.createEntity(cabState.getDao().getEntityName(), (EntityVO)vo);
                cabState.setEntity(entity);
            } 
            else
            {
            	cabState.getEntity().setValueObject((EntityVO)cabState.getNewVO());
    		}
    		this.refazCalcPisCofinsDeson(cabState.getNewVO());
    		bRegras.executeAfter(cabState);
			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			ccn.inicializaNota(cabState.getNewVO());
			ccn.processaRateio();
			inicializaTermoAcordoNota(cabState.getNewVO());
    		cabState.getEntity().setValueObject((EntityVO)cabState.getNewVO());
    		DynamicVO newCabVO = (DynamicVO)cabState.getEntity().getValueObject();    		
    		/*
             * Atualização do financeiro, quando ainda não foi criado nesta sessão
             */
    		boolean financeirosJaForamCriados = JapeSession.getPropertyAsBoolean("financeiros.ja.foram.criados", false);
            if (!financeirosJaForamCriados){
                CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
                if(oldCabVO != null)
                {
                    boolean ehNotaComplemento;
                    try
                    {
                    	JapeSessionContext.putProperty("calcular.outros.impostos", "false");
                        centralFinanceiro.checarFinanceiro();
                        centralFinanceiro.atualizaDadosFromNota(newCabVO);
                        boolean prazoJaValidado = JapeSession.getPropertyAsBoolean("CabecalhoNota.prazo.ja.validado", false);
                        if (!prazoJaValidado)
                        {
                        	ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", Boolean.FALSE);
                        	ComercialUtils.validarPrazo(newCabVO, ehNotaComplemento, bRegras.getLiberacoesSolicitadas(), bRegras.getMensagens(), AuthenticationInfo.getCurrent().getUserID());
                        }
                    }
                    finally
                    {
                    	JapeSessionContext.removeProperty("calcular.outros.impostos");
					}
                }
                bRegras.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
                bRegras.addMensagem(centralFinanceiro.getMensagens());
            }
            if(!cabState.isNew())
            {
                CabecalhoVendaMais.validaAlteracaoPedidoVendaMais(cabState.getNewVO(), oldCabVO, valorNotaOld);
            }
    		bRegras.getDadosBarramento().addPKEnvolvida((EntityPrimaryKey)cabState.getEntity().getPrimaryKey());
			RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_CABECALHO);
			regrasDinamicas.setPk1(newCabVO.asBigDecimal("NUNOTA"));
			regrasDinamicas.executarRegrasDaTop(newCabVO.asBigDecimal("CODTIPOPER"), newCabVO.asBigDecimalOrZero("VLRNOTA"));
			bRegras.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());
			CustomCallBackUtils.fire("central.cabecalho.after", new Object[] { "cabState", cabState, "oldCabVO", oldCabVO, "bRegras", bRegras });
			
    		return bRegras;
        }
        finally
        {
        	CentralNotasUtil.finalizaSessao(sessaoNotas);
		}
	}
	
	public interface IncluirAlterarItemListener
	{
		/**
		 * Chamado antes do evento beforIncluirAlterar das regras da entidade ItemNota
		 * 
		 * @param cabVO
		 * @param itemStates
		 * @throws Exception
		 */
		public void beforeIncluirAlterar(DynamicVO cabVO, Collection<PrePersistEntityState> itemStates) throws Exception;
		public void setCentralItemNota(CentralItemNota centraItemNota);
	}
	
	public interface ItemNotaCallBack
	{
		public void afterSave(PrePersistEntityState itemState) throws Exception;
	}
	
	public void addIncluirAlterarListener(IncluirAlterarItemListener listener)
	{
		this.incluirAlterarListeners.add(listener);
	}
	
	public void setItemNotaCallBack(ItemNotaCallBack itemNotaCallBack)
	{
		this.itemNotaCallBack = itemNotaCallBack;
	}

    private void validaDevolucaoViaDocProprio(final DynamicVO topVO, final BarramentoRegra dadosBarramento) throws Exception {
        // With the parameter on, a return or entry TOP on model 55 with NFE "N" and no NF-e
        // reference only adds a warning and does not stop the save.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.nf.dev.sem.documento.referenciado")) {
            final StringBuilder msg = new StringBuilder();
            if ("D-E".contains(topVO.asString("TIPMOV"))
                    && "N".equals(topVO.asString("NFE"))
                    && 55 == topVO.asInt("CODMODDOC")
                    && !"S".equals(topVO.asString("REFNFE"))) {
                msg.append("Atenção! A TOP está com a opção \"Buscar NF de origem p/ referenciar na NFe\": DESMARCADA. ");
                msg.append("Verifique, pois a SEFAZ exige esta informação para validação.");
                dadosBarramento.addMensagem(msg.toString());
            }
        }
    }

    private void validarFinalidadeOperacao(PrePersistEntityState cabState, EntityFacade dwfEntityFacade) throws Exception {
        // The purpose is filled only when NUFOP is absent, so a given value is kept.
        if (cabState.getNewVO().asBigDecimal("NUFOP") == null) {
            DynamicVO topVO = cabState.getNewVO().asDymamicVO("TipoOperacao");
            if (topVO == null) {
                // Look up the TOP by code and version first, then by code alone
                DynamicVO cabVO = cabState.getNewVO();
                BigDecimal codTop = cabVO.asBigDecimal("CODTIPOPER");
                Timestamp dhTipoper = cabVO.asTimestamp("DHTIPOPER");
                if (codTop != null && dhTipoper != null) {
                    // First try the exact TOP version: DHALTER must equal the header's DHTIPOPER.
                    FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = ?", new Object[]{codTop, dhTipoper});
                    Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);
                    if (!top.isEmpty()) {
                        topVO = (DynamicVO) top.iterator().next();
                    }
                }
                // Fallback by code alone takes the first match, which may be any version of the
                // TOP.
                if (topVO == null && codTop != null) {
                    FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTop});
                    Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);
                    if (!top.isEmpty()) {
                        topVO = (DynamicVO) top.iterator().next();
                    }
                }
            }
            // topVO may still be null here when no TOP was found.
            cabState.getNewVO().setProperty("NUFOP", getFinalidadeOperacao(cabState.getNewVO().asBigDecimal("CODPARC"), topVO));
        }
    }

    public static void montaResultado(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao, ServiceContext serviceCtx) throws Exception {

        Element responseElem = serviceCtx.getBodyElement();
        Element pkElem = new Element("pk");
        Element avisosElem = new Element("avisos");

        EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
        Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
        // Only the first involved key is reported, so the collection must hold at least one.
        EntityPrimaryKey key = (EntityPrimaryKey) pksEnvolvidas.iterator().next();

        for (int i = 0; i < fds.length; i++) {
            Element pkField = new Element(fds[i].getField().getName());
            // Key values are read by the same index as the field descriptors, so both must follow
            // the same field order.
            pkField.addContent(key.getValues()[i].toString());
            pkElem.addContent(pkField);
        }

        // The flag is read from the current context, not from serviceCtx; when it is "true" the pk
        // element is left out.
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
            responseElem.addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(dadosBarramento.getLiberacoesSolicitadas()));
        }

        if (!dadosBarramento.getImpressoesSolicitadas().isEmpty()) {
            Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(dadosBarramento.getImpressoesSolicitadas());
            // Print requests are merged into an existing element of the same name, so the response
            // keeps a single such element.
            if (responseElem.getChild(impressoes.getName()) == null) {
                responseElem.addContent(impressoes);
            } else {
                Element impressoesResponse = responseElem.getChild(impressoes.getName());
                Iterator<Element> ite1 = impressoes.getChildren().iterator();
                while (ite1.hasNext()) {
                    // A child that still has a parent cannot be added to another element, so each
                    // print entry is cloned. Copying also leaves the iterated list unchanged.
                    Element elem = (Element) ite1.next().clone();
                    impressoesResponse.addContent(elem.detach());
                }
            }
        }

        if (!dadosBarramento.getClientEvents().isEmpty()) {
            responseElem.addContent(ClientEvent.buildXMLClientEvents(dadosBarramento.getClientEvents()));
        }

    }

    public static PrePersistEntityState buildPrePersistState(Element xmlElem, String entityName) throws Exception {
        return buildPrePersistState(xmlElem, entityName, null);
    }

    public static PrePersistEntityState buildPrePersistState(final Element xmlElem, final String entityName, final DynamicVO modifiedVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);
        DynamicVO newVO = null;
        DynamicVO oldVO = null;
        PersistentLocalEntity entity = null;

        try {
            EntityPrimaryKey key = modifiedVO == null ? dao.getPrimaryKeyFromXMLElement(xmlElem) : (EntityPrimaryKey) modifiedVO.getPrimaryKey();
            entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), key);
            oldVO = (DynamicVO) entity.getValueObject();
            // The clone keeps oldVO at the persisted values, so the state can compare them with
            // the XML changes.
            newVO = modifiedVO == null ? oldVO.buildClone() : modifiedVO;
        } catch (PKNullElementError ignored) {
            newVO = modifiedVO == null ? (DynamicVO) dao.getDefaultValueObjectInstance() : modifiedVO;
        }

        // XML values are applied only when no modified VO was given; a supplied VO is used as is.
        if (modifiedVO == null) {
            ValueObjectManager.getSingleton().updateValueObject(newVO, xmlElem, dao);
        }

        PrePersistEntityState pse = PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO, entity);
        pse.addProperty("source", xmlElem);

        return pse;
    }

    /**
     * Adds or changes the note's items from the request's nota/itens XML. Everything runs inside
     * one JapeSession so the properties put here are visible while the items are saved.
     */
    public void incluirAlterarItemNota(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // Agora cria sessao para as npropagacoes

            hnd = JapeSession.open();
            setupContext(serviceCtx);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
            Boolean isAlteracaoMoedaCabecalho = XMLUtils.getAttributeAsBoolean(notaElem, "ALTERACAOMOEDA");
            JapeSession.putProperty("br.mgecom.alterando.moeda.cabecalho", isAlteracaoMoedaCabecalho);
            Element itensElem = XMLUtils.getRequiredChild(notaElem, "itens");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element controles = notaElem.getChild("controles");

            if (XMLUtils.getAttributeAsString(notaElem, "showClientEventAlteracaoValorVendaMais", true) != null) {
                // Only set when the attribute is present, and always together with isItem = true.
                JapeSession.putProperty("showClientEventAlteracaoValorVendaMais", new Boolean(XMLUtils.getRequiredAttributeAsString(notaElem, "showClientEventAlteracaoValorVendaMais")));
                JapeSession.putProperty("isItem", Boolean.TRUE);
            }

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

            if (controles != null) {
                // Only the first item is read; every controle is cloned from it.
                Element item = itensElem.getChild("item");
                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");

                // Lines split by controle are only accepted for products whose stock control type
                // is "S"; any other type raises CORE_E04174 with the product's description.
                if (!"S".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd))) {
                    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04174", new Exception(String.format("Produto %s - %s não tem controle de estoque por lista e não pode ser incluido atráves do facilitador.", codProd, produtoVO.asString("DESCRPROD"))));
                }

                BigDecimal vlrTotGeral = BigDecimal.ZERO;
                // First pass: sums qtd × VLRUNIT over every controle so that line 169 can spread
                // one VLRDESC across all of them. For example, qtd 2 and 3 with VLRUNIT 10 give
                // vlrTotGeral 50.
                for (Object controle1 : controles.getChildren()) {
                    Element newItem = (Element) item.clone();
                    Element controle = (Element) controle1;
                    BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero(controle, "qtd");

                    vlrTotGeral = vlrTotGeral.add(
                            qtdNeg.multiply(
                                    XMLUtils.getContentChildAsBigDecimal(
                                            newItem, "VLRUNIT")));
                }

                // The sent item is only a template. It is removed here, and each controle with a
                // non-zero qtd is added back as its own clone at line 175.
                itensElem.removeChildren("item");

                boolean temAlgumItemParaIncluir = false;
                boolean ehTransferencia = "T".equals(cabVO.asString("TIPMOV"));
                boolean isInsertion = XMLUtils.getAttributeAsBoolean(notaElem, "isInsertion");
                boolean paramTruncaVlrTotal = ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot"));
                boolean ehCupomFiscal = ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao"));

                for (Object controle1 : controles.getChildren()) {
                    Element newItem = (Element) item.clone();
                    Element controle = (Element) controle1;
                    BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero(controle, "qtd");

                    String strControle = XMLUtils.getAttributeAsString(controle, "nome");
                    codProd = XMLUtils.getContentChildAsBigDecimal(newItem, "CODPROD");

                    // A zero qtd never becomes an item. When editing, it deletes the existing line
                    // with the same NUNOTA, CODPROD and CONTROLE. When inserting, it is skipped.
                    if (0d == qtdNeg.doubleValue()) {
                        if (!isInsertion) {
                            //Deletar itens com quantidade zero

                            Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[]{nuNota, codProd, strControle}));

                            if (!itensNota.isEmpty()) {
                                PersistentLocalEntity persistentItemNota = itensNota.iterator().next();
                                DynamicVO itemNotaVO = (DynamicVO) persistentItemNota.getValueObject();

                                EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
                                this.excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
                            }
                        }
                    } else {
                        temAlgumItemParaIncluir = true;

                        BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(newItem, "SEQUENCIA");

                        // For an existing line, that line's sequence and tax fields are copied
                        // into the clone after limpaImpostos. If no line matches the product and
                        // controle, the clone keeps an empty SEQUENCIA.
                        if (sequencia != null) {

                            Collection itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[]{nuNota, codProd, strControle}));
                            if (!itensNota.isEmpty()) {
                                DynamicVO itemVO = (DynamicVO) itensNota.iterator().next();

                                CentralItemNota centralItemNota = new CentralItemNota();
                                centralItemNota.inicializaNota(itemVO.asDymamicVO("CabecalhoNota"));
                                centralItemNota.limpaImpostos(itemVO);

                                XMLUtils.setText(newItem.getChild("BASEIPI"), itemVO.asBigDecimal("BASEIPI"));
                                XMLUtils.setText(newItem.getChild("ALIQIPI"), itemVO.asBigDecimal("ALIQIPI"));
                                XMLUtils.setText(newItem.getChild("VLRIPI"), itemVO.asBigDecimal("VLRIPI"));

                                XMLUtils.setText(newItem.getChild("BASEICMS"), itemVO.asBigDecimal("BASEICMS"));
                                XMLUtils.setText(newItem.getChild("ALIQICMS"), itemVO.asBigDecimal("ALIQICMS"));
                                XMLUtils.setText(newItem.getChild("VLRICMS"), itemVO.asBigDecimal("VLRICMS"));

                                XMLUtils.setText(newItem.getChild("BASESUBSTIT"), itemVO.asBigDecimal("BASESUBSTIT"));
                                XMLUtils.setText(newItem.getChild("VLRSUBST"), itemVO.asBigDecimal("VLRSUBST"));

                                //Inclusão das tags do ICMS UF DEST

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

                        // Recalcula o VLRTOT para a inclusão pelo estoque por lista
                        BigDecimal vlrTot = aplicarCasasDecimaisVlrTotal(
                                qtdNeg.multiply(XMLUtils.getContentChildAsBigDecimal(newItem, "VLRUNIT")), ehCupomFiscal, paramTruncaVlrTotal);
                        newItem.getChild("VLRTOT").setText(vlrTot.toString());

                        BigDecimal percDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "PERCDESC");
                        if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0) {
                            // VLRDESC = vlrTot × PERCDESC / 100, rounded to 2 places. For example,
                            // 20 × 10 / 100 = 2.00.
                            newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());
                        } else {
                            BigDecimal vlrDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "VLRDESC");
                            if (vlrDesc != null && vlrDesc.doubleValue() !=0){

                                // Turns the single VLRDESC into a percentage of the whole. For
                                // example, VLRDESC 5 over vlrTotGeral 50 gives PERCDESC 10.00, so
                                // the controle with qtd 2 (vlrTot 20) gets VLRDESC 2.00.
                                percDesc = BigDecimalUtil.getRounded(vlrDesc.divide(vlrTotGeral, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2);
                                newItem.getChild("PERCDESC").setText(percDesc.toString());
                                newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());

                            }
                        }
                        itensElem.addContent(newItem);
                    }

                }

                // At least one controle must carry a non-zero qtd. This check runs after any
                // zero-qtd deletions above.
                if (!temAlgumItemParaIncluir) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04175", new Exception("É necessário informar a quantidade de pelo menos um item."));
                }
            }

            CentralItemNota cin = null;
            EntityDAO iteDAO = null;
            boolean montarRetorno = true;
            // An explicit iterator is used so that items can be removed from the live itensElem
            // children while walking them.
            Iterator<Element> ite = itensElem.getChildren().iterator();

            while (ite.hasNext()) {
                Element itemElement = ite.next();
                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(itemElement, "CODPROD");
                boolean incluidoPelaGradeProdutos = XMLUtils.getContentChildAsBoolean(itemElement, "INCGRADEPROD");

                if (incluidoPelaGradeProdutos) {

                    if ("G".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd))) {
                        BigDecimal nota = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "NUNOTA"));
                        BigDecimal newQtdNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "QTDNEG"));
                        String controle = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(itemElement, "CONTROLE"));
                        String codVol = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(itemElement, "CODVOL"));

                        // Grid items without NUNOTA or CONTROLE are left in the XML untouched and
                        // are passed on as they are.
                        if (BigDecimalUtil.isEmpty(nota) || controle == null) {
                            continue;
                        }

                        Collection<PersistentLocalEntity> itens = null;

                        // On transfers, CODLOCALDEST is matched against CODLOCALORIG, and only
                        // lines with a negative SEQUENCIA are considered.
                        if ("T".equals(cabVO.asString("TIPMOV"))) {
                            BigDecimal codLocalDestino = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "CODLOCALDEST"));
                            itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND CODPROD = ? AND CONTROLE = ? AND CODLOCALORIG = ? AND SEQUENCIA < 0 AND CODVOL = ?", new Object[]{nota, codProd, controle, codLocalDestino, codVol}));
                        } else {
                            BigDecimal codLocalOrigem = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "CODLOCALORIG"));
                            itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND CODPROD = ? AND CONTROLE = ? AND CODLOCALORIG = ? AND CODVOL = ?", new Object[]{nota, codProd, controle, codLocalOrigem, codVol}));
                        }

                        // With no matching line and an empty QTDNEG there is nothing to insert, so
                        // the element is dropped. The result is only built if some item remains.
                        if (itens.isEmpty()) {
                            if (BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(itemElement, "QTDNEG"))) {
                                ite.remove();
                                montarRetorno = CollectionUtils.isNotEmpty(itensElem.getChildren("item"));
                            }
                            continue;
                        }

                        for (PersistentLocalEntity itemEntity : itens) {
                            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                            XMLUtils.addContentElement(itemElement, "SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

                            BigDecimal oldQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

                            // An empty new quantity deletes the line. A changed quantity
                            // recalculates its values and validates the grid before persisting.
                            if (BigDecimalUtil.isEmpty(newQtdNeg)) {
                                if (iteDAO == null) {
                                    iteDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
                                }
                                this.excluirItemNota(itemVO, dwfEntityFacade, iteDAO, itemEntity, serviceCtx);
                            } else if (oldQtdNeg.compareTo(newQtdNeg) != 0) {

                                // The CentralItemNota is created once, from the first nota that
                                // needs a recalculation, and is then reused.
                                if (cin == null) {
                                    cin = new CentralItemNota();
                                    cin.inicializaNota(nota);
                                }

                                itemVO.setProperty("QTDNEG", newQtdNeg);
                                cin.recalcularValores("QTDNEG", oldQtdNeg.toString(), itemVO, nota);
                                GradeProdutoHelper.validarGradePadrao(itemVO, cabVO);
                                itemEntity.setValueObject((EntityVO) itemVO);
                            }

                            // Lines with a positive SEQUENCIA were already deleted or persisted
                            // just above, so they are kept out of incluirAlterarItem.
                            if (itemVO.asInt("SEQUENCIA") > 0) {
                                // O item não vai para o XML
                                ite.remove();
                            }
                            // montarRetorno turns false once no item is left, and montaResultado
                            // is then skipped.
                            montarRetorno = CollectionUtils.isNotEmpty(itensElem.getChildren("item"));
                        }
                    }
                }
            }

            boolean novosItensAdicionados = false;

            // When items are billed partially, ItemFaturadoHelper may add items to the XML; the
            // client is then told to refresh at line 338.
            if (ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
                ItemFaturadoHelper itemFaturadoAlterado = new ItemFaturadoHelper();
                novosItensAdicionados = itemFaturadoAlterado.processaItensFaturados(itensElem);
            }

            BarramentoRegra.DadosBarramento dadosBarramento;

            boolean inicializaProdutos = XMLUtils.getAttributeAsBoolean(itensElem, "iniProdutos");

            // These session properties are put before incluirAlterarItem so they are present while
            // it runs.
            JapeSession.putProperty("ItemNota.forcar.insercao.mp", XMLUtils.getAttributeAsBoolean(itensElem, "forcarInsercaoMp"));

            JapeSession.putProperty("br.com.meldaria.com.kit.usa.componentes.alternativos", true);

            Element componentesAlternativos = notaElem.getChild("COMPONENTESALTERNATIVOS");

            if (componentesAlternativos != null) {
                // Alternative components are grouped by CODPROD, since one product may list
                // several.
                Map<BigDecimal, Collection<SuporteKitHelper.ComponenteAlternativo>> mapComponentes = new HashMap<>();

                for (Element componente : (List<Element>) componentesAlternativos.getChildren("COMPONENTE")) {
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
                        colComponentes = new ArrayList<>();
                        colComponentes.add(compAlt);
                        mapComponentes.put(compAlt.codProd, colComponentes);
                    }
                }
                JapeSession.putProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos", mapComponentes);
            }

            Element mpsElem = notaElem.getChild("mps");
            if (mpsElem != null) {
                // A repeated CODPROD keeps only the last QTDNEG.
                Map<BigDecimal, BigDecimal> mps = new HashMap<>();

                for (Element mpElem : (List<Element>) mpsElem.getChildren("mp")) {
                    BigDecimal codigoProduto = XMLUtils.getAttributeAsBigDecimal(mpElem, "CODPROD");
                    BigDecimal quantidadeNegociada = XMLUtils.getAttributeAsBigDecimal(mpElem, "QTDNEG");
                    mps.put(codigoProduto, quantidadeNegociada);
                }
                JapeSession.putProperty("ItemNota.inserir.mps", mps);
            }


            // Set just before the save so that it applies during incluirAlterarItem.
            JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", true);
            dadosBarramento = this.incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos);

            Element descProg = notaElem.getChild("descontoProgressivo");
            if (descProg != null) {
                BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(descProg, "SEQUENCIA");
                // The progressive discounts for this sequence are replaced, not merged. Old rows
                // are removed, and new ones get ORDEM 1, 2, … in child order with TIPO "D".
                dwfEntityFacade.removeByCriteria(new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));

                int i = 1;
                for (Element descontoElem : (List<Element>) descProg.getChildren()) {
                    DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DescontoProgressivo");
                    vo.setProperty("NUNOTA", nuNota);
                    vo.setProperty("SEQUENCIA", sequencia);
                    vo.setProperty("ORDEM", new BigDecimal(i++));
                    vo.setProperty("PERCENTUAL", XMLUtils.getRequiredContentAsBigDecimal(descontoElem));
                    vo.setProperty("TIPO", "D");
                    dwfEntityFacade.createEntity("DescontoProgressivo", (EntityVO) vo);
                }
            }

            if (montarRetorno) {
                EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                montaResultado(dadosBarramento, itemDAO, serviceCtx);
            }

            if (novosItensAdicionados) {
                Element event = new Element("event");
                event.setAttribute("NUNOTA", nuNota.toString());
                serviceCtx.addClientEvent("br.com.meldaria.mgecom.central.itens.refresh.itens", event);
            }

            HistoricoPedidoHelper.buildHistorico(nuNota, null);

        } finally {
            // The session opened at the start is closed on every path, including errors.
            JapeSession.close(hnd);
        }
    }

    /**
     * Remove os múltiplos componentes de serviço vinculados ao item.
     */
    public static void removerMultiplosComponentesServico(DynamicVO itemVO) throws Exception {
        // A null itemVO does nothing. Otherwise every service component of that NUNOTA and
        // SEQUENCIA is removed.
        if (itemVO != null) {
            BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
            BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finderWrapper = new FinderWrapper("MultiplosComponentesServicoI", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia});
            dwfEntityFacade.removeByCriteria(finderWrapper);
        }
    }

    /**
     * Creates one MultiplosComponentesServicoI row per component registered for the item's
     * product, bound to the item's NUNOTA and SEQUENCIA. A null item does nothing.
     */
    public static void incluirMultiplosComponentesServico(final DynamicVO itemVO) throws Exception {
        if (itemVO != null) {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            try {
                hnd = JapeSession.open();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();

                DynamicVO vo = null;

                // Defaults to zero so the finder never gets a null parameter; an item without a
                // product is looked up as product 0.
                BigDecimal codProd = itemVO.asBigDecimalOrZero("CODPROD");
                BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
                BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
                BigDecimal idAliq = itemVO.asBigDecimal("IDALIQICMS");
                BigDecimal vlrTot = itemVO.asBigDecimal("VLRTOT");

                BigDecimal codComp = null;
                String descrComp = null;
                BigDecimal tipComp = null;
                BigDecimal vlrComp = null;

                Collection<DynamicVO> multiplosComponentesVOs = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("MultiplosComponentesServico", "this.CODPROD = ?",
                                new Object[] { codProd }));

                Iterator<DynamicVO> iteComponentesVO = multiplosComponentesVOs.iterator();

                while (iteComponentesVO.hasNext()) {

                    DynamicVO componenteVO = iteComponentesVO.next();
                    codComp = componenteVO.asBigDecimal("CODCOMP");
                    // An empty description is stored as null.
                    descrComp = StringUtils.getEmptyAsNull(
                            componenteVO.asDymamicVO("ComponenteServico").asString("DESCRCOMP"));
                    tipComp = componenteVO.asBigDecimal("TIPCOMP");
                    vlrComp = componenteVO.asBigDecimalOrZero("VLRPADRAO");

                    // A failure while building, saving or signalling one component is swallowed,
                    // so the remaining components are still processed and the caller never sees
                    // it.
                    try {
                        vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MultiplosComponentesServicoI");
                        vo.setProperty("NUNOTA", nuNota);
                        vo.setProperty("SEQUENCIA", sequencia);
                        vo.setProperty("CODCOMP", codComp);
                        vo.setProperty("DESCRCOMP", descrComp);
                        vo.setProperty("TIPCOMP", tipComp);

                        // The computed value wins only when it is above zero; otherwise VLRPADRAO
                        // is used if above zero; otherwise VLRCOMP keeps the default instance
                        // value. Example: VLRTOT 100 and VLRICMS 18 give 82; VLRICMS 120 gives
                        // -20, so VLRPADRAO is used instead.
                        BigDecimal newVComp = getNewVComp(jdbc, nuNota, sequencia, idAliq, vlrTot);
                        if (newVComp.compareTo(BigDecimal.ZERO) > 0) {
                            vo.setProperty("VLRCOMP", newVComp);
                        } else if (vlrComp.doubleValue() > 0) {
                            vo.setProperty("VLRCOMP", vlrComp);
                        }

                        dwfEntityFacade.createEntity("MultiplosComponentesServicoI", (EntityVO) vo);

                        // A client event is added for every component created, not once per item.
                        Element popupMultiComplementos = new Element("POPUPMULTCOMPLEMENTOS");
                        popupMultiComplementos.setAttribute("MOSTRAR", "S");
                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.item.multiplos.componentes.servico", popupMultiComplementos);
                    } catch (Exception e) {
                        //ignora
                    }
                }
            } finally {
                // Runs even when the finder throws; the JDBC session is closed before the Jape
                // session.
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * Returns VLRTOT minus VLRICMS from the first row of queCalcConvICMS.sql, only when that row
     * has CALCREDPREICMCON = "S". With no row or any other flag it returns zero, which tells the
     * caller to fall back to the standard value.
     */
    private static BigDecimal getNewVComp(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal sequencia, BigDecimal idAliq, BigDecimal vlrTot) throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal vComp = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);

            sql.loadSql(CACHelper.class, "queCalcConvICMS.sql");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            rs = sql.executeQuery();

            if (rs.next()) {
                if ("S".equals(rs.getString("CALCREDPREICMCON"))) {
                    vComp = vlrTot.subtract(rs.getBigDecimal("VLRICMS"));
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return vComp;
    }

    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext serviceCtx, Element itensElem, boolean inicializaProdutos) throws Exception {
        return this.incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos, null);
    }

    /**
     * Items come either from the "item" children of itensElem or, when modifiedVOs is given, from
     * those VOs wrapped as-is. The XML-driven adjustments below are skipped for those VOs. Both
     * paths end in the collection overload.
     */
    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext serviceCtx, Element itensElem, boolean inicializaProdutos, Collection<DynamicVO> modifiedVOs) throws Exception {
        ArrayList itens = new ArrayList();
        if (modifiedVOs == null) {
            boolean recalcularValoresMoeda = XMLUtils.getAttributeAsBoolean(itensElem, "recalcularValoresMoeda");
            Collection<String> campos = this.getCamposParaAjustarCasasDecimais(itensElem);
            CentralItemNota centralItemNota = null;
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

            // Checkout keys are copied into the items only when the current session holds a
            // checkout summary.
            ResumoCheckoutProduto resumo = (JapeSession.hasCurrentSession() ? (ResumoCheckoutProduto)JapeSession.getProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto") : null);

            Iterator itensIterator = itensElem.getChildren("item").iterator();

            while(itensIterator.hasNext()) {
                Element itemElem = (Element)itensIterator.next();
                PrePersistEntityState itemNotaState = buildPrePersistState(itemElem, "ItemNota");
                DynamicVO itemVO = itemNotaState.getNewVO();
                // A single CentralItemNota is created on first use and re-initialised for each
                // item's note and product before decimals are adjusted.
                if (campos != null) {
                    if (centralItemNota == null) {
                        centralItemNota = new CentralItemNota();
                    }

                    centralItemNota.inicializaNota(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD"));
                    centralItemNota.ajustarCasasDecimais(itemVO, campos);
                }

                if ("S".equals(itemVO.asString("TIPOSEPARACAO"))) {
                    itemVO.setProperty("USOPROD", "F");
                }

                // Must come before the setProperty calls below, which store keys that are not
                // entity columns.
                itemVO.setAceptTransientProperties(true);
                itemVO.setProperty("CODPRODPAIMP", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP"));
                // SEQPRODPAI and INFORMARPRECO are read from the parent element, so every item in
                // the batch gets the same values.
                itemVO.setProperty("SEQPRODPAI", XMLUtils.getAttributeAsBigDecimal(itensElem, "SEQPRODPAI"));
                itemVO.setProperty("INFORMARPRECO", XMLUtils.getAttributeAsBoolean(itensElem, "INFORMARPRECO"));
                itemVO.setProperty("CALCULARDESCONTO", XMLUtils.getContentChildAsString(itemElem, "CALCULARDESCONTO"));
                itemVO.setProperty("IGNOREDESCPROMOQTD", XMLUtils.getContentChildAsString(itemElem, "IGNOREDESCPROMOQTD"));
                itemVO.setProperty("MANTERVLRUNITINFORMADO", XMLUtils.getContentChildAsString(itemElem, "MANTERVLRUNITINFORMADO"));
                itemVO.setProperty("PRODUTOALTERNATIVO", XMLUtils.getContentChildAsString(itemElem, "PRODUTOALTERNATIVO"));
                itemVO.setProperty("INCLUIDOPELACONSULTAPRODUTO", XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPELACONSULTAPRODUTO"));
                itemVO.setProperty("INCLUIDOPELAVENDACASADA", XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPELAVENDACASADA"));
                itemVO.setProperty("XTEMPID", XMLUtils.getAttributeAsBigDecimal(itemElem, "XTEMPID"));

                boolean incluidoPorCodBarras = "S".equals(XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPORCODBARRA"));
                // The "S" from the XML is applied only when the VO does not already carry the
                // property, so an existing value is kept.
                if (incluidoPorCodBarras && !itemVO.containsProperty("INCLUIDOPORCODBARRA")) {
                    itemVO.setProperty("INCLUIDOPORCODBARRA", "S");
                }

                // Each "> 0" check uses intValue(), which truncates, so a fractional value such as
                // 0.9 counts as zero and is not copied. The same applies to every FCP field below.
                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "ITEMCOT_NUMCOTACAO") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "ITEMCOT_NUMCOTACAO").intValue() > 0) {
                    itemVO.setProperty("IGNORARRECALCDESC", "S");
                }

                boolean paramIgnoraDesc = MGECoreParameter.getParameterAsBoolean("mgecom.ignora.desc.carrinho");
                if (XMLUtils.getContentChildAsString(itemElem, "ISPAINELPERSONALIZADO") != null && "S".equals(XMLUtils.getContentChildAsString(itemElem, "ISPAINELPERSONALIZADO")) && paramIgnoraDesc) {
                    itemVO.setProperty("IGNORARRECALCDESC", "S");
                    itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "CODVEND") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "CODVEND").intValue() > 0) {
                    itemVO.setProperty("CODVEND", XMLUtils.getContentChildAsBigDecimal(itemElem, "CODVEND"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "NUTAB") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "NUTAB").intValue() > 0) {
                    itemVO.setProperty("NUTABCARRINHO", XMLUtils.getContentChildAsBigDecimal(itemElem, "NUTAB"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCP") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCP").intValue() > 0) {
                    itemVO.setProperty("BASEFCP_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCP"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCP") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCP").intValue() > 0) {
                    itemVO.setProperty("PERCFCP_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCP"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCP") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCP").intValue() > 0) {
                    itemVO.setProperty("VLRFCP_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCP"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCPST") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCPST").intValue() > 0) {
                    itemVO.setProperty("BASEFCPST_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "BASEFCPST"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCPST") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCPST").intValue() > 0) {
                    itemVO.setProperty("PERCFCPST_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "PERCFCPST"));
                }

                if (XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCPST") != null && XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCPST").intValue() > 0) {
                    itemVO.setProperty("VLRFCPST_XML", XMLUtils.getContentChildAsBigDecimal(itemElem, "VLRFCPST"));
                }

                if (resumo != null) {
                    itemVO.setProperty("CKC_NUCKC", XMLUtils.getContentChildAsBigDecimal(itemElem, "CKC_NUCKC"));
                    itemVO.setProperty("CKC_SEQCKI", XMLUtils.getContentChildAsString(itemElem, "CKC_SEQCKI"));
                }

                boolean usaPrecoTop = MGECoreParameter.getParameterAsBoolean("usar.preco.top.carrinho.compras");
                // This applies only to items added through product lookup, on operations whose
                // USARPRECOCUSTO is not "P". TIPMOV must be T, J, K or Q, or the cart-price
                // parameter must be on.
                if (itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO") && !"P".equals(cabVO.asString("TipoOperacao.USARPRECOCUSTO")) && ("T-J-K-Q".indexOf(cabVO.asString("TIPMOV")) > -1 || usaPrecoTop)) {
                    if (MGECoreParameter.getParameterAsBoolean("ignorar.preco.carrinho.movimentacao.interna") || usaPrecoTop) {
                        itemVO.setProperty("VLRUNIT", null);
                    }

                    // On these movement types, an origin location of zero is treated as none and
                    // cleared.
                    if (itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0 && "T-J-K-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
                        itemVO.setProperty("CODLOCALORIG", null);
                    }
                }

                if (MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume")) {
                    // This is one session-wide property that is overwritten per item, so after the
                    // loop it holds the last item's flag.
                    JapeSession.putProperty("desc.por.volume.incluido.consulta.produto", itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO"));
                }

                // Currency values are recalculated only when the request asks for it and the
                // operation uses currency. VLRMOEDA defaults to zero.
                if (recalcularValoresMoeda && "S".equals(cabVO.asString("TipoOperacao.OPERCOMMOEDA"))) {
                    CACHelper.DecimaisGerais dec = CACHelper.DecimaisGerais.build(cabVO, itemVO);
                    recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", cabVO.asBigDecimalOrZero("VLRMOEDA"), dec);
                }

                // When this tag is present, the item with that sequence on this note is deleted
                // and the element is not added to the list, so it is never included or changed.
                BigDecimal excluirProdSubstituido = XMLUtils.getContentChildAsBigDecimal(itemElem, "excluirProdSubstituido");
                if (excluirProdSubstituido != null) {
                    PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, excluirProdSubstituido});
                    DynamicVO itemNotaVO = (DynamicVO) persistentItemNota.getValueObject();
                    EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                    this.excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
                } else {
                    itens.add(itemNotaState);
                }
            }
        } else {
            // The loop variable is replaced by the state's new VO, so the transient flag is set on
            // the VO that will be persisted.
            for(DynamicVO itemVO : modifiedVOs){
                PrePersistEntityState itemNotaState = buildPrePersistState(null, "ItemNota", itemVO);
                itemVO = itemNotaState.getNewVO();
                itemVO.setAceptTransientProperties(true);
                itens.add(itemNotaState);
            }
        }

        return this.incluirAlterarItem(nuNota, serviceCtx, itens, inicializaProdutos);
    }

    public void setInicializacaoProdutoOnlyNew() {
        this.inicializacaoProdutoOnlyNew = true;
    }

    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext serviceCtx, Collection itens, boolean inicializaProdutos) throws Exception {
        AuthenticationInfo autentication = (AuthenticationInfo) serviceCtx.getAutentication();
        return this.incluirAlterarItem(nuNota, autentication, itens, inicializaProdutos);
    }

    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, AuthenticationInfo autentication, Collection itens, boolean inicializaProdutos) throws Exception {
        return this.incluirAlterarItem(nuNota, null, autentication, itens, inicializaProdutos);
    }

	public static class CheckouException extends Exception {

		public CheckouException() {
			super();
		}

		public CheckouException(String message, Throwable cause) {
			super(message, cause);
		}

		public CheckouException(String message) {
			super(message);
		}

		public CheckouException(Throwable cause) {
			super(cause);
		}
	}

	public interface ItemNotaCallBackExt extends ItemNotaCallBack{
		public void beforePrepare(PrePersistEntityState itemNota) throws Exception;

		public void beforeSave(PrePersistEntityState itemNota) throws Exception;
	}

	public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, BigDecimal nuNotaDuplicada,
			AuthenticationInfo autentication, Collection itens, boolean inicializaProdutos) throws Exception {

		 String sessaoNotas = null;
	
		 try {
		 sessaoNotas=br.com.meldaria.modelcore.util.CentralNotasUtil.registrarSessaoNotas(Arrays.asList(nuNota));
		
	
		// Serializes every include or change of items on the same note: the lock key carries the
		// note number, so two calls for different notes do not block each other.
		TXLock.getSingleton().lockResource("CACHelper:incluirAlterarItem:" + nuNota, true);
		BarramentoRegra bRegrasItens = BarramentoRegra.build(this.getClass(), "regrasCAC.xml", autentication);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// This first read is the "before" snapshot of the header. It is kept unchanged and later
		// compared with the header re-read after saving, for the sales value check and for
		// financial generation.
		DynamicVO oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

		// Caso nota complementar, ignora a liberação por alçada
		if ("S".equals(oldCabVO.asString("TipoOperacao.COMPLEMENTO"))) {
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
		}

		ArrayList<BigDecimal> sequencias = new ArrayList<BigDecimal>();
		ComercialUtils.validarStatusAlteracaoNFeNFSe(oldCabVO);

		// A second, separate read of the header. Pricing, transfer and benefit checks use this
		// copy, so they do not share state with the snapshot above.
		DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		
		DynamicVO tipoOperacaoVO = cabecalhoVO.asDymamicVO("TipoOperacao");

		// In currency notes, the values the caller sent are copied into transient *_OLD properties
		// before pricing can overwrite them. Without this copy, price lookup would only see
		// recalculated values.
		if (tipoOperacaoVO.asBoolean("OPERCOMMOEDA")) {//estamos em nota em moeda
			// Guarda nos itens os valores originais, usados na obtencao dos precos do item
			Iterator ite = itens.iterator();
			while (ite.hasNext()) {
				PrePersistEntityState itemNotaState = (PrePersistEntityState) ite.next();
				DynamicVO itemVO = itemNotaState.getNewVO();
				// Needed before setting properties that are not entity columns, such as the *_OLD
				// values.
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("VLRUNIT_OLD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRDESC_OLD", itemVO.asBigDecimalOrZero("VLRDESC"));
				itemVO.setProperty("VLRTOT_OLD", itemVO.asBigDecimalOrZero("VLRTOT"));
				itemVO.setProperty("VLRUNITMOE_OLD", itemVO.asBigDecimalOrZero("VLRUNITMOE"));
				itemVO.setProperty("VLRDESCMOE_OLD", itemVO.asBigDecimalOrZero("VLRDESCMOE"));
				itemVO.setProperty("VLRTOTMOE_OLD", itemVO.asBigDecimalOrZero("VLRTOTMOE"));
			}
		}
		// A null, zero or negative duplicate number means this is a plain include or change, not a
		// duplication.
		boolean ehDuplicacaoNota = BigDecimalUtil.getValueOrZero(nuNotaDuplicada).compareTo(BigDecimal.ZERO) > 0;
		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.setDuplicandoNota(ehDuplicacaoNota);

		for (IncluirAlterarItemListener listener : incluirAlterarListeners) {
			listener.setCentralItemNota(centralItemNota);
			listener.beforeIncluirAlterar(oldCabVO, itens);
		}
		
		// When a checkout summary is in the session, item errors are collected in it instead of
		// stopping the loop. After the last item they are raised together as one CheckouException.
		ResumoCheckoutProduto resumo = (ResumoCheckoutProduto) (JapeSession.hasCurrentSession() ? JapeSession.getProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto") : null);
		BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();

		boolean ehTransferencia = "T".equals(cabecalhoVO.asString("TIPMOV"));
		// Evaluated once for the whole batch. Each item then skips the flex balance check, the
		// flag is cleared in finally, and the batch is validated once after the loop.
		boolean validacaoSaldoFlexTardia = JapeSession.hasCurrentSession() && isValidacaoSaldoFlexTardia(cabecalhoVO, itens);
		boolean isVendaAssistida = JapeSession.getPropertyAsBoolean("concluir.venda.assistida", false);
		
		
		Iterator ite = itens.iterator();
		while (ite.hasNext()) {
			PrePersistEntityState itemNotaState = (PrePersistEntityState) ite.next();
			
			// With this mode on, the caller's flag is replaced item by item: only new items are
			// initialized, and existing ones keep their stored values.
			if (inicializacaoProdutoOnlyNew) {
				inicializaProdutos = itemNotaState.isNew();
			}
			
			DynamicVO itemVO = itemNotaState.getNewVO();
			
			
			// In the branch resupply job, items whose product, lot and volume already failed
			// earlier are skipped. The key format must match the one written in the catch block.
			if (JapeSession.getProperties().containsKey("incluindo.ressuprimento.filiais.job")){
				Map produtosComErro = (HashMap)JapeSession.getProperties().get("incluindo.ressuprimento.filiais.job");
				String chave = itemVO.asBigDecimal("CODPROD").toString() + "%"+ itemVO.asString("CONTROLE")+"%"+itemVO.asString("CODVOL");
				if (produtosComErro.containsKey(chave)){
					continue;
				}
			}
			try {
				if (resumo != null) {
					resumo.registrarItem(itemVO);
				}

				if (validacaoSaldoFlexTardia) {
					JapeSession.putProperty("mgecom.ignorar.validacao.saldo.flex", true);
				}

				BigDecimal codProdutoPai = null;
				if (itemVO.containsProperty("CODPRODPAIMP")) {
					codProdutoPai = itemVO.asBigDecimal("CODPRODPAIMP");
				}
				// Always written, even when null, so the parent product of the previous item does
				// not leak into this one.
				JapeSession.putProperty("ItemNota.codigo.produto.pai.mp", codProdutoPai);

				BigDecimal seqProdPai = null;
				if (itemVO.containsProperty("SEQPRODPAI")) {
					seqProdPai = itemVO.asBigDecimal("SEQPRODPAI");
				}
				JapeSession.putProperty("ItemNota.sequencia.produto.pai.mp", seqProdPai);


				if (itemVO.getProperty("CODEXEC") == null) {
					itemVO.setProperty("CODEXEC", oldCabVO.asBigDecimal("Parceiro.CODASSESSOR"));
				}
	
				if (itemVO.getProperty("CODVEND") == null) {
					itemVO.setProperty("CODVEND", oldCabVO.asBigDecimal("CODVEND"));
				}
				
				if (JapeSession.getProperties().containsKey("incluindo.ressuprimento.filiais.job")){
					// The resupply job discards the sent price so it is computed again during
					// product initialization.
					itemVO.setProperty("VLRUNIT", null);    
				}
											
				itemVO.setProperty("NUNOTA", nuNota);
				DynamicVO empVO = cabecalhoVO.asDymamicVO("Empresa.EmpresaFinanceiro");
	
				// Este trecho converte campos passados na UN alternativa para UN padrao.
				UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
	
				// Estes campos podem ser informados na UN alternativa; necessário converter.
				if(itemVO.asDouble("QTDENTREGUE") != 0) {
					ConversorUnidadeProduto conversor  = new ConversorUnidadeProduto();
					conversor.configurarPeloItemVO(itemVO);
					conversor.converteCamposVo(itemVO, new String[]{"QTDENTREGUE"}, null, true);
				}
	
				if(itemVO.asDouble("QTDCONFERIDA") != 0) {
					ConversorUnidadeProduto conversor  = new ConversorUnidadeProduto();
					conversor.configurarPeloItemVO(itemVO);
					conversor.converteCamposVo(itemVO, new String[]{"QTDCONFERIDA"}, null, true);
				}
	
				DynamicVO topVO = oldCabVO.asDymamicVO("TipoOperacao");
				DynamicVO tipNegVO = cabecalhoVO.asDymamicVO("TipoNegociacao");			
	
				Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
				centralItemNota.setAplicarDescontoUnidadesAlternativas(isFromPDVWeb || isAplicarDescontoUnidadesAlternativas());
								
				CentralItemNota.ParamsInicializacaoProduto paramsInicializacaoProduto = new CentralItemNota.ParamsInicializacaoProduto();
				paramsInicializacaoProduto.codProd = itemVO.asBigDecimal("CODPROD");
				paramsInicializacaoProduto.codVol  = itemVO.asString("CODVOL");
				paramsInicializacaoProduto.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				paramsInicializacaoProduto.controle = itemVO.asString("CONTROLE");
				paramsInicializacaoProduto.nuNota = nuNota;
				paramsInicializacaoProduto.vlrUnit = itemVO.asBigDecimal("VLRUNIT");
				paramsInicializacaoProduto.seqNota = itemVO.asBigDecimal("SEQUENCIA");
				paramsInicializacaoProduto.ignorarValidacaoPrecoZero = itemVO.containsProperty("IGNORARPRECOZERO");
				paramsInicializacaoProduto.chamadoPelaTela = itemVO.containsProperty("INCLUIDOPELACONSULTAPRODUTO")
						&& itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO");
				paramsInicializacaoProduto.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");
				paramsInicializacaoProduto.qtdDinamica = itemVO.asBigDecimalOrZero("QTDNEG");
	
				boolean incluidoPorCodBarra = itemVO.containsProperty("INCLUIDOPORCODBARRA")
						&& itemVO.asBoolean("INCLUIDOPORCODBARRA");
	
				boolean incluidoPelaVendaCasada = itemVO.containsProperty("INCLUIDOPELAVENDACASADA")
						&& itemVO.asBoolean("INCLUIDOPELAVENDACASADA");
	
				boolean carrinho = paramsInicializacaoProduto.chamadoPelaTela
						&& itemVO.containsProperty("NUTABCARRINHO")
						&& itemVO.asBigDecimalOrZero("NUTABCARRINHO").intValue() > 0;
	
				paramsInicializacaoProduto.carrinho = carrinho;
	
				boolean levaVlrUnitEditCentral = MGECoreParameter.getParameterAsBoolean("com.cons.produto.levar.vlrunit.edit.central");
				
				Map<BigDecimal, BigDecimal> precoItensComposicao = (HashMap)JapeSession.getProperty("duplicacao.nota.kitind.precos.composicao", null);
				// A component price saved during kit duplication takes precedence. VLRUNIT is
				// cleared so initialization uses that price instead.
				if (inicializaProdutos && precoItensComposicao != null && precoItensComposicao.containsKey(itemVO.asBigDecimal("CODPROD"))) {
					paramsInicializacaoProduto.precoAbaComponentes = precoItensComposicao.get(itemVO.asBigDecimal("CODPROD"));
					itemVO.setProperty("VLRUNIT", null);
				}
				
				if(carrinho){
					paramsInicializacaoProduto.codTab = NativeSql.getBigDecimal("CODTAB", "TGFTAB", "NUTAB = ?", new Object[]{itemVO.asBigDecimalOrZero("NUTABCARRINHO")});
				}
				ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(paramsInicializacaoProduto);
	
				if (itemVO.containsProperty("__IS_INSERINDO_DESCONTO_PUI")) {
					pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				}
	
				validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
				boolean atualizaPreco = JapeSession.getPropertyAsBoolean("DuplicacaoNotaHelper.atualiza.preco", false);
	
				// Cost is refreshed for the listed movement types, when the pricing result has a
				// cost, or when the item has none. In a duplication this happens only if price
				// update is requested or the operation type is set to update prices.
				if (("J-Q-L-P-V-D-T".indexOf(topVO.asString("TIPMOV")) > -1
						|| pui.getCusto().compareTo(BigDecimal.ZERO) != 0
						|| BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("CUSTO")).compareTo(BigDecimal.ZERO) == 0)
						&& (!ehDuplicacaoNota || (ehDuplicacaoNota && (atualizaPreco || "S".equals(topVO.asString("ATUALPRECOFAT")))))) {
					itemVO.setProperty("CUSTO", pui.getCusto());
	
					if (pui.getVlrCus().compareTo(BigDecimal.ZERO) != 0) {
						itemVO.setProperty("VLRCUS", pui.getVlrCus());
					}
				}
	
				// Replaces the copied price only with a nonzero new price, so a missing price
				// never zeroes a duplicated item.
				if (atualizaPreco && ehDuplicacaoNota && pui.getVlrUnit().compareTo(BigDecimal.ZERO) != 0) {
					itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				}
	
				if(inicializaProdutos) {
					// Movement type F takes its price from a cost method or from the raw material
					// query. It does not use the regular price table.
					if ("F".equals(oldCabVO.asString("TIPMOV"))) {
						if (topVO.asString("USARPRECOCUSTO") != null && "R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
	
							// Company 1 holds the cost unless cost is controlled per company.
							BigDecimal codEmp = BigDecimal.ONE;
							if ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")) {
								codEmp = itemVO.asBigDecimal("CODEMP");
							}
	
							itemVO.setProperty("VLRUNIT", ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"),
									itemVO.asString("CONTROLE"), codEmp, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
	
						} else {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfEntityFacade.getJdbcWrapper();
								NativeSql sqlMP = new NativeSql(jdbc);
								sqlMP.loadSql(this.getClass(), "CACHelper_queMateriaPrima.sql");
								sqlMP.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));
									sqlMP.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
	
								if ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")) {
									sqlMP.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
								} else {
									// When prices do not vary by location, the location filters
									// are removed from the SQL text. The named parameter is then
									// never referenced and does not need a value.
									StringUtils.replaceString("AND EXC.CODLOCAL = :CODLOCAL", "", sqlMP.getSqlBuf(), true);
									StringUtils.replaceString("AND ME.CODLOCAL = EXC.CODLOCAL", "", sqlMP.getSqlBuf(), true);
								}
								if ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")) {
									sqlMP.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
								} else {
									StringUtils.replaceString("AND EXC.CONTROLE = :CONTROLE", "", sqlMP.getSqlBuf(), true);
									StringUtils.replaceString("AND ME.CONTROLE = EXC.CONTROLE", "", sqlMP.getSqlBuf(), true);
								}
	
								ResultSet rs = sqlMP.executeQuery();
								if (rs.next()) {
									itemVO.setProperty("VLRUNIT", rs.getBigDecimal("VLRVENDA"));
								} else {
									itemVO.setProperty("VLRUNIT", BigDecimal.ZERO);
								}
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
	
						// Example: VLRUNIT 2.50 with QTDNEG 4 gives VLRTOT 10.00.
						itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")));
					} else {
	
						validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
	
						boolean temPercDescPui = BigDecimalUtil.getValueOrZero(pui.getPercDesc()).compareTo(BigDecimal.ZERO) != 0;
	
						//Verifica se está duplicando a nota
						if (ehDuplicacaoNota) {
							//Se o PUI tiver desconto o vamos manter, pois este é referente a promoção vigente.
							if (temPercDescPui) {
								itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());
								itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
								itemVO.setProperty("NUPROMOCAO", pui.getNuPromocao());
							} else {
								//Caso contrário, vamos manter o desconto original (é o decorrente do documento original)
								pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC").subtract(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")));
	
								if (pui.getPercDesc().doubleValue() < 0
										|| MGECoreParameter.getParameterAsBoolean("core.zerar.descontos.itens.duplicacao.nota")) {
									pui.setPercDesc(BigDecimal.ZERO);
								}
	
								//Não utiliza o PERCDESCBASE nem o PERCDESCTGFDES copiados da origem, para não manter descontos de promoção
	
								itemVO.setProperty("PERCDESCBASE", BigDecimal.ZERO);
								itemVO.setProperty("PERCDESCTGFDES", null);
								itemVO.setProperty("NUPROMOCAO", null);
							}
							itemVO.setProperty("PERCDESC", pui.getPercDesc());
							// Totals depend on PERCDESC, so they are recalculated right after it
							// is set.
							centralItemNota.recalcularValores("PERCDESC", itemVO.asBigDecimalOrZero("PERCDESC").toString(), itemVO, nuNota);
						} else if ((incluidoPorCodBarra || incluidoPelaVendaCasada || paramsInicializacaoProduto.chamadoPelaTela)
								&& temPercDescPui && pui.getNuPromocao() != null) {
							itemVO.setProperty("NUPROMOCAO", pui.getNuPromocao());
							itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
						} else if (carrinho && BigDecimalUtil.getValueOrZero(pui.getPercDescTGFDES()).compareTo(BigDecimal.ZERO) != 0 && tipNegVO.asBigDecimalOrZero("TAXAJURO").compareTo(BigDecimal.ZERO) != 0 && "E".equals(tipNegVO.asString("TIPTAXA"))) {
							itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
						}
	
						itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
						if (paramsInicializacaoProduto.chamadoPelaTela && "T".equals(cabecalhoVO.asString("TIPMOV"))) {
							itemVO.setProperty("CODLOCALDEST", pui.getCodLocalOrig());
						}
	
						itemVO.setProperty("CONTROLE", pui.getControle());
	
						if (ehTransferencia) {
							itemVO.setProperty("CONTROLEDEST", pui.getControle());
						}
	
						itemVO.setProperty("CODVOL", pui.getCodVol());
	
						String usoProdSubstituicaoKit = (String) JapeSession.getProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao");
						if (usoProdSubstituicaoKit != null) {
							itemVO.setProperty("USOPROD", usoProdSubstituicaoKit);
						} else if (itemVO.containsProperty("FORCEUSOPROD") && itemVO.getProperty("FORCEUSOPROD") != null) {
							itemVO.setProperty("USOPROD", itemVO.getProperty("FORCEUSOPROD"));
						} else {
							itemVO.setProperty("USOPROD", pui.getUsoProd());
						}
	
						// Items coming from the web point of sale may only have use R, V or S. Any
						// other use stops the whole call.
						if (isFromPDVWeb && itemVO.getProperty("USOPROD") != null) {
							String usoprodValue = (String) itemVO.getProperty("USOPROD");
							if (usoprodValue!=null 
								&& !usoprodValue.equals("R") 
								&& !usoprodValue.equals("V") 
								&& !usoprodValue.equals("S")) {
	
									throw(CheckouException) SKError.registry(TSLevel.ERROR, "CORE_E07834",
									new CheckouException("Este produto de código: "+itemVO.getProperty("CODPROD")
									+" possui um modo de uso não permitido. Verifique a configuração 'Usado como' em seu cadastro."));
								}
						}
	
	
						if (itemVO.containsProperty("NUTABCARRINHO") && itemVO.asBigDecimalOrZero("NUTABCARRINHO").intValue() > 0) {
	
							itemVO.setProperty("NUTAB", itemVO.asBigDecimal("NUTABCARRINHO"));
	
							if (paramsInicializacaoProduto.chamadoPelaTela) {
								if (!levaVlrUnitEditCentral) {
									itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
								} else {
									/*
									 * Se o VLRUNIT informado pelo carrinho já tem a promoção aplicada, volta ao preço
									 * cheio e marca para calcular o desconto, para não aplicar a promoção duas vezes.
									 */
									boolean habDescCarr = MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos");
	
									// Detects a cart price that already includes the promotion.
									// Example: VLRUNIT 100, 10% and 2 decimals give a discount of
									// 10.00 and 90.00 after it. A cart price of 90.00 is reset to
									// 100, and CALCULARDESCONTO marks the discount to be computed
									// once.
									if (!habDescCarr && BigDecimalUtil.getValueOrZero(pui.getNuPromocao()).compareTo(BigDecimal.ZERO) > 0
											&& BigDecimalUtil.getValueOrZero(pui.getPercDesc()).compareTo(BigDecimal.ZERO) > 0) {
										BigDecimal vlrDesc = BigDecimalUtil.getRounded(pui.getVlrUnit().multiply(pui.getPercDesc().divide(BigDecimalUtil.valueOf(100L))), pui.getDecVlr().intValue());
										BigDecimal vlrOrigDesc = BigDecimalUtil.getRounded(pui.getVlrUnit().subtract(vlrDesc), pui.getDecVlr().intValue());
	
										if (itemVO.asBigDecimalOrZero("VLRUNIT").compareTo(vlrOrigDesc) == 0) {
											itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
											itemVO.setProperty("CALCULARDESCONTO", "S");
										}
	
									}
	
									// Takes the negotiation interest rate off the cart price.
									// Example: 100 at TAXAJURO 2 becomes 98.
									if (tipNegVO.asBigDecimalOrZero("TAXAJURO").compareTo(BigDecimal.ZERO) > 0 && habDescCarr && "E".equals(tipNegVO.asString("TIPTAXA")) && "I".equals(tipNegVO.asString("TIPJURO"))) {
										itemVO.setProperty("VLRUNIT",
												itemVO.asBigDecimalOrZero("VLRUNIT").subtract(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(tipNegVO.asBigDecimalOrZero("TAXAJURO").divide(BigDecimalUtil.valueOf(100L), BigDecimalUtil.MATH_CTX))));
									}
								}
							}
						} else {
							itemVO.setProperty("NUTAB", pui.getNuTab());
						}
						itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
	
						itemVO.setProperty("VLRCUS", pui.getVlrCus());
	
						// Captured before the price can be replaced below. It decides whether the
						// unit conversions around the quantity recalculation run.
						boolean vlrUnitFoiInformado = itemVO.asBigDecimalOrZero("VLRUNIT").compareTo(BigDecimal.ZERO) != 0;
						boolean informarPreco = false;
	
						// A missing or non-Boolean INFORMARPRECO counts as false.
						try {
							informarPreco = ((Boolean) itemVO.getProperty("INFORMARPRECO")).booleanValue();
						} catch (Exception ex) {
							informarPreco = false;
						}
	
						if (!informarPreco && !ehDuplicacaoNota) {
							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
	
							String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
	
							if (tipLancNotaProd == null) {
								// A null launch type becomes a blank, which is not in "A-U", so
								// the product does not allow a typed unit price.
								tipLancNotaProd = " ";
							}
	
							boolean podeInformarPrecoUnit = "A-U".indexOf(tipLancNotaProd) > -1;
	
							// Se o registro possui a propriedade MANTERVLRUNITINFORMADO, o valor unitario informado pelo carrinho é mantido.
							boolean manterVrlUnitInformadoPeloCarrinho = itemVO.containsProperty("MANTERVLRUNITINFORMADO") && itemVO.asBoolean("MANTERVLRUNITINFORMADO");
							boolean gerarPedidoAnaliseGiro = JapeSession.getPropertyAsBoolean("gerarPedidoAnaliseGiro", false);
							// The pricing result replaces VLRUNIT when none was sent, or when
							// neither the product nor the cart lets the typed price stand.
							// Analysis-turnover orders always keep what was sent.
							if (!gerarPedidoAnaliseGiro && (itemVO.getProperty("VLRUNIT") == null
									|| (!podeInformarPrecoUnit && !manterVrlUnitInformadoPeloCarrinho))) {
								itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
							}
	
							// In assisted sales the discount already on the item is kept.
							if(!isVendaAssistida){
								itemVO.setProperty("PERCDESC", pui.getPercDesc());
							}
						}
	
						if (itemVO.containsProperty("CALCULARDESCONTO") && itemVO.asBoolean("CALCULARDESCONTO") && itemVO.getProperty("VLRUNIT") != null) {	
							if (pui.isCalculaDesconto()){	
								BigDecimal vlrUnit = BigDecimal.ZERO;
	
								if(paramsInicializacaoProduto.chamadoPelaTela){
									if (levaVlrUnitEditCentral){
									  if (carrinho){
										vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT"); //usar o informado pelo carrinho
									  } else {
										vlrUnit = pui.getVlrCus();
									  }
									} else {
									  vlrUnit = pui.getVlrCus();
									}
								} else {
								  vlrUnit = pui.getVlrCus();
								}
								
								DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
								DynamicVO tipoOperVO = cabVO.asDymamicVO("TipoOperacao");
								DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
	
								boolean temIpiEmbutido = false; 
								// With IPI included in the price, the base is the price without
								// tax. Example: 110 with a 10% rate gives 100. If the rate record
								// is not found, the base is left as it was and no IPI is assumed.
								if(ImpostosHelpper.temIpiEmbutido(tipoOperVO, cabVO, prodVO)){
									try {
										DynamicVO aliquotaIPIVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{prodVO.asBigDecimal("CODIPI")});
										vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
										temIpiEmbutido = true;
									} catch (FinderException e1) {
	
									}
								}
	
								BigDecimal oldVlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
	
								itemVO.setProperty("VLRUNIT", vlrUnit);
	
								BigDecimal vlrPercDesc = BigDecimal.ZERO;
	
								// Discount is computed from the list price and the price that was
								// sent. Example: list 100 and sent 90 give 10. With IPI the
								// fraction is rounded to 2 places before multiplying by 100, so
								// 0.1234 becomes 12.00. Without IPI the percentage is rounded to 6
								// places. A zero list price leaves the discount at 0.
								if(BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0){
									if(temIpiEmbutido){
										vlrPercDesc = (pui.getVlrCus().subtract(oldVlrUnit)).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX);
										vlrPercDesc = BigDecimalUtil.getRounded(vlrPercDesc,2);
										vlrPercDesc = vlrPercDesc.multiply(BigDecimalUtil.CEM_VALUE);
									} else {
										vlrPercDesc = BigDecimalUtil.getRounded(((pui.getVlrCus().subtract(oldVlrUnit)).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX)).multiply(BigDecimalUtil.CEM_VALUE), 6);
									}
							   }
	
								itemVO.setProperty("PERCDESC", vlrPercDesc);
	
							}else{
								BigDecimal vlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
	
							  itemVO.setProperty("VLRUNIT", vlrUnit);
							}
						}
	
						// Quantity recalculation runs in the alternative unit, and the item is
						// converted back at 561. Both steps happen only when no price was sent.
						if(!vlrUnitFoiInformado){
							UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
						}
						
						if (itemNotaCallBack instanceof ItemNotaCallBackExt) {
							((ItemNotaCallBackExt)itemNotaCallBack).beforePrepare(itemNotaState);
						}
						
						itemVO.setAceptTransientProperties(true);
						// Transient marker that tells the recalculation it is running during
						// product initialization.
						itemVO.setProperty("inicializando.produto", true);
						centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, nuNota);
	
						if (JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false)) {
							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
							DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
							boolean volumeAlternativo = !prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL")) && volAltVO != null;
	
							if (volumeAlternativo) {
								int paramDecVolAlt = MGECoreParameter.getParameterAsInt("com.decimais.calc.volume.alternativo");
								// Web point of sale prices in an alternative volume are rounded to
								// the configured decimals, or to 2 when the parameter is zero or
								// negative.
								BigDecimal vlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), paramDecVolAlt > 0 ? paramDecVolAlt : 2);
								itemVO.setProperty("VLRUNIT", vlrUnit);
							}
						}
	
						if (!vlrUnitFoiInformado) {
							UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
						}
					}
				} else if (ehDuplicacaoNota && pui.getNuTab() != null) {
					itemVO.setProperty("NUTAB", pui.getNuTab());
				}

				// Item rules and the before-save callback run after all pricing and before the
				// entity is created or updated, so they see the final values.
				bRegrasItens.executeBefore(itemNotaState);
				if (itemNotaCallBack instanceof ItemNotaCallBackExt) {
					((ItemNotaCallBackExt)itemNotaCallBack).beforeSave(itemNotaState);
				}
				
				// The stock check below applies only to returns (E, D, L) whose operation type
				// updates third-party stock and validates returned availability.
				boolean ehDevolucao = topVO != null ? ("E".equals(topVO.asString("TIPMOV")) || "D".equals(topVO.asString("TIPMOV")) || "L".equals(topVO.asString("TIPMOV"))) : false;
				boolean validaSubtracaoEstoque =  topVO != null ? ("R".equals(topVO.getProperty("ATUALESTTERC")) || "D".equals(topVO.getProperty("ATUALESTTERC"))) && topVO.asBoolean("VALDISPESTDEV") && ehDevolucao : false;

				if(validaSubtracaoEstoque){
					// T = DE TERCEIROS
					// P = PROPRIO
					String tipoEstoque = "D".equals(topVO.asString("ATUALESTTERC")) ? "T" : "P";

					//Verifica se está com atualização de estoque para tempo real.
					boolean atualizaEstTempoReal =  !topVO.asBoolean("ADIARATUALEST");

					BigDecimal estoqueTerceiro = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("ESTOQUE", "TGFEST","CODEMP = ? AND CODPROD = ? AND CODPARC = ? AND TIPO = ? AND CODLOCAL = ? AND CONTROLE = ?",
							new Object[]{itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), cabecalhoVO.asBigDecimal("CODPARC"), tipoEstoque, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE")}));

					if(atualizaEstTempoReal){
						// With stock updated in real time, the limit comes from the origin note
						// item when one with the same product, location and lot exists. Otherwise
						// the stock table balance is used.
						BigDecimal nuNotaOrig = NativeSql.getBigDecimal("NUNOTAORIG", "TGFVAR", "NUNOTA = ?", itemVO.asBigDecimal("NUNOTA"));
						boolean temProdutoNaOrigem = NativeSql.getBigDecimal("COUNT(1)", "TGFITE", "NUNOTA = ? AND CODPROD = ? AND CODLOCALORIG = ? AND CONTROLE = ? ", 
								new Object[]{nuNotaOrig, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE")}).compareTo(BigDecimal.ZERO) == 1 ;
						
						if(temProdutoNaOrigem){
							estoqueTerceiro = NativeSql.getBigDecimal("CASE WHEN QTDNEG - QTDENTREGUE = 0 THEN QTDNEG ELSE QTDNEG - QTDENTREGUE END","TGFITE", "NUNOTA = ? AND CODPROD = ?",
									new Object[]{nuNotaOrig, itemVO.asBigDecimal("CODPROD"), });
							
							// Rejects the return when the origin balance is zero and the returned
							// quantity is nonzero.
							if(estoqueTerceiro.doubleValue() == 0 && (estoqueTerceiro.doubleValue() - Math.abs(BigDecimalUtil.getRoundedDouble(itemVO.asBigDecimal("QTDNEG").doubleValue(), 12)) < 0)){
								DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
								String msgException = "Não foi possível confirmar o pedido pois o item "+ produtoVO.asString("DESCRPROD") +" possui estoque com/de terceiros e a quantidade informada para devolução é superior à quantidade disponível na origem.";
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07533", new Exception(msgException));	
							}
						} else{
							validaEstoqueNaEst(dwfEntityFacade, itemVO, estoqueTerceiro);
						}
					} else{
						validaEstoqueNaEst(dwfEntityFacade, itemVO, estoqueTerceiro);
					}
				}
				// New items are created here and their sequence is saved for the linked sale
				// event. Existing items are updated in place.
				if (itemNotaState.isNew()) {
					PersistentLocalEntity entity = dwfEntityFacade.createEntity(itemNotaState.getDao().getEntityName(), (EntityVO) itemNotaState.getNewVO());
					itemNotaState.setEntity(entity);
					sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));
				} else {
					itemNotaState.getEntity().setValueObject((EntityVO) itemNotaState.getNewVO());
				}
	
				String tipMov = cabecalhoVO.asString("TIPMOV");
				
				// The benefit is filled after the entity exists, so the value object is pushed to
				// the entity again to keep it.
				if (empVO!=null && empVO.asBoolean("CONSIDBENEF") && (ComercialUtils.ehNFE(cabecalhoVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO))) {
					preencheBeneficioItem(dwfEntityFacade, itemVO, cabecalhoVO);
					// Persiste o beneficio preenchido no item
					itemNotaState.getEntity().setValueObject((EntityVO) itemNotaState.getNewVO());
				}
	
				EntityPrimaryKey newVoPk = (EntityPrimaryKey) itemNotaState.getEntity().getPrimaryKey();
				bRegrasItens.getDadosBarramento().addPKEnvolvida(newVoPk);
				// In a duplication, links each new item key to its source item key, when both
				// source fields are positive.
				if ((BigDecimalUtil.getValueOrZero(nuNotaDuplicada).longValue() > 0) && itemVO.containsProperty("NUNOTAORIGDUP") && itemVO.containsProperty("SEQUENCIAORIGDUP") && (itemVO.asLong("NUNOTAORIGDUP") > 0) && (itemVO.asInt("SEQUENCIAORIGDUP") > 0)) {
					EntityPrimaryKey pkOrig = new EntityPrimaryKey(new Object[]{itemVO.asBigDecimal("NUNOTAORIGDUP"), itemVO.asBigDecimal("SEQUENCIAORIGDUP")});
					bRegrasItens.getDadosBarramento().setPkOrigemPkDestino(pkOrig, newVoPk);
				}
				bRegrasItens.executeAfter(itemNotaState);
	
				RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_ITEM);
				regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
				regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
				regrasDinamicas.executarRegrasDaTop(oldCabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
				bRegrasItens.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());
				// Per-item rule results are copied into the call result before reset, because
				// reset clears them for the next item.
				dadosBarramento.addDadosBarramento(bRegrasItens.getDadosBarramento());
				bRegrasItens.reset();
				if (itemNotaCallBack != null) {
					itemNotaCallBack.afterSave(itemNotaState);
				}

			} catch (Exception ex) {
				if (JapeSession.getProperties().containsKey("incluindo.ressuprimento.filiais.job")){
					Map produtosComErro = (HashMap)JapeSession.getProperties().get("incluindo.ressuprimento.filiais.job");
					String chave = itemVO.asBigDecimal("CODPROD").toString() + "%"+ itemVO.asString("CONTROLE")+"%"+itemVO.asString("CODVOL");
					produtosComErro.put(chave, ex);
					continue;
				}else if(resumo == null){
					throw ex;
				}
				
				resumo.addMensagem(itemVO, ex);
			} finally {
				if(validacaoSaldoFlexTardia){
					JapeSession.putProperty("mgecom.ignorar.validacao.saldo.flex", false);
				}
				// Runs in finally, so the collected errors are raised after the last item even
				// when that item succeeded.
				if(resumo != null && !ite.hasNext() && resumo.temErro()){
					throw (CheckouException) SKError.registry(TSLevel.ERROR, "CORE_E04176", new CheckouException(resumo.getMensagem()));
				}
			}
		}

		if (validacaoSaldoFlexTardia) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
			contaFlex.setCabecalhoNota(cabVO);
			contaFlex.validaDescontoAcrescimoTardio();
		}
		
		// Linked sale handling runs only for D, V and P, and only with the sequences of items
		// created in this call.
		if ("D-V-P".indexOf(oldCabVO.asString("TIPMOV")) > -1)
			vendaCasadaClientEvent(nuNota, sequencias);
		
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.verifica.desconto.especial", false)) {
			DynamicVO produtoVO = null;
			// Only the product of the first item is passed to the special promotion adjustment.
			if (!itens.isEmpty()) {
				PrePersistEntityState itemNotaState = (PrePersistEntityState) itens.iterator().next();
				DynamicVO itemVO = itemNotaState.getNewVO();
				produtoVO = itemVO.asDymamicVO("Produto");
				ajustaItensNotaComDescontoPromocoesEspeciais(nuNota, produtoVO);

			}
		}

		ImpostosHelpper impHelper = new ImpostosHelpper();
		impHelper.totalizarNota(oldCabVO.asBigDecimal("NUNOTA"));

		// Computed from the snapshot before the note is saved, so it holds the value before the
		// change.
		BigDecimal valorNotaOld = CabecalhoVendaMais.calculaValorNotaVendaMais(oldCabVO);

		CentralCabecalhoNota ccn = new CentralCabecalhoNota();
		ccn.inicializaNota(impHelper.getNotaVO());

		// Não valida descontos para confirmação da nota para notas complementares.
		if (!"S".equals(impHelper.getNotaVO().asString("TipoOperacao.COMPLEMENTO"))) {
			boolean paramValidarNotaConfirmada = (Boolean) MGECoreParameter.getParameter("com.validar.nota.confirmada");
			if ("L".equals(impHelper.getNotaVO().asString("STATUSNOTA")) && paramValidarNotaConfirmada) {
				ccn.validarDesconto(false, false);
			}
		}
		// Checks for null, not zero: a zero duplicate number still processes apportionment.
		if (nuNotaDuplicada == null) {// caso nao seja criada atraves da duplicacao
			ccn.processaRateio();
		}

		dadosBarramento.addMensagem(ccn.getMensagens());
		dadosBarramento.addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());

		impHelper.salvarNota();

		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
	
		validarVinculoFinanceiro(newCabVO);

		dadosBarramento.addMensagem(impHelper.getMensagens().getWarnings());
		
		//gestao de verbas
		GestaoVerbaHelper.aplicarAvisos(dadosBarramento);

		// Financial entries are skipped when another step already created them, or when the note
		// has no sale type.
		boolean financeirosJaForamCriados = JapeSession.getPropertyAsBoolean("financeiros.ja.foram.criados", false);

		if (!financeirosJaForamCriados) {
			if (newCabVO.asInt("CODTIPVENDA") != 0) {
				if (gerarFinanceiroItemAItem) {
					geraFinanceiroNota(nuNotaDuplicada, newCabVO, oldCabVO, dadosBarramento);
				} else if (financeiroTardioTask == null) {
					final FinalWrapper<BigDecimal> fnuNotaDuplicada = new FinalWrapper<>(nuNotaDuplicada);
					financeiroTardioTask = new Runnable() {
						@Override
						public void run() {
							try {
								geraFinanceiroNota(fnuNotaDuplicada.getWrapperReference(), newCabVO, oldCabVO, dadosBarramento);
							} catch (Exception e) {
								// Runnable cannot throw checked exceptions, so failures are
								// wrapped in an unchecked one.
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04177", new IllegalStateException(e));
							}
						}
					};
				}
			}
		}
		
		CabecalhoVendaMais.validaAlteracaoPedidoVendaMais(newCabVO, oldCabVO, valorNotaOld);

		return dadosBarramento;
		 }
		 finally {
			 // Closes the note session in every case, including errors raised by the item loop.
			 CentralNotasUtil.finalizaSessao(sessaoNotas);
		 }

	}

    private void validaEstoqueNaEst(EntityFacade dwfEntityFacade, DynamicVO itemVO, BigDecimal estoqueTerceiro) throws Exception {
        // Throws when the absolute QTDNEG, rounded to 12 decimal places, exceeds the third-party
        // stock. For example, stock 5 with QTDNEG -6 gives 5 - 6 < 0 and throws. Equal amounts
        // pass, so the sign of the quantity never matters.
        if (estoqueTerceiro.doubleValue() - Math.abs(BigDecimalUtil.getRoundedDouble(itemVO.asBigDecimal("QTDNEG").doubleValue(), 12)) < 0.0D) {
            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
            String msgException = "Não foi possível confirmar o pedido pois o item " + produtoVO.asString("DESCRPROD") + " possui estoque com/de terceiros e a quantidade informada para devolução é superior à quantidade disponível na origem.";
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07534", new Exception(msgException));
        }
    }

    /**
     * Same as the four-argument form with no kit item, so a component's parent is looked up only
     * when independent kits are enabled.
     */
    public static void preencheBeneficioItem(EntityFacade dwfEntityFacade, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
        preencheBeneficioItem(dwfEntityFacade, itemVO, cabVO, null);
    }

    /**
     * Recomputes CODBENEFNAUF for every stored item of the note and writes each one back through
     * its entity. The eligibility test here repeats the per-item one, so ineligible notes skip the
     * item lookup entirely.
     */
    public static void preencheBeneficioItem(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

        String tipMov = cabVO.asString("TIPMOV");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (empVO != null && empVO.asBoolean("CONSIDBENEF") && (
                ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO))) {
            Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
            if (CollectionUtils.isNotEmpty(itens)) {
                Iterator<?> iterator = itens.iterator();

                while (iterator.hasNext()) {
                    PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                    DynamicVO itemNotaVO = (DynamicVO)itemEntity.getValueObject();
                    preencheBeneficioItem(dwfEntityFacade, itemNotaVO, cabVO);
                    itemEntity.setValueObject((EntityVO) itemNotaVO);
                }
            }

        }
    }

    public static void preencheBeneficioItem(EntityFacade dwfEntityFacade, DynamicVO itemVO, DynamicVO cabVO, DynamicVO itemKitVO) throws Exception {
        // Cleared first so an item that no longer qualifies, or finds no code, never keeps a
        // previous value.
        itemVO.setProperty("CODBENEFNAUF", null);

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

        String tipMov = cabVO.asString("TIPMOV");
        Boolean podeCalcularBeneficio = empVO != null && empVO.asBoolean("CONSIDBENEF") && (
                ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO));
        if (!podeCalcularBeneficio) {
            return;
        }

        BigDecimal nuFop = null;
        // The item's NUFOP wins only when it is positive. Otherwise the header's is used, which
        // may itself be null.
        if (itemVO.asBigDecimalOrZero("NUFOP").compareTo(BigDecimal.ZERO) > 0) {
            nuFop = itemVO.asBigDecimalOrZero("NUFOP");
        } else {
            nuFop = cabVO.asBigDecimal("NUFOP");
        }

        DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
        // The product's code is the default. A matching benefit row below can replace it or blank
        // it.
        if (StringUtils.getEmptyAsNull(produtoVO.asString("CODBENEFNAUF")) != null) {
            itemVO.setProperty("CODBENEFNAUF", StringUtils.trim(produtoVO.asString("CODBENEFNAUF")));
        }

        Collection<DynamicVO> empresaProdutoImpostosColl = produtoVO.asCollection("EmpresaProdutoImpostos");
        BigDecimal grupoICMS = BigDecimal.ZERO;
        BigDecimal grupoICMS2 = BigDecimal.ZERO;
        boolean temEmpresaProdutoImposto = false;

        if (empresaProdutoImpostosColl.size() > 0) {
            Iterator iterator = empresaProdutoImpostosColl.iterator();

            while(iterator.hasNext()) {
                DynamicVO empresaProdVO = (DynamicVO)iterator.next();
                // Only the first company row whose CODEMP equals the header's is used. With no
                // match, both ICMS groups come from the product itself.
                if (empresaProdVO.asInt("CODEMP") == cabVO.asInt("CODEMP")) {
                    grupoICMS = empresaProdVO.asBigDecimal("GRUPOICMS");
                    grupoICMS2 = empresaProdVO.asBigDecimal("GRUPOICMS2");
                    temEmpresaProdutoImposto = true;
                    break;
                }
            }
        }

        if (!temEmpresaProdutoImposto) {
            grupoICMS = produtoVO.asBigDecimal("GRUPOICMS");
            grupoICMS2 = produtoVO.asBigDecimal("GRUPOICMS2");
        }

        JdbcWrapper jdbc = null;
        NativeSql sqlBeneficio = null;
        ResultSet rsBeneficio = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            sqlBeneficio = new NativeSql(jdbc);
            BigDecimal codUFOrigem = cabVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF");
            BigDecimal codUFDestino = retornaCodUFBeneficio(dwfEntityFacade, cabVO);
            String parceiroEhSinples = cabVO.asString("Parceiro.SIMPLES");
            sqlBeneficio.loadSql(CACHelper.class, "queBeneficio.sql");
            sqlBeneficio.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
            sqlBeneficio.setNamedParameter("GRUPOICMS", grupoICMS);
            sqlBeneficio.setNamedParameter("GRUPOICMS2", grupoICMS2);
            sqlBeneficio.setNamedParameter("NUFOP", nuFop);
            sqlBeneficio.setNamedParameter("CLASSIFICMS", NFeUtils.getClassificacaoICMS(cabVO));
            // Anything other than exactly "S", including null, is sent as "N".
            sqlBeneficio.setNamedParameter("INDSN", "S".equals(parceiroEhSinples) ? "S" : "N");
            // "N" only when origin and destination UF match. A missing destination comes back as
            // zero, so it counts as interstate unless the origin is also zero.
            sqlBeneficio.setNamedParameter("INDOPINTEST", codUFOrigem.doubleValue() == codUFDestino.doubleValue() ? "N" : "S");
            sqlBeneficio.setNamedParameter("CODUFDEST", codUFDestino);
            BigDecimal codTrib = itemVO.asBigDecimal("CODTRIB");
            // CODTRIB falls back to the kit parent only when the item has none. The parent is
            // searched for only when no kit item was given, independent kits are on, and the item
            // is a component.
            if (codTrib == null) {
                if (itemKitVO == null && KitIndependenteHelper.isKitIndependente()) {
                    KitIndependenteHelper kit = new KitIndependenteHelper(itemVO);
                    if (kit.isComponente()) {
                        itemKitVO = KitIndependenteHelper.buscaProdutoPai(itemVO);
                    }
                }

                if (itemKitVO != null) {
                    codTrib = itemKitVO.asBigDecimal("CODTRIB");
                }
            }

            sqlBeneficio.setNamedParameter("CODTRIB", codTrib);
            rsBeneficio = sqlBeneficio.executeQuery();
            boolean temBeneficio = false;

            // Rows are taken in query order, and the first qualifying row wins. The break below
            // leaves the cursor on that row, which the CBENEFVAZIO check relies on.
            while(rsBeneficio.next()) {
                String filtro = JdbcUtils.getClobFieldAsString(rsBeneficio, "FILPERSONALIZADO");
                // A row without a custom filter qualifies at once.
                if (StringUtils.isEmpty(filtro)) {
                    temBeneficio = true;
                } else {
                    // Joins the active expressions of the custom filter and checks them against the item
                    JsonObject jfilter = JsonUtils.convertStringToJsonObject(filtro);
                    List<JsonObject> listJFilters = JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(jfilter, "filter"));
                    StringBuffer personalizedFilter = new StringBuffer();

                    for (JsonObject expressions : listJFilters) {
                        // Inactive entries and blank expressions are ignored. With active
                        // expressions "A" and "B", the filter becomes "A AND B".
                        if (!JsonUtils.getBoolean(expressions, "active")) {
                            continue;
                        }

                        JsonObject expressionElement = expressions.getAsJsonObject("expression");
                        if (expressionElement != null) {
                            String expression = JsonUtils.getString(expressionElement, "$");
                            if (StringUtils.isNotEmpty(expression)) {
                                if (personalizedFilter.length() > 0) {
                                    personalizedFilter.append(" AND ");
                                }

                                personalizedFilter.append(expression);
                            }
                        }
                    }

                    // A filter whose expressions are all inactive or blank behaves like no filter
                    // and qualifies.
                    if (personalizedFilter.length() == 0) {
                        temBeneficio = true;
                    } else {
                        // The criteria are compiled against ItemNota and counted only over the
                        // stored row with this item's NUNOTA and SEQUENCIA. An item not yet saved
                        // therefore never matches a filtered row.
                        EntityDAO.CompiledCriteria compiledCriteria = dwfEntityFacade.getDAOInstance("ItemNota").buildCompiledCriteria(personalizedFilter.toString());
                        StringBuffer from = new StringBuffer();
                        from.append("TGFITE");
                        if (StringUtils.isNotEmpty(compiledCriteria.getFrom())) {
                            from.append(compiledCriteria.getFrom());
                        }

                        StringBuffer where = new StringBuffer();
                        where.append("TGFITE.NUNOTA = ? AND TGFITE.SEQUENCIA = ?");
                        if (StringUtils.isNotEmpty(compiledCriteria.getWhere())) {
                            where.append(" AND (");
                            where.append(compiledCriteria.getWhere());
                            where.append(")");
                        }

                        BigDecimal itensNota = NativeSql.getBigDecimal("COUNT(1)", from.toString(), where.toString(), new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
                        if (itensNota.compareTo(BigDecimal.ZERO) > 0) {
                            temBeneficio = true;
                        }
                    }
                }

                if (temBeneficio) {
                    break;
                }
            }

            if (temBeneficio) {
                // CBENEFVAZIO "S" means the winning row forces an empty code, overriding the
                // product's. If no row qualified, the product's code, or null, stays.
                if (!"S".equals(rsBeneficio.getString("CBENEFVAZIO"))) {
                    String codBenefNaUF = rsBeneficio.getString("CODBENEFNAUF");
                    itemVO.setProperty("CODBENEFNAUF", codBenefNaUF);
                    return;
                }

                itemVO.setProperty("CODBENEFNAUF", null);
            }

        } finally {
            // Released even on failure, including the early return after a code is set.
            NativeSql.releaseResources(sqlBeneficio);
            JdbcUtils.closeResultSet(rsBeneficio);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static BigDecimal retornaCodUFBeneficio(EntityFacade dwfEntityFacade, DynamicVO cabVO) throws Exception {
        // The contact's UF is used only when both the partner flag and the system parameter are
        // on. A missing UF yields zero rather than null.
        boolean usaEnderecoEntrega = cabVO.asBoolean("Parceiro.ENTREGAENDCONTATO") && MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato");
        String codUfPath = usaEnderecoEntrega ? "Contato.Cidade.UnidadeFederativa.CODUF" : "Parceiro.Cidade.UnidadeFederativa.CODUF";
        return cabVO.asBigDecimalOrZero(codUfPath);
    }

    /**
     * Sends a client event with product suggestions for the given item sequences of a note.
     * Nothing is sent when no suggestion row results.
     */
    private void vendaCasadaClientEvent(BigDecimal nuNota, ArrayList<BigDecimal> sequencias) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        String VENDA_CASADA_EVENT_ID = "br.com.meldaria.mgecom.central.itens.VendaCasada";
        String MOSTRAR_SUGESTAO_VENDA_PROPERTY = "br.com.meldaria.mgefin.mostrar.sugestao.venda";

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Skipped when there are no sequences, when the session property is off (it defaults
            // to true), or when TGFVCS has no rows.
            if (!sequencias.isEmpty() && JapeSession.getPropertyAsBoolean(MOSTRAR_SUGESTAO_VENDA_PROPERTY, Boolean.TRUE) && ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFVCS", null, jdbc)).compareTo(BigDecimal.ZERO) > 0) {
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT X.CODPRODSUG, MAX(X.CODVEND) AS CODVEND, MAX(X.CODEXEC) AS CODEXEC, SUM(X.QTDSUGERIDA) AS QTDSUGERIDA FROM ( ");
                sql.appendSql(" SELECT VCS.CODORIG ");
                sql.appendSql("      , VCS.CODPRODSUG ");
                // With MULTQTD = 'S', the suggested quantity scales with the origin's total
                // QTDNEG. For example, QTDSUGERIDA 2 over item quantities 3 and 4 gives 14;
                // otherwise it stays 2.
                sql.appendSql("      , nullValue(VCS.QTDSUGERIDA, 0) * (CASE WHEN VCS.MULTQTD = 'S' THEN SUM(ITE.QTDNEG) ELSE 1 END) AS QTDSUGERIDA ");
                sql.appendSql("      , VCS.MULTQTD ");
                sql.appendSql("      , MAX(ITE.CODVEND) AS CODVEND ");
                sql.appendSql("      , MAX(ITE.CODEXEC) AS CODEXEC ");
                sql.appendSql(" FROM TGFVCS VCS ");
                sql.appendSql(" INNER JOIN TGFPRO PROD ON ");
                // TIPORIG 'P' matches the product code and 'G' matches the product group. The same
                // test is repeated on the item join.
                sql.appendSql("                 ((VCS.TIPORIG = 'P' AND PROD.CODPROD = VCS.CODORIG) ");
                sql.appendSql("                  OR (VCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = VCS.CODORIG)) ");
                sql.appendSql(" INNER JOIN TGFITE ITE ON PROD.CODPROD = ITE.CODPROD ");
                sql.appendSql("                AND ((VCS.TIPORIG = 'P' AND PROD.CODPROD = VCS.CODORIG) ");
                sql.appendSql("                  OR (VCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = VCS.CODORIG)) ");
                sql.appendSql(" WHERE ITE.NUNOTA = ? ");
                sql.appendSql(" AND ");
                sql.appendSql(SQLUtils.buildINClause("ITE.SEQUENCIA", sequencias.size()));
                // A product already anywhere on the note is never suggested, even if it lies
                // outside the given sequences.
                sql.appendSql(" AND NOT EXISTS ");
                sql.appendSql(" \t(SELECT 1 ");
                sql.appendSql("      FROM TGFITE ITE2 ");
                sql.appendSql("      WHERE ITE2.NUNOTA = ? AND ");
                sql.appendSql(" \t       ITE2.CODPROD = VCS.CODPRODSUG) ");
                sql.appendSql(" GROUP BY VCS.CODORIG, VCS.CODPRODSUG, VCS.QTDSUGERIDA, VCS.MULTQTD");
                // Suggestions for the same product from several origins are added together. For
                // example, a product rule of 2 plus a group rule of 1 gives 3. CODVEND and CODEXEC
                // are the maxima.
                sql.appendSql(" ) X GROUP BY (X.CODPRODSUG) ");
                // Parameter order must follow the placeholders: note, the IN list of sequences,
                // note again.
                sql.addParameter(nuNota);
                sql.addParameter(sequencias);
                sql.addParameter(nuNota);
                Element itensSugeridos = new Element("itens");
                itensSugeridos.setAttribute("NUNOTA", nuNota.toString());
                Collection<DynamicVO> registros = new ArrayList<>();
                ArrayList<String> fields = new ArrayList<>();
                fields.add("CODPRODSUG");
                fields.add("QTDSUGERIDA");
                ResultSet rs = sql.executeQuery();

                while(rs.next()) {
                    DynamicVO vendaCasadaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("VendaCasada");
                    vendaCasadaVO.setAceptTransientProperties(true);
                    vendaCasadaVO.setProperty("CODPRODSUG", rs.getBigDecimal("CODPRODSUG"));
                    vendaCasadaVO.setProperty("QTDSUGERIDA", rs.getBigDecimal("QTDSUGERIDA"));
                    EntityDAO dao = DataDictionaryUtils.getDao("VendaCasada", dwfEntityFacade);
                    dao.populateDeattachedValueObject(vendaCasadaVO, null, true, false, false, false);
                    registros.add(vendaCasadaVO);
                    Element itemInfo = new Element("itemInfo");
                    itemInfo.setAttribute("CODPRODSUG", rs.getBigDecimal("CODPRODSUG").toString());
                    itemInfo.setAttribute("CODVEND", rs.getString("CODVEND"));
                    itemInfo.setAttribute("CODEXEC", rs.getString("CODEXEC"));
                    itensSugeridos.addContent(itemInfo);
                }

                // The event carries both the itemInfo elements and a VendaCasada data set limited
                // to CODPRODSUG and QTDSUGERIDA.
                if (!registros.isEmpty()) {
                    Element dsElem = new Element("dataSet");
                    XMLUtils.addAttributeElement(dsElem, "rootEntity", "VendaCasada");
                    XMLUtils.addAttributeElement(dsElem, "includePresentationFields", "S");
                    Element entityElem = new Element("entity");
                    XMLUtils.addAttributeElement(entityElem, "path", "");
                    dsElem.addContent(entityElem);
                    Element fieldSetElem = new Element("fieldset");
                    XMLUtils.addAttributeElement(fieldSetElem, "list", StringUtils.joinArray(fields.toArray(), ","));
                    entityElem.addContent(fieldSetElem);
                    itensSugeridos.addContent(CRUDUtils.buildDataSetResult(registros, dsElem));
                    ServiceContext.getCurrent().addClientEvent(VENDA_CASADA_EVENT_ID, itensSugeridos);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Checks the financial side of the note. A positive nuNotaDuplicada makes that stored note the
     * comparison base; null, zero or negative falls back to oldCabVO.
     */
    private void geraFinanceiroNota(BigDecimal nuNotaDuplicada, DynamicVO newCabVO, DynamicVO oldCabVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
        CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (BigDecimalUtil.getValueOrZero(nuNotaDuplicada).intValue() > 0) {
            DynamicVO notaDuplicadaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaDuplicada);
            centralFinanceiro.inicializaNota(newCabVO, notaDuplicadaVO);
        } else {
            centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
        }

        try {
            // The property exists only while checarFinanceiro runs and is removed even when it
            // throws.
            JapeSessionContext.putProperty("calcular.outros.impostos", "false");
            centralFinanceiro.checarFinanceiro();
        } finally {
            JapeSessionContext.removeProperty("calcular.outros.impostos");
        }

        // Release requests and messages are collected only after a successful check.
        dadosBarramento.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
        dadosBarramento.addMensagem(centralFinanceiro.getMensagens());
    }

    public void gerarFinanceiroTardio() throws Exception {
        // Runs the pending task at most once per assignment. If run throws, the task stays set and
        // a later call runs it again.
        if (financeiroTardioTask != null) {
            financeiroTardioTask.run();
            financeiroTardioTask = null;
        }

    }

    public void validarTabelaDePrecoEmMoeda(EntityFacade dwfEntityFacade, BigDecimal nuNota, DynamicVO topVO, BigDecimal codProd, BigDecimal nutab) throws Exception {
        // Checks only apply when the TOP uses USARPRECOCUSTO "P", and both the note and a price
        // table are given.
        if ("P".equals(topVO.asString("USARPRECOCUSTO"))) {
            if (nuNota != null) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                if (nutab != null) {
                    DynamicVO tabelaPrecoVO;
                    try {
                        tabelaPrecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", new Object[]{nutab});
                    } catch (FinderException e) {
                        // An unknown price table ends the check without error.
                        return;
                    }
                    DynamicVO nomeTabelasPrecoVO = tabelaPrecoVO.asDymamicVO("NomeTabelasPreco");
                    DynamicVO moeCabVO = cabVO.asDymamicVO("Moeda");
                    DynamicVO moeNtaVO = nomeTabelasPrecoVO.asDymamicVO("Moeda");
                    String mensagem = "";
                    if (moeNtaVO == null) {
                        mensagem = "Configuração incoerente: Moeda não encontrada.\nVerifique se a moeda " + nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA") + " está configurada na tela Valores de Moeda.";
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04178", new Exception(mensagem));
                    }
                    // For a currency operation, the table's currency must be non-zero and equal to
                    // the header's. An absent CODMOEDA counts as 0 on both sides.
                    if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                        if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) == 0) {
                            mensagem = new StringBuilder().append("Configurações incoerentes:\nA TOP ").append(topVO.asBigDecimal("CODTIPOPER")).append(" possui a marcação 'Operação em Moeda'").append(" mas fora encontrada a moeda ").append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA")).append(" - ").append(moeNtaVO.asString("NOMEMOEDA")).append(" na tabela de preço ").append(nomeTabelasPrecoVO.asBigDecimal("CODTAB")).append(" - ").append(nomeTabelasPrecoVO.asString("NOMETAB")).append(". É necessário informar uma moeda diferente da moeda 0 na tabela de preço mencionada ou a TOP não deve ser ").append(" uma operação em moeda.").toString();
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04179", new Exception(StringUtils.htmlScape(mensagem)));
                        }
                        if (cabVO.asBigDecimalOrZero("CODMOEDA").compareTo(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
                            mensagem = new StringBuilder().append("Configurações incoerentes:\nEncontrado um valor unitário para o item especificado na moeda ").append(nomeTabelasPrecoVO.asBigDecimal("CODMOEDA")).append(" - ").append(moeNtaVO.asString("NOMEMOEDA")).append(" através da tabela de preço ").append(nomeTabelasPrecoVO.asBigDecimal("CODTAB")).append(" - ").append(nomeTabelasPrecoVO.asString("NOMETAB")).append(", mas a moeda ").append(cabVO.asBigDecimal("CODMOEDA")).append(" - ").append(moeCabVO.asString("NOMEMOEDA")).append("foi encontrada neste cabeçalho. ").append("As moedas devem ser as mesmas.").toString();
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04179", new Exception(StringUtils.htmlScape(mensagem)));
                        }
                    } else if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
                        mensagem = "Configurações incoerentes:\nA tabela de preço " + nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA") + " - " + moeNtaVO.asString("NOMEMOEDA") + " possui operação em moeda, mas a TOP " + topVO.asBigDecimal("CODTIPOPER") + " não está configurada para efetuar operações em moeda. Configure a TOP corretamente ou informe a moeda 0 na tabela de preço.";
                        throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05584", new BusinessException(StringUtils.htmlScape(mensagem)));
                    }
                }
            }
        }
    }

    private void validarVinculoFinanceiro(DynamicVO newCabVO) throws Exception {
        boolean habVincPedFin = ((Boolean) MGECoreParameter.getParameter("utiliza.vinculos.pedido.no.financeiro")).booleanValue();
        // Substring test against "P-O", so TIPMOV "P" or "O" passes.
        if ("P-O".indexOf(newCabVO.asString("TipoOperacao.TIPMOV")) >= 0) {
            if (habVincPedFin) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                JdbcWrapper jdbc = null;
                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    // The header is read again from the database, so the stored VLRNOTA is
                    // compared, not the value in newCabVO.
                    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{newCabVO.asBigDecimal("NUNOTA")});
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
                    // Equal values are accepted; only a note value below the linked total fails.
                    // Example: VLRNOTA 100 with VLRVINC 120 raises CORE_E04180. With no row
                    // returned, the linked total is 0.
                    if (vlrNota.doubleValue() < vlrVinculo.doubleValue()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04180", new Exception("Valor do pedido não pode ser menor que o valor vinculado!"));
                    }
                } finally {
                    // Closed in finally so the JDBC session is released even when the validation
                    // throws.
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }
    }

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
            String serieReserva = XMLUtils.getAttributeAsString(notaElem, "NRSERIERESERVA");
            BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODVEND");
            XMLUtils.getAttributeAsBigDecimal(notaElem, "NUTAB");
            BigDecimal seqNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "SEQUENCIA");
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setCodProdutoPaiMP(codProdutoPaiMP);
            BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTAB");
            // A service type, when given, replaces any CODTAB sent in the request with the one
            // configured on that type.
            if (codTpa != null) {
                DynamicVO tipoAtendimentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoAtendimento", codTpa);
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
            params.nrSerieReserva = serieReserva;
            params.codVend = codVend;
            // Zero-price validation is skipped only outside independent-kit mode, and only when
            // the raw-material rule for this note allows it.
            params.ignorarValidacaoPrecoZero = !KitIndependenteHelper.isKitIndependente() && SuporteKitHelper.isIgnorarValidacaoPrecoZeroMateriaPrima(nuNota);
            params.seqNota = seqNota;
            params.zerarDesconto = true;
            ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);
            // Only a positive requested price overrides the initialized price; null or zero keeps
            // what inicializaProduto computed.
            if ((vlrUnit != null) && (vlrUnit.doubleValue() > 0.0D)) {
                // With discount calculation on, the unit price stays at cost and the requested
                // price is expressed as a discount. Otherwise the requested price replaces the
                // computed one.
                if (pui.isCalculaDesconto()) {
                    pui.setVlrUnit(pui.getVlrCus());
                    BigDecimal vlrPercDesc = BigDecimal.ZERO;
                    // A zero or missing cost leaves the discount at 0 and avoids dividing by zero.
                    if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0.0D) {
                        // Discount percent is cost minus the requested price, over cost, times
                        // 100, rounded to 6 places. Example: cost 50, requested 40 gives (50 - 40)
                        // / 50 * 100 = 20.000000. A requested price above cost gives a negative
                        // percent.
                        vlrPercDesc = BigDecimalUtil.getRounded(pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 6);
                    }
                    pui.setPercDesc(vlrPercDesc);
                    pui.setPercDescTGFDES(vlrPercDesc);
                } else {
                    pui.setVlrUnit(vlrUnit);
                }
            }
            pui.setProdutoAlternativo("S".equals(XMLUtils.getAttributeAsString(notaElem, "PRODUTOALTERNATIVO")) ? "S" : "N");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            cabVO.asDymamicVO("TipoOperacao");
            // Maps pui property names to the XML attribute names expected in the response.
            Map<String, String> nameExceptions = new HashMap();
            nameExceptions.put("decQtd", "Produto_DECQTD");
            nameExceptions.put("decVlr", "Produto_DECVLR");
            serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(pui, "NOTA", nameExceptions));
            serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(centralItemNota.getProdInfo(), "PRODUTO"));
            // The REFERENCIA element is only added when the product is identified by reference.
            if (centralItemNota.utilizaProdutoPorReferencia()) {
                Map infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(codProduto);
                Element refElem = new Element("REFERENCIA");
                XMLUtils.addAttributeElement(refElem, "referencia", infoProduto.get("REFERENCIA"));
                XMLUtils.addAttributeElement(refElem, "refforn", infoProduto.get("REFFORN"));
                XMLUtils.addAttributeElement(refElem, "descricao", infoProduto.get("DESCRICAO"));
                serviceCtx.getBodyElement().addContent(refElem);
            }
        } finally {
            // Closed in finally so the Jape session opened above is released on any failure.
            JapeSession.close(hnd);
        }
    }

    /**
     * Defaults to execAndCommit = true: own transaction and lock.
     */
    public FinalWrapper confirmarNota(final BigDecimal nuNota, final BarramentoRegra bRegras) throws Exception {
        return confirmarNota(nuNota, bRegras, true);
    }

    public FinalWrapper confirmarNota(final BigDecimal nuNota, final BarramentoRegra bRegras, boolean execAndCommit) throws Exception {
        JapeSession.SessionHandle hnd = null;
        FinalWrapper cabState = new FinalWrapper();
        try {
            hnd = JapeSession.open();
            // Stored on the session before confirmation starts, so the confirmation code can read
            // whether this is a web order.
            JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web", Boolean.valueOf(isPedidoWeb()));
            ServiceContext serviceCtx = ServiceContext.getCurrent();
            setupContext(serviceCtx);
            // true runs confirmation in its own redoable transaction with the note locked. false
            // calls the helper directly, inside whatever transaction the caller already has. In
            // both cases the auxiliary documents are processed afterwards in the same session.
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

    private PrePersistEntityState confirmarNota(final JapeSession.SessionHandle hnd, final BigDecimal nuNota, final BarramentoRegra bRegras) throws Exception {
        FinalWrapper<PrePersistEntityState> cabState = new FinalWrapper();
        // Redoable block: if the transaction is retried, the before-redo action resets the rules
        // bus first, so state left by the failed attempt is not carried into the next run. The
        // result goes through a FinalWrapper because the anonymous block can only capture final
        // references.
        hnd.execWithTX(new JapeSession.TXBlockRedoable() {
            public void doWithTx() throws Exception {
                hnd.setTxBeforeRedoAction(new Runnable() {
                    public void run() {
                        bRegras.reset();
                    }
                });
                // The lock on the note is taken inside the transaction and before confirmation, so
                // concurrent confirmations of the same NUNOTA run one after the other.
                LockTableUtils.lockNotaBD(nuNota);
                cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
            }
        });
        return (PrePersistEntityState) cabState.getWrapperReference();
    }

    private void confirmarDocumentosAuxiliares(BigDecimal nuNotaOrigem, final BarramentoRegra bRegras, boolean execAndCommit, JapeSession.SessionHandle hnd) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaOrigem});
        // Auxiliary documents are only handled once the origin note is confirmed ("L"). They also
        // need a conference configuration on the TOP and a conference header; without either,
        // nothing is done.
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
                // A zero or absent NUPEDCOMP means there is no complementary order. An order
                // already at "L" is not confirmed again, and confirmation only happens when the
                // configuration asks for it with "S".
                if (conferenciaVO.asBigDecimalOrZero("NUPEDCOMP").compareTo(BigDecimal.ZERO) != 0) {
                    DynamicVO pedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{conferenciaVO.asBigDecimalOrZero("NUPEDCOMP")});
                    if (!"L".equals(pedidoComplementarVO.asString("STATUSNOTA"))) {
                        if ("S".equals(configuracaoConfVO.asString("PEDCOMPLCONFIRMADO"))) {
                            // Set before each auxiliary confirmation so that processing does not
                            // overwrite the result of the note being confirmed. It is set back to
                            // "false" in the finally of the return-note step.
                            ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");
                            processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is rethrown as CORE_E04181, carrying the complementary order number
                // and the original message.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04181", new Exception("Erro ao confirmar o pedido complementar " + conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") + ".\n" + e.getMessage()));
            }
            try {
                // Same rules as the complementary order, using NUNOTADEV and NOTADEVCONFIRMADA;
                // failures become CORE_E04182.
                if (conferenciaVO.asBigDecimalOrZero("NUNOTADEV").compareTo(BigDecimal.ZERO) != 0) {
                    DynamicVO notaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{conferenciaVO.asBigDecimalOrZero("NUNOTADEV")});
                    if (!"L".equals(notaDevolucaoVO.asString("STATUSNOTA"))) {
                        if ("S".equals(configuracaoConfVO.asString("NOTADEVCONFIRMADA"))) {
                            ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");
                            processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
                        }
                    }
                }
            } catch (Exception e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04182", new Exception("Erro ao confirmar a nota de devolução " + conferenciaVO.asBigDecimalOrZero("NUNOTADEV") + ".\n" + e.getMessage()));
            } finally {
                ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "false");
            }
        }
    }

    /**
     * Defaults the fourth argument to true.
     */
    public void processarNotaConfirmada(final BigDecimal nuNota, final BarramentoRegra bRegras, FinalWrapper cabState) throws Exception {
        processarNotaConfirmada(nuNota, bRegras, cabState, true);
    }

	public void processarNotaConfirmada(final BigDecimal nuNota, final BarramentoRegra bRegras, FinalWrapper cabState, boolean execAndCommit) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			ServiceContext serviceCtx = ServiceContext.getCurrent();
			BarramentoRegra.DadosBarramento dadosBarramento = bRegras.getDadosBarramento();

			Throwable error = null;
			try {
				// The document is transmitted unless the company has BAIXAFINPREEMISSNFCE set and
				// the TOP's document model is 65. Both conditions must hold to skip it.
				if (!cabVO.asBoolean("Empresa.EmpresaFinanceiro.BAIXAFINPREEMISSNFCE") || cabVO.asInt("TipoOperacao.CODMODDOC") != 65) {
					transmiteDocumento(cabVO, dadosBarramento);
				}
			} catch (Throwable e) {
				error = e;
			} finally {
				// The note is reloaded here, even after a failed transmission, so the portal event
				// and every later step see the state that transmiteDocumento left behind.
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				if ((dadosBarramento.getLiberacoesSolicitadas().isEmpty()) || JapeSessionContext.containsProperty("CHECKOUT_TIPO_TITULO")) {
					// The captured error is passed on so the event can reflect a failed
					// transmission. The event is built only when no releases are pending, or when
					// CHECKOUT_TIPO_TITULO is set in the session context.
					buildEventBaixaPeloPortalFrom(cabVO, serviceCtx, bRegras, error);
				}

				// The error is rethrown only after the event is built. Non-Exception throwables
				// are wrapped and registered as CORE_E04183, because the method declares only
				// Exception.
				if (error != null) {
					if (error instanceof Exception) {
						throw (Exception) error;
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04183", new Exception(error));
					}
				}
			}

			try {
				// With execAndCommit false, this work runs in the caller's transaction instead of
				// its own.
				Collection<String> mensagens = executarAposConfirmacao(hnd, bRegras.getDadosBarramento(), cabVO, serviceCtx, false, execAndCommit);
				Iterator<String> ite = mensagens.iterator();
				while (ite.hasNext()) {
					bRegras.addMensagem((String) ite.next());
				}
				if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO) && !ComercialUtils.ehNFCom(cabVO)) {
					NotaRemessaHelper remessaHelper = new NotaRemessaHelper();
					remessaHelper.gerarNotasRemessa(Arrays.asList(new BigDecimal[] { nuNota }));
				}
			} catch (SolicitacaoCompraException e) {
				bRegras.addMensagem(e.getMessage());
			}

			// Opção que avisa ao cliente que a impressão da nota é opcional
			if ((bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null) && ((Boolean) bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue()) {
				serviceCtx.getBodyElement().addContent(new Element("impressaoOpcional").setAttribute("valor", "true"));
			}

			// NFCom is included here as well, despite the variable name.
			boolean ehNFeOuNFSeAprovada = ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSEAprovada(cabVO) || ComercialUtils.ehNFComAprovada(cabVO);

			if (ehNFeOuNFSeAprovada) {
				Collection<BigDecimal> lisNotasSelecionadas = new ArrayList();
				lisNotasSelecionadas.add(nuNota);
				// This uses the overload without validation, so a TOP with no EDI setup produces
				// no warning here.
				gerarArquivoEDI(lisNotasSelecionadas, serviceCtx);
			}
			// Financial grouping applies only to released notes (STATUSNOTA "L") with AGRUPFINNOTA
			// "S" that are not NFe, NFSe or NFCom.
			if ("L".equals(cabVO.asString("STATUSNOTA"))) {
				if ("S".equals(cabVO.asString("AGRUPFINNOTA"))) {
					if ((!ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFSE(cabVO)) && (!ComercialUtils.ehNFCom(cabVO))) {
						processarAgrupamentoFinanceiro(cabVO, bRegras, execAndCommit);
					}
				}
			}

			// cabState must wrap a PrePersistEntityState, or this cast fails.
			montaResultado(dadosBarramento, ((PrePersistEntityState) cabState.getWrapperReference()).getDao(), serviceCtx);

		} finally {
			JapeSession.close(hnd);
		}
	}

	private void processarAgrupamentoFinanceiro(final DynamicVO cabVO, final BarramentoRegra bRegras) throws Exception {
		processarAgrupamentoFinanceiro(cabVO, bRegras, true);
	}

	private void processarAgrupamentoFinanceiro(final DynamicVO cabVO, final BarramentoRegra bRegras, boolean execAndCommit) throws Exception {
		// With execAndCommit false, this joins the caller's transaction. Otherwise it opens a
		// session and its own transaction.
		if (!execAndCommit) {
			execProcessamentoFinanceiro(cabVO, bRegras);
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						execProcessamentoFinanceiro(cabVO, bRegras);
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	private void execProcessamentoFinanceiro(final DynamicVO cabVO, final BarramentoRegra bRegras) {
		try {
			FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, true);
		} catch (Exception ex) {
			if (bRegras != null) {
				bRegras.addMensagem("Não foi possível efetuar o agrupamento dos financeiros do faturamento misto. Veja o erro: " + ex.getMessage());
			}

			// A message is added first when bRegras is present. The cancel exception then rolls
			// back the enclosing transaction, and the original exception survives only in that
			// message.
			throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E06935", new JapeSession.CanceledTransactionException());
		}
	}

	/**
	 * Verifica a TOP das notas, se tiver configuração para gerar o arquivo do EDI, então o procedimento será executado.
	 * 
	 */
	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx) throws Exception {
		gerarArquivoEDI(lisNotasSelecionadas, ctx, Boolean.valueOf(false));
	}

	/**
	 * Verifica a TOP das notas, se tiver configuração para gerar o arquivo do EDI, então o procedimento será executado.
	 * 
	 */
	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx, Boolean validarConfiguracao) throws Exception {
		GeracaoEDIHelper helper = null;
		// An existing "avisos" element is detached and re-added at the end, so earlier warnings
		// are kept. If it ends up with no children, it is dropped.
		Element avisos = ctx.getBodyElement().getChild("avisos");
		if (avisos == null) {
			avisos = new Element("avisos");
		} else {
			avisos.detach();
		}
		for (BigDecimal nuNota : lisNotasSelecionadas) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			// Diretório
			String path = topVO.asString("CAMGEREDICONF");
			// Layout
			BigDecimal layout = topVO.asBigDecimal("CODREMEDI");
			boolean ehNotaNormal = ((!ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFSE(cabVO)));
			boolean ehNFeOuNFSeAprovada = (ComercialUtils.ehNFEAprovada(cabVO)) || (ComercialUtils.ehNFSEAprovada(cabVO));
			File destino = null;
			// A file is generated only when the TOP has both a layout and a directory, and the
			// note is neither NFe nor NFSe, or is approved.
			if ((!BigDecimalUtil.isEmpty(layout)) && (!StringUtils.isEmpty(path)) && (ehNotaNormal || ehNFeOuNFSeAprovada)) {
				try {
					// The prefix check ignores case.
					if (path.toUpperCase().startsWith("REPO://")) {
						destino = SWRepositoryUtils.getFile(path.substring(5));
					} else {
						destino = new File(path);
					}

					// This exception and any other failure for a note become a warning in the
					// catch below. The loop then moves on to the next note.
					if (!destino.isDirectory()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04185", new Exception("Diretório inválido ou não existe: " + path));
					}
					// One helper is created lazily and reused for all notes. getNomeArquivo is
					// read right after gerarArquivo, so it refers to that note's file.
					if (helper == null) {
						helper = new GeracaoEDIHelper();
					}
					File arquivoGerado = helper.gerarArquivo(nuNota, layout);

					String nomeArquivo = helper.getNomeArquivo();
					// The file is renamed only when the layout name contains ".txt". Otherwise the
					// generated name is used as is.
					if ((StringUtils.getEmptyAsNull(nomeArquivo) != null) && (nomeArquivo.contains(".txt"))) {
						// Renomeia o arquivo gerado para o nome definido no layout antes de copiá-lo ao destino
						String nomeArquivoTMP = "";
						// The separator follows the one found in the parent path.
						if (arquivoGerado.getParent().contains("\\")) {
							nomeArquivoTMP = arquivoGerado.getParent() + "\\" + nomeArquivo;
						} else {
							nomeArquivoTMP = arquivoGerado.getParent() + "/" + nomeArquivo;
						}
						File arquivo = new File(nomeArquivoTMP);
						arquivoGerado.renameTo(arquivo);

						FileUtils.copyFileToDirectory(arquivo, destino);

						arquivo.delete();
					} else {
						nomeArquivo = arquivoGerado.getName();
						FileUtils.copyFileToDirectory(arquivoGerado, destino);
					}

					arquivoGerado.delete();

					String msg = String.format("Arquivo EDI gerado com sucesso para o Nro Único %s em: %s\\%s", new Object[] { nuNota, destino, nomeArquivo });
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				} catch (Exception e) {
					String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: %s", new Object[] { nuNota, e.getMessage() });
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
			}
			// When validation is requested, the warning appears only if both layout and directory
			// are missing. One missing on its own adds nothing.
			if (validarConfiguracao.booleanValue()) {
				if ((BigDecimalUtil.isEmpty(layout)) && (StringUtils.isEmpty(path))) {
					String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: TOP não está configurada para gerar arquivo EDI.", new Object[] { nuNota });
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
			}
		}
		if (!avisos.getChildren().isEmpty()) {
			ctx.getBodyElement().addContent(avisos);
		}
	}

	public static Collection<String> executarAposConfirmacao(JapeSession.SessionHandle hnd, final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, final ServiceContext serviceCtx, final boolean tentaFaturar) throws Exception {
		// This defaults execAndCommit to true, so the work runs in a transaction on hnd.
		return executarAposConfirmacao(hnd, dadosBarramento, cabVO, serviceCtx, tentaFaturar, true);
	}

	public static Collection<String> executarAposConfirmacao(JapeSession.SessionHandle hnd, final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, final ServiceContext serviceCtx, final boolean tentaFaturar, boolean execAndCommit) throws Exception {
		final Collection<String> mensagens = new ArrayList();
		if (execAndCommit) {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					CACHelper.executarAposConfirmacao(dadosBarramento, cabVO, serviceCtx, tentaFaturar, mensagens);
				}
			});
		} else {
			executarAposConfirmacao(dadosBarramento, cabVO, serviceCtx, tentaFaturar, mensagens);
		}

		return mensagens;
	}

	private static void executarAposConfirmacao(final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, final ServiceContext serviceCtx, final boolean tentaFaturar, final Collection<String> mensagens) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			boolean bypassSolicitacaoCompra = false;
			boolean erroNoFaturamentoAutomatico = false;
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session opened here is always closed in the finally block.
			jdbc.openSession();
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			// Automatic invoicing is attempted only when no releases were requested.
			if (dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
				if ("S".equals(topVO.asString("FATESTCONF"))) {
					String restricaoTop = null;
					Collection<BigDecimal> topsObrigatorias = new HashSet();
					BigDecimal codTipOperDest = topVO.asBigDecimalOrZero("CODTIPOPERDESTINO");
					BigDecimal codTipOperOrig = cabVO.asBigDecimalOrZero("CODTIPOPER");

					Collection topDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", " this.CODTIPOPER = ? ", new Object[] { codTipOperDest }));
					// A TOP with code CODTIPOPERDESTINO, or code 0 when that field is empty, must
					// exist, or next() throws.
					DynamicVO topDestinoVO = (DynamicVO) topDestino.iterator().next();

					String tipMovDest = topDestinoVO.asString("TIPMOV");
					// A transfer as the destination TOP is rejected before anything is invoiced.
					if ("T".equals(tipMovDest)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04186", new Exception("Não preparado para gerar Transf. na opção \"Faturar Produtos com Estoque na Confirmação?\" da TOP."));
					}

					 // restricaoTop stays null when the origin TOP has no 'D' restrictions, and is
					 // sent as "" in the event. It becomes "S" when some restricted TOP marked
					 // RESTRICAO "S" has a TIPMOV outside G, I, B and R.
					 Collection <DynamicVO> restricoesVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop", "this.TIPREST = 'D' AND this.CODTIPOPER = ? ", new Object[] { codTipOperOrig }));
					if (!restricoesVO.isEmpty()) {
						NativeSql queryTop = new NativeSql(jdbc);
						queryTop.setReuseStatements(true);
						queryTop.appendSql(" SELECT TIPMOV FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER ");
						for (DynamicVO restricao : restricoesVO) {
							if ((restricao != null) && ("S".equals(restricao.asString("RESTRICAO")))) {
								BigDecimal codTipOper = restricao.asBigDecimal("CODCOLREST");

								queryTop.setNamedParameter("CODTIPOPER", codTipOper);

								ResultSet rsetTop = queryTop.executeQuery();
								if ((rsetTop != null) && (rsetTop.next()) && ("G-I-B-R".indexOf(rsetTop.getString("TIPMOV")) == -1)) {
									topsObrigatorias.add(codTipOper);
								}
							}
						}
						NativeSql.releaseResources(queryTop);
						restricaoTop = topsObrigatorias.isEmpty() ? "N" : "S";
					}

					// When the preparation popup parameter is on and tentaFaturar is false, the
					// client receives an event instead of invoicing. No purchase request is
					// created in that case.
					if ((!tentaFaturar) && (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota"))) {
						if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.ehPedido.Web", false) || "P".equals(topDestinoVO.asString("TIPMOV"))) {
							bypassSolicitacaoCompra = true;
							Element event = new Element("event");
							event.setAttribute("tipMov", cabVO.asString("TIPMOV"));
							event.setAttribute("restricao", StringUtils.getNullAsEmpty(restricaoTop));
							// "0" is sent when there is no destination TOP.
							event.setAttribute("tipMovDest", codTipOperDest.intValue() == 0 ? "0" : tipMovDest);
							event.setAttribute("codTipOperDest", codTipOperDest.toString());
							event.setAttribute("codTipOperOrig", codTipOperOrig.toString());
							event.setAttribute("tipAltDtVenc", topDestinoVO.asString("TIPALTDTVENC"));
							event.setAttribute("atualFin", String.valueOf(topDestinoVO.asInt("ATUALFIN")));
							event.setAttribute("imprimeHoraDanfe", Boolean.toString(((Boolean) MGECoreParameter.getParameter("com.danfe.imprime.hora.entrada.saida")).booleanValue()));
							event.setAttribute("seriePadraoVenda", (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda"));
							event.setAttribute("geraSolicitacaoCompra", topVO.asString("SOLCOMPRA"));
							serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.faturamento.confirmacao", event);
						}
					} else {
						// Direct invoicing needs a destination TOP. The default series is used
						// only when the popup parameter is off, so with tentaFaturar true and the
						// parameter on, the series is "".
						if (BigDecimalUtil.getValueOrZero(codTipOperDest).intValue() != 0) {
							String seriePadraoVenda = "";
							if (!MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota")) {
								seriePadraoVenda = (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda");
							}

							BigDecimal nuNotaFaturada = faturarPedido(jdbc, nuNota, codTipOperDest, seriePadraoVenda, cabVO.asString("TIPMOV"), tipMovDest, true, null, null, true);
							mensagens.add("Produtos com estoque foram faturados conforme a marcação da TOP. Número Único gerado: " + nuNotaFaturada);
							serviceCtx.getBodyElement().setAttribute("nuNotaFaturada", nuNotaFaturada.toString());
						} else {
							mensagens.add("A TOP está marcada para \"Faturar Produtos com Estoque na Confirmação?\" e o parâmetro EXIBEPREPNOTA está desligado, neste caso é obrigatório que o campo 'TOP Destino' seja configurado.");
							// Both flags are set so no purchase request is created, and the
							// message below explains why.
							bypassSolicitacaoCompra = true;
							erroNoFaturamentoAutomatico = true;
						}
					}
				}
			}

			if ("S".equals(topVO.asString("SOLCOMPRA"))) {
				if (!bypassSolicitacaoCompra) {
					boolean solicitacaoAssincrona = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.incluir.solicitacao.compra.assincrona");
					boolean usaRespCotacao = MGECoreParameter.getParameterAsBoolean("com.usa.responsavel.cotacao");
					// The request is asynchronous only when that parameter is on, and either the
					// quotation-responsible parameter is off or the note has a buyer. Otherwise it
					// runs synchronously and may return the quotation number.
					if ((solicitacaoAssincrona) && ((!usaRespCotacao) || ((usaRespCotacao) && (cabVO.asBigDecimal("CODUSUCOMPRADOR") != null)))) {
						SolicitacaoCompraHelper.incluirSolicitacaoAssincrona(nuNota, codUsuLogado, true, true);
					} else {
						BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, true, true);
						if (numCotacao != null) {
							mensagens.add("Foi gerada a Solicitação de Compra número: " + numCotacao);
						} else if (JapeSession.getProperty("resumo.incluir.solicitacao.compra", null) != null) {
							mensagens.add(JapeSession.getPropertyAsString("resumo.incluir.solicitacao.compra"));
						}
					}
				} else if (erroNoFaturamentoAutomatico) {
					mensagens.add("A Solicitação de Compra não foi gerada pois o faturamento dos produtos com estoque na confirmação falhou.");
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino,
			String serie, String tipMov, String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai)
			throws Exception {
		// This delegates with both trailing flags set to false.
		return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest, dtEntSai, hrEntSai,
				false, false);
	}

	/**
	 * Classe de apoio para informacoes de itens divergentes
	 */
	private static class ItemDivergente {
		BigDecimal sequencia;
		BigDecimal vlrUnitAnterior;
		BigDecimal vlrUnitAtual;
		BigDecimal codProduto;
		String descricaoProduto;
	}

	/**
	 * Realiza o faturamento de um pedido a partir de uma central de faturamento
	 *
	 * @param jdbc  wrapper para acesso a base de dados
	 * @param nuNota nota de origem para faturar
	 * @param codTipOperDestino TOP de destino
	 * @param serie Serie de destino, podendo ser nula
	 * @param tipoMovimentoOrigem tipo de movimento da TOP de origem
	 * @param tipoMovimentoDestino tipo de movimento da TOP de destino
	 * @param topDestinoPresente se escolheu top de destino ou nao
	 * @param datEntSai data entrada/saida
	 * @param hrEntSai hora entrada/saida, podendo ser nula
	 * @param exclusivoEstoque se verdadeiro, fatura em estoque e deixa os itens pendentes
	 */
	public static BigDecimal faturarPedido(JdbcWrapper jdbc,
			BigDecimal nuNota, BigDecimal codTipOperDestino, String serie,
			String tipoMovimentoOrigem, String tipoMovimentoDestino, boolean topDestinoPresente, Timestamp datEntSai, Timestamp hrEntSai, boolean exclusivoEstoque) throws Exception {
			// Delegates with ehWizardFaturamento set to false.
			return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipoMovimentoOrigem, tipoMovimentoDestino, topDestinoPresente, datEntSai, hrEntSai, exclusivoEstoque, false);
	}

	/**
	 * Realiza o faturamento de um pedido a partir de uma central de faturamento
	 *
	 * @param jdbc  wrapper para acesso a base de dados
	 * @param nuNota nota de origem para faturar
	 * @param codTipOperDestino TOP de destino
	 * @param serie Serie de destino, podendo ser nula
	 * @param tipoMovimentoOrigem tipo de movimento da TOP de origem
	 * @param tipoMovimentoDestino tipo de movimento da TOP de destino
	 * @param topDestinoPresente se escolheu top de destino ou nao
	 * @param dtEntSai data entrada/saida
	 * @param hrEntSai hora entrada/saida, podendo ser nula
	 * @param exclusivoEstoque se verdadeiro, fatura em estoque e deixa os itens pendentes
	 * @param ehWizardFaturamento se a origem do faturamento e via wizard de faturamento
	 * @return nota gerada pelo faturamento, ou a nota de origem se nenhuma foi gerada
	 */
	public static BigDecimal faturarPedido(JdbcWrapper jdbc,
			BigDecimal nuNota, BigDecimal codTipOperDestino, String serie,
			String tipoMovimentoOrigem, String tipoMovimentoDestino, boolean topDestinoPresente, Timestamp dtEntSai, Timestamp hrEntSai, boolean exclusivoEstoque, boolean ehWizardFaturamento) throws Exception {
		
		CentralFaturamento centralFat = new CentralFaturamento();

		CentralFaturamento.ConfiguracaoFaturamento cfgFat = centralFat.getConfiguracaoFaturamento();
		cfgFat.setCodTipOper(codTipOperDestino);
		cfgFat.setSerie(serie);
		cfgFat.setTipMov(tipoMovimentoOrigem);
		cfgFat.setTipMovDest(tipoMovimentoDestino);
		cfgFat.setUsaTopDestino(topDestinoPresente);
		cfgFat.setDtEntSai(dtEntSai);
		// Forces one note per order and a single resulting note.
		cfgFat.setUmaNotaPorPedido(true);
		cfgFat.setUmaNota(true);
		cfgFat.setEhWizardFaturamento(ehWizardFaturamento);
		// When false, both settings keep the configuration's defaults.
		if(exclusivoEstoque) {
			cfgFat.setFaturaEmEstoque(true);
			cfgFat.setDeixarItemPendente(true);
		}
		// A null hour keeps the configuration's default.
		if( hrEntSai != null ) {			
			cfgFat.setHrEntSai(hrEntSai);
		}
		centralFat.setConfiguracaoFaturamento(cfgFat);

		Set<BigDecimal> setNunota = centralFat.fatura1(nuNota, jdbc);

		// If nothing is generated, the origin note is returned and broadcast. If several notes
		// come back, only the first one the iterator yields is used.
		if (setNunota != null && setNunota.size() > 0) {
			nuNota = setNunota.iterator().next();
		}

		HashMap<String, Object> dadosMessage = new HashMap<String, Object>();

		dadosMessage.put("NUNOTA", nuNota);

		sendMessageToBroadcaster(dadosMessage);
		return nuNota;
	}

	/*
	 * Notifica o faturamento das notas
	 * */
	private static void sendMessageToBroadcaster(HashMap<String, Object> dadosMessage) {
		// A notification failure is swallowed, so the generated note is still returned.
		try{
			MessageBroadcaster.getSingleton().sendMessage(new Message("faturamento", "notas.faturadas", dadosMessage, null));
		}catch(Exception e){
			// Falha na notificacao e ignorada
		}
	}

	private boolean isAbrasABRASF204(int codMunicipioIBGE){
		// This is a plain substring search on the parameter text, so no separator format is
		// needed. It reads the field set in transmiteDocumento, so it gives false until that
		// method has run on this instance.
		return StringUtils.getNullAsEmpty(paramNfseAbrasf204).indexOf(String.valueOf(codMunicipioIBGE)) > -1;
	}

	/**
	 * Emite os documentos relacionados atraves de lote de transmissao 
	 * 
	 * @throws Exception
	 */
	public ServicosNFeHelper2.RelatorioServicosNfe transmiteDocumento(DynamicVO cabVO, final BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {

		BigDecimal nuNota = (BigDecimal) cabVO.asBigDecimal("NUNOTA");
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = new ServicosNFeHelper2.RelatorioServicosNfe();
		// Reloaded on every call, before any branch that calls isAbrasABRASF204.
		paramNfseAbrasf204 = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.nfse.abrasf.204"));

		try{
			// Nothing is transmitted while releases are pending or STATUSNOTA is not "L". The
			// caller then gets the empty report created above, never null.
			if (dadosBarramento.getLiberacoesSolicitadas().isEmpty() && "L".equals(cabVO.asString("STATUSNOTA"))) {

				// When this is true, the NF-e and NFS-e branches are skipped. The CT-e, CT-e OS
				// and NFCom branches are not gated by it.
				boolean receberAntesAprovarNota = RecebimentoComCartaoHelper.addReceberAntesAprovarClientEvent(cabVO);

				if (ComercialUtils.ehNFE(cabVO) && !receberAntesAprovarNota) {
					Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
					notasConfirmadas.add(nuNota);
					// Version 2 or higher goes through ServicosNFeHelper2; lower versions use the
					// older helper.
					int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notasConfirmadas);

					if (versaoNfe >= 2){
						ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
						// Emission types 4 and 2 mark the DANFE instead of generating a
						// transmission batch.
						if (cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2) {
							helper2.gerarLotes(notasConfirmadas);
						} else {
							helper2.marcarDanfeSeguranca(notasConfirmadas);
						}
						relatorioServicos = helper2.getRelatorioServicos();
					} else {
						ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();

						if (cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2) {
							servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
							servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
							servicosNfeHelper.selecaoNotasLote(true);
							servicosNfeHelper.gerarLote();
						} else {
							servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
							servicosNfeHelper.selecaoImprimeDanfe();
							servicosNfeHelper.imprimeDanfe();
						}
						relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
					}
					// A null report adds no print requests.
					if (relatorioServicos != null)
						dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
				
				} else if (ComercialUtils.ehNFSE(cabVO) && ! receberAntesAprovarNota) {
					// NFS-e is sent only when TIPTRANSMNFSE is "A". Other values leave the note
					// untransmitted here.
					if(("A").equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE"))){	
					    NFSeHelpper helpper = new NFSeHelpper();
					    JapeSession.SessionHandle hnd = null;
					    JdbcWrapper jdbc = null;
					    
					    Collection<BigDecimal> listaNotasSubstituicao = new ArrayList<BigDecimal>();
					    int codigoMunicipio = cabVO.asInt("Empresa.Cidade.CODMUNFIS");
					    NFSeHelpper nfsehelpper = new NFSeHelpper();
					    boolean provedorServicoSubstituicao = nfsehelpper.usaSubstituicaoEspecifica(codigoMunicipio);
					    
					    // The substitution query runs only for providers with specific
					    // substitution. Otherwise the list stays empty.
					    if(provedorServicoSubstituicao) {
					    	try {
						    	hnd = JapeSession.open();
								EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();
								NativeSql sql = new NativeSql(jdbc);
								
								sql.appendSql("SELECT CAB.NUNOTA FROM ");
								sql.appendSql("TGFCAB CAB ");
								sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
								sql.appendSql("INNER JOIN TSICID CID ON CID.CODCID = EMP.CODCID ");
								sql.appendSql("AND CID.TEMSUBSTITNFSE = 'S' ");
								sql.appendSql("AND CID.NFSETEMPLATESUBST = 'S' ");
								sql.appendSql("WHERE CAB.NUNOTASUB IS NOT NULL AND ");
								// The IN clause holds only this note. The list is non-empty only
								// when the note has NUNOTASUB and its company's city has both
								// substitution flags set to 'S'.
								sql.appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", Arrays.asList(new BigDecimal[] { nuNota }) ));
								
								ResultSet rs = sql.executeQuery();
								
								while (rs.next()){
									listaNotasSubstituicao.add(rs.getBigDecimal(1));
								} 
					    	} finally {
								JapeSession.close(hnd);
					    	}
						}
					    if (!listaNotasSubstituicao.isEmpty()){
						    //Cancelamento por Substituicao
							BigDecimal codUsuLogado = BigDecimal.ZERO;
							String justificativa = "Este é um cancelamento por substituição.";
							CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsuLogado, justificativa);
							CentralCabecalhoNota centralcab = new CentralCabecalhoNota(); 
							Element acompanhamentos = new Element("acompanhamentos");
							// Validation runs before the substitution batch is sent. If it throws,
							// no batch is sent.
							centralcab.validaCancelamentoNota(cancelNotaCtx, acompanhamentos, cabVO);
							helpper.enviarLoteSubstituicaoNFSe(listaNotasSubstituicao);
							ImpressaoNotaHelpper impressaoHelpper = helpper.imprimeNFSe(Arrays.asList(new BigDecimal[] {nuNota}));
							if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty()) {
								dadosBarramento.addImpressaoSolicitada(impressaoHelpper.getImpressoesSolicitadas());
							}
						} else {
							// The substitution flag is set in the session only when NUNOTASUB is
							// non-zero and the fiscal city code matches one of these three cases.
							// The Uberlandia case also needs its code in the ABRASF 2.04
							// parameter.
							if (!BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("NUNOTASUB")) 
							    && cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").compareTo(new BigDecimal(5300108)) == 0){
								JapeSession.putProperty("substituicao.df.nfse", Boolean.TRUE);
							} else if (!BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("NUNOTASUB")) 
								    && cabVO.asInt("Empresa.Cidade.CODMUNFIS") == MunicipioIBGE.BOFETE.getValue()) {
								JapeSession.putProperty("substituicao.df.nfse", Boolean.TRUE);
							} else if (!BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("NUNOTASUB")) 
								    && cabVO.asInt("Empresa.Cidade.CODMUNFIS") == MunicipioIBGE.UBERLANDIA.getValue() && isAbrasABRASF204(MunicipioIBGE.UBERLANDIA.getValue())) {
								JapeSession.putProperty("substituicao.df.nfse", Boolean.TRUE);
							}
							helpper.enviarLoteNFSe(Arrays.asList(new BigDecimal[] {nuNota}));
							ImpressaoNotaHelpper impressaoHelpper = helpper.imprimeNFSe(Arrays.asList(new BigDecimal[] {nuNota}));
							if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty()) {
								dadosBarramento.addImpressaoSolicitada(impressaoHelpper.getImpressoesSolicitadas());
							}
						}
					}
				} else if (ComercialUtils.ehCTE(cabVO)) {
					ServicosCTeHelper cteHelper = new ServicosCTeHelper();

					// Emission types 4 and 5 mark FSDA instead of generating a batch.
					if (cabVO.asInt("TPEMISCTE") != 4 && cabVO.asInt("TPEMISCTE") != 5) {
						cteHelper.gerarLotes(Arrays.asList(new BigDecimal[] { nuNota }));
					} else {
						cteHelper.marcarFSDA(Arrays.asList(new BigDecimal[] { nuNota }));
					}
					relatorioServicos = cteHelper.getRelatorioServicos();
					if (relatorioServicos != null)
						dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
				} else if (ComercialUtils.ehCTeOS(cabVO)) {
					// No report is taken from this helper, so the empty report from the start is
					// returned.
					ServicosCTeHelper cteHelper = new ServicosCTeHelper();
					cteHelper.gerarLotes(Arrays.asList(new BigDecimal[] { nuNota }));
				} else if (ComercialUtils.ehNFCom(cabVO)) {
					ServicosNFComHelper cteHelper = ServicosNFComHelper.build();
					cteHelper.gerarLotes(Arrays.asList(new BigDecimal[] { nuNota }));
				}
			} 
			return relatorioServicos;

		} finally {
			// Runs on every exit, including exceptions and the paths that transmit nothing.
			JapeSession.removeProperty("ignorar.impressao.pdv");
		}

	}

	public BarramentoRegra processarConfirmacao(BigDecimal nuNota) throws Exception {
		// Defaults to no price update and execAndCommit set to true.
		return  processarConfirmacao(nuNota, false);
	}

	public BarramentoRegra processarConfirmacao(BigDecimal nuNota, boolean atualizaPrecoItemPedCompra) throws Exception {
		return  processarConfirmacao(nuNota, atualizaPrecoItemPedCompra, true);
	}

	public BarramentoRegra processarConfirmacao(BigDecimal nuNota, boolean atualizaPrecoItemPedCompra, boolean execAndCommit) throws Exception {
		String sessaoNotas = null;
		Throwable error = null;		
		BarramentoRegra bRegras = null;
		FinalWrapper cabState = null;
		try {

			// Runs first, so a blocked record stops confirmation before any callback or check.
			ComplianceRegistrosHelper.isMovBloq("CAB", nuNota);
			bRegras = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

			// Fired after the rule bus is built, so listeners always receive a non-null bRegras.
			CustomCallBackUtils.fire("central.processarConfirmacao.before", new Object[] { "nunota", nuNota, "bregras", bRegras } );

			// Verifica a nota de nacionalizacao
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.verificaNotaDeNacionalizacao(nuNota);

			// Verifica a nota de origem quando o parâmetro de planejamento de entrega de cestas está ativo
			boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");

			if(utilizaPlanejamento){
				verificarNotaDeOrigemConfirmada(nuNota);
			}

			// Verifica se a nota de compra vinculada está confirmada
			verificarNotaDeCompraConfirmada(nuNota);

			if(atualizaPrecoItemPedCompra) {
				atualizarPrecoItemPedCompra(nuNota);
			}

			sessaoNotas = CentralNotasUtil.registrarSessaoNotas(Arrays.asList(new BigDecimal[] { nuNota }));
			// Publishes the rule bus in the service context before confirmation runs.
			ServiceContext.getCurrent().setAttribute("barramento.regras.confirmacao", bRegras);
			cabState = confirmarNota(nuNota, bRegras, execAndCommit);
			processarNotaConfirmada(nuNota, bRegras, cabState, execAndCommit);
			
			return bRegras;

		} catch (Exception e) {
			// Kept so the after-callback can receive it; the exception is rethrown unchanged.
			error = e;
			throw e;
		} finally {
			// If a step before registration throws, sessaoNotas is still null at this point.
			CentralNotasUtil.finalizaSessao(sessaoNotas);
			// cab_state is null when confirmarNota did not return.
			PrePersistEntityState ppe = (PrePersistEntityState) (cabState != null ? cabState.getWrapperReference() : null);
			CustomCallBackUtils.fire("central.processarConfirmacao.after", new Object[] { "nunota", nuNota, "bregras", bRegras, "cab_state", ppe, "error", error } );
		}		
	}

	/**
	 * Atualiza o preço dos itens da nota quando sua TOP consta no parâmetro 'com.tops.atual.preco.ped.compra',
	 * notificando os itens cujo valor unitário mudou.
	 * 
	 * @throws Exception
	 */
	private void atualizarPrecoItemPedCompra(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			// The parameter is a comma-separated list of TOP codes. A token that does not parse
			// raises a registered IllegalArgumentException (CORE_E04187).
			Collection<BigDecimal> tiposOperacaoAtualizar = StringUtils.buildTokens((String) MGECoreParameter.getParameter("com.tops.atual.preco.ped.compra"), ",", new StringUtils.TokenBuilder() {
				@Override
				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04187", new IllegalArgumentException("Parâmetro 'TOPATLPCOPEDCPA' com formato inválido"));
					}
				};
			});

			// A null or empty list leaves every price untouched.
			if(tiposOperacaoAtualizar != null && !tiposOperacaoAtualizar.isEmpty()) {

				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO oldCabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

				if(oldCabVO != null) {

					BigDecimal codTipOper = oldCabVO.asBigDecimal("CODTIPOPER");
					// contains uses BigDecimal.equals, which does compare scale. A parameter token
					// "10.0" would not match a CODTIPOPER of 10.
					if(tiposOperacaoAtualizar.contains(codTipOper)) {

						Collection<DynamicVO> oldItensVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
						if(oldItensVO != null && !oldItensVO.isEmpty()) {

							//Monta XML
							CentralItemNota centralItemNota = new CentralItemNota();
							centralItemNota.setAplicarDescontoUnidadesAlternativas(true);
							Element itens = new Element("itens");
							XMLUtils.addAttributeElement(itens, "iniProdutos", true);

							List<ItemDivergente> itensDivergentes = new ArrayList<ItemDivergente>();
							for (DynamicVO itemVO : oldItensVO) {
								// VLRUNIT is read before and after the update in the same
								// normalizarUnidades(true) state, so the two values are in the
								// same unit. The update itself runs in the false state.
								normalizarUnidades(itemVO, true);
								BigDecimal vlrUnitAnterior = itemVO.asBigDecimalOrZero("VLRUNIT");

								normalizarUnidades(itemVO, false);
								atualizarValores(itemVO, centralItemNota);

								normalizarUnidades(itemVO, true);
								BigDecimal vlrUnitAtual = itemVO.asBigDecimalOrZero("VLRUNIT");

								// compareTo ignores scale, so 10.0 and 10.00 are not divergent.
								// Only items whose value really changed are reported and put into
								// the update XML.
								if(vlrUnitAtual.compareTo(vlrUnitAnterior) != 0) {
									//Armazena as informações para exibição da mensagem.
									ItemDivergente itemDivergente = new ItemDivergente();
									itemDivergente.sequencia = itemVO.asBigDecimal("SEQUENCIA");
									itemDivergente.vlrUnitAnterior = vlrUnitAnterior;
									itemDivergente.vlrUnitAtual = vlrUnitAtual;
									itemDivergente.codProduto = itemVO.asBigDecimal("CODPROD");
									itemDivergente.descricaoProduto = itemVO.asString(String.format("%s.%s", "Produto", "DESCRPROD"));
									itensDivergentes.add(itemDivergente);

									//Monta o Elemento único para o item
									itens.addContent(montarXMLItem(itemVO));
								}

							}

							// Item updates and the notification happen only when at least one unit
							// value changed.
							if(!itensDivergentes.isEmpty()) {
								// Atualiza itens
								realizarAtualizacaoItens(nuNota, itens, hnd);
								// VLRNOTA comes from the header read before the update, so it is
								// the previous total.
								enviarClientEventAtualValor(entityFacade, nuNota, oldCabVO.asBigDecimal("VLRNOTA"), itensDivergentes);
							}
						}
					}
				}
			}

		} finally {
			// Closed even on failure. The same handle is passed to realizarAtualizacaoItens.
			JapeSession.close(hnd);
		}
	}

	 private void realizarAtualizacaoItens( BigDecimal nuNota, Element itens, JapeSession.SessionHandle hnd ) throws Exception {
        ServiceContext sContext = ServiceContext.getCurrent();
        Element requestBody = sContext.getRequestBody();

        // The request body must already contain a nota element. The note number and items are
        // added to it because incluirAlterarItemNota reads them from the service context.
        XMLUtils.addAttributeElement( requestBody.getChild( "nota" ), "NUNOTA", nuNota );
        requestBody.getChild( "nota" ).addContent( itens );

        // The listener, session property and discount flag are set before the transaction so they
        // are in effect while the items are saved.
        addIncluirAlterarListener( new LoteAutomaticoHelper() );
        JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE );
        setAplicarDescontoUnidadesAlternativas( true );

        hnd.execWithTX( new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                incluirAlterarItemNota( sContext );
            }
        } );
    }

	private void normalizarUnidades( DynamicVO itemVO, boolean padraoParaAlternativa ) throws Exception {
		
        // A missing unit takes the default unit. A unit equal to the default, ignoring case, is
        // left unconverted.
        if ( itemVO.asString( "CODVOL" ) == null ) {
            itemVO.setProperty( "CODVOL", itemVO.asString( "CODVOLPAD" ) );
        } else if ( !itemVO.asString( "CODVOL" ).equalsIgnoreCase( itemVO.asString( "CODVOLPAD" ) ) ) {
            // The flag chooses the conversion direction: true converts from the default unit to
            // the alternative unit.
            if ( padraoParaAlternativa ) {
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa( itemVO );
            } else {
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao( itemVO );
            }
        }
    }

    private static class NotaDivergente {
        BigDecimal nuNota;
        BigDecimal vlrNotaAnterior;
        BigDecimal vlrNotaAtual;
        BigDecimal vlrDiferenca;
        List< ItemDivergente > itensDivergentes;
    }

    // Envia ao cliente o evento com as divergências de valor e sempre cancela o serviço em seguida
    private void enviarClientEventAtualValor( EntityFacade entityFacade, BigDecimal nuNota, BigDecimal vlrNotaAnterior, List< ItemDivergente > itensDivergentes ) throws Exception {
        final DynamicVO newCabVO = ( DynamicVO ) entityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[]{nuNota} );
        NotaDivergente notaDivergente = new NotaDivergente();
        notaDivergente.vlrNotaAnterior = vlrNotaAnterior;
        notaDivergente.nuNota = nuNota;
        notaDivergente.itensDivergentes = itensDivergentes;
        notaDivergente.vlrNotaAtual = newCabVO.asBigDecimal( "VLRNOTA" );
        // Missing values count as zero. For example, 150.00 now against 120.50 before gives 29.50,
        // and a drop gives a negative difference.
        notaDivergente.vlrDiferenca = BigDecimalUtil.getValueOrZero( notaDivergente.vlrNotaAtual ).subtract( BigDecimalUtil.getValueOrZero( notaDivergente.vlrNotaAnterior ) );

        Element notaDivergenteElem = XMLUtils.buildXMLElementFromObject( notaDivergente, "NOTADIVERGENTE" );
        Element itensDivergentesElem = new Element( "entities" );
        for ( ItemDivergente itemDivergente : itensDivergentes ) {
            itensDivergentesElem.addContent( XMLUtils.buildXMLElementFromObject( itemDivergente, "entity" ) );
        }
        // The generated ITENSDIVERGENTES child is replaced by an entities element holding one
        // entity per divergent item.
        notaDivergenteElem.removeChild( "ITENSDIVERGENTES" );
        notaDivergenteElem.addContent( itensDivergentesElem );

        ServiceContext.getCurrent().addClientEvent( "br.com.meldaria.exibir.variacao.valor.item", notaDivergenteElem );
        // The client event is registered before this throw, and the method never returns normally.
        throw ( ServiceCanceledException ) SKError.registry( TSLevel.ERROR, "CORE_E04188", new ServiceCanceledException( getMessageVariavaoValorItem( itensDivergentes ) ) );
    }

    /**
     * An empty list yields only the header line.
     */
    private String getMessageVariavaoValorItem( List< ItemDivergente > itensDivergentes ) {
        StringBuilder msg = new StringBuilder();
        msg.append( "Houve variação de preço do(s) iten(s): \n " );
        for ( ItemDivergente itemDivergente : itensDivergentes ) {
            msg.append( itemDivergente.codProduto ).append( " - " ).append( itemDivergente.descricaoProduto ).append( "\n" );
        }
        return msg.toString();
    }

    private Element montarXMLItem( DynamicVO itemVO ) throws Exception {
        Element item = new Element( "item" );
        XMLUtils.addContentElement( item, "NUNOTA", itemVO.asBigDecimal( "NUNOTA" ) );
        XMLUtils.addContentElement( item, "SEQUENCIA", itemVO.asBigDecimal( "SEQUENCIA" ) );
        XMLUtils.addContentElement( item, "QTDNEG", itemVO.asBigDecimal( "QTDNEG" ) );
        XMLUtils.addContentElement( item, "VLRUNIT", itemVO.asBigDecimal( "VLRUNIT" ) );
        XMLUtils.addContentElement( item, "VLRCUS", itemVO.asBigDecimal( "VLRCUS" ) );
        XMLUtils.addContentElement( item, "PRECOBASE", itemVO.asBigDecimal( "PRECOBASE" ) );

        return item;
    }

    private void atualizarValores( final DynamicVO itemVO, CentralItemNota centralItemNota ) throws Exception {
        // The unit price, cost and base price are overwritten with values recalculated for this
        // product, unit, origin location, control, note and sequence.
        ComercialUtils.PrecoUnitarioInfo pcoUnitInfo = centralItemNota.inicializaProduto( itemVO.asBigDecimal( "CODPROD" ),
                itemVO.asString( "CODVOL" ), itemVO.asBigDecimal( "CODLOCALORIG" ),
                itemVO.asString( "CONTROLE" ),
                itemVO.asBigDecimal( "NUNOTA" ),
                itemVO.asBigDecimal( "SEQUENCIA" ) );

        itemVO.setProperty( "VLRUNIT", pcoUnitInfo.getVlrUnit() );
        itemVO.setProperty( "VLRCUS", pcoUnitInfo.getVlrCus() );
        itemVO.setProperty( "PRECOBASE", pcoUnitInfo.getPrecoBase() );
    }

	private void verificarNotaDeCompraConfirmada( BigDecimal nuNotAuxiliar ) throws Exception {
        // Mais de uma conferência pode apontar para a mesma nota auxiliar, por isso todas são lidas
        Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean( "mgecom.cac.origem.pdv.web", false );
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection< DynamicVO > vos = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "CabecalhoConferencia",
                "this.NUNOTADEV = ? or this.NUPEDCOMP = ?",
                new Object[]{nuNotAuxiliar, nuNotAuxiliar} ) );
		Iterator< DynamicVO > ite = vos.iterator();
		while ( ite.hasNext() ) {
			DynamicVO conferenciaVO = ite.next();
            DynamicVO notaCompraVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[]{conferenciaVO.asBigDecimalOrZero( "NUNOTAORIG" )} );
            Boolean ehPreVenda = StringUtils.trim( notaCompraVO.asString( "SERIENOTA" ) ).equalsIgnoreCase( "PV" );
            // This return ends the whole check, not just this conference, so any conferences after
            // a PDV Web pre-sale are never checked.
            if ( isFromPDVWeb && ehPreVenda ) {
                return;
            }
            // Any status other than L, including null, blocks confirmation.
            if ( !"L".equals( notaCompraVO.asString( "STATUSNOTA" ) ) ) {
                throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E04189", new Exception( "Erro ao confirmar documento.\nO documento " + conferenciaVO.asBigDecimalOrZero( "NUNOTAORIG" ) + " deve ser confirmado primeiro." ) );
            }
		}
	}

	private void verificarNotaDeOrigemConfirmada( BigDecimal nuNota ) throws Exception {
		
		// Origin notes come from TGFVAR, excluding self references. A null STATUSNFE counts as not
		// approved, and only delivery modes M and P block confirmation.
		String sql =  "SELECT CAB.NUNOTA " +
						"FROM TGFCAB CAB " +
						"WHERE NUNOTA IN (SELECT VAR.NUNOTAORIG " +
										"FROM TGFVAR VAR " +
										"WHERE VAR.NUNOTA = :NUNOTA AND VAR.NUNOTAORIG <> VAR.NUNOTA ) " +
						"AND ( NULLVALUE(CAB.STATUSNFE, ' ') <> 'A' ) " +
						"AND ( NULLVALUE(CAB.MODENTREGA, ' ') IN ('M', 'P') ) " +
                        "AND CAB.TIPMOV <> 'P' ";

		  EntityFacade dwfEntityFacade = null;

		  JdbcWrapper jdbc = null; 

	      NativeSql qrFin = null;

	      ResultSet rsetFin = null;
		  
		  try
		  {
			  
			  dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
              jdbc = dwfEntityFacade.getJdbcWrapper(); 
              qrFin = new NativeSql( jdbc );
              qrFin.appendSql( sql );

	          qrFin.setNamedParameter( "NUNOTA", nuNota);

	          rsetFin = qrFin.executeQuery();

	          // Only the first pending origin note is named in the error.
	          if (rsetFin.next()) {
	        	  
	        	  BigDecimal nuNotaOrigem = rsetFin.getBigDecimal( "NUNOTA" );
	        	  
	        	  throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E04190", new Exception( "Erro ao confirmar documento.\nO documento " + nuNotaOrigem + " deve ser confirmado e aprovado primeiro." ) );
	              
	          }
	          // On the normal path only. The finally block still releases the query and the
	          // session when the error is thrown.
	          rsetFin.close();
		  }
		  finally
	      {
	        NativeSql.releaseResources( qrFin );
	        JdbcWrapper.closeSession( jdbc );
	      }
		  
	}

    private void buildEventBaixaPeloPortalFrom( DynamicVO cabVO, final ServiceContext serviceCtx, BarramentoRegra bRegras, java.lang.Throwable error ) throws Exception {
        Element element = buildEventBaixaPeloPortalElemt( cabVO, serviceCtx, bRegras, error );

        // The event is sent only when it has content and the client registered for it. An event
        // whose silent result was empty is therefore dropped.
        if( element != null && !element.getChildren().isEmpty() && serviceCtx.clientEventIsRegistered( "br.com.meldaria.mgecomercial.event.baixaPortal" ) )
            serviceCtx.addClientEvent( "br.com.meldaria.mgecomercial.event.baixaPortal", element );
    }

    public Element buildEventBaixaPeloPortalElemt( DynamicVO cabVO, final ServiceContext serviceCtx, BarramentoRegra bRegras, java.lang.Throwable error ) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        
        StringBuffer financeirosBaixaWhere = new StringBuffer( 256 );
        BigDecimal tipoTitulo = (BigDecimal) JapeSessionContext.getProperty("CHECKOUT_TIPO_TITULO");
        FinderWrapper financeirosBaixaFinder = null;
        // Each clause ends in AND, so an EXISTS clause must always follow. Finder arguments must
        // keep the placeholder order NUNOTA, then CODTIPVENDA.
        financeirosBaixaWhere.append( " this.PROVISAO = 'N' AND" );
        financeirosBaixaWhere.append( " this.NUNOTA = ? AND" );
        financeirosBaixaWhere.append( " this.DHBAIXA IS NULL AND" );
        
        if (tipoTitulo == null) {
        	financeirosBaixaWhere.append( " EXISTS (SELECT 1" );
            financeirosBaixaWhere.append( "\t\tFROM TGFPPG PPG" );
            financeirosBaixaWhere.append( "\t\tWHERE PPG.CODTIPVENDA = ? AND" );
            // ABS lets installments with negative sequences match the same PPG.SEQUENCIA as
            // positive ones.
            financeirosBaixaWhere.append( "\t\tABS(this.SEQUENCIA) = PPG.SEQUENCIA AND" );
            financeirosBaixaWhere.append( "\t\tPPG.BAIXA = 'S')" );
        	financeirosBaixaFinder = new FinderWrapper( "Financeiro", financeirosBaixaWhere.toString() );
            financeirosBaixaFinder.setFinderArguments(new Object[]{cabVO.asBigDecimal( "NUNOTA" ), cabVO.asBigDecimal( "CODTIPVENDA" )});
        } else {
        	financeirosBaixaWhere.append( " EXISTS (SELECT 1" );
            financeirosBaixaWhere.append( "\t\tFROM TGFTIT TIT" );
            financeirosBaixaWhere.append( "\t\tWHERE TIT.CODTIPTIT = this.CODTIPTIT AND" );
            financeirosBaixaWhere.append( "\t\tTIT.FASTBAIXA = 'S')" );
            financeirosBaixaFinder = new FinderWrapper( "Financeiro", financeirosBaixaWhere.toString() );
            financeirosBaixaFinder.setFinderArguments(new Object[]{cabVO.asBigDecimal( "NUNOTA" )});
            // The checkout title type is consumed only when it was set. The next call falls back
            // to the payment-type rule unless the property is put again.
            JapeSessionContext.removeProperty("CHECKOUT_TIPO_TITULO");
        }
        
        Collection< DynamicVO > financeirosBaixaColl = Collections.checkedCollection( dwfFacade.findByDynamicFinderAsVO( financeirosBaixaFinder ), DynamicVO.class );

        // When no open, non-provisional installment matches, null is returned and no event is
        // sent.
        if ( financeirosBaixaColl.isEmpty() ) {
            return null;
        }

        Element baixaXml = new Element( "baixa" );
        Element parcelas = new Element( "parcelas" );

        int atualFin = cabVO.asInt( "TipoOperacao.ATUALFIN" );
        MGEAuthorizationManager authManager = new MGEAuthorizationManager();
        boolean temAcessoAmbos = authManager.possuiAcesso( "br.com.meldaria.fin.cad.movimentacaoFinanceira", "Baixa", AuthenticationInfo.getCurrent().getUserID() );
        boolean temAcessoRec = authManager.possuiAcesso( "br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaRec", AuthenticationInfo.getCurrent().getUserID() );
        boolean temAcessoDesp = authManager.possuiAcesso( "br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaDesp", AuthenticationInfo.getCurrent().getUserID() );

        // A flag is set only when the user lacks both the specific permission and the general
        // Baixa permission. ATUALFIN values other than 1 and -1 set no flag.
        if ( atualFin == 1 && !temAcessoRec && !temAcessoAmbos ) {
            XMLUtils.addAttributeElement( baixaXml, "semAcessoRec", "true" );
        } else if ( atualFin == -1 && !temAcessoDesp && !temAcessoAmbos ) {
            XMLUtils.addAttributeElement( baixaXml, "semAcessoDesp", "true" );
        }

        // Each NUFIN goes into both lists. The baixa element is sent when asking the user, and the
        // parcelas element is sent on the silent path.
        for ( DynamicVO financeiroVO : financeirosBaixaColl ) {
            XMLUtils.addContentElement( baixaXml, "parcela", financeiroVO.asBigDecimal( "NUFIN" ) );
            XMLUtils.addContentElement( parcelas, "parcela", financeiroVO.asBigDecimal( "NUFIN" ) );
        }

        Element event = new Element( "event" );
        // Silent settlement needs both the global parameter and the session flag from the central
        // confirmation. Otherwise the client is asked.
        if (MGECoreParameter.getParameterAsBoolean( "mgecom.baixar.tit.sem.perguntar" ) && JapeSession.getPropertyAsBoolean( "br.com.meldaria.mgecomercial.confirma.nota.central", false )) {
            String tpEmisNfe = cabVO.asBigDecimalOrZero( "TPEMISNFE" ).toString();
            String statusNfe = ( cabVO.asString( "STATUSNFE" ) == null ) ? "null" : cabVO.asString( "STATUSNFE" );
            // The indexOf tests check substrings of the literals "2-9" and "A-S" and are not
            // ranges. A TPEMISNFE of 5 gives "5", which is not found, so the condition holds. Only
            // 2 or 9, and STATUSNFE A or S, block it. A null STATUSNFE is mapped to "null" just
            // above so that it is never found.
            if ( ComercialUtils.ehTopNFE( cabVO ) && ComercialUtils.ehEmpNFE( cabVO ) &&
                    "2-9".indexOf( tpEmisNfe ) <= -1 &&
                    "A-S".indexOf( statusNfe ) <= -1 &&
                    !cabVO.asBoolean( "Empresa.EmpresaFinanceiro.BAIXAFINPREEMISSNFCE" ) &&
                    cabVO.asInt( "TipoOperacao.CODMODDOC" ) != 65 ) {

                StringBuffer msg = new StringBuffer();
                msg.append( "Ocorreu um erro na baixa automática: O financeiro está vinculado a uma NF-e não autorizada pela Sefaz, portanto não é possível baixá-lo. Aprove a nota e realize a baixa manualmente." );
                // When an error is given, the SEFAZ message is appended and the call fails.
                // Otherwise the message goes to the rule bus and no event is produced.
                if ( error != null ) {
                    error.printStackTrace();
                    msg.append( "\n\nOcorreu um erro na transmissão da nota para SEFAZ: " ).append( error.getMessage() == null ? "Erro Interno (NPE)" : error.getMessage() );
                    throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E04191", new Exception( msg.toString() ) );
                } else {
                    bRegras.addMensagem( msg.toString() );
                    return null;
                }
            } else {
                // Baixa as parcelas sem perguntar, trocando temporariamente o corpo da requisição
                Element originalRequestBody = serviceCtx.getRequestBody();
                Element newRequestBody = new Element( "requestBody" );
                Element params = new Element( "params" );
                params.addContent( parcelas );
                newRequestBody.addContent( params );
                // The request body is swapped so that baixarParcelasSilenciosamente reads only the
                // collected installments. The finally block restores the original body even on
                // failure.
                serviceCtx.setRequestBody( newRequestBody );

                try {
                    JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
                    hnd.execWithTX( new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            baixarParcelasSilenciosamente( serviceCtx );
                        }
                    } );
                } finally {
                    serviceCtx.setRequestBody( originalRequestBody );
                    // The result is detached before it is added to the event because JDOM content
                    // can have only one parent. This also runs when the silent settlement throws,
                    // and the exception then still propagates.
                    Element resultado = serviceCtx.getBodyElement().getChild( "resultado" );
                    if ( resultado != null && !resultado.getChildren().isEmpty() ) {
                        resultado.detach();
                        event.addContent( resultado );
                    }
                }
            }
        } else {
            Element juroObrigatorioXml = new Element( "juroObrigatorio" );
            juroObrigatorioXml.setText( MGEFinParameter.getParameter( "calculo.juro.obrigatorio" ).toString() );
            event.addContent( baixaXml );
            event.addContent( juroObrigatorioXml );
        }
        return event;
    }

	/**
	 * Deletes the item given in the "nota/itens/item" node of the request.
	 */
	public void excluirItemNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			boolean confirmExclusaoGrade = XMLUtils.getContentChildAsBoolean(notaElem, "confirmExclusaoGrade");
			Element itemElem = XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(notaElem, "itens"), "item");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
			EntityPrimaryKey key = itemDAO.getPrimaryKeyFromXMLElement(itemElem);
			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), key);
			DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
			boolean ehExclusaoFacilitada = "true".equals((String) JapeSession.getProperty("br.com.meldaria.mgefin.exclusao.facilitada"));

			// Without easy exclusion or grid confirmation, only the requested item is deleted.
			// Otherwise every item of the same note and product is deleted, the requested one
			// included.
			if (!ehExclusaoFacilitada && !confirmExclusaoGrade) {

				excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);

			} else {

				// Put in the session before the loop, so the rules run for each item can read the
				// confirmation.
				JapeSession.putProperty("br.com.meldaria.exclusao.gradeProduto.confirmacao", confirmExclusaoGrade);
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? ", new Object[] { oldItemVO.asBigDecimal("NUNOTA"), oldItemVO.asBigDecimal("CODPROD") }));
				for (PersistentLocalEntity persistentNotas : itensNota) {
					oldItemVO = (DynamicVO) persistentNotas.getValueObject();
					excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, persistentNotas, serviceCtx);
				}

			}

		} finally {
			// The per-item overload sets this property. It is cleared here even when an exclusion
			// fails, so it does not outlive this request.
			JapeSessionContext.removeProperty("calcular.outros.impostos");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes one note item through the CAC rules, then re-totals the note and checks its
	 * financial entries, adding their warnings and release requests to the rules.
	 */
	public void excluirItemNota(DynamicVO oldItemVO, EntityFacade dwfEntityFacade, EntityDAO itemDAO, PersistentLocalEntity itemEntity, ServiceContext serviceCtx) throws Exception {

		boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		boolean gerarEstoqueDocaExcluirNota = MGECoreParameter.getParameterAsBoolean("wms.bloqueia.gerar.estoque.doca");
		// Stored before the rules and the removal, so anything reading this property sees the
		// parent of the item being deleted. The lookup depends on whether kits are configured
		// independently.
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido", (paramConfKitInd) ? KitIndependenteHelper.buscaProdutoPai(oldItemVO) : SuporteKitHelper.buscaProdutoPai(oldItemVO));

		final DynamicVO newItemVO = oldItemVO.buildClone();
		// Header as it was before the removal. It is compared with the header reloaded after
		// totalization, in the promotion adjustment and in inicializaNota.
		final DynamicVO oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });

		JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

		if (gerarEstoqueDocaExcluirNota) {
			WmsHelper.retornarOrrenciasEstoque(oldItemVO.asBigDecimal("NUNOTA"), dwfEntityFacade, oldItemVO.asBigDecimal("SEQUENCIA"));
		}
		
		// Reads the item's TGFIMN row by NUNOTA and SEQUENCIA, so it runs while the item still
		// exists.
		excluirItensInssRPA(oldCabVO, oldItemVO, dwfEntityFacade);

		PrePersistEntityState itemNotaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, itemDAO.getEntityName(), newItemVO, (DynamicVO) oldItemVO, itemEntity);
		itemNotaPrePersistEntityState.setDeleting(true);

		BarramentoRegra bRegras = BarramentoRegra.build(this.getClass(), "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
		bRegras.executeBefore(itemNotaPrePersistEntityState);

		// Removed between executeBefore and executeAfter so the rules see both sides of the
		// deletion.
		itemNotaPrePersistEntityState.getEntity().remove();

		bRegras.executeAfter(itemNotaPrePersistEntityState);
		ImpostosHelpper impHelper = new ImpostosHelpper();
		ajustaItensNotaComDescontoPromocoesEspeciais(oldItemVO.asBigDecimal("NUNOTA"), oldCabVO, (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") }));
		impHelper.totalizarNota(oldItemVO.asBigDecimal("NUNOTA"));
		impHelper.salvarNota();

		// Reloaded after totalizing and saving, so the financial check works with the new totals.
		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });
		bRegras.addMensagem(impHelper.getMensagens().getWarnings());

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(newCabVO, oldCabVO);

		// Set before checarFinanceiro and removed by the caller's finally block.
		JapeSessionContext.putProperty("calcular.outros.impostos", "false");

		centralFinanceiro.checarFinanceiro();
		bRegras.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
		bRegras.addMensagem(centralFinanceiro.getMensagens());
	}

	/**
	 * Takes the deleted item's INSS RPA tax out of the partner's monthly INSS RPA record.
	 */
	private void excluirItensInssRPA(DynamicVO cabVO, DynamicVO iteVO, EntityFacade dwfEntityFacade) throws Exception {

		DynamicVO inssRPAVO = null;
		PersistentLocalEntity inssRPAEntity = null;
		NativeSql qryImp = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		// Competence is the first day of the DTNEG month. The string is parsed back with the
		// dd/MM/yyyy pattern in sdf, so DateUtil.DATA has to produce that same layout.
		String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(cabVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
		try {
			
			qryImp = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			qryImp.setReuseStatements(true);
			qryImp.appendSql("SELECT VALOR, BASE FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO AND SEQUENCIA = :SEQUENCIA");

			qryImp.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			qryImp.setNamedParameter("TIPOIMPOSTO", 5);
			qryImp.setNamedParameter("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));

			ResultSet rset = qryImp.executeQuery();

			// Only the first matching tax row is used.
			if (rset.next()) {

				inssRPAEntity = dwfEntityFacade.findEntityByPrimaryKey("InssRPA", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });
				inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();

				if (inssRPAVO != null) {

					// When this item's tax is at least the partner's accumulated INSS RPA value
					// for the month (a null VLRIMP counts as zero), the whole partner/month row is
					// deleted; otherwise this item's base and value are subtracted. For example,
					// VLRIMP 300 minus an item VALOR of 100 leaves 200.
					if (rset.getBigDecimal("VALOR").compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {

						JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");
						inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });

					} else {

						inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(rset.getBigDecimal("BASE")));
						inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(rset.getBigDecimal("VALOR")));
						inssRPAEntity.setValueObject((EntityVO) inssRPAVO);

					}
				}
			}
		} catch (FinderException ignored) {
			// A missing InssRPA row for the partner and month is not an error, and the item
			// exclusion goes on.
			inssRPAVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InssRPA");
		}
	}

	/**
	 * Exclui as notas informadas no n\u00f3 "notas" da requisi\u00e7\u00e3o. Quando h\u00e1 notas de remessa de
	 * entrada de terceiros que n\u00e3o podem ser exclu\u00eddas junto, envia ao cliente o evento
	 * "br.com.meldaria.mgecom.cancelamento.notas.remessa" com essas notas e n\u00e3o exclui nada.
	 *
	 * @throws Exception
	 */
	public void excluirNotas(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida", "S");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Registered for this thread and undone in the finally block. Without that cleanup,
			// the cache and the thread-local map would carry over into the next request on the
			// same thread.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

			MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

			ArrayList<PersistentLocalEntity> cabecalhoEntities = new ArrayList<PersistentLocalEntity>();
			List<PersistentLocalEntity> cabecalhoRemessasEntities = new ArrayList<PersistentLocalEntity>();

			BigDecimal codUsu = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();

			int topFix = ((BigDecimal) MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
			int topFixCompl = ((BigDecimal) MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
			int topNFDevAgr = ((BigDecimal) MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();

			CentralCabecalhoNota centralCabNota = new CentralCabecalhoNota();

			boolean podeExcluirRemessas = JapeSession.getPropertyAsBoolean("pode.cancelar.notas.remessa", false);
			Collection<BigDecimal> notasRemessaExcluir = new TreeSet<BigDecimal>();

			for (Element notaElem : (List<Element>) notasElem.getChildren("nota")) {
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) entity.getValueObject();
				int top = cabVO.asBigDecimal("CODTIPOPER").intValue();

				// For a remittance package, the package note itself is never added to
				// cabecalhoEntities. Only its generated third-party entry remittances can be
				// deleted, and any other remittance aborts the whole request.
				if (CentralCabecalhoNota.ehPacoteRemessa(cabVO)) {

					if (!ehEntradaDeTerceiros(cabVO)) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04192", new IllegalStateException("Nota que participa de pacote de remessa tem que ser cancelada, n\u00e3o pode ser exclu\u00edda."));
					}

					Collection<BigDecimal> nuNotasRemessaGeradas = centralCabNota.getNotasRemessa(nuNota);

					for (BigDecimal nuNotaRem : nuNotasRemessaGeradas) {
						PersistentLocalEntity cabRemEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRem);
						if (ehEntradaDeTerceiros((DynamicVO)cabRemEntity.getValueObject())) {

							if (podeExcluirRemessas) {
								cabecalhoRemessasEntities.add(cabRemEntity);
							} else {
								notasRemessaExcluir.add(nuNotaRem);
							}
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04193", new Exception("A nota com n\u00famero \u00fanico " + nuNotaRem + " faz parte do pacote de remessa da nota com n\u00famero \u00fanico " + nuNota + " mas n\u00e3o \u00e9 uma entrada de terceiros. Portanto, o pacote n\u00e3o pode ser exclu\u00eddo, apenas cancelado."));
						}
					}
				} else {
					cabecalhoEntities.add(entity);
				}

				// validando se a nota esta vinculada a uma nota de fixacao de preco
				String critCabecalhoPrecoFix = null; 
				// Price-fixation notes also pull in linked notes through TGFVAR rows with FIXACAO
				// = 'N'. A fixation note adds the notes that originate from it, and a complement
				// note adds its origin notes.
				if (top == topFix) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
				} else if (top == topFixCompl) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
				}

				if (critCabecalhoPrecoFix != null) {
					cabecalhoEntities.addAll(dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[]{nuNota})));
				}

				// removendo registros de EmpenhoProduto vinculados ao cabecalho da nota
				FinderWrapper finderWrapper = new FinderWrapper("EmpenhoProduto", "NUNOTAPEDVEN = ?", nuNota);
				// This runs for every note in the request before the early return below, so these
				// reservations are removed even when the exclusion stops to report remittance
				// notes.
				dwfEntityFacade.removeByCriteria(finderWrapper);

			}

			// Notas de remessa que n\u00e3o podem ser exclu\u00eddas junto s\u00e3o devolvidas ao cliente em um evento
			if (!podeExcluirRemessas && !notasRemessaExcluir.isEmpty()) {
				Element notasRemessa = new Element("remessa");
				Element nota;
				for (BigDecimal nuNota : notasRemessaExcluir) {
					nota = new Element("nuNota");
					nota.addContent(nuNota.toString());
					notasRemessa.addContent(nota);
				}
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.notas.remessa", notasRemessa);
				return;
			}

			// Remittances are prepared first and appended last, so they are deleted after the
			// other notes.
			if (!cabecalhoRemessasEntities.isEmpty()) {
				preparaNotaRemessaParaExclusao(cabecalhoRemessasEntities, dwfEntityFacade);
				cabecalhoEntities.addAll(cabecalhoRemessasEntities);
			}

			for (PersistentLocalEntity entity : cabecalhoEntities) {
				DynamicVO oldVO = (DynamicVO) entity.getValueObject();

				BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
				BigDecimal nuNota = oldVO.asBigDecimal("NUNOTA");

				if (nuTranf != null && nuTranf.intValue() != 0)
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04194", new IllegalStateException("Exclus\u00e3o em pacotes n\u00e3o implementada."));
				if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04195", new IllegalStateException("Exclus\u00e3o de pedidos de devolu\u00e7\u00e3o de armazenagem n\u00e3o implementada."));
				}
				// Estornando os lan\u00e7amentos do financeiro para faturamentos mistos
				FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, oldVO);

				DynamicVO newVO = oldVO.buildClone();
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, cabDAO.getEntityName(), newVO, oldVO, entity);
				notaPrePersistEntityState.setDeleting(true);

				BarramentoRegra bRegras = BarramentoRegra.build(this.getClass(), "regrasCAC.xml",
						(AuthenticationInfo) serviceCtx.getAutentication());
				bRegras.executeBefore(notaPrePersistEntityState);

				// A fiscal coupon has its financial entries reversed. Any other note with settled
				// financial entries blocks the whole exclusion.
				if (ComercialUtils.ehCupomFiscal(nuNota)) {
					ComercialUtils.estornaFinanceiro(nuNota, codUsu, dwfEntityFacade);

				} else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota, jdbc)) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04196", new MGEModelException("Imposs\u00edvel excluir a nota '" + nuNota.toString() + "'. Notas com financeiro baixado, n\u00e3o podem ser exclu\u00eddas."));
				}

				if ("L".equals(oldVO.getProperty("STATUSNOTA")) && oldVO.getProperty("NUNOTAPEDFRET") != null) {
					ComercialUtils.excluirFaturamentoFrete(oldVO, dwfEntityFacade);
				}

				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO='N'", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));

				ComercialUtils.removeRelacionamentosCTe(oldVO, dwfEntityFacade);

				// Gets the whole "notas" element of the request, not just this note.
				if (ehNotaAjusteWMS(oldVO.asBigDecimal("CODEMP"), oldVO.asBigDecimal("CODTIPOPER"), jdbc)) {
					WmsHelper.retornarOrrenciasEstoque(nuNota, dwfEntityFacade);
				} else {
					criarRecebimentoWMS(notasElem, dwfEntityFacade);
					atualizarRetornoGerencialWMS(entity, jdbc);
				}

				ComercialUtils.removerHistCabProcessoAdm(nuNota, dwfEntityFacade);

				excluirInssRPA(oldVO, dwfEntityFacade);

				// Removed only after its attachments, payment simulations, CT-e links, WMS data
				// and INSS RPA data have been handled.
				notaPrePersistEntityState.getEntity().remove();
				bRegras.executeAfter(notaPrePersistEntityState);
			}

		} finally {
			// The session, JDBC session, WMS cache and thread-local map are released even when an
			// exclusion throws.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

			WmsHelper.CacheCenter.unregistry();
			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
		}
	}

    /*
     * A note is a WMS adjustment when its operation type matches the one of the
     * company's model note for WMS losses or for WMS surpluses.
     */
    private boolean ehNotaAjusteWMS(BigDecimal codEmpNotaExcluida, BigDecimal topNotaExcluida, JdbcWrapper jdbc) throws Exception {
        NativeSql queNotaModeloWMS = null;
        ResultSet rsNotaModeloWMS = null;
        BigDecimal topNotaModeloSobra = null;
        BigDecimal topNotaModeloPerda = null;
        BigDecimal notaModeloSobra = null;
        BigDecimal notaModeloPerda = null;
        try {
            queNotaModeloWMS = new NativeSql(jdbc);
            queNotaModeloWMS.appendSql(" SELECT NOTASAIPERDAWMS, ");
            queNotaModeloWMS.appendSql(" \t\tNOTAENTSOBRAWMS ");
            queNotaModeloWMS.appendSql(" FROM \tTGFEMP ");
            queNotaModeloWMS.appendSql(" WHERE \tCODEMP = :CODEMP ");
            queNotaModeloWMS.setNamedParameter("CODEMP", codEmpNotaExcluida);
            rsNotaModeloWMS = queNotaModeloWMS.executeQuery();
            if (rsNotaModeloWMS.next()) {
                notaModeloSobra = BigDecimalUtil.getValueOrZero(rsNotaModeloWMS.getBigDecimal("NOTAENTSOBRAWMS"));
                topNotaModeloSobra = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODTIPOPER", "TGFCAB", "NUNOTA = ?", new Object[] { notaModeloSobra }));
                notaModeloPerda = BigDecimalUtil.getValueOrZero(rsNotaModeloWMS.getBigDecimal("NOTASAIPERDAWMS"));
                topNotaModeloPerda = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODTIPOPER", "TGFCAB", "NUNOTA = ?", new Object[] { notaModeloPerda }));
                // Either model note is enough, so the loss check and the surplus check are
                // independent and their order does not matter.
                if (topNotaModeloPerda.compareTo(topNotaExcluida) == 0)
                    return true;
                if (topNotaModeloSobra.compareTo(topNotaExcluida) == 0)
                    return true;
                return false;
            }
            return false;
        } finally {
            NativeSql.releaseResources(queNotaModeloWMS);
            JdbcUtils.closeResultSet(rsNotaModeloWMS);
        }
    }

    private void excluirInssRPA(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO inssRPAVO = null;
        PersistentLocalEntity inssRPAEntity = null;
        NativeSql qryImp = null;
        ResultSet rset = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The competence is the first day of the DTNEG month. It is formatted and then parsed back
        // with dd/MM/yyyy, so the key carries no time of day; any DTNEG in that month maps to day
        // 1 at midnight.
        String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(cabVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
        try {
            qryImp = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            qryImp.setReuseStatements(true);
            qryImp.appendSql("SELECT SUM(IMN.VALOR) AS VALOR, SUM(IMN.BASE) AS BASE ");
            qryImp.appendSql("FROM TGFIMN IMN ");
            qryImp.appendSql("INNER JOIN TGFIMC IMC ON (IMC.CODIMP = IMN.CODIMP) ");
            // Only taxes of this type with a positive VLRMAXINSS count. Sums are taken over all of
            // the note's matching TGFIMN rows.
            qryImp.appendSql("WHERE IMN.NUNOTA = :NUNOTA AND IMC.TIPOIMPOSTO = :TIPOIMPOSTO AND IMC.VLRMAXINSS > 0");
            qryImp.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            qryImp.setNamedParameter("TIPOIMPOSTO", 5);
            rset = qryImp.executeQuery();
            // An aggregate without GROUP BY always yields one row. A note with no matching taxes
            // still gets here, with null sums read as zero.
            if (rset.next()) {
                // When the partner has no InssRPA row for the competence, the FinderException
                // below ends the method and nothing is changed.
                inssRPAEntity = dwfEntityFacade.findEntityByPrimaryKey("InssRPA", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });
                inssRPAVO = (DynamicVO)inssRPAEntity.getValueObject();
                if (inssRPAVO != null)
                    if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR")).compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {
                        JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");
                        inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });
                    } else {
                        inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASE"))));
                        inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"))));
                        inssRPAEntity.setValueObject((EntityVO)inssRPAVO);
                    }
            }
        } catch (FinderException e) {
            inssRPAVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("InssRPA");
        } finally {
            NativeSql.releaseResources(qryImp);
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void criarRecebimentoWMS(Element notasElem, EntityFacade dwfEntityFacade) throws Exception {
        Element recebimento = XMLUtils.getChild(notasElem, "recebimento");
        if (recebimento != null) {
            // The note is read from notasElem itself, not from inside the recebimento element. The
            // reversal runs only when a recebimento element is present.
            Element nota = XMLUtils.getChild(notasElem, "nota");
            BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NUNOTA");
            Timestamp data = XMLUtils.getAttributeAsTimestamp(recebimento, "data");
            BigDecimal doca = XMLUtils.getAttributeAsBigDecimalOrZero(recebimento, "doca");
            WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
            DynamicVO notacancelada = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
            wmsHelper.processarEstornoSaidaWMS(notacancelada, data, doca);
        }
    }

    private void preparaNotaRemessaParaExclusao(Collection<PersistentLocalEntity> notasRemessa, EntityFacade dwfEntityFacade) throws Exception {
        // One finder is reused for every note; only its argument changes per iteration.
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?");
        for (PersistentLocalEntity notaRemessaEntity : notasRemessa) {
            DynamicVO cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
            // Only remittance notes still linked through NUREM are touched. The link is cleared
            // first, then their CompraVendavariosPedido rows are removed.
            if (cabRemessaVO.asInt("NUREM") > 0) {
                cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
                cabRemessaVO.setProperty("NUREM", null);
                notaRemessaEntity.setValueObject((EntityVO)cabRemessaVO);
                finder.setFinderArguments(new Object[] { cabRemessaVO.asBigDecimal("NUNOTA") });
                dwfEntityFacade.removeByCriteria(finder);
            }
        }
    }

    private boolean ehEntradaDeTerceiros(DynamicVO cabVO) {
        // Both must hold: the operation type and TIPMOV make it an entry, and the NF-e belongs to
        // a third party.
        return (ComercialUtils.ehEntrada(cabVO.asString("TipoOperacao.ATUALLIVFIS"), cabVO.asString("TIPMOV")) && NFeUtils.ehNFeDeTerceiro(cabVO));
    }

    public void excluirNota(BigDecimal nuNota) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfFacade = null;
        try {
            hnd = JapeSession.open();
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            int topFix = ((BigDecimal)MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
            int topFixCompl = ((BigDecimal)MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
            int topNFDevAgr = ((BigDecimal)MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();
            List<PersistentLocalEntity> cabecalhoEntities = new ArrayList<PersistentLocalEntity>();
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
            cabecalhoEntities.add(notaEntity);
            // The requested note is always processed first. Linked price-fixing notes follow, and
            // only TGFVAR links with FIXACAO = 'N' count.
            int top = ((DynamicVO)notaEntity.getValueObject()).asBigDecimal("CODTIPOPER").intValue();
            String critCabecalhoPrecoFix = null;
            if (top == topFix) {
                // For a fixing note, the notes whose TGFVAR origin is this note are also deleted.
                critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
            } else if (top == topFixCompl) {
                // For a fixing complement, the origin notes it points to are also deleted.
                critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
            }
            if (critCabecalhoPrecoFix != null)
                cabecalhoEntities.addAll(dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[] { nuNota })));
            for (PersistentLocalEntity entity : cabecalhoEntities) {
                DynamicVO newVO;
                DynamicVO oldVO = (DynamicVO)entity.getValueObject();
                BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
                // nuNota is reassigned, so the coupon and settled-financial checks and the error
                // message below refer to the note of the current iteration.
                nuNota = oldVO.asBigDecimal("NUNOTA");
                // Package transfers and storage-return notes are rejected before anything is
                // reversed for that note.
                if (nuTranf != null && nuTranf.intValue() != 0)
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04197", new IllegalStateException("Exclus\u00e3o em pacotes n\u00e3o implementada."));
                if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr)
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04198", new IllegalStateException("Exclus\u00e3o de pedidos de devolu\u00e7\u00e3o de armazenagem n\u00e3o implementada."));
                FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, oldVO);
                newVO = oldVO.buildClone();
                EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
                // The clone serves as the new state and the original as the old one, so rules see
                // the note as it is being deleted.
                PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), newVO, oldVO, entity);
                notaPrePersistEntityState.setDeleting(true);
                ServiceContext serviceCtx = ServiceContext.getCurrent();
                AuthenticationInfo authInfo = (AuthenticationInfo)serviceCtx.getAutentication();
                BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", authInfo);
                // The before rules run before the settled-financial check, so they also run for a
                // note that is then refused.
                bRegras.executeBefore(notaPrePersistEntityState);
                // Fiscal coupons have their financial records reversed. Any other note with
                // settled financial records aborts the deletion.
                if (ComercialUtils.ehCupomFiscal(nuNota)) {
                    ComercialUtils.estornaFinanceiro(nuNota, authInfo.getUserID(), dwfFacade);
                } else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota)) {
                    throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04199", new MGEModelException("Imposs\u00edvel excluir a nota '" + nuNota
                            .toString() + "'. Notas com financeiro baixado, n\u00e3o podem ser exclu\u00eddas."));
                }
                if ("L".equals(oldVO.getProperty("STATUSNOTA")) && oldVO.getProperty("NUNOTAPEDFRET") != null)
                    ComercialUtils.excluirFaturamentoFrete(oldVO, dwfFacade);
                // Payment simulations of the note are removed before the header itself.
                dwfFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
                // Financial provisioning is switched to batch for the removal. The finally block
                // processes the batch even when remove() fails.
                try {
                    ComercialUtils.ligaProvisaoFinBatch(jdbc);
                    notaPrePersistEntityState.getEntity().remove();
                } finally {
                    ComercialUtils.processaProvisaoFinBatch(jdbc);
                }
                // The after rules see the note only once it has been removed.
                bRegras.executeAfter(notaPrePersistEntityState);
            }
        } finally {
            // The Jape session is closed before the JDBC session.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void getInfoCamposItemNota(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
            // NUNOTA and CODPROD are required. CODPRODPAIMP and SEQUENCIA are optional.
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD");
            BigDecimal codProdPaiMP = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");
            String tipMov = NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", new Object[] { nuNota });
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setCodProdutoPaiMP(codProdPaiMP);
            centralItemNota.inicializaNota(nuNota, codProd);
            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(codProd);
            centralItemNota.inicializaCamposSomenteLeitura(pui);
            // Without SEQUENCIA, the read-only flags are returned as
            // inicializaCamposSomenteLeitura left them.
            if (sequencia != null) {
                Map<String, Object> itemData = getDadosItem(dwfEntityFacade, nuNota, sequencia);
                BigDecimal percDescTGFDES = (BigDecimal)itemData.get("percDescTGFDES");
                String nrSerieReserva = (String)itemData.get("nrSerieReserva");
                // indexOf matches "P", "V" and "-". A null or empty TIPMOV becomes "", and
                // indexOf("") is 0, so it passes as well. With a promotion discount, the typed
                // discount fields become editable and the computed ones are locked.
                if (percDescTGFDES.doubleValue() != 0.0D && ComercialUtils.incluirDescontoItemPromocao() && "P-V".indexOf(StringUtils.getNullAsEmpty(tipMov)) > -1) {
                    pui.setPercDescDigitadoReadOnly(false);
                    pui.setVlrDescDigitadoReadOnly(false);
                    pui.setPercDescReadOnly(true);
                    pui.setVlrDescReadOnly(true);
                }
                // A reserved serial number locks control and origin location.
                if (nrSerieReserva != null) {
                    pui.setControleReadOnly(true);
                    pui.setCodLocalOrigReadOnly(true);
                }
                // Product code is locked only for TIPMOV "P" when sheet drawing is enabled and the
                // item has drawing details.
                if ("P".equals(tipMov) && MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
                    Collection detalhesDesenho = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalheDesenhoChapas", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));
                    if (!detalhesDesenho.isEmpty())
                        pui.setCodProdReadOnly(true);
                }
                // This check runs last and always locks both discount fields, whatever the
                // promotion branch set.
                if (existeDescontoProgressivo(nuNota, sequencia)) {
                    pui.setVlrDescReadOnly(true);
                    pui.setPercDescReadOnly(true);
                }
            }
            Element itemRespElem = XMLUtils.buildXMLElementFromObject(pui, "ITEM");
            serviceCtx.getBodyElement().addContent(itemRespElem);
            // PRODUTO is added only when the product uses control; ITEM is always returned.
            if (centralItemNota.utilizaControle())
                serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(centralItemNota.getProdInfo(), "PRODUTO"));
        } finally {
            JapeSession.close(hnd);
        }
    }

    private Map<String, Object> getDadosItem(EntityFacade dwfEntityFacade, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        String query = "SELECT PERCDESCTGFDES, NRSERIERESERVA FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA";
        // The defaults hold when no item row exists, so callers never get a null discount.
        BigDecimal percDescTGFDES = BigDecimal.ZERO;
        String nrSerieReserva = null;
        try (JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
             NativeSql queItem = new NativeSql(jdbc)) {
            queItem.appendSql(query);
            queItem.setNamedParameter("NUNOTA", nuNota);
            queItem.setNamedParameter("SEQUENCIA", sequencia);
            try (ResultSet rsItens = queItem.executeQuery()) {
                // If several rows matched, the last one read wins.
                while (rsItens.next()) {
                    percDescTGFDES = BigDecimalUtil.getValueOrZero(rsItens.getBigDecimal("PERCDESCTGFDES"));
                    nrSerieReserva = StringUtils.getEmptyAsNull(rsItens.getString("NRSERIERESERVA"));
                }
            }
        }
        map.put("percDescTGFDES", percDescTGFDES);
        map.put("nrSerieReserva", nrSerieReserva);
        // The result is read-only; callers must not put into it.
        return Collections.unmodifiableMap(map);
    }

	/**
	 * True when at least one DescontoProgressivo row exists for this note and sequence.
	 */
	private Boolean existeDescontoProgressivo(BigDecimal nuNota,
			BigDecimal sequencia) throws Exception {

		Boolean temDescontos = false;

		EntityFacade dwfentityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<?> percDescontos = dwfentityFacade
				.findByDynamicFinder(new FinderWrapper("DescontoProgressivo",
						"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] {
								nuNota, sequencia }));

		if (percDescontos.size() > 0) {
			temDescontos = true;
		}

		return temDescontos;
	}

	/**
	 * Imports serial numbers from the first sheet of an xls/xlsx file into SerieProduto for the
	 * items of the note. Row 1, column 2 must hold the note number; serial data starts on the
	 * third row. It fails if the note is already confirmed (STATUSNOTA "L"), or if the sheet's
	 * serials do not match the note's quantities exactly.
	 */
	public static Element processaImportacaoNumeroSerie(FileItem arquivo,
			BigDecimal nuNota, BigDecimal numNota, String chaveSessao)
			throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", new Object[] { nuNota });
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04200",
							new Exception(
									"A importação de número de série da planilha não pode ser realizada, pois a nota já está confirmada."));
		}

		// Inicia a leitura dos dados do arquivo
		InputStream inputStreamArquivoXls = arquivo.getInputStream();
		Workbook workbook = null;

		try {
			workbook = WorkbookFactory.create(inputStreamArquivoXls);
		} catch (Exception e) {
			// The original exception is only printed; the registered error does not carry it as
			// its cause.
			e.printStackTrace();
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04201",
							new Exception(
									"Não foi possivel carregar o arquivo. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido."));
		}

		Sheet planilha = workbook.getSheetAt(0);

		/*
		 * Na linha 0, coluna 1, devemos ter o número da nota, e este deve ser
		 * igual ao NUMNOTA passado por parametro
		 */
		if (planilha.getRow(0).getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04202",
							new Exception(
									"Não foi possível obter o Número Único da nota na planilha pois a célula está no formato inválido.\n"
											+ "O formato da célula deve ser do tipo numérico (Linha 1, Coluna 2)."));
		}
		// The cast drops any decimal part, so 1500.7 in the sheet is compared as 1500.
		int numNotaPlanilha = (int) planilha.getRow(0).getCell(1)
				.getNumericCellValue();

		if (numNota.intValue() != numNotaPlanilha) {
			throw (Exception) SKError
					.registry(TSLevel.ERROR, "CORE_E04203", new Exception(
							"O número da nota existente na planilha é diferente desta nota."));
		}

		Row currentRow = null;
		BigDecimal codProd = null;
		String serie = null;
		int qtdNumSeriePlanilha = 0;
		int qtdNumSerieImportado = 0;
		Map<BigDecimal, Set> seriesPorProduto = new HashMap<BigDecimal, Set>();

		// Rows 0 and 1 are header rows. linhaAtual is the 1-based row number shown to the user, so
		// index 2 is reported as row 3.
		for (int i = 2; i <= planilha.getLastRowNum(); i++) {
			currentRow = planilha.getRow(i); // linha do iterator
			Integer linhaAtual = i + 1;

			if (currentRow == null || (currentRow.getCell(2) == null)) {
				continue;
			}

			// A serial typed as a number is converted to text so it can be read as a string; 12345
			// becomes "12345".
			if (currentRow.getCell(2).getCellType() == Cell.CELL_TYPE_NUMERIC) {
				currentRow.getCell(2).setCellType(Cell.CELL_TYPE_STRING);
			}

			if ((currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_STRING)
					&& (currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_BLANK)) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04202",
								new Exception(
										"Não foi possível obter a Série do Produto na planilha pois a célula está no formato inválido.\n"
												+ "O formato da célula deve ser do tipo texto (Linha "
												+ linhaAtual + ", Coluna 3)."));
			}

			// An empty serial becomes null, and the row is then ignored and not counted.
			serie = StringUtils.getEmptyAsNull(currentRow.getCell(2)
					.getStringCellValue());

			if (serie != null) {

				if (currentRow.getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04202",
									new Exception(
											"Não foi possível obter a Código do Produto na planilha pois a célula está no formato inválido.\n"
													+ "O formato da célula deve ser do tipo numérico (Linha "
													+ linhaAtual
													+ ", Coluna 2)."));
				}

				// The product code is truncated to an int in the same way.
				codProd = BigDecimal.valueOf((int) currentRow.getCell(1)
						.getNumericCellValue());

				Set<String> series = seriesPorProduto.get(codProd);

				if (series == null) {
					series = new HashSet<String>();
				}

				// The set drops repeated serials of one product, but qtdNumSeriePlanilha still
				// counts every row. Two rows with the same serial give a count of 2 and a set of
				// 1, which can then trip the quantity check.
				series.add(serie);

				seriesPorProduto.put(codProd, series);

				qtdNumSeriePlanilha++;
			}
		}

		// Only items whose stock control type is 'E' take serials. With per-company control, the
		// TGFPEM value for the company wins and the product's TIPCONTEST is the fallback.
		StringBuffer itemCriteriaBuff = new StringBuffer();
		itemCriteriaBuff.append("this.NUNOTA = ?");
		if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
			itemCriteriaBuff
					.append(" AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = this.CODEMP AND PEM.CODPROD = this.CODPROD), Produto->TIPCONTEST) = 'E'");
		} else {
			itemCriteriaBuff
					.append(" AND EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'E')");
		}
		PersistentLocalEntity itemNota;
		Collection<PersistentLocalEntity> itensNota = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("ItemNota",
						itemCriteriaBuff.toString(), new Object[] { nuNota }));

		Iterator<PersistentLocalEntity> iterator = itensNota.iterator();

		Set<BigDecimal> produtosNota = new HashSet<BigDecimal>();

		while (iterator.hasNext()) {
			itemNota = iterator.next();
			DynamicVO itemVO = (DynamicVO) itemNota.getValueObject();
			codProd = itemVO.asBigDecimal("CODPROD");

			produtosNota.add(codProd);

			Set<String> series = seriesPorProduto.get(codProd);

			if (series == null) {
				throw (Exception) SKError
						.registry(TSLevel.ERROR, "CORE_E04205",
								new Exception("O produto " + codProd
										+ " não está na planilha."));
			}

			// QTDNEG is read as an int and may not exceed the serials available for the product.
			// For example, 3 negotiated against 2 serials is rejected.
			int qtdNegociadaParaImportar = itemVO.asInt("QTDNEG");

			if (qtdNegociadaParaImportar > series.size()) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04204",
								new Exception(
										"O produto "
												+ codProd
												+ " está com a quantidade negociada maior do que a quantidade de séries disponíveis."));
			}

			Iterator<String> iteratorSeries = series.iterator();

			// Serials are drawn from the product's shared set and removed once used, so two items
			// of the same product never get the same serial. HashSet order is unspecified, so
			// which serial lands on which item is not fixed.
			while (iteratorSeries.hasNext() && qtdNegociadaParaImportar > 0) {
				String seriePosicionada = iteratorSeries.next();

				// Remove a série, caso já exista para este item.
				dwfEntityFacade
						.removeByCriteria(new FinderWrapper("SerieProduto",
								"this.NUNOTA = ? AND this.CODPROD = ? AND SERIE = ?",
								new Object[] { nuNota, codProd, seriePosicionada }));

				DynamicVO serieProdutoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("SerieProduto");
				serieProdutoVO.setProperty("NUNOTA", nuNota);
				serieProdutoVO.setProperty("SEQUENCIA",
						itemVO.asBigDecimal("SEQUENCIA"));
				serieProdutoVO.setProperty("SERIE", seriePosicionada);
				serieProdutoVO.setProperty("CODPROD", codProd);
				serieProdutoVO.setProperty("ATUALESTOQUE",
						itemVO.asBigDecimal("ATUALESTOQUE"));

				dwfEntityFacade.createEntity("SerieProduto",
						(EntityVO) serieProdutoVO);

				qtdNumSerieImportado++;
				qtdNegociadaParaImportar--;
				iteratorSeries.remove();
			}
		}

		// Any serial left over for a product of the note means the sheet has more serials than the
		// note needs. Products in the sheet but absent from the note are not checked.
		for (BigDecimal codProdNota : produtosNota) {
			Set<String> seriePorProduto = seriesPorProduto.get(codProdNota);

			if (!seriePorProduto.isEmpty()) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04206",
								new Exception(
										"A quantidade de séries presente na planilha está maior do que a quantidade na nota."));
			}
		}

		Element importacao = new Element("importacao");
		XMLUtils.addAttributeElement(importacao, "qtdNumSeriePlanilha",
				qtdNumSeriePlanilha);
		XMLUtils.addAttributeElement(importacao, "qtdNumSerieImportado",
				qtdNumSerieImportado);

		return importacao;
	}

	public boolean isAplicarDescontoUnidadesAlternativas() {
		return aplicarDescontoUnidadesAlternativas;
	}

	public void setAplicarDescontoUnidadesAlternativas(
			boolean aplicarDescontoUnidadesAlternativas) {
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

	/**
	 * rateioPorPeso and rateioPorValor default to false and true. Neither is read by the freight
	 * method here.
	 */
	public static class NotasConhecimentoFrete {
		public BigDecimal nunota;
		public BigDecimal vlrfrete;
		public BigDecimal baseIcmsFrete;
		public BigDecimal icmsFrete;
		public Boolean rateioPorPeso = false;
		public Boolean rateioPorValor = true;

	}

	public void incluirAlterarConhecimentoFrete(
			Collection<NotasConhecimentoFrete> notas, BigDecimal nufinFrete,
			BigDecimal vlrFrete) throws Exception {
		incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete, null);
	}

	/**
	 * Works in its own JapeSession and JDBC session, both closed in finally even when a note
	 * fails. The first pass links each note to the freight financial and updates its header. Costs
	 * are recalculated only afterwards, once every header is saved.
	 */
	public void incluirAlterarConhecimentoFrete(
			Collection<NotasConhecimentoFrete> notas, BigDecimal nufinFrete,
			BigDecimal vlrFrete, BigDecimal nroConhecFrete) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Counts links of the note to any other freight financial. The statement is reused and
			// its parameters are cleared for each note.
			NativeSql sqlNotasFrete = new NativeSql(jdbc);
			sqlNotasFrete.setReuseStatements(true);
			sqlNotasFrete.appendSql(" SELECT COUNT(NUFIN) AS QTDFIN ");
			sqlNotasFrete.appendSql(" FROM TGFFNF ");
			sqlNotasFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlNotasFrete.appendSql("   AND NUFIN <> :NUFIN  ");

			boolean recalcularCusto = MGECoreParameter
					.getParameterAsBoolean("com.recalcular.custos.final.calc.frete");
			boolean isRatICMSFretCTE = MGECoreParameter
					.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
			PrecoCustoHelper precoCusto = null;
			Timestamp dtIniCM = new Timestamp(TimeUtils.getZeroDate());
			Iterator iterator = notas.iterator();
			while (iterator.hasNext()) {
				NotasConhecimentoFrete nota = (NotasConhecimentoFrete) iterator
						.next();

				sqlNotasFrete.cleanParameters();
				sqlNotasFrete.setNamedParameter("NUNOTA", nota.nunota);
				sqlNotasFrete.setNamedParameter("NUFIN", nufinFrete);

				ResultSet rsNotasFrete = sqlNotasFrete.executeQuery();

				// A note already tied to a different NUFIN is refused. Running again with the same
				// nufinFrete only updates the existing link.
				if (rsNotasFrete.next() && (rsNotasFrete.getInt("QTDFIN") > 0)) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04207",
									new Exception(
											"Programa não preparado para Múltiplas Notas X Múltiplos Fretes."));
				}

				rsNotasFrete.close();

				PersistentLocalEntity freteNotaFinanceiroEntity = null;
				DynamicVO freteNotaFinanceiroVO = null;

				try {
					freteNotaFinanceiroEntity = dwfEntityFacade
							.findEntityByPrimaryKey("FreteNotaFinanceiro",
									new Object[] { nufinFrete, nota.nunota });
					freteNotaFinanceiroVO = (DynamicVO) freteNotaFinanceiroEntity
							.getValueObject();
				} catch (FinderException e) {
					freteNotaFinanceiroVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("FreteNotaFinanceiro");
					freteNotaFinanceiroVO.setProperty("NUFIN", nufinFrete);
					freteNotaFinanceiroVO.setProperty("NUNOTA", nota.nunota);
				}

				// Rounding mode 4 is half-up, so 10.125 is stored as 10.13. vlrfrete must not be
				// null.
				freteNotaFinanceiroVO.setProperty("VLRFRETE",
						(nota.vlrfrete).setScale(2, 4));

				if (freteNotaFinanceiroEntity == null) {
					dwfEntityFacade.createEntity("FreteNotaFinanceiro",
							(EntityVO) freteNotaFinanceiroVO);
				} else {
					freteNotaFinanceiroEntity
							.setValueObject((EntityVO) freteNotaFinanceiroVO);
				}

				boolean permiteRateioExtraNotaFreteIncluso = MGECoreParameter
						.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
				PersistentLocalEntity cabecalhoNotaEntity = dwfEntityFacade
						.findEntityByPrimaryKey("CabecalhoNota",
								new Object[] { nota.nunota });
				DynamicVO cabecalhoNotaVO = (DynamicVO) cabecalhoNotaEntity
						.getValueObject();

				BigDecimal diferencaBaseIcmsFrete = BigDecimal.ZERO;
				BigDecimal diferencaIcmsFrete = BigDecimal.ZERO;

				FinanceiroListener.IcmsFrete objIcmsFrete = (FinanceiroListener.IcmsFrete) JapeSession.getProperty(
						"icms.frete.antes.atualizacao", null);

				// Header freight value and due date are overwritten unless extra apportionment is
				// allowed and the freight is included (TIPFRETE "S"). The due date is copied from
				// DTVENC of the freight financial.
				if (!permiteRateioExtraNotaFreteIncluso
						|| !isFreteIncluso(cabecalhoNotaVO)) {
					cabecalhoNotaVO.setProperty("VLRFRETE",
							nota.vlrfrete.setScale(2, 4));
					cabecalhoNotaVO.setProperty(
							"VENCFRETE",
							NativeSql.getColumnValue("DTVENC", "TGFFIN",
									"NUFIN=?", new Object[] { nufinFrete },
									jdbc));
				}

				// When the note has freight not included and no saved ICMS snapshot, the ICMS
				// values are replaced. Otherwise a differing new value is added on top of the
				// stored one. Stored base 100 with new 40 gives 140; new 100 leaves 100.
				if (isRatICMSFretCTE) {
					if (!isFreteIncluso(cabecalhoNotaVO)
							&& (objIcmsFrete == null)) {
						cabecalhoNotaVO.setProperty("BASEICMSFRETE",
								BigDecimalUtil.getValueOrZero(nota.baseIcmsFrete).setScale(2, 4));
						cabecalhoNotaVO.setProperty("ICMSFRETE",
								BigDecimalUtil.getValueOrZero(nota.icmsFrete).setScale(2, 4));
					} else {
						BigDecimal baseIcmsFreteOld = cabecalhoNotaVO
								.asBigDecimalOrZero("BASEICMSFRETE");
						BigDecimal icmsFreteOld = cabecalhoNotaVO
								.asBigDecimalOrZero("ICMSFRETE");

						diferencaBaseIcmsFrete = BigDecimalUtil.getValueOrZero(nota.baseIcmsFrete)
								.subtract(baseIcmsFreteOld);
						diferencaIcmsFrete = BigDecimalUtil.getValueOrZero(nota.icmsFrete).subtract(
								icmsFreteOld);

						cabecalhoNotaVO.setProperty(
								"BASEICMSFRETE",
								cabecalhoNotaVO
										.asBigDecimalOrZero("BASEICMSFRETE")
										.add(BigDecimalUtil.getValueOrZero(diferencaBaseIcmsFrete.compareTo(BigDecimal.ZERO)!= 0 ? nota.baseIcmsFrete
														: BigDecimal.ZERO))
										.setScale(2, 4));
						cabecalhoNotaVO.setProperty("ICMSFRETE",
								cabecalhoNotaVO
										.asBigDecimalOrZero("ICMSFRETE")
										.add(BigDecimalUtil.getValueOrZero(diferencaIcmsFrete.compareTo(BigDecimal.ZERO) != 0 ? nota.icmsFrete
														: BigDecimal.ZERO))
										.setScale(2, 4));
					}
				}

				// The three-argument overload passes null here and keeps the existing NUMCF.
				if (nroConhecFrete != null) {
					cabecalhoNotaVO.setProperty("NUMCF", nroConhecFrete);
				}

				cabecalhoNotaEntity.setValueObject((EntityVO) cabecalhoNotaVO);
			}

			// dtIniCM starts from the first note's cost date and moves whenever getDifference
			// against another note's date is positive.
			boolean primeiraNota = true;
			if (recalcularCusto) {
				if (precoCusto == null) {
					precoCusto = new PrecoCustoHelper();
				}
				BigDecimal codEmp = BigDecimal.ZERO;
				Iterator ite = notas.iterator();
				while (ite.hasNext()) {
					NotasConhecimentoFrete nota = (NotasConhecimentoFrete) ite
							.next();
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("CabecalhoNota",
									new Object[] { nota.nunota });
					if (primeiraNota) {
						dtIniCM = cabVO.asTimestamp(precoCusto
								.getNomeCampoDtCusto());
						codEmp = cabVO.asBigDecimal("CODEMP");
						primeiraNota = false;
					}

					if (TimeUtils.getDifference(dtIniCM,
							cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()),
							false) > 0) {
						dtIniCM = cabVO.asTimestamp(precoCusto
								.getNomeCampoDtCusto());
					}
					// codEmp drops to zero as soon as two notes have different companies;
					// companies 1 and 2 give 0.
					if (codEmp.intValue() != cabVO.asBigDecimal("CODEMP")
							.intValue()) {
						codEmp = BigDecimal.ZERO;
					}
					precoCusto.calcularCustoEntradaNota(nota.nunota, jdbc);
				}
				PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
				dadosCusto.setDtIni(dtIniCM);
				// The average-cost period always ends today.
				dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));
				dadosCusto.setCodEmp(codEmp);
				precoCusto.calcularCustoMedio(dadosCusto, jdbc);
			}
		} finally {
			// The property is removed even when an error was thrown, so it does not leak into
			// later work in the context.
			JapeSessionContext
					.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Freight counts as included only when TIPFRETE is exactly "S"; null or any other value means
	 * not included.
	 */
	protected boolean isFreteIncluso(DynamicVO cabecalhoNotaVO) {
		return "S".equals(cabecalhoNotaVO.asString("TIPFRETE"));
	}

	public class ReceitaWsResult {
		public String nome;
		public String fantasia;
		public String cnpj;
		public String bairro;
		public String logradouro;
		public String numero;
		public String complemento;
		public String cep;
		public String municipio;
		public String uf;
		public String telefone;
		public String status;
		public String message;
		public String situacao;
	}

	/**
	 * Receita Federal check for a partner's CNPJ. Individuals ("F") return at once with status
	 * ERROR and no request. The returned situacao is always replaced at the end with "0" or "1",
	 * never the service's own text.
	 */
	public ReceitaWsResult verificaSituacaoCadastroReceitaFederal(EntityFacade dwfFacade, final BigDecimal codParc) throws Exception {
		ReceitaWsResult json = new ReceitaWsResult();

		DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

		if ("F".equals(parcVO.asString("TIPPESSOA"))) {
			json.message = "Serviço não disponível para Pessoa Física";
			json.status = "ERROR";
			return json;
		}

		StringBuffer uriBuf = new StringBuffer(System.getProperty("receitaws.url", "https://www.receitaws.com.br/v1/cnpj/[cnpj]"));
		String sCnpj = parcVO.asString("CGC_CPF");
		StringUtils.replaceString("[cnpj]", sCnpj, uriBuf);
		// A missing SITCADRF counts as 1, so any path that does not get HTTP 200 reports the
		// stored value, or 1 if none is stored.
		BigDecimal cSit = parcVO.asBigDecimal("SITCADRF") == null ? new BigDecimal(1) : parcVO.asBigDecimal("SITCADRF");

		URL url = new URL(uriBuf.toString());

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("charset", "utf-8");
		conn.setConnectTimeout(30 * 1000);

		// a chamada de getResponseCode lança IOException em caso de falha de conexão ou timeout
		int statusHttp;
		try {
			statusHttp = conn.getResponseCode();
		} catch (IOException e1) {
			e1.printStackTrace();
			// Connection failures and timeouts become an IllegalStateException;
			// validaParceiroReceitaFederal catches it and falls back to the stored situation.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06264", new IllegalStateException("Erro ao consultar parceiro junto a ReceitaWS."));
		}
		StringBuffer response = new StringBuffer();
		// o corpo só é lido com sucesso, pois getInputStream lança IOException para respostas de erro
		if (statusHttp == HttpURLConnection.HTTP_OK) {
			InputStream is = conn.getInputStream();
			byte[] buf = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = is.read(buf)) > 0) {
				response.append(new String(buf, 0, length, "utf-8"));
			}
		}

		if (statusHttp == HttpURLConnection.HTTP_OK) {
			// Gson fills only fields whose JSON names match. Absent fields stay null, and empty
			// input yields null.
			json = (ReceitaWsResult) new Gson().fromJson(response.toString(), ReceitaWsResult.class);

			if (json != null) {
				/**
				 * Campo SITCADRF é alterado para 0 ou 1 através do campo json.situacao retornado pela consulta.
				 * ATIVA = 1, todo o resto = 0
				 */

				cSit = new BigDecimal(0);
				// Only the exact text "ATIVA" gives 1; any other value, including null, gives 0.
				if ("ATIVA".equals(json.situacao)) {
					cSit = new BigDecimal(1);
				}

				final BigDecimal novaSituacao = cSit;
				// The SITCADRF/DHCADRF update is queued, so the caller gets the result without
				// waiting for the write. A failure is registered as CORE_E04208 and never reaches
				// this method's caller.
				AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("SalvarSituacaoParceiroReceitaFederal", true, true);
				task.setTaskBody(new Runnable() {
					@Override
					public void run() {
						try {
							PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Parceiro", new Object[] { codParc });
							DynamicVO parcVO = (DynamicVO) persistentParceiro.getValueObject();
							parcVO.setProperty("SITCADRF", novaSituacao);
							parcVO.setProperty("DHCADRF", new Timestamp(System.currentTimeMillis()));
							persistentParceiro.setValueObject((EntityVO) parcVO);
						} catch (Exception e) {
							RuntimeException re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04208", new RuntimeException(e));
							throw re;
						}
					}
				});

				AsyncAction.addTask(task);
			}
		} else if (statusHttp == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			// Only a 500 sets status ERROR. Other non-200 codes set just the message and leave
			// status null.
			json.status = "ERROR";
			json.message = "Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage();
		} else {

			StringBuffer bufErro = new StringBuffer();
			bufErro.append("Não foi possível realizar a consulta junto à Receita Federal.");
			bufErro.append("\nProváveis causas:");
			bufErro.append("\n - O Servidor da Receita está indisponível");
			bufErro.append("\n - O Servidor do Meldaria-W não tem acesso à internet");
			bufErro.append("\n\nA URL desta tentativa foi: ").append(uriBuf.toString());

			json.message = bufErro.toString();
		}

		json.situacao = cSit.toString();
		return json;
	}

	/**
	 * Runs inside its own JapeSession, always closed in finally. The returned "dadosCadastro"
	 * holds either "situacao", or "motivo"/"status" when no infCad came back, plus "sitSuframa"
	 * when that check runs.
	 */
	public Element verificaSituacaoCadastroSefaz(final BigDecimal codParc, BigDecimal codEmp, final boolean ehProspect, boolean temSuframa) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServicosNFeHelper2 helper = ServicosNFeHelper2.build();

			Element dados = new Element("dadosCadastro");
            Element xmlRetornoSefaz = null;
            try {
			    xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc, codEmp, ehProspect);
				Element infCons = XMLUtils.SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
				Element infCad = ComercialNFEUtils.getInfCadPesquisaSefaz(infCons);

				String cSit = infCad != null
					? XMLUtils.SimpleXPath.getNodeText(infCad, ".//cSit")
					: null;

                if (infCad != null) {
                    AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("gravarResultadoVerificaSituacaoCadastroSefaz", false, true);
                    task.setTaskBody(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Prospects store cSit as text and partners as BigDecimal. A cSit
                                // that BigDecimal cannot parse makes the queued write fail, and
                                // the error is only printed.
                                String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
                                PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(parceiroEntityName, new Object[] { codParc });
                                DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();
                                if (ehProspect) {
                                    parceiroVO.setProperty("SITCADSEFAZ", cSit);
                                } else {
                                    parceiroVO.setProperty("SITCADSEFAZ", new BigDecimal(cSit));
                                }
                                parceiroVO.setProperty("DHCADSEFAZ",
                                        new Timestamp(yyyymmddThhmmss.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons")).getTime()));
                                persistentParceiro.setValueObject((EntityVO) parceiroVO);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    AsyncAction.addTask(task);

                    dados.setAttribute("situacao", cSit);
                } else {
                    // Without infCad only DHCADSEFAZ is saved, synchronously. SITCADSEFAZ keeps
                    // its old value, and save errors are swallowed.
                    String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
                    PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(parceiroEntityName, new Object[] { codParc });
                    DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();

					String dhCons = XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons");

					if (StringUtils.isNotEmpty(dhCons)) {
						parceiroVO.setProperty("DHCADSEFAZ", new Timestamp(yyyymmddThhmmss.parse(dhCons).getTime()));
					}

                    try {
                        persistentParceiro.setValueObject((EntityVO) parceiroVO);
                    } catch (Exception ignored) {
                    }
                    String motivo = XMLUtils.SimpleXPath.getNodeText(infCons, ".//xMotivo");
                    String status = XMLUtils.SimpleXPath.getNodeText(infCons, ".//cStat");

                    // Status 257 gets an extra hint pointing to the EMPPADCERTDIG parameter.
                    if (StringUtils.isNotEmpty(status) && "257".equals(status)) {
                        motivo += "\nVerificar a empresa do certificado informada no parâmetro \"EMPPADCERTDIG\".";
                    }

                    dados.setAttribute("motivo", motivo);
                    dados.setAttribute("status", status);
                }
            } catch (ServicosNFeHelper2.EstadoSemConsultaSituacaoCadastralException e1) {
                // States without a registration lookup still go on to the Suframa check below.
                dados.setAttribute("motivo", e1.getMessage());
            }

			// Suframa is checked only for partners, never prospects, and only when requested.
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
	 * Applies only when CUPOMFISCAL is "S". Checks run in this order, and the first failing rule
	 * throws. NFE and NFSE may be empty or "M"; any other value is rejected. A CODCFO_SAIDA of 0
	 * counts as not informed.
	 */
	public static void validarTopCupomFiscal(DynamicVO topVO) {
		if ("S".equals(topVO.asString("CUPOMFISCAL"))) {
			int atualFin = topVO.asInt("ATUALFIN");
			int codCFOSaida = topVO.asInt("CODCFO_SAIDA");
			String tipAtualFin = topVO.asString("TIPATUALFIN");
			String atualEst = topVO.asString("ATUALEST");
			String adiarAtualEst = topVO.asString("ADIARATUALEST");
			String nfe = topVO.asString("NFE");
			String nfse = topVO.asString("NFSE");

			if (atualFin != 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04209", new IllegalStateException("TOP de Cupom Fiscal deve atualizar financeiro como receita."));
			} else if ("P".equals(tipAtualFin)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04210", new IllegalStateException("TOP de Cupom Fiscal NÃO pode provisionar financeiro."));
			} else if ("R".equals(atualEst)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04211", new IllegalStateException("TOP de Cupom Fiscal NÃO pode reservar estoque."));
			} else if ("S".equals(adiarAtualEst)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04212", new IllegalStateException("TOP de Cupom Fiscal NÃO pode atualizar estoque a partir da confirmação."));
			} else if (codCFOSaida == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04213", new IllegalStateException("TOP de Cupom Fiscal deve ter informado o CFOP de saída dentro do estado."));
			} else if (StringUtils.isNotEmpty(nfe) && !nfe.equals("M")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04214", new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFe."));
			} else if (StringUtils.isNotEmpty(nfse) && !nfse.equals("M")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04215", new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFSe."));
			}
		}
	}

	/**
	 * Returns null, with no query and no write, when the partner has no ComplementoParc or its
	 * CODSUFRAMA is null or empty. Otherwise it saves SITCADSUFRAMA and DHCADSUFRAMA
	 * synchronously.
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

	/**
	 * Returns the ReceitaWS result only when a new query actually completed; otherwise it returns
	 * null. It throws CORE_E04216 when the partner counts as not enabled.
	 */
	public ReceitaWsResult validaParceiroReceitaFederal(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        ReceitaWsResult dados = null;

        // Saida
        if ("P-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
			// Validar situação Receita Federal de acordo com a TOP
			if ("S".equals(topVO.asString("VALSITCADRF"))) {
				DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
				int paramQtdDias = MGECoreParameter.getParameterAsInt("qtd.dias.realizar.nova.consulta.receita.federal");
				int diferenca = 0;

				if (parcVO.asTimestamp("DHCADRF") != null) {
					diferenca = TimeUtils.getDifference(parcVO.asTimestamp("DHCADRF"), cabVO.asTimestamp("DTNEG"));
				}

				// Consultar receita se a dif entre dhcadrf e dtneg for maior que paramQtdDias ou se o campo dhcadrf for null
				if ((diferenca <= paramQtdDias) && (parcVO.asTimestamp("DHCADRF") != null)) {
					// equals on BigDecimal also compares scale, so only a stored value equal to
					// ZERO with scale 0 blocks here. A null SITCADRF passes.
					if (NAO_HABILITADO_RECEITA.equals(parcVO.asBigDecimal("SITCADRF"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04216", new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - "
								+ parcVO.asString("NOMEPARC") + " não está habilitado na Receita Federal."));
					}
				} else {
					BigDecimal sitDb = parcVO.asBigDecimal("SITCADRF");
					// If the query throws, cSit keeps the stored value, or 1 when none is stored.
					// Only a definite 0 blocks the sale.
					BigDecimal cSit = (sitDb == null) ? HABILITADO_RECEITA : sitDb;

					try {
						dados = verificaSituacaoCadastroReceitaFederal(EntityFacadeFactory.getDWFFacade(), cabVO.asBigDecimal("CODPARC")); //Atualiza sitcadrf
						cSit = new BigDecimal(dados.situacao);
					} catch (Exception ignored) {
					}

					if (NAO_HABILITADO_RECEITA.equals(cSit)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04216", new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - "
								+ parcVO.asString("NOMEPARC") + " não está habilitado na Receita Federal."));
					}
				}
			}
		}
		
		return dados;
	}

	/**
	 * 
	 * Valida se existe algum tipo de título com recebimento provisório e se já houve o recebimento
	 * 
	 * @param nuNota
	 * @param serviceCtx
	 * @throws Exception
	 */
	public void validaRecebimento(BigDecimal nuNota, ServiceContext serviceCtx) throws Exception {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String exceptionMessage = "Tipo de título %s exige recebimento antes da confirmação da nota.";
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? ",
					new Object[] { nuNota });
			
			Collection<DynamicVO> financeirosList = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			// Percorre todos os títulos da nota
			for(DynamicVO finVO : financeirosList) {
				DynamicVO tpTitVO = finVO.asDymamicVO("TipoTitulo");
				String tpagNfce = tpTitVO.asString("TPAGNFCE");
				Boolean recebAntAprov = tpTitVO.asBoolean("RECEBANTAPROV");
				Boolean ehTEF = Arrays.asList(new String[] { "03", "04" }).contains(tpagNfce);
				
				// Recebimento antecipado verificando se o título é TEF e se possui o checkbox Exige recebimento antes da confirmação da nota marcado
				if (ehTEF && recebAntAprov) {
					String descrTipTit = tpTitVO.asString("DESCRTIPTIT");
					String formatedException = String.format(exceptionMessage, descrTipTit);
					FinderWrapper tefFinder = new FinderWrapper("TEF", "this.NUFIN = ? ",
							new Object[] { finVO.asBigDecimal("NUFIN") });
					Collection<DynamicVO> tefList = dwfEntityFacade.findByDynamicFinderAsVO(tefFinder);
					
					// Se não houver TEF para esse título lança exceção
					if (tefList.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06936", new Exception(formatedException));
					}
										
					// Only the first TEF row returned by the finder is checked.
					DynamicVO tefVO = tefList.iterator().next();
					Boolean tefEfetuado = tefVO.asBoolean("CONFIRMADO");
					
					// Verifica se já houve o recebimento do título
					if (!tefEfetuado) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06936", new Exception(formatedException));
					}
				}
			}
		} catch (Exception ex) {			
			// Any failure in the loop, including lookup errors, adds cleanRecebimento=N to the
			// response body before rethrowing. The new exception carries only the original
			// message.
			XMLUtils.addContentElement(serviceCtx.getBodyElement(), "cleanRecebimento", "N");
			throw (Exception) SKError.registry(TSLevel.ERROR, null, new Exception(ex.getMessage()));
		}
	}

	public void validaParceiroSefazSuframa(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// The check applies to movement types found in "P-V" when the operation type has
		// VALSITCADSEFAZ = "S".
		if (("P-V".indexOf(cabVO.asString("TIPMOV")) > -1) && ("S".equals(topVO.asString("VALSITCADSEFAZ")))) {
			DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
			int paramQtdDias = MGECoreParameter.getParameterAsInt("qtd.dias.realizar.nova.consulta.sefaz");
			// Verificando o status do parceiro na SEFAZ
			Element dados = null;
			int diferenca = 0;
			if (parcVO.asTimestamp("DHCADSEFAZ") != null) {
				diferenca = TimeUtils.getDifference(new Timestamp(TimeUtils.getToday()), TimeUtils.clearTime(parcVO.asTimestamp("DHCADSEFAZ")), false);
			}
			BigDecimal sitDb = (BigDecimal) parcVO.asBigDecimal("SITCADSEFAZ");
			// A partner never consulted counts as enabled, so only an explicit 0 from the stored
			// value or a fresh lookup blocks the note.
			BigDecimal cSit = sitDb == null ? HABILITADO_SEFAZ : sitDb;
			
			// A new lookup runs when the stored one is at least paramQtdDias old or was never
			// made.
			if ((diferenca >= paramQtdDias) || (parcVO.asTimestamp("DHCADSEFAZ") == null)) {
				// Lookup failures are swallowed, so an unavailable service keeps the stored (or
				// default) situation instead of blocking the note.
				try {
					dados = verificaSituacaoCadastroSefaz(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"), false, false);
					cSit = XMLUtils.getAttributeAsBigDecimal(dados, "situacao");
				} catch (Exception ignored) {
				}
			}

			if (NAO_HABILITADO_SEFAZ.equals(cSit)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04217", new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - " + parcVO.asString("NOMEPARC") + " não está habilitado na SEFAZ."));
			}

			DynamicVO complParcVO = null;
			try {
				complParcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", parcVO.asBigDecimal("CODPARC"));
			} catch (Exception ignored) {
			}
			// With no complement or no CODSUFRAMA, the SUFRAMA check is skipped entirely.
			if (complParcVO != null && complParcVO.asString("CODSUFRAMA") != null) {
				// Verificando o status do parceiro na SUFRAMA
				int difDHSuframa = 0;
				if (complParcVO.asTimestamp("DHCADSUFRAMA") != null) {
					difDHSuframa = TimeUtils.getDifference(new Timestamp(TimeUtils.getToday()), TimeUtils.clearTime(complParcVO.asTimestamp("DHCADSUFRAMA")), false);
				}
				// When the last lookup is within the interval, sitSuframa stays null and neither
				// SUFRAMA error below is raised. The stored SITCADSUFRAMA is only used as a
				// fallback after a lookup attempt.
				String sitParc = complParcVO.asString("SITCADSUFRAMA");
				String sitSuframa = null;
				if ((difDHSuframa >= paramQtdDias) || (complParcVO.asTimestamp("DHCADSUFRAMA") == null)) {
					try {
						sitSuframa = verificaSituacaoCadastroSuframa(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"));
					} catch (Exception ignored) {
					}
					// With no lookup result, the stored SUFRAMA situation is used, or "2"
					// (enabled) when none is stored.
					if (sitSuframa == null) {
						sitSuframa = sitParc == null ? String.valueOf(HABILITADO_SUFRAMA) : sitParc;
					}
				}

				if (String.valueOf(NAO_ENCONTRADO_SUFRAMA).equals(sitSuframa)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04218", new Exception("Resultado da consulta na SUFRAMA: Parceiro não foi encontrado nos arquivos da SUFRAMA."));
				}

				if (String.valueOf(NAO_HABILITADO_SUFRAMA).equals(sitSuframa)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04219", new Exception("Resultado da consulta na SUFRAMA: Parceiro não habilitado na SUFRAMA."));
				}

			}
		}
	}

	/**
	 * Substitutes qtdASubstituir units of a kit item by its CODPRODSUBKIT product. It reduces or
	 * deletes the original, relaunches its components under the new item, and answers with the new
	 * item's key.
	 */
	public void incluirAlterarKitComponentes(ServiceContext serviceCtx) throws Exception {
		JapeSession.open();
		setupContext(serviceCtx);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
		BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
		BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "sequenciaItem");
		// Rounded to zero decimals, so only whole kit units are substituted.
		BigDecimal qtdASubstituir = BigDecimalUtil.getRounded(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "qtdASubstituir"), 0);

		DynamicVO itemKitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {nuNota, sequenciaItem});

		Element itens = new Element("itens");
		Element itemElem = new Element("item");
		EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");

		// 1. Mantendo a qtd atual em nota, por isso incluindo a instância do Elemento de Qtd do kit
		BigDecimal qtdKitAtualizada = itemKitVO.asBigDecimal("QTDNEG").subtract(qtdASubstituir);

		// TRATAMENTO PARA NÃO DENEGRIR O KIT DE ORIGEM CASO A QUANTIDADE ORIGINAL SEJA IGUAL A QUANTIDADE A SUBSTITUIR
		if (qtdKitAtualizada.compareTo(BigDecimal.ZERO) != 0) {
			// Example: QTDNEG 5 minus 2 to substitute leaves 3, and VLRTOT becomes 3 × VLRUNIT
			// rounded to 2 decimals.
			itemKitVO.setProperty("QTDNEG", qtdKitAtualizada);
			itemKitVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdKitAtualizada.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2));
			// 1.1 Se houver desconto, recalculando com base na qtd e vlrtot
			DynamicVO CabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemKitVO.asBigDecimal("NUNOTA"));
			CACHelper.recalculaValorDesconto(CabVO, itemKitVO, itemKitVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);
			itemKitVO.setProperty("DTALTER", "");
			itemElem = CACHelper.passarVOParaElement(itemKitVO, itemElem, dao);
			itens.addContent(itemElem);
		}

		// 2. Incluindo a instância do Elemento de Qtd a substituir
		Element newItemElem = new Element("item");

		XMLUtils.addContentElement(newItemElem, "NUNOTA", (BigDecimal) itemKitVO.asBigDecimal("NUNOTA"));
		XMLUtils.addContentElement(newItemElem, "CODEMP", (BigDecimal) itemKitVO.asBigDecimal("CODEMP"));
		// Blank here because the new item's sequence is only known after incluirAlterarItem and is
		// read back from the bus keys.
		XMLUtils.addContentElement(newItemElem, "SEQUENCIA", "");
		XMLUtils.addContentElement(newItemElem, "CODPROD", (BigDecimal) itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT"));
		// getProdVolPadrao returns "0" when the product is not found.
		XMLUtils.addContentElement(newItemElem, "CODVOL", getProdVolPadrao(itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT")));
		XMLUtils.addContentElement(newItemElem, "QTDNEG", (BigDecimal) qtdASubstituir);
		XMLUtils.addContentElement(newItemElem, "VLRUNIT", (BigDecimal) itemKitVO.asBigDecimal("VLRUNIT"));
		BigDecimal vlrTot = BigDecimalUtil.getRounded(qtdASubstituir.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2);
		XMLUtils.addContentElement(newItemElem, "VLRTOT", (BigDecimal) vlrTot);
		XMLUtils.addContentElement(newItemElem, "PERCDESC", (BigDecimal) itemKitVO.asBigDecimal("PERCDESC"));
		XMLUtils.addContentElement(newItemElem, "CODLOCALORIG", (BigDecimal) itemKitVO.asBigDecimal("CODLOCALORIG"));
		XMLUtils.addContentElement(newItemElem, "CONTROLE", (String) itemKitVO.asString("CONTROLE"));
		XMLUtils.addContentElement(newItemElem, "CODVEND", (BigDecimal) itemKitVO.asBigDecimal("CODVEND"));
		// Example: VLRTOT 200.00 with PERCDESC 10 gives 200.00 × 10 / 100 = 20.00. MATH_CTX keeps
		// the division from failing on non-terminating quotients.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(vlrTot.multiply(itemKitVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
		XMLUtils.addContentElement(newItemElem, "VLRDESC", vlrDesc);
		XMLUtils.addContentElement(newItemElem, "USOPROD", itemKitVO.asString("USOPROD"));
		XMLUtils.addContentElement(newItemElem, "CUSTO", (BigDecimal) itemKitVO.asBigDecimal("CUSTO"));

		itens.addContent(newItemElem);

		BarramentoRegra.DadosBarramento barramento = this.incluirAlterarItem(nuNota, serviceCtx, itens, false);

		/*
		 * Através dos dados do barramento obtemos as chaves dos itens incluídos/alterados
		 */
		Element pksDosKits = CACHelper.retornaPksBarramento(barramento, dao);
		/* Encontrando na lista de pksEnvolvidas a maior sequencia, que é a do item substituto lançado agora.
		 */
		int seqKitPersonalizado = 0;
		// The largest SEQUENCIA among the bus keys is taken as the substitute item. If the bus
		// returns no keys, it stays 0 and no key is written to the response.
		for (Element fieldSeqPk : (List<Element>) pksDosKits.getChildren("SEQUENCIA")) {
			int fieldSeq = Integer.valueOf(fieldSeqPk.getText().toString());
			if (fieldSeq > seqKitPersonalizado) {
				seqKitPersonalizado = fieldSeq;
			}

		}

		// A sequencia do item inserido vai no atributo SEQPRODPAI para identificar o pai dos componentes
		Element itensComponentes = new Element("itens");
		XMLUtils.addAttributeElement(itensComponentes, "SEQPRODPAI", seqKitPersonalizado);

		FinderWrapper finderVAR = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ?", new Object[] {itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA")});
		Collection<DynamicVO> listRelacaoVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVAR);
		DynamicVO relacaoVar;
		Iterator iterator = listRelacaoVar.iterator();
		while (iterator.hasNext()) {
			relacaoVar = (DynamicVO) iterator.next();
			DynamicVO itemComponenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {relacaoVar.asBigDecimal("NUNOTA"), relacaoVar.asBigDecimal("SEQUENCIA")});
			// Each component's quantity is QTDFORMULA times the substituted kit units. For
			// example, 4 × 2 = 8.
			itemComponenteVO.setProperty("QTDNEG", itemComponenteVO.asBigDecimal("QTDFORMULA").multiply(qtdASubstituir));
			itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("QTDNEG").multiply(itemComponenteVO.asBigDecimal("VLRUNIT")), 2));
			Element newElemComponente = new Element("item");
			newElemComponente = passarVOParaElement(itemComponenteVO, newElemComponente, dao);
			// SEQUENCIA and DTALTER are cleared so the copies go in as lines under SEQPRODPAI
			// rather than addressing the original component rows.
			XMLUtils.setText(newElemComponente.getChild("SEQUENCIA"), "");
			XMLUtils.setText(newElemComponente.getChild("DTALTER"), "");
			itensComponentes.addContent(newElemComponente);
		}

		// Mandando os itens para serem incluídos onde o sequenciaPai é o item criado na nota (Substituto)

		/* Mantém o USOPROD dos componentes na substituição do kit
		 */
		JapeSession.putProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao", "D");

		// Lançando os componentes
		this.incluirAlterarItem(nuNota, serviceCtx, itensComponentes, true);

		// The original kit is deleted only after the components are added. Its VAR relations were
		// read above, and the substitute and its components must already exist.
		if (qtdKitAtualizada.compareTo(BigDecimal.ZERO) == 0) {
			this.excluirKitIndependente(dwfEntityFacade, itemKitVO, serviceCtx);
		}

		// Retorna na resposta a chave (nu e seq) do item do kit inserido
		if (seqKitPersonalizado > 0) {
			Element result = new Element("chave");
			result.setAttribute("NUNOTA", nuNota.toString());
			result.setAttribute("SEQUENCIA", String.valueOf(seqKitPersonalizado));
			serviceCtx.getBodyElement().setContent(result);
		}
	}

	/**
	 * Reloads the item as a persistent entity, since excluirItemNota needs both the entity and its
	 * value object.
	 */
	private void excluirKitIndependente(EntityFacade dwfEntityFacade, DynamicVO itemKitVO, ServiceContext serviceCtx) throws Exception {
		EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
		PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), new Object[] {itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA")});
		DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
		this.excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);
	}

	/**
	 * The result set and the JDBC session are closed in finally, even when the query fails.
	 */
	private String getProdVolPadrao(BigDecimal codProd) throws Exception {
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
			if (rsCodVolPadrao.next()) {
				codVol = rsCodVolPadrao.getString("CODVOL");
			}
			return codVol;
		} finally {
			JdbcUtils.closeResultSet(rsCodVolPadrao);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Flattens every bus key into one <pk> element, with one child per PK field in descriptor
	 * order. For ItemNota, two keys give NUNOTA, SEQUENCIA, NUNOTA, SEQUENCIA.
	 */
	public static Element retornaPksBarramento(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao) {
		Element pkElem = new Element("pk");

		EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
		Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
		int qtdCamposPk = pksEnvolvidas.size() * fds.length;

		for (Iterator<EntityPrimaryKey> ite = pksEnvolvidas.iterator(); ite.hasNext();) {
			EntityPrimaryKey key = ite.next();
			for (int i = 0; i < fds.length; i++) {

				Element pkField = new Element(fds[i].getField().getName());
				pkField.addContent(key.getValues()[i].toString());
				pkElem.addContent(pkField);

			}

		}

		return pkElem;
	}

	/**
	 * Adds one child per persistent field, named after the field, in the map's key order.
	 */
	public static Element passarVOParaElement(DynamicVO entidadeVO, Element element, EntityDAO dao) throws Exception {

		Map campos = dao.getSQLProvider().getPersistentFieldsByName();

		for (Object campo : campos.keySet()) {
			XMLUtils.addContentElement(element, campo.toString(), entidadeVO.getProperty(campo.toString()));
		}

		return element;
	}

	/**
	 * Sums VLRTOTMOE minus VLRDESCMOE per note, with nulls counted as 0. servicoMoeda covers
	 * USOPROD 'S'. produtoMoeda excludes 'S' and 'D'.
	 */
	public static void cancularProdutoServicoMoeda(JdbcWrapper jdbc, Element totaisElem, BigDecimal nuNota) throws Exception {

		// Cálculo para Serviço Moeda
		StringBuffer queTotais = new StringBuffer();
		queTotais.append(" SELECT");
		queTotais.append("\tSUM(nullValue(ITE.VLRTOTMOE, 0) - nullValue(ITE.VLRDESCMOE, 0))");
		queTotais.append(" FROM ");
		queTotais.append("\tTGFITE ITE");
		queTotais.append(" WHERE");
		queTotais.append("\tITE.NUNOTA = :NUNOTA");

		NativeSql queTotalServicoMoeda = new NativeSql(jdbc);
		queTotalServicoMoeda.appendSql(queTotais.toString());
		// Conditions are appended after the shared base WHERE, so each query narrows the same item
		// set.
		queTotalServicoMoeda.appendSql(" AND ITE.USOPROD = 'S' ");
		queTotalServicoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotServ = queTotalServicoMoeda.executeQuery();

		if (rsQueTotServ.next()) {
			XMLUtils.addAttributeElement(totaisElem, "servicoMoeda", (BigDecimal) rsQueTotServ.getBigDecimal(1));
		}

		// Cálculo para Produto Moeda
		NativeSql queTotalProdutoMoeda = new NativeSql(jdbc);
		queTotalProdutoMoeda.appendSql(queTotais.toString());
		queTotalProdutoMoeda.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
		// 'M' items count only when no TGFVAR row in this note has them as origin.
		queTotalProdutoMoeda.appendSql(" AND (ITE.USOPROD <> 'M' ");
		queTotalProdutoMoeda.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
		queTotalProdutoMoeda.appendSql(" TGFVAR VAR ");
		queTotalProdutoMoeda.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
		// Items with negative SEQUENCIA are left out of the product total.
		queTotalProdutoMoeda.appendSql(" AND ITE.SEQUENCIA >= 0 ");
		queTotalProdutoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotOutroProd = queTotalProdutoMoeda.executeQuery();
		if (rsQueTotOutroProd.next()) {
			XMLUtils.addAttributeElement(totaisElem, "produtoMoeda", (BigDecimal) rsQueTotOutroProd.getBigDecimal(1));
		}
	}

	/**
	 * Scales the currency field by the change in reais. For example, with old 100, new 150 and
	 * currency 20, the field becomes 150 / 100 × 20 = 30, rounded to dec.
	 */
	public static void calculaNovoValorMoeda(DynamicVO itemVO, String nomeCampo, BigDecimal valorNovoEmReais, BigDecimal valorAntigoEmReais, BigDecimal valorEmMoeda, CACHelper.DecimaisGerais decimais) {

		if (decimais == null) {
			try {
				decimais = CACHelper.DecimaisGerais.build(itemVO.asDymamicVO("CabecalhoNota"), itemVO);
			} catch (Exception e) {
				// If the header decimals cannot be built, 9 decimals are used for both discount
				// and unit values.
				decimais = new CACHelper.DecimaisGerais();
				decimais.decimaisVlrDesconto = 9;
				decimais.decimaisVlrUnitario = 9;
			}
		}

		if (valorNovoEmReais.compareTo(valorAntigoEmReais) != 0) {
			// Any field whose name contains "DESC" uses the discount decimals.
			int dec = (nomeCampo.indexOf("DESC") > -1) ? decimais.decimaisVlrDesconto : decimais.decimaisVlrUnitario;
			// A zero old value is divided as 1, so the proportional formula never divides by zero.
			valorAntigoEmReais = valorAntigoEmReais.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : valorAntigoEmReais;
			boolean ehAlteracaoParceiro = JapeSession.getPropertyAsBoolean("e.alteracao.parceiro", false);
			if ((BigDecimalUtil.getValueOrZero(valorEmMoeda).compareTo(BigDecimal.ZERO) != 0) && (!ehAlteracaoParceiro || !nomeCampo.equals("VLRUNITMOE"))) {
				// On a partner change, VLRTOTMOE is rebuilt as QTDNEG × VLRUNITMOE when both are
				// nonzero, instead of being scaled.
				if (ehAlteracaoParceiro && nomeCampo.equals("VLRTOTMOE") && ((itemVO.asDouble("VLRUNITMOE") != 0) && (itemVO.asDouble("QTDNEG") != 0))) {
					itemVO.setProperty(nomeCampo, BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(itemVO.asBigDecimal("VLRUNITMOE"), MATH_CTX), dec));
				} else {
					itemVO.setProperty(nomeCampo, BigDecimalUtil.getRounded(((valorNovoEmReais.divide(valorAntigoEmReais, MATH_CTX)).multiply(valorEmMoeda, MATH_CTX)), dec));
				}
			} else {
				// When there is no currency value, or a partner change touches VLRUNITMOE, the
				// reais value is converted by the header rate instead. For example, 150 / 5 = 30.
				// A rate of 0 or less leaves the field unchanged.
				BigDecimal vlrMoedaCab = itemVO.asBigDecimalOrZero("CabecalhoNota.VLRMOEDA");
				if (vlrMoedaCab.compareTo(BigDecimal.ZERO) > 0) {
					itemVO.setProperty(nomeCampo, BigDecimalUtil.getRounded((valorNovoEmReais.divide(vlrMoedaCab, MATH_CTX)), dec));
				}
			}

		}
	}

	private static final String CAMPO_MOEDA_UNITARIO = "VLRUNITMOE";

	private static final String CAMPO_MOEDA_UNITARIO_DEC = "VLRUNIT_DEC";

	private static final String CAMPO_MOEDA_TOTAL = "VLRTOTMOE";

	private static final String CAMPO_MOEDA_TOTAL_LIQ = "VLRTOTLIQMOE";

	private static final String CAMPO_MOEDA_DESCONTO = "VLRDESCMOE";

	private static final String CAMPO_REAL_UNITARIO = "VLRUNIT";

	private static final String CAMPO_REAL_UNITARIO_LIQ = "VLRUNITLIQ";

	private static final String CAMPO_REAL_UNITARIO_LIQ_MOE = "VLRUNITLIQMOE";

	private static final String CAMPO_REAL_TOTAL = "VLRTOT";

	private static final String CAMPO_REAL_TOTAL_LIQ = "VLRTOTLIQ";

	private static final String CAMPO_REAL_DESCONTO = "VLRDESC";

	private static final String CAMPO_REAL_PERCENTUAL_DESCONTO = "PERCDESC";

	private static final String CAMPO_REAL_ALIQUOTA_IPI = "ALIQIPI";

	private static final String CAMPO_REAL_VALOR_ICMS = "VLRICMS";

	private static final String CAMPO_REAL_BASE_ICMS = "BASEICMS";

	private static final String CAMPO_QUANTIDADE = "QTDNEG";

	private static final String CAMPO_TIPO_OPERACAO = "TipoOperacao";

	private static final String CAMPO_COMPLEMENTO = "COMPLEMENTO";

	private static final String CAMPO_VLRTOTLIQREF = "VLRTOTLIQREF";

	private static final String NUNOTA_PARAM = "NUNOTA";

	public static void calculaNovoValorMoeda(DynamicVO itemVO, String nomeCampo, BigDecimal valorNovoEmReais,
			BigDecimal valorAntigoEmReais, BigDecimal valorEmMoeda) {
		calculaNovoValorMoeda(itemVO, nomeCampo, valorNovoEmReais, valorAntigoEmReais, valorEmMoeda, null);
	}

	/**
	 * Recalculates the item's currency and real fields from the field named in campoAlterado,
	 * which must not be null. Currency values times the rate give reais, and reais divided by the
	 * rate give currency. Null fields are read as zero.
	 */
	public static void recalcularValoresMoeda(DynamicVO cabVO, DynamicVO itemVO, String campoAlterado, BigDecimal vlrCotacaoMoeda, DecimaisGerais decimaisGerais) throws Exception {

		// Nothing is recalculated unless the exchange rate is positive. This also keeps the
		// real-to-currency conversion at 141 from dividing by zero.
		if (vlrCotacaoMoeda.doubleValue() > 0) {
			// Permitir o uso de campos transientes no vo.
			itemVO.setAceptTransientProperties(true);

			// Empresa está habilitada ao parâmetro com.impfiscal.trunca.vlrtot
			boolean paramTruncaVlrTotal = (boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");

			// É cupom fiscal, pré-venda ou DAV?
			boolean ehCupomFiscal = ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO(CAMPO_TIPO_OPERACAO));

			BigDecimal qtdNegociada = itemVO.asBigDecimalOrZero(CAMPO_QUANTIDADE);
			BigDecimal vlrTotalMoeda = itemVO.asBigDecimalOrZero(CAMPO_MOEDA_TOTAL);

			// Aplica o arredondamento sempre dos decimais mais atuais do sistema
			qtdNegociada = BigDecimalUtil.getRounded(qtdNegociada, decimaisGerais.decimaisQtdNegociada);

			// Na hora de recalcular primeiro deve analizar o parâmetro "Top Qtd. Zero" (top.qtd.zero)
			// antes do parâmetro "Aceita Qtd. Zero?" (aceita.qtd.zero.nota.complementar);
			HashSet<Integer> topsQtdZero = new HashSet<Integer>();
			String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");

			// Parsing stops at the first entry that is not an integer. TOPs read before it stay in
			// the set; the rest are dropped. Spaces are not trimmed, so " 20" fails. An empty or
			// null parameter leaves the set empty.
			try {
				// Verificando se há alguma TOP parametrizada para permitir a quantidade zerada
				for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(",")) {
					topsQtdZero.add(Integer.valueOf(top));
				}
			} catch (Exception e) {
				// Não faz nada, quer dizer que tentou "parsear" o valor do parâmetro ou algum outro processo e encontrou algum
				// dado invalido no parâmetro;
			}

			boolean aceitaZeroNotaComplementar = (boolean) MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar");

			// VO para checar se é Complementar/Complementar Retroativa
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO(CAMPO_TIPO_OPERACAO);

			// Checar se é Complementar/Complementar Retroativa
			boolean isComplemento = "S".equals(topVO.asString(CAMPO_COMPLEMENTO));

			// Checar se a TOP está parametrizada para aceitar QTD zero;
			boolean isTopsQtdZero = topsQtdZero.contains(Integer.valueOf(topVO.asBigDecimal("CODTIPOPER").intValue()));

			// Quantidade auxiliar obtida do Valor Total dividido pelo Unitário (ou 1 quando algum deles for zero),
			// usada quando o item é de nota complementar com quantidade zero
			BigDecimal qtdNegAux = BigDecimal.ZERO, vlrTotAux = itemVO.asBigDecimalOrZero(CAMPO_REAL_TOTAL), vlrUnitAux = itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO);

			// Example: VLRTOT 150 and VLRUNIT 50 give 3. When either of them is zero, the
			// auxiliary quantity is 1.
			if (vlrTotAux.doubleValue() != 0 && vlrUnitAux.doubleValue() != 0) {
				qtdNegAux = BigDecimalUtil.getRounded(vlrTotAux.divide(vlrUnitAux, MATH_CTX), decimaisGerais.decimaisQtdNegociada);
			} else {
				qtdNegAux = BigDecimalUtil.getRounded(BigDecimal.ONE, decimaisGerais.decimaisQtdNegociada);
			}

			// Caso o item atendar todos esses critérios, deve seguir por um cálculo diferente, porém bem parecido com o
			// usado quando a alteração é feita em "Moeda";
			if (isNotaComplementarMoedaQtdeZero(campoAlterado, aceitaZeroNotaComplementar, isComplemento, isTopsQtdZero, qtdNegociada)) {

				// In this case the auxiliary quantity stands in for the zero quantity in every
				// total and division.
				if (campoAlterado.equals(CAMPO_MOEDA_UNITARIO)) {
					// Aplicar Valor Unitário Moeda e o Unitário

					// Calcula novo valor Unitário
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegAux, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegAux,MATH_CTX), decimaisGerais.decimaisVlrDesconto);

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);

				} else if (CAMPO_MOEDA_TOTAL.equals(campoAlterado)) {
					// Aplicar Valor Unitário Moeda e o Unitário

					itemVO.setProperty(CAMPO_MOEDA_UNITARIO, BigDecimalUtil.getRounded(vlrTotalMoeda.divide(qtdNegAux, MATH_CTX), decimaisGerais.decimaisVlrUnitario));

					// Calcula novo valor Unitário
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_UNITARIO, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegAux, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegAux,MATH_CTX), decimaisGerais.decimaisVlrDesconto);

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);
				}

			} else {
				if (campoAlterado.equals(CAMPO_REAL_UNITARIO)) {
					// Calcula novo valor Unitário Moeda
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_MOEDA_UNITARIO, vlrCotacaoMoeda, null, true);

					// Example: quantity 2 and currency unit 10.555 with 2 decimals give 21.11.
					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
					// The guard avoids division by zero. A zero or negative quantity leaves the
					// discount out of the net total.
					if (qtdNegociada.doubleValue() > 0) {
						vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegociada,MATH_CTX), decimaisGerais.decimaisVlrDesconto);
					}

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

				} else if (campoAlterado.equals(CAMPO_MOEDA_UNITARIO)) {
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);

					// Verifica parâmetro de atualizar campo decimal
					boolean ajustaMoeda = MGECoreParameter.getParameterAsBoolean("com.ajusta.dec.calc.moeda");
					// The transient VLRUNIT_DEC takes the currency unit times the rate, rounded to
					// 9 decimals, and is preferred at 233.
					if (ajustaMoeda) {
						itemVO.setAceptTransientProperties(true);
						aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_MOEDA_UNITARIO_DEC, vlrCotacaoMoeda, 9);
					}

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);

					BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
					if (qtdNegociada.doubleValue() > 0) {
						vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegociada,MATH_CTX), decimaisGerais.decimaisVlrDesconto);
					}

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);
				} else if (campoAlterado.equals(CAMPO_MOEDA_DESCONTO)) {
					// A changed currency discount only converts the discount into reais.
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_REAL_DESCONTO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrDesconto);
				} else if (CAMPO_QUANTIDADE.equals(campoAlterado) || CAMPO_MOEDA_TOTAL.equals(campoAlterado)) {
					// Calcula novo valor do Total Moeda

					if (CAMPO_QUANTIDADE.equals(campoAlterado)) {
						// A changed total already carries the new currency total. Only a quantity
						// change rebuilds it from the unit value.
						vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					}

					// Aplicar Valor Unitário Moeda e o Unitário
					if (qtdNegociada.doubleValue() > 0) {
						// The currency unit value stays unrounded until 214. This lets the totals
						// at 197 and 211 use the exact quotient. Example: total 10 over quantity
						// 3.
						itemVO.setProperty(CAMPO_MOEDA_UNITARIO, vlrTotalMoeda.divide(qtdNegociada, MATH_CTX));
					}

					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_UNITARIO, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, null);

					// Verifica parâmetro de atualizar campo decimal
					boolean ajustaMoeda = MGECoreParameter.getParameterAsBoolean("com.ajusta.dec.calc.moeda");
					if (ajustaMoeda) {
						itemVO.setAceptTransientProperties(true);
						// VLRUNIT_DEC takes VLRUNIT before it is rounded at 206, so the total at
						// 233 uses the finer value.
						itemVO.setProperty(CAMPO_MOEDA_UNITARIO_DEC, itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO));
					}

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
					if (qtdNegociada.doubleValue() > 0) {
						vlrDescontoMoeda = itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegociada,MATH_CTX);
					}

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);

					// Atualiza o campo unitário real com o valor arredondado
					itemVO.setProperty(CAMPO_REAL_UNITARIO, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO), decimaisGerais.decimaisVlrUnitario));

					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);

					// Atualiza o campo unitário Moeda com os decimais do Unitário
					itemVO.setProperty(CAMPO_MOEDA_UNITARIO,BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario));
				} else if (CAMPO_REAL_PERCENTUAL_DESCONTO.equals(campoAlterado)) {
					// The currency total and the real total each feed their own discount
					// recalculation below.
					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					recalculaValorDesconto(cabVO, itemVO, vlrTotalMoeda, CAMPO_MOEDA_DESCONTO, decimaisGerais.decimaisVlrUnitario);

					BigDecimal vlrTotalEmReais = BigDecimal.ZERO;

					if (itemVO.containsProperty(CAMPO_MOEDA_UNITARIO_DEC) && BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC)) != 0) {
						vlrTotalEmReais = getVlrTotalItem(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC), ehCupomFiscal, paramTruncaVlrTotal);
					} else {
						vlrTotalEmReais = getVlrTotalItem(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO), ehCupomFiscal, paramTruncaVlrTotal);
					}

					recalculaValorDesconto(cabVO, itemVO, vlrTotalEmReais, CAMPO_REAL_DESCONTO, decimaisGerais.decimaisVlrUnitario);
				}
			}

			// Calcular o Valor Total Real
			BigDecimal vlrTotalEmReais = BigDecimal.ZERO, vlrUnitDec = BigDecimal.ZERO;
			// A nonzero VLRUNIT_DEC takes precedence over VLRUNIT when computing the real total.
			if (itemVO.containsProperty(CAMPO_MOEDA_UNITARIO_DEC) && BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC)) != 0) {

				vlrUnitDec = itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC);
			} else {
				vlrUnitDec = itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO);
			}

			// Em nota complementar com quantidade zero o total é calculado sobre a quantidade auxiliar
			if (isNotaComplementarMoedaQtdeZero(campoAlterado, aceitaZeroNotaComplementar, isComplemento, isTopsQtdZero, qtdNegociada)) {
				vlrTotalEmReais = getVlrTotalItem(qtdNegAux, vlrUnitDec, ehCupomFiscal, paramTruncaVlrTotal);
			} else {
				vlrTotalEmReais = getVlrTotalItem(qtdNegociada, vlrUnitDec, ehCupomFiscal, paramTruncaVlrTotal);
			}

			// O Valor Total só é atualizado quando a alteração foi no Unitário Moeda, no Total Moeda ou na Quantidade
			if ((CAMPO_MOEDA_UNITARIO.equals(campoAlterado) || CAMPO_MOEDA_TOTAL.equals(campoAlterado) || CAMPO_QUANTIDADE.equals(campoAlterado))) {
				itemVO.setProperty(CAMPO_REAL_TOTAL, vlrTotalEmReais);
			}

			// The whole discount is subtracted, not a per-unit share.
			itemVO.setProperty(CAMPO_REAL_TOTAL_LIQ, vlrTotalEmReais.subtract(itemVO.asBigDecimalOrZero(CAMPO_REAL_DESCONTO)));
			itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO)));

			if (isNotaComplementarMoedaQtdeZero(campoAlterado, aceitaZeroNotaComplementar, isComplemento, isTopsQtdZero, qtdNegociada)) {
				// In this case the auxiliary quantity replaces the zero quantity as divisor.
				itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ_MOE, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_TOTAL_LIQ).divide(qtdNegAux, MATH_CTX));
				// VLRTOTLIQ was set at 252, so it is not null here.
				itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ, itemVO.asBigDecimal(CAMPO_REAL_TOTAL_LIQ).divide(qtdNegAux, MATH_CTX));

			} else {

				// A zero quantity sets both net unit values to zero instead of dividing.
				if (qtdNegociada.doubleValue() == 0) {
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ, BigDecimal.ZERO);
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ_MOE, BigDecimal.ZERO);
				} else {
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ_MOE, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_TOTAL_LIQ).divide(qtdNegociada, MATH_CTX));
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ, itemVO.asBigDecimal(CAMPO_REAL_TOTAL_LIQ).divide(qtdNegociada, MATH_CTX));
				}
			}

		}
	}

	/**
	 * True only when all of these hold: the changed field is one of those listed, the parameter
	 * allows zero quantity, the TOP is complementary, the TOP is not in "top.qtd.zero", and the
	 * quantity is exactly zero.
	 */
	private static boolean isNotaComplementarMoedaQtdeZero(String campoAlterado, boolean aceitaZeroNotaComplementar, boolean isComplemento, boolean isTopsQtdZero, BigDecimal qtdeNegociada) {
		// Aqui vamos destrinchar passo a passo dessa "grande" condição.
		// campoAlterado => O campo alterado deve ser um dos campos tratados aqui;
		// aceitaZeroNotaComplementar => Parâmetro que indica se é possível trabalhar com quantidade zerada;
		// isComplemento => Verifica se a TOP está marcada como "Complementar";
		// isTopsQtdZero => A TOP não pode estar no parâmetro "Top Qtd. Zero";
		// qtdeNegociada => A quantidade negociada do item deve ser 0;
		// caso todos os critérios forem atendidos, quer dizer que ele poderá seguir com o tratamento especial nesse item;

		if (!CAMPO_MOEDA_TOTAL.equals(campoAlterado) && !CAMPO_MOEDA_UNITARIO.equals(campoAlterado) && !CAMPO_QUANTIDADE.equals(campoAlterado)
				&& !CAMPO_REAL_BASE_ICMS.equals(campoAlterado) && !CAMPO_REAL_VALOR_ICMS.equals(campoAlterado) && !CAMPO_REAL_ALIQUOTA_IPI.equals(campoAlterado)
				&& !CAMPO_VLRTOTLIQREF.equals(campoAlterado))
			return false;

		// doubleValue treats 0.00 as zero as well.
		if (!aceitaZeroNotaComplementar || !isComplemento || isTopsQtdZero || qtdeNegociada.doubleValue() != 0)
			return false;

		return true;
	}

	/**
	 * Returns "S" when the order has a print occurrence and "N" when it does not. Returns "" when
	 * the registration parameter is off.
	 */
	public static String getPedidoImpresso(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		boolean registraImpressaoPedido = MGECoreParameter.getParameterAsBoolean("com.registrar.impressao.pedido");

		if (registraImpressaoPedido) {
			NativeSql sqlVerificaPedido = getSqlVerificaPedido(jdbc);

			// Adicionando parâmetros no NativeSql
			sqlVerificaPedido.setNamedParameter(NUNOTA_PARAM, nuNota);

			// Executando query para verificar se o pedido ja foi impresso
			ResultSet rset = sqlVerificaPedido.executeQuery();

			// Any matching row means the order was printed.
			String ehPedidoImpresso = rset.next() ? "S" : "N";

			// liberando recursos da query
			NativeSql.releaseResources(sqlVerificaPedido);

			return ehPedidoImpresso;
		} else {
			return "";
		}
	}

	private static NativeSql getSqlVerificaPedido(JdbcWrapper jdbc) {
		NativeSql sqlVerificaPedido = new NativeSql(jdbc);
		sqlVerificaPedido.appendSql(" SELECT CAB.NUNOTA");
		sqlVerificaPedido.appendSql("  FROM TGFCAB CAB ");
		sqlVerificaPedido.appendSql(" WHERE  CAB.TIPMOV = 'P'");
		sqlVerificaPedido.appendSql(" AND CAB.NUNOTA = :NUNOTA");
		// Matches occurrences by prefix, so text after the fixed phrase is ignored.
		sqlVerificaPedido.appendSql(" AND EXISTS (SELECT 1 FROM TGFACT ACT WHERE ACT.NUNOTA = CAB.NUNOTA AND ACT.OCORRENCIAS LIKE 'IMPRESSÃO DE PEDIDO%')");
		sqlVerificaPedido.setReuseStatements(true);
		return sqlVerificaPedido;
	}

	private static BigDecimal getVlrTotalItem(BigDecimal qtd, BigDecimal vlrUnit, boolean ehCupomFiscal, boolean paramTruncaVlrTotal) {
		// Example: 3 × 10.555 = 31.665, which truncates to 31.66 and rounds to 31.67.
		BigDecimal result = qtd.multiply(vlrUnit, MATH_CTX);
		return aplicarCasasDecimaisVlrTotal(result, ehCupomFiscal, paramTruncaVlrTotal);
	}

	private static BigDecimal getVlrTotalItemMoeda(BigDecimal qtd, BigDecimal vlrUnit, int decimaisValorUnitario) {
		// The product is exact and is rounded only once, to the unit-value decimals.
		return BigDecimalUtil.getRounded(qtd.multiply(vlrUnit), decimaisValorUnitario);
	}

	/**
	 * Aplica 2 casas decimais ao Valor Total: trunca quando for cupom fiscal e o parâmetro Impressora fiscal trunca
	 * valor total de itens (com.impfiscal.trunca.vlrtot) estiver habilitado; caso contrário, arredonda.
	 */
	private static BigDecimal aplicarCasasDecimaisVlrTotal(BigDecimal valor, boolean ehCupomFiscal, boolean paramTruncaVlrTotal) {

		// Truncation needs both a fiscal-receipt operation and the parameter. Every other case is
		// rounded.
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			valor = BigDecimalUtil.truncate(valor, 2);
		} else {
			valor = BigDecimalUtil.getRounded(valor, 2);
		}
		return valor;
	}

	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda) {
		aplicaVlrMoedaCampo(itemVO, nomeCampoMoeda, nomeCampo, valorMoeda, null, false);
	}

	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda, Integer numeroCasasDecimais) {
		aplicaVlrMoedaCampo(itemVO, nomeCampoMoeda, nomeCampo, valorMoeda, numeroCasasDecimais, false);
	}

	/**
	 * divide=true converts reais to currency; otherwise currency is multiplied into reais. A null
	 * decimal count stores the value unrounded.
	 */
	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda, Integer numeroCasasDecimais, boolean divide) {
		BigDecimal valor = null;

		if (divide) {
			valor = itemVO.asBigDecimalOrZero(nomeCampoMoeda).divide(valorMoeda, MATH_CTX);
		} else {
			valor = itemVO.asBigDecimalOrZero(nomeCampoMoeda).multiply(valorMoeda, MATH_CTX);
		}

		// Arredondamento com as casas decimais informadas
		if (numeroCasasDecimais != null) {
			valor = BigDecimalUtil.getRounded(valor, numeroCasasDecimais);
		}

		itemVO.setProperty(nomeCampo, valor);
	}

	private static void recalculaValorDesconto(DynamicVO cabVO, DynamicVO itemVO, BigDecimal valorTotal, String nomeCampoDesconto, int decimais) throws Exception {
		BigDecimal valorDesconto = BigDecimal.ZERO;
		boolean ehCompra = ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));
		boolean paramArredondaVlrDesconto = (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
		if (itemVO.asDouble("PERCDESC") != 0) {
			if (ehCompra) {
				// Purchases round to the global price decimals. Sales round to 2 below, matching
				// decimaisVlrDesconto in DecimaisGerais. Example: a total of 123.45 at 10% gives
				// 12.345, which becomes 12.35 at 2 places.
				valorDesconto = BigDecimalUtil.getRounded(valorTotal.multiply(itemVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), ComercialUtils.getDecimaisPrecoGlobal());	
			} else {
				BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC"); 
				
				// VLRDESCMOE prefers the currency percentage. If that property is absent, it falls
				// back to the generic high-precision one, then to PERCDESC.
				if ("VLRDESCMOE".equals(nomeCampoDesconto) && itemVO.containsProperty("__PERCDESCMOE_MAX_PRECISAO")) {
					percDesc = itemVO.asBigDecimal("__PERCDESCMOE_MAX_PRECISAO");
				} else if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				} 
				valorDesconto = BigDecimalUtil.getRounded(valorTotal.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);	
				if (paramArredondaVlrDesconto) {
					// The total discount becomes a whole multiple of the unit discount. Example:
					// 12.35 over QTDNEG 3 with 2 decimals gives 4.12, times 3 gives 12.36. QTDNEG
					// must be nonzero or divide throws ArithmeticException.
					valorDesconto = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(valorDesconto.divide(itemVO.asBigDecimal("QTDNEG"), MATH_CTX), decimais ).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
			}
		}
		// Runs even when PERCDESC is zero, so any earlier discount in the field is overwritten
		// with zero.
		itemVO.setProperty(nomeCampoDesconto, valorDesconto);
	}

	public static Timestamp getDataPrimeiroVencto(DynamicVO tpvVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		return getDataPrimeiroVencto(tpvVO, cabVO.asDymamicVO("Parceiro"), cabVO.asTimestamp("DTENTSAI"), cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"), dwfEntityFacade);
	}

	/**
	 * Calcula a data do primeiro vencimento a partir da data base, somando o prazo
	 * da primeira ParcelaPagamento do tipo de venda, caso exista alguma.
	 */
	public static Timestamp getDataPrimeiroVencto(
			DynamicVO tpvVO, 
			DynamicVO parcVO, 
			Timestamp dtEntSai, 
			Timestamp dtFatur, 
			Timestamp dtNeg,
			String tipMov, 
			EntityFacade dwfEntityFacade) throws Exception {
		
		final Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(dtEntSai, dtFatur, dtNeg, tipMov);
		// When a period-based base date exists, it is returned as is, without adding a prazo or
		// adjusting for the partner.
		Calendar cal = ComercialUtils.getDataBasePorPeriodo(dwfEntityFacade, tpvVO.asBigDecimal("CODTIPVENDA"), dtBaseVct);

		if (cal == null) {
			cal = Calendar.getInstance();
			Timestamp dtBaseVct2 = dtBaseVct;
			
			// Subtype "1" counts the prazo straight from the base date.
			if (!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				dtBaseVct2 = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, parcVO, dtBaseVct);
			}
	
			FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] {tpvVO.asBigDecimal("CODTIPVENDA")});
			// Ordering by PRAZO puts the smallest prazo first.
			finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
			Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			cal.setTimeInMillis(dtBaseVct2.getTime());
			int prazo = 0;
			
			// Usa o menor prazo; se for zero, considera a parcela seguinte
			if (!parcelasPagamentos.isEmpty()) {
				Iterator<DynamicVO> ite = parcelasPagamentos.iterator();
				DynamicVO ppgVO = ite.next();
				prazo = ppgVO.asInt("PRAZO");
	
				// Only one zero is skipped. Prazos 0, 30, 60 give 30, while 0, 0, 30 give 0.
				if (prazo == 0 && ite.hasNext()) {
					ppgVO = ite.next();
					prazo = ppgVO.asInt("PRAZO");
				}
			}
			
			cal.add(Calendar.DATE, prazo);
	
			// The partner's fixed-day rule is applied after the prazo has been added.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
				ComercialUtils.ajustaDiaPagamentoParceiro(parcVO, cal);
			}
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	/*
     * Serviço de Baixar Parcelas
     */
    public void baixarParcelasSilenciosamente(ServiceContext serviceCtx) throws Exception {
        
        JapeSession.SessionHandle hnd = null;
        
        setupContext(serviceCtx);
        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            
            AuthenticationInfo authInfo = (AuthenticationInfo)serviceCtx.getAutentication();
            
            MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.fin.cad.movimentacaoFinanceira", authInfo.getUserID());
            boolean temAcessoAmbos = auth.hasAuthorization("Baixa");
            boolean temAcessoRec = auth.hasAuthorization("BaixaRec");
            boolean temAcessoDesp = auth.hasAuthorization("BaixaDesp");
            
            // Set before any baixa, so every parcela in the loop runs under the request's user.
            JapeSession.putProperty("skip_usuario_logado", true);
            JapeSessionContext.putProperty("usuario_logado",authInfo.getUserID());
            
            // One timestamp is shared by all parcelas and is also sent in the authentication
            // event.
            Timestamp dtBaixa = new Timestamp(System.currentTimeMillis());
            
            Element paramElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            Element parcelasElem = XMLUtils.getRequiredChild(paramElem, "parcelas");
            
            Element resultadoElem = new Element("resultado");
            
            List<Element> parcelasList = parcelasElem.getChildren("parcela");
            for (Element parcela : parcelasList) {
            
                BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(parcela);
                DynamicVO financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Financeiro", nuFin);
                
                // RECDESP 1 is receita and -1 is despesa. "Baixa" grants both, and other RECDESP
                // values are not checked. A throw stops the remaining parcelas of the request.
                if (financeiroVO.asInt("RECDESP") == 1 && !temAcessoRec && !temAcessoAmbos) {
    				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04221",
    						                                       new IllegalStateException("Usuário sem permissão para baixar títulos de receita!"));
                }
                else if (financeiroVO.asInt("RECDESP") == -1 && !temAcessoDesp && !temAcessoAmbos) {
    				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04220",
    						                                       new IllegalStateException("Usuário sem permissão para baixar títulos de despesa!"));
                }
    			
                BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID());
                
                DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa( dtBaixa, false);

                // Sem NOSSONUM no título, usa o final do número do documento bancário
                DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
				
                if (StringUtils.getEmptyAsNull(financeiroVO.asString("NOSSONUM")) == null && dadosBancarios.getNumDocumento() != null) {
                
                	// Keeps the last 9 characters, e.g. "00012345678901" becomes "345678901".
                	dadosBaixa.setNossoNum(StringUtils.right(dadosBancarios.getNumDocumento(), 9));                 
                } else {
                    
                	dadosBaixa.setNossoNum(financeiroVO.asString("NOSSONUM"));
                }
                
                baixaHelper.setDadosBaixa(dadosBaixa);

                baixaHelper.baixar(dadosBaixa);

                Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();
    
                Collection mensagens = baixaHelper.getMensagens();
                
                // A new avisos element is built per parcela and added only when that parcela
                // produced messages. All of them go under the single resultado.
                Element avisosElem = new Element("avisos");
                
                // Comeco verificando se existem mensagens e tratando de acordo.
                if (!mensagens.isEmpty()) {
                    Iterator mensagensIte = mensagens.iterator();
                    while (mensagensIte.hasNext()) {
                        String msg = (String)mensagensIte.next();
                        Element msgElem = new Element("aviso");
                        msgElem.addContent(msg);
    
                        avisosElem.addContent(msgElem);
                    }
                    
                    resultadoElem.addContent(avisosElem);
                }
    			
                // Caso haja necessidade de liberação
                if (!liberacoes.isEmpty()) {
                    Element liberacoesBaixa = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacoes);
                    resultadoElem.addContent(liberacoesBaixa);
                }

                if ((Boolean )MGECoreParameter.getParameter("br.com.meldaria.financeiro.autentica")) {
    				// Inciando a autenticacao e adicionando evento
    				Element eventContent = new Element("Autentica");
                    // Read again after baixar, so CODEMPBAIXA reflects the completed baixa.
                    financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Financeiro", nuFin);
    
                    String quantvias = MGECoreParameter.getParameter("br.com.meldaria.financeiro.quantviasnaofisc").toString();
    				// A configured value of "0" is sent as 2 copies.
    				eventContent.setAttribute("quantidade", ("0".equals(quantvias) ? "2" : quantvias));
                    eventContent.setAttribute("CODEMPBAIXA", financeiroVO.asBigDecimal("CODEMPBAIXA").toString());
                    eventContent.setAttribute("dtBaixa", dtBaixa.toString());
                    eventContent.setAttribute("vlrBaixa", Double.toString(dadosBaixa.getValoresBaixa().getVlrTotal()));
                    eventContent.setAttribute("NUFIN", nuFin.toString());
    				serviceCtx.addClientEvent("br.com.meldaria.mgefin.financeiro.Autentica", eventContent);
    			}
            }            
            
            serviceCtx.getBodyElement().addContent(resultadoElem);
        }
        finally {
            // Runs even when a permission check throws partway through the loop.
            JapeSession.close(hnd);
        }

    }

	public void lockResource(BigDecimal nuNota, String path) throws Exception {
		if (nuNota != null && path != null) {
			// The lock key is "path=nuNota". Nothing is locked when either value is null.
			TXLock.getSingleton().lockResource(path + "=" + nuNota);
		}
	}

	/**
	 * Returns null, not an empty list, when the attribute is absent. Names are trimmed, so "a, b"
	 * gives ["a", "b"].
	 */
	private Collection<String> getCamposParaAjustarCasasDecimais(Element itensElem) {
		Collection<String> camposParaAjuste = null;
		
		String campos = XMLUtils.getAttributeAsString(itensElem, "ajustarCasasDecimais");
		if (campos != null) {
			camposParaAjuste = new ArrayList<String>();
			
			String[] listaCampos = campos.split(",");
			for(int i=0; i < listaCampos.length; i++) {
				camposParaAjuste.add(listaCampos[i].trim());
			}
		}

		return camposParaAjuste;
	}

    public static BigDecimal getFinalidadeOperacao(BigDecimal codParc, DynamicVO topVO) throws Exception {
    	BigDecimal nuFinalidadeOp = null;
    	
    	if (codParc != null) {
    		// The partner's NUFOP takes precedence, and the TOP's value is used only when the
    		// partner has none or codParc is null.
    		nuFinalidadeOp = NativeSql.getBigDecimal("NUFOP", "TGFPAR", "CODPARC = ? ", codParc);
    	}
    	
    	if (nuFinalidadeOp == null && topVO != null) {
    		nuFinalidadeOp = topVO.asBigDecimal("NUFOP");
    	}

    	return nuFinalidadeOp;
    }

    public static class DecimaisGerais {
    	public int decimaisQtdNegociada;
    	public int decimaisVlrUnitario;
    	public int decimaisVlrDesconto;
    	
    	private static DecimaisGerais instance;
    	
    	public static DecimaisGerais build(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
    		// Every call returns the same object and overwrites its fields, so a result held from
    		// an earlier call changes too.
    		if (instance == null) {
    			instance = new DecimaisGerais();
    		}
    		
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object [] {itemVO.asBigDecimal("CODPROD")});
			int decimaisVlrProduto = prodVO.asInt("DECVLR");	   	    		

			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
			boolean ehCompra = ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			// An alternative volume applies only when the item's unit differs from the product's
			// and a matching volume exists.
			boolean volumeAlternativo = !volumeIgual && volAltVO != null;
			int decimaisPrecoGlobal = ComercialUtils.getDecimaisPrecoGlobal();

			instance.decimaisQtdNegociada = prodVO.asInt("DECQTD");
			instance.decimaisVlrUnitario = ehCompra ? decimaisPrecoGlobal : getCasasDecimais(volumeAlternativo, decimaisVlrProduto);
			instance.decimaisVlrDesconto = ehCompra ? decimaisPrecoGlobal : 2;
			
			return instance;
    	}
    	
    	private static int getCasasDecimais(boolean volumeAlternativo, int decVlrProduto) throws Exception {
    		int decimaisVOA = UnidadeProdutoUtils.getDecimaisVOA();
    		
			return volumeAlternativo? decimaisVOA : decVlrProduto;
			
    	}
    }

	public static class IbgeResult {
		public String id;
		/**
		 * Starts at zero, not null, until a code is set.
		 */
		public BigDecimal codIbge = BigDecimal.ZERO;

		public BigDecimal getCodIbge() {
			return codIbge;
		}

		public void setCodIbge(BigDecimal codIbge) {
			this.codIbge = codIbge;
		}

	}

	public void inicializaTermoAcordoNota (DynamicVO cabVO) throws Exception {
		if (ComercialUtils.ehCTE (cabVO)) {
			cabVO.setProperty("TERMACORDNOTA", cabVO.asString("Parceiro.TERMACORD"));
		}
	}

	public static class ResumoCheckoutProduto {
		private BigDecimal nuCkc;
		private Map<String, Mensagem> mensagemPorProduto = new HashMap<String, Mensagem>();
		private String msg;

		public boolean temErro() {
			Iterator<Map.Entry<String, Mensagem>> itCampos = mensagemPorProduto.entrySet().iterator();
			while (itCampos.hasNext()) {
				Map.Entry<String, Mensagem> entry = itCampos.next();
				Mensagem mensagem = entry.getValue();
				msg = mensagem.toString();
				// An entry counts as an error unless its text is empty and its status is "L".
				// Items added only through registrarItem never count, and any entry replaced by
				// addMensagem always does. msg keeps the text of the last entry checked, and
				// HashMap order decides which one that is.
				if (!(StringUtils.getEmptyAsNull(mensagem.toString()) == null && "L".equals(mensagem.status))) {
					return true;
				}
			}

			return false;
		}
		
		public String getMensagem() {
			return msg;
		}

		public void registrarItem(DynamicVO itemVO) throws Exception {
			BigDecimal nuCheckout = itemVO.containsProperty("CKC_NUCKC") ? itemVO.asBigDecimalOrZero("CKC_NUCKC") : BigDecimal.ZERO;
			String sequencias = itemVO.containsProperty("CKC_SEQCKI") ? itemVO.asString("CKC_SEQCKI") : "";

			// Only the first registered item's checkout is kept, and remover deletes only that
			// header.
			if (nuCkc == null) {
				nuCkc = nuCheckout;
			}

			StringBuffer chave = new StringBuffer();
			// The key has the form "NUCKC:SEQCKI list", e.g. "15:1,2". atualizar splits it on ":"
			// and then on ",". A second call with the same key replaces the earlier message.
			chave.append(nuCheckout).append(":").append(sequencias);
			mensagemPorProduto.put(chave.toString(), new Mensagem());
		}

		public void addMensagem(DynamicVO itemVO, Exception ex) throws Exception {
			BigDecimal nuCheckout = itemVO.containsProperty("CKC_NUCKC") ? itemVO.asBigDecimalOrZero("CKC_NUCKC") : BigDecimal.ZERO;
			String sequencias = itemVO.containsProperty("CKC_SEQCKI") ? itemVO.asString("CKC_SEQCKI") : "";

			StringBuffer chave = new StringBuffer();
			chave.append(nuCheckout).append(":").append(sequencias);

			Mensagem msg = null;

			if (ex instanceof EstoqueException) {
				msg = new Mensagem("E");
			} else {
				msg = new Mensagem("F");
			}

			msg.add(ex.getMessage());
			mensagemPorProduto.put(chave.toString(), msg);
		}

		public Collection<DynamicVO> atualizar() throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> itens = new ArrayList<DynamicVO>();

			Iterator<Map.Entry<String, Mensagem>> itCampos = mensagemPorProduto.entrySet().iterator();
			while (itCampos.hasNext()) {
				Map.Entry<String, Mensagem> entry = itCampos.next();

				String [] pk = entry.getKey().split(":");
				Mensagem mensagem = entry.getValue();

				BigDecimal nuCkc = BigDecimalUtil.valueOf(pk [0]);
				// Each sequence token must be numeric, or BigDecimal throws NumberFormatException.
				Collection sequencias = new ArrayList<>(StringUtils.buildTokens(pk [1], ",", new StringUtils.TokenBuilder() {
					@Override
					public Object buildToken(String token) {
						return new BigDecimal (token);
					}
				}));

				FinderWrapper finder = new FinderWrapper("CheckoutItem", "this.NUCKC = ? AND $IN{this.SEQCKI}IN$ inCollection[1]", new Object [] {nuCkc, sequencias});
				finder.setOrderBy("this.SEQCKI");
				Collection<PersistentLocalEntity> entities = dwfFacade.findByDynamicFinder(finder);
				for (PersistentLocalEntity entity : entities) {
					DynamicVO vo = (DynamicVO) entity.getValueObject();
					// Every item matched by one key gets the same status and message.
					vo.setProperty("STATUS", mensagem.status);
					vo.setProperty("MENSAGEM", mensagem.toString());
					entity.setValueObject((EntityVO) vo);

					itens.add(vo);
				}
			}

			return itens;
		}

		public void remover() throws Exception {
			if (nuCkc != null) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				dwfFacade.removeByCriteria(new FinderWrapper("CheckoutCabecalho", "this.NUCKC = ?", nuCkc));
			}
		}
	}

	private static class Mensagem {
		private StringBuffer buffer;
		private String status;

		public Mensagem() {
			this("L");
		}

		public Mensagem(String status) {
			this.status = status;
			this.buffer = new StringBuffer();
		}

		public void add(String msg) {
			// Messages are joined with a newline, with no leading separator before the first.
			if (buffer.length() > 0) {
				buffer.append("\n");
			}

			buffer.append(msg);
		}

		@Override
		public String toString() {
			return buffer.toString();
		}
	}

	public static void excluirFinanceiro(ServiceContext serviceCtx, EntityPrimaryKey key) throws Exception {
		setupContext(serviceCtx);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", key);

		DynamicVO oldFinVO = (DynamicVO) financeiroEntity.getValueObject();
		// The clone gives the rules a new VO that is separate from the old one.
		DynamicVO newFinVO = oldFinVO.buildClone();

		PrePersistEntityState financeiroPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, "Financeiro", newFinVO, oldFinVO, financeiroEntity);
		financeiroPrePersistEntityState.setDeleting(true);

		BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
		// Rules run before and after the removal, in that order, around the deletion of the
		// entity.
		bRegras.executeBefore(financeiroPrePersistEntityState);

		financeiroPrePersistEntityState.getEntity().remove();

		bRegras.executeAfter(financeiroPrePersistEntityState);

		// NUNOTA comes from the clone because the entity has already been removed.
		validaValoresFinanceiro(newFinVO.asBigDecimal("NUNOTA"));
	}

	public static void validaValoresFinanceiro(BigDecimal nuNota) throws Exception {
		if(nuNota == null) {
			return;
		}
		
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		
		// Only notes with STATUSNOTA "L" are checked again. A null NUNOTA also ends the check
		// early.
		if(!"L".equals(cabVO.asString("STATUSNOTA"))) {
			return;
		}
		
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, null);

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// When the operation type does not update finance, all financial entries of the note are
		// removed instead of being checked.
		if (topVO.asInt("ATUALFIN") == 0) {
			centralFinanceiro.excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			centralFinanceiro.checarTotal(true);
			centralFinanceiro.checarVlrMinimoConta();
		}
	}

	public static void excluirFinanceirosAntigos(Object nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Only entries with no NUCKC are removed.
		dwfFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUCKC IS NULL", new Object[]{nuNota}));
	}

	private boolean isValidacaoSaldoFlexTardia(DynamicVO cabVO, Collection itens) throws Exception {
		// The session property is read only when a session exists.
		boolean isConsultaProdutos = JapeSession.hasCurrentSession() && JapeSession.getPropertyAsBoolean("inclusao.via.consulta.produtos", false);
		boolean usaCamposAdicionaisCarrinho = MGECoreParameter.getParameterAsBoolean("mgecom.usa.campos.adicionais.carrinho");
		boolean usaSaldoPedido = MGECoreParameter.getParameterAsBoolean("com.pedido.usar.saldo.flex");

		// All three settings must be on and there must be more than one item, or no late flex
		// validation happens.
		if (isConsultaProdutos && usaCamposAdicionaisCarrinho && usaSaldoPedido && CollectionUtils.isNotEmpty(itens) && itens.size() > 1) {
			
			ContaCorrenteFlexHelper helper = new ContaCorrenteFlexHelper();
			
			helper.setCabecalhoNota(cabVO);

			Iterator ite = itens.iterator();
			
			while (ite.hasNext()) {
				PrePersistEntityState itemNotaState = (PrePersistEntityState) ite.next();
				DynamicVO itemVO = itemNotaState.getNewVO();

				// Returns at the first item whose product has flex.
				if (helper.temFlex(null, itemVO.asDymamicVO("Produto"))) {
					return true;
				}
			}
		}

		return false;
	}

	public static void ajustaItensNotaComDescontoPromocoesEspeciais(BigDecimal nunota, DynamicVO oldCabVO, 
			DynamicVO newCabVO) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			if (nunota != null) {
				FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {nunota});
				Collection<DynamicVO> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
				List<BigDecimal> codprodProdutosNota = new ArrayList<>();
				for (DynamicVO itemNotaVO : itensNota) {
					BigDecimal codprod = itemNotaVO.asBigDecimal("CODPROD");
					// Each product is handled once, because the per-product overload loads and
					// adjusts every item of that product in the note.
					if (!codprodProdutosNota.contains(codprod)) {
						codprodProdutosNota.add(codprod);
						ajustaItensNotaComDescontoPromocoesEspeciais(nunota, itemNotaVO.asDymamicVO("Produto"));
					}
				}
				
				// Financial entries are generated again only after all item discounts have been
				// saved.
				new CACHelper().geraFinanceiroNota(nunota, newCabVO, oldCabVO, new BarramentoRegra.DadosBarramento());
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public static void ajustaItensNotaComDescontoPromocoesEspeciais(BigDecimal nunota, DynamicVO produtoVO) throws Exception {
		// A null note or product does nothing, and no session is opened.
		if (nunota != null && produtoVO != null) {
			JapeSession.SessionHandle hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			try {
				String grupodescprod = produtoVO.asString("GRUPODESCPROD");
				if (StringUtils.getEmptyAsNull(grupodescprod) != null) {
					FinderWrapper finderDesconto = new FinderWrapper("Desconto", "this.GRUPODESCPROD = ?", new Object[] {grupodescprod});
					// Ordered by NUPROMOCAO descending, so the first row read below is the highest
					// promotion number for the group.
					finderDesconto.setOrderBy("this.NUPROMOCAO DESC");
					Collection<DynamicVO> descontosComGrupodesconto = dwfEntityFacade.findByDynamicFinderAsVO(finderDesconto);

					DynamicVO descontoVO = null;
					BigDecimal nupromocao = null;
					if(descontosComGrupodesconto.iterator().hasNext()) {
						//Ordena pela ultima promocao pegando a maior
						descontoVO = descontosComGrupodesconto.iterator().next();
						nupromocao = descontoVO.asBigDecimal("NUPROMOCAO");
					}

					if (nupromocao != null && participaPromocaoEspecial(dwfEntityFacade, nupromocao)) {
						DynamicVO descontoEspecialVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("DescontosEspeciais", nupromocao);

						BigDecimal leve = descontoEspecialVO.asBigDecimal("LEVE");
						BigDecimal pague = descontoEspecialVO.asBigDecimal("PAGUE");
						
						// Without both LEVE and PAGUE no discount can be derived, and the items
						// are left untouched.
						if (leve != null && pague != null) {
							
							FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", 
									new Object[] {nunota, produtoVO.asBigDecimal("CODPROD")});
							finderItens.setOrderBy("this.SEQUENCIA ASC");
							Collection<DynamicVO> itensProdutoPromocao = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
							DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
							
							BigDecimal qtdProdutos = BigDecimal.ZERO;
							for (DynamicVO itemProdutoVO : itensProdutoPromocao) {
								qtdProdutos = qtdProdutos.add(itemProdutoVO.asBigDecimal("QTDNEG"));
							}
							
							// Promotional quantity is the note's total for this product rounded
							// down to whole LEVE groups: LEVE 3 with 7 units gives 2 groups, so 6
							// units share the discount and 1 unit gets none.
							BigDecimal qtdProdutosAplicarDescontoNota = (qtdProdutos.divide(leve, 0, RoundingMode.DOWN)).multiply(leve);
							BigDecimal qtdRestanteProdutosComDescontoNota = null;
							
							int quantidadeInicialProdutosAplicarDesconto = qtdProdutosAplicarDescontoNota.intValue();
							BigDecimal valorDescontoRecorrente = BigDecimal.ZERO;
							for (DynamicVO itemProdutoVO : itensProdutoPromocao) {
								if (qtdProdutosAplicarDescontoNota.compareTo(BigDecimal.ZERO) > 0) {
									BigDecimal valorUnitario = itemProdutoVO.asBigDecimal("VLRUNIT");
									BigDecimal qtdProdutosItem = itemProdutoVO.asBigDecimal("QTDNEG");
									
									BigDecimal quantidadeComDescontoItem = null;
									
									// Each item takes the smaller of its own QTDNEG and the
									// promotional quantity still left, so an item can be
									// discounted only in part.
									if (qtdProdutosItem.compareTo(qtdProdutosAplicarDescontoNota) >= 0) {
										quantidadeComDescontoItem = qtdProdutosAplicarDescontoNota; 
									} else {
										quantidadeComDescontoItem = qtdProdutosItem;
									}

									//Chave que define quantas quantidades de desconto restantes tem na nota
									qtdRestanteProdutosComDescontoNota = qtdProdutosAplicarDescontoNota.subtract(quantidadeComDescontoItem);

									BigDecimal promocoesPorProduto = ((qtdProdutos.divide(leve, 0, RoundingMode.DOWN)));
									
									// With VLRUNIT 10, LEVE 3, PAGUE 2 and 2 groups, the total
									// discount is 10 * 1 * 2 = 20, spread over the 6 promotional
									// units at 3.33 each. It uses the current item's unit price.
									BigDecimal descontoTotal = valorUnitario.multiply(leve.subtract(pague)).multiply(promocoesPorProduto);
									// The divisor is never zero here, because this branch only
									// runs while the promotional quantity is above zero.
									BigDecimal descontoPorProduto = descontoTotal.divide(new BigDecimal(quantidadeInicialProdutosAplicarDesconto), 2, RoundingMode.HALF_EVEN);
									
									BigDecimal descontoItem = descontoPorProduto.multiply(quantidadeComDescontoItem);
									
									// Runs before this item's promotion share is added to VLRDESC
									// below.
									recalculaValorDesconto(notaVO, itemProdutoVO, itemProdutoVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);

									// The item that uses up the promotional quantity absorbs the
									// rounding remainder: 3.33 * 6 = 19.98, so this item gets 0.02
									// extra and the shares add up to exactly 20.
									if (qtdRestanteProdutosComDescontoNota.compareTo(BigDecimal.ZERO) == 0) {
										//Ultima iteracao verificar se o calculo se pagou (arredondamento)
										BigDecimal simulacaoDescontoTodosItens = valorDescontoRecorrente.add(descontoItem);
										BigDecimal diffTotalDescontoPorSimulacao = descontoTotal.subtract(simulacaoDescontoTodosItens);
										descontoItem = descontoItem.add(diffTotalDescontoPorSimulacao);
									}

									itemProdutoVO.setProperty("VLRDESC", itemProdutoVO.asBigDecimal("VLRDESC").add(descontoItem));
									valorDescontoRecorrente = valorDescontoRecorrente.add(descontoItem);
									dwfEntityFacade.saveEntity("ItemNota", (EntityVO) itemProdutoVO);
									
									//Quantidade que continua restante para o desconto, remove a quantidade de todos que somou no desconto do item
									qtdProdutosAplicarDescontoNota = qtdRestanteProdutosComDescontoNota;

								} else {
									//Quantidade excedida da quantidade que consta para promocao
									recalculaValorDesconto(notaVO, itemProdutoVO, itemProdutoVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);
									dwfEntityFacade.saveEntity("ItemNota", (EntityVO) itemProdutoVO);
								}
							}
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
	}

	private static boolean participaPromocaoEspecial(EntityFacade entityFacade, BigDecimal nupromocao) throws Exception {
		if (nupromocao != null && entityFacade != null) {
			FinderWrapper fwDesconto = new FinderWrapper("DescontosEspeciais", "this.NUPROMOCAO = ?", nupromocao);

			if (entityFacade.findByDynamicFinder(fwDesconto).size() > 0) {
				return true;
			}
		}
		return false;
	}

	private void atualizarRetornoGerencialWMS(PersistentLocalEntity entity, JdbcWrapper jdbc) throws Exception {
		DynamicVO cabNota = (DynamicVO) entity.getValueObject();

		NativeSql queDeletaRec = null;
		// Only headers that point to this note through NUNOTAREC are cleared. A null NUNOTA is
		// treated as 0.
		BigDecimal nuNotaRec = NativeSql.getBigDecimal("1", "TGFCAB", "NUNOTAREC = ?", cabNota.asBigDecimalOrZero("NUNOTA"));
		if (!BigDecimalUtil.isNullOrZero(nuNotaRec)) {
			try {
				queDeletaRec = new NativeSql(jdbc);
				queDeletaRec.appendSql("UPDATE TGFCAB ");
				queDeletaRec.appendSql("SET RETGERWMS = '', ");
				queDeletaRec.appendSql("NURECEBIMENTO = '', ");
				queDeletaRec.appendSql("NUNOTAREC = '' ");
				queDeletaRec.appendSql("WHERE NUNOTAREC = :NUNOTAREC");
				queDeletaRec.setNamedParameter("NUNOTAREC", cabNota.asBigDecimalOrZero("NUNOTA"));
				queDeletaRec.executeUpdate();
			} finally {
				NativeSql.releaseResources(queDeletaRec);
			}
		}

	}

	public void refazCalcPisCofinsDeson(DynamicVO cabVO) throws Exception {
		ImpostosHelpper impHelpper = new ImpostosHelpper();
		impHelpper.refazCalcPisCofinsDeson(cabVO);
	}
}

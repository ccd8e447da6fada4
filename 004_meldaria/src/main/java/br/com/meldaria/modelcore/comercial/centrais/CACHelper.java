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
	private static int NAO_HABILITADO_SUFRAMA = 1;
	private static int HABILITADO_SUFRAMA = 2;
	private static int NAO_ENCONTRADO_SUFRAMA = 3;
	
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	private final static String TRANSMISSAO_NFSE_AUTOMATICA = "A";
	private static final String REVENDA_POR_FORMULA = "D";
	private static final String TPAGNFCE_CREDITO = "03";
	private static final String TPAGNFCE_DEBITO = "04";	
	
	private Runnable financeiroTardioTask;
	private boolean gerarFinanceiroItemAItem = true;
	private boolean inicializacaoProdutoOnlyNew;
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
}

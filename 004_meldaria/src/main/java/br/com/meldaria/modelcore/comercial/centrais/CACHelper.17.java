package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class CACHelper {
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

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
	
	private static class NotaDivergente {
		BigDecimal nuNota;
		BigDecimal vlrNotaAnterior;
		BigDecimal vlrNotaAtual;
		BigDecimal vlrDiferenca;
		List<ItemDivergente> itensDivergentes;
	}
	
	private static class ItemDivergente {
		BigDecimal sequencia;
		BigDecimal vlrUnitAnterior;
		BigDecimal vlrUnitAtual;
		BigDecimal codProduto;
		String descricaoProduto;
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
}

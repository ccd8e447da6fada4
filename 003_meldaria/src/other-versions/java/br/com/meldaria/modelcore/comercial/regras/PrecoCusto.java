/*
 * Recomputes cost and price data for a note after its header or items are updated or deleted.
 * beforeUpdate stores the header's previous DTENTSAI in the JapeSession, and afterUpdate reads it
 * back, so the two must run in that order within one session. afterUpdate uses the operation type,
 * note status and session flags to choose the entry cost calculation, the production cost
 * calculation or only a log line. For purchases it may also send price variations to the client as
 * XML and queue one e-mail for subscribed users. afterDelete recalculates entry cost for a
 * released note's date.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.aviso.tela.AvisoCustoMGE;
import br.com.meldaria.modelcore.aviso.tela.AvisoInicializacaoTelaLoader;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Classe que configura a regra de preco de custo
 *
 */

public class PrecoCusto extends RegraAdapter {

    /**
     * Session flag read in afterUpdate; when true, a note with STATUSNOTA L is recalculated even
     * when it is not being confirmed.
     */
    private static final String RECALCULO_PRECO_CUSTO_AUTOMATICO = "br.com.meldaria.mgefin.recalculo.custopreco.Automatico";

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
	// Armazena na sessão a data de entrada/saída antiga quando ela está sendo alterada
	DynamicVO cabOldVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
	// The old date is stored only when DTENTSAI is among the modified fields and previously held a
	// value; otherwise the session property is not touched.
	if(ctx.getPrePersistEntityState().getModifingFields().isModifing("DTENTSAI") && cabOldVO.asTimestamp("DTENTSAI") != null) {
    	JapeSession.putProperty("alteracao.nota.calculo.preco.custo.old.dtentsai", cabOldVO.asTimestamp("DTENTSAI"));
    }

    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
	JdbcWrapper jdbc = null;
	try {
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfEntityFacade.getJdbcWrapper();
	    // One JDBC session serves both calculation branches and is closed in the finally block
	    // even when a calculation throws.
	    jdbc.openSession();

	    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
	    boolean autoRecalcular = JapeSession.getPropertyAsBoolean(RECALCULO_PRECO_CUSTO_AUTOMATICO, Boolean.FALSE);
	    
	    String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
	    DynamicVO cabVO = null;
	    // The rule serves both the item and the header entity: for ItemNota the header comes
	    // through its CabecalhoNota relation, otherwise the new VO is the header itself.
	    if ("ItemNota".equals(entityName)) {
		cabVO = ctx.getPrePersistEntityState().getNewVO().asDymamicVO("CabecalhoNota");
	    } else {
		cabVO = ctx.getPrePersistEntityState().getNewVO();
	    }

	    if (cabVO != null) {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		String tipMov = topVO.asString("TIPMOV");
		// The movement type is searched for in the dash-separated list. TIPMOV C is found at index
		// 2, so purchases take the cost branch. F is not found, so it can only reach the
		// production branch.
		boolean booCustos = "O-C-E-T-D-N".indexOf(tipMov) > -1;
		// se estiver confirmando a nota ou, com recálculo automático, a nota estiver L (liberada)
		boolean podeRecalcular = (confirmando || (autoRecalcular && "L".equals(cabVO.asString("STATUSNOTA"))));
		String precifica = topVO.asString("PRECIFICA");
		// PRECIFICA N or A disables the routine; S is not in N-A, so with S
		// executarRotinaCustoPreco is true.
		boolean executarRotinaCustoPreco = !("N-A".indexOf(precifica) > -1);

		ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PRECIFICA: " + precifica);
		ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","TIPMOV: " + tipMov);
		

		// Example: confirmando false, autoRecalcular true, STATUSNOTA L and TIPMOV C make
		// podeRecalcular and booCustos true, so with PRECIFICA S this branch runs.
		if (executarRotinaCustoPreco && podeRecalcular && booCustos) {
		    Collection<String> msgAvisos = new ArrayList<String>();
		    Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco;

		    AvisoInicializacaoTelaLoader.AvisoInicializacaoTela aviso = new AvisoCustoMGE().loadAviso();
		    // Variations are shown and mailed only for purchase notes (C) with PRECIFICA S and the
		    // system parameter on; they are still fetched below whatever this flag is.
		    boolean apresentaVariacaoPreco = "C".equals(tipMov) && "S".equals(precifica) && MGECoreParameter.getParameterAsBoolean("com.apresenta.variacao.preco.nota.compra");
		    // A pending cost notice, when one exists, heads the message list, followed by the
		    // messages returned by the cost calculation.
		    if (aviso != null) {
			msgAvisos.add(aviso.message);
		    }

		    PrecoCustoHelper precoCusto = new PrecoCustoHelper();
		    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Calculando preço e custo...");
		    /* Obtém a data de entrada/saída antiga da nota.
		     * Caso seja a mesma data da atual, passa o parâmetro como nulo ao calcularCustoEntradaNota.
		     */
		    Timestamp dtEntSaiAnt = (Timestamp) JapeSession.getProperty("alteracao.nota.calculo.preco.custo.old.dtentsai");
		    // Only the dates are compared, so moving DTENTSAI to another time on the same day
		    // counts as no change and null is passed.
		    if(dtEntSaiAnt != null && TimeUtils.compareOnlyDates(dtEntSaiAnt, cabVO.asTimestamp("DTENTSAI")) == 0) {
		    	dtEntSaiAnt = null;
		    }
		    msgAvisos.addAll(precoCusto.calcularCustoEntradaNota(cabVO.asBigDecimal("NUNOTA"), jdbc,dtEntSaiAnt));
		    // The combined messages are posted to the rule bus once; the same list is also written
		    // to the process log further down.
		    ctx.getBarramentoRegra().addMensagem(msgAvisos);

		    // Variations are looked up by note number against the validity date that
		    // ComercialUtils derives from the header for price tables.
		    variacoesPreco = precoCusto.getVariacaoPrecoCompra(cabVO.asBigDecimal("NUNOTA"),ComercialUtils.getDataVigorParaPrecoTabela(cabVO));		 
		 
		    if(apresentaVariacaoPreco && !variacoesPreco.isEmpty()) {
		    	// Each variation becomes a produto element under a produtos root, with the
		    	// validity date as day/month/year and amounts as currency text; the tree is then
		    	// sent as a client event.
		    	Element variacoes = new Element("produtos");
		    	for (PrecoCustoHelper.VariacaoPrecoCompra variacao : variacoesPreco) {
		    		Element variacaoElem = new Element("produto");
		    		XMLUtils.setAttibuteValue(variacaoElem, "codProd", variacao.getCodProd());
		    		XMLUtils.setAttibuteValue(variacaoElem, "descrProd", variacao.getDescrProd());
		    		XMLUtils.setAttibuteValue(variacaoElem, "complemento", variacao.getComplemento());
		    		XMLUtils.setAttibuteValue(variacaoElem, "controle", variacao.getControle());
		    		XMLUtils.setAttibuteValue(variacaoElem, "codTab", variacao.getCodTab());
		    		XMLUtils.setAttibuteValue(variacaoElem, "dtVigor", TimeUtils.formataDDMMYYYY(variacao.getDtVigor()));
		    		XMLUtils.setAttibuteValue(variacaoElem, "preco", BigDecimalUtil.toCurrency(variacao.getPreco()));
		    		XMLUtils.setAttibuteValue(variacaoElem, "percVariacao", BigDecimalUtil.toCurrency(variacao.getPercVariacao()));
		    		XMLUtils.setAttibuteValue(variacaoElem, "precoAnterior", BigDecimalUtil.toCurrency(variacao.getPrecoAnterior()));
		    		XMLUtils.setAttibuteValue(variacaoElem, "variacaoPreco", BigDecimalUtil.toCurrency(variacao.getVariacaoPreco()));
		    		variacoes.addContent(variacaoElem);
		    	}
		    	ServiceContext.getCurrent().addClientEvent("br.com.meldaria.exibe.msg.variacao.preco", variacoes);
		    }
		    for (String strAviso : msgAvisos) {
			ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS",strAviso);
		    }
		    
		    // E-mail notices need both a confirmation coming from the WMS entry check and the
		    // on-screen condition above; every other outcome only logs why nothing was sent.
		    boolean confirmacaoWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE);
		    if (confirmacaoWMS && apresentaVariacaoPreco) {
		    	ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: analisando variação de preços.");
				// Recipients are users with AVISAVARPRECO S, a non-null e-mail, and either no
				// access limit date or one not earlier than today.
				Collection<DynamicVO> destinatarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.AVISAVARPRECO = 'S' and this.EMAIL IS NOT NULL and (this.DTLIMACESSO IS NULL or this.DTLIMACESSO >= ?)",new Object[] { new Timestamp(TimeUtils.getToday()) }));
				if(!destinatarios.isEmpty()) {
					if(!variacoesPreco.isEmpty()) {
						ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Foram encontradas variações de preço e serão enviadas notificações via e-mail.");
						this.enviaEmailsVariacaoPreco(variacoesPreco, destinatarios, cabVO, dwfEntityFacade);
					} else {
						ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Nenhuma variação de preço encontrada.");
					}
				}  else {
					ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Não há destinatários para receber o aviso de variação de preço.");
				}
		    } else {
		    	ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Não há configuração para envio de mensagens de variação de preço.");
		    }

		    
		} else if (executarRotinaCustoPreco && podeRecalcular && "F".equals(tipMov)) {
		    PrecoCustoHelper precoCusto = new PrecoCustoHelper();
		    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Calculando preço e custo para produção...");
		    precoCusto.calcularCustoProducao(cabVO, jdbc);
		} else {
		    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS","PrecoCusto: Não pode calcular preço/custo devido a configurações.");
		}
	    }
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	}

    }

    @Override
    public void afterDelete(ContextoRegra ctx) throws Exception {
	String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
	DynamicVO cabVO = null;

	// DadosCusto is filled one way for an item delete and another for a header delete, then passed
	// to calcularCustoEntrada.
	PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();

	// An item delete limits recalculation to that product through a CODPROD filter. The item's
	// company is used only when cost is controlled per company; otherwise it is zero.
	if ("ItemNota".equals(entityName)) {
	    DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
	    cabVO = itemVO.asDymamicVO("CabecalhoNota");
	    dadosCusto.setCodEmp((MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) ? itemVO.asBigDecimalOrZero("CODEMP") : BigDecimal.ZERO);
	    dadosCusto.setFiltro(" ALIAS.CODPROD = " + itemVO.asBigDecimal("CODPROD"));
	} else {
	    cabVO = ctx.getPrePersistEntityState().getNewVO();
	    // For a header, a transfer (TIPMOV T) uses the negotiating company CODEMPNEGOC; other
	    // types use CODEMP. No product filter is set here.
	    dadosCusto.setCodEmp(("T".equals(cabVO.asString("TIPMOV")) ? cabVO.asBigDecimalOrZero("CODEMPNEGOC") : cabVO.asBigDecimalOrZero("CODEMP")));
	}

	// Start and end get the same timestamp, the entry/exit date or, when that is null, the
	// negotiation date, giving a one-date range.
	dadosCusto.setDtIni((cabVO.asTimestamp("DTENTSAI") == null) ? cabVO.asTimestamp("DTNEG") : cabVO.asTimestamp("DTENTSAI"));
	dadosCusto.setDtFim(dadosCusto.getDtIni());

	DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

	// se nota estiver liberada e a TOP permitir precificação
	if ("L".equals(cabVO.asString("STATUSNOTA")) && !("N-A".indexOf(topVO.asString("PRECIFICA")) > -1)) {
	    JdbcWrapper jdbc = null;
	    try {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		PrecoCustoHelper precoCusto = new PrecoCustoHelper();
		precoCusto.calcularCustoEntrada(dadosCusto, jdbc);
	    } finally {
		JdbcWrapper.closeSession(jdbc);
	    }

	}
    }


	private void enviaEmailsVariacaoPreco(Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco,
			Collection<DynamicVO> destinatarios, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		// codFila stays null until the first recipient creates the queue message; each later
		// recipient becomes an extra destination of that same message, so the HTML body is built
		// once.
		BigDecimal codFila = null;
		Iterator<?> ite = destinatarios.iterator();
		while (ite.hasNext()) {
			DynamicVO usuVO = (DynamicVO) ite.next();
			String email = usuVO.asString("EMAIL");
			if (codFila == null) {
				DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", email);
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				// The queue entry is stored as a pending HTML e-mail allowing up to three send
				// attempts.
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", "Relação de produtos com variação de custo da nota: " + cabVO.asBigDecimalOrZero("NUMNOTA"));
				filaVO.setProperty("TIPODOC", "B");
				// The body is encoded to ISO-8859-1 and decoded back, so characters outside that
				// charset are replaced before the text is stored as a char array.
				filaVO.setProperty("MENSAGEM", new String(buildMsgVariacaoPreco(variacoesPreco, cabVO, dwfEntityFacade).getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
				filaVO.setProperty("MIMETYPE", "text/html");
				PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
				filaVO = (DynamicVO) filaEntity.getValueObject();
				// CODFILA is read from the created entity's value object and links every remaining
				// recipient to this message.
				codFila = filaVO.asBigDecimal("CODFILA");
			} else {
				DynamicVO emailContatoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
				emailContatoVO.setProperty("CODFILA", codFila);
				emailContatoVO.setProperty("EMAIL", email);
				dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailContatoVO);
			}
		}
	}

	/**
	 * Builds a header with the note number and supplier name, then one table row per variation.
	 * Each row holds the product with its optional complement, the control, the price table code
	 * and name, the validity date as dd/MM/yyyy, and the four amounts.
	 */
	private String buildMsgVariacaoPreco(Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		StringBuffer msg = new StringBuffer();

		msg.append("<html><head><title></title></head><body>");
		msg.append("Houve alteração no preço do(s) produto(s) a seguir:<br><br>");

		msg.append("Número da Nota: ").append(cabVO.asBigDecimalOrZero("NUMNOTA")).append("<br>");
		msg.append("Fornecedor: ").append(cabVO.asString("Parceiro.NOMEPARC")).append("<br><br>");

		msg.append("<table border=\"1\">");
		msg.append("<tr><th>Produto</th><th>Controle</th><th>Tabela de Preço</th><th>Dada de Vigor</th><th>Preço</th><th>Variação (%)</th><th>Preço anterior</th><th>Variação do preço</th>");
		msg.append("</tr>");
		for (PrecoCustoHelper.VariacaoPrecoCompra variacaoPreco : variacoesPreco) {
			msg.append("<tr>");
			msg.append("<td>").append(variacaoPreco.getCodProd()).append(" - ").append(variacaoPreco.getDescrProd());
			msg.append((StringUtils.getEmptyAsNull(variacaoPreco.getComplemento()) == null) ? "" : (" (" + variacaoPreco.getComplemento() + ")")).append("</td>");
			// The control is shown between quotes after passing through trimControleEstoque.
			msg.append("<td>\"").append(ComercialUtils.trimControleEstoque(variacaoPreco.getControle())).append("\"</td>");
			msg.append("<td>").append(variacaoPreco.getCodTab());
			try {
				// A FinderException from the name lookup is ignored, leaving only the table code
				// in the cell; a blank NOMETAB is also left out.
				DynamicVO ntpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("NomeTabelasPreco", new Object[] { variacaoPreco.getCodTab() });
				if(StringUtils.getEmptyAsNull(ntpVO.asString("NOMETAB")) != null)
					msg.append(" - ").append(ntpVO.asString("NOMETAB"));
			} catch (FinderException e) {}
			msg.append("</td>");
			
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			msg.append("<td align=\"center\">").append(df.format(variacaoPreco.getDtVigor())).append("</td>");
			msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPreco())).append("</td>");
			msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPercVariacao())).append("</td>");
			msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPrecoAnterior())).append("</td>");
			msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getVariacaoPreco())).append("</td>");
			msg.append("</tr>");
		}
		msg.append("</table>");

		return msg.toString();
	}
}

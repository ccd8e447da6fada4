package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class CACHelper {	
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

    private static class ItemDivergente {
        BigDecimal sequencia;
        BigDecimal vlrUnitAnterior;
        BigDecimal vlrUnitAtual;
        BigDecimal codProduto;
        String descricaoProduto;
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
	
}

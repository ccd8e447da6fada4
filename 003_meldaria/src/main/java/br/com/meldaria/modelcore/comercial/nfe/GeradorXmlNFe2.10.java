package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class GeradorXmlNFe2
{
    /**
     * Pattern "#0.00" always prints at least one integer digit and exactly two decimals, e.g. 5
     * gives "5.00" and 0.5 gives "0.50". DecimalFormat rounds HALF_EVEN by default. Both formats
     * are static and shared by every instance of this class.
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat( "#0.00",  DS_POINT );
    private static final DecimalFormat dfValor4_en = new DecimalFormat( "#0.0000",  DS_POINT );

    /**
     * Holds the tax rows of the note, keyed by item sequence, tax code and incidence. The lookups
     * below scan it linearly.
     */
    private InMemoryDataSet<ImpostoItem> tgfDinMemDS;
    
    private ResultSet rsetTGFCAB;
    private DynamicVO tipoOperacaoVO;
    private DynamicVO parceiroVO;
    private DynamicVO empresaVO;
    private InformacoesTmpXmlNFe infTmpXmlNFe;
    
    private TotaisItens totaisItens;
    private String modeloBaseIcms;
    private String modeloBaseSt;
    
    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;   
    private TotaisItem totaisItem;
    
    private boolean ehVersaoNFe3 = false;
    private int versaoNFe;
    
    // Cole\u00e7\u00e3o em mem\u00f3ria percorrida com um filtro e uma opera\u00e7\u00e3o que pode interromper a varredura
    private static class InMemoryDataSet<T>
    {
        Collection<T> rows = new ArrayList<>();

        public void add( T objt )
        {
            rows.add( objt );
        }

        public void clear()
        {
            rows.clear();
        }

        /**
         * Runs operation over each row that criteria accepts, in collection order. A null criteria
         * accepts every row. The scan stops at the first row for which doOperation returns false.
         * The result is whatever the operation holds then, which may be its initial value when no
         * row matched.
         */
        public Object select( Criteria<T> criteria, Operation<T> operation )
        {
            Iterator<T> ite = rows.iterator();
            while ( ite.hasNext() ) {
                T row = ite.next();
                if ( ( criteria == null || criteria.aceptRow( row ) ) && !operation.doOperation( row ) )
                    break;
            }
            return operation.getResult();
        }

        interface Criteria<T>
        {
            boolean aceptRow( T row );
        }

        interface Operation<T>
        {
            Object getResult();

            // retorna false para encerrar a varredura
            boolean doOperation( T row );
        }
    }
    
    private void addIcmsProdutoTo( final Element imposto ) throws Exception
    {
    	// A null BASICMSTMOD or BASICMMOD becomes an empty string and then the default. ICMS
    	// defaults to "3" and ST to "4". These fields are set before the ISS return below, so they
    	// are updated even for services that get no ICMS tag.
    	this.modeloBaseIcms = StringUtils.getNullAsEmpty( iteAgrupada.getBigDecimal( "BASICMMOD" ) );

        if ( StringUtils.isEmpty( this.modeloBaseIcms ) )
            this.modeloBaseIcms = "3";

        this.modeloBaseSt = StringUtils.getNullAsEmpty( iteAgrupada.getBigDecimal( "BASICMSTMOD" ) );

        if ( StringUtils.isEmpty( this.modeloBaseSt ) )
            this.modeloBaseSt = "4";

        // servi\u00e7o com ISS n\u00e3o possui tag de icms!!
        if ( infTmpXmlNFe.ehServicoComISS )
            return;

        // Tax code 1 is the ICMS row and 2 the ST row, both with incidence -1. A missing row is
        // replaced by a fresh ImpostoItem so the builders never receive null.
        ImpostoItem impostoICMS = getImpostoItem( iteAgrupada.getInt( "SEQUENCIA" ), 1 );

        if ( impostoICMS == null )
            impostoICMS = new ImpostoItem();

        ImpostoItem impostoST = getImpostoItem( iteAgrupada.getInt( "SEQUENCIA" ), 2 );

        if ( impostoST == null )
            impostoST = new ImpostoItem();

        // Company Simples status picks between CSOSN groups and CST groups.
        if ( NFeUtils.ehEmpresaOptantePeloSimples( empresaVO ) )
            addIcmsSimplesNacional( imposto, impostoICMS, impostoST );
        else
            addIcmsNormal( imposto, impostoICMS, impostoST );
    }
    
    private ImpostoItem getImpostoItem( int seqItem, int tipoImposto )
    {
        return getImpostoItem( seqItem, tipoImposto, -1 );
    }
    
    private ImpostoItem getImpostoItem( final int seqItem, final int tipoImposto, final int incidencia  )
    {
        // Returns the first row matching item sequence, tax code and incidence, since doOperation
        // returns false at once. It returns null when nothing matches.
        return (ImpostoItem) this.tgfDinMemDS.select( new InMemoryDataSet.Criteria<ImpostoItem>() {
            public boolean aceptRow( ImpostoItem row ) {
                if ( row.sequenciaItem == seqItem && row.codIncidencia == incidencia && row.codigoImposto == tipoImposto ) {
                    return true;
                }
                return false;
            } }, new InMemoryDataSet.Operation<ImpostoItem>() {
            ImpostoItem selected;
            public boolean doOperation( ImpostoItem row ) {
                selected = row;
                return false;
            }
            public Object getResult() {
                return selected;
            }
        } );
    }
    
    // soma o VLRREPRED dos impostos do item com incid\u00eancia -1
    private double getTotalRedRepasseItem( final int seqItem )
    {
        // Matches every tax code of the item, not a single one. With no matching row the result is
        // 0.0.
        return ( (Double) this.tgfDinMemDS.select( new InMemoryDataSet.Criteria<ImpostoItem>() {
            public boolean aceptRow( ImpostoItem row ) {
                if ( row.sequenciaItem == seqItem && row.codIncidencia == -1 ) {
                    return true;
                }
                return false;
            } }, new InMemoryDataSet.Operation<ImpostoItem>() {
            double total = 0;
            public boolean doOperation( ImpostoItem row ) {
                total += row.VLRREPRED;
                return true;
            }
            public Object getResult() {
                return total;
            }
        } ) ).doubleValue();
    }
    
    /**
     * A CSOSN of 0 is read as "no Simples ICMS values for this item". That is accepted only when
     * the company's ICMS classification for this operation and partner is "I", and the item is
     * then emitted as 400. Any other classification aborts the note with the NUNOTA in the
     * message.
     */
    private void addIcmsSimplesNacional( Element imposto, final ImpostoItem icmsSimples, final ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element icms = new Element( "ICMS" );
        int codOperacaoSimples = icmsSimples.CST;
        
        if ( codOperacaoSimples == 0 ) {
            if ( !"I".equals( ImpostosHelpper.getClassifICMSEmp( empresaVO.asBigDecimal( "CODEMP" ), tipoOperacaoVO, parceiroVO ) ) )
                throw new Exception( "Nota de n\u00famero \u00fanico " + rsetTGFCAB.getInt( "NUNOTA" ) + " n\u00e3o possui os valores de ICMS para SIMPLES NACIONAL." );

            codOperacaoSimples = 400;
        }
        
        // A code outside the listed cases adds no child group, so an empty ICMS element is still
        // appended below. The normal-regime path throws on unknown codes instead.
        switch ( codOperacaoSimples ) {
        case 101: //Tributada pelo Simples Nacional com permiss\u00e3o de cr\u00e9dito. 
            addSimplesComPermissaoCredito( icms, codOperacaoSimples, icmsSimples );
            break;
        case 102: // Tributada pelo Simples Nacional sem permiss\u00e3o de cr\u00e9dito. 
        case 103: // Isen\u00e7\u00e3o do ICMS no Simples Nacional para faixa de receita bruta.
        case 300: // Imune.
        case 400: // N\u00e3o tributda pelo Simples Nacional.
            // Codes 102, 103, 300 and 400 share the ICMSSN102 element with only orig and CSOSN.
            addSimplesSemPermissaoCredito( icms, codOperacaoSimples );
            break;
        case 201: // Tributada pelo Simples Nacional com permiss\u00e3o de cr\u00e9dito e com cobran\u00e7a do ICMS por substitui\u00e7\u00e3o tribut\u00e1ria
            addSimplesComPermissaoSt( icms, codOperacaoSimples, icmsSimples, icmsSimplesSt );
            break;
        case 202: // Tributada pelo Simples Nacional sem permiss\u00e3o de cr\u00e9dito e com cobran\u00e7a do ICMS por substitui\u00e7\u00e3o tribut\u00e1ria 
        case 203: // Isen\u00e7\u00e3o do ICMS nos Simples Nacional para faixa de receita bruta e com cobran\u00e7a do ICMS por substitui\u00e7\u00e3o tribut\u00e1ria
                // Codes 202 and 203 both produce an ICMSSN202 element. The CSOSN tag carries the
                // real code.
                addSimplesSemPermissaoSt( icms, codOperacaoSimples, icmsSimplesSt );
                break;
        case 500: // ICMS cobrado anteriormente por substitui\u00e7\u00e3o tribut\u00e1ria (substitu\u00eddo) ou por antecipa\u00e7\u00e3o.
                addSimplesAntecipado( icms, codOperacaoSimples, icmsSimplesSt );
                break;
            // Case 900 runs on into default, which only breaks, so no other group is added.
            case 900: // Outros. 
                addSimplesOutros( icms, codOperacaoSimples, icmsSimples, icmsSimplesSt );
            default:
                break;
        }
        
        imposto.addContent( icms );
    }
    
    private void addSimplesComPermissaoCredito( final Element icms, final int codOperacaoSimples, ImpostoItem icmsSimples ) throws Exception
    {
        final Element simplesComPermissaoCredito = new Element( "ICMSSN101" );
        XMLUtils.addContentElement( simplesComPermissaoCredito, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesComPermissaoCredito, "CSOSN", codOperacaoSimples );
        //percentual de cr\u00e9dito do simples.
        XMLUtils.addContentElement( simplesComPermissaoCredito, "pCredSN", dfValor2_en.format( icmsSimples.aliquota ) );
        //valor do cr\u00e9dito do simples.
        XMLUtils.addContentElement( simplesComPermissaoCredito, "vCredICMSSN", dfValor2_en.format( icmsSimples.valor ) );
        
        icms.addContent( simplesComPermissaoCredito );
    }
    
    private void addSimplesSemPermissaoCredito( final Element icms, final int codOperacaoSimples ) throws Exception
    {
        final Element simplesSemPermissaoCredito = new Element( "ICMSSN102" );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "CSOSN", codOperacaoSimples );
        
        icms.addContent( simplesSemPermissaoCredito );
    }
    
    private void addSimplesComPermissaoSt( final Element icms, final int codOperacaoSimples, final ImpostoItem icmsSimples, final ImpostoItem simplesSt ) throws Exception
    {
        final Element simplesComPermissaoSt = new Element( "ICMSSN201" );
        // The ST fields come before pCredSN and vCredICMSSN, because tags are written in call
        // order.
        addStInfo( simplesComPermissaoSt, codOperacaoSimples, simplesSt );
        XMLUtils.addContentElement( simplesComPermissaoSt, "pCredSN", dfValor2_en.format( icmsSimples.aliquota ) );
        XMLUtils.addContentElement( simplesComPermissaoSt, "vCredICMSSN", dfValor2_en.format( icmsSimples.valor ) );
        icms.addContent( simplesComPermissaoSt );
    }
    
    private void addSimplesSemPermissaoSt( final Element icms, final int codOperacaoSimples, final ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element simplesComPermissaoSt = new Element( "ICMSSN202" );
        addStInfo( simplesComPermissaoSt, codOperacaoSimples, icmsSimplesSt );
        icms.addContent( simplesComPermissaoSt );
    }
    
    /**
     * Writes the ST fields shared by ICMSSN201 and ICMSSN202, in output order. IVA is taken as a
     * multiplier, so IVA 1.40 gives pMVAST (1.40 - 1) * 100 = "40.0000". pMVAST is skipped only
     * when IVA is exactly 0 here, while the 900 group skips it whenever IVA is not above 0.
     */
    private void addStInfo( final Element simplesSt, final int codOperacaoSimples, final ImpostoItem icmsSimplesSt ) throws Exception
    {
        XMLUtils.addContentElement( simplesSt, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesSt, "CSOSN", codOperacaoSimples );
        //Modalidade de determina\u00e7\u00e3o da BC do ICMS ST:
        // 0 - Pre\u00e7o tabelado(ou m\u00e1x.sugerido)
        // 1 - Lista Negativa(valor)
        // 2 - Lista Positiva(valor)
        // 3 - Lista Neutra(valor)
        // 4 - Margem Valor Agregado (%)
        // 5 - Pre\u00e7o tabelado m\u00e1x. (valor)
        XMLUtils.addContentElement( simplesSt, "modBCST", modeloBaseSt );
        //Valor percentual da margem de valor adicionado do ICMS ST.
        if ( icmsSimplesSt.IVA != 0 )
            XMLUtils.addContentElement( simplesSt, "pMVAST", dfValor4_en.format( ( ( icmsSimplesSt.IVA - 1 ) * 100 ) ) );
        
        // Percentual da redu\u00e7\u00e3o de BC do ICMS ST.
        double percentualReducao = icmsSimplesSt.getPercentBaseReduzida();
        if ( percentualReducao > 0 )
            XMLUtils.addContentElement( simplesSt, "pRedBCST", dfValor4_en.format( percentualReducao ) );
        
        //Valor da Base de C\u00e1lculo do ICMS ST.
        XMLUtils.addContentElement( simplesSt, "vBCST", dfValor2_en.format( icmsSimplesSt.baseReduzida ) );
        //Al\u00edquota do imposto do ICMS ST.
        XMLUtils.addContentElement( simplesSt, "pICMSST", dfValor2_en.format( icmsSimplesSt.aliquota ) );
        //Valor do Icms ST.
        icmsSimplesSt.valor = getValorSTDoItemDaNota( icmsSimplesSt );
        // valor was just replaced by getValorSTDoItemDaNota. Both this tag and the totals below
        // use the replaced value, so the replacement must stay ahead of them.
        XMLUtils.addContentElement( simplesSt, "vICMSST", dfValor2_en.format( icmsSimplesSt.valor ) );
        
        addValoresStFcpInterno( simplesSt, icmsSimplesSt );
        
        // Base and value are added to the note totals on every call, even when the ST value is 0.
        totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
        totaisItens.acumVlrST += icmsSimplesSt.valor;
        
        // valorTotalTributos sums the tax values of the current item added along the way.
        totaisItem.valorTotalTributos += icmsSimplesSt.valor;
    }
    
    private void addSimplesAntecipado( final Element icms, final int codOperacaoSimples, ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element simplesSemPermissaoCredito = new Element( "ICMSSN500" );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "CSOSN", codOperacaoSimples );
        //Valor da base de c\u00e1lculo do ICMS ST retido anteriormente.
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "vBCSTRet", "0.00" );
        // pST is written only for versaoNFe 600 and above. It adds the ST rate and the prior
        // internal FCP ST percentage, e.g. 18 + 2 = "20.0000".
        if ( versaoNFe >= 600 ) {
            //Al\u00edquota do ICMS ST somada ao percentual de FCP ST interno anterior.
            XMLUtils.addContentElement( simplesSemPermissaoCredito, "pST", dfValor4_en.format( icmsSimplesSt.aliquota + iteAgrupada.getDouble( "PERCSTFCPINTANT" ) ) );
        }
        
        //Valor do ICMS ST retido anteriormente.
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "vICMSSTRet", "0.00" );
        
        // vBCSTRet and vICMSSTRet above are always written as "0.00", whatever the ST item holds.
        addValoresStFcpInternoAnterior( simplesSemPermissaoCredito );
        
        icms.addContent( simplesSemPermissaoCredito );
    }
    
    private void addSimplesOutros( final Element icms, int codOperacaoSimples, ImpostoItem icmsSimples, ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element simplesOutros = new Element( "ICMSSN900" );
        XMLUtils.addContentElement( simplesOutros, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesOutros, "CSOSN", codOperacaoSimples );

        // With no Simples ICMS value above 0, nothing past CSOSN is written and no totals are
        // touched, even when ST values exist.
        if ( icmsSimples.valor > 0 ) {
            /*
             * Modalidade de determina\u00e7\u00e3o da BC do ICMS:
             *   0 - Margem Valor Agregado (%)
             *   1 - Pauta (valor)
             *   2 - Pre\u00e7o Tabelado M\u00e1x. (valor)
             *   3 - Valor da Opera\u00e7\u00e3o
             */
            XMLUtils.addContentElement( simplesOutros, "modBC", modeloBaseIcms );
            // Valor da Base de C\u00e1lculo do ICMS.
            XMLUtils.addContentElement( simplesOutros, "vBC", dfValor2_en.format( icmsSimples.baseReduzida ) );

            // Percentual da redu\u00e7\u00e3o de BC do ICMS.
            if ( icmsSimples.getPercentBaseReduzida() > 0 )
                XMLUtils.addContentElement( simplesOutros, "pRedBC", dfValor4_en.format( icmsSimples.getPercentBaseReduzida() ) );

            // Al\u00edquota do imposto do ICMS.
            XMLUtils.addContentElement( simplesOutros, "pICMS", dfValor2_en.format( icmsSimples.aliquota ) );

            // Valor do ICMS.
            XMLUtils.addContentElement( simplesOutros, "vICMS", dfValor2_en.format( icmsSimples.valor ) );
            
            // ICMS ST
            if ( icmsSimplesSt.valor > 0 ) {
                //Modalidade de determina\u00e7\u00e3o da BC do ICMS ST:
                // 0 \u2013 Pre\u00e7o tabelado ou m\u00e1ximo sugerido;
                // 1 \u2013 Lista Negativa (valor);
                // 2 \u2013 Lista Positiva(valor);
                // 3 \u2013 Lista Neutra(valor);
                // 4 \u2013 Margem Valor Agregado(%);
                // 5 \u2013Pre\u00e7o tabelado m\u00e1ximo(valor).
                XMLUtils.addContentElement( simplesOutros, "modBCST", modeloBaseSt );
                
                //Valor percentual da margem de valor adicionado do ICMS ST.
                if ( icmsSimplesSt.IVA > 0 )
                    XMLUtils.addContentElement( simplesOutros, "pMVAST", dfValor4_en.format( ( ( icmsSimplesSt.IVA - 1 ) * 100 ) ) );
         
                //Percentual da redu\u00e7\u00e3o de BC do ICMS ST.
                if ( icmsSimplesSt.getPercentBaseReduzida() > 0 )
                    XMLUtils.addContentElement( simplesOutros, "pRedBCST", dfValor4_en.format( icmsSimplesSt.getPercentBaseReduzida() ) ); 
                
                //Valor da Base de C\u00e1lculo do ICMS ST.
                XMLUtils.addContentElement( simplesOutros, "vBCST", dfValor2_en.format( icmsSimplesSt.baseReduzida ) );
                //Al\u00edquota do imposto do ICMS ST.
                XMLUtils.addContentElement( simplesOutros, "pICMSST", dfValor2_en.format( icmsSimplesSt.aliquota ) );
                
                //Valor do Icms ST.
                icmsSimplesSt.valor = getValorSTDoItemDaNota( icmsSimplesSt );
                XMLUtils.addContentElement( simplesOutros, "vICMSST", dfValor2_en.format( icmsSimplesSt.valor ) );
                
                addValoresStFcpInterno( simplesOutros, icmsSimplesSt );
            }
            
            totaisItens.acumBaseIcms +=  icmsSimples.baseReduzida;
            totaisItens.acumVlrIcms += icmsSimples.valor;

            // The ST base and value are accumulated even when the inner ST block was skipped
            // because its value was not above 0. In that case the value is the unchanged one from
            // the item row.
            totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
            totaisItens.acumVlrST += icmsSimplesSt.valor;
            
            totaisItem.valorTotalTributos += icmsSimples.valor;
            totaisItem.valorTotalTributos += icmsSimplesSt.valor;
            
        }
        icms.addContent( simplesOutros );
    }
    
    private void addIcmsNormal( Element imposto, ImpostoItem impostoIcms, ImpostoItem impostoSt ) throws SQLException, Exception
    {
        final int codTributacao = iteAgrupada.getInt( "CODTRIB" );
        Element icmsCst = null;

        // A company flagged SIMPLES "S" gets an ICMS40 group with CST 41 for every tax code except
        // 30 and 60. Those two fall through to their own cases in the switch.
        if ( "S".equals( empresaVO.asString( "SIMPLES" ) ) && ( codTributacao != 30 && codTributacao != 60 ) ) {
            icmsCst = new Element( "ICMS40" );
            // Origem do produto: 0 - Nacional.
            String origemProduto = infTmpXmlNFe.origProd;
            XMLUtils.addContentElement( icmsCst, "orig", origemProduto );
            XMLUtils.addContentElement( icmsCst, "CST", "41" );
        }
        else {
            switch ( codTributacao ) {
            // Tributa\u00e7\u00f5es normais 
            case 0:
                icmsCst = addIcmsTributadoIntegral( codTributacao, impostoIcms );
                break;
            // Tributa\u00e7\u00e3o com ST 
            case 10:
                icmsCst = addIcmsTributadoComSt( codTributacao, impostoIcms, impostoSt );
                break;
            // Tributa\u00e7\u00e3o com redu\u00e7\u00e3o da base de c\u00e1lculo de ICMS
            case 20:
                icmsCst = addIcmsComReducaoBaseCalculo( codTributacao, impostoIcms );
                // The exoneration value and motive are written only when ehVersaoNFe3 is set, a
                // motive code is above 0 and VLRREPRED is above 0. Only then is VLRREPRED added to
                // acumVlrDesoneracao.
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Tributa\u00e7\u00e3o isenta ou N\u00e3o tributada e com ST
            case 30:
                // The ST item is not passed for code 30. Exoneration below uses the ICMS item's
                // VLRREPRED.
                icmsCst = addIcmsNaoTributadoComSt( codTributacao );
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Tributa\u00e7\u00e3o isenta ou N\u00e3o tributada
            case 40:
            case 41:
            case 50:
                // Codes 40, 41 and 50 share one builder call with "40" as the second argument.
                icmsCst = gerarIcmsOrigemCst( codTributacao, "40" );
                // Com motivo de desonera\u00e7\u00e3o e valor desonerado, informa o valor e o motivo.
                if ( iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    // Without ehVersaoNFe3, the exonerated amount is written as vICMS and not
                    // added to acumVlrDesoneracao. motDesICMS is written in both cases.
                    if ( ehVersaoNFe3 ) {
                        totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                        XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    }
                    else
                        XMLUtils.addContentElement( icmsCst, "vICMS", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Com diferimento
            case 51:
                icmsCst = addIcmsDiferido( codTributacao, impostoIcms );
                break;
            // Cobran\u00e7a por ST anterior
            case 60:
                icmsCst = addIcmsCobrancaAnteriorPorSt( codTributacao, impostoSt );
                break;
            // Com reduzida e cobran\u00e7a de ST
            case 70:
                icmsCst = addIcmsComReducaoBaseSt( codTributacao, impostoIcms, impostoSt );
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Outros
            case 90:
                icmsCst = addIcmsOutros( codTributacao, impostoIcms, impostoSt );
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            default:
                // Only the codes listed above are accepted for a company outside the SIMPLES "S"
                // path. Any other CODTRIB stops the XML generation.
                throw new IllegalStateException( "C\u00f3digo de tributa\u00e7\u00e3o desconhecido - " + codTributacao + "!" );
            }
        }
        
        Element icms = new Element( "ICMS" );
        icms.addContent( icmsCst );
        imposto.addContent( icms );
    }
    
    private Element addIcmsTributadoIntegral( final int cst, ImpostoItem impostoIcms ) throws SQLException, Exception
    {
        final Element icms = gerarIcmsOrigemCst( cst );
        
        XMLUtils.addContentElement( icms, "modBC", modeloBaseIcms );
        addIcms( icms, impostoIcms, cst );
        
        return icms;
    }
    
    private Element addIcmsTributadoComSt( final int cst, ImpostoItem impostoIcms, ImpostoItem impostoSt ) throws SQLException, Exception
    {
        final Element icms = gerarIcmsOrigemCst( cst );

        // The ICMS fields are appended before modBCST, so they precede all ST tags in the output.
        XMLUtils.addContentElement( icms, "modBC", modeloBaseIcms );
        addIcms( icms, impostoIcms, cst );
        
        XMLUtils.addContentElement( icms, "modBCST", modeloBaseSt );
        
        // Percentual da Margem de Valor Adicionado do ICMS ST.
        if ( impostoSt.IVA != 0 )
            XMLUtils.addContentElement( icms, "pMVAST", dfValor4_en.format( ( ( impostoSt.IVA - 1 ) * 100 ) ) );
        
        // Percentual de reducao da BC do ICMS ST
        double percAux = impostoSt.getPercentBaseReduzida();
        
        // pRedBCST is written only for a positive reduction.
        if ( percAux > 0 )
            XMLUtils.addContentElement( icms, "pRedBCST", dfValor4_en.format( percAux ) );
        
        //Valor da Base de C\u00e1lculo do ICMS ST.
        XMLUtils.addContentElement( icms, "vBCST", dfValor2_en.format( impostoSt.baseReduzida ) );

        //Al\u00edquota do imposto do ICMS ST.
        XMLUtils.addContentElement( icms, "pICMSST", dfValor2_en.format( impostoSt.aliquota ) );

        //Valor do Icms ST.
        impostoSt.valor = getValorSTDoItemDaNota( impostoSt );
        // valor is replaced here, before the FCP values and totals that read it.
        XMLUtils.addContentElement( icms, "vICMSST", dfValor2_en.format( impostoSt.valor ) );
        
        addValoresStFcpInterno( icms, impostoSt );
        
        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;
        
        // Only the ST value is added here. ICMS totals, if any, are left to addIcms.
        totaisItem.valorTotalTributos += impostoSt.valor;
        
        return icms;
    }
    
    /**
     * Per-item tax totals and percentages. valorTotalTributos is the one this class increases with
     * ICMS and ST values.
     */
    private static class TotaisItem
    {
        private double valorTotalTributos;
        private double valorTotalNacTrib;
        private double valorTotalFedNacionalTrib;
        private double valorTotalFedImportadoTrib;
        private double valorTotalEstTrib;
        private double valorTotalMunTrib;
        private double valorTotalImpTrib;

        private double percValorNacTrib;
        private double percValorFedNacionalTrib;
        private double percValorFedImportadoTrib;
        private double percValorEstTrib;
        private double percValorMunTrib;
        private double percValorImpTrib;
    }
}

/*
 * Builds the EEL-layout NFS-e XML by filling a template document and answering the hooks of
 * GeradorXmlNfse. preencheDadosRPS drives the fill. It writes the RPS identification, then calls
 * gerarDadosPrestador, preencherDadosTomador, preencherServicos and preencherValores, each of
 * which finds its target through the inherited rpsElement. Data comes from the inherited cabVO,
 * empresaVO, tomadorVO and empresaFinanceiroVO records and from one ResumoServicos obtained per
 * call. The constructor reads a municipality parameter that resolveValorServico later uses to
 * choose between unit and total value per item.
 */
package br.com.meldaria.modelcore.comercial.nfse.eel;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.ItemServico;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseEel extends GeradorXmlNfse
{
    /**
     * Text of the parameter naming municipality codes whose items send the unit value as
     * ValorServico; stays null if reading the parameter throws.
     */
    private String paramMunicipioUsaVlrUnitServ;

    public GeradorXmlNfseEel( DynamicVO cabVO )
    {
        super( cabVO ); 
        // Runs after super(cabVO) so the parameter is loaded before any XML is generated from this
        // instance.
        carregarParametrosEel();
    }

    private void carregarParametrosEel() {
        try
        {
            // Exceptions are swallowed so a missing parameter never blocks construction;
            // resolveValorServico then sees a null field and falls back to the item total.
            paramMunicipioUsaVlrUnitServ = MGECoreParameter.getParameterAsString("com.nfse.municipio.usa.vlr.unitario.servico.eel");
        }
        catch ( Exception ignore )
        {
        }
    }

    @Override
    protected boolean validaNaturezaOperacaoExigibilidade()
    {
        return true;
    }

    @Override
    protected void preencheDadosRPS( JdbcWrapper jdbc, Document xmlDoc ) throws Exception
    {

        Element loteElem = xmlDoc.getRootElement();
        // Only this first Rps node under ListaRps is filled, so one lot carries one RPS.
        Element rpsElem = XMLUtils.SimpleXPath.selectSingleNode( loteElem, ".//ListaRps/Rps" );

        ResumoServicos resumos = getResumoDeServicos();
        // The same city record feeds LocalPrestacao here and CodigoMunicipioPrestacao at the end
        // of the method.
        DynamicVO cidadePrestacaoVO = getCidadePrestacaoVO( resumos );

        // Id
        setElementText( rpsElem, ".//Id", geraIdRps( cabVO.asBigDecimalOrZero( "NUMNOTA" ).toString(), cabVO.asString( "SERIENOTA" ) ) );

        // LocalPrestacao
        setElementText( rpsElem, ".//LocalPrestacao", getLocalPrestacao( cidadePrestacaoVO ) );

        // IssRetido
        setElementText( rpsElem, ".//IssRetido", resumos.isIssRetido() ? "2" : "1" );
        
        // DATA EMISSÃO
        setElementText( rpsElem, ".//DataEmissao", getDateFormat().format( cabVO.asTimestamp( "DTNEG" ) ) );
        
        // IdentificacaoRPS
        setElementText( rpsElem, ".//IdentificacaoRps/Numero", cabVO.asBigDecimalOrZero( "NUMNOTA" ).toString() );
        setElementText( rpsElem, ".//IdentificacaoRps/Serie", cabVO.asString( "SERIENOTA" ) );
        // Type and, further down, Status are written as the fixed value "1" for every RPS.
        setElementText( rpsElem, ".//IdentificacaoRps/Tipo", "1" );

        // The helper methods from here on locate their elements through the inherited rpsElement
        // field, not through the local rpsElem.
        gerarDadosPrestador();

        preencherDadosTomador();

        // The intermediary block is always dropped from the template, since no intermediary data
        // is filled.
        XMLUtils.removeChildIgnoringNameSpace( rpsElem, "IdentificacaoIntermediario" ); 

        preencherServicos( jdbc, resumos );

        preencherValores( resumos );

        IdentificacaoRPS rpsSubstituido = getRPSSubstituido();
        if ( rpsSubstituido != null )
        {
            // The substituted RPS gets an Id in the same series-plus-number format as this RPS's
            // own Id.
            String id = geraIdRps( rpsSubstituido.getNumero(), rpsSubstituido.getSerie() );

            Element rpsSubstituidoElem = XMLUtils.SimpleXPath.selectSingleNode( rpsElem, "RpsSubstituido" );
            setElementText( rpsSubstituidoElem, "Id", id );
        }
        else
        {
            // Without a substituted RPS, the template's RpsSubstituido block is removed instead of
            // being left empty.
            XMLUtils.removeChildIgnoringNameSpace( rpsElem, "RpsSubstituido" );
        }

        setElementSeNuloRemove( rpsElem, "Observacao", getObservacaoCabecalhoNota() );

        setElementText( rpsElem, "Status", "1" );

        setElementText( rpsElem, "CodigoMunicipioPrestacao", String.valueOf( cidadePrestacaoVO.asInt( "CODMUNFIS" ) ) );
    }

    /**
     * Pads the series to 5 characters and the note number to 10 with '0' via padl, series first,
     * so every Id produced here has the series part ahead of the number.
     */
    public static String geraIdRps( String numNota, String serie )
    {
        StringBuilder stbCodigo = new StringBuilder();
        stbCodigo.append( StringUtils.padl( serie, 5, '0' ) );
        stbCodigo.append( StringUtils.padl( numNota, 10, '0' ) );
        return stbCodigo.toString();
    }

    @SuppressWarnings("rawtypes")
    private void preencherValores( ResumoServicos resumos ) throws Exception
    {
        // Each total is taken from the ResumoServicos passed in, so these values always match the
        // summary used for IssRetido and the items.
        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode( rpsElement, ".//Valores" );

        setElementText( valoresElem, "ValorServicos", getDecimalFormatValor().format( resumos.getValorServicos() ) );

        setElementText( valoresElem, "ValorDeducoes", getDecimalFormatValor().format( resumos.getValorTotalDeducoes() ) );

        setElementText( valoresElem, "ValorPis", getDecimalFormatValor().format( resumos.getValorPIS() ) );

        setElementText( valoresElem, "ValorCofins", getDecimalFormatValor().format( resumos.getValorCOFINS() ) );

        setElementText( valoresElem, "ValorInss", getDecimalFormatAliquota().format( resumos.getValorINSS() ) );

        setElementText( valoresElem, "ValorIr", getDecimalFormatValor().format( resumos.getValorIRF() ) );

        setElementText( valoresElem, "ValorCsll", getDecimalFormatValor().format( resumos.getValorCSLL() ) );

        setElementText( valoresElem, "ValorIss", getDecimalFormatValor().format( resumos.getValorISS() ) );

        setElementText( valoresElem, "ValorOutrasRetencoes", getDecimalFormatValor().format( resumos.getValorOutrasRetencoes() ) );

        setElementText( valoresElem, "ValorLiquidoNfse", getDecimalFormatValor().format( resumos.getValorTotalLiq() ) );

        setElementText( valoresElem, "ValorIssRetido", getDecimalFormatValor().format( resumos.getValorISSRetido() ) );

        // OutrosDescontos carries the conditional discount, while per-item ValorDesconto is
        // written separately in preencherServicos.
        setElementText( valoresElem, "OutrosDescontos", getDecimalFormatValor().format( resumos.getValorDescontoCondicionado() ) );
    }

    @SuppressWarnings("unchecked")
    private void preencherServicos( JdbcWrapper jdbc, ResumoServicos resumos ) throws Exception
    {
        // When the company's financial setting CONSVLRLIQNFSE is on, every item's ValorDesconto is
        // sent as 0.
        boolean utilizaValorLiquido = empresaFinanceiroVO.asBoolean( "CONSVLRLIQNFSE" );
        Element itensElem = XMLUtils.SimpleXPath.selectSingleNode( rpsElement, ".//Servicos" );

        // The first Servico node is detached to serve as a clone template, and any remaining ones
        // are removed, so the list holds only the items generated below; with no items, Servicos
        // ends up empty.
        Element modeloItem = (Element)XMLUtils.SimpleXPath.selectSingleNode( itensElem, ".//Servico" ).detach();
        XMLUtils.removeChildIgnoringNameSpace( itensElem, ".//Servico" );

        Collection<ItemServico> itens = getItensServico( cabVO.asBigDecimal( "NUNOTA" ), jdbc, resumos );

        for ( ItemServico itemServico : itens )
        {
            Element curItem = (Element)modeloItem.clone();
            // Double.parseDouble throws on a null or non-numeric discount, aborting the whole
            // generation.
            double desconto = utilizaValorLiquido ? 0d : Double.parseDouble( itemServico.getValorDesconto() );

            setElementText( curItem, "CodigoCnae", itemServico.getCnae() );
            // The product code fills both the 116 list code and the municipal code.
            setElementText( curItem, "CodigoServico116", itemServico.getCodProd() );
            setElementText( curItem, "CodigoServicoMunicipal", itemServico.getCodProd() );
            setElementText( curItem, "Quantidade", itemServico.getQuantidade() );
            setElementText( curItem, "Unidade", itemServico.getCodVol() );
            setElementText( curItem, "Descricao", itemServico.getDescricao() );
            setElementText( curItem, "Aliquota", formatAliquota( itemServico.getAliqISS() ) );
            // Unit or total value is chosen by resolveValorServico from the company's fiscal
            // municipality.
            setElementText( curItem, "ValorServico", getDecimalFormatValor().format( resolveValorServico(itemServico) ) );
            setElementText( curItem, "ValorIssqn",   getDecimalFormatValor().format( itemServico.getValorISS() ) );
            setElementText( curItem, "ValorDesconto", getDecimalFormatValor().format( desconto ) );

            // NumeroAlvara is removed from each cloned item, since no permit number is filled.
            XMLUtils.removeChildIgnoringNameSpace( curItem, "NumeroAlvara" );
            itensElem.addContent( curItem );
        }
    }

    @SuppressWarnings( "rawtypes" )
    private void preencherDadosTomador() throws Exception
    {
        Element tomadorElement = XMLUtils.SimpleXPath.selectSingleNode( rpsElement, ".//DadosTomador" );
        Element identificacaoElement = XMLUtils.SimpleXPath.selectSingleNode( tomadorElement, "IdentificacaoTomador" );

        Pessoa tomador = getDadosTomador();
        // The generation fails with the registered error CORE_E02509 when the tomador has no
        // CPF/CNPJ, before any tomador tag is written.
        if ( tomador.getCpfCnpj() == null )
        {
            throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E02509", new Exception( "CPF\\CNPJ do parceiro tomador não cadastrado." ) );
        }

        setElementText( identificacaoElement, "CpfCnpj", tomador.getCpfCnpj() );
        // Length decides the indicator: an 11-digit CPF gives "1", a 14-digit CNPJ gives "2".
        setElementText( identificacaoElement, "IndicacaoCpfCnpj", tomador.getCpfCnpj().length() >= 14 ? "2" : "1" );
        
        setElementSeNuloRemove( identificacaoElement, "InscricaoMunicipal", tomador.getInscricaoMunicipal() );
        setElementSeNuloRemove( identificacaoElement, "InscricaoEstadual", tomador.getInscricaoEstadual() );

        setElementText( tomadorElement, ".//RazaoSocial", tomador.getRazaoSocial() );

        setElementSeNuloRemove( tomadorElement, ".//NomeFantasia", tomador.getNomeFantasia() );

        Element contatoElem = XMLUtils.SimpleXPath.selectSingleNode( tomadorElement, ".//Contato" );
        setElementSeNuloRemove( contatoElem, "Telefone", tomador.getTelefone() );
        setElementText( contatoElem, "Email", tomador.getEmail() );

        preencherEnderecoTomador( tomador );
    }

    private void preencherEnderecoTomador( Pessoa tomador ) throws Exception
    {
        Element enderecoElement = XMLUtils.SimpleXPath.selectSingleNode( rpsElement, ".//DadosTomador/Endereco" );
        Endereco endereco = tomador.getEndereco();
        // Tipo is upper-cased only when present, so a null still reaches setElementSeNuloRemove
        // unchanged.
        setElementSeNuloRemove( enderecoElement, "LogradouroTipo", endereco.getTipoLogradouro() == null ? null : endereco.getTipoLogradouro().toUpperCase() );
        setElementSeNuloRemove( enderecoElement, "Logradouro", endereco.getLogradouro() );
        setElementSeNuloRemove( enderecoElement, "LogradouroNumero", endereco.getNumero() );
        setElementSeNuloRemove( enderecoElement, "LogradouroComplemento", endereco.getComplemento() );
        setElementSeNuloRemove( enderecoElement, "Bairro", endereco.getBairro() );
        // Municipality code, name and UF are always written, while the other address tags go
        // through setElementSeNuloRemove.
        setElementText( enderecoElement, "CodigoMunicipio", endereco.getCodigoMunicipio() );
        setElementText( enderecoElement, "Municipio", endereco.getMunicipio() );
        setElementText( enderecoElement, "Uf", endereco.getUf() );
        setElementSeNuloRemove( enderecoElement, "Cep", endereco.getCep() );
    }

    private void gerarDadosPrestador() throws Exception
    {
        Element dadosPrestadorElement = XMLUtils.SimpleXPath.selectSingleNode( rpsElement, ".//DadosPrestador" );
        Pessoa prestador = getDadosPrestador();
        setElementText( dadosPrestadorElement, ".//CpfCnpj", prestador.getCpfCnpj() );
        setElementText( dadosPrestadorElement, ".//IndicacaoCpfCnpj", prestador.getCpfCnpj().length() == 14 ? "1" : "2" );
        setElementText( dadosPrestadorElement, ".//InscricaoMunicipal", prestador.getInscricaoMunicipal() );
        setElementText( dadosPrestadorElement, "RazaoSocial", prestador.getRazaoSocial() );
        setElementText( dadosPrestadorElement, "NomeFantasia", prestador.getNomeFantasia() );
        setElementText( dadosPrestadorElement, "IncentivadorCultural", prestador.getIncentivadorCultural() ? "1" : "2" );
        setElementText( dadosPrestadorElement, "OptanteSimplesNacional", prestador.getOptanteSimples() ? "1" : "2" );

        // Nature of operation and special regime come from inherited getters that work with the
        // accepted lists and the converter declared below.
        setElementText( dadosPrestadorElement, "NaturezaOperacao", getNaturezaOperacaoExigibilidade() );

        setElementText( dadosPrestadorElement, "RegimeEspecialTributacao", getRegimeEspecialTributacao() );

        Element contatoElem = XMLUtils.SimpleXPath.selectSingleNode( dadosPrestadorElement, ".//Contato" );
        setElementSeNuloRemove( contatoElem, "Telefone", prestador.getTelefone() );
        setElementText( contatoElem, "Email", prestador.getEmail() );

        preencherEnderecoPrestador( prestador );
    }

    protected void preencherEnderecoPrestador( Pessoa prestador ) throws Exception
    {
        Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode( rpsElement, ".//DadosPrestador/Endereco" );
        Endereco endereco = prestador.getEndereco();
        // Unlike the tomador address, LogradouroTipo and Logradouro are always written for the
        // prestador and are not upper-cased.
        setElementText( enderecoElem, "LogradouroTipo", endereco.getTipoLogradouro() );
        setElementText( enderecoElem, "Logradouro", endereco.getLogradouro() );
        setElementSeNuloRemove( enderecoElem, "LogradouroNumero", endereco.getNumero() );
        setElementSeNuloRemove( enderecoElem, "LogradouroComplemento", endereco.getComplemento() );
        setElementSeNuloRemove( enderecoElem, "Bairro", endereco.getBairro() );
        setElementText( enderecoElem, "CodigoMunicipio", endereco.getCodigoMunicipio() );
        setElementText( enderecoElem, "Municipio", endereco.getMunicipio() );
        setElementText( enderecoElem, "Uf", endereco.getUf() );
        setElementSeNuloRemove( enderecoElem, "Cep", endereco.getCep() );
    }

    @Override
    protected DynamicVO getCidadePrestacaoLocalIndeterminado( ResumoServicos resumo )
    {
        // With ISS withheld the service place falls back to the tomador's city; otherwise it falls
        // back to the company's city.
        return resumo.isIssRetido() ? tomadorVO.asDymamicVO( "Cidade" ) : empresaVO.asDymamicVO( "Cidade" );
    }
    
    private double resolveValorServico(ItemServico itemServico) {
        double valorServico = 0.0d;
        int codMunFiscal = empresaVO.asInt( "Cidade.CODMUNFIS" );
        // Unit value is used when the company's fiscal municipality is VIANA, or when the
        // parameter text contains its code as text; otherwise the item total is used, for example
        // a quantity of 3 at 10.00 sends 30.00 instead of 10.00.
        if ( codMunFiscal == MunicipioIBGE.VIANA.getValue()
                || ( StringUtils.isNotEmpty(paramMunicipioUsaVlrUnitServ) && paramMunicipioUsaVlrUnitServ.contains(String.valueOf( codMunFiscal ) ) ) )
        {
            valorServico = Double.parseDouble( itemServico.getValorUnitario() );
        }
        else {
            valorServico = Double.parseDouble( itemServico.getValorTotal() );
        }
        return valorServico;
    }

    @Override
    public Class<?> getClassResourceLoarder() {
        return NFSeEelResourceLoarder.class;
    }
    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        Element xml = xmlDoc.getRootElement();
        // Cancellation fills only the provider identification, taken from the company CGC, and the
        // NFS-e number stored on the note header.
        setElementText(xml,".//identificacaoPrestador", empresaVO.asString( "CGC" ));
        setElementText(xml,".//numeroNfse", cabVO.asString("NUMNFSE"));
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas()
    {
        // A new fixed-size list is built on each call, so callers cannot add to it.
        List<NaturezaOperacaoExigibilidade> aceitas = Arrays.asList( 
            NaturezaOperacaoExigibilidade.TRIBUTACAO_NO_MUNICIPIO,
            NaturezaOperacaoExigibilidade.TRIBUTACAO_FORA_DO_MUNICIPIO,
            NaturezaOperacaoExigibilidade.ISENCAO,
            NaturezaOperacaoExigibilidade.ISENCAO,
            NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL,
            NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO );

        return aceitas;
    }

    @Override
    protected boolean validaRegimeEspecialTributacao()
    {
        return true;
    }

    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos()
    {
        List<RegimeEspecial> aceitos = Arrays.asList(
            RegimeEspecial.NORMAL,
            RegimeEspecial.MICROEMPRESA_MUNICIPAL,
            RegimeEspecial.ESTIMATIVA,
            RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS,
            RegimeEspecial.COOPERATIVA,
            RegimeEspecial.MEI,
            RegimeEspecial.ME_EPP,
            RegimeEspecial.MEDIA_EMPRESA,
            RegimeEspecial.GRANDE_EMPRESA,
            RegimeEspecial.EIRELI );

        return aceitos;
    }

    @Override
    protected String converterRegimeEspecialTributacao( String codigo )
    {
        // The EIRELI code is sent as "10"; every other code passes through unchanged.
        if( RegimeEspecial.EIRELI.getCodigo().equals( codigo ) )
        {
            codigo = "10";
        }

        return codigo;
    }
    
    @Override
    protected boolean divideValorAliquotaPor100()
    {
        return true;
    }
    
    @Override
    protected String formatarCodProdItem( String codProd )
    {
        StringBuilder stbCodServido = new StringBuilder();
        stbCodServido.append( codProd );
        // Puts a dot before the last two characters, so "1401" becomes "14.01"; a code shorter
        // than two characters makes insert throw StringIndexOutOfBoundsException.
        stbCodServido.insert( stbCodServido.length() - 2, '.' );
        
        return stbCodServido.toString();
    }
}

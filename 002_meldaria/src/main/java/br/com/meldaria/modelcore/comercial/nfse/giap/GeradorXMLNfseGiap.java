/*
 * Fills an NFS-e XML template with RPS and cancellation data read from the note header record
 * cabVO. preencheDadosRPS finds notaFiscal and its sections (dadosPrestador, dadosServico,
 * dadosTomador, detalheServico) by relative XPath and writes each value with setElementText,
 * drawing on cabVO, the tomador record, the prestador Pessoa and ResumoServicos. The service
 * location comes from one of four sources, one of which is getCodMunicipioIncidencia, which maps
 * the ResumoServicos local of taxation to a municipality code. preencheDadosCancelamento writes
 * only the reason and NUMNFSE. The nature and special-regime validation hooks report false and
 * return null lists.
 */
package br.com.meldaria.modelcore.comercial.nfse.giap;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNfseGiap extends GeradorXmlNfse
{

    public GeradorXMLNfseGiap( DynamicVO cabVO ) {
        super( cabVO );
    }

    @Override
    protected Class getClassResourceLoarder()
    {
        // Returns the Class object of the empty interface in this package; the interface declares
        // no members.
        return NFSeGiapResourceLoarder.class;
    }

    @Override
    protected DateFormat getDateFormat()
    {
        // A new instance per call keeps callers from sharing a SimpleDateFormat, which is not
        // thread-safe; the output is a two-digit day, two-digit month and four-digit year
        // separated by slashes.
        return new SimpleDateFormat("dd/MM/yyyy");
    }



    /**
     * Until tomadorVO is redeclared locally, tomadorVO means the inherited field, so
     * cidadeTomadorVO and enderecoTomador are built from it, not from cabVO's Parceiro.
     */
    @Override
    protected void preencheDadosRPS (JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        Pessoa prestador = getDadosPrestador();
        DynamicVO cidadeTomadorVO = tomadorVO.asDymamicVO( "Cidade" );

        ResumoServicos resumoServicos = getResumoDeServicos();

        Element rootElement = xmlDoc.getRootElement();
        Element notaFiscal = XMLUtils.SimpleXPath.selectSingleNode( rootElement, ".//notaFiscal" );

        // Dados do Prestador
        Element dadosPrestador = XMLUtils.SimpleXPath.selectSingleNode( notaFiscal, ".//dadosPrestador" );
        setElementText(dadosPrestador, ".//dataEmissao", String.valueOf(getDateFormat().format( cabVO.asTimestamp( "DTNEG" ) )));
        setElementText(dadosPrestador, ".//im", prestador.getInscricaoMunicipal());
        // asInt writes NUMNOTA as a plain integer with no decimal part.
        setElementText(dadosPrestador, ".//numeroRps",String.valueOf( cabVO.asInt( "NUMNOTA" ) ) );

        //Sessão Detalhes dos Serviços
        Element dadosServico = XMLUtils.SimpleXPath.selectSingleNode( notaFiscal, ".//dadosServico" );
        // getEmptyAsNull turns a blank DESCRICAOCORREIO into null, so an empty string falls back
        // to NOMEEND; the result is reused for both logradouro elements.
        String enderecoTomador = StringUtils.getEmptyAsNull( tomadorVO.asString( "Endereco.DESCRICAOCORREIO" ) );
        enderecoTomador = ( enderecoTomador == null ) ? tomadorVO.asString( "Endereco.NOMEEND" ) : enderecoTomador;

        // Branches are tried in order: the flag, then a nonzero header CODCID, then retained ISS,
        // then the prestador address. Only the last two fill street, number and CEP.
        if (paramCidadeIssConfCnaeEmpresa) {
            DynamicVO cidadePrestacao = getCidadePrestacaoVO( resumoServicos );
            setElementText(dadosServico, ".//uf", removerCaractereresEspeciais( cidadePrestacao.asString( "UnidadeFederativa.UF" ) ));
            setElementText(dadosServico, ".//cidade", getCodMunicipioIncidencia( resumoServicos ) );
            setElementText(dadosServico, ".//pais", "BRASIL");
        } else if( ! cabVO.asBigDecimalOrZero("CODCID").toString().equals("0") ) {

            // Reached only when CODCID is nonzero; asBigDecimalOrZero turns a missing value into
            // zero, which falls through to the next branch.
            DynamicVO cabCidadeVO = cabVO.asDymamicVO( "Cidade" );
            setElementText(dadosServico, ".//cidade", getCodigoLocalPrestacao( cabCidadeVO ));
            setElementText(dadosServico, ".//pais","BRASIL");
            setElementText(dadosServico, ".//uf", getUFPorCodMunicipio( cabCidadeVO ));

        } else if( resumoServicos.isIssRetido() ) {
            // With ISS retained and no header city, the service location is the tomador's own
            // address.
            setElementText(dadosServico, ".//bairro", tomadorVO.asString( "Bairro.NOMEBAI" ));
            setElementText(dadosServico, ".//cep", tomadorVO.asString( "CEP" ) );
            // A missing CODMUNFIS is passed as null instead of calling toString on it.
            setElementText(dadosServico, ".//cidade", ( cidadeTomadorVO.asBigDecimal( "CODMUNFIS" ) != null ) ? cidadeTomadorVO.asBigDecimal( "CODMUNFIS" ).toString() : null);
            setElementText(dadosServico, ".//complemento", ComercialNFEUtils.trocaCaracterPorEspaco( StringUtils.getEmptyAsNull( tomadorVO.asString( "COMPLEMENTO" ) ) ));
            setElementText(dadosServico, ".//logradouro",enderecoTomador);
            setElementText(dadosServico, ".//numero", tomadorVO.asString( "NUMEND" ));
            setElementText(dadosServico, ".//pais","BRASIL");
            setElementText(dadosServico, ".//uf",removerCaractereresEspeciais( tomadorVO.asString( "Cidade.UnidadeFederativa.UF" ) ));
        } else {
            Endereco enderecoPrestador = prestador.getEndereco();
            setElementText(dadosServico, ".//bairro", enderecoPrestador.getBairro());
            setElementText(dadosServico, ".//cep",enderecoPrestador.getCep());
            setElementText(dadosServico, ".//cidade", enderecoPrestador.getCodigoMunicipio());
            setElementText(dadosServico, ".//complemento", enderecoPrestador.getComplemento());
            setElementText(dadosServico, ".//logradouro", enderecoPrestador.getLogradouro());
            setElementText(dadosServico, ".//numero", enderecoPrestador.getNumero());
            setElementText(dadosServico, ".//pais", "BRASIL");
            setElementText(dadosServico, ".//uf", enderecoPrestador.getUf());
        }

        // Dados do Tomador
        Element dadosTomador = XMLUtils.SimpleXPath.selectSingleNode( notaFiscal, ".//dadosTomador" );
        // From here tomadorVO is a local read from cabVO's Parceiro, shadowing the field, while
        // cidadeTomadorVO still comes from the field.
        DynamicVO tomadorVO = cabVO.asDymamicVO( "Parceiro" );
        setElementText(dadosTomador, ".//bairro",tomadorVO.asString( "Bairro.NOMEBAI" ));
        setElementText(dadosTomador, ".//cep", tomadorVO.asString( "CEP" ));
        setElementText(dadosTomador, ".//cidade",( cidadeTomadorVO.asBigDecimal( "CODMUNFIS" ) != null ) ? cidadeTomadorVO.asBigDecimal( "CODMUNFIS" ).toString() : null);
        setElementText(dadosTomador, ".//complemento", ComercialNFEUtils.trocaCaracterPorEspaco( StringUtils.getEmptyAsNull( tomadorVO.asString( "COMPLEMENTO" ) ) ));
        setElementText(dadosTomador, ".//documento", tomadorVO.asString( "CGC_CPF" ));
        setElementText(dadosTomador, ".//email", tomadorVO.asString( "EMAIL" ));
        setElementText(dadosTomador, ".//ie", tomadorVO.asString( "INSCESTADNAUF" ));
        setElementText(dadosTomador, ".//logradouro",enderecoTomador);
        setElementText(dadosTomador, ".//nomeTomador",getRazaoSocialTomador());
        setElementText(dadosTomador, ".//numero", tomadorVO.asString( "NUMEND" ));
        // ehTomadorEstrangeiro alone decides the country; the uf and cidade are written
        // regardless.
        setElementText(dadosTomador, ".//pais",ehTomadorEstrangeiro() ? "EXTERIOR" : "BRASIL");
        setElementText(dadosTomador, ".//tipoDoc", tomadorVO.asString( "TIPPESSOA" ));
        setElementText(dadosTomador, ".//uf",removerCaractereresEspeciais( tomadorVO.asString( "Cidade.UnidadeFederativa.UF" ) ));

        // Nodo com as informações do serviço prestado
        Element detalheServico = XMLUtils.SimpleXPath.selectSingleNode( notaFiscal, ".//detalheServico" );
        // Stricter than isIssRetido alone: retained ISS with a value of 0.0 still writes "0".
        boolean issRetido = resumoServicos.isIssRetido() && resumoServicos.getValorISS() > 0.0;
        // Only cofins and valor go through getDecimalFormatValor; csll, deductions, discount,
        // inss, ir and pisPasep are written with String.valueOf of the raw value.
        setElementText(detalheServico, ".//cofins", String.valueOf(getDecimalFormatValor().format(resumoServicos.getValorCOFINS())));
        setElementText(detalheServico, ".//csll", String.valueOf(resumoServicos.getValorCSLL()));
        setElementText(detalheServico, ".//deducaoMaterial", String.valueOf(resumoServicos.getDeducoesISS()));
        setElementText(detalheServico, ".//descontoIncondicional", String.valueOf(resumoServicos.getValorDescontoIncodicionado()));
        setElementText(detalheServico, ".//inss", String.valueOf(resumoServicos.getValorINSS()));
        setElementText(detalheServico, ".//ir", String.valueOf(resumoServicos.getValorIRF()));
        setElementText(detalheServico, ".//issRetido",issRetido ? "1" : "0");

        Element item = XMLUtils.SimpleXPath.selectSingleNode( detalheServico, ".//item" );

        setElementText(item, ".//aliquota", String.valueOf(getDecimalFormatAliquota().format(resumoServicos.getAliquotaISS())));
        // When exibeCnaeComNoveDigitos holds, padr fills the CNAE to nine characters with zeros,
        // so a seven-character code gains two zeros.
        setElementText(item, ".//cnae", exibeCnaeComNoveDigitos( cabVO ) ? StringUtils.padr( resumoServicos.getCnae(), 9, "0") : resumoServicos.getCnae());
        // Dots are stripped from the list item, so "14.01" becomes "1401".
        setElementText(item, ".//codigo", resumoServicos.getItemLista().replace(".", ""));
        setElementText(item, ".//descricao", resumoServicos.getDescricao());
        setElementText(item, ".//valor", String.valueOf(getDecimalFormatValor().format(resumoServicos.getValorServicos())));

        String observacao = getObservacaoCabecalhoNota();
        // The obs element is only written for a non-empty observation; otherwise the template's
        // obs is left untouched.
        if (StringUtils.isNotEmpty(observacao)) {
            setElementText(detalheServico, ".//obs", observacao);
        }

        setElementText(detalheServico, ".//pisPasep", String.valueOf(resumoServicos.getValorPIS()));
    }



    /**
     * Finds cancelaNota under the root and writes the given motivo and the header's NUMNFSE as the
     * note number.
     */
    @Override
    protected void preencheDadosCancelamento( JdbcWrapper jdbc, Document xmlDoc, String motivo ) throws Exception
    {
        Element cancelarElement = xmlDoc.getRootElement();

        Element dadosCancelaNotaElement = XMLUtils.SimpleXPath.selectSingleNode( cancelarElement, ".//cancelaNota" );

        setElementText( dadosCancelaNotaElement, ".//codigoMotivo", motivo);
        setElementText( dadosCancelaNotaElement, ".//numeroNota", cabVO.asString( "NUMNFSE" ));
    }

    /**
     * Blank input becomes null before special characters are removed.
     */
    private String removerCaractereresEspeciais( String value ) throws Exception {
        return NFeUtils.removeCaracteresEspeciais( StringUtils.getEmptyAsNull( value ) );
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas()
    {
        // Returns null, paired with validaNaturezaOperacaoExigibilidade returning false.
        return null;
    }

    @Override
    protected boolean validaNaturezaOperacaoExigibilidade()
    {
        return false;
    }

    @Override
    protected boolean validaRegimeEspecialTributacao()
    {
        return false;
    }

    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos()
    {
        // Returns null, paired with validaRegimeEspecialTributacao returning false.
        return null;
    }

    /**
     * Compares the ResumoServicos local of taxation with each LocalTributacao value in turn; a
     * value matching none of the four leaves the result null.
     */
    @Override
    protected String getCodMunicipioIncidencia( ResumoServicos resumoServicos ) throws Exception
    {
        String codMunicipio = null;
        // Reads Parceiro from cabVO here instead of using the inherited tomadorVO field.
        DynamicVO tomadorVO = cabVO.asDymamicVO( "Parceiro" );
        Pessoa prestador = getDadosPrestador();
        if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.getLocalTributacao())) {
            // For an undetermined location, retained ISS points to the tomador's city and
            // otherwise to the prestador's.
            if (resumoServicos.isIssRetido()) {
                codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
            } else {
                codMunicipio = prestador.getEndereco().getCodigoMunicipio();
            }
        } else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.getLocalTributacao())) {
            codMunicipio = prestador.getEndereco().getCodigoMunicipio();
        } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.getLocalTributacao())) {
            codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
        } else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.getLocalTributacao())) {
            // The header city's CODMUNFIS wins when nonzero; a header city code of 0 falls back to
            // the tomador's city code.
            codMunicipio = cabVO.asInt("Cidade.CODMUNFIS") != 0 ? String.valueOf(cabVO.asInt("Cidade.CODMUNFIS")) :
                String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
        }
        return codMunicipio;
    }

}

/*
 * Customises NFS-e RPS XML generation in the ABRASF 1.00 layout by overriding hooks of
 * GeradorXmlNfseAbrasf100, which fill the service, provider and recipient-address parts of a
 * template element and the cancellation data. When getTipoAmbiente() returns 2, the municipality
 * code written for the service and for cancellation is the literal "999". A cancellation first
 * checks the reason code against the CodigoCancelamento enum and hands over to the base class only
 * if the code is accepted.
 */
package br.com.meldaria.modelcore.comercial.nfse.notacontrol;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeNotaControl extends GeradorXmlNfseAbrasf100 {

    public GeradorXMLNFSeNotaControl(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeNotaControlResourceLoarder.class;
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {

        // Sets a lowercase "id" on the first InfRps under the RPS, built from the current
        // indiceRps; for example, indiceRps 3 gives "rps:3".
        Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfRps");
        infRpsElem.setAttribute("id", "rps:" + indiceRps);
    }

    @Override
    protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");

        preencherValores(servicoElem, resumoServicos);
        preencherItemListaServico(servicoElem, resumoServicos);
        // When exibeCnaeComNoveDigitos is true, the CNAE is padded with "0" to nine characters
        // through StringUtils.padr; otherwise it is written as stored.
        setElementText(servicoElem, ".//CodigoCnae", exibeCnaeComNoveDigitos(cabVO) ? StringUtils.padr(resumoServicos.getCnae(), 9, "0") : resumoServicos.getCnae());
        setElementText(servicoElem, ".//CodigoTributacaoMunicipio", resumoServicos.getCodTribMun());
        setElementText(servicoElem, ".//Discriminacao", resumoServicos.getDescricao());

        // Templates may carry the municipality as either CodigoMunicipio or
        // MunicipioPrestacaoServico, so the second name is looked up only when the first is
        // absent.
        Element codMunicipioElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, ".//CodigoMunicipio");

        if (codMunicipioElem == null)
            codMunicipioElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, ".//MunicipioPrestacaoServico");

        if (getTipoAmbiente() == 2) {
            codMunicipioElem.setText("999");
        } else {
            codMunicipioElem.setText(getCodMunicipioIncidencia(resumoServicos));
        }
    }

    @Override
    protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");
        // Only the Cnpj child is filled, whatever kind of document getCpfCnpj returns.
        setElementText(prestadorElem, ".//CpfCnpj/Cnpj", prestador.getCpfCnpj());
        setElementText(prestadorElem, ".//InscricaoMunicipal", prestador.getInscricaoMunicipal());

    }

    @Override
    protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco");
        Endereco endereco = tomador.getEndereco();

        setElementText(enderecoElem, "Endereco", endereco.getLogradouro());
        setElementText(enderecoElem, "Numero", endereco.getNumero());
        // Complemento goes through setElementSeNuloRemove, unlike the other address fields, which
        // are always set as text.
        setElementSeNuloRemove(enderecoElem, "Complemento", endereco.getComplemento());
        setElementText(enderecoElem, "Bairro", endereco.getBairro());
        // Cidade receives the municipality code, not a city name.
        setElementText(enderecoElem, "Cidade", endereco.getCodigoMunicipio());
        setElementText(enderecoElem, "Estado", endereco.getUf());

        // For a foreign recipient the Cep element is removed instead of being left empty.
        if (ehTomadorEstrangeiro())
            XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
        else
            setElementText(enderecoElem, "Cep", endereco.getCep());
    }

    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        // Validation runs before the superclass call, so an unknown code throws before any
        // cancellation data is written; the returned value is not used.
        validarCodigoCancelamento(motivo);
        super.preencheDadosCancelamento(jdbc, xmlDoc, motivo);

    }

    /**
     * Accepts only the exact strings "1" to "5"; "01", " 1" or null are rejected because the
     * lookup uses equals. On rejection it builds a message with the company's city name, registers
     * it through SKError with code CORE_E00872 and throws it. The input is returned unchanged.
     */
    protected String validarCodigoCancelamento(String codigoCancelamento) throws Exception {
        if (CodigoCancelamento.getCodigoCancelamento(codigoCancelamento) == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("A prefeitura de ");
            sb.append(empresaVO.asString("Cidade.NOMECID"));
            sb.append(" não aceita o código de cancelamento informado: ");
            sb.append(codigoCancelamento);
            sb.append(". ");
            sb.append("Os valores válidos são: ");
            sb.append("1 - Erro na emissão, ");
            sb.append("2 - Serviço não prestado, ");
            sb.append("3 - Erro de assinatura, ");
            sb.append("4 - Duplicidade da nota ou ");
            sb.append("5 - Erro de processamento.");

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00872", new Exception(sb.toString()));
        }

        return codigoCancelamento;
    }

    @Override
    protected String getCodigoMunicipioParaCancelamento() {
        // The fiscal municipality code is read as an int and turned into text; environment type 2
        // replaces it with "999", matching preencherServico.
        String codigoMunicipio = String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));

        if (getTipoAmbiente() == 2) {
            codigoMunicipio = "999";
        }

        return codigoMunicipio;
    }

    public enum CodigoCancelamento {

        ERRO_EMISAO("1", "Erro na emissão"),
        SERVICO_NAO_PRESTADO("2", "Serviço não prestado"),
        ERRO_ASSINATURA("3", "Erro de assinatura"),
        DUPLICIDADE_NOTA("4", "Duplicidade da nota"),
        ERRO_PROCESSAMENTO("5", "Erro de processamento");

        private String codigo;
        private String descricao;

        CodigoCancelamento(String codigo, String descricao) {
            this.codigo = codigo;
            this.descricao = descricao;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        /**
         * Linear search over all five constants; returns null when nothing matches, including for
         * null input.
         */
        public static CodigoCancelamento getCodigoCancelamento(String codigo) {

            for (CodigoCancelamento codCancelamento : CodigoCancelamento.values()) {
                if (codCancelamento.getCodigo().equals(codigo)) {
                    return codCancelamento;
                }
            }

            return null;
        }
    }

    @Override
    protected boolean removerPontoListaServico() {
        return true;
    }
}

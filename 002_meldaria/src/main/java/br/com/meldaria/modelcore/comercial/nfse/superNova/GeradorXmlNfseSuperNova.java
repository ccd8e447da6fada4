/*
 * Adapts ABRASF 2.01 generation for a provider that needs credentials and extra Id attributes in
 * the XML. Each override first runs the base step and then edits the elements it produced, so
 * super must come first. The Prestador block gains a password, decoded through
 * decodeBase64SenhaNFSe, and a secret phrase, both taken from the company financial VO. The
 * declaration element gains a Producao value from getTipoAmbiente. Id attributes are built by
 * joining numbers as strings.
 */
package br.com.meldaria.modelcore.comercial.nfse.superNova;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseSuperNova extends GeradorXMLNfseAbrasf201 {

    public GeradorXmlNfseSuperNova(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSuperNovaResourceLoarder.class;
    }

    @Override
    protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
        super.preencherPrestador(rpsElem, prestador);
        String senha = empresaFinanceiroVO.asString("SENHANFSE");
        String frase = empresaFinanceiroVO.asString("FRASENFSE");

        // If either field is empty, the error CORE_E00348 is registered and thrown before any
        // credential is written.
        if (StringUtils.isEmpty(senha) || StringUtils.isEmpty(frase))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00348", new Exception("Para este provedor de NFS-e a senha e a frase de segurança cadastrada na prefeitura é obrigatória, verifique nas preferências da empresa aba NFS-e campo Senha NFS-e e Frase seg. NFS-e."));


        // Prestador is looked up as a direct child of rpsElem, so it must already exist after the
        // super call.
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");
        setElementText(prestadorElem, "Senha", decodeBase64SenhaNFSe(senha));
        setElementText(prestadorElem, "FraseSecreta", frase);
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        super.preencheDadosRPS(jdbc, xmlDoc);

        Element rootElem = xmlDoc.getRootElement();
        Element rpsElem = getRpsElement(rootElem);
        Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");
        // Writes the environment type from getTipoAmbiente as text into the Producao child.
        setElementText(infDeclaracaoElem, "Producao", String.valueOf(getTipoAmbiente()));
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        Element infDeclaracaoPrestacaoServico = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico");
        // The declaration Id is the lot number alone. The Rps Id is the lot number followed by
        // NUMNOTA: lot 15 and note 203 give "15203", and a missing note gives "150".
        infDeclaracaoPrestacaoServico.setAttribute("Id", numeroLote.toString());
        Element rpsElement = XMLUtils.SimpleXPath.selectSingleNode(infDeclaracaoPrestacaoServico, ".//Rps");
        rpsElement.setAttribute("Id", numeroLote.toString() + cabVO.asBigDecimalOrZero("NUMNOTA").toString());
    }

    @Override
    protected boolean removerPontoListaServico() {
        return true;
    }

    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        super.preencheDadosCancelamento(jdbc, xmlDoc, motivo);
        // Despite its name, numNote holds the lot number NULOTENFSE; missing values become 0.
        BigDecimal numNote = cabVO.asBigDecimalOrZero("NULOTENFSE");
        BigDecimal numRps = cabVO.asBigDecimalOrZero("NUMNOTA");



        Element infPedidoCancelamento = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), ".//InfPedidoCancelamento");
        // Joins the two numbers as text: lot 15 and note 203 give Id "15203".
        infPedidoCancelamento.setAttribute("Id", numNote.toString() + numRps.toString());
    }


}

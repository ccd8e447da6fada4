/*
 * Customises ABRASF 2.04 RPS generation for this layout. After the base class fills the RPS,
 * preencheDadosRPS either writes an integrity hash into Integridade or removes that element. The
 * hash is SHA-512 over the compact UTF-8 form of the Rps element, with the ABRASF namespace
 * declaration, non-printable characters and spaces stripped, followed by the access key. Provider,
 * recipient, series and values are filled here, with fixed literals in environment type 2 (the
 * test environment, per the comment in preencherValores). The municipio field decides whether
 * Integridade is produced and whether specific substitution service applies.
 */
package br.com.meldaria.modelcore.comercial.nfse.iiBrasil;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf204;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GeradorXMLNfseIIBrasil extends GeradorXMLNfseAbrasf204 {

    /**
     * Field initialisers run right after the superclass constructor, so this relies on empresaVO
     * having been set there.
     */
    int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
    /**
     * With pt-BR symbols the decimal separator is a comma and there are at least two integer and
     * exactly two fraction digits; for example, 14.1 formats as "14,10".
     */
    private DecimalFormat decFormat2CasasVirgula = new DecimalFormat("00.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

    public GeradorXMLNfseIIBrasil(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        // The superclass fills the RPS first, because the hash must cover the finished content.
        super.preencheDadosRPS(jdbc, xmlDoc);

        Element rootElem = xmlDoc.getRootElement();

        if (temTagIntegridade()) {
            String token = empresaFinanceiroVO.asString("CHAVEACESSONFSE");

            // When no key is configured, a fixed literal is hashed in its place.
            if (StringUtils.isEmpty(token))
                token = "YOUR_NFSE_ACCESS_TOKEN";

            Element corpoRps = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), ".//Rps");

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLOutputter outter = new XMLOutputter();

            // The compact format trims whitespace between elements, and UTF-8 here matches the
            // charset used to read the bytes back.
            Format format = Format.getCompactFormat();
            format.setEncoding("UTF-8");
            outter.setFormat(format);
            outter.output(corpoRps, out);

            out.flush();
            String corpoRps2 = out.toString("UTF-8");

            // Removing the declaration text leaves a space, which replaceHash strips later.
            corpoRps2 = corpoRps2.replace("xmlns=\"http://www.abrasf.org.br/nfse.xsd\"", "");
            setElementText(rootElem, "Integridade", montarHashTagIntegridade(token, replaceHash(corpoRps2)));
        } else {
            XMLUtils.removeChildIgnoringNameSpace(rootElem, "Integridade");
        }
    }

    /**
     * Hashes the content followed by the token, as bytes in the platform default charset, and
     * returns 128 lowercase hex characters (64 digest bytes).
     */
    private String montarHashTagIntegridade(String token, String conteudoRPS) throws NoSuchAlgorithmException {

        String hash = conteudoRPS + token;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(hash.getBytes());
            byte[] byteData = md.digest();
            return DatatypeConverter.printHexBinary(byteData).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.out.println("Algoritmo SHA-512 não encontrado");
            throw e;
        }
    }


    @Override
    protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");

        // In environment type 2, fixed literal CNPJ and municipal registration values replace the
        // provider's own.
        if (getTipoAmbiente() == 2) {
            preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), "88888888888888");
            setElementText(prestadorElem, "InscricaoMunicipal", "123456");
        } else {
            preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), prestador.getCpfCnpj());
            setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
        }

    }

    @Override
    protected void preencherIdentificacaoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        Element identificacaoTomadorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");

        // IdentificacaoTomador is dropped only when both values are null; empty strings keep it.
        if (tomador.getCpfCnpj() == null && tomador.getInscricaoMunicipal() == null) {
            XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
        } else {
            if (getTipoAmbiente() == 2) {
                preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), "55555555555555");
            } else {
                preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());
            }
            setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
        }
    }

    @Override
    protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
        // The superclass fills the recipient first; then AtualizaTomador is set to "2" and
        // TomadorExterior to "1" for a foreign recipient or "2" otherwise.
        super.preencherTomador(rpsElem, tomador);
        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "TomadorServico");
        setElementText(tomadorElem, "AtualizaTomador", "2");
        setElementText(tomadorElem, "TomadorExterior", (ehTomadorEstrangeiro() ? "1" : "2"));
    }

    @Override
    protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
        super.preencherIdentificacaoRPs(rpsElem);

        // The series becomes "RPSL" only when paramTrocarSerieRPSParaRPSL is set and SERIENOTA is
        // exactly "RPS"; any other series is copied as is.
        if (paramTrocarSerieRPSParaRPSL && "RPS".equals(cabVO.asString("SERIENOTA"))) {
            setElementText(rpsElem, ".//IdentificacaoRps/Serie", "RPSL");
        } else {
            setElementText(rpsElem, ".//IdentificacaoRps/Serie", cabVO.asString("SERIENOTA"));
        }
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeIIBrasilResourceLoarder.class;
    }

    /**
     * These overrides give fixed answers to superclass hooks, except the substitution one, which
     * depends on municipio.
     */
    @Override
    protected boolean removeCodigoPais() {
        return true;
    }

    protected boolean temTagIntegridade() {

        // True only when the company's fiscal municipality equals the LIMEIRA code.
        if (MunicipioIBGE.LIMEIRA.getValue() == municipio)
            return true;

        return false;
    }

    @Override
    protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
        return true;
    }

    @Override
    protected boolean temTagRegimeEspecialTributacao() {
        return false;
    }

    @Override
    protected boolean temTagOptanteSimplesNacional() {
        return false;
    }

    @Override
    protected boolean temTagIncentivoFiscal() {
        return false;
    }

    @Override
    protected boolean enviarTagValTotTributos() {
        return true;
    }

    @Override
    protected boolean enviarTagNifTomador() {
        return false;
    }

    @Override
    protected boolean usarTemplateRpsSubstituido() {
        return true;
    }

    @Override
    public boolean temServicoEspecificoSubstituicaoNfse() {
        // Returns the opposite of temTagIntegridade for the same municipality.
        if (MunicipioIBGE.LIMEIRA.getValue() == municipio)
            return false;
        return true;
    }

    @Override
    protected Document getTemplateRPS() throws Exception {
        return getTemplate("NFSe-template-GerarNfseEnvio.xml");
    }

    @Override
    protected boolean temTagExigibilidadeISS() {
        return false;
    }

    /**
     * Drops every run of characters outside printable ASCII (0x20 to 0x7E), so tabs, newlines and
     * accented letters disappear, then removes all spaces; for example, <Rps Id="a"> becomes
     * <RpsId="a">.
     */
    private static String replaceHash(String texto) {
        texto = texto.replaceAll("[^\\x20-\\x7E]+", ""); // remove caracteres especiais;
        texto = texto.replaceAll("[ ]+", ""); // remove os espaços
        return texto;
    }

    @Override
    protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // With dot removal, "14.01" becomes "1401". Otherwise the code is parsed as a double and
        // reformatted: "14.1" gives "14,10" and then "14.10", and non-numeric text makes
        // Double.valueOf throw NumberFormatException.
        if (removerPontoListaServico()) {
            setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
        } else {
            setElementText(servicoElem, ".//ItemListaServico", decFormat2CasasVirgula.format(Double.valueOf(resumoServicos.getItemLista())).replace(",", "."));
        }
    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherValores(servicoElem, resumoServicos);

        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

        // em ambiente de teste alguns campos não devem ser preenchidos.
        if (getTipoAmbiente() == 2) {
            // The removal comes after the superclass call, so it takes out elements the superclass
            // has just filled.
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "Aliquota");
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
        }
    }

}

/*
 * Builds the GeisWeb RPS batch XML. preencheDadosRPS fills the ItensLote element of the loaded
 * template with note number, series, launch type, service code, dates, rate and values taken from
 * the header record and the service summary. It then hands the tomador block to
 * preencherDadosTomador and the withheld taxes to getStringOutrosImpostos. Dates use the
 * dd/MM/yyyy format defined here, and the nature-of-operation and special-regime validation hooks
 * report false.
 */
package br.com.meldaria.modelcore.comercial.nfse.geisWeb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import com.meldaria.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseGeisWeb extends GeradorXmlNfse {



    public GeradorXmlNfseGeisWeb(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeGeisWebResourceLoarder.class;
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        Element root = xmlDoc.getRootElement();

        ResumoServicos resumoServicos = getResumoDeServicos();

        // Computed once because it feeds both TipoLcmto and the R/E Tipo derived from it.
        String tipoLancamento = getNaturezaOperacaoExigibilidade();
        // All fields below are written relative to the first ItensLote node, so the template must
        // contain one.
        Element itensLote = XMLUtils.SimpleXPath.selectSingleNode(root, ".//ItensLote");


        setElementText(itensLote, "NumeroRps", String.valueOf(cabVO.asInt("NUMNOTA")));
        setElementText(itensLote, "Serie", cabVO.asString("SERIENOTA"));
        setElementText(itensLote, "Tipo", getTipo(tipoLancamento));
        setElementText(itensLote, "TipoLcmto", tipoLancamento);
        // The service list item is sent without dots, so "14.01" becomes "1401".
        setElementText(itensLote, "CodServ", resumoServicos.getItemLista().replace(".", ""));
        setElementText(itensLote, "DtEmissao", getDateFormat().format(cabVO.asTimestamp("DTNEG"))); // formato dd/MM/yyyy
        setElementText(itensLote, "Aliquota", getDecimalFormatAliquota().format(resumoServicos.getAliquotaISS()));
        setElementText(itensLote, "Valor", getDecimalFormatValor().format(resumoServicos.getValorServicos()));
        setElementText(itensLote, "BaseCalc", getDecimalFormatValor().format(resumoServicos.getBaseISS()));

        preencherDadosTomador(itensLote);
        // The municipality written is the NOMECID of the city record returned for the service
        // summary, not read from the company record.
        DynamicVO cidadePrestacaoVO = getCidadePrestacaoVO(resumoServicos);
        setElementText(itensLote, "Municipio", cidadePrestacaoVO.asString("NOMECID"));
        // DtLanc reuses DTNEG with the same format, so it always equals DtEmissao.
        setElementText(itensLote, "DtLanc", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
        setElementText(itensLote, "Descricao", resumoServicos.getDescricaoServicos());
        setElementText(itensLote, "OutrosImp", getStringOutrosImpostos(resumoServicos));
    }

    private String getTipo(String tipoLancamento) {
        // Yields "R" only when the launch type equals "R " or "T " exactly, trailing space
        // included; any other value, null too, yields "E".
        return !"R ".equals(tipoLancamento) && !"T ".equals(tipoLancamento) ? "E" : "R";
    }

    private String getStringOutrosImpostos(ResumoServicos resumoServicos) {
        // Joins PIS, COFINS, CSLL, IRF and INSS in that order with '|', so the field always
        // carries five values and four separators, zero values included.
        StringBuffer stb = new StringBuffer();
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorPIS()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorIRF()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorINSS()));
        return stb.toString();
    }

    private void preencherDadosTomador(Element itensLote) throws Exception{
        Pessoa tomador = getDadosTomador();
        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(itensLote, ".//Tomador");
        setElementText(tomadorElem, "CnpjCpfTomador", tomador.getCpfCnpj());
        // A 14-character document is taken as a CNPJ and marked "J"; any other length, such as an
        // 11-digit CPF, is marked "F".
        setElementText(tomadorElem, "TipoTomador", tomador.getCpfCnpj().length() == 14 ? "J" : "F");
        setElementText(tomadorElem, "RazaoTomador", tomador.getRazaoSocial());
        setElementText(tomadorElem, "EnderecoTomador", tomador.getEndereco().getLogradouro());
        setElementText(tomadorElem, "BairroTomador", tomador.getEndereco().getBairro());
        setElementText(tomadorElem, "CidadeTomador", tomador.getEndereco().getNomeMunicipio());
        setElementText(tomadorElem, "EstadoTomador", tomador.getEndereco().getUf());
        setElementText(tomadorElem, "CEPTomador", tomador.getEndereco().getCep());
        setElementText(tomadorElem, "TelefoneTomador", tomador.getTelefone());
        setElementText(tomadorElem, "EmailTomador", tomador.getEmail());
    }

    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
        return null;
    }

    @Override
    protected boolean validaNaturezaOperacaoExigibilidade() {
        return false;
    }

    @Override
    protected boolean validaRegimeEspecialTributacao() {
        return false;
    }

    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos() {
        return null;
    }

    @Override
    protected DateFormat getDateFormat() {
        // A new SimpleDateFormat is created on each call, so no formatter instance is shared
        // between the two date fields or between threads.
        return new SimpleDateFormat("dd/MM/yyyy");
    }
}

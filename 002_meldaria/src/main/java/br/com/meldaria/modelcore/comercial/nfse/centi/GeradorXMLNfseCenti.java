/*
 * Adapts the GeradorXMLNfseAbrasf200 generator to this provider. It uses the GerarNfseEnvio
 * template for lot sending and drops the CNAE and CodigoPais tags. For Rio Verde it takes the
 * service municipality from the header's work city. Cancellation requests get the NFS-e Id and
 * verification code from the header. The RPS identification carries an Id built from the note
 * number, in place of the declaration Id.
 */
package br.com.meldaria.modelcore.comercial.nfse.centi;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf200;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNfseCenti extends GeradorXMLNfseAbrasf200 {

    public GeradorXMLNfseCenti(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeCentiResourceLoarder.class;
    }

    @Override
    protected String getNameFileRPSEnvioLote() {
        return "NFSe-template-GerarNfseEnvio.xml";
    }

    @Override
    protected boolean removeTagCodigoCnae() {
        return true;
    }

    @Override
    protected boolean removeCodigoPais() {
        return true;
    }

    @Override
    protected boolean usaCodigoMunicipioIncidenciaParaCodigoMunicipio() {
        return true;
    }

    @Override
    protected GeradorXmlNfse.CodigoMunicipio getCodMunicipioPrestacao() {
        GeradorXmlNfse.CodigoMunicipio municipioFiscal = new GeradorXmlNfse.CodigoMunicipio();
        // Uses the work city only when the prestador is in Rio Verde and CODCIDPREST is positive;
        // it then sets both the IBGE and DMS codes from CidadeTrabalho.
        if (codMunicipioPrestador() == MunicipioIBGE.RIO_VERDE.getValue() && cabVO.asInt("CODCIDPREST") > 0) {
            municipioFiscal.setCodigoIBGE(cabVO.asInt("CidadeTrabalho.CODMUNFIS"));
            municipioFiscal.setCodigoDMS(cabVO.asInt("CidadeTrabalho.CODMUNDMS"));
        } else {
            municipioFiscal = super.getCodMunicipioPrestacao();
        }
        return municipioFiscal;
    }


    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        super.preencheDadosCancelamento(jdbc, xmlDoc, motivo);
        // Runs after the base fill, so these two values overwrite whatever it placed in Id and
        // CodigoVerificacao.
        setElementText(xmlDoc.getRootElement(), ".//Id", cabVO.asString("NFSEID"));
        setElementText(xmlDoc.getRootElement(), ".//CodigoVerificacao", cabVO.asString("ArquivoNFSe.CODVERIFNFSE"));
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        //Não tem informação para setar 
    }

    @Override
    protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
        super.preencherIdentificacaoRPs(rpsElem);
        // For example, NUMNOTA 152 gives Id "R152".
        rpsElem.setAttribute("Id", "R" + String.valueOf(cabVO.asBigDecimal("NUMNOTA")));
    }
}

/*
 * Builds map data for partners and companies. The request lists partner codes, each with an
 * optional address type, and optionally company codes. Each list becomes one IN filter for a
 * dynamic finder, and every entity found becomes an XML element with its name, address type,
 * formatted address and, when present, latitude and longitude. Partners are added first and
 * companies second, all inside one result element under results in the response body.
 * formataEndereco joins the street, district-city and state-postcode pieces that StringUtils
 * builds.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class MapasSPBean extends BaseSPBean implements SessionBean {
    /**
     * Entrada
     * <param >
     *   <parceiros>
     *     <parceiro CODPARC="10" [ TIPOENDERECO="P_1" ]/>
     *     <parceiro CODPARC="5"/>
     *   </parceiros>
     *   <empresas>
     *     <empresa CODEMP="1"/>
     *   </empresas>
     * </param>
     * <p/>
     * Saída
     * <results>
     *   <result>
     *     <parceiro CODPARC="10" TIPOENDERECO="P_1" ...>
     *     <parceiro CODPARC="5" TIPOENDERECO="P_1" ...>
     *     <empresa CODEMP="1" TIPOENDERECO="E_1" ...>
     *   </result>
     * </results>
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void buscarCoordenadasGeograficas(ServiceContext ctx) throws MGEModelException {
        // Opened before any finder call and closed in finally whether the lookup succeeds or
        // fails.
        JapeSession.SessionHandle hnd = null;
        // Address type codes: E_1 is the only type given to companies, P_1 selects a partner's
        // main address and P_2 is reported for the delivery address.
        String ENDERECO_TIPO_EMPR_PADRAO = "E_1";
        String ENDERECO_TIPO_PARC_PADRAO = "P_1";
        String ENDERECO_TIPO_PARC_ENTREGA = "P_2";
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            // parceiros is used without a null check, so the request must contain it; empresas is
            // optional and skipped when absent.
            Element parceirosElem = paramElem.getChild("parceiros");
            Element empresasElem = paramElem.getChild("empresas");

            Element resultsElem = new Element("results");
            Element resultElem = new Element("result");

			/*
			 * Primeiro, vamos montar a consulta de parceiros
			 */

            StringBuffer strBuffCodParcIN = new StringBuffer("this.CODPARC IN (");
            // Maps each requested code, as text, to its address type, defaulting to P_1; a code
            // listed twice keeps the last type and appears twice in the IN list.
            HashMap<String, String> tiposEnderecosPorParceiro = new HashMap<String, String>();
            for (Iterator parceirosIte = parceirosElem.getChildren().iterator(); parceirosIte.hasNext(); ) {
                Element parceiro = (Element) parceirosIte.next();
                BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "CODPARC");
                String tipoEndereco = XMLUtils.getAttributeAsString(parceiro, "TIPOENDERECO");
                if (tipoEndereco == null) tipoEndereco = ENDERECO_TIPO_PARC_PADRAO;
                tiposEnderecosPorParceiro.put(codParc.toString(), tipoEndereco);
                strBuffCodParcIN.append(codParc);
                // The comma is written only when another child follows, so codes 10 and 5 give the
                // filter this.CODPARC IN (10,5).
                if (parceirosIte.hasNext()) strBuffCodParcIN.append(",");
            }
            strBuffCodParcIN.append(")");

            // Elements come out in the order the finder returns partners, not in request order,
            // and a code with no matching partner simply produces no element.
            Collection<DynamicVO> parceirosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", strBuffCodParcIN.toString()));
            for (DynamicVO parceiroVO : parceirosVO) {
                Element parceiro = new Element("parceiro");
                BigDecimal codParc = parceiroVO.asBigDecimal("CODPARC");
                XMLUtils.addAttributeElement(parceiro, "CODPARC", codParc);
                XMLUtils.addAttributeElement(parceiro, "NOMEPARC", parceiroVO.asString("NOMEPARC"));
                //Qual o tipo de endereco que deve ser usado: padrao ou de entrega
                String enderecoFormatado;
                // The map is keyed by the code read back from the entity, which must print the
                // same as the code parsed from the request. Only P_1 takes the main-address
                // branch; any other requested type, not just P_2, falls to the delivery branch.
                if (tiposEnderecosPorParceiro.get(codParc.toString()).equals(ENDERECO_TIPO_PARC_PADRAO)) {
                    XMLUtils.addAttributeElement(parceiro, "TIPOENDERECO", ENDERECO_TIPO_PARC_PADRAO);
                    // Dotted names read fields of related entities; the complemento argument is
                    // always passed empty.
                    enderecoFormatado = formataEndereco(parceiroVO.asString("Endereco.TIPO"),
                            parceiroVO.asString("Endereco.NOMEEND"),
                            parceiroVO.asString("NUMEND"),
                            parceiroVO.asString("Bairro.NOMEBAI"),
                            parceiroVO.asString("Cidade.NOMECID"),
                            parceiroVO.asString("Cidade.UnidadeFederativa.UF"),
                            parceiroVO.asString("CEP"),
                            "",
                            parceiroVO.asBigDecimalOrZero("CODEND"),
                            parceiroVO.asBigDecimalOrZero("CODBAI"),
                            parceiroVO.asBigDecimalOrZero("CODCID"),
                            parceiroVO.asBigDecimalOrZero("Cidade.UnidadeFederativa.CODUF"));
                    // Coordinates are added only when non-empty, so consumers must treat LATITUDE
                    // and LONGITUDE as optional.
                    if (!StringUtils.isEmpty(parceiroVO.asString("LATITUDE")))
                        XMLUtils.addAttributeElement(parceiro, "LATITUDE", parceiroVO.asString("LATITUDE"));
                    if (!StringUtils.isEmpty(parceiroVO.asString("LONGITUDE")))
                        XMLUtils.addAttributeElement(parceiro, "LONGITUDE", parceiroVO.asString("LONGITUDE"));
                } else {
                    // The reported type is P_2 whatever value was requested, and the address and
                    // coordinates come from the ComplementoParc delivery fields.
                    XMLUtils.addAttributeElement(parceiro, "TIPOENDERECO", ENDERECO_TIPO_PARC_ENTREGA);
                    enderecoFormatado = formataEndereco(parceiroVO.asString("ComplementoParc.Endereco.TIPO"),
                            parceiroVO.asString("ComplementoParc.Endereco.NOMEEND"),
                            parceiroVO.asString("ComplementoParc.NUMENTREGA"),
                            parceiroVO.asString("ComplementoParc.Bairro.NOMEBAI"),
                            parceiroVO.asString("ComplementoParc.Cidade.NOMECID"),
                            parceiroVO.asString("ComplementoParc.Cidade.UnidadeFederativa.UF"),
                            parceiroVO.asString("ComplementoParc.CEPENTREGA"),
                            "",
                            parceiroVO.asBigDecimalOrZero("ComplementoParc.CODENDENTREGA"),
                            parceiroVO.asBigDecimalOrZero("ComplementoParc.CODBAIENTREGA"),
                            parceiroVO.asBigDecimalOrZero("ComplementoParc.CODCIDENTREGA"),
                            parceiroVO.asBigDecimalOrZero("ComplementoParc.Cidade.UnidadeFederativa.CODUF"));

                    if (!StringUtils.isEmpty(parceiroVO.asString("ComplementoParc.LATITUDEENTREGA")))
                        XMLUtils.addAttributeElement(parceiro, "LATITUDE", parceiroVO.asString("ComplementoParc.LATITUDEENTREGA"));
                    if (!StringUtils.isEmpty(parceiroVO.asString("ComplementoParc.LONGITUDEENTREGA")))
                        XMLUtils.addAttributeElement(parceiro, "LONGITUDE", parceiroVO.asString("ComplementoParc.LONGITUDEENTREGA"));
                }
                // Set after either branch, so every partner element carries ENDERECOFORMATADO even
                // when no coordinates were found.
                XMLUtils.addAttributeElement(parceiro, "ENDERECOFORMATADO", enderecoFormatado);
                resultElem.addContent(parceiro);
            }

            /*
             * Agora, vamos para as empresas, se houver
             */


            if (empresasElem != null) {
                // Same comma-separated IN filter as for partners, but companies take no address
                // type from the request.
                StringBuffer strBuffCodEmpIN = new StringBuffer("this.CODEMP IN (");
                for (Iterator empresasIte = empresasElem.getChildren().iterator(); empresasIte.hasNext(); ) {
                    Element empresa = (Element) empresasIte.next();
                    BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(empresa, "CODEMP");
                    strBuffCodEmpIN.append(codEmp);
                    if (empresasIte.hasNext()) strBuffCodEmpIN.append(",");
                }
                strBuffCodEmpIN.append(")");

                Collection<DynamicVO> empesasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", strBuffCodEmpIN.toString()));
                for (DynamicVO empresaVO : empesasVO) {
                    Element empresa = new Element("empresa");
                    // Companies always report E_1 and use their own main address fields.
                    XMLUtils.addAttributeElement(empresa, "TIPOENDERECO", ENDERECO_TIPO_EMPR_PADRAO);
                    XMLUtils.addAttributeElement(empresa, "CODEMP", empresaVO.asBigDecimal("CODEMP"));
                    XMLUtils.addAttributeElement(empresa, "RAZAOSOCIAL", empresaVO.asString("RAZAOSOCIAL"));
                    String enderecoFormatado = formataEndereco(empresaVO.asString("Endereco.TIPO"),
                            empresaVO.asString("Endereco.NOMEEND"),
                            empresaVO.asString("NUMEND"),
                            empresaVO.asString("Bairro.NOMEBAI"),
                            empresaVO.asString("Cidade.NOMECID"),
                            empresaVO.asString("Cidade.UnidadeFederativa.UF"),
                            empresaVO.asString("CEP"),
                            "",
                            empresaVO.asBigDecimalOrZero("CODEND"),
                            empresaVO.asBigDecimalOrZero("CODBAI"),
                            empresaVO.asBigDecimalOrZero("CODCID"),
                            empresaVO.asBigDecimalOrZero("Cidade.UnidadeFederativa.CODUF"));
                    if (!StringUtils.isEmpty(empresaVO.asString("LATITUDE")))
                        XMLUtils.addAttributeElement(empresa, "LATITUDE", empresaVO.asString("LATITUDE"));
                    if (!StringUtils.isEmpty(empresaVO.asString("LONGITUDE")))
                        XMLUtils.addAttributeElement(empresa, "LONGITUDE", empresaVO.asString("LONGITUDE"));
                    XMLUtils.addAttributeElement(empresa, "ENDERECOFORMATADO", enderecoFormatado);
                    resultElem.addContent(empresa);
                }

            }
            resultsElem.addContent(resultElem);
            // The results are attached only after both lists are filled, so an exception before
            // this point leaves the response body untouched.
            ctx.getBodyElement().addContent(resultsElem);
        } catch (Exception e) {
            // Any failure, including a missing required CODPARC or CODEMP attribute, is rethrown
            // through MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Joins three pieces built by StringUtils, writing " - " after the street piece and after the
     * district-city piece whenever that piece is non-empty.
     */
    private String formataEndereco(String tipo, String endereco, String nro, String bairro, String cidade, String uf, String cep, String complemento, BigDecimal codEnd, BigDecimal codBai, BigDecimal codCid, BigDecimal codUF) {
        StringBuffer enderecoFormatado = new StringBuffer();

        String logradouro = StringUtils.buildLogradouro(tipo, endereco, nro, complemento, codEnd);
        String bairroCidade = StringUtils.buildBairroCidade(bairro, cidade, codBai, codCid);
        String ufCep = StringUtils.buildUFCEP(uf, cep, codUF);
        enderecoFormatado.append(logradouro);
        // Worked cases: pieces L, empty, U give "L - U"; empty, B, U give "B - U"; L, B, empty
        // give "L - B - " with a trailing separator, because each check looks only at the piece
        // just appended.
        if (!StringUtils.isEmpty(logradouro.toString()))
            enderecoFormatado.append(" - ");
        enderecoFormatado.append(bairroCidade);
        if (!StringUtils.isEmpty(bairroCidade.toString()))
            enderecoFormatado.append(" - ");
        enderecoFormatado.append(ufCep);
        return enderecoFormatado.toString();
    }

}

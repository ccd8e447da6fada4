/*
 * Reads the fields of an NF-e document or NF-e event from the inherited XML element `xmlEvento`
 * and returns them in the form the `EventoDFe` base class expects. Most getters branch on which
 * marker the inherited `schema` string contains: `procEventoNFe`, `procNFe`, `resNFe` or
 * `resEvento`. When no marker matches, or `schema` is null, they fall back to a generic lookup or
 * return null. A few getters instead use other inherited state: `chaveAcesso`, `tipoEvento` and
 * `cnpjCpfTransportadora`. The getters for roles that only transport documents carry (recebedor,
 * expedidor, remetente, tomador) return null.
 */
package br.com.meldaria.modelcore.comercial.dfe;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Element;

public class EventoDFeNFe extends EventoDFe {

    /**
     * Takes the key from the `chNFe` child through the inherited `getChildStringInXml` helper.
     */
    @Override
    protected String getChaveInXml() {
        String chave = getChildStringInXml("chNFe");
        return chave;
    }

    protected boolean isEventoNFe() {
        return true;
    }

    /**
     * For event packages it prefers the first `xEvento` descendant, then `descEvento`. Full NF-e
     * and summary schemas get fixed labels instead. Anything still unresolved tries a direct
     * `xEvento` child and then any `descEvento` descendant, so the result may be null.
     */
    protected String getDescrEventoInXml() {
        String descrEvento = null;

        if (schema != null) {
            if (schema.contains("procEventoNFe")) {
                descrEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//xEvento");

                if (descrEvento == null) {
                    descrEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//descEvento");
                }
            } else if (schema.contains("procNFe")) {
                descrEvento = "Download NF-e";
            } else if (schema.contains("resNFe")) {
                descrEvento = "Resumo de NF-e";
            }
        }

        if (descrEvento == null) {
            descrEvento = XMLUtils.getContentChildAsString(xmlEvento, "xEvento");

            if (descrEvento == null) {
                descrEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//descEvento");
            }
        }

        return descrEvento;
    }

    /**
     * Returns the text of the first `tpEvento` descendant, or null when there is none.
     */
    protected String getTipoEventoInXml() {
        String tipoEvento = null;

        if (tipoEvento == null) {
            tipoEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//tpEvento");
        }

        return tipoEvento;
    }

    /**
     * Converts the first `nSeqEvento` descendant to a number. Non-numeric text makes the
     * `BigDecimal` constructor throw `NumberFormatException`; a missing tag gives null.
     */
    protected BigDecimal getSeqEventoInXml() {
        BigDecimal seqEvento = null;

        if (seqEvento == null) {
            String nseqEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//nSeqEvento");

            if (nseqEvento != null) {
                seqEvento = new BigDecimal(nseqEvento);
            }
        }

        return seqEvento;
    }

    /**
     * Each schema keeps the protocol number in a different place. The `procNFe` path begins with
     * `//`, so it searches from the document root and not from `xmlEvento`. Unknown schemas first
     * try a direct `nProt` child and then the one under `retEvento/infEvento`.
     */
    protected String getNroProtocoloInXml() {
        String nroProt = null;

        if ((schema != null) && schema.contains("procEventoNFe")) {
            nroProt = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//nProt");
        } else if ((schema != null) && schema.contains("procNFe")) {
            nroProt = XMLUtils.SimpleXPath.getNodeText(xmlEvento, "//protNFe//infProt//nProt");
        } else {
            nroProt = XMLUtils.getContentChildAsString(xmlEvento, "nProt");

            if (nroProt == null) {
                nroProt = XMLUtils.SimpleXPath.getNodeText(xmlEvento, "//retEvento//infEvento//nProt");
            }
        }

        return nroProt;
    }

    /**
     * The event date and time is looked for only in event schemas. Whenever it is absent,
     * including in event schemas without `dhEvento`, the emission date and then the registration
     * date are tried.
     */
    protected String getDhEventoInXml() {
        String dhEvento = null;

        if (schema != null) {
            if (schema.contains("procEventoNFe") || schema.contains("resEvento")) {
                dhEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dhEvento");
            }
        }

        if (dhEvento == null) {
            dhEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dhEmi");

            if (dhEvento == null) {
                dhEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dhRegEvento");
            }
        }

        return dhEvento;
    }

    /**
     * Reads `serie` from the first `ide` element found, so null means either no XML or no `ide`
     * block.
     */
    protected BigDecimal getSerieInXml() throws Exception {
        BigDecimal serie = null;

        if (xmlEvento != null) {
            Element ide = XMLUtils.SimpleXPath.selectSingleNode(xmlEvento, ".//ide");

            if (ide != null) {
                serie = XMLUtils.getContentChildAsBigDecimal(ide, "serie");
            }
        }

        return serie;
    }

    /**
     * Only the first `dup` (duplicata) element is read. Its `dVenc` must be in year-month-day
     * form; any other form makes `SimpleDateFormat.parse` throw `ParseException`, which propagates
     * to the caller. The parsed date becomes a `Timestamp` at midnight in the default time zone.
     */
    protected Timestamp getDtVencDuplicata() throws Exception {
        Timestamp dtVenc = null;

        if (xmlEvento != null) {
            Element dup = XMLUtils.SimpleXPath.selectSingleNode(xmlEvento, ".//dup");

            if (dup != null) {
                String dataVenc = XMLUtils.getContentChildAsString(dup, "dVenc");

                if (!StringUtils.isEmpty(dataVenc)) {
                    SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd");
                    dtVenc = new Timestamp(sdfInit.parse(dataVenc).getTime());
                }
            }
        }

        return dtVenc;
    }

    /**
     * A justification text (`xJust`) takes precedence. If it is absent, the correction text
     * (`xCorrecao`) is used.
     */
    protected String getInfoComplementarInXml() {
        String infComplementar = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//xJust");

        if (infComplementar == null) {
            String cartaCorrecao = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//xCorrecao");
            infComplementar = cartaCorrecao;
        }
        return infComplementar;
    }

    public BigDecimal getTipoDocumento() {
        return BigDecimal.valueOf(0L);
    }

    /**
     * Returns null when there is no `NFref` element. Otherwise it returns a new `docsRef` element
     * with one `chaveAcesso` child per `NFref`, in document order, each holding that reference's
     * `refNFe` text.
     */
    protected Element getDocsReferenciados() throws Exception {
        Element docsRef = null;

        if (xmlEvento != null) {
            @SuppressWarnings("unchecked")
            List<Element> nfRefs = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xmlEvento, ".//NFref");

            for (Element nfRef : nfRefs) {
                if (docsRef == null) {
                    docsRef = new Element("docsRef");
                }

                Element chaveAcesso = new Element("chaveAcesso");
                chaveAcesso.addContent(XMLUtils.getContentChildAsString(nfRef, "refNFe"));
                docsRef.addContent(chaveAcesso);
            }
        }

        return docsRef;
    }

    public String getTipoEspecificoDocInXml() {
        return null;
    }

    /**
     * Starts at zero, so a missing schema, missing XML or empty `vNF` in `procNFe` yields zero
     * rather than null. Summaries read `vNF` as a direct child; full documents read the first
     * `vNF` descendant.
     */
    public BigDecimal getVlrNotaInXml() {
        BigDecimal vlrNota = BigDecimal.ZERO;

        if ((xmlEvento != null) && (schema != null)) {
            if (schema.contains("resNFe")) {
                vlrNota = XMLUtils.getContentChildAsBigDecimal(xmlEvento, "vNF");
            } else if (schema.contains("procNFe")) {
                String vNF = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//vNF");

                if (!StringUtils.isEmpty(vNF)) {
                    vlrNota = new BigDecimal(vNF);
                }
            }
        }

        return vlrNota;
    }

    /**
     * Takes the note number from the access key, not from the XML. In the 44-digit NF-e key,
     * characters 25 to 33 are the nine-digit note number; for example, `000001234` there becomes
     * 1234. A key shorter than 34 characters makes `substring` throw.
     */
    public BigDecimal getNroNotaInXml() {
        BigDecimal nroNota = BigDecimal.ZERO;

        if ((xmlEvento != null) && (schema != null) && (chaveAcesso != null)) {
            if (schema.contains("resNFe") || schema.contains("procNFe")) {
                nroNota = BigDecimalUtil.valueOf(chaveAcesso.substring(25, 34));
            }
        }

        return nroNota;
    }

    /**
     * For full documents only `cStat` values 100, 101 and 110 are mapped, to "1", "3" and "2"; any
     * other status leaves null. The `tipoEvento` branch is reached only when `xmlEvento` or
     * `schema` is null, and gives "1" for event types 210210 and 210200.
     */
    public String getSituacaoInXml() {
        String situacaoNFe = null;

        if ((xmlEvento != null) && (schema != null)) {
            if (schema.contains("resNFe")) {
                situacaoNFe = XMLUtils.getContentChildAsString(xmlEvento, "cSitNFe");
            } else if (schema.contains("procNFe")) {
                String cStat = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//cStat");

                if (cStat != null) {
                    if ("100".equals(cStat)) {
                        situacaoNFe = "1";
                    } else if ("101".equals(cStat)) {
                        situacaoNFe = "3";
                    } else if ("110".equals(cStat)) {
                        situacaoNFe = "2";
                    }
                }
            }
        } else if ((tipoEvento != null) && (("210210".equals(tipoEvento)) || ("210200".equals(tipoEvento)))) {
            situacaoNFe = "1";
        }

        return situacaoNFe;
    }

    public String getSituacaoNFe() {
        return this.situacao;
    }

    public void setSituacaoNFe(String situacaoCTe) {
        this.situacao = situacaoCTe;
    }

    /**
     * For summaries, an empty `CNPJ` child counts as missing, so the `CPF` child is used instead.
     * Full documents delegate to the inherited `getCNPJFromSource` on the `emit` block.
     */
    protected String getCnpjCpfEmitenteInXml() throws Exception {
        String cnpjCpfEmitente = null;

        if (!StringUtils.isEmpty(schema)) {
            if (schema.contains("resNFe") && (xmlEvento != null)) {
                cnpjCpfEmitente = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(xmlEvento, "CNPJ"));

                if (cnpjCpfEmitente == null) {
                    cnpjCpfEmitente = XMLUtils.getContentChildAsString(xmlEvento, "CPF");
                }
            } else if (schema.contains("procNFe")) {
                cnpjCpfEmitente = getCNPJFromSource(xmlEvento, ".//emit");
            }
        }

        return cnpjCpfEmitente;
    }

    /**
     * Same lookup as the emitter: summaries read the direct `CNPJ` child, with an empty value
     * falling back to `CPF`. Full documents look under the `dest` block instead of `emit`.
     */
    protected String getCnpjCpfDestinatarioInXml() throws Exception {
        String cnpjCpfDestinatario = null;

        if (!StringUtils.isEmpty(schema)) {
            if (schema.contains("resNFe") && (xmlEvento != null)) {
                cnpjCpfDestinatario = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(xmlEvento, "CNPJ"));

                if (cnpjCpfDestinatario == null) {
                    cnpjCpfDestinatario = XMLUtils.getContentChildAsString(xmlEvento, "CPF");
                }
            } else if (schema.contains("procNFe")) {
                cnpjCpfDestinatario = getCNPJFromSource(xmlEvento, ".//dest");
            }
        }

        return cnpjCpfDestinatario;
    }

    protected String getCnpjCpfTransportadoraInXml() throws Exception {
        return getCNPJFromSource(xmlEvento, ".//infNFe//transp//transporta");
    }

    /**
     * Looks up the partner by the inherited `cnpjCpfTransportadora` field, not by the value read
     * from the XML here, so that field must already hold the carrier's document. The extra SQL
     * fragment limits the match to partners flagged as carriers.
     */
    protected BigDecimal getCodParcTransportadoraInXml() throws Exception {
        return getCodParcSistemaPorCnpj(this.cnpjCpfTransportadora, "AND TRANSPORTADORA = 'S' ");
    }

    protected String getPlacaVeiculoInXml() throws Exception {
        String placaVeiculo = null;

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            placaVeiculo = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//transp//veicTransp//placa");
        }

        return placaVeiculo;
    }

    protected String getCnpjCpfRecebedorInXml() throws Exception {
        return null;
    }

    protected BigDecimal getCodParcRecebedorInXml() throws Exception {
        return null;
    }

    protected String getCnpjCpfExpedidorInXml() throws Exception {
        return null;
    }

    protected BigDecimal getCodParcExpedidorInXml() throws Exception {
        return null;
    }

    protected String getCnpjCpfRemetenteInXml() throws Exception {
        return null;
    }

    protected BigDecimal getCodParcRemetenteInXml() throws Exception {
        return null;
    }

    protected BigDecimal getCodParcDestinatarioInXml() throws Exception {
        return null;
    }

    protected BigDecimal getCodParcEmitenteInXml() throws Exception {
        return null;
    }

    /**
     * Collects the distinct CFOPs of all products, in order of first appearance, separated by ",
     * ". The trailing separator is cut off only when at least one CFOP exists, so an empty list or
     * non-`procNFe` schema gives an empty string. Example: `5102`, `5102`, `6102` gives "5102,
     * 6102". Duplicates are detected with `indexOf` on the text built so far.
     */
    protected String getCfopsInXml() throws Exception {
        StringBuilder cfops = new StringBuilder();

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            @SuppressWarnings("unchecked")
            List<Element> cfopsList = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xmlEvento, ".//prod//CFOP");

            if (!cfopsList.isEmpty()) {
                for (int i = 0; i < cfopsList.size(); i++) {
                    Element cfopElem = (Element) cfopsList.get(i);
                    String cfop = cfopElem.getText();

                    if (cfops.indexOf(cfop) == -1) {
                        cfops.append(cfop);
                        cfops.append(", ");
                    }
                }
                cfops.replace(cfops.length() - 2, cfops.length(), "");
            }
        }

        return cfops.toString();
    }

    /**
     * Returns the raw `tpNF` text of the `ide` block. Only full documents carry it; every other
     * schema gives null.
     */
    protected String getEntradaSaidaInXml() throws Exception {
        String entradaSaida = null;

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            entradaSaida = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//infNFe//ide//tpNF");
        }

        return entradaSaida;
    }

    public String getModeloDocInXml() {
        String modeloDoc = null;

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            modeloDoc = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//infNFe//ide//mod");
        }

        return modeloDoc;
    }

    public String getTipoDocumentoFiscalInXml() {
        return "N";
    }

    protected String getNomeEmitenteInXml() throws Exception {
        String nomeEmitente = null;

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            nomeEmitente = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//emit//xNome");
        }

        return nomeEmitente;
    }

    protected String getNomeDestinatarioInXml() throws Exception {
        String nomeDestinatario = null;

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            nomeDestinatario = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dest//xNome");
        }

        return nomeDestinatario;
    }

    protected String getNomeTransportadoraInXml() throws Exception {
        String nomeTransportadora = null;

        if ((!StringUtils.isEmpty(schema)) && (schema.contains("procNFe"))) {
            nomeTransportadora = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//transp//transporta//xNome");
        }

        return nomeTransportadora;
    }

    protected String getNomeTomadorInXml() throws Exception {
        return null;
    }

    protected String getNomeRecebedorInXml() throws Exception {
        return null;
    }

    protected String getTagTomadorInXml() throws Exception {
        return null;
    }

    protected String getCnpjTomadorInXml() throws Exception {
        return null;
    }
}

package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    private Map<String, String> qrCodePorChave;

    @Override
    protected void validarXmlsNotas() throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // One params map serves all notes of the model. Per-note keys (ehCteOS,
                // ehSincrono, tipo, versao) are overwritten on every pass.
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambienteCTe);
                params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

                try {
                    // If the parameter cannot be read, the debug flag is simply not set and
                    // validation continues.
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception e) {
                    //segue sem imprimir
                }
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico cte = ite.next();
                    params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
                    this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
                    // Signed XML is counted as valid without being validated again.
                    if (cte.xmlAssinado) {
                        empresa.notasValidas++;
                    } else {
                        Element enviCTe = null;
                        String ehSincrono = ehCTeSincrono(empresa) ? "S" : "N";
                        params.put("ehSincrono", ehSincrono);

                        // CT-e OS, and synchronous sending below version 400, validate the bare
                        // CT-e element. Everything else is wrapped in enviCTe with idLote 1.
                        // Example: versaoCTe 300 synchronous is sent bare; 400 synchronous is
                        // wrapped.
                        if (cte.ehCTeOS || ("S".equals(ehSincrono) && empresa.versaoCTe < 400)) {
                            enviCTe = cte.xml;
                            // In this branch the versao attribute is written onto cte.xml itself,
                            // so it stays on the note after validation.
                            XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
                        } else {
                            enviCTe = new Element("enviCTe");
                            XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
                            XMLUtils.addContentElement(enviCTe, "idLote", "1");
                            enviCTe.addContent(cte.xml);
                        }
                        // The namespace is applied recursively, so the note's own XML keeps it
                        // after being detached.
                        XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
                        try {
                            Document cteDoc = new Document(enviCTe);
                            SanNFe.getInstance().validarCTe(cteDoc, params);
                            empresa.notasValidas++;
                        } catch (Exception e) {
                            tratarXmlInvalido(ite, cte, e);
                        } finally {
                            // desfaz a ligação com o elemento de envio
                            cte.xml.detach();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void removeEmpresasSemNotasValidas() {
        Iterator<Empresa> ite = empresas.iterator();
        while (ite.hasNext()) {
            Empresa empresa = ite.next();
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // The company is removed once the first model is visited and no note was valid. A
                // company with no models never enters the loop and is kept.
                if (empresa.notasValidas < 1) {
                    ite.remove();
                    break;
                }
            }
        }
    }

    @Override
    protected void updateStatusNota(DocumentoEletronico documentoEletronico, String status) throws Exception, PersistenceException {
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", documentoEletronico.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        notaVO.setProperty("STATUSCTE", status);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
        // The footer is appended only when removing the logo is not configured.
        if (!paramRemoverLogoMeldariaEmail) {
            messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
            messageBuf.append("<a href=\"http://www.vendor.example\"><img src= \"http://apps.vendor.example/imagens/logo.jpg\"></a>");
            messageBuf.append("<i>Powered by Exemplo Software. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a><br>");
            messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
        }
    }

    /**
     * Loads the note, applies the status change, and writes it back.
     */
    private void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo) throws Exception {
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", documentoEletronico.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        marcarStatusNotaComoAguardandoCorrecao(documentoEletronico, xmlProtocolo, notaVO);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    @Override
    protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo, DynamicVO notaVO) throws Exception {
        notaVO.setProperty("STATUSCTE", "R");
        documentoEletronico.status = "R";
        adicionaAcompanhamento(documentoEletronico, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
    }

    @Override
    protected void validarLicencaDeUso() {
        SASUtil.checarLicencaDeUso(new String[]{ "30656", "20486" }, "O serviço de emissão de CT-e não está presente em sua licença de uso do sistema, verifique.");
    }


    @Override
    protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
        params.put("tipo", "cte");
        params.put("versao", CTeUtils.getVersaoTag(versao).toString());
    }

    @Override
    protected String getColumnNameTipoEmissao() {
        return "TPEMISCTE";
    }

    @Override
    protected String getInstanceNameArquivosXML() {
        return "ArquivoCTe";
    }

    @Override
    protected String getProtocoloTagName() {
        return "protCTe";
    }

    @Override
    protected String getRootTagName() {
        return "cteProc";
    }

    @Override
    protected Namespace getNamespace() {
        return ConstantsCTe.NAMESPACE_CTE;
    }

    @Override
    protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
        return CTeUtils.getVersaoTag(empresa.versaoCTe);
    }

    /**
     * The session is always closed, including on the early returns. Sending requires a CT-e note
     * with STATUSCTE "A", a stored XML, and a company CT-e environment that is neither empty nor
     * "0".
     */
    @Override
    public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            if (!ComercialUtils.ehCTE(notaVO)) {
                relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser CTe.");
                return;
            }

            DynamicVO arquivoCTe = notaVO.asDymamicVO("ArquivoCTe");
            if (!"A".equals(notaVO.asString("STATUSCTE")) || arquivoCTe.getProperty("XML") == null) {
                relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
                return;
            }
            DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", notaVO.asBigDecimal("CODEMP"));
            if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBCTE")) || "0".equals(empresaFinVO.asString("TPAMBCTE"))) {
                relatorioServicos.addAviso(nuNota, "O ambiente CTE-e da empresa \"" + notaVO.asBigDecimal("CODEMP") + "\" não está em Homologação/Produção.");
                return;
            }

            // The e-mail is sent inside a transaction of the open session.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    enviarEmailNota(notaVO);
                }
            });

        } finally {
            JapeSession.close(hnd);
        }
    }

    private void gerarUrlQRCode() throws Exception {
        // This map is created once for the whole run. Keys set for one company stay until the next
        // company overwrites them.
        Map<String, String> params = new HashMap<String, String>();
        // The map is emptied on each run, so codes from an earlier batch are never matched to new
        // keys.
        if (qrCodePorChave == null) {
            qrCodePorChave = new HashMap<String, String>();
        } else if (!qrCodePorChave.isEmpty()) {
            qrCodePorChave.clear();
        }

        for (Empresa empresa : empresas) {
            if (!podeGerarQRCode(empresa)) {
                continue;
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambienteCTe);
                params.put("versaoQrCode", "1.00");
                params.put("UfSvcSP", StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mgecom.lista.uf.contigencia.cte.SP.sannfe")));
                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception e) {
                    //segue sem imprimir
                }

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico cte = ite.next();
                    // The emission type comes from each note's key, not from the model.
                    params.put("tipoEmissao", String.valueOf(cte.chave.getTipoEmissao()));
                    params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
                    params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
                    this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
                    // Already signed XML is counted as valid and gets no QR code here.
                    if (cte.xmlAssinado) {
                        empresa.notasValidas++;
                    } else {
                        params.put("chCTe", cte.chave.getChave());
                        params.put("tpAmb", empresa.ambienteCTe);
                        Element ctesElem = new Element("ctes");
                        XMLUtils.addContentElement(ctesElem, "cte", XMLUtils.elementToString(cte.xml));
                        NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCodeCTe(new Document(ctesElem), params);

                        Element returnElement = retornoServico.getElement();
                        Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//cte/qrCodCTe");
                        // A response without qrCodCTe aborts the whole run, including notes not
                        // yet processed.
                        if (qrCodeElem == null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04893", new Exception("Erro interno: O serviÃ§o do Sannfe nÃ£o retornou XML vÃ¡lido de QRCode."));
                        }
                        // The code is kept both in memory, for the XML step, and in
                        // ArquivoCTe.QRCODE.
                        qrCodePorChave.put(cte.chave.getChave(), qrCodeElem.getText());
                        PersistentLocalEntity arquivoMDFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoMDFeEntity.getValueObject();
                        arquivoNFeVo.setProperty("QRCODE", qrCodeElem.getText());
                        arquivoMDFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                }
            }
        }
    }

    private void adicionaInfSuplementarNoXml() throws Exception {
        for (Empresa empresa : empresas) {
            if (!podeGerarQRCode(empresa)) {
                continue;
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico cte = ite.next();
                    if (cte.xml != null) {
                        Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(cte.xml, ".//qrCodCTe");
                        if (qrCodeElem != null) {
                            // When the key has no stored QR code this writes an empty CDATA,
                            // because getQrCode returns an empty string.
                            qrCodeElem.setContent(new CDATA(getQrCode(cte.chave.getChave())));
                        } else {
                            addInfCTeSupl(cte.xml, cte.chave.getChave());
                        }
                        // The elements added above are created without a namespace, so the
                        // namespace is reapplied before saving.
                        XMLUtils.setNamespaceRecursively(cte.xml, Constants.NAMESPACE_CTE);
                        salvarXmlDocumentoEletronico(cte);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string, never null, when the map is absent or has no entry for the key.
     */
    private String getQrCode(String key) throws Exception {
        String qrCode = "";
        if ((qrCodePorChave != null) && (qrCodePorChave.containsKey(key))) {
            qrCode = qrCodePorChave.get(key);
        }

        return qrCode;
    }

    public void addInfCTeSupl(Element cte, String key) throws Exception {
        Element infCTeSupl = new Element("infCTeSupl");
        if (addQrCode(infCTeSupl, key)) {
            // Index 1 counts every content node of cte, text nodes included, so the block goes
            // right after the first node. The block is only inserted when a QR code exists;
            // otherwise the XML is left as it was.
            cte.addContent(1, infCTeSupl);
        }
    }

    private boolean addQrCode(Element infCTeSupl, String key) throws Exception {
        String qrCode = getQrCode(key);
        if (!qrCode.isEmpty()) {
            XMLUtils.addCDATAContentElement(infCTeSupl, "qrCodCTe", qrCode);
            return true;
        }

        return false;
    }

    /**
     * Updates the note's ArquivoCTe row, or builds a new one keyed by NUNOTA when none is found.
     */
    private void salvarXmlDocumentoEletronico(DocumentoEletronico cte) throws Exception {
        PersistentLocalEntity arquivoCTeEntity = null;
        DynamicVO arquivoCTeVO = null;
        try {
            arquivoCTeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
            arquivoCTeVO = (DynamicVO) arquivoCTeEntity.getValueObject();
        } catch (FinderException e) {
            arquivoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoCTe");
            arquivoCTeVO.setProperty("NUNOTA", cte.numeroUnico);
        }

        arquivoCTeVO.setProperty("CHAVECTE", cte.chave.getChave());
        // tipo de emissão 4 grava o XML de envio do EPEC
        if (4 == cte.chave.getTipoEmissao()) {
            arquivoCTeVO.setProperty("XMLENVEPEC", xmlOut.outputString(cte.xml).toCharArray());
        } else {
            arquivoCTeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());
        }

        // The entity is null only when the finder failed, so that case creates the row instead of
        // updating it.
        if (arquivoCTeEntity != null) {
            arquivoCTeEntity.setValueObject((EntityVO) arquivoCTeVO);
        } else {
            dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoCTeVO);
        }
    }
}

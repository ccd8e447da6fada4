package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.comercial.nfcom.StatusServicoNFCom;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

    private Map<BigDecimal, String> qrCodePorNota;

    /**
     * Bundles the inputs for one note so the anonymous transaction block can reach them through a
     * single final reference.
     */
    private static class XMLNotaParam {
        ModeloDocumento modeloDocumento;
        Empresa empresa;
        GeradorXmlNFCom geradorXmlNFCom;
        DocumentoEletronico nfe;
        Iterator<DocumentoEletronico> ite;
        Timestamp dhAtualServidorSefaz;
        boolean tipoEmissaoResolvido;
        BigDecimal ultDocProcessado;
    }

    /**
     * Note number and message recorded for a note that failed in asynchronous batch mode.
     */
    public static class NotaErro {
        private BigDecimal nuNota;
        private String erro;

        public NotaErro(BigDecimal nuNota, String erro) {
            this.nuNota = nuNota;
            this.erro = erro;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public String getErro() {
            return erro;
        }
    }

    /**
     * Queries SEFAZ for each sent note, records approvals and sets the enviar flag that decides
     * whether the note is sent again.
     */
    private void consultarNotasQueJaForamEnviadas() throws Exception {
        Trace.Span consultarNotasQueJaForamEnviadasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.consultarNotasQueJaForamEnviadas");
        consultarNotasQueJaForamEnviadasTracer.markAsParent();

        int notasContador = 0;
        try {
            for (final Empresa empresa : empresas) {
                for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                        notasContador++;
                        japeSession.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                try {
                                    // Only notes already marked as sent are queried; the rest keep
                                    // their current enviar flag.
                                    if (!StatusNFCom.ENVIADA.getValue().equals(nfe.status))
                                        return;
                                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nfe.numeroUnico);
                                    consultarStatusNotaPelaChave(empresa, cabVO);

                                    Element xmlRetorno = respostaServico.getElement();
                                    // Namespaces are cleared so the child lookups without a
                                    // namespace ("cStat", "protNFCom", "infProt") can match.
                                    XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
                                    int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                                    codigoStatus = StatusServicoNFCom.getStatusServicoNFCom(codigoStatus);
                                    // A mapped status of -1 marks the note for sending again and
                                    // skips the protocol handling; any other mapped status clears
                                    // the flag, even when no approval is recorded below.
                                    if (codigoStatus == -1) {
                                        nfe.enviar = true;
                                        return;
                                    } else {
                                        nfe.enviar = false;
                                    }
                                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

                                    Element xmlProtocolo = null;

                                    try {
                                        // A missing protNFCom or infProt surfaces as an exception
                                        // here; the response is logged under the tag named in the
                                        // message before rethrowing.
                                        xmlProtocolo = xmlRetorno.getChild("protNFCom").getChild("infProt");
                                    } catch (Exception e) {
                                        System.out.println("[XML RESPOSTA PROTOCOLO]");
                                        XMLUtils.printFromDebug(xmlRetorno);
                                        Exception xmlInvalidoException = new Exception(
                                                "XML de resposta da SEFAZ inválido. O XML foi impresso no log do sistema com a tag [XML RESPOSTA PROTOCOLO]");
                                        xmlInvalidoException.initCause(e);
                                        throw xmlInvalidoException;
                                    }

                                    Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
                                    String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                                    // Only 100 (approved) writes the protocol number, receipt time
                                    // and status to the header; other codes leave the note
                                    // unchanged.
                                    switch (codigoStatus) {
                                        case 100:
                                            notaVO.setProperty("NUMPROTOCNFCOM", numeroProtocolo);
                                            notaVO.setProperty("DHPROTOC", dhRecebimento);
                                            notaVO.setProperty("STATUSNFCOM", StatusNFCom.APROVADA.getValue());
                                            nfe.status = StatusNFCom.APROVADA.getValue();
                                            salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
                                            // The header is written after the authorized XML is
                                            // saved, so a failure while saving skips this write.
                                            notaEntity.setValueObject((EntityVO) notaVO);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Synchronous runs rethrow so the caller sees the failure. In
                                    // asynchronous batch mode the error is recorded for this note,
                                    // the note is excluded from sending, and only this note's
                                    // transaction is cancelled.
                                    if (!isGeracaoLoteAssincrona()) {
                                        throw e;
                                    } else {
                                        e.printStackTrace();
                                        addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));
                                        nfe.enviar = false;
                                        throw new JapeSession.CanceledTransactionException();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // Recomputes notasAhEnviar from the enviar flags set by the status queries above.
            for (Empresa empresa : empresas) {
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    empresa.notasAhEnviar = false;
                    for (DocumentoEletronico nfe : modeloDocumento.notas) {
                        if (nfe.enviar) {
                            empresa.notasAhEnviar = true;
                            break;
                        }
                    }
                }
            }
        } finally {
            // Ends the span with the number of notes visited, also when an exception is thrown.
            consultarNotasQueJaForamEnviadasTracer.end(notasContador);
        }
    }

    @Override
    protected void removeEmpresasSemNotasValidas() {
        Iterator<Empresa> ite = empresas.iterator();
        while (ite.hasNext()) {
            Empresa e = ite.next();
            if (isGeracaoLoteAssincrona() || aplicarValidacaoBasica) {
                for (ModeloDocumento documento : e.modelosDocumento.values()) {
                }
            }
        }
    }

    @Override
    protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        int statusSEFAZ = -1;
        int codModDoc = modeloDocumento.codigo;
        // Defaults to normal emission (1); only model 62 goes through resolution.
        modeloDocumento.tipoEmissao = 1;
        if (codModDoc == 62) {

            // Option "A" asks SEFAZ first and falls back to contingency only when the answer is
            // not 107. Any other option goes straight to contingency.
            if ("A".equals(empresa.tipoEnvioNFCom)) {
                // Tenta fazer o envio via normal
                statusSEFAZ = this.getStatusSEFAZ(empresa, codModDoc);

                // 107 - serviço em operação
                if (statusSEFAZ == 107) {
                    modeloDocumento.tipoEmissao = 1;
                } else {
                    this.determinaContingencia(empresa, modeloDocumento);
                }
            } else if ("B".equals(empresa.tipoEnvioNFCom)) {
                this.determinaContingencia(empresa, modeloDocumento);
                // Option "B" resolves contingency first and asks SEFAZ only when that gave no
                // usable type and no user choice is pending.
                if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
                    statusSEFAZ = this.getStatusSEFAZ(empresa, codModDoc);
                    modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
                }
            } else {

                this.determinaContingencia(empresa, modeloDocumento);
            }

            // An undetermined type (below 1) is an error only when the user is not being asked to
            // pick a contingency; in that case it is left for the user's choice.
            if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
                String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
                throw new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf));
            }
        }
    }

    private int getStatusSEFAZ(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
        int statusSEFAZ = -1;
        try {
            // IlegalUfException is caught before the generic SanNFeException so an unsupported UF
            // still fails. Any other query failure yields -1.
            statusSEFAZ = this.consultaStatusServico(empresa, 1, codModDoc);
        } catch (IlegalUfException e) {
            throw e;
        } catch (SanNFeException e) {
            // Falha na consulta: mantém o status -1
        }
        return statusSEFAZ;
    }

    private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
        this.verificaContingenciaUsuario(empresa);
        if (!empresa.solicitarContingenciaUsuario)
            this.resolverTipoDeEnvioNFCom(empresa, modeloDocumento);
    }

    private void verificaContingenciaUsuario(Empresa empresa) {
        // With "D" the company's contingency is replaced by the user's selection for that company.
        // If nothing was selected the value becomes null and the user must be asked.
        if ("D".equals(empresa.contingenciaNFCom)) {
            empresa.contingenciaNFCom = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
            empresa.solicitarContingenciaUsuario = (empresa.contingenciaNFCom == null);
        } else {
            empresa.solicitarContingenciaUsuario = false;
        }
    }

    private void resolverTipoDeEnvioNFCom(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
        int statusSEFAZ = -1;
        int codModDoc = modeloDocumento.codigo;

        // Of the mapped types only 2 is kept; any other value becomes -1 (undetermined). With
        // option "B", a 107 from SEFAZ switches back to normal emission.
        modeloDocumento.tipoEmissao = NFComUtils.getTipoDeEmissao(empresa.contingenciaNFCom);

        String tipoEnvio = empresa.tipoEnvioNFCom;

        if (modeloDocumento.tipoEmissao == 2) {
            if ("B".equals(tipoEnvio)) {// Tentar voltar pro modo normal
                statusSEFAZ = this.getStatusSEFAZ(empresa, codModDoc);
                if (statusSEFAZ == 107) {
                    // SEFAZ em operação
                    modeloDocumento.tipoEmissao = 1;
                    return;
                }
            }
        } else {
            modeloDocumento.tipoEmissao = -1;
        }
    }

    private int getStatusSVC(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
        int statusSVC = -1;
        int servico = SvcPorUf.buscaSvcPorUf(empresa.uf);
        try {
            statusSVC = this.consultaStatusServico(empresa, servico, codModDoc);
        } catch (IlegalUfException e) {
            throw e;
        } catch (SanNFeException e) {
            // Falha na consulta: mantém o status -1
        }
        return statusSVC;
    }

    private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
        // The cache key is per UF with an "nfcom" suffix and is kept per service option.
        String chaveCacheNFCom = empresa.uf + "nfcom";
        StatusServicoCache.CacheInfo cacheInfo = StatusServicoCache.getInstance().getUltimoStatus(chaveCacheNFCom, servico);
        // A cache hit also restores the stored response into respostaServico, so callers reading
        // it see the same data as on a real query.
        if (cacheInfo != null) {
            this.respostaServico = cacheInfo.nfeServiceReturn;
            return cacheInfo.cStat;
        }

        Element consStatServ = new Element("consStatServNFCom");
        XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteNFCom);
        XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
        XMLUtils.setAttibuteValue(consStatServ, "versao", NFComUtils.getVersaoTag());

        Map<String, String> params = new HashMap<String, String>();
        params.put("tpAmb", empresa.ambienteNFCom);

        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteNFCom);
        params.put("opcaoEnvio", String.valueOf(servico));
        if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
            // Only the presence of the key matters; its value is empty.
            params.put("prontaEntrega", "");
        }

        try {
            // Optional parameter; a failure while reading it only leaves the debug flag out.
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception e) {
            // Parâmetro opcional; falha na leitura é ignorada
        }

        this.addCustomParams(params, codModDoc, empresa.versaoNFe);

        XMLUtils.setNamespaceRecursively(consStatServ, Constants.NAMESPACE_NFCOM);

        respostaServico = SanNFe.validatorVersion().nfcomStatusServico(new Document(consStatServ), params);
        Element cStat = this.respostaServico.getElement().getChild("cStat", Constants.NAMESPACE_NFCOM);

        Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(this.respostaServico.getElement(), ".//dhRecbto");

        // The receipt time updates the UF clock that gerarXmlNotas reads to get the SEFAZ server
        // time.
        if (dhRecebElement != null) {
            NfeTimeZone.getInstance().updateUfTime(empresa.uf, new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
        }

        // Throws NumberFormatException if cStat is not numeric.
        int cStatRet = Integer.valueOf(cStat.getText());
        // Only 107 is cached, so a failed or other status is queried again on the next call.
        if (cStatRet == 107) {
            StatusServicoCache.getInstance().updateCache(chaveCacheNFCom, servico, cStatRet, respostaServico);
        }

        return cStatRet;
    }

    private void adicionaInfSuplementarNoXml() throws Exception {
        for (final Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                    // Notes without generated XML are skipped.
                    if (nfe.xml != null) {
                        this.addInfNfeSupl(empresa, nfe.xml, nfe.numeroUnico);
                        XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE_NFCOM);
                        japeSession.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                salvarXmlNota(nfe);
                            };
                        });
                    }
                }
            }
        }
    }

    public void addInfNfeSupl(Empresa empresa, Element nfe, BigDecimal nuNota) throws Exception {
        Element infNfeSupl = new Element("infNFComSupl");
        // Adiciona o grupo suplementar apenas quando houver QRCode para a nota
        if (this.addQrCode(infNfeSupl, nuNota))
            nfe.addContent(1, infNfeSupl);
    }

    private boolean addQrCode(Element infNfeSupl, BigDecimal nuNota) throws Exception {
        String qrCode = this.getQrCode(nuNota);
        // An empty string means no QR code for the note, and then no group is added.
        if (!qrCode.isEmpty()) {
            XMLUtils.addCDATAContentElement(infNfeSupl, "qrCodNFCom", qrCode);
            return true;
        } else
            return false;
    }

    private String getQrCode(BigDecimal nuNota) throws Exception {
        String qrCode = "";
        // Returns "" when the map is unset or has no entry for the note.
        if (qrCodePorNota != null && qrCodePorNota.containsKey(nuNota)) {
            qrCode = qrCodePorNota.get(nuNota);
        }

        return qrCode;

    }

    @Override
    protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
        Trace.Span gerarXmlNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarXmlNotas");
        gerarXmlNotasTracer.markAsParent();

        int notasContador = 0;
        try {
            GeradorXmlNFCom geradorXmlNFCom = GeradorXmlNFCom.getInstance();
            for (Empresa empresa : empresas) {
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
                // The SEFAZ server time is read once per company and shared by all its notes.
                Timestamp dhAtualServidorSefaz = new Timestamp(
                        NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    for (final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext(); ) {
                        notasContador++;

                        final XMLNotaParam params = new XMLNotaParam();
                        params.modeloDocumento = modeloDocumento;
                        params.empresa = empresa;
                        params.geradorXmlNFCom = geradorXmlNFCom;
                        params.ite = ite;
                        params.dhAtualServidorSefaz = dhAtualServidorSefaz;
                        params.tipoEmissaoResolvido = tipoEmissaoResolvido;

                        // When a transaction is already open, the note is generated inside it and
                        // any error reaches the caller. Otherwise each note gets its own
                        // transaction so a failure can be cancelled per note.
                        if (JapeSession.getCurrentSession() == null || !JapeSession.getCurrentSession().hasTransaction()) {
                            japeSession.execWithTX(new JapeSession.TXBlock() {
                                @Override
                                public void doWithTx() throws Exception {
                                    try {
                                        gerarXMLNota(params);
                                    } catch (Exception e) {
                                        if (!isGeracaoLoteAssincrona()) {
                                            throw e;
                                        } else {
                                            if (isGeracaoLoteAssincrona()) {
                                                e.printStackTrace();
                                            }
                                            // The error is keyed by ultDocProcessado as filled in
                                            // the params, not by a note number read here.
                                            addNotaComErroSessao(new NotaErro(params.ultDocProcessado, e.getMessage()));
                                            // Removing through the iterator is the only way to
                                            // drop the failed note while the list is being walked;
                                            // later steps then no longer see it.
                                            ite.remove();
                                            throw new JapeSession.CanceledTransactionException();
                                        }
                                    }
                                }
                            });
                        } else {
                            gerarXMLNota(params);
                        }
                    }

                }
            }

            // Liberando memória
            geradorXmlNFCom.releaseResources();
        } finally {
            gerarXmlNotasTracer.end(notasContador);
        }
    }

}

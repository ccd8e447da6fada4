package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe utilizada como helper para gerar e enviar para SEFAZ operações relativas à CTe.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {
    /**
     * Maps a CT-e access key to its QR code text. A null map or a missing key yields an empty
     * string.
     */
    private Map<String, String> qrCodePorChave;


    /**
     * Adiciona a informação suplementar com o QrCode ao XML do CT-e.
     */
    private void adicionaInfSuplementarNoXml() throws Exception {
        for (Empresa empresa : empresas) {
            // Companies that cannot generate QR codes are skipped entirely, and documents without
            // an XML tree are skipped as well.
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
                            // An existing qrCodCTe has its content replaced even when no code is
                            // mapped for the key. In that case it ends up with an empty CDATA.
                            qrCodeElem.setContent(new CDATA(getQrCode(cte.chave.getChave())));
                        } else {
                            // A new infCTeSupl is added only when a non-empty QR code exists for
                            // the key.
                            addInfCTeSupl(cte.xml, cte.chave.getChave());
                        }
                        // This is reapplied after the QR code elements are added, because newly
                        // created elements carry no namespace.
                        XMLUtils.setNamespaceRecursively(cte.xml, Constants.NAMESPACE_CTE);
                        salvarXmlDocumentoEletronico(cte);
                    }
                }
            }
        }
    }

    private String getQrCode(String key) throws Exception {
        String qrCode = "";
        if (qrCodePorChave != null) {
            if (qrCodePorChave.containsKey(key)) {
                qrCode = qrCodePorChave.get(key);
            }
        }
        return qrCode;
    }

    public void addInfCTeSupl(Element cte, String key) throws Exception {
        Element infCTeSupl = new Element("infCTeSupl");
        if (addQrCode(infCTeSupl, key)) {
            // The element is inserted at index 1 of the content list. That list counts every node,
            // whitespace text included, so it lands after the first content node rather than at
            // the end.
            cte.addContent(1, infCTeSupl);
        }
    }

    private boolean addQrCode(Element infCTeSupl, String key) throws Exception {
        boolean gerado = false;
        String qrCode = getQrCode(key);

        if (!qrCode.isEmpty()) {
            XMLUtils.addCDATAContentElement(infCTeSupl, "qrCodCTe", qrCode);
            gerado = true;
        }

        return gerado;
    }


    /**
     * Salva o xml do documento eletronico em ArquivoCTe.
     *
     * @param cte
     */
    private void salvarXmlDocumentoEletronico(DocumentoEletronico cte) throws Exception {
        PersistentLocalEntity arquivoCTeEntity = null;
        DynamicVO arquivoCTeVO = null;

        try {
            // NUNOTA is the key. When no ArquivoCTe row exists, a default VO is filled in and
            // arquivoCTeEntity stays null, which selects the create branch below.
            arquivoCTeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
            arquivoCTeVO = (DynamicVO) arquivoCTeEntity.getValueObject();
        } catch (FinderException e) {
            arquivoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoCTe");
            arquivoCTeVO.setProperty("NUNOTA", cte.numeroUnico);
        }


        arquivoCTeVO.setProperty("CHAVECTE", cte.chave.getChave());
        // tipo de emissão 4: EPEC
        if (4 == cte.chave.getTipoEmissao()) {
            arquivoCTeVO.setProperty("XMLENVEPEC", xmlOut.outputString(cte.xml).toCharArray());
        } else {
            arquivoCTeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());
        }

        if (arquivoCTeEntity != null) {
            arquivoCTeEntity.setValueObject((EntityVO) arquivoCTeVO);
        } else {
            dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoCTeVO);
        }


    }


    private abstract class EventoCTe {

        protected String protocoloCTe;
        protected Element cteElement;
        protected Element xmlRet;
        protected BigDecimal nuNota;
        protected Empresa empresa;
        protected String chaveCte;
        protected String opcaoEnvio;
        protected JapeSession.SessionHandle hnd;
        protected String xMotivo;
        protected String justificativa;
        protected String nroRecibo;
        protected Timestamp dhRecibo;
        protected BigDecimal codStatusProcEvento;
        /**
         * The placeholders are %s, %d and %s, so the status argument must be an integer type.
         */
        protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.";


        protected abstract String getMsgErroEnvioSEFAZ();

        protected abstract Element getDetElemento() throws Exception;

        protected abstract BigDecimal getCodigoEvento();

        protected abstract void salvaXmlEnvio() throws Exception;

        protected abstract void salvaXmlAutorizacao() throws Exception;

        protected abstract DynamicVO getEventoCTeVO() throws Exception;

        protected abstract String getDescricaoEvento();

        protected abstract NFeServiceReturn assinarXmlEvento(Document xmlEnvio, Map<String, String> paramsEnvio) throws Exception;

        protected abstract NFeServiceReturn cteRecepcaoEvento(Document xmlEvento,
                                                              Map<String, String> paramsEnvio) throws Exception;

        protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

        protected abstract void determinaOpcaoServicoEnvio(int codStatusProcEvento, String xMotivo) throws Exception;

        protected abstract void verificaStatusRetorno(int codStatusProcEvento, String xMotivo) throws Exception;

        EventoCTe() {
        }

        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            Element eventoCTeElem = new Element("eventoCTe");
            eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
            Element infEventoElem = new Element("infEvento");
            eventoCTeElem.addContent(infEventoElem);
            StringBuilder idBuf = new StringBuilder();
            // Id is "ID" + event code + access key + sequence padded to two digits. For example,
            // sequence 3 becomes "03". This method needs empresa and chaveCte to be set first, as
            // enviar does.
            idBuf.append("ID").append(this.getCodigoEvento()).append(this.chaveCte).append(StringUtils.stringZero(sequenciaEnvio, 2));
            infEventoElem.setAttribute("Id", idBuf.toString());
            XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            XMLUtils.addContentElement(infEventoElem, "chCTe", this.chaveCte);
            Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + this.empresa.uf));
            String data = null;
            SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            data = formatDhEventoFormat.format(dhEvento);
            if (CTeUtils.ehCTeVersao3OuSuperior(this.empresa.versaoCTe)) {
                // The UTC offset is appended only for CT-e version 3 or higher. Older versions
                // send local time without an offset.
                data = data + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + this.empresa.uf);
            }

            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
            XMLUtils.addContentElement(infEventoElem, "tpEvento", this.getCodigoEvento());
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
            Element detEventoElem = this.getDetElemento();
            infEventoElem.addContent(detEventoElem);
            // The namespace is applied after detEvento is attached, so the subclass detail element
            // and all generated children get it.
            XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);
            return eventoCTeElem;
        }

        protected DynamicVO buildNewSequenciaEventoEpecVO(BigDecimal numeroUnico) throws Exception {
            // Unlike buildNewSequenciaEventoVO, this uses the given numeroUnico instead of nuNota.
            DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", numeroUnico);
            newEventoCTeVO.setProperty("CODEVE", this.getCodigoEvento());
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.dwfFacade.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });
            return newEventoCTeVO;
        }

        protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {
            // ocorrencia must not be null, because it is converted to a char array. The
            // AcompanhamentoEvento row and the note tracking entry are written in the same
            // transaction.
            DynamicVO acompEventoVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", this.nuNota);
            acompEventoVO.setProperty("CODEVENTO", this.getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                    ComercialUtils.addAcompanhamentoNota(EventoCTe.this.nuNota, ocorrencia);
                }
            });
        }

        protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
            Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            this.xmlRet = retEnvEventoElem;
            Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
            if (cStatProcEventElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                        "CORE_E03992", new Exception("Não foi retornado código de status do processamento do evento de " +
                        this.getDescricaoEvento() + "."));
            } else {
                // Non-numeric cStat text throws NumberFormatException.
                this.codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());
                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
                this.xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();
                Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
                SimpleDateFormat sdf;
                if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                    // The pattern has no offset, and parse(String) ignores trailing text, so a
                    // value like 2020-01-02T10:00:00-03:00 is read as 10:00 in the JVM default
                    // zone.
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    this.dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
                }

                Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
                if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                    this.nroRecibo = nProtElement.getText();
                }

                // Only status 135 skips verificaStatusRetorno. For any other status, that hook
                // decides whether to throw. If it does not throw, the event row and authorization
                // XML are still saved.
                if (this.codStatusProcEvento.intValue() != 135) {
                    switch (this.codStatusProcEvento.intValue()) {

                        case 634:
                        case 635:
                        case 637:
                            // For these statuses the UF time zone is refreshed from dhRegEvento
                            // and cOrgao before verificaStatusRetorno runs, so a later event's
                            // dhEvento uses the updated offset.
                            this.atualizarTimeZoneByUf(infRetornoElem);
                            break;
                        default:
                            break;
                    }
                    this.verificaStatusRetorno(this.codStatusProcEvento.intValue(), this.xMotivo);
                }


                this.atualizaInformacoesEvento();
                this.salvaXmlAutorizacao();
                return this.codStatusProcEvento;
            }
        }

        protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
            Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
            Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");
            if (dhRegEventoElement != null && cOrgaoElement != null) {
                int codigoUf = (new BigDecimal(cOrgaoElement.getText().trim())).intValue();
                NfeTimeZone.getInstance().updateUfTimeZone(Estado.getSiglaEstado(codigoUf), dhRegEventoElement.getText());
            }

        }

        protected void salvaXmlEnvio(final String propertyName) throws Exception {
            if (this.cteElement != null) {
                this.hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        try {
                            // The ArquivosXML row must already exist. If it is missing, a
                            // CORE_E03993 error is raised instead of a new row being created.
                            PersistentLocalEntity entity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey(ServicosCTeHelper.this.getInstanceNameArquivosXML(),
                                    new Object[]{EventoCTe.this.nuNota});
                            DynamicVO cteVO = (DynamicVO) entity.getValueObject();
                            char[] xml = XMLUtils.elementToString(EventoCTe.this.cteElement).toCharArray();
                            cteVO.setProperty(propertyName, xml);
                            entity.setValueObject((EntityVO) cteVO);
                        } catch (FinderException e) {
                            throw (Exception) SKError.registry(TSLevel.ERROR,
                                    "CORE_E03993", new Exception("Não foi possível encontrar o registro de arquivos de XML para o CTe com número único "
                                    + EventoCTe.this.nuNota + "."));
                        }
                    }
                });
            }
        }

        protected void atualizaInformacoesEvento() throws Exception {
            // A null event VO makes this a no-op. Optional fields are set only when present, so
            // values already stored in the row are left unchanged otherwise.
            final DynamicVO eventoVO = this.getEventoCTeVO();
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    if (eventoVO != null) {
                        PersistentLocalEntity eventoEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoCTe",
                                new Object[]{eventoVO.asBigDecimal("NUNOTA"),
                                        eventoVO.asBigDecimal("CODEVE"),
                                        eventoVO.asBigDecimal("SEQEVE")});
                        EventoCTe.this.setXmlEnvioRetorno(eventoVO, "XML");
                        eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                        if (StringUtils.getEmptyAsNull(EventoCTe.this.getDescricaoEvento()) != null) {
                            eventoVO.setProperty("DESCEVE", EventoCTe.this.getDescricaoEvento());
                        }

                        if (StringUtils.getEmptyAsNull(EventoCTe.this.justificativa) != null) {
                            eventoVO.setProperty("JUSTEVE", EventoCTe.this.justificativa);
                        }

                        if (EventoCTe.this.dhRecibo != null) {
                            eventoVO.setProperty("DHRECIBO", EventoCTe.this.dhRecibo);
                        }

                        if (EventoCTe.this.nroRecibo != null) {
                            eventoVO.setProperty("NRORECIBO", EventoCTe.this.nroRecibo);
                        }

                        if (EventoCTe.this.codStatusProcEvento != null) {
                            eventoVO.setProperty("CODSTATUS", EventoCTe.this.codStatusProcEvento);
                        }

                        eventoEntity.setValueObject((EntityVO) eventoVO);
                    }

                }
            });
        }

        protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", this.nuNota);
            newEventoCTeVO.setProperty("CODEVE", this.getCodigoEvento());
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });
            return newEventoCTeVO;
        }

        protected void salvaXmlAutorizacao(final String propertyNamePROTCANC,
                                           final String propertyNameENVCLI) throws Exception {
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    // Unlike salvaXmlEnvio, a missing ArquivosXML row is not caught here, so the
                    // FinderException propagates. The raw return goes to the first property and
                    // the combined procEventoCTe to the second.
                    PersistentLocalEntity cteEntity = dwfEntityFacade.findEntityByPrimaryKey(ServicosCTeHelper.this.getInstanceNameArquivosXML(), EventoCTe.this.nuNota);
                    DynamicVO cteVO = (DynamicVO) cteEntity.getValueObject();
                    if (EventoCTe.this.xmlRet != null) {
                        char[] xml = XMLUtils.elementToString(EventoCTe.this.xmlRet).toCharArray();
                        cteVO.setProperty(propertyNamePROTCANC, xml);
                    }

                    EventoCTe.this.setXmlEnvioRetorno(cteVO, propertyNameENVCLI);
                    cteEntity.setValueObject((EntityVO) cteVO);
                }
            });
        }

        /**
         * Detaching moves cteElement and xmlRet into a new procEventoCTe on every call, taking
         * them out of any earlier wrapper. This is harmless only because each wrapper is
         * serialized right away. Nothing is written unless both the sent element and the return
         * are present.
         */
        private void setXmlEnvioRetorno(DynamicVO vo, String propertyName) throws Exception {
            if (this.cteElement != null && this.xmlRet != null) {
                Element procEventoNFeElem = new Element("procEventoCTe");
                procEventoNFeElem.setAttribute("versao", CTeUtils.getVersaoTag(this.empresa.versaoCTe).toString());
                procEventoNFeElem.addContent(this.cteElement.detach());
                procEventoNFeElem.addContent(this.xmlRet.detach());
                Document docEnvCli = new Document(procEventoNFeElem);
                vo.setProperty(propertyName, XMLUtils.documentToString(docEnvCli, "UTF-8").toCharArray());
            }

        }

        public void enviar(BigDecimal nuNota) throws Exception {
            try {
                this.hnd = JapeSession.open();
                DynamicVO cabVo = (DynamicVO) ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
                this.empresa = new Empresa(empresaVo);
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(this.empresa.codigo, this.empresa.ambienteCTe);
                this.nuNota = nuNota;
                this.chaveCte = cabVo.asString("CHAVECTE");
                this.protocoloCTe = cabVo.asString("NUMPROTOCCTE");
                // The event row is created in its own transaction before signing or sending, so it
                // exists even when sending fails. Its SEQEVE is read from the returned VO and
                // becomes nSeqEvento and the Id suffix.
                DynamicVO eventoCTeVO = this.buildNewSequenciaEventoVO();
                BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
                Element eventoElem = this.gerarXmlEnvioEvento(seqEvento);
                this.opcaoEnvio = "1";
                Map<String, String> param = this.buildParams(this.empresa);
                // This overrides the same default set by buildParams.
                param.put("opcaoEnvio", this.opcaoEnvio);
                param.put("versao", CTeUtils.getVersaoTag(this.empresa.versaoCTe).toString());
                // The document is serialized to UTF-8 text and parsed again, so signing receives a
                // fresh tree built from exactly the text produced here.
                Document xml = new Document((Element) eventoElem.detach());
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                AssinadorNFe.setCurrent(this.empresa.cgc);
                NFeServiceReturn cteRet = this.assinarXmlEvento(xml, param);
                // A null result means the document goes out unsigned, with xmlAssinado left at
                // "false".
                if (cteRet != null) {
                    param.put("xmlAssinado", "true");
                    xml = cteRet.getXmlSigned();
                }

                BigDecimal codStatus;
                try {
                    cteRet = this.cteRecepcaoEvento(xml, param);
                    codStatus = null;
                } catch (Exception e) {
                    // A null message becomes "Erro interno.". The tracking entry is written before
                    // the CORE_E03994 error is raised.
                    String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + this.getDescricaoEvento() + ": " + e.getMessage();
                    this.adicionaAcompanhamento(ocorrencia);
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR,
                            "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                try {
                    // A cteElement set earlier through setCteElement is kept. Otherwise the root
                    // of the document actually sent is used, which is the signed one when signing
                    // returned a result. It must be set before processaRetorno, because
                    // setXmlEnvioRetorno skips the combined XML while it is null.
                    if (this.cteElement == null) {
                        this.cteElement = xml.detachRootElement();
                    }

                    codStatus = this.processaRetorno(cteRet.getElement());
                    this.salvaXmlEnvio();
                } catch (Exception e) {
                    this.adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR,
                            "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                // The event row is looked up again by NUNOTA, CODEVE and SEQEVE, and only
                // CODSTATUS is updated, in a separate transaction.
                final PersistentLocalEntity persistentEventVo = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoCTe",
                        new Object[]{nuNota, this.getCodigoEvento(), seqEvento});
                final DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
                vo.setProperty("CODSTATUS", codStatus);
                this.hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        persistentEventVo.setValueObject((EntityVO) vo);
                    }
                });
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                // The session is closed whether sending succeeded or failed.
                JapeSession.close(this.hnd);
            }

        }

        private Map<String, String> buildParams(Empresa empresa) {
            Map<String, String> params = new HashMap<>();
            params.put("xmlAssinado", "false");
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambienteCTe);
            params.put("opcaoEnvio", "1");
            // If reading the parameter fails, debug.xml.log is simply left out of the map.
            try {
                params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
            } catch (Exception ignore) {
            }

            return params;
        }

        /**
         * When called before enviar, this element replaces the sent document's root as the stored
         * sent XML.
         */
        public void setCteElement(Element cteElement) {
            this.cteElement = cteElement;
        }
    }

}

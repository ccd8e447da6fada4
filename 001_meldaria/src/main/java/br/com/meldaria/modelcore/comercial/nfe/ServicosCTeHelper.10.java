package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    /**
     * Event codes stored in CODEVE and returned by getCodigoEvento.
     */
    public interface EventosCTe {
        public static final BigDecimal CARTA_CORREACAO     = new BigDecimal("110110");
        public static final BigDecimal CANCELAMENTO        = new BigDecimal("110111");
        public static final BigDecimal EPEC                = new BigDecimal("110113");
        public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
        public static final BigDecimal GUIA_TRANSP_VAL     = new BigDecimal("110170");
    }

    /**
     * EPEC event for CT-e. notaPorChave maps a chCTe key to its nuNota, and it and xmlEpec must be
     * filled before sending.
     */
    private class EventoEpecCTe extends EventoCTe {

        // Usado para montar o relatório em serviçosCTe
        private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
        private Map<String, String>         param         = null;
        private Map<String, BigDecimal>     notaPorChave;

        private static final String DESCRICAO_EVENTO = "EPEC";
        private static final int CODMODDOC = 57;

        private Collection<Element> xmlEpec;

        EventoEpecCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
            this.relatorioServicosCTe = relatorioServicosCTe;
            this.justificativa = "Contingencia EPEC em decorrencia de problemas tecnicos.";
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            // EPEC may only go to SEFAZ. This message is used when the service in operation is
            // SVC.
            return "Tentativa de envio de Evento de EPEC de CTe para " +
                    "SVC. O Evento de EPEC de CTe só pode ser enviado para a Receita Federal (SEFAZ) " +
                    "e, no momento, esta não se encontra em operação.";
        }

        @Override
        protected Element getDetElemento() throws Exception {
            // EPEC builds no det element; the event body comes from the xmlEpec elements.
            return null;
        }

        @Override
        public BigDecimal getCodigoEvento() {
            return EventosCTe.EPEC;
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {
            super.salvaXmlEnvio("XMLENVEPEC");
        }

        @Override
        protected DynamicVO getEventoCTeVO() throws Exception {
            // Only the first lot with at least one note counts, and only its first note. As a side
            // effect nuNota is set to that note. If no lot has notes, a new sequence is built.
            for (LoteNFe loteNfe : empresa.lotesDpec) {
                Iterator notaIterator = loteNfe.notas.iterator();
                if(notaIterator.hasNext()) {
                    DocumentoEletronico nfe = (DocumentoEletronico) notaIterator.next();
                    nuNota = nfe.numeroUnico;
                    Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
                    if(eventosCTEVO.isEmpty())
                        return buildNewSequenciaEventoVO();
                    else
                        return eventosCTEVO.iterator().next();
                }
            }

            return buildNewSequenciaEventoVO();
        }

        @Override
        protected void salvaXmlAutorizacao() throws Exception {
            super.salvaXmlAutorizacao("XMLPROTAUTEPEC", "XMLENVEPEC");
        }

        @Override
        protected String getDescricaoEvento() {
            return DESCRICAO_EVENTO;
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
            criarNovoAcompanhamento(ocorrencia);
            if (this.relatorioServicosCTe != null) {
                this.relatorioServicosCTe.addAviso(nuNota, ocorrencia);
            }
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
            // The send option depends only on the company's UF; statusSefaz and serieNota are not
            // used.
            this.opcaoEnvio = String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf));
        }

        @Override
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            NFeServiceReturn nfeRet = null;
            Document xml = null;

            // Each element is detached, moved into the CTe namespace and serialized then reparsed,
            // so the signer works on a freshly parsed document. Only the signed result of the last
            // element is validated and returned, so xmlEpec must hold at least one element or
            // nfeRet stays null.
            for (Iterator<Element> ite = xmlEpec.iterator(); ite.hasNext(); ) {
                this.cteElement = ite.next();
                XMLUtils.setNamespaceRecursively(this.cteElement, Constants.NAMESPACE_CTE);

                xml = new Document((Element) this.cteElement.detach());
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                nfeRet = assinarXmlEvento(xml, param);

                // The key is read from the detached element, not the reparsed one. The XML is
                // saved only for keys present in notaPorChave, and nuNota switches to that note,
                // so later steps act on the last mapped note.
                Element chave = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//chCTe");
                if(notaPorChave.containsKey(chave.getText())) {
                    nuNota = notaPorChave.get(chave.getText());
                    salvaXmlEnvio("XMLENVEPEC");
                }

                // gerarUrlQRCode and adicionaInfSuplementarNoXml each run in their own
                // transaction, once per element.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.gerarUrlQRCode();
                    }
                });

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.adicionaInfSuplementarNoXml();
                    }
                });
            }

            SanNFe.getInstance().cteValidarXmlEvento(nfeRet.getXmlSigned(), param);
            return nfeRet.getXmlSigned().getRootElement();
        }

        @Override
        public void enviar(BigDecimal nuNota) throws Exception {
            try {
                // The session is kept in the hnd field, which removeChaveEpecCte reuses. It is
                // closed in finally whatever the outcome.
                hnd = JapeSession.open();
                // verifica o ambiente de registro da empresa
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                param = ServicosCTeHelper.this.buildParams(empresa);
                param.put("opcaoEnvio", String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
                param.put("validarXml", "false");
                ServicosCTeHelper.this.addCustomParams(param, CODMODDOC, empresa.versaoCTe);

                DynamicVO eventoCTeVO = getEventoCTeVO();
                BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
                Element eventoElem = gerarXmlEnvioEvento(seqEvento);// verifica xml
                Document xmlSig = new Document((Element) eventoElem.detach());
                NFeServiceReturn nfeRet = null;

                // envia o xml assinado
                try {
                    nfeRet = cteRecepcaoEvento(xmlSig, param);
                } catch (Exception e) {
                    // A null message becomes "Erro interno."; otherwise the event description is
                    // prefixed. Either way the text is logged before rethrowing.
                    String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
                    adicionaAcompanhamento(ocorrencia);
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                // trata o retorno do evento, atualiza o status, salva o xml de protocolo
                try {
                    processaRetorno(nfeRet.getElement(), eventoElem);
                    atualizaInformacoesEvento();
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

            } catch (Exception e) {
                // Every failure, including the EventNfeException thrown above, leaves through
                // MGEModelException.throwMe.
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

        private void atualizaDhEmissEpecCabecalho(Element dhEvento) throws Exception {
            // Nothing is written unless nuNota is greater than zero.
            if (BigDecimal.ZERO.compareTo(nuNota) < 0) {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        public void doWithTx() throws Exception {
                            PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { EventoEpecCTe.this.nuNota });
                            DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

                            if (cabVO != null && dhEvento != null) {
                                // The pattern stops at the seconds, so any offset is ignored by
                                // the parse. The offset is taken separately from the trailing
                                // characters and written only when non-empty, otherwise
                                // FUSOEMISSEPEC keeps its value.
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                cabVO.setProperty("DHEMISSEPEC", new Timestamp(df.parse(dhEvento.getText()).getTime()));
                                String timeZone = StringUtils.substr(dhEvento.getText(), 20, 25);
                                if (StringUtils.isNotEmpty(timeZone))
                                    cabVO.setProperty("FUSOEMISSEPEC", timeZone);

                                cabEntity.setValueObject((EntityVO) cabVO);
                            }
                        }
                    });
                } finally {
                    JapeSession.close(hnd);
                }
            }
        }

        private void processaRetorno(Element retEnvEventoElem, Element eventoElem) throws Exception {
            Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
            if (cStatElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04003",
                        new Exception("Xml retornado para evento de " +
                                getDescricaoEvento() +
                                " não é válido. " +
                                "Não possui o retorno do status (<cStat>).")
                );

            // A non-numeric cStat throws NumberFormatException here.
            int statusRet = Integer.parseInt(cStatElem.getText());

            // At lot level only 136 and 639 go on; any other code fails with the returned xMotivo,
            // or "Sem motivo" when it is absent.
            if (statusRet != 136 && statusRet != 639) {
                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04004", new Exception(
                        String.format("Lote de evento para " +
                                        getDescricaoEvento() +
                                        " não processado. " +
                                        "Status de retorno: %d, motivo: %s",
                                statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText())));
            }

            Element chave = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//chCTe");
            if (retEnvEventoElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04005",
                        new Exception("Xml retornado para evento de " +
                                getDescricaoEvento() +
                                " não é válido. Não possui o elemento (<retEventoCTe>).")
                );

            Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

            if (cStatProcEventElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992", new Exception(
                        "Não foi retornado código de status do processamento do evento de " +
                                getDescricaoEvento() + "."));
            // xmlRet is set before verificaStatusRetorno runs, because processaRetornoEpec and
            // resetarProcessoEmissaoEpec both read it and do nothing while it is null.
            xmlRet = retEnvEventoElem;
            codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

            Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
            xMotivo = (xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText());

            // The switch in verificaStatusRetorno uses the cStat inside infEvento. The 136 branch
            // below uses the outer cStat, so the two codes can differ.
            verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);

            if (statusRet == 136) { // evento registrado e vinculado ao CTe
                Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
                if (dhRegEventoElem != null &&
                        StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
                }

                Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
                if (nProtElement != null &&
                        StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                    nroRecibo = nProtElement.getText();
                }

                // The authorization XML is saved only for a key mapped in notaPorChave.
                if(notaPorChave.containsKey(chave.getText())) {
                    salvaXmlAutorizacaoEpec(retEnvEventoElem, notaPorChave.get(chave.getText()));
                }

                // DHEMISSEPEC comes from dhEvento of the sent event, not from dhRegEvento of the
                // response.
                if (eventoElem != null)
                    atualizaDhEmissEpecCabecalho(XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//dhEvento"));
            }
        }

        private void salvaXmlAutorizacaoEpec(final Element envEventoElem, final BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                // Both the sent element and the stored response are required before any row is
                // touched.
                if (envEventoElem == null || xmlRet == null) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04006",
                            new IllegalArgumentException("Erro interno ao gravar xml de autorização do " +
                                    "evento: É necessário informar um valor válido " +
                                    "para os elementos <retEventoCTe> e <eventoCTe>.")
                    );
                }

                hnd.execWithTX(new JapeSession.TXBlock() {

                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("ArquivoCTe", nuNota);
                        DynamicVO arquivoCTeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
                        // XMLENVEPEC is overwritten with cteElement, the last element signed in
                        // gerarXmlEnvioEvento, and only when it is set.
                        arquivoCTeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(EventoEpecCTe.this.xmlRet).toCharArray());
                        if (EventoEpecCTe.this.cteElement != null)
                            arquivoCTeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(EventoEpecCTe.this.cteElement).toCharArray());

                        arquivoNFeEntity.setValueObject((EntityVO) arquivoCTeVo);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {

            String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", codStatusProcEvento, motivo);
            // 136 marks the note as sent, 639 resets its EPEC key, and any other code is only
            // logged as an acompanhamento without failing.
            final int EVENTO_REGISTRADO_VINCULADO = 136;
            final int CHAVE_EPEC_INVALIDA = 639;
            switch (codStatusProcEvento) {
                case EVENTO_REGISTRADO_VINCULADO:
                    processaRetornoEpec();
                    break;
                case CHAVE_EPEC_INVALIDA:
                    resetarProcessoEmissaoEpec(msgErroEventoNaoVinculado);
                    break;
                default:
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
            }
        }

        private void processaRetornoEpec() throws Exception {
            if (xmlRet != null) {
                // getChild finds direct children in the CTe namespace only, unlike the descendant
                // XPath lookups in processaRetorno. infEvento must sit directly under xmlRet.
                Element infEvento = xmlRet.getChild("infEvento", Constants.NAMESPACE_CTE);

                Element chave = infEvento.getChild("chCTe", Constants.NAMESPACE_CTE);
                if(notaPorChave.containsKey(chave.getText())) {
                    final BigDecimal nuNota = notaPorChave.get(chave.getText());
                    final PersistentLocalEntity entity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE_CTE);
                    // Without dhRegEvento the timestamp stays null, which keeps the note from
                    // being marked as sent.
                    String strDhRecbtoNota = "";
                    Timestamp dhRecbtoNota = null;
                    if (dhRegEvento != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE_CTE);

                    String nRegDPEC = "";
                    if (nProt != null) {
                        nRegDPEC = nProt.getText();
                    }

                    // The cabecalho is updated only when a protocol number came back.
                    // marcarComoEnviadoEpec's first branch can then be reached only through a
                    // missing dhRegEvento.
                    if (StringUtils.isNotEmpty(nRegDPEC)) {
                        marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
                    }
                }
            }
        }

        private void resetarProcessoEmissaoEpec(final String msgErroEventoNaoVinculado) throws Exception {
            // Reset happens only with a stored response and a positive nuNota. It uses the nuNota
            // field, not the note mapped from chCTe.
            if (this.xmlRet != null && BigDecimal.ZERO.compareTo(this.nuNota) < 0) {
                if (!StringUtils.isEmpty(msgErroEventoNaoVinculado)) {
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
                }
                removeChaveEpecCte(nuNota);
            }
        }

        /**
         * Uses the hnd field opened in enviar, so it must only be reached while enviar's session
         * is still open.
         */
        private void removeChaveEpecCte(final BigDecimal numeroUnico) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {

                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
                    DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
                    // Clears the key, emission type and random number so they are no longer kept
                    // on the note, and sets STATUSCTE to "R".
                    cabVO.setProperty("CHAVECTE", null);
                    cabVO.setProperty("TPEMISCTE", null);
                    cabVO.setProperty("NUMALEATORIOCTE", null);
                    cabVO.setProperty("STATUSCTE", "R");
                    notaEntity.setValueObject((EntityVO) cabVO);
                }
            });
        }

        /**
         * Both the timestamp and the protocol are needed to set STATUSCTE to "S" and clear
         * NULOTECTE. Otherwise NUMREGDPEC is cleared and DHREGDPEC takes the possibly null
         * timestamp. The VO is changed outside the transaction and persisted inside it.
         */
        private void marcarComoEnviadoEpec(PersistentLocalEntity entity,
                                         BigDecimal nuNota,
                                         Timestamp dhRecbtoNota,
                                         final String nRegDPEC) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();

                DynamicVO cabVO = (DynamicVO) entity.getValueObject();

                if (dhRecbtoNota == null || StringUtils.isEmpty(nRegDPEC)) {
                    cabVO.setProperty("NUMREGDPEC", null);
                    cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
                } else {
                    cabVO.setProperty("STATUSCTE", "S");
                    cabVO.setProperty("NULOTECTE", null);
                    cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                    cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
                }

                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        entity.setValueObject((EntityVO) cabVO);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * True only when both DHREGDPEC and NUMREGDPEC are filled, which is the state
     * marcarComoEnviadoEpec writes on success.
     */
    private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
        return !StringUtils.isEmpty((Object) vo.getProperty("DHREGDPEC"))
                &&
                !StringUtils.isEmpty((Object) vo.getProperty("NUMREGDPEC"));
    }

    /**
     * Never propagates the event's failure. It answers with <retorno>, holding <mensagem> first on
     * error and then <concluido> with "S" or "N". Unlike eventoPrestacaoServicoDesarco, the send
     * is not wrapped in a transaction here.
     */
    public Element eventoGuiaTranspVal(BigDecimal nuNota) throws Exception {
        Element retorno = new Element("retorno");
        final Element concluido = new Element("concluido");
        JapeSession.SessionHandle hnd = null;
        try {
            try {
                hnd = JapeSession.open();
                ServicosCTeHelper.EventoGuiaTranspValCte evento = new ServicosCTeHelper.EventoGuiaTranspValCte();
                evento.enviarEventoGuiaTranspVal(nuNota);
                concluido.setText("S");
            } finally {
                JapeSession.close(hnd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            concluido.setText("N");
            Element msg = new Element("mensagem");
            msg.setText(e.getMessage());
            retorno.addContent(msg);
        }
        retorno.addContent(concluido);
        return retorno;
    }

    public Element eventoPrestacaoServicoDesarco(final InfoEventoPrestServDesacordo info) throws Exception {
        Element retorno = new Element("retorno");

        final Element concluido = new Element("concluido");
        JapeSession.SessionHandle hnd = null;
        try {
            try {
                hnd = JapeSession.open();
                // concluido is set to "S" inside the transaction, so a failure at commit still
                // reaches the catch and turns it into "N".
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        EventoPrestacaoServicoDesacordoCTe evento = new EventoPrestacaoServicoDesacordoCTe();
                        evento.enviarEventoPrestServDesacordo(info);
                        concluido.setText("S");
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            concluido.setText("N");
            Element msg = new Element("mensagem");
            msg.setText(e.getMessage());
            retorno.addContent(msg);
        }
        retorno.addContent(concluido);
        return retorno;
    }
}

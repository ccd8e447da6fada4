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
     * Event type codes, stored as CODEVE and used with NUNOTA to find an existing event row.
     */
    public interface EventosCTe {
        BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        BigDecimal CANCELAMENTO = new BigDecimal("110111");
        BigDecimal EPEC = new BigDecimal("110113");
        BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
        BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
        BigDecimal COMPROVANTE_ENTREGA = new BigDecimal("110180");
        BigDecimal CANCELAMENTO_COMP_ENTREGA = new BigDecimal("110181");
        BigDecimal INSUCESSO_ENTREGA_CTE = new BigDecimal("110190");
        BigDecimal CANCELAMENTO_INSUCESSO_ENTREGA_CTE = new BigDecimal("110191");
    }

    /**
     * EPEC event for a CTe. xmlEpec and notaPorChave must be filled before gerarXmlEnvioEvento or
     * processaRetorno read them. param is built in enviar.
     */
    private class EventoEpecCTe extends EventoCTe {
        private static final String DESCRICAO_EVENTO = "EPEC";
        private static final int CODMODDOC = 57;
        private Collection<Element> xmlEpec;
        private Map<String, String> param = null;
        private Map<String, BigDecimal> notaPorChave;
        private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;

        EventoEpecCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
            super();
            this.relatorioServicosCTe = relatorioServicosCTe;
            this.justificativa = "Contingencia EPEC em decorrencia de problemas tecnicos.";
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de envio de Evento de EPEC de CTe para SVC. O Evento de EPEC de CTe só pode "
                    + "ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em"
                    + " operação.";
        }

        @Override
        protected Element getDetElemento()
                throws Exception {
            // Returns null; gerarXmlEnvioEvento takes the event XML from xmlEpec and does not use
            // this element.
            return null;
        }

        @Override
        public BigDecimal getCodigoEvento() {
            return ServicosCTeHelper.EventosCTe.EPEC;
        }

        @Override
        protected void salvaXmlEnvio()
                throws Exception {
            super.salvaXmlEnvio("XMLENVEPEC");
        }

        @Override
        protected DynamicVO getEventoCTeVO()
                throws Exception {
            // Only the first note of each lot is examined, and the first lot that has any note
            // decides. As a side effect, nuNota is set to that note. It reuses the existing EPEC
            // event row for the note, or else builds a new sequence.
            Iterator iteratorLotes = empresa.lotesDpec.iterator();
            while (iteratorLotes.hasNext()) {
                LoteNFe loteNfe = (LoteNFe) iteratorLotes.next();
                Iterator iteratorNotas = loteNfe.notas.iterator();
                if (iteratorNotas.hasNext()) {
                    DocumentoEletronico nfe = (DocumentoEletronico) iteratorNotas.next();
                    nuNota = nfe.numeroUnico;
                    Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe",
                            "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
                    if (eventosCTEVO.isEmpty()) {
                        return buildNewSequenciaEventoVO();
                    }
                    return eventosCTEVO.iterator().next();
                }
            }
            return buildNewSequenciaEventoVO();
        }

        @Override
        protected void salvaXmlAutorizacao()
                throws Exception {
            super.salvaXmlAutorizacao("XMLPROTAUTEPEC", "XMLENVEPEC");
        }

        @Override
        protected String getDescricaoEvento() {
            return "EPEC";
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param)
                throws Exception {
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param)
                throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
            criarNovoAcompanhamento(ocorrencia);
            // The report is optional; the acompanhamento is always created.
            if (relatorioServicosCTe != null) {
                relatorioServicosCTe.addAviso(this.nuNota, ocorrencia);
            }
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota)
                throws Exception {
            // Ignores statusSefaz and serieNota; the option is always the SVC chosen for the
            // company's UF.
            opcaoEnvio = String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf));
        }

        @Override
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            NFeServiceReturn nfeRet = null;
            Document xml = null;
            // Each element overwrites xml, nfeRet and cteElement, so only the signature of the
            // last element is validated and returned. xmlEpec must hold at least one element, or
            // nfeRet stays null when it is read after the loop.
            Iterator<Element> ite = xmlEpec.iterator();
            while (ite.hasNext()) {
                cteElement = ite.next();

                XMLUtils.setNamespaceRecursively(cteElement, Constants.NAMESPACE_CTE);

                // JDOM will not make an element that still has a parent the root of a new
                // Document, so it is detached first. The same applies to eventoElem in enviar.
                xml = new Document((Element) cteElement.detach());

                // Serializing to UTF-8 text and parsing it back gives the signer a freshly built
                // document that already carries the CTe namespace set above.
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);

                nfeRet = assinarXmlEvento(xml, param);

                //salva o xml do evento EPEC assinado
                Element chave = (Element) XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//chCTe");
                // Moves nuNota to the note mapped to this chCTe, so the signed XML is saved on
                // that note. If the key is not mapped, nuNota keeps its previous value and nothing
                // is saved.
                if (notaPorChave.containsKey(chave.getText())) {
                    nuNota = (BigDecimal) notaPorChave.get(chave.getText());
                    salvaXmlEnvio("XMLENVEPEC");
                }

                // Runs after the signed XML is saved. The QR code and the supplementary info each
                // use their own transaction, so a failure in the second does not roll back the
                // first.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.gerarUrlQRCode();
                    }
                });

                hnd.execWithTX(new JapeSession.TXBlock() {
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
                hnd = JapeSession.open();
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                param = buildParams(empresa);
                param.put("opcaoEnvio", String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
                // The signed event is validated explicitly by cteValidarXmlEvento in
                // gerarXmlEnvioEvento.
                param.put("validarXml", "false");
                addCustomParams(param, CODMODDOC, empresa.versaoCTe);

                DynamicVO eventoCTeVO = getEventoCTeVO();
                final BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");

                final Element eventoElem = gerarXmlEnvioEvento(seqEvento);
                Document xmlSig = new Document((Element) eventoElem.detach());

                NFeServiceReturn nfeRet = null;
                try {
                    nfeRet = cteRecepcaoEvento(xmlSig, param);
                } catch (Exception e) {
                    // A null message is reported as "Erro interno.".
                    String ocorrencia = (e.getMessage() == null) ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": "
                            + e.getMessage();

                    adicionaAcompanhamento(ocorrencia);

                    // Recorded under CORE_E03994 and rethrown. The outer catch hands it to
                    // MGEModelException.throwMe.
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                try {
                    processaRetorno(nfeRet.getElement(), eventoElem);
                    // Runs only when processaRetorno did not throw.
                    atualizaInformacoesEvento();
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * Does nothing unless nuNota is positive, and opens its own session and transaction.
         */
        private void atualizaDhEmissEpecCabecalho(final Element dhEvento) throws Exception {
            if (BigDecimal.ZERO.compareTo(nuNota) < 0) {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        public void doWithTx() throws Exception {
                            PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota",
                                    new Object[]{EventoEpecCTe.this.nuNota});
                            DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

                            if (cabVO != null && dhEvento != null) {
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                                // SimpleDateFormat parses from the start and ignores trailing
                                // text, so the offset is dropped here and the time is read in the
                                // JVM default zone.
                                cabVO.setProperty("DHEMISSEPEC", new Timestamp(df.parse(dhEvento.getText()).getTime()));

                                // The offset is kept separately in FUSOEMISSEPEC. An empty
                                // substring leaves that field unchanged.
                                String timeZone = StringUtils.substr(dhEvento.getText(), 20, 25);
                                if (StringUtils.isNotEmpty(timeZone)) {
                                    cabVO.setProperty("FUSOEMISSEPEC", timeZone);
                                }

                                cabEntity.setValueObject((EntityVO) cabVO);
                            }
                        }
                    });
                } finally {
                    JapeSession.close(hnd);
                }
            }
        }

        /**
         * The outer cStat decides whether the batch was accepted: only 136 or 639 are accepted,
         * and anything else throws CORE_E04004. The cStat inside infEvento then drives
         * verificaStatusRetorno. Only an outer 136 records the receipt and protocol, saves the
         * authorization XML and updates the emission date.
         */
        private void processaRetorno(final Element retEnvEventoElem, final Element eventoElem) throws Exception {
            Element cStatElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
            if (cStatElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04003", new Exception(
                        "Xml retornado para evento de " + getDescricaoEvento() + " não é válido. Não possui o retorno do status (<cStat>)."));
            }

            // A cStat that is not numeric throws NumberFormatException.
            int statusRet = Integer.parseInt(cStatElem.getText());
            switch (statusRet) {
                case 136:
                case 639:
                    // With an outer 136, a missing chCTe fails below when its text is read.
                    Element chave = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//chCTe");
                    if (retEnvEventoElem == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04005",
                                new Exception("Xml retornado para evento de " + getDescricaoEvento()
                                        + " não é válido. Não possui o elemento (<retEventoCTe>)."));
                    }

                    Element infRetornoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
                    Element cStatProcEventElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
                    if (cStatProcEventElem == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992",
                                new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));
                    }

                    // xmlRet must be set before verificaStatusRetorno, because processaRetornoEpec
                    // and resetarProcessoEmissaoEpec do nothing while it is null.
                    this.xmlRet = retEnvEventoElem;
                    codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

                    Element xMotivoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
                    this.xMotivo = ((xMotivoElem == null) ? "Sem motivo" : xMotivoElem.getText());

                    verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);

                    if (statusRet == 136) {
                        Element dhRegEventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
                        if ((dhRegEventoElem != null) && (StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            // The pattern has no zone, so the time is read in the JVM default zone
                            // and any trailing offset is ignored.
                            dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
                        }

                        Element nProtElement = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
                        if ((nProtElement != null) && (StringUtils.getEmptyAsNull(nProtElement.getText()) != null)) {
                            nroRecibo = nProtElement.getText();
                        }
                        if (notaPorChave.containsKey(chave.getText())) {
                            salvaXmlAutorizacaoEpec(retEnvEventoElem, notaPorChave.get(chave.getText()));
                        }

                        if (eventoElem != null) {
                            atualizaDhEmissEpecCabecalho((Element) XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//dhEvento"));
                        }
                    }

                    break;
                default:
                    Element xMotivoElemn = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04004",
                            new Exception(String.format("Lote de evento para " + getDescricaoEvento() + " não processado. Status de retorno: %d, motivo: %s",
                                    Integer.valueOf(statusRet), (xMotivoElemn == null) ? "Sem motivo" : xMotivoElemn.getText())));
            }
        }

        /**
         * XMLPROTAUTEPEC receives xmlRet. envEventoElem is only checked for null. XMLENVEPEC is
         * overwritten with the last cteElement when one is set. The ArquivoCTe row is found by the
         * nuNota argument.
         */
        private void salvaXmlAutorizacaoEpec(final Element envEventoElem, final BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();

                final String nomeElem = "XMLPROTAUTEPEC";
                if ((envEventoElem == null) || (this.xmlRet == null)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04006", new IllegalArgumentException(
                            "Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEventoCTe> e <eventoCTe>."));
                }
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("ArquivoCTe",
                                nuNota);
                        DynamicVO arquivoCTeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

                        arquivoCTeVo.setProperty(nomeElem, XMLUtils.elementToString(EventoEpecCTe.this.xmlRet).toCharArray());
                        if (EventoEpecCTe.this.cteElement != null) {
                            arquivoCTeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(EventoEpecCTe.this.cteElement).toCharArray());
                        }
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoCTeVo);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * 136 marks the note as sent, and 639 resets its CTe emission data. Any other code is only
         * logged to the acompanhamento and does not throw.
         */
        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
            String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", Integer.valueOf(codStatusProcEvento),
                    motivo);
            switch (codStatusProcEvento) {
                case 136:
                    processaRetornoEpec();
                    break;
                case 639:
                    resetarProcessoEmissaoEpec(msgErroEventoNaoVinculado);
                    break;
                default:
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
            }
        }

        /**
         * getChild matches only children in the CTe namespace. The note is looked up by chCTe
         * rather than this.nuNota and is marked only when nProt has text.
         */
        private void processaRetornoEpec() throws Exception {
            if (xmlRet != null) {
                Element infEvento = xmlRet.getChild("infEvento", Constants.NAMESPACE_CTE);
                Element chave = infEvento.getChild("chCTe", Constants.NAMESPACE_CTE);

                if (notaPorChave.containsKey(chave.getText())) {
                    BigDecimal nuNota = notaPorChave.get(chave.getText());
                    PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE_CTE);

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

                    if (StringUtils.isNotEmpty(nRegDPEC)) {
                        marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
                    }
                }
            }
        }

        /**
         * Acts on this.nuNota and only when it is positive. It uses the session opened in enviar,
         * so it must run while that session is open.
         */
        private void resetarProcessoEmissaoEpec(String msgErroEventoNaoVinculado) throws Exception {
            if ((xmlRet != null) && (BigDecimal.ZERO.compareTo(nuNota) < 0)) {
                if (!StringUtils.isEmpty(msgErroEventoNaoVinculado)) {
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
                }
                removeChaveEpecCte(this.nuNota);
            }
        }

        private void removeChaveEpecCte(final BigDecimal numeroUnico) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
                            numeroUnico);
                    DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();

                    // Clearing the key, emission type and random number and setting status R
                    // returns the note to a state where its CTe can be issued again.
                    cabVO.setProperty("CHAVECTE", null);
                    cabVO.setProperty("TPEMISCTE", null);
                    cabVO.setProperty("NUMALEATORIOCTE", null);
                    cabVO.setProperty("STATUSCTE", "R");
                    notaEntity.setValueObject((EntityVO) cabVO);
                }
            });
        }

        /**
         * STATUSCTE becomes S only when both the date and the protocol are present. Otherwise
         * NUMREGDPEC is cleared and DHREGDPEC is still written, possibly as null. Only
         * setValueObject runs inside the transaction.
         */
        private void marcarComoEnviadoEpec(final PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, String nRegDPEC)
                throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                final DynamicVO cabVO = (DynamicVO) entity.getValueObject();
                if ((dhRecbtoNota != null) && (!StringUtils.isEmpty(nRegDPEC))) {
                    cabVO.setProperty("STATUSCTE", "S");
                    cabVO.setProperty("NULOTECTE", null);
                    cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                    cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
                } else {
                    cabVO.setProperty("NUMREGDPEC", null);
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
     * True only when both DHREGDPEC and NUMREGDPEC are filled, which is the pair
     * marcarComoEnviadoEpec writes on success.
     */
    private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
        return (!StringUtils.isEmpty(vo.getProperty("DHREGDPEC")) && (!StringUtils.isEmpty(vo.getProperty("NUMREGDPEC"))));
    }

    /**
     * Sends one note at a time and never propagates failures. The result is <retorno> with
     * <concluido> S or N. On failure, <mensagem> is added before <concluido>.
     */
    public Element eventoGuiaTranspVal(final BigDecimal nuNota) throws Exception {
        Element concluido;
        Element retorno = new Element("retorno");

        /*IMPLEMENTAÇÃO PARA ENVIAR APENAS 1 (UMA) NOTA POR VEZ*/
        concluido = new Element("concluido");

        JapeSession.SessionHandle hnd = null;
        try {
            try {
                hnd = JapeSession.open();

                EventoGuiaTranspValCte evento = new EventoGuiaTranspValCte();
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
}

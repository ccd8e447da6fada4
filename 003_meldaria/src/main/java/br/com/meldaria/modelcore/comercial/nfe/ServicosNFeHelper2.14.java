package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Helper for electronic documents that carries the EPEC event sender and the lookup of a
 * cancellation event inside a situation query response.
 */
public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

    /**
     * Classe para evento de Epec.
     */
    private class EventoEpecNFe extends EventoNFe {
        private final String DESCRICAO_EVENTO = "EPEC";
        /**
         * Built in enviar and then reused by gerarXmlEnvioEvento for signing and validation, so it
         * stays null until enviar has run.
         */
        Map<String, String> param = null;
        /**
         * Starts at 55 and is switched to 65 only in enviar, for model 65 in SP. It is passed to
         * addCustomParams there.
         */
        private int codModDoc = 55;

        EventoEpecNFe() {
            super();
        }

        EventoEpecNFe(RelatorioServicosNfe relatorioServicosNfe) {
            super(relatorioServicosNfe);
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de envio de Evento de EPEC de NFe para SCAN ou DPEC. O Evento de EPEC de NFe só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
        }

        @Override
        protected Element getDetElemento(String justificativa, String protocoloNfe) throws Exception {
            return null;
        }

        @Override
        public BigDecimal getCodigoEvento() {
            return EventosNFe.EPEC;
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {
            super.salvaXmlEnvio("XMLENVEPEC");
        }

        @Override
        protected BigDecimal getCodOrigem() {
            return new BigDecimal("91");
        }

        @Override
        protected DynamicVO getEventoNFeVO(BigDecimal idLote, String protocoloNfe) throws Exception {
            DynamicVO eventoNFeVO = null;
            // Walks every note of every DPEC lot and sets nuNota on each pass. Only the VO built
            // for the last note is returned, and the result is null when there are no lots or
            // notes.
            for (LoteNFe loteNfe : empresa.lotesDpec) {
                for (DocumentoEletronico nfe : loteNfe.notas) {
                    nuNota = nfe.numeroUnico;
                    eventoNFeVO = buildNewSequenciaEventoVO(idLote, protocoloNfe);
                }
            }
            return eventoNFeVO;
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
            return SanNFe.validatorVersion().assinarXmlEventoEpec(xml, param);
        }

        @Override
        protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.validatorVersion().nfeRecepcaoEventoEpec(xml, param);
        }

        @Override
        protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.validatorVersion().validarXmlEpec(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
            // The same occurrence is recorded for every note of every DPEC lot, and also added as
            // a warning when a report is attached.
            for (LoteNFe loteNfe : empresa.lotesDpec) {
                for (DocumentoEletronico nfe : loteNfe.notas) {
                    nuNota = nfe.numeroUnico;
                    criarNovoAcompanhamento(ocorrencia);
                    if (getRelatorioServicosNfe() != null) {
                        getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
                    }
                }
            }
            // Cleared so that later calls do not act on the last note of the loop.
            nuNota = null;
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
            // The send option is fixed to 998 whatever the SEFAZ status or series.
            opcaoEnvio = "998";
        }

        /**
         * The event occurrence is created in its own transaction before salvarAcompanhamentoNota
         * records it on the note.
         */
        private void criaAcompanhamentoEpec(String ocorrencia, BigDecimal numeroNota) throws Exception {
            DynamicVO acompEventoVO = (DynamicVO) ServicosNFeHelper2.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", numeroNota);
            acompEventoVO.setProperty("CODEVENTO", this.getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosNFeHelper2.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                }
            });
            salvarAcompanhamentoNota(numeroNota, ocorrencia);
        }


        /**
         * Clears the key, emission type and random number and sets STATUSNFE to "R" in one
         * transaction, so the four fields change together.
         */
        private void removeChaveEpec(final BigDecimal numeroUnico) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
                    DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
                    cabVO.setProperty("CHAVENFE", null);
                    cabVO.setProperty("TPEMISNFE", null);
                    cabVO.setProperty("NUMALEATORIO", null);
                    cabVO.setProperty("STATUSNFE", "R");
                    notaEntity.setValueObject((EntityVO) cabVO);
                }
            });
        }

        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {

            // Built before the switch so every branch can use it. Status 142 extends it with the
            // pending keys.
            String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", new Object[]{Integer.valueOf(codStatusProcEvento), motivo});

            switch (codStatusProcEvento) {
                // 136 is the only status handled by processaRetornoEpec. Every other status
                // records an occurrence and resets the note.
                case 136:
                    processaRetornoEpec(xmlRet);
                    break;
                case 142:
                    // Pending keys are joined with " / ", for example two keys A and B give "A /
                    // B". With no chNFePend nodes msgChaves stays null, and string concatenation
                    // appends the text "null".
                    String msgChaves = null;
                    Collection chavesPendentes = XMLUtils.SimpleXPath.selectNodes(xmlRet, ".//chNFePend");
                    Iterator ite = chavesPendentes.iterator();
                    while (ite.hasNext()) {
                        Element chavePendente = (Element) ite.next();
                        if (msgChaves == null) {
                            msgChaves = chavePendente.getText();
                            continue;
                        }
                        msgChaves = msgChaves + " / " + chavePendente.getText();
                    }
                    Element chaveNfe = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");

                    // Only notes known in notaPorChave get the occurrence and the key removal.
                    // Other keys in the response are ignored.
                    if (notaPorChave.containsKey(chaveNfe.getText())) {
                        msgErroEventoNaoVinculado = msgErroEventoNaoVinculado + ", Notas Pendentes: " + msgChaves;

                        criaAcompanhamentoEpec(msgErroEventoNaoVinculado, (BigDecimal) notaPorChave.get(chaveNfe.getText()));
                        removeChaveEpec((BigDecimal) notaPorChave.get(chaveNfe.getText()));
                    }
                    break;
                default:
                    Element chaveNfeErro = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");
                    if (notaPorChave.containsKey(chaveNfeErro.getText())) {
                        criaAcompanhamentoEpec(msgErroEventoNaoVinculado, (BigDecimal) notaPorChave.get(chaveNfeErro.getText()));
                        removeChaveEpec((BigDecimal) notaPorChave.get(chaveNfeErro.getText()));
                    }
                    break;
            }
        }

        @Override
        public void enviar(BigDecimal nuNota, String texto) throws Exception {
            // The steps run in this order: build params, generate and sign the XML (which takes a
            // new lot number), persist the lot in its own transaction, send, process the return,
            // and only then write one event row per note. A failure while sending or processing
            // the return is recorded on every note and rethrown as EventNfeException carrying the
            // original cause. The outer catch passes everything to MGEModelException.throwMe, and
            // the finally block always closes the session.
            try {
                hnd = JapeSession.open();
                texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
                param = ServicosNFeHelper2.this.buildParams(empresa);
                // Model 65 in SP sends with option 997 and model 65. Every other case uses 998 and
                // leaves codModDoc unchanged.
                if ((modeloDocumento.codigo == 65) && ("SP".equals(empresa.uf))) {
                    param.put("opcaoEnvio", "997");
                    codModDoc = 65;
                } else {
                    param.put("opcaoEnvio", "998");
                }
                // Validation inside the service call is turned off. gerarXmlEnvioEvento calls
                // validarXmlEpec itself, but only when the model is not 65 and the UF is not SP.
                param.put("validarXml", "false");
                addCustomParams(param, codModDoc, empresa.versaoNFe);
                Element eventoElem = gerarXmlEnvioEvento(texto, null);
                // The lot number is read back from the generated XML, so the persisted lot matches
                // the one sent.
                Element loteElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//idLote");
                final BigDecimal idLote = new BigDecimal(loteElem.getText());
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        ServicosNFeHelper2.this.persistirLote(idLote);
                    }
                });
                // JDOM refuses to use an element that still has a parent as a document root, so it
                // is detached first.
                Document xmlSig = new Document((Element) eventoElem.detach());
                NFeServiceReturn nfeRet = null;
                try {
                    nfeRet = nfeRecepcaoEvento(xmlSig, param);
                } catch (Exception e) {
                    String ocorrencia = null;
                    if (e.getMessage() == null) {
                        // Exceptions without a message are reported as a generic internal error.
                        ocorrencia = "Erro interno.";
                    } else
                        ocorrencia = "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
                    adicionaAcompanhamento(ocorrencia);

                    EventNfeException nfeE = new EventNfeException(e.getMessage());
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }
                try {
                    processaRetorno(nfeRet.getElement());
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = new EventNfeException(e.getMessage());
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                // Event rows, marked PROCESSADO "S", are written only after the return was
                // processed without an exception.
                for (LoteNFe loteNfe : empresa.lotesDpec) {
                    for (DocumentoEletronico nfe : loteNfe.notas) {
                        buildNewSequenciaEventoEpecVO(idLote, texto, nfe.numeroUnico);
                    }
                }
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * texto must not be null, because toCharArray is called on it.
         */
        protected void buildNewSequenciaEventoEpecVO(final BigDecimal idLote, String texto, BigDecimal numeroUnico) throws Exception {
            final DynamicVO newEventoNFeVO = (DynamicVO) ServicosNFeHelper2.this.dwfFacade.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
            newEventoNFeVO.setProperty("NULOTE", idLote);
            newEventoNFeVO.setProperty("NUNOTA", numeroUnico);
            newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
            newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
            newEventoNFeVO.setProperty("PROCESSADO", "S");
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosNFeHelper2.this.dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
                }
            });
        }

        @Override
        public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {

            // The envelope is fixed at version 1.00. The lot number comes from the TGFNUM
            // sequence, so each call takes a new number.
            Element envEventoElem = new Element("envEvento");
            envEventoElem.setAttribute("versao", "1.00");

            Element idLoteElem = new Element("idLote");
            BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
            idLoteElem.setText(String.valueOf(idLote));
            envEventoElem.addContent(idLoteElem);
            NFeServiceReturn nfeRet = null;
            Document xml = null;

            // xmlEpec must hold at least one element. With none, nfeRet stays null and the return
            // statement throws NullPointerException. Each pass signs the envelope with everything
            // added so far, and only the last signed result is returned.
            Iterator<Element> ite = xmlEpec.iterator();
            while (ite.hasNext()) {
                Element elemEvento = ite.next();
                envEventoElem.addContent(elemEvento);
                XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);
                // Detaching frees the envelope from the document built on the previous pass, so it
                // can become a root again.
                xml = new Document((Element) envEventoElem.detach());
                // The serialize-and-parse round trip gives a separate tree. Later additions to
                // envEventoElem do not change the document being signed.
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                nfeRet = assinarXmlEvento(xml, this.param);


                // XMLENVEPEC is stored only for notes whose key is in notaPorChave.
                Element chave = XMLUtils.SimpleXPath.selectSingleNode(elemEvento, ".//chNFe");
                if (notaPorChave.containsKey(chave.getText())) {
                    salvaXmlEnvioEpec(elemEvento, (BigDecimal) notaPorChave.get(chave.getText()));
                }
            }

            if ((modeloDocumento.codigo != 65) && (!("SP".equals(empresa.uf)))) {
                validarXmlEpec(nfeRet.getXmlSigned(), this.param);
            }
            return nfeRet.getXmlSigned().getRootElement();
        }

        private void salvaXmlEnvioEpec(Element elemEvento, final BigDecimal nuNota) throws Exception {
            if (elemEvento == null) {
                throw new IllegalArgumentException("Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>.");
            }
            // The entity is loaded outside the transaction, and only the update runs inside it.
            final PersistentLocalEntity arquivoNFeEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
            final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
            arquivoNFeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(elemEvento).toCharArray());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                }
            });
        }

        /**
         * The lot-level cStat must be 128, otherwise an exception carries xMotivo or "Sem motivo".
         * A missing cStat is rejected, and non-numeric text throws NumberFormatException.
         */
        private void processaRetorno(Element retEnvEventoElem) throws Exception {
            Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
            if (cStatElem == null) {
                throw new Exception("Xml retornado para evento de "
                        + getDescricaoEvento()
                        + " não é válido. Não possui o retorno do status (<cStat>).");
            }

            int statusRet = Integer.parseInt(cStatElem.getText());

            if (statusRet != 128) {
                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");

                throw new Exception(String.format("Lote de evento para "
                                + getDescricaoEvento()
                                + " não processado. "
                                + "Status de retorno: %d, motivo: %s",
                        new Object[]{Integer.valueOf(statusRet),
                                xMotivoElem == null ? "Sem motivo" : xMotivoElem
                                        .getText()}));
            }

            Element envEventoBase = (Element) retEnvEventoElem.detach();
            envEventoBase.removeChildren("retEvento");

            Collection retEventos = XMLUtils.SimpleXPath.selectNodes(retEnvEventoElem, "retEvento");
            Iterator iterator = retEventos.iterator();
            while (iterator.hasNext()) {
                Element retEvento = (Element) iterator.next();

                Element chave = XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//chNFe");

                if (retEvento == null) {
                    throw new Exception("Xml retornado para evento de "
                            + getDescricaoEvento()
                            + " não é válido. Não possui o elemento (<retEvento>).");
                }


                Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//infEvento");

                Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
                if (cStatProcEventElem == null) {
                    throw new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + ".");
                }

                int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());

                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
                String xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

                // Runs before the authorization XML is saved, so a failing status records its
                // occurrence and clears the note's key first.
                verificaStatusRetorno(codStatusProcEvento, xMotivo, retEvento);


                if (notaPorChave.containsKey(chave.getText())) {
                    Element xmlLoteEnvio = (Element) envEventoBase.detach();
                    // retEvento must be detached before it can be added, because JDOM rejects
                    // elements that already have a parent.
                    xmlLoteEnvio.addContent(retEvento.detach());
                    salvaXmlAutorizacaoEpec(xmlLoteEnvio, retEvento, (BigDecimal) notaPorChave.get(chave.getText()));
                }
            }
        }

        /**
         * Uses its own session, separate from hnd, and closes it in finally. Only the retEvento
         * XML is stored. envEventoElem is only checked for null.
         */
        private void salvaXmlAutorizacaoEpec(Element envEventoElem, Element retEventoElem, final BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                if ((envEventoElem == null) || (retEventoElem == null)) {
                    throw new IllegalArgumentException("Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>.");
                }

                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

                        arquivoNFeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(retEventoElem).toCharArray());

                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * A null retEvento is ignored. A missing dhRegEvento leaves the timestamp null, and the
         * note is marked as sent only when nProt is present and not empty.
         */
        private void processaRetornoEpec(Element retEvento) throws Exception {
            if (retEvento != null) {
                Element infEvento = retEvento.getChild("infEvento", Constants.NAMESPACE);
                Element chave = infEvento.getChild("chNFe", Constants.NAMESPACE);

                if (notaPorChave.containsKey(chave.getText())) {
                    BigDecimal nuNota = (BigDecimal) notaPorChave.get(chave.getText());
                    PersistentLocalEntity entity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE);

                    String strDhRecbtoNota = "";
                    Timestamp dhRecbtoNota = null;
                    if (dhRegEvento != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE);

                    String nRegDPEC = "";
                    if (nProt != null) {
                        nRegDPEC = nProt.getText();
                    }

                    if (StringUtils.isNotEmpty(nRegDPEC)) {
                        ServicosNFeHelper2.this.marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
                    }
                }
            }
        }

    }

    /**
     * Returns the first procEventoNFe whose tpEvento equals "110111" or whose xEvento contains
     * "cancelamento" in any case. It returns null when there is none. Children are searched in the
     * root element's namespace. The element returned is procEventoNFe, not retEvento.
     */
    private Element getProcEventoNFeCancelamentoElem(Element retConsSitNFe) {
        Namespace nameSpace = retConsSitNFe.getNamespace();

        Element retEvento = null;

        List<Element> procsEventoNFeElem = retConsSitNFe.getChildren("procEventoNFe", nameSpace);
        if (procsEventoNFeElem != null) {
            for (Element procEventoNFeElem : procsEventoNFeElem) {
                Element retEventoElem = procEventoNFeElem.getChild("retEvento", nameSpace);
                if (retEventoElem != null) {
                    Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
                    if (infEventoElem != null) {
                        Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
                        if ((tpEventoElem != null) && (tpEventoElem.getValue().equals(EventosNFe.CANCELAMENTO.toString()))) {
                            retEvento = procEventoNFeElem;
                            break;
                        }
                        Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
                        if ((xEventoElem != null) && (xEventoElem.getValue().toLowerCase()
                                .indexOf("cancelamento") >= 0)) {
                            retEvento = procEventoNFeElem;
                            break;
                        }
                    }
                }
            }
        }
        return retEvento;
    }

    /**
     * Event type codes. They are compared against tpEvento through toString, for example
     * CANCELAMENTO compares as "110111".
     */
    public interface EventosNFe {
        BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        BigDecimal CANCELAMENTO = new BigDecimal("110111");
        BigDecimal EPEC = new BigDecimal("110140");
    }
}

package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

    /**
     * Returns the first procEventoNFe whose retEvento/infEvento marks a cancellation. Returns null
     * when none does or there are no procEventoNFe children.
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
                        // tpEvento is compared as text with EventosNFe.CANCELAMENTO, i.e.
                        // "110111". When it differs or is absent, an xEvento containing
                        // "cancelamento" in any letter case still counts.
                        if (tpEventoElem != null && tpEventoElem.getValue().equals(EventosNFe.CANCELAMENTO.toString())) {
                            retEvento = procEventoNFeElem;
                            break;
                        } else {
                            Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
                            if (xEventoElem != null && xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
                                retEvento = procEventoNFeElem;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return retEvento;
    }

    public interface EventosNFe {
        BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        BigDecimal CANCELAMENTO = new BigDecimal("110111");
        BigDecimal EPEC = new BigDecimal("110140");
    }

    private boolean sincronizarDpec(DocumentoEletronico nfe) throws Exception {
        boolean isSend = false;

        if (nfe.numeroUnico != null) {
            PersistentLocalEntity entity = null;
            // A note missing from CabecalhoNota is skipped without error, and the method returns
            // false.
            try {
                entity =  this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nfe.numeroUnico});
                DynamicVO cabVO = (DynamicVO)entity.getValueObject();
                // Only notes with a DPEC registration time but no registration number yet are
                // queried.
                if (StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty((Object)cabVO.getProperty("NUMREGDPEC"))) {
                    consultaDPEC(nfe.numeroUnico);
                    // This reads the respostaServico field, not a local. consultaNotaDPECPorChave
                    // keeps its response in a local of the same name.
                    if (respostaServico.getElement() != null) {
                        Element retDPEC = respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
                        if (retDPEC != null) {
                            Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
                            if (infDPECRegEl != null) {
                                Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
                                String strDhRecbtoNota = "";
                                Timestamp dhRecbtoNota = null;
                                if (dhRegDPECEl != null) {
                                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                                }

                                Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
                                String nRegDPEC = "";
                                if (nRegDPECEl != null) {
                                    nRegDPEC = nRegDPECEl.getText();
                                }

                                if (StringUtils.isNotEmpty(nRegDPEC)) {
                                    isSend = true;
                                    this.marcarComoEnviadoDpec(entity, nfe.numeroUnico, dhRecbtoNota, nRegDPEC);
                                }
                            }
                        }
                    }
                }

                // This also runs when the note did not qualify for the query above or the response
                // held no register number. In that case NUMREGDPEC is cleared and DHREGDPEC is set
                // to the current time.
                if (!isSend) {
                    this.marcarComoEnviadoDpec(entity, nfe.numeroUnico, new Timestamp((new Date()).getTime()), (String)null);
                }
            } catch (FinderException ignored) {
            }
        }

        return isSend;
    }

    /**
     * Queries DPEC by access key using only the first company in empresas; an empty empresas makes
     * the iterator throw. The returned DadosDPEC keeps null fields for any element missing from
     * the response.
     */
    private DadosDPEC consultaNotaDPECPorChave(BigDecimal numeroUnico) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
        String chaveNFE = notaVO.asString("CHAVENFE");

        Empresa empresa = (Empresa) this.empresas.iterator().next();
        int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

        //Elemento consDPEC
        final Element consDpecEl = new Element("consDPEC");
        //Atributo consDPEC
        XMLUtils.setAttibuteValue(consDpecEl, "versao", NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));
        //Elemento tpAmb
        XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);

        XMLUtils.addContentElement(consDpecEl, "verAplic", versionId);

        //Elemento chNFe
        XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);

        // Called after all children are added, so every element carries the NFe namespace.
        XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

        Map<String, String> params = this.buildParams(empresa);
        params.put("uf", "DPEC");
        params.put("opcaoEnvio", String.valueOf(4));

        try {
            // If the parameter cannot be read, debug.xml.log is left out of params.
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception ignored) {
        }

        addCustomParams(params, codModDoc, empresa.versaoNFe);

        // This local shadows the respostaServico field, which stays untouched.
        NFeServiceReturn respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);

        DadosDPEC dadosDPEC = new DadosDPEC();
        if (respostaServico.getElement() != null) {
            Element retDPEC = respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
            if (retDPEC != null) {
                Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
                if (infDPECRegEl != null) {
                    Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
                    String strDhRecbtoNota = "";
                    if (dhRegDPECEl != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                        dadosDPEC.dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
                    if (nRegDPECEl != null) {
                        dadosDPEC.nRegDPEC = nRegDPECEl.getText();
                    }
                }
            }
        }
        return dadosDPEC;
    }

    /**
     * The write runs inside execWithTX on a session opened and closed in this method.
     */
    private void marcarComoEnviadoEpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, String nRegDPEC) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final DynamicVO cabVO = (DynamicVO) entity.getValueObject();

            if (dhRecbtoNota != null && !StringUtils.isEmpty(nRegDPEC)) {
                cabVO.setProperty("STATUSNFE", "S");
                cabVO.setProperty("NULOTENFE", null);
                cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            } else {
                cabVO.setProperty("NUMREGDPEC", null);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            }

            hnd.execWithTX((new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    entity.setValueObject((EntityVO) cabVO);
                }
            }));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Field rules match marcarComoEnviadoEpec, but here an explicit transaction is used. On any
     * failure it is rolled back and the exception rethrown; the session is closed either way.
     */
    private void marcarComoEnviadoDpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, String nRegDPEC) throws Exception {
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        try {
            hnd = JapeSession.open();
            tx = hnd.beginTransaction();
            final DynamicVO cabVO = (DynamicVO) entity.getValueObject();

            // STATUSNFE becomes "S" and NULOTENFE is cleared only when both a time and a register
            // number are given. Otherwise NUMREGDPEC is cleared and DHREGDPEC takes the time
            // passed in, possibly null.
            if (dhRecbtoNota != null && !StringUtils.isEmpty(nRegDPEC)) {
                cabVO.setProperty("STATUSNFE", "S");
                cabVO.setProperty("NULOTENFE", null);
                cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            } else {
                cabVO.setProperty("NUMREGDPEC", null);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            }

            entity.setValueObject((EntityVO) cabVO);
            tx.commit();
        } catch (Exception e) {
            if (tx != null){
                tx.rollback();
            }
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * indSinc is added only from version 502 on. Models 55 and 65 each use their own company flag;
     * any other model sends "0".
     */
    private void addIndicadorProcessamento(Element infNfe, int codModDoc, Empresa empresa) throws Exception {
        //Versao 5.02 ou superior
        if (ComercialUtils.getVersaoNFeEmpresa(codModDoc, empresa.versaoNFe) >= 502) {
            boolean ehEnvioSincrono = false;
            if (codModDoc == 55) {
                ehEnvioSincrono = empresa.envioSincronoNfe;
            } else if (codModDoc == 65) {
                ehEnvioSincrono = empresa.envioSincronoNfce;
            }
            XMLUtils.addContentElement(infNfe, "indSinc", ehEnvioSincrono ? "1" : "0");
        }
    }


    /**
     * Fields stay null when the DPEC response lacks the matching element.
     */
    private class DadosDPEC {
        private Timestamp dhRecbtoNota;
        private String nRegDPEC;

    }

    private class EventoEpecNFe extends EventoNFe {
        Map<String, String> param = null;

        public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {
            Element envEventoElem = new Element("envEvento");
            envEventoElem.setAttribute("versao", "1.00");
            Element idLoteElem = new Element("idLote");

            // One lot number is drawn per call and shared by every event in the loop below.
            BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
            idLoteElem.setText(String.valueOf(idLote));
            envEventoElem.addContent(idLoteElem);

            NFeServiceReturn nfeRet = null;
            Document xml = null;
            // envEventoElem is reused, so events accumulate: the first pass signs a lot with one
            // event, the second a lot with two, and so on. Only the last signed result is kept in
            // nfeRet, and it covers every event in xmlEpec under one idLote.
            for (Iterator<Element> ite = xmlEpec.iterator(); ite.hasNext(); ) {
                Element elemEvento = ite.next();
                envEventoElem.addContent(elemEvento);

                XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);

                // Detaching is required because a JDOM element that already belongs to a Document
                // cannot become the root of another one. From the second pass on, envEventoElem is
                // still the root of the previous iteration's document.
                xml = new Document((Element) envEventoElem.detach());
                String strXml = XMLUtils.documentToString(xml, "UTF-8");

                // Signing runs on this reparsed copy, so later changes to envEventoElem or
                // elemEvento do not reach the signed document.
                xml = XMLUtils.buildDocumentFromString(strXml);

                nfeRet = assinarXmlEvento(xml, param);
                // Each event must contain a chNFe element. Its text is looked up in notaPorChave
                // to find the note whose XMLENVEPEC is saved.
                Element chave = (Element) (XMLUtils.SimpleXPath.selectSingleNode(elemEvento, ".//chNFe"));

                if (notaPorChave.containsKey(chave.getText())) {
                    salvaXmlEnvioEpec(elemEvento, notaPorChave.get(chave.getText()));
                }
            }

            // Validation runs only when the model is not 65 and the company's UF is not in the
            // EPEC NFC-e list. Either condition alone skips it.
            if ((modeloDocumento.codigo != 65) && (!NFeUtils.getEmpresasUtilizamEpecNFCe().contains(empresa.uf))) {
                validarXmlEpec(nfeRet.getXmlSigned(), this.param);
            }

            // xmlEpec must hold at least one event; with none, nfeRet is still null here.
            return nfeRet.getXmlSigned().getRootElement();
        }

        /**
         * Uses the hnd field rather than a session opened here. The ArquivoNFe lookup runs outside
         * the transaction; only the XMLENVEPEC write runs inside it.
         */
        private void salvaXmlEnvioEpec(Element elemEvento, BigDecimal nuNota) throws Exception {
            if (elemEvento == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04935", new IllegalArgumentException(
                        "Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>."));
            }

            final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
            final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

            arquivoNFeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(elemEvento).toCharArray());

            hnd.execWithTX((new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                }
            }));
        }

        /**
         * A null retEvento is ignored; otherwise infEvento and chNFe must be present. Only notes
         * found in notaPorChave with a non-empty nProt are marked.
         */
        private void processaRetornoEpec(Element retEvento) throws Exception {
            if (retEvento != null) {
                Element infEvento = retEvento.getChild("infEvento", Constants.NAMESPACE);
                Element chave = infEvento.getChild("chNFe", Constants.NAMESPACE);
                if (notaPorChave.containsKey(chave.getText())) {
                    BigDecimal nuNota = notaPorChave.get(chave.getText());
                    //Atualizar os dados de "Autorizacao" da nota
                    PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE);
                    String strDhRecbtoNota = "";
                    Timestamp dhRecbtoNota = null;
                    if (dhRegEvento != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    //Elemento nProt
                    Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE);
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
         * texto must not be null. The event row is created already flagged PROCESSADO "S", with
         * the code from getCodigoEvento().
         */
        protected void buildNewSequenciaEventoEpecVO(BigDecimal idLote, String texto, BigDecimal numeroUnico) throws Exception {
            final DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
            newEventoNFeVO.setProperty("NULOTE", idLote);
            newEventoNFeVO.setProperty("NUNOTA", numeroUnico);
            newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
            newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
            newEventoNFeVO.setProperty("PROCESSADO", "S");
            hnd.execWithTX((new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
                }
            }));
        }

        private void processaRetorno(Element retEnvEventoElem) throws Exception {
            Element cStatElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat"));

            if (cStatElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04919", new Exception(
                        "Xml retornado para evento de " + getDescricaoEvento() + " não é válido. Não possui o retorno do status (<cStat>)."));
            }

            // parseInt throws NumberFormatException if cStat is not a plain integer.
            int statusRet = Integer.parseInt(cStatElem.getText());
            // Only lot status 128 lets processing continue. Any other value aborts with the
            // returned xMotivo, or "Sem motivo" when there is none.
            if (statusRet != 128) {
                Element xMotivoElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo"));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04920", new Exception(
                        String.format("Lote de evento para " + getDescricaoEvento() + " não processado. Status de retorno: %d, motivo: %s",
                                new Object[]{statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()})));
            }

            Element envEventoBase = (Element) retEnvEventoElem.detach();
            envEventoBase.removeChildren("retEvento");

            for (Iterator iterator = (XMLUtils.SimpleXPath.selectNodes(retEnvEventoElem, "retEvento")).iterator(); iterator.hasNext(); ) {
                Element retEvento = (Element) iterator.next();
                Element chave = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//chNFe"));

                if (retEvento == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04921",
                            new Exception("Xml retornado para evento de " + getDescricaoEvento() + " não é válido. Não possui o elemento (<retEvento>)."));
                }
                Element infRetornoElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//infEvento"));
                Element cStatProcEventElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat"));
                if (cStatProcEventElem == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04922",
                            new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));
                }
                int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
                Element xMotivoElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo"));
                String xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();
                // Runs before the save, so an exception from it keeps this return and all later
                // ones from being stored.
                verificaStatusRetorno(codStatusProcEvento, xMotivo, retEvento);
                if (notaPorChave.containsKey(chave.getText())) {
                    // envEventoBase is the same element on every pass, so each retEvento of the
                    // loop is appended to it. salvaXmlAutorizacaoEpec stores only the retEvento
                    // itself.
                    Element xmlLoteEnvio = (Element) envEventoBase.detach();
                    xmlLoteEnvio.addContent((Element) retEvento.detach());

                    salvaXmlAutorizacaoEpec(xmlLoteEnvio, retEvento, notaPorChave.get(chave.getText()));
                }
            }
        }

        /**
         * Opens its own session, and the ArquivoNFe lookup and the XMLPROTAUTEPEC write share one
         * transaction. The null check comes after the session is opened; the finally block still
         * closes it.
         */
        private void salvaXmlAutorizacaoEpec(Element envEventoElem, Element retEventoElem, BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                if ((envEventoElem == null) || (retEventoElem == null)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04936",
                            new IllegalArgumentException(
                                    "Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>."));
                }
                hnd.execWithTX((new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

                        arquivoNFeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(retEventoElem).toCharArray());
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                }));
            } finally {
                JapeSession.close(hnd);
            }
        }
    }
}

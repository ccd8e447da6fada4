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
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    /**
     * Base for sending one CTe event. enviar fills the fields, builds the eventoCTe XML, signs and
     * sends it through the subclass hooks, and records the return on the EventoCTe row and the XML
     * file record.
     */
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
         * The arguments in order are the event description, an integer status for %d, and the
         * reason.
         */
        protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.";

        protected abstract String getMsgErroEnvioSEFAZ();

        protected abstract Element getDetElemento() throws Exception;

        protected abstract BigDecimal getCodigoEvento();

        protected abstract void salvaXmlEnvio() throws Exception;

        protected abstract void salvaXmlAutorizacao() throws Exception;

        protected abstract DynamicVO getEventoCTeVO() throws Exception;

        protected abstract String getDescricaoEvento();

        protected abstract NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> params) throws Exception;

        protected abstract NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> params) throws Exception;

        protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

        protected abstract void determinaOpcaoServicoEnvio(int codigo, String motivo) throws Exception;

        protected abstract void verificaStatusRetorno(int codStatus, String motivo) throws Exception;

        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            Element eventoCTeElem = new Element("eventoCTe");
            eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
            Element infEventoElem = new Element("infEvento");
            eventoCTeElem.addContent(infEventoElem);
            StringBuilder idBuf = new StringBuilder();
            // a versao 4.00 usa tres posicoes para a sequencia do evento
            if ("4.00".equals(CTeUtils.getVersaoTag(empresa.versaoCTe).toString())) {
                // The Id is "ID" + event code + access key + zero-padded sequence. Sequence 7 ends
                // in "007" under 4.00 and in "07" otherwise.
                idBuf
                        .append("ID")
                        .append(getCodigoEvento())
                        .append(chaveCte)
                        .append(StringUtils.stringZero(sequenciaEnvio, 3));
            } else {
                idBuf
                        .append("ID")
                        .append(getCodigoEvento())
                        .append(chaveCte)
                        .append(StringUtils.stringZero(sequenciaEnvio, 2));
            }

            infEventoElem.setAttribute("Id", idBuf.toString());

            XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCte);
            // The event time is taken for the company's UF under a "cte_" key. From version 3 on,
            // the UTC offset is appended, e.g. "...T10:15:00" becomes "...T10:15:00-03:00".
            Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
            String data = null;
            SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            data = formatDhEventoFormat.format(dhEvento);
            if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe))
                data += NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
            XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
            Element detEventoElem = getDetElemento();
            infEventoElem.addContent(detEventoElem);

            // This is applied last so that the det element added above also gets the CTe
            // namespace.
            XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);
            return eventoCTeElem;
        }

        /**
         * Same as buildNewSequenciaEventoVO, but keyed by the given number instead of nuNota.
         * SEQEVE is not set here.
         */
        protected DynamicVO buildNewSequenciaEventoEpecVO(final BigDecimal numeroUnico) throws Exception {
            final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", numeroUnico);
            newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    dwfFacade.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });
            return newEventoCTeVO;
        }

        protected void criarNovoAcompanhamento(final String ocorrencia) throws Exception {
            DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", nuNota);
            acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            // ocorrencia must not be null. Both inserts run in one transaction block, so the event
            // tracking and the note tracking are written together.
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                    ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
                }
            });
        }

        protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
            Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            xmlRet = retEnvEventoElem;

            Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
            // A missing cStat is an error. A non-numeric cStat fails in the BigDecimal conversion
            // below.
            if (cStatProcEventElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992",
                        new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));

            codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

            Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
            xMotivo = (xMotivoElem == null) ? "Sem motivo" : xMotivoElem.getText();

            Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
            if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Only the yyyy-MM-dd'T'HH:mm:ss prefix is parsed. A trailing offset is not read,
                // and the time is taken in the JVM default zone.
                dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
            }

            Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
            if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                nroRecibo = nProtElement.getText();
            }

            // 135: evento registrado e vinculado ao CTe
            if (codStatusProcEvento.intValue() != 135) {
                switch (codStatusProcEvento.intValue()) {
                    case 634:
                    case 635:
                    case 637:
                        // The time zone is updated before verificaStatusRetorno, so the update is
                        // kept even when that check throws.
                        atualizarTimeZoneByUf(infRetornoElem);
                        break;
                    default:
                        break;
                }
                verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);
            }

            atualizaInformacoesEvento();

            salvaXmlAutorizacao();

            return codStatusProcEvento;
        }

        protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
            Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
            Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");
            if (dhRegEventoElement != null && cOrgaoElement != null) {
                // cOrgao is read as a numeric UF code. Surrounding spaces are trimmed, and any
                // other text makes the conversion throw.
                int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
                NfeTimeZone.getInstance().updateUfTimeZone(Estado.getSiglaEstado(codigoUf), dhRegEventoElement.getText());
            }
        }

        protected void salvaXmlEnvio(final String propertyName) throws Exception{
            // Nothing is saved when no sent element is held.
            if (cteElement != null) {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        try {
                            PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey(
                                    getInstanceNameArquivosXML(), new Object[]{nuNota});
                            DynamicVO cteVO = (DynamicVO) entity.getValueObject();
                            char[] xml = XMLUtils.elementToString(cteElement).toCharArray();
                            cteVO.setProperty(propertyName, xml);
                            entity.setValueObject((EntityVO) cteVO);
                        } catch (FinderException e) {
                            throw (Exception) SKError
                                    .registry(
                                            TSLevel.ERROR,
                                            "CORE_E03993",
                                            new Exception("Não foi possível encontrar o registro de arquivos de XML para o CTe com número único "
                                                    + nuNota + "."));
                        }
                    }
                });
            }
        }

        protected void atualizaInformacoesEvento() throws Exception{
            final DynamicVO eventoVO = getEventoCTeVO();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // A null event VO makes this block do nothing.
                    if (eventoVO != null) {
                        PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[]{
                                eventoVO.asBigDecimal("NUNOTA"),
                                eventoVO.asBigDecimal("CODEVE"),
                                eventoVO.asBigDecimal("SEQEVE")
                        });
                        setXmlEnvioRetorno(eventoVO, "XML");
                        eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                        // Blank or absent values are skipped, so fields already stored are not
                        // cleared when the return omits them.
                        if (StringUtils.getEmptyAsNull(getDescricaoEvento()) != null) {
                            eventoVO.setProperty("DESCEVE", getDescricaoEvento());
                        }
                        if (StringUtils.getEmptyAsNull(justificativa) != null) {
                            eventoVO.setProperty("JUSTEVE", justificativa);
                        }
                        if (dhRecibo != null) {
                            eventoVO.setProperty("DHRECIBO", dhRecibo);
                        }
                        if (nroRecibo != null) {
                            eventoVO.setProperty("NRORECIBO", nroRecibo);
                        }
                        if (codStatusProcEvento != null) {
                            eventoVO.setProperty("CODSTATUS", codStatusProcEvento);
                        }
                        eventoEntity.setValueObject((EntityVO) eventoVO);
                    }
                }
            });
        }

        protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", nuNota);
            newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });

            return newEventoCTeVO;
        }

        protected void salvaXmlAutorizacao(final String propertyNamePROTCANC, final String propertyNameENVCLI) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    // A missing XML file record surfaces here as the finder's exception, unlike
                    // salvaXmlEnvio, which maps it to CORE_E03993.
                    PersistentLocalEntity cteEntity = dwfEntityFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nuNota);
                    DynamicVO cteVO = (DynamicVO) cteEntity.getValueObject();
                    if (xmlRet != null) {
                        char[] xml = XMLUtils.elementToString(xmlRet).toCharArray();
                        cteVO.setProperty(propertyNamePROTCANC, xml);
                    }
                    setXmlEnvioRetorno(cteVO, propertyNameENVCLI);
                    cteEntity.setValueObject((EntityVO) cteVO);
                }

            });
        }

        /**
         * detach() moves both elements into the new procEventoCTe wrapper. processaRetorno reaches
         * this twice, once through atualizaInformacoesEvento and once through salvaXmlAutorizacao.
         * The second call takes the elements out of the first wrapper, so both saved copies hold
         * the same content.
         */
        protected void setXmlEnvioRetorno(DynamicVO vo, String propertyName) throws Exception {
            if (cteElement != null && xmlRet != null) {
                Element procEventoNFeElem = new Element("procEventoCTe");
                procEventoNFeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
                procEventoNFeElem.addContent(cteElement.detach());
                procEventoNFeElem.addContent(xmlRet.detach());
                Document docEnvCli = new Document(procEventoNFeElem);
                vo.setProperty(propertyName, XMLUtils.documentToString(docEnvCli, "UTF-8").toCharArray());
            }
        }

        public void enviar(final BigDecimal nuNota) throws Exception {
            try {
                hnd = JapeSession.open();

                final DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
                empresa = new Empresa(empresaVo);
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                this.nuNota = nuNota;
                chaveCte = cabVo.asString("CHAVECTE");

                protocoloCTe = cabVo.asString("NUMPROTOCCTE");
                // The event row is inserted first because its SEQEVE becomes nSeqEvento and the
                // suffix of the event Id. The insert comes after the environment check, so a
                // rejection there inserts no row.
                DynamicVO eventoCTeVO = buildNewSequenciaEventoVO();
                BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
                Element eventoElem = gerarXmlEnvioEvento(seqEvento);

                opcaoEnvio = "1";// opção default

                Map<String, String> param = buildParams(empresa);
                param.put("opcaoEnvio", opcaoEnvio);
                param.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

                // Detaching makes the event element the root of a new document. The text round
                // trip then hands the signer a freshly parsed document instead of the built
                // element tree.
                Document xml = new Document((Element) eventoElem.detach());

                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                // Keep this before assinarXmlEvento so the signing call sees this company's CNPJ.
                AssinadorNFe.setCurrent(empresa.cgc);
                NFeServiceReturn cteRet = assinarXmlEvento(xml, param);
                // A null return leaves the document unsigned and "xmlAssinado" at "false".
                if (cteRet != null) {
                    param.put("xmlAssinado", "true");
                    xml = cteRet.getXmlSigned();
                }

                BigDecimal codStatus;
                try {
                    cteRet = cteRecepcaoEvento(xml, param);
                    codStatus = null;
                } catch (Exception e) {
                    // A null exception message is recorded as "Erro interno." without the event
                    // description.
                    String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento()
                            + ": " + e.getMessage();
                    adicionaAcompanhamento(ocorrencia);
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994",
                            new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                try {
                    // An element set through setCteElement takes precedence over the signed
                    // document that was sent.
                    if (cteElement == null) {
                        cteElement = xml.detachRootElement();
                    }
                    // processaRetorno can throw through verificaStatusRetorno. The message goes to
                    // the tracking log and is rethrown as EventNfeException, so the status update
                    // below is never reached. The EventoCTe row inserted earlier was written in
                    // its own transaction block and remains without CODSTATUS.
                    codStatus = processaRetorno(cteRet.getElement());

                    salvaXmlEnvio();
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994",
                            new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                // The lookup uses the same key as the row created above: nuNota, event code and
                // the sequence read back from it.
                final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[]{
                        nuNota,
                        getCodigoEvento(),
                        seqEvento
                });
                DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
                vo.setProperty("CODSTATUS", codStatus);

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistentEventVo.setValueObject((EntityVO) vo);
                    }
                });
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                // The session is closed on every path, including failures wrapped by
                // MGEModelException.throwMe.
                JapeSession.close(hnd);
            }
        }

        private Map<String, String> buildParams(Empresa empresa) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("xmlAssinado", "false");
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambienteCTe);
            params.put("opcaoEnvio", "1");
            // A failure reading the parameter is ignored and leaves "debug.xml.log" unset.
            try {
                params.put("debug.xml.log",
                        String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
            } catch (Exception localException) {
            }
            return params;
        }

        public void setCteElement(Element cteElement) {
            this.cteElement = cteElement;
        }
    }

}

package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;

import meldaria.crypt.Base64;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    public interface EventosCTe {
        public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
        public static final BigDecimal EPEC = new BigDecimal("110113");
        public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
        public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
        public static final BigDecimal COMPROVANTE_ENTREGA = new BigDecimal("110180");
        public static final BigDecimal CANCELAMENTO_COMP_ENTREGA = new BigDecimal("110181");
        public static final BigDecimal INSUCESSO_ENTREGA_CTE = new BigDecimal("110190");
        public static final BigDecimal CANCELAMENTO_INSUCESSO_ENTREGA_CTE = new BigDecimal("110191");

    }

    /**
     * Builds, signs and sends the delivery-failure event for one CT-e note. Its rows in EventoCTe
     * are keyed by NUNOTA, CODEVE and SEQEVE.
     */
    public class EventoInsucessoEntregaCTe extends EventoCTe {

        private static final String DESCRICAO_EVENTO = "Insucesso na Entrega do CT-e";

        private static final int CODMODDOC = 57;
        private String nProt;
        private Date dhTentativaEntrega;
        private String nTentativa;
        private String tpMotivo;
        private String xJustMotivo;
        private Date dhHashTentativaEntrega;
        private FileItem arquivoTentativaEntregaEntrega;
        private String tipoCte;
        private java.util.Set<String> chavesNFe;

        /**
         * Keys missing from params leave the field null. A value of the wrong type fails the cast
         * here, before anything is sent.
         */
        EventoInsucessoEntregaCTe(final BigDecimal nuNota, final Map<String, Object> params) {
            super();

            this.nuNota = nuNota;
            this.nProt = (String) params.get("nProt");
            this.dhTentativaEntrega = (Date) params.get("dhTentativaEntrega");
            this.nTentativa = (String) params.get("nTentativa");
            this.tpMotivo = (String) params.get("tpMotivo");
            this.xJustMotivo = (String) params.get("xJustMotivo");
            this.dhHashTentativaEntrega = (Date) params.get("dhHashTentativaEntrega");
            this.arquivoTentativaEntregaEntrega = (FileItem) params.get("arquivoTentativaEntregaEntrega");
            this.tipoCte = (String) params.get("tipoCte");
            this.chavesNFe = (java.util.Set<String>) params.get("chavesNFe");

        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de geração de CE. O Evento de geração de Insucesso de Entrega de CT-e só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
        }

        // Reuses the latest event still without receipt; otherwise creates the next sequence of the event.
        @Override
        protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            // A sequence is reused when the latest row for this note and event has no receipt yet.
            // This lets a resend update that row instead of opening a new sequence.
            final FinderWrapper finderEventoInsucessoEntSemProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");
            finderEventoInsucessoEntSemProt.setFinderArguments(new Object[]{this.nuNota,EventosCTe.INSUCESSO_ENTREGA_CTE,nuNota,EventosCTe.INSUCESSO_ENTREGA_CTE});

            Collection<DynamicVO> eventoCteCol = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoInsucessoEntSemProt);
            if(!eventoCteCol.isEmpty()){
                DynamicVO eventoCteVO = eventoCteCol.iterator().next();

                return eventoCteVO;
            }
            // Otherwise the new row continues after the latest receipted sequence. For example, a
            // receipted SEQEVE 2 gives a new row with SEQEVE 3. When no row exists at all, SEQEVE
            // keeps the default of the value object.
            final FinderWrapper finderEventoInsucessoEntComProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NOT NULL");
            finderEventoInsucessoEntComProt.setFinderArguments(new Object[]{this.nuNota, getCodigoEvento(), nuNota,getCodigoEvento()});
            finderEventoInsucessoEntComProt.setIgnoreEntityCriteria(true);

            Collection<DynamicVO> eventoCteColComProt = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoInsucessoEntComProt);
            final DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");

            newEventoCTeVO.setProperty("NUNOTA", this.nuNota);
            newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
            if (!eventoCteColComProt.isEmpty()) {
                final DynamicVO eventoCte = eventoCteColComProt.iterator().next();
                newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
            }
            // The new row is inserted in its own transaction before being returned, so it exists
            // even if sending fails later.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });

            return newEventoCTeVO;
        }

        @Override
        protected Element getDetElemento() throws Exception {
            final Element detEventoElem = new Element("detEvento");
            detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

            final Element evIECTeElem = new Element("evIECTe");
            String data = null;
            String timeZoneByUf = "";
            SimpleDateFormat formatDhEntregaFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


            // dhTentativaEntrega must not be null, because SimpleDateFormat throws on a null date.
            // The UF time zone suffix is added only for CT-e version 3 or above; otherwise
            // timeZoneByUf stays empty.
            data = formatDhEntregaFormat.format(dhTentativaEntrega);

            if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
                timeZoneByUf = NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
            }

            data = data + timeZoneByUf;

            XMLUtils.addContentElement(evIECTeElem, "descEvento", DESCRICAO_EVENTO);
            XMLUtils.addContentElement(evIECTeElem, "nProt", this.protocoloCTe);
            XMLUtils.addContentElement(evIECTeElem, "dhTentativaEntrega", data);
            if (StringUtils.isNotEmpty(nTentativa)) {
                XMLUtils.addContentElement(evIECTeElem, "nTentativa", StringUtils.stringZero(nTentativa, 3));
            }
            XMLUtils.addContentElement(evIECTeElem, "tpMotivo", tpMotivo);
            if (StringUtils.isNotEmpty(this.xJustMotivo)) {
                XMLUtils.addContentElement(evIECTeElem, "xJustMotivo", this.xJustMotivo);
            }

            // The hash is SHA-1 over the CT-e key followed by the Base64 text of the uploaded
            // file, using the platform default charset. The 20-byte digest comes out as 28 Base64
            // characters. The file must be present here, or this call fails before anything is
            // sent.
            XMLUtils.addContentElement(evIECTeElem, "hashTentativaEntrega", this.geraHashTentativaEntrega());

            // dhHashTentativaEntrega is also required. It takes the same suffix as the attempt
            // date.
            String dhHashTentEntrega = formatDhEntregaFormat.format(dhHashTentativaEntrega);

            if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
                dhHashTentEntrega = dhHashTentEntrega + timeZoneByUf;
            }

            XMLUtils.addContentElement(evIECTeElem, "dhHashTentativaEntrega", dhHashTentEntrega);


            // One infEntrega is written per NF-e key, and only when tipoCte is "N". The keys come
            // from a HashSet, so duplicates are already gone and their order is not fixed.
            if ("N".equals(this.tipoCte) && this.chavesNFe!= null) {
                for (String chaveNFe : chavesNFe) {
                    Element infEntregaElem = new Element("infEntrega");
                    XMLUtils.addContentElement(infEntregaElem, "chNFe", chaveNFe);
                    evIECTeElem.addContent(infEntregaElem);
                }
            }

            // This runs after every child is attached, so that infEntrega and its chNFe children
            // also receive the CT-e namespace.
            XMLUtils.setNamespaceRecursively(evIECTeElem, ConstantsCTe.NAMESPACE_CTE);

            detEventoElem.addContent(evIECTeElem);
            return detEventoElem;
        }

        private String geraHashTentativaEntrega() throws Exception {
            String csrtChave = this.chaveCte + Base64.encodeBytes(this.arquivoTentativaEntregaEntrega.get());
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(csrtChave.getBytes());
            byte[] base64 = md.digest();
            return Base64.encodeBytes(base64);
        }

        @Override
        protected BigDecimal getCodigoEvento() {
            return EventosCTe.INSUCESSO_ENTREGA_CTE;
        }

        @Override
        protected void atualizaInformacoesEvento() throws Exception {
            final DynamicVO eventoVO = getEventoCTeVO();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // Optional fields are overwritten only when they have a value, so a retry
                    // without a receipt keeps what the row already had.
                    if (eventoVO != null) {
                        final PersistentLocalEntity eventoEntity = ServicosCTeHelper.this.dwfFacade
                                .findEntityByPrimaryKey("EventoCTe", new Object[]{eventoVO.asBigDecimal("NUNOTA"), eventoVO.asBigDecimal("CODEVE"), eventoVO.asBigDecimal("SEQEVE")});
                        setXmlEnvioRetorno(eventoVO, "XML");

                        eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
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

                        if (arquivoTentativaEntregaEntrega != null) {
                            eventoVO.setProperty("ARQUIVO", arquivoTentativaEntregaEntrega.get());
                        }

                        eventoEntity.setValueObject((EntityVO) eventoVO);
                    }
                }
            });
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {

        }

        @Override
        protected void salvaXmlAutorizacao() throws Exception {

        }

        @Override
        protected DynamicVO getEventoCTeVO() throws Exception {
            // This returns the latest sequence whether or not it has a receipt. Only when the note
            // has no row for this event does it build and persist a new one.
            final FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");
            finderEventoCompEntrega.setFinderArguments(new Object[]{this.nuNota, getCodigoEvento(),this.nuNota,getCodigoEvento()});
            final Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);
            if (eventosCTEVO.isEmpty()) {
                return buildNewSequenciaEventoVO();
            }
            return eventosCTEVO.iterator().next();
        }

        @Override
        protected String getDescricaoEvento() {
            return DESCRICAO_EVENTO;
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(final Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(final Document xml, final Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {
            // The event log row and the note follow-up are created in the same transaction, so
            // either both are saved or neither is.
            final DynamicVO acompEventoVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", nuNota);
            acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                    ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
                }
            });
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
            //Evento de Insucesso de Entrega não possui método de contingência desenvolvido.
        }

        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
            // Every call throws, wrapping the SEFAZ reason in CORE_E04009.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
        }


    }


    /**
     * The notes are processed one at a time. chavesNFe and tipoCte are written into the caller's
     * params map and overwritten for each note, so the map ends up holding the last note's values.
     * An exception on one note ends the loop, and the notes after it are not processed.
     */
    public void gerarInsucessoEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas, Map<String, Object> params) throws Exception {
        // The shared field is reset before opening, so the finally block closes only the session
        // opened by this call.
        japeSession = null;
        try {
            japeSession = JapeSession.open();
            for (final BigDecimal nunota : lisNotasSelecionadas) {
                final PersistentLocalEntity persistentEventVo = this.dwfFacade
                        .findEntityByPrimaryKey("CabecalhoNota", new Object[]{nunota});

                final DynamicVO notaVO = (DynamicVO) persistentEventVo.getValueObject();
                Collection<?> nfesCTe = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{nunota}));
                final java.util.Set<String> chavesNFe = new java.util.HashSet<String>();
                String nroProtocolo = "";
                Iterator<?> ite = nfesCTe.iterator();
                while (ite.hasNext()) {
                    DynamicVO nctVO = (DynamicVO) ite.next();
                    chavesNFe.add(nctVO.asString("CHAVENFE"));
                }

                params.put("chavesNFe", chavesNFe);
                // A "N" here is what makes the event list the NF-e keys in infEntrega.
                params.put("tipoCte", notaVO.asString("TipoOperacao.TIPOCTE"));

                EventoInsucessoEntregaCTe geraInsucessoEntregaCTe = new EventoInsucessoEntregaCTe(nunota, params);
                geraInsucessoEntregaCTe.enviar(nunota);
                // Whatever enviar left in nroRecibo is stored on the note, including null.
                nroProtocolo = geraInsucessoEntregaCTe.nroRecibo;
                notaVO.setProperty("NUMPROTOCINCTE", nroProtocolo);

                // The protocol number is saved on the note in a transaction of its own, after the
                // event has been sent.
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistentEventVo.setValueObject((EntityVO) notaVO);
                    }
                });
            }
        } finally {
            JapeSession.close(japeSession);

        }
    }

}

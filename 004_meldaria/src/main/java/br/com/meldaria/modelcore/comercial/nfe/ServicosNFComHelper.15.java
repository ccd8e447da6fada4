package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.nfcom.SituacaoNFCom;
import br.com.meldaria.modelcore.comercial.nfcom.TipoEmissaoNFCom;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.nfe.command.NFeWebServiceManager;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

    /**
     * When false, both printDebug overloads do nothing.
     */
    private boolean paramPrintDebug;

    /**
     * Responsável por validar o limite de rejições atingido para o consumo indevido
     * @param rejeicaoNfeVO
     * @param configuracaoPrevencaoUsoIndevido
     * @param xml
     * @param numeroUnico
     * @param habilitaClientEvent
     * @throws Exception
     */
    private void validaLimiteRejeicoesConsumoIndevido(DynamicVO rejeicaoNfeVO, NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido configuracaoPrevencaoUsoIndevido, Element xml, BigDecimal numeroUnico, boolean habilitaClientEvent) throws Exception {
        ServiceContext currentContext = ServiceContext.getCurrent();

        boolean limiteDeRejeicoesAlcancado = false;
        String msg = "";
        // A null configuration or a maximum of 0 turns the limit off. Example: with a maximum of
        // 3, the third stored rejection blocks the service.
        if (configuracaoPrevencaoUsoIndevido != null && configuracaoPrevencaoUsoIndevido.getMaxRejeicoesRepetidasPorDocumento() != 0 && rejeicaoNfeVO.asBigDecimal("QTDREJEICOES").intValue() >= configuracaoPrevencaoUsoIndevido.getMaxRejeicoesRepetidasPorDocumento()){
            msg = "O serviço não será finalizado pois o limite de rejeições foi alcançado. Foram %d repetições da rejeição %d para o mesmo xml dessa NF-e.";
            limiteDeRejeicoesAlcancado = true;
        } else {
            msg = "Não houve alterações nessa nota e ";
            if (rejeicaoNfeVO.asBigDecimal("QTDREJEICOES").intValue() > 1){
                msg += "foram encontradas %d Rejeições ";
            } else {
                msg += "foi encontrada %d Rejeição ";
            }
            msg += "de código %d para essa mesma NF-e.";
        }

        // Both message templates take the count first and the rejection code second, so the two %d
        // must stay in that order.
        msg = String.format(msg, rejeicaoNfeVO.asBigDecimal("QTDREJEICOES").intValue(), rejeicaoNfeVO.asBigDecimal("CODREJEICAO").intValue());

        // In interactive use, an error below the limit sends a confirmation event and cancels the
        // service so the client can ask the user. At the limit it fails with a plain exception.
        // Without client events the message becomes a warning for the note, and a later warning
        // for the same note replaces it.
        if (habilitaClientEvent) {
            if (!limiteDeRejeicoesAlcancado){
                msg += " Deseja continuar mesmo assim?";
                Element msgElement = new Element("confirmationMsg");
                msgElement.setText(msg);
                currentContext.addClientEvent("br.com.meldaria.mgecom.gera.lote.xmlRejeitado", msgElement);
                throw new ServiceCanceledException();
            } else {
                throw new Exception(msg);
            }
        } else {
            relatorioServicos.avisos.put(numeroUnico, msg);
        }
    }

    /**
     * Responsável por remover tags que podem modificar o hash do XML, e atrapalhar a validação pela hash
     *
     * @param xmlRejeitado
     */
    private void removerTagsMutaveis(Element xmlRejeitado) {
        // These two calls remove only direct children of the root. The lookups below catch the
        // same fields deeper in the tree.
        XMLUtils.removeChildIgnoringNameSpace(xmlRejeitado, "dhEmi");
        XMLUtils.removeChildIgnoringNameSpace(xmlRejeitado, "Signature");
        Element dhEmiElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//dhEmi");
        if (dhEmiElement != null) {
            Element parent = dhEmiElement.getParentElement();
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhSaiEnt");
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhEmi");
        }

        Element dhEventoElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//dhEvento");
        if (dhEventoElement != null) {
            Element parent = dhEventoElement.getParentElement();
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhEvento");
        }

        Element dhContElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//dhCont");
        if (dhContElement != null) {
            Element parent = dhContElement.getParentElement();
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhCont");
        }

        Element infEventoElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//infEvento");
        if (infEventoElement != null) {

            // The namespace is cleared on the whole tree before the event fields are edited, so
            // the hash does not depend on namespace declarations.
            XMLUtils.setNamespaceRecursively(xmlRejeitado, Namespace.getNamespace("", ""));

            // Only the first 43 characters of the event Id are kept for the hash. An Id shorter
            // than 43 characters makes substring throw StringIndexOutOfBoundsException.
            XMLUtils.setAttibuteValue(infEventoElement, "Id", XMLUtils.getAttributeAsString(infEventoElement, "Id").substring(0, 43));

            Element chNFeElement = XMLUtils.SimpleXPath.selectSingleNode(infEventoElement, ".//chNFCom");
            if (chNFeElement != null) {
                // The key text is cut to its first 35 characters, so anything after that does not
                // affect the hash. Shorter content throws StringIndexOutOfBoundsException.
                XMLUtils.setText(chNFeElement, XMLUtils.getContentAsString(chNFeElement).substring(0, 35));
            }
        }
    }

    /**
     * Registra a rejeição da nota na RejeicaoNfe: se já existir um registro para a nota e o código de rejeição,
     * incrementa a quantidade de rejeições; senão insere um novo registro com o hash do xml
     *
     * @param xml
     * @param numeroUnico
     * @param codigoRejeicao
     * @throws Exception
     */
    private void salvaRejeicaoNFCom(final Element xml, final BigDecimal numeroUnico, final int codigoRejeicao) throws Exception {
        JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                // Normalization works on a clone, so the caller's xml keeps its dhEmi, Signature
                // and other removed fields.
                Element xmlRegeitadoCopia = (Element) xml.clone();
                removerTagsMutaveis(xmlRegeitadoCopia);
                String hashRejeicao = NFeUtils.gerarHashXml(xmlRegeitadoCopia);

                DynamicVO rejeicaoNfeVO = null;
                try {
                    // The rejection record is keyed by (NUNOTA, CODREJEICAO). For an existing
                    // record only the count goes up, and the stored hash stays the one from the
                    // first rejection.
                    PersistentLocalEntity rejeicaoNfeEntity = dwfFacade.findEntityByPrimaryKey("RejeicaoNfe", new Object[]{numeroUnico, BigDecimal.valueOf(codigoRejeicao)});
                    rejeicaoNfeVO = (DynamicVO) rejeicaoNfeEntity.getValueObject();
                    // A null QTDREJEICOES counts as zero, so the first increment gives 1.
                    rejeicaoNfeVO.setProperty("QTDREJEICOES", rejeicaoNfeVO.asBigDecimalOrZero("QTDREJEICOES").add(BigDecimal.ONE));
                    rejeicaoNfeEntity.setValueObject((EntityVO) rejeicaoNfeVO);
                } catch (FinderException f) {
                    // A FinderException means no record yet exists for this note and code. A new
                    // one starts with count 1 and the hash of this xml.
                    rejeicaoNfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RejeicaoNfe");
                    rejeicaoNfeVO.setProperty("NUNOTA", numeroUnico);
                    rejeicaoNfeVO.setProperty("CODREJEICAO", BigDecimal.valueOf(codigoRejeicao));
                    rejeicaoNfeVO.setProperty("HASHUTLREJEICAO", hashRejeicao);
                    rejeicaoNfeVO.setProperty("QTDREJEICOES", BigDecimal.ONE);
                    dwfFacade.createEntity("RejeicaoNfe", (EntityVO) rejeicaoNfeVO);
                }
            }
        });
    }

    /**
     * Verifica se ha algum financeiro baixado da NFCom, e o estorna
     *
     * @param cabVO
     * @throws Exception
     */
    public static void estornaFinanceiroBaixadoDaNota(final DynamicVO cabVO) throws Exception {
        JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                EstornoHelper helper = new EstornoHelper(dwfFacade);

                DynamicVO financeiroVO = null;
                Collection<PersistentLocalEntity> financeirosEntities = CentralFinanceiro.getFinanceirosNota(cabVO);
                if (!financeirosEntities.isEmpty()) {
                    Iterator<PersistentLocalEntity> itFinanceiros = financeirosEntities.iterator();
                    // The logger is created only when the note has titles. Its sub ID is the
                    // note's NUNOTA.
                    ProcessLoggerHelper.createLoggerOnSession("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO");
                    ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", cabVO.asBigDecimal("NUNOTA").toString());

                    while (itFinanceiros.hasNext()) {
                        financeiroVO = (DynamicVO) itFinanceiros.next().getValueObject();
                        // Only titles with a settlement date (DHBAIXA) are reversed. Open titles
                        // are left alone.
                        if ((financeiroVO != null) && (financeiroVO.asTimestamp("DHBAIXA") != null)) {
                            BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");
                            // A failed reversal is logged and the loop goes on to the next title,
                            // so one failure does not stop the others.
                            try {
                                AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
                                EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
                                params.setNuFin(nuFin);

                                helper.estornarTitulo(authInfo, dwfFacade, dwfFacade.getJdbcWrapper(), params);

                                // The caller's cabVO is written over the stored header, so any
                                // other changed fields in cabVO are saved along with TROCO = 0.
                                PersistentLocalEntity cabVOEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
                                cabVO.setProperty("TROCO", BigDecimal.ZERO);
                                cabVOEntity.setValueObject((EntityVO) cabVO);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", "Não foi possível efetuar o estorno do(s) título(s). ");
                            }
                            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", "O financeiro criado foi estornado devido a rejeição da nota.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Busca no XML o troco gerado para a NFCom
     */
    private BigDecimal getTrocoXML(Element nfComXml) throws Exception {
        Element infNFCom = nfComXml.getChild("infNFCom", Constants.NAMESPACE_NFCOM);
        Element trocoElem = XMLUtils.SimpleXPath.selectSingleNode(infNFCom, ".//pag/vTroco");
        // A missing vTroco, or text that cannot be parsed, gives zero change.
        if (trocoElem == null) {
            return BigDecimal.ZERO;
        }
        String trocoStr = trocoElem.getText();
        return BigDecimalUtil.strToBigDecimalDef(trocoStr, BigDecimal.ZERO);
    }

    public static class InutilizaNFCom {
        BigDecimal codEmp;
        BigDecimal nuFin;
        BigDecimal nuIni;
        String justificativa;
        String modelo;
        String serieNota;
        Timestamp dataMov;

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public Timestamp getDataMov() {
            return dataMov;
        }

        public String getJustificativa() {
            return justificativa;
        }

        public String getModelo() {
            return modelo;
        }

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public BigDecimal getNuIni() {
            return nuIni;
        }

        public String getSerieNota() {
            return serieNota;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setDataMov(Timestamp dataMov) {
            this.dataMov = dataMov;
        }

        public void setJustificativa(String justificativa) {
            this.justificativa = justificativa;
        }

        public void setModelo(String modelo) {
            this.modelo = modelo;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public void setNuIni(BigDecimal nuIni) {
            this.nuIni = nuIni;
        }

        public void setSerieNota(String serieNota) {
            this.serieNota = serieNota;
        }
    }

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
     * This is an immutable pair of a note number and its error message.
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
     * This does nothing unless paramPrintDebug is set, and it never throws.
     */
    private void printDebug(String mensagem) {
        try {
            if (paramPrintDebug) {
                LogIdUtils.addStack("SERVICOSNFCOMHELPER");
                LogIdUtils.addLog("SERVICOSNFCOMHELPER", mensagem, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * %S upper-cases every value, including the whole xml. A null xml prints as NULL, and any
     * exception is printed instead of being thrown.
     */
    private void printDebug(DocumentoEletronico docEletronico) {
        try {
            if (paramPrintDebug && docEletronico != null) {
                ChaveNFCom chaveNFe = (ChaveNFCom) docEletronico.chave;
                String chave = "";
                BigDecimal numnota = BigDecimal.ZERO;
                String xml = docEletronico.xml != null ? XMLUtils.elementToString(docEletronico.xml) : null;

                if (chaveNFe != null) {
                    chave = chaveNFe.getChave();
                    numnota = chaveNFe.getNumeroNota();
                }
                String mensagem = String.format("numeroUnico: %S, chave: %S, numeroLote: %S, status: %S, numnota: %S, xml: [%S]", docEletronico.numeroUnico, chave, docEletronico.numeroLote, docEletronico.status, numnota, xml);
                LogIdUtils.addStack("SERVICOSNFCOMHELPER");
                LogIdUtils.addLog("SERVICOSNFCOMHELPER", mensagem, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encontra a nota referente a origem da substituição
     *
     * @param nuNota
     * @param dwfFacade
     * @throws Exception
     */
    public static PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        // This matches the header whose NUNOTA is the NUNOTAORIG of a TGFVAR row for the given
        // note. Only the first match is returned, and null means there is no origin.
        Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = this.NUNOTA)", new Object[]{nuNota}));
        if (!notasOrigem.isEmpty()) {
            return (PersistentLocalEntity) notasOrigem.iterator().next();
        }
        return null;
    }

    /**
     * Ajusta a situação da nota substituída para SUBSTITUIDO
     *
     * @param notaVO
     * @throws Exception
     */
    private void ajustaSituacaoNFComOrigem(DynamicVO notaVO) throws Exception {
        // Only notes whose operation type is substitution touch their origin note.
        if (TipoEmissaoNFCom.SUBSTITUICAO.isTipoEmissao(notaVO.asString("TipoOperacao.TIPOEMISSAONFCOM"))) {
            // The lookup uses the absolute value of NUNOTA.
            PersistentLocalEntity nfcomSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), dwfFacade);
            if (nfcomSubstituido != null) {
                DynamicVO nfcomSubstituidoVO = (DynamicVO) nfcomSubstituido.getValueObject();
                nfcomSubstituidoVO.setProperty("SITUACAONFCOM", SituacaoNFCom.SUBSTITUIDO.getCodigo());
                nfcomSubstituido.setValueObject((EntityVO) nfcomSubstituidoVO);
            }
        }
    }

    /**
     * These are the one-letter codes for how a document is sent with regard to contingency.
     */
    public interface TipoEnvioNFCom {
        String SEFAZ_CONTINGENCIA = "A";
        String PREFERIR_CONTINGENCIA = "B";
        String SOMENTE_CONTINGENCIA = "C";
    }

  
}

package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * NFCom operations on top of DocumentoEletronicoHelper: e-mail attachments, service status query,
 * DANFE printing and marking notes as pending return.
 */
public class ServicosNFComHelper extends DocumentoEletronicoHelper {
    private boolean incluirNotasAguardandoCorrecaoBuscaProcessamentoLote;

    private boolean updateStatusNoteSynchAndAsynch;

    /**
     * Returns exactly one attachment id, the client cancellation XML. When that XML is not stored
     * yet, it is first built from XMLCANC and XMLPROTCANC and saved.
     */
    private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();
        DynamicVO anexoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFe = notaVO.asString("CHAVENFCOM") + "-nfcom" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
        DynamicVO arquivoNFeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
                getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
        char[] xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");
        if (xmlEnvio == null) {
            // Client cancellation XML not stored yet: build it from the cancellation request and its protocol
            SAXBuilder xmlBuilder = new SAXBuilder();
            Element xmlCancelamento = xmlBuilder.build(
                    new CharArrayReader(arquivoNFeVO.asClob("XMLCANC"))).getRootElement();
            Element xmlAutorizacao = xmlBuilder.build(
                    new CharArrayReader(arquivoNFeVO.asClob("XMLPROTCANC"))).getRootElement();
            salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
            // Re-read so that xmlEnvio comes from the row as saved just above; the VO loaded
            // before the save still lacks XMLENVCLICANC.
            arquivoNFeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
                    getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
            xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");
        }
        byte[] conteudoXmlNFe = (new String(xmlEnvio)).getBytes("UTF-8");
        if ("Z".equals(tipoAnexo))
            conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
        anexoVO.setProperty("TIPO", "application/octet-stream");
        anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
        anexoVO.setProperty("ANEXO", conteudoXmlNFe);
        PersistentLocalEntity anexoEntity = this.dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
        anexoVO = (DynamicVO) anexoEntity.getValueObject();
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));
        return anexos;
    }

    public static String getNamePDFBoleto(BigDecimal nuNota) {
        return "";
    }

    @Override
    protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();
        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFCom = null;
        String extensao = ".xml";
        if ("Z".equals(tipoAnexo))
            extensao = ".zip";
        nomeXmlNFCom = notaVO.asString("CHAVENFCOM") + "-nfcom" + extensao;
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        // The company is limited to one note per batch, since only this note's XML is built.
        empresa.maximoNotasPorLote = 1;
        byte[] conteudoXmlNFe = NFComUtils.buildXmlEnvCli(buildParams(empresa), notaVO);
        if ("Z".equals(tipoAnexo))
            conteudoXmlNFe = ZipUtils.zip(nomeXmlNFCom + ".xml", conteudoXmlNFe);
        DynamicVO anexoVO = salvarAnexo(nomeXmlNFCom, conteudoXmlNFe);
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));
        boolean enviarDanfe = "S".equals(notaVO.asString("Parceiro.EMAILDANFE"));
        if (enviarDanfe) {
            Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO
                    .asBigDecimal("NUNOTA"));
            if (impressoesList != null && !impressoesList.isEmpty()) {
                DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
                byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
                if (bytes != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    Object content = ois.readObject();
                    if (content instanceof JasperPrint) {
                        JasperPrint jasperPrint = (JasperPrint) content;
                        byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
                        DynamicVO anexoDanfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
                        anexoDanfeVO.setProperty("TIPO", "application/pdf");
                        anexoDanfeVO.setProperty("ANEXO", pdf);
                        // Key K gives the name "K-nfe.pdf".
                        anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVENFCOM") + "-nfe.pdf");
                        PersistentLocalEntity anexoDanfeEntity = this.dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);
                        anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
                        anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
                    }
                    ois.close();
                    bais.close();
                }
            }
        }
        return anexos;
    }

    @Override
    public void setCancelamentoContext(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) {
        this.cancelamentoContext = cancelCtx;
    }

    public void setIncluirNotasAguardandoCorrecaoBuscaProcessamentoLote(boolean permitirNotasAguardandoCorrecao) {
        this.incluirNotasAguardandoCorrecaoBuscaProcessamentoLote = permitirNotasAguardandoCorrecao;
    }

    public void setUpdateStatusNoteSynchAndAsynch(boolean updateStatusNoteSynchAndAsynch){
        this.updateStatusNoteSynchAndAsynch = updateStatusNoteSynchAndAsynch;
    }

    /**
     * Throws until a query has run. cStat -1 maps to awaiting correction and 100 to approved; any
     * other code returns null.
     */
    public String getStatusUltimaConsultaNFCom() throws Exception {
        String statusNFCom = null;
        if (this.cStatUltimaConsulta == null)
            throw new IllegalStateException("Impossível obter o status da última consulta. A consulta ainda não foi realizada.");
        if (this.cStatUltimaConsulta.intValue() == -1) {
            statusNFCom = StatusNFCom.AGUARDANDO_CORRECAO.getValue();
        } else if (this.cStatUltimaConsulta.intValue() == 100) {
            statusNFCom = StatusNFCom.APROVADA.getValue();
        }
        return statusNFCom;
    }

    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        empresa.maximoNotasPorLote = 1;
        RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
        // Each call appends the company to the shared list, so repeated calls on one helper add it
        // again.
        empresas.add(empresa);
        // An emission type read as 0 is treated as 1 for the report. The service query itself is
        // always sent with 1.
        int tpEmissaoNota = notaVO.asInt("TPEMISNFCOM") == 0 ? 1 : notaVO.asInt("TPEMISNFCOM");
        consultaStatusServico(empresa, 1, notaVO.asInt("TipoOperacao.CODMODDOC"));
        montaRetornoConsulta(this.respostaServico, "consultarStatusDoServico", this.relatorioServicos, tpEmissaoNota);
    }

    public void imprimirDanfe(final Collection<BigDecimal> notas) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Filtering runs before the transaction and removes rejected notes from the caller's
            // collection, so only the remaining notes reach the print loop. The collection must
            // support removal.
            selecaoImprimeDanfe(notas);
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
                    for (BigDecimal numeroNota : notas) {
                        impressaoNotaHelper.inicializaNota(numeroNota);
                        impressaoNotaHelper.validacoesImpressaoNota();
                        impressaoNotaHelper.imprimirNota();
                    }
                    // Prints left pending by the print helper are passed on to the services
                    // report.
                    if (impressaoNotaHelper.hasImpressoesPendentes())
                        ServicosNFComHelper.this.relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Checks run in order, and the first failing one drops the note with a warning. A note is
     * dropped when it is not valid for the DANFE service or not confirmed ('L'). It is also
     * dropped when it has no NFCom status unless TPEMISNFCOM is 2, or is denied ('D'). Further
     * drops: no access key, or status 'E' or 'I' without a protocol number unless TPEMISNFCOM is
     * 2.
     */
    private void selecaoImprimeDanfe(final Collection<BigDecimal> notas) throws Exception {
        if (notas.isEmpty())
            return;
        Iterator<BigDecimal> ite = notas.iterator();
        while (ite.hasNext()) {
            BigDecimal nuNota = ite.next();
            DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
                this.relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
                ite.remove();
                continue;
            }
            if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if (StringUtils.isEmpty(cabVO.asString("STATUSNFCOM")) && cabVO.asInt("TPEMISNFCOM") != 2) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem status nfCom. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if ("D".equals(cabVO.asString("STATUSNFCOM"))) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if (StringUtils.isEmpty(cabVO.asString("CHAVENFCOM"))) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFCom. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if (cabVO.asInt("TPEMISNFCOM") != 2 && ("E".equals(cabVO
                    .asString("STATUSNFCOM")) || "I"
                    .equals(cabVO.asString("STATUSNFCOM")))) {
                // A null protocol and an empty protocol both count as missing.
                if (StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOCNFCOM")) == null || "".equals(cabVO.asString("NUMPROTOCNFCOM"))) {
                    this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " com status que não permite a impressão. Favor verificar o documento. NFCom ignorada na impressão");
                    ite.remove();
                    continue;
                }
            }
        }
    }

    /**
     * Validation runs outside the transaction and trims the caller's collection. Inside one shared
     * transaction, each note whose NFCom status is empty, awaiting authorization or sent is copied
     * under the pending-return operation type with status PENDENTE_RETORNO, together with its XML
     * row and items. The original is then reset, and a NotasPendenteRetorno row links original and
     * copy.
     */
    public void marcarComoPendenteDeRetorno(final Collection<BigDecimal> notas) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            validaSelecaoParaPendenteDeRetorno(notas);
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    for (BigDecimal numeroNota : notas) {
                        PersistentLocalEntity notaEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
                        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                        if (numeroNota.intValue() != 0) {
                            if (ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
                                String statusNFe = notaVO.asString("STATUSNFCOM");
                                if (StringUtils.isEmpty(statusNFe) || StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(statusNFe) || StatusNFCom.ENVIADA
                                        .getValue().equals(statusNFe)) {
                                    // Copy the note under the pending-return operation type, then reset the original
                                    DynamicVO topPendenteRetornoVO = ServicosNFComHelper.this.buscaTopPendenteDeRetornoValidando(notaVO);
                                    DynamicVO cabVOnew = notaVO.buildClone();
                                    // Both the NUNOTA property and the primary key are cleared so
                                    // the clone is created as a new header. The new number is read
                                    // back from the created entity below.
                                    cabVOnew.setProperty("NUNOTA", null);
                                    cabVOnew.setPrimaryKey(null);
                                    cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(ServicosNFComHelper.this.topPendenteDeRetorno));
                                    cabVOnew.setProperty("DHTIPOPER", topPendenteRetornoVO
                                            .asTimestamp("DHALTER"));
                                    cabVOnew.setProperty("STATUSNFCOM", StatusNFCom.PENDENTE_RETORNO.getValue());
                                    // The copy must exist before the XML row, the items and the
                                    // link record are created, because all of them take its new
                                    // NUNOTA.
                                    cabVOnew = (DynamicVO) ServicosNFComHelper.this.dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
                                    DynamicVO arqNfeVO = (DynamicVO) ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO(ServicosNFComHelper.this
                                            .getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
                                    DynamicVO arqNfeVOnew = arqNfeVO.buildClone();
                                    arqNfeVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                                    ServicosNFComHelper.this.dwfFacade.createEntity(ServicosNFComHelper.this.getInstanceNameArquivosXML(), (EntityVO) arqNfeVOnew)
                                            .getValueObject();
                                    // The original keeps its NUNOTA but loses number, DANFE,
                                    // batch, emission type, key and protocol, and returns to
                                    // STATUSNOTA 'A'. TIPMOV and NUNOTA are still read from it
                                    // afterwards, so they must stay untouched.
                                    notaVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
                                    notaVO.setProperty("DANFE", null);
                                    notaVO.setProperty("NULOTENFCOM", null);
                                    notaVO.setProperty("TPEMISNFCOM", null);
                                    notaVO.setProperty("CHAVENFCOM", null);
                                    notaVO.setProperty("NUMPROTOCNFCOM", null);
                                    notaVO.setProperty("DHPROTOC", null);
                                    notaVO.setProperty("STATUSNFCOM", null);
                                    notaVO.setProperty("STATUSNOTA", "A");
                                    notaEntity.setValueObject((EntityVO)notaVO);
                                    FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { numeroNota });
                                    Collection<DynamicVO> itensDaNota = ServicosNFComHelper.this.dwfFacade.findByDynamicFinderAsVO(finder);
                                    for (DynamicVO itemVO : itensDaNota) {
                                        DynamicVO itemVOnew = itemVO.buildClone();
                                        itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                                        itemVOnew.setPrimaryKey(null);
                                        itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
                                        ServicosNFComHelper.this.dwfFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
                                        // For transfers, the lookup assumes that creating the item
                                        // also stored a counterpart under the negated sequence on
                                        // the new note (sequence 3 gives -3). That counterpart
                                        // takes the original item's CODLOCALORIG and, like its
                                        // pair, ATUALESTOQUE zero.
                                        if (notaVO.asString("TIPMOV").equals("T")) {
                                            // Transfers also have a counterpart item stored under the negated sequence
                                            BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
                                            BigDecimal sequencia = BigDecimalUtil.valueOf((itemVO.asInt("SEQUENCIA") * -1));
                                            PersistentLocalEntity itemVONewEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
                                            itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
                                            itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
                                            itemVOnew.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
                                            itemVONewEntity.setValueObject((EntityVO)itemVOnew);
                                        }
                                    }
                                    DynamicVO notasPendRetornoVO = (DynamicVO) ServicosNFComHelper.this.dwfFacade.getDefaultValueObjectInstance("NotasPendenteRetorno");
                                    notasPendRetornoVO.setProperty("NUNOTAORIG", notaVO.asBigDecimal("NUNOTA"));
                                    notasPendRetornoVO.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                                    notasPendRetornoVO.setProperty("CODUSUINC", AuthenticationInfo.getCurrent().getUserID());
                                    notasPendRetornoVO.setProperty("DHINC", TimeUtils.getNow());
                                    ServicosNFComHelper.this.dwfFacade.createEntity("NotasPendenteRetorno", (EntityVO)notasPendRetornoVO);
                                    // The original's status printed here is always null, because
                                    // STATUSNFCOM was cleared above; only the copy's status
                                    // carries a value.
                                    ServicosNFComHelper.this.printDebug(String.format(
                                            "numeroUnico: %S, status: %S, numeroUnicoOrig: %S, statusOrig: %S", new Object[] {
                                                    cabVOnew.asBigDecimal("NUNOTA"), cabVOnew
                                                    .asString("STATUSNFCOM"), notaVO
                                                    .asBigDecimal("NUNOTA"),
                                                    notaVO.asString("STATUSNFCOM") }));
                                }
                            }
                        }
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Filters the caller's collection in place, so the collection must support Iterator.remove. A
     * note with no batch record is dropped with a warning. Sent notes stay. Notes awaiting
     * authorization stay only when the batch has a receipt number. Every other status is dropped
     * with a warning.
     */
    private void validaSelecaoParaPendenteDeRetorno(Collection<BigDecimal> listaNotas) throws Exception {
        if (listaNotas.isEmpty())
            return;
        int nuLote = -1;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator<BigDecimal> iterator = listaNotas.iterator();
        while (iterator.hasNext()) {
            BigDecimal nuNota = iterator.next();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            DynamicVO loteVO = cabVO.asDymamicVO("LoteNotaFiscalEletronica");
            if (loteVO == null) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote.");
                iterator.remove();
                continue;
            }
            String statusNfe = cabVO.asString("STATUSNFCOM");
            String numeroRecebimento = loteVO.asString("NUMRECEB");
            if (StatusNFCom.ENVIADA.getValue().equals(statusNfe)) {
                continue;
            }
            if (StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(statusNfe) && numeroRecebimento != null) {
                // Only notes from the same batch as the first one are kept
                if (nuLote == -1)
                    nuLote = cabVO.asInt("NULOTENFCOM");
                // A note awaiting authorization is kept only if it shares NULOTENFCOM with the
                // first such note kept. Others are dropped without a warning. Sent notes skip this
                // check and never set the reference batch.
                if (nuLote != cabVO.asInt("NULOTENFCOM")) {
                    iterator.remove();
                    continue;
                }
                continue;
            }
            this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
            iterator.remove();
        }
    }
}

package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
    /**
     * QR codes built in the last gerarUrlQRCode call, keyed by the note's numeroUnico.
     */
    private Map<BigDecimal, String> qrCodePorNota;
    /**
     * Written to each batched note as VLRLIQITEMNFE "S" or "N".
     */
    private boolean hasValorLiquidoItemNfe;

    private void gerarUrlQRCode() throws Exception {
        // Reused across companies and notes; each key is overwritten on every pass, and opcaoEnvio
        // is reset to "1" for each company.
        Map<String, String> params = new HashMap<>();

        // Cleared on every run so only QR codes built in this call are written.
        if (qrCodePorNota == null) {
            qrCodePorNota = new HashMap<>();
        } else if (!qrCodePorNota.isEmpty())
            qrCodePorNota.clear();

        for (Empresa empresa : empresas) {
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambiente);
            params.put("opcaoEnvio", "1");
            params.put("versaoQrCode", empresa.versaoQrCode);
            try {
                // If the parameter cannot be read, the debug flag keeps whatever value it already
                // had, or stays absent.
                params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
            } catch (Exception ignored) {
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // Only model 65 notes get a QR code.
                if (modeloDocumento.codigo != 65) continue;
                if (modeloDocumento.tipoEmissao == 9) {
                    params.put("opcaoEnvio", "9");
                }

                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    // Notes that already have a QR code URL are left untouched.
                    if (!StringUtils.isEmpty(nfe.urlQRCode)) continue;

                    // A missing token or a sequence of zero or less aborts the whole run.
                    if (StringUtils.isEmpty(empresa.tokenNFCe)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04890",
                                new Exception("Erro na geração do QR Code. Empresa " + empresa.codigo + " não possui Token NFC-e configurado."));
                    } else if (empresa.seqTokenNFCe <= 0) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04891",
                                new Exception("Erro na geração do QR Code. Sequencial do Token NFC-e: '" +
                                        empresa.tokenNFCe + "'. Deve ser maior que zero. Empresa " + empresa.codigo));
                    }

                    params.put("token", empresa.tokenNFCe);
                    params.put("seqToken", StringUtils.stringZero(empresa.seqTokenNFCe, 6));

                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

                    // Each note is sent alone, wrapped in "notas" and tagged with nuNota, and the
                    // answer is read back from notas/nota/qrCode.
                    Element notasElem = new Element("notas");
                    Element notaElem = XMLUtils.buildCDATAElement("nota", XMLUtils.elementToString(nfe.xml));
                    XMLUtils.setAttibuteValue(notaElem, "nuNota", nfe.numeroUnico);
                    notasElem.addContent(notaElem);
                    NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCode(new Document(notasElem), params);
                    Element returnElement = retornoServico.getElement();
                    Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//nota/qrCode");

                    if (qrCodeElem == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04892",
                                new Exception("Erro interno: O serviço do Sannfe não retornou XML válido de QRCode."));

                    // Keyed by numeroUnico, which is also the primary key used to find the
                    // ArquivoNFe row.
                    qrCodePorNota.put(nfe.numeroUnico, qrCodeElem.getText());
                }

            }
        }
        // Database writes happen only after every note has a QR code, so a missing token or a bad
        // service reply stops the run before anything is stored. All updates then share one
        // transaction.
        if (qrCodePorNota.size() != 0) {
            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    for (Map.Entry<BigDecimal, String> entrySet : qrCodePorNota.entrySet()) {
                        PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", entrySet.getKey());
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
                        arquivoNFeVo.setProperty("QRCODE", entrySet.getValue());
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                }
            });
        }
    }

    private void assinarXmlsNotas() throws Exception {
        // Without an outer transaction, each signed note is saved in a transaction of its own.
        assinarXmlsNotas(false);
    }

    private void assinarXmlsNotas(final boolean temTxAutomatica) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // A fresh map per model; idLote is fixed at "1" because signing sends one note at
                // a time, not a real batch.
                Map<String, String> params = new HashMap<>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                // Only contingency type 6 is passed through; every other type is signed with
                // opcaoEnvio "1".
                if (modeloDocumento.tipoEmissao == 6) {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                } else {
                    params.put("opcaoEnvio", "1");
                }
                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception ignored) {
                }

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

                while (ite.hasNext()) {
                    final DocumentoEletronico nfe = ite.next();

                    if (nfe.xmlAssinado) continue;

                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

                    Element enviNFe = new Element("enviNFe");
                    XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
                    XMLUtils.addContentElement(enviNFe, "idLote", "1");
                    addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa);
                    // nfe.xml is attached to this temporary wrapper only for the call and is
                    // detached in the finally block, so it can later be added to a batch's
                    // enviNFe; JDOM refuses to add an element that still has a parent.
                    enviNFe.addContent(nfe.xml);
                    XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

                    NFeServiceReturn retornoServico = null;
                    try {
                        retornoServico = SanNFe.validatorVersion().assinarXml(new Document(enviNFe), params);
                        if (retornoServico != null) {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();
                            // From here on the note holds the signed NFe element taken from the
                            // returned document, not the one it was sent with.
                            nfe.xml = (Element) returnElement.getChild("NFe", Constants.NAMESPACE);
                            nfe.xmlAssinado = true;
                            // True when the caller already runs inside a transaction.
                            if (temTxAutomatica)
                                salvarXmlNota(nfe);
                            else
                                japeSession.execWithTX(new JapeSession.TXBlock() {
                                    public void doWithTx() throws Exception {
                                        salvarXmlNota(nfe);
                                    }
                                });
                        }
                    } catch (Exception e) {
                        // Any failure, including one from saving, goes to tratarXmlInvalido with
                        // the live iterator, and the loop then moves on to the next note.
                        tratarXmlInvalido(ite, nfe, e);
                    } finally {
                        // Runs on success and failure alike, so the note's element, whether the
                        // original or the signed one, is always left without a parent.
                        nfe.xml.detach();
                    }
                }
            }
        }
    }

    private void salvarXmlNota(DocumentoEletronico nfe) throws Exception {
        PersistentLocalEntity arquivoNFeEntity = null;
        DynamicVO arquivoNFeVO = null;
        try {
            // Updates the existing row, or builds a new one when none is found.
            arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nfe.numeroUnico);
            arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
        } catch (FinderException e) {
            arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
            arquivoNFeVO.setProperty("NUNOTA", nfe.numeroUnico);
        }

        // The key is required; this is checked before anything is written.
        if (nfe.chave == null || nfe.chave.getChave() == null)
            throw new Exception("Erro interno. Campo CHAVENFE não pode ser nulo para nota " + nfe.numeroUnico);
        else {
            arquivoNFeVO.setProperty("CHAVENFE", nfe.chave.getChave());
            arquivoNFeVO.setProperty("XML", xmlOut.outputString(nfe.xml).toCharArray());

            if (arquivoNFeEntity != null)
                arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
            else
                dwfFacade.createEntity("ArquivoNFe", (EntityVO) arquivoNFeVO);
        }
    }

    private void gerarLotes() throws Exception {
        for (final Empresa empresa : empresas) {
            if (!empresa.notasAhEnviar) continue;

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // Types 1 and 6 go to the normal batches and type 4 to DPEC/EPEC; any other type
                // gets no batch.
                if (modeloDocumento.tipoEmissao == 1 || modeloDocumento.tipoEmissao == 6) {
                    gerarLotesSefaz(empresa, modeloDocumento);

                } else if (modeloDocumento.tipoEmissao == 4) { // DPEC e EPEC
                    gerarLotesDpec(empresa, modeloDocumento);
                }
            }
        }
    }

    private void gerarLotesSefaz(final Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        // Null or empty lists produce no batch at all.
        if (modeloDocumento.notas == null || modeloDocumento.notas.size() < 1) return;

        // The batch is persisted in its own transaction before any note points to it, so NULOTENFE
        // always refers to a stored batch.
        LoteNFe novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
        final LoteNFe loteNFe = novoLoteNFe;

        japeSession.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                persistirLote(empresa, loteNFe);
            }
        });
        modeloDocumento.addLote(novoLoteNFe, empresa.uf);

        int tamanhoEstimado;
        int countNota = 0;
        for (final DocumentoEletronico notaFiscalEletronica : modeloDocumento.notas) {
            if (!notaFiscalEletronica.enviar) continue;
            countNota++;

            // Tamanho do XML da nota com margem de erro de 50 bytes.
            int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(notaFiscalEletronica.xml) + 50;

            /**
             Valida o limite do lote, para que o tamanho total não
             ultrapasse 500.000 bytes.
             */
            tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteNFe.tamanhoLote;

            // Com envio síncrono, cada lote leva uma única nota.
            if (tamanhoEstimado > 500000
                    || novoLoteNFe.notas.size() >= empresa.maximoNotasPorLote
                    || ((modeloDocumento.codigo == 55 && empresa.envioSincronoNfe
                    || modeloDocumento.codigo == 65 && empresa.envioSincronoNfce) && countNota > 1)) {
                novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
                final LoteNFe loteNFe2 = novoLoteNFe;
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistirLote(empresa, loteNFe2);
                    }
                });
                modeloDocumento.addLote(novoLoteNFe, empresa.uf);
            }

            novoLoteNFe.addNota(notaFiscalEletronica, tamanhoXmlNotaEmBytes);

            final LoteNFe loteNFe3 = novoLoteNFe;

            // Each note is updated in its own transaction, so a later failure leaves earlier notes
            // already marked "I" with their batch; the in-memory status changes only after the
            // update succeeds.
            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", notaFiscalEletronica.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    notaVO.setProperty("NULOTENFE", loteNFe3.numeroLote);
                    notaVO.setProperty("STATUSNFE", "I");
                    notaVO.setProperty("VLRLIQITEMNFE", hasValorLiquidoItemNfe ? "S" : "N");
                    notaEntity.setValueObject((EntityVO) notaVO);

                    notaFiscalEletronica.status = "I";
                }
            });
        }	// Fim do FOR notaFiscalEletronica
    }

    private void gerarLotesDpec(Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception {
        // The first batch is listed right away but is persisted only when the first note with
        // xmlDpec reaches it.
        LoteNFe loteNFe = buildLoteNFe();
        boolean loteEhNovo = true;
        final Empresa empresa2 = empresa;
        empresa.lotesDpec.add(loteNFe);
        for (final DocumentoEletronico nfe : modeloDocumento.notas) {
            if (nfe.xmlDpec == null) continue;
            int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);
            // Unlike the normal batches, no margin is added to the size here.
            if (loteNFe.tamanhoLote + xmlSizeBytes > 500000 || loteNFe.notas.size() >= empresa.maximoNotasPorLote) {
                loteNFe = buildLoteNFe();
                loteEhNovo = true;
                empresa.lotesDpec.add(loteNFe);
            }
            if (loteEhNovo) {

                final LoteNFe lotePersistente = loteNFe;
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistirLote(empresa2, lotePersistente);
                    }
                });
                loteEhNovo = false;
            }

            loteNFe.notas.add(nfe);
            loteNFe.tamanhoLote += xmlSizeBytes;

            // Taken on every note, so the batch keeps the values of the last note added.
            loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
            loteNFe.codModDoc = nfe.codModDoc;
        }

        // Only the batch being filled last is checked against the limit of 20.
        if (!ufUsaDpec(empresa.uf) && loteNFe.notas.size() > 20) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04893",
                    new Exception("Lote deve ser enviado com o máximo de 20 (vinte) notas."));
        }
    }

    /**
     * 	Envia os lotes de cada modelo, e processa o retorno.
     * 	Utiliza a opcaoEnvio de cada modelo, e não da empresa como um todo, já que podem ser diferentes.
     */
    private void enviarLotes() throws Exception {
        for (final Empresa empresa : empresas) {

            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<>();
                params.put("xmlAssinado", "true");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                params.put("versaoQrCode", empresa.versaoQrCode);
                // Contingency type 6 sends with the SVC option for the state instead of the type
                // itself.
                if (modeloDocumento.tipoEmissao == 6) {
                    params.put("opcaoEnvio", String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
                } else {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                }
                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception ignored) {
                }

                // Types other than 1, 6 and 4 send nothing.
                switch (modeloDocumento.tipoEmissao) {
                    case 1:
                        solicitarAutorizacao(empresa, params, modeloDocumento);
                        break;
                    case 6:
                        solicitarAutorizacao(empresa, params, modeloDocumento);
                        break;
                    case 4:
                        marcarNotasDpec(empresa);
                        if (ufUsaDpec(empresa.uf))
                            enviarDpec(empresa, params);
                        else
                            enviarEpec(empresa, params, modeloDocumento);
                        break;
                }
            }
        }
    }

    private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params, final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteNfe : modeloDocumento.lotes) {
            // An empty batch is an error, not something to skip.
            if (loteNfe.notas.size() < 1) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04894",
                    new IllegalStateException("Lote de NF-e está vazio!"));

            // The same map is shared by all batches of the model, so idLote and the custom params
            // are overwritten for each batch.
            params.put("idLote", String.valueOf(loteNfe.numeroLote));

            addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);

            Element enviNFe = new Element("enviNFe");
            XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", loteNfe.codModDoc, empresa.versaoNFe));
            XMLUtils.addContentElement(enviNFe, "idLote", loteNfe.numeroLote);
            addIndicadorProcessamento(enviNFe, loteNfe.codModDoc, empresa);
            XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

            for (DocumentoEletronico nfe : loteNfe.notas) {
                enviNFe.addContent(nfe.xml);
            }

            NFeServiceReturn retornoSefaz = null;

            long inicio = System.currentTimeMillis();
            try {
                Document nfeDoc = new Document(enviNFe);
                retornoSefaz = SanNFe.validatorVersion().nfeRecepcaoLote(nfeDoc, params);
            } catch (Exception e) {
                if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                    String errorMessage = formatErrorMessage(e.getMessage());

                    // Serviço configurado que só pode ser emitido como NF-e em nota mista
                    if (errorMessage.contains("'ISSQN'") && JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df") != null) {
                        errorMessage = "Nota com código do serviço " + JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df") + " configurado na tela de serviço, somente pode ser emitido como NF-e em caso de nota mista (produtos e serviços)\n" +
                                "Realize a configuração correta do serviço. \n\n" + errorMessage;
                    }
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04895", new IllegalStateException(errorMessage));
                } else throw e;
            } finally {

                if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                    // Relies on the batch being non-empty, which the check at the top of the loop
                    // enforces.
                    DocumentoEletronico nfe = loteNfe.notas.iterator().next();
                    System.out.println(String.format("NUNOTA[%s] - Envio de lote NFE (solicitarAutorizacao): %s ms ", nfe.numeroUnico, System.currentTimeMillis() - inicio));
                }
                // Releases the notes' elements even when sending fails, so the same elements can
                // be attached again on a later attempt.
                enviNFe.removeChildren("NFe", Constants.NAMESPACE);
            }
            // Without a reply the batch is left unchanged and the next one is sent.
            if (retornoSefaz == null) {
                continue;
            }

            final Element xmlRetorno = retornoSefaz.getElement();
            XMLUtils.setNamespaceRecursively(xmlRetorno, null);	// Limpa os namespaces do XML a fim de facilitar o acesso aos nodes

            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // cStat must be present in the reply.
                    int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                    String observacao = null;
                    String numeroRecebimento = null;

                    if ((loteNfe.codModDoc == 55 && !empresa.envioSincronoNfe)
                            || (loteNfe.codModDoc == 65 && !empresa.envioSincronoNfce)) {
                        // In asynchronous mode only 103 yields a receipt number; any other status
                        // is stored as, for example, "215 - " followed by xMotivo, with NUMRECEB
                        // left null.
                        if (statusServico == 103) {
                            numeroRecebimento = tratarInfRec(empresa, modeloDocumento, loteNfe, xmlRetorno);
                        } else {
                            observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                        }
                        PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteNfe.numeroLote);
                        DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
                        loteVO.setProperty("NUMRECEB", numeroRecebimento);
                        loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
                        loteVO.setProperty("OBSERVACAO", observacao);
                        loteEntity.setValueObject((EntityVO) loteVO);
                    } else if ((loteNfe.codModDoc == 55 && empresa.envioSincronoNfe)
                            || (loteNfe.codModDoc == 65 && empresa.envioSincronoNfce)) {
                        // In synchronous mode the reply already carries the protocols, so they are
                        // processed right away.
                        tratarProtNfe(loteNfe, xmlRetorno);
                    }
                }
            });
        }	// Fim do FOR lotesNota
    }

}

package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicosNFeHelper2 extends br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper {

    /**
     * Queues one cancellation email per recipient of the note. The note is read from
     * CabecalhoNota, or from NotaCancelada when it was already cancelled.
     */
    private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean notaJaCancelada) throws Exception {
        DynamicVO notaVO = null;

        if (!notaJaCancelada) {
            notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        } else {
            Collection<DynamicVO> notasCanceladasVO = dwfFacade
                    .findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { numeroNota }));

            // No email is sent for a cancelled note that cannot be found. Only a warning is
            // recorded against the note number.
            if (notasCanceladasVO.isEmpty()) {
                relatorioServicos.getAvisos().put(numeroNota, String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
                return;
            }

            notaVO = notasCanceladasVO.iterator().next();

            // Cancelled notes of a company not set up for NF-e are skipped with a warning.
            if (!NFeUtils.ehNFeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
                relatorioServicos.getAvisos().put(numeroNota, String.format("Empresa: %s, não configurado para NF-e", notaVO.asBigDecimal("CODEMP")));
                return;
            }
        }

        List<String> emailsDestinatarios = getDestinatarios(notaVO);

        // With no recipients the method returns without recording a warning.
        if (emailsDestinatarios.isEmpty()) {
            return;
        }

        // A note found only in NotaCancelada is always treated as model 55. TipoOperacao is read
        // only for notes still in CabecalhoNota.
        int codModDoc = notaJaCancelada ? 55 : notaVO.asInt("TipoOperacao.CODMODDOC");

        String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
        String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
        Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

        // Every recipient's queued email shares the same attachment records, which are created
        // only once.
        for (String mailDest : emailsDestinatarios) {
            criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
                    notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
        }
    }

    private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc) {
        StringBuilder assuntoBuilder = new StringBuilder();

        if (codModDoc == 65) {
            assuntoBuilder.append("NFC-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
        } else {
            assuntoBuilder.append("NF-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
        }

        assuntoBuilder.append(" - Nota Fiscal nro: ").append(notaVO.asBigDecimal("NUMNOTA"));

        return assuntoBuilder.toString();
    }

    private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
        StringBuffer messageBuff = new StringBuffer();
        messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");

        if (codModDoc == 65) {
            messageBuff.append("<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
        } else {
            messageBuff.append("<p>Mensagem referente a Nota Fiscal Eletrônica Nacional de número/Série [");
        }

        messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA")).append("]");
        messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ").append(notaVO.asString("Parceiro.NOMEPARC"));
        messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");

        // For NFC-e the verification paragraph is written only when a lookup URL is available.
        if (codModDoc == 65) {
            Object url = ImpressaoNotaHelpper.getUrlConsultaNFCe(notaVO);

            if (url != null) {
                messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
                messageBuff.append("acesse o site <a href=\"").append(url).append("\">").append(url).append("</a> informando a chave de acesso ");
                messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
            }
        } else {
            messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
            messageBuff.append("acesse o site http://www.nfe.fazenda.gov.br/portal informando a chave de acesso NFe");
            messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
        }

        insereLogoMeldariaSePermitido(messageBuff);

        messageBuff.append("</body></html>");

        return messageBuff.toString();
    }

    private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();

        DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
        String tipoAnexo = getTipoAnexo(notaVO);
        // The attachment name is built from the access key, so a null key yields "null-nfe.xml" or
        // "null-nfe.zip".
        String nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-nfe")
                .append("Z".equals(tipoAnexo) ? ".zip" : ".xml").toString();

        DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));

        char[] xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");

        // The client cancellation XML is built on first use from the stored cancellation request
        // (XMLCANC) and its protocol (XMLPROTCANC), so both must already be present. The entity is
        // then read again because the VO loaded above does not reflect the save.
        if (xmlEnvio == null) {
            SAXBuilder xmlBuilder = new SAXBuilder();

            Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoNFeVO.asClob("XMLCANC"))).getRootElement();
            Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoNFeVO.asClob("XMLPROTCANC"))).getRootElement();

            salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);

            arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));
            xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");
        }

        byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");

        if ("Z".equals(tipoAnexo)) {
            // The zip entry name is the attachment name plus ".xml". For example, with key K the
            // attachment is "K-nfe.zip" and the entry inside it is "K-nfe.zip.xml".
            conteudoXmlNFe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlNFe)).append(".xml").toString(), conteudoXmlNFe);
        }

        anexoVO.setProperty("TIPO", "application/octet-stream");
        anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
        anexoVO.setProperty("ANEXO", conteudoXmlNFe);

        // Each call persists a new AnexoMensagem row, and its generated NUANEXO is what the email
        // refers to.
        PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
        anexoVO = (DynamicVO) anexoEntity.getValueObject();
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));

        return anexos;
    }

    public static String getNamePDFBoleto(final java.math.BigDecimal nuNota) {
        return "";
    }

    @Override
    protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();

        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFe = null;
        String nomeXmlCCe = null;

        if ("Z".equals(tipoAnexo)) {
            nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-nfe.zip").toString();
            nomeXmlCCe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-cce.zip").toString();
        } else {
            nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-nfe.xml").toString();
            nomeXmlCCe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-cce.xml").toString();
        }

        byte[] conteudoXmlNFe = NFeUtils.buildXmlEnvCli(buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))), notaVO);

        if ("Z".equals(tipoAnexo)) {
            // As in the cancellation attachment, the entry inside the zip is named after the
            // attachment plus ".xml", e.g. "K-nfe.zip.xml".
            conteudoXmlNFe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlNFe)).append(".xml").toString(), conteudoXmlNFe);
        }

        DynamicVO anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlNFe);
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));

        char[] conteudo = notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");

        // The CC-e is attached only when a non-empty client CC-e XML is stored.
        if ((conteudo != null) && (conteudo.length > 0)) {
            byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA")).getBytes("UTF-8");

            if ("Z".equals(tipoAnexo)) {
                conteudoXmlCCe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlCCe)).append(".xml").toString(), conteudoXmlCCe);
            }

            anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
            anexos.add(anexoVO.asBigDecimal("NUANEXO"));
        }

        // The DANFE PDF is attached only when the partner's EMAILDANFE is "S".
        boolean enviarDanfe = "S".equals(notaVO.asString("Parceiro.EMAILDANFE"));

        if (enviarDanfe) {
            Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));

            if ((impressoesList != null) && (!impressoesList.isEmpty())) {
                // Only the first generated print is used.
                DynamicVO impressaoVO = impressoesList.iterator().next();

                byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");

                if (bytes != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    java.io.ObjectInputStream ois = new ObjectInputStream(bais);

                    Object content = ois.readObject();

                    // Stored content that is not a JasperPrint adds no DANFE attachment.
                    if (content instanceof JasperPrint) {
                        JasperPrint jasperPrint = (JasperPrint) content;

                        byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

                        DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

                        anexoDanfeVO.setProperty("TIPO", "application/pdf");
                        anexoDanfeVO.setProperty("ANEXO", pdf);

                        // Nome do arquivo é a mesma chave de acesso
                        anexoDanfeVO.setProperty("NOMEARQUIVO",
                                new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append(".pdf").toString());

                        PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);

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
    	cancelamentoContext = cancelCtx;
    }

    public String getStatusUltimaConsultaNFe() throws Exception {
        String statusNFe = null;

        // This must only be called after a query has set cStatUltimaConsulta.
        if (cStatUltimaConsulta == null) {
            throw new IllegalStateException("Impossível obter o status da última consulta. A consulta ainda não foi realizada.");
        }

        // Maps the last cStat to a note status: -1 gives "R", 100 gives "A", and 110, 301, 302 or
        // 303 give "D". Any other code returns null.
        if (cStatUltimaConsulta.intValue() == -1) {
            statusNFe = "R";
        } else if (cStatUltimaConsulta.intValue() == 100) {
            statusNFe = "A";
        } else if ((cStatUltimaConsulta.intValue() == 110) || (cStatUltimaConsulta.intValue() == 301) || (cStatUltimaConsulta.intValue() == 302)
                || (cStatUltimaConsulta.intValue() == 303)) {
            statusNFe = "D";
        }

        return statusNFe;
    }

    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        // Each call adds the note's company to the shared company list.
        empresas.add(empresa);

        // A TPEMISNFE of 0 is treated as normal emission (1).
        int tpEmissaoNota = notaVO.asInt("TPEMISNFE") == 0 ? 1 : notaVO.asInt("TPEMISNFE");

        // Emissões do tipo 4 e 9 consultam o status do serviço normal
        if (((4 == tpEmissaoNota) || (9 == tpEmissaoNota))) {
            // The service status is checked as normal emission here, but the original emission
            // type is still passed to montaRetornoConsulta below.
            consultaStatusServico(empresa, 1, notaVO.asInt("TipoOperacao.CODMODDOC"));
        } else {
            consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
        }

        montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
    }

    public void consultaDPEC(BigDecimal numeroNota) throws Exception {
        carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

        String chaveNFE = notaVO.asString("CHAVENFE");
        String numeroRegistroDpec = notaVO.asString("NUMREGDPEC");

        // A DPEC query needs at least one of the access key or the DPEC registration number.
        if (StringUtils.isEmpty(chaveNFE) && StringUtils.isEmpty(numeroRegistroDpec)) {
            relatorioServicos.addAviso(numeroNota, "Nota deve possuir a Chave da NFE ou o número do registro da DPEC.");
            return;
        }

        // Only notes with emission type 4 can be queried here.
        if (notaVO.asInt("TPEMISNFE") != 4) {
            relatorioServicos.addAviso(numeroNota, "Emissão NFe não está como DPEC.");
            return;
        }

        if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
            relatorioServicos.addAviso(numeroNota, "Serviço de 'consultaDPEC' não pode ser usado por essa nota.");
            return;
        }

        // The company list was loaded above for this single note, so its first entry is the note's
        // company.
        Empresa empresa = empresas.iterator().next();

        int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

        try {
            // Monta documento consDPEC
            Element consDpecEl = new Element("consDPEC");
            XMLUtils.setAttibuteValue(consDpecEl, "versao", NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));

            // -- Tag: tpAmb
            XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);

            // -- Tag: verAplic
            XMLUtils.addContentElement(consDpecEl, "verAplic", versionId);

            // When both values exist, the DPEC registration number is sent instead of the access
            // key.
            if (!StringUtils.isEmpty(numeroRegistroDpec)) {
                XMLUtils.addContentElement(consDpecEl, "nRegDPEC", numeroRegistroDpec);
            } else {
                XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);
            }

            // Setando namespace da nota
            XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

            // Faz consulta da DPEC
            Map<String, String> params = buildParams(empresa);
            params.put("uf", "DPEC");
            // The send option 4 matches the emission type required above.
            params.put("opcaoEnvio", String.valueOf(4));

            addCustomParams(params, codModDoc, empresa.versaoNFe);

            respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);
            montaRetornoConsultaDpec(respostaServico, "consultaDPEC");
        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        } catch (InvalidXMLException ixmle) {
            String erros = analisaErros(ixmle.getMessage());

            // Schema validation messages start with "cvc-". Those are rethrown as a plain
            // Exception carrying the analysed message and the original cause. Any other XML error
            // is rethrown unchanged.
            if (erros.indexOf("cvc-") > -1) {
                Exception ex = new Exception(erros);
                ex.initCause(ixmle.getCause());
                throw ex;
            }

            throw ixmle;
        }
    }
}

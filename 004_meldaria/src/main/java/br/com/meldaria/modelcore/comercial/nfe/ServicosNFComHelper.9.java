package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

/**
 * Builds the e-mails for NFCom notes: the authorization message with the attached XML, and the
 * cancellation message. It relies on the inherited dwfFacade, relatorioServicos and sending
 * helpers.
 */
public class ServicosNFComHelper extends DocumentoEletronicoHelper {

    /**
     * Dispara o envio do(s) e-mail(s) com XML anexado de notas específicas.
     *
     * @param nuNota número único da nota
     */
    @Override
    public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
        // Declared outside the try so the finally block can close whatever session was opened.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            // The XML record is read before any check, because the approval test below needs its
            // XML property.
            DynamicVO arquivoNFe = notaVO.asDymamicVO(getInstanceNameArquivosXML());

            // The checks run in this order: NFCom setup, then approval, then company environment.
            // Each failure records one warning for this nuNota and returns without sending
            // anything.
            if (!ComercialUtils.ehNFCom(notaVO)) {
                relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFCom.");
                return;
            }

            // Both conditions are required. A note with status "A" but no stored XML gets the same
            // "not approved" warning.
            if (!"A".equals(notaVO.asString("STATUSNFCOM")) || arquivoNFe.getProperty("XML") == null) {
                relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
                return;
            }

            DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
                    notaVO.asBigDecimal("CODEMP"));
            // The environment comes from the company's EmpresaFinanceiro record, not from the
            // note. An empty value or "0" blocks sending, and any other value lets it through.
            if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBNFCOM"))
                    || "0".equals(empresaFinVO.asString("TPAMBNFCOM"))) {
                relatorioServicos.addAviso(nuNota, "O ambiente NFCom da empresa "
                        + "\"" + notaVO.asBigDecimal("CODEMP") + "\"" + " não está em Homologação/Produção.");
                return;
            }

            // Only the send runs inside the transaction. A note rejected by the checks above never
            // opens one.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    enviarEmailNota(notaVO);
                }
            });

        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
        // The formatters are created on each call because SimpleDateFormat is not thread-safe, so
        // they are never shared.
        StringBuffer messageBuf = new StringBuffer();

        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dtHrFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");

        messageBuf.append("<b>Seguem dados da NFCom em anexo.</b><br/><br/>");

        // Dados NFCom
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Autorizado o uso da NFCom").append("</b><br />");
        messageBuf.append("    <b>").append("Chave de acesso: ")
                .append(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFCOM"))).append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Dados da NFCom").append("</b></td>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"2\" width=\"25%\"><b>").append("N&uacute;mero: ").append("</b>");
        // The number is formatted the same way as in the subject line, so both show an identical
        // number.
        messageBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
        messageBuf.append("  <td width=\"25%\"><b>").append("S&eacute;rie: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Data de Emiss&atilde;o: ").append("</b>");
        // DTNEG must be set, because SimpleDateFormat.format throws NullPointerException on a null
        // date.
        messageBuf.append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
        messageBuf.append("</tr>");

        // The protocol row appears only when a protocol number exists. Its timestamp part stays
        // empty when DHPROTOC is null.
        if (notaVO.asString("NUMPROTOCNFCOM") != null) {
            messageBuf.append("<tr>");
            messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>")
                    .append("Protocolo de Autoriza&ccedil;&atilde;o: ").append("</b>");
            messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("NUMPROTOCNFCOM"))).append(" ");
            messageBuf
                    .append(notaVO.asTimestamp("DHPROTOC") == null ? "" : dtHrFormat.format(notaVO.asTimestamp("DHPROTOC")))
                    .append("</td>");
            messageBuf.append("</tr>");
        }

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Ambiente: ").append("</b>");
        // Unlike the sending check, this reads TPAMBNFCOM from the note itself. Values other than
        // "1" and "2" print as blank.
        messageBuf.append(getAmbienteNFe(notaVO.asString("TPAMBNFCOM"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Tipo de Emiss&atilde;o: ").append("</b>");
        // A missing emission type becomes zero, which is shown as contingency. Only 1 is shown as
        // normal.
        messageBuf.append(getTipoEmissao(notaVO.asBigDecimalOrZero("TPEMISNFCOM"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Valor da NFCom: ").append("</b>");
        messageBuf.append("R$")
                .append(StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");
        messageBuf.append("<br /><br />");

        // Dados do emitente
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Dados do Emitente").append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Raz&atilde;o Social: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
        messageBuf.append("</tr>");


        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ/CPF: ").append("</b>");
        messageBuf.append(StringUtils.formataCgcCpf(notaVO.asString("Empresa.CGC"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
        // The company must have an address record, because getEndereco reads from it without a
        // null check.
        messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Empresa.Endereco"),
                notaVO.asString("Empresa.NUMEND"), notaVO.asString("Empresa.COMPLEMENTO")))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
        messageBuf.append(StringUtils
                        .getNullAsEmpty(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.NOMECID"))))
                .append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
        messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");
        messageBuf.append("<br /><br />");

        // Dados do destinatário
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Dados do Destinat&aacute;rio").append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Raz&atilde;o Social / Nome: ")
                .append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.NOMEPARC"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ / CPF: ").append("</b>");
        // The recipient's CNPJ/CPF comes from CGC_CPF on Parceiro. The emitter's comes from CGC on
        // Empresa.
        messageBuf.append(StringUtils.formataCgcCpf(notaVO.asDymamicVO("Parceiro").asString("CGC_CPF")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Parceiro.Endereco"),
                notaVO.asString("Parceiro.NUMEND"), notaVO.asString("Parceiro.COMPLEMENTO")))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asDymamicVO("Parceiro").asDymamicVO("Cidade")
                .asString("NOMECID"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.Cidade.UnidadeFederativa.UF")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
        messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Parceiro.TELEFONE"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.EMAIL"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");
        messageBuf.append("<br /><br />");

        // Importante
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Importante").append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\" style=\"text-align: justify;\">");

        messageBuf.append("\t\t<p>A autenticidade desta NFCom pode ser verificada no (<a href=\"https://dfe-portal.svrs.rs.gov.br/NFCom/consulta\">portal nacional da NFCom</a>) e no portal do Estado de origem.<br />");

        messageBuf.append("\t\t<hr />");
        messageBuf.append(
                "\t\t<p>As informa&ccedil;&otilde;es contidas nesta mensagem s&atilde;o CONFIDENCIAIS e protegidas pelo sigilo legal. A divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o do teor deste documento depende de autoriza&ccedil;&atilde;o do emissor. Caso V. Sa. n&atilde;o seja o destinat&aacute;rio, preposto ou a pessoa respons&aacute;vel pela entrega desta mensagem, fica, desde j&aacute;, notificado que qualquer divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o &eacute; estritamente proibida, sujeitando-se o infrator &agrave;s san&ccedil;&otilde;es legais Caso esta comunica&ccedil;&atilde;o tenha sido recebida por engano, favor nos avisar imediatamente, atrav&eacute;s do email: ");
        // The company e-mail is used as both the mailto target and the link text. When it is
        // missing, both are empty.
        messageBuf.append("(<a href=\"mailto:")
                .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("\">")
                .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</a>)</p>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");

        messageBuf.append("<br /><br />");
        messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");

        // The footer is appended last, just before the body is closed, so it sits below the
        // notice. Both message types use it.
        insereLogoMeldariaSePermitido(messageBuf);

        messageBuf.append("</body></html>");

        return messageBuf.toString();
    }

    /**
     * Método que compõe o endereço em uma única linha.
     *
     * @param enderecoVO
     * @param numero
     * @param complemento
     */
    private String getEndereco(DynamicVO enderecoVO, String numero, String complemento) {
        StringBuffer sbEnd = new StringBuffer();

        // Each part is added only if non-empty. For example, TIPO "RUA", NOMEEND "A", number "10"
        // and complement "FUNDOS" give "RUA A, 10 - FUNDOS". With no number, "S/N" is used
        // instead. With no NOMEEND, the comma is also dropped: "RUA S/N".
        if (!StringUtils.isEmpty(enderecoVO.asString("TIPO")))
            sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("TIPO"))).append(" ");

        if (!StringUtils.isEmpty(enderecoVO.asString("NOMEEND")))
            sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND"))).append(", ");

        if (!StringUtils.isEmpty(numero))
            sbEnd.append(numero);
        else
            sbEnd.append("S/N");

        if (!StringUtils.isEmpty(complemento))
            sbEnd.append(" - ").append(StringUtils.getEmptyAsNull(complemento));

        return sbEnd.toString();

    }

    private String getTipoEmissao(BigDecimal tipoEmissao) {
        // intValue truncates, so 1.5 also counts as normal. Zero, which is what the caller passes
        // for a missing value, counts as contingency.
        if (tipoEmissao.intValue() == 1) {
            return "Normal";
        } else {
            return "Contingência";
        }
    }

    private String getAmbienteNFe(String tpAmbiente) {
        // The constant is compared first, so a null value falls through to the empty string
        // instead of throwing.
        if ("2".equals(tpAmbiente)) {
            return "Homologação";
        } else if ("1".equals(tpAmbiente)) {
            return "Produção";
        } else {
            return "";
        }
    }

    // Rodapé com o logo do fornecedor, omitido quando o parâmetro de remoção estiver ativo
    private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
        if (!paramRemoverLogoMeldariaEmail) {
            messageBuf.append(" <HR WIDTH=100% style=\"border:1px solid #228B22;\">");
            messageBuf.append("<a href=\"http://www.vendor.example\"><img src=\"https://www.vendor.example/logo.png\" width=\"120\" align='right'></a><br>");
            messageBuf.append("<p align='right'><font size=\"1\"><i>Powered by Vendor Sistemas. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a></font></p>");
            messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
        }
    }

    @Override
    protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc) {
        String assunto = null;

        StringBuffer assuntoBuf = new StringBuffer();
        assuntoBuf.append("Envio da NFCom - N.Doc ");
        // The same number format as the message body is used, so the subject and body match.
        assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
        assuntoBuf.append(" - Série ");
        assuntoBuf.append(notaVO.asString("SERIENOTA"));


        // The correction-letter suffix is added only when that CLOB has content. Both a null and
        // an empty array count as no letter.
        char[] conteudo = notaVO.asDymamicVO(getInstanceNameArquivosXML()).asClob("XMLENVCLICARTA");
        if (conteudo != null && conteudo.length > 0) {
            assuntoBuf.append(" + Carta de Correção (CC-e)");
        }

        assunto = assuntoBuf.toString();
        return assunto;
    }

    /**
     * When the note is already cancelled, it is read from NotaCancelada and only the first match
     * is used. Only this path checks the company's NFCom setup. Otherwise the note is read from
     * CabecalhoNota.
     */
    private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean notaJaCancelada) throws Exception {
        DynamicVO notaVO = null;
        if (!notaJaCancelada) {
            notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        } else {
            Collection<DynamicVO> notasCanceladasVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada",
                    "this.NUNOTA = ?", new Object[] { numeroNota }));
            // A missing cancelled note is reported through the warnings map under its number, and
            // nothing is sent.
            if (notasCanceladasVO.isEmpty()) {
                relatorioServicos.getAvisos().put(numeroNota,
                        String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
                return;
            } else {
                notaVO = notasCanceladasVO.iterator().next();
                if (!NFComUtils.ehNFComNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
                    relatorioServicos.getAvisos().put(numeroNota, String
                            .format("Empresa: %s, no configurado para NFCom", notaVO.asBigDecimal("CODEMP")));
                    return;
                }
            }
        }

        List<String> emailsDestinatarios = getDestinatarios(notaVO);
        // With no recipients, the method returns without recording any warning.
        if (emailsDestinatarios.isEmpty()) {
            return;
        }

        // The cancelled path uses a fixed model code. The other path takes the code from the
        // note's operation type.
        int codModDoc = notaJaCancelada ? 62 : notaVO.asInt("TipoOperacao.CODMODDOC");

        String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
        String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
        Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

        // One queue entry is created per recipient. All entries share the same subject, body and
        // attachments, and use the SMTP code from the company's financial record.
        for (String mailDest : emailsDestinatarios) {
            criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
                    notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
        }
    }

    private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc) {
        StringBuilder assuntoBuilder = new StringBuilder();
        assuntoBuilder.append("NFCom CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
        // The number is appended as stored, without the padding used in the authorization subject.
        assuntoBuilder.append(" - Nota Fiscal nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
        return assuntoBuilder.toString();
    }

    private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
        StringBuffer messageBuff = new StringBuffer();

        messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
        // The number/series pair is written raw, so it may differ in format from the padded number
        // in the authorization e-mail.
        messageBuff.append("<p>Mensagem referente a Nota Fiscal de Comunicações de número/Série [");
        messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA"))
                .append("]");
        messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ")
                .append(notaVO.asString("Parceiro.NOMEPARC"));
        messageBuff.append(" - CNPJ/CPF [")
                .append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");

        messageBuff.append(
                "<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
        messageBuff.append(
                "acesse o site https://dfe-portal.svrs.rs.gov.br/Nfcom informando a chave de acesso NFCom ");
        messageBuff.append(notaVO.asString("CHAVENFCOM")).append(".</p><br><br>");

        insereLogoMeldariaSePermitido(messageBuff);

        messageBuff.append("</body></html>");

        return messageBuff.toString();
    }
}

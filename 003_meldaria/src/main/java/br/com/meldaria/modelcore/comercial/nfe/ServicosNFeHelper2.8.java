package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * E-mail helper for NF-e and NFC-e notes: it validates a note before sending, and it builds the
 * HTML body and the subject. Model 65 is treated as NFC-e and every other model gets the NF-e
 * layout.
 */
public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {



	@Override
	public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			// ArquivoNFe is only dereferenced on line 31 after STATUSNFE equals "A", because &&
			// short-circuits, so notes in any other status never touch it.
			DynamicVO arquivoNFe = notaVO.asDymamicVO("ArquivoNFe");

			if (!ComercialUtils.ehNFE(notaVO)) {
				this.relatorioServicos.addAviso(nuNota,
					new StringBuilder().append("A nota ").append(nuNota).append(" Não está configurada para ser NFe.").toString());
				return;
			}

			// A note counts as approved only when both conditions hold: status "A" and an XML
			// present in ArquivoNFe. Otherwise a warning is logged and no e-mail is sent.
			if (!(("A".equals(notaVO.asString("STATUSNFE"))) && (arquivoNFe.getProperty("XML") != null))) {
				this.relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}

			DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", notaVO.asBigDecimal("CODEMP"));

			// A company with NFE empty or "0" has no NF-e environment configured, so sending stops
			// here with a warning naming CODEMP.
			if ((StringUtils.isEmpty(empresaFinVO.asString("NFE"))) || ("0".equals(empresaFinVO.asString("NFE")))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder().append("O ambiente NF-e da empresa \"").append(notaVO.asBigDecimal("CODEMP")).append("\" não está em Homologação/Produção.").toString());
				return;

			}

			// All checks above run outside a transaction and end with a warning plus a return.
			// Only the actual send runs inside execWithTX. notaVO is final because the anonymous
			// block captures it.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					enviarEmailNota(notaVO);
				}
			});

		}finally {
			// Runs on every exit path, including the early returns after warnings.
			JapeSession.close(hnd);
		}
	}

	@Override
	protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuf = new StringBuffer();
		// The formatters are created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dtHrFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");

		// modelo 65 = NFC-e; demais modelos recebem o layout de NF-e
		if (codModDoc == 65) {
			messageBuf.append("<b>Seguem dados da NFC-e em anexo.</b><br/><br/>");
			messageBuf.append("<table border=\"0\" style=\"font-family: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Série:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.CGC"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
			messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
			messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table><br/>");
		} else {

			messageBuf.append("<b>Seguem dados da NF-e em anexo.</b><br/><br/>");
			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Autorizado o uso da NF-e").append("</b><br />");
			messageBuf.append("    <b>").append("Chave de acesso: ").append(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE"))).append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Dados da NF-e").append("</b></td>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"2\" width=\"25%\"><b>").append("N&uacute;mero: ").append("</b>");
			messageBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
			messageBuf.append("  <td width=\"25%\"><b>").append("S&eacute;rie: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Data de Emiss&atilde;o: ").append("</b>");
			messageBuf.append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
			messageBuf.append("</tr>");
			// The protocol row appears only when NUMPROTOC is set. If DHPROTOC is null, the row
			// shows just the number followed by a space.
			if (notaVO.asString("NUMPROTOC") != null) {
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Protocolo de Autoriza&ccedil;&atilde;o: ").append("</b>");
				messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("NUMPROTOC"))).append(" ");
				messageBuf.append(notaVO.asTimestamp("DHPROTOC") == null ? "" : dtHrFormat.format(notaVO.asTimestamp("DHPROTOC"))).append("</td>");
				messageBuf.append("</tr>");
			}
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Ambiente: ").append("</b>");
			// Only "1" and "2" map to a label. Any other value, including null, leaves the cell
			// blank.
			messageBuf.append(getAmbienteNFe(notaVO.asString("TPAMBNFE"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Tipo de Emiss&atilde;o: ").append("</b>");
			// A null TPEMISNFE becomes zero here, so it is shown as "Contingência" rather than
			// failing.
			messageBuf.append(getTipoEmissao(notaVO.asBigDecimalOrZero("TPEMISNFE"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Valor da NF-e: ").append("</b>");
			messageBuf.append("R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");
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
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ: ").append("</b>");
			messageBuf.append(StringUtils.formataCgcCpf(notaVO.asString("Empresa.CGC"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
			// getEndereco reads the address VO without a null check, so Empresa.Endereco must
			// resolve to a record.
			messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Empresa.Endereco"), notaVO.asString("Empresa.NUMEND"), notaVO.asString("Empresa.COMPLEMENTO")))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.NOMECID")))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
			messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Dados do Destinat&aacute;rio").append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Raz&atilde;o Social / Nome: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.NOMEPARC"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ / CPF: ").append("</b>");
			// Reads the partner VO directly instead of using the dotted path, so the Parceiro
			// relation must exist.
			messageBuf.append(StringUtils.formataCgcCpf(notaVO.asDymamicVO("Parceiro").asString("CGC_CPF"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
			// Same requirement as the issuer address: Parceiro.Endereco must resolve to a record.
			messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Parceiro.Endereco"), notaVO.asString("Parceiro.NUMEND"), notaVO.asString("Parceiro.COMPLEMENTO")))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
			// Walks Parceiro and then Cidade as VOs, so both relations must resolve. Only NOMECID
			// may be null.
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asDymamicVO("Parceiro").asDymamicVO("Cidade").asString("NOMECID"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.Cidade.UnidadeFederativa.UF"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
			messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Parceiro.TELEFONE"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.EMAIL"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
		}

		// The closing section also branches on the model. NFC-e gets a lookup link plus the access
		// key, but only when a lookup URL is returned. NF-e always gets the notice block.
		if (codModDoc == 65) {
			Object url = ImpressaoNotaHelpper.getUrlConsultaNFCe(notaVO);
			if (url != null) {
				messageBuf.append("A NFC-e pode ser consultada no site (<a href=\"").append(url).append("\">").append(url).append("</a>) e no portal do Estado de origem.<br/>");
				messageBuf.append("Chave de acesso ").append(notaVO.asString("CHAVENFE")).append("<br><br>");
			}
		} else {

			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Importante").append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\" style=\"text-align: justify;\">");
			messageBuf.append("\t\t<p>A autenticidade desta NF-e pode ser verificada no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>) e no portal do Estado de origem.<br />");
			messageBuf.append("\t\tA visualiza&ccedil;&atilde;o da NF-e pode ser feita atrav&eacute;s do programa &quot;SPED - Visualizador de Nota Fiscal Eletr&ocirc;nica&quot;, dispon&iacute;vel no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>).</p>");
			messageBuf.append("\t\t<hr />");
			messageBuf.append("\t\t<p>As informa&ccedil;&otilde;es contidas nesta mensagem s&atilde;o CONFIDENCIAIS e protegidas pelo sigilo legal. A divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o do teor deste documento depende de autoriza&ccedil;&atilde;o do emissor. Caso V. Sa. n&atilde;o seja o destinat&aacute;rio, preposto ou a pessoa respons&aacute;vel pela entrega desta mensagem, fica, desde j&aacute;, notificado que qualquer divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o &eacute; estritamente proibida, sujeitando-se o infrator &agrave;s san&ccedil;&otilde;es legais Caso esta comunica&ccedil;&atilde;o tenha sido recebida por engano, favor nos avisar imediatamente, atrav&eacute;s do email: ");
			// An empty company e-mail still produces the link, with an empty mailto target and
			// empty text.
			messageBuf.append("(<a href=\"mailto:").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("\">").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</a>)</p>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
		}

		messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");
		// The footer goes after the auto-reply notice and before the closing tags. It is omitted
		// when paramRemoverLogoMeldariaEmail is set.
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");

		return messageBuf.toString();
	}

	/**
	 * Builds "TIPO NOMEEND, number - complement", skipping empty parts. A missing number becomes
	 * "S/N". For example, TIPO "RUA", NOMEEND "DAS FLORES", no number and complement "SALA 2" give
	 * "RUA DAS FLORES, S/N - SALA 2".
	 */
	private String getEndereco(DynamicVO enderecoVO, String numero, String complemento) {
		StringBuffer sbEnd = new StringBuffer();
		if (!StringUtils.isEmpty(enderecoVO.asString("TIPO"))) {
			sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("TIPO"))).append(" ");
		}
		if (!StringUtils.isEmpty(enderecoVO.asString("NOMEEND"))) {
			sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND"))).append(", ");
		}

		// The number is always written, either as given or as "S/N", so the result is never empty.
		if (!StringUtils.isEmpty(numero))
			sbEnd.append(numero);
		else {
			sbEnd.append("S/N");
		}
		if (!StringUtils.isEmpty(complemento))
			sbEnd.append(" - ").append(StringUtils.getEmptyAsNull(complemento));

		return sbEnd.toString();
	}

	/**
	 * Only an integer value of 1 is "Normal". intValue truncates, so 1.9 also counts as 1, and
	 * every other value, including 0, is "Contingência".
	 */
	private String getTipoEmissao(BigDecimal tipoEmissao) {
		if (tipoEmissao.intValue() == 1) {
			return "Normal";
		}
		return "Contingência";
	}

	/**
	 * "2" maps to Homologação and "1" to Produção. Anything else returns an empty string rather
	 * than a label.
	 */
	private String getAmbienteNFe(String tpAmbiente) {
		if ("2".equals(tpAmbiente))
			return "Homologação";
		if ("1".equals(tpAmbiente))
			return "Produção";
		return "";
	}

	private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
		if (!(paramRemoverLogoMeldariaEmail)) {
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			messageBuf.append("<a href=\"http://www.vendor-erp.example\"><img src= \"http://aplicacoes.vendor-erp.example/imagens/logo_vendor.jpg\"></a><br>");
			messageBuf.append("<i>Powered by Vendor ERP. -</i> <a href=\"http://www.vendor-erp.example\">www.vendor-erp.example</a><br>");
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
		}
	}

	/**
	 * Builds the subject in the form "Envio da NF-e - N.Doc <NUMNOTA> - Série <SERIENOTA>", with
	 * the NFC-e prefix used for model 65. NUMNOTA uses the same stringZero width of 9 as the body,
	 * so subject and body show the same number.
	 */
	@Override
	protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc) {
		String assunto = null;
		StringBuffer assuntoBuf = new StringBuffer();
		if (codModDoc == 65) {
			assuntoBuf.append("Envio da NFC-e - N.Doc ");
		} else {
			assuntoBuf.append("Envio da NF-e - N.Doc ");
		}
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - Série ");
		// StringBuffer.append writes a null String as the text "null", so a missing series appears
		// literally in the subject.
		assuntoBuf.append(notaVO.asString("SERIENOTA"));
		// ArquivoNFe must exist here. A non-empty XMLENVCLICARTA marks that a correction letter
		// exists, and the subject then gains the CC-e suffix. A null or zero-length content leaves
		// the subject unchanged.
		char[] conteudo = notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");
		if (conteudo != null && conteudo.length > 0) {
			assuntoBuf.append(" + Carta de Correção (CC-e)");
		}
		assunto = assuntoBuf.toString();
		return assunto;
	}

}

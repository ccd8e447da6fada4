package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * Builds the HTML body and the subject line of e-mails sent with electronic fiscal documents
 * (NF-e and NFC-e), along with small helpers for addresses, emission type and environment.
 */
public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

		@Override
		protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
			StringBuffer messageBuf = new StringBuffer();
			// The formatters are created on each call and never shared, since SimpleDateFormat
			// instances are not thread-safe.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat dtHrFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");
			// modelo 65 = NFC-e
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
				// DTNEG is formatted without a null check, so the note must carry a negotiation
				// date or format throws.
				messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
				messageBuf.append("</tr>");
				messageBuf.append("<tr>");
				messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
				// The DecimalFormat pattern keeps exactly two decimals and at least one integer
				// digit, so 0.5 renders as "0.50". Separators follow the default locale.
				messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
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
				// The protocol row appears only when NUMPROTOC is set. A missing DHPROTOC leaves
				// just the number, with no date.
				if (notaVO.asString("NUMPROTOC") != null) {
					messageBuf.append("<tr>");
					messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Protocolo de Autoriza&ccedil;&atilde;o: ").append("</b>");
					messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("NUMPROTOC"))).append(" ");
					messageBuf.append(notaVO.asTimestamp("DHPROTOC") == null ? "" : dtHrFormat.format(notaVO.asTimestamp("DHPROTOC"))).append("</td>");
					messageBuf.append("</tr>");
				}
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Ambiente: ").append("</b>");
				messageBuf.append(getAmbienteNFe(notaVO.asString("TPAMBNFE"))).append("</td>");
				messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Tipo de Emiss&atilde;o: ").append("</b>");
				// asBigDecimalOrZero turns a missing emission type into 0, so getTipoEmissao never
				// receives null and reports such a note as contingency.
				messageBuf.append(getTipoEmissao(notaVO.asBigDecimalOrZero("TPEMISNFE"))).append("</td>");
				messageBuf.append("</tr>");
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Valor da NF-e: ").append("</b>");
				messageBuf.append("R$").append(StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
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
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ/CPF: ").append("</b>");
				messageBuf.append(StringUtils.formataCgcCpf(notaVO.asString("Empresa.CGC"))).append("</td>");
				messageBuf.append("</tr>");
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
				messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Empresa.Endereco"), notaVO.asString("Empresa.NUMEND"), notaVO.asString("Empresa.COMPLEMENTO"))))
						.append("</td>");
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
				messageBuf.append(StringUtils.formataCgcCpf(notaVO.asDymamicVO("Parceiro").asString("CGC_CPF"))).append("</td>");
				messageBuf.append("</tr>");
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
				messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Parceiro.Endereco"), notaVO.asString("Parceiro.NUMEND"), notaVO.asString("Parceiro.COMPLEMENTO"))))
						.append("</td>");
				messageBuf.append("</tr>");
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
				// Walks the related VOs one step at a time, so Parceiro and its Cidade must both
				// be present for this cell to be built.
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
	
			// Branches on the model a second time because the closing block differs. An NFC-e gets
			// the lookup link only when a URL is found; otherwise nothing is added before the
			// common footer.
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
				// The issuer e-mail serves as both the mailto target and the link text. When it is
				// missing, both are empty.
				messageBuf.append("(<a href=\"mailto:").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("\">").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</a>)</p>");
				messageBuf.append("  </td>");
				messageBuf.append("</tr>");
				messageBuf.append("</table>");
				messageBuf.append("<br /><br />");
			}
			// Appended for every model, after the model-specific block and before the optional
			// logo. "</body></html>" has to stay last.
			messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");
			insereLogoMeldariaSePermitido(messageBuf);
			messageBuf.append("</body></html>");
			return messageBuf.toString();
		}

		/**
		 * Joins the parts as "TIPO NOMEEND, numero - complemento", skipping empty parts. For
		 * example, TIPO "RUA", NOMEEND "XV", no number and complemento "SALA 2" give "RUA XV, S/N
		 * - SALA 2". The result is never null and always holds a number or "S/N". enderecoVO must
		 * not be null.
		 */
		private String getEndereco(DynamicVO enderecoVO, String numero, String complemento) {
			StringBuffer sbEnd = new StringBuffer();
			if (!StringUtils.isEmpty(enderecoVO.asString("TIPO"))) {
				sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("TIPO"))).append(" ");
			}
			if (!StringUtils.isEmpty(enderecoVO.asString("NOMEEND"))) {
				sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND"))).append(", ");
			}
			if (!StringUtils.isEmpty(numero)) {
				sbEnd.append(numero);
			} else {
				sbEnd.append("S/N");
			}
			if (!StringUtils.isEmpty(complemento)) {
				sbEnd.append(" - ").append(StringUtils.getEmptyAsNull(complemento));
			}
			return sbEnd.toString();
		}

		/**
		 * Only a value whose integer part is 1 reads "Normal"; every other code, including the 0
		 * that a missing TPEMISNFE becomes, reads as contingency. The fraction is dropped, so 1.7
		 * also counts as 1. The argument must not be null.
		 */
		private String getTipoEmissao(BigDecimal tipoEmissao) {
			if (tipoEmissao.intValue() == 1) {
				return "Normal";
			} else {
				return "Contingência";
			}
		}

		/**
		 * "1" maps to production and "2" to homologation. Null or any other text gives an empty
		 * cell rather than an error.
		 */
		private String getAmbienteNFe(String tpAmbiente) {
			if ("2".equals(tpAmbiente)) {
				return "Homologação";
			} else if ("1".equals(tpAmbiente)) {
				return "Produção";
			} else {
				return "";
			}
		}

		/**
		 * The logo and signature block is added only when paramRemoverLogoMeldariaEmail is false.
		 * It is written inside the body, so it must run before the closing tags.
		 */
		private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
			if (! paramRemoverLogoMeldariaEmail) {
				messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
				messageBuf.append("<a href=\"http://www.vendor.example\"><img src= \"http://images.vendor.example/imagens/logo.jpg\"></a><br>");
				messageBuf.append("<i>Powered by Acme Software. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a><br>");
				messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			}
		}

		/**
		 * Builds "Envio da NF-e - N.Doc <number> - Série <series>", using the NFC-e wording only
		 * for model 65.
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
			// Unlike the body, the series is appended as is, so a null SERIENOTA shows up as the
			// text "null".
			assuntoBuf.append(notaVO.asString("SERIENOTA"));
			// The subject gains the correction-letter suffix only when the related ArquivoNFe
			// holds a non-empty XMLENVCLICARTA. That related VO must exist, because asClob is
			// called on it directly.
			char[] conteudo = notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");
			if (conteudo != null && conteudo.length > 0) {
				assuntoBuf.append(" + Carta de Correção (CC-e)");
			}
			assunto = assuntoBuf.toString();
			return assunto;
		}
}

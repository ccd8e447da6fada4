package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoBoletoHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class BoletoHelper {

	private ConfiguracaoBoleto configBoleto;
	private EntityFacade dwfEntityFacade;
	private Collection emailsNaoEnviados;
	private int qtdEmailEnviados;

	/**
	 * A printed invoice PDF. A null prefixoAnexo selects the default "Nota_fiscal_" file name.
	 */
	private static class NotaImpressa {
		private byte[] pdf;
		private String numeroNota;
		private BigDecimal nuNota;
		private String prefixoAnexo;

		@SuppressWarnings("unused")
		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
		}

		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
			this.prefixoAnexo = prefixoAnexo;
		}
	}

	/**
	 * Exposed to the e-mail template as instance functions over the attachment file names.
	 */
	public static class AnexosFunctions {
		Collection<String> porNome;

		public AnexosFunctions(Collection<String> c) {
			this.porNome = c;
		}

		// A trailing '%' in the name makes it match by prefix, ignoring case.
		@SuppressWarnings("unused")
		public boolean TEM_ANEXO(String nome) {
			boolean startsWith = false;
			if (nome.endsWith("%")) {
				startsWith = true;
				nome = nome.substring(0, nome.length() - 1);
			}
			for (Iterator<String> ite = porNome.iterator(); ite.hasNext();) {
				String itemNome = ite.next();
				if (startsWith) {
					// Only the first nome.length() characters are compared, so "Boleto%" matches
					// "Boleto_1.pdf", and a bare "%" matches any attachment.
					if (itemNome.regionMatches(true, 0, nome, 0, nome.length()))
						return true;
				} else {
					if (itemNome.equalsIgnoreCase(nome))
						return true;
				}

			}
			return false;
		}
	}

	/**
	 * Returns VLRDESDOB for the entry, plus VLRVARCAMBIAL when the parameter is on. If no row is
	 * found the result is zero.
	 */
	private static BigDecimal getTotVlrDesdobramento(Connection conn, BigDecimal nuFin) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totDuplicata = 0;

		// The parameter must be set, because unboxing a null Boolean throws.
		boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESDOB, VLRVARCAMBIAL");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ? ");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			int pos = 1;

			sqlPreparedStatement.setBigDecimal(pos++, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				totDuplicata = rset.getDouble("VLRDESDOB");
				if (usaMeldariaCivil)
					totDuplicata += rset.getDouble("VLRVARCAMBIAL");
			}
		} finally {
			// Closing the statement also closes its ResultSet under JDBC.
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
		return BigDecimal.valueOf(totDuplicata);
	}

	/**
	 * Sums the partner's overdue open receivables (no DHBAIXA, not provisional, RECDESP = 1, due
	 * before today) per year-month. It fills the count, the total and two 190-character month-list
	 * fields in row.
	 */
	private void buscaTitulosVencidos(Map<String, Object> row, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT");
			sqlBuf.append(" yearMonth(DTVENC) AS ANOMES,");
			sqlBuf.append(" COUNT(*) QTDE,");
			sqlBuf.append(" SUM(VLRDESDOB) TOTAL");
			sqlBuf.append(" FROM ");
			sqlBuf.append(" TGFFIN");
			sqlBuf.append(" WHERE ");
			sqlBuf.append(" CODPARC = :CODPARC");
			sqlBuf.append(" AND DHBAIXA IS NULL AND PROVISAO = 'N' AND RECDESP = 1");
			sqlBuf.append(" AND DTVENC < :HOJE ");
			sqlBuf.append(" GROUP BY yearMonth(DTVENC)");
			sqlBuf.append(" ORDER BY yearMonth(DTVENC)");
			sql = new NativeSql(jdbc);
			sql.appendSql(sqlBuf.toString());
			sql.setNamedParameter("CODPARC", row.get("CODPARC"));
			sql.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));

			ResultSet rset = sql.executeQuery();
			double curTotalVenc = 0;
			int qtdeTitulo = 0;
			StringBuffer mesesBuf = new StringBuffer();
			while (rset.next()) {
				// ANOMES is read as four year digits followed by two month digits. A shorter value
				// makes substring throw.
				int mes = Integer.valueOf(rset.getString("ANOMES").substring(4, 6));
				String ano = rset.getString("ANOMES").substring(0, 4);
				qtdeTitulo = qtdeTitulo + rset.getInt("QTDE");
				curTotalVenc = curTotalVenc + rset.getDouble("TOTAL");

				if (mesesBuf.length() > 0)
					mesesBuf.append(',');

				// Each month adds "count-MonthName/year", for example "2-Março/" followed by the
				// four-digit year for two titles due in March.
				mesesBuf.append(rset.getInt("QTDE")).append("-").append(getMesExtenso(mes)).append("/").append(ano);
			}
			// Padding to 380 characters keeps both 190-character substrings in range even when
			// there are no overdue titles and the buffer is empty.
			String montaMeses = StringUtils.pad(mesesBuf, 380);
			row.put("QTD_TIT_VENC", StringUtils.pad(qtdeTitulo, 3));
			row.put("TOT_TIT_VENC", StringUtils.formatNumeric(curTotalVenc));

			row.put("DATS_TIT_VENC01", montaMeses.substring(0, 190));
			row.put("DATS_TIT_VENC02", montaMeses.substring(190, 380));
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Month names for 1 to 12. Any other value gives an empty string.
	 */
	private String getMesExtenso(int mes) {
		String mesExt = "";
		if (mes == 1) {
			mesExt = "Janeiro";
		}
		if (mes == 2) {
			mesExt = "Fevereiro";
		}
		if (mes == 3) {
			mesExt = "Março";
		}
		if (mes == 4) {
			mesExt = "Abril";
		}
		if (mes == 5) {
			mesExt = "Maio";
		}
		if (mes == 6) {
			mesExt = "Junho";
		}
		if (mes == 7) {
			mesExt = "Julho";
		}
		if (mes == 8) {
			mesExt = "Agosto";
		}
		if (mes == 9) {
			mesExt = "Setembro";
		}
		if (mes == 10) {
			mesExt = "Outubro";
		}
		if (mes == 11) {
			mesExt = "Novembro";
		}
		if (mes == 12) {
			mesExt = "Dezembro";
		}
		return mesExt;
	}

	/**
	 * Returns null unless contacts are chosen by filter and the personalized filter has an
	 * expression. The parameters come from the filter's "parameters" child.
	 */
	private EntityDAO.CompiledCriteria buildFilterContato() throws Exception {
		EntityDAO.CompiledCriteria compiledFilter = null;
		if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(this.configBoleto.getTipoEnvioContatoParceiro())
				&& this.configBoleto.personalizedFilter != null) {
			String filterExpression = XMLUtils.getContentChildAsString(this.configBoleto.personalizedFilter,
					"expression");
			if (filterExpression != null) {
				Collection<Object> parameters = ParameterUtils.processParameters(
						this.configBoleto.personalizedFilter.getChild("parameters"));
				Map manualAlias = new HashMap();
				compiledFilter = this.dwfEntityFacade.getDAOInstance("Contato").buildCompiledCriteria(
						filterExpression, manualAlias, parameters.toArray());
			}
		}
		return compiledFilter;
	}

	/**
	 * Queues one message per partner in MSDFilaMensagem, with stored attachments, extra recipients
	 * and one EmailBoletos row per financial entry. Returns true if at least one message was
	 * queued. An empty map returns false without opening a session.
	 */
	private boolean enviarEmails(Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
		boolean temAlgumEnvioEmail = false;
		if (anexosParceiro.isEmpty())
			return temAlgumEnvioEmail;

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// The unsent list is reset on each call, but qtdEmailEnviados is not, so the count
			// accumulates across calls.
			this.emailsNaoEnviados.clear();
			for (Iterator<?> ite = anexosParceiro.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				Object chave = entry.getKey();
				// Map keys must be BigDecimal partner codes, or this cast fails.
				BigDecimal codParc = (BigDecimal) chave;
				DynamicVO parcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParc });
				BoletosAnexo anexos = (BoletosAnexo) entry.getValue();
				String emailDestinatario = null;

				Collection<String> emailsContatosDestinatarios = new ArrayList<>();

				// The partner's own address is used only when the configuration allows it and the
				// address is not blank. It is trimmed first.
				if (this.configBoleto.isEnviarEmailParceiro()
						&& StringUtils.getEmptyAsNull(parcVO.asString("EMAIL")) != null) {
					emailDestinatario = parcVO.asString("EMAIL").trim();
				}
				if (StringUtils.getEmptyAsNull(this.configBoleto.getTipoEnvioContatoParceiro()) != null) {
					if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(this.configBoleto.getTipoEnvioContatoParceiro())) {
						emailsContatosDestinatarios.addAll(buildEmailContatosUsaFiltro(codParc, jdbcWrapper));
					} else {
						emailsContatosDestinatarios.addAll(getEmailsContatosRecebemBoleto(parcVO));
					}
				}

				// Partners with neither their own address nor a contact address are recorded here,
				// and no attachment rows are created for them.
				if (emailDestinatario == null && emailsContatosDestinatarios.isEmpty()) {
					this.emailsNaoEnviados.add(parcVO);
				} else {
					// Boleto files are numbered from 1, giving "Boleto_1.pdf", "Boleto_2.pdf" when
					// the prefix is blank.
					int count = 1;
					Collection<BigDecimal> anexosEmail = new ArrayList<>();
					for (Iterator<?> iteAnexo = anexos.getBoletos().iterator(); iteAnexo.hasNext();) {
						byte[] anexo = (byte[]) iteAnexo.next();

						String prefixo = StringUtils.getNullAsEmpty(anexos.getPrefixoBoletoAnexo());
						if (prefixo.length() == 0)
							prefixo = "Boleto";
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoMensagem");

						String nomeArq = new StringBuilder(String.valueOf(prefixo)).append("_").append(count)
								.append(".pdf").toString();
						anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
						anexoMsgVO.setProperty("TIPO", "application/pdf");
						anexoMsgVO.setProperty("ANEXO", anexo);

						PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
								(EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						count++;
						anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
					}

					for (Iterator<NotaImpressa> iteNota = anexos.getNotas().iterator(); iteNota.hasNext();) {
						NotaImpressa anexo = iteNota.next();
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoMensagem");
						String nomeArq = null;

						// With a prefix the name is prefix_number.pdf. Otherwise it is
						// Nota_fiscal_number.pdf.
						if (anexo.prefixoAnexo != null)
							nomeArq = new StringBuilder(String.valueOf(anexo.prefixoAnexo)).append("_")
									.append(anexo.numeroNota).append(".pdf").toString();
						else {
							nomeArq = new StringBuilder("Nota_fiscal_").append(anexo.numeroNota).append(".pdf")
									.toString();
						}
						anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
						anexoMsgVO.setProperty("TIPO", "application/pdf");
						anexoMsgVO.setProperty("ANEXO", anexo.pdf);

						PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
								(EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
					}

					for (Iterator<?> iteOutros = anexos.getOutrosRelatorios().entrySet().iterator(); iteOutros
							.hasNext();) {
						Map.Entry<?, ?> item = (Map.Entry<?, ?>) iteOutros.next();
						// The report's map key becomes its file name.
						String nomeArq = item.getKey() + ".pdf";
						byte[] anexo = (byte[]) item.getValue();
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoMensagem");
						anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
						anexoMsgVO.setProperty("TIPO", "application/pdf");
						anexoMsgVO.setProperty("ANEXO", anexo);

						PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
								(EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
					}

					String modeloEMail = null;
					BigDecimal codSMTP = null;
					// If the company is not found, the template and SMTP stay null, which leads to
					// the fixed plain-text message unless the procedure supplies both.
					try {
						DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
								anexos.getCodEmp());
						modeloEMail = empresaVO.asString("ARQMODBOLETO");
						codSMTP = empresaVO.asBigDecimal("CODSMTP");
					} catch (FinderException finderException) {
					}

					// An optional procedure, named by a parameter, may override the e-mail template and SMTP server
					String nomeProcConfigBoletoSmtp = StringUtils.getNullAsEmpty(
							MGECoreParameter.getParameter("mge.nome.procedure.configura.smtp.boleto"));
					String nufinBoletoProcedure = "";

					// Only the first row's NUFIN is passed to the procedure, because the loop
					// breaks after one row. With no rows the string stays empty and the procedure
					// is not called.
					for (Map<String, Object> linha : anexos.getDados()) {
						if (nufinBoletoProcedure.isEmpty()) {
							nufinBoletoProcedure = ((BigDecimal) linha.get("NUFIN")).toString();
							break;
						}
					}
					
					if (!StringUtils.isEmpty(nomeProcConfigBoletoSmtp) && !StringUtils.isEmpty(nufinBoletoProcedure)) {
						ProcedureCaller procCaller = new ProcedureCaller(nomeProcConfigBoletoSmtp);
						procCaller.addInputParameter(nufinBoletoProcedure);
						procCaller.addOutputParameter(12, "ARQMODBOLETO");
						procCaller.addOutputParameter(3, "CODSMTP");
						try {
							procCaller.execute(jdbcWrapper.getConnection());
							// The override applies only when both outputs are non-empty. Otherwise
							// the company's template and SMTP stay. Any failure is rethrown with a
							// message that names only the procedure and drops the cause.
							if (!StringUtils.isEmpty(procCaller.resultAsString("ARQMODBOLETO"))
									&& !BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODSMTP"))) {
								modeloEMail = StringUtils.getEmptyAsNull(procCaller.resultAsString("ARQMODBOLETO"));
								codSMTP = procCaller.resultAsBigDecimal("CODSMTP");
							}
							nufinBoletoProcedure = "";
						} catch (Exception e) {
							throw new Exception(new StringBuilder("Verifique a Procedure ")
									.append(nomeProcConfigBoletoSmtp).append(".").toString());
						}
					}

					String assunto;
					String mensagem;
					if (modeloEMail != null) {
						// The names of the attachments already stored are collected so the
						// template can test them through TEM_ANEXO.
						Collection anexosPorNome = new ArrayList();

						for (Iterator<?> ite2 = this.dwfEntityFacade
								.findByDynamicFinderAsVO(new FinderWrapper("AnexoMensagem", "this.NUANEXO inCollection[]",
										new Object[] { anexosEmail }))
								.iterator(); ite2.hasNext();) {
							DynamicVO aneVO = (DynamicVO) ite2.next();
							anexosPorNome.add(aneVO.asString("NOMEARQUIVO"));
						}
						AnexosFunctions af = new AnexosFunctions(anexosPorNome);

						AmbienteImpressaoBoletoHelper ambienteImpressao = AmbienteImpressaoBoletoHelper
								.build(anexos.getDados());
						ambienteImpressao.getEnvironment().addInstanceFunctions(af);
						ambienteImpressao.getEnvironment().putVariable("nomeParc", parcVO.asString("NOMEPARC"));
						ambienteImpressao.getEnvironment().putVariable("razaoSocial", parcVO.asString("RAZAOSOCIAL"));

						EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());

						EMailProcessor.Message msgProcessada = eMailProcessor.process(modeloEMail);
						assunto = msgProcessada.getSubject();
						mensagem = msgProcessada.getBody();

						// Inline images produced by the template are stored with their CID and
						// linked to the message like any other attachment.
						if (msgProcessada.getImages() != null) {
							for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages()
									.entrySet()) {
								DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
										.getDefaultValueObjectInstance("AnexoMensagem");
								EMailProcessor.Attachment attachment = img.getValue();
								anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
								anexoMsgVO.setProperty("ANEXO", attachment.getData());
								anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
								anexoMsgVO.setProperty("CID", img.getKey());

								PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
										(EntityVO) anexoMsgVO);
								anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
								BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
								anexosEmail.add(nuAnexo);
							}
						}
					} else {
						// Without a template, a fixed subject and a body stamped with the current
						// time are used. MIMETYPE is left unset in that case.
						assunto = "Boleto(s) MeldariaW";
						SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						String strDataAgora = dtFormat.format(new Timestamp(System.currentTimeMillis()));
						StringBuffer mensagemBuff = new StringBuffer();
						mensagemBuff.append("Em anexo consta o(s) boleto(s)");
						mensagemBuff.append(" em formato pdf gerado em ");
						mensagemBuff.append(strDataAgora);
						mensagemBuff.append(".\n\nEsta é um mensagem automática, favor não respondê-la.");
						mensagem = mensagemBuff.toString();
					}

					if (emailDestinatario == null && emailsContatosDestinatarios.isEmpty()) {
						continue;
					}
					DynamicVO filaVO = (DynamicVO) this.dwfEntityFacade
							.getDefaultValueObjectInstance("MSDFilaMensagem");

					// Without the partner's own address, the first contact becomes the main recipient
					if (emailDestinatario != null)
						filaVO.setProperty("EMAIL", emailDestinatario);
					else if (!emailsContatosDestinatarios.isEmpty()) {
						Iterator<?> iteContatos = emailsContatosDestinatarios.iterator();
						filaVO.setProperty("EMAIL", iteContatos.next());
						// The first contact is removed after becoming the main recipient so it is
						// not added again as an extra destination below.
						iteContatos.remove();
					} else {
						throw new Exception("Não foi possível resolver os destinatários");
					}

					// Queued as pending, with up to three send attempts.
					filaVO.setProperty("CODCON", BigDecimal.ZERO);
					filaVO.setProperty("CODMSG", null);
					filaVO.setProperty("STATUS", "Pendente");
					filaVO.setProperty("TIPOENVIO", "E");
					filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
					filaVO.setProperty("ASSUNTO", assunto);
					filaVO.setProperty("TIPODOC", "B");
					filaVO.setProperty("CODSMTP", codSMTP);
					// Round-tripping through ISO-8859-1 replaces every character outside Latin-1
					// with '?', so the stored body holds only Latin-1 text.
					filaVO.setProperty("MENSAGEM",
							new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
					if (modeloEMail != null)
						filaVO.setProperty("MIMETYPE", "text/html");

					PersistentLocalEntity filaEntity = this.dwfEntityFacade.createEntity("MSDFilaMensagem",
							(EntityVO) filaVO);
					filaVO = (DynamicVO) filaEntity.getValueObject();

					BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

					if (!emailsContatosDestinatarios.isEmpty()) {
						for (String email : emailsContatosDestinatarios) {
							DynamicVO emailContatoVO = (DynamicVO) this.dwfEntityFacade
									.getDefaultValueObjectInstance("MSDDestFilaMensagem");
							emailContatoVO.setProperty("CODFILA", codFila);
							emailContatoVO.setProperty("EMAIL", email);
							this.dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailContatoVO);
						}
					}
					for (Iterator<?> iteAnexosEmail = anexosEmail.iterator(); iteAnexosEmail.hasNext();) {
						BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();
						DynamicVO anexoPorMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoPorMensagem");
						anexoPorMsgVO.setProperty("CODFILA", codFila);
						anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);
						this.dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
					}

					// Links every financial entry in the batch to the queued message.
					for (Map<String, Object> linha : anexos.getDados()) {
						BigDecimal nuFin = (BigDecimal) linha.get("NUFIN");
						DynamicVO ligacaoFinanceiroEmailVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("EmailBoletos");
						ligacaoFinanceiroEmailVO.setProperty("CODFILA", codFila);
						ligacaoFinanceiroEmailVO.setProperty("NUFIN", nuFin);
						this.dwfEntityFacade.createEntity("EmailBoletos", (EntityVO) ligacaoFinanceiroEmailVO);
					}

					// Counted once per partner queued, however many recipients the message has.
					this.qtdEmailEnviados++;
					temAlgumEnvioEmail = true;
				}
			}
		} finally {
			// The session is closed even when queuing fails partway.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return temAlgumEnvioEmail;
	}
}

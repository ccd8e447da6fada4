package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * <h1>Classe responsável pelo processamento das ocorrências em um arquivo de retorno</h1>
 */
public class ProcessamentoRetornoHelper
{
	private Collection<LogEntry> logEntryList;

	// Mapa com os dados extraidos do registro de detalhe do mapeamento do banco
	private Map<String, String> mapDeCampos;

	/**
	 * Set when registering a return field fails; the e-mail path never sets it.
	 */
	private boolean possuiErro;

	/**
	 * Written into DTALTER of every title whose nosso número is updated.
	 */
	private Timestamp dataHoraAlteracao;

	private EntityFacade dwfEntityFacade;

	/**
	 * Grava no título o nosso número informado no retorno
	 *
	 * @param ocorrencia
	 * @throws Exception
	 */
	private void registrarNossoNumero(Ocorrencia ocorrencia) throws Exception {
		// Runs only when the return file carries a non-empty NOSSONUMERO. The finder skips titles
		// that already hold that number, have RECDESP zero or are provisional. The confirmation
		// entry is logged even when no title was updated.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) != null) {
			try {
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder (
						new FinderWrapper("Financeiro", "this.NUFIN = ? AND (this.NOSSONUM IS NULL OR NOSSONUM <> ?)" +
								" AND this.RECDESP <> 0 AND this.PROVISAO <> 'S'", new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("NOSSONUMERO")}));
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity)financeiros.iterator().next();
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
					financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
					persistentFinanceiro.setValueObject(financeiroVO);
				}
				String msg = String.format("ENTRADA CONFIRMADA: " + "NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"));
				logEntryList.add(new LogEntry(13).oco(ocorrencia).getCamposMap().msg(msg));
			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DO NOSSO NÚMERO: " +
						"NUFIN=%d, NOSSONUM= %s, %s", ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), e.getMessage());
				logEntryList.add(new LogEntry(33).oco(ocorrencia).getCamposMap().msg(msg));
				possuiErro = true;
				verificarDeadLock(e);
			}
		}
	}

	private void registraQRCodePix(Ocorrencia ocorrencia) throws Exception {
		// Same pattern as the nosso número: only a non-empty QRCODE is written, into EMVPIX, and
		// only when it differs. The log entry quotes CHAVEPIX, not the QR code.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("QRCODE")) != null) {
			try {
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder (
						new FinderWrapper("Financeiro", "this.NUFIN = ? AND (this.EMVPIX IS NULL OR EMVPIX <> ?)",
								new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("QRCODE")}));
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity)financeiros.iterator().next();
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("EMVPIX", mapDeCampos.get("QRCODE"));
					persistentFinanceiro.setValueObject(financeiroVO);
				}
				String msg = String.format("ENTRADA CONFIRMADA: " + "NUFIN=%d, CHAVEPIX=%s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("CHAVEPIX"));
				logEntryList.add(new LogEntry(42).oco(ocorrencia).getCamposMap().msg(msg));
			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DA CHAVE PIX: " +
						"NUFIN=%d, CHAVEPIX= %s, %s", ocorrencia.getNuFin().intValue(), mapDeCampos.get("CHAVEPIX"), e.getMessage());
				logEntryList.add(new LogEntry(39).oco(ocorrencia).getCamposMap().msg(msg));
				possuiErro = true;
				verificarDeadLock(e);
			}
		}
	}

	/**
	 * Every failure here is logged with code 44 and swallowed, and possuiErro is not set. The
	 * confirmation entry 43 is logged even when the title is not found.
	 */
	private void enviaEmailPix(final Ocorrencia ocorrencia) throws Exception {
		try {
			final int codModeloEmail = ocorrencia.getCodModeloEmailPix();
			ocorrencia.getCodTipOper();
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder (
					new FinderWrapper("Financeiro", "this.NUFIN = ? ", new Object[] { ocorrencia.getNuFin()}));
			if (!financeiros.isEmpty()) {
				PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity)financeiros.iterator().next();
				DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

				DynamicVO parceiroVO = financeiroVO.asDymamicVO("Parceiro");
				DynamicVO empresaVO = financeiroVO.asDymamicVO("Empresa");
				DynamicVO empresaFinVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
				DynamicVO modeloEmailVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEmail", new Object[]{codModeloEmail});

				BigDecimal emailRemetente = (BigDecimal)getEmailRemetente(modeloEmailVO, empresaFinVO);

				// Recipients are the partner's qualifying contacts plus the partner's own EMAIL;
				// the list is not deduplicated.
				Collection<String> emailsContatosDestinatarios = new ArrayList<>();
				emailsContatosDestinatarios.addAll(getEmailsContatosRecebemPix(parceiroVO));
				emailsContatosDestinatarios.add(financeiroVO.asString("Parceiro.EMAIL"));

				// The PDF is rendered and stored once, and that one attachment is shared by every
				// queued message.
				byte[] buildRelatorioFormat = buildRelatorioPdf(ocorrencia.getRelatFormPix(), financeiroVO);
				BigDecimal nuAnexo = salvarPDFAnexo(buildRelatorioFormat, financeiroVO);
				setFilaEmail(nuAnexo, emailsContatosDestinatarios, modeloEmailVO, emailRemetente, parceiroVO, empresaVO, financeiroVO);
			}

			String msg = String.format("ENTRADA CONFIRMADA PARA O ENVIO DE EMAIL");
			logEntryList.add(new LogEntry(43).oco(ocorrencia).getCamposMap().msg(msg));

		} catch (Exception e) {
			String msg = String.format("ERRO NO ENVIO DE EMAIL %s", e.getMessage());
			logEntryList.add(new LogEntry(44).oco(ocorrencia).getCamposMap().msg(msg));
		}
	}

	/**
	 * Two passes: every queue row is created first, then each one is linked to the single
	 * attachment through AnexoPorMensagem using the CODFILA read back from the created entity. One
	 * row is queued per address, duplicates included.
	 */
	private void setFilaEmail(BigDecimal nuAnexo, Collection<String> emailsContatosDestinatarios, DynamicVO modeloEmailVO,
			BigDecimal emailRemetente, DynamicVO parVO, DynamicVO empVO, DynamicVO finVO) throws Exception {
		ArrayList<DynamicVO> filaVOS = new ArrayList<DynamicVO>();
		for(String email : emailsContatosDestinatarios) {

			HashMap<String, String> vars = new HashMap<String, String>();
			vars.put("RAZAOSOCIALPAR", parVO.asString("RAZAOSOCIAL"));
			vars.put("RAZAOSOCIALEMP", empVO.asString("RAZAOSOCIAL"));
			vars.put("NUMNOTA", finVO.asBigDecimal("NUMNOTA").toString());
			// A blank DESDOBRAMENTO becomes a single space so the template variable is never left
			// empty.
			vars.put("DESDOBRAMENTO", (StringUtils.getEmptyAsNull(finVO.asString("DESDOBRAMENTO")) == null) ? " ":finVO.asString("DESDOBRAMENTO"));
			vars.put("DTNEG", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTNEG")).toString());
			vars.put("DTVENC", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTVENC")).toString());
			vars.put("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").toString());
			vars.put("CGC_CPF", finVO.asString("CGC_CPF_PARC"));
			vars.put("CGC", empVO.asString("CGC"));

			String modeloEmailConteudo = StringUtils.replaceVars(vars, modeloEmailVO.asString("CONTEUDO"));
			String modeloEmailAssunto = StringUtils.replaceVars(vars, modeloEmailVO.asString("ASSUNTO"));

			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			filaVO.setCODCON(BigDecimal.ZERO);
			filaVO.setEMAIL(email);
			filaVO.setCODMSG(null);
			filaVO.setCODSMTP(emailRemetente);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			filaVO.setTIPODOC("B");
			// Each queued message allows at most three send attempts.
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3l));
			// The ISO-8859-1 round trip turns any character outside Latin-1 into '?', so "€" in
			// the template is queued as "?"; accented Latin-1 letters such as "ç" pass through
			// unchanged.
			filaVO.setMENSAGEM(new String(modeloEmailConteudo.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			filaVO.setASSUNTO(modeloEmailAssunto);

			PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO)filaVO);
			DynamicVO filaVO1 = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			filaVO1 = (DynamicVO)filaEntity.getValueObject();
			filaVOS.add(filaVO1);
		}

		for (DynamicVO filavo : filaVOS) {
			BigDecimal codFila = filavo.asBigDecimal("CODFILA");
			DynamicVO anexoPorMsgVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", codFila);
			anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
			dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO)anexoPorMsgVO);
		}


	}

	/**
	 * A contact counts only with a non-empty EMAIL and both ATIVO and RECEBEBOLETOEMAIL equal to
	 * "S"; null flags exclude it.
	 */
	private Collection<String> getEmailsContatosRecebemPix(DynamicVO parceiroVO) {
		Collection contatos = parceiroVO.asCollection("Contato");
		Collection<String> emailsCotantosRecebemPix = new ArrayList<>();
		Iterator iteCtt = contatos.iterator();
		while (iteCtt.hasNext()) {
			DynamicVO contatoVO = (DynamicVO) iteCtt.next();
			if ((StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null) &&
					("S".equals(contatoVO.asString("ATIVO"))) &&
					("S".equals(contatoVO.asString("RECEBEBOLETOEMAIL")))) {
				emailsCotantosRecebemPix.add(contatoVO.asString("EMAIL"));
			}
		}
		return emailsCotantosRecebemPix;
	}

	/**
	 * The sender server is chosen in order: the template's CODSMTP, then the company's, then the
	 * ServidorSMTP whose USUARIO equals the third ';' token of TSIPAR MSDSMTPPROP. The result is
	 * null when that parameter row or that server is missing.
	 */
	private Object getEmailRemetente(DynamicVO modEmailVO, DynamicVO empVO) throws Exception {
		if (modEmailVO.asBigDecimal("CODSMTP") != null) {
			return modEmailVO.asBigDecimal("CODSMTP");
		} else if (empVO.asBigDecimal("CODSMTP") != null) {
			return empVO.asBigDecimal("CODSMTP");
		} else {
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
				ResultSet rset = pstm.executeQuery();
				if (!rset.next()) {
					return null;
				}
				String smtpProp = rset.getString(1);

				// Propriedades do servidor SMTP padrão separadas por ';'; a terceira é o usuário remetente
				StringTokenizer st = new StringTokenizer(smtpProp, ";");
				String[] smtpConfig = new String[6];
				int tokenAtual = 0;
				while (st.hasMoreTokens()) {
					smtpConfig[tokenAtual] = st.nextToken();
					++tokenAtual;
				}
				// For "a;b;c;d" the sender looked up is "c".
				String remetente = smtpConfig[2];

				Collection<?> smtp = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ServidorSMTP", "this.USUARIO = ? ", new Object[] { remetente }));
				if (smtp.isEmpty()) {
					return null;
				}
				PersistentLocalEntity persistentSmtp = (PersistentLocalEntity)smtp.iterator().next();
				DynamicVO smtpVO = (DynamicVO) persistentSmtp.getValueObject();

				return smtpVO.asBigDecimal("CODSMTP");

			} finally {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Stores the PDF as a message attachment named "PIX_Cobrança_" plus the formatted due date,
	 * and returns its NUANEXO.
	 */
	private BigDecimal salvarPDFAnexo(byte[] pdf, DynamicVO finVO) throws Exception {
		String mimeType = "application/pdf";
		DynamicVO anexoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		StringBuffer nomeArquivo = new StringBuffer();
		nomeArquivo.append("PIX_Cobrança_");
		nomeArquivo.append(TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTVENC")).toString());
		nomeArquivo.append(".pdf");
		anexoVO.setProperty("NOMEARQUIVO", nomeArquivo.toString());
		anexoVO.setProperty("TIPO", mimeType);
		anexoVO.setProperty("ANEXO", pdf);
		dwfEntityFacade.createEntity("AnexoMensagem",(EntityVO)anexoVO);
		BigDecimal nuAnexo = anexoVO.asBigDecimal("NUANEXO");
		return nuAnexo;
	}

	private static byte[] buildRelatorioPdf(BigDecimal codRelFormatado, DynamicVO finVO) throws Exception {
		JasperPrint jasperPrint = buildRelatorio(codRelFormatado, finVO);
		return JasperExportManager.exportReportToPdf(jasperPrint);
	}

	@SuppressWarnings("unchecked")
	public static JasperPrint buildRelatorio (
			BigDecimal codRelFormatado, DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		NativeSql nativeSql = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			BigDecimal codUsuLogado = BigDecimal.ZERO;
			// The session user is forced to zero for report generation.
			JapeSessionContext.putProperty("usuario_logado", codUsuLogado);

			HashMap parameters = new HashMap();
			parameters.put("PDIR_MODELO", ArquivoModeloUtils.getDiretorioModelos());
			// The report reads through this open connection, so buildJasperPrint must finish
			// before the finally block closes the session.
			parameters.put("REPORT_CONNECTION", jdbcWrapper.getConnection());
			parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
			parameters.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
			parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new Date());
			parameters.put("PARAM_VLR_LIQ_BOLETA", ((Boolean)MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta")).booleanValue());

			Collection<Map<String, Object>> boletos = new ArrayList<Map<String, Object>>();
			Map<String, Object> camposQueryBoletos = new HashMap<String, Object>();

			BoletoHelper.buildMapFromEntity("Financeiro",finVO, camposQueryBoletos);
			BoletoHelper.buildMapFromPix(finVO, camposQueryBoletos);

			nativeSql = new NativeSql(jdbcWrapper);

			nativeSql.addParameter(finVO.asBigDecimal("NUFIN"));
			nativeSql.loadSql(ProcessamentoRetornoHelper.class,"queCamposRelatorioPix.sql");
			rs = nativeSql.executeQuery();


			if (rs.next()) {
				BoletoHelper.buildMapFromResultSet(rs, camposQueryBoletos);
			}

			boletos.add(camposQueryBoletos);


			JRDataSource boletoDS = new DSCollection(boletos);
			Report modeloImpressao = ReportManager.getInstance().getReport(codRelFormatado, dwfFacade);

			JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(parameters, boletoDS);
			JdbcUtils.closeResultSet(rs);
			return jasperPrint;

		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * DataSource para o relatório
	 */
	private static class DSCollection implements JRDataSource
	{
		private Iterator<?> rowsIterator = null;
		private Map<String, Object> currentRow;

		public DSCollection(Collection<Map<String, Object>> rows) throws Exception {
			rowsIterator = rows.iterator();
		}

		/**
		 * @see net.sf.jasperreports.engine.JRDataSource#next()
		 */
		@Override
		public boolean next() throws JRException {
			try {
				boolean temProximo = rowsIterator.hasNext();
				if (temProximo) {
					currentRow = (Map<String, Object>)rowsIterator.next();
				}
				return temProximo;
			} catch(Exception e) {
				JRException error = (JRException) SKError.registry(TSLevel.ERROR, "CORE_E06996",new JRException(e));
				throw error;
			}
		}

		/**
		 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
		 */
		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// An unknown field name yields null. Before the first next() currentRow is null, so
			// the lookup fails and null is returned after printing.
			Object valor = null;
			try {
				valor = currentRow.get(jrField.getName());
			} catch(Exception e) {
				System.out.println("Erro interno getFieldValue() em " + jrField.getName() + " " + e.getMessage());
			}
			return valor;
		}
	}

	/**
	 * Obtém a data de crédito no formato ddMMyy
	 */
	private Timestamp getDataCredito(Ocorrencia ocorrencia) throws Exception
	{
		Timestamp dataCredito = null;
		try {
			// A date made only of zeros is treated as unparseable. Any failure is recorded through
			// gravaErroConversao and null is returned, so callers must handle a null credit date.
			if (StringUtils.containsOnlyZeros(mapDeCampos.get("DATACREDITO"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06412", new Exception("Erro ao formatar Data do Credito"));
			}
			dataCredito = TimeUtils.toTimestamp(mapDeCampos.get("DATACREDITO"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data do Credito", "DataCredito", ocorrencia);
		}
		return dataCredito;
	}

	/**
	 * Obtém a data em que a baixa foi realizada, no formato ddMMyy
	 */
	private Timestamp getDataBaixa(Ocorrencia ocorrencia) throws Exception
	{
		Timestamp dataBaixa = null;
		try {
			// Unlike the credit date, all zeros are not rejected up front; a parse failure is
			// recorded and null is returned.
			dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
		} catch(Exception e) {
			gravaErroConversao("Data da Baixa", "DataBaixa", ocorrencia);
		}

		return dataBaixa;
	}

	/**
	 * Null input gives null. A parse failure is thrown as CORE_E04111 instead of being recorded,
	 * and the time part is cleared.
	 */
	private Timestamp getDtLanc(String dtLanc) throws Exception
	{
		Timestamp dataLancamento = null;
		if (dtLanc != null) {
			try {
				dataLancamento = TimeUtils.clearTime(TimeUtils.toTimestamp(dtLanc, "ddMMyy"));
			} catch(Exception e) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04111", new Exception("Erro ao formatar data de lançamento"));
			}
		}
		return dataLancamento;
	}
}

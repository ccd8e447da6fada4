/*
 * Imports daily PTAX exchange quotes. It downloads a text file from an address built from a system
 * parameter, parses it with the default or a configured layout, and writes the buy or sell rate
 * into CotacaoMoeda for each currency mapped to a central-bank code. Schedule and notification
 * settings live as one XML config under a single key. They are loaded into a ConfiguracaoPtax
 * object and cached in a static map that every instance shares. The atualizar and reagendar
 * methods advance the last and next run times on that cached object and save it back. Static
 * helpers pick the quote date to start from and step it to working days.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.processamento.arquivo.ProcessadorArquivosTXT;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ImportadorPtaxHelper {

	/**
	 * Used both as the config storage key and as the only key of CACHE.
	 */
	public static final String CHAVE_CONFIGURACAO_PTAX = "br.com.meldaria.configuracao.importacao.ptax.CONFIG";

	/**
	 * Classpath resource loaded relative to this class when the layout parameter is null or zero.
	 */
	private static final String LAYOUT_ARQUIVO_PADRAO = "LayoutArquivoPtax.xml";
	
	/**
	 * Static, so every helper instance sees the same cached config; a null entry means the next
	 * read reloads it from storage.
	 */
	private static final Map<String, Object> CACHE = new HashMap<String, Object>();
	
	/**
	 * Used both for JSON output and for writing timestamps into the config XML, so stored times
	 * keep only minute precision.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * Number of download attempts; importarPtax treats zero or negative values as a single
	 * attempt.
	 */
	private int tentativasDownload;

	public void setTentativasDownload(int tentativasDownload) {
		this.tentativasDownload = tentativasDownload;
	}

	/**
	 * Parses the submitted element into a new config and persists it, possibly with a recomputed
	 * next run time, then drops the cache so later reads see the saved version.
	 */
	public void salvarConfiguracao(final Element ptaxElem) throws Exception {
		ConfiguracaoPtax newPtax = buildConfiguracaoPtax(ptaxElem);

		ConfiguracaoPtax oldPtax = getConfiguracaoPtax();

		if (oldPtax == null) {
			ConfigUtils.salvarConfig(BigDecimal.ZERO, CHAVE_CONFIGURACAO_PTAX, ptaxElem);
		} else {
			// Execution time changed before the next scheduled run: reschedule to the new time today
			if (oldPtax.dhProxExec != null && BigDecimalUtil.getValueOrZero(newPtax.hrExec).compareTo(BigDecimalUtil.getValueOrZero(oldPtax.hrExec)) != 0 && TimeUtils.getNow().before(oldPtax.dhProxExec)) {
				// hrExec is an HHMM integer: after padding to four characters, the last two digits
				// are minutes and the rest are hours, so 1310 gives 13 and 10.
				String horarioExec = String.valueOf((newPtax.hrExec!=null ? newPtax.hrExec : 1310));
				horarioExec = StringUtils.stringZero(horarioExec, 4, false);

				int split = horarioExec.length() - 2;
				String configHour = horarioExec.substring(0, split);
				String configMinute = horarioExec.substring(split);

				// The calendar starts at the current date, so the next run becomes today at the
				// new time; if that time has already passed, isExecutaImportacaoAgendada reports
				// true at once.
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(GregorianCalendar.HOUR_OF_DAY, Integer.valueOf(configHour));
				cal.set(GregorianCalendar.MINUTE, Integer.valueOf(configMinute));
				cal.set(GregorianCalendar.SECOND, 0);
				cal.set(GregorianCalendar.MILLISECOND, 0);

				newPtax.dhProxExec = new Timestamp(cal.getTimeInMillis());
			}

			// Saves the element rebuilt from newPtax rather than the submitted one, so the
			// recomputed dhProxExec is what gets stored.
			ConfigUtils.salvarConfig(BigDecimal.ZERO, CHAVE_CONFIGURACAO_PTAX, buildConfiguracaoPtaxElement(newPtax));
		}
		
		invalidateCache();
	}

	@SuppressWarnings("rawtypes")
	public JsonObject buildConfiguracaoPtaxAsJson() throws Exception {
		ConfiguracaoPtax ptax = getConfiguracaoPtax();

		if (ptax == null) {
			return null;
		}

		JsonObject agendamento = new JsonObject();
		agendamento.add("ATIVO", new JsonPrimitive(ptax.ativo != null ? ptax.ativo : ""));
		agendamento.add("SUBSTITUIR", new JsonPrimitive(ptax.substituir != null ? ptax.substituir : ""));
		agendamento.add("DHPROXEXEC", new JsonPrimitive(ptax.dhProxExec != null ? sdf.format(ptax.dhProxExec) : ""));
		agendamento.add("DHULTEXEC", new JsonPrimitive(ptax.dhUltExec != null ? sdf.format(ptax.dhUltExec) : ""));
		agendamento.add("HREXEC", new JsonPrimitive(ptax.hrExec != null ? ptax.hrExec.toString() : ""));

		JsonArray agendamentos = new JsonArray();
		agendamentos.add(agendamento);

		JsonArray emails = new JsonArray();
		for (DestinatarioNotificacaoPtax destinatario : ptax.destinatarios) {
			JsonObject email = new JsonObject();
			email.add("ATIVO", new JsonPrimitive(destinatario.ativo != null ? destinatario.ativo : ""));
			email.add("EMAIL", new JsonPrimitive(destinatario.email != null ? destinatario.email : ""));
			email.add("NOTIFICAR", new JsonPrimitive(destinatario.notificar != null ? destinatario.notificar : ""));
			emails.add(email);
		}

		JsonObject response = new JsonObject();
		response.add("agendamentos", agendamentos);
		response.add("emails", emails);

		return response;
	}

	/**
	 * True only when the import is active ("S"), today is a working day for code zero in
	 * FeriadoUtil, and the next run is either unset or already due.
	 */
	public boolean isExecutaImportacaoAgendada() throws Exception {
		ConfiguracaoPtax ptax = getConfiguracaoPtax();

		Timestamp now = TimeUtils.getNow();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		return (ptax != null && "S".equals(ptax.ativo) && FeriadoUtil.isDiaUtil(cal, BigDecimal.ZERO) && (ptax.dhProxExec == null || ptax.dhProxExec.compareTo(now) <= 0));
	}

	/**
	 * Checks only the active flag, ignoring the schedule and the calendar.
	 */
	public boolean isImportacaoAtiva() throws Exception {
		ConfiguracaoPtax ptax = getConfiguracaoPtax();
		return (ptax != null && "S".equals(ptax.ativo));
	}

	/**
	 * Import a PTAX file to specific currency exchange date
	 * The purpose of this method is to import a single file PTAX. A usual PTAX file has data about quotes (buy and sell)
	 * regarding a date of quotation to more than one different currency.
	 * 
	 * @param dtCotacao Day, Month and Year of date you want to import.
	 * @return <code>TRUE</code> if it successfully imported. <code>FALSE</code> if there is nothing to update.
	 */
	public boolean importarPtax(final EntityFacade dwfFacade, final JdbcWrapper jdbc, Timestamp dtCotacao) throws Exception {
		// Guarantees the retry loop below runs at least once.
		if (tentativasDownload <= 0) {
			tentativasDownload = 1;
		}

		// A missing date means today's quotes are requested.
		if (dtCotacao == null) {
			dtCotacao = TimeUtils.getNow();
		}

		// Fails with CORE_E04319 before any download if no currency has both a central-bank code
		// and a rate type.
		validaConfiguracaoMoeda(jdbc);
		if (getConfiguracaoPtax() == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04312", new Exception("Não existe configuração para efetuar a importação do arquivo PTAX"));
		}

		StringBuffer arquivoPtax = null;

		// Any download failure, including PtaxFileNotAvailableException, waits 30 seconds and
		// retries; the last attempt rethrows. For example, with 3 attempts there are up to three
		// downloads and 60 seconds of waiting.
		for (int tentativas = 1; tentativas <= tentativasDownload; tentativas++) {
			try {
				arquivoPtax = efetuarDownloadArquivoPtax(dtCotacao);
				break;
			} catch (Exception ex) {
				if (tentativas == tentativasDownload) {
					throw ex;
				} else {
					Thread.sleep(30000);
				}
			}
		}

		// The result is true when at least one quote was created or replaced.
		final Collection<Row> rows = parsearArquivoPtax(jdbc, arquivoPtax);
		boolean importou = importarDadosPtax(dwfFacade, rows);

		return importou;
	}

	@SuppressWarnings("unchecked")
	private boolean importarDadosPtax(final EntityFacade dwfFacade, final Collection<Row> rows) throws Exception {
		// A mutable holder is needed because the anonymous TXBlock cannot assign a local variable
		// of the enclosing method.
		final FinalWrapper<Boolean> importou = new FinalWrapper<Boolean>(Boolean.FALSE);

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();

						Map<BigDecimal, Row> mapRow = new HashMap<BigDecimal, Row>();

						// Rows without a code are keyed under zero by asBigDecimalOrZero.
						for (Row r : rows) {
							mapRow.put(r.asBigDecimalOrZero("CODMOEDA"), r);
						}

						ConfiguracaoPtax ptax = getConfiguracaoPtax();

						Collection<DynamicVO> moedasVO = getMoedasBCBVO(jdbc);
						for (DynamicVO moedaVO : moedasVO) {
							// Joins the currency table's CODTABBCB to the file's code; mapped
							// currencies absent from the file are skipped.
							Row row = mapRow.get(moedaVO.asBigDecimal("CODTABBCB"));
							if (row != null) {
								// TIPOTAXA "V" takes the sell rate; any other value takes the buy
								// rate.
								boolean ehVenda = "V".equals(moedaVO.asString("TIPOTAXA"));
								DynamicVO cotacaoMoedaVO = null;
								try {
									// The primary key is the internal currency code plus the quote
									// date read from the file.
									PersistentLocalEntity cotacaoMoedaEntity = dwfFacade.findEntityByPrimaryKey("CotacaoMoeda", new Object[] { moedaVO.asBigDecimal("CODMOEDA"), row.asTimestamp("DTCOTACAO") });
									// An existing quote is overwritten only when SUBSTITUIR is
									// "S"; otherwise it is left untouched and does not count as
									// imported.
									if ("S".equals(ptax.substituir)) {
										cotacaoMoedaVO = (DynamicVO) cotacaoMoedaEntity.getValueObject();
										cotacaoMoedaVO.setProperty("COTACAO", ehVenda ? row.asBigDecimal("TAXAVENDA") : row.asBigDecimal("TAXACOMPRA"));
										cotacaoMoedaEntity.setValueObject((EntityVO) cotacaoMoedaVO);

										importou.setWrapperReference(Boolean.TRUE);
									}
								} catch (FinderException ex) {
									cotacaoMoedaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CotacaoMoeda");
									cotacaoMoedaVO.setProperty("CODMOEDA", moedaVO.asBigDecimal("CODMOEDA"));
									cotacaoMoedaVO.setProperty("COTACAO", ehVenda ? row.asBigDecimal("TAXAVENDA") : row.asBigDecimal("TAXACOMPRA"));
									cotacaoMoedaVO.setProperty("DTMOV", row.asTimestamp("DTCOTACAO"));
									dwfFacade.createEntity("CotacaoMoeda", (EntityVO) cotacaoMoedaVO);

									importou.setWrapperReference(Boolean.TRUE);
								}
							}
						}
					} finally {
						// Closes the session opened on the facade's JDBC wrapper, even when the
						// loop fails.
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception ex) {
			StringBuffer msgErro = new StringBuffer();
			msgErro.append("Ocorreu um erro no processo de importação do arquivo PTAX. ");
			msgErro.append("Não foi possível atualizar a tabela de cotação de moedas (TSICOT).");
			Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04313", new Exception(msgErro.toString()));
			error.initCause(ex);
			throw error;
		} finally {
			// Runs on both success and failure so the Jape session opened above is always
			// released.
			JapeSession.close(hnd);
		}

		return importou.getWrapperReference();
	}
	
	@SuppressWarnings("unchecked")
	private Collection<Row> parsearArquivoPtax(JdbcWrapper jdbc, StringBuffer arquivoPtax) throws Exception {
		final StringBuffer msgErro = new StringBuffer();
		msgErro.append("Ocorreu um erro no processo de importação do arquivo PTAX. ");

		BigDecimal nuLayout = (BigDecimal) MGECoreParameter.getParameter("mgefin.agendador.download.importacao.layout.arquivo.ptax");

		Collection<BigDecimal> moedas = getMoedasBCB(jdbc);

		FileParser.RowFilter filter = null;
		// With no mapped codes the filter stays null and the parser receives no filter.
		if (!moedas.isEmpty()) {
			filter = new FileParser.RowFilter() {
				@Override
				public boolean aceptRow(Row row) {
					return moedas.contains(row.asBigDecimalOrZero("CODMOEDA"));
				}
			};
		}

		Collection<Row> rows = null;
		// A null parameter is treated as zero, which selects the default layout.
		if (BigDecimalUtil.getValueOrZero(nuLayout).compareTo(BigDecimal.ZERO) == 0) {
			Element layoutElem = null;

			// layout padrão do sistema
			try {
				String layout = StringUtils.loadStringFromResource(ImportadorPtaxHelper.class, LAYOUT_ARQUIVO_PADRAO);
				Document doc = XMLUtils.buildDocumentFromString(layout);
				layoutElem = doc.getRootElement();
			} catch (Exception ex) {
				msgErro.append("Falha ao carregar layout padrão para importação do arquivo PTAX. ");
				msgErro.append("O layout padrão não foi encontrado ou não é um XML no formato válido.");
				Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04314", new Exception(msgErro.toString()));
				error.initCause(ex);
				throw error;
			}

			try {
				rows = ProcessadorArquivosTXT.parse(layoutElem, arquivoPtax, filter);
			} catch (Exception ex) {
				msgErro.append("Falha ao processar arquivo PTAX. ");
				msgErro.append("O arquivo PTAX não está no formado esperado pelo layout padrão.");
				Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04314", new Exception(msgErro.toString()));
				error.initCause(ex);
				throw error;
			}
		} else {
			try {
				rows = ProcessadorArquivosTXT.parse(jdbc, nuLayout, arquivoPtax, filter);
			} catch (Exception ex) {
				msgErro.append("Falha ao processar arquivo PTAX. ");
				msgErro.append("O layout ").append(nuLayout).append(" não foi encontrado ou o arquivo PTAX não está no formado esperado.");
				Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04314", new Exception(msgErro.toString()));
				error.initCause(ex);
				throw error;
			}
		}

		// A file that parses but yields no accepted rows is also an error; the message names
		// either the default layout or the layout number.
		if (rows == null || rows.isEmpty()) {
			msgErro.append("Falha ao processar arquivo PTAX. ");
			msgErro.append("O arquivo PTAX não está no formado esperado pelo layout ").append(BigDecimalUtil.getValueOrZero(nuLayout).compareTo(BigDecimal.ZERO) == 0 ? "padrão." : nuLayout);
			Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04314", new Exception(msgErro.toString()));
			throw error;
		}
		return rows;
	}

	/**
	 * Builds the download URL from the ENDDOWNARQPTAX parameter and reads the whole response. The
	 * parameter holds semicolon-separated key:value pairs with keys protocolo, endereco and
	 * arquivo. The literal text yyyyMMdd inside arquivo is replaced with the quote date. Missing
	 * parts raise CORE_E04316, while malformed or unreachable addresses raise CORE_E04317.
	 */
	private StringBuffer efetuarDownloadArquivoPtax(Timestamp dtCotacao) throws Exception {
		StringBuffer msgErro = new StringBuffer();
		
		if (dtCotacao == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04315", new Exception("A data para importação do arquivo PTAX não foi informada."));
		}

		String paramEnderecoArquivoPtax = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgefin.agendador.download.importacao.endereco.arquivo.ptax"));
		if (paramEnderecoArquivoPtax == null) {
			msgErro.append("O endereço para download do arquivo PTAX não foi definido. Verifique o parâmetro ENDDOWNARQPTAX.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04316", new Exception(msgErro.toString()));
		}
		
		StringTokenizer tokenizer = new StringTokenizer(paramEnderecoArquivoPtax, ";");
		
		Map<String, String> mapConfig = new HashMap<String, String>();

		try {
			while (tokenizer.hasMoreTokens()) {
				String configuracoes = StringUtils.getEmptyAsNull(tokenizer.nextToken());
				
				if (configuracoes != null) {
					// A token without a colon throws ArrayIndexOutOfBoundsException, caught below
					// as CORE_E04317; any text after a second colon is dropped.
					String[] config = configuracoes.split(":");
					mapConfig.put(StringUtils.getEmptyAsNull(config[0]), StringUtils.getEmptyAsNull(config[1]));
				}

				// Runs after every token, so the date is substituted as soon as arquivo is read;
				// once replaced, the pattern no longer matches, and later tokens leave it
				// unchanged.
				String arquivo = StringUtils.getEmptyAsNull(mapConfig.get("arquivo"));
				if (arquivo != null) {
					mapConfig.put("arquivo", StringUtils.replaceString(arquivo, "yyyyMMdd", TimeUtils.formataYYYYMMDD(dtCotacao)));
				}
			}
		} catch (Exception ex) {
			msgErro.append("O endereçamento para download do arquivo PTAX está incorreto. ");
			msgErro.append("Verifique o parâmetro ENDDOWNARQPTAX.");
			Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04317", new Exception(msgErro.toString()));
			throw error;
		}

		if (mapConfig.get("protocolo") == null) {
			msgErro.append("O protocolo para conexão e download do arquivo PTAX não foi definido. Verifique o parâmetro ENDDOWNARQPTAX.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04316", new Exception(msgErro.toString()));
		}

		if (mapConfig.get("endereco") == null) {
			msgErro.append("O endereço para download do arquivo PTAX não foi definido. Verifique o parâmetro ENDDOWNARQPTAX.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04316", new Exception(msgErro.toString()));
		}

		if (mapConfig.get("arquivo") == null) {
			msgErro.append("O nome do arquivo PTAX não foi definido. Verifique o parâmetro ENDDOWNARQPTAX.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04316", new Exception(msgErro.toString()));
		}

		URL url = null;
		try {
			// Uses the (protocol, host, file) constructor, so endereco acts as the host and
			// arquivo as the path, with the protocol's default port; an unknown protocol fails
			// here.
			url = new URL(mapConfig.get("protocolo"), mapConfig.get("endereco"), mapConfig.get("arquivo"));
		} catch (Exception ex) {
			msgErro.append("Erro ao criar URL de comunicação para download do arquivo PTAX. ");
			msgErro.append("Verifique o parâmetro ENDDOWNARQPTAX.");
			Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04317", new Exception(msgErro.toString()));
			throw error;
		}

		// URLConnection takes these timeouts in milliseconds, and zero means waiting without
		// limit.
		int paramConnectionTimeout = MGECoreParameter.getParameterAsInt("mgefin.agendador.download.importacao.ptax.connection.timeout");
		int paramReadTimeout = MGECoreParameter.getParameterAsInt("mgefin.agendador.download.importacao.ptax.read.timeout");

		URLConnection conn = null;

		try {
			conn = url.openConnection();
			conn.setConnectTimeout(paramConnectionTimeout);
			conn.setReadTimeout(paramReadTimeout);
			conn.connect();
		} catch (Exception ex) {
			// Any connection failure is reported with the timeout message and the full URL.
			msgErro.append("Erro de conexão (timeout) para download do arquivo PTAX. ");
			msgErro.append("Endereço: ").append(url.toString());
			Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04317", new Exception(msgErro.toString()));
			throw error;
		}

		StringBuffer response = new StringBuffer();
		InputStream inputStream = null;

		try {
			inputStream = conn.getInputStream();

			// Reads in 1 KB chunks and decodes each as ISO-8859-1; because that charset uses one
			// byte per character, chunk boundaries never split a character.
			byte[] buf = new byte[1024];
			int length;
			while ((length = inputStream.read(buf)) > 0) {
				response.append(new String(buf, 0, length, "ISO-8859-1"));
			}
		} catch (Exception ex) {
			msgErro.append("O arquivo não foi disponibilizado. ");
			msgErro.append("Endereço: ").append(url.toString());
			PtaxFileNotAvailableException error = (PtaxFileNotAvailableException) SKError.registry(TSLevel.ERROR, "CORE_E04318", new PtaxFileNotAvailableException(msgErro.toString()));
			throw error;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		
		return response;
	}

	/**
	 * In one transaction, queues an e-mail in MSDFilaMensagem for each recipient whose NOTIFICAR
	 * is "S", with status Pendente, a fixed subject, the given text as body, and at most 3 send
	 * attempts. Recipients are selected by NOTIFICAR alone.
	 */
	public void notificar(final String msg) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

					ConfiguracaoPtax config = getConfiguracaoPtax();
					if (!config.destinatarios.isEmpty()) {
						for (DestinatarioNotificacaoPtax destinatario : config.destinatarios) {
							if ("S".equals(destinatario.notificar)) {
								DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
								filaVO.setProperty("EMAIL", destinatario.email);
								filaVO.setProperty("CODCON", BigDecimal.ZERO);
								filaVO.setProperty("CODMSG", null);
								filaVO.setProperty("STATUS", "Pendente");
								filaVO.setProperty("TIPOENVIO", "E");
								filaVO.setProperty("TIPODOC", "N");
								filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
								filaVO.setProperty("ASSUNTO", "Notificação de importação PTAX");
								filaVO.setProperty("MENSAGEM", msg.toCharArray());
								filaVO.setProperty("MIMETYPE", "text/plain");
								
								PersistentLocalEntity filaEntity = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
								filaVO = (DynamicVO) filaEntity.getValueObject();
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
	 * Stamps the last run and moves the next run to the following working day at the configured
	 * time.
	 */
	public void atualizarProximaExecucao() throws Exception {
		atualizarExecucao(TipoAtualizacao.PROXIMA_COTACAO);
	}

	/**
	 * Stamps the last run and retries one hour later, or on the next working day if that hour
	 * falls past midnight.
	 */
	public void reagendarExecucao() throws Exception {
		atualizarExecucao(TipoAtualizacao.REAGENDAMENTO);
	}

	/**
	 * Stamps the last run only, keeping the stored next run.
	 */
	public void atualizarUltExecucao() throws Exception {
		atualizarExecucao(TipoAtualizacao.NENHUMA);
	}

	/**
	 * Runs in its own transaction. It writes into the cached ConfiguracaoPtax instance and then
	 * saves the whole config, so the cache already matches what was stored without being
	 * invalidated. For example, REAGENDAMENTO at 14:00 gives 15:00 the same day, while at 23:30 it
	 * gives 00:30 the next day. That date is later than today, so getProximaExecucao is used
	 * instead.
	 */
	private void atualizarExecucao(final TipoAtualizacao tipo) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					Timestamp now = TimeUtils.getNow();
					ConfiguracaoPtax configPtax = getConfiguracaoPtax();
					configPtax.dhUltExec = now;

					if (tipo != TipoAtualizacao.NENHUMA) {
						Timestamp proximaExecucao = null;
						if (tipo == TipoAtualizacao.REAGENDAMENTO) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(now.getTime());
							cal.add(Calendar.HOUR_OF_DAY, 1); // +1 hour
							
							proximaExecucao = new Timestamp(cal.getTimeInMillis());

							// Dates are compared with the time cleared, so only a change of
							// calendar day triggers the switch to the next working day.
							if (TimeUtils.clearTime(proximaExecucao).compareTo(TimeUtils.clearTime(now)) > 0) {
								proximaExecucao = getProximaExecucao(configPtax, now);
							}
						} else if (tipo == TipoAtualizacao.PROXIMA_COTACAO) {
							proximaExecucao = getProximaExecucao(configPtax, now);
						}
						configPtax.dhProxExec = proximaExecucao;
					}
					Element ptaxElem = buildConfiguracaoPtaxElement(configPtax);
					ConfigUtils.salvarConfig(BigDecimal.ZERO, CHAVE_CONFIGURACAO_PTAX, ptaxElem);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the cached config or, on a miss, loads it from ConfigUtils and caches it; because
	 * buildConfiguracaoPtax always returns an object, a missing stored config yields defaults
	 * rather than null.
	 */
	private ConfiguracaoPtax getConfiguracaoPtax() throws Exception {
		ConfiguracaoPtax configPtax = (ConfiguracaoPtax) CACHE.get(CHAVE_CONFIGURACAO_PTAX);
		
		if (configPtax != null) {
			return configPtax;
		}
		
		Element configElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_CONFIGURACAO_PTAX);
		configPtax = buildConfiguracaoPtax(configElem);
		
		CACHE.put(CHAVE_CONFIGURACAO_PTAX, configPtax);
		
		return configPtax;
	}

	private Collection<BigDecimal> getMoedasBCB(JdbcWrapper jdbc) throws Exception {
		Collection<BigDecimal> moedas = new ArrayList<BigDecimal>();
		Collection<DynamicVO> moedasVO = getMoedasBCBVO(jdbc);
		for (DynamicVO vo : moedasVO) {
			if (vo.asBigDecimal("CODTABBCB") != null) {
				moedas.add(vo.asBigDecimal("CODTABBCB"));
			}
		}
		return moedas;
	}

	/**
	 * Loads only currencies with both a central-bank code and a rate type, the same condition
	 * validaConfiguracaoMoeda counts and getDtCotacao joins on.
	 */
	private Collection<DynamicVO> getMoedasBCBVO(JdbcWrapper jdbc) throws Exception {
		Collection<DynamicVO> moedas = new ArrayList<DynamicVO>();

		NativeSql queMoeda = null;
		try {
			queMoeda = new NativeSql(jdbc);
			queMoeda.appendSql("SELECT * FROM TSIMOE WHERE CODTABBCB IS NOT NULL AND TIPOTAXA IS NOT NULL");
			moedas = queMoeda.asVOCollection("Moeda", "CODINTMOEDA,CODMOEDA,CODTABBCB,NOMEMOEDA,TIPMOEDA,TIPOTAXA");
		} finally {
			NativeSql.releaseResources(queMoeda);
		}

		return moedas;
	}

	/**
	 * Counts the mapped currencies and raises CORE_E04319 when there are none.
	 */
	private void validaConfiguracaoMoeda(JdbcWrapper jdbc) throws Exception {
		boolean temConfiguracaoMoeda = false;

		NativeSql queMapMoeda = null;
		try {
			queMapMoeda = new NativeSql(jdbc);
			queMapMoeda.appendSql("SELECT COUNT(1) AS TOTAL FROM TSIMOE WHERE CODTABBCB IS NOT NULL AND TIPOTAXA IS NOT NULL");
			ResultSet rs = null;
			try {
				rs = queMapMoeda.executeQuery();
				if (rs.next()) {
					temConfiguracaoMoeda = (rs.getInt("TOTAL") > 0);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queMapMoeda);
		}

		if (!temConfiguracaoMoeda) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04319", new Exception("Não existe mapeamento de moedas para efetuar a importação do arquivo PTAX."));
		}
	}

	@SuppressWarnings("unused")
	private static int compareOnlyDate(Timestamp t1, Timestamp t2) throws Exception {
		if (t1 == null) {
			if (t2 == null)
				return 0;
			else
				return -1;
		} else {
			if (t2 == null)
				return 1;
		}

		// Não analisa a hora
		Timestamp o1 = new Timestamp(t1.getTime());
		o1 = TimeUtils.clearTime(o1);

		Timestamp o2 = new Timestamp(t2.getTime());
		o2 = TimeUtils.clearTime(o2);

		return o1.compareTo(o2);
	}

	/**
	 * Turns the config element into an object. A null element gives the constructor defaults ("N",
	 * "N", 1310). Absent attributes become null, except HREXEC, which falls back to 1310. Each
	 * child of DESTINATARIOS becomes one recipient.
	 */
	private ConfiguracaoPtax buildConfiguracaoPtax(Element ptaxElem) throws Exception {
		ConfiguracaoPtax configPtax = new ConfiguracaoPtax();
		if (ptaxElem != null) {
			configPtax.ativo = XMLUtils.getAttributeAsString(ptaxElem, "ATIVO");
			configPtax.substituir = XMLUtils.getAttributeAsString(ptaxElem, "SUBSTITUIR");
			configPtax.dhUltExec = XMLUtils.getAttributeAsTimestamp(ptaxElem, "DHULTEXEC");
			configPtax.dhProxExec = XMLUtils.getAttributeAsTimestamp(ptaxElem, "DHPROXEXEC");
			configPtax.hrExec = XMLUtils.getAttributeAsBigDecimal(ptaxElem, "HREXEC");
			if (configPtax.hrExec == null) {
				configPtax.hrExec = BigDecimal.valueOf(1310L);
			}

			if (ptaxElem.getChild("DESTINATARIOS") != null) {
				Element destinatariosElem = ptaxElem.getChild("DESTINATARIOS");

				for (@SuppressWarnings("unchecked") Iterator<Element> it = destinatariosElem.getChildren().iterator(); it.hasNext();) {
					Element destinatarioElem = it.next();

					String notificar = XMLUtils.getAttributeAsString(destinatarioElem, "NOTIFICAR");

					DestinatarioNotificacaoPtax email = new DestinatarioNotificacaoPtax();
					email.ativo = XMLUtils.getAttributeAsString(destinatarioElem, "ATIVO");
					email.email = XMLUtils.getAttributeAsString(destinatarioElem, "EMAIL");
					// A missing NOTIFICAR counts as "S", "S" stays "S", and any other value
					// becomes "N".
					email.notificar = (notificar != null && !notificar.equals("S") ? "N" : "S");

					configPtax.destinatarios.add(email);
				}
			}
		}
		return configPtax;
	}

	/**
	 * Serialises the config back to XML, omitting null top-level attributes. DESTINATARIOS is
	 * added only when there is at least one recipient. Timestamps are written with the dd/MM/yyyy
	 * HH:mm pattern.
	 */
	private Element buildConfiguracaoPtaxElement(ConfiguracaoPtax ptax) throws Exception {
		Element ptaxElem = new Element("configPtax");

		if (ptax.ativo != null) {
			XMLUtils.addAttributeElement(ptaxElem, "ATIVO", ptax.ativo);
		}
		if (ptax.substituir != null) {
			XMLUtils.addAttributeElement(ptaxElem, "SUBSTITUIR", ptax.substituir);
		}
		if (ptax.dhProxExec != null) {
			XMLUtils.addAttributeElement(ptaxElem, "DHPROXEXEC", sdf.format(ptax.dhProxExec));
		}
		if (ptax.dhUltExec != null) {
			XMLUtils.addAttributeElement(ptaxElem, "DHULTEXEC", sdf.format(ptax.dhUltExec));
		}
		if (ptax.hrExec != null) {
			XMLUtils.addAttributeElement(ptaxElem, "HREXEC", ptax.hrExec);
		}

		Element destinatariosElem = null;
		for (DestinatarioNotificacaoPtax notificacao : ptax.destinatarios) {
			if (destinatariosElem == null) {
				destinatariosElem = new Element("DESTINATARIOS");
			}

			Element emailElem = new Element("DESTINATARIO");
			XMLUtils.addAttributeElement(emailElem, "ATIVO", notificacao.ativo);
			XMLUtils.addAttributeElement(emailElem, "EMAIL", notificacao.email);
			XMLUtils.addAttributeElement(emailElem, "NOTIFICAR", notificacao.notificar);
			
			destinatariosElem.addContent(emailElem);
		}
		
		if (destinatariosElem != null) {
			ptaxElem.addContent(destinatariosElem);
		}
		
		return ptaxElem;
	}

	/**
	 * Places the configured hour and minute on the given date, then always advances at least one
	 * day, repeating until FeriadoUtil reports a working day. For example, Friday with 1310 gives
	 * Monday 13:10 when the weekend days are not working days.
	 */
	private Timestamp getProximaExecucao(ConfiguracaoPtax configPtax, Timestamp dt) throws Exception {
		int[] horaExec = configPtax.getHoraExec();

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dt.getTime());
		cal.set(GregorianCalendar.HOUR_OF_DAY, horaExec[0]);
		cal.set(GregorianCalendar.MINUTE, horaExec[1]);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		do {
			cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
		} while (!FeriadoUtil.isDiaUtil(cal, BigDecimal.ZERO));

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Gets the smallest of the latest quote dates (TSICOT) among all mapped currencies,
	 * limited to at most 15 days before now, positioned on a working day.
	 * 
	 * @return A {@link Timestamp} with date of quotes. If no date is found uses the current date.
	 */
	public static Timestamp getDtCotacao(JdbcWrapper jdbc) throws Exception {
		Timestamp dtCotacao = null;

		NativeSql queDtCotacao = null;
		try {
			queDtCotacao = new NativeSql(jdbc);
			queDtCotacao.appendSql("SELECT");
			queDtCotacao.appendSql("   MIN(X.DTMOV) AS DTMOV");
			queDtCotacao.appendSql(" FROM (");
			queDtCotacao.appendSql("       SELECT");
			queDtCotacao.appendSql("          C.CODMOEDA");
			queDtCotacao.appendSql("          , MAX(C.DTMOV) AS DTMOV");
			queDtCotacao.appendSql("        FROM TSICOT C");
			queDtCotacao.appendSql("        WHERE");
			queDtCotacao.appendSql("           EXISTS(SELECT 1 FROM TSIMOE M WHERE M.CODTABBCB IS NOT NULL AND M.TIPOTAXA IS NOT NULL AND M.CODMOEDA = C.CODMOEDA)");
			queDtCotacao.appendSql("        GROUP BY");
			queDtCotacao.appendSql("           C.CODMOEDA) X");
			ResultSet rs = null;
			try {
				rs = queDtCotacao.executeQuery();
				if (rs.next()) {
					dtCotacao = rs.getTimestamp("DTMOV");
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queDtCotacao);
		}

		Timestamp now = TimeUtils.getNow();

		// A data inicial fica no máximo 15 dias antes do dia atual
		if (dtCotacao != null && TimeUtils.getDifference(now, dtCotacao) > 15) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(now.getTime());
			cal.add(Calendar.DAY_OF_MONTH, -15);
			TimeUtils.clearTime(cal);

			dtCotacao = new Timestamp(cal.getTimeInMillis());
		}

		// Sem data de cotação ou data maior que o dia atual: usa o dia atual
		if (dtCotacao == null || dtCotacao.after(now)) {
			// Also strips the time, so the date passed on starts at midnight.
			dtCotacao = TimeUtils.clearTime(now);
		}

		// Posiciona a data inicial no primeiro dia útil
		return getProximaDtCotacao(dtCotacao, 0);
	}

	/**
	 * Gets next Working Date
	 */
	public static Timestamp getProximaDtCotacao(Timestamp dtCotacao) throws Exception {
		// Moves one day forward and then onward to the first working day.
		return getProximaDtCotacao(dtCotacao, 1);
	}

	/**
	 * The increment is zero for positioning the same date and one for stepping ahead. The result
	 * is read from cal after FeriadoUtil.getProximoDiaUtil, whose return value is ignored, so that
	 * call must move the calendar in place.
	 */
	private static Timestamp getProximaDtCotacao(Timestamp dtCotacao, int increment) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtCotacao.getTime());
		cal.add(Calendar.DATE, increment);

		// Zera o horário antes de verificar os feriados
		TimeUtils.clearTime(cal);

		FeriadoUtil.getProximoDiaUtil(cal, BigDecimal.ZERO);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Stores null rather than removing the key; getConfiguracaoPtax treats null as a miss and
	 * reloads.
	 */
	public static void invalidateCache() throws Exception {
		CACHE.put(CHAVE_CONFIGURACAO_PTAX, null);
	}

	/**
	 * NENHUMA updates only the last run; PROXIMA_COTACAO and REAGENDAMENTO also set the next run.
	 */
	private enum TipoAtualizacao {
		NENHUMA, PROXIMA_COTACAO, REAGENDAMENTO
	}

	/**
	 * In-memory form of the stored config: ativo and substituir are "S"/"N" flags, hrExec is an
	 * HHMM integer such as 1310 for 13:10, and dhProxExec drives isExecutaImportacaoAgendada.
	 */
	private static class ConfiguracaoPtax {
		private String ativo;
		private Timestamp dhUltExec;
		private Timestamp dhProxExec;
		private BigDecimal hrExec;
		private String substituir;
		private Collection<DestinatarioNotificacaoPtax> destinatarios = new ArrayList<DestinatarioNotificacaoPtax>();

		public ConfiguracaoPtax() {
			this.ativo = "N";
			this.substituir = "N";
			this.hrExec = BigDecimal.valueOf(1310L);
		}

		/**
		 * Splits hrExec the same way salvarConfiguracao does: padded to four characters, the last
		 * two digits are minutes, so 1310 gives {13, 10}.
		 */
		public int[] getHoraExec() {
			String horarioExec = String.valueOf((hrExec!=null ? hrExec : 1310));
			horarioExec = StringUtils.stringZero(horarioExec, 4, false);

			int split = horarioExec.length() - 2;
			String configHour = horarioExec.substring(0, split);
			String configMinute = horarioExec.substring(split);

			return new int[] { Integer.valueOf(configHour), Integer.valueOf(configMinute) };
		}
	}

	/**
	 * One notification recipient; notificar is normalised to "S" or "N" when read from XML.
	 */
	private static class DestinatarioNotificacaoPtax {
		private String email;
		private String notificar;
		private String ativo;
	}

	/**
	 * Thrown by the download step only when reading the response fails, while configuration and
	 * connection errors use plain Exception.
	 */
	public static class PtaxFileNotAvailableException extends Exception {
		public PtaxFileNotAvailableException(String msg) {
			super(msg);
		}
	}
}

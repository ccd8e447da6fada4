package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosMDeHelper {

	private EntityFacade dwfFacade;

	/** Configurações salvas */
	private Element config;

	/** Informações da empresa */
	private DynamicVO empresaVO;

	/**
	 * 0 - NF-e
	 * 1 - CT-e
	 */
	private int tipoServico = 0;
	private boolean podeExecutar = false;

	/** Formato de hora da próxima execução */
	private DateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");

	private List<String> chavesNFeParaDownload = new ArrayList<String>();

	private int tipoJob;

	private MsgRetornoServico msgRetornoServico;

	private int telaOrigemMDe;

	private Element paramsChamadaServico = null;

	private BigDecimal codEmpresa = BigDecimal.ZERO;

	private boolean paramItNSeqEvento;

	public void salvarProximaExecucao(final int tipo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					try {
						TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);
						// recalcula a próxima execução e salva na configuração DF-e
						// recuperando o intervalo de tempo que deve ser aplicado
						int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo()).intValue();
						Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()), 1, intervaloExec);

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity persistent = null;
						DynamicVO confDfeVO = null;

						// Loads the company's DF-e configuration, or starts a new one keyed by
						// CODEMP when none exists. The branch at the end then either creates or
						// updates it.
						try {
							persistent = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
							confDfeVO = (DynamicVO) persistent.getValueObject();
						} catch (FinderException f) {
							confDfeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
							confDfeVO.setProperty("CODEMP", codEmpresa);
						}

						// Seconds and milliseconds are cleared because the minute branch of
						// recalculaHorario keeps them. This makes the stored value whole-minute.
						horarioExec = TimeUtils.clearFields(horarioExec, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
						confDfeVO.setProperty(tipoExec.getChaveProximaExecucao(), horarioExec);

						if (persistent == null) {
							dwfEntityFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);
						} else {
							persistent.setValueObject((EntityVO) confDfeVO);
						}
					} catch (Exception e) {
						// Any failure is only printed. The transaction block and the method end
						// normally, so the caller never learns the schedule was not saved.
						e.printStackTrace();
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	public boolean podeExecutar(int tipo) throws Exception {

		// Calls from origin screen 1 skip every check, including the licence and the missing
		// configuration.
		if (telaOrigemMDe == 1)
			return true;

		// A positive cached result is reused for type 1 only while the service is NF-e or keys are
		// still pending. Every other case is evaluated again.
		if (podeExecutar && 1 == tipo) {
			if (tipoServico == 0 || !chavesNFeParaDownload.isEmpty())
				return podeExecutar;
		}

		if (config == null) {
			return false;
		}

		if (MGEUtils.isSasPresent()) {
			@SuppressWarnings("rawtypes")
			Map licences = SASComm.getLicensedProducts();

			final String MSG_BEMATECH = "30672";
			final String MSG_SEFAZ_DIST_DFE = "20493";

			// Execution requires at least one of these two licence codes whenever SAS is present.
			// Without SAS, no licence is checked.
			if (!licences.containsKey(MSG_BEMATECH) && !licences.containsKey(MSG_SEFAZ_DIST_DFE)) {
				podeExecutar = false;
				return podeExecutar;
			}
		}

		TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);
		Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()));

		// hora de configuração
		int configHour = getValueFieldTimestamp(horarioExec, Calendar.HOUR_OF_DAY);
		int configMinute = getValueFieldTimestamp(horarioExec, Calendar.MINUTE);

		// hora atual
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		int hour = getValueFieldTimestamp(agora, Calendar.HOUR_OF_DAY);
		int minute = getValueFieldTimestamp(agora, Calendar.MINUTE);

		PersistentLocalEntity persistent = null;
		DynamicVO confDfeVO = null;
		Timestamp proximaExecucao = null;
		try {
			persistent = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
			confDfeVO = (DynamicVO) persistent.getValueObject();
			proximaExecucao = confDfeVO.asTimestamp(tipoExec.getChaveProximaExecucao());
		} catch (FinderException e) {
		}

		if (paramsChamadaServico != null) {
			int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo()).intValue();
			// When the service was called with parameters, it may run only if the stored next
			// execution is later than now minus the interval. A missing stored value always blocks
			// it.
			Timestamp horaExecAnterior = getHorarioExec(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()), 1, -intervaloExec);
			podeExecutar = proximaExecucao != null && proximaExecucao.after(horaExecAnterior);
		} else {
			// Without a stored next execution, it is allowed once today's clock reaches the
			// configured HH:mm. Otherwise it is allowed only strictly after the stored time.
			podeExecutar = (proximaExecucao == null && (hour > configHour || (hour == configHour && minute >= configMinute)))
					|| (proximaExecucao != null && agora.after(proximaExecucao));
		}

		mensageDebug(String.format("podeExecutar %S", proximaExecucao));

		// Job type 0 gets an error instead of false. Its message falls back to today's configured
		// time when no next execution is stored.
		if (!podeExecutar && tipoJob == 0) {
			Timestamp proximaExecCalc = proximaExecucao == null ? horarioExec : proximaExecucao;
			String servicoDesc = tipo == 2 ? "consulta" : (tipo == 3 ? "consulta CT-e" : "download");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03287", new Exception("Serviço de " + servicoDesc + " não executado. \n Próxima " + "execução permitida a partir de: "
					+ TimeUtils.formataDDMMYYYY(proximaExecCalc) + " ás " + FORMAT_HOUR.format(proximaExecCalc)));
		}

		return podeExecutar;
	}

	/**
	 * Fields are read in the JVM default time zone.
	 */
	private int getValueFieldTimestamp(Timestamp timestamp, int field) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestamp.getTime());
		return calendar.get(field);
	}

	/**
	 * Calcula o horário de execução a partir do horário configurado (HHMM).
	 */
	private Timestamp recalculaHorario(String horarioExec, Timestamp horarioParaRecalculo, int diasAdicionais, int minutosAdicionais) throws Exception {
		// The configured time is read as HHMM, with the last two characters as minutes ("1745"
		// gives hour 17, minute 45). Anything longer than four characters, or an hour above 23 or
		// minute above 59, is rejected below.
		horarioExec = StringUtils.stringZero(horarioExec, 4, false);

		int split = horarioExec.length() - 2;
		String configHour = horarioExec.substring(0, split);
		String configMinute = horarioExec.substring(split);

		if (!(horarioExec.length() <= 4 && Integer.valueOf(configHour) <= 23 && Integer.valueOf(configMinute) <= 59))
			// horário de execução com formato inválido
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03288", new Exception("'Horário de execução' com formato inválido"));

		Calendar cal = new GregorianCalendar();
		if (horarioParaRecalculo != null)
			cal.setTimeInMillis(horarioParaRecalculo.getTime());
		else
			cal.setTimeInMillis(System.currentTimeMillis());

		// With a nonzero minute count the configured hour and the day count are ignored, and the
		// result is simply the base time plus those minutes (interval 30 at 14:10 gives 14:40).
		// Only with zero minutes does it move by whole days and snap to the configured HH:mm with
		// seconds zeroed.
		if (minutosAdicionais == 0) {
			// sem minutos adicionais, usa o horário configurado após os dias adicionais
			cal.add(Calendar.DATE, diasAdicionais);
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(configHour));
			cal.set(Calendar.MINUTE, Integer.valueOf(configMinute));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		} else {
			cal.add(Calendar.MINUTE, minutosAdicionais);
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	private Timestamp getHorarioExec(String horarioExec, int diasAdicionais, int minutosAdicionais) throws Exception {
		return recalculaHorario(horarioExec, null, diasAdicionais, minutosAdicionais);
	}

	private Timestamp getHorarioExec(String horarioExec) throws Exception {
		return getHorarioExec(horarioExec, 0, 0);
	}

	// XML de Manifesta-se sobre a nota
	private Element buildXmlEvento(Empresa empresa, String operacao, String justificativa, String chaveNFe) throws Exception {

		Element evento = new Element("evento");
		XMLUtils.setAttibuteValue(evento, "versao", "1.00");

		Element infEvento = new Element("infEvento");
		evento.addContent(infEvento);

		// The next sequence is the highest stored for this key plus one, or 1 when none exists. It
		// is padded to two digits for the Id (3 becomes "03"). When the parameter is off, the Id
		// always ends in "01" and nSeqEvento is "1".
		BigDecimal nSeqEvento = NativeSql.getBigDecimal("NULLVALUE(MAX(NSEQEVENTO), 0) + 1", "TGFEMDE", "CHAVENFE = ?", new Object[] { chaveNFe });
		String _nSeqEvento = String.format("%02d", nSeqEvento.intValue());
		_nSeqEvento = paramItNSeqEvento ? _nSeqEvento : "01";

		XMLUtils.setAttibuteValue(infEvento, "Id", "ID" + operacao + chaveNFe + _nSeqEvento);
		XMLUtils.addContentElement(infEvento, "cOrgao", "91");
		XMLUtils.addContentElement(infEvento, "tpAmb", empresa.ambiente);
		// A document number longer than 11 characters is sent as CNPJ, otherwise as CPF. A null
		// value counts as empty and goes to CPF.
		XMLUtils.addContentElement(infEvento, StringUtils.getNullAsEmpty(empresa.cgc).length() > 11 ? "CNPJ" : "CPF", empresa.cgc);
		XMLUtils.addContentElement(infEvento, "chNFe", chaveNFe);

		Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		String data = MDeUtils.yyyymmddThhmmss.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
		XMLUtils.addContentElement(infEvento, "dhEvento", data);

		XMLUtils.addContentElement(infEvento, "tpEvento", operacao);
		XMLUtils.addContentElement(infEvento, "nSeqEvento", paramItNSeqEvento ? nSeqEvento.toString() : "1");

		String _version = "1.00";
		XMLUtils.addContentElement(infEvento, "verEvento", _version);

		Element detEvento = new Element("detEvento");
		infEvento.addContent(detEvento);
		XMLUtils.setAttibuteValue(detEvento, "versao", _version);
		XMLUtils.addContentElement(detEvento, "descEvento", MDeUtils.TipoOperacaoMDe.getDescricao(operacao));

		if ("210240".equals(operacao)) {
			if (StringUtils.getEmptyAsNull(justificativa) == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03289",
						new Exception("É obrigatório informar a justificativa de porque a operação não foi realizada."));

			// The allowed length is 15 to 255 characters, both inclusive.
			if (justificativa.length() < 15 || justificativa.length() > 255)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03290", new Exception("A justificativa deve conter entre 15 e 255 caracteres."));

			XMLUtils.addContentElement(detEvento, "xJust", justificativa);
		}

		return evento;
	}

	private Element manifestacaoEnvioERetornoSefaz(Map<String, String> paramEmp, Element envEventoEl) throws Exception {

		XMLUtils.setNamespaceRecursively(envEventoEl, Constants.NAMESPACE);

		// recria o documento a partir do XML serializado
		Document xml = new Document((Element) envEventoEl.detach());
		String strXml = XMLUtils.documentToString(xml, "UTF-8");
		xml = XMLUtils.buildDocumentFromString(strXml);

		NFeServiceReturn nfeRet = SanNFe.validatorVersion().assinarXmlEventoMDe(xml, paramEmp);
		Document xmlSig = nfeRet.getXmlSigned();

		NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeRecepcaoEvento(xmlSig, paramEmp);

		Element xmlRetorno = serviceReturn.getElement();
		// The namespace is removed so callers can look up returned elements by plain names.
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		return xmlRetorno;
	}

	private Element buildEnvEvento() {
		Element envEventoElem = new Element("envEvento");
		XMLUtils.setAttibuteValue(envEventoElem, "versao", "1.00");
		Element idLoteElem = new Element("idLote");
		// Every batch is sent with lot id 1.
		idLoteElem.setText("1");
		envEventoElem.addContent(idLoteElem);
		return envEventoElem;
	}

	private void verificarEmpresa(BigDecimal codEmp) throws Exception {
		// The company is reloaded only when the code differs from the cached one. A null code
		// keeps the current company.
		if (codEmp != null && (empresaVO == null || empresaVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0)) {
			empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		}
	}

	public String getMsgRetornoServico() {
		StringBuilder msgFinal = new StringBuilder("Download NF-e:");

		if (msgRetornoServico != null) {
			msgFinal.append("\nEmpresa:" + msgRetornoServico.getCodEmp());
			if (msgRetornoServico.getChaveNFe() != null)
				msgFinal.append("\nChave:" + msgRetornoServico.getChaveNFe());

			if (msgRetornoServico.getCodStatus() != null)
				msgFinal.append("\nCódigo status:" + msgRetornoServico.getCodStatus());

			if (StringUtils.isNotEmpty(msgRetornoServico.getMensagem()))
				msgFinal.append("\nMensagem:" + msgRetornoServico.getMensagem());
			else
				msgFinal.append("\nRealizado com sucesso!");
		} else {
			msgFinal.append("\nOperação não realizada!");
		}

		msgFinal.append("\nPara mais informações acesse a tela Configuração MD-e.");
		return msgFinal.toString();
	}

	/**
	 * Verifica se a empresa é transportadora
	 * 
	 * @param eventoDFe
	 * @param empresa
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean isEmpresaTransportadora(EventoDFe eventoDFe, Empresa empresa) throws Exception {
		// A company counts as a carrier only when its CT-e environment is set and not "0", and its
		// document equals the carrier's.
		boolean empresaUtilizaCte = empresa != null && StringUtils.isNotEmpty(empresa.ambienteCTe) && !"0".equals(StringUtils.trim(empresa.ambienteCTe));
		if (!empresaUtilizaCte)
			return false;

		boolean isEmpresaTransportadora = false;

		String cpfCpnjTransportadora = eventoDFe.getCnpjCpfTransportadora();
		if (empresa.cgc.equals(cpfCpnjTransportadora)) {
			isEmpresaTransportadora = true;
		}

		return isEmpresaTransportadora;
	}

	/**
	 * Monta a struct params para consulta/download de CT-e
	 * @param empresa
	 * @return Map params
	 */
	protected Map<String, String> buildParamsDFeCTe(Empresa empresa) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		// Download Dfe de CT-e
		params.put("opcaoEnvio", "998");
		params.put("versao", "1.00");
		try {
			// If the parameter cannot be read, the debug flag is left out of the map.
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception e) {
		}

		return params;
	}

	/**
	 * Faz a consulta/download de CT-e
	 * @return boolean - resultado do processamento do retorno
	 * @throws Exception
	 */
	private boolean buscarDFeCTe() throws Exception {
		// The CT-e marker stays set on this instance afterwards. It changes how podeExecutar
		// reuses its cached result.
		tipoServico = 1;
		Element xmlRetorno = envioServiceDFeEReturnSefaz();
		return processaRetorno(xmlRetorno);
	}

	/**
	 * Trata o retorno do download de CT-e
	 * @param eventoDFe
	 * @throws Exception
	 */
	private void tratarRetornoDFeCTe(final EventoDFe eventoDFe) throws Exception {
		tratarRetornoDFeCTe(eventoDFe, true);
	}

}

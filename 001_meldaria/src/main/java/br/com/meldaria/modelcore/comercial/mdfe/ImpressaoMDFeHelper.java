/*
 * Prints the MDF-e document (DAMDFe) for one trip and manifest sequence. The constructor reads the
 * server-print parameter and the current user's print preferences. imprimir then loads the trip
 * and manifest records and validates them into the message list. Only if no message was added does
 * it build the report parameters, fill the Jasper report, hand the exported bytes to PrintManager
 * and optionally print on the server as a fallback. It then saves the serialized print as an
 * attachment when no print service is active. Messages are cleared on each imprimir call, while
 * requested prints keep accumulating on the instance.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.nfe.util.QRCodeUtil;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

/**
 * Holds per-instance state, so one instance serves one user's preferences; imprimir may be called
 * repeatedly for different manifests.
 */
public class ImpressaoMDFeHelper {

	/**
	 * Printer type code from preferences; after obterConfiguracao it is always a key of
	 * TIPOS_IMPRESSORA.
	 */
	private String tipoImpressora;
	private String caminhoImpressora;
	/**
	 * Relatorio keys of the normal and contingency models; either may be null, and
	 * getInformacoesImpressao throws only when the missing one is needed.
	 */
	private BigDecimal modeloImpressao;
	private BigDecimal modeloImpressaoContingencia;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Gets one entry per attachment saved by salvarImpressao; it is never cleared, so it spans
	 * every imprimir call on this instance.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList<>();
	/**
	 * Any entry means the current manifest was skipped; the list is cleared at the start of each
	 * imprimir.
	 */
	private Collection<String> mensagens = new ArrayList<>();

	private DynamicVO viagemVO;
	private DynamicVO manifestoVO;
	private boolean paramImprimirNoServidor;
	private String pastaModelos = ArquivoModeloUtils.getDiretorioModelos();

	/**
	 * Only the keys are read here, to reject unknown printer type codes.
	 */
	private static final Map<String, String> TIPOS_IMPRESSORA = new HashMap<>();

	static {
		TIPOS_IMPRESSORA.put("1", "ELEBRA/RIMA");
		TIPOS_IMPRESSORA.put("2", "EPSON");
		TIPOS_IMPRESSORA.put("3", "RIMA/ITAUTEC");
		TIPOS_IMPRESSORA.put("4", "ELGIN");
		TIPOS_IMPRESSORA.put("5", "OUTRAS");
		TIPOS_IMPRESSORA.put("6", "DESKJET");
		TIPOS_IMPRESSORA.put("7", "XEROX LASER");
		TIPOS_IMPRESSORA.put("8", "GENÉRICA");
	}

	public ImpressaoMDFeHelper() throws Exception {
		// The cast unboxes, so a null parameter value would throw NullPointerException here.
		paramImprimirNoServidor = (Boolean) MGECoreParameter.getParameter("com.imprimir.nota.servidor");
		obterConfiguracao();
	}

	private void obterConfiguracao() throws Exception {
		// Reads the print preferences saved for the logged-in user; without them no printing is
		// possible, so the constructor fails.
		Element configElem = ConfigUtils.getConfigAsXML(AuthenticationInfo.getCurrent().getUserID(), "br.com.meldaria.Viagensdetransporte.configuracao.tela");

		if (configElem == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01440", new Exception("Não foi possivel obter a configuração de impressão. Verifique nas preferências."));
		}

		tipoImpressora = XMLUtils.getAttributeAsString(configElem, "tipoImpressora");
		// A missing or unknown type code falls back to "1".
		if (tipoImpressora == null || !TIPOS_IMPRESSORA.containsKey(tipoImpressora))
			tipoImpressora = "1";
		caminhoImpressora = XMLUtils.getAttributeAsString(configElem, "caminhoImpressora");

		modeloImpressao = XMLUtils.getAttributeAsBigDecimal(configElem, "modeloImpressao");
		modeloImpressaoContingencia = XMLUtils.getAttributeAsBigDecimal(configElem, "modeloImpressaoContingencia");
		// Missing or zero copy counts become 1: an absent attribute reads as 0, which becomes 1.
		// imprimir separately clamps any count of 0 or less to 1 for PrintManager.
		copiasDamdfe = XMLUtils.getAttributeAsBigDecimalOrZero(configElem, "copiasDamdfe").intValue();
		if (copiasDamdfe == 0)
			copiasDamdfe = 1;

		copiasDamdfeCont = XMLUtils.getAttributeAsBigDecimalOrZero(configElem, "copiasDamdfeCont").intValue();
		if (copiasDamdfeCont == 0)
			copiasDamdfeCont = 1;

	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}

	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

	public boolean hasMensagens() {
		return !mensagens.isEmpty();
	}

	/**
	 * Stores the keys read later by buildJrxmlInfo and loads both records before validation. It
	 * also clears the messages left by a previous call.
	 */
	private void inicializa(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
		this.nuViag = nuViag;
		this.seqMdfe = seqMdfe;
		viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] {nuViag});
		manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] {nuViag, seqMdfe});

		mensagens.clear();
	}

	private void validarImpressao() throws Exception {
		
		// Integer.valueOf throws NumberFormatException if TIPEMISS is null or not numeric, before
		// any message is added.
		int tipEmiss = Integer.valueOf(manifestoVO.asString("TIPEMISS"));

		// Checks stop at the first failure, so each call adds at most one message. Emission type 2
		// skips this check and the receipt check.
		if (StringUtils.isEmpty(manifestoVO.asString("STATUSMDFE")) && tipEmiss != 2) {
			mensagens.add("MDF-e sem status. Ignorado na impressão");
			return;
		}
		if (StringUtils.isEmpty(manifestoVO.asString("CHAVEMDFE"))) {
			mensagens.add("MDF-e não possui a Chave. Ignorado na impressão");
			return;
		}
		if (tipEmiss != 2) {
			if (StringUtils.isEmpty(manifestoVO.asString("NRORECIBO"))) {
				mensagens.add("MDF-e não possui o número do protocolo do processamento do lote. Ignorado na impressão");
				return;
			}
		}
		if (manifestoVO.asClob("XML") == null || manifestoVO.asClob("XML").length == 0) {
			mensagens.add("Não foi encontrado XML para o MDF-e. Ignorado na impressão");
			return;
		}

		// Acceptance is a substring search in "3-9-6"; for example status "9" is found at index 2
		// and validation ends with no message.
		String statusParaImpressao = "3-9-6";
		if (!StringUtils.isEmpty(manifestoVO.asString("STATUSMDFE")) && statusParaImpressao.indexOf(manifestoVO.asString("STATUSMDFE")) >= 0)
			return;
		mensagens.add("Para realizar a impressão o MDF-e deve estar com status de 'Autorizado', 'Enviado em contingência' ou 'Encerrado'. Ignorado na impressão");
	}

	public void imprimir(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
		inicializa(nuViag, seqMdfe);
		validarImpressao();

		// Skipped manifests return without throwing; callers read getMensagens to learn why.
		if (!mensagens.isEmpty())
			return;

		JdbcWrapper jdbcWrapper = null;

		try {
			// This session supplies the connection used to fill the report and is closed in
			// finally even when a step throws.
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			InfoImpressaoJRXML infoImpressao = getInformacoesImpressao();

			// Document id is NUVIAG*100 + SEQMDFE; for example trip 57, sequence 3 gives 5703. It
			// keys both the attachment and the print job.
			BigDecimal codDoc = viagemVO.asBigDecimal("NUVIAG").multiply(BigDecimal.valueOf(100)).add(manifestoVO.asBigDecimal("SEQMDFE"));
			// Removes any earlier attachment with the same id, type and description, so the one
			// saved by salvarImpressao replaces it rather than duplicating it.
			FinderWrapper finderForRemove = new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?",
					new Object[] {codDoc, TIPO_ANEXO_IMPRESSAO, infoImpressao.getDescricao()});
			dwfEntityFacade.removeByCriteria(finderForRemove);

			Report modeloImpressao = ReportManager.getInstance().getReport(infoImpressao.getRelatorio(), dwfEntityFacade);
			JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(infoImpressao.getReportParams(), jdbcWrapper.getConnection());
			jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
			jasperPrint.setName(infoImpressao.getJobName());

			// The serialized JasperPrint is what gets stored as the attachment; the converted
			// bytes below are what PrintManager receives.
			byte[] conteudo = ObjectSerializer.getByteArray(jasperPrint);

			String localprintername = infoImpressao.getImpressora();
			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
			BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
			String userName = AuthenticationInfo.getCurrent().getName();
			String jobDescription = infoImpressao.getJobName();
			// Ensures PrintManager gets at least one copy; for example a count of 0 becomes 1.
			int copies = (infoImpressao.getNumeroCopias() <= 0) ? 1 : infoImpressao.getNumeroCopias();
			BigDecimal codEmp = viagemVO.asBigDecimal("CODEMP");

			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.NOTA, localprintername, jobDescription, copies, userId, userName, codEmp,
					codDoc.toString());

			PrintManager printManager = PrintManager.getInstance();
			boolean imprimiu = printManager.print(printInfo);

			// Server printing is tried only when PrintManager reports nothing printed and the
			// parameter is on. Its exceptions are swallowed so the attachment is still saved.
			if (!imprimiu && imprimirNoServidor()) {
				try {
					ReportPrinter printer = new ReportPrinter(jasperPrint);
					printer.printPages(localprintername);
				} catch (Exception e) {
				}
			}

			// Runs whether or not any printing happened.
			salvarImpressao(codDoc, infoImpressao.getDescricao(), infoImpressao.getImpressora(), conteudo);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Builds the base report parameters: the logged-in user, today's date, the current time, the
	 * model folder and the manifest keys. It depends on inicializa having set nuViag and seqMdfe.
	 */
	private InfoImpressaoJRXML buildJrxmlInfo() {
		InfoImpressaoJRXML infoImpressao = new InfoImpressaoJRXML();

		infoImpressao.putReportParam("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		infoImpressao.putReportParam("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		infoImpressao.putReportParam("PDATSIS", new Date(TimeUtils.getToday()));
		infoImpressao.putReportParam("PDHSIS", new Date());

		infoImpressao.putReportParam("PDIR_MODELO", pastaModelos);
		infoImpressao.putReportParam("NUVIAG", nuViag);
		infoImpressao.putReportParam("SEQMDFE", seqMdfe);

		return infoImpressao;
	}

	private InfoImpressaoJRXML getInformacoesImpressao() throws Exception {
		InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();

		// A blank or missing path becomes "SEM IMPRESSORA"; any other path is uppercased.
		String impressora = StringUtils.getEmptyAsNull(caminhoImpressora);
		if (impressora == null) {
			impressora = "SEM IMPRESSORA";
		} else {
			impressora = impressora.toUpperCase();
		}
		infoImpressao.setImpressora(impressora);
		infoImpressao.setTipoImpressora(tipoImpressora);

		int copias = copiasDamdfe;
		BigDecimal numeroRelatorioFormatado = null;

		String statusMDFe = (String) manifestoVO.asString("STATUSMDFE");
		// Status 3, or status 6 with emission type 1, uses the normal model and copy count. Any
		// other status, for example 9 or 6 with type 2, uses the contingency settings.
		if ("3".equals(statusMDFe) || ("6".equals(statusMDFe) && 1 == Integer.valueOf((String) manifestoVO.asString("TIPEMISS")))) {
			numeroRelatorioFormatado = modeloImpressao;
			if (numeroRelatorioFormatado == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01442",
						new Exception("Para imprimir um MDF-e é necessário configurar o modelo DAMDFe nas preferências."));
			}
		} else {
			copias = copiasDamdfeCont;
			numeroRelatorioFormatado = modeloImpressaoContingencia;
			if (numeroRelatorioFormatado == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01441",
						new Exception("Para imprimir um MDF-e em Contingência é necessário configurar o modelo DAMDFe Contingência nas preferências."));
			}
		}

		// Confirms the chosen model exists; a FinderException becomes a registered error naming
		// the model code.
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", numeroRelatorioFormatado);
		} catch (FinderException fe) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01443",
					new IllegalStateException("Não foi possível encontrar o Modelo de impressão código " + numeroRelatorioFormatado + " na tabela de Modelos!"));
		}

		infoImpressao.setRelatorio(numeroRelatorioFormatado);
		// The model code as text becomes the attachment description, which the removal step in
		// imprimir matches on.
		infoImpressao.setDescricao(numeroRelatorioFormatado.toString());

		infoImpressao.setNumeroCopias(copias);
		infoImpressao.setRelatorioDadosAdicionais(null);
		infoImpressao.putReportParam("ARQUIVO_LOGO", getPathLogotipo());

		// The QR image is added only when three things hold: the parameter date is null or already
		// past, the company's VERSAONTMDFE is 9999 or 0, and the manifest has QR text.
		Timestamp paramDtInicioUltimaNTMDFE = (Timestamp) MGECoreParameter.getParameter("mgecom.data.inicio.ult.nota.tecnica.mdfe");
		if ((paramDtInicioUltimaNTMDFE == null || paramDtInicioUltimaNTMDFE.getTime() < System.currentTimeMillis())
				&& ((viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAONTMDFE") == 9999 || viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAONTMDFE") == 0)
						&& !StringUtils.isEmpty(manifestoVO.asString("QRCODE")))) {
			infoImpressao.putReportParam("QRCODE", getImagemQRCodeDanfeMDFe(manifestoVO.asString("QRCODE")));
		}

		// Takes the latest receipt time among this manifest's events with code 110112; the result
		// may be null and is passed to the report as it is.
		Timestamp dhReciboEncerramento = NativeSql.getTimestamp("MAX(DHRECIBO)", "TGFEMDF", "NUVIAG = ? AND SEQMDFE = ? AND CODEVE = '110112'",
				new Object[] {(BigDecimal) manifestoVO.asBigDecimal("NUVIAG"), (BigDecimal) manifestoVO.asBigDecimal("SEQMDFE")});

		infoImpressao.putReportParam("DHRECIBO_ENCERRAMENTO", dhReciboEncerramento);

		// The job name is "DAMDFe" plus the key, or plus NUMMDFE when the key is null.
		infoImpressao.setJobName("DAMDFe" + ((manifestoVO.asString("CHAVEMDFE") != null) ? manifestoVO.asString("CHAVEMDFE") : manifestoVO.asBigDecimal("NUMMDFE")));

		return infoImpressao;
	}

	/**
	 * Renders the QR text as a 256x256 image; empty text throws instead of producing an image.
	 */
	public static Object getImagemQRCodeDanfeMDFe(String qrCode) throws Exception {
		if (StringUtils.isEmpty(qrCode))
			throw SKError.registry(TSLevel.ERROR, "CORE_E05240", new Exception("manifesto não possui Url QRCode."));

		return QRCodeUtil.encodeTextToImage(qrCode, 256, 256);
	}

	/**
	 * Returns the canonical path of the company's LOGODANFE file. It returns null when none is set
	 * or when resolving the file throws.
	 */
	private String getPathLogotipo() {
		String arquivoLogoPath = null;
		DynamicVO empresaFinanceiroVO = viagemVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		if (!StringUtils.isEmpty(empresaFinanceiroVO.asString("LOGODANFE"))) {
			try {
				File arquivoLogoMeldariaW = ArquivoModeloUtils.getFile(empresaFinanceiroVO.asString("LOGODANFE"));
				arquivoLogoPath = arquivoLogoMeldariaW.getCanonicalPath();
			} catch (Exception e) {}
		}
		return arquivoLogoPath;
	}

	private boolean imprimirNoServidor() {
		return paramImprimirNoServidor;
	}

	/**
	 * With a print service active, nothing is stored and no ImpressaoSolicitada is recorded.
	 * Otherwise it creates an attachment of type TIPO_ANEXO_IMPRESSAO keyed by the document id. It
	 * then records the request, passing the id in both id positions.
	 */
	private void salvarImpressao(BigDecimal id, String descricao, String impressora, byte[] conteudo) throws Exception {
		if (PrintManager.getInstance().isPrintServiceActive())
			return;

		DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
		anexoVO.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
		anexoVO.setProperty("CODATA", id);
		anexoVO.setProperty("DESCRICAO", descricao);
		anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		anexoVO.setProperty("CONTEUDO", conteudo);
		anexoVO.setProperty("ARQUIVO", impressora);
		anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);

		impressoesSolicitadas.add(new ImpressaoSolicitada(id, id, descricao, impressora, TIPO_ANEXO_IMPRESSAO));
	}

	/**
	 * Plain public holder pairing a trip and manifest sequence with a message text.
	 */
	public static class AvisoImpressaoMDFe {
		public BigDecimal nuViag;
		public BigDecimal seqMdfe;
		public String msg;

		public AvisoImpressaoMDFe(BigDecimal nuViag, BigDecimal seqMdfe, String msg) {
			this.nuViag = nuViag;
			this.seqMdfe = seqMdfe;
			this.msg = msg;
		}
	}

	/**
	 * Attachment type used both when removing old prints and when creating new ones.
	 */
	public static final String TIPO_ANEXO_IMPRESSAO = "H";

	/**
	 * Set by inicializa; buildJrxmlInfo passes them to the report as NUVIAG and SEQMDFE.
	 */
	private BigDecimal nuViag;
	private BigDecimal seqMdfe;

	/**
	 * Copy counts for the normal and contingency models, with 0 from the preferences replaced by
	 * 1.
	 */
	private int copiasDamdfe;
	private int copiasDamdfeCont;
}

/*
 * Runs the NF-e web service operations for sales notes: it filters the selected notes, numbers
 * them, builds their access keys, assembles the XML for batch, DPEC, query, cancellation and
 * voiding requests, calls the SanNFe singleton, and writes the results back to CabecalhoNota, the
 * lot table, ArquivoNFe and the note follow-up log. The shared InformacoesLoteNfe holds this
 * state: the selection (most steps replace it with the notes that survived them), the key-to-note
 * map, the generated XML, the lot number, the receipt, and the UF or SCAN/DPEC label that
 * buildParamSanNfe sends. Callers fill it with prepararInformacoesNfe, run a selection method,
 * then call a service. Warnings and service results collect in relatorioServicosNfe.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.transaction.Transaction;
import org.jdom.Element;
import com.meldaria.util.TimeUtils;
import java.util.Map;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.meldaria.util.ZipUtils;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import br.com.meldaria.nfe.ssl.NotTrustCertificateException;
import org.jdom.Document;
import java.io.InputStream;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import com.meldaria.util.ExceptionIterator;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ValidadorCpfCnpj;

public class ServicosNFeHelper
{
	private static final boolean VERSAO_OBSOLETA = true;
	/**
	 * Status codes from a cancellation return. 101 lets gerarCancelamentoDeNFE store the protocol
	 * and time directly. 218 makes it send a situation query and take those values from that
	 * query's infProt. The method compares against literals with the same values.
	 */
	public static final int CANCELAMENTO_HOMOLOGADO = 101;
	public static final int CANCELAMENTO_JA_EXECUTADO = 218;
	
	/**
	 * Series from 900 to 999, inclusive at both ends, go to the SCAN contingency service; any
	 * other series goes to the state SEFAZ. For example, 899 and 1000 are SEFAZ series and 900 and
	 * 999 are SCAN series. The series checks in this class use this closed range, some of them as
	 * literals.
	 */
	private static final int SERIE_INI_SCAN = 900;
	private static final int SERIE_FIN_SCAN = 999;
	/**
	 * A protNFe entry in a processed-lot return whose chNFe equals this constant is not matched to
	 * any note. buscaProcessamentoLote only turns it into messages with a null note number and
	 * then skips it.
	 */
	private static final String CHAVENFE_IGUAL_ZERO = StringUtils.stringZero("0", 44);    
	private static final String XML_EXTENSION = ".xml";
	private static final String ZIP_EXTENSION = ".zip";

	/**
	 * Formats the movement date for the ano field of the voiding request, keeping only the
	 * two-digit year. SimpleDateFormat keeps internal state, so these formatters belong to the
	 * instance and are not shared between helpers.
	 */
	private DateFormat anoFormat = new SimpleDateFormat("yy");
	/**
	 * Gives the four year-and-month digits that gerarChaveNFE places right after the state code in
	 * the access key, taken from DTNEG.
	 */
	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM");

	// Objetos principais
	private InformacoesLoteNfe informacoesLoteNfe;
	// Relatório das mensagens de execução dos serviços
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Increases before each service result is added to the report, so blocks are numbered 1, 2, 3
	 * and so on, in the order the services answered on this helper instance.
	 */
	private int												contadorServicos			= 0;
	
	/**
	 * Starts with an empty lot state and an empty report. An empty lot state means no selection,
	 * company -1, lot -1, empty receipt and empty UF label. prepararInformacoesNfe(Collection)
	 * later replaces the lot state with a new one, but keeps the same report.
	 */
	public ServicosNFeHelper()
	{
		informacoesLoteNfe = new InformacoesLoteNfe();
		relatorioServicosNfe = new ServicosNFeHelper2.RelatorioServicosNfe();
	}
	
		
	/**
	 * Queries the DPEC registration of one note and returns the service root element. It returns
	 * null after a warning when the note has neither key nor DPEC registration number, is not
	 * emission type 4, fails validarNotaNFe, uses a SCAN series, or has no key. When a
	 * registration number exists the request carries nRegDPEC, otherwise chNFe;
	 * montaRetornoConsultaDpec also copies the answer into the report.
	 */
	public Element consultaDPEC(BigDecimal nuNota) throws Exception
	{
		NFeServiceReturn nfeServiceReturn = null;
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e1) {
		}
		String chaveNFE = cabVO.asString("CHAVENFE");
		String NUMREGDPEC = cabVO.asString("NUMREGDPEC");
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		// Setting the label to DPEC makes buildParamSanNfe send DPEC as the uf parameter instead
		// of the company's state, which is how SanNFe is told to use the DPEC endpoint.
		informacoesLoteNfe.setStrUFServico("DPEC");
		if ((StringUtils.getEmptyAsNull(chaveNFE) == null) && (StringUtils.getEmptyAsNull(cabVO.asString("NUMREGDPEC")) == null)) {
			relatorioServicosNfe.addAviso(nuNota, "Nota deve possuir a Chave da NFE ou o número do registro da DPEC.");
			return null;
		}		
		if (cabVO.asInt("TPEMISNFE") != 4) {
			relatorioServicosNfe.addAviso(nuNota, "Emissão NFe não está como DPEC.");
			return null;
		}		
		if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			relatorioServicosNfe.addAviso(nuNota, "Serviço de 'consultaDPEC' não pode ser usado por essa nota.");
			return null;
		}		
		// getSerieValidada turns the SERIENOTA text into a number for the range test. For example,
		// series 901 falls in 900..999 and is refused here with a warning, because DPEC only
		// accepts SEFAZ series.
		int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		boolean ehSerieOrigSCAN = ((serieNota >= SERIE_INI_SCAN) && (serieNota <= SERIE_FIN_SCAN));
		if (ehSerieOrigSCAN) {
			relatorioServicosNfe.addAviso(nuNota, "Série da nota não pode ser maior ou igual a 900.");
			return null;
		}
		// This check refuses any note without a key, so every note that reaches the XML below has
		// one. The nRegDPEC branch therefore runs only when the note also carries a registration
		// number; otherwise chNFe is sent.
		if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não tem chavenfe.");		
			return null;
		}		
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		try {
			Element consDPECEl = new Element("consDPEC", Constants.NAMESPACE);
			String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "consDPEC");
			consDPECEl.setAttribute("versao", versao);
			
			Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			consDPECEl.addContent(tpAmbElem);

			Element verAplicEl = new Element("verAplic", Constants.NAMESPACE);			    
			// verAplic comes from a core version parameter, falls back to 1.0 when the parameter
			// is empty, and is reshaped by modificaStrVersao before it goes into the request.
			String versionID = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
			if (versionID == null)
				versionID = "1.0";
			verAplicEl.addContent(ComercialNFEUtils.modificaStrVersao(versionID));			
			consDPECEl.addContent(verAplicEl);            
			if (StringUtils.getEmptyAsNull(NUMREGDPEC) != null){
				Element NUMREGDPECEl = new Element("nRegDPEC", Constants.NAMESPACE);
				NUMREGDPECEl.addContent(NUMREGDPEC);
				consDPECEl.addContent(NUMREGDPECEl);
			} else {
				Element chNFeEl = new Element("chNFe", Constants.NAMESPACE);
				chNFeEl.addContent(chaveNFE);
				consDPECEl.addContent(chNFeEl);
			}
			// The request is serialized as UTF-8 and its line breaks are removed before the length
			// test. Requests longer than 500000 characters are refused with CORE_E02979 before any
			// network call is made.
			String consDpec = XMLUtils.elementToString(consDPECEl, "UTF-8");
			consDpec = ComercialNFEUtils.retiraQuebraLinha(consDpec);
			if (consDpec.length() > 500000){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02979", new Exception("XML gerado do cabeçalho do serviço está muito grande. O tamanho máximo permitido é de 500000 caracteres."));
			}						
			// Connectivity failures become CORE_E02977. Schema errors whose text contains cvc-
			// become CORE_E02978 and keep the original cause. SanNFe exceptions and any other
			// exceptions pass through unchanged.
			nfeServiceReturn = SanNFe.getInstance().sceConsultaDPEC(XMLUtils.buildDocumentFromString(consDpec), buildParamSanNfe());
			montaRetornoConsultaDpec(nfeServiceReturn, "consultaDPEC");			
		} catch (InternetNotConnectedException ince){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02977", new Exception("Não foi possível obter conexão com a internet"));
		} catch (InvalidXMLException ixmle){
			// analisaErros turns _CRLF_ markers into newlines. Only messages containing cvc-, the
			// prefix of XML Schema validation messages, are wrapped in a registered error; other
			// invalid-XML failures are rethrown as they are.
			String erros = analisaErros(ixmle.getMessage());						
			if (erros.indexOf("cvc-") > -1){
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02978", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex){
			throw snfeex;
		} catch (Exception e){
			throw e;
		}		
		return nfeServiceReturn.getElement();
	}
	
	/**
	 * Queries the current situation of one note's access key (consSitNFe) and returns the service
	 * root element, or null with a warning when no key was found. Key, emission type and company
	 * come from CabecalhoNota when validarNotaNFe accepts the note. Otherwise they come from the
	 * first NotaCancelada row, if verificarNFeCancelada reports the note as cancelled.
	 * gerarCancelamentoDeNFE calls this method when cancellation returns 218.
	 */
	public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception
	{
		PersistentLocalEntity cabNotaEntity = null;
		NFeServiceReturn nfeServiceReturn = null;
		
		try {
			cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });	
		} catch (FinderException e1) {
		}							
		DynamicVO cabVO = null;
		DynamicVO canNotaVO = null;
		PersistentLocalEntity canNotaEntity = null;
		String chaveNFE = null;
		int tpEmisNfe = 0;
		// When validarNotaNFe refuses the note and it is not reported as cancelled, chaveNFE stays
		// null and the warning below ends the call. No request is sent for such notes.
		if (ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			cabVO = (DynamicVO)cabNotaEntity.getValueObject();
			chaveNFE = cabVO.asString("CHAVENFE");
			tpEmisNfe = cabVO.asInt("TPEMISNFE");
			informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		} else {
			if (ComercialNFEUtils.verificarNFeCancelada(nuNota.intValue())) {
				Collection<?> canceladasEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));
				if ((canceladasEntity != null) && (!canceladasEntity.isEmpty())) {
					canNotaEntity = (PersistentLocalEntity)canceladasEntity.iterator().next();
					canNotaVO = (DynamicVO)canNotaEntity.getValueObject();
					canNotaVO = (DynamicVO)canNotaEntity.getValueObject();
					chaveNFE = canNotaVO.asString("CHAVENFE");
					tpEmisNfe = canNotaVO.asInt("TPEMISNFE");
					informacoesLoteNfe.setCodEmpLote(canNotaVO.asInt("CODEMP"));
				}
			}
		}
		if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não tem chavenfe.");
			return null;
		}
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		// Emission type 3 routes the query to the SCAN endpoint. Any other type, including 0 for
		// an unset value, uses the company's state UF, which buildParamSanNfe then sends as the uf
		// parameter.
		if (tpEmisNfe == 3){
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		try {
			Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
			String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "consSitNFe");
			cabServicoEl.setAttribute("versao", versao);

			Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			cabServicoEl.addContent(tpAmbElem);

			Element xServEl = new Element("xServ", Constants.NAMESPACE);
			xServEl.addContent("CONSULTAR");
			cabServicoEl.addContent(xServEl);

			Element chNFeEl = new Element("chNFe", Constants.NAMESPACE);
			chNFeEl.addContent(chaveNFE);
			cabServicoEl.addContent(chNFeEl);
			String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
			
			cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
			if (cabServico.length() > 500000){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02982", new Exception("XML gerado do cabeçalho do serviço está muito grande. O tamanho máximo permitido é de 500000 caracteres."));
			}			
			
			// The return is both written to the report by montaRetornoConsulta, labelled
			// consultarStatusDaNota, and handed back to the caller, who can read infProt from it.
			nfeServiceReturn = SanNFe.getInstance().nfeConsultaNF(XMLUtils.buildDocumentFromString(cabServico), buildParamSanNfe());
			montaRetornoConsulta(nfeServiceReturn, "consultarStatusDaNota");									
		} catch (InternetNotConnectedException ince){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02980", new Exception("Não foi possível obter conexão com a internet"));
		} catch (InvalidXMLException ixmle){
			String erros = analisaErros(ixmle.getMessage());						
			if (erros.indexOf("cvc-") > -1){
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02981", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex){
			throw snfeex;
		} catch (Exception e){
			throw e;
		}		
		return nfeServiceReturn.getElement();
	}
	
	/**
	 * Asks for the service status (consStatServ) of the endpoint a note would use and writes the
	 * answer to the report. It returns silently for note 0 or a note that validarNotaNFe refuses,
	 * and throws CORE_E02983 when the note row is missing. It returns nothing itself; callers read
	 * the result block from relatorioServicosNfe.
	 */
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception
	{
		if (nuNota.intValue() == 0) {
			return;
		}
		if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = null;		
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02983", new Exception("Servico: consultarStatusDoServico. Nota " + nuNota + " não encontrada na base!"));
		}				
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		// Uses the same routing as the situation query: emission type 3 asks SCAN for its status,
		// and any other type asks the company's state service.
		if (cabVO.asInt("TPEMISNFE") == 3){
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		NFeServiceReturn nfeServiceReturn = null;
		try {
			// montaCabServico fills tpAmb, cUF and xServ STATUS for consStatServ. A null return
			// from SanNFe adds no result block and raises no error.
			nfeServiceReturn = SanNFe.getInstance().nfeStatusServicoNF(XMLUtils.buildDocumentFromString(montaCabServico("consStatServ", empVO)), buildParamSanNfe());
			if (nfeServiceReturn != null){
				montaRetornoConsulta(nfeServiceReturn, "consultarStatusDoServico");
			}
		} catch (InternetNotConnectedException ince){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02984", new Exception("Não foi possível obter conexão com a internet"));
		} catch (InvalidXMLException ixmle){
			String erros = analisaErros(ixmle.getMessage());						
			if (erros.indexOf("cvc-") > -1){
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02985", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex){
			throw snfeex;
		} catch (Exception e){
			throw e;
		}
	}	
	
	/**
	 * Clears the security-DANFE mark (TPEMISNFE 2) from the selected notes inside one execWithTX
	 * block. A note is left as it is when it fails validarNotaNFe, has a status found in D-A-E-P,
	 * has another emission type, or uses a SCAN series. A missing note lets the FinderException
	 * from findEntityByPrimaryKey leave the block.
	 */
	public void desmarcarDanfeSeguranca() throws Exception
	{
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock()
			{
				public void doWithTx() throws Exception
				{
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
						BigDecimal nuNota = (BigDecimal)ite.next();
						PersistentLocalEntity cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO)cabNotaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())){
							continue;
						}	
						int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
						boolean ehSerieOrigSEFAZ = ((serieNota < SERIE_INI_SCAN) || (serieNota > SERIE_FIN_SCAN));						
						// A status counts as blocking when its text occurs inside D-A-E-P; for
						// example, A is found at index 2 and R gives -1. A null status skips that
						// test, so only the emission type and the series decide.
						if (((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) 
								|| (cabVO.asInt("TPEMISNFE") != 2) || (!ehSerieOrigSEFAZ)){
							continue;
						}
						// Clearing TPEMISNFE removes the mark. DTALTER and CODUSU record the
						// change time and the user, read from the session's required
						// usuario_logado property, which must be present or the lookup fails.
						cabVO.setProperty("TPEMISNFE", null);
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado"));
						cabNotaEntity.setValueObject((EntityVO)cabVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Clears the DPEC mark (TPEMISNFE 4) in the same way, but inside an explicit transaction.
	 * Missing notes, note 0 and notes refused by validarNotaNFe are skipped, and S is also a
	 * blocking status. Any exception rolls back every change made in the loop before it is
	 * rethrown.
	 */
	public void desmarcarDpec() throws Exception
	{
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}		
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;
		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();
			for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
				BigDecimal nuNota = (BigDecimal)ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });	
				} catch (FinderException e1) {
					continue;
				}				
				DynamicVO cabVO = (DynamicVO)cabNotaEntity.getValueObject();
				if (nuNota.intValue() == 0) {
					continue;
				}  
				if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())){
					continue;
				}
				int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
				boolean ehSerieOrigSEFAZ = ((serieNota < SERIE_INI_SCAN) || (serieNota > SERIE_FIN_SCAN));
				// The blocking set here is D-A-E-P-S, so a note already registered in DPEC (status
				// S) keeps its mark. A note that is not type 4, or uses a SCAN series, is also
				// left untouched.
				if (((cabVO.asString("STATUSNFE") != null)
						&& ("D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE")) > -1)) 
							|| 	(cabVO.asInt("TPEMISNFE") != 4) 
							|| (!ehSerieOrigSEFAZ)){
					continue;
				} 			
				cabVO.setProperty("TPEMISNFE", null);
				cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				cabVO.setProperty("CODUSU", (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado"));
				cabNotaEntity.setValueObject((EntityVO)cabVO);			
			}
			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			// Each method here that calls beginTransaction clears the context transaction first
			// and then closes the session, in this order, in its finally block, whether it
			// committed or rolled back.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}		
	}	

	/**
	 * Gera o cancelamento de uma nota que j\u00e1 foi enviada para SEFAZ.<br>
	 * O resultado do cancelamento fica em cancelCtx.resultadoCancelNFe.
	 */
	public void gerarCancelamentoDeNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
		// validarCancelamentoNFE throws for denied notes or notes not approved. It returns false
		// when the note was negotiated more than 7 days ago; before that it may throw or queue a
		// client event, if no protocol was supplied. In the false case no request is sent and
		// cancelCtx.resultadoCancelNFe stays unset.
		if (!validarCancelamentoNFE(cancelCtx)) {
			return; // um aviso ou execption foi disparado
		}

		ResultadoCancelamentoNFe resultCanNFe = new ResultadoCancelamentoNFe();
		Collection<DynamicVO> notasCanceladas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { cancelCtx.cabVO.asBigDecimal("NUNOTA") }));
		// Only the first NotaCancelada row is read. A non-empty NUMPROTOCCAN there only adds the
		// "already cancelled" warning; the cancellation request is still built and sent
		// afterwards.
		boolean jaFoiCancelada = false;
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				jaFoiCancelada = true;
			}
		}

		if (jaFoiCancelada) {
			relatorioServicosNfe.addAviso(cancelCtx.cabVO.asBigDecimal("NUNOTA"), "Nota j\u00e1 est\u00e1 cancelada.");
		}

		// trim requires CHAVENFE and NUMPROTOC to be set on the note. The trimmed values go
		// verbatim into the Id attribute (ID plus key) and into nProt.
		String chaveNFE = cancelCtx.cabVO.asString("CHAVENFE").trim();
		String numProtocNFE = cancelCtx.cabVO.asString("NUMPROTOC").trim();

		int serieNota = ComercialNFEUtils.getSerieValidada(cancelCtx.cabVO.asString("SERIENOTA"), "");
		// s\u00e9ries de 900 a 999 s\u00e3o enviadas ao servi\u00e7o SCAN
		boolean booSerieOrigSEFAZ = ((serieNota < 900) || (serieNota > 999));
		// The company row supplies the state UF used as the label, tpAmb from
		// EmpresaFinanceiro.NFE, and, through buildParamSanNfe, the CNPJ sent with the request.
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cancelCtx.cabVO.asBigDecimal("CODEMP") });
		if (booSerieOrigSEFAZ) {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		} else {
			informacoesLoteNfe.setStrUFServico("SCAN");
		}
		NFeServiceReturn nfeServiceReturn = null;

		try {
			Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);
			// The layout version and the parameters in buildParamSanNfe are looked up for the lot
			// company already held in informacoesLoteNfe, not for the CODEMP in cancelCtx. The
			// helper must therefore have been prepared for the same company before this call.
			String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "cancNFe");
			cabServicoEl.setAttribute("versao", versao);
			// infCanc and its children are created with no namespace. After serialization,
			// preencheNameSpace replaces the text <infCanc xmlns="" with a declaration of the NF-e
			// namespace, so the block that gets signed carries that namespace on its own element.
			Element infCanc = new Element("infCanc");
			infCanc.setAttribute("Id", "ID" + chaveNFE);
			Element tpAmbElem = new Element("tpAmb");
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			infCanc.addContent(tpAmbElem);
			Element xServElem = new Element("xServ");
			xServElem.addContent("CANCELAR");
			infCanc.addContent(xServElem);
			Element chNFeElem = new Element("chNFe");
			chNFeElem.addContent(chaveNFE);
			infCanc.addContent(chNFeElem);
			Element nProtElem = new Element("nProt");
			nProtElem.addContent(numProtocNFE);
			infCanc.addContent(nProtElem);
			Element xJustElem = new Element("xJust");
			xJustElem.addContent(cancelCtx.motivoCancelamento);
			infCanc.addContent(xJustElem);
			cabServicoEl.addContent(infCanc);

			String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
			// The text fixes run in this order: namespace rewrite, character adjustment by
			// ajustaCaracteres, then line-break removal. The length limit is checked on the final
			// text that is parsed back into a document and sent.
			cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infCanc xmlns=\"\"", "<infCanc xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
			cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
			cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
			if (cabServico.length() > 500000) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02988", new Exception("XML gerado do cabe\u00e7alho do servi\u00e7o est\u00e1 muito grande. O tamanho m\u00e1ximo permitido \u00e9 de 500000 caracteres."));
			}

			nfeServiceReturn = SanNFe.getInstance().nfeCancelamentoNF(XMLUtils.buildDocumentFromString(cabServico), buildParamSanNfe());

			// When the return has no infCanc, nothing is reported and cancelCtx.resultadoCancelNFe
			// stays null. Callers must therefore check for null before reading the result.
			Element infCancEl = nfeServiceReturn.getElement().getChild("infCanc", Constants.NAMESPACE);
			if (infCancEl != null) {

				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
				int cStat = Integer.valueOf(cStatEl.getText());

				Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				// Status 101 stores the protocol and receipt time from the return. Status 218
				// sends a situation query and reads cStat, dhRecbto and nProt from its infProt,
				// storing them only if that query reports 101. Any other status leaves the
				// protocol and time empty in the result.
				if (cStat == 101) {
					resultCanNFe.nroProtocolo = nProt;
					resultCanNFe.dhRecbtoNota = dhRecbtoNota;
				} else if (cStat == 218) {
					Element infProtEl = consultarStatusDaNota(cancelCtx.cabVO.asBigDecimal("NUNOTA")).getChild("infProt", Constants.NAMESPACE);

					cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());

					dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);

					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);

					nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
					nProt = nProtEl.getText();
					if (cStat == 101) {
						resultCanNFe.nroProtocolo = nProt;
						resultCanNFe.dhRecbtoNota = dhRecbtoNota;
					}
				}
				// statusServ holds the follow-up query's status when 218 came back, and the
				// cancellation's own status otherwise. For example, 218 followed by a query
				// answering 101 stores 101.
				resultCanNFe.statusServ = cStat;

				// The report object is attached to the result, so the caller sees the warnings and
				// the service block that montaRetornoConsulta just added for this cancellation.
				montaRetornoConsulta(nfeServiceReturn, "gerarCancelamentoDeNFE");
				resultCanNFe.relatorioServNFe = relatorioServicosNfe;
				cancelCtx.resultadoCancelNFe = resultCanNFe;
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02986", new Exception("N\u00e3o foi poss\u00edvel obter conex\u00e3o com a internet"));
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02987", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Sends the selected notes to DPEC without going through gerarLote. It builds the normal NF-e
	 * XML, validated against the company's state, and the DPEC XML, validated under the DPEC
	 * label. It logs validation failures, numbers the remaining notes, maps keys to notes and
	 * calls enviarDPEC. onlyDpec is passed on: when it is true, service failures are thrown
	 * instead of only clearing loteEnviado.
	 */
	public void gerarDPEC(boolean onlyDpec) throws Exception {

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { informacoesLoteNfe.getCodEmpLote() });
		informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));

		// The order matters. gerarMapXMLNota and gerarMapXMLDPEC each replace the selection with
		// the notes they produced XML for, and both validations remove the invalid notes from it,
		// so numbering sees only notes that passed every step.
		informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
		informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());

		Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();

		// The label switch between the two validations makes buildParamSanNfe send the state UF to
		// the normal validation and DPEC to the DPEC validation. The label stays DPEC for
		// numbering and sending.
		informacoesLoteNfe.setStrUFServico("DPEC");
		Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();

		if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
			salvarTGFACT(errosValidacaoBasica);
		}

		if (errosValidacaoDPEC != null && !errosValidacaoDPEC.isEmpty()) {
			salvarTGFACT(errosValidacaoDPEC);
		}

		// Numbering gives notes with emission type 0 type 4, because the label is DPEC, and writes
		// their final key. buidMapChaveNFE reads those keys, so it must run after this step.
		numerarNotasValidadas();

		/** Mant\u00e9m o mapa para realizar o retorno do servico. Aproveitando o mesmo objeto **/
		informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());

		enviarDPEC(onlyDpec);
	}

	/**
	 * Voids a range of note numbers for one company, series, model and movement date. It refuses
	 * when any InutilizacaoNFE row already falls in the range, then builds and sends inutNFe. On
	 * status 102 it stores one InutilizacaoNFE row for each number from the returned nNFIni to
	 * nNFFin, with protocol and time, and reports the return.
	 */
	public void gerarInutilizacaoDeNumeracaoNFE(InutilizaNFE inutilizacaoNFE) throws Exception {
		int serieNota = ComercialNFEUtils.getSerieValidada(inutilizacaoNFE.getSerieNota(), "");
		boolean booSerieOrigSEFAZ = ((serieNota < 900) || (serieNota > 999));
		// The range test is inclusive at both ends. Any stored row with NUMNOTA from nuIni to
		// nuFin and the same company, series, movement date and model counts, so one number
		// already voided blocks the whole request.
		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?", 
				new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), 
						inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> notas = dwfEntityFacade.findByDynamicFinder(finder);
		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02989", new Exception("No intervalo para inutiliza\u00e7\u00e3o j\u00e1 existem n\u00fameros de notas inutilizados!"));
		}

		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { inutilizacaoNFE.getCodEmp() });
		if (booSerieOrigSEFAZ) {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		} else {
			informacoesLoteNfe.setStrUFServico("SCAN");
		}
		// The Id attribute joins these fields in order: state IBGE code (stringZero width 2),
		// company CGC, model (width 2), series (width 3), and first and last numbers (width 9
		// each). It does not depend on the lot state.
		String chaveNFE = StringUtils.stringZero(Integer.valueOf(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE")), 2) + empVO.asString("CGC") + StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2)
				+ StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3) + StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9) + StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9);
		Element cabServicoEl = new Element("inutNFe", Constants.NAMESPACE);
		// As in cancellation, the version and the SanNFe parameters follow the lot company in
		// informacoesLoteNfe, not inutilizacaoNFE.getCodEmp(). Both must refer to the same company
		// for the request to be consistent.
		String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "inutNFe");
		cabServicoEl.setAttribute("versao", versao);

		Element infInut = new Element("infInut");
		infInut.setAttribute("Id", "ID" + chaveNFE);
		// Only tpAmb is created in the NF-e namespace. The other children of infInut have no
		// namespace and fall under the default namespace that the text rewrite below gives
		// infInut.
		Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
		tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
		infInut.addContent(tpAmbElem);

		Element xServElem = new Element("xServ");
		xServElem.addContent("INUTILIZAR");
		infInut.addContent(xServElem);

		Element cUFElem = new Element("cUF");
		cUFElem.addContent(String.valueOf(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE")));
		infInut.addContent(cUFElem);

		Element anoElem = new Element("ano");
		// The ano field takes the two-digit year of the movement date through anoFormat, while the
		// series is sent as given, without padding.
		anoElem.addContent(anoFormat.format(inutilizacaoNFE.getDataMov()));
		infInut.addContent(anoElem);

		Element cnpjElem = new Element("CNPJ");
		cnpjElem.addContent(empVO.asString("CGC"));
		infInut.addContent(cnpjElem);

		Element modElem = new Element("mod");
		modElem.addContent(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		infInut.addContent(modElem);

		Element serieElem = new Element("serie");
		// serie is sent exactly as stored, while mod is passed through stringZero with width 2,
		// the same value used in the Id.
		serieElem.addContent(inutilizacaoNFE.getSerieNota());
		infInut.addContent(serieElem);

		Element nNFIniElem = new Element("nNFIni");
		nNFIniElem.addContent(String.valueOf(inutilizacaoNFE.getNuIni()));
		infInut.addContent(nNFIniElem);

		Element nNFFinElem = new Element("nNFFin");
		nNFFinElem.addContent(String.valueOf(inutilizacaoNFE.getNuFin()));
		infInut.addContent(nNFFinElem);

		Element xJustElem = new Element("xJust");
		xJustElem.addContent(String.valueOf(inutilizacaoNFE.getJustificativa()));
		infInut.addContent(xJustElem);

		cabServicoEl.addContent(infInut);

		String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
		// The same three text fixes as for cancellation: namespace rewrite on infInut, character
		// adjustment, and line-break removal. The size check below happens before the try block,
		// so its error is registered directly and not mapped.
		cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infInut xmlns=\"\"", "<infInut xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
		cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
		cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
		if (cabServico.length() > 500000) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02990", new Exception("XML gerado do cabe\u00e7alho do servi\u00e7o est\u00e1 muito grande. O tamanho m\u00e1ximo permitido \u00e9 de 500000 caracteres."));
		}

		NFeServiceReturn nfeServiceReturn = null;

		try {

			nfeServiceReturn = SanNFe.getInstance().nfeInutilizacaoNF(XMLUtils.buildDocumentFromString(cabServico), buildParamSanNfe());

			// When the return has no infInut, no rows are stored and nothing is reported. The
			// method then ends without an error.
			Element infInutEl = nfeServiceReturn.getElement().getChild("infInut", Constants.NAMESPACE);
			if (infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
				int cStat = Integer.valueOf(cStatEl.getText());

				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				// Missing return fields fall back to 0, an empty string or null, and the stored
				// rows use these values exactly as they were read.
				Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE);
				int nNFIni = 0;
				if (nNFInitEl != null) {
					nNFIni = Integer.valueOf(nNFInitEl.getText());
				}

				Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE);
				int nNFFin = 0;
				if (nNFFinEl != null) {
					nNFFin = Integer.valueOf(nNFFinEl.getText());
				}

				Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.valueOf(modEl.getText());
				}

				// Only status 102 stores rows, one per number; for example, a return from 5 to 7
				// creates rows 5, 6 and 7. Each createEntity failure is caught and skipped, so one
				// number that cannot be stored does not stop the others.
				if (cStat == 102) {
					for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							// The stored series and model come from the service return, while
							// company, movement date and justification come from the request
							// object.
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
							EntityFacadeFactory.getDWFFacade().createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
						}
					}
				}
				// montaRetornoConsulta finds infInut in the return and reports its tpAmb,
				// verAplic, cStat and xMotivo. It also reports the SCAN or SEFAZ label that was
				// set earlier.
				montaRetornoConsulta(nfeServiceReturn, "gerarInutilizacaoDeNumeracaoNFE");
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02991", new Exception("N\u00e3o foi poss\u00edvel obter conex\u00e3o com a internet"));
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02992", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sends the selected notes as one lot. Services are tried in the order SEFAZ (1), SCAN (3),
	 * DPEC (4), starting from the one buscaServicoAtivo reports, and the method moves on whenever
	 * a step ends with loteEnviado false. Leaving SEFAZ saves and clears each note's NF-e fields
	 * in mapNotasSefaz; a retry on DPEC or SEFAZ restores them. When no service is left, every
	 * note gets a warning and is restored.
	 */
	public void gerarLote() throws Exception {
		validarVersaoObsoleta();
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		// Mapa que guarda os valores originais das notas enviadas pela SEFAZ.
		Map<BigDecimal, Object> mapNotasSefaz = new HashMap<BigDecimal, Object>();
		// Mapa que controla quais serviços já foram executados, devido a um bloqueio
		// temporario.
		Map<Integer, Integer> serviceBlackList = new HashMap<Integer, Integer>();
		// Ordem de execução dos serviços de geração de lote:
		int[] ordemExecucaoServicos = new int[] { 1, // SEFAZ
				3, // Contingência SCAN
				4, // DPEC
		};

		// buscaServicoAtivo also sets the label: the company's state for code 1 and SCAN for code
		// 3. Code 2 means the status call failed with a SanNFeException.
		informacoesLoteNfe.setServicoAtivo(buscaServicoAtivo(true));

		// Notes with a security DANFE (type 2) or a DPEC mark (type 4) stay in the lot only when
		// the active service is SEFAZ. The others get a warning and are dropped.
		selecionaNotasServico();
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		int posServicoAtual = 0;
		
		// Maps the active service code to its position in ordemExecucaoServicos: 1 becomes 0, 3
		// becomes 1, and any other code, such as 2, becomes 2, the DPEC step.
		if (informacoesLoteNfe.getServicoAtivo() == 1) {
			posServicoAtual = 0;
		} else if (informacoesLoteNfe.getServicoAtivo() == 3) {
			posServicoAtual = 1;
		} else {
			// DPEC
			posServicoAtual = 2;
		}

		// The company row is read once and supplies the state UF every time the loop switches back
		// to SEFAZ or validates a note before DPEC.
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Empresa",
						new Object[] { informacoesLoteNfe.getCodEmpLote() });

		for (int i = posServicoAtual; i < ordemExecucaoServicos.length; i++) {

			// Envio por Lote
			if ((ordemExecucaoServicos[i] == 1)
					|| (ordemExecucaoServicos[i] == 3)) {
				if (ordemExecucaoServicos[i] == 3) {
					System.out.println("Executando SCAN...");
					// UF utilizada no cabeçalho do serviço contingência
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else {
					// UF utilizada no cabeçalho do serviço SEFAZ/UF
					if (ordemExecucaoServicos[i] == 1) {
						informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
						System.out.println("Executando SEFAZ...");
					}
				}

				// XML is rebuilt on each pass because the label set just above decides the
				// emission type given to notes whose TPEMISNFE is 0: 3 under SCAN and 1 otherwise.
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());

				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
				// grava erros na TGFACT
				if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}
				// The steps must run in this order. Numbering writes CHAVENFE; buidMapChaveNFE
				// reads it; enviarLote uses the map both to skip an empty lot and to match the
				// returned keys to notes.
				numerarNotasValidadas();
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				enviarLote();
				// The processing query runs right after a successful send, using the nRec and tMed
				// that enviarLote stored, so a separate call is not needed in the normal case.
				if (informacoesLoteNfe.isLoteEnviado()) {
					buscaProcessamentoLote();
				}
			}

			// DPEC
			if (ordemExecucaoServicos[i] == 4) {
				// marcarDpec sets type 4 on the eligible notes. selecaoNotasDPEC(true) then drops,
				// with warnings, the notes that cannot go to DPEC; an empty result ends gerarLote.
				marcarDpec();
				selecaoNotasDPEC(true);
				if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
					return;
				}

				System.out.println("Executando DPEC...");

				// UF da empresa utilizada na validação padrão da nota
				informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
				informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());

				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
				// Seta o UF servico para DPEC, pois no caso ja foi feito a validação padrão da
				// nota acima.
				informacoesLoteNfe.setStrUFServico("DPEC");

				Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();

				// grava erros na TGFACT
				if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}

				if (errosValidacaoDPEC != null && !errosValidacaoDPEC.isEmpty()) {
					salvarTGFACT(errosValidacaoDPEC);
				}

				numerarNotasValidadas();
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				enviarDPEC(false);
			}

			// Fluxo de geração do lote diferente da sequência desejada
			if (!informacoesLoteNfe.isLoteEnviado()) {
				/*
				 * Buscar novo servico ativo, de acordo com a ordem desejada e setar
				 * posServicoAtual para essa posição no vetor Se ele não estiver na black list
				 */
				int posServicoAtivo = 0;
				// proxServ starts as the next position in order. It becomes the active service's
				// position instead when serviceBlackList, keyed by position, shows that service
				// has not been tried yet.
				int newServicoAtivo;
				int proxServ = i;
				proxServ++;
				serviceBlackList.put(i, i);

				// A DPEC label is swapped back to the company state, so the status query inside
				// buscaServicoAtivo is sent with the state UF.
				if (informacoesLoteNfe.getStrUFServico().equals("DPEC")) {
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
				newServicoAtivo = buscaServicoAtivo(true);
				if (newServicoAtivo == 1) {
					posServicoAtivo = 0;
				} else if (newServicoAtivo == 3) {
					posServicoAtivo = 1;
				} else {
					posServicoAtivo = 2;
				}
				if (serviceBlackList.get(posServicoAtivo) == null) {
					posServicoAtual = posServicoAtivo;
					proxServ = posServicoAtivo;
				}

				// Guarda os valores das notas enviadas pela SEFAZ
				if (ordemExecucaoServicos[i] == 1) {
					armazenarValoresNotaSefaz(mapNotasSefaz);
				}

				// When positions run out, for example when a failed DPEC at position 2 gives
				// proxServ 3, every selected note gets a warning. Each note is then either
				// restored from mapNotasSefaz or stripped of its NF-e data.
				if (proxServ >= ordemExecucaoServicos.length && !informacoesLoteNfe.isLoteEnviado()) {

					// Nenhum serviço restante: nenhuma das notas do lote foi enviada
					for (Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); iterator
							.hasNext();) {
						BigDecimal nuNota = (BigDecimal) iterator.next();
						relatorioServicosNfe.addAviso(nuNota,
								"Todos os serviços de envio do lote falharam para a nota. Nota não enviada!");
					}

					// Seta o XML da nota original com contigência de acordo com o caso
					armazenarValoresNotaContigencia(mapNotasSefaz);
					return;
				}

				// Aqui o processo de geração é refeito para uma forma alternativa de execução
				// do serviço de geração de lote.
				// Para tornar possível o relatório resetamos as mensagens para serem mostradas
				// novamente ao usuário
				relatorioServicosNfe.reset();
				informacoesLoteNfe.setLoteEnviado(true);

				// Restaura os valores originais das notas antes do reenvio
				if ((ordemExecucaoServicos[proxServ] == 4)
						|| (ordemExecucaoServicos[proxServ] == 1)) {
					armazenarValoresNotaContigencia(mapNotasSefaz);
				}
			}

		}
	}

	/**
	 * Only runs validarVersaoObsoleta.
	 */
	public void gerarLoteServico() throws Exception {
		validarVersaoObsoleta();
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Consulta o processamento dos lotes das notas através do recibo gerado.
	 * 
	 * @throws Exception
	 */
	public void buscaProcessamentoLote() throws Exception {
		// An empty selection returns before any session is opened or any request is sent.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		// The key map is rebuilt from the notes' CHAVENFE when it is empty. This happens, for
		// example, when processing is requested in a later call and not right after enviarLote on
		// the same instance.
		if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
			informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
		}

		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		Transaction tx = null;
		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal nuNota = BigDecimalUtil.valueOf(0L);
			PersistentLocalEntity cabNotaEntity = null;
			DynamicVO cabVO = null;

			// Only the first note that can be loaded is needed. Its NULOTENFE, TPEMISNFE and
			// company fill in any lot data still missing.
			for (Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator(); ite.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();

				nuNota = (BigDecimal) entry.getValue();

				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}
				// Não vai cair aqui se não encontrou o cabVO correspondente
				cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				if (cabVO != null) {
					break;
				}
			}

			if (cabVO == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02993",
						new Exception("Não tem nota para buscar processamento!"));
			}
			// nuLote -1 means unset. It is then taken from that first note, and a note without
			// NULOTENFE raises CORE_E02994.
			if (informacoesLoteNfe.getNuLote() == -1) {
				if (cabVO.asInt("NULOTENFE") == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02994",
							new Exception("Nota " + nuNota + " sem NULOTENFE "));
				}
				informacoesLoteNfe.setNuLote(cabVO.asInt("NULOTENFE"));
			}

			// The lot company must already have been set by a prepararInformacoes method. The
			// value -1 is the unset marker from InformacoesLoteNfe.
			if (informacoesLoteNfe.getCodEmpLote() == -1) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02995",
						new Exception("Erro interno " + "informacoesLoteNfe.getCodEmpLote() com valor -1"));
			}

			// With no label yet, emission type 3 selects SCAN and any other type selects the
			// company's state. The label tells buildParamSanNfe which endpoint to query.
			if (informacoesLoteNfe.getStrUFServico().equals("")) {
				if (cabVO.asInt("TPEMISNFE") == 3) {
					// SCAN
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else {
					DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("Empresa",
									new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
			}

			// The receipt number comes from the stored lot when none is held in memory. enviarLote
			// keeps nRec in memory after a successful send; an empty NUMRECEB raises CORE_E02997.
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getNumReceb()) == null) {
				PersistentLocalEntity loteNfeEntity = null;
				DynamicVO loteVO = null;
				try {
					loteNfeEntity = dwfEntityFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica",
							new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()) });

					loteVO = (DynamicVO) loteNfeEntity.getValueObject();

				} catch (FinderException e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02996",
							new Exception("Lote " + informacoesLoteNfe.getNuLote() + " não encontrado na base."));
				}
				if (StringUtils.getEmptyAsNull(loteVO.asString("NUMRECEB")) == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02997",
							new Exception(
									"Retorno do Processamento de Notas por Lote: 'nfeRetRecepcao'. Lote não possui o número do recebimento."));
				}
				informacoesLoteNfe.setNumReceb(loteVO.asString("NUMRECEB"));
			}

			// tMed defaults to 1 when enviarLote did not store the value returned by the service.
			// buildParamSanNfeRecLote forwards it to SanNFe.
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getTMed()) == null) {
				informacoesLoteNfe.setTMed("1");
			}

			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

			NFeServiceReturn nfeServiceReturn = null;

			try {
				// montaCabServico builds consReciNFe with tpAmb and nRec; the parameters add tMed
				// to the usual uf, cnpj and tipoAmbiente.
				nfeServiceReturn = SanNFe.getInstance().nfeRetRecepcao(
						XMLUtils.buildDocumentFromString(montaCabServico("consReciNFe", empVO)),
						buildParamSanNfeRecLote());
				if (nfeServiceReturn == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03000",
							new Exception("Erro interno: retorno nulo de nfeRetRecepcao!"));
				}

				int intQtdNormal = 0;
				int intQtdRejeitada = 0;
				int intQtdDenegada = 0;
				int intQtdNaoPrevista = 0;
				int intQtdErroAtualizacao = 0;

				// Only lot status 104 leads to note updates and printing. With any other status no
				// note is changed here, and the method goes on to the e-mail step.
				Element cStatEl = nfeServiceReturn.getElement().getChild("cStat", Constants.NAMESPACE);
				int cStat = Integer.valueOf(cStatEl.getText()).intValue();
				List<?> notasProcessadasXml = nfeServiceReturn.getElement().getChildren("protNFe", Constants.NAMESPACE);

				// 104: lote processado
				if (cStat == 104) {
					Collection<String> mensagensNota = null;

					// Each protNFe carries one note's result, inside infProt: chNFe, cStat, nProt
					// and dhRecbto. A failure while handling one note does not stop the others.
					for (Iterator<?> iterator = notasProcessadasXml.iterator(); iterator.hasNext();) {

						// Falha em uma nota não interrompe o processamento das demais
						try {

							mensagensNota = new ArrayList<String>();

							Element nfeElement = (Element) iterator.next();

							Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);

							Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
							String chaveNFE = infNFeElem.getText();

							Element cStatNotaEl = infProtElem.getChild("cStat", Constants.NAMESPACE);
							Element nProtNotaEl = infProtElem.getChild("nProt", Constants.NAMESPACE);
							Element dhRecbtoNotaEl = infProtElem.getChild("dhRecbto", Constants.NAMESPACE);

							String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
							Timestamp dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
							int cStatNota = Integer.valueOf(cStatNotaEl.getText()).intValue();

							if (chaveNFE.equals(CHAVENFE_IGUAL_ZERO)) {
								// A nota não foi aceita no lote por erro de validação do XML.
								mensagensNota = montaRetornoNota(nfeElement, null);
								continue;
							}

							// Keys come back as they were sent, so the map built from CHAVENFE
							// finds the note. Unknown keys and notes that cannot be loaded are
							// skipped silently.
							nuNota = informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);

							if (nuNota != null) {
								try {
									cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
											new Object[] { nuNota });
								} catch (FinderException e) {
									continue;
								}
							} else {
								continue;
							}
							cabVO = (DynamicVO) cabNotaEntity.getValueObject();

							mensagensNota = montaRetornoNota(nfeElement, nuNota);

							// DANFE gets the note's own NUNOTA for every matched note, whatever
							// the status that follows.
							cabVO.setProperty("DANFE", cabVO.asBigDecimal("NUNOTA"));
							// Status 100 stores protocol and time and marks the note A. Statuses
							// 201 to 299, 401 to 488 and 999 mark it R and log the messages.
							// Statuses 110, 301 and 302 mark it D, move it to the TOP from
							// top.nfe.denegada and call atualizaEstoqueItens. Any other status
							// only adds a warning.
							if (cStatNota == 100) {
								cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
								cabVO.setProperty("DHPROTOC", dhRecbtoNota);
								cabVO.setProperty("STATUSNFE", "A");

								intQtdNormal++;
							} else if (((cStatNota >= 201) && (cStatNota <= 299)) || ((cStatNota >= 401) && (cStatNota <= 488)) || (cStatNota == 999)) {
								cabVO.setProperty("STATUSNFE", "R");
								gravaAcompanhamentoNota(nuNota, mensagensNota);

								intQtdRejeitada++;
							} else if ((cStatNota == 110) || (cStatNota == 301) || (cStatNota == 302)) {
								// A zero parameter, or a TOP that does not exist, throws inside
								// the per-note try. The denied note is then only counted in
								// intQtdErroAtualizacao and left unchanged.
								int paramTOPNFEDENEG = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.denegada")).intValue();
								if (paramTOPNFEDENEG == 0)
									throw SKError.registry(TSLevel.ERROR, "CORE_E03001",
											new Exception("Nota Denegada. Parâmetro TOPNFEDENEG deve ter uma TOP informada."));

								Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade()
										.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
												new Object[] { Integer.valueOf(paramTOPNFEDENEG) }));
								if ((topsEntity == null) || (topsEntity.isEmpty())) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E03002",
											new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida."));
								}

								PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
								DynamicVO topVO = (DynamicVO) topEntity.getValueObject();

								cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
								cabVO.setProperty("DHPROTOC", dhRecbtoNota);
								cabVO.setProperty("STATUSNFE", "D");
								cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
								cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
								// Atualiza o estoque dos itens da nota denegada.
								atualizaEstoqueItens(nuNota);

								intQtdDenegada++;
							} else {
								relatorioServicosNfe.addAviso(nuNota, "Código de retorno não previsto para a nota " + nuNota);

								intQtdNaoPrevista++;
							}

							// The changed header is written back for every status branch above,
							// including the branch that only adds a warning.
							cabNotaEntity.setValueObject(cabVO);

							// Signed XML is saved only for notes marked A or D. The whole protNFe
							// element becomes the protocol part and the empty first argument keeps
							// the stored NF-e part, so setValoresArquivoNfe builds the nfeProc
							// from both.
							if ((cStatNota == 100) || (cStatNota == 110) || (cStatNota == 301) || (cStatNota == 302)) {
								gravaXmlNotaSigned("", nuNota, chaveNFE, XMLUtils.elementToString(nfeElement, "UTF-8"));
							}
						} catch (Exception ignoredException) {
							// Any failure inside one note's handling, including the TOP parameter
							// errors, only increases this counter; the loop then continues with
							// the next note.
							intQtdErroAtualizacao++;
						}
					}
					// Note updates are committed before printing, so a DANFE or boleto failure
					// cannot undo them. Printing runs in a second transaction, and imprimeDanfe
					// catches its own per-note errors.
					tx.commit();

					tx = hnd.beginTransaction();

					imprimeDanfe(notasProcessadasXml);

					tx.commit();
				}
			} catch (InternetNotConnectedException ince) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02998",
						new Exception("Não foi possível obter conexão com a internet"));
			} catch (InvalidXMLException ixmle) {
				String erros = analisaErros(ixmle.getMessage());
				if (erros.indexOf("cvc-") > -1) {
					Exception ex = SKError.registry(TSLevel.ERROR, "CORE_E02999", new Exception(erros));
					ex.initCause(ixmle.getCause());
					throw ex;
				} else {
					throw ixmle;
				}
			} catch (SanNFeException snfeex) {
				throw snfeex;
			} catch (Exception e1) {
				throw e1;
			}
		} catch (Exception e) {
			// A failure anywhere above rolls back the transaction still open. That is the first
			// one if it failed before commit, or the printing one otherwise. The exception is then
			// rethrown.
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
		/* Envia o XML por e-mail */
		try {
			// E-mails are queued only for mapped notes now marked A. Each one runs in its own
			// execWithTX, so a failure adds a warning, prints the registered CORE_E03003 error and
			// does not stop the other notes.
			hnd = JapeSession.open();

			for (Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator(); ite.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				BigDecimal nuNota = (BigDecimal) entry.getValue();
				// dwfEntityFacade still holds the facade obtained in the first session. The header
				// is read again so that the status set by the processing loop is the one tested.
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				if ("A".equals(cabVO.asString("STATUSNFE")) && (nuNota != null)) {
					try {
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								enviarEmailXMLNota(nuNota);
							}
						});
					} catch (Exception e) {
						relatorioServicosNfe.addAviso(nuNota, e.getMessage());

						IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E03003",
								new IllegalStateException(
										"Erro ao tentar enviar o XML da nota \"" + nuNota + "\" por e-mail. ", e));
						error.printStackTrace();
					}

				}

			}
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Queues e-mails for all selected notes inside one transaction. An exception from any note
	 * rolls back every message and attachment queued so far and is rethrown.
	 */
	public void enviarEmailXMLNota() throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				enviarEmailXMLNota(nuNota);
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}

	}

	/**
	 * Queues one HTML e-mail for a note in MSDFilaMensagem, with the note's XML and optionally its
	 * DANFE PDF. It adds a warning and returns when the note is not NF-e, is not marked A, or has
	 * no stored XML, or when the company's NFE environment is empty or 0. The message is Pendente
	 * with at most 3 send attempts, and each attachment is linked through AnexoPorMensagem.
	 */
	public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		DynamicVO arquivoNFe = cabVO.asDymamicVO("ArquivoNFe");

		// The NF-e check comes before the status check. A note that is not NF-e therefore gets
		// only the configuration warning, even if it also lacks XML.
		if (!ComercialUtils.ehNFE(cabVO)) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
			return;

		}

		if (!"A".equals(cabVO.asString("STATUSNFE")) || arquivoNFe.getProperty("XML") == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota ainda não foi aprovada.");
			return;

		}

		// EmpresaFinanceiro is looked up by the note's CODEMP and decides the environment. The
		// value 2 sends to the company's own e-mail; any other non-empty value other than 0 sends
		// to the partner's EMAILNFE.
		DynamicVO empresaFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));

		if (StringUtils.isEmpty(empresaFinVO.asString("NFE")) || "0".equals(empresaFinVO.asString("NFE"))) {
			relatorioServicosNfe.addAviso(nuNota, "O ambiente NF-e da empresa \"" + cabVO.asBigDecimal("CODEMP") + "\" não está em Homologação/Produção.");
			return;
		}

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");

		String emailDest = null;
		if ("2".equals(empresaFinVO.asString("NFE"))) {
			// Ambiente de Homologação
			emailDest = empresaVO.asString("EMAIL");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicosNfe.addAviso(nuNota, "Amb.Homologação NFE: E-mail da empresa \"" + empresaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
				return;
			}
		} else {
			// Ambiente de Produção
			emailDest = parceiroVO.asString("EMAILNFE");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicosNfe.addAviso(nuNota, "Amb.Produção NFE: E-mail do parceiro \"" + cabVO.asBigDecimal("CODPARC") + "\" não foi definido.");
				return;
			}
		}

		// The partner's TIPANEXONFE Z zips the XML attachment. EMAILDANFE S also attaches the
		// DANFE as a PDF built from the note's print.
		Collection<BigDecimal> anexos = buildAnexosEmailNota(cabVO, parceiroVO.asString("TIPANEXONFE"), "S".equals(parceiroVO.asString("EMAILDANFE")));

		StringBuffer assunto = new StringBuffer();
		// NUMNOTA goes through stringZero with width 9 and appears in both the subject and the
		// body. The series is shown as stored, or empty when null in the body.
		String nroDoc = StringUtils.stringZero((cabVO.asBigDecimal("NUMNOTA")), 9);
		String serie = cabVO.asString("SERIENOTA");
		assunto.append("Envio da NF-e - N.Doc ");
		assunto.append(nroDoc);
		assunto.append(" - Série ");
		assunto.append(serie);

		StringBuffer msg = new StringBuffer();
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

		msg.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		msg.append("<b>Seguem dados da NF-e em anexo.</b><br/><br/>");
		msg.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
		msg.append("	<td>").append(nroDoc).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Série:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(serie)).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("CGC"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
		// DTNEG is printed in dd/MM/yyyy; this line requires the note to have a DTNEG.
		msg.append("	<td>").append(dtFormat.format(cabVO.asTimestamp("DTNEG"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		// VLRNOTA is written with the pattern ###,##0.00, which gives thousands grouping and two
		// decimals, after an R$ prefix.
		msg.append("	<td>").append("R$").append(StringUtils.formatNumeric("###,##0.00", cabVO.asBigDecimal("VLRNOTA"))).append("</td>");
		msg.append("</tr>");

		msg.append("</table><br/>");

		msg.append("A autenticidade desta NF-e pode ser verificada no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>) e no portal do Estado de origem.<br/>");
		msg.append("A visualização da NF-e pode ser feita através do programa \"SPED - Visualizador de Nota Fiscal Eletrônica\", disponível no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>).<br/><br/>");
		msg.append("<b>Mensagem gerada automaticamente. Não responder.</b>");
		msg.append("</body></html>");

		// The queue row has no contact (CODCON 0) and no message template (CODMSG null). It is
		// marked for e-mail sending (TIPOENVIO E), has MIME type text/html, and stores the body as
		// a character array.
		DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		filaVO.setProperty("EMAIL", emailDest);
		filaVO.setProperty("CODCON", BigDecimal.ZERO);
		filaVO.setProperty("CODMSG", null);
		filaVO.setProperty("STATUS", "Pendente");
		filaVO.setProperty("TIPOENVIO", "E");
		filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
		filaVO.setProperty("ASSUNTO", assunto.toString());
		filaVO.setProperty("MIMETYPE", "text/html");
		filaVO.setProperty("MENSAGEM", msg.toString().toCharArray());

		// The created entity is read back to obtain the generated CODFILA. Each attachment row
		// needs that value to link to this message.
		PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
		filaVO = (DynamicVO) filaEntity.getValueObject();
		BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

		for (BigDecimal nuAnexo : anexos) {
			DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", codFila);
			anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
			dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
		}

	}

	public InformacoesLoteNfe getInformacoesLoteNfe() {
		return informacoesLoteNfe;
	}

	public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
		return relatorioServicosNfe;
	}

	/**
	 * Runs imprimeBoletaHelpper for each selected note inside one transaction. Print requests that
	 * are still pending go to the report; any exception rolls everything back.
	 */
	public void imprimeBoleto() throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				imprimeBoletaHelpper(nuNota);
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * After validarVersaoObsoleta, prints each selected note through imprimeNotaHelpper inside one
	 * transaction. Print problems become warnings in the report, while exceptions roll back and
	 * are rethrown.
	 */
	public void imprimeDanfe() throws Exception {

		// Validando se a versão está obsoleta
		validarVersaoObsoleta();

		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				imprimeNotaHelpper(nuNota);
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Opens a session around ImpressaoNotaHelpper and returns its print rows for the note.
	 * buildAnexosEmailNota reads the CONTEUDO of the first row as a serialized JasperPrint.
	 */
	public Collection<DynamicVO> gerarJasperPrintAnexo(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> anexosVO;
		try {
			hnd = JapeSession.open();
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.inicializaNota(nuNota);
			anexosVO = impressaoNotaHelpper.gerarJasperPrintAnexo();
		} catch(Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		return anexosVO;
	}

	/**
	 * Handles each selected NF-e note with no status or status E. It copies the header under the
	 * TOP from top.nfe.pendente.retorno with status P, and copies the items with ATUALESTOQUE 0.
	 * It then clears the original's number, key, lot, protocol and DPEC data and sets STATUSNOTA
	 * A. All of this happens in one transaction, and missing notes are skipped.
	 */
	public void marcarComoPendenteDeRetorno() throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		// validaTopPendenteRetorno throws when the parameter is 0, names no TOP, or names a TOP
		// that updates stock or raw material stock. A false result is never returned, so the loop
		// only runs once the TOP is accepted.
		if (!validaTopPendenteRetorno()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;

		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();

				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}

				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))) {
					if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null) || (("E").equals(cabVO.asString("STATUSNFE")))) {

						// The parameter is read again for each note. It was validated above, so
						// topVO is expected to be found here.
						int paramTOPNFEPENRET = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
						Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
								new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));

						DynamicVO topVO = null;
						if ((topsEntity != null) && (!topsEntity.isEmpty())) {
							PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
							topVO = (DynamicVO) topEntity.getValueObject();
						}

						// DUPLICA O CABEÇALHO
						DynamicVO cabVOnew = cabVO.buildClone();
						cabVOnew.setProperty("NUNOTA", null);
						cabVOnew.setPrimaryKey(null);
						cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(paramTOPNFEPENRET));
						cabVOnew.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
						cabVOnew.setProperty("STATUSNFE", "P");
						cabVOnew.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVOnew.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

						cabVOnew = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();

						// RESETA OS CAMPOS DE NFE DA NOTA ORIGINAL
						cabVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
						cabVO.setProperty("DANFE", null);
						cabVO.setProperty("NUMALEATORIO", null);
						cabVO.setProperty("NULOTENFE", null);
						cabVO.setProperty("TPEMISNFE", null);
						cabVO.setProperty("CHAVENFE", null);
						cabVO.setProperty("NUMPROTOC", null);
						cabVO.setProperty("DHPROTOC", null);
						cabVO.setProperty("STATUSNFE", null);

						cabVO.setProperty("NUMREGDPEC", null);
						cabVO.setProperty("DHREGDPEC", null);

						cabVO.setProperty("STATUSNOTA", "A");
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

						cabNotaEntity.setValueObject((EntityVO) cabVO);

						// Each item is copied into the new header with a null primary key and
						// ATUALESTOQUE 0. The original items are not changed.
						FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
						Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
						for (Object item : itens) {
							PersistentLocalEntity entityItemVO = (PersistentLocalEntity) item;
							DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();

							DynamicVO itemVOnew = itemVO.buildClone();
							itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
							itemVOnew.setPrimaryKey(null);
							itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
							dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVOnew);

							// For transfer notes (TIPMOV T), the new note's item with the negated
							// sequence, for example -3 for item 3, receives the original
							// CODLOCALORIG and ATUALESTOQUE 0. If that item does not exist, the
							// lookup throws and the whole transaction rolls back.
							if (cabVO.asString("TIPMOV").equals("T")) {
								BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
								BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);
								PersistentLocalEntity itemVONewEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
										new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
								itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
								itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
								itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
								itemVONewEntity.setValueObject((EntityVO) itemVOnew);

							}
						}
					}
				}
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}

	}

	/**
	 * Marks selected notes with TPEMISNFE 2 inside one transaction and leaves only the marked
	 * notes in the selection. A note gets a warning and is dropped when its status is in
	 * D-A-E-P-S, it uses a SCAN series, or it is already type 2 while danfeSegurancaConfirmando is
	 * false. Missing notes, note 0 and notes that are not NF-e are dropped silently.
	 */
	public void marcarDanfeSeguranca(boolean danfeSegurancaConfirmando) throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;
		Collection<BigDecimal> lisMarcaDanfe = new ArrayList<BigDecimal>();

		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();

				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}

				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))) {

					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					boolean ehSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;
					// With danfeSegurancaConfirmando true, a note already of type 2 is marked
					// again and stays in the selection; with false it is refused, for example when
					// a second marking is requested.
					if (((cabVO.asString("STATUSNFE") != null) && (("D-A-E-P-S").indexOf(cabVO.asString("STATUSNFE"))) > -1)
							|| (cabVO.asInt("TPEMISNFE") == 2 && !danfeSegurancaConfirmando) || !ehSerieOrigSEFAZ) {
						relatorioServicosNfe.addAviso(nuNota, "As Notas devem estar como 'Não enviada' ou 'Aguardando Correção' "
								+ "ou 'Com erro de Validação' \n e não estar marcada como DANFE Segurança. Nota " + nuNota + "Ignorada");
						continue;
					}

					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(2L));
					cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
					cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

					cabNotaEntity.setValueObject((EntityVO) cabVO);
					lisMarcaDanfe.add(nuNota);
				}
			}

			// The selection is replaced before the commit, so subsequent calls, such as numbering
			// and printing, see only the notes marked here.
			informacoesLoteNfe.setLisNotasSelecionadas(lisMarcaDanfe);

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

    /**
     * Sets TPEMISNFE 4 inside one transaction on each selected NF-e note that is not yet type 4,
     * uses a SEFAZ series, and has no status or one outside D-A-E-P. Other notes are left
     * unchanged without a warning, and the selection is not filtered here.
     */
    @SuppressWarnings("rawtypes")
	public void marcarDpec() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;

		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();
			Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
				} catch (javax.ejb.FinderException e) {
					continue;
				}

				DynamicVO cabVO = (DynamicVO)cabNotaEntity.getValueObject();
				if (nuNota.intValue() != 0 && ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					boolean ehSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;
					// The status passes when it is empty or its text is not found in D-A-E-P. For
					// example, R and S pass, while A and E do not.
					if (
							(StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null || "D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) <= -1)
							&& cabVO.asInt("TPEMISNFE") != 4
							&& ehSerieOrigSEFAZ
					) {
						cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(4L));
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				}
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}

			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Numbers the selected notes and then prints them. Each numbering transaction commits on its
	 * own, so notes stay numbered even if imprimeDanfe then throws.
	 */
	public void numerarDanfeSegurancaImprimindo() throws Exception {
		numerarNotasValidadas();
		imprimeDanfe();
	}

	/**
	 * Sets the lot company when it is still unset (-1) and then validates that company's CNPJ. A
	 * company that is already set is kept, and it is the one validated.
	 */
	public void prepararInformacoesEmpresa(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
		} catch (javax.ejb.FinderException e) {}
		if (informacoesLoteNfe.getCodEmpLote()==-1) {
			informacoesLoteNfe.setCodEmpLote(codEmp.intValue());
		}
		validacoesCNPJ();
	}

	/**
	 * Takes the lot company from the note when none is set yet, then validates the CNPJ. The note
	 * lookup must succeed for CODEMP to be read.
	 */
	public void prepararInformacoesNfe(BigDecimal nuNota) throws Exception {
		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		} catch (javax.ejb.FinderException e) {
		}
		if (codEmp == -1) {
			codEmp = cabVO.asInt("CODEMP");
		}
		if (informacoesLoteNfe.getCodEmpLote()==-1) {
			informacoesLoteNfe.setCodEmpLote(codEmp);
		}
		validacoesCNPJ();
	}

	/**
	 * After validarVersaoObsoleta, an empty list returns and leaves the previous lot state in
	 * place. Otherwise the lot state is replaced by a new one holding this list. The company of
	 * the first note found becomes the lot company, and its CNPJ is checked. Notes of other
	 * companies are not refused here; the selection methods handle that.
	 */
	public void prepararInformacoesNfe(Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		validarVersaoObsoleta();
		if (lisNotasSelecionadas.isEmpty()){
			return;
		}
		// A new InformacoesLoteNfe discards the key map, XML maps, lot number, receipt and label
		// left by earlier operations on this helper.
		this.informacoesLoteNfe = new InformacoesLoteNfe();
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasSelecionadas);

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			} catch (javax.ejb.FinderException e) {
				continue;
			}

			if (codEmp == -1) {
				codEmp = cabVO.asInt("CODEMP");
			}
		}

		// When none of the notes can be found, codEmp stays -1 and no company is set. The CNPJ
		// check is then skipped as well.
		if ((informacoesLoteNfe.getCodEmpLote() == -1) && (codEmp != -1)) {
			informacoesLoteNfe.setCodEmpLote(codEmp);

			validacoesCNPJ();
		}
	}

	/**
	 * Keeps only the notes that can print a DANFE, giving a warning with the reason for each
	 * rejected note. A note qualifies when it is NF-e, STATUSNOTA is L, it has a status or
	 * emission type 2, it is not D, it has a key, and it has a protocol unless its type is 2 or 4.
	 * Missing notes are dropped silently.
	 */
	public void selecaoImprimeDanfe() throws Exception {
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}

		Collection<BigDecimal> lisNotasImpressao = new ArrayList<BigDecimal>();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			} catch (javax.ejb.FinderException e) {

				continue;
			}

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
			} else if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNOTA")) != null) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
				// A security DANFE (type 2) may print before any status exists, because its DANFE
				// is printed ahead of authorization; any other type needs a status.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null)&&
						cabVO.asInt("TPEMISNFE")!=2) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem status nfe. Ignorada na impressão");
				} else if ("D".equals(cabVO.asString("STATUSNFE"))) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
				} else if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null) || ("".equals(cabVO.asString("CHAVENFE")))) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFE. Ignorada na impressão");
				} else if ((cabVO.asInt("TPEMISNFE")!= 4) &&
						(cabVO.asInt("TPEMISNFE")!= 2) &&
						((StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null) || ("".equals(cabVO.asString("NUMPROTOC"))))) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
				} else {
					lisNotasImpressao.add(nuNota);
				}
			} else {
				//nota não confirmada
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");

			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasImpressao);
	}

	/**
	 * Filters the selection for DPEC, throwing CORE_E03004 above 50 notes. Each note must exist,
	 * be NF-e, use a SEFAZ series, be type 4, have no status or one outside D-A-E-P-S, and share
	 * the first accepted note's company. With firstTime true a failing note gets a warning and is
	 * dropped; with false the same cases throw, except the NF-e check, which only warns.
	 */
	public void selecaoNotasDPEC(boolean firstTime) throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();
		// The 50-note limit is checked before any note is loaded, so a selection of 51 notes fails
		// as a whole even if some of them would be filtered out.
		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03004", new Exception("Envio dpec possui " + informacoesLoteNfe.getLisNotasSelecionadas().size() + " notas. O limite de notas por lote é: " + 50));
		}

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
        while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			} catch (FinderException e) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03005", new Exception("A nota " + nuNota + " não foi encontrada na base."));
				}
			}

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
			boolean ehSerieOrigSCAN = serieNota >= 900 && serieNota <= 999;
			if (ehSerieOrigSCAN) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Série da nota DPEC não pode ser maior ou igual a 900.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03006", new Exception("Série da nota DPEC não pode ser maior ou igual a 900."));
				}
			}

			if (cabVO.asInt("TPEMISNFE")!= 4) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03007", new Exception("A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada."));
				}
			}

			// A null status passes. R or V is not found in D-A-E-P-S and passes, while S, for a
			// note already sent to DPEC, is refused.
			if ((cabVO.asString("STATUSNFE") == null) || ("D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE"))<= -1)) {
				// The first note that passes fixes the company; a later note of another company is
				// refused, for example company 2 after company 1.
				if (codEmp == -1) {
					codEmp = cabVO.asInt("CODEMP");
				} else if ((codEmp > -1) && (codEmp != cabVO.asInt("CODEMP"))) {

					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
						continue;
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03009", new Exception("Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". "));
					}
				}

				lisNotasValidadas.add(nuNota);
			} else {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC.");
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03008", new Exception(" Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC."));
				}
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

	/**
	 * Filters the selection for lot sending after validarVersaoObsoleta, with the same 50-note
	 * limit (CORE_E03010). The status must be empty or outside D-A-E-P, so S and R pass; all notes
	 * must share one company; and a type 2 note must have STATUSNOTA L. firstTime switches between
	 * warn-and-drop and throw, as in selecaoNotasDPEC.
	 */
	public void selecaoNotasLote(boolean firstTime) throws Exception {
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();

		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03010", new Exception("Lote possui " + informacoesLoteNfe.getLisNotasSelecionadas().size() + " notas. O limite de notas por lote é: " + 50));
		}

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			} catch (javax.ejb.FinderException e) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03011", new Exception("A nota " + nuNota + " não foi encontrada na base."));
				}
			}
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			// A passing status leads, through the empty branch, to the company check; a status in
			// D-A-E-P is refused.
			if ((cabVO.asString("STATUSNFE") == null) || ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE"))<= -1)) {
			} else {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03012", new Exception("Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada."));
				}
			}
			// codEmp is fixed by the first note that reaches this point, even when the DANFE check
			// below then refuses that note.
			if (codEmp == -1) {
				codEmp = cabVO.asInt("CODEMP");
			} else if ((codEmp > -1) && (codEmp != cabVO.asInt("CODEMP"))) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03013", new Exception("Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". "));
				}
			}

			// A security DANFE note can only join a lot once it is confirmed (STATUSNOTA L); an
			// unconfirmed one is refused.
			if (cabVO.asInt("TPEMISNFE") == 2 && !"L".equals(cabVO.asString("STATUSNOTA"))) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03014", new Exception("A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada."));
				}
			}

			lisNotasValidadas.add(nuNota);
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

	/**
	 * Keeps the selected NF-e notes that are waiting for authorization (status E) in a lot with a
	 * stored receipt number, and only those in the first accepted note's lot. For example, notes
	 * in lots 7, 7 and 9 keep the two notes of lot 7. Notes in other lots are dropped without a
	 * warning; every other rejection adds one.
	 */
	@SuppressWarnings("unchecked")
	public void selecaoNotasParaBuscaProcessamento()
			throws Exception
	{

		if(informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		int nuLote = -1;
		BigDecimal nuNota = null;
		DynamicVO cabVO = null;
		DynamicVO loteVO = null;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

		while(iterator.hasNext())
		{
			nuNota = (BigDecimal)iterator.next();
			cabVO = null;

			try
			{
				cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]
				{ nuNota });
			}
			catch(FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não encontrada na base!");
				continue;
			}

			// Ignora a nota que não está configurada para ser NFe
			if(!ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))
			{

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			// Ignora a nota já aprovada ou denegada
			if(StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null
					&& "D-A".indexOf(cabVO.asString("STATUSNFE")) > -1)
			{

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " APROVADA ou DENEGADA.");
				continue;
			}

			loteVO = null;

			// NULOTENFE 0 is also what asInt returns for an empty lot, so such notes are refused
			// before the lot lookup.
			if(cabVO.asInt("NULOTENFE") == 0)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote");
				continue;
			}

			try
			{
				loteVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[]
				{ cabVO.asBigDecimal("NULOTENFE") });
			}
			catch(FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}

			// Even after the D-A test, only status E passes here. Notes with no status, R, V, P or
			// S are refused, as are lots without NUMRECEB.
			if(StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null
					|| !"E".equals(cabVO.asString("STATUSNFE"))
					|| loteVO.asString("NUMRECEB") == null
					|| "".equals(loteVO.asString("NUMRECEB")))
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
				continue;
			}

			// The first note to pass fixes the lot; later passing notes join only when they belong
			// to the same lot.
			if(nuLote == -1)
			  nuLote = cabVO.asInt("NULOTENFE");

			if(nuLote == cabVO.asInt("NULOTENFE"))
		    	lisNotasMesmoLote.add(nuNota);
		}

	    informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);

	}

	/**
	 * Applies the same lot filter as selecaoNotasParaBuscaProcessamento, but without the NF-e and
	 * approved/denied checks. Notes must be in status E in a lot with NUMRECEB, and only the first
	 * accepted note's lot is kept.
	 */
	@SuppressWarnings("unchecked")
	public void selecaoNotasParaPendenteRetorno() throws Exception
	{
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		int nuLote = -1;
		BigDecimal nuNota = null;
		DynamicVO cabVO = null;
		DynamicVO loteVO = null;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

		while (iterator.hasNext())
		{
			nuNota = (BigDecimal) iterator.next();
			cabVO = null;

			try
			{
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			}
			catch (FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não encontrada na base!");
				continue;
			}

			loteVO = null;

			if (cabVO.asInt("NULOTENFE") == 0)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote.");
				continue;
			}

			try
			{
				loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica",
						new Object[] { cabVO.asBigDecimal("NULOTENFE") });
			}
			catch (FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}

			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null
					|| !"E".equals(cabVO.asString("STATUSNFE")) || loteVO.asString("NUMRECEB") == null
					|| "".equals(loteVO.asString("NUMRECEB")))
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
				continue;
			}

			if (nuLote == -1)
			{
				nuLote = cabVO.asInt("NULOTENFE");
			}

			if (nuLote == cabVO.asInt("NULOTENFE"))
			{
				lisNotasMesmoLote.add(nuNota);
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);
	}

	/**
	 * Splits header rows into lots per company, in input order, and starts a new lot when the
	 * current one already holds MAXNOTASLOTENFE notes; 0 means no limit. For example, a limit of 2
	 * with notes 10, 11 and 12 of company 1 gives 1 -> [[10, 11], [12]]. Each row's own limit is
	 * compared against its company's last lot.
	 */
	public static Map<BigDecimal, List<Collection<BigDecimal>>> agrupaNotasPorEmpresa(Collection<DynamicVO> cabsVO)
	{
		Map<BigDecimal, List<Collection<BigDecimal>>> pacotesLotesPorEmpresa = new HashMap<BigDecimal, List<Collection<BigDecimal>>>();
		for (DynamicVO cabVO : cabsVO)
		{
			int maxNotasLoteNfe = cabVO.asInt("Empresa.EmpresaFinanceiro.MAXNOTASLOTENFE");
			BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
			List<Collection<BigDecimal>> pacoteLotes = pacotesLotesPorEmpresa.get(codEmp);
			Collection<BigDecimal> lote;
			if (pacoteLotes == null)
			{
				pacoteLotes = new ArrayList<Collection<BigDecimal>>();
				pacotesLotesPorEmpresa.put(codEmp, pacoteLotes);
			}
			if (pacoteLotes.isEmpty())
			{
				pacoteLotes.add(new ArrayList<BigDecimal>());
			}

			lote = pacoteLotes.get(pacoteLotes.size() - 1);
			// With the limit read from each row, a row whose company limit is 0 adds to the
			// current lot whatever its size; it never opens a new lot.
			if (maxNotasLoteNfe != 0 && lote.size() >= maxNotasLoteNfe)
			{
				lote = new ArrayList<BigDecimal>();
				lote.add(cabVO.asBigDecimal("NUNOTA"));
				pacoteLotes.add(lote);
			}
			else
			{
				lote.add(cabVO.asBigDecimal("NUNOTA"));
			}
		}
		return pacotesLotesPorEmpresa;
	}

	/**
	 * Returns the message with every _CRLF_ marker replaced by a newline, or an empty string for
	 * null. Callers can therefore call indexOf on the result without a null check.
	 */
	private String analisaErros(String message)
	{
		StringBuffer bufErros = new StringBuffer();

		if(message != null)
		{
			bufErros.append(message);
			StringUtils.replaceString("_CRLF_", "\n", bufErros, true);
		}

		return bufErros.toString();
	}

	/**
	 * <p>
	 * Restaura os dados da nota guardados antes da Contigência ou, sem eles,
	 * limpa os dados da NFe da nota
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	private void armazenarValoresNotaContigencia(Map<BigDecimal, Object> mapNotasSefaz)
			throws Exception
	{
		// Runs inside one transaction over the current selection. Missing notes are skipped, and
		// any failure rolls back every restored note before it is rethrown.
		if(informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		DynamicVO cabVO = null;
		DynamicVO cabVOSefaz = null;
		Iterator<?> ite = null;
		EntityFacade dwfEntityFacade = null;
		BigDecimal nuNota = null;
		PersistentLocalEntity cabNotaEntity = null;
		EntityVO notaVO = null;
		boolean ehSerieOrigSCAN;
		int serieNota;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			tx = hnd.beginTransaction();

			ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

			while(ite.hasNext())
			{
				nuNota = (BigDecimal)ite.next();

				cabNotaEntity = null;

				try
				{
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]
					{ nuNota });
				}
				catch(FinderException fe)
				{
					continue;
				}

				cabVO = (DynamicVO)cabNotaEntity.getValueObject();

				cabVOSefaz = (DynamicVO)mapNotasSefaz.get(nuNota);

				// With a saved copy, the number, DANFE, random code, lot, key, protocol, status,
				// protocol time and series from SEFAZ time come back, and TPEMISNFE is cleared.
				// Without a copy, a series from 900 to 999 sets NUMNOTA to 0, the series is mapped
				// through getSerieSefaz, and every NF-e field is cleared.
				if(cabVOSefaz != null)
				{
					cabVO.setProperty("NUMNOTA", cabVOSefaz.getProperty("NUMNOTA"));
					cabVO.setProperty("DANFE", cabVOSefaz.getProperty("DANFE"));
					cabVO.setProperty("NUMALEATORIO", cabVOSefaz.getProperty("NUMALEATORIO"));
					cabVO.setProperty("NULOTENFE", cabVOSefaz.getProperty("NULOTENFE"));
					cabVO.setProperty("CHAVENFE", cabVOSefaz.getProperty("CHAVENFE"));
					cabVO.setProperty("NUMPROTOC", cabVOSefaz.getProperty("NUMPROTOC"));
					cabVO.setProperty("STATUSNFE", cabVOSefaz.getProperty("STATUSNFE"));
					cabVO.setProperty("DHPROTOC", cabVOSefaz.getProperty("DHPROTOC"));
					cabVO.setProperty("TPEMISNFE", null);
					cabVO.setProperty("SERIENOTA", cabVOSefaz.asString("SERIENOTA"));
				}
				else
				{
					serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					ehSerieOrigSCAN = (serieNota >= 900 && serieNota <= 999);

					cabVO.setProperty("NUMNOTA",
							ehSerieOrigSCAN ? BigDecimalUtil.valueOf(0L) : cabVO.asBigDecimal("NUMNOTA"));
					cabVO.setProperty("SERIENOTA",
							ComercialNFEUtils.getSerieSefaz(cabVO.asString("SERIENOTA")));
					cabVO.setProperty("DANFE", null);
					cabVO.setProperty("NUMALEATORIO", null);
					cabVO.setProperty("NULOTENFE", null);
					cabVO.setProperty("CHAVENFE", null);
					cabVO.setProperty("NUMPROTOC", null);
					cabVO.setProperty("DHPROTOC", null);
					cabVO.setProperty("STATUSNFE", null);
					cabVO.setProperty("TPEMISNFE", null);
				}

				notaVO = (EntityVO)cabVO;
				cabNotaEntity.setValueObject(notaVO);

			}

			tx.commit();
		}
		catch(Exception e)
		{
			if(tx != null)
			{
				tx.rollback();
			}
			throw e;
		}
		finally
		{
			JapeSession.getCurrentSession().cleanContextTransaction();

			JapeSession.close(hnd);
		}
	}

	/**
	 * <p>
	 * Guarda uma cópia dos dados da nota para a Contigência e apaga o
	 * número da nota e os dados da NFe
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	private void armazenarValoresNotaSefaz(Map<BigDecimal, Object> mapNotasSefaz)
			throws Exception
	{
		if(informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		DynamicVO cabVO = null;
		DynamicVO cabVOold = null;
		Iterator<?> ite = null;
		EntityFacade dwfEntityFacade = null;
		BigDecimal nuNota = null;
		PersistentLocalEntity cabNotaEntity = null;
		EntityVO notaVO = null;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			tx = hnd.beginTransaction();

			ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

			while(ite.hasNext())
			{
				nuNota = (BigDecimal)ite.next();

				cabNotaEntity = null;

				try
				{
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]
					{ nuNota });
				}
				catch(FinderException fe)
				{
					continue;
				}

				cabVO = (DynamicVO)cabNotaEntity.getValueObject();

				// The clone is taken before clearing, so the map keeps the values the note had
				// after the SEFAZ attempt. A second SEFAZ pass would overwrite them with the
				// values at that time.
				cabVOold = cabVO.buildClone();

				mapNotasSefaz.put(nuNota, cabVOold);

				cabVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
				cabVO.setProperty("DANFE", null);
				cabVO.setProperty("NUMALEATORIO", null);
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("TPEMISNFE", null);
				cabVO.setProperty("CHAVENFE", null);
				cabVO.setProperty("NUMPROTOC", null);
				cabVO.setProperty("DHPROTOC", null);
				cabVO.setProperty("STATUSNFE", null);

				notaVO = (EntityVO)cabVO;
				cabNotaEntity.setValueObject(notaVO);

			}
			tx.commit();
		}
		catch(Exception e)
		{
			if(tx != null)
			{
				tx.rollback();
			}
			throw e;
		}
		finally
		{
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Called for denied notes inside the caller's transaction. It sets ATUALESTOQUE 0 on every
	 * item of the note and removes all of its Financeiro rows.
	 */
	@SuppressWarnings("unused")
	private void atualizaEstoqueItens(BigDecimal nuNota)
			throws Exception
	{
		PersistentLocalEntity entity = null;
		Collection<?> itens = null;
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]
		{ nuNota });
		itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		DynamicVO itemVO = null;

		for(Object item : itens)
		{
			entity = (PersistentLocalEntity)item;
			itemVO = (DynamicVO)entity.getValueObject();

			itemVO.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
			entity.setValueObject((EntityVO)itemVO);
		}

		// Remove o financeiro da nota
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]
		{ nuNota }));
	}

	/**
	 * Preenche um mapa com a chave da nota fiscal eletronica associada a
	 * cada nota selecionada
	 */
	@SuppressWarnings("unchecked")
	private Map<String, BigDecimal> buidMapChaveNFE()
			throws Exception
	{
		// Keys are used as stored. Two notes with the same key keep only the last one, and a note
		// with no key is stored under a null key. The method must run after numbering has written
		// the keys.
		Map<String, BigDecimal> mapChavesNfe = new HashMap<String, BigDecimal>();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		BigDecimal nuNota = null;
		DynamicVO cabVO = null;

		while(iterator.hasNext())
		{
			nuNota = (BigDecimal)iterator.next();
			cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]
			{ nuNota });

			mapChavesNfe.put(cabVO.asString("CHAVENFE"), nuNota);
		}
		return mapChavesNfe;
	}

	/**
	 * @param cabVO
	 * 		VO da nota
	 * @param tipAnexo
	 * 			configuração da empresa para os anexos do e-mail
	 * @param enviarDanfe
	 * 			indica se o DANFe em PDF também é anexado
	 * @return Lista com os códigos dos anexos da nota
	 */
	@SuppressWarnings("unchecked")
	private Collection<BigDecimal> buildAnexosEmailNota(DynamicVO cabVO, String tipAnexo, boolean enviarDanfe)
			throws Exception
	{
		// Creates the attachments of a note's e-mail and returns their NUANEXO values in order:
		// first the XML (zipped when tipAnexo is Z), then the DANFE PDF when enviarDanfe is true
		// and a print with content exists.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO anexoXMLNFeVO = null;
		PersistentLocalEntity anexoXMLNFeEntity = null;
		DynamicVO anexoDanfeVO = null;
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		cabVO.asBigDecimal("Empresa.EmpresaFinanceiro.NURFE");
		DynamicVO arquivoNFeVO = cabVO.asDymamicVO("ArquivoNFe");
		String nomeXMLNFe = arquivoNFeVO.asString("CHAVENFE") + "-nfe";
		// XMLENVCLI holds the nfeProc text built when the protocol was saved. Its characters
		// become the attachment bytes in UTF-8, named after the key with a -nfe suffix.
		byte[] conteudoXMLNFe = new String(arquivoNFeVO.asClob("XMLENVCLI")).getBytes("UTF-8");

		// Gera o XML da NFe
		anexoXMLNFeVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoXMLNFeVO.setProperty("TIPO", "application/octet-stream");

		// Z, in any letter case, zips the XML under the name key-nfe.xml and names the attachment
		// key-nfe.zip; any other value attaches the plain XML.
		if("Z".equalsIgnoreCase(tipAnexo))
		{
			conteudoXMLNFe = ZipUtils.zip(nomeXMLNFe + ".xml", conteudoXMLNFe);
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".zip");
		}
		else
		{
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".xml");
		}
		anexoXMLNFeVO.setProperty("ANEXO", conteudoXMLNFe);

		anexoXMLNFeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO)anexoXMLNFeVO);
		anexoXMLNFeVO = (DynamicVO)anexoXMLNFeEntity.getValueObject();

		anexos.add(anexoXMLNFeVO.asBigDecimal("NUANEXO"));

		// Gera o DANFe
		if(enviarDanfe)
		{
			// Only the first print row is used. Its CONTENT bytes are read back as a serialized
			// JasperPrint and exported to PDF with the key as file name; with no row or null
			// content, only the XML is attached.
			Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(nuNota);
			if((impressoesList != null) && !impressoesList.isEmpty())
			{
				DynamicVO impressaoVO = impressoesList.iterator().next();
				byte[] bytes = (byte[])impressaoVO.getProperty("CONTEUDO");
				if(bytes != null) // Possui o conteúdo do relatório
				{

					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);

					JasperPrint jasperPrint = (JasperPrint)ois.readObject();
					ois.close();
					bais.close();

					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

					anexoDanfeVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", arquivoNFeVO.asString("CHAVENFE") + ".pdf");

					PersistentLocalEntity anexoDanfeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO)anexoDanfeVO);
					anexoDanfeVO = (DynamicVO)anexoDanfeEntity.getValueObject();

					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
			}
		}

		return anexos;
	}

	/**
	 * Monta os parâmetros dos serviços de NFe com a UF, o CNPJ e o tipo de
	 * ambiente da empresa do lote
	 */
	private Map<String, String> buildParamSanNfe()
			throws Exception
	{
		// uf falls back to the company's state when no label is set; otherwise the label goes
		// through as is. For example, SCAN sends uf SCAN and DPEC sends uf DPEC. cnpj is the
		// company CGC, and tipoAmbiente is EmpresaFinanceiro.NFE.
		DynamicVO empVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[]
		{ BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		Map<String, String> param = new HashMap<String, String>();

		param.put("uf", StringUtils.getEmptyAsNull(informacoesLoteNfe.getStrUFServico()) == null ? empVO.asString("Cidade.UnidadeFederativa.UF") : informacoesLoteNfe.getStrUFServico());
		param.put("cnpj", empVO.asString("CGC"));
		param.put("tipoAmbiente", empVO.asString("EmpresaFinanceiro.NFE"));

		return param;

	}

	private Map<String, String> buildParamSanNfeRecLote()
			throws Exception
	{
		Map<String, String> param = new HashMap<String, String>();
		param = buildParamSanNfe();

	    // The receipt query needs tMed as well, so it is added to the base parameters for
	    // nfeRetRecepcao only.
	    param.put("tMed", informacoesLoteNfe.getTMed());

		return param;
	}

	/**
	 * Returns 0 without any call when nothing is selected, and throws when the lot company is
	 * unset. Otherwise getSefazOuScanStatus reports which UF answered: the company's own UF gives
	 * 1 with that UF as label, any other gives 3 with SCAN. A SanNFeException gives 2 when
	 * gerandoLote is true and is rethrown otherwise.
	 */
	private int buscaServicoAtivo(boolean gerandoLote) throws Exception {
		int servicoAtivo = 0; /* Nenhum serviço ativo.*/
		String strUFAcessado;

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			/* Para não dar erro referente à impossibilidade de conexão
			 * chama-se o servidor apenas se houver notas a serem enviadas
			 */
			return servicoAtivo;
		}
		if (informacoesLoteNfe.getCodEmpLote() == -1) {
			throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03015",
					new Exception("Erro interno " +
							"informacoesLoteNfe.getCodEmpLote() com valor -1")));
		}

		/* Carrega a empresa*/
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Empresa",
						new Object[] {
								BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		NFeServiceReturn nfeServiceReturn = null;
		try {
			nfeServiceReturn = SanNFe.getInstance()
					.getSefazOuScanStatus(XMLUtils.buildDocumentFromString(
							this.montaCabServico("consStatServ", empVO)),
							this.buildParamSanNfe());
			if(nfeServiceReturn == null){
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03018",
						new Exception("Erro interno: retorno nulo de " +
								"getSefazOuScanStatus!")));
			}

			// servico.uf.acessado comes back in the return's parameters, and an empty value raises
			// CORE_E03019. The comparison uses the company's state exactly as stored.
			strUFAcessado = (String)nfeServiceReturn.getParameter(
					"servico.uf.acessado");
			if (StringUtils.getEmptyAsNull(strUFAcessado) == null) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03019",
						new Exception("Parâmetro 'servico.uf.acessado' " +
								"igual a nulo!")));
			}
			if (strUFAcessado.equals(empVO.asString(
					"Cidade.UnidadeFederativa.UF"))) {
				informacoesLoteNfe.setStrUFServico(strUFAcessado);
				servicoAtivo = 1; /* Serviço normal.*/
			} else {
				informacoesLoteNfe.setStrUFServico("SCAN");
				servicoAtivo = 3; /* Serviço SCAN*/
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03016",
				new Exception("Não foi possível obter conexão com a internet")));
		} catch (InvalidXMLException ixmle) {
			String erros = this.analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03017",
						new Exception(erros)));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (NotTrustCertificateException ntce) {
			throw ntce;
		} catch (SanNFeException snfeex) {
			// Outside lot generation the failure reaches the caller. During lot generation it
			// becomes code 2, which makes gerarLote start at the DPEC position.
			if (!gerandoLote) {
				throw snfeex;
			}
			servicoAtivo = 2; /* Servidor indisponível. */
		} catch (Exception e) {
			throw e;
		}

		return servicoAtivo;
	}

    /**
     * Computes the modulus-11 check digit. Weights 2 to 9 are applied from the rightmost digit,
     * starting again at 2 after 9. The result is 11 minus the sum mod 11, or 0 when the remainder
     * is 0 or 1. For example, 1234 gives 4*2 + 3*3 + 2*4 + 1*5 = 30, 30 mod 11 = 8, so the digit
     * is 3. A non-digit character throws NumberFormatException.
     */
    private static String calculoDigitoNFE(String chaveNFE)
    {
        int peso = 2;
        int soma = 0;
        int mult = peso;
        int resto = 0;

        for (int j = chaveNFE.length() - 1; j >= 0; j--)
        {
            int digito = Integer.parseInt(String.valueOf(chaveNFE.charAt(j)));
            soma += (digito * mult);
            if (mult == 9)
                mult = peso;
            else
                mult++;
        }

        // Remainders 0 and 1 give 0. Every other remainder r gives 11 - r, a single digit from 2
        // to 9, so the digit always has one character.
        resto = soma % 11;
        if (resto <= 1)
        	return "0";
        else
            return String.valueOf(11 - resto);
    }

	/**
	 * Creates one AcompanhamentoNota row inside the caller's transaction. The row has SEQUENCIA 0,
	 * DHOCOR set to today's date with the time cleared, HRACT set to the current time through
	 * timestamp2BigDecimal, the logged user, and the given text.
	 */
	private void dadosAcompanhamentoNota(BigDecimal nuNota,
			String ocorrencia) throws Exception {

		long now = System.currentTimeMillis();
		DynamicVO acompNotaVO = 
			(DynamicVO)EntityFacadeFactory.getDWFFacade().
					getDefaultValueObjectInstance("AcompanhamentoNota");
		acompNotaVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(0L));
		acompNotaVO.setProperty("NUNOTA", nuNota);
		acompNotaVO.setProperty("DHOCOR", new Timestamp(
				TimeUtils.clearTime(now)));
		acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(
				new Timestamp(now)));
		acompNotaVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext
				.getRequiredProperty("usuario_logado"));
		acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);
		EntityFacadeFactory.getDWFFacade().createEntity("AcompanhamentoNota",
				(EntityVO) acompNotaVO);
	}

	/**
	 * Sends the DPEC XML of the mapped notes in one request and records the outcome in one
	 * transaction. Status 124 sets each note in xmlNotasDpec to S with the registration number and
	 * time, and clears NULOTENFE. Statuses 201 to 299, 401 to 488 and 999 mark the note of the
	 * returned key R and log its messages, or warn when no note matches. Any other status only
	 * warns.
	 */
	private void enviarDPEC(boolean onlyDpec)
    throws Exception {

        if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
            return;
        }
        
        if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
        	return;
        }
        
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        EntityFacade dwfEntityFacade = null;
        NFeServiceReturn nfeServiceReturn = null;
        
        try {
            hnd = JapeSession.open();
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        /* Gera o XML e verifica o tamanho.*/
	        String strXmlNotasDpec = this.gerarXMLNotasDpec(ComercialNFEUtils.
	        		getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"));
	        // The size estimate adds getTamAssinaturaNFE for each mapped note to the XML length.
	        // For example, if that size were 2000, 400000 characters plus 50 notes gives exactly
	        // 500000, which is allowed; one character more is refused with CORE_E03020.
	        int tamLote = strXmlNotasDpec.length() +
	        (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.
	        		getNotasPorChaveNfe().size());
	        if (tamLote > 500000) {
	        	throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03020",
	        		new Exception("XML gerado para a nota está muito grande. " +
	        				"O tamanho máximo permitido é de 500000 caracteres.")));
	        }
	        
            // The transaction starts before the request, so the note updates for whichever status
            // comes back commit or roll back together with the others.
            try {
                tx = hnd.beginTransaction();
	            nfeServiceReturn = SanNFe.getInstance().sceRecepcaoDPEC(
	            		XMLUtils.buildDocumentFromString(
	            				strXmlNotasDpec), this.buildParamSanNfe());
				Element infDPECRegEl = nfeServiceReturn.getElement().
						getChild("infDPECReg", Constants.NAMESPACE);
	            if (infDPECRegEl == null) {
					throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03023",
							new Exception("Erro interno: retorno nulo de " +
									"sceRecepcaoDPEC!")));
				}
                Element cStatEl = infDPECRegEl.getChild("cStat", 
                		Constants.NAMESPACE);
                //verificar parse int
                int cStat = Integer.valueOf(cStatEl.getText());
                
                Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", 
                		Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;
                if(dhRegDPECEl != null) {
                	strDhRecbtoNota = ComercialNFEUtils.
                			formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                	dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota); 
                }

                Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", 
                		Constants.NAMESPACE);
                String nRegDPEC = "";
                if (nRegDPECEl != null) {
                	nRegDPEC = nRegDPECEl.getText();
                }
                
				Element chNFeEl = infDPECRegEl.getChild("chNFe", 
						Constants.NAMESPACE);
                String chNFeProblema = "";
                if(chNFeEl != null) {
                	chNFeProblema = chNFeEl.getText();
                }

                Element xMotivoNotaEl = infDPECRegEl.getChild("xMotivo", 
                		Constants.NAMESPACE);
				String xMotivo = xMotivoNotaEl.getText();
                
				PersistentLocalEntity cabNotaEntity;
				// On acceptance every note that had DPEC XML is updated with the same registration
				// number and time, since one request registers the whole set.
				if (cStat == 124) {

					Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec()
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<?, ?> entry = 
							(Map.Entry<?, ?>) iterator.next();
						BigDecimal nuNota = (BigDecimal) entry.getKey();
						cabNotaEntity = null;
						try {
							cabNotaEntity = dwfEntityFacade
									.findEntityByPrimaryKey("CabecalhoNota",
											new Object[] { nuNota });
						} catch (FinderException e) {
							/* Apenas ignora*/
							continue;
						}

						DynamicVO cabVO = (DynamicVO) cabNotaEntity
								.getValueObject();
						cabVO.setProperty("NULOTENFE", null);
						cabVO.setProperty("STATUSNFE", "S");
						cabVO.setProperty("NUMREGDPEC", nRegDPEC);
						cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				} else if ((cStat >= 201 && cStat <= 299)
						|| (cStat >= 401 && cStat <= 488)
						|| cStat == 999) {
					
					/* Rejeição: grava o retorno no acompanhamento da nota
					 * e marca a nota como rejeitada (R).
					 */
					
					BigDecimal nuNota =
						(BigDecimal) informacoesLoteNfe.
							getNotasPorChaveNfe().get(chNFeProblema);
					
					// When the returned key matches a note, the messages go to that note's
					// follow-up log and the note is marked R. Without a match, only a report
					// warning under note 0 remains.
					if (nuNota != null) {
						
						cabNotaEntity = null;
						try {
							cabNotaEntity = dwfEntityFacade
									.findEntityByPrimaryKey("CabecalhoNota",
											new Object[] { nuNota });
						} catch (FinderException e) {/*VERIFICAR*/}
						Collection<String> mensagensNota = 
							new ArrayList<String>();
						mensagensNota = montaRetornoNotaDpec(
								nfeServiceReturn.getElement(), nuNota);
						this.gravaAcompanhamentoNota(nuNota, mensagensNota);

						DynamicVO cabVO = (DynamicVO) cabNotaEntity
								.getValueObject();
						cabVO.setProperty("STATUSNFE", "R");
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					
					} else {

						relatorioServicosNfe.addAviso(BigDecimalUtil
								.valueOf(0L), "DPEC->Stat: " + cStat +
										" Motivo: " + xMotivo);

						if (!onlyDpec) {
							/* Se ocorrer uma rejeição na nota não dever ser
							 * tentado o envio do lote mesmo que dpec
							 */
							informacoesLoteNfe.setLoteEnviado(false);
						}
					}
				} else {

					relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L),
							"DPEC->Stat: " + cStat + 
							" Motivo: " + xMotivo);

					if (!onlyDpec) {
						/* Se der uma rejeição na nota não dever ser tentado o
						 * envio do lote mesmo que dpec*/
						informacoesLoteNfe.setLoteEnviado(false);
					}
				}
                tx.commit();
            } catch (NotTrustCertificateException ntce) {
				throw ntce;
            } catch (InternetNotConnectedException ince) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03021",
					new Exception("Não foi possível obter conexão com a internet")));
            } catch (InvalidXMLException ixmle) {
            	String erros = this.analisaErros(ixmle.getMessage());
            	if (erros.indexOf("cvc-") > -1) {
            		Exception ex = (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03022",
            				new Exception(erros)));
            		ex.initCause(ixmle.getCause());
            		throw ex;
            	}
            	throw ixmle;
            } catch (SanNFeException snfeex) {
            	// With onlyDpec the service failure reaches the caller. Otherwise the lot is
            	// marked as not sent and the transaction is rolled back without rethrowing, so
            	// gerarLote can try the next service.
            	if (onlyDpec) {
            		throw snfeex;
            	}
            	/* Falha no serviço: marca o lote como não enviado e
            	 * desfaz a transação.
            	 */
                informacoesLoteNfe.setLoteEnviado(false);
                if (tx != null) {
                	tx.rollback();
                }
            } catch (Exception e) {
				throw e;
            }
        } catch (Exception e) {
        	if (tx != null) {
        		tx.rollback();
        	}
			throw e;
        } finally {
            JapeSession.getCurrentSession().cleanContextTransaction();
        	JapeSession.close(hnd);
        }
    }

	/**
	 * Takes a new lot number, builds enviNFe from xmlNotas, checks the estimated size and sends
	 * it. Status 103 stores the lot with receipt number and time, saves each returned signed NFe,
	 * and sets its notes to that lot with status E. Other statuses store the lot with status and
	 * reason in OBSERVACAO, and 108 or 109 also set loteEnviado false; a SanNFeException does the
	 * same and rolls back.
	 */
	private void enviarLote()
	    throws Exception {

	    if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
	        return;
	    }
        
        if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
        	return;
        }
	    
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        EntityFacade dwfEntityFacade = null;
        NFeServiceReturn nfeServiceReturn = null;

        try {
            hnd = JapeSession.open();
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            /* Atualiza lote no BD.
             */        
	        this.novoNroLote();
	        String xmlLote = this.gerarXMLLote(ComercialNFEUtils.
	        		getVersaoLayout(informacoesLoteNfe.getCodEmpLote(),
	        		"enviNFe"), String.valueOf(informacoesLoteNfe.getNuLote()));
	        int tamLote = xmlLote.length() +
	        (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.
	        		getNotasPorChaveNfe().size());
	        if (tamLote > 500000) {
	        	throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03024",
	        		new Exception("XML de lote está muito grande. " +
	        				"O tamanho máximo permitido é de 500000 caracteres.")));
	        }
	
            try {
                nfeServiceReturn = SanNFe.getInstance().nfeRecepcaoLote(
                		XMLUtils.buildDocumentFromString(xmlLote),
                		this.buildParamSanNfe());
                if (nfeServiceReturn == null) {
					throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03027",
							new Exception("Erro interno: retorno nulo de " +
									"nfeRecepcaoLote!")));
				}
                // The NFe elements written to ArquivoNFe come from the signed document SanNFe
                // returns, not from the unsigned XML that was built here.
                Document doc = nfeServiceReturn.getXmlSigned();
                
                Element cStatEl = nfeServiceReturn.getElement().
                        getChild("cStat", Constants.NAMESPACE);
                //verificar parse int
                int cStat = Integer.valueOf(cStatEl.getText());              

                String strDhRecbto = null;
                Element infRecEl = nfeServiceReturn.getElement().
                        getChild("infRec", Constants.NAMESPACE);
                Element xMotivoEl = nfeServiceReturn.getElement().
                        getChild("xMotivo", Constants.NAMESPACE);

                // nRec and tMed are kept in memory for buscaProcessamentoLote, which gerarLote
                // calls right after a successful send.
                if (infRecEl != null) {
                    Element nRecEl = infRecEl.getChild("nRec", 
                    		Constants.NAMESPACE);
                    informacoesLoteNfe.setNumReceb(nRecEl.getText());
                    Element dhRecbtoEl = infRecEl.getChild("dhRecbto", 
                    		Constants.NAMESPACE);
                    strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(
                    		dhRecbtoEl.getText());
                    Element tMedEl = infRecEl.getChild("tMed", 
                    		Constants.NAMESPACE);
                    informacoesLoteNfe.setTMed(tMedEl.getText());
                }

                DynamicVO loteVO = (DynamicVO) dwfEntityFacade
                        .getDefaultValueObjectInstance(
                        		"LoteNotaFiscalEletronica");
                loteVO.setProperty("NULOTE", 
                		BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()));

                // The lot row is created only once the status is known. Status 103 also stores the
                // receipt number; any other status stores the status text and reason in OBSERVACAO
                // instead.
                if (cStat == 103) {

                    tx = hnd.beginTransaction();
                    loteVO.setProperty("NUMRECEB", informacoesLoteNfe.
                    		getNumReceb());
                    loteVO.setProperty("DHRECEB", TimeUtils.
                    		buildTimestamp(strDhRecbto));
                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica",
                    		(EntityVO) loteVO);
                    /* Atualiza as notas no BD, colocando-as com status E 
                     * (Enviadas ao lote).*/
                    Element rootElem = doc.getRootElement();
                    rootElem.getAttributeValue("versao");
                    rootElem.getChild("idLote", Constants.NAMESPACE).getText();
                    List<?> notasRecebidasXml = rootElem.getChildren("NFe", 
                    		Constants.NAMESPACE);
                    PersistentLocalEntity cabNotaEntity;
                    Iterator<?> iterator = notasRecebidasXml.iterator();
                    while (iterator.hasNext()) {
                        Element nfeElement = (Element) iterator.next();
                        Element infNFeElem = nfeElement.getChild("infNFe", 
                        		Constants.NAMESPACE);
                        String chaveNFE = infNFeElem.getAttributeValue("Id");
                        
                        //Retira os 3 primeiros caracteres do Id (prefixo "NFe")
                        //para comparar com a chave que está no BD.
                        chaveNFE = chaveNFE.substring(3, chaveNFE.length());
                        //Tenta pegar o Nro Único e utilizá-lo na atualização.
                        BigDecimal nuNota = 
                            (BigDecimal) informacoesLoteNfe.
                                getNotasPorChaveNfe().get(chaveNFE);
                        
                        // A key in the signed return that is not in this send's map adds a warning
                        // under note 0, and that element is skipped.
                        if (nuNota == null) {
                            relatorioServicosNfe.addAviso(BigDecimalUtil
                            		.valueOf(0L), 
                                    "Nota recebida com chave [" + chaveNFE +
                                    "] do envio do lote não selecionada " +
                                    "para este envio.");
                            continue;
                        }

                        cabNotaEntity = null;
                        try {
                            cabNotaEntity = dwfEntityFacade.
                            	findEntityByPrimaryKey("CabecalhoNota",
                            			new Object[] { nuNota });
                        } catch (FinderException e) {/*VERIFICAR*/
                        	continue;
                        }
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.
                        	getValueObject();
                        // Only the NF-e part is stored here, with an empty protocol part. The
                        // protocol and the nfeProc are added later by buscaProcessamentoLote
                        // through the same gravaXmlNotaSigned.
                        this.gravaXmlNotaSigned(XMLUtils.elementToString(
                        		(Element) nfeElement.clone(), "UTF-8"), nuNota,
                        		chaveNFE, "");
                        cabVO.setProperty("NULOTENFE", BigDecimalUtil.
                        		valueOf(informacoesLoteNfe.getNuLote()));
                        cabVO.setProperty("STATUSNFE", "E");
                        cabNotaEntity.setValueObject((EntityVO) cabVO);
                    }
                    
                    tx.commit();

                } else {

                    tx = hnd.beginTransaction();
                    // Status and reason are joined as status-reason, left-padded with padl to 255,
                    // and then cut to characters 1 to 254 of that padded text.
                    String observacao = StringUtils.padl(cStatEl.getText() +
                    		"-" + xMotivoEl.getText(), 255).substring(1, 255);
                    loteVO.setProperty("OBSERVACAO", observacao);
                    loteVO.setProperty( "DHRECEB", TimeUtils
                    		.buildTimestamp(strDhRecbto));
                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica",
                    		(EntityVO) loteVO);
                    tx.commit();
                    // Statuses 108 and 109 make gerarLote move on to the next service. Any other
                    // refusal leaves loteEnviado true, so gerarLote does not switch services.
                    if (cStat == 108) {
                        // serviço paralisado momentaneamente
                        informacoesLoteNfe.setLoteEnviado(false);
                    } else if(cStat == 109) {
                        // serviço paralisado por mais tempo
                        informacoesLoteNfe.setLoteEnviado(false);
                    }
                }

            } catch (NotTrustCertificateException ntce) {
				throw ntce;
            } catch (InternetNotConnectedException ince) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03025",
					new Exception("Não foi possível obter conexão com a internet")));
            } catch (InvalidXMLException ixmle) {
            	String erros = this.analisaErros(ixmle.getMessage());
            	if (erros.indexOf("cvc-") > -1) {
            		Exception ex = (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03026",
            				new Exception(erros)));
            		ex.initCause(ixmle.getCause());
            		throw ex;
            	}
            } catch (SanNFeException snfeex) {
                // A service failure makes gerarLote try the next service instead of stopping; only
                // a transaction already begun is rolled back here.
                informacoesLoteNfe.setLoteEnviado(false);
                if (tx != null) {
                	tx.rollback();
                }
            } catch (Exception e) {
				throw e;
            }
        } catch (Exception e) {
        	if (tx != null) {
        		tx.rollback();
        	}
			throw e;
        } finally {
            JapeSession.getCurrentSession().cleanContextTransaction();
        	JapeSession.close(hnd);
        }
	}

	/**
	 * Fills dadosNotaNFE with the note number, random code and access key. chaveFalsa true lets a
	 * note numbered 0 use number 1 and always builds a new key. false requires NUMNOTA above 0
	 * (CORE_E03028) and reuses a stored CHAVENFE together with its NUMALEATORIO. A new key ends
	 * with the check digit from calculoDigitoNFE.
	 */
	private void gerarChaveNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, boolean chaveFalsa, BigDecimal numAleatorio, DadosNotaNFE dadosNotaNFE) throws Exception {
		String chaveNFE = "";

		int numNota = 0;
		if ((chaveFalsa) && (cabVO.asInt("NUMNOTA") == 0)) {
			numNota = 1;
		} else {
			if (cabVO.asInt("NUMNOTA") <= 0) {
				throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03028", new Exception("Não é possível gerar a 'Chave da NFE' para uma nota com número zero."));
			}
			numNota = cabVO.asInt("NUMNOTA");
		}

		dadosNotaNFE.setNumNota(numNota);

		// The condition reduces to: a non-empty stored key and chaveFalsa false. Only that case
		// returns the stored key without building a new one.
		if (((chaveFalsa) || ((cabVO.asString("CHAVENFE") != null) && (!"".equals(cabVO.asString("CHAVENFE"))))) && (!chaveFalsa)) {
			dadosNotaNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
			dadosNotaNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
			return;
		}

		// A random code of 0 draws a new one from gerarNumeroAleatorio; any other value is reused.
		// Reuse keeps the same key when a note is rebuilt.
		if (numAleatorio.intValue() == 0) {
			dadosNotaNFE.setNumAlteatorio(ComercialNFEUtils.gerarNumeroAleatorio());
		} else {
			dadosNotaNFE.setNumAlteatorio(numAleatorio);
		}

		// The key joins, in order: state code (width 2), yyMM of DTNEG, company CGC, government
		// model code, series (width 3), number (width 9) and random code (width 9). The check
		// digit is then computed over that text and appended at the end.
		chaveNFE = StringUtils.stringZero(Integer.valueOf(cabVO.asInt("Empresa.Cidade.UnidadeFederativa.CODIBGE")), 2) + 
				this.yyMMFormat.format(cabVO.asTimestamp("DTNEG")) + 
				cabVO.asString("Empresa.CGC") + 
				ComercialNFEUtils.getCodModDocGov(cabVO.asInt("TipoOperacao.CODMODDOC")) + 
				StringUtils.stringZero(Integer.valueOf(ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "")), 3) + 
				StringUtils.stringZero(Integer.valueOf(numNota), 9) + 
				StringUtils.stringZero(dadosNotaNFE.getNumAlteatorio(), 9);

		dadosNotaNFE.setChaveNFE(chaveNFE + calculoDigitoNFE(chaveNFE));
	}

	/**
	 * Builds one DPEC element per selected note, keyed by NUNOTA, and replaces the selection with
	 * the notes that got one. A note that is not confirmed (STATUSNOTA not L) throws CORE_E03029;
	 * missing notes are skipped. A note without key or number gets a provisional key through
	 * gerarChaveNFE with chaveFalsa; otherwise its stored key is used.
	 */
	private Map<BigDecimal, Element> gerarMapXMLDPEC() throws Exception {

		Map<BigDecimal, Element> xmlDPEC = new HashMap();
		if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return xmlDPEC;
		}

		JapeSession.SessionHandle hnd = null;
		Collection<BigDecimal> lisXmlNotas = new ArrayList();

		try
		{
			hnd = JapeSession.open();
			GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

			Iterator ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext())
			{
				ServicosNFeHelper.DadosNotaNFE dadosNFE = new ServicosNFeHelper.DadosNotaNFE();

				BigDecimal nuNota = (BigDecimal)ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				DynamicVO cabVO = null;
				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
					cabVO = (DynamicVO)cabNotaEntity.getValueObject();
				} catch (FinderException e) {
					continue;
				} 
				// Only confirmed notes can have XML built. The check throws instead of skipping,
				// which stops the whole build.
				if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03029", new Exception("Erro Interno: Nota " + nuNota + " não confirmada!"));
				}

				// A provisional key lets the XML be validated before numbering. gerarXMLNotasDpec
				// later writes the final key from the header into chNFe.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null) || (cabVO.asInt("NUMNOTA") == 0)) {
					dadosNFE.setTpEmisNFE(Integer.valueOf(4));
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(Integer.valueOf(cabVO.asInt("NUMNOTA")));
					// Inside this branch TPEMISNFE is 0, so each ternary takes its fallback. The
					// label chooses: SCAN gives 3, DPEC gives 4, and anything else gives 1.
					if (cabVO.asInt("TPEMISNFE") == 0) {
						if ("SCAN".equals(this.informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE") == 0 ? 3 : cabVO.asInt("TPEMISNFE")));
						} else if ("DPEC".equals(this.informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE") == 0 ? 4 : cabVO.asInt("TPEMISNFE")));
						} else {
							dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE") == 0 ? 1 : cabVO.asInt("TPEMISNFE")));
						}
					} else dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE")));
				}

				if (StringUtils.getEmptyAsNull(dadosNFE.getChaveNFE()).equals("")) {
					this.relatorioServicosNfe.addAviso(nuNota, "Não foi possível criar a ChaveNFE para fazer a validação básica da " + nuNota + ".");
				} else {
					Element xmlNotaDpec = geradorXMLNFE.gerarXmlNotaDpec(false, nuNota.intValue(), dadosNFE.getChaveNFE());
					xmlDPEC.put(cabVO.asBigDecimal("NUNOTA"), xmlNotaDpec);
					lisXmlNotas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
			// The generator's resources are released once all notes are built. The selection then
			// shrinks to the notes that got XML.
			geradorXMLNFE.releaseResources();
			this.informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);
		}
		catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		return xmlDPEC;
	}

	/**
	 * Builds one NF-e element per selected note, keyed by NUNOTA, following the same rules as
	 * gerarMapXMLDPEC. A provisional key uses emission type 1, and a note with a key but type 0
	 * takes its type from the label. The selection then shrinks to the notes that got XML.
	 */
	private Map<BigDecimal, Element> gerarMapXMLNota() throws Exception {
		Map<BigDecimal, Element> xmlNfe = new HashMap();
		if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return xmlNfe;
		}

		JapeSession.SessionHandle hnd = null;
		Collection<BigDecimal> lisXmlNotas = new ArrayList();
		try
		{
			hnd = JapeSession.open();

			GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

			Iterator ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext())
			{
				ServicosNFeHelper.DadosNotaNFE dadosNFE = new ServicosNFeHelper.DadosNotaNFE();

				BigDecimal nuNota = (BigDecimal)ite.next();

				PersistentLocalEntity cabNotaEntity = null;
				DynamicVO cabVO = null;
				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
					cabVO = (DynamicVO)cabNotaEntity.getValueObject();
				} catch (FinderException e) {
					continue;
				}
				if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03030", new Exception("Erro Interno: Nota " + nuNota + " não confirmada!"));
				}

				// Notes without a key or without a number get a provisional key with emission type
				// 1, built with number 1 when NUMNOTA is 0. gerarXMLLote overwrites these fields
				// after numbering.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null) || (cabVO.asInt("NUMNOTA") == 0)) {
					dadosNFE.setTpEmisNFE(Integer.valueOf(1));
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(Integer.valueOf(cabVO.asInt("NUMNOTA")));
					if (cabVO.asInt("TPEMISNFE") == 0) {
						if ("SCAN".equals(this.informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE") == 0 ? 3 : cabVO.asInt("TPEMISNFE")));
						} else if ("DPEC".equals(this.informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE") == 0 ? 4 : cabVO.asInt("TPEMISNFE")));
						} else {
							dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE") == 0 ? 1 : cabVO.asInt("TPEMISNFE")));
						}
					} else dadosNFE.setTpEmisNFE(Integer.valueOf(cabVO.asInt("TPEMISNFE")));
				}

				if (StringUtils.getEmptyAsNull(dadosNFE.getChaveNFE()) == null) {
					this.relatorioServicosNfe.addAviso(nuNota, "Não foi possível criar a ChaveNFE para fazer a validação básica da " + nuNota + ".");
				} else {
					// The NF-e XML receives the key, number, random code, emission type and NUNOTA
					// gathered above; the first argument to gerarXMLdaNota is false.
					Element XMLNota = geradorXMLNFE.gerarXMLdaNota(false, dadosNFE.getChaveNFE(), dadosNFE.getNumNota(), 
							dadosNFE.getNumAlteatorio(), dadosNFE.getTpEmisNFE(), cabVO.asBigDecimal("NUNOTA").intValue());

					xmlNfe.put(cabVO.asBigDecimal("NUNOTA"), XMLNota);
					lisXmlNotas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
			geradorXMLNFE.releaseResources();
			this.informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);
		}
		finally
		{
			JapeSession.close(hnd);
		}
		return xmlNfe;
	}

	/**
	 * Assembles enviNFe with idLote and each stored NFe element. Id, cNF, serie, nNF, tpEmis and
	 * cDV are overwritten from the header, because numbering has replaced the provisional values
	 * used during validation.
	 */
	private String gerarXMLLote(String versao, String nuLote) throws Exception {
		Element enviNFEElLote = new Element("enviNFe", Constants.NAMESPACE);
		enviNFEElLote.setAttribute("versao", versao);

		Element idLoteEl = new Element("idLote", Constants.NAMESPACE);
		idLoteEl.addContent(nuLote);

		enviNFEElLote.addContent(idLoteEl);

		Iterator iterator = this.informacoesLoteNfe.getXmlNotas().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			BigDecimal nuNota = (BigDecimal)entry.getKey();
			DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			Element nfeEl = (Element)entry.getValue();
			Element infNFeEl = nfeEl.getChild("infNFe");

			// cDV is the last character of the trimmed key. For example, a key ending in 7 gives
			// cDV 7, and an empty key gives an empty cDV.
			String chaveNFE = cabVO.asString("CHAVENFE").trim();
			String DV = "".equals(chaveNFE) ? "" : chaveNFE.substring(chaveNFE.length() - 1);

			// Id is NFe followed by the key. enviarLote strips these 3 characters from the
			// returned Id before looking the key up in the map.
			XMLUtils.setAttibuteValue(infNFeEl, "Id", "NFe" + chaveNFE);

			Element ideEl = infNFeEl.getChild("ide");

			Element cNFEl = ideEl.getChild("cNF");
			// cNF is NUMALEATORIO passed through stringZero with width 9, the same random code the
			// key was built from.
			XMLUtils.setText(cNFEl, StringUtils.stringZero(Integer.valueOf(cabVO.asInt("NUMALEATORIO")), 9));

			Element serieEl = ideEl.getChild("serie");
			XMLUtils.setText(serieEl, ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), ""));

			Element nNFEl = ideEl.getChild("nNF");
			XMLUtils.setText(nNFEl, cabVO.asBigDecimal("NUMNOTA"));

			Element tpEmisEl = ideEl.getChild("tpEmis");
			XMLUtils.setText(tpEmisEl, cabVO.asInt("TPEMISNFE"));

			Element cDVEl = ideEl.getChild("cDV");
			XMLUtils.setText(cDVEl, DV);

			enviNFEElLote.addContent(nfeEl);
		}

		String strXmNota = XMLUtils.elementToString(enviNFEElLote, "UTF-8");
		// The NFe children are serialized with an empty xmlns. The text replacement gives each of
		// them the NF-e namespace declaration before the characters are adjusted and line breaks
		// removed.
		strXmNota = ComercialNFEUtils.preencheNameSpace(strXmNota, "<NFe xmlns=\"\">",
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		strXmNota = ComercialNFEUtils.ajustaCaracteres(strXmNota);
		strXmNota = ComercialNFEUtils.retiraQuebraLinha(strXmNota);
		return strXmNota;
	}

	/**
	 * Builds envDPEC with one infDPEC holding the emitter block and each note's DPEC element, with
	 * chNFe set from the header's final key. Notes that cannot be loaded are left out.
	 */
	private String gerarXMLNotasDpec(String versao) throws Exception {
		Element envDPECEl = new Element("envDPEC", Constants.NAMESPACE);
		envDPECEl.setAttribute("versao", versao);

		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		Element infDPECEl = new Element("infDPEC");
		// The emitter block depends only on the lot company, so it is built once, before the notes
		// are appended.
		infDPECEl.addContent(geradorXMLNFE.gerarEmitenteDPEC(infDPECEl, this.informacoesLoteNfe.getCodEmpLote()));
		geradorXMLNFE.releaseResources();
		Iterator iterator = this.informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			BigDecimal nuNota = (BigDecimal)entry.getKey();

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}

			Element notaDpecEl = (Element)entry.getValue();
			Element chNFeEl = notaDpecEl.getChild("chNFe");

			String chaveNFE = cabVO.asString("CHAVENFE").trim();
			XMLUtils.setText(chNFeEl, chaveNFE);

			infDPECEl.addContent(notaDpecEl);
		}

		envDPECEl.addContent(infDPECEl);

		String strXmlNotaDpec = XMLUtils.elementToString(envDPECEl, "UTF-8");
		// Removing the empty xmlns from infDPEC lets it and its children inherit envDPEC's NF-e
		// namespace.
		strXmlNotaDpec = ComercialNFEUtils.preencheNameSpace(strXmlNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC");
		strXmlNotaDpec = ComercialNFEUtils.ajustaCaracteres(strXmlNotaDpec);
		strXmlNotaDpec = ComercialNFEUtils.retiraQuebraLinha(strXmlNotaDpec);
		return strXmlNotaDpec;
	}

	@SuppressWarnings("unused")
	private void gravaAcompanhamentoNota(BigDecimal nuNota, Collection<String> mensagensNota) throws Exception {
		StringBuffer bufmensagens = new StringBuffer();
		Iterator iterator = mensagensNota.iterator();
		while (iterator.hasNext()) {
			String linhaMsg = (String)iterator.next();
			bufmensagens.append(linhaMsg + "\n");
		}
		String ocorrencia = bufmensagens.toString().trim().length() > 4000 ? bufmensagens.toString().substring(0, 3999).trim() : bufmensagens.toString().trim();

		dadosAcompanhamentoNota(nuNota, ocorrencia);
	}

	/**
	 * Updates the note's ArquivoNFe when it exists. Otherwise, on FinderException, it creates one
	 * with the given NUNOTA; setValoresArquivoNfe fills the fields in both cases.
	 */
	private void gravaXmlNotaSigned(String strTagNfe, BigDecimal nuNota, String chaveNFE, String strTagProtNfe) throws Exception {
		PersistentLocalEntity arquivoNfeEntity = null;
		DynamicVO arquivoNfeVO = null;
		try {
			arquivoNfeEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ArquivoNFe", new Object[] { nuNota });
			arquivoNfeVO = (DynamicVO)arquivoNfeEntity.getValueObject();

			setValoresArquivoNfe(arquivoNfeVO, strTagNfe, chaveNFE, strTagProtNfe);

			arquivoNfeEntity.setValueObject((EntityVO) arquivoNfeVO);
		} catch (FinderException e) {
			// Sem registro existente: cria um novo arquivo da NF-e
			arquivoNfeVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ArquivoNFe");

			arquivoNfeVO.setProperty("NUNOTA", nuNota);
			setValoresArquivoNfe(arquivoNfeVO, strTagNfe, chaveNFE, strTagProtNfe);
			arquivoNfeEntity = EntityFacadeFactory.getDWFFacade().createEntity("ArquivoNFe", (EntityVO) arquivoNfeVO);
		}
	}

	/**
	 * Generates the boletos linked to the note. Print requests still pending are copied into the
	 * report so the caller can start them.
	 */
	private void imprimeBoletaHelpper(BigDecimal nuNota) throws Exception {
		BoletoHelper boletoHelper = new BoletoHelper();
		boletoHelper.gerarBoletoPorNota(nuNota);

		if (boletoHelper.hasImpressoesPendentes()) {
			this.relatorioServicosNfe.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/**
	 * Goes through each protocol in the processed return that maps to a note marked A or D. It
	 * prints the DANFE when the TOP's EMITENOTA is S, and the boleto when both the TOP's and the
	 * negotiation's EMITEBOLETA are S and the TOP's ATUALFIN is not 0. A print failure adds a
	 * warning and the loop continues.
	 */
	private void imprimeDanfe(Collection<?> notasProcessadasXml) throws Exception {
		if (this.informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
			return;
		}

		Iterator iterator = notasProcessadasXml.iterator();
		while (iterator.hasNext()) {
			Element nfeElement = (Element)iterator.next();

			Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);
			Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
			String chaveNFE = infNFeElem.getText();

			BigDecimal nuNota = (BigDecimal)this.informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);
			if (nuNota == null) {
				continue;
			}

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}
			try {
				// Notes rejected in the processed return (R) or without a status are skipped, so
				// only authorized or denied notes print.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null) || ("D-A".indexOf(cabVO.asString("STATUSNFE")) <= -1)) continue;
				if ("S".equals(cabVO.asString("TipoOperacao.EMITENOTA"))) {
					imprimeNotaHelpper(cabVO.asBigDecimal("NUNOTA"));
				}
				if (("S".equals(cabVO.asString("TipoOperacao.EMITEBOLETA"))) && ("S".equals(cabVO.asString("TipoNegociacao.EMITEBOLETA"))) && (cabVO.asInt("TipoOperacao.ATUALFIN") != 0)) {
					imprimeBoletaHelpper(cabVO.asBigDecimal("NUNOTA"));
				}
			}
			catch (Exception ignoredException)
			{
				ignoredException.printStackTrace();
				this.relatorioServicosNfe.addAviso(cabVO.asBigDecimal("NUNOTA"), "Erro na impressão da nota.");
			}
		}
	}

	/**
	 * Label and value pair that montaRetornoConsulta and montaRetornoConsultaDpec collect for one
	 * result block in the report.
	 */
	public static class ResultadoServico
	{
		String	descricao;
		String	valor;

		public ResultadoServico()
		{
		}

		public ResultadoServico( String descr, String vlr )
		{
			this.descricao = descr;
			this.valor = vlr;
		}

		public String getDescricao()
		{
			return descricao;
		}

		public String getValor()
		{
			return valor;
		}

		public void setDescricao( String descricao )
		{
			this.descricao = descricao;
		}

		public void setValor( String valor )
		{
			this.valor = valor;
		}

	}

	/**
	 * Loads the note, runs the print checks and prints it. Messages become report warnings
	 * prefixed "Problemas ao tentar imprimir nota", and pending prints are copied into the report.
	 */
	private void imprimeNotaHelpper( BigDecimal nuNota ) throws Exception
	{
		ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
		impressaoNotaHelpper.inicializaNota( nuNota );
		impressaoNotaHelpper.validacoesImpressaoNota();
		impressaoNotaHelpper.imprimirNota();
		if( impressaoNotaHelpper.hasMensagens() )
		{
			for( String msg : impressaoNotaHelpper.getMensagens() )
			{
				relatorioServicosNfe.addAviso( nuNota, "Problemas ao tentar imprimir nota: " + msg );
			}
		}
		if( impressaoNotaHelpper.hasImpressoesPendentes() )
		{
			relatorioServicosNfe.addImpressoesSolicitadas( impressaoNotaHelpper.getImpressoesSolicitadas() );
		}

	}

	/**
	 * Registers and throws CORE_E03031 with no condition, so every caller stops at this call with
	 * the minimum-version message.
	 */
	private void validarVersaoObsoleta() throws Exception
	{
		throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03031",
				new java.lang.Exception(
						"A empresa está configurada para utilizar uma versão anterior à 2.0 da NFE. Essa versão não é mais aceita pela receita estadual/federal. A versão mínima a ser utilizada é a versão 4.01." ) );
	}

	/**
	 * Builds a service request with version and tpAmb. consReciNFe adds nRec from the lot state;
	 * any other service adds cUF from the company state and xServ, which is STATUS for
	 * consStatServ and CONSULTAR for consSitNFe. The result is serialized as UTF-8 without line
	 * breaks.
	 */
	private String montaCabServico( String constanteServico, DynamicVO empVO ) throws Exception
	{
		Element cabServicoEl = new Element( constanteServico, Constants.NAMESPACE );
		String versao = ComercialNFEUtils.getVersaoLayout( informacoesLoteNfe.getCodEmpLote(), constanteServico );
		cabServicoEl.setAttribute( "versao", versao );

		Element tpAmbElem = new Element( "tpAmb", Constants.NAMESPACE );
		tpAmbElem.addContent( empVO.asString( "EmpresaFinanceiro.NFE" ) );
		cabServicoEl.addContent( tpAmbElem );

		// consReciNFe needs a receipt number in informacoesLoteNfe, so it must follow either
		// enviarLote or the NUMRECEB lookup.
		if( constanteServico.equals( "consReciNFe" ) )
		{
			Element nRecEnvEl = new Element( "nRec", Constants.NAMESPACE );
			nRecEnvEl.addContent( informacoesLoteNfe.getNumReceb() );
			cabServicoEl.addContent( nRecEnvEl );
		}
		else
		{
			Element UFEL = new Element( "cUF", Constants.NAMESPACE );
			UFEL.addContent( String.valueOf( empVO.asInt( "Cidade.UnidadeFederativa.CODIBGE" ) ) );
			cabServicoEl.addContent( UFEL );
			Element xServEl = new Element( "xServ", Constants.NAMESPACE );
			if( constanteServico.equals( "consStatServ" ) )
			{
				xServEl.addContent( "STATUS" );
			}
			else if( constanteServico.equals( "consSitNFe" ) )
			{
				xServEl.addContent( "CONSULTAR" );
			}
			cabServicoEl.addContent( xServEl );
		}

		String cabServico = XMLUtils.elementToString( cabServicoEl, "UTF-8" );
		cabServico = ComercialNFEUtils.retiraQuebraLinha( cabServico );

		return cabServico;
	}

	/**
	 * Wraps the stored NFe and protNFe documents in an nfeProc root that carries the enviNFe
	 * layout version, and returns the result as UTF-8 text. When either part is null it returns an
	 * empty string, which setValoresArquivoNfe treats as nothing to store.
	 */
	private String montaNfeProc( char[] nfe, char[] protNfe ) throws Exception
	{
		Element nfeProcEl;
		Document doc;
		Element rootElem;
		InputStream input;
		String nfeProcEnconding;

		if( nfe == null || protNfe == null )
		{
			return "";
		}

		nfeProcEl = new Element( "nfeProc", Constants.NAMESPACE );
		nfeProcEl.setAttribute( "versao", ComercialNFEUtils.getVersaoLayout( informacoesLoteNfe.getCodEmpLote(), "enviNFe" ) );

		// Disabling external general and parameter entities stops the parser from loading outside
		// content while reading the stored XML.
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

		String strNfe = new String( nfe );

		input = new ByteArrayInputStream( strNfe.getBytes() );
		doc = builder.build( input );
		rootElem = doc.getRootElement();
		nfeProcEl.addContent( rootElem.detach() );

		String strProtNfe = new String( protNfe );
		input = new ByteArrayInputStream( strProtNfe.getBytes() );
		doc = builder.build( input );
		rootElem = doc.getRootElement();
		nfeProcEl.addContent( rootElem.detach() );

		String nfeProc = XMLUtils.elementToString( nfeProcEl, "UTF-8" );

		// The round trip through buildDocumentFromString and documentToString returns the text of
		// a whole document, not the text of a single element.
		Document docNfeDoc = XMLUtils.buildDocumentFromString( nfeProc );
		nfeProcEnconding = XMLUtils.documentToString( docNfeDoc, "UTF-8" );

		return nfeProcEnconding;
	}

	/**
	 * Turns a service return into label and value pairs for the report. Fields are read from
	 * infProt, infInut or infCanc, the first one found, or from the root otherwise. dhRecbto, cUF,
	 * chNFe and nProt are read only for infProt or the root. Blocks are numbered by
	 * contadorServicos.
	 */
	private void montaRetornoConsulta( NFeServiceReturn nfeServiceReturn, String servico )
	{
		// The service column shows SCAN for the SCAN label and SEFAZ - followed by the label
		// otherwise, for example SEFAZ - DPEC while the label is DPEC.
		String consultarServico = this.informacoesLoteNfe.getStrUFServico().equals( "SCAN" ) ? "SCAN"
				: "SEFAZ - " + this.informacoesLoteNfe.getStrUFServico();
		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		Element infProtEl = nfeServiceReturnEl.getChild( "infProt", Constants.NAMESPACE );
		Element infInutEl = nfeServiceReturnEl.getChild( "infInut", Constants.NAMESPACE );
		Element infCancEl = nfeServiceReturnEl.getChild( "infCanc", Constants.NAMESPACE );
		Element tpAmbEl = null;
		Element verAplicEl = null;
		Element cStatEl = null;
		Element xMotivoEl = null;
		Element cUFEl = null;
		Element dhRecbtoEl = null;
		String strDhRecbto = null;
		Element chNFeEl = null;
		Element nProtEl = null;
		// infProt takes precedence over infInut and infCanc. A return holding several of them is
		// reported only from the first one present, in that order.
		if( infProtEl != null )
		{
			tpAmbEl = infProtEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = infProtEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = infProtEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = infProtEl.getChild( "xMotivo", Constants.NAMESPACE );
			cUFEl = infProtEl.getChild( "cUF", Constants.NAMESPACE );
			dhRecbtoEl = infProtEl.getChild( "dhRecbto", Constants.NAMESPACE );
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoEl != null ? dhRecbtoEl.getText() : "" );
			chNFeEl = infProtEl.getChild( "chNFe", Constants.NAMESPACE );
			nProtEl = infProtEl.getChild( "nProt", Constants.NAMESPACE );
		}
		else if( infInutEl != null )
		{
			tpAmbEl = infInutEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = infInutEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = infInutEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = infInutEl.getChild( "xMotivo", Constants.NAMESPACE );
		}
		else if( infCancEl != null )
		{
			tpAmbEl = infCancEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = infCancEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = infCancEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = infCancEl.getChild( "xMotivo", Constants.NAMESPACE );
		}
		else
		{
			tpAmbEl = nfeServiceReturnEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = nfeServiceReturnEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = nfeServiceReturnEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = nfeServiceReturnEl.getChild( "xMotivo", Constants.NAMESPACE );
			cUFEl = nfeServiceReturnEl.getChild( "cUF", Constants.NAMESPACE );
			dhRecbtoEl = nfeServiceReturnEl.getChild( "dhRecbto", Constants.NAMESPACE );
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoEl != null ? dhRecbtoEl.getText() : "" );
			chNFeEl = nfeServiceReturnEl.getChild( "chNFe", Constants.NAMESPACE );
			nProtEl = nfeServiceReturnEl.getChild( "nProt", Constants.NAMESPACE );
		}

		// Only elements that are present produce a row. The Resultado and service label rows are
		// always added first.
		Collection<ResultadoServico> resultadoServico = new ArrayList();
		resultadoServico.add( new ResultadoServico( "Resultado", servico ) );
		resultadoServico.add( new ResultadoServico( "Consultar SEFAZ/SCAN/DPEC", consultarServico ) );
		if( tpAmbEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Identificação do ambiente", tpAmbEl.getText() ) );
		}
		if( verAplicEl != null )
		{
			resultadoServico.add(
					new ResultadoServico( "Versão do aplicativo que processou a consulta", verAplicEl.getText() ) );
		}
		if( cStatEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Código do status da resposta", cStatEl.getText() ) );
		}
		if( xMotivoEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Descrição do status da resposta", xMotivoEl.getText() ) );
		}
		if( cUFEl != null )
		{
			resultadoServico.add(
					new ResultadoServico( "Código da UF que atendeu a solicitação", cUFEl.getText() ) );
		}
		if( chNFeEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Chave de Acesso", chNFeEl.getText() ) );
		}

		if( strDhRecbto != null )
		{
			resultadoServico.add( new ResultadoServico( "Data e hora de recebimento", strDhRecbto ) );
		}
		if( nProtEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Número do protocolo", nProtEl.getText() ) );
		}

		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos( contadorServicos, resultadoServico );
	}

	/**
	 * Reads a DPEC query return. The path retDPEC/infDPECReg/envDPEC/infDPEC/resNFe must be
	 * present, because each level is accessed without a null check. Only when the outer cStat is
	 * 125 are key, registration number, time and the inner status and reason added to the block.
	 */
	private void montaRetornoConsultaDpec( NFeServiceReturn nfeServiceReturn, String servico )
	{
		String consultarServico = this.informacoesLoteNfe.getStrUFServico();
		Element nfeReturnEl = nfeServiceReturn.getElement();
		Element tpAmbEl = nfeReturnEl.getChild( "tpAmb", Constants.NAMESPACE );
		Element verAplicEl = nfeReturnEl.getChild( "verAplic", Constants.NAMESPACE );
		Element cStatEl = nfeReturnEl.getChild( "cStat", Constants.NAMESPACE );
		int cStat = Integer.valueOf( cStatEl.getText() );
		Element xMotivoEl = nfeReturnEl.getChild( "xMotivo", Constants.NAMESPACE );
		Element infDPECRegEl = nfeReturnEl.getChild( "retDPEC", Constants.NAMESPACE )
				.getChild( "infDPECReg", Constants.NAMESPACE );
		Element nRegDPECEl = infDPECRegEl.getChild( "nRegDPEC", Constants.NAMESPACE );
		String nRegDPEC = nRegDPECEl.getText();
		Element dhRegDPECEl = infDPECRegEl.getChild( "dhRegDPEC", Constants.NAMESPACE );
		String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRegDPECEl.getText() );
		Element cStatDpecEl = infDPECRegEl.getChild( "cStat", Constants.NAMESPACE );
		int cStatDpec = Integer.valueOf( cStatDpecEl.getText() );
		Element xMotivoDpecEl = infDPECRegEl.getChild( "xMotivo", Constants.NAMESPACE );
		String xMotivoDpec = xMotivoDpecEl.getText();
		Element resNFeEl = infDPECRegEl.getChild( "envDPEC", Constants.NAMESPACE )
				.getChild( "infDPEC", Constants.NAMESPACE ).getChild( "resNFe", Constants.NAMESPACE );
		String chaveNFE = resNFeEl.getChildText( "chNFe", Constants.NAMESPACE );

		Collection<ResultadoServico> resultadoServico = new ArrayList();
		resultadoServico.add( new ResultadoServico( "Resultado", servico ) );
		resultadoServico.add( new ResultadoServico( "Consultar SEFAZ/SCAN/DPEC", consultarServico ) );
		if( tpAmbEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Identificação do ambiente", tpAmbEl.getText() ) );
		}
		if( verAplicEl != null )
		{
			resultadoServico.add(
					new ResultadoServico( "Versão do aplicativo que processou a consulta", verAplicEl.getText() ) );
		}
		if( cStatEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Código do status da resposta", cStatEl.getText() ) );
		}
		if( xMotivoEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Descrição do status da resposta", xMotivoEl.getText() ) );
		}

		// With any status other than 125, only the basic rows appear: label, environment, version,
		// status and reason.
		if( cStat == 125 )
		{
			resultadoServico.add( new ResultadoServico( "Chave de acesso", chaveNFE ) );
			resultadoServico.add( new ResultadoServico( "Número do protocolo", nRegDPEC ) );
			resultadoServico.add( new ResultadoServico( "Data e hora de recebimento", strDhRegDPECEl ) );
			resultadoServico.add( new ResultadoServico( "Código do status da resposta", String.valueOf( cStatDpec ) ) );
			resultadoServico
					.add( new ResultadoServico( "Descrição do status da resposta", xMotivoDpec ) );
		}

		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos( contadorServicos, resultadoServico );
	}

	/**
	 * Builds the eight follow-up lines for one note's protocol. When nuNota is null the first line
	 * reads ERRO NÃO CATALOGADO. infProt with chNFe, cStat, dhRecbto, tpAmb, verAplic and xMotivo
	 * must be present; nProt may be missing.
	 */
	private Collection<String> montaRetornoNota( Element nfeElement, BigDecimal nuNota )
	{
		Collection<String> mensagensNota = new ArrayList();
		Element infProtElem = nfeElement.getChild( "infProt", Constants.NAMESPACE );
		Element infNFeElem = infProtElem.getChild( "chNFe", Constants.NAMESPACE );
		String chaveNFE = infNFeElem.getText();
		Element cStatNotaEl = infProtElem.getChild( "cStat", Constants.NAMESPACE );
		Element nProtNotaEl = infProtElem.getChild( "nProt", Constants.NAMESPACE );
		String strnProtNota = nProtNotaEl == null ? "sem nro protocolo" : nProtNotaEl.getText();

		Element dhRecbtoNotaEl = infProtElem.getChild( "dhRecbto", Constants.NAMESPACE );
		String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoNotaEl.getText() );
		Element tpAmbNotaEl = infProtElem.getChild( "tpAmb", Constants.NAMESPACE );
		Element verAplicNotaEl = infProtElem.getChild( "verAplic", Constants.NAMESPACE );
		Element xMotivoNotaEl = infProtElem.getChild( "xMotivo", Constants.NAMESPACE );

		if( nuNota == null )
		{
			mensagensNota.add( "ERRO NÃO CATALOGADO" );
		}
		else
		{
			mensagensNota.add( "Número Único da Nota ........................: " + nuNota.toString() );
		}
		mensagensNota.add( "Identificação do ambiente ...................: " + tpAmbNotaEl.getText() );
		mensagensNota.add( "Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText() );
		mensagensNota.add( "Chave de acesso .............................: " + chaveNFE );
		mensagensNota.add( "Data e hora de processamento ................: " + strDhRecbtoNota );
		mensagensNota.add( "Número do protocolo .........................: " + strnProtNota );
		mensagensNota.add( "Código do status da resposta ................: " + cStatNotaEl.getText() );
		mensagensNota.add( "Descrição do status da resposta .............: " + xMotivoNotaEl.getText() );

		return mensagensNota;
	}

	/**
	 * Builds the same eight lines from infDPECReg of a DPEC return. nRegDPEC and dhRegDPEC may be
	 * missing, while cStat, tpAmb, verAplic and xMotivo must be present.
	 */
	private Collection<String> montaRetornoNotaDpec( Element nfeElement, BigDecimal nuNota )
	{
		Collection<String> mensagensNota = new ArrayList();
		Element infDPECRegEl = nfeElement.getChild( "infDPECReg", Constants.NAMESPACE );
		Element nRegDPECEl = infDPECRegEl.getChild( "nRegDPEC", Constants.NAMESPACE );

		String chaveNFE = "";
		if( nRegDPECEl != null )
		{
			chaveNFE = nRegDPECEl.getText();
		}

		Element cStatNotaEl = infDPECRegEl.getChild( "cStat", Constants.NAMESPACE );

		Element dhRecbtoNotaEl = infDPECRegEl.getChild( "dhRegDPEC", Constants.NAMESPACE );
		String strDhRecbtoNota = "";
		if( dhRecbtoNotaEl != null )
		{
			strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoNotaEl.getText() );
		}
		Element tpAmbNotaEl = infDPECRegEl.getChild( "tpAmb", Constants.NAMESPACE );
		Element verAplicNotaEl = infDPECRegEl.getChild( "verAplic", Constants.NAMESPACE );
		Element xMotivoNotaEl = infDPECRegEl.getChild( "xMotivo", Constants.NAMESPACE );

		if( nuNota == null )
		{
			mensagensNota.add( "ERRO NÃO CATALOGADO" );
		}
		else
		{
			mensagensNota.add( "Número Único da Nota ........................: " + nuNota.toString() );
		}
		mensagensNota.add( "Identificação do ambiente ...................: " + tpAmbNotaEl.getText() );
		mensagensNota.add( "Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText() );
		mensagensNota.add( "Chave de acesso .............................: " + chaveNFE );
		mensagensNota.add( "Data e hora de processamento ................: " + strDhRecbtoNota );
		mensagensNota.add( "Número do recebimento........................: " + chaveNFE );
		mensagensNota.add( "Código do status da resposta ................: " + cStatNotaEl.getText() );
		mensagensNota.add( "Descrição do status da resposta .............: " + xMotivoNotaEl.getText() );

		return mensagensNota;
	}

	/**
	 * Wraps one serialized DPEC note in envDPEC/infDPEC after the emitter block, in the same
	 * layout gerarXMLNotasDpec sends, so validarDPEC can check it note by note.
	 */
	private String montarXMLDpec( String versao, String corpoXMLNotaDpec ) throws Exception
	{
		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		Element envDPECEl = new Element( "envDPEC", Constants.NAMESPACE );
		envDPECEl.setAttribute( "versao", versao );

		Element infDPECEl = new Element( "infDPEC" );
		infDPECEl.addContent( geradorXMLNFE.gerarEmitenteDPEC( infDPECEl, informacoesLoteNfe.getCodEmpLote() ) );

		geradorXMLNFE.releaseResources();

		infDPECEl.addContent( corpoXMLNotaDpec );
		envDPECEl.addContent( infDPECEl );

		String strXmNotaDpec = XMLUtils.elementToString( envDPECEl, "UTF-8" );

		strXmNotaDpec = ComercialNFEUtils.preencheNameSpace( strXmNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC" );

		strXmNotaDpec = ComercialNFEUtils.ajustaCaracteres( strXmNotaDpec );

		strXmNotaDpec = ComercialNFEUtils.retiraQuebraLinha( strXmNotaDpec );

		return strXmNotaDpec;
	}

	/**
	 * Wraps one serialized NF-e in enviNFe with the given lot id. Validation passes 1, since no
	 * real lot number exists yet.
	 */
	private String montarXMLNFE( String versao, String nuLote, String corpoXMLNota ) throws Exception
	{
		Element enviNFEEl = new Element( "enviNFe", Constants.NAMESPACE );
		enviNFEEl.setAttribute( "versao", versao );

		Element idLoteEl = new Element( "idLote", Constants.NAMESPACE );
		idLoteEl.addContent( nuLote );
		enviNFEEl.addContent( idLoteEl );

		enviNFEEl.addContent( corpoXMLNota );

		String strXmNota = XMLUtils.elementToString( enviNFEEl, "UTF-8" );

		strXmNota = ComercialNFEUtils.preencheNameSpace( strXmNota, "<NFe xmlns=\"\">",
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">" );

		strXmNota = ComercialNFEUtils.ajustaCaracteres( strXmNota );

		strXmNota = ComercialNFEUtils.retiraQuebraLinha( strXmNota );


		return strXmNota;
	}

	/**
	 * Gera novo número de lote para envio.
	 * @throws Exception Lança exceção genérica.
	 */
	private void novoNroLote() throws Exception {
		// Takes the next NULOTE from the numbering table inside its own transaction and stores it
		// in the lot state.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// The number is committed when the block ends, before sending, so two helpers
					// running at once receive different lot numbers.
					BigDecimal nuLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
					informacoesLoteNfe.setNuLote(nuLote.intValue());
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Numeração das notas que serão enviadas.
	 * @param cabVO
	 * @param cabNotaEntity
	 * @param dadosNFE
	 * @throws Exception
	 */
	private void numerarNotaNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, DadosNotaNFE dadosNFE) throws Exception {
		// A note with NUMNOTA 0 is numbered by NumeracaoNotaHelper after its series and emission
		// type are set. A note already numbered keeps its number, gets a TPEMISNFE when it has
		// none, and gets DTMOV, HRMOV, DTALTER and CODUSU set to now. Both paths then build the
		// key.
		int serieNota = 0;
		String serieAlternativa = "";
		boolean ehSerieOrigSEFAZ = false;
		serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		// inicialmente, atribuímos a série da nota à variável serieAlternativa
		serieAlternativa = cabVO.asString("SERIENOTA");
		ehSerieOrigSEFAZ = (serieNota < 900 || serieNota > 999);
		// Nota ainda não numerada: define série e tipo de emissão e numera
		if (cabVO.asInt("NUMNOTA") == 0) {
			// Emission 1 with a SCAN series, or 3 with a SEFAZ series, switches to the series from
			// getSerieScan. For example, series 1 under type 3 needs an alternative from 900 to
			// 999, and series 900 under type 1 needs one outside that range; otherwise an error is
			// thrown.
			if ((dadosNFE.getTpEmisNFE() == 1 && (!ehSerieOrigSEFAZ)) || (dadosNFE.getTpEmisNFE() == 3 && ehSerieOrigSEFAZ)) {
				serieAlternativa = ComercialNFEUtils.getSerieScan(cabVO.asString("SERIENOTA"));
				if ((StringUtils.getNullAsEmpty(serieAlternativa)).equals("")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03032", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Não encontrada a série alternativa no parâmetro SERIENFESCAN."));
				}
				serieNota = ComercialNFEUtils.getSerieValidada(serieAlternativa, "Parâmetro SERIENFESCAN. ");
				if (serieNota < 900 || serieNota > 999) {
					if (ehSerieOrigSEFAZ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03033", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é da SEFAZ e deveria ser da SCAN."));
					}
				} else {
					if (!ehSerieOrigSEFAZ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03034", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é do SCAN e deveria ser da SEFAZ."));
					}
				}
			}
			// The series and emission type are written before numbering, so NumeracaoNotaHelper
			// numbers the note within the series it will be sent under.
			cabVO.setProperty("SERIENOTA", serieAlternativa);
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
			cabNotaEntity.setValueObject(cabVO);
			NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
			nnh.numerarNota(cabVO);
			// A note still numbered 0 after numerarNota raises CORE_E03035, because a key cannot
			// be built for number 0.
			if (cabVO.asInt("NUMNOTA") == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03035", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asString("NUNOTA") + ". Não foi possível numerar."));
			}
		} else {
			// For a note already numbered and without an emission type, a SEFAZ series takes the
			// lot's type and a SCAN series takes 3.
			if (cabVO.asInt("TPEMISNFE") == 0) {
				if (ehSerieOrigSEFAZ) {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
				} else {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(3L));
				}
			}
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new java.sql.Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new java.sql.Timestamp(now)));
			cabVO.setProperty("DTALTER", new java.sql.Timestamp(now));
			cabVO.setProperty("CODUSU", (java.math.BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject(cabVO);
		}
		// Gera (ou regera) a chave quando em branco ou quando a nota já está numerada.
		if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null || ("".equals(cabVO.asString("CHAVENFE")))) || (cabVO.asInt("NUMNOTA") != 0)) {
			if (cabVO.asInt("NUMALEATORIO") == 0) {
				cabVO.setProperty("NUMALEATORIO", ComercialNFEUtils.gerarNumeroAleatorio());
			}
			gerarChaveNFE(cabVO, cabNotaEntity, false, cabVO.asBigDecimal("NUMALEATORIO"), dadosNFE);
			cabVO.setProperty("CHAVENFE", dadosNFE.getChaveNFE());
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new java.sql.Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new java.sql.Timestamp(now)));
			cabVO.setProperty("DTALTER", new java.sql.Timestamp(now));
			cabVO.setProperty("CODUSU", (java.math.BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject(cabVO);
		}
	}

	/**
	 * Numera notas validadas no lote.
	 * @throws Exception
	 */
	private void numerarNotasValidadas() throws Exception {
		// Numbers each selected note in its own transaction. A failure stops the loop, while the
		// notes before it stay committed; the selection becomes the numbered notes only after all
		// of them succeed. A TPEMISNFE of 0 takes the type of the lot label: SCAN gives 3, DPEC
		// gives 4, otherwise 1.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		final Collection<BigDecimal> lisNotasNumeradas = new ArrayList<>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// posiciona no cursor inicial
			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				// ite.next() is called inside the block, so each execWithTX call handles exactly
				// one note; a missing note throws FinderException and stops the loop.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						BigDecimal nuNota = (BigDecimal) ite.next();
						PersistentLocalEntity cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
						DadosNotaNFE dadosNFE = new DadosNotaNFE();
						dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
						dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
						dadosNFE.setNumNota(cabVO.asInt("NUMNOTA"));
						dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE"));
						// Tipo de emissão zero: assume o do serviço do lote (SCAN, DPEC ou normal)
						if (cabVO.asInt("TPEMISNFE") == 0) {
							if ("SCAN".equals(informacoesLoteNfe.getStrUFServico())) {
								dadosNFE.setTpEmisNFE((cabVO.asInt("TPEMISNFE") == 0) ? 3 : cabVO.asInt("TPEMISNFE"));
							} else {
								if ("DPEC".equals(informacoesLoteNfe.getStrUFServico())) {
									dadosNFE.setTpEmisNFE((cabVO.asInt("TPEMISNFE") == 0) ? 4 : cabVO.asInt("TPEMISNFE"));
								} else {
									dadosNFE.setTpEmisNFE((cabVO.asInt("TPEMISNFE") == 0) ? 1 : cabVO.asInt("TPEMISNFE"));
								}
							}
						}
						numerarNotaNFE(cabVO, cabNotaEntity, dadosNFE);
						// registra a nota como numerada
						lisNotasNumeradas.add(nuNota);
					}
				});
			}
			// Replacing the selection with the numbered notes keeps their input order, which
			// buidMapChaveNFE and enviarLote then follow.
			informacoesLoteNfe.setLisNotasSelecionadas(lisNotasNumeradas);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva o erro no registro do acompanhamento da atividade para TGFACT.
	 * @param errosValidacaoBasica Map com os erros da validação básica. Chave = key = nunota. Conteúdo = value = erros.
	 * @throws Exception
	 */
	private void salvarTGFACT(final Map<BigDecimal, String> errosValidacaoBasica) throws Exception {
		// Inside one transaction, adds a warning and a follow-up row with the trimmed error text
		// for each note whose error is not null. A null or empty map opens no session.
		if (errosValidacaoBasica == null || errosValidacaoBasica.size() == 0) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Iterator<?> ite = errosValidacaoBasica.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
						if (entry.getValue() != null) {
							// Registra aviso no relatório do serviço
							relatorioServicosNfe.addAviso((BigDecimal) entry.getKey(), "Nota com erro de validação básica do XML. Ver Detalhes acompanhamento da Nota. Ignorada no lote. ");
							dadosAcompanhamentoNota((BigDecimal) entry.getKey(), ((String) entry.getValue()).trim());
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Seleciona as notas que podem ser enviadas no serviço ativo; DANFE de Segurança e DPEC
	 * fora do serviço SEFAZ geram aviso e ficam fora do lote.
	 * @throws Exception Lança possíveis exceções durante o processo.
	 */
	private void selecionaNotasServico() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		DynamicVO cabVO = null;
		PersistentLocalEntity entity = null;
		final Collection<BigDecimal> lisNotasEnvio = new ArrayList<>();
		// posiciona no cursor inicial
		Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		// recupera as notas
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();
			try {
				entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				cabVO = (DynamicVO) entity.getValueObject();
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes da confirmação.");
				continue;
			}
			// For example, a type 2 note while SCAN (3) is active is dropped with a warning, while
			// the same note under SEFAZ (1) stays in the lot.
			if (cabVO.asInt("TPEMISNFE") == 2 && (informacoesLoteNfe.getServicoAtivo() != 1)) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Danfe de Segurança só pode ser enviada se o serviço ativo for SEFAZ.");
				continue;
			} else {
				if (cabVO.asInt("TPEMISNFE") == 4 && (informacoesLoteNfe.getServicoAtivo() != 1)) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". DPEC só pode ser enviada se o serviço ativo for SEFAZ.");
					continue;
				}
			}
			lisNotasEnvio.add(nuNota);
		}
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasEnvio);
	}

	/**
	 * Preenche chave, XML da NFe, protocolo de autorização e nfeProc no arquivo da NFe.
	 * @param arquivoNfeVO
	 * @param strTagNfe
	 * @param chaveNFE
	 * @param strTagProtNfe
	 * @throws Exception
	 */
	private void setValoresArquivoNfe(DynamicVO arquivoNfeVO, String strTagNfe, String chaveNFE, String strTagProtNfe) throws Exception {
		// The key is always written. XML is written only when strTagNfe is not empty;
		// XMLPROTAUTNOT, and the XMLENVCLI built from it, are written only when strTagProtNfe is
		// not empty.
		arquivoNfeVO.setProperty("CHAVENFE", chaveNFE);

		if (!strTagNfe.equals("")) {
			arquivoNfeVO.setProperty("XML", strTagNfe.toCharArray());
		}
		// The nfeProc uses the XML already on the VO together with the new protocol, so the NF-e
		// part must have been stored earlier by enviarLote.
		if (!strTagProtNfe.equals("")) {
			arquivoNfeVO.setProperty("XMLPROTAUTNOT", strTagProtNfe.toCharArray());
			// Monta o XML de envio ao cliente com o protocolo de autorização.
			String strNfeProc = montaNfeProc((char[]) arquivoNfeVO.getProperty("XML"), (char[]) arquivoNfeVO.getProperty("XMLPROTAUTNOT"));
			if (!strNfeProc.equals("")) {
				arquivoNfeVO.setProperty("XMLENVCLI", strNfeProc.toCharArray());
			}
		}
	}

	/**
	 * Verifica validade da TOP da nota pendente de retorno.
	 * @return Retorna true para validado.
	 * @throws Exception Lança possíveis Exceções.
	 */
	private boolean validaTopPendenteRetorno() throws Exception {
		// Accepts the pending-return TOP only when the parameter is not 0, names an existing TOP,
		// ATUALEST is empty or N, and ATUALESTMP is 0. Each failure throws its own error, so the
		// method never returns false.
		boolean validaTop;
		validaTop = false;
		int paramTOPNFEPENRET = (((BigDecimal) (MGECoreParameter.getParameter("top.nfe.pendente.retorno"))).intValue());
		if (paramTOPNFEPENRET == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03036", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada."));
		}
		Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));
		if (topsEntity == null || topsEntity.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03037", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida."));
		} else {
			PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
			DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
			// ATUALEST empty or N both count as not updating stock; any other value is refused.
			if (!(StringUtils.getEmptyAsNull(topVO.asString("ATUALEST")) == null || topVO.asString("ATUALEST").equals("N"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03038", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque."));
			}
			if (topVO.asInt("ATUALESTMP") != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03039", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque de MP."));
			}
		}
		validaTop = true;
		return validaTop;
	}

	/**
	 * Valida os XMLs DPEC do lote através do SanNFE.
	 * @return
	 * 		Map com os erros de validação básica por número único da nota.
	 * 		null - caso o lote não tenha XMLs
	 * @throws Exception
	 * 		Lança possíveis Exceptions genéricas.
	 */
	private Map<BigDecimal, String> validacaoBasicaDPEC() throws Exception {
		// Validates each DPEC element through SanNFe in one transaction. It returns null when
		// xmlNotas, not xmlNotasDpec, is empty. A note with invalid XML is removed from
		// xmlNotasDpec and from the selection and marked V, and its error text, cut to 4000
		// characters, goes into the returned map.
		if (informacoesLoteNfe.getXmlNotas().isEmpty()) {
			return null;
		}
		JapeSession.SessionHandle hnd = null;
		Map<BigDecimal, String> errosValidacaoBasica = new HashMap<>();
		// lisNotasValidadas is the same collection as the selection, so the removals below change
		// the selection directly.
		Collection<BigDecimal> lisNotasValidadas = informacoesLoteNfe.getLisNotasSelecionadas();
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
						BigDecimal nuNota = (BigDecimal) entry.getKey();
						PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
						Element dpecEl = (Element) entry.getValue();
						// Coloca nota dpec no layout padrão do SEFAZ
						String strXmlDpec = montarXMLDpec(
								ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"),
								XMLUtils.elementToString(dpecEl, "UTF-8")
						);
						try {
							// Validação pelo SanNfe
							SanNFe.getInstance().validarDPEC(XMLUtils.buildDocumentFromString(strXmlDpec), buildParamSanNfe());

						} catch (Exception e) {
							if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
								String erros = analisaErros(e.getMessage());
								// Removing through the iterator drops the note from the DPEC map
								// itself, so gerarXMLNotasDpec and enviarDPEC no longer see it.
								iterator.remove();
								lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
								errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"), (erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros));
								cabVO.setProperty("STATUSNFE", "V");
								cabNotaEntity.setValueObject(cabVO);
							} else {
								throw e;
							}
						}
					}
				}
			});
			informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
		} finally {
			JapeSession.close(hnd);
		}
		return errosValidacaoBasica;
	}

	/**
	 * Validates each NF-e element through SanNFe in one transaction. A note with invalid XML is
	 * removed from xmlNotas and the selection and marked V, and its error, cut to 4000 characters,
	 * goes into the returned map. Any failure other than invalid XML is rethrown and ends the
	 * block.
	 */
	private Map<BigDecimal, String> validacaoBasicaSanNFE() throws Exception {
		if (informacoesLoteNfe.getXmlNotas().isEmpty()) {
			return null;
		}

		JapeSession.SessionHandle hnd = null;
		Map<BigDecimal, String> errosValidacaoBasica = new HashMap<>();
		Collection<BigDecimal> lisNotasValidadas = informacoesLoteNfe.getLisNotasSelecionadas();

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Iterator<?> iterator = informacoesLoteNfe.getXmlNotas().entrySet().iterator();
					while (iterator.hasNext()) {
						@SuppressWarnings("unchecked")
						Map.Entry<BigDecimal, Element> entry = (Map.Entry<BigDecimal, Element>) iterator.next();
						BigDecimal nuNota = entry.getKey();
						PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade()
								.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
						Element nfeEl = entry.getValue();
						String strXmNota = montarXMLNFE(
								ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "enviNFe"), "1",
								XMLUtils.elementToString(nfeEl, "UTF-8"));
						try {
							SanNFe.getInstance().validarNota(
									XMLUtils.buildDocumentFromString(strXmNota), buildParamSanNfe());
						} catch (Exception e) {
							// Only failures caused by InvalidXMLException count as validation
							// errors; the check walks the cause chain through
							// ExceptionIterator.isCausedBy.
							if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
								String erros = analisaErros(e.getMessage());
								iterator.remove();
								lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
								errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"),
										erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros);
								cabVO.setProperty("STATUSNFE", "V");
								cabNotaEntity.setValueObject((EntityVO) cabVO);
							} else {
								throw e;
							}
						}
					}
					// Setting the same collection again keeps the selection in step with the notes
					// left in xmlNotas.
					informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return errosValidacaoBasica;
	}

	/**
	 * Checks the lot company's CGC in this order: empty (CORE_E03040), not 14 characters
	 * (CORE_E03041), equal to ZEROS_CNPJ (CORE_E03042), then ValidadorCpfCnpj with typenumber 2
	 * (CORE_E03043).
	 */
	private void validacoesCNPJ() throws Exception {
		String ZEROS_CNPJ = StringUtils.stringZero("0", 14);
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });
		if (StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03040", new Exception("CNPJ da empresa emitente vazio!"));
		} else if (empVO.asString("CGC").length() != 14) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03041",
					new Exception("CNPJ da empresa emitente não possui 14 caracteres!"));
		} else if (empVO.asString("CGC").equals(ZEROS_CNPJ)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03042",
					new Exception("CNPJ da empresa emitente não pode ser igual a zero!"));
		}

		ValidadorCpfCnpj val = new ValidadorCpfCnpj();
		val.setNumber(empVO.asString("CGC"));
		val.setTypenumber(2);
		if (!val.isValid())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03043",
					new Exception("CNPJ da empresa emitente da nota está inválido! "));
	}

	/**
	 * Throws for a denied note (D) or any status other than A. When the note is more than 7 days
	 * past DTNEG, it returns false. Before that, when no protocol was supplied, it throws unless
	 * the mge.comercial.nfe.estados.cancelamento.168h parameter lists the state, in which case the
	 * note is added to a client event. Otherwise it returns true.
	 */
	private boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
		if ("D".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03044", new IllegalStateException(
					"Nota " + cancelCtx.cabVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada."));
		} else if (!"A".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03045", new IllegalStateException("Nota "
					+ cancelCtx.cabVO.asBigDecimal("NUNOTA") + " não está aprovada na SEFAZ, ela não pode ser cancelada."));
		}

		int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()),
				cancelCtx.cabVO.asTimestamp("DTNEG"));
		String ufOrigem = cancelCtx.cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF");

		// The day count comes from TimeUtils.getDifference between now and DTNEG. A difference of
		// 8 is above 7 and returns false, while 7 goes on to send the cancellation.
		if (qtdDiasNeg > 7) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento();

			if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {

				String paramEstadosCancelamento7dias = (String) MGECoreParameter
						.getParameter("mge.comercial.nfe.estados.cancelamento.168h");
				// indexOf tests whether the state code occurs anywhere in the parameter text, so a
				// list of state codes in any separator format matches.
				if (StringUtils.isEmpty(paramEstadosCancelamento7dias)
						|| paramEstadosCancelamento7dias.indexOf(ufOrigem) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03046",
							new Exception("Cancelamento de nota de NF-e só pode ser feito em até 7 dias da emissão da nota."));
				} else {
					Element nota = new Element("nota");
					XMLUtils.setAttibuteValue(nota, "nuNota", cancelCtx.cabVO.asBigDecimal("NUNOTA"));
					XMLUtils.setAttibuteValue(nota, "numeroNota", cancelCtx.cabVO.asBigDecimal("NUMNOTA"));

					// Notes over the limit from the same request are gathered under one
					// cancelamento element in the client event, one nota child per note.
					if (ServiceContext.getCurrent()
							.hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
						Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents()
								.get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
						cancelamento.addContent(nota);
					} else {
						Element cancelamento = new Element("cancelamento");
						cancelamento.addContent(nota);
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia",
								cancelamento);
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Holds one note's number, random code, key and emission type while XML is built and notes are
	 * numbered. Defaults are number 0, random code 0, an empty key and type 0. As an inner class,
	 * each instance is tied to a helper.
	 */
	public class DadosNotaNFE {
		private BigDecimal numAlteatorio = BigDecimalUtil.valueOf(0L);
		private String chaveNFE = "";
		private int numNota = 0;
		private int tpEmisNFE = 0;

		public DadosNotaNFE() {
		}

		public DadosNotaNFE(BigDecimal numAlteatorio, int numNota, String chaveNFE, int tpEmisNFE) {
			this.numAlteatorio = numAlteatorio;
			this.numNota = numNota;
			this.chaveNFE = chaveNFE;
			this.tpEmisNFE = tpEmisNFE;
		}

		public String getChaveNFE() {
			return chaveNFE;
		}

		public BigDecimal getNumAlteatorio() {
			return numAlteatorio;
		}

		public int getNumNota() {
			return numNota;
		}

		public int getTpEmisNFE() {
			return tpEmisNFE;
		}

		public void setChaveNFE(String chaveNFE) {
			this.chaveNFE = chaveNFE;
		}

		public void setNumAlteatorio(BigDecimal numAlteatorio) {
			this.numAlteatorio = numAlteatorio;
		}

		public void setNumNota(int numNota) {
			this.numNota = numNota;
		}

		public void setTpEmisNFE(int tpEmisNFE) {
			this.tpEmisNFE = tpEmisNFE;
		}
	}

	public static class InformacoesLoteNfe {
		/**
		 * Notes taking part in the current operation. Most steps replace this collection with the
		 * subset that passed them, so its contents depend on the steps already run.
		 */
		private Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<>();
		/**
		 * Access key to NUNOTA, built after numbering. Returns from the service are matched to
		 * notes through it.
		 */
		private Map<String, BigDecimal> notasPorChaveNfe = new HashMap<>();
		/**
		 * NF-e XML elements per NUNOTA from gerarMapXMLNota. Validation removes the invalid notes,
		 * and gerarXMLLote sends what remains.
		 */
		private Map<BigDecimal, Element> xmlNotas = new HashMap<>();
		/**
		 * DPEC XML elements per NUNOTA from gerarMapXMLDPEC. Validation removes the invalid notes,
		 * and enviarDPEC updates the notes that remain.
		 */
		private Map<BigDecimal, Element> xmlNotasDpec = new HashMap<>();

		/**
		 * Receipt number from enviarLote, or from the lot row, used as nRec by consReciNFe.
		 */
		private String numReceb = "";
		/**
		 * UF or service label sent as uf by buildParamSanNfe: the company's state, SCAN or DPEC.
		 * Empty means the company's state.
		 */
		private String strUFServico = "";
		/**
		 * Expected processing time returned by the lot send and forwarded to the receipt query. It
		 * defaults to 1 when missing.
		 */
		private String tMed = "";
		/**
		 * Starts true. Send steps set it to false when their service could not take the lot, which
		 * makes gerarLote try the next one.
		 */
		private boolean loteEnviado = true;
		/**
		 * -1 means no company has been chosen yet; the prepararInformacoes methods set it only
		 * while it is -1.
		 */
		private int codEmpLote = -1;
		/**
		 * -1 means no lot number yet; enviarLote takes one, or buscaProcessamentoLote reads it
		 * from the first note.
		 */
		private int nuLote = -1;
		/**
		 * Service code from buscaServicoAtivo: 0 none, 1 SEFAZ, 2 unavailable, 3 SCAN.
		 * selecionaNotasServico compares it with 1.
		 */
		private int servicoAtivo = 0;

		public int getCodEmpLote() {
			return codEmpLote;
		}

		public Collection<BigDecimal> getLisNotasSelecionadas() {
			return lisNotasSelecionadas;
		}

		public Map<String, BigDecimal> getNotasPorChaveNfe() {
			return notasPorChaveNfe;
		}

		public int getNuLote() {
			return nuLote;
		}

		public String getNumReceb() {
			return numReceb;
		}

		public int getServicoAtivo() {
			return servicoAtivo;
		}

		public String getStrUFServico() {
			return strUFServico;
		}

		public String getTMed() {
			return tMed;
		}

		public Map<BigDecimal, Element> getXmlNotas() {
			return xmlNotas;
		}

		public Map<BigDecimal, Element> getXmlNotasDpec() {
			return xmlNotasDpec;
		}

		public boolean isLoteEnviado() {
			return loteEnviado;
		}

		public void setCodEmpLote(int codEmpLote) {
			this.codEmpLote = codEmpLote;
		}

		public void setLisNotasSelecionadas(Collection<BigDecimal> lisNotasSelecionadas) {
			this.lisNotasSelecionadas = lisNotasSelecionadas;
		}

		public void setLoteEnviado(boolean loteEnviado) {
			this.loteEnviado = loteEnviado;
		}

		public void setNotasPorChaveNfe(Map<String, BigDecimal> notasPorChaveNfe) {
			this.notasPorChaveNfe = notasPorChaveNfe;
		}

		public void setNuLote(int nuLote) {
			this.nuLote = nuLote;
		}

		public void setNumReceb(String numReceb) {
			this.numReceb = numReceb;
		}

		public void setServicoAtivo(int servicoAtivo) {
			this.servicoAtivo = servicoAtivo;
		}

		public void setStrUFServico(String strUFServico) {
			this.strUFServico = strUFServico;
		}

		public void setTMed(String med) {
			tMed = med;
		}

		public void setXmlNotas(Map<BigDecimal, Element> xmlNotasEnvio) {
			xmlNotas = xmlNotasEnvio;
		}

		public void setXmlNotasDpec(Map<BigDecimal, Element> xmlNotasDpec) {
			this.xmlNotasDpec = xmlNotasDpec;
		}
	}

	/**
	 * Request for gerarInutilizacaoDeNumeracaoNFE. nuIni and nuFin bound the range inclusively,
	 * and serieNota and modelo are text passed through stringZero as needed. The fields are
	 * package-private and filled through the setters.
	 */
	public static class InutilizaNFE {
		BigDecimal codEmp;

		BigDecimal nuFin;

		BigDecimal nuIni;

		String justificativa;

		String modelo;

		String serieNota;

		Timestamp dataMov;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public Timestamp getDataMov() {
			return dataMov;
		}

		public String getJustificativa() {
			return justificativa;
		}

		public String getModelo() {
			return modelo;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public BigDecimal getNuIni() {
			return nuIni;
		}

		public String getSerieNota() {
			return serieNota;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setDataMov(Timestamp dataMov) {
			this.dataMov = dataMov;
		}

		public void setJustificativa(String justificativa) {
			this.justificativa = justificativa;
		}

		public void setModelo(String modelo) {
			this.modelo = modelo;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public void setNuIni(BigDecimal nuIni) {
			this.nuIni = nuIni;
		}

		public void setSerieNota(String serieNota) {
			this.serieNota = serieNota;
		}
	}

	/**
	 * Outcome of gerarCancelamentoDeNFE, which assigns the fields directly: the protocol and time
	 * when cancellation is confirmed, the final status code, and the report holding the warnings
	 * and the result block.
	 */
	public static class ResultadoCancelamentoNFe {
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServNFe;
		private String nroProtocolo;
		private Timestamp dhRecbtoNota;
		private int statusServ;

		public Timestamp getDhRecbtoNota() {
			return dhRecbtoNota;
		}

		public String getNroProtocolo() {
			return nroProtocolo;
		}

		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServNFe() {
			return relatorioServNFe;
		}

		public int getStatusServ() {
			return statusServ;
		}

		public void setRelatorioServNFe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServNFe) {
			this.relatorioServNFe = relatorioServNFe;
		}

		public void setNroProtocolo(String nroProtocolo) {
			this.nroProtocolo = nroProtocolo;
		}

		public void setDhRecbtoNota(Timestamp dhRecbtoNota) {
			this.dhRecbtoNota = dhRecbtoNota;
		}

		public void setStatusServ(int statusServ) {
			this.statusServ = statusServ;
		}
	}
}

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

/**
 * Holds one lot's company and service UF plus a report of warnings. Each service call overwrites
 * that state, so an instance serves one request at a time.
 */
public class ServicosNFeHelper
{
	private static final boolean VERSAO_OBSOLETA = true;
	public static final int CANCELAMENTO_HOMOLOGADO = 101;
	public static final int CANCELAMENTO_JA_EXECUTADO = 218;
	
	private static final int SERIE_INI_SCAN = 900;
	private static final int SERIE_FIN_SCAN = 999;
	private static final String CHAVENFE_IGUAL_ZERO = StringUtils.stringZero("0", 44);    
	private static final String XML_EXTENSION = ".xml";
	private static final String ZIP_EXTENSION = ".zip";

	private DateFormat anoFormat = new SimpleDateFormat("yy");
	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM");

	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	private int contadorServicos = 0;
	
	public ServicosNFeHelper()
	{
		informacoesLoteNfe = new InformacoesLoteNfe();
		relatorioServicosNfe = new ServicosNFeHelper2.RelatorioServicosNfe();
	}
	
		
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
		informacoesLoteNfe.setStrUFServico("DPEC");
		// Validation failures add a warning to the report and return null instead of throwing, so
		// callers must handle a null result.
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
		int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		// Series 900 through 999 count as SCAN series. For example, 899 and 1000 pass, while 900
		// and 999 are rejected.
		boolean ehSerieOrigSCAN = ((serieNota >= SERIE_INI_SCAN) && (serieNota <= SERIE_FIN_SCAN));
		if (ehSerieOrigSCAN) {
			relatorioServicosNfe.addAviso(nuNota, "Série da nota não pode ser maior ou igual a 900.");
			return null;
		}
		// The first check accepts a chave or NUMREGDPEC, but the chave is still required here, so
		// a note with only NUMREGDPEC stops at this point.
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
			String versionID = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
			// If the version parameter is empty, "1.0" is reported as verAplic.
			if (versionID == null)
				versionID = "1.0";
			verAplicEl.addContent(ComercialNFEUtils.modificaStrVersao(versionID));			
			consDPECEl.addContent(verAplicEl);            
			// When both are present, nRegDPEC is sent and chNFe is left out of the request.
			if (StringUtils.getEmptyAsNull(NUMREGDPEC) != null){
				Element NUMREGDPECEl = new Element("nRegDPEC", Constants.NAMESPACE);
				NUMREGDPECEl.addContent(NUMREGDPEC);
				consDPECEl.addContent(NUMREGDPECEl);
			} else {
				Element chNFeEl = new Element("chNFe", Constants.NAMESPACE);
				chNFeEl.addContent(chaveNFE);
				consDPECEl.addContent(chNFeEl);
			}
			String consDpec = XMLUtils.elementToString(consDPECEl, "UTF-8");
			consDpec = ComercialNFEUtils.retiraQuebraLinha(consDpec);
			// The limit applies after line breaks are removed. A request over 500000 characters is
			// never sent.
			if (consDpec.length() > 500000){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02979", new Exception("XML gerado do cabeçalho do serviço está muito grande. O tamanho máximo permitido é de 500000 caracteres."));
			}						
			nfeServiceReturn = SanNFe.getInstance().sceConsultaDPEC(XMLUtils.buildDocumentFromString(consDpec), buildParamSanNfe());
			montaRetornoConsultaDpec(nfeServiceReturn, "consultaDPEC");			
		} catch (InternetNotConnectedException ince){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02977", new Exception("Não foi possível obter conexão com a internet"));
		} catch (InvalidXMLException ixmle){
			// Only messages containing "cvc-" (schema validation errors) are rewrapped with a
			// registry code and the original cause. Other XML errors are rethrown unchanged.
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
		// Notes that fail validarNotaNFe are looked up among cancelled notes. Only the first
		// NotaCancelada row for the NUNOTA is used.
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
		// Covers a valid note without a chave and a note found neither as a valid NFe nor as a
		// cancelled one.
		if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não tem chavenfe.");
			return null;
		}
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		// TPEMISNFE 3 routes the service to "SCAN". Any other value uses the company's state.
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
	
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception
	{
		// A zero number or a note that is not a valid NFe returns without a call or a warning.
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
			// Unlike the other queries, a missing note here raises CORE_E02983.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02983", new Exception("Servico: consultarStatusDoServico. Nota " + nuNota + " não encontrada na base!"));
		}				
		// CODEMP must be stored first because the company lookup reads it back from the lot info.
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		if (cabVO.asInt("TPEMISNFE") == 3){
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		NFeServiceReturn nfeServiceReturn = null;
		try {
			nfeServiceReturn = SanNFe.getInstance().nfeStatusServicoNF(XMLUtils.buildDocumentFromString(montaCabServico("consStatServ", empVO)), buildParamSanNfe());
			// The reply is processed only when the service returns one.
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
	
	public void desmarcarDanfeSeguranca() throws Exception
	{
		// An empty selection returns before a session is opened.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// All updates in the loop run inside a single execWithTX block.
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
						// STATUSNFE is matched by indexOf, so any status that appears within
						// "D-A-E-P" (such as D or A) excludes the note. Only notes with TPEMISNFE
						// 2 and a series outside 900–999 are cleared.
						if (((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) 
								|| (cabVO.asInt("TPEMISNFE") != 2) || (!ehSerieOrigSEFAZ)){
							continue;
						}
						// Clearing TPEMISNFE, with the change time and the logged user stamped, is
						// the only change written to each note.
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
			// One transaction covers every selected note. Changes are committed only after the
			// whole loop, and any exception rolls all of them back before it is rethrown.
			tx = hnd.beginTransaction();
			for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
				BigDecimal nuNota = (BigDecimal)ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });	
				} catch (FinderException e1) {
					// Notes that no longer exist are skipped, and the rest of the batch continues.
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
				// Same filter as desmarcarDanfeSeguranca, but S is also excluded and only
				// TPEMISNFE 4 (DPEC) notes are cleared.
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
			// The context transaction is cleared before the session is closed, on both success and
			// failure.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}		
	}	
}

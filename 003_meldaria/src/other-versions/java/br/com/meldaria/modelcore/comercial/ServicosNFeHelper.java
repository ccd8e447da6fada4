/*
 * Drives the NF-e web services for sales notes: service and note status queries, DPEC queries, lot
 * sending and result retrieval, cancellation, number voiding, contingency through SCAN and DPEC,
 * DANFE and boleto printing, and XML e-mail. Most methods read and replace the shared
 * InformacoesLoteNfe state: the selected notes, company, service UF, XML maps, key map, lot number
 * and receipt. Calls therefore follow an order: prepare selection and company, filter notes, build
 * XML, validate, number, map keys, send, then query processing. Requests are built as JDOM
 * elements, serialized, size-checked and passed with company parameters to the SanNFe client.
 * Replies update CabecalhoNota rows through the entity facade and add rows and warnings to the
 * shared report.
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

/**
 * Chamadas aos servicos da NF-e: consulta de status, consulta de notas e de
 * registros DPEC, e limpeza das marcacoes de emissao nas notas.
 */
public class ServicosNFeHelper {
	private static final boolean VERSAO_OBSOLETA = true;

	/**
	 * Same value gerarCancelamentoDeNFE compares cStat against when it stores the cancellation
	 * protocol and receipt time in the result.
	 */
	public static final int CANCELAMENTO_HOMOLOGADO = 101;

	// 218 Rejeicao: Nota Fiscal ja esta cancelada
	public static final int CANCELAMENTO_JA_EXECUTADO = 218;

	/**
	 * Inclusive lower bound of the series range treated as SCAN. Series 900 to 999 go to SCAN and
	 * any other series goes to the SEFAZ of the company's UF. Several methods repeat the literals
	 * 900 and 999 instead of these constants, so a change to the range must touch both.
	 */
	private static final int SERIE_INI_SCAN = 900;

	/**
	 * Inclusive upper bound of the SCAN series range; see SERIE_INI_SCAN.
	 */
	private static final int SERIE_FIN_SCAN = 999;

	/**
	 * Forty-four zero characters, the width of an access key. buscaProcessamentoLote treats a
	 * protNFe whose chNFe equals this value as belonging to no note.
	 */
	private static final String CHAVENFE_IGUAL_ZERO = StringUtils.stringZero("0", 44);

	private static final String XML_EXTENSION = ".xml";

	private static final String ZIP_EXTENSION = ".zip";

	/**
	 * Gives the two-digit year of the movement date for the ano tag of the number-voiding request.
	 */
	private DateFormat anoFormat = new SimpleDateFormat("yy");

	/**
	 * Gives the year and month of DTNEG for the access key that gerarChaveNFE builds.
	 */
	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM");

	/**
	 * Per-run state that nearly every method reads or replaces: selected notes, XML maps, key map,
	 * company, lot number, receipt and the service/UF in use. prepararInformacoesNfe(Collection)
	 * replaces it with a fresh instance.
	 */
	private InformacoesLoteNfe informacoesLoteNfe;
	/**
	 * Collects warnings and service results for the caller. Callers read it through
	 * getRelatorioServicosNfe, and cancellation results carry the same object.
	 */
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
	/**
	 * Sequence number given to each block of service results that montaRetornoConsulta and
	 * montaRetornoConsultaDpec add to the report. It only grows for the life of this helper.
	 */
	private int contadorServicos = 0;

	/**
	 * Starts with empty lot state (company and lot -1, loteEnviado true) and an empty report.
	 * Callers fill the selection and company through prepararInformacoesNfe or
	 * getInformacoesLoteNfe before running a service.
	 */
	public ServicosNFeHelper() {
		informacoesLoteNfe = new InformacoesLoteNfe();
		relatorioServicosNfe = new ServicosNFeHelper2.RelatorioServicosNfe();
	}

	/**
	 * Consulta o registro DPEC da nota
	 *
	 * @throws Exception
	 */
	public Element consultaDPEC(BigDecimal nuNota) throws Exception {
		// Validates the note, builds a consDPEC request and returns the root element of the reply.
		// Each validation failure adds a warning to the report and returns null instead of
		// throwing. The company and the service value 'DPEC' are stored in informacoesLoteNfe so
		// that buildParamSanNfe sends them with the request.
		NFeServiceReturn nfeServiceReturn = null;
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });
		} catch (FinderException e) {
		}

		String chaveNFE = cabVO.asString("CHAVENFE");
		String NUMREGDPEC = cabVO.asString("NUMREGDPEC");
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		// Set before validation so the parameters built later point the call at the DPEC service
		// rather than at a state SEFAZ.
		informacoesLoteNfe.setStrUFServico("DPEC");

		// Validacoes:
		if (StringUtils.getEmptyAsNull(chaveNFE) == null
				&& StringUtils.getEmptyAsNull(cabVO.asString("NUMREGDPEC")) == null) {
			relatorioServicosNfe.addAviso(nuNota, "Nota deve possuir a Chave da NFE ou o número do registro da DPEC.");
			return null;
		}

		// Only notes whose emission type is 4 (DPEC) can be consulted here; any other type gets a
		// warning and null.
		if (cabVO.asInt("TPEMISNFE") != 4) {
			relatorioServicosNfe.addAviso(nuNota, "Emissão NFe não está como DPEC.");
			return null;
		}

		// Nota deve ser uma NFe valida.
		if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			relatorioServicosNfe.addAviso(nuNota, "Serviço de 'consultaDPEC' não pode ser usado por essa nota.");
			return null;
		}

		int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		// True for series 900 through 999 inclusive. Example: series '901' gives true and the note
		// is refused; series '1' gives false and the query goes on.
		boolean ehSerieOrigSCAN = serieNota >= SERIE_INI_SCAN && serieNota <= SERIE_FIN_SCAN;

		// Série da nota não pode ser maior ou igual a 900
		if (ehSerieOrigSCAN) {
			relatorioServicosNfe.addAviso(nuNota, "Série da nota não pode ser maior ou igual a 900.");
			return null;
		}

		// Reached with an empty key only when NUMREGDPEC is present, because the first check
		// already returned when both were missing; such a note is still refused here.
		if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não tem chavenfe.");
			return null;
		}

		// Dados da empresa
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		try {

			Element consDPECEl = new Element("consDPEC", Constants.NAMESPACE);
			// Atributo versao
			String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "consDPEC");
			// The layout version comes from the company configuration for this service name, so it
			// can differ between companies.
			consDPECEl.setAttribute("versao", versao);

			// Elemento tpAmb
			Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
			// tpAmb carries the company's NF-e environment code from its financial settings. Every
			// request built in this helper sends the same value.
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			consDPECEl.addContent(tpAmbElem);

			// Elemento verAplic
			Element verAplicEl = new Element("verAplic", Constants.NAMESPACE);
			// Falls back to '1.0' when the core version parameter is empty or missing;
			// modificaStrVersao then formats the value for verAplic.
			String versionID = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
			if (versionID == null) {
				versionID = "1.0";
			}

			verAplicEl.addContent(ComercialNFEUtils.modificaStrVersao(versionID));
			consDPECEl.addContent(verAplicEl);

			// nRegDPEC
			if (StringUtils.getEmptyAsNull(NUMREGDPEC) != null) {
				// When a DPEC registration number exists it is sent instead of the access key, so
				// only one of the two identifiers goes into the request.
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
			// After line breaks are removed, the serialized request must not exceed 500000
			// characters. Every send in this helper checks the same limit.
			if (consDpec.length() > 500000) {
				throw new Exception("XML gerado do cabeçalho do serviço está muito grande. "
						+ "O tamanho máximo permitido é de 500000 caracteres.");
			}
			
			// Envia o pedido:
			nfeServiceReturn = SanNFe.getInstance().sceConsultaDPEC(XMLUtils.buildDocumentFromString(consDpec), buildParamSanNfe());
			// Adds the reply rows to the report. The DPEC formatter walks retDPEC, infDPECReg,
			// envDPEC, infDPEC and resNFe in the reply.
			montaRetornoConsultaDpec(nfeServiceReturn, "consultaDPEC");

		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			// Client validation messages use a _CRLF_ marker. analisaErros turns it into line
			// breaks. Schema messages (those containing 'cvc-') are rethrown as a plain Exception
			// with the readable text and the original cause; other XML errors are rethrown
			// unchanged. The same handling repeats in the other service methods.
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				// So mudamos o erro, a causa e mantida.
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}

		return nfeServiceReturn.getElement();
	}

	/**
	 * Consulta a situacao da nota na SEFAZ
	 * 
	 * @throws Exception
	 */
	public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception {
		// Looks up the note as a header. If the note is not an active NF-e but is listed as
		// cancelled, its key, emission type and company come from its NotaCancelada record
		// instead. A missing key adds a warning and returns null; otherwise the method returns the
		// root element of the consSitNFe reply.
		PersistentLocalEntity cabNotaEntity = null;
		NFeServiceReturn nfeServiceReturn = null;
		try {
			cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e) {
		}

		DynamicVO cabVO = null;
		DynamicVO canNotaVO = null;
		PersistentLocalEntity canNotaEntity = null;
		String chaveNFE = null;
		int tpEmisNfe = 0;

		// validarNotaNFe is checked before the cancelled-note lookup, so an active header wins
		// when both could apply.
		if (ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			cabVO = (DynamicVO) cabNotaEntity.getValueObject();

			chaveNFE = cabVO.asString("CHAVENFE");
			tpEmisNfe = cabVO.asInt("TPEMISNFE");
			informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		} else if (ComercialNFEUtils.verificarNFeCancelada(nuNota.intValue())) {
			Collection<?> canceladasEntity = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));
			// Only the first NotaCancelada row for the note is used.
			if (canceladasEntity != null && !canceladasEntity.isEmpty()) {
				canNotaEntity = (PersistentLocalEntity) canceladasEntity.iterator().next();
				canNotaVO = (DynamicVO) canNotaEntity.getValueObject();
				canNotaVO = (DynamicVO) canNotaEntity.getValueObject();
				chaveNFE = canNotaVO.asString("CHAVENFE");
				tpEmisNfe = canNotaVO.asInt("TPEMISNFE");
				informacoesLoteNfe.setCodEmpLote(canNotaVO.asInt("CODEMP"));
			}
		}
		// Validacoes gerais:
		if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não tem chavenfe.");
			return null;
		}

		// Dados da empresa
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		// Emission type 3 sends the query to SCAN; every other type uses the UF of the company's
		// city.
		if (tpEmisNfe == 3) {
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}

		try {

			// Built by hand rather than through montaCabServico because this request must carry
			// the chNFe tag with the note's key.
			Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
			// Atributo versao
			String versao = ComercialNFEUtils.getVersaoLayout(
					informacoesLoteNfe.getCodEmpLote(), "consSitNFe");
			cabServicoEl.setAttribute("versao", versao);

			// Elemento tpAmb
			Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			cabServicoEl.addContent(tpAmbElem);

			// Elemento xServ
			Element xServEl = new Element("xServ", Constants.NAMESPACE);
			xServEl.addContent("CONSULTAR");
			cabServicoEl.addContent(xServEl);

			// chNFe
			Element chNFeEl = new Element("chNFe", Constants.NAMESPACE);
			chNFeEl.addContent(chaveNFE);
			cabServicoEl.addContent(chNFeEl);

			String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
			cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
			if (cabServico.length() > 500000) {
				throw new Exception("XML gerado do cabeçalho do serviço está muito grande. "
						+ "O tamanho máximo permitido é de 500000 caracteres.");
			}
			// Envia o pedido:
			nfeServiceReturn = SanNFe.getInstance().nfeConsultaNF(XMLUtils.buildDocumentFromString(cabServico), buildParamSanNfe());
			// montaRetornoConsulta prefers infProt when it is present, so the report shows the
			// protocol, key and receipt time of the queried note.
			montaRetornoConsulta(nfeServiceReturn, "consultarStatusDaNota");

		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				// So mudamos o erro, a causa e mantida.
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}

		// gerarCancelamentoDeNFE reads infProt from this element when a cancellation reply comes
		// back with 218.
		return nfeServiceReturn.getElement();
	}

	/**
	 * Asks whether the NF-e service for the note's company is running. The note only picks the
	 * company and the target: SCAN for emission type 3, otherwise the company UF. Note 0 and
	 * non-NF-e notes return silently. The reply goes to the report; nothing is returned, and a
	 * null reply is ignored.
	 */
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
		
		// Nao executa para nota 0 nem para nota que nao seja NFe valida
		if (nuNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			return; 
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = null; 
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });
		} catch (FinderException e) {
			throw new Exception("Servico: consultarStatusDoServico. Nota " + nuNota + " não encontrada na base!");
		}
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		
		// Dados da empresa
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"Empresa", new Object[]{BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		if (cabVO.asInt("TPEMISNFE") == 3) {
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		
		NFeServiceReturn nfeServiceReturn = null;
		try {
			// The consStatServ header carries versao, tpAmb, cUF and xServ 'STATUS', built by
			// montaCabServico from the company record.
			nfeServiceReturn = SanNFe.getInstance().nfeStatusServicoNF(
					XMLUtils.buildDocumentFromString(montaCabServico("consStatServ", empVO)), buildParamSanNfe());
			
			if (nfeServiceReturn != null) {
				montaRetornoConsulta(nfeServiceReturn, "consultarStatusDoServico");
				return;
			}
			

		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				// So mudamos o erro, a causa e mantida.
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Clears the DANFE de segurança mark (TPEMISNFE 2 back to null) on the selected notes, all in
	 * one transaction run through execWithTX. A FinderException from the header lookup is not
	 * caught inside the block.
	 */
	public void desmarcarDanfeSeguranca() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity cabNotaEntity = null;
					Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
					while (ite.hasNext()) {
						BigDecimal nuNota = (BigDecimal) ite.next();
						cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
							continue;
						}

						int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
						// True outside 900-999. Only SEFAZ-series notes are unmarked; SCAN-series
						// notes keep their type.
						boolean ehSerieOrigSEFAZ = serieNota < SERIE_INI_SCAN || serieNota > SERIE_FIN_SCAN;

						// Skips notes whose status is D, A, E or P, and any note not marked with
						// emission type 2. Example: status null with TPEMISNFE 2 passes; status
						// 'A' is skipped whatever its type.
						if ((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)
								|| cabVO.asInt("TPEMISNFE") != 2) {
							continue;
						}

						if (ehSerieOrigSEFAZ) {
							cabVO.setProperty("TPEMISNFE", null);
							// DTALTER and CODUSU record when and by whom the mark changed.
							// usuario_logado must be present in the session context or the call
							// throws.
							cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
							cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
							cabNotaEntity.setValueObject((EntityVO) cabVO);
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Same as desmarcarDanfeSeguranca but for DPEC marks (TPEMISNFE 4). It uses an explicit
	 * transaction that is rolled back on any failure, and status S also blocks the change. Notes
	 * missing from the database are skipped.
	 */
	public void desmarcarDpec() throws Exception {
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

				// Note 0 and notes that are not NF-e are left untouched.
				if (nuNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
					continue;
				}
				int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
				boolean ehSerieOrigSEFAZ = serieNota < SERIE_INI_SCAN || serieNota > SERIE_FIN_SCAN;

				if ((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE")) > -1)
						|| cabVO.asInt("TPEMISNFE") != 4) {
					continue;
				}
				if (ehSerieOrigSEFAZ) {
					cabVO.setProperty("TPEMISNFE", null);
					cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
					cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
					cabNotaEntity.setValueObject((EntityVO) cabVO);
				}
			}
			// All notes commit together, so a failure on one note rolls back the changes to every
			// note in the selection.
			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			// Clears the transaction bound to the session context before closing the session, in
			// every outcome.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gerar cancelamento de nota fiscal eletronicas
	 * 
	 * @throws Exception Erros diversos podem ocorrer
	 */
	public void gerarCancelamentoDeNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
		// Returns without error when validarCancelamentoNFE returns false (note older than seven
		// days), leaving cancelCtx.resultadoCancelNFe unset. Denied or unapproved notes throw
		// inside that check.
		if (!validarCancelamentoNFE(cancelCtx)) {
			return;
		}

		// Filled from the reply and handed back through cancelCtx only when the reply contains
		// infCanc.
		ResultadoCancelamentoNFe resultCanNFe = new ResultadoCancelamentoNFe();

		/** Verifica se a nota já foi cancelada (TGFNCA) e registra aviso */
		Collection<DynamicVO> notasCanceladas = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?",
						new Object[] { cancelCtx.cabVO.asBigDecimal("NUNOTA") }));

		boolean jaFoiCancelada = false;

		// A NotaCancelada row with a cancellation protocol only adds a warning. The request is
		// still sent, so the service answer decides the result.
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				jaFoiCancelada = true;
			}
		}

		if (jaFoiCancelada) {
			relatorioServicosNfe.addAviso(cancelCtx.cabVO.asBigDecimal("NUNOTA"), "Nota já está cancelada.");
		}

		/** Obtem os dados necessários para montar o xml do cancelamento */
		String chaveNFE = cancelCtx.cabVO.asString("CHAVENFE").trim();
		// CHAVENFE and NUMPROTOC must be non-null here, because both are trimmed.
		String numProtocNFE = cancelCtx.cabVO.asString("NUMPROTOC").trim();		
	
		int serieNota = ComercialNFEUtils.getSerieValidada(cancelCtx.cabVO.asString("SERIENOTA"),"");
		// True for series outside 900-999. Example: series '900' is false and routes the
		// cancellation to SCAN.
		boolean booSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;

		DynamicVO empVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { cancelCtx.cabVO.asBigDecimal("CODEMP") });

		/**
		 * Define o WebService de acordo com SERIENOTA: séries 900-999 usam o SCAN,
		 * as demais usam a SEFAZ da UF da empresa.
		 */
		if (booSerieOrigSEFAZ) {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		} else {
			informacoesLoteNfe.setStrUFServico("SCAN");
		}

		NFeServiceReturn nfeServiceReturn = null;

		try {
			/** Inicia montagem do node do serviço */
			Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);

			String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "cancNFe");
			cabServicoEl.setAttribute("versao", versao);

			/** Inicia montagem do node da nota */
			Element infCanc = new Element("infCanc");
			// The Id attribute is 'ID' followed by the access key. The inner elements are created
			// without a namespace and get it through the string rewrite below.
			infCanc.setAttribute("Id", new StringBuilder("ID").append(chaveNFE).toString());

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

			/** Fim da montagem dos nodes */
			cabServicoEl.addContent(infCanc);
			String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
			// Elements created without a namespace serialize with xmlns=""; this rewrite gives
			// infCanc the NF-e namespace so its children inherit it. ajustaCaracteres and
			// retiraQuebraLinha then normalize the text before the size check.
			cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infCanc xmlns=\"\"",
					"<infCanc xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
			cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
			cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);

			if (cabServico.length() > 500000) {
				throw new Exception(
						"XML gerado do cabeçalho do serviço está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
			}

			nfeServiceReturn = SanNFe.getInstance().nfeCancelamentoNF(XMLUtils.buildDocumentFromString(cabServico),
					buildParamSanNfe());

			// If the reply has no infCanc, nothing is recorded, the report is not updated and
			// cancelCtx keeps no result.
			Element infCancEl = nfeServiceReturn.getElement().getChild("infCanc", Constants.NAMESPACE);

			if (infCancEl != null) {
				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
				// Integer.valueOf throws on a non-numeric cStat, and that exception leaves through
				// the generic catch.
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

				/**
				 * Se cStat for igual a 218, a nota já está cancelada, portanto consulta o
				 * status da nota para obter o protocolo e a data de recebimento
				 */
				if (cStat == 101) { // retorno fornecido para gravação do protocolo.
					// On 101 the protocol and receipt time from infCanc are kept. They stay empty
					// or null when the reply lacks those tags.
					resultCanNFe.nroProtocolo = nProt;
					resultCanNFe.dhRecbtoNota = dhRecbtoNota;
				} else if (cStat == 218) { // 218 = NF-e já está cancelada
					// On 218 the status query supplies the existing cancellation protocol. The
					// result keeps that protocol only when the query's cStat is 101, while
					// statusServ ends up holding the query's cStat. Example: cancel reply 218 and
					// query cStat 101 store the protocol and statusServ 101.
					Element infProtEl = consultarStatusDaNota(cancelCtx.cabVO.asBigDecimal("NUNOTA"))
							.getChild("infProt", Constants.NAMESPACE);
					cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());

					dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);

					nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
					nProt = nProtEl.getText();

					if (cStat == 101) { // 101 = Cancelamento de NF-e homologado.
						resultCanNFe.nroProtocolo = nProt;
						resultCanNFe.dhRecbtoNota = dhRecbtoNota;
					}
				}

				/** Seta status de retorno SEFAZ */
				resultCanNFe.statusServ = cStat;

				// The report gets the cancellation reply, not the status query. The result shares
				// the helper's report object, so the caller also sees every warning added before.
				montaRetornoConsulta(nfeServiceReturn, "gerarCancelamentoDeNFE");
				resultCanNFe.relatorioServNFe = relatorioServicosNfe;
				cancelCtx.resultadoCancelNFe = resultCanNFe;
			}
		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());

				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Metodo responsável pela geração e envio do XML de contingência (DPEC) das
	 * notas selecionadas.
	 */
	public void gerarDPEC(boolean onlyDpec) throws Exception {
		// Verifica a existencia de notas.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		// Runs the standalone DPEC flow: builds the regular and DPEC XML for the selection,
		// validates both, writes failures to the notes' history, numbers the remaining notes and
		// sends them with enviarDPEC. The company is looked up through codEmpLote, which
		// prepararInformacoesNfe must have set.
		DynamicVO empVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { informacoesLoteNfe.getCodEmpLote() });
		informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));

		// Both map builders also shrink the selection to the notes that got XML. gerarMapXMLDPEC
		// runs second and works on the already reduced list.
		informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
		informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());

		Map<BigDecimal, String> errosValidacaoBasica;
		// Basic NF-e validation runs while strUFServico still holds the company UF. The DPEC
		// validation after it needs the value 'DPEC'.
		errosValidacaoBasica = validacaoBasicaSanNFE();

		/** Validação basica */
		informacoesLoteNfe.setStrUFServico("DPEC");// UF de serviço usada na validação do DPEC
		Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();

		if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
			salvarTGFACT(errosValidacaoBasica);
		}

		if (errosValidacaoDPEC != null && !errosValidacaoDPEC.isEmpty()) {
			salvarTGFACT(errosValidacaoDPEC);
		}

		// Both validations have already removed failing notes from the selection, so only notes
		// that passed get a number and key.
		numerarNotasValidadas();// Deve sempre ser executado após a validação básica

		// The key map is rebuilt after numbering because numerarNotaNFE may have written new
		// CHAVENFE values.
		informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
		// With onlyDpec true, enviarDPEC propagates client exceptions instead of only flagging the
		// lot as not sent.
		enviarDPEC(onlyDpec);
	}

	/**
	 * Gerar solicitação de inutilização de numeração das notas fiscais eletronicas
	 * 
	 * @throws Exception Erros diversos podem ocorrer
	 */
	public void gerarInutilizacaoDeNumeracaoNFE(InutilizaNFE inutilizacaoNFE) throws Exception {
		// Requests the voiding of a number range. It first checks that no number in the range is
		// already voided for the same company, series, date and model. It then sends inutNFe and,
		// on cStat 102, stores one InutilizacaoNFE row per number in the returned range.
		int serieNota = ComercialNFEUtils.getSerieValidada(inutilizacaoNFE.getSerieNota(),"");
		boolean booSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;

		/** Verifica se o intervalo ja foi inutilizado */
		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?",
				new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(),
						inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> notas = dwfEntityFacade.findByDynamicFinder(finder);
		// Any existing row in the range stops the request before the service is contacted.
		if (!notas.isEmpty()) {
			throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");
		}

		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { inutilizacaoNFE.getCodEmp() });

		/**
		 * Define o WebService de acordo com SERIENOTA: séries 900-999 usam o SCAN,
		 * as demais usam a SEFAZ da UF da empresa.
		 */
		if (booSerieOrigSEFAZ) {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		} else {
			informacoesLoteNfe.setStrUFServico("SCAN");
		}

		/** Obtem os dados necessários para montar o xml da inutilização */
		String chaveNFE = StringUtils.stringZero(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2)
				+ empVO.asString("CGC") + StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2)
				+ StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3)
				+ StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9)
				+ StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9);

		/** Inicia montagem do node do serviço */
		Element cabServicoEl = new Element("inutNFe", Constants.NAMESPACE);

		String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "inutNFe");
		cabServicoEl.setAttribute("versao", versao);

		/** Inicia montagem do node da nota */
		Element infInut = new Element("infInut");
		// The Id is 'ID' plus the UF IBGE code (2 digits), CNPJ, model (2), series (3), first
		// number (9) and last number (9). Example: UF code 12, a 14-digit CNPJ, model 55, series
		// '1' and range 10 to 20 give '12' + CNPJ + '55' + '001' + '000000010' + '000000020', 39
		// characters after 'ID'.
		infInut.setAttribute("Id", new StringBuilder("ID").append(chaveNFE).toString());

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
		// anoFormat writes the two-digit year of the movement date.
		anoElem.addContent(anoFormat.format(inutilizacaoNFE.getDataMov()));
		infInut.addContent(anoElem);

		Element cnpjElem = new Element("CNPJ");
		cnpjElem.addContent(empVO.asString("CGC"));
		infInut.addContent(cnpjElem);

		Element modElem = new Element("mod");
		modElem.addContent(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		infInut.addContent(modElem);

		Element serieElem = new Element("serie");
		// The series tag carries the series exactly as given, while the Id uses its three-digit
		// padded form.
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

		/** Fim da montagem dos nodes */
		cabServicoEl.addContent(infInut);
		String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");

		// Same namespace rewrite as in the cancellation: the unqualified infInut gets the NF-e
		// namespace.
		cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infInut xmlns=\"\"",
				"<infInut xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
		cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
		cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);

		if (cabServico.length() > 500000) {
			throw new Exception(
					"XML gerado do cabeçalho do serviço está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
		}

		NFeServiceReturn nfeServiceReturn = null;
		try {
			nfeServiceReturn = SanNFe.getInstance().nfeInutilizacaoNF(XMLUtils.buildDocumentFromString(cabServico),
					buildParamSanNfe());

			Element infInutEl = nfeServiceReturn.getElement().getChild("infInut", Constants.NAMESPACE);

			// Values are read from the reply, not from the request. Missing tags default to 0 or
			// an empty string.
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

				/** Se cStat for igual a 102, então grava os dados da notas */
				if (cStat == 102) {
					// Inclusive loop over the range returned by the service. Example: nNFIni 10
					// and nNFFin 12 create rows for 10, 11 and 12.
					for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("InutilizacaoNFE");

							// SERIENOTA and CODMODDOC come from the reply; CODEMP, date and reason
							// come from the request.
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("CODUSU",
									(BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

							EntityFacadeFactory.getDWFFacade().createEntity("InutilizacaoNFE",
									(EntityVO) inutilizacaoNfeVO);
						} catch (Exception e) {
							/** ignora a falha ao gravar esta nota e segue com as demais */
						}
					}
				}
				// The report entry is added for any reply that has infInut, whatever its cStat.
				montaRetornoConsulta(nfeServiceReturn, "gerarInutilizacaoDeNumeracaoNFE");
			}
		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());

				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Utilizado para selecionar as notas e gerar o lote, se houverem
	 */
	public void gerarLote() throws Exception {
		validarVersaoObsoleta();
		
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		// Holds snapshots of the note headers, keyed by NUNOTA, that armazenarValoresNotaSefaz
		// takes when SEFAZ fails. armazenarValoresNotaContigencia uses them to restore the SEFAZ
		// numbering.
		Map<BigDecimal, Object> mapNotasSefaz = new HashMap<>();
		// Positions in ordemExecucaoServicos that already failed in this run; a failed position is
		// not chosen again as the next service.
		Map<Integer, Integer> serviceBlackList = new HashMap<>();
		int posServicoAtual = 0;
		int proxServ = 0;
		int posServicoAtivo = 0;
		// 1 = SEFAZ, 3 = SCAN, 4 = DPEC
		int ordemExecucaoServicos[] = new int[]{
				1,
				3,
				4
				
		};
		// Queries the service status before notes are filtered. The result (1 SEFAZ, 3 SCAN, 2
		// maintenance) decides which notes may go and where the loop starts.
		informacoesLoteNfe.setServicoAtivo(buscaServicoAtivo(true));
		
		/**
		 * Recupera as notas que serao enviadas pelo servico ativo.
		 */
		selecionaNotasServico();
		
		// selecionaNotasServico drops DANFE de segurança and DPEC notes unless SEFAZ is active. If
		// none remain there is nothing to send.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		// Maps the active service to its position: 1 to 0, 3 to 1, and any other value
		// (maintenance 2 or 0) to 2, the DPEC slot.
		if (informacoesLoteNfe.getServicoAtivo() == 1) {
			posServicoAtual = 0;
		} else if (informacoesLoteNfe.getServicoAtivo() == 3) {
			posServicoAtual = 1;
		} else {
			posServicoAtual = 2;
		}
		
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {informacoesLoteNfe.getCodEmpLote()});
		
		// Tenta cada servico a partir do ativo ate o lote ser enviado
		for (int i = posServicoAtual; i < ordemExecucaoServicos.length; i++) {
			// SEFAZ and SCAN share the same steps; only the service value differs, 'SCAN' or the
			// company UF.
			if (ordemExecucaoServicos[i] == 1 ||
					ordemExecucaoServicos[i] == 3	) {
				
				if (ordemExecucaoServicos[i] == 3) {
					System.out.println("Executando SCAN...");
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else if (ordemExecucaoServicos[i] == 1){
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
					System.out.println("Executando SEFAZ...");
				}
				
				// The XML is rebuilt on each pass because strUFServico decides the emission type
				// written for notes that have none.
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());					
				
				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
				
				if (errosValidacaoBasica != null &&  ! errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}
	
				// Numbering reads the current strUFServico, so a note without emission type gets 3
				// under SCAN and 1 under SEFAZ.
				numerarNotasValidadas();
	
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				
				enviarLote();
					
				// The processing query runs only when enviarLote left loteEnviado true.
				if (informacoesLoteNfe.isLoteEnviado()) {
					buscaProcessamentoLote();
				}
			} else if (ordemExecucaoServicos[i] == 4) {		
				// Falling to DPEC marks the selected notes with emission type 4 and filters them
				// again in warning mode. If none qualify, the method ends.
				marcarDpec();
				selecaoNotasDPEC(true);
				
				if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
					return;
				}
				System.out.println("Executando DPEC...");
				// The DPEC pass validates the regular XML with the company UF first, then switches
				// to 'DPEC' for the DPEC validation, as gerarDPEC does.
				informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
				informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());
				
				/*
				 * Para Validacao Basica do DPEC a UF da empresa deve ser do estado emissor.
				 */
				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
			
				/*
				 * Validacao Basica do DPEC com a UF de servico "DPEC".
				 */
				informacoesLoteNfe.setStrUFServico("DPEC");
				Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();
				
				if (errosValidacaoBasica != null &&  ! errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}
				
				if (errosValidacaoDPEC != null &&  ! errosValidacaoDPEC.isEmpty()) {
					salvarTGFACT(errosValidacaoDPEC);
				}
				
				numerarNotasValidadas();
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				enviarDPEC(false);
			}
			
			/*
			 * Se loteEnviado for true significa que todas notas incluidas no lote foram enviadas
			 */
			
			if (! informacoesLoteNfe.isLoteEnviado()) {
				// On failure, proxServ defaults to the next position and the failed position is
				// blacklisted. A new status query may point elsewhere; if that position has not
				// failed yet it becomes proxServ. The for loop itself still moves on to i + 1.
				proxServ = i;
				posServicoAtivo = 0;
				proxServ++;
				serviceBlackList.put(i, i);
				
				// buscaServicoAtivo builds its parameters from strUFServico, so the value 'DPEC'
				// is replaced by the company UF before the query.
				if (informacoesLoteNfe.getStrUFServico().equals("DPEC")) {
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
				
				int newServicoAtivo = buscaServicoAtivo(true);
				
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
				
				// When SEFAZ was the failing service, the notes' SEFAZ data are saved and cleared
				// so they can be numbered again in contingency.
				if (ordemExecucaoServicos[i] == 1) {
					armazenarValoresNotaSefaz(mapNotasSefaz); 
				}
				
				/*
				 * SEFAZ, SCAN e DPEC executados e nao retornou lote enviado = true
				 */
				if (proxServ >= ordemExecucaoServicos.length && ! informacoesLoteNfe.isLoteEnviado()) {
					// No position left: every selected note gets a warning and the saved SEFAZ
					// values are put back. Example: SEFAZ active and still reported active
					// blacklists 0 and gives proxServ 1; SCAN then fails with proxServ 2; DPEC
					// fails with proxServ 3, which reaches this branch.
					for (Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); iterator.hasNext();) {
						BigDecimal nuNota = (BigDecimal) iterator.next();
						relatorioServicosNfe.addAviso(nuNota, "Todos os serviços de envio do lote falharam para a nota. Nota não enviada!");
					}
					
					armazenarValoresNotaContigencia(mapNotasSefaz);
					return;
				}
				
				// Resetar o relatorio utilizado nas validacoes
				relatorioServicosNfe.reset();	
				// Warnings from the failed attempt are discarded and the flag is reset so the next
				// service starts clean.
				informacoesLoteNfe.setLoteEnviado(true);
				
				// When the next service is DPEC or SEFAZ, the saved SEFAZ values go back onto the
				// notes before continuing.
				if (ordemExecucaoServicos[proxServ] == 4 ||
						ordemExecucaoServicos[proxServ] == 1 ) {
					
					armazenarValoresNotaContigencia(mapNotasSefaz); // Nota foi enviada pela contigencia				
				}
				
			}
		}
	}

	/**
	 * Only calls validarVersaoObsoleta.
	 */
	public void gerarLoteServico() throws Exception {
		validarVersaoObsoleta();
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Queries the processing result of a sent lot and applies each note's protocol: it sets status
	 * A, R or D, stores the protocol XML and prints DANFE and boleto. A second session then queues
	 * the XML e-mail for every approved note. Lot number, company, service and receipt come from
	 * informacoesLoteNfe, falling back to the first note and its LoteNotaFiscalEletronica record.
	 */
	public void buscaProcessamentoLote() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		// When no enviarLote ran in this helper, the key map is built from the current selection.
		if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0)
			informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
		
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
			
			// Finds the first note in the map that still exists; it supplies the lot number and
			// emission type used below.
			Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				nuNota = (BigDecimal) entry.getValue();
				
				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
				} catch (javax.ejb.FinderException e) {
					continue;
				}

				cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				if (cabVO != null)
					break;
			}
						
			if (cabVO == null) {
				throw new Exception("Não tem nota para buscar processamento!");
			}
			
			// nuLote -1 means no lot was sent in this run, so the note's NULOTENFE must identify
			// the lot; 0 there throws.
			if (informacoesLoteNfe.getNuLote() == -1) {
				if (cabVO.asInt("NULOTENFE") == 0) {
					throw new Exception("Nota " + nuNota + " sem NULOTENFE ");
				}
				informacoesLoteNfe.setNuLote(cabVO.asInt("NULOTENFE"));
			}
			
			if (informacoesLoteNfe.getCodEmpLote() == -1) {
				throw new Exception("Erro interno informacoesLoteNfe.getCodEmpLote() com valor -1");
			}
			
			// With an empty service value, emission type 3 queries SCAN and anything else the
			// company UF.
			if (informacoesLoteNfe.getStrUFServico().equals("")) {
				if (cabVO.asInt("TPEMISNFE") == 3) {
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else {
					DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
			}
			
			
			// Without a receipt from enviarLote, NUMRECEB is read from the stored lot. A lot
			// without it cannot be queried and the method throws.
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getNumReceb()) == null) {
				PersistentLocalEntity loteNfeEntity = null;
				DynamicVO loteVO = null;
				
				try {
					loteNfeEntity = dwfEntityFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", new Object[] {BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote())});
					loteVO = (DynamicVO) loteNfeEntity.getValueObject();
				} catch (javax.ejb.FinderException e) {
					throw new Exception("Lote " + informacoesLoteNfe.getNuLote() + " não encontrado na base.");
				}
				
				if (StringUtils.getEmptyAsNull(loteVO.asString("NUMRECEB")) == null) {
					throw new Exception("Retorno do Processamento de Notas por Lote: 'nfeRetRecepcao'. Lote não possui o número do recebimento.");
				} else {
					informacoesLoteNfe.setNumReceb(loteVO.asString("NUMRECEB"));
				}
			}
			
			// tMed goes to the client as a parameter; '1' is used when the send did not supply
			// one.
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getTMed()) == null) {
				informacoesLoteNfe.setTMed("1");
			}
			
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});

				NFeServiceReturn ret = null;

				try {
	
					// consReciNFe carries the receipt number (nRec) instead of cUF and xServ; see
					// montaCabServico.
					ret = SanNFe.getInstance().nfeRetRecepcao(XMLUtils.buildDocumentFromString(montaCabServico("consReciNFe", empVO)), buildParamSanNfeRecLote());
	
					if (ret == null) {
						throw new Exception("Erro interno: retorno nulo de nfeRetRecepcao!");
					}

					int intQtdNormal = 0;
					int intQtdRejeitada = 0;
					int intQtdDenegada = 0;
					int intQtdNaoPrevista = 0;
					int intQtdErroAtualizacao = 0;
					int cStat;
					
					Element cStatEl = ret.getElement().getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());
					
					// Each protNFe child holds one note's result inside infProt.
					List<?> notasProcessadasXml = ret.getElement().getChildren("protNFe", Constants.NAMESPACE);
					
					// Lote Processado...
					if (cStat == 104) {
						
						// Results are applied only when the lot cStat is 104. For any other value
						// nothing is written here and no transaction is committed.
						Collection<String> mensagensNota = null;
						for (Iterator<?> iterator = notasProcessadasXml.iterator(); iterator.hasNext();) {
							
							// Each note is handled in its own try. Any exception on one note is
							// counted in intQtdErroAtualizacao and the loop continues with the
							// next note.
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
								
								int cStatNota = Integer.valueOf(cStatNotaEl.getText());

								// A protNFe carrying the all-zero key belongs to no note. Its
								// message lines are built but nothing is saved.
								if (chaveNFE.equals(ServicosNFeHelper.CHAVENFE_IGUAL_ZERO)) {
									mensagensNota = montaRetornoNota(nfeElement, null);
									continue;
								}
								
								// Keys missing from this run's map are ignored, so results for
								// notes outside the selection are never applied.
								nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);
		
								if (nuNota == null) {
									continue;
								}
								
								try {
									cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
								} catch (javax.ejb.FinderException e) {
									continue;
								}
								
								cabVO = (DynamicVO) cabNotaEntity.getValueObject();
								mensagensNota = montaRetornoNota(nfeElement, nuNota);
								// DANFE gets the note's own NUNOTA whatever the status.
								cabVO.setProperty("DANFE", cabVO.asBigDecimal("NUNOTA"));
								
								// Code 100 stores the protocol, the receipt time and status A.
								if (cStatNota == 100) {
									cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
									cabVO.setProperty("DHPROTOC", dhRecbtoNota);
									cabVO.setProperty("STATUSNFE", "A");
									intQtdNormal++;
								} else if ((cStatNota >= 201 && cStatNota <= 299) ||
										(cStatNota >= 401 && cStatNota <= 488) ||
										cStatNota == 999)	{
									
									// Codes 201-299, 401-488 and 999 reject the note: it gets
									// status R and the formatted reply goes to the note's history.
									cabVO.setProperty("STATUSNFE", "R");
									gravaAcompanhamentoNota(nuNota, mensagensNota);										
									intQtdRejeitada++;
								} else if (cStatNota == 110 ||
										cStatNota == 301 ||
										cStatNota == 302) {
									
									// Codes 110, 301 and 302 deny the note. It moves to the TOP in
									// parameter top.nfe.denegada with status D and the protocol,
									// its items get ATUALESTOQUE 0 and its financial rows are
									// removed. A zero parameter throws, which the per-note catch
									// counts as an update error.
									int paramTOPNFEDENEG = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.denegada")).intValue();
									if (paramTOPNFEDENEG == 0) {
										throw new Exception("Nota Denegada. Parâmetro TOPNFEDENEG deve ter uma TOP informada.");
									}
									
									Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {Integer.valueOf(paramTOPNFEDENEG)}));							
									if (topsEntity == null || topsEntity.isEmpty()) {
										throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida.");
									}
										
									PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
									DynamicVO topVO = (DynamicVO) topEntity.getValueObject();				
									
									cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
									cabVO.setProperty("DHPROTOC", dhRecbtoNota);
									cabVO.setProperty("STATUSNFE", "D");							
									cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
									cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
									 
									atualizaEstoqueItens(nuNota);
									intQtdDenegada++;
								} else {
									// Any other code only adds a warning; the header is still
									// saved with the new DANFE value.
									relatorioServicosNfe.addAviso(nuNota, "Código de retorno não previsto para a nota " + nuNota);
									intQtdNaoPrevista++;
								}
								
								cabNotaEntity.setValueObject((EntityVO) cabVO);
								
								if (cStatNota == 100 ||
										cStatNota == 110 ||
										cStatNota == 301 ||
										cStatNota == 302) {
									
									// Approved and denied notes get their protocol XML stored.
									// gravaXmlNotaSigned receives an empty NFe string, so the
									// signed XML saved by enviarLote is kept and combined into
									// nfeProc.
									gravaXmlNotaSigned("", nuNota, chaveNFE, XMLUtils.elementToString(nfeElement, "UTF-8"));
								}
							} catch (Exception ignoredException) {
								intQtdErroAtualizacao++;
							}
						}
						
						// Para garantir que as notas autorizadas sejam registradas, independente do erro em uma nota
						tx.commit();
						// A new transaction covers DANFE and boleto printing, so a printing
						// failure cannot undo the statuses just committed.
						tx = hnd.beginTransaction();
						
						imprimeDanfe(notasProcessadasXml);
						tx.commit();
					}
	
				} catch (InternetNotConnectedException ince) {
					throw new Exception("Não foi possível obter conexão com a internet");
				} catch (InvalidXMLException ixmle) {
					String erros = analisaErros(ixmle.getMessage());
					if (erros.indexOf("cvc-") > -1) {
						Exception ex = new Exception(erros);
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
					
		} catch (Exception e1) {
			// Any failure before the commits rolls back the current transaction and is rethrown,
			// so no e-mail is queued.
			if (tx != null) {
				tx.rollback();
			}
			throw e1;
		} finally {
			// Muito importante
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);			
		}
		
		// Envio do XML por e-mail das notas autorizadas
		try {
			// E-mails are queued only after the processing session has closed. Each note gets its
			// own transaction, and a failure is reported and printed without stopping the others.
			hnd = JapeSession.open();
	
			Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator();
	
			while (ite.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				final	BigDecimal nuNota = (BigDecimal) entry.getValue();
							
				// Re-reads the header so the status written above decides whether the note counts
				// as approved.
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				if ("A".equals(cabVO.asString("STATUSNFE")) && nuNota != null) {
					try {
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx()throws Exception {
								enviarEmailXMLNota(nuNota);		
							}
						});
					} catch (Exception e) {
						relatorioServicosNfe.addAviso(nuNota, e.getMessage());
						final IllegalStateException error = new IllegalStateException("Erro ao tentar enviar o XML da nota \"" + nuNota + "\" por e-mail. ", e);
						error.printStackTrace();
					}
				}
			}

		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Envia email com XML da nota em anexo
	 */
	public void enviarEmailXMLNota() throws Exception {
		// Queues the XML e-mail for every selected note in one transaction. An exception from any
		// note rolls back all messages queued so far.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		
		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();		
	
			for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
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
			// Muito importante
			JapeSession.getCurrentSession().cleanContextTransaction();
			
			JapeSession.close(hnd);
		}
	}

  /**
   * Queues an HTML e-mail with the note's XML, and optionally its DANFE PDF, in MSDFilaMensagem.
   * Notes that are not NF-e, not approved, without XML, or whose company environment is empty or
   * '0' only get a warning. Environment '2' sends to the company's e-mail; any other environment
   * sends to the partner's EMAILNFE, and a missing address adds a warning.
   */
  public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
      DynamicVO arquivoNFe = cabVO.asDymamicVO("ArquivoNFe");

      if (!ComercialUtils.ehNFE(cabVO)) {
          relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("A nota ").append(nuNota).append(" Não está configurada para ser NFe.").toString());
          return;
      }
      if ((!"A".equals(cabVO.asString("STATUSNFE"))) || (arquivoNFe.getProperty("XML") == null)) {
          relatorioServicosNfe.addAviso(nuNota, "A nota ainda não foi aprovada.");
          return;
      }
      DynamicVO empresaFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
      // The environment code comes from EmpresaFinanceiro.NFE, the same value every request sends
      // as tpAmb.
      if ((!StringUtils.isEmpty(empresaFinVO.asString("NFE"))) && (!"0".equals(empresaFinVO.asString("NFE")))) {
          DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
          DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
          String emailDest = null;
          if ("2".equals(empresaFinVO.asString("NFE"))) {
              emailDest = empresaVO.asString("EMAIL");
              if (StringUtils.isEmpty(emailDest)) {
                  relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("Amb.Homologação NFE: E-mail da empresa \"").append(empresaVO.asBigDecimal("CODEMP")).append("\" não foi definido.").toString());
                  return;
              }
          } else {
              emailDest = parceiroVO.asString("EMAILNFE");
              if (StringUtils.isEmpty(emailDest)) {
                  relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("Amb.Produção NFE: E-mail do parceiro \"").append(cabVO.asBigDecimal("CODPARC")).append("\" não foi definido.").toString());
                  return;
              }
          }
          // Partner TIPANEXONFE 'Z' zips the XML, and EMAILDANFE 'S' adds the DANFE PDF.
          Collection<BigDecimal> anexos = buildAnexosEmailNota(cabVO, parceiroVO.asString("TIPANEXONFE"), "S".equals(parceiroVO.asString("EMAILDANFE")));
          StringBuffer assunto = new StringBuffer();
          // The document number is padded to nine digits. Example: NUMNOTA 123 gives '000000123'
          // and, for series '1', the subject 'Envio da NF-e - N.Doc 000000123 - Série 1'.
          String nroDoc = StringUtils.stringZero(cabVO.asBigDecimal("NUMNOTA"), 9);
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
          msg.append("\t<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
          msg.append("\t<td>").append(nroDoc).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Série:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(serie)).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("CGC"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
          // DTNEG must be set, since it is formatted directly as dd/MM/yyyy.
          msg.append("\t<td>").append(dtFormat.format(cabVO.asTimestamp("DTNEG"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
          msg.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", cabVO.asBigDecimal("VLRNOTA"))).append("</td>");
          msg.append("</tr>");
          msg.append("</table><br/>");
          msg.append("A autenticidade desta NF-e pode ser verificada no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>) e no portal do Estado de origem.<br/>");
          msg.append("A visualização da NF-e pode ser feita através do programa \"SPED - Visualizador de Nota Fiscal Eletrônica\", disponível no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>).<br/><br/>");
          msg.append("<b>Mensagem gerada automaticamente. Não responder.</b>");
          msg.append("</body></html>");
          // The queue entry starts as Pendente, send type E, at most 3 send attempts, with the
          // HTML body stored as a char array.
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
          // The created entity is read back to get the generated CODFILA, which links every
          // attachment row to this message.
          PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
          filaVO = (DynamicVO) filaEntity.getValueObject();
          BigDecimal codFila = filaVO.asBigDecimal("CODFILA");
          for (BigDecimal nuAnexo : anexos) {
              DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
              anexoPorMsgVO.setProperty("CODFILA", codFila);
              anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
              dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
          }
          return;
      }
      // Reached only when the company's environment is empty or '0'.
      relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("O ambiente NF-e da empresa \"").append(cabVO.asBigDecimal("CODEMP")).append("\" não está em Homologação/Produção.").toString());
  }

  public ServicosNFeHelper.InformacoesLoteNfe getInformacoesLoteNfe() {
      return this.informacoesLoteNfe;
  }

  public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
      return this.relatorioServicosNfe;
  }

  /**
   * Generates the boletos of each selected note in one transaction through BoletoHelper. Pending
   * prints go to the report, and any failure rolls back all notes.
   */
  public void imprimeBoleto() throws Exception {
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      try {
          hnd = JapeSession.open();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              this.imprimeBoletaHelpper(nuNota);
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
   * After the version check, prints the DANFE of every selected note in one transaction, rolling
   * back all on any failure.
   */
  public void imprimeDanfe() throws Exception {
      validarVersaoObsoleta();
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      try {
          hnd = JapeSession.open();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              this.imprimeNotaHelpper(nuNota);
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
   * Opens its own session, prepares the note's print helper and returns its attachment rows.
   * buildAnexosEmailNota uses the CONTEUDO of the first row.
   */
  public Collection<DynamicVO> gerarJasperPrintAnexo(BigDecimal nuNota) throws Exception {
      Collection<DynamicVO> anexosVO;
      JapeSession.SessionHandle hnd = null;
      try {
          hnd = JapeSession.open();
          ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
          impressaoNotaHelpper.inicializaNota(nuNota);
          anexosVO = impressaoNotaHelpper.gerarJasperPrintAnexo();
      } catch (Exception e) {
          throw e;
      } finally {
          JapeSession.close(hnd);
      }
      return anexosVO;
  }

  /**
   * Moves each eligible note (NF-e with status empty or E) to a new header under the
   * pending-return TOP with status P. The original is reset so it can be issued again: number 0,
   * NF-e fields cleared, STATUSNOTA 'A'. Items are copied to the new header without stock updates,
   * all in one transaction.
   */
  public void marcarComoPendenteDeRetorno() throws Exception {
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      // validaTopPendenteRetorno returns true or throws, so a misconfigured TOP stops this method
      // with an exception.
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
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              PersistentLocalEntity cabNotaEntity = null;
              try {
                  cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
              } catch (FinderException e) {
                  continue;
              }
              DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
              if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) && ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null) || ("E".equals(cabVO.asString("STATUSNFE"))))) {
                  int paramTOPNFEPENRET = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
                  Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));
                  DynamicVO topVO = null;
                  if ((topsEntity != null) && (!topsEntity.isEmpty())) {
                      PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
                      topVO = (DynamicVO) topEntity.getValueObject();
                  }
                  // The clone keeps every header value except NUNOTA and the primary key, so
                  // createEntity assigns a new note number.
                  DynamicVO cabVOnew = cabVO.buildClone();
                  cabVOnew.setProperty("NUNOTA", null);
                  cabVOnew.setPrimaryKey(null);
                  cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(paramTOPNFEPENRET));
                  cabVOnew.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
                  cabVOnew.setProperty("STATUSNFE", "P");
                  cabVOnew.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                  cabVOnew.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
                  // Reading back the created entity gives the new NUNOTA used for the copied
                  // items.
                  cabVOnew = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
                  // The original keeps its items and returns to STATUSNOTA 'A' with no NF-e key,
                  // lot, protocol or DPEC data.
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
                  FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
                  Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
                  for (Object item : itens) {
                      PersistentLocalEntity entityItemVO = (PersistentLocalEntity) item;
                      DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();
                      DynamicVO itemVOnew = itemVO.buildClone();
                      // Each item keeps its SEQUENCIA but moves to the new note with ATUALESTOQUE
                      // 0.
                      itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                      itemVOnew.setPrimaryKey(null);
                      itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
                      dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
                      // Transfers: the counterpart item (negative sequence) also gets the origin location and no stock update
                      if (cabVO.asString("TIPMOV").equals("T")) {
                          BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
                          // The counterpart is found by negating the origin SEQUENCIA under the
                          // new NUNOTA. Example: sequence 3 looks up -3.
                          BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);
                          PersistentLocalEntity itemVONewEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
                          itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
                          itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
                          itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
                          itemVONewEntity.setValueObject((EntityVO) itemVOnew);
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
   * Marks eligible selected notes as DANFE de segurança (TPEMISNFE 2) in one transaction and
   * replaces the selection with the marked notes. A note is refused with a warning when its status
   * is D, A, E, P or S, when it is in the SCAN series, or when it is already type 2 and
   * danfeSegurancaConfirmando is false. With true, already-marked notes are marked again and kept.
   */
  public void marcarDanfeSeguranca(boolean danfeSegurancaConfirmando) throws Exception {
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      EntityFacade dwfEntityFacade = null;
      Collection<BigDecimal> lisMarcaDanfe = new ArrayList<>();
      try {
          hnd = JapeSession.open();
          dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              PersistentLocalEntity cabNotaEntity = null;
              try {
                  cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
              } catch (FinderException e) {
                  continue;
              }
              DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
              // Note 0 and non-NF-e notes are neither marked nor warned, and they leave the
              // selection.
              if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))) {
                  int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
                  boolean ehSerieOrigSEFAZ = (serieNota < 900) || (serieNota > 999);
                  if ((((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE")) > -1)) || ((cabVO.asInt("TPEMISNFE") == 2) && (!danfeSegurancaConfirmando))) || (!ehSerieOrigSEFAZ)) {
                      this.relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("As Notas devem estar como 'Não enviada' ou 'Aguardando Correção' ou 'Com erro de Validação' \n e não estar marcada como DANFE Segurança. Nota ").append(nuNota).append("Ignorada").toString());
                  } else {
                      cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(2L));
                      cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                      cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
                      cabNotaEntity.setValueObject((EntityVO) cabVO);
                      lisMarcaDanfe.add(nuNota);
                  }
              }
          }
          // The new selection holds only marked notes, so later steps such as numbering and
          // printing see just those.
          this.informacoesLoteNfe.setLisNotasSelecionadas(lisMarcaDanfe);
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
	 * Marks eligible selected notes with emission type 4 (DPEC) in one transaction. Notes with
	 * status D, A, E or P, already of type 4, or in the SCAN series are skipped without a warning.
	 * The selection is not changed here; gerarLote filters it afterwards with selecaoNotasDPEC.
	 */
	public void marcarDpec() throws Exception {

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

			BigDecimal nuNota = null;
			Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				nuNota = (BigDecimal) ite.next();

				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}
				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

				if ((nuNota.intValue() != 0) && ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");

					boolean ehSerieOrigSEFAZ = (serieNota < 900) || (serieNota > 999);

					// tipo de emissão 4 = DPEC
					if (((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) || (cabVO.asInt("TPEMISNFE") == 4) || !ehSerieOrigSEFAZ) {
						continue;
					}

					
						cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(4L));
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

						cabNotaEntity.setValueObject((EntityVO) cabVO);
					
				}
			}
			tx.commit();
		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Numbers the selection under the current service value, then prints. numerarNotasValidadas
	 * replaces the selection with the numbered notes, so those are the ones printed.
	 */
	public void numerarDanfeSegurancaImprimindo() throws Exception {
		numerarNotasValidadas();
		imprimeDanfe();
	}

	/**
	 * Sets the lot company from codEmp only when none is set yet, then validates the CNPJ of the
	 * lot company. If a company was set earlier, that company is the one validated.
	 */
	public void prepararInformacoesEmpresa(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		} catch (FinderException e) {
		}

		if (informacoesLoteNfe.getCodEmpLote() == -1) {
			informacoesLoteNfe.setCodEmpLote(codEmp.intValue());
		}
		validacoesCNPJ();
	}

	/**
	 * Same as prepararInformacoesEmpresa, but the company comes from the note's CODEMP.
	 */
	public void prepararInformacoesNfe(BigDecimal nuNota) throws Exception {
		int codEmp = -1;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e) {
		}

		if (codEmp == -1) {
			codEmp = cabVO.asInt("CODEMP");
		}

		if (informacoesLoteNfe.getCodEmpLote() == -1) {
			informacoesLoteNfe.setCodEmpLote(codEmp);
		}
		validacoesCNPJ();
	}

	/**
	 * Starts a new lot by replacing informacoesLoteNfe with a fresh instance holding the given
	 * notes, so lot number, receipt, XML maps and service value from an earlier run are dropped.
	 * The company comes from the first note found, and CNPJ validation runs only if a note was
	 * found.
	 */
	public void prepararInformacoesNfe(final Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		
		validarVersaoObsoleta();

		if (lisNotasSelecionadas.isEmpty()) {
			return;
		}

		informacoesLoteNfe = new InformacoesLoteNfe();
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasSelecionadas);

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}

			if (codEmp == -1) {
				codEmp = cabVO.asInt("CODEMP");
			}
		}

		if ((informacoesLoteNfe.getCodEmpLote() == -1) && (codEmp != -1)) {
			informacoesLoteNfe.setCodEmpLote(codEmp);
			validacoesCNPJ();
		}
	}

	/**
	 * Filters the selection down to notes printable as DANFE and adds a warning for each note left
	 * out.
	 */
	public void selecaoImprimeDanfe() throws Exception {
		
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		Collection<BigDecimal> lisNotasImpressao = new ArrayList<BigDecimal>();
		BigDecimal nuNota = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
				continue;
			}
			// tipo de emissão 2 = DANFE de segurança, 4 = DPEC
			if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNOTA")) != null) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
				// Among confirmed notes (STATUSNOTA 'L'), a note without NF-e status is printable
				// only as DANFE de segurança (type 2), and denied notes are never printed. The key
				// is required, and the protocol too unless the type is 2 or 4. Example: status A,
				// key set, empty protocol and type 1 is warned and left out.
				if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null && cabVO.asInt("TPEMISNFE") != 2) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem status nfe. Ignorada na impressão");
				} else if ("D".equals(cabVO.asString("STATUSNFE"))) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
				} else if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) != null) && (!"".equals(cabVO.asString("CHAVENFE")))) {
					if ((cabVO.asInt("TPEMISNFE") != 4) && (cabVO.asInt("TPEMISNFE") != 2) && ((StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null) || ("".equals(cabVO.asString("NUMPROTOC"))))) {
						relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
					} else {
						lisNotasImpressao.add(nuNota);
					}
				} else {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFE. Ignorada na impressão");
				}
			} else {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasImpressao);
	}

	/**
	 * Keeps at most 50 notes of one company that can go in a DPEC send: NF-e, non-SCAN series,
	 * type 4, and status not D, A, E, P or S. With firstTime true, problems become warnings and
	 * the note is dropped; with false, the first problem throws. A non-NF-e note always only gets
	 * a warning.
	 */
	public void selecaoNotasDPEC(boolean firstTime) throws Exception {

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();
		
		
		// More than 50 selected notes throws before any note is checked, whatever firstTime is.
		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw new Exception("Envio dpec possui " + (informacoesLoteNfe.getLisNotasSelecionadas().size()) + " notas. O limite de notas por lote é: " + 50);
		}

		BigDecimal nuNota = null;
		int codEmp = -1;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw new Exception("A nota " + nuNota + " não foi encontrada na base.");
				}
			}

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}
			int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
			boolean ehSerieOrigSCAN = (serieNota >= 900) && (serieNota <= 999);

			if (ehSerieOrigSCAN) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Série da nota DPEC não pode ser maior ou igual a 900.");
				} else {
					throw new Exception("Série da nota DPEC não pode ser maior ou igual a 900.");
				}
			} else if (cabVO.asInt("TPEMISNFE") != 4) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada.");
				} else {
					throw new Exception("A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada.");
				}
			} else if (cabVO.asString("STATUSNFE") != null && "D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE")) > -1) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC.");
				} else {
					throw new Exception(" Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC.");
				}
			} else {
				// The first accepted note fixes the company, and a later note of another company
				// is refused.
				if (codEmp == -1) {
					codEmp = cabVO.asInt("CODEMP");
				} else if (codEmp > -1 && codEmp != cabVO.asInt("CODEMP")) {
					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
						continue;
					} else {
						throw new Exception("Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
					}
				}
				lisNotasValidadas.add(nuNota);
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

	/**
	 * Same filter for a regular lot: at most 50 NF-e notes of one company whose status is not D,
	 * A, E or P. A DANFE de segurança note must also be confirmed (STATUSNOTA 'L').
	 */
	public void selecaoNotasLote(boolean firstTime) throws Exception {
		
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();

		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw new Exception("Lote possui " + (informacoesLoteNfe.getLisNotasSelecionadas().size()) + " notas. O limite de notas por lote é: " + 50);
		}

		BigDecimal nuNota;
		int codEmp = -1;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw new Exception("A nota " + nuNota + " não foi encontrada na base.");
				}
			}

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			if ((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada.");
				} else {
					throw new Exception("Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada.");
				}
			} else {
				if (codEmp == -1) {
					codEmp = cabVO.asInt("CODEMP");
				} else if (codEmp > -1 && codEmp != cabVO.asInt("CODEMP")) {
					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
						continue;
					} else {
						throw new Exception("Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
					}
				}

				// tipo de emissão 2 = DANFE de segurança
				if (cabVO.asInt("TPEMISNFE") == 2 && !"L".equals(cabVO.asString("STATUSNOTA"))) {

					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada.");
					} else {
						throw new Exception("A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada.");
					}

				} else {
					lisNotasValidadas.add(nuNota);
				}
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

	/**
	 * Keeps NF-e notes with status E whose lot has a receipt number, all from the lot of the first
	 * such note. Notes of another lot are dropped without a warning; every other rejection adds
	 * one.
	 */
	public void selecaoNotasParaBuscaProcessamento() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		int nuLote = -1;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		// verificando se todas as notas est\u00e3o para o mesmo nu.lote
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o encontrada na base!");
				continue;
			}
			
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " N\u00e3o est\u00e1 configurada para ser NFe.");
				continue;
			}
			
			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null && "D-A".indexOf(cabVO.asString("STATUSNFE")) > -1) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " APROVADA ou DENEGADA.");
				continue;
			}
			
			DynamicVO loteVO = null;
			if (cabVO.asInt("NULOTENFE") == 0) { // n\u00e3o tem lote gerado
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem N\u00famero do Lote");
				continue;
			}
			
			try {
				loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[] { cabVO.asBigDecimal("NULOTENFE") });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}
			
			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null && "E".equals(cabVO.asString("STATUSNFE")) && loteVO.asString("NUMRECEB") != null && !"".equals(loteVO.asString("NUMRECEB"))) {
				
				if (nuLote == -1) {
					nuLote = cabVO.asInt("NULOTENFE");
				}
				// A qualifying note from a different lot reaches continue without being added.
				if (nuLote == cabVO.asInt("NULOTENFE")) {
					lisNotasMesmoLote.add(nuNota);
				}
				continue;
			}
			
			relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o est\u00e1 aguardando autoriza\u00e7\u00e3o ou sem N\u00famero Recebimento do Lote");
		}
		
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);
		
	}

	/**
	 * Same selection as selecaoNotasParaBuscaProcessamento for pending return, without the NF-e
	 * and approved/denied checks.
	 */
	public void selecaoNotasParaPendenteRetorno() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		int nuLote = -1;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		// verificando se todas as notas est\u00e3o para o mesmo nu.lote
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o encontrada na base!");
				continue;
			}
			
			DynamicVO loteVO = null;
			if (cabVO.asInt("NULOTENFE") == 0) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem N\u00famero do Lote.");
				continue;
			}
			
			try {
				loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[] { cabVO.asBigDecimal("NULOTENFE") });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}
			
			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null && "E".equals(cabVO.asString("STATUSNFE")) && loteVO.asString("NUMRECEB") != null && !"".equals(loteVO.asString("NUMRECEB"))) {
				
				if (nuLote == -1) {
					nuLote = cabVO.asInt("NULOTENFE");
				}
				if (nuLote == cabVO.asInt("NULOTENFE")) {
					lisNotasMesmoLote.add(nuNota);
				}
				continue;
			}
			relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o est\u00e1 aguardando autoriza\u00e7\u00e3o ou sem N\u00famero Recebimento do Lote");
		}
		
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);
	}

	/**
	 * Splits notes into lots per company, respecting each company's MAXNOTASLOTENFE, where 0 means
	 * no limit. Notes keep input order, and each note goes into its company's last lot or a new
	 * one. Example: limit 2 and notes A, B, C of one company give [[A, B], [C]]; limit 0 gives
	 * [[A, B, C]].
	 */
	public static Map<BigDecimal, List<Collection<BigDecimal>>> agrupaNotasPorEmpresa(Collection<DynamicVO> cabsVO){
		int maxNotasLoteNfe;
		BigDecimal codEmp;
		Map<BigDecimal, List<Collection<BigDecimal>>> pacotesLotesPorEmpresa = new HashMap<BigDecimal, List<Collection<BigDecimal>>>();

		Collection<BigDecimal> lote;
		for (DynamicVO cabVO : cabsVO) {
			maxNotasLoteNfe = cabVO.asInt("Empresa.EmpresaFinanceiro.MAXNOTASLOTENFE");
			codEmp = cabVO.asBigDecimal("CODEMP");

			/*
			 * Agrupa os lotes de notas por Empresa
			 */
			List<Collection<BigDecimal>> pacoteLotes = pacotesLotesPorEmpresa.get(codEmp);

			if (pacoteLotes == null) {
				pacoteLotes = new ArrayList<Collection<BigDecimal>>();
				pacotesLotesPorEmpresa.put(codEmp, pacoteLotes);
			}

			if (pacoteLotes.isEmpty()) {
				pacoteLotes.add(new ArrayList<BigDecimal>());
			}

			lote = pacoteLotes.get(pacoteLotes.size() - 1);

			if (maxNotasLoteNfe != 0) { // 0 significa que n\u00e3o tem limite de notas
				// enviadas por cada lote
				if (lote.size() >= maxNotasLoteNfe) {
					// A full lot opens a new one seeded with this note.
					lote = new ArrayList<BigDecimal>();
					lote.add(cabVO.asBigDecimal("NUNOTA"));
					pacoteLotes.add(lote);
					continue;
				}
			}
			lote.add(cabVO.asBigDecimal("NUNOTA"));
		}
		return pacotesLotesPorEmpresa;
	}

	/**
	 * Turns the _CRLF_ markers in a client error message into line breaks. Null gives an empty
	 * string, so callers can use indexOf without a null check.
	 */
	private String analisaErros(String message) {
		StringBuffer bufErros = new StringBuffer();

		if (message != null) {
			bufErros.append(message);
			StringUtils.replaceString("_CRLF_", "\n", bufErros, true);
		}
		return bufErros.toString();
	}

	/**
	 * Puts values back on the selected notes in one transaction. A note with a snapshot in
	 * mapNotasSefaz gets its SEFAZ number, key, lot, protocol, status and series back with
	 * TPEMISNFE null. A note without one is cleared, its series mapped by getSerieSefaz and its
	 * number zeroed only for a SCAN-range series.
	 */
	private void armazenarValoresNotaContigencia(Map<BigDecimal, Object> mapNotasSefaz) throws Exception {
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

				DynamicVO cabVOSefaz = (DynamicVO) mapNotasSefaz.get(nuNota);
				if (cabVOSefaz != null) {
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
				} else {
					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					boolean ehSerieOrigSCAN = (serieNota >= 900) && (serieNota <= 999);

					// Example: series '900' zeroes NUMNOTA, while series '1' keeps it.
					cabVO.setProperty("NUMNOTA", ehSerieOrigSCAN ? BigDecimalUtil.valueOf(0L) : cabVO.asBigDecimal("NUMNOTA"));
					cabVO.setProperty("SERIENOTA", ComercialNFEUtils.getSerieSefaz(cabVO.asString("SERIENOTA")));
					cabVO.setProperty("DANFE", null);
					cabVO.setProperty("NUMALEATORIO", null);
					cabVO.setProperty("NULOTENFE", null);
					cabVO.setProperty("CHAVENFE", null);
					cabVO.setProperty("NUMPROTOC", null);
					cabVO.setProperty("DHPROTOC", null);
					cabVO.setProperty("STATUSNFE", null);
					cabVO.setProperty("TPEMISNFE", null);
				}

				cabNotaEntity.setValueObject((EntityVO) cabVO);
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
	 * Before contingency, snapshots each selected header into mapNotasSefaz and clears its number,
	 * DANFE, random number, lot, emission type, key, protocol and status, so the next service
	 * numbers the note anew. Everything happens in one transaction, and missing notes are skipped.
	 */
	private void armazenarValoresNotaSefaz(Map<BigDecimal, Object> mapNotasSefaz) throws Exception {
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
				DynamicVO cabVOold = cabVO.buildClone();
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

				cabNotaEntity.setValueObject((EntityVO) cabVO);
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
	 * For a denied note, sets ATUALESTOQUE 0 on each item and deletes the note's Financeiro rows,
	 * inside the caller's transaction.
	 */
	private void atualizaEstoqueItens(BigDecimal nuNota) throws Exception {
		// Atualiza estoque
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		PersistentLocalEntity entity;
		DynamicVO itemVO;

		for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {
			entity = (PersistentLocalEntity) iterator.next();
			itemVO = (DynamicVO) entity.getValueObject();
			itemVO.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
			entity.setValueObject((EntityVO) itemVO);
		}

		// Remove Financeiro
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
	}

	/**
	 * Maps CHAVENFE to NUNOTA for the current selection, re-reading each header, and a missing
	 * note throws. When two notes share a key only the later one is kept, and a null key becomes
	 * the map's null entry.
	 */
	private Map<String, BigDecimal> buidMapChaveNFE() throws Exception {
		Map<String, BigDecimal> mapChavesNfe = new HashMap<String, BigDecimal>();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			mapChavesNfe.put(cabVO.asString("CHAVENFE"), nuNota);
		}
		return mapChavesNfe;
	}

	/**
	 * Creates the attachment rows for the e-mail and returns their NUANEXO values. The first is
	 * the nfeProc XML from XMLENVCLI, zipped when tipAnexo is 'Z'; the DANFE PDF follows when
	 * requested.
	 */
	private Collection<BigDecimal> buildAnexosEmailNota(DynamicVO cabVO, String tipAnexo, boolean enviarDanfe) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		cabVO.asBigDecimal("Empresa.EmpresaFinanceiro.NURFE");
		DynamicVO arquivoNFeVO = cabVO.asDymamicVO("ArquivoNFe");
		String nomeXMLNFe = arquivoNFeVO.asString("CHAVENFE") + "-nfe";
		// XMLENVCLI, filled by setValoresArquivoNfe once the protocol is stored, must be present;
		// it is sent as UTF-8 bytes.
		byte[] conteudoXMLNFe = new String(arquivoNFeVO.asClob("XMLENVCLI")).getBytes("UTF-8");

		DynamicVO anexoXMLNFeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoXMLNFeVO.setProperty("TIPO", "application/octet-stream");

		if ("Z".equalsIgnoreCase(tipAnexo)) {
			// The zip holds '<key>-nfe.xml', and the attachment itself is named '<key>-nfe.zip'.
			conteudoXMLNFe = ZipUtils.zip(nomeXMLNFe + ".xml", conteudoXMLNFe);
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".zip");
		} else {
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".xml");
		}

		anexoXMLNFeVO.setProperty("ANEXO", conteudoXMLNFe);
		PersistentLocalEntity anexoXMLNFeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoXMLNFeVO);
		anexoXMLNFeVO = (DynamicVO) anexoXMLNFeEntity.getValueObject();
		anexos.add(anexoXMLNFeVO.asBigDecimal("NUANEXO"));

		if (enviarDanfe) {
			Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(nuNota);
			if (impressoesList != null && !impressoesList.isEmpty()) {
				// Only the first print row is used. Its CONTEUDO holds a serialized JasperPrint,
				// which is read back and exported to a PDF named '<key>.pdf'.
				DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
				byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
				if (bytes != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					JasperPrint jasperPrint = (JasperPrint) ois.readObject();
					ois.close();
					bais.close();

					// Danfe
					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

					DynamicVO anexoDanfeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", arquivoNFeVO.asString("CHAVENFE") + ".pdf");

					PersistentLocalEntity anexoDanfeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);
					anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
			}
		}

		return anexos;
	}

	/**
	 * Builds the connection parameters for the SanNFe client. 'uf' is strUFServico ('SCAN', 'DPEC'
	 * or a UF), or the company UF when that is empty; the map adds the company's CNPJ and NF-e
	 * environment. The company is read from codEmpLote on every call.
	 */
	private Map<String, String> buildParamSanNfe() throws Exception {
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		Map<String, String> param = new HashMap<String, String>();
		// UF
		param.put("uf", StringUtils.getEmptyAsNull(informacoesLoteNfe.getStrUFServico()) == null ? empVO.asString("Cidade.UnidadeFederativa.UF") : informacoesLoteNfe.getStrUFServico());
		// CNPJ
		param.put("cnpj", empVO.asString("CGC"));
		// TIPO AMBIENTE NFE
		param.put("tipoAmbiente", empVO.asString("EmpresaFinanceiro.NFE"));

		return param;
	}

    /**
     * Adds tMed, the value returned by the lot send, to the normal parameters for the processing
     * query.
     */
    private Map<String, String> buildParamSanNfeRecLote() throws Exception {

        Map<String, String> param = new HashMap<String, String>();

        param = buildParamSanNfe();
        param.put("tMed", informacoesLoteNfe.getTMed());

        return param;
    }

    /**
     * Método responsável por testar se o serviço Ativo é o SEFAZ Origem ou o SCAN.
     *
     * @param gerandoLote - true, quando o serviço em manutenção não deve interromper o processamento; false, quando
     *                    a falha do serviço deve ser propagada;
     * @return - Código do serviço: 1 - SEFAZ ORIGEM; 2 - serviço em manutenção; 3 - SCAN; 0 - nenhuma nota
     * selecionada.
     * @throws Exception
     */
    private int buscaServicoAtivo(boolean gerandoLote) throws Exception {

        // Returns 0 when no notes are selected, and throws while codEmpLote is -1.
        int servicoAtivo = 0;

        if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
            return servicoAtivo;
        }

        if (informacoesLoteNfe.getCodEmpLote() == -1) {
            throw new Exception("Erro interno informacoesLoteNfe.getCodEmpLote() com valor -1");
        }

        DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[]{BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});

        NFeServiceReturn nfeServiceReturn = null;

        try {
            //Faz consulta de status do serviço para uma determinada UnidadeFederativa.
            nfeServiceReturn = SanNFe.getInstance().getSefazOuScanStatus(XMLUtils.buildDocumentFromString(this.montaCabServico("consStatServ", empVO)), this.buildParamSanNfe());

            if (nfeServiceReturn == null) {
                throw new Exception("Erro interno: retorno nulo de getSefazOuScanStatus!");
            }

            String strUFAcessado = (String) nfeServiceReturn.getParameter("servico.uf.acessado");

            if ((StringUtils.getEmptyAsNull(strUFAcessado)) == null) {
                throw new Exception("Parâmetro 'servico.uf.acessado' igual a nulo!");
            }

            // The client reports which UF actually answered. The company's own UF means SEFAZ;
            // anything else is taken as SCAN and strUFServico becomes 'SCAN'.
            if (strUFAcessado.equals(empVO.asString("Cidade.UnidadeFederativa.UF"))) {
                informacoesLoteNfe.setStrUFServico(strUFAcessado);
                // SEFAZ ORIGEM
                servicoAtivo = 1;
            } else {
                informacoesLoteNfe.setStrUFServico("SCAN");
                // SCAN
                servicoAtivo = 3;
            }

        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        } catch (InvalidXMLException ixmle) {

            String erros = this.analisaErros(ixmle.getMessage());

            if (erros.indexOf("cvc-") > -1) {
                Exception ex = new Exception(erros);
                ex.initCause(ixmle.getCause());
                throw ex;
            }
            throw ixmle;

        } catch (NotTrustCertificateException ntce) {
            // Certificate errors are caught first and always propagate.
            throw ntce;
        } catch (SanNFeException snfeex) {

            // While a lot is being generated, any other client failure is read as maintenance (2)
            // so gerarLote can fall back to DPEC.
            if (!gerandoLote) {
                throw snfeex;
            }

            // Serviço em manutenção
            servicoAtivo = 2;

        } catch (Exception e) {
            throw e;
        }

        return servicoAtivo;
    }

    /**
     * Calcula o dígito verificador (módulo 11) da chave da NF-e
     *
     * @param chaveNFE
     * @return
     */
    private static String calculoDigitoNFE(String chaveNFE) {

        // Weights 2 to 9 are applied from the rightmost digit, restarting at 2 after 9. A
        // remainder of 0 or 1 gives '0', otherwise 11 minus the remainder. Example: '1234' gives
        // 4×2 + 3×3 + 2×4 + 1×5 = 30, 30 mod 11 = 8, digit 3. A non-digit character throws
        // NumberFormatException.
        int soma = 0, digito;
        int multiplicador = 2, resto;

        for (int j = chaveNFE.length() - 1; j >= 0; j--) {

            digito = Integer.parseInt(String.valueOf(chaveNFE.charAt(j)));
            soma += digito * multiplicador;
            if (multiplicador == 9) {
                multiplicador = 2;
            } else {
                ++multiplicador;
            }
        }

        resto = soma % 11;

        if (resto <= 1) {
            return "0";
        }

        return String.valueOf(11 - resto);
    }

    private void dadosAcompanhamentoNota(BigDecimal nuNota, String ocorrencia) throws Exception {

        // Writes one history row: DHOCOR is today's date with the time cleared, HRACT the current
        // time as a number, and SEQUENCIA is passed as 0.
        long now = System.currentTimeMillis();

        DynamicVO acompNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AcompanhamentoNota");

        acompNotaVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(0L));
        acompNotaVO.setProperty("NUNOTA", nuNota);
        acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
        acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
        acompNotaVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
        acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);

        EntityFacadeFactory.getDWFFacade().createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);

    }

    /**
     * Envia as notas selecionadas em DPEC. Com o registro aceito (cStat 124), as notas passam para o status 'S' com o
     * número e a data do registro DPEC; com rejeição de uma nota identificada, a nota passa para o status 'R'.
     */
    private void enviarDPEC(boolean onlyDpec) throws Exception {

        // Needs the key map from buidMapChaveNFE; with an empty selection or map nothing is sent.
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

            String strXmlNotasDpec = this.gerarXMLNotasDpec(ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"));

            // The size estimate adds getTamAssinaturaNFE per note to the unsigned XML. Example: if
            // the estimate were 3000 with 30 notes, 90000 would be added, so an XML of 420000
            // characters would exceed 500000 and throw.
            int tamLote = strXmlNotasDpec.length() + (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.getNotasPorChaveNfe().size());

            if (tamLote > 500000) {
                throw new Exception("XML gerado para a nota está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
            }

            try {

                // The transaction starts just before the call, so all note updates from the reply
                // commit together.
                tx = hnd.beginTransaction();

                nfeServiceReturn = SanNFe.getInstance().sceRecepcaoDPEC(XMLUtils.buildDocumentFromString(strXmlNotasDpec), this.buildParamSanNfe());

                Element infDPECRegEl = nfeServiceReturn.getElement().getChild("infDPECReg", Constants.NAMESPACE);

                if (infDPECRegEl == null) {
                    throw new Exception("Erro interno: retorno nulo de sceRecepcaoDPEC!");
                }

                Element cStatEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
                int cStat = Integer.valueOf(cStatEl.getText());

                Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;

                if (dhRegDPECEl != null) {
                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                }

                Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
                String nRegDPEC = "";

                if (nRegDPECEl != null) {
                    nRegDPEC = (String) nRegDPECEl.getText();
                }

                Element chNFeEl = infDPECRegEl.getChild("chNFe", Constants.NAMESPACE);
                String chNFeProblema = "";

                if (chNFeEl != null) {
                    chNFeProblema = (String) chNFeEl.getText();
                }

                Element xMotivoNotaEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);
                // xMotivo must be present in infDPECReg; it feeds the report for any non-success
                // code.
                String xMotivo = xMotivoNotaEl.getText();

                /**
                 * ANALISA EXITO DA OPERACAO
                 */
                if (cStat == 124) {

                    //Entrou nos testes de rejeição da DPEC e não rejeitou nenhuma nota
                    BigDecimal nuNota = null;
                    PersistentLocalEntity cabNotaEntity = null;
                    DynamicVO cabVO = null;

                    // Every note in the DPEC map is marked, since one registration covers the
                    // whole send. Notes deleted in the meantime are skipped.
                    for (Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator(); iterator.hasNext(); ) {

                        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();

                        nuNota = (BigDecimal) entry.getKey();

                        //Buscando a nota no banco de dados para ser atualizado seu status=S
                        cabNotaEntity = null;
                        try {
                            cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                        } catch (FinderException e) {
                            continue;
                        }

                        cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        cabVO.setProperty("NULOTENFE", null);
                        cabVO.setProperty("STATUSNFE", "S");
                        //DPEC
                        cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                        cabVO.setProperty("DHREGDPEC", dhRecbtoNota);

                        cabNotaEntity.setValueObject((EntityVO) cabVO);
                    }

                    //ANALISA REJEICAO DA OPERACAO
                } else if ((cStat >= 201 && cStat <= 299) || (cStat >= 401 && cStat <= 488) || cStat == 999) {

                    // The rejected note is found by the chNFe in the reply. With no match, the
                    // rejection becomes a report warning under note 0.
                    BigDecimal nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chNFeProblema);

                    //Sem chave de nota no retorno, nenhuma nota é localizada e a rejeição vai para o relatório
                    if (nuNota != null) {

                        /**
                         * PEGA A NOTA REJEITADA PARA ATUALIZAR
                         */
                        PersistentLocalEntity cabNotaEntity = null;
                        try {
                            cabNotaEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                        } catch (FinderException e) {
                        }

                        Collection<String> mensagensNota = new ArrayList<String>();
                        // The whole reply element is passed, and montaRetornoNotaDpec reads
                        // infDPECReg from it.
                        mensagensNota = this.montaRetornoNotaDpec(nfeServiceReturn.getElement(), nuNota);

                        this.gravaAcompanhamentoNota(nuNota, mensagensNota);
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        cabVO.setProperty("STATUSNFE", "R");

                        cabNotaEntity.setValueObject((EntityVO) cabVO);

                    } else {
                        this.relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L), "DPEC->Stat: " + cStat + " Motivo: " + xMotivo);

                        // In the lot flow a non-success answer clears loteEnviado so gerarLote
                        // tries the next position; with onlyDpec the flag is left alone.
                        if (!onlyDpec) {
                            informacoesLoteNfe.setLoteEnviado(false);
                        }
                    }

                } else {
                    this.relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L), "DPEC->Stat: " + cStat + " Motivo: " + xMotivo);

                    if (!onlyDpec) {
                        informacoesLoteNfe.setLoteEnviado(false);
                    }
                }

                tx.commit();

            } catch (NotTrustCertificateException ntce) {
                throw ntce;
            } catch (InternetNotConnectedException ince) {
                throw new Exception("Não foi possível obter conexão com a internet");
            } catch (InvalidXMLException ixmle) {

                String erros = this.analisaErros(ixmle.getMessage());

                if (erros.indexOf("cvc-") > -1) {
                    Exception ex = new Exception(erros);
                    ex.initCause(ixmle.getCause());
                    throw ex;

                } else {
                    throw ixmle;
                }

            } catch (SanNFeException snfeex) {

                // A client failure propagates for standalone DPEC. In the lot flow it only clears
                // loteEnviado and rolls back, so gerarLote can react.
                if (onlyDpec) {
                    throw snfeex;
                }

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
     * Método para envio do lote de notas a SEFAZ. Se houver sucesso grava o lote, atualiza o NuLoteNota e atualiza o
     * StatusNfe para 'E' (Enviado). Caso contrário grava o lote com a observação do retorno e não altera o StatusNfe
     * da nota.
     *
     * @throws Exception
     */
    private void enviarLote() throws Exception {

        // Sending requires the key map, which is empty when nothing was numbered.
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
        String xmlLote = null;

        try {

            hnd = JapeSession.open();

            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // A lot number is drawn in its own committed transaction before the XML is built, so a
            // failed send still consumes it.
            this.novoNroLote();

            xmlLote = this.gerarXMLLote(ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "enviNFe"), String.valueOf(informacoesLoteNfe.getNuLote()));

            // Same size estimate as enviarDPEC, one signature per note in the key map.
            int tamLote = xmlLote.length() + (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.getNotasPorChaveNfe().size());

            if (tamLote > 500000) {
                throw new Exception("XML de lote está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
            }

            try {

                nfeServiceReturn = SanNFe.getInstance().nfeRecepcaoLote(XMLUtils.buildDocumentFromString(xmlLote), this.buildParamSanNfe());

                if (nfeServiceReturn == null) {
                    throw new Exception("Erro interno: retorno nulo de nfeRecepcaoLote!");
                }

                // getXmlSigned gives the lot as signed by the client. The XML stored for each note
                // comes from it, not from the unsigned text.
                Document doc = nfeServiceReturn.getXmlSigned();
                Element cStatEl = nfeServiceReturn.getElement().getChild("cStat", Constants.NAMESPACE);
                int cStat = Integer.valueOf(cStatEl.getText());

                String strDhRecbto = null;

                Element infRecEl = nfeServiceReturn.getElement().getChild("infRec", Constants.NAMESPACE);

                Element xMotivoEl = nfeServiceReturn.getElement().getChild("xMotivo", Constants.NAMESPACE);

                // infRec supplies the receipt number and tMed for buscaProcessamentoLote, and the
                // receipt time for the lot row.
                if (infRecEl != null) {
                    Element nRecEl = infRecEl.getChild("nRec", Constants.NAMESPACE);

                    informacoesLoteNfe.setNumReceb(nRecEl.getText());

                    Element dhRecbtoEl = infRecEl.getChild("dhRecbto", Constants.NAMESPACE);
                    strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl.getText());

                    Element tMedEl = infRecEl.getChild("tMed", Constants.NAMESPACE);
                    informacoesLoteNfe.setTMed(tMedEl.getText());
                }

                DynamicVO loteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LoteNotaFiscalEletronica");

                loteVO.setProperty("NULOTE", BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()));

                // On 103 the lot row is created with receipt data. Every note found in the signed
                // lot gets NULOTENFE and status E and its signed XML stored, all in one
                // transaction.
                if (cStat == 103) {

                    //Envio do lote com Sucesso
                    tx = hnd.beginTransaction();

                    loteVO.setProperty("NUMRECEB", informacoesLoteNfe.getNumReceb());
                    loteVO.setProperty("DHRECEB", TimeUtils.buildTimestamp(strDhRecbto));

                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);

                    Element rootElem = doc.getRootElement();

                    rootElem.getAttributeValue("versao");
                    rootElem.getChild("idLote", Constants.NAMESPACE).getText();

                    List<?> notasRecebidasXml = rootElem.getChildren("NFe", Constants.NAMESPACE);

                    /**
                     * ANALISANDO mensagem
                     */
                    for (Iterator<?> iterator = notasRecebidasXml.iterator(); iterator.hasNext(); ) {

                        Element nfeElement = (Element) iterator.next();
                        Element infNFeElem = nfeElement.getChild("infNFe", Constants.NAMESPACE);

                        String chaveNFE = infNFeElem.getAttributeValue("Id");
                        // gerarXMLLote sets Id to 'NFe' plus the key, so removing the first three
                        // characters gives the key used in notasPorChaveNfe.
                        chaveNFE = chaveNFE.substring(3, chaveNFE.length());

                        BigDecimal nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);

                        if (nuNota == null) {
                            this.relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L), "Nota recebida com chave [" + chaveNFE + "] do envio do lote não selecionada para este envio.");
                            continue;
                        }

                        //Buscando a nota no banco de dados para ser atualizado seu status
                        PersistentLocalEntity cabNotaEntity = null;
                        try {
                            cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                        } catch (FinderException e) {
                            continue;
                        }

                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        String strTagProtNfe = "";
                        String strTagNfe = XMLUtils.elementToString((Element) nfeElement.clone(), "UTF-8");

                        // An empty protocol string stores only the signed NFe;
                        // buscaProcessamentoLote adds the protocol later.
                        this.gravaXmlNotaSigned(strTagNfe, nuNota, chaveNFE, strTagProtNfe);

                        cabVO.setProperty("NULOTENFE", BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()));
                        cabVO.setProperty("STATUSNFE", "E");

                        cabNotaEntity.setValueObject((EntityVO) cabVO);

                    } //fim do iterator

                    tx.commit();

                } else {
                    // Any other code records the lot with the code and message in OBSERVACAO and
                    // leaves the notes' status unchanged.
                    tx = hnd.beginTransaction();

                    // The text 'cStat-xMotivo' is padded by padl to 255, and characters 1 to 254
                    // are kept.
                    String observacao = StringUtils.padl((cStatEl.getText()).concat("-").concat(xMotivoEl.getText()), 255).substring(1, 255);

                    loteVO.setProperty("OBSERVACAO", observacao);
                    loteVO.setProperty("DHRECEB", TimeUtils.buildTimestamp(strDhRecbto));

                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);

                    tx.commit();

                    // Codes 108 and 109 clear loteEnviado so gerarLote moves to the next position;
                    // other rejections leave it true.
                    if (cStat == 108) {
                        informacoesLoteNfe.setLoteEnviado(false);
                    } else if (cStat == 109) {
                        informacoesLoteNfe.setLoteEnviado(false);
                    }
                }
            } catch (NotTrustCertificateException ntce) {
                throw ntce;
            } catch (InternetNotConnectedException ince) {
                throw new Exception("Não foi possível obter conexão com a internet");
            } catch (InvalidXMLException ixmle) {

                String erros = this.analisaErros(ixmle.getMessage());

                if (erros.indexOf("cvc-") > -1) {
                    Exception ex = new Exception(erros);
                    ex.initCause(ixmle.getCause());
                    throw ex;

                }
                // Demais erros de XML não interrompem o envio do lote
            } catch (SanNFeException snfeex) {

                // A client failure marks the lot as not sent and rolls back without throwing.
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
	 * Fills dadosNotaNFE with the note number, random number and access key. A real key
	 * (chaveFalsa false) is built only when CHAVENFE is empty; otherwise the stored key and
	 * NUMALEATORIO are reused. A fake key, used for validation XML, is always rebuilt and uses
	 * number 1 when the note has none. Nothing is written to the header here.
	 */
	private void gerarChaveNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, boolean chaveFalsa,
			BigDecimal numAleatorio, DadosNotaNFE dadosNotaNFE) throws Exception {
		String chaveNFE = "";
		int numNota = 0;

		// Chave falsa para nota sem numero usa o numero 1
		if (chaveFalsa && cabVO.asInt("NUMNOTA") == 0) {
			numNota = 1;
		} else if (cabVO.asInt("NUMNOTA") > 0) {
			numNota = cabVO.asInt("NUMNOTA");
		} else if (cabVO.asInt("NUMNOTA") <= 0) {
			throw new Exception("Não é possível gerar a 'Chave da NFE' para uma nota com número zero.");
		}

		dadosNotaNFE.setNumNota(numNota);

		if (chaveFalsa
				|| (cabVO.asString("CHAVENFE") == null || "".equals(cabVO.asString("CHAVENFE")))) {

			// A zero random number means none was given, so a new one is generated.
			if (numAleatorio.intValue() == 0) {
				dadosNotaNFE.setNumAlteatorio(ComercialNFEUtils.gerarNumeroAleatorio());
			} else {
				dadosNotaNFE.setNumAlteatorio(numAleatorio);
			}

			// The key joins the UF IBGE code (2 digits), DTNEG as yyMM, company CNPJ, document
			// model code, series (3), number (9) and random number (9), then the check digit from
			// calculoDigitoNFE. With a two-digit model code this is 43 digits plus one, the 44 of
			// CHAVENFE_IGUAL_ZERO.
			chaveNFE = StringUtils.stringZero(cabVO.asInt("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2)
					+ yyMMFormat.format(cabVO.asTimestamp("DTNEG")) + cabVO.asString("Empresa.CGC")
					+ ComercialNFEUtils.getCodModDocGov(cabVO.asInt("TipoOperacao.CODMODDOC"))
					+ StringUtils.stringZero(
							Integer.valueOf(ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "")), 3)
					+ StringUtils.stringZero(numNota, 9)
					+ StringUtils.stringZero(dadosNotaNFE.getNumAlteatorio(), 9);

			dadosNotaNFE.setChaveNFE(chaveNFE + calculoDigitoNFE(chaveNFE));

		} else {
			dadosNotaNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
			dadosNotaNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
		}
	}

	/**
	 * Builds the DPEC XML of each selected note, keyed by NUNOTA, and shrinks the selection to the
	 * notes that got one. Each note must be confirmed (STATUSNOTA 'L') or the method throws. Notes
	 * lacking a key or number get a fake key with type 4.
	 */
	private Map<BigDecimal, Element> gerarMapXMLDPEC() throws Exception {
		Map<BigDecimal, Element> xmlDPEC = new HashMap<>();
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
			return xmlDPEC;

		JapeSession.SessionHandle hnd = null;
		Collection<BigDecimal> lisXmlNotas = new ArrayList<>();
		try {
			hnd = JapeSession.open();
			BigDecimal nuNota;
			GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

			for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
				DadosNotaNFE dadosNFE = new DadosNotaNFE();

				nuNota = (BigDecimal) ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				DynamicVO cabVO = null;
				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
					cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				} catch (FinderException e) {
					continue; // vai para a proxima iteracao do loop...
				}

				if (!"L".equals(cabVO.asString("STATUSNOTA")))
					throw new Exception("Erro Interno: Nota " + nuNota + " não confirmada!");

				// Verifica se já possui chave
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null)
						|| (cabVO.asInt("NUMNOTA") == 0)) {
					dadosNFE.setTpEmisNFE(4); // gerando nota DPEC
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(cabVO.asInt("NUMNOTA"));
					// With TPEMISNFE 0 the current service picks the type: 'SCAN' gives 3, 'DPEC'
					// gives 4, anything else gives 1. A type already on the note is kept.
					if (cabVO.asInt("TPEMISNFE") == 0) {
						if ("SCAN".equals(informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 3  
									: cabVO.asInt("TPEMISNFE"));
						} else if ("DPEC".equals(informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 4 
									: cabVO.asInt("TPEMISNFE"));
						} else {
							dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 1
									: cabVO.asInt("TPEMISNFE"));
						}
					} else { // Valor ja definido na nota e mantido
						dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE"));
					}
				}
				if (StringUtils.getEmptyAsNull(dadosNFE.getChaveNFE()).equals("")) {
					relatorioServicosNfe.addAviso(nuNota,
							"Não foi possível criar a ChaveNFE para fazer a validação básica da " + nuNota + ".");
					continue;
				}

				// The generator receives only the note number and key; gerarXMLNotasDpec later
				// overwrites the chNFe text from the header.
				Element xmlNotaDpec = geradorXMLNFE.gerarXmlNotaDpec(false, nuNota.intValue(), dadosNFE.getChaveNFE());

				xmlDPEC.put(cabVO.asBigDecimal("NUNOTA"), xmlNotaDpec);
				lisXmlNotas.add(cabVO.asBigDecimal("NUNOTA"));
			}
			geradorXMLNFE.releaseResources();
			informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);
			return xmlDPEC;
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Regular-NF-e counterpart of gerarMapXMLDPEC: fake keys get type 1, and a note is skipped
	 * with a warning when no key could be built. The selection shrinks to notes with XML, so notes
	 * missing from the database drop out silently.
	 */
	private Map<BigDecimal, Element> gerarMapXMLNota() throws Exception {

		Map<BigDecimal, Element> xmlNfe = new HashMap<>();
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
			return xmlNfe;

		JapeSession.SessionHandle hnd = null;
		Collection<BigDecimal> lisXmlNotas = new ArrayList<>();
		try {
			hnd = JapeSession.open();
			BigDecimal nuNota;
			GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

			for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
				DadosNotaNFE dadosNFE = new DadosNotaNFE();

				nuNota = (BigDecimal) ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				DynamicVO cabVO = null;
				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
					cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				} catch (FinderException e) {
					continue; // vai para a proxima iteracao do loop...
				}

				if (!"L".equals(cabVO.asString("STATUSNOTA")))
					throw new Exception("Erro Interno: Nota " + nuNota + " não confirmada!");

				// Verifica se já possui chave
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null)
						|| (cabVO.asInt("NUMNOTA") == 0)) {
					dadosNFE.setTpEmisNFE(1);
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(cabVO.asInt("NUMNOTA"));
					if (cabVO.asInt("TPEMISNFE") == 0) {
						if ("SCAN".equals(informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 3  
									: cabVO.asInt("TPEMISNFE"));
						} else if ("DPEC".equals(informacoesLoteNfe.getStrUFServico())) {
							dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 4 
									: cabVO.asInt("TPEMISNFE"));
						} else {
							dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 1
									: cabVO.asInt("TPEMISNFE"));
						}
					} else { // Valor ja definido na nota e mantido
						dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE"));
					}
				}
				if (StringUtils.getEmptyAsNull(dadosNFE.getChaveNFE()) == null) {
					relatorioServicosNfe.addAviso(nuNota,
							"Não foi possível criar a ChaveNFE para fazer a validação básica da " + nuNota + ".");
					continue;
				}

				// The note XML is generated with the key, number, random number and type chosen
				// above. gerarXMLLote later rewrites these fields from the numbered header.
				Element XMLNota = geradorXMLNFE.gerarXMLdaNota(false, dadosNFE.getChaveNFE(), dadosNFE.getNumNota(),
						dadosNFE.getNumAlteatorio(), dadosNFE.getTpEmisNFE(), cabVO.asBigDecimal("NUNOTA").intValue());

				xmlNfe.put(cabVO.asBigDecimal("NUNOTA"), XMLNota);
				lisXmlNotas.add(cabVO.asBigDecimal("NUNOTA"));
			}

			geradorXMLNFE.releaseResources();
			informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);

			return xmlNfe;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Wraps the prepared note XMLs in enviNFe with the lot id, first refreshing each note from its
	 * numbered header. Id becomes 'NFe' plus the key, and cNF, serie, nNF, tpEmis and cDV are
	 * rewritten. This is needed because the XML was generated before numbering, possibly with a
	 * fake key.
	 */
	private String gerarXMLLote(String versao, String nuLote) throws Exception {
		Element enviNFEElLote = new Element("enviNFe", Constants.NAMESPACE);
		enviNFEElLote.setAttribute("versao", versao);
		Element idLoteEl = new Element("idLote", Constants.NAMESPACE);
		idLoteEl.addContent(nuLote);
		enviNFEElLote.addContent(idLoteEl);
		Iterator<?> iterator;
		for (iterator = informacoesLoteNfe.getXmlNotas().entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
			BigDecimal nuNota = (BigDecimal) entry.getKey();
			// buscando o cabecalho da nota novamente
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			Element nfeEl = (Element) entry.getValue();

			// Altera atributo ID com chave de acesso da NF-e
			Element infNFeEl = nfeEl.getChild("infNFe");
			String chaveNFE = cabVO.asString("CHAVENFE").trim();
			// The check digit is the key's last character, and an empty key gives an empty cDV.
			// Example: a key ending in '7' sets cDV to 7.
			String DV = "".equals(chaveNFE) ? "" : chaveNFE.substring(chaveNFE.length() - 1);
			XMLUtils.setAttibuteValue(infNFeEl, "Id", "NFe" + chaveNFE);

			Element ideEl = infNFeEl.getChild("ide");

			// Atualiza o valor do campo cNF (codigo numerico que compoe a chave de acesso e
			// a <cDV>)
			Element cNFEl = ideEl.getChild("cNF");
			// cNF is NUMALEATORIO padded to nine digits, the same field used inside the key.
			XMLUtils.setText(cNFEl, StringUtils.stringZero(cabVO.asInt("NUMALEATORIO"), 9));

			// Atualiza o valor do campo serie
			Element serieEl = ideEl.getChild("serie");
			XMLUtils.setText(serieEl, ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), ""));

			// Atualiza o valor do campo nNF
			Element nNFEl = ideEl.getChild("nNF");
			XMLUtils.setText(nNFEl, cabVO.asBigDecimal("NUMNOTA"));

			// Atualiza valor da tag tpEmis
			Element tpEmisEl = ideEl.getChild("tpEmis");
			XMLUtils.setText(tpEmisEl, cabVO.asInt("TPEMISNFE"));
			
			// Atualiza o valor da tag DV
			Element cDVEl = ideEl.getChild("cDV");
			XMLUtils.setText(cDVEl, DV);

			enviNFEElLote.addContent(nfeEl);
		}
		// Alterando namespace das notas
		String strXmNota = XMLUtils.elementToString(enviNFEElLote, "UTF-8");
		// The notes were created without a namespace and serialize with xmlns=""; the rewrite
		// gives them the NF-e namespace.
		strXmNota = ComercialNFEUtils.preencheNameSpace(strXmNota, "<NFe xmlns=\"\">",
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

		strXmNota = ComercialNFEUtils.ajustaCaracteres(strXmNota);
		strXmNota = ComercialNFEUtils.retiraQuebraLinha(strXmNota);

		return strXmNota;
	}

	/**
	 * Builds envDPEC: the company's emitter block from GeradorXmlNFe, then one DPEC entry per
	 * mapped note with chNFe set from the header's current key after numbering. Notes missing from
	 * the database are left out.
	 */
	@SuppressWarnings("unchecked")
	private String gerarXMLNotasDpec(String versao) throws Exception {

		Element envDPECEl = new Element("envDPEC", Constants.NAMESPACE);
		envDPECEl.setAttribute("versao", versao);

		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		Element infDPECEl = new Element("infDPEC");
		infDPECEl.addContent(geradorXMLNFE.gerarEmitenteDPEC(infDPECEl, informacoesLoteNfe.getCodEmpLote()));
		geradorXMLNFE.releaseResources();

		Iterator<?> iterator;
		DynamicVO cabVO;
		for (iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<BigDecimal, Element> entry = (Map.Entry<BigDecimal, Element>) iterator.next();
			BigDecimal nuNota = (BigDecimal) entry.getKey();
			cabVO = null;
			try {
				cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}
			Element notaDpecEl = (Element) entry.getValue();
			Element chNFeEl = notaDpecEl.getChild("chNFe");
			String chaveNFE = cabVO.asString("CHAVENFE").trim();
			XMLUtils.setText(chNFeEl, chaveNFE);
			infDPECEl.addContent(notaDpecEl);
		}

		envDPECEl.addContent(infDPECEl);

		String strXmlNotaDpec = XMLUtils.elementToString(envDPECEl, "UTF-8");
		// Removes the empty namespace declaration from infDPEC so it inherits the namespace of
		// envDPEC.
		strXmlNotaDpec = ComercialNFEUtils.preencheNameSpace(strXmlNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC");

		strXmlNotaDpec = ComercialNFEUtils.ajustaCaracteres(strXmlNotaDpec);
		strXmlNotaDpec = ComercialNFEUtils.retiraQuebraLinha(strXmlNotaDpec);

		return strXmlNotaDpec;
	}

	/**
	 * Joins the messages with line breaks and trims. Above 4000 characters the first 3999 are
	 * kept; example: 4500 characters are stored as characters 0 to 3998, trimmed.
	 */
	private void gravaAcompanhamentoNota(BigDecimal nuNota, Collection<String> mensagensNota) throws Exception {

		StringBuffer bufmensagens = new StringBuffer();
		for (Iterator<?> iterator = mensagensNota.iterator(); iterator.hasNext();) {
			String linhaMsg = (String) iterator.next();
			bufmensagens.append(linhaMsg + "\n");
		}

		String ocorrencia = (bufmensagens.toString().trim().length() > 4000
				? bufmensagens.toString().substring(0, 3999).trim()
				: bufmensagens.toString().trim());

		dadosAcompanhamentoNota(nuNota, ocorrencia);
	}

	/**
	 * Updates the note's ArquivoNFe row, or creates it when missing; setValoresArquivoNfe decides
	 * which columns change.
	 */
	private void gravaXmlNotaSigned(String strTagNfe, BigDecimal nuNota, String chaveNFE, String strTagProtNfe)
			throws Exception {
		PersistentLocalEntity arquivoNfeEntity = null;
		DynamicVO arquivoNfeVO = null;
		try {
			arquivoNfeEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ArquivoNFe", new Object[] { nuNota });
			arquivoNfeVO = (DynamicVO) arquivoNfeEntity.getValueObject();
			setValoresArquivoNfe(arquivoNfeVO, strTagNfe, chaveNFE, strTagProtNfe);
			arquivoNfeEntity.setValueObject(arquivoNfeVO);
		} catch (FinderException e) {
			arquivoNfeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ArquivoNFe");
			arquivoNfeVO.setProperty("NUNOTA", nuNota);
			setValoresArquivoNfe(arquivoNfeVO, strTagNfe, chaveNFE, strTagProtNfe);
			arquivoNfeEntity = EntityFacadeFactory.getDWFFacade().createEntity("ArquivoNFe", arquivoNfeVO);
		}
	}

	/**
	 * Generates the note's boletos and passes pending prints to the report.
	 */
	private void imprimeBoletaHelpper(BigDecimal nuNota) throws Exception {
		BoletoHelper boletoHelper = new BoletoHelper();
		boletoHelper.gerarBoletoPorNota(nuNota);

		if (boletoHelper.hasImpressoesPendentes())
			relatorioServicosNfe.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
	}

	/**
	 * Prints for notes in the processed reply whose status is D or A after the update. The DANFE
	 * needs TOP EMITENOTA 'S'; the boleto needs EMITEBOLETA 'S' on both TOP and negotiation type
	 * and a non-zero ATUALFIN. Errors are caught per note and become warnings.
	 */
	private void imprimeDanfe(Collection<?> notasProcessadasXml) throws Exception {
		if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0)
			return;

		for (Iterator<?> iterator = notasProcessadasXml.iterator(); iterator.hasNext();) {
			Element nfeElement = (Element) iterator.next();
			Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);
			Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);

			String chaveNFE = infNFeElem.getText();
			BigDecimal nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);
			if (nuNota == null)
				continue;

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}

			try {
				if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null)
						&& ("D-A".indexOf(cabVO.asString("STATUSNFE")) > -1)) {
					if ("S".equals(cabVO.asString("TipoOperacao.EMITENOTA")))
						imprimeNotaHelpper(cabVO.asBigDecimal("NUNOTA"));

					if (("S".equals(cabVO.asString("TipoOperacao.EMITEBOLETA"))) && ("S".equals(cabVO.asString("TipoNegociacao.EMITEBOLETA"))) && (cabVO.asInt("TipoOperacao.ATUALFIN") != 0))
						imprimeBoletaHelpper(cabVO.asBigDecimal("NUNOTA"));
				}
			} catch (Exception ignoredException) {
				ignoredException.printStackTrace();
				relatorioServicosNfe.addAviso(cabVO.asBigDecimal("NUNOTA"), "Erro na impressão da nota.");
			}
		}
	}

	/**
	 * One label/value row of a service result shown in the report.
	 */
	public static class ResultadoServico {
		String descricao;
		String valor;

		public ResultadoServico() {

		}

		public ResultadoServico(String descr, String vlr) {
			this.descricao = descr;
			this.valor = vlr;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getValor() {
			return valor;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public void setValor(String valor) {
			this.valor = valor;
		}
	}

	/**
	 * Prints one note, then copies the helper's messages to the report as warnings and its pending
	 * prints as requested prints.
	 */
	private void imprimeNotaHelpper(BigDecimal nuNota) throws Exception {
		ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();

		impressaoNotaHelpper.inicializaNota(nuNota);
		impressaoNotaHelpper.validacoesImpressaoNota();
		impressaoNotaHelpper.imprimirNota();

		if (impressaoNotaHelpper.hasMensagens()) { // teve erro
			for (String msg : impressaoNotaHelpper.getMensagens()) {
				relatorioServicosNfe.addAviso(nuNota, "Problemas ao tentar imprimir nota: " + msg);
			}

		}

		if (impressaoNotaHelpper.hasImpressoesPendentes()) {
			relatorioServicosNfe.addImpressoesSolicitadas(impressaoNotaHelpper.getImpressoesSolicitadas());
		}
	}

	/**
	 * Throws an Exception stating that the configured NF-e layout version is no longer accepted;
	 * public entry points call it first.
	 */
	private void validarVersaoObsoleta() throws Exception {
		throw new Exception(
				"A empresa está configurada para utilizar uma versão anterior à 2.0 da NFE. Essa versão não é mais aceita pela receita estadual/federal. A versão mínima a ser utilizada é a versão 4.01.");
	}

	/**
	 * Builds the request for simple services: a root named after the service with versao and
	 * tpAmb. consReciNFe then adds nRec from numReceb. Any other name adds cUF and xServ, which is
	 * 'STATUS' for consStatServ, 'CONSULTAR' for consSitNFe and empty otherwise. Line breaks are
	 * removed from the result.
	 */
	private String montaCabServico(String constanteServico, DynamicVO empVO) throws Exception {
		Element cabServicoEl = new Element(constanteServico, Constants.NAMESPACE);
		String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), constanteServico);

		cabServicoEl.setAttribute("versao", versao);

		Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
		tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
		cabServicoEl.addContent(tpAmbElem);

		if (constanteServico.equals("consReciNFe")) {
			Element nRecEnvEl = new Element("nRec", Constants.NAMESPACE);
			nRecEnvEl.addContent(informacoesLoteNfe.getNumReceb());
			cabServicoEl.addContent(nRecEnvEl);

		} else {
			Element UFEL = new Element("cUF", Constants.NAMESPACE);
			UFEL.addContent(String.valueOf(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE")));
			cabServicoEl.addContent(UFEL);

			Element xServEl = new Element("xServ", Constants.NAMESPACE);
			if (constanteServico.equals("consStatServ")) {
				xServEl.addContent("STATUS");
			} else if (constanteServico.equals("consSitNFe")) {
				xServEl.addContent("CONSULTAR");
			}
			cabServicoEl.addContent(xServEl);
		}

		String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
		cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
		return cabServico;
	}

	/**
	 * Joins the stored NFe and protocol XML into an nfeProc root carrying the lot layout version.
	 * Either part null gives an empty string, which makes setValoresArquivoNfe skip XMLENVCLI.
	 */
	private String montaNfeProc(char[] nfe, char[] protNfe) throws Exception {
		if (nfe == null || protNfe == null) {
			return "";
		}

		Element nfeProcEl = new Element("nfeProc", Constants.NAMESPACE);
		nfeProcEl.setAttribute("versao",
				ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "enviNFe"));
		SAXBuilder builder = new SAXBuilder();
		// impede a resolucao de entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// Inclui a tag NFE
		String strNfe = new String(nfe);
		InputStream input = new ByteArrayInputStream(strNfe.getBytes());
		Document doc = builder.build(input);

		Element rootElem = doc.getRootElement();
		// detach moves each parsed root into nfeProc, the NFe first and the protocol second.
		nfeProcEl.addContent(rootElem.detach());

		// Inclui a tag protNFE
		String strProtNfe = new String(protNfe);
		input = new ByteArrayInputStream(strProtNfe.getBytes());
		doc = builder.build(input);

		rootElem = doc.getRootElement();

		nfeProcEl.addContent(rootElem.detach());

		String nfeProc = XMLUtils.elementToString(nfeProcEl, "UTF-8");

		// The element is parsed again and written back as a whole document in UTF-8.
		Document docNfeDoc = XMLUtils.buildDocumentFromString(nfeProc);
		String nfeProcEnconding = XMLUtils.documentToString(docNfeDoc, "UTF-8");

		return nfeProcEnconding;
	}

	/**
	 * Turns a service reply into report rows. It reads infProt, infInut or infCanc when present,
	 * in that order, and otherwise the root. Only tags found become rows, after two fixed rows
	 * naming the service and its origin. Example: a reply under the company UF shows origin 'SEFAZ
	 * - ' plus that UF.
	 */
	private void montaRetornoConsulta(NFeServiceReturn nfeServiceReturn, String servico) {
		// obtem a origem da requisicao (SEFAZ, SCAN, etc)
		String consultarServico = informacoesLoteNfe.getStrUFServico().equals("SCAN") ? "SCAN"
				: "SEFAZ - " + informacoesLoteNfe.getStrUFServico();

		// Obtem o retorno da sefaz
		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		Element infProtEl = nfeServiceReturnEl.getChild("infProt", Constants.NAMESPACE);
		Element infInutEl = nfeServiceReturnEl.getChild("infInut", Constants.NAMESPACE);
		Element infCancEl = nfeServiceReturnEl.getChild("infCanc", Constants.NAMESPACE);

		Element tpAmbEl = null, verAplicEl = null, cStatEl = null, xMotivoEl = null, cUFEl = null, dhRecbtoEl = null,
				chNFeEl = null, nProtEl = null;
		String strDhRecbto = null;

		if (infProtEl != null) {
			tpAmbEl = infProtEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = infProtEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = infProtEl.getChild("xMotivo", Constants.NAMESPACE);
			cUFEl = infProtEl.getChild("cUF", Constants.NAMESPACE);
			dhRecbtoEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = infProtEl.getChild("chNFe", Constants.NAMESPACE);
			nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
		} else if (infInutEl != null) {
			tpAmbEl = infInutEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = infInutEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = infInutEl.getChild("xMotivo", Constants.NAMESPACE);
		} else if (infCancEl != null) {
			tpAmbEl = infCancEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = infCancEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = infCancEl.getChild("xMotivo", Constants.NAMESPACE);
		} else {
			tpAmbEl = nfeServiceReturnEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = nfeServiceReturnEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = nfeServiceReturnEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", Constants.NAMESPACE);
			cUFEl = nfeServiceReturnEl.getChild("cUF", Constants.NAMESPACE);
			dhRecbtoEl = nfeServiceReturnEl.getChild("dhRecbto", Constants.NAMESPACE);
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = nfeServiceReturnEl.getChild("chNFe", Constants.NAMESPACE);
			nProtEl = nfeServiceReturnEl.getChild("nProt", Constants.NAMESPACE);
		}

		Collection<ResultadoServico> resultadoServico = new ArrayList<ResultadoServico>();
		resultadoServico.add(new ResultadoServico("Resultado", servico));
		resultadoServico.add(new ResultadoServico("Consultar SEFAZ/SCAN/DPEC", consultarServico));
		if (tpAmbEl != null) {
			resultadoServico.add(new ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico
					.add(new ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cUFEl != null) {
			resultadoServico.add(new ResultadoServico("Código da UF que atendeu a solicitação", cUFEl.getText()));
		}
		if (chNFeEl != null) {
			resultadoServico.add(new ResultadoServico("Chave de Acesso", chNFeEl.getText()));
		}
		if (strDhRecbto != null) {
			resultadoServico.add(new ResultadoServico("Data e hora de recebimento", strDhRecbto));
		}
		if (nProtEl != null) {
			resultadoServico.add(new ResultadoServico("Número do protocolo", nProtEl.getText()));
		}

		// Each reply becomes a new report entry numbered by the helper's counter.
		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);

	}

	/**
	 * DPEC-query counterpart of montaRetornoConsulta. The registration details from
	 * retDPEC/infDPECReg become rows only when the root cStat is 125.
	 */
	private void montaRetornoConsultaDpec(NFeServiceReturn nfeServiceReturn, String servico) {
		// obtem a origem da requisicao (SEFAZ, SCAN, etc)
		String consultarServico = informacoesLoteNfe.getStrUFServico();

		// Obtem o retorno da sefaz
		Element nfeReturnEl = nfeServiceReturn.getElement();
		Element tpAmbEl = nfeReturnEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicEl = nfeReturnEl.getChild("verAplic", Constants.NAMESPACE);
		Element cStatEl = nfeReturnEl.getChild("cStat", Constants.NAMESPACE);
		int cStat = Integer.valueOf(cStatEl.getText());
		Element xMotivoEl = nfeReturnEl.getChild("xMotivo", Constants.NAMESPACE);

		Element retDPECEl = nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE);
		Element infDPECRegEl = retDPECEl.getChild("infDPECReg", Constants.NAMESPACE);
		Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
		String nRegDPEC = nRegDPECEl.getText();

		Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
		String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());

		Element cStatDpecEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
		int cStatDpec = Integer.valueOf(cStatDpecEl.getText());

		Element xMotivoDpecEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);

		String xMotivoDpec = xMotivoDpecEl.getText();
		Element envDPECEl = infDPECRegEl.getChild("envDPEC", Constants.NAMESPACE);
		Element infDPECEl = envDPECEl.getChild("infDPEC", Constants.NAMESPACE);
		Element resNFeEl = infDPECEl.getChild("resNFe", Constants.NAMESPACE);

		String chaveNFE = resNFeEl.getChildText("chNFe", Constants.NAMESPACE);

		Collection<ResultadoServico> resultadoServico = new ArrayList<ResultadoServico>();
		resultadoServico.add(new ResultadoServico("Resultado", servico));
		resultadoServico.add(new ResultadoServico("Consultar SEFAZ/SCAN/DPEC", consultarServico));
		if (tpAmbEl != null) {
			resultadoServico.add(new ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico
					.add(new ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cStat == 125) {
			resultadoServico.add(new ResultadoServico("Chave de acesso", chaveNFE));
			resultadoServico.add(new ResultadoServico("Número do protocolo", nRegDPEC));
			resultadoServico.add(new ResultadoServico("Data e hora de recebimento", strDhRegDPECEl));
			resultadoServico.add(new ResultadoServico("Código do status da resposta", String.valueOf(cStatDpec)));
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoDpec));
		}

		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);

	}

	/**
	 * Formats one protNFe as history lines. A null nuNota, used for the all-zero key, starts with
	 * 'ERRO NÃO CATALOGADO', and a missing nProt shows 'sem nro protocolo'. dhRecbto, tpAmb,
	 * verAplic and xMotivo must be present.
	 */
	private Collection<String> montaRetornoNota(Element nfeElement, BigDecimal nuNota) {
		Collection<String> mensagensNota = new ArrayList<String>();

		Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);
		Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
		String chaveNFE = infNFeElem.getText();

		Element cStatNotaEl = infProtElem.getChild("cStat", Constants.NAMESPACE);
		Element nProtNotaEl = infProtElem.getChild("nProt", Constants.NAMESPACE);
		String strnProtNota = (nProtNotaEl == null) ? "sem nro protocolo" : nProtNotaEl.getText();

		Element dhRecbtoNotaEl = infProtElem.getChild("dhRecbto", Constants.NAMESPACE);
		String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());

		Element tpAmbNotaEl = infProtElem.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicNotaEl = infProtElem.getChild("verAplic", Constants.NAMESPACE);
		Element xMotivoNotaEl = infProtElem.getChild("xMotivo", Constants.NAMESPACE);

		if (nuNota == null) {
			mensagensNota.add("ERRO NÃO CATALOGADO");
		} else {
			mensagensNota.add("Número Único da Nota ........................: " + nuNota);
		}

		mensagensNota.add("Identificação do ambiente ...................: " + tpAmbNotaEl.getText());
		mensagensNota.add("Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText());
		mensagensNota.add("Chave de acesso .............................: " + chaveNFE);
		mensagensNota.add("Data e hora de processamento ................: " + strDhRecbtoNota);
		mensagensNota.add("Número do protocolo .........................: " + strnProtNota);
		mensagensNota.add("Código do status da resposta ................: " + cStatNotaEl.getText());
		mensagensNota.add("Descrição do status da resposta .............: " + xMotivoNotaEl.getText());

		return mensagensNota;
	}

	/**
	 * Formats the DPEC reply as history lines. It expects the reply root with an infDPECReg child;
	 * a missing nRegDPEC or dhRegDPEC becomes empty.
	 */
	private Collection<String> montaRetornoNotaDpec(Element nfeElement, BigDecimal nuNota) {
		Collection<String> mensagensNota = new ArrayList<String>();

		Element infDPECRegEl = nfeElement.getChild("infDPECReg", Constants.NAMESPACE);
		Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);

		String chaveNFE = "";
		if (nRegDPECEl != null) {
			chaveNFE = nRegDPECEl.getText();
		}

		Element cStatNotaEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);

		Element dhRecbtoNotaEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
		String strDhRecbtoNota = "";
		if (dhRecbtoNotaEl != null) {
			strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
		}

		Element tpAmbNotaEl = infDPECRegEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicNotaEl = infDPECRegEl.getChild("verAplic", Constants.NAMESPACE);
		Element xMotivoNotaEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);

		if (nuNota == null) {
			mensagensNota.add("ERRO NÃO CATALOGADO");
		} else {
			mensagensNota.add("Número Único da Nota ........................: " + nuNota);
		}

		mensagensNota.add("Identificação do ambiente ...................: " + tpAmbNotaEl.getText());
		mensagensNota.add("Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText());
		mensagensNota.add("Chave de acesso .............................: " + chaveNFE);
		mensagensNota.add("Data e hora de processamento ................: " + strDhRecbtoNota);
		mensagensNota.add("Número do recebimento........................: " + chaveNFE);
		mensagensNota.add("Código do status da resposta ................: " + cStatNotaEl.getText());
		mensagensNota.add("Descrição do status da resposta .............: " + xMotivoNotaEl.getText());

		return mensagensNota;
	}

	/**
	 * Wraps one serialized DPEC entry in envDPEC with the emitter block, so validacaoBasicaDPEC
	 * can validate one note at a time.
	 */
	private String montarXMLDpec(String versao, String corpoXMLNotaDpec) throws Exception {
		String strXmNotaDpec;
		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		Element envDPECEl = new Element("envDPEC", Constants.NAMESPACE);
		envDPECEl.setAttribute("versao", versao);

		Element infDPECEl = new Element("infDPEC");
		infDPECEl.addContent(geradorXMLNFE.gerarEmitenteDPEC(infDPECEl, informacoesLoteNfe.getCodEmpLote()));

		geradorXMLNFE.releaseResources();

		infDPECEl.addContent(corpoXMLNotaDpec);

		envDPECEl.addContent(infDPECEl);

		strXmNotaDpec = XMLUtils.elementToString(envDPECEl, "UTF-8"); // gera a string
		strXmNotaDpec = ComercialNFEUtils.preencheNameSpace(strXmNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC");
		strXmNotaDpec = ComercialNFEUtils.ajustaCaracteres(strXmNotaDpec);
		strXmNotaDpec = ComercialNFEUtils.retiraQuebraLinha(strXmNotaDpec);

		return strXmNotaDpec;
	}

	/**
	 * Wraps one serialized NFe in enviNFe with the given lot id; validacaoBasicaSanNFE calls it
	 * with id '1' to validate notes one at a time.
	 */
	private String montarXMLNFE(String versao, String nuLote, String corpoXMLNota) throws Exception {

		Element enviNFEEl = new Element("enviNFe", Constants.NAMESPACE);
		enviNFEEl.setAttribute("versao", versao);

		Element idLoteEl = new Element("idLote", Constants.NAMESPACE);
		idLoteEl.addContent(nuLote);

		enviNFEEl.addContent(idLoteEl);
		enviNFEEl.addContent(corpoXMLNota);

		String strXmNota = XMLUtils.elementToString(enviNFEEl, "UTF-8");
		strXmNota = ComercialNFEUtils.preencheNameSpace(strXmNota, "<NFe xmlns=\"\">", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		strXmNota = ComercialNFEUtils.ajustaCaracteres(strXmNota);
		strXmNota = ComercialNFEUtils.retiraQuebraLinha(strXmNota);
		return strXmNota;
	}

	/**
	 * Draws the next lot number through pegaCodigoTGFNUM in its own transaction and stores it in
	 * informacoesLoteNfe.
	 */
	private void novoNroLote() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					BigDecimal nuLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
					informacoesLoteNfe.setNuLote(nuLote.intValue());
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Numbers a note and sets its key. An unnumbered note may switch series: type 1 on a SCAN
	 * series, or type 3 on a SEFAZ series, takes the alternative from SERIENFESCAN, which must be
	 * of the other kind. Series and type are then saved and NumeracaoNotaHelper numbers it. An
	 * already numbered note only gets a type when it has none (the given type for SEFAZ series, 3
	 * otherwise) and fresh movement date and time.
	 */
	private void numerarNotaNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, DadosNotaNFE dadosNFE) throws Exception{

		int serieNota = 0;
		String serieAlternativa = "";
		boolean ehSerieOrigSEFAZ = false;

		serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		serieAlternativa = cabVO.asString("SERIENOTA");
		ehSerieOrigSEFAZ = serieNota < 900 || serieNota > 999 ? true : false; 

		if (cabVO.asInt("NUMNOTA") == 0) {

			// Example: series '1' (SEFAZ) with type 3 needs an alternative within 900-999, and an
			// alternative like '2' throws. Type 3 on series '900' keeps the series.
			if (dadosNFE.getTpEmisNFE() == 1 && !ehSerieOrigSEFAZ || dadosNFE.getTpEmisNFE() == 3 && ehSerieOrigSEFAZ) {

				serieAlternativa = ComercialNFEUtils.getSerieScan(cabVO.asString("SERIENOTA"));
				if (StringUtils.getNullAsEmpty(serieAlternativa).equals("")) {
					throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Não encontrada a série alternativa no parâmetro SERIENFESCAN.");
				}
				serieNota = ComercialNFEUtils.getSerieValidada(serieAlternativa, "Parâmetro SERIENFESCAN. ");

				if (serieNota >= 900 && serieNota <= 999) {
	
					if (!ehSerieOrigSEFAZ) {
						throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é do SCAN e deveria ser da SEFAZ.");
					}
				} else {

					if (ehSerieOrigSEFAZ) {
						throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é da SEFAZ e deveria ser da SCAN.");
					}
				}
			}
			cabVO.setProperty("SERIENOTA", serieAlternativa);
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
			cabNotaEntity.setValueObject((EntityVO) cabVO);

			// Chama o numerador de nota
			NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
			nnh.numerarNota(cabVO);

			if (cabVO.asInt("NUMNOTA") == 0) {
				throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asString("NUNOTA") + ". Não foi possível numerar.");
			}

		} else {

			if (cabVO.asInt("TPEMISNFE") == 0) {

				if (ehSerieOrigSEFAZ) {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
				} else {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(3L));
				}
			}

			// Atualiza data e hora para o servidor atual
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

			cabVO.setProperty("DTALTER", new Timestamp(now));
			cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject((EntityVO) cabVO);
		}

		// NUMNOTA is non-zero on both paths by this point, so this block always runs.
		// gerarChaveNFE keeps an existing key and builds one only when CHAVENFE is empty, and the
		// type in dadosNFE overwrites TPEMISNFE either way.
		if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null || "".equals(cabVO.asString("CHAVENFE"))) || cabVO.asInt("NUMNOTA") != 0) {

			if (cabVO.asInt("NUMALEATORIO") == 0) {
				cabVO.setProperty("NUMALEATORIO", ComercialNFEUtils.gerarNumeroAleatorio());
			}

			gerarChaveNFE(cabVO, cabNotaEntity, false, cabVO.asBigDecimal("NUMALEATORIO"), dadosNFE);

			cabVO.setProperty("CHAVENFE", dadosNFE.getChaveNFE());
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));

			// Atualiza data e hora para o servidor atual
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

			cabVO.setProperty("DTALTER", new Timestamp(now));
			cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * Numbers every selected note, each in its own transaction. When a note has no emission type,
	 * the current service picks one: SCAN 3, DPEC 4, otherwise 1. The selection is replaced by the
	 * numbered notes only after the loop completes.
	 */
	@SuppressWarnings("unchecked")
	private void numerarNotasValidadas() throws Exception {
		
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) { // não existe notas então não vem no lote
			return;
		}

		final Collection<BigDecimal> lisNotasNumeradas = new ArrayList<BigDecimal>();

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			for (final Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {

				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {

						// next() is called inside the block, so each execWithTX call consumes
						// exactly one note of the outer loop.
						final BigDecimal nuNota = (BigDecimal) ite.next();

						PersistentLocalEntity cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						DadosNotaNFE dadosNotaNFE = new DadosNotaNFE();
						dadosNotaNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
						dadosNotaNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
						dadosNotaNFE.setNumNota(cabVO.asInt("NUMNOTA"));
						dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE"));

						if (cabVO.asInt("TPEMISNFE") == 0) {

							if ("SCAN".equals(informacoesLoteNfe.getStrUFServico())) {

								dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 3 : cabVO.asInt("TPEMISNFE"));
							} else if ("DPEC".equals(informacoesLoteNfe.getStrUFServico())) {

								dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 4 : cabVO.asInt("TPEMISNFE"));
							} else {

								dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 1 : cabVO.asInt("TPEMISNFE"));
							}
						}

						numerarNotaNFE(cabVO, cabNotaEntity, dadosNotaNFE);
						lisNotasNumeradas.add(nuNota);
					}
				});
			}
			informacoesLoteNfe.setLisNotasSelecionadas(lisNotasNumeradas);
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Writes each validation error to the report and to the note's history in one transaction;
	 * entries with a null message are ignored.
	 */
	private void salvarTGFACT(final Map<BigDecimal, String> errosValidacaoBasica) throws Exception {

		if (errosValidacaoBasica == null || errosValidacaoBasica.size() == 0) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					for (Iterator<?> ite = errosValidacaoBasica.entrySet().iterator(); ite.hasNext();) {

						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();

						if (entry.getValue() != null) {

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
	 * Keeps the selected notes that the active service may send. DANFE de segurança (type 2) and
	 * DPEC (type 4) notes need SEFAZ (1). Missing notes get a warning and are dropped.
	 */
	private void selecionaNotasServico() throws Exception {

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) { // não existe notas então não vem no lote
			return;
		}

		Collection<BigDecimal> lisNotasEnvio = new ArrayList<BigDecimal>();

		for (Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); iterator.hasNext();) {

			BigDecimal nuNota = (BigDecimal) iterator.next();

			DynamicVO cabVO = null;
			PersistentLocalEntity entity = null;

			try {
				entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				cabVO = (DynamicVO) entity.getValueObject();
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes da confirmação.");
				continue;
			}

			if (cabVO.asInt("TPEMISNFE") == 2 && informacoesLoteNfe.getServicoAtivo() != 1) {

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Danfe de Segurança só pode ser enviada se o serviço ativo for SEFAZ.");
			} else if (cabVO.asInt("TPEMISNFE") == 4 && informacoesLoteNfe.getServicoAtivo() != 1) {

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". DPEC só pode ser enviada se o serviço ativo for SEFAZ.");
			} else {
				lisNotasEnvio.add(nuNota);
			}
		}
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasEnvio);
	}

	/**
	 * Sets the key, plus the NFe XML and the protocol XML when each is non-empty. With a protocol
	 * it also builds nfeProc from the stored XML and the new protocol into XMLENVCLI, which
	 * buildAnexosEmailNota sends.
	 */
	private void setValoresArquivoNfe(DynamicVO arquivoNfeVO, String strTagNfe, String chaveNFE, String strTagProtNfe) throws Exception {

		arquivoNfeVO.setProperty("CHAVENFE", chaveNFE);

		if (!strTagNfe.equals("")) {
			arquivoNfeVO.setProperty("XML", strTagNfe.toCharArray());
		}

		if (!strTagProtNfe.equals("")) {
			arquivoNfeVO.setProperty("XMLPROTAUTNOT", strTagProtNfe.toCharArray());

			// Monta o arquivo nfeproc
			String strNfeProc = montaNfeProc((char[]) arquivoNfeVO.getProperty("XML"), (char[]) arquivoNfeVO.getProperty("XMLPROTAUTNOT"));

			if (!strNfeProc.equals("")) {
				arquivoNfeVO.setProperty("XMLENVCLI", strNfeProc.toCharArray());
			}
		}
	}

	/**
	 * Checks that parameter top.nfe.pendente.retorno names an existing TOP that updates neither
	 * stock (ATUALEST empty or 'N') nor MP stock (ATUALESTMP 0). Returns true or throws.
	 */
	private boolean validaTopPendenteRetorno() throws Exception {

		boolean validaTop = false;

		int paramTOPNFEPENRET = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
		if (paramTOPNFEPENRET == 0) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada.");
		}

		Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));

		if (topsEntity == null || topsEntity.isEmpty()) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida.");
		}

		PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
		DynamicVO topVO = (DynamicVO) topEntity.getValueObject();

		if (StringUtils.getEmptyAsNull(topVO.asString("ATUALEST")) != null && !topVO.asString("ATUALEST").equals("N")) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque.");
		}

		if (topVO.asInt("ATUALESTMP") != 0) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque de MP.");
		}

		validaTop = true;
		return validaTop;
	}

	/**
	 * Validates each DPEC entry alone through the client. A note failing with InvalidXMLException
	 * is removed from the DPEC map and the selection, gets status V, and its message, cut to 4000
	 * characters, goes into the returned map. Other errors throw and end the transaction. The
	 * early null return checks the regular XML map, which the callers fill just before.
	 */
	@SuppressWarnings("unchecked")
	private Map<BigDecimal, String> validacaoBasicaDPEC() throws Exception {

		if (informacoesLoteNfe.getXmlNotas().isEmpty()) { // não existe notas então não vem no lote
			return null;
		}

		JapeSession.SessionHandle hnd = null;

		final Map<BigDecimal, String> errosValidacaoBasica = new HashMap<BigDecimal,String>();
		// Same collection object as the selection, so removals here change the selection directly;
		// the later set call keeps that.
		final Collection<BigDecimal> lisNotasValidadas = informacoesLoteNfe.getLisNotasSelecionadas(); 

		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator(); iterator.hasNext();) {

						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
						final BigDecimal nuNota = (BigDecimal) entry.getKey();

						PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						Element dpecEl = (Element) entry.getValue();

						// PEGA A TAG DO XML DA DPEC E MONTA UM NOVO XML COM A ESTRUTURA CERTA. TAG "DPEC"
						String strXmlDpec = montarXMLDpec(ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"), XMLUtils.elementToString(dpecEl, "UTF-8"));
						try {
							SanNFe.getInstance().validarDPEC(XMLUtils.buildDocumentFromString(strXmlDpec), (Map<String,String>) buildParamSanNfe());
						} catch (Exception e) { // Captura erros da validação do XML

							if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {

								String erros = analisaErros(e.getMessage());

								iterator.remove();

								lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
								errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"), erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros);
								
								cabVO.setProperty("STATUSNFE", "V");
								cabNotaEntity.setValueObject((EntityVO) cabVO);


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
     * Same per-note validation for the regular XML against enviNFe: failing notes leave the XML
     * map and the selection and are marked V, and their messages are returned.
     */
    private Map<BigDecimal, String> validacaoBasicaSanNFE() throws Exception {
        if (this.informacoesLoteNfe.getXmlNotas().isEmpty()) {
            return null;
        }

        JapeSession.SessionHandle hnd = null;
        final Map<BigDecimal, String> errosValidacaoBasica = new HashMap<BigDecimal, String>();
        final Collection<BigDecimal> lisNotasValidadas = this.informacoesLoteNfe.getLisNotasSelecionadas();

        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    Iterator<Map.Entry<BigDecimal, Element>> iterator = ServicosNFeHelper.this.informacoesLoteNfe.getXmlNotas().entrySet().iterator();
                    while (iterator.hasNext()) {

                        Map.Entry<BigDecimal, Element> entry = iterator.next();
                        BigDecimal nuNota = entry.getKey();

                        PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        Element nfeEl = (Element) entry.getValue();
                        final String versaoLayout = ComercialNFEUtils.getVersaoLayout(ServicosNFeHelper.this.informacoesLoteNfe.getCodEmpLote(), "enviNFe");

                        final String strXmNota = montarXMLNFE(versaoLayout, "1", XMLUtils.elementToString(nfeEl, "UTF-8"));
                        try {
                            SanNFe.getInstance().validarNota(XMLUtils.buildDocumentFromString(strXmNota), buildParamSanNfe());
                        } catch (Exception e) {
                            if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                                String erros = analisaErros(e.getMessage());
                                iterator.remove();
                                lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
                                errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"), (erros.length() > 4000) ? erros.substring(0, 4000).trim() : erros);
                                cabVO.setProperty("STATUSNFE", "V");
                                cabNotaEntity.setValueObject((EntityVO) cabVO);
                            } else {
                                throw e;
                            }
                        }
                    }
                    ServicosNFeHelper.this.informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
                }

            });
        } finally {
            JapeSession.close(hnd);
        }
        return errosValidacaoBasica;
    }

    /**
     * Rejects the lot company's CNPJ when it is empty, not 14 characters, all zeros, or refused by
     * ValidadorCpfCnpj.
     */
    private void validacoesCNPJ() throws Exception {
        String ZEROS_CNPJ = StringUtils.stringZero("0", 14);
        DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
                new Object[] { BigDecimalUtil.valueOf(this.informacoesLoteNfe.getCodEmpLote()) });
        // CNPJ da empresa
        if (StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null) {
            throw new Exception("CNPJ da empresa emitente vazio!");
        }
        if (empVO.asString("CGC").length() != 14) {
            throw new Exception("CNPJ da empresa emitente não possui 14 caracteres!");
        }
        if (empVO.asString("CGC").equals(ZEROS_CNPJ)) {
            throw new Exception("CNPJ da empresa emitente não pode ser igual a zero!");
        }
        ValidadorCpfCnpj val = new ValidadorCpfCnpj();
        val.setNumber(empVO.asString("CGC"));
        val.setTypenumber(2);
        if (!val.isValid()) {
            throw new Exception("CNPJ da empresa emitente da nota está inválido! ");
        }
    }

    /**
     * Throws for denied notes (D) and for any status other than A. A note negotiated more than 7
     * days ago is not cancelled (returns false). Without a cancellation protocol in the context,
     * its UF must be listed in parameter mge.comercial.nfe.estados.cancelamento.168h or the method
     * throws, and the note is added to the client event for cancellations above the tolerance.
     */
    private boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
        if ("D".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(cancelCtx.cabVO.asBigDecimal("NUNOTA")).append(" DENEGADA não pode ser Cancelada.")
                    .toString());
        }
        if (!"A".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(cancelCtx.cabVO.asBigDecimal("NUNOTA"))
                    .append(" não está aprovada na SEFAZ, ela não pode ser cancelada.").toString());
        }

        int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), cancelCtx.cabVO.asTimestamp("DTNEG"));
        String ufOrigem = cancelCtx.cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF");

        if (qtdDiasNeg > 7) {
            CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento();
            if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {

                String paramEstadosCancelamento7dias = (String) MGECoreParameter.getParameter("mge.comercial.nfe.estados.cancelamento.168h");

                // indexOf accepts the UF anywhere in the parameter text.
                if (StringUtils.isEmpty(paramEstadosCancelamento7dias) || (paramEstadosCancelamento7dias.indexOf(ufOrigem) < 0)) {
                    throw new Exception("Cancelamento de nota de NF-e só pode ser feito em até 7 dias da emissão da nota.");
                }

                Element nota = new Element("nota");
                XMLUtils.setAttibuteValue(nota, "nuNota", cancelCtx.cabVO.asBigDecimal("NUNOTA"));
                XMLUtils.setAttibuteValue(nota, "numeroNota", cancelCtx.cabVO.asBigDecimal("NUMNOTA"));
                // Reuses an existing event element, so several notes in one request share a single
                // 'cancelamento' element.
                if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
                    Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
                    cancelamento.addContent(nota);
                } else {
                    Element cancelamento = new Element("cancelamento");
                    cancelamento.addContent(nota);
                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia", cancelamento);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Working values for numbering and XML generation of one note: key, random number, number and
     * emission type. Defaults are an empty key, zeros and type 0.
     */
    public class DadosNotaNFE {

        private BigDecimal numAlteatorio;
        private String chaveNFE;
        private int numNota;
        private int tpEmisNFE;

        public DadosNotaNFE() {
            this.numAlteatorio = BigDecimalUtil.valueOf(0L);
            this.chaveNFE = "";
            this.numNota = 0;
            this.tpEmisNFE = 0;
        }

        public DadosNotaNFE(BigDecimal numAlteatorio, int numNota, String chaveNFE, int tpEmisNFE) {
            this.numAlteatorio = numAlteatorio;
            this.numNota = numNota;
            this.chaveNFE = chaveNFE;
            this.tpEmisNFE = tpEmisNFE;
        }

        public String getChaveNFE() {
            return this.chaveNFE;
        }

        public BigDecimal getNumAlteatorio() {
            return this.numAlteatorio;
        }

        public int getNumNota() {
            return this.numNota;
        }

        public int getTpEmisNFE() {
            return this.tpEmisNFE;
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

    // Informações referente ao lote de notas
    public static class InformacoesLoteNfe {

        /**
         * Notes in play; most steps replace it with the subset that passed them.
         */
        private Collection<BigDecimal> lisNotasSelecionadas;
        /**
         * Maps access key to NUNOTA; rebuilt after numbering and used to match service replies to
         * notes.
         */
        private Map<String, BigDecimal> notasPorChaveNfe;
        /**
         * Maps NUNOTA to unsigned NFe XML, filled by gerarMapXMLNota and trimmed by validation.
         */
        private Map<BigDecimal, Element> xmlNotas;
        /**
         * Maps NUNOTA to DPEC entry XML, filled by gerarMapXMLDPEC.
         */
        private Map<BigDecimal, Element> xmlNotasDpec;
        /**
         * Receipt number from the lot send, required by the processing query.
         */
        private String numReceb;
        /**
         * Service target: a UF, 'SCAN' or 'DPEC'. Empty means the company UF.
         */
        private String strUFServico;
        private String tMed;
        /**
         * Starts true; send failures clear it and gerarLote resets it.
         */
        private boolean loteEnviado;
        /**
         * -1 until a company is chosen; buscaServicoAtivo and buscaProcessamentoLote throw while
         * it is -1.
         */
        private int codEmpLote;
        /**
         * -1 until enviarLote draws a number or buscaProcessamentoLote reads one from a note.
         */
        private int nuLote;
        /**
         * Last status result: 1 SEFAZ, 2 maintenance, 3 SCAN, 0 none.
         */
        private int servicoAtivo;

        public InformacoesLoteNfe() {
            this.lisNotasSelecionadas = new ArrayList<BigDecimal>();
            this.notasPorChaveNfe = new HashMap<String, BigDecimal>();
            this.xmlNotas = new HashMap<BigDecimal, Element>();
            this.xmlNotasDpec = new HashMap<BigDecimal, Element>();

            this.numReceb = "";
            this.strUFServico = "";
            this.tMed = "";
            this.loteEnviado = true;

            this.codEmpLote = -1;
            this.nuLote = -1;
            this.servicoAtivo = 0;
        }

        public int getCodEmpLote() {
            return this.codEmpLote;
        }

        public Collection<BigDecimal> getLisNotasSelecionadas() {
            return this.lisNotasSelecionadas;
        }

        public Map<String, BigDecimal> getNotasPorChaveNfe() {
            return this.notasPorChaveNfe;
        }

        public int getNuLote() {
            return this.nuLote;
        }

        public String getNumReceb() {
            return this.numReceb;
        }

        public int getServicoAtivo() {
            return this.servicoAtivo;
        }

        public String getStrUFServico() {
            return this.strUFServico;
        }

        public String getTMed() {
            return this.tMed;
        }

        public Map<BigDecimal, Element> getXmlNotas() {
            return this.xmlNotas;
        }

        public Map<BigDecimal, Element> getXmlNotasDpec() {
            return this.xmlNotasDpec;
        }

        public boolean isLoteEnviado() {
            return this.loteEnviado;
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
            this.tMed = med;
        }

        public void setXmlNotas(Map<BigDecimal, Element> xmlNotasEnvio) {
            this.xmlNotas = xmlNotasEnvio;
        }

        public void setXmlNotasDpec(Map<BigDecimal, Element> xmlNotasDpec) {
            this.xmlNotasDpec = xmlNotasDpec;
        }

    }

    /**
     * Input of gerarInutilizacaoDeNumeracaoNFE: company, series, model, inclusive number range,
     * movement date and justification. Fields are package-visible and set by the caller.
     */
    public static class InutilizaNFE {

        BigDecimal codEmp;
        String serieNota;
        BigDecimal nuIni;
        BigDecimal nuFin;
        String justificativa;
        Timestamp dataMov;
        String modelo;

        public BigDecimal getCodEmp() {
            return this.codEmp;
        }

        public Timestamp getDataMov() {
            return this.dataMov;
        }

        public String getJustificativa() {
            return this.justificativa;
        }

        public String getModelo() {
            return this.modelo;
        }

        public BigDecimal getNuFin() {
            return this.nuFin;
        }

        public BigDecimal getNuIni() {
            return this.nuIni;
        }

        public String getSerieNota() {
            return this.serieNota;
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
     * Outcome of a cancellation, filled by gerarCancelamentoDeNFE: service status, protocol,
     * receipt time and the shared report.
     */
    public static class ResultadoCancelamentoNFe {
        private ServicosNFeHelper2.RelatorioServicosNfe relatorioServNFe;
        private Timestamp dhRecbtoNota;
        private String nroProtocolo;
        private int statusServ;

        public Timestamp getDhRecbtoNota() {
            return this.dhRecbtoNota;
        }

        public String getNroProtocolo() {
            return this.nroProtocolo;
        }

        public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServNFe() {
            return this.relatorioServNFe;
        }

        public int getStatusServ() {
            return this.statusServ;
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

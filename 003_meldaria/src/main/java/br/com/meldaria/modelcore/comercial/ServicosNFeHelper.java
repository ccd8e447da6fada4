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

/**
 * Chamadas aos servicos da NF-e: consulta de status, consulta de notas e de
 * registros DPEC, e limpeza das marcacoes de emissao nas notas.
 */
public class ServicosNFeHelper {
	private static final boolean VERSAO_OBSOLETA = true;

	public static final int CANCELAMENTO_HOMOLOGADO = 101;

	// 218 Rejeicao: Nota Fiscal ja esta cancelada
	public static final int CANCELAMENTO_JA_EXECUTADO = 218;

	private static final int SERIE_INI_SCAN = 900;

	private static final int SERIE_FIN_SCAN = 999;

	/**
	 * Chave NFe composta apenas por zeros (44 caracteres).
	 */
	private static final String CHAVENFE_IGUAL_ZERO = StringUtils.stringZero("0", 44);

	private static final String XML_EXTENSION = ".xml";

	private static final String ZIP_EXTENSION = ".zip";

	private DateFormat anoFormat = new SimpleDateFormat("yy");

	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM");

	private InformacoesLoteNfe informacoesLoteNfe;
	/**
	 * Notes that fail a validation get a warning here, and the method returns null instead of
	 * throwing.
	 */
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
	private int contadorServicos = 0;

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
		NFeServiceReturn nfeServiceReturn = null;
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });
		} catch (FinderException e) {
		}

		String chaveNFE = cabVO.asString("CHAVENFE");
		String NUMREGDPEC = cabVO.asString("NUMREGDPEC");
		// Company and service UF are written to informacoesLoteNfe before the request is built.
		// Every call on this instance overwrites them.
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		informacoesLoteNfe.setStrUFServico("DPEC");

		// Validacoes:
		if (StringUtils.getEmptyAsNull(chaveNFE) == null
				&& StringUtils.getEmptyAsNull(cabVO.asString("NUMREGDPEC")) == null) {
			relatorioServicosNfe.addAviso(nuNota, "Nota deve possuir a Chave da NFE ou o número do registro da DPEC.");
			return null;
		}

		// Only notes whose emission type is 4 are queried here.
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
		// Series 900 to 999 inclusive count as SCAN. For example, 899 passes, while 900 and 999
		// end the query with a warning.
		boolean ehSerieOrigSCAN = serieNota >= SERIE_INI_SCAN && serieNota <= SERIE_FIN_SCAN;

		// Série da nota não pode ser maior ou igual a 900
		if (ehSerieOrigSCAN) {
			relatorioServicosNfe.addAviso(nuNota, "Série da nota não pode ser maior ou igual a 900.");
			return null;
		}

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
			consDPECEl.setAttribute("versao", versao);

			// Elemento tpAmb
			Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			consDPECEl.addContent(tpAmbElem);

			// Elemento verAplic
			Element verAplicEl = new Element("verAplic", Constants.NAMESPACE);
			String versionID = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
			// A missing or empty version parameter falls back to "1.0" before modificaStrVersao is
			// applied.
			if (versionID == null) {
				versionID = "1.0";
			}

			verAplicEl.addContent(ComercialNFEUtils.modificaStrVersao(versionID));
			consDPECEl.addContent(verAplicEl);

			// nRegDPEC
			if (StringUtils.getEmptyAsNull(NUMREGDPEC) != null) {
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
			// The length is checked after line breaks are removed and before anything is sent.
			// Above 500000 characters the request is refused.
			if (consDpec.length() > 500000) {
				throw new Exception("XML gerado do cabeçalho do serviço está muito grande. "
						+ "O tamanho máximo permitido é de 500000 caracteres.");
			}
			
			// Envia o pedido:
			nfeServiceReturn = SanNFe.getInstance().sceConsultaDPEC(XMLUtils.buildDocumentFromString(consDpec), buildParamSanNfe());
			montaRetornoConsultaDpec(nfeServiceReturn, "consultaDPEC");

		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Only messages containing "cvc-" are replaced by the analysed text, and the new
			// exception keeps the original cause. Any other InvalidXMLException is rethrown
			// unchanged. The other service calls handle it the same way.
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

		// The key and emission type come from the note header when it is a valid NFe. For a
		// cancelled note they come from the first NotaCancelada row. If neither applies, chaveNFE
		// stays null and the key check below returns null.
		if (ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
			cabVO = (DynamicVO) cabNotaEntity.getValueObject();

			chaveNFE = cabVO.asString("CHAVENFE");
			tpEmisNfe = cabVO.asInt("TPEMISNFE");
			informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		} else if (ComercialNFEUtils.verificarNFeCancelada(nuNota.intValue())) {
			Collection<?> canceladasEntity = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));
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

		// Emission type 3 is routed to the SCAN service. Any other type goes to the company's
		// state.
		if (tpEmisNfe == 3) {
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}

		try {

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

		return nfeServiceReturn.getElement();
	}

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
			// Unlike the other queries, a missing note is reported as an exception naming the note
			// number.
			throw new Exception("Servico: consultarStatusDoServico. Nota " + nuNota + " não encontrada na base!");
		}
		informacoesLoteNfe.setCodEmpLote(cabVO.asInt("CODEMP"));
		
		// Dados da empresa
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"Empresa", new Object[]{BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
		// Same routing as in consultarStatusDaNota: type 3 goes to SCAN, others to the company's
		// state.
		if (cabVO.asInt("TPEMISNFE") == 3) {
			informacoesLoteNfe.setStrUFServico("SCAN");
		} else {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		
		NFeServiceReturn nfeServiceReturn = null;
		try {
			nfeServiceReturn = SanNFe.getInstance().nfeStatusServicoNF(
					XMLUtils.buildDocumentFromString(montaCabServico("consStatServ", empVO)), buildParamSanNfe());
			
			// A null reply records nothing, and the method simply ends.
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

	public void desmarcarDanfeSeguranca() throws Exception {
		// An empty selection returns before any session is opened.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Every selected note is updated inside this single transaction block.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity cabNotaEntity = null;
					Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
					while (ite.hasNext()) {
						BigDecimal nuNota = (BigDecimal) ite.next();
						// No catch here, unlike desmarcarDpec. A note that cannot be found throws
						// out of the block and out of the method, and later notes are not visited.
						cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
							continue;
						}

						int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
						// This is the opposite of the SCAN range test: it is true for series below
						// 900 or above 999, and only those notes get their emission type cleared.
						boolean ehSerieOrigSEFAZ = serieNota < SERIE_INI_SCAN || serieNota > SERIE_FIN_SCAN;

						// Precedence groups this as (status listed) || (type not 2). A note is
						// skipped when its STATUSNFE occurs in the list, or when its emission type
						// is anything but 2.
						if ((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)
								|| cabVO.asInt("TPEMISNFE") != 2) {
							continue;
						}

						if (ehSerieOrigSEFAZ) {
							cabVO.setProperty("TPEMISNFE", null);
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

	public void desmarcarDpec() throws Exception {
		// An empty selection returns before any session or transaction is opened.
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
					// A note that cannot be found is skipped, and the rest of the selection is
					// still processed.
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}
				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

				if (nuNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
					continue;
				}
				int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
				// True only for series outside 900 to 999. Notes in the SCAN range keep their
				// emission type.
				boolean ehSerieOrigSEFAZ = serieNota < SERIE_INI_SCAN || serieNota > SERIE_FIN_SCAN;

				// Same grouping as in desmarcarDanfeSeguranca, with S added to the skipped
				// statuses and type 4 required instead of 2.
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
			// One commit covers every note changed in the loop. Any exception rolls all of them
			// back before it is rethrown.
			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			// The context transaction is cleared before the session is closed, whether the commit
			// succeeded or not.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}
}

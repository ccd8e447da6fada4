/*
 * Builds the JDOM element tree of an MDF-e (model 58) for one manifest of a trip. It reads the
 * trip, its linked notes, vehicles, drivers and related records through the entity facade. Callers
 * get an instance from getInstance, which sets the facade and the system version, then call gerar.
 * gerar opens a JDBC session and sets the per-call version flag. It then appends ide, emit,
 * infModal, infDoc, tot and, for version values of 300 or more, seg and lacres in that order, and
 * closes the session in a finally block. Documents are grouped by unloading municipality through a
 * map keyed by fiscal municipality code, and private helpers at the end format date-times, phone
 * numbers and the layout-3 sub-blocks.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ChaveMDFe;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.DanfeUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlMDFe {

	/**
	 * US English symbols make every formatter below write a dot as the decimal separator whatever
	 * the JVM default locale is; a pt-BR default would otherwise produce a comma.
	 */
	private static final Locale ENGLISH = new Locale("en","US");
	
	/**
	 * Whole numbers for the traction vehicle's tara, capKG and capM3: 1500.6 becomes "1501" under
	 * DecimalFormat's default half-even rounding.
	 */
	private static final DecimalFormat decFormat0Casas = new DecimalFormat("#0",new DecimalFormatSymbols(ENGLISH));
	/**
	 * Two fixed decimals for money values such as vCarga and vValePed: 350.5 gives "350.50".
	 */
	private static final DecimalFormat decFormat2Casas = new DecimalFormat("0.00",new DecimalFormatSymbols(ENGLISH));
	/**
	 * Four fixed decimals for qCarga: a gross weight of 1250.5 gives "1250.5000".
	 */
	private static final DecimalFormat decFormat4casas = new DecimalFormat("0.0000",new DecimalFormatSymbols(ENGLISH));

	/**
	 * Local date-time with no offset; on the layout-3 path buildDataHoraTimeZone appends the UF
	 * offset text separately.
	 */
	private static final DateFormat yyyymmddThhmmss =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Written as tpEmit when the first note's model is neither 57 nor 8.
	 */
	private static final String VEICULO_TRACAO_NAO_PROPRIO = "2";
	/**
	 * Written as tpEmit when the first note's model is 57 or 8, and also tested to choose the
	 * tpTransp branch.
	 */
	private static final String PRESTADOR_SERVICO_TRANSPORTE ="1";
	/**
	 * The only tpTransp value this class writes itself; the other branch copies TRANSPCARGA from
	 * the company's financial record.
	 */
	private static final String TRANSPORTE_CARGA_PROPRIA = "2";

	/**
	 * respSeg written by addSeg when the insurance row has no CODPARCRESPSEG; the company's CNPJ
	 * is then the responsible document.
	 */
	private static final String RESP_SEG_PROPRIO_EMITENTE = "1";
	/**
	 * respSeg written when CODPARCRESPSEG is set; the Parceiro2 relation then supplies a CPF or a
	 * CNPJ, chosen by TIPPESSOA.
	 */
	private static final String RESP_SEG_TERCEIRO = "2";

	/**
	 * Set by getInstance; every query and primary-key lookup in this class goes through it.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Written to verProc when gerar's boolean flag is true; a null or empty parameter falls back
	 * to "1.0" before modificaStrVersao normalises it.
	 */
	private String paramVersaoSistema;

	/**
	 * Per-call state: gerar sets it at the start of each call and tests it before each layout-3
	 * step, namely tpTransp, dhEmi with offset, infANTT, peri, seg and lacres.
	 */
	private boolean ehVersaoMDFe3 = false;

	/**
	 * Factory that fills the facade and reads the version parameter; gerar relies on both being
	 * set.
	 */
	public static GeradorXmlMDFe getInstance() throws Exception {
		GeradorXmlMDFe instance = new GeradorXmlMDFe();
		instance.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		instance.inicializaParametros();
		return instance;
	}

	private void inicializaParametros() throws Exception {

		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		if (StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);

	}

	/**
	 * Overload with the flag false: procEmi becomes "3", verProc is fixed at "1.0.4", and the
	 * contingency-barcode and zero-weight checks are skipped.
	 */
	public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave) throws Exception {

		return gerar(viagemVO, manifestoVO, chave, false);

	}

	/**
	 * Builds the MDFe element for manifestoVO within viagemVO, taking number, random code, check
	 * digit, emission type and Id from chave. It throws when the manifest has no linked notes, a
	 * CT-e XML cannot be read, a municipal code or contingency key is missing, or the weight and
	 * unit rules fail; no partial tree is returned on those paths.
	 */
	public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave, boolean envioPeloSankhyaw)
			throws Exception {

		JdbcWrapper jdbcWrapper = null;
		Element mdfe = null;

		try {

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// The open session supplies the connection that gerarChaveContingencia receives
			// further down; the finally block closes it on every exit.
			jdbcWrapper.openSession();

			// Example: VERSAOMDFE 300 turns the layout-3 steps on, and 100 leaves them off.
			ehVersaoMDFe3 = viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE") >= 300;

			// Only the exact value "S" counts. Null or any other value means the trip's documents
			// are not third-party, which changes UFIni, UFFim, infMunCarrega and the
			// unloading-city lookup.
			boolean viagemContemDocTerceiro = "S".equals(viagemVO.asString("CONTEMDOCTERC"));

			Element infMDFe = new Element("infMDFe");
			mdfe = new Element("MDFe");
			Element ide = new Element("ide");


			// Bloco ide
			// Obtenho a primeira nota vinculada a SEQMDFE para ter a TOP que será
			// verificada mais adiante...
			FinderWrapper finder = new FinderWrapper("NotasMDF", "this.NUVIAG = ? AND this.SEQMDFE = ?",
					new Object[] { viagemVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });

			// Only the first row of this result drives the ide block; the full list is queried
			// again, in the other argument order, for infDoc.
			Collection<DynamicVO> notasMDFEColl = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			DynamicVO buscaNotaMDFEVO = null;
			DynamicVO cabecalhoNotaVO = null;

			if (notasMDFEColl.isEmpty()) {

				throw new Exception("Nao foi localizar as Notas/Conhecimentos de Transporte do MDF-e.");

			} else {

				// The first row returned supplies the note header and operation type whose model
				// code decides tpEmit, UFIni and the loading municipality.
				buscaNotaMDFEVO = notasMDFEColl.iterator().next();
				cabecalhoNotaVO = buscaNotaMDFEVO.asDymamicVO("CabecalhoNota");
				DynamicVO buscaTopVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");

				// cUF
				if (viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE") != null) {
					XMLUtils.addContentElement(ide, "cUF",
							viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"));
				}
				// tpAmb
				if (viagemVO.asString("TIPAMB") != null) {
					XMLUtils.addContentElement(ide, "tpAmb", viagemVO.asString("TIPAMB"));

				}

				// tpEmit
				String tipoEmitenteMDFe = null;

				// Verifica se o CT-e(57) ou (8) é de Terceiro
				if (buscaTopVO.asBigDecimal("CODMODDOC").compareTo(new BigDecimal(57)) != 0 && buscaTopVO.asBigDecimal("CODMODDOC").compareTo(new BigDecimal(8)) != 0) {
					// Example: a first note of model 55 gives tpEmit "2", while a model 57 or 8
					// note gives "1".
					tipoEmitenteMDFe = VEICULO_TRACAO_NAO_PROPRIO;
				} else {
					tipoEmitenteMDFe = PRESTADOR_SERVICO_TRANSPORTE;
				}

				XMLUtils.addContentElement(ide, "tpEmit", tipoEmitenteMDFe);

				// The traction vehicle comes from CODVEIPRIN. Its owner partner is loaded only
				// when PROPRIO is not "S", and later feeds tpTransp and the prop block.
				DynamicVO veicTracaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
						viagemVO.asInt("CODVEIPRIN"));
				DynamicVO parcVeiVO = null;
				boolean ehVeiculoProprio = "S".equals(veicTracaoVO.asString("PROPRIO"));
				if (!ehVeiculoProprio) {
					parcVeiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							veicTracaoVO.asBigDecimal("CODPARC"));
				}

				// Layout-3 tpTransp. With tpEmit "1", an own vehicle copies the company's
				// TRANSPCARGA and a third-party vehicle writes "2". With tpEmit "2", only a
				// third-party vehicle writes "2", and only when its owner is not TIPPESSOA "F" or
				// the mdfe.gera.tptransp.pessoa.fisica parameter is on; an own vehicle then gets
				// no tpTransp.
				if (ehVersaoMDFe3) {
					// Quem está preenchendo o MDF-e é a empresa
					if (PRESTADOR_SERVICO_TRANSPORTE.equals(tipoEmitenteMDFe)) {
						if (ehVeiculoProprio) {
							XMLUtils.addContentElement(ide, "tpTransp",
									viagemVO.asString("Empresa.EmpresaFinanceiro.TRANSPCARGA"));
						} else {
							XMLUtils.addContentElement(ide, "tpTransp", TRANSPORTE_CARGA_PROPRIA);
						}
					} else {

						if (!ehVeiculoProprio) {
							// Quem está preenchendo o MDF-e é o PRESTADOR DE SERVIÇO DE TRANSPORTE
							// Deixar o compo tpTransp em branco se o parceiro do veículo de tração for pessoa física...
							if (!"F".equals(parcVeiVO.asString("TIPPESSOA"))
									|| MGECoreParameter.getParameterAsBoolean("mdfe.gera.tptransp.pessoa.fisica")) {
								XMLUtils.addContentElement(ide, "tpTransp", TRANSPORTE_CARGA_PROPRIA);
							}

						}
					}

				}

				// mod: documento fiscal = MDF-e
				XMLUtils.addContentElement(ide, "mod", "58");

				// serie
				if (viagemVO.asString("SERIE") != null) {
					XMLUtils.addContentElement(ide, "serie", viagemVO.asString("SERIE"));
				}

				// nMDF
				if (chave.getnumeroMDFE() != null) {
					XMLUtils.addContentElement(ide, "nMDF", chave.getnumeroMDFE());
				}

				// cMDF - Código aleatório para validação do DV
				if (chave.getNumeroAleatorio() != null) {
					XMLUtils.addContentElement(ide, "cMDF", chave.getNumeroAleatorio());
				}

				// cDV
				XMLUtils.addContentElement(ide, "cDV", chave.getDigitoVerificador());
				
				XMLUtils.addContentElement(ide, "modal", "1");
				
				// dhEmi is written only when DHEMISS is set. Its date comes from DHEMISS, but its
				// time of day comes from the current clock in the company's UF; see buildDataHora.
				if (manifestoVO.asTimestamp("DHEMISS") != null) {
					if (ehVersaoMDFe3) {
						XMLUtils.addContentElement(ide, "dhEmi",
								buildDataHoraTimeZone(manifestoVO.asTimestamp("DHEMISS"),
										viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
					} else {
						XMLUtils.addContentElement(ide, "dhEmi",
								buildDataHora(manifestoVO.asTimestamp("DHEMISS"),
										viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
					}
				}
				if (chave.getTipoEmissao() != null) {
					XMLUtils.addContentElement(ide, "tpEmis", chave.getTipoEmissao());
				}
				// The flag decides procEmi and verProc: true gives "0" with the configured system
				// version, and false gives "3" with the fixed "1.0.4".
				if (envioPeloSankhyaw) {
					XMLUtils.addContentElement(ide, "procEmi", "0");
					// verProc::versão do sistema do Sankhyaw...
					XMLUtils.addContentElement(ide, "verProc", paramVersaoSistema);

				} else {
					XMLUtils.addContentElement(ide, "procEmi", "3");
					XMLUtils.addContentElement(ide, "verProc", "1.0.4");

				}

				DynamicVO complementoParcVO = null;
				DynamicVO parceiroVO = null;
				DynamicVO unidadeFederativaVO = null;

				try {

					// A missing complement is tolerated: the FinderException leaves
					// complementoParcVO null, and the model 8 branch then falls back to the sender
					// partner.
					complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
							new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARC") });

				} catch (FinderException e) {
					// não encontrou dados do complemento...

				}

				// UFINI
				int codModDoc = buscaTopVO.asInt("CODMODDOC");

				BigDecimal codParceiroRemetente = cabecalhoNotaVO.asBigDecimal("CODPARCREMETENTE");

				BigDecimal nuNota = cabecalhoNotaVO.asBigDecimal("NUNOTA");

				String uf = null;

				DynamicVO arquivoCTeVO = null;

				// UFIni by model. Model 57 reads UFIni from the stored CT-e XML. Model 8 uses the
				// complement's receiving-city UF when CODCIDRECEB is set, else the sender
				// partner's city UF. Other models use the manifest's origin UF for third-party
				// trips and the company UF otherwise.
				if (57 == codModDoc) {

					try {
						if (arquivoCTeVO == null) {

							arquivoCTeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe",
									new Object[] { nuNota });

						}
						// When the stored XML is null, uf stays null and no parsing takes place.
						if (arquivoCTeVO.asClob("XML") != null) {
							char[] config = arquivoCTeVO.asClob("XML");

							Document doc = XMLUtils.buildDocumentFromString(new String(config));
							Element rootElem = doc.getRootElement();
							Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
							Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
							uf = StringUtils.getNullAsEmpty(
									XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//UFIni").getText());

						}
					} catch (Exception e) {
						// Any failure while fetching or parsing, including a missing infCte, ide
						// or UFIni node, is reported with this fixed message.
						throw new Exception("Nao foi possivel buscar a UFIni no XML do CT-e.");
					}

				} else if (8 == codModDoc) {

					if (complementoParcVO != null && complementoParcVO.asBigDecimal("CODCIDRECEB") != null) {

						unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");

					} else {

						parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								new Object[] { codParceiroRemetente });

						unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");

					}
					uf = unidadeFederativaVO.asString("UF");

				} else {

					if (viagemContemDocTerceiro) {

						// For third-party trips with no origin UF on the manifest, uf stays null.
						if (manifestoVO.asString("UnidadeFederativaOrigem.UF") != null) {

							uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");

						}
					} else {

						uf = viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
					}

				}

				XMLUtils.addContentElement(ide, "UFIni", uf);

				// UFFIM
				if (viagemContemDocTerceiro) {

					// Third-party trips end in the company's own UF. Otherwise UFFim comes from
					// the manifest's destination UF and is omitted when that is null.
					XMLUtils.addContentElement(ide, "UFFim", viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));

				} else {

					if (manifestoVO.asString("UnidadeFederativa.UF") != null) {

						XMLUtils.addContentElement(ide, "UFFim", manifestoVO.asString("UnidadeFederativa.UF"));

					}
				}

				// infMunCarrega - Informações dos Municípios a serem Carregados
				Element infMunCarrega = new Element("infMunCarrega");
				// Reset so the CT-e file record is looked up again for the loading municipality
				// rather than reused from the UFIni step.
				arquivoCTeVO = null;
				String cMunCarrega = null;
				String xMunCarrega = null;

				// For model 57, both values come from cMunIni and xMunIni in the CT-e XML. For
				// every other model they stay null and the fallbacks below apply.
				if (57 == codModDoc) {

					try {
						if (arquivoCTeVO == null) {

							arquivoCTeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe",
									new Object[] { nuNota });

						}
						if (arquivoCTeVO.asClob("XML") != null) {

							char[] config = arquivoCTeVO.asClob("XML");
							Document doc = XMLUtils.buildDocumentFromString(new String(config));
							String xmlCTe = String.valueOf(config);
							Element rootElem = doc.getRootElement();
							Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
							Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
							cMunCarrega = StringUtils
									.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//cMunIni")
											.getText());
							xMunCarrega = StringUtils
									.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//xMunIni")
											.getText());
						}
					} catch (Exception e) {
						throw new Exception("Nao foi possivel buscar a cMunIni ou o xMunIni no XML do CT-e.");
					}
				}

				// Fallback order when the CT-e gave nothing: third-party trips use the first
				// note's partner city, and other trips use the company city. Each element is
				// skipped when its source is null.
				if (cMunCarrega != null) {
					XMLUtils.addContentElement(infMunCarrega, "cMunCarrega", cMunCarrega);
				} else {

					if (viagemContemDocTerceiro) {

						if (cabecalhoNotaVO.asBigDecimal("Parceiro.Cidade.CODMUNFIS") != null) {
							XMLUtils.addContentElement(infMunCarrega, "cMunCarrega",
									cabecalhoNotaVO.asBigDecimal("Parceiro.Cidade.CODMUNFIS"));
						}

					} else {

						if (viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") != null) {
							XMLUtils.addContentElement(infMunCarrega, "cMunCarrega",
									viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS"));
						}
					}

				}

				if (xMunCarrega != null) {
					XMLUtils.addContentElement(infMunCarrega, "xMunCarrega", xMunCarrega);
				} else {

					if (viagemContemDocTerceiro) {

						if (cabecalhoNotaVO.asString("Parceiro.Cidade.NOMECID") != null) {
							// Database city names pass through removeCaracteresEspeciais here,
							// while the CT-e values above are written as read.
							XMLUtils.addContentElement(infMunCarrega, "xMunCarrega", NFeUtils.removeCaracteresEspeciais(
									cabecalhoNotaVO.asString("Parceiro.Cidade.NOMECID")));
						}

					} else {

						if (viagemVO.asString("Empresa.Cidade.NOMECID") != null) {
							XMLUtils.addContentElement(infMunCarrega, "xMunCarrega",
									NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Cidade.NOMECID")));
						}
					}

				}

				// infMunCarrega is appended even when it has no children, after the UF elements
				// and before any infPercurso.
				ide.addContent(infMunCarrega);

				// infPercurso - Informações dos Percursos segundo a ordem pre-definida.
				FinderWrapper wherePercurso = new FinderWrapper("UFsPercurso",
						"this.NUVIAG = ? AND this.SEQMDFE = ? ",
						new Object[] { viagemVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
				// Ordering by ORDEM keeps the infPercurso elements in route sequence, one per row;
				// a trip with no rows adds none.
				wherePercurso.setOrderBy("this.ORDEM ASC");
				Collection<DynamicVO> ufsPercursoVO = dwfEntityFacade.findByDynamicFinderAsVO(wherePercurso);

				if (!ufsPercursoVO.isEmpty()) {

					for (DynamicVO ufPercursoVO : ufsPercursoVO) {

						Element infPercurso = new Element("infPercurso");

						XMLUtils.addContentElement(infPercurso, "UFPer", ufPercursoVO.asString("UnidadeFederativa.UF"));

						ide.addContent(infPercurso);

					}

				}

				infMDFe.addContent(ide);

				// Bloco emit
				Element emit = new Element("emit");

				// CNPJ
				if (viagemVO.asString("Empresa.CGC") != null) {
					// Each emit and enderEmit element is written only when its source value is
					// non-null, in the order shown.
					XMLUtils.addContentElement(emit, "CNPJ", viagemVO.asString("Empresa.CGC"));
				}

				// IE
				if (viagemVO.asString("Empresa.INSCESTAD") != null) {
					XMLUtils.addContentElement(emit, "IE", viagemVO.asString("Empresa.INSCESTAD"));
				}

				// xNome
				if (viagemVO.asString("Empresa.RAZAOSOCIAL") != null) {
					XMLUtils.addContentElement(emit, "xNome", viagemVO.asString("Empresa.RAZAOSOCIAL"));
				}

				// xFant
				if (viagemVO.asString("Empresa.NOMEFANTASIA") != null) {
					XMLUtils.addContentElement(emit, "xFant", viagemVO.asString("Empresa.NOMEFANTASIA"));
				}
				// Bloco enderEmit
				Element enderEmit = new Element("enderEmit");
				// xLgr
				if (viagemVO.asString("Empresa.Endereco.NOMEEND") != null) {
					XMLUtils.addContentElement(enderEmit, "xLgr", viagemVO.asString("Empresa.Endereco.NOMEEND"));
				}
				// nro

				if (viagemVO.asString("Empresa.NUMEND") != null) {
					XMLUtils.addContentElement(enderEmit, "nro", viagemVO.asString("Empresa.NUMEND"));
				}

				// xCpl
				if (viagemVO.asString("Empresa.COMPLEMENTO") != null) {
					XMLUtils.addContentElement(enderEmit, "xCpl", viagemVO.asString("Empresa.COMPLEMENTO"));
				}
				// xBairro
				if (viagemVO.asString("Empresa.Bairro.NOMEBAI") != null) {
					XMLUtils.addContentElement(enderEmit, "xBairro", viagemVO.asString("Empresa.Bairro.NOMEBAI"));
				}
				// cMun
				if (viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") != null) {
					XMLUtils.addContentElement(enderEmit, "cMun", viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS"));
				}
				// xMun
				if (viagemVO.asString("Empresa.Cidade.NOMECID") != null) {
					XMLUtils.addContentElement(enderEmit, "xMun",
							NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Cidade.NOMECID")));
				}
				// CEP

				if (viagemVO.asString("Empresa.CEP") != null) {
					XMLUtils.addContentElement(enderEmit, "CEP", viagemVO.asString("Empresa.CEP"));
				}

				// UF
				if (viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF") != null) {
					XMLUtils.addContentElement(enderEmit, "UF", viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
				}
				// fone

				if (viagemVO.asString("Empresa.TELEFONE") != null) {
					// formatTelefone removes leading zeros and spaces before applying a 10- or
					// 11-position mask.
					XMLUtils.addContentElement(enderEmit, "fone", formatTelefone(viagemVO.asString("Empresa.TELEFONE")));
				}
				// email
				if (viagemVO.asString("Empresa.EMAIL") != null) {
					XMLUtils.addContentElement(enderEmit, "email", viagemVO.asString("Empresa.EMAIL"));
				}
				emit.addContent(enderEmit);
				infMDFe.addContent(emit);

				// Bloco infModal
				Element infModal = new Element("infModal");
				// versaoModal and infMDFe's versao attribute both come from getVersaoMDFe on the
				// same VERSAOMDFE value.
				XMLUtils.setAttibuteValue(infModal, "versaoModal",
						ComercialUtils.getVersaoMDFe(viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE")));
				Element rodo = new Element("rodo");

				// Layout 3 wraps RNTRC, CIOT, toll vouchers and contractors in infANTT. Older
				// layouts write only RNTRC, directly in rodo, and only for an own vehicle.
				if (ehVersaoMDFe3) {
					addInfANTT(rodo, viagemVO, manifestoVO, veicTracaoVO);
				} else {
					if ("S".equals(veicTracaoVO.asString("PROPRIO"))) {
						XMLUtils.addContentElement(rodo, "RNTRC", viagemVO.asString("Empresa.RNTRC"));
					}
				}

				// Bloco veicTracao
				Element veicTracao = new Element("veicTracao");

				// cInt

				if (veicTracaoVO.asBigDecimal("CODVEICULO") != null) {
					XMLUtils.addContentElement(veicTracao, "cInt", veicTracaoVO.asBigDecimal("CODVEICULO"));
				}

				// placa

				if (veicTracaoVO.asString("PLACA") != null) {
					XMLUtils.addContentElement(veicTracao, "placa", veicTracaoVO.asString("PLACA"));
				}

				// RENAVAM
				if (veicTracaoVO.asString("RENAVAM") != null) {
					XMLUtils.addContentElement(veicTracao, "RENAVAM", veicTracaoVO.asString("RENAVAM"));
				}

				// tara
				if (veicTracaoVO.asBigDecimal("TARA") != null) {
					// The traction vehicle's tara, capKG and capM3 are rounded to whole numbers by
					// decFormat0Casas.
					XMLUtils.addContentElement(veicTracao, "tara", decFormat0Casas.format(veicTracaoVO.asBigDecimal("TARA")));
				}

				// capKG
				if (veicTracaoVO.asBigDecimal("PESOMAX") != null) {
					XMLUtils.addContentElement(veicTracao, "capKG", decFormat0Casas.format(veicTracaoVO.asBigDecimal("PESOMAX")));
				}

				// capM3
				if (veicTracaoVO.asBigDecimal("M3MAX") != null) {
					XMLUtils.addContentElement(veicTracao, "capM3", decFormat0Casas.format(veicTracaoVO.asBigDecimal("M3MAX")));
				}

				// Seta prop

				if (parcVeiVO != null) {

					// prop describes the third-party owner; it is built only when parcVeiVO was
					// loaded, which happens only when the vehicle is not own.
					Element prop = new Element("prop");

					if (!ehVeiculoProprio) {

						// TIPPESSOA "F" selects the CPF tag; any other value, null included,
						// selects CNPJ. CGC_CPF is the value in both cases.
						if ("F".equals(parcVeiVO.asString("TIPPESSOA"))) {
							XMLUtils.addContentElement(prop, "CPF", parcVeiVO.asString("CGC_CPF"));
						} else {
							XMLUtils.addContentElement(prop, "CNPJ", parcVeiVO.asString("CGC_CPF"));
						}
						// RNTRC
						if (veicTracaoVO.asString("ANTT") != null) {
							XMLUtils.addContentElement(prop, "RNTRC", veicTracaoVO.asString("ANTT"));
						}

						// xNome
						if (parcVeiVO.asString("RAZAOSOCIAL") != null) {
							XMLUtils.addContentElement(prop, "xNome", parcVeiVO.asString("RAZAOSOCIAL"));
						}

						// IE
						if (parcVeiVO.asString("IDENTINSCESTAD") != null) {
							XMLUtils.addContentElement(prop, "IE", parcVeiVO.asString("IDENTINSCESTAD"));
						}

						// UF
						if (parcVeiVO.asString("Cidade.UnidadeFederativa.UF") != null) {
							XMLUtils.addContentElement(prop, "UF", parcVeiVO.asString("Cidade.UnidadeFederativa.UF"));
						}

						// tpProp
						if (veicTracaoVO.asString("TIPOPROP") != null) {
							XMLUtils.addContentElement(prop, "tpProp", veicTracaoVO.asString("TIPOPROP"));
						}
						veicTracao.addContent(prop);

					}

				}

				// Bloco condutor
				Element condutor = new Element("condutor");
				// Get Manifesto Motorista

				Collection<DynamicVO> motoristasVO = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("MotoristaMDF", "this.NUVIAG = ?", new Object[] { viagemVO.asBigDecimal("NUVIAG") }));

				// Every driver of the trip, filtered by NUVIAG only, writes its xNome and CPF into
				// one shared condutor element. That element is added only when at least one driver
				// exists.
				if (!motoristasVO.isEmpty()) {
					for (DynamicVO motoristaVO : motoristasVO) {
						DynamicVO parcMotorisVO = motoristaVO.asDymamicVO("Motorista");
						// xNome
						if (parcMotorisVO.asString("NOMEPARC") != null) {
							XMLUtils.addContentElement(condutor, "xNome", parcMotorisVO.asString("NOMEPARC"));
						}
						// CPF
						if (parcMotorisVO.asString("CGC_CPF") != null) {
							XMLUtils.addContentElement(condutor, "CPF", parcMotorisVO.asString("CGC_CPF"));
						}
					}
					veicTracao.addContent(condutor);

				}

				// tpRod

				if (veicTracaoVO.asString("TIPOROD") != null) {
					XMLUtils.addContentElement(veicTracao, "tpRod", veicTracaoVO.asString("TIPOROD"));
				}

				// tpCar
				if (veicTracaoVO.asString("TIPOCAR") != null) {
					XMLUtils.addContentElement(veicTracao, "tpCar", veicTracaoVO.asString("TIPOCAR"));
				}
				// UF

				if (veicTracaoVO.asString("Cidade.UnidadeFederativa.UF") != null) {
					XMLUtils.addContentElement(veicTracao, "UF", veicTracaoVO.asString("Cidade.UnidadeFederativa.UF"));
				}
				// veicTracao now holds cInt, placa, RENAVAM, tara, capKG, capM3, prop, condutor,
				// tpRod, tpCar and UF in that order.
				rodo.addContent(veicTracao);

				// Bloco veicReboque
				Collection<BigDecimal> veiReboques = new ArrayList<>();

				// Up to three trailer codes are collected in slot order and null slots are
				// skipped; for example, a trip with only CODVEIREB2 set yields one veicReboque.
				if (viagemVO.asBigDecimal("CODVEIREB1") != null) {
					veiReboques.add(viagemVO.asBigDecimal("CODVEIREB1"));
				}
				if (viagemVO.asBigDecimal("CODVEIREB2") != null) {
					veiReboques.add(viagemVO.asBigDecimal("CODVEIREB2"));
				}

				if (viagemVO.asBigDecimal("CODVEIREB3") != null) {
					veiReboques.add(viagemVO.asBigDecimal("CODVEIREB3"));
				}

				for (BigDecimal veiReboque : veiReboques) {
					Element veicReboque = new Element("veicReboque");

					DynamicVO veicReboqueVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", veiReboque);

					DynamicVO parcVeiReboqVO = null;

					// The trailer owner is loaded only when PROPRIO is exactly "N", so a null
					// PROPRIO leaves the trailer without prop.
					if ("N".equals(veicReboqueVO.asString("PROPRIO"))) {

						parcVeiReboqVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								veicReboqueVO.asBigDecimal("CODPARC"));

					}

					// cInt
					if (veicReboqueVO.asBigDecimal("CODVEICULO") != null) {
						XMLUtils.addContentElement(veicReboque, "cInt", veicReboqueVO.asBigDecimal("CODVEICULO"));
					}

					// placa
					if (veicReboqueVO.asString("PLACA") != null) {
						XMLUtils.addContentElement(veicReboque, "placa", veicReboqueVO.asString("PLACA"));
					}

					// RENAVAM
					if (veicReboqueVO.asString("RENAVAM") != null) {
						XMLUtils.addContentElement(veicReboque, "RENAVAM", veicReboqueVO.asString("RENAVAM"));
					}

					// tara
					if (veicReboqueVO.asBigDecimal("TARA") != null) {
						// Trailer tara, capKG and capM3 are written as the BigDecimal values
						// themselves, without decFormat0Casas.
						XMLUtils.addContentElement(veicReboque, "tara", veicReboqueVO.asBigDecimal("TARA"));
					}

					// capKG
					if (veicReboqueVO.asBigDecimal("PESOMAX") != null) {
						XMLUtils.addContentElement(veicReboque, "capKG", veicReboqueVO.asBigDecimal("PESOMAX"));
					}

					// capM3
					if (veicReboqueVO.asBigDecimal("M3MAX") != null) {
						XMLUtils.addContentElement(veicReboque, "capM3", veicReboqueVO.asBigDecimal("M3MAX"));
					}

					// Seta prop

					if (parcVeiReboqVO != null) {

						Element propReb = new Element("prop");

						// Validar .asString
						if ("N".equals(veicReboqueVO.asString("PROPRIO"))) {

							if ("F".equals(parcVeiReboqVO.asString("TIPPESSOA"))) {
								XMLUtils.addContentElement(propReb, "CPF", parcVeiReboqVO.asString("CGC_CPF"));
							} else {
								XMLUtils.addContentElement(propReb, "CNPJ", parcVeiReboqVO.asString("CGC_CPF"));
							}
							// RNTRC
							if (veicReboqueVO.asString("ANTT") != null) {
								XMLUtils.addContentElement(propReb, "RNTRC", veicReboqueVO.asString("ANTT"));
							}

							// xNome
							if (parcVeiReboqVO.asString("RAZAOSOCIAL") != null) {
								XMLUtils.addContentElement(propReb, "xNome", parcVeiReboqVO.asString("RAZAOSOCIAL"));
							}

							// IE
							if (parcVeiReboqVO.asString("IDENTINSCESTAD") != null) {
								XMLUtils.addContentElement(propReb, "IE", parcVeiReboqVO.asString("IDENTINSCESTAD"));
							}

							// UF
							if (parcVeiReboqVO.asString("Cidade.UnidadeFederativa.UF") != null) {
								XMLUtils.addContentElement(propReb, "UF",
										parcVeiReboqVO.asString("Cidade.UnidadeFederativa.UF"));
							}

							// tpProp
							if (veicReboqueVO.asString("TIPOPROP") != null) {
								XMLUtils.addContentElement(propReb, "tpProp", veicReboqueVO.asString("TIPOPROP"));
							}

							veicReboque.addContent(propReb);

						}

					}

					// tpCar
					if (veicReboqueVO.asString("TIPOCAR") != null) {
						XMLUtils.addContentElement(veicReboque, "tpCar", veicReboqueVO.asString("TIPOCAR"));
					}

					// UF
					if (veicReboqueVO.asString("Cidade.UnidadeFederativa.UF") != null) {
						XMLUtils.addContentElement(veicReboque, "UF",
								veicReboqueVO.asString("Cidade.UnidadeFederativa.UF"));
					}
					// Each trailer is appended after veicTracao inside rodo.
					rodo.addContent(veicReboque);
				}
				infModal.addContent(rodo);
				infMDFe.addContent(infModal);

				// Bloco infDoc
				Collection<DynamicVO> notasMDFEVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF",
						"this.SEQMDFE = ? AND this.NUVIAG = ?",
						new Object[] { manifestoVO.asBigDecimal("SEQMDFE"), viagemVO.asBigDecimal("NUVIAG") }));

				// One counter per document type feeds qNFe, qNF, qCTe and qCT in tot; each is
				// written only when it is greater than zero.
				int qntNFe = 0;

				int qtdNF = 0;

				int qntCTe = 0;

				int qntCT = 0;

				// Bigdecimal para somar as notas e os conhecimentos de transportes.
				BigDecimal vCarga = BigDecimal.ZERO;

				BigDecimal ultimaCidade = BigDecimal.ZERO;

				// double para calcular o valor total das notas de acordo com o tipo de
				// documento.
				double somaTotalNotas = 0;

				// double para calcular o peso bruto das notas, usado quando o documento
				// não for CT-e (57 ou 8)
				double somaPesoBrutoOC = 0;

				Element infDoc = new Element("infDoc");
				Element infMunDescarga = new Element("infMunDescarga");
				// Keyed by fiscal municipality code, so NF-e and CT-e entries for the same city
				// share one infMunDescarga element. The separate infMunDescarga above holds
				// entries until the first map lookup replaces it.
				Map<BigDecimal, Element> mapInfMunDescarga = new HashMap<>();
				DynamicVO cabVO = null;
				DynamicVO topVO = null;
				DynamicVO parcDestNotaVO = null;
				DynamicVO parcNotaVO = null;
				DynamicVO empNotaVO = null;
				Collection<DynamicVO> notaConheTransVO = null;

				// Per note: models 1 and 4 add infNF, 55 adds infNFe, 8 adds infCT and 57 adds
				// infCTe. Any other model adds no document but still adds its VLRNOTA and
				// PESOBRUTO to the sums at the end of the loop.
				for (DynamicVO notaMDFEVO : notasMDFEVO) {
					cabVO = notaMDFEVO.asDymamicVO("CabecalhoNota");
					topVO = cabVO.asDymamicVO("TipoOperacao");
					parcDestNotaVO = cabVO.asDymamicVO("ParceiroDestino");
					parcNotaVO = cabVO.asDymamicVO("Parceiro");
					empNotaVO = cabVO.asDymamicVO("Empresa");

					// infNF goes into whichever infMunDescarga is current: the initial element
					// before any model 55 or 57 note, otherwise the element last taken from the
					// map.
					if (new BigDecimal(1).equals(topVO.asBigDecimal("CODMODDOC"))
							|| new BigDecimal(4).equals(topVO.asBigDecimal("CODMODDOC"))) {

						Element infNF = new Element("infNF");

						// CNPJ
						XMLUtils.addContentElement(infNF, "CNPJ", empNotaVO.asString("CGC"));
						if (cabVO.asBigDecimal("CODPARCDEST") != null) {
							// UF is the destination partner's when CODPARCDEST is set, else the
							// note partner's.
							XMLUtils.addContentElement(infNF, "UF", parcDestNotaVO.asString("Cidade.UnidadeFederativa.UF"));
						} else {
							XMLUtils.addContentElement(infNF, "UF", parcNotaVO.asString("Cidade.UnidadeFederativa.UF"));
						}
						if (cabVO.asBigDecimal("NUMNOTA") != null) {
							XMLUtils.addContentElement(infNF, "nNF", cabVO.asBigDecimal("NUMNOTA"));
						}
						if (cabVO.asString("SERIENOTA") != null) {
							XMLUtils.addContentElement(infNF, "serie", cabVO.asString("SERIENOTA"));
						}
						if (cabVO.asTimestamp("DTMOV") != null) {
							XMLUtils.addContentElement(infNF, "dEmi", cabVO.asTimestamp("DTMOV"));
						}
						if (cabVO.asBigDecimal("VLRNOTA") != null) {
							XMLUtils.addContentElement(infNF, "vNF", cabVO.asBigDecimal("VLRNOTA"));
						}
						infMunDescarga.addContent(infNF);
						qtdNF++;

					} else if (55 == topVO.asInt("CODMODDOC")) {

						// getInfMunDescarga resolves the unloading city and returns the map's
						// element for it, creating and registering one on first use.
						infMunDescarga = getInfMunDescarga(mapInfMunDescarga, cabVO, parcDestNotaVO, parcNotaVO, empNotaVO,
								viagemContemDocTerceiro);

						Element infNFe = new Element("infNFe");
						// chNFe
						XMLUtils.addContentElement(infNFe, "chNFe", cabVO.asString("CHAVENFE"));

						// Contingency applies only when the flag is true and TPEMISNFE is 2. The
						// NF-e key must then be present, and a second barcode is generated from
						// partner, note value, ICMS base, ST base and negotiation date over this
						// session's connection. An empty result aborts the whole manifest.
						if (envioPeloSankhyaw && 2 == cabVO.asInt("TPEMISNFE")) {
							if (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
								throw new Exception("Nota NFe " + cabVO.asBigDecimal("NUNOTA")
										+ " com tipo de emissão Danfe de Segurança não possui chave NFe.");

							}

							String chaveContingencia = DanfeUtils.gerarChaveContingencia(cabVO.asBigDecimal("CODPARC"),
									cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("BASEICMS"),
									cabVO.asBigDecimal("BASESUBSTIT"), cabVO.asTimestamp("DTNEG"),
									jdbcWrapper.getConnection());

							if (StringUtils.isEmpty(chaveContingencia)) {
								throw new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe "
										+ cabVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe.");
							}

							// SegCodBarra
							XMLUtils.addContentElement(infNFe, "SegCodBarra", chaveContingencia);

						}

						// Obtêm informações de Produto Perigoso
						if (ehVersaoMDFe3) {
							// Layout 3 attaches one peri element per dangerous-product row of this
							// note.
							addPeri(infNFe, notaMDFEVO);
						}

						infMunDescarga.addContent(infNFe);
						qntNFe++;
					} else if (8 == topVO.asInt("CODMODDOC")) {

						// For model 8, the cargo value is the sum of VLRNOTA over the
						// NotaConhecimentoTransporte rows of this note, not the note's own value.
						notaConheTransVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte",
								"this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

						Element infCT = new Element("infCT");

						if (cabVO.asBigDecimal("NUMNOTA") != null) {
							XMLUtils.addContentElement(infCT, "nCT", cabVO.asBigDecimal("NUMNOTA"));
						}
						if (cabVO.asString("SERIENOTA") != null) {
							XMLUtils.addContentElement(infCT, "serie", cabVO.asString("SERIENOTA"));
						}
						if (cabVO.asTimestamp("DTNEG") != null) {
							XMLUtils.addContentElement(infCT, "dEmi", cabVO.asTimestamp("DTNEG"));
						}

						for (DynamicVO buscaValorNotaVO : notaConheTransVO) {

							// Example: linked rows of 100.00 and 250.50 add 350.50 to vCarga.
							vCarga = vCarga.add(buscaValorNotaVO.asBigDecimal("VLRNOTA"));

						}

						// infCT does not go through the map; like infNF, it lands in the current
						// infMunDescarga.
						infMunDescarga.addContent(infCT);
						qntCT++;

					} else if (57 == topVO.asInt("CODMODDOC")) {

						Collection<DynamicVO> notaConhecimentoTransporteVO = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?",
										new Object[] { cabVO.asBigDecimal("NUNOTA") }));

						DynamicVO compParcVO = null;

						try {

							compParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
									new Object[] { cabVO.asBigDecimal("CODPARCDEST") });

						} catch (FinderException e) {
							// não encontrou dados do complemento...

						}

						// getCidadeFimCTe supplies the unloading city; without a CODMUNFIS the
						// manifest is rejected, and the message names that city's CODCID.
						DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade);

						BigDecimal codMunFiscal = cidParcDestVO.asBigDecimal("CODMUNFIS");

						if (codMunFiscal == null) {
							throw new Exception(
									"Não foi encontrado Cód. Município Fiscal da cidade de descarga do MDF-e. Cód. Cidade: "
											+ cidParcDestVO.asBigDecimal("CODCID") + ".");
						}

						// Same grouping rule as getInfMunDescarga: the first CT-e for a
						// municipality code creates the element, and later ones reuse it.
						if (mapInfMunDescarga.containsKey(codMunFiscal)) {
							infMunDescarga = mapInfMunDescarga.get(codMunFiscal);
						} else {
							infMunDescarga = new Element("infMunDescarga");
							XMLUtils.addContentElement(infMunDescarga, "cMunDescarga",
									cidParcDestVO.asBigDecimal("CODMUNFIS"));
							XMLUtils.addContentElement(infMunDescarga, "xMunDescarga",
									NFeUtils.removeCaracteresEspeciais(cidParcDestVO.asString("NOMECID")));
							mapInfMunDescarga.put(codMunFiscal, infMunDescarga);
						}

						Element infCTe = new Element("infCTe");

						// chCTe
						XMLUtils.addContentElement(infCTe, "chCTe", cabVO.asString("CHAVECTE"));

						// Se o XML foi gerado pelo Sankhyaw e o CT-e foi emitido em
						// contingência FS-DA (5), devemos enviar o SegCodBarra.
						if (envioPeloSankhyaw && 5 == cabVO.asInt("TPEMISNFE")) {
							if (StringUtils.isEmpty(cabVO.asString("CHAVECTE"))) {
								throw new Exception("Nota CTe " + cabVO.asBigDecimal("NUNOTA")
										+ " com tipo de emissão FS-DA de Segurança não possui chave NFe.");
							}
							String chaveContingencia = DanfeUtils.gerarChaveContingencia(cabVO.asBigDecimal("CODPARC"),
									cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("BASEICMS"),
									cabVO.asBigDecimal("BASESUBSTIT"), cabVO.asTimestamp("DTNEG"),
									jdbcWrapper.getConnection());
							if (StringUtils.isEmpty(chaveContingencia)) {
								throw new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe "
										+ cabVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe.");
							}
							// SegCodBarra
							XMLUtils.addContentElement(infCTe, "SegCodBarra", chaveContingencia);
						}

						// vCarga accumulates linked-note values for model 8 and 57 notes alike, so
						// a manifest mixing both sums them together.
						for (DynamicVO buscaValorNotaVO : notaConhecimentoTransporteVO) {

							vCarga = vCarga.add(buscaValorNotaVO.asBigDecimal("VLRNOTA"));

						}

						if (ehVersaoMDFe3) {

							addPeri(infCTe, notaMDFEVO);

						}

						infMunDescarga.addContent(infCTe);
						qntCTe++;
					}

					// These double sums take every note's own VLRNOTA and PESOBRUTO regardless of
					// model. They feed vCarga and qCarga only on the non-CT path of tot.
					somaTotalNotas += cabVO.asDouble("VLRNOTA");

					somaPesoBrutoOC += cabVO.asDouble("PESOBRUTO");
				}

				// With any map entry, infDoc receives the map's elements in HashMap iteration
				// order, which need not match insertion order. With an empty map, infDoc receives
				// the single initial element.
				if (mapInfMunDescarga.size() > 0) {
					for (Map.Entry<BigDecimal, Element> map : mapInfMunDescarga.entrySet()) {
						infDoc.addContent(map.getValue());
					}
				} else {
					infDoc.addContent(infMunDescarga);
				}
				infMDFe.addContent(infDoc);

				if (ehVersaoMDFe3) {
					// seg blocks are placed after infDoc and before tot.
					addSeg(infMDFe, viagemVO, manifestoVO);
				}

				// Bloco tot
				Element tot = new Element("tot");

				// topVO here is the operation type of the last note the loop processed, so that
				// note's model chooses between the CT branch (57 or 8) and the note branch for
				// tot.
				if (57 == topVO.asInt("CODMODDOC") || 8 == topVO.asInt("CODMODDOC")) {

					if (qntCTe > 0) {
						XMLUtils.addContentElement(tot, "qCTe", qntCTe);
					}

					if (qntCT > 0) {
						XMLUtils.addContentElement(tot, "qCT", qntCT);
					}

					// CT path: vCarga is the linked-value sum, so 350.5 becomes "350.50".
					XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(vCarga));

				} else {

					if (qntNFe > 0) {
						XMLUtils.addContentElement(tot, "qNFe", qntNFe);
					}

					if (qtdNF > 0) {
						XMLUtils.addContentElement(tot, "qNF", qtdNF);
					}

					// Note path: vCarga is the double sum of every note's VLRNOTA, formatted with
					// two decimals.
					XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(somaTotalNotas));

				}

				// cUnid e qCarga: fora do CT-e (57 ou 8), usa KG (01) e a soma do peso bruto
				// das notas; no CT-e, a unidade de medida e o peso bruto total do manifesto.
				if (57 != topVO.asInt("CODMODDOC") && 8 != topVO.asInt("CODMODDOC")) {
					XMLUtils.addContentElement(tot, "cUnid", "01");
					// On the note path, a zero or negative total weight omits qCarga, and it
					// throws only when the flag is true.
					if (somaPesoBrutoOC > 0) {
						XMLUtils.addContentElement(tot, "qCarga", decFormat4casas.format(somaPesoBrutoOC));
					} else {
						if (envioPeloSankhyaw) {
							throw new Exception(
									"Peso Bruto das notas deve ser maior que zero, verifique no Cabeçalho das notas do MDF-e.");
						}
					}
				} else {

					// On the CT path, the manifest's own UNMED and PESOBRUTOTOT are mandatory: a
					// blank unit or zero weight throws. For example, PESOBRUTOTOT 1250.5 gives
					// qCarga "1250.5000".
					if ("".equals(StringUtils.getNullAsEmpty(manifestoVO.asString("UNMED")))
							|| manifestoVO.asBigDecimalOrZero("PESOBRUTOTOT").compareTo(BigDecimal.ZERO) == 0) {

						throw new Exception("Unidade de Medida e Peso Bruto Total não podem ficar em branco");

					}
					XMLUtils.addContentElement(tot, "cUnid", manifestoVO.asString("UNMED"));
					XMLUtils.addContentElement(tot, "qCarga",
							decFormat4casas.format(manifestoVO.asBigDecimal("PESOBRUTOTOT")));
				}

				infMDFe.addContent(tot);

				if (ehVersaoMDFe3) {
					// lacres are the last children appended to infMDFe before its attributes are
					// set.
					addLacre(infMDFe, manifestoVO);
				}

				// ID
				XMLUtils.setAttibuteValue(infMDFe, "Id", "MDFe" + chave.getChave());

				// Id is "MDFe" followed by chave's access key; versao repeats the value used for
				// versaoModal.
				XMLUtils.setAttibuteValue(infMDFe, "versao",
						ComercialUtils.getVersaoMDFe(viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE")));

				mdfe.addContent(infMDFe);

				// Runs last so the MDF-e namespace reaches every element added above.
				XMLUtils.setNamespaceRecursively(mdfe, MDFeUtils.NAMESPACE_MDFE);

				return mdfe;
			}

		} finally {
			// Closes the session opened at the start, both on normal return and on every
			// exception.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Resolves the unloading municipality of a model 55 note and returns its infMunDescarga from
	 * the map, creating and registering it on first use. Third-party trips use the issuing
	 * company's city. Otherwise a destination partner (CODPARCDEST greater than zero) is preferred
	 * over the note partner, and for either one the complement's CODCIDENTREGA city takes
	 * precedence over the partner's own city.
	 */
	private Element getInfMunDescarga(Map<BigDecimal, Element> mapInfMunDescarga, DynamicVO cabVO, DynamicVO parcDestNotaVO,
			DynamicVO parcNotaVO, DynamicVO empNotaVO, boolean viagemContemDocTerceiro) throws Exception {
		Element infMunDescarga;
		BigDecimal codMunFiscal = null;
		String descrMunFiscal = null;

		if (viagemContemDocTerceiro) {

			codMunFiscal = empNotaVO.asBigDecimal("Cidade.CODMUNFIS");
			descrMunFiscal = NFeUtils.removeCaracteresEspeciais(empNotaVO.asString("Cidade.NOMECID"));

		} else {

			if (cabVO.asLong("CODPARCDEST") > 0) {

				DynamicVO complementoParcDestVO = null;
				try {

					// A missing complement only means there is no delivery-city override.
					complementoParcDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
							new Object[] { cabVO.asBigDecimal("CODPARCDEST") });

				} catch (FinderException e) {
					// não encontrou dados do complemento...

				}

				// CODCIDENTREGA must be positive to override; zero falls back to the partner's
				// registered city.
				if (complementoParcDestVO != null && complementoParcDestVO.asLong("CODCIDENTREGA") > 0) {

					DynamicVO cidEntregaParcDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							complementoParcDestVO.asBigDecimal("CODCIDENTREGA"));

					codMunFiscal = cidEntregaParcDestVO.asBigDecimal("CODMUNFIS");
					descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidEntregaParcDestVO.asString("NOMECID"));

				} else {

					codMunFiscal = parcDestNotaVO.asBigDecimal("Cidade.CODMUNFIS");
					descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcDestNotaVO.asString("Cidade.NOMECID"));

				}

			} else {

				DynamicVO complementoParcNotaVO = null;
				try {

					complementoParcNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
							new Object[] { parcNotaVO.asBigDecimal("CODPARC") });

				} catch (FinderException e) {
					// não encontrou dados do complemento...

				}

				if (complementoParcNotaVO != null && complementoParcNotaVO.asLong("CODCIDENTREGA") > 0) {

					DynamicVO cidEntregaParcNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							complementoParcNotaVO.asBigDecimal("CODCIDENTREGA"));

					codMunFiscal = cidEntregaParcNotaVO.asBigDecimal("CODMUNFIS");
					descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidEntregaParcNotaVO.asString("NOMECID"));

				} else {

					codMunFiscal = parcNotaVO.asBigDecimal("Cidade.CODMUNFIS");
					descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcNotaVO.asString("Cidade.NOMECID"));

				}

			}

		}

		// A second note with the same code reuses the first note's element, so both infNFe end up
		// together. A null code is also a valid HashMap key, so notes without a code share one
		// element.
		if (mapInfMunDescarga.containsKey(codMunFiscal)) {

			infMunDescarga = mapInfMunDescarga.get(codMunFiscal);
		} else {
			infMunDescarga = new Element("infMunDescarga");
			XMLUtils.addContentElement(infMunDescarga, "cMunDescarga", codMunFiscal);
			XMLUtils.addContentElement(infMunDescarga, "xMunDescarga", descrMunFiscal);

			mapInfMunDescarga.put(codMunFiscal, infMunDescarga);
		}
		return infMunDescarga;
	}

	/**
	 * Strips leading zeros and every space, then formats with a ten-position mask when at most 10
	 * characters remain and an eleven-position mask otherwise. Example: "011 34567890" skips the
	 * "0", drops the space and yields "1134567890", length 10, so the ten-position mask is used.
	 * Dashes or parentheses are kept and count toward the length. Null or blank input returns an
	 * empty string.
	 */
	private String formatTelefone(String numeroTelefone) {

		if (numeroTelefone != null && numeroTelefone.trim().length() > 0) {

			// Starting at -1 makes the do-while test index 0 too. It stops at the first non-zero
			// character or at the end, so "000" leaves i at 3 and the buffer empty.
			int i = -1;
			do {
				i++;

			} while (i < numeroTelefone.length() && numeroTelefone.charAt(i) == '0');

			StringBuffer telefoneBuffer = new StringBuffer(16);

			while (i < numeroTelefone.length()) {

				if (numeroTelefone.charAt(i) != ' ') {
					telefoneBuffer.append(numeroTelefone.charAt(i));
				}

				i++;
			}

			return new StringFormat().format(telefoneBuffer.toString(),
					telefoneBuffer.length() <= 10 ? "##########" : "###########");
		} else {
			return "";
		}
	}

	/**
	 * Builds infANTT for layout 3: RNTRC only for an own traction vehicle, then infCIOT, valePed
	 * and infContratante in that order. rodo receives the element only when something was added to
	 * it.
	 */
	private void addInfANTT(Element rodo, DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO veicTracaoVO)
			throws Exception {

		Element infANTT = new Element("infANTT");

		if ("S".equals(veicTracaoVO.asString("PROPRIO"))) {
			XMLUtils.addContentElement(infANTT, "RNTRC", viagemVO.asString("Empresa.RNTRC"));
		}

		addInfCIOT(infANTT, viagemVO, manifestoVO);

		addValePed(infANTT, manifestoVO);

		addInfContratante(infANTT, manifestoVO);

		if (!infANTT.getChildren().isEmpty()) {
			rodo.addContent(infANTT);
		}
	}

	/**
	 * Adds one infCIOT per CodigoIdentOperacaoTransporte row of the manifest, with CIOT passed
	 * through stringZero at width 12.
	 */
	private void addInfCIOT(Element infANTT, DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception {
		FinderWrapper finderCodIdentOperTranporte = new FinderWrapper("CodigoIdentOperacaoTransporte",
				"this.NUVIAG = ? AND this.SEQMDFE = ?");
		finderCodIdentOperTranporte.setFinderArguments(
				new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });

		Collection<DynamicVO> codIdentOperTranporteCol = dwfEntityFacade
				.findByDynamicFinderAsVO(finderCodIdentOperTranporte);

		if (!codIdentOperTranporteCol.isEmpty()) {
			for (DynamicVO codIdentOperTransporteVO : codIdentOperTranporteCol) {
				Element infCIOT = new Element("infCIOT");
				XMLUtils.addContentElement(infCIOT, "CIOT",
						StringUtils.stringZero(codIdentOperTransporteVO.asString("CIOT"), 12));
				// Without CODPARCCIOT, the company CNPJ is used. Otherwise the linked partner's
				// CGC_CPF goes through stringZero at width 11 for TIPPESSOA "F" and width 14 for
				// anything else.
				if (codIdentOperTransporteVO.asBigDecimal("CODPARCCIOT") == null) {
					if (viagemVO.asString("Empresa.CGC") != null) {
						XMLUtils.addContentElement(infCIOT, "CNPJ", viagemVO.asString("Empresa.CGC"));
					}
				} else {
					DynamicVO parceiroEmitenteCIOTVO = codIdentOperTransporteVO.asDymamicVO("Parceiro");
					if (parceiroEmitenteCIOTVO.asString("CGC_CPF") != null) {
						if ("F".equals(parceiroEmitenteCIOTVO.asString("TIPPESSOA"))) {
							XMLUtils.addContentElement(infCIOT, "CPF",
									StringUtils.stringZero(parceiroEmitenteCIOTVO.asString("CGC_CPF"), 11));
						} else {
							XMLUtils.addContentElement(infCIOT, "CNPJ",
									StringUtils.stringZero(parceiroEmitenteCIOTVO.asString("CGC_CPF"), 14));
						}
					}
				}
				infANTT.addContent(infCIOT);
			}
		} else {
			return;
		}
	}

	/**
	 * Groups all toll-voucher rows under one valePed element, one disp per row; when there are no
	 * rows, nothing is added to infANTT.
	 */
	private void addValePed(Element infANTT, DynamicVO manifestoVO) throws Exception {
		FinderWrapper finderValePedagio = new FinderWrapper("ValePedagioMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
		finderValePedagio.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
		Collection<DynamicVO> valePedagioCol = dwfEntityFacade.findByDynamicFinderAsVO(finderValePedagio);

		if (!valePedagioCol.isEmpty()) {
			Element valePed = new Element("valePed");
			for (DynamicVO valePedagioVO : valePedagioCol) {
				Element disp = new Element("disp");
				// CNPJForn
				if (valePedagioVO.asString("ParceiroFornecedor.CGC_CPF") != null) {
					XMLUtils.addContentElement(disp, "CNPJForn",
							StringUtils.stringZero(valePedagioVO.asString("ParceiroFornecedor.CGC_CPF"), 14));
				}
				// CPFPg ou CNPJPg
				if (valePedagioVO.asBigDecimal("CODPARCPAG") != null) {
					DynamicVO parceiroPaganteVO = valePedagioVO.asDymamicVO("ParceiroPagante");
					if (parceiroPaganteVO.asString("CGC_CPF") != null) {
						if ("F".equals(parceiroPaganteVO.asString("TIPPESSOA"))) {
							XMLUtils.addContentElement(disp, "CPFPg",
									StringUtils.stringZero(parceiroPaganteVO.asString("CGC_CPF"), 11));
						} else {
							XMLUtils.addContentElement(disp, "CNPJPg",
									StringUtils.stringZero(parceiroPaganteVO.asString("CGC_CPF"), 14));
						}
					}
				}
				// nCompra
				XMLUtils.addContentElement(disp, "nCompra", valePedagioVO.asString("NUCOMPRA"));
				// vValePed
				XMLUtils.addContentElement(disp, "vValePed",
						decFormat2Casas.format(valePedagioVO.asBigDecimal("VLRPEDAGIO")));
				valePed.addContent(disp);
			}
			infANTT.addContent(valePed);
		} else {
			return;
		}
	}

	/**
	 * Adds one infContratante per contractor row, holding only the partner's CPF (width 11) or
	 * CNPJ (width 14) chosen by TIPPESSOA. A partner without CGC_CPF still yields an
	 * infContratante with no children.
	 */
	private void addInfContratante(Element infANTT, DynamicVO manifestoVO) throws Exception {
		// Validar findbydynamic...
		FinderWrapper finderContratante = new FinderWrapper("ContratanteMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
		finderContratante.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
		Collection<DynamicVO> contratantesCol = dwfEntityFacade.findByDynamicFinderAsVO(finderContratante);

		if (!contratantesCol.isEmpty()) {
			for (DynamicVO contratanteVO : contratantesCol) {
				Element infContratante = new Element("infContratante");
				DynamicVO parceiroContratanteVO = contratanteVO.asDymamicVO("Parceiro");
				if (parceiroContratanteVO.asString("CGC_CPF") != null) {
					if ("F".equals(parceiroContratanteVO.asString("TIPPESSOA"))) {
						XMLUtils.addContentElement(infContratante, "CPF",
								StringUtils.stringZero(parceiroContratanteVO.asString("CGC_CPF"), 11));
					} else {
						XMLUtils.addContentElement(infContratante, "CNPJ",
								StringUtils.stringZero(parceiroContratanteVO.asString("CGC_CPF"), 14));
					}
				}
				infANTT.addContent(infContratante);
			}
		} else {
			return;
		}
	}

	/**
	 * Appends one peri element per dangerous-product row matching the note's trip, manifest and
	 * NUNOTA, with nONU and qTotProd copied as strings. gerar passes either the infNFe or the
	 * infCTe element as the target.
	 */
	private void addPeri(Element infDoc, DynamicVO notaMDFEVO) throws Exception {
		FinderWrapper finderProdutoPerigosos = new FinderWrapper("ProdutoPerigosoNotaMDFE",
				"this.NUVIAG = ? AND this.SEQMDFE = ? AND this.NUNOTA = ?");
		finderProdutoPerigosos.setFinderArguments(new Object[]{notaMDFEVO.asBigDecimal("NUVIAG"), notaMDFEVO.asBigDecimal("SEQMDFE"), notaMDFEVO.asBigDecimal("NUNOTA")});
		Collection<DynamicVO> produtosPerigososCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderProdutoPerigosos);
		if (!produtosPerigososCol.isEmpty()) {
			for(DynamicVO produtoPerigosoVO : produtosPerigososCol) {
				Element peri = new Element("peri");
				XMLUtils.addContentElement(peri, "nONU", produtoPerigosoVO.asString("NUMONU"));
				XMLUtils.addContentElement(peri, "qTotProd", produtoPerigosoVO.asString("QTDTOTPROD"));
				infDoc.addContent(peri);
			}
		}
	}

	/**
	 * Appends one seg per insurance row directly to infMDFe, containing infResp, infSeg, nApol and
	 * any nAver elements in that order.
	 */
	private void addSeg(Element infMDFe, DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception {
		FinderWrapper finderSeguros = new FinderWrapper("SeguroMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
		finderSeguros.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
		Collection<DynamicVO> segurosCol = dwfEntityFacade.findByDynamicFinderAsVO(finderSeguros);

		if (!segurosCol.isEmpty()) {

			for (DynamicVO seguroVO : segurosCol) {
				Element seg = new Element("seg");
				Element infResp = new Element("infResp");

				DynamicVO respSeguroVO = null;
				String responsavelSeguro = null;
				String cpfCnpjRespSeguro = null;
				String tagCpfCnpjRespSeguro = null;

				// An empty CODPARCRESPSEG means the company is responsible and writes its CGC
				// under CNPJ. Otherwise the Parceiro2 partner is responsible, under CPF for
				// TIPPESSOA "F" and CNPJ for anything else.
				if (seguroVO.asBigDecimal("CODPARCRESPSEG") == null) {
					respSeguroVO = viagemVO.asDymamicVO("Empresa");
					responsavelSeguro = RESP_SEG_PROPRIO_EMITENTE;
					cpfCnpjRespSeguro = respSeguroVO.asString("CGC");
					tagCpfCnpjRespSeguro = "CNPJ";
				} else {
					respSeguroVO = seguroVO.asDymamicVO("Parceiro2");
					responsavelSeguro = RESP_SEG_TERCEIRO;
					cpfCnpjRespSeguro = respSeguroVO.asString("CGC_CPF");
					tagCpfCnpjRespSeguro = "F".equals(respSeguroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
				}

				XMLUtils.addContentElement(infResp, "respSeg", responsavelSeguro);
				if (cpfCnpjRespSeguro != null) {
					XMLUtils.addContentElement(infResp, tagCpfCnpjRespSeguro, cpfCnpjRespSeguro);
				}
				seg.addContent(infResp);

				DynamicVO seguradoraVO = seguroVO.asDymamicVO("Parceiro");
				// infSeg

				Element infSeg = new Element("infSeg");
				// xSeg

				String nomeSeguradora = StringUtils.getNullAsEmpty(seguradoraVO.asString("NOMEPARC"));
				// xSeg keeps at most 30 characters: a 42-character insurer name is cut to its
				// first 30, and a null name becomes empty.
				XMLUtils.addContentElement(infSeg, "xSeg",
						nomeSeguradora.length() > 30 ? nomeSeguradora.substring(0, 30) : nomeSeguradora);
				// CNPJ
				if (seguradoraVO.asString("CGC_CPF") != null) {
					XMLUtils.addContentElement(infSeg, "CNPJ",
							StringUtils.stringZero(seguradoraVO.asString("CGC_CPF"), 14));
				}
				seg.addContent(infSeg);

				// nApol
				XMLUtils.addContentElement(seg, "nApol", seguroVO.asString("NUMAPOLICE"));

				// nAver
				FinderWrapper finderAverbacoes = new FinderWrapper("AverbacaoSeguroMDFE",
						"this.NUVIAG = ? AND this.SEQMDFE = ? AND this.NUMAPOLICE = ?");
				finderAverbacoes.setFinderArguments(
						new Object[] { seguroVO.asBigDecimal("NUVIAG"), seguroVO.asBigDecimal("SEQMDFE"), seguroVO.asString("NUMAPOLICE") });
				Collection<DynamicVO> averbacoesCol = dwfEntityFacade.findByDynamicFinderAsVO(finderAverbacoes);

				// Endorsements are matched by trip, manifest and policy number, giving one nAver
				// per row after nApol.
				if (!averbacoesCol.isEmpty()) {
					for (DynamicVO averbacaoVO : averbacoesCol) {
						XMLUtils.addContentElement(seg, "nAver", averbacaoVO.asString("NUMAVERB"));
					}
				}
				infMDFe.addContent(seg);
			}
		} else {
			return;
		}
	}

	/**
	 * Each seal row gets its own lacres element with a single nLacre, appended to infMDFe in query
	 * order.
	 */
	private void addLacre(Element infMDFe, DynamicVO manifestoVO) throws Exception {
		FinderWrapper finderLacre = new FinderWrapper("LacreMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
		finderLacre.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
		Collection<DynamicVO> lacresCol = dwfEntityFacade.findByDynamicFinderAsVO(finderLacre);

		if (!lacresCol.isEmpty()) {

			for (DynamicVO lacreVO : lacresCol) {
				Element lacres = new Element("lacres");
				XMLUtils.addContentElement(lacres, "nLacre", lacreVO.asString("NUMLACRE"));
				infMDFe.addContent(lacres);
			}
		} else {
			return;
		}
	}

	/**
	 * With no reference hour, the time of day comes from the current UF clock.
	 */
	private String buildDataHora(Timestamp dt, String uf) throws Exception {
		return buildDataHora(dt, uf, (Timestamp) null);
	}

	/**
	 * Combines the calendar date of dt with a time of day taken from the UF clock. With hora null,
	 * that time is the current UF time; otherwise it is hora passed through applyTimeZoneTo,
	 * raised to the current UF time when earlier. Example: if dt falls on day D and the UF clock
	 * reads 14:05:09, the result is D at 14:05:09 in yyyy-MM-dd'T'HH:mm:ss.
	 */
	private String buildDataHora(Timestamp dt, String uf, Timestamp hora) throws Exception {
		Timestamp hr = null;
		if (hora == null) {
			hr = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(uf));
		} else {
			hr = MDFeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			Timestamp horaAtual = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(uf));
			// The later instant wins, so the time written is never before the current UF clock.
			if (horaAtual.getTime() > hr.getTime()) {
				hr = horaAtual;
			}
		}

		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());

		Calendar calDt = new GregorianCalendar();
		// After TimeUtils.clearTime, the date keeps dt's day while hour, minute and second are
		// then copied from calHr.
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));

		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));

		return yyyymmddThhmmss.format(new Timestamp(calDt.getTimeInMillis()));
	}

	private String buildDataHoraTimeZone(Timestamp dt, String uf) throws Exception {
		return buildDataHoraTimeZone(dt, uf, null);
	}

	/**
	 * Layout-3 dhEmi: the same local date-time as buildDataHora, followed by the text
	 * getTimeZoneByUf returns for the UF.
	 */
	private String buildDataHoraTimeZone(Timestamp dt, String uf, Timestamp hora) throws Exception {

		String result = buildDataHora(dt, uf, hora);

		return result + MDFeTimeZone.getInstance().getTimeZoneByUf(uf);
	}
}

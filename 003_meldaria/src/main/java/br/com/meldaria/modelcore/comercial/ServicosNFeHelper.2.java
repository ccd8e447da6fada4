package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import org.jdom.Element;

/**
 * Both operations set the service UF on informacoesLoteNfe. Later calls that read it see the value
 * from the most recent call.
 */
public class ServicosNFeHelper {
	private DateFormat anoFormat = new SimpleDateFormat("yy");

	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Gerar cancelamento de nota fiscal eletronicas
	 * 
	 * @throws Exception Erros diversos podem ocorrer
	 */
	public void gerarCancelamentoDeNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
		// When validation fails the method returns without sending anything or setting a result.
		if (!validarCancelamentoNFE(cancelCtx)) {
			return;
		}

		ResultadoCancelamentoNFe resultCanNFe = new ResultadoCancelamentoNFe();

		/** Verifica se a nota já foi cancelada (TGFNCA) e registra aviso */
		Collection<DynamicVO> notasCanceladas = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?",
						new Object[] { cancelCtx.cabVO.asBigDecimal("NUNOTA") }));

		boolean jaFoiCancelada = false;

		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			// Only the first NotaCancelada row is checked. It counts as cancelled only when
			// NUMPROTOCCAN is filled.
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				jaFoiCancelada = true;
			}
		}

		// An earlier cancellation only adds a warning to the report. The request is still sent,
		// and a 218 reply is handled further below.
		if (jaFoiCancelada) {
			relatorioServicosNfe.addAviso(cancelCtx.cabVO.asBigDecimal("NUNOTA"), "Nota já está cancelada.");
		}

		/** Obtem os dados necessários para montar o xml do cancelamento */
		String chaveNFE = cancelCtx.cabVO.asString("CHAVENFE").trim();
		// CHAVENFE and NUMPROTOC must be present on the header, because trim() is called on them
		// directly.
		String numProtocNFE = cancelCtx.cabVO.asString("NUMPROTOC").trim();		
	
		int serieNota = ComercialNFEUtils.getSerieValidada(cancelCtx.cabVO.asString("SERIENOTA"),"");
		// Series 900 to 999 are sent to the SCAN service and every other series goes to the SEFAZ
		// of the company's state. For example, series 1 uses the company UF and series 900 uses
		// "SCAN".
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
			// infCanc is created without a namespace, so the serializer writes xmlns="" on it.
			// This replacement puts it back in the NF-e namespace.
			cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infCanc xmlns=\"\"",
					"<infCanc xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
			cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
			cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);

			// The size limit is checked after the character and line-break adjustments and before
			// anything is sent.
			if (cabServico.length() > 500000) {
				throw new Exception(
						"XML gerado do cabeçalho do serviço está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
			}

			nfeServiceReturn = SanNFe.getInstance().nfeCancelamentoNF(XMLUtils.buildDocumentFromString(cabServico),
					buildParamSanNfe());

			Element infCancEl = nfeServiceReturn.getElement().getChild("infCanc", Constants.NAMESPACE);

			// If the reply has no infCanc, nothing is written to cancelCtx and the report is not
			// built. The method then returns normally.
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

				/**
				 * Se cStat for igual a 218, a nota já está cancelada, portanto consulta o
				 * status da nota para obter o protocolo e a data de recebimento
				 */
				if (cStat == 101) { // retorno fornecido para gravação do protocolo.
					// With 101 the protocol and receipt time are taken straight from this reply.
					// Either may stay empty or null if their element is missing.
					resultCanNFe.nroProtocolo = nProt;
					resultCanNFe.dhRecbtoNota = dhRecbtoNota;
				} else if (cStat == 218) { // 218 = NF-e já está cancelada
					// On 218 the protocol and receipt time come from a status query instead of
					// this reply. Here infProt, dhRecbto and nProt must all be present.
					Element infProtEl = consultarStatusDaNota(cancelCtx.cabVO.asBigDecimal("NUNOTA"))
							.getChild("infProt", Constants.NAMESPACE);
					cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());

					dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);

					nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
					nProt = nProtEl.getText();

					// Only a 101 from the query stores the protocol. statusServ below is set to
					// the query's cStat, not 218.
					if (cStat == 101) { // 101 = Cancelamento de NF-e homologado.
						resultCanNFe.nroProtocolo = nProt;
						resultCanNFe.dhRecbtoNota = dhRecbtoNota;
					}
				}

				/** Seta status de retorno SEFAZ */
				resultCanNFe.statusServ = cStat;

				montaRetornoConsulta(nfeServiceReturn, "gerarCancelamentoDeNFE");
				resultCanNFe.relatorioServNFe = relatorioServicosNfe;
				cancelCtx.resultadoCancelNFe = resultCanNFe;
			}
		} catch (InternetNotConnectedException ince) {
			// The original connection exception is not kept as the cause.
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Only schema-validation messages containing "cvc-" are rewrapped with the analysed
			// text, and they keep the original cause. Any other invalid-XML error is rethrown
			// unchanged.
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
			// With no selected notes, nothing is queried, generated or sent.
			return;
		}

		DynamicVO empVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { informacoesLoteNfe.getCodEmpLote() });
		informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));

		informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
		informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());

		Map<BigDecimal, String> errosValidacaoBasica;
		errosValidacaoBasica = validacaoBasicaSanNFE();

		/** Validação basica */
		informacoesLoteNfe.setStrUFServico("DPEC");// UF de serviço usada na validação do DPEC
		Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();

		// Both validations run before any errors are saved, so one note can have errors recorded
		// from both.
		if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
			salvarTGFACT(errosValidacaoBasica);
		}

		if (errosValidacaoDPEC != null && !errosValidacaoDPEC.isEmpty()) {
			salvarTGFACT(errosValidacaoDPEC);
		}

		numerarNotasValidadas();// Deve sempre ser executado após a validação básica

		// This map is built only after numbering, so it sees the numbers just assigned.
		informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
		enviarDPEC(onlyDpec);
	}

	/**
	 * Gerar solicitação de inutilização de numeração das notas fiscais eletronicas
	 * 
	 * @throws Exception Erros diversos podem ocorrer
	 */
	public void gerarInutilizacaoDeNumeracaoNFE(InutilizaNFE inutilizacaoNFE) throws Exception {
		int serieNota = ComercialNFEUtils.getSerieValidada(inutilizacaoNFE.getSerieNota(),"");
		boolean booSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;

		/** Verifica se o intervalo ja foi inutilizado */
		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?",
				new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(),
						inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> notas = dwfEntityFacade.findByDynamicFinder(finder);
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
		// Two-digit year of the movement date, so 2024 gives "24".
		anoElem.addContent(anoFormat.format(inutilizacaoNFE.getDataMov()));
		infInut.addContent(anoElem);

		Element cnpjElem = new Element("CNPJ");
		cnpjElem.addContent(empVO.asString("CGC"));
		infInut.addContent(cnpjElem);

		Element modElem = new Element("mod");
		modElem.addContent(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		infInut.addContent(modElem);

		Element serieElem = new Element("serie");
		// The series goes in as given here, while the Id pads it to three digits.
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
				// A missing nNFIni or nNFFin defaults to 0. If only nNFFin is missing the loop
				// below does not run, and if both are missing only number 0 is recorded.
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
					for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						// Each number is saved on its own. A failure, including a missing
						// usuario_logado in the session, skips that number without notice and the
						// loop continues.
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("InutilizacaoNFE");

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
				// The report is built for any reply that has infInut, whatever its cStat.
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
}

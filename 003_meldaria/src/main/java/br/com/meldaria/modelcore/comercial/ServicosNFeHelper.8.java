package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Element;

/**
 * Builds the NF-e and DPEC XML for a batch of selected notes, records warnings in
 * relatorioServicosNfe, and prints the DANFE and boletos once the notes are processed.
 */
public class ServicosNFeHelper {

	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * SimpleDateFormat is not thread-safe, so this instance must not be shared across threads.
	 */
	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM");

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

		// A false key is always rebuilt, even when CHAVENFE is already filled; otherwise the
		// stored key and random number are reused unchanged.
		if (chaveFalsa
				|| (cabVO.asString("CHAVENFE") == null || "".equals(cabVO.asString("CHAVENFE")))) {

			// Zero means no random code was given, so a new one is drawn; any other value is used
			// as is.
			if (numAleatorio.intValue() == 0) {
				dadosNotaNFE.setNumAlteatorio(ComercialNFEUtils.gerarNumeroAleatorio());
			} else {
				dadosNotaNFE.setNumAlteatorio(numAleatorio);
			}

			// Key layout: 2-digit UF IBGE code + yyMM of DTNEG + company CGC + model code +
			// 3-digit series + 9-digit number + 9-digit random code; the check digit is added
			// next. For example, NUMNOTA 123 becomes "000000123" and series "1" becomes "001".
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

				// An unconfirmed note aborts the whole batch, while a missing header only skips
				// that note.
				if (!"L".equals(cabVO.asString("STATUSNOTA")))
					throw new Exception("Erro Interno: Nota " + nuNota + " não confirmada!");

				// Verifica se já possui chave
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null)
						|| (cabVO.asInt("NUMNOTA") == 0)) {
					// A note without a key, or still numbered 0, is sent as DPEC (tpEmis 4) with a
					// false key.
					dadosNFE.setTpEmisNFE(4); // gerando nota DPEC
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(cabVO.asInt("NUMNOTA"));
					// Stored TPEMISNFE values are kept. When it is 0, the service decides it: SCAN
					// gives 3, DPEC gives 4, anything else gives 1.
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

				Element xmlNotaDpec = geradorXMLNFE.gerarXmlNotaDpec(false, nuNota.intValue(), dadosNFE.getChaveNFE());

				xmlDPEC.put(cabVO.asBigDecimal("NUNOTA"), xmlNotaDpec);
				lisXmlNotas.add(cabVO.asBigDecimal("NUNOTA"));
			}
			geradorXMLNFE.releaseResources();
			// The selection is narrowed to the notes that produced XML, so missing notes and notes
			// without a key drop out of the later steps.
			informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);
			return xmlDPEC;
		} catch (Exception e) {
			throw e;
		} finally {
			// The session is closed even when a note throws.
			JapeSession.close(hnd);
		}
	}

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
					// Here a note without a key always gets tpEmis 1, whatever the service.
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
				// A note without a key gets a warning and is left out of both the map and the
				// narrowed selection.
				if (StringUtils.getEmptyAsNull(dadosNFE.getChaveNFE()) == null) {
					relatorioServicosNfe.addAviso(nuNota,
							"Não foi possível criar a ChaveNFE para fazer a validação básica da " + nuNota + ".");
					continue;
				}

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
			// The check digit is the last character of the key. An empty key gives an empty cDV.
			String DV = "".equals(chaveNFE) ? "" : chaveNFE.substring(chaveNFE.length() - 1);
			XMLUtils.setAttibuteValue(infNFeEl, "Id", "NFe" + chaveNFE);

			Element ideEl = infNFeEl.getChild("ide");

			// Atualiza o valor do campo cNF (codigo numerico que compoe a chave de acesso e
			// a <cDV>)
			Element cNFEl = ideEl.getChild("cNF");
			// Zero-padded to 9 digits, the same width used in the key (4711 becomes "000004711").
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
		// The notes are built without a namespace, so JDOM writes xmlns="" on each NFe. This text
		// swap puts the portal namespace back. It matches the exact serialized form, so it must
		// run before the character and line-break clean-up.
		strXmNota = ComercialNFEUtils.preencheNameSpace(strXmNota, "<NFe xmlns=\"\">",
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

		strXmNota = ComercialNFEUtils.ajustaCaracteres(strXmNota);
		strXmNota = ComercialNFEUtils.retiraQuebraLinha(strXmNota);

		return strXmNota;
	}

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
				// A note whose header no longer exists is left out of the DPEC envelope.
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
		// infDPEC is created without a namespace. Removing the empty xmlns lets it inherit the
		// envDPEC namespace.
		strXmlNotaDpec = ComercialNFEUtils.preencheNameSpace(strXmlNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC");

		strXmlNotaDpec = ComercialNFEUtils.ajustaCaracteres(strXmlNotaDpec);
		strXmlNotaDpec = ComercialNFEUtils.retiraQuebraLinha(strXmlNotaDpec);

		return strXmlNotaDpec;
	}

	private void gravaAcompanhamentoNota(BigDecimal nuNota, Collection<String> mensagensNota) throws Exception {

		StringBuffer bufmensagens = new StringBuffer();
		for (Iterator<?> iterator = mensagensNota.iterator(); iterator.hasNext();) {
			String linhaMsg = (String) iterator.next();
			bufmensagens.append(linhaMsg + "\n");
		}

		// Caps the text at 3999 characters. A trimmed buffer of exactly 4000 characters is kept
		// whole; a 5000-character one is cut to its first 3999.
		String ocorrencia = (bufmensagens.toString().trim().length() > 4000
				? bufmensagens.toString().substring(0, 3999).trim()
				: bufmensagens.toString().trim());

		dadosAcompanhamentoNota(nuNota, ocorrencia);
	}

	/**
	 * Updates the note's ArquivoNFe row, or creates one keyed by NUNOTA when none exists.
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

	private void imprimeBoletaHelpper(BigDecimal nuNota) throws Exception {
		BoletoHelper boletoHelper = new BoletoHelper();
		boletoHelper.gerarBoletoPorNota(nuNota);

		if (boletoHelper.hasImpressoesPendentes())
			relatorioServicosNfe.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
	}

	/**
	 * Only notes whose protocol key maps to a NUNOTA in getNotasPorChaveNfe are printed; other
	 * keys are skipped.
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

					// A boleto needs EMITEBOLETA = "S" on both the operation and negotiation
					// types, and a nonzero ATUALFIN.
					if (("S".equals(cabVO.asString("TipoOperacao.EMITEBOLETA"))) && ("S".equals(cabVO.asString("TipoNegociacao.EMITEBOLETA"))) && (cabVO.asInt("TipoOperacao.ATUALFIN") != 0))
						imprimeBoletaHelpper(cabVO.asBigDecimal("NUNOTA"));
				}
			} catch (Exception ignoredException) {
				// A printing error is logged and reported as a warning for that note. The loop
				// then moves on to the next note.
				ignoredException.printStackTrace();
				relatorioServicosNfe.addAviso(cabVO.asBigDecimal("NUNOTA"), "Erro na impressão da nota.");
			}
		}
	}

}

package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class ServicosNFeHelper {
	/**
	 * SimpleDateFormat keeps state, so an instance of this helper must not be used by several
	 * threads at once.
	 */
	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM");

	private InformacoesLoteNfe informacoesLoteNfe;

	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Fills dadosNotaNFE with number, random number and access key. chaveFalsa requests a
	 * provisional key even when one is already stored.
	 */
	private void gerarChaveNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, boolean chaveFalsa, BigDecimal numAleatorio, DadosNotaNFE dadosNotaNFE) throws Exception {
		String chaveNFE = "";

		int numNota = 0;
		// A provisional key on a note still without a number uses 1 so the key can be built.
		// Otherwise a number of zero or less is rejected.
		if ((chaveFalsa) && (cabVO.asInt("NUMNOTA") == 0)) {
			numNota = 1;
		} else {
			if (cabVO.asInt("NUMNOTA") <= 0) {
				throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03028", new Exception("Não é possível gerar a 'Chave da NFE' para uma nota com número zero."));
			}
			numNota = cabVO.asInt("NUMNOTA");
		}

		dadosNotaNFE.setNumNota(numNota);

		// This reduces to: not a provisional key and CHAVENFE already filled. Then the stored key
		// and random number are reused unchanged and no new key is built.
		if (((chaveFalsa) || ((cabVO.asString("CHAVENFE") != null) && (!"".equals(cabVO.asString("CHAVENFE"))))) && (!chaveFalsa)) {
			dadosNotaNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
			dadosNotaNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
			return;
		}

		// Zero means no random number was supplied, so a new one is drawn. Any other value is kept
		// as the key's random part.
		if (numAleatorio.intValue() == 0) {
			dadosNotaNFE.setNumAlteatorio(ComercialNFEUtils.gerarNumeroAleatorio());
		} else {
			dadosNotaNFE.setNumAlteatorio(numAleatorio);
		}

		// Key layout is the 2-digit UF IBGE code, yyMM of DTNEG, the company CGC, the model code,
		// the 3-digit series, the 9-digit number and the 9-digit random number, followed by the
		// check digit. For example, NUMNOTA 42 becomes "000000042".
		chaveNFE = StringUtils.stringZero(Integer.valueOf(cabVO.asInt("Empresa.Cidade.UnidadeFederativa.CODIBGE")), 2) + 
				this.yyMMFormat.format(cabVO.asTimestamp("DTNEG")) + 
				cabVO.asString("Empresa.CGC") + 
				ComercialNFEUtils.getCodModDocGov(cabVO.asInt("TipoOperacao.CODMODDOC")) + 
				StringUtils.stringZero(Integer.valueOf(ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "")), 3) + 
				StringUtils.stringZero(Integer.valueOf(numNota), 9) + 
				StringUtils.stringZero(dadosNotaNFE.getNumAlteatorio(), 9);

		dadosNotaNFE.setChaveNFE(chaveNFE + calculoDigitoNFE(chaveNFE));
	}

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
					// A note that no longer exists is skipped silently rather than failing the
					// whole batch.
					continue;
				} 
				// Only confirmed notes ("L") may go into the batch. One unconfirmed note aborts
				// the whole map.
				if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03029", new Exception("Erro Interno: Nota " + nuNota + " não confirmada!"));
				}

				// A missing key or number leads to a provisional key with tpEmis 4 for DPEC.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null) || (cabVO.asInt("NUMNOTA") == 0)) {
					dadosNFE.setTpEmisNFE(Integer.valueOf(4));
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(Integer.valueOf(cabVO.asInt("NUMNOTA")));
					// A stored tpEmis of zero is derived from the service: SCAN gives 3, DPEC
					// gives 4, anything else gives 1.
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
			geradorXMLNFE.releaseResources();
			// The selection is replaced by the notes that produced XML. Notes not found, or
			// without a key, drop out of every later step.
			this.informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);
		}
		catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		return xmlDPEC;
	}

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
					// A note that no longer exists is skipped silently rather than failing the
					// whole batch.
					continue;
				}
				// Only confirmed notes ("L") may go into the batch. One unconfirmed note aborts
				// the whole map.
				if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03030", new Exception("Erro Interno: Nota " + nuNota + " não confirmada!"));
				}

				// A missing key or number leads to a provisional key with normal emission (tpEmis
				// 1).
				if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null) || (cabVO.asInt("NUMNOTA") == 0)) {
					dadosNFE.setTpEmisNFE(Integer.valueOf(1));
					gerarChaveNFE(cabVO, cabNotaEntity, true, BigDecimalUtil.ZERO_VALUE, dadosNFE);
				} else {
					dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
					dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
					dadosNFE.setNumNota(Integer.valueOf(cabVO.asInt("NUMNOTA")));
					// A stored tpEmis of zero is derived from the service: SCAN gives 3, DPEC
					// gives 4, anything else gives 1.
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
					Element XMLNota = geradorXMLNFE.gerarXMLdaNota(false, dadosNFE.getChaveNFE(), dadosNFE.getNumNota(), 
							dadosNFE.getNumAlteatorio(), dadosNFE.getTpEmisNFE(), cabVO.asBigDecimal("NUNOTA").intValue());

					xmlNfe.put(cabVO.asBigDecimal("NUNOTA"), XMLNota);
					lisXmlNotas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
			geradorXMLNFE.releaseResources();
			// The selection is replaced by the notes that produced XML. Notes not found, or
			// without a key, drop out of every later step.
			this.informacoesLoteNfe.setLisNotasSelecionadas(lisXmlNotas);
		}
		finally
		{
			JapeSession.close(hnd);
		}
		return xmlNfe;
	}

	private String gerarXMLLote(String versao, String nuLote) throws Exception {
		Element enviNFEElLote = new Element("enviNFe", Constants.NAMESPACE);
		enviNFEElLote.setAttribute("versao", versao);

		Element idLoteEl = new Element("idLote", Constants.NAMESPACE);
		idLoteEl.addContent(nuLote);

		enviNFEElLote.addContent(idLoteEl);

		// Key, cNF, series, number, tpEmis and cDV are overwritten with values re-read from
		// CabecalhoNota, so the batch always reflects the stored header.
		Iterator iterator = this.informacoesLoteNfe.getXmlNotas().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			BigDecimal nuNota = (BigDecimal)entry.getKey();
			DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			Element nfeEl = (Element)entry.getValue();
			Element infNFeEl = nfeEl.getChild("infNFe");

			String chaveNFE = cabVO.asString("CHAVENFE").trim();
			// The check digit is the last character of the stored key. An empty key gives an empty
			// cDV.
			String DV = "".equals(chaveNFE) ? "" : chaveNFE.substring(chaveNFE.length() - 1);

			XMLUtils.setAttibuteValue(infNFeEl, "Id", "NFe" + chaveNFE);

			Element ideEl = infNFeEl.getChild("ide");

			Element cNFEl = ideEl.getChild("cNF");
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
		// NFe elements serialize with an empty namespace, so the portal namespace is written back
		// in by text replacement.
		strXmNota = ComercialNFEUtils.preencheNameSpace(strXmNota, "<NFe xmlns=\"\">",
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		strXmNota = ComercialNFEUtils.ajustaCaracteres(strXmNota);
		strXmNota = ComercialNFEUtils.retiraQuebraLinha(strXmNota);
		return strXmNota;
	}

	private String gerarXMLNotasDpec(String versao) throws Exception {
		Element envDPECEl = new Element("envDPEC", Constants.NAMESPACE);
		envDPECEl.setAttribute("versao", versao);

		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		// infDPEC is created without a namespace. Its xmlns="" declaration is stripped after
		// serialization so it takes envDPEC's namespace.
		Element infDPECEl = new Element("infDPEC");
		// The issuer block must come before the notes inside infDPEC, so it is added before the
		// loop.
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
		// Removing xmlns="" lets infDPEC inherit the namespace of envDPEC.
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
	 * An existing ArquivoNFe for the note is updated in place. Otherwise a new one keyed by NUNOTA
	 * is created with the same values.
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

	private void imprimeBoletaHelpper(BigDecimal nuNota) throws Exception {
		BoletoHelper boletoHelper = new BoletoHelper();
		boletoHelper.gerarBoletoPorNota(nuNota);

		// Only pending print jobs are passed to the report.
		if (boletoHelper.hasImpressoesPendentes()) {
			this.relatorioServicosNfe.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	private void imprimeDanfe(Collection<?> notasProcessadasXml) throws Exception {
		// Without any key-to-note mapping, no processed note can be matched, so nothing is
		// printed.
		if (this.informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
			return;
		}

		Iterator iterator = notasProcessadasXml.iterator();
		while (iterator.hasNext()) {
			Element nfeElement = (Element)iterator.next();

			Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);
			Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
			String chaveNFE = infNFeElem.getText();

			// Protocols whose key does not belong to this batch are ignored.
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
				// Printing goes ahead only when STATUSNFE is non-empty and is a substring of
				// "D-A": "A" gives index 2 and prints, "R" gives -1 and the note is skipped.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null) || ("D-A".indexOf(cabVO.asString("STATUSNFE")) <= -1)) continue;
				if ("S".equals(cabVO.asString("TipoOperacao.EMITENOTA"))) {
					imprimeNotaHelpper(cabVO.asBigDecimal("NUNOTA"));
				}
				// A boleto is printed only when both the operation type and the negotiation type
				// emit boletos and the operation updates finance.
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
}

/*
 * Adapts the ABRASF 2.01 generator to the Fiorilli standard. It names its own template files,
 * switches base hooks and adds rules keyed on the company's IBGE code for PRADOPOLIS and BOFETE.
 * For BOFETE, removeTagCodigoCnae queries the note's items. Substitution fills the identification
 * of the replaced note first, then the whole RPS through preencheDadosRPS.
 */
package br.com.meldaria.modelcore.comercial.nfse.fiorilliNew;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNfseFiorilliNew extends GeradorXMLNfseAbrasf201 {

	public GeradorXMLNfseFiorilliNew(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeFiorilliNewResourceLoarder.class;
	}

	@Override
	protected String getNameFileRPSEnvioLote() {
		return "NFSe-template-GerarNfseEnvio.xml";
	}

	@Override
	protected String getNameFileSubstituicao() {
		return "NFSe-template-SubstituirNFSe.xml";
	}

	@Override
	protected boolean permiteNaoInformarRegimeEspecial() {
		return true;
	}

	/**
	 * True for any taker municipality code other than 9999999, null included, because the literal
	 * is on the left of equals.
	 */
	@Override
	protected boolean removeCodigoPais(Pessoa tomador) {
		return !"9999999".equals(tomador.getEndereco().getCodigoMunicipio());
	}

	/**
	 * Despite the name, answers whether the company's fiscal municipality is PRADOPOLIS or BOFETE;
	 * preencherIdentificacaoSubstituicao uses this to choose the municipality code.
	 */
	@Override
	protected boolean getCodMunicipioEmpresa() {
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
		return ((MunicipioIBGE.PRADOPOLIS.getValue() == municipio) || (MunicipioIBGE.BOFETE.getValue() == municipio))
				? true
				: false;
	}

	/**
	 * Dots are stripped when the hook says so; otherwise PRADOPOLIS gets the item padded by
	 * StringUtils.padl to five characters with '0', and other municipalities get it unchanged.
	 */
	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		if (removerPontoListaServico())
			setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
		else {
			if (empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.PRADOPOLIS.getValue())
				setElementText(servicoElem, ".//ItemListaServico",
						StringUtils.padl(resumoServicos.getItemLista(), 5, '0'));
			else
				setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista());
		}
	}

	/**
	 * Only BOFETE is checked, with the municipality read through the header's company; every other
	 * municipality gets false.
	 */
	@Override
	protected boolean removeTagCodigoCnae() {

		int codIBGE = cabVO.asInt("Empresa.Cidade.CODMUNFIS");
		if (codIBGE == MunicipioIBGE.BOFETE.getValue()) {
			boolean removeTag = true;
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queServicosNFSe = new NativeSql(jdbc);
			ResultSet queServicosNFSeRset = null;

			try {
				// Returns one row per item of the note, combining the TGFSEM CNAE for the same
				// product and company with the product's CNAE through nullValue.
				queServicosNFSe.appendSql("SELECT nullValue(SEM.CNAE, PRO.CNAE) AS CNAE ");
				queServicosNFSe.appendSql("FROM TGFITE ITE ");
				queServicosNFSe.appendSql("INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD ");
				queServicosNFSe
						.appendSql("LEFT JOIN TGFSEM SEM ON (SEM.CODPROD = PRO.CODPROD AND SEM.CODEMP = ITE.CODEMP) ");
				queServicosNFSe.appendSql("WHERE ITE.NUNOTA = :NUNOTA");

				queServicosNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				queServicosNFSeRset = queServicosNFSe.executeQuery();
				// Any item with a non-empty CNAE makes the result false; a note without items
				// returns true.
				while (queServicosNFSeRset.next()) {
					if (StringUtils.isNotEmpty(queServicosNFSeRset.getString("CNAE")))
						removeTag = false;
				}
				return removeTag;
			} catch (Exception e) {
				return false;
			} finally {
				JdbcUtils.closeResultSet(queServicosNFSeRset);
				NativeSql.releaseResources(queServicosNFSe);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return false;
	}

	/**
	 * The identification of the substituted note is filled first, then the same document goes
	 * through preencheDadosRPS for the new RPS.
	 */
	@Override
	protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc) throws Exception {

		Element rootElem = xmlDoc.getRootElement();
		Element SubElem = getSubstituicaoElement(rootElem);

		preencherIdentificacaoSubstituicao(SubElem);
		preencheDadosRPS(jdbc, xmlDoc);
	}

	@Override
	protected void preencherIdentificacaoSubstituicao(Element subElem) throws Exception {
		// NUNOTASUB on the header points to the substituted note, whose NFS-e number goes into
		// IdentificacaoNfse.
		BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
		GeradorXmlNfse.IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);

		setElementText(subElem, ".//IdentificacaoNfse/Numero", rpsSubstituido.getNumeroNFSe());
		preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(subElem, ".//IdentificacaoNfse/CpfCnpj"),
				empresaVO.asString("CGC"));
		setElementText(subElem, ".//InscricaoMunicipal", empresaVO.asString("INSCMUN"));

		if (getCodMunicipioEmpresa()) {
			setElementText(subElem, ".//CodigoMunicipio", getCodigoMunicipioPrestador());
		} else {
			setElementText(subElem, ".//CodigoMunicipio", getCodigoMunicipioParaCancelamento());
		}

		// CodigoCancelamento is fixed at 2 here, while codigoCancelamentoSubstituicaoNfse below
		// returns 1.
		setElementText(subElem, ".//CodigoCancelamento", "2");
	}

	@Override
	protected String codigoCancelamentoSubstituicaoNfse() {
		return "1";
	}

}

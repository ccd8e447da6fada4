/*
 * Adjusts the XML produced by the inherited NFS-e generator for one municipality layout. Each data
 * override calls the superclass first and then rewrites single elements of the document it built,
 * so these methods depend on the parent having already filled the template. preencheDadosRPS may
 * reset NaturezaOperacao from the taxation place code. preencherValores may zero ValorIss, widen
 * the rate to four decimals and mark ISS as withheld for a foreign customer. The remaining hooks
 * tell the parent to skip the country code tag, which tag name to use for civil construction, and
 * when to use the incidence municipality code.
 */
package br.com.meldaria.modelcore.comercial.nfse.saojosedoscampos;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeSaoJoseDosCampos extends GeradorXmlNfseAbrasf100 {

	public GeradorXMLNFSeSaoJoseDosCampos(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		// Returns the member-less interface declared in this package, so only the class identity
		// matters to the caller.
		return NFSeSaoJoseDosCamposResourceLoarder.class;
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		super.preencheDadosRPS(jdbc, xmlDoc);
		ResumoServicos resumoServicos = getResumoDeServicos();

		Element rootElem = xmlDoc.getRootElement();
		Element rpsElem = getRpsElement(rootElem);

		// Nothing changes for code "R" or when customer and company share a fiscal municipality;
		// otherwise "T" writes 2 and "P" writes 1, and any other code keeps the parent's value.
		String local = getLocalTributacao(cabVO.asBigDecimal("CODEMP"), resumoServicos.getCnae(),
				resumoServicos.isIssRetido());
		if (!"R".equals(local)) {
			if (tomadorVO.asInt("Cidade.CODMUNFIS") == empresaFinanceiroVO.asInt("Empresa.Cidade.CODMUNFIS")) {
				// N達o faz nada
			} else {
				if ("T".equals(local)) {
					setElementText(rpsElem, ".//NaturezaOperacao", "2");
				} else if ("P".equals(local)) {
					setElementText(rpsElem, ".//NaturezaOperacao", "1");
				}
			}
		}
	}

	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherValores(servicoElem, resumoServicos);

		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
		// All rate and ISS adjustments are skipped when the parent's rule removes rate and ISS
		// value.
		if (!ehRemoveAliquotaEValorISS(resumoServicos)) {
			// A company flagged SIMPLES that does not withhold ISS reports a zero ISS value
			// instead of the parent's computed one.
			if (empresaVO.asBoolean("SIMPLES") && !resumoServicos.isIssRetido()) {
				setElementText(valoresElem, "ValorIss", getDecimalFormatValor().format(0));
			}

			// The company's fiscal municipality code is matched with String.contains against the
			// parameter text, so the parameter can hold several codes in one string.
			if (StringUtils.isNotEmpty(paramMunicipiosAliquotaDecimal4)
					&& paramMunicipiosAliquotaDecimal4.contains(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")))) {
				// The rate is rewritten with four decimals, e.g. a rate of 2.5 becomes "2.5000"
				// instead of the default "2.50".
				setElementText(valoresElem, ".//Aliquota",
						getDecimalFormatAliquota(true).format(getAliquota(resumoServicos)));
			}
		}

		// 9999999: código de município para tomador do exterior
		if (tomadorVO.asInt("Cidade.CODMUNFIS") == 9999999
				&& "EX".equals(tomadorVO.asString("Cidade.UnidadeFederativa.UF"))) {
			setElementText(valoresElem, ".//IssRetido", "1");
			// The base is services minus unconditional discount, e.g. 1000.00 - 100.00 gives
			// 900.00.
			setElementText(valoresElem, ".//BaseCalculo", getDecimalFormatValor()
					.format(resumoServicos.getValorServicos() - getValorDescontoIncondicionado(resumoServicos)));
		}
	}

	@Override
	protected DecimalFormat getDecimalFormatAliquota() {
		return getDecimalFormatAliquota(false);
	}

	/**
	 * Each call builds a new format and stores it in the inherited decFormatAliq field, so that
	 * field keeps whichever precision was asked for last; both variants use US symbols, giving a
	 * dot as the decimal separator.
	 */
	protected DecimalFormat getDecimalFormatAliquota(boolean ehDecimal4) {
		if (ehDecimal4)
			decFormatAliq = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
		else
			decFormatAliq = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
		return decFormatAliq;
	}

	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}

	@Override
	protected String construcaoCivilTagName() {
		return "ContrucaoCivil";
	}

	@Override
	protected boolean usaCodigoMunicipioIncidenciaParaCodigoMunicipio() {
		// False only for the same foreign-customer case handled in preencherValores (code 9999999
		// with UF "EX"); every other customer uses the incidence code.
		return tomadorVO.asInt("Cidade.CODMUNFIS") != 9999999 ||
				!"EX".equals(tomadorVO.asString("Cidade.UnidadeFederativa.UF"));
	}
}

/*
 * Fills a pre-loaded NFS-e XML template for a service invoice (RPS), and a cancellation template,
 * from the invoice header, company, service summary and customer data held by the base class.
 * preencheDadosRPS writes the root-level tags one after another and hands the customer block to
 * preencherDadosTomador. getDataRecibo picks which header date becomes the receipt date, and
 * ehCampoObrigatorio decides when the service city and state must be present. Optional tags are
 * either filled or removed with XMLUtils.removeChildIgnoringNameSpace, so the template's
 * placeholders never remain empty. The nature-of-operation and special-regime validation hooks are
 * turned off here.
 */
package br.com.meldaria.modelcore.comercial.nfse.osasco;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.NfseUtils;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseOsasco extends GeradorXmlNfse {
    /**
     * Used only to tell a CNPJ from a CPF when filling the customer document tag.
     */
    private NfseUtils nfseUtils = new NfseUtils();

    public GeradorXmlNfseOsasco(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeOsascoResourceLoarder.class;
    }
	
	/**
	 * Reads everything from the base-class state (cabVO, empresaVO, empresaFinanceiroVO,
	 * tomadorVO) and the service summary, and throws a registered error as soon as a required
	 * value is missing, leaving the document partly filled.
	 */
	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		Element notaFiscalElem = xmlDoc.getRootElement();
		
		ResumoServicos resumoServicos = getResumoDeServicos();
		
		DynamicVO cidadePrestacaoVO = getCidadePrestacaoVO(resumoServicos);
		
		setElementText(notaFiscalElem, ".//Aliquota", getDecimalFormatAliquota().format(resumoServicos.getAliquotaISS()));
		
		setElementText(notaFiscalElem, ".//Atividade", resumoServicos.getItemLista());
	
		setElementSeNuloRemove(notaFiscalElem, ".//CEPPrestacaoServico", "");
		
		// The access key is checked before it is written; an empty key stops generation with
		// CORE_E05734, whose message names the company's city.
		if (StringUtils.isEmpty(empresaFinanceiroVO.asString("CHAVEACESSONFSE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05734", new Exception("Para o município  de " + empresaVO.asString("Cidade.NOMECID")
			+ " é necessário preencher o campo 'Chave de Acesso NFS-e' com o Token disponibilizado pela Prefeitura."));
		}
		setElementText(notaFiscalElem, ".//ChaveAutenticacao", empresaFinanceiroVO.asString("CHAVEACESSONFSE"));
		
		// City name and state are only mandatory when ehCampoObrigatorio says so; otherwise a
		// blank value is passed on to setElementSeNuloRemove.
		if (ehCampoObrigatorio(resumoServicos) && StringUtils.isEmpty(cidadePrestacaoVO.asString("NOMECID")))
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05735", new Exception("É obrigatório informar o nome da cidade de prestação do serviço."));			
		setElementSeNuloRemove(notaFiscalElem, ".//CidadePrestacaoServico", cidadePrestacaoVO.asString("NOMECID"));		

		// May throw if the parameter points to a header date that is blank; see getDataRecibo.
		setElementText(notaFiscalElem, ".//DataRecibo", getDataRecibo());
		setElementSeNuloRemove(notaFiscalElem, ".//EnderecoPrestacaoServico", "");
		
		if (ehCampoObrigatorio(resumoServicos) && StringUtils.isEmpty(cidadePrestacaoVO.asString("UnidadeFederativa.UF")))
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05736", new Exception("É obrigatório informar o Estado da cidade de prestação do serviço."));			
		setElementSeNuloRemove(notaFiscalElem, ".//EstadoPrestacaoServico", cidadePrestacaoVO.asString("UnidadeFederativa.UF"));

		// An environment type of 1 yields "false", and every other value yields "true"; the
		// cancellation request uses the same rule.
		setElementText(notaFiscalElem, ".//Homologacao", 1 == getTipoAmbiente() ? "false" : "true");
		setElementText(notaFiscalElem, ".//InformacoesAdicionais", resumoServicos.getDescricaoServicos());
		
		// The tag is kept only when NUNOTASUB is filled, and it is then written from the NUNOTA
		// field.
		if (StringUtils.isNotEmpty(cabVO.asString("NUNOTASUB")))
			setElementText(notaFiscalElem, ".//NotaSubstituida", cabVO.asString("NUNOTA"));
		else
			XMLUtils.removeChildIgnoringNameSpace(notaFiscalElem, "NotaSubstituida");
		
		// The CEI number comes from CODOBRA, and the tag is dropped when that field is empty.
		if (StringUtils.isNotEmpty(cabVO.asString("CODOBRA")))
			setElementText(notaFiscalElem, ".//NumeroCei", cabVO.asString("CODOBRA"));
		else
			XMLUtils.removeChildIgnoringNameSpace(notaFiscalElem, "NumeroCei");
		// NUMNOTA is read as an int and turned into plain digits, so 1523 becomes "1523".
		setElementText(notaFiscalElem, ".//NumeroRecibo", String.valueOf(cabVO.asInt("NUMNOTA")));
		
		// Both SemIncidenciaISS and TomadorEstrangeiro take their value from ehTomadorEstrangeiro,
		// so the two flags always match.
		setElementText(notaFiscalElem, ".//SemIncidenciaISS", ehTomadorEstrangeiro() ? "true" : "false");
		setElementText(notaFiscalElem, ".//SimplesNacional", ehEmpresaSimplesNacional() ? "true" : "false");
		
		// A retained ISS is sent as tax substitution; the same flag also makes the service city
		// and state mandatory.
		setElementText(notaFiscalElem, ".//SubstituicaoTributaria", resumoServicos.isIssRetido() ? "true" : "false");
		
		preencherDadosTomador(notaFiscalElem);
		
		setElementText(notaFiscalElem, ".//TomadorEstrangeiro", ehTomadorEstrangeiro() ? "true" : "false");

		// All money tags go through getDecimalFormatValor, while the rate above uses the separate
		// getDecimalFormatAliquota.
		setElementText(notaFiscalElem, ".//Valor", getDecimalFormatValor().format(resumoServicos.getValorServicos()));		

		setElementText(notaFiscalElem, ".//ValorCSLL", getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
		setElementText(notaFiscalElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
		setElementText(notaFiscalElem, ".//ValorDeducao", getDecimalFormatValor().format(resumoServicos.getValorTotalDeducoes()));
		setElementText(notaFiscalElem, ".//ValorINSS", getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		setElementText(notaFiscalElem, ".//ValorIR", getDecimalFormatValor().format(resumoServicos.getValorIRF()));
		setElementText(notaFiscalElem, ".//ValorOutrosImpostos", getDecimalFormatValor().format(resumoServicos.getValorOutrasRetencoes()));
		setElementText(notaFiscalElem, ".//ValorPisPasep", getDecimalFormatValor().format(resumoServicos.getValorPIS()));
		
		// ValorRepasse is removed unconditionally.
		XMLUtils.removeChildIgnoringNameSpace(notaFiscalElem, "ValorRepasse");
	}

    /**
     * The parameter selects the header date: 1 is DTNEG, 2 is DTMOV and 3 is DTFATUR. Any other
     * value, 0 included, has no map entry, so the current time is used instead. The BigDecimal
     * keys match the lookup because BigDecimal.valueOf of an int and BigDecimal.ONE share scale 0.
     * For example, with parameter 2 and a blank DTMOV, the exception names "Data de Movimentação"
     * and "Dt. do Movimento".
     */
    private String getDataRecibo() throws Exception {
        BigDecimal paramDtRecibo = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("com.campo.tag.data.recibo"));

        Map<BigDecimal, String> dateFields = new HashMap<>();
        dateFields.put(BigDecimal.ONE, "DTNEG");
        dateFields.put(BigDecimal.valueOf(2), "DTMOV");
        dateFields.put(BigDecimal.valueOf(3), "DTFATUR");

        Map<BigDecimal, String> fieldDescriptions = new HashMap<>();
        fieldDescriptions.put(BigDecimal.ONE, "Data de Negociação");
        fieldDescriptions.put(BigDecimal.valueOf(2), "Data de Movimentação");
        fieldDescriptions.put(BigDecimal.valueOf(3), "Data de Faturamento");

        Map<BigDecimal, String> fieldCabDescriptions = new HashMap<>();
        fieldCabDescriptions.put(BigDecimal.ONE, "Dt. Neg");
        fieldCabDescriptions.put(BigDecimal.valueOf(2), "Dt. do Movimento");
        fieldCabDescriptions.put(BigDecimal.valueOf(3), "Dt. do Faturamento");

        String dateField = dateFields.get(paramDtRecibo);
        String fieldDescription = fieldDescriptions.get(paramDtRecibo);
        String fieldCabDescription = fieldCabDescriptions.get(paramDtRecibo);

        String dateValue;

        if (dateField != null) {
            if (cabVO.asTimestamp(dateField) == null) {
                throw new Exception(String.format("O parâmetro \"Data p/ emissão do RPS na Tag DataRecibo\" foi configurado como \"%s\". "
                        + "Para que a data de emissão do RPS (tag DataRecibo) seja preenchida corretamente, "
                        + "é necessário informar o campo \"%s\" na Central de Vendas.", fieldDescription, fieldCabDescription));
            }
            // Formatted through getDateFormat, giving for example "2024-03-15".
            dateValue = getDateFormat().format(cabVO.asTimestamp(dateField));
        } else {
            dateValue = getDateFormat().format(TimeUtils.getNow());
        }

        return dateValue;
    }

    /**
     * True when the service list item is exactly "7.02", "7.04" or "7.05" (a plain string match,
     * so "7.2" does not count), or when ISS is retained.
     */
    private boolean ehCampoObrigatorio(ResumoServicos resumoServicos) {
		ArrayList<String> regrasATividade = new ArrayList<String>();
		
		regrasATividade.add("7.02");
		regrasATividade.add("7.04");
		regrasATividade.add("7.05");
		
		
		if(regrasATividade.contains(resumoServicos.getItemLista()))
			return true;
		
		if (resumoServicos.isIssRetido())
			return true;
			
		return false;
	}
	
	/**
	 * Fills the customer block under Tomador, then sets the email-notification flag on the root
	 * element.
	 */
	private void preencherDadosTomador(Element notaFiscalElem) throws Exception {
		Pessoa tomador = getDadosTomador();
		
		Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(notaFiscalElem, ".//Tomador");
		
		// Only one of CNPJ or CPF stays in the output; the other element is removed.
		if (nfseUtils.ehCnpj(tomador.getCpfCnpj())) {
			setElementText(tomadorElem, ".//CNPJ", tomador.getCpfCnpj());
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "CPF");
		} else {
			setElementText(tomadorElem, ".//CPF", tomador.getCpfCnpj());
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "CNPJ");
		}
		
		// DDD is always removed, and the phone number goes whole into Telefone.
		XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "DDD");
	
		// Whether the Email tag stays depends on the customer's Pessoa email, but the value
		// written is the customer record's EMAILNFSE field.
		if (StringUtils.isEmpty(tomador.getEmail())) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem,  "Email");
		} else {
			setElementSeNuloRemove(tomadorElem, "Email", tomadorVO.asString("EMAILNFSE"));
		}
		
		// Searched from the root element rather than from Tomador, so this is the first Endereco
		// found anywhere in the document.
		Element tomadorEndElem =  XMLUtils.SimpleXPath.selectSingleNode(notaFiscalElem, ".//Endereco");
		
		if (StringUtils.isEmpty(tomador.getEndereco().getBairro())) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorEndElem, "Bairro");
		} else {
			setElementText(tomadorEndElem, ".//Bairro", tomador.getEndereco().getBairro());
		}
		setElementSeNuloRemove(tomadorEndElem, ".//Cidade", tomador.getEndereco().getNomeMunicipio());
		setElementSeNuloRemove(tomadorEndElem, ".//CEP", tomador.getEndereco().getCep());
		if (StringUtils.isEmpty(tomador.getEndereco().getComplemento())) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorEndElem, "Complemento");
		} else {
			setElementText(tomadorEndElem, ".//Complemento", tomador.getEndereco().getComplemento());
		}
		setElementSeNuloRemove(tomadorEndElem, ".//Estado", tomador.getEndereco().getUf());
		setElementSeNuloRemove(tomadorEndElem, ".//Logradouro", tomador.getEndereco().getLogradouro());
		setElementSeNuloRemove(tomadorEndElem, ".//Numero", tomador.getEndereco().getNumero());
		// The country name is sent only for a foreign customer.
		if (ehTomadorEstrangeiro()) {
			setElementText(tomadorEndElem, ".//Pais", tomador.getEndereco().getNomePais());
		} else {
			XMLUtils.removeChildIgnoringNameSpace(tomadorEndElem, "Pais");
		}
		setElementSeNuloRemove(tomadorEndElem, ".//TipoLogradouro", tomador.getEndereco().getTipoLogradouro());

		if (StringUtils.isNotEmpty(tomador.getInscricaoMunicipal())) {
			setElementText(tomadorElem, ".//InscricaoMunicipal", tomador.getInscricaoMunicipal());
		} else {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "InscricaoMunicipal");
		}
		setElementSeNuloRemove(tomadorElem, ".//Nome", tomador.getRazaoSocial());
		if (StringUtils.isNotEmpty(tomador.getTelefone())) {
			setElementText(tomadorElem, ".//Telefone", tomador.getTelefone());
		} else {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "Telefone");
		}

		// The flag is "true" only when EMAILNFSE is neither null nor empty. It checks the same
		// field written to Email, not the Pessoa email used above.
		if(tomadorVO.asString("EMAILNFSE") == null || "".equals(tomadorVO.asString("EMAILNFSE"))) {
			setElementText(notaFiscalElem, ".//NotificarTomadorPorEmail", "false");
		} else {
			setElementText(notaFiscalElem, ".//NotificarTomadorPorEmail", "true");
		}
	}

	
	/**
	 * Fills only the access key, the environment flag and the issued NFS-e number from NUMNFSE.
	 * Unlike the RPS path, it does not check the key for emptiness first.
	 */
	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		Element root = xmlDoc.getRootElement();

        setElementText(root, ".//ChaveAutenticacao", empresaFinanceiroVO.asString("CHAVEACESSONFSE"));
        setElementText(root, ".//Homologacao", 1 == getTipoAmbiente() ? "false" : "true");
        setElementText(root, ".//NumeroNota", cabVO.asString("NUMNFSE"));
	}

	/**
	 * Returns a new SimpleDateFormat on every call, so no instance of this non-thread-safe class
	 * is shared between calls.
	 */
	@Override
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Since both validation hooks below return false, these lists of accepted values are returned
     * as null.
     */
    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() { return null;
    }

    @Override
    protected boolean validaNaturezaOperacaoExigibilidade() {
        return false;
    }

    @Override
    protected boolean validaRegimeEspecialTributacao() {
        return false;
    }

    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos() {
        return null;
    }
}

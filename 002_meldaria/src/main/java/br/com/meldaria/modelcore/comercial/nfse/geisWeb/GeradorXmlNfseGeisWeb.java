/*
 * Fills a GeisWeb NFS-e XML template from the invoice header (cabVO), the company (empresaVO), the
 * customer (tomadorVO) and the service summary the base class computes. preencheDadosRPS first
 * checks the launch type against ISS withholding, so an invalid pair throws before any text is
 * written. It then finds each group by relative XPath and writes values into it.
 * preencheDadosCancelamento writes the NFS-e number and the issuer CNPJ into the cancellation
 * template. The natureza and regime hooks answer false and null, and all dates use day/month/year.
 */
package br.com.meldaria.modelcore.comercial.nfse.geisWeb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseGeisWeb extends GeradorXmlNfse {

	public GeradorXmlNfseGeisWeb(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		// Returns the empty marker interface declared in this same package.
		return NFSeGeisWebResourceLoarder.class;
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, org.jdom.Document xmlDoc) throws Exception {
		Element root = xmlDoc.getRootElement();
		// Dados do resumo de serviços
		ResumoServicos resumoServicos = getResumoDeServicos();

		// Validation sees the raw code, before the B-suffix mapping below, so it only checks the
		// exact codes P, N, R and T.
		String tipoLancamento = getNaturezaOperacaoExigibilidade();
		validarTipoLancamento(tipoLancamento, resumoServicos.isIssRetido());

		Element identificacaoRps = XMLUtils.SimpleXPath.selectSingleNode(root, ".//IdentificacaoRps");
		setElementText(identificacaoRps, "NumeroRps", String.valueOf(cabVO.asInt("NUMNOTA")));

		Element rps = XMLUtils.SimpleXPath.selectSingleNode(root, ".//Rps");
		// The dd/MM/yyyy format keeps only day, month and year of DTNEG and drops its time.
		setElementText(rps, "DataEmissao", getDateFormat().format(cabVO.asTimestamp("DTNEG")));

		Pessoa tomador = getDadosTomador();

		// Servico is searched under Rps, while IdentificacaoRps above is searched from the
		// document root.
		Element servico = XMLUtils.SimpleXPath.selectSingleNode(rps, ".//Servico");
		// Maps PB, NB and TB to P, N and T. Any other code is written unchanged.
		if ("PB".equals(tipoLancamento)) {
			tipoLancamento = "P";
		} else if ("NB".equals(tipoLancamento)) {
			tipoLancamento = "N";
		} else if ("TB".equals(tipoLancamento)) {
			tipoLancamento = "T";
		}

		setElementText(servico, "TipoLancamento", tipoLancamento);
		// Dots are stripped from the service item code, so "14.01" is written as "1401".
		setElementText(servico, "CodigoServico", resumoServicos.getItemLista().replace(".", ""));
		setElementText(servico, "Discriminacao", resumoServicos.getDescricaoServicos());
		// The test is on the CODCIDPREST code, but the value written is the CidadeTrabalho name.
		// With no code set, the customer's municipality name is used.
		setElementText(servico, "MunicipioPrestacaoServico", (cabVO.asBigDecimal("CODCIDPREST") != null) ? cabVO.asString("CidadeTrabalho.NOMECID") : tomador.getEndereco().getNomeMunicipio());

		Element valores = XMLUtils.SimpleXPath.selectSingleNode(servico, ".//Valores");		
		// Aliquota uses its own decimal format, while the two amounts below use the value format.
		setElementText(valores, "Aliquota", getDecimalFormatAliquota().format(resumoServicos.getAliquotaISS()));
        setElementText(valores, "ValorServicos", getDecimalFormatValor().format(resumoServicos.getValorServicos()));
        setElementText(valores, "BaseCalculo", getDecimalFormatValor().format(resumoServicos.getBaseISS()));

		Element prestadorServico = XMLUtils.SimpleXPath.selectSingleNode(rps, ".//PrestadorServico");
		Element identificacaoPrestador = XMLUtils.SimpleXPath.selectSingleNode(prestadorServico, ".//IdentificacaoPrestador");		
		setElementText(identificacaoPrestador, "CnpjCpf", empresaVO.asString("CGC"));
		setElementText(identificacaoPrestador, "InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		
		// CODREGTRIB 3 gives "6", any other non-null code gives "1", and a null code gives an
		// empty string, since String.valueOf receives "".
		setElementText(identificacaoPrestador, "Regime", 
				String.valueOf(
						(empresaVO.asBigDecimal("CODREGTRIB") != null) ? 
								((empresaVO.asBigDecimal("CODREGTRIB").intValue() == 3) ? 
										new BigDecimal(6) : new BigDecimal(1)) : ""));
		
		Element tomadorServico = XMLUtils.SimpleXPath.selectSingleNode(rps, ".//TomadorServico");		
		setElementText(tomadorServico, "RazaoSocial", tomador.getRazaoSocial());
		
		Element identificacaoTomador = XMLUtils.SimpleXPath.selectSingleNode(tomadorServico, ".//IdentificacaoTomador");			
        setElementText(identificacaoTomador, "CnpjCpf", tomador.getCpfCnpj());
        
        // The search starts at Rps, not at TomadorServico, so the customer's Endereco must be the
        // first Endereco under Rps in the template.
        Element enderecoTomador = XMLUtils.SimpleXPath.selectSingleNode(rps, ".//Endereco");	
        setElementText(enderecoTomador, "Rua", tomador.getEndereco().getLogradouro());
        setElementText(enderecoTomador, "Numero", tomador.getEndereco().getNumero());
        setElementText(enderecoTomador, "Bairro", tomador.getEndereco().getBairro());
        setElementText(enderecoTomador, "Cidade", tomador.getEndereco().getNomeMunicipio());
        setElementText(enderecoTomador, "Estado", tomador.getEndereco().getUf());
        setElementText(enderecoTomador, "Cep", tomador.getEndereco().getCep());
        
        Element orgaoGerador = XMLUtils.SimpleXPath.selectSingleNode(rps, ".//OrgaoGerador");	
        // Uses the header's Cidade.CODMUNFIS first, then the customer's, and an empty string when
        // both are null.
        setElementText(orgaoGerador, "CodigoMunicipio", (cabVO.asBigDecimal("Cidade.CODMUNFIS") == null) ?
        		(tomadorVO.asBigDecimal("Cidade.CODMUNFIS") != null) ? 
        				String.valueOf(tomadorVO.asBigDecimal("Cidade.CODMUNFIS")) : "" : 
        					String.valueOf(cabVO.asBigDecimal("Cidade.CODMUNFIS")));
        // Uf always comes from the customer's address, whichever municipality code was chosen
        // above.
        setElementText(orgaoGerador, "Uf", tomador.getEndereco().getUf());
        
        // Writes the same five taxes, in the same order, as the pipe string built by
        // getStringOutrosImpostos.
        Element outrosImpostos = XMLUtils.SimpleXPath.selectSingleNode(rps, ".//OutrosImpostos");
        setElementText(outrosImpostos, "Pis", getDecimalFormatValor().format(resumoServicos.getValorPIS()));
        setElementText(outrosImpostos, "Cofins", getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
        setElementText(outrosImpostos, "Csll", getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
        setElementText(outrosImpostos, "Irrf", getDecimalFormatValor().format(resumoServicos.getValorIRF()));
        setElementText(outrosImpostos, "Inss", getDecimalFormatValor().format(resumoServicos.getValorINSS()));
    
	}
	
	 /**
     * Valida quando o tipo de lançamento for t
     * 
     * @throws Exception
     */
    private void validarTipoLancamento(String tipoLancamento, boolean issRetido) throws Exception {
      
        // Withheld ISS with code P, N or R is registered as CORE_E06918 and thrown. Withheld ISS
        // with T passes.
        if (issRetido && ("P".equals(tipoLancamento) || "N".equals(tipoLancamento) || "R".equals(tipoLancamento))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06918", new Exception("Para prefeitura de "
                    + getDadosPrestador().getEndereco().getMunicipio() + " quando tem o ISS retido é aceito somente tipo de lançamento 'T'. Verifique!"));
	    }
	    // T without withheld ISS is registered as CORE_E06917. Any code other than P, N, R and T
	    // passes both checks whatever the ISS flag.
	    if (!issRetido && "T".equals(tipoLancamento)) {
	        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06917", new Exception("Para prefeitura de "
	                + getDadosPrestador().getEndereco().getMunicipio()
	                + " o tipo de lançamento 'T' só pode ser utilizado quando o ISS é retido. Verifique!"));
	    }
	}
    
    private String getTipo(String tipoLancamento) {
    	// R and T give "R". Every other value, including null, gives "E".
    	return (!"R".equals(tipoLancamento) && !"T".equals(tipoLancamento) ? "E" : "R");
    }
    
    private String getStringOutrosImpostos(ResumoServicos resumoServicos) {
    	// Five formatted amounts, PIS|COFINS|CSLL|IRF|INSS, are joined with four pipe separators
    	// and no trailing pipe.
    	StringBuffer stb = new StringBuffer();
    	
    	stb.append(getDecimalFormatValor().format(resumoServicos.getValorPIS()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorIRF()));
        stb.append("|");
        stb.append(getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		
		return stb.toString();
    }
    
    /**
     * Fills a flat Tomador group found under itensLote, whose child names carry the Tomador
     * suffix.
     */
    private void preencherDadosTomador(Element itensLote) throws Exception {
        Pessoa tomador = getDadosTomador();
        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(itensLote, ".//Tomador");

        setElementText(tomadorElem, "CnpjCpfTomador", tomador.getCpfCnpj());
        // A 14-character CpfCnpj is marked J. Any other length, such as an 11-digit CPF, is marked
        // F.
        setElementText(tomadorElem, "TipoTomador", (tomador.getCpfCnpj().length() == 14) ? "J" : "F");
        setElementText(tomadorElem, "RazaoTomador", tomador.getRazaoSocial());
        setElementText(tomadorElem, "EnderecoTomador", tomador.getEndereco().getLogradouro());
        setElementText(tomadorElem, "BairroTomador", tomador.getEndereco().getBairro());
        setElementText(tomadorElem, "CidadeTomador", tomador.getEndereco().getNomeMunicipio());
        setElementText(tomadorElem, "EstadoTomador", tomador.getEndereco().getUf());
        setElementText(tomadorElem, "CEPTomador", tomador.getEndereco().getCep());
        setElementText(tomadorElem, "TelefoneTomador", tomador.getTelefone());
        setElementText(tomadorElem, "EmailTomador", tomador.getEmail());
        
    }

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {	
		// The path strings are passed as the element-name argument. The company CNPJ is written
		// twice, under Cancela and into CnpjCpf.
		setElementText(xmlDoc.getRootElement(), ".//Cancela/NumeroNfse", cabVO.asString("NUMNFSE"));
		setElementText(xmlDoc.getRootElement(), ".//Cancela/CnpjCpfPrestador", cabVO.asString("Empresa.CGC"));
		setElementText(xmlDoc.getRootElement(), ".//CnpjCpf", cabVO.asString("Empresa.CGC")); 		
		
	}

	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {		
		return null;
	}

	/**
	 * Answers false for natureza/exigibilidade validation, matching the null accepted-list hook
	 * above.
	 */
	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {		
		return false;
	}

	/**
	 * Answers false for special-regime validation, and the accepted-regime list below is null.
	 */
	@Override
	protected boolean validaRegimeEspecialTributacao() {		
		return false;
	}

	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {		
		return null;
	}

	@Override
    protected DateFormat getDateFormat()
    {
        // A new SimpleDateFormat is built on each call, because instances of that class keep
        // mutable state and are not thread-safe.
        return new SimpleDateFormat("dd/MM/yyyy");
    }

    protected DateFormat getDateFormatLancamento() {
        // The quoted ' ' is a literal space between date and time, giving dd/MM/yyyy HH:mm:ss with
        // a 24-hour clock.
        return new SimpleDateFormat("dd/MM/yyyy' 'HH:mm:ss");
    }
}

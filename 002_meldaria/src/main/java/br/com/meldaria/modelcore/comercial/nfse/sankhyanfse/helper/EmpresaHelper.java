/*
 * Assembles a MeldariaNfseEmpresaModel for NFS-e issuing from a company record. Identity, tax
 * flags and contact data come from the company value object. Incentive flags, the special regime
 * and the NFS-e access fields come from the linked financial record. The address comes from the
 * linked city, state and country records. The regime description is fetched by a separate SQL
 * query in its own JDBC session, and the phone number is split into area code and number.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.Ambiente;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.EmissaoNFSeProduto;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.MeldariaNfseEmpresaModel;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmpresaHelper {
    private static final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
    /**
     * Loads the company by primary key codEmp and delegates to the value-object overload; a
     * failure in this lookup happens outside that overload's catch and is not wrapped.
     */
    public static MeldariaNfseEmpresaModel constroiMeldariaNfseEmpresa(BigDecimal codEmp) throws Exception {
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Empresa", new Object[] { codEmp }).getValueObject();
		
		return constroiMeldariaNfseEmpresa(empresaVO);
    }
    
	public static MeldariaNfseEmpresaModel constroiMeldariaNfseEmpresa(DynamicVO empresaVO) throws Exception {
		MeldariaNfseEmpresaModel empresa = new MeldariaNfseEmpresaModel();

		try {
			// Read first because the incentive flags, the special regime and the whole NFS-e
			// access setup come from this financial record, reached through the EmpresaFinanceiro
			// relation.
			DynamicVO empresaFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
			
	    	empresa.setCnpj(empresaVO.asString("CGC"));
	        empresa.setInscricaoEstadual(empresaVO.asString("INSCESTAD"));
	        empresa.setInscricaoMunicipal(empresaVO.asString("INSCMUN"));
	        empresa.setRazaoSocial(NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL")));
	        empresa.setNomeFantasia(NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA")));
	        empresa.setSimplesNacional(empresaVO.asBoolean("SIMPLES"));
	        empresa.setEmail(empresaVO.asString("EMAIL"));
	        constroiTelefone(empresa, empresaVO.asString("TELEFONE"));
	        
	        empresa.setIncentivoFiscal(empresaFinanceiroVO.asBoolean("INCENTFISCALISSQN"));
	        empresa.setIncentivadorCultural(empresaFinanceiroVO.asBoolean("INCENTCULT"));
	        // The regime code is stored as is and also passed to the query that yields its
	        // description; when the query finds no row, the description is an empty string.
	        Integer codRegTrib = empresaVO.asInt("CODREGTRIB");
			empresa.setRegimeTributario(codRegTrib);
	        empresa.setDescricaoRegimeTributario(obterDescricaoRegimeTributario(codRegTrib));
	        empresa.setRegimeTributarioEspecial(empresaFinanceiroVO.asString("REGIMEESPTRIBISS"));
	        
	        empresa.setEndereco(constroiEndereco(empresaVO));
	        empresa.setEmissaoNFeProduto(constroiEmissaoNFeProduto(empresaFinanceiroVO));
			
			return empresa;	        
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed because the registered exception carries only a generic
			// message. The address and access builders reuse error code CORE_E03914, so their
			// already wrapped exceptions are wrapped again here.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03914", new Exception("Ocorreu um erro ao obter o objeto Empresa"));
		}
	}
	
    /**
     * Leaves ddd and telefone untouched for an empty input, and for any formatted number that is
     * neither a 0800 or 0300 number nor in the shape "(DD) NNNN-NNNN" or "(DD) NNNNN-NNNN".
     */
    private static void constroiTelefone(MeldariaNfseEmpresaModel empresa, String telefone) {
        if(StringUtils.isEmpty(telefone)){
            return;
        }

        String telFormatado = StringUtils.formataTelefone3(telefone);
		
        // Numbers starting with 0800 or 0300 carry no area code, so the whole number is kept with
        // all whitespace removed and ddd is set to null; for example, "0800 123 4567" becomes
        // "08001234567".
        if(telFormatado.startsWith("0800") || telFormatado.startsWith("0300")){
            empresa.setTelefone(telFormatado.replaceAll("\\s",""));
            empresa.setDdd(null);
            return;
        }

        // matches requires the whole string to fit, so "(11) 98765-4321" passes while any extra
        // text around it fails.
        String regex = "\\(\\d{2}\\) \\d{4,5}-\\d{4}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(telFormatado);
        Boolean telefoneValido = matcher.matches();

        if(telefoneValido){
            int aberturaParenteseDdd = telFormatado.indexOf("(");
            int fechamentoParenteseDdd = telFormatado.lastIndexOf(")");

            if(aberturaParenteseDdd != -1 && fechamentoParenteseDdd != -1){
                // For "(11) 98765-4321", the text between the parentheses gives ddd "11", and the
                // remainder " 98765-4321" becomes "987654321" once the hyphen is removed and the
                // result is trimmed.
                String dddEncontradoDentroDosParenteses = telFormatado.substring(aberturaParenteseDdd + 1, fechamentoParenteseDdd);
                String telefoneSemDdd = telFormatado.substring(fechamentoParenteseDdd + 1);

                empresa.setDdd(dddEncontradoDentroDosParenteses);
                empresa.setTelefone(telefoneSemDdd.replaceAll("-","").trim());
            }

        }
    }

    /**
     * Opens its own session on the DWF facade's JDBC wrapper, runs the SQL resource
     * queBuscaDescricaoRegimeTributario.sql with the codregtrib parameter and reads only the first
     * row. The finally block closes the result set and the session even when the query throws.
     */
    private static String obterDescricaoRegimeTributario(Integer codRegTrib) throws Exception {
        String descricaoRegimeTributario = "";

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
	        NativeSql queBuscaDescricaoRegimeTributario = new NativeSql(jdbc);
			queBuscaDescricaoRegimeTributario.loadSql(EmpresaHelper.class, "queBuscaDescricaoRegimeTributario.sql");
			queBuscaDescricaoRegimeTributario.setNamedParameter("codregtrib", codRegTrib);
			rs = queBuscaDescricaoRegimeTributario.executeQuery();
			
			if (rs.next()) {
				descricaoRegimeTributario = rs.getString("descricaoRegimeTributario");
			}
        } finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return descricaoRegimeTributario;
	}

	/**
	 * Copies the NFS-e access fields of the financial record as raw strings into an Ambiente:
	 * user, password, environment, security phrase, token, user and contributor codes, CCM and
	 * access key. The Ambiente is then wrapped in an EmissaoNFSeProduto.
	 */
	private static EmissaoNFSeProduto constroiEmissaoNFeProduto(DynamicVO empresaFinanceiroVO) throws Exception {
		EmissaoNFSeProduto emissaoNfe = new EmissaoNFSeProduto();
        Ambiente ambiente = new Ambiente();

		try {
	
            ambiente.setUsuario(empresaFinanceiroVO.asString("USUARIONFSE"));
            ambiente.setSenha(empresaFinanceiroVO.asString("SENHANFSE"));
            ambiente.setAmbiente(empresaFinanceiroVO.asString("NFSE"));
            ambiente.setFraseSeg(empresaFinanceiroVO.asString("FRASENFSE"));
            ambiente.setTokenNfse(empresaFinanceiroVO.asString("TOKENNFSE"));
            ambiente.setCodUsuNfse(empresaFinanceiroVO.asString("CODUSUNFSE"));
            ambiente.setCodContr(empresaFinanceiroVO.asString("CODCONTRINFSE"));
            ambiente.setCadContribuinteMob(empresaFinanceiroVO.asString("CCM"));
            ambiente.setChaveAcessoNfse(empresaFinanceiroVO.asString("CHAVEACESSONFSE"));
	
            emissaoNfe.setAmbiente(ambiente);
			
			return emissaoNfe;	        
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03914", new Exception("Ocorreu um erro ao obter o objeto EmissaoNFeProduto"));
		}
	}

	private static Endereco constroiEndereco(DynamicVO empresaVO) throws Exception {
		Endereco endereco = new Endereco();

		try {
			// Walks from company to city, then to state and country; the city supplies the fiscal
			// municipality code, and the country supplies the fiscal country code and description.
			DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
			DynamicVO unidadeFederativaVo = cidadeVO.asDymamicVO("UnidadeFederativa");
			DynamicVO paisVo = unidadeFederativaVo.asDymamicVO("Pais");

			endereco.setUf(unidadeFederativaVo.asString("UF"));
			endereco.setCidade(cidadeVO.asString("NOMECID"));
			endereco.setCodigoCidade(cidadeVO.asInt("CODMUNFIS"));
            // Street name, street type and neighbourhood name are read through dotted paths into
            // the Endereco and Bairro relations rather than through separate value objects.
            endereco.setLogradouro(empresaVO.asString("Endereco.NOMEEND"));
			endereco.setTipoLogradouro(empresaVO.asString("Endereco.TIPO"));
			endereco.setNumero(empresaVO.asString("NUMEND"));
    		endereco.setComplemento(empresaVO.asString("COMPLEMENTO"));
    		endereco.setBairro(empresaVO.asString("Bairro.NOMEBAI"));
    		endereco.setCep(empresaVO.asString("CEP"));
			endereco.setCodigoPais(paisVo.asInt("CODPAISFIS"));
			endereco.setDescricaoPais(paisVo.asString("DESCRICAO"));
			
			return endereco;	        
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03914", new Exception("Ocorreu um erro ao obter o objeto Endereco"));		
		}
	}
}

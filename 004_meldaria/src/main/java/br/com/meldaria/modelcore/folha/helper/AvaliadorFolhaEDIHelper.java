/*
 * Builds the formula context and the date variables used to produce payroll EDI files.
 * inicializaContexto loads two SQL texts, one for payroll detail and one for general data. It
 * registers each on a new AvaliadorFormula as a named type, and only the general-data type gets
 * the bank-account field mapping from getRegInfoContaBancaria. getVariaveis fills the layout's
 * date, time and line-end variables from one reading of the clock. Variaveis groups employee and
 * company values as public fields.
 */
package br.com.meldaria.modelcore.folha.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

public class AvaliadorFolhaEDIHelper {
	private static SimpleDateFormat sdfddMMyyyy;
	private static SimpleDateFormat sdfHHmmss;
	private static SimpleDateFormat sdfMM;
	private static SimpleDateFormat sdfYYYY;

	private static Map<String, String> mapAliases;

	/**
	 * Inicializa o contexto em um avaliador de fórmulas
	 * 
	 * @return O avaliador inicializado.
	 * @throws Exception
	 */
	public static AvaliadorFormula inicializaContexto() throws Exception {
		AvaliadorFormula avaliador = new AvaliadorFormula();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

		// The detail SQL is registered with no RegistryInfo, so the aliases and calculated agency
		// and account fields below apply only to "Dados_Gerais_Folha".
		StringBuffer sqlDadosDetalheFolha = loadDadosDetalheFolha(jdbcWrapper).getSqlBuf();
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "Dados_Detalhe_Folha", sqlDadosDetalheFolha.toString());

		StringBuffer sqlDadosGerais = loadDadosGerais(jdbcWrapper).getSqlBuf();
		// A new mapping is built on each call, so contexts never share one RegistryInfo.
		ProcessorUtils.RegistryInfo regInfoContaBancaria = getRegInfoContaBancaria();
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "Dados_Gerais_Folha", sqlDadosGerais.toString(),
				regInfoContaBancaria);
		return avaliador;
	}

	/**
	 * Inicializa e retorna as variaveis usadas no layout EDI
	 * 
	 * @return VariaveisFormulaEDI
	 * @throws Exception
	 */
	public static GeracaoEDIHelper.VariaveisFormulaEDI getVariaveis() throws Exception {
		GeracaoEDIHelper.VariaveisFormulaEDI variaveis = new GeracaoEDIHelper.VariaveisFormulaEDI();
		// The clock is read once so every variable below comes from the same instant, and the date
		// and time cannot fall on different days.
		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

		variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);
		variaveis.DATE = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.MESATUAL = sdfMM.format(dataHoraAtual);
		variaveis.ANOATUAL = sdfYYYY.format(dataHoraAtual);
		// These four variables use the same formatter and instant as DATE, so they always hold the
		// same string as DATE.
		variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATAVENCIMENTO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATANEGOCIAÇÃO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATAMOVIMENTO = sdfddMMyyyy.format(dataHoraAtual);
		// CR LF ends each line of the generated file.
		variaveis.FIMLINHA = "\r\n";
		variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);

		return variaveis;
	}

	/**
	 * Obtem e insere informacoes da conta bancaria no registro
	 * 
	 * @return RegistryInfo
	 */
	public static ProcessorUtils.RegistryInfo getRegInfoContaBancaria() {
		ProcessorUtils.RegistryInfo regInfoContaBancaria = new ProcessorUtils.RegistryInfo();

		// Each alias links a field to a second name and a qualified column, for example INSTRUCAOI
		// to INSTRUCAO_1 and TSICTA.INSTRUCAOI.
		regInfoContaBancaria.addFieldAlias("INSTRUCAOI", "INSTRUCAO_1", "TSICTA.INSTRUCAOI");
		regInfoContaBancaria.addFieldAlias("INSTRUCAOII", "INSTRUCAO_2", "TSICTA.INSTRUCAOII");

		regInfoContaBancaria.addFieldAlias("CODEMP", "EMPRESA", "TSICTA.CODEMP");
		regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE", "AGENCIA", "TSIAGE.NOMEAGE");
		// The agency name comes from the related TSIAGE table, so it is also registered as a
		// reference field.
		regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE", "TSIAGE.NOMEAGE");
		regInfoContaBancaria.addIntegerFields("CONVENIO");
		regInfoContaBancaria.addIntegerFields("CARTEIRA");
		regInfoContaBancaria.addFieldAlias("REMBCO", "NUMERO_REMES", "TSICTA.REMBCO");
		regInfoContaBancaria.addIntegerFields("MODALIDADE");
		regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

		// Splits the agency code into its body and its last character, which is the check digit.
		regInfoContaBancaria.addCalculatedField(
				new ProcessorUtils.CalculatedField("CODIGO_AGENCIA", "String", new ProcessorUtils.CalculatedField.Resolver() {
					@Override
					public Object resolve(DynamicVO vo) {
						String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
						// Keeps all but the last character, so "12345" gives "1234". A null code
						// becomes "" first, and Math.max(-1, 0) keeps substring(0, 0) valid, which
						// gives "".
						return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
					}
				}), "TSIAGE.CODAGE");

		regInfoContaBancaria.addCalculatedField(
				new ProcessorUtils.CalculatedField("DIGITO_AGENCIA", "String", new ProcessorUtils.CalculatedField.Resolver() {
					@Override
					public Object resolve(DynamicVO vo) {
						String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
						// Keeps only the last character, so "12345" gives "5" and a one-character
						// code "7" gives "7", while its CODIGO_AGENCIA is "".
						return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
					}
				}), "TSIAGE.CODAGE");

		regInfoContaBancaria.addCalculatedField(
				new ProcessorUtils.CalculatedField("CONTA", "String", new ProcessorUtils.CalculatedField.Resolver() {
					@Override
					public Object resolve(DynamicVO vo) {
						// CODCTABCO is split the same way as the agency code, so "0012345" gives
						// CONTA "001234" and DIGITO_CONTA "5". Null or empty gives "" for both.
						String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
						return strCodctabco.substring(0, Math.max(strCodctabco.length() - 1, 0));
					}
				}), "TSICTA.CODCTABCO");

		regInfoContaBancaria.addCalculatedField(
				new ProcessorUtils.CalculatedField("DIGITO_CONTA", "String", new ProcessorUtils.CalculatedField.Resolver() {
					@Override
					public Object resolve(DynamicVO vo) {
						String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
						return strCodctabco.substring(Math.max(strCodctabco.length() - 1, 0));
					}
				}), "TSICTA.CODCTABCO");

		return regInfoContaBancaria;
	}

	/**
	 * @param jdbcWrapper
	 * @return NativeSQL
	 * @throws Exception
	 */
	public static NativeSql loadDadosDetalheFolha(JdbcWrapper jdbcWrapper) throws Exception {
		// Only loads the SQL text from the resource next to this class and does not run it.
		// inicializaContexto reads the text through getSqlBuf.
		NativeSql nsql = new NativeSql(jdbcWrapper);
		nsql.loadSql(AvaliadorFolhaEDIHelper.class, "queDadosDetalheFolha.sql");
		return nsql;
	}

	/**
	 * @param jdbcWrapper
	 * @return NativeSQL
	 * @throws Exception
	 */
	public static NativeSql loadDadosGerais(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nsql = new NativeSql(jdbcWrapper);
		nsql.loadSql(AvaliadorFolhaEDIHelper.class, "queDadosGerais.sql");
		return nsql;
	}

	/**
	 * Plain holder with one public field per payroll-file value, covering the employee's role,
	 * pay, address and bank details and the company's identity and address.
	 */
	public static class Variaveis {
		public BigDecimal CODIGO_FUNCAO_FUNC;

		public BigDecimal FUNCAO_FUNC;

		public BigDecimal DEPARTAMENTO_FUNC;

		public BigDecimal SALARIO_LIQUIDO;

		public Timestamp DATA_REFERENCIA;

		public String TIPO_FOLHA;

		public BigDecimal CONTA_FUNCIONARIO;

		public String AGENCIA_FUNCIONARIO;

		public String RAZAO_SOCIAL;

		public String CGC_EMPRESA;

		public String INSC_ESTADUAL_EMPRESA;

		public String ENDERECO_EMPRESA;

		public String TIPO_END_EMPRESA;

		public String NUMERO_END_EMPRESA;

		public String COMPLEMENTO_END_EMPRESA;

		public String BAIRRO_EMPRESA;

		public String CIDADE_EMPRESA;

		public String UF_EMPRESA;

		public String CEP_EMPRESA;

		public BigDecimal COD_ENDERECO_FUNC;

		public String ENDERECO_FUNC;

		public String TIPO_ENDERECO_FUNC;

		public String NUMERO_END_FUNC;

		public String COMPLEMENTO_END_FUNC;

		public String BAIRRO_FUNC;

		public String CIDADE_FUNC;

		public String UF_FUNC;

		public String CEP_FUNC;

		public BigDecimal CONVENIO;

		public String TIPO_CONTA_FUNC;

	}

}

package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField.Resolver;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.RegistryInfo;
import com.meldaria.util.StringUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

public class GeracaoRemessaHelper {

	private EntityFacade dwfEntityFacade;
	private AvaliadorFormula avaliador;

	private EntityDAO contaBancariaDAO;
	private EntityDAO viewFinanceiroDAO;

	private RegistryInfo regInfoContaBancaria;
	private RegistryInfo regInfoFinanceiro;

	SimpleDateFormat sdfddMMyyyy;
	SimpleDateFormat sdfddMMyy;

	/**
	 * Builds the formula context in order: fills both registries, creates the evaluator, then
	 * registers them under type names. dwfEntityFacade must be set before this runs, since it is
	 * dereferenced for the additional-field lookups and the DAO lookups. The date resolvers read
	 * sdfddMMyyyy and sdfddMMyy when a formula is evaluated, not when they are registered, so both
	 * formats must be assigned before any evaluation.
	 */
	private void inicializaContextoFormula() throws Exception {
		// inicializa os aliases dos campos de conta bancária
		regInfoContaBancaria = new RegistryInfo();
		// The first argument is the path read from the record, in the same dotted form the
		// resolvers below pass to asString. The second is the name formulas use.
		regInfoContaBancaria.addFieldAlias("INSTRUCAOI", "INSTRUCAO_1", "TSICTA.INSTRUCAOI");
		regInfoContaBancaria.addFieldAlias("INSTRUCAOII", "INSTRUCAO_2", "TSICTA.INSTRUCAOII");
		regInfoContaBancaria.addFieldAlias("CODEMP", "EMPRESA", "TSICTA.CODEMP");
		regInfoContaBancaria.addFieldAlias("DIASPROT", "DIAS_PROTESTO", "TSICTA.DIASPROT");

		regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE", "AGENCIA", "TSIAGE.NOMEAGE");

		regInfoContaBancaria.addFieldAlias("Empresa.NOMEFANTASIA", "NOMEFANTASIA_EMPRESA", "TSIEMP.NOMEFANTASIA");
		regInfoContaBancaria.addFieldAlias("Empresa.RAZAOSOCIAL", "RAZAOSOCIAL_EMPRESA", "TSIEMP.RAZAOSOCIAL");

		regInfoContaBancaria.addFieldAlias("Banco.NOMEBCO", "NOME_BANCO", "TSIBCO.NOMEBCO");

		// Every alias whose path crosses into another entity (the dotted paths) has a matching
		// reference field. Plain columns of the account, such as INSTRUCAOI or CODEMP, have none.
		// A new dotted alias follows the same pattern.
		regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE", "TSIAGE.NOMEAGE");

		regInfoContaBancaria.addReferenceField("Empresa.NOMEFANTASIA", "TSIEMP.NOMEFANTASIA");
		regInfoContaBancaria.addReferenceField("Empresa.RAZAOSOCIAL", "TSIEMP.RAZAOSOCIAL");

		regInfoContaBancaria.addReferenceField("Banco.NOMEBCO", "TSIBCO.NOMEBCO");

		// organiza os campos que devem ser tratados como inteiros
		regInfoContaBancaria.addIntegerFields("CONVENIO");
		regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

		// adiciona campos calculados
		regInfoContaBancaria.addCalculatedField(new CalculatedField("CODIGO_AGENCIA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
				return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
			}
		}), "TSIAGE.CODAGE");
		// Complement of CODIGO_AGENCIA: the last character only, or "" when the code is empty or
		// null. The two results concatenated always give back the stored code.
		regInfoContaBancaria.addCalculatedField(new CalculatedField("DIGITO_AGENCIA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
				return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
			}
		}), "TSIAGE.CODAGE");
		// Same last-character split as the agency, applied to CODCTABCO on the account record
		// itself, so the path has no entity prefix. For example, "98765" gives account "9876" and
		// digit "5".
		regInfoContaBancaria.addCalculatedField(new CalculatedField("CONTA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
				return strCodctabco.substring(0, Math.max(strCodctabco.length() - 1, 0));
			}
		}), "TSICTA.CODCTABCO");
		regInfoContaBancaria.addCalculatedField(new CalculatedField("DIGITO_CONTA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
				return strCodctabco.substring(Math.max(strCodctabco.length() - 1, 0));
			}
		}), "TSICTA.CODCTABCO");

		// inicializa os aliases dos campos de financeiro
		regInfoFinanceiro = new RegistryInfo();
		// Busca os campos adicionais do parceiro (TGFPAR).
		try {
			// Each additional partner field (ADICIONAL = 'S' on TGFPAR) becomes an alias of "PAR"
			// plus its column name, read from "Parceiro." plus that name. For example, a column
			// XYZ becomes PARXYZ. If the query throws, the trace is printed and none of these
			// aliases exist, but initialization goes on. A formula using them then fails at
			// evaluation time instead of here.
			Collection<?> camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo",
					"this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFPAR'"));
			Iterator<?> ite = camposAdicionaisParceiro.iterator();
			while (ite.hasNext()) {
				DynamicVO campoVO = (DynamicVO) ite.next();
				regInfoFinanceiro.addFieldAlias("Parceiro." + campoVO.asString("NOMECAMPO"),
						"PAR" + campoVO.asString("NOMECAMPO"), "TGFPAR." + campoVO.asString("NOMECAMPO"));
				regInfoFinanceiro.addReferenceField("Parceiro." + campoVO.asString("NOMECAMPO"),
						"TGFPAR." + campoVO.asString("NOMECAMPO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Busca os campos adicionais do financeiro (TGFFIN).
		try {
			// Same as the partner lookup, but for TGFFIN with the "FIN" prefix and the
			// "Financeiro." path. The two prefixes keep the aliases distinct when TGFPAR and
			// TGFFIN have an additional column with the same name. A failure here skips only this
			// block.
			Collection<?> camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo",
					"this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFFIN'"));
			Iterator<?> ite = camposAdicionaisParceiro.iterator();
			while (ite.hasNext()) {
				DynamicVO campoVO = (DynamicVO) ite.next();
				regInfoFinanceiro.addFieldAlias("Financeiro." + campoVO.asString("NOMECAMPO"),
						"FIN" + campoVO.asString("NOMECAMPO"), "TGFFIN." + campoVO.asString("NOMECAMPO"));
				regInfoFinanceiro.addReferenceField("Financeiro." + campoVO.asString("NOMECAMPO"),
						"TGFFIN." + campoVO.asString("NOMECAMPO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The fixed aliases are registered after the dynamic ones from the additional-field
		// lookups.
		regInfoFinanceiro.addFieldAlias("CODPARC", "CODIGO_PARCEIRO", "TGFFIN.CODPARC");
		regInfoFinanceiro.addFieldAlias("NUFIN", "NUMERO_UNICO_FINANCEIRO", "TGFFIN.NUFIN");
		regInfoFinanceiro.addFieldAlias("CODEMP", "COD_EMPRESA", "TGFFIN.CODEMP");
		regInfoFinanceiro.addFieldAlias("NUMDUPL", "NUMERO_DUPLICATA", "TGFFIN.NUMDUPL");
		regInfoFinanceiro.addFieldAlias("DESDOBDUPL", "DESDOBRAMENTO_DUPLICATA", "TGFFIN.DESDOBDUPL");
		regInfoFinanceiro.addFieldAlias("NUMNOTA", "NUMERO_NOTA", "TGFFIN.NUMNOTA");
		regInfoFinanceiro.addFieldAlias("DESDOBRAMENTO", "DESDOBRAMENTO_NOTA", "TGFFIN.DESDOBRAMENTO");
		regInfoFinanceiro.addFieldAlias("SERIENOTA", "SERIE_NOTA", "TGFFIN.SERIENOTA");
		regInfoFinanceiro.addFieldAlias("VLRDESDOB", "VALOR_TITULO", "TGFFIN.VLRDESDOB");
		regInfoFinanceiro.addFieldAlias("VLRBAIXA", "VALOR_BAIXA", "TGFFIN.VLRBAIXA");
		regInfoFinanceiro.addFieldAlias("DTNEG", "DATA_NEGOCIACAO", "TGFFIN.DTNEG");
		regInfoFinanceiro.addFieldAlias("DHMOV", "DATA_MOVIMENTO", "TGFFIN.DHMOV");
		regInfoFinanceiro.addFieldAlias("DTVENC", "DATA_VENCIMENTO", "TGFFIN.DTVENC");
		regInfoFinanceiro.addFieldAlias("CODTIPOPER", "CODIGO_TOP", "TGFFIN.CODTIPOPER");
		regInfoFinanceiro.addFieldAlias("CODVEND", "CODIGO_VENDEDOR", "TGFFIN.CODVEND");
		regInfoFinanceiro.addFieldAlias("CODBCO", "CODIGO_BANCO", "TGFFIN.CODBCO");
		regInfoFinanceiro.addFieldAlias("VLRJURO", "VALOR_JURO", "TGFFIN.VLRJURO");
		regInfoFinanceiro.addFieldAlias("VLRVENDOR", "VALOR_VENDOR", "TGFFIN.VLRVENDOR");
		regInfoFinanceiro.addFieldAlias("VLRDESC", "VALOR_DESCONTO", "TGFFIN.VLRDESC");
		regInfoFinanceiro.addFieldAlias("VLRMULTA", "VALOR_MULTA", "TGFFIN.VLRMULTA");
		regInfoFinanceiro.addFieldAlias("TIPMULTA", "TIPO_MULTA", "TGFFIN.TIPMULTA");
		regInfoFinanceiro.addFieldAlias("TIPJURO", "TIPO_JURO", "TGFFIN.TIPJURO");
		regInfoFinanceiro.addFieldAlias("RECDESP", "REC_DESP", "TGFFIN.RECDESP");
		regInfoFinanceiro.addFieldAlias("NUMREMESSA", "NUMERO_REMESSA", "TGFFIN.NUMREMESSA");
		regInfoFinanceiro.addFieldAlias("VLRLIQUIDO", "VALOR_LIQUIDO", "TGFFIN.VLRLIQUIDO");
		regInfoFinanceiro.addFieldAlias("VLRIRF", "VALOR_IRF", "TGFFIN.VLRIRF");
		regInfoFinanceiro.addFieldAlias("VLRINSS", "VALOR_INSS", "TGFFIN.VLRINSS");
		regInfoFinanceiro.addFieldAlias("VLRISS", "VALOR_ISS", "TGFFIN.VLRISS");
		regInfoFinanceiro.addFieldAlias("ISSRETIDO", "ISS_RETIDO", "TGFFIN.ISSRETIDO");
		regInfoFinanceiro.addFieldAlias("VLRCHEQUE", "VALOR_CHEQUE", "TGFFIN.VLRCHEQUE");
		regInfoFinanceiro.addFieldAlias("VLRMULTANEGOC", "VALOR_MULTA_NEGOCIADA", "TGFFIN.VLRMULTANEGOC");
		regInfoFinanceiro.addFieldAlias("VLRJUROEMBUT", "VALOR_JURO_EMBUTIDO", "TGFFIN.VLRJUROEMBUT");
		regInfoFinanceiro.addFieldAlias("VLRMULTAEMBUT", "VALOR_MULTA_EMBUTIDA", "TGFFIN.VLRMULTAEMBUT");
		regInfoFinanceiro.addFieldAlias("VLRJURONEGOC", "VALOR_JURO_NEGOCIADO", "TGFFIN.VLRJURONEGOC");
		regInfoFinanceiro.addFieldAlias("VLRMULTALIB", "VALOR_MULTALIB_LIBERADA", "TGFFIN.VLRMULTALIB");
		regInfoFinanceiro.addFieldAlias("VLRJUROLIB", "VALOR_JURO_LIBERADO", "TGFFIN.VLRJUROLIB");
		regInfoFinanceiro.addFieldAlias("DESPCART", "DESPESA_CARTORIO", "TGFFIN.DESPCART");
		regInfoFinanceiro.addFieldAlias("CARTAODESC", "TAXA_ADMINISTRADORA", "TGFFIN.CARTAODESC");
		regInfoFinanceiro.addFieldAlias("ABATIMENTO", "VALOR_ABATIMENTO", "TGFFIN.ABATIMENTO");
		regInfoFinanceiro.addFieldAlias("ABATIMENTOCAN", "VALOR_CANCELAMENTO_ABATIMENTO", "TGFFIN.ABATIMENTOCAN");
		regInfoFinanceiro.addFieldAlias("CAMPO", "NOME_CAMPO_BD", "TGFRAF.CAMPO");
		regInfoFinanceiro.addFieldAlias("OCORRENCIA", "OCORRENCIA", "TGFRAF.OCORRENCIA");
		regInfoFinanceiro.addFieldAlias("TIPO", "TIPO_OCORRENCIA", "TGFRAF.TIPO");

		regInfoFinanceiro.addFieldAlias("Parceiro.TIPPESSOA", "TIPO_DE_PESSOA", "TGFPAR.TIPPESSOA");

		regInfoFinanceiro.addFieldAlias("Empresa.RAZAOSOCIAL", "RAZAO_SOCIAL", "TSIEMP.RAZAOSOCIAL");
		regInfoFinanceiro.addFieldAlias("Empresa.CGC", "CGC_EMPRESA", "TSIEMP.CGC");
		regInfoFinanceiro.addFieldAlias("Empresa.INSCESTAD", "INSC_ESTADUAL_EMPRESA", "TSIEMP.INSCESTAD");

		regInfoFinanceiro.addFieldAlias("Empresa.Endereco.NOMEEND", "ENDERECO_EMPRESA", "TSIEND.NOMEEND");
		regInfoFinanceiro.addFieldAlias("Empresa.NUMEND", "NUMERO_END_EMPRESA", "TSIEMP.NUMEND");
		regInfoFinanceiro.addFieldAlias("Empresa.COMPLEMENTO", "COMPLEMENTO_END_EMPRESA", "TSIEMP.COMPLEMENTO");
		regInfoFinanceiro.addFieldAlias("Empresa.Bairro.NOMEBAI", "BAIRRO_EMPRESA", "TSIBAI.NOMEBAI");
		regInfoFinanceiro.addFieldAlias("Empresa.Cidade.NOMECID", "CIDADE_EMPRESA", "TSICID.NOMECID");
		regInfoFinanceiro.addFieldAlias("Empresa.Cidade.UnidadeFederativa.UF", "UF_EMPRESA", "TSIUFS.UF");
		regInfoFinanceiro.addFieldAlias("Empresa.CEP", "CEP_EMPRESA", "TSIEMP.CEP");

		regInfoFinanceiro.addFieldAlias("Parceiro.NOMEPARC", "NOME_PARCEIRO", "TGFPAR.NOMEPARC");
		regInfoFinanceiro.addFieldAlias("Parceiro.RAZAOSOCIAL", "RAZAOSOCIAL_PARCEIRO", "TGFPAR.RAZAOSOCIAL");
		regInfoFinanceiro.addFieldAlias("Parceiro.CONTACESSO", "CONTACESSO_PARCEIRO", "TGFPAR.CONTACESSO");
		regInfoFinanceiro.addFieldAlias("Parceiro.TELEFONE", "TELEFONE_PARCEIRO", "TGFPAR.TELEFONE");
		regInfoFinanceiro.addFieldAlias("Parceiro.CEP", "CEP_PARCEIRO", "TGFPAR.CEP");

		regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.NOMEEND", "ENDERECO_PARCEIRO", "TSIEND.NOMEEND");
		regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.TIPO", "TIPO_ENDERECO", "TSIEND.TIPO");
		regInfoFinanceiro.addFieldAlias("Parceiro.CODEND", "COD_ENDERECO", "TGFPAR.CODEND");
		regInfoFinanceiro.addFieldAlias("Parceiro.NUMEND", "NUMERO_END_PARCEIRO", "TGFPAR.NUMEND");
		regInfoFinanceiro.addFieldAlias("Parceiro.COMPLEMENTO", "COMPLEMENTO", "TGFPAR.COMPLEMENTO");
		regInfoFinanceiro.addFieldAlias("Parceiro.Bairro.NOMEBAI", "BAIRRO_PARCEIRO", "TSIBAI.NOMEBAI");
		regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.NOMECID", "CIDADE_PARCEIRO", "TSICID.NOMECID");
		regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.UnidadeFederativa.UF", "UF_PARCEIRO", "TSIUFS.UF");
		regInfoFinanceiro.addFieldAlias("Parceiro.CGC_CPF", "CGC_CPF_PARCEIRO", "TGFPAR.CGC_CPF");
		regInfoFinanceiro.addFieldAlias("Parceiro.IDENTINSCESTAD", "IDENTIFICACAO_PARCEIRO", "TGFPAR.IDENTINSCESTAD");
		regInfoFinanceiro.addFieldAlias("Parceiro.CODAGE", "CODAGE", "TGFPAR.CODAGE");
		regInfoFinanceiro.addFieldAlias("Parceiro.CODBCO", "BANCO_PARCEIRO", "TGFPAR.CODBCO");
		regInfoFinanceiro.addFieldAlias("Parceiro.NOMEAGE", "AGENCIA_PARCEIRO", "TGFPAR.NOMEAGE");
		regInfoFinanceiro.addFieldAlias("Parceiro.FAX", "FAX_PARCEIRO", "TGFPAR.FAX");
		regInfoFinanceiro.addFieldAlias("Parceiro.EMAIL", "EMAIL_PARCEIRO", "TGFPAR.EMAIL");
		regInfoFinanceiro.addFieldAlias("Parceiro.DTCAD", "DTCAD_PARCEIRO", "TGFPAR.DTCAD");

		regInfoFinanceiro.addFieldAlias("Contato.APELIDO", "APELIDOCONTATO", "TGFCTT.APELIDO");
		regInfoFinanceiro.addFieldAlias("Contato.TELEFONE", "TEL_CONTATO", "TGFCTT.TELEFONE");
		regInfoFinanceiro.addFieldAlias("Contato.RAMAL", "RAMAL_CONTATO", "TGFCTT.RAMAL");
		regInfoFinanceiro.addFieldAlias("Contato.FAX", "FAX_CONTATO", "TGFCTT.FAX");
		regInfoFinanceiro.addFieldAlias("Contato.CELULAR", "CELULAR_CONTATO", "TGFCTT.CELULAR");
		regInfoFinanceiro.addFieldAlias("Contato.TELRESID", "TEL_RESID_CONTATO", "TGFCTT.TELRESID");
		regInfoFinanceiro.addFieldAlias("Contato.Endereco.TIPO", "TIPO_END_CONTATO", "TSIEND.TIPO");
		regInfoFinanceiro.addFieldAlias("Contato.Endereco.NOMEEND", "NOME_END_CONTATO", "TSIEND.NOMEEND");
		regInfoFinanceiro.addFieldAlias("Contato.NUMEND", "NUMERO_END_CONTATO", "TGFCTT.NUMEND");
		regInfoFinanceiro.addFieldAlias("Contato.COMPLEMENTO", "COMPL_END_CONTATO", "TGFCTT.COMPLEMENTO");
		regInfoFinanceiro.addFieldAlias("Contato.Bairro.NOMEBAI", "BAIRRO_CONTATO", "TSIBAI.NOMEBAI");
		regInfoFinanceiro.addFieldAlias("Contato.Cidade.NOMECID", "CIDADE_CONTATO", "TSICID.NOMECID");
		regInfoFinanceiro.addFieldAlias("Contato.Cidade.UnidadeFederativa.UF", "UF_CONTATO", "TSIUFS.UF");
		regInfoFinanceiro.addFieldAlias("Contato.CEP", "CEP_CONTATO", "TGFCTT.CEP");
		regInfoFinanceiro.addFieldAlias("Contato.CNPJ", "CNPJ_CONTATO", "TGFCTT.CNPJ");
		regInfoFinanceiro.addFieldAlias("Contato.CPF", "CPF_CONTATO", "TGFCTT.CPF");
		regInfoFinanceiro.addFieldAlias("Parceiro.AGRUPAR", "AGRUPAR", "TGFPAR.AGRUPAR");
		regInfoFinanceiro.addFieldAlias("Contato.NOMECONTATO", "NOMECONTATO", "TGFCTT.NOMECONTATO");

		// informa os campos utilizados pelas referências abaixo
		regInfoFinanceiro.addReferenceField("Parceiro.TIPPESSOA", "TGFPAR.TIPPESSOA");

		regInfoFinanceiro.addReferenceField("Empresa.RAZAOSOCIAL", "TSIEMP.RAZAOSOCIAL");
		regInfoFinanceiro.addReferenceField("Empresa.CGC", "TSIEMP.CGC");
		regInfoFinanceiro.addReferenceField("Empresa.INSCESTAD", "TSIEMP.INSCESTAD");

		regInfoFinanceiro.addReferenceField("Empresa.Endereco.NOMEEND", "TSIEND.NOMEEND");
		regInfoFinanceiro.addReferenceField("Empresa.NUMEND", "TSIEMP.NUMEND");
		regInfoFinanceiro.addReferenceField("Empresa.COMPLEMENTO", "TSIEMP.COMPLEMENTO");
		regInfoFinanceiro.addReferenceField("Empresa.Bairro.NOMEBAI", "TSIBAI.NOMEBAI");
		regInfoFinanceiro.addReferenceField("Empresa.Cidade.NOMECID", "TSICID.NOMECID");
		regInfoFinanceiro.addReferenceField("Empresa.Cidade.UnidadeFederativa.UF", "TSIUFS.UF");
		regInfoFinanceiro.addReferenceField("Empresa.CEP", "TSIEMP.CEP");

		regInfoFinanceiro.addReferenceField("Parceiro.NOMEPARC", "TGFPAR.NOMEPARC");
		regInfoFinanceiro.addReferenceField("Parceiro.RAZAOSOCIAL", "TGFPAR.RAZAOSOCIAL");
		regInfoFinanceiro.addReferenceField("Parceiro.CONTACESSO", "TGFPAR.CONTACESSO");
		regInfoFinanceiro.addReferenceField("Parceiro.TELEFONE", "TGFPAR.TELEFONE");
		regInfoFinanceiro.addReferenceField("Parceiro.CEP", "TGFPAR.CEP");

		regInfoFinanceiro.addReferenceField("Parceiro.Endereco.NOMEEND", "TSIEND.NOMEEND");
		regInfoFinanceiro.addReferenceField("Parceiro.Endereco.TIPO", "TSIEND.TIPO");
		regInfoFinanceiro.addReferenceField("Parceiro.CODEND", "TGFPAR.CODEND");
		regInfoFinanceiro.addReferenceField("Parceiro.NUMEND", "TGFPAR.NUMEND");
		regInfoFinanceiro.addReferenceField("Parceiro.COMPLEMENTO", "TGFPAR.COMPLEMENTO");
		regInfoFinanceiro.addReferenceField("Parceiro.Bairro.NOMEBAI", "TSIBAI.NOMEBAI");
		regInfoFinanceiro.addReferenceField("Parceiro.Cidade.NOMECID", "TSICID.NOMECID");
		regInfoFinanceiro.addReferenceField("Parceiro.Cidade.UnidadeFederativa.UF", "TSIUFS.UF");
		regInfoFinanceiro.addReferenceField("Parceiro.CGC_CPF", "TGFPAR.CGC_CPF");
		regInfoFinanceiro.addReferenceField("Parceiro.IDENTINSCESTAD", "TGFPAR.IDENTINSCESTAD");
		regInfoFinanceiro.addReferenceField("Parceiro.CODAGE", "TGFPAR.CODAGE");
		regInfoFinanceiro.addReferenceField("Parceiro.CODBCO", "TGFPAR.CODBCO");
		regInfoFinanceiro.addReferenceField("Parceiro.NOMEAGE", "TGFPAR.NOMEAGE");
		regInfoFinanceiro.addReferenceField("Parceiro.FAX", "TGFPAR.FAX");
		regInfoFinanceiro.addReferenceField("Parceiro.EMAIL", "TGFPAR.EMAIL");
		regInfoFinanceiro.addReferenceField("Parceiro.DTCAD", "TGFPAR.DTCAD");

		regInfoFinanceiro.addReferenceField("Contato.APELIDO", "TGFCTT.APELIDO");
		regInfoFinanceiro.addReferenceField("Contato.TELEFONE", "TGFCTT.TELEFONE");
		regInfoFinanceiro.addReferenceField("Contato.RAMAL", "TGFCTT.RAMAL");
		regInfoFinanceiro.addReferenceField("Contato.FAX", "TGFCTT.FAX");
		regInfoFinanceiro.addReferenceField("Contato.CELULAR", "TGFCTT.CELULAR");
		regInfoFinanceiro.addReferenceField("Contato.TELRESID", "TGFCTT.TELRESID");
		regInfoFinanceiro.addReferenceField("Contato.Endereco.TIPO", "TSIEND.TIPO");
		regInfoFinanceiro.addReferenceField("Contato.Endereco.NOMEEND", "TSIEND.NOMEEND");
		regInfoFinanceiro.addReferenceField("Contato.NUMEND", "TGFCTT.NUMEND");
		regInfoFinanceiro.addReferenceField("Contato.COMPLEMENTO", "TGFCTT.COMPLEMENTO");
		regInfoFinanceiro.addReferenceField("Contato.Bairro.NOMEBAI", "TSIBAI.NOMEBAI");
		regInfoFinanceiro.addReferenceField("Contato.Cidade.NOMECID", "TSICID.NOMECID");
		regInfoFinanceiro.addReferenceField("Contato.Cidade.UnidadeFederativa.UF", "TSIUFS.UF");
		regInfoFinanceiro.addReferenceField("Contato.CEP", "TGFCTT.CEP");
		regInfoFinanceiro.addReferenceField("Contato.CNPJ", "TGFCTT.CNPJ");
		regInfoFinanceiro.addReferenceField("Contato.CPF", "TGFCTT.CPF");
		regInfoFinanceiro.addReferenceField("Parceiro.AGRUPAR", "TGFPAR.AGRUPAR");
		regInfoFinanceiro.addReferenceField("Contato.NOMECONTATO", "TGFPAR.NOMECONTATO");

		// Counts characters exactly as stored, so any punctuation kept in CGC_CPF adds to the
		// length. A null value gives 0.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("TAMANHO_CGC_CPF", "Integer", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF")).length();
			}
		}), "TGFPAR.CGC_CPF");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("COD_AGENCIA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
				return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
			}
		}), "TGFPAR.CODAGE");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DIGITO_AGENCIA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
				return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
			}
		}), "TGFPAR.CODAGE");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CONTA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
				return strCodCtaBco.substring(0, Math.max(strCodCtaBco.length() - 1, 0));
			}
		}), "TGFPAR.CODCTABCO");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DIGITO_CONTA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
				return strCodCtaBco.substring(Math.max(strCodCtaBco.length() - 1, 0));
			}
		}), "TGFPAR.CODCTABCO");

		// First five characters of the partner's CEP. CEP_PARCEIRO_COMP below returns the rest.
		// For example, "12345678" splits into "12345" and "678". A value of five characters or
		// fewer is returned whole here and gives "" there, because Math.min keeps both indexes in
		// range.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CEP_PARCEIRO_SEMCOMP", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
				return strCep.substring(0, Math.min(strCep.length(), 5));
			}
		}), "TGFPAR.CEP");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CEP_PARCEIRO_COMP", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
				return strCep.substring(Math.min(strCep.length(), 5), strCep.length());
			}
		}), "TGFPAR.CEP");

		// NOSSONUM gets the same last-character split as the agency and the account. For example,
		// "00012345" gives "0001234" and digit "5". An empty or null value gives "" for both
		// fields.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("NOSSO_NUMERO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
				return strNossoNum.substring(0, Math.max(strNossoNum.length() - 1, 0));
			}
		}), "TGFFIN.NOSSONUM");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DIGITO_NOSSO_NUMERO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
				return strNossoNum.substring(Math.max(strNossoNum.length() - 1, 0));
			}
		}), "TGFFIN.NOSSONUM");

		// An empty string stands for a null date, so formulas get "" and never a null in these
		// fields. The _PADRAO fields use sdfddMMyyyy and the _DDMMAA fields use sdfddMMyy, each
		// over the same three source dates.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_NEGOCIACAO_PADRAO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtNeg = vo.asTimestamp("DTNEG");
				return dtNeg == null ? "" : sdfddMMyyyy.format(dtNeg);
			}
		}), "TGFFIN.DTNEG");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_MOVIMENTO_PADRAO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dhMov = vo.asTimestamp("DHMOV");
				return dhMov == null ? "" : sdfddMMyyyy.format(dhMov);
			}
		}), "TGFFIN.DHMOV");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_VENCIMENTO_PADRAO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtVenc = vo.asTimestamp("DTVENC");
				return dtVenc == null ? "" : sdfddMMyyyy.format(dtVenc);
			}
		}), "TGFFIN.DTVENC");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_NEGOCIACAO_DDMMAA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtNeg = vo.asTimestamp("DTNEG");
				return dtNeg == null ? "" : sdfddMMyy.format(dtNeg);
			}
		}), "TGFFIN.DTNEG");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_MOVIMENTO_DDMMAA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dhMov = vo.asTimestamp("DHMOV");
				return dhMov == null ? "" : sdfddMMyy.format(dhMov);
			}
		}), "TGFFIN.DHMOV");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_VENCIMENTO_DDMMAA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtVenc = vo.asTimestamp("DTVENC");
				return dtVenc == null ? "" : sdfddMMyy.format(dtVenc);
			}
		}), "TGFFIN.DTVENC");

		// Only when TIPPESSOA is exactly "J" is the value cut to its first 8 characters. Any other
		// type, including a null one, keeps the full value. For example, "12345678000199" gives
		// "12345678". A value shorter than 8 characters is returned whole, because Math.min caps
		// the end index.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("RAIZCGCCPF", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String cgcCpf = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF"));
				return "J".equals(vo.asString("Parceiro.TIPPESSOA")) ? cgcCpf.substring(0, Math.min(cgcCpf.length(), 8))
						: cgcCpf;
			}
		}), "TGFPAR.CGC_CPF");

		// A CODENDRECEB of 0 means the partner's main address is used. Any other value switches to
		// the receiving address. The nine *_RECEB fields below repeat this same test, so they must
		// all change together or a remittance line could mix parts of two addresses.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("COD_END_RECEB", "Integer", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asInt("Parceiro.CODEND");
				} else {
					return vo.asInt("Parceiro.ComplementoParc.CODENDRECEB");
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.CODENDRECEB caso contrário usa TGFPAR.CODEND");

		// Returns the street name of the address chosen by the CODENDRECEB test: the partner's
		// main one for 0, otherwise the receiving one.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("ENDERECO_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Endereco.NOMEEND");
				} else {
					return vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
				}
			}
		}), "TSIEND.NOMEEND");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("TIPO_END_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.Endereco.TIPO"));
				} else {
					return StringUtils
							.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO"));
				}
			}
		}), "TSIEND.TIPO");

		// Falls back to the partner's NUMEND, not to a receiving-address entity, when CODENDRECEB
		// is 0. An absent value becomes "".
		regInfoFinanceiro.addCalculatedField(new CalculatedField("NUMERO_END_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.NUMEND"));
				} else {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.NUMRECEB"));
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.NUMRECEB caso contrário usa TGFPAR.NUMEND");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("BAIRRO_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Bairro.NOMEBAI");
				} else {
					return vo.asString("Parceiro.ComplementoParc.BairroRecebimento.NOMEBAI");
				}
			}
		}), "TSIBAI.NOMEBAI");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("CIDADE_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Cidade.NOMECID");
				} else {
					return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.NOMECID");
				}
			}
		}), "TSICID.NOMECID");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("UF_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Cidade.UnidadeFederativa.UF");
				} else {
					return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF");
				}
			}
		}), "TSIUFS.UF");

		// An absent CEP becomes "" on either branch, so formulas never see a null here.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CEP_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
				} else {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.CEPRECEB"));
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.CEPRECEB caso contrário usa TGFPAR.CEP");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("COMPLRECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.COMPLEMENTO"));
				} else {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.COMPLRECEB"));
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.COMPLRECEB caso contrário usa TGFPAR.COMPLEMENTO");

		// A null transaction id becomes "".
		regInfoFinanceiro.addCalculatedField(new CalculatedField("TXID", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				return StringUtils.getNullAsEmpty(vo.asString("IDTRANSACAOPIX"));
			}
		}), "TGFFIN.IDTRANSACAOPIX");

		// organiza os campos que devem ser tratados como inteiros
		regInfoFinanceiro.addIntegerFields("NUMERO_NOTA");
		regInfoFinanceiro.addIntegerFields("NUMNOTA");
		regInfoFinanceiro.addIntegerFields("CODCTABCOINT");

		regInfoContaBancaria.setUseStringNullAsEmpty(true);
		regInfoFinanceiro.setUseStringNullAsEmpty(true);

		// inicializa o avaliador de fórmula
		this.avaliador = new AvaliadorFormula();

		// inicializa os daos para pegar os dynamic vos
		this.contaBancariaDAO = this.dwfEntityFacade.getDAOInstance("ContaBancaria");
		this.viewFinanceiroDAO = this.dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");

		// faz o registro do tipo para financeiro e conta bancária no avaliador
		this.avaliador.registryType("Dados_Detalhe", viewFinanceiroDAO, regInfoFinanceiro);
		this.avaliador.registryType("Dados_Gerais", contaBancariaDAO, regInfoContaBancaria);
		// carrega todas as funções estáticas e de instância do avaliador de fórmula
		this.avaliador.registryAllStaticFunctions();
		this.avaliador.registryAllInstanceFunctions();
		// carrega um resolvedor para permitir comparar se duas String são iguais
		this.avaliador.setUseEqualsResolver(true);
	}

}

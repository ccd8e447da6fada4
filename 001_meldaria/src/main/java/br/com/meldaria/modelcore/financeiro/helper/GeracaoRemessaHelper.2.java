package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.RegistryInfo;
import com.meldaria.util.StringUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds the two field registries and the formula evaluator built from them. Bank-account data is
 * registered as "Dados_Gerais" and per-title data as "Dados_Detalhe".
 */
public class GeracaoRemessaHelper {

	// OBJETOS DWF
	private EntityFacade dwfEntityFacade;
	private AvaliadorFormula avaliador;

	// DAOS
	private EntityDAO contaBancariaDAO;
	private EntityDAO viewFinanceiroDAO;

	private RegistryInfo regInfoContaBancaria;
	private RegistryInfo regInfoFinanceiro;

	/**
	 * The date resolvers read these two formatters when a value is resolved, not when it is
	 * registered. Both must be assigned before the evaluator resolves any DATA_* field.
	 * SimpleDateFormat keeps mutable state, so these shared instances must not be used from
	 * several threads at once.
	 */
	SimpleDateFormat sdfddMMyyyy;
	SimpleDateFormat sdfddMMyy;

	/**
	 * Builds both registries, then registers them with a new evaluator. dwfEntityFacade must
	 * already be set. With a null facade the two additional-field lookups fail inside their try
	 * blocks and are only printed, but getDAOInstance further down throws out of this method.
	 */
	private void inicializaContextoFormula() throws Exception {

	    // ---------------------------------------------------------------------
	    // REGISTRY CONTA BANCÁRIA
	    // ---------------------------------------------------------------------
	    regInfoContaBancaria = new RegistryInfo();
	    // Each alias entry pairs the name read from the VO with the alias name and the
	    // table.column it comes from.
	    regInfoContaBancaria.addFieldAlias("INSTRUCAOI", "INSTRUCAO_1", "TSICTA.INSTRUCAOI");
	    regInfoContaBancaria.addFieldAlias("INSTRUCAOII", "INSTRUCAO_2", "TSICTA.INSTRUCAOII");
	    regInfoContaBancaria.addFieldAlias("CODEMP", "EMPRESA", "TSICTA.CODEMP");
	    regInfoContaBancaria.addFieldAlias("DIASPROT", "DIAS_PROTESTO", "TSICTA.DIASPROT");

	    // Dotted paths come from related entities. Each one is registered twice: as an alias here
	    // and as a reference field below, with the same table.column. A new related field needs
	    // both entries.
	    regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE", "AGENCIA", "TSIAGE.NOMEAGE");
	    regInfoContaBancaria.addFieldAlias("Empresa.NOMEFANTASIA", "NOMEFANTASIA_EMPRESA", "TSIEMP.NOMEFANTASIA");
	    regInfoContaBancaria.addFieldAlias("Empresa.RAZAOSOCIAL", "RAZAOSOCIAL_EMPRESA", "TSIEMP.RAZAOSOCIAL");
	    regInfoContaBancaria.addFieldAlias("Banco.NOMEBCO", "NOME_BANCO", "TSIBCO.NOMEBCO");

	    regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE", "TSIAGE.NOMEAGE");
	    regInfoContaBancaria.addReferenceField("Empresa.NOMEFANTASIA", "TSIEMP.NOMEFANTASIA");
	    regInfoContaBancaria.addReferenceField("Empresa.RAZAOSOCIAL", "TSIEMP.RAZAOSOCIAL");
	    regInfoContaBancaria.addReferenceField("Banco.NOMEBCO", "TSIBCO.NOMEBCO");

	    // CONVENIO and CODCTABCOINT are declared as integer fields. They are not aliased here.
	    regInfoContaBancaria.addIntegerFields("CONVENIO");
	    regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

	    // CALCULATED FIELDS
	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("CODIGO_AGENCIA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    // Everything but the last character is the agency code; the last character
	                    // goes to DIGITO_AGENCIA. For example, "12345" gives "1234" here and "5"
	                    // there. Null is read as "". Math.max keeps the index at 0 for an empty
	                    // string, so both parts come out "" instead of throwing.
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
	                    return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TSIAGE.CODAGE"
	    );

	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("DIGITO_AGENCIA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
	                    // Only the last character is returned. A one-character code such as "7"
	                    // yields "7" here and "" for CODIGO_AGENCIA. An empty or null code yields
	                    // "".
	                    return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TSIAGE.CODAGE"
	    );

	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("CONTA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
	                    // Same last-character split as the agency, applied to CODCTABCO: "987654"
	                    // gives "98765" for CONTA and "4" for DIGITO_CONTA.
	                    return strCodctabco.substring(0, Math.max(strCodctabco.length() - 1, 0));
	                }
	            }),
	            "TSICTA.CODCTABCO"
	    );

	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("DIGITO_CONTA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
	                    return strCodctabco.substring(Math.max(strCodctabco.length() - 1, 0));
	                }
	            }),
	            "TSICTA.CODCTABCO"
	    );

	    // ---------------------------------------------------------------------
	    // REGISTRY FINANCEIRO
	    // ---------------------------------------------------------------------
	    regInfoFinanceiro = new RegistryInfo();

	    // Campos adicionais parceiro
	    try {
	        // Partner columns flagged as additional (ADICIONAL = 'S' on TGFPAR) are added at
	        // runtime. Each column NOME gets path "Parceiro.NOME", alias "PARNOME" and column
	        // "TGFPAR.NOME".
	        Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(
	                new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFPAR'")
	        );
	        Iterator ite = camposAdicionaisParceiro.iterator();
	        while (ite.hasNext()) {
	            DynamicVO campoVO = (DynamicVO) ite.next();
	            regInfoFinanceiro.addFieldAlias(
	                "Parceiro." + campoVO.asString("NOMECAMPO"),
	                "PAR" + campoVO.asString("NOMECAMPO"),
	                "TGFPAR." + campoVO.asString("NOMECAMPO")
	            );
	            regInfoFinanceiro.addReferenceField(
	                "Parceiro." + campoVO.asString("NOMECAMPO"),
	                "TGFPAR." + campoVO.asString("NOMECAMPO")
	            );
	        }
	    } catch (Exception e) {
	        // A failed lookup is printed and setup continues without the remaining partner
	        // additional fields. Entries already added before the failure stay registered.
	        e.printStackTrace();
	    }

	    // Campos adicionais financeiro
	    try {
	        // Same as the partner block, but for TGFFIN columns, with a "Financeiro." path and a
	        // "FIN" alias prefix. It has its own try, so a partner-lookup failure does not skip
	        // it.
	        Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(
	                new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFFIN'")
	        );
	        Iterator ite = camposAdicionaisParceiro.iterator();
	        while (ite.hasNext()) {
	            DynamicVO campoVO = (DynamicVO) ite.next();
	            regInfoFinanceiro.addFieldAlias(
	                "Financeiro." + campoVO.asString("NOMECAMPO"),
	                "FIN" + campoVO.asString("NOMECAMPO"),
	                "TGFFIN." + campoVO.asString("NOMECAMPO")
	            );
	            regInfoFinanceiro.addReferenceField(
	                "Financeiro." + campoVO.asString("NOMECAMPO"),
	                "TGFFIN." + campoVO.asString("NOMECAMPO")
	            );
	        }
	    } catch (Exception e) {
	        // Here too a failure is only printed, and the fixed fields below are still registered.
	        e.printStackTrace();
	    }

	    // Campos TGFFIN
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

	    // Campos TGFRAF
	    regInfoFinanceiro.addFieldAlias("CAMPO", "NOME_CAMPO_BD", "TGFRAF.CAMPO");
	    regInfoFinanceiro.addFieldAlias("OCORRENCIA", "OCORRENCIA", "TGFRAF.OCORRENCIA");
	    regInfoFinanceiro.addFieldAlias("TIPO", "TIPO_OCORRENCIA", "TGFRAF.TIPO");

	    // Campos Parceiro e Empresa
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

	    // Campos Contato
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

	    // Campos Parceiro e Contato (mais)
	    regInfoFinanceiro.addFieldAlias("Parceiro.AGRUPAR", "AGRUPAR", "TGFPAR.AGRUPAR");
	    regInfoFinanceiro.addFieldAlias("Contato.NOMECONTATO", "NOMECONTATO", "TGFCTT.NOMECONTATO");

	    // =========================
	    // REFERENCE FIELDS
	    // =========================
	    regInfoFinanceiro.addReferenceField("Parceiro.TIPPESSOA", "TGFPAR.TIPPESSOA");
	    // Kept in step with the dotted aliases above: every related-entity path aliased there also
	    // appears here with the same table.column.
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

	    // =======================================================================
	    // CALCULATED FIELDS (FINANCEIRO)
	    // =======================================================================
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("TAMANHO_CGC_CPF", "Integer", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    // Null counts as "", so a partner without CGC_CPF gives 0 rather than
	                    // failing. A 14-character value gives 14.
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF")).length();
	                }
	            }),
	            "TGFPAR.CGC_CPF"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("COD_AGENCIA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
	                    // Same last-character split, using the partner's CODAGE: "04321" gives
	                    // "0432", and DIGITO_AGENCIA_PARCEIRO gives "1".
	                    return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODAGE"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DIGITO_AGENCIA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
	                    return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODAGE"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CONTA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
	                    // Same last-character split, using the partner's CODCTABCO. Null or empty
	                    // yields "" for both CONTA_PARCEIRO and DIGITO_CONTA_PARCEIRO.
	                    return strCodCtaBco.substring(0, Math.max(strCodCtaBco.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODCTABCO"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DIGITO_CONTA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
	                    return strCodCtaBco.substring(Math.max(strCodCtaBco.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODCTABCO"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CEP_PARCEIRO_SEMCOMP", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
	                    // First five characters of the partner CEP: "01310100" gives "01310". A
	                    // CEP shorter than five characters is returned whole, because Math.min
	                    // caps the end index at the length.
	                    return strCep.substring(0, Math.min(strCep.length(), 5));
	                }
	            }),
	            "TGFPAR.CEP"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CEP_PARCEIRO_COMP", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
	                    // Everything after the fifth character: "01310100" gives "100". A CEP of
	                    // five characters or fewer gives "", since both indexes clamp to the
	                    // length.
	                    return strCep.substring(Math.min(strCep.length(), 5), strCep.length());
	                }
	            }),
	            "TGFPAR.CEP"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("NOSSO_NUMERO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
	                    // NOSSONUM is split like the agency and account codes. "0001234567" gives
	                    // "000123456" here and "7" for DIGITO_NOSSO_NUMERO.
	                    return strNossoNum.substring(0, Math.max(strNossoNum.length() - 1, 0));
	                }
	            }),
	            "TGFFIN.NOSSONUM"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DIGITO_NOSSO_NUMERO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
	                    return strNossoNum.substring(Math.max(strNossoNum.length() - 1, 0));
	                }
	            }),
	            "TGFFIN.NOSSONUM"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_NEGOCIACAO_PADRAO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtNeg = vo.asTimestamp("DTNEG");
	                    // A null date resolves to "" instead of calling format. DTNEG, DHMOV and
	                    // DTVENC each feed one field formatted with sdfddMMyyyy and one with
	                    // sdfddMMyy.
	                    return (dtNeg == null) ? "" : sdfddMMyyyy.format(dtNeg);
	                }
	            }),
	            "TGFFIN.DTNEG"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_MOVIMENTO_PADRAO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dhMov = vo.asTimestamp("DHMOV");
	                    return (dhMov == null) ? "" : sdfddMMyyyy.format(dhMov);
	                }
	            }),
	            "TGFFIN.DHMOV"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_VENCIMENTO_PADRAO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtVenc = vo.asTimestamp("DTVENC");
	                    return (dtVenc == null) ? "" : sdfddMMyyyy.format(dtVenc);
	                }
	            }),
	            "TGFFIN.DTVENC"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_NEGOCIACAO_DDMMAA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtNeg = vo.asTimestamp("DTNEG");
	                    // Same null rule as the *_PADRAO fields, but formatted with sdfddMMyy.
	                    return (dtNeg == null) ? "" : sdfddMMyy.format(dtNeg);
	                }
	            }),
	            "TGFFIN.DTNEG"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_MOVIMENTO_DDMMAA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dhMov = vo.asTimestamp("DHMOV");
	                    return (dhMov == null) ? "" : sdfddMMyy.format(dhMov);
	                }
	            }),
	            "TGFFIN.DHMOV"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_VENCIMENTO_DDMMAA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtVenc = vo.asTimestamp("DTVENC");
	                    return (dtVenc == null) ? "" : sdfddMMyy.format(dtVenc);
	                }
	            }),
	            "TGFFIN.DTVENC"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("RAIZCGCCPF", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String cgcCpf = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF"));
	                    // Only when TIPPESSOA is exactly "J" is the value cut to its first eight
	                    // characters: a 14-character value gives its first 8. Any other type,
	                    // including null, returns the whole value. A "J" value shorter than eight
	                    // characters is returned whole.
	                    return ("J".equals(vo.asString("Parceiro.TIPPESSOA")))
	                            ? cgcCpf.substring(0, Math.min(cgcCpf.length(), 8))
	                            : cgcCpf;
	                }
	            }),
	            "TGFPAR.CGC_CPF"
	    );

	    // =======================================================================
	    // CALCULATED FIELDS ENDEREÇO DE RECEBIMENTO
	    // =======================================================================
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("COD_END_RECEB", "Integer", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    // CODENDRECEB of 0 means the partner's own address fields are used. Any
	                    // other value switches to the ComplementoParc receiving-address paths.
	                    // Every *_RECEB field uses this same test, so one partner never mixes
	                    // parts of two addresses. Change the test in all of them together.
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asInt("Parceiro.CODEND");
	                    }
	                    return vo.asInt("Parceiro.ComplementoParc.CODENDRECEB");
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.CODENDRECEB caso contrário usa TGFPAR.CODEND"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("ENDERECO_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    // Unlike TIPO, NUMERO, CEP and COMPL, this branch returns the VO value
	                    // without getNullAsEmpty. The same holds for BAIRRO, CIDADE and UF.
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Endereco.NOMEEND");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
	                }
	            }),
	            "TSIEND.NOMEEND"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("TIPO_END_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        // Both branches pass through getNullAsEmpty, so a missing type
	                        // resolves to "".
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.Endereco.TIPO"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO"));
	                }
	            }),
	            "TSIEND.TIPO"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("NUMERO_END_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.NUMEND"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.NUMRECEB"));
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.NUMRECEB caso contrário usa TGFPAR.NUMEND"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("BAIRRO_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Bairro.NOMEBAI");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.BairroRecebimento.NOMEBAI");
	                }
	            }),
	            "TSIBAI.NOMEBAI"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CIDADE_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Cidade.NOMECID");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.NOMECID");
	                }
	            }),
	            "TSICID.NOMECID"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("UF_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Cidade.UnidadeFederativa.UF");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF");
	                }
	            }),
	            "TSIUFS.UF"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CEP_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.CEPRECEB"));
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.CEPRECEB caso contrário usa TGFPAR.CEP"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("COMPLRECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.COMPLEMENTO"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.COMPLRECEB"));
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.COMPLRECEB caso contrário usa TGFPAR.COMPLEMENTO"
	    );

	    // Campos Integer
	    regInfoFinanceiro.addIntegerFields("NUMERO_NOTA");
	    // Both the alias NUMERO_NOTA and the column name NUMNOTA are listed as integer fields.
	    regInfoFinanceiro.addIntegerFields("NUMNOTA");
	    regInfoFinanceiro.addIntegerFields("CODCTABCOINT");

	    // Set after all fields are registered, on both registries.
	    regInfoContaBancaria.setUseStringNullAsEmpty(true);
	    regInfoFinanceiro.setUseStringNullAsEmpty(true);

	    // ---------------------------------------------------------------------
	    // AVALIADOR
	    // ---------------------------------------------------------------------
	    avaliador = new AvaliadorFormula();
	    // The DAOs are fetched only after both registries are complete, and are passed with them
	    // to registryType below.
	    contaBancariaDAO = dwfEntityFacade.getDAOInstance("ContaBancaria");
	    viewFinanceiroDAO = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");

	    // These two type names are the keys the registries are registered under in the evaluator.
	    // The detail type reads through the ViewFinanceiroEDI DAO; the general type reads through
	    // the ContaBancaria DAO.
	    avaliador.registryType("Dados_Detalhe", viewFinanceiroDAO, regInfoFinanceiro);
	    avaliador.registryType("Dados_Gerais", contaBancariaDAO, regInfoContaBancaria);

	    // Function registration happens after both types are registered, on the same evaluator
	    // instance.
	    avaliador.registryAllStaticFunctions();
	    avaliador.registryAllInstanceFunctions();

	    avaliador.setUseEqualsResolver(true);
	}

}

package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Builds the formula context of this helper. Two RegistryInfo maps of field names are filled: one
 * for the bank account (ContaBancaria) and one for each row of ViewFinanceiroEDI. Both are then
 * registered in an AvaliadorFormula.
 */
public class GeracaoRemessaHelper {
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private AvaliadorFormula avaliador;
    private EntityDAO contaBancariaDAO;
    private EntityDAO viewFinanceiroDAO;
    private ProcessorUtils.RegistryInfo regInfoContaBancaria;
    private ProcessorUtils.RegistryInfo regInfoFinanceiro;

    /**
     * One instance of each format is shared by every date resolver of this helper.
     * SimpleDateFormat keeps mutable state while formatting, so the resolvers of one helper must
     * not format on several threads at once.
     */
    SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
    SimpleDateFormat sdfddMMyy = new SimpleDateFormat("ddMMyy");

    /**
     * Fills both registries completely and only then creates the evaluator and registers them. A
     * second call replaces both registries, both DAOs and the evaluator with new ones. Errors
     * while reading additional fields are swallowed, but errors from getDAOInstance or
     * registryType propagate to the caller.
     */
    private void inicializaContextoFormula() throws Exception {
        regInfoContaBancaria = new ProcessorUtils.RegistryInfo();
        // Each alias gives three names for one value: the field path on the VO, a longer alias,
        // and the table and column it comes from.
        regInfoContaBancaria.addFieldAlias("INSTRUCAOI","INSTRUCAO_1","TSICTA.INSTRUCAOI");
        regInfoContaBancaria.addFieldAlias("INSTRUCAOII","INSTRUCAO_2","TSICTA.INSTRUCAOII");
        regInfoContaBancaria.addFieldAlias("CODEMP","EMPRESA","TSICTA.CODEMP");
        regInfoContaBancaria.addFieldAlias("DIASPROT","DIAS_PROTESTO","TSICTA.DIASPROT");
        regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE","AGENCIA","TSIAGE.NOMEAGE");
        regInfoContaBancaria.addFieldAlias("Empresa.NOMEFANTASIA","NOMEFANTASIA_EMPRESA","TSIEMP.NOMEFANTASIA");
        regInfoContaBancaria.addFieldAlias("Empresa.RAZAOSOCIAL","RAZAOSOCIAL_EMPRESA","TSIEMP.RAZAOSOCIAL");
        regInfoContaBancaria.addFieldAlias("Banco.NOMEBCO","NOME_BANCO","TSIBCO.NOMEBCO");

        // Each dotted path above reaches a joined table, so each is also listed here with its
        // column. The plain TSICTA columns are not listed.
        regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE","TSIAGE.NOMEAGE");
        regInfoContaBancaria.addReferenceField("Empresa.NOMEFANTASIA","TSIEMP.NOMEFANTASIA");
        regInfoContaBancaria.addReferenceField("Empresa.RAZAOSOCIAL","TSIEMP.RAZAOSOCIAL");
        regInfoContaBancaria.addReferenceField("Banco.NOMEBCO","TSIBCO.NOMEBCO");

        regInfoContaBancaria.addIntegerFields("CONVENIO");
        regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CODIGO_AGENCIA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            // Reads the path AgenciaBancaria.CODAGE directly. This path has no
                            // alias of its own, and its column appears only as the last argument.
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
                                // Drops the last character, which DIGITO_AGENCIA returns on its
                                // own: "12345" gives "1234" here and "5" there. Math.max keeps the
                                // end index at 0, so an empty or null code yields "" instead of an
                                // exception. A one-character code also yields "" here.
                                return strCodAge.substring(0,  Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TSIAGE.CODAGE");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_AGENCIA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
                                // The start index is length - 1, clamped to 0. An empty code
                                // returns "", and a one-character code comes back whole as the
                                // digit.
                                return strCodAge.substring( Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TSIAGE.CODAGE");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CONTA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // Account number without its final check character: "123456" gives
                                // "12345" here and "6" in DIGITO_CONTA. An empty or null CODCTABCO
                                // gives "" for both.
                                String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
                                return strCodctabco.substring(0,  Math.max(strCodctabco.length() - 1, 0));
                            }
                        }), "TSICTA.CODCTABCO");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_CONTA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
                                return strCodctabco.substring( Math.max(strCodctabco.length() - 1, 0));
                            }
                        }), "TSICTA.CODCTABCO");

        // Starts empty. The additional TGFPAR and TGFFIN fields go in first, then the fixed ones.
        regInfoFinanceiro = new ProcessorUtils.RegistryInfo();

        try {
            // Partner fields flagged as additional are registered at run time, so the registry
            // depends on the Campo table when this runs. A field named X gets the path Parceiro.X,
            // the alias PARX and the column TGFPAR.X.
            Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFPAR'"));
            Iterator ite = camposAdicionaisParceiro.iterator();
            DynamicVO campoVO;
            while (ite.hasNext()) {
                campoVO = (DynamicVO) ite.next();
                regInfoFinanceiro.addFieldAlias("Parceiro." + campoVO.asString("NOMECAMPO"), "PAR" + campoVO.asString("NOMECAMPO"),"TGFPAR." + campoVO.asString("NOMECAMPO"));
                regInfoFinanceiro.addReferenceField("Parceiro." + campoVO.asString("NOMECAMPO"), "TGFPAR." + campoVO.asString("NOMECAMPO"));
            }
        }catch (Exception e){
            // A failed lookup is only printed. The method goes on without these additional fields,
            // and the TGFFIN lookup below still runs because it has its own try.
            e.printStackTrace();
        }

        try {
            // Same pattern for the additional fields of TGFFIN. A field named X gets the path
            // Financeiro.X, the alias FINX and the column TGFFIN.X.
            Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFFIN'"));
            Iterator ite = camposAdicionaisParceiro.iterator();
            DynamicVO campoVO;
            while (ite.hasNext()) {
                campoVO = (DynamicVO) ite.next();
                regInfoFinanceiro.addFieldAlias("Financeiro." + campoVO.asString("NOMECAMPO"), "FIN" + campoVO.asString("NOMECAMPO"),"TGFFIN." + campoVO.asString("NOMECAMPO"));
                regInfoFinanceiro.addReferenceField("Financeiro." + campoVO.asString("NOMECAMPO"), "TGFFIN." + campoVO.asString("NOMECAMPO"));
            }
        }catch (Exception e){
            // A failure here is also only printed, so the fixed aliases that follow are registered
            // either way.
            e.printStackTrace();
        }

        // Fixed fields of the title view. Plain names are TGFFIN columns, except CAMPO, OCORRENCIA
        // and TIPO, which come from TGFRAF. Dotted names reach the company, partner and contact
        // tables.
        regInfoFinanceiro.addFieldAlias("CODPARC","CODIGO_PARCEIRO","TGFFIN.CODPARC");
        regInfoFinanceiro.addFieldAlias("NUFIN","NUMERO_UNICO_FINANCEIRO","TGFFIN.NUFIN");
        regInfoFinanceiro.addFieldAlias("CODEMP","COD_EMPRESA","TGFFIN.CODEMP");
        regInfoFinanceiro.addFieldAlias("NUMDUPL","NUMERO_DUPLICATA","TGFFIN.NUMDUPL");
        regInfoFinanceiro.addFieldAlias("DESDOBDUPL","DESDOBRAMENTO_DUPLICATA","TGFFIN.DESDOBDUPL");
        regInfoFinanceiro.addFieldAlias("NUMNOTA","NUMERO_NOTA","TGFFIN.NUMNOTA");
        regInfoFinanceiro.addFieldAlias("DESDOBRAMENTO","DESDOBRAMENTO_NOTA","TGFFIN.DESDOBRAMENTO");
        regInfoFinanceiro.addFieldAlias("SERIENOTA","SERIE_NOTA","TGFFIN.SERIENOTA");
        regInfoFinanceiro.addFieldAlias("VLRDESDOB","VALOR_TITULO","TGFFIN.VLRDESDOB");
        regInfoFinanceiro.addFieldAlias("VLRBAIXA","VALOR_BAIXA","TGFFIN.VLRBAIXA");
        regInfoFinanceiro.addFieldAlias("DTNEG","DATA_NEGOCIACAO","TGFFIN.DTNEG");
        regInfoFinanceiro.addFieldAlias("DHMOV","DATA_MOVIMENTO","TGFFIN.DHMOV");
        regInfoFinanceiro.addFieldAlias("DTVENC","DATA_VENCIMENTO","TGFFIN.DTVENC");
        regInfoFinanceiro.addFieldAlias("CODTIPOPER","CODIGO_TOP","TGFFIN.CODTIPOPER");
        regInfoFinanceiro.addFieldAlias("CODVEND","CODIGO_VENDEDOR","TGFFIN.CODVEND");
        regInfoFinanceiro.addFieldAlias("CODBCO","CODIGO_BANCO","TGFFIN.CODBCO");
        regInfoFinanceiro.addFieldAlias("VLRJURO","VALOR_JURO","TGFFIN.VLRJURO");
        regInfoFinanceiro.addFieldAlias("VLRVENDOR","VALOR_VENDOR","TGFFIN.VLRVENDOR");
        regInfoFinanceiro.addFieldAlias("VLRDESC","VALOR_DESCONTO","TGFFIN.VLRDESC");
        regInfoFinanceiro.addFieldAlias("VLRMULTA","VALOR_MULTA","TGFFIN.VLRMULTA");
        regInfoFinanceiro.addFieldAlias("TIPMULTA","TIPO_MULTA","TGFFIN.TIPMULTA");
        regInfoFinanceiro.addFieldAlias("TIPJURO","TIPO_JURO","TGFFIN.TIPJURO");
        regInfoFinanceiro.addFieldAlias("RECDESP","REC_DESP","TGFFIN.RECDESP");
        regInfoFinanceiro.addFieldAlias("NUMREMESSA","NUMERO_REMESSA","TGFFIN.NUMREMESSA");
        regInfoFinanceiro.addFieldAlias("VLRLIQUIDO","VALOR_LIQUIDO","TGFFIN.VLRLIQUIDO");
        regInfoFinanceiro.addFieldAlias("VLRIRF","VALOR_IRF","TGFFIN.VLRIRF");
        regInfoFinanceiro.addFieldAlias("VLRINSS","VALOR_INSS","TGFFIN.VLRINSS");
        regInfoFinanceiro.addFieldAlias("VLRISS","VALOR_ISS","TGFFIN.VLRISS");
        regInfoFinanceiro.addFieldAlias("ISSRETIDO","ISS_RETIDO","TGFFIN.ISSRETIDO");
        regInfoFinanceiro.addFieldAlias("VLRCHEQUE","VALOR_CHEQUE","TGFFIN.VLRCHEQUE");
        regInfoFinanceiro.addFieldAlias("VLRMULTANEGOC","VALOR_MULTA_NEGOCIADA","TGFFIN.VLRMULTANEGOC");
        regInfoFinanceiro.addFieldAlias("VLRJUROEMBUT","VALOR_JURO_EMBUTIDO","TGFFIN.VLRJUROEMBUT");
        regInfoFinanceiro.addFieldAlias("VLRMULTAEMBUT","VALOR_MULTA_EMBUTIDA","TGFFIN.VLRMULTAEMBUT");
        regInfoFinanceiro.addFieldAlias("VLRJURONEGOC","VALOR_JURO_NEGOCIADO","TGFFIN.VLRJURONEGOC");
        regInfoFinanceiro.addFieldAlias("VLRMULTALIB","VALOR_MULTALIB_LIBERADA","TGFFIN.VLRMULTALIB");
        regInfoFinanceiro.addFieldAlias("VLRJUROLIB","VALOR_JURO_LIBERADO","TGFFIN.VLRJUROLIB");
        regInfoFinanceiro.addFieldAlias("DESPCART","DESPESA_CARTORIO","TGFFIN.DESPCART");
        regInfoFinanceiro.addFieldAlias("CARTAODESC","TAXA_ADMINISTRADORA","TGFFIN.CARTAODESC");
        regInfoFinanceiro.addFieldAlias("ABATIMENTO","VALOR_ABATIMENTO","TGFFIN.ABATIMENTO");
        regInfoFinanceiro.addFieldAlias("ABATIMENTOCAN","VALOR_CANCELAMENTO_ABATIMENTO","TGFFIN.ABATIMENTOCAN");
        regInfoFinanceiro.addFieldAlias("CAMPO","NOME_CAMPO_BD","TGFRAF.CAMPO");
        regInfoFinanceiro.addFieldAlias("OCORRENCIA","OCORRENCIA","TGFRAF.OCORRENCIA");
        regInfoFinanceiro.addFieldAlias("TIPO","TIPO_OCORRENCIA","TGFRAF.TIPO");
        regInfoFinanceiro.addFieldAlias("Parceiro.TIPPESSOA","TIPO_DE_PESSOA","TGFPAR.TIPPESSOA");
        regInfoFinanceiro.addFieldAlias("Empresa.RAZAOSOCIAL","RAZAO_SOCIAL","TSIEMP.RAZAOSOCIAL");
        regInfoFinanceiro.addFieldAlias("Empresa.CGC","CGC_EMPRESA","TSIEMP.CGC");
        regInfoFinanceiro.addFieldAlias("Empresa.INSCESTAD","INSC_ESTADUAL_EMPRESA","TSIEMP.INSCESTAD");
        regInfoFinanceiro.addFieldAlias("Empresa.Endereco.NOMEEND","ENDERECO_EMPRESA","TSIEND.NOMEEND");
        regInfoFinanceiro.addFieldAlias("Empresa.NUMEND","NUMERO_END_EMPRESA","TSIEMP.NUMEND");
        regInfoFinanceiro.addFieldAlias("Empresa.COMPLEMENTO","COMPLEMENTO_END_EMPRESA","TSIEMP.COMPLEMENTO");
        regInfoFinanceiro.addFieldAlias("Empresa.Bairro.NOMEBAI","BAIRRO_EMPRESA","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addFieldAlias("Empresa.Cidade.NOMECID","CIDADE_EMPRESA","TSICID.NOMECID");
        regInfoFinanceiro.addFieldAlias("Empresa.Cidade.UnidadeFederativa.UF","UF_EMPRESA","TSIUFS.UF");
        regInfoFinanceiro.addFieldAlias("Empresa.CEP","CEP_EMPRESA","TSIEMP.CEP");
        regInfoFinanceiro.addFieldAlias("Parceiro.NOMEPARC","NOME_PARCEIRO","TGFPAR.NOMEPARC");
        regInfoFinanceiro.addFieldAlias("Parceiro.RAZAOSOCIAL","RAZAOSOCIAL_PARCEIRO","TGFPAR.RAZAOSOCIAL");
        regInfoFinanceiro.addFieldAlias("Parceiro.CONTACESSO","CONTACESSO_PARCEIRO","TGFPAR.CONTACESSO");
        regInfoFinanceiro.addFieldAlias("Parceiro.TELEFONE","TELEFONE_PARCEIRO","TGFPAR.TELEFONE");
        regInfoFinanceiro.addFieldAlias("Parceiro.CEP","CEP_PARCEIRO","TGFPAR.CEP");
        regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.NOMEEND","ENDERECO_PARCEIRO","TSIEND.NOMEEND");
        regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.TIPO","TIPO_ENDERECO","TSIEND.TIPO");
        regInfoFinanceiro.addFieldAlias("Parceiro.CODEND","COD_ENDERECO","TGFPAR.CODEND");
        regInfoFinanceiro.addFieldAlias("Parceiro.NUMEND","NUMERO_END_PARCEIRO","TGFPAR.NUMEND");
        regInfoFinanceiro.addFieldAlias("Parceiro.COMPLEMENTO","COMPLEMENTO","TGFPAR.COMPLEMENTO");
        regInfoFinanceiro.addFieldAlias("Parceiro.Bairro.NOMEBAI","BAIRRO_PARCEIRO","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.NOMECID","CIDADE_PARCEIRO","TSICID.NOMECID");
        regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.UnidadeFederativa.UF","UF_PARCEIRO","TSIUFS.UF");
        regInfoFinanceiro.addFieldAlias("Parceiro.CGC_CPF","CGC_CPF_PARCEIRO","TGFPAR.CGC_CPF");
        regInfoFinanceiro.addFieldAlias("Parceiro.IDENTINSCESTAD","IDENTIFICACAO_PARCEIRO","TGFPAR.IDENTINSCESTAD");
        regInfoFinanceiro.addFieldAlias("Parceiro.CODAGE","CODAGE","TGFPAR.CODAGE");
        regInfoFinanceiro.addFieldAlias("Parceiro.CODBCO","BANCO_PARCEIRO","TGFPAR.CODBCO");
        regInfoFinanceiro.addFieldAlias("Parceiro.NOMEAGE","AGENCIA_PARCEIRO","TGFPAR.NOMEAGE");
        regInfoFinanceiro.addFieldAlias("Parceiro.FAX","FAX_PARCEIRO","TGFPAR.FAX");
        regInfoFinanceiro.addFieldAlias("Parceiro.EMAIL","EMAIL_PARCEIRO","TGFPAR.EMAIL");
        regInfoFinanceiro.addFieldAlias("Parceiro.DTCAD","DTCAD_PARCEIRO","TGFPAR.DTCAD");
        regInfoFinanceiro.addFieldAlias("Contato.APELIDO","APELIDOCONTATO","TGFCTT.APELIDO");
        regInfoFinanceiro.addFieldAlias("Contato.TELEFONE","TEL_CONTATO","TGFCTT.TELEFONE");
        regInfoFinanceiro.addFieldAlias("Contato.RAMAL","RAMAL_CONTATO","TGFCTT.RAMAL");
        regInfoFinanceiro.addFieldAlias("Contato.FAX","FAX_CONTATO","TGFCTT.FAX");
        regInfoFinanceiro.addFieldAlias("Contato.CELULAR","CELULAR_CONTATO","TGFCTT.CELULAR");
        regInfoFinanceiro.addFieldAlias("Contato.TELRESID","TEL_RESID_CONTATO","TGFCTT.TELRESID");
        regInfoFinanceiro.addFieldAlias("Contato.Endereco.TIPO","TIPO_END_CONTATO","TSIEND.TIPO");
        regInfoFinanceiro.addFieldAlias("Contato.Endereco.NOMEEND","NOME_END_CONTATO","TSIEND.NOMEEND");
        regInfoFinanceiro.addFieldAlias("Contato.NUMEND","NUMERO_END_CONTATO","TGFCTT.NUMEND");
        regInfoFinanceiro.addFieldAlias("Contato.COMPLEMENTO","COMPL_END_CONTATO","TGFCTT.COMPLEMENTO");
        regInfoFinanceiro.addFieldAlias("Contato.Bairro.NOMEBAI","BAIRRO_CONTATO","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addFieldAlias("Contato.Cidade.NOMECID","CIDADE_CONTATO","TSICID.NOMECID");
        regInfoFinanceiro.addFieldAlias("Contato.Cidade.UnidadeFederativa.UF","UF_CONTATO","TSIUFS.UF");
        regInfoFinanceiro.addFieldAlias("Contato.CEP","CEP_CONTATO","TGFCTT.CEP");
        regInfoFinanceiro.addFieldAlias("Contato.CNPJ","CNPJ_CONTATO","TGFCTT.CNPJ");
        regInfoFinanceiro.addFieldAlias("Contato.CPF","CPF_CONTATO","TGFCTT.CPF");
        regInfoFinanceiro.addFieldAlias("Parceiro.AGRUPAR","AGRUPAR","TGFPAR.AGRUPAR");
        regInfoFinanceiro.addFieldAlias("Contato.NOMECONTATO","NOMECONTATO","TGFCTT.NOMECONTATO");

        // Every dotted alias above is repeated here with a column. The plain TGFFIN and TGFRAF
        // names get no reference field.
        regInfoFinanceiro.addReferenceField("Parceiro.TIPPESSOA","TGFPAR.TIPPESSOA");
        regInfoFinanceiro.addReferenceField("Empresa.RAZAOSOCIAL","TSIEMP.RAZAOSOCIAL");
        regInfoFinanceiro.addReferenceField("Empresa.CGC","TSIEMP.CGC");
        regInfoFinanceiro.addReferenceField("Empresa.INSCESTAD","TSIEMP.INSCESTAD");
        regInfoFinanceiro.addReferenceField("Empresa.Endereco.NOMEEND","TSIEND.NOMEEND");
        regInfoFinanceiro.addReferenceField("Empresa.NUMEND","TSIEMP.NUMEND");
        regInfoFinanceiro.addReferenceField("Empresa.COMPLEMENTO","TSIEMP.COMPLEMENTO");
        regInfoFinanceiro.addReferenceField("Empresa.Bairro.NOMEBAI","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addReferenceField("Empresa.Cidade.NOMECID","TSICID.NOMECID");
        regInfoFinanceiro.addReferenceField("Empresa.Cidade.UnidadeFederativa.UF","TSIUFS.UF");
        regInfoFinanceiro.addReferenceField("Empresa.CEP","TSIEMP.CEP");
        regInfoFinanceiro.addReferenceField("Parceiro.NOMEPARC","TGFPAR.NOMEPARC");
        regInfoFinanceiro.addReferenceField("Parceiro.RAZAOSOCIAL","TGFPAR.RAZAOSOCIAL");
        regInfoFinanceiro.addReferenceField("Parceiro.CONTACESSO","TGFPAR.CONTACESSO");
        regInfoFinanceiro.addReferenceField("Parceiro.TELEFONE","TGFPAR.TELEFONE");
        regInfoFinanceiro.addReferenceField("Parceiro.CEP","TGFPAR.CEP");
        regInfoFinanceiro.addReferenceField("Parceiro.Endereco.NOMEEND","TSIEND.NOMEEND");
        regInfoFinanceiro.addReferenceField("Parceiro.Endereco.TIPO","TSIEND.TIPO");
        regInfoFinanceiro.addReferenceField("Parceiro.CODEND","TGFPAR.CODEND");
        regInfoFinanceiro.addReferenceField("Parceiro.NUMEND","TGFPAR.NUMEND");
        regInfoFinanceiro.addReferenceField("Parceiro.COMPLEMENTO","TGFPAR.COMPLEMENTO");
        regInfoFinanceiro.addReferenceField("Parceiro.Bairro.NOMEBAI","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addReferenceField("Parceiro.Cidade.NOMECID","TSICID.NOMECID");
        regInfoFinanceiro.addReferenceField("Parceiro.Cidade.UnidadeFederativa.UF","TSIUFS.UF");
        regInfoFinanceiro.addReferenceField("Parceiro.CGC_CPF","TGFPAR.CGC_CPF");
        regInfoFinanceiro.addReferenceField("Parceiro.IDENTINSCESTAD","TGFPAR.IDENTINSCESTAD");
        regInfoFinanceiro.addReferenceField("Parceiro.CODAGE","TGFPAR.CODAGE");
        regInfoFinanceiro.addReferenceField("Parceiro.CODBCO","TGFPAR.CODBCO");
        regInfoFinanceiro.addReferenceField("Parceiro.NOMEAGE","TGFPAR.NOMEAGE");
        regInfoFinanceiro.addReferenceField("Parceiro.FAX","TGFPAR.FAX");
        regInfoFinanceiro.addReferenceField("Parceiro.EMAIL","TGFPAR.EMAIL");
        regInfoFinanceiro.addReferenceField("Parceiro.DTCAD","TGFPAR.DTCAD");
        regInfoFinanceiro.addReferenceField("Contato.APELIDO","TGFCTT.APELIDO");
        regInfoFinanceiro.addReferenceField("Contato.TELEFONE","TGFCTT.TELEFONE");
        regInfoFinanceiro.addReferenceField("Contato.RAMAL","TGFCTT.RAMAL");
        regInfoFinanceiro.addReferenceField("Contato.FAX","TGFCTT.FAX");
        regInfoFinanceiro.addReferenceField("Contato.CELULAR","TGFCTT.CELULAR");
        regInfoFinanceiro.addReferenceField("Contato.TELRESID","TGFCTT.TELRESID");
        regInfoFinanceiro.addReferenceField("Contato.Endereco.TIPO","TSIEND.TIPO");
        regInfoFinanceiro.addReferenceField("Contato.Endereco.NOMEEND","TSIEND.NOMEEND");
        regInfoFinanceiro.addReferenceField("Contato.NUMEND","TGFCTT.NUMEND");
        regInfoFinanceiro.addReferenceField("Contato.COMPLEMENTO","TGFCTT.COMPLEMENTO");
        regInfoFinanceiro.addReferenceField("Contato.Bairro.NOMEBAI","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addReferenceField("Contato.Cidade.NOMECID","TSICID.NOMECID");
        regInfoFinanceiro.addReferenceField("Contato.Cidade.UnidadeFederativa.UF","TSIUFS.UF");
        regInfoFinanceiro.addReferenceField("Contato.CEP","TGFCTT.CEP");
        regInfoFinanceiro.addReferenceField("Contato.CNPJ","TGFCTT.CNPJ");
        regInfoFinanceiro.addReferenceField("Contato.CPF","TGFCTT.CPF");
        regInfoFinanceiro.addReferenceField("Parceiro.AGRUPAR","TGFPAR.AGRUPAR");
        regInfoFinanceiro.addReferenceField("Contato.NOMECONTATO","TGFPAR.NOMECONTATO");


        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "TAMANHO_CGC_CPF",
                        "Integer",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // Length of the raw document value, or 0 when it is null. An
                                // 11-character value gives 11 and a 14-character one gives 14.
                                // Nothing is stripped first, so any punctuation stored in CGC_CPF
                                // is counted too.
                                return  StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF")).length();
                            }
                        }), "TGFPAR.CGC_CPF");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "COD_AGENCIA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
                                // Same split as CODIGO_AGENCIA and DIGITO_AGENCIA, applied to the
                                // partner's CODAGE.
                                return strCodAge.substring(0,  Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TGFPAR.CODAGE");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_AGENCIA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
                                return strCodAge.substring( Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TGFPAR.CODAGE");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CONTA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // Same split as CONTA and DIGITO_CONTA, applied to the partner's
                                // CODCTABCO.
                                String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
                                return strCodCtaBco.substring(0,  Math.max(strCodCtaBco.length() - 1, 0));
                            }
                        }), "TGFPAR.CODCTABCO");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_CONTA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
                                return strCodCtaBco.substring( Math.max(strCodCtaBco.length() - 1, 0));
                            }
                        }), "TGFPAR.CODCTABCO");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CEP_PARCEIRO_SEMCOMP",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
                                // Takes the first five characters of the postal code, and
                                // CEP_PARCEIRO_COMP takes the rest: "01310100" splits into "01310"
                                // and "100". Math.min lets a shorter or empty value come back
                                // whole instead of throwing.
                                return strCep.substring(0, Math.min(strCep.length(),5));
                            }
                        }), "TGFPAR.CEP");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CEP_PARCEIRO_COMP",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
                                // Starts where CEP_PARCEIRO_SEMCOMP stops, so for values of five
                                // characters or fewer this is "". The two halves always join back
                                // into the stored value.
                                return strCep.substring(Math.min(strCep.length(),5), strCep.length());
                            }
                        }), "TGFPAR.CEP");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "NOSSO_NUMERO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // Everything but the last character, which DIGITO_NOSSO_NUMERO
                                // returns. "0001234567" gives "000123456" here and "7" there. An
                                // empty or null NOSSONUM gives "" for both.
                                String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
                                return strNossoNum.substring(0,  Math.max(strNossoNum.length() - 1, 0));
                            }
                        }), "TGFFIN.NOSSONUM");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_NOSSO_NUMERO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
                                return strNossoNum.substring(Math.max(strNossoNum.length() - 1, 0));
                            }
                        }), "TGFFIN.NOSSONUM");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_NEGOCIACAO_PADRAO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtNeg = vo.asTimestamp("DTNEG");
                                // A null date gives "" and never reaches format. The pattern
                                // produces eight digits with no separators: two for the day, two
                                // for the month and four for the year.
                                return dtNeg == null ? "" : sdfddMMyyyy.format(dtNeg);
                            }
                        }), "TGFFIN.DTNEG");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_MOVIMENTO_PADRAO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dhMov = vo.asTimestamp("DHMOV");
                                return dhMov == null ? "" : sdfddMMyyyy.format(dhMov);
                            }
                        }), "TGFFIN.DHMOV");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_VENCIMENTO_PADRAO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtVenc = vo.asTimestamp("DTVENC");
                                return dtVenc == null ? "" : sdfddMMyyyy.format(dtVenc);
                            }
                        }), "TGFFIN.DTVENC");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_NEGOCIACAO_DDMMAA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtNeg = vo.asTimestamp("DTNEG");
                                // Same as DATA_NEGOCIACAO_PADRAO but with a two-digit year, six
                                // characters in all.
                                return dtNeg == null ? "" : sdfddMMyy.format(dtNeg);
                            }
                        }), "TGFFIN.DTNEG");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_MOVIMENTO_DDMMAA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dhMov = vo.asTimestamp("DHMOV");
                                return dhMov == null ? "" : sdfddMMyy.format(dhMov);
                            }
                        }), "TGFFIN.DHMOV");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_VENCIMENTO_DDMMAA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtVenc = vo.asTimestamp("DTVENC");
                                return dtVenc == null ? "" : sdfddMMyy.format(dtVenc);
                            }
                        }), "TGFFIN.DTVENC");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "RAIZCGCCPF",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String cgcCpf = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF"));
                                // The value is cut to its first 8 characters only when TIPPESSOA
                                // is exactly "J": "12345678000190" gives "12345678". Any other
                                // type, null included, returns the whole value. Because of
                                // Math.min, a value shorter than 8 characters also comes back
                                // whole.
                                return "J".equals(vo.asString("Parceiro.TIPPESSOA")) ? cgcCpf.substring(0, Math.min(cgcCpf.length(),8)) : cgcCpf;
                            }
                        }), "TGFPAR.CGC_CPF");

        // In most calculated fields the last argument names one source column. Here, and in a few
        // fields below, it is a sentence instead, because the value comes from either of two
        // tables depending on CODENDRECEB.
        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "COD_END_RECEB",
                        "Integer",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // Every *_RECEB resolver below makes this same test on
                                // CODENDRECEB. A value of 0 takes the partner's own address
                                // fields, and any other value takes the receiving-address fields
                                // of ComplementoParc. Keep all these tests identical, or one
                                // record could combine street, district, city, state and postal
                                // code from two different addresses.
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asInt("Parceiro.CODEND");
                                }else{
                                    return vo.asInt("Parceiro.ComplementoParc.CODENDRECEB");
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.CODENDRECEB caso contrário usa TGFPAR.CODEND");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "ENDERECO_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Endereco.NOMEEND");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
                                }
                            }
                        }), "TSIEND.NOMEEND");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "TIPO_END_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.Endereco.TIPO"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO"));
                                }
                            }
                        }), "TSIEND.TIPO");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "NUMERO_END_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.NUMEND"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.NUMRECEB"));
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.NUMRECEB caso contrário usa TGFPAR.NUMEND");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "BAIRRO_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Bairro.NOMEBAI");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.BairroRecebimento.NOMEBAI");
                                }
                            }
                        }), "TSIBAI.NOMEBAI");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CIDADE_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Cidade.NOMECID");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.NOMECID");
                                }
                            }
                        }), "TSICID.NOMECID");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "UF_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Cidade.UnidadeFederativa.UF");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF");
                                }
                            }
                        }), "TSIUFS.UF");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CEP_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.CEPRECEB"));
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.CEPRECEB caso contrário usa TGFPAR.CEP");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "COMPLRECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.COMPLEMENTO"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.COMPLRECEB"));
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.COMPLRECEB caso contrário usa TGFPAR.COMPLEMENTO");

        // The note number is listed both under its alias and under its column name.
        regInfoFinanceiro.addIntegerFields("NUMERO_NOTA");
        regInfoFinanceiro.addIntegerFields("NUMNOTA");
        regInfoFinanceiro.addIntegerFields("CODCTABCOINT");
        // Set on both registries after every field has been added and before either is handed to
        // the evaluator.
        regInfoContaBancaria.setUseStringNullAsEmpty(true);
        regInfoFinanceiro.setUseStringNullAsEmpty(true);
        avaliador = new AvaliadorFormula();
        contaBancariaDAO = dwfEntityFacade.getDAOInstance("ContaBancaria");
        viewFinanceiroDAO = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");
        // The title view goes in with its registry under "Dados_Detalhe", and the bank account
        // with its registry under "Dados_Gerais". Changing these names changes how both types are
        // registered in the evaluator.
        avaliador.registryType("Dados_Detalhe", viewFinanceiroDAO, regInfoFinanceiro);
        avaliador.registryType("Dados_Gerais", contaBancariaDAO, regInfoContaBancaria);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();
        avaliador.setUseEqualsResolver(true);
    }

}

/*
 * Runs one scheduled bank remittance and stores the result. It reads the schedule record and
 * builds a filter expression with positional parameters over the financial view. It then hands
 * that filter to GeracaoRemessaHelper to generate the remittance file, writes a history row, and
 * copies the generated file into a folder under the repository base. executarAgendamento is the
 * entry point, and each private helper appends " AND ..." clauses to the same StringBuffer.
 * Because adicionarFiltroPeriodo also adds two values to the shared parameter list, the order of
 * "?" placeholders in the text must match the order in which values are added. The history row is
 * created before the file is copied, so a copy failure happens after the history already exists.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.jdom.Element;

/**
 * Runs one scheduled remittance: a single call to executarAgendamento does the whole run, and the
 * class keeps no per-run state in fields.
 */
public class GeracaoRemessaAgendada {
    /**
     * Prefix of the personalized-filter resource id; the schedule's CODIGO is appended to it, so
     * each schedule looks up its own saved filter.
     */
    private static final String RESOURCEID_FILTRO_VIEW_FINANCEIRO = "br.com.meldaria.mgefin.agendador.geracao.remessa.bancaria.filterViewFinanceiro";

    public void executarAgendamento(final EntityFacade dwfFacade, final JdbcWrapper jdbc, final PersistentLocalEntity agendamentoEntity) throws Exception {
        final DynamicVO agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();

        // The bank account serves twice: as the value bound to the first "?" in the criteria and
        // as the account set on the remittance parameters.
        final BigDecimal contaBancaria = agendamentoVO.asBigDecimal("CODCTABCOINT");
        final StringBuffer criteriaExp = new StringBuffer();
        final Collection criteriaParams = new ArrayList();

        //Montagem dos critérios para aceitar somente títulos em aberto, com vencimento, que não sejam
        //automáticos (RECDESP=0) e cuja empresa seja compatível com a da conta bancária exclusiva.
        criteriaExp.append(" this.DTVENC IS NOT NULL ");
        criteriaExp.append(" AND this.DHBAIXA IS NULL ");
        criteriaExp.append(" AND this.RECDESP <> 0 ");
        // When the subquery finds no exclusive account with this code, the fallback compares the
        // title's CODEMP with itself, so the company is not restricted.
        criteriaExp.append(" AND this.CODEMP = nullvalue((SELECT CTA.CODEMP FROM TSICTA CTA WHERE CTA.CODCTABCOINT = ? AND CTA.EXCLUSIVA = 'S'), this.CODEMP) ");
        criteriaParams.add(contaBancaria);

        //Verificação da permissão global para geração da remessa com provisão e da permissão específica do agendamento em questão
        boolean permiteProvisao = MGECoreParameter.getParameterAsBoolean("mgefin.permite.provisao.geracao.remessa") && agendamentoVO.asBoolean("PERMPROVISAO");
        if (!permiteProvisao) {
            criteriaExp.append(" AND this.PROVISAO = 'N' ");
        }

        //Verificação se todos os títulos deverão possuir o número da remessa em branco
        boolean tituloDeveTerNumRemVazio = agendamentoVO.asBoolean("TITNROREMVAZIO");
        if (tituloDeveTerNumRemVazio) {
            criteriaExp.append(" AND this.NUMREMESSA IS NULL ");
        }

        //Verificação se o nosso número deverá ser pré-cadastrado nos títulos
        boolean tituloDeveTerNossoNumPre = agendamentoVO.asBoolean("TITNOSSONUMPRE");
        if (tituloDeveTerNossoNumPre) {
            criteriaExp.append(" AND this.NOSSONUM IS NOT NULL ");
        }

        //Atribuindo ao critérios os possíveis filtros do tipo do título
        if ("R".equals(agendamentoVO.asString("TIPORECDESP"))) {
            criteriaExp.append(" AND this.RECDESP = 1 ");
        }
        else if ("D".equals(agendamentoVO.asString("TIPORECDESP"))) {
            criteriaExp.append(" AND this.RECDESP = -1 ");
        }
        else if ("A".equals(agendamentoVO.asString("TIPORECDESP"))) {
            criteriaExp.append(" AND this.RECDESP IN(-1,1) ");
        }

        // Call order matters for binding: the title filter adds no parameters, and the period
        // filter appends its two "?" after the account's, matching params order contaBancaria,
        // dtIni, dtFin.
        adicionarFiltroTitulo(criteriaExp, agendamentoVO);
        adicionarFiltroPeriodo(criteriaExp, criteriaParams, agendamentoVO);
        adicionarFiltroPersonalizado(dwfFacade, criteriaExp, agendamentoVO);

        // The compiled criteria run against the ViewFinanceiroEDI entity with the parameter values
        // in insertion order.
        final EntityDAO.CompiledCriteria criteria = dwfFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(criteriaExp.toString(), null, criteriaParams.toArray());

        final GeracaoRemessaHelper.RemessaParam param = new GeracaoRemessaHelper.RemessaParam();
        param.setAgendadorRemessa(true);
        param.setCodUsuLogado(AuthenticationInfo.getCurrent().getUserID());
        param.setContaBancaria(contaBancaria);

        param.setCodLayout(agendamentoVO.asBigDecimal("CODIGOLAYOUT"));
        // When USANOMELAY is "S", null is passed instead of the schedule's NOMEARQ.
        param.setNomeArquivoAgendador("S".equals(agendamentoVO.asString("USANOMELAY")) ? null : agendamentoVO.asString("NOMEARQ"));
        param.setAgruparPagamentos(agendamentoVO.asBoolean("AGRUPARTIT"));
        param.setGerarNossoNum(agendamentoVO.asBoolean("GERANOSSONUM"));
        param.setTipoTitulo(agendamentoVO.asBigDecimal("CODTIPTIT"));
        param.setGerarLinhaDigitavel(agendamentoVO.asBoolean("GERLINHADIG"));
        param.setRegistrarBancoConta(agendamentoVO.asBoolean("USABCOCONTA"));
        param.setCriteria(criteria);

        final GeracaoRemessaHelper.RemessaResult remessa = GeracaoRemessaHelper.gerarArquivoRemessa(jdbc, param);

        // The history is recorded with the file name returned by the helper before the file is
        // copied to its destination.
        gravarHistoricoRemessa(dwfFacade, remessa, agendamentoVO.asBigDecimal("CODIGO"), remessa.getNomeArquivo());

        // An empty or null DIRDESTINO falls back to "remessaEDI"; either value is resolved
        // relative to the repository base folder in criarArquivoRemessa.
        String diretorioDestino = StringUtils.isEmpty(agendamentoVO.asString("DIRDESTINO")) ? "remessaEDI" : agendamentoVO.asString("DIRDESTINO");
        criarArquivoRemessa(diretorioDestino, remessa.getNomeArquivo(), remessa.getArquivoGerado());
    }

    /**
     * Appends a date window on DTNEG, or on DTVENC when TIPOPERIODO is "V", running from now minus
     * DIASPERINI days to now plus DIASPERFIM days. For example, with DIASPERINI=5 and DIASPERFIM=2
     * on the 10th, titles dated from the 5th to the 12th inclusive match, since both ends pass
     * through onlydate. Null day counts count as zero, which gives today only.
     */
    private void adicionarFiltroPeriodo(StringBuffer criteriaExp, final Collection params, final DynamicVO agendamentoVO) throws Exception {
        String periodo = "this.DTNEG";
        if ("V".equals(agendamentoVO.asString("TIPOPERIODO"))) {
            periodo = "this.DTVENC";
        }

        Timestamp dtBase = TimeUtils.getNow();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dtBase.getTime());
        // negate() turns DIASPERINI into a backward shift; a negative value would therefore move
        // the start forward. intValue drops any fraction.
        c.add(Calendar.DATE, agendamentoVO.asBigDecimalOrZero("DIASPERINI").negate().intValue());
        final Timestamp dtIni = new Timestamp(c.getTimeInMillis());

        // The calendar is reset to the same base instant so that the end date is not offset by the
        // start shift.
        c.setTimeInMillis(dtBase.getTime());
        c.add(Calendar.DATE, agendamentoVO.asBigDecimalOrZero("DIASPERFIM").intValue());
        final Timestamp dtFin = new Timestamp(c.getTimeInMillis());

        criteriaExp.append(" AND (").append(periodo).append(" >= onlydate(?)");
        criteriaExp.append(" AND ").append(periodo).append(" <= onlydate(?)) ");

        params.add(dtIni);
        params.add(dtFin);
    }

    /**
     * FILTROTIT holds JSON as a char array with optional EMPRESALIST, TIPOTITULOLIST and CONTALIST
     * arrays. Each array's "data" values become an IN clause on CODEMP, CODTIPTIT or CODCTABCOINT.
     * These values are written into the expression text and are not bound parameters, so params is
     * untouched.
     */
    private void adicionarFiltroTitulo(StringBuffer criteriaExp, final DynamicVO agendamentoVO) throws Exception {
        if (agendamentoVO.getProperty("FILTROTIT") != null) {
            String filtros = new String(new String((char[]) agendamentoVO.getProperty("FILTROTIT")));
            // A null, empty or unparseable-to-null filter leaves the criteria unchanged.
            if (StringUtils.getEmptyAsNull(filtros) != null) {
                final JsonObject json = JsonUtils.convertStringToJsonObject(filtros);
                if (json != null) {
                    Collection<BigDecimal> empresaList = JsonUtils.getChildrenAsBigDecimalCollection(json.getAsJsonArray("EMPRESALIST"), "data");
                    if (!empresaList.isEmpty()) {
                        criteriaExp.append(" AND ").append(SQLUtils.buildINClauseByValues("this.CODEMP", empresaList));
                    }

                    Collection<BigDecimal> tipoTituloList = JsonUtils.getChildrenAsBigDecimalCollection(json.getAsJsonArray("TIPOTITULOLIST"), "data");
                    if (!tipoTituloList.isEmpty()) {
                        criteriaExp.append(" AND ").append(SQLUtils.buildINClauseByValues("this.CODTIPTIT", tipoTituloList));
                    }

                    Collection<BigDecimal> contaList = JsonUtils.getChildrenAsBigDecimalCollection(json.getAsJsonArray("CONTALIST"), "data");
                    if (!contaList.isEmpty()) {
                        criteriaExp.append(" AND ").append(SQLUtils.buildINClauseByValues("this.CODCTABCOINT", contaList));
                    }
                }
            }
        }
    }

    /**
     * Adds the expression of the personalized filter selected for this schedule, if one exists.
     */
    private void adicionarFiltroPersonalizado(EntityFacade dwfFacade, StringBuffer criteriaExp, final DynamicVO agendamentoVO) throws Exception {
        Element filtrosSelecionados = PersonalizedFilterUtil.getSelectedsFilter(dwfFacade, RESOURCEID_FILTRO_VIEW_FINANCEIRO + "." + agendamentoVO.asBigDecimal("CODIGO"), BigDecimal.ZERO);
        if (filtrosSelecionados != null) {
            Element parametersElement = filtrosSelecionados.getChild("parameters");
            Collection<?> parameters = ParameterUtils.processParameters(parametersElement);
            // Any variable parameter in the saved filter aborts the run with CORE_E03387, because
            // nothing here supplies values for it.
            if (!parameters.isEmpty()) {
                //Não é permitido utilizar parâmetros variáveis no caso do agendador de remessa
                throw SKError.registry(TSLevel.ERROR, "CORE_E03387", new Exception("Erro ao processar filtro personalizado do Agendamento de Remessa Bancária. Não é permitido utilizar parâmetros variáveis."));
            }

            Element expressionElement = filtrosSelecionados.getChild("expression");
            String expression = XMLUtils.getContentAsString(expressionElement);
            if (StringUtils.getEmptyAsNull(expression) != null) {
                // Wrapping the expression in parentheses keeps an OR inside it from escaping the
                // preceding AND conditions.
                criteriaExp.append(" AND (")
                        .append(expression)
                        .append(")");
            }
        }
    }

    /**
     * Copies the generated file to destino/nome under the repository base folder, creating missing
     * directories first. The whole file is read into memory and then written out, and an existing
     * file with the same name is overwritten.
     */
    private void criarArquivoRemessa(final String destino, final String nome, final File arquivo) throws Exception {
        try {
            File fileDestino = null;
            File fileRemessa = null;
            fileDestino = new File(SWRepositoryUtils.getBaseFolder(), destino);
            if (!fileDestino.exists()) {
                final boolean criou = fileDestino.mkdirs();
                if (!criou) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03389", new Exception("Não foi possível criar o repositório de destino no local especificado: " + fileDestino.getAbsolutePath()));
                }
            }

            byte[] arquivoBytes = null;
            FileInputStream inputStream = null;
            try {
                // The buffer is sized from the file length cast to int and filled by a single read
                // call.
                arquivoBytes = new byte[(int) arquivo.length()];
                inputStream = new FileInputStream(arquivo);
                inputStream.read(arquivoBytes);
            }
            catch (Exception ex) {
                Exception error = SKError.registry(TSLevel.ERROR, "CORE_E03390", new Exception("Não foi possível ler o conteúdo do arquivo gerado."));
                error.initCause(ex);
                throw error;
            }
            finally {
                if (inputStream != null) {
                    // Errors on close are ignored so that they do not hide the result of the read
                    // or write.
                    try {
                        inputStream.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }

            BufferedOutputStream outputStream = null;
            try {
                fileRemessa = new File(fileDestino, nome);
                outputStream = new BufferedOutputStream(new FileOutputStream(fileRemessa));
                outputStream.write(arquivoBytes);
            }
            catch (Exception ex) {
                Exception error = SKError.registry(TSLevel.ERROR, "CORE_E03391", new Exception("Não foi possível gravar o arquivo de remessa no local especificado: " + (fileRemessa != null ? fileRemessa.getAbsolutePath() : "")));
                error.initCause(ex);
                throw error;
            }
            finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
        catch (Exception ex) {
            Exception error = SKError.registry(TSLevel.ERROR, "CORE_E03388", new Exception("Erro ao criar arquivo de remessa."));
            error.initCause(ex);
            throw error;
        }
    }

    /**
     * Creates a HistoricoRemessaBancaria row linked to the schedule through CODREM. It records the
     * generation time, file name and size, remittance number, title counts by kind (change,
     * write-off, entry, processed) and entry totals taken from remessa.getTotais().
     */
    private void gravarHistoricoRemessa(EntityFacade dwfFacade, GeracaoRemessaHelper.RemessaResult remessa, final BigDecimal codRem, String nomeArquivo) throws Exception {
        final DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoRemessaBancaria");
        historicoVO.setProperty("CODREM", codRem);
        historicoVO.setProperty("DHGERACAO", remessa.getDataGeracao());
        historicoVO.setProperty("NOMEARQ", nomeArquivo);
        historicoVO.setProperty("NUMREMESSA", remessa.getNumeroRemessa());
        historicoVO.setProperty("QTDTITALT", remessa.getTotais().getQtdTitulosAlteracao());
        historicoVO.setProperty("QTDTITBX", remessa.getTotais().getQtdTitulosBaixa());
        historicoVO.setProperty("QTDTITENT", remessa.getTotais().getQtdTitulosEntrada());
        historicoVO.setProperty("QTDTITPROC", remessa.getTotais().getQtdTitulosProcessados());
        historicoVO.setProperty("TAMARQ", remessa.getTamanhoArquivo());
        historicoVO.setProperty("VLRTOTENT", remessa.getTotais().getVlrTotDesdobEntrada());
        historicoVO.setProperty("VLRTOTENTLIQ", remessa.getTotais().getVlrTotLiquidoEntrada());
        dwfFacade.createEntity("HistoricoRemessaBancaria", (EntityVO) historicoVO);
    }
}

package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.financeiro.util.ListUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ApiBancosHelper {

    /**
     * Each constant holds the bank code used to compare with CODBCO. Only BANCO_BRASIL is compared
     * in this class.
     */
    public enum BANCO {
        BANCO_BRASIL(1),
        ITAU(341),
        SANTANDER(33);

        private Integer codBanco;

        BANCO(Integer banco) {
            this.codBanco = banco;
        }

        public Integer getBanco() {
            return codBanco;
        }

    }

    /**
     * Salva na HBA o retorno do cancelamento dos boletos
     *
     * @param boletosCancela boletos enviados para cancelamento
     * @param boletoElement  boleto retornado pela API
     * @param status         status a gravar na HBA
     * @param mensagem       mensagem de retorno
     * @throws Exception
     */
    private static void salvarRetornoCancelamentoBoleto(List<ApiBoletoCancela> boletosCancela, JsonObject boletoElement, String status, String mensagem) throws Exception {
        try {
            // Compara todos os boletos cancelados pela api, com os boletos retornados pela api para cri/sobrescrever o status
            for(ApiBoletoCancela boleto : boletosCancela) {
                // A boleto is skipped only when its nosso numero is filled, numeric and differs
                // from the one returned. Empty or non-numeric numbers are never skipped and always
                // receive the fixed error message below.
                if (!StringUtils.isEmpty(boleto.getNumeroTituloCliente()) && StringUtils.isNumeric(boleto.getNumeroTituloCliente())
                        && !StringUtils.getNullAsEmpty(boleto.getNumeroTituloCliente()).equals(JsonUtils.getString(boletoElement, "numeroTituloCliente"))) {
                    continue; // Se as entidades nao compararem ignora o boleto
                }

                // Se o boleto possuir Nro invalido adiciona mensagem de erro
                boolean isForaPadraoNossoNumero = !StringUtils.isEmpty(boleto.getNumeroTituloCliente()) && StringUtils.isNumeric(boleto.getNumeroTituloCliente());
                // The message from the bank is kept only for a filled, numeric nosso numero.
                mensagem = isForaPadraoNossoNumero ? mensagem : "Status 400: Solicitacao nao enviada ao banco por problema no Nosso Nro na tabela TGFHBA";

                String statusBoleto = JsonUtils.getString(boletoElement, "status");
                salvaRetornoHBA(new BigDecimal(boleto.getIdHba().intValue()), status, statusBoleto, mensagem);
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so an error while saving one boleto also skips the
            // remaining ones. The error is logged and not rethrown.
            printFromDebug(String.format("Salva Retorno (Cancelamento) na HBA: %s ", e.getMessage()));
            e.printStackTrace();
            // Nao relancar o erro pois este metodo e usado apenas para salvar o retorno do cancelamento do boleto
        }
    }

    /**
     * Salva o resultado da ultima solicitacao do boleto na aba retorno da API
     *
     * @param idHBA
     * @param status
     * @param statusBoleto
     * @param msgRetorno
     * @throws Exception
     */
    private static void salvaRetornoHBA(BigDecimal idHBA, String status, String statusBoleto, String msgRetorno) throws Exception {
        JapeWrapper ocorrenciaDAO = JapeFactory.dao("ControleTituloFinanceiro");
        ocorrenciaDAO
                .prepareToUpdateByPK(idHBA)
                .set("STATUS", status)
                .set("STATUSENVIO", "P")
                .set("STATUSBANCO", statusBoleto) // Salvar o status que vem do retorno
                .set("DHENVIOAPI", TimeUtils.getNow())
                .set("MSGERRO", msgRetorno)
                .update();
    }

    /**
     * Método Principal para realizar a validação dos boletos passíveis de envio
     *
     * @throws Exception
     */
    public static void setup() throws Exception {
        List<ApiBoleto> boletosPendentesEnvioHBA = new ArrayList<>();

        List<ApiBoleto> boletosEmissao = getBoletosEmitidos();
        List<ApiBoleto> boletosCancelar = getBoletosCancelados();

        // Hybrid boletos are added first and are not passed through filtrarBoletosEmissaoHBA, so
        // they keep first place in processing order. Cancellations are appended last, also
        // unfiltered.
        enviaBoletosHibridosHba(boletosPendentesEnvioHBA);

        boletosPendentesEnvioHBA.addAll(filtrarBoletosEmissaoHBA(boletosEmissao));
        boletosPendentesEnvioHBA.addAll(boletosCancelar);

        processaBoletosPendentesEnvioHba(boletosPendentesEnvioHBA);
    }

    /**
     * Método responsável por fazer a filtragem dos boletos e retornar apenas os boletos disponíveis para envio
     * Baseado na situação de cada boleto.
     * @param boletosEnviar lista de boletos a serem filtrados
     * @return lista dos boletos filtrados
     * */
    public static List<ApiBoleto> filtrarBoletosEmissaoHBA(List<ApiBoleto> boletosEnviar) {
        List<ApiBoleto> boletosPendentes = new ArrayList<>();
        for (ApiBoleto apiBoleto : boletosEnviar) {
            // A boleto with PIX and TIPOENVIO E is never queued from this list, whatever its
            // status.
            if ("S".equals(apiBoleto.getIndicadorPix()) && "E".equals(apiBoleto.getTipoEnvio())) {
                continue;
            }
            // Only tipos E and A with STATUS A are kept. Every other combination is dropped, so an
            // empty input or no match gives an empty list.
            if ("E".equals(apiBoleto.getTipoEnvio()) || "A".equals(apiBoleto.getTipoEnvio())) {
                if ("A".equals(apiBoleto.getStatusEnvio())) {
                    boletosPendentes.add(apiBoleto);
                }
            }
        }
        return boletosPendentes;
    }

    /**
     * Método responsável por enviar os boletos pendentes para a ApiBancosHelper.processaBoleto,
     * cada um em sua transacao
     *
     * @param boletosPendentes lista de boletos a serem processados
     */
    private static void processaBoletosPendentesEnvioHba(List<ApiBoleto> boletosPendentes) throws Exception {
        // An empty list opens no transaction.
        if (boletosPendentes.isEmpty()) {
            return;
        }
        for (ApiBoleto boleto : boletosPendentes) {
            // Each boleto runs in its own transaction, and its exception is swallowed, so one
            // failing boleto neither rolls back nor stops the others.
            JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    try {
                        processaBoleto(boleto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Método insere ou altera os dados da HBA
     * Após a ultima lógica atualiza a Tabela de Ocorrencias
     *
     * @param boleto Variavel do tipo objeto a ser procurado na HBA e atualizado na RAF
     * @throws Exception
     */
    private static void processaBoleto(ApiBoleto boleto) throws Exception {
        ResultSet rsBoleto = null;
        try {
            // getBoletoHba returns null when the query fails; the exception that follows is caught
            // below, and that boleto is left unchanged for this run.
            rsBoleto = getBoletoHba(boleto);
            JapeWrapper ocorrenciaDAO = JapeFactory.dao("RegistroAlteracaoFinanceiro");

            // Walks the HBA records of this NUFIN and nosso numero from newest to oldest. If none
            // is left, a new record is created. The first record without STATUSBANCO is updated in
            // place. A baixa record of the same boleto ends the walk with only the RAF update. Any
            // other record is skipped.
            while (true) {
                // Nenhum registro valido na HBA: cria uma nova instancia
                if (!rsBoleto.next()) {
                    insereBoletoHBA(boleto);
                    atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);
                    return;
                }
                String statusBoletoBanco = rsBoleto.getString("STATUSBANCO");
                if (statusBoletoBanco == null) {
                    atualizaBoletoHBASemStatus(boleto, ocorrenciaDAO, rsBoleto);
                    return;
                }
                if (validaOcorrenciaRaf(boleto, rsBoleto)) {
                    break;
                }
            }
            atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The ResultSet is closed on every path, including the early returns inside the loop.
            JdbcUtils.closeResultSet(rsBoleto);
        }
    }

    /**
     * Método responsável por atualizar a HBA com os dados do boleto ainda sem status do banco
     *
     * @param boleto
     *            Variavel do tipo objeto a ser procurado na HBA e atualizado na RAF
     * @param ocorrenciaDAO
     *            Variavel do tipo JapeWrapper para realizar o update
     * @param boletoHba
     *            Variavel do tipo ResultSet com o registro da HBA
     * @throws Exception
     */
    private static void atualizaBoletoHBASemStatus(ApiBoleto boleto, JapeWrapper ocorrenciaDAO, ResultSet boletoHba) throws Exception {
        // Only tipos A, X and B act here. Any other tipo, such as E, changes neither the HBA nor
        // the RAF for this boleto.
        if ("A".equals(boleto.getTipoEnvio())) {
            atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);
        } else if ("X".equals(boleto.getTipoEnvio()) || "B".equals(boleto.getTipoEnvio())) {
            JapeWrapper hbaDAO = JapeFactory.dao("ControleTituloFinanceiro");
            // An X or B boleto turns the pending HBA record into a cancellation (TIPOENVIO X)
            // pending processing, instead of creating a second record.
            hbaDAO
                    .prepareToUpdateByPK(boletoHba.getString("ID"))
                    .set("STATUS", "X")
                    .set("STATUSENVIO", "P") // Pendente de processamento
                    .set("TIPOENVIO", "X")
                    .update();
            atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);
        }
    }

    /**
     * Método valida se o registro da HBA e uma baixa do mesmo boleto
     * (mesmo nosso numero e mesmo NUFIN)
     *
     * @param boleto
     * @param boletoHba - Variavel do tipo ResultSet para de validacao
     */
    private static boolean validaOcorrenciaRaf(ApiBoleto boleto, ResultSet boletoHba) throws Exception {
        // NUFIN is compared as text, the int from the boleto against the column read as a string.
        // All three conditions must hold for the record to count as a baixa of this boleto.
        return "B".equals(boletoHba.getString("TIPOENVIO")) && boleto.getNumeroTituloCliente().equals(boletoHba.getString("NOSSONUM")) && boleto.getNumeroTituloBeneficiario().toString().equals(boletoHba.getString("NUFIN"));
    }

    /**
     * Método responsável por atualizar a Tabela de Ocorrencias
     *
     * @param boleto        Variavel do tipo objeto a ser procurado na HBA e atualizado na RAF
     * @param ocorrenciaDAO Variavel do tipo JapeWrapper para realizar o update
     * @throws Exception
     */
    private static void atualizaOcorrenciaRaf(ApiBoleto boleto, JapeWrapper ocorrenciaDAO) throws Exception {
        // The RAF key is NUFIN plus SEQUENCIA. NUFIN is narrowed to int before the lookup, so it
        // must fit in an int.
        ocorrenciaDAO
                .prepareToUpdateByPK(BigDecimalUtil.valueOf(boleto.getNumeroTituloBeneficiario().intValue()), boleto.getSequencia())
                .set("STATUS", "E")
                .set("NUREMESSA", BigDecimalUtil.valueOf(-1L))
                .update();
    }

    /**
     * Método usado para salvar os campos que serão usados para processar o Agendador API Banco
     * e criar uma instancia na HBA
     *
     * @param boleto : objeto com os campos necessários para realizar o insert
     * @throws Exception
     */
    private static void insereBoletoHBA(ApiBoleto boleto) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO hbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");
        // STATUSBANCO starts null, so on the next run processaBoleto finds this record as the
        // newest one without a bank status and updates it rather than inserting again.
        hbaVO.setProperty("NUFIN", new BigDecimal(boleto.getNumeroTituloBeneficiario().intValue()));
        hbaVO.setProperty("NOSSONUM", boleto.getNumeroTituloCliente());
        hbaVO.setProperty("STATUS", boleto.getStatusEnvio());
        hbaVO.setProperty("STATUSENVIO", "A");
        hbaVO.setProperty("TIPOENVIO", boleto.getTipoEnvio());
        hbaVO.setProperty("DHALTER", TimeUtils.getNow());
        hbaVO.setProperty("DHENVIOAPI", null);
        hbaVO.setProperty("STATUSBANCO", null);
        hbaVO.setProperty("MSGERRO", null);

        dwfFacade.createEntity("ControleTituloFinanceiro", (EntityVO) hbaVO);
    }

    /**
     * Método cosulta e retorna os dados necessarios para validar os dados de um boleto
     *
     * @param boleto : objeto com os campos necessários para realizar a pesquisa na HBA
     * @return registros da HBA do boleto, ou null em caso de erro
     * @throws Exception
     */
    public static ResultSet getBoletoHba(ApiBoleto boleto) throws Exception {
        ResultSet rsBoleto = null;
        NativeSql sqlParam = null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sqlParam = new NativeSql(jdbc);
            // ORDER BY ID DESC gives processaBoleto the newest record first. On success the
            // session and ResultSet stay open, and the caller must close the ResultSet.
            sqlParam.appendSql("SELECT ID,NUFIN,TIPOENVIO,NOSSONUM,STATUSBANCO from TGFHBA where NUFIN = :NUFIN and NOSSONUM = :NOSSONUM ORDER BY ID DESC");
            sqlParam.setNamedParameter("NUFIN", boleto.getNumeroTituloBeneficiario());
            sqlParam.setNamedParameter("NOSSONUM", boleto.getNumeroTituloCliente());

            rsBoleto = sqlParam.executeQuery();
            return rsBoleto;
        } catch (Exception e) {
            // On failure every resource opened so far is released here, because the caller only
            // receives null.
            JdbcUtils.closeResultSet(rsBoleto);
            NativeSql.releaseResources(sqlParam);
            JdbcWrapper.closeSession(jdbc);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Retorna objeto de jdbc
     *
     * @return
     */
    private static JdbcWrapper getJdbcWrapper() {
        return EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    }

    /**
     * Método responsável por criar uma nova instancia de um objeto de tipo ApiBoleto.
     * Pesquisa os dados na RAF, passa os dados para um rsBoleto e repassa os dados do
     * resultado como parametros ao gerarNossoNumeroAPIBanco, alterando o numero do NossoNum
     * apenas nos boletos de Banco do Brasil.
     *
     * @return boletos em uma lista de boletos prontos para o envio
     */
    public static List<ApiBoleto> getBoletosEmitidos() {
        List<ApiBoleto> boletos = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rsBoleto = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.loadSql(ApiBancosHelper.class, "ApiBancosHelpper_queBoletosEnvia.sql");

            rsBoleto = sql.executeQuery();

            while (rsBoleto.next()) {
                try {
                    ApiBoleto boleto = new ApiBoleto();
                    // A null NUFIN becomes 0 and the value is narrowed to int.
                    boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsBoleto.getBigDecimal("NUFIN")).intValue());
                    String nossoNum = gerarNossoNumeroAPIBanco((rsBoleto.getBigDecimal("convenio") != null) ? rsBoleto.getBigDecimal("convenio").intValue() : 0, rsBoleto.getString("NOSSONUM"), rsBoleto.getInt("CODBCO"));

                    boleto.setNumeroTituloCliente(nossoNum);
                    boleto.setIndicadorPix(rsBoleto.getString("INDICADORPIX"));
                    boleto.setStatusEnvio(rsBoleto.getString("STATUS"));
                    boleto.setTipoEnvio(rsBoleto.getString("TIPOENVIO"));
                    boleto.setSequencia(rsBoleto.getBigDecimal("SEQUENCIA"));

                    boletos.add(boleto);
                } catch (Exception e) {
                    printFromDebug(String.format("Erro ao enviar os boleto da RAF para a HBA: %s", e.getMessage()));
                    e.printStackTrace();
                    // desabilitando o lancamento do erro para que nao derrube a thread API BANCOS
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsBoleto);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return boletos;
    }

    /**
     * Método responsável por criar um ApiBoleto para cada boleto hibrido encontrado
     * e adiciona-lo a lista informada
     *
     * @param boletos lista de boletos a serem inseridos a partir do ResultSet de boletos hibridos existentes
     */
    public static void enviaBoletosHibridosHba(List<ApiBoleto> boletos) {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rsBoletoHibridos = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.loadSql(ApiBancosHelper.class, "ApiBancosHelper_queBoletosHibridosRafEnviaHba.sql");

            rsBoletoHibridos = sql.executeQuery();

            while (rsBoletoHibridos.next()) {
                try {
                    ApiBoleto boleto = new ApiBoleto();
                    boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsBoletoHibridos.getBigDecimal("NUFIN")).intValue());
                    boleto.setNumeroTituloCliente(gerarNossoNumeroAPIBanco((rsBoletoHibridos.getBigDecimal("convenio") != null )? rsBoletoHibridos.getBigDecimal("convenio").intValue() : 0 , rsBoletoHibridos.getString("NOSSONUM"), rsBoletoHibridos.getBigDecimal("CODBCO").intValue()));
                    boleto.setStatusEnvio(rsBoletoHibridos.getString("STATUS"));
                    boleto.setTipoEnvio(rsBoletoHibridos.getString("TIPOENVIO"));
                    boleto.setSequencia(rsBoletoHibridos.getBigDecimal("SEQUENCIA"));

                    boletos.add(boleto);
                } catch (SQLException e) {
                    printFromDebug(String.format("Erro no fallback do boleto hibrido de nufin: %s , o erro foi =  : %s", rsBoletoHibridos.getBigDecimal("NUFIN"), e.getMessage()));
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsBoletoHibridos);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por criar uma nova instancia de um objeto de tipo ApiBoleto.
     * Pesquisa os dados na RAF, passa os dados para um rsBoletos e repassa os dados do
     * resultado como parametros ao gerarNossoNumeroAPIBanco, alterando o numero do NossoNum
     * apenas nos boletos de Banco do Brasil.
     *
     * @return boletos em uma lista de boletos prontos para o cancelamento ou baixa
     */
    public static List<ApiBoleto> getBoletosCancelados() {
        List<ApiBoleto> boletos = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rsBoletos = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.loadSql(ApiBancosHelper.class, "ApiBancosHelpper_queAPIBoletosCancelBaixar.sql");

            rsBoletos = sql.executeQuery();

            while (rsBoletos.next()) {
                try {
                    ApiBoleto boleto = new ApiBoleto();
                    boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUFIN")).intValue());

                    boleto.setSequencia(rsBoletos.getBigDecimal("SEQUENCIA"));
                    boleto.setStatusEnvio(rsBoletos.getString("STATUS"));
                    boleto.setTipoEnvio(rsBoletos.getString("TIPOENVIO"));

                    // A boleto with STATUS A and TIPOENVIO X is looked up in TGFFIN_EXC; all
                    // others are looked up in TGFFIN.
                    String tableFilter = "A".equals(rsBoletos.getString("STATUS")) && "X".equals(rsBoletos.getString("TIPOENVIO")) ? "TGFFIN_EXC" : "TGFFIN";
                    BigDecimal convenio = NativeSql.getBigDecimal("T.CONVENIO", "TSICTA T", "T.CODCTABCOINT =(SELECT F.CODCTABCOINT FROM ".concat(tableFilter).concat(" F WHERE F.NUFIN = :NUFIN)"), rsBoletos.getBigDecimal("NUFIN"));
                    BigDecimal banco = NativeSql.getBigDecimal("T.CODBCO", "TSICTA T", "T.CODBCO =(SELECT F.CODBCO FROM ".concat(tableFilter).concat(" F WHERE F.NUFIN = :NUFIN)"), rsBoletos.getBigDecimal("NUFIN"));

                    // When the bank code found through CODBCO is null or zero, it is looked up
                    // again through the account's CODCTABCOINT. A missing convenio or bank becomes
                    // 0, so the nosso numero is then left unchanged.
                    if (BigDecimalUtil.isNullOrZero(banco)){
                        banco = NativeSql.getBigDecimal("T.CODBCO", "TSICTA T", "T.CODCTABCOINT =(SELECT F.CODCTABCOINT FROM ".concat(tableFilter).concat(" F WHERE F.NUFIN = :NUFIN)"), rsBoletos.getBigDecimal("NUFIN"));
                    }

                    String nossoNum = gerarNossoNumeroAPIBanco(convenio != null ? convenio.intValue() : 0, rsBoletos.getString("NOSSONUM"), banco != null ? banco.intValue() : 0);
                    boleto.setNumeroTituloCliente(nossoNum);

                    boletos.add(boleto);
                } catch (SQLException e) {
                    printFromDebug(String.format("Erro ao cancelar o boleto de nufin: %s , o erro foi =  : %s", rsBoletos.getBigDecimal("NUFIN"), e.getMessage()));
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsBoletos);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return boletos;
    }

    /**
     * Método responsável por buscar os boletos e envia-los, em paginas de 50, para as funções
     * de envio, cancelamento e reprocessamento da API de bancos
     *
     * @param dwfEntityFacade
     * @param jdbcWrapper
     * @throws Exception
     */
    public static void enviaBoletosApiBanco(EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) throws Exception {
        // All four lists are read before any page is sent, so changes made while sending do not
        // alter them during this call.
        getParceiro();

        List<ApiBoleto> boletosEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, dwfEntityFacade, null, null, false);
        List<ApiBoletoCancela> boletosCancelar = getBoletoCancelaMS(jdbcWrapper);
        List<ApiBoleto> boletosReprocessar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, dwfEntityFacade, null, null, true);
        List<ApiBoleto> boletosEDIEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, dwfEntityFacade, null, null, false, true);

        // Enviar P/ API Banco
        List<List<ApiBoleto>> boletosEnviarPaged = ListUtil.splitAnyList(boletosEnviar, 50);
        for (List<ApiBoleto> boletosEnviarPerPage : boletosEnviarPaged) {
            inserirAlterarBoletoApiBanco(boletosEnviarPerPage, true);

        }

        // Cancelar na API Banco
        List<List<ApiBoletoCancela>> boletosCancelarPaged = ListUtil.splitAnyList(boletosCancelar, 50);
        for(List<ApiBoletoCancela> boletosCancelarPerPage : boletosCancelarPaged) {
            cancelarBoletoApiBanco(boletosCancelarPerPage);
        }

        // Reprocessar os boletos na API Banco
        List<List<ApiBoleto>> boletosReprocessarPaged = ListUtil.splitAnyList(boletosReprocessar, 50);
        for (List<ApiBoleto> boletosReprocessarPerPage : boletosReprocessarPaged) {
            ApiBancosHelper.reprocessarBoletoApiBanco(boletosReprocessarPerPage);
        }

        // Enviar EDI P/ API Banco
        List<List<ApiBoleto>> boletosEDIEnviarPaged = ListUtil.splitAnyList(boletosEDIEnviar, 50);
        for (List<ApiBoleto> boletosEDIEnviarPerPage : boletosEDIEnviarPaged) {
            inserirAlterarBoletoApiBanco(boletosEDIEnviarPerPage, true, true);

        }
    }

    /**
     * Retorna Lista de Boletos a serem cancelados
     *
     * @param jdbcWrapper
     * @return
     * @throws Exception
     */
    public static List<ApiBoletoCancela> getBoletoCancelaMS(JdbcWrapper jdbcWrapper) throws Exception {
        List<ApiBoletoCancela> boletos = new ArrayList<>();

        NativeSql queSaldoDiasReal = new NativeSql(jdbcWrapper);
        queSaldoDiasReal.loadSql(SaldoBancarioHelpper.class, "SaldoBancarioHelpper_queAPIBoletosCancelaMS.sql");
        // A failure in executeQuery happens before the try and propagates unwrapped. Failures
        // while reading rows are rethrown as an IllegalStateException registered under
        // CORE_E07116.
        ResultSet rsQueSaldoDiasReal = queSaldoDiasReal.executeQuery();
        try {
            while (rsQueSaldoDiasReal.next()) {
                ApiBoletoCancela boleto = new ApiBoletoCancela();
                // ID is converted without a null check, so every row must carry an HBA ID.
                boleto.setIdHba(rsQueSaldoDiasReal.getBigDecimal("ID").intValue());
                boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsQueSaldoDiasReal.getBigDecimal("NUFIN")).intValue());
                boleto.setStatusEnvio(rsQueSaldoDiasReal.getString("STATUS"));
                boleto.setTipoEnvio(rsQueSaldoDiasReal.getString("TIPOENVIO"));
                boleto.setNumeroTituloCliente(rsQueSaldoDiasReal.getString("NOSSONUM"));
                boleto.setIdapibanco(BigDecimalUtil.getValueOrZero(rsQueSaldoDiasReal.getBigDecimal("IDAPIBANCO")).intValue());

                // A null VENDAMAIS is stored as "N".
                boleto.setVendaMais(rsQueSaldoDiasReal.getString("VENDAMAIS") == null ? "N" : rsQueSaldoDiasReal.getString("VENDAMAIS"));

                boletos.add(boleto);
            }
            return boletos;
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07116", new IllegalStateException(e.getMessage()));
        }
    }

    /**
     * Método responsável por modificar o nossoNum originário de Banco do Brasil
     * acrescentando o numero concatenado ao numero convenio e os 3 zeros a esquerda.
     *
     * @param convenio
     * @param nossoNumOld
     * @param banco codigo do banco
     * @return o nossoNum novo, ou o nossoNumOld caso seja diferente de BB
     * @throws Exception
     */
    public static String gerarNossoNumeroAPIBanco(Integer convenio, String nossoNumOld, Integer banco) throws Exception {

        String nossoNumero = "";

        // Only Banco do Brasil numbers are rewritten. Any other or null bank code returns
        // nossoNumOld unchanged. For example, convenio 1234567 and nosso numero "0000000001" give
        // "00012345670000000001". Callers pass convenio 0 when it is missing, which gives "0000"
        // followed by the number.
        if (BANCO.BANCO_BRASIL.getBanco().equals(banco)) {
            nossoNumero = "000" + convenio + nossoNumOld;
            return nossoNumero.trim();
        }

        return nossoNumOld;
    }

    /**
     * @param jdbcWrapper
     * @param file
     * @return REs
     * @throws Exception
     */
    public static ResultSet getSaldoDiasReal(JdbcWrapper jdbcWrapper, String file) throws Exception {
        NativeSql queSaldoDiasReal = new NativeSql(jdbcWrapper);
        queSaldoDiasReal.loadSql(SaldoBancarioHelpper.class, file);
        return queSaldoDiasReal.executeQuery();
    }
}

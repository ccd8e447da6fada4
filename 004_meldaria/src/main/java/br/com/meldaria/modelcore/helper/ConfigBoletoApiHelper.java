/*
 * Builds the list of ApiBoleto payloads for the bank boleto API from the rows of a native SQL
 * query over financial titles. getDadosBoletoQuery picks the SQL from the reprocessing flag, the
 * given nufins and the EDI flag. Each row is then mapped field by field, with defaults for nulls,
 * and enriched with discount, payer, interest and fine instructions. When nufins are given, a new
 * nosso número is generated per row, and a ControleTituloFinanceiro record is found or created to
 * supply its ID. Once the query has run, the result set and query are released in a finally block,
 * and any failure while mapping is registered as CORE_E07116 and rethrown as
 * IllegalStateException.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.ApiBoleto;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.Desconto;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.JurosMora;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.Multa;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.Pagador;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.Parceiro;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static com.meldaria.util.BigDecimalUtil.ZERO_VALUE;
import static com.meldaria.util.BigDecimalUtil.getRounded;
import static com.meldaria.util.BigDecimalUtil.getValue;
import static com.meldaria.util.BigDecimalUtil.getValueOrZero;
import static com.meldaria.util.BigDecimalUtil.isNullOrZero;
import static com.meldaria.util.BigDecimalUtil.valueOf;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public class ConfigBoletoApiHelper {



    private ConfigBoletoApiHelper(){}

    /**
     * Same as the six-argument overload with EDI set to false, so non-EDI rows are selected when
     * no nufins are given and no reprocessing is asked for.
     */
    public static List<ApiBoleto> getBoletoEnviaMS(JdbcWrapper jdbcWrapper, EntityFacade dwfFacade, Collection<BigDecimal> nufins, Map<BigDecimal, String> configBoletoMap, boolean reprocessar) throws Exception {
        return getBoletoEnviaMS(jdbcWrapper,dwfFacade,nufins,configBoletoMap,reprocessar,false);
    }

    /**
     * Returns one ApiBoleto per query row, or an empty list when the query finds nothing. Rows for
     * given nufins may create control records and update change-log entries as a side effect,
     * through controleBoletosRafeHba.
     */
    public static List<ApiBoleto> getBoletoEnviaMS(JdbcWrapper jdbcWrapper, EntityFacade dwfFacade, Collection<BigDecimal> nufins, Map<BigDecimal, String> configBoletoMap, boolean reprocessar, boolean EDI) throws Exception {

        List<ApiBoleto> boletos = new ArrayList<>();
        NativeSql queGetDadosBoleto = getDadosBoletoQuery(jdbcWrapper, nufins, reprocessar, EDI);
        ResultSet rsQueGetDadosBoleto = queGetDadosBoleto.executeQuery();
        // Day.month.year with dots, shared by the emission, due and discount dates of every row in
        // this call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

        try {
            while (rsQueGetDadosBoleto.next()) {

                ApiBoleto boleto = new ApiBoleto();

                // Read again for each row; it decides the flag passed to getTotDupl and whether
                // the discount is split out below.
                boolean isParamCalculaVlrLiqBoleto = (boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
                // Without nufins, the rows come from the control-record query, so the existing ID,
                // nosso número, status and send type are reused as stored.
                if (CollectionUtils.isEmpty(nufins)) {
                    boleto.setIdHba(rsQueGetDadosBoleto.getBigDecimal("ID").intValue());
                    boleto.setNumeroTituloCliente(rsQueGetDadosBoleto.getString("NOSSONUM"));
                    boleto.setStatusEnvio(rsQueGetDadosBoleto.getString("STATUS"));
                    boleto.setTipoEnvio(rsQueGetDadosBoleto.getString("TIPOENVIO"));
                } else {

                    String oldNossoNum = rsQueGetDadosBoleto.getString("NOSSONUM");
                    if(configBoletoMap != null && !configBoletoMap.isEmpty ()){
                        // A non-empty map replaces the row's number by the entry for its NUFIN; a
                        // NUFIN missing from the map yields null here.
                        oldNossoNum = configBoletoMap.get (rsQueGetDadosBoleto.getBigDecimal("NUFIN"));
                    }
                    // CONVENIO and CODBCO are unboxed directly here, so on this path both columns
                    // must be non-null.
                    String nossonum = ApiBancosHelper.gerarNossoNumeroAPIBanco(rsQueGetDadosBoleto.getBigDecimal("CONVENIO").intValue(), oldNossoNum, rsQueGetDadosBoleto.getBigDecimal("CODBCO").intValue());

                    boleto.setNumeroTituloCliente(nossonum);
                    boleto.setNumNota(rsQueGetDadosBoleto.getBigDecimal("NUMNOTA"));

                    // Reuses the control record already holding this nosso número for the NUFIN,
                    // or creates one; a swallowed error there comes back as zero.
                    BigDecimal IdHba = controleBoletosRafeHba(jdbcWrapper, dwfFacade, rsQueGetDadosBoleto.getBigDecimal("NUFIN"), rsQueGetDadosBoleto.getBigDecimal("SEQUENCIA"), nossonum);

                    boleto.setIdHba(IdHba.intValue());
                }
                // Null flag columns default to "N"; the same pattern recurs for the acceptance,
                // partial-receipt and VendaMais flags.
                boleto.setIndicadorPix(rsQueGetDadosBoleto.getString("INDICADORPIX") == null ? "N" : rsQueGetDadosBoleto.getString("INDICADORPIX"));
                // getValueOrZero turns a null numeric column into 0 before intValue, so these
                // fields never fail on NULL.
                boleto.setNumeroConvenio(getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("CONVENIO")).intValue());
                boleto.setNumeroCarteira(getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("CARTEIRA")).intValue());
                boleto.setIdapibanco(getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("IDAPIBANCO")).intValue());
                boleto.setNumeroVariacaoCarteira(getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("VARIACAO")).intValue());
                boleto.setCodigoModalidade(getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("MODALIDADE")).intValue());
                boleto.setDataEmissao(simpleDateFormat.format(rsQueGetDadosBoleto.getTimestamp("DTNEG")));
                boleto.setDataVencimento(simpleDateFormat.format(rsQueGetDadosBoleto.getTimestamp("DTVENC")));
                // Provisional value; it is replaced below when the net-value parameter is off.
                boleto.setValorOriginal(BoletoHelper.getTotDupl(jdbcWrapper.getConnection(), rsQueGetDadosBoleto.getBigDecimal("NUFIN"), isParamCalculaVlrLiqBoleto).doubleValue());
                boleto.setValorAbatimento(rsQueGetDadosBoleto.getBigDecimal("ABATIMENTO") != null ? rsQueGetDadosBoleto.getBigDecimal("ABATIMENTO").doubleValue() : 0);
                boleto.setIndicadorAceiteTituloVencido(rsQueGetDadosBoleto.getString("ACEITATITULOVENCIDO") == null ? "N" : rsQueGetDadosBoleto.getString("ACEITATITULOVENCIDO"));
                boleto.setNumeroDiasLimiteRecebimento(getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("RECEBIMENTODIAS")).intValue());
                // JDBC getInt returns 0 for SQL NULL, so missing negativation and protest settings
                // become 0.
                boleto.setInstrucaoNegativacao(rsQueGetDadosBoleto.getInt("INSTRUCAONEGATIVACAO"));
                boleto.setQuantidadeDiasNegativacao(rsQueGetDadosBoleto.getInt("DIASPARANEGATIVACAO"));
                boleto.setOrgaoNegativador(rsQueGetDadosBoleto.getInt("ORGAONEGATIVADOR"));
                boleto.setInstrucaoProtesto(rsQueGetDadosBoleto.getInt("INSTRUCAOPROTESTO"));
                boleto.setQuantidadeDiasProtesto(rsQueGetDadosBoleto.getInt("DIASPROTESTO"));
                // Only the exact text "S" turns day counting on; null or any other value leaves it
                // off.
                boleto.setContabilizarDias("S".equals(rsQueGetDadosBoleto.getString("CONTABILIZARDIAS")));
                // Status, acceptance code and title type are fixed for every row, whatever the
                // query.
                boleto.setStatus(0);
                boleto.setCodigoAceite("N");
                boleto.setCodigoTipoTitulo(2);
                boleto.setDescricaoTipoTitulo("DM");
                boleto.setIndicadorPermissaoRecebimentoParcial(rsQueGetDadosBoleto.getString("RECEBIMENTOPARCIAL") == null ? "N" : rsQueGetDadosBoleto.getString("RECEBIMENTOPARCIAL"));
                boleto.setCampoUtilizacaoBeneficiario("");
                // The financial title number doubles as the beneficiary title number; a null NUFIN
                // gives 0.
                boleto.setNumeroTituloBeneficiario(getValue(rsQueGetDadosBoleto.getBigDecimal("NUFIN"), BigDecimalUtil.ZERO_VALUE).intValue());
                boleto.setMensagemBloquetoOcorrencia("");
                boleto.setVendaMais(rsQueGetDadosBoleto.getString("VENDAMAIS") == null ? "N" : rsQueGetDadosBoleto.getString("VENDAMAIS"));

                // With the parameter off, the discount travels as a separate Desconto and the
                // original value is the net total plus that discount. For example, a net total of
                // 95.00 and VLRDESC 5.00 give valorOriginal 100.00 with a 5.00 discount; with no
                // discount the net total is used unchanged.
                if ( !isParamCalculaVlrLiqBoleto ) {
                    BigDecimal valorDesconto = setValorDescontoBoleto(rsQueGetDadosBoleto, simpleDateFormat, boleto);
                    BigDecimal valorOriginal = BoletoHelper.getTotDupl(jdbcWrapper.getConnection(), rsQueGetDadosBoleto.getBigDecimal("NUFIN"), true).add(valorDesconto);
                    boleto.setValorOriginal(valorOriginal.doubleValue());
                }

                //Pagador
                setDadosPagador(rsQueGetDadosBoleto, boleto);

                //Parceiro
                boleto.setIdParceiro(rsQueGetDadosBoleto.getBigDecimal("CODPARC"));
                // validaJson strips escape sequences and pipes before the name goes into the
                // request.
                boleto.setNomeParceiro(validaJson(rsQueGetDadosBoleto.getString("NOMEPARC")));

                // A NUMNOTA of 1234 with DESDOBRAMENTO "2" gives "1234-2"; a null NUMNOTA gives
                // "0", and an empty desdobramento adds no suffix.
                String nroDocumento = getValue(rsQueGetDadosBoleto.getBigDecimal("NUMNOTA"), BigDecimalUtil.ZERO_VALUE).toString();
                String desdobramento = rsQueGetDadosBoleto.getString("DESDOBRAMENTO");
                if(StringUtils.isNotEmpty(desdobramento)) {
                    nroDocumento = nroDocumento + "-" + desdobramento;
                }

                boleto.setNroDocumento(nroDocumento);

                // Every boleto built here is flagged as an API boleto in the Meldaria standard.
                boleto.setIsApi(true);
                boleto.setIsPadraoMeldaria(true);

                //Instruções do boleto
                DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", rsQueGetDadosBoleto.getBigDecimal("CODPARC"));

                //Juros
                setInstrucaoJuros(rsQueGetDadosBoleto, boleto, parceiroVO);

                //Multa
                setInstrucaoMulta(rsQueGetDadosBoleto, boleto, parceiroVO);

                // Added only after the interest and fine instructions, so a failure in them drops
                // the whole call, not just this row.
                boletos.add(boleto);
            }
        } catch (Exception e) {
            // Only the message is carried into the new IllegalStateException; the original
            // exception is printed, not chained.
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07116", new IllegalStateException(e.getMessage()));
        } finally {
            // Closes the result set first, then releases the query that produced it.
            JdbcUtils.closeResultSet(rsQueGetDadosBoleto);
            NativeSql.releaseResources(queGetDadosBoleto);
        }
        return boletos;
    }

    /**
     * Reprocessing takes precedence: it ignores nufins and EDI and selects non-EDI control records
     * in status N. Otherwise, given nufins use a separate query filtered by NUFIN. Without nufins,
     * the EDI flag picks EDI or non-EDI rows, and statuses N, X and B are excluded. All SQL files
     * are loaded relative to SaldoBancarioHelpper.
     */
    private static NativeSql getDadosBoletoQuery(JdbcWrapper jdbcWrapper, Collection<BigDecimal> nufins, boolean reprocessar, boolean EDI) throws Exception {
        NativeSql queGetDadosBoleto = new NativeSql(jdbcWrapper);
        if (reprocessar) {
            queGetDadosBoleto.loadSql(SaldoBancarioHelpper.class, "ApiBancosHelper_queAPIBoletosEnviaMS.sql");
            queGetDadosBoleto.replaceSQLComment("STATUS_CONSULTADOS", "IN('N')");
            queGetDadosBoleto.replaceSQLComment("CONDICAO_EDI", " (HBA.EDI IS NULL OR HBA.EDI != 'S') ");
            return queGetDadosBoleto;
        }
        if (nufins != null && nufins.size() > 0) {

            queGetDadosBoleto.loadSql(SaldoBancarioHelpper.class, "ApiBancosHelper_queAPIBoletosRequestEmvPix.sql");
            StringBuilder queryGetBoletoByNufin = new StringBuilder();
            // The size check above keeps this IN list from being empty.
            queryGetBoletoByNufin.append(" AND FIN.NUFIN IN (" + StringUtils.getCollectionCommaSeparated(nufins)).append(")");
            queGetDadosBoleto.appendSql(queryGetBoletoByNufin.toString());
        } else {
            if (EDI) {
                queGetDadosBoleto.loadSql(SaldoBancarioHelpper.class, "ApiBancosHelper_queAPIBoletosEnviaMS.sql");
                queGetDadosBoleto.replaceSQLComment("CONDICAO_EDI", " HBA.EDI = 'S' ");
            } else {
                queGetDadosBoleto.loadSql(SaldoBancarioHelpper.class, "ApiBancosHelper_queAPIBoletosEnviaMS.sql");
                queGetDadosBoleto.replaceSQLComment("CONDICAO_EDI", " (HBA.EDI IS NULL OR HBA.EDI != 'S') ");
            }

            // Applies to both EDI branches, which differ only in the EDI condition.
            queGetDadosBoleto.replaceSQLComment("STATUS_CONSULTADOS", "NOT IN('N','X','B')");
        }
        return queGetDadosBoleto;
    }

    /**
     * Returns the ID of the control record for this NUFIN and nosso número. An existing record is
     * returned untouched, so calling again with the same pair creates no duplicate. A new record
     * is created only after the change-log entry (nufin, sequencia) is set to status E with
     * NUREMESSA -1. Any exception is printed and swallowed, and zero is returned.
     */
    private static BigDecimal controleBoletosRafeHba(JdbcWrapper jdbcWrapper, EntityFacade dwfFacade, BigDecimal nufin, BigDecimal sequencia, String nossonum) throws Exception {
        SessionHandle hnd = null;
        NativeSql queUpdateHba = null;

        try {

            // Opened before the DAO calls; the finally block closes it on every exit, including
            // the early returns.
            hnd = JapeSession.open();

            JapeWrapper hbaDAO = JapeFactory.dao("ControleTituloFinanceiro");
            Object[] parametros = new Object[] { nossonum, nufin };

            DynamicVO hbaExistVO = hbaDAO.findOne("NOSSONUM  = ? AND NUFIN = ? ", parametros);

            if (hbaExistVO == null) {

                JapeWrapper ocorrenciaDAO = JapeFactory.dao("RegistroAlteracaoFinanceiro");

                // Runs before the insert, so if this update throws, no control record is created
                // and the caller gets zero.
                ocorrenciaDAO.prepareToUpdateByPK(new Object[] { nufin, sequencia })
                        .set("STATUS", "E")
                        .set("NUREMESSA", valueOf(-1L))
                        .update();

                DynamicVO hbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");
                hbaVO.setProperty("NUFIN", nufin);
                hbaVO.setProperty("NOSSONUM", nossonum);
                hbaVO.setProperty("STATUS", "A");
                hbaVO.setProperty("STATUSENVIO", "A");
                hbaVO.setProperty("TIPOENVIO", "E");
                hbaVO.setProperty("DHALTER", TimeUtils.getNow());
                // Send time, bank status and error message start empty, overriding whatever the
                // default instance holds.
                hbaVO.setProperty("DHENVIOAPI", null);
                hbaVO.setProperty("STATUSBANCO", null);
                hbaVO.setProperty("MSGERRO", null);
                dwfFacade.createEntity("ControleTituloFinanceiro", (EntityVO) hbaVO);
                // The ID is read back from the VO after createEntity; null if the creation did not
                // fill it in.
                return (hbaVO.asBigDecimal("ID") != null ? hbaVO.asBigDecimal("ID") :  null);

            }

            return hbaExistVO.asBigDecimal("ID");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            NativeSql.releaseResources(queUpdateHba);
        }
        // Reached only after a caught exception.
        return BigDecimal.ZERO;
    }

    /**
     * Rounds VLRDESC to two decimals; a non-zero result becomes a type-1 Desconto that expires on
     * the due date. Returns the rounded amount, or zero when the column is null or rounds to zero,
     * and no Desconto is set.
     */
    private static BigDecimal setValorDescontoBoleto(ResultSet rsQueGetDadosBoleto, SimpleDateFormat simpleDateFormat, ApiBoleto boleto) throws SQLException {
        BigDecimal desconto = getRounded(rsQueGetDadosBoleto.getBigDecimal("VLRDESC"), 2);
        if (!isNullOrZero(desconto)) {
            Desconto descontos = new Desconto();
            descontos.setDataExpiracao(simpleDateFormat.format(rsQueGetDadosBoleto.getTimestamp("DTVENC")));
            descontos.setTipo(1);
            descontos.setValor(desconto.doubleValue());
            boleto.setDesconto(descontos);
            return desconto;
        }
        return ZERO_VALUE;
    }

    /**
     * Builds the payer from the row's partner columns, except the partner ID, which comes from
     * ApiBancosHelper.getParceiro().
     */
    private static void setDadosPagador(ResultSet rsQueGetDadosBoleto, ApiBoleto boleto) throws SQLException {
        Parceiro parceiro = ApiBancosHelper.getParceiro();
        Pagador pagador = new Pagador();
        // "J" maps to 2; any other value, null included, maps to 1.
        pagador.setTipoInscricao("J".equals(rsQueGetDadosBoleto.getString("TIPPESSOA")) ? 2 : 1);
        pagador.setNumeroInscricao(validaJson(rsQueGetDadosBoleto.getString("CGC_CPF")));
        pagador.setNome(validaJson(rsQueGetDadosBoleto.getString("RAZAOSOCIAL")));
        // Joined as "TIPO NOMEEND,NUMEND COMPLEMENTO", with each part cleaned separately.
        pagador.setEndereco(validaJson(rsQueGetDadosBoleto.getString("TIPO")) + " " + validaJson(rsQueGetDadosBoleto.getString("NOMEEND")) + "," + validaJson(rsQueGetDadosBoleto.getString("NUMEND")) + " " + validaJson(rsQueGetDadosBoleto.getString("COMPLEMENTO")));
        // CEP and TELEFONE are copied without validaJson cleaning.
        pagador.setCep(rsQueGetDadosBoleto.getString("CEP"));
        pagador.setCidade(validaJson(rsQueGetDadosBoleto.getString("NOMECID")));
        pagador.setBairro(validaJson(rsQueGetDadosBoleto.getString("NOMEBAI")));
        pagador.setUf(validaJson(rsQueGetDadosBoleto.getString("UF")));
        pagador.setTelefone(rsQueGetDadosBoleto.getString("TELEFONE"));
        pagador.setIdparceiro(parceiro.getCodparc());
        boleto.setPagador(pagador);
    }

    /**
     * Removes the literal two-character sequences backslash-n, backslash-t and backslash-r, not
     * real line breaks, plus every pipe, then trims. For example, "Rua A\n|" written with a
     * literal backslash becomes "Rua A". Null is returned unchanged.
     */
    private static String validaJson(String value) {

        if (value != null) {
            String newJson = value
                    .replace("\\n", "")
                    .replace("\\t", "")
                    .replace("\\r", "")
                    .replace("|", "");
            value = newJson.trim();
        }
        return value;
    }

    private static void setInstrucaoJuros(ResultSet rsQueGetDadosBoleto, ApiBoleto boleto, DynamicVO parceiroVO) throws Exception {
        JurosMora jurosMora = new JurosMora();
        String tipoJuros = rsQueGetDadosBoleto.getString("TIPOJUROS");
        tipoJuros = tipoJuros == null ? "" : tipoJuros;
        switch (tipoJuros) {
            case "D":
                jurosMora.setTipo(0);
                // Explicit nulls make setDataJuros skip the date for this type.
                jurosMora.setPorcentagem(null);
                jurosMora.setValor(null);
                break;
            case "I":
                jurosMora.setTipo(3);
                jurosMora.setPorcentagem(null);
                jurosMora.setValor(null);
                break;
            case "V":
                jurosMora.setTipo(2);
                // getDouble returns 0 for NULL, so V, P, T and A always set an amount and
                // therefore get a date.
                jurosMora.setValor(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "P":
                jurosMora.setTipo(1);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "T":
                jurosMora.setTipo(4);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "A":
                jurosMora.setTipo(5);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            default:
                BigDecimal juros = getRounded(ApiBancosHelper.getTaxaDiariaJuros(parceiroVO),2).multiply(valueOf(30L));
                if(!isNullOrZero(juros)) {
                    jurosMora.setTipo(4);
                    jurosMora.setPorcentagem(juros.doubleValue());
                }
                break;
        }
        // Must follow the switch, because setDataJuros checks whether a value or percentage was
        // set.
        setDataJuros(rsQueGetDadosBoleto, jurosMora);
        boleto.setJurosMora(jurosMora);
    }

    /**
     * Sets the number of days and the start date of interest after the due date. Nothing is set if
     * no amount was chosen or DTVENC is null.
     */
    private static void setDataJuros(ResultSet rsQueGetDadosBoleto, JurosMora jurosMora) throws SQLException {
        if (jurosMora.getValor() == null && jurosMora.getPorcentagem() == null) { return; }
        Timestamp dtTimeVencimento = rsQueGetDadosBoleto.getTimestamp("DTVENC");
        if(dtTimeVencimento == null) { return; }

        LocalDate dtVencimento = dtTimeVencimento.toLocalDateTime().toLocalDate();

        String dataJuro = rsQueGetDadosBoleto.getString("DATAJURO");
        int qtdDiasJuroPosVcto = 0;

        // Campos
        // C - Dias
        // U - Próximo dia útil
        if ("C".equals(dataJuro)) {
            // Only "C" reads DIASJURO; "U" uses one day, and any other value starts at 0 before
            // clamping.
            qtdDiasJuroPosVcto = rsQueGetDadosBoleto.getInt("DIASJURO");
        }
        if ("U".equals(dataJuro)) {
            qtdDiasJuroPosVcto = 1;
        }
        // Clamped to 1..99, so 0 or a missing rule becomes 1 and 150 becomes 99.
        qtdDiasJuroPosVcto = Math.min(qtdDiasJuroPosVcto, 99);
        qtdDiasJuroPosVcto = Math.max(qtdDiasJuroPosVcto, 1);

        jurosMora.setQtdDiasJuros(qtdDiasJuroPosVcto);
        // LocalDate.toString gives ISO year-month-day, unlike the dotted dates used elsewhere in
        // the boleto.
        jurosMora.setData(dtVencimento.plusDays(qtdDiasJuroPosVcto).toString());
    }

    /**
     * Maps TIPOMULTA to the API fine type. D carries nothing; V sends VALORMULTA as a value (type
     * 1); P sends it as a percentage (type 2). Null or any other code uses the partner's fine
     * rate, rounded to two decimals, as a type-2 percentage, but only when it is non-zero. The
     * fine date is set only when an amount was chosen.
     */
    private static void setInstrucaoMulta(ResultSet rsQueGetDadosBoleto, ApiBoleto boleto, DynamicVO parceiroVO) throws Exception {
        Multa multa = new Multa();
        boolean isPutDtMulta = false;

        String tipoMulta = rsQueGetDadosBoleto.getString("TIPOMULTA");
        tipoMulta = tipoMulta == null ? "" : tipoMulta;
        switch (tipoMulta) {
            case "D":
                multa.setTipo(0);
                multa.setPorcentagem(null);
                multa.setValor(null);
                break;
            case "V":
                multa.setTipo(1);
                multa.setValor(rsQueGetDadosBoleto.getDouble("VALORMULTA"));
                isPutDtMulta = true;
                break;
            case "P":
                multa.setTipo(2);
                multa.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORMULTA"));
                isPutDtMulta = true;
                break;
            default:
                BigDecimal taxaMulta = getRounded(BaixaHelper.getTaxaMulta(parceiroVO),2);
                if (!isNullOrZero(taxaMulta)) {
                    multa.setTipo(2);
                    multa.setPorcentagem(taxaMulta.doubleValue());
                    isPutDtMulta = true;
                }
                break;
        }
        // Types D and a zero fallback skip the date, leaving the Multa without one.
        if (isPutDtMulta) {setDataMulta(rsQueGetDadosBoleto, multa);}
        boleto.setMulta(multa);
    }

    /**
     * The fine starts DIASMULTA days after the due date when DATAMULTA is "C"; otherwise it starts
     * on the due date itself. Unlike interest, the day count is not clamped. The date is formatted
     * as dd.MM.yyyy, and nothing is set when DTVENC is null.
     */
    private static void setDataMulta(ResultSet rsQueGetDadosBoleto, Multa multa) throws SQLException {
        Timestamp dtTimeVencimento = rsQueGetDadosBoleto.getTimestamp("DTVENC");
        if(dtTimeVencimento == null) { return; }

        LocalDate dtVencimento = dtTimeVencimento.toLocalDateTime().toLocalDate();

        String dataMulta = rsQueGetDadosBoleto.getString("DATAMULTA");
        int qtdDiasMultaPosVcto = 0;

        // C - Dias
        if ("C".equals(dataMulta)) {
            qtdDiasMultaPosVcto = rsQueGetDadosBoleto.getInt("DIASMULTA");
        }

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String dtVencimentoMulta = dtVencimento.plusDays(qtdDiasMultaPosVcto).format(dateTimeFormatter);

        multa.setQtdDiasMulta(qtdDiasMultaPosVcto);
        multa.setData(dtVencimentoMulta);
    }

}

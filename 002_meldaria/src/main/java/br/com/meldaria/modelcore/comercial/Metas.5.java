package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Maintains the Transferencia (TGMTRA) release requests tied to a note (nuNota) and/or financial
 * record (nuFin), and resolves who must approve them.
 */
public class Metas {

    private BigDecimal codEmp;
    private BigDecimal codTipOper;
    private BigDecimal nuFin;
    private BigDecimal nuNota;
    private EntityFacade dwfEntityFacade;
    private double valor;
    private int sequenciaRateio;
    private BigDecimal valorDesdob;
    private boolean temCeu;
    private NativeSql sqlUsuResp;
    private NativeSql sqlUsuRespLimitOrc;
    private NativeSql sqlUsuRespLimitOrcMensalEvento;
    boolean considerarVlrSolicitacao;

    public static class StatusAprovacao {
        public String statusAprovacao;
        public String nomeLiberador;
        public BigDecimal codUsuLiberador;
    }

    private boolean diffVlrCompAnteriores(DynamicVO cabVO) throws Exception {

        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", nuNota);

        Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        
        
        if (!buscaTgfVar.isEmpty()) {
            Iterator<?> iteratorVar = buscaTgfVar.iterator();

            while (iteratorVar.hasNext()) {
                DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();
                DynamicVO cabVOCompAnterior = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", variosPedidosVO.asBigDecimal("NUNOTAORIG"));

                if (cabVO.asBigDecimal("VLRNOTA").compareTo(cabVOCompAnterior.asBigDecimal("VLRNOTA")) > 0) {
                    return true;
                }
            }

        }
        return false;
    }


    /**
     * Rejected requests also count as pending, since only status "A" and types C/M are excluded.
     */
    public static boolean existeLibOrcamentoPendentes(BigDecimal nuNota) throws Exception {
        // Verifica se existe alguma pendência de liberação de meta
        String where = "this.NUNOTA = ? AND this.STATUS <> 'A' AND this.TIPO NOT IN('C', 'M') ";
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));
        return !transferencias.isEmpty();
    }

    /**
     * Reconciles the requests of type other than C/M for this nuFin/nuNota pair: rejected ones
     * fail, pending ones are updated, and a new pending "I" request is created when none is
     * unchanged. rsetTGMCFG must be positioned on a row, since TIPMETA and PERIODO are read from
     * it.
     */
    private boolean incluirTGMTRA(ResultSet rsetTGMCFG, ParametrosTGFMET parTGFMET, double solicitado) throws Exception {
        // A zero request neither updates nor creates anything.
        if (solicitado == 0D) return false;

        boolean exigeLibNFConfirmada = MGECoreParameter.getParameterAsBoolean("mge.liberacao.metas.criterios.rateio");
        Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'", new Object[] { nuFin, nuNota }));

        boolean isDiferent = false;

        boolean result = true;

        for (PersistentLocalEntity transferenciaEntity : transferencias) {

            DynamicVO transferenciaVO = (DynamicVO) transferenciaEntity.getValueObject();

            // A rejected request blocks the save unless ehValidacaoAtualizacaoLiberacaoMetas() is
            // true.
            if ("R".equals(transferenciaVO.asString("STATUS")) && !ehValidacaoAtualizacaoLiberacaoMetas()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00972", new Exception("Solicitação de Liberação de Meta/Orçamento foi reprovada."));
            }

            isDiferent = false;

            for (Field field : parTGFMET.getClass().getFields()) {
                String fieldName = field.getName();
                fieldName = fieldName.substring(3);
                fieldName = fieldName.toUpperCase();
                // Property names come from the public fields of parTGFMET by dropping the first
                // three characters and upper-casing the rest. A field "parCodMeta" would be
                // compared with property "CODMETA". Fields with no matching property are ignored,
                // and any single mismatch marks the request as changed.
                if (transferenciaVO.containsProperty(fieldName) && !transferenciaVO.getProperty(fieldName).equals(field.get(parTGFMET))) {
                    isDiferent = true;
                }
            }

            if(isDiferent) {
                // A changed request that is already approved is refused when the parameter is off.
                // When it is on, the approvals of that note and type are deleted and the session
                // flag is set. In every changed case the loop continues before result is cleared,
                // so if no entry is unchanged a new request is created below.
                if ("A".equals(transferenciaVO.asString("STATUS")) && !exigeLibNFConfirmada && !ehValidacaoAtualizacaoLiberacaoMetas()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00974", new Exception("Solicitação de Liberação de Orçamento já foi aprovada.\nCampos que influenciam no Orçamento não podem ser modificados."));
                } else if ("A".equals(transferenciaVO.asString("STATUS")) && exigeLibNFConfirmada && !ehValidacaoAtualizacaoLiberacaoMetas()) {
                    JapeSession.putProperty("altera.criterio.nf.confirmada", true);
                    deletarTransferencias(transferenciaVO.asBigDecimal("NUNOTA"), transferenciaVO.asString("TIPO"));
                }
                continue;
            }

            // The approved value must equal valor exactly as a double. Otherwise saving fails
            // unless ehValidacaoAtualizacaoLiberacaoMetas() is true.
            if ("A".equals(transferenciaVO.asString("STATUS")) && !(transferenciaVO.asDouble("VALOR") == valor)) {
                if(!ehValidacaoAtualizacaoLiberacaoMetas()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00973", new Exception("[NUMTRANSF: " + transferenciaVO.asDouble("NUMTRANSF") + "] Valor aprovado " + transferenciaVO.asDouble("VALOR") + " diferente do valor informado: " + valor));
                }
            }

            if ("P".equals(transferenciaVO.asString("STATUS"))) {

                BigDecimal valorTransferenciaOriginal = transferenciaVO.asBigDecimalOrZero("VALOR");

                // A "F" target with positive nuFin and nuNota adds the new amount to the pending
                // value: pending 100.00 plus a request of 25.004 gives 125.00. Any other case
                // replaces the value. considerarVlrSolicitacao picks valor over solicitado, and
                // the amount is rounded to 2 places.
                if("F".equals(rsetTGMCFG.getString("TIPMETA")) && nuFin != null && nuFin.intValue() > 0 && nuNota != null && nuNota.intValue() > 0) {

                    BigDecimal valorTransferencia = transferenciaVO.asBigDecimalOrZero("VALOR");

                    transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal((considerarVlrSolicitacao) ? valor : solicitado), 2).add(valorTransferencia));
                } else {
                    transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal((considerarVlrSolicitacao) ? valor : solicitado), 2));
                }

                printLogMeta("Valor atualizado original " + valorTransferenciaOriginal + " VLRTOTNTLIBMET " + considerarVlrSolicitacao +" valor "+valor+" solicitado "+solicitado);
                transferenciaEntity.setValueObject((EntityVO) transferenciaVO);
            }

            // Any unchanged entry counts as found, so no new request is created for this call.
            result = false;
        }

        /* Inclui meta se nao foi encontrada nas ja existentes */
        if (result) {

            /* Cria um novo VO */
            DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
            /*Preenche dados do VO com base nos parametros passados*/
            for (Field field : parTGFMET.getClass().getFields()) {
                String fieldName = field.getName();
                fieldName = fieldName.substring(3);
                fieldName = fieldName.toUpperCase();
                if (transferenciaVO.containsProperty(fieldName)) {
                    transferenciaVO.setProperty(fieldName, field.get(parTGFMET));
                }

            }

            transferenciaVO.setProperty("NUNOTA", nuNota);
            transferenciaVO.setProperty("NUFIN", nuFin);
            transferenciaVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO); //Nota
            transferenciaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaRateio));

            // New requests are rounded to 4 places, while pending updates above are rounded to 2.
            transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(solicitado, 4));
            transferenciaVO.setProperty("VLRDESDOB", valorDesdob);
            transferenciaVO.setProperty("SINAL", BigDecimal.ONE);
            transferenciaVO.setProperty("CODTIPOPER", codTipOper);
            transferenciaVO.setProperty("STATUS", "P");
            transferenciaVO.setProperty("TIPO", "I");

            // PERIODO 0 takes the day of month from the default DTREF, 10 stores day 1, and any
            // other value stores 0.
            if (rsetTGMCFG.getInt("PERIODO") == 0) {
                Calendar c = new GregorianCalendar();
                c.setTime(transferenciaVO.asTimestamp("DTREF"));
                transferenciaVO.setProperty("DIA", BigDecimal.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            } else if (rsetTGMCFG.getInt("PERIODO") == 10) {
                transferenciaVO.setProperty("DIA", BigDecimal.ONE);
            } else {
                transferenciaVO.setProperty("DIA", BigDecimal.ZERO);
            }


            // Sets the company for the responsible query. It comes from the financial record, or
            // from codEmp when that record is not found, or else from the note. It is zero when
            // neither key is positive.
            if (temCeu) {
                if (nuFin != null && nuFin.intValue() > 0) {
                    try {
                        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
                        sqlUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
                    } catch (FinderException ex) {
                        sqlUsuResp.setNamedParameter("CODEMP", codEmp);
                    }
                } else if (nuNota != null && nuNota.intValue() > 0) {
                    DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
                    sqlUsuResp.setNamedParameter("CODEMP", notaVO.asBigDecimal("CODEMP"));
                } else {
                    sqlUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
                }
            }

            // This must run after the fields are copied, because the limit-based lookup reads
            // CODCENCUS, TIPO and CODMETA from this VO.
            ResponsavelCR responsavel = getResponsavel(transferenciaVO, solicitado);
            transferenciaVO.setProperty("CODUSULIB", responsavel.codUsuResp);
            transferenciaVO.setProperty("GRAU", responsavel.grauUsuResp);
            transferenciaVO.setProperty("CODCENCUSLIB", responsavel.codCenCusLib);

            if (BigDecimalUtil.getValueOrZero(nuNota).intValue() > 0) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
                // AD_REQUISIT is read only when the column exists on TGFCAB. A non-empty value
                // becomes CODUSU.
                if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                    transferenciaVO.setProperty("CODUSU", cabVO.asBigDecimal("AD_REQUISIT"));
                }
            }
            dwfEntityFacade.createEntity("Transferencia", (EntityVO) transferenciaVO);

        }

        // Returns false on every path.
        return false;
    }

    private ResponsavelCR getResponsavel(DynamicVO transferenciaVO, double valorSolicitado) throws Exception {
        // This parameter picks between the limit-based lookup per center and value and the plain
        // per-center lookup using codCenCus.
        if (MGECoreParameter.getParameterAsBoolean("usa.lib.orcamentaria.por.centro.resultado.e.vlr.excedente")) {
            return getResponsavelPorLimiteOrcamentario(transferenciaVO, valorSolicitado);
        } else {
            return getResponsavelCR(codCenCus);
        }
    }

    private BigDecimal codCenCus = BigDecimal.ZERO;
    
    public ResponsavelCR getResponsavelPorLimiteOrcamentario(DynamicVO transferenciaVO, double valorSolicitado) throws Exception {
        ResponsavelCR responsavel = new ResponsavelCR();

        BigDecimal _codCenCus = transferenciaVO.asBigDecimalOrZero("CODCENCUS");

        String tipo = transferenciaVO.asString("TIPO");

        // A missing or "I" type is replaced by the type mapped to CODMETA, when one exists. Only a
        // resulting type that is non-null and not "I" selects the monthly event query.
        if (tipo == null || "I".equals(tipo)) {
            Map<BigDecimal, String> tipos = getMapTipos();
            if (tipos != null && tipos.get(transferenciaVO.asBigDecimal("CODMETA")) != null) {
                tipo = tipos.get(transferenciaVO.asBigDecimal("CODMETA"));
            }
        }

        NativeSql queUsuResp = null;

        boolean isUsaTipo = tipo != null && !"I".equals(tipo);
        if (isUsaTipo) {
            queUsuResp = sqlUsuRespLimitOrcMensalEvento;
        } else {
            queUsuResp = sqlUsuRespLimitOrc;
        }

        boolean buscarNivelAnterior = false;

        BigDecimal codCenCusCorrente = _codCenCus;

        // Walks up the cost-center levels. It queries the current level, moves to the parent given
        // by the mask when no nonzero user is found, and stops when a user is found or the parent
        // is zero. Parameters are cleaned on each pass because the query object is reused and TIPO
        // is set only for the event query.
        do {
            ResultSet rs = null;
            try {
                queUsuResp.cleanParameters();
                queUsuResp.setNamedParameter("CODCENCUS", codCenCusCorrente);
                queUsuResp.setNamedParameter("VALOR", valorSolicitado);
                // The month window is taken from the current time, not from any date on the
                // request.
                queUsuResp.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(TimeUtils.getNow().getTime())));
                queUsuResp.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getNow().getTime())));
                if (isUsaTipo) {
                    queUsuResp.setNamedParameter("TIPO", tipo);
                }
                rs = queUsuResp.executeQuery();
                if (rs.next()) {
                    responsavel.codUsuResp = rs.getBigDecimal("CODUSU");
                    responsavel.nomeUsuResp = rs.getString("NOMEUSU");
                    responsavel.grauUsuResp = rs.getBigDecimal("GRAU");
                    responsavel.codCenCusLib = codCenCusCorrente;
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }

            buscarNivelAnterior = BigDecimalUtil.getValueOrZero(responsavel.codUsuResp).compareTo(BigDecimal.ZERO) == 0;

            if (buscarNivelAnterior) {
                int[] mascara = MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado");

                codCenCusCorrente = MGEUtils.getNivelAnterior(mascara, codCenCusCorrente);

                buscarNivelAnterior = BigDecimalUtil.getValueOrZero(codCenCusCorrente).compareTo(BigDecimal.ZERO) != 0;

            }
        } while (buscarNivelAnterior);

        // The message names the starting center, not the last level tried.
        if (BigDecimalUtil.getValueOrZero(responsavel.codUsuResp).compareTo(BigDecimal.ZERO) == 0) {
            StringBuffer msg = new StringBuffer();
            msg.append("O Centro de Resultado ").append(_codCenCus).append(" não possui Responsável com alçada suficiente para liberação.");
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06180", new Exception(msg.toString()));
        }

        return responsavel;
    }

    private ResponsavelCR getResponsavelCR(BigDecimal codCenCus) throws Exception {
        ResponsavelCR responsavel = new ResponsavelCR();
        // A null or zero center returns an empty responsible without error.
        if (BigDecimalUtil.getValueOrZero(codCenCus).compareTo(BigDecimal.ZERO) != 0) {

            sqlUsuResp.setNamedParameter("CODCENCUS", codCenCus);
            ResultSet rsUsuResp = sqlUsuResp.executeQuery();

            if (rsUsuResp.next()) {
                responsavel.codUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
                responsavel.grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
                if (rsUsuResp.getInt("CODUSURESP") == 0) {
                    // Enquanto houver CenCus E o codUsuResp for 0, procura o responsável do
                    // CenCus pai
                    while (rsUsuResp.next() && rsUsuResp.getInt("CODUSURESP") == 0) {
                        responsavel.codUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
                        responsavel.grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
                        BigDecimal crPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");
                        rsUsuResp.close();
                        // Procura responsável do CR pai
                        sqlUsuResp.setNamedParameter("CODCENCUS", crPai);
                        rsUsuResp = sqlUsuResp.executeQuery();
                    }
                }
            }

            if (BigDecimalUtil.getValueOrZero(responsavel.codUsuResp).compareTo(BigDecimal.ZERO) == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00975", new Exception("Não existe responsável configurado p/liberar Orçamento para o C.R. " + codCenCus));
            }
        }

        return responsavel;
    }

    /**
     * The answer is cached in the current JapeSession under a class-based key. Without a session
     * the query runs on every call. It is true when any active configuration has TIPOMSG L, A or S
     * and TIPODATA other than B.
     */
    public static boolean temMetas() throws Exception {
        Boolean result = null;
        String cacheKey = Metas.class.toString() + ":temMetas.cache";
        if(JapeSession.hasCurrentSession()) {
            result = (Boolean) JapeSession.getProperty(cacheKey);
        }

        if(result == null) {
            JdbcWrapper jdbc = null;
            NativeSql sqlTemMetas = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                sqlTemMetas = new NativeSql(jdbc);
                sqlTemMetas.appendSql(" SELECT DISTINCT 1 ");
                sqlTemMetas.appendSql(" FROM TGMCFG CFG ");
                sqlTemMetas.appendSql(" WHERE CFG.ATIVO = 'S' ");
                sqlTemMetas.appendSql("   AND CFG.TIPOMSG IN ('L', 'A','S') ");
                sqlTemMetas.appendSql("   AND CFG.TIPODATA <> 'B' ");

                result = sqlTemMetas.executeQuery().next();
            } finally {
                NativeSql.releaseResources(sqlTemMetas);
                JdbcWrapper.closeSession(jdbc);
            }
            if(JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, result);
            }
        }

        return result;
    }

    /**
     * The first row decides the result, since rows are ordered by STATUS descending. Only requests
     * with SINAL 1 and type other than M/C are considered. strTipo "E" matches NUNOTA and any
     * other value matches NUFIN. With no rows, every field of the result stays null.
     */
    public static StatusAprovacao getStatusAprovacao(BigDecimal nuChave, String strTipo) throws Exception {

        StatusAprovacao statusAprov = new StatusAprovacao();

        JdbcWrapper jdbc = null;
        NativeSql sqlTemAprovReprov = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            sqlTemAprovReprov = new NativeSql(jdbc);

            sqlTemAprovReprov.appendSql(" SELECT TRA.STATUS, TRA.CODUSULIB, USU.NOMEUSU ");
            sqlTemAprovReprov.appendSql(" FROM TGMTRA TRA ");
            sqlTemAprovReprov.appendSql(" , TSIUSU USU");
            sqlTemAprovReprov.appendSql(" WHERE TRA.TIPO <> 'M' ");
            sqlTemAprovReprov.appendSql("   AND TRA.TIPO <> 'C' ");
            sqlTemAprovReprov.appendSql("   AND TRA.CODUSULIB = USU.CODUSU ");
            sqlTemAprovReprov.appendSql("   AND TRA.SINAL = 1");
            if ("E".equals(strTipo)) {
                sqlTemAprovReprov.appendSql(" AND TRA.NUNOTA = :NU ");
            } else {
                sqlTemAprovReprov.appendSql(" AND TRA.NUFIN = :NU ");
            }
            sqlTemAprovReprov.appendSql(" ORDER BY TRA.STATUS DESC ");

            sqlTemAprovReprov.setNamedParameter("NU", nuChave);

            rs = sqlTemAprovReprov.executeQuery();

            if (rs.next()) {
                String status = rs.getString("STATUS");
                String liberador = rs.getString("NOMEUSU");
                BigDecimal codUsuLib = rs.getBigDecimal("CODUSULIB");
                
                if (StringUtils.getEmptyAsNull(status) == null) {
                    // A blank status is reported as "S".
                    status = "S";
                } else if ("R".equals(status)) {
                    status = "R";
                } else if ("A".equals(status)) {
                    status = "A";
                } else {

                    status = "P";
                    do {
                        if (!"P".equals(status)) {
                            status = "E";
                            break;
                        }
                    } while (rs.next());

                }

                
                // The placeholder applies only when NOMEUSU is null, because the join already
                // drops requests whose CODUSULIB has no user.
                statusAprov.nomeLiberador = (liberador != null ? liberador.trim() : "<Sem Liberador>");
                statusAprov.statusAprovacao = status;
                statusAprov.codUsuLiberador = codUsuLib;
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sqlTemAprovReprov);
            JdbcWrapper.closeSession(jdbc);
        }
        return statusAprov;
    }
}

package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComercialUtils {

    public static class DadosParcela {
        public BigDecimal valor;
        public Timestamp dtVenc;
        public Timestamp dtPrazo;
    }

	/**
	 * Passing null parcels runs the check against the stored note, not as a simulation.
	 */
	public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao, Collection mensagens, BigDecimal usuarioLogado) throws Exception {
		validarPrazo(cabVO, ehNotaComplemento, solicitacoesLiberacao, mensagens, usuarioLogado, null, null);
	}
	
	public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao, Collection mensagens, BigDecimal usuarioLogado, Collection<DadosParcela> dadosParcelas, BigDecimal codTipVenda) throws Exception {

		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		if(confirmando && ehNotaComplemento)
			return;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            if (confirmando) {
                int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
                // The zero check keeps a note with operation type 0 from being skipped when the
                // fiscal coupon parameter is unset and reads as zero.
                if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
                    return;
            }
            int limite = 0;
            int total = 0;
            // Simulation mode is on when parcels are supplied. Each violation throws its message
            // instead of creating a release request. No earlier requests are deleted, and the
            // negotiation type comes from codTipVenda rather than from the header.
            boolean isSimulacaoPagamento = (dadosParcelas != null);

            if ("V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
                EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

                DynamicVO tipoNegociacaoVO = null;
                if (isSimulacaoPagamento) tipoNegociacaoVO = getTipoNegociacao(codTipVenda);
                else {
                    // Loads the related entities onto cabVO so that TipoNegociacao and Parceiro
                    // can be read below.
                    dao.populateDeattachedValueObject(cabVO, null, true);
                    tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
                }
                DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

                // The average term is computed once and shared by both checks. It is needed when
                // the partner limit applies and PRAZOPAG is set, or when the type defines a
                // maximum average.
                if ((tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && (parceiroVO.getProperty("PRAZOPAG") != null)) || (tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0)) {
                    total = isSimulacaoPagamento ? prazoMedio(cabVO, dadosParcelas) : prazoMedio(cabVO, dwfEntityFacade);
                    if (tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && total > parceiroVO.asInt("PRAZOPAG")) {
                        String msg = "Prazo médio de vencimento maior que o permitido no cadastro de Parceiros. Há liberação pendente.";
                        if (isSimulacaoPagamento) throw new Exception(msg);
                        limite = parceiroVO.asInt("PRAZOPAG");
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        // A non-empty AD_REQUISIT on the header replaces the logged-in user as
                        // requester, but only where that column exists in TGFCAB.
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 7, BigDecimalUtil.ZERO_VALUE, "Prz", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        // Only requests still pending after processing are reported. A request
                        // that processarLiberacao resolves adds no message.
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    } else if (!isSimulacaoPagamento) LiberacaoAlcadaHelper.apagaSolicitacoEvento(
                            7,
                            cabVO.asBigDecimal("NUNOTA"), "TGFCAB");

                    if (tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0 && total > tipoNegociacaoVO.asInt("PRAZOMEDMAX")) {
                        String msg = "Prazo médio de vencimento maior que o permitido no Tipo de Negociação. Há liberação pendente.";
                        if (isSimulacaoPagamento) throw new Exception(msg);
                        limite = tipoNegociacaoVO.asInt("PRAZOMEDMAX");
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5, BigDecimalUtil.ZERO_VALUE, "PrzMed", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    } else if (!isSimulacaoPagamento) LiberacaoAlcadaHelper.apagaSolicitacoEvento(
                            5,
                            cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                } else {
                    if (!isSimulacaoPagamento) {
                        LiberacaoAlcadaHelper.apagaSolicitacoEvento(7, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                        LiberacaoAlcadaHelper.apagaSolicitacoEvento(5, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                    }
                }

                // The event is deleted unless the maximum is exceeded, which also covers PRAZOMAX
                // being 0.
                boolean apagar = true;
                if (tipoNegociacaoVO.asInt("PRAZOMAX") != 0) {
                    limite = tipoNegociacaoVO.asInt("PRAZOMAX");
                    // Flag 0 is used for the maximum check here and flag 1 for the minimum check
                    // below.
                    total = isSimulacaoPagamento ? prazoMaxMin(cabVO, dadosParcelas, 0) : prazoMaxMin(cabVO, dwfEntityFacade, 0);
                    if (total > limite) {
                        String msg = "Prazo de vencimento maior que o máximo permitido no Tipo de Negociação. Há liberação pendente.";
                        if (isSimulacaoPagamento) throw new Exception(msg);
                        apagar = false;
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "PrzMax", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }

                    }
                }
                if (!isSimulacaoPagamento && apagar)
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(6, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            } 
			else if ("C,O".indexOf(cabVO.asString("TIPMOV")) != -1 && confirmando) {
                EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

                DynamicVO tipoNegociacaoVO = null;
                dao.populateDeattachedValueObject(cabVO, null, true);
                tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
                boolean apagar = true;
                if (tipoNegociacaoVO.asInt("PRAZOMIN") != 0) {
                    limite = tipoNegociacaoVO.asInt("PRAZOMIN");
                    total = prazoMaxMin(cabVO, dwfEntityFacade, 1);
                    // A computed term of 0 never triggers the minimum check.
                    if (total > 0 && total < limite) {
                        boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
                        String msg = null;
                        LiberacaoSolicitada liberacao = null;
                        if (usaLiberacaoLimite) {
                            msg = "Prazo de vencimento menor que o mínimo permitido no Tipo de Negociação. Há liberação pendente.";
                            BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                            if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                                codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                            liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 4, BigDecimalUtil.ZERO_VALUE, "Prazo mínimo do tipo de negociação", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                            liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                            liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                            LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        } else msg = "Prazo de vencimento menor que o mínimo informado no Tipo de Negociação.";
                        // Cleared even without release control, so an existing request for this
                        // event is kept while the term stays below the minimum.
                        apagar = false;
                        // Without release control the message is always added. With it, the
                        // message is added only when the request is still pending.
                        if (!usaLiberacaoLimite || (liberacao != null && liberacao.isPendente())) {
                            if (usaLiberacaoLimite) solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    }
                }
                if (apagar)
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(4, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
    }


	public static void validarStatusAlteracaoNFeNFSe(DynamicVO cabVO) throws Exception
	{
		// The first status that forbids changes throws. CT-e is checked last.
		if(ehNFE(cabVO) && !podeAlterarNFe(cabVO)) throw new Exception("NFe com status de " + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFE")) + " não pode ser alterada.");
		if(ehNFSE(cabVO) && !podeAlterarNFSe(cabVO)) throw new Exception("NFSe com status de " + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFSE")) + " não pode ser alterada.");
		validarStatusAlteracaoCTe(cabVO);
	}

	public static void validarStatusAlteracaoCTe(DynamicVO cabVO) throws Exception
	{
		if(ehCTE(cabVO) && !podeAlterarCTe(cabVO)) throw new Exception("CT-e com status " + "\"" + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSCTE")) + "\"" + " não pode ser alterado.");

	}

	
	/**
	 * The due date is moved only when the parameter is on, and then always forward.
	 */
	public static Timestamp vctSegunda(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro) throws Exception 
	{
		boolean transfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
	
		if (!transfVenc) 
		{
			return dtVenc;
		}
		return vencimentoDiaUtil(dtVenc, cabVO, parceiro, true);
	}
	
    private static boolean ehDiaUtil(Calendar cal, BigDecimal codParc, boolean fimSemanaUtil, NativeSql queryFeriado, JdbcWrapper jdbc) throws Exception 
    {
		// The weekend test comes first, so weekend days cost no query.
		if ((!fimSemanaUtil) && (TimeUtils.isWeekend(cal.getTimeInMillis()))) 
		{
			return false;
		}
		
		// The partner's country, state and city are cached per session under the partner code. A
		// partner with no linked city caches an empty map, so the parameters bind as null and only
		// rows with NACIONAL = 'I' can match.
		String sessionKey = "LOCAL_PARCEIRO_FERIADO_COMERCIAL_UTILS_" + codParc;
		Map<String, Object> atributosFeriadoParceiro = (Map<String, Object>)JapeSession.getProperty(sessionKey);
		if (atributosFeriadoParceiro == null) 
		{
			atributosFeriadoParceiro = new HashMap<String, Object>();			
			
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
				sql.appendSql("UFS.CODUF AS ESTADO ");
				sql.appendSql(",UFS.CODPAIS AS PAIS ");
				sql.appendSql(",CID.CODCID AS CIDADE ");
			sql.appendSql("FROM ");
				sql.appendSql("TSIUFS UFS ");
				sql.appendSql(",TSICID CID ");
				sql.appendSql(",TGFPAR PAR ");
			sql.appendSql("WHERE PAR.CODPARC = ? ");
				sql.appendSql("AND PAR.CODCID = CID.CODCID ");
				sql.appendSql("AND CID.UF = UFS.CODUF ");
			
			sql.addParameter(codParc);
			
			ResultSet rset = sql.executeQuery();
			// No row, meaning the partner has no city, state or country link, leaves the map
			// empty.
			if (rset.next()) 
			{
				atributosFeriadoParceiro.put("PAIS", rset.getBigDecimal("PAIS"));
				atributosFeriadoParceiro.put("ESTADO", rset.getBigDecimal("ESTADO"));
				atributosFeriadoParceiro.put("CIDADE", rset.getBigDecimal("CIDADE"));
			}
			rset.close();
			
			JapeSession.putProperty(sessionKey, atributosFeriadoParceiro);
		}
		
		queryFeriado.setNamedParameter("PAIS", atributosFeriadoParceiro.get("PAIS"));
		queryFeriado.setNamedParameter("ESTADO", atributosFeriadoParceiro.get("ESTADO"));
		queryFeriado.setNamedParameter("CIDADE", atributosFeriadoParceiro.get("CIDADE"));
		queryFeriado.setNamedParameter("DATA", new Timestamp(cal.getTimeInMillis()));
		queryFeriado.setNamedParameter("RECORRENTE", "N");

		ResultSet rs = queryFeriado.executeQuery();

		boolean ehFeriado = false;

		// Any returned row counts as a holiday.
		ehFeriado = rs.next();
		rs.close();
		
		if (!ehFeriado) 
		{
			// recurring holidays are stored with the year 1900
			int mes = cal.get(Calendar.MONTH);
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			// The year 1900 is not a leap year, so 29 February would roll over to 1 March on a
			// lenient calendar. Clamping to 28 makes 29 February match a recurring holiday stored
			// for 28 February.
			if ((mes == Calendar.FEBRUARY) && (dia > 28)) {
				dia = 28;
			}
			Calendar calRecorrente = new GregorianCalendar();
			calRecorrente.set(Calendar.DAY_OF_MONTH, dia);
			calRecorrente.set(Calendar.MONTH, mes);
			calRecorrente.set(Calendar.YEAR, 1900);
			// The calendar starts at the current time, so the time is cleared to match the
			// date-only holiday value. Without this the recurring query would never find a row.
			TimeUtils.clearTime(calRecorrente);

			queryFeriado.setNamedParameter("DATA", new Timestamp(calRecorrente.getTimeInMillis()));
			queryFeriado.setNamedParameter("RECORRENTE", "S");
			rs = queryFeriado.executeQuery();
			ehFeriado = rs.next();
			rs.close();
		}
		return !ehFeriado;
	}
	
	public static Timestamp vencimentoDiaUtil(Timestamp dtVenc,DynamicVO cabVO, BigDecimal parceiro, boolean postergar) throws Exception 
	{
		return vencimentoDiaUtil(dtVenc, cabVO, parceiro, postergar, false);
	}
	
	public static Timestamp vencimentoDiaUtil(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro, boolean postergar, boolean fimSemanaUtil) throws Exception 
	{
		JdbcWrapper jdbc = null;
		
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtVenc.getTime());
		// The time is cleared so the comparison with DTNEG and the holiday lookups work on dates
		// only.
		TimeUtils.clearTime(cal);
		try 
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queryFeriado = new NativeSql(jdbc);
			queryFeriado.appendSql(" SELECT ");
				queryFeriado.appendSql("       1 ");
			queryFeriado.appendSql(" FROM ");
				queryFeriado.appendSql("       TSIFER ");
			queryFeriado.appendSql(" WHERE ");
				queryFeriado.appendSql("       DTFERIADO = :DATA AND ");
				queryFeriado.appendSql("       RECORRENTE = :RECORRENTE AND ");
				// A holiday applies if it matches the partner's country, state or city, or if
				// NACIONAL is 'I'.
				queryFeriado.appendSql("       (CODPAIS = :PAIS OR CODUF = :ESTADO OR CODCID = :CIDADE OR NACIONAL = 'I')");
			// The same statement runs on every step of the day loop, with two queries per day when
			// the exact date is not a holiday.
			queryFeriado.setReuseStatements(true);
			
			if (cabVO != null) 
			{
				// When a header is given, the caller's fimSemanaUtil is overridden. Weekends count
				// as business days when the due date equals the cleared DTNEG, or when TIPMOV is
				// "D".
				fimSemanaUtil = (TimeUtils.clearTime(cabVO.asTimestamp("DTNEG")).getTime() == cal.getTimeInMillis()) || ("D".equals(cabVO.getProperty("TIPMOV")));
			}
			// Moves one day at a time, forward when postergar is true and backward otherwise,
			// until the day is neither a disallowed weekend nor a holiday. For example, with
			// weekends disallowed and postergar true, a Saturday due date with no holiday on
			// Monday ends on Monday.
			while(!ehDiaUtil(cal, parceiro, fimSemanaUtil, queryFeriado, jdbc))
			{
				cal.add(Calendar.DAY_OF_WEEK, postergar ? 1 : (-1));
			}
		} 
		finally
		{
			// Runs even when a query throws, so the connection is released.
			JdbcWrapper.closeSession(jdbc);
		}
		return new Timestamp(cal.getTimeInMillis());
	}

    private static boolean ehTopDeAmostra(BigDecimal codTop) throws Exception
    {
        List<?> topsAmostra = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("lista.tops.envio.amostras")));

        // Codes are compared as ints, so scale is ignored. For example, 10.0 and 10 match.
        int topAmostraComparar = codTop.intValue();
        BigDecimal topAmostra;
        for(Iterator<?> ite = topsAmostra.iterator(); ite.hasNext();)
        {
            topAmostra = (BigDecimal)ite.next();
            if(topAmostraComparar == topAmostra.intValue())
                return true;
        }

        return false;
    }

    private static BigDecimal empresaCusto(BigDecimal codEmp) throws Exception
	{	
		boolean paramCustoPorEmprsa = ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();
		if (paramCustoPorEmprsa) {
			return codEmp;
		} else {
			// Without per-company cost, every company maps to company 1.
			return BigDecimal.ONE;
		}
	}
	
	private static boolean existeCampoAdicionalMGE(String campo, String tabela, EntityFacade dwfEntityFacade) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// One row is enough, because only the column metadata is read.
			jdbcWrapper.setMaxRows(1);
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT *  FROM " + tabela);
			RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
			Collection<RowSet.ColumnMetadata> colsMd = rowSet.getColumnsMetadata();
			for(Iterator iterator = colsMd.iterator(); iterator.hasNext();) {
				RowSet.ColumnMetadata col = (RowSet.ColumnMetadata)iterator.next();
				String colName = col.getName();
				// Column names are compared case-sensitively.
				if(campo.equals(colName))
					return true;
			}
		} finally {
			// Also runs after the early return inside the loop.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return false;
	}

    private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception
    {
        boolean paramUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
        if (paramUsaLocalCusto){
            return codLocal;
        } else {
            // Without per-location cost, every location maps to 0.
            return BigDecimal.ZERO;
        }
    }
}

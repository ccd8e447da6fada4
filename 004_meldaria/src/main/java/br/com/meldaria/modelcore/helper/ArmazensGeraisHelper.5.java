package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {


	public static DynamicVO getTop(int codTipOper, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			String campos = "CODTIPOPER,DHALTER,TIPMOV,PENDENTE,ATUALEST,CODMODRO,BASENUMERACAO,CALCICMS"; //TODO: Passar a busca completa da TOP (todos os campos)
			sql.appendSql(" SELECT ");
			sql.appendSql(campos);
			sql.appendSql(" FROM ");
			sql.appendSql(" TGFTOP T1  " );
			sql.appendSql(" WHERE  " );
			sql.appendSql(" T1.ATIVO = 'S' AND  " );
			// Takes only the newest DHALTER version of the TOP, and that version must be active.
			// An inactive newest version gives no row even if an older one is active.
			sql.appendSql(" T1.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T1.CODTIPOPER = T2.CODTIPOPER ) AND ");
			sql.appendSql(" T1.CODTIPOPER = ? ");		
			sql.addParameter(Integer.valueOf(codTipOper));
			
			// Only the fields in campos are loaded into the VO.
			Collection<DynamicVO> tops = sql.asVOCollection("TipoOperacao", campos);
			if (tops.isEmpty()) {
				// No active TOP found: the error message places the code between two bundle
				// strings.
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07037", new Exception(I18nServerSideBundle.getString("msgTopRomaneioNaoEncont", ArmazensGeraisHelper.class) + codTipOper + I18nServerSideBundle.getString("msgInativaOuNaoAtuEst", ArmazensGeraisHelper.class)));
			}
			return tops.iterator().next();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}



	private static DynamicVO getTopOrigem(BigDecimal codTipOper, Timestamp dhAlter, EntityFacade dwfEntityFacade) throws Exception {
		PersistentLocalEntity entityTop = null;
		try {
			// TipoOperacao is keyed by the pair of code and DHALTER, so a specific version is
			// fetched.
			entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] {codTipOper, dhAlter});
		} catch (FinderException e) {
			MGEModelException.throwMe(e);
		}

		if (entityTop == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04041", new IllegalArgumentException("Top " + codTipOper + I18nServerSideBundle.getString("msgNaoEncontrada", ArmazensGeraisHelper.class)));
		}

		return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
	}

	public static BigDecimal getValorUinitario(BigDecimal numContrato, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Latest quotation of the contract's currency divided by UNICONVSC. For 120 and 60
			// this gives 2. With no row the result stays zero.
			sql.appendSql("SELECT (COT.COTACAO / CON.UNICONVSC) AS COTACAO");
			sql.appendSql(" FROM TSICOT COT, TCSCON CON ");
			sql.appendSql(" WHERE CON.CODMOEDA = COT.CODMOEDA AND CON.NUMCONTRATO = ?");
			// Only the most recent DTMOV of that currency is used.
			sql.appendSql("   AND COT.DTMOV = (SELECT MAX(T2.DTMOV) FROM TSICOT T2 WHERE T2.CODMOEDA = COT.CODMOEDA)");
			sql.addParameter(numContrato);

			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("COTACAO");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	public static BigDecimal getValorUnitarioComNotaVinculada(BigDecimal numPesagem, BigDecimal numNotaEntrada, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Fallback chain: the unit price on the linked note for this product, then the
			// weighing item's VALUNIT, then the contract's latest quotation per conversion unit,
			// then 0.
			sql.appendSql("SELECT ");
			sql.appendSql("\tNULLVALUE( ");
			sql.appendSql("\tNULLVALUE( ");
			sql.appendSql("\tNULLVALUE( ");

			// The row limit syntax differs by database. Which matching item is taken is not
			// ordered.
			if(jdbc.isOracle()) {
				sql.appendSql("(SELECT ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = I.NUMNOTATRANS AND ITE.CODPROD = I.CODPROD AND ROWNUM <= 1),");
			}else {
				sql.appendSql("(SELECT TOP 1 ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = I.NUMNOTATRANS AND ITE.CODPROD = I.CODPROD),");
			}

			sql.appendSql("\t\tI.VALUNIT), ");
			sql.appendSql("\t\t( ");//caso não tenha vlrUnit na nota de entrada tem que calcular a partir do contrato e cotação
			sql.appendSql("\t\t\tSELECT ");
			sql.appendSql("\t\t\t\t( ");
			sql.appendSql("\t\t\t\t\tCOT.COTACAO / CON.UNICONVSC ");
			sql.appendSql("\t\t\t\t) ");
			sql.appendSql("\t\t\tFROM ");
			sql.appendSql("\t\t\t\tTSICOT COT, ");
			sql.appendSql("\t\t\t\tTCSCON CON ");
			sql.appendSql("\t\t\tWHERE ");
			sql.appendSql("\t\t\t\tCON.CODMOEDA = COT.CODMOEDA ");
			sql.appendSql("\t\t\t\tAND CON.NUMCONTRATO = I.NUMCONTRATO ");
			sql.appendSql("\t\t\t\tAND COT.DTMOV =( ");
			sql.appendSql("\t\t\t\t\tSELECT ");
			sql.appendSql("\t\t\t\t\t\tMAX( T2.DTMOV ) ");
			sql.appendSql("\t\t\t\t\tFROM ");
			sql.appendSql("\t\t\t\t\t\tTSICOT T2 ");
			sql.appendSql("\t\t\t\t\tWHERE ");
			sql.appendSql("\t\t\t\t\t\tT2.CODMOEDA = COT.CODMOEDA ");
			sql.appendSql("\t\t\t\t) ");
			sql.appendSql("\t\t) ");
			sql.appendSql("\t),0) AS VLRUNIT ");
			sql.appendSql("FROM ");
			sql.appendSql("\tTGAPES P, ");
			sql.appendSql("\tTGAPESI I, ");
			sql.appendSql("\tTGFVEI V ");
			sql.appendSql("WHERE ");
			// The inner join on the vehicle table means a weighing without a matching vehicle
			// yields no row, and 0 is returned.
			sql.appendSql("\tV.CODVEICULO = P.CODVEIC ");
			sql.appendSql("\tAND P.NUMPESAGEM = I.NUMPESAGEM ");
			sql.appendSql("\tAND P.NUMPESAGEM = ? ");
			sql.appendSql("\tAND I.NUMNOTATRANS = ? ");
			sql.addParameter(numPesagem);
			sql.addParameter(numNotaEntrada);

			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("VLRUNIT");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	public static BigDecimal getValorUnitarioComNotaVinculadaComercializacao(BigDecimal numNotaEntrada, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Takes the first item of the note whatever its product. A note without items gives 0.
			if(jdbc.isOracle()) {
				sql.appendSql("SELECT ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = ? AND ROWNUM <= 1");
			}else {
				sql.appendSql("SELECT TOP 1 ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = ?");
			}
			sql.addParameter(numNotaEntrada);


			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("VLRUNIT");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	public static BigDecimal verificaSeAindaExigeLiberacao(BigDecimal numLaudo, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Counts release requests still pending (DHLIB null) for this laudo. Zero means
			// nothing left to release. The result is a count, not a price, despite the variable
			// name.
			sql.appendSql("SELECT COUNT(*) AS TOTAL FROM TSILIB WHERE EVENTO = 83 AND NUCHAVE = :NUCHAVE AND DHLIB IS NULL"); 
			sql.setNamedParameter("NUCHAVE", numLaudo);


			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("TOTAL");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	
	/**
	 * Builds and persists a released header dated now, taking the TOP, partner, company and
	 * contract data from the weighing item.
	 */
	private static DynamicVO incluiCab(CACHelper cacHelper, EntityFacade dwfEntityFacade, DynamicVO top, DynamicVO itemPesagemVO, boolean isNFTrans) throws Exception {
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

		// The note number is copied only for transfer notes with a positive NUMPROD. Otherwise the
		// header keeps its default numbering.
		if(itemPesagemVO.asBigDecimal("NUMPROD").compareTo(BigDecimalUtil.ZERO_VALUE) > 0 && isNFTrans) {
			cabVO.setProperty("NUMNOTA", itemPesagemVO.asBigDecimal("NUMPROD"));
		}

		Timestamp now = TimeUtils.getNow();

		DynamicVO contratoVO = itemPesagemVO.asDymamicVO("ContratoArmazenagemGeral");

		cabVO.setProperty("CODPARC", itemPesagemVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", itemPesagemVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", now);
		cabVO.setProperty("DTFATUR", now);
		cabVO.setProperty("DTENTSAI", now);
		cabVO.setProperty("DTMOV", now);
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		// Zero unless a vehicle with the weighing's plate is found below. An empty plate counts as
		// none.
		cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", itemPesagemVO.asBigDecimal("NUMCONTRATO"));
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));

		String placa = StringUtils.getEmptyAsNull(itemPesagemVO.asString("PesagemMultipla.PLACA"));

		if (placa != null) {
			Collection<DynamicVO> veiculosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Veiculo", "this.PLACA = ?", new Object[] {placa}));
			if (!veiculosVO.isEmpty()) {
				// Several vehicles with the same plate: the first one returned is used.
				cabVO.setProperty("CODVEICULO", veiculosVO.iterator().next().asBigDecimal("CODVEICULO"));
			}
		}

		// Persisted through CACHelper. The same VO is returned to the caller.
		cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", cabVO, null, null));

		return cabVO;

	}
	
	public static BigDecimal getQtdImpureza(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

		BigDecimal qtdImpurezas = BigDecimalUtil.ZERO_VALUE;
		// A parameter value of 0 turns impurity calculation off, and zero is returned without
		// querying.
		int fCodImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codImpureza");

		if (fCodImpureza != 0) {

			NativeSql sql = null;
			ResultSet rset = null;

			try {
				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT ");
				// Net weight times the impurity percentage. For gross 1000, tare 200 and 2: (1000
				// - 200) * 2 / 100 = 16.
				sql.appendSql("(( CLL.PESOBRUTO - TARA ) * CLR.DESCONTAR )/ 100 AS QTDIMPUREZA");
				sql.appendSql(" FROM TGACLL CLL, TGACLR CLR");
				sql.appendSql(" WHERE");
				sql.appendSql(" CLL.NUCLL = CLR.NUCLL");
				sql.appendSql(" AND CLL.NUNOTA = :NUNOTA");
				sql.appendSql(" AND CLR.CODCLC = :CODCLC");


				sql.setNamedParameter("NUNOTA", nuNota);
				sql.setNamedParameter("CODCLC", fCodImpureza);

				rset = sql.executeQuery();

				if (rset.next()) {
					// A null result counts as zero. Only the first row is read.
					qtdImpurezas = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDIMPUREZA"));
				}

			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return qtdImpurezas;
	}
	

public static String isExigeLiberacao(BigDecimal codclc, BigDecimal codresul, BigDecimal codClt) throws Exception {
	
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbcWrapper = null;
	NativeSql nativeSql = null;
	ResultSet rset = null;
	// Defaults to requiring release when no band matches the result. If several bands match, the
	// first row returned wins.
	String exigLib = "S";

	try {
		// Opens its own Jape session and JDBC session and closes both in finally, so callers need
		// not supply either.
		hnd = JapeSession.open();
		jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();
		nativeSql = new NativeSql(jdbcWrapper);

		nativeSql.appendSql(" SELECT ");
		nativeSql.appendSql("\tEXIBLIB ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql("\tTGAPCI ");
		nativeSql.appendSql(" WHERE ");
		nativeSql.appendSql("\tCODCLC = :CODCLC ");
		nativeSql.appendSql("\tAND CODCLT = :CODCLT ");
		// The band is open below and closed above. A result equal to VALMIN does not match that
		// band, but one equal to VALMAX does.
		nativeSql.appendSql("\tAND VALMIN < :RESULTADO ");
		nativeSql.appendSql("\tAND VALMAX >= :RESULTADO ");

		nativeSql.setNamedParameter("CODCLC", codclc);
		nativeSql.setNamedParameter("CODCLT", codClt);
		nativeSql.setNamedParameter("RESULTADO", codresul);

		rset = nativeSql.executeQuery();

		if (rset.next()) {
			exigLib = rset.getString("EXIBLIB");
		}

	} catch (Exception e) {
		// Any failure is rethrown through MGEModelException.
		MGEModelException.throwMe(e);
	} finally {
		NativeSql.releaseResources(nativeSql);
		JdbcUtils.closeResultSet(rset);
		JdbcWrapper.closeSession(jdbcWrapper);
		JapeSession.close(hnd);
	}

	return exigLib;

}

public static BigDecimal calcularDescontosPesagem(DynamicVO vo, boolean isVincula, BigDecimal nucll) throws Exception {
	BigDecimal pesoLiq = BigDecimalUtil.ZERO_VALUE;
	// A missing gross weight or tare counts as zero. The net weight is used only in the linking
	// branch.
	pesoLiq = vo.asBigDecimalOrZero("PESOBRUTO").subtract(vo.asBigDecimalOrZero("TARA"));

	BigDecimal pesoDes = BigDecimalUtil.ZERO_VALUE;

	JdbcWrapper jdbc = null;
	try {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		if (isVincula) {
			// The discount is rounded to 2 decimal places whichever branch computes it.
			pesoDes = BigDecimalUtil.getRounded(
					isVinculaDesvinculaLaudo(nucll, pesoLiq, jdbc),
					2);
		} else {
			pesoDes = BigDecimalUtil.getRounded(
					getLaudoDesconto(nucll, jdbc, null, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE),
					2);
		}
	} catch (Exception e) {
		MGEModelException.throwMe(e);
	} finally {
		JdbcWrapper.closeSession(jdbc);
	}
	return pesoDes;

}

public static BigDecimal isVinculaDesvinculaLaudo(BigDecimal nucll, BigDecimal totalPes, JdbcWrapper jdbc) throws Exception {
	BigDecimal totalDesconto = BigDecimalUtil.ZERO_VALUE;
	boolean usaProdPadClassCas = (Boolean) MGECoreParameter.getParameter("mgearmazem.laudo.class.desc.casacata");

	NativeSql calcDesconto = new NativeSql(jdbc);

	ResultSet resultSet = null;

	// A zero laudo number means no classification, so no discount and no query.
	if(nucll.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
		return totalDesconto;
	}

	try{

		if(usaProdPadClassCas) {
			//Versão de desconto proposto: Casacata - Sobre desconto anterior

			calcDesconto.appendSql(" SELECT TGACLC.ORDEM, TGACLR.DESCONTAR ");
			calcDesconto.appendSql(" FROM TGACLC TGACLC, TGACLR TGACLR " );
			calcDesconto.appendSql(" WHERE TGACLC.CODCLC = TGACLR.CODCLC AND ");
			calcDesconto.appendSql(" TGACLR.NUCLL= :NUCLL ");
			calcDesconto.appendSql(" ORDER BY TGACLC.ORDEM");
			calcDesconto.setNamedParameter("NUCLL", nucll);

			resultSet = calcDesconto.executeQuery();

			// Starts from the full weight. The discount returned is the gap between this and what
			// remains after the loop.
			BigDecimal totalPesComDesc = totalPes;

			while(resultSet.next()){
				if(resultSet.getBigDecimal("DESCONTAR").compareTo(BigDecimalUtil.ZERO_VALUE) > 0){//Aplica somente se o desconto for maior que zero.
					// Each positive DESCONTAR is applied to what is left after the earlier ones,
					// in ORDEM order, so the total is below the plain sum. For 1000 with 2 and 3
					// percent: 1000 → 980 → 950.6, a discount of 49.4 against 50 when summed.
					totalPesComDesc = totalPesComDesc.subtract(totalPesComDesc.multiply(resultSet.getBigDecimal("DESCONTAR")).divide(BigDecimalUtil.CEM_VALUE));
				}
			}

			totalDesconto = totalPes.subtract(totalPesComDesc);

		}else {
			//Versão de desconto proposto: Somatório - Padrão atual				
			calcDesconto.appendSql(" SELECT  ");
			calcDesconto.appendSql(" \tSUM( LI.DESCONTAR ) AS TOTAL ");
			calcDesconto.appendSql(" FROM ");
			calcDesconto.appendSql(" \tTGACLR LI ");
			calcDesconto.appendSql(" WHERE ");
			calcDesconto.appendSql(" \tLI.NUCLL = :NUCLL");

			calcDesconto.setNamedParameter("NUCLL", nucll);

			resultSet = calcDesconto.executeQuery();

			if(resultSet.next() && (resultSet.getBigDecimal("TOTAL") != null)
					&& (BigDecimalUtil.ZERO_VALUE.compareTo(resultSet.getBigDecimal("TOTAL")) < 0)) {
				// Summed percentages over the whole weight, rounded to 2 places. For 1000 with a
				// total of 5: 1000 * 5 / 100 = 50.00. A null, zero or negative total leaves the
				// discount at zero.
				totalDesconto = BigDecimalUtil.getRounded(totalPes.multiply(resultSet.getBigDecimal("TOTAL")).divide(BigDecimalUtil.CEM_VALUE), 2);
			}						
		}

	}finally{
		JdbcUtils.closeResultSet(resultSet);
		NativeSql.releaseResources(calcDesconto);				
	}

	return totalDesconto;
}



}

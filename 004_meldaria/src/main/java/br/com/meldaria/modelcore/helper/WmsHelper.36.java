package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WmsHelper implements IWmsHelper {

	private static StringBuffer mgsLog = null;
	private static EntityFacade dwfEntityFacade;
	private static NativeSql nativeSql;

	/**
	 * Retorna a DTREC do registro de maior sequência do inventário.
	 * Tabela de origem -> tgwivr
	 */
	public static Timestamp getDtRecByInventarioRotativo(BigDecimal nuIvt) throws Exception {
		ResultSet resultSet = null;
		JdbcWrapper jdbc = null;
		try {
			// This local variable hides the static field of the same name.
			EntityFacade dwfEntityFacade = getDwfEntityFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();
			nativeSql.appendSql("SELECT DTREC AS DTREC");
			nativeSql.appendSql(" FROM TGWIVR ");
			nativeSql.appendSql(" WHERE NUIVT  = :NUIVT");
			// Rows are sorted by descending SEQUENCIA and only the first is read, so this gives
			// the DTREC of the highest sequence, or null when the inventory has no rows.
			nativeSql.appendSql(" ORDER BY SEQUENCIA DESC");
			nativeSql.setNamedParameter("NUIVT", nuIvt);
			resultSet = nativeSql.executeQuery();
			if (!resultSet.next()) {
				return null;
			}
			return resultSet.getTimestamp("DTREC");
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static void validarDtvalOrigem(DynamicVO itemTarefaVO, Timestamp dtVal, BigDecimal codParc,
										  BigDecimal nuTarefa, JdbcWrapper jdbc) throws Exception {

		BigDecimal nuRecebimento = NativeSql.getBigDecimal("NURECEBIMENTO", "TGWTRA", "NUTAREFA = ? AND NURECEBIMENTO IS NOT NULL", new Object[]{nuTarefa});
		boolean ehRecebimento = nuRecebimento != null && nuRecebimento.intValue() > 0;

		NativeSql queVerificaDtVal = new NativeSql(jdbc);
		ResultSet rsVerificaDtVal = null;

		// Receiving tasks, meaning those with an NURECEBIMENTO above zero in TGWTRA, skip the
		// check. Other tasks must find a TGWESTVAL row that matches every key and has exactly this
		// DTVAL, or they fail with WMS_E00953.
		if (!ehRecebimento) {
			try {
				queVerificaDtVal.appendSql("SELECT 1");
				queVerificaDtVal.appendSql(" \tFROM TGWESTVAL ESTV ");
				queVerificaDtVal.appendSql(" WHERE ESTV.CODEMP = :CODEMP ");
				queVerificaDtVal.appendSql("   AND ESTV.CODLOCAL = :CODLOCAL ");
				queVerificaDtVal.appendSql("   AND ESTV.CONTROLE = :CONTROLE ");
				queVerificaDtVal.appendSql("   AND ESTV.CODEND = :CODEND ");
				queVerificaDtVal.appendSql("   AND ESTV.CODPROD = :CODPROD ");
				queVerificaDtVal.appendSql("   AND ESTV.CODVOL = :CODVOL ");
				queVerificaDtVal.appendSql("   AND ESTV.CODPARC = :CODPARC ");
				queVerificaDtVal.appendSql("   AND ESTV.DTVAL = :DTVAL ");
				queVerificaDtVal.setNamedParameter("CODEMP", itemTarefaVO.asBigDecimal("CODEMP"));
				queVerificaDtVal.setNamedParameter("CODLOCAL", itemTarefaVO.asBigDecimal("CODLOCAL"));
				queVerificaDtVal.setNamedParameter("CONTROLE", itemTarefaVO.asString("CONTROLE"));
				// The origin address and origin unit of the item are compared with CODEND and
				// CODVOL of the stock.
				queVerificaDtVal.setNamedParameter("CODEND", itemTarefaVO.asBigDecimal("CODENDORIGEM"));
				queVerificaDtVal.setNamedParameter("CODPROD", itemTarefaVO.asBigDecimal("CODPROD"));
				queVerificaDtVal.setNamedParameter("CODVOL", itemTarefaVO.asString("CODVOLORIG"));
				queVerificaDtVal.setNamedParameter("CODPARC", codParc);
				queVerificaDtVal.setNamedParameter("DTVAL", dtVal);
				rsVerificaDtVal = queVerificaDtVal.executeQuery();
				if (!rsVerificaDtVal.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00953", new Exception("A data de validade informada é divergente com a data de validade registrada em estoque para o endereço de origem!"));
				}

			} finally {
				JdbcUtils.closeResultSet(rsVerificaDtVal);
				NativeSql.releaseResources(queVerificaDtVal);
			}
		}
	}

	private static Timestamp getDataFabricacao(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String lote) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataValidade = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			NativeSql queTGFEST = new NativeSql(jdbc);
			queTGFEST.appendSql(" SELECT DTFABRICACAO ");
			queTGFEST.appendSql(" FROM TGFEST ");
			queTGFEST.appendSql(" WHERE CODEMP = :CODEMP ");
			queTGFEST.appendSql(" AND CODPROD = :CODPROD ");
			queTGFEST.appendSql(" AND CODLOCAL = :CODLOCAL ");
			queTGFEST.appendSql(" AND CONTROLE = :CONTROLE ");
			queTGFEST.setNamedParameter("CODEMP", codEmp);
			queTGFEST.setNamedParameter("CODPROD", codProd);
			queTGFEST.setNamedParameter("CODLOCAL", codLocal);
			queTGFEST.setNamedParameter("CONTROLE", lote);
			rsTGFEST = queTGFEST.executeQuery();
			// Only the first matching row is read. The result is null when no stock row exists.
			if (rsTGFEST.next()) {
				dataValidade = rsTGFEST.getTimestamp("DTFABRICACAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
			JdbcWrapper.closeSession(jdbc);
		}

		return dataValidade;
	}

	public static Collection<DynamicVO> listaTarefasParaExcluir(EntityFacade dwfEntityFacade, BigDecimal nutarefa, BigDecimal codUsu) throws Exception {
		NativeSql queBuscaTarefas = null;
		ResultSet rset = null;
		Collection<DynamicVO> tarefasVOs = new ArrayList<>();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		try {
			queBuscaTarefas = new NativeSql(jdbc);
			queBuscaTarefas.appendSql("SELECT NUTAREFA, SEQUENCIATAREFA , CODUSU ,SEQUENCIA ");
			queBuscaTarefas.appendSql(" FROM TGWTEC");
			// Returns all other tasks of the user, leaving out the given one. The collection is
			// empty when there are none.
			queBuscaTarefas.appendSql(" WHERE TGWTEC.CODUSU = :CODUSU AND TGWTEC.NUTAREFA <> :NUTAREFA ");
			queBuscaTarefas.setNamedParameter("CODUSU", codUsu);
			queBuscaTarefas.setNamedParameter("NUTAREFA", nutarefa);
			rset = queBuscaTarefas.executeQuery();
			while (rset.next()) {
				DynamicVO tecVO = new DynamicVOPojo();
				tecVO.setProperty("NUTAREFA", rset.getBigDecimal("NUTAREFA"));
				tecVO.setProperty("SEQUENCIATAREFA", getControle(rset.getString("SEQUENCIATAREFA")));
				tecVO.setProperty("CODUSU", rset.getBigDecimal("CODUSU"));
				tecVO.setProperty("SEQUENCIA", rset.getString("SEQUENCIA"));
				tarefasVOs.add(tecVO);
			}
		} catch (IllegalStateException e) {
			// Only IllegalStateException is wrapped and registered. Other exceptions pass through
			// unchanged.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07873", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queBuscaTarefas);
		}
		return tarefasVOs;
	}

	public static boolean existeSeparacaoFilhaCancelada(BigDecimal nuTarefa, JdbcWrapper jdbc) throws Exception {
		boolean result = false;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT SEPFILHA.* ");
			sql.appendSql(" FROM TGWSEP SEPMAE ");
			sql.appendSql("  INNER JOIN TGWSEP SEPFILHA ON SEPMAE.NUSEPARACAO =  SEPFILHA.NUSEPMAE  ");
			sql.appendSql("  WHERE SEPMAE.NUTAREFA = :NUTAREFA ");
			sql.appendSql("  AND SEPFILHA.CANCELADA = 'S' ");
			sql.setNamedParameter("NUTAREFA", nuTarefa);
			rset = sql.executeQuery();
			// Only whether a row exists matters. One cancelled child separation is enough to
			// return true.
			if (rset.next()) {
				result = true;
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		return result;
	}

	public static void gravarLogWMS(String moduloLog, String msg) throws MGEModelException {
		FileWriter writer = null;
		try {
			// Nothing is buffered or written unless the parameter is enabled, so calls made while
			// it is off are dropped.
			if (MGECoreParameter.getParameterAsBoolean("mgewms.log.ajuste.inventario")) {
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
				String dtHora = sdf.format(TimeUtils.getNow());
				File logFolder = new File(SWRepositoryUtils.getBaseFolder(), "Wms-logs/logs//inventario");
				// "INICIADO" starts a new run: it discards earlier text and creates the folder.
				// "FINALIZADO" writes the whole buffer to a new file. Other messages only
				// accumulate.
				if ("INICIADO".equals(msg)) {
					mgsLog = new StringBuffer();
					if (!logFolder.exists()) {
						logFolder.mkdirs();
					}
				}
				// This line needs a prior "INICIADO" call in the same run, because only that call
				// creates the buffer; otherwise the failure is rethrown as MGEModelException. The
				// leading \r separates entries inside the file.
				mgsLog.append("\r[" + moduloLog + ": " + dtHora + "] - " + msg);
				if ("FINALIZADO".equals(msg)) {
					// dtHora has 14 digits, day first, down to seconds, so two runs finishing in
					// the same second name the same file.
					String fileName = "AjusteInventario_" + dtHora + ".txt";
					writer = new FileWriter(new File(logFolder, fileName));
					writer.append(mgsLog.toString()).append("\n");
				}
			}
		} catch (Exception e) {
			System.out.println("Impossível guardar log em arquivo. Veja o erro: ");
			MGEModelException.throwMe(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	public static void validaExistenciaDependenciaRecebimento(BigDecimal nuRecebimento, JdbcWrapper jdbc) throws Exception {
		NativeSql queVerificaDependenciaRecebimento = null;
		ResultSet rset = null;

		try {
			queVerificaDependenciaRecebimento = new NativeSql(jdbc);
			queVerificaDependenciaRecebimento.appendSql(" SELECT  1 ");
			queVerificaDependenciaRecebimento.appendSql("   FROM TGWREC REC ");
			queVerificaDependenciaRecebimento.appendSql("  INNER JOIN TGWTDP TDP ON(REC.NUTAREFA = TDP.NUTAREFA) ");
			queVerificaDependenciaRecebimento.appendSql("  INNER JOIN TGWITT ITT ON(TDP.NUTAREFADEP = ITT.NUTAREFA AND TDP.SEQUENCIADEP = ITT.SEQUENCIA) ");
			queVerificaDependenciaRecebimento.appendSql("  WHERE REC.NURECEBIMENTO = :NURECEBIMENTO ");
			// A dependency on another task blocks when its item is in situation A or E. A
			// dependency of the task on itself blocks only in situation E.
			queVerificaDependenciaRecebimento.appendSql("    AND ITT.SITUACAO IN ('A','E') AND (TDP.NUTAREFA <> TDP.NUTAREFADEP OR ITT.SITUACAO IN ('E')) ");
			queVerificaDependenciaRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

			rset = queVerificaDependenciaRecebimento.executeQuery();

			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00827", new Exception("Recebimento não pode ser cancelado pois possui tarefas que dependem deste."));
			}
		} finally {
			NativeSql.releaseResources(queVerificaDependenciaRecebimento);
			JdbcUtils.closeResultSet(rset);
		}
	}

	public static List<BigDecimal> getAreasPermitidas(BigDecimal codUsu, JdbcWrapper jdbc) {
		List<BigDecimal> result = new ArrayList<>();
		NativeSql sql = null;
		ResultSet rs = null;
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT UAS.CODAREASEP");
			sql.appendSql(" FROM TGWSEP SEP ");
			sql.appendSql("  INNER JOIN TGWITT ITT ON (SEP.NUTAREFA = ITT.NUTAREFA) ");
			sql.appendSql("  INNER JOIN TGWARS ARS ON (ARS.CODAREASEP = ITT.CODAREASEP) ");
			sql.appendSql("  INNER JOIN TGWUAS UAS ON (ARS.CODAREASEP = UAS.CODAREASEP) ");
			sql.appendSql("  INNER JOIN TGWEAS EAS ON (EAS.CODAREASEP = UAS.CODAREASEP) ");
			sql.appendSql("  INNER JOIN TGWEND ENDO ON(ENDO.CODEND = ITT.CODENDORIGEM) ");
			sql.appendSql(" WHERE  (ITT.SITUACAO IN ('A', 'E')) ");
			sql.appendSql("  AND ARS.POSESTEIRASEP IN ('I','M','T') ");
			sql.appendSql("  AND SEP.SITUACAO IN (0, 1, 2) ");
			// An area counts only when the origin address of the item falls inside the address
			// range of that area.
			sql.appendSql("  AND ENDO.ENDERECO BETWEEN EAS.ENDERECOINI AND EAS.ENDERECOFIM ");
			sql.appendSql("  AND UAS.CODUSUSEP = :CODUSUSEP ");
			sql.setNamedParameter("CODUSUSEP", codUsu);
			rs = sql.executeQuery();
			while (rs.next()) {
				result.add(rs.getBigDecimal("CODAREASEP"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return result;
	}

}

/*
 * Generates the next asset code (CODBEM) for a product. When a ControleNumeracao row exists for
 * "TCIBEM-<product>" under company 1, the lowest unused numeric code above its ULTCOD is chosen
 * and saved back as the new ULTCOD. Otherwise the highest existing code plus one comes from an
 * external SQL file, and with no row at all the result stays 1. The fields codProd and sql are
 * shared by generateKey and getNextFillingBlanks for one call and are cleared in the finally
 * block.
 */
package br.com.meldaria.modelcore.dwfdata.keygen.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.tci.sql.LoaderKeyGenTCI;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CodigoBemKeyGen implements KeyGenerator {

	/**
	 * Number of candidate codes fetched per query round in getNextFillingBlanks.
	 */
	private static final int blockSize = 50;
	private BigDecimal codProd;
	/**
	 * Query built lazily on first use and reused across recursive rounds; its CODPROD parameter is
	 * bound only once.
	 */
	private NativeSql sql;

	@Override
	public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal result = BigDecimal.ONE;
		NativeSql queUltimoCodigo = null;
		ResultSet rQueUltimoCodigo = null;
		try {
			hnd = JapeSession.open();

			jdbc = event.getJdbcWrapper();
			DynamicVO vo = (DynamicVO) event.getVo();
			this.codProd = vo.asBigDecimal("CODPROD");
			if (codProd == null || codProd.compareTo(BigDecimal.ZERO) < 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05387", new Exception("É necessário informar um Produto."));
			}
			
			String arquivo = "TCIBEM-"+codProd.toString();

			Collection controleNumeracao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?",	new Object[] {arquivo,BigDecimal.ONE} ));
			if(!controleNumeracao.isEmpty()){
				PersistentLocalEntity persistentControleNumeracao = (PersistentLocalEntity) controleNumeracao.iterator().next();
				DynamicVO controleVO = (DynamicVO) persistentControleNumeracao.getValueObject();
				// The chosen code is written back as ULTCOD, so the next call starts searching
				// above it.
				result = getNextFillingBlanks(controleVO.asLong("ULTCOD"), jdbc);

				controleVO.setProperty("ULTCOD", result);
				persistentControleNumeracao.setValueObject((EntityVO) controleVO);
			} else {
				queUltimoCodigo = new NativeSql(jdbc);
				queUltimoCodigo.loadSql(LoaderKeyGenTCI.class, "queUltimoCodigo.sql");
				// tipo de banco 0 = Oracle
				if(event.getEntityDAO().getDatabaseType() == 0){
					queUltimoCodigo.removeSQLComment("ORACLE");
					queUltimoCodigo.removeSQLBlock("SQL");
				}else{
					queUltimoCodigo.removeSQLComment("SQL");
					queUltimoCodigo.removeSQLBlock("ORACLE");
				}
				queUltimoCodigo.setNamedParameter("CODPROD", codProd);

				rQueUltimoCodigo = queUltimoCodigo.executeQuery();
				if(rQueUltimoCodigo.next()){
					// A null maximum counts as zero, so the first asset of a product gets code 1.
					result = BigDecimalUtil.getValueOrZero(rQueUltimoCodigo.getBigDecimal("ULTIMOCODIGO")).add(BigDecimal.ONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is logged and surfaced as an IllegalStateException telling the user to
			// switch to manual numbering.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05386", new IllegalStateException("Erro ao gerar Código do Bem, desmarque a opção de numeração automática e insira o Código do Bem manualmente."));
		} finally{
			JdbcUtils.closeResultSet(rQueUltimoCodigo);
			NativeSql.releaseResources(queUltimoCodigo);
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
			sql = null;
			codProd = null;
		}
		return result.toString();
	}

	/**
	 * Walks existing numeric codes above floor in ascending order and returns the first missing
	 * one. Example: floor 10 with codes 11, 12, 14 returns 13; with no codes it returns 11.
	 */
	private BigDecimal getNextFillingBlanks(long floor, JdbcWrapper jdbc) throws Exception {
		if (sql == null) {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			// dialeto 1 = SQL Server
			if (jdbc.getDialect() == 1) {
				sql.appendSql(" TOP ").appendSql(String.valueOf(blockSize));
			}
			sql.appendSql(" ${user.name}.SNK_TONUMBER(CODBEM) AS CODBEM ");
			sql.appendSql(" FROM TCIBEM ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" CODPROD = :CODPROD ");
			// dialeto 0 = Oracle
			if (jdbc.getDialect() == 0) {
				// Only codes made entirely of digits are considered, since they are the only ones
				// that convert cleanly to numbers.
				sql.appendSql(" AND TRIM(TRANSLATE(CODBEM, '1234567890', ' ')) IS NULL");
				sql.appendSql(" AND ROWNUM <= ").appendSql(String.valueOf(blockSize));
			} else {
				sql.appendSql(" AND LENGTH(TRIM(${user.name}.TRANSLATE(CODBEM, '1234567890', ' '))) = 0");
			}
			sql.appendSql(" AND ${user.name}.SNK_TONUMBER(CODBEM) > :FLOOR");
			sql.appendSql(" ORDER BY ${user.name}.SNK_TONUMBER(CODBEM)");
			sql.setNamedParameter("CODPROD", codProd);
			sql.setReuseStatements(true);
		}

		sql.setNamedParameter("FLOOR", floor);
		ResultSet rs = null;
		boolean tabelaVazia = true;
		long previous = floor;
		try {
			rs = sql.executeQuery();

			while (rs.next()) {
				tabelaVazia = false;
				long current = rs.getLong("CODBEM");
				if (current != previous + 1)
					return BigDecimal.valueOf(previous + 1);

				previous = current;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		// A full block with no gap triggers another round starting from the last code seen.
		if (tabelaVazia)
			return new BigDecimal(floor + 1);
		else
			return getNextFillingBlanks(previous, jdbc);
	}

}

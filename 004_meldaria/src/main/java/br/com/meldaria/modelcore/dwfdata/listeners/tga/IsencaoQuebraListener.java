/*
 * Validates records that exempt part of a contract's calculated breakage. On insert and update,
 * QTDISENTAR must be positive and within QUEBRAPUR, small gaps under 0.01 are snapped so values
 * match exactly, and the sum of all exemptions for the same contract and DTAPUR may not exceed
 * QUEBRAPUR. Insert, update and delete are all refused once a billing note for that contract and
 * date is found by queBuscaNotaFaturamentoQuebra.sql.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class IsencaoQuebraListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCampos(event, vo);
		validaSeExisteNotaFaturamentoQuebra(event, vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCampos(event, vo);
		validaSeExisteNotaFaturamentoQuebra(event, vo);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaSeExisteNotaFaturamentoQuebra(event, vo);
	}

	private void validarCampos(PersistenceEvent event, DynamicVO vo) throws Exception {
		// A missing QTDISENTAR counts as zero and is rejected as well.
		if(vo.asBigDecimalOrZero("QTDISENTAR").compareTo(BigDecimal.ZERO) <= 0) {
			throw SKError.registry(TSLevel.ERROR,"CORE_E07938", new Exception(I18nServerSideBundle.getString("msgQtdQuebraMaiorQueZero", IsencaoQuebraListener.class)));
		}  
		// An excess under 0.01 is absorbed. With QUEBRAPUR 10, a QTDISENTAR of 10.005 becomes 10,
		// while 10.02 throws CORE_E07939.
		if(vo.asBigDecimalOrZero("QTDISENTAR").compareTo(vo.asBigDecimal("QUEBRAPUR")) > 0) {
			if(vo.asBigDecimalOrZero("QTDISENTAR")
					.subtract(vo.asBigDecimal("QUEBRAPUR"))
					.compareTo(BigDecimal.valueOf(0.01)) >= 0) {
				throw SKError.registry(TSLevel.ERROR,"CORE_E07939", new Exception(I18nServerSideBundle.getString("msgQtdIsentarMaiorQueApurada", IsencaoQuebraListener.class)));
			} else {
				vo.setProperty("QTDISENTAR",vo.asBigDecimal("QUEBRAPUR"));
			}
		} else if(vo.asBigDecimalOrZero("QTDISENTAR").compareTo(vo.asBigDecimal("QUEBRAPUR")) < 0) {
			if(vo.asBigDecimalOrZero("QUEBRAPUR")
					.subtract(vo.asBigDecimal("QTDISENTAR"))
					.compareTo(BigDecimal.valueOf(0.01)) < 0) {
				vo.setProperty("QTDISENTAR",vo.asBigDecimal("QUEBRAPUR"));
			}
		}
		// The total stored for the same contract and reference date is added to this record's
		// quantity after the snapping above.
		BigDecimal totalIsentoNaReferencia = getTotalIsentoNaReferencia(event,vo).add(vo.asBigDecimalOrZero("QTDISENTAR"));
		if(totalIsentoNaReferencia.compareTo(vo.asBigDecimal("QUEBRAPUR")) > 0) {
			throw SKError.registry(TSLevel.ERROR,"CORE_E07940", new Exception(I18nServerSideBundle.getString("msgQtdTotalIsentarMaiorQueApurada", IsencaoQuebraListener.class)));
		}
		// The remainder cannot be negative here, because the check above has already thrown. If it
		// is under 0.01, this record absorbs it. For example, QUEBRAPUR 10, others 4 and this
		// record 5.995 give a remainder of 0.005, so QTDISENTAR becomes 6.000.
		BigDecimal quantidadeRestante = vo.asBigDecimalOrZero("QUEBRAPUR").subtract(totalIsentoNaReferencia);
		if(quantidadeRestante.abs().compareTo(BigDecimal.valueOf(0.01)) < 0) {
			vo.setProperty("QTDISENTAR", vo.asBigDecimal("QTDISENTAR").add(quantidadeRestante));
		} 
	}

	/**
	 * Returns zero when NUMCONTRATO or DTAPUR is null, when the query returns no row, or when
	 * TOTAL_ISENTO is null.
	 */
	private BigDecimal getTotalIsentoNaReferencia(PersistenceEvent event, DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		BigDecimal numContrato = vo.asBigDecimal("NUMCONTRATO");
		BigDecimal nuIQT = vo.asBigDecimal("NUIQT");
		Timestamp dtApur = vo.asTimestamp("DTAPUR");
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			
			if(numContrato != null && dtApur != null) {
				sql = new NativeSql(jdbc);
				sql.loadSql(this.getClass(), "queBuscaTotalIsencaoPorReferencia.sql");
				sql.setNamedParameter("NUMCONTRATO", numContrato);
				sql.setNamedParameter("DTAPUR", dtApur);
				// The DESCONSIDERAATUAL section of the query is enabled and NUIQT is bound only
				// when the record already has a NUIQT. Otherwise the query runs without that
				// section.
				if(nuIQT != null) {
					sql.removeSQLComment("DESCONSIDERAATUAL");
					sql.setNamedParameter("NUIQT", nuIQT);
				}
				rs = sql.executeQuery();
				if (rs.next()) {
					BigDecimal totalIsento = rs.getBigDecimal("TOTAL_ISENTO");
					if (totalIsento != null) {
						return totalIsento;
					}
				}
			}
		} finally {
			// The result set and the query are released in every case, including the early return
			// and exceptions.
			if(rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
		return BigDecimalUtil.ZERO_VALUE;
	}
	
	/**
	 * Any row returned counts as an existing billing note. The check is skipped when the contract
	 * or the date is missing.
	 */
	private void validaSeExisteNotaFaturamentoQuebra(PersistenceEvent event, DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		BigDecimal numContrato = vo.asBigDecimal("NUMCONTRATO");
		Timestamp dtApur = vo.asTimestamp("DTAPUR");
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			
			if(numContrato != null && dtApur != null) {
				sql = new NativeSql(jdbc);
				sql.loadSql(this.getClass(), "queBuscaNotaFaturamentoQuebra.sql");
				sql.setNamedParameter("NUMCONTRATO", numContrato);
				sql.setNamedParameter("DTAPUR", dtApur);
				rs = sql.executeQuery();
				if (rs.next()) {
					throw SKError.registry(TSLevel.ERROR,"CORE_E07941", new Exception(I18nServerSideBundle.getString("msgJaExistemFaturamentos", IsencaoQuebraListener.class)));
				}
			} 
		} finally {
			if(rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}

}

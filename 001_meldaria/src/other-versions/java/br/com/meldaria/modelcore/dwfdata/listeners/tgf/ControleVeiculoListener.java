/*
 * Validates vehicle control records in TGFCVE before insert and update. The checks cover required
 * fields, departure/arrival ordering of mileage and timestamps, conflict with the latest or
 * still-open control for the same vehicle, company and employee, and that the employee and load
 * order belong to the given company. Insert runs all four checks in that order. Update runs the
 * first three only when one of the listed fields changes, and always runs the company-reference
 * check. The first failing check throws an SKError-registered exception, so no later check runs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.FinderException;

public class ControleVeiculoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		verificaCamposObrigatorios(vo);
		verificaInicioAntesFim(vo);
		verificaChegadaAntesNovoContole(vo);
		validarReferenciaEmpresa(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		// A change to ORDEMCARGA alone skips the first three checks, but the company-reference
		// check below still validates it.
		if (modFields.isModifingAny("CODEMP,CODFUNC,CODVEICULO,DHSAIDA,DHCHEGADA,KMSAIDA,KMCHEGADA")) {
			verificaCamposObrigatorios(vo);
			verificaInicioAntesFim(vo);
			verificaChegadaAntesNovoContole(vo);
		}
		validarReferenciaEmpresa(vo);
	}

	/**
	 * Fields are tested in this order and only the first missing one is reported; arrival time and
	 * both mileages are optional here.
	 */
	private void verificaCamposObrigatorios(final DynamicVO vo) throws Exception {
		if (vo.getProperty("CODEMP") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00808", new Exception("A empresa deve ser informada."));
		}
		if (vo.getProperty("CODFUNC") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00809", new Exception("O funcionário deve ser informado."));
		}
		if (vo.getProperty("CODVEICULO") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00810", new Exception("O veículo deve ser informado."));
		}
		if (vo.getProperty("DHSAIDA") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00811", new Exception("A data de saída deve ser informada."));
		}
	}

	private void verificaInicioAntesFim(DynamicVO vo) throws Exception {
		Timestamp dhInicial = vo.asTimestamp("DHSAIDA");
		Timestamp dhFinal = vo.asTimestamp("DHCHEGADA");
		BigDecimal kmInicial = vo.asBigDecimal("KMSAIDA");
		BigDecimal kmFinal = (BigDecimal) vo.getProperty("KMCHEGADA");

		// Mileage rules apply only when both values are present. Comparison uses longValue, so
		// fractions are truncated: 10.9 against 10.2 becomes 10 against 10 and is rejected as not
		// greater.
		if (kmFinal != null && kmInicial != null) {
			if (kmInicial.longValue() < 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00812", new Exception("A quilometragem inicial deve ser maior que 0 (Zero)."));
			}
			// With KMSAIDA 100, a KMCHEGADA of 100 fails and 101 passes. A KMSAIDA of 0 skips this
			// test, so any arrival value is accepted.
			if (kmInicial.longValue() > 0 && kmFinal.longValue() <= kmInicial.longValue()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00813", new Exception("A quilometragem de chegada deve ser maior que a de saída."));
			}
		}
		// before() is strict, so an arrival equal to the departure is accepted.
		if (dhFinal != null && dhInicial != null && dhFinal.before(dhInicial)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00814", new Exception("A data de chegada deve ser maior ou igual à data de saída."));
		}
	}

	/**
	 * The whole check is skipped when CODEMP is null. Funcionario and OrdemCarga are looked up by
	 * the composite key (company, code); a FinderException, meaning no row for that pair, becomes
	 * the mismatch error. Other exceptions propagate unchanged.
	 */
	private void validarReferenciaEmpresa(DynamicVO vo) throws Exception {
		BigDecimal codEmp = vo.asBigDecimal("CODEMP");
		if (codEmp != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codFunc = vo.asBigDecimal("CODFUNC");
			if(codFunc != null) {
				try {
					entityFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] { codEmp, codFunc });
				} catch (FinderException finderException) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00815", new Exception("A Empresa informada não pode ser diferente da Empresa do Funcionário."));
				}
			}
			BigDecimal ordemCarga = vo.asBigDecimal("ORDEMCARGA");
			if(ordemCarga != null) {
				try {
					entityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
				} catch (FinderException finderException) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00816", new Exception("A Empresa informada não pode ser diferente da Empresa da Ordem de Carga."));
				}
			}
		}
	}

	private void verificaChegadaAntesNovoContole(final DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// Opens its own wrapper from the DWF facade rather than the event's, and closes it in
			// finally even when a validation error is thrown.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Busca o controle em aberto ou o de chegada mais recente do mesmo veículo/empresa/funcionário
			NativeSql ultimoControle = new NativeSql(jdbc);
			ultimoControle.appendSql("SELECT CVE.KMSAIDA, CVE.DHSAIDA, CVE.KMCHEGADA, CVE.DHCHEGADA, CVE.ORDEMCARGA, VEI.PLACA ");
			ultimoControle.appendSql(" FROM TGFCVE CVE ");
			ultimoControle.appendSql(" INNER JOIN TGFVEI VEI ON (VEI.CODVEICULO = CVE.CODVEICULO) ");
			ultimoControle.appendSql(" WHERE CVE.CODVEICULO = :CODVEICULO ");
			ultimoControle.appendSql(" AND CVE.CODEMP = :CODEMP ");
			ultimoControle.appendSql(" AND CVE.CODFUNC = :CODFUNC ");
			// A row with the same departure time is never compared; on update with DHSAIDA
			// unchanged, this covers the record itself.
			ultimoControle.appendSql(" AND CVE.DHSAIDA <> :DHSAIDA ");
			// Candidates are controls with no arrival, plus any whose arrival equals the latest
			// arrival for that vehicle, company and employee. Sorting by departure descending
			// means only the newest such row is examined below.
			ultimoControle.appendSql(" AND (CVE.DHCHEGADA IS NULL OR DHCHEGADA = (SELECT MAX(DHCHEGADA) FROM TGFCVE CVE2 WHERE CVE2.CODVEICULO = CVE.CODVEICULO AND CVE2.CODEMP = CVE.CODEMP AND CVE2.CODFUNC = CVE.CODFUNC)) ");
			ultimoControle.appendSql(" ORDER BY CVE.DHSAIDA DESC");
			ultimoControle.setNamedParameter("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
			ultimoControle.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
			ultimoControle.setNamedParameter("CODFUNC", vo.asBigDecimal("CODFUNC"));
			ultimoControle.setNamedParameter("DHSAIDA", vo.asTimestamp("DHSAIDA"));
			ResultSet rsUltimoControle = ultimoControle.executeQuery();

			if (rsUltimoControle.next()) {
				// JDBC getLong returns 0 for SQL NULL, so a missing arrival mileage is treated as
				// an open control just like a missing arrival time.
				long ultimoKM = rsUltimoControle.getLong("KMCHEGADA");
				Timestamp ultimaDHChegada = rsUltimoControle.getTimestamp("DHCHEGADA");
				Timestamp ultimaDHSaida = rsUltimoControle.getTimestamp("DHSAIDA");
				String placa = rsUltimoControle.getString("PLACA");
				if (ultimoKM == 0 || ultimaDHChegada == null) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00817", new Exception("Existe um controle em aberto para o veículo placa '" + placa + "' com data de saída dia " + sdf.format(ultimaDHSaida)));
				} else if ((ultimoKM > 0) && (ultimoKM > vo.asLong("KMSAIDA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00818", new Exception("O KM de saída '" + vo.asLong("KMSAIDA") + "' deve ser maior ou igual ao último KM de chegada registado para esse veículo."));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}

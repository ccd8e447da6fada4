/*
 * Validates vehicle usage controls before they are inserted or updated. It checks required fields,
 * kilometre and date order, continuity with the same vehicle's earlier control, and that the
 * employee and load order belong to the chosen company. Both hooks run the same private checks in
 * the same order, so the required fields are known to be present before the range and database
 * checks use them. On update the first three checks run only when a key, kilometre or date field
 * changes, but the company reference check runs every time. Each failed check throws an Exception
 * carrying its message.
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

		// The field list is a comma-separated string. Changing only other columns, such as
		// ORDEMCARGA, skips these three checks.
		if(modFields.isModifingAny("CODEMP,CODFUNC,CODVEICULO,DHSAIDA,DHCHEGADA,KMSAIDA,KMCHEGADA")) {
			verificaCamposObrigatorios(vo);
			verificaInicioAntesFim(vo);
			verificaChegadaAntesNovoContole(vo);
		}
		
		// This runs outside the condition, so an ORDEMCARGA change is still checked against the
		// company.
		validarReferenciaEmpresa(vo);

	}

	/**
	 * Runs first because later checks bind these values as query parameters and key parts. It
	 * stops at the first missing field, in the order company, employee, vehicle, departure date.
	 */
	private void verificaCamposObrigatorios(DynamicVO vo) throws Exception {
		if (vo.getProperty("CODEMP") == null)
			throw new Exception("A empresa deve ser informada.");

		if (vo.getProperty("CODFUNC") == null)
			throw new Exception("O funcionário deve ser informado.");

		if (vo.getProperty("CODVEICULO") == null)
			throw new Exception("O veículo deve ser informado.");

		if (vo.getProperty("DHSAIDA") == null)
			throw new Exception("A data de saída deve ser informada.");
	}

	private void verificaInicioAntesFim(DynamicVO vo) throws Exception {
		Timestamp dhInicial = vo.asTimestamp("DHSAIDA");
		Timestamp dhFinal = vo.asTimestamp("DHCHEGADA");
		BigDecimal kmInicial = vo.asBigDecimal("KMSAIDA");
		BigDecimal kmFinal = (BigDecimal) vo.getProperty("KMCHEGADA");

		// The kilometre rules apply only when both readings are present, and a start of 0 skips
		// the comparison. So KMSAIDA 0 with KMCHEGADA 0 passes, but KMSAIDA 100 with KMCHEGADA 100
		// is rejected because arrival must be strictly greater.
		if (kmFinal != null && kmInicial != null) {
			if (kmInicial.longValue() < 0)
				throw new Exception("A quilometragem inicial deve ser maior que 0 (Zero).");
	
			if (kmInicial.longValue() > 0 && kmFinal.longValue() <= kmInicial.longValue())
				throw new Exception("A quilometragem de chegada deve ser maior que a de saída.");
		}
		
		if (dhFinal != null && dhInicial != null) {
			// before is strict, so an arrival equal to the departure is accepted.
			if (dhFinal.before(dhInicial))
				throw new Exception("A data de chegada deve ser maior ou igual à data de saída.");
		}
	}
	
	/**
	 * Looks up the employee and the load order with CODEMP as the first part of their composite
	 * key, which confirms they exist under the chosen company. A FinderException from either
	 * lookup becomes a company mismatch message. Nothing is checked when CODEMP is null.
	 */
	private void validarReferenciaEmpresa(DynamicVO vo) throws Exception {
		BigDecimal codEmp = vo.asBigDecimal("CODEMP");
		
		if (codEmp != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			BigDecimal codFunc = vo.asBigDecimal("CODFUNC");
			
			if (codFunc != null) {
				try {
					entityFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] {codEmp, codFunc});
				} catch (FinderException finderException) {
					throw new Exception("A Empresa informada não pode ser diferente da Empresa do Funcionário.");
				}
			}
			
			BigDecimal ordemCarga = vo.asBigDecimal("ORDEMCARGA");
			
			if (ordemCarga != null) {
				try {
					entityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {codEmp, ordemCarga});
				} catch (FinderException finderException) {
					throw new Exception("A Empresa informada não pode ser diferente da Empresa da Ordem de Carga.");
				}
			}
		}
	}

	/**
	 * Finds this employee's earlier control for the same vehicle and company. It rejects the new
	 * control if that earlier one is still open or ended at a higher kilometre than KMSAIDA.
	 */
	private void verificaChegadaAntesNovoContole(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql ultimoControle = new NativeSql(jdbc);
			ultimoControle.appendSql("SELECT CVE.KMSAIDA, CVE.DHSAIDA, CVE.KMCHEGADA, CVE.DHCHEGADA, CVE.ORDEMCARGA, VEI.PLACA ");
			ultimoControle.appendSql(" FROM TGFCVE CVE ");
			ultimoControle.appendSql(" INNER JOIN TGFVEI VEI ON (VEI.CODVEICULO = CVE.CODVEICULO) ");
			ultimoControle.appendSql(" WHERE CVE.CODVEICULO = :CODVEICULO ");
			ultimoControle.appendSql(" AND CVE.CODEMP = :CODEMP ");
			ultimoControle.appendSql(" AND CVE.CODFUNC = :CODFUNC ");
			// Excludes the row being saved, identified by its departure time, so an update does
			// not compare a control with itself.
			ultimoControle.appendSql(" AND CVE.DHSAIDA <> :DHSAIDA ");
			// Keeps only open controls or those with the latest arrival. Sorting by departure
			// descending makes the first row the newest candidate.
			ultimoControle.appendSql(" AND (CVE.DHCHEGADA IS NULL OR DHCHEGADA = (SELECT MAX(DHCHEGADA) FROM TGFCVE CVE2 WHERE CVE2.CODVEICULO = CVE.CODVEICULO AND CVE2.CODEMP = CVE.CODEMP AND CVE2.CODFUNC = CVE.CODFUNC)) ");
			ultimoControle.appendSql(" ORDER BY CVE.DHSAIDA DESC");
			ultimoControle.setNamedParameter("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
			ultimoControle.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
			ultimoControle.setNamedParameter("CODFUNC", vo.asBigDecimal("CODFUNC"));
			ultimoControle.setNamedParameter("DHSAIDA", vo.asTimestamp("DHSAIDA"));

			ResultSet rsUltimoControle = ultimoControle.executeQuery();
			if (rsUltimoControle.next()) {
				// getLong returns 0 for a null KMCHEGADA, so a missing arrival kilometre counts as
				// an open control below.
				long ultimoKM = rsUltimoControle.getLong("KMCHEGADA");
				Timestamp ultimaDHChegada = rsUltimoControle.getTimestamp("DHCHEGADA");
				Timestamp ultimaDHSaida = rsUltimoControle.getTimestamp("DHSAIDA");
				String placa = rsUltimoControle.getString("PLACA");

				if (ultimoKM == 0 || ultimaDHChegada == null) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					throw new Exception("Existe um controle em aberto para o veículo placa '" + placa + "' com data de saída dia " + sdf.format(ultimaDHSaida));
				}

				// Example: a last arrival at 5000 km and a new KMSAIDA of 4990 is rejected, while
				// 5000 or more passes.
				if (ultimoKM > 0 && ultimoKM > vo.asLong("KMSAIDA"))
					throw new Exception("O KM de saída '" + vo.asLong("KMSAIDA") + "' deve ser maior ou igual ao último KM de chegada registado para esse veículo.");
			}
		} finally {
			// Releases the session on every path, including when a check throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}

/*
 * Validates vehicle records before insert and update. On update, validacoes runs only when
 * capacity, years or plate change, and the plate-uniqueness query runs only when PLACA itself
 * changes, while insert always includes the plate check. Validacoes rejects negative capacity,
 * optionally rejects a duplicate plate, and fills or range-checks the model year. When vehicle
 * cost apportionment is enabled, the measurement-type pairing is checked and any CODBEM/CODPROD
 * pair must exist as an Imobilizado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class VeiculoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Passing true forces the duplicate-plate query on every insert, when the parameter
		// enables it.
		validacoes(vo, event.getJdbcWrapper(), true);
		validarAfericao(vo);
		validarReferenciaProduto(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		if (modifingFields.isModifingAny("M3MAX,ANOMOD,ANOFABRIC,PLACA")) {
			// Plate uniqueness is queried only when PLACA is among the modified fields, so
			// changing only the years skips it.
			validacoes(vo, event.getJdbcWrapper(), modifingFields.isModifingAny("PLACA"));
		} 
		if (modifingFields.isModifingAny("AFERICAO,TIPOAFERICAO")) {
			validarAfericao(vo);
		}
		// The asset reference is checked on every update, whatever fields changed.
		validarReferenciaProduto(vo);
	}

	private void validacoes(DynamicVO vo, JdbcWrapper jdbc, boolean isModifingFieldPlaca) throws Exception {

		// intValue truncates toward zero, so a capacity of -0.5 becomes 0 and passes, while -1 is
		// rejected.
		if (vo.asBigDecimalOrZero("M3MAX").intValue() < 0) {
			throw new PersistenceException("Metro Cúbico deve ser maior ou igual a 0 !");
		}

		BigDecimal anoModelo = vo.asBigDecimalOrZero("ANOMOD");
		BigDecimal anoFabricacao = vo.asBigDecimalOrZero("ANOFABRIC");
		
		// With the parameter off, duplicate plates are allowed and no query runs.
		boolean bloqueiaPlacaExistente = MGECoreParameter.getParameterAsBoolean("bloqueia.cad.placa.duplicada");
		
		if (bloqueiaPlacaExistente && isModifingFieldPlaca) {
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("PLACA", vo.asString("PLACA"));
			ResultSet rset = null;
			try {
				// IGNORECASE is applied on both sides, so "abc1234" matches a stored "ABC1234".
				// Any hit aborts the save.
				rset = sql.executeQuery("SELECT PLACA FROM TGFVEI WHERE IGNORECASE(PLACA) = IGNORECASE(:PLACA)");
				if (rset.next()) {
					throw new PersistenceException("A placa informada já existe cadastrada no sistema.");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}

		// A missing model year is copied from the fabrication year, for example 0 and 2020 gives
		// 2020. Otherwise the model year must fall between fabrication and fabrication + 1:
		// 2020/2021 passes and 2020/2022 fails. Both years zero also passes.
		if ((anoModelo.intValue() == 0) && (anoFabricacao.intValue() != 0)) {
			vo.setProperty("ANOMOD", vo.asBigDecimal("ANOFABRIC"));
		} else if (anoModelo.intValue() < anoFabricacao.intValue()) {
			throw new PersistenceException("Ano Modelo deve ser maior ou igual ao ano de Fabricação.");
		} else if (anoModelo.intValue() > anoFabricacao.intValue() + 1) {
			throw new PersistenceException("Ano Modelo deve ser menor ou igual ao ano de Fabricação + 1.");
		}
	}

	private void validarReferenciaProduto(DynamicVO vo) throws Exception {

		if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {

			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			String codBem = vo.asString("CODBEM");

			// The lookup runs only when both CODPROD and a non-empty CODBEM are set. If either is
			// absent, there is nothing to verify.
			if (codProd != null && StringUtils.isNotEmpty(codBem)) {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				try {
					// The composite key is ordered as CODBEM then CODPROD. A FinderException from
					// the lookup is rethrown as a plain Exception with a user-facing message.
					entityFacade.findEntityByPrimaryKeyAsVO("Imobilizado", new Object[] { codBem, codProd });
				} catch (FinderException finderException) {
					throw new Exception("Bem não localizado para este produto.");
				}

			}

		}
	}
	
	private void validarAfericao(DynamicVO vo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
			// An empty AFERICAO is treated as "N". "O" or "P" require a TIPOAFERICAO other than
			// empty or "N", and "N" requires TIPOAFERICAO "N", so an empty one fails too. Other
			// AFERICAO values are not checked.
			String afericao = StringUtils.isEmpty(vo.asString("AFERICAO")) ? "N" : vo.asString("AFERICAO");
			String tipoAfericao = vo.asString("TIPOAFERICAO");
			if ("O-P".indexOf(afericao) > -1 && (StringUtils.isEmpty(tipoAfericao) || "N".equalsIgnoreCase(tipoAfericao))) {
				throw new PersistenceException("Tipo Aferição inválida para esta Aferição.\n" + "Utilize Tipo Aferição 'Horímetro' ou 'Hodômetro'.");
			} else if ("N".equalsIgnoreCase(afericao) && !"N".equalsIgnoreCase(tipoAfericao)) {
				throw new PersistenceException("Tipo Aferição inválida para esta Aferição.\n" + "Utilize Tipo Aferição 'Não Usa'.");
			}
		}
	}
}

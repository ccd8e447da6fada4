/*
 * Validates vehicle records before they are inserted or updated and adjusts some of their fields.
 * Both hooks first reject plates containing any of a fixed set of punctuation characters, then
 * split on the vehicle type. The waterborne type blanks the city, partner and plate and requires
 * the vessel fields. Every other type gets checks on volume, model and manufacture years,
 * duplicate plates, gauge settings and the asset-to-product reference. On update, several checks
 * run only when their fields are among the modified ones.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class VeiculoListener extends PersistenceEventAdapter {

	/**
	 * Insert path: every non-waterborne check runs unconditionally, and each failure aborts the
	 * insert by throwing a registered error.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The plate is checked before the waterborne branch overwrites it with a single space, so
		// a waterborne record with a bad plate is still rejected.
		validarPlaca(vo);
		
		if ("3".equals(vo.asString("TIPOVEICULO"))){ //aquaviário
			setValoresAquaviario(vo);
			validarAquaviario(vo);
		}else {
			// Passing true makes the duplicate-plate query run on every insert whenever the
			// blocking parameter is on.
			validacoes(vo, event.getJdbcWrapper(), true);
			validarAfericao(vo);
			validarReferenciaProduto(vo);
		}
	}
	
	/**
	 * Update path: unlike insert, the year and volume checks and the gauge check are skipped
	 * unless one of their fields is being modified.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		validarPlaca(vo);
		
		if ("3".equals(vo.asString("TIPOVEICULO"))){ //aquaviário
			setValoresAquaviario(vo);
			validarAquaviario(vo);
		}else {
			if (modifingFields.isModifingAny("M3MAX,ANOMOD,ANOFABRIC,PLACA")) {
				// The duplicate-plate query runs only if PLACA itself changed, so editing the
				// years of an existing vehicle does not match the vehicle's own row.
				validacoes(vo, event.getJdbcWrapper(), modifingFields.isModifingAny("PLACA"));
			}
			if (modifingFields.isModifingAny("AFERICAO,TIPOAFERICAO")) {
				validarAfericao(vo);
			}
			// Runs on every non-waterborne update, whichever fields changed.
			validarReferenciaProduto(vo);
		}
	}
	
	/**
	 * Forces zeroed city and partner codes and a one-space plate on waterborne vehicles,
	 * overwriting whatever the caller sent.
	 */
	private void setValoresAquaviario(DynamicVO vo) throws Exception {
		vo.setProperty("CODCID", BigDecimal.ZERO);
		vo.setProperty("CODPARC", BigDecimal.ZERO);
		vo.setProperty("PLACA", " ");
	}
	
	/**
	 * Rejects the plate if it contains any listed character; for example "ABC-1234" fails on the
	 * hyphen and "ABC1234" passes.
	 */
	private void validarPlaca(DynamicVO vo) throws Exception {
		if (vo.asString("PLACA").contains("\\") || vo.asString("PLACA").contains("*") || vo.asString("PLACA").contains("^") ||
			vo.asString("PLACA").contains("~") || vo.asString("PLACA").contains("%") || vo.asString("PLACA").contains("$") ||
			vo.asString("PLACA").contains("(") || vo.asString("PLACA").contains(")") || vo.asString("PLACA").contains("#") ||
			vo.asString("PLACA").contains("@") || vo.asString("PLACA").contains("!") || vo.asString("PLACA").contains("+") ||
			vo.asString("PLACA").contains("-") || vo.asString("PLACA").contains(".") || vo.asString("PLACA").contains("//") ||
			vo.asString("PLACA").contains("[") || vo.asString("PLACA").contains("]") || vo.asString("PLACA").contains("?") ||
			vo.asString("PLACA").contains(";") || vo.asString("PLACA").contains(",") || vo.asString("PLACA").contains("{") ||
			vo.asString("PLACA").contains("}")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05274", new PersistenceException("A placa informada deve conter apenas letras ou números."));
		}
	}
	
	/**
	 * Checks run in a fixed order: volume, then duplicate plate, then years, and the first failure
	 * throws. The year step may also write ANOMOD back into the record.
	 */
	private void validacoes(DynamicVO vo, JdbcWrapper jdbc, boolean isModifingFieldPlaca) throws Exception {
		// Compares only the integer part, so a value such as -0.5 becomes 0 and passes.
		if (vo.asBigDecimalOrZero("M3MAX").intValue() < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05275", new PersistenceException("Metro Cúbico deve ser maior ou igual a 0 !"));
		}
		
		BigDecimal anoModelo = vo.asBigDecimalOrZero("ANOMOD");
		BigDecimal anoFabricacao = vo.asBigDecimalOrZero("ANOFABRIC");
		
		boolean bloqueiaPlacaExistente = MGECoreParameter.getParameterAsBoolean("bloqueia.cad.placa.duplicada");
		// Duplicate plates are blocked only when the system parameter is on and the caller says
		// the plate is being set.
		if (bloqueiaPlacaExistente && isModifingFieldPlaca) {
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("PLACA", vo.asString("PLACA"));
			ResultSet rset = null;
			try {
				// The comparison ignores letter case, so "abc1234" collides with a stored
				// "ABC1234"; any returned row rejects the record.
				rset = sql.executeQuery("SELECT PLACA FROM TGFVEI WHERE IGNORECASE(PLACA) = IGNORECASE(:PLACA)");
				if (rset.next()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05276" ,new PersistenceException("A placa informada já existe cadastrada no sistema."));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		
		//Se for 0 colocar o ano de fabrica, exceto se os dois anos forem 0
		if (anoModelo.intValue() == 0 && anoFabricacao.intValue() != 0) {
			vo.setProperty("ANOMOD", vo.asBigDecimal("ANOFABRIC"));
		} else {			
			//O ano modelo deve ser maior ou igual ao ano de fabrica 
			if (anoModelo.intValue() < anoFabricacao.intValue()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05278", new PersistenceException("Ano Modelo deve ser maior ou igual ao ano de Fabricação."));
			}
			
			//O ano modelo deve ser menor ou igual ao ano de fabrica + 1
			if (anoModelo.intValue() > (anoFabricacao.intValue() + 1)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05277", new PersistenceException("Ano Modelo deve ser menor ou igual ao ano de Fabricação + 1."));
			}
		}
	}

	/**
	 * Valida referencia entre Produto x Imobilizado
	 * @param vo
	 * @throws Exception
	 */
	private void validarReferenciaProduto(DynamicVO vo) throws Exception {
		// The whole check is skipped unless the per-vehicle apportionment parameter is on, and
		// also when either code is absent.
		if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			String codBem = vo.asString("CODBEM");
			
			if (codProd != null && StringUtils.isNotEmpty(codBem)) {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				try {
					// The returned record is discarded; only whether the lookup by (CODBEM,
					// CODPROD) finds a row matters, and a FinderException becomes the registered
					// error.
					entityFacade.findEntityByPrimaryKeyAsVO("Imobilizado", new Object[]{ codBem, codProd });
				} catch (FinderException finderException){
					throw SKError.registry(TSLevel.ERROR, "CORE_E05279", new Exception("Bem não localizado para este produto."));
				}
			}
		}
	}
	
	/**
	 * Valida a abrangência do campo tipo aferição
	 * @param vo
	 * @throws Exception
	 */
	private void validarAfericao(DynamicVO vo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
			// An empty AFERICAO is treated as "N", so a missing value must be paired with
			// TIPOAFERICAO "N".
			String afericao = StringUtils.isEmpty(vo.asString("AFERICAO"))?"N":vo.asString("AFERICAO");
			String tipoAfericao = vo.asString("TIPOAFERICAO");
			
			// Any AFERICAO found inside "O-P", such as "O" or "P", needs a TIPOAFERICAO that is
			// neither empty nor "N". For example, "O" with "N" throws.
			if ("O-P".indexOf(afericao) > -1 && (StringUtils.isEmpty(tipoAfericao) || "N".equalsIgnoreCase(tipoAfericao))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05281", new PersistenceException("Tipo Aferição inválida para esta Aferição.\nUtilize Tipo Aferição 'Horímetro' ou 'Hodômetro'."));
			} else if ("N".equalsIgnoreCase(afericao) && !"N".equalsIgnoreCase(tipoAfericao)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05280", new PersistenceException("Tipo Aferição inválida para esta Aferição.\nUtilize Tipo Aferição 'Não Usa'."));
			}
		}
	}
	
	/**
	 * Valida se os campos embarcação estão preenchidos conforme necessário. 
	 * @param vo
	 * @throws Exception
	 */
	private void validarAquaviario(DynamicVO vo) throws Exception {
		// Vessel fields are checked in order (code, name, type), and only the first missing one is
		// reported; a type of zero or less counts as missing.
		if (StringUtils.isEmpty(vo.asString("CODEMBARCACAO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05282", new PersistenceException("O campo 'Cód. Embarcação' na aba Embarcações é obrigatório para o Tipo de veículo Aquaviário."));
		} else if (StringUtils.isEmpty(vo.asString("NOMEEMBARCACAO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05283", new PersistenceException("O campo 'Nome da Embarcação' da aba Embarcações é obrigatório para o Tipo de veículo Aquaviário."));
		} else if (vo.asInt("TIPOEMBARCACAO") <= 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05284", new PersistenceException("O campo 'Tipo da Embarcação' da aba Embarcações é obrigatório para o Tipo de veículo Aquaviário."));
		}
	}
}

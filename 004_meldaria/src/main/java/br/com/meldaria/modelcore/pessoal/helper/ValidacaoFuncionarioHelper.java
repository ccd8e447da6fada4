/*
 * Checks employee data against three groups of rules: transfers involving a company deemed unfit,
 * a fiscal address abroad, and the remuneration status at dismissal. The JSON entry point copies
 * the transfer fields into a fresh Funcionario value object and runs both transfer checks on it.
 * It then runs the fiscal and remuneration checks directly on the JSON. Each failure is registered
 * through SKError under its own code and thrown, so only the first broken rule is reported. CNPJ
 * comparisons query the company's stored value on every call.
 */
package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

@Deprecated
public class ValidacaoFuncionarioHelper {
	
	private ValidacaoFuncionarioHelper() {}

	public static void valida(EntityFacade dwfFacade, JsonObject funcionario) throws Exception {
		// A fresh default instance means the payload supplies only the fields copied below. Codes
		// go through formatToBigDecimal and dates through getTimestamp.
		DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Funcionario");
		
		vo.setProperty("CODEMP", JsonUtils.formatToBigDecimal(funcionario, "CODEMP"));
		vo.setProperty("CODMOTDESLIGTRANSF", JsonUtils.getString(funcionario, "CODMOTDESLIGTRANSF"));
		vo.setProperty("DTTRANSFERENCIA", JsonUtils.getTimestamp(funcionario, "DTTRANSFERENCIA"));
		vo.setProperty("CODEMPORIG", JsonUtils.formatToBigDecimal(funcionario, "CODEMPORIG"));
		vo.setProperty("CODFUNCORIG", JsonUtils.formatToBigDecimal(funcionario, "CODFUNCORIG"));
		vo.setProperty("CNPJEMPANT", JsonUtils.getString(funcionario, "CNPJEMPANT"));
		vo.setProperty("DTVINCEMPANT", JsonUtils.getTimestamp(funcionario, "DTVINCEMPANT"));
		vo.setProperty("MATRICULAEMPANT", JsonUtils.getString(funcionario, "MATRICULAEMPANT"));
		vo.setProperty("CODEMPDEST", JsonUtils.formatToBigDecimal(funcionario, "CODEMPDEST"));
		vo.setProperty("CNPJDESTTRANSF", JsonUtils.getString(funcionario, "CNPJDESTTRANSF"));
		
		// The last two checks read the raw JSON, because their fields are not copied into the
		// value object.
		validaAdmissaoTransfEmpresaInapta(vo);
		validaDesligTransfEmpresaInapta(vo);
		validaGrupoResidenteFiscalExterior(funcionario);
		validaCampoIndSitRemunDeslig(funcionario);
	}
	
	/**
	 * Variant for callers that already hold a populated value object; the fiscal-abroad and
	 * remuneration checks do not run here.
	 */
	public static void valida(DynamicVO vo) throws Exception {
		validaAdmissaoTransfEmpresaInapta(vo);
		validaDesligTransfEmpresaInapta(vo);
	}


	/**
	 * Runs only when PRIMEMPREGO is U. The checks run in this order and the first failure wins:
	 * transfer date, previous CNPJ, match with the origin company's CNPJ, different root from the
	 * employee's company, bond date, and previous registration number.
	 */
	public static void validaAdmissaoTransfEmpresaInapta(DynamicVO vo) throws Exception {
		// A blank value becomes null, and the literal-first equals then skips the block without a
		// null check.
		String tipoAdmissao = StringUtils.getEmptyAsNull(vo.asString("PRIMEMPREGO"));
		if ("U".equals(tipoAdmissao)) {
			if (vo.asTimestamp("DTTRANSFERENCIA") == null) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07318",
						new PersistenceException("O campo Data da Transferencia é obrigatório quando o tipo de admissão é 'Transf. de empresa considerada inapta por inexistência de fato'."));
			}
			
			String cnpjEmpAnt = vo.asString("CNPJEMPANT");
			if (StringUtils.isEmpty(cnpjEmpAnt)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07321",
						new PersistenceException("O campo CNPJ Empresa Anterior é obrigatório quando o tipo de admissão é 'Transf. de empresa considerada inapta por inexistência de fato'."));
			}
			
			
			// cnpjEmpAnt was already checked non-empty, so trim cannot hit null. Only the typed
			// value is trimmed before the case-insensitive match; the stored CGC is compared as
			// returned. For example, a typed CNPJ with a trailing space matches the stored one
			// without it.
			if (!BigDecimalUtil.isNullOrZero(vo.asBigDecimal("CODEMPORIG")) && !cnpjEmpAnt.trim().equalsIgnoreCase(getCnpj(vo.asBigDecimal("CODEMPORIG")))) {
				StringBuilder msg = new StringBuilder("O CNPJ cadastrado no campo 'CNPJ Empresa Anterior' é diferente do CNPJ cadastrado para a empresa ")
						.append(vo.asBigDecimal("CODEMPORIG")).append(" (Empresa Origem). Favor realizar a verificação no cadastro da empresa");
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07320",
						new PersistenceException(msg.toString()));
			}
		
			// Compares the roots built by buildRaizCnpj rather than the full values, so two CNPJs
			// that differ only outside the root are still rejected.
			String cnpjEmp = getCnpj(vo.asBigDecimal("CODEMP"));
			if (StringUtils.safelyEquals(StringUtils.buildRaizCnpj(cnpjEmp), StringUtils.buildRaizCnpj(cnpjEmpAnt))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07319",
						new PersistenceException("O valor do campo CNPJ Empresa Anterior não pode ter a mesma raiz que o CNPJ da empresa do funcionário"));
			}
			
			if (vo.asTimestamp("DTVINCEMPANT") == null) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07322",
						new PersistenceException("O campo Data Inc. Vínculo é obrigatório quando o tipo de admissão é 'Transf. de empresa considerada inapta por inexistência de fato'."));
			}
			
			if (StringUtils.isEmpty(vo.asString("MATRICULAEMPANT"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07323",
						new PersistenceException("O campo Matrícula Emp. Anterior é obrigatório quando o tipo de admissão é 'Transf. de empresa considerada inapta por inexistência de fato'."));
			}
		}
	}
	

	/**
	 * Runs only for motive code 43, and a destination CNPJ is then required. If a destination
	 * company code is set, the CNPJ must equal that company's stored one; otherwise it must not
	 * share a root with the employee's company. Only one of these two comparisons runs.
	 */
	public static void validaDesligTransfEmpresaInapta(DynamicVO vo) throws Exception {
		String motivESocial = vo.asString("CODMOTDESLIGTRANSF");
		if ("43".equalsIgnoreCase(motivESocial)) {
			String cnpjDest = vo.asString("CNPJDESTTRANSF");
			if (StringUtils.isEmpty(cnpjDest)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07326",
						new PersistenceException("O campo CNPJ Empresa de Destino é obrigatório quando o motivo de desligamento é 'ransferência de empregado de empresa considerada inapta por inexistência de fato'."));
			}
			
			// Zero counts as absent, so a CODEMPDEST of 0 goes to the root comparison in the else
			// branch.
			if (!BigDecimalUtil.isNullOrZero(vo.asBigDecimal("CODEMPDEST"))) {
				String cnpjEmpDest = getCnpj(vo.asBigDecimal("CODEMPDEST"));
		
				if (!cnpjDest.trim().equalsIgnoreCase(cnpjEmpDest)) {
					StringBuilder msg = new StringBuilder("O CNPJ cadastrado no campo 'CNPJ Empresa de Destino' é diferente do CNPJ cadastrado para a empresa ")
							.append(vo.asBigDecimal("CODEMPDEST")).append(" (Empresa Destino). Favor realizar a verificação no cadastro da empresa");

					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07325",
							new PersistenceException(msg.toString()));
				}
			} else {
				String cnpjEmp = getCnpj(vo.asBigDecimal("CODEMP"));
				if (StringUtils.safelyEquals(StringUtils.buildRaizCnpj(cnpjEmp), StringUtils.buildRaizCnpj(cnpjDest))) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07324",
							new PersistenceException("O valor do campo CNPJ Empresa de Destino não pode ter a mesma raiz que o CNPJ da empresa do funcionário"));
				}
			}			
		}
	}
	

	/**
	 * Reads the CGC column of TSIEMP for the given company code, appending the code to the where
	 * clause as its BigDecimal text.
	 */
	private static String getCnpj(BigDecimal codEmp) throws Exception {
		return NativeSql.getString("CGC", "TSIEMP", "CODEMP = " + codEmp);
	}

	/**
	 * Public and reads the JSON directly, so it needs no value object. It applies only when
	 * ENDFISCEXT is exactly S. Fiscal identification is then required, a NIF number is also
	 * required when that identification is 1, and the taxation form is required in every case. For
	 * example, S with INDNIF 2, an empty NIFBENEF and a filled FORMTRIBU passes.
	 */
	public static void validaGrupoResidenteFiscalExterior(JsonObject funcionario) throws Exception {
		String endFiscExt = JsonUtils.getString(funcionario, "ENDFISCEXT");
		String indNif = JsonUtils.getString(funcionario, "INDNIF");
		String nifBenef = JsonUtils.getString(funcionario, "NIFBENEF");
		String formTribu = JsonUtils.getString(funcionario, "FORMTRIBU");
		
		if ("S".equals(endFiscExt)) {
			if (StringUtils.isEmpty(indNif)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07402",
						new PersistenceException("O campo 'Identificação Fiscal' é de preenchimento obrigatório quando a opção 'Endereço Fiscal no exterior' estiver marcada."));
			}
			
			if ("1".equals(indNif) && StringUtils.isEmpty(nifBenef)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07403",
						new PersistenceException("O campo 'Número NIF' é de preenchimento obrigatório quando o campo de Identificação Fiscal está marcado como 'Beneficiário com NIF'."));
			}	
			
			if (StringUtils.isEmpty(formTribu)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07404",
						new PersistenceException("O campo 'Forma de Tributação' é de preenchimento obrigatório quando a opção 'Endereço Fiscal no exterior' estiver marcada."));
			}	
		}
	}
	
	/**
	 * Throws BusinessException, where the other checks throw PersistenceException. The rules apply
	 * only when the dismissal date is strictly after the cutoff built below, and a missing
	 * dismissal date skips them all.
	 */
	private static void validaCampoIndSitRemunDeslig(JsonObject funcionario) throws Exception {
		Timestamp dtDeslig = JsonUtils.getTimestamp(funcionario, "DTDEM");
		Timestamp dtFimRemun = JsonUtils.getTimestamp(funcionario, "DTFIMREMUN");
		BigDecimal indSitRemunDeslig = JsonUtils.formatToBigDecimal(funcionario, "INDSITREMUNDESLIG");
		Timestamp dataInicioValidacao = TimeUtils.buildTimestamp("15/01/2023"); // demissões posteriores a 15/01/2023 00:00 são validadas
		
		if (dtDeslig != null && 
			dtDeslig.after(dataInicioValidacao)) {
			
			// Checked first, so a missing indicator raises this code before the date-pairing
			// checks run.
			if (indSitRemunDeslig == null) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07405",
						new BusinessException("O campo Indicativo de situação de remuneração é obrigatório quando a data de demissão é igual ou superior à 16/01/2023"));
			}
			
			if (dtFimRemun == null && indSitRemunDeslig != null) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07406",
						new BusinessException("O campo Data fim remuneração é obrigatório quando incluído um Indicativo de situação de remuneração"));
			}
			
			if (indSitRemunDeslig == null && dtFimRemun != null) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07407",
						new BusinessException("O campo Indicativo de situação de remuneração é obrigatório quando incluído uma Data fim remuneração"));
			}
			
			// Reached only with both dates present, since each missing case threw above. Equal
			// dates pass because after is strict, while a dismissal one day past the end of
			// remuneration fails.
			if (dtDeslig.after(dtFimRemun)) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07408",
						new BusinessException("O campo Data fim remuneração deve ser posterior à data de demissão"));
			}
			
		}
		
	}

}

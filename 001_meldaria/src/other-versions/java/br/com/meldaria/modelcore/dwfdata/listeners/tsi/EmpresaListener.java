/*
 * Validates company records before insert and update and keeps related state consistent. Insert
 * always checks the Junta Comercial registry pair, the e-mail, the partner match, non-negative
 * CODMUN and QTDACESSOS, and the tax-regime/partilha combination; it checks CNPJ/CPF only when CGC
 * is filled. Update repeats only the checks whose fields changed, apart from QTDACESSOS, which it
 * always checks. Update also clears the coordinates when the address changes. When CGC changes, or
 * when the row is deleted, the company is removed from the ApplicationProfileManager
 * licensed-company cache. Each failure is registered through SKError with its own code and then
 * thrown.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EmpresaListener extends PersistenceEventAdapter {

	//Regimes
	private static final int SIMPLES = 1;
	/**
	 * CODREGTRIB values checked by validaRegimeTributarioPartilha: SIMPLES and SIMPLES_SUBLIMITE
	 * pair with SIMPLES = "S", NORMAL with any other SIMPLES value.
	 */
	private static final int SIMPLES_SUBLIMITE = 2;
	private static final int NORMAL = 3;
	
	public EmpresaListener() {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		Object dtRegJunta = vo.getProperty("DTREGJUNTA");

		// A blank REGJUNTACOM is treated as null, so a blank number with a date filled in fails
		// the pairing rule.
		validaJuntaComercial(StringUtils.getEmptyAsNull(vo.asString("REGJUNTACOM")), dtRegJunta);

		// A null e-mail becomes "" and is accepted; any other value is lower-cased here and
		// written back by validaEmail.
		validaEmail(vo, StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase());

		if (StringUtils.getEmptyAsNull(vo.asString("CGC")) != null) {
			validaCgcCpf(vo);
		}

		validaInscEstadualCgcParc(vo);
		
		if (vo.asInt("CODMUN") < 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04162", new Exception("Valor do 'C\u00f3d. Munic\u00edpio' n\u00e3o pode ser negativo."));
		}

		validaQuantidadeUsuariosLogados(vo);

		validaRegimeTributarioPartilha(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();

		DynamicVO vo = (DynamicVO)event.getVo();
		// The current values are read up front; each of these fields is rejected only when it is
		// being changed and its value is negative.
		Map<String, Integer> camposComValidacao = new HashMap<String, Integer>();

		camposComValidacao.put("CODMUN", vo.asInt("CODMUN"));
		camposComValidacao.put("NATESTAB", vo.asInt("NATESTAB"));
		camposComValidacao.put("NATJUR", vo.asInt("NATJUR"));
		camposComValidacao.put("ATIVECON", vo.asInt("ATIVECON"));
		camposComValidacao.put("NUMPROPR", vo.asInt("NUMPROPR"));

		for (Map.Entry<String, Integer> entry : camposComValidacao.entrySet()) {
			Collection fieldMetadata = null;
			Collection campo = new ArrayList();
			
			if (modFields.isModifing(entry.getKey())) {
				campo.add(entry.getKey());
				
				String msgExcecao = null;
				
				// The data dictionary description is used in the message when one is found,
				// otherwise the raw field name. The lookup runs for every changed field, even when
				// its value turns out to be valid.
				fieldMetadata = DataDictionaryUtils.getFieldsMetadata("Empresa", campo, false);
				
				if (fieldMetadata.isEmpty()) {
					msgExcecao = "Valor do campo'" + entry.getKey() + "' n\u00e3o pode ser negativo.";
				} else {
					FieldMetadata fmd = (FieldMetadata)fieldMetadata.iterator().next();

					msgExcecao = "Valor do campo'" + fmd.getDescription() + "' n\u00e3o pode ser negativo.";
				}

				if (entry.getValue() != null && entry.getValue().intValue() < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04163", new Exception(msgExcecao));
				}
			}
		}

		// A change to either half of the registry pair re-checks both, so clearing one requires
		// clearing the other.
		if (modFields.isModifing("REGJUNTACOM") || modFields.isModifing("DTREGJUNTA")) {
			String regJuntaCom = StringUtils.getEmptyAsNull(vo.asString("REGJUNTACOM"));
			Object dtRegJunta = vo.getProperty("DTREGJUNTA");

			validaJuntaComercial(regJuntaCom, dtRegJunta);
		}

		if (modFields.isModifingAny("INSCESTAD,CGC,CODPARC")) {
			validaInscEstadualCgcParc(vo);
		}

		// Any address change clears LATITUDE and LONGITUDE, since they described the old address;
		// setReavaliate(true) is called after the VO is altered here.
		if (modFields.isModifingAny("CODEND,CODBAI,CODCID,CEP,NUMEND")) {
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);

			modFields.setReavaliate(true);
		}

		if (modFields.isModifing("EMAIL")) {
			// The new value is taken from modFields rather than the VO; validaEmail then stores
			// the lower-cased form in the VO.
			String email = StringUtils.getNullAsEmpty((String)modFields.getNewValue("EMAIL")).toLowerCase();

			validaEmail(vo, email);
		}
		
		if (modFields.isModifingAny("SIMPLES,CODREGTRIB,TIPOSN")) {
			validaRegimeTributarioPartilha(vo);
		}

		// Unlike insert, this runs even when CGC was cleared; validaCgcCpf itself does nothing for
		// an empty value. The company's cache entry under CODEMP is then removed.
		if (modFields.isModifing("CGC")) {
			validaCgcCpf(vo);
			
			ApplicationProfileManager.getInstance().removeEmpresaLicenciadaFromCache((BigDecimal)vo.asBigDecimal("CODEMP"));
		}

		validaQuantidadeUsuariosLogados(vo);
	}

	public void validaQuantidadeUsuariosLogados(DynamicVO vo) throws Exception {
		if (vo.asInt("QTDACESSOS") < 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04164", new Exception("Valor da Quantidade de usu\u00e1rios logados simultaneamente n\u00e3o pode ser negativo."));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		ApplicationProfileManager.getInstance().removeEmpresaLicenciadaFromCache((BigDecimal)((DynamicVO)event.getVo()).asBigDecimal("CODEMP"));   
	}

	/**
	 * Valid only when both values are set or both are missing; exactly one present throws.
	 */
	private void validaJuntaComercial(String regJuntaCom, Object dtRegJunta) throws Exception {
		if (((regJuntaCom == null) && (dtRegJunta != null)) || ((regJuntaCom != null) && (dtRegJunta == null))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04165", new Exception("O registro na junta ou a data do registro n\u00e3o foi informado."));
		}
	}

	private void validaEmail(DynamicVO vo, String email) throws Exception {
		if ((!"".equals(email)) && (!ValidadorEmail.isValid(email))) {
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04166", new PersistenceException("Informe um E-Mail v\u00e1lido."));
		}

		vo.setProperty("EMAIL", email); 
	}  

	/**
	 * The length picks the type passed to ValidadorCpfCnpj: 11 characters gives 1, 14 gives 2 and
	 * any other length gives 0. For example, a 14-character value is validated as type 2.
	 */
	private void validaCgcCpf(DynamicVO vo) throws Exception {
		String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC"));

		if (cgcCpf != null) {
			int tipoPessoa = 0;

			if (cgcCpf.length() == 11) {
				tipoPessoa = 1;
			} else if (cgcCpf.length() == 14) {
				tipoPessoa = 2;
			}

			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();

			validador.setNumber(cgcCpf);
			validador.setTypenumber(tipoPessoa);

			if (!validador.isValid()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04167", new Exception("CNPJ/CPF inv\u00e1lido."));
			}
		}
	}

	private void validaInscEstadualCgcParc(DynamicVO vo) throws Exception {
		// A null CODPARC counts as zero, which means no linked partner and no check. When a
		// partner is set, IE and CNPJ/CPF must equal the partner's exactly, with null and empty
		// treated as equal on both sides.
		BigDecimal codParc = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("CODPARC"));

		if (codParc.intValue() != 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);

			String cgcCpfEmp = StringUtils.getNullAsEmpty(vo.asString("CGC"));
			String inscEstadualEmp = StringUtils.getNullAsEmpty(vo.asString("INSCESTAD"));

			if (!StringUtils.getNullAsEmpty(parceiroVO.asString("IDENTINSCESTAD")).equals(inscEstadualEmp)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04168", new Exception("A inscri\u00e7\u00e3o estadual da empresa deve ser a mesma do parceiro."));
			}
			
			if (!StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).equals(cgcCpfEmp)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04169",new Exception("O CNPJ/CPF da empresa deve ser o mesmo do parceiro."));
			}
		}
	}

	private void validaRegimeTributarioPartilha(DynamicVO vo) throws Exception {
		// Setting this session property to true skips every regime check below.
		if (JapeSession.getPropertyAsBoolean("br.com.ignora.validacao.regime.tributario.partilha", false)) {
			return;
		}
		
		final int regimeTributario = vo.asInt("CODREGTRIB");
		final boolean optaPeloSimples = "S".equals(vo.asString("SIMPLES"));
		
		// SIMPLES "S" requires CODREGTRIB 1 or 2, and any other SIMPLES value requires 3. Example:
		// SIMPLES "N" with CODREGTRIB 1 throws here.
		if (optaPeloSimples && (regimeTributario != SIMPLES && regimeTributario != SIMPLES_SUBLIMITE)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04171", new Exception("Empresa optante pelo simples deve usar regime tribut\u00e1rio 'Simples Nacional' ou 'Simples Nacional - Sublimite'."));
		}
		
		if (!optaPeloSimples && regimeTributario != NORMAL) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04170", new Exception("Empresa n\u00e3o optante pelo simples deve usar regime tribut\u00e1rio 'Regime Normal'"));
		}
		
		// Without TIPOSN the check is complete; once it is filled, only a Simples company on
		// regime SIMPLES passes. Example: SIMPLES "S" with CODREGTRIB 2 and TIPOSN filled clears
		// both checks above but fails at the next one, while CODREGTRIB 1 passes.
		if (vo.asBigDecimal("TIPOSN") == null) {
			return;
		}
		
		if (optaPeloSimples && regimeTributario != SIMPLES) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04172", new Exception("Empresa " + vo.asInt("CODEMP") + " \u00e9 optante do 'Simples Nacional - Sublimite' e o campo 'Tipo de Partilha/Anexo SN' n\u00e3o pode estar preenchido!"));
		}
		
		// A non-Simples company that reaches this point is on NORMAL, and any filled TIPOSN is
		// rejected for it.
		if (!optaPeloSimples) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04173", new Exception("Empresa " + vo.asInt("CODEMP") + " n\u00e3o \u00e9 optante do simples e o campo 'Tipo de Partilha/Anexo SN' n\u00e3o est\u00e1 compat\u00edvel!"));
		}
	}
	
}

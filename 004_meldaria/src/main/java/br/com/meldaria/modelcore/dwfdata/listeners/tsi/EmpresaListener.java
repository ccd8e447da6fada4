/*
 * Validates company records before the persistence layer inserts, updates or deletes them, and
 * rejects bad input by throwing the exception returned from SKError.registry with a CORE_E code.
 * beforeInsert runs every check unconditionally. beforeUpdate runs most checks only when the
 * related fields are in the modified set, but always runs the simultaneous-user and rural-producer
 * checks. Besides validating, the hooks normalize the VO being saved: the e-mail is lowercased,
 * EMPIDENOTAS is cleared on insert, and changes of address or CGC clear columns derived from them.
 * Changing CGC or deleting the row evicts the company code from the ApplicationProfileManager
 * licensed-company cache.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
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
	/**
	 * Codes compared with CODREGTRIB in validaRegimeTributarioPartilha: a Simples company must use
	 * 1 or 2, and any other company must use 3.
	 */
	private static final int SIMPLES = 1;
	private static final int SIMPLES_SUBLIMITE = 2;
	private static final int NORMAL = 3;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		/*
		 * Valida os campos referentes a junta comercial, devem ser informados, ou ambos ou nenhum
		 */
		Object dtRegJunta = vo.getProperty("DTREGJUNTA");

		// An empty REGJUNTACOM is turned into null, so an empty registration counts as not
		// informed, the same as a null date.
		validaJuntaComercial(StringUtils.getEmptyAsNull(vo.asString("REGJUNTACOM")), dtRegJunta);
		// validaEmail also writes this lowercased value, or the empty string when EMAIL is null,
		// back to EMAIL.
		validaEmail(vo, StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase());

		// validaCgcCpf repeats this emptiness test, so this guard only skips the call for an empty
		// CGC.
		if (StringUtils.getEmptyAsNull(vo.asString("CGC")) != null) {
			validaCgcCpf(vo);
		}

		// Runs even when CGC is empty, because the company's CGC and state registration must match
		// the partner's whenever CODPARC is set.
		validaInscEstadualCgcParc(vo);

		if (vo.asInt("CODMUN") < 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04162", new Exception(
			    "Valor do 'Cód. Município' não pode ser negativo."));
		}

		validaQuantidadeUsuariosLogados(vo);
		validaRegimeTributarioPartilha(vo);
		validaProdutorRural(vo);

		// EMPIDENOTAS is always stored as null on insert, whatever value the caller sent.
		vo.setProperty("EMPIDENOTAS", null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		/*
		 * Faz a verificacao de alguns campos para nao ter valores negativos
		 */	
		Map<String, Integer> camposComValidacao = new HashMap<String, Integer>();
		// All five values are read from the VO up front, but each one is checked below only if its
		// field is being modified.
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
				
				String msgExcecao =  null;
				
				// Looks up the field in the 'Empresa' data dictionary so the message can show its
				// description; with no entry the raw column name is used. For example, a modified
				// NATJUR of -1 without metadata gives "Valor do campo'NATJUR' não pode ser
				// negativo.".
				fieldMetadata = DataDictionaryUtils.getFieldsMetadata("Empresa", campo, false);
				if (fieldMetadata.isEmpty()) {
					msgExcecao = "Valor do campo'" + entry.getKey() + "' não pode ser negativo.";
				} else {
					FieldMetadata fmd = (FieldMetadata) fieldMetadata.iterator().next();
					msgExcecao = "Valor do campo'" + fmd.getDescription() + "' não pode ser negativo.";
				}				
				if (entry.getValue() != null && entry.getValue().intValue() < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04163", new Exception(msgExcecao));
				}
			}
		}
		/*
		 * Valida os campos referentes a junta comercial, devem ser informados, ou ambos ou nenhum
		 */
		if (modFields.isModifing("REGJUNTACOM") || modFields.isModifing("DTREGJUNTA")) {
			// Both values are taken from the VO, so a change to only one of the pair is still
			// checked against the other.
			String regJuntaCom = StringUtils.getEmptyAsNull(vo.asString("REGJUNTACOM"));
			Object dtRegJunta = vo.getProperty("DTREGJUNTA");

			validaJuntaComercial(regJuntaCom, dtRegJunta);
		}

		/*
		 * Validacoes entre o parceiro e a empresa ao mudar inscEstad ou CgcCpf
		 */
		if (modFields.isModifingAny("INSCESTAD,CGC,CODPARC")) {
			// A change to CODPARC alone also reruns this check, because the new partner must carry
			// the same CGC and state registration as the company.
			validaInscEstadualCgcParc(vo);
		}
		/*
		 * Mudou algum campo de endereco, tem que limpar campos de dados de localizacao
		 */
		if (modFields.isModifingAny("CODEND,CODBAI,CODCID,CEP,NUMEND")) {
			// The coordinates depend on the address, so they are cleared whenever any address
			// field changes. setReavaliate(true) is called after these direct changes to the VO.
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);
			modFields.setReavaliate(true);
		}
		/*
		 * Validacoes referentes ao email da empresa
		 */
		if (modFields.isModifing("EMAIL")) {
			// The new value is taken from the modified fields rather than from the VO. A null
			// value becomes empty, which skips validation and stores an empty EMAIL.
			String email = StringUtils.getNullAsEmpty((String) modFields.getNewValue("EMAIL")).toLowerCase();
			validaEmail(vo, email);
		}
		// Any of these three fields can break the pairing rules, so all of them are rechecked
		// together.
		if (modFields.isModifingAny("SIMPLES,CODREGTRIB,TIPOSN")) {
			validaRegimeTributarioPartilha(vo);
		}

		/*
		 * Verificacoes referentes ao CNPJ da empresa
		 */
		if (modFields.isModifing("CGC")) {
			validaCgcCpf(vo);
			vo.setProperty("DHCONSITIMEND", null);
			// A new CGC makes the licensing entry cached for this CODEMP stale, so the entry is
			// evicted along with clearing DHCONSITIMEND.
			ApplicationProfileManager.getInstance().removeEmpresaLicenciadaFromCache(vo.asBigDecimal("CODEMP"));
		}

		if (modFields.isModifing("CODCID")) {
			alteraComplRestICMSST(vo);
		}

		validaQuantidadeUsuariosLogados(vo);

		validaProdutorRural(vo);
	}

	/**
	 * Sets COMPLRESTITUICAOICMSST to 'N' on the related EmpresaFinanceiro VO and saves it. The
	 * method does nothing when the company has no such VO. While the save runs, the new CODCID is
	 * published as a JapeSession property so code triggered by the save can read it. The finally
	 * block removes the property even if saveEntity throws, so it never carries over into later
	 * work in the same session.
	 */
	private void alteraComplRestICMSST(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO empFinVO = vo.asDymamicVO("EmpresaFinanceiro");

		if (empFinVO != null) {
			try {
				JapeSession.putProperty("br.com.meldaria.EmpresaListener.newCODCID", vo.asBigDecimal("CODCID"));

				empFinVO.setProperty("COMPLRESTITUICAOICMSST", "N");

				entityFacade.saveEntity("EmpresaFinanceiro", (EntityVO) empFinVO);
			} finally {
				JapeSession.removeProperty("br.com.meldaria.EmpresaListener.newCODCID");
			}
		}

	}

	public void validaQuantidadeUsuariosLogados(DynamicVO vo) throws Exception {
		// Zero is accepted; only a negative QTDACESSOS is rejected.
		if (vo.asInt("QTDACESSOS") < 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04164", new Exception(
					"Valor da Quantidade de usuários logados simultaneamente não pode ser negativo."));
		}
	}

	/**
	 * Método utilizado para remover a empresa do cache de empresas licenciadas do profile
	 * Meldaria.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Only the cache is touched here; nothing is validated before the deletion.
		ApplicationProfileManager.getInstance()
				.removeEmpresaLicenciadaFromCache(((DynamicVO) event.getVo()).asBigDecimal("CODEMP"));;
	}

	/**
	 * Método que recebe o registro na junta comercial e a data e os valida
	 * 
	 * @param regJuntaCom Registro na Junta Comercia
	 * @param dtRegJunta Dahta do Registro Junta Comercia
	 * @throws Exception
	 */

	private void validaJuntaComercial(String regJuntaCom, Object dtRegJunta) throws Exception {
		// Fails only when exactly one of the pair is set; both set or both null pass.
		if (((regJuntaCom != null) && (dtRegJunta == null)) || ((regJuntaCom == null) && (dtRegJunta != null))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04165", new Exception(
			    "O registro na junta ou a data do registro não foi informado."));
		}
	}

	/**
	 * Método que recebe o email da empresa e valida-o
	 * 
	 * @param email Email do cliente
	 * @throws Exception
	 */
	private void validaEmail(DynamicVO vo, String email) throws Exception {
		// An empty string means no e-mail and is accepted; any other value must pass
		// ValidadorEmail.
		if (!"".equals(email)) {
			if (ValidadorEmail.isValid(email) == false) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04166", new PersistenceException(
				    "Informe um E-Mail válido."));
			}
		}

		// Runs whenever validation passes, including for empty input, so the normalized value
		// always replaces what the caller sent.
		vo.setProperty("EMAIL", email);
	}

	/**
	 * Método que recebe o CPF CNPJ da empresa e valida-a.
	 * 
	 * @param vo VO da empresa
	 * @throws Exception
	 */
	private void validaCgcCpf(DynamicVO vo) throws Exception {
		String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC"));
		if (cgcCpf != null) {
			// The type is chosen from the length: 11 characters gives 1, 14 gives 2, and any other
			// length leaves 0, with ValidadorCpfCnpj deciding the result.
			int tipoPessoa = 0;
			if (cgcCpf.length() == 11) {
				tipoPessoa = 1;
			} else if (cgcCpf.length() == 14) {
				tipoPessoa = 2;
			}
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setNumber(cgcCpf);
			validador.setTypenumber(tipoPessoa);
			if (validador.isValid() == false) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04167", new Exception("CNPJ/CPF inválido."));
			}
		}
	}

	/**
	 * Método que valida a inscricao estadual e o CNPJ da empresa, esses valores devem ser iguais
	 * aos do parceiro que representa a empresa
	 * 
	 * @param vo VO da empresa
	 * 
	 * @throws Exception
	 */
	private void validaInscEstadualCgcParc(DynamicVO vo) throws Exception {
		// A null CODPARC becomes zero, so a company without a partner skips both comparisons.
		BigDecimal codParc = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("CODPARC"));
		if (codParc.intValue() != 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
			String cgcCpfEmp = StringUtils.getNullAsEmpty(vo.asString("CGC"));
			String inscEstadualEmp = StringUtils.getNullAsEmpty(vo.asString("INSCESTAD"));

			// Both sides go through null-to-empty, so a value missing on both records counts as
			// equal. The state registration is compared before the CGC.
			if (!StringUtils.getNullAsEmpty(parceiroVO.asString("IDENTINSCESTAD")).equals(inscEstadualEmp)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04168", new Exception(
				    "A inscrição estadual da empresa deve ser a mesma do parceiro."));
			}

			if (!StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).equals(cgcCpfEmp)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04169", new Exception(
				    "O CNPJ/CPF da empresa deve ser o mesmo do parceiro."));
			}
		}
	}

	private void validaRegimeTributarioPartilha(DynamicVO vo) throws Exception {
		// A true session flag under this key skips every regime check.
		if (JapeSession.getPropertyAsBoolean("br.com.ignora.validacao.regime.tributario.partilha", false)) {
			return;
		}

		int regimeTributario = vo.asInt("CODREGTRIB");
		boolean optaPeloSimples = "S".equals(vo.asString("SIMPLES"));

		// With SIMPLES = 'S', CODREGTRIB must be 1 or 2. Any other SIMPLES value, null included,
		// counts as not opting and requires 3.
		if ((optaPeloSimples) && (regimeTributario != SIMPLES) && (regimeTributario != SIMPLES_SUBLIMITE)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04171", new Exception(
			    "Empresa optante pelo simples deve usar regime tributário 'Simples Nacional' ou 'Simples Nacional - Sublimite'."));
		}

		if ((!optaPeloSimples) && (regimeTributario != NORMAL)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04170",
			    new Exception("Empresa não optante pelo simples deve usar regime tributário 'Regime Normal'"));
		}

		// This block is reached only after the checks above, so with SIMPLES = 'S' a code other
		// than 1 can only be 2. For example, SIMPLES = 'S' with CODREGTRIB = 2 and TIPOSN filled
		// fails with CORE_E04172, while CODREGTRIB = 1 allows TIPOSN.
		if (vo.asBigDecimal("TIPOSN") != null) {
			if ((optaPeloSimples) && (regimeTributario != SIMPLES)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04172", new Exception("Empresa "
				    + vo.asInt("CODEMP")
				    + " é optante do 'Simples Nacional - Sublimite' e o campo 'Tipo de Partilha/Anexo SN' não pode estar preenchido!"));
			} else if (!optaPeloSimples) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04173", new Exception("Empresa "
				    + vo.asInt("CODEMP")
				    + " não é optante do simples e o campo 'Tipo de Partilha/Anexo SN' não está compatível!"));
			}
		}

	}
	
	/**
	 * Valida campo caso empresa seja produtora rural ou não 
	 * Para produtor rural com CNPJ no campo CGC, o campo CPF do responsável é obrigatório
	 */
	private void validaProdutorRural(DynamicVO vo) throws Exception {
		
		// A CGC longer than 11 characters, such as a 14-digit CNPJ, makes CPFRESP mandatory. An
		// 11-digit CPF or an empty CGC does not.
		if (vo.asBoolean("PRODUTORRURAL") && StringUtils.getNullAsEmpty(vo.asString("CGC")).length() > 11 ) {
			
			if (StringUtils.isEmpty(vo.asString("CPFRESP"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06898", new Exception(
				    "Por favor informar um CPF no campo CPF do responsável!"));
			}
		}
	}

}

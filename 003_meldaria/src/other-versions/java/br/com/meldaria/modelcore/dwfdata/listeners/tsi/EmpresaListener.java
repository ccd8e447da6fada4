/*
 * Validates company records before they are written. beforeInsert runs every check on the full
 * record. beforeUpdate runs each check only when the fields it reads are among the modified ones,
 * except the logged-user count check, which runs on every update. Each private helper aborts the
 * write by throwing an exception with a Portuguese message, and validaEmail also writes the
 * lowercased e-mail back into the record. Changing CGC on update, and deleting a company, both
 * evict that CODEMP from the licensed-company cache held by ApplicationProfileManager. Changes to
 * the address clear the stored coordinates and flag the record for re-evaluation.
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
	 * Codes compared against CODREGTRIB in validaRegimeTributarioPartilha. 1 and 2 are the only
	 * regimes accepted when SIMPLES is 'S'. 3 is the only regime accepted when SIMPLES is anything
	 * else.
	 */
	private static final int SIMPLES = 1; 
	private static final int SIMPLES_SUBLIM_REC_BRUTA = 2; 
	private static final int NORMAL = 3; 
	
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		Object dtRegJunta = vo.getProperty("DTREGJUNTA");
		validaJuntaComercial(StringUtils.getEmptyAsNull(vo.asString("REGJUNTACOM")), dtRegJunta);

		// A null EMAIL becomes the empty string, which validaEmail accepts and stores back as
		// empty. Any other value is lowercased, validated and written into the record.
		validaEmail(vo, StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase());

		// A blank CGC skips the CPF/CNPJ digit check on insert. The partner consistency check
		// below still compares it, as an empty string.
		if (StringUtils.getEmptyAsNull(vo.asString("CGC")) != null) {
			validaCgcCpf(vo);
		}

		validaInscEstadualCgcParc(vo);
		
		if (vo.asInt("CODMUN") < 0) 
			throw new Exception("Valor do 'Cód. Município' não pode ser negativo.");
		
		validaQuantidadeUsuariosLogados(vo);
		
		validaRegimeTributarioPartilha(vo);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Pairs each numeric field with its current value. The loop rejects a negative value only
		// for fields being modified, so a stored negative value in an untouched field does not
		// block the update.
		Map<String, Integer> camposComValidacao = new HashMap<String, Integer>();
		camposComValidacao.put("CODMUN", vo.asInt("CODMUN"));
		camposComValidacao.put("NATESTAB", vo.asInt("NATESTAB"));
		camposComValidacao.put("NATJUR", vo.asInt("NATJUR"));
		camposComValidacao.put("ATIVECON", vo.asInt("ATIVECON"));
		camposComValidacao.put("NUMPROPR", vo.asInt("NUMPROPR"));
		for (Map.Entry<String, Integer> entry : camposComValidacao.entrySet()) { 
			Collection fieldMetadata = null;
			// A fresh one-element list per field, so the data dictionary lookup returns metadata
			// only for that field of the Empresa entity.
			Collection campo = new ArrayList();
			if (modFields.isModifing(entry.getKey())) {
				campo.add(entry.getKey());
				String msgExcecao = null;
				fieldMetadata = DataDictionaryUtils.getFieldsMetadata("Empresa", campo, false);
				// With no dictionary entry, the raw column name goes into the message; otherwise
				// the field description is used. The message is built before the value is tested,
				// so it is computed even when nothing is thrown.
				if (fieldMetadata.isEmpty()) {
					msgExcecao = new StringBuilder("Valor do campo'").append(entry.getKey()).append("' não pode ser negativo.").toString();
				} else {
					FieldMetadata fmd = (FieldMetadata) fieldMetadata.iterator().next();
					msgExcecao = new StringBuilder("Valor do campo'").append(fmd.getDescription()).append("' não pode ser negativo.").toString(); 
				}
				if (entry.getValue() != null && entry.getValue().intValue() < 0) 
					throw new Exception(msgExcecao);								
			}
		}
		
		
		// A change to either half re-checks the pair. For example, clearing only the date while
		// keeping the number fails, just as it would on insert.
		if (modFields.isModifing("REGJUNTACOM") || modFields.isModifing("DTREGJUNTA")) {
			String regJuntaCom = StringUtils.getEmptyAsNull(vo.asString("REGJUNTACOM"));
			Object dtRegJunta = vo.getProperty("DTREGJUNTA");

			validaJuntaComercial(regJuntaCom, dtRegJunta);
		}

		if (modFields.isModifingAny("INSCESTAD,CGC,CODPARC")) {
			validaInscEstadualCgcParc(vo);
		}

		// Any address component change nulls the stored coordinates. setReavaliate(true) flags the
		// record so the properties set here are re-evaluated.
		if (modFields.isModifingAny("CODEND,CODBAI,CODCID,CEP,NUMEND")) {
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);
			modFields.setReavaliate(true);
		}

		if (modFields.isModifing("EMAIL")) {
			// Reads the incoming value from the modified fields rather than from the VO.
			// validaEmail then writes the lowercased form into the VO.
			String email = StringUtils.getNullAsEmpty((String) modFields.getNewValue("EMAIL")).toLowerCase();
			validaEmail(vo, email);
		}

		if (modFields.isModifingAny("SIMPLES,CODREGTRIB,TIPOSN")) {
			validaRegimeTributarioPartilha(vo);
		}

		// The cache entry for this CODEMP is dropped only after the new value passes validation,
		// because validaCgcCpf throws first.
		if (modFields.isModifing("CGC")) {
			validaCgcCpf(vo);
			ApplicationProfileManager.getInstance().removeEmpresaLicenciadaFromCache(vo.asBigDecimal("CODEMP"));
		}
		validaQuantidadeUsuariosLogados(vo);
	}
	
	/**
	 * Public, unlike the other checks. It runs on every insert and update, whether or not
	 * QTDACESSOS changed.
	 */
	public void validaQuantidadeUsuariosLogados(DynamicVO vo) throws Exception {
		if (vo.asInt("QTDACESSOS") < 0) {
			throw new Exception("Valor da Quantidade de usuários logados simultaneamente não pode ser negativo.");
		}
	}
	
	/**
	 * Delete performs no validation. It only evicts the company from the licensed-company cache,
	 * the same eviction done on a CGC change.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ApplicationProfileManager.getInstance().removeEmpresaLicenciadaFromCache(((DynamicVO) event.getVo()).asBigDecimal("CODEMP"));
	}

	private void validaJuntaComercial(String regJuntaCom, Object dtRegJunta) throws Exception {
		// Presence must match on both sides. For example, number '123' with a null date throws,
		// while both null or both set passes.
		if (((regJuntaCom != null) && (dtRegJunta == null)) || ((regJuntaCom == null) && (dtRegJunta != null))) {
			throw new Exception("O registro na junta ou a data do registro não foi informado.");
		}
	}

	private void validaEmail(DynamicVO vo, String email) throws Exception {
		// The empty string means "no e-mail" and passes. A bad address throws PersistenceException
		// rather than a plain Exception. On success the given value, already lowercased by both
		// callers, replaces EMAIL.
		if ((!"".equals(email)) && (!ValidadorEmail.isValid(email))) {
			throw new PersistenceException("Informe um E-Mail válido.");
		} else {
			vo.setProperty("EMAIL", email);
		}
	}
	
	private void validaCgcCpf(DynamicVO vo) throws Exception {
		String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC"));
		
		if (cgcCpf != null) {
			// 11 dígitos: CPF (1); 14 dígitos: CNPJ (2)
			int tipoPessoa = 0;
			// Length counts every character, so a formatted '123.456.789-09' has 14 characters and
			// gets type 2. Any length other than 11 or 14 keeps type 0, and the validator decides
			// with that type.
			if(cgcCpf.length() == 11) {
				tipoPessoa = 1; 
			} else if(cgcCpf.length() == 14) {
				tipoPessoa = 2;
			}
			
			// Valida se o CNPJ/CPF é valido
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj(); 
			validador.setNumber(cgcCpf);
			validador.setTypenumber(tipoPessoa);
			if (!validador.isValid()) {
				throw new Exception("CNPJ/CPF inválido.");
			}
		}
	}
	
	private void validaInscEstadualCgcParc(DynamicVO vo) throws Exception {
		// A null CODPARC counts as zero, meaning no linked partner, and skips the check.
		BigDecimal codParc = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("CODPARC")); 
		if (codParc.intValue() != 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The partner's IDENTINSCESTAD and CGC_CPF must equal the company's INSCESTAD and CGC,
			// checked in that order. Null is treated as empty on both sides, so null against empty
			// passes.
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
			
			String cgcCpfEmp = StringUtils.getNullAsEmpty(vo.asString("CGC"));
			String inscEstadualEmp = StringUtils.getNullAsEmpty(vo.asString("INSCESTAD"));
			
			if (!StringUtils.getNullAsEmpty(parceiroVO.asString("IDENTINSCESTAD")).equals(inscEstadualEmp))
				throw new Exception("A inscrição estadual da empresa deve ser a mesma do parceiro.");
			
			if (!StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).equals(cgcCpfEmp))
				throw new Exception("O CNPJ/CPF da empresa deve ser o mesmo do parceiro.");
		} 
	}

	private void validaRegimeTributarioPartilha(DynamicVO vo) throws Exception {
		// A session property that, when true, disables this whole check. It defaults to false.
		if (JapeSession.getPropertyAsBoolean("br.com.ignora.validacao.regime.tributario.partilha", false)) {
			return;
		}		
		
		int regimeTributario = vo.asInt("CODREGTRIB");
		boolean optaPeloSimples = "S".equals(vo.asString("SIMPLES")); 
	
		// Example: SIMPLES 'S' with CODREGTRIB 3 throws here, and SIMPLES 'N' with 1 throws at the
		// next test. After both tests, only 'S' with 1 or 2, or non-'S' with 3, remain.
		if (optaPeloSimples && ( regimeTributario != SIMPLES && regimeTributario != SIMPLES_SUBLIM_REC_BRUTA)) 
			throw new Exception("Empresa optante pelo simples deve usar regime tributário 'Simples Nacional' ou 'Simples Nacional - excesso de sublimite de receita bruta'");
		
		if ( !optaPeloSimples && regimeTributario != NORMAL ) 
			throw new Exception("Empresa não optante pelo simples deve usar regime tributário 'Regime Normal'");

		// A set TIPOSN passes only when SIMPLES is 'S' and CODREGTRIB is 1. With regime 2, or with
		// SIMPLES not 'S', it throws.
		if (vo.asBigDecimal("TIPOSN") != null) {
			if (optaPeloSimples && regimeTributario != SIMPLES)
				throw new Exception(new StringBuilder("Empresa ").append(vo.asInt("CODEMP")).append(" não é optante do simples e o campo 'Tipo de Partilha SN' não está compatível!").toString());
			if (!optaPeloSimples)
				throw new Exception(new StringBuilder("Empresa ").append(vo.asInt("CODEMP")).append(" não é optante do simples e o campo 'Tipo de Partilha SN' não está compatível!").toString());
		}
	}

}

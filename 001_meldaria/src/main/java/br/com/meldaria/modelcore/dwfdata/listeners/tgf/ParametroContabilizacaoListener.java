/*
 * Validates accounting-parameter rows before they are inserted or updated, refusing the save with
 * a registered error when a rule fails. Both hooks first run validaContabilizacao, which may fill
 * CODCENCUS with "0" when the cost center is constant. They then run validarCamposNulos, which
 * requires each code whose "...CONST" flag is "N" to be filled and also checks the
 * company-accounting fields. Because of that order, a constant cost center saved with no code
 * passes the later null check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class ParametroContabilizacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Order matters: the default CODCENCUS set by validaContabilizacao is already in place
		// when validarCamposNulos runs.
		this.validaContabilizacao((DynamicVO) event.getVo());
		this.validarCamposNulos((DynamicVO) event.getVo());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.validaContabilizacao((DynamicVO) event.getVo());
		this.validarCamposNulos((DynamicVO) event.getVo());
	}

	/**
	 * Fills a default cost center, then looks up the operation type by CODTIPOPER. When TIPDT is
	 * "J" and that type's TIPMOV is G, R, B or F, the save is refused with CORE_E03076.
	 */
	private void validaContabilizacao(DynamicVO vo) throws Exception {
		if ("S".equals(vo.getProperty("CENCUSCONST"))) {
			if (vo.getProperty("CODCENCUS") == null) {
				// Stored as the string "0", so the later emptiness check on CODCENCUS sees a
				// value.
				vo.setProperty("CODCENCUS", BigDecimal.ZERO.toString());
			}
		}

		Collection tipoOperacao = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper(
						"TipoOperacao", "this.CODTIPOPER = ?", vo.asBigDecimal("CODTIPOPER")));
		// Takes the first matching row; an empty finder result makes next() throw
		// NoSuchElementException instead of a registered error.
		DynamicVO tipoOperacaoVO = (DynamicVO) tipoOperacao.iterator().next();
		if ("J".equals(vo.getProperty("TIPDT")) && 
				"G-R-B-F".indexOf(tipoOperacaoVO.asString("TIPMOV")) > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03076", new Exception("Tipo da Data não pode ser de Juro/Multa Mês."));
		}
	}

	private void validarCamposNulos(DynamicVO contabilizacaoTopVO) throws Exception {
		
		@SuppressWarnings("unused")
		String tipControle = contabilizacaoTopVO.asString("CTACTBCONST");
		
		// Each of these three checks pairs a "...CONST" flag of "N" with its code field;
		// getEmptyAsNull makes an empty string count as missing.
		if ("N".equals(contabilizacaoTopVO.asString("PROJCONST")) && 
				(StringUtils.getEmptyAsNull(contabilizacaoTopVO.asString("CODPROJ")) == null)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03077", new PersistenceException("Quando Tipo de Projeto é Variável, Cód. Projeto não pode ser nulo."));
		}
		
		if ("N".equals(contabilizacaoTopVO.asString("CENCUSCONST")) &&
				(StringUtils.getEmptyAsNull(contabilizacaoTopVO.asString("CODCENCUS")) == null)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03078", new PersistenceException("Quando Tipo de Centro de Resultado é Variável, Cód. Centro de Resultado não pode ser nulo."));
		}
		
		if ("N".equals(contabilizacaoTopVO.asString("CTACTBCONST")) &&
				(StringUtils.getEmptyAsNull(contabilizacaoTopVO.asString("CODCTACTB")) == null)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03079", new PersistenceException("Quando Tipo de Conta Contábil é Variável, Conta Contábil não pode ser nula."));
		} 
		
		//Validação dos campos de Contabilização Company
		if(StringUtils.isNotEmpty(contabilizacaoTopVO.asString("TIPCTBZCOMPANY")) &&
				!"N".equals(contabilizacaoTopVO.asString("TIPCTBZCOMPANY"))){
			
			// Applies only when TIPCTBZCOMPANY is set and not "N". The three company fields are
			// checked in this order and only the first one missing is reported; for example, with
			// both TIPEMPCOMPANY and CODCTACTBTRANS empty, only CORE_E05740 is thrown.
			if(StringUtils.isEmpty(contabilizacaoTopVO.asString("TIPEMPCOMPANY"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05740", new PersistenceException("Para lançamentos com \"Contabilização Company\" é obrigatório informar o tipo de \"Representante Company\"."));
			}
			else if(StringUtils.isEmpty(contabilizacaoTopVO.asString("CTACTBCONSTTRANS"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05739", new PersistenceException("Para lançamentos com \"Contabilização Company\" é obrigatório informar se a \"Conta Contábil Transitória\" será Constante/Variável."));
			}
			else if(StringUtils.isEmpty(contabilizacaoTopVO.asString("CODCTACTBTRANS"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05738", new PersistenceException("Para lançamentos com \"Contabilização Company\" é obrigatório informar a \"Conta Contábil Transitória\"."));
			}
				
		}
		
	}
}

/*
 * Validates machine registrations. Insert checks the required company, serial number and ECF
 * number and the time-zone range, defaults a null time zone to zero, and checks serial uniqueness.
 * It then stores an uppercase MD5 hex of CODMAQ, NROSERIE and NROCAIXA in MD5PAF. Update repeats
 * only the uniqueness check, and only when NROSERIE changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;

public class CadastroMaquinaListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Checks run in order and the first failure is the one reported.
		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODEMP"))) {
			throw new PersistenceException("Empresa é obrigatório deve ser preenchido!");
		} else if (StringUtils.isEmpty(vo.asString("NROSERIE"))) {
			throw new PersistenceException("Número de série é obrigatório deve ser preenchido!");
		} else {
			if (vo.asBigDecimal("NROCAIXA") == null) {
				throw new Exception(
						"O número do ECF deve ser informado.\nVerifique no rodapé de algum documento emitido pela impressora fiscal\nque esta sendo cadastrada, o número do ECF para preenchimento deste campo.");
			} else if (vo.asInt("FUSOHORARIO") > 23 || vo.asInt("FUSOHORARIO") < -23) {
				throw new PersistenceException("Fuso horário deve estar entre -23 a +23 horas.");
			}
			if (vo.asBigDecimal("FUSOHORARIO") == null) {
				vo.setProperty("FUSOHORARIO", BigDecimal.ZERO);
			}
			validarNumeroSerie(vo);
			// The digest covers the three values concatenated as text, using the platform default
			// charset. For example, CODMAQ 5, NROSERIE "AB1" and NROCAIXA 2 hash "5AB12", stored
			// as 32 uppercase hex characters.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuffer bufMD5 = new StringBuffer(String.valueOf(vo.asBigDecimal("CODMAQ").toString())
					+ vo.asString("NROSERIE") + vo.asBigDecimal("NROCAIXA").toString());
			vo.setProperty("MD5PAF",
					StringUtils.toHexString(md5.digest(bufMD5.toString().getBytes())).toUpperCase().trim());
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modField = event.getModifingFields();
		if (modField.isModifing("NROSERIE")) {
			validarNumeroSerie(vo);
		}
	}

	private void validarNumeroSerie(DynamicVO vo) throws Exception {
		// A blank serial counts as missing, the same as null.
		if (StringUtils.getEmptyAsNull(vo.asString("NROSERIE")) == null) {
			throw new PersistenceException("Número de série deve ser informado.");
		} else {
			StringBuffer where = new StringBuffer();
			Collection<Object> params = new ArrayList<Object>();
			where.append("this.NROSERIE" + " = ?");
			params.add(vo.asString("NROSERIE"));
			where.append(" AND this." + "CODMAQ" + " <> ?");
			params.add(vo.asBigDecimal("CODMAQ"));
			where.append(" AND this.ATIVO = 'S'");

			// True when the serial is a substring of "EMULADOR" (for example "EMULADOR" or "EMU");
			// uniqueness is then checked only within the same company, otherwise across all
			// companies.
			if ("EMULADOR".indexOf(vo.asString("NROSERIE")) > -1) {
				where.append(" AND this.CODEMP = ?");
				params.add(vo.asBigDecimal("CODEMP"));
			}
			Collection maquinas = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("CadastroMaquina", where.toString(), params.toArray()));
			// Any other active machine with the same serial and a different CODMAQ rejects the
			// change.
			if (maquinas.size() > 0)
				throw new PersistenceException("Número de série " + vo.asString("NROSERIE")
						+ " já existe cadastrado para outro código de máquina.");
		}
	}
}

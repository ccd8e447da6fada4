/*
 * Validates machine registrations before they are stored. On insert, company, serial number and
 * ECF number are required, and the time-zone offset must lie within ±23 hours. The serial must be
 * unique among other active machines, and an MD5 fingerprint is stored in MD5PAF. On update only a
 * changed serial number is re-validated for uniqueness.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODEMP")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E02318", new PersistenceException("Empresa é obrigatório deve ser preenchido!"));
		if (StringUtils.isEmpty(vo.asString("NROSERIE")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E02319", new PersistenceException("Número de série é obrigatório deve ser preenchido!"));
		if (vo.asBigDecimal("NROCAIXA") == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E02320",
					new Exception("O número do ECF deve ser informado.\nVerifique no rodapé de algum documento emitido pela impressora fiscal\nque esta sendo cadastrada, o número do ECF para preenchimento deste campo."));
		// The range test runs before the null default, so the zero default applies only after the
		// range check has passed.
		if ((vo.asInt("FUSOHORARIO") > 23) || (vo.asInt("FUSOHORARIO") < -23)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02321", new PersistenceException("Fuso horário deve estar entre -23 a +23 horas."));
		}
		if (vo.asBigDecimal("FUSOHORARIO") == null) {
			vo.setProperty("FUSOHORARIO", BigDecimal.ZERO);
		}
		validarNumeroSerie(vo);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The fingerprint source is CODMAQ, NROSERIE and NROCAIXA joined as text, for example 5,
		// "ABC" and 1 give "5ABC1". It is hashed, hex-encoded and upper-cased.
		StringBuffer bufMD5 = new StringBuffer(vo.asBigDecimal("CODMAQ").toString() + vo.asString("NROSERIE") + vo.asBigDecimal("NROCAIXA").toString());
		vo.setProperty("MD5PAF", StringUtils.toHexString(md5.digest(bufMD5.toString().getBytes())).toUpperCase().trim());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modField = event.getModifingFields();
		if (modField.isModifing("NROSERIE"))
			validarNumeroSerie(vo);
	}

	private void validarNumeroSerie(DynamicVO vo) throws Exception {
		if (StringUtils.getEmptyAsNull(vo.asString("NROSERIE")) == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02322", new PersistenceException("Número de série deve ser informado."));
		}

		StringBuffer where = new StringBuffer();
		Collection<Object> params = new ArrayList<>();
		where.append("this.NROSERIE = ?");
		params.add(vo.asString("NROSERIE"));

		where.append(" AND this.CODMAQ <> ?");
		params.add(vo.asBigDecimal("CODMAQ"));

		where.append(" AND this.ATIVO = 'S'");

		// When the serial number occurs inside the text "EMULADOR", uniqueness is checked only
		// within the same company, not across all companies.
		if ("EMULADOR".indexOf(vo.asString("NROSERIE")) > -1) {
			where.append(" AND this.CODEMP = ?");
			params.add(vo.asBigDecimal("CODEMP"));
		}

		Collection maquinas = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("CadastroMaquina", where.toString(), params.toArray()));

		// Any match among other active machines rejects the save, naming the conflicting serial.
		if (maquinas.size() > 0)
			throw SKError.registry(TSLevel.ERROR, "CORE_E02323", new PersistenceException("Número de série " + vo.asString("NROSERIE") + " já existe cadastrado para outro código de máquina."));
	}
}

/*
 * Helpers that pass one DynamicVO field through MptsYcrUtil before persisting and after loading,
 * keeping the VO's modified-fields bookkeeping consistent.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.MptsYcrUtil;
import com.meldaria.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class MptsYcrVOUtil {

	/**
	 * Criptografa campo
	 */
	public static void before(DynamicVO vo, String field, String value) throws Exception {
		if (StringUtils.isNotEmpty(vo.asString(field))) {
			Set modifingFieldsVO = (Set) vo.getProperty("_$modified_persistente_fields_");

			// If the field was changed in this unit of work, the supplied value is used; otherwise
			// the value already held is used.
			if (modifingFieldsVO != null && modifingFieldsVO.contains(field)) {
				vo.setProperty(field, MptsYcrUtil.a(value));
			} else {
				vo.setProperty(field, MptsYcrUtil.a(vo.asString(field)));
			}
		}
	}

	/**
	 * Descriptografa campo
	 */
	public static void afterLoad(DynamicVO vo, String field) throws Exception {
		// Only non-empty values starting with an underscore are handled; other values are left as
		// they are.
		if (StringUtils.isNotEmpty(vo.asString(field)) && vo.asString(field).startsWith("_")) {
			Set modified = new HashSet();

			vo.setProperty(field, MptsYcrUtil.z(vo.asString(field)));

			// The field is taken out of the modified set and the dirty flag is true only if other
			// fields remain, so the load-time replacement does not count as a change.
			modified = (Set) vo.getProperty("_$modified_persistente_fields_");
			modified.remove(field);

			vo.setProperty("_$modified_persistente_fields_", modified);
			vo.setProperty("_$persistent_fields_modified_flag_", (modified.size() > 0));
		}
	}

}

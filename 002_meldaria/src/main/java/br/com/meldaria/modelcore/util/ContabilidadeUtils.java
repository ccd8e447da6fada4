/*
 * Passes timestamps through TimeUtils.clearTime, either returning the result or writing it back
 * into a DynamicVO field; null timestamps are left unchanged.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class ContabilidadeUtils {

	public static Timestamp cleanTime(Timestamp datatime){
		if (datatime != null) {
			return TimeUtils.clearTime(datatime);
		}
		
		return datatime;
	}
	
	public static void convertToOnlyDate(DynamicVO vo, String field){
		Timestamp referencia = vo.asTimestamp(field);
		if(referencia != null){
			vo.setProperty(field, TimeUtils.clearTime(referencia));
		}
	}
}

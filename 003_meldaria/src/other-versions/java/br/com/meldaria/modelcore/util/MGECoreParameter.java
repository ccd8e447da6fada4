/*
 * Reads system parameters. The static methods pass every call to a shared CoreParameter, which is
 * a CoreParameterImpl until setCoreParameter replaces it. The instance methods read the
 * ParametroSistema entity directly by its (id, user) key. The instance getParameter falls back to
 * the general user-0 row and picks a field from a numeric type code. typeXMLForTypeTSIPAR maps
 * those same codes to the type letters stored on a parameter.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.util.internal.CoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameterImpl;
import br.com.meldaria.parameter.client.ParameterDataSource;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.ejb.FinderException;

public class MGECoreParameter implements Serializable, ParameterDataSource {
	private static final long serialVersionUID = 1L;
	/**
	 * These are the type letters stored in a parameter's TIPO; getParameter's type 5 and
	 * typeXMLForTypeTSIPAR use the same letters.
	 */
	public static final char LOGICO = 'L';
	public static final char INTEIRO = 'I';
	public static final char FLOAT = 'F';
	public static final char DATA = 'D';
	public static final char TEXTO = 'T';
	public static final char LISTA = 'C';

	/**
	 * Every static call goes through this one delegate, so replacing it changes the result for all
	 * callers.
	 */
	private static CoreParameter mgeCoreParameter = new CoreParameterImpl();

	/**
	 * Obtained when the instance is created and used by getRawParam and the instance getParameter.
	 */
	private EntityFacade mdFacace = EntityFacadeFactory.getDWFFacade();
	
	public static int getParameterAsInt(String paramName) throws Exception {
		return mgeCoreParameter.getParameterAsInt(paramName);
	}

	public static boolean getParameterAsBoolean(String paramName) throws Exception {
		return mgeCoreParameter.getParameterAsBoolean(paramName);
	}
	
	public static Object getParameter(String paramName) throws Exception {
		return mgeCoreParameter.getParameter(paramName);
	}

	public static Object getParameter(String paramName, int user) throws Exception {
		return mgeCoreParameter.getParameter(paramName, user);
	}

	public static Object getParameter(String groupName, String paramName, int user) throws Exception {
		return mgeCoreParameter.getParameter(groupName, paramName, user);
	}

	public static Object getParameter(String groupName, String paramName) throws Exception {
		return mgeCoreParameter.getParameter(groupName, paramName);
	}

	/**
	 * Looks up the exact (id, user) row with no fallback to the general value and returns null
	 * when no row exists. The return inside the catch still runs the finally, so the session is
	 * always closed.
	 */
	public ParametroSistemaVO getRawParam(String id, BigDecimal user) throws Exception {
		JapeSession.SessionHandle hnd = null;
		ParametroSistemaVO vo = null;
		try {
			hnd = JapeSession.open();
			vo = (ParametroSistemaVO) mdFacace.findEntityByPrimaryKeyAsVO("ParametroSistema",
					new Object[] { id, user }, ParametroSistemaVO.class);
		} catch (FinderException e) {
			return vo;
		} finally {
			JapeSession.close(hnd);
		}
		return vo;
	}

	/**
	 * type chooses the field read: 0 and 6 integer, 1 decimal, 2 text, 3 date, 4 logical, and 5
	 * whatever TIPO says; any other type returns null. For example, id X with type 4 and user 7,
	 * when only a user-0 row exists, returns that row's LOGICO.
	 */
	public Object getParameter(String id, int type, int userCode) {
		JapeSession.SessionHandle hnd = null;
		Object paramValue = null;
		try {
			hnd = JapeSession.open();
			ParametroSistemaVO vo = null;
			try {
				vo = (ParametroSistemaVO) mdFacace.findEntityByPrimaryKeyAsVO("ParametroSistema",
						new Object[] { id, BigDecimalUtil.valueOf(userCode) }, ParametroSistemaVO.class);
			} catch (FinderException e) {
				// sem valor para o usuario: usa o valor geral (usuario 0)
				if (userCode <= 0) {
					// Users 0 and below get no fallback. The rethrow reaches the outer
					// FinderException catch, and the method returns null.
					throw e;
				}
				// If the general row is missing too, this FinderException also ends in a null
				// result.
				vo = (ParametroSistemaVO) mdFacace.findEntityByPrimaryKeyAsVO("ParametroSistema",
						new Object[] { id, BigDecimalUtil.valueOf(0L) }, ParametroSistemaVO.class);
			}
			switch (type) {
			case 0:
			case 6:
				paramValue = vo.getINTEIRO();
				break;
			case 1:
				paramValue = vo.getNUMDEC();
				break;
			case 2:
				paramValue = vo.getTEXTO();
				break;
			case 3:
				paramValue = vo.getDATA();
				break;
			case 4:
				paramValue = vo.getLOGICO();
				break;
			case 5:
				String tipo = vo.getTIPO();
				if ("L".equals(tipo)) {
					paramValue = vo.getLOGICO();
				} else if (("I".equals(tipo)) || ("C".equals(tipo))) {
					paramValue = vo.getINTEIRO();
				} else if ("D".equals(tipo)) {
					paramValue = vo.getDATA();
				} else if ("T".equals(tipo)) {
					paramValue = vo.getTEXTO();
				} else if ("F".equals(tipo)) {
					paramValue = vo.getNUMDEC();
				}
				break;
			}
		} catch (FinderException e) {
			// parametro inexistente: retorna null
		} catch (Exception e) {
			// Any other failure becomes an unchecked error that names the parameter and keeps the
			// original error as its cause.
			IllegalStateException error = new IllegalStateException(
					new StringBuilder().append("Erro ao buscar parametro '").append(id).append("'.").toString());
			error.initCause(e);
			throw error;
		} finally {
			JapeSession.close(hnd);
		}
		return paramValue;
	}

	public static ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String name) throws Exception {
		return mgeCoreParameter.getParameterInfo(name);
	}

	public static void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao) throws Exception {
		mgeCoreParameter.saveParameter(chave, nomeCampo, value, tipo, descricao);
	}
	
	/**
	 * Reverses the type codes used by getParameter; for example 6 gives "C" and 4 gives "L". Code
	 * 5 and any code not listed return null.
	 */
	public static String typeXMLForTypeTSIPAR(int tipo) {
		String result = null;

		switch (tipo) {
		case 0: // Inteiro
			result = String.valueOf('I');
			break;
		case 1: // Decimal/Float
			result = String.valueOf('F');
			break;
		case 2: // Texto
			result = String.valueOf('T');
			break;
		case 3: // Data
			result = String.valueOf('D');
			break;
		case 6: // Lista
			result = String.valueOf('C');
			break;
		case 4: // Logico
			result = String.valueOf('L');
			break;
		}
		return result;
	}

	/**
	 * Replaces the shared delegate behind every static method of this class.
	 */
	public static void setCoreParameter(CoreParameter coreParameter) {
		MGECoreParameter.mgeCoreParameter = coreParameter;
	}

}

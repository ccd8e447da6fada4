/*
 * Reads and writes system parameters in two ways. The static methods forward every call to one
 * shared CoreParameter instance, which setCoreParameter can swap for all callers at once. The
 * instance methods instead query the ParametroSistema entity through the facade taken at
 * construction, and each query runs inside its own JapeSession that is closed in a finally block.
 * getParameter with a user code first tries the row for that user and can fall back to the row for
 * user 0, then picks the value column from an integer type code. typeXMLForTypeTSIPAR maps the
 * same codes to the single-letter type constants.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.util.internal.CoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameterImpl;
import br.com.meldaria.parameter.client.ExtendableParameterDataSource;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.ejb.FinderException;

public class MGECoreParameter implements Serializable, ExtendableParameterDataSource {

	private static final long serialVersionUID = 1L;

	/**
	 * Single-letter type codes as stored in a parameter's TIPO. getParameter type 5 and
	 * typeXMLForTypeTSIPAR use the same letters, with LISTA stored as 'C' and read like INTEIRO.
	 */
	public static final char LOGICO = 'L';
	public static final char INTEIRO = 'I';
	public static final char FLOAT = 'F';
	public static final char DATA = 'D';
	public static final char TEXTO = 'T';
	public static final char LISTA = 'C';

	/**
	 * Static, so it is shared by every instance and caller; it is replaced only through
	 * setCoreParameter.
	 */
	private static CoreParameter mgeCoreParameter = new CoreParameterImpl();
	private EntityFacade mdFacace;

	public MGECoreParameter() {
		super();
		this.mdFacace = EntityFacadeFactory.getDWFFacade();
	}

	public static int getParameterAsInt(String paramName) throws Exception {
		return mgeCoreParameter.getParameterAsInt(paramName);
	}

	public static boolean getParameterAsBoolean(String paramName) throws Exception {
		return mgeCoreParameter.getParameterAsBoolean(paramName);
	}

	public static boolean getParameterAsBoolean(String paramName, int user) throws Exception {
		return ((Boolean) mgeCoreParameter.getParameter(paramName, user)).booleanValue();
	}

	public static String getParameterAsString(String paramName) throws Exception {
		return mgeCoreParameter.getParameterAsString(paramName);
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

	public ParametroSistemaVO getRawParam(String id, BigDecimal user) throws Exception {
		// The key combines id and user, e.g. id "x" with user 5 gives
		// "MGECoreParameter.getRawParam:x:5", so each pair is cached separately for the current
		// transaction.
		String cacheKey = "MGECoreParameter.getRawParam:" + id + ":" + user;
		JapeSession.TXCacheEntry cachedEntry = JapeSession.getFromTXCache(cacheKey);
		// A non-null entry may hold null, so a parameter found missing earlier in the transaction
		// is not queried again.
		if (cachedEntry != null) {
			return (ParametroSistemaVO) cachedEntry.get();
		}
		JapeSession.SessionHandle sessionHandle = null;
		ParametroSistemaVO vo = null;
		try {
			sessionHandle = JapeSession.open();
			vo = (ParametroSistemaVO) this.mdFacace.findEntityByPrimaryKeyAsVO("ParametroSistema", 
					new Object[] { id, user }, ParametroSistemaVO.class);
		} catch (FinderException e) {
			// parameter not found: a null result is cached
		} finally {
			JapeSession.close(sessionHandle);
		}
		// Reached both on success and after a FinderException, so misses are cached as null too.
		JapeSession.putOnTXCache(cacheKey, vo);
		return vo;
	}

	public Object getParameter(String id, int type, int userCode) {
		return getParameter(id, type, userCode, true);
	}

	/**
	 * Returns null when no row is found and extendableFromSup is false, or when neither the user
	 * row nor the user 0 row exists. Any other failure becomes an IllegalStateException registered
	 * under CORE_E01864, with the original cause attached.
	 */
	public Object getParameter(String id, int type, int userCode, boolean extendableFromSup) {
		Object paramValue = null;
		JapeSession.SessionHandle sessionHandle = null;
		try {
			sessionHandle = JapeSession.open();
			ParametroSistemaVO vo = null;
			try {
				vo = (ParametroSistemaVO) this.mdFacace.findEntityByPrimaryKeyAsVO("ParametroSistema", 
						new Object[] { id, BigDecimalUtil.valueOf(userCode) }, ParametroSistemaVO.class);
			} catch (FinderException e) {
				if (!extendableFromSup) {
					// The finally block still closes the session on this early return.
					return null;
				}
				// A user code of 0 or less has no default to fall back to, so the FinderException
				// is rethrown; the outer handler catches it and the method yields null.
				if (userCode <= 0) {
					throw e;
				}
				vo = (ParametroSistemaVO) this.mdFacace.findEntityByPrimaryKeyAsVO("ParametroSistema", 
						new Object[] { id, BigDecimalUtil.valueOf(0) }, ParametroSistemaVO.class);
			}

			// Type codes outside 0 to 6 match no case, and the result stays null.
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
			// Type 5 lets the row decide: a TIPO of "C" reads INTEIRO just like "I", and an
			// unknown TIPO leaves null.
			case 5:
				String tipo = vo.getTIPO();
				if ("L".equals(tipo)) {
					paramValue = vo.getLOGICO();
				} else if ("I".equals(tipo) || "C".equals(tipo)) {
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
			// parameter not found for the user nor the default: returns null
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01864", 
					new IllegalStateException("Erro ao buscar parametro '" + id + "'."));
			error.initCause(e);
			throw error;
		} finally {
			JapeSession.close(sessionHandle);
		}
		return paramValue;
	}

	public static ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String nome) throws Exception {
		return mgeCoreParameter.getParameterInfo(nome);
	}

	public static void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao)
			throws Exception {
		mgeCoreParameter.saveParameter(chave, nomeCampo, value, tipo, descricao);
	}

	public static void saveParameter(String paramName, Object value) throws Exception {
		mgeCoreParameter.saveParameter(paramName, value);
	}

	public static void saveParameterByUser(String paramName, Object value, BigDecimal codusu) throws Exception {
		mgeCoreParameter.saveParameterByUser(paramName, value, codusu);
	}

	/**
	 * Inverse of getParameter's type codes, e.g. 6 gives "C". Type 5 and any unlisted code return
	 * null.
	 */
	public static String typeXMLForTypeTSIPAR(int tipo) {
		String result = null;
		switch (tipo) {
		case 0:
			result = String.valueOf('I');
			break;
		case 1:
			result = String.valueOf('F');
			break;
		case 2:
			result = String.valueOf('T');
			break;
		case 3:
			result = String.valueOf('D');
			break;
		case 4:
			result = String.valueOf('L');
			break;
		case 6:
			result = String.valueOf('C');
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Replaces the delegate for every static method in this class at once.
	 */
	public static void setCoreParameter(CoreParameter mgeCoreParameter) {
		MGECoreParameter.mgeCoreParameter = mgeCoreParameter;
	}
	
}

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

/**
 * Acesso aos parâmetros do sistema. Pode ser usado para leitura ou alteração de
 * parâmetros. <br>
 * <b>Para realizar a leitura,</b> utilizar o método getParameter, o qual irá
 * efetuar a pesquisa por grupo, parâmetro e código de usuário.
 * 
 */
public class MGECoreParameter implements Serializable,
		ExtendableParameterDataSource {

	private static final long serialVersionUID = 1L;
	public static final char LOGICO = 'L';
	public static final char INTEIRO = 'I';
	public static final char FLOAT = 'F';
	public static final char DATA = 'D';
	public static final char TEXTO = 'T';
	public static final char LISTA = 'C';
	


	private static CoreParameter mgeCoreParameter = new CoreParameterImpl();

	private EntityFacade mdFacace = EntityFacadeFactory.getDWFFacade();

	/**
	 * Recupera o valor de um parâmetro do sistema e retorna um int
	 * 
	 * @param paramName
	 *            o nome ou o código do parâmetro sistema
	 * @return o parâmetro como um int
	 * 
	 * @throws Exception
	 */
	public static int getParameterAsInt(String paramName) throws Exception {
		return mgeCoreParameter.getParameterAsInt(paramName);
	}

	/**
	 * Recupera o valor de um parâmetro do sistema como boolean
	 * 
	 * @param paramName
	 *            o nome ou o código do parâmetro sistema
	 * @return o parâmetro como um boolean
	 * 
	 * @throws Exception
	 */
	public static boolean getParameterAsBoolean(String paramName)
			throws Exception {
		return mgeCoreParameter.getParameterAsBoolean(paramName);
	}

	/**
	 * Recupera o valor de um parâmetro do sistema como String
	 * 
	 * @param paramName
	 *            o nome ou o código do parâmetro sistema
	 * @return o parâmetro como String
	 * 
	 * @throws Exception
	 */
	public static String getParameterAsString(String paramName)
			throws Exception {
		return mgeCoreParameter.getParameterAsString(paramName);
	}

	/**
	 * Recupera o valor de um parâmetro do sistema.
	 * 
	 * @param paramName
	 *            o nome ou o código do parâmetro sistema
	 * @return o parâmetro como object
	 * @throws Exception
	 */
	public static Object getParameter(String paramName) throws Exception {
		return mgeCoreParameter.getParameter(paramName);
	}

	public static Object getParameter(String paramName, int user)
			throws Exception {
		return mgeCoreParameter.getParameter(paramName, user);
	}

	public static Object getParameter(String groupName, String paramName,
			int user) throws Exception {
		return mgeCoreParameter.getParameter(groupName, paramName, user);
	}

	public static Object getParameter(String groupName, String paramName)
			throws Exception {
		return mgeCoreParameter.getParameter(groupName, paramName);
	}

	public ParametroSistemaVO getRawParam(String id, BigDecimal user)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		ParametroSistemaVO vo = null;
		try {
			hnd = JapeSession.open();
			vo = (ParametroSistemaVO) mdFacace.findEntityByPrimaryKeyAsVO(
					"ParametroSistema", new Object[] { id, user },
					ParametroSistemaVO.class);
		} catch (FinderException ignored) {
		} finally {
			JapeSession.close(hnd);
		}
		return vo;
	}

	public Object getParameter(String id, int type, int userCode) {
		return getParameter(id, type, userCode, true);
	}

	@SuppressWarnings("deprecation")
	public Object getParameter(String id, int type, int userCode,
			boolean extendableFromSup) {
		Object paramValue = null;
		ParametroSistemaVO vo;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			try {
				vo = ((ParametroSistemaVO) this.mdFacace
						.findEntityByPrimaryKeyAsVO("ParametroSistema",
								new Object[] { id,
										BigDecimalUtil.valueOf(userCode) },
								ParametroSistemaVO.class));
			} catch (FinderException e) {
				// sem valor para o usuário: usa o valor geral (usuário 0)
				if (extendableFromSup) {
					if (userCode > 0) {
						vo = ((ParametroSistemaVO) this.mdFacace
								.findEntityByPrimaryKeyAsVO(
										"ParametroSistema",
										new Object[] { id,
												BigDecimalUtil.valueOf(0L) },
										ParametroSistemaVO.class));
					} else {
						throw e;
					}
				} else {
					return null;
				}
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
			default:
				break;
			}
		} catch (FinderException ignored) {
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException) SKError
					.registry(TSLevel.ERROR, "CORE_E01864",
							new IllegalStateException(
									"Erro ao buscar parametro '" + id + "'."));
			error.initCause(e);
			throw error;
		} finally {
			JapeSession.close(hnd);
		}
		return paramValue;
	}

	public static ManutencaoPreferenciasSPBean.Parameter getParameterInfo(
			String name) throws Exception {
		return mgeCoreParameter.getParameterInfo(name);
	}

	public static void saveParameter(String chave, String nomeCampo,
			Object value, String tipo, String descricao) throws Exception {
		mgeCoreParameter.saveParameter(chave, nomeCampo, value, tipo, descricao);
	}

	public static void saveParameter(String paramName, Object value)
			throws Exception {
		mgeCoreParameter.saveParameter(paramName, value);
	}

	public static void saveParameterByUser(String paramName, Object value,
			BigDecimal codusu) throws Exception {
		mgeCoreParameter.saveParameterByUser(paramName, value, codusu);
	}
	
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
		}
		return result;
	}

	public static void setCoreParameter(CoreParameter mgeCoreParameter) {
		MGECoreParameter.mgeCoreParameter = mgeCoreParameter;
	}
}

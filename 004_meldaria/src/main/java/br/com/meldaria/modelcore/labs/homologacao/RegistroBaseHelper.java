package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.comercial.RegistroBaseBusinessException;
import br.com.meldaria.modelcore.homologacao.model.Base;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registration of this database with the maker's hub, and the checks that depend on it.
 *
 * The register (Base.RegistroBase) is what the hub answered when the base was registered
 * (InspetorUtils.setThisBaseTipo and InspetorHelper hand it over through set). Where the program
 * keeps it between runs is not visible in the code, so it is held here, per connection URL, for
 * as long as the program runs; nothing else creates or fills it.
 *
 * The checks stay in force: with no register held, or one with no uuid, the base counts as not
 * registered. validaRegistroCarencia then refuses, verificarAmbienteEmpresaRegistro refuses the
 * production environment of the tax authority, and isProducao/isTeste/isTreinamento are false.
 */
public class RegistroBaseHelper {

	/** Days a registered base may go without a successful check with the hub. */
	private static final int DIAS_CARENCIA = 30;

	private static final long UM_DIA = 24L * 60L * 60L * 1000L;

	/** Environment code of the tax authorities' web services: "1" production, "2" testing. */
	private static final String AMBIENTE_PRODUCAO = "1";

	private static final Map<String, Base.RegistroBase> REGISTROS = new ConcurrentHashMap<String, Base.RegistroBase>();

	private RegistroBaseHelper() {
	}

	private static String chave(String urlConexao) {
		return StringUtils.getNullAsEmpty(urlConexao);
	}

	/** The register held for the connection URL, or null when none is held. */
	public static Base.RegistroBase get(String urlConexao) {
		return REGISTROS.get(chave(urlConexao));
	}

	/**
	 * Keeps the register of the base (its uuid, VM, type, dates and error codes) and returns it.
	 * A base without uuid gives the defaults of an unregistered base (Base.getRegistroBase).
	 */
	public static Base.RegistroBase set(Base base) {
		Base.RegistroBase registro = base.getRegistroBase();
		String url = base.getUrlConexao() != null ? base.getUrlConexao() : registro.getUrlConexao();
		if (registro.getUrlConexao() == null) {
			registro.setUrlConexao(url);
		}
		REGISTROS.put(chave(url), registro);
		return registro;
	}

	/** Drops the register of the connection URL. */
	public static void unregister(String urlConexao) {
		REGISTROS.remove(chave(urlConexao));
	}

	private static Base.RegistroBase registroAtual() {
		Base.RegistroBase registro = get(InspetorUtils.getUrlConexao());
		if (registro == null || registro.isEmpty()) {
			return null;
		}
		return registro;
	}

	private static Base.TIPO_BASE tipoAtual() {
		Base.RegistroBase registro = registroAtual();
		if (registro == null || registro.getTipoBase() == null) {
			return Base.TIPO_BASE.NAO_REGISTRADA;
		}
		return registro.getTipoBase();
	}

	public static boolean isProducao() {
		return tipoAtual() == Base.TIPO_BASE.PRODUCAO;
	}

	public static boolean isTeste() {
		return tipoAtual() == Base.TIPO_BASE.TESTE;
	}

	public static boolean isTreinamento() {
		return tipoAtual() == Base.TIPO_BASE.TREINAMENTO;
	}

	/** Name of the type of this base: PRODUCAO, TESTE, TREINAMENTO or NAO_REGISTRADA. */
	public static String getRegistroBase() {
		return tipoAtual().name();
	}

	/** The uuid the hub gave this base; null when it is not registered. */
	public static String getUUId() {
		Base.RegistroBase registro = registroAtual();
		return registro == null ? null : registro.getUUId();
	}

	/** Nickname of this base in its register; empty when it is not registered. */
	public static String getApelido() {
		Base.RegistroBase registro = registroAtual();
		return registro == null ? "" : StringUtils.getNullAsEmpty(registro.getApelido());
	}

	/**
	 * Days left of the grace period: DIAS_CARENCIA from the last successful check with the hub.
	 * With no register, or no date of success, there is nothing to count from and no day is left.
	 */
	public static int getCarencia() {
		Base.RegistroBase registro = registroAtual();
		if (registro == null || registro.getLastSuccess() == null) {
			return 0;
		}
		long passados = (System.currentTimeMillis() - registro.getLastSuccess().getTime()) / UM_DIA;
		long restantes = DIAS_CARENCIA - passados;
		return restantes < 0 ? 0 : (int) restantes;
	}

	/**
	 * Refuses when the base is not registered, when its register reports the hub's errors of an
	 * inconsistent register (199) or an expired grace period (399), or when the grace period from
	 * the last successful check is over.
	 */
	public static void validaRegistroCarencia() throws Exception {
		Base.RegistroBase registro = registroAtual();
		if (registro == null || registro.getTipoBase() == null || registro.getTipoBase() == Base.TIPO_BASE.NAO_REGISTRADA) {
			throw new RegistroBaseBusinessException(mensagem(Base.ERRO_REGISTRO_BASE.NAO_REGISTRADA), "E" + Base.ERRO_REGISTRO_BASE.NAO_REGISTRADA.getValue());
		}
		String erros = StringUtils.getNullAsEmpty(registro.getErroCodes());
		if (erros.contains(String.valueOf(Base.ERRO_REGISTRO_BASE.VMID_ALTERADO_NAO_ATUALIZADO.getValue()))) {
			throw new RegistroBaseBusinessException(mensagem(Base.ERRO_REGISTRO_BASE.VMID_ALTERADO_NAO_ATUALIZADO),
					"E" + Base.ERRO_REGISTRO_BASE.VMID_ALTERADO_NAO_ATUALIZADO.getValue());
		}
		Timestamp lastSuccess = registro.getLastSuccess();
		boolean vencida = lastSuccess == null || System.currentTimeMillis() - lastSuccess.getTime() > DIAS_CARENCIA * UM_DIA;
		if (vencida || erros.contains(String.valueOf(Base.ERRO_REGISTRO_BASE.DATA_CARENCIA_VENCIDA.getValue()))) {
			throw new RegistroBaseBusinessException(mensagem(Base.ERRO_REGISTRO_BASE.DATA_CARENCIA_VENCIDA),
					"E" + Base.ERRO_REGISTRO_BASE.DATA_CARENCIA_VENCIDA.getValue());
		}
	}

	/**
	 * Documents may go to the production environment of the tax authority only from a base
	 * registered as production whose grace period holds; testing environments are always allowed.
	 */
	public static void verificarAmbienteEmpresaRegistro(BigDecimal codEmp, String ambiente) throws Exception {
		if (!AMBIENTE_PRODUCAO.equals(StringUtils.getNullAsEmpty(ambiente).trim())) {
			return;
		}
		validaRegistroCarencia();
		if (!isProducao()) {
			throw new RegistroBaseBusinessException("A empresa " + codEmp + " está configurada para o ambiente de produção, mas a base de dados em uso está registrada como "
					+ getRegistroBase() + ".", "E" + Base.ERRO_REGISTRO_BASE.NAO_REGISTRADA.getValue());
		}
	}

	private static String mensagem(Base.ERRO_REGISTRO_BASE erro) {
		return new Base().getErroCodeMsg(String.valueOf(erro.getValue()));
	}
}

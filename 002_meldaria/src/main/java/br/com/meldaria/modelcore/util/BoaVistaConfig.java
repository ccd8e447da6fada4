/*
 * Loads the Boa Vista query settings from a Base64-encoded JSON system parameter into an instance.
 * The instance holds the service name, credentials, an update-confirmation flag, and sets of
 * option and extra keys. loadConfigBoaVista reads and decodes the parameter and hands the text to
 * buildConfigBoaVista. buildConfigBoaVista rejects the configuration unless servico, usuario and
 * senha are all present. BoaVistaServiceLoader then reads the instance to build the request, and
 * for cheque queries it also rewrites the option sets in place.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BoaVistaConfig {

	/**
	 * Name of the MGECoreParameter entry whose value is the Base64 text of the JSON configuration.
	 */
	private static final String CONFIG_PARAM_NAME = "configuracao.servico.boavista";

	/**
	 * Maps each option key to its Portuguese display label. It is filled once in the static block
	 * and shared by all instances.
	 */
	private static Map<String, String> OPCIONAIS = new HashMap<String, String>();

	/**
	 * Maps each extra key to its Portuguese display label, built the same way as OPCIONAIS.
	 */
	private static Map<String, String> EXTRAS = new HashMap<String, String>();

	static {
		OPCIONAIS.put("anvisa", "Anvisa");
		OPCIONAIS.put("empresasMesmoEndereco", "Empresas no mesmo endereço");
		OPCIONAIS.put("folhaCheque", "Folha de cheque");
		OPCIONAIS.put("faturamento", "Faturamento");
		OPCIONAIS.put("limiteCredito", "Limite de Crédito");
		OPCIONAIS.put("participacoesRestricao", "Participações Restrição");
		OPCIONAIS.put("quadroSocialRestricao", "Quadro Social Restrição");
		OPCIONAIS.put("cadastralBasico", "Cadastral Básico");
		OPCIONAIS.put("cadastralCompleto", "Cadastral Completo");
		OPCIONAIS.put("restritivoBasico", "Restritivo Básico");
		OPCIONAIS.put("restritivoCompleto", "Restritivo Completo");
		OPCIONAIS.put("comportamento", "Comportamento");
		OPCIONAIS.put("quadroSocial", "Quadro Social");
		OPCIONAIS.put("participacoes", "Participações");
		OPCIONAIS.put("decisao", "Decisão");

		EXTRAS.put("acaoCiveis", "Ações cíveis");
		EXTRAS.put("chequesDevInfUsuario", "Cheques devolvidos informados pelo usuário");
		EXTRAS.put("chequesSemFundo", "Cheques sem fundo");
		EXTRAS.put("chequesSustado", "Cheques Sustados");
		EXTRAS.put("falenciaRecJudicial", "Falências e Recuperação Judicia");
		EXTRAS.put("pendenciasRestricoes", "Pendências e restrições financeiras");
		EXTRAS.put("protestos", "Protestos");
		EXTRAS.put("quantidadeDeConsultas", "Quantidade de Consultas");
		EXTRAS.put("sintegra", "Sintegra");
		EXTRAS.put("administradoresComRestricao", "Administradores com Restrição");
		EXTRAS.put("socios", "Sócios");
		EXTRAS.put("sociosComRestricao", "Sócios com Restrição");
		EXTRAS.put("participacoesEmpresa", "Participações em Empresas");
		EXTRAS.put("participacoesEmpresaComRestricao",
				"Participações da Empresa Consultada em outras Empresas com Restrição");
		EXTRAS.put("participacoesSocio", "Participações Societária");
		EXTRAS.put("participacoesSocioComRestricao",
				"Participações de Sócios e Administradores em outras Empresas");
		EXTRAS.put("administradores", "Administradores");
	}

	private String servico;
	private String usuario;
	private String senha;

	/**
	 * Stays false unless the JSON carries a non-null ignoreUpdateConfirmation value.
	 */
	private boolean ignoreUpdateConfirmation;

	/**
	 * Starts empty. A JSON "opcionais" array replaces it, and cheque queries clear and refill it
	 * through getOpcionais.
	 */
	private Set<String> opcionais = new HashSet<>();

	private Set<String> extras = new HashSet<>();

	public String getServico() {
		return servico;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public boolean isIgnoreUpdateConfirmation() {
		return ignoreUpdateConfirmation;
	}

	public void setIgnoreUpdateConfirmation(boolean ignoreUpdateConfirmation) {
		this.ignoreUpdateConfirmation = ignoreUpdateConfirmation;
	}

	/**
	 * Returns the live set rather than a copy, so callers that clear or add to it change this
	 * configuration.
	 */
	public Set<String> getOpcionais() {
		return opcionais;
	}

	public void addOpcional(String opcional) {
		opcionais.add(opcional);
	}

	public Set<String> getExtras() {
		return extras;
	}

	public void addExtra(String extra) {
		extras.add(extra);
	}

	/**
	 * A null parameter skips decoding and reaches buildConfigBoaVista as null, where parsing fails
	 * and the missing-field check throws.
	 */
	public static BoaVistaConfig loadConfigBoaVista() throws Exception {
		String strJson = (String) MGECoreParameter.getParameter(CONFIG_PARAM_NAME, 0);

		if (strJson != null) {
			// The decoded bytes are read as ISO-8859-1, so each byte maps to exactly one
			// character.
			strJson = new String(Base64Impl.decode(strJson), "ISO-8859-1");
		}

		return buildConfigBoaVista(strJson);
	}

	@SuppressWarnings("boxing")
	private static BoaVistaConfig buildConfigBoaVista(String strJson) throws Exception {
		BoaVistaConfig boaVistaConfig = new BoaVistaConfig();
		JsonObject json;
		JsonParser jsonParser = new JsonParser();

		// Any parse failure leaves json null, including null input, malformed text, or valid JSON
		// that is not an object.
		try {
			json = jsonParser.parse(strJson).getAsJsonObject();
		}catch(Exception ex) {
			json = null;
		}

		String servico = null;
		String usuario = null;
		String senha = null;

		if (json != null) {
			servico = json.has("servico") ? json.get("servico").getAsString() : null;
			usuario = json.has("usuario") ? json.get("usuario").getAsString() : null;
			senha = json.has("senha") ? json.get("senha").getAsString() : null;
		}
		
		// All three credentials are required. If any is absent, or json is null, the method throws
		// CORE_E04134 instead of returning a partial configuration.
		if(servico == null || usuario == null || senha == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E04134", new IllegalStateException("Serviço Boa Vista não configurado adequadamente."));

		boaVistaConfig.setServico(servico);
		boaVistaConfig.setUsuario(usuario);
		boaVistaConfig.setSenha(senha);

		// An absent or JSON-null flag keeps the default false.
		if (json.has("ignoreUpdateConfirmation") && !json.get("ignoreUpdateConfirmation").isJsonNull())
			boaVistaConfig.setIgnoreUpdateConfirmation(json.get("ignoreUpdateConfirmation").getAsBoolean());

		// A present array replaces the set outright. Being a HashSet, it drops duplicates and
		// keeps no order, so ["decisao","decisao"] yields one entry.
		if (json.has("opcionais") && !json.get("opcionais").isJsonNull()) {
			boaVistaConfig.opcionais = new HashSet<>();
			for (JsonElement opcional : json.get("opcionais").getAsJsonArray()) {
				boaVistaConfig.opcionais.add(opcional.getAsString());
			}

		}

		// Extras follow the same rule: a present array replaces the set, and absent or JSON-null
		// keeps the empty default.
		if (json.has("extras") && !json.get("extras").isJsonNull()) {
			boaVistaConfig.extras = new HashSet<>();
			for (JsonElement extra : json.get("extras").getAsJsonArray()) {
				boaVistaConfig.extras.add(extra.getAsString());
			}
		}

		return boaVistaConfig;
	}
}

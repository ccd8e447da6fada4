/*
 * Wraps the HTTP calls to an NFS-e microservice: provider and municipality lookups, company
 * registration, sending note batches and cancellations, health checks and note queries. Each
 * public method builds a URL, headers or a Gson-serialized body and calls RequestUtil.callRequest.
 * It then maps the response status to a parsed result, a fallback value or an error registered
 * through SKError. Every method reads the static environment set by getInstance, so getInstance
 * must run first. Only enviarLote uses the async application name; every other call goes to the
 * sync one.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.connection;

import br.com.meldaria.agent.AgentDescriptor;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.NfseDTO;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.RetornoError;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.Empresa;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.MeldariaNfseEmpresaModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.health.HealthResponse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSCancelarModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSCancelarResponseModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSEnvioLote;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaNfseModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusCredenciaisEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.TipoAmbienteMsNFSeEnum;
import br.com.meldaria.modelcore.comercial.nfse.ObjectParser;
import br.com.meldaria.modelcore.connection.RequestUtil;
import br.com.meldaria.modelcore.connection.Response;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;

public class MeldariaMsNfse {
	private static final String prefixo = AgentDescriptor.decodeString("");
	/**
	 * Passed unchanged as the first argument of every RequestUtil.callRequest call in the class.
	 */
	private static final boolean ativo = true;


	private static final Logger LOG = Logger.getLogger(MeldariaMsNfse.class);

	/**
	 * Static and reassigned on every getInstance call, so all callers share the environment read
	 * from the parameter most recently. It stays null until getInstance has run once.
	 */
	private static TipoAmbienteMsNFSeEnum ambiente;

	private static MeldariaMsNfse instance;

	/**
	 * Consulta o codigo do provedor para o municipio informado
	 */
	public Integer consultarProvedor(String nomeProvedor, Integer codMunicipio) throws Exception {

		// Only returned when the status is 200; every other path ends in an exception.
		Integer provedor = 0;
		try {

			Map<String, String> headers = new HashMap<>();
			headers.put(AgentDescriptor.decodeString(""), String.valueOf(codMunicipio));
			headers.put(PermissaoAgenteInfo.decryptLiteral(""), nomeProvedor);

			// The municipality code and provider name go out as request headers, not in the URL,
			// and no body is sent.
			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), AgentDescriptor.decodeString(""),
					PermissaoAgenteInfo.decryptLiteral(""), null, headers);

			if (response.getStatus() == 200) {
				// Integer.parseInt throws on a non-numeric body; the catch below turns that into a
				// registered error carrying the parse message.
				provedor = Integer.parseInt(response.getResponse());
			} else {
				// This throw sits inside the try, so the catch below intercepts it, logs it and
				// registers a new error built from its message.
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
			}

		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(e.getMessage()));
		}

		return provedor;
	}

	/*
	 * Envia os dados cadastrais da empresa para o microservico
	 */
	public void atualizarEmpresa(MeldariaNfseEmpresaModel dadosCadastrais) throws Exception {
		Gson gson = new Gson();

		try {

			// The company's CNPJ is appended to a fixed path, so the target resource is chosen per
			// company.
			StringBuilder url = new StringBuilder(PermissaoAgenteInfo.decryptLiteral("")).append(dadosCadastrais.getCnpj());

			// The whole model is serialized with a default Gson, so every non-null field of the
			// model becomes part of the body.
			JsonObject bodyRequest = gson.toJsonTree(dadosCadastrais).getAsJsonObject();

			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), url.toString(), AgentDescriptor.decodeString(""),
					bodyRequest, new HashMap<>());

			if (response.getStatus() == 200) {

				StringBuilder retorno = new StringBuilder().append(PermissaoAgenteInfo.decryptLiteral("")).append(dadosCadastrais.getCnpj())
						.append(AgentDescriptor.decodeString("")).append(response.getResponse());

				logInfo(retorno.toString());
			} else {
				// On failure the body is expected to be a JSON error object whose message is read
				// through RetornoError.
				JsonElement jsonObjectErro = JsonUtils.parserString(response.getResponse());
				RetornoError retornoError = ObjectParser.objectFromJson(jsonObjectErro, RetornoError.class);

				// Because this throw is inside the try, the catch below replaces it with an error
				// carrying a fixed text. Only the log keeps the service's message.
				throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""),
						new HttpException(new StringBuilder().append(AgentDescriptor.decodeString("")).append(retornoError.getMensagem())
								.toString()));
			}

		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new HttpException(AgentDescriptor.decodeString("")));
		}
	}

	/*
	 * Usa o provedor informado ou, na falta dele, o valor lido do registro
	 */
	private String obterProvedor(String provedor, DynamicVO registro) {
		// An explicitly passed provider wins. Otherwise it falls back to a field of the record,
		// and with neither it returns null.
		if (StringUtils.isNotEmpty(provedor)) {
			return provedor;
		}
		if (Objects.nonNull(registro)) {
			return registro.asString(PermissaoAgenteInfo.decryptLiteral(""));
		}
		return null;
	}

	/*
	 * Consulta os dados cadastrais da empresa
	 */
	public Empresa consultarEmpresa(String cnpj) throws Exception {

		Empresa retorno = null;
		Gson gson = new Gson();

		try {
			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(),
					new StringBuilder().append(AgentDescriptor.decodeString("")).append(cnpj).toString(), PermissaoAgenteInfo.decryptLiteral(""), null,
					new HashMap<>());

			if (response.getStatus() == 200) {

				// A 200 body is mapped straight onto Empresa by Gson; fields missing from the JSON
				// keep their Java defaults.
				retorno = gson.fromJson(response.getResponse(), Empresa.class);

			} else {
				// Re-raised by the catch below with the original message kept in the new
				// HttpException.
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
			}

		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(e.getMessage()));
		}

		return retorno;
	}

	/*
	 * Quando a consulta falha, o status das credenciais do registro passa a ser
	 * nao configuradas
	 */
	public boolean consultarProvedores(int codMunicipio, String provedor, DynamicVO empresaCertificado) {

		try {
			Map<String, String> headers = new HashMap<>();
			headers.put(PermissaoAgenteInfo.decryptLiteral(""), String.valueOf(codMunicipio));
			// The provider header comes from obterProvedor. For example, passing null with a
			// record uses the record's field, and passing "X" ignores the record.
			headers.put(AgentDescriptor.decodeString(""), obterProvedor(provedor, empresaCertificado));

			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), PermissaoAgenteInfo.decryptLiteral(""),
					AgentDescriptor.decodeString(""), null, headers);

			if (response.getStatus() == 200) {
				return true;
			}

			// Reached on any non-200 status. The entity is loaded by a primary key taken from
			// empresaCertificado, so a null record fails here and ends in the catch with false.
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
					PermissaoAgenteInfo.decryptLiteral(""), new Object[] { empresaCertificado.asBigDecimal(AgentDescriptor.decodeString("")) });
			DynamicVO valueObject = (DynamicVO) entity.getValueObject();
			valueObject.setProperty(PermissaoAgenteInfo.decryptLiteral(""),
					BigDecimal.valueOf(StatusCredenciaisEnum.NAO_CONFIGURADAS.getStatus()));
			// Writing the changed value object back through the entity is what persists the status
			// change.
			entity.setValueObject((EntityVO) valueObject);

			// False is returned even when the status update succeeded, so callers cannot tell a
			// failed query from a failed update by the result alone.
			return false;
		} catch (Exception e) {
			logInfo(e.getLocalizedMessage());
			return false;
		}
	}

	/*
	 * Envia o lote de notas ao microservico
	 */
	public MeldariaMSEnvioLote enviarLote(MeldariaNfseModel lote, DynamicVO empresaCertificado) throws Exception {
		Gson gson = new Gson();
		Response response = null;

		try {

			// getNfses must not be null here, or the NullPointerException ends in the generic
			// catch.
			int qtdNotas = lote.getNfses().size();

			Map<String, String> headers = new HashMap<>();
			// The note count, the SASComm id and two fields of the certificate record travel as
			// headers. The batch itself goes in the body.
			headers.put(PermissaoAgenteInfo.decryptLiteral(""), String.valueOf(qtdNotas));

			headers.put(AgentDescriptor.decodeString(""), SASComm.getId());
			headers.put(PermissaoAgenteInfo.decryptLiteral(""), empresaCertificado.asString(AgentDescriptor.decodeString("")));
			headers.put(PermissaoAgenteInfo.decryptLiteral(""), String.valueOf(empresaCertificado.asInt(AgentDescriptor.decodeString(""))));

			JsonObject bodyRequest = gson.toJsonTree(lote).getAsJsonObject();

			// The only call in the class that uses the async application name. It also uses the
			// seven-argument form of callRequest, with an extra null before the headers.
			response = RequestUtil.callRequest(ativo, ambiente.getAppNameAsync(), PermissaoAgenteInfo.decryptLiteral(""),
					AgentDescriptor.decodeString(""), bodyRequest, null, headers);

			// Both 200 and 201 count as success here, unlike most other methods, which accept only
			// 200.
			if (response.getStatus() == 200 || response.getStatus() == 201) {
				return gson.fromJson(response.getResponse(), MeldariaMSEnvioLote.class);
			} else {
				JsonElement jsonObjectErro = JsonUtils.parserString(response.getResponse());
				RetornoError retornoError = ObjectParser.objectFromJson(jsonObjectErro, RetornoError.class);

				throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""),
						new HttpException(new StringBuilder().append(AgentDescriptor.decodeString("")).append(retornoError.getMensagem())
								.toString()));
			}

		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new HttpException(AgentDescriptor.decodeString("")));
		}

	}

	/*
	 * Envia o lote de cancelamento de forma sincrona
	 */
	public MeldariaMSCancelarResponseModel enviarLoteCancelamento(MeldariaMSCancelarModel loteCancelamento)
			throws Exception {
		Gson gson = new Gson();
		Response response = null;

		try {

			JsonObject bodyRequest = gson.toJsonTree(loteCancelamento).getAsJsonObject();

			// Cancellation is sent through the sync application name and has no custom headers.
			response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), PermissaoAgenteInfo.decryptLiteral(""),
					AgentDescriptor.decodeString(""), bodyRequest, new HashMap<>());

			if (response.getStatus() == 200 || response.getStatus() == 201) {
				return gson.fromJson(response.getResponse(), MeldariaMSCancelarResponseModel.class);
			} else if (response.getStatus() == 504) {
				throw SKError.registry(TSLevel.ERROR, "", new HttpException(new StringBuilder().append(PermissaoAgenteInfo.decryptLiteral(""))
						.append(loteCancelamento.getNuNota()).append(AgentDescriptor.decodeString("")).toString()));
			} else {
				JsonElement jsonObjectErro = JsonUtils.parserString(response.getResponse());
				RetornoError retornoError = ObjectParser.objectFromJson(jsonObjectErro, RetornoError.class);

				throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""),
						new HttpException(new StringBuilder().append(AgentDescriptor.decodeString("")).append(retornoError.getMensagem())
								.toString()));

			}

		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			// The log keeps the original exception message, while the thrown error carries only a
			// fixed text.
			logInfo(new StringBuilder().append(PermissaoAgenteInfo.decryptLiteral("")).append(e.getMessage()).toString());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
		}

	}

	/*
	 * Retorna a string do arquivo no formato json
	 */
	public String buscarJsonEnvio(String nuNota, String serie, String cnpj) throws HttpException {

		try {

			// The path is built from the note number, the SASComm id, the series and the CNPJ, in
			// that order, joined by fixed separators.
			StringBuilder url = new StringBuilder(PermissaoAgenteInfo.decryptLiteral("")).append(AgentDescriptor.decodeString("")).append(nuNota)
					.append(PermissaoAgenteInfo.decryptLiteral("")).append(SASComm.getId()).append(AgentDescriptor.decodeString("")).append(serie)
					.append(PermissaoAgenteInfo.decryptLiteral("")).append(cnpj);

			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), url.toString(), AgentDescriptor.decodeString(""), null,
					new HashMap<>());

			if (response.getStatus() == 200) {

				JsonElement jsonObject = JsonUtils.parserString(response.getResponse());

				// The JSON element is converted to a String through ObjectParser rather than
				// returned as raw response text.
				return ObjectParser.objectFromJson(jsonObject, String.class);

			} else if (response.getStatus() == 404) {
				LOG.error(new StringBuilder().append(PermissaoAgenteInfo.decryptLiteral("")).append(nuNota).toString());
				return "";
			} else {
				// Although thrown inside the try, this error is caught below and wrapped again
				// with the original exception kept as the cause.
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""),
						new HttpException(new StringBuilder().append(PermissaoAgenteInfo.decryptLiteral("")).append(response.getStatus())
								.toString()));
			}

		} catch (Exception e) {
			LOG.error(new StringBuilder().append(AgentDescriptor.decodeString("")).append(e.getMessage()).toString(), e);
			throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new HttpException(AgentDescriptor.decodeString(""), e));
		}
	}

	/**
	 * Private so instances come only from getInstance.
	 */
	private MeldariaMsNfse() {
		super();
	}

	/**
	 * Creates the single instance on first use. On every call it re-reads the integer parameter
	 * and resolves the environment through findByTpAmb, so a parameter change takes effect on the
	 * next getInstance.
	 */
	public static MeldariaMsNfse getInstance() throws Exception {

		if (instance == null) {
			instance = new MeldariaMsNfse();
		}
		ambiente = TipoAmbienteMsNFSeEnum
				.findByTpAmb(MGECoreParameter.getParameterAsInt(PermissaoAgenteInfo.decryptLiteral("")));

		return instance;

	}

	/*
	 * Verifica a substituicao do provedor para o municipio informado
	 */
	public boolean verificaProvedorSubstituicao(int codigoMunicipio, String fProvedor) {

		try {
			Map<String, String> headers = new HashMap<>();
			headers.put(AgentDescriptor.decodeString(""), String.valueOf(codigoMunicipio));
			headers.put(PermissaoAgenteInfo.decryptLiteral(""), fProvedor);
			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), AgentDescriptor.decodeString(""),
					PermissaoAgenteInfo.decryptLiteral(""), null, headers);

			if (response.getStatus() != 200) {
				return false;
			}

			if (AgentDescriptor.decodeString("").equalsIgnoreCase(response.getResponse())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Exceptions are swallowed after logging, so a network failure looks the same as a
			// negative answer.
			logInfo(e.getLocalizedMessage());
		}

		return false;
	}

	private void logInfo(String... values) {
		LOG.info(values);
	}

	/**
	 * Returns the raw 200 body unparsed. Any other status or exception ends in a registered error
	 * with a fixed text, so the status code is not passed on.
	 */
	public String verificaMunicipioAtendido(Integer codMunicipio, String provedor) throws Exception {

		try {
			// The municipality code and provider name are placed in the URL path here, whereas the
			// other provider queries send them as headers.
			StringBuilder url = new StringBuilder(PermissaoAgenteInfo.decryptLiteral("")).append(codMunicipio)
					.append(AgentDescriptor.decodeString("")).append(provedor);

			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), url.toString(),
					PermissaoAgenteInfo.decryptLiteral(""), null, new HashMap<>());

			if (response.getStatus() == 200) {
				return response.getResponse();
			} else {
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
			}
		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
		}
	}

	/*
	 * Metodo para retornar o status da plataforma
	 */
	public HealthResponse consultarEstabilidade() throws Exception {
		Gson gson = new Gson();
		try {
			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), AgentDescriptor.decodeString(""),
					PermissaoAgenteInfo.decryptLiteral(""), null, new HashMap<>());

			if (response.getStatus() == 200) {
				// A 200 body is mapped onto HealthResponse. Any other status, or a body Gson
				// cannot parse, becomes a registered error.
				return gson.fromJson(response.getResponse(), HealthResponse.class);
			} else {
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
			}
		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
		}
	}

	/**
	 * Lists the notes tied to a protocol. A 404 yields an empty list rather than an error, and on
	 * 200 each element of the JSON array becomes one NfseDTO.
	 */
	public Collection<NfseDTO> buscarNotasProtocolo(String protocolo) throws Exception {

		Collection<NfseDTO> nfseDTO = new ArrayList<>();
		try {
			StringBuilder url = new StringBuilder(AgentDescriptor.decodeString("")).append(protocolo);

			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), url.toString(), PermissaoAgenteInfo.decryptLiteral(""),
					null, new HashMap<>());

			if (response.getStatus() == 200) {
				// The 200 body must be a JSON array; an object or invalid text ends in the catch
				// and becomes a registered error.
				JsonArray jsonArray = JsonUtils.convertStringToJsonArray(response.getResponse());

				for (JsonElement jsonElement : jsonArray) {
					NfseDTO nfse = ObjectParser.objectFromJson(jsonElement, NfseDTO.class);
					nfseDTO.add(nfse);
				}
			} else if (response.getStatus() == 404) {
				// The list is still empty at this point, so "not found" and "found nothing" return
				// the same result.
				return nfseDTO;
			} else {
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
			}

		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
		}
		return nfseDTO;
	}

	/**
	 * On 404 this returns the NfseDTO created up front with its default fields, never null, so
	 * callers must inspect its fields to detect absence.
	 */
	public NfseDTO buscarNotaNuNota(String cnpjEmpresa, String nuNota, String serie) throws Exception {

		NfseDTO nfse = new NfseDTO();

		try {

			// The path combines the company CNPJ, the SASComm id, the note number and the series,
			// in that order.
			StringBuilder url = new StringBuilder(AgentDescriptor.decodeString("")).append(PermissaoAgenteInfo.decryptLiteral("")).append(cnpjEmpresa)
					.append(AgentDescriptor.decodeString("")).append(SASComm.getId()).append(PermissaoAgenteInfo.decryptLiteral("")).append(nuNota)
					.append(AgentDescriptor.decodeString("")).append(serie);

			Response response = RequestUtil.callRequest(ativo, ambiente.getAppNameSync(), url.toString(), PermissaoAgenteInfo.decryptLiteral(""),
					null, new HashMap<>());

			if (response.getStatus() == 200) {
				JsonElement jsonnfse = JsonUtils.parserString(response.getResponse());
				nfse = ObjectParser.objectFromJson(jsonnfse, NfseDTO.class);
				return nfse;
			} else if (response.getStatus() == 404) {
				return nfse;
			} else {
				// Other statuses, and parse failures of a 200 body, all end in the catch below
				// with a fixed message; the status code itself is only visible in the log.
				throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
			}

		} catch (Exception e) {
			logInfo(e.getMessage());
			throw SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new HttpException(PermissaoAgenteInfo.decryptLiteral("")));
		}

	}
}

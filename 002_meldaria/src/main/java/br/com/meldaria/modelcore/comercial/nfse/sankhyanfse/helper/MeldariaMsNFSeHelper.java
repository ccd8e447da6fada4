/*
 * Sends service invoices (NFSe) to the MeldariaMsNfse service in batches and records each step in
 * the note entities through the DWF facade. gerarLoteNFSe validates each RPS note and converts it
 * with GeradorXmlMeldariaNFSe, picks a lot number, sends the batch, and then processarLoteRetorno
 * creates the lot record, stores each note's JSON, marks the header as sent and queues a
 * pending-authorization record. Later, buscarAutorizacaoNotaMeldariaMs applies the returned status
 * to the header. On approval it also writes the NFSe number and files, sends the e-mail and may
 * send a substitute note. Any method that calls nfseHelper needs an instance built with the
 * one-argument constructor.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper;

import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.connection.MeldariaMsNfse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.NfseDTO;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.health.HealthResponse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Nfse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSEnvioLote;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaNfseModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusCredenciaisEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusNfseEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.TipoAmbienteWcNFSeEnum;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Classe responsável pela comunicação total com o Meldaria MS NFSe
 *
 */
public class MeldariaMsNFSeHelper {

	/**
	 * Name of the core parameter that resolveEndPointMsNFSe reads to choose the service
	 * environment.
	 */
	private static final String NAME_TP_AMB_PARAM = "mge.core.tipo.ambiente.ms.nfse";

	/**
	 * One facade shared by every method. Header, lot, file and pending records all go through it.
	 */
	private final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private NFSeHelpper nfseHelper;

	public MeldariaMsNFSeHelper(NFSeHelpper nfseHelper) {
		this.nfseHelper = nfseHelper;
	}

	public MeldariaMsNFSeHelper() {
	}

	/**
	 * Metodo que consulta a estabilidade do WebService
	 *
	 * @return Boolean
	 */
	public Boolean consultarEstabilidade(BigDecimal codEmp) throws Exception {
		// Health status value that counts as available. It is compared with the status in the
		// service's health response.
		int servicoDisponivel = 1;
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		HealthResponse health = MeldariaMsNfse.getInstance().consultarEstabilidade();
		// Provider lookup by the fiscal municipality code of the company's city, with a null CNPJ.
		// A company not found fails here or at the intValue call.
		boolean municAtendido = MeldariaMsNfse.getInstance().consultarProvedores(empresaVO.asBigDecimal("Cidade.CODMUNFIS").intValue(), null, empresaVO);

		// True only when the municipality is served and the health status matches.
		return municAtendido && servicoDisponivel == health.getStatus();
	}

	public void gerarLoteNFSe(Map<String, RPSNotaMS> mapRPSs, DynamicVO empVO, boolean paramEnviaNfseSubAposAprovacao)
			throws Exception {

		BigDecimal numLote = BigDecimalUtil.ZERO_VALUE;
		MeldariaNfseModel meldariaNfseModel = new MeldariaNfseModel();
		MeldariaMsNfse meldariaMS = MeldariaMsNfse.getInstance();
		List<Nfse> listNFSe = new ArrayList<>();
		meldariaNfseModel.setAmbiente(empVO.asString("EmpresaFinanceiro.NFSE"));

		// Each note is validated and converted before anything is sent, so one failing note aborts
		// the whole batch. A later non-empty nuLote overwrites an earlier one. For example,
		// entries iterated as "10", "", "12" leave lot 12.
		for (Map.Entry<String, RPSNotaMS> entry : mapRPSs.entrySet()) {
			RPSNotaMS rpsNota = entry.getValue();
			processarRPSNota(rpsNota, listNFSe);

			if (StringUtils.isNotEmpty(rpsNota.getNuLote())) {
				numLote = BigDecimalUtil.valueOf(rpsNota.getNuLote());
			}
		}

		// Zero also means that no note supplied a lot. A new number then comes from the numbering
		// sequence.
		if (BigDecimalUtil.isNullOrZero(numLote)) {
			numLote = obterNuLote();
		}
		meldariaNfseModel.setNumLote(numLote);
		meldariaNfseModel.setNfses(listNFSe);

		MeldariaMSEnvioLote retorno = meldariaMS.enviarLote(meldariaNfseModel, empVO);
		// Persistence happens only after the send call returns, so a failed send leaves no lot or
		// header changes from this batch.
		processarLoteRetorno(retorno, meldariaNfseModel, paramEnviaNfseSubAposAprovacao);
	}

	/**
	 * Returns the receipt protocol (NUMRECEB) of the note's lot. Any failure, such as a header
	 * with no lot, yields an empty string instead of an error.
	 */
	private String getProtocoloNfse(DynamicVO cabVO) {
		try {
			DynamicVO loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[] { cabVO.asBigDecimal("NULOTENFSE") });
			return loteVO.asString("NUMRECEB");
		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * Método responsável por buscar os dados da nota para serem usadas para montar
	 * o JSON de envio
	 *
	 * @throws Exception
	 */
	public String buscarJsonEnvio(String nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		// Passes the environment stored on the header at send time (TPAMBNFSE) and the lot
		// protocol.
		return MeldariaMsNfse.getInstance().buscarJsonEnvio(nuNota, cabVO.asString("TPAMBNFSE"), getProtocoloNfse(cabVO));
	}

	/**
	 * Método responsável por processar o retorno de autorização da nota NFSe
	 *
	 * @param nota
	 * @throws Exception
	 */
	public void buscarAutorizacaoNotaMeldariaMs(NfseDTO nota, boolean paramEnviaNfseSubAposAprovacao) throws Exception {
		// Any failure below is logged with its message and then rethrown as registered error
		// CORE_E07802, which names only the RPS number.
		try {
			// Converted through intValue, so the number must fit in an int and any fraction is
			// dropped.
			BigDecimal nunota = BigDecimal.valueOf(nota.getNuNota().intValue());
			if (StatusNfseEnum.APROVADA.equals(nota.getStatusAutorizacao())) {

				// atualiza a nota com os dados da nota aprovada no webservice
				aprovarMeldariaMsNfse(nunota, nota);

				// Read after aprovarMeldariaMsNfse so the e-mail sees STATUSNFSE "A" and the new
				// NUMNFSE.
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

				nfseHelper.enviarEmailNaConfirmacao(cabVO);
				
				// The key is saved only when the service returned a non-empty one.
				if (StringUtils.isNotEmpty(nota.getChave())) {
					salvarChaveNFSe(cabVO, nota.getChave());
				}

				// Only when the parameter is on is the substitute handled here, after approval.
				// When it is off, processarLoteRetorno handles it at send time. NUNOTASUB is read
				// straight from TGFCAB.
				if (paramEnviaNfseSubAposAprovacao) {
					BigDecimal nuNotaSub = NativeSql.getBigDecimal("NUNOTASUB", "TGFCAB", "NUNOTA = ?", new Object[] { nunota });
					if (!BigDecimalUtil.isNullOrZero(nuNotaSub)) {
						nfseHelper.enviaNfseSubAposAprovacao(nunota, nuNotaSub);
					}
				}

			} else if (StatusNfseEnum.AGUARDANDO_CORRECAO.equals(nota.getStatusAutorizacao())) {
				// "V" marks awaiting correction and "D" marks denied. In both cases
				// alterarStatusNfse also records the reason in the note's follow-up.
				alterarStatusNfse(nunota, "V", nota.getMotivoStatus());
			} else if (StatusNfseEnum.DENEGADA.equals(nota.getStatusAutorizacao())) {
				alterarStatusNfse(nunota, "D", nota.getMotivoStatus());
			} else {
				// Any other status leaves STATUSNFSE unchanged and only adds follow-up text, for
				// example "\nStatus: X\nObservacao: motivo".
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("\nStatus: " + nota.getStatusAutorizacao().toString());

				if (StringUtils.isNotEmpty(nota.getMotivoStatus())) {
					stringBuilder.append("\nObservacao: " + nota.getMotivoStatus());
				}

				nfseHelper.registraAcompanhamentoNota(nunota, stringBuilder);
			}
		} catch (Exception ex) {
			Log.error("Erro ao autorizar NFSe: " + ex.getLocalizedMessage());
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07802", new Exception("Erro ao buscar autorização da NFSe: " + nota.getNroRps()));
		}
	}

	/**
	 * Writes the key on the already loaded header and saves it through saveEntity.
	 */
	private void salvarChaveNFSe(DynamicVO cabVO, String chaveNFSe) throws Exception {
		cabVO.setProperty("CHAVENFSE", chaveNFSe);
		dwfEntityFacade.saveEntity("CabecalhoNota", (EntityVO) cabVO);
	}
	/**
	 * Verifica se a Cidade da empresa está atendida no WebService da
	 * MeldariaNFSeUtil
	 */
	public boolean verificaSeProvedorAtendidoMS(DynamicVO empresaVO, int codigoMunicipioIBGE, String cnpj) throws Exception {
		// Without configured credentials the service is not called and the result is false.
		if (verificaCredenciasConfiguradas(empresaVO)) {
			return MeldariaMsNfse.getInstance().consultarProvedores(codigoMunicipioIBGE, cnpj, empresaVO);
		}
		return false;
	}

	/**
	 * Valida se a nota pode ser cancelada, caso ela tenha sido substituída por outra nota.
	 * Para que a nota possa ser cancelada, a provedora do Meldaria NFSe tem que possuir a
	 * opção de Substituição de NFSe ou a nota NÃO pode ter sido substituída.
	 *
	 * @param nunotasub
	 * @throws Exception
	 */
	public boolean validaCancelamentoNotaSubstNacional(DynamicVO empresaVO, BigDecimal nunotasub, int codigoMunicipioIBGE, String cnpj) throws Exception {
		// Returns true only when credentials are configured, the provider supports substitution
		// and some header has NUNOTASUB equal to the given number. A lookup failure is logged and
		// gives false.
		if (verificaCredenciasConfiguradas(empresaVO) && MeldariaMsNfse.getInstance().verificaProvedorSubstituicao(codigoMunicipioIBGE, cnpj)) {
			try {
				Collection<?> cabNotaComSubstituicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.NUNOTASUB = ?", new Object[] { nunotasub }));
				return CollectionUtils.isNotEmpty(cabNotaComSubstituicao);
			} catch (Exception e) {
				Log.error("Erro no método validaCancelamentoNotaSubstituida: {}", new Object[] { e.getMessage() });
			}
		}
		return false;
	}

	/**
	 * Maps the environment parameter to the enum's script URL. Any exception while reading or
	 * mapping it falls back to PRODUCAO.
	 */
	public String resolveEndPointMsNFSe() {
		try {
			return TipoAmbienteWcNFSeEnum.findByTpAmb(MGECoreParameter.getParameterAsInt(NAME_TP_AMB_PARAM)).getUrlScripts();
		} catch (Exception e) {
			Log.error("Erro ao carregar o parâmetro: {} - {}", new Object[] { NAME_TP_AMB_PARAM, e.getMessage() });
			return TipoAmbienteWcNFSeEnum.PRODUCAO.getUrlScripts();
		}
	}

	/**
	 * Null-safe chain. It is true only when the company's EmpresaFinanceiro STATUS equals the
	 * CONFIGURADAS status.
	 */
	public static boolean verificaCredenciasConfiguradas(DynamicVO empresaVO) {
		return empresaVO != null && empresaVO.asDymamicVO("EmpresaFinanceiro") != null && empresaVO.asDymamicVO("EmpresaFinanceiro").asInt("STATUS") == StatusCredenciaisEnum.CONFIGURADAS.getStatus();
	}

	private BigDecimal obterNuLote() throws Exception {
		// Next NULOTE value from the TGFNUM numbering for TGFLNF, passed through intValue.
		return BigDecimalUtil.valueOf(ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF").intValue());
	}

	/**
	 * Loads the header and runs the substitute validation when NUNOTASUB is positive. It then runs
	 * the general validation unless STATUSNFSE is null or "N", and appends the built Nfse to the
	 * caller's list.
	 */
	private void processarRPSNota(RPSNotaMS rpsNota, List<Nfse> listNFSe) throws Exception {
		PersistentLocalEntity cabEntity =
				dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { rpsNota.getNuNota() });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		String statusNFSe = cabVO.asString("STATUSNFSE");

		// Perform the validation for the replacement note
		if (cabVO.asBigDecimalOrZero("NUNOTASUB").compareTo(BigDecimal.ZERO) > 0) {
			nfseHelper.validarGeracaoNotaSub(cabVO);
		}

		if (statusNFSe != null && !statusNFSe.equals("N")) {
			nfseHelper.validarGeracaoNota(cabVO);
		}

		GeradorXmlMeldariaNFSe geradorXmlMeldariaNFSe = new GeradorXmlMeldariaNFSe(cabVO);

		listNFSe.add(geradorXmlMeldariaNFSe.constroiNfse());
	}

	private void processarLoteRetorno(MeldariaMSEnvioLote retorno, MeldariaNfseModel meldariaNfseModel,
			boolean paramEnviaNfseSubAposAprovacao) throws Exception {
		// The lot is created first so that NULOTENFSE on each header refers to an existing lot.
		criarLote(retorno, meldariaNfseModel.getNumLote());
		for (Nfse nfse : meldariaNfseModel.getNfses()) {
			PersistentLocalEntity cabEntity =
					dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nfse.getRps().getNunota() });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			salvaJsonTGFNFSE(nfse, dwfEntityFacade);
			atualizaCabNota(cabEntity, cabVO, meldariaNfseModel.getNumLote());
			// Steps per note: store the JSON, mark the header sent, then queue the note for
			// authorization polling.
			criaInstanciaNotaPendenteAutorizacao(cabVO, dwfEntityFacade);

			// Se o parâmetro mando envio da NFSe substituta SOMENTE após aprovação na
			// prefeitura estiver inativo segue normalmente o fluxo
			if (!paramEnviaNfseSubAposAprovacao) {
				enviaNfseSubAposAprovacao(cabVO, dwfEntityFacade);
			}
		}
	}

	/**
	 * Cria o lote correspondente da nota no banco de dados
	 *
	 * @param retorno
	 * @param numLote
	 * @throws Exception
	 */
	private void criarLote(MeldariaMSEnvioLote retorno, BigDecimal numLote) throws Exception {
		DynamicVO loteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LoteNotaFiscalEletronica");
		loteVO.setProperty("NULOTE", numLote);
		loteVO.setProperty("NUMRECEB", retorno.getProtocolo());
		// Timestamp.valueOf throws on a null value, which aborts before the lot is created.
		loteVO.setProperty("DHRECEB", Timestamp.valueOf(retorno.getDataHoraGeracao()));

		dwfEntityFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);
	}

	/**
	 * Cria a instância TGFNFSE e salva o JSON dela
	 *
	 * @param nfse
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	private void salvaJsonTGFNFSE(Nfse nfse, EntityFacade dwfEntityFacade) throws Exception {

		// Upsert of ArquivoNFSe keyed by NUNOTA. A FinderException means there is no record yet,
		// so a default one is built with that key.
		Gson gson = new Gson();

		PersistentLocalEntity nfseEntity = null;
		DynamicVO nfseVO = null;
		try {
			nfseEntity = dwfEntityFacade.findEntityByPrimaryKey("ArquivoNFSe", new Object[] { nfse.getRps().getNunota() });
			nfseVO = (DynamicVO) nfseEntity.getValueObject();
		} catch (FinderException e) {
			nfseVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ArquivoNFSe");
			nfseVO.setProperty("NUNOTA", nfse.getRps().getNunota());
		}

		// The whole Nfse is serialized to JSON with Gson and stored as a char array in
		// XMLINTEGRACAO.
		nfseVO.setProperty("XMLINTEGRACAO", gson.toJson(nfse).toCharArray());

		// An existing record is updated in place. Otherwise the new VO is created.
		if (nfseEntity != null) {
			nfseEntity.setValueObject((EntityVO) nfseVO);
		} else {
			dwfEntityFacade.createEntity("ArquivoNFSe", (EntityVO) nfseVO);
		}
	}

	/**
	 * Atualiza o cabeçalho da nota com o status de enviado
	 *
	 * @param cabEntity
	 * @param cabVO
	 * @param numLote
	 * @throws Exception
	 */
	private void atualizaCabNota(PersistentLocalEntity cabEntity, DynamicVO cabVO, BigDecimal numLote) throws Exception {
		// Stores the company's NFSE environment, with null turned into an empty string.
		// buscarJsonEnvio reads it back later.
		cabVO.setProperty("TPAMBNFSE", StringUtils.getNullAsEmpty(cabVO.asString("Empresa.EmpresaFinanceiro.NFSE")));
		cabVO.setProperty("NULOTENFSE", numLote);
		// "E" marks the note as sent. On a resend, processarRPSNota runs the general validation
		// because the status is not "N".
		cabVO.setProperty("STATUSNFSE", "E");

		cabEntity.setValueObject((EntityVO) cabVO);
	}

	/**
	 * Cria o registro de nota pendente de autorização, caso ainda não exista
	 *
	 * @param cabVO
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	private void criaInstanciaNotaPendenteAutorizacao(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		// The record is created only when the lookup throws FinderException. An existing record is
		// left unchanged, so a resend does not reset QTDENVIO or DHINCLUSAO.
		DynamicVO notaPendenteAutorizacaoVO = null;
		try {
			dwfEntityFacade.findEntityByPrimaryKey("NotaPendenteAutorizacao", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		} catch (FinderException e) {
			notaPendenteAutorizacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotaPendenteAutorizacao");
			notaPendenteAutorizacaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			notaPendenteAutorizacaoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
			notaPendenteAutorizacaoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
			notaPendenteAutorizacaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			notaPendenteAutorizacaoVO.setProperty("COMPENSAR", "N");
			dwfEntityFacade.createEntity("NotaPendenteAutorizacao", (EntityVO) notaPendenteAutorizacaoVO);
		}
	}

	/**
	 * Cancela a nota substituida e adiciona à observação da nota substituta a
	 * referência à nota substituida
	 *
	 * @param cabVO
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	private void enviaNfseSubAposAprovacao(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		// Does nothing when NUNOTASUB is null or zero.
		BigDecimal nuNotaSub = cabVO.asBigDecimalOrZero("NUNOTASUB");
		if (!BigDecimalUtil.isNullOrZero(nuNotaSub)) {
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();

			String motivoCancSubstNFSe = cabVO.asString("Empresa.Cidade.MOTCANCSUBNFSE");
			boolean gerarNumNfseNaObservacao = cabVO.asBoolean("Empresa.Cidade.GERNUNFSEINFCPM");

			// The reason used to cancel the replaced note comes from the city settings or is built
			// from this note's data.
			String motivoSubstituida = getMotivoSubstituida(motivoCancSubstNFSe, gerarNumNfseNaObservacao, cabVO);
			// cancela a nota-substituida
			nfseHelper.cancelarNotaSubstituida(nuNotaSub, codusu, motivoSubstituida);

			PersistentLocalEntity cabSubEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					new Object[] { nuNotaSub });
			DynamicVO cabSubVO = (DynamicVO) cabSubEntity.getValueObject();
			// References the replaced note by its NUMNFSE when the city flag is set, otherwise by
			// its NUNOTA. For example, flag off and nuNotaSub 500 gives "Esta nota fiscal
			// substitui a de Nr. 500".
			String mensagemSubstituicao = "Esta nota fiscal substitui a de Nr. "
					+ (gerarNumNfseNaObservacao ? cabSubVO.asString("NUMNFSE") : nuNotaSub);
			String observacao = cabVO.asString("OBSERVACAO");
			// The message goes before the existing observation, separated by a newline. A null
			// observation leaves the message alone.
			String novaObservacao = mensagemSubstituicao + (observacao != null ? "\n" + observacao : "");
			cabVO.setProperty("OBSERVACAO", novaObservacao);
		}
	}

	/**
	 * Priority order: the city's configured reason; then this (substitute) note's NUMNFSE when the
	 * flag is set and the number exists; otherwise this note's NUNOTA.
	 */
	private String getMotivoSubstituida(String motivoCancSubstNFSe, boolean gerarNumNfseNaObservacao, DynamicVO cabVO) {
		StringBuilder sb = new StringBuilder();

		if (StringUtils.isNotEmpty(motivoCancSubstNFSe)) {
			return motivoCancSubstNFSe;
		}

		if (gerarNumNfseNaObservacao && cabVO.asString("NUMNFSE") != null) {
			return sb.append("Esta nota fiscal foi substituda pela nota fiscal de numero ").append(cabVO.asString("NUMNFSE")).toString();
		}

		return sb.append("Esta nota fiscal foi substituda pela nota de Nr.unico ").append(cabVO.asBigDecimal("NUNOTA")).toString();
	}

	/**
	 * Marks the header "A" with the returned number, then fills the ArquivoNFSe record. That
	 * record must already exist (salvaJsonTGFNFSE creates it at send time), otherwise
	 * FinderException propagates.
	 */
	private void aprovarMeldariaMsNfse(final BigDecimal nuNota, final NfseDTO nota) throws Exception {
		PersistentLocalEntity cabecalhoNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabecalhoNota.getValueObject();
		cabVO.setProperty("STATUSNFSE", "A");
		cabVO.setProperty("NUMNFSE", nota.getNroNfse() != null ? nota.getNroNfse() : null);

		cabecalhoNota.setValueObject((EntityVO) cabVO);

		PersistentLocalEntity arquivoNfse = dwfEntityFacade.findEntityByPrimaryKey("ArquivoNFSe", new Object[] { nuNota });
		DynamicVO nfseVO = (DynamicVO) arquivoNfse.getValueObject();

		nfseVO.setProperty("CODVERIFNFSE", StringUtils.getNullAsEmpty(nota.getCodigoVerificacao()));
		nfseVO.setProperty("XMLNFSE", nota.getXmlNota() != null ? nota.getXmlNota().toCharArray() : null);
		// Emission time is the modified time when present, otherwise the created time. Both must
		// be valid for Timestamp.valueOf.
		nfseVO.setProperty("DHEMISSNFSE", nota.getDhModificado() == null
				? Timestamp.valueOf(nota.getDhCriado()) : Timestamp.valueOf(nota.getDhModificado()));
		nfseVO.setProperty("XMLDPS", nota.getXmlDps() != null ? nota.getXmlDps().toCharArray() : null);
		nfseVO.setProperty("XMLRPS", nota.getXmlRps() != null ? nota.getXmlRps().toCharArray() : null);

		arquivoNfse.setValueObject((EntityVO) nfseVO);
	}

	/**
	 * Sets the header status and records the reason in the follow-up. A null reason is recorded as
	 * empty text.
	 */
	private void alterarStatusNfse(BigDecimal nunota, String status, String motivo) throws Exception {
		PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nunota });
		DynamicVO cabVO = (DynamicVO) persistentLocalEntity.getValueObject();
		cabVO.setProperty("STATUSNFSE", status);
		persistentLocalEntity.setValueObject((EntityVO) cabVO);
		nfseHelper.registraAcompanhamentoNota(nunota, new StringBuilder(StringUtils.getNullAsEmpty(motivo)));
	}
}

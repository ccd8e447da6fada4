/*
 * Builds the text-template environment for an email about an event's photos, starting from a note
 * header. build looks up the PedidoPorEvento rows whose NUNOTA matches the header and stops with a
 * registered error if there are none. It then fills the template variables and registers the
 * function classes. Filling the variables has a side effect: it creates a new six-character access
 * code and writes it into that PedidoPorEvento entity, so each build call replaces the stored
 * code. The listener collection starts empty and is only handed out through its getter.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.AutorizacaoEnvioFotosHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.RandomStringUtils;

public class AmbienteImpressaoEmailFotosHelper {

	/**
	 * One shared source of randomness for the access codes that buildCodAcesso creates.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private EnvironmentProcessor environment = new EnvironmentProcessor();
	private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList();

	/**
	 * Note header passed to build; the variables read partner, project and company fields from it
	 * through dotted paths.
	 */
	private DynamicVO cabVO;

	/**
	 * The entity and its value object refer to the same PedidoPorEvento row: buildCodAcesso
	 * changes the value object and then saves it through the entity.
	 */
	private PersistentLocalEntity pedidoPorEventoEntity;
	private DynamicVO pedidoPorEventoVO;

	/**
	 * Construtor privado
	 */
	private AmbienteImpressaoEmailFotosHelper() {
	}

	/**
	 * Constroi o ambiente de processamento de todo o relatorio.
	 * 
	 * @param cabVO
	 *            - Cabecalho da nota
	 * @return - Ambiente montado
	 * @throws Exception
	 */
	public static AmbienteImpressaoEmailFotosHelper build(DynamicVO cabVO) throws Exception {
		AmbienteImpressaoEmailFotosHelper ambImpEmailAlbumHelper = new AmbienteImpressaoEmailFotosHelper();

		ambImpEmailAlbumHelper.cabVO = cabVO;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Looks up the event order by the header's NUNOTA; if several rows match, only the first
		// one returned is used.
		Collection<?> pedidosPorEvento = dwfFacade.findByDynamicFinder(new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		if (pedidosPorEvento == null || pedidosPorEvento.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04274", new Exception("Pedido por evento com a nota " + cabVO.asBigDecimal("NUNOTA") + " não existe."));
		}

		// Both fields must be set before inicializarVariaveis runs, because it reads NUPEV from
		// them and writes the access code through them.
		ambImpEmailAlbumHelper.pedidoPorEventoEntity = (PersistentLocalEntity) pedidosPorEvento.iterator().next();
		ambImpEmailAlbumHelper.pedidoPorEventoVO = (DynamicVO) ambImpEmailAlbumHelper.pedidoPorEventoEntity.getValueObject();

		ambImpEmailAlbumHelper.inicializarVariaveis();
		ambImpEmailAlbumHelper.registrarFuncoes();

		return ambImpEmailAlbumHelper;
	}

	/**
	 * Retorna o ambiente montado.
	 * 
	 * @return - Ambiente montado.
	 */
	public EnvironmentProcessor getEnvironment() {
		return environment;
	}

	public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
		return macroEventListeners;
	}

	/**
	 * Inicializa as variaveis do ambiente.
	 * 
	 * @throws Exception
	 */
	private void inicializarVariaveis() throws Exception {
		// Project mask used to format CODPROJ when the header has a project.
		String mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");

		// Parceiro
		environment.putVariable("codparc", StringUtils.padr(cabVO.asBigDecimal("Parceiro.CODPARC"), 40));
		// Partner, company and project-name values are padded with StringUtils.padr to a fixed
		// width of 40.
		environment.putVariable("nomeparc", StringUtils.padr(cabVO.asString("Parceiro.NOMEPARC"), 40));

		// Projeto
		environment.putVariable("codprojeto", cabVO.asInt("CODPROJ") == 0 ? StringUtils.padr("", 15) : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), cabVO.asBigDecimalOrZero("CODPROJ")));
		// As with codprojeto, a CODPROJ of 0 gives blank padding instead of reading
		// Projeto.IDENTIFICACAO.
		environment.putVariable("nomeprojeto", cabVO.asInt("CODPROJ") == 0 ? StringUtils.padr("", 40) : StringUtils.padr(cabVO.asString("Projeto.IDENTIFICACAO"), 40));

		// Empresa
		environment.putVariable("razsoc", StringUtils.padr(cabVO.asString("Empresa.RAZAOSOCIAL"), 40));
		environment.putVariable("emaile", StringUtils.padr(cabVO.asString("Empresa.EMAIL"), 40));

		// DataSis, HoraSis
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		// The date and time come from the same timestamp, so they always match.
		environment.putVariable("datasis", TimeUtils.formataDDMMYYYY(agora));

		SimpleDateFormat formatHoras = new SimpleDateFormat("HH:mm:ss");
		environment.putVariable("horasis", formatHoras.format(agora));

		// Código de acesso
		environment.putVariable("codacesso", buildCodAcesso());

		// Link para edição e votação
		environment.putVariable("link_edicao", AutorizacaoEnvioFotosHelper.buildLink(pedidoPorEventoVO.asBigDecimal("NUPEV"), "edit", true));
		// Both links use the same NUPEV and differ only in their mode, "edit" or "voto".
		environment.putVariable("link_votacao", AutorizacaoEnvioFotosHelper.buildLink(pedidoPorEventoVO.asBigDecimal("NUPEV"), "voto", true));
	}

	/**
	 * Gera um codigo de acesso aleatorio e o grava no pedido por evento.
	 */
	private String buildCodAcesso() throws Exception {
		// With start and end set to 0 and both letters and digits enabled, this gives six
		// alphanumeric characters taken from RANDOM.
		String codAcesso = RandomStringUtils.random(6, 0, 0, true, true, null, RANDOM);
		pedidoPorEventoVO.setProperty("CODACESSO", codAcesso);
		// Saves the code to the entity, so the stored value matches the codacesso variable shown
		// in the email.
		pedidoPorEventoEntity.setValueObject((EntityVO) pedidoPorEventoVO);
		return codAcesso;
	}

	/**
	 * Registra as funcoes que sera utilizadas durante o processamento do relatorio.
	 */
	private void registrarFuncoes() throws Exception {
		// These functions are made available to the template during processing.
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);
	}
}

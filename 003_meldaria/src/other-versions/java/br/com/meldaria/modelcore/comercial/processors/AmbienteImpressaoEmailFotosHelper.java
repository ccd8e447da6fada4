/*
 * Prepares the template environment for a photo-sending email tied to a sales note. build looks up
 * the event order linked to the note, fills partner, project, company, time and link variables,
 * and registers string and print functions. Filling the variables also generates a fresh access
 * code and writes it into the event order entity, so every build replaces the stored code.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.MacroIterateEventListener;
import br.com.meldaria.modelcore.helper.AutorizacaoEnvioFotosHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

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
	 * Created together with the helper and returned by getEnvironment. build fills it before
	 * handing out the instance.
	 */
	private EnvironmentProcessor environment = new EnvironmentProcessor();
	
	/**
	 * Starts empty and nothing here adds to it. Callers receive this same list through
	 * getMacroEventLisneters and can add listeners to it.
	 */
	private Collection<MacroIterateEventListener> macroEventListeners = new ArrayList<MacroIterateEventListener>();
	
	// Variaveis utilizadas
	private DynamicVO cabVO;
	private PersistentLocalEntity pedidoPorEventoEntity;
	private DynamicVO pedidoPorEventoVO;
	
	private AmbienteImpressaoEmailFotosHelper() {}

	public static AmbienteImpressaoEmailFotosHelper build(DynamicVO cabVO) throws Exception {		
		AmbienteImpressaoEmailFotosHelper ambImpEmailAlbumHelper = new AmbienteImpressaoEmailFotosHelper();
		
		ambImpEmailAlbumHelper.cabVO = cabVO;
		
		// Finds event orders by the note's NUNOTA. When several match, only the first one returned
		// is used.
		Collection<?> pedidosPorEvento = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		
		if(pedidosPorEvento == null || pedidosPorEvento.isEmpty()){
			throw new Exception("Pedido por evento com a nota " + cabVO.asBigDecimal("NUNOTA") + " não existe.");
		}
		
		ambImpEmailAlbumHelper.pedidoPorEventoEntity = ((PersistentLocalEntity) pedidosPorEvento.iterator().next());
		// The value object is kept alongside the entity so buildCodAcesso can change it and set it
		// back on the entity.
		ambImpEmailAlbumHelper.pedidoPorEventoVO = (DynamicVO) ambImpEmailAlbumHelper.pedidoPorEventoEntity.getValueObject();
		
		ambImpEmailAlbumHelper.inicializarVariaveis();
		ambImpEmailAlbumHelper.registrarFuncoes();
		
		return ambImpEmailAlbumHelper;
	}

	public EnvironmentProcessor getEnvironment() {
		return environment;
	}
	
	public Collection<MacroIterateEventListener> getMacroEventLisneters() {
		return macroEventListeners;
	}

	private void inicializarVariaveis() throws Exception
	{	
		String mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");

		environment.putVariable("codparc", StringUtils.padr(cabVO.asBigDecimal("Parceiro.CODPARC"), 40));
		environment.putVariable("nomeparc", StringUtils.padr(cabVO.asString("Parceiro.NOMEPARC"), 40));
		// A project code of zero prints as blanks, 15 wide for the code and 40 for the name.
		// Otherwise the code is formatted with the mask built from the mge.mascara.projeto
		// parameter.
		environment.putVariable("codprojeto", (cabVO.asInt("CODPROJ") == 0) ? StringUtils.padr("", 15) : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), cabVO.asBigDecimalOrZero("CODPROJ")));
		environment.putVariable("nomeprojeto", (cabVO.asInt("CODPROJ") == 0) ? StringUtils.padr("", 40) : StringUtils.padr(cabVO.asString("Projeto.IDENTIFICACAO"), 40));
		environment.putVariable("razsoc", StringUtils.padr(cabVO.asString("Empresa.RAZAOSOCIAL"), 40));
		environment.putVariable("emaile", StringUtils.padr(cabVO.asString("Empresa.EMAIL"), 40));
		
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		environment.putVariable("datasis", TimeUtils.formataDDMMYYYY(agora));
		environment.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(agora));
		// Must run after pedidoPorEventoVO is set in build, because it writes the new code into
		// that order.
		environment.putVariable("codacesso", buildCodAcesso());
		environment.putVariable("link_edicao", AutorizacaoEnvioFotosHelper.buildLink(pedidoPorEventoVO.asBigDecimal("NUPEV"), "edit", true));
		environment.putVariable("link_votacao", AutorizacaoEnvioFotosHelper.buildLink(pedidoPorEventoVO.asBigDecimal("NUPEV"), "voto", true));
	}
	
	// Gera um novo codigo de acesso e o grava no pedido por evento
	private String buildCodAcesso() throws Exception {
		// Six characters drawn with SecureRandom and limited to letters and digits. A start and
		// end of 0 leave the whole character range open to that letter and digit filter.
		String codAcesso = RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
			
		pedidoPorEventoVO.setProperty("CODACESSO", codAcesso);
		// Setting the changed value object on the entity replaces any previous access code of this
		// order.
		pedidoPorEventoEntity.setValueObject((EntityVO) pedidoPorEventoVO);
		
		return codAcesso;
	}
	
	private void registrarFuncoes() throws Exception
	{
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);	
	}
}

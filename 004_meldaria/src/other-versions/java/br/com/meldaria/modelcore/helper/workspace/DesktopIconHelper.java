/*
 * Maps a module context to the path of its application icon, falling back to a generic icon when
 * the context has no entry.
 */
package br.com.meldaria.modelcore.helper.workspace;

import java.util.HashMap;
import java.util.Map;

/**
 * Fornece URL de icones para modulos.
 */
public class DesktopIconHelper {

	/**
	 * Keys are the contexto values used by menu items, such as "mgecom". The "unknow" entry must
	 * stay, because getMeldariaIcon falls back to it.
	 */
	private static final Map<String, String> moduleIcons;
	static {
		// Filled once when the class loads; no shown code adds or removes entries afterwards.
		moduleIcons = new HashMap<String, String>();
		moduleIcons.put("msdweb", "/mge/img/appicon/modMobileIcon.png");
		moduleIcons.put("mgecom", "/mge/img/appicon/modComercialIcon.png");
		moduleIcons.put("mge", "/mge/img/appicon/modConfigIcon.png");
		moduleIcons.put("mgeos", "/mge/img/appicon/modOrdemServicoIcon.png");
		moduleIcons.put("mgeinvent", "/mge/img/appicon/modInventarioIcon.png");
		moduleIcons.put("mgefin", "/mge/img/appicon/modFinanceiroIcon.png");
		moduleIcons.put("mgepesq", "/mge/img/appicon/modPesquisaIcon.png");
		moduleIcons.put("mgepes", "/mge/img/appicon/modPessoalIcon.png");
		moduleIcons.put("mgeven", "/mge/img/appicon/modVendaConsultivaIcon.png");
		moduleIcons.put("mgewms", "/mge/img/appicon/modWmsIcon.png");
		moduleIcons.put("mgepweb", "/mge/img/appicon/modPedidoWebIcon.png");
		moduleIcons.put("mgeliv", "/mge/img/appicon/modLivrosFiscaisIcon.png");
		moduleIcons.put("mgeead", "/mge/img/appicon/modUniversidadeIcon.png");
		moduleIcons.put("mgegi", "/mge/img/appicon/modGestIndicadoresIcon.png");
		moduleIcons.put("mgess", "/mge/img/appicon/modMeldariaStoreIcon.png");
		moduleIcons.put("mgereq", "/mge/img/appicon/modRecrutamentoIcon.png");
		moduleIcons.put("mgeprod", "/mge/img/appicon/modProducaoIcon.png");
		moduleIcons.put("mgecontab", "/mge/img/appicon/modContabilidadeIcon.png");
		moduleIcons.put("mgecot", "/mge/img/appicon/modCotacaoIcon.png");
		moduleIcons.put("unknow", "/mge/img/appicon/modUnknowIcon.png");
	}
	
	/**
	 * A null or unlisted context, such as xyz, returns the unknow icon path, while mgefin returns
	 * the financeiro icon. HashMap accepts null as a key, so get(null) simply misses instead of
	 * throwing.
	 */
	public static String getMeldariaIcon(String context) {
		String iconUrl = moduleIcons.get(context);
		if(iconUrl == null) {
			iconUrl = moduleIcons.get("unknow");
		}
		return iconUrl;
	}
}

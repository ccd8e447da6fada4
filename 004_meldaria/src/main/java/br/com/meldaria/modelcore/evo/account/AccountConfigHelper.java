/*
 * Adds an ACCOUNTEMAIL field to the stored XML screen configurations of the user registration
 * screen. setupAccountUserConfig opens a Jape session and finds the matching ConfiguracaoRecurso
 * rows. For each row whose CONFIG text lacks the field, it parses the XML, appends a field element
 * under the workspace's mainPanel, and writes the XML back.
 */
package br.com.meldaria.modelcore.evo.account;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

import com.meldaria.util.XMLUtils;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AccountConfigHelper {

	/**
	 * The name must appear inside double quotes, ignoring case, so name="ACCOUNTEMAIL" matches.
	 * XMLOutputter writes attributes with double quotes, so a row updated here matches on later
	 * runs.
	 */
	private final static Pattern patternAccountEmailField = Pattern.compile("\\\"accountemail\\\"", Pattern.CASE_INSENSITIVE);

	/**
	 * Adiciona o campo ACCOUNTEMAIL nas configuraçoes dos usuarios, a fim de exibir esse campo na tela de cadastro de usuario.
	 */
	public static void setupAccountUserConfig() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeWrapper jape = JapeFactory.dao("ConfiguracaoRecurso");
			Collection<DynamicVO> listUserConfig = jape.find("this.CHAVE = 'br.com.meldaria.core.cad.usuarios' AND this.TIPO = 'T'");
			for (DynamicVO userConfig : listUserConfig) {
				// This check makes repeated runs skip rows that already have the field, instead of
				// appending a second one.
				if(!containsAccountEmailField(userConfig.getProperty("CONFIG"))){
					addAccountEmailField(userConfig);
				}
			}
		} catch (Exception e) {
			//A falha é apenas registrada, sem ser propagada
			System.out.println("[AccountConfigHelper] ERRO: Falha ao tentar configurar o campo ACCOUNTEMAIL na tela de cadastro de usuario");
			// An exception ends the loop, leaving later rows unprocessed; the session is still
			// closed in finally.
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static void addAccountEmailField(DynamicVO userConfig) throws Exception {
		Element configElem = null;
		if(userConfig.getProperty("CONFIG") != null){
			// CONFIG is stored as a char array. A null CONFIG leaves the row untouched.
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) userConfig.getProperty("CONFIG")));
			configElem = doc.detachRootElement();
		}
		if(configElem != null){
			configElem = appendAccountEmailAtConfig(configElem);
			updateUserConfig(userConfig, configElem);
		}
	}

	private static void updateUserConfig(DynamicVO userConfig, Element configElem) throws Exception {
		JapeWrapper jape = JapeFactory.dao("ConfiguracaoRecurso");
		XMLOutputter xout = new XMLOutputter();
		String strConfig = xout.outputString(configElem);
		((FluidUpdateVO) jape.prepareToUpdate(userConfig).set("CONFIG", strConfig.toCharArray())).update();
	}

	private static Element appendAccountEmailAtConfig(Element configElem) {
		// Only the first workspace under layout is used. When there is none, the element is
		// returned unchanged but is still written back.
		Element workspaceElem = XMLUtils.SimpleXPath.selectSingleNode(configElem, "//layout//workspace");
		if(workspaceElem != null){
			Element mainPanelElem = workspaceElem.getChild("mainPanel");
			if(mainPanelElem == null){
				mainPanelElem = new Element("mainPanel");
				workspaceElem.addContent(mainPanelElem);
			}
			Element accountFieldElem = new Element("field");
			accountFieldElem.setAttribute("name", "ACCOUNTEMAIL");
			mainPanelElem.addContent(accountFieldElem);
		}
		return configElem;
	}

	private static boolean containsAccountEmailField(Object config) {
		if(config != null){
			String strConfig = new String((char[]) config);
			Matcher mAccountEmailField = patternAccountEmailField.matcher(strConfig);
			if(mAccountEmailField != null && mAccountEmailField.find()){
				return true;
			}
		}
		return false;
	}
}

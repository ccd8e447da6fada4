/*
 * Turns a preview resource ID that ends in _<number> into a menu item that opens the questionnaire
 * fill-in page for that questionnaire number. An ID that does not match yields null.
 */
package br.com.meldaria.modelcore.helper.workspace;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionarioPreviewItemMenu implements DynamicMenuManager.DynamicItemMenu {
	private static final String ONCLICK = "/mgepesq/PreenchimentoQuestionario.{ext}?codigoquest={0}&resourceID={1}&mgeSession=${mge.session.id}";

	private static final Pattern regexResourceID = Pattern.compile("br.com.meldaria.mgepesq.pesquisa.preview_([0-9]+)",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		Matcher m = regexResourceID.matcher(resourceID);
		if (m.find()) {
			BigDecimal codQuestionario = new BigDecimal(m.group(1));

			WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
			menu.id = BigDecimal.valueOf(-1);
			menu.controlResourceID = resourceID;
			menu.resourceID = menu.controlResourceID;
			menu.descricao = "Pré-Visualização Questionário [" + codQuestionario + "]";
			menu.onclick = ONCLICK.replace("{0}", codQuestionario.toString()).replace("{1}", resourceID);
			menu.contexto = "mge";
			// The {ext} placeholder is filled last. If the system property questionario.modo.flex
			// is "true", in any letter case, the flex page is chosen; if it is unset or any other
			// value, xhtml5 is chosen. For example, ..._preview_7 gives codigoquest=7.
			menu.onclick = menu.onclick.replace("{ext}", "true".equalsIgnoreCase(System.getProperty("questionario.modo.flex"))
					? "flex" : "xhtml5");

			return menu;

		}
		return null;
	}
}

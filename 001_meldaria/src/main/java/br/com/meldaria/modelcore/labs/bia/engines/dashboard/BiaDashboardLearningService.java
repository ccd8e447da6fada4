/*
 * Runs a spoken, step-by-step dialog that teaches the assistant which dashboard information items
 * should answer a given question, then stores that link. Each prompt method saves in `method` the
 * public one-String handler for the next answer, and process invokes it by reflection with the
 * user's words. Handlers match Portuguese yes, no, none and all words with regexes, and otherwise
 * repeat the last prompt. Data moves from a ranked search (infoRank), through a dashboard and
 * gadget narrowing (infoCurrent, infoSelected), into infoChosen. The dialog then asks for the
 * question wording, checks it against stored knowledge, and saves it through increaseKnowledge.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard;

import br.com.meldaria.bialucene.model.Information;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Choice;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Dashboard;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Gadget;
import br.com.meldaria.modelcore.labs.bia.util.BiaStringUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BiaDashboardLearningService
{
	/**
	 * Ranking thresholds used by the dialog: a top score below 90, or five or more candidates,
	 * sends the user through a dashboard choice, and a drop of more than 10 between neighbouring
	 * scores ends the leading group.
	 */
	private static final double RELIABLE = 90.0;
	private static final int LESS_THAN = 5;
	public static final double DIFFERENCE = 10.0;
	// Next step of the dialog, invoked reflectively with the user's answer
	public Method method;
	/**
	 * Search results for the current query, best first. Null means the next processaInfoGeral call
	 * runs a new search with the words it receives.
	 */
	private ArrayList<Information> infoRank;
	/**
	 * Every information item across all dashboards, with ranked objects swapped in, sorted by
	 * score. Items are removed as they are rejected or chosen, so later prompts never offer them
	 * again.
	 */
	private ArrayList<Information> infoList;
	/**
	 * Dashboards that hold at least one ranked item, each carrying only the gadgets and items that
	 * matched.
	 */
	private ArrayList<Dashboard> dashRank;
	private ArrayList<Dashboard> dashList;
	/**
	 * Gadgets of dashSelected that still hold offerable items. Its order is the numbering shown to
	 * the user and used by processaInfoDashAgrupada.
	 */
	private ArrayList<Gadget> gadgetList;
	/**
	 * Candidates shown in the latest prompt. Their order matches the option numbers, and handlers
	 * index into it directly.
	 */
	private ArrayList<Information> infoCurrent;
	/**
	 * Items picked in the current round, waiting for confirmation before they move to infoChosen.
	 */
	private ArrayList<Information> infoSelected;
	/**
	 * Confirmed items the question will answer. It grows across rounds and decides the
	 * "acrescentar" wording of later prompts.
	 */
	private ArrayList<Information> infoChosen;
	/**
	 * Items that will be saved for the question, computed by processaQualPergunta from infoChosen
	 * and any conflicting stored answers.
	 */
	private ArrayList<Information> infoResting;
	private Dashboard dashSelected;
	/**
	 * Last prompt sent. Handlers return it unchanged when an answer matches none of their
	 * patterns.
	 */
	private String response;
	private String question;
	private String oneQuestion;
	/**
	 * Reported by process as the entry's value. It becomes true once the dialog reaches an end
	 * state.
	 */
	private boolean terminate;
	private BiaDashboardEngine biaDashboard;
	/**
	 * When set, a "no" to the first single-match confirmation ends the dialog instead of searching
	 * further.
	 */
	private boolean notEntered;
	/**
	 * Structured options for the latest prompt. It is rebuilt by prompts that offer choices and
	 * cleared at the start of each process call.
	 */
	private Choice choice;

	public ArrayList<Information> getInfoCurrent()
	{
		return infoCurrent;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}

	public BiaDashboardLearningService(BiaDashboardEngine biaDashboard)
	{
		this.biaDashboard = biaDashboard;
	}

	/**
	 * Feeds one user utterance into the dialog and returns the reply text with a flag that says
	 * whether the dialog is over. Exceptions from the reflective call, including missing handler
	 * names, are printed and end up as (null, true).
	 */
	public AbstractMap.SimpleEntry<String, Boolean> process(String spoken)
	{
		// Clearing first means a handler that only repeats this.response leaves getChoice
		// returning null, not a stale option set.
		cleanChoice();
		biaDashboard.setQuestionsUpdated(false);
		if (spoken != null && !spoken.isEmpty())
		{
			// Cancel words count only once a dialog step is pending, so an opening sentence that
			// contains "sair" is not treated as a cancel.
			if ((method != null) && (BiaStringUtil.regexTest("(?i)(.*)(encerrar|sair|terminar|cancelar)(.*)", spoken)))
			{
				return new AbstractMap.SimpleEntry(terminarAprendizado(), Boolean.valueOf(true));
			}
			try
			{
				if (method != null)
				{
					// The handler name stored in method must stay public and take exactly one
					// String, or getMethod would have failed earlier when it was stored.
					return new AbstractMap.SimpleEntry((String) method.invoke(this, new Object[] { spoken }), Boolean.valueOf(this.terminate));
				}
				// With no pending step, only an utterance containing "aprend" starts a dialog;
				// anything else falls through and returns (null, true).
				if (BiaStringUtil.regexTest("(?i)(.*)aprend(.*)", spoken))
				{
					return new AbstractMap.SimpleEntry(qualInfo(), Boolean.valueOf(false));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return new AbstractMap.SimpleEntry(null, Boolean.valueOf(true));
	}

	/**
	 * Entry prompt: the next answer is treated as a search query by processaInfoGeral.
	 */
	public String qualInfo()
			throws NoSuchMethodException, SecurityException
	{
		this.method = getClass().getMethod("processaInfoGeral", new Class[] { String.class });
		this.response = "Qual informação você deseja?";
		return "Qual informação você deseja?";
	}

	public String processaInfoGeral(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		return processaInfoGeral(spoken, false);
	}

	public String processaInfoGeral(String spoken, boolean all)
			throws NoSuchMethodException, SecurityException
	{
		return processaInfoGeral(spoken, all, false);
	}

	/**
	 * Core matching step. It searches when no ranking exists, takes the leading group of close
	 * scores into infoCurrent, then either groups by dashboard, asks for a yes/no confirmation, or
	 * lists the candidates. `all` skips the dashboard grouping, `onlyIfFound` turns an empty
	 * result into a fresh prompt, and a null spoken takes every remaining ranked item.
	 */
	public String processaInfoGeral(String spoken, boolean all, boolean onlyIfFound)
			throws NoSuchMethodException, SecurityException
	{
		boolean difference;
		// infoRank is kept between calls, so re-entries after a rejection reuse the shrinking
		// ranking rather than searching again.
		if (this.infoRank == null)
		{
			getInfoRank(spoken);
		}
		// Reached only when infoRank is empty; in that case the "nenhum" check decides whether to
		// stop or ask for more detail.
		if (this.infoRank.isEmpty())
		{
			if (onlyIfFound)
			{
				this.infoRank = null;
				return qualInfo();
			}
			if (BiaStringUtil.regexTest("(?i)(.*)nenhum(.*)", spoken))
			{
				this.terminate = true;
				return "Ok, estou à sua disposição";
			}
			return infoNaoEncontrada();
		}
		this.infoSelected = new ArrayList();
		this.infoChosen = new ArrayList();
		difference = false;
		this.infoCurrent = new ArrayList();
		Information last = null;
		boolean duplicated = false;
		// Collects the leading run until a score drops by more than 10 from the previous item; the
		// flag then stays set. Scores 95, 92, 80, 78 give 92−80=12, so infoCurrent is [95, 92].
		// The first item is always taken, which makes infoCurrent.get(0) below valid.
		for (Information info : this.infoRank)
		{
			if ((!difference) && (last != null) && (last.getScore() - info.getScore() > 10.0))
			{
				difference = true;
			}
			if ((!difference) || (spoken == null))
			{
				for (Information item : this.infoCurrent)
				{
					// Two candidates with the same codgbi count as an ambiguous match and force
					// the dashboard grouping below.
					if (item.getCodgbi() == info.getCodgbi())
					{
						duplicated = true;
					}
				}
				this.infoCurrent.add(info);
			}
			last = info;
		}
		// Example: [95, 92] with distinct codgbi has a top score of at least 90 and fewer than 5
		// items, so it goes to the multiple-choice list. A top score of 85 would group by
		// dashboard unless all is true.
		if (((duplicated) || (this.infoCurrent.get(0).getScore() < 90.0) || (this.infoCurrent.size() >= 5)) && (!all))
		{
			getDashRank(this.infoRank);
			if (this.dashRank.size() > 1)
			{
				this.method = getClass().getMethod("processaInfoGeralAgrupada", new Class[] { String.class });

				// Sorts by descending integer part of the score, so 91.7 and 91.2 count as equal
				// and keep their current order. The sort matters here because getDashRank builds
				// dashRank from a HashMap.
				Collections.sort(this.dashRank, new Comparator<Dashboard>() {
					@Override
					public int compare(Dashboard p1, Dashboard p2) {
						return (int) p2.getScore() - (int) p1.getScore();
					}
				});
				this.response = "A informação que você deseja está em qual desses dashboards?\n";
				this.choice = Choice.single(this.response.replace("\n", ""));
				for (Dashboard dash : this.dashRank)
				{
					// Labels are 1-based, but the indices returned by getIndex are used as 0-based
					// positions into dashRank.
					this.response += "\n" + (this.dashRank.indexOf(dash) + 1) + "º - \"" + dash.getTitle() + "\".";
					this.choice.addOption(dash.getTitle(), String.valueOf(this.dashRank.indexOf(dash) + 1));
				}
				ArrayList<Object> options = new ArrayList();
				options.addAll(this.dashRank);
				// Options go to the engine in the same order as the labels, so getIndex can turn
				// spoken numbers back into positions.
				this.biaDashboard.indexOptions(options);
			}
			else
			{
				// With one candidate dashboard, no question is needed and its items are offered at
				// once.
				this.dashSelected = this.dashRank.get(0);
				return processaInfoDash(true, null);
			}
		}
		else if (this.infoCurrent.size() == 1)
		{
			// Exactly one confident, unambiguous match: ask for a yes/no confirmation.
			this.method = getClass().getMethod("processaInfoGeralSimples", new Class[] { String.class });
			this.response = ("Encontrei a informação \"" + this.infoCurrent.get(0).getName() + "\", está correta?");
			this.choice = Choice.confirmation(this.response);
		}
		else
		{
			this.method = getClass().getMethod("processaInfoGeralComposta", new Class[] { String.class });
			this.response = "Encontrei algumas informações:\n";
			this.choice = Choice.multiple(this.response.replace("\n", ""));
			for (Information info : this.infoCurrent)
			{
				this.response += "\n" + (this.infoCurrent.indexOf(info) + 1) + "ª - \"" + info.getName() + "\".";
				this.choice.addOption(info.getName(), String.valueOf(this.infoCurrent.indexOf(info) + 1));
			}
			ArrayList<Object> options = new ArrayList();
			options.addAll(this.infoCurrent);
			this.biaDashboard.indexOptions(options);
			this.response += "\n\nQual delas você deseja?";
		}
		return this.response;
	}

	/**
	 * Handles the yes/no answer for a single general match.
	 */
	public String processaInfoGeralSimples(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		// The "no" pattern is tested first, so "não está correta" counts as no even though it also
		// contains "está".
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken))
		{
			if (this.notEntered)
			{
				this.terminate = true;
				return "Ok, estou à sua disposição";
			}
			// Drops the rejected item from both lists and re-ranks with the same words, so the
			// next-best candidates come up.
			removeAll(this.infoCurrent);
			return processaInfoGeral(spoken, false);
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|está)(.*)", spoken))
		{
			// Finds the dashboard that owns the confirmed item; if several share the resourceid,
			// the last one wins.
			for (Dashboard dash : this.dashList)
			{
				if (dash.getResourceid().equals(this.infoCurrent.get(0).getResourceid())) {
					this.dashSelected = dash;
				}
			}
			this.infoSelected.addAll(this.infoCurrent);

			return adicionarInformacao();
		}
		return this.response;
	}

	/**
	 * Handles the answer to the general multiple-choice list.
	 */
	public String processaInfoGeralComposta(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		boolean selected = false;
		if (BiaStringUtil.regexTest("(?i)(.*)nenhum(.*)", spoken))
		{
			removeAll(this.infoCurrent);
			// A null query makes processaInfoGeral take every remaining ranked item instead of
			// only the close-score group.
			return processaInfoGeral(null, false);
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(list|tod.s)(.*)", spoken))
		{
			selected = true;
			this.infoSelected.addAll(this.infoCurrent);
		}
		ArrayList<Integer> index;
		// Out-of-range positions are skipped. A selection counts only if at least one position
		// fits infoCurrent.
		if (!(index = this.biaDashboard.getIndex(spoken)).isEmpty()) {
			for (Integer integer : index)
			{
				int pos = integer.intValue();
				if (this.infoCurrent.size() > pos)
				{
					selected = true;
					this.infoSelected.add(this.infoCurrent.get(pos));
				}
			}
		}
		if (selected)
		{
			String resourceId = null;
			// All picks must come from one dashboard. Mixing resourceids clears the picks and
			// repeats the list with a hint.
			for (Information info : this.infoSelected) {
				if (resourceId == null)
				{
					resourceId = info.getResourceid();
				}
				else if (!info.getResourceid().equals(resourceId))
				{
					this.infoSelected.clear();
					return "Escolha apenas uma. " + this.response;
				}
			}
			for (Dashboard dash : this.dashList) {
				if (dash.getResourceid().equals(this.infoSelected.get(0).getResourceid()))
				{
					this.dashSelected = dash;
					break;
				}
			}
			// infoCurrent is cleared once the picks are in infoSelected;
			// processaInfoSelecaoResposta rebuilds it from the dashboard if the user says no.
			this.infoCurrent.clear();
			return processaInfoSelecao();
		}
		return this.response;
	}

	/**
	 * Handles the dashboard choice offered when matches were weak or ambiguous.
	 */
	public String processaInfoGeralAgrupada(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)nenhum(.*)", spoken)) {
			return infoNaoEncontrada();
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(list|tod.s)(.*)", spoken)) {
			return processaInfoGeral(null, true);
		}
		ArrayList<Integer> index;
		if (!(index = this.biaDashboard.getIndex(spoken)).isEmpty()) {
			// Only a single number is accepted here; several numbers fall through and repeat the
			// question.
			if (index.size() == 1)
			{
				int pos = index.get(0).intValue();
				if (this.dashRank.size() > pos)
				{
					this.dashSelected = this.dashRank.get(pos);
					return processaInfoDash(true, null);
				}
			}
		}
		return this.response;
	}

	/**
	 * Discards the ranking so the next answer starts a new search with the extra words the user
	 * gives.
	 */
	public String infoNaoEncontrada()
			throws NoSuchMethodException, SecurityException
	{
		this.infoRank = null;
		this.method = getClass().getMethod("processaInfoNaoEncontrada", new Class[] { String.class });
		this.response = "Infelizmente não há resultados. Me dê mais informações para ajudar na busca";
		return "Infelizmente não há resultados. Me dê mais informações para ajudar na busca";
	}

	/**
	 * "não" moves on to offering a new analysis; any other text is used as a new search query.
	 */
	public String processaInfoNaoEncontrada(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken)) {
			return aprenderNova();
		}
		return processaInfoGeral(spoken, false);
	}

	/**
	 * Offers items from dashSelected. When first is true, only the leading close-score group is
	 * taken; otherwise every remaining item of that dashboard is. A non-null gadgets list skips
	 * the gadget question, and when not empty it keeps only items in those gadget positions.
	 */
	public String processaInfoDash(boolean first, ArrayList<Integer> gadgets)
			throws NoSuchMethodException, SecurityException
	{
		boolean difference = false;
		this.infoCurrent = new ArrayList();
		Information last = null;
		// infoList is sorted by score, so the drop test works the same way as in
		// processaInfoGeral, applied within one dashboard.
		for (Information info : this.infoList) {
			if (info.getResourceid().equals(this.dashSelected.getResourceid()))
			{
				if ((!difference) && (last != null) && (last.getScore() - info.getScore() > 10.0)) {
					difference = true;
				}
				if ((!difference) || (!first)) {
					this.infoCurrent.add(info);
				}
				last = info;
			}
		}
		// Nothing left in this dashboard: without confirmed items, fall back to the whole
		// remaining ranking; otherwise move on to the question wording.
		if (this.infoCurrent.isEmpty()) {
			if (this.infoChosen.isEmpty()) {
				return processaInfoGeral(null);
			}
			return qualPergunta();
		}
		// Must run before the gadget checks below, which read gadgetList.
		getGadgetList(this.dashSelected.getResourceid());
		// Example: 6 items spread over 3 gadgets with gadgets == null leads to the gadget
		// question. With only one gadget, the question is skipped and the items are listed.
		if ((this.infoCurrent.size() >= 5) && (gadgets == null) && (this.gadgetList.size() != 1))
		{
			this.method = getClass().getMethod("processaInfoDashAgrupada", new Class[] { String.class });
			this.response = ((this.infoChosen.isEmpty() ? "Encontrei informações n" : "Você pode adicionar informações d") + "os seguintes componentes do dashboard \"" + this.dashSelected.getTitle() + "\":\n");

			this.choice = Choice.multiple(this.response.replace("\n", ""));
			for (Gadget gadget : this.gadgetList)
			{
				this.response += "\n" + (this.gadgetList.indexOf(gadget) + 1) + "º - \"" + gadget.getTitle() + "\".";
				this.choice.addOption(gadget.getTitle(), String.valueOf(this.gadgetList.indexOf(gadget) + 1));
			}
			ArrayList<Object> options = new ArrayList();
			options.addAll(this.gadgetList);
			this.biaDashboard.indexOptions(options);
			this.response = (this.response + "\n\nEm quais deles estão as informações que você deseja" + (this.infoChosen.isEmpty() ? "" : " acrescentar") + "?");
		}
		else
		{
			if ((gadgets != null) && (gadgets.size() > 0)) {
				Iterator<Information> it = this.infoCurrent.iterator();
				while (it.hasNext())
				{
					boolean remove = true;
					Information info = it.next();
					for (Integer integer : gadgets)
					{
						int index = integer.intValue();
						if (info.getNugdg() == this.gadgetList.get(index).getNugdg()) {
							remove = false;
						}
					}
					if (remove) {
						it.remove();
					}
				}
			}
			if (this.infoCurrent.size() == 1)
			{
				this.method = getClass().getMethod("processaInfoDashSimples", new Class[] { String.class });
				// The wording switches to offering additions once infoChosen already holds items.
				this.response = ((this.infoChosen.isEmpty() ? "Encontrei" : "Você pode adicionar") + " a informação \"" + this.infoCurrent.get(0).getName() + "\", " + (this.infoChosen.isEmpty() ? "está correta?" : "deseja acrescentar?"));

				this.choice = Choice.confirmation(this.response);
			}
			else
			{
				this.method = getClass().getMethod("processaInfoDashComposta", new Class[] { String.class });
				this.response = ((this.infoChosen.isEmpty() ? "Encontrei algumas" : "Você pode adicionar essas") + " informações:\n");

				this.choice = Choice.multiple(this.response.replace("\n", ""));
				for (Information info : this.infoCurrent)
				{
					this.response += "\n" + (this.infoCurrent.indexOf(info) + 1) + "ª - \"" + info.getName() + "\".";
					this.choice.addOption(info.getName(), String.valueOf(this.infoCurrent.indexOf(info) + 1));
				}
				ArrayList<Object> options = new ArrayList();
				options.addAll(this.infoCurrent);
				this.biaDashboard.indexOptions(options);
				this.response = (this.response + "\n\nQuais delas você deseja" + (this.infoChosen.isEmpty() ? "" : " acrescentar") + "?");
			}
		}
		return this.response;
	}

	/**
	 * Handles the yes/no answer for a single item inside the selected dashboard.
	 */
	public String processaInfoDashSimples(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken))
		{
			removeAll(this.infoCurrent);
			return processaInfoDash(false, null);
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|desejo)(.*)", spoken))
		{
			this.infoSelected.addAll(this.infoCurrent);
			return adicionarInformacao();
		}
		return this.response;
	}

	/**
	 * Handles the multiple-choice list inside the selected dashboard. "nenhum" goes to the
	 * question wording once something is already chosen.
	 */
	public String processaInfoDashComposta(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)nenhum(.*)", spoken))
		{
			if (this.infoChosen.isEmpty())
			{
				removeAll(this.infoCurrent);
				return processaInfoDash(false, null);
			}
			return qualPergunta();
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(list|tod.s)(.*)", spoken))
		{
			this.infoSelected.addAll(this.infoCurrent);
			return processaInfoSelecao();
		}
		ArrayList<Integer> index;
		if (!(index = this.biaDashboard.getIndex(spoken)).isEmpty()) {
			boolean selected = false;
			for (Integer integer : index)
			{
				int pos = integer.intValue();
				if (this.infoCurrent.size() > pos)
				{
					selected = true;
					this.infoSelected.add(this.infoCurrent.get(pos));
				}
			}
			if (selected) {
				return processaInfoSelecao();
			}
		}
		return this.response;
	}

	/**
	 * Handles the gadget choice for a dashboard with many items.
	 */
	public String processaInfoDashAgrupada(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)nenhum(.*)", spoken))
		{
			if (this.infoChosen.isEmpty())
			{
				// Rejecting every gadget of a dashboard with nothing chosen removes that
				// dashboard's items from both lists. The general list that follows then comes only
				// from other dashboards.
				Iterator<Information> it = this.infoList.iterator();
				while (it.hasNext())
				{
					Information info = it.next();
					if (info.getResourceid().equals(this.dashSelected.getResourceid())) {
						it.remove();
					}
				}
				it = this.infoRank.iterator();
				while (it.hasNext())
				{
					Information info = it.next();
					if (info.getResourceid().equals(this.dashSelected.getResourceid())) {
						it.remove();
					}
				}
				return processaInfoGeral(null, false);
			}
			return qualPergunta();
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(list|tod.s)(.*)", spoken)) {
			// An empty gadget list means no filtering and no repeat of the gadget question.
			return processaInfoDash(false, new ArrayList());
		}
		ArrayList<Integer> index;
		// Only the first index is checked against gadgetList before the indices are passed on.
		if ((!(index = this.biaDashboard.getIndex(spoken)).isEmpty()) && (index.get(0).intValue() < this.gadgetList.size())) {
			return processaInfoDash(false, index);
		}
		return this.response;
	}

	/**
	 * Summarises infoSelected and asks for confirmation; processaInfoSelecaoResposta handles the
	 * answer.
	 */
	public String processaInfoSelecao()
			throws NoSuchMethodException, SecurityException
	{
		this.method = getClass().getMethod("processaInfoSelecaoResposta", new Class[] { String.class });
		this.response = "Eu entendi que a";
		if (this.infoSelected.size() > 1)
		{
			this.response = (this.response + "s informações que você deseja" + (this.infoChosen.isEmpty() ? "" : " acrescentar") + " são \"");
			for (Information info : this.infoSelected) {
				// Joins names with commas and " e " before the last. For A, B, C: index 0 adds ',
				// "', index 1 (size−2) adds ' e "', index 2 adds "." to give "A", "B" e "C".
				this.response += info.getName() + "\"" + (this.infoSelected.indexOf(info) == this.infoSelected.size() - 1 ? "." : this.infoSelected.indexOf(info) == this.infoSelected.size() - 2 ? " e \"" : ", \"");
			}
		}
		else
		{
			this.response = (this.response + " informação que você deseja" + (this.infoChosen.isEmpty() ? "" : " acrescentar") + " é \"" + this.infoSelected.get(0).getName() + "\".");
		}
		this.response += " Está correto?";

		this.choice = Choice.confirmation(this.response);
		return this.response;
	}

	/**
	 * "no" drops the picks and relists every remaining item of the dashboard (first = false).
	 */
	public String processaInfoSelecaoResposta(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken))
		{
			this.infoSelected.clear();
			return processaInfoDash(false, null);
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|está)(.*)", spoken)) {
			return adicionarInformacao();
		}
		return this.response;
	}

	/**
	 * Commits infoSelected: removing the items from infoRank and infoList first keeps them from
	 * being offered again, then they move to infoChosen. It offers more only while the selected
	 * dashboard still has items left, otherwise it asks for the question wording.
	 */
	public String adicionarInformacao()
			throws NoSuchMethodException, SecurityException
	{
		removeAll(this.infoSelected);

		this.infoChosen.addAll(this.infoSelected);
		this.infoSelected.clear();
		for (Information info : this.infoList) {
			if (info.getResourceid().equals(this.dashSelected.getResourceid()))
			{
				this.method = getClass().getMethod("processaAdicionarInformacao", new Class[] { String.class });
				this.response = "Deseja acrescentar outra informação?";
				this.choice = Choice.confirmation(this.response);
				return this.response;
			}
		}
		return qualPergunta();
	}

	/**
	 * Handles "add another item?". "sim" relists the dashboard's remaining items, and "não" moves
	 * on to the question wording.
	 */
	public String processaAdicionarInformacao(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken))
		{
			// A preset question from setOneQuestion is used as the wording without asking, then
			// cleared so it applies only once.
			if (getOneQuestion() == null) {
				return qualPergunta();
			}
			String qualPergunta = processaQualPergunta(getOneQuestion());
			this.oneQuestion = null;
			return qualPergunta;
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|desejo)(.*)", spoken)) {
			return processaInfoDash(false, null);
		}
		return "Responda \"sim\" ou \"não\". " + this.response;
	}

	/**
	 * Asks how the question should be phrased for the chosen items. infoChosen must hold at least
	 * one item, since the single-item branch reads index 0.
	 */
	public String qualPergunta()
			throws NoSuchMethodException, SecurityException
	{
		this.method = getClass().getMethod("processaQualPergunta", new Class[] { String.class });

		this.response = "Para obter a";
		if (this.infoChosen.size() > 1)
		{
			this.response += "s informações \"";
			for (Information info : this.infoChosen) {
				this.response += info.getName() + "\"" + (this.infoChosen.indexOf(info) == this.infoChosen.size() - 1 ? "" : this.infoChosen.indexOf(info) == this.infoChosen.size() - 2 ? " e \"" : ", \"");
			}
		}
		else
		{
			this.response += " informação \"" + this.infoChosen.get(0).getName() + "\"";
		}
		this.response += ", como você deseja fazer a pergunta?";
		return this.response;
	}

	/**
	 * Checks the wording against stored knowledge. With no match, it confirms infoChosen under the
	 * user's wording. If every chosen item is already stored, it confirms the stored answers.
	 * Otherwise it asks whether to replace or extend them. infoResting ends up as the set to be
	 * saved.
	 */
	public String processaQualPergunta(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		this.infoResting = new ArrayList();
		this.infoResting.addAll(this.infoChosen);

		// Query failures give an empty list, which is handled as no conflict.
		ArrayList<Information> conflicts = getConflicts(spoken.replace("?", ""));
		boolean replace = false;
		if (conflicts.isEmpty())
		{
			this.question = spoken.replace("?", "").trim();
			confirmarPergunta(this.infoChosen);
		}
		else
		{
			// The stored wording of the top conflict replaces the user's wording, so the save
			// targets that existing question.
			this.question = conflicts.get(0).getQuestion();
			for (Information info : this.infoChosen) {
				for (Information conflict : conflicts) {
					// An item counts as already stored when dashboard, gadget number and name all
					// match.
					if ((conflict.getResourceid().equals(info.getResourceid())) && (conflict.getNugdg() == info.getNugdg()) && (info.getName().equals(conflict.getName()))) {
						this.infoResting.remove(info);
					}
				}
			}
			// Every chosen item is already linked to the stored question, so the stored answers
			// are only confirmed.
			if (this.infoResting.isEmpty())
			{
				confirmarPergunta(conflicts);
			}
			else
			{
				this.method = getClass().getMethod("processaConflito", new Class[] { String.class });

				// Example: "QUANTO vendi" is shown as "Quanto vendi?". Only the first character is
				// upper-cased.
				this.response = ("Quando você me pergunta \"" + this.question.substring(0, 1).toUpperCase() + this.question.substring(1).toLowerCase() + "?\", eu já te retorno a");
				if (conflicts.size() > 1)
				{
					this.response += "s informações \"";
					for (Information conflict : conflicts)
					{
						this.response += conflict.getName() + "\"" + (conflicts.indexOf(conflict) == conflicts.size() - 1 ? "." : conflicts.indexOf(conflict) == conflicts.size() - 2 ? " e \"" : ", \"");
					}
				}
				else
				{
					this.response += " informação \"" + conflicts.get(0).getName() + "\".";
				}
				// Assigns and tests at once: when the top conflict belongs to another dashboard
				// than the new items, the reply asks to replace, and the stored answers are not
				// merged below.
				if (replace = !conflicts.get(0).getResourceid().equals(this.infoResting.get(0).getResourceid())) {
					this.response += " Deseja substituir pela";
				} else {
					this.response += " Deseja adicionar a";
				}
				if (this.infoResting.size() > 1)
				{
					this.response += "s informações \"";
					for (Information info : this.infoResting) {
						this.response += info.getName() + "\"" + (this.infoResting.indexOf(info) == this.infoResting.size() - 1 ? "?" : this.infoResting.indexOf(info) == this.infoResting.size() - 2 ? " e \"" : ", \"");
					}
				}
				else
				{
					this.response += " informação \"" + this.infoResting.get(0).getName() + "\"?";
				}
			}
		}
		// When not replacing, the stored answers join infoResting, so the save keeps them next to
		// the new items.
		if (!replace) {
			this.infoResting.addAll(conflicts);
		}
		// In the no-conflict and all-stored paths, response was just set by confirmarPergunta, so
		// this choice mirrors that prompt.
		this.choice = Choice.confirmation(this.response);
		return this.response;
	}

	/**
	 * "não" asks for a new wording; "sim" confirms the replace-or-add set built by
	 * processaQualPergunta.
	 */
	public String processaConflito(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken)) {
			return qualPergunta();
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret)(.*)", spoken)) {
			return confirmarPergunta(this.infoResting);
		}
		return this.response;
	}


	/**
	 * Builds the final confirmation for the given items under this.question. question must be
	 * non-empty for substring(0, 1).
	 */
	public String confirmarPergunta(ArrayList<Information> infoResting)
			throws NoSuchMethodException, SecurityException
	{
		this.method = getClass().getMethod("processaConfirmarPergunta", new Class[] { String.class });

		this.response = "Então eu vou responder com a";
		if (infoResting.size() > 1)
		{
			this.response += "s informações \"";
			for (Information info : infoResting) {
				this.response += info.getName() + "\"" + (infoResting.indexOf(info) == infoResting.size() - 1 ? "" : infoResting.indexOf(info) == infoResting.size() - 2 ? " e \"" : ", \"");
			}
		}
		else
		{
			this.response += " informação \"" + infoResting.get(0).getName() + "\"";
		}
		this.response += " quando você perguntar \"" + this.question.substring(0, 1).toUpperCase() + this.question.substring(1).toLowerCase() + "?\". Está correto?";

		this.choice = Choice.confirmation(this.response);
		return this.response;
	}

	/**
	 * On "sim", packs question, resourceid (from the first item) and every item's codgbi, nudsb,
	 * nugdg and name into JSON and saves it. The dialog then ends even if nothing was saved. "não"
	 * goes back to the wording prompt.
	 */
	public String processaConfirmarPergunta(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken)) {
			return "Ok. " + qualPergunta();
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|está)(.*)", spoken))
		{
			// The save and the engine's questions-updated flag are skipped when infoResting is
			// empty.
			if (!this.infoResting.isEmpty())
			{
				JsonObject item = new JsonObject();
				item.addProperty("question", this.question);
				item.addProperty("resourceid", this.infoResting.get(0).getResourceid());
				JsonArray infos = new JsonArray();
				for (Information info : this.infoResting)
				{
					JsonObject obj = new JsonObject();
					obj.addProperty("codgbi", Integer.valueOf(info.getCodgbi()));
					obj.addProperty("nudsb", Integer.valueOf(info.getNudsb()));
					obj.addProperty("nugdg", Integer.valueOf(info.getNugdg()));
					obj.addProperty("name", info.getName());
					infos.add(obj);
				}
				item.add("informations", infos);
				increaseKnowledge(item);
				this.biaDashboard.setQuestionsUpdated(true);
			}
			this.terminate = true;
			return "A análise foi definida com sucesso.";
		}
		return this.response;
	}


	/**
	 * Clears the ranking so that a yes, or any other text, starts a fresh search.
	 */
	public String aprenderNova()
			throws NoSuchMethodException, SecurityException
	{
		this.method = getClass().getMethod("processaAprenderNova", new Class[] { String.class });

		this.infoRank = null;
		this.response = "Deseja que eu aprenda outra análise?";
		return "Deseja que eu aprenda outra análise?";
	}

	/**
	 * Text that is neither yes nor no is taken as a search query directly.
	 */
	public String processaAprenderNova(String spoken)
			throws NoSuchMethodException, SecurityException
	{
		if (BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)", spoken)) {
			return terminarAprendizado();
		}
		if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret)(.*)", spoken)) {
			return qualInfo();
		}
		return processaInfoGeral(spoken);
	}

	/**
	 * process reports true for this result however terminate is read.
	 */
	public String terminarAprendizado()
	{
		this.terminate = true;
		return "Ok, saí do modo de aprendizado";
	}

	/**
	 * Builds infoRank from the search and rebuilds dashList and infoList from the engine's full
	 * information tree. On an IOException, the ranking stays empty and the tree is still rebuilt.
	 */
	private void getInfoRank(String spoken)
	{
		this.infoRank = new ArrayList<>();
		try
		{
			// Results are limited by the resource filter of the engine's current context.
			this.infoRank.addAll(BiaDashboardEngine.getInformationFinder().queryDocuments(spoken, BiaDashboardEngine.getFiltroResourceID(this.biaDashboard.getContext())));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.dashList = new ArrayList<>();
		this.infoList = new ArrayList<>();

		// Each parsed item gets the dashboard number, gadget number and resourceid of its parents,
		// since later matching depends on these.
		for (JsonElement dashElem : BiaDashboardEngine.getInformationArray())
		{
			Dashboard dash = Dashboard.fromJson(dashElem.getAsJsonObject());
			for (JsonElement gadgetElem : dashElem.getAsJsonObject().get("gadgets").getAsJsonArray())
			{
				Gadget gadget = Gadget.fromJson(gadgetElem.getAsJsonObject());
				for (JsonElement infoElem : gadgetElem.getAsJsonObject().get("informations").getAsJsonArray())
				{
					Information info = Information.fromJson(infoElem.getAsJsonObject());
					info.setNudsb(dash.getNudsb());
					info.setNugdg(gadget.getNugdg());
					info.setResourceid(dash.getResourceid());
					this.infoList.add(info);
					// When a ranked result has the same dashboard, gadget and name, that ranked
					// object replaces the parsed one in infoList and in the gadget. Scores then
					// carry over, and removeAll and contains act on the same objects the user saw.
					for (Information item : this.infoRank) {
						if ((item.getResourceid().equals(dash.getResourceid())) && (item.getNugdg() == gadget.getNugdg()) && (item.getName().equals(info.getName())))
						{
							this.infoList.set(this.infoList.indexOf(info), item);
							info = item;
						}
					}
					gadget.getInformationList().add(info);
				}
				dash.getGadgetList().add(gadget);
			}
			this.dashList.add(dash);
		}
		// Same integer-part descending order as the other sorts, so ties below one point keep
		// their tree order.
		Collections.sort(this.infoList, new Comparator<Information>() {
			@Override
			public int compare(Information p1, Information p2) {
				return (int) p2.getScore() - (int) p1.getScore();
			}
		});
	}

	/**
	 * Groups the ranked items by dashboard resourceid into fresh Dashboard objects. Each holds the
	 * gadgets that contain matches, with those items attached.
	 */
	private void getDashRank(ArrayList<Information> infoRank)
	{
		Map<String, Dashboard> dashMap = new HashMap<>();

		Set<Integer> gadgetSet = new HashSet<>();
		for (Information info : infoRank) {
			for (JsonElement dashElem : BiaDashboardEngine.getInformationArray())
			{
				JsonObject dash = dashElem.getAsJsonObject();
				if (dash.get("resourceid").getAsString().equals(info.getResourceid())) {
					if (!dashMap.containsKey(info.getResourceid())) {
						dashMap.put(info.getResourceid(), Dashboard.fromJson(dash));
					}
					for (JsonElement gadgetElem : dash.get("gadgets").getAsJsonArray()) {
						if (gadgetElem.getAsJsonObject().get("nugdg").getAsInt() == info.getNugdg())
						{
							// A gadget number is added once per call, checked across all
							// dashboards; repeated items reuse the gadget already added.
							if (!gadgetSet.contains(Integer.valueOf(info.getNugdg())))
							{
								gadgetSet.add(Integer.valueOf(info.getNugdg()));
								dashMap.get(info.getResourceid()).getGadgetList().add(Gadget.fromJson(gadgetElem.getAsJsonObject()));
							}
							for (Gadget item : dashMap.get(info.getResourceid()).getGadgetList()) {
								if (item.getNugdg() == info.getNugdg()) {
									item.getInformationList().add(info);
								}
							}
						}
					}
				}
			}
		}
		// dashRank follows HashMap iteration order, so callers sort it before numbering options.
		this.dashRank = new ArrayList<>();
		for (Map.Entry<String, Dashboard> entry : dashMap.entrySet()) {
			this.dashRank.add(entry.getValue());
		}
	}

	/**
	 * Lists the gadgets of the given dashboard that still hold offerable items, best first.
	 */
	private void getGadgetList(String resourceid)
	{
		this.gadgetList = new ArrayList<>();
		for (Dashboard dash : this.dashList) {
			if (dash.getResourceid().equals(resourceid))
			{
				this.gadgetList.addAll(dash.getGadgetList());
				Iterator<Gadget> gt = this.gadgetList.iterator();
				while (gt.hasNext())
				{
					Gadget gadget = gt.next();
					Iterator<Information> it = gadget.getInformationList().iterator();
					while (it.hasNext())
					{
						Information info = it.next();
						// Items no longer in infoList (rejected or already chosen) are pruned from
						// each gadget, and gadgets left empty are dropped.
						if (!this.infoList.contains(info)) {
							it.remove();
						}
					}
					if (gadget.getInformationList().isEmpty()) {
						gt.remove();
					}
				}
			}
		}
		Collections.sort(this.gadgetList,  new Comparator<Gadget>() {
			@Override
			public int compare(Gadget p1, Gadget p2) {
				return (int) p2.getScore() - (int) p1.getScore();
			}
		});
	}

	/**
	 * Removal uses equals on both lists, which works because getInfoRank made them share the same
	 * ranked objects.
	 */
	private void removeAll(ArrayList<Information> infoCurrent)
	{
		this.infoRank.removeAll(infoCurrent);
		this.infoList.removeAll(infoCurrent);
	}

	/**
	 * Looks up stored questions similar to the wording, passing 1000, the context's resource
	 * filter and the user code. A single trailing "?" is stripped.
	 */
	private ArrayList<Information> getConflicts(String spoken)
	{
		ArrayList<Information> conflicts = new ArrayList<>();
		try
		{
			conflicts.addAll(BiaDashboardEngine.getKnowledgeFinder().queryDocuments(spoken.endsWith("?") ? spoken.substring(0, spoken.length() - 1) : spoken, 1000, BiaDashboardEngine.getFiltroResourceID(this.biaDashboard.getContext()), this.biaDashboard.getCodUsu()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return conflicts;
	}

	/**
	 * Saves a question and its items in one Jape session. Any stored entry with exactly the same
	 * question text (case-sensitive) has its links deleted, and its record is updated if it still
	 * exists or created otherwise. One link row per item is then inserted. Failures are printed,
	 * and the session is closed in every case.
	 */
	public void increaseKnowledge(JsonObject item)
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			Integer replace = null;

			JapeWrapper gadgetBiaVinculoDAO = JapeFactory.dao("GadgetBiaVinculo");
			// If several stored entries share the text, links of all of them are deleted but only
			// the last codgbc is reused.
			for (JsonElement elem : BiaDashboardEngine.getKnowledgeArray())
			{
				JsonObject obj = elem.getAsJsonObject();
				if (item.get("question").getAsString().equals(obj.get("question").getAsString()))
				{
					replace = Integer.valueOf(obj.get("codgbc").getAsInt());
					for (JsonElement infoElem : obj.get("informations").getAsJsonArray())
					{
						JsonObject info = infoElem.getAsJsonObject();

						gadgetBiaVinculoDAO.delete(new Object[] {Integer.valueOf(obj.get("codgbc").getAsInt()), Integer.valueOf(info.get("codgbi").getAsInt()) });
					}
				}
			}
			JapeWrapper gadgetBiaConhecimentoDAO = JapeFactory.dao("GadgetBiaConhecimento");
			// A stored entry whose record no longer exists is treated as new, so a record is
			// created rather than updated.
			if ((replace != null) &&
					(gadgetBiaConhecimentoDAO.findByPK(new Object[] {replace }) == null)) {
				replace = null;
			}
			if (replace == null)
			{
				// The dashboard number comes from the first item; the generated CODGBC is read
				// back for the link rows.
				DynamicVO save = ((FluidCreateVO)((FluidCreateVO)((FluidCreateVO)((FluidCreateVO)gadgetBiaConhecimentoDAO.create().set("RESOURCEID", item.get("resourceid").getAsString())).set("PERGUNTA", item.get("question").getAsString())).set("CODUSU", new BigDecimal(this.biaDashboard.getCodUsu()))).set("NUDSB", item.get("informations").getAsJsonArray().get(0).getAsJsonObject().get("nudsb").getAsBigDecimal())).save();

				replace = Integer.valueOf(save.asBigDecimal("CODGBC").intValue());
			}
			else
			{
				((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)gadgetBiaConhecimentoDAO.prepareToUpdateByPK(new Object[] {new BigDecimal(replace.intValue()) })
						.set("RESOURCEID", item.get("resourceid").getAsString()))
						.set("PERGUNTA", item.get("question").getAsString()))
						.set("CODUSU", this.biaDashboard.getCodUsu()))
						.set("NUDSB", Integer.valueOf(item.get("informations").getAsJsonArray().get(0).getAsJsonObject().get("nudsb").getAsInt())))
						.update();
			}
			// Links are inserted after the record exists, since each row needs its CODGBC.
			for (JsonElement elem : item.get("informations").getAsJsonArray())
			{
				JsonObject obj = elem.getAsJsonObject();
				((FluidCreateVO)((FluidCreateVO)gadgetBiaVinculoDAO.create().set("CODGBC", new BigDecimal(replace.intValue())))
						.set("CODGBI", obj.get("codgbi").getAsBigDecimal())).save();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a failure, so the session opened above is always released.
			JapeSession.close(hnd);
		}
	}

	public String getOneQuestion()
	{
		return this.oneQuestion;
	}

	/**
	 * Presets the wording that processaAdicionarInformacao uses instead of asking qualPergunta.
	 */
	public void setOneQuestion(String question)
	{
		this.oneQuestion = question;
	}

	/**
	 * Changes processaInfoGeralSimples so that a "não" ends the dialog.
	 */
	public void setNotEntered()
	{
		this.notEntered = true;
	}

	/**
	 * process dereferences biaDashboard first, so this instance can't be driven after this call.
	 */
	public void clearReference()
	{
		this.biaDashboard = null;
	}

	public Choice getChoice()
	{
		return this.choice;
	}

	/**
	 * Also called at the start of each process call, so a choice is visible only for the prompt
	 * that built it.
	 */
	public void cleanChoice()
	{
		this.choice = null;
	}
}

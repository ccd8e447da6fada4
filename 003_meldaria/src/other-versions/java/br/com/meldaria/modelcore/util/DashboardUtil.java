/*
 * Counts dashboard gadgets that use analysis licenses and compares the total with the license
 * quantity returned by SASComm. The count reads each CONFIG from TSIGDG. It skips short, signed or
 * undecryptable configs, decrypts the rest, and adds up per-level gadget counts. The gadget being
 * saved is counted from its VO instead. The total and the time of the run are kept in the
 * singleton's fields, which isLicencaDashboardJivaOK, getQtdGdgsUtilizados, shouldExecute and
 * executouContagem read later. Validation runs only when ApplicationProfileManager reports
 * isJivaW.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DashboardUtil {

	private static DashboardUtil singleton;

	/**
	 * Matching uses String.contains on this whole text, so an element name counts whenever it
	 * appears anywhere in it: "chart", "grid" and also "map" match.
	 */
	private static final String LISTA_GADGETS_CONTAM_LICENCA = "tree-map|chart|grid|pivot-table|geochart|geomap|html5component";

	private int qtdGdgsUtilizados;
	private Date ultimaExecucaoContagem;
	
	public static final long MILLIS_PER_HOUR = 3600000; 
	
	private DashboardUtil() {

	}

	public static DashboardUtil getInstance() {
		if (singleton == null) {
			singleton = new DashboardUtil();
		}
		return singleton;
	}

	public void validarLicencaDashboardJiva() throws Exception {
		// With no VO, the loop only counts stored gadgets, and no license limit is enforced.
		validarLicencaDashboardJiva(null);
	}

	public void validarLicencaDashboardJiva(DynamicVO vo) throws Exception {
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			verificaLicencaDashboardJiva(vo, false);
		}
	}

	public void validarLicencaDashboardJiva(DynamicVO vo, boolean isDelete) throws Exception {
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			verificaLicencaDashboardJiva(vo, isDelete);
		}
	}

	private void verificaLicencaDashboardJiva(DynamicVO vo, boolean isDelete) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		int qtdGdgs = 0;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql queGdgs = new NativeSql(jdbc);

			queGdgs.appendSql("SELECT CONFIG FROM TSIGDG ");

			// o próprio gadget, se já gravado, é contado a partir da VO e não do banco
			if(vo != null && vo.getProperty("NUGDG") != null) {
				// The stored row of the gadget being saved is excluded so its current VO content
				// can be counted instead; on delete it is not added back, so it drops out of the
				// total.
				queGdgs.appendSql(" WHERE NUGDG <> :NUGDG ");
				queGdgs.setNamedParameter("NUGDG", vo.asBigDecimal("NUGDG"));
			}

			rset = queGdgs.executeQuery();

			while (rset.next()) {

				Clob xmlClob = rset.getClob("CONFIG");
								
				if(xmlClob == null) {
					continue;
				}

				// Clob positions start at 1, so this reads the whole value.
				String config = xmlClob.getSubString(1, (int) xmlClob.length());

				if (config.length() < 13) {
					continue;
				}

				if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
					continue;
				}

				config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());

				if (config == null) {
					continue;
				}

				qtdGdgs += countLicencasGdg(config);
			}

			// The limit is checked only here, for a VO with CONFIG on a non-delete call. Deletes
			// and calls without a VO only refresh the count.
			if (vo != null && (((vo.asClob("CONFIG") != null) && (!isDelete)))) {
				qtdGdgs += countLicencasGdg(new String((vo.asClob("CONFIG"))));

				//Verifica se já está ultrapassando a quantidade de licenças de análises permitidas para dashboards de BI
				Integer quantidadeAnalisesParaDashboards = SASComm.getLicensesByResource(Integer.valueOf("20495"));
				// A null license quantity is rejected just like an exceeded one.
				if (quantidadeAnalisesParaDashboards == null || qtdGdgs > quantidadeAnalisesParaDashboards.intValue()) {
					throw new java.lang.Exception("A quantidade de licenças disponíveis em sua base não é suficiente para edição desse componente de BI. Por favor, entre em contato com o seu Gerente de Contas para obter mais análises.");
				}
			}

			// These fields change only when no exception was thrown, so a rejected save leaves the
			// previous count and timestamp in place.
			qtdGdgsUtilizados = qtdGdgs;
			ultimaExecucaoContagem = new Date();

		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Applies the same skip rules as the query loop to a single VO and returns 0 when any of them
	 * applies.
	 */
	public BigDecimal countLicencasGdg(DynamicVO gadget) throws Exception {
		
		if(gadget.asClob("CONFIG")==null){
			return BigDecimal.ZERO;
		}
		
		String config = new String(gadget.asClob("CONFIG"));

		if (config.length() < 13) {
			return BigDecimal.ZERO;
		}

		if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
			return BigDecimal.ZERO;
		}

		config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());

		if (config == null) {
			return BigDecimal.ZERO;
		}

		return new BigDecimal(countLicencasGdg(config));
	}

	private int countLicencasGdg(String config) {

		int countGadgets = 0;

		try {
			// Container wrappers are stripped so gadgets inside them become direct children of
			// their level: <level><container><chart/></container></level> becomes
			// <level><chart/></level>.
			config = config.replaceAll("<\\s*container.*?>|</\\s*container>", "");

			Element resolvedElem = XMLUtils.buildDocumentFromString(config).detachRootElement();
			XMLUtils.cleanElement(resolvedElem);

			List<Element> levels = resolvedElem.getChildren("level");
			for (Element level : levels) {
				countGadgets += countLicencasGadgetLevel(level);
			}
			return countGadgets;

		} catch(Exception e) {}

		return countGadgets;
	}

	@SuppressWarnings("unchecked")
	private int countLicencasGadgetLevel(Element levelElement) {

		int countGadgetsLevel = 0;

		List<Element> gadgets = levelElement.getChildren();

		// A level with one or more SIMPLE-VALUE elements and no licensed gadget counts as exactly
		// 1. With two SIMPLE-VALUEs and one chart, only the chart is counted, giving 1.
		if (countGadgetSimpleValue(gadgets)) {
			return 1;
		}

		for (Element gadget : gadgets) {
			if (countGadget(gadget)) {
				countGadgetsLevel++;
			}
		}

		return countGadgetsLevel;
	}

	private boolean countGadgetSimpleValue(List<Element> gadgetsLevel) {
		int qtdSimpleValueNoLevel = 0;

		for (Element gadget : gadgetsLevel) {
			// This name test ignores case, while the license list match is case-sensitive.
			if ("SIMPLE-VALUE".equalsIgnoreCase(gadget.getName())) {
				qtdSimpleValueNoLevel++;
			} else if (LISTA_GADGETS_CONTAM_LICENCA.contains(gadget.getName())) {
				return false;
			}
		}

		if (qtdSimpleValueNoLevel > 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean countGadget(Element element) {
		String name = element.getName();

		return (LISTA_GADGETS_CONTAM_LICENCA.contains(name));
	}

	public boolean isLicencaDashboardJivaOK() {

		//Verifica se não está ultrapassando a quantidade de licenças de análises permitidas para dashboards de BI
		Integer quantidadeAnalisesParaDashboards = SASComm.getLicensesByResource(Integer.valueOf("20495"));
		// Uses the count cached by the last verification, which is 0 before any run, so only a
		// null license quantity fails then.
		if (quantidadeAnalisesParaDashboards == null || qtdGdgsUtilizados > quantidadeAnalisesParaDashboards.intValue()) {
			return false;
		} else {
			return true;
		}
	}
	
	public Integer getQtdGdgsUtilizados(){
		return qtdGdgsUtilizados;
	}

	public boolean shouldExecute() {

		if (!ApplicationProfileManager.getInstance().isJivaW()) {
			return false;
		}
		
		// Never counted yet, or the last count is more than 3,600,000 ms old, means a recount is
		// due.
		if(ultimaExecucaoContagem==null) {
			return true;
		}

		long differenceInMillis = new Date().getTime() - ultimaExecucaoContagem.getTime();
		
		if(differenceInMillis > MILLIS_PER_HOUR) {
			return true;
		}
		
		return false;
	}
	
	public boolean executouContagem() {
		if(ultimaExecucaoContagem!=null) {
			return true;			
		}
		
		return false;
	}
	
}

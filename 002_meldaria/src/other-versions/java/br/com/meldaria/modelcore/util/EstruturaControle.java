/*
 * Indexes the control tree of one screen, starting from its main control, into lookup maps keyed
 * by control number. The constructor checks that the root is a screen control, then runs
 * processaControle, which classifies each control and recurses depth-first into its children.
 * Instance flags record whether the walk is inside a filter, context, grid-mode or detail-filter
 * panel. parentPanel and currentPanelOrder carry layout context, so how a control is classified
 * depends on the panels above it. The getters return the maps built during construction.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EstruturaControle implements Serializable {
	/**
	 * Order of the child link most recently followed; it is still null while the root itself is
	 * processed.
	 */
	private BigDecimal currentPanelOrder;
	private ControleTelaVO controlePrincipal;
	private ControleTelaVO parentPanel;
	private InstanciaVO instRootVO;
	private Map camposPorInstancia;
	private Map conditionalControls;
	private Map containerControls;
	private Map contextControls;
	private Map controles;
	private Map controlsByName;
	private Map detailFilterControls;
	private Map filterControls;
	private Map gridModeControls;
	private Map instancias;
	private Map layoutInfo;
	private Map scriptedDatabindControls;
	private TelaVO telaVO;
	private boolean insideContextPanel;
	private boolean insideDetailFilterPanel;
	private boolean insideFilterPanel;
	private boolean insideGridModePanel;

	/**
	 * Container types joined by hyphens. Matching is by substring, so any type whose text appears
	 * in this string counts as a container.
	 */
	private static String CONTAINERS = "AB-CA-DS-FB-MN-PG-TV-PL-FS";

	public EstruturaControle(ControleTelaVO vo) {
		EntityVO subVO = vo.getSubControle();

		// Only a control whose sub-control is a TelaVO can start the walk; anything else is
		// registered with SKError and thrown.
		if ((subVO == null) || (!(subVO instanceof TelaVO))) {
			throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03724",
					new IllegalStateException("Controle " + vo.getNumero() + " n\u00E3o parece ser um controle principal de tela.")));
		}

		this.telaVO = (TelaVO) subVO;

		this.instRootVO = this.telaVO.getInstancia();
		this.controlePrincipal = vo;

		this.camposPorInstancia = new HashMap();
		this.instancias = new HashMap();
		this.controles = new HashMap();
		this.filterControls = new HashMap();
		this.layoutInfo = new HashMap();
		this.contextControls = new HashMap();
		this.conditionalControls = new HashMap();
		this.containerControls = new HashMap();
		this.gridModeControls = new HashMap();
		this.scriptedDatabindControls = new HashMap();

		this.controlsByName = new HashMap();
		this.detailFilterControls = new HashMap();
		// All maps must exist before this call, since processaControle fills them.
		processaControle(vo);
	}

	public Map getCamposPorInstancia() {
		return this.camposPorInstancia;
	}

	public Map getConditionalControls() {
		return this.conditionalControls;
	}

	public ControleTelaVO getContainer(BigDecimal idControle) {
		return (ControleTelaVO) this.containerControls.get(idControle);
	}

	public Map getContextControls() {
		return this.contextControls;
	}

	public ControleTelaVO getControlePrincipal() {
		return this.controlePrincipal;
	}

	public Map getControles() {
		return this.controles;
	}

	public Map getControlsByName() {
		return this.controlsByName;
	}

	public Map getDetailFilterControls() {
		return this.detailFilterControls;
	}

	public Map getFilterControls() {
		return this.filterControls;
	}

	public Map getGridModeControls() {
		return this.gridModeControls;
	}

	public InstanciaVO getInstRootVO() {
		return this.instRootVO;
	}

	public Map getInstancias() {
		return this.instancias;
	}

	public LayoutInfo getLayoutInfo(BigDecimal idControle) {
		return (LayoutInfo) this.layoutInfo.get(idControle);
	}

	public Map getScriptedDatabindControls() {
		return this.scriptedDatabindControls;
	}

	public TelaVO getTelaVO() {
		return this.telaVO;
	}

	private boolean isContainer(String type) {
		return CONTAINERS.indexOf(type) >= 0;
	}

	private void processaControle(ControleTelaVO vo) {
		boolean filterPanel = false;
		boolean contextPanel = false;
		boolean gridModePanel = false;
		boolean detailFilterPanel = false;

		// Names are not unique keys here: a later control with the same name replaces the earlier
		// one.
		if (vo.getNome() != null) {
			this.controlsByName.put(vo.getNome(), vo);
		}

		// PL, FS and DS controls, matched by substring, become the parent panel recorded in the
		// layout info of the controls that follow. Their properties can also switch on the panel
		// flags.
		if ("PL-FS-DS".indexOf(vo.getTipo()) > -1) {
			this.parentPanel = vo;
			PropriedadeControleVO propFilterPanelVo = vo.getPropriedades("filterPanel");
			PropriedadeControleVO propContextPanelVo = vo.getPropriedades("contextPanel");

			PropriedadeControleVO propGridModePanelVo = vo.getPropriedades("gridModePanel");

			PropriedadeControleVO propDetailFilterPanelVo = vo.getPropriedades("filterPanelDetail");

			// filterPanel and contextPanel need the value true, while gridModePanel and
			// filterPanelDetail count as soon as the property exists, whatever its value.
			if (propFilterPanelVo != null && propFilterPanelVo.getValor().equalsIgnoreCase("true")) {
				this.insideFilterPanel = true;
				filterPanel = true;
			}

			if (propContextPanelVo != null && propContextPanelVo.getValor().equalsIgnoreCase("true")) {
				this.insideContextPanel = true;
				contextPanel = true;
			}

			if (propGridModePanelVo != null) {
				this.insideGridModePanel = true;
				gridModePanel = true;
			}

			if (propDetailFilterPanelVo != null) {
				detailFilterPanel = true;
				this.insideDetailFilterPanel = true;
			}

		}

		// Containers go only to containerControls, but their children are still walked below.
		if (!(isContainer(vo.getTipo()))) {

			boolean ehCampoTela = "CP".equals(vo.getTipo());

			// Controls inside a grid-mode panel still count as common; only context, filter and
			// detail-filter panels keep a control out of controles.
			boolean commonComponent = !this.insideContextPanel && !this.insideFilterPanel && !this.insideDetailFilterPanel;

			if (commonComponent) {

				this.controles.put(vo.getNumero(), vo);
				if (ehCampoTela) {

					CampoTelaVO campoTelaVO = (CampoTelaVO) vo.getSubControle();

					// A CP bound to a field is grouped under its instance number, and that
					// instance is recorded once per number.
					if (campoTelaVO.getCampo() != null) {

						InstanciaVO instVO = campoTelaVO.getInstancia();
						Collection campos = (Collection) this.camposPorInstancia.get(instVO.getNumero());
						if (campos == null) {
							campos = new ArrayList();
							this.camposPorInstancia.put(instVO.getNumero(), campos);
						}
						campos.add(campoTelaVO);

						this.instancias.put(instVO.getNumero(), instVO);

					} else {
						// A CP without a field must declare a non-empty dataType that FieldType
						// recognizes, or construction fails with a registered error.
						PropriedadeControleVO propDataTypeVO = vo.getPropriedades("dataType");
						if ((propDataTypeVO == null) || (StringUtils.getEmptyAsNull(propDataTypeVO.getValor()) == null)) {
							throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03725", new IllegalStateException(
									"Controle do tipo Campo (CP) sem informa\u00E7\u00F5es de tipo de dado: " + vo.getNumero())));
						}

						if (FieldType.getType(propDataTypeVO.getValor()) == null) {
							throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03726", new IllegalArgumentException(
									"Controle do tipo Campo (CP) com tipo de dado desconhecido (" + propDataTypeVO.getValor() + "): "
											+ vo.getNumero())));
						}

						PropriedadeControleVO propDatabindExpressionVO = vo.getPropriedades("dataBindExpression");
						if (propDatabindExpressionVO != null) {
							this.scriptedDatabindControls.put(vo.getNumero(), vo);
						}

					}

				}
			}

			if (this.insideDetailFilterPanel) {
				this.detailFilterControls.put(vo.getNumero(), vo);
			}

			if (this.insideGridModePanel) {
				this.gridModeControls.put(vo.getNumero(), vo);
			}

			if (this.insideFilterPanel) {
				this.filterControls.put(vo.getNumero(), vo);
			}

			// enabledExpression is only checked outside context panels, so a context control never
			// lands in conditionalControls.
			if (this.insideContextPanel) {
				this.contextControls.put(vo.getNumero(), vo);
			} else {
				PropriedadeControleVO propEnableExpVO = vo.getPropriedades("enabledExpression");
				if (propEnableExpVO != null) {
					this.conditionalControls.put(vo.getNumero(), vo);
				}
			}

			// For example, a control reached through a child link with order 3, after panel P was
			// entered, gets LayoutInfo(P, 3).
			this.layoutInfo.put(vo.getNumero(), new LayoutInfo(this.parentPanel, this.currentPanelOrder));
		} else {
			this.containerControls.put(vo.getNumero(), vo);
		}

		Collection filhos = vo.getFilhos();
		Iterator iterator = filhos.iterator();
		while (iterator.hasNext()) {
			ControleFilhoVO filhoVO = (ControleFilhoVO) iterator.next();
			// The order is set just before descending, so each child's LayoutInfo takes the order
			// of the link that led to it.
			this.currentPanelOrder = filhoVO.getOrdem();
			processaControle(filhoVO.getControle());
		}

		// A flag is cleared only by the control that set it, after all its descendants are
		// processed, so it stays on across that panel's subtree.
		if (filterPanel) {
			this.insideFilterPanel = false;
		}

		if (contextPanel) {
			this.insideContextPanel = false;
		}

		if (gridModePanel) {
			this.insideGridModePanel = false;
		}

		if (detailFilterPanel) {
			this.insideDetailFilterPanel = false;
		}
	}

	/**
	 * Layout position of a non-container control: the panel most recently entered before it, and
	 * the order of its child link.
	 */
	public static class LayoutInfo implements Serializable {
		private BigDecimal order;
		private ControleTelaVO parentPanel;

		public LayoutInfo(ControleTelaVO parentPanel, BigDecimal order) {
			this.parentPanel = parentPanel;
			this.order = order;
		}

		public BigDecimal getOrder() {
			return this.order;
		}

		public ControleTelaVO getParentPanel() {
			return this.parentPanel;
		}
	}
}

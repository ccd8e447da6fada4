package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe que cria uma estrutura temporária com alguns dados estruturais sobre um controle-raiz e seus controles descendentes.
 *
 * A classe percorre recursivamente a árvore de controles e separa os controles nas categorias que implementa
 * (filtro, contexto, modo grade, containers, condicionais etc.).
 *
 * Esta classe contém apenas a estrutura pura do formulário.
 *
 */
public class EstruturaControle implements Serializable {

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
	 * A type counts as a container when its code occurs anywhere in this dash-separated string.
	 */
	private static String CONTAINERS = "AB-CA-DS-FB-MN-PG-TV-PL-FS";

	/**
	 * Construtor. Recebe um controle-raíz.
	 * Após processar os controles-filhos, ele pode ser descartado, pois os dados estruturais ficam armazenados nos atributos desta classe.
	 * 
	 * @param vo
	 */
	public EstruturaControle(ControleTelaVO vo) {
		// The root must have a TelaVO as its subcontrol. Any other root fails before any map is
		// created.
		EntityVO subVO = vo.getSubControle();
		if (subVO != null && subVO instanceof TelaVO) {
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

			processaControle(vo);
		} else {
			throw new IllegalStateException("Controle " + vo.getNumero() + " não parece ser um controle principal de tela.");
		}
	}

	/**
	 * Campos de tela agrupados pelo número da instância.
	 * @return
	 */
	public Map getCamposPorInstancia() {
		return this.camposPorInstancia;
	}

	/**
	 * Controles condicionais, ou seja, os que contém a propriedade 'enabledExpression'.
	 * @return
	 */
	public Map getConditionalControls() {
		return this.conditionalControls;
	}

	/**
	 * Retorna o controle container com o ID informado.
	 * @param idControle
	 * @return
	 */
	public ControleTelaVO getContainer(BigDecimal idControle) {
		return (ControleTelaVO)this.containerControls.get(idControle);
	}

	/**
	 * Controles contidos em painéis de contexto.
	 * @return
	 */
	public Map getContextControls() {
		return this.contextControls;
	}

	/**
	 * Controle-raiz, deve ser equivalente ao objeto ControleTela passado no construtor
	 * @return
	 */
	public ControleTelaVO getControlePrincipal() {
		return this.controlePrincipal;
	}

	/**
	 * Controles que não são containers e não estão em painéis de contexto, de filtro ou de busca detalhada.
	 * @return
	 */
	public Map getControles() {
		return this.controles;
	}

	/**
	 * Retorna os nomes dos controles, quando há.
	 * @return
	 */
	public Map getControlsByName() {
		return this.controlsByName;
	}

	/**
	 * Retorna controles dentro do painel de busca detalhada.
	 * @return
	 */
	public Map getDetailFilterControls() {
		return this.detailFilterControls;
	}

	/**
	 * Retorna controles dentro de painéis de filtro
	 * @return
	 */
	public Map getFilterControls() {
		return this.filterControls;
	}

	/**
	 * Retorna controles dentro do painel de modo grade.
	 * @return
	 */
	public Map getGridModeControls() {
		return this.gridModeControls;
	}

	/**
	 * Retorna a instância-raiz.
	 * @return
	 */
	public InstanciaVO getInstRootVO() {
		return this.instRootVO;
	}

	/**
	 * Instâncias dos campos de tela, indexadas pelo número da instância.
	 * @return
	 */
	public Map getInstancias() {
		return this.instancias;
	}

	/**
	 * Metadados sobre o layout do controle: ordem e painel-pai.
	 * @param idControle
	 * @return
	 */
	public LayoutInfo getLayoutInfo(BigDecimal idControle) {
		return (LayoutInfo)this.layoutInfo.get(idControle);
	}

	/**
	 * Controles cujo conteúdo é determinado por scripts (dataBindExpression)
	 * @return
	 */
	public Map getScriptedDatabindControls() {
		return this.scriptedDatabindControls;
	}

	/**
	 * VO da Tela
	 * @return
	 */
	public TelaVO getTelaVO() {
		return this.telaVO;
	}

	/**
	 * Verifica se o tipo de controle informado é um container comum.
	 * @param type
	 * @return
	 */
	private boolean isContainer(String type) {
		// The check is a substring search on CONTAINERS, not a lookup of exact codes.
		if (CONTAINERS.indexOf(type) >= 0) {
			return true;
		}
		return false;
	}

	private void processaControle(ControleTelaVO vo) {
		// These locals record whether this call switched an inside* flag on, so that the same call
		// switches it off again once its children are done.
		boolean filterPanel = false;
		boolean contextPanel = false;
		boolean gridModePanel = false;
		boolean detailFilterPanel = false;

		if (vo.getNome() != null) {
			// A repeated name keeps the control visited last. Containers are indexed here too.
			this.controlsByName.put(vo.getNome(), vo);
		}

		// Only PL, FS and DS controls can mark a panel. Each one becomes parentPanel for the
		// controls visited after it.
		if ("PL-FS-DS".indexOf(vo.getTipo()) > -1) {
			this.parentPanel = vo;
			PropriedadeControleVO propFilterPanelVo = vo.getPropriedades("filterPanel");
			PropriedadeControleVO propContextPanelVo = vo.getPropriedades("contextPanel");
			PropriedadeControleVO propGridModePanelVo = vo.getPropriedades("gridModePanel");
			PropriedadeControleVO propDetailFilterPanelVo = vo.getPropriedades("filterPanelDetail");
			// filterPanel and contextPanel need the value "true" (any case). gridModePanel and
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

		if (!isContainer(vo.getTipo())) {
			boolean ehCampoTela = "CP".equals(vo.getTipo());
			// Controls inside context, filter or detail-filter panels stay out of controles.
			// Grid-mode panels do not exclude them.
			boolean commonComponent = (!this.insideContextPanel && !this.insideFilterPanel && !this.insideDetailFilterPanel);
			if (commonComponent) {
				this.controles.put(vo.getNumero(), vo);
				if (ehCampoTela) {
					// A CP subcontrol is always taken to be a CampoTelaVO.
					CampoTelaVO campoTelaVO = (CampoTelaVO)vo.getSubControle();
					if (campoTelaVO.getCampo() != null) {
						InstanciaVO instVO = campoTelaVO.getInstancia();
						// Fields are grouped by instance number, and the list is created on first
						// use.
						Collection campos = (Collection)this.camposPorInstancia.get(instVO.getNumero());
						if (campos == null) {
							campos = new ArrayList();
							this.camposPorInstancia.put(instVO.getNumero(), campos);
						}
						campos.add(campoTelaVO);
						this.instancias.put(instVO.getNumero(), instVO);
					} else {
						// A CP control without a database field must declare a dataType. A missing
						// or blank one throws IllegalStateException, and an unknown one throws
						// IllegalArgumentException.
						PropriedadeControleVO propDataTypeVO = vo.getPropriedades("dataType");
						if (propDataTypeVO != null && StringUtils.getEmptyAsNull(propDataTypeVO.getValor()) != null) {
							if (FieldType.getType(propDataTypeVO.getValor()) != null) {
								PropriedadeControleVO propDatabindExpressionVO = vo.getPropriedades("dataBindExpression");
								// Only fields with a dataBindExpression are recorded as scripted;
								// other unbound fields are only validated.
								if (propDatabindExpressionVO != null)
									this.scriptedDatabindControls.put(vo.getNumero(), vo);
							} else {
								throw new IllegalArgumentException("Controle do tipo Campo (CP) com tipo de dado desconhecido (" + propDataTypeVO.getValor() + "): " + vo.getNumero());
							}
						} else {
							throw new IllegalStateException("Controle do tipo Campo (CP) sem informações de tipo de dado: " + vo.getNumero());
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

			if (this.insideFilterPanel)
				this.filterControls.put(vo.getNumero(), vo);
			// enabledExpression is tracked only outside context panels.
			if (this.insideContextPanel) {
				this.contextControls.put(vo.getNumero(), vo);
			} else {
				PropriedadeControleVO propEnableExpVO = vo.getPropriedades("enabledExpression");
				if (propEnableExpVO != null)
					this.conditionalControls.put(vo.getNumero(), vo);
			}
			// The order stored here is the one the parent's loop set just before recursing. The
			// root control gets a null order.
			this.layoutInfo.put(vo.getNumero(), new LayoutInfo(this.parentPanel, this.currentPanelOrder));
		} else {
			// Containers get no LayoutInfo and never enter controles.
			this.containerControls.put(vo.getNumero(), vo);
		}
		Collection filhos = vo.getFilhos();
		for (Iterator ite = filhos.iterator(); ite.hasNext(); ) {
			ControleFilhoVO filhoVO = (ControleFilhoVO)ite.next();
			// This is set before recursion so the child reads its own position within the parent.
			this.currentPanelOrder = filhoVO.getOrdem();
			processaControle(filhoVO.getControle());
		}
		// Flags are cleared only by the call that set them, after the whole subtree has been
		// processed.
		if (filterPanel) {
			this.insideFilterPanel = false;
		}
		if (contextPanel) {
			this.insideContextPanel = false;
		}
		if (gridModePanel) {
			this.insideGridModePanel = false;
		}
		if (detailFilterPanel)
			this.insideDetailFilterPanel = false;
	}

	/**
	 * LayoutInfo pode conter os dados de posicionamento e de pertencimento de um controle a um painel
	 *
	 */
	public static class LayoutInfo implements Serializable {
		private BigDecimal order;
		private ControleTelaVO parentPanel;

		/**
		 * Construtor
		 * @param parentPanel
		 * @param order
		 */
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

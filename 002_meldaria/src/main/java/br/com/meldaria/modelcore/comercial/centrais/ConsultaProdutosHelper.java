/*
 * Builds an XML answer with the stock details of one product, read from the request's "criterio"
 * element, and appends it to the response body as a "produto" element. getDetalhesEstoques picks
 * display flags from the request mode or from the user's saved configuration. It then assembles a
 * two-level SQL over TGFEST: an inner select with optional joins and filters, and an outer select
 * that sums quantities grouped by the remaining columns. For each grouped row it writes an
 * "estoque" element with converted and rounded quantities, and it keeps the totals as attributes.
 * adicionarCamposEstoque and resolveCampoCalculadoEstoque produce the matching column lists, and
 * mandarVolumes optionally lists the product's volumes.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Metodos utilizados nas consulta de produtos
 */
public class ConsultaProdutosHelper {

	/**
	 * Formats additional stock fields of user type "D" in the row loop; the next formatter handles
	 * type "H", which adds hours and minutes.
	 */
	public static  SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	public static SimpleDateFormat DDMMYYYY_HHMM = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Reads everything from the request body of param.ctx and writes the result into its body
	 * element. CODPROD and RESOURCEID are required attributes of "criterio", and the ctx,
	 * jdbcWrapper and dwfFacade fields of param are dereferenced without checks.
	 */
	public static void getDetalhesEstoques(DetalhesEstoqueParam param) throws Exception {

		ServiceContext ctx = param.ctx;
		String prefixConfConsultaProdutos = param.prefixConfConsultaProdutos;
		JdbcWrapper jdbcWrapper = param.jdbcWrapper;
		EntityFacade dwfFacade = param.dwfFacade;

		Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
		Element filtroPersonalizado = criterio.getChild("filtroPersonalizado");

		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
		BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(criterio, "NUNOTA");
		String codVol = XMLUtils.getAttributeAsString(criterio, "CODVOL");
		boolean utilizaPainelPersonalizado = XMLUtils.getAttributeAsBoolean(criterio, "USAPAINELPERS");
		boolean modoCheckout = "S".equals(XMLUtils.getAttributeAsString(criterio, "modoCheckout"));
		boolean requisicaoOS = "S".equals(XMLUtils.getAttributeAsString(criterio, "requisicaoOS"));

		BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
		// The saved configuration is looked up per logged user under the key prefix + ":" +
		// RESOURCEID, so the same screen can keep different settings under different prefixes.
		String resourceID = (prefixConfConsultaProdutos + ":" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID"));
		Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);

		// All flags start false; with no OS or checkout mode and no saved "detalhesEstoque" node,
		// they stay false and the query groups only by the fixed stock columns.
		boolean mostrarEstPorEmp = false;
		boolean mostrarEstPorParc = false;
		boolean consGrupoSoma = false;

		boolean mostrarControle = false;
		boolean mostrarLocal = false;

		boolean usaDecCadProd = false;
		boolean levarQtdCarrinho = false;
		boolean estDispoMaiorZero = false;
		boolean estMaiorZero = false;
		boolean apenasEmpresaDaNota = false;

		// Mode precedence: requisicaoOS wins over modoCheckout, which wins over the saved
		// configuration. An OS request always splits by company and takes local and control from
		// system parameters.
		if (requisicaoOS) {
			mostrarEstPorEmp = true;
			mostrarLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
			mostrarControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
		} else if (modoCheckout) {
			// Checkout always restricts stock to the note's company. Without the personalized
			// panel, it also keeps only rows with positive available stock and reads the breakdown
			// from system parameters.
			apenasEmpresaDaNota = true;
			if (utilizaPainelPersonalizado) {
				mostrarEstPorEmp = true;
				mostrarLocal = true;
				mostrarControle = true;
			} else {
				estDispoMaiorZero = true;
				mostrarEstPorEmp = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");
				mostrarLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
				mostrarControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
			}
		} else {
			if (configuracao != null) {
				Element detalhesEstoque = configuracao.getChild("detalhesEstoque");

				if (detalhesEstoque != null) {
					mostrarEstPorEmp = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "MOSTESTEMP"));
					mostrarEstPorParc = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "MOSTESTPARC"));
					consGrupoSoma = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "CONSGRUSOMA"));
					mostrarLocal = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "MOSTLOCAL"));
					mostrarControle = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "MOSTCONTROLE"));
					usaDecCadProd = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "USADECCADPROD"));
					levarQtdCarrinho = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "LEVARQTDCARRINHO"));
					estDispoMaiorZero = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "ESTDISMAIORZERO"));
					estMaiorZero = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "ESTMAIORZERO"));
					apenasEmpresaDaNota = "S".equals(XMLUtils.getAttributeAsString(detalhesEstoque, "APENASEMPNOTA"));

					// The personalized panel overrides the saved flags, forcing the company, local
					// and control breakdowns and disabling both positive-stock filters.
					if (utilizaPainelPersonalizado) {
						mostrarEstPorEmp = true;
						mostrarLocal = true;
						mostrarControle = true;
						estDispoMaiorZero = false;
						estMaiorZero = false;
					}
				}
			}
		}

		boolean mandarVolumes = XMLUtils.getAttributeAsBoolean(criterio, "MANDARVOLUMES");
		boolean temWMS = XMLUtils.getAttributeAsBoolean(criterio, "TEMWMS");

		Element produto = new Element("produto");

		// Volumes are added to "produto" before "estoques", so they come first in the XML.
		if (mandarVolumes) {
			mandarVolumes(codProd, produto, jdbcWrapper);
		}

		// Maps entity names that may appear in a custom filter expression to the SQL aliases used
		// in the inner select, so these aliases must stay equal to the join aliases written below.
		Map entityNamesToAliases = new HashMap();
		entityNamesToAliases.put("Estoque", "TGFEST");
		entityNamesToAliases.put("Parceiro", "PAR");
		entityNamesToAliases.put("Empresa", "EMP");
		entityNamesToAliases.put("LocalFinanceiro", "LOC");
		entityNamesToAliases.put("VolumeAlternativo", "VOA");

		StringBuffer filterExpression = new StringBuffer();
		Collection<Object> parameters = null;

		// A custom filter is used only when its "expression" child has content; its parameters
		// come from the sibling "parameters" element.
		if (filtroPersonalizado != null) {
			String expression = XMLUtils.getContentChildAsString(filtroPersonalizado, "expression");
			if (expression != null) {
				filterExpression.append(expression);
				parameters = ParameterUtils.processParameters(filtroPersonalizado.getChild("parameters"));
			}
		}

		String compiledFrom = null;
		String compiledWhere = null;
		Collection compiledParams = null;

		// Compiling the filter yields an extra FROM fragment, a WHERE fragment and the positional
		// parameters. These parameters are bound after CODPROD and CODVOL, matching where the
		// fragments are placed in the SQL.
		if (filterExpression.length() > 0) {
			EntityDAO.CompiledCriteria compiledCriteria = dwfFacade.getDAOInstance("Estoque").buildCompiledCriteria(
					filterExpression.toString(),
					entityNamesToAliases,
					parameters != null ? parameters.toArray() : null,
					true);

			compiledWhere = compiledCriteria.getWhere();
			compiledFrom = compiledCriteria.getFrom();
			compiledParams = compiledCriteria.getParams();

			if (StringUtils.getEmptyAsNull(compiledWhere) != null) {
				StringBuffer estBuff = new StringBuffer(compiledWhere);
				compiledWhere = estBuff.toString();
			}
		}

		// Metadata of the additional Estoque fields. Fields of user type "B" are skipped both here
		// and in the row loop, which keeps the selected columns and the columns read consistent.
		List<FieldMetadata> camposAdicionaisEstoque = DataDictionaryUtils.getFieldsMetadata("Estoque", null, true);

		// A single parameter object is reused for three calls to adicionarCamposEstoque; only
		// alias and ehSubSelect change between the calls.
		CamposEstoqueParam estoqueParam = new CamposEstoqueParam();
		estoqueParam.dwfFacade = dwfFacade;
		estoqueParam.camposAdicionaisEstoque = camposAdicionaisEstoque;
		estoqueParam.codVol = codVol;
		estoqueParam.consGrupoSoma = consGrupoSoma;
		estoqueParam.mostrarControle = mostrarControle;
		estoqueParam.mostrarEstPorEmp = mostrarEstPorEmp;
		estoqueParam.mostrarEstPorParc = mostrarEstPorParc;
		estoqueParam.mostrarLocal = mostrarLocal;
		estoqueParam.alias = "X.";
		estoqueParam.ehSubSelect = false;

		StringBuffer sqlEstoques = new StringBuffer();

		DynamicVO empFiltrarVO = null;

		// The note header is loaded only when results are limited to the note's company and NUNOTA
		// is given; the same cabVO is reused later for the grid check.
		DynamicVO cabVO = null;
		if (apenasEmpresaDaNota && !BigDecimalUtil.isEmpty(nuNota)) {
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if (cabVO != null) {
				empFiltrarVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.getProperty("CODEMP"));
			}
		}

		// The outer select sums ESTOQUE, RESERVADO and WMSBLOQUEADO over subselect X and groups by
		// every other column. For example, two TGFEST rows of the same company in different locals
		// become a single row when mostrarLocal is false.
		sqlEstoques.append(" SELECT ");
		sqlEstoques.append("	SUM(X.ESTOQUE) AS ESTOQUE,");
		sqlEstoques.append("	SUM(X.RESERVADO) AS RESERVADO,");
		sqlEstoques.append("	SUM(X.WMSBLOQUEADO) AS WMSBLOQUEADO,");
		adicionarCamposEstoque(sqlEstoques, estoqueParam);
		sqlEstoques.append(" FROM ( ");

		// Second call: the inner select uses raw TGFEST columns, label CASEs for TIPO and PODER,
		// and the expressions of calculated fields.
		estoqueParam.alias = null;
		estoqueParam.ehSubSelect = true;

		sqlEstoques.append(" SELECT");
		adicionarCamposEstoque(sqlEstoques, estoqueParam);
		sqlEstoques.append(" FROM");
		sqlEstoques.append(" 	TGFEST TGFEST");

		// The join chosen here must supply the columns that adicionarCamposEstoque requests for
		// the same flags: TGFEMP provides EMPSOMA for consGrupoSoma, and TSIEMP provides CODEMP
		// and NOMEFANTASIA for the per-company view.
		if (consGrupoSoma) {
			sqlEstoques.append(" INNER JOIN TGFEMP EMP ON (EMP.CODEMP = TGFEST.CODEMP)");
		} else if (mostrarEstPorEmp) {
			sqlEstoques.append(" INNER JOIN TSIEMP EMP ON (EMP.CODEMP = TGFEST.CODEMP)");
		}
		if (mostrarLocal) {
			sqlEstoques.append(" INNER JOIN TGFLOC LOC ON (LOC.CODLOCAL = TGFEST.CODLOCAL)");
		}
		if (mostrarEstPorParc) {
			sqlEstoques.append(" INNER JOIN TGFPAR PAR ON (PAR.CODPARC = TGFEST.CODPARC)");
		}
		// Joins the product's active alternative volumes whose control is blank or equals the
		// stock row's control. The join is narrowed to the requested volume by the VOA.CODVOL = ?
		// condition below.
		if (codVol != null) {
			sqlEstoques.append(" INNER JOIN TGFVOA VOA ON(TGFEST.CODPROD  = VOA.CODPROD AND VOA.ATIVO = 'S' AND (VOA.CONTROLE = ' ' OR TGFEST.CONTROLE = VOA.CONTROLE))");
		}
		if (compiledFrom != null) {
			sqlEstoques.append(compiledFrom);
		}
		sqlEstoques.append(" WHERE");
		sqlEstoques.append(" 	TGFEST.ATIVO = 'S' AND");
		sqlEstoques.append(" 	TGFEST.CODPROD = ?");

		// When the summing group applies and the company has EMPSOMA > 0, stock of that EMPSOMA
		// company and of every company pointing to it is kept. For example, EMPSOMA 3 gives
		// "TGFEST.CODEMP = 3 OR EXISTS(... EMP2.EMPSOMA = 3)". Otherwise only the note's CODEMP is
		// kept. These values are written into the text rather than bound.
		if (empFiltrarVO != null) {
			if (estoqueParam.consGrupoSoma && empFiltrarVO.asInt("EMPSOMA") > 0) {
				sqlEstoques.append(" AND (TGFEST.CODEMP = {XEMP} OR EXISTS(SELECT 1 FROM TGFEMP EMP2 WHERE EMP2.CODEMP = TGFEST.CODEMP AND EMP2.EMPSOMA = {XEMP}))");
				// Replaces every {XEMP} in the whole buffer; only the condition just appended
				// contains this token.
				StringUtils.replaceString("{XEMP}", String.valueOf(empFiltrarVO.asInt("EMPSOMA")), sqlEstoques);
			} else {
				sqlEstoques.append(" AND TGFEST.CODEMP = ").append(empFiltrarVO.asInt("CODEMP"));
			}
		}

		// The placeholder order is CODPROD, then CODVOL, then the compiled filter parameters, then
		// the company access parameters; the binding below follows the same order.
		if (codVol != null) {
			sqlEstoques.append(" 	AND VOA.CODVOL = ?");
		}
		if (compiledWhere != null) {
			sqlEstoques.append(" AND (").append(compiledWhere).append(") ");
		}

		// Adds the per-user access rules for company and local. The local rule targets LOC when
		// that table is joined and TGFEST otherwise.
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "TGFEST", "CODEMP");
		if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
			sqlEstoques.append(" AND ").append(filtro.getWhere());
		}
		CentralCertificacaoUtils.FiltroCentral filtroLocal = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Local", mostrarLocal ? "LOC" : "TGFEST", "CODLOCAL");
		if (filtroLocal != null && StringUtils.getEmptyAsNull(filtroLocal.getWhere()) != null) {
			sqlEstoques.append(" AND ").append(filtroLocal.getWhere());
		}

		sqlEstoques.append(" ) X ");

		// Third call: it regenerates the outer column list with alias "X." as the GROUP BY, so the
		// grouping equals every non-summed selected column.
		sqlEstoques.append(" GROUP BY ");
		estoqueParam.ehSubSelect = false;
		estoqueParam.alias = "X.";
		adicionarCamposEstoque(sqlEstoques, estoqueParam);

		sqlEstoques.append(" ORDER BY ");
		sqlEstoques.append(" 	ESTOQUE,");
		sqlEstoques.append("	RESERVADO");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sqlEstoques.toString());
		int paramIndex = 1;
		pstm.setBigDecimal(paramIndex++, codProd);

		if (codVol != null) {
			pstm.setString(paramIndex++, codVol);
		}
		if (compiledParams != null) {
			for (Object object : compiledParams) {
				pstm.setObject(paramIndex++, object);
			}
		}

		if (filtro != null && filtro.getParametros() != null) {
			for (Object object : filtro.getParametros()) {
				pstm.setObject(paramIndex++, object);
			}
		}

		ResultSet rs = pstm.executeQuery();
		// WMS availability query, built once and run per row with named parameters. It sums
		// standard-volume stock minus pending outputs over unblocked addresses of WMS companies,
		// excluding addresses of docks with TIPDOCA 'S' and the '#EXPLOTESEP' control.
		NativeSql queWmsEstDisponivel = new NativeSql(jdbcWrapper);
		queWmsEstDisponivel.setReuseStatements(true);
		queWmsEstDisponivel.appendSql(
			"SELECT SUM(nullValue(ESTW.ESTOQUEVOLPAD - ESTW.SAIDPENDVOLPAD,0)) AS WMSESTDISPONIVEL");
		queWmsEstDisponivel.appendSql(" FROM TGWEST ESTW");
		queWmsEstDisponivel.appendSql(" INNER JOIN TGWEND WEND ON (WEND.CODEND = ESTW.CODEND)");
		queWmsEstDisponivel.appendSql(" INNER JOIN TGFEMP EMP ON (EMP.CODEMP = WEND.CODEMP)");
		queWmsEstDisponivel.appendSql(" WHERE ESTW.CODPROD = :CODPROD");
		queWmsEstDisponivel.appendSql(" AND EMP.UTILIZAWMS =  'S' ");
		queWmsEstDisponivel.appendSql(" AND WEND.BLOQUEADO = 'N'");
		queWmsEstDisponivel.appendSql(
			" AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.TIPDOCA = 'S' AND DCA.CODEND = WEND.CODEND)");
		queWmsEstDisponivel.appendSql(" AND ESTW.CONTROLE <> '#EXPLOTESEP' ");

		// The optional conditions follow the same flags that split the grouped rows, so each row's
		// WMS figure matches its own control, local and company.
		if (mostrarControle) {
			queWmsEstDisponivel.appendSql(" AND ESTW.CONTROLE = :CONTROLE");
		}

		if (mostrarLocal) {
			// An address's local is compared with the company's WMSLOCALAJEST, or with the TSIPAR
			// value of key WMSLOCALAJEST when the company's field is null.
			queWmsEstDisponivel.appendSql(
				" AND nullValue(EMP.WMSLOCALAJEST, (SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'WMSLOCALAJEST')) =  :CODLOCAL");
		}

		if (consGrupoSoma || mostrarEstPorEmp) {
			queWmsEstDisponivel.appendSql(" AND EMP.CODEMP =  :CODEMP");
		}

		queWmsEstDisponivel.appendSql(" GROUP BY CODPROD");

		// totalizadores
		BigDecimal qtdTotalEst = BigDecimal.ZERO;
		// Totals accumulate only the rows that pass the positive-stock filters.
		BigDecimal qtdTotalRes = BigDecimal.ZERO;
		BigDecimal qtdTotalEstDocaWms = BigDecimal.ZERO;
		BigDecimal qtdTotalWmsBloqueado = BigDecimal.ZERO;

		Element estoques = new Element("estoques");
		// Echoes the effective flags so the client knows which columns each "estoque" element
		// carries.
		estoques.setAttribute("MOSTESTEMP", String.valueOf(mostrarEstPorEmp));
		estoques.setAttribute("MOSTESTPARC", String.valueOf(mostrarEstPorParc));
		estoques.setAttribute("CONSGRUSOMA", String.valueOf(consGrupoSoma));
		estoques.setAttribute("MOSTLOCAL", String.valueOf(mostrarLocal));
		estoques.setAttribute("MOSTCONTROLE", String.valueOf(mostrarControle));
		estoques.setAttribute("USADECCADPROD", String.valueOf(usaDecCadProd));
		estoques.setAttribute("LEVARQTDCARRINHO", String.valueOf(levarQtdCarrinho));

		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

		dwfFacade.getDAOInstance("Estoque");

		Collection<DynamicVO> dimensoesGrade = new ArrayList<>();

		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

		// Grid dimensions are resolved only when control is shown, a note header exists and the
		// control type for the note's company and product is "G". Their NOMEATB names are listed,
		// comma-separated, in the DIMENSOESGRADE attribute.
		if (mostrarControle) {
			if (cabVO == null && BigDecimalUtil.getValueOrZero(nuNota).doubleValue() > 0) {
				cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			if (cabVO != null && "G".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd))) {
				DynamicVO configGradeProdVO = prodVO.asDymamicVO("ConfiguracaoGradeProduto");

				if (configGradeProdVO != null) {
					dimensoesGrade = configGradeProdVO.asCollection("DimensaoGrade");
					StringBuffer dimensoesGradeBuff = new StringBuffer();
					if (CollectionUtils.isNotEmpty(dimensoesGrade)) {
						for (DynamicVO dimensaoGradeVO : dimensoesGrade) {
							if (dimensoesGradeBuff.length() > 0) {
								dimensoesGradeBuff.append(",");
							}

							dimensoesGradeBuff.append(dimensaoGradeVO.asString("NOMEATB"));
						}

						estoques.setAttribute("DIMENSOESGRADE", String.valueOf(dimensoesGradeBuff.toString()));
					}
				}
			}
		}

		// Read once before the loop, because both each row's DISPONIVEL and the final total depend
		// on it.
		final boolean subtrairWmsBloqueado = MGECoreParameter.getParameterAsBoolean("wms.subtrair.wmsbloqueado.do.estoque.disponivel");

		while (rs.next()) {
			// Resets every named parameter at the start of each row, so a row without company,
			// local or control does not reuse the previous row's values; " " and zero are the
			// defaults.
			queWmsEstDisponivel.setNamedParameter("CODPROD", codProd);
			queWmsEstDisponivel.setNamedParameter("CONTROLE", " ");
			queWmsEstDisponivel.setNamedParameter("CODEMP", BigDecimal.ZERO);
			queWmsEstDisponivel.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
			Element estoque = new Element("estoque");
			XMLUtils.addContentElement(estoque, "TIPO", rs);
			XMLUtils.addContentElement(estoque, "PODER", rs);
			XMLUtils.addContentElement(estoque, "CODBARRA", rs);
			XMLUtils.addContentElement(estoque, "STATUSLOTE", rs);

			Timestamp dtFab = rs.getTimestamp("DTFABRICACAO");
			if (dtFab != null) {
				Element dtFabElem = new Element("DTFABRICACAO");
				dtFabElem.setText(dtFormat.format(dtFab));
				estoque.addContent(dtFabElem);
			}

			// Stays zero when the row has no validity date; otherwise TimeUtils gives the
			// difference between DTVAL and now.
			BigDecimal qtdDiasVenc = BigDecimal.ZERO;

			Timestamp dtVal = rs.getTimestamp("DTVAL");
			if (dtVal != null) {
				Element dtValElem = new Element("DTVAL");
				dtValElem.setText(dtFormat.format(dtVal));
				estoque.addContent(dtValElem);
				qtdDiasVenc = new BigDecimal(TimeUtils.getDifference(dtVal, TimeUtils.getNow(), false));
			}

			XMLUtils.addContentElement(estoque, "QTDDIASVENC", qtdDiasVenc);

			if (consGrupoSoma) {
				XMLUtils.addContentElement(estoque, "EMPSOMA", rs);
				queWmsEstDisponivel.setNamedParameter("CODEMP", rs.getBigDecimal("EMPSOMA"));
			} else if (mostrarEstPorEmp) {
				XMLUtils.addContentElement(estoque, "CODEMP", rs);
				XMLUtils.addContentElement(estoque, "NOMEFANTASIA", rs);
				queWmsEstDisponivel.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
			}
			if (mostrarEstPorParc) {
				XMLUtils.addContentElement(estoque, "CODPARC", rs);
				XMLUtils.addContentElement(estoque, "NOMEPARC", rs);
			}
			if (mostrarLocal) {
				XMLUtils.addContentElement(estoque, "CODLOCAL", rs);
				XMLUtils.addContentElement(estoque, "DESCRLOCAL", rs);

				queWmsEstDisponivel.setNamedParameter("CODLOCAL", rs.getBigDecimal("CODLOCAL"));
			}
			if (mostrarControle) {
				XMLUtils.addContentElement(estoque, "CONTROLE",
					ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));
				queWmsEstDisponivel.setNamedParameter("CONTROLE",
					ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));

				if (CollectionUtils.isNotEmpty(dimensoesGrade)) {
					String controle = rs.getString("CONTROLE");
					if (StringUtils.getEmptyAsNull(controle) != null) {
						// The control is split on "/" and matched by position to the grid
						// dimensions. Each part may be "name:value", in which case only the text
						// after the colon is compared with ABVVAR. For example, "COR:AZ/TAM:M"
						// gives "AZ" for the first dimension and "M" for the second. A control
						// without "/" is skipped.
						String[] dimensoes = controle.trim().split("/");

						if (dimensoes.length > 1) {
							int i = 0;
							for (DynamicVO dimensaoGradeVO : dimensoesGrade) {
								Collection<DynamicVO> variacaoGrade = dimensaoGradeVO.asCollection("VariacaoDimensaoGrade");
								String variacao = (!dimensoes[i].contains(":")) ? dimensoes[i] : dimensoes[i].split(":")[1];

								for (DynamicVO variacaoDimensaoGradeVO : variacaoGrade) {
									if (variacao.equals(variacaoDimensaoGradeVO.asString("ABVVAR"))) {
										XMLUtils.addContentElement(estoque, dimensaoGradeVO.asString("NOMEATB"), variacaoDimensaoGradeVO.asString("NOMVAR"));
										break;
									}
								}

								i++;
							}
						}
					}
				}
			}

			// Null quantities from the grouped row count as zero in the arithmetic below.
			BigDecimal qtdEstoque = rs.getBigDecimal("ESTOQUE");
			if (qtdEstoque == null) {
				qtdEstoque = BigDecimal.ZERO;
			}

			BigDecimal qtdReservado = rs.getBigDecimal("RESERVADO");
			if (qtdReservado == null) {
				qtdReservado = BigDecimal.ZERO;
			}

			BigDecimal qtdWmsBloqueado = rs.getBigDecimal("WMSBLOQUEADO");
			if (qtdWmsBloqueado == null) {
				qtdWmsBloqueado = BigDecimal.ZERO;
			}

			for (FieldMetadata campo : camposAdicionaisEstoque) {

				if (!"B".equals(campo.getUserType())) {

					String value = null;
					String fieldName = campo.getName();
					String type = campo.getUserType();

					if (rs.getObject(fieldName) != null) {
						if ("T-I-F".indexOf(type) > -1) {
							value = StringUtils.getNullAsEmpty(rs.getBigDecimal(fieldName));
						} else if ("D".equals(type)) {
							value = DDMMYYYY.format(rs.getTimestamp(fieldName));
						} else if ("H".equals(type)) {
							value = DDMMYYYY_HHMM.format(rs.getTimestamp(fieldName));
						} else {
							value = rs.getString(fieldName);
						}
					}

					XMLUtils.addContentElement(estoque, fieldName, StringUtils.getNullAsEmpty(value));
				}
			}

			// Converts quantities to the requested volume. "D" multiplies by QUANTIDADE, and "M"
			// divides, by default rounding up to 2 decimals; for example, 10 divided by 12 gives
			// 0.84. A null QUANTIDADE counts as 1. Any other DIVIDEMULTIPLICA value leaves the
			// quantities unchanged and VOLUME empty.
			if (codVol != null) {
				String divideMult = rs.getString("DIVIDEMULTIPLICA");
				BigDecimal quantidade = rs.getBigDecimal("QUANTIDADE");

				if (quantidade == null) {
					quantidade = BigDecimal.ONE;
				}

				StringBuffer campoVolume = new StringBuffer();
				if ("D".equals(divideMult)) {
					qtdEstoque = qtdEstoque.multiply(quantidade);
					qtdReservado = BigDecimalUtil.getRounded(qtdReservado.multiply(quantidade),
						UnidadeProdutoUtils.getDecimaisVOA());
					qtdWmsBloqueado = qtdWmsBloqueado.multiply(quantidade);
					campoVolume.append(rs.getString("CODVOLPADRAO")).append(" contendo ").append(quantidade);
					campoVolume.append(" ").append(rs.getString("CODVOLALT"));
				} else if ("M".equals(divideMult)) {
					// With usaDecCadProd, the value is first rounded to DECQTD decimals and then
					// divided using a precision of DECQTD significant digits, HALF_UP.
					qtdEstoque = usaDecCadProd
						? BigDecimalUtil.getRounded(qtdEstoque, prodVO.asInt("DECQTD")).divide(quantidade, new MathContext(prodVO.asInt("DECQTD"), RoundingMode.HALF_UP))
						: qtdEstoque.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
					qtdReservado = usaDecCadProd
						? BigDecimalUtil.getRounded(qtdReservado, prodVO.asInt("DECQTD")).divide(quantidade, new MathContext(prodVO.asInt("DECQTD"), RoundingMode.HALF_UP))
						: qtdReservado.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
					qtdWmsBloqueado = usaDecCadProd
						? BigDecimalUtil.getRounded(qtdWmsBloqueado, prodVO.asInt("DECQTD")).divide(quantidade, new MathContext(prodVO.asInt("DECQTD"), RoundingMode.HALF_UP))
						: qtdWmsBloqueado.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
					campoVolume.append(rs.getString("CODVOLALT")).append(" contendo ").append(quantidade);
					campoVolume.append(" ").append(rs.getString("CODVOLPADRAO"));
				}

				XMLUtils.addContentElement(estoque, "VOLUME", campoVolume.toString());
			}

			// The filters use the converted quantities. For example, 5 stock, 3 reserved and 2
			// WMS-blocked gives 0 available, so the row is dropped under estDispoMaiorZero.
			// Dropped rows add no totals and run no WMS query.
			if ((estDispoMaiorZero && qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).doubleValue() <= 0) || (estMaiorZero && qtdEstoque.doubleValue() <= 0)) {
				continue;
			}

			// Truncation happens before the totals are accumulated, so the totals add up the
			// truncated values.
			if (MGECoreParameter.getParameterAsBoolean("truncar.decimais.quantidade.destalhes.consulta.produtos")) {
				qtdEstoque = BigDecimalUtil.truncate(qtdEstoque, prodVO.asInt("DECQTD"));
				qtdReservado = BigDecimalUtil.truncate(qtdReservado, prodVO.asInt("DECQTD"));
				qtdWmsBloqueado = BigDecimalUtil.truncate(qtdWmsBloqueado, prodVO.asInt("DECQTD"));
			}

			qtdTotalEst = qtdTotalEst.add(qtdEstoque);
			qtdTotalRes = qtdTotalRes.add(qtdReservado);
			qtdTotalWmsBloqueado = qtdTotalWmsBloqueado.add(qtdWmsBloqueado);
			// With this parameter on, raw values are written; otherwise they are rounded to the
			// product's DECQTD. WMSBLOQUEADO is always written raw.
			if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
				XMLUtils.addContentElement(estoque, "ESTOQUE", qtdEstoque);
				XMLUtils.addContentElement(estoque, "RESERVADO", qtdReservado);
			} else {
				XMLUtils.addContentElement(estoque, "ESTOQUE", BigDecimalUtil.getRounded(qtdEstoque, prodVO.asInt("DECQTD")));
				XMLUtils.addContentElement(estoque, "RESERVADO", BigDecimalUtil.getRounded(qtdReservado, prodVO.asInt("DECQTD")));
			}
			XMLUtils.addContentElement(estoque, "WMSBLOQUEADO", qtdWmsBloqueado);

			// Dock stock is looked up only when this parameter is on, keyed by EMPSOMA, by CODEMP
			// or by null, depending on the grouping; otherwise it stays zero and does not change
			// DISPONIVEL.
			BigDecimal qtdEstDocaWms = BigDecimal.ZERO;
			if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
				BigDecimal codEmp = null;
				if (consGrupoSoma) {
					codEmp = rs.getBigDecimal("EMPSOMA");
				} else if (mostrarEstPorEmp) {
					codEmp = rs.getBigDecimal("CODEMP");
				}
				qtdEstDocaWms = WmsHelper.getEstoqueDocasEntradaPorProduto(codProd, mostrarControle ? rs.getString("CONTROLE") : " ", mostrarLocal ? rs.getBigDecimal("CODLOCAL") : BigDecimal.ZERO, codEmp);
				qtdTotalEstDocaWms = qtdTotalEstDocaWms.add(qtdEstDocaWms);
				XMLUtils.addContentElement(estoque, "ESTDOCAWMS", qtdEstDocaWms);
			}

			// DISPONIVEL = stock − reserved − dock, minus WMS-blocked when subtrairWmsBloqueado is
			// set. For example, 10 − 2 − 0 − 1 = 7 with that parameter on, and 8 with it off.
			if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
				if (subtrairWmsBloqueado) {
					XMLUtils.addContentElement(estoque, "DISPONIVEL",
						qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).subtract(qtdEstDocaWms).toString());
				} else {
					XMLUtils.addContentElement(estoque, "DISPONIVEL",
						qtdEstoque.subtract(qtdReservado).subtract(qtdEstDocaWms).toString());
				}
			} else {
				if (subtrairWmsBloqueado) {
					XMLUtils.addContentElement(estoque, "DISPONIVEL", BigDecimalUtil.getRounded(
						qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).subtract(qtdEstDocaWms),
						prodVO.asInt("DECQTD")).toString());
				} else {
					XMLUtils.addContentElement(estoque,
						"DISPONIVEL",
						BigDecimalUtil.getRounded(qtdEstoque.subtract(qtdReservado).subtract(qtdEstDocaWms), prodVO.asInt("DECQTD")).toString());
				}
			}

			// Runs the WMS query with this row's parameters. When a volume is requested, the
			// result is converted from the product's standard volume to codVol. WMSESTDISPONIVEL
			// stays zero when the query returns no row.
			if (temWMS) {
				// Calcula quantidade da TGWEST que esta disponivel
				ResultSet rsWmsEstDisponivel = null;
				BigDecimal wmsEstDisponivel = BigDecimal.ZERO;
				try {
					rsWmsEstDisponivel = queWmsEstDisponivel.executeQuery();
					if (rsWmsEstDisponivel.next()) {
						wmsEstDisponivel = rsWmsEstDisponivel.getBigDecimal("WMSESTDISPONIVEL");

						if (codVol != null) {
							ProdutoVO produtoVO = (ProdutoVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
								new Object[] {codProd}, ProdutoVO.class);
							wmsEstDisponivel = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO,
								wmsEstDisponivel, produtoVO.getCODVOL(), codVol);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsWmsEstDisponivel);
				}

				XMLUtils.addContentElement(estoque, "WMSESTDISPONIVEL", wmsEstDisponivel);
			}

			estoques.addContent(estoque);
		}

		// The totals follow the same raw-or-rounded rule as the rows. QTDTOTALREC holds the summed
		// dock stock.
		if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
			estoques.setAttribute("QTDTOTALEST", qtdTotalEst.toString());
			estoques.setAttribute("QTDTOTALRES", qtdTotalRes.toString());
		} else {
			estoques.setAttribute("QTDTOTALEST", BigDecimalUtil.getRounded(qtdTotalEst, prodVO.asInt("DECQTD")).toString());
			estoques.setAttribute("QTDTOTALRES", BigDecimalUtil.getRounded(qtdTotalRes, prodVO.asInt("DECQTD")).toString());
		}
		estoques.setAttribute("QTDTOTALREC", qtdTotalEstDocaWms.toString());

		// Applies the per-row DISPONIVEL rule to the totals, without rounding.
		BigDecimal qtdTotalEstMenosRes = subtrairWmsBloqueado ?
			qtdTotalEst.subtract(qtdTotalRes).subtract(qtdTotalEstDocaWms).subtract(qtdTotalWmsBloqueado) :
			qtdTotalEst.subtract(qtdTotalRes).subtract(qtdTotalEstDocaWms);
		estoques.setAttribute("QTDTOTALESTMENOSRES", qtdTotalEstMenosRes.toString());
		estoques.setAttribute("QTDTOTALWMSBLOQUEADO", qtdTotalWmsBloqueado.toString());

		produto.addContent(estoques);
		ctx.getBodyElement().addContent(produto);
	}

	/**
	 * Inputs for getDetalhesEstoques, set through these setters and read directly by the enclosing
	 * class. The prefix becomes part of the saved-configuration key.
	 */
	public static class DetalhesEstoqueParam {
		private ServiceContext ctx;
		private JdbcWrapper jdbcWrapper;
		private EntityFacade dwfFacade;
		private String prefixConfConsultaProdutos;

		public void setCtx(ServiceContext ctx) {
			this.ctx = ctx;
		}
		public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
			this.jdbcWrapper = jdbcWrapper;
		}
		public void setDwfFacade(EntityFacade dwfFacade) {
			this.dwfFacade = dwfFacade;
		}
		public void setPrefixConfConsultaProdutos(String prefixConfConsultaProdutos) {
			this.prefixConfConsultaProdutos = prefixConfConsultaProdutos;
		}
	}

	/**
	 * Switches read by adicionarCamposEstoque. alias and ehSubSelect select between the inner
	 * column list and the outer list, which is also used as the GROUP BY.
	 */
	public static class CamposEstoqueParam {
		EntityFacade dwfFacade;
		List<FieldMetadata> camposAdicionaisEstoque;
		boolean consGrupoSoma;
		boolean mostrarEstPorEmp;
		boolean mostrarLocal;
		boolean mostrarControle;
		boolean mostrarEstPorParc;
		boolean ehSubSelect;
		String codVol;
		String alias;
	}


	/**
	 * Appends one column list. The first column has no leading comma, and all later ones do. The
	 * outer list must name exactly the columns the inner list produces; for example, CODVOLALT and
	 * CODVOLPADRAO exist only as inner AS names. In outer mode, the table prefixes are then
	 * replaced by the alias.
	 */
	public static void adicionarCamposEstoque(StringBuffer sqlEstoques, CamposEstoqueParam param) throws Exception {

		StringBuffer sqlCampos = new StringBuffer();

		if (param.ehSubSelect) {
			sqlCampos.append("	TGFEST.ESTOQUE,");
			sqlCampos.append("	TGFEST.RESERVADO,");
			sqlCampos.append("	nullValue(TGFEST.WMSBLOQUEADO,0) AS WMSBLOQUEADO,");
			sqlCampos.append("	TGFEST.CODBARRA,");
			sqlCampos.append("	TGFEST.DTVAL,");
			sqlCampos.append("	TGFEST.DTFABRICACAO,");
			// Turns codes into labels inside the subselect. TIPO 'P' becomes 'Próprio' and
			// anything else 'Terceiros'. PODER is 'Terceiros' only for own stock held by a partner
			// (CODPARC <> 0). The outer query groups by these labels.
			sqlCampos.append("	CASE WHEN TGFEST.TIPO = 'P' THEN 'Próprio' ELSE 'Terceiros' END AS TIPO,");
			sqlCampos.append("	CASE WHEN TGFEST.CODPARC <> 0 AND TGFEST.TIPO = 'P' THEN 'Terceiros' ELSE 'Próprio' END AS PODER");
		} else {
			sqlCampos.append("	TGFEST.CODBARRA,");
			sqlCampos.append("	TGFEST.DTVAL,");
			sqlCampos.append("	TGFEST.DTFABRICACAO,");
			sqlCampos.append("	TGFEST.TIPO,");
			sqlCampos.append("	TGFEST.PODER");
		}

		if (param.consGrupoSoma) {
			sqlCampos.append(" ,EMP.EMPSOMA");
		} else if (param.mostrarEstPorEmp) {
			sqlCampos.append(" ,EMP.CODEMP");
			sqlCampos.append(" ,EMP.NOMEFANTASIA");
		}

		if (param.mostrarLocal) {
			sqlCampos.append(" ,LOC.CODLOCAL");
			sqlCampos.append(" ,LOC.DESCRLOCAL");
		}

		if (param.mostrarControle) {
			sqlCampos.append(" ,TGFEST.CONTROLE");
		}

		if (param.mostrarEstPorParc) {
			sqlCampos.append(" ,PAR.CODPARC");
			sqlCampos.append(" ,PAR.NOMEPARC");
		}

		if (param.codVol != null) {
			sqlCampos.append(" ,VOA.DIVIDEMULTIPLICA");
			sqlCampos.append(" ,VOA.QUANTIDADE");

			if (param.ehSubSelect) {
				sqlCampos.append(" ,VOA.CODVOL AS CODVOLALT");
				sqlCampos.append(" ,(SELECT CODVOL FROM TGFPRO WHERE CODPROD = VOA.CODPROD) AS CODVOLPADRAO");
			} else {
				sqlCampos.append(" ,VOA.CODVOLALT");
				sqlCampos.append(" ,VOA.CODVOLPADRAO");
			}
		}

		sqlCampos.append(" ,TGFEST.STATUSLOTE");

		StringBuffer sqlCamposAdicionais = new StringBuffer();

		// Calculated fields are resolved from the entity's SQL expressions; stored fields are
		// selected directly from TGFEST.
		for (FieldMetadata campo : param.camposAdicionaisEstoque) {
			if (!"B".equals(campo.getUserType())) {
				if (campo.isCalculado()) {
					resolveCampoCalculadoEstoque(param.dwfFacade, sqlCamposAdicionais, campo.getName(), param.alias, param.ehSubSelect);
				} else {
					sqlCamposAdicionais.append(" ,TGFEST.").append(campo.getName());
				}
			}
		}

		// Prefix replacement happens only in outer mode with an alias, turning "TGFEST.ESTOQUE"
		// into "X.ESTOQUE"; inner mode keeps the real table aliases.
		if (param.alias != null && !param.ehSubSelect) {

			String alias = param.alias;

			StringUtils.replaceString("EMP.", alias, sqlCampos, true);
			StringUtils.replaceString("LOC.", alias, sqlCampos, true);
			StringUtils.replaceString("TGFEST.", alias, sqlCampos, true);
			StringUtils.replaceString("PAR.", alias, sqlCampos, true);
			StringUtils.replaceString("VOA.", alias, sqlCampos, true);

			StringUtils.replaceString("TGFEST.", alias, sqlCamposAdicionais, true);
		}

		sqlEstoques.append(sqlCampos.toString());
		sqlEstoques.append(sqlCamposAdicionais.toString());

	}

	/**
	 * Appends one calculated Estoque field. In inner mode it writes the transient field's SQL
	 * expression, with "#type.sql#" removed, as "(expr) AS name", or NULL when the expression is
	 * empty or not SQL. In outer mode it writes only the alias plus the name. When no descriptor
	 * exists for the name, nothing is appended.
	 */
	public static void resolveCampoCalculadoEstoque(EntityFacade dwfFacade, StringBuffer sqlEstoques, String nomeCampo, String alias, boolean ehSubSelect) throws Exception {
		EntityDAO estoqueDao = dwfFacade.getDAOInstance("Estoque");
		Map<String, EntityPropertyDescriptor> transientFields = estoqueDao.getSQLProvider().getTransientFieldsByName();

		if (transientFields != null && !transientFields.isEmpty()) {				
			EntityPropertyDescriptor entityDescriptor = transientFields.get(nomeCampo);
			
			if (entityDescriptor != null) {
				if (entityDescriptor.isSqlExpression()) {
					String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
					
					if (!sqlExpression.isEmpty()) {
						if (ehSubSelect) {
							sqlEstoques.append(", ").append("(").append(sqlExpression).append(")").append(" AS ").append(nomeCampo);
						} else {
							sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);
						}
					} else {
						if (ehSubSelect) {
							sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
						} else {
							sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);
						}
					}
				} else {
					if (ehSubSelect) {
						sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
					} else {
						sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);
					}
				}
			}
		}
	}

	/**
	 * Lists the product's volumes. The standard volume comes first, flagged PADRAO, with "*"
	 * before its description. Active alternative volumes follow. volumesEncontrados drops codes
	 * already listed; for example, if the standard is "UN" and the alternatives are "UN" and "CX",
	 * then "UN" appears once.
	 */
	public static void mandarVolumes(BigDecimal codProd, Element produto, JdbcWrapper jdbcWrapper) throws Exception, SQLException {
		ArrayList<String> volumesEncontrados = new ArrayList<String>();

		StringBuffer sqlVolumePadrao = new StringBuffer();
		sqlVolumePadrao.append(" SELECT");
		sqlVolumePadrao.append(" 	VOL.CODVOL,");
		sqlVolumePadrao.append(" 	VOL.DESCRVOL");
		sqlVolumePadrao.append(" FROM");
		sqlVolumePadrao.append(" 	TGFVOL VOL");
		sqlVolumePadrao.append(" 	INNER JOIN TGFPRO PRO ON(PRO.CODVOL = VOL.CODVOL)");
		sqlVolumePadrao.append(" WHERE");
		sqlVolumePadrao.append(" 	PRO.CODPROD = ?");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sqlVolumePadrao.toString());
		pstm.setBigDecimal(1, codProd);

		ResultSet rs = pstm.executeQuery();

		Element volumes = new Element("volumes");

		// Only the first row of the standard-volume query is used.
		if (rs.next()) {
			String codVol = rs.getString("CODVOL");
			if (!volumesEncontrados.contains(codVol)) {
				Element volume = new Element("volume");
				XMLUtils.addContentElement(volume, "PADRAO", "true");
				XMLUtils.addContentElement(volume, "CODVOL", codVol);
				XMLUtils.addContentElement(volume, "DESCRVOL", "*" + rs.getString("DESCRVOL"));
				XMLUtils.addContentElement(volume, "TOOLTIP", "Volume padrão");
				volumes.addContent(volume);
				volumesEncontrados.add(codVol);
			}
		}

		StringBuffer sqlVolumes = new StringBuffer();
		sqlVolumes.append(" SELECT");
		sqlVolumes.append(" 	DISTINCT VOA.CODVOL,");
		sqlVolumes.append(" 	VOL.DESCRVOL");
		sqlVolumes.append(" FROM");
		sqlVolumes.append(" 	TGFVOA VOA");
		sqlVolumes.append(" 	INNER JOIN TGFVOL VOL ON(VOL.CODVOL = VOA.CODVOL)");
		sqlVolumes.append(" WHERE");
		sqlVolumes.append(" 	VOA.CODPROD = ? AND");
		sqlVolumes.append(" 	VOA.ATIVO = 'S'");

		pstm = jdbcWrapper.getPreparedStatementForSearch(sqlVolumes.toString());
		pstm.setBigDecimal(1, codProd);

		rs = pstm.executeQuery();

		// Alternative volumes keep the query's row order; any code equal to the standard volume is
		// skipped.
		while (rs.next()) {
			String codVol = rs.getString("CODVOL");
			if (!volumesEncontrados.contains(codVol)) {
				Element volume = new Element("volume");
				XMLUtils.addContentElement(volume, "CODVOL", codVol);
				XMLUtils.addContentElement(volume, "DESCRVOL", rs);
				XMLUtils.addContentElement(volume, "TOOLTIP", "Volume alternativo");
				volumes.addContent(volume);
				volumesEncontrados.add(codVol);
			}
		}

		produto.addContent(volumes);
	}

}

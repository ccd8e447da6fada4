/*
 * Serves the release-of-limits screens: each public method reads parameters from the XML request
 * in a ServiceContext, reads or updates records through the entity facade or native SQL, and
 * appends XML elements or attributes to the response body. Approvals and denials from all three
 * public entry points funnel into the private liberarNegarLimites(LiberacaoParam). That method
 * locks every requested record first, then updates each one and runs the side effects tied to its
 * event code. The profitability view runs two queries through buildProdutosElement, which fills an
 * EstatisticaRentabilidade with running totals that are later turned into note-level percentages.
 * The product and tax views compare system data with data kept from an imported XML file. Most
 * methods open and close their own sessions in finally, and several mark the container transaction
 * for rollback through the stored SessionContext before rethrowing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.DocumentoNaoConfirmadoException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.comercial.SolicitacaoLib;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

import meldaria.crypt.Base64;

public class LiberacaoLimitesSPBean implements SessionBean {
	/**
	 * Key of the ConfiguracaoRecurso record that holds the profitability band configuration as
	 * XML; it is looked up for the logged user first and then for user zero.
	 */
	private static final String CHAVE_CONFIGURACAO_ANALISE_RENTABILIDADE = "br.com.meldaria.com.cad.analiseRentabilidade.config";
	/**
	 * Value of the tipoConfiguracao attribute that makes the bands rate the contribution margin;
	 * any other non-null value makes them rate profit instead.
	 */
	private static final String TIPO_CONFIGURACAO_MARGEM_CONTRIBUICAO = "M";
	/**
	 * Starting value of every EstatisticaRentabilidade sum. Comparisons against it use compareTo,
	 * which ignores scale, so a sum of 0.00 also counts as zero.
	 */
	private static final BigDecimal ZERO_SCALE_3 = BigDecimal.ZERO.setScale(3);
	/**
	 * Formats percentages with grouping and three decimals, for example 60 becomes "60.000" with
	 * the default locale's separators; callers append the "%" sign themselves.
	 */
	private static NumberFormat CURRENCY_FORMAT = new DecimalFormat("#,##0.000");
    /**
     * Set by the container through setSessionContext; throwsMGEExceptionRollingBack is its only
     * reader, where it marks the transaction for rollback.
     */
    private SessionContext context;

    public LiberacaoLimitesSPBean() {
    }
    
    public void ejbActivate() throws EJBException, RemoteException {
    }
    
    public void ejbPassivate() throws EJBException, RemoteException {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * For each params child it finds the TGFCAB limit records with that key and event that are
     * already released, not rejected, and still carry a previous value or percentage. It moves
     * VLRANTERIOR into VLRATUAL and zeroes both previous fields. Any failure marks the transaction
     * for rollback, so a partial run over several items is not committed.
     */
    public void eliminarPendeciasNotasConfirmadas(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            List<Element> itens = params.getChildren();
            for(Iterator<Element> iterator = itens.iterator(); iterator.hasNext();) {
            	Element item = iterator.next();

            	BigDecimal nuChave   = XMLUtils.getAttributeAsBigDecimal(item, "nuChave");
                BigDecimal evento   = XMLUtils.getAttributeAsBigDecimal(item, "evento");
                // The dynamic finder filters on NUCHAVE and EVENTO as bound parameters, while the
                // table, released and not-rejected conditions are fixed in the query text.
                Collection<PersistentLocalEntity> liberacoes = dwfEntityFacade.findByDynamicFinder(
                		new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA = 'TGFCAB' AND this.EVENTO = ? AND this.DHLIB IS NOT NULL"
                				+ "\tAND (this.VLRANTERIOR > 0 OR this.PERCANTERIOR > 0) AND this.REPROVADO = 'N'",
                				new Object[]{nuChave, evento}));

                for (Iterator<PersistentLocalEntity> iterator2 = liberacoes.iterator(); iterator2.hasNext();) {
					PersistentLocalEntity persistentLocalEntity = iterator2.next();

					DynamicVO liberacaoLimiteVO = (DynamicVO) persistentLocalEntity.getValueObject();
					// VLRATUAL must be copied before VLRANTERIOR is zeroed on the next step, or
					// the current value would end up as zero.
					liberacaoLimiteVO.setProperty("VLRATUAL", liberacaoLimiteVO.asBigDecimal("VLRANTERIOR"));
					liberacaoLimiteVO.setProperty("VLRANTERIOR", BigDecimal.ZERO);
					liberacaoLimiteVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
					// Changes made to the value object are only written to the entity when it is
					// handed back here.
					persistentLocalEntity.setValueObject((EntityVO) liberacaoLimiteVO);
				}
            }

        } catch(Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the gadgets registered for the release event given in the required NUEVENTO attribute,
     * sending one "gadget" element per GadgetEventoLiberacao row with its number and title.
     */
    public void listaGadgetsPorEventoLiberacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal evento = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "NUEVENTO");
            Element gadgetsElem = new Element("gadgets");

	        Collection<DynamicVO> componentes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("GadgetEventoLiberacao", "this.EVENTO = ?", new Object[] {evento}));
	        for(DynamicVO componente: componentes) {
                Element gadgetElem = new Element("gadget");
                XMLUtils.addContentElement(gadgetElem, "NUGDG", componente.asBigDecimal("NUGDG"));
                // The title is read through the Gadget relationship of each GadgetEventoLiberacao
                // row, not from a column of its own.
                XMLUtils.addContentElement(gadgetElem, "DESCRICAO", componente.asString("Gadget.TITULO"));
	        	gadgetsElem.addContent(gadgetElem);
	        }
            ctx.getBodyElement().addContent(gadgetsElem);
        } catch(Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Builds the profitability analysis of one note in a fixed order. It optionally recalculates
	 * taxes, loads the band configuration, and runs the with-cost and without-cost queries into
	 * separate statistics. It then counts the note's grouped items, writes totals and percentages,
	 * and picks the note-level band. Last, it adds the user's display flag, the special ICMS flag
	 * and both product lists. When the request has no codUsu, the logged user's display flag is
	 * used.
	 */
	public void getDadosRentabilidade(ServiceContext ctx) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
        	hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota   = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
            BigDecimal codUsu   = XMLUtils.getAttributeAsBigDecimal(params, "codUsu");

            // Taxes are recalculated only when the parameter is on and the note status is not "L",
            // so the profitability queries below read up-to-date PIS, COFINS, CSLL and
            // proportional values.
            if (MGECoreParameter.getParameterAsBoolean("com.calcula.imposto.analise.rentabilidade")) {
            	PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
                DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

            	if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
	            	ImpostosHelpper impostosHelpper = new ImpostosHelpper();
	            	impostosHelpper.carregarNota(cabVO);
	            	impostosHelpper.calcularPIS();
	            	impostosHelpper.calcularCOFINS();
	            	impostosHelpper.calcularCSSL();
	            	impostosHelpper.calcularImpostosProporcional();
	            	// The header is written back after the calculations and before the PIS/COFINS
	            	// base validation, so the validation sees the recalculated values.
	            	cabEntity.setValueObject((EntityVO) cabVO);
	            	impostosHelpper.validaIgualdadeBasesPisCofins();
	            }
            }
            Element confAnaliseRentabilidade = null;
            String tipoConfiguracao = null;
            List<Element> listConfiguracoes = null;
            {
	            Element configuracoes = null;
            	DynamicVO confVO = null;
            	try {
	            	// The ConfiguracaoRecurso primary key has three parts: the configuration key,
	            	// the fixed type "T" and the user code.
	            	confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO_ANALISE_RENTABILIDADE, "T", ((AuthenticationInfo) ctx.getAutentication()).getUserID()});
	            } catch (FinderException ignore) {
                    try {
						confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO_ANALISE_RENTABILIDADE, "T", BigDecimal.ZERO});
					} catch (FinderException e) {}
                }
	            if (confVO != null) {
	            	// The CONFIG property holds the XML as a char array, which is turned into a
	            	// String before parsing.
	            	Document doc = XMLUtils.buildDocumentFromString(new String((char[])(char[])confVO.getProperty("CONFIG")));
	            	confAnaliseRentabilidade = doc.detachRootElement();
	            	configuracoes = confAnaliseRentabilidade.getChild("configuracoes");
	            	tipoConfiguracao = XMLUtils.getAttributeAsString(configuracoes, "tipoConfiguracao");
	            	listConfiguracoes = configuracoes.getChildren();
	            }

	            // The fallback runs only when a record was found but its list is empty; a null
	            // list means no record was found at all and is left alone.
	            if (listConfiguracoes != null && listConfiguracoes.isEmpty()) {
	            	try {
						confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO_ANALISE_RENTABILIDADE, "T", BigDecimal.ZERO});
						 if (confVO != null) {
			                    Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
			                    confAnaliseRentabilidade = doc.detachRootElement();
			                    configuracoes = confAnaliseRentabilidade.getChild("configuracoes");
			                    tipoConfiguracao = XMLUtils.getAttributeAsString(configuracoes, "tipoConfiguracao");
			                    listConfiguracoes = configuracoes.getChildren();
			             }
					} catch (FinderException e) {}
                }
            }

            // The same query builder is called with the flag true and then false, and each result
            // set gets its own statistics object so the two groups are summed apart.
            NativeSql sqlComCusto = RentabilidadeHelpper.buildQueryRentabilidade(jdbc, nuNota, true);
            ResultSet rsComCusto = sqlComCusto.executeQuery();
            EstatisticaRentabilidade estRentComCusto = new EstatisticaRentabilidade();

            NativeSql sqlSemCusto = RentabilidadeHelpper.buildQueryRentabilidade(jdbc, nuNota, false);
            ResultSet rsSemCusto = sqlSemCusto.executeQuery();
            EstatisticaRentabilidade estRentSemCusto = new EstatisticaRentabilidade();

            // buildProdutosElement consumes the result set and fills the statistics, so both calls
            // must finish before any totals are read.
            Element produtosComCusto = buildProdutosElement(listConfiguracoes, tipoConfiguracao,
            											rsComCusto, estRentComCusto,
            											"produtosComCusto");

            Element produtosSemCusto = buildProdutosElement(listConfiguracoes, tipoConfiguracao,
    										rsSemCusto, estRentSemCusto,
    										"produtosSemCusto");

            //Verifica total de itens da nota para comparar com contRentabilidade
            NativeSql sql = new NativeSql(jdbc);
            // The item-count query gets the same GROUP BY clause as the profitability queries, so
            // its row count can be compared with the number of rows the two queries produced.
            sql.loadSql(getClass(), "queContaItens.sql");
            // The placeholder comment in the loaded SQL text is replaced in the buffer itself
            // before the parameter is bound.
            StringUtils.replaceString("/* ${GROUP_BY} */", RentabilidadeHelpper.buildGroupByQueryRentabilidade(), sql.getSqlBuf(), false);
            sql.setNamedParameter("NUNOTA", nuNota);

            rsComCusto = sql.executeQuery();
            int contItens = 0;
            // Only the number of rows matters here; no column is read.
            while (rsComCusto.next()) {
            	contItens++;
            }

            // contRentabilidade adds the rows of both queries. Returned next to contItens, it lets
            // the client see whether every grouped item showed up in one of the two lists.
            int contRentabilidade = (estRentComCusto.getContRentabilidade() + estRentSemCusto.getContRentabilidade());
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "contRentabilidade", String.valueOf(contRentabilidade));
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "contItens", String.valueOf(contItens));


            // Revenue, cost of goods sold, variable and fixed costs come from the with-cost
            // statistics only; profit is the only total that adds both groups.
            BigDecimal somaFaturamento = estRentComCusto.getSomaFaturamento();
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "somaFaturamento", BigDecimalUtil.getRounded(somaFaturamento, 2));

            BigDecimal somaCustoMercadoriaVendida = estRentComCusto.getSomaCustoMercadoriaVendida();
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "somaCustoMercadoriaVendida", BigDecimalUtil.getRounded(somaCustoMercadoriaVendida, 2));

            BigDecimal somaGastoVariavel = estRentComCusto.getSomaGastoVariavel();
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "somaGastoVariavel", BigDecimalUtil.getRounded(somaGastoVariavel, 2));

            BigDecimal somaGastoFixo = estRentComCusto.getSomaGastoFixo();
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "somaGastoFixo", BigDecimalUtil.getRounded(somaGastoFixo, 2));

            BigDecimal somaLucro = estRentComCusto.getSomaLucro().add(estRentSemCusto.getSomaLucro());
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "somaLucro", BigDecimalUtil.getRounded(somaLucro, 2));

            // Contribution margin is revenue minus cost of goods sold minus variable cost, for
            // example 1000 - 600 - 150 = 250.
            BigDecimal margemContrib = somaFaturamento.subtract(somaCustoMercadoriaVendida).subtract(somaGastoVariavel);
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "margemContrib", BigDecimalUtil.getRounded(margemContrib, 2));


            // A zero revenue is replaced by 1 so the divisions below do not throw
            // ArithmeticException. Each percentage then equals its raw sum times 100.
            if (ZERO_SCALE_3.compareTo(somaFaturamento) == 0) {
            	estRentComCusto.setSomaFaturamento(BigDecimal.ONE);
            	somaFaturamento = BigDecimal.ONE;
            }
            // Each percentage divides at 64 digits with HALF_UP, multiplies by 100, rounds to
            // three places and formats; for example 600 / 1000 gives "60.000%".
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "percentCMV", CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((somaCustoMercadoriaVendida.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "percentGV", CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((somaGastoVariavel.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "percentGF", CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((somaGastoFixo.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "percentMC", CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((margemContrib.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "percentLucro", CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((somaLucro.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");


            // Picks the note-level band from the configuration and always writes its six response
            // attributes, which are empty or false when nothing matched.
            boolean possuiPreferenciaValida = false;
            {
            	String headerPreferencia = null;
	            String preferencia = "";
	            String corFonte = "";
	            String corFundo = "";
	            BigDecimal porcentagemPreferencia = null;
	            BigDecimal intervalo = null;
            	// A null tipoConfiguracao means no configuration was loaded, so headerPreferencia
            	// stays null and the legend and colors stay empty.
            	if (tipoConfiguracao != null) {
	            	if (TIPO_CONFIGURACAO_MARGEM_CONTRIBUICAO.equals(tipoConfiguracao)) {
	            		headerPreferencia = "Margem de Contribuição";
	            		// The rated value is the margin as a percentage of revenue; for example
	            		// 250 / 1000 * 100 = 25.
	            		porcentagemPreferencia = (margemContrib.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100)));
	            	} else {
	            		headerPreferencia = "Lucro";
	            		porcentagemPreferencia = (somaLucro.divide(somaFaturamento, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100)));
	            	}
	            	// Bands are tried in document order and the first threshold above the rated
	            	// value wins, so with thresholds 10, 30 and 100 a value of 25 picks the band
	            	// of 30.
	            	for(Element configuracao: listConfiguracoes) {
	                	// A band without intervalo counts as 0, which only matches negative
	                	// percentages.
	                	intervalo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configuracao, "intervalo"));
	                	if (intervalo.doubleValue() > porcentagemPreferencia.doubleValue()) {
	                		preferencia = XMLUtils.getAttributeAsString(configuracao, "legenda");
	                		corFonte = XMLUtils.getAttributeAsString(configuracao, "corfonte");
	                		corFundo = XMLUtils.getAttributeAsString(configuracao, "corfundo");
	                		possuiPreferenciaValida = true;
	                		break;
	                	}
	                }
            	}

            	XMLUtils.addAttributeElement(ctx.getBodyElement(), "possuiPreferencias", possuiPreferenciaValida);
            	XMLUtils.addAttributeElement(ctx.getBodyElement(), "headerPreferencia", StringUtils.getNullAsEmpty(headerPreferencia));
            	// For example, the profit setting gives the label "Lucro da Nota:", and no
            	// configuration gives an empty label.
            	XMLUtils.addAttributeElement(ctx.getBodyElement(), "labelTipoPreferencia", (headerPreferencia == null ? "" : headerPreferencia + " da Nota:"));
            	XMLUtils.addAttributeElement(ctx.getBodyElement(), "legendaPreferencia", preferencia);
            	XMLUtils.addAttributeElement(ctx.getBodyElement(), "corFonte", corFonte);
            	XMLUtils.addAttributeElement(ctx.getBodyElement(), "corFundo", corFundo);
            }

            if (codUsu == null) {
            	codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            }
            // The EXIBIRVALANALRENT flag is returned as stored, with null turned into an empty
            // string.
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
            String podeExibir = StringUtils.getNullAsEmpty(usuarioVO.asString("EXIBIRVALANALRENT"));

            XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeExibirGrafico", podeExibir);
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "possuiIcmsEspecial", possuiIcmsEspecial(jdbc));

            // Both product lists are appended after all the summary attributes.
            ctx.getBodyElement().addContent(produtosComCusto);
            ctx.getBodyElement().addContent(produtosSemCusto);

        } catch (Exception error) {
            MGEModelException.throwMe(error);
        } finally {
            // The JDBC session is closed before the Jape session that was opened first.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
	}

	/**
	 * Returns "S" only when the special ICMS rate parameter is on and TGFAEI has at least one row;
	 * in every other case it returns "N".
	 */
	private String possuiIcmsEspecial(JdbcWrapper jdbc) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")) {
			NativeSql sqlIcmsEspecial = new NativeSql(jdbc);
			sqlIcmsEspecial.appendSql("SELECT 1 FROM TGFAEI");
			ResultSet rs = sqlIcmsEspecial.executeQuery();
			if (rs.next()) {
				return "S";
			}
		}

		return "N";
	}

	/**
	 * Turns each row of a profitability result set into an "entity" element and adds its amounts
	 * to the given statistics. Missing amounts count as zero. Each entity carries raw product
	 * fields, amounts rounded to two places, percentages of revenue and the band legend and
	 * colors. The entities are wrapped in an "entities" element inside one named by
	 * nomeElementoProdutos.
	 */
	private Element buildProdutosElement(List<Element> listConfiguracoes, String tipoConfiguracao,
										ResultSet rs, EstatisticaRentabilidade estatisticaRentabilidade,
										String nomeElementoProdutos) throws Exception {
		Element produtos = new Element(nomeElementoProdutos);
    	Element entitiesElement = new Element("entities");

        Element entityElement = null;
        BigDecimal gv = null;
        BigDecimal cmv = null;
        BigDecimal gf = null;
        BigDecimal fat = null;
        BigDecimal lucro = null;
        BigDecimal mc = null;
        String legenda = null;
        String corFonte = null;
        String corFundo = null;
        BigDecimal porcentagemPreferencia = null;
        BigDecimal intervalo = null;

        while (rs.next()) {
        	gv 		= BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CUSTOVARIAVEL"));
			cmv 	= BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CUSTOGERENCIAL"));
			gf  	= BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PARTCUSTOFIXO"));
			fat 	= BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALORVENDA"));
			lucro   = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LUCRO"));
			// Row margin follows the same formula as the note total, for example 200 - 120 - 30 =
			// 50.
			mc		= fat.subtract(cmv).subtract(gv);

			// The unrounded values are accumulated, so the note totals are not affected by the
			// two-place rounding used for display.
			estatisticaRentabilidade.addSomaGastoVariavel(gv);
			estatisticaRentabilidade.addSomaCustoMercadoriaVendida(cmv);
			estatisticaRentabilidade.addSomaGastoFixo(gf);
			estatisticaRentabilidade.addSomaFaturamento(fat);
			estatisticaRentabilidade.addSomaLucro(lucro);

			entityElement = new Element("entity");
			// Null columns become empty strings; money columns go through toCurrency and the
			// others through toString.
			XMLUtils.addContentElement(entityElement, "CODPROD", 		rs.getBigDecimal("CODPROD") == null ? "" : rs.getBigDecimal("CODPROD").toString());
			XMLUtils.addContentElement(entityElement, "DESCRPROD", 		rs.getString("DESCRPROD") == null ? "" : rs.getString("DESCRPROD").toString());
			XMLUtils.addContentElement(entityElement, "QTDNEG", 		rs.getBigDecimal("QTDNEG") == null ? "" : rs.getBigDecimal("QTDNEG").toString());
			XMLUtils.addContentElement(entityElement, "VLRUNIT", 		rs.getBigDecimal("VLRUNIT") == null ? "" : BigDecimalUtil.toCurrency(rs.getBigDecimal("VLRUNIT")));
			XMLUtils.addContentElement(entityElement, "VLRLIQ", 		rs.getBigDecimal("VLRLIQ") == null ? "" : BigDecimalUtil.toCurrency(rs.getBigDecimal("VLRLIQ")));
			XMLUtils.addContentElement(entityElement, "VLRTOT", 		rs.getBigDecimal("VLRTOT") == null ? "" : BigDecimalUtil.toCurrency(rs.getBigDecimal("VLRTOT")));
			XMLUtils.addContentElement(entityElement, "PRECOTAB", 		rs.getBigDecimal("PRECOTAB") == null ? "" : BigDecimalUtil.toCurrency(rs.getBigDecimal("PRECOTAB")));
			XMLUtils.addContentElement(entityElement, "LEGENDA", 		" ");
			XMLUtils.addContentElement(entityElement, "MARCA",    		rs.getString("MARCA") == null ? "" : rs.getString("MARCA").toString());

			XMLUtils.addContentElement(entityElement, "GASTOVAR", 		BigDecimalUtil.getRounded(gv, 2).toString());
			XMLUtils.addContentElement(entityElement, "CUSTOMERCVEND", 	BigDecimalUtil.getRounded(cmv, 2).toString());
			XMLUtils.addContentElement(entityElement, "GASTOFIXO", 		BigDecimalUtil.getRounded(gf, 2).toString());
			XMLUtils.addContentElement(entityElement, "FATURAMENTO",    BigDecimalUtil.getRounded(fat, 2).toString());
			XMLUtils.addContentElement(entityElement, "LUCRO",    		BigDecimalUtil.getRounded(lucro, 2).toString());
			XMLUtils.addContentElement(entityElement, "MARGEMCONTRIB",  BigDecimalUtil.getRounded(mc, 2).toString());

			//Percentual
			if (fat.doubleValue() == 0.0) {
			 // Only the divisor is replaced; the totals and the FATURAMENTO element already
			 // received the real zero, while the percentages show raw values times 100.
			 fat = BigDecimal.ONE;
			}
			XMLUtils.addContentElement(entityElement, "PERCENTCMV", 	   CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((cmv.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
			XMLUtils.addContentElement(entityElement, "PERCENTGV", 		   CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((gv.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
			XMLUtils.addContentElement(entityElement, "PERCENTGF", 		   CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((gf.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
			XMLUtils.addContentElement(entityElement, "PERCENTMC", 		   CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((mc.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");
			XMLUtils.addContentElement(entityElement, "PERCENTLUCRO", 	   CURRENCY_FORMAT.format(BigDecimalUtil.getRounded((lucro.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100))), 3))+"%");

			// Reset for every row so that a row without a matching band does not inherit the
			// previous row's legend and colors.
			legenda = "";
            corFonte = "";
            corFundo = "";
			if (tipoConfiguracao != null) {
				porcentagemPreferencia = null;
				if (TIPO_CONFIGURACAO_MARGEM_CONTRIBUICAO.equals(tipoConfiguracao)) {
                    porcentagemPreferencia = (fat.doubleValue() == 0.0 ? ZERO_SCALE_3 : mc.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100)));
                } else {
                    porcentagemPreferencia = (fat.doubleValue() == 0.0 ? ZERO_SCALE_3 : lucro.divide(fat, new MathContext(64, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100)));
                }
				// Same first-match rule as the note-level band, applied to the row's own
				// percentage.
				for(Element configuracao: listConfiguracoes) {
                	intervalo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configuracao, "intervalo"));
                	if (intervalo.doubleValue() > porcentagemPreferencia.doubleValue()) {
                		legenda = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(configuracao, "legenda"));
                		corFonte = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(configuracao, "corfonte"));
                		corFundo = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(configuracao, "corfundo"));
                		break;
                	}
                }
			}

			XMLUtils.addContentElement(entityElement, "LEGENDA", 	legenda);
			XMLUtils.addContentElement(entityElement, "CORFONTE", 	corFonte);
			XMLUtils.addContentElement(entityElement, "CORFUNDO", 	corFundo);

			entitiesElement.addContent(entityElement);
			// Counts one per emitted row; getDadosRentabilidade compares the sum of both groups
			// with the grouped item count.
			estatisticaRentabilidade.addContRentabilidade(1);
		}
        produtos.addContent(entitiesElement);
        return produtos;
    }

	/**
	 * Returns the note header fields as attributes of an "informacoes" element, plus the first and
	 * last due dates and the value-weighted average term of the note's financial installments.
	 */
	public void getInformacoesNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");

			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",  new Object[]{nuNota});

			Element informacoesNota = new Element("informacoes");

			// Dates are sent as day/month/year text, for example 05/03/2024.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// Each missing numeric field becomes an empty string instead of being left out of the
			// element.
			informacoesNota.setAttribute("numNota", 	cabecalhoVO.asBigDecimal("NUMNOTA") == null ? "" : cabecalhoVO.asBigDecimal("NUMNOTA").toString());
			informacoesNota.setAttribute("serieNota", 	StringUtils.getNullAsEmpty(cabecalhoVO.asString("SERIENOTA")));
			informacoesNota.setAttribute("dtNeg", 		cabecalhoVO.asTimestamp("DTNEG") == null ? "" : sdf.format(cabecalhoVO.asTimestamp("DTNEG")));
			informacoesNota.setAttribute("dtPrevent", 	cabecalhoVO.asTimestamp("DTPREVENT") == null ? "" : sdf.format(cabecalhoVO.asTimestamp("DTPREVENT")));
			informacoesNota.setAttribute("codParc", 	cabecalhoVO.asBigDecimal("CODPARC") == null ? "" : cabecalhoVO.asBigDecimal("CODPARC").toString());
			informacoesNota.setAttribute("codTipoPer", 	cabecalhoVO.asBigDecimal("CODTIPOPER") == null ? "" : cabecalhoVO.asBigDecimal("CODTIPOPER").toString());
			informacoesNota.setAttribute("codTipVenda", cabecalhoVO.asBigDecimal("CODTIPVENDA") == null ? "" : cabecalhoVO.asBigDecimal("CODTIPVENDA").toString());
			informacoesNota.setAttribute("vlrNota",		cabecalhoVO.asBigDecimal("VLRNOTA") == null ? "" : cabecalhoVO.asBigDecimal("VLRNOTA").toString());
			informacoesNota.setAttribute("codNat", 		cabecalhoVO.asBigDecimal("CODNAT") == null ? "" : cabecalhoVO.asBigDecimal("CODNAT").toString());
			informacoesNota.setAttribute("codCencus", 	cabecalhoVO.asBigDecimal("CODCENCUS") == null ? "" : cabecalhoVO.asBigDecimal("CODCENCUS").toString());
			informacoesNota.setAttribute("codProj", 	cabecalhoVO.asBigDecimal("CODPROJ") == null ? "" : cabecalhoVO.asBigDecimal("CODPROJ").toString());
			informacoesNota.setAttribute("codVend", 	cabecalhoVO.asBigDecimal("CODVEND") == null ? "" : cabecalhoVO.asBigDecimal("CODVEND").toString());
			informacoesNota.setAttribute("observacao", 	StringUtils.getNullAsEmpty(cabecalhoVO.asString("OBSERVACAO")));
			informacoesNota.setAttribute("vlrDescTot", 	cabecalhoVO.asBigDecimal("VLRDESCTOT") == null ? "" : cabecalhoVO.asBigDecimal("VLRDESCTOT").toString());
			informacoesNota.setAttribute("placa", 		StringUtils.getNullAsEmpty(cabecalhoVO.asString("Veiculo.PLACA")));
			informacoesNota.setAttribute("tipMov", 		StringUtils.getNullAsEmpty(cabecalhoVO.asString("TIPMOV")));
			informacoesNota.setAttribute("vlrFrete", cabecalhoVO.asBigDecimal("VLRFRETE") == null ? "" : cabecalhoVO.asBigDecimal("VLRFRETE").toString());
			informacoesNota.setAttribute("vlrDestaque", cabecalhoVO.asBigDecimal("VLRDESTAQUE") == null ? "" : cabecalhoVO.asBigDecimal("VLRDESTAQUE").toString());
			informacoesNota.setAttribute("vlrOutros", cabecalhoVO.asBigDecimal("VLROUTROS") == null ? "" : cabecalhoVO.asBigDecimal("VLROUTROS").toString());

			informacoesNota.setAttribute("codEmp", StringUtils.getNullAsEmpty(cabecalhoVO.asBigDecimal("CODEMP")));

			// One aggregate query over TGFFIN for the note returns MIN and MAX of DTVENC and the
			// average term weighted by each installment's value.
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT MIN(DTVENC) AS PRIMEIROVENCTO ");
			sql.appendSql(" , MAX(DTVENC) AS ULTIMOVENCTO ");
			// Dialeto 0: aritmética de datas no estilo Oracle
			if (jdbc.getDialect() == 0) {
				// Weighted term: two installments of 100 at 30 days and 300 at 60 days give (3000
				// + 18000) / 400 = 52.5 days.
				sql.appendSql(" , SUM(VLRDESDOB * (DTVENC - DTNEG)) / SUM(VLRDESDOB) AS PRAZOMEDIO ");
			} else {
				// Other dialects compute the day difference with DATEDIFF instead of subtracting
				// dates.
				sql.appendSql(" , SUM(VLRDESDOB * DATEDIFF(DAY, DTNEG - DTVENC, 0)) / SUM(VLRDESDOB) AS PRAZOMEDIO ");
			}
			sql.appendSql(" FROM TGFFIN ");
			sql.appendSql(" WHERE NUNOTA = ? " );
			sql.addParameter(nuNota);

			ResultSet rs = sql.executeQuery();

			// An aggregate always returns one row; with no installments its columns are null and
			// the attributes become empty strings.
			if (rs.next()) {
				informacoesNota.setAttribute("primeiroVenc", 	rs.getDate("PRIMEIROVENCTO") == null ? "" : sdf.format(rs.getDate("PRIMEIROVENCTO")));
				informacoesNota.setAttribute("ultimoVenc", 		rs.getDate("ULTIMOVENCTO") == null ? "" : sdf.format(rs.getDate("ULTIMOVENCTO")));
				informacoesNota.setAttribute("prazoMedio", 		rs.getBigDecimal("PRAZOMEDIO") == null ? "" : BigDecimalUtil.getRounded(rs.getBigDecimal("PRAZOMEDIO"),2).toString());
			}

			ctx.getBodyElement().addContent(informacoesNota);

		} catch (Exception error) {
        	MGEModelException.throwMe(error);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
	}

	/**
	 * Groups the financial discounts of a note, or of a title when no note is given, by discount
	 * code. For each code it returns the summed value, its share of vlr and the partner's
	 * contracted percentage at dtRef. It only opens a JDBC session, with no Jape session.
	 */
	public void getTotaisFinanNotas(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(params, "nuFin");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
			BigDecimal vlr = XMLUtils.getAttributeAsBigDecimal(params, "vlr");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(params, "codParc");
			Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(params, "dtRef");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DFN.CODDESC, ");
			sql.appendSql("     DFI.DESCRDESC, ");
			sql.appendSql("     SUM(VLRDESC) AS VLRDESC ");
			sql.appendSql(" FROM TGFDFN DFN, TGFDFI DFI ");
			// When both are given, the note number wins and the title number is ignored.
			if (nuNota != null) {
				sql.appendSql(" WHERE DFN.NUNOTA = ? ");
				sql.addParameter(nuNota);
			} else if (nuFin != null) {
				sql.appendSql(" WHERE DFN.NUFIN = ? ");
				sql.addParameter(nuFin);
			}
			sql.appendSql("     AND DFN.CODDESC = DFI.CODDESC ");
			sql.appendSql(" GROUP BY DFN.CODDESC, DFI.DESCRDESC ");

			ResultSet rs = sql.executeQuery();

			Element descontos = new Element("descontos");

			while (rs.next()) {
				Element desconto = new Element("desconto");

				desconto.setAttribute("codDesc", rs.getBigDecimal("CODDESC").toString());
				desconto.setAttribute("descrDesc", rs.getString("DESCRDESC"));

				BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRDESC"));
				desconto.setAttribute("vlrDesc", BigDecimalUtil.toCurrency(vlrDesc));
				// A zero vlr reports "100" instead of dividing. Otherwise a 25 discount on 500
				// gives 5.0000, computed in double and rounded to four places.
				if (BigDecimal.ZERO.compareTo(vlr) == 0) {
					desconto.setAttribute("percNum", "100");
				} else {
							desconto.setAttribute("percNum", BigDecimalUtil.getRounded(((vlrDesc.doubleValue() / vlr.doubleValue()) * 100), 4).toString());
				}

				// The contracted percentage is looked up per code for the partner and reference
				// date, and is zero when no row matches.
				desconto.setAttribute("percFinan", BigDecimalUtil.getRounded(buscarPercentual(jdbc, rs.getBigDecimal("CODDESC"), codParc, dtRef), 4).toString());
				descontos.addContent(desconto);
			}

			ctx.getBodyElement().addContent(descontos);

		} catch (Exception error) {
			MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For title nuFin, creates one DescontoFinanceiroAplicado record per discount code returned by
	 * the query. The contracted value is either a percentage of vlrDesdob or the contract amount
	 * minus what was already applied in its period. Records are stamped with the logged user and
	 * the current time, and any failure marks the transaction for rollback.
	 */
	public void incluirDescontos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(params, "nuFin");
			BigDecimal vlrDesdob  = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "vlrDesdob"));

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queTGFDFP_DFI.sql");
			sql.setNamedParameter("NUFIN", nuFin);

			ResultSet rs = sql.executeQuery();
			// Holds -1 so the first row always differs. Only the first row of each consecutive run
			// of one CODDESC creates a record, so rows of one code must arrive together.
			int ultimoCodDesc = -1;

			while (rs.next()) {
				if (rs.getInt("CODDESC") != ultimoCodDesc) {
					DynamicVO descFinanAplicadoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DescontoFinanceiroAplicado");
					descFinanAplicadoVO.setProperty("NUFIN", nuFin);
					descFinanAplicadoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
					descFinanAplicadoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
					ultimoCodDesc = rs.getInt("CODDESC");
					descFinanAplicadoVO.setProperty("CODDESC", BigDecimal.valueOf(ultimoCodDesc));

					// With a percentage, the value is vlrDesdob * PERCDESC / 100 in double, for
					// example 2000 * 5 / 100 = 100.
					if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCDESC"))) != 0) {
						descFinanAplicadoVO.setProperty("VLRDESCCONTRATADO", BigDecimal.valueOf(vlrDesdob.doubleValue() * rs.getDouble("PERCDESC") / 100));
					} else {
						// Without a percentage, the remaining amount is VLRDESC minus
						// TOTALAPLICADO for the partner, period, title and code, for example 300 -
						// 120 = 180. With no row, the property keeps its default.
						NativeSql descAplicadoSql = new NativeSql(jdbc);
						descAplicadoSql.loadSql(getClass(), "queSomaDescAplicado.sql");
						descAplicadoSql.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
						descAplicadoSql.setNamedParameter("DTINICIO", rs.getTimestamp("DTINICIO"));
						descAplicadoSql.setNamedParameter("DTFIM", rs.getTimestamp("DTFIM"));
						descAplicadoSql.setNamedParameter("NUFIN", nuFin);
						descAplicadoSql.setNamedParameter("CODDESC", rs.getBigDecimal("CODDESC"));
						ResultSet rsDescAplicado = descAplicadoSql.executeQuery();
						if (rsDescAplicado.next()) {
							descFinanAplicadoVO.setProperty("VLRDESCCONTRATADO", BigDecimal.valueOf(rs.getDouble("VLRDESC") - rsDescAplicado.getDouble("TOTALAPLICADO")));
						}
					}
					dwfEntityFacade.createEntity("DescontoFinanceiroAplicado", (EntityVO) descFinanAplicadoVO);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Shared core of every release and denial. A first pass takes a distributed lock per requested
	 * record and fails at once if any is held elsewhere. A second pass loads each record, decides
	 * release, cancel, approve or deny, and applies the side effects tied to its event. It then
	 * persists the record and chains any cascade, conference, financial or accounting updates.
	 * Returns a "notas" element with the notes that became eligible for automatic confirmation,
	 * and releases every lock taken in finally.
	 */
	private Element liberarNegarLimites(LiberacaoParam param) throws Exception {
		EntityFacade dwfEntityFacade= param.dwfEntityFacade;
		JdbcWrapper jdbc = param.jdbc;
		BigDecimal codUsu = param.codUsu;
		List<Element> itens = param.itens;
		String liberar = param.liberar;
		String obsLiberador  = param.obsLiberador;
		BigDecimal vlrLib = param.vlrLib;
		boolean podeConfirmarNotaAutomaticamente = param.podeConfirmarNotaAutomaticamente;
		// All handles are collected so the finally block can release every lock taken, even when a
		// later item fails.
		Collection<ResourceLock.LockHandle> locks = new ArrayList<>();

		try {
	        for (Iterator<Element> iterator = itens.iterator(); iterator.hasNext();) {
	        	Element item = iterator.next();

	        	BigDecimal nuChave = XMLUtils.getAttributeAsBigDecimal(item, "nuChave");
	        	String tabela = XMLUtils.getAttributeAsString(item, "tabela");
	            BigDecimal evento = XMLUtils.getAttributeAsBigDecimal(item, "evento");
	            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(item, "sequencia");
	            BigDecimal seqCascata = XMLUtils.getAttributeAsBigDecimal(item, "seqCascata");
	            BigDecimal nucll = XMLUtils.getAttributeAsBigDecimal(item, "nucll");

	            // The lock name holds the full six-part key, so two requests for the same record
	            // conflict while different records can proceed at once. A null handle means
	            // another holder has it.
	            ResourceLock.LockHandle lk = ResourceLock.getDistributedLock("br.com.meldaria.liberar.negar.limites.pela.tela@"+nuChave+":"+tabela+":"+evento+":"+sequencia+":"+seqCascata+":"+nucll, false);
	            if (lk == null) {
	            	// Locks already taken for earlier items are still released by the finally
	            	// block when this throws.
	            	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03921", new IllegalStateException("Já existe uma liberação em andamento para esta liberação [chave: "+nuChave+", tabela: "+tabela+", evento: "+evento+", sequencia: "+sequencia+", sequencia cascata: "+seqCascata+"e NUCLL: "+nucll+"]"));
	            } else {
	            	locks.add(lk);
	            }
	        }

	        Element notasLiberadas = new Element("notas");
	        // One timestamp is shared by every item decided in this call.
	        Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());
	        for (Iterator<Element> iterator = itens.iterator(); iterator.hasNext();) {
	        	Element item = iterator.next();

	        	BigDecimal nuChave = XMLUtils.getAttributeAsBigDecimal(item, "nuChave");
	        	String tabela = XMLUtils.getAttributeAsString(item, "tabela");
	            BigDecimal evento = XMLUtils.getAttributeAsBigDecimal(item, "evento");
	            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(item, "sequencia");
	            BigDecimal seqCascata = XMLUtils.getAttributeAsBigDecimal(item, "seqCascata");
	            BigDecimal nucll = XMLUtils.getAttributeAsBigDecimal(item, "nucll");

	            PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[]
	            		{nuChave, tabela, evento, sequencia, seqCascata, nucll});

	            boolean isUltimaLiberacao = true;
	            DynamicVO liberacaoLimiteVO = null;
	            liberacaoLimiteVO = (DynamicVO) persistentLocalEntity.getValueObject();
	            // For cascade records, it is the last step only if no record with the same key,
	            // event, table and sequence has a higher ORDEM. An ORDEM of 0 is treated as 999,
	            // so such a record is compared against values above 999.
	            if (seqCascata.intValue() != 0) {
	                BigDecimal ordem;
	                if (liberacaoLimiteVO.asInt("ORDEM") == 0) {
	                    ordem = BigDecimalUtil.valueOf(999L);
	                } else {
	                    ordem = liberacaoLimiteVO.asBigDecimal("ORDEM");
	                }
	            	Collection libsAcima = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite",
	            			"this.NUCHAVE = ? AND this.EVENTO = ? AND this.TABELA = ? AND this.SEQUENCIA = ? AND nullValue(ORDEM, 0) > ?",
	            			new Object[]
	            			{nuChave, evento, tabela, sequencia, ordem}));
	            	isUltimaLiberacao = libsAcima.isEmpty();
	            }

	            // Without an explicit decision the call toggles: an unreleased record is released
	            // at its current value, and a released one is cancelled. A cancel is allowed only
	            // on the last step of a cascade.
	            if (StringUtils.getEmptyAsNull(liberar) == null) {
	            	if (liberacaoLimiteVO.getProperty("DHLIB") == null) {
	            		// Setting liberar here also affects the later items of the same call,
	            		// which then go through the explicit "S" branch.
	            		liberar = "S";
	            		liberacaoLimiteVO.setProperty("VLRLIBERADO", liberacaoLimiteVO.asBigDecimal("VLRATUAL"));
				        liberacaoLimiteVO.setProperty("CODUSULIB", codUsu);
					    liberacaoLimiteVO.setProperty("DHLIB", dataHoraAtual);
					    liberacaoLimiteVO.setProperty("REPROVADO", "N");
					    // Event 45 also updates the laudo header named by NUCLL, with "L"/"S" on
					    // release and "A"/"N" on cancel.
					    if (liberacaoLimiteVO.asInt("EVENTO") == 45) {
					    	atualizarCabecalhoLaudo("L", "S", liberacaoLimiteVO.asBigDecimal("NUCLL"), dwfEntityFacade);
					    }
		            	// autorizarFinanceiro changes nothing unless the event is 24.
		            	autorizarFinanceiro(dwfEntityFacade, liberacaoLimiteVO, "S");
	            	} else {
			            if (!isUltimaLiberacao)
			                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03923", new IllegalStateException("Esta liberação não é a ultima da cascata no momento, portanto não pode ser cancelada."));
			            // Cancelling clears the released value and date, sets the releasing user
			            // to zero and leaves the record not rejected.
			            liberacaoLimiteVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
				        liberacaoLimiteVO.setProperty("DHLIB", null);
				        liberacaoLimiteVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				        liberacaoLimiteVO.setProperty("REPROVADO", "N");
				        if (liberacaoLimiteVO.asInt("EVENTO") == 45) {
					    	atualizarCabecalhoLaudo("A", "N", liberacaoLimiteVO.asBigDecimal("NUCLL"), dwfEntityFacade);
				        }
	            		autorizarFinanceiro(dwfEntityFacade, liberacaoLimiteVO, "N");
	            	}
	            } else {
			        // An explicit approval uses vlrLib, or VLRATUAL when vlrLib is zero; for
			        // example vlrLib 0 with VLRATUAL 800 releases 800.
			        if ("S".equals(liberar)) {
                        liberacaoLimiteVO.setProperty("REPROVADO", "N");
                        liberacaoLimiteVO.setProperty("VLRLIBERADO", vlrLib.doubleValue() == 0.0 ? liberacaoLimiteVO.asBigDecimal("VLRATUAL") : vlrLib);
                        autorizarFinanceiro(dwfEntityFacade, liberacaoLimiteVO, "S");
			        } else {
			            // Any explicit value other than "S" is a denial, and a denial is refused
			            // unless this is the last step of its cascade.
			            if (!isUltimaLiberacao)
			                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03922", new IllegalStateException("Esta liberação não é a ultima da cascata no momento, portanto não pode ser negada."));
			            liberacaoLimiteVO.setProperty("REPROVADO", "S");
			            autorizarFinanceiro(dwfEntityFacade, liberacaoLimiteVO, "N");
			        }
		            // Explicit decisions, approvals and denials alike, stamp the time, the
		            // deciding user and the observation.
		            liberacaoLimiteVO.setProperty("DHLIB", dataHoraAtual);
		            liberacaoLimiteVO.setProperty("CODUSULIB", codUsu);
		            liberacaoLimiteVO.setProperty("OBSLIB", obsLiberador);
	            }

	            // For event 23 the operation type of the source document decides whether a bonus
	            // limit must cover the released value. The source is the title for TGFFIN, or the
	            // note for TGFCAB and TGFITE.
	            if (liberacaoLimiteVO.asInt("EVENTO") == 23) {
	                Timestamp dhAlter = null;
	                BigDecimal codTipoPer = null;
	                Timestamp dtNegociacao = null;
	                if ("TGFFIN".equals(liberacaoLimiteVO.asString("TABELA"))) {
	                    DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", liberacaoLimiteVO.asBigDecimal("NUCHAVE"));
	                    dhAlter = financeiroVO.asTimestamp("DHTIPOPER");
	                    codTipoPer = financeiroVO.asBigDecimal("CODTIPOPER");
	                    dtNegociacao = financeiroVO.asTimestamp("DTNEG");
	                } else if ("TGFCAB-TGFITE".indexOf(liberacaoLimiteVO.asString("TABELA")) > -1) {
	                    DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", liberacaoLimiteVO.asBigDecimal("NUCHAVE"));
	                    dhAlter = cabecalhoVO.asTimestamp("DHTIPOPER");
	                    codTipoPer = cabecalhoVO.asBigDecimal("CODTIPOPER");
	                    dtNegociacao = cabecalhoVO.asTimestamp("DTNEG");
	                }

	                // The operation type is versioned, so both its code and its change timestamp
	                // are needed to find it.
	                if (dhAlter != null && codTipoPer != null) {
	                    DynamicVO tipoOperacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]
	                    		{codTipoPer, dhAlter});
	                    // When the released value is positive or TIPMOV is "D", the first limit
	                    // row whose VLRLIMITE - TOTALLIB covers VLRLIBERADO is chosen. For example
	                    // 1000 - 700 = 300 covers 250 but not 400. With no such row the whole call
	                    // fails.
	                    if (liberacaoLimiteVO.asDouble("VLRLIBERADO") > 0.0 || "D".equals(tipoOperacaoVO.asString("TIPMOV"))) {
	                        NativeSql sql = new NativeSql(jdbc);
	                        sql.loadSql(getClass(), "queTotLiberadoBonif.sql");
	                        sql.setNamedParameter("CODUSU", liberacaoLimiteVO.asBigDecimal("CODUSULIB"));
	                        sql.setNamedParameter("DTNEG", dtNegociacao);
	                        sql.setNamedParameter("NUNOTA", liberacaoLimiteVO.asBigDecimal("NUCHAVE"));
	                        ResultSet rs = sql.executeQuery();
	                        BigDecimal nulbo = null;
	                        while (rs.next()) {
	                            double disponivel = rs.getDouble("VLRLIMITE") - rs.getDouble("TOTALLIB");
	                            if (disponivel >= liberacaoLimiteVO.asBigDecimal("VLRLIBERADO").doubleValue()) {
	                                nulbo = rs.getBigDecimal("NULBO");
	                                break;
	                            }
	                        }
	                        if (nulbo == null)
	                            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03924", new PersistenceException("Valor acima do permitido."));
	                        liberacaoLimiteVO.setProperty("NULBO", nulbo);
	                    }
	                }
	            }
	            // Event 16 may not be approved for less than its current value; the check runs
	            // before the record is written.
	            if ("N".equals(liberacaoLimiteVO.asString("REPROVADO")) && liberacaoLimiteVO.asInt("EVENTO") == 16 && liberacaoLimiteVO.asDouble("VLRLIBERADO") < liberacaoLimiteVO.asDouble("VLRATUAL"))
	                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03925", new PersistenceException("Metas de Despesa não pode ser liberado a menor."));

	            // Only here are the decision and NULBO written to the record; the event checks
	            // above throw before this point.
	            persistentLocalEntity.setValueObject((EntityVO) liberacaoLimiteVO);

	            // The next step of a cascade is created only for cascade records that were just
	            // approved and carry a release date.
	            if (liberacaoLimiteVO.asInt("SEQCASCATA") != 0 && "N".equals(liberacaoLimiteVO.asString("REPROVADO")) && liberacaoLimiteVO.asTimestamp("DHLIB") != null) {
	            	LiberacaoAlcadaHelper.inserirLiberacaoCascata(dwfEntityFacade, jdbc, liberacaoLimiteVO);
	            }

	            // For event 64 on the conference tables, a rejection marks the note for recount.
	            // An approval with no other pending releases reprocesses the conference when
	            // AOLIBERAR is "R" and marks a recount otherwise.
	            if (liberacaoLimiteVO.asInt("EVENTO") == 64 && "TGFCON2-TGFCOI2".indexOf(liberacaoLimiteVO.asString("TABELA")) > -1 && liberacaoLimiteVO.asTimestamp("DHLIB") != null) {
					DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[]
							{liberacaoLimiteVO.asBigDecimal("NUCHAVE")});
					DynamicVO cabVO = conferenciaVO.asDymamicVO("CabecalhoNota");

					ConferenciaHelper helper = new ConferenciaHelper(cabVO.asBigDecimal("NUNOTA"));
					if ("S".equals(liberacaoLimiteVO.asString("REPROVADO"))){
			        	helper.marcarRecontagem();
					}else {
						DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
						if (!helper.existemLiberacoesPendentes()) {
				            if ("R".equals(configConfVO.asString("AOLIBERAR"))) {
				                helper.reprocessarConferencia();
				            } else {
				                helper.marcarRecontagem();
				            }
						}
					}
				}

				// Event 16 without an approval, which includes a toggle cancel, moves VLRDESDOB
				// back into VLRALIBERAR and zeroes VLRDESDOB. This is refused when the title is
				// already settled.
				if (liberacaoLimiteVO.asInt("EVENTO") == 16 && !"S".equals(liberar)) {
					// Ignora a validação do Financeiro durante a alteração no processo da liberação
					boolean oldPropertyIgnoraValidacao = (Boolean) JapeSessionContext.getProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE);
					try {
						JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);

						PersistentLocalEntity ple = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", liberacaoLimiteVO.asBigDecimal("NUCHAVE"));
						DynamicVO finVO = (DynamicVO) ple.getValueObject();
						if (null != finVO.asTimestamp("DHBAIXA")) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05714", new IllegalStateException("O título Nro. Único " + finVO.asBigDecimal("NUFIN") + " que gerou esta solicitação já foi baixado, portanto não se pode revogar a liberação."));
						}

				        finVO.setProperty("VLRALIBERAR", finVO.asBigDecimal("VLRDESDOB"));
				        finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
				        ple.setValueObject((EntityVO) finVO);
					} finally {
						JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao);
					}
		        }

	            // Approved, released note records are reported when automatic confirmation was
	            // requested, the note is not in status "L" and it has no pending releases. Each
	            // qualifying item adds its own element, so one note can appear more than once.
	            if (podeConfirmarNotaAutomaticamente
	            		&& "N".equals(liberacaoLimiteVO.asString("REPROVADO"))
	                    && liberacaoLimiteVO.asTimestamp("DHLIB") != null
	                    && "TGFCAB-TGFITE".indexOf(liberacaoLimiteVO.asString("TABELA")) > -1) {
                	BigDecimal nuNota = liberacaoLimiteVO.asBigDecimal("NUCHAVE");
                	
                	String statusnota = (String) NativeSql.getColumnValue("STATUSNOTA", "TGFCAB", "NUNOTA=?", new Object[] {nuNota}, jdbc);

                	if (!"L".equals(statusnota) && !LiberacaoAlcadaHelper.temLiberacaoPendente(nuNota)) {
	                	Element nota = new Element("nunota");
                		nota.addContent(nuNota.toString());
                		notasLiberadas.addContent(nota);
                    }
                }

	            // Event 79 sets the accounting block release to "A" when approved and "R" when
	            // rejected.
	            if (liberacaoLimiteVO.asInt("EVENTO") == 79) {
	                boolean aprovado = "N".equals(liberacaoLimiteVO.asString("REPROVADO"));
	                atualizarLiberacaoBloqueioContabil(aprovado, liberacaoLimiteVO.asBigDecimal("NUCHAVE"), dwfEntityFacade);
	            }
	        }

	        return notasLiberadas;
		} finally {
			if (locks != null) {
				for (ResourceLock.LockHandle lk: locks) {
	                ResourceLock.release(lk);
				}
			}
		}
	}

	/**
	 * Only for event 24: writes the given flag into AUTORIZADO of the title whose number is the
	 * record's NUCHAVE.
	 */
	private void autorizarFinanceiro(EntityFacade dwfEntityFacade, final DynamicVO liberacaoLimiteVO, String autorizado) throws Exception {
        if (liberacaoLimiteVO.asInt("EVENTO") == 24) {
            PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", liberacaoLimiteVO.asBigDecimal("NUCHAVE"));
            DynamicVO financeiroVO = (DynamicVO) finEntity.getValueObject();
            financeiroVO.setProperty("AUTORIZADO", autorizado);
            finEntity.setValueObject((EntityVO) financeiroVO);
        }
	}

	/**
	 * Programmatic entry point. It turns each SolicitacaoLib key into a "solicitacao" element with
	 * the attribute names the core method reads. It always sends an explicit decision, no
	 * observation, a zero vlrLib and no automatic confirmation, and it runs the whole batch in one
	 * transaction block.
	 */
	public void liberarNegarLimites(BigDecimal codUsu, List solicitacoes, boolean liberar) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
        	hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            {
				List<Element> itens = new ArrayList<>();
	            for (Iterator iterator = solicitacoes.iterator(); iterator.hasNext();) {
					SolicitacaoLib solicitacao = (SolicitacaoLib) iterator.next();

		        	SolicitacaoLib.ChavePrimaria chave = solicitacao.chave();

		        	Element solicElement = new Element("solicitacao");
		        	solicElement.setAttribute("nuChave", chave.nuChave.toString());
		        	solicElement.setAttribute("tabela",  chave.tabela);
		        	solicElement.setAttribute("evento", chave.evento.toString());
		        	solicElement.setAttribute("sequencia", chave.sequencia.toString());
		        	solicElement.setAttribute("seqCascata", chave.seqCascata.toString());
		        	solicElement.setAttribute("nucll", chave.nucll.toString());
		        	itens.add(solicElement);
				}

				final LiberacaoParam param = new LiberacaoParam();
				param.dwfEntityFacade = dwfEntityFacade;
				param.codUsu = codUsu;
				param.itens = itens;
				// The boolean becomes "S" or "N", so this path never uses the toggle mode of the
				// core method.
				param.liberar = (liberar ? "S" : "N");
				param.obsLiberador = null;
				// A zero vlrLib makes approvals release each record's own VLRATUAL.
				param.vlrLib = BigDecimal.ZERO;
				param.podeConfirmarNotaAutomaticamente = false;

				// The JDBC session is opened inside the transaction block and stored in param just
				// before the core method runs, then closed in the block's finally.
				hnd.execWithTX(new JapeSession.TXBlockRedoable() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;

						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
				            jdbc.openSession();

				        	param.jdbc = jdbc;

				        	// The returned notes element is not used by this entry point.
				        	liberarNegarLimites(param);
			            } finally {
			                JdbcWrapper.closeSession(jdbc);
			            }
					}
				});
            }
		} catch(Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
		    JapeSession.close(hnd);
		}
	}

	/**
	 * Releases or denies the items sent as "item" children of the request body. Each item gets its
	 * own core call with a one-element list, its own VLRLIB and the shared decision, observation
	 * and confirmation flag. Every returned "notas" element is appended to the response. User zero
	 * is refused, and any failure marks the transaction for rollback.
	 */
	public void liberarSolicitacoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;

		try {
        	hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String liberar = XMLUtils.getContentChildAsString(params, "LIBERAR");
        	Boolean confirmar = XMLUtils.getContentChildAsBoolean(params, "CONFIRMAR").booleanValue();
        	// The observation arrives Base64-encoded and is decoded before being stored.
        	String obsLiberador  = decodeB64(XMLUtils.getContentChildAsString(params, "OBSLIB"));
        	BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

        	// A missing user code is treated as zero and refused the same way.
        	if (BigDecimalUtil.getValueOrZero(codUsuLogado).intValue() == 0) {
        		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03926", new Exception("O usuário ZERO não pode liberar limites."));
        	}

        	// Items are read from the request body itself, not from the params element.
        	for (Object oItem: ctx.getRequestBody().getChildren("item")) {
        		Element itemLiberacao = (Element) oItem;

        		BigDecimal nuChave = XMLUtils.getContentChildAsBigDecimal(itemLiberacao, "NUCHAVE");
        		String tabela = XMLUtils.getContentChildAsString(itemLiberacao, "TABELA");
        		BigDecimal evento = XMLUtils.getContentChildAsBigDecimal(itemLiberacao, "EVENTO");
        		BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(itemLiberacao, "SEQUENCIA");
        		BigDecimal seqCascata = XMLUtils.getContentChildAsBigDecimal(itemLiberacao, "SEQCASCATA");
        		BigDecimal nucll = XMLUtils.getContentChildAsBigDecimal(itemLiberacao, "NUCLL");
        		BigDecimal vlrLib = XMLUtils.getContentChildAsBigDecimal(itemLiberacao, "VLRLIB");

	        	Element solicElement = new Element("solicitacao");
	        	solicElement.setAttribute("nuChave", nuChave.toString());
	        	solicElement.setAttribute("tabela", tabela);
	        	solicElement.setAttribute("evento", evento.toString());
	        	solicElement.setAttribute("sequencia", sequencia.toString());
	        	solicElement.setAttribute("seqCascata", seqCascata.toString());
	        	solicElement.setAttribute("nucll", nucll.toString());

				// A one-element list means each item's lock is taken and released in its own core
				// call.
				List<Element> itens = new ArrayList<>();
	        	itens.add(solicElement);

				LiberacaoParam param = new LiberacaoParam();
				param.dwfEntityFacade = dwfEntityFacade;
				param.jdbc = jdbc;
				param.codUsu = codUsuLogado;
				param.itens = itens;
				param.liberar = liberar;
				param.obsLiberador = obsLiberador;
				param.vlrLib = vlrLib;
				param.podeConfirmarNotaAutomaticamente = confirmar;

	        	ctx.getBodyElement().addContent(liberarNegarLimites(param));
        	}
		} catch(Exception e) {
		    throwsMGEExceptionRollingBack(e);
		} finally {
            JdbcWrapper.closeSession(jdbc);
		    JapeSession.close(hnd);
		}
	}

	/**
	 * Returns null for null input; otherwise it decodes the Base64 text and reads each byte as one
	 * ISO-8859-1 character.
	 */
	private String decodeB64(String orig)
			throws UnsupportedEncodingException
	{
		if (orig == null)
			return null;

		byte[] content = Base64.decode(orig);
		return new String(content, "ISO-8859-1");
	}

	/**
	 * Screen entry point. Every child of params is a record to decide, with the user, decision,
	 * observation, vlrLib and confirmation flag read from params attributes. The core method runs
	 * inside a transaction block after the note row is locked. When a note number is given,
	 * possuiLibPendente reports whether releases are still pending. A
	 * DocumentoNaoConfirmadoException ends the call without an error, keeping whatever was already
	 * written to the response.
	 */
	public void liberarNegarLimites(final ServiceContext ctx) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
        	hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final String strNuNota   = XMLUtils.getAttributeAsString(params, "nuNota");

            final LiberacaoParam param = new LiberacaoParam();
            param.dwfEntityFacade = dwfEntityFacade;
            param.codUsu = XMLUtils.getAttributeAsBigDecimal(params, "usuario");
            param.itens = params.getChildren();
            param.liberar = XMLUtils.getAttributeAsString(params, "liberar");
            param.obsLiberador = XMLUtils.getAttributeAsString(params, "obsLib");
            // A missing vlrLib becomes zero, which makes approvals release VLRATUAL.
            param.vlrLib = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "vlrLib"));
            param.podeConfirmarNotaAutomaticamente = XMLUtils.getAttributeAsBoolean(params, "confirmarNotaAutomaticamente");


            // User zero, or a missing user, is refused before any transaction starts.
            if (BigDecimalUtil.getValueOrZero(param.codUsu).intValue() == 0)
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03927", new Exception("O usuário ZERO não pode liberar ou negar limites."));

            hnd.execWithTX(new JapeSession.TXBlockRedoable() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
		        	try {
		        		// The note row is locked inside the transaction and before any change, so
		        		// concurrent work on the same note waits for this block.
		        		if (StringUtils.getEmptyAsNull(strNuNota) != null) {
				           	LockTableUtils.lockNotaBD(BigDecimalUtil.valueOf(strNuNota));
					    }

				        // The block uses its own JDBC session, separate from the outer one used
				        // for the pending check afterwards.
				        jdbc = dwfEntityFacade.getJdbcWrapper();
		                jdbc.openSession();
			        	param.jdbc = jdbc;

			        	ctx.getBodyElement().addContent(liberarNegarLimites(param));
		        	} finally {
		        		JdbcWrapper.closeSession(jdbc);
		        	}
				}
			});

            if (strNuNota != null) {
			    NativeSql sqlLibLim = new NativeSql(jdbc);
			    // A release is pending while it has no date, was rejected, or released less than
			    // its current value.
			    sqlLibLim.appendSql("SELECT 1 FROM VSILIB WHERE NUNOTA = :NUNOTA AND (DHLIB IS NULL OR REPROVADO = 'S' OR VLRATUAL > VLRLIBERADO)");
			    sqlLibLim.setNamedParameter("NUNOTA", strNuNota);

	        	ResultSet rs = sqlLibLim.executeQuery();
	        	ctx.getBodyElement().setAttribute("possuiLibPendente", rs.next() ? "S" : "N");
		    }
        } catch(DocumentoNaoConfirmadoException e) {
        } catch(Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
	}

	/**
	 * Joins the names with ", ", for example {"A", "B", "C"} gives "A, B, C" and an empty array
	 * gives an empty string.
	 */
	private String buildSelectFromArray(String[] fields) {
		StringBuffer buff = new StringBuffer();

		for(int i = 0; i < fields.length ; ++i) {
			buff.append(fields[i]);
			if (i < fields.length - 1) {
				buff.append(", ");
			}
		}

		return buff.toString();
	}

	/**
	 * Container callback; the stored context is what lets throwsMGEExceptionRollingBack mark the
	 * transaction for rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Checks, in this order, that the title has partner discounts, that event 32 has a registered
	 * releaser, and that the title exists, is a receivable (RECDESP 1) and is still open. The
	 * first failed check raises its own error. When all pass it returns the partner, the
	 * installment value and the negotiation date.
	 */
	public void validarDescontosFincanceiros(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO financeiroVO = null;

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(params, "nuChave");

			// Verifica se o financeiro possui Descontos Financeiros por Parceiro
			if (!temDescontoFinanceiroPorParceiro(jdbc, nuFin))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03928", new IllegalArgumentException("Título não possui Descontos Financeiros por Parceiro"));

			// Verifica se existe liberador cadastrado para o evento de liberação
			if (!temLiberadorParaEvento(jdbc))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03929", new IllegalArgumentException("Título não possui liberador cadastrado."));

			// Verifica se o financeiro é de receita e está em aberto
			try {
				financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

				// This error is not a FinderException, so it passes the inner catch and reaches
				// the outer one with its own message.
				if (financeiroVO.asInt("RECDESP") != 1)
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03931", new IllegalArgumentException("Descontos Financeiros por Parceiro só podem ser usados em Título de Receita."));

				if (financeiroVO.asTimestamp("DHBAIXA") != null)
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03932", new IllegalArgumentException("Título já está baixado. Não pode ser alterado."));

			} catch (FinderException exception) {
				// Only a missing title lands here; the receivable and open checks above keep their
				// own messages.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03930", new IllegalArgumentException("Título não encontrado no financeiro."));
			}

			// Adiciona os atributos na resposta
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "codParc", financeiroVO.asBigDecimal("CODPARC"));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "vlrDesdob", financeiroVO.asBigDecimal("VLRDESDOB"));

			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "dtNeg", df.format(financeiroVO.asTimestamp("DTNEG")));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the budget result for a note. When the transfer query returns a row, its dimensions,
	 * DTREF and the goal's period are used. Otherwise the note's goal decides: PERIODO 10 takes
	 * the goal's fixed dates, and any other period runs from the start of the DTNEG month to the
	 * end of the period. Dimensions the goal does not configure are sent as "0".
	 */
	public void getResultadoOrcamento(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;

        try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Queries here run on the wrapper without calling openSession first.
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "nuNota");
			Boolean calcularAno = true;
			// Both dates start as the zero date and are replaced on every path that passes a goal
			// to the helper.
			Timestamp dtInicioPeriodo = new Timestamp(TimeUtils.getZeroDate());
			Timestamp dtFinalPeriodo = new Timestamp(TimeUtils.getZeroDate());
			BigDecimal codMeta = BigDecimal.ZERO;

			DynamicVO cabNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			NativeSql queTransferencia = new NativeSql(jdbc,this.getClass(),"LiberacaoLimitesSPBean_queTransferencias.sql");
			queTransferencia.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsetTransferencia = queTransferencia.executeQuery();
			boolean temTransferencia = rsetTransferencia.next();
			if(!temTransferencia){
				NativeSql queNota = new NativeSql(jdbc,this.getClass(),"LiberacaoLimitesSPBean_queNota.sql");
				queNota.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetNota = queNota.executeQuery();
				if(rsetNota.next()){
					codMeta = rsetNota.getBigDecimal("CODMETA");

					// A zero goal code on the note path appends nothing to the response.
					if(!codMeta.equals(BigDecimal.ZERO)){
						DynamicVO configMetaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);

						if(configMetaVO != null && configMetaVO.asInt("PERIODO") == 10){
							calcularAno = false;
							dtInicioPeriodo = configMetaVO.asTimestamp("DTINI");
							dtFinalPeriodo = configMetaVO.asTimestamp("DTFIM");

						}else{
							calcularAno = true;
							// The start is always the first day of the DTNEG month, while the end
							// depends on the goal's PERIODO.
							dtInicioPeriodo= TimeUtils.getInicioPeriodo(cabNotaVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES);
							dtFinalPeriodo = TimeUtils.getFinalPeriodo(cabNotaVO.asTimestamp("DTNEG"), configMetaVO.asInt("PERIODO"));
						}

						//Campos abaixo para montar a query para o ResultadoOrcamentoMeta de acordo com a configuração.
						Element params = new Element("params");
						// zeraSeNaoConfigurado keeps the note's value only for dimensions the goal
						// configures.
						params.setAttribute("CODEMP", zeraSeNaoConfigurado("EMPRESA", rsetNota.getString("CODEMP"), configMetaVO));
						params.setAttribute("CODPROD", "0");
						params.setAttribute("CODGRUPOPROD", "0");
						params.setAttribute("CODLOCAL", "0");
						params.setAttribute("CODPROJ", zeraSeNaoConfigurado("PROJETO", rsetNota.getString("CODPROJ"), configMetaVO));
						params.setAttribute("CODCENCUS", zeraSeNaoConfigurado("CENTRORESULTADO", rsetNota.getString("CODCENCUS"), configMetaVO));
						params.setAttribute("CODNAT", zeraSeNaoConfigurado("NATUREZA", rsetNota.getString("CODNAT"), configMetaVO));
						params.setAttribute("CODREG", "0");
						params.setAttribute("CODGER", "0");
						params.setAttribute("CODVEND", zeraSeNaoConfigurado("VENDEDOR", rsetNota.getString("CODVEND"), configMetaVO));
						params.setAttribute("CODPARC", zeraSeNaoConfigurado("CODPARC", rsetNota.getString("CODPARC"), configMetaVO));
						params.setAttribute("CODUF", "0");
						params.setAttribute("CODCID", "0");
						params.setAttribute("CODPAIS", "0");
						params.setAttribute("CODTIPPARC", "0");

						ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.montaResultadoOrcamentoMeta(jdbc, codMeta, dtInicioPeriodo, dtFinalPeriodo, calcularAno, params));
					}
					rsetNota.close();
				}else{
					// With no note row, the helper is called with no goal, dates or parameters.
					ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.montaResultadoOrcamentoMeta(jdbc, null, null, null, false, null));
				}
			}else{
				codMeta = rsetTransferencia.getBigDecimal("CODMETA");

				// With a zero goal code the transfer path uses period 1 for the end date.
				int periodo = 1;
				if(!codMeta.equals(BigDecimal.ZERO)){
					DynamicVO configMetaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
					periodo = configMetaVO.asInt("PERIODO");
				}

				dtInicioPeriodo = rsetTransferencia.getTimestamp("DTREF");
				dtFinalPeriodo = TimeUtils.getFinalPeriodo(rsetTransferencia.getTimestamp("DTREF"), periodo);

				Element params = new Element("params");
				params.setAttribute("CODEMP", rsetTransferencia.getString("CODEMP"));
				params.setAttribute("CODPROD", rsetTransferencia.getString("CODPROD"));
				params.setAttribute("CODGRUPOPROD", rsetTransferencia.getString("CODGRUPOPROD"));
				params.setAttribute("CODLOCAL", rsetTransferencia.getString("CODLOCAL"));
				params.setAttribute("CODPROJ", rsetTransferencia.getString("CODPROJ"));
				params.setAttribute("CODCENCUS", rsetTransferencia.getString("CODCENCUS"));
				params.setAttribute("CODNAT", rsetTransferencia.getString("CODNAT"));
				params.setAttribute("CODREG", rsetTransferencia.getString("CODREG"));
				params.setAttribute("CODGER", rsetTransferencia.getString("CODGER"));
				params.setAttribute("CODVEND", rsetTransferencia.getString("CODVEND"));
				params.setAttribute("CODPARC", rsetTransferencia.getString("CODPARC"));
				params.setAttribute("CODUF", rsetTransferencia.getString("CODUF"));
				params.setAttribute("CODCID", rsetTransferencia.getString("CODCID"));
				params.setAttribute("CODPAIS", rsetTransferencia.getString("CODPAIS"));
				params.setAttribute("CODTIPPARC", rsetTransferencia.getString("CODTIPPARC"));
				ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.montaResultadoOrcamentoMeta(jdbc, codMeta, dtInicioPeriodo, dtFinalPeriodo, calcularAno, params));
			}
			rsetTransferencia.close();
		} catch (Exception e){
			MGEModelException.throwMe(e);
		} finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns valor only when the goal record has the property and it is nonzero; otherwise
	 * returns "0". For example VENDEDOR 0 turns any vendor code into "0".
	 */
	private String zeraSeNaoConfigurado(String configMetaCampo, String valor, DynamicVO configMetaVO){
		if(configMetaVO.containsProperty(configMetaCampo) && configMetaVO.asInt(configMetaCampo) != 0){
			return valor;
		}else{
			return "0";
		}
	}

	/**
	 * Returns the user code of either the logged user, when the liberador attribute is "S", or the
	 * user whose name and password the request sends. An authentication failure is rethrown as a
	 * model exception. It opens no session.
	 */
	public void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException {
		try{
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			UsuarioVO usuarioVO = null;

			if("S".equals(XMLUtils.getAttributeAsString(params, "liberador"))){
				usuarioVO = AuthenticationInfo.getCurrent().getUsuVO();
			}else{
				String nomeUsuario = XMLUtils.getAttributeAsString(params, "nomeUsu");
				String senhaUsuario = XMLUtils.getAttributeAsString(params, "senhaUsu");

				usuarioVO = AuthorizationHelper.getUserAuthenticate(nomeUsuario, senhaUsuario);
			}

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "codUsu", usuarioVO.getCODUSU());
		}catch(Exception error){
        	MGEModelException.throwMe(error);
		}
	}

	/**
	 * Sets STATUS and APROVADO on the laudo header; when no header has that number, nothing is
	 * changed and no error is raised.
	 */
	private void atualizarCabecalhoLaudo(String status, String aprovado, BigDecimal nucll, EntityFacade dwfEntityFacade) throws Exception {
		try {
			PersistentLocalEntity cabecalhoLaudo = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoLaudo", nucll);
			DynamicVO cabecalhoLaudoVO = (DynamicVO) cabecalhoLaudo.getValueObject();
			cabecalhoLaudoVO.setProperty("STATUS", 			status);
			cabecalhoLaudoVO.setProperty("APROVADO", 		aprovado);
			cabecalhoLaudo.setValueObject((EntityVO) cabecalhoLaudoVO);
		} catch (FinderException e) {}
	}

	/**
	 * Sets STATUSLIB to "A" or "R" on the accounting block release; a missing record is ignored.
	 */
	private void atualizarLiberacaoBloqueioContabil(boolean aprovado, BigDecimal nuLiberacao, EntityFacade dwfEntityFacade) throws Exception {
		try {
			PersistentLocalEntity libBloqCtb = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoBloqueioContabil", nuLiberacao);
			DynamicVO libBloqCtbVO = (DynamicVO) libBloqCtb.getValueObject();
			libBloqCtbVO.setProperty("STATUSLIB", aprovado ? "A" : "R");
			libBloqCtb.setValueObject((EntityVO) libBloqCtbVO);
		} catch (FinderException e) {}
	}

	/**
	 * Returns PERCDESC from the first row of the partner, code and reference-date query, or zero
	 * when there is no row or the value is null.
	 */
	private BigDecimal buscarPercentual(JdbcWrapper jdbc, BigDecimal codDesc, BigDecimal codParc, Timestamp dtRef) throws Exception{
		BigDecimal result = BigDecimal.ZERO;

		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "queBuscarPercentual.sql");
		sql.setNamedParameter("CODPARC", codParc);
		sql.setNamedParameter("CODDESC", codDesc);
		sql.setNamedParameter("DTREF", dtRef);

		ResultSet rs = sql.executeQuery();
		if (rs.next()) {
			result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCDESC"));
		}

		return result;
	}

	/**
	 * True when the query finds at least one partner discount row for the title.
	 */
	private boolean temDescontoFinanceiroPorParceiro(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "queTGFDFP.sql");
		sql.setNamedParameter("NUFIN", nuFin);

		ResultSet rs = sql.executeQuery();
		return rs.next();
	}

	/**
	 * The event code 32 is fixed, so this checks releasers of that single event.
	 */
	private boolean temLiberadorParaEvento(JdbcWrapper jdbc) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "queTSILIM.sql");
		sql.setNamedParameter("EVENTO", BigDecimal.valueOf(32));

		ResultSet rs = sql.executeQuery();
		return rs.next();
	}

   	/**
   	 * The transaction is marked for rollback before the exception is rethrown, so changes made
   	 * before the failure are not committed.
   	 */
   	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
    	context.setRollbackOnly();
    	MGEModelException.throwMe(e);
    }
   	/**
   	 * Running totals for one profitability query. Every sum starts at the shared zero constant,
   	 * and each add returns a new BigDecimal, so the constant itself never changes.
   	 */
   	class EstatisticaRentabilidade {
   		BigDecimal somaFaturamento 			= ZERO_SCALE_3;
   		BigDecimal somaCustoMercadoriaVendida = ZERO_SCALE_3;
   		BigDecimal somaGastoVariavel = ZERO_SCALE_3;
   		BigDecimal somaGastoFixo = ZERO_SCALE_3;
   		BigDecimal somaLucro = ZERO_SCALE_3;

   		int contRentabilidade = 0;

		BigDecimal getSomaFaturamento() {
			return somaFaturamento;
		}
		/**
		 * Used to replace a zero revenue with 1 before the percentage divisions.
		 */
		public void setSomaFaturamento(BigDecimal somaFaturamento) {
			this.somaFaturamento = somaFaturamento;
		}
		void addSomaFaturamento(BigDecimal value) {
			this.somaFaturamento = this.somaFaturamento.add(value);
		}
		BigDecimal getSomaCustoMercadoriaVendida() {
			return somaCustoMercadoriaVendida;
		}
		void addSomaCustoMercadoriaVendida(BigDecimal value) {
			this.somaCustoMercadoriaVendida = this.somaCustoMercadoriaVendida.add(value);
		}
		BigDecimal getSomaGastoVariavel() {
			return somaGastoVariavel;
		}
		void addSomaGastoVariavel(BigDecimal value) {
			this.somaGastoVariavel = this.somaGastoVariavel.add(value);
		}
		BigDecimal getSomaGastoFixo() {
			return somaGastoFixo;
		}
		void addSomaGastoFixo(BigDecimal value) {
			this.somaGastoFixo = this.somaGastoFixo.add(value);
		}
		BigDecimal getSomaLucro() {
			return somaLucro;
		}
		void addSomaLucro(BigDecimal value) {
			this.somaLucro = this.somaLucro.add(value);
		}
		int getContRentabilidade() {
			return contRentabilidade;
		}
		/**
		 * buildProdutosElement calls this with 1 per emitted row.
		 */
		void addContRentabilidade(int value) {
			this.contRentabilidade += value;
		}
   	}

	/**
	 * Compares the products of a note with those kept from its imported XML. The first
	 * ImportacaoXMLNotas record is taken, its CONFIG XML is parsed, and the system and file
	 * product lists are loaded into maps keyed by code and position. Each key present in both
	 * lists is checked for NCM, CEST, origin and FCI differences, depending on the event code
	 * sent. Each difference adds a "produto" element to the result.
	 */
	public void getInformacoesProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "NUNOTA");
			String evento = XMLUtils.getAttributeAsString(params, "EVENTO");

			Collection<DynamicVO> importacaoXMLVOCol = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLNotas", "this.NUNOTA = ? ",  nuNota));

			// A note with no import record is an error, so the code below always has a first
			// record.
			if (importacaoXMLVOCol.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03933", new Exception("Não existe registro no Portal de Importação de XML para o NUNOTA informado: " + nuNota));
			}

	    	DynamicVO importacaoXMLVO = importacaoXMLVOCol != null ? importacaoXMLVOCol.iterator().next() : null;
    		Element resultado = new Element("resultado");

    		if (importacaoXMLVO != null && importacaoXMLVO.asClob("CONFIG") != null) {
	    		char[] config  = (char[]) importacaoXMLVO.asClob("CONFIG");

	    		Document doc = XMLUtils.buildDocumentFromString(new String(config));
	    		Element rootElem = doc.getRootElement();
	    		Element cadastroProdutos = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//cadastroProdutos");

	    		Element produtoSistema   = XMLUtils.SimpleXPath.selectSingleNode(cadastroProdutos, ".//produtoSistema");
	    		Element produtoXML       = XMLUtils.SimpleXPath.selectSingleNode(cadastroProdutos, ".//produtoXML");

	    		// TreeMap orders keys as strings, so "10-2" comes before "9-1", and the result
	    		// follows that order.
	    		Map<String, DadosProdutos> mapProdutos 		= new TreeMap<>();
	    		Map<String, DadosProdutos> mapProdutosXML   = new TreeMap<>();

	    		preencheMapProdutos(mapProdutos, produtoSistema);
	    		preencheMapProdutos(mapProdutosXML, produtoXML);

                for (Map.Entry<String, DadosProdutos> mapDados : mapProdutos.entrySet()) {
                	String	key = mapDados.getKey();
                	// The part before the dash is the product code. A missing CODPROD gives a key
                	// such as "null-1", which fails here and raises the error below.
                	String[] produtoSequencia = key.split("-");
                	BigDecimal codProd = null;
                	try {
            			codProd = new BigDecimal(produtoSequencia[0]);
                	} catch (NumberFormatException e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03934", new Exception("Foi encontrado um código de produto inválido nos detalhes da liberação. Verificar arquivo importado no Portal de importação XML."));
                	}
                	DadosProdutos dadosSistema = mapDados.getValue();
                	// Lines are paired by product and position, so the same product must sit at
                	// the same position in both lists to be compared.
                	DadosProdutos dadosXML = mapProdutosXML.get(key);

                	if (dadosXML != null) {
                		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {(codProd)});

                		// NCM is compared for events 75 and 85, and only when the file has an NCM.
                		if (("75".equals(evento) || "85".equals(evento)) && StringUtils.isNotEmpty(dadosXML.ncm) && !dadosSistema.ncm.equals(dadosXML.ncm))
                			processaDivergenciaProdutos(resultado, produtoVO, TipoDivergenciaProduto.NCM, dadosSistema, dadosXML);

                		// CEST is compared for events 75 and 86, and only when the file's value is
                		// nonzero.
                		if (("75".equals(evento) || "86".equals(evento)) && dadosXML.codEspeCst.compareTo(BigDecimal.ZERO) != 0 && dadosSistema.codEspeCst.compareTo(dadosXML.codEspeCst) != 0)
                			processaDivergenciaProdutos(resultado, produtoVO, TipoDivergenciaProduto.CODESPECST, dadosSistema, dadosXML);

                		// Origin is compared for events 75 and 87 when the file has one, unless
                		// the system line is flagged as a specific case.
                		if (("75".equals(evento) || "87".equals(evento)) && StringUtils.isNotEmpty(dadosXML.origProd) && !dadosSistema.origProd.equals(dadosXML.origProd) && !dadosSistema.casoEspecifico)
                			processaDivergenciaProdutos(resultado, produtoVO, TipoDivergenciaProduto.ORIG_PROD, dadosSistema, dadosXML);

                		// FCI is compared for event 88 always, and for event 75 only when the
                		// system origin is 3, 5 or 8.
                		if (("75".equals(evento) && Arrays.asList(new String[] {"3", "5", "8"}).contains(dadosSistema.origProd) || "88".equals(evento)) && StringUtils.isNotEmpty(dadosXML.codFci) && !dadosSistema.codFci.equals(dadosXML.codFci))
                			processaDivergenciaProdutos(resultado, produtoVO, TipoDivergenciaProduto.COD_FCI, dadosSistema, dadosXML);
                	}
                }


    		}

    		ctx.getBodyElement().addContent(resultado);
		} catch(Exception error) {
        	MGEModelException.throwMe(error);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
	}

	/**
	 * Same flow as the product comparison, applied to the tax lines of the imported CONFIG. For
	 * each code-and-position key in both lists, a difference in base or value of ICMS, IPI or ST
	 * adds one "imposto" element per tax.
	 */
	public void getInformacoesImpostos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

			Element params 	  		= XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota 		= XMLUtils.getAttributeAsBigDecimal(params, "NUNOTA");

			Collection<DynamicVO> importacaoXMLVOCol = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLNotas", "this.NUNOTA = ? ",  nuNota));

			// A note with no import record is an error, so the first record always exists below.
			if (importacaoXMLVOCol.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03935", new Exception("Não existe registro no Portal de Importação de XML para o NUNOTA informado: " + nuNota));
			}

	    	DynamicVO importacaoXMLVO = importacaoXMLVOCol != null ? importacaoXMLVOCol.iterator().next() : null;

    		Element resultado = new Element("resultado");

    		if (importacaoXMLVO != null && importacaoXMLVO.asClob("CONFIG") != null) {
	    		char[] config  = (char[]) importacaoXMLVO.asClob("CONFIG");

	    		Document doc = XMLUtils.buildDocumentFromString(new String(config));
	    		Element rootElem = doc.getRootElement();

	    		Element impostos = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//impostos");
	    		Element impostoNota   = XMLUtils.SimpleXPath.selectSingleNode(impostos, ".//impostoNota");
	    		Element impostoXML       = XMLUtils.SimpleXPath.selectSingleNode(impostos, ".//impostoXML");

	    		Map<String, DadosImpostos> mapImpostosNota 		= new TreeMap<>();
	    		Map<String, DadosImpostos> mapImpostosXML   	= new TreeMap<>();

	    		preencheMapImpostos(mapImpostosNota, impostoNota);
	    		preencheMapImpostos(mapImpostosXML, impostoXML);

                for (Map.Entry<String, DadosImpostos> mapDados : mapImpostosNota.entrySet()) {
                	String	key = mapDados.getKey();
                	String[] produtoSequencia = key.split("-");
                	BigDecimal codProd = null;
                	try {
                		codProd = new BigDecimal(produtoSequencia[0]);
                	} catch (NumberFormatException e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03936", new Exception("Foi encontrado um código de produto inválido nos detalhes da liberação. Verificar arquivo importado no Portal de importação XML."));
                	}
                	DadosImpostos dadosNota = mapDados.getValue();
                	DadosImpostos dadosXML = mapImpostosXML.get(key);

                	if (dadosXML != null) {
                		// The product is loaded only for keys present in both lists, to name it in
                		// any difference found.
                		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {(codProd)});

                		// 1 = ICMS
                		if (dadosNota.baseIcms.compareTo(dadosXML.baseIcms) != 0 || dadosNota.vlrIcms.compareTo(dadosXML.vlrIcms) != 0)
                			processaDivergenciaImpostos(resultado, produtoVO, 1, dadosNota, dadosXML);

                		// 3 = IPI
                		if (dadosNota.baseIpi.compareTo(dadosXML.baseIpi) != 0 || dadosNota.vlrIpi.compareTo(dadosXML.vlrIpi) != 0)
                			processaDivergenciaImpostos(resultado, produtoVO, 3, dadosNota, dadosXML);

                		// 2 = ST
                		if (dadosNota.baseSubstit.compareTo(dadosXML.baseSubstit) != 0 || dadosNota.vlrSubstit.compareTo(dadosXML.vlrSubstit) != 0)
                			processaDivergenciaImpostos(resultado, produtoVO, 2, dadosNota, dadosXML);
                	}
                }


    		}

    		ctx.getBodyElement().addContent(resultado);
		} catch(Exception error) {
        	MGEModelException.throwMe(error);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
	}

	/**
	 * Sets the release observation on each record listed under "param". Each child names its
	 * record by the six-part key, with missing numbers read as zero. Every record gets the same
	 * obslib text taken from the param element itself. Any failure marks the transaction for
	 * rollback.
	 */
	public void editarObservacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			List<Element> itens = params.getChildren();
			for(Iterator<Element> iterator = itens.iterator(); iterator.hasNext();) {
				Element item = iterator.next();

				BigDecimal nuChave = XMLUtils.getAttributeAsBigDecimalOrZero(item, "nuChave");
				String tabela = XMLUtils.getAttributeAsString(item, "tabela");
				BigDecimal evento = XMLUtils.getAttributeAsBigDecimalOrZero(item, "evento");
				BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimalOrZero(item, "sequencia");
				BigDecimal seqCascata = XMLUtils.getAttributeAsBigDecimalOrZero(item, "seqCascata");
				BigDecimal nucll = XMLUtils.getAttributeAsBigDecimalOrZero(item, "nucll");
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[] {nuChave, tabela, evento, sequencia, seqCascata, nucll});
	            DynamicVO solLibVO         = (DynamicVO) entity.getValueObject();
                // The text comes from the parent element, not from the item, so all listed records
                // get the same observation.
                solLibVO.setProperty("OBSLIB", XMLUtils.getAttributeAsString(params, "obslib"));
				entity.setValueObject((EntityVO) solLibVO);
			}

		} catch(Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Leaves the map untouched when the element is null. Otherwise each "imposto" child is stored
	 * under "CODPROD-position", with missing amounts read as zero.
	 */
	private void preencheMapImpostos(Map<String, DadosImpostos> mapImpostos, Element impostos) throws Exception {
		if (impostos != null) {
			Collection<Element> impostosNotaCol = impostos.getChildren("imposto");
			int sequencia = 1;

			for (Element imposto: impostosNotaCol) {
				DadosImpostos dados = new DadosImpostos();

				dados.baseIcms = XMLUtils.getAttributeAsBigDecimalOrZero(imposto, "BASEICMS");
				dados.vlrIcms = XMLUtils.getAttributeAsBigDecimalOrZero(imposto, "VLRICMS");
				dados.baseIpi = XMLUtils.getAttributeAsBigDecimalOrZero(imposto, "BASEIPI");
				dados.vlrIpi = XMLUtils.getAttributeAsBigDecimalOrZero(imposto, "VLRIPI");
				dados.baseSubstit = XMLUtils.getAttributeAsBigDecimalOrZero(imposto, "BASESUBSTIT");
				dados.vlrSubstit = XMLUtils.getAttributeAsBigDecimalOrZero(imposto, "VLRSUBST");

				// The position counts all children, not each product separately, so the third
				// child for product 42 is stored under "42-3".
				mapImpostos.put(XMLUtils.getAttributeAsBigDecimal(imposto, "CODPROD") + "-" + sequencia, dados);

				sequencia++;
			}
		}
	}

	/**
	 * Adds an "imposto" element naming the product and the system and file base and value of the
	 * given tax: 1 ICMS, 2 ST, 3 IPI. Any other type gets only the product attributes.
	 */
	private void processaDivergenciaImpostos(Element resultado, DynamicVO produtoVO, int tipoImposto, DadosImpostos dadosNota, DadosImpostos dadosXML) throws Exception {
		Element imposto = new Element("imposto");

		XMLUtils.addAttributeElement(imposto, "CODPROD", (produtoVO.asBigDecimal("CODPROD")));
		XMLUtils.addAttributeElement(imposto, "DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));

		switch(tipoImposto) {
			case 1:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "ICMS");
				XMLUtils.addAttributeElement(imposto, "BASESISTEMA",    dadosNota.baseIcms);
				XMLUtils.addAttributeElement(imposto, "VLRSISTEMA",     dadosNota.vlrIcms);
				XMLUtils.addAttributeElement(imposto, "BASEARQUIVO", 	dadosXML.baseIcms);
				XMLUtils.addAttributeElement(imposto, "VLRARQUIVO", 	dadosXML.vlrIcms);
				break;
			case 2:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "ST");
				XMLUtils.addAttributeElement(imposto, "BASESISTEMA",    dadosNota.baseSubstit);
				XMLUtils.addAttributeElement(imposto, "VLRSISTEMA",     dadosNota.vlrSubstit);
				XMLUtils.addAttributeElement(imposto, "BASEARQUIVO", 	dadosXML.baseSubstit);
				XMLUtils.addAttributeElement(imposto, "VLRARQUIVO", 	dadosXML.vlrSubstit);
				break;
			case 3:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "IPI");
				XMLUtils.addAttributeElement(imposto, "BASESISTEMA",    dadosNota.baseIpi);
				XMLUtils.addAttributeElement(imposto, "VLRSISTEMA",     dadosNota.vlrIpi);
				XMLUtils.addAttributeElement(imposto, "BASEARQUIVO", 	dadosXML.baseIpi);
				XMLUtils.addAttributeElement(imposto, "VLRARQUIVO", 	dadosXML.vlrIpi);
				break;
		}

		resultado.addContent(imposto);
	}

	/**
	 * Same keying as the tax map; NCM, origin and FCI become empty strings when missing, and CEST
	 * becomes zero.
	 */
	private void preencheMapProdutos(Map<String, DadosProdutos> mapProdutos, Element produtos) throws Exception {
		if (produtos != null) {
			Collection<Element> produtosCol = produtos.getChildren("produto");
			int sequencia = 1;

			for (Element produto: produtosCol) {
				DadosProdutos dados = new DadosProdutos();

				dados.ncm = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(produto, "NCM"));
				dados.codEspeCst = XMLUtils.getAttributeAsBigDecimalOrZero(produto, "CODESPECST");
				dados.origProd = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(produto, "ORIGPROD"));
				// Only the exact value "S" marks a specific case; anything else, including a
				// missing attribute, is false.
				dados.casoEspecifico = "S".equals(XMLUtils.getAttributeAsString(produto, "CASOESPECIFICO"));
				dados.codFci = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(produto, "FCI"));

				mapProdutos.put(XMLUtils.getAttributeAsBigDecimal(produto, "CODPROD") + "-" + sequencia, dados);

				sequencia++;
			}
		}
	}

	/**
	 * Adds a "produto" element with the product's identifying fields, plus the label and both
	 * values for the divergence type. An unknown type adds only the identifying fields.
	 */
	private void processaDivergenciaProdutos(Element resultado, DynamicVO produtoVO, int tipoDivergencia, DadosProdutos dadosSistema, DadosProdutos dadosXML) throws Exception {
		Element imposto = new Element("produto");

		XMLUtils.addAttributeElement(imposto, "CODPROD", (produtoVO.asBigDecimal("CODPROD")));
		XMLUtils.addAttributeElement(imposto, "DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
		XMLUtils.addAttributeElement(imposto, "REFERENCIA", StringUtils.getNullAsEmpty(produtoVO.asString("REFERENCIA")));
		XMLUtils.addAttributeElement(imposto, "REFFORN", StringUtils.getNullAsEmpty(produtoVO.asString("REFFORN")));
		XMLUtils.addAttributeElement(imposto, "MARCA", StringUtils.getNullAsEmpty(produtoVO.asString("MARCA")));

		switch(tipoDivergencia) {
			case TipoDivergenciaProduto.NCM:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "NCM");
				XMLUtils.addAttributeElement(imposto, "VALORSISTEMA", dadosSistema.ncm);
				XMLUtils.addAttributeElement(imposto, "VALORARQUIVO", dadosXML.ncm);
				break;
			case TipoDivergenciaProduto.CODESPECST:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "CEST");
				XMLUtils.addAttributeElement(imposto, "VALORSISTEMA", dadosSistema.codEspeCst);
				XMLUtils.addAttributeElement(imposto, "VALORARQUIVO", dadosXML.codEspeCst);
				break;
			case TipoDivergenciaProduto.ORIG_PROD:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "Origem");
				XMLUtils.addAttributeElement(imposto, "VALORSISTEMA", dadosSistema.origProd);
				XMLUtils.addAttributeElement(imposto, "VALORARQUIVO", dadosXML.origProd);
				break;
			case TipoDivergenciaProduto.COD_FCI:
				XMLUtils.addAttributeElement(imposto, "DIVERGENCIA", (String) "FCI");
				XMLUtils.addAttributeElement(imposto, "VALORSISTEMA", dadosSistema.codFci);
				XMLUtils.addAttributeElement(imposto, "VALORARQUIVO", dadosXML.codFci);
				break;
		}

		resultado.addContent(imposto);
	}

	/**
	 * Fields of one product line. preencheMapProdutos never leaves the strings null, so the equals
	 * calls in the comparisons need no null checks.
	 */
	private class DadosProdutos {
		private String ncm;
		private BigDecimal codEspeCst;
		private String origProd;
		private boolean casoEspecifico;
		public String codFci;
	}

	/**
	 * Base and value of three taxes for one line; preencheMapImpostos fills all six with zero when
	 * missing, so compareTo never meets a null.
	 */
	private class DadosImpostos {
		private BigDecimal baseIcms;
		private BigDecimal vlrIcms;

		private BigDecimal baseIpi;
		private BigDecimal vlrIpi;

		private BigDecimal baseSubstit;
		private BigDecimal vlrSubstit;
	}

	/**
	 * Interface fields are implicitly static and final, which lets them serve as constant case
	 * labels in processaDivergenciaProdutos.
	 */
	private interface TipoDivergenciaProduto {
		int NCM = 1;
		int CODESPECST = 2;
		int ORIG_PROD = 3;
		int COD_FCI = 4;
	}

    /**
     * Arguments of the core liberarNegarLimites. The jdbc field is set by each caller just before
     * the call: inside the transaction block in two callers, and up front in liberarSolicitacoes.
     */
    private static class LiberacaoParam {
        private EntityFacade dwfEntityFacade;
        private JdbcWrapper jdbc;
        private BigDecimal codUsu;
        private List<Element> itens;
        private String liberar;
        private String obsLiberador;
        private BigDecimal vlrLib;
        private boolean podeConfirmarNotaAutomaticamente;
    }

}

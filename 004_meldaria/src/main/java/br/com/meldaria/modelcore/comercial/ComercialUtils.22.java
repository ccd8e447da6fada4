package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

public class ComercialUtils {
    public static final Map<String, String> mapStatusNFSe;
    private static DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

    public static double getTGFDINValor(BigDecimal numeroUnicoNota, BigDecimal sequencia, int tipoImposto) throws Exception {
        // The cache key leaves out the tax type, so one query fills the values of every tax type
        // for this note and item, and later calls in the same session only read the map.
        String cacheKey = ComercialUtils.class.getName() + "@" + numeroUnicoNota + ":" + sequencia;
        Map<String, Double> mValues = (Map<String, Double>) JapeSession.getProperty(cacheKey);
        if (mValues != null) {
            Double v = mValues.get(String.valueOf(tipoImposto));
            return (v == null) ? 0d : v;
        } else {
            // The empty map is stored before the query runs. If the query returns no row, it stays
            // empty, and every later call for this note and item returns 0 without querying again.
            JapeSession.putProperty(cacheKey, mValues = new HashMap<String, Double>());
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = null;
        NativeSql queTGFDIN = null;
        ResultSet rsetTGFDIN = null;
        int paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
        String usoProd = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{numeroUnicoNota});
            // Mode 0 drops items whose USOPROD is 'D'. Mode 1 drops items that are the origin of a
            // TGFVAR link inside the same note. Mode 2 adds no item filter.
            int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(cabVO.asDymamicVO("TipoOperacao").asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));
            if (tipoImpKit == 0) {
            	usoProd = " AND ITE.USOPROD <> 'D' ";
            } else if (tipoImpKit == 1) {
            	usoProd = " AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = ITE.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA) ";
            }

            queTGFDIN = new NativeSql(jdbcWrapper, ComercialUtils.class, "queTGFDINTotais.sql");
            queTGFDIN.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
            // The REL_ITE block of the SQL file is only enabled when at least one of the two
            // filters applies; otherwise the item relation is left commented out.
            if(usoProd != null || paramCodObsGarantido != 0){
                queTGFDIN.removeSQLComment("REL_ITE");
            	if (usoProd != null) {
            		StringUtils.replaceString("/*USOPROD*/", usoProd, queTGFDIN.getSqlBuf());
            	}
            	if (paramCodObsGarantido != 0) {
            		queTGFDIN.removeSQLComment("COD_OBS_GARANTIDO");
            		queTGFDIN.setNamedParameter("CODOBSGARANTIDO", paramCodObsGarantido);
            	}
            }
            rsetTGFDIN = queTGFDIN.executeQuery();

            // Cached by tax type code
            if (rsetTGFDIN.next()) {
                mValues.put(String.valueOf(1), rsetTGFDIN.getDouble("VALORICMSDIN"));
                mValues.put(String.valueOf(2), rsetTGFDIN.getDouble("VALORSTDIN"));
                mValues.put(String.valueOf(3), rsetTGFDIN.getDouble("VALORIPIDIN"));
                mValues.put(String.valueOf(4), rsetTGFDIN.getDouble("VALORISSDIN"));
                mValues.put(String.valueOf(6), rsetTGFDIN.getDouble("VALORPISDIN"));
                mValues.put(String.valueOf(7), rsetTGFDIN.getDouble("VALORCOFINSDIN"));
                mValues.put(String.valueOf(8), rsetTGFDIN.getDouble("VALORIRFDIN"));
            }
            // Tax type codes other than 1, 2, 3, 4, 6, 7 and 8 are never stored here and return 0.
            Double v = mValues.get(String.valueOf(tipoImposto));
            return (v != null) ? v : 0d;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
    
    public static int getTipoImpressaoItensNota(String tipoImpKitTOP, String serieNota) throws Exception {
        // An out-of-range parameter falls back to 0. For example, 5 becomes 0 and 2 stays 2.
        int tipoImpItensNota = ((BigDecimal)MGECoreParameter.getParameter("imprimir.itens.nota.nfe")).intValue();

        if (tipoImpItensNota < 0 || tipoImpItensNota > 2) {
        	tipoImpItensNota = 0;
        }

        // An empty TIPOIMPKIT or "P" keeps the parameter value. "K" gives 0, "C" gives 1, and any
        // other value gives 2.
        if (StringUtils.isNotEmpty(tipoImpKitTOP) && !"P".equals(tipoImpKitTOP)) {
        	// This check runs before the mapping, so series "CF" with TIPOIMPKIT "T" always fails
        	// instead of yielding mode 2.
        	if ("CF".equals(serieNota) && "T".equals(tipoImpKitTOP)) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02724", new Exception(I18nServerSideBundle.getString("topCupomFiscalNaoImpKitEComp", ComercialUtils.class)));
            }
        	if ("K".equals(tipoImpKitTOP)) {
        		tipoImpItensNota = 0;
        	} else if ("C".equals(tipoImpKitTOP)) {
        		tipoImpItensNota = 1;
        	} else {
                tipoImpItensNota = 2;
            }
        }
        
        return tipoImpItensNota;
    }

    public static boolean ehImpressaoApenasKit(String tipoImpKitTOP, String serieNota) throws Exception {
        int tipoImpressao = ComercialUtils.getTipoImpressaoItensNota(tipoImpKitTOP, serieNota);
        return tipoImpressao == 0;
    }

    public static boolean agruparProdutosNfe(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        if (cabVO == null || topVO == null) {
            return false;
        }

        return ComercialUtils.agruparProdutosNfe(topVO, cabVO.asString("SERIENOTA"));
    }

    public static boolean agruparProdutosNfe(DynamicVO topVO, String serie) throws Exception {
        if (topVO == null) {
            return false;
        }

        return ComercialUtils.agruparProdutosNfe(serie, topVO.asString("TIPOIMPKIT"),
                               topVO.asString("AGRUPAPRODNFE"), topVO.asString("DIGINFIMPORTA"),
                               topVO.asString("TIPMOV"));
    }

    public static boolean agruparProdutosNfe(String serie, String tipoImpKit,
                                             String agrupaProdNFe, String digInfImporta,
                                             String tipMov) throws Exception {

        int tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoImpKit, serie);
        boolean agrupaProdNfe = "S".equals(agrupaProdNFe);
        // This is false only when DIGINFIMPORTA is not "N" and TIPMOV is found inside "C-O", such
        // as "C" or "O". In that case grouping is refused.
        boolean isDigInfImporta = "N".equals(digInfImporta) || "C-O".indexOf(tipMov) < 0;

        // Grouping needs AGRUPAPRODNFE "S" and a print mode other than 2.
        return agrupaProdNfe && isDigInfImporta && tipoImpItensNota != 2;
    }

    public static boolean isMedicamento(BigDecimal codProd) throws Exception {
        if (codProd != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
            return isMedicamento(produtoVO);
        }
        return false;
    }

    public static boolean isMedicamento(DynamicVO produtoVO) throws Exception {
        if (produtoVO != null) {
            return isMedicamento(produtoVO.asInt("CODGENERO"));
        }
        return false;
    }

    public static boolean isMedicamento(int codGenero) throws Exception {
        int paramCODTABPMC = ((BigDecimal)MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();

        return isMedicamento(codGenero, paramCODTABPMC);
    }

    public static boolean isMedicamento(int codGenero, int tabUFPreco) throws Exception {

        // Both conditions are needed: a zero price table parameter means no product counts here,
        // whatever its genre.
        return tabUFPreco != 0 && codGenero == 30;
    }

	public static BigDecimal buscaTabelaPrecoPorEstado(DynamicVO parceiroVO, BigDecimal codProd, BigDecimal codLocalOrig, String controle) throws Exception {
		BigDecimal tabPrecoPmc = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECPMC");
		BigDecimal tabPrecoPf = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECOPF");
		int paramCODTABPMC = MGECoreParameter.getParameterAsInt("tabela.preco.pmc");
		BigDecimal numeroTabelaPrecoOrigem = null;

		// When the partner's state has neither table, the price table parameter is used. A
		// parameter of 0 yields 0, not null.
		if(tabPrecoPmc == null && tabPrecoPf == null) {
			numeroTabelaPrecoOrigem = retornaTabelaCodtab(BigDecimalUtil.getValueOrZero(new BigDecimal(paramCODTABPMC)), codProd, codLocalOrig, controle, null);
		} else {
			// The PMC table is tried first and PF only as a fallback. The result stays null when
			// neither has a TGFEXC row for the product.
			BigDecimal excecaoTAB = retornaTabelaCodtab(tabPrecoPmc, codProd, codLocalOrig, controle, null);
			if(excecaoTAB != null) {				
				numeroTabelaPrecoOrigem = excecaoTAB;
			} else {
				excecaoTAB = retornaTabelaCodtab(tabPrecoPf, codProd, codLocalOrig, controle, null);
				if(excecaoTAB != null) {				
					numeroTabelaPrecoOrigem = excecaoTAB;
				} 
			}
		}
		return numeroTabelaPrecoOrigem;
	}

	/**
	 * Returns null for a null table, and returns zero unchanged without any query. Otherwise it
	 * returns the first NUTAB, newest DTVIGOR first, that has a TGFEXC row for the product. It
	 * returns null if no version has one or a query fails.
	 */
	private static BigDecimal retornaTabelaCodtab(BigDecimal codtab, BigDecimal codprod, BigDecimal codLocalOrig, String controle,  Timestamp dtneg) {
		if(codtab == null)
			return null;

		if(codtab.equals(BigDecimal.ZERO))
			return codtab;

		JdbcWrapper jdbc = null;
		ResultSet rsTabelaPreco = null;
		NativeSql sqlTabelaPreco = null;
		ResultSet rsTabelaExcecao = null;
		NativeSql sqlTabelaExcecao = null;
		BigDecimal nuTab = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTabelaPreco = new NativeSql(jdbc);
			sqlTabelaPreco.setReuseStatements(true);
			// With a negotiation date, only table versions already in force on that date are
			// considered.
			if (dtneg == null) {
				sqlTabelaPreco.appendSql("SELECT NUTAB FROM TGFTAB WHERE CODTAB = :CODTAB ORDER BY DTVIGOR DESC");
				sqlTabelaPreco.setNamedParameter("CODTAB", codtab);
			} else {
				sqlTabelaPreco.appendSql("SELECT NUTAB FROM TGFTAB WHERE CODTAB = :CODTAB AND DTVIGOR <= :DTVIGOR ORDER BY DTVIGOR DESC");
				sqlTabelaPreco.setNamedParameter("CODTAB", codtab);
				sqlTabelaPreco.setNamedParameter("DTVIGOR", dtneg);
			}
			try {
				rsTabelaPreco = sqlTabelaPreco.executeQuery();
				while(rsTabelaPreco.next()) {
					sqlTabelaExcecao = new NativeSql(jdbc);
					sqlTabelaExcecao.setReuseStatements(true);
					nuTab = rsTabelaPreco.getBigDecimal("NUTAB");
					try
					{
						sqlTabelaExcecao.appendSql("SELECT 1 FROM TGFEXC EXC WHERE EXC.CODPROD = :CODPROD AND EXC.NUTAB = :NUTAB");
						sqlTabelaExcecao.setNamedParameter("CODPROD", codprod);
						sqlTabelaExcecao.setNamedParameter("NUTAB", nuTab);
						// The local and control filters narrow the TGFEXC match, so a row for
						// another local or control does not count.
						if(MGECoreParameter.getParameterAsBoolean("com.preco.por.local")) {
							sqlTabelaExcecao.appendSql(" AND EXC.CODLOCAL = :CODLOCAL ");
							sqlTabelaExcecao.setNamedParameter("CODLOCAL", codLocalOrig);
						}
						if(usaControlePreco()) {
							sqlTabelaExcecao.appendSql(" AND EXC.CONTROLE = ? ");
							sqlTabelaExcecao.setNamedParameter("CONTROLE", controle);
						}
						rsTabelaExcecao = sqlTabelaExcecao.executeQuery();
						if (rsTabelaExcecao.next()) {
							return nuTab;
						}
					}
					finally
					{
						NativeSql.releaseResources(sqlTabelaExcecao);
						JdbcUtils.closeResultSet(rsTabelaExcecao);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return null;
		} finally {
			NativeSql.releaseResources(sqlTabelaPreco);
			JdbcUtils.closeResultSet(rsTabelaPreco);
		}
	}


	public static BigDecimal buscaTabelaPrecoPorEstado(DynamicVO parceiroVO, BigDecimal codProd, BigDecimal codLocalOrig, String controle, ResultSet rs, Timestamp dtneg) throws Exception {
		BigDecimal tabPrecoPmc = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECPMC");
		BigDecimal tabPrecoPf = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECOPF");
		int paramCODTABPMC = MGECoreParameter.getParameterAsInt("tabela.preco.pmc");

		return buscaTabelaPrecoPorEstado(tabPrecoPmc, tabPrecoPf, paramCODTABPMC, codProd, codLocalOrig, controle, rs, dtneg);
	}

	/**
	 * Unlike the four-argument version, this throws LIV_E00191 instead of returning null. rs is
	 * read only for the message, so it must be positioned on a row with NUNOTA, CODPROD,
	 * CODLOCALORIG and CONTROLE.
	 */
	public static BigDecimal buscaTabelaPrecoPorEstado(BigDecimal tabPrecoPmc, BigDecimal tabPrecoPf, int paramCODTABPMC, BigDecimal codProd, BigDecimal codLocalOrig, String controle, ResultSet rs, Timestamp dtneg) throws Exception {
		BigDecimal numeroTabelaPrecoOrigem = BigDecimal.ZERO;
		BigDecimal excecaoTAB = null;

		// Here the parameter path also passes dtneg, so a parameter table with no version in force
		// on that date raises the error.
		if(tabPrecoPmc == null && tabPrecoPf == null) {
			numeroTabelaPrecoOrigem = retornaTabelaCodtab(BigDecimalUtil.getValueOrZero(new BigDecimal(paramCODTABPMC)), codProd, codLocalOrig, controle, dtneg);
			if(numeroTabelaPrecoOrigem == null) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "LIV_E00191", new Exception(String.format(I18nServerSideBundle.getString("notaNroUnico", ComercialUtils.class) + "\n" +
						I18nServerSideBundle.getString("paramLocalControle", ComercialUtils.class) + "\n" +
						I18nServerSideBundle.getString("vlrPrecoMaxNaoEnc", ComercialUtils.class),
						rs.getInt("NUNOTA"),
						paramCODTABPMC,
						rs.getInt("CODPROD"),
						rs.getInt("CODLOCALORIG"),
						rs.getString("CONTROLE"))));
			}
		} else {
			excecaoTAB = retornaTabelaCodtab(tabPrecoPmc, codProd, codLocalOrig, controle, dtneg);
			if(excecaoTAB != null) {
				numeroTabelaPrecoOrigem = excecaoTAB;
			} else {
				excecaoTAB = retornaTabelaCodtab(tabPrecoPf, codProd, codLocalOrig, controle, dtneg);
				if(excecaoTAB != null) {
					numeroTabelaPrecoOrigem = excecaoTAB;
				} else {
					throw (Exception)SKError.registry(TSLevel.ERROR, "LIV_E00191", new Exception(String.format(I18nServerSideBundle.getString("notaNroUnico", ComercialUtils.class) + "\n" +
							I18nServerSideBundle.getString("tabelasPMCePF", ComercialUtils.class) + "\n" +
							I18nServerSideBundle.getString("vlrPrecoMaxNaoEnc", ComercialUtils.class),
							rs.getInt("NUNOTA"),
							BigDecimalUtil.getValueOrZero(tabPrecoPmc).toString(),
							BigDecimalUtil.getValueOrZero(tabPrecoPf).toString(),
							rs.getInt("CODPROD"),
							rs.getInt("CODLOCALORIG"),
							rs.getString("CONTROLE"))));
				}
			}
		}
		return numeroTabelaPrecoOrigem;
	}

    public static Element buscaAcompanhamentosNotas(Collection<BigDecimal> lisNotas) throws Exception {
        JdbcWrapper jdbc = null;

        Element acompanhamentosNotas = new Element("acompanhamentosNotas");
        try {
            // An empty collection returns the bare root element without opening a connection.
            if (lisNotas.isEmpty()) {
                return acompanhamentosNotas;
            }
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            String listaNotasString = StringUtils.getCollectionCommaSeparated(lisNotas);
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql(" \tCAB.NUNOTA,");
            sql.appendSql(" \tCAB.NUMNOTA,");
            sql.appendSql(" \tCAB.STATUSNFE,");
            sql.appendSql(" \tCAB.STATUSNFSE,");
            sql.appendSql(" \tLNFSE.NULOTE AS NULOTENFSE,");
            sql.appendSql(" \tLNFSE.OBSERVACAO AS OBSERVACAONFSE,");
            sql.appendSql(" \tLNFE.NULOTE AS NULOTENFE,");
            sql.appendSql(" \tLNFE.OBSERVACAO AS OBSERVACAONFE,");
            sql.appendSql(" \tACT.DHOCOR,");
            sql.appendSql(" \tACT.HRACT,");
            sql.appendSql(" \tACT.OCORRENCIAS,");
            sql.appendSql(" \tUSU.NOMEUSU");
            sql.appendSql(" FROM TGFCAB CAB");
            sql.appendSql(" LEFT JOIN TGFLNF LNFSE ON (CAB.NULOTENFSE = LNFSE.NULOTE)");
            sql.appendSql(" LEFT JOIN TGFLNF LNFE ON (CAB.NULOTENFE = LNFE.NULOTE)");
            sql.appendSql(" LEFT JOIN TGFACT ACT ON (CAB.NUNOTA = ACT.NUNOTA)");
            sql.appendSql(" LEFT JOIN TSIUSU USU ON (ACT.CODUSU = USU.CODUSU)");
            sql.appendSql(" WHERE CAB.NUNOTA IN (");
            sql.appendSql(listaNotasString);
            // Ordering by NUNOTA keeps each note's rows together so the loop can group them.
            // Follow-ups come newest first within a note.
            sql.appendSql(" ) ORDER BY CAB.NUNOTA, ACT.DHOCOR DESC, ACT.HRACT DESC");

            ResultSet rset = sql.executeQuery();

            BigDecimal numeroNotaAnterior = null;
            Element notaElement = null;
            StringFormat horaDecimal = new StringFormat();
            horaDecimal.setPattern("##:##:##");
            while (rset.next()) {
                BigDecimal numeroUnico = rset.getBigDecimal("NUNOTA");

                // A new nota element starts only when NUNOTA changes. Later rows of the same note
                // only add follow-ups.
                if (numeroNotaAnterior == null || numeroNotaAnterior.intValue() != numeroUnico.intValue()) {
                    notaElement = new Element("nota");

                    BigDecimal numeroNota = rset.getBigDecimal("NUMNOTA");
                    String statusNFSe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFSE"));
                    // A note with no NFS-e or NF-e status gets a fixed text instead of a map
                    // lookup.
                    if (statusNFSe == null) {
                    	statusNFSe = "Não é NFS-e";
					} else {
						statusNFSe = mapStatusNFSe.get(statusNFSe);
					}

                    String statusNFe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFE"));
                    if (statusNFe == null) {
                    	statusNFe = "Não é NF-e";
					} else {
						statusNFe = mapStatusNFSe.get(statusNFe);
					}

                    String observacaoNfse = rset.getString("OBSERVACAONFSE");
                    BigDecimal numeroLoteNfse = rset.getBigDecimal("NULOTENFSE");

                    String observacaoNfe = rset.getString("OBSERVACAONFE");
                    BigDecimal numeroLoteNfe = rset.getBigDecimal("NULOTENFE");

                    XMLUtils.setAttibuteValue(notaElement, "numeroUnico", numeroUnico);
                    XMLUtils.setAttibuteValue(notaElement, "numeroNota", numeroNota);
                    XMLUtils.setAttibuteValue(notaElement, "statusnfse", statusNFSe);
                    XMLUtils.setAttibuteValue(notaElement, "statusnfe", statusNFe);
                    XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfse", numeroLoteNfse);
                    XMLUtils.setAttibuteValue(notaElement, "observacaoNfse", observacaoNfse);
                    XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfe", numeroLoteNfe);
                    XMLUtils.setAttibuteValue(notaElement, "observacaoNfe", observacaoNfe);

                    acompanhamentosNotas.addContent(notaElement);
                    numeroNotaAnterior = numeroUnico;
                }

                // The left join to TGFACT gives a note without follow-ups one row with a null
                // DHOCOR. That row creates the nota element but no acompanhamento.
                if (rset.getTimestamp("DHOCOR") != null) {
                    Element acompanhamentoElement = new Element("acompanhamento");
                    String dataOcorrencia = ddMMyyyy.format(rset.getTimestamp("DHOCOR"));

                    String horaOcorrencia = String.valueOf(rset.getInt("HRACT"));
                    // HRACT is an integer time. For example, 93005 is padded to "093005" and then
                    // formatted as "09:30:05".
                    horaOcorrencia = StringUtils.padl(horaOcorrencia, 6, '0');
                    horaOcorrencia = horaDecimal.format(horaOcorrencia);

                    String ocorrencias = rset.getString("OCORRENCIAS");
                    String nomeUsuario = StringUtils.getNullAsEmpty(rset.getString("NOMEUSU"));

                    XMLUtils.setAttibuteValue(acompanhamentoElement, "dhocorrencia", dataOcorrencia);
                    XMLUtils.setAttibuteValue(acompanhamentoElement, "horaocorrencia", horaOcorrencia);
                    XMLUtils.setAttibuteValue(acompanhamentoElement, "ocorrencias", ocorrencias);
                    XMLUtils.setAttibuteValue(acompanhamentoElement, "usuario", nomeUsuario);

                    if (notaElement != null) {
                        notaElement.addContent(acompanhamentoElement);
                    }
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return acompanhamentosNotas;
    }
}

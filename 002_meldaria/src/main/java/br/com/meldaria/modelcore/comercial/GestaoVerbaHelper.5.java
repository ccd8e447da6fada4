package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.jdom.Element;

public class GestaoVerbaHelper {
	private static NativeSql buildSqlDestFinanceiros(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queFin = buildNativeSql(jdbc, "Financeiro");

		// ADICIONA OUTROS CAMPOS
		queFin.removeSQLComment("OTHER_COLUMNS");
		// VLRUTIL is the part of the installment not yet given a destination. For example,
		// VLRDESDOB 1000 with DVF.VALOR 300 gives 700. With no DVF row, both DVF columns come back
		// null and become 0, so the full 1000 stays usable.
		StringUtils.replaceString("${OTHER_COLUMNS}", ", nullValue(DVF.NUDESTINACAO, 0) as NUDESTINACAO, FIN.VLRDESDOB - nullValue(DVF.VALOR, 0) AS VLRUTIL ", queFin.getSqlBuf(), true);

		// FAZ O JOIN COM A TABELA DE DESTINAÇÕES DE VERBAS
		queFin.removeSQLComment("JOIN_TABLES");
		// LEFT JOIN keeps financial rows that have no destination row. A row matched by several
		// TGFDVF rows appears once per match.
		StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFDVF DVF ON DVF.NUFIN = FIN.NUFIN ", queFin.getSqlBuf(), true);

		Element filtros = XMLUtils.getChild(params, "filtros");
		if(filtros != null) {
			buildFiltrosSqlFinanceiros(queFin, filtros);

			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			// The saved personalized filter is only applied when no destination number is given.
			if(nuDest.compareTo(BigDecimal.ZERO) == 0) {
				String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
				if(StringUtils.isNotEmpty(filtroId)) {
					fillNativeSqlWithPersonalizedFilter(queFin, filtroId, "filtroFinanceiro");
				}
			}
		}

		return queFin;
	}

	/**
	 * Does nothing when either argument is null. Each enabled block uncomments a marker in the SQL
	 * and fills its placeholder, so it only takes effect if the SQL template contains that marker.
	 */
	public static void buildFiltrosSqlFinanceiros(NativeSql queFin, Element filtros) {
		if(queFin != null && filtros != null) {
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			BigDecimal numNota = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUMNOTA");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUFIN");

			// Only one filter path runs, in this order of precedence: destination number, then
			// note number, then financial number, then the general filters. The
			// FILTRO_FIN_NAO_DEST block is enabled on every path except the destination one.
			if(nuDest.compareTo(BigDecimal.ZERO) > 0) {
				queFin.removeSQLComment("FILTRO_NUDESTINACAO");
				StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND DVF.NUDESTINACAO = :NUDESTINACAO ", queFin.getSqlBuf(), true);
				queFin.setNamedParameter("NUDESTINACAO", nuDest);
			}
			else if(numNota.compareTo(BigDecimal.ZERO) > 0) {
				queFin.removeSQLComment("FILTRO_NUMNOTA");
				StringUtils.replaceString("${FILTRO_NUMNOTA}", " AND FIN.NUMNOTA = :NUMNOTA ", queFin.getSqlBuf(), true);
				queFin.setNamedParameter("NUMNOTA", numNota);

				queFin.removeSQLComment("FILTRO_FIN_NAO_DEST");
			}
			else if(nuFin.compareTo(BigDecimal.ZERO) > 0) {
				queFin.removeSQLComment("FILTRO_NUFIN");
				StringUtils.replaceString("${FILTRO_NUFIN}", " AND FIN.NUFIN = :NUFIN ", queFin.getSqlBuf(), true);
				queFin.setNamedParameter("NUFIN", nuFin);

				queFin.removeSQLComment("FILTRO_FIN_NAO_DEST");
			}
			else {
				queFin.removeSQLComment("FILTRO_FIN_NAO_DEST");

				Timestamp dtNegIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGINI");
				Timestamp dtNegFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGFIM");
				// The date filter needs both bounds, and a single bound is ignored. onlyDate drops
				// the time part, so the end date is included in full.
				if(dtNegIni != null && dtNegFim != null) {
					queFin.removeSQLComment("FILTRO_DTNEG");
					StringUtils.replaceString("${FILTRO_DTNEG}", " AND onlyDate(FIN.DTNEG) BETWEEN :DTNEGINI AND :DTNEGFIM ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("DTNEGINI", dtNegIni);
					queFin.setNamedParameter("DTNEGFIM", dtNegFim);
				}

				BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
				// An absent or zero code means no filter on that column.
				if(codParc.compareTo(BigDecimal.ZERO) > 0) {
					queFin.removeSQLComment("FILTRO_CODPARC");
					StringUtils.replaceString("${FILTRO_CODPARC}", " AND FIN.CODPARC = :CODPARC ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("CODPARC", codParc);
				}

				BigDecimal codNat = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODNAT");
				if(codNat.compareTo(BigDecimal.ZERO) > 0) {
					queFin.removeSQLComment("FILTRO_CODNAT");
					StringUtils.replaceString("${FILTRO_CODNAT}", " AND FIN.CODNAT = :CODNAT ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("CODNAT", codNat);
				}

				BigDecimal codCencus = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODCENCUS");
				if(codCencus.compareTo(BigDecimal.ZERO) > 0) {
					queFin.removeSQLComment("FILTRO_CODCENCUS");
					StringUtils.replaceString("${FILTRO_CODCENCUS}", " AND FIN.CODCENCUS = :CODCENCUS ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("CODCENCUS", codCencus);
				}
			}
		}
	}

	public static void filtrarDestinacao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		// FILTRA VERBA
		Element filtros = XMLUtils.getChild(params, "filtros");
		if(filtros != null) {
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");

			// The master destination is read before the verba listing. When no master is found,
			// only the verbas are listed and no info element is added.
			DynamicVO destMaster = getDestinacaoMasterVO(nuDest);

			filtrarVerbas(ctx);

			// The info element carries the status and a type code that matches whichever detail
			// listing was produced.
			if(destMaster != null) {
				Element info = new Element("info");

				XMLUtils.addAttributeElement(info, "status", destMaster.asString("STATUS"));

				if(TipoDestinacaoEnum.FINANCEIRO.getSigla().equals(destMaster.asString("TIPODEST"))) {
					filtrarFinanceiros(ctx);

					XMLUtils.addAttributeElement(info, "tipoDestinacao", TipoDestinacaoEnum.FINANCEIRO.getCodigo());
				}
				if(TipoDestinacaoEnum.REBAIXA_PRECO.getSigla().equals(destMaster.asString("TIPODEST"))) {
					filtrarDescPromo(ctx);

					XMLUtils.addAttributeElement(info, "tipoDestinacao", TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo());
				}
				if(TipoDestinacaoEnum.REBAIXA_CUSTO.getSigla().equals(destMaster.asString("TIPODEST"))) {
					filtrarProduto(ctx);

					XMLUtils.addAttributeElement(info, "tipoDestinacao", TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo());
				}

				ctx.getBodyElement().addContent(info);
			}
		}
	}

    public static Element enviarVerbasPorEmail(byte[] conteudo, Element params) throws Exception {
        Element retornoEnvio = new Element("retorno");
        Collection<BigDecimal> nuVerbas = getNuVerbasFromElement(params);

        // Processing stops at the first verba that fails validation. Verbas earlier in the list
        // have already been emailed, yet emailEnviado ends as "N". Numbers with no matching verba
        // are skipped without any message. An empty list returns a bare retorno element.
        for(BigDecimal nuVerba : nuVerbas) {

            DynamicVO verbaVO = getVerbaVO(nuVerba);
            if(verbaVO != null) {

                GestaoVerbaParams verbaParams = new GestaoVerbaParams(verbaVO);
                verbaParams.setConteudo(conteudo);

                String msgValidacao = validarDadosParaEnvioEmail(verbaParams);

                if(StringUtils.isNotEmpty(msgValidacao)) {
                    msgValidacao = I18nServerSideBundle.getString("lblVerbaNro", GestaoVerbaHelper.class) + nuVerba + ": <br/>" + msgValidacao;
                    retornoEnvio.setAttribute("emailEnviado", "N");
                    retornoEnvio.setAttribute("mensagem", msgValidacao);

                    break;
                }
                // Only this byte[] overload builds an attachment record. The InputStream overload
                // hands the same stream instance to every verba instead.
                DynamicVO anexoVO = buildAnexoEmail(verbaParams);
                verbaParams.setAnexoVO(anexoVO);
                doEnviarVerbasPorEmail(verbaParams);
                retornoEnvio.setAttribute("emailEnviado", "S");
            }
        }
        return retornoEnvio;
    }

    public static Element enviarVerbasPorEmail(InputStream inputAcordoVerbaPadrao, Element params) throws Exception {
        Element retornoEnvio = new Element("retorno");
        Collection<BigDecimal> nuVerbas = getNuVerbasFromElement(params);

        for(BigDecimal nuVerba : nuVerbas) {

            DynamicVO verbaVO = getVerbaVO(nuVerba);

            if(verbaVO != null) {
                GestaoVerbaParams verbaParams = new GestaoVerbaParams(verbaVO);
                verbaParams.setInputAcordoVerbaPadrao(inputAcordoVerbaPadrao);

                String msgValidacao = validarDadosParaEnvioEmail(verbaParams);
                if(StringUtils.isNotEmpty(msgValidacao)) {
                    msgValidacao = I18nServerSideBundle.getString("lblVerbaNro", GestaoVerbaHelper.class) + nuVerba + ": <br/>" + msgValidacao;
                    retornoEnvio.setAttribute("emailEnviado", "N");
                    retornoEnvio.setAttribute("mensagem", msgValidacao);

                    break;
                }

                doEnviarVerbasPorEmail(verbaParams);
                retornoEnvio.setAttribute("emailEnviado", "S");
            }
        }

        return retornoEnvio;
    }

    private static Collection<BigDecimal> getNuVerbasFromElement(Element params) {
        if(params != null) {
            return XMLUtils.getChildrenContentAsBigDecimalCollection(params, "VERBA");
        }
        // A null params yields an empty list, so the callers' loops do nothing.
        return new ArrayList<>();
    }

    private static DynamicVO getVerbaVO(BigDecimal nuVerba) throws Exception {
        StringBuilder where = new StringBuilder();
        where.append(" this.NUVERBA = ?  AND this.NUREVIS = (SELECT MAX(GEV.NUREVIS) FROM TGFGEV GEV WHERE GEV.NUVERBA = this.NUVERBA)" + " ");

        FinderWrapper finder = new FinderWrapper("Verbas", where.toString(), new Object[] { nuVerba });
        Collection<DynamicVO> verbas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        return verbas.isEmpty() ? null : verbas.iterator().next();
    }

    private static DynamicVO getDestinacaoMasterVO(BigDecimal nuDestinacao) throws Exception {
        StringBuilder where = new StringBuilder();
        where.append(" this.NUDESTINACAO = ? ");

        FinderWrapper finder = new FinderWrapper("DestinacaoVerbaMestre", where.toString(), new Object[] { nuDestinacao });
        Collection<DynamicVO> destinacaoMestreCollection = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        return destinacaoMestreCollection.isEmpty() ? null : destinacaoMestreCollection.iterator().next();
    }

    private static String validarDadosParaEnvioEmail(GestaoVerbaParams verbaParams) throws Exception {
        StringBuilder msgValidacao = new StringBuilder();

        // All three checks always run and their messages are concatenated in this order. The last
        // two also store the financial records and the SMTP code on verbaParams as they go.
        msgValidacao.append(validarDadosVerba(verbaParams));
        msgValidacao.append(validarDadosFinanceiroVerba(verbaParams));
        msgValidacao.append(validarDadosEnvio(verbaParams));

        return msgValidacao.toString();
    }

    private static String validarDadosVerba(GestaoVerbaParams verbaParams) {
        DynamicVO verbaVO = verbaParams.getVerbaVO();
        StringBuilder msgValidacao = new StringBuilder();
        StringBuilder camposAusentes = new StringBuilder();

        if(verbaVO == null) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrVerbaNaoEncontrada", GestaoVerbaHelper.class) + "<br/>");
        }
        else {
            if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODMODEMAIL"))) {
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblModeloEmailField", GestaoVerbaHelper.class) + "</b>");
            }

            if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODEMP"))) {
                if(StringUtils.isNotEmpty(camposAusentes)) {
                    camposAusentes.append(", ");
                }
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblEmpresaField", GestaoVerbaHelper.class) + "</b>");
            }

            // The contact is checked before the partner. When CODCONT is empty, a missing CODPARC
            // is not reported, and the contact email is only validated when both are filled.
            if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODCONT"))) {
                if(StringUtils.isNotEmpty(camposAusentes)) {
                    camposAusentes.append(", ");
                }
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblContatoField", GestaoVerbaHelper.class) + "</b>");
            }
            else if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODPARC"))) {
                if(StringUtils.isNotEmpty(camposAusentes)) {
                    camposAusentes.append(", ");
                }
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblParceiroField", GestaoVerbaHelper.class) + "</b>");
            }
            else {

                DynamicVO contatoVO = verbaParams.getContatoVO();
                if(StringUtils.isEmpty(contatoVO.asString("EMAIL"))) {
                    msgValidacao.append(I18nServerSideBundle.getString("msgErrCampoEmailDoContatoVazio", GestaoVerbaHelper.class) + "<br/>");
                }
                else if(!ValidadorEmail.isValid(contatoVO.asString("EMAIL"))) {
                    msgValidacao.append(I18nServerSideBundle.getString("msgErrCampoEmailInvalido", GestaoVerbaHelper.class) + "<br/>");
                }
            }
        }

        if(StringUtils.isNotEmpty(camposAusentes)) {
            // The missing field labels are joined with ", " inside a single message, for example
            // "<b>Empresa</b>, <b>Contato</b>".
            msgValidacao.append(I18nServerSideBundle.getString("msgErrCampoVazio", GestaoVerbaHelper.class, null, new Object[] { camposAusentes.toString() }) + "<br/>" + "<br/>");
        }

        return msgValidacao.toString();
    }

    private static String validarDadosFinanceiroVerba(GestaoVerbaParams verbaParams) throws Exception {
        DynamicVO verbaVO = verbaParams.getVerbaVO();
        StringBuilder msgValidacao = new StringBuilder();
        if(verbaVO == null) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrVerbaNaoEncontrada", GestaoVerbaHelper.class) + "<br/>");
        }
        else {

            Collection<DynamicVO> financeirosVerba = getFinanceirosVerba(verbaVO.asBigDecimal("NUVERBA"));

            if(financeirosVerba.isEmpty()) {
                msgValidacao.append(I18nServerSideBundle.getString("msgErrVerbaSemFinanceiros", GestaoVerbaHelper.class) + "<br/>");
            }
            else {
                verbaParams.setFinanceirosVerbaVO(financeirosVerba);
                BigDecimal totalFinanceiros = verbaParams.getTotalFinanceirosVerba();

                // compareTo ignores scale, so 100.0 and 100.00 are equal, but any other difference
                // rejects the verba. A null total or a null VLRVERBA is compared as zero.
                if(BigDecimalUtil.getValueOrZero(totalFinanceiros).compareTo(BigDecimalUtil.getValueOrZero(verbaVO.asBigDecimal("VLRVERBA"))) != 0) {
                    msgValidacao.append(I18nServerSideBundle.getString("msgErrValorFinanceirosDivergenteValorVerba", GestaoVerbaHelper.class) + "<br/>");
                }
            }

        }
        return msgValidacao.toString();
    }

    private static String validarDadosEnvio(GestaoVerbaParams verbaParams) throws Exception {
        StringBuilder msgValidacao = new StringBuilder();

        BigDecimal codSmtp = getCodSmtp(verbaParams);
        // A null code and a zero code both count as no SMTP configured.
        if(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(codSmtp)) == 0) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrFaltaConfigSMTP", GestaoVerbaHelper.class) + "<br/>");
        }
        else {
            verbaParams.setCodSmtp(codSmtp);
        }

        return msgValidacao.toString();

    }

    private static Collection<DynamicVO> getFinanceirosVerba(BigDecimal nuVerba) throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", " this.NUVERBA = ? ", new Object[] { nuVerba });
        return getFinanceirosVerba(finder);
    }

    private static Collection<DynamicVO> getFinanceirosVerba(FinderWrapper finder) throws Exception {
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    }

    /**
     * The SMTP code is resolved in this order: the email model, then the company, then the sender
     * in the MSDSMTPPROP parameter. The first non-null value wins, and null is returned when the
     * verba itself is missing.
     */
    private static BigDecimal getCodSmtp(GestaoVerbaParams verbaParams) throws Exception {
        if(verbaParams.getVerbaVO() != null) {
            if(verbaParams.getModeloEmailVO() != null) {
                DynamicVO modeloEmailVO = verbaParams.getModeloEmailVO();
                if(modeloEmailVO.asBigDecimal("CODSMTP") != null) {
                    return modeloEmailVO.asBigDecimal("CODSMTP");
                }
            }
            // Busca o código SMTP da empresa
            if(verbaParams.getEmpresaVO() != null) {
                DynamicVO empVO = verbaParams.getEmpresaFinVO();
                if(empVO.asBigDecimal("CODSMTP") != null) {
                    return empVO.asBigDecimal("CODSMTP");
                }
            }

            // Busca as configurações SMTP na TSIPAR
            String remetente = getRemetenteFromSmtpConfig();
            if(StringUtils.isNotEmpty(remetente)) {
                return getCodSmtp(remetente);
            }
        }

        return null;
    }

    private static BigDecimal getCodSmtp(String remetente) throws Exception {
        if(StringUtils.isNotEmpty(remetente)) {
            // Only the first ServidorSMTP row whose USUARIO equals the sender is used.
            Collection<?> smtp = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ServidorSMTP", "this.USUARIO = ? ", new Object[] { remetente }));
            if(!smtp.isEmpty()) {
                @SuppressWarnings("resource")
                PersistentLocalEntity persistentSmtp = (PersistentLocalEntity) smtp.iterator().next();
                DynamicVO smtpVO = (DynamicVO) persistentSmtp.getValueObject();
                return smtpVO.asBigDecimal("CODSMTP");
            }
        }

        return null;
    }

    private static String getRemetenteFromSmtpConfig() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        ResultSet rset = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
            rset = pstm.executeQuery();

            if(rset.next()) {
                String smtpProp = rset.getString(1);
                if(StringUtils.isNotEmpty(smtpProp)) {
                    // StringTokenizer drops empty tokens, so "a;;b" yields two tokens, not three,
                    // and every later position shifts. More than six tokens overflow the array and
                    // throw. Fewer than three leave index 2 null.
                    StringTokenizer st = new StringTokenizer(smtpProp, ";");
                    String[] smtpConfig = new String[6];
                    int tokenAtual = 0;
                    while(st.hasMoreTokens()) {
                        smtpConfig[tokenAtual] = st.nextToken();
                        tokenAtual++;
                    }
                    // The third semicolon-separated entry is taken as the sender, which is then
                    // matched against ServidorSMTP.USUARIO.
                    return smtpConfig[2];
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            if(jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
        return null;
    }
}

package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import org.jdom.Element;

public class CACHelper {

	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static BigDecimal NAO_HABILITADO_RECEITA = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_RECEITA = BigDecimal.ONE;

	public class ReceitaWsResult {
		public String nome;
		public String fantasia;
		public String cnpj;
		public String bairro;
		public String logradouro;
		public String numero;
		public String complemento;
		public String cep;
		public String municipio;
		public String uf;
		public String telefone;
		public String status;
		public String message;
		public String situacao;
	}

	/**
	 * Receita Federal check for a partner's CNPJ. Individuals ("F") return at once with status
	 * ERROR and no request. The returned situacao is always replaced at the end with "0" or "1",
	 * never the service's own text.
	 */
	public ReceitaWsResult verificaSituacaoCadastroReceitaFederal(EntityFacade dwfFacade, final BigDecimal codParc) throws Exception {
		ReceitaWsResult json = new ReceitaWsResult();

		DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

		if ("F".equals(parcVO.asString("TIPPESSOA"))) {
			json.message = "Serviço não disponível para Pessoa Física";
			json.status = "ERROR";
			return json;
		}

		StringBuffer uriBuf = new StringBuffer("https://www.receitaws.com.br/v1/cnpj/[cnpj]");
		String sCnpj = parcVO.asString("CGC_CPF");
		StringUtils.replaceString("[cnpj]", sCnpj, uriBuf);
		// A missing SITCADRF counts as 1, so any path that does not get HTTP 200 reports the
		// stored value, or 1 if none is stored.
		BigDecimal cSit = parcVO.asBigDecimal("SITCADRF") == null ? new BigDecimal(1) : parcVO.asBigDecimal("SITCADRF");

		URL url = new URL(uriBuf.toString());

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("charset", "utf-8");
		conn.setConnectTimeout(30 * 1000);

		// a chamada de getResponseCode lança IOException em caso de falha de conexão ou timeout
		int statusHttp;
		try {
			statusHttp = conn.getResponseCode();
		} catch (IOException e1) {
			e1.printStackTrace();
			// Connection failures and timeouts become an IllegalStateException;
			// validaParceiroReceitaFederal catches it and falls back to the stored situation.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06264", new IllegalStateException("Erro ao consultar parceiro junto a ReceitaWS."));
		}
		StringBuffer response = new StringBuffer();
		// o corpo só é lido com sucesso, pois getInputStream lança IOException para respostas de erro
		if (statusHttp == HttpURLConnection.HTTP_OK) {
			InputStream is = conn.getInputStream();
			byte[] buf = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = is.read(buf)) > 0) {
				response.append(new String(buf, 0, length, "utf-8"));
			}
		}

		if (statusHttp == HttpURLConnection.HTTP_OK) {
			// Gson fills only fields whose JSON names match. Absent fields stay null, and empty
			// input yields null.
			json = (ReceitaWsResult) new Gson().fromJson(response.toString(), ReceitaWsResult.class);

			if (json != null) {
				/**
				 * Campo SITCADRF é alterado para 0 ou 1 através do campo json.situacao retornado pela consulta.
				 * ATIVA = 1, todo o resto = 0
				 */

				cSit = new BigDecimal(0);
				// Only the exact text "ATIVA" gives 1; any other value, including null, gives 0.
				if ("ATIVA".equals(json.situacao)) {
					cSit = new BigDecimal(1);
				}

				final BigDecimal novaSituacao = cSit;
				// The SITCADRF/DHCADRF update is queued, so the caller gets the result without
				// waiting for the write. A failure is registered as CORE_E04208 and never reaches
				// this method's caller.
				AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("SalvarSituacaoParceiroReceitaFederal", true, true);
				task.setTaskBody(new Runnable() {
					@Override
					public void run() {
						try {
							PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Parceiro", new Object[] { codParc });
							DynamicVO parcVO = (DynamicVO) persistentParceiro.getValueObject();
							parcVO.setProperty("SITCADRF", novaSituacao);
							parcVO.setProperty("DHCADRF", new Timestamp(System.currentTimeMillis()));
							persistentParceiro.setValueObject((EntityVO) parcVO);
						} catch (Exception e) {
							RuntimeException re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04208", new RuntimeException(e));
							throw re;
						}
					}
				});

				AsyncAction.addTask(task);
			}
		} else if (statusHttp == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			// Only a 500 sets status ERROR. Other non-200 codes set just the message and leave
			// status null.
			json.status = "ERROR";
			json.message = "Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage();
		} else {

			StringBuffer bufErro = new StringBuffer();
			bufErro.append("Não foi possível realizar a consulta junto à Receita Federal.");
			bufErro.append("\nProváveis causas:");
			bufErro.append("\n - O Servidor da Receita está indisponível");
			bufErro.append("\n - O Servidor do Meldaria-W não tem acesso à internet");
			bufErro.append("\n\nA URL desta tentativa foi: ").append(uriBuf.toString());

			json.message = bufErro.toString();
		}

		json.situacao = cSit.toString();
		return json;
	}

	/**
	 * Runs inside its own JapeSession, always closed in finally. The returned "dadosCadastro"
	 * holds either "situacao", or "motivo"/"status" when no infCad came back, plus "sitSuframa"
	 * when that check runs.
	 */
	public Element verificaSituacaoCadastroSefaz(final BigDecimal codParc, BigDecimal codEmp, final boolean ehProspect, boolean temSuframa) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServicosNFeHelper2 helper = ServicosNFeHelper2.build();

			Element dados = new Element("dadosCadastro");
            Element xmlRetornoSefaz = null;
            try {
			    xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc, codEmp, ehProspect);
				Element infCons = XMLUtils.SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
				Element infCad = ComercialNFEUtils.getInfCadPesquisaSefaz(infCons);

				String cSit = infCad != null
					? XMLUtils.SimpleXPath.getNodeText(infCad, ".//cSit")
					: null;

                if (infCad != null) {
                    AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("gravarResultadoVerificaSituacaoCadastroSefaz", false, true);
                    task.setTaskBody(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Prospects store cSit as text and partners as BigDecimal. A cSit
                                // that BigDecimal cannot parse makes the queued write fail, and
                                // the error is only printed.
                                String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
                                PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(parceiroEntityName, new Object[] { codParc });
                                DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();
                                if (ehProspect) {
                                    parceiroVO.setProperty("SITCADSEFAZ", cSit);
                                } else {
                                    parceiroVO.setProperty("SITCADSEFAZ", new BigDecimal(cSit));
                                }
                                parceiroVO.setProperty("DHCADSEFAZ",
                                        new Timestamp(yyyymmddThhmmss.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons")).getTime()));
                                persistentParceiro.setValueObject((EntityVO) parceiroVO);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    AsyncAction.addTask(task);

                    dados.setAttribute("situacao", cSit);
                } else {
                    // Without infCad only DHCADSEFAZ is saved, synchronously. SITCADSEFAZ keeps
                    // its old value, and save errors are swallowed.
                    String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
                    PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(parceiroEntityName, new Object[] { codParc });
                    DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();

					String dhCons = XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons");

					if (StringUtils.isNotEmpty(dhCons)) {
						parceiroVO.setProperty("DHCADSEFAZ", new Timestamp(yyyymmddThhmmss.parse(dhCons).getTime()));
					}

                    try {
                        persistentParceiro.setValueObject((EntityVO) parceiroVO);
                    } catch (Exception ignored) {
                    }
                    String motivo = XMLUtils.SimpleXPath.getNodeText(infCons, ".//xMotivo");
                    String status = XMLUtils.SimpleXPath.getNodeText(infCons, ".//cStat");

                    // Status 257 gets an extra hint pointing to the EMPPADCERTDIG parameter.
                    if (StringUtils.isNotEmpty(status) && "257".equals(status)) {
                        motivo += "\nVerificar a empresa do certificado informada no parâmetro \"EMPPADCERTDIG\".";
                    }

                    dados.setAttribute("motivo", motivo);
                    dados.setAttribute("status", status);
                }
            } catch (ServicosNFeHelper2.EstadoSemConsultaSituacaoCadastralException e1) {
                // States without a registration lookup still go on to the Suframa check below.
                dados.setAttribute("motivo", e1.getMessage());
            }

			// Suframa is checked only for partners, never prospects, and only when requested.
			if (temSuframa && !ehProspect) {
				String sitCadSuframa = verificaSituacaoCadastroSuframa(codParc, codEmp);
				if (sitCadSuframa != null) { 
					dados.setAttribute("sitSuframa", sitCadSuframa);
				}
			}

			return dados;
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Applies only when CUPOMFISCAL is "S". Checks run in this order, and the first failing rule
	 * throws. NFE and NFSE may be empty or "M"; any other value is rejected. A CODCFO_SAIDA of 0
	 * counts as not informed.
	 */
	public static void validarTopCupomFiscal(DynamicVO topVO) {
		if ("S".equals(topVO.asString("CUPOMFISCAL"))) {
			int atualFin = topVO.asInt("ATUALFIN");
			int codCFOSaida = topVO.asInt("CODCFO_SAIDA");
			String tipAtualFin = topVO.asString("TIPATUALFIN");
			String atualEst = topVO.asString("ATUALEST");
			String adiarAtualEst = topVO.asString("ADIARATUALEST");
			String nfe = topVO.asString("NFE");
			String nfse = topVO.asString("NFSE");

			if (atualFin != 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04209", new IllegalStateException("TOP de Cupom Fiscal deve atualizar financeiro como receita."));
			} else if ("P".equals(tipAtualFin)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04210", new IllegalStateException("TOP de Cupom Fiscal NÃO pode provisionar financeiro."));
			} else if ("R".equals(atualEst)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04211", new IllegalStateException("TOP de Cupom Fiscal NÃO pode reservar estoque."));
			} else if ("S".equals(adiarAtualEst)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04212", new IllegalStateException("TOP de Cupom Fiscal NÃO pode atualizar estoque a partir da confirmação."));
			} else if (codCFOSaida == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04213", new IllegalStateException("TOP de Cupom Fiscal deve ter informado o CFOP de saída dentro do estado."));
			} else if (StringUtils.isNotEmpty(nfe) && !nfe.equals("M")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04214", new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFe."));
			} else if (StringUtils.isNotEmpty(nfse) && !nfse.equals("M")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04215", new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFSe."));
			}
		}
	}

	/**
	 * Returns null, with no query and no write, when the partner has no ComplementoParc or its
	 * CODSUFRAMA is null or empty. Otherwise it saves SITCADSUFRAMA and DHCADSUFRAMA
	 * synchronously.
	 */
	private String verificaSituacaoCadastroSuframa(BigDecimal codParc, BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity persistentParceiro = null;
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		String situacao = null;

		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");

		if (cplParcVO != null && cplParcVO.asString("CODSUFRAMA") != null && !cplParcVO.asString("CODSUFRAMA").isEmpty()) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			situacao = String.valueOf(helper.consultaSituacaoCadastroSuframa(parcVO.asString("CGC_CPF"), cplParcVO.asString("CODSUFRAMA"), empresaVO.asString("CGC")));
			persistentParceiro = dwfEntityFacade.findEntityByPrimaryKey("ComplementoParc", new Object[] { codParc });

			DynamicVO complParcVO = (DynamicVO) persistentParceiro.getValueObject();

			complParcVO.setProperty("SITCADSUFRAMA", String.valueOf(situacao));
			complParcVO.setProperty("DHCADSUFRAMA", TimeUtils.getNow());
			persistentParceiro.setValueObject((EntityVO) complParcVO);
		}

		return situacao;
	}

	/**
	 * Returns the ReceitaWS result only when a new query actually completed; otherwise it returns
	 * null. It throws CORE_E04216 when the partner counts as not enabled.
	 */
	public ReceitaWsResult validaParceiroReceitaFederal(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        ReceitaWsResult dados = null;

        // Saida
        if ("P-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
			// Validar situação Receita Federal de acordo com a TOP
			if ("S".equals(topVO.asString("VALSITCADRF"))) {
				DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
				int paramQtdDias = MGECoreParameter.getParameterAsInt("qtd.dias.realizar.nova.consulta.receita.federal");
				int diferenca = 0;

				if (parcVO.asTimestamp("DHCADRF") != null) {
					diferenca = TimeUtils.getDifference(parcVO.asTimestamp("DHCADRF"), cabVO.asTimestamp("DTNEG"));
				}

				// Consultar receita se a dif entre dhcadrf e dtneg for maior que paramQtdDias ou se o campo dhcadrf for null
				if ((diferenca <= paramQtdDias) && (parcVO.asTimestamp("DHCADRF") != null)) {
					// equals on BigDecimal also compares scale, so only a stored value equal to
					// ZERO with scale 0 blocks here. A null SITCADRF passes.
					if (NAO_HABILITADO_RECEITA.equals(parcVO.asBigDecimal("SITCADRF"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04216", new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - "
								+ parcVO.asString("NOMEPARC") + " não está habilitado na Receita Federal."));
					}
				} else {
					BigDecimal sitDb = parcVO.asBigDecimal("SITCADRF");
					// If the query throws, cSit keeps the stored value, or 1 when none is stored.
					// Only a definite 0 blocks the sale.
					BigDecimal cSit = (sitDb == null) ? HABILITADO_RECEITA : sitDb;

					try {
						dados = verificaSituacaoCadastroReceitaFederal(EntityFacadeFactory.getDWFFacade(), cabVO.asBigDecimal("CODPARC")); //Atualiza sitcadrf
						cSit = new BigDecimal(dados.situacao);
					} catch (Exception ignored) {
					}

					if (NAO_HABILITADO_RECEITA.equals(cSit)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04216", new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - "
								+ parcVO.asString("NOMEPARC") + " não está habilitado na Receita Federal."));
					}
				}
			}
		}
		
		return dados;
	}

	/**
	 * 
	 * Valida se existe algum tipo de título com recebimento provisório e se já houve o recebimento
	 * 
	 * @param nuNota
	 * @param serviceCtx
	 * @throws Exception
	 */
	public void validaRecebimento(BigDecimal nuNota, ServiceContext serviceCtx) throws Exception {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String exceptionMessage = "Tipo de título %s exige recebimento antes da confirmação da nota.";
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? ",
					new Object[] { nuNota });
			
			Collection<DynamicVO> financeirosList = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			// Percorre todos os títulos da nota
			for(DynamicVO finVO : financeirosList) {
				DynamicVO tpTitVO = finVO.asDymamicVO("TipoTitulo");
				String tpagNfce = tpTitVO.asString("TPAGNFCE");
				Boolean recebAntAprov = tpTitVO.asBoolean("RECEBANTAPROV");
				Boolean ehTEF = Arrays.asList(new String[] { "03", "04" }).contains(tpagNfce);
				
				// Recebimento antecipado verificando se o título é TEF e se possui o checkbox Exige recebimento antes da confirmação da nota marcado
				if (ehTEF && recebAntAprov) {
					String descrTipTit = tpTitVO.asString("DESCRTIPTIT");
					String formatedException = String.format(exceptionMessage, descrTipTit);
					FinderWrapper tefFinder = new FinderWrapper("TEF", "this.NUFIN = ? ",
							new Object[] { finVO.asBigDecimal("NUFIN") });
					Collection<DynamicVO> tefList = dwfEntityFacade.findByDynamicFinderAsVO(tefFinder);
					
					// Se não houver TEF para esse título lança exceção
					if (tefList.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06936", new Exception(formatedException));
					}
										
					// Only the first TEF row returned by the finder is checked.
					DynamicVO tefVO = tefList.iterator().next();
					Boolean tefEfetuado = tefVO.asBoolean("CONFIRMADO");
					
					// Verifica se já houve o recebimento do título
					if (!tefEfetuado) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06936", new Exception(formatedException));
					}
				}
			}
		} catch (Exception ex) {			
			// Any failure in the loop, including lookup errors, adds cleanRecebimento=N to the
			// response body before rethrowing. The new exception carries only the original
			// message.
			XMLUtils.addContentElement(serviceCtx.getBodyElement(), "cleanRecebimento", "N");
			throw (Exception) SKError.registry(TSLevel.ERROR, null, new Exception(ex.getMessage()));
		}
	}
}

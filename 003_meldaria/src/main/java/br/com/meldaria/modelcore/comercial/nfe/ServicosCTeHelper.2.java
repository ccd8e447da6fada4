package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Asks for numbers to be voided and, only on status 102, records one InutilizacaoNFE row per
	 * number in the range the response returns.
	 */
	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {

		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{ inutilizacaoNFE.getCodEmp() });
		Empresa empresa = new Empresa(empresaVO);
		// Registered in the shared company list so later steps on this helper see the company used
		// for the request.
		empresas.add(empresa);

		// Fails when any number already voided for the same company, series, date and model lies
		// within the requested start to end range, bounds included.
		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE", "this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		finder.setFinderArguments(new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
		Collection<?> notas = dwfFacade.findByDynamicFinder(finder);

		if(!notas.isEmpty()) throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");

		String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov()); 

		StringBuilder chaveInutilizacao = new StringBuilder();

		// Builds the Id as UF code (2 digits) + CNPJ + model (2) + series (3) + first number (9) +
		// last number (9); model 7, series 1, numbers 10 to 12 give "07", "001", "000000010",
		// "000000012".
		chaveInutilizacao.append(StringUtils.stringZero(Integer.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE")),2));
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(),2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(),3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(),9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(),9));

		Element inutCTe = new Element("inutCTe");
		XMLUtils.setAttibuteValue(inutCTe, "versao", "2.00");

		Element infInut = new Element("infInut");
		// The Id is the key prefixed with "ID".
		XMLUtils.setAttibuteValue(infInut, "Id", new StringBuilder("ID").append(chaveInutilizacao.toString()).toString());
		XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		XMLUtils.addContentElement(infInut, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(),2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
		XMLUtils.addContentElement(infInut, "nCTIni", String.valueOf(inutilizacaoNFE.getNuIni()));
		XMLUtils.addContentElement(infInut, "nCTFin", String.valueOf(inutilizacaoNFE.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));

		inutCTe.addContent(infInut);
		// Applied after the tree is complete so that every child, including infInut, takes the
		// CT-e namespace.
		XMLUtils.setNamespaceRecursively(inutCTe, ConstantsCTe.NAMESPACE_CTE);

		Map<String, String> params = buildParams(empresa);

		int tipoEmissao = Integer.parseInt("1");

		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");

		try {
			respostaServico = SanNFe.getInstance().cteInutilizacaoCT(new Document(inutCTe), params);

			// Every lookup in the response uses the CT-e namespace; with no infInut, nothing is
			// recorded and no return report is built.
			Element infInutEl = respostaServico.getElement().getChild("infInut", ConstantsCTe.NAMESPACE_CTE);

			if(infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
				int cStat = Integer.valueOf(cStatEl.getText());

				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", ConstantsCTe.NAMESPACE_CTE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					// The receipt time is reformatted before it becomes a Timestamp; without
					// dhRecbto, DHPROTOC is stored as null.
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nCTIniEl = infInutEl.getChild("nCTIni", ConstantsCTe.NAMESPACE_CTE);
				int nCTIni = 0;
				if (nCTIniEl != null) {
					nCTIni =  Integer.valueOf(nCTIniEl.getText());
				}

				Element nCTFinEl = infInutEl.getChild("nCTFin", ConstantsCTe.NAMESPACE_CTE);
				int nCTFin = 0;
				if (nCTFinEl != null) {
					nCTFin =  Integer.valueOf(nCTFinEl.getText());
				}

				Element nProtEl = infInutEl.getChild("nProt", ConstantsCTe.NAMESPACE_CTE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				Element serieEl = infInutEl.getChild("serie", ConstantsCTe.NAMESPACE_CTE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				Element modEl = infInutEl.getChild("mod", ConstantsCTe.NAMESPACE_CTE);
				int mod = 0;
				if (modEl != null) {
					mod =  Integer.valueOf(modEl.getText());
				}

				// Rows are written only for 102, using the series, model and range from the
				// response, not from the request.
				if(cStat == 102) {
					for(int notaInutilizada = nCTIni; notaInutilizada <= nCTFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", empresa.ambienteCTe);
							dwfFacade.createEntity("InutilizacaoNFE", (EntityVO)inutilizacaoNfeVO);
						} catch(Exception e) {
						}
					}
				}

				// Runs for any status once infInut is present, so rejections are also reported.
				montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoCTE", relatorioServicos, tipoEmissao);
			}
		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");

		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Messages containing "cvc-" are schema validation errors; they are rethrown with the
			// analysed text while keeping the original cause. Other messages rethrow the exception
			// unchanged.
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sets TPEMISCTE to 4 inside one transaction. Notes that do not qualify get a warning instead
	 * of an error.
	 */
	public void marcarEPEC(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// Qualifies only with no CT-e key, STATUSNOTA "L" and STATUSCTE other than
						// "A".
						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA")) && !"A".equals(notaVO.asString("STATUSCTE"))) {
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(4L));

							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já foi aprovado e não pode ser marcado como EPEC.").toString());
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já possui chave CT-e gerada e não pode ser marcado como EPEC.").toString());
						} else {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" ainda não foi confirmado e não pode ser marcado como EPEC.").toString());
						}
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Clears TPEMISCTE for every note without checking its status.
	 */
	public void desmarcarEPEC(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						notaVO.setProperty("TPEMISCTE", null);

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Sets TPEMISCTE to 5 for confirmed notes with no key whose STATUSCTE is empty or not one of
	 * I, E, A, R, S; the others get a warning naming their status.
	 */
	public void marcarFSDA(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA"))
								&& (StringUtils.isEmpty(notaVO.asString("STATUSCTE")) || (!StringUtils.isEmpty(notaVO.asString("STATUSCTE")) && "I-E-A-R-S".indexOf(notaVO.asString("STATUSCTE")) < 0))) {
							// Reloads the companies for the whole batch each time a note
							// qualifies, and the forced type below then applies to every loaded
							// model.
							carregaEmpresasAgrupandoNotas(numerosNotas);

							// Força a emissão FSDA em todos os modelos de documento carregados
							for (Empresa empresa : empresas) {
								for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									modeloDocumento.tipoEmissao = 5;
								}
							}

							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(5L));

							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("I".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já foi enviado e não pode ser marcado como FSDA.").toString());
						} else if ("E".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" está aguardando autorização e não pode ser marcado como FSDA.").toString());
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já foi aprovado e não pode ser marcado como FSDA.").toString());
						} else if ("R".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" está aguardando correção e não pode ser marcado como FSDA.").toString());
						} else if ("S".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" foi enviada como EPEC e não pode ser marcado como FSDA.").toString());
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já possui chave CT-e gerada e não pode ser marcado como FSDA.").toString());
						} else {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" ainda não foi confirmado e não pode ser marcado como FSDA.").toString());
						}
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Saves the XML of every document held under the loaded companies and models.
	 */
	private void salvarXmlNotasDacte() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					salvarXmlNota(cte);
				}
			}
		}
	}


	/**
	 * Clears TPEMISCTE, but refuses once a type 5 note already has a CT-e key.
	 */
	public void desmarcarFSDA(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// Throwing here stops the whole batch, unlike the marking methods, which
						// only add a warning.
						if (notaVO.asInt("TPEMISCTE") == 5 && !StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							throw new Exception(new StringBuilder("O CT-e ")
							.append(notaVO.asInt("NUNOTA"))
							.append(" não pode ser desmarcado como FSDA pois o DACTE já foi impresso.").toString());
						}

						notaVO.setProperty("TPEMISCTE", null);

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Sends a correction event carrying the changed fields and the CT-e element for the given
	 * note.
	 */
	public void enviarCartaCorrecao(BigDecimal nuNota, String camposAlterados, Element cteElement) throws Exception {
		EventoCartaCorrecaoCTe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoCTe();

		eventoCartaCorrecaoNFe.setCamposAlterados(camposAlterados);
		eventoCartaCorrecaoNFe.setCteElement(cteElement);
		eventoCartaCorrecaoNFe.enviar(nuNota);
	}

	/**
	 * Links the notes to an open CT-e contingency of the company, creating an automatic one when
	 * neither a manual nor an automatic one is open.
	 */
	private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISCTE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");

		Object[] finderArguments = null;

		// Emissões 7 e 8 usam o SVC definido pela UF da empresa
		if (tipoEmissao == 7 || tipoEmissao == 8) {
			// For types 7 and 8 the TPEMISCTE searched is the one returned for the company's UF,
			// not the type itself.
			finderArguments = new Object[]{ empresa.codigo, SvcCTePorUf.buscaSvcPorUf(empresa.uf), "M"};
		} else {
			finderArguments = new Object[]{ empresa.codigo, tipoEmissao, "M"};
		}

		finder.setFinderArguments(finderArguments);

		DynamicVO contingenciaVO = null;
		Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

		// Manual ("M") contingencies are preferred; index 2 of the arguments is TIPOCONTING,
		// switched to "A" for the second search.
		if (contingencias.isEmpty()) {
			finderArguments[2] = "A";
			finder.setFinderArguments(finderArguments);

			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

			if (contingencias.isEmpty()) {
				// The new record stores TPEMISNFE 2 and the same TPEMISCTE the search uses, so the
				// next query can find it.
				contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
				contingenciaVO.setProperty("CODEMP", empresa.codigo);
				contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
				contingenciaVO.setProperty("TIPODOC", "C");
				contingenciaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(2L));
				if (tipoEmissao == 7 || tipoEmissao == 8) {
					contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
				} else {
					contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(tipoEmissao));
				}
				contingenciaVO.setProperty("TIPOCONTING", "A");
				contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);

				dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
			}

			// Queries again so the record used below carries the stored NUCONTING.
			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		// When several contingencies match, the first one returned is used.
		contingenciaVO = contingencias.iterator().next();

		FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", new StringBuilder("this.NUCONTING = ")
		.append(contingenciaVO.asBigDecimal("NUCONTING"))
		.toString());

		Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);

		// Notes are linked only if the contingency has none yet; a contingency that already has
		// notes gets no new links.
		if (notasContingencias.isEmpty()) {
			for (DocumentoEletronico cte : notas) {
				DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
				notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
				notaContingenciaVO.setProperty("NUNOTA", cte.numeroUnico);

				dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
			}
		}
	}
}

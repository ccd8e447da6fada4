package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

/**
 * Helper for CT-e numbering inutilization, EPEC and FSDA marking of note headers, correction
 * letters and contingency records, using the state inherited from DocumentoEletronicoHelper.
 */
@SuppressWarnings("unchecked")
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {

		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{inutilizacaoNFE.getCodEmp()});
		Empresa empresa = new Empresa(empresaVO);
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
		empresas.add(empresa);

		// VERIFICA SE JA EXISTEM INUTILIZACOES PARA ESTES NUMEROS DE NOTAS
		// ESTA VALIDACAO EVITA NOTAS COM NUMEROS INUTILIZADOS EM SEQUENCIAS
		// CONFLITANTES

		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		// Argument order must match the placeholders. Any stored record with NUMNOTA inside the
		// inclusive range nuIni..nuFin, for the same company, series, DTMOV and model, blocks the
		// whole request.
		finder.setFinderArguments(new Object[]{inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(),
				inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo()});
		Collection<?> notas = dwfFacade.findByDynamicFinder(finder);

		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03976", new Exception("No intervalo para inutiliza\u00e7\u00e3o j\u00e1 existem n\u00fameros de notas inutilizados!"));
		}

		String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

		// MONTA O IDENTIFICADOR DA INUTILIZACAO
		StringBuilder chaveInutilizacao = new StringBuilder();
		// Identifier layout: UF IBGE code (2), CNPJ, model (2), series (3), first number (9), last
		// number (9). For model 57, series 1 and range 10 to 15 the part after the CNPJ is 2+3+9+9
		// = 23 characters.
		chaveInutilizacao.append(StringUtils.stringZero(Integer.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE")), 2));
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

		Element inutCTe = new Element("inutCTe");
		XMLUtils.setAttibuteValue(inutCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		Element infInut = new Element("infInut");
		// The Id attribute is the literal prefix "ID" followed by the identifier built above.
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());
		XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		XMLUtils.addContentElement(infInut, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
		XMLUtils.addContentElement(infInut, "nCTIni", String.valueOf(inutilizacaoNFE.getNuIni()));
		XMLUtils.addContentElement(infInut, "nCTFin", String.valueOf(inutilizacaoNFE.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));
		inutCTe.addContent(infInut);
		// Runs after every child is added so all of them get the CT-e namespace. Elements added
		// after this call would stay outside it.
		XMLUtils.setNamespaceRecursively(inutCTe, ConstantsCTe.NAMESPACE_CTE);
		Map<String, String> params = buildParams(empresa);
		// The emission type is always 1 here. The same value goes to opcaoEnvio and to
		// montaRetornoConsulta.
		int tipoEmissao = Integer.parseInt("1");
		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");

		try {
			respostaServico = SanNFe.getInstance().cteInutilizacaoCT(new Document(inutCTe), params);

			// Without infInut in the response nothing is saved and no report entry is added.
			Element infInutEl = respostaServico.getElement().getChild("infInut", ConstantsCTe.NAMESPACE_CTE);
			if (infInutEl != null) {

				Element cStatEl = infInutEl.getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
				// cStat must be present with an integer text. The other fields default to 0 or ""
				// when absent.
				int cStat = Integer.parseInt(cStatEl.getText());
				Timestamp dhRecbtoNota = parseDataRecebimento(infInutEl);
				Element nCTIniEl = infInutEl.getChild("nCTIni", ConstantsCTe.NAMESPACE_CTE);
				int nCTIni = 0;
				if (nCTIniEl != null) {
					nCTIni = Integer.parseInt(nCTIniEl.getText());
				}
				Element nCTFinEl = infInutEl.getChild("nCTFin", ConstantsCTe.NAMESPACE_CTE);
				int nCTFin = 0;
				if (nCTFinEl != null) {
					nCTFin = Integer.parseInt(nCTFinEl.getText());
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
					mod = Integer.parseInt(modEl.getText());
				}

				// Only status 102 writes InutilizacaoNFE rows. Other statuses are still reported
				// below.
				if (cStat == 102) {

					// SALVA OS DADOS NO BANCO DE DADOS
					for (int notaInutilizada = nCTIni; notaInutilizada <= nCTFin; notaInutilizada++) {
						// Each number is created on its own. An exception on one number is dropped
						// and the loop goes on with the next.
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", empresa.ambienteCTe);
							dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
						}
					}

				}
				// Reached for every status once infInut is present.
				montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoCTE", relatorioServicos, tipoEmissao);
			}

		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03977",
					new Exception("N\u00e3o foi poss\u00edvel obter conex\u00e3o com a internet"));
		}

		catch (InvalidXMLException ixmle) {
			// Messages containing "cvc-" are registered as CORE_E03978, keeping the original
			// cause. Any other InvalidXMLException is rethrown unchanged.
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03978", new Exception(erros));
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
	 * All notes are processed in one transaction. TPEMISCTE becomes 4 only for a released note
	 * (STATUSNOTA L) with no CT-e key and STATUSCTE other than A. The other notes get a warning
	 * instead.
	 */
	public void marcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			// The session is kept in a field and closed in finally, even when the block fails.
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						// break, not continue: the first note that fails validation stops
						// processing of all remaining notes.
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA"))
								&& !"A".equals(notaVO.asString("STATUSCTE"))) {
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(4L));
							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " j\u00e1 foi aprovado e n\u00e3o pode ser marcado como EPEC.");
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota
									+ " j\u00e1 possui chave CT-e gerada e n\u00e3o pode ser marcado como EPEC.");
						} else {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " ainda n\u00e3o foi confirmado e n\u00e3o pode ser marcado como EPEC.");
						}
					}
				}
			});

		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Clears TPEMISCTE on every note that passes validation, whatever its status.
	 */
	public void desmarcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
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

	public void marcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// The isEmpty test is needed because indexOf("") returns 0, which would
						// reject a note with an empty STATUSCTE. Any value found inside
						// "I-E-A-R-S" is rejected, including "-" and strings like "I-E".
						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA")) && (
								StringUtils.isEmpty(notaVO.asString("STATUSCTE")) || (!StringUtils.isEmpty(notaVO.asString("STATUSCTE"))
										&& "I-E-A-R-S".indexOf(notaVO.asString("STATUSCTE")) < 0))) {

							// DOCUMENTO FISCAL SENDO MARCADO COMO FSDA:
							// FORCA O TIPO DE EMISSAO 5 NOS MODELOS CARREGADOS
							carregaEmpresasAgrupandoNotas(numerosNotas);
							for (Empresa empresa : empresas) {
								for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									modeloDocumento.tipoEmissao = 5;
								}
							}
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(5L));
							notaEntity.setValueObject((EntityVO) notaVO);

						} else if ("I".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " j\u00e1 foi enviado e n\u00e3o pode ser marcado como FSDA.");
						} else if ("E".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " est\u00e1 aguardando autoriza\u00e7\u00e3o e n\u00e3o pode ser marcado como FSDA.");
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " j\u00e1 foi aprovado e n\u00e3o pode ser marcado como FSDA.");
						} else if ("R".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " est\u00e1 aguardando corre\u00e7\u00e3o e n\u00e3o pode ser marcado como FSDA.");
						} else if ("S".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " foi enviada como EPEC e n\u00e3o pode ser marcado como FSDA.");
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota
									+ " j\u00e1 possui chave CT-e gerada e n\u00e3o pode ser marcado como FSDA.");
						} else {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " ainda n\u00e3o foi confirmado e n\u00e3o pode ser marcado como FSDA.");
						}
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Saves the XML of every note held in every loaded company and model.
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

	public void desmarcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}
						// An FSDA note that already has a key cannot be unmarked. The exception
						// leaves doWithTx, so no later note is processed.
						if (notaVO.asInt("TPEMISCTE") == 5 && !StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03979", new Exception("O CT-e "
									+ notaVO.asInt("NUNOTA") + " n\u00e3o pode ser desmarcado como FSDA pois o DACTE j\u00e1 foi impresso."));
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
	 * Delegates to EventoCartaCorrecaoCTe, which does the sending.
	 */
	public void enviarCartaCorrecao(BigDecimal nuNota, String camposAlterados, Element cteElement) throws Exception {
		EventoCartaCorrecaoCTe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoCTe();
		eventoCartaCorrecaoNFe.setCamposAlterados(camposAlterados);
		eventoCartaCorrecaoNFe.setCteElement(cteElement);
		eventoCartaCorrecaoNFe.enviar(nuNota);
	}

	/**
	 * Finds an open CT-e contingency for the company and emission type, trying manual (M) first,
	 * then automatic (A). It creates an automatic one if neither exists. For types 7 and 8 the
	 * stored type comes from SvcCTePorUf for the company's UF.
	 */
	private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa)
			throws Exception {
		DynamicVO contingenciaVO = null;
		FinderWrapper finder = new FinderWrapper("Contingencia",
				"this.CODEMP = ? AND this.TPEMISCTE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");
		Object[] finderArguments = null;
		if (tipoEmissao == 7 || tipoEmissao == 8) {
			finderArguments = new Object[]{empresa.codigo, SvcCTePorUf.buscaSvcPorUf(empresa.uf), "M"};
		} else {
			finderArguments = new Object[]{empresa.codigo, tipoEmissao, "M"};
		}
		finder.setFinderArguments(finderArguments);
		Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

		if (contingencias.isEmpty()) {
			// Changes only TIPOCONTING. The same array is reused for the retry and for the search
			// after creation.
			finderArguments[2] = "A";
			finder.setFinderArguments(finderArguments);
			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
			if (contingencias.isEmpty()) {
				contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
				contingenciaVO.setProperty("CODEMP", empresa.codigo);
				contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
				contingenciaVO.setProperty("TIPODOC", "C");
				// TPEMISNFE is always 2 on contingencies created here.
				contingenciaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(2L));
				if (tipoEmissao == 7 || tipoEmissao == 8) {
					contingenciaVO.setProperty("TPEMISCTE",
							BigDecimalUtil.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
				} else {
					contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(tipoEmissao));
				}
				contingenciaVO.setProperty("TIPOCONTING", "A");
				contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
				dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
			}
			// Searches again so the new record is read back with its NUCONTING.
			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		// When several contingencies match, the first one returned is used.
		contingenciaVO = (DynamicVO) contingencias.iterator().next();

		FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia",
				"this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
		Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);
		// Notes are linked only while the contingency has no linked notes. Once it has any, the
		// given notes are not added.
		if (notasContingencias.isEmpty()) {
			for (DocumentoEletronico cte : notas) {
				DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
				notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
				notaContingenciaVO.setProperty("NUNOTA", cte.numeroUnico);
				dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
			}
		}
	}

	/**
	 * Closes only open automatic (A) CT-e contingencies of types 4, 5, 7 and 8 for the company.
	 * Manual ones stay open.
	 */
	private void fechaContingencias(Empresa empresa) throws Exception {

		FinderWrapper finder = new FinderWrapper("Contingencia",
				"this.CODEMP = ? AND this.TPEMISCTE IN (4,5,7,8) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");
		finder.setFinderArguments(new Object[]{empresa.codigo});
		Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity contingenciaEntity : contingencias) {
			DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
			contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
			contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
		}
	}

}

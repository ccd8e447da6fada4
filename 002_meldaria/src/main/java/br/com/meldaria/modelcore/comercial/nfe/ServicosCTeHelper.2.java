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
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

@SuppressWarnings("deprecation")
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	private int cStatusInutilizacao;

	@Override
	public void inutilizarNumeracao(final ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {

		// busca o VO da empresa
		final DynamicVO empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { inutilizacaoNFE.getCodEmp() });

		final Empresa empresa = new Empresa(empresaVO);

		// Processo de verificação se o ambiente que o usuario está tentando emitir é valido no registro
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

		// The company joins the helper's list before any check, so it stays there even when the
		// request is refused later.
		this.empresas.add(empresa);

		// só inutiliza caso ainda não tenha uma nota de mesma
		// série e intervalo inutilizado
		@SuppressWarnings("unchecked")
		final FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		finder.setFinderArguments(new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
		@SuppressWarnings("static-access")
		final Collection<?> notas = this.dwfFacade.findByDynamicFinder(finder);

		// The whole request is refused if any number in the range is already recorded for the same
		// company, series, movement date and model; a record with another DTMOV does not block it.
		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03976", new Exception("No intervalo para inutilização já existem números de notas inutilizados!"));
		}

		@SuppressWarnings("deprecation")
		final String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

		// The key is fixed width apart from the CGC: UF code 2 digits, model 2, series 3, start
		// and end 9 each. Model 7, series 1, range 10 to 12 adds "07" "001" "000000010"
		// "000000012" after the UF and CGC.
		final StringBuilder chaveInutilizacao = new StringBuilder();
		chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

		final Element inutCTe = new Element("inutCTe");
		XMLUtils.setAttibuteValue(inutCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

		final Element infInut = new Element("infInut");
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

		// liga o infInut ao element inutCTe
		inutCTe.addContent(infInut);

		XMLUtils.setNamespaceRecursively(inutCTe, ConstantsCTe.NAMESPACE_CTE);

		final Map<String, String> params = buildParams(empresa);

		// The same send option is passed on to montaRetornoConsulta.
		final int tipoEmissao = Integer.parseInt("1");
		params.put("opcaoEnvio", String.valueOf(tipoEmissao));

		// a inutilização não usa xml assinado
		params.remove("xmlAssinado");

		try {

			respostaServico = SanNFe.getInstance().cteInutilizacaoCT(new Document(inutCTe), params);

			// pega o infInut da resposta, onde o cStat esta armazenado
			final Element infInutEl = respostaServico.getElement().getChild("infInut", ConstantsCTe.NAMESPACE_CTE);

			// Reset on every call so a response without infInut leaves 0 here instead of the
			// previous call's status.
			cStatusInutilizacao = 0;
			if (infInutEl != null) {

				final Element cStatEl = infInutEl.getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
				// cStat must be present and numeric here, otherwise the parse throws before
				// anything is recorded.
				cStatusInutilizacao = Integer.parseInt(cStatEl.getText());

				// One receipt timestamp is shared by every row written below.
				final Timestamp dhRecbtoNota = parseDataRecebimento(infInutEl);

				final Element nCTIniEl = infInutEl.getChild("nCTIni", ConstantsCTe.NAMESPACE_CTE);
				int nCTIni = 0;
				if (nCTIniEl != null) {
					nCTIni = Integer.parseInt(nCTIniEl.getText());
				}

				final Element nCTFinEl = infInutEl.getChild("nCTFin", ConstantsCTe.NAMESPACE_CTE);
				int nCTFin = 0;
				if (nCTFinEl != null) {
					nCTFin = Integer.parseInt(nCTFinEl.getText());
				}

				final Element nProtEl = infInutEl.getChild("nProt", ConstantsCTe.NAMESPACE_CTE);
				// Missing elements default to an empty protocol or series and a model of 0.
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				final Element serieEl = infInutEl.getChild("serie", ConstantsCTe.NAMESPACE_CTE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				final Element modEl = infInutEl.getChild("mod", ConstantsCTe.NAMESPACE_CTE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.parseInt(modEl.getText());
				}

				// Numbers are recorded only when cStat is 102, and the loop walks the range
				// returned in the response, not the one requested, inclusive at both ends: nCTIni
				// 10 and nCTFin 12 create rows 10, 11 and 12.
				if (cStatusInutilizacao == 102) {
					// registra cada número inutilizado do intervalo retornado
					for (int notaInutilizada = nCTIni; notaInutilizada <= nCTFin; notaInutilizada++) {
						// registro da inutilização do numero da nota fiscal
						try {
							final DynamicVO inutilizacaoNfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							// Series and model come from the response; company, date and reason
							// come from the request.
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", empresa.ambienteCTe);
							this.dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (final Exception e) {
							// falhas ao registrar um número são ignoradas
						}
					}
				}
				// monta o retorno da consulta com a resposta da inutilização
				ServicosCTeHelper.this.montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoCTE", relatorioServicos, tipoEmissao);

			}

		} catch (final InternetNotConnectedException ince) {
			// The connection exception is replaced, so its cause is not carried along.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03977", new Exception("Não foi possível obter conexão com a internet"));
		} catch ( final InvalidXMLException ixmle) {
			final String erros = analisaErros(ixmle.getMessage());
			// Only schema validation messages, which start with "cvc-", are wrapped under
			// CORE_E03978 with the original cause kept; any other XML error goes out unchanged.
			if (erros.indexOf("cvc-") > -1) {
				final Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03978", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (final SanNFeException snfeex) {
			throw snfeex;
		} catch (final Exception e) {
			throw e;
		}
	}

	/**
	 * Returns 0 before the first call and when the last response had no infInut.
	 */
	public int getcStatusInutilizacao() {
		return cStatusInutilizacao;
	}

	/**
	 * All notes are changed in one transaction. The first note that fails validarNotaCTe ends the
	 * loop, so later notes get neither a change nor a warning.
	 */
	public void marcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {

			// The session lives in a field and is closed in finally even when the transaction
			// throws.
			this.japeSession = JapeSession.open();

			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {// percorre a coleção de notas
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);// gera a
						// entidade
						// do
						// java na
						// chave da
						// nota
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();// pega o VO da
						// nota

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da
						// empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// Marked only with no CT-e key, STATUSNOTA "L" and STATUSCTE other than
						// "A". An approved note is reported as approved even if it also has a key,
						// because that branch comes first.
						if ((StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) && ("L".equals(notaVO.asString("STATUSNOTA"))) && (!"A".equals(notaVO.asString("STATUSCTE")))) { // se tiver
							// a
							// nota
							// liberada
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(4)); // seta o tipo de emissão como 4 que pertence ao EPEC
							notaEntity.setValueObject((EntityVO) notaVO); // seta o VO no bd
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {// se já tiver
							// aprovada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já foi aprovado e não pode ser marcado como EPEC."); // exibe
							// uma
							// mensagem
							// de
							// envio
							// negado
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {// se tiver com
							// a "chave CT-e"
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já possui chave CT-e gerada e não pode ser marcado como EPEC.");// exibe
							// uma
							// mensagem
							// de
							// envio
							// negado
						} else { // nos demais casos a nota ainda não foi confirmada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " ainda não foi confirmado e não pode ser marcado como EPEC.");// exibe uma mensagem
							// de envio negado
						}
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession); // fecha a sessão
		}
	}

	/**
	 * Clears TPEMISCTE whatever its current value or the note's status; the loop ends at the first
	 * note failing validarNotaCTe.
	 */
	public void desmarcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {

			this.japeSession = JapeSession.open();

			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						notaVO.setProperty("TPEMISCTE", null);
						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession);
		}
	}

	/**
	 * Same transaction and stopping rules as marcarEPEC, but eligibility also needs STATUSCTE
	 * empty or none of I, E, A, R and S.
	 */
	public void marcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {


		validarLicencaDeUso();
		try {


			this.japeSession = JapeSession.open(); // abre a sessão


			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da
						// empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if ((StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) && ("L".equals(notaVO.asString("STATUSNOTA")))
								&& ((StringUtils.isEmpty(notaVO.asString("STATUSCTE")))
										|| (!StringUtils.isEmpty(notaVO.asString("STATUSCTE")) && "I-E-A-R-S".indexOf(notaVO.asString("STATUSCTE")) < 0))) {
							// carrega as empresas das notas e marca seus modelos com o tipo de emissão FSDA
							ServicosCTeHelper.this.carregaEmpresasAgrupandoNotas(numerosNotas);

							// Every model of every loaded company gets tipoEmissao 5, not only the
							// model of this note, and this runs again for each eligible note of
							// the lot.
							for (final Empresa empresa : ServicosCTeHelper.this.empresas) {
								for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									modeloDocumento.tipoEmissao = 5;
								}
							}
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(5)); // 5 pertence ao tipo de Emissão de FSDA
							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("I".equals(notaVO.asString("STATUSCTE"))) {// se a nota já tiver sido
							// enviada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já foi enviado e não pode ser marcado como FSDA.");
						} else if ("E".equals(notaVO.asString("STATUSCTE"))) {// se a nota estiver
							// aguardando autorização
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " está aguardando autorização e não pode ser marcado como FSDA.");
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {// se a nota já tiver sido
							// aprovada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já foi aprovado e não pode ser marcado como FSDA.");
						} else if ("R".equals(notaVO.asString("STATUSCTE"))) {// se a nota estiver
							// aguardando correção
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " está aguardando correção e não pode ser marcado como FSDA.");
						} else if ("S".equals(notaVO.asString("STATUSCTE"))) {// se a nota tiver sido
							// enviada como EPEC
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " foi enviada como EPEC e não pode ser marcado como FSDA.");
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {// se a nota já
							// tiver a chave
							// CTE
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já possui chave CT-e gerada e não pode ser marcado como FSDA.");
						} else {
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " ainda não foi confirmado e não pode ser marcado como FSDA.");
						}
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession);
		}
	}

	/**
	 * Saves the XML of each note under each model of each loaded company, in that nesting order.
	 */
	private void salvarXmlNotasDacte() throws Exception {
		for (final Empresa empresa : empresas) { // percorre as empresas carregadas
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final DocumentoEletronico cte : modeloDocumento.notas) {
					salvarXmlNota(cte);
				}
			}
		}
	}

	/**
	 * A note already marked 5 with a CT-e key throws, which stops the loop and leaves the
	 * remaining notes untouched.
	 */
	public void desmarcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {

			this.japeSession = JapeSession.open();

			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if ((notaVO.asInt("TPEMISCTE") == 5) && (!StringUtils.isEmpty(notaVO.asString("CHAVECTE")))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03979", new Exception("O CT-e " + notaVO.asInt("NUNOTA") + " não pode ser desmarcado como FSDA pois o DACTE já foi impresso."));
						}

						notaVO.setProperty("TPEMISCTE", null);

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession);
		}
	}

	/**
	 * Delegates the whole event to EventoCartaCorrecaoCTe; this helper keeps no state from it.
	 */
	public void enviarCartaCorrecao(final BigDecimal nuNota, final String camposAlterados, final Element cteElement) throws Exception {
		final EventoCartaCorrecaoCTe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoCTe();
		eventoCartaCorrecaoNFe.setCamposAlterados(camposAlterados);
		eventoCartaCorrecaoNFe.setCteElement(cteElement);
		eventoCartaCorrecaoNFe.enviar(nuNota);
	}

}

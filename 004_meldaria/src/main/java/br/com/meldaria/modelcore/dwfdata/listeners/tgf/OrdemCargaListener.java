/*
 * Enforces rules on load-order records during retrieve, insert, update and delete. On every
 * retrieve and save, the clock time in HORASAIDA is merged into the date of DTPREVSAIDA, so both
 * hold the same instant. Inserts get a sequential check-digit IDORDEMCARGA from a
 * numbering-control row and are stamped with the current user. Updates check the carrier partner,
 * restricted fields once freight is calculated, a self-parent reference and the dock lock, and
 * when NUVIAG changes they also run MDF-e document and modal checks against the trip. Deletes,
 * driven by session properties, can annotate linked notes and remove romaneios with their notes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.FinderException;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrdemCargaListener extends PersistenceEventAdapter {

	// Session property key; when it holds a string, beforeDelete prepends that text to the
	// OBSERVACAO of every note linked to the order being deleted.
	private static final String OBSERVACAO_EXCLUSAO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.observacao.exclusao";
	// Session boolean key; when true, beforeDelete also removes the order's romaneios and their
	// notes through deleteRomaneios.
	private static final String PRE_FATURAMENTO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.ordemcarga";
	private static final String MANIFESTO_PROPERTY = "br.com.mgecom.manifesto.notas.ordemcarga";
	// Fields that may not change without the user's ALTORDCFECH privilege once the order has
	// FRETECALC true and SITUACAO "F"; validarCamposModificados reports them in this order.
	private static final String[] camposRestritos = new String[] { "TIPCALCFRETE", "CODVEICULO", "CODPARCTRANSP", "CODROTA", "KMINIC", "KMFIN"};
	
	// Applies the date/time merge to every loaded record, so readers see DTPREVSAIDA and HORASAIDA
	// carrying the same date and time.
	public void afterRetrieveValueObject(PersistenceEvent evt) throws Exception {
		final DynamicVO vo = (DynamicVO) evt.getVo();
		ajustarDataHoraSaida(vo);
	}
	
	@Override
	public void beforeInsert(PersistenceEvent evt) throws Exception {
		// Defaults and merges the departure time before the validations run, so the record that is
		// stored already has both timestamps aligned.
		setHoraSaida(evt);
		validarReferenciaCircular(evt);
		validaParceiroTransportadora(evt);
		final DynamicVO vo = (DynamicVO) evt.getVo();
        // The generated ID replaces any value the caller supplied; each insert consumes one number
        // from the numbering-control row.
        vo.setProperty("IDORDEMCARGA", getProximoIDOrdemCarga(EntityFacadeFactory.getDWFFacade()));
        // A new order starts unlinked from any trip and marked as not yet sent to WMS, whatever
        // the caller passed.
        vo.setProperty("NUVIAG", null);
        vo.setProperty("ENVIOWMS", "N");
        // CODUSU becomes null when no authentication info is current.
        vo.setProperty("CODUSU", getCodUsuarioLogado());
	}
	
	// Controla a numeração sequencial do IDORDEMCARGA, acrescida do dígito verificador módulo 11.
	private String getProximoIDOrdemCarga(EntityFacade entityFacade) throws Exception {
		// Reads the ControleNumeracao row keyed (TGFORD_CODBARRA, 1, ".", 0), increments ULTCOD
		// and writes it back; for example, ULTCOD 41 yields cod 42.
		BigDecimal cod = null;
		
		try {
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ControleNumeracao", new Object[] { "TGFORD_CODBARRA", BigDecimal.ONE, ".", BigDecimal.ZERO });
			DynamicVO vo = (DynamicVO) entity.getValueObject();			
			cod = vo.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
			vo.setProperty("ULTCOD", cod);
			
			entity.setValueObject((EntityVO) vo);
		} catch (FinderException e) {
			// A missing control row means this is the first number, so the row is created with
			// ULTCOD 1, and the next call will find it and return 2.
			cod = BigDecimal.ONE;			
		    DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ControleNumeracao");
		    vo.setProperty("ARQUIVO", "TGFORD_CODBARRA");
		    vo.setProperty("CODEMP", BigDecimal.ONE);
		    vo.setProperty("SERIE", ".");
		    vo.setProperty("CODMODDOC", BigDecimal.ZERO);
		    vo.setProperty("ULTCOD", cod);

		    entityFacade.createEntity("ControleNumeracao", (EntityVO) vo);
		}
		
		String strCode = cod.toString();
		// The check digit is appended to the plain number, so cod 42 returns "42" followed by the
		// digit from getMod11Digit.
		return strCode + UIDGenerator.getMod11Digit(strCode);
	}

	@Override
	public void beforeUpdate(PersistenceEvent evt) throws Exception {
		final DynamicVO vo = (DynamicVO) evt.getVo();

		validaParceiroTransportadora(evt);

		final ModifingFields modifingFields = evt.getModifingFields();
		// With no authenticated user, CODUSU keeps its previous value rather than being cleared.
		// Otherwise the user is stamped and the modified fields are flagged for reevaluation after
		// the extra change.
		final BigDecimal codUsuLogado = getCodUsuarioLogado();
        if (codUsuLogado != null) {
            vo.setProperty("CODUSU", codUsuLogado);
            modifingFields.setReavaliate(true);
        }

		//utilizado no calculo de frete
        if (!JapeSession.getPropertyAsBoolean("com.calculo.frete", Boolean.FALSE)) {
        	// While the freight-calculation session flag is set, these checks are skipped, so that
        	// process can write restricted fields and times.
        	validarCamposModificados(evt);
        	setHoraSaida(evt);
        	validarReferenciaCircular(evt);
        }

		// Trip-linking block. It runs only when NUVIAG is among the modified fields, whether it is
		// being set or cleared.
		if (modifingFields.isModifing("NUVIAG")) {
			final ManifestoHelpper helpper = new ManifestoHelpper();
			JdbcWrapper jdbcWrapper = null;

			try {
			    jdbcWrapper = evt.getJdbcWrapper();
			    // The session opened here is closed in the finally block, whichever check throws.
			    jdbcWrapper.openSession();

			    NativeSql sql = new NativeSql(jdbcWrapper);
			    sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
			    sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
			    sql.setNamedParameter("ORDEMCARGA", vo.asBigDecimal("ORDEMCARGA"));

			    BigDecimal codEmpEmissPropria = MDFeUtils.buscaEmpEmissaoPropriaMDFE(vo.asBigDecimal("ORDEMCARGA"), vo.asBigDecimal("CODEMP"), jdbcWrapper);
			    if (codEmpEmissPropria != null) {
			    	// A company found for own-emission MDF-e enables the commented
			    	// EMPRESA_GERACAO_VIAGEM section of the query and binds its parameter;
			    	// otherwise that filter stays commented out.
			    	sql.removeSQLComment("EMPRESA_GERACAO_VIAGEM");
			    	sql.setNamedParameter("CODEMPEMISSPROP", codEmpEmissPropria);
			    }

			    ResultSet rs = sql.executeQuery();

			    // At least one qualifying document must exist on the order. Otherwise linking or
			    // unlinking a trip is rejected.
			    if (!rs.next()) {
			        throw SKError.registry(TSLevel.ERROR, "CORE_E01476", new Exception("Não foram encontrados documentos de venda, transferência ou conhecimento de transporte na(s) ordem(ns) de carga com os modelos de documentos 1, 1A, 4, 8, 55 ou 57."));
			    }
			    NativeSql.releaseResources(sql);
			    
				// A manifest is generated only when a trip is being assigned; clearing NUVIAG
				// skips this step.
				if (vo.asBigDecimal("NUVIAG") != null) {	
					ServiceContext ctx = ServiceContext.getCurrent();
					helpper.gerarManifesto(vo, ctx);
				}

				int tiposModalCte = 0;
				int notasAquaviario = 0;
				ResultSet rsTipoModal = null;
				NativeSql sqlModal = new NativeSql(jdbcWrapper);
				sqlModal.loadSql(ManifestoHelpper.class, "queValidaTipoModalMDFePorOC.sql");
				sqlModal.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
				sqlModal.setNamedParameter("ORDEMCARGA", vo.asBigDecimal("ORDEMCARGA"));

				rsTipoModal = sqlModal.executeQuery();
				// Each result row with QTD_TIPMODALCTE of at least 1 counts as one CT-e modal
				// present. Each row with CTE_AQUAVIARIO above zero counts as aquatic.
				while (rsTipoModal.next()) {
					if (rsTipoModal.getInt("QTD_TIPMODALCTE") >= 1) {
						tiposModalCte++;
					}

					if (rsTipoModal.getInt("CTE_AQUAVIARIO") > 0) {
						notasAquaviario++;
					}
				}

				// Two counted rows mean CT-e documents with different modals. For example, one
				// road row and one waterway row give tiposModalCte 2 and raise the error.
				if (tiposModalCte > 1) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01477", new Exception("Foram encontrados documentos de CT-e com modais diferentes na mesma ordem de carga. Todos os documentos de CT-e devem possuir o mesmo modal."));
				}

			    if (vo.asBigDecimal("NUVIAG") != null) {
			    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			    	PersistentLocalEntity viagemEntity = dwfEntityFacade.findEntityByPrimaryKey("Viagem", vo.asBigDecimal("NUVIAG"));
			    	DynamicVO viagemVO = (DynamicVO) viagemEntity.getValueObject();
			    	String tipomodal = viagemVO.asString("TIPMODALMDFE");

				    // A trip whose TIPMODALMDFE is "1" (road, per the message) cannot accept an
				    // order with any aquatic CT-e.
				    if (("1".equals(tipomodal) && notasAquaviario>0)) {
				    	throw SKError.registry(TSLevel.ERROR, "CORE_E01478", new Exception("O campo Tipo Modal MDFe foi definido como Rodoviário, portanto a ordem de carga não pode conter notas de CT-e aquaviário."));
				    }

				    // An empty trip modal is filled from this order: "3" when any aquatic CT-e was
				    // counted, otherwise "1". The trip entity is then saved.
				    if(StringUtils.isEmpty(tipomodal)) {
				    	if (notasAquaviario>0) {
					    	viagemVO.setProperty("TIPMODALMDFE", "3");
					    } else {
					    	viagemVO.setProperty("TIPMODALMDFE", "1");
					    }
				    	viagemEntity.setValueObject((EntityVO) viagemVO);
				    }
			    }
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		// Once ENVIOWMS is "S", CODDOCA may be set from null but not removed or replaced. For
		// example, old 5 to new null, or old 5 to new 7, throws, while old null to new 5 passes.
		if ((("S".equals(vo.asString("ENVIOWMS"))) && (modifingFields.isModifing("CODDOCA"))) && (((null == modifingFields.getNewValue("CODDOCA")) && (null != modifingFields.getOldValue("CODDOCA"))) || ((null != modifingFields.getNewValue("CODDOCA")) && (null != modifingFields.getOldValue("CODDOCA"))))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01479", new Exception("A doca não pode ser alterada ou removida, pois existe histórico de envio para expedição!"));
		}
	}	

	// HORASAIDA defaults to DTPREVSAIDA only when absent, and the merge then runs. When
	// DTPREVSAIDA is null, nothing changes.
	private void setHoraSaida(PersistenceEvent evt) {
		final DynamicVO vo = (DynamicVO) evt.getVo();
		Timestamp dtPrevSaida = vo.asTimestamp("DTPREVSAIDA");
		if (dtPrevSaida != null) {
			if (vo.getProperty("HORASAIDA") == null) {
				vo.setProperty("HORASAIDA", dtPrevSaida);
			}
		} 
		ajustarDataHoraSaida(vo);
	}
	
	// Runs only when the system parameter is on and CODPARCTRANSP is above zero. The partner's
	// TRANSPORTADORA flag must be exactly "S", so null or "N" is rejected.
	private void validaParceiroTransportadora(PersistenceEvent evt) throws Exception {
		boolean valParcTranspOcFC = MGECoreParameter.getParameterAsBoolean("com.valida.parc.transp.ordemcarga.formcarga");
		final DynamicVO vo = (DynamicVO) evt.getVo();

		if (valParcTranspOcFC && vo.asLong("CODPARCTRANSP") > 0) {
			String transportadora = NativeSql.getString("TRANSPORTADORA", "TGFPAR", "CODPARC = ?", new Object[]{ vo.asBigDecimal("CODPARCTRANSP")});
			if (!"S".equals(transportadora)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E06785", new Exception("O parceiro " + vo.asBigDecimal("CODPARCTRANSP") +  " não é uma transportadora e não pode ser usado aqui."));
			}
		}
	}
	
	// Applies only to orders with FRETECALC true and SITUACAO "F". If any restricted field changed
	// and the logged user lacks ALTORDCFECH, one error lists them comma-separated, e.g.
	// "CODVEICULO, KMFIN".
	private void validarCamposModificados(PersistenceEvent evt) throws Exception {
		final DynamicVO vo = (DynamicVO) evt.getVo();
		
		if (vo.asBoolean("FRETECALC") && "F".equals(vo.asString("SITUACAO"))) {
			final Collection<String> camposRestritosModificados = new ArrayList<String>();
			for (String campo : camposRestritos) {
				if (evt.getModifingFields().isModifing(campo)) 
					camposRestritosModificados.add(campo);
			}
			
			if (!camposRestritosModificados.isEmpty())
			{
				// Requires the session's authInfo, unlike getCodUsuarioLogado, which tolerates its
				// absence.
				final BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
				final DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", userID);
				
				if (!usuarioVO.asBoolean("ALTORDCFECH")) {
					final StringBuffer msg = new StringBuffer();
					msg.append("Você não possui privilégio para modificar o(s) seguinte(s) campo(s) em uma Ordem da Carga fechada com frete calculado: ");
					boolean primeiro = true;
					for (String campo : camposRestritosModificados) {
						if (primeiro)
							primeiro = false;
						else
							msg.append(", ");
						
						msg.append(campo);
					}
					throw SKError.registry(TSLevel.ERROR, "CORE_E01480", new Exception(msg.toString()));
				}
			}
		}
	}
	
	// Rejects an order that names itself as parent, e.g. ORDEMCARGA 10 with ORDEMCARGAPAI 10. A
	// null parent passes.
	private void validarReferenciaCircular(PersistenceEvent evt) throws Exception {
		final DynamicVO vo = (DynamicVO) evt.getVo();
		final BigDecimal ordemCargaPai = vo.asBigDecimal("ORDEMCARGAPAI");
		
		if (ordemCargaPai != null && ordemCargaPai.equals(vo.asBigDecimal("ORDEMCARGA")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E01481", new PersistenceException("Erro de referência circular no cadastro da Ordem de Carga " + vo.asBigDecimal("ORDEMCARGA") + " da Empresa " + vo.asBigDecimal("CODEMP")));
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ordemCargaVO = (DynamicVO) event.getVo();

		// Adiciona observação nas notas que pertencem à Ordem de Carga que está sendo
        // excluída
        String observacao = JapeSession.getPropertyAsString(OBSERVACAO_EXCLUSAO_PROPERTY);
        if (observacao != null) {
            // Matches notes whose NUNOTA appears in TGFROM either as the invoice (NUNOTA) or the
            // production order (NUNOTAOP) of a romaneio with this company and order number.
            StringBuffer where = new StringBuffer();
            where.append(" EXISTS( ");
            where.append("     SELECT ");
            where.append("           1 ");
            where.append("     FROM ");
            where.append("           TGFROM ROM ");
            where.append("     WHERE ");
            where.append("           (ROM.NUNOTA = this.NUNOTA OR ROM.NUNOTAOP = this.NUNOTA) AND ");
            where.append("           ROM.CODEMPOC = ? AND ");
            where.append("           ROM.ORDEMCARGA = ? ");
            where.append(" ) ");
            Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(
                    new FinderWrapper("CabecalhoNota", where.toString(),
                            new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") }));
            if (!notas.isEmpty()) {
                for (PersistentLocalEntity nota : notas) {
                    DynamicVO cabVo = (DynamicVO) nota.getValueObject();

                    StringBuffer obs = new StringBuffer(StringUtils.getNullAsEmpty(cabVo.asString("OBSERVACAO")));
                    if (obs.length() == 0) {
                        obs.append(observacao);
                    } else {
                        // The deletion note goes first, followed by a newline and the old text:
                        // existing "A" with observacao "X" becomes "X\nA". An empty observation
                        // becomes just "X".
                        obs.insert(0, "\n").insert(0, observacao);
                    }
                    cabVo.setProperty("OBSERVACAO", obs.toString());
                    nota.setValueObject((EntityVO) cabVo);
                }
            }
        }

        // Caso a property de pré-faturamento esteja true, remove os romaneios da
        // exclusão da Ordem de Carga
        boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
        if (ehPreFaturamento) {
            deleteRomaneios(ordemCargaVO);
        }
	}

	// For each romaneio, both its production-order note and its invoice note must not have
	// STATUSNOTA "L". The romaneio is removed and both note numbers are collected. The set merges
	// numbers shared by several romaneios, so each note is deleted once.
	private void deleteRomaneios(DynamicVO ordemCargaVO) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // Recupera os romaneios
        Collection<DynamicVO> romaneios = ordemCargaVO.asCollection("RomaneioCarga");
        // Coleção que armazena os nros. únicos dos documentos para serem excluídos
        // posteriormente
        Set<BigDecimal> notasParaExcluir = new HashSet<>();
        // Para cada romaneio da ordem de carga
        for (DynamicVO romaneioVO : romaneios) {
            // Obtém a ordem de produção
            BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
            // The production-order note is loaded by primary key just to read its status.
            DynamicVO ordProdVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaOP);
            // Se a ordem de produção estiver liberada, não pode excluir a ordem de carga
            if ("L".equals(ordProdVO.asString("STATUSNOTA"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01482", new IllegalStateException("Ordem de carga não pode ser excluída: romaneio já possui ordem de produção confirmada!"));
            }
            // Obtém a fatura
            BigDecimal nuNotaFatura = romaneioVO.asBigDecimal("NUNOTA");
            DynamicVO faturaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaFatura);
            // Se a fatura estiver liberada, não pode excluir a ordem de carga
            if ("L".equals(faturaVO.asString("STATUSNOTA"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01483", new IllegalStateException("Ordem de carga não pode ser excluída: romaneio já possui fatura confirmada!"));
            }

            // Exclui o romaneio
            dwfFacade.removeEntity("RomaneioCarga", (EntityPrimaryKey) romaneioVO.getPrimaryKey());
            // adiciona os nros. únicos da ordem de produção e da fatura para que seja
            // excluído
            notasParaExcluir.add(nuNotaOP);
            notasParaExcluir.add(nuNotaFatura);
        }

        // Exclui as notas
        CACHelper helper = new CACHelper();
        // Each note is looked up first; a FinderException means it no longer exists, and it is
        // skipped instead of failing the delete.
        for (BigDecimal nuNota : notasParaExcluir) {
            try {
                dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                helper.excluirNota(nuNota);
            } catch (FinderException e) {
                // nota inexistente: nada a excluir
            }
        }
    }
	
	// Returns null when no authentication is current. beforeInsert then stores null, and
	// beforeUpdate leaves CODUSU untouched.
	private BigDecimal getCodUsuarioLogado() {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        if (authInfo != null) {
            return authInfo.getUserID();
        }

        return null;
    }

	// Copies hour, minute and second from HORASAIDA onto the date of DTPREVSAIDA, keeping
	// DTPREVSAIDA's milliseconds, and writes the result to both fields. For example, a day at
	// 00:00:00 with HORASAIDA at 14:30:15 yields that day at 14:30:15 in both. It does nothing
	// when either field is null.
	private void ajustarDataHoraSaida(final DynamicVO vo) {
		final Timestamp horaSaida = vo.asTimestamp("HORASAIDA");
		final Timestamp dtPrevSaida = vo.asTimestamp("DTPREVSAIDA");

		if (horaSaida != null && dtPrevSaida != null) {
			// Calendar.getInstance uses the default time zone and locale, so the hour fields are
			// read and set in that zone.
			final Calendar dtPrevSaidaCalendar = Calendar.getInstance();
			dtPrevSaidaCalendar.setTime(dtPrevSaida);

			final Calendar horaSaidaCalendar = Calendar.getInstance();
			horaSaidaCalendar.setTime(horaSaida);

			dtPrevSaidaCalendar.set(Calendar.HOUR_OF_DAY, horaSaidaCalendar.get(Calendar.HOUR_OF_DAY));
			dtPrevSaidaCalendar.set(Calendar.MINUTE, horaSaidaCalendar.get(Calendar.MINUTE));
			dtPrevSaidaCalendar.set(Calendar.SECOND, horaSaidaCalendar.get(Calendar.SECOND));

			vo.setProperty("DTPREVSAIDA", new Timestamp(dtPrevSaidaCalendar.getTimeInMillis()));
			vo.setProperty("HORASAIDA", new Timestamp(dtPrevSaidaCalendar.getTimeInMillis()));
		}
	}
}

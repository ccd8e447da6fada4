/*
 * Guards and maintains the rows that link fiscal notes to a trip's MDF-e manifest, reacting to
 * persistence events on those rows. Before an insert or update it loads the trip (Viagem) and the
 * manifest, then rejects the row when the note's delivery UF or paper model clashes with the
 * manifest, or when the manifest status forbids changes. On insert it also fills CIOT, contractor,
 * barge and IRIN data taken from a linked CT-e. After insert and before delete it passes the row
 * to ManifestoHelpper for weight handling, and after delete it unlinks load orders that are left
 * without notes. Those three hooks are skipped while JapeSession flags named after
 * ManifestoHelpper operations are true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class NotasMDFListener extends PersistenceEventAdapter
{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		// The event row carries NUVIAG, SEQMDFE and NUNOTA, which key the trip, the manifest and
		// the note header looked up below.
		DynamicVO notaMDFeVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO viagemVO = null;
		
		viagemVO = (DynamicVO) dwfEntityFacade .findEntityByPrimaryKeyAsVO("Viagem", new Object[] { notaMDFeVO.asBigDecimal("NUVIAG") });		

		// Validation runs before any manifest status check, so a UF or model error is reported
		// even when the manifest is also locked; it needs the trip row for its CONTEMDOCTERC
		// parameter.
		validaNotas(notaMDFeVO, viagemVO);

		// The manifest is kept as an entity, not only as a VO, because the IRIN step at the end
		// writes back through it.
		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { notaMDFeVO.asBigDecimal("NUVIAG"), notaMDFeVO.asBigDecimal("SEQMDFE") });
		DynamicVO manifDynVO = (DynamicVO) entity.getValueObject();

		// Status "3" (authorized, per the message) blocks new notes unless INDCARREGPOST is true;
		// statuses "5" and "6" block them unconditionally.
		if ("3".equals(manifDynVO.asString("STATUSMDFE")) && !manifDynVO.asBoolean("INDCARREGPOST")) {
			throw (Exception) SKError.registry(TSLevel.ERROR,
					"CORE_E02071", new Exception("N\u00e3o \u00e9 poss\u00edvel inserir notas, manifesto j\u00e1 autorizado!"));
		}

		if ("5".equals(manifDynVO.asString("STATUSMDFE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR,
					"CORE_E02070", new Exception("N\u00e3o \u00e9 poss\u00edvel inserir notas, manifesto j\u00e1 cancelado!"));
		}

		if ("6".equals(manifDynVO.asString("STATUSMDFE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR,
					"CORE_E02069", new Exception("N\u00e3o \u00e9 poss\u00edvel inserir notas, manifesto j\u00e1 encerrado!"));
		}
		
		
		// Busca o cabeçalho da nota vinculada
		DynamicVO cabVO =  (DynamicVO) dwfEntityFacade .findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaMDFeVO.asBigDecimal("NUNOTA") });
		
		// Mandatory-field checks on the note header apply only to trips flagged CONTEMDOCTERC =
		// 'S'.
		if ("S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
			validaCamposNota(cabVO);
		}
		
		// The CIOT, contractor and barge rows are filled only when the linked header is a CT-e.
		// Each helper first looks for an existing row, so linking several CT-e notes with the same
		// values creates a single row.
		if (ComercialUtils.ehCTE(cabVO)) {

			// Preenchimento do CIOT a partir do CT-e, quando a viagem usa o CIOT do CT-e vinculado (USACIOTCTEVINC = 'S')
			if ("S".equals(viagemVO.asString("USACIOTCTEVINC")) && cabVO.asBigDecimal("CIOT") != null) {
				adicionarCIOT(dwfEntityFacade, notaMDFeVO, cabVO);
			}
			
			// Preenchimento do Contratante. 
			if ("S".equals(viagemVO.asString("USATOMSERVCONTR"))) {
				adicionarContratanteMDFe(dwfEntityFacade, notaMDFeVO, cabVO);
			}
			
			// Preenchimento da tabela de Balsa (Embarcações do Comboio)
			if ("3".equals(viagemVO.asString("TIPMODALMDFE"))) { // Aquaviário

				DynamicVO veicTracaoVO = viagemVO.asDymamicVO("Veiculo"); // Extrai o veículo da Viagem
				
				if ((veicTracaoVO != null && (veicTracaoVO.asInt("TIPOEMBARCACAO") == 11))) { // Verifica se é um Empurrador/Rebocador

					// Each of the three vehicle codes on the CT-e header is tried separately; null
					// or zero codes and vehicles that are not barges are skipped inside
					// adicionarBalsaMDFe.
					adicionarBalsaMDFe(cabVO.asBigDecimal("CODVEICULO"), notaMDFeVO, dwfEntityFacade); // Adiciona a Balsa na tabela que utiliza o campo.
					adicionarBalsaMDFe(cabVO.asBigDecimal("REBOQUE1"), notaMDFeVO, dwfEntityFacade); // Adiciona a Balsa na tabela que utiliza o campo.
					adicionarBalsaMDFe(cabVO.asBigDecimal("REBOQUE2"), notaMDFeVO, dwfEntityFacade); // Adiciona a Balsa na tabela que utiliza o campo.

				}
			
			}
			// Fim do tratamento do Comboio.
		
		}
		
		// Esse bloco valida se as notas do CT-e ou a nota Avulsa possuem o mesmo IRIN do navio. Caso o manifesto não possua IRIN, esse código o preenche com o IRIN das notas.
		
		if ("3".equals(viagemVO.asString("TIPMODALMDFE"))) { // Aquaviário
		
			// The returned value is the IRIN found for the manifest's documents, or null; a
			// conflict throws here before anything is written.
			String irinNavio = validaIrinNotasMDFeAquaviario(notaMDFeVO, viagemVO);
			
			// An IRIN already on the manifest is never overwritten; only an empty one is filled
			// from the notes.
			if (StringUtils.isNotEmpty(irinNavio) && StringUtils.isEmpty(manifDynVO.asString("IRINNAVIO"))) {
				
				manifDynVO.setProperty("IRINNAVIO", irinNavio);
				// setValueObject persists the changed VO through the manifest entity loaded above.
				entity.setValueObject((EntityVO) manifDynVO);
				
			}
		
		}
		// Fim do tratamento da validação do IRIN do navio.		

	}

	/**
	 * Função responsável por verificar se o campo IRIN da NFe ou CTe é o mesmo da ordem de carregamento.
	 * 
	 * @param notaMDFeVO TGFNMDFE
	 * @param viagemVO TGFVIA
	 * @throws Exception
	 */
	private String validaIrinNotasMDFeAquaviario(DynamicVO notaMDFeVO, DynamicVO viagemVO) throws Exception {
		
		// Opens its own Jape session and JDBC session. The finally block releases the result set,
		// query, JDBC session and Jape session in reverse order, and it does so also when the
		// conflict error is thrown.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;	
		ResultSet rsIRIN = null;
		NativeSql sqlIRIN = null;
		
		try {
			
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			sqlIRIN = new NativeSql(jdbcWrapper);
			sqlIRIN.loadSql(ManifestoHelpper.class, "queValidaIRINMPorMDFe.sql");
			sqlIRIN.setNamedParameter("NUVIAG", notaMDFeVO.asBigDecimal("NUVIAG"));
			sqlIRIN.setNamedParameter("SEQMDFE", notaMDFeVO.asBigDecimal("SEQMDFE"));
			sqlIRIN.setNamedParameter("NUNOTA", notaMDFeVO.asBigDecimal("NUNOTA"));
						
			rsIRIN = sqlIRIN.executeQuery();
			
			if (rsIRIN.next()) {
				
				// QTDCOUNT comes from queValidaIRINMPorMDFe.sql. Above 1 throws CORE_E02077,
				// exactly 1 returns the row's IRINNAVIO, and 0 or an empty result falls through to
				// return null.
				if (rsIRIN.getInt("QTDCOUNT") > 1) {
					
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02077", new Exception("A nota não pode ser adicionada, pois o campo IRIN Navio é diferente das notas já vinculadas. O IRIN do navio de todos os documentos de CT-e da ordem de precisa ser o mesmo."));
				
				} else if (rsIRIN.getInt("QTDCOUNT") == 1) {
					
					return rsIRIN.getString("IRINNAVIO");
					
				}
			
			} 
			
			return null;
		
		} finally {
			
			JdbcUtils.closeResultSet(rsIRIN);
			NativeSql.releaseResources(sqlIRIN);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		
		}
	
	}
	
	/***
	 * Método que faz as validações para notificar o usuário que o documento não deve ser adicionado no monitor de viagens.
	 * 
	 * @param event
	 * @throws Exception
	 */
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		// Unlike beforeInsert, the update path only validates: it fills no CIOT, contractor, barge
		// or IRIN data.
		DynamicVO notaMDFeVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO viagemVO = null;		
		viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem",
				new Object[] { notaMDFeVO.asBigDecimal("NUVIAG") });

		validaNotas(notaMDFeVO, viagemVO);

		// The manifest is found with a dynamic finder on SEQMDFE and NUVIAG, so an absent manifest
		// gives an empty loop and no status check.
		Collection<DynamicVO> manifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto",
				"this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] {notaMDFeVO.asBigDecimal("SEQMDFE"), notaMDFeVO.asBigDecimal("NUVIAG")}));
		for (DynamicVO manifestoVO : manifesto) {
			
			// Same status rules as on insert, reported under different error codes.
			if ("3".equals(manifestoVO.asString("STATUSMDFE")) && !manifestoVO.asBoolean("INDCARREGPOST")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02074", new Exception("Não é possível inserir notas, manifesto já autorizado!"));
			}

			if ("5".equals(manifestoVO.asString("STATUSMDFE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02073", new Exception("Não é possível inserir notas, manifesto já cancelado!"));
			}
			
			if ("6".equals(manifestoVO.asString("STATUSMDFE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02072", new Exception("Não é possível inserir notas, manifesto já encerrado!"));
			}
			
		}

		
		String campo = "";
		for (DynamicVO manifestoVO : manifesto) {
			campo = manifestoVO.asString("IRINNAVIO");
		}
		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {		
	    
		// The weight subtraction is skipped while the desvinculando.oc session flag is set; the
		// flag defaults to false.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc", Boolean.FALSE)) {				
					
			DynamicVO notaMdfeVO = (DynamicVO) event.getVo();	
			
			ManifestoHelpper helper = new ManifestoHelpper();
			helper.subtraiPesoNotaRemovidaMdfe(notaMdfeVO);

		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		
		// Weight is added only after the row exists, and the step is skipped while the
		// vinculando.oc flag is set.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.vinculando.oc", Boolean.FALSE)) {
		ManifestoHelpper helper = new ManifestoHelpper();
		helper.adicionaPesoNotaMdfe((DynamicVO) event.getVo());
		}
	}
	
	/**
	 * Este método faz a desvinculação da ORDEM DE CARGA << ----->> MDFe.
	 * Após a exclusão da nota do MDFe (TGFNMDFE), desvincula as ordens de carga da viagem
	 * que não possuem mais notas (TGFCAB) vinculadas ao MDFe.
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// Skipped when load orders are already being unlinked or the MDF-e is being cancelled.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc", Boolean.FALSE)
				&& !JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe", Boolean.FALSE)) {
			
			DynamicVO notaMdfeVO = (DynamicVO) event.getVo();

			
			// Instânciando um NativeSql para buscar as OCs que devem ser desvinculadas;
			NativeSql queOcDesvincular = new NativeSql(event.getJdbcWrapper());
			// Selects the trip's load orders (TGFORD) for which no TGFNMDFE row of the same trip
			// points to a TGFCAB note that has that ORDEMCARGA and a matching company. Because
			// this runs after the delete, the removed note no longer counts.
			queOcDesvincular.appendSql(" SELECT ORD.ORDEMCARGA, ORD.CODEMP ");
			queOcDesvincular.appendSql(" FROM TGFORD ORD ");
			queOcDesvincular.appendSql(" WHERE ORD.NUVIAG = :NUVIAG ");
			queOcDesvincular.appendSql(" AND NOT EXISTS ( ");
			queOcDesvincular.appendSql("     SELECT 1 ");
			queOcDesvincular.appendSql("     FROM TGFNMDFE NMDFE ");
			queOcDesvincular.appendSql("     INNER JOIN TGFCAB CAB ON (CAB.NUNOTA = NMDFE.NUNOTA) ");
			queOcDesvincular.appendSql("     WHERE NUVIAG = ORD.NUVIAG ");
			// The CASE picks the company the note must have. If the note company's CODEMPOC equals
			// the order's CODEMP, the note's own CODEMP is accepted; otherwise it must equal the
			// order's. Example: order company 1 and note company 2 with CODEMPOC 1 gives 2, so the
			// note matches; with CODEMPOC null it gives 1, so there is no match.
			queOcDesvincular.appendSql("     AND CAB.CODEMP = (SELECT CASE WHEN CODEMPOC IS NOT NULL AND CODEMPOC = ORD.CODEMP THEN CAB.CODEMP ");
			queOcDesvincular.appendSql("     							       ELSE ORD.CODEMP ");
			queOcDesvincular.appendSql("     							  END ");
			queOcDesvincular.appendSql("     						   FROM TGFEMP ");
			queOcDesvincular.appendSql("     						   WHERE CODEMP = CAB.CODEMP ");
			queOcDesvincular.appendSql("     						   ) ");
			queOcDesvincular.appendSql("     AND CAB.ORDEMCARGA = ORD.ORDEMCARGA ");
			queOcDesvincular.appendSql(" ) ");
			queOcDesvincular.setNamedParameter("NUVIAG", notaMdfeVO.asBigDecimal("NUVIAG"));
			
			ResultSet rset = null;
			
			try {
				ManifestoHelpper helper = new ManifestoHelpper();
				rset = queOcDesvincular.executeQuery();

				// Each orphaned order is unlinked on its own, together with its company and the
				// trip number.
				while (rset.next()) {
					helper.desvinculaNotasOrdemCargaMDFE(rset.getBigDecimal("ORDEMCARGA"), rset.getBigDecimal("CODEMP"), notaMdfeVO.asBigDecimal("NUVIAG"));
				}

			} finally {
				// Only the result set is closed here, because the query runs on the event's
				// JdbcWrapper and no session was opened.
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	/**
	 * Método que faz as validações para notificar o usuário que o documento não deve ser adicionado no monitor de viagens.
	 * 
	 * @param notasVO
	 * @throws Exception
	 */
	private void validaNotas(DynamicVO notasVO, DynamicVO viagemVO) throws MGEModelException {
		
		// Opens a separate Jape and JDBC session, closed in finally. Any failure, including the
		// validation errors thrown below, is rethrown through MGEModelException.throwMe.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queBuscaUFNotasMDFe.sql");
			sql.setNamedParameter("NUNOTA", notasVO.asBigDecimal("NUNOTA"));
			sql.setNamedParameter("CONTEMDOCTERC", viagemVO.asString("CONTEMDOCTERC"));
			ResultSet rs = sql.executeQuery();

			boolean destDiferentes;
			// Only the first row of queBuscaUFNotasMDFe.sql is examined; with no row the note
			// passes unchecked.
			if (rs.next()) {

				Collection<DynamicVO> manifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?", 
						new Object[] {notasVO.asBigDecimal("SEQMDFE"), notasVO.asBigDecimal("NUVIAG")}));

				// notasPapel is true when the row's CODMODDOC text occurs inside the literal "1-4"
				// and the company's VERSAOMDFE is 300 or more. It does not depend on the manifest,
				// yet it is acted on only inside the loop, so it throws only when a manifest is
				// found.
				boolean notasPapel = "1-4".indexOf(rs.getString("CODMODDOC")) >= 0 && viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE") >= 300;

				for (DynamicVO manifestoVO : manifesto) {
					manifestoVO.asCollection("UFsPercurso");
					
					// A null UFFINAL disables the check, while a null CODUF_ENTREGA is treated as
					// 0. Example: UFFINAL 35 with no delivery UF compares 35 to 0, which differs
					// and throws CORE_E02076.
					destDiferentes = manifestoVO.asBigDecimal("UFFINAL") != null	&& (manifestoVO.asBigDecimal("UFFINAL").compareTo(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODUF_ENTREGA"))) != 0);

					if (destDiferentes) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02076", new Exception(
								"Não é possível inserir documento cuja UF de destino, seja diferente da UF de descarregamento do manifesto!"));
					}

					if (notasPapel) {
						
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06671",
								new Exception(
										"Foram encontrados documentos de NF modelos 1 ou 4, que não podem ser vinculados a um MDF-e de versão 3.00 ou superior"));
					}
				
				}
			}

			rs.close();

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * FinderException from the primary-key lookup serves as the not-found signal. The CIOT row
	 * keyed by trip, manifest sequence and CIOT is created only when it is missing, so repeated
	 * inserts add nothing.
	 */
	private void adicionarCIOT(EntityFacade dwfEntityFacade, DynamicVO notaMDFeVO, DynamicVO cabVO) throws Exception {

		try {
			
			dwfEntityFacade.findEntityByPrimaryKey("CodigoIdentOperacaoTransporte",
					new Object[] { notaMDFeVO.asBigDecimal("NUVIAG"), notaMDFeVO.asBigDecimal("SEQMDFE"), cabVO.asBigDecimal("CIOT") });

		} catch (FinderException e) {
			
			// Caso não encontre o CIOT na tabela, será adicionado. Se encontrar, nada será feito.
			DynamicVO codIdentOperTransporteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CodigoIdentOperacaoTransporte");
			codIdentOperTransporteVO.setProperty("NUVIAG", notaMDFeVO.asBigDecimal("NUVIAG"));
			codIdentOperTransporteVO.setProperty("SEQMDFE", notaMDFeVO.asBigDecimal("SEQMDFE"));
			// The key lookup above uses the BigDecimal CIOT, while the stored value is its
			// String.valueOf text.
			codIdentOperTransporteVO.setProperty("CIOT", String.valueOf(cabVO.asBigDecimal("CIOT")));

			dwfEntityFacade.createEntity("CodigoIdentOperacaoTransporte", (EntityVO) codIdentOperTransporteVO);
			
		}
			
	}
	
	/**
	 * Uses the same find-or-create pattern as adicionarCIOT. The partner from the CT-e header's
	 * CODPARC is part of the lookup key and is stored as CODPARCCONTR.
	 */
	private void adicionarContratanteMDFe(EntityFacade dwfEntityFacade, DynamicVO notaMDFeVO, DynamicVO cabVO) throws Exception {

		try {

			dwfEntityFacade .findEntityByPrimaryKey("ContratanteMDFE", new Object[] { notaMDFeVO.asBigDecimal("NUVIAG"), notaMDFeVO.asBigDecimal("SEQMDFE"), cabVO.asBigDecimal("CODPARC") });

		} catch (FinderException e) {

			// Caso não encontre o contratante na tabela, será adicionado. Se encontrar, nada será feito.
			DynamicVO contratanteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContratanteMDFE");
			contratanteVO.setProperty("NUVIAG", notaMDFeVO.asBigDecimal("NUVIAG"));
			contratanteVO.setProperty("SEQMDFE", notaMDFeVO.asBigDecimal("SEQMDFE"));
			contratanteVO.setProperty("CODPARCCONTR", cabVO.asBigDecimal("CODPARC"));

			dwfEntityFacade.createEntity("ContratanteMDFE", (EntityVO) contratanteVO);

		}

	}
	
	private void adicionarBalsaMDFe(BigDecimal codBalsa, DynamicVO notaMDFeVO, EntityFacade dwfEntityFacade) throws Exception {
		
		// getValueOrZero turns a null code into 0, so null, zero and negative codes skip every
		// lookup.
		if (BigDecimalUtil.getValueOrZero(codBalsa).intValue() > 0) {
		
			DynamicVO balsaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codBalsa); // Extrai o Veiculo através do CODVEICULO
			
			if ((balsaVO.asInt("TIPOEMBARCACAO") == 39)) { // Verifica se é uma balsa
			
				// Existence is checked with a finder rather than a key lookup, and a row is
				// created only when none matches the trip, the sequence and the vehicle.
				Collection<?> colecaoEmbarcacoesVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EmbarcacoesComboio", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.CODVEICULO = ?", 
						new Object[] { notaMDFeVO.asBigDecimal("NUVIAG"), notaMDFeVO.asBigDecimal("SEQMDFE"), codBalsa } ));  // Constrói uma coleção da Tabela EmbarcacoesComboio;

				if (colecaoEmbarcacoesVO.isEmpty()) {
					
					// Caso a coleção não possua elementos, será adicionado uma nova linha com as informações de NUVIAG, SEQMDFE e CODVEICULO
					DynamicVO embarcacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmbarcacoesComboio");
					embarcacaoVO.setProperty("NUVIAG", notaMDFeVO.asBigDecimal("NUVIAG"));
					embarcacaoVO.setProperty("SEQMDFE", notaMDFeVO.asBigDecimal("SEQMDFE"));
					embarcacaoVO.setProperty("CODVEICULO", codBalsa);

					dwfEntityFacade.createEntity("EmbarcacoesComboio", (EntityVO) embarcacaoVO);
				
				}
						
			}
		
		}
	
	}
		
	/**
	 * Only one branch applies. An NF-e is checked for its key fields; otherwise an operation type
	 * of model 1 or 4 is checked for the paper-note fields, and any other model passes without
	 * checks. A missing field throws one error whose message lists every required field.
	 */
	private void validaCamposNota(DynamicVO cabVO) throws Exception {

		// The operation type is read before the branch but used only for headers that are not
		// NF-e.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		if (ComercialUtils.ehModeloDocumentoFiscalNFE(cabVO)) { // Nota Modelo 55
			
			if (cabVO.asBigDecimal("CODEMP") == null 		||
				cabVO.asBigDecimal("CODPARC") == null 		||
				StringUtils.isEmpty(cabVO.asString("CHAVENFE")) ||
				cabVO.asBigDecimal("VLRNOTA") == null 		||
				cabVO.asBigDecimal("PESOBRUTO") == null) {
				
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02079", new Exception("Para inserir uma NF-e é necessário que os seguintes campos da nota estejam preenchidos: " + 
				    "Empresa, Parceiro, Chave NF-e, Vlr. Nota e Peso bruto. Verifique estes campos."));
			
			}
		} else if (topVO.asInt("CODMODDOC") == 1 || topVO.asInt("CODMODDOC") == 4) { // Nota Modelo 1 e 4
			
			if (cabVO.asBigDecimal("CODEMP") == null || 
				cabVO.asBigDecimal("CODPARC") == null || 
				cabVO.asBigDecimal("NUMNOTA") == null || 
				StringUtils.isEmpty(cabVO.asString("SERIENOTA")) ||
				cabVO.asTimestamp("DTMOV") == null || 
				cabVO.asBigDecimal("VLRNOTA") == null || 
				cabVO.asBigDecimal("PESOBRUTO") == null) {
				
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02078", new Exception("Para inserir uma nota avulsa é necessário que os seguintes campos da nota estejam preenchidos: " + 
				    "Empresa, Parceiro, Nro. Nota, Série da nota, Dt. do Movimento, Vlr. Nota e Peso bruto. Verifique estes campos."));
			
			}
		
		}
	
	}
	
}

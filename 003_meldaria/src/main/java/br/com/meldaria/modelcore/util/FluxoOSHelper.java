package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FluxoOSHelper {
	
	public static final String PERMANECER = "PERMANECER";
	public static final String FINALIZAR_PROCESSO = "FINALIZAR_PROCESSO";
	public static final String FINALIZAR_ATIVIDADE = "FINALIZAR_ATIVIDADE";
	public static final String SELECIONAR_PROXIMO = "SELECIONAR_PROXIMO";
	public static final String AUTOMATICO = "FLUXO_AUTOMATICO";
	
	/**
	 * A possible destination step of the flow, identified by service and sequence, with the users
	 * allowed to execute it.
	 */
	public static class Transicao implements Comparable<Transicao>{
		
		private BigDecimal codServDest;
		private BigDecimal codSeqDest;
		private Collection<BigDecimal> executantes;
		
		
		@Override
		public int compareTo(Transicao o) {
			return (this.equals(o)?0:-1);
		}


		public Transicao(BigDecimal codServDest, BigDecimal codSeqDest) {
			super();
			this.codServDest = codServDest;
			this.codSeqDest = codSeqDest;
			this.executantes = new ArrayList<>();
		}


		/**
		 * Equality and hash use only the destination service and sequence. Executors play no part,
		 * so two transitions to the same step with different executors are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			if (obj == null) {
				return false;
			}
			
			if (getClass() != obj.getClass()) {
				return false;
			}
			
			Transicao other = (Transicao) obj;
			if (codSeqDest == null) {
				if (other.codSeqDest != null) {
					return false;
				}
			} else if (!codSeqDest.equals(other.codSeqDest)) {
				return false;
			}
			if (codServDest == null) {
				if (other.codServDest != null) {
					return false;
				}
			} else if (!codServDest.equals(other.codServDest)) {
				return false;
			}
			return true;
		}


		public BigDecimal getCodSeqDest() {
			return codSeqDest;
		}


		public BigDecimal getCodServDest() {
			return codServDest;
		}


		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((codSeqDest == null) ? 0 : codSeqDest.hashCode());
			result = prime * result
					+ ((codServDest == null) ? 0 : codServDest.hashCode());
			return result;
		}


		public void setCodSeqDest(BigDecimal codSeqDest) {
			this.codSeqDest = codSeqDest;
		}


		public void setCodServDest(BigDecimal codServDest) {
			this.codServDest = codServDest;
		}
		
		public void addExecutante(BigDecimal codUsu) {
			this.executantes.add(codUsu);
		}
		
		/**
		 * Returns the internal list, so changes made by the caller show up in this transition.
		 */
		public Collection<BigDecimal> getExecutantes() {
			return executantes;
		}
		
		
		
	}

	/**
	 * <p>Verifica se uma determinada atividade de um processo de uma OS esta
	 * sincronizada de acordo com a configuracão do mesmo
	 * 
	 * @param numOS - N&uacute;mero da OS
	 * @param numItem - N&uacute;mero do item que ser&aacute; desconsiderado
	 * @param atividade - Atividade a verificar
	 * @return Verdadeiro caso a atividade n&atilde;o precise aguardar outras atividades abertas.
	 * @throws Exception
	 */
	public static boolean atividadeEstaSincronizada(BigDecimal numOS, BigDecimal numItem, Atividade atividade) throws Exception{
		
		JdbcWrapper jdbc = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			ResultSet rs;
			StringBuffer sql;
			
			// Activities without SINCRFLUXO never wait. The connection is obtained before this
			// check, and the finally block closes it on every return path.
			if (!atividade.isSincrFluxo()){
				return true;
			}
			
			// Pegamos a sequencia da etapa anterior do fluxo, para verificar se a mesma já foi concluída
			{
				NativeSql nativeSql = new NativeSql(jdbc);
				// The same NativeSql runs two queries in a row, so its statements are reused.
				nativeSql.setReuseStatements(true);
				sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" 	MAX(ICP.SEQUENCIA)");
				sql.append(" FROM");
				sql.append(" 	TGFICP ICP,");
				sql.append(" 	TCSOSE OSE");
				sql.append(" WHERE");
				sql.append(" 	OSE.NUMOS = ? AND");
				sql.append(" 	ICP.SEQUENCIA < ? AND");
				sql.append(" 	ICP.CODPROD = OSE.CODSERVFLUXO AND");
				sql.append(" 	ICP.VARIACAO = OSE.VARIACAOFLUXO AND");
				sql.append(" 	ICP.CONTROLE = ' ' AND");
				sql.append(" 	ICP.CODLOCAL = 0");
		
				nativeSql.addParameter(numOS);
				nativeSql.addParameter(atividade.getSequencia());
				
				rs = nativeSql.executeQuery(sql);
				
				if (rs.next()) {
					BigDecimal sequenciaAnterior = rs.getBigDecimal(1);
					
					// A null MAX means no earlier level exists in the OS's flow, so the first
					// level never waits.
					if (sequenciaAnterior == null){
						return true;
					}
					
					// The activity must wait while another item of the OS, other than numItem, is
					// not started or not finished. That item must sit at a 'P' or 'A' step that
					// either has a TCSTFL transition to this activity or is at the previous level.
					sql = new StringBuffer();
					nativeSql.cleanParameters();
					
					sql.append(" SELECT 1");
					sql.append(" FROM TCSITE ITE");
					sql.append("      INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS),");
					sql.append("      TGFICP ICP");
					sql.append(" WHERE");
					sql.append("    ITE.NUMOS = ? AND");
					sql.append("    ITE.NUMITEM != ? AND");
					sql.append("    (ITE.INICEXEC IS NULL OR ITE.HRFINAL IS NULL) AND");
					sql.append("	ICP.CODPROD = OSE.CODSERVFLUXO AND");
					sql.append("	ICP.VARIACAO = OSE.VARIACAOFLUXO AND");
					sql.append("	ICP.CODMATPRIMA = ITE.CODSERV AND");
					sql.append("	ICP.SEQUENCIA = ITE.SEQFLUXO AND");
					sql.append("	ICP.CONTROLE = ' ' AND");
					sql.append("	ICP.CODLOCAL = 0 AND");
					sql.append("	ICP.TIPTRANSICAO IN ('P','A') AND");
					sql.append("    ( EXISTS( SELECT 1");
					sql.append("             	 FROM TCSTFL TFL");
					sql.append(" 		      WHERE");
					sql.append(" 		     	 TFL.CODPROD = OSE.CODSERVFLUXO AND");
					sql.append(" 			     TFL.VARIACAO = OSE.VARIACAOFLUXO AND");
					sql.append(" 			     TFL.CODSERVORIG = ITE.CODSERV AND");
					sql.append(" 			     TFL.SEQUENCIAORIG = ITE.SEQFLUXO AND");
					sql.append("  			     TFL.CODSERVDEST = ? AND");
					sql.append(" 			     TFL.SEQUENCIADEST = ? ) OR ");
					sql.append(" 	  ITE.SEQFLUXO = ?");
					sql.append("    )");
					
					// Bind order follows the placeholders: OS, excluded item, destination service,
					// destination sequence, then the previous level.
					nativeSql.addParameter(numOS);
					nativeSql.addParameter(numItem);
					nativeSql.addParameter(atividade.getCodServ());
					nativeSql.addParameter(atividade.getSequencia());
					nativeSql.addParameter(sequenciaAnterior);
					
					rs = nativeSql.executeQuery(sql);
					
					if (rs.next()) {
						return false;
					} else {
						return true;
					}
					
				}else {
					return true;
				}
			}

		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * <p>M&eacute;todo para validar se a atividade especificada pode finalizar
	 * o processo: quando a atividade permite concluir ou quando sua sequencia
	 * &eacute; a &uacute;ltima do processo.</p>
	 * 
	 * @param atividade
	 * @return Verdadeiro caso a atividade possa finalizar o processo.
	 * @throws Exception
	 */
	public static boolean atividadeFinalizaProcesso(Atividade atividade) throws Exception {
		
		// When PODECONCLUIR is set no query runs. Otherwise the activity finishes the process only
		// at the highest sequence of its process variation.
		boolean podeConcluir = atividade.isPodeConcluir();
		
		if (!podeConcluir) {
			JdbcWrapper jdbc = null;
			
			try {
				
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql nativeSql = new NativeSql(jdbc);
				StringBuffer sql = new StringBuffer();
				ResultSet rs = null;
				
				sql.append(" SELECT ");
				sql.append("    MAX(ICP.SEQUENCIA) ");
				sql.append(" FROM ");
				sql.append("    TGFICP ICP");
				sql.append(" WHERE ");
				sql.append("    ICP.CODPROD = ? AND ");
				sql.append("    ICP.VARIACAO = ? AND");
				sql.append("    ICP.CONTROLE = ' ' AND");
				sql.append("    ICP.CODLOCAL = 0");
				
				nativeSql.addParameter(atividade.getCodProd());
				nativeSql.addParameter(atividade.getVariacao());
	
				rs = nativeSql.executeQuery(sql);
				
				int ultimoNivel = -1;
				if (rs.next()) {
					ultimoNivel = rs.getInt(1);
				}
				
				// Both sides are compared as whole numbers, since intValue and getInt drop any
				// fractional part.
				podeConcluir = atividade.getSequencia().intValue() == ultimoNivel;
				
			}finally{
				JdbcWrapper.closeSession(jdbc);
			}
		}
		
		return podeConcluir;
	}

	/**
	 * <p>M&eacute;todo para detectar se uma sequencia ja existe para uma
	 * OS em execu&ccedil;&atilde;o.</p>
	 * 
	 * @param numOS - N&uacute;mero da OS
	 * @param contagemFluxo - Contador do fluxo atribu&iacute;do a etapa
	 * @param codServ - C&oacute;digo do servico referente a etapa
	 * @param sequencia - Sequencia relativa a etapa no fluxo
	 * @return Verdadeiro caso j&aacute; haja uma atividade para os filtros especificados.
	 * @throws Excep&ccedil;&otilde;es ao consultar.
	 */
	public static boolean atividadeJaExiste(
			BigDecimal numOS, 
			BigDecimal contagemFluxo,
			BigDecimal codServ, 
			BigDecimal sequencia) throws Exception{
		
		JdbcWrapper jdbc = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;
			
			sql.append(" SELECT 1 ");
			sql.append(" FROM ");
			sql.append("    TCSITE ITE ");
			sql.append(" WHERE ");
			sql.append("    ITE.NUMOS = ? AND ");
			sql.append("    ITE.CODSERV = ? AND ");
			sql.append("    ITE.SEQFLUXO = ? AND");
			sql.append("    ITE.CONTADORFLUXO = ?");

			// Bind order follows the placeholders, not the signature. contagemFluxo is bound last,
			// against CONTADORFLUXO.
			nativeSql.cleanParameters();
			nativeSql.addParameter(numOS);
			nativeSql.addParameter(codServ);
			nativeSql.addParameter(sequencia);
			nativeSql.addParameter(contagemFluxo);
			
			rs = nativeSql.executeQuery(sql);
			
			return !rs.next() ? false : true;
			
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
	
	/**
	 * <p>Determinar se uma determinada OS &eacute; de processo, ou seja, se possui
	 * o servi&ccedil;o e a varia&ccedil;&atilde;o do fluxo informados.</p>
	 * @param numOs
	 * @return
	 * @throws Exception
	 */
	public static boolean ehOsDeProcesso(BigDecimal numOs) throws Exception {
		JdbcWrapper jdbc = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;
			
			sql.append(" SELECT ");
			sql.append(" 	OSE.CODSERVFLUXO,");
			sql.append(" 	OSE.VARIACAOFLUXO");
			sql.append(" FROM ");
			sql.append(" 	TCSOSE OSE");
			sql.append(" WHERE ");
			sql.append(" 	OSE.NUMOS = ?");
			
			nativeSql.addParameter(numOs);
			
			rs = nativeSql.executeQuery(sql);
			
			if (rs.next()) {
				// True only when the OS exists and both its flow service and flow variation are
				// filled. An unknown OS gives false.
				return rs.getObject(1)!= null && rs.getObject(2) != null;
			} else {
				return false;
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	/**
	 * <p>Verificar se existem atividades n&atilde;o finalizadas para uma determinada OS,
	 * desconsiderando o item informado.</p>
	 * @param numOS
	 * @param numItem
	 * @return
	 * @throws Exception
	 */
	public static boolean existemAtividadesAbertas(BigDecimal numOS, BigDecimal numItem) throws Exception{
		
		JdbcWrapper jdbc = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;
			
			sql.append(" SELECT 1 ");
			sql.append(" FROM ");
			sql.append("    TCSITE ITE ");
			sql.append(" WHERE ");
			sql.append("    ITE.NUMOS = ? AND ");
			// In SQL, "!=" against a null numItem is never true, so a null item finds no open
			// activities and yields false.
			sql.append("    ITE.NUMITEM != ? AND ");
			// An item counts as open when it has not started (INICEXEC null) or has no end time
			// (HRFINAL null).
			sql.append("    (ITE.INICEXEC IS NULL OR ITE.HRFINAL IS NULL)");

			nativeSql.addParameter(numOS);
			nativeSql.addParameter(numItem);
			
			rs = nativeSql.executeQuery(sql);
			
			return !rs.next() ? false : true;
			
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * <p>Obter a atividade, e suas transi&ccedil;&otilde;es relativa a etapa do fluxo</p>
	 * 
	 * <ul>
	 * 	<li><b>codProd</b> - C&oacute;digo do processo</li>
	 * 	<li><b>variacao</b> - N&uacute;mero da varia&ccedil;&atilde;o do processo</li>
	 *  <li><b>sequencia</b> - Sequencia da etapa no fluxo</li>
	 *  <li><b>tipoTransicao</b> - 'A' - Autom&acute;tico ( Autom&aacute;tico conforme sequencia ); 'D' - Definido ( Definida por servi&ccedil;o de destido certo );, 'P' - Por processo ( Definida por servi&ccedil;o abaixo na sequencia )</li>
	 *  <li><b>sincrFluxo</b> - Sincronizar a atividade com a do processo</li>
	 *  <li><b>selecionaProx</b> - Selecionar manualmente o pr&oacute;ximo servi&ccedil;o ( No momento da finalizaç&atilde;o )</li>
	 *  <li><b>segueAnterior</b> - Seguir a sequencia anterior a qual esta conectada</li>
	 *  <li><b>podeConcluir</b> - Permite che finalizar o processo</li>
	 *  <li><b>niveisRecuo</b> - Sequencia de quantos niveis anteriores a atividade atual pode voltar</li>
	 *  <li><b>numFluxo</b> - N&uacute;mero do fluxo para esta atividade</li>
	 *  <li><b>codServ</b> - C&oacute;digo de servi&ccedil;o para a etapa</li>
	 *  <li><b>transicoes</b> - Transi&ccedil;&otilde;es para a atividade no formato de <i>Transicao</i></li>
	 * </ul> 
	 * 
	 * @param numOS - N&uacute;mero da OS
	 * @param numItem - N&uacute;mero do item
	 * @param resolverTransicoes - Se deseja incluir as possiveis transi&ccedil;&otilde;es para este pr&oacute;ximo n&iacute;vel.
	 * @return Objeto contendo resumo da atividade.
	 * @throws Exception Exceçẽos desconhecidas
	 */
	public static Atividade getAtividade(BigDecimal numOS, BigDecimal numItem, boolean resolverTransicoes) throws Exception{
		JdbcWrapper jdbc = null;
		Atividade atividade;
		
		try {

			atividade = null;
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			// The same NativeSql is passed to resolverTransicoes, which runs further queries, some
			// inside loops, so its statements are reused.
			nativeSql.setReuseStatements(true);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;

			sql.append(" SELECT ");
			sql.append("    ICP.CODPROD, ");
			sql.append("    ICP.VARIACAO,");
			sql.append("    ICP.CODMATPRIMA,");
			sql.append("    ICP.SEQUENCIA,");
			sql.append("    ICP.TIPTRANSICAO,");
			sql.append("    ICP.SINCRFLUXO,");
			sql.append("    ICP.SELECIONAPROX,");
			sql.append("    ICP.SEGUEANTERIOR,");
			sql.append("    ICP.PODECONCLUIR,");
			sql.append("    ICP.NIVEISRECUO,");
			sql.append("    ITE.NUMFLUXO");
			sql.append(" FROM ");
			sql.append("    TCSITE ITE,");
			sql.append("    TCSOSE OSE,");
			sql.append("    TGFICP ICP");
			sql.append(" WHERE ");
			sql.append("    ITE.NUMOS = ? AND");
			sql.append("    ITE.NUMITEM = ? AND");
			sql.append("    OSE.NUMOS = ITE.NUMOS AND");
			sql.append("    ICP.CODPROD = OSE.CODSERVFLUXO AND");
			sql.append("    ICP.VARIACAO = OSE.VARIACAOFLUXO AND");
			sql.append("    ICP.CODMATPRIMA = ITE.CODSERV AND");
			sql.append("    ICP.SEQUENCIA = ITE.SEQFLUXO AND");
			sql.append("    ICP.CONTROLE = ' ' AND");
			sql.append("    ICP.CODLOCAL = 0");
			
			nativeSql.addParameter(numOS);
			nativeSql.addParameter(numItem);
			
			rs = nativeSql.executeQuery(sql);
			
			// No row means the item is not bound to a step of the OS's flow, and null is returned.
			// Flags are true only for exactly "S".
			if (rs.next()) {
				atividade = new Atividade();
				
				atividade.codProd = rs.getBigDecimal("CODPROD");
				
				atividade.variacao = rs.getBigDecimal("VARIACAO");
				
				atividade.codServ = rs.getBigDecimal("CODMATPRIMA");
				
				atividade.sequencia = rs.getBigDecimal("SEQUENCIA");
				
				// TIPTRANSICAO is copied as read, with no default, and it must be set before
				// resolverTransicoes runs.
				atividade.tipoTransicao = rs.getString("TIPTRANSICAO");
				
				atividade.sincrFluxo = "S".equals(rs.getString("SINCRFLUXO"));
				
				atividade.selecionaProx = "S".equals(rs.getString("SELECIONAPROX"));
				
				atividade.segueAnterior = "S".equals(rs.getString("SEGUEANTERIOR"));
				
				atividade.podeConcluir = "S".equals(rs.getString("PODECONCLUIR"));
				
				atividade.niveisRecuo = rs.getBigDecimal("NIVEISRECUO");
				
				atividade.numFluxo = rs.getBigDecimal("NUMFLUXO");
				
				if (resolverTransicoes) {
					resolverTransicoes(atividade, numOS, numItem,nativeSql);
				}
				
			}
			
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
		
		return atividade;
	}
	
	/**
	 * <p>Obter disponibilizar informações sobre a primeira etapa do processo</p>
	 * 
	 * <p><b>Atenção</b>: Esse método assume que o processo sempre possui uma e apenas uma 
	 * <b>Forma Principal</b></p>
	 *
 	 * <ul>
	 * 	<li><b>codProd</b> - C&oacute;digo do processo</li>
	 * 	<li><b>variacao</b> - N&uacute;mero da varia&ccedil;&atilde;o do processo</li>
	 *  <li><b>sequencia</b> - Sequencia da etapa no fluxo</li>
	 *  <li><b>tipoTransicao</b> - 'A' - Autom&acute;tico ( Autom&aacute;tico conforme sequencia ); 'D' - Definido ( Definida por servi&ccedil;o de destido certo );, 'P' - Por processo ( Definida por servi&ccedil;o abaixo na sequencia )</li>
	 *  <li><b>sincrFluxo</b> - Sincronizar a atividade com a do processo</li>
	 *  <li><b>selecionaProx</b> - Selecionar manualmente o pr&oacute;ximo servi&ccedil;o ( No momento da finalizaç&atilde;o )</li>
	 *  <li><b>segueAnterior</b> - Seguir a sequencia anterior a qual esta conectada</li>
	 *  <li><b>podeConcluir</b> - Permite che finalizar o processo</li>
	 *  <li><b>niveisRecuo</b> - Sequencia de quantos niveis anteriores a atividade atual pode voltar</li>
	 *  <li><b>codServ</b> - C&oacute;digo de servi&ccedil;o para a etapa</li>
	 *  <li><b>transicoes</b> - Transi&ccedil;&otilde;es para a atividade no formato de <i>Transicao</i></li>
	 * </ul>
	 *  
	 * 
	 * @param codServProcesso - C&oacute;digo do processo
	 * @return Atividade da primeira etapa do processo especificado.
	 * @throws Exception Exceçẽos desconhecidas.
	 */
	public static Atividade getPrimeiraAtividade(BigDecimal codServProcesso) throws Exception {
		
		Atividade atividade = null;
		Map<String, BigDecimal> processo = getProcesso(codServProcesso);
		
		// Null when the process has no row marked FORMPRINCIPAL = 'S'.
		if (processo != null) {
			atividade = getPrimeiraAtividade(codServProcesso, processo.get("VARIACAO"));
		}
		
		return atividade;
	}
	
	/**
	 * <p>Obter disponibilizar informações sobre a primeira etapa do processo</p>
 	 * <ul>
	 * 	<li><b>codProd</b> - C&oacute;digo do processo</li>
	 * 	<li><b>variacao</b> - N&uacute;mero da varia&ccedil;&atilde;o do processo</li>
	 *  <li><b>sequencia</b> - Sequencia da etapa no fluxo</li>
	 *  <li><b>tipoTransicao</b> - 'A' - Autom&acute;tico ( Autom&aacute;tico conforme sequencia ); 'D' - Definido ( Definida por servi&ccedil;o de destido certo );, 'P' - Por processo ( Definida por servi&ccedil;o abaixo na sequencia )</li>
	 *  <li><b>sincrFluxo</b> - Sincronizar a atividade com a do processo</li>
	 *  <li><b>selecionaProx</b> - Selecionar manualmente o pr&oacute;ximo servi&ccedil;o ( No momento da finalizaç&atilde;o )</li>
	 *  <li><b>segueAnterior</b> - Seguir a sequencia anterior a qual esta conectada</li>
	 *  <li><b>podeConcluir</b> - Permite che finalizar o processo</li>
	 *  <li><b>niveisRecuo</b> - Sequencia de quantos niveis anteriores a atividade atual pode voltar</li>
	 *  <li><b>codServ</b> - C&oacute;digo de servi&ccedil;o para a etapa</li>
	 *  <li><b>transicoes</b> - Transi&ccedil;&otilde;es para a atividade no formato de <i>Transicao</i></li>
	 * </ul>
	 *  
	 * 
	 * @param codServProcesso - C&oacute;digo do processo
	 * @param codVariacao - N&uacute;mero da varia&ccedil;&atilde;o do processo
	 * @return Atividade da primeira etapa do do processo especificado.
	 * @throws Exception Exceçẽos desconhecidas.
	 */
	public static Atividade getPrimeiraAtividade(BigDecimal codServProcesso, BigDecimal codVariacao) throws Exception {
		
		JdbcWrapper jdbc = null;
		Atividade atividade = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;
			
			sql.append(" SELECT ");
			sql.append("    ICP.CODPROD, ");
			sql.append("    ICP.VARIACAO,");
			sql.append("    ICP.CODMATPRIMA,");
			sql.append("    ICP.SEQUENCIA,");
			sql.append("    ICP.TIPTRANSICAO,");
			sql.append("    ICP.SINCRFLUXO,");
			sql.append("    ICP.SELECIONAPROX,");
			sql.append("    ICP.SEGUEANTERIOR,");
			sql.append("    ICP.PODECONCLUIR,");
			sql.append("    ICP.NIVEISRECUO");
			sql.append(" FROM ");
			sql.append("    TGFICP ICP ");
			sql.append(" WHERE ");
			sql.append("    ICP.CODPROD = ? AND");
			sql.append("    ICP.VARIACAO = ? AND");
			sql.append("    ICP.CONTROLE = ' ' AND");
			sql.append("    ICP.CODLOCAL = 0");
			sql.append(" ORDER BY ICP.SEQUENCIA");
			
			nativeSql.addParameter(codServProcesso);
			nativeSql.addParameter(codVariacao);
			
			rs = nativeSql.executeQuery(sql);
			
			// Rows come by ascending SEQUENCIA and only the first is read. When several services
			// share the lowest level, only one of them is returned.
			if (rs.next()) {
				atividade = new Atividade();
				
				atividade.setCodProd(rs.getBigDecimal("CODPROD"));
				
				atividade.setVariacao(rs.getBigDecimal("VARIACAO"));
				
				atividade.setCodServ(rs.getBigDecimal("CODMATPRIMA"));
				
				atividade.setSequencia(rs.getBigDecimal("SEQUENCIA"));
				
				// An empty or null TIPTRANSICAO defaults to 'A', so both transition sources are
				// used.
				atividade.setTipoTransicao(StringUtils.getEmptyAsNull(rs.getString("TIPTRANSICAO")) == null ? "A" : rs.getString("TIPTRANSICAO"));
				
				atividade.setSincrFluxo("S".equals(rs.getString("SINCRFLUXO")));
				
				atividade.setSelecionaProx("S".equals(rs.getString("SELECIONAPROX")));
				
				atividade.setSegueAnterior("S".equals(rs.getString("SEGUEANTERIOR")));
				
				atividade.setPodeConcluir("S".equals(rs.getString("PODECONCLUIR")));
				
				atividade.setNiveisRecuo(rs.getBigDecimal("NIVEISRECUO"));
						
				// Transitions are resolved without an OS, so there is no synchronization filter,
				// no executors and no segueAnterior restriction. NUMFLUXO stays null.
				resolverTransicoes(atividade,nativeSql);
				
			}
			
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}

		return atividade;
	}
	
	/**
	 * <p>
	 * Obter o processo gerenciado pela etapa e sua variacao atraves dos campos:
	 * 
	 * <ul>
	 * 	<li><b>CODPROD</b> - C&oacute;digo do processo</li>
	 * 	<li><b>VARIACAO</b> - N&uacute;mero da varia&ccedil;&atilde;o do processo</li>
	 * </ul>
	 * 
	 * @param codServProcesso - C&oacute;digo do servi&ccedil;o/processo
	 * @return Mapa de valores CODPROD e VARIACAO.
	 * @throws Exception Exce&ccedil;&otilde;es desconhecidas.
	 */
	public static Map<String, BigDecimal> getProcesso(BigDecimal codServProcesso) throws Exception {
		JdbcWrapper jdbc = null;
		Map<String, BigDecimal> processo = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;
			
			sql.append(" SELECT ");
			sql.append(" 	FCP.CODPROD,");
			sql.append(" 	FCP.VARIACAO ");
			sql.append(" FROM ");
			sql.append(" 	TGFFCP FCP");
			sql.append(" WHERE ");
			sql.append(" 	FCP.CODPROD = ? AND");
			sql.append(" 	FCP.FORMPRINCIPAL = 'S' AND");
			sql.append(" 	FCP.CONTROLE = ' ' AND");
			sql.append(" 	FCP.CODLOCAL = 0");
		
			nativeSql.addParameter(codServProcesso);
			
			rs = nativeSql.executeQuery(sql);
			
			// Only the first row is read, so more than one main form for the process goes
			// unnoticed. The result is null when there is none.
			if (rs.next()) {
				processo = new HashMap<String, BigDecimal>();
				processo.put("CODPROD", rs.getBigDecimal(1));
				processo.put("VARIACAO", rs.getBigDecimal(2));
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
		
		return processo;
	}
	
	/**
	 * <p>Retorna a maior sequencia cadastrada no fluxo do processo,
	 * ou seja, o nivel da ultima etapa.</p>
	 * 
	 * <p>Caso a consulta não retorne registro, retornará -1.</p>
	 * 
	 * @param codProd - C&oacute;digo do processo
	 * @param variacao - Varia&ccedil;&atilde;o
	 * @return Sequencia do &uacute;ltimo servi&ccedil;o do fluxo do processo, caso n&atilde;o seja encotnrado retornará <code>-1</code>
	 * @throws Exception Exce&ccedil;&otilde;es desconhecidas
	 */
	public static int getUltimoNivelProcesso(
			BigDecimal codProd, 
			BigDecimal variacao) throws Exception {
		
		JdbcWrapper jdbc = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			ResultSet rs;
			
			sql.append(" SELECT ");
			sql.append("    MAX(ICP.SEQUENCIA) ");
			sql.append(" FROM ");
			sql.append("    TGFICP ICP");
			sql.append(" WHERE");
			sql.append("    ICP.CODPROD = ? AND");
			sql.append("    ICP.VARIACAO = ? AND");
			sql.append("    ICP.CONTROLE = ' ' AND");
			sql.append("    ICP.CODLOCAL = 0");
			
			nativeSql.addParameter(codProd);
			nativeSql.addParameter(variacao);
			
			rs = nativeSql.executeQuery(sql);
			
			return !rs.next() ? -1 : rs.getInt(1);
			
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * M&eacute;todo para validar se um fluxo pode ser alterado
	 * @param codServFluxo - C&oacute;digo do servi&ccedil;o no fluxo
	 * @param variacaoFluxo - N&uacute;mero da varia&ccedil;&atilde;o
	 * @param nativeSql - Facade para execu&ccedil;&atilde;o de SQLs
	 * @throws Exception Exce&ccedil;&otilde;es desconhecidas ou quando n&atilde;o poder alterar o processo
	 */
	public static void validarOSEmAndamento(
			BigDecimal codServFluxo, 
			BigDecimal variacaoFluxo, 
			NativeSql nativeSql) throws Exception {
		
		// Any OS on this process variation whose SITUACAO is not 'F' blocks the change with an
		// IllegalStateException.
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT 1 ");
		sql.append(" FROM TCSOSE OSE ");
		sql.append(" WHERE ");
		sql.append(" 	OSE.CODSERVFLUXO = ? AND ");
		sql.append(" 	OSE.VARIACAOFLUXO = ? AND ");
		sql.append(" 	OSE.SITUACAO != 'F'");
		
		// Parameters are appended without cleanParameters, so the caller must pass a NativeSql
		// with no pending parameters.
		nativeSql.addParameter(codServFluxo);
		nativeSql.addParameter(variacaoFluxo);
		
		ResultSet rs = nativeSql.executeQuery(sql);
		if (rs.next()) {
			throw new IllegalStateException("Não é possível alterar este processo pois existe OS em andamento utilizando o mesmo. Se necessário faça uma nova variação deste processo.");
		}
	}
	
	/**
	 * <p>Pega as possiveis transicoes que o fluxo pode passar a partir
	 * da etapa atual.</p>
	 * 
	 * <p>Este método lista o PR&Oacute;XIMO n&iacute;vel de acordo com a sequencia e,
	 * caso a atividade tenha <b>niveisRecuo</b>, tamb&eacute;m os n&iacute;veis anteriores permitidos.</p>
	 * 
	 * <p>Um exemplo: Supondo que um processo V1 tenha a seguinte sequencia do servi&ccedil;o/etapa:
	 * <b>1,3,5,7,8.</b>
	 * <ul>
	 *  <li>Se o m&eacute;todo for chamado para a etapa <b>3</b>, este m&eacute;todo devolver&aacute;
	 * a transicao encapsulando os dados do servi&ccedil;o <b>5</b>;</li>
	 *  <li>Para a etapa <b>7</b>, o sistema ir&aacute; devolver a transicao encapsulando o servi&ccedil;o <b>8</b>;</li>
	 * </ul>
	 * </p>
	 * 
	 * <p><b>Sugestão</b>: utilize o método <code>getAtividade( BigDecimal, BigDecimal, boolean )</code>
	 * para obter maiores detalhes sobre a atividade, transi&ccedil;&otilde;es, e demais propriedades.</p>
	 * 
	 * @param atividade - Atividade relacao-se com a etapa atual do processo, onde ser&aacute; preciso ter
	 * as propriedades do fluxo.
	 * @param numOS - N&uacute;mero da OS
	 * @param numItem - N&uacute;mero do item
	 * @return Cole&ccedil;&atilde;o de tranic&esacute;oe, o qual ser&atilde;o basicamente
	 * o servi&ccedil;o de destino
	 * @throws Exception als desconhecidos.
	 */
	private static Collection<Transicao> getTransicoes(Atividade atividade, BigDecimal numOS, BigDecimal numItem, NativeSql nativeSql ) throws Exception{
		
		Collection<Transicao> transicoes = new ArrayList<FluxoOSHelper.Transicao>();
		StringBuffer sql = new StringBuffer();
		ResultSet rs;

		nativeSql.cleanParameters();
		
		sql.append(" SELECT ");
		sql.append("    ICP.CODMATPRIMA,");
		sql.append("    ICP.SEQUENCIA,");
		sql.append("    ICP.SINCRFLUXO,");
		sql.append("    ICP.CODPROD,");
		sql.append("    ICP.VARIACAO");
		sql.append(" FROM ");
		sql.append("    TGFICP ICP");
		sql.append(" WHERE ");
		// Every row at the lowest sequence above the current one is returned, so several services
		// sharing that level all become transitions. Example: sequences 1, 3, 5, 5, 7 with current
		// 3 yield both services at 5. The last level yields no forward transition.
		sql.append("	ICP.SEQUENCIA = ( SELECT MIN(ICP2.SEQUENCIA)");
		sql.append("						  FROM TGFICP ICP2 ");
		sql.append("						  WHERE ");
		sql.append("							 ICP2.SEQUENCIA > ? AND");
		sql.append("							 ICP2.CODPROD = ICP.CODPROD AND");
		sql.append("							 ICP2.VARIACAO = ICP.VARIACAO AND");
		sql.append("							 ICP2.CONTROLE = ' ' AND");
		sql.append("							 ICP2.CODLOCAL = 0 ) AND");
		sql.append("    ICP.CODPROD = ? AND");
		sql.append("    ICP.VARIACAO = ? AND");
		sql.append("    ICP.CONTROLE = ' ' AND");
		sql.append("    ICP.CODLOCAL = 0");
		sql.append(" ORDER BY ICP.SEQUENCIA");
		
		nativeSql.addParameter(atividade.getSequencia());
		nativeSql.addParameter(atividade.getCodProd());
		nativeSql.addParameter(atividade.getVariacao());
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		rs = nativeSql.executeQuery(sql);
		while (rs.next()) {
			
			// Only with both an OS and an item are candidates filtered by synchronization and
			// given their executors. Otherwise each row becomes a bare transition.
			if (numOS != null && numItem != null) {
				
				Atividade atividadeDaTransicao = new Atividade();
				atividadeDaTransicao.setCodServ(rs.getBigDecimal(1)); 
				atividadeDaTransicao.setSequencia(rs.getBigDecimal(2));
				atividadeDaTransicao.setSincrFluxo("S".equals(rs.getString(3)));
				atividadeDaTransicao.setCodProd(rs.getBigDecimal(4));
				atividadeDaTransicao.setVariacao(rs.getBigDecimal(5));
				
				// A destination whose synchronized predecessors are still open in the OS is left
				// out rather than offered.
				if (!FluxoOSHelper.atividadeEstaSincronizada(numOS, numItem, atividadeDaTransicao)) {
					continue;
				} else {
					
					Transicao transicao = new Transicao(atividadeDaTransicao.getCodServ(), atividadeDaTransicao.getSequencia());
					
					// Executors are the CODUSU values of the ExecutantePorFluxoProcesso rows for
					// the destination's process, variation, service and sequence. No rows leaves
					// the list empty.
					Collection<?> executantesVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"ExecutantePorFluxoProcesso", 
						"this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?",
						new Object[]{
							atividadeDaTransicao.getCodProd(), 
							atividadeDaTransicao.getVariacao(), 
							atividadeDaTransicao.getCodServ(), 
							atividadeDaTransicao.getSequencia()}));
					
					for (Iterator<?> ite = executantesVOs.iterator(); ite.hasNext();) {
						DynamicVO executanteVO = (DynamicVO) ite.next();
						transicao.addExecutante(executanteVO.asBigDecimal("CODUSU"));
					}
					
					transicoes.add(transicao);
				}
				
			} else {
				transicoes.add(new Transicao(rs.getBigDecimal(1), rs.getBigDecimal(2)));
			}
		}
		
		// A null NIVEISRECUO counts as 0, so no backward transitions are listed.
		int niveisRecuo = (atividade.getNiveisRecuo() == null ? 0 : atividade.getNiveisRecuo().intValue());
		if (niveisRecuo > 0) {
			sql = new StringBuffer();
			nativeSql.cleanParameters();
			
			sql.append(" SELECT ");
			sql.append("    ICP.CODMATPRIMA, ");
			sql.append("    ICP.SEQUENCIA ");
			sql.append(" FROM ");
			sql.append("    TGFICP ICP ");
			sql.append(" WHERE ");
			sql.append("    ICP.SEQUENCIA < ? AND ");
			sql.append("    ICP.CODPROD = ? AND ");
			sql.append("    ICP.VARIACAO = ? AND");
			sql.append("    ICP.CONTROLE = ' ' AND");
			sql.append("    ICP.CODLOCAL = 0");
			sql.append(" ORDER BY ICP.SEQUENCIA DESC");
			
			nativeSql.addParameter(atividade.getSequencia());
			nativeSql.addParameter(atividade.getCodProd());
			nativeSql.addParameter(atividade.getVariacao());
			
			rs = nativeSql.executeQuery(sql);
			
			int qtdRecuo = 0;
			int ultimoNivel = -1;
			
			// Rows come in descending sequence, and qtdRecuo counts distinct levels, not rows.
			// Example: with niveisRecuo 2, current sequence 7 and earlier rows at 5, 5, 3, 1, both
			// services at 5 and the one at 3 are added, and the loop stops on reaching 1.
			while (rs.next()) {
				int sequencia = rs.getInt(2);
				if (ultimoNivel == -1 || ultimoNivel != sequencia) { 
					ultimoNivel=  sequencia;
					if (++qtdRecuo > niveisRecuo) {
						break;
					}
				}
				
				// Backward transitions skip the synchronization check and get no executors, even
				// when an OS is given.
				transicoes.add(new Transicao(rs.getBigDecimal(1),BigDecimalUtil.valueOf(sequencia)));
			}
			
		}
		
		return transicoes;
	}
	
	/**
	 * <p>Pega as possiveis transições que o fluxo pode passar a partir
	 * da etapa atual.</p>
	 * 
	 * <p> Este m&eacute;todo devolve apenas transi&ccedil;&otilde;es arbitr&aacute;rias, conforme constam na tabela <b>TCSTFL</b>.</p>
	 * 
	 * @param atividade - Atividade relacao-se com a etapa atual do processo, onde ser&aacute; preciso ter
	 * as propriedades do fluxo.
	 * @return Cole&ccedil;&atilde;o de tranic&esacute;oe, o qual ser&atilde;o basicamente
	 * o servi&ccedil;o de destino
	 * @throws Exception als desconhecidos.
	 */
	private static Collection<Transicao> getTransicoesArbitrarias(Atividade atividade, BigDecimal numOS, BigDecimal numItem, NativeSql nativeSql) throws Exception{
		
		Collection<Transicao> transicoes = new ArrayList<FluxoOSHelper.Transicao>();

		StringBuffer sql = new StringBuffer();
		ResultSet rs;
		
		nativeSql.cleanParameters();
		
		sql.append(" SELECT ");
		sql.append("    TFL.CODSERVDEST,");
		sql.append("    TFL.SEQUENCIADEST,");
		sql.append("    ICP.SINCRFLUXO");
		sql.append(" FROM ");
		sql.append("    TCSTFL TFL,");
		sql.append("    TGFICP ICP");
		sql.append(" WHERE");
		sql.append("    TFL.CODPROD = ? AND");
		sql.append("    TFL.VARIACAO = ? AND");
		sql.append("    TFL.CODSERVORIG = ? AND");
		sql.append("    TFL.SEQUENCIAORIG = ? AND");
		sql.append("    ICP.CODPROD = TFL.CODPROD AND ");
		sql.append("    ICP.VARIACAO = TFL.VARIACAO AND");
		sql.append("    ICP.CODMATPRIMA = TFL.CODSERVORIG AND ");
		sql.append("    ICP.SEQUENCIA = TFL.SEQUENCIAORIG AND ");
		sql.append("    ICP.CONTROLE = ' ' AND");
		sql.append("    ICP.CODLOCAL = 0");
		
		nativeSql.addParameter(atividade.getCodProd());
		nativeSql.addParameter(atividade.getVariacao());
		nativeSql.addParameter(atividade.getCodServ());
		nativeSql.addParameter(atividade.getSequencia());
		
		rs = nativeSql.executeQuery(sql);
		while (rs.next()) {
			
			// Arbitrary transitions are filtered by synchronization when an OS and item are given,
			// but they never receive executors.
			if (numOS != null && numItem != null) {
				Atividade atividadeDaTransicao = new Atividade();
				atividadeDaTransicao.setCodServ(rs.getBigDecimal(1)); 
				atividadeDaTransicao.setSequencia(rs.getBigDecimal(2));
				atividadeDaTransicao.setSincrFluxo("S".equals(rs.getString(3)));
				
				if (!FluxoOSHelper.atividadeEstaSincronizada(numOS, numItem, atividadeDaTransicao)) {
					continue;
				} else {
					transicoes.add(new Transicao(atividadeDaTransicao.getCodServ(), atividadeDaTransicao.getSequencia()));
				}
				
			} else {
				transicoes.add(new Transicao(rs.getBigDecimal(1), rs.getBigDecimal(2)));
			}
		}
		
		return transicoes;
	}
	
	/**
	 * <p>M&eacute;todo para armazenar as possiveis transi&ccedil;&otilde;es dentro
	 * do objeto <i>Atividade</i>, sem considerar uma OS.</p>
	 * 
	 * <p>Ap&oacute;s a chamada ao m&eacute;todo, pode ser obtido a lista de transi&ccedil;&otilde;es atrav&eacute;s
	 * do m&eacute;todo <code>getTransicoes()</code>.</p>
	 * 
	 * @param atividade - Atividade que ter&aacute; as atividades definidas/identificas por este m&eacute;todo.
	 * @param nativeSql - Objeto para execu&ccedil;&atilde;o de comandos no banco
	 * @throws Exception Exce&ccedil;&otilde;es desconhecidas.
	 */
	private static void resolverTransicoes(Atividade atividade, NativeSql nativeSql) throws Exception {
		
		resolverTransicoes(atividade, null, null, nativeSql);
	}
	
	/**
	 * <p>M&eacute;todo para armazenar as possiveis transi&ccedil;&otilde;es dentro
	 * do objeto <i>Atividade</i>. Quando informada a OS, a atividade n&atilde;o seleciona o pr&oacute;ximo
	 * e segue a anterior, as transi&ccedil;&otilde;es ficam restritas &agrave; que j&aacute; existe no fluxo da OS.</p>
	 * 
	 * <p>Ap&oacute;s a chamada ao m&eacute;todo, pode ser obtido a lista de transi&ccedil;&otilde;es atrav&eacute;s
	 * do m&eacute;todo <code>getTransicoes()</code>.</p>
	 * 
	 * @param atividade - Atividade que ter&aacute; as atividades definidas/identificas por este m&eacute;todo.
	 * @param numOS - N&uacute;mero da OS
	 * @param numItem - N&uacute;mero do item
	 * @param nativeSql - Objeto para execu&ccedil;&atilde;o de comandos no banco
	 * @throws Exception Exce&ccedil;&otilde;es desconhecidas.
	 */
	private static void resolverTransicoes(Atividade atividade, BigDecimal numOS,BigDecimal numItem, NativeSql nativeSql) throws Exception {
		
		// The order of these two blocks matters for type 'A', which matches both strings.
		// Next-level transitions, which carry executors when an OS is given, are added first, so
		// an arbitrary transition to the same destination does not replace them in the set. 'P'
		// uses only the sequence-based transitions and 'D' only the TCSTFL ones. tipoTransicao
		// must not be null here, since String.indexOf throws NullPointerException on a null
		// argument.
		if ("P-A".indexOf(atividade.tipoTransicao) > -1) {
			atividade.addTransicoes(getTransicoes(atividade, numOS, numItem, nativeSql));
		}
		
		if ("D-A".indexOf(atividade.tipoTransicao) > -1) {
			atividade.addTransicoes(getTransicoesArbitrarias(atividade, numOS, numItem, nativeSql));
		}
		
		// This step runs only with an OS, when the next step is not picked by hand and the
		// activity follows the previous path. The transitions shrink to one whose destination
		// already has an item in the OS under the same NUMFLUXO. When none matches, all resolved
		// transitions stay.
		if (numOS != null && !atividade.isSelecionaProx() && atividade.isSegueAnterior()) {
			Collection<Transicao> transicoes = atividade.getTransicoes();
			Transicao transAnterior = null;
			
			StringBuffer sqlTransAnterior = new StringBuffer();
			sqlTransAnterior.append(" SELECT 1 ");
			sqlTransAnterior.append(" FROM TCSITE ITE ");
			sqlTransAnterior.append(" WHERE ");
			sqlTransAnterior.append(" 	ITE.NUMOS = ? AND");
			sqlTransAnterior.append(" 	ITE.CODSERV = ? AND");
			sqlTransAnterior.append(" 	ITE.SEQFLUXO = ? AND");
			sqlTransAnterior.append(" 	ITE.NUMFLUXO = ?");
			
			// The set has no defined iteration order, so when several transitions already exist in
			// the OS flow, which one is kept is not fixed.
			for (Transicao transicao : transicoes) {
				
				nativeSql.cleanParameters();
				nativeSql.addParameter(numOS);
				nativeSql.addParameter(transicao.getCodServDest());
				nativeSql.addParameter(transicao.getCodSeqDest());
				nativeSql.addParameter(atividade.getNumFluxo());
				
				ResultSet rsTransAnt = nativeSql.executeQuery(sqlTransAnterior);
				
				boolean encontrouTrans = rsTransAnt.next();
				
				if (encontrouTrans) {
					transAnterior = transicao;
					break;
				}
			}
			
			if (transAnterior != null) {
				
				transicoes = new ArrayList<FluxoOSHelper.Transicao>();
				transicoes.add(transAnterior);
				// This replaces the HashSet with a list holding the single matching transition.
				atividade.setTransicoes(transicoes);
			}
		}
	}
	
	
	/**
	 * Summary of one flow step read from TGFICP, together with the transitions resolved for it.
	 */
	public static class Atividade {

		private BigDecimal codProd;
		private BigDecimal variacao;
		private BigDecimal sequencia;
		private BigDecimal codServ;
		private String tipoTransicao;
		private boolean sincrFluxo;
		private boolean selecionaProx;
		private boolean segueAnterior;
		private boolean podeConcluir;
		private BigDecimal niveisRecuo;
		private BigDecimal numFluxo;
		private Collection<Transicao> transicoes;
		
		public Atividade() {
			// Transitions are kept in a HashSet, and Transicao equality uses only the destination
			// service and sequence. A second transition to the same destination is therefore
			// dropped, and the first one added keeps its executor list.
			transicoes = new HashSet<FluxoOSHelper.Transicao>();
		}
		
		public void addTransicao(Transicao transicao) {
			this.transicoes.add(transicao);
		}
		
		public void addTransicoes(Collection<Transicao> transicoes) {
			this.transicoes.addAll(transicoes);
		}
		
		public BigDecimal getCodProd() {
			return codProd;
		}
		public BigDecimal getCodServ() {
			return codServ;
		}
		public BigDecimal getNiveisRecuo() {
			return niveisRecuo;
		}
		public BigDecimal getNumFluxo() {
			return numFluxo;
		}
		public BigDecimal getSequencia() {
			return sequencia;
		}
		public String getTipoTransicao() {
			return tipoTransicao;
		}
		public Collection<Transicao> getTransicoes() {
			return transicoes;
		}
		public BigDecimal getVariacao() {
			return variacao;
		}
		public boolean isPodeConcluir() {
			return podeConcluir;
		}
		public boolean isSegueAnterior() {
			return segueAnterior;
		}
		public boolean isSelecionaProx() {
			return selecionaProx;
		}
		
		public boolean isSincrFluxo() {
			return sincrFluxo;
		}
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		public void setCodServ(BigDecimal codServ) {
			this.codServ = codServ;
		}
		public void setNiveisRecuo(BigDecimal niveisRecuo) {
			this.niveisRecuo = niveisRecuo;
		}
		public void setNumFluxo(BigDecimal numFluxo) {
			this.numFluxo = numFluxo;
		}
		public void setPodeConcluir(boolean podeConcluir) {
			this.podeConcluir = podeConcluir;
		}
		public void setSegueAnterior(boolean segueAnterior) {
			this.segueAnterior = segueAnterior;
		}
		public void setSelecionaProx(boolean selecionaProx) {
			this.selecionaProx = selecionaProx;
		}
		
		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}
		
		public void setSincrFluxo(boolean sincrFluxo) {
			this.sincrFluxo = sincrFluxo;
		}
		
		public void setTipoTransicao(String tipoTransicao) {
			this.tipoTransicao = tipoTransicao;
		}
		/**
		 * Null is rejected, so getTransicoes never returns null.
		 */
		public void setTransicoes(Collection<Transicao> transicoes) {
			if (transicoes == null) {
				throw new IllegalArgumentException("A coleção de transições não pode ser nula.");
			}
			this.transicoes = transicoes;
		}
		public void setVariacao(BigDecimal variacao) {
			this.variacao = variacao;
		}
	}

}

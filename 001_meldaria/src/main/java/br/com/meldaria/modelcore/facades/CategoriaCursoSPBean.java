/*
 * Service methods for a course catalogue: enrolling students in courses, copying enrolments
 * between students, building, reordering and reparenting the category tree, moving and cloning
 * courses, counting enrolments, lessons and attendance time, and changing a student's password.
 * Each public method takes a ServiceContext, reads attributes from the XML request body, opens a
 * JapeSession and then a JDBC session, and closes both in finally in reverse order. Write failures
 * go through SPBeanUtils.throwExceptionRollingBack with the SessionContext that setSessionContext
 * stored, while the tree and course listings use MGEModelException.throwMe. Shared helpers tie the
 * methods together: getUltimaOrdemCursoAluno supplies the next SORTORDER so new enrolments land
 * after the existing ones, getCategoriasFilho gathers a category subtree, and getTreeBuilder with
 * PreencheNo produces the category tree XML.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tnu.CategoriaCursoVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.TreeBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only instance state is the container-supplied SessionContext; every database and HTTP
 * resource is opened and released inside a single service call.
 */
public class CategoriaCursoSPBean implements SessionBean {

	/**
	 * Set by setSessionContext and handed to the rollback helpers, so it must be set before any
	 * method that can fail.
	 */
	private SessionContext context;
	
	/**
	 * The lifecycle callbacks do nothing because no resource outlives a call.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * Enrols student "aluno" in every course of category "categoria" and of all its descendant
	 * categories, skipping courses they already have, and numbers the new enrolments after the
	 * student's highest SORTORDER. whereCursoContrato is concatenated straight after "CATEGORY =
	 * ?", so it has to be an SQL fragment that starts with a connector such as " AND ".
	 */
	public void incluirCursosPorCategoria(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			// The JapeSession is opened before the JDBC session, and finally closes them in the
			// opposite order.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element param = ctx.getRequestBody().getChild("param");
			
			String idAluno = param.getAttributeValue("aluno");
			String idCategoriaPai = param.getAttributeValue("categoria");
			String whereCursoContrato = param.getAttributeValue("whereCursoContrato");
			
			//construo a lista de categorias onde os cursos devem ser matriculados
			List<String> categorias = new ArrayList<>();
			// The parent goes first, so its courses are enrolled, and numbered, before those of
			// its descendants.
			categorias.add(idCategoriaPai);
			// One finder is reused for every level of the recursion. "ID <> ?" drops a category
			// that names itself as parent; such a row would otherwise be its own child and the
			// recursion would never end.
			FinderWrapper finderCategoria = new FinderWrapper("CategoriaCursoUniversidade", "PARENT = ? AND ID <> ?");
			finderCategoria.setOrderBy("SORTORDER");
			getCategoriasFilho(idCategoriaPai, categorias, dwfEntityFacade, finderCategoria);
			
			FinderWrapper finder = new FinderWrapper("CursoUniversidade", "CATEGORY = ?" + whereCursoContrato);
			finder.setOrderBy("SORTORDER");
			
			// Computed once before the loops and advanced only on inserts, so all courses added in
			// this call get consecutive numbers.
			int sortOrder = getUltimaOrdemCursoAluno(idAluno, dwfEntityFacade);
			
			//verifica se o curso já está aluno já está matriculado
			FinderWrapper finderJaExiste = new FinderWrapper("CursoAlunoUniversidade", "this.USERID = ? AND this.COURSEID = ?", new Object[] { idAluno, BigDecimal.ZERO });
			
			for (String idCategoria : categorias) {

				// Rebinding the arguments lets one finder serve every category in the list.
				finder.setFinderArguments(new Object[] { idCategoria });
				Collection<DynamicVO> cursos = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				// finderJaExiste keeps the student id at index 0, and index 1 is overwritten with
				// each course id; the BigDecimal.ZERO it was built with is just the starting
				// value.
				for (DynamicVO curso : cursos) {
					
					//verifica se o curso já está aluno já está matriculado
					finderJaExiste.getValues()[1] = curso.asBigDecimal("ID");
					Collection c = dwfEntityFacade.findByDynamicFinder(finderJaExiste);
					
					// An empty result means no enrolment exists for this student and course, so
					// one is created; otherwise the course is skipped and sortOrder stays put.
					if (c.isEmpty()) {
						DynamicVO voCursoAluno = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CursoAlunoUniversidade");
						
						voCursoAluno.setProperty("USERID", BigDecimalUtil.valueOf(idAluno));
						voCursoAluno.setProperty("COURSEID", BigDecimalUtil.valueOf(curso.asInt("ID")));
						// Post-increment stores the current value and then advances it; with a
						// previous maximum of 7, three new courses get 8, 9 and 10.
						voCursoAluno.setProperty("SORTORDER", BigDecimalUtil.valueOf(sortOrder++));
						
						dwfEntityFacade.createEntity("CursoAlunoUniversidade", (EntityVO) voCursoAluno);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one part-way through the loops, takes the rollback path with
			// the stored SessionContext.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			// jdbcWrapper is still null if the failure happened before it was obtained.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Enrols student "aluno" in the single course "curso" unless that enrolment already exists;
	 * the duplicate check uses the same two-value finder as incluirCursosPorCategoria.
	 */
	public void incluirCurso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element param = ctx.getRequestBody().getChild("param");
			
			String idAluno = param.getAttributeValue("aluno");
			String idCurso = param.getAttributeValue("curso");
			
			//verifica se o curso já está aluno já está matriculado
			FinderWrapper finderJaExiste = new FinderWrapper("CursoAlunoUniversidade", "this.USERID = ? AND this.COURSEID = ?", new Object[] { idAluno, BigDecimal.ZERO });
			// Index 1 holds the COURSEID argument. Index 0 keeps the raw student id string.
			finderJaExiste.getValues()[1] = BigDecimalUtil.valueOf(idCurso);
			
			Collection c = dwfEntityFacade.findByDynamicFinder(finderJaExiste);
			if (c.isEmpty()) {
				
				// The next SORTORDER is looked up only when an insert will actually happen.
				int sortOrder = getUltimaOrdemCursoAluno(idAluno, dwfEntityFacade);
				
				DynamicVO voCursoAluno = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CursoAlunoUniversidade");
				voCursoAluno.setProperty("USERID", BigDecimalUtil.valueOf(idAluno));
				voCursoAluno.setProperty("COURSEID", BigDecimalUtil.valueOf(idCurso));
				voCursoAluno.setProperty("SORTORDER", BigDecimalUtil.valueOf(sortOrder++));
				
				dwfEntityFacade.createEntity("CursoAlunoUniversidade", (EntityVO) voCursoAluno);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads the "params" child, not "param" as the enrolment methods do, and deletes with one
	 * criteria removal every enrolment of the student whose STATUS is not 2.
	 */
	public void removerCursosNaoAssitidos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element param = ctx.getRequestBody().getChild("params");
			
			String idAluno = param.getAttributeValue("aluno");
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("CursoAlunoUniversidade", "this.USERID = ? AND this.STATUS <> 2", new Object[] {idAluno}));
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Appends the ids of all descendants of idCategoriaPai to listCategorias in depth-first
	 * pre-order. For example, root 1 with children 2 and 3, where 2 has child 4, gives [1, 2, 4,
	 * 3]. Each call rebinds the shared finder's arguments to its own parent before it queries.
	 */
	private void getCategoriasFilho(String idCategoriaPai, List listCategorias, EntityFacade dwfEntityFacade, FinderWrapper finder) throws Exception {
		// Both placeholders receive the same id: one matches PARENT and the other excludes the
		// category itself.
		finder.setFinderArguments(new Object[] { idCategoriaPai, idCategoriaPai });
		Collection<DynamicVO> categorias = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		for (DynamicVO categoriaVO : categorias) {
			// Ids are turned into Strings so they match the String arguments used for the root.
			String idCategoria = String.valueOf(categoriaVO.asInt("ID"));
			listCategorias.add(idCategoria);
			
			getCategoriasFilho(idCategoria, listCategorias, dwfEntityFacade, finder);
		}
	}
	
	/**
	 * Returns the student's highest SORTORDER in COURSE_USER plus one. MAX has no groups here, so
	 * the query returns one row. On SQL NULL (a student with no enrolments), getInt gives 0 under
	 * the JDBC standard, so the result is 1. It uses its own DAO-built JdbcWrapper and closes it
	 * in finally.
	 */
	private int getUltimaOrdemCursoAluno(String idAluno, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbc = null;
        try {
            int sortOrder = 0;
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade");
            jdbc = dao.buildJdbcWrapper(true);

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(SORTORDER) FROM COURSE_USER WHERE USERID = :USERID");

            sql.setNamedParameter("USERID", idAluno);

            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                sortOrder = rset.getInt(1);
            }

            // For example, a student whose enrolments reach SORTORDER 7 gets 8.
            return sortOrder + 1;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
	}
	
	/**
	 * Gson target for the JSON reply of the remote copy endpoint; the fields are filled from JSON
	 * keys of the same names.
	 */
	public static class Resposta {
		public boolean erro;
		public String motivo;
	}
	
	/**
	 * Asks the remote service at serverAddres to copy the courses from one student to another and
	 * waits for its JSON verdict. The register key is the hex MD5 digest of the decimal text of
	 * the sum of the two ids.
	 */
	private void copiarAlunosBatch(String serverAddres, long alunoOrigem, long alunoDestino, boolean isB2B, String whereClause) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The ids are added as longs before formatting, so for ids 10 and 25 the digested text is
		// "35".
		md5.update(String.valueOf(alunoOrigem + alunoDestino).getBytes());
		String chave = StringUtils.toHexString(md5.digest());
		
		// isB2B is formatted as "true" or "false", and the ids as plain decimal numbers.
		URL url = new URL(String.format("%s/ead/bib/copycourses.php?sourceid=%s&targetid=%s&isB2B=%s&register=%s", serverAddres, alunoOrigem, alunoDestino, isB2B, chave));
		
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true); 
			conn.setDoOutput(true);
			conn.connect();

			int statusHttp = conn.getResponseCode();
			// A 500 status is turned into a registered error carrying the server's response
			// message. Other status codes go on to the body read.
			if (statusHttp == 500) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02542", new Exception("Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage()));
			}
			inputStream = conn.getInputStream();

			StringBuffer contentBuf = new StringBuffer();
			
			byte[] buf = new byte[1024];
			int length;
			// Reads until read stops returning bytes. ISO-8859-1 maps one byte to one char, so a
			// chunk boundary can't split a character.
			while ((length = inputStream.read(buf)) > 0) {
				contentBuf.append(new String(buf, 0, length, "ISO-8859-1"));
			}
			
			Gson gson = new Gson();
			Resposta r = gson.fromJson(contentBuf.toString(), Resposta.class);
			
			// The service can answer with success at the HTTP level and still report failure in
			// the JSON body; motivo becomes the message of the registered error.
			if (r.erro) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02543", new Exception(r.motivo));
			}
			
		} catch (IOException ioException) {
			String strUrl = url.toString();
			if (strUrl != null && strUrl.indexOf("?") > -1) {
				strUrl = strUrl.substring(0, strUrl.indexOf("?"));
			}
			
			// A connection or read failure is logged with its stack trace and rethrown as a
			// registered error whose text includes the I/O message.
			StringBuffer buf = new StringBuffer();
			buf.append("Não foi possível copiar os cursos.");
			buf.append("\nVeja o erro:");
			buf.append(ioException.getMessage());
			
			ioException.printStackTrace();
			
			throw SKError.registry(TSLevel.ERROR, "CORE_E02541", new Exception(buf.toString()));
		} finally {
			// The input stream exists only once the response code check has passed, hence the null
			// check.
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Copies the enrolments of alunoOrigem to alunoDestino. When the batch URL parameter is set,
	 * the remote service does the copy; otherwise the copy runs locally, skips courses the
	 * destination already has, and numbers new rows after the destination's highest SORTORDER.
	 */
	public void copiarCursoAluno(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element param = ctx.getRequestBody().getChild("param");
			
			String idAlunoOrigem = param.getAttributeValue("alunoOrigem");
			String idAlunoDestino = param.getAttributeValue("alunoDestino");
			String whereClause = param.getAttributeValue("whereClause");
			// Rewrites a course-id filter to work on enrolments: " AND ID IN (3,4)" becomes " AND
			// this.COURSEID IN (3,4)". The whereClause attribute must be present, because the
			// value is dereferenced here.
			whereClause = whereClause.replaceAll("ID IN", "this.COURSEID IN");
			// parseBoolean yields true only for "true" in any letter case; a missing attribute
			// gives false.
			boolean b2b = Boolean.parseBoolean(param.getAttributeValue("b2b"));
			
			String enderecoServer = (String) MGECoreParameter.getParameter("br.com.meldaria.universidade.url.batch.actions");
			if (StringUtils.getEmptyAsNull(enderecoServer) != null) {
				// Non-numeric ids make Long.valueOf throw, and the exception goes through the
				// rollback path below.
				copiarAlunosBatch(enderecoServer, Long.valueOf(idAlunoOrigem), Long.valueOf(idAlunoDestino), b2b, whereClause);
			} else {
				//se o copiar for para um cliente não deve copiar cursos de colaboradores pois o cliente não 
				//pode visualizar o mesmo.
				if(b2b){
					StringBuilder whereB2b = new  StringBuilder();
					
					whereB2b.append(" this.USERID = ? ");
					whereB2b.append(" AND CursoUniversidade->CategoriaCursoUniversidade->VISIVELB2B  = 'N' ");
					
					FinderWrapper finder = new FinderWrapper("CursoAlunoUniversidade", whereB2b.toString(), new Object[] {idAlunoOrigem});
					Collection<DynamicVO> cursosNaoVisiveis = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
					
					if(!cursosNaoVisiveis.isEmpty()){
						throw SKError.registry(TSLevel.ERROR, "CORE_E02544", new IllegalArgumentException(" Não é permtido copiar cursos de colaboradores para clientes."));
					}
				}
				
				// whereClause is appended after the USERID condition, so it must start with a
				// connector such as " AND " or be empty.
				FinderWrapper finder = new FinderWrapper("CursoAlunoUniversidade", "this.USERID = ? " + whereClause, new Object[] { idAlunoOrigem });
				finder.setOrderBy(" SORTORDER ");
				Collection<DynamicVO> cursosAlunoOrigem = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				// Numbering continues from the destination student's enrolments, not the source's.
				int sortOrder = getUltimaOrdemCursoAluno(idAlunoDestino, dwfEntityFacade);
				
				//verifica se o curso já está aluno já está matriculado
				FinderWrapper finderJaExiste = new FinderWrapper("CursoAlunoUniversidade", "this.USERID = ? AND this.COURSEID = ?", new Object[] { idAlunoDestino, BigDecimal.ZERO });
				for (DynamicVO curso : cursosAlunoOrigem) {
					//verifica se o curso já está aluno já está matriculado
					finderJaExiste.getValues()[1] = curso.asBigDecimal("COURSEID");
					Collection c = dwfEntityFacade.findByDynamicFinder(finderJaExiste);
					
					if (c.isEmpty()) {
						DynamicVO voCursoDest = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CursoAlunoUniversidade");
						// ID is set to null before creation, as copiarCursos does for its clones.
						voCursoDest.setProperty("ID", null);
						voCursoDest.setProperty("USERID", BigDecimalUtil.valueOf(idAlunoDestino));
						voCursoDest.setProperty("COURSEID", curso.asBigDecimal("COURSEID"));
						// New rows take consecutive numbers in the source's SORTORDER sequence, so
						// the relative order of the copied courses is kept.
						voCursoDest.setProperty("SORTORDER", BigDecimalUtil.valueOf(sortOrder++));
						
						dwfEntityFacade.createEntity("CursoAlunoUniversidade", (EntityVO) voCursoDest);
					}
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reorders sibling categories. Each child of "item" becomes a DefaultTreeNode built from its
	 * ID and PARENT attributes, and the document order of those children becomes SORTORDER 1, 2, 3
	 * and so on.
	 */
	public void incluirAlterarCategoriaCurso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element itemPaiElm = ctx.getRequestBody().getChild("item");
			Collection filhos = itemPaiElm.getChildren();
			Collection noArvore = new ArrayList();
			Iterator iterator = filhos.iterator();
			while(iterator.hasNext()){
				Element itemElem = (Element)iterator.next();
				DefaultTreeNode node = new DefaultTreeNode(XMLUtils.getAttributeAsBigDecimal(itemElem, "ID"), 
						                                   XMLUtils.getAttributeAsBigDecimal(itemElem, "ID"),
                                                           XMLUtils.getAttributeAsBigDecimal(itemElem, "PARENT"));
				noArvore.add(node);
			}
			
			// The helper checks that all nodes share one parent and writes the new order.
			incluirAlterarCategoriaCurso(noArvore, dwfEntityFacade);
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Builds the category tree filtered by the request parameters and returns it under an "arvore"
	 * element. Errors go through MGEModelException.throwMe, with no rollback marking.
	 */
	public void montaArvoreCategoriaCurso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String skjv = params.getAttributeValue("skjv");
			String whereCursoContrato = params.getAttributeValue("whereCursoContrato");
			// telaMatriculaClientes, together with the current user's contact code, decides
			// whether only VISIVELB2B categories are shown.
			boolean telaMatriculaClientes = XMLUtils.getAttributeAsBoolean(params, "telaMatriculaClientes");
			
			TreeBuilder builder = getTreeBuilder(skjv, telaMatriculaClientes, whereCursoContrato);
			
			DefaultTreeNode nodeRoot = builder.build();
			
			Element arvore = new Element("arvore");
			// PreencheNo writes the attributes of each node, including the root, which has no VO.
			arvore.addContent(nodeRoot.asXml(new PreencheNo()));
			
			ctx.getBodyElement().addContent(arvore);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the courses of the categories sent as children of "categorias", returning ID,
	 * CATEGORIA and NAME for each course in SORTORDER.
	 */
	public void getCursosPorCategoria(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element categorias = ctx.getRequestBody().getChild("categorias");
			
			// Builds an SQL list; children with ids 4 and 9 produce "(4,9)".
			StringBuffer sb = new StringBuffer("(");
			for (Iterator iterator = categorias.getChildren().iterator(); iterator.hasNext();) {
				Element categoria = (Element) iterator.next();
				String idCategoria = categoria.getAttributeValue("id");
				sb.append(idCategoria);
				
				if (iterator.hasNext()) {
					sb.append(",");
				} else {
					sb.append(")");
				}
			}
			
			// The contract filter is read from the last category element only.
			String whereCursoContrato = ((Element) categorias.getChildren().get(categorias.getChildren().size() - 1)).getAttributeValue("whereCursoContrato");
			
			Element result = new Element("cursos");
			// "(5)" has length 3 and passes. A single child with an empty id gives "()", length 2,
			// and the query is skipped, leaving an empty "cursos" element.
			if (sb.length() > 2) {
				// whereCursoContrato is appended right after the IN list, so it must be an SQL
				// fragment that starts with a connector.
				String where = "CATEGORY IN " + sb.toString() + whereCursoContrato;
				FinderWrapper finder = new FinderWrapper("CursoUniversidade", where);
				finder.setOrderBy("SORTORDER");
				finder.setMaxResults(-1);
				
				Collection<DynamicVO> cursosVO = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				for (DynamicVO cursoVO : cursosVO) {
					Element curso = new Element("curso");
					
					curso.setAttribute("ID", String.valueOf(cursoVO.asInt("ID")));
					curso.setAttribute("CATEGORIA", String.valueOf(cursoVO.asInt("CATEGORY")));
					curso.setAttribute("NAME", cursoVO.asString("FULLNAME"));
					
					result.addContent(curso);
				}
			}
			
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns how many enrolments (COURSE_USER) and how many lessons (AULAS) reference course
	 * "curso", so a caller can tell whether the course is in use. Both counts start at 0 and are
	 * overwritten by the COUNT rows.
	 */
	public void verificaSeTemAulasOuMatriculasNoCurso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// This method and those after it take their connection from the CursoAlunoUniversidade
			// DAO instead of the facade's shared wrapper.
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal curso = XMLUtils.getAttributeAsBigDecimal(params, "curso");
			
			// Verificando matriculas no curso.
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT COUNT(*)");
			sql.appendSql(" FROM COURSE_USER");
			sql.appendSql(" WHERE");
			sql.appendSql(" COURSEID = ?");
			// The positional "?" is bound by addParameter, unlike the named :USERID in
			// getUltimaOrdemCursoAluno.
			sql.addParameter(curso);
			int qtMatriculas = 0;
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				qtMatriculas = rs.getInt(1);
			}
			
			// Verificando Aulas no curso
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT COUNT(*)");
			sql.appendSql(" FROM AULAS");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID_CURSO = ?");
			sql.addParameter(curso);
			int qtAulas = 0;
			
			rs = sql.executeQuery();
			if (rs.next()) {
				qtAulas = rs.getInt(1);
			}
			
			Element result = new Element("resultado");
			XMLUtils.setAttibuteValue(result, "qtMatriculas", qtMatriculas);
			XMLUtils.setAttibuteValue(result, "qtAulas", qtAulas);
			
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Sums TEMPO_PERMANECIDO over all AULA_ALUNOS rows of lesson "aula" with a positive time. With
	 * no such rows, SUM is NULL and getInt returns 0, and any fractional total is cut to an int.
	 */
	public void verificaTempoPermanecidoNaAula(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal aula = XMLUtils.getAttributeAsBigDecimal(params, "aula");
			
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(TEMPO_PERMANECIDO)");
			sql.appendSql(" FROM AULA_ALUNOS");
			sql.appendSql(" WHERE TEMPO_PERMANECIDO > 0 "); //contem apenas aulas que tiveram sua permanência registrada.
			sql.appendSql(" AND ID_AULA = ?");
			sql.addParameter(aula);
			int tempoPermanecido = 0;
			
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				tempoPermanecido = rs.getInt(1);
			}
			
			Element result = new Element("resultado");
			XMLUtils.setAttibuteValue(result, "tempoPermanecido", tempoPermanecido);
			
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Looks up the INSTITUTION id whose CODPARC equals codParcB2B. If nothing matches,
	 * instituionId stays null. If several rows match, the first row the database returns is used,
	 * since the query has no ORDER BY.
	 */
	public void getInstituicaoParceiroB2B(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codParcB2B = XMLUtils.getAttributeAsBigDecimal(params, "codParcB2B");
			
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT ID");
			sql.appendSql(" FROM INSTITUTION");
			sql.appendSql(" WHERE");
			sql.appendSql(" CODPARC = ?");
			sql.addParameter(codParcB2B);
			BigDecimal instituionId = null;

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				instituionId = rs.getBigDecimal(1);
			}
			
			Element result = new Element("resultado");
			XMLUtils.setAttibuteValue(result, "instituionId", instituionId);
			
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Moves each course listed under "itens" to categoriaDestino by loading it by primary key,
	 * setting CATEGORY and writing the VO back. An exception from any item takes the rollback path
	 * for the whole call.
	 */
	public void moverCursos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal categoriaDestino = XMLUtils.getAttributeAsBigDecimal(params, "categoriaDestino");
			Element itens = (Element)params.getChild("itens");
			
			Iterator<Element> ite = itens.getChildren().iterator();
			while(ite.hasNext()){
				Element itemElem = ite.next();
				
				PersistentLocalEntity localEntity =  dwfEntityFacade.findEntityByPrimaryKey("CursoUniversidade", new Object[] { 
						XMLUtils.getAttributeAsBigDecimal(itemElem, "curso") });
				
				DynamicVO vo = (DynamicVO) localEntity.getValueObject();
				vo.setProperty("CATEGORY", categoriaDestino);
				
				// The changed value object is written back through the entity; changing the VO on
				// its own doesn't update the row.
				localEntity.setValueObject((EntityVO) vo);
			}
			
			Element result = new Element("resultado");
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Clones each course listed under "itens" into categoriaDestino together with its lessons, and
	 * leaves the originals unchanged.
	 */
	public void copiarCursos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal categoriaDestino = XMLUtils.getAttributeAsBigDecimal(params, "categoriaDestino");
			Element itens = (Element)params.getChild("itens");
			
			Iterator<Element> ite = itens.getChildren().iterator();
			while(ite.hasNext()){
				Element itemElem = ite.next();
				
				PersistentLocalEntity localEntity =  dwfEntityFacade.findEntityByPrimaryKey("CursoUniversidade", new Object[] { 
						XMLUtils.getAttributeAsBigDecimal(itemElem, "curso") });
				
				DynamicVO vo = (DynamicVO) localEntity.getValueObject();
				
				// The lessons are read from the original course before cloning, so the clones are
				// built from the source course's AulaUniversidade rows.
				Collection<DynamicVO> aulas = vo.asCollection("AulaUniversidade");
				
				DynamicVO newVo = vo.buildClone();
				newVo.setProperty("ID", null);
				newVo.setProperty("CATEGORY", categoriaDestino);
				// The course is created before its lessons, because each lesson's ID_CURSO is read
				// from newVo after this call.
				dwfEntityFacade.createEntity("CursoUniversidade", (EntityVO) newVo);
			
				for (DynamicVO aulaVo : aulas) {
					DynamicVO newAulaVo = aulaVo.buildClone();
					newAulaVo.setProperty("ID", null);
					newAulaVo.setProperty("ID_CURSO", newVo.asBigDecimal("ID"));
					dwfEntityFacade.createEntity("AulaUniversidade", (EntityVO) newAulaVo);
				}
				
			}
			
			Element result = new Element("resultado");
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Moves category selectedNode under newParent. Comparing longValue treats 5 and 5.0 as the
	 * same id, so a category can't be made its own parent, and that case raises a registered error
	 * before any load.
	 */
	public void moverParentCategoria(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal categoriaSelecionada = XMLUtils.getAttributeAsBigDecimal(params, "selectedNode");
			BigDecimal categoriaDestino = XMLUtils.getAttributeAsBigDecimal(params, "newParent");
			if(categoriaSelecionada.longValue() == categoriaDestino.longValue()){
				throw SKError.registry(TSLevel.ERROR, "CORE_E02545", new IllegalArgumentException("Não é permitido selecionar a própria categoria."));
			}
			
			PersistentLocalEntity localEntity =  dwfEntityFacade.findEntityByPrimaryKey("CategoriaCursoUniversidade", new Object[] { 
					categoriaSelecionada });
			
			DynamicVO vo = (DynamicVO) localEntity.getValueObject();
			vo.setProperty("PARENT", categoriaDestino);
			
			localEntity.setValueObject((EntityVO) vo);
			
			Element result = new Element("resultado");
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Fills each tree node's XML element with NAME, SORTORDER, ID and PARENT. A node without a VO
	 * gets the label "Categorias", ID "0" and empty SORTORDER and PARENT; "0" matches the
	 * BigDecimal.ZERO root given to TreeBuilder in getTreeBuilder.
	 */
	private static class PreencheNo implements DefaultTreeNode.NodeFiller{
		
		@Override
		public void fillElement(Element xmlElem, DefaultTreeNode node){
			
			DynamicVO vo = (DynamicVO)node.getNodeVO();
			
			if(vo != null){
				// The properties are read through toString, so every category row reaching this
				// point needs non-null NAME, SORTORDER, ID and PARENT.
				xmlElem.setAttribute("NAME", node.getNodeVO().getProperty("NAME").toString());
				xmlElem.setAttribute("SORTORDER", node.getNodeVO().getProperty("SORTORDER").toString());
				xmlElem.setAttribute("ID", node.getNodeVO().getProperty("ID").toString());
				xmlElem.setAttribute("PARENT", node.getNodeVO().getProperty("PARENT").toString());
			} else {
				xmlElem.setAttribute("NAME", "Categorias");
				xmlElem.setAttribute("SORTORDER", "");
				xmlElem.setAttribute("ID", "0");
				xmlElem.setAttribute("PARENT", "");
			}
		}

		@Override
		public String getNodeElementName() {
			// Each node of the generated tree is written as an "item" element.
			return "item";
		}
	}
	
	/**
	 * Builds the finder behind the category tree. The query starts with "this.ID > 0" so every
	 * optional filter can be added with " AND ". For example, with skjv "X", a logged contact and
	 * whereCursoContrato " AND C = 1", the result is "this.ID > 0 AND this.SKJV = ? AND
	 * this.VISIVELB2B = ? AND ( EXISTS(child category) OR EXISTS(course ... AND C = 1) )" with the
	 * parameters ["X", "S"].
	 */
	private TreeBuilder getTreeBuilder(String skjv, boolean telaMatriculaClientes, String whereCursoContrato) throws Exception{
		
		List parameters = new ArrayList<Object>();
		StringBuffer query = new StringBuffer();
		
		query.append("this.ID > 0");
		
		if(skjv != null){
			query.append(" AND this.SKJV = ?");
			parameters.add(skjv);
		}
		
		// A user with a contact code, or the client-enrolment screen, sees only categories marked
		// VISIVELB2B 'S'.
		if(AuthenticationInfo.getCurrent().getCodContato() != null || telaMatriculaClientes){
			query.append(" AND this.VISIVELB2B = ?");
			parameters.add("S");
		}
		
		if (whereCursoContrato != null) {
			//este parâmetro é usado para saber se ele deve montar a árvore de categorias centro-custo ou administrativas
			//ADMINISTRATIVA
			if (!" AND 1 = 2 ".equals(whereCursoContrato)) {
				query.append(" AND ( "); //agrupa as cláusulas abaixo
				//não mostra categorias vazias
				query.append(" EXISTS(SELECT 1 FROM COURSE_CATEGORIES CAT2 WHERE CAT2.PARENT = this.ID) ");
				query.append(" OR EXISTS(SELECT 1 FROM COURSE WHERE COURSE.CATEGORY = this.ID ").append(whereCursoContrato).append(") ");
				query.append(") ");
			}
			else { //CENTRO-CUSTO
				// In this branch the value is appended to the category query itself, not to a
				// course subquery.
				query.append(whereCursoContrato);
			}
		}
		
		FinderWrapper finder = new FinderWrapper("CategoriaCursoUniversidade", query.toString(), parameters.toArray());
		finder.setOrderBy("this.SORTORDER");
		
		// The tree is keyed by the ID and PARENT columns with BigDecimal.ZERO as the root id,
		// which is the id PreencheNo writes for the VO-less root.
		TreeBuilder builder = new TreeBuilder("ID","PARENT",BigDecimal.ZERO);
		finder.setMaxResults(-1);
		builder.setFinder(finder);
		// Rows are wrapped as CategoriaCursoVO, the same interface alterarSequenciaCategoriaCurso
		// uses.
		builder.setVoWrapperClass(CategoriaCursoVO.class);
		builder.setEtapaRoot(0);

		return builder;
	}
	
	/**
	 * Assigns SORTORDER 1..n to the nodes in iteration order, after checking that they share one
	 * parent. Nodes 7, 3, 9 under parent 2 get 1, 2 and 3. The first node fixes the expected
	 * parent. A mismatch later in the list throws after the earlier nodes were already updated,
	 * leaving the caller's rollback path to undo them.
	 */
	private void incluirAlterarCategoriaCurso(Collection nos, EntityFacade dwfEntityFacade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			int sequencia    = 1;
			BigDecimal codCategoriaPai = null;
			
			Iterator ite = nos.iterator();
			while (ite.hasNext()) {
				DefaultTreeNode noCategoria = (DefaultTreeNode) ite.next();
				if (codCategoriaPai == null) {
					codCategoriaPai = noCategoria.getParentNodeId();
				}
				
				// Parent ids are compared by intValue, so 2 and 2.0 count as the same parent.
				if (codCategoriaPai.intValue() != noCategoria.getParentNodeId().intValue()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02546", new MGEModelException("Erro interno: Nem todos os nós de Categoria de Cursos são do mesmo domínio."));
				}
				
				alterarSequenciaCategoriaCurso(noCategoria, sequencia, dwfEntityFacade);
				sequencia++;
			}
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads one category by primary key and sets its SORTORDER through the typed CategoriaCursoVO
	 * wrapper, then writes it back so the change is stored.
	 */
	private void alterarSequenciaCategoriaCurso(DefaultTreeNode noCategoria, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
		PersistentLocalEntity categoriaCurso = dwfEntityFacade.findEntityByPrimaryKey("CategoriaCursoUniversidade", new Object[] { 
				noCategoria.getNodeId() });
		
		CategoriaCursoVO vo = (CategoriaCursoVO) ((DynamicVO) categoriaCurso.getValueObject()).wrapInterface(CategoriaCursoVO.class);
		vo.setSORTORDER(BigDecimalUtil.valueOf(sequencia));
		
		categoriaCurso.setValueObject(vo);
	}
	
	/**
	 * Called by the container; the stored context is what the rollback helpers mark.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	
	private void addParameter(Map campos, Element tagRequest) throws Exception {
	}

	private void readParameter(ServiceContext ctx, EntityFacade dwfEntityFacade, String parName, String tag, String entityName, String valueField) throws Exception {
	}
	
	/**
	 * Marks the container transaction rollback-only before rethrowing, so changes made so far in
	 * the call are not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		
		MGEModelException.throwMe(e);
	}

	/**
	 * Like verificaTempoPermanecidoNaAula, but the sum runs over every lesson of student "aluno".
	 * SUM over no rows gives 0 through getInt.
	 */
	public void verificaTempoPermanecidoAlunoEmAulas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal aluno = XMLUtils.getAttributeAsBigDecimal(params, "aluno");
			
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(TEMPO_PERMANECIDO)");
			sql.appendSql(" FROM AULA_ALUNOS");
			sql.appendSql(" WHERE TEMPO_PERMANECIDO > 0 AND ");
			sql.appendSql(" ALUNO = ?");
			sql.addParameter(aluno);
			int tempoPermanecidoAulas = 0;
			
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				tempoPermanecidoAulas = rs.getInt(1);
			}
			
			Element result = new Element("resultado");
			XMLUtils.setAttibuteValue(result, "tempoPermanecidoAulas", tempoPermanecidoAulas);
			
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads student "idAluno" by primary key, sets PASSWORD to the received novaSenhaAluno value
	 * and writes the VO back. "atualizouSenha" is set only after the write completes without an
	 * exception.
	 */
	public void trocarSenha(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getDAOInstance("AlunoUniversidade").buildJdbcWrapper(true);
			jdbcWrapper.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal aluno = XMLUtils.getAttributeAsBigDecimal(params, "idAluno");
			String novaSenhaAluno = XMLUtils.getAttributeAsString(params, "novaSenhaAluno");
			
			PersistentLocalEntity localEntity =  dwfEntityFacade.findEntityByPrimaryKey("AlunoUniversidade", new Object[] { 
					aluno });
			
			DynamicVO vo = (DynamicVO) localEntity.getValueObject();
			vo.setProperty("PASSWORD", novaSenhaAluno);
			
			localEntity.setValueObject((EntityVO) vo);
			
			Element result = new Element("resultado");
			XMLUtils.setAttibuteValue(result, "atualizouSenha", "true");
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
}

/*
 * Remote EJB business interface of course and category operations. Every method takes a
 * ServiceContext and returns void, so any result reaches the caller only through that context or
 * through side effects. Each method declares MGEModelException for model errors and
 * RemoteException for transport failures, as an EJB 2.x remote interface requires.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface CategoriaCursoSP extends EJBObject {
	public void incluirCursosPorCategoria(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void incluirCurso(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void removerCursosNaoAssitidos(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void copiarCursoAluno(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void incluirAlterarCategoriaCurso(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void montaArvoreCategoriaCurso(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void getCursosPorCategoria(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	/**
	 * The verifica methods return void, so a caller must read any check outcome back from the
	 * ServiceContext, not from a return value.
	 */
	public void verificaSeTemAulasOuMatriculasNoCurso(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void verificaTempoPermanecidoNaAula(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void getInstituicaoParceiroB2B(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void moverCursos(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void copiarCursos(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void moverParentCategoria(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void verificaTempoPermanecidoAlunoEmAulas(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void trocarSenha(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}

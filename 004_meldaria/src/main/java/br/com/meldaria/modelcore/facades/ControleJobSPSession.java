package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

  /**
   * Bean Session a ser implementado
   * Home informado como parametro nos serviços personalizados (deploy descriptors)
   */
   public class ControleJobSPSession extends ControleJobSPBean implements javax.ejb.SessionBean
   {
    /**
     * This method is called by the EJB container when it activates this bean.
     *
     * @exception EJBException if something goes wrong with the EJB container
     *            in which the bean has been deployed.
     * @exception RemoteException if something goes wrong with the
     *            communication between this bean and the EJB container in which it has been deployed
     */
  public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException{
      super.ejbActivate();
  }

  /**
   * This method is called by the EJB container when it passivates this bean.
   *
   * @exception EJBException if something goes wrong with the EJB container
   *            in which the bean has been deployed.
   * @exception RemoteException if something goes wrong with the
   *            communication between this bean and the EJB container in which it has been deployed
   */
  public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException{
      super.ejbPassivate();
  }

  /**
   * Given a SessionContext, EJB reference to the session bean itself, this
   * method sets that reference as an instance variable.
   *
   * Usually, this object is used later by the instance of session bean to
   * query the Bean Container about the state of the bean.
   *
   * @param ctx A SessionContext that is used as bean's reference to the
   *            EJB container
   *
   * @exception EJBException if something goes wrong with the EJB container
   *            in which the bean has been deployed.
   * @exception RemoteException if something goes wrong with the
   *            communication between this bean and the EJB container in which it has been deployed
   */
  public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException{
      super.setSessionContext(ctx);
  }

  public void unsetSessionContext(){
  }

  /**
   * This method is called by EJB container before removing this session bean upon client's remove request.
   * This method is usually used to do cleanup such as database connections etc.
   *
   * @exception EJBException if something goes wrong with the EJB container
   *            in which the bean has been deployed.
   * @exception RemoteException if something goes wrong with the
   *            communication between this bean and the EJB container in which it has been deployed
   */
  public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException{
      super.ejbRemove();
  }

  public void ejbCreate() throws CreateException{

  }
  }

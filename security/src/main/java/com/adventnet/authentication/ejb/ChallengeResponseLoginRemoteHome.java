/*
 * Remote home interface that clients use to obtain a ChallengeResponseLoginRemote bean.
 */
package com.adventnet.authentication.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ChallengeResponseLoginRemoteHome extends EJBHome
{
	public ChallengeResponseLoginRemote create()
					throws CreateException, RemoteException;

}

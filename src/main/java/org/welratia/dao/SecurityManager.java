/*
 * Checks a user's role by looking the user up in the MasterRepository singleton and comparing the
 * role with equals.
 */
package org.welratia.dao;

import java.sql.Connection;

import org.welratia.util.Constants;

public class SecurityManager {
    
    public static boolean hasRole(Connection con,String userName,Constants.ROLE role)
    {
        return MasterRepository.getInstance().getUser(userName).getRole().equals(role);
    }
}

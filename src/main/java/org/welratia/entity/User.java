/*
 * Holds a user's name, password and role, each set once by the constructor and never changed, and
 * turns an upper-case role name with underscores into spaced words for display.
 */
package org.welratia.entity;

import org.welratia.util.Constants;

/**
 * A row of the users table.
 */
public class User {

    private String userName;
    private String password;
    private Constants.ROLE role;

    public User(String userName, String password, Constants.ROLE role) {
        this.userName = userName;
        this.password = password;
        this.role = role;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Constants.ROLE getRole() {
        return role;
    }

    /**
     * FIRST_ENTRY_OPERATOR gives "First Entry Operator"; an unknown name is returned as it is.
     */
    public static String toLongRoleText(String roleName) {
        if (roleName == null) {
            return null;
        }
        StringBuilder ret = new StringBuilder();
        // Splitting on underscores gives empty pieces for leading or doubled underscores, and
        // these are skipped, so "_ADMIN__USER" gives "Admin User". Each piece keeps its first
        // character and lower-cases the rest, and a space goes before every piece but the first.
        for (String word : roleName.split("_")) {
            if (!word.isEmpty()) {
                ret.append(ret.length() > 0 ? " " : "").append(word.charAt(0)).append(word.substring(1).toLowerCase());
            }
        }
        return ret.toString();
    }
}

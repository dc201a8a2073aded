// Stand-in (stubs/) for the SmarTeam client API, which no registry serves: the user, password and
// database a context logs in with.
package com.smarteam.client.api.embeddedscripts;

public class SmarTeamConnectionString {

    private String userName;
    private String userPassword;
    private String databaseName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String toString() {
        return "UserName=" + userName + ";UserPassword=" + userPassword + ";DatabaseName=" + databaseName;
    }
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class UserDetails implements IUserDetails {
  private final String userID;
  private final String password;
  private final String sessionID;

  public UserDetails(String userID, String password, String sessionID) {
    this.userID = userID;
    this.password = password;
    this.sessionID = sessionID;
  }

  public String getUserID() {
    return userID;
  }

  public String getPassword() {
    return password;
  }

  public String getSessionID() {
    return sessionID;
  }
}

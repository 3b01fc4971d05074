// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** The host user a connection is opened for. */
public interface IUserDetails {
  String getUserID();

  String getPassword();

  String getSessionID();
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

public class NotAuthorizedException extends Exception {
  public NotAuthorizedException(String message) {
    super(message);
  }
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

public class NotFoundException extends Exception {
  public NotFoundException(String message) {
    super(message);
  }
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

public class CouldNotCreateException extends Exception {
  private int code = 0;

  public CouldNotCreateException(String message) {
    super(message);
  }

  public CouldNotCreateException(int code) {
    super("error code " + code);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

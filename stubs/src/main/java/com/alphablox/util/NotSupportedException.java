// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

public class NotSupportedException extends Exception {
  private int code = 0;

  public NotSupportedException(String message) {
    super(message);
  }

  public NotSupportedException(int code) {
    super("error code " + code);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

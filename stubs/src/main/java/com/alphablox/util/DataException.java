// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DataException extends Exception {
  private int code = 0;
  private String trace = null;

  public DataException(String message) {
    super(message);
  }

  public DataException(int code) {
    super("error code " + code);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The trace set by setStackTrace(String), else this exception's own stack trace. */
  public String getStackTraceAsString() {
    if (trace != null) return trace;
    StringWriter sw = new StringWriter();
    printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public void setStackTrace(String trace) {
    this.trace = trace;
  }
}

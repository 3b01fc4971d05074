// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

public class NotAvailableException extends Exception {
  public NotAvailableException(String message) {
    super(message);
  }
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** A query given as text (for this adapter, a startQuery XQL document). */
public class TextualQuery implements IQuery {
  private final String queryText;

  public TextualQuery(String queryText) {
    this.queryText = queryText;
  }

  public String getQueryText() {
    return queryText;
  }

  public Object clone() {
    return new TextualQuery(queryText);
  }

  public String toString() {
    return queryText;
  }
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.util;

/** A log message of the host: send() prints it as one line on standard error. */
public class Message {
  private final int level;
  private final String category;
  private final String text;

  public Message(int level, String category, String text) {
    this.level = level;
    this.category = category;
    this.text = text;
  }

  public int getLevel() {
    return level;
  }

  public String getCategory() {
    return category;
  }

  public String getText() {
    return text;
  }

  public void send() {
    System.err.println("[" + category + "] " + text);
  }
}

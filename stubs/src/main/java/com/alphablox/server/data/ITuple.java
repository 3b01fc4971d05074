// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** One member per nested dimension of an axis. */
public interface ITuple {
  int getMemberCount();

  IMember getMember(int index);

  /** A copy of the members. */
  IMember[] getMembers();

  /** The tuple's own array; callers must not change it. */
  IMember[] getMembersNoCopy();
}

// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import com.alphablox.util.NotAvailableException;

/** The host's base of metadata classes. */
public abstract class AbstractMetaData implements IMDMetaData {
  /** The stand-in keeps no member cache, so the parent is never available from it. */
  public IMember getParentOfMemberFromCache(IMember member) throws NotAvailableException {
    throw new NotAvailableException("no cached parent of " + member.getUniqueName());
  }
}

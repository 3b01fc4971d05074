// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** Relational metadata; the adapter has none. */
public interface IRDBMetaData {
}

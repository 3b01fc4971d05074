// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.internal.data;

/** Options of a data connection. */
public interface IDBOptions {
}

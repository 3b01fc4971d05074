// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** An axis of a query. */
public interface IQueryAxis extends IAxis {
}

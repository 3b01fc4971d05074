// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** The slicer: a single tuple, one member per sliced dimension. */
public interface ISlicerAxis extends IAxis {
}

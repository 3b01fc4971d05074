// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public interface IHierarchy {
  String getName();

  String getUniqueName();

  IDimension getDimension();
}

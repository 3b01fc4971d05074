// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public interface IGeneration {
  String getName();

  String getUniqueName();

  int getGenerationNumber();

  IHierarchy getHierarchy();
}

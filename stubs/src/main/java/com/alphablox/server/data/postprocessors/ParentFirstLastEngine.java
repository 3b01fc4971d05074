// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data.postprocessors;

import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.ISchema;
import com.alphablox.util.DataException;

/** The host's parent first / last reordering; the stand-in leaves schema and data as they are. */
public class ParentFirstLastEngine {
  public static void forceParentFirstOrLastInISchemaAndData(ISchema schema, Object[] data,
      boolean parentFirst, IMDMetaData metaData) throws DataException {
  }
}

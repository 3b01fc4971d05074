// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Tuple implements ITuple {
  private final IMember[] members;

  /** Keeps a copy of the given members. */
  public Tuple(IMember[] members) {
    this.members = members == null ? new IMember[0] : (IMember[]) members.clone();
  }

  public int getMemberCount() {
    return members.length;
  }

  public IMember getMember(int index) {
    return members[index];
  }

  public IMember[] getMembers() {
    return (IMember[]) members.clone();
  }

  public IMember[] getMembersNoCopy() {
    return members;
  }

  /** The tuple of the count members starting at start. */
  public Tuple getSubTuple(int start, int count) {
    IMember[] sub = new IMember[count];
    System.arraycopy(members, start, sub, 0, count);
    return new Tuple(sub);
  }

  public boolean equals(Object o) {
    if (!(o instanceof ITuple)) return false;
    ITuple t = (ITuple) o;
    if (t.getMemberCount() != members.length) return false;
    for (int i = 0; i < members.length; i++) {
      IMember a = members[i];
      IMember b = t.getMember(i);
      if (a == null ? b != null : b == null || !a.getUniqueName().equals(b.getUniqueName()))
        return false;
    }
    return true;
  }

  public int hashCode() {
    int h = 1;
    for (int i = 0; i < members.length; i++)
      h = 31 * h + (members[i] == null ? 0 : members[i].getUniqueName().hashCode());
    return h;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < members.length; i++) {
      if (i > 0) sb.append(", ");
      sb.append(members[i] == null ? "null" : members[i].getUniqueName());
    }
    return sb.append(")").toString();
  }
}

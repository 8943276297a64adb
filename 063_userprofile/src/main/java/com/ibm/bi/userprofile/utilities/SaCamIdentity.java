package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonObject;

public class SaCamIdentity {

  JsonObject identity;

  public SaCamIdentity(JsonObject identity) {
    this.identity = identity;
  }

  /**
   * This is an exact string match on the wrapped id, so abc is looked up as CAMID("abc").
   */
  public boolean contains(String id) {
    // identity holds a "self" array of CAMID("...") strings
    if (identity != null && identity.containsKey("self")) {
      String camid = "CAMID(\"" + id + "\")";
      return identity.getArray("self").contains(camid);
    }
    return false;
  }

  /**
   * Only the presence of "self" is checked, not its contents.
   */
  public boolean isValid() {
    // identity is valid when it holds a "self" entry
    if (identity != null && identity.containsKey("self")) {
      return true;
    }
    return false;
  }

}

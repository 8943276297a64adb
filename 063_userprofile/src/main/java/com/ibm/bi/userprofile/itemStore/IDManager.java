/*
 * Strategy for creating item ids and for replacing an id that collides.
 */
package com.ibm.bi.userprofile.itemStore;

public interface IDManager {
    public String generateID(String item);

    public String resolveCollision(String id, String item);
}

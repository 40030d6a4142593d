// Stand-in for the revive mod's restore transaction: commit writes the grave's slots back,
// rollback undoes that.
package de.selrivik.better_revive.api;

public interface AddonInventoryRestoreTransaction {
    void commit();

    void rollback();
}

// Stand-in for the revive mod's capture transaction: the snapshot taken at death, then commit
// (empty the slots) or rollback (put them back).
package de.selrivik.better_revive.api;

public interface AddonInventoryTransaction {
    AddonInventorySnapshot snapshot();

    void commit();

    void rollback();
}

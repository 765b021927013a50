/*
 * Callback telling a listener that list data has been parsed, with or without the target id.
 */
package jaltetix.phone.targettype.module;

public interface ListPageDAODelegate {
    void listDataGotten(boolean isUpdated);

    void listDataGotten(String targetId, boolean isUpdated);
}

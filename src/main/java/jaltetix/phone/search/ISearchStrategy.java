/*
 * Callback that SearchBar invokes with the trimmed query each time a search runs.
 */
package jaltetix.phone.search;

public interface ISearchStrategy {
	public void doSearch(String searchWord);
}

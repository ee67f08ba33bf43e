/*
 * Source of elements that the window polls on each update and can empty.
 */
package mitaza.presentation.overview.impl;

import java.util.List;

public interface Model {
	void clear();
	List<GraphElement> getUpdatedList();
}

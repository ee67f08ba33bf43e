/*
 * Callback that receives the element clicked while zoom mode is off.
 */
package mitaza.presentation.overview.impl;

public interface DescriptionListener {
	public void showDescription(GraphElement graphElement);
}

/*
 * Callback given the time under the pointer and that row's element.
 */
package mitaza.presentation.overview.impl;

public interface HoverListener {
	void mouseHovered(long position, GraphElement element);
}

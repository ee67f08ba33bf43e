/*
 * Paints each element that overlaps the time window [beginning, end] as a coloured bar in its own
 * row. The rows have equal heights and stack up from the bottom, and time maps linearly to x
 * across the component's width. The list of shown elements is cached, and each setter that changes
 * the elements or the window clears that cache. In zoom mode, a mouse drag shades a vertical band,
 * and releasing the mouse turns the band's x span into the new window. Otherwise, clicks pass the
 * element under the pointer to the description listeners, and every move reports the time and the
 * row's element to the hover listeners.
 */
package mitaza.presentation.overview.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.event.MouseInputAdapter;

public class GraphArea extends JLabel {
	private List<GraphElement> graphElements = new ArrayList<GraphElement>();
	/**
	 * Null means stale: getShownElements rebuilds it on demand, so every change to the elements or
	 * the window must go through eraseCaches.
	 */
	private List<GraphElement> shownElements;
	private List<DescriptionListener> descriptionListeners = new ArrayList<DescriptionListener>();
	private List<HoverListener> hoverListeners = new ArrayList<HoverListener>();
	private long beginning;
	private long end;
	private boolean zoomMode;

	/**
	 * Holds the zoom drag in progress and is null when there is none; a selection is painted only
	 * while it is non-null. rectToDraw is its normalised, clipped form.
	 */
	private Rectangle currentRect = null;
	Rectangle rectToDraw = null;
	Rectangle previousRectDrawn = new Rectangle();

	private class MyListener extends MouseInputAdapter {

		void updateSize(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			// The size goes negative when the drag moves left or up; updateDrawableRect flips it
			// back.
			currentRect.setSize(x - currentRect.x, y - currentRect.y);
			updateDrawableRect(getWidth(), getHeight());
			repaint();
		}

		public void mousePressed(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (GraphArea.this.zoomMode) {
				currentRect = new Rectangle(x, y, 0, 0);
				updateDrawableRect(getWidth(), getHeight());
				repaint();
			} else {
				// Clicking empty space gives null, which sends no description, but the hover
				// listeners are still told about the click.
				GraphElement element = findElementAt(x, y);
				if (element != null) {
					for (DescriptionListener listener : descriptionListeners) {
						listener.showDescription(element);
					}
				}
				notifyHoverListeners(x, y);
			}
		}

		public void mouseDragged(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (GraphArea.this.zoomMode) {
				updateSize(e);
			} else {
				notifyHoverListeners(x, y);
			}
		}

		public void mouseReleased(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (GraphArea.this.zoomMode) {
				updateSize(e);
				// The dragged x span becomes the new time window, unless it spans no time, as after a
				// click without a drag. Clearing currentRect stops the selection from being drawn.
				// Both ends are converted before either is set, since the conversion reads the window.
				long beginning = convertScreenXToGraph(rectToDraw.x);
				long end = convertScreenXToGraph(rectToDraw.x + rectToDraw.width);
				if (end > beginning) {
					setEnd(end);
					setBeginning(beginning);
				}
				currentRect = null;
				repaint();
			} else {
				notifyHoverListeners(x, y);
			}
		}

		public void mouseMoved(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (!GraphArea.this.zoomMode) {
				notifyHoverListeners(x, y);
			}
		}
	}


	public GraphArea() {
		// Because the label is opaque, super.paintComponent fills the background before the bars
		// are drawn.
		setOpaque(true);
		setMinimumSize(new Dimension(10, 10));
		setPreferredSize(new Dimension(100, 100));
		// One adapter serves both registrations, because MouseInputAdapter handles button events
		// and motion events alike.
		MyListener listener = new MyListener();
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}

	public void setGraphElements(List<GraphElement> graphElements) {
		// The list is stored as given, and both align and painting iterate it.
		this.graphElements = graphElements;
		eraseCaches();
	}

	public void setBeginning(long beginning) {
		this.beginning = beginning;
		eraseCaches();
	}

	public void setEnd(long end) {
		this.end = end;
		eraseCaches();
	}

	public long getBeginning() {
		return beginning;
	}

	public long getEnd() {
		return end;
	}

	public void setZoomMode(boolean zoomMode) {
		this.zoomMode = zoomMode;
		repaint();
	}

	public boolean getZoomMode() {
		return zoomMode;
	}

	public void addDescriptionListener(DescriptionListener listener) {
		descriptionListeners.add(listener);
	}

	public void addHoverListener(HoverListener listener) {
		hoverListeners.add(listener);
	}

	public void align() {
		// The bounds are taken over every element, not just the shown ones.
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (GraphElement graphElement : graphElements) {
			min = Math.min(min, graphElement.getBeginning());
			max = Math.max(max, graphElement.getEnd());
		}
		// With no elements the window stays. A span under a millisecond still gets one, as the
		// window needs a width.
		if (!graphElements.isEmpty()) {
			setBeginning(min);
			setEnd(Math.max(max, min + 1));
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int i = 0;
		// The index in the shown list picks the row, with index 0 at the bottom.
		for (GraphElement graphElement : getShownElements()) {
			paintElement(g, graphElement, i++);
		}
		if (zoomMode && currentRect != null) {
			g.setColor(Color.BLACK);
			// XOR mode inverts whatever lies under the band. Only the selection's x span is used,
			// and the band fills the full height.
			g.setXORMode(Color.white);
			g.fillRect(rectToDraw.x, 0, rectToDraw.width, getHeight());
		}
	}

	private GraphElement findElementAt(int x, int y) {
		// The first shown element sits in the bottom row, as it does when painting.
		double yBottom = getHeight();
		for (GraphElement element : getShownElements()) {
			if (x >= convertGraphXToScreen(element.getBeginning()) && x <= convertGraphXToScreen(element.getEnd())
			    && y >= yBottom - getElementHeight() && y <= yBottom) {
				return element;
			}
			// Rows step upward from the bottom, matching paint order.
			yBottom -= getElementHeight();
		}
		return null;
	}

	private void notifyHoverListeners(int x, int y) {
		GraphElement element = null;
		// Guarded because get on an empty list would throw. The row is picked from y alone, so an
		// element is reported even when x lies outside its bar.
		if (getShownElements().size() > 0) {
			element = getShownElements().get(convertScreenYToGraph(y));
		}
		long position = convertScreenXToGraph(x);
		for (HoverListener listener : hoverListeners) {
			listener.mouseHovered(position, element);
		}
	}

	private void eraseCaches() {
		shownElements = null;
	}

	private List<GraphElement> getShownElements() {
		if (shownElements == null) {
			extractShownElements();
		}
		return shownElements;
	}

	private void paintElement(Graphics g, GraphElement element, int i) {
		int xLeft = getElementLeft(element);
		int xRight = getElementRight(element);
		int yTop = getElementTop(i);
		int yBottom = getElementBottom(i);
		g.setColor(element.getColor());
		// With a window of 0..300 on a 600 px wide area, an element at 100..150 fills x 200..300.
		g.fillRect(xLeft, yTop, xRight - xLeft, yBottom - yTop);
	}

	private void updateDrawableRect(int compWidth, int compHeight) {
		int x = currentRect.x;
		int y = currentRect.y;

		//Make the width and height positive, if necessary.
		int width = currentRect.width;
		int height = currentRect.height;
		// Pressing at x 50 and dragging to x 20 gives a width of -30, which becomes width 30
		// starting at x 21; a band that reaches past the left edge is cut off at 0.
		if (width < 0) {
			width = 0 - width;
			x = x - width + 1;
			if (x < 0) {
				width += x;
				x = 0;
			}
		}
		if (height < 0) {
			height = 0 - height;
			y = y - height + 1;
			if (y < 0) {
				height += y;
				y = 0;
			}
		}

		//The rectangle shouldn't extend past the drawing area.
		if ((x + width) > compWidth) {
			width = compWidth - x;
		}
		if ((y + height) > compHeight) {
			height = compHeight - y;
		}

		//Update rectToDraw after saving old value.
		if (rectToDraw != null) {
			previousRectDrawn.setBounds(
			    rectToDraw.x, rectToDraw.y,
			    rectToDraw.width, rectToDraw.height);
			rectToDraw.setBounds(x, y, width, height);
		} else {
			rectToDraw = new Rectangle(x, y, width, height);
		}
	}

	private void extractShownElements() {
		shownElements = new ArrayList<GraphElement>();
		for (GraphElement graphElement : graphElements) {
			if (isElementVisible(graphElement)) {
				shownElements.add(graphElement);
			}
		}
	}

	private boolean isElementVisible(GraphElement graphElement) {
		// Both ends are inclusive, so an element that ends exactly at the window's beginning is
		// still shown.
		return graphElement.getBeginning() <= getEnd() && graphElement.getEnd() >= getBeginning();
	}

	private int getElementLeft(GraphElement graphElement) {
		return convertGraphXToScreen(graphElement.getBeginning());
	}

	private int getElementRight(GraphElement graphElement) {
		return convertGraphXToScreen(graphElement.getEnd());
	}

	private int getElementTop(int i) {
		// With a height of 200 and 4 shown elements, each row is 50 high: row 0 spans 150..200 and
		// row 3 spans 0..50.
		return (int)(getHeight() - (i + 1) * getElementHeight());
	}

	private int getElementBottom(int i) {
		return (int)(getElementTop(i) + getElementHeight());
	}

	private double getElementHeight() {
		// This reads the cache directly, so the caller must already have built it through
		// getShownElements. Returning 1 when nothing is shown avoids dividing by zero.
		if (shownElements.size() > 0) {
			return 1. * getHeight() / shownElements.size();
		} else {
			return 1;
		}
	}

	private int convertGraphXToScreen(long graphX) {
		// This needs end to be greater than beginning; align keeps at least 1 ms, and a zoom only
		// applies when end exceeds beginning. Multiplying before dividing keeps precision in long
		// arithmetic.
		long timeLength = getEnd() - getBeginning();
		return (int)((graphX - getBeginning()) * getWidth() / timeLength);
	}

	private long convertScreenXToGraph(int screenX) {
		// This is the inverse of the mapping above, truncated by integer division: a window of
		// 1000..1300 on 600 px maps screen x 300 to 1150.
		return (getEnd() - getBeginning()) * screenX / getWidth() + getBeginning();
	}

	// Row index of the shown element at the given screen y, clamped to the valid range
	private int convertScreenYToGraph(int screenY) {
		// Screen y counts down from the top while rows count up from the bottom. With a height of
		// 200 and 4 rows, y 10 gives index 3 and y 199 gives index 0.
		int i = getShownElements().size() - 1;
		return Math.max(0, Math.min(i, i - (int)(screenY / getElementHeight())));
	}
}

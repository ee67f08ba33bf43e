/*
 * Tests the graph's mouse handling on a 600 by 100 pixel graph showing 0..600, so one pixel is one
 * millisecond. Events are dispatched directly, with no window. The graph keeps the elements list
 * it is given, and the tests fill that list after handing it over. Listeners record into reported
 * so that tests can compare what the graph reported.
 */
package mitaza.presentation.overview.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import mitaza.instrumentation.Call;

/**
 * Drives the graph's mouse jobs with events on a 600 by 100 pixel graph of the window 0..600.
 */
public class GraphAreaTest {
	private final GraphArea graph = new GraphArea();
	private final List<GraphElement> elements = new ArrayList<GraphElement>();
	private final List<Object> reported = new ArrayList<Object>();

	public GraphAreaTest() {
		graph.setSize(600, 100);
		graph.setBeginning(0);
		graph.setEnd(600);
		graph.setGraphElements(elements);
	}

	private void mouse(int id, int x, int y) {
		// The MouseEvent arguments are time 0, modifiers 0, the given x and y, and clickCount 1.
		graph.dispatchEvent(new MouseEvent(graph, id, 0, 0, x, y, 1, false));
	}

	@Test
	void zoomModeDragInEitherDirectionZoomsToTheSelectionAndAClickKeepsIt() {
		// The window takes the press and release x, 100..300, and ignores the drag point in
		// between. Dragging backwards gives the same window within 1 ms.
		graph.setZoomMode(true);
		mouse(MouseEvent.MOUSE_PRESSED, 100, 50);
		mouse(MouseEvent.MOUSE_DRAGGED, 200, 50);
		mouse(MouseEvent.MOUSE_RELEASED, 300, 50);
		assertEquals(100, graph.getBeginning());
		assertEquals(300, graph.getEnd());

		graph.setBeginning(0);
		graph.setEnd(600);
		mouse(MouseEvent.MOUSE_PRESSED, 300, 50);
		mouse(MouseEvent.MOUSE_DRAGGED, 200, 50);
		mouse(MouseEvent.MOUSE_RELEASED, 100, 50);
		assertEquals(100, graph.getBeginning(), 1);
		assertEquals(300, graph.getEnd(), 1);

		// A press and release at the same x leave the current window, 100..300, unchanged.
		mouse(MouseEvent.MOUSE_PRESSED, 200, 50);
		mouse(MouseEvent.MOUSE_RELEASED, 200, 50);
		assertEquals(100, graph.getBeginning(), 1);
		assertEquals(300, graph.getEnd(), 1);
	}

	@Test
	void alignFitsTheWindowToTheElements() {
		elements.add(new Call("Demo.late", "main", 100, 700));
		elements.add(new Call("Demo.early", "main", -20, 50));
		// The window runs from the earliest beginning to the latest end, whatever the list order.
		graph.align();
		assertEquals(-20, graph.getBeginning());
		assertEquals(700, graph.getEnd());

		elements.clear();
		elements.add(new Call("Demo.quick", "main", 40, 40));
		// A zero-length element at 40 gets an end of 41, so the window never has zero width.
		graph.align();
		assertEquals(41, graph.getEnd());
	}

	@Test
	void clickReportsThePaintedElementUnderTheCursor() {
		for (int i = 0; i < 30; i++) {
			elements.add(new Call("Demo.row" + i, "main", 0, 300));
		}
		graph.addDescriptionListener(new DescriptionListener() {
			@Override
			public void showDescription(GraphElement graphElement) {
				reported.add(graphElement);
			}
		});
		// At y=1 the top row holds the last element added, index 29. At x=500 no element is
		// painted, since all end at 300, so nothing more is reported.
		mouse(MouseEvent.MOUSE_PRESSED, 150, 1);
		assertEquals(List.of(elements.get(29)), reported);

		mouse(MouseEvent.MOUSE_PRESSED, 500, 1);
		assertEquals(1, reported.size());
	}

	@Test
	void hoverReportsTheTimeAndTheRowUnderTheCursor() {
		elements.add(new Call("Demo.bottom", "main", 0, 300));
		elements.add(new Call("Demo.top", "main", 0, 300));
		graph.addHoverListener(new HoverListener() {
			@Override
			public void mouseHovered(long position, GraphElement element) {
				reported.add(position);
				reported.add(element);
			}
		});
		// x=450 is reported as 450 ms. The top element is reported even though it ends at 300, so
		// hovering picks the row regardless of time.
		mouse(MouseEvent.MOUSE_MOVED, 450, 10);
		assertEquals(List.of(450L, elements.get(1)), reported);
	}
}

package mitaza.instrumentation;

import java.awt.Color;

import mitaza.presentation.overview.impl.GraphElement;

/**
 * One recorded method call, in System.currentTimeMillis() units.
 */
public class Call implements GraphElement {
	private final String method;
	private final String thread;
	private final long beginning;
	private final long end;

	public Call(String method, String thread, long beginning, long end) {
		this.method = method;
		this.thread = thread;
		this.beginning = beginning;
		this.end = end;
	}

	@Override
	public String getDescription() {
		return method;
	}

	@Override
	public String getLongDescription() {
		return method + " on " + thread + ": " + (end - beginning) + "ms";
	}

	@Override
	public long getBeginning() {
		return beginning;
	}

	@Override
	public long getEnd() {
		return end;
	}

	@Override
	public Color getColor() {
		// Derived from the method name, so calls of one method share a colour.
		return Color.getHSBColor((method.hashCode() & 0xff) / 256f, 0.7f, 0.9f);
	}

	@Override
	public String toString() {
		return method;
	}
}

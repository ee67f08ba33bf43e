/*
 * A timed bar: its span in time, its colour and two descriptions.
 */
package mitaza.presentation.overview.impl;

import java.awt.Color;

public interface GraphElement {
	String getDescription();
	String getLongDescription();
	long getBeginning();
	long getEnd();
	Color getColor();
}

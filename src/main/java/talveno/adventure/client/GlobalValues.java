/*
 * Shared display constants: a one-decimal, digit-grouped kilometre format and a white background.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.text.DecimalFormat;

public class GlobalValues {
	public static final DecimalFormat KM_FORMAT = new DecimalFormat("###,###,##0.0");
	public static final Color BACKGROUND_COLOUR = Color.WHITE;
	
}

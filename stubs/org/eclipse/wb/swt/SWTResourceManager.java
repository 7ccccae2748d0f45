package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the colour and font helper that the WindowBuilder designer generates code
 * against; no package registry serves it. It holds only the three members the program calls and
 * keeps every colour and font it creates, so one value is made once and shared.
 */
public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static final Map<String, Font> fonts = new HashMap<String, Font>();

	/** A system colour (SWT.COLOR_*), owned by the display. */
	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getCurrent(), rgb));
	}

	public static Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), new FontData(name, height, style)));
	}
}

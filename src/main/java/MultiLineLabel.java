import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Label of the live panel's status line: shows its text line by line ("\n" breaks a line),
 * aligned left (0), centred (1) or right (2).
 */
public class MultiLineLabel extends Canvas {
	/**
	 * Generated UID
	 */
	private static final long serialVersionUID = 1L;
	private String[] lines;
	private int alignment = 0;
	private int lineHeight = 0;
	private int lineAscent = 0;
	private int maxWidth = 0;

	public MultiLineLabel(String label) {
		setLabel(label);
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
		repaint();
	}

	public void setLabel(String label) {
		lines = label.split("\n");
		measure();
		if (isDisplayable()) revalidate();
		repaint();
	}

	// the lines' sizes, known once the label has a font (from its container)
	private void measure() {
		Font font = getFont();
		if (font == null) return;
		FontMetrics fm = getFontMetrics(font);
		lineHeight = fm.getHeight();
		lineAscent = fm.getAscent();
		maxWidth = 0;
		for (int i = 0; i < lines.length; i++)
			maxWidth = Math.max(maxWidth, fm.stringWidth(lines[i]));
	}

	public Dimension getPreferredSize() {
		measure();
		return new Dimension(maxWidth + 10, lines.length * lineHeight + 4);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void paint(Graphics g) {
		measure();
		int y = lineAscent + (getHeight() - lines.length * lineHeight) / 2;
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < lines.length; i++) {
			int x = 5;
			if (alignment == 1) x = (getWidth() - fm.stringWidth(lines[i])) / 2;
			if (alignment == 2) x = getWidth() - 5 - fm.stringWidth(lines[i]);
			g.drawString(lines[i], x, y);
			y += lineHeight;
		}
	}
}

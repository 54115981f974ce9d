import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class PCOdotCameraClosure implements ComponentListener {
	final PCOdotCamera_.CustomWindow window;

	PCOdotCameraClosure(PCOdotCamera_.CustomWindow window) {
		this.window = window;
	}

	public void componentMoved(ComponentEvent e) {
		window.repaint();
	}

	public void componentShown(ComponentEvent e) {
		window.repaint();
	}

	public void componentHidden(ComponentEvent e) {
		window.repaint();
	}

	public void componentResized(ComponentEvent e) {
		// lay the canvas out anew at the image's size, so that the border is not taken again from a shrunk canvas
		Rectangle src = window.cp.cc.getSrcRect();
		double mag = window.cp.cc.getMagnification();
		// The cast truncates, so a 101-pixel-wide source at magnification 1.5 gives width 151.
		window.cp.cc.setSize((int) (src.width * mag), (int) (src.height * mag));
		window.doLayout();
		// shrink the canvas by a 5 pixel border on each side
		Dimension dim = window.cp.cc.getSize();
		// Moving by 5 after doLayout keeps the shrunk canvas centred where the layout placed it;
		// for example, 200x100 becomes 190x90.
		int x = window.cp.cc.getX() + 5;
		int y = window.cp.cc.getY() + 5;
		dim.setSize(dim.width - 10, dim.height - 10);
		window.cp.cc.setSize(dim);
		window.cp.cc.setLocation(x, y);
		window.repaint();
	}
}

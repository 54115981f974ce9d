import ij.ImagePlus;
import ij.Macro;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Starts PCOdotCamera_ the way ImageJ does, presses its buttons, fills its dialogs and ends it. */
public class PluginRun {
	static Thread thread;

	static PCOdotCamera_ start() throws InterruptedException {
		thread = new Thread(() -> new PCOdotCamera_().run(""), "Run$_PCOdotCamera");
		thread.start();
		waitUntil(() -> PCOdotCamera_.pco_globalhandle != null || !thread.isAlive());
		return PCOdotCamera_.pco_globalhandle;
	}

	/** the values of the next dialogs on the camera thread (see ij.Macro) */
	static void options(String options) {
		Macro.setOptions(thread, options);
	}

	static Button button(Container c, String label) {
		for (Component child : c.getComponents()) {
			if (child instanceof Button && ((Button) child).getLabel().equals(label)) return (Button) child;
			if (child instanceof Container) {
				Button b = button((Container) child, label);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** clicks the button and waits until the camera loop has done its job and shows live frames again */
	static void press(PCOdotCamera_ camera, String label) throws InterruptedException {
		click(camera, label);
		nextFrame(camera);
		nextFrame(camera);
	}

	static void click(PCOdotCamera_ camera, String label) {
		Button b = button(camera.custwin, label);
		for (ActionListener l : b.getActionListeners())
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
	}

	static void nextFrame(PCOdotCamera_ camera) throws InterruptedException {
		Object before = pixels(camera.livepanel.imp);
		waitUntil(() -> !pixelsEqual(before, pixels(camera.livepanel.imp)));
	}

	static Object pixels(ImagePlus imp) {
		Object p = imp.getProcessor().getPixels();
		if (p instanceof byte[]) return ((byte[]) p).clone();
		if (p instanceof short[]) return ((short[]) p).clone();
		return ((int[]) p).clone();
	}

	static boolean pixelsEqual(Object a, Object b) {
		return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
	}

	static double mean(ImagePlus imp) {
		return imp.getProcessor().getStatistics().mean;
	}

	static void exit(PCOdotCamera_ camera) throws InterruptedException {
		Macro.setOptions(thread, null);
		click(camera, "Exit pco.camera");
		thread.join(20000);
		assertFalse(thread.isAlive());
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}

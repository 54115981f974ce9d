import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Starts PCOdotCamera_ the way ImageJ does, presses its buttons, fills its dialogs and ends it. */
public class PluginRun {
	static Thread thread;

	/** starts the plug-in with the camera's and the plug-in's default settings, and no saved images */
	static PCOdotCamera_ start() throws Exception {
		// Exit a camera left running so that only one camera loop runs.
		if (PCOdotCamera_.pco_globalhandle != null) {  // left by a failed test
			click(PCOdotCamera_.pco_globalhandle, "Exit pco.camera");
			thread.join(20000);
			PCOdotCamera_.pco_globalhandle = null;
		}
		// ijPrefs is private. Dropping its ".pco." keys makes the plug-in start with its defaults.
		Field field = Prefs.class.getDeclaredField("ijPrefs");
		field.setAccessible(true);
		((Properties) field.get(null)).keySet().removeIf(key -> key.toString().startsWith(".pco."));
		// Where the backslash is no path separator, a saved name such as
		// "Acquired\Default\ACQ00000.TIF" is a single file in this folder, so this clears it.
		for (File f : new File(System.getProperty("user.dir")).listFiles())
			if (f.getName().endsWith(".TIF")) f.delete();
		return restart();
	}

	/** starts the plug-in with the settings that the last Exit saved */
	static PCOdotCamera_ restart() throws InterruptedException {
		// Macro.getOptions hands options only to threads whose name starts with "Run$_".
		thread = new Thread(() -> new PCOdotCamera_().run(""), "Run$_PCOdotCamera");
		thread.start();
		// Also stops when the thread dies, so a failed start returns null without waiting 20 s.
		waitUntil(() -> PCOdotCamera_.pco_globalhandle != null || !thread.isAlive());
		return PCOdotCamera_.pco_globalhandle;
	}

	/** the values of the next dialogs on the camera thread (see ij.Macro) */
	static void options(String options) {
		Macro.setOptions(thread, options);
	}

	static ImagePlus newestImage() {
		int[] ids = WindowManager.getIDList();
		// The live panel is always open, so the list has an entry, and the last id is the newest
		// image.
		return WindowManager.getImage(ids[ids.length - 1]);
	}

	/** an image that the plug-in saved in the working folder under its Windows-style name */
	static File savedFile(String name) {
		return new File(System.getProperty("user.dir"), "Acquired\\Default\\" + name + ".TIF");
	}

	static boolean saved(String name) {
		return savedFile(name).exists();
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
		waitUntil(() -> command(camera) == ' ');  // a stamped live frame changes twice: frames alone can run ahead
		nextFrame(camera);
		nextFrame(camera);
	}

	/** the command that a button hands to the camera loop, ' ' once the loop has taken it */
	static char command(PCOdotCamera_ camera) {
		try {
			// switchChar is private, so it is read by reflection.
			Field f = PCOdotCamera_.class.getDeclaredField("switchChar");
			f.setAccessible(true);
			return f.getChar(camera);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void click(PCOdotCamera_ camera, String label) {
		fire(button(camera.custwin, label));
	}

	static void fire(Button b) {
		// Calls the listeners directly on this thread, not through the event queue.
		for (ActionListener l : b.getActionListeners())
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	/** waits for the next live frame and returns its pixels, once the camera has written all of them
	 *  (a new, still empty live processor is no frame: the scene's bottom right corner is never 0) */
	static Object nextFrame(PCOdotCamera_ camera) throws InterruptedException {
		Object before = frame(camera);
		waitUntil(() -> {
			Object p = pixels(camera);
			return !pixelsEqual(before, p) && Array.getInt(p, Array.getLength(p) - 1) != 0;
		});
		return frame(camera);
	}

	static Object frame(PCOdotCamera_ camera) throws InterruptedException {
		// Returns only when two reads 1 ms apart match, that is, once the loop has stopped
		// writing.
		Object a = pixels(camera), b;
		while (true) {
			Thread.sleep(1);
			b = pixels(camera);
			if (pixelsEqual(a, b)) return b;
			a = b;
		}
	}

	/** Image > Type on the live image; returns once the camera loop acquires in that type */
	static void imageType(PCOdotCamera_ camera, String type, Class<?> pixels) throws InterruptedException {
		IJ.run(camera.livepanel.imp, type, "");
		waitUntil(() -> pixels.isInstance(camera.livepanel.ip.getPixels()));
		nextFrame(camera);
	}

	static double liveMean(PCOdotCamera_ camera) throws InterruptedException {
		byte[] p = (byte[]) nextFrame(camera);
		double sum = 0;
		for (byte b : p) sum += b & 0xff;
		return sum / p.length;
	}

	/** the live pixels, read from the processor that the camera loop fills (ImagePlus.getProcessor() would reset
	 *  its ROI while the loop draws a time stamp) */
	static Object pixels(PCOdotCamera_ camera) {
		Object p = camera.livepanel.ip.getPixels();
		// Copies, so that later comparisons see a snapshot. Anything but byte and short pixels is
		// taken as RGB int[].
		if (p instanceof byte[]) return ((byte[]) p).clone();
		if (p instanceof short[]) return ((short[]) p).clone();
		return ((int[]) p).clone();
	}

	static boolean pixelsEqual(Object a, Object b) {
		// Wrapping lets deepEquals compare primitive arrays of any type by content.
		return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
	}

	static double mean(ImagePlus imp) {
		return imp.getProcessor().getStatistics().mean;
	}

	static void exit(PCOdotCamera_ camera) throws InterruptedException {
		// Clears leftover options, so dialogs opened during exit do not read them.
		Macro.setOptions(thread, null);
		click(camera, "Exit pco.camera");
		thread.join(20000);
		assertFalse(thread.isAlive());
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Every wait fails the test after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}

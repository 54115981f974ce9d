/*
 * Tests the live panel's setup dialogs, ROI selection, single captures, recordings, time stamps,
 * saving, restart and window resizing. It presses the panel's buttons through PluginRun and
 * answers each dialog with macro options set beforehand. A selection is made by setting an ROI on
 * the live image and sending a mouse release to its canvas from a separate thread, because the
 * release opens a modal confirmation. Saved files are checked by name in the working folder, and
 * each test ends by exiting the plug-in.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.function.Consumer;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** LiveView Setup, Capture Setup, ROI, Single Capture, recording, time stamps, saving, Exit and restart, window resize */
public class SetupTest {

	/** a rectangle selection (or a single click, for null) on the live image, the confirmation answered OK */
	static void select(PCOdotCamera_ camera, Rectangle r) throws InterruptedException {
		select(camera, r, true);
	}

	/** the same, the confirmation answered OK by its options or Cancel in its dialog */
	static void select(PCOdotCamera_ camera, Rectangle r, boolean confirm) throws InterruptedException {
		ImageCanvas cc = camera.custwin.getCanvas();
		// With no ROI, the release counts as a single click, which brings the capture back to the
		// full frame.
		if (r == null) camera.livepanel.imp.deleteRoi();
		else camera.livepanel.imp.setRoi(r);
		// The release runs on its own thread because the confirmation it opens is modal and blocks
		// its caller. The thread's name starts with Run$_ because ImageJ's Macro hands options
		// only to threads named that way.
		Thread t = new Thread(() -> {
			// Macro.setOptions(String) applies to the calling thread, so it is set here, where the
			// confirmation dialog reads it.
			if (confirm) Macro.setOptions("ok");
			cc.mouseReleased(new MouseEvent(cc, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 10, 10, 1, false));
		}, "Run$_mouse");
		t.start();
		if (!confirm) {  // Cancel, once the dialog waits for it (a dialog closed while it opens waits for ever)
			// A frame in WaitDispatchSupport.enter on the thread's stack shows that the modal
			// dialog's event loop is waiting, and only then is Cancel pressed.
			PluginRun.waitUntil(() -> Arrays.toString(t.getStackTrace()).contains("WaitDispatchSupport.enter"));
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().equals("Confirmation!"))
					PluginRun.fire(PluginRun.button(w, "Cancel"));
		}
		// The join has a limit, so a dialog left open fails the assertion below instead of hanging
		// the test.
		t.join(10000);
		assertFalse(t.isAlive());
	}

	@Test(timeout = 60000)
	public void liveViewSetupSetsExposureAndLocksItForCapture() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		// The mean at the starting exposure, for comparing against exposure 25.
		double before = PluginRun.liveMean(camera);
		PluginRun.options("exposure=25 lock");
		PluginRun.press(camera, "LiveView Setup");
		double live = PluginRun.liveMean(camera);
		assertTrue(live > 1.8 * before);
		PluginRun.press(camera, "Single Capture");
		// With lock, Single Capture uses the live exposure, so the captured mean matches the live
		// mean within 5 %.
		assertEquals(live, PluginRun.mean(PluginRun.newestImage()), live * 0.05);
		PluginRun.exit(camera);
	}

	@Test(timeout = 60000)
	public void captureSetupBinsAndRejectsInvalidCoolingAndSegment() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.options("horizontal=2 vertical=2 camera=2:2:0:0 current=[Third Segment] cooling=35 view");
		PluginRun.press(camera, "Capture Setup");
		// Binning 2 x 2 halves the 640 x 480 frame to 320 x 240 on the live image.
		assertEquals(320, camera.livepanel.imp.getWidth());
		assertEquals(240, camera.livepanel.imp.getHeight());
		// The cooling=35 and Third Segment requests are checked only through these values: element
		// 13 at -12, element 1 above 0 and element 7 at 0.
		int[] camram = camera.QryCamRam();
		assertEquals(-12, camram[13]);
		assertTrue("frames go to the first segment", camram[1] > 0);
		assertEquals(0, camram[7]);

		// a ROI drawn on the binned live image stays the same area at the next Capture Setup
		select(camera, new Rectangle(40, 20, 100, 80));
		// Only binning and view are given, so the dialog's other fields keep their defaults; the
		// 100 x 80 selection on the binned image must give a 100 x 80 capture.
		PluginRun.options("horizontal=2 vertical=2 view");
		PluginRun.press(camera, "Capture Setup");
		PluginRun.press(camera, "Single Capture");
		assertEquals(100, PluginRun.newestImage().getWidth());
		assertEquals(80, PluginRun.newestImage().getHeight());
		PluginRun.exit(camera);
	}

	@Test(timeout = 60000)
	public void roiSelectionSetsCaptureSizeAndClickResetsIt() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		select(camera, new Rectangle(100, 50, 203, 120));
		PluginRun.press(camera, "Single Capture");
		ImagePlus acquired = PluginRun.newestImage();
		// A selection 203 wide comes back as a capture 200 wide, while its height of 120 is kept.
		assertEquals(200, acquired.getWidth());
		assertEquals(120, acquired.getHeight());
		select(camera, null);
		PluginRun.press(camera, "Single Capture");
		assertEquals(640, PluginRun.newestImage().getWidth());
		// Cancelling the confirmation leaves the full frame, and the next Capture Setup, given
		// only view, must not bring in the selection.
		select(camera, new Rectangle(100, 50, 203, 120), false);
		PluginRun.options("view");
		PluginRun.press(camera, "Capture Setup");
		PluginRun.press(camera, "Single Capture");
		assertEquals("a cancelled ROI is not applied", 640, PluginRun.newestImage().getWidth());
		PluginRun.exit(camera);
	}

	@Test(timeout = 60000)
	public void singleCaptureIsSavedOnlyWithAutoSave() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.press(camera, "Single Capture");
		ImagePlus acquired = PluginRun.newestImage();
		// With default settings the capture is saved as ACQ00000 and titled with that path
		// relative to the working folder; the file read back must hold the same pixels.
		assertEquals("Acquired\\Default\\ACQ00000.TIF", acquired.getTitle());
		ImagePlus read = IJ.openImage(PluginRun.savedFile("ACQ00000").getPath());
		assertArrayEquals((byte[]) acquired.getProcessor().getPixels(), (byte[]) read.getProcessor().getPixels());

		// Without the auto keyword the Auto Save checkbox reads as off, so the next capture writes
		// no ACQ00001.
		PluginRun.options("folder=Default file=ACQ serial=1");
		PluginRun.press(camera, "ImageSaving Option");
		PluginRun.press(camera, "Single Capture");
		assertFalse(PluginRun.saved("ACQ00001"));

		// A folder that does not exist makes the save fail, and the image then keeps the plain
		// title Acquired.
		PluginRun.options("folder=Default use absolute=/nonexistent/ file=ACQ serial=1 auto");
		PluginRun.press(camera, "ImageSaving Option");
		PluginRun.press(camera, "Single Capture");
		assertEquals("an image that could not be saved is not named as saved", "Acquired", PluginRun.newestImage().getTitle());
		PluginRun.exit(camera);
	}

	@Test(timeout = 60000)
	public void imageSavingOptionNamesTheNextFile() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		// Serial 7 makes the next file SAV00007.
		PluginRun.options("folder=Default file=SAV serial=7 auto");
		PluginRun.press(camera, "ImageSaving Option");
		PluginRun.press(camera, "Single Capture");
		assertTrue(PluginRun.saved("SAV00007"));

		// "View single snap image" off: the dialog has no Auto Save checkbox, and saving stays on
		PluginRun.options("trigger=[Auto Trigger]");
		PluginRun.press(camera, "Capture Setup");
		// There is no auto keyword here, yet NOV00003 is written, because the dialog has no
		// checkbox to turn saving off.
		PluginRun.options("folder=Default file=NOV serial=3");
		PluginRun.press(camera, "ImageSaving Option");
		PluginRun.press(camera, "Single Capture");
		assertTrue(PluginRun.saved("NOV00003"));
		PluginRun.exit(camera);
	}

	/** the recording's window with its Break button, which replaces the plain window that show() opens first */
	static ImageWindow recordingWindow() throws InterruptedException {
		// A one-element array lets the condition hand out the window it found.
		ImageWindow[] window = new ImageWindow[1];
		PluginRun.waitUntil(() -> {
			ImagePlus imp = PluginRun.newestImage();
			window[0] = imp.getWindow();
			return imp.getTitle().startsWith("Recording:") && window[0] instanceof PCOdotCamera_.TimeLapseWindow;
		});
		return window[0];
	}

	static void recordingControl(PCOdotCamera_ camera, int number, int interval, String prefix) throws InterruptedException {
		// Serial 0 makes the first file the prefix followed by 00000.
		PluginRun.options("number=" + number + " interval(>exposure+150=" + interval + " file=" + prefix + " serial=0");
		PluginRun.press(camera, "Recording Control");
	}

	/** starts a long recording and ends it the given way once it has saved two frames */
	static void endRecordingEarly(PCOdotCamera_ camera, String prefix, Consumer<ImageWindow> end) throws InterruptedException {
		// Fifty frames 100 ms apart leave time to end the recording early.
		recordingControl(camera, 50, 100, prefix);
		// click rather than press: press waits for the loop to take the command and show live
		// frames again, while here control must return while the recording runs.
		PluginRun.click(camera, "Record Sequence");
		ImageWindow window = recordingWindow();
		// The second file, prefix00001, shows that the recording is under way before it is ended.
		PluginRun.waitUntil(() -> PluginRun.saved(prefix + "00001"));
		end.accept(window);
		// Two live frames show the panel is back in live view before the check that the tenth file
		// was never written.
		PluginRun.nextFrame(camera);
		PluginRun.nextFrame(camera);
		assertFalse(PluginRun.saved(prefix + "00010"));
	}

	@Test(timeout = 90000)
	public void recordSequenceSavesFramesUntilBreakOrClose() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		recordingControl(camera, 2, 100, "RA");
		PluginRun.press(camera, "Record Sequence");
		// With number=2 the last file is RA00002, and no RA00003 follows.
		assertTrue(PluginRun.saved("RA00002"));
		assertFalse(PluginRun.saved("RA00003"));

		// One recording is ended by its Break button and the next by closing its window; RD then
		// checks that a new recording still runs after the closed window.
		endRecordingEarly(camera, "RB", window -> PluginRun.fire(PluginRun.button(window, "Break")));
		endRecordingEarly(camera, "RC", window -> window.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		recordingControl(camera, 2, 100, "RD");
		PluginRun.press(camera, "Record Sequence");
		assertTrue("a recording after a closed recording window", PluginRun.saved("RD00002"));

		recordingControl(camera, 5, 0, "RE");  // a save can take under 1 ms, so only 0 is always too short
		PluginRun.press(camera, "Record Sequence");
		assertTrue(PluginRun.saved("RE00000"));
		assertFalse("an interval too short ends the recording", PluginRun.saved("RE00001"));

		// A folder that does not exist ends the recording at its first failed save, and the
		// window's title keeps only the prefix.
		PluginRun.options("number=2 interval(>exposure+150=100 use absolute=/nonexistent/ file=RF serial=0");
		PluginRun.press(camera, "Recording Control");
		PluginRun.press(camera, "Record Sequence");
		assertEquals("a frame that could not be saved ends the recording", "Recording: RF", PluginRun.newestImage().getTitle());
		PluginRun.exit(camera);
	}

	/** the number of pixels where stampTime draws (x 20, baseline 40) at the stamp's value, 255 on an 8-bit image,
	 *  which the default scene stays far below there */
	static int stampPixels(ImagePlus imp) {
		int n = 0;
		for (int y = 16; y < 42; y++)
			for (int x = 20; x < 200; x++)
				n += imp.getProcessor().get(x, y) == 255 ? 1 : 0;
		return n;
	}

	@Test(timeout = 60000)
	public void timeStampIsDrawnIntoImagesWhenOn() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		// apply turns stamping on, and StopWatch Timer draws over 50 pixels at 255 in the stamp's
		// area.
		PluginRun.options("apply choice=[StopWatch Timer]");
		PluginRun.press(camera, "TimeStamp Control");
		PluginRun.press(camera, "Single Capture");
		assertTrue(stampPixels(PluginRun.newestImage()) > 50);
		// Leaving out the apply keyword turns stamping off, so not one stamp pixel remains.
		PluginRun.options("choice=[Calendar Time]");
		PluginRun.press(camera, "TimeStamp Control");
		PluginRun.press(camera, "Single Capture");
		assertEquals(0, stampPixels(PluginRun.newestImage()));
		PluginRun.exit(camera);
	}

	@Test(timeout = 60000)
	public void exposureRoiAndImageTypeComeBackAfterRestart() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		// Exposure 5, the selection and the 16-bit type are all set before Exit, which saves them.
		PluginRun.options("exposure=5 view");
		PluginRun.press(camera, "Capture Setup");
		select(camera, new Rectangle(8, 4, 90, 50));
		PluginRun.imageType(camera, "16-bit", short[].class);
		PluginRun.press(camera, "Single Capture");
		double mean = PluginRun.mean(PluginRun.newestImage());
		PluginRun.exit(camera);

		camera = PluginRun.restart();
		assertEquals(ImagePlus.GRAY16, camera.livepanel.imp.getType());
		PluginRun.press(camera, "Single Capture");
		ImagePlus acquired = PluginRun.newestImage();
		// The selection 90 wide comes back 88 wide after restart with its height of 50, and the
		// mean within 2 % shows that exposure 5 came back too.
		assertEquals(88, acquired.getWidth());
		assertEquals(50, acquired.getHeight());
		assertEquals(mean, PluginRun.mean(acquired), mean * 0.02);
		PluginRun.exit(camera);
	}

	@Test(timeout = 60000)
	public void resizedWindowKeepsTheCanvasBorder() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.nextFrame(camera);
		ImageWindow window = camera.custwin;
		Rectangle[] canvas = new Rectangle[2];
		EventQueue.invokeAndWait(() -> {  // on the event thread, so that the display's own resizes come before or after
			// The first resize sets the canvas bounds, and three more must leave them alone so the
			// border is not subtracted again.
			window.dispatchEvent(new ComponentEvent(window, ComponentEvent.COMPONENT_RESIZED));
			canvas[0] = window.getCanvas().getBounds();
			for (int i = 0; i < 3; i++) window.dispatchEvent(new ComponentEvent(window, ComponentEvent.COMPONENT_RESIZED));
			canvas[1] = window.getCanvas().getBounds();
		});
		assertEquals("the border is taken once", canvas[0], canvas[1]);
		assertEquals(630, canvas[1].width);  // the 640 x 480 image less the border
		assertEquals(470, canvas[1].height);
		PluginRun.exit(camera);
	}
}

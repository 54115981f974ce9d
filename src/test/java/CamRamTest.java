/*
 * Checks Read CamRam against frames read straight from camera memory. A capture macro fills the
 * second segment, and three frames two apart are loaded with LoadCamRam. The dialog that opens by
 * itself after the macro is answered so that it loads the same range. Two more presses then use a
 * last frame that the skip passes over and a last frame beyond the segment.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

import static org.junit.Assert.*;

public class CamRamTest {

	@Test(timeout = 60000)
	public void readCamRamLoadsTheChosenFramesOfASegment() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.options("camera=2:2:0:0 current=[Second Segment] view");
		PluginRun.press(camera, "Capture Setup");
		for (int i = 0; i < 6; i++) PluginRun.nextFrame(camera);
		// a macro's capture stops live view; about 2.5 s later the camera loop opens Read CamRam by itself
		IJ.runMacro("call('PCOdotCamera_.PCO_macrocall', 'acquire');");
		// Element 4 of QryCamRam is used as the newest frame number; at least five keeps the first
		// frame, count - 4, at 1 or above.
		int count = camera.QryCamRam()[4];
		assertTrue(count >= 5);
		short[][] recorded = new short[3][640 * 480];
		for (int i = 0; i < 3; i++) assertEquals(0, camera.LoadCamRam(2, count - 4 + 2 * i, recorded[i]));
		// With count 10 and frames=1 (one frame skipped between loads), frames 6, 8 and 10 are
		// loaded, matching the three read above.
		PluginRun.options("memory=[Second Segment] first=" + (count - 4) + " last=" + count + " frames=1");
		PluginRun.waitUntil(() -> PluginRun.newestImage().getStackSize() == 3);
		ImagePlus stack = PluginRun.newestImage();
		assertEquals(ImagePlus.GRAY16, stack.getType());
		for (int i = 0; i < 3; i++) assertArrayEquals(recorded[i], (short[]) stack.getStack().getPixels(i + 1));
		PluginRun.nextFrame(camera);

		PluginRun.options("memory=[Second Segment] first=" + (count - 4) + " last=" + (count - 1) + " frames=1");
		PluginRun.press(camera, "Read CamRam");
		stack = PluginRun.newestImage();
		assertEquals("a last frame that the skip passes over", 2, stack.getStackSize());
		assertArrayEquals(recorded[1], (short[]) stack.getStack().getPixels(2));

		int images = WindowManager.getImageCount();
		PluginRun.options("memory=[Second Segment] first=1 last=100 frames=0");
		PluginRun.press(camera, "Read CamRam");
		assertEquals("a last frame beyond the segment loads nothing", images, WindowManager.getImageCount());
		PluginRun.exit(camera);
	}
}

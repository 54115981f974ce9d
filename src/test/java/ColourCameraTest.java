/*
 * Checks that white balance evens out a red cast in RGB captures. A first capture must have a red
 * mean over 1.3 times its blue mean. After the whitebalance macro command, red and green must lie
 * within 3 % of blue.
 */
import ij.IJ;
import ij.ImagePlus;

import org.junit.Test;

import static org.junit.Assert.*;

/** run with the stand-in's colour sensor (PCO_CAMERA_COLOR=1, see pom.xml) */
public class ColourCameraTest {

	static double[] colourMeans(ImagePlus imp) {
		double[] mean = new double[3];
		int[] pixels = (int[]) imp.getProcessor().getPixels();
		for (int p : pixels)
			for (int c = 0; c < 3; c++) mean[c] += (p >> (16 - 8 * c) & 0xff) / (double) pixels.length;
		return mean;
	}

	@Test(timeout = 60000)
	public void whiteBalanceEvensOutTheColourCast() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.options("last=100");  // Read CamRam, which opens by itself after a macro, loads nothing
		PluginRun.imageType(camera, "RGB Color", int[].class);
		assertTrue(PluginRun.button(camera.custwin, "WhiteBalance").isEnabled());
		PluginRun.press(camera, "Single Capture");
		double[] cast = colourMeans(PluginRun.newestImage());
		assertTrue(cast[0] > 1.3 * cast[2]);

		IJ.runMacro("call('PCOdotCamera_.PCO_macrocall', 'whitebalance');");
		PluginRun.press(camera, "Single Capture");
		double[] balanced = colourMeans(PluginRun.newestImage());
		assertEquals(balanced[2], balanced[0], balanced[2] * 0.03);
		assertEquals(balanced[2], balanced[1], balanced[2] * 0.03);
		PluginRun.exit(camera);
	}
}

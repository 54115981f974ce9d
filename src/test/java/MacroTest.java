/*
 * Drives Min / Max, Min / Max Small and the macro commands through ImageJ macros. It reads the
 * live processor's display range and the files that acquire saves. Each call returns the string
 * that the plug-in hands back to the macro.
 */
import ij.IJ;
import ij.plugin.frame.Recorder;

import org.junit.Test;

import static org.junit.Assert.*;

/** Min / Max, Min / Max Small and the macro commands, called from macros as ImageJ's macro interpreter calls them */
public class MacroTest {

	static String macro(String command, String value) {
		// Without a value the command goes to PCO_macrocall and with one to PCO_macroset;
		// IJ.runMacro returns the macro's return value.
		return IJ.runMacro(value == null ? "return call('PCOdotCamera_.PCO_macrocall', '" + command + "');"
				: "return call('PCOdotCamera_.PCO_macroset', '" + command + "', '" + value + "');");
	}

	static double savedMean(String name) {
		return IJ.openImage(PluginRun.savedFile(name).getPath()).getStatistics().mean;
	}

	static int zeros(byte[] pixels) {
		int n = 0;
		for (byte b : pixels) n += b == 0 ? 1 : 0;
		return n;
	}

	static int min(short[] pixels) {
		// Starts at the largest unsigned 16-bit value, and the mask reads each short as 0 to
		// 65535.
		int min = 65535;
		for (short s : pixels) min = Math.min(min, s & 0xffff);
		return min;
	}

	@Test(timeout = 60000)
	public void minMaxTakesTheLutFromTheImageOrItsCentre() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.press(camera, "Min / Max");
		byte[] full = (byte[]) PluginRun.nextFrame(camera);
		assertTrue("only the darkest corner is at the LUT's minimum", zeros(full) < 100);
		// On 8-bit, fewer than 100 black pixels after Min / Max but over 1000 after Min / Max
		// Small show that the small variant takes its range from a brighter area.
		PluginRun.press(camera, "Min / Max Small");
		assertTrue("the darker part outside the centre is below it", zeros((byte[]) PluginRun.nextFrame(camera)) > 1000);

		PluginRun.imageType(camera, "16-bit", short[].class);
		PluginRun.press(camera, "Min / Max");
		short[] pixels = (short[]) PluginRun.nextFrame(camera);
		assertEquals(min(pixels), camera.livepanel.ip.getMin(), 0);
		PluginRun.press(camera, "Min / Max Small");
		pixels = (short[]) PluginRun.nextFrame(camera);
		// The centre's minimum lies over 3000 above the whole frame's minimum, so this range is
		// not the frame's.
		assertTrue(camera.livepanel.ip.getMin() > min(pixels) + 3000);
		PluginRun.exit(camera);
	}

	@Test(timeout = 90000)
	public void macroCommandsAreCarriedOutAndReturn() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		PluginRun.options("last=100");  // Read CamRam, which opens by itself after a macro, loads nothing
		macro("acquire", null);
		assertTrue(PluginRun.saved("ACQ00000"));
		macro("exposure", "5");
		macro("acquire", null);
		assertEquals("Pcodotcamera_.java: Exposure must not be 0!", macro("exposure", "0"));
		macro("acquire", null);
		double exposure10 = savedMean("ACQ00000");
		// ACQ00000 was taken at the starting exposure and ACQ00001 at 5, so its mean is about
		// half.
		assertEquals(0.5, savedMean("ACQ00001") / exposure10, 0.05);
		// The third capture follows the rejected exposure 0, and its mean is held at 0.8 of the
		// first's.
		assertEquals(0.8, savedMean("ACQ00002") / exposure10, 0.05);
		macro("minmax", null);
		assertEquals("PCOdotCamera_.java: Macrocommand not found: focus", macro("focus", null));

		// A running Recorder captures the text that pressing Min / Max records, and that text is
		// then replayed as a macro.
		Recorder recorder = new Recorder(false);
		PluginRun.press(camera, "Min / Max");
		String recorded = recorder.getText();
		recorder.close();
		assertTrue(recorded, recorded.contains("call(\"PCOdotCamera_.PCO_macrocall\", \"minmax\");"));
		IJ.runMacro(recorded);
		PluginRun.exit(camera);
		// Once the plug-in has exited, acquire gets the not-running message instead of being
		// carried out.
		assertEquals("PCO Plugin not running!\r\nPlease start the plugin first.", macro("acquire", null));
	}
}

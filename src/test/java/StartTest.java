/*
 * Checks a first start and a second one. The first start must create the save folder and show the
 * live panel with its title, 12 buttons and a 640-wide image. Exit must then clear the global
 * handle, hide the panel and write exposure 10 and width 640 to ImageJ's prefs file.
 */
import ij.Prefs;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

	static int countButtons(Container c) {
		int n = 0;
		for (Component child : c.getComponents())
			n += child instanceof Button ? 1 : child instanceof Container ? countButtons((Container) child) : 0;
		return n;
	}

	@Test(timeout = 60000)
	public void startShowsLivePanelAndExitSavesSettings() throws Exception {
		PCOdotCamera_ camera = PluginRun.start();
		assertNotNull("plug-in did not start", camera);
		assertTrue(new File(System.getProperty("user.dir"), "Acquired\\Default").isDirectory());
		assertEquals("PCO.1600 live panel", camera.custwin.getTitle());
		assertTrue(camera.custwin.isShowing());
		assertEquals(12, countButtons(camera.custwin));
		assertEquals(640, camera.livepanel.imp.getWidth());
		PluginRun.nextFrame(camera);

		PluginRun.exit(camera);
		assertNull(PCOdotCamera_.pco_globalhandle);
		assertFalse(camera.custwin.isShowing());
		String prefs = new String(Files.readAllBytes(new File(Prefs.getPrefsDir(), "IJ_Prefs.txt").toPath()));
		assertTrue(prefs.contains(".pco.exposure=10"));
		assertTrue(prefs.contains(".pco.maxx=640"));

		// start() again removes the .pco. prefs and the saved images, so the second start begins
		// from defaults.
		camera = PluginRun.start();
		assertNotNull("plug-in did not start again", camera);
		PluginRun.nextFrame(camera);
		PluginRun.exit(camera);
	}
}

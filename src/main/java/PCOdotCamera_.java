/*
 * Runs a camera from ImageJ through native methods that are loaded from a library when the class
 * loads. run() initialises the camera, builds a live panel and a button window, and then polls in
 * a loop. The loop dispatches on the single character switchChar, which buttons, SayGoodBye and
 * the macro handshake on the shared Vector v set from other threads. Two COC objects hold the live
 * and capture settings: setupCOC pushes one to the native side, RunCOCAsVIDEO starts it, and the
 * active flags record which one is loaded. Frames go into capturePanel processors, can be time
 * stamped and saved as TIFF, and the settings are written to ImageJ preferences on exit.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.io.FileSaver;
import ij.plugin.PlugIn;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The PCOdotCamera_.java is both the PlugIn and a device class. 
 * It provides the pco.camera functions needed to run the cameras from within ImageJ
 * through the native functions in PCOdotCameraNative.dll.
 *
 *<pre>
 * Here is the sequence of events upon startup and exit
 * 1. ImageJ starts this plugin
 * 2. plugin loads the native library
 * 3. plugin initiates the camera and queries it for features
 * 4. plugin starts showing a live image (live panel)
 * 5. plugin creates a GUI (custom window) for the end-user interaction
 * 6. End user clicks & interacts with the buttons and dialogs
 * 7. End user exits, the plugin stores its settings and releases the camera
 *</pre>
 *
 * Here are some of the key features:
 * -single or double ADC operation
 * -region of interest (region of interest width locked to multiples of 4)
 * -exposure locked or independent between live & capture
 * -CCD temperature readout & cooler setting
 * -Min/Max display
 * -hardware cropping and binning
 * -gamma correction and color saturation
 * -read CamRam images back to ImageJ
 * -time lapse recording with time stamping
 * -autosave of images
 * -white balancing (color cameras)
 * -memory segment support
 * -dual image mode
 * -macro commands: acquire, minmax, minmaxsmall, whitebalance, exposure
 */
public class PCOdotCamera_ implements PlugIn {

	// native functions in PCOdotCameraNative.dll
	native int[] InitCamera ();
	/**
	 * Receives the parameter array built by setupCOC. The caller reads slots 9 to 12 back
	 * afterwards as the ROI the camera accepted, so their values after the call may differ from
	 * what was sent.
	 */
	native int SetUpCamera (int[] coc);
	native int RunCOCAsVIDEO ();
	native int[] WhiteBalance (int[] inroi);
	native int[] AutoMinMax (int iWB, int[] inroi);
	/**
	 * The three Acquire variants fill the pixel array of the processor that CaptureFrame passes
	 * in, one element type per image type. firstcall is true only on the first attempt of a
	 * capture and false on the retries CaptureFrame makes while the result is 0x0102.
	 */
	native int Acquire (short[] sarray, boolean firstcall);
	native int Acquire8 (byte[] sarray, boolean firstcall);
	native int AcquireRGB (int[] sarray, boolean firstcall);
	/**
	 * Called by LoadFrame with the 1-based loadsegment and the frame number frmindex. Any nonzero
	 * result is treated as a failure.
	 */
	native int LoadCamRam (int segmentindex, int imageindex, short[] sarray);
	/**
	 * The result replaces segmentinfo. Slot 3*s+1 holds the image count of 0-based segment s and
	 * the next two slots hold the size shown for it. Slots 13 to 15 hold the temperatures that
	 * LoadCamRamInput displays.
	 */
	native int[] QryCamRam ();
	native int StopCOC ();
    native int ReleaseCamera ();
      

	
	/** this public statement is needed to get access to the global camera handle */
	public static PCOdotCamera_ pco_globalhandle;
	
	
	/**
	 * Compared with feature[13] in run(). Only the constants listed in that switch are accepted,
	 * and any other value takes the error branch and ends the plugin.
	 */
	final static int CAMERATYPE_PCO1200HS = 0x100;
	final static int CAMERATYPE_PCO1300 = 0x200;
	final static int CAMERATYPE_PCO1600 = 0x220;
	final static int CAMERATYPE_PCO2000 = 0x240;
	final static int CAMERATYPE_PCO4000 = 0x260;
	final static int CAMERATYPE_ROCHEHTC = 0x800;
	final static int CAMERATYPE_KODAK1300OEM = 0x820;
	final static int CAMERATYPE_UHSC_STD = 0x1000;
	final static int CAMERATYPE_UHSC_TV = 0x1010;
	final static int CAMERATYPE_UHSC_AUTOMOTIVE = 0x1020;
	final static int CAMERATYPE_PCO_USBPIXELFLY = 0x900;
	
	/**
	 * Besides locating the library, the directory is reused on exit to build the path of a text
	 * file that run() deletes.
	 */
	static String szDllPathName;
	static String szDllFileName;

	static {
		szDllPathName=" "; 
		szDllFileName=" ";
		// Tries the library under plugins\PCO in the working directory first. If that load throws
		// an Error, it retries directly in the working directory. A second failure propagates, so
		// the class cannot be initialised and the plugin does not start.
		try {
			szDllPathName=System.getProperty("user.dir");
			szDllFileName=szDllPathName;
			szDllFileName = szDllFileName + "\\plugins\\PCO\\PCOdotCameraNative.dll";
			System.load(szDllFileName);
		} catch(java.lang.Error e) {
			szDllPathName=System.getProperty("user.dir");
			szDllFileName=szDllPathName;
			szDllFileName = szDllFileName + "\\PCOdotCameraNative.dll";
			System.load(szDllFileName);				  
		}
	}	

	 /**
	  *  this private class holds camera operation codes
	  */
	 
	 private class COC
	 {
	   /**
	    * Each COC carries one complete set of acquisition settings. run() keeps captcoc for
	    * captures, livecoc for the live view and defaultcoc as the starting point for both.
	    * memsegmode and actsegment are indexes into memsegitems and actsegitems, not counts.
	    */
	   public int memsegmode = 0;
	   public int dbimg = 0;		
	   
	   public int hbin = 1;  		// horiz binning
	   public int vbin = 1;     //vert binning
	   public int gain = 0;     // digital gain
	   public int trig = 0;     //trigger mode
	   public int delay = 0;       // delay in timebase units
	   public int exposure = 10;    // exposure in timebase units
	   public int timebase = 2;    // timebase select
	   	// 0 = nano, 1 = micro, 2 = milli
	     
	   public int roix1 = 1;         // in binned pixels
	   /**
	    * ROI bounds are 1-based and inclusive, so the extent is roix2 - roix1 + 1. With 1 and 1600
	    * that gives 1600 pixels.
	    */
	   public int roix2 = 1600;
	   public int roiy1 = 1;
	   public int roiy2 = 1200;
	   /**
	    * An index into PixRateitems, not a frequency. loadPrefs clamps it to 0 or 1.
	    */
	   public int pixelrate = 1;
	   public int storemode = 0;
	   public int recsubmode = 0;
	   public int actsegment = 0;
	   public int acquiremode = 0;
	   public int cool = -12;        // degrees Celsius (20 to -40)
	   public int maxx = 1600;      //max x resolution for cropping
	   public int maxy = 1200;      //max v resolution for cropping	   
	   /**
	    * Kept equal to the ROI extent by setupCOC, loadPrefs and the ROI code in inputCaptureCOC
	    * and mouseReleased. The last two double acty when dbimg is set, so a 600-row ROI in double
	    * image mode gives acty 1200.
	    */
	   public int actx = 1600;         // size in binned pixels
	   public int acty = 1200;         // size in binned pixels
	   
	   public int red = 255;         // color camera parameters
	   public int green = 255;
	   
	   public int blue = 255;
	   /**
	    * Display range in camera counts. CheckLut clamps it to 0..iMaxValue with min below max,
	    * and it is scaled to 0..65535 before being applied to 16-bit processors.
	    */
	   public int minlut = 0;
	   public int maxlut = 4095;
	   /**
	    * Shown on sliders from 0 to 500 and sent to the native side in slots 25 and 26 by
	    * setupCOC.
	    */
	   public int igamma = 100;
	   public int isaturation = 100;
	   
	   public int dbADC = 0;        // dual ADC operation
	    
	   /**
	    * An ImagePlus type constant. CaptureFrame keeps it in step with the type of the panel it
	    * last filled.
	    */
	   public int imagetype = 0;
	   
	   /**
	    * True while this COC is the one last sent to the camera. Clearing it forces setupCOC
	    * before the next capture that uses it.
	    */
	   public boolean active = false;
	 
	   //used when the new COC is not activated yet   
	   public void setDefault()
	   {
	     // Unlike the field initialiser, pixelrate resets to 0 here, so a COC reset this way
	     // starts at the first PixRateitems entry.
	     memsegmode    =0;		
		   dbimg         =0;
		   hbin          =1;  // Horizontal binning
		   vbin          =1;  // Vertical binning
		   gain          =0;  // 0 low gain 1 high gain
		   trig          =0;  // 0 auto 1 software 2 external
		   delay         =0;  // in timebase units
		   exposure      =10; // exp time in timebase units
		   timebase      =2;  // timebase select 2-milli
		   roix1         =1;  // option for subwindow readout
		   roix2         =1600; //  option for subwindow readout
		   roiy1         =1;   //  option for subwindow readout
		   roiy2         =1200;  //  option for subwindow readout		  		
		   pixelrate     =0;
		   storemode     =0;
		   recsubmode    =0;
		   actsegment   =0;
		   acquiremode  =0;
		   cool         =-12;     // degrees celsius (20 to -40)
		   maxx      =1600;     //max x resolution for cropping              
		   maxy      =1200;     //max v resolution for cropping
		   actx         =1600; //current x resolution (defaul=max)        
		   acty         =1200;
		   dbADC        =0;     // dual ADC operation
		   imagetype    =0;
		   red          =255;
		   green        =255;
		   blue         =255;
		   minlut       =0;
		   maxlut       =4095;
		   igamma       =100;
		   isaturation  =100;
		   active       =false;
	   }
	   
	   // general copy function used to transfer a cocs contents to another coc 
	   public void setTo(COC copycoc)
	   {
	     // Copies every field, including active. run() copies only from defaultcoc, which is never
	     // marked active, so the copies start inactive.
	     memsegmode    =copycoc.memsegmode;		
	     dbimg      =copycoc.dbimg;
	     hbin      =copycoc.hbin;  // Horizontal binning
	     vbin      =copycoc.vbin;  // Vertical binning
	     gain      =copycoc.gain;  // 0 low gain 1 high gain
	     trig      =copycoc.trig;  // 0 auto 1 software 2 external
	     delay     =copycoc.delay;  // in timebase units
	     exposure     =copycoc.exposure; // exp time in timebase units
	     timebase     =copycoc.timebase;  // timebase select 2-milli
	     roix1     =copycoc.roix1;  // option for subwindow readout
	     roix2     =copycoc.roix2; //  option for subwindow readout
	     roiy1     =copycoc.roiy1;   //  option for subwindow readout
	     roiy2     =copycoc.roiy2;  //  option for subwindow readout		  		
	     pixelrate    =copycoc.pixelrate;
	     storemode    =copycoc.storemode;
	     recsubmode    =copycoc.recsubmode;
	     actsegment    =copycoc.actsegment;
	     acquiremode   =copycoc.acquiremode;
	     cool      =copycoc.cool;     // degrees celsius (20 to -40)
	     maxx      =copycoc.maxx;     //max x resolution for cropping              
	     maxy      =copycoc.maxy;     //max v resolution for cropping
	     actx      =copycoc.actx; //current x resolution (defaul=max)        
	     acty      =copycoc.acty;
	     imagetype	  =copycoc.imagetype;
	     red      =copycoc.red;
	     green      =copycoc.green;
	     blue      =copycoc.blue;
	     minlut      =copycoc.minlut;
	     maxlut      =copycoc.maxlut;
	     igamma      =copycoc.igamma;
	     isaturation  =copycoc.isaturation;
	     dbADC     =copycoc.dbADC;     // dual ADC operation
	     active       =copycoc.active;
	  }

				/**
				 * Reads each field from ImageJ preferences with the same defaults as the
				 * initialisers, except maxlut, which defaults to 65535 here. actx and acty are
				 * derived from the loaded ROI instead of being stored: roix1 1 and roix2 800 give
				 * actx 800.
				 */
				public void loadPrefs() {
					memsegmode = (int) Prefs.get("pco.memsegmode", 0.0);
					dbimg = (int) Prefs.get("pco.dbimg", 0.0);
					hbin = (int) Prefs.get("pco.hbin", 1.0);
					vbin = (int) Prefs.get("pco.vbin", 1.0);
					gain = (int) Prefs.get("pco.gain", 0.0);
					trig = (int) Prefs.get("pco.trig", 0.0);
					delay = (int) Prefs.get("pco.delay", 0.0);
					exposure = (int) Prefs.get("pco.exposure", 10.0);
					timebase = (int) Prefs.get("pco.timebase", 2.0);
					roix1 = (int) Prefs.get("pco.roix1", 1.0);
					roix2 = (int) Prefs.get("pco.roix2", 1600.0);
					roiy1 = (int) Prefs.get("pco.roiy1", 1.0);
					roiy2 = (int) Prefs.get("pco.roiy2", 1200.0);
					pixelrate = (int) Prefs.get("pco.pixelrate", 0.0);
					// PixRateitems only ever holds two entries, so a stored value outside 0..1
					// would index past the choice list in the capture dialog.
					if (pixelrate > 1)
						pixelrate = 1;
					if (pixelrate < 0)
						pixelrate = 0;
					storemode = (int) Prefs.get("pco.storemode", 0.0);
					recsubmode = (int) Prefs.get("pco.recsubmode", 0.0);
					actsegment = (int) Prefs.get("pco.actsegment", 0.0);
					acquiremode = (int) Prefs.get("pco.acquiremode", 0.0);
					cool = (int) Prefs.get("pco.cool", -12.0);

					maxx = (int) Prefs.get("pco.maxx", 1600.0);
					maxy = (int) Prefs.get("pco.maxy", 1200.0);
					actx = roix2 - roix1 + 1;
					acty = roiy2 - roiy1 + 1;
					red = (int) Prefs.get("pco.red", 255.0);
					green = (int) Prefs.get("pco.green", 255.0);
					blue = (int) Prefs.get("pco.blue", 255.0);
					minlut = (int) Prefs.get("pco.minlut", 0.0);
					maxlut = (int) Prefs.get("pco.maxlut", 65535.0);
					igamma = (int) Prefs.get("pco.igamma", 100.0);
					isaturation = (int) Prefs.get("pco.isaturation", 100.0);
					dbADC = (int) Prefs.get("pco.dbADC", 0.0);
					imagetype = (int) Prefs.get("pco.imagetype", 0.0);

				}
	 }
	 
/**
 * captcoc drives single captures and sequences, and livecoc drives the live view. After startLive
 * or a capture, at most one of them is marked active.
 */
COC captcoc   =	new COC();
COC livecoc   =	new COC();
COC defaultcoc   =	new COC();

/**
 * The selection made on the live canvas, with a 0-based origin, in binned live pixels.
 * inputCaptureCOC multiplies it back by the live binning, and mouseReleased replaces it.
 */
Rectangle newRect =	new Rectangle();  //	ROI in binned pixels	 

/**
 * The one live display. Its processor is reused for every live frame and replaced only when the
 * image type changes.
 */
capturePanel livepanel;
CustomWindow custwin;



/**
 * Pairs one ImageProcessor with the ImagePlus and canvas that show it, plus an optional stack.
 * live and windowFlag are cleared from window callbacks to stop loops that poll them.
 */
public class capturePanel
{
  public Rectangle rect;  //in pixels
  public ImageProcessor ip=null;
  public ImagePlus imp=null;
  public ImageStack stack=null;
  public CustomCanvas cc=null;
  /**
   * Read by CaptureFrame's retry loop and by timeLapse. It is set false by the Break button, by
   * closing a recording window, and by the camera loop when it leaves live view.
   */
  public boolean live=true;
  public boolean killed=false;
  public boolean windowFlag=true;
  /**
   * Tells CaptureFrame to update only captcoc.imagetype instead of both COCs.
   */
  public boolean capture=false;
  /**
   * Starts at -1 so that the constructor's CheckType call always builds a processor. The capture
   * setup branch sets it back to -1 to force a rebuild.
   */
  private int imagetype=-1;
  private String stitle;
  private CustomWindow cpCustWin=null;
  
  capturePanel(int paneltype, int panelwidth, int panelheight, String Title)
  {
    // rect must be set before CheckType runs, because the processor is sized from it.
    rect= new Rectangle(0,0, panelwidth, panelheight);
    stitle=Title;
    CheckType(paneltype);
  }
  
  public void SetCustomWindow(CustomWindow cwin)
  {
	  cpCustWin=cwin;
  }

  /**
   * Rebuilds the processor and canvas only when the requested type differs from the current one,
   * and returns the type in effect. GRAY16 makes a ShortProcessor and COLOR_RGB makes a
   * ColorProcessor; any other value falls to a ByteProcessor, so an unknown type behaves as 8-bit.
   * Button states are changed only once a CustomWindow is attached.
   */
  public int CheckType(int extimagetype)
  {
	  if (extimagetype != imagetype ) {
      imagetype=extimagetype;
      switch (imagetype) {
		    case ImagePlus.GRAY16:
			    ip=new ShortProcessor(rect.width, rect.height);
			    if (cpCustWin != null)
			      cpCustWin.EnableButton("buttonW", false); 
          break;
        case ImagePlus.COLOR_RGB:
	        ip=new ColorProcessor(rect.width, rect.height);
	        // White balance is enabled only for an RGB panel when color is 1.
	        if (cpCustWin != null && color ==1) 	{
            cpCustWin.EnableButton("buttonW", true); 
            cpCustWin.EnableButton("buttonM", true);
            cpCustWin.EnableButton("buttonN", true);
	        }
          break;
        default:
        	ip=new ByteProcessor(rect.width, rect.height);
  	      if (cpCustWin != null) {
            cpCustWin.EnableButton("buttonW", false); 
            cpCustWin.EnableButton("buttonM", true);
            cpCustWin.EnableButton("buttonN", true);
  	      }
          break;
       }
       // The first call creates the ImagePlus. Later calls swap the new processor into the same
       // ImagePlus, so the open window keeps showing it.
       if (imp==null) {
          imp=new ImagePlus(stitle, ip);
       } else {
    	 imp.setProcessor(stitle,ip); 
       }       
       // A fresh CustomCanvas is built on every rebuild. CustomWindow and TimeLapseWindow take cc
       // when they are constructed.
       cc=new CustomCanvas(imp);   
	   }
	   return(imagetype);
  }
  
  /**
   * Appends a copy of the current processor, so the next acquisition into the same buffer leaves
   * stored slices unchanged. The stack is handed to imp only when blast is true, so callers pass
   * true for the last frame.
   */
  public void AddImage(boolean blast)
  {
    // The stack is created on first use, sized from rect, so every slice must match the panel
    // size.
    if (stack==null) {
      stack=new ImageStack(rect.width, rect.height);        
    }
    stack.addSlice("", ip.duplicate());
    if (blast) {
      imp.setStack(null , stack);
	}
  }

 }  // end of "class capturePanel"
		

/**
 * Frame count and interval in milliseconds for timeLapse. They are loaded from preferences when
 * the object is created and saved by run() on exit.
 */
private class sequentialCapture
{
  public int number;  //in frames
  public int interval; //in ms
  
  sequentialCapture()
  {
    number=(int)Prefs.get("pco.number", 10.0);
    interval=(int)Prefs.get("pco.interval", 1000.0);
   }	 	  
}
        
sequentialCapture sq =new sequentialCapture();

 /**
  * Builds the path that autoSaveImage writes to from a folder, a prefix and a running serial
  * number. The constructor loads the settings and computes a first name.
  */
 private class fileName
 {
   public String folder="Default";
   public String prefix="ACQ";    
   public int imageNumber=0;
   public String pathName="";
   public String fileName="";
   public String abspathName="";
   public String absPath="c:\\";
   public boolean autoSave=true;
   public boolean useabsPath=false;
   

   /**
    * Builds a path relative to the working directory and an absolute one from the current
    * imageNumber padded to five digits, then picks one of them by useabsPath. With folder Default,
    * prefix ACQ and number 7, the relative form is Acquired\Default\ACQ00007.TIF and the absolute
    * form is absPath followed by ACQ00007.TIF. imageNumber is not changed.
    */
   public int setPathName(String Folder, String Prefix)
   {
     DecimalFormat serialNum = new DecimalFormat("00000");
     pathName = new StringBuffer().append("Acquired\\").append(Folder).append("\\").append(Prefix).append(serialNum.format(imageNumber)).append(".TIF").toString();
     // The absolute form leaves out Folder and relies on absPath ending with a backslash, which
     // saveSetup and seqSetup add.
     abspathName = new StringBuffer().append(absPath).append(Prefix).append(serialNum.format(imageNumber)).append(".TIF").toString();
     if (useabsPath) {fileName=abspathName;} else {fileName=pathName;}
     return (0);
   }

   /**
    * imageNumber is not stored, and the constructor does not load it, so the serial starts from 0
    * again on each run.
    */
   public int savefileName_Prefs()
   {
     Prefs.set("pco.folder",folder);
     Prefs.set("pco.prefix",prefix);
     Prefs.set("pco.abspath", absPath);
     Prefs.set("pco.useabspath", useabsPath);
     Prefs.set("pco.autosave",autoSave);  
     return(0);
   }

   fileName() // loads the file name settings from the ImageJ prefs
   {
    folder=Prefs.get("pco.folder","Default");
    prefix=Prefs.get("pco.prefix","ACQ");   
    absPath=Prefs.get("pco.abspath","c:\\");
    useabsPath=Prefs.get("pco.useabspath", false);
    autoSave=Prefs.get("pco.autosave",true);
    setPathName(folder,prefix);   
   }		 
 } 


 fileName fn = new fileName();
  	               
 /**
  * timeStamp and select are loaded from preferences as the fields initialise. startTime is set on
  * creation and again by resetStopWatch.
  */
 private class stopWatch
 {
   public boolean timeStamp =Prefs.get("pco.timeStamp",false);  //no timestamping
   public int select=(int)Prefs.get("pco.select",0.0);
   public long startTime = System.currentTimeMillis();
   public long elapsedTime;

   //Reset the time to 0       
   public void resetStopWatch()
   {
     startTime = System.currentTimeMillis();            
   }
   
   //write current time to the image
   public void stampTime(ImageProcessor ip, int [] xstyle)   // xstyle 0=fontsize 1=xposition 2=yposition
   {            
     // Draws in the colour value iMaxValue, the largest pixel value for the camera's bit depth.
     // The font size and position come from xstyle, which the callers take from the timestyle row
     // for the camera group.
     String s;
     Font font;
     DecimalFormat timeDisp= new DecimalFormat("00");
     font = new Font("SansSerif", Font.PLAIN, xstyle[0]);
     ip.setFont(font);
     ip.setAntialiasedText(false);
     ip.setColor(iMaxValue);
     if (select == 0)
     {
       // Stopwatch mode shows hundredths of a second. For 3723450 ms elapsed: sec 3723, msec
       // 372345 - 372300 = 45, min 62 and sec 3, hour 1 and min 2, which gives 01:02:03.45.
       elapsedTime = System.currentTimeMillis() - startTime;
       int sec = (int)(elapsedTime/1000);
       int msec = ((int) (elapsedTime/10)) - sec*100;
       int min=sec/60;
       sec -= min*60;
       int hour = min/60;
       min -= hour*60;
       s = new StringBuffer().append(timeDisp.format(hour)).append(":").append(timeDisp.format(min)).append(":").append(timeDisp.format(sec)).append(".").append(timeDisp.format(msec)).toString();
     }
     else
     {
       // Calendar mode writes date and time without zero padding, so five past nine appears as
       // 9:5.
       GregorianCalendar calendar = new GregorianCalendar();
       // MONTH is zero based
       s = new StringBuffer().append(calendar.get(GregorianCalendar.YEAR)).append("/").append(calendar.get(GregorianCalendar.MONTH) + 1).append("/").append(calendar.get(GregorianCalendar.DAY_OF_MONTH)).append("-").append(calendar.get(GregorianCalendar.HOUR_OF_DAY)).append(":").append(calendar.get(GregorianCalendar.MINUTE)).append(":").append(calendar.get(GregorianCalendar.SECOND)).toString();
     }
     ip.moveTo(xstyle[1],xstyle[2]);
     ip.drawString(s);
   }
 } 	
   
 stopWatch sw = new stopWatch();


	 /**
	  * this class implements a buffer for macro commands
	  */
private class macrocmd
   {
     /**
      * Pairs a macro command name with the switch character the camera loop dispatches on.
      */
     public String sCommand;
     public char   cSwitchChar;     
     
     macrocmd( String cmd, char cs )
     {
       this.sCommand=cmd;
       this.cSwitchChar=cs;
     }
   }

/**
 * class MVector implements a dynamically sizable vector buffer for macro commands.
 * 
 *
 */
public static class MVector extends Vector {
    /**
	 * Generated UID
	 */
	static final long serialVersionUID = 0L;
	/**
	 * contains reference to the camera class calling this class
	 */
	final PCOdotCamera_ camera;
	
	
    /**
     * constructor
     * @param camera
     */
    public MVector(PCOdotCamera_ camera) {
        // Holds the camera instance that created the list. Entries are macrocmd objects added in
        // run().
        this.camera=camera;
    }

    /**
     * returns the macro command registered for the switch character cs <br>
     * the registered commands are
     *          acquire     l
	 *          minmax      m
	 *          minmaxsmall n
	 *          whitebalance w
	 *          exposure    e
     * @param cs
     * @return the command, or null if none is registered
     */
    String getcmd(char cs)
    {
    	// A linear search that returns the first entry whose character matches. mac is reset to
    	// null on each miss, so a loop that finds no match leaves null and the method returns
    	// null.
    	macrocmd mac = null;
    	for (int i=0; i < size(); i++)
    	{
    		mac = (macrocmd)get(i);
    		if (cs == mac.cSwitchChar) break;
    		mac = null;    		
    	}
        if (mac != null)
        {           	
        	return (mac.sCommand);
        }else {
        	return (null);
        }
    }
    
    /**
     * returns the switch character registered for the command
     * @param command
     * @return the switch character, or 0 if none is registered
     */
    char getsc(String command)
    {
    	// Matches by exact name through compareTo, so command must not be null. Returns char 0
    	// when no entry matches, which domacro treats as an unknown command.
    	macrocmd mac = null;
    	for (int i=0; i < size(); i++)
    	{
    		mac = (macrocmd)get(i);
    		if (command.compareTo(mac.sCommand)==0) break;
    		mac = null;    		
    	}
        if (mac != null)
        {
        	return (mac.cSwitchChar);
        }else {
        	return (char) (0);
        }
    }
} // end of "class MVector"
 
 /** Public Vector v is required for communications between the camera thread 
  * and the macro-command execution thread/s.
  */

 private char switchChar=0;
 boolean windowFlag =true;
 boolean bcmdiscommand = false ;
 
 
 /**
  * The monitor for the macro handshake. domacro waits and notifies on it, and the camera loop does
  * the same at the end of each pass.
  */
 public static Vector v = new Vector();
 /**
  * The numeric argument of the last PCO_macroset call. Only the exposure branch reads it, and each
  * call with a value overwrites it.
  */
 public static int iMacroValue = 0;
 /**
  * The reply returned by domacro. It is cleared before each command and set only by the exposure
  * branch when that branch rejects a value, so most commands return null.
  */
 public static String sMakroMessage = null;
 /**
  * Set by domacro to ask the loop to pause for a command. The loop clears it once it has taken the
  * command character.
  */
 public static boolean bMacroCall = false;
 /**
  * Recomputed in run() from the camera's bit count; it is 4095 until then.
  */
 public static int iMaxValue = 4095;

 int iCamGroup;
 int iCamType;
 /**
  * Indexed by iCamGroup to build the live panel title.
  */
 String[] camtype ={"1200hs", "pco.camera", "1600", "2000", "4000", };
 
 /**
  * One row per iCamGroup, holding the font size, x and y that are passed to stampTime.
  */
 int[][] timestyle={{16,10,26},{20,16,30},{24,20,40},{24,20,40},{24, 20,40}};
 int maxvbin;
 int maxhbin;
 int mincool;
 int maxcool;
 int expstep;
 int dbimage; 
 /**
  * Overwritten from feature[1] and feature[2] in run(); until then they are 1600 by 1200.
  */
 int ccdwidth=1600;
 int ccdheight=1200;
 /**
  * The region passed as x, y, width and height to white balance, to both min/max commands and to
  * the automatic fit in CaptureFrame.
  */
 public Rectangle whiteRect;
 /**
  * Copied from feature[15]. A value of 1 allows white balance on RGB panels.
  */
 int color=0;
 
 
 String szAcquirePath="";

int maxexp; 
int minexp; 
int maxdelay; 
int mindelay; 
int pixelrate;
/**
 * A 1-based frame range and skip count for reading camera memory, kept between dialogs and updated
 * only when the Read CamRam dialog is accepted.
 */
int firstfrm =1; 
int lastfrm =1; 
int frmindex =1; 
int skipfrm =0;
/**
 * The 1-based segment passed to LoadCamRam. Capture setup sets it from the 0-based actsegment, and
 * LoadCamRamInput treats a value outside 1..4 as 1.
 */
int loadsegment=1;
 

/**
 * Map a dialog choice index to a binning factor. ibinindex maps a factor back to its index, for
 * example ibinindex[4] is 2, which selects "4" in vitems.
 */
int[] hbins = {1,2};
int[] vbins = {1,2,4,8};
int fhindex =0;
int fvindex =0;
int[] ibinindex ={0,0,1,1,2,2,2,2,3};

int[] segmentinfo =new int[32];
/**
 * Replaced by InitCamera's result. The code reads slot 0 as an error code, 1 and 2 as the sensor
 * size, 3 to 7 and 12 to decide which dialog fields to show, 8 and 9 as ROI alignment steps, 13 as
 * the camera type, 14 as the serial, 15 as the colour flag and 16 as the bit count.
 */
int[] feature =new int[32];

String[] vitems = {"1","2","4","8"};
String[] hitems = {"1","2"};
String[] gitems = {"Low","High"};
String[] trigitems = {"Auto Trigger",
                               "Software Trigger",
                               "External Trigger",
                               "External Exposing Control"};
/**
 * Left null for camera group 1. The capture dialog shows no pixel rate for that group, so the
 * array is never indexed there.
 */
String[] PixRateitems ;
           
String[] Timebaseitems = {"nano-seconds",
						                            "micro-seconds",
                              	          "milli-seconds"};
String[] titems = {"StopWatch Timer",
                            "Calendar Time"};
           
String[] memsegitems=	{"4:0:0:0", "3:1:0:0", "2:2:0:0", "2:1:1:0", "1:1:1:1"};
String[] actsegitems= {"First Segment", "Second Segment",
                       "Third Segment",
                       "Fourth Segment"}; 
String[] cnvitems = {"Linear conversion", 
                        "Logarithm lookup"};

int imagetype=0;
/**
 * Dialog flags loaded from preferences as the instance initialises. autofit is one-shot:
 * CaptureFrame and the min/max branches clear it after applying a range.
 */
boolean autofit =Prefs.get("pco.autofit",true);
boolean explock =Prefs.get("pco.explock",true);
boolean lutlock =Prefs.get("pco.lutlock",true);
boolean dbimg =Prefs.get("pco.dbimg", false);
boolean dbADC =Prefs.get("pco.dbADC", false);
boolean ignoreROI =Prefs.get("pco.ignoreROI",false);
boolean bviewsinglesnap =Prefs.get("pco.viewsinglesnap", true);
/**
 * The serial number saved by the last run. If a different serial is reported, run() ignores the
 * stored ROI and uses the full sensor.
 */
int iSerialnumber =(int)Prefs.get("pco.cameraserialnumber", 0.0);
boolean exposing =false;

// this code has to be in synchonization. 
public static String PCO_macrocall (String command)	
{
	// Static entry point for macro call statements. It forwards to the running instance, and when
	// no instance is running it returns a message instead of blocking.
	if ( pco_globalhandle != null )
		return pco_globalhandle.domacro(command, null);
	else
		return "PCO Plugin not running!\r\nPlease start the plugin first.";
}

// this code has to be in synchonization. 
public static String PCO_macroset (String command, String value)	
{
	// Like PCO_macrocall, but carries a value that domacro parses as an integer. A value that is
	// not a number throws NumberFormatException before any waiting.
	if ( pco_globalhandle != null )
		return pco_globalhandle.domacro(command, value);
	else
		return "PCO Plugin not running!\r\nPlease start the plugin first.";
}

/**
 * Hands one command to the camera loop and blocks until it has run. This side sets bMacroCall and
 * waits on v. The loop notices at the end of a pass, notifies and waits. This side then sets
 * switchChar, notifies and waits again. The loop runs the command, and that branch calls
 * ReleaseMacro, which wakes this side so it can return sMakroMessage.
 */
public String domacro(String command, String value)	
{
	if (value!=null)
	{
	    // Stored before the handshake so that the exposure branch finds it when it runs.
	    iMacroValue = Integer.parseInt(value);
	}
	
	char comm=macrocmdlist.getsc(command);
	if ( comm != 0 )
	{
		synchronized(v)
		{
			bMacroCall = true;
			try {
				// Blocks until the camera loop reaches its idle check with no pending command and
				// notifies.
				v.wait(); 
			}catch(InterruptedException e){
			};
			sMakroMessage = null;
            // The message is cleared first, so the reply reflects only this command.
            switchChar = comm;
            v.notify();
			try {
				// Woken by the ReleaseMacro call in the command's branch, after the work is done.
				v.wait(); 
			}catch(InterruptedException e){
			};
		
		}	
		return sMakroMessage;
	} else { 
		// Unknown names return at once without touching the camera loop.
		return ("PCOdotCamera_.java: Macrocommand not found: "+command);
	}
}




/**
 * Filled in run() with five commands. Button presses also look up the name here in order to record
 * it.
 */
public MVector macrocmdlist = new MVector(this);

/**
 * Records the macro command so it can be replayed
 * @param command
 */
public void PutMacro (String command)	
{
	// Characters without a registered command, such as the setup buttons, give a null name and
	// record nothing.
	if (command != null)
	{
		 // Writes a call to PCO_macrocall into the ImageJ macro recorder, so a recorded macro can
		 // replay the command.
		 Recorder.record("call", "PCOdotCamera_.PCO_macrocall", command);
	}
}
 
/** Notifies the threads waiting on v */
public void ReleaseMacro ()
{
	// Wakes one thread waiting on v. It is called after each macro-capable command and at the
	// loop's idle check.
	synchronized(v)
	{
		v.notify();
	}
}

/**
 * The plugin entry point, with one instance at a time. It initialises the camera, derives default
 * settings, opens the live window, starts live video, and then runs the command loop until
 * switchChar becomes 'Q'. Afterwards it saves preferences and releases the camera. The early error
 * returns exit before the preferences are saved and before the camera is released.
 */
public void run(String arg) 
{		
// A second start brings the existing live window forward instead of opening the camera again.
if (pco_globalhandle != null)	
{
	IJ.selectWindow(pco_globalhandle.livepanel.stitle);
	return;
}
boolean bMacroRunning = false;
String szpathName = " ";
int retcode =0;

szpathName = IJ.getDirectory ("startup");
szpathName = new StringBuffer().append(szpathName).append("Acquired").toString();
szAcquirePath=szpathName;
// mkdir returns true only when it creates the folder, so the message appears only when both
// folders were new.
boolean success1 = new File(szpathName).mkdir();
szpathName = new StringBuffer().append(szpathName).append("\\Default").toString();
boolean success2 = new File(szpathName).mkdir();
if (success1&success2)
{
	szpathName = "Created the directories \"Acquired\" and \n\"Acquired/Default\". All Images will be placed there.";
	IJ.showMessage(szpathName);
}

// Registers the class with ImageJ so that it is not unloaded while the plugin runs.
IJ.register(PCOdotCamera_.class);  
  
feature   =	InitCamera ();

    // set default prameters depending on camera
    defaultcoc.setDefault();
    // A camera with a new serial gets a full-sensor ROI, taken from the sensor size InitCamera
    // reports. A known camera gets its stored settings.
    if (iSerialnumber !=	feature[14] )
    {
      iSerialnumber =	feature[14];
      defaultcoc.roix1 =	1;
      defaultcoc.roiy1 =	1;
      defaultcoc.roix2 =	feature[1] ;
      defaultcoc.roiy2 =	feature[2] ;		  		
    } else {
      defaultcoc.loadPrefs();
      // A stored ROI that spans fewer than 4 pixels in either direction is replaced by one that
      // starts at 1,1.
      if (defaultcoc.roix2 -  defaultcoc.roix1  <  4	|| 
          defaultcoc.roiy2 -  defaultcoc.roiy1  <  4	) {      
	      defaultcoc.roix1 =	1;
	      defaultcoc.roiy1 =	1;
	      defaultcoc.roix2 =	ccdwidth;
	      defaultcoc.roiy2 =	ccdheight;		  		
      }
    }
    StopCOC();
    captcoc.setTo(defaultcoc);
    livecoc.setTo(defaultcoc);
    // Live view always uses the first trigger mode, Auto Trigger in trigitems, whatever the
    // capture setting is.
    livecoc.trig =	0; 

    retcode = feature[0];
    if ( retcode !=	0)
    {
      // The error code is shown in hexadecimal, as in every other camera error message here.
      IJ.error(new StringBuffer().append("Initialzation error or camera type not supported, error code: ").append(Integer.toHexString(retcode)).append(" PCOdotCamera plugin exits").toString());
      return;
    }
    ccdwidth = feature[1];
    ccdheight = feature[2];
    iCamType = feature[13];
    color = feature[15];
    // 2 to the power of the reported bit count, minus one: 12 gives 4095 and 14 gives 16383.
    iMaxValue = (1 << feature[16]) - 1;
    	
    // Picks the camera group that indexes camtype and timestyle and decides which capture options
    // are shown. Types outside the listed cases end the plugin.
    switch (iCamType)	{
     case CAMERATYPE_PCO1200HS:
         PixRateitems = new String[2];
         PixRateitems[0] = "666666667 HZ";
         PixRateitems[1] = "866666667 HZ";
         iCamGroup=0;
       break;
     case CAMERATYPE_PCO1300:
     case CAMERATYPE_ROCHEHTC:
     case CAMERATYPE_KODAK1300OEM:
     case CAMERATYPE_PCO_USBPIXELFLY:
         iCamGroup=1;
         // Group 1 has no memory partitions in the dialog, so both COCs are pinned to the first
         // segment.
         captcoc.memsegmode=0;
         captcoc.actsegment=0;
         livecoc.memsegmode =0;
         livecoc.actsegment =0;
       break;
     case CAMERATYPE_PCO1600:
         PixRateitems = new String[2];
         PixRateitems[0] = "10000000 HZ";
         PixRateitems[1] = "40000000 HZ";
         iCamGroup=2;
       break;
     case CAMERATYPE_PCO2000: 
         PixRateitems = new String[2];
         PixRateitems[0] = "10000000 HZ";
         PixRateitems[1] = "40000000 HZ";
         iCamGroup=3;
         break;
     case CAMERATYPE_PCO4000:
         PixRateitems = new String[2];
         PixRateitems[0] = "8000000 HZ";
         PixRateitems[1] = "32000000 HZ";
         iCamGroup=4;
	  break;
     default:
         IJ.error("camera type not supported, PCOdotCamera plugin exits");
         return;         
    }
  

    	
    newRect.x = 0; 
    newRect.y = 0; 
    // The initial selection covers the whole sensor in live binning, for example 1600 by 1200 at
    // binning 1.
    newRect.width =	ccdwidth/livecoc.hbin; 
    newRect.height =	ccdheight/livecoc.vbin; 

    // If the stored sensor size does not match this camera, the capture settings fall back to the
    // full sensor without binning.
    if ( (livecoc.maxx !=	ccdwidth || livecoc.maxy !=	ccdheight) ) 
     {  // sensor size differs from the stored settings
        captcoc.maxx  =    ccdwidth;
        captcoc.maxy  =    ccdheight;
        captcoc.actx  =    ccdwidth;                   
        captcoc.acty  =   ccdheight;
        captcoc.hbin  =   1;
        captcoc.vbin  =   1;
        captcoc.roix1 =	1	;  // -in binned pixels
        captcoc.roix2 =	ccdwidth;
        captcoc.roiy1 =	1;
        captcoc.roiy2 =	ccdheight;       
        livecoc.maxx  =   ccdwidth;
        livecoc.maxy  =   ccdheight;
        livecoc.actx  =   ccdwidth;                   
        livecoc.acty  =   ccdheight;
    }
  	        
    livecoc.roix1 =	1;
    // The live ROI is the full sensor divided by the capture binning, for example 1600 / 2 = 800
    // columns.
    livecoc.roix2 =	livecoc.maxx / captcoc.hbin ;
    livecoc.roiy1 =	1;
    livecoc.roiy2 =	livecoc.maxy / captcoc.vbin  ;

    // White balance and min/max start on the live ROI, in 0-based coordinates.
    whiteRect = new Rectangle();
    whiteRect.x	=	livecoc.roix1	- 1; 
    whiteRect.y	=	livecoc.roiy1	- 1; 
    whiteRect.width	=	livecoc.roix2	- 1; 
    whiteRect.height	=	livecoc.roiy2 - 1; 
   
    imagetype=captcoc.imagetype;
  	// The live panel is sized from the capture binning so that it matches the live ROI set just
  	// above.
  	livepanel = new capturePanel(imagetype, ccdwidth / captcoc.hbin,	ccdheight / captcoc.vbin,
  	                        						new StringBuffer().append("PCO.").append(camtype[iCamGroup]).append(" live panel").toString() );
  	    	
    livepanel.imp.show();
    // The window wraps the same ImagePlus and canvas the panel created, so the panel must exist
    // first.
    custwin=new CustomWindow(livepanel);
    // Attached after the window is built, so later CheckType calls can change button states.
    livepanel.SetCustomWindow(custwin);
    // The initial button states are set here because CheckType ran before any window existed.
    if (imagetype == ImagePlus.COLOR_RGB && color == 1) {
      	custwin.EnableButton("buttonW", true); 
    } else {
      	custwin.EnableButton("buttonW", false); 
    }
    if (imagetype == ImagePlus.GRAY16) {
      	custwin.EnableButton("buttonM", false); 
      	custwin.EnableButton("buttonN", false);
    } else {
      	custwin.EnableButton("buttonM", true); 
      	custwin.EnableButton("buttonN", true);         	
    }

    // Live settings are loaded and started before the loop, which then only reads frames while
    // live is set.
    retcode =	setupCOC(livecoc) ;
    if ( retcode !=	0)
    {
      IJ.error(new StringBuffer().append("Error with setupCOC code: ").append(Integer.toHexString(retcode)).toString());
      return;
    }
  
    retcode =	RunCOCAsVIDEO() ; 
    if ( retcode !=	0)
    {
      IJ.error(new StringBuffer().append("Error with RunCoc code: ").append(Integer.toHexString(retcode)).toString());
      return;
    }
    
    //add known macro commands to the list. If a macro command is not known, domacro returns an error message
    macrocmd mac;
    // The characters must match the switch cases below. Every branch registered here calls
    // ReleaseMacro, which a waiting domacro needs.
    mac = new macrocmd("acquire",'l');
    macrocmdlist.add(mac);
    
    mac = new macrocmd("minmax",   'm');
    macrocmdlist.add(mac);

    mac = new macrocmd("minmaxsmall", 'n');
    macrocmdlist.add(mac);
    
    mac = new macrocmd("whitebalance",'w');
    macrocmdlist.add(mac);
    
    mac = new macrocmd("exposure", 'e');
    macrocmdlist.add(mac);
  
    // Set only after setup succeeds. Macro calls made before this return the not-running message
    // instead of blocking.
    pco_globalhandle = this;
    
    long systemtime;
    long systemtimeout = 2500;
    long systemtimewait = -1;
    
    livecoc.active =	true;
	switchChar = ' ';
	livepanel.live=true;

	int [] roi=new int[4];   	
	   	     
    while(switchChar != 'Q')	{
      systemtime = System.currentTimeMillis();
      // After a macro command has run and 2500 ms pass with the loop idle, the loop switches to
      // 'u', the Read CamRam branch, and clears bMacroRunning.
      if (bMacroRunning && systemtime > systemtimewait && switchChar == ' ' ) {
		  switchChar = 'u';
		  systemtimewait=-1;
		  bMacroRunning = false;
      }
      switch(switchChar){
                                
        case 'u':  //Read Camram 
        	
          // Each branch clears switchChar before its work, so a button pressed while the branch
          // runs is kept for the next pass instead of being overwritten.
          switchChar=' ';
          livepanel.live=false;
          // The camera is stopped before its memory is queried or read.
          retcode =	StopCOC();      	  
	      if (retcode !=	0) {
	          IJ.error(new StringBuffer().append("Error with RunCoc code: ").append(Integer.toHexString(retcode)).toString());
	          return;
		  } 
          segmentinfo =	QryCamRam();
     
          if (LoadCamRamInput() )
          {           
       
          frmindex =	firstfrm;
          // Frames are read as 16-bit into a panel sized from the capture ROI.
          capturePanel ap= new capturePanel(ImagePlus.GRAY16, captcoc.actx, captcoc.acty, "CamRam Import");
          
          // With frames 1 to 10 and skip 2, frames 1, 4, 7 and 10 are read. At 10, 10 + 2 >= 10
          // holds, so that frame completes the stack.
          while(frmindex <= lastfrm ){
            if (	!loadAPicture(ap)) {
             IJ.error("Read Image from CamRam failed");
             break;
            }
            
            if (frmindex + skipfrm >= lastfrm) {  // no further frame to load
              ap.AddImage(true);
            } else {
              ap.AddImage(false);
            }                     
            frmindex++;
            frmindex += skipfrm;
          }  // end while load frame
         } // end if CamRAm Input was received 
         livecoc.active =	false;
         captcoc.active =	true;
         // Live view is restarted whether or not the dialog was accepted.
         startLive();
	 break;
                
	  case 's':  //recording of sequence           
	    switchChar=' ';
	    // The capture settings are loaded only when they are not already active, for example after
	    // a setup change.
	    if (!captcoc.active)
	    {
      	  retcode = setupCOC(captcoc);
          if (retcode != 0)
          {
      	      IJ.error(new StringBuffer().append("Error with setupCOC code: ").append(Integer.toHexString(retcode)).toString());
              return;
          }
          retcode = RunCOCAsVIDEO();
          if (retcode != 0)
          {
            IJ.error(new StringBuffer().append("Error with RunCoc code: ").append(Integer.toHexString(retcode)).toString());
          return;
          }
          livepanel.live=false;
	      captcoc.active=true;
	      livecoc.active=false;
	    }
	    
        timeLapse ();
        
        // While a macro sequence is running, live view is not restarted, so the capture settings
        // stay loaded for the next command.
        if (!bMacroRunning )
        {
        	startLive();
        }
	    break;
	  
    case 'c':  // image saving options			
	  switchChar= ' ';
	  saveSetup(szAcquirePath);
			  break;	  	
    case 'g':  // recording control
	  switchChar= ' ';
	  seqSetup();
			  break;
      // Capture setup copies the shared settings into livecoc, but gives live view the full binned
      // sensor and auto trigger. Exposure, timebase and gain follow only when explock is set,
      // inside inputCaptureCOC.
      case 'b': //capture setup	  	  
	    switchChar=' ';
	    if (inputCaptureCOC() )
	    {
          retcode = StopCOC();  //stop the camera
	      // Cleared so the next capture reloads the new capture settings.
	      captcoc.active=false;
          livecoc.memsegmode = captcoc.memsegmode;
          livecoc.dbimg = captcoc.dbimg;
          livecoc.hbin=captcoc.hbin;
          livecoc.vbin=captcoc.vbin;
          livecoc.trig=0;
          livecoc.delay = captcoc.delay;
          livecoc.roix1=1; 
          livecoc.roix2 =	ccdwidth / captcoc.hbin; 
          livecoc.roiy1=1; 
          livecoc.roiy2 =	ccdheight / captcoc.vbin; 
          livecoc.pixelrate = captcoc.pixelrate;
          livecoc.storemode = captcoc.storemode;
          livecoc.recsubmode = captcoc.recsubmode;
          livecoc.actsegment = captcoc.actsegment;
          livecoc.acquiremode = captcoc.acquiremode;
          livecoc.cool =	captcoc.cool; 
          livecoc.dbADC = captcoc.dbADC;          
          custwin.cp.rect.setSize(livecoc.roix2 - livecoc.roix1 + 1, livecoc.roiy2 - livecoc.roiy1 + 1);
          // Setting the type to -1 makes CheckType rebuild the processor at the new live size even
          // when the type is unchanged.
          custwin.cp.imagetype=-1;
          custwin.cp.CheckType(imagetype);
          startLive();
         }// end of input options  
	    break;
                                  
      case 'j': //timeStampControl
			
			switchChar=' ';
			timeStamping(sw); // image properties are marked
			
			break;	  
	       
      case 'l': //single snapshot 	
			switchChar=' ';
			if (bcmdiscommand) {
				Recorder.record("call", "PCOdotCamera_.PCO_macrocall", "aquire");
			}
			// Stops live polling so the default branch does not read frames into the live panel
			// during the capture.
			livepanel.live=false; 
      		if (!captcoc.active) {
	     	   retcode=setupCOC(captcoc);
	     	   if (retcode != 0) {
          	   	  IJ.error(new StringBuffer().append("Error with setupCOC code: ").append(Integer.toHexString(retcode)).toString());
                  ReleaseMacro();
          		  return;      	  
	           }
	     	   livecoc.active=false;
	           captcoc.active=true;          
      		}
		  
    	  retcode = RunCOCAsVIDEO();
          if (retcode != 0)
          {
        	  IJ.error(new StringBuffer().append("Error with RunCoc code: ").append(Integer.toHexString(retcode)).toString());
               ReleaseMacro();
               return;
          }
          
          // With any trigger mode other than auto, RunCOCAsVIDEO is called a second time before
          // the capture waits for the trigger.
          if (captcoc.trig!=0)
          {
           retcode = RunCOCAsVIDEO();
           if (retcode != 0)
           {
            IJ.error(new StringBuffer().append("Error with RunCoc code: ").append(Integer.toHexString(retcode)).toString());
                    ReleaseMacro();
                    return;
                   }
                   IJ.showStatus("Waiting for trigger ......");
                  }
          takeAPicture();
          // Wakes a waiting domacro whether the capture succeeded or not.
          ReleaseMacro();
          if (!bMacroRunning )
          {
             startLive();  
          }
			break;		             
      case 'q': //liveview setup           
	    switchChar=' ';
	    if (inputLiveCOC() )
	    {    
	      startLive();  
	    } // end of setup options  	  
	    break;  
                 
      case 'e':  //exposure setup 

	    switchChar=' ';
	    
	    // A value of 0 or less from a macro is replaced by 8 in the current capture timebase, and
	    // the warning becomes the macro's reply.
	    if(iMacroValue <= 0)
        {
            sMakroMessage ="Pcodotcamera_.java: Exposure must not be 0!";
        	iMacroValue = 8;
        }
	    	    
	    captcoc.exposure = iMacroValue;
        // Only the capture exposure changes. The next capture reloads captcoc because it is no
        // longer active.
        captcoc.active=false;

        ReleaseMacro();
        
	    break;	  
      
                 
      case 'w':  // White Balance    	  

	    switchChar=' ';			
	    roi[0] =	whiteRect.x;
	    roi[1] =	whiteRect.y;
	    roi[2] =	whiteRect.width;
	    roi[3] =	whiteRect.height;
	    int[] retvalw = WhiteBalance(roi);
	    // A nonzero fourth element means the balance failed. The first three returned values are
	    // still copied to both COCs.
	    if (retvalw[3] != 0)
	    {
             		IJ.error("Whitebalance failed (ROI to small or low light)");
	    }
					 
	    // The gains reach the camera in slots 20 to 22 the next time setupCOC sends either COC.
	    livecoc.red =	retvalw[0]  ;
	    livecoc.green =	retvalw[1];   
	    livecoc.blue =	retvalw[2]; 
        	captcoc.red =	retvalw[0]  ;
        	captcoc.green =	retvalw[1]  ;
        	captcoc.blue =	retvalw[2]   ;
        ReleaseMacro();
	    break;	  
                 

     case 'm':  //autoMinMax1	
	    
	    switchChar=' ';

	    roi[0] =	whiteRect.x;
	    roi[1] =	whiteRect.y;
	    roi[2] =	whiteRect.width;
	    roi[3] =	whiteRect.height;
	    // Mode 0 here and mode 1 in the 'n' branch are the only difference between the two min/max
	    // commands.
	    int[] retvalm = AutoMinMax(0,roi);
	    livecoc.minlut   =retvalm[0];
	    livecoc.maxlut   =retvalm[1];  
		captcoc.minlut =  retvalm[0];
        captcoc.maxlut =  retvalm[1]; 
        autofit=false; 
        // The range is scaled to 16-bit display values, for example minlut 100 with iMaxValue 4095
        // gives 100 * 65535 / 4095 = 1600.
        if (livepanel.imagetype==ImagePlus.GRAY16) livepanel.ip.setMinAndMax(livecoc.minlut*65535/iMaxValue,livecoc.maxlut*65535/iMaxValue);
        ReleaseMacro();
	    break;
        	      
	  case 'n':  //autoMinMax
	    switchChar=' ';

	    roi[0] =	whiteRect.x;
	    roi[1] =	whiteRect.y;
	    roi[2] =	whiteRect.width;
	    roi[3] =	whiteRect.height; 
	    
	    int[] retvaln = AutoMinMax(1,roi);
	    livecoc.minlut   =retvaln[0];
	    livecoc.maxlut   =retvaln[1];  
		captcoc.minlut =  retvaln[0];
        captcoc.maxlut =  retvaln[1];
        if (livepanel.imagetype==ImagePlus.GRAY16) livepanel.ip.setMinAndMax(livecoc.minlut*65535/iMaxValue,livecoc.maxlut*65535/iMaxValue);
	    autofit=false;
        ReleaseMacro();
      	break;

      default:
         if (livepanel.live)
         {
           // A failed live frame ends the loop through 'Q'.
           if (!CaptureFrame(livepanel, sw.timeStamp)) {IJ.error(new StringBuffer().append("Can not get image for Liveview: ").append(Integer.toHexString(retcode)).toString()); switchChar='Q';}              
         }
      }   // end of switch loop

      // The idle check for the macro handshake runs only when no command is pending. It wakes
      // domacro and then waits until domacro has set the command, after which that command runs on
      // the next pass.
      synchronized(v)
      {
          if(bMacroCall && (switchChar == ' '))
          {
          	ReleaseMacro();

            try{       	  
                v.wait();
            }catch(InterruptedException e){};       
           
            bMacroCall = false;
            bMacroRunning = true;
            // Starts the 2500 ms window that is checked at the top of the loop.
            systemtimewait = systemtime + systemtimeout;
           }    
       }  
    } // End Camera Thread (While loop)
	
    	
	// Cleared first, so macro calls made during shutdown get the not-running message.
	pco_globalhandle = null;

    // Most settings are saved from captcoc. The image type is saved from livecoc, and the serial
    // is saved so the next run can tell whether the camera changed.
    Prefs.set("pco.autofit", autofit);
    Prefs.set("pco.explock",explock);
    Prefs.set("pco.dbimg",dbimg);
    Prefs.set("pco.dbADC",dbADC);
    Prefs.set("pco.ignoreROI",ignoreROI);
    Prefs.set("pco.viewsinglesnap",bviewsinglesnap);
    Prefs.set("pco.memsegmode",captcoc.memsegmode);
    Prefs.set("pco.dbimg",captcoc.dbimg);
    Prefs.set("pco.hbin",captcoc.hbin);
    Prefs.set("pco.vbin",captcoc.vbin);
    Prefs.set("pco.gain",captcoc.gain);
    Prefs.set("pco.trig",captcoc.trig);
    Prefs.set("pco.delay",captcoc.delay);
    Prefs.set("pco.exposure",captcoc.exposure);
    Prefs.set("pco.timebase",captcoc.timebase);
    Prefs.set("pco.pixelrate",captcoc.pixelrate);
    Prefs.set("pco.storemode",captcoc.storemode);
    Prefs.set("pco.recsubmode",captcoc.recsubmode);
    Prefs.set("pco.actsegment",captcoc.actsegment);
    Prefs.set("pco.acquiremode",captcoc.acquiremode);
    Prefs.set("pco.cool",captcoc.cool);
    Prefs.set("pco.dbADC",captcoc.dbADC);
    Prefs.set("pco.imagetype", livecoc.imagetype);
    Prefs.set("pco.number",sq.number);
    Prefs.set("pco.interval",sq.interval);
    Prefs.set("pco.timeStamp",sw.timeStamp);
    Prefs.set("pco.select",sw.select);
    Prefs.set("pco.roix1",captcoc.roix1);
    Prefs.set("pco.roix2",captcoc.roix2);
    Prefs.set("pco.roiy1",captcoc.roiy1);
    Prefs.set("pco.roiy2",captcoc.roiy2);
    Prefs.set("pco.cameraserialnumber",iSerialnumber);
    Prefs.set("pco.red",captcoc.red);
    Prefs.set("pco.green",captcoc.green);
    Prefs.set("pco.blue",captcoc.blue);
    Prefs.set("pco.minlut",captcoc.minlut);
    Prefs.set("pco.maxlut",captcoc.maxlut);
    Prefs.set("pco.igamma",captcoc.igamma);
    Prefs.set("pco.isaturation",captcoc.isaturation);
    Prefs.set("pco.maxx",captcoc.maxx);
    Prefs.set("pco.maxy",captcoc.maxy);
    Prefs.savePreferences();            
    retcode = ReleaseCamera();
    if ( retcode !=  0 ) {
       	IJ.error(new StringBuffer().append("Can not release camera: ").append(Integer.toHexString(retcode)).toString());
        return;
    }
    livecoc.active=false;
    captcoc.active=false;
            
    // close current window
    livepanel.imp.changes=false;
    // The changes flag is cleared just before, so closing does not ask to save the live image.
    livepanel.imp.close();
    
    //SC2_Cam.txt is not required any more and is deleted in the pco.camera directory
    szDllPathName = new StringBuffer().append(szDllPathName).append("\\plugins\\PCO\\SC2_Cam.txt").toString();
    // Delete failures are ignored. File.delete reports failure by returning false, and the Error
    // catch covers anything thrown.
    try {		            	             	          
    	File f = new File(szDllPathName);
    	f.delete();
    } catch(Error e) {}
} // end of "public void run(String arg)" 
       

/**
 * Loads livecoc, starts video, and only then marks live as the active COC. On failure it reports
 * the error and returns false with the flags unchanged.
 */
public boolean startLive()
{
  int retcode =	setupCOC(livecoc) ;
  if ( retcode !=	0)
  {
    IJ.error(new StringBuffer().append("Error with setupCOC code: ").append(Integer.toHexString(retcode)).toString());
    return(false);
  }

  retcode =	RunCOCAsVIDEO() ; 
  if ( retcode !=	0)
  {
    IJ.error(new StringBuffer().append("Error with RunCoc code: ").append(Integer.toHexString(retcode)).toString());
    return(false);
  }

  livecoc.active=true;
  captcoc.active=false;
  livepanel.live=true;

  return(true);
}


/**
 * Called from window callbacks. It only requests the exit by setting 'Q'; run() does the cleanup
 * when its loop next checks the condition.
 */
public int SayGoodBye()
{
    livepanel.live=false;       
	livecoc.active = false;
    captcoc.active = false;
    switchChar = 'Q';
    return(0);        
}



/**
 * Dialog values must be read in the order they were added. The auto-save checkbox exists only when
 * single snaps are shown, so it is read only in that case and is forced on otherwise.
 */
public boolean saveSetup(String szpathName)
{
	GenericDialog tgd = new GenericDialog("Save Files As", IJ.getInstance());
  	tgd.addStringField("Folder path: ImageJ\\Acquired\\", fn.folder);
    tgd.addCheckbox("Use absolute path:", fn.useabsPath);
    tgd.addStringField("Absolute folder path:", fn.absPath);
    tgd.addStringField("File Prefix:", fn.prefix);
    tgd.addNumericField("Serial #:", fn.imageNumber, 0);
    if (!bviewsinglesnap)  {
      fn.autoSave=true;
      tgd.addMessage("Auto Save Single Capture enabled:\r\nsee capture setup / view single image");
    } else {
  	  tgd.addCheckbox("Auto Save (for Single Capture):", fn.autoSave);
    }
  	tgd.showDialog();
    if (tgd.wasCanceled()) return false;
  	fn.folder=tgd.getNextString();
    fn.useabsPath=tgd.getNextBoolean();
    fn.absPath=tgd.getNextString();
  	fn.prefix=tgd.getNextString();
  	fn.imageNumber=(int) tgd.getNextNumber();
  	if (bviewsinglesnap) fn.autoSave=tgd.getNextBoolean();
  	// user specific folder
   szpathName = new StringBuffer().append(szpathName).append("\\").toString();
   szpathName = new StringBuffer().append(szpathName).append(fn.folder).toString();
   new File(szpathName).mkdir();
   // The absolute path must end with a backslash, because setPathName appends the file name
   // directly.
   if(!fn.absPath.endsWith("\\"))   fn.absPath+='\\';
   fn.setPathName(fn.folder, fn.prefix);  	
   fn.savefileName_Prefs();
   return true;
}

/**
 * Edits the sequence count and interval together with the same file fields as saveSetup, and
 * stores the file settings. Unlike saveSetup, it creates no folder.
 */
public boolean seqSetup()
{
	  GenericDialog jgd = new GenericDialog("Recording Control", IJ.getInstance());
  	  jgd.addNumericField("Number of Frames:", sq.number, 0);
  	  jgd.addNumericField("Interval(>Exposure+150 for full area):", sq.interval, 0);
    	jgd.addStringField("Folder path: ImageJ\\Acquired\\", fn.folder);
      jgd.addCheckbox("Use absolute path:", fn.useabsPath);
      jgd.addStringField("Absolute folder path:", fn.absPath);
      jgd.addStringField("File Prefix:", fn.prefix);
      jgd.addNumericField("Serial #:", fn.imageNumber, 0);
  	  jgd.showDialog();
      if (jgd.wasCanceled()) return false;
  	  sq.number=(int) jgd.getNextNumber();
  	  sq.interval=(int) jgd.getNextNumber();
    	  fn.folder=jgd.getNextString();
      fn.useabsPath=jgd.getNextBoolean();
      fn.absPath=jgd.getNextString();
  	  fn.prefix=jgd.getNextString();
  	  fn.imageNumber=(int) jgd.getNextNumber();
      if(!fn.absPath.endsWith("\\"))   fn.absPath+='\\';
  	  fn.setPathName(fn.folder, fn.prefix);
  	  fn.savefileName_Prefs();
      return true;
}

/**
 * Clamps to the 0..255 range: 300 gives 255 and -5 gives 0.
 */
public int Check255(int icheck)
{
	  if (icheck > 255)   icheck=255;
	  if (icheck<0)  icheck=0;       
	  return(icheck);
}

/**
 * Returns one end of a valid range. With iMaxValue 4095, imin 5000 and imax 100, the min call
 * gives 4094, then 99 because it must stay below imax. The max call with 99 and 100 gives 100.
 */
public int CheckLut(int imin, int imax, boolean bretmax)
{
	  if (imin < 0) imin=0;
      if (imin > iMaxValue-1) imin=iMaxValue-1;
      if (imax > iMaxValue) imax=iMaxValue;
      if (imax < 1 ) imax=1;             
      
	  if (bretmax)
	  {
        if (imax <= imin ) imax=imin+1;
        return ( imax);
	  } else {
        if (imin >= imax ) imin=imax-1;
        return ( imin);
	  } 
}


/**
 * Edits livecoc from a dialog whose LUT fields depend on livecoc.imagetype. With explock,
 * exposure, timebase and gain are copied to captcoc. It returns with livecoc marked active and
 * captcoc inactive, and the caller then runs startLive.
 */
public boolean inputLiveCOC()
{
    GenericDialog bgd = new GenericDialog("LiveView Setup", IJ.getInstance());
      bgd.addNumericField("Exposure:", livecoc.exposure, 0);
      bgd.addChoice("Exposure Time Unit:", Timebaseitems, Timebaseitems[livecoc.timebase]);
      // The gain choice is shown only when feature[5] is above 1, and it is read back under the
      // same condition.
      if (feature[5]>1)
        bgd.addChoice("Digital Gain:", gitems, gitems[livecoc.gain]);
  	  bgd.addCheckbox("Lock exposure time for Capture Setup", explock);
  	  bgd.addMessage("--Lookup Table Management--");
  	  switch (livecoc.imagetype) {
  	  case ImagePlus.GRAY8:
  	    bgd.addSlider("Minimum lut value:", 0, iMaxValue ,livecoc.minlut);
  	    bgd.addSlider("Maximum lut value:", 0, iMaxValue ,livecoc.maxlut);
  	    bgd.addCheckbox("Lock This LUT for Capture", lutlock);
  	    bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
  	  case ImagePlus.GRAY16:
  	    bgd.addCheckbox("Display Auto Fit", autofit);
  	    break;
  	  case ImagePlus.COLOR_RGB:
        bgd.addSlider("Minimum lut value:", 0, iMaxValue, livecoc.minlut);
        bgd.addSlider("Maximum lut value:", 0, iMaxValue, livecoc.maxlut);
        bgd.addSlider("Color saturation", 0, 500, captcoc.isaturation);
        bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
       	break;
  	  default:
  	    break;
  	  }
    bgd.showDialog();
    if (bgd.wasCanceled()) return false;
    
    livecoc.exposure=(int) bgd.getNextNumber();
    // Exposure is at least 1 timebase unit.
    if (livecoc.exposure<=0) livecoc.exposure=1;
    if (livecoc.exposure>3000 && livecoc.timebase==2) livecoc.exposure=3000;
    livecoc.timebase=bgd.getNextChoiceIndex();
 	if (feature[5]>1)
      livecoc.gain=bgd.getNextChoiceIndex();
    explock=bgd.getNextBoolean();
    if (explock) {
          captcoc.exposure=livecoc.exposure;
          captcoc.timebase=livecoc.timebase;
          captcoc.gain=livecoc.gain;
          }
  	  switch (livecoc.imagetype) {
  	  case ImagePlus.GRAY8:
  	    livecoc.minlut=  (int) bgd.getNextNumber();
	    livecoc.maxlut=  (int) bgd.getNextNumber(); 
 	    livecoc.minlut= CheckLut(livecoc.minlut, livecoc.maxlut, false);
	    livecoc.maxlut= CheckLut(livecoc.minlut, livecoc.maxlut, true);
	    lutlock=bgd.getNextBoolean();
	    // With lutlock, the live range is also applied to captures.
	    if (lutlock) {
          captcoc.minlut =  livecoc.minlut;
          captcoc.maxlut =  livecoc.maxlut; 
	    }
        captcoc.igamma=   (int) bgd.getNextNumber();
        livecoc.igamma   =  captcoc.igamma; 
        break;
  	  case ImagePlus.GRAY16:
  	    autofit = bgd.getNextBoolean();
  	    break;
  	  case ImagePlus.COLOR_RGB:
	    livecoc.minlut=  (int) bgd.getNextNumber();
	    livecoc.maxlut=  (int) bgd.getNextNumber(); 
 	    livecoc.minlut= CheckLut(livecoc.minlut, livecoc.maxlut, false);
	    livecoc.maxlut=CheckLut(livecoc.minlut, livecoc.maxlut, true);
        captcoc.isaturation=   (int) bgd.getNextNumber();
        livecoc.isaturation   =  captcoc.isaturation; 
        captcoc.igamma=   (int) bgd.getNextNumber();
        livecoc.igamma   =  captcoc.igamma; 
	    break;
  	  default:
  	    break;
  	  }
      captcoc.active=false;
      livecoc.active=true; 
      return true;
    }

/**
 * Edits captcoc from a dialog whose fields depend on feature flags, the camera group and
 * captcoc.imagetype, and reads them back in the same order under the same conditions. It then
 * converts the ROI to binned sensor coordinates, recomputes the size, checks cooling and memory
 * segment values, and copies exposure to livecoc when explock is set.
 */
public boolean inputCaptureCOC()
{
	    GenericDialog bgd = new GenericDialog("Capture Setup", IJ.getInstance());
  	    bgd.addChoice("Trigger mode:", trigitems, trigitems[captcoc.trig]);
  	    if (feature[6]>1) 			
  	      bgd.addChoice("Horizontal Bin:", hitems, hitems[ibinindex[captcoc.hbin]]);
  	    if (feature[7]>1) 			
  	      bgd.addChoice("Vertical Bin:", vitems, vitems[ibinindex[captcoc.vbin]]);
  	    if (feature[5]>1) 
          bgd.addChoice("Digital Gain:", gitems, gitems[captcoc.gain]);

  	    // Group 1 never shows pixel rate, memory partition or ignore-ROI choices, which is why
  	    // PixRateitems can stay null for it.
  	    if (iCamGroup != 1)
  	    {
          // only a few cameras support multiple pixelrates 
          bgd.addChoice("PixelRate:", PixRateitems, PixRateitems[captcoc.pixelrate]);
  	      bgd.addChoice("Camera Memory Partition:", memsegitems, memsegitems[captcoc.memsegmode]);  		
    	  bgd.addChoice("Current Operation Memory:", actsegitems, actsegitems[captcoc.actsegment]); 
    	  bgd.addCheckbox("Ignore ROI (reset to full)", ignoreROI);  		
   	    }
   	    
          bgd.addChoice("Delay/Exposure Time Unit:", Timebaseitems, Timebaseitems[captcoc.timebase]);
          bgd.addNumericField("Delay:", captcoc.delay, 0);
          bgd.addNumericField("Exposure:", captcoc.exposure, 0);
          // The cooling field is shown only when feature[12] is negative.
          if ( feature[12] < 0)
            bgd.addNumericField("Cooling Temperature:", captcoc.cool, 0);
          if (feature[3]>0){
            bgd.addCheckbox("Double Image",(captcoc.dbimg==1));
          }
          if (feature[4]>1){
            bgd.addCheckbox("Double ADC converters", (captcoc.dbADC==1));
          }
  	  
  	  bgd.addMessage("--Lookup Table Management--");
  	  switch (captcoc.imagetype) {
  	  case ImagePlus.GRAY8:
  	    bgd.addSlider("Minimum lut value:", 0, iMaxValue, captcoc.minlut);
  	    bgd.addSlider("Maximum lut value:", 0, iMaxValue, captcoc.maxlut);
  	    bgd.addCheckbox("Lock This LUT for Capture", lutlock);
  	    bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
  	    break;
  	  case ImagePlus.GRAY16:
  	    bgd.addCheckbox("Display Auto Fit", autofit);
  	    break;
  	  case ImagePlus.COLOR_RGB:
        bgd.addSlider("Minimum lut value:", 0, iMaxValue, captcoc.minlut);
        bgd.addSlider("Maximum lut value:", 0, iMaxValue, captcoc.maxlut);
        bgd.addSlider("Color saturation", 0, 500, captcoc.isaturation);
        bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
        break;     
  	  default:
  	    break;
  	  }
        bgd.addCheckbox("View single snap image", bviewsinglesnap);
	    bgd.showDialog();
     	if (bgd.wasCanceled()) return false;
    
        captcoc.trig=bgd.getNextChoiceIndex();
        int hindex=0;
        if (feature[6]>1)  hindex = bgd.getNextChoiceIndex();
        int vindex=0;
  	    if (feature[7]>1)  vindex = bgd.getNextChoiceIndex();
  	    if (feature[5]>1) 
  	       captcoc.gain=bgd.getNextChoiceIndex(); 	    
   	    if (iCamGroup!=1)
  	    {
           captcoc.pixelrate=bgd.getNextChoiceIndex();   		
  		   captcoc.memsegmode = bgd.getNextChoiceIndex();
      	   captcoc.actsegment = bgd.getNextChoiceIndex(); 
     	   ignoreROI = bgd.getNextBoolean();		
   	    }
        captcoc.timebase=bgd.getNextChoiceIndex();       	
     	captcoc.delay=(int) bgd.getNextNumber();      
        captcoc.exposure=(int) bgd.getNextNumber();
        if (captcoc.exposure<=0) captcoc.exposure=1;
        if ( feature[12] < 0)
          captcoc.cool=(int) bgd.getNextNumber();
        if ( feature[3] > 0){
          captcoc.dbimg=(bgd.getNextBoolean())?1:0;
        }
        if (feature[4]>1){
            captcoc.dbADC=(bgd.getNextBoolean())?1:0;        		
       }
  	  switch (captcoc.imagetype) {
  	  case ImagePlus.GRAY8:
  	    captcoc.minlut=  (int) bgd.getNextNumber();
	    captcoc.maxlut=  (int) bgd.getNextNumber(); 
 	    captcoc.minlut= CheckLut(captcoc.minlut, captcoc.maxlut, false);
	    captcoc.maxlut= CheckLut(captcoc.minlut, captcoc.maxlut, true);
	    lutlock=bgd.getNextBoolean();
        if (lutlock) {
           livecoc.minlut =  captcoc.minlut;
           livecoc.maxlut =  captcoc.maxlut; 
        }
 	    captcoc.igamma=   (int) bgd.getNextNumber();
 	    livecoc.igamma   =  captcoc.igamma; 
  	    break;
  	  case ImagePlus.GRAY16:
  	    autofit = bgd.getNextBoolean();
  	    break;
  	  case ImagePlus.COLOR_RGB:
   	    captcoc.minlut=  (int) bgd.getNextNumber();
	    captcoc.maxlut=  (int) bgd.getNextNumber(); 
 	    captcoc.minlut= CheckLut(captcoc.minlut, captcoc.maxlut, false);
	    captcoc.maxlut= CheckLut(captcoc.minlut, captcoc.maxlut, true);
        captcoc.isaturation=   (int) bgd.getNextNumber();
        livecoc.isaturation   =  captcoc.isaturation; 
        captcoc.igamma=   (int) bgd.getNextNumber();
        livecoc.igamma   =  captcoc.igamma; 
  	    break;
  	  default:
  	    break;
    	  } 
        bviewsinglesnap = bgd.getNextBoolean();
        // With single snaps not shown, saving is forced on so the image is not lost.
        if (bviewsinglesnap == false ){fn.autoSave = true;} // force saving image if not shown
    
		  // The choice indexes become factors, for example vindex 3 gives vertical binning 8.
		  captcoc.hbin=hbins[hindex];
		  captcoc.vbin=vbins[vindex];
  		  if (ignoreROI)
  		  {
            captcoc.roix2 = ccdwidth;
            captcoc.roix1 = 1;
            captcoc.roiy2 = ccdheight;
            captcoc.roiy1 = 1;
  		  } else {
            // newRect is in the binned pixels of the live image: back to sensor pixels first
            captcoc.roix1 = newRect.x*livecoc.hbin+1;
            captcoc.roiy1 = newRect.y*livecoc.vbin+1;
            captcoc.roix2 = (newRect.width+newRect.x)*livecoc.hbin;
            captcoc.roiy2 = (newRect.height+newRect.y)*livecoc.vbin;
          }

          // Converted to the new binning on the binned axes only. Continuing the example with hbin
          // 2: roix2 500 / 2 = 250, roix1 101 / 2 + 1 = 51, so actx is 200.
          if((hindex+vindex) > 0)
          {
           // convert the ROI to binned pixels
           if(hindex > 0)
           {
               captcoc.roix2 = captcoc.roix2/captcoc.hbin;
               captcoc.roix1 = captcoc.roix1/captcoc.hbin + 1;
           }
           if(vindex > 0)
           {
               captcoc.roiy2 = captcoc.roiy2/captcoc.vbin;
               captcoc.roiy1 = captcoc.roiy1/captcoc.vbin + 1;
           }
          }
          
          captcoc.actx=captcoc.roix2 - captcoc.roix1 + 1;
          captcoc.acty=captcoc.roiy2 - captcoc.roiy1 + 1;
          // In double image mode the frame holds two images stacked vertically, so the height is
          // doubled.
          if ( captcoc.dbimg>0) captcoc.acty=2*captcoc.acty;

          // Temperatures outside -40..20 are replaced by -12, the default.
          if ( (captcoc.cool > 20) || (captcoc.cool < -40) )
          {
          		 IJ.showMessage("- Warning -- cooling temperature invalid, default -12 used");
          		 captcoc.cool=-12;
          }	
          // The active segment must exist in the chosen partition: index 1 allows segments 0 and
          // 1, index 3 allows 0 to 2, and index 4 allows 0 to 3.
          if ((captcoc.actsegment > captcoc.memsegmode) || 
          	  ((captcoc.memsegmode >= 2) && (captcoc.actsegment == captcoc.memsegmode)) )
          {
          		 IJ.showMessage("- Warning -- memory segment invalid, default used");
          		 captcoc.actsegment =  0;
          }	          
          if (explock) 
          {  // correct exposure
             livecoc.exposure=captcoc.exposure;
             livecoc.timebase=captcoc.timebase;
             livecoc.gain=captcoc.gain;
          }     
          // Read CamRam offers by default the segment selected here, once it has been clamped to
          // 1..4.
          loadsegment=captcoc.actsegment;
          return true;
	    }
    	
/**
 * Shows what camera memory holds and asks which segment and frames to read. It returns false on
 * cancel or invalid input and leaves the stored range unchanged in that case.
 */
public boolean LoadCamRamInput()  
{			
    GenericDialog bgd = new GenericDialog("Read CamRam", IJ.getInstance());	

		bgd.addMessage("images (and resolution) in CamRam Segments: ");
		bgd.addTextAreas("Segment1: \nSegment2:\nSegment3:\nSegment4:",
    		                         new StringBuffer(" ").append(segmentinfo[1]).append("\t(").append(segmentinfo[2]).append(" by ").append(segmentinfo[3]).append(")")
    		                                   .append("\n ").append(segmentinfo[4]).append("\t(").append(segmentinfo[5]).append(" by ").append(segmentinfo[6]).append(")")
    		                                   .append("\n ").append(segmentinfo[7]).append("\t(").append(segmentinfo[8]).append(" by ").append(segmentinfo[9]).append(")")
                                                 .append("\n ").append(segmentinfo[10]).append("\t(").append(segmentinfo[11]).append(" by ").append(segmentinfo[12]).append(")").toString(),
                                          4, 22);

		// Group 0 shows two temperatures and the other groups show three.
		if (iCamGroup==0)
		  bgd.addMessage(new StringBuffer("\nCamera current temperatures:\nElectronics: ").append(segmentinfo[14]).append("    Power Unit: ").append(segmentinfo[15]).append("\n").toString());  
      else 
         bgd.addMessage(new StringBuffer("\nCamera current temperatures \nCCD: ").append(segmentinfo[13]).append("    Electronics: ").append(segmentinfo[14]).append("    Power Unit: ").append(segmentinfo[15]).append("\n").toString());  
  		 if ((loadsegment <1) || (loadsegment >4))
  		 	loadsegment =1;
  		bgd.addChoice("Memory Segment:", actsegitems, actsegitems[loadsegment-1]); 
 
		bgd.addNumericField("First Frame to Load:", firstfrm, 0);
  		bgd.addNumericField("Last Frame to Load:", lastfrm, 0);
  		bgd.addNumericField("Frames to skip:", skipfrm, 0);
  		bgd.showDialog();
		if (bgd.wasCanceled()) return false;
		  int segment=bgd.getNextChoiceIndex(); 
		  int first=(int) bgd.getNextNumber();
		  int last=(int) bgd.getNextNumber();
		  int skip=(int) bgd.getNextNumber();
		  // Rejects a last frame beyond the segment's image count, a negative skip, or a skip
		  // wider than the range. With frames 1 to 10, a skip of 10 is rejected and a skip of 9
		  // loads 1 and 10.
		  if ( (segmentinfo[3*segment+1]<last) || (skip>last-first) || (skip<0) ) return false;
		  // A reversed range collapses to the single first frame.
		  if (last<first) { last=first;skipfrm=0;};
		  loadsegment=segment+1;
		  firstfrm=first;
      	  lastfrm=last;
		  skipfrm=skip;
		  return(true);
}

/**
 * Returns with the stopwatch settings unchanged on cancel. On OK in stopwatch mode it also
 * restarts the timer.
 */
public void timeStamping(stopWatch sw)  
{				
    GenericDialog bgd = new GenericDialog("Time Stamp Control", IJ.getInstance());	

		bgd.addCheckbox("Apply Time Stamp", sw.timeStamp);
  		bgd.addChoice("Choice of Timing:", titems, titems[sw.select]);
  		bgd.addMessage("------OK resets StopWatch timer each time--------");
  		bgd.showDialog();
		if (bgd.wasCanceled()) return;
		sw.timeStamp=bgd.getNextBoolean(); 
        sw.select=bgd.getNextChoiceIndex();
        if ( sw.select == 0 ) sw.resetStopWatch ();
		return;
}

			// trigged time delayed or timed lapse sequence      
public void timeLapse()
{		  		  
  // Captures into a new panel shown in a TimeLapseWindow and saves each frame at once. It stops on
  // window close, Break, a failed capture, a failed save, or when a capture plus save took longer
  // than the interval.
  long time, nextTime;
  int count=0;
  // The panel uses the current image type and the capture ROI size.
  capturePanel tp=new capturePanel(imagetype, captcoc.actx, captcoc.acty, new StringBuffer().append("Recording: ").append(fn.prefix).toString());
  tp.capture=true;
  tp.imp.show();
  new TimeLapseWindow(tp);
  // windowFlag and live are cleared from TimeLapseWindow on the window event thread and checked
  // here between frames.
  while (tp.windowFlag && count < sq.number + 1)  {
  if (!CaptureFrame(tp, sw.timeStamp)) {break;}
  time=System.currentTimeMillis();
  // The interval is measured from the end of the capture, so saving time counts against it.
  nextTime=time+sq.interval;
  try {
    if (!autoSaveImage(tp.imp, fn)) throw new Exception(fn.fileName);
    tp.imp.setTitle(new StringBuffer().append("Recording:").append(fn.fileName).toString());
  }catch (Exception e) {
    // After a failed save, the loop's next pass opens Recording Control so the path can be
    // changed.
    switchChar='g';
    tp.live = false;
    IJ.showMessage("Cannot Save the Image on Disk");
    return;
  }
  IJ.showStatus(new StringBuffer().append(count).append("/").append(sq.number).append(" Captured").toString());
  time=System.currentTimeMillis();     
  if (!tp.live) {
    IJ.showMessage(new StringBuffer().append("Sequence terminated by user, ").append(count).append(" images recorded").toString());          
    break;
  }
  // Waits the rest of the interval. If the interval is already used up, the recording ends with an
  // error.
  if (time < nextTime) {      
    IJ.wait((int)(nextTime-time));
    nextTime=nextTime+sq.interval;    
    } else {
        IJ.error(new StringBuffer().append("Interval is too short to follow!").append(time-nextTime).append(", ").append(count).append(" images recorded").toString()); 
        break;
    }
    count++;
  }
  if (count >= sq.number)
   IJ.showMessage("TimeLapse Complete");    
  tp.imp.hide(); 
}  

/**
 * Captures one frame into a new panel, saves it if auto-save is on, and shows it if single snaps
 * are viewed. The button reads Stop Single while the capture waits, and pressing it ends the wait
 * in CaptureFrame.
 */
public boolean takeAPicture()
{				       
  int takeimagetype=livecoc.imagetype;
  // Colour captures with binning are taken as 8-bit images on the colour camera.
  if ( (captcoc.vbin>1 || captcoc.hbin>1) && livecoc.imagetype == ImagePlus.COLOR_RGB && color==1 ) {
    takeimagetype=ImagePlus.GRAY8;  
  }
  capturePanel ap= new capturePanel(takeimagetype, captcoc.actx, captcoc.acty,
                                    "Acquired");
  ap.capture = true;
  custwin.SetButtonTextL(1);
  
  try {          		
      	if (!CaptureFrame(ap, sw.timeStamp)) {IJ.error("Cannot Capture Frame."); custwin.SetButtonTextL(0); return (false);}; // picture capture into panel
        custwin.SetButtonTextL(0);
    	if (fn.autoSave)
    	{
    		// On a failed save the title keeps Acquired and the loop opens Recording Control next.
    		if (!autoSaveImage(ap.imp, fn)) {switchChar='g';} else {ap.imp.setTitle(fn.fileName);}
    	}  
    	if (bviewsinglesnap) ap.imp.show(); 
        return (true); 
  } catch (Exception e) {IJ.showMessage("Unexpected Error! ??"); return (false);}               
}

/**
 * Reads the current frmindex into the given panel, saves it if auto-save is on, and shows it. Each
 * frame is shown as it arrives, before the stack is built.
 */
public boolean loadAPicture(capturePanel ap )
{				       
  try {          
      	if (!LoadFrame(ap, sw.timeStamp)) {IJ.error("Cannot Load Frame from CamRam."); return (false);}; // picture load into panel
    	if (fn.autoSave)
    	{
    		if (!autoSaveImage(ap.imp, fn)) {switchChar='g';} else {ap.imp.setTitle(fn.fileName);}
    	}  
    	ap.imp.show();
        return (true); 
  } catch (Exception e) {IJ.showMessage("Unexpected Error! ??"); return (false);}               
}



/**
 * Packs the COC into the array layout SetUpCamera expects and returns its error code. The ROI the
 * camera returns is written back, and actx and acty are recomputed from it.
 */
public int setupCOC(COC coc)
{
	int errnum =0;
	int[] aiParams = new int[30];
	
	aiParams[0] = 	coc.memsegmode;
    aiParams[1] = 	coc.dbimg;		
    aiParams[2] = 	coc.hbin;  // Horizontal binning
    aiParams[3] = 	coc.vbin;  // Vertical binning
    aiParams[4] = 	coc.gain;  // 0 low gain 1 high gain
    aiParams[5] = 	coc.trig;  // 0 auto 1 software 2 external
    aiParams[6] = 	coc.delay;  // in timebase units
    aiParams[7] = 	coc.exposure; // exp time in timebase units
    aiParams[8] = 	coc.timebase;  // timebase select 2-milli 1-micro 0-nano
    aiParams[9] = 	coc.roix1;  // option for subwindow readout
    aiParams[10] = 	coc.roix2; //  option for subwindow readout
    aiParams[11] = 	coc.roiy1;   //  option for subwindow readout
    aiParams[12] = 	coc.roiy2;  //  option for subwindow readout		  		
    aiParams[13] = 	coc.pixelrate;
    aiParams[14] = 	coc.storemode;
    aiParams[15] = 	coc.recsubmode;
    aiParams[16] = 	coc.actsegment;
    aiParams[17] = 	coc.acquiremode;
    aiParams[18] = 	coc.cool;     // degrees celsius (20 to -40)
    // Sends the imagetype field of this class, which CaptureFrame keeps current, not
    // coc.imagetype.
    aiParams[19] = 	imagetype;     // actual imagetype
    aiParams[20] = 	coc.red;
    aiParams[21] = 	coc.green;
    aiParams[22] = 	coc.blue;
    aiParams[23] = 	coc.minlut;
    aiParams[24] = 	coc.maxlut;
    aiParams[25] = 	coc.igamma;
    aiParams[26] = 	coc.isaturation;
 


    // the camera may correct the ROI
    errnum = SetUpCamera(aiParams);
    
	// Read back from the array after SetUpCamera. For example, if 1 to 1600 comes back unchanged,
	// actx is 1600.
	coc.roix1=aiParams[9];
	coc.roix2=aiParams[10];
	coc.roiy1=aiParams[11];
	coc.roiy2=aiParams[12];
    
    coc.actx=coc.roix2 - coc.roix1 + 1;
    coc.acty=coc.roiy2 - coc.roiy1 + 1;
    
    return(errnum);
} 

    
 
/**
 * Fills the panel's processor with one frame and records the image type in the COCs. While the
 * panel is live, it repeats the native call as long as the result is 0x0102 and Single Capture has
 * not been pressed. It then applies a one-shot autofit on 16-bit images and an optional time stamp
 * before redrawing.
 */
public boolean CaptureFrame(capturePanel cp,  boolean timeStamp)  
{  	
  int errnum =0;
  exposing = true;
  
  // CheckType with the type the ImagePlus already has keeps the processor in step with it and
  // returns the type that selects the native call.
  int captimagetype = cp.CheckType( cp.imp.getType() );
  if (cp.capture) {
    captcoc.imagetype=captimagetype;
  } else {
    captcoc.imagetype=captimagetype;
    livecoc.imagetype=captimagetype;
  }
  imagetype=captimagetype;
  boolean bfirstcalled=true;
  
  do {
    switch (captimagetype ){
       	case ImagePlus.GRAY16:
       		short[] asPixels = (short[]) cp.ip.getPixels();
       		errnum = Acquire(asPixels, bfirstcalled);
    	    break;
    	case ImagePlus.COLOR_RGB: 
            int[] aiPixels = (int[]) cp.ip.getPixels();
            errnum = AcquireRGB(aiPixels, bfirstcalled);
    	    break;
    	default:
            byte[] abPixels = (byte[]) cp.ip.getPixels();
    		errnum = Acquire8(abPixels, bfirstcalled);
    	    break;
     } // end of switch
    // Later calls in the same capture tell the native side that they are retries.
    bfirstcalled=false;
    } while (cp.live && (errnum == 0x0102) && (switchChar != 'l'));


    // Still 0x0102 here means the wait ended, either because live was cleared or because Single
    // Capture was pressed again as Stop Single. switchChar is reset so that press does not start
    // another capture.
    if (errnum == 0x0102){
        switchChar = ' '; 
        return (false); 
    }
    // The automatic fit runs once and then clears autofit. Later frames keep the range it set.
    if (autofit && cp.imagetype==ImagePlus.GRAY16) { 
        int[] roi=new int[4];   	     
        switchChar=' ';
        roi[0] =	whiteRect.x;
        roi[1] =	whiteRect.y;
        roi[2] =	whiteRect.width;
        roi[3] =	whiteRect.height;
        int[] retvalm = AutoMinMax(0,roi);
	    captcoc.minlut =  retvalm[0];
        captcoc.maxlut =  retvalm[1]; 
        autofit=false; 
        cp.ip.setMinAndMax(captcoc.minlut*65535/iMaxValue,captcoc.maxlut*65535/iMaxValue);
    }  // IF AUTOFIT
    if (timeStamp ) sw.stampTime(cp.ip, timestyle[iCamGroup]);
    cp.imp.updateAndDraw();

    exposing = false;
    return true;
   
}

/**
 * Reads the frame at frmindex from segment loadsegment into the panel's 16-bit buffer. On a
 * nonzero result it reports the segment, frame and error code in hexadecimal.
 */
public boolean LoadFrame(capturePanel cp,  boolean timeStamp)  
{  	
  int errnum =0;
  short[] asPixels = (short[]) cp.ip.getPixels();
  if ( (errnum=LoadCamRam(loadsegment,frmindex,asPixels))!=0) {
     	IJ.error(new StringBuffer().append("Cannot load frame ").append(frmindex).append(" from CamRam segment ").append(loadsegment)
     	                                   		   .append(" \n err= ").append(Integer.toHexString(errnum)).toString()); 
     	return (false);
  }
  // Reapplies the processor's own current min and max as the display range.
  if (autofit) {     
      double min=cp.ip.getMin();
      double max=cp.ip.getMax();
      cp.ip.setMinAndMax(min,max);
  }
  if (timeStamp )  sw.stampTime(cp.ip, timestyle[iCamGroup]);
    cp.imp.updateAndDraw();
    return (true); 
}
    
    
    	
/**
 * The name is built from the current serial before the serial is incremented. Serial 0 writes
 * ACQ00000.TIF and leaves imageNumber at 1.
 */
private boolean autoSaveImage(ImagePlus imp, fileName fn)
{
  try {
    fn.setPathName(fn.folder, fn.prefix);
    fn.imageNumber+=1;
    FileSaver fs = new FileSaver(imp);
    if (!fs.saveAsTiff(fn.fileName)) return (false);
    IJ.showStatus(new StringBuffer().append("Saved as ").append(fn.fileName).toString());
    return (true);
   } catch (Exception e) {IJ.showMessage("Cannot save files"); return (false);}
}






public void SetInfoText(String cstext)
{
	custwin.SetInfoText(cstext);
}
	

// Window with a Break button that interrupts a time lapse recording

class TimeLapseWindow extends ImageWindow implements ActionListener, WindowListener
{
  /**
	 * Generated UID
	 */
	private static final long serialVersionUID = 1L;
	private Button buttonU;
  capturePanel cp;
  
  /**
   * Wraps the recording panel's image and canvas and adds a Break button below them.
   */
  TimeLapseWindow(capturePanel cp)
  {
  	super(cp.imp, cp.cc);
  	this.cp=cp;
  	setLayout(new FlowLayout());
  	addPanel();
  }
  
  void addPanel()
  {
  	Panel panel = new Panel();
  	panel.setLayout(new GridLayout(1,1, 0, 30));
  	buttonU = new Button("Break");
  	buttonU.addActionListener(this);
  	panel.add(buttonU);
  	add(panel);
  	pack();
  }
  
  /**
   * Closing the window also clears windowFlag, which ends the timeLapse loop even without the
   * Break button.
   */
  public void windowClosing(WindowEvent e)
  {
  	cp.live=false;  
  	cp.windowFlag = false;
  }
  
  public void actionPerformed(ActionEvent e) 
  {
  	Object b = e.getSource();
  	// Break clears only live. timeLapse checks it after each saved frame and then reports how many
  	// images were recorded.
  	if (b==buttonU) 
  		{cp.live=false;};  //Interrupt TimeLapse
  }
} // end class TimeLapseWindow (in PCOdotCamera_.java)  






 
// Canvas that turns a rectangular selection into the camera ROI



class CustomCanvas extends ImageCanvas
{
  /**
	 * Generated UID
	 */
	private static final long serialVersionUID = 1L;

CustomCanvas(ImagePlus imp) 
  {
  	super(imp);
  }
  
  
  /**
   * Turns a rectangle selection on the live canvas into the capture ROI after confirmation. It
   * does nothing unless a COC is active, ROI is not ignored and the rectangle tool is selected. It
   * updates newRect, whiteRect and the captcoc ROI, and clears captcoc.active so the next capture
   * reloads it.
   */
  public void mouseReleased(MouseEvent e)   
  {
  	super.mouseReleased(e);

    if ( !livecoc.active && !captcoc.active ) return;
    if (ignoreROI) return;
    if (Toolbar.getToolId()!=Toolbar.RECTANGLE) return;

  	Roi roi = imp.getRoi();
    // A copy of the current ROI, restored if the user cancels the confirmation.
    Rectangle lastRect = new Rectangle(newRect);  // the ROI as it stands, kept when the new one is cancelled
    String roiinfo;
    // Clicking without a selection resets to the full sensor in capture binning.
    if (roi==null) {
        newRect.x=0;
        newRect.y=0;
        newRect.width=ccdwidth/captcoc.hbin;
        newRect.height=ccdheight/captcoc.vbin;
        roiinfo="Select ROI with\nRectangular tool.";
    } else {
        Rectangle testrect = roi.getBoundingRect();
        // A selection smaller than 4 pixels on either side counts as the full frame.
        if (testrect.width<4|| testrect.height<4 ) {
          testrect.x=0;testrect.y=0;
          testrect.width=ccdwidth/captcoc.hbin;
          testrect.height=ccdheight/captcoc.vbin;
        }
        // White balance and min/max use the selection only when it is at least 50 pixels on each
        // side; otherwise they use the full frame.
        if (testrect.width<50 || testrect.height<50 ) {
          whiteRect.x=0;whiteRect.y=0;
          whiteRect.width=ccdwidth/captcoc.hbin;
          whiteRect.height=ccdheight/captcoc.vbin;        	  
        } else {
          whiteRect=testrect;
        }
        // When the selection is used for white balance, newRect and whiteRect are the same
        // Rectangle object, so the alignment below changes both.
        newRect=testrect;
        roiinfo="Reset to full ROI\nwith a single click.";
    }
    // Rounds down to the alignment step from feature[8] and feature[9]: with a step of 4, x 103
    // becomes 100 and width 401 becomes 400.
    if (feature[8]>1) {
      newRect.x= newRect.x/feature[8] * feature[8];
      newRect.width= newRect.width/feature[8] * feature[8];
    }
    if (feature[9]>1) {
      newRect.y= newRect.y/feature[9] * feature[9];
      newRect.height= newRect.height/feature[9] * feature[9];
    }

    // A selection equal to the current capture ROI changes nothing.
    if ( newRect.x +1 == captcoc.roix1 && newRect.y +1 == captcoc.roiy1&& newRect.width+newRect.x == captcoc.roix2 && 
         newRect.height+newRect.y == captcoc.roiy2 )
    	return;
    
    // Group 1 cameras keep their ROI, so nothing after this point applies to them.
    if (iCamGroup==1) return;
    
    if ( (newRect.width % 4) > 0 )
    {                 // width is locked to multiples of 4
        // For example, a width of 403 becomes 400.
        newRect.width = newRect.width/4*4;
    }
    String message = "Setting new ROI: x1: "+Integer.toString(newRect.x+1)+" x2: ";
    message+= Integer.toString(newRect.width+newRect.x);
    message+= " y1: ";
    message+= Integer.toString(newRect.y+1);
    message+= " y2: ";
    message+= Integer.toString(newRect.height+newRect.y);
    // Cancelling the confirmation restores the previous ROI and leaves captcoc unchanged.
    if (!IJ.showMessageWithCancel("Confirmation!", message)) {newRect=lastRect; return;}
    SetInfoText(roiinfo);
    // newRect is 0-based with a width, and the capture ROI is 1-based and inclusive: x 100 and
    // width 400 give 101 to 500.
    captcoc.roix1 =	newRect.x+1;
    captcoc.roiy1 =	newRect.y+1;
    captcoc.roix2 =	newRect.width+newRect.x;
    captcoc.roiy2 =	newRect.height+newRect.y;
    // Redraws the selection as adjusted, so the user sees the rounded rectangle.
    if (roi!=null) imp.setRoi(newRect);
    captcoc.actx=captcoc.roix2 - captcoc.roix1 + 1;
    captcoc.acty=captcoc.roiy2 - captcoc.roiy1 + 1;
    if ( captcoc.dbimg>0) captcoc.acty=2*captcoc.acty;  
    captcoc.active=false;         
           
  }

  /* Forwards the event to ImageCanvas */
  public void mouseExited(MouseEvent e)
  {
  	super.mouseExited(e);
  }
  
  /* Forwards the event to ImageCanvas */
  public void mousePressed(MouseEvent e)
  {
  	super.mousePressed(e);
  }
}  // end class CustomCanvas (in Pco_camera)  

		
// CustomWindow extends ImageWindow with functions and buttons
class CustomWindow extends ImageWindow implements ActionListener, WindowListener
{
	/**
	 * Generated UID
	 */
	private static final long serialVersionUID = 1L;
	private Button buttonY,buttonU,buttonC,buttonL,buttonB, buttonG, buttonJ, buttonS, buttonT, buttonQ, buttonW, buttonM, buttonN;
	private MultiLineLabel statusLine; 
	private GridBagLayout layout;
	capturePanel cp;
	/**
	 * Reference to the PCOdotCamera_ class that this class is called from.
	 */
	private final PCOdotCamera_ camera;
	
	/**
	 * Places the panel's canvas and a column of buttons side by side in a grid bag layout, and
	 * keeps the camera instance so that closing the window can stop the loop.
	 */
	CustomWindow(capturePanel cpp) 
	{
		super(cpp.imp, cpp.cc);
		this.camera = PCOdotCamera_.this;
		cp=cpp;	  
	    layout = new GridBagLayout();
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridheight = 1; 
	    gbc.gridwidth = 2;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(80, 500, 10, 10);
	    setLayout(layout);
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    layout.setConstraints(cp.cc, gbc);
	    add(cp.cc);
	    addPanel(layout, gbc);
	    pack();
	    // After packing, the canvas is shrunk by 10 pixels and moved by 5 in each direction,
	    // leaving a margin inside its cell.
	    Dimension dim=cp.cc.getSize();
	    int x=cp.cc.getX()+5;
	    int y=cp.cc.getY()+5;
	    dim.setSize(dim.width-10, dim.height-10);
	    cp.cc.setSize(dim);
	    cp.cc.setLocation(x, y);
	    repaint();      	    
		statusLine.setLabel("Select ROI with\nRectangular tool.");  
	    addComponentListener(new PCOdotCameraClosure(this));
	}
  
	public void SetInfoText(String cstext)
	{
		statusLine.setLabel(cstext);
	}
	
	/**
	 * Only the three names buttonW, buttonM and buttonN have an effect. They are compared with ==,
	 * which matches the string literals the callers pass because identical literals share one
	 * String instance.
	 */
	public void EnableButton(String button, boolean benable)
	{
		if (button == "buttonW")
		   buttonW.setEnabled(benable);    
		if (button == "buttonM")
			buttonM.setEnabled(benable);    
		if (button == "buttonN")
			buttonN.setEnabled(benable);    
	}
	
	    
		/**
		 * Thirteen grid rows hold twelve buttons and the status label, in the order they are
		 * added.
		 */
		void addPanel(GridBagLayout layout, GridBagConstraints gbc)
		{
			Panel panel = new Panel();
			GridLayout gridl = new GridLayout(13,1);
			gridl.setVgap(10);
			panel.setLayout(gridl);
			
			buttonQ = new Button("LiveView Setup");
			buttonQ.addActionListener(this);
			panel.add(buttonQ);
	
			buttonB = new Button("Capture Setup");
			buttonB.addActionListener(this);
			panel.add(buttonB);	    
	    
			buttonL = new Button("Single Capture");
			buttonL.addActionListener(this);
			panel.add(buttonL);
	
			buttonG = new Button("Recording Control");
			buttonG.addActionListener(this);
			panel.add(buttonG);
					
			buttonS = new Button("Record Sequence");
			buttonS.addActionListener(this);
			panel.add(buttonS);
	
			buttonJ = new Button("TimeStamp Control");
			buttonJ.addActionListener(this);
			panel.add(buttonJ);
	    
			buttonC = new Button("ImageSaving Option");
			buttonC.addActionListener(this);
			panel.add(buttonC);
	    
			buttonU = new Button("Read CamRam");
			buttonU.addActionListener(this);
			panel.add(buttonU);
	    
	    buttonW = new Button("WhiteBalance");
	    buttonW.addActionListener(this);
	    panel.add(buttonW);
	    
	    buttonM = new Button("Min / Max");
	    buttonM.addActionListener(this);
	    panel.add(buttonM);
  
	    buttonN = new Button("Min / Max Small");
	    buttonN.addActionListener(this);
	    panel.add(buttonN);
			
			buttonT = new Button("Exit pco.camera");
			buttonT.addActionListener(this);
			panel.add(buttonT);
	
			statusLine = new MultiLineLabel("pco.camera");
			statusLine.setAlignment(0);
			panel.add(statusLine);
	    
			gbc.insets = new Insets(10, 10, 10, 10 );
	    
			gbc.gridx = 1;
			gbc.gridy = 0;  
			gbc.weightx = 0.0; 
			gbc.weighty = 1.0;  
			layout.setConstraints(panel, gbc);
			add(panel);
			pack();
		}
		
		/**
		 * State 1 labels the single-capture button Stop Single, state 0 restores it, and any other
		 * value leaves it unchanged.
		 */
		public void SetButtonTextL(int state)
		{
			if (state==1){
				buttonL.setLabel("Stop Single");
			}
			if (state==0){
				buttonL.setLabel("Single Capture");
			}
			
		}
	
		public void windowClosing(WindowEvent e)
		{
			camera.SayGoodBye();
		}
		
		/**
		 * Stops the loop before closing the window, so the camera is released even when ImageJ
		 * closes the window directly.
		 */
		public boolean close()
		{
			camera.SayGoodBye();
	        super.close();
	        return true;
		}
	  
		/**
		 * Runs on the window event thread. It only sets switchChar, and the camera loop does the
		 * work on its next pass. Exit calls SayGoodBye directly.
		 */
		public void actionPerformed(ActionEvent e) 
		{
			Object b = e.getSource();
			char localChar=' ';
	    
			if (b==buttonU) {localChar='u';};
			if (b==buttonY) {localChar='y';};
			if (b==buttonC) {localChar='c';};
			if (b==buttonB) {localChar='b';};
			if (b==buttonJ) {localChar='j';};
			if (b==buttonG) {localChar='g';};
			if (b==buttonL) {localChar='l';};
			if (b==buttonS) {localChar='s';};
			if (b==buttonQ) {localChar='q';};
			if (b==buttonW) {localChar='w';};
			if (b==buttonM) {localChar='m';};
			if (b==buttonN) {localChar='n';};
			if (b==buttonT) {SayGoodBye();};
	    
			// Records the matching macro command first, so a recorded macro replays the same
			// action.
			if (localChar!=' ')
			{
				//record the command for the macro recorder and pass it to the camera loop
				PutMacro(macrocmdlist.getcmd(localChar));
				switchChar=localChar;
			}
		}     // end of case for Button pressings
	
	   /**
	    * Both setSize overloads only forward to ImageWindow.
	    */
	   public void setSize(Dimension d){
	     super.setSize(d);
	   }
	   
	   public void setSize(int iwidth, int iheight){
	     super.setSize(iwidth, iheight);
	   }
	  
} // end class CustomWindow
}

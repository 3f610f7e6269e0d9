import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Applet that shows a two-slot image rotation, refilled by a background thread either from a
 * socket stream or by reloading a single jpg each frame.
 */
public class BlueIris extends Applet
{
	private URL streamUrl;					// Address of the stream source
	private Thread timerThread = null;
	private BlueIrisImage biImage = null;
	private Image images[]; 				// The images to display
	private Image image1;					// image buffer
	private Graphics g1;					// Graphics object to paint into image1
	private volatile boolean bStreamIt = false; // If true then stream data from BlueIris instead of individual jpgs
	/**
	 * Only 0 or 1; the worker fills the other slot, then flips index so paint never draws a
	 * half-loaded image.
	 */
	private volatile int index;				// The index of the images that should be displayed

	private int w, h;

	private volatile int curFrame;
	private boolean paused;
	private volatile boolean StopRequested = false;
	private volatile boolean StopAcknowledged = false;
	
    private final Object pauseLock = new Object();
    

	public void main()
	{
	}
	
	public void init()
	{
		index = 0;
		images = new Image[2];
		images[0] = getImage(getCodeBase(), "pleasewait.jpg");
		images[1] = getImage(getCodeBase(), "pleasewait.jpg");

		this.setBackground(Color.black);

		String streamIt = this.getParameter("StreamIt");
		// Integer.valueOf throws NumberFormatException on non-numeric text, which aborts init.
		if ((streamIt != null) && !streamIt.isEmpty() && (Integer.valueOf(streamIt) > 0))
		{
			bStreamIt = true;
		}
		
		String URL = this.getParameter("URL");

		if ((URL != null) && !URL.isEmpty())
		{
			try
			{
				streamUrl = new URL(URL);
			}
			catch (MalformedURLException e)
			{
				new ErrorDialog("Invalid URL format \"" + URL + "\"");
				return;
			}
			// No worker thread is started when the URL parameter is missing or empty, so only the
			// wait image is shown.
			startThread();
		}
	}
	

	private void startThread()
	{
		StopRequested = false;
		StopAcknowledged = false;
	    Runnable r = new Runnable()
	    {
	        public void run() { runWork(); }
	    };

	    timerThread = new Thread(r,"Timer");
	    timerThread.start();
	}

	private void stopThread()
	{
		if (timerThread != null)
		{
			StopRequested = true;
			timerThread.interrupt();	// wakes a worker that waits while paused
			int loops = 0;
			// wait for things to shut down, about five seconds at most
			while (!StopAcknowledged && (loops < 5000))
			{
			loops++;
			try
			{
				timerThread.join(1);
			}
			catch (InterruptedException e)
			{
				break;
			}
			}
			// in any case forget about this thread
			timerThread = null;
		}

		// if we were streaming data then shut that down now
		if (biImage != null)
		{
			biImage.Stop();
			biImage = null;
		}

	}
	
	// This code gets called from the thread we create in startThread
	// Note that it is synchronised so instances should be safe
	private synchronized void runWork()
	{
		curFrame = 0;

		if (streamUrl != null) 
		{ 
			biImage = new BlueIrisImage(streamUrl);
			biImage.connect();
		}

		try
		{
			Graphics gtemp;
			int nextindex;
			gtemp = this.getGraphics();

			while (!StopRequested)
			{
				// Checked once per frame, so stop() pauses the loop between frames, not
				// mid-download.
				waitWhilePaused();

				// Alternates 0,1,0,1: with index 1, nextindex is (1+1)%2 = 0.
				nextindex = (index+1) % 2;

				if (bStreamIt) // If in stream mode 
				{
					if (streamUrl != null) { images[nextindex] = biImage.GetImage(); }
				}
				else
				{
					if (images[nextindex] != null) { images[nextindex].flush(); }
						// Non-stream mode builds the path from the stream URL's file part, so
						// streamUrl must be set here.
						images[nextindex] = getImage(getCodeBase(), "/image" + streamUrl.getFile() + "/image.jpg");
				}					
								
				if (images[nextindex] == null)
				{
						images[nextindex] = getImage(getCodeBase() ,"novideo.jpg");
						// A null image ends the loop after one novideo frame.
						StopRequested = true;
				}
				else
				{
					MediaTracker tracker = new MediaTracker( this );
					tracker.addImage(images[nextindex], 0);
					// Blocks until the image finishes loading so the flip below never shows a
					// partial image.
					try { tracker.waitForAll(); } catch ( Exception e ) { }
				}
				
			    curFrame++;
				
				index = nextindex;
				paint(gtemp);
			}

		}
		catch (InterruptedException ex) 
		{
			Thread.currentThread().interrupt();
		}
		
		StopAcknowledged = true;
	}
	
    private void setPaused(boolean paused) 
    {
        synchronized (pauseLock) 
        {
            if (this.paused != paused) 
            {
                this.paused = paused;
                pauseLock.notifyAll(); // Unblocks thread
            }
        }
    }

    /**
     * Blocks the calling thread while the applet is paused.
     */
    private void waitWhilePaused() throws InterruptedException 
    {
        synchronized (pauseLock) 
        {
            while (paused) 
            {
                pauseLock.wait(); //  blocks thread
            }
        }
    }


	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		// Only create a new image if the containing size has changed
		if ((this.getSize().height > 0) && ((this.getSize().height != h) || (this.getSize().width != w)))
		{
			w = this.getSize().width;
			h = this.getSize().height;
			image1 = this.createImage(w, h);
			if (image1 != null) { g1 = image1.getGraphics(); }
		}

		// Write image to the buffer
		if ((image1 != null) && (images[index] != null))
		{
			g1.drawImage(images[index], 0, 0, this.getSize().width, this.getSize().height, this);
 			g.drawImage(image1, 0, 0, this.getSize().width, this.getSize().height, this);
		}
	}

	public void drawImage()
	{
	}

	public void start()
	{
		setPaused(false);
	}

	public void stop()
	{
		setPaused(true);
	}

	public void destroy()
	{
		stopThread();
		image1 = null;
		images[0] = null;
		images[1] = null;
	}

	public void changeURL(String URL) throws InterruptedException
	{
		//stop whatever we are doing and try to start again
		this.stopThread();
		// Short pause after stopping before a new worker is started.
		Thread.sleep(100);
		if (URL != null)
		{
			try
			{
				streamUrl = new URL(URL);
			}
			catch (MalformedURLException e)
			{
				new ErrorDialog("Invalid URL format \"" + URL + "\"");
			}
		}

		// Restarts even when the new URL was malformed, reusing the previous streamUrl.
		this.startThread();
	}

}

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Reads length-prefixed JPEG frames from a raw socket connection.
 */
public class BlueIrisImage
{
	Socket s = null;
	URL url; 
	InputStream input;
	byte[] byteBuffer;

	
	public BlueIrisImage(URL url)
	{
		s = null;
		input = null;
		this.url = url;
	}

	
	public void Stop()
	{
		try
		{
			if (s == null) { return; }
			s.close();
		}
		catch (Exception e)
		{
			// do nothing
		}
	}

	/**
	 * Returns one frame, or null on end of stream, negative length, short read or error.
	 */
	public synchronized Image GetImage()
	{
		byte[] buf = new byte[4];
		int count = 0;

		Image image = null;

		try
		{
			// Waits for all four length bytes, which may come in separate packets.
			if (input.readNBytes(buf, 0, 4) < 4)
			{
				// server dropped connection !
				return null;
			}
			
			int imageSize = FourByteToInt(buf);
			if (imageSize < 0)
			{
				// not a valid image length
				return null;
			}
			// grow the buffer as data actually arrives rather than trusting the announced size
			byte[] chunk = new byte[Math.min(imageSize, 65536)];
			ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
			int offset = 0;
			do
			{
				count = input.read(chunk, 0, Math.min(chunk.length, imageSize - offset));
				if (count > 0)
				{
					received.write(chunk, 0, count);
					offset += count;
				}
			}
			while ((count > 0) && (offset < imageSize));

			// A frame is built only if the last read succeeded, meaning all imageSize bytes
			// arrived.
			if (count > 0)
			{
				byteBuffer = received.toByteArray();
				image = Toolkit.getDefaultToolkit().createImage(byteBuffer);
			}
		}
		catch (UnknownHostException e1)
		{
			System.out.println(e1.toString());
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
			
		}
		catch (Exception e)
		{
			System.out.println("Unexpected: " + e.toString());
		}
		
		return image;
	}

	/**
	 * Little-endian decode: bytes 01 00 00 00 give 1, 00 01 00 00 give 256. A top byte of 0x80 or
	 * more gives a negative result.
	 */
	public int FourByteToInt(byte[] b)
	{
		int bint=0;

		bint = b[3]<0?b[3]+256:b[3]; //3rd byte is high 8bit of image size
		bint<<=8;						//shift left 8bit
		bint |= b[2]<0?b[2]+256:b[2];	//2nd byte ...
		bint<<=8;						//shift left 8bit
		bint |= b[1]<0?b[1]+256:b[1];	//1st byte ...
		bint<<=8;						//shift left 8bit
		bint |= b[0]<0?b[0]+256:b[0];	//0th byte is low 8bit
		
		return bint;
	}

	
	public synchronized boolean connect()
	{
		boolean connected = false;

		try
		{
			Stop();
			// Ports below 80, including -1 for an absent port, fall back to 80.
			s = new Socket(url.getHost(), (url.getPort()<80?80:url.getPort()));

			PrintWriter wr;
			wr = new PrintWriter(s.getOutputStream());

			String localPath = url.getFile().substring(1);
			if (localPath.startsWith("clips/"))
			{
				wr.write("GET /file/");
				wr.write(localPath);
				wr.write("?mode=jpeg&pos=0&speed=100\n\n");
			}
			else
			{
				wr.write("GET /video/");
				wr.write(localPath);
				wr.write("/1.0\n\n");
			}

			wr.flush();
			input = s.getInputStream();
			connected = true;
			
			String line = "";
			int chint = 0, charsread = 0;
			int[] result = new int[3];
			int resultIndex = 0;

			try
			{
				// Header lines end at LF; only printable ASCII is kept, so CR is dropped and a
				// blank line ends the header.
				do // Skip over header
				{
					line = "";
					do
					{
						chint = input.read();
						if (chint == -1) {chint = 0;} // force end of line if we have reached end of stream
						if ((chint > 31) && (chint < 127)) { line += (char)chint; }
					} while ((chint != 10) && (chint != 0));
				} while (line != "");

				// Parses up to three numbers separated by '.' or ' ', reading at most 20
				// characters, ending on a non-printable byte.
				do
				{
					chint = input.read();
					if (chint == -1) {chint = 0;} // force end of line if we have reached end of stream
					if ((chint > 31) && (chint < 127))
					{
						if ((chint  == '.') || (chint == ' '))
						{
							if (resultIndex < 3)
							{
								result[resultIndex] = Integer.parseInt(line);
								line = "";
								resultIndex++;
							}
						}
						else
						{
							line += (char)chint;
						}
					}
				}
				while ((++charsread < 20) && (chint  > 31) && (chint < 127)); // give up after 20 characters
				// note that we assume we have a nul terminator at the end of the buffer read

				if (chint != 0) { throw new Exception("Too short!"); } // could occur if only part of ID read
				// Only warns; the connection is still reported as successful.
				if (result[0] < 4) { new ErrorDialog("Unexpected server response"); }

				return connected;
			}
			catch (Exception e)
			{
				s.close();
	        	System.out.println("EEK!! " + e.toString());
	        	return false;
			}
		}
		catch (UnknownHostException e1) { new ErrorDialog(e1.toString()); }
		catch (ConnectException e) { new ErrorDialog("Could not connect to BlueIris\n" + e.toString()); }
		catch (IOException e) { new ErrorDialog(e.toString()); }
		catch (Exception e) { new ErrorDialog(e.toString()); }

		return connected;
	}

}

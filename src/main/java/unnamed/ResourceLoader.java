/*
 * Fetches named resources from the classpath, an RMS record cache or over HTTP, and keeps their
 * bytes in memory for lookup. loadResource picks the source, saves downloads to the cache and
 * retries after storage or stream errors. It then stores a single file as a NamedData, or passes a
 * package to unpack, which XORs it and splits it into the entries a ScriptPackage index lists.
 * findBytes and openStream look bytes up by name and load on demand, while getObject, putObject
 * and getImage keep decoded objects behind weak references.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceLoader
{
	/**
	 * Maps a resource name to its NamedData, or to placeholder once putObject has cached a decoded
	 * object for it.
	 */
	private Hashtable entries;
	private Hashtable weakRefs;
	private ScriptActivity progressListener;
	private String name;
	private ScriptPackage index;
	/**
	 * Retries in the current loadResource chain; reset to 0 when a load ends without needing a
	 * retry.
	 */
	private int attempts = 0;
	private byte[] buffer;
	private byte[] lastBody;
	private String error;
	/**
	 * Marker stored in entries once the bytes have been turned into a decoded object; loadResource
	 * treats such a key as not yet loaded.
	 */
	private Object placeholder = new Object();

	static
	{
		Logger.getLogger("Package");
	}

	public ResourceLoader(String name)
	{
		this.name = name;
		this.entries = new Hashtable();
		this.weakRefs = new Hashtable();
		this.error = "";
	}

	/*
	 * Loads a resource from the bundled resources, the local cache or the network, in that order.
	 */
	public final boolean load(String res)
	{
		return loadResource(res, 3, false);
	}

	private boolean loadResource(String res, int maxRetryCount, boolean asStream)
	{
		if (res == null)
			return false;
		if (this.entries.get(res) != null && this.entries.get(res) != placeholder)
			return true;

		InputStream in = null;
		int contentLength = -1;
		DownloadClient client = null;
		boolean needsDownload = false;
		boolean needsRetry = false;
		String version = "0";

		// Names without a scheme try the classpath first; if the resource is not bundled they fall
		// through to the cache and then the network.
		if (res.indexOf("://") == -1)
			in = openResource(res);

		RmsCache cache = RmsCache.getInstance();
		String contentType = null;

		try
		{
			if (buffer != null)
				in = new ByteArrayInputStream(buffer);
			// 从本地读取
			if (in == null)
			{
				if (cache.exists(res))
					buffer = cache.load(res);
				if (buffer != null && buffer.length > 0)
				{
					in = new ByteArrayInputStream(buffer);
					contentLength = buffer.length;
					RecordData data = cache.getEntry(res);
					version = data.value;
				}

				// 从网络读取
				if (in == null)
				{
					if (res.indexOf("://") == -1)
					{
						res = NetworkUtils.joinPath(GameMidlet.getProperty("Lannetra-Host-Url"), res);
					}

					client = new DownloadClient();

					Hashtable requestHeaders = new Hashtable();
					Hashtable responseHeaders = new Hashtable();

					// For game downloads, the text after the download URL and one separator
					// character is sent as qk-gameid, e.g. the download URL followed by "/42"
					// sends "42".
					if (res.startsWith(DownloadClient.getGameDownloadUrl()))
					{
						if (res.length() <= DownloadClient.getGameDownloadUrl().length())
						{
							throw new IllegalArgumentException("Missing GAME-ID in URL:" + res);
						}
						String gameId = res.substring(DownloadClient.getGameDownloadUrl().length() + 1);
						if (!requestHeaders.containsKey("qk-gameid"))
							requestHeaders.put("qk-gameid", gameId);
					}

					int code = client.download(res, requestHeaders, responseHeaders, true, true);
					// Codes 1 and HTTP 200 count as success; codes 2 and Integer.MIN_VALUE carry a
					// URL-encoded reason in qk-error, which is kept in error; any other code fails
					// quietly.
					if (code == 1 || code == javax.microedition.io.HttpConnection.HTTP_OK)
					{
						contentLength = (int) client.getContentLength();

						@SuppressWarnings("unused")
						String len = client.getHeader("qk-length");
						contentType = client.getHeader("Content-Type");
						in = client.getInputStream();
						version = responseHeaders.get("qk-version") != null ? (String) responseHeaders.get("qk-version") : "0";
					}
					else if (code == 2 || code == Integer.MIN_VALUE)
					{
						this.error = UrlDecoder.decode(client.getHeader("qk-error"));
						return false;
					}
					else
					{
						return false;
					}

					if (in != null)
						needsDownload = true;
				}
			}

			if (progressListener != null)
			{
				// A download is weighted as two reads plus a tenth for the save: a contentLength
				// of 1000 gives a maximum of 2000 + 100 = 2100.
				progressListener.setProgressMax(needsDownload ? (contentLength << 1) + contentLength / 10
						: contentLength);
			}

			if (in != null)
			{
				if (needsDownload)
				{
					cache.remove(res);
					// With load's limit of 3, attempts 0 to 2 read and cache the body (attempt 2
					// first clears the user cache entries), attempt 3 parses straight from the
					// network stream, and attempt 4 gives up.
					if (attempts > maxRetryCount)
					{
						needsDownload = false;
						return false;
					}
					else if (attempts > 2)
					{
						needsDownload = false;
					}
					else
					{
						if (attempts > 1)
							cache.clearUserEntries();
						if (buffer == null)
							buffer = NetworkUtils.readFully(in, contentLength, progressListener);
						in.close();
						// A short or missing body is thrown as a full store, so the catch below
						// schedules a retry.
						if (buffer == null || buffer.length != contentLength)
						{
							throw new RecordStoreFullException("Content Length is Not matches ! readed:"
									+ (buffer == null ? 0 : buffer.length) + "//" + contentLength);
						}
						needsDownload = !cache.saveLocked(res, buffer, version);
						if (progressListener != null)
							progressListener.setProgress(progressListener.getProgress() + contentLength/10);
						if (buffer == null)
							throw new RecordStoreFullException("RMS Full!");
						in = new ByteArrayInputStream(buffer);
					}
				}

				if (in == null)
				{
					throw new ScriptException("InputStream is Nil");
				}

				// A last path segment with an extension other than .ksp is kept whole as one
				// entry; a segment with no dot, or one ending in .ksp, is a package for unpack.
				String fileName = res.substring(res.lastIndexOf('/') + 1);

				if (fileName.indexOf(".") != -1 && !fileName.endsWith(".ksp"))
				{
					String key = res;
					// Host resources are keyed by the path after the host URL, so "<host>a/b.png"
					// is stored under "a/b.png".
					if (res.startsWith(GameMidlet.getProperty("Lannetra-Host-Url")))
					{
						key = res.substring(GameMidlet.getProperty("Lannetra-Host-Url").length());
					}
					NamedData data = new NamedData(key);
					data.data = NetworkUtils.readFully(in, contentLength, this.progressListener);
					this.entries.put(key, data);
				}
				else
				{
					this.unpack(in, contentLength);
				}
			}
		}
		catch (RecordStoreFullException e)
		{
			// Storage and end-of-stream failures always retry, and attempts grows toward the
			// limits checked above.
			needsRetry = true;
			attempts++;
		}
		catch (EOFException e)
		{
			needsRetry = true;
			attempts++;
		}
		catch (Exception e)
		{
			this.error += e.toString();
			// Other failures retry only when the response was a WML page; otherwise the user cache
			// entries are cleared and the load fails.
			if (contentType != null && contentType.indexOf("text/vnd.wap.wml") != -1)
			{
				needsRetry = true;
				attempts++;
			}
			else
			{
				RmsCache.getInstance().clearUserEntries();
				return false;
			}
		}
		catch (OutOfMemoryError e)
		{
			this.error += e.toString();
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (Exception e)
				{

				}
			}
			// The bytes this call held are kept for getBuffer, and buffer is emptied so the next
			// call starts without them.
			lastBody = buffer;
			buffer = null;
		}

		if (needsRetry)
		{
			RmsCache.getInstance().clearUserEntries();
			// The retry reuses res, which by now may hold the full host URL.
			return loadResource(res, maxRetryCount, asStream);
		}
		else
		{
			attempts = 0;
		}

		return true;
	}

	public final Object getObject(String name)
	{
		synchronized (weakRefs)
		{
			// Yields null when nothing was stored or when the weak referent has been collected.
			Object o = weakRefs.get(name);
			if (o instanceof WeakReference)
				o = ((WeakReference) o).get();
			return o;
		}
	}

	public final void putObject(String name, Object value)
	{
		synchronized (weakRefs)
		{
			// A live object already cached is kept and value is ignored; only a missing or cleared
			// reference is replaced.
			WeakReference ref = (WeakReference) weakRefs.get(name);
			if (ref == null || ref.get() == null)
			{
				ref = new WeakReference(value);
				weakRefs.put(name, ref);
			}
		}
		synchronized (entries)
		{
			// Replacing the NamedData with placeholder drops this map's hold on the raw bytes once
			// the decoded object exists.
			if (entries.containsKey(name))
			{
				entries.put(name, placeholder);
			}
		}
	}

	public final Image getImage(String name)
	{
		// Decodes and caches the image on first use; if there is no stream, or decoding throws
		// IOException, null is returned.
		Image img = (Image) getObject(name);
		if (img == null)
		{
			InputStream stream = openStream(name);
			if (stream != null)
				try
				{
					img = Image.createImage(stream);
					stream.close();
					putObject(name, img);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}
		return img;
	}

	/**
	 * Tries name as given, then with its leading '/' removed through StringUtils.replaceFirst,
	 * then with ".ks" appended. A placeholder hit falls through to the package index, and an index
	 * entry without bytes reloads the package named by this.name and searches again. Any exception
	 * gives null.
	 */
	private synchronized byte[] findBytes(String name)
	{
		try
		{
			Object o;
			o = entries.get(name);

			if (o == null)
			{
				if (name.startsWith("/"))
				{
					name = StringUtils.replaceFirst(name, "/", "");
				}

				synchronized (entries)
				{
					o = entries.get(name);
				}
			}

			if (o instanceof NamedData)
			{
				NamedData nm = (NamedData) o;

				return nm.data;
			}

			if (o == null)
			{
				if (!name.endsWith(".ks"))
					name = name + ".ks";
				synchronized (entries)
				{
					o = entries.get(name);
				}
				if (o instanceof NamedData)
				{
					NamedData nm = (NamedData) o;
					return nm.data;
				}
			}
			if (o != null)
			{
				NamedData data = null;
				for (int i = 0; i < index.entries.length; i++)
				{
					if (index.entries[i].name.equalsIgnoreCase(name))
					{
						data = index.entries[i];
						break;
					}
				}
				if (data != null)
				{
					byte[] arr = data.data;
					if (arr == null && load(this.name))
					{
						arr = findBytes(name);
					}
					return arr;
				}
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return null;
	}

	public final synchronized InputStream openStream(String name)
	{
		// If nothing is found, a name that does not end in .ks is loaded as its own resource and
		// looked up once more.
		byte[] arr = findBytes(name);
		if (arr != null)
		{
			return new ByteArrayInputStream(arr);
		}
		else if (name != null && !name.endsWith(".ks"))
		{
			try
			{
				if (load(name)) // load file into memory.
				{
					arr = findBytes(name);
				}
				if (arr == null)
					return null;

				return new ByteArrayInputStream(arr);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	public final byte[] getBuffer()
	{
		// Returns the body of the most recent load, or an empty array when that load held none.
		return this.lastBody != null ? this.lastBody : new byte[0];
	}

	public final InputStream openResource(String name)
	{
		try
		{
			return ResourceLoader.class.getResourceAsStream(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public final void setProgressListener(ScriptActivity progressListener)
	{
		this.progressListener = progressListener;
	}

	public final String getError()
	{
		return error;
	}

	/**
	 * Reads this layout: a header text whose characters, cut to bytes, form the XOR key; an int
	 * payload length, checked against len when len is known; then the payload, which is an archive
	 * once XORed.
	 */
	private void unpack(InputStream in, int len) throws IOException
	{
		StreamTextReader reader = new StreamTextReader(len);
		DataInputStream dis = new DataInputStream(in);

		reader.readText(dis);

		int packageLength = dis.readInt();
		if (packageLength < 0 || (len >= 0 && packageLength > len))
		{
			throw new IOException("Invalid package length: " + packageLength);
		}

		byte[] content = new byte[packageLength];

		content = StreamTextReader.readFully(dis, content.length);

		String text = reader.value;
		char[] arr = text.toCharArray();
		byte[] pwdBytes = new byte[arr.length];

		for (int i = 0; i < pwdBytes.length; i++)
		{
			pwdBytes[i] = (byte) arr[i];
		}

		// XOR the payload with the key read from the header
		for (int i = 0; i < content.length; i++)
		{
			content[i] ^= pwdBytes[i % pwdBytes.length];
		}

		ArchiveReader archiveReader = new ArchiveReader(content);
		{
			Vector names = archiveReader.listEntries();
			// With exactly one archive entry, its extracted bytes become the stream that the index
			// and the entry bodies are read from.
			if (names.size() == 1)
			{
				content = archiveReader.extract((String) names.firstElement());
				in = new ByteArrayInputStream(content);
			}
		}
		this.index = new ScriptPackage();

		DataInputStream d = new DataInputStream(in);
		this.index.read(d);

		// Converts unpacked bytes to progress units: a len of 2000 with 4000 unpacked bytes gives
		// 0.5, so a 400-byte entry adds 200.
		double progressStep = ((100.0 / content.length) * len) / 100.0;

		for (int i = 0; i < this.index.entries.length; ++i)
		{
			NamedData data = this.index.entries[i];
			System.out.println("Unpacking:" + data.name);
			int total = data.length;

			ByteArrayOutputStream fos = new ByteArrayOutputStream();

			byte[] buf = new byte[8];
			// An entry with no positive length takes every remaining byte and its length grows to
			// match; other entries are read in 8-byte chunks, the last one shortened to stop at
			// total.
			if (total <= 0)
			{
				int bytesRead;
				do
				{
					bytesRead = d.read(buf, 0, buf.length);
					if (bytesRead > 0)
					{
						fos.write(buf, 0, bytesRead);
						data.length += bytesRead;
					}
				}
				while (bytesRead > 0);
			}
			else
			{
				int bytesRead = 0;
				do
				{
					if (bytesRead + buf.length < total)
					{
						int bytesRead2 = d.read(buf, 0, buf.length);
						fos.write(buf, 0, bytesRead2);
						bytesRead += bytesRead2;
					}
					else
					{
						int bytesRead2 = d.read(buf, 0, total - bytesRead);
						fos.write(buf, 0, bytesRead2);
						bytesRead += bytesRead2;
					}
				}
				while (bytesRead < data.length);
			}
			data.data = fos.toByteArray();

			// A read that falls short of the declared length stops the whole unpack.
			if (data.length != data.data.length)
			{
				throw new IllegalArgumentException("Warning: file length dose not match.");
			}

			if (this.progressListener != null)
			{
				this.progressListener.setProgress(this.progressListener.getProgress() + (int) (progressStep * data.length));
			}

			this.entries.put(data.name, data);
		}

		if (this.progressListener != null)
		{
			// Sets progress to the maximum so the bar ends full whatever rounding progressStep
			// left.
			this.progressListener.setProgress(this.progressListener.getProgressMax());
		}
	}
}

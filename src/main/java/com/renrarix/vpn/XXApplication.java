/*
 * Prepares the on-device runtime when running in the ":vpn" process. If the Version_70 marker is
 * absent, onCreate wipes the python and code trees, then reinstalls any that are missing from raw
 * resources through installArchive. installArchive copies a gzip-compressed tar to a temp file,
 * inflates it to a .tar and untars that into the target directory. The code archive is checked
 * only after Python is ready, and the marker is written only when both steps succeed.
 */
package com.renrarix.vpn;

import android.util.Log;

import com.talreria.open.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import unnamed.PathUtils;
import unnamed.ArchiveUtils;
import unnamed.MainApplication;

public class XXApplication extends MainApplication
{
	/**
	 * Returns true only after copy, inflate and untar all succeed. The temp name is keyed by
	 * resource id, such as runningPath/tmp-<id>.tar.gz, and an existing temp file is reused
	 * without copying.
	 */
	public static boolean installArchive(int resId, String rootDir)
	{
		String fileName = MainApplication.instance.manager.runningPath + "/tmp-" + resId + ".tar.gz";
		boolean makeSuccess = true;
		if(!new File(fileName).exists())
		{
			File parent = new File(fileName).getParentFile();
			if(!parent.isDirectory() && !parent.mkdirs())
			{
				makeSuccess = false;
			}
			else
			{
				// 512 KiB copy buffer; a read of zero or less ends the copy.
				byte[] buffer = new byte[1 << 19];
				InputStream inputStream = MainApplication.instance.getResources().openRawResource(resId);
				makeSuccess = true;
				try(inputStream; FileOutputStream fos = new FileOutputStream(fileName))
				{
					while(true)
					{
						int readSize = inputStream.read(buffer);
						if(readSize <= 0)
						{
							break;
						}
						fos.write(buffer, 0, readSize);
					}
				}
				catch(IOException tr)
				{
					makeSuccess = false;
					tr.printStackTrace();
					// A partial copy is removed so a later call does not reuse it as complete.
					new File(fileName).delete();
				}
			}
		}
		if(!makeSuccess) return false;
		String newName = PathUtils.concat(fileName, ".tar");
		try(FileInputStream fileInputStream = new FileInputStream(fileName);
			FileOutputStream fileOutputStream = new FileOutputStream(newName);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream))
		{
			byte[] buffer = new byte[1024];
			while(true)
			{
				int readSize = gzipInputStream.read(buffer, 0, 1024);
				if(readSize == -1)
				{
					break;
				}
				fileOutputStream.write(buffer, 0, readSize);
			}
			// The .tar is flushed and closed before untar reads it.
			gzipInputStream.close();
			fileInputStream.close();
			fileOutputStream.flush();
			fileOutputStream.close();
			ArchiveUtils.untar(newName, rootDir);
			new File(newName).delete();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On any failure the temp .gz is removed, so the next attempt copies it again from the
			// resource.
			new File(fileName).delete();
			return false;
		}

		FileUtils.deleteDir(new File(fileName));
		return true;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		File baseDir = new File(MainApplication.instance.manager.runningPath);
		if(!baseDir.exists())
		{
			baseDir.mkdirs();
		}

		// Only the ":vpn" process installs anything; other processes just ensure the base
		// directory exists.
		if(MainApplication.isProcessNamed(this, getPackageName() + ":vpn"))
		{
			String rootDir = MainApplication.instance.manager.runningPath;

			File file = new File(MainApplication.instance.manager.runningPath, "Version_70");
			if(!file.exists())
			{
				FileUtils.deleteDir(new File(rootDir, "python"));
				FileUtils.deleteDir(new File(rootDir, "xxnet/code"));
				Log.d("V-App", "removed running environment.");
			}

			rootDir = MainApplication.instance.manager.runningPath;
			boolean ok = new File(rootDir, "python/bin/python3").exists();
			if(!ok)
			{
				int resId = R.raw.python_runtime;
				ok = XXApplication.installArchive(resId, rootDir);
				if(!ok)
				{
					Log.e("V-App", "prepare python fail");
				}
				else
				{
					// Each file is made executable for all users; a null listing counts as
					// failure.
					File[] files = new File(rootDir, "python/bin").listFiles();
					if(files != null)
					{
						for(File f : files)
						{
							f.setExecutable(true, false);
						}
						Log.d("V-App", "prepare Python env success");
					}
					else
					{
						ok = false;
						Log.e("V-App", "fail to list python/bin");
					}
				}
			}
			if(!ok)
			{
				Log.e("V-App", "prepare python fail.");
			}
			else
			{
				rootDir = MainApplication.instance.manager.runningPath;
				ok = new File(rootDir, "/xxnet/code/default/launcher/start.py").exists();
				if(!ok)
				{
					int resId = R.raw.core_code;
					ok = XXApplication.installArchive(resId, rootDir);
					if(!ok)
					{
						Log.e("V-App", "prepare XX-Net fail");
					}
					else
					{
						Log.d("V-App", "prepare XX-Net python code success");
					}
				}
				if(!ok)
				{
					Log.e("V-App", "prepare XX-Net fail.");
				}
				else
				{
					try
					{
						// Written only after both checks pass, so any failed step is retried,
						// after the same wipe, on the next start.
						file.createNewFile();
					}
					catch(IOException e)
					{
						Log.e("V-App", "create version file fail");
					}
				}
			}
		}
	}
}

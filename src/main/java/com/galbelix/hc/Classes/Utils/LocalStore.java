/*
 * Resolves app storage paths, and reads, appends to, truncates and compresses files kept there.
 * Path lookup prefers the external files area while the media is mounted. It falls back to
 * internal files, then cache, then external cache when storage is not mounted or a create step
 * throws. The private stream helpers call getFile with creation on, so the line readers and
 * appenders create an empty file when none exists. Appends to the NMEA log and reads of the
 * location queue run under one shared lock. I/O errors are mostly recorded through ProcessUtil and
 * turned into empty or null results rather than thrown.
 */
package com.galbelix.hc.Classes.Utils;

import android.os.Environment;

import com.galbelix.hc.Classes.HCApplication;
import com.galbelix.hc.Classes.ProcessUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalStore {

	/**
	 * Tag under which caught exceptions are recorded through ProcessUtil.
	 */
	private static final String TAG = LocalStore.class.getSimpleName();

	/**
	 * Shared monitor for addNMEA and getLocationsQueue, so a log append and a queue read never run
	 * at the same time.
	 */
	private static final Object lockObject = new Object();

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or absent media gives false, which sends
	 * lookups to internal storage.
	 */
	public static boolean isExternalStorageWritable() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Looks only in the external "downloads" area, and throws only when external storage is not
	 * mounted. Otherwise a File is returned even when creation failed or create is false, so
	 * callers must check exists().
	 */
	public static File getExternalFile(String storeName, boolean create) throws Exception {
		File f = null;
		if (isExternalStorageWritable()) {
			f = new File(HCApplication.getAppContext().getExternalFilesDir("downloads"), storeName);
			if (f.exists()) {
				return f;
			} else if (create) {
				try {
					// Parent folders are not made here, unlike getFile; a failure is swallowed and
					// the path is still returned.
					f.createNewFile();
				} catch (Exception e) {
				}
			} else
				return f;
		}
		if (f != null) {
			return f;
		} else {
			throw new Exception("Store lookup failed!");
		}
	}

	/**
	 * Tries locations in this order: external "data", internal files, cache, external cache. It
	 * moves to the next one only when a create step throws. With create false, a missing file
	 * gives back the current candidate path without creating it. An existing file at the candidate
	 * is returned unchanged.
	 */
	public static File getFile(String storeName, boolean create) throws Exception {
		File f = null;
		if (isExternalStorageWritable()) {
			f = new File(HCApplication.getAppContext().getExternalFilesDir("data"), storeName);
			if (f.exists()) {
				return f;
			} else if (create) {
				try {
					f.getParentFile().mkdirs();
					f.createNewFile();
					return f;
				} catch (Exception e) {
				}
			} else
				return f;
		}
		// Reached when external storage is not mounted or when the external create threw.
		f = new File(HCApplication.getAppContext().getFilesDir(), storeName);
		if (f.exists()) {
			return f;
		} else if (create) {
			try {
				f.getParentFile().mkdirs();
				f.createNewFile();
			} catch (Exception e) {
				// This fallback runs only if mkdirs or createNewFile threw, not when they merely
				// returned false.
				f = new File(HCApplication.getAppContext().getCacheDir(), storeName);
				if (f.exists()) {
					return f;
				} else if (create) {
					try {
						f.createNewFile();
					} catch (Exception ee) {
						f = new File(HCApplication.getAppContext().getExternalCacheDir(), storeName);
						if (f.exists()) {
							return f;
						} else if (create) {
							try {
								f.createNewFile();
							} catch (Exception eee) {
							}
						} else
							return f;
					}
				} else
					return f;
			}
		} else
			return f;
		return f;
	}

	/**
	 * Follows getFile's fallback order for a single directory. mkdir makes no missing parents, and
	 * only an exception moves on to the next location.
	 */
	public static File getFolder(String storeName, boolean create) throws Exception {
		File f = null;
		if (isExternalStorageWritable()) {
			f = new File(HCApplication.getAppContext().getExternalFilesDir("data"), storeName);
			if (f.exists()) {
				return f;
			} else if (create) {
				try {
					f.mkdir();
					return f;
				} catch (Exception e) {
				}
			} else
				return f;
		}
		f = new File(HCApplication.getAppContext().getFilesDir(), storeName);
		if (f.exists()) {
			return f;
		} else if (create) {
			try {
				f.mkdir();
			} catch (Exception e) {
				f = new File(HCApplication.getAppContext().getCacheDir(), storeName);
				if (f.exists()) {
					return f;
				} else if (create) {
					try {
						f.mkdir();
					} catch (Exception ee) {
						f = new File(HCApplication.getAppContext().getExternalCacheDir(), storeName);
						if (f.exists()) {
							return f;
						} else if (create) {
							try {
								f.mkdir();
							} catch (Exception eee) {
							}
						} else
							return f;
					}
				} else
					return f;
			}
		} else
			return f;
		return f;
	}

	// Collects files whose lower-cased names match the pattern from all storage locations.
	public static ArrayList<File> getFiles(final String filePattern) {
		ArrayList<File> result = new ArrayList<File>();
		File dir = HCApplication.getAppContext().getCacheDir();
		try {
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The pattern is a regular expression matched against the whole lower-cased
					// name, so ".*\\.txt" accepts "Points.TXT" but "points" alone does not match
					// "points.txt".
					return name.toLowerCase().matches(filePattern);
				}
			});
			// listFiles gives null for a missing or unreadable folder. The resulting exception is
			// swallowed, so that folder is simply skipped.
			for (File f : files) {
				result.add(f);
			}
		} catch (Exception e) {}
		dir = HCApplication.getAppContext().getExternalCacheDir();
		try {
			File[] files2 = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().matches(filePattern);
				}
			});
			for (File f : files2) {
				result.add(f);
			}
		} catch (Exception e) {}
		dir = HCApplication.getAppContext().getFilesDir();
		try {
			File[] files3 = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().matches(filePattern);
				}
			});
			for (File f : files3) {
				result.add(f);
			}
		} catch (Exception e) {}
		// The external data folder is searched only while mounted. Files with the same name in
		// several folders each appear in the result.
		if (isExternalStorageWritable()) {
			dir = HCApplication.getAppContext().getExternalFilesDir("data");
			try {
				File[] files4 = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().matches(filePattern);
					}
				});
				for (File f : files4) {
					result.add(f);
				}
			} catch (Exception e) {}
		}
		return result;
	}

	/**
	 * Opens the file in append mode, and getFile creates it if absent. Every failure, including
	 * the lookup, surfaces as the same generic exception, raised in finally whenever no stream was
	 * made.
	 */
	private static FileOutputStream getFileOutput(String storeName) throws Exception {
		FileOutputStream fos = null;
		try {
			File f = getFile(storeName, true);
			try {
				fos = new FileOutputStream(f, true);
			} catch (Exception fe) {
				throw new Exception("Store lookup failed!");
			}
		} catch (Exception se) {
			throw new Exception("Store lookup failed!");
		} finally {
			if (fos == null) {
				throw new Exception("Store lookup failed!");
			}
		}

		return fos;
	}

	/**
	 * Creation is on, so reading a missing store makes an empty file and yields no lines rather
	 * than failing.
	 */
	private static FileInputStream getFileInput(String storeName) throws Exception {
		FileInputStream fis = null;
		try {
			File f = getFile(storeName, true);
			try {
				fis = new FileInputStream(f);
			} catch (Exception fe) {
				throw new Exception("Store lookup failed!");
			}
		} catch (Exception se) {
			throw new Exception("Store lookup failed!");
		} finally {
			if (fis == null) {
				throw new Exception("Store lookup failed!");
			}
		}

		return fis;
	}

	/**
	 * Each record is the sentence with CR and LF removed, then "*", the current epoch milliseconds
	 * and CRLF. appendLine then adds the platform line separator as well.
	 */
	public static void addNMEA(String s) {
		synchronized (LocalStore.lockObject) {
			LocalStore.appendLine("nmea.txt", //$NON-NLS-1$
					s.replace("\r\n", "").replace("\n", "").replace("\r", "") + "*" + new Date().getTime() + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * Opens, writes and closes on each call, so nothing stays open between records; failures are
	 * recorded, never thrown.
	 */
	private static void appendLine(String file, String line) {
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(LocalStore.getFileOutput(file)));
			try {
				bw.write(line);
				bw.newLine();
			} finally {
				bw.close();
			}
		} catch (Exception e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
	}

	/**
	 * Parses each line of points.txt into a StoredLocation. Errors in readFile give an empty
	 * array, but a malformed line throws from the StoredLocation constructor out of this method.
	 */
	public static StoredLocation[] getLocationsQueue() {
		List<StoredLocation> arrLocations = new ArrayList<StoredLocation>();
		synchronized (LocalStore.lockObject) {
			String[] pointArray = LocalStore.readFile("points.txt"); //$NON-NLS-1$
			for (String str : pointArray) {
				StoredLocation sl = new StoredLocation(str);
				arrLocations.add(sl);
			}
		}
		return arrLocations.toArray(new StoredLocation[arrLocations.size()]);
	}

	/**
	 * Returns every line without terminators, or an empty array after recording any error.
	 */
	private static String[] readFile(String file) {
		String[] res = null;
		try {
			ArrayList<String> alRes = new ArrayList<String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(LocalStore.getFileInput(file)));
			try {
				String line = br.readLine();
				while (line != null) {
					alRes.add(line);
					line = br.readLine();
				}
			} finally {
				br.close();
			}
			res = alRes.toArray(new String[alRes.size()]);
		} catch (Exception e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
			res = new String[0];
		}

		return res;
	}

	/**
	 * The lookup does not create the file. A missing file gives an empty array, a zero-length one
	 * gives null, and any error is recorded and gives null.
	 */
	public static byte[] readFileBytes(String file) {
		byte[] res = null;
		FileInputStream fi = null;
		try {
			File f = LocalStore.getFile(file, false);
			if (!f.exists()) {
				res = new byte[0];
			} else {
				if (f.length() == 0) {
					res = null;
				} else {
					res = new byte[(int) f.length()];
					fi = new FileInputStream(f);
					fi.read(res, 0, res.length);
				}
			}
		} catch (FileNotFoundException fnfe) {
			ProcessUtil.recordException(fnfe, LocalStore.TAG);
			res = null;
		} catch (IOException ioe) {
			ProcessUtil.recordException(ioe, LocalStore.TAG);
			res = null;
		} catch (Exception e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
			res = null;
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception e) {
				}
			}
		}

		return res;
	}

	/**
	 * Truncates by opening without append and closing at once. Because getFile creates an absent
	 * file, it exists afterwards with length zero. Failures become the generic lookup exception.
	 */
	public static void clearFile(String file) throws Exception {
		FileOutputStream fos = null;
		try {
			File f = LocalStore.getFile(file, true);
			try {
				fos = new FileOutputStream(f, false);
				fos.close();
			} catch (Exception fe) {
				throw new Exception("Store lookup failed!");
			}
		} catch (Exception e) {
			throw new Exception("Store lookup failed!");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Wraps the input as the single entry "data" of a ZIP archive at level 5. Each I/O error is
	 * recorded, and the bytes gathered so far are still returned.
	 */
	public static byte[] compressBlock(final byte[] source) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.setLevel(5);
		ZipEntry entry = new ZipEntry("data"); //$NON-NLS-1$
		try {
			zos.putNextEntry(entry);
		} catch (IOException e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
		try {
			zos.write(source, 0, source.length);
		} catch (IOException e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
		try {
			zos.closeEntry();
		} catch (IOException e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
		try {
			zos.close();
		} catch (IOException e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
		return bos.toByteArray();
	}

	/**
	 * Produces a bare GZIP stream at best compression rather than a ZIP archive. Write and close
	 * errors are recorded, and the bytes written so far are returned.
	 */
	public static byte[] compressBlockG(final byte[] source) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream zos = null;
		try {
			// The buffer size equals the input length, and is at least 1 as GZIPOutputStream needs.
			// The level is set in an initializer because def is a protected field, and by then the
			// superclass constructor has created it.
			zos = new GZIPOutputStream(bos, Math.max(source.length, 1)) {
				{
					this.def.setLevel(Deflater.BEST_COMPRESSION);
				}
			};
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			zos.write(source, 0, source.length);
		} catch (IOException e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
		try {
			zos.close();
		} catch (IOException e) {
			ProcessUtil.recordException(e, LocalStore.TAG);
		}
		return bos.toByteArray();
	}
}

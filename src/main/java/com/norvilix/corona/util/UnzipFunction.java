/*
 * Extracts the archive path.zip into the folder path. For each entry it creates the directories
 * the entry name implies and then copies the file bytes. Entries whose names resolve outside the
 * folder are skipped. The archive is deleted only after every entry has been processed, and the
 * outcome is pushed to Lua as one boolean.
 */
package com.norvilix.corona.util;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipFunction implements NamedJavaFunction
{
	@Override
	public String getName() {
		return "unzip";
	}
	
	@Override
	public int invoke(LuaState L) {
		String path = L.checkString(1);				//압축 경로
		
		Log.info("Unziper", "[Unziper] -------------------Unziper path:" + path);
		
		// Argument 1 names the target folder without the extension, so "/data/x/pack" reads
		// "/data/x/pack.zip" and extracts into "/data/x/pack".
		File zipfile = new File(path + ".zip");
		
		if (!zipfile.exists()) {
			Log.info("Unziper", "[Unziper] non Exist file");
			L.pushBoolean(false);
		}
		else {
			Log.info("Unziper", "[Unziper] Exist file");
			ZipFile zipFile = null;
			boolean extracted = false;
			try {
				// get() is called at once, so zipFile holds a strong reference for the rest of the
				// block.
				zipFile = new WeakReference<ZipFile>(new ZipFile(path+".zip")).get();
				Enumeration<?> enu = zipFile.entries();
				while(enu.hasMoreElements()){
					ZipEntry zipEntry = (ZipEntry)enu.nextElement();
					String strEntry = zipEntry.getName();
					// An IOException from the canonical path check escapes to the outer catch,
					// which ends extraction with false.
					if (!isWithinFolder(new File(path), strEntry)) {
						Log.info("Unziper", "[Unziper] skip entry outside target folder");
						continue;
					}
					int nIndex = 0;
					int nIndex2 = 0;
					boolean bEntryCheck = false;

					// Each slash in the name creates the directory prefix before it. For
					// "img/sub/a.png", slashes at 3 and 7 create "img" and "img/sub". For "img/",
					// the slash is the last character, so the entry is marked as a directory.
					while(true){
						System.gc();
						nIndex2 = strEntry.indexOf("/", nIndex);
						if(nIndex2 != -1){
							String strDirectory = strEntry.substring(0, nIndex2);
							File fileDirectory = new WeakReference<File>(new File(path + "/" + strDirectory)).get();
	
							if(!fileDirectory.exists()){
								fileDirectory.mkdirs();
							}
							nIndex = nIndex2 + 1;
							
							nIndex2++;
							// After the increment, nIndex2 equals the length only when the slash
							// found is the final character.
							if(nIndex2 == strEntry.length()){
								bEntryCheck = true;
							}
						}
						else {
							break;
						}
					}

					// 디렉토리가아니면 파일이므로 파일 생성시킨다.
					if(!bEntryCheck){
						// An OutOfMemoryError while writing one entry is caught around this block,
						// and the loop goes on to the next entry.
						try {
							InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(strEntry));
							byte[] byteBuffer = new byte[1024];
		
							int nLength = 0;
							File outputFile = new WeakReference<File>(new File(path)).get();
							// The base folder is created here too, so top-level files with no
							// slash in their name have a destination.
							outputFile.mkdirs();
		
							FileOutputStream fileStream = new WeakReference<FileOutputStream>(new FileOutputStream(outputFile.getAbsoluteFile() + "/" + strEntry)).get();
							try {
								// The copy uses 1024-byte chunks and stops when read returns -1 at
								// end of stream.
								while((nLength = inputStream.read(byteBuffer)) > 0){
									fileStream.write(byteBuffer, 0, nLength);
								}
								fileStream.flush();
							} catch(Exception e){ throw e; }
							finally {
								if(inputStream != null) inputStream.close();
								if(fileStream != null) fileStream.close();
							}
						} catch(OutOfMemoryError e){}
					}
				}
				// This is reached only if the loop finished without an exception.
				extracted = true;
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(zipFile != null)
					try {
						// The archive is closed before its file is deleted.
						zipFile.close();
						WeakReference<File> zipfilex = new WeakReference<File>(new File(path+".zip"));
						// The archive is kept when extraction failed.
						if (extracted) zipfilex.get().delete();
					} catch (Exception e) {}
					try {
						System.gc();
					} 
					catch (Exception e) {}
			}
			// Pushes true only when extraction reached its end.
			L.pushBoolean(extracted);
		}
		return 1;
	}

	/**
	 * Compares canonical paths, which resolve ".." segments, so "../a.txt" under "/d/pack" becomes
	 * "/d/a.txt" and fails. Appending the separator stops a sibling such as "/d/packX" from
	 * matching.
	 */
	private static boolean isWithinFolder(File base, String entryName) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = new File(base, entryName).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
}

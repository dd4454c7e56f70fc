/*
 * Gives Lua, as fgextension.filepath, a full path for a file under a per-bundle "files" folder.
 * The internal data directory is used when it has at least 3 MB free or external storage is not
 * mounted; otherwise the path goes under Android/data on external storage. When that folder has to
 * be newly created, files are copied into it once from /data/data/<bundle>/app_data. For example,
 * getFilePath("my.game", "save.dat") on internal storage yields <data
 * dir>/data/my.game/files/save.dat.
 */
package com.qualetra.fgextension;

import android.os.Environment;
import android.os.StatFs;

import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePathBinding {
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static FilePathBinding m_instance = null;

	public static FilePathBinding getInstance() {
		if (m_instance == null)
			m_instance = new FilePathBinding();
		
		return m_instance;
	}

	// Create Lua library
	public void initLuaBinding(CoronaRuntime runtime) {

		LuaState luaState = runtime.getLuaState();
		// register leaves the module table on the stack, and the pop removes it.
		luaState.register("fgextension.filepath", 
				new NamedJavaFunction[]{new LuaIsAndroidFilePathAvailable(),
										new LuaSafeFilePath()});
		
		luaState.pop(1);

	}
	
	public class LuaSafeFilePath implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getFilePath";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			boolean fileSystemHasEnoughSpace = false;
			boolean externalStorageMounted = false;
			final String externalPath = "Android/data/"; 
			final String internalPath = "data/";
			final String trailingFilesPath = "/files";
			
			// Called as getFilePath(bundleIdentifier, fileName), with the bundle at -2 and the
			// name on top; without two strings it returns no values.
			if (L.isString(-1) && L.isString(-2)) {
				String bundleIdentifier = L.toString(-2);
				String fileName = L.toString(-1);
				
				// 3 MB == SAFETY_THRESHOLD					
				if((megabytesAvailable(Environment.getDataDirectory()) >= 3f)) {
					fileSystemHasEnoughSpace = true;
				} else {
					fileSystemHasEnoughSpace = false;
				}
				
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		            externalStorageMounted = true;
		        } else {
		        	externalStorageMounted = false;
		        }
				
				String storageFilePath;
				
				// The internal folder is taken whenever it has enough room, and also when it lacks
				// room but there is no mounted external storage to fall back to.
				if(fileSystemHasEnoughSpace || externalStorageMounted == false) {
					File externalFilesFolder = new File(Environment.getDataDirectory(), internalPath + bundleIdentifier + trailingFilesPath);
					
					if(createConsistentFolder(externalFilesFolder)) {
						//this was a newly created folder. try to migrate existing files if available
						File fromFolder = new File("/data/data/" + bundleIdentifier + "/app_data");
						
						migrateFiles(fromFolder, externalFilesFolder);
					}
					storageFilePath =  Environment.getDataDirectory().getAbsolutePath() + "/" + internalPath + bundleIdentifier + trailingFilesPath + "/" + fileName;
			} else {
					File externalFilesFolder = new File(Environment.getExternalStorageDirectory(), externalPath + bundleIdentifier + trailingFilesPath);
					
					if(createConsistentFolder(externalFilesFolder)) {
						//this was a newly created folder. try to migrate existing files if available
						File fromFolder = new File("/data/data/" + bundleIdentifier + "/app_data");
						
						migrateFiles(fromFolder, externalFilesFolder);
					}
					
					storageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + externalPath + bundleIdentifier + trailingFilesPath + "/" + fileName;
				}
				L.pushString(storageFilePath);
				
				return 1;
			}
			
			return 0;
		}
		
		private float megabytesAvailable(File f) {
	        StatFs stat = new StatFs(f.getPath());
	        // Block size and count are multiplied as longs, so large volumes do not overflow int:
	        // 4096-byte blocks × 1000 free = 4,096,000 bytes ≈ 3.91 MB.
	        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	        return bytesAvailable / (1024.f * 1024.f);
	    }
		
		private boolean createConsistentFolder(File folder) {
			// Returns true only when the folder was missing and mkdirs made it; for an existing
			// folder it returns false, which keeps migration to the first creation.
			Boolean createDirSuccess = false;
			if(!folder.exists()) {
				System.out.println("folder did not exist: " + folder.getAbsolutePath());
				createDirSuccess = folder.mkdirs();
				System.out.println("create dir on device success? " + createDirSuccess);
			}
			return createDirSuccess;
		}
		
		private boolean migrateFiles(File fromFolder, File toFolder) {
			boolean success = false;
			if(fromFolder.exists()) {
				try{
			        File[] files = fromFolder.listFiles();
			        // Each file is copied flat into the target under its own name in 1 KB chunks,
			        // and the finally block closes both streams; an exception ends the whole loop,
			        // so the remaining files are skipped.
			        for(File oldFile : files) {
			        	InputStream in = new FileInputStream(oldFile);
			        	OutputStream out = null;
			        	try {
				        out = new FileOutputStream(new File(toFolder, oldFile.getName()));

				        // Copy the bits from instream to outstream
				        byte[] buf = new byte[1024];
				        int len;
				        while ((len = in.read(buf)) > 0){
				            out.write(buf, 0, len);
				        }
			        	} finally {
				        in.close();
				        if (out != null) out.close();
			        	}
			        	System.out.println("Successfully migrated old file: " + oldFile.getName());
			        }
				} catch (FileNotFoundException ex){
			        System.out.println(ex.getMessage() + " in the specified directory.");
			    }
				catch(IOException e){
			        System.out.println(e.getMessage());       
			    }
				// Reported as done once the source folder existed, even if a copy failed
				success = true;
			} else {
				System.out.println("The folder from where files should be migrated did not exist.");
			}
			return success;
		}
	}
	
	public class LuaIsAndroidFilePathAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			//check whether our integration is using the right libary
			try {
				// Returns true only if this class can be loaded.
				Class.forName("com.filepath.android.FilePath");
				
				L.pushBoolean(true);
			} catch (ClassNotFoundException e) {
				L.pushBoolean(false);
			}
			
			return 1;
		}

	}
	
}

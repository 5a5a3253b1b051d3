/*
 * Keeps one shared instance that writes bitmaps to disk as JPEG, scaled so the longer side equals
 * the kind's maxSize and compressed at the kind's quality. Upload photos go to the app cache
 * directory, history photos to a folder under the app's external files directory. initWithContext
 * has to run before saving or clearing, since those paths use the attached context.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class PhotoStorage {
	private File cacheDir;
	private Context context;
	private static PhotoStorage instance;
	/**
	 * Replaced with PrpHelper.dirPhotos followed by "History" whenever a context is attached.
	 */
	private static String historyDirName = "SampleStorePhotosHistory";
	
	enum PhotoKind {
		/**
		 * Each kind pairs a JPEG quality from 0 to 100 with the target length in pixels of the
		 * image's longer side.
		 */
		PRP_UPLOAD(90, 1024), HISTORY(40, 320);

		private int quality;
		private int maxSize;
		
		PhotoKind(int quality, int maxSize) {
			this.quality = quality;
			this.maxSize = maxSize;
		}
		
		final int getQuality() {
			return this.quality;
		}
		
		final int getMaxSize() {
			return this.maxSize;
		}
	}
	
	private PhotoStorage() {
		
	}

    /**
     * Lazily created and not synchronized; the log line marks a first use before initWithContext.
     */
    protected static PhotoStorage getInstance() {
        if (instance == null) { // singleton accessor
            Log.d("PRPLIB", "Not instanciated, use initWithContext");
            instance = new PhotoStorage();
        }
        return instance;
    }


    protected static PhotoStorage initWithContext(final Context ctx) {
        final PhotoStorage photoStorage = getInstance();
        synchronized (photoStorage) {
            // Clearing the context first forces attachContext to take the new one, because it only
            // assigns when no context is held.
            photoStorage.context = null;
            return photoStorage.attachContext(ctx);
        }
    }
	
	protected final PhotoStorage attachContext(Context ctx) {
		if(this.context == null) {
			this.context = ctx;
            
            if(this.context != null) {
            	this.cacheDir = this.getCacheDirectory();
            }
            
            historyDirName = String.format("%sHistory", PrpHelper.dirPhotos);
		}
		return this;
	}

	private File getCacheDirectory() {
		// Also re-resolves the directory after clearCache has removed it, recreating it when
		// missing.
		if (this.cacheDir == null || !this.cacheDir.exists()) {
			this.cacheDir = this.context.getCacheDir();
			if (!this.cacheDir.exists()) {
				this.cacheDir.mkdirs();
			}
		}
		return this.cacheDir;
	}
	
	final void clearCache() {
		final File cacheDir = this.getCacheDirectory();
		final File[] files = cacheDir.listFiles();
		
		if (files != null) {
			for(File f : files) {
				f.delete();
			}
		}
		
		// Removes the directory itself as well; the next getCacheDirectory call creates it again.
		cacheDir.delete();
	}

	final File saveImage(Bitmap buffer, String fileName, PhotoKind kind) {
		File f = null;

		if(kind == PhotoKind.PRP_UPLOAD) {
			f = new File(getCacheDirectory(), "prplibupload" + fileName);
		}else{
			final File externalDirectory = new File(this.context.getExternalFilesDir(null), historyDirName);
			
			if(externalDirectory.exists() || externalDirectory.mkdirs()) {
				final String filePath = externalDirectory.getPath() + File.separator + "IMG_" + fileName + ".jpg";
				f = new File(filePath);
			}else{
				Log.d("PRPLIB", "failed to create history directory");
			}
		}

        // A file that already exists is returned without being rewritten, and null is returned
        // when the history folder can't be created.
        if(f != null && !f.exists()) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(f);

                int scaleWidth;
                int scaleHeight;
                
                // Example: a 4000x3000 upload photo gets width 1024 and height 1024*3000/4000 =
                // 768; a square image takes the height branch and becomes 1024x1024.
                if(buffer.getHeight() < buffer.getWidth()) {
                	scaleWidth = kind.getMaxSize();
                	scaleHeight = Math.round( (scaleWidth * buffer.getHeight()) / buffer.getWidth());
                }else{
                	scaleHeight = kind.getMaxSize();
                	scaleWidth = Math.round( (scaleHeight * buffer.getWidth()) / buffer.getHeight());
                }

                final Bitmap comp = Bitmap.createScaledBitmap(buffer, scaleWidth, scaleHeight, true);
                comp.compress(Bitmap.CompressFormat.JPEG, kind.getQuality(), out);

                out.flush();
                out.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }
}

/*
 * Static helpers for device file storage: reading and writing files and bitmaps, creating and
 * removing directories, finding images and external storage, copying assets, building URL strings
 * and reporting free space. The class holds no mutable state, only constant prefixes and a buffer
 * size. The writers delete any existing target, create a new file, write to it, and only after
 * closing it ask the media scanner to index it. Some methods come in pairs that share a format:
 * writeThumbnailToDevice writes four newline-terminated header lines followed by image bytes, and
 * readThumbnailFromDevice skips those lines to recover the image. writeFileProductList and
 * readFileProductList use one object stream in an app-private file, and getFileUrl is undone by
 * removeImageLoaderPrefix.
 */
package com.quameno.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.quameno.application.BaseApp;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.Recipient;
import com.ephoto.photonew.R;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class FileUtils {
	private static final String FILE_URL_PREFIX = "file://";
	private static final String ASSET_URL_PREFIX = "assets://";
	private static final String DRAWABLE_URL_PREFIX = "drawable://";
	
	/**
	 * The 4096-byte read buffer is used by getBinary and readThumbnailFromDevice; copyFile uses
	 * its own 1024-byte buffer.
	 */
	private static final int BUFFER_SIZE = 1024 * 4;  
	
	/**
	 * Returns null when the file is missing or cannot be opened; otherwise getBinary reads the
	 * stream, closes it, and returns null if a read fails.
	 */
	public static byte[] readFile(String filename) {
		FileInputStream is = FileUtils.getDataInputStream(filename);
		if (is == null) return null;
		return getBinary(is);
	}
	
	/**
	 * Any exception thrown while opening or converting the stream gives "" instead of passing to
	 * the caller.
	 */
	public static String readFileString(String filename) {
		String value;
		try {
			value = StringUtils.toString(getDataInputStream(filename));
		} catch (Exception e) {
			value = "";
		}
		return value;
	}
	
	/** read all the binary data from input stream, and return it as a byte array; both streams are closed **/
	public static byte[] getBinary(InputStream is)
    {
        ByteArrayOutputStream os = null;
        byte[] binData = null;
        //get the byte from input stream
        try
        {
            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int offset = 0;
            // read returns -1 only at end of stream, and each pass writes just the bytes actually
            // read, so a final partial chunk of, say, 1000 bytes adds no stale buffer contents.
            while((offset = is.read(buffer, 0, buffer.length)) != -1)
            {
                os.write(buffer, 0, offset);                
            }
            
            os.flush();
            binData = os.toByteArray();
            
            return binData;
        }
        catch(IOException e)
        {
            // After a read failure binData is still null, so callers get null rather than a
            // partial array.
            return binData;
        }
        finally
        {
            if(os != null)
            {
                try
                { 
                    os.close();
                }
                catch(IOException e){}
            }
            
            // The caller's input stream is closed here as well, so it cannot be reused after this
            // call.
            if(is != null)
            {
                try
                { 
                    is.close();
                }
                catch(IOException e){}
            }
        }
    }
    
    /**
     * open the file for reading; returns null if the file does not exist or cannot be opened
     **/    
    public static FileInputStream getDataInputStream(String filename) {
        FileInputStream is;
        try {
            File file = new File(filename);
            
            // A missing file returns null without throwing; a failure to open, such as for a
            // directory or without permission, is caught and also gives null.
            if (file.exists())
            	is = new FileInputStream(file);
			else
				return null;
        } catch (Exception e) {
            return null;
        }
        return is;
    }
        
    public static void writeFile(String filename, String content) throws IOException {
    	FileOutputStream outStream = null;
    	File forImport = null;
		try {
			File target = null;
			if(filename != null){
				// The parent folder is everything before the last '/', and it is created first so
				// that createNewFile has a directory to create into; a name with no '/' makes
				// substring throw StringIndexOutOfBoundsException, which is unchecked and leaves
				// this method.
				String folder = filename.substring(0, filename.lastIndexOf('/'));
				if(folder != null){
					createDirectory(folder + "/");
				}else{
					createDirectory(Constants.ROOT_FOLDER_FILE);
				}
			}
			
			target = new File(filename);
			forImport = target;
	        // The old file is removed so that createNewFile can report true; if it still returns
	        // false, nothing is written and no error is raised.
	        if(target.exists()) target.delete();
	        
			boolean fileExists = target.createNewFile();
			if (fileExists) {
				outStream = new FileOutputStream(target);
				// getBytes encodes the content with the platform default charset.
				outStream.write(content.getBytes());
			}
			
		} catch (IOException e) {
			throw e;
		}finally{
			  // The scan runs only when a stream was opened, that is after a successful
			  // createNewFile, and only after close, so the scanner sees the complete file.
			  if (outStream != null) {
		            try {
		            	outStream.close();
		            	//scan media storage for the written file;
		           	    MediaScannerConnection.scanFile(BaseApp.getContext(), 
		           	    new String[] { forImport.getAbsolutePath()}, null, null); 
		            }
		            catch (IOException e) {
		            }
		      }
		}
	}
    
    
    /**
     * Encodes the bitmap as JPEG at quality 85 and replaces any existing file. A null bitmap, or a
     * createNewFile that returns false, ends the method without writing; IOExceptions pass to the
     * caller, and other exceptions are printed and swallowed.
     */
    public static void writeBitmapToFile(String filename, Bitmap bitmap) throws IOException {
    	if (bitmap == null) {
    		return;
    	}
    	FileOutputStream fos = null;
    	File forImport = null;
    	try {
    		forImport = new File(filename);
    		fos = null;
    		if (forImport.exists()) {
    			forImport.delete();
    		}
    		boolean fileExists = forImport.createNewFile();
    		if (fileExists) {
    			fos = new FileOutputStream(filename);
    		} else {
    			return;
    		}
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
    		fos.flush();
    	} catch (IOException e) {
    		// An IOException, including one from createNewFile, is rethrown.
    		throw e;
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally{
    		if(fos != null){
    			try {
    				fos.close();
    				//scan media storage for writing image;
            	    MediaScannerConnection.scanFile(BaseApp.getContext(), 
            	    new String[] { forImport.getAbsolutePath()}, null, null);    
    			} catch (IOException e) {
    				// An IOException thrown here from the finally block replaces any exception
    				// already leaving the try block.
    				throw e;
    			}
    		}
    	}
    }
    
    /**
     * Follows the same steps as writeBitmapToFile, but compresses with CompressFormat.JPEG at
     * quality 100, prints the stack trace before rethrowing, and ignores a failing close.
     */
    public static void writeBitmapToPngFile(String filename, Bitmap bitmap) throws IOException {
    	if (bitmap == null) {
    		return;
    	}
    	
    	File forImport = null;
    	FileOutputStream fos = null;
    	try {
    		forImport = new File(filename);
    		fos = null;
    		if (forImport.exists()) {
    			forImport.delete();
    		}
    		boolean fileExists = forImport.createNewFile();
    		if (fileExists) {
    			fos = new FileOutputStream(filename);
    		} else {
    			return;
    		}
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    		fos.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally{
    		if(fos != null){
    			try {
    				fos.close();
    				//scan media storage for writing image;
    				MediaScannerConnection.scanFile(BaseApp.getContext(), 
    						new String[] { forImport.getAbsolutePath()}, null, null);
    			} catch (IOException e) {
    			}
    		}
    	}
    }
    
    /**
     * Only logs the outcome; a failed delete is not reported to the caller, and a missing file is
     * not treated as an error.
     */
    public static void deleteFile(String filename) throws Exception {
    	File file = new File(filename);
    	boolean deleted = false;
        if (file.exists()) {
        	Log.v("file exists", ""+file.exists());
            deleted = file.delete();
            Log.v("IS DELETED 1", ""+deleted);
        }
        Log.v("IS DELETED 2", ""+deleted);
    }
    
	/**
	 * A null name makes the File constructor throw NullPointerException, which is caught, so the
	 * result is false.
	 */
	public static boolean isExisted(String filename) {
		boolean isExisted = false;
		try {
			File file = new File(filename);
			isExisted = file.exists();
		} catch (Exception e) {
			return false;
		} 
		if(isExisted) return true;
		return false;
	}
	
	/*
	 * Determine if a path is a directory or not
	 * @param path
	 * @return true if this is a directory, otherwise false
	 */
	public static boolean isDirectory(String path) {
		// A missing path and a null path both give false, the latter through the catch.
		boolean isDirectory;
		try {
			File file = new File(path);
			if (!file.exists()) return false;
			isDirectory = file.isDirectory();
		} catch (Exception e) {
			return false;
		} 
		if (isDirectory) return true;
		return false;
	}
	
	
	/**
	 * A missing file and an empty file both return 0, so the size alone cannot tell them apart.
	 */
	public static long getFileSize(String filename) {
		long fileSize;
		try {
			File file = new File(filename);
			if (file.exists())
				fileSize = file.length();
			else
				fileSize = 0;
		} catch (Exception e) {
			fileSize = 0;
		} 
		return fileSize;
		
	}
	
	/**
	 * The last path component is returned only when the file exists; otherwise the result is "".
	 */
	public static String getFileName(String filename) {
		String fileName;
		try {
			File file = new File(filename);
			if (file.exists())
				fileName = file.getName();
			else
				fileName = "";
		} catch (Exception e) {
			fileName = "";
		} 
		return fileName;
	}
	
	/**
	 * getParent can be null for an existing path with no parent component, such as a relative
	 * "a.txt".
	 */
	public static String getFolderOfFile(String filename) {
		String folderName;
		try {
			File file = new File(filename);
			if (file.exists())
				folderName = file.getParent();
			else
				folderName = "";
		} catch (Exception e) {
			folderName = "";
		} 
		return folderName;
	}
	
	/**
	 * The existence of the /sdcard/ path is taken to mean the device has an external card.
	 */
	public static boolean deviceHasExternalCard() {
		return FileUtils.isExisted("/sdcard/");
	}
	
	/**
	 * A regular file at the path is deleted so that mkdirs can create a directory there. The
	 * result is File.getPath, which drops a trailing separator, so "/data/x/" becomes "/data/x".
	 * It is "" only when an exception is thrown, and a failing mkdirs is not reported.
	 */
	public static String createDirectory(String path) {
    	File file;
    	String result;
    	try {
    		file = new File(path);
    		if (file.exists() && !file.isDirectory()) {
    			file.delete();
    		}
    		if (!file.exists()) {
    			file.mkdirs();
    		}
    		result = file.getPath();
    	} catch (Exception e) {
    		result = "";
    	}
    	return result;
    }
	
	/**
	 * Children are deleted before the directory itself, because File.delete does not remove a
	 * non-empty directory. Entries that are null or are directories go back into this method,
	 * which ignores nulls. If listFiles returns null for an unreadable directory, the
	 * NullPointerException is swallowed and nothing more is deleted.
	 */
	public static void deleteDirectory(File f) {
		try {
			if (f != null && f.exists() && f.isDirectory()) {
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file != null && file.exists() && !file.isDirectory()) {
						file.delete();
					} else {
						deleteDirectory(file);
					}
				}
				f.delete();
			}
		} catch (Exception e) {
		
		}
	}
	
	public static boolean isFileInExternalCard(String filePath) {
		if (filePath == null) return false;
		// Matches the substring anywhere in the path, so "/mnt/sdcard/DCIM" is true while
		// "/storage/emulated/0/DCIM" is false.
		return filePath.indexOf("sdcard/") >= 0 ? true : false;
	}
	
	/**
	 * Builds a CSV text with a header row and one line of eight comma-separated fields per
	 * recipient, writes it under Constants.ROOT_FOLDER_FILE and returns that path. Any failure
	 * returns "", including a null recipients list, which throws inside the try.
	 */
	public static String writeCsvXml(ArrayList<Recipient> recipients,int qty) {
		String csv="";
		String filePath="";
		try {
			csv = "address,title,firstname,lastname,street,zip,city,country\n";
			for (Recipient re : recipients) {
				// addData returns csv with the cleaned field appended, and the separator is added
				// after it; an empty field adds nothing, which leaves two adjacent commas.
				csv = addData(csv, re.getAddress())+",";
				csv = addData(csv, re.getTitle())+",";
				csv = addData(csv, re.getFirstName())+",";
				csv = addData(csv, re.getLastName())+",";
				csv = addData(csv, re.getStreet())+",";
				csv = addData(csv, re.getZip())+",";
				csv = addData(csv, re.getCity())+",";
				csv = addData(csv, re.getCountryCode())+"\n";
			}
			Log.v("FileUtils", "postcard recipient: \n"+csv);
			// write file
			UUID uid = UUID.randomUUID();
			// The name is "cvs_", then qty, "_", a random UUID and ".xml"; the loop below draws a
			// new UUID until no file with that name exists.
			filePath = Constants.ROOT_FOLDER_FILE + "/" + "cvs_"+qty+"_"+ uid.toString() + ".xml";
			
			File file = new File(filePath);
			
			while (file.exists()) { 
				UUID uid2 = UUID.randomUUID();
				filePath = Constants.ROOT_FOLDER_FILE + "/" + "cvs_"+qty+"_"+ uid2.toString() + ".xml";
				file = new File(filePath);
			}
			
			FileUtils.writeFile(filePath, csv);
			return filePath;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * When StringUtils.isEmpty reports add as empty, root comes back unchanged. Backslashes become
	 * '/' before commas become "\,", so the only backslashes left are escape marks. Newlines then
	 * become spaces and both ends are trimmed; for example, "Main St, 5\n" is appended as "Main
	 * St\, 5".
	 */
	private static String addData(String root, String add) {
		String newData = root;
		if (!StringUtils.isEmpty(add)) {
			add = add.replace('\\', '/');
			add = add.replace(",", "\\,");
			add = add.replace('\n', ' ').trim();
			newData += add;
		}
		return newData;
	}
	
	//Get Image file from a content uri
		public static File convertImageUriToFile (Uri imageUri,Activity activity)  {  
		    // Queries the DATA column for the uri and returns a File for the first row's path. If
		    // there are no rows the result is null; a null cursor or a missing column also ends in
		    // null through the catch.
		    Cursor cursor = null;
		    try {  
		        String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
		        cursor = activity.managedQuery( imageUri,
		                        proj,      // Which columns to return
		                        null,      // WHERE clause; which rows to return (all rows)
		                        null,      // WHERE clause selection arguments (none)
		                        null);     // Order-by clause
		        int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        if (cursor.moveToFirst()) {
		            return new File(cursor.getString(file_ColumnIndex));
		        }
		        return null;
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    return null;    
		}
		
		/**
		 * Serialises each non-null product, in list order, through one ObjectOutputStream into the
		 * app-private file "orderProduct.txt". MODE_PRIVATE replaces the earlier content of that
		 * file. A product that is not Serializable makes writeObject throw, and the method returns
		 * false. A return in finally overrides the earlier true when a close fails.
		 */
		public static boolean writeFileProductList(ArrayList<Product> products, Context ctx) {
				FileOutputStream orderProduct = null;
				ObjectOutputStream objectOut = null;
				try {
					Log.e("WRITING TO", "orderProduct.txt");
					orderProduct = ctx.openFileOutput("orderProduct.txt", Context.MODE_PRIVATE);
					objectOut = new ObjectOutputStream(orderProduct);
					
					for (Product product : products) {
						if (product!=null) {
							objectOut.writeObject(product);
						}
					}
					objectOut.flush();
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				  }catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}finally{
					if (objectOut!=null) {
						try {
							objectOut.close();
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}
					if (orderProduct!=null) {
						try {
							orderProduct.close();
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}
				}
		}
		
		/**
		 * Reads objects until the stream ends; EOFException is the normal exit, because readObject
		 * returns null only for a null that was written. Objects that are not Products are
		 * skipped. The result is null if the file cannot be opened or has no valid stream header,
		 * because the list is created only after that; otherwise it holds every product read
		 * before the end or before the first error.
		 */
		public static ArrayList<Product> readFileProductList(Context ctx) {
			FileInputStream in = null;
	    	ObjectInputStream objectIn = null;
	    	ArrayList<Product> products = null;
	    	try {
					in = ctx.openFileInput("orderProduct.txt");
					objectIn = new ObjectInputStream(in);
					Object obj;
					products = new ArrayList<Product>();
					while ((obj = objectIn.readObject()) != null) {
						if (obj instanceof Product) {
							products.add((Product) obj);
						}
					}
			} catch (EOFException e) { 
				// end of the stored objects
			} catch(FileNotFoundException fnfe){
			} catch (IOException e) {
			} catch (Exception e1) {
			}finally{
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
	    	return products;
		}
		
		/**
		 * Takes all hex digits of the current milliseconds. If the hex form is
		 * "18bcfe56800", the name is "18bcfe56800.jpg". Calls within the same millisecond get
		 * the same name.
		 */
		public static String getJpgFileNameUnique() {
			long timestamp = System.currentTimeMillis();
			String base64 = Long.toString(timestamp, 16);
			String fileName = base64 + ".jpg";
			return fileName;
		}
		
		/**
		 * Walks the tree recursively and adds the path of each entry that ImageUtils.isImage
		 * accepts. A directory is entered only if its whole path contains no '.', so
		 * "/sdcard/com.x/pics" is skipped along with hidden folders such as "/sdcard/.cache". A
		 * null listFiles result ends this level of the walk through the catch and keeps the paths
		 * already added.
		 */
		public static void getAllImageFilePaths(File aDirectory, ArrayList<String> holderList) {
		     try{
			     File[] listOfFiles = aDirectory.listFiles();
			     for (File file : listOfFiles){
			       if(ImageUtils.isImage(file.getPath())){
			    	   holderList.add(file.getPath());
			       } else if(file.isDirectory() && !file.getPath().contains(".")){
			    	   getAllImageFilePaths(file, holderList);
			       }
			     }
		     } catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		public static boolean isJpegType(String fileName) {
			boolean isImage = false;
			// A name with no '.' is rejected first, and the suffix test ignores case, so
			// "PHOTO.JPEG" is true and "x.jpe" is false.
			if (fileName.lastIndexOf(".") < 0) return isImage;
			if (fileName.toUpperCase().endsWith(".JPG") || fileName.toUpperCase().endsWith(".JPEG")) {
				isImage = true;
			}
			return isImage;
		}
		
		/**
		 * Chosen by case-insensitive suffix; any other extension returns "".
		 */
		public static String getMimeType(String fileName) {
			String mimeType = "";
			if (fileName.toUpperCase().endsWith(".JPG") || fileName.toUpperCase().endsWith(".JPEG")) {
				mimeType =  "image/jpg";
			} else if (fileName.toUpperCase().endsWith(".PNG")) {
				mimeType = "image/png";
			} else if (fileName.toUpperCase().endsWith(".BMP")) {
				mimeType = "image/x-ms-bmp";
			} else if (fileName.toUpperCase().endsWith(".GIF")) {
				mimeType = "image/gif";
			}
			return mimeType;
		}
		
			/**
			 * Reads a thumbnail in the layout that writeThumbnailToDevice produces: four
			 * '\n'-terminated header lines (UUID, URL, path, MIME type), then the image bytes.
			 * Header bytes are dropped by counting newlines, and once four have been seen every
			 * later byte is kept, '\n' included. A missing file, an empty image part or any
			 * exception returns null.
			 */
			public static Bitmap readThumbnailFromDevice(String path, long lastModified) {
		
	        InputStream is = null;
	        ByteArrayOutputStream bos = null;
	        Bitmap thumbnail = null;
	        //get the byte from input stream
	        try
	        {      
	            File file = new File(path);
	            if (!file.exists()) {return null;}
	            
	            is = new FileInputStream(file);
	            
	            byte[] buffer = new byte[BUFFER_SIZE];
	            bos = new ByteArrayOutputStream();
	            
	            byte endl = 0;
	            int offset = is.read(buffer);
	            
	            // endl carries over between buffer reads, so a header line split across two
	            // 4096-byte chunks is still skipped correctly.
	            while (offset >= 0) {
	            	
	            	for (int pos=0; pos<offset; pos++) {
	            		
	            		char c = (char) buffer[pos];
		            	
		            	// skip the four header lines, keep the image bytes after them
		            	if (c == '\n' && endl < 4) {
		            		
		            		// Each branch only advances endl; its comment names the header line
		            		// that just ended.
		            		if (endl == 0) {
		            			//UUID
		            			endl++;
		                	} else if (endl == 1) {
		                		//URL
		                		endl++;
		                	} else if (endl == 2) {
		                		//Path
		                		endl++;
		                	} else if (endl == 3) {
		                		//MIMEType
		                		endl++;
		                	}
		            	} else if (endl == 4) {
		            		bos.write(buffer[pos]);
		            	}
					}
	            	
	            	offset = is.read(buffer);
				}
	            
	            byte[] binData = bos.toByteArray();
	            // A file that holds only headers, because it was written with null or empty image
	            // data, gives no bytes and so returns null.
	            if (binData.length == 0) return null;
	            
	            thumbnail = ImageUtils.getImageFromBytes(binData);
	            return thumbnail;
	        }
	        catch(IOException e)
	        {
	        	return null;
	        }
	        catch(Exception e1)
	        {
	            return null;
	        }
	        
	        finally
	        {
	            if (bos != null) {
	                try {
	                    bos.close();
	                } catch(IOException e) {}
	            }
	            
	            if(is != null)
	            {
	                try
	                { 
	                    is.close();
	                }
	                catch(IOException e){}
	            }
	        }
		}
	
		
	/**
	 * Get the thumbnail folder path for the folder containing the given file.
	 */
	public static String getThumbPath(String path) {
		
		// The thumbnail folder is named by the hash of the folder that holds the image, so all
		// images in one folder share one thumbnail folder. For example, "/sdcard/DCIM/a.jpg" gives
		// "/sdcard/DCIM", which contains "sdcard/", so the fixed /sdcard base is used with
		// String.hashCode of "/sdcard/DCIM", which can be negative and then starts with '-'. A
		// path with no '/' makes substring throw StringIndexOutOfBoundsException.
		String pathToImageFolder = path.substring(0, path.lastIndexOf('/'));
		
		String thumbnailPath;
		
		if (FileUtils.isFileInExternalCard(pathToImageFolder)) {
			//Thumbnail of image that should be stored in external SD card
			thumbnailPath = "/sdcard/Acme Photo Orders/thumbnail/" + pathToImageFolder.hashCode();
		} else {
			//Thumbnail of image that should be stored in local path
			thumbnailPath = Constants.THUMBNAIL_DIRECTORY + pathToImageFolder.hashCode();
		}
		
		return thumbnailPath;
	}
		
	/**
	 * Writes <folder>/<UUID>.ecce as four header lines followed by the raw image bytes, and
	 * returns the number of bytes written, or -1 on IOException. For example, header strings of
	 * 36, 20, 30 and 10 bytes plus 5000 image bytes give 37+21+31+11+5000 = 5100. A header string
	 * containing '\n' would shift where readThumbnailFromDevice finds the image start, and a null
	 * header string throws NullPointerException, which is not caught here.
	 */
	public static long writeThumbnailToDevice(String UUID, String url, String folder, 
			String path, String mimeType, byte[] imageData) {

		OutputStream os = null;
		long thumbSize = 0;
		
		try {
			File file = new File(folder + "/" + UUID + ".ecce");
			
			if(file.exists()){
				file.delete();
			}

			String thumbFolder = folder + "/";
			// The folder is created before createNewFile, which needs an existing parent
			// directory.
			FileUtils.createDirectory(thumbFolder);
	
			file.createNewFile();
			
			os = new FileOutputStream(file);
			
			//write the header lines, then the binary of image
			byte[] b = UUID.getBytes();
			os.write(b);
			os.write('\n');
			thumbSize += b.length + 1;
				
			b = url.getBytes();
			os.write(b);
			os.write('\n');
			thumbSize += b.length + 1;
			
			b = path.getBytes();
			os.write(b);
			os.write('\n');
			thumbSize += b.length + 1;
			
			b = mimeType.getBytes();
			os.write(b);
			os.write('\n');
			thumbSize += b.length + 1;
			
			// With null or empty image data, the file still holds the four header lines.
			if (imageData != null) {
				int count = imageData.length;
				if (count > 0) {
					os.write(imageData);
					thumbSize += count;
				}
			}
			
			return thumbSize;
			
		} catch (IOException e) {
			thumbSize = -1;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch(IOException e) {}
			}
		}
		
		return thumbSize;
	}
	
	public static String shadowCopyPath(String filePath) {
		String path = null;
		String folderName = "Acme Photo Orders";
		try {
			String folderPath = removeImageLoaderPrefix(filePath);
			String externalRoot = Environment.getExternalStorageDirectory().toString();
			//create the folder in external storage
			File folder = new File(externalRoot + "/" + folderName);
			if (folder.exists() && !folder.isDirectory()) {
				folder.delete();
			}
			if(!folder.exists()){
				folder.mkdirs();
			}
			File file = new File(externalRoot + "/" + folderName + "/" + folderPath);
			path = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return path;
	}
	
	/**
	 * Returns a path "<qty>_<random UUID>.jpg" that does not yet exist in folderName under
	 * external storage. A non-directory at the folder path is deleted first. The ".nomedia" file
	 * makes the Android media scanner skip the folder. The image file itself is not created here.
	 */
	private static String getUniqueFilePath(int qty, String folderName) {
		String path = null;
		try {
			String folderPath = "/" + folderName;
			String externalRoot = Environment.getExternalStorageDirectory().toString();
			//create the folder in external storage
			File folder = new File(externalRoot + folderPath);
			if (folder.exists() && !folder.isDirectory()) {
				folder.delete();
			}
			if(!folder.exists()){
				folder.mkdirs();
			}
			File file = new File(folder, ".nomedia");
			if (!file.exists()) {
				file.createNewFile();
			}
			
			String fileName = qty + "_" + UUID.randomUUID().toString() + ".jpg";
			file = new File(externalRoot + "/" + folderName + "/" + fileName);
			// Draws a new UUID until the name is free.
			while (file.exists()) {
				fileName = qty + "_" + UUID.randomUUID().toString() + ".jpg";
				file = new File(externalRoot + "/" + folderName + "/" + fileName);
			}
			
			path = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return path;
		
	}
	
	public static String getUniqueFilePath(int qty) {
		return getUniqueFilePath(qty, "Acme Photo Orders");
	}
	
	/**
	 * Works like getUniqueFilePath but in a temp subfolder. Here a regular file at the folder path
	 * is not removed first, so the ".nomedia" creation can throw and the method then returns null.
	 */
	public static String getUniqueFilePathToTemp(int qty) {
		String path = null;
		try {
			String externalRoot = Environment.getExternalStorageDirectory().toString();
			//create the folder in external storage
			File folder = new File(externalRoot + "/Acme Photo Orders/Acme Photo Temp");
			if(!folder.exists()){
				folder.mkdirs();
			}
			File file = new File(folder, ".nomedia");
			if (!file.exists())
				file.createNewFile();
			
			String fileName = qty + "_" + UUID.randomUUID().toString() + ".jpg";
			file = new File(externalRoot + "/Acme Photo Orders/Acme Photo Temp/" + fileName);
			while (file.exists()) {
				fileName = qty + "_" + UUID.randomUUID().toString() + ".jpg";
				file = new File(externalRoot + "/Acme Photo Orders/Acme Photo Temp/" + fileName);
			}
			
			path = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return path;
	}
	
	public static final String getFileUrl(String filePath) {
    	return String.format("%s%s", FILE_URL_PREFIX, filePath);
    }
	
	public static final String getAssetUrl(String assetPath) {
	    	return String.format("%s%s", ASSET_URL_PREFIX, assetPath);
    }
	
	public static final String getFileOrFolderUrl(String filePath) {
	    	if (FileUtils.isDirectory(filePath))
	    		return String.format("%s%s", DRAWABLE_URL_PREFIX, R.drawable.others_folder);
	    	else
	    		return String.format("%s%s", FILE_URL_PREFIX, filePath);
    }
	
	public static final String getDrawableUrl(int resourceId) {
	    	return String.format("%s%d", DRAWABLE_URL_PREFIX, resourceId);
    }
	
	public static final String removeImageLoaderPrefix(String imageUrl) {
	    	String filename = imageUrl.replace("file:///", "/");
	    	return filename;
    }
	
	/**
	 * The name is IMG_ followed by the local date and time as yyyyMMdd_HHmmss and ".jpg", so two
	 * calls in the same second give the same name.
	 */
	public static final String getPhotoFilename() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = dateFormat.format(new Date());
		String photoFile = String.format("IMG_%s.jpg", date);
		return photoFile;
	}
	
	/**
	 * Copies assets recursively: an entry whose name contains '.' is copied as a file, and any
	 * other entry is treated as a subfolder. The results are combined with AND, so one failed copy
	 * makes the result false while the remaining entries are still copied.
	 */
	public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
	    	try {
	    		String[] files = assetManager.list(fromAssetPath);
	    		
	    		boolean res = true;
	            
	            new File(toPath).mkdirs();
	
	            for (String file : files) {
		    		if (file.contains("."))
		    			res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
		    		else 
		    			res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
	            }
		    		
		    	return res;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
	    	}
    }
    /**
     * Replaces toPath with the asset's bytes and creates the parent folders. Any exception returns
     * false, and the finally block closes whichever stream is still open.
     */
    public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        if (new File(toPath).exists()) {
            new File(toPath).delete(); 
        }
        try {
        	 in = assetManager.open(fromAssetPath);
             new File(toPath).getParentFile().mkdirs();
             new File(toPath).createNewFile();
             out = new FileOutputStream(toPath); 
             copyFile(in, out);
             // Each stream is set to null after its close, so the finally block does not close it
             // a second time.
             in.close();
             in = null;
             out.flush();
             out.close();
             out = null;
             return true;
        } catch(Exception e) {
        	e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) {}
            }
        }       
    }
    
    /**
     * Copies until end of stream with a 1024-byte buffer; neither stream is flushed or closed
     * here.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
    
    /**
     * Returns the first readable directory from a fixed list of known mount points. If none
     * matches, the API level is above 20 and /storage exists, it scans the children of /storage
     * instead, skipping primary external storage. The result is null when nothing qualifies.
     */
    public static File getExternalSdCardPath() {
        File file = null;

        String[] possibleRoots = new String[] {
                // External Directories
                "/mnt/external_sd",
                "/mnt/ext_sd",
                "/mnt/external",
                "/mnt/extSdCard",
                "/mnt/ext_sdcard",
                "/mnt/ext_card",
                "/mnt/sdcard/external_sd",
                "/mnt/sdcard/external_sd",
                "/sdcard/sd",
                "/mnt/sdcard/bpemmctest",
                "/mnt/sdcard/_ExternalSD",
                "/mnt/sdcard-ext",
                "/mnt/Removable/MicroSD",
                "/Removable/MicroSD",
                "/mnt/external1",
                "/mnt/extsd",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1 ",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/mnt/usb_storage",
                "/mnt/extsdcard",
                "/mnt/usbdriveA",
                "/mnt/usbdriveb",
        };

        for (String root : possibleRoots) {
            file = new File("", root);
            if (file != null && file.isDirectory() && file.canRead()
                    ) {
                break;
            } else {
                file = null;
            }
        }

        if (file == null) {
            if (Build.VERSION.SDK_INT > 20 && new File("/storage/").isDirectory()) { // LOLLIPOP or higher, with /storage
                File storage = new File("/storage/");
                // listFiles gives null where /storage/ cannot be listed.
                for (File child : storage.listFiles() == null ? new File[0] : storage.listFiles()) {
                    if (child.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        continue;
                    } else if (child.isDirectory() && child.canRead()) {
                        // There is no break, so a later readable child replaces an earlier one and
                        // the last match is returned.
                        file = new File(child.getAbsolutePath());
                    }
                }
            }
        }

        return file;
    }
    
    @SuppressLint("NewApi")
    public static long getDiskSpaceLeftInKb() {
	    	try {
	    		if (FileUtils.isPathValid("/sdcard/")) {
	    			StatFs stat = new StatFs("/sdcard/");
		    		if (Build.VERSION.SDK_INT > 17) {
		    			long blockSize = stat.getBlockSizeLong();
			    		long availableBlocks = stat.getAvailableBlocksLong();
			    		long freeSpace = availableBlocks * blockSize;
			    		return freeSpace / 1024;
		    		} else {
		    			long blockSize = stat.getBlockSize();
			    		long availableBlocks = stat.getAvailableBlocks();
			    		long freeSpace = availableBlocks * blockSize;
			    		return freeSpace / 1024;
		    		}
	    		} else return 0;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return 0;
	    	}
    }
    
    /**
     * For a path that is not a directory, its parent is tested instead, so "/sdcard/new.txt" is
     * valid when /sdcard exists even if the file does not. A path with no parent gives a null
     * parent, and the exists call then throws NullPointerException.
     */
    public static boolean isPathValid(String path) {
    	File file = new File(path);
    	boolean exists;
      	if (!file.isDirectory()) {
    		file = file.getParentFile();
    	} 
      	exists = file.exists();
      	
    	return exists;
      }
    
    /**
     * Follows the same steps as writeBitmapToFile, using CompressFormat.JPEG at quality 100; an
     * IOException from close is rethrown from the finally block.
     */
    public static void writeBitmapToFilePng(String filename, Bitmap bitmap) throws IOException {
    	if (bitmap == null) {
    		return;
    	}
    	FileOutputStream fos = null;
    	File forImport = null;
    	try {
    		forImport = new File(filename);
    		fos = null;
    		if (forImport.exists()) {
    			forImport.delete();
    		}
    		boolean fileExists = forImport.createNewFile();
    		if (fileExists) {
    			fos = new FileOutputStream(filename);
    		} else {
    			return;
    		}
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    		fos.flush();
    	} catch (IOException e) {
    		throw e;
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally{
    		if(fos != null){
    			try {
    				fos.close();
    				//scan media storage for writing image;
            	    MediaScannerConnection.scanFile(BaseApp.getContext(), 
            	    new String[] { forImport.getAbsolutePath()}, null, null);    
    			} catch (IOException e) {
    				throw e;
    			}
    		}
    	}
    }
    
    /**
     * Prepares the folder and its ".nomedia" file the same way as getUniqueFilePath, then returns
     * the fixed name <qty>.png. The returned path may still exist if the delete fails.
     */
    public static String getUniquePngFilePath(int qty, String folderName) {
		String path = null;
		try {
			String folderPath = "/" + folderName;
			String externalRoot = Environment.getExternalStorageDirectory().toString();
			//create the folder in external storage
			File folder = new File(externalRoot + folderPath);
			if (folder.exists() && !folder.isDirectory()) {
				folder.delete();
			}
			if(!folder.exists()){
				folder.mkdirs();
			}
			File file = new File(folder, ".nomedia");
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// The name is fixed as <qty>.png, so an existing file is deleted instead of a new name
			// being chosen. The loop repeats while the file is still present and can be deleted.
			String fileName = qty + ".png";
			file = new File(externalRoot + "/" + folderName + "/" + fileName);
			// remove any existing file with this name
			while (file.exists()) {
				if (!file.delete()) break;
				file = new File(externalRoot + "/" + folderName + "/" + fileName);
			}
			
			path = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return path;
	}

}

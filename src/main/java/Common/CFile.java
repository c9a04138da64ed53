/*
 * Static helpers for the file system, time and text. Folder scans fill Swing DefaultListModel
 * lists: searchFolder finds media files by name prefix through subfolders, loadProducts lists
 * subfolders holding a template file, and getFolderContents lists plain files. copyFile underlies
 * moveFile and copyFolderContents, and moveFolderContents calls moveFile per file; these folder
 * methods skip names starting with a dot. The rest format dates, read and append file text and
 * shorten strings.
 */
package Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;

import javax.swing.DefaultListModel;

public class CFile {

    /**
     * The \A delimiter matches only at the start of input, so one next() returns the whole stream;
     * an empty stream gives an empty string.
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
    /**
     * Recursively lists files whose name starts with the search text plus an underscore, ignoring
     * case, that CSource.validMediaFile accepts and that fit the viewtype preference. Matches in
     * subfolders carry their folder path relative to dirpath. Example: search ab matches AB_1.jpg
     * but not ab1.jpg, and a match in sub/x comes back as sub/x/AB_2.mp4.
     */
    public static DefaultListModel<String> searchFolder(String dirpath, String search) {

        DefaultListModel<String> filenames = new DefaultListModel<>();

        File datadir = new File(dirpath);
        File[] files = datadir.listFiles();

         // listFiles returns null when dirpath is not a readable directory, and the result is then
         // empty.
         if ( files != null) {
             for (File file : files) {

                 if (file.isDirectory()) {
                     DefaultListModel<String> subfolderFiles = searchFolder(file.getAbsolutePath(), search);
                     
                     if (subfolderFiles.size() > 0) {
                         for (int i = 0; i < subfolderFiles.size(); i++) {
                             filenames.addElement(file.getName() + "/" + subfolderFiles.getElementAt(i));
                         }
                     }
                 }

                 String fname = file.getName();

                 if (fname.toLowerCase().startsWith(search.toLowerCase() + "_")) {
                    
                     if (CSource.validMediaFile(file.getAbsolutePath())) {

                         // Any viewtype other than the two named values keeps both images and
                         // videos.
                         String viewPref = CPrefs.getStringPref("viewtype");
                         if (viewPref.equalsIgnoreCase("Images Only")) {
                             
                            if (CSource.isImage(fname)) {
                                filenames.addElement(fname);
                            }

                         } else if (viewPref.equalsIgnoreCase("Videos Only")) {

                             if (CSource.isVideo(fname)) {
                                 filenames.addElement(fname);
                             }

                         } else {

                            filenames.addElement(fname);

                         }
                     }
                 }
             }
        }

        return filenames;
    }
    
    /**
     * Lists absolute paths of direct subfolders holding a file named teplate.xml in any case;
     * deeper levels are not searched.
     */
    public static DefaultListModel<String> loadProducts(String dirpath) {

        DefaultListModel<String> filepaths = new DefaultListModel<>();

        File basedir = new File(dirpath);
        File[] files = basedir.listFiles();

         if ( files != null) {
             for (File file : files) {

                 if (file.isDirectory()) {
                     
                    File[] productparts = file.listFiles();
                     if ( productparts != null) {
                         for (File productpart : productparts) {
                            if (productpart.getName().equalsIgnoreCase("teplate.xml")) {
                                filepaths.addElement(file.getAbsolutePath());
                                // One match is enough; the break keeps a folder from being added
                                // twice.
                                break;
                            }
                        }
                    }

                 }
             }
        }

        return filepaths;
    }

    /**
     * Lists absolute paths of plain files directly in dirpath; subfolders are not entered.
     */
    public static DefaultListModel<String> getFolderContents(String dirpath) {

        DefaultListModel<String> filepaths = new DefaultListModel<>();

        File basedir = new File(dirpath);
        File[] files = basedir.listFiles();

         if ( files != null) {
             for (File file : files) {
 
                if (file.isFile() && !file.getName().startsWith(".")) {
                    filepaths.addElement(file.getAbsolutePath());
                }
            }
        }

        return filepaths;
    }
    
    /**
     * Deletes the plain files directly in dirpath; subfolders and their contents stay, and a
     * failed delete is ignored.
     */
    public static void deleteFolderContents(String dirpath) {

        File basedir = new File(dirpath);
        File[] files = basedir.listFiles();

         if ( files != null) {
             for (File file : files) {
                 
                 if (file.isFile() && !file.getName().startsWith(".")) {
                     file.delete();
                 }
            }
        }
    }
    
    public static void deleteFile(String dirpath) {
        File file = new File(dirpath);
        if (file.isFile()) {
            file.delete();
        } else {
            CLog.log("Error deleting file: " + dirpath);
        }
        
    }
    
    public static void copyFolderContents(String fromPath, String toPath) {
        File basedir = new File(fromPath);
        File[] files = basedir.listFiles();

         if ( files != null) {
             for (File file : files) {
                 if (file.isFile() && !file.getName().startsWith(".")) {
                     copyFile(file.getAbsolutePath(), toPath + "/" + file.getName());
                 }
            }
        }
    }
    
    /**
     * Formats today's date with the datefolderformat preference, using yyyyMMdd when it reads Not
     * Set!; an invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    public static String currentDateFolder() {

        String dformat = CPrefs.getStringPref("datefolderformat");
        
        if (dformat.equalsIgnoreCase("Not Set!")) {
            dformat = "yyyyMMdd";
        }

        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat(dformat);
        return formatter.format(date);
    }
    
    /**
     * Returns the current time moved by secondsOffset, formatted in GMT; an offset of 3600 gives
     * the time one hour ahead, -60 one minute back.
     */
    public static String getGMTTime(int secondsOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, secondsOffset); //number of seconds to add to current time, can be negative
        Date date = new Date(cal.getTimeInMillis());
        DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    public static int getRandomNumber() {
        int max = 999999999;
        Random rand = new Random();
        // The bound is exclusive, so results run from 0 to 999999998.
        return rand.nextInt(max);
    }
    
    /**
     * Reads the file in one read call into a buffer sized by file.length() and decodes it as
     * UTF-8; returns null if opening or reading throws.
     */
    public static String getFileContents(String filepath) {
        String response = null;

        File file = new File(filepath);
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] encoded = new byte[(int) file.length()];
            fis.read(encoded);
            response = new String(encoded, "UTF-8");
        } catch (Exception ex) {
            CLog.log("CFile.getFileContents Error: " + ex.toString());
            CLog.logStackTrace(ex);
        }

        return response;
    }
    
    /**
     * Keeps the last length characters with ... in front when the text is longer. Example: abcdef
     * with 3 gives ...def, while abc with 3 comes back unchanged.
     */
    public static String getLastString(String original, int length) {
        return (original.length() > length) ? "..." + original.substring(original.length() - length, original.length()) : original;
    }
    
    /**
     * Copies src to dest, creating dest's parent folders first, and reports success only when the
     * two sizes match afterwards. Returns false when src does not exist or any step throws.
     */
    public static boolean copyFile(String src, String dest) {
 
        File sourceFile = new File(src);
        File destFile = new File(dest);   

        if (!sourceFile.exists()) {
            return false;
        }
        try {
            //create directory if needed:
            destFile.getParentFile().mkdirs();
            
            if(!destFile.exists()) {
              boolean didItCreate = destFile.createNewFile();
              if (!didItCreate) {
                  CLog.log("Could not create file " + dest + " for copying");
              }
            }
            try (FileChannel source = new FileInputStream(sourceFile).getChannel();
                    FileChannel destination = new FileOutputStream(destFile).getChannel()) {
                // count is the write offset; one transferFrom call can move fewer bytes than
                // asked, so the loop calls it again from the new offset until size bytes are
                // copied.
                long count = 0;
                long size = source.size();              
                while((count += destination.transferFrom(source, count, size-count))<size);
            }
        } catch(Exception e) {
            CLog.log("Error copying file...");
            CLog.logStackTrace(e);
            return false;
        }
        
        return (sourceFile.length() == destFile.length());
    }

    /**
     * Copies, then deletes the source. A failed copy leaves the source in place and returns false;
     * a delete that fails after a good copy also returns false, leaving both files.
     */
    public static boolean moveFile(String src, String dest) {

        if (!copyFile(src, dest)) {
            return false;
        }
        
        //copied okay...
        File srcFile = new File(src);

        return(srcFile.delete());
    }
    
    /**
     * Moves each plain file from src into dest and stops at the first failure, so earlier files
     * are already moved and later ones stay in src.
     */
    public static boolean moveFolderContents(String src, String dest) {
        File srcFolder = new File(src);
        File[] files = srcFolder.listFiles();

         if ( files != null) {
             for (File file : files) {
                 if (file.isFile() && !file.getName().startsWith(".")) {
                     String destPath = dest + "/" + file.getName();
                     CLog.log("Dest Path: " + destPath);
                     if (!moveFile(file.getAbsolutePath(), destPath)) {
                         return false;
                     }
                 }
            }
        }
        
        return true;
    }

    public static boolean fileExists(String filepath) {
        return new File(filepath).exists();
    }
    
    /**
     * Looks for a sibling file named filepath with .original appended.
     */
    public static boolean hasOriginal(String filepath) {
        return new File(filepath + ".original").exists();
    }
    
    /**
     * Appends data to the file, creating it and its parent folders when needed; an IOException is
     * printed to standard output instead of CLog.
     */
    public static void writeToFile(String data, String filePath) {
        
        //create directory if needed:
        File destFile = new File(filePath);
        destFile.getParentFile().mkdirs();

        // The true argument opens FileWriter in append mode, so repeated calls add to the end.
        try (FileWriter fstream = new FileWriter(filePath,true); 
		  BufferedWriter out = new BufferedWriter(fstream)) {
          out.write(data);
          
        } catch (IOException ex) {
            System.out.println(Arrays.toString(ex.getStackTrace()));
        }
    }
}

/*
 * Provides helpers for file names and paths, recursive deletion and zip archives. Each zip method
 * opens one ZipOutputStream and feeds every source through addFileOrDirectoryInZip, which recurses
 * through directories and hands regular files to addFileInZip to copy their bytes. unzip streams
 * entries back to disk under a destination directory and checks each target path with
 * isInsideDirectory before writing.
 */
package gallenex.zdek.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZFile{

	/**
	 * Joins with the platform separator and does no trimming, so a parent that already ends in a
	 * separator gives a doubled one.
	 */
	public static String getSubfile(String parent, String arg) {
		return parent + File.separator + arg;
	}

	public static File getSubfile(File f, String arg) {
		return new File(getSubfile(f.getAbsolutePath(), arg));
	}

	/**
	 * Uses the last dot, so "report.tar.gz" gives "gz" and a name with no dot gives an empty
	 * string.
	 */
	public static String getExtension(final String filename){
		int i = filename.lastIndexOf('.');
		return (i >= 0) ? filename.substring(i + 1) : "";
	}

	/**
	 * Keeps everything up to and including the last dot, so "photo.jpg" with "png" becomes
	 * "photo.png".
	 */
	public static String setExtension(final String filename, final String extension){
		int i = filename.lastIndexOf('.');
		return (i >= 0) ? filename.substring(0, i + 1) + extension : filename + extension;
	}

	/**
	 * Cuts at the last dot, so "a.b.c" gives "a.b"; a null name is passed back as null.
	 */
	public static String getBaseName(final String filename){
		if(filename == null) return null;
		int i = filename.lastIndexOf(".");
		if(i == -1) return filename;
		return filename.substring(0, i);
	}

	/**
	 * Children are deleted before their directory because File.delete does not remove a non-empty
	 * directory; the first failure aborts the walk with an IOException.
	 */
	public static void deleteRecursive(File fileOrDirectory) throws IOException {
		if(fileOrDirectory.isDirectory()){
			for(File child : fileOrDirectory.listFiles()){
				deleteRecursive(child);
			}
		}
		// A file or directory that still exists after the delete attempt is reported as a failure
		if(!fileOrDirectory.delete() && fileOrDirectory.exists()) {
			throw new IOException("Could not delete " + fileOrDirectory.getAbsolutePath());
		}
	}

	/**
	 * Entries are named from the source's own name, so zipping "docs" gives "docs/" and
	 * "docs/a.txt"; an existing destination file is overwritten.
	 */
	public static void zip(String source, String destination) throws Exception {
		try(FileOutputStream fos = new FileOutputStream(destination);
				ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos))) {
			File fileToZip = new File(source);
			addFileOrDirectoryInZip(fileToZip, "", zipOut);
		}
	}

	public static void zip(Collection<String> sources, String destination) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(destination);
				ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos))) {
			for (String source : sources) {
				File fileToZip = new File(source);
				addFileOrDirectoryInZip(fileToZip, "", zipOut);
			}
		}
	}

	/**
	 * Unlike zip, the top-level directory itself gets no entry, so its children sit at the archive
	 * root.
	 */
	public static void zipDirectoryContent(String source, String destination) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(destination);
				ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos))) {
			File fileToZip = new File(source);
			assert fileToZip.isDirectory();
			for (File file : fileToZip.listFiles()) {
				addFileOrDirectoryInZip(file, "", zipOut);
			}
		}
	}
	
	/**
	 * Zip entry names always use "/" whatever the platform separator is, and a trailing "/" marks
	 * a directory entry.
	 */
	private static void addFileOrDirectoryInZip(File fileToZip, String parentName, ZipOutputStream zipOut) throws Exception {
		String name = parentName.isEmpty() ? fileToZip.getName() : parentName + "/" + fileToZip.getName();
		if(fileToZip.isDirectory()) {
			zipOut.putNextEntry(new ZipEntry(name + "/"));
			for(File child : fileToZip.listFiles()) {
				addFileOrDirectoryInZip(child, name, zipOut);
			}
		}else{
			addFileInZip(fileToZip, name, zipOut);
		}
	}
	
	/**
	 * The entry is left open after copying; the next putNextEntry, or closing the stream, finishes
	 * it.
	 */
	private static void addFileInZip(File fileToZip, String entryName, ZipOutputStream zos) throws Exception {
		try(FileInputStream fis = new FileInputStream(fileToZip)){
			ZipEntry zipEntry = new ZipEntry(entryName);
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[4096];
			int length;
			while((length = fis.read(bytes)) != -1){
				zos.write(bytes, 0, length);
			}
			zos.flush();
		}
	}

	/**
	 * Each entry is resolved against destDirectory, and extraction stops with an IOException as
	 * soon as one would land outside it, for example a name with "../" segments; files written
	 * before that point remain on disk.
	 */
	public static void unzip(String zipFilePath, String destDirectory) throws Exception {
		try(FileInputStream fis = new FileInputStream(zipFilePath);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
		File destDir = new File(destDirectory + "/");
		ZipEntry entry;
		while((entry = zis.getNextEntry()) != null) {
			byte[] bytes = new byte[4096];
			int bytesRead;
			String filePath = destDirectory + "/" + entry.getName();
			File newFile = new File(filePath);
			if(!isInsideDirectory(destDir, newFile)) {
				throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
			}
			// directory entries carry no data, only the directory itself is created
			if(entry.isDirectory()) {
				newFile.mkdirs();
				continue;
			}
			File parent = newFile.getParentFile();
			if(null != parent) {
				parent.mkdirs();
			}
			try(FileOutputStream bos = new FileOutputStream(filePath)) {
				// read returns -1 at the end of the current entry, not of the whole archive, so
				// this loop copies exactly one entry.
				while((bytesRead = zis.read(bytes)) != -1) {
					bos.write(bytes, 0, bytesRead);
				}
				bos.flush();
			}
		}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing, and matching against the
	 * base plus a separator keeps "/out" from accepting "/output/x".
	 */
	private static boolean isInsideDirectory(File directory, File candidate) throws IOException {
		String basePath = directory.getCanonicalPath();
		String path = candidate.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

}

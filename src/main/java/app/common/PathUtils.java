/*
 * Works on path strings that are either plain slash-separated paths or URI-like strings.
 * isPlainPath decides which kind a string is, and URI-like strings are handed to UriUtils. It also
 * reads and replaces extensions, and walks a directory tree depth-first, passing each
 * non-directory file to a visitor.
 */
package app.common;

import java.io.File;

public abstract class PathUtils 
{
	public interface FileVisitor
	{
		void visit(File file);
	}

	public static String getExtension(String name)
	{
		int index = name.lastIndexOf('.');
		// The index must be greater than 0, so a leading dot as in ".profile" counts as no
		// extension and gives "".
		return index > 0 ? name.substring(index + 1) : "";
	}
	
	public static String getFileExtension(String path)
	{			
		return getExtension(getFileName(path));
	}
	
	public static String removeExtension(String name)
	{
		int index = name.lastIndexOf('.');
		return index > 0 ? name.substring(0, index) : name;
	}
	
	public static String getFileName(String path)
	{
		if (isPlainPath(path))
		{
			int slash = path.lastIndexOf('/');
			if (slash >= 0)
				path = path.substring(slash + 1);
			return path;
		}
		else
		{			
			return UriUtils.getFileName(path);
		}
	}
	
	public static String getParentPath(String path)
	{
		if (isPlainPath(path))
		{
			int lastIndex = path.lastIndexOf('/');
			// Returns null when there is no slash, as in "file.txt". "/file.txt" gives "".
			return lastIndex >= 0 ? path.substring(0, lastIndex) : null;
		}
		else
		{			
			return UriUtils.getParentPath(path);
		}
	}

	public static boolean isDirectory(String path)
	{
		File file = new File(path);
		return file.isDirectory();		
	}

	public static boolean isPlainPath(String path)
	{
		// Any ':' or '%' marks the string as URI-like, for example a content: URI or a
		// percent-encoded name.
		return path.indexOf(':') < 0 && path.indexOf('%') < 0;
	}
	
	public static void forEachFile(File directory, FileVisitor visitor)
	{
		File[] files = null;
		try
		{
			files = directory.listFiles();
		}
		catch (SecurityException ignored) 
		{
			
		}
		
		// listFiles returns null for a non-directory or on an I/O error, and a SecurityException
		// is treated the same way: there is nothing to visit.
		if (files == null)
			return;
		
		for (File file : files) 
		{
			// Descends into every subdirectory. Directories themselves are never passed to the
			// visitor.
			if (file.isDirectory())
				forEachFile(file, visitor);
			else
				visitor.visit(file);
		}
	}
	
	public static String replaceExtension(String name, String ext)
	{
		// For example, "a.txt" with "md" gives "a.md", and "a" gives "a.md". ".profile" has no
		// extension here, so it gives ".profile.md".
		String curExt = getFileExtension(name);			
    	if (curExt.isEmpty())
    		name += "." + ext;
    	else
    		name = name.substring(0, name.length() - curExt.length()) + ext;
	    return name;
	}
}

package com.welteno.mocha;

import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NSFileManager {
    /**
     * Created once, when the class loads.
     */
    private static NSFileManager defaultManager = new NSFileManager();

    /**
     * Returns the default singleton instance of the NSFileManager
     */
    public static NSFileManager defaultManager() {
        return defaultManager;
    }

    /**
     * Returns a Boolean value that indicates whether a file or directory exists at a specified path
     */
    public boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

	
	/**
	 * Moves the file or directory specified by a path to a new location specified by another path.
	 */
	public boolean moveItemAtPathToPath(String srcPath, String dstPath)
	{
		File file = new File(srcPath);
		// Returns false on failure with no further error detail.
		return moveItemAtPathToPath(file,dstPath);
	}

	/**
	 * Creates a directory located at the specified path, including any non-existent parent directories.
	 * @param path The path for the new directory. This parameter must not be null.
	 * @return true if the directory was created, otherwise false.
	 */
	public boolean createDirectoryAtPath(String path)
	{
		File directory = new File(path);
		// mkdirs also returns false when the directory already exists, so false does not mean it
		// is missing.
		return directory.mkdirs();
	}

	/**
	 * Returns a Boolean value that indicates whether a file or directory exists at a specified path
	 * @param path The path of a file or directory.
	 * @return true if a file at the specified path exists, or false if the file does not exist or its existence could not be determined.
	 */
	public boolean fileExistsAtPathAndIsDirectory(String path)
	{
		File file = new File(path);
		return file.exists() && file.isDirectory();
	}

	/**
	 * Removes the file or directory at the specified path, deleting the entries directly inside a directory first. Returns custom NSError instead of Java error.
	 * @param path The path of the file or directory to remove.
	 * @param error If there is an error removing the file and this is not null, upon return contains an NSError object that describes the problem. If you are not interested in possible errors, that param can be null.
	 * @return If the file or directory is removed successfully, returns true, otherwise false.
	 */
	public boolean removeItemAtPathAndError(String path, Out<NSError> error)
	{
		File file = new File(path);

		boolean exists = file.exists();
		boolean isDirectory = file.isDirectory();
		boolean success = exists;

		// Only direct children are deleted; a non-empty subdirectory cannot be deleted and ends
		// the loop.
		if (exists && isDirectory)
		{
			// the directory has to be emptied before it can be deleted
			File[] children = file.listFiles();
			for (File child : children)
			{
				// Stops at the first failure; children already deleted stay deleted.
				success = child.delete();
				if (success == false)
				{
					if (error != null)
					{
						NSError err = NSError.errorWithDomainCodeAndUserInfo(
							"kMochaDomain",
							-2000,
							null);
						error.setValue(err);
					}
					break;
				}
			}
		}

		// A plain file skips the loop and is deleted here directly.
		if (exists && success)
		{
			success = file.delete();
			if (success == false)
			{
				if (error != null)
				{
					NSError err = NSError.errorWithDomainCodeAndUserInfo(
						"kMochaDomain",
						-2001,
						null);
					error.setValue(err);
				}
			}
		}
		else if (!exists)
		{
			// Reached when the path is missing; a child that could not be deleted keeps -2000.
			if (error != null)
			{
				NSError err = NSError.errorWithDomainCodeAndUserInfo(
					"kMochaDomain",
					-2002,
					null);
				error.setValue(err);
			}
		}
		
		return success;
	}

	/**
	 * Copies the file at the source path to the destination path, creating the destination's parent directories. Returns custom NSError instead of Java error.
	 * @param sourcePath The path of the file to copy.
	 * @param dstPath The path to copy the file to.
	 * @param error If there is an error copying the file and this is not null, upon return contains an NSError object that describes the problem. If you are not interested in possible errors, that param can be null.
	 * @return If the file is copied successfully, returns true, otherwise false.
	 */
	public boolean copyItemAtPathToPathAndError(String sourcePath, String dstPath, Out<NSError> error)
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			is = new FileInputStream( sourcePath );
			File destFile = new File( dstPath );
			// Missing parent directories are created; an existing destination file is overwritten.
			destFile.getAbsoluteFile().getParentFile().mkdirs();
			os = new FileOutputStream( destFile );
			StreamUtil.copy(is, os);
			// The finally block still closes both streams after this return.
			return true;
		}
		catch ( IOException e )
		{
			if ( error != null )
			{
				// Wrapped under kNSErrorJavaExceptionDomain with code 0.
				error.setValue( NSError.errorWithException( e ) );
			}
		}
		finally
		{
			// Close failures are ignored and do not change the result decided above.
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( IOException e )
				{
				}
			}
			if ( os != null )
			{
				try
				{
					os.close();
				}
				catch ( IOException e )
				{
				}
			}
		}
		return false;
	}

	/**
	 * Performs a shallow search of the specified directory and returns the absolute paths of any contained items. Returns custom NSError instead of Java error.
	 * This method performs a shallow search of the directory and therefore does not return the contents of any subdirectories. The order of the files in the returned array is undefined.
	 * @param path The path to the directory whose contents you want to enumerate.
	 * @param error If the directory contents could not be retrieved and the error pointer is not null, upon return contains an NSError object that describes the problem. If you are not interested in possible errors, that param can be null.
	 * @return An array of strings with each string identifying a file, directory, or symbolic link contained in path. The order of the files in the array is undefined. An empty array is returned if the directory contains no items, does not exist or is not a directory.
	 */
	public String[] contentsOfDirectoryAtPathAndError(String path, Out<NSError> error)
	{
		String[] paths = null;
		File directory = new File(path);

		boolean exists = directory.exists();
		boolean isDirectory = directory.isDirectory();

		if (exists && isDirectory)
		{
			// Shallow: only direct children, given as absolute paths.
			File[] children = directory.listFiles();
			paths = new String[children.length];

			for (int i = 0; i < children.length; i++)
			{
				paths[i] = children[i].getAbsolutePath();
			}
		}
		else if (!exists)
		{
			// -2002 marks a missing path, -2003 below a path that is not a directory. Both return
			// an empty array, never null.
			if (error != null)
			{
				NSError err = NSError.errorWithDomainCodeAndUserInfo(
				    "kMochaDomain",
				    -2002,
				    null);
				error.setValue(err);
			}
			paths = new String[0];
		}
		else
		{
			// exists && !isDirectory
			if (error != null)
			{
				NSError err = NSError.errorWithDomainCodeAndUserInfo(
				    "kMochaDomain",
				    -2003,
				    null);
				error.setValue(err);
			}
			paths = new String[0];
		}

		return paths;
	}

	private boolean moveItemAtPathToPath(File srcFile, String dstPath)
	{
		File dstFile = new File(dstPath);
		return srcFile.renameTo(dstFile);
	}
}

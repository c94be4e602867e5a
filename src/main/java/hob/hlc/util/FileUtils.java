package hob.hlc.util;

import hob.tools.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * <code>FileUtils</code> contains methods for common file actions.
 * 
 */
public class FileUtils {

	public static long in_file_count   = 0;
	public static long in_global_copied = 0;
	
	
	/**
	 * Searches in all files at <code>dsl_dir_hob.getAbsolutePath()</code> and its sub directories
	 * for the text contained in <code>str_to_search</code>(!). 
	 * The file must be readable.
	 * @param dsl_dir_hob  the File object of the search root dir
	 * @param str_to_search  the text that should be contained in the file
	 * @param strr_include  a set of file names that should be included: if no items are specified (=null) all files are taken
	 * @param strr_exclude  a set of file names that should be excluded from the search
	 * @return <code>ArrayList</code> containing the found File objects
	 * @throws Exception
	 */
	public static ArrayList m_find_files(FileHOB dsl_dir_hob, String str_to_search, String[] strr_include, String[] strr_exclude) throws Exception {
		// Any non-directory root, including a missing path, is rejected before searching, so an
		// empty result always means the tree was searched and nothing matched.
		if (!dsl_dir_hob.isDirectory()) {
			String str_error_text_internal = "The path " + dsl_dir_hob.getAbsolutePath() + " is not a directory.";
			Log.ds_log.m_log(null, 800, str_error_text_internal, new Integer(822000), null);
			throw new Exception("822000: " + str_error_text_internal);

		}
		ArrayList ds_found_files = new ArrayList();
		m_recur_find_files(ds_found_files, dsl_dir_hob, str_to_search, strr_include, strr_exclude);
		return ds_found_files;
	}


	/**
	 * Exclusion matches the bare name only, case-insensitively, and applies to directories too, so
	 * an excluded directory name skips its whole subtree. Include names only filter files, never
	 * directories.
	 */
	private static void m_recur_find_files(ArrayList ds_found_files, FileHOB dsl_file_hob, String str_to_search, String[] strr_include, String[] strr_exclude) throws Exception {
		// check if exclude:
		if (strr_exclude != null) {
			for (int i=0; i<strr_exclude.length; i++) {
				if (dsl_file_hob.getName().equalsIgnoreCase(strr_exclude[i])) {
					Log.ds_log.m_log(null, 800, "Excluding: " + dsl_file_hob.getAbsolutePath(), new Integer(822001), null);
					return;
				}
			}
		}
		if (dsl_file_hob.isDirectory()) {
			String[] strr_children = dsl_file_hob.list();

			// list() gives null for an unreadable directory. The whole search then aborts rather
			// than skipping that branch.
			if (strr_children == null) {
				throw new Exception("FileUtils.m_recur_find_files(): Cannot read from directory " + dsl_file_hob.getAbsolutePath());
			}

			for (int i=0; i<strr_children.length; i++) {
				m_recur_find_files(ds_found_files, new FileHOB(dsl_file_hob, strr_children[i]), str_to_search, strr_include, strr_exclude);
			}
		}
		else {
			// check if the file must be included:
			if (strr_include != null) {
				boolean bo_go_on = false;
				for (int i=0; i<strr_include.length; i++) {
					if (dsl_file_hob.getName().equalsIgnoreCase(strr_include[i])) {
						bo_go_on = true;
						break;
					}
				}
				if (!bo_go_on) {
					return;
				}
			}
			if (m_contains(dsl_file_hob, str_to_search)) {
				ds_found_files.add(dsl_file_hob);
			}
		}
	}

	
	/**
	 * The bytes read are also stored on the FileHOB, so matching files carry their content.
	 * Decoding uses the platform default charset. An empty search string matches every file
	 * because indexOf returns 0.
	 */
	public static boolean m_contains(FileHOB dsl_file, String str_to_search) throws Exception {
		byte[] byr = m_get_content(dsl_file);
		dsl_file.m_set_content(byr);
		String str_file = new String(byr);
		if (str_file.indexOf(str_to_search) != -1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns the content of the file.
	 * @param ds_file
	 * @return byte array
	 * @throws Exception
	 */
	public static byte[] m_get_content(File ds_file) throws Exception {
		FileInputStream dsl_fis = null;
		byte[] byr;
		try {
			dsl_fis = new FileInputStream(ds_file);
			int in_len = dsl_fis.available();
			byr = new byte[in_len];
			dsl_fis.read(byr, 0, in_len);
			dsl_fis.close();
			return byr;
		}
		finally {
			if (dsl_fis != null) {
				dsl_fis.close();
			}
		}
	}
	
	
	/**
	 * Replaces The / and \ mixed file separators with the OS specific file seperator
	 * @param str_path
	 * @return file path with unified file separators
	 */
	public static String m_convert_file_separators(String str_path) {
		// The backslash before File.separator keeps a backslash separator literal in the
		// replacement. On Windows "C:/a//b\c" becomes "C:\a\b\c". On Unix "a\\b/c" becomes
		// "a/b/c".
		return str_path.replaceAll("[/\\\\]+", "\\" + File.separator);
	}
	
	
	/**
	 * Copy a file from source to dest, overwriting dest if it exists.
	 * @param ds_f_src  the source file, NOT NULL
	 * @param ds_f_dest  the destination file, NOT NULL
	 * @param ds_dir_backup  if not null and <code>ds_f_dest</code> exists: <code>ds_f_dest will be copied</code> to the backup directory
	 * @param ds_uri_relate_to  if <code>ds_dir_backup</code> != null then here the relative start is defined 
	 * @return in count of copied bytes
	 * @throws Exception
	 */
	public static long m_copy_file(File ds_f_src, File ds_f_dest, File ds_dir_backup, URI ds_uri_relate_to) throws Exception {
		// Checks run before any backup or write, so a rejected call leaves the destination
		// untouched.
		if (ds_f_dest.exists() && ds_f_dest.isDirectory()) {
			throw new Exception("Could not copy to file '" + ds_f_dest.getCanonicalPath() + "'. A directory with this name already exists.");
		}
		File ds_parent_dest = ds_f_dest.getAbsoluteFile().getParentFile();
		if(!ds_parent_dest.exists()) {
			boolean bo_mkdir_ok = ds_parent_dest.mkdirs();
			if(!bo_mkdir_ok) {
				Log.ds_log.m_log(null, 800, "Could not create directory: " + ds_parent_dest, new Integer(822003), null);
				throw new Exception("822003: Could not create directory: " + ds_parent_dest.getCanonicalPath());
			}
		}
		else if(ds_parent_dest.isFile()) {
			throw new Exception("Could not copy to directory '" + ds_parent_dest.getCanonicalPath() + "'. A file with this name already exists.");
		}
		
		File ds_f_backup = null;

		// The backup must be taken before the FileOutputStream below opens the destination,
		// because opening it truncates the file. The recursive call passes null for backup and
		// base, so it never backs up the backup.
		if (ds_dir_backup != null && ds_uri_relate_to != null && ds_f_dest.exists()) {
			// backup the old file
		    URI ds_uri_src_path = ds_f_src.toURI();
		    // The backup path is the source file's path relative to ds_uri_relate_to, placed under
		    // the backup directory. With base /src/ and source /src/x/a.txt, backing up to /bak
		    // gives /bak/x/a.txt.
		    URI ds_rel_path = ds_uri_relate_to.relativize(ds_uri_src_path);
			String str_dir_backup = ds_dir_backup.getAbsolutePath();
			if (!str_dir_backup.endsWith(File.separator)) {
				str_dir_backup = str_dir_backup + File.separator;
			}
			String str_rel_path = ds_rel_path.getPath();
			if (str_rel_path.length() > 0  && str_rel_path.startsWith(File.separator)) {
				str_rel_path = str_rel_path.substring(1);
			}
			String str_fpath_backup = str_dir_backup + str_rel_path;
			str_fpath_backup = m_convert_file_separators(str_fpath_backup);
			str_fpath_backup = str_fpath_backup.replaceAll("[/\\\\]+", "\\" + File.separator);
			ds_f_backup = new File(str_fpath_backup);
			// copying the file to backup dir. 
			// Note: for dest and backup_file we do NOT use the 'ds_dir_backup'-parameter!
			m_copy_file(ds_f_dest, ds_f_backup, null, null);
		}

		FileChannel ds_out_channel = null;
		FileChannel ds_in_channel = null;
		long lo_copied = 0;
		try {
			ds_in_channel = new FileInputStream(ds_f_src).getChannel();
			ds_out_channel = new FileOutputStream(ds_f_dest).getChannel();
			long lo_size = ds_in_channel.size();  
			// 0x4000000 is 67,108,864 bytes. Larger files are moved in chunks of 0x3FF8000 =
			// 67,076,096 bytes. A 150,000,000-byte file takes three transfers.
			if (lo_size > (long)0x4000000) {  //greater 64MB
				int in_max_count = 0x3FF8000;  // 64MB minus 32k
				long lo_pos = 0;
				long lo_pos_curr = 0;
				// copy file in chunks
				while (lo_pos < lo_size) {
					lo_pos_curr = ds_in_channel.transferTo(lo_pos, in_max_count, ds_out_channel);
					// transferTo may move fewer bytes than asked, so the position advances by the
					// actual count, not by in_max_count.
					lo_pos += lo_pos_curr;
					lo_copied += lo_pos_curr;
				}
			}
			else {
				lo_copied = ds_in_channel.transferTo(0, ds_in_channel.size(), ds_out_channel);
			}
			// This static total only ever grows here. Callers reset it themselves if they need a
			// per-run figure.
			in_global_copied += lo_copied;
			return lo_copied;
		}
		catch (Exception e) {
			Log.ds_log.m_log(null, 1000, "Exception", new Integer(822200), e);
			// The CopyException carries the source, destination and backup file (null if no backup
			// was made).
			throw new CopyException(e.getMessage(), ds_f_src, ds_f_dest, ds_f_backup);
		}
		finally {
			if (ds_in_channel != null) {
				ds_in_channel.close();
			}
			if (ds_out_channel != null) {
				ds_out_channel.close();
			}
		}
	}
	
	
	/**
	 * Copies a directory (entire or just its contents) from source to dest. <br>  
	 * You can specify names or paths which are not to be copied in <code>strr_exclude</code>. <br>
	 * @param str_source_location path to directory to be copied
	 * @param str_target_location target path
	 * @param bo_copy_root if <code>true</code> then <code>str_source_location</code> will be copied
	 * @param strr_exclude names or absolute paths that should be ignored while copying
	 * @param str_backup_location if not null, existing target files are copied here before being overwritten
	 * @return in count of copied bytes
	 * @throws Exception
	 */
	public static long m_copy_directory(String str_source_location, String str_target_location, boolean bo_copy_root, String[] strr_exclude, String str_backup_location) throws Exception {
		
		return m_copy_directory(new File(str_source_location), new File(str_target_location), bo_copy_root, strr_exclude, str_backup_location == null ? null : new File(str_backup_location));
	}
	/**
	 * Copies a directory (entire or just its contents) from source to dest. <br>  
	 * You can specify names or paths which are not to be copied in <code>strr_exclude</code>. <br>
	 * @param dsl_source_location path to directory to be copied
	 * @param dsl_target_location target path
	 * @param bo_copy_root if <code>true</code> then <code>dsl_source_location</code> will be copied
	 * @param strr_exclude names or absolute paths that should be ignored while copying
	 * @param dsl_backup_location if not null, existing target files are copied here before being overwritten
	 * @return in count of copied bytes
	 * @throws Exception
	 */
	public static long m_copy_directory(File dsl_source_location, File dsl_target_location, boolean bo_copy_root, String[] strr_exclude, File dsl_backup_location) throws Exception {
		// The static counter restarts on each top-level copy. It counts files only, not
		// directories.
		in_file_count = 0;
		if (bo_copy_root) {
			// With source /a/src and target /b, the copy goes to /b/src. Without the root, the
			// contents of src go straight into /b.
			dsl_target_location = new File(dsl_target_location, dsl_source_location.getName());
		}
		return m_recur_copy_directory(dsl_source_location, dsl_target_location, strr_exclude,
				                 dsl_backup_location, dsl_source_location.toURI());
	}


	/**
	 * Every file's backup path is computed relative to the same source root URI, so the backup
	 * tree mirrors the source tree.
	 */
	private static long m_recur_copy_directory(File dsl_source_location, File dsl_target_location, String[] strr_exclude,
			                            File dsl_backup_location, URI dsl_uri_relate_to) throws Exception {
		long lo_bytes = 0;
		// check if need to exclude:
		if (strr_exclude != null) {
			for (int i=0; i<strr_exclude.length; i++) {
				// Entries match by bare name or by absolute path, both case-insensitive. The check
				// also applies to the root itself, which then copies nothing and returns 0.
				if (dsl_source_location.getName().equalsIgnoreCase(strr_exclude[i])
					|| dsl_source_location.getAbsolutePath().equalsIgnoreCase(strr_exclude[i])) {
					return lo_bytes;
				}
			}
		}
		if (dsl_source_location.isDirectory()) {
			if (!dsl_target_location.exists()) {
				boolean bo_mkdir_ok = dsl_target_location.mkdirs();
				if(!bo_mkdir_ok) {
					Log.ds_log.m_log(null, 800, "Could not create directory: " + dsl_target_location, new Integer(822004), null);
					throw new Exception("822004: Could not create directory: " + dsl_target_location.getCanonicalPath());
				}			
			}
			else if (dsl_target_location.isFile()) {
				throw new Exception("FileUtils: A file exists, where a directory is expected: " + dsl_target_location.getAbsolutePath());
			}

			String[] strr_children = dsl_source_location.list();
			
			if (strr_children == null) {
				throw new Exception("FileUtils.m_recur_copy_directory(): Cannot read from directory " + dsl_source_location.getAbsolutePath());
			}
			
			for (int i=0; i<strr_children.length; i++) {
				lo_bytes += m_recur_copy_directory(
						        new File(dsl_source_location, strr_children[i]),
				                new File(dsl_target_location, strr_children[i]),
				                strr_exclude, dsl_backup_location, dsl_uri_relate_to
				         );
			}
		}
		else {  // isFile?
			lo_bytes += m_copy_file(dsl_source_location, dsl_target_location, dsl_backup_location, dsl_uri_relate_to);
			in_file_count ++;
		}
		return lo_bytes;
	}
	

// ===========================================================================================================================

	
	/**
	 * Returns the file extension of param file.
	 * @param dsl_file
	 * @return the file extension or "" if file has no extension
	 * @throws Exception 
	 */
	public static String m_get_file_extension(File dsl_file) throws Exception {
		if ((dsl_file == null) || (dsl_file.isDirectory())) {
			throw new IllegalArgumentException("Invalid dsl_file (perhaps a directory instead of a file?)");
		}
		
		String str_file = dsl_file.getName();
		int in_pos = str_file.lastIndexOf('.');
		
		// A dot at position 0 or at the end gives no extension. ".profile" and "name." return "",
		// and "a.tar.gz" returns "gz".
		if ((in_pos > 0) && (in_pos < str_file.length()-1)) {
			return str_file.substring(in_pos+1);
		}
		else {
			return "";
		}
	}

	public static boolean m_delete_dir(String str_path) throws Exception {
		return m_delete_dir(new File(str_path));
	}
	
	public static boolean m_delete_dir(File dsl_path) throws Exception {
		if ((dsl_path == null) || (!dsl_path.exists()) || (!dsl_path.isDirectory())) {
			throw new IllegalArgumentException("(path == null) || (!path.exists()) || (!dsl_path.isDirectory())");
		}

		File[] files = dsl_path.listFiles();
		if (files == null) {
			throw new Exception("FileUtils.m_delete_dir(): Cannot read from directory " + dsl_path.getAbsolutePath());
		}
		// Results of deleting the children are not checked. If anything remains, the final delete
		// of the directory returns false.
		for (int i=0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				m_delete_dir(files[i]);
			}
		    else {
		    	files[i].delete();
		    }
		 }
		return (dsl_path.delete());
	}
	
}

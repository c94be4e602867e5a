package hob.hlc.util;

import hob.tools.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers that pack a file or directory tree into a zip archive and unpack archives to disk
 * or into memory.
 */
public class Zip
{
	/**
	 * Entry names are paths relative to the zip root. A null str_target makes the archive in
	 * memory and returns its bytes; otherwise it writes the file and returns null. With
	 * bo_delete_src, each file is deleted after it is zipped, and each directory after its
	 * children.
	 */
	public static byte[] m_zip(String str_target, String str_src,
					String str_zip_root_path,
					Vector dsl_v_exclude, boolean bo_delete_src)
					throws Exception
	{
		if ((str_src == null) || (str_src.length() == 0)) 
				throw new IllegalArgumentException("Invalid str_src");
		// A null exclusion list is treated as empty so that m_walk_and_zip can loop over it
		// without a check.
		if (dsl_v_exclude == null) dsl_v_exclude = new Vector();
		File dsl_f_src = new File(str_src);
		// By default the root is str_src itself, so for source "/a/b" the file "/a/b/c/d.txt"
		// becomes entry "c/d.txt".
		URI ds_uri_ziproot = dsl_f_src.toURI();
		boolean bo_src_is_ziproot = true;
		if (str_zip_root_path != null)
		{
			ds_uri_ziproot = new File(str_zip_root_path).toURI();
			URI dsl_uri_src_rel = ds_uri_ziproot.relativize(
						dsl_f_src.toURI());
			// relativize() returns the URI unchanged if str_src is not below str_zip_root_path
			if (dsl_uri_src_rel.compareTo(
				dsl_f_src.toURI()) == 0)
				throw new IllegalArgumentException(
					"Invalid str_zip_root_path; " +
					"it is not included in str_src");
			else bo_src_is_ziproot = false;
		}
		// dsl_zi_os == Prepare the zip output stream
		ZipOutputStream dsl_zi_os = null;
		// This stays null when writing to a file, and the return value at the end is chosen by it.
		ByteArrayOutputStream dsl_baos = null;
		if (str_target == null)
		{
			dsl_baos = new ByteArrayOutputStream();
			dsl_zi_os = new ZipOutputStream(new BufferedOutputStream(
										dsl_baos ));
		}
		else dsl_zi_os = new ZipOutputStream(new BufferedOutputStream(
			new FileOutputStream(str_target)));
		try
		{
			// A path that does not exist also takes the directory branch. m_walk_and_zip takes it
			// for a file, begins its entry and throws when it cannot open it.
			if (dsl_f_src.isFile())
			{
				// dsl_f_src == file & str_src IS str_zip_root_path
				if (bo_src_is_ziproot)
				{
					// Relativizing a file against itself would give an empty name, so the parent is
					// used as base and "/a/b.txt" becomes entry "b.txt". A bare relative name like
					// "b.txt" has no parent and is rejected.
					if (dsl_f_src.getParentFile() == null)
						throw new Exception("Zip.m_zip: " +
							"dsl_f_src.getParentFile() == null");
				
					m_walk_and_zip(dsl_f_src,
						dsl_f_src.getParentFile().toURI(),
						dsl_zi_os, dsl_v_exclude, bo_delete_src);
				}
				// dsl_f_src == file & str_src is NOT str_zip_root_path
				else 
					m_walk_and_zip(dsl_f_src, ds_uri_ziproot, 
						dsl_zi_os, dsl_v_exclude, bo_delete_src);
			}
			else
				// dsl_f_src == directory
				m_walk_and_zip(dsl_f_src, ds_uri_ziproot, 
						dsl_zi_os, dsl_v_exclude, bo_delete_src);
		}
		finally
		{
			// dsl_zi_os == Close output ZipOutputStream
			// ends the writing for dsl_zi_os
			// A failed walk closes it too, so the target file is released and holds a readable zip
			// of the entries written so far (their sources may already be deleted).
			dsl_zi_os.close();
		}
		// The bytes are read only after close(), because closing flushes the buffer and writes the
		// zip trailer.
		if (dsl_baos == null) return(null);
		// byr_out == return the output byte[]
			byte[] byr_out = dsl_baos.toByteArray();
			dsl_baos.close();
		
		return(byr_out);
	} // m_zip();

	// = synopsis ===============================================
	//     unzip the file specified in str_zipfile to the directory
	//     specified in str_dest_dir
	// = parameters =============================================
	//     str_zipfile:composed "I:\Works\z\k.zip"
	//     str_dest_dir:composed "I:\Works\z\j"
	// --------------------------------------------------------
	public static void m_unzip(String str_zipfile,
		String str_dest_dir, boolean bo_del_zipfile_after_unzipping) 
		throws Exception
	{
		// str_zipfile==check str_zipfile
		if ((str_zipfile == null) || (str_zipfile.length() == 0)) 
				throw new IllegalArgumentException("Invalid str_zipfile");
		// str_dest_dir==check str_dest_dir
		if ((str_dest_dir == null) || (str_dest_dir.length() == 0)) 
				throw new IllegalArgumentException("Invalid str_dest_dir");
		// dsl_zipfile==check dsl_zipfile
		File dsl_zipfile = new File(str_zipfile);
		// The extension check ignores case, so "K.ZIP" is accepted.
		if (!FileUtils.m_get_file_extension(dsl_zipfile).equalsIgnoreCase(
			"zip"))
				throw new Exception("File does not have extension 'zip'.");
		File dsl_dest_dir = new File(str_dest_dir); // make dsl_dest_dir
		// mkdir() creates only the last path level.
		if (!dsl_dest_dir.exists()) dsl_dest_dir.mkdir();
		// The canonical form resolves ".." and links, so the prefix test below compares real
		// locations.
		String str_dest_canon = dsl_dest_dir.getCanonicalPath();
		// dsl_zip_file==find all entries in dsl_zipfile
		ZipFile dsl_zip_file = new ZipFile(dsl_zipfile);
		try {
			Enumeration dsl_entries = dsl_zip_file.entries();
			// byr_buffer==I'll use this byte[] buffer to do the file saving
			byte[] byr_buffer = new byte[1024 * 16];
			while(dsl_entries.hasMoreElements()) 
			{
				// dsl_entry==fetch the current ZipEntry instance
				ZipEntry dsl_entry = (ZipEntry)dsl_entries.nextElement();
				String str_entry_filename = dsl_entry.getName();
				// refuse entries that would be written outside of dsl_dest_dir
				File dsl_out_file = new File(dsl_dest_dir, str_entry_filename);
				String str_out_canon = dsl_out_file.getCanonicalPath();
				// Adding the separator keeps a sibling such as "/out2" from passing as inside "/out".
				// Equality allows entries such as "./" that resolve to the target directory itself.
				if (!str_out_canon.equals(str_dest_canon)
					&& !str_out_canon.startsWith(str_dest_canon + File.separator))
					throw new Exception("Zip entry is outside of the target directory: "
						+ str_entry_filename);
				// return an abstract Java reference on the file represented
				// by str_entry_filename, with a prefix representing the
				// beginning of its internal path, str_entry_filename wil be
				// saved under this prefix
				File dsl_dir = m_build_dir_hierarchy(
					str_entry_filename, dsl_dest_dir);
				// Parent directories are made for every entry, so file entries unpack even when the
				// archive lists no directory entries.
				if (!dsl_dir.exists()) dsl_dir.mkdirs();
				// want to create directories, just skip empty directory
				// entries because they have been processed earlier by
				// m_build_dir_hierarchy(str_entry_filename, dsl_dest_dir)
				if (!dsl_entry.isDirectory())
				// save file in the local file system
				{
					// An existing file at this path is overwritten.
					BufferedOutputStream dsl_bos = new BufferedOutputStream( 
						new FileOutputStream( 
						dsl_out_file ));
					try {
						BufferedInputStream dsl_bis = new BufferedInputStream(
							dsl_zip_file.getInputStream(dsl_entry));
						// binary data transfert
						int in_len = 0; while((in_len = dsl_bis.read(byr_buffer)) > 0)
							dsl_bos.write(byr_buffer, 0, in_len);
						dsl_bos.flush(); dsl_bis.close();
					} finally { dsl_bos.close(); }
				}
			} // while
		} finally {
			// The ZipFile keeps the archive open, so it must be closed before the archive can be
			// deleted, also when an entry fails.
			dsl_zip_file.close();
		}
		if (bo_del_zipfile_after_unzipping) dsl_zipfile.delete();
	
	} // m_unzip()

	// = synopsis ===============================================
	//     unzip the data given in byr, put files in Vector
	// = parameters =============================================
	//     byr: content of a zip file
	// --------------------------------------------------------
	public static Vector<FileHOB> m_unzip_from_array(byte[] byr) 
		throws Exception
	{
		// Only file entries are returned, each under its stored name with its path parts. Nothing
		// is written to disk.
		Vector<FileHOB> dsl_vec = new Vector<FileHOB>();
		ZipEntry dsl_zipentry = null;
		ZipInputStream dsl_in = new ZipInputStream(
			new ByteArrayInputStream(byr));
		try {
			while ((dsl_zipentry = dsl_in.getNextEntry()) != null)
			{
				String str_entry_pathname = dsl_zipentry.getName();
				if (!dsl_zipentry.isDirectory())
				{
					ByteArrayOutputStream dsl_bos = 
						new ByteArrayOutputStream();
					byte[] dsl_tmpbuf = new byte[1024]; 
					int in_len = 0;
					// read() returns -1 at the end of the current entry, not the end of the
					// stream, so this copies one entry.
					while ((in_len = dsl_in.read(dsl_tmpbuf)) > 0)
						dsl_bos.write(dsl_tmpbuf, 0, in_len);
					byte[] byr_file = dsl_bos.toByteArray();
					dsl_bos.close();
					FileHOB dsl_f = new FileHOB(str_entry_pathname);
					dsl_f.m_set_content(byr_file);
					dsl_vec.add(dsl_f);
				} // if (!dsl_zipentry.isDirectory())
			} // while((dsl_zipentry = dsl_in.getNextEntry()) != null)
		} finally { dsl_in.close(); }
		return(dsl_vec);
	} // m_unzip_from_array()
	
	// = synopsis ===============================================
	//     builds a directory hierarchy from a filename composed
	//     of subdirectories and file
	// = parameters =============================================
	//     str_entry_name: file name composed "a/d/aha.pdf"
	//     dsl_dest_dir: destination directory
	// --------------------------------------------------------
	private static File m_build_dir_hierarchy(String str_entry_name,
		File dsl_dest_dir)
	{
		// change 'a/d/aha.pdf' into 'a/d/'
		int in_last_idx = str_entry_name.lastIndexOf('/');
		// str_internal_path_to_entry=='a/d/'
		String str_internal_path_to_entry = str_entry_name.substring(
															0, in_last_idx+1);
		// A name without '/' gives index -1 and an empty prefix, so the result is dsl_dest_dir
		// itself. The directory entry "a/d/" keeps "a/d/".
		return new File(dsl_dest_dir, str_internal_path_to_entry);
	}

	/**
	 * Recursive walk that writes one entry per file; directories produce no entries of their own.
	 */
	private static void m_walk_and_zip(File dsl_file, URI dsl_uri_relate_to,
									ZipOutputStream dsl_zip_os,
									Vector dsl_v_exclude, boolean bo_delete_src)
									throws Exception
	{
		for (int i = 0; i < dsl_v_exclude.size(); i++)
		{
			// File.equals compares path strings, not canonical paths, so an exclusion must be
			// spelled like the walked path built from str_src. An excluded directory skips its
			// whole subtree and is never deleted.
			if (dsl_file.equals(new File((String) dsl_v_exclude.get(i))))
			{
				Log.ds_log.m_log(null, 0x0320, "Zipping ignores the file " +
									dsl_file.getAbsolutePath(), new Integer(0),
									null);
				return;
			}
		}
		
		if (!dsl_file.isDirectory())
		{
			// The relativized URI path uses '/' separators, as zip entry names do.
			URI dsl_rel_path = dsl_uri_relate_to.relativize(dsl_file.toURI());
						
			ZipEntry dsl_zip_entry = new ZipEntry(dsl_rel_path.getPath());
			dsl_zip_os.putNextEntry(dsl_zip_entry);
			FileInputStream dsl_fis = new FileInputStream(dsl_file);
			try {
				int in_len = 0; byte[] byr_buffer = new byte[8192];
				while ((in_len = dsl_fis.read(byr_buffer)) > 0) 
					dsl_zip_os.write(byr_buffer, 0, in_len);
			} finally { dsl_fis.close(); }
			dsl_zip_os.closeEntry();
		}
		else
		{
			File[] dsr_children = dsl_file.listFiles();
			if (dsr_children == null) throw new Exception("Zip." +
						"m_walk_and_zip(): dsr_children == null");
			for (int i = 0; i < dsr_children.length; i++)
			{
				File dsl_child = dsr_children[i];
				m_walk_and_zip(dsl_child, dsl_uri_relate_to, 
						dsl_zip_os, dsl_v_exclude, bo_delete_src);
			}
		}
		
		// Runs after the children are handled, so a directory is already empty when its own
		// deletion is attempted.
		if (bo_delete_src) dsl_file.delete();
	}
}

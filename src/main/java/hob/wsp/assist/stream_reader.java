package hob.wsp.assist;

import hob.hlc.utilc.HelperAWT;
import hob.tools.logging.Log;

import java.io.InputStream;

/*
 * Read Output from started WSP-Executable via Stream
*/
public class stream_reader extends Thread
{
    private String str_output_wsp = "";
    public InputStream ds_instream = null;
    private byte[] byr_in_stream = null;
    String str_type;
    String str_path_output_file;
    private boolean bo_search_string_was_found = false;

    
    public stream_reader (InputStream dsl_instream, String strl_type, String strl_path_output_file)
    {
        ds_instream = dsl_instream;
        str_type = strl_type;
        str_path_output_file = strl_path_output_file;
        // Every read() returns at most 10000 bytes, so each logged or stored chunk is at most that
        // size.
        byr_in_stream = new byte [10000];        
    }
    
    
    /* 
     * Reads input stream from process and store it an string 'str_output_wsp'
     *  
     */
    public void run()    
    {
        int    in_read = 0;
        String   str_last_read;        
        boolean  bo_store_output = true;
        long lo_start = System.currentTimeMillis();
        try
        {
            // read() blocks until output arrives and returns -1 only at end of stream, so this
            // thread runs until the process closes its output. A read of 0 bytes just adds an
            // empty string.
            while ((in_read = ds_instream.read (byr_in_stream)) >= 0)
            {
                // With a null or empty path nothing is written. Otherwise every chunk is appended
                // to the file, including those after the 60 s limit.
                if (str_path_output_file != null && str_path_output_file.length() > 0)
                {
                	//write WSP trace in this client log file 
                    HelperAWT.writeFile(str_path_output_file, byr_in_stream, 0, in_read, true, 0);
                }
                
                str_last_read = new String (byr_in_stream, 0, in_read);                

                // Once the version line has been seen, later chunks are no longer logged.
                if (bo_search_string_was_found == false)
                {
                    //log the output until the WSP version line has been seen
                    Log.ds_log.m_log (null, 800, str_last_read, new Integer (2), null);
                    bo_search_string_was_found = m_find_certain_wsp_output (str_last_read); 
                }

                if (bo_store_output)
                {
                	//do not store more than 60sec        
                    str_output_wsp += str_last_read;        
                    // The time check runs after appending, so the chunk that crosses 60000 ms is
                    // still kept. Reading continues afterwards, but nothing more is appended.
                    if ((System.currentTimeMillis () - lo_start) > 60000)
                    {
                        bo_store_output = false;
                    }
                }
            }
        }        
        catch (Exception e)
        {
            // Any exception ends the thread. Output stored so far stays available through
            // m_get_wsp_output().
            Log.ds_log.m_log (null, 1000, str_type + ": " + e, new Integer (58073), e);
        }
    }


    /**
     * Matches only inside a single chunk from one read() call.
     */
    private boolean m_find_certain_wsp_output (String str_output)
    {
        return (str_output.indexOf ("WSP-version:") != -1);
    }

    
    public boolean m_search_string_was_found ()
    {
        return bo_search_string_was_found;
    }    
    
    
    /*
     * return console output from WSP captured during the first 60 seconds
     */    
    public String m_get_wsp_output ()
    {
        return str_output_wsp;
    }    
}

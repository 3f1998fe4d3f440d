package jm.cepstrum;

import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends text to a log file, e.g. cepstrum.log in the working directory. Each '|'-separated
 * record of the movement correction is written in several parts and ends with "\r\n".
 */
public class ResultLog
{
    private String fileName;

    public ResultLog(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Adds exactly the given text at the end of the file, creating the file when missing. A
     * failed write is only reported, so the analysis goes on.
     */
    public void append(String text)
    {
        try
        {
            // The true flag opens the file in append mode, so earlier records are kept.
            FileWriter writer = new FileWriter(fileName, true);
            writer.write(text);
            // Closing flushes the buffered text into the file.
            writer.close();
        }
        catch (IOException e)
        {
            IJ.write("Cannot write to "+fileName+": "+e.getMessage());
        }
    }
}

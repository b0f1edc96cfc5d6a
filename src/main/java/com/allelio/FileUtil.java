package com.allelio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Method used to generate a file from the parent folder, and the filename, not the path.
     * if the file does not exist, the generate method should return back a file with nothing associated to it (Not null)
     * @param outFolder - The parent folder
     * @param fileName - the string associated to the file name
     * @return A  File instance that contain the File, or null if the file name is empty or points outside the parent folder
     */

    public static File generateFile(File outFolder, String fileName) {

        File tempFile = null;
        // An empty name yields null.
        if (!fileName.isEmpty()) {
            // This is checked before any mkdirs, so a rejected name creates no directories.
            if (!isInsideFolder(outFolder, new File(outFolder, fileName)))
                return null;
            if (fileName.contains("/")) {
                // Only the part before the last '/' becomes directories. For "a/b/c.txt" this
                // creates outFolder/a/b.
                tempFile = new File(outFolder, fileName.substring(0, fileName.lastIndexOf('/')));
                tempFile.mkdirs();
            }

            tempFile = new File(outFolder, fileName);
        }//if
        return tempFile;
    }

    /**
     * Method that generates a file in the given directory from the contents of an InputStream
     *
     * @param inputStream The input stream
     * @param directory File folder Directory
     * @param fileName  file name
     * @return The file with the contents of the input Stream, or null if it could not be written
     */
    public static File generateFileFromInputStream(InputStream inputStream, String directory, String fileName) {

        File tempFile = null;
        if (!fileName.isEmpty()) {
            tempFile = new File(directory);
            if (!tempFile.exists())
                tempFile.mkdirs();
            // mkdirs can fail without throwing, so existence is checked again.
            if (!tempFile.exists())
                return null;
            try {


                File folder = tempFile;
                tempFile = new File(folder, fileName);
                if (!isInsideFolder(folder, tempFile)) {
                    throw new FileNotFoundException(fileName);
                }
                writeFileFromStream(inputStream, tempFile);

            } catch (Exception io) {
                io.printStackTrace();
                cleanUp(inputStream);
                tempFile = null;
            }
        }

        return tempFile;
    }

    /**
     * Checks that the given file lies within the given folder once both paths are resolved
     *
     * @param folder the base folder, or null for the working directory
     * @param file the file to check
     * @return true if the file resolves to a location inside the folder
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a name like "../x" is
            // judged by where it really lands. Any failure to resolve counts as outside.
            String base = (folder != null ? folder : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/outside from matching the base
            // /data/out. A target equal to the base itself also counts as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Method that writes data from the input stream to the created output file
     *
     * @param in the stream to read from; it is closed afterwards
     * @param outfile the file to write to
     * @throws IOException if the file cannot be created or written
     */
    private static void writeFileFromStream(InputStream in, File outfile) throws IOException {
        int read;
        byte[] bytes;
        // An existing file is kept and then overwritten from the start by the output stream.
        outfile.createNewFile();

        //check the file existance if not throw file not found exception
        if (!outfile.exists()) {
            throw new FileNotFoundException();
        }
        //file output stream will be responsible to write the content of
        //the input stream of the file
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(outfile));

            bytes = new byte[1024];

            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            out.flush();

        } finally {
            // This runs even when copying fails. The copy error is then passed on to the caller,
            // which prints it and returns null.
            cleanUp(in, out);
            System.out.print("finished importing");
        }

    }

    /**
     * Method that closes the input stream flow
     * @param in Input stream
     */
    protected static void cleanUp(InputStream in) {
        try {

            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method that flushes and closes the output stream flow
     * @param out Output stream
     */
    protected static void cleanUp(OutputStream out) {
        try {

            if (out != null) {
                try {
                    out.flush();
                } finally {
                    out.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method that closes both the input stream and output stream
     * @param in Input stream
     * @param out Output stream
     */
    protected static void cleanUp(InputStream in, OutputStream out) {
        cleanUp(in);
        cleanUp(out);
    }
}

package com.esri.arcgis.discovery.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Commonly encountered stream operations, handled/encapsulated in one source file.
 */
public class StreamUtil {
    private static final int bufferSize = 1024;

    /**
     * Read a stream to get a string representation of the data therein.
     * The stream remains open. Caller should close the stream.
     * @param input - the stream to read
     * @return - the string representing the data in the stream
     * @throws Exception
     */
    public static String readStringFromStream(InputStream input) throws Exception {
        if (input == null)
            throw new NullPointerException(messages[5]);
        InputStreamReader inRead = new InputStreamReader(input, messages[6]);
        BufferedReader reader = new BufferedReader(inRead);
        StringBuilder result = new StringBuilder();
        char[] outChar = new char[bufferSize];
        int length;
        while (((length = reader.read(outChar, 0, bufferSize)) != -1)) {
            result.append(outChar, 0, length);
        }
        return result.toString();
    }

    /**
     * Return all bytes from the stream
     * @param input the stream
     * @param bytesToRead - the size of each read; if negative, the available byte count of a file stream
     *                    or 1024 for other streams; if 0, nothing is read
     * @return the bytes read
     * @throws Exception
     */
    public static byte[] readBytesFromStream(InputStream input, int bytesToRead) throws Exception {
        if (input == null)
            throw new NullPointerException(messages[3]);
        int tmpBytesToRead = bytesToRead;
        if (bytesToRead < 0) {
            if (input instanceof FileInputStream) {
                tmpBytesToRead = ((FileInputStream) input).available();
            } else {
                tmpBytesToRead = bufferSize;
            }
        }
        if (tmpBytesToRead == 0) {
            return new byte[]{};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedInputStream reader = null;
        BufferedOutputStream bufWrite = null;
        try {
            reader = new BufferedInputStream(input, 65535);
            bufWrite = new BufferedOutputStream(bytes, 65535);
            int length;
            byte[] outChar = new byte[tmpBytesToRead];
            while (((length = reader.read(outChar, 0, tmpBytesToRead)) != -1)) {
                bufWrite.write(outChar, 0, length);
            }
            bufWrite.flush();
            outChar = bytes.toByteArray();
            return outChar;
        } finally {
            try {
                bytes.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Read all bytes from the stream
     * @param input
     * @return
     * @throws Exception
     */
    public static byte[] readBytesFromStream(InputStream input) throws Exception {
        return readBytesFromStream(input, -1);
    }

    /**
     * Write String data into a stream
     * @param result - the string data to put in the output stream
     * @param out - the output stream
     * @throws Exception
     */
    public static void writeStringToStream(String result, OutputStream out) throws Exception {
        if (out == null || result == null)
            throw new NullPointerException(messages[1]);
        BufferedOutputStream bufWrite = new BufferedOutputStream(out);
        bufWrite.write(result.getBytes(Charset.forName(messages[0])));
        bufWrite.flush();
        bufWrite.close();
        out.close();
    }

    /**
     * Write byte data into a stream
     * @param result - the bytes to put in the output stream
     * @param out - the output stream
     * @throws Exception
     */
    public static void writeBytesToStream(byte[] result, OutputStream out) throws Exception {
        if (out == null || result == null)
            throw new NullPointerException(messages[2]);
        BufferedOutputStream bufWrite = new BufferedOutputStream(out);
        bufWrite.write(result);
        bufWrite.flush();
        bufWrite.close();
        out.close();
    }

    /**
     * Copy the whole stream
     * @param input
     * @param output
     * @throws Exception
     */
    public static void writeToStream(InputStream input, OutputStream output) throws Exception {
        byte[] outChar = new byte[bufferSize];
        int length;
        BufferedOutputStream bufWrite = new BufferedOutputStream(output);
        BufferedInputStream reader = new BufferedInputStream(input);
        while (((length = reader.read(outChar)) != -1)) {
            bufWrite.write(outChar, 0, length);
        }
        bufWrite.flush();
        bufWrite.close();
        reader.close();
    }

    /**
     * Copy the whole stream
     * @param input
     * @param output
     * @throws Exception
     */
    public static void writeToStreamNoBuffer(InputStream input, OutputStream output) throws Exception {
        byte[] outChar = new byte[bufferSize];
        int length;
        while (((length = input.read(outChar)) != -1)) {
            output.write(outChar, 0, length);
        }
        output.flush();
        output.close();
        input.close();
    }

    /**
     * Convenience method to copy the whole stream without closing either stream
     * @param input the input stream
     * @param output the output stream
     * @throws Exception
     */
    public static void writeToStreamNoClose(InputStream input, OutputStream output) throws Exception {
        byte[] outChar = new byte[8192];
        int length;
        while (((length = input.read(outChar)) != -1)) {
            output.write(outChar, 0, length);
        }
        output.flush();
    }

    /**
     * Convert the input string into an InputStream
     * @param jsonData - input string
     * @return
     * @throws Exception
     */
    public static InputStream convertToStream(String jsonData) throws Exception {
        return new ByteArrayInputStream(jsonData.getBytes(messages[4]));
    }

    static {
        String[] results = {
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        // Decode each results[k] into assorted[k]
        String[] assorted = new String[results.length];
        for (int k = 0; k < assorted.length; k++) {
            char[] unicode = results[k].toCharArray();
            for (int i = 0, len = unicode.length; i < len; i++) {
                switch (i % 5) {
                    case 0 -> unicode[i] ^= 39;
                    case 1 -> unicode[i] ^= 34;
                    case 2 -> unicode[i] ^= 96;
                    case 3 -> unicode[i] ^= 95;
                    default -> unicode[i] ^= 118;
                }
            }
            assorted[k] = new String(unicode).intern();
        }
        messages = assorted;
    }

    private static final String[] messages;
}

/*
 * Reads one fixed local file fully into memory and prints its bytes to standard error as a single
 * Base64 string.
 */
package emds.webservice.test;

import emds.epi.impl.util.Base64;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteToBase64
{
    public static void main(String[] args) throws IOException
    {
        InputStream inputStream=new FileInputStream(new File("c:/temp/demonstration.psc"));
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        // The whole file is buffered before encoding, so memory use grows with the file's size.
        StreamHelper.copyToStream(inputStream, out);
        out.close();
        System.err.println(Base64.encodeBytes(out.toByteArray()));
    }
}

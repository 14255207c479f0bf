/*
 * Carries an InputStream as base64Binary text. Writing drains the whole stream into memory and
 * emits it Base64-encoded; reading decodes the text and returns a ByteArrayInputStream over the
 * bytes.
 */
package emds.webservice.type;

import emds.epi.impl.util.Base64;
import emds.util.StreamHelper;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamType extends SimpleType
{
  public InputStreamType()
  {
    super("base64Binary", new Class<?>[]{InputStream.class}, true, false);
  }

  @Override
  public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      StreamHelper.copyToStream((InputStream)object, out);
      // Closing a ByteArrayOutputStream has no effect, so the bytes stay available to toByteArray
      // below.
      out.close();
    }
    catch (IOException e)
    {
      throw new WSException("Failed to read data from underlying inputstream. " + e.getMessage());
    }
    objectEmitter.writeContent(Base64.encodeBytes(out.toByteArray()));
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    // The whole decoded payload is held in memory, and closing the returned stream frees no
    // resources.
    byte[] data = Base64.decode(objectReader.readContent());
    return new ByteArrayInputStream(data);
  }
}

/*
 * Maps java.util.Date values to the XML schema dateTime type. Writing converts the date to an
 * XMLGregorianCalendar and emits its lexical XML form; reading parses the text back into a
 * calendar and then into a Date.
 */
package emds.webservice.type;

import emds.util.type.SimpleTypes;
import emds.util.type.XMLGregorianFormat;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class DateType extends SimpleType
{
  private static Class<?>[] TYPE = new Class<?>[]{Date.class};

  public DateType()
  {
    super("dateTime", TYPE, true, false);
  }

  @Override
  public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
  {
    // A null date writes no content at all.
    if (object != null)
    {
      XMLGregorianCalendar cal = XMLGregorianFormat.convertDatetime((Date)object, true);
      objectEmitter.writeContent(cal.toXMLFormat());
    }
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    String content = objectReader.readContent();
    // Missing element text reads back as a null date instead of failing.
    if (content != null)
    {
      XMLGregorianCalendar cal = SimpleTypes.castDATE(content);
      return cal.toGregorianCalendar().getTime();
    }
    return null;
  }

}

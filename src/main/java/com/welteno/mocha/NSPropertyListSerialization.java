/*
 * Converts between XML property lists and plain Java values. Reading drives a SAX parser whose
 * handlers build HashMap, ArrayList, String, Integer or Long, Double, Boolean and NSData values.
 * Writing walks such values back into plist XML. Parsing starts with a PListHandler on the reader.
 * Each dict or array start tag creates a nested handler that gathers that container's contents
 * and, at its end tag, passes the finished collection to its parent's addChild, so the handler
 * chain mirrors the XML nesting. Writing emits the XML header, then recurses through writeElement,
 * which picks an element for each value by its runtime class.
 */
package com.welteno.mocha;

import android.text.TextUtils;
import android.util.Log;

import com.welteno.mocha.support.Base64Coder;
import com.welteno.mocha.support.ChainedHandler;
import com.welteno.mocha.support.Out;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class NSPropertyListSerialization {

	public static final String NSPropertyListImmutable = "";
	public static final NSPropertyListFormat NSPropertyListXMLFormat_v1_0 = NSPropertyListFormat.XMLFormat_v1_0;

	public enum NSPropertyListFormat {
		OpenStepFormat, XMLFormat_v1_0, BinaryFormat_v1_0,
	}

	public enum NSPropertyListReadOptions {
		Default,
	}

	public enum NSPropertyListWriteOptions {
		Default,
	}

	/**
	 * Holds the parsed top-level value. PListHandler creates it on the plist start tag and sets
	 * root through addChild.
	 */
	private static class PList {
		public static final String elementName = "plist";

		protected Object root;
	}

	/**
	 * Collects one dict's key/value pairs while its DictHandler is active. The parent receives the
	 * HashMap itself, not this wrapper.
	 */
	private static class Dict {
		public static final String elementName = "dict";

		protected final HashMap<String, Object> children;

		public Dict() {
			super();

			children = new HashMap<String, Object>();
		}
	}

	/**
	 * Collects one array's values in document order while its ArrayHandler is active. The parent
	 * receives the ArrayList itself.
	 */
	private static class Array {
		public static final String elementName = "array";

		protected final ArrayList<Object> children;

		public Array() {
			super();

			children = new ArrayList<Object>();
		}
	}

	/**
	 * Common base of the three handlers. On a dict or array start tag it creates a nested handler
	 * with this one as parent and starts it. SAX warnings and errors are only logged here.
	 */
	private static abstract class BaseHandler extends ChainedHandler {

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(XMLReader)
		 */
		public BaseHandler(XMLReader reader) {
			super(reader);
		}

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(ChainedHandler)
		 */
		public BaseHandler(ChainedHandler parent) {
			super(parent);
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Subclasses call this first, so a nested container's handler exists before the
			// subclass classifies the tag. The subclass then treats dict or array as an unknown
			// element.
			if (Dict.elementName.equals(localName)) {

				final DictHandler handler = new DictHandler(this);
				handler.startHandlingEvents();
			}
			else if (Array.elementName.equals(localName)) {

				final ArrayHandler handler = new ArrayHandler(this);
				handler.startHandlingEvents();
			}
		}

		/**
		 * Receives a finished nested HashMap or ArrayList from a child handler when that child's
		 * closing tag arrives.
		 */
		public abstract void addChild(Object child);

		@Override
		public void warning(SAXParseException e) throws SAXException {
			Log.w("NSPropertyListSerialization.BaseHandler", "parse warning",
					e);
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			Log.e("NSPropertyListSerialization.BaseHandler", "parse error", e);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			Log.e("NSPropertyListSerialization.BaseHandler",
					"parse fatal error", e);
		}
	}

	/**
	 * Top-level handler attached to the reader. It only records the plist start tag and keeps
	 * whichever container reports to it as the root.
	 */
	private static class PListHandler extends BaseHandler {

		protected PList plist = null;

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(XMLReader)
		 */
		public PListHandler(XMLReader reader) {
			super(reader);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Pass the event up so any child dicts or arrays know
			super.startElement(uri, localName, qName, attributes);

			// Our event
			if (PList.elementName.equals(localName)) {

				plist = new PList();
			}
		}

		/**
		 * Called each time a top-level dict or array closes. If several follow one another, the
		 * last one becomes the root.
		 */
		public void addChild(Object child) {

			plist.root = child;
		}
	}

	/**
	 * Builds one dict. The text of each key element stays in currentKey after the key closes, so
	 * the value that follows is stored under it. This includes a nested dict or array, which
	 * arrives through addChild.
	 */
	private static class DictHandler extends BaseHandler {

		/**
		 * Marks which element is open, so characters() knows which buffer, if any, receives the
		 * text.
		 */
		private static final int ELEMENT_UNKNOWN = -1;

		private static final int ELEMENT_KEY = 0;
		private static final int ELEMENT_INTEGER = 1;
		private static final int ELEMENT_STRING = 2;
		private static final int ELEMENT_REAL = 3;
		private static final int ELEMENT_FALSE = 4;
		private static final int ELEMENT_TRUE = 5;
		private static final int ELEMENT_DATA = 6;

		/**
		 * Both buffers are replaced on each key or value start tag. SAX may split text over
		 * several characters() calls, so the text is appended rather than set.
		 */
		private StringBuilder currentKey = null;
		private StringBuilder currentValue = null;

		private int element = ELEMENT_UNKNOWN;

		private Dict dict;

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(ChainedHandler)
		 */
		public DictHandler(ChainedHandler parent) {
			super(parent);

			dict = new Dict();
		}

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(XMLReader)
		 */
		public DictHandler(XMLReader reader) {
			super(reader);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Pass the event up so any child dicts or arrays know
			super.startElement(uri, localName, qName, attributes);

			// Our events
			if ("key".equals(localName)) {

				currentKey = new StringBuilder();
				element = ELEMENT_KEY;
			}
			else if ("integer".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_INTEGER;
			}
			else if ("string".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_STRING;
			}
			else if ("real".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_REAL;
			}
			else if ("false".equals(localName)) {

				element = ELEMENT_FALSE;
			}
			else if ("true".equals(localName)) {

				element = ELEMENT_TRUE;
			}
			else if ("data".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_DATA;
			}
			else {

				element = ELEMENT_UNKNOWN;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			// true, false and unknown elements collect no text. After a close tag, element keeps
			// its last value, so whitespace between tags is still appended to the last buffer.
			// That is why keys and values are trimmed before use.
			switch (element) {

				case ELEMENT_KEY:
					currentKey.append(ch, start, length);
					break;

				case ELEMENT_STRING:
				case ELEMENT_INTEGER:
				case ELEMENT_REAL:
				case ELEMENT_DATA:
					currentValue.append(ch, start, length);
					break;

				default:
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {

			// The key text is collected in characters() and used by the value
			if (!"key".equals(localName)) {
				if ("integer".equals(localName)) {
					final String value = currentValue.toString().trim();
					// Stays Integer 0 when the text does not parse, for example "12abc".
					Object integer = 0;

					try {

						// A value outside the int range, such as 3000000000, is stored as a Long.
						final long number = Long.parseLong(value);
						integer = number == (int) number ? (Object) (int) number : (Object) number;
					}
					catch (NumberFormatException e) {

						Log.w("NSPropertyListSerializable.DictHandler",
								"A value in an integer element is not an integer: "
										+ value, e);
					}

					// A duplicate key overwrites the earlier entry, because HashMap.put keeps the
					// last value for a key.
					dict.children.put(currentKey.toString().trim(), integer);
				}
				else if ("real".equals(localName)) {
					final String value = currentValue.toString().trim();
					// Stays 0.0 when the text does not parse, for example "1,5".
					double real = 0.0;

					try {

						real = Double.parseDouble(value);
					}
					catch (NumberFormatException e) {

						Log.w("NSPropertyListSerializable.DictHandler",
								"A value in a real element is not a double: "
										+ value, e);
					}

					dict.children.put(currentKey.toString().trim(), real);
				}
				else if ("string".equals(localName)) {
					// Trimming also removes whitespace inside the element, so "<string> a
					// </string>" stores "a".
					dict.children.put(currentKey.toString().trim(),
							currentValue.toString().trim());
				}
				else if ("false".equals(localName)) {
					dict.children.put(currentKey.toString().trim(), false);
				}
				else if ("true".equals(localName)) {
					dict.children.put(currentKey.toString().trim(), true);
				}
				else if ("data".equals(localName)) {

					// The element text is Base64. The decoded bytes are wrapped by
					// NSData.dataWithBytesNoCopy.
					final byte[] data = Base64Coder.decode(currentValue
							.toString().trim());
					dict.children.put(currentKey.toString().trim(),
							NSData.dataWithBytesNoCopy(data));
				}
				else if ("dict".equals(localName)) {

					// A closing dict tag ends this handler. The map goes to the parent's addChild
					// only when the parent is a BaseHandler; stopHandlingEvents is then called.
					if (BaseHandler.class.isAssignableFrom(mParent.getClass())) {
						((BaseHandler) mParent).addChild(dict.children);
					}

					stopHandlingEvents();
				}
			}
		}

		/**
		 * Stores a nested container under the key read just before it.
		 */
		public void addChild(Object child) {

			dict.children.put(currentKey.toString().trim(), child);
		}
	}

	/**
	 * Builds one array. It keeps no key state, so each value or nested container is appended in
	 * the order it closes.
	 */
	private static class ArrayHandler extends BaseHandler {

		private static final int ELEMENT_UNKNOWN = -1;

		private static final int ELEMENT_INTEGER = 0;
		private static final int ELEMENT_STRING = 1;
		private static final int ELEMENT_REAL = 2;
		private static final int ELEMENT_FALSE = 3;
		private static final int ELEMENT_TRUE = 4;
		private static final int ELEMENT_DATA = 5;

		private StringBuilder currentValue = null;

		private int element = ELEMENT_UNKNOWN;

		private Array array;

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(ChainedHandler)
		 */
		public ArrayHandler(ChainedHandler parent) {
			super(parent);

			array = new Array();
		}

		/**
		 * @see com.welteno.mocha.support.ChainedHandler#ChainedHandler(XMLReader)
		 */
		public ArrayHandler(XMLReader reader) {
			super(reader);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Pass the event up so any child dicts or arrays know
			super.startElement(uri, localName, qName, attributes);

			// Our events
			if ("integer".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_INTEGER;
			}
			else if ("string".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_STRING;
			}
			else if ("real".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_REAL;
			}
			else if ("false".equals(localName)) {

				element = ELEMENT_FALSE;
			}
			else if ("true".equals(localName)) {

				element = ELEMENT_TRUE;
			}
			else if ("data".equals(localName)) {

				currentValue = new StringBuilder();
				element = ELEMENT_DATA;
			}
			else {

				element = ELEMENT_UNKNOWN;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			// Only collect text for elements that carry a value
			switch (element) {

				case ELEMENT_STRING:
				case ELEMENT_INTEGER:
				case ELEMENT_REAL:
				case ELEMENT_DATA:
					currentValue.append(ch, start, length);
					break;

				default:
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("integer".equals(localName)) {

				final String value = currentValue.toString().trim();
				Object integer = 0;

				try {

					// For example "42" parses to 42L; (int) 42L equals 42, so Integer 42 is
					// stored.
					final long number = Long.parseLong(value);
					integer = number == (int) number ? (Object) (int) number : (Object) number;
				}
				catch (NumberFormatException e) {

					Log.w("NSPropertyListSerializable.ArrayHandler",
							"A value in an integer element is not an integer: "
									+ value, e);
				}

				// A parse failure still appends Integer 0, so the list keeps one entry per integer
				// element.
				array.children.add(integer);
			}
			else if ("string".equals(localName)) {

				array.children.add(currentValue.toString().trim());
			}
			else if ("real".equals(localName)) {

				final String value = currentValue.toString().trim();
				double real = 0.0;

				try {

					real = Double.parseDouble(value);
				}
				catch (NumberFormatException e) {

					Log.w("NSPropertyListSerializable.ArrayHandler",
							"A value in a real element is not a double: "
									+ value, e);
				}

				array.children.add(real);
			}
			else if ("true".equals(localName)) {

				array.children.add(true);
			}
			else if ("false".equals(localName)) {

				array.children.add(false);
			}
			else if ("data".equals(localName)) {

				final byte[] data = Base64Coder.decode(currentValue.toString()
						.trim());
				array.children.add(NSData.dataWithBytesNoCopy(data));
			}
			else if ("array".equals(localName)) {

				// Same hand-off as in DictHandler. The list goes to the parent's addChild, which
				// appends it to an array or stores it under the current dict key.
				if (BaseHandler.class.isAssignableFrom(mParent.getClass())) {
					((BaseHandler) mParent).addChild(array.children);
				}

				stopHandlingEvents();
			}
		}

		public void addChild(Object child) {
			array.children.add(child);
		}
	}

	/**
	 * Returns null for null data without touching error. Otherwise it parses data's stream through
	 * the whitespace-skipping wrapper below.
	 */
	public static Object propertyListWithDataOptionsFormatAndError(
			final NSData data, NSPropertyListReadOptions options,
			NSPropertyListFormat format, Out<NSError> error) {

		if (data == null) {
			return null;
		}
		else {

			// XML allows nothing before the <?xml declaration, so leading whitespace would make
			// the parser fail. This wrapper drops that whitespace on the first read only.
			final InputStream ist = new InputStream() {

				private boolean skippingLeadingWhitespace = true;
				private final InputStream inputStream = data.getInputStream();

				@Override
				public int read() throws IOException {

					int value = 0;

					// Skip leading whitespace before handing the bytes to the
					// XML parser
					if (skippingLeadingWhitespace) {

						// Loops until it reads a byte that is not whitespace, or reaches the end
						// of the stream. -1 is not whitespace, so input made only of whitespace
						// stops there and yields -1.
						do {

							value = inputStream.read();
						} while (Character.isWhitespace(value));

						skippingLeadingWhitespace = false;
					}
					else {

						value = inputStream.read();
					}

					return value;
				}

			};

			// Only read() is overridden, so the 8192-byte buffer's bulk reads fall back to
			// InputStream's loop that calls read() once per byte.
			return NSPropertyListSerialization
					.propertyListWithStreamOptionsFormatAndError(
							new BufferedInputStream(ist, 8192), options,
							format, error);
		}
	}

	public static Object propertyListWithStringOptionsFormatAndError(
			String string, NSPropertyListReadOptions options,
			NSPropertyListFormat format, Out<NSError> error) {

		// getBytes() uses the platform default charset. A null string throws NullPointerException
		// here.
		final ByteArrayInputStream bytes = new ByteArrayInputStream(
				string.getBytes());
		return NSPropertyListSerialization
				.propertyListWithStreamOptionsFormatAndError(bytes, options,
						format, error);
	}

	/**
	 * Parses the stream and returns the root container. An IOException or SAXException from parse
	 * returns null and, if error is given, stores an NSError built from the exception. Failure to
	 * build the reader is thrown as IllegalStateException instead.
	 */
	public static Object propertyListWithStreamOptionsFormatAndError(
			InputStream bytes, NSPropertyListReadOptions options,
			NSPropertyListFormat format, Out<NSError> error) {
		XMLReader reader = null;

		try {

			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which every handler compares against.
			// Without it localName can be empty.
			factory.setNamespaceAware(true);
			final SAXParser parser = factory.newSAXParser();

			reader = parser.getXMLReader();

			// Never resolve external entities from the parsed input
			final String[] externalEntityFeatures = {
					"http://xml.org/sax/features/external-general-entities",
					"http://xml.org/sax/features/external-parameter-entities",
					"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
			// Each feature is disabled separately, so a parser that lacks one still gets the
			// others turned off.
			for (String feature : externalEntityFeatures) {
				try {
					reader.setFeature(feature, false);
				}
				catch (SAXException e) {
					// The parser does not know this feature
				}
			}
		}
		catch (SAXException e) {

			Log.e("NSPropertyListSerialization",
					"Unable to create default XML reader", e);
			throw new IllegalStateException(
					"Unable to create default XML reader", e);
		}
		catch (ParserConfigurationException e) {

			Log.e("NSPropertyListSerialization",
					"Unable to create default XML reader", e);
			throw new IllegalStateException(
					"Unable to create default XML reader", e);
		}

		final InputSource source = new InputSource(bytes);
		// The same handler receives content and error callbacks, so parse problems are logged
		// through BaseHandler.
		final PListHandler handler = new PListHandler(reader);
		reader.setContentHandler(handler);
		reader.setErrorHandler(handler);

		try {

			reader.parse(source);
		}
		catch (IOException e) {

			if (error != null) {

				error.setValue(NSError.errorWithException(e));
			}

			return null;
		}
		catch (SAXException e) {

			if (error != null) {

				error.setValue(NSError.errorWithException(e));
			}

			return null;
		}

		// root is set only when a top-level dict or array closes. A plist holding only a bare
		// string returns null.
		return handler.plist.root;
	}

	/**
	 * Serializes plist to XML text and encodes that text as UTF-8 bytes. nsData stays null only if
	 * UTF-8 encoding is reported as unsupported.
	 */
	public static NSData dataWithPropertyListFormatOptionsAndError(
			Object plist, NSPropertyListFormat format,
			NSPropertyListWriteOptions options, Out<NSError> error) {
		final String data = NSPropertyListSerialization
				.stringWithPropertyListFormatOptionsAndError(plist, format,
						options, error);

		NSData nsData = null;

		try {

			nsData = NSData.dataWithBytesNoCopy(data.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {

			if (error != null) {
				error.setValue(NSError.errorWithException(e));
			}
		}

		return nsData;
	}

	public static String stringWithPropertyListFormatOptionsAndError(
			Object plist, NSPropertyListFormat format,
			NSPropertyListWriteOptions options, Out<NSError> error) {

		// Unsupported values throw IllegalStateException out of this method rather than setting
		// error. On success, error is cleared to null.
		final StringWriter writer = new StringWriter();
		NSPropertyListSerialization.writePropertyList(writer, plist);

		if (error != null) {
			error.setValue(null);
		}

		return writer.getBuffer().toString();
	}

	/**
	 * Writes the root object in property list format to writer.
	 * 
	 * @param writer
	 *            The stream to which the plist will be written
	 * @param root
	 *            The root object to write
	 */
	private static void writePropertyList(Writer writer, Object root) {
		// IO failures are rethrown as the unchecked IllegalStateException.
		try {

			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\r");
			writer.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n\r");
			writer.write("<plist version=\"1.0\">");

			NSPropertyListSerialization.writeElement(writer, root);

			writer.write("</plist>\n\r");
			writer.flush();
		}
		catch (UnsupportedEncodingException e) {

			Log.e("NSPropertyListSerialization",
					"IO System is reporting that UTF-8 is not supported.  This is unlikely.",
					e);
			throw new IllegalStateException(
					"IO System is reporting that UTF-8 is not supported.  This is unlikely.",
					e);
		}
		catch (IOException e) {

			Log.e("NSPropertyListSerialization",
					"Unable to write into the byte array", e);
			throw new IllegalStateException(
					"Unable to write into the byte array", e);
		}
	}

	/**
	 * Writes the element object as its matching plist element.
	 * 
	 * @param writer
	 *            The stream to which the plist will be written
	 * @param element
	 *            The object to store
	 * @throws IOException
	 */
	private static void writeElement(Writer writer, Object element)
			throws IOException {

		// Don't add null things to the plist
		if (element != null) {

			// HashMap is matched with instanceof and ArrayList with isAssignableFrom, so
			// subclasses such as LinkedHashMap are accepted. Any other Map or List type, such as
			// LinkedList, reaches the final throw.
			if (element instanceof HashMap) {

				NSPropertyListSerialization.writeDict(writer,
						(HashMap<String, Object>) element);
			}
			else if (ArrayList.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeArray(writer,
						(ArrayList<Object>) element);
			}
			else if (String.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeString(writer,
						(String) element);
			}
			else if (ByteBuffer.class.isAssignableFrom(element.getClass())) {

				// ByteBuffer and NSData values both become <data> elements.
				NSPropertyListSerialization.writeData(writer,
						(ByteBuffer) element);
			}
			else if (NSData.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeData(writer,
						(NSData) element);
			}
			else if (Date.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeDate(writer, (Date) element);
			}
			else if (Boolean.class.isAssignableFrom(element.getClass())) {

				// Booleans are written as a single <true/> or <false/> element
				NSPropertyListSerialization.writeBoolean(writer,
						(Boolean) element);
			}
			else if (Float.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeFloat(writer, (Float) element);
			}
			else if (Double.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeDouble(writer,
						(Double) element);
			}
			else if (Integer.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeInteger(writer,
						(Integer) element);
			}
			else if (Long.class.isAssignableFrom(element.getClass())) {

				NSPropertyListSerialization.writeLong(writer, (Long) element);
			}
			else {

				// Attempting to stuff something else in a plist is invalid
				throw new IllegalStateException("Attempt to serialize a "
						+ element.getClass().getSimpleName()
						+ " to an NSPropertyList");
			}
		}
	}

	/**
	 * Entries with null values are skipped, so no key is written without a value. HashMap
	 * iteration order is unspecified, so key order in the output can differ from insertion order.
	 */
	private static void writeDict(Writer writer,
			HashMap<String, Object> dictionary) throws IOException {
		writer.write("<dict>");

		for (HashMap.Entry<String, Object> entry : dictionary.entrySet()) {
			if (entry.getValue() != null) {

				writer.write("<key>");
				// htmlEncode escapes markup characters; for example the key a<b is written as
				// a&lt;b.
				writer.write(TextUtils.htmlEncode(entry.getKey()));
				writer.write("</key>");
				NSPropertyListSerialization.writeElement(writer,
						entry.getValue());
			}
		}

		writer.write("</dict>");
	}

	private static void writeArray(Writer writer, ArrayList<Object> array)
			throws IOException {
		writer.write("<array>");

		for (Object object : array) {

			if (object != null) {

				NSPropertyListSerialization.writeElement(writer, object);
			}
		}

		writer.write("</array>");
	}

	private static void writeString(Writer writer, String string)
			throws IOException {
		writer.write("<string>");

		if (string != null) {

			writer.write(TextUtils.htmlEncode(string));
		}

		writer.write("</string>");
	}

	/**
	 * Reads the buffer's remaining bytes and so advances its position to the limit. Writing the
	 * same buffer again therefore emits an empty <data></data>.
	 */
	private static void writeData(Writer writer, ByteBuffer buffer)
			throws IOException {
		writer.write("<data>");

		if (buffer != null) {
			final byte[] dest = new byte[buffer.remaining()];
			buffer.get(dest);

			writer.write(Base64Coder.encode(dest));
		}

		writer.write("</data>");
	}

	private static void writeData(Writer writer, NSData buffer)
			throws IOException {
		writer.write("<data>");

		if (buffer != null) {
			// Sizes the array from length() and fills it through getBytesLength.
			final byte[] dest = new byte[buffer.length()];
			buffer.getBytesLength(dest, dest.length);

			writer.write(Base64Coder.encode(dest));
		}

		writer.write("</data>");
	}

	private static void writeDate(Writer writer, Date date) throws IOException {
		writer.write("<date>");

		if (date != null) {

			// ISO 8601 date in UTC, as plist dates are written
			final SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// For example, new Date(0) is written as 1970-01-01T00:00:00Z. Locale.US keeps the
			// digits ASCII whatever the device locale is.
			writer.write(format.format(date));
		}

		writer.write("</date>");
	}

	private static void writeBoolean(Writer writer, Boolean bool)
			throws IOException {
		if (bool != null) {

			writer.write(bool ? "<true/>" : "<false/>");
		}
	}

	/**
	 * Float.toString switches to exponent form for large or small values; for example 1e10f is
	 * written as 1.0E10.
	 */
	private static void writeFloat(Writer writer, Float real)
			throws IOException {
		writer.write("<real>");

		if (real != null) {

			writer.write(real.toString());
		}

		writer.write("</real>");
	}

	private static void writeDouble(Writer writer, Double real)
			throws IOException {
		writer.write("<real>");

		if (real != null) {

			writer.write(real.toString());
		}

		writer.write("</real>");
	}

	private static void writeInteger(Writer writer, Integer integer)
			throws IOException {
		writer.write("<integer>");

		if (integer != null) {

			writer.write(integer.toString());
		}

		writer.write("</integer>");
	}

	/**
	 * Written the same way as Integer, so a Long that fits in an int, such as 5L, reads back as
	 * Integer 5.
	 */
	private static void writeLong(Writer writer, Long integer)
			throws IOException {
		writer.write("<integer>");

		if (integer != null) {

			writer.write(integer.toString());
		}

		writer.write("</integer>");
	}
}

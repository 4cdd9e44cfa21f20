package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.Args;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtil
{

	private static final String[] xmlConstants;

	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		xmlConstants = new String[encoded.length];
		for( int i = 0; i < encoded.length; i++ )
		{
			xmlConstants[i] = decode(encoded[i]);
		}
	}

	/** Reverses the XOR scrambling applied to the entries of the string table. */
	private static String decode( String encoded )
	{
		char[] chars = encoded.toCharArray();
		for( int i = 0; i < chars.length; i++ )
		{
			int key;
			switch( i % 5 )
			{
				case 0:
					key = 95;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 70;
					break;
				default:
					key = 98;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/** Stops the parser from resolving external entities and loading external DTDs. */
	private static void disableExternalEntities( DocumentBuilderFactory factory )
	{
		String[] features = { "http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for( String feature : features )
		{
			try
			{
				factory.setFeature(feature, false);
			}
			catch( ParserConfigurationException ex )
			{
				// feature not supported by this parser implementation
			}
		}
	}

	/** Creates a DOM Document object representing a XML document for the XML in the specified String.
	 * @param xmlData - a string of xml data, such as an XML file content.
	 * @returns a DOM Document object representing the XML */
	public static Document createXMLDocumentFromString( String xmlData ) throws Exception
	{
		Args.checkForNull(xmlData);
		Document xmlDoc = null;
		Reader xmlDataIS = new StringReader(xmlData);
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setIgnoringElementContentWhitespace(true);
			disableExternalEntities(documentBuilderFactory);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			xmlDoc = documentBuilder.parse(new InputSource(xmlDataIS));
			return xmlDoc;
		}
		finally
		{
			if( xmlDataIS != null )
				xmlDataIS.close();
		}
	}

	/**
	 * Creates a DOM Document -- which is a tree structure representing a XML document -- and
	 * initializes it with a root element with the specified name. The caller can then add child elements and
	 * content, set attribute values, and so forth, to build up the XML document tree.
	 * 
	 * @param rootElemName - root element name for the XML doc. If NULL, then no root node is created.
	 * @return a newly created XML document with the specified root element. */
	public static Document createNewXMLDocument( String rootElemName ) throws Exception
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document docXML = documentBuilder.newDocument();
		if( rootElemName != null )
		{
			Element rootElem = docXML.createElement(rootElemName);
			docXML.appendChild(rootElem);
		}
		return docXML;
	}

	/** Opens an XML file at the specified file path and creates a DOM Document Object for it.
	 * @param filename - a full file system path
	 * @returns returns NULL if the file does not exist, else a DOM Document Object for the file data.
	 * @throws Exception Typically XML document parse failure, possibly IOError. */
	public static Document openXMLDocument( String filename ) throws Exception
	{
		Document xmlDoc = null;
		InputStream fis = null;
		try
		{
			fis = new FileInputStream(filename);
			DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
			db.setIgnoringElementContentWhitespace(true);
			disableExternalEntities(db);
			DocumentBuilder parser = db.newDocumentBuilder();
			xmlDoc = parser.parse(fis);
		}
		catch( FileNotFoundException fnfex )
		{
			xmlDoc = null;
		}
		finally
		{
			if( fis != null )
				fis.close();
		}
		return xmlDoc;
	}

	/** Opens an XML document and creates a DOM Document Object for it from input stream.
	 * @param inStream - the input stream providing the XML document
	 * @exception Exception on XML document parse or IO error */
	public static Document openXMLDocument( InputStream inStream ) throws Exception
	{
		DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
		db.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(db);
		DocumentBuilder parser = db.newDocumentBuilder();
		return parser.parse(inStream);
	}

	/** Retrieves child element by name under specified parent element and returns the
	 *	text from it's associated Text child node.<br>
	 *	Invokes method {@code getTextContentOfChildElement( Node, String, boolean, boolean )}
	 * 	with {@code returnNullIfValueIsBlank} set to {@code true} thereby returning null for elements with "blank" string values.
	 * 
	 * @param parentNode - Container element
	 * @param elementName - Element name
	 * @param bAnyDepth - whether to search specified parent element only
	 *  (based on single path name) or to search for element with specified
	 *  name at any child depth below specified parent element.
	 * @return Text value inside the specified element.  Returns null if the query fails or its string value is blank. 
	 */
	public static String getTextContentOfChildElement( Node parentNode, String elementName, boolean bAnyDepth )
	{
		return getTextContentOfChildElement(parentNode, elementName, bAnyDepth, true);
	}

	/** Retrieves child element by name under specified parent element and returns the
	 *	text from it's associated Text child node.
	 * 
	 * @param parentNode - Container element
	 * @param elementName - Element name
	 * @param bAnyDepth - whether to search specified parent element only
	 *  (based on single path name) or to search for element with specified
	 *  name at any child depth below specified parent element.
	 * @param returnNullIfValueIsBlank - if set to {@code true} this method will return {@code null} if the corresponding value is blank string, else it returns the blank string.
	 * @return Text value inside the specified element. Returns null if the query fails or its string value is null (or blank if {@code returnNullIfValueIsBlank} is set to {@code true}). 
	 */
	public static String getTextContentOfChildElement( Node parentNode, String elementName, boolean bAnyDepth, boolean returnNullIfValueIsBlank )
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		String expression = null;
		if( bAnyDepth )
		{
			expression = xmlConstants[3] + elementName + xmlConstants[1];
		}
		else
		{
			expression = xmlConstants[0] + elementName + xmlConstants[2];
		}
		Object result = null;
		try
		{
			result = xpath.evaluate(expression, parentNode, XPathConstants.STRING);
		}
		catch( Exception ex )
		{
			return null;
		}

		if( result == null )
		{
			return null;
		}
		else
		{
			String sVal = (String) result;
			if( returnNullIfValueIsBlank && sVal.equals("") )
				return null;
			else
				return (String) result;
		}

	}

	/** For a given element name as String, retrieves one or more child
	 *	elements of that name under the specified element and returns a list of
	 *	their respective text values from their Text child nodes.  For a given child
	 *	element if not Text children node exists then null is added to the list for
	 *	that child element.
	 * @param container - Container element
	 * @param elementName - Element name.  Expected to be just an element name
	 *  and not a path.
	 * @return List of text values in the specified elements
	 */
	public static List<String> getTextContentOfChildElements( Element container, String elementName )
	{
		String expression = xmlConstants[8] + elementName;
		NodeList resultNodes = null;
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Object result = xpath.evaluate(expression, container, XPathConstants.NODESET);
			resultNodes = (NodeList) result;
		}
		catch( Exception ex )
		{
			return Collections.emptyList();
		}
		int numElements = resultNodes.getLength();
		if( numElements == 0 )
			return Collections.emptyList();

		List<String> elementTextVals = new LinkedList<String>();
		for( int iElem = 0; iElem < numElements; iElem++ )
		{
			Node elem = resultNodes.item(iElem);
			// take the value of the first child node
			Node childNode = elem.getChildNodes().item(0);
			elementTextVals.add(childNode != null ? childNode.getNodeValue() : null);
		}
		return elementTextVals;
	}

	/**
	 *	Retrieves a specific child element of given element name from the specified parent element.<br>
	 *	Null is returned if no match was found for the given element name.
	 * @param container - Container element
	 * @param elementName - Element name
	 * @param bAnyDepth - whether to search specified parent element only
	 *  (based on single path name) or to search for element with specified
	 *  name at any child depth below specified parent element.
	 * @return The matching element, or null if no matching element exists.
	 */
	public static Element getChildElement( Element container, String elementName, boolean bAnyDepth )
	{
		String expression = null;
		if( bAnyDepth )
		{
			expression = xmlConstants[11] + elementName;
		}
		else
		{
			expression = xmlConstants[10] + elementName;
		}
		Object resultNode = null;
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			resultNode = xpath.evaluate(expression, container, XPathConstants.NODE);
		}
		catch( Exception ex )
		{
			return null;
		}
		if( resultNode != null )
			return (Element) resultNode;
		else
			return null;
	}

	/** For a given element name as String, retrieves one or more child
	 *	elements of that name under the specified container element.<br>
	 *	Empty list is returned if no match was found for the given element name.
	 * @param container Container element
	 * @param elementName Element name.  Expected to be just an element name
	 *  and not a path.
	 * @return List of matching elements, or an empty list if no matching elements exist.
	 */
	public static List<Element> getChildElements( Element container, String elementName )
	{
		String expression = xmlConstants[9] + elementName;
		NodeList resultNodes = null;
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Object result = xpath.evaluate(expression, container, XPathConstants.NODESET);
			resultNodes = (NodeList) result;
		}
		catch( Exception ex )
		{
			return Collections.emptyList();
		}

		int numElements = resultNodes.getLength();
		if( numElements == 0 )
			return Collections.emptyList();

		List<Element> elementList = new LinkedList<Element>();
		for( int iElem = 0; iElem < numElements; iElem++ )
		{
			elementList.add((Element) resultNodes.item(iElem));
		}
		return elementList;
	}

	/**
	 * Run xpath query on node and return result.  
	 * <p>
	 * A wrapper utility method around <code>javax.xml.xpath.XPath.evaluate</code> api to execute a simple xpath query.<br>
	 * See <code>javax.xml.xpath.XPath.evaluate</code> API for details:
	 * @param expression - XPath to execute
	 * @param node - target XML element for querying
	 * @param returnType - a constant specifying type (type number) of expected data returned.
	 * @return Object in the form specified by @param returnType.
	 */
	public static Object runXPathQuery( String expression, Node node, QName returnType ) throws XPathExpressionException
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		return xpath.evaluate(expression, node, returnType);
	}

	/**
	 *	Saves updates to an XML document Object to an XML file.<br>
	 * 
	 * @param xmlDoc - Java xml Document Object representation of an xml file.
	 * @param filePath - full file system path to the xml file to be written.
	 *  The parent directory of the xml file should exist.
	 * @throws Exception
	 */
	public static void writeXMLDocument( Document xmlDoc, String filePath ) throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			// Ensure DOM Document tree is well-formed & strucure is normalized
			// e.g., adjoining text nodes will be joined, empty ones deleted, etc.
			xmlDoc.normalize();

			fos = new FileOutputStream(filePath);

			TransformerFactory transFactory = TransformerFactory.newInstance();
			transFactory.setAttribute(xmlConstants[6], new Integer(2));

			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(xmlConstants[4], xmlConstants[5]);

			Writer wrt = new OutputStreamWriter(fos, Charset.forName(xmlConstants[7]));

			StreamResult result = new StreamResult(wrt);

			DOMSource source = new DOMSource(xmlDoc);

			transformer.transform(source, result);

			fos.flush();
		}
		finally
		{
			if( fos != null )
				fos.close();
		}

	}

	/**
	 *	Formats an XML document Object as a string.<br>
	 * 
	 * @param xmlDoc - Java xml Document Object representation of an xml file.
	 * @throws Exception
	 */
	public static String xmlDocumentToString( Document xmlDoc ) throws Exception
	{

		TransformerFactory transFactory = TransformerFactory.newInstance();
		transFactory.setAttribute(xmlConstants[13], new Integer(2));

		Transformer transformer = transFactory.newTransformer();
		transformer.setOutputProperty(xmlConstants[14], xmlConstants[12]);

		StringWriter wrt = new StringWriter();

		StreamResult result = new StreamResult(wrt);

		DOMSource source = new DOMSource(xmlDoc);

		transformer.transform(source, result);

		return wrt.toString();

	}

	/**
	 *	Extracts property elements from a given list of nodes and returns them as a map
	 *	from element name to the element's text content.<br>
	 *	Nodes that are not elements are ignored.
	 * @param props - a NodeList of property elements.
	 * @returns a Map from element name to text content. Empty if the provided list is null or contains no elements.
	 */
	public static Map<String,String> extractProperties( NodeList props )
	{
		Map<String,String> propsMap = new HashMap<String,String>();
		if (null == props) return propsMap;
		for( int cprop = 0; cprop < props.getLength(); cprop++ )
		{
			Node propNode = props.item(cprop);
			// If a node is not an element type then ignore it.
			if( propNode.getNodeType() != Node.ELEMENT_NODE )
				continue;
			propsMap.put(propNode.getNodeName(), propNode.getTextContent());			
		}
		return propsMap;
	}

	/** Creates an {@link Element} for the specified tagname with the specified value.
	 * 
	 * @param doc - a {@code org.w3c.dom.Document} object used to construct the element.
	 * @param tagName - name of the element.
	 * @param value - an optional text content for the element. NULL means no value.
	 * @return the {@code org.w3c.dom.Element} representing the element with the specified content. */
	public static Element createElement( Document xdoc, String tagName, String value )
	{
		Element el = xdoc.createElement(tagName);
		if (value != null)
		{
		el.setTextContent(value);
		}
		return el;
	}

	/** Creates an {@link Element} for the specified tagname with the specified value and append to the specified parent element.
	 * 
	 * @param parent - parent {@link Element} to append to.
	 * @param tagName - name of the element.
	 * @param value - an optional text content for the element. NULL means no value.
	 * @return the {@link Element} object representing the {@link Element} with the specified content and already added as a child of the parent element. */
	public static Element createChildElement( Element parent, String tagName, String value )
	{
		Document xdoc = parent.getOwnerDocument();
		Element el = createElement(xdoc, tagName, value);
		parent.appendChild(el);
		return el;
	}
}

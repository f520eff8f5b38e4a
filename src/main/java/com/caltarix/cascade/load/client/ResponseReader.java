/*
 * Parses the XML reply to a load request into a list of Response objects, using a SAX parser.
 * read(InputStream) first buffers the whole stream as text. It then parses that text through
 * ResponseReaderHandler, a filter wrapped around the parser that collects each element's character
 * data and builds Response objects from it. The buffered text also goes into the LoadException
 * when reading or parsing fails.
 */
package com.caltarix.cascade.load.client;

import com.caltarix.cascade.exception.LoadException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class ResponseReader
{
    public List read(String input) throws LoadException
    {
    	// The bytes come from the platform default charset, which the stream reader below also
    	// uses, so the text converts back unchanged.
    	return read(new ByteArrayInputStream(input.getBytes()));
    }
    
    /**
     * Returns one Response per response element. The list is empty when there are none.
     */
    public List read(InputStream input) throws LoadException
    {
    	List responseList = new ArrayList();
    	// Declared outside the try so the raw reply can be quoted in the exception message.
    	StringBuffer responseBuffer = new StringBuffer();
    	try
    	{
    		InputStreamReader isreader = new InputStreamReader(input);
    		char [] ch = new char[1024];
    		int readLength = 0;
    		while((readLength = isreader.read(ch)) != -1){
    			 responseBuffer.append(ch,0,readLength);
    		}
    		// Parsing from the buffered copy, not the stream, keeps responseBuffer available for
    		// the error message.
    		InputSource inputSource = new InputSource(	new BufferedReader(
						 															new InputStreamReader(
												new ByteArrayInputStream(responseBuffer.toString().getBytes()))));
    		SAXParserFactory factory = SAXParserFactory.newInstance(); 
    		factory.setNamespaceAware(true);    
    		// External entities in the response are not resolved
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		// The handler compares qName, so element names are matched with any prefix included.
    		XMLReader reader = factory.newSAXParser().getXMLReader();
    		ResponseReaderHandler responseReader = new ResponseReaderHandler(reader);
    		// XMLFilterImpl.parse registers the filter as the content handler of the wrapped
    		// reader, so the callbacks below receive the events.
    		responseReader.parse(inputSource);
    		responseList = responseReader.getResponseList();
            return responseList;
        }
        catch(Exception e)
        {
            throw new LoadException(new StringBuffer(" Response parse was unsuccesful for following message: ")
                    .append(responseBuffer).toString(), e);
        }
    }
    private ResponseReaderHandler reader;
    static class ResponseReaderHandler extends XMLFilterImpl
    {

        private Response response;
        /**
         * Cleared at every start tag, so at an end tag it holds the text since the last opening
         * tag, which is the full text of a leaf element.
         */
        private StringBuffer characterBuffer;
        private List responseList;

        public ResponseReaderHandler(XMLReader parent) throws SAXException
        {
            super(parent);
            response = null;
            characterBuffer = new StringBuffer();
            responseList = new ArrayList();
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
        	// Clearing here also discards whitespace between elements.
        	characterBuffer.setLength(0);
        }
               
        public void endElement(String uri, String localname, String qName)	throws SAXException
        {
            try
            {
            	String cData = characterBuffer.toString();
            	
                // response.text starts a new Response and the end of response adds it to the
                // list, so a response without request.id is kept too.
                if(qName.equals("response.text"))
                {
                    // Empty text leaves the text unset. For the default mock reply this branch
                    // runs twice, giving two Responses.
                    response = new Response();
                    if(cData.length() > 0)
                    {
                        response.setText(cData);
                    } 

                }
                else if(qName.equals("request.id"))
                {
                    if(cData.length() > 0)
                    {
                        // Sets the id on the Response opened by the latest response.text.
                        response.setResponseId(cData);
                    } 
                }
                else if(qName.equals("response"))
                {
                    // The list keeps document order.
                    responseList.add(response);
                }
            }
            catch(Exception e)
            {
                throw new SAXException(e);
            }
        }
        
        public void characters(char ch[], int start, int length)
            throws SAXException
        {
            try
            {
                // The parser may deliver one element's text in several chunks, which is why the
                // chunks are appended.
                characterBuffer.append(new String(ch, start, length));
            }
            catch(Exception e)
            {
                throw new SAXException(e);
            }
        }
        public List getResponseList(){
        	return responseList;
        }
    }
}
